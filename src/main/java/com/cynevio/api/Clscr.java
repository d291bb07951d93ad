/*
 * Sends framed commands to a peripheral over a pair of byte streams and slices the payload out of
 * each reply. Each public method takes fresh streams from Setup when full features and Bluetooth
 * are both on, checks state through validateState, switches Setup to MODE_CLSCR if it is in
 * another mode, then runs one private operation. Every operation sends through sendFrame, which
 * first drains stray input with JunkFlushThread and a 300 ms timer, then writes and polls for a
 * reply under a 10 s timeout timer. Status collects in returnCode, which timer threads also write;
 * the byte-returning methods report it only there, through iGetReturnCode.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class Clscr {

	public static final String TAG = "Prowess SDK 2.5.3Clscr";

	/**
	 * Status values: the i-methods return them and each operation stores one in returnCode;
	 * READ_TIME_OUT matches the -1 that sendFrame returns when no reply comes.
	 */
	public final static int SUCCESS = 0;
	public final static int PARAM_ERROR = -2;
	public final static int READ_TIME_OUT = -1;
	public final static int FAILURE = -3;
	public final static int ILLEGAL_LIBRARY = -50;
	public final static int DEMO_VERSION = -51;
	public final static int INACTIVE_PERIPHERAL = -52;
	public final static int INVALID_DEVICE_ID = -53;
	/**
	 * Static, so a single timer slot is shared by every Clscr instance; startTimeoutTimer replaces
	 * it and cancelTimeoutTimer clears it.
	 */
	private static Timer timeoutTimer;
	/**
	 * Read once when the class initializes, so later changes to Setup.help do not turn this
	 * class's debug logging on or off.
	 */
	private static boolean help = Setup.help;
	private TimerTask timeoutTask;
	private Timer junkTimer;
	private TimerTask junkTask;
	/**
	 * Set by the timeout task on the timer thread and polled by sendFrame's read loop, hence
	 * volatile.
	 */
	private volatile boolean timedOut = false;
	/**
	 * Last status of any step, written on the calling thread and also by the timeout task.
	 */
	private int returnCode = 0;
	private InputStream inStream;
	private OutputStream outStream;
	private JunkFlushThread junkThread;
	/**
	 * Milliseconds JunkFlushThread is left draining input before the interrupt task marks the
	 * flush done.
	 */
	private long junkDelay = 300;
	/**
	 * Stop flag shared by flushJunkData, the interrupt task and JunkFlushThread; false while a
	 * drain is running.
	 */
	private volatile boolean junkFlushed = false;
	private Setup gSetup;

	private final static String[] errorNames = new String[] { "Time_Out",
			"CRC_error", "Parity_error",
			"erroneous_Bit_Count_has_been_detected", "Framing_error",
			"abnormal_bit-collision", "Communication_buffer_size_insufficient",
			"RF_Buffer_overflow", "RF_field_has_not_beeN_switched_on_in_time",
			"RF_Protocol_error", "Temperature_error",
			"Internal_buffer_overflow", "Invalid_parameter",
			"Reference_source_not_found", "Bad_length_of_RF_received_frame",
			"Authentication_error", "UID_Check_byte_is_wrong",
			"Invalid_device_state", "Operation_not_allowed", "not_acceptable",
			"released", "ID_of_the_card_doesnot_match",
			"card_previously_activated_has_disappeared", "Mismatch",
			"over-current", "NAD_missing" };

	// CONSTRUCTORS..............................................................

	public Clscr(Setup setup, OutputStream os, InputStream is) throws Exception {
		// The streams given here are used until reinitStreams replaces them with Setup's streams.
		if (setup == null || os == null || is == null) {
			throw new Exception("Null Parameters");
		}
		this.inStream = is;
		this.outStream = os;
		this.gSetup = setup;
	}

	// Two's complement of the low byte of the byte sum.
	private byte computeChecksum(byte[] src) {
		// Worked case: bytes summing to 0x12C give the hex string 0000012C, whose last byte 0x2C
		// (44) yields 256 - 44 = 212, so 0xD4 is returned; a low byte of 0 yields 256, whose last
		// byte is 0x00, so the low byte of the sum plus the checksum is 0 mod 256.
		String sumHex = String.format("%08X", sumBytes(src));
		if (help)
			Log.d(TAG, "> 1 " + sumHex);

		byte[] sum = HexString.hexToBuffer(sumHex);
		if (help)
			Log.d(TAG, "> 2 " + HexString.bufferToHex(sum));

		byte[] result = HexString.hexToBuffer(String.format("%08X", (255
				- (sum[3] & 0xff) + 1)));

		if (help)
			Log.d(TAG, "> 3 " + HexString.bufferToHex(result));

		byte res = result[3];
		if (help)
			Log.d(TAG, "> 4 Dec: " + res + ", Hex: "
					+ HexString.bufferToHex(new byte[] { res }));

		return res;
	}

	/**
	 * Sends one frame and makes one read into dataRecd, returning the count read; it returns -1
	 * with returnCode READ_TIME_OUT when nothing arrives within 10 s, FAILURE on any exception,
	 * and 0 without writing when either stream is null. Because returnCode is reset to SUCCESS
	 * here, any earlier status is lost on each send.
	 */
	private int sendFrame(byte[] send, OutputStream os, InputStream is,
			byte[] dataRecd) {
		int dataRecvLen = -1;
		timedOut = false;
		returnCode = SUCCESS;

		if (is == null || os == null) {
			return SUCCESS;
		}

		try {
			// Drains leftovers first so bytes from an earlier exchange are not read as this
			// frame's reply; this takes at least about 600 ms (300 ms timer plus 300 ms settle
			// sleep).
			flushJunkData();
			os.flush();
			os.write(send);
			// The timeout timer starts only after this 100 ms pause, so the 10 s window counts
			// from here.
			SystemClock.sleep(100);
			startTimeoutTimer();

			if (help)
				Log.d(TAG, "Sent Data:" + HexString.bufferToHex(send));

			// Locks the same object JunkFlushThread locks around available(); the loop spins on
			// available() until data appears or the timer sets timedOut.
			synchronized (is) {
				while (!timedOut) {
					if (is.available() > 0) {
						cancelTimeoutTimer();
						// Waits 300 ms after the first bytes so more of the reply can arrive
						// before the single read; bytes arriving later stay in the stream until
						// the next flush discards them.
						SystemClock.sleep(300);
						dataRecvLen = is.read(dataRecd);
						if (help && dataRecvLen > 0)
							Log.e(TAG, ">>>>>Resp: "
									+ HexString.bufferToHex(dataRecd, 0,
											dataRecvLen));
						return dataRecvLen;
					}
				}
				if (help)
					Log.e(TAG, "Timeout Occourred");
			}
			cancelTimeoutTimer();
			// dataRecvLen is still -1 here, so the caller sees the same value as READ_TIME_OUT.
			returnCode = READ_TIME_OUT;
		} catch (Exception e) {
			if (help)
				Log.e(TAG, "Send Exception generated");
			cancelTimeoutTimer();
			returnCode = FAILURE;
			dataRecvLen = FAILURE;
		}
		return dataRecvLen;
	}

	/**
	 * Wraps apdu in a frame, sends it and returns the reply payload, or null with PARAM_ERROR for
	 * a null or empty apdu. Layout: three header bytes, length byte, its complement, three command
	 * bytes, the apdu, a checksum, then a 0x00 byte.
	 */
	private byte[] sendApdu(OutputStream os, InputStream is, byte[] apdu) {
		byte dataRecd[] = null;

		try {
			if (apdu == null || apdu.length == 0) {
				returnCode = PARAM_ERROR;
				return dataRecd;
			}

			ByteBuffer apduBuffer = new ByteBuffer();

			String header = "0000FF";
			apduBuffer.appendBytes(HexString.hexToBuffer(header));

			// Frame length and its two's complement
			byte[] apduLen = new byte[1];
			// Length counts the three command bytes plus the apdu and is cut to 8 bits by the
			// cast: a 5-byte apdu gives 8, and its complement 256 - 8 = 248 is sent as 0xF8.
			apduLen[0] = (byte) (apdu.length + 3);

			byte[] lcsBytes = HexString.hexToBuffer(String.format("%08X", (255
					- (apduLen[0] & 0xff) + 1)));
			if (help)
				Log.d(TAG, "> 3 " + HexString.bufferToHex(lcsBytes));

			byte lcs = lcsBytes[3];
			apduBuffer.appendByte(apduLen[0]);
			apduBuffer.appendByte(lcs);

			String cmdHdr = "D44001";
			byte[] cmdHdrbuf = HexString.hexToBuffer(cmdHdr);
			apduBuffer.appendBytes(cmdHdrbuf);
			apduBuffer.appendBytes(apdu);

			// The checksum covers only the command bytes and apdu, not the leading header or the
			// two length bytes.
			ByteBuffer temp = new ByteBuffer();
			temp.appendBytes(cmdHdrbuf);
			temp.appendBytes(apdu);

			byte dChecksum = computeChecksum(temp.getBuffer());
			apduBuffer.appendByte(dChecksum);

			byte postamblecmd = 0x00;
			apduBuffer.appendByte(postamblecmd);
			byte[] cmdToSend = apduBuffer.getBuffer();
			// A reply is read only up to these 1000 bytes.
			byte[] respFrame = new byte[1000];

			if (help)
				Log.d(TAG, "APDU Command : " + HexString.bufferToHex(cmdToSend));

			dataRecd = null;
			int respLen = sendFrame(cmdToSend, os, is, respFrame);

			if (help)
				Log.e(TAG, "Data received len....." + respLen);

			// A negative length keeps the returnCode sendFrame already set, READ_TIME_OUT or
			// FAILURE.
			if (respLen < 0) {
				if (help)
					Log.e(TAG, "Error Occoured  " + respLen);
			} else if (respLen < 10) {
				if (help)
					Log.e(TAG, "Less Data Received Len : " + respLen);
				returnCode = FAILURE;
			} else {
				// Byte 9 holds a count; the payload starts at byte 12 and is one shorter than that
				// count, never below one byte: a count of 5 copies respFrame[12] to respFrame[15],
				// and counts of 0, 1 or 2 copy one byte.
				int outLen = respFrame[9] & 0xFF;
				if (help)
					Log.d(TAG, "Out Data Len: " + outLen);
				dataRecd = new byte[outLen - 1 <= 1 ? 1 : outLen - 1];
				System.arraycopy(respFrame, 12, dataRecd, 0, dataRecd.length);
				if (help)
					Log.d(TAG,
							"Final Out Data : " + HexString.bufferToHex(dataRecd));
				returnCode = SUCCESS;
			}
		} catch (Exception e) {
			if (help) {
				Log.e(TAG, "Exception in SendRecvAPDU " + e);
				e.printStackTrace();
			}
			returnCode = FAILURE;
		}
		return dataRecd;
	}

	/**
	 * Sends a fixed start-up frame and returns SUCCESS for a reply of at least 14 bytes with 0x15
	 * and 0x16 at bytes 12 and 13; a negative sendFrame result is returned unchanged, and any
	 * other reply gives FAILURE.
	 */
	private int initiate(OutputStream os, InputStream is) {
		int len = SUCCESS;
		try {
			String strcmd = "55550000000000FF03FDD414011700";
			byte[] cmdToSend = HexString.hexToBuffer(strcmd);
			byte[] respFrame = new byte[300];

			if (help)
				Log.d(TAG, "Initiaer Command:\n" + HexString.bufferToHex(cmdToSend));

			len = sendFrame(cmdToSend, os, is, respFrame);
			if (len < 0) {
				if (help)
					Log.e(TAG, "Error Occoured ");

			}

			else if (len < 14 || respFrame[12] != 0x15 || respFrame[13] != 0x16) {
				returnCode = FAILURE;
				len = FAILURE;
			}

			else if (len > 0) {
				if (help)
					Log.d(TAG,
							"Initiator Respose is: " + len + "\n"
									+ HexString.bufferToHex(respFrame, 0, len));
				len = SUCCESS;
			}
		} catch (Exception e) {
			e.printStackTrace();
			len = SUCCESS;
		}
		return len;
	}

	/**
	 * Adds bytes as unsigned values, so 0xFF counts as 255 rather than -1.
	 */
	private int sumBytes(byte[] data) {
		int sum = 0;
		for (int i = 0; i < data.length; ++i) {
			int unsignedValue = data[i] & 0xff;
			sum += unsignedValue;
		}
		return sum;
	}

	/**
	 * Runs on the junk timer's thread after junkDelay: interrupts and drops JunkFlushThread, then
	 * sets junkFlushed, which releases both the wait loop in flushJunkData and the drain loop in
	 * the thread.
	 */
	private TimerTask createInterruptTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if (help)
					Log.d(TAG, "Timer Task to interrupt thread.........");
				junkThread.setUncaughtExceptionHandler(null);
				junkThread.interrupt();
				junkThread = null;
				junkFlushed = true;

			}
		};
	}

	/**
	 * Sends a fixed request and returns the payload cut from the reply, or null when the send
	 * fails or the reply is shorter than 10 bytes.
	 */
	private byte[] getAtqAndUid(OutputStream os, InputStream is) {
		byte dataRecd[] = null;
		try {

			String strcmd = "0000FF05FBD460010100CA00";
			byte[] cmdToSend = HexString.hexToBuffer(strcmd);
			byte[] respFrame = new byte[300];

			if (help)
				Log.d(TAG, "GetATQ&UID Command:\n" + HexString.bufferToHex(cmdToSend));

			int len = sendFrame(cmdToSend, os, is, respFrame);
			if (help)
				Log.d(TAG,
						"GetATQ&UID Respose is: " + respFrame.length + "\n"
								+ HexString.bufferToHex(respFrame, 0, len));

			if (len < 0) {
				if (help)
					Log.e(TAG, "Error Occoured : " + len);

			} else if (len < 10) {
				if (help)
					Log.e(TAG, "Less Data received : " + len);
				returnCode = FAILURE;
			} else {
				// Payload starts at byte 13 and is two shorter than the count in byte 9, or empty
				// when that count is 2 or less: a count of 9 copies respFrame[13] to
				// respFrame[19].
				int outLen = respFrame[9] & 0xFF;
				if (help)
					Log.d(TAG, "Out Data Len: " + outLen);
				dataRecd = new byte[outLen <= 2 ? 0 : outLen - 2];
				System.arraycopy(respFrame, 13, dataRecd, 0, dataRecd.length);
				if (help)
					Log.d(TAG,
							"Final Out Data : " + HexString.bufferToHex(dataRecd));

				returnCode = SUCCESS;
			}
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = FAILURE;
		}

		return dataRecd;
	}

	/**
	 * Sends a fixed frame; any positive reply length becomes SUCCESS, a negative sendFrame result
	 * is returned as is, and an exception gives FAILURE.
	 */
	private int powerDown(OutputStream os, InputStream is) {

		int len = SUCCESS;
		try {

			String strcmd = "0000FF04FCD41610000600";
			byte[] cmdToSend = HexString.hexToBuffer(strcmd);
			byte[] respFrame = new byte[300];

			if (help)
				Log.d(TAG, "Powerdown Command:\n" + HexString.bufferToHex(cmdToSend));

			len = sendFrame(cmdToSend, os, is, respFrame);
			if (len > 0) {
				if (help)
					Log.d(TAG,
							"Powerdown Respose is: " + respFrame.length + "\n"
									+ HexString.bufferToHex(respFrame, 0, len));
				len = SUCCESS;
			}
		} catch (Exception e) {
			e.printStackTrace();
			len = FAILURE;
		}
		return len;
	}

	/**
	 * Starts the drain thread before scheduling the one-shot interrupt task, so the thread runs
	 * for about junkDelay ms before being told to stop.
	 */
	private void startJunkTimer() {
		try {
			if (help)
				Log.i(TAG, "Start Junk Timer.........");
			junkThread = new JunkFlushThread();
			junkThread.start();

			junkTimer = new Timer();
			junkTask = createInterruptTask();
			junkTimer.schedule(junkTask, junkDelay);
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	private void cancelJunkTimer() {
		try {
			if (help)
				Log.i(TAG, "Cancel Junk Timer.........");
			// The interrupt task may already have stopped the thread, and a second call finds the
			// timer gone too.
			if (junkThread != null)
				junkThread.interrupt();
			junkThread = null;
			if (junkTimer != null)
				junkTimer.cancel();
			junkTask = null;
			junkTimer = null;
			junkThread = null;
			junkFlushed = true;
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	/**
	 * Blocks the caller while stray input is drained: clears junkFlushed, starts the drain, polls
	 * every 50 ms until the interrupt task or the thread sets the flag, tears down the timer, then
	 * sleeps 300 ms before the caller writes.
	 */
	private void flushJunkData() {
		try {

			if (help)
				Log.i(TAG, "FlushJunkData");
			Log.i(TAG, "FlushJunkData");
			junkFlushed = false;
			startJunkTimer();
			do {
				if (help)
					Log.e(TAG, "Waiting for Junk......!");
				SystemClock.sleep(50);
			} while (!junkFlushed);

			cancelJunkTimer();
			cancelJunkTimer();
			if (help)
				Log.i(TAG, "Just a sleep......!");
			SystemClock.sleep(300);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private TimerTask createTimeoutTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if (help)
					Log.i(TAG, "Timeout Happened..........!");
				timedOut = true;
				returnCode = READ_TIME_OUT;
			}
		};
	}

	private void startTimeoutTimer() {
		try {
			if (help)
				Log.i(TAG, "Start the Timeout Timer");

			timeoutTimer = new Timer();
			timeoutTask = createTimeoutTask();
			// Fires once after 10 s unless cancelled when data arrives or the wait ends.
			timeoutTimer.schedule(timeoutTask, 10 * 1000);
		} catch (Exception e) {
			returnCode = 10;
		}
	}

	private void cancelTimeoutTimer() {
		try {
			if (help)
				Log.i(TAG, "Cancel the Timeout Timer");
			// If the timer is already gone, the exception is caught and returnCode becomes 10.
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;
		} catch (Exception e) {
			returnCode = 10;
		}
	}

	/**
	 * Takes fresh streams from Setup and clears its Bluetooth flag, so later calls skip this step
	 * until that flag is set again.
	 */
	private void reinitStreams() {
		this.inStream = gSetup.getResponseStream();
		this.outStream = gSetup.getCommandStream();
		gSetup.setBluetoothEnabled(false);
		if (help)
			Log.d(TAG, "IO streams FPS re initialized");
	}

	// Reads and discards stray input until the flush is flagged as done.
	private class JunkFlushThread extends Thread {
		/**
		 * Polls available() every 50 ms under the inStream lock and reads away whatever is there.
		 * SystemClock.sleep does not stop on interrupt, so the loop normally ends through its
		 * junkFlushed checks; an exception also sets the flag, ending the caller's wait.
		 */
		@Override
		public void run() {
			int dataLen = 0;
			try {
				if (help)
					Log.e(TAG, "Checking the JUNK availability.......!");
				while (true) {
					dataLen = 0;
					do {
						if (help)
							Log.i(TAG, "Check availability : " + dataLen);
						synchronized (inStream) {
							dataLen = inStream.available();
						}
						SystemClock.sleep(50);

					} while (dataLen == 0 && !junkFlushed);
					SystemClock.sleep(25);
					if (junkFlushed)
						break;
					if (dataLen > 0 && !junkFlushed) {
						byte[] readJunk = new byte[dataLen];
						int readByte = inStream.read(readJunk);
						if (help)
							Log.i(TAG, "Something Junk is Available.......: "
									+ dataLen + ", and read: " + readByte);
					}
					SystemClock.sleep(50);
				}
			} catch (Exception e) {
				if (help)
					Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA"
							+ " AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");

				junkFlushed = true;
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Returns INACTIVE_PERIPHERAL when Setup reports contactless disabled; otherwise resets the
	 * device on each call, checks the device ID in DEVICE_LIST mode unless Setup is busy, and
	 * returns ILLEGAL_LIBRARY for a mode other than DEVICE_LIST, FULL_VERSION or DEMO_MODE. An
	 * inactive demo only writes ILLEGAL_LIBRARY to returnCode and leaves the return value alone.
	 */
	private synchronized int validateState() {
		int retVal = SUCCESS;
		if (!gSetup.isContactlessEnabled())
			retVal = INACTIVE_PERIPHERAL;
		else {
			if (!gSetup.isDemoActive()) {
				returnCode = ILLEGAL_LIBRARY;
			}
			gSetup.doDeviceReset(this.outStream, this.inStream);
			if (gSetup.getActivationMode() == Setup.ActivationMode.DEVICE_LIST) {
				if (!gSetup.isBusy() && gSetup.verifyDevice(null, this.outStream, this.inStream) != Setup.SUCCESS)
					retVal = INVALID_DEVICE_ID;
			} else if (gSetup.getActivationMode() != Setup.ActivationMode.FULL_VERSION
					&& gSetup.getActivationMode() != Setup.ActivationMode.DEMO_MODE) {
				retVal = ILLEGAL_LIBRARY;
			}
		}
		return retVal;
	}

	/**
	 * Returns the payload from getAtqAndUid, or null when a check fails; the status is left in
	 * returnCode rather than returned.
	 */
	public byte[] bGetATQ() {
		byte[] abResult = null;
		int iRetVal = 0;
		if (gSetup.isFullFeatures() && gSetup.isBluetoothEnabled())
			this.reinitStreams();
		iRetVal = validateState();
		if (iRetVal != SUCCESS)
			returnCode = iRetVal;
		else if (this.inStream == null || this.outStream == null)
			returnCode = FAILURE;
		else if (gSetup.getModeCode() != Setup.MODE_CLSCR
				&& gSetup.changeMode(Setup.MODE_CLSCR, this.outStream,
						this.inStream) != Setup.SUCCESS)
			returnCode = INACTIVE_PERIPHERAL;
		else
			abResult = getAtqAndUid(this.outStream, this.inStream);

		return abResult;
	}

	/**
	 * Same checks as bGetATQ, then frames and sends bApdu through sendApdu; read iGetReturnCode to
	 * tell a failure from a payload.
	 */
	public byte[] bSendRecvAPDU(byte[] bApdu) {
		byte[] abResult = null;
		int iRetVal = 0;
		if (gSetup.isFullFeatures() && gSetup.isBluetoothEnabled())
			this.reinitStreams();
		iRetVal = validateState();
		if (iRetVal != SUCCESS)
			returnCode = iRetVal;
		else if (this.inStream == null || this.outStream == null)
			returnCode = FAILURE;
		else if (gSetup.getModeCode() != Setup.MODE_CLSCR
				&& gSetup.changeMode(Setup.MODE_CLSCR, this.outStream,
						this.inStream) != Setup.SUCCESS)
			returnCode = INACTIVE_PERIPHERAL;
		else
			abResult = sendApdu(this.outStream, this.inStream, bApdu);

		return abResult;
	}

	public int iGetReturnCode() {
		return returnCode;
	}

	/**
	 * Returns the status directly; unlike bGetATQ, the validateState and mode-switch results are
	 * not copied into returnCode.
	 */
	public int iInitialize() {
		if (gSetup.isFullFeatures() && gSetup.isBluetoothEnabled())
			this.reinitStreams();
		int iRetVal = validateState();
		if (iRetVal == SUCCESS) {
			if (this.inStream == null || this.outStream == null)
				iRetVal = FAILURE;
			else if (gSetup.getModeCode() != Setup.MODE_CLSCR
					&& gSetup.changeMode(Setup.MODE_CLSCR,
							this.outStream, this.inStream) != Setup.SUCCESS)
				iRetVal = INACTIVE_PERIPHERAL;
			else
				iRetVal = initiate(this.outStream, this.inStream);
		}
		return iRetVal;
	}

	/**
	 * Same sequence as iInitialize, ending in powerDown.
	 */
	public int iPowerdown() {
		if (gSetup.isFullFeatures() && gSetup.isBluetoothEnabled())
			this.reinitStreams();
		int iRetVal = validateState();
		if (iRetVal == SUCCESS) {
			if (inStream == null || outStream == null)
				iRetVal = FAILURE;
			else if (gSetup.getModeCode() != Setup.MODE_CLSCR
					&& gSetup.changeMode(Setup.MODE_CLSCR, outStream,
							inStream) != Setup.SUCCESS)
				iRetVal = INACTIVE_PERIPHERAL;
			else
				iRetVal = powerDown(this.outStream, this.inStream);
		}
		return iRetVal;
	}
}
