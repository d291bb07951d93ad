/*
 * Reads magnetic-stripe card tracks from a device through input and output streams that Setup
 * provides. A caller runs vReadMagCardData with a timeout, then collects the decoded tracks
 * through the track getters and the status through iGetReturnCode. During a read, a poller thread
 * and a Timer bound the wait for the first byte, and a second Timer bounds the wait for each later
 * track. Each frame is then parsed, checked against its LRC and decoded into a track field. The
 * poller threads, Timer tasks and the calling thread share state through volatile flags and
 * returnCode, which keeps the status of the last operation.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class MagCard 
{

	/* static members  */
	private static volatile boolean help = Setup.help;
	private static String TAG = "Prowess SDK 2.5.3" + MagCard.class.getSimpleName();
	
	/**
	 * Status codes stored in returnCode; zero is success and every failure code is negative.
	 */
	public static final int MAG_SUCCESS							= 	0;
	public static final int MAG_FAIL							= 	-1 ;
	public static final int MAG_PARAM_ERROR						= 	-3 ;
	public static final int MAG_LRC_ERROR	 					= 	-4 ;
	public static final int MAG_NO_DATA		 					= 	-5 ;
	public static final int MAG_TIME_OUT 		 				= 	-6 ;
	public static final int MAG_TRACK1_READERROR	 			= 	-7 ;
	public static final int MAG_TRACK2_READERROR 				= 	-8 ;
	public static final int MAG_TRACK3_READERROR 				= 	-9 ;
	public static final int MAG_ILLEGAL_LIBRARY 				= 	-50;
	public static final int MAG_DEMO_VERSION					= 	-51;
	public static final int MAG_INACTIVE_PERIPHERAL			= 	-52;
	public static final int MAG_INVALID_DEVICE_ID 				= 	-53;

	Setup gSetup;
	private InputStream inputStream;
	private OutputStream outputStream;
	private int lastError = 0;
	/**
	 * Status of the latest operation. The read methods, helper methods and Timer tasks all write
	 * it, and iGetReturnCode reads it back. A successful track getter leaves it unchanged.
	 */
	private int returnCode = 0;
	/**
	 * Decoded text of each track from the most recent read. startCardRead clears all three first,
	 * so a track that is absent from a swipe or fails its LRC check stays empty.
	 */
	private String track1Data = "";
	private String track2Data 		= "";
	private String track3Data 		= "";
	private String trackMessage 		= "";
	/**
	 * Bound on the wait for the first byte of a swipe. startCardRead replaces this default of
	 * 3600000 ms (one hour) with the caller's timeout.
	 */
	private long timeoutMillis = 3600000;
	/**
	 * These flags are written by the poller threads and Timer threads and read by the calling
	 * thread's polling loops, so each write has to be visible across threads.
	 */
	private volatile boolean timedOut = false;
	private volatile boolean dataAvailable = false;
	/**
	 * Static, so every MagCard instance shares this reference. startTimeout replaces it and
	 * cancelTimeout clears it.
	 */
	private static Timer timeoutTimer;
	private TimerTask timeoutTask;
	/**
	 * How long the junk drainer runs before its stop task sets flushDone.
	 */
	private long flushDelayMillis = 200;
	private volatile boolean flushDone = false;
	private Timer junkTimer;
	private TimerTask junkTask;
	private JunkDrainThread junkDrainer;
	private AvailabilityThread availabilityThread;
	/**
	 * Time allowed for each track to start arriving. If it passes on the third track the read
	 * ends; on the first or second track, that track is skipped.
	 */
	private long nextTrackTimeoutMillis = 2000;
	private volatile boolean nextTrackTimedOut = false;
	/**
	 * Set when a track of the current read fails its LRC check.
	 */
	private boolean lrcFailed;
	private static Timer trackTimer;
	private TimerTask nextTrackTask;
	
	 public MagCard(Setup setup, OutputStream out, InputStream in) throws Exception
	 {   	
		 
		// All three arguments are required. Any null throws before a field is set, although
		// reinitStreams may later replace the streams.
		if(setup != null && out != null && in != null) 
		{
			this.inputStream = in;
			this.outputStream = out;
			this.gSetup = setup;
		}
		else
		{
			throw new Exception("Null Parameters");
		}
	 
	 }
	
	 /**
	 * This method is used to return the Return code
	 * @return 
	 */
	public int iGetReturnCode()
	{
		
		// Before returning the stored code, this reruns the device check and switches the device
		// to mag mode if needed. Either failure overwrites returnCode; otherwise the code from the
		// last operation comes back unchanged.
		if((gSetup.isFullFeatures()) && gSetup.isBuzzerEnabled())
		{
			reinitStreams();
		}
		
		int statusCode = checkDevice();
		if(statusCode != MAG_SUCCESS)
		{
			returnCode = statusCode;
		}
		else
		{
			/* switch the device to mag card mode if needed */
			if(gSetup.getModeCode() != Setup.MODE_PRINTER_MAG) 
			{
				if(gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, inputStream) !=  Setup.SUCCESS) 
				{
					returnCode = MAG_INACTIVE_PERIPHERAL;
				}

			}
		}		
		return returnCode;		
	}

	/**
	 * This method returns the track 1 data
	 * @return data
	 */
	public String sGetTrack1Data()
	{
		// reinitStreams clears the flag it is guarded by, so only the first public call after the
		// flag is set fetches new streams.
		if((gSetup.isFullFeatures()) && gSetup.isBuzzerEnabled())
		{
			reinitStreams();
		}
	
		/* check for Demo verion */
		if(!gSetup.isFullActive())
		{
			// The track getters refuse data unless the full version is active. vReadMagCardData
			// makes no such check, so a read can run while the getters still return null.
			returnCode = MAG_DEMO_VERSION;
			return null;
		}
		else
		{
			// checkDevice can reset the device and verify its id, so even a getter communicates
			// with the hardware.
			int statusCode = checkDevice();
			if(statusCode != MAG_SUCCESS)
			{
				returnCode = statusCode;
				return null;
			}
			else 
			{
				if((inputStream == null) || (outputStream == null) ) 
				{
					returnCode = MAG_FAIL;
					return null;
				}
				else 
				{
					if(gSetup.getModeCode() != Setup.MODE_PRINTER_MAG) 
					{
						if(gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, inputStream) !=  Setup.SUCCESS) 
						{
							returnCode = MAG_INACTIVE_PERIPHERAL;
							return null;	
						}
					}					
					// Returns what the last vReadMagCardData stored. An empty value means the
					// track was absent, failed its LRC check, or no read has happened yet.
					if((track1Data == null) || (track1Data.length() == 0)) 
					{
						returnCode = MAG_TRACK1_READERROR;
						return null;
					}
					else
					{
						return track1Data;	
					}
				}	
			}
		}
	}
	
	/**
	 * This method returns the track 2 data
	 * @return data
	 */
	public String sGetTrack2Data()
	{
		if((gSetup.isFullFeatures()) && gSetup.isBuzzerEnabled())
		{
			reinitStreams();
		}
		
		/* check for Demo verion */
		if(!gSetup.isFullActive())
		{
			returnCode = MAG_DEMO_VERSION;
			
			return null;
		}
		else
		{
			int statusCode = checkDevice();
			if(statusCode != MAG_SUCCESS)
			{
				returnCode = statusCode;
				return null;
			}
			else 
			{
				if((inputStream == null) || (outputStream == null) ) 
				{
					returnCode = MAG_FAIL;
					return null;
				}
				else 
				{
					/* switch the device to mag card mode if needed */
					if(gSetup.getModeCode() != Setup.MODE_PRINTER_MAG) 
					{
						if(gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, inputStream) !=  Setup.SUCCESS) 
						{
							returnCode = MAG_INACTIVE_PERIPHERAL;
							return null;	
						}

					}
					
					if((track2Data == null) || (track2Data.length() == 0)) 
					{
						returnCode = MAG_TRACK2_READERROR;
						return null;
					}
					else
					{
						return track2Data;	
					}
				}	
			}
		}
	}
	

	/**
	 * This method returns the track 3 data
	 * @return data
	 */
	public String sGetTrack3Data()
	{
		if((gSetup.isFullFeatures()) && gSetup.isBuzzerEnabled())
		{
			reinitStreams();
		}
		
		/* check for Demo verion */
		if(!gSetup.isFullActive())
		{
			returnCode = MAG_DEMO_VERSION;
			return null;
		}
		else
		{
			int statusCode = checkDevice();
			if(statusCode != MAG_SUCCESS)
			{
				returnCode = statusCode;
				return null;
			}
			else 
			{
				if((inputStream == null) || (outputStream == null) ) 
				{
					returnCode = MAG_FAIL;
					return null;
				}
				else 
				{
					/* switch the device to mag card mode if needed */
					if(gSetup.getModeCode() != Setup.MODE_PRINTER_MAG) 
					{
						if(gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, inputStream) !=  Setup.SUCCESS) 
						{
							returnCode = MAG_INACTIVE_PERIPHERAL;
							return null;	
						}

					}
					
					if((track3Data == null) || (track3Data.length() == 0)) 
					{
						returnCode = MAG_TRACK3_READERROR;
						return null;
					}
					else
					{
						return track3Data;	
					}
				}	
			}
		}
	}
	
	
	/**
	 * this method used to swipe and read the complete magnetic card data
	 * @param lTimeout milliseconds to wait for a swipe
	 */
	public void vReadMagCardData(long lTimeout)
	{
			
		if((gSetup.isFullFeatures()) && gSetup.isBuzzerEnabled())
		{
			reinitStreams();
		}
		
		// Checks run in this order: streams, device, timeout, mode. The first failure sets
		// returnCode and no read starts; for example, lTimeout 0 on a ready device yields
		// MAG_PARAM_ERROR (-3).
		if((inputStream == null) || (outputStream == null) ) 
		{
			returnCode = MAG_FAIL;
		}
		else 
		{
			int statusCode = checkDevice();
			
			
			if(statusCode != MAG_SUCCESS)
			{
				returnCode = statusCode;
			}
			else
			{
				
				/* check whether parameter is valid or not */	
				if(lTimeout < 1) 
				{
					returnCode = MAG_PARAM_ERROR;
				}
				else 
				{
					/* switch the device to mag card mode if needed */
					if(gSetup.getModeCode() != Setup.MODE_PRINTER_MAG) 
					{
						if(gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, inputStream) !=  Setup.SUCCESS) 
						{
							returnCode = MAG_INACTIVE_PERIPHERAL;
						}
						else
						{
							/* Start Reading Card */
							startCardRead(inputStream, lTimeout);
						}
					}
					else
					{
						/* Start Reading Card */
						startCardRead(inputStream, lTimeout);
					}
				}

			}
		}
	}

	private int checkDevice() 
	{
		// MAG_ILLEGAL_LIBRARY remains when the peripheral is enabled but isDemoActive is false, or
		// when the activation mode is none of the three handled. A device reset goes out before
		// the mode checks, and in DEVICE_LIST mode a busy Setup passes without device-id
		// verification.
		int statusCode = MAG_ILLEGAL_LIBRARY;
		
		if (!gSetup.isPrinterMagEnabled()) 
		{
			statusCode = MAG_INACTIVE_PERIPHERAL;
		}
		else if(gSetup.isDemoActive())
		{
			gSetup.doDeviceReset(outputStream,inputStream);
			
			if (gSetup.getActivationMode() == Setup.ActivationMode.DEVICE_LIST)
			{
				if(gSetup.isBusy())
				{
					statusCode = MAG_SUCCESS;
				}
				else
				{
					/* check for device id */
					if(gSetup.verifyDevice(null,outputStream,inputStream ) == Setup.SUCCESS)
					{
						statusCode = MAG_SUCCESS;	
					}
					else
					{
						statusCode = MAG_INVALID_DEVICE_ID;
					}

				}
			}
			else if (gSetup.getActivationMode() == Setup.ActivationMode.FULL_VERSION)
			{
				statusCode = MAG_SUCCESS;
			}
			else if (gSetup.getActivationMode() == Setup.ActivationMode.DEMO_MODE)
			{
				statusCode = MAG_SUCCESS;
			}
			
		}	
			
		return statusCode;
	}

	/**
	 * Discards whatever the input stream holds until flushDone is set, polling about every 50 ms,
	 * with available() read under the stream's monitor. The loop ends only through flushDone or an
	 * exception. An exception also sets flushDone, so flushJunkData stops waiting;
	 * SystemClock.sleep does not end on interrupt.
	 */
	private class JunkDrainThread extends Thread
	{
		public void run() 
		{
			try 
			{
				while(true)
				{
					int available = 0;
					synchronized (inputStream) 
					{
						available = inputStream.available();
					}
					SystemClock.sleep(50);
					if(available != 0  || flushDone)
					{
						SystemClock.sleep(25);
						// flushDone is checked again after the short sleep, so a stop signalled in
						// the meantime ends the loop before any further read.
						if(flushDone)
						{
							break;
						}
						else
						{
							if((available > 0) && !flushDone)
							{
								byte [] junk = new byte [available];
								inputStream.read(junk);
							}
							SystemClock.sleep(50);
						}
					}
				}
			}
			catch (Exception e) 
			{
				flushDone = true;
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * Polls every 200 ms until the stream reports bytes or the timeout task interrupts the thread,
	 * and sets dataAvailable in both cases; callers tell the two apart through timedOut. If
	 * available() throws, the wait is marked as timed out.
	 */
	class AvailabilityThread extends Thread {
		public void run() 
		{
			try 
			{
				if(help) Log.e(TAG, "Checking the availability.......!");
				int available = 0;
				do 
				{
					synchronized (inputStream) 
					{
						available = inputStream.available();
					}
					SystemClock.sleep(200);
				} while (available == 0 && !isInterrupted());
				dataAvailable = true;
				if(help) Log.d(TAG, "Something is Available.......: " + available);
			}
			catch (Exception e) 
			{
				if(help) Log.e(TAG, "SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				dataAvailable = true;
				timedOut = true;
				returnCode = MAG_TIME_OUT;
				e.printStackTrace();
			}
			super.run();
		}
	}

	/* strips the track marker and undoes the per-character bit rotation and inversion */
	 private String decodeTrackData(String sCard) 
	    {
		// Drops the marker character, then for the character at index l rotates its low eight bits
		// right by (key.charAt(l % 10) & 7) places and inverts all eight bits. For example, at
		// index 0 the key char 'I' (0x49) gives a count of 1, so 0x01 rotates to 0x80 and inverts
		// to 0x7F. Input holding only the marker gives an empty string.
		int loop1=0;
		
		char [] trackData = new char [sCard.length()];
		int  encryptedArray [] = new int [sCard.length()];
		String decoded;
		String string;
		string = sCard;
		string = string.substring(1, string.length());
		
			for(int i=0; i<string.length(); i++)
		{
			encryptedArray[loop1++] = string.charAt(i);
		}
		
			String key = "IMPRESSIVE";
		
		int k=0 , l ;
		for(l=0; l< string.length(); l++){
			for(k=0;k<((key.charAt(l%10))&(0x07)); k++ ){

				if((encryptedArray[l] & (0x01))>0)
				{
					encryptedArray[l] = encryptedArray[l]>>1;
					encryptedArray[l] = encryptedArray[l] | (0x80);
				}
				else
					encryptedArray[l] = encryptedArray[l]>>1;
			}
			
			encryptedArray[l] = encryptedArray[l] ^ (0xff);
			trackData[l] = (char)encryptedArray[l];
		
		}

			decoded = new String(trackData, 0, string.length());
		return  decoded;
		 
	    }

	/* XOR of all characters, folded with the 0x04 terminator */
	private int computeLrc(String data) 
	{
	    // The buffer passed in holds the marker and body but not the 0x04 terminator. For example,
	    // characters 0xD0 and 0x31 give 0xD0 ^ 0x31 = 0xE1, then 0xE1 ^ 0x04 = 0xE5.
	    int lrc = 0;
	    
	    int len = data.length();
	    for(int i = 0; i < len; i++) 
	    {
	    	lrc ^= data.charAt(i);
	    }
	    lrc ^= 0x04;
	    return lrc;
	}


	private void startCardRead(InputStream in, long lTimeout) 
	{
		track1Data = "";
		track2Data = "";
		track3Data = "";
		timeoutMillis = lTimeout;
		int iResponseCode = receiveAllTracks(in);	
		
		// The result replaces whatever helpers or Timer tasks wrote during the read. For example,
		// a return of 0 with lrcFailed set yields MAG_LRC_ERROR (-4), while MAG_TIME_OUT (-6)
		// passes through unchanged.
		returnCode = (iResponseCode == MAG_SUCCESS && lrcFailed) ? MAG_LRC_ERROR : iResponseCode;
	}

	
	/**
	 * Drains stale input, then reads tracks one after another through readResponse, each with its
	 * own first-byte timeout. It moves to the next track only while processTrackData did not
	 * report an LRC mismatch, and records MAG_LRC_ERROR when it did.
	 */
	private void readTrackSequence(InputStream in) 
	{
		try 
		{
			track1Data = "";
			track2Data = "";
			track3Data = "";
			StringBuffer sbForTrack1 = new StringBuffer();
			flushJunkData();
			int lrc1 = readResponse(sbForTrack1, in);	
			if(lrc1 != -1) 
			{	
				String resp = processTrackData(sbForTrack1,lrc1);
				if(resp == null)
					returnCode = MAG_TRACK1_READERROR;
				
				if(resp != null)
					returnCode = MAG_SUCCESS;
				
				if(!resp.equals("LRC ERROR "))
				{
					StringBuffer sbForTrack2 = new StringBuffer();
					int lrc2 = readResponse(sbForTrack2, in);	
					String resp1 = processTrackData(sbForTrack2,lrc2);
					
					if(resp1 == null)
						returnCode = MAG_TRACK2_READERROR;
					
					if(!resp1.equals("LRC ERROR "))
					{
						StringBuffer sbForTrack3 = new StringBuffer();
						int lrc3 = readResponse(sbForTrack3, in);
						
						// A third track that timed out or had no body is flagged here, but
						// processTrackData still runs on its buffer.
						if((lrc3 == -1) || (sbForTrack3.length() == 0))
							returnCode = MAG_TRACK3_READERROR;
						
						String resp2 = processTrackData(sbForTrack3,lrc3);
						if(resp2 == null)
							returnCode = MAG_TRACK3_READERROR;
					}
					else
					{
						returnCode = MAG_LRC_ERROR;
					}
						
				}
				else
				{
					returnCode = MAG_LRC_ERROR;
				}			
			}
			else
			{
				if(help)
					Log.d(TAG, ">>> ReturnCode: " + returnCode);
				// readResponse returned -1. For example, a timeout leaves the buffer empty, so
				// charAt throws and the catch keeps MAG_TIME_OUT; a 0xD2 frame has no body, so ten
				// leftover bytes are read and discarded.
				if(sbForTrack1.charAt(0) == 0xD2)
				{
					returnCode = MAG_NO_DATA;
					byte [] junk = new byte [10];
					SystemClock.sleep(200);
					in.read(junk);
					SystemClock.sleep(200);
					if(help) Log.d(TAG, "The leftover junk data is : " +HexString.bufferToHex(junk));
				}
			}
			SystemClock.sleep(1000);
		}
		catch (Exception e) 
		{
			if(help) Log.d(TAG, "Exception occoured...." + e);
			if(returnCode != MAG_TIME_OUT)
			{
				returnCode = MAG_FAIL;
			}
		}
	}
	
	/* ...................................... Multitrack function start .............................. */
	private int receiveAllTracks(InputStream in) 
	{
		// Waits up to timeoutMillis for the first byte, then reads up to three framed tracks, each
		// given nextTrackTimeoutMillis to start. Returns MAG_TIME_OUT if the first wait expires,
		// MAG_NO_DATA on a 0xD2 marker, -1 on a null stream or exception, else 0. startCardRead
		// stores this value as returnCode, or MAG_LRC_ERROR when it is 0 and a track failed its
		// LRC check.
		int ret = MAG_TIME_OUT;
		track1Data = "";
		track2Data = "";
		track3Data = "";
		timedOut = false;
		dataAvailable = false;
		lrcFailed = false;
		if(help) Log.e(TAG, "iReceiveMagneticStripData ");
		nextTrackTimedOut = false;
		if (in == null) 
		{
			ret = MAG_FAIL;
			returnCode = MAG_FAIL;
		}
		else
		{
			try 
			{
				// Pushes out pending output before the wait for swipe data starts.
				outputStream.flush();
				SystemClock.sleep(50);
				/* First Timer Start */
				startTimeout();
				while(true)
				{
					if(help) Log.d(TAG, "I am wating for input - Rcv : " + timedOut + ", Avi : " + dataAvailable);
							
							if(timedOut)
							{
								returnCode = MAG_TIME_OUT;
								if(help) Log.e(TAG, "Time out Happened..1..");
								cancelTimeout();
								return ret;
							}
							
							SystemClock.sleep(200);
					
					if(dataAvailable)
						break;
				}
				
				if(help) Log.e(TAG, "Timer canceling");
				cancelTimeout();
				
				// Checked again after cancelling, because the timeout task may fire between the
				// loop's last check and the cancel, and AvailabilityThread sets dataAvailable even
				// when it is interrupted.
				if(timedOut)
				{
					returnCode = MAG_TIME_OUT;
					if(help) Log.e(TAG, "Time out Happened..2..");
					// This second cancel finds the timer already cleared; the exception it raises
					// is caught inside cancelTimeout, whose guard keeps MAG_TIME_OUT.
					cancelTimeout();
					return ret;
				}
				/* ## The body starts here, Those codes which are reading the data ## */
				
				int iResponseCode = -1;
				// iResponseCode is declared outside the loop, so a frame whose marker has no body
				// keeps the LRC byte of an earlier track, or -1 on the first.
				for(int cnt = 1; cnt <= 3; cnt++) 
				{
					
					boolean quitSignalReceived = false, maxIterationsReached = false;
					StringBuffer response = new StringBuffer();				
					nextTrackTimedOut = false;
					startNextTrackTimer();
					while(true)
					{
						
						int available = in.available();
						
						if(help) Log.e(TAG, "I am wating for Track <" + cnt + "> data");
						// The outcome is captured in the two flags because cancelNextTrackTimer
						// resets nextTrackTimedOut. A missing third track ends the read as
						// success; a missing first or second track is skipped and the loop moves
						// on.
						if(nextTrackTimedOut)
						{
							if(help) Log.d(TAG, "...Track <" + cnt + "> data NOT AVAILABLE");
							cancelNextTrackTimer();
							quitSignalReceived = cnt == 3;
							if(cnt != 3)
							{
								maxIterationsReached = true;
							}
							break;
						}
						SystemClock.sleep(200);
						if(available > 0)
							break;
					}
					// Runs on both exits. After a timeout it is the second cancel: it finds no
					// timer and writes MAG_FAIL, which startCardRead replaces once this method
					// returns.
					cancelNextTrackTimer();
					
					if(quitSignalReceived)
					{
						if(help) Log.e(TAG, "Break flag occoured");
						return MAG_SUCCESS;
					}
					
					if(!maxIterationsReached) 
					{
						// Bytes before 0x8A are discarded; this read blocks until one arrives. The
						// end of the stream throws, as no more track data can come.
						while((byte) Setup.readOrThrow(in) != (byte)0x8A) {}
						// timedOut stays true until the next receiveAllTracks or readResponse
						// resets it on entry.
						timedOut = true;
						int inChar = in.read();
						response.append((char) inChar);	
						// 0xD2 returns at once without reading a body or LRC. 0xD0, 0xD1 and 0xD3
						// read the body up to 0x04 and then one LRC byte. Any other marker leaves
						// only that character in response.
						if(inChar == 0xD0 || inChar == 0xD1 || inChar == 0xD3 || inChar == 0xD2) 
						{
							if(inChar == 0xD2)
							{
								return MAG_NO_DATA;
							}
							
							while(true) 
							{
								inChar = Setup.readOrThrow(in);
								if (inChar == 4) 
								{
									// At end of stream in.read() returns -1, which never equals a
									// computed LRC, so the track then fails its check.
									iResponseCode = in.read();
									break;
								} 
								else 
								{
									response.append((char)inChar);
								}
							}
							
						}
						if(help) Log.d(TAG, ">>> Response: " + response);
						//parse
						processTrackInput(response, iResponseCode, cnt);
						if(cnt == 3)
						{
							return MAG_SUCCESS;
						}
					}
				}
				
				/* ## The body ends here ## */
				return MAG_SUCCESS;
			}
			catch (Exception ex) 
			{
				if(help) Log.d(TAG, "Exc in receive: exc"+ex);
				ret = MAG_FAIL;
			}
		}
		return ret;	
	}
	
	private String processTrackInput(StringBuffer sbForTrack, int lrcInChar, int cnt) 
	{
		if(help) Log.e(TAG, "vProcessNewData Track input cnt " + cnt);
		try 
		{
			if ((computeLrc(new String(sbForTrack))) == lrcInChar) 
			{
				if ((sbForTrack.charAt(0)) == 0xD0) 
				{
					track1Data = decodeTrackData(sbForTrack.toString());
					trackMessage = "Track1Data----- "  + track1Data + "\n";
					if(help) Log.d(TAG, trackMessage + "");
					returnCode = MAG_SUCCESS;
				}
				if ( (sbForTrack.charAt(0)) == 0xD1) 
				{
					track2Data = decodeTrackData(sbForTrack.toString());
					trackMessage = "Track2Data----- " + track2Data + "\n";
					if(help) Log.d(TAG, trackMessage + "");
					returnCode = MAG_SUCCESS;
				}
				if (sbForTrack.charAt(0) == 0xD3) 
				{
					track3Data = decodeTrackData(sbForTrack.toString());
					trackMessage = "Track3Data----- " + track3Data + "\n";
					if(help) Log.d(TAG, trackMessage + "");
					returnCode = MAG_SUCCESS;
				}
				if (sbForTrack.charAt(0) == 0xD2) 
				{
					/* Bad magswipe */
					trackMessage = "Swipe Error----- " + sbForTrack;
					returnCode = MAG_NO_DATA;
					if(help) Log.d(TAG, trackMessage + "");
				}
		    }
			else 
			{
				trackMessage = "LRC ERROR ";
				Log.e(TAG, " Processing Track " + cnt + " : LRC ERROR OCCOURED ");
				returnCode = MAG_LRC_ERROR;
				lrcFailed = true;
				return "";
		    }
			
	    }
		catch (Exception ex) 
		{
			if(help) Log.e(TAG, "Exception Occoured ...! ");
	    	returnCode = MAG_FAIL;
		}
		return trackMessage;
    			
	}

	private String processTrackData(StringBuffer sbForTrack, int lrcInChar) 
	{
		try 
		{
			if ((computeLrc(new String(sbForTrack))) == lrcInChar) 
			{
				if ((sbForTrack.charAt(0)) == 0xD0) 
				{
					track1Data = decodeTrackData(new String(sbForTrack));
					trackMessage = "Track1Data-----\n"  + track1Data + "\n";
					returnCode = MAG_SUCCESS;
				}
				if ( (sbForTrack.charAt(0)) == 0xD1) 
				{
					track2Data = decodeTrackData(new String(sbForTrack));
					trackMessage = "Track2Data-----\n" + track2Data + "\n";
					returnCode = MAG_SUCCESS;
				}
				if (sbForTrack.charAt(0) == 0xD3) 
				{
					track3Data = decodeTrackData(new String(sbForTrack));
					trackMessage = "Track3Data-----\n" + track3Data + "\n";
					returnCode = MAG_SUCCESS;
				}
				if (sbForTrack.charAt(0) == 0xD2) 
				{
					trackMessage = "Swipe Error-----\n" + sbForTrack;
				}
		    }
			else 
			{
				trackMessage = "LRC ERROR ";
		    }
			
	    }
		catch (Exception ex) 
		{
	    	returnCode = MAG_FAIL;
		}
		return trackMessage;
	}

	/**
	 * Runs on the Timer thread flushDelayMillis after startJunkDrain. Setting flushDone is what
	 * ends the drainer's loop and releases the wait in flushJunkData.
	 */
	private TimerTask createDrainStopTask() 
	{
		return new TimerTask() 
		{
			
			public void run() 
			{
				junkDrainer.setUncaughtExceptionHandler(null);
				junkDrainer.interrupt();
				junkDrainer = null;
				flushDone = true;
				
			}
		};
	}
	
	private void startJunkDrain()
	{
		try 
		{
			junkDrainer = new JunkDrainThread();
			junkDrainer.start();
			junkTimer = new Timer();
			junkTask = createDrainStopTask();
			junkTimer.schedule(junkTask, flushDelayMillis);
		}
		catch (Exception e) {
			returnCode = MAG_FAIL;
		}
	}
	
	private void stopJunkDrain()
	{
		try 
		{
			// The stop task may already have stopped the drainer, and a second call finds the
			// timer gone too.
			if(junkDrainer != null)
				junkDrainer.interrupt();
			junkDrainer = null;
			if(junkTimer != null)
				junkTimer.cancel();
			junkTask = null;
			junkTimer = null;
			junkDrainer = null;
			flushDone = true;
		}
		catch (Exception e) 
		{
			returnCode = MAG_FAIL;
		}
	}
	
	private void flushJunkData()
	{
		try 
		{
			if(help) Log.i(TAG, "FlushJunkData");
			// Cleared before the drainer starts; otherwise the wait below would end at once and
			// the drainer would stop on its first check.
			flushDone = false;
			startJunkDrain();
			do{
				SystemClock.sleep(50);
			} while(!flushDone);
			// Both stop calls run only after flushDone is set, and a further 500 ms pause follows
			// before returning.
			stopJunkDrain();
			stopJunkDrain();
			SystemClock.sleep(500);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fires on the Timer thread after timeoutMillis unless cancelTimeout cancels the Timer first.
	 * Interrupting the poller ends its loop, and timedOut is the flag the waiting loops check.
	 */
	private TimerTask createAvailabilityTimeoutTask() 
	{
		return new TimerTask() 
		{
			
			public void run() 
			{
				if(help) Log.d(TAG, "Timer Task to interrupt thread.........");
				availabilityThread.setUncaughtExceptionHandler(null);
				availabilityThread.interrupt();
				availabilityThread = null;
				timedOut = true;
				returnCode = MAG_TIME_OUT;
			}
		};
	}
	
	private void startTimeout() 
	{
			try 
			{
				
				if(help) Log.d(TAG, "Start Timer.........");
				// The poller starts before the timeout is scheduled. cancelTimeout relies on this
				// method having run, since it dereferences timeoutTimer.
				availabilityThread = new AvailabilityThread();
				availabilityThread.start();
				timeoutTimer = new Timer();
				timeoutTask = createAvailabilityTimeoutTask();
				timeoutTimer.schedule(timeoutTask, timeoutMillis);
			}
			catch (Exception e) 
			{
				if(returnCode != MAG_TIME_OUT)
				{
					returnCode = MAG_FAIL;
				}
			}
	}

	private void cancelTimeout() 
	{
			try 
			{
				if(help) Log.d(TAG, "Cancel Timer.........");
				// Cancelling stops the pending task. The poller is only forgotten, not
				// interrupted: in the shown callers it has already ended or been interrupted by
				// the task. Setting dataAvailable ends any waiting loop. When timeoutTimer is
				// already null, the exception is caught and MAG_FAIL is stored unless the code is
				// MAG_TIME_OUT.
				timeoutTimer.cancel();
				timeoutTask = null;
				timeoutTimer = null;
				availabilityThread = null;	
				dataAvailable = true;
			}
			catch (Exception e) 
			{
				if(returnCode != MAG_TIME_OUT)
				{
					returnCode = MAG_FAIL;
				}
			}
	}
	
	/**
	 * Uses the same timed first-byte wait as receiveAllTracks, then reads one frame. Bytes before
	 * 0x8A are discarded and the marker is appended; for 0xD0, 0xD1 or 0xD3 the body up to 0x04 is
	 * appended and the following byte returned as the LRC. The method returns -1 on timeout, on
	 * any other marker such as 0xD2, or on a swallowed exception; a null stream throws instead.
	 */
	private int readResponse(StringBuffer sbForTrack, InputStream in) 
	{
		int ret = -1;
		timedOut = false;
		dataAvailable = false;
		if(help) Log.e(TAG, "receiveMagneticStripData");               
		if(in == null) 
			throw new RuntimeException("Device is not connected...");
		
		try 
		{			
			
			outputStream.flush();
			SystemClock.sleep(50);
			startTimeout();
			while(true)
			{
				if(help) Log.d(TAG, "I am wating for input - Rcv : " + timedOut + ", Avi : " + dataAvailable);
				if(timedOut)
				{
					returnCode = MAG_TIME_OUT;
					if(help) Log.e(TAG, "Time out Happened..1..");
					cancelTimeout();
					return ret;
				}
				SystemClock.sleep(200);
				
				if(dataAvailable)
					break;
			}
			if(help) Log.e(TAG, "Timer canceling");
			cancelTimeout();
			if(timedOut)
			{
				returnCode = MAG_TIME_OUT;
				if(help) Log.e(TAG, "Time out Happened..2..");
				cancelTimeout();
				return ret;
			}
			else
			{
				if(help) Log.e(TAG, "Timer cancelled");
			}
		
			byte inByte;
			do
			{
				if(help) Log.e(TAG, ">>>>BLOCK..........?");     //Blocks if data is not available
				inByte = (byte) Setup.readOrThrow(in);
				if(help) Log.e(TAG, ">>>>Really.....?"); 
			} while(inByte != (byte)0x8A);
			timedOut = true;
			int inChar = in.read();
			sbForTrack.append((char) inChar);	
			if(inChar == 0xD0 || inChar == 0xD1 || inChar == 0xD3) 
			{
				while(true) 
				{
					inChar = Setup.readOrThrow(in);
					if (inChar == 4) 
					{
						ret = in.read();
						break;
					} 
					else 
					{
						sbForTrack.append((char)inChar);
					}
				}
			}
			if(help) Log.d("Response:", "resp"+sbForTrack);
		} 
		catch (Exception ex) 
		{
			if(help) Log.d("Exc in receive:", "exc"+ex);
		}		
		return ret;	
	}	
	
	/**
	 * Only raises the flag; the polling loop in receiveAllTracks notices it within about 200 ms.
	 */
	private TimerTask createNextTrackTask() 
	{
		return new TimerTask() 
		{
			
			public void run() 
			{
				if(help) Log.d(TAG, "...Timer Task to NEXT Track NOT AVAILABLE ...!");
				nextTrackTimedOut = true;
			}
		};
	}
	
	private void startNextTrackTimer() 
	{
			try 
			{				
				if(help) Log.d(TAG, "...Start Further Timer for NEXT TRACK.........");
				// trackTimer is static and shared by every instance; each call replaces it with a
				// new Timer.
				trackTimer = new Timer();
				nextTrackTask = createNextTrackTask();
				trackTimer.schedule(nextTrackTask, nextTrackTimeoutMillis);
			}
			catch (Exception e) 
			{
				returnCode = MAG_FAIL;
			}
	}

	private void cancelNextTrackTimer() 
	{
			try 
			{
				if(help) Log.d(TAG, "...Cancel Further Timer for NEXT TRACK.........");
				// Also resets nextTrackTimedOut, so a caller has to read that flag before calling
				// this.
				trackTimer.cancel();
				nextTrackTask = null;
				trackTimer = null;	
				nextTrackTimedOut = false;
			}
			catch (Exception e) 
			{
				returnCode = MAG_FAIL;
			}
	}
	
	private void reinitStreams() 
	{
		// Takes fresh streams from Setup and clears the flag that triggered the refresh, so later
		// calls keep these streams until the flag is set again.
		inputStream = gSetup.getResponseStream();
		outputStream = gSetup.getCommandStream();
		gSetup.setBuzzerEnabled(false);
		if (help) Log.d(TAG, "IO streams MagCard re initialized");		
	}
}
