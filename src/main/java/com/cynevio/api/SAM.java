/*
 * Drives a smart card (SAM) slot over a pair of byte streams supplied by Setup. It powers the card
 * up and down, reads its insertion state and exchanges APDUs. Each public call first reloads the
 * streams when Setup reports RFID in use, then checks the device with checkDeviceStatus and
 * switches Setup into MODE_SAM if needed. It then frames the command with formatCommand and hands
 * it to sendAndReceive, which drains stale input through a short-lived flush thread, writes the
 * frame and polls for a reply until a 10-second Timer flags a timeout. Calls that return a byte
 * array return null on error and leave either the error code or the data length in returnCode,
 * which iGetReturnCode reads back.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the SmartCard (SAM) interface class
 * 
 */
public class SAM {
	/**
	 * Result codes returned directly by the int methods or left in returnCode. Codes from -2000 to
	 * -2027 come from findErrorCode, which turns the position of a device status byte in
	 * statusCodes into -(index + 2000).
	 */
	public static final int ALREADY_CARD_POWERED_DOWN = -2020;
	public static final int BYTE_READING_ERR = -2008;
	public static final int CARD_ABORTED = -2016;
	public static final int CARD_CONSUMING_MORE_POWER = -2026;
	public static final int CARD_MALFUNCTION = -2014;
	public static final int CARD_POWERED_DOWN = -2009;
	public static final int CARD_REMOVED = -2025;
	public static final int CARD_RESET_ERROR = -2012;
	public static final int CARD_RESP_ERROR = -2024;
	public static final int CMD_INCORRECT_PARAM = -2010;
	public static final int DEMO_VERSION = -51;
	public static final int FAILURE = -3;
	public static final int ILLEGAL_LIBRARY = -50;
	public static final int IMPOSSIBLE_OP_DRIVER = -2002;
	public static final int INACTIVE_PERIPHERAL = -52;
	public static final int INCORRECT_ARGUMENTS = -2003;
	public static final int INCORRECT_TCK_BYTE = -2011;
	public static final int INSERTED_AND_POWERED = -12;
	public static final int INSERTED_BUT_NOT_POWERED = -11;
	public static final int INVALID_DEVICE_ID = -53;
	public static final int INVALID_PROCEDUREBYTE = -2022;
	public static final int MORE_DATA_SENT_OR_RECV = -2023;
	public static final int MSG_LEN_EXCEEDS = -2007;
	public static final int NOT_INSERTED = -2027;
	public static final int PARAM_ERROR = -2;
	public static final int PARITY_ERROR = -2015;
	public static final int PCLINK_CMD_NOT_SUPPORTED = -2021;
	public static final int PROTOCOL_ERROR = -2013;
	public static final int PROTOCOL_PARAM_ERR = -2019;
	public static final int READER_ABORTED = -2017;
	public static final int READ_TIME_OUT = -1;
	public static final int RESP_BUFFER_OVERFLOW = -2005;
	public static final int RESYNCH_SUCCESS = -2018;
	public static final int SUCCESS = 0;
	public static final int UNKNOWN_DRIVER = -2001;
	public static final int UNKNOWN_READER_CMD = -2004;
	public static final int WRONG_RES_UPON_RESET = -2006;

	/** TAG Holds the name of the application to be tagged against logs */
	private static final String TAG = "Prowess SDK 2.5.3Sam";

	/** Holds the debug status, to print the debug logs */
	private static volatile boolean help = Setup.help;

	/** Holds the sequence bit, used in the command frame */
	private byte sequenceBit = 0;

	/** Holds the header byte, used in the command frame */
	private byte headerByte = 0x42;

	/**
	 * The pending timeout task for the exchange in progress; it is replaced by each
	 * startTimeoutTimer call and cleared by cancelTimeoutTimer.
	 */
	private TimerTask timeoutTask;

	/**
	 * Not read by the timeout logic, which schedules a fixed 10000 ms instead.
	 */
	private long responseTimeout = 5000;

	/**
	 * Source of the device state, activation checks and mode switching, and of replacement streams
	 * in reinitStreams.
	 */
	private Setup gSetup;

	/**
	 * Last result of a public call. It is either a negative code or, after a successful power-up
	 * or APDU, the number of data bytes returned. It is briefly set to 6 by sendAndReceive to
	 * signal a timeout to its callers.
	 */
	private int returnCode = 0;

	/**
	 * Written by the timer thread and polled by sendAndReceive, so it is volatile to make the
	 * change visible across threads.
	 */
	private volatile boolean timedOut = false;

	/**
	 * Static, so every SAM instance shares one timeout timer; each start replaces it.
	 */
	private static Timer timeoutTimer;
	String name;

	/**
	 * Milliseconds the flush thread may run before createFlushTimeoutTask stops it.
	 */
	private long flushDelay = 300;

	/**
	 * Stop flag shared by the flush thread, its timeout task and the wait loop in flushJunkData.
	 */
	private volatile boolean flushDone = false;

	private TimerTask flushTimeoutTask;

	private Timer flushTimer;

	private JunkFlushThread flushThread;
	
	private InputStream inStream;
	
	private OutputStream outStream;
	/**
	 * Background reader that discards any bytes already waiting on inStream, so a stale reply
	 * cannot be mistaken for the answer to the next command. It runs until flushDone is set,
	 * either by its timeout task or by its own exception handler.
	 */
	private class JunkFlushThread extends Thread {
		public void run() {
			int i = 0;
			try {
				while (true) {
					
					// Locks the same stream object that sendAndReceive locks while it waits for a
					// reply.
					synchronized (inStream) {
						i = inStream.available();
					}
					SystemClock.sleep(50);
					// Acts only when bytes are pending or a stop was requested; the extra 25 ms
					// lets a partly arrived burst finish before it is read.
					if (i != 0 || flushDone) {
						SystemClock.sleep(25);
						if (flushDone)
						{
							break;
						}
						if (i > 0 && !flushDone) {
							byte[] junkData = new byte[i];
							inStream.read(junkData);
						}
						SystemClock.sleep(50);
					}
				}
			} catch (Exception e) {
				
				if (help) {
					Log
							.e(
									TAG,
									"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				}
				// Any exception, an interrupted read for example, ends the flush as if the timeout
				// had fired, so flushJunkData's wait loop still exits.
				flushDone=true;
				e.printStackTrace();
			}
			super.run();
		}
	}

// Device status bytes; the index of a byte gives its error code
private static final byte[] statusCodes = {
                                                      0x00,
                                                      0x01,
                                                      0x02,
                                                      0x03,
                                                      0x04,
                                                      0x05,
                                                      0x10,
                                                      0x12,
                                                      0x13,
                                                      0x15,
                                                      0x1B,
                                                      0x1D,
                                                      (byte) 0xA0,
                                                      (byte) 0xA1,
                                                      (byte) 0xA2,
                                                      (byte) 0xA3,
                                                      (byte) 0xA4,
                                                      (byte) 0xA5,
                                                      (byte) 0xA6,
                                                      (byte) 0xA7,
                                                      (byte) 0xA8,
                                                      (byte) 0xB0,
                                                      (byte) 0xE4,
                                                      (byte) 0xE5,
                                                      (byte) 0xE7,
                                                      (byte) 0xF7,
                                                      (byte) 0xF8,
                                                      (byte) 0xFB,
			
};

/**
 * Builds the LRC checksum by XOR-ing the first len bytes and storing it at index len, so inData
 * must have room for len + 1 bytes. For example, the bytes 0x42, 0x00, 0x01, 0x17 give 0x42 ^ 0x01
 * ^ 0x17 = 0x54.
 */
private static byte[] computeChecksum(byte[] inData, int len) {
        int lrc = 0;
	for (int i = 0; i < len; i++) {
		lrc ^= inData[i];	    
	}
	inData[len] = (byte) lrc;
        return inData;
}
/**
 * Linear search of statusCodes. A byte found at index 5 yields -2005 (RESP_BUFFER_OVERFLOW), and a
 * byte not in the table yields FAILURE.
 */
private int findErrorCode(byte retCode)
{

	for(int j=0;j < statusCodes.length;j++)
	{
		if(statusCodes[j] == retCode)
		{
			return (j + 2000) * -1;
		}
	}
	
	return FAILURE;
}
    public SAM(Setup setup, OutputStream out, InputStream in) throws Exception {
    	if (setup==null || out==null || in==null)
    	{
    		// Rejecting nulls here lets the public methods rely on non-null setup.
    		throw new Exception("Null Parameters");
    	}
    	inStream = in ;
    	outStream = out;
    	gSetup= setup;
    	
    }
    
    /**
     * Takes fresh streams from Setup and clears its RFID flag, so the next call does not reload
     * them again until RFID is enabled once more.
     */
    private void reinitStreams()
    {
    	inStream =  gSetup.getResponseStream();
    	outStream = gSetup.getCommandStream();
    	gSetup.setRfidEnabled(false);
    	
    	if (help) Log.d(TAG, "IO streams SmartCard re initialized");
    }
	     
    private void resetPcbState() {
		sequenceBit = 0x00;
		headerByte = 0x42;
	}

	/**
	 * Flips the sequence bit between 0x00 and 0x40 without touching headerByte.
	 */
	private void togglePcbState() {
		if (sequenceBit == 0)
			sequenceBit = 0x40;
		else
			sequenceBit = 0x00;
	}
	/**
	 * Resyncs the frame counters only when Setup has flagged new input. The reset to sequence 0
	 * comes first, so a pending device check toggles it to 0x40. Both flags are then cleared, so
	 * the adjustment applies once per flag.
	 */
	private void applyPcbReset() {
		if (gSetup.isInputReady()) {
			resetPcbState();
			if (help) {Log.d(TAG, "The PCBs are Reset....!");}
		
		if(gSetup.isDeviceCheckDone())
		{
			togglePcbState();
			gSetup.setDeviceCheckDone(false);
			if (help) {Log.d(TAG, "The PCBs are Toggled....!");}
			
		}
			gSetup.setInputReady(false);
		}
	}
	 private int probeCard() {
		 // Switches the reader into MODE_SAM on the current streams and collapses Setup's result
		 // into SUCCESS or FAILURE.
		 return gSetup.changeMode(Setup.MODE_SAM, outStream, inStream) == Setup.SUCCESS ? SUCCESS : FAILURE;
	 }
      /**
       * Starts from ILLEGAL_LIBRARY, which is returned unchanged when isDemoActive is false or the
       * activation mode matches none of the three branches. Otherwise it resets the device, then
       * verifies the device id in DEVICE_LIST mode, unless Setup is busy, in which case it
       * succeeds at once. It is synchronized, so two threads cannot interleave device resets on
       * this instance.
       */
      private synchronized int checkDeviceStatus()
     {
    	int retCode = ILLEGAL_LIBRARY;
       		if (gSetup.isDemoActive())
       		{
       			if(!gSetup.isSamModuleEnabled())
			{
				retCode = INACTIVE_PERIPHERAL;
				return retCode;
			}
       			gSetup.doDeviceReset(outStream, inStream);
       			if (gSetup.getActivationMode() == Setup.ActivationMode.DEVICE_LIST)
       			{
       				if (gSetup.isBusy()) {return SUCCESS;}
       				if(gSetup.verifyDevice(null, outStream, inStream)!=Setup.SUCCESS)
       				{
       					retCode = INVALID_DEVICE_ID;
       				}
       				else
       				{
       					retCode = SUCCESS;
       				}
       			}
       			else if (gSetup.getActivationMode() == Setup.ActivationMode.FULL_VERSION)
       			{
       				retCode = SUCCESS;
       			}
       			else if (gSetup.getActivationMode() == Setup.ActivationMode.DEMO_MODE)
       			{
       				retCode = SUCCESS;
       			}
       		}
		return retCode;	
     }
    /**
     * Returns the number of bytes read, -1 on timeout, 0 on null streams or an I/O error, and -2
     * if an exception follows a timeout. The timeout is signalled through returnCode = 6, which
     * the callers test. A timer must already be running, because the wait loop exits only on data
     * or on timedOut.
     */
    private int sendAndReceive(byte[] cmd, byte responseType, OutputStream out, InputStream in, byte[] response) {
		int intBytesRead = 0;
		timedOut = false;
		returnCode = 0;
		if(in != null && out != null)
		{
			try {
				flushJunkData();
				out.flush();
				SystemClock.sleep(50);
				out.write(cmd);
				SystemClock.sleep(100);

				if (help)
					Log.e(TAG, "Sent Data  : " + HexString.bufferToHex(cmd));
				// Spins on available() without sleeping; only the timer thread setting timedOut
				// can end the wait when the card never answers.
				synchronized (in) {

					do {
						if (timedOut) {
							if (help)
								Log.e(TAG, ">>>Timeout Occourred");
							returnCode = 6;
							return -1;
						}
					} while (in.available() <= 0);
					if (responseType > 0) {
						// The 400 ms pause lets the whole reply arrive, since a single read takes
						// only what is available at that moment.
						SystemClock.sleep(400);
						intBytesRead = in.read(response);
					}
					if (help && intBytesRead > 0)

					{
						Log.e(TAG, "Response is: " + response.length + ", "
								+ HexString.bufferToHex(response, 0,
										intBytesRead));
					}
				}
			} 
			catch(Exception e)
			{
				if(help)
					Log.d(TAG , "Send Exception generated");
				if (returnCode == 6)
				{
					return -2;
				}
				intBytesRead = 0;
			}
		}
		return intBytesRead;
	}

    /**
     * Sends command byte 0x12, followed by bVcc as two hex digits when bVcc is non-zero; bVcc 3,
     * for example, gives the bytes 12 03. On success it returns the card's data with returnCode
     * set to its length. On failure it returns null with an error code.
     */
    private byte[] powerUp(OutputStream out,InputStream in,byte bVcc)
	{
    	int responseLen=0;
    
	byte[] sendCmd ;

	if(bVcc == (byte)0x00)
	{
		sendCmd = HexString.hexToBuffer("12");
	}
	else
	{
		sendCmd = HexString.hexToBuffer("12"+String.format("%02X", bVcc));
		
	}
	byte[] response = new byte[300];
	applyPcbReset();
	byte[] finalCommand = formatCommand(sendCmd);
	if (help) Log.d(TAG, "PowerUp Command:\n" + HexString.bufferToHex(finalCommand));
	startTimeoutTimer();		
        responseLen=sendAndReceive(finalCommand, (byte)0x02, out, in, response);
        cancelTimeoutTimer();
        
        byte[] parsedData=null;

	     // A reply holds 3 header bytes, a status byte at index 3, any data and a trailing
	     // checksum, so 5 bytes is the smallest complete frame.
	     if(responseLen>=5)
	     {
		     
		    	int returnValue=findErrorCode( response[3] );
		     	if(help)Log.d(TAG, "PowerUp Respose is: "+response.length+"\n"+HexString.bufferToHex(response,0,responseLen));
		    	if(response[3] != (byte) 0x00 && responseLen == 5){
		    		if(help)Log.d(TAG, "> Power UP 00 NOT Received Only one byte Recd");
		    		returnCode=returnValue;
		    		return null;
		    	}else if(response[3] != (byte) 0x00){
		    			if(help)Log.d(TAG, "> Power UP 00 NOT Received More than one byte Recd");
		    			// A non-zero status with extra bytes is returned with the status byte kept
		    			// as the first data byte; a 9-byte reply gives 5 bytes starting at index
		    			// 3.
		    			parsedData = new byte[responseLen-4];
		    			System.arraycopy(response, 3, parsedData, 0, responseLen-4);
		    			responseLen=responseLen-4;
		    			returnCode=responseLen;

		    	}else if(response[3] == (byte) 0x00){
		    		if(help)Log.d(TAG, "> Power UP 00 Received");
		    		// Drops the header, the status and the checksum; a 12-byte reply gives the 7
		    		// bytes at indexes 4 to 10.
		    		parsedData = new byte[responseLen-5];
			    	System.arraycopy(response, 4, parsedData, 0, responseLen-5);
			    	responseLen=responseLen-5;
			    	returnCode=responseLen;
	    		}else{
	    			returnCode=FAILURE;
	    		}
    
	   }
		     else
	     {
	    	   if (returnCode == 6) 
	    	   { 
				returnCode = READ_TIME_OUT;
	       }
	    	   else
	    	   {
	    		   returnCode=FAILURE;
	    	   }
		    	    	    	      
	}
	return parsedData;
     }
     /**
      * Prefixes the APDU bytes with command byte 0x15 and parses the reply exactly as powerUp
      * does.
      */
     private byte[] sendApdu(OutputStream out,InputStream in,byte[] inData)
    	 {
     		int responseLen=0;
     			     		
     		byte[] parsedData = null;
     		byte[] buffer;

     	    buffer = HexString.hexToBuffer("15"+HexString.bufferToHex(inData));
     		byte[] response = new byte[300];
       	     	applyPcbReset();	     	     	
     		byte[] finalCommand = formatCommand(buffer);
     		// Pause before the exchange, on top of the delays already inside sendAndReceive.
     		SystemClock.sleep(100);
     		try {
     			startTimeoutTimer();
     			responseLen =sendAndReceive(finalCommand, (byte)5,out,in,response);
     			cancelTimeoutTimer();
     		} catch (Exception e) 
     		{
		    	 if (returnCode == 6)
		    	{
				returnCode = READ_TIME_OUT;
				return null;
		    	 }
 		} 
     		
     		if (responseLen < 5)
     		{
     			// a timeout gives -1; an I/O error or a reply shorter than a frame fails
     			returnCode = (responseLen < 0) ? -1 : FAILURE;
     			return null;
     		}
     		
     		if(help)Log.d(TAG, "Respose is: "+response.length+", "+HexString.bufferToHex(response,0,responseLen));
     		int returnValue=findErrorCode( response[3] );
     		if(response[3] !=(byte) 0x00 && responseLen == 5)
     		{     
     			if(help)Log.d(TAG, "> APDU 00 NOT Received Only one byte Recd");
     			returnCode=returnValue;     			
     			return null;     
     		}
     		else if( response[3] !=(byte) 0x00)
         {
     			if(help)Log.d(TAG, "> APDU 00 NOT Received More than one byte Recd");
     			parsedData = new byte[responseLen-4];
     			System.arraycopy(response, 3, parsedData, 0, responseLen-4);
     			responseLen=responseLen-4;
     			returnCode=responseLen;
         }
     		else if(response[3] == (byte) 0x00)
     		{
     			if(help)Log.d(TAG, "> APDU 00 Received");
     			parsedData = new byte[responseLen-5];
     			System.arraycopy(response, 4, parsedData, 0, responseLen-5);
     			responseLen=responseLen-5;
     			returnCode=responseLen;
     		}
     		else
			returnCode=FAILURE;

     		return parsedData;
     				    
     		}
 /**
  * Stops the flush thread once flushDelay has passed. Setting flushDone lets both the thread and
  * the wait in flushJunkData finish even when input keeps arriving.
  */
 private TimerTask createFlushTimeoutTask() {
		return new TimerTask() {

			public void run() {
				
				flushThread.setUncaughtExceptionHandler(null);
				flushThread.interrupt();
				flushThread = null;
				flushDone = true;
			}
		};
	}
    /**
     * Starts the reader thread first, then arms a fresh one-shot timer for it; a failure here only
     * records FAILURE.
     */
    private void startFlushThread() {
		try {
			flushThread = new JunkFlushThread();
			flushThread.start();
			flushTimer = new Timer();

			flushTimeoutTask = createFlushTimeoutTask();
			flushTimer.schedule(flushTimeoutTask, flushDelay);

		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	private void stopFlushThread() {
		try {
			// The timeout task may already have stopped the thread, and a second call finds the
			// timer gone too.
			if (flushThread != null)
				flushThread.interrupt();
			// Everything is cleared and flushDone is set, so a late timeout task or a repeated
			// call finds nothing left to stop.
			flushThread = null;
			if (flushTimer != null)
				flushTimer.cancel();
			flushTimeoutTask = null;
			flushTimer = null;
			flushThread =null;
			flushDone = true;
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}
	
	/**
	 * Blocks the caller until the flush ends, normally about 300 ms, then waits another 300 ms, so
	 * each exchange starts at least 600 ms after it is requested.
	 */
	private void flushJunkData() {
		try {
			if (help) {
				Log.i(TAG, "FlushJunkData");

			}
			flushDone = false;
			startFlushThread();
			do 
			{
				SystemClock.sleep(50);
			} while (!flushDone);
	        stopFlushThread();
	        stopFlushThread();
	        SystemClock.sleep(300);
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}

	private TimerTask createTimeoutTask() {
		return new TimerTask() {

			// Runs on the timer thread 10 seconds after startTimeoutTimer unless cancelled first.
			public void run() {

				if (help) {
					Log.d(TAG, "Timeout Happened..........!");
				}
				
			
				timedOut = true;
				returnCode = READ_TIME_OUT;
			}
		};
	}

	private void startTimeoutTimer() {
		try {

			if (help) {
				Log.d(TAG, "Start the Timeout Timer");
			}

			timeoutTimer = new Timer();
			timeoutTask = createTimeoutTask();
			// One-shot 10-second deadline; the previous static timer reference is simply replaced.
			timeoutTimer.schedule(timeoutTask, 10000);
		} catch (Exception e) {
			returnCode = 10;
		}
	}

	private void cancelTimeoutTimer() {
		try {
			if (help) {
				Log.d(TAG, "Cancel the Timeout Timer");
			}

			// Throws, and so records 10 in returnCode, if no timer exists, for example when
			// startTimeoutTimer failed.
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;
		} catch (Exception e) {
			returnCode = 10;
		}
	}
    /**
     * Sends command byte 0x11 and returns SUCCESS when the status byte at index 3 is zero.
     * Otherwise it returns the mapped status code, READ_TIME_OUT on timeout or FAILURE.
     */
    private int powerDown(OutputStream out,InputStream in) {
    	
	int res=0;
	
       byte[] sCmd = HexString.hexToBuffer("11");
	byte[] response = new byte[100];

        
        if(in != null && out != null)
		{
		applyPcbReset();	 
        	byte[] finalCommand = formatCommand(sCmd);
		if(in != null && out != null)
		{
	        startTimeoutTimer(); 
        	res=sendAndReceive(finalCommand, (byte)2,out,in,response);
        	cancelTimeoutTimer();

	     if(res > 0)
	     {	 
	    	if(help)Log.d(TAG, "Respose is: "+response.length+"\n"+HexString.bufferToHex(response));
	    	if(response.length > 3 && (response[3] == (byte)0x00))
	    	{
				return SUCCESS;
	    	}
	    	else if( response[3] != (byte)0x00)
	    	{
				res = findErrorCode(response[3]);
	    	}
		else
			res=FAILURE;
	      }
	     else
	     {
	    	   if (returnCode == 6)
	    	   {
			res=READ_TIME_OUT;
	    	   }
		   else
			res=FAILURE;
	     }
         }
	else
		res=FAILURE;
	}
	else res=FAILURE;
	return res;
      }
  
    
      
    /**
     * Builds a frame of headerByte, sequenceBit, one length byte, the command bytes and the
     * checksum, so a 1-byte command gives a 5-byte frame. A 256-byte command is cut to 255 so that
     * its length fits in one byte. Each call flips the sequence bit, so consecutive frames
     * alternate between 0x00 and 0x40.
     */
    private byte[] formatCommand(byte[] inData)
    {
    	int crLen = inData.length;
        if(crLen==256)
        {
            crLen-=1;
        }
            int cmdLen=crLen&0x00FF;

        if(help)Log.d(TAG, "makeCmdFmtPri Gbp i/p Size of Command : "+cmdLen+", ipLen: "+inData.length+", crLen: "+crLen);
        byte[] outData = new byte[cmdLen + 4];

        outData[0] = headerByte;
        outData[1] = sequenceBit;

        String hexLen = Integer.toHexString(crLen);
        // The length byte comes from the hex text of crLen; 255, for example, gives "ff", which
        // becomes the byte 0xFF.
        byte[] byteLen = HexString.hexToBuffer(hexLen);
        outData[2] =byteLen[0]; // Length

        for (int i = 0; i < cmdLen; i++) {
            outData[i+3] = inData[i];
        }

        // Check Sum is Appended
        outData = computeChecksum(outData, cmdLen +3);

        // Toggle the Sequence Bit
        if (sequenceBit == (byte) 0x00) {
            sequenceBit = (byte) 0x40;
        } else {
            sequenceBit = (byte) 0x00;
        }

        byte[] actualData = new byte[cmdLen + 4];

        System.arraycopy(outData, 0, actualData, 0, cmdLen + 4);

        return actualData;
    }
  
    /**
     * Sends command byte 0x17 and reads the card state from index 4, the byte after the status
     * byte. It maps 0x00 to NOT_INSERTED, 0x06 or 0x07 to INSERTED_AND_POWERED, 0x04 to
     * INSERTED_BUT_NOT_POWERED, 0xF8 to CARD_CONSUMING_MORE_POWER and any other byte to
     * CARD_MALFUNCTION.
     */
    private int getCardStatus(OutputStream out,InputStream in) {
	int res=0;
	byte[] buffer = HexString.hexToBuffer("17");
	byte[] response = new byte[100];
	
        if(in != null && out != null)
		{
		applyPcbReset();	   	
	byte[] finalCommand = formatCommand(buffer);
	              
	 startTimeoutTimer();
       	res =sendAndReceive(finalCommand, (byte)5,out,in,response);
        cancelTimeoutTimer();
	     if(res > 0)
	     {	 
	    	 if(help)Log.d(TAG, "Respose is: "+response.length+"\n"+HexString.bufferToHex(response));
	    	if(response.length > 4 && (response[4] == 0x00))
	    	{
			return NOT_INSERTED;    
	        }
			else if(response.length <= 4)
			{
				res = FAILURE;
			}
			else if(response[4] == 0x06 || response[4] == 0x07) 
			{
				res = INSERTED_AND_POWERED;
			}
			else if(response[4] == 0x04) 
			{
				res = INSERTED_BUT_NOT_POWERED;
			}
			else if(response[4] == (byte) 0xF8) 
			{
				res = CARD_CONSUMING_MORE_POWER;
			}
			else
			{
				res = CARD_MALFUNCTION;
			}
	      }
	     else
	     {
	    	   if (returnCode == 6)
	    	   {
				res=READ_TIME_OUT;
	    	   }
		     else
			res=FAILURE;
	     }
         }
	else
		res=PARAM_ERROR;
	return res;
     }
    
    
    /**
     * Returns the card's power-up data, or null; iGetReturnCode then gives the data length or the
     * error.
     */
    public byte[] bPowerUpCommand(byte bLevel)
	{
    	byte[] returnBuf = null;
		if (gSetup.isFullFeatures() && gSetup.isRfidEnabled())
		{
			reinitStreams();
		}
		// The device check comes before the mode switch, so an unverified device is never switched
		// into MODE_SAM.
		int devStat = checkDeviceStatus();
		if (devStat != SUCCESS)
		{
			returnCode = devStat;
		}
		else
		{
			if(gSetup.getModeCode()!=Setup.MODE_SAM)
			{
				if(probeCard() != SUCCESS)
				{
					returnCode = INACTIVE_PERIPHERAL;
					return returnBuf;
				}
			}
			 if((inStream != null) && (outStream != null))
		     {
		    	 returnBuf = powerUp(outStream,inStream,bLevel);
		     }
		     else
		     {
		    	 returnCode = FAILURE;
		     }
		}
		return returnBuf;
     }
    
  
    /**
     * Returns its result directly. It gives FAILURE when a stream is missing, before any device
     * check runs.
     */
    public int iPowerDown() 
    {
	int devStat;
	int res=FAILURE;
		if (gSetup.isFullFeatures() && gSetup.isRfidEnabled())
		{
			reinitStreams();
		}
		if((inStream != null) && (outStream != null))
		{
			devStat = checkDeviceStatus();
			if (devStat != SUCCESS)
			{
				res = devStat;
			}
			else
			{
				if(!gSetup.isSamModuleEnabled())
				{
				  res = INACTIVE_PERIPHERAL;
				  return res;
				}
				if(gSetup.getModeCode()!=Setup.MODE_SAM)
				{
					if(probeCard() != SUCCESS)
					{
						res = INACTIVE_PERIPHERAL;
						return res;
					}
				}
				res=powerDown(outStream,inStream);
				
			 }
		}
		else
		   return res;

		return res;
    }
    
  /**
   * Takes the APDU as a hex string and returns the parsed reply, or null. Without full activation
   * it gives DEMO_VERSION and talks to no hardware, and a NumberFormatException while parsing the
   * hex gives PARAM_ERROR.
   */
  public byte[] bSendReceiveApduCmd(String stApduCommand) 
  {
	  byte[] apduRes = null;
	  byte[] apduInByte;
	  int devStat;
	  if (!gSetup.isFullActive())
	  {
		  returnCode = DEMO_VERSION;
	  }
	  else
	  {
		  if (gSetup.isFullFeatures() && gSetup.isRfidEnabled())
			{
				reinitStreams();
			}
		  	devStat = checkDeviceStatus();
		  	
		  	if (devStat != SUCCESS)
		  	{
		  		returnCode = devStat;
		  	}
		  	else
		  	{
		  		if(gSetup.getModeCode()!=Setup.MODE_SAM)
				{
					if(probeCard() != SUCCESS)
					{	
						returnCode = INACTIVE_PERIPHERAL;	
	        				return apduRes;
					}
				}
		  		if((inStream != null) && (outStream != null))
              {
				  try
				  {
					  apduInByte = HexString.hexToBuffer(stApduCommand);
				  }
				  catch (NumberFormatException e) 
				  {
			    	  if(help)e.printStackTrace();
			    	  returnCode = PARAM_ERROR;
			    				return apduRes;
			      } 
		  		apduRes = sendApdu(outStream,inStream,apduInByte);
              }
		  		else
		  			returnCode = FAILURE;
	          }
			
		}
		  return apduRes;
  }
  
 
  /**
   * Returns the card state from getCardStatus or a device error. Unlike the array methods, it does
   * not set returnCode.
   */
  public int iGetCardStatus()
  {
	  int devStat, ret;
	  	if (gSetup.isFullFeatures() && gSetup.isRfidEnabled())
			{
				reinitStreams();
			}  
		  	devStat = checkDeviceStatus();
			  if (devStat != SUCCESS)
			  {
				  ret = devStat;
			  }
			  else if (!gSetup.isSamModuleEnabled())
				{
					ret = INACTIVE_PERIPHERAL;
				}
			  else
			  {
				  if(gSetup.getModeCode()!=Setup.MODE_SAM)
					{
					  		if(probeCard() != SUCCESS)
					  		{
								return INACTIVE_PERIPHERAL;
							}	
					}
				  if((inStream != null) && (outStream != null))
		          {
					  ret = getCardStatus(outStream,inStream);
		          }
				  else
					  ret = FAILURE;
			  }
			  return ret;
  }
 
  
  /**
   * Meaningful right after a public call, because every exchange overwrites it.
   */
  public int iGetReturnCode()
  {
		return returnCode;
  }

}
