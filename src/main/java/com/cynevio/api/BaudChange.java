/*
 * Switches a Bluetooth link and the readers and printer behind it to a new line speed, and resets
 * the peripherals, by writing fixed byte frames to an output stream and reading short replies from
 * an input stream. Each public operation checks activation state held by the shared Setup object.
 * It then discards stray input with a background drain thread that a timer stops, and sends frames
 * through sendAndReceive. That method writes, busy-waits on a flag that a second timer sets,
 * sleeps, and reads a single burst. The peripheral switch reads a bitmap byte to see which readers
 * are attached, then visits them in a fixed order, changing mode through Setup before each frame
 * and ending in printer mode. Progress text builds up in two strings that callers can read
 * afterward.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Junk-drain state and the current streams belong to each instance, but the timeout flag, the
 * timeout timer and the step counter are static and shared by all instances.
 */
public class BaudChange {

	/**
	 * BC_SUCCESS is the only positive code; every failure code is negative, so callers compare
	 * against BC_SUCCESS rather than testing the sign.
	 */
	public static final int BC_FAILURE = -1;
	public static final int BC_PARAM_ERROR = -2;
	public static final int BC_SUCCESS = 10;
	public static final int BC_DO_PERIPHERAL_CHANGE = -11;

	public static final int BC_ILLEGAL_LIBRARY = -50;
	public static final int BC_DEMO_VERSION = -51;

	public static final int BC_INACTIVE_PERIPHERAL = -52;
	public static final int BC_INVALID_DEVICE_ID = -53;

	static final String TAG = "Prowess SDK 2.5.3BaudChange";
	static final int junkCheckCode = -123;
	static final int demoVersionCode = -51;

	/**
	 * Copied once from Setup.help when this class initializes; nothing here updates it, and every
	 * log call checks it.
	 */
	private static volatile boolean help = Setup.help;
	private static final byte cmdReserved1[] = { (byte) 0x8A, (byte) 0xC9, (byte) 0x93, 0x04, 0x5E };
	private static final byte cmdReserved2[] = { (byte) 0x8A, (byte) 0xC9, (byte) 0x94, 0x04, 0x59 };
	/**
	 * The primary, secondary and SAM readers all get the same change frame; the retry frame goes
	 * out only when the first reply is neither F6 nor E6.
	 */
	private static final byte[] scBaudChangeCmd = { (byte) 0x42,0,2,10,0,(byte)0x4A};
	private static final byte[] scBaudRetryCmd = { (byte) 0x42,(byte) 0x40,2,10,0,0x0A};
	private static final byte cmdReserved3[] = { (byte) 0x8A, (byte) 0xC9, (byte) 0x91, 0x04, 0x5C };
	private static final byte[] fpsBaudChangeCmd = { 0x02, 0x61, 0x00, (byte) 0xEE, 0x0D, 0x00, 0x06, 0x0A, 0x00, 0x00,
			(byte) 0xC2, 0x01, 0x00, 0x08, 0x01, 0x00, 0x02, 0x00, 0x00, (byte) 0xFD, 0x3B, 0x1B, 0x03 };

	private static final byte[] fpsAckCmd = { 0x02, 0x62, 0x00 };
	private static final byte[] printerModeCmd = { (byte) 0x8A, (byte) 0xC9, (byte) 0x92, 0x04, 0x5F };
	private static final byte[] printerBaudChangeCmd = { (byte) 0x8A, (byte) 0xC7, 0x04 };
	private static final byte[] btBaudChangeCmd = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA };
	private static final byte[] btSecondCmd = { 0x01, 0x05 };
	private static final byte[] cmdReserved4 = { 01, 01 };
	private static final byte[] btThirdCmd = { 00, (byte) 0x80 };
	private static final byte[] resetCmd = { (byte) 0x8A, (byte) 0xC8, 0x04 };
	private static final byte[] cmdReserved5 = { (byte) 0x8A, (byte) 0xC1, 0x04 };
	/**
	 * Set by the timeout task on its Timer thread and polled in busy loops by identify and
	 * sendAndReceive; volatile so the polling thread sees the change.
	 */
	private static volatile boolean timeoutFlag = false;
	/**
	 * Holds the step count from the last iSwitchPeripheral1152 run that reached the end;
	 * iSwitchBT1152 starts its own log count from it.
	 */
	static int ok = 0;
	/**
	 * Static, so all instances share one pending timeout; each start makes a fresh Timer and each
	 * cancel drops it.
	 */
	private static Timer timeoutTimer;

	private TimerTask timeoutTask;

	private Timer junkTimer;
	private TimerTask junkTask;

	/**
	 * Set to null by whichever runs first, the interrupt task or cancelJunkTimer.
	 */
	private JunkFlusher junkThread;

	/**
	 * periphralLog restarts on every iSwitchPeripheral1152 call, while btLog restarts only once
	 * iSwitchBT1152 passes its checks. After a failure, the last line appended shows how far the
	 * sequence got.
	 */
	private String periphralLog = "";
	private String btLog = "";

	 /**
	  * Package-visible and replaced by reinitStreams and by both Bluetooth methods, so later
	  * peripheral calls use whichever pair was stored last.
	  */
	 InputStream input = null;
	 OutputStream output = null;
	 Setup gSetup = null;

	/**
	 * The drain thread is stopped this many milliseconds after it starts, and that is what ends
	 * the wait in flushJunkData.
	 */
	private long junkTimeoutMillis = 600;
	/**
	 * Stop signal shared by flushJunkData's wait loop, the drain thread and the interrupt task.
	 */
	private volatile boolean junkDone = false;

	/**
	 * Upper bound on how long identify and sendAndReceive wait for the first reply bytes.
	 */
	private long timeoutMillis = 5000;

	public String getLogSwitchBT() {
		return btLog;
	}

	public String getLogSwitchPeriphral() {
		return periphralLog;
	}

	/**
	 * Clearing the card flag means the peripheral methods keep these streams instead of fetching
	 * Setup's, unless the flag is set again elsewhere.
	 */
	public BaudChange(Setup setupObj, OutputStream cwriteSt, InputStream creadSt) throws Exception {
		if ((setupObj == null) || (cwriteSt == null) || (creadSt == null)) {
			throw new Exception("Null Parameters");
		} else {
			input = creadSt;
			output = cwriteSt;
			gSetup = setupObj;

			gSetup.setCardEnabled(false);
		}
	}

	/**
	 * Polls input.available every 50 ms, reads and discards whatever has arrived, and repeats
	 * until junkDone is true. SystemClock.sleep defers interrupts, so the loop normally ends on
	 * seeing junkDone, which the interrupt task sets; the catch handles a stream that throws.
	 */
	private class JunkFlusher extends Thread {
		@Override
		public void run() {

			try {
				if (help)
					Log.e(TAG, "Checking the JUNK availability.......!");

				for (;;) {
					int availJunk = 0;
					do {
						if (help)
							Log.i(TAG, "Check availability : " + availJunk);
						// Uses the same lock that identify and sendAndReceive hold while they wait
						// and read, so when the same stream object is passed, the drain cannot
						// take bytes in the middle of a reply read.
						synchronized (input) {
							availJunk = input.available();
						}
						if (help)
							Log.i(TAG, "Current JUNK availabile : " + availJunk);
						SystemClock.sleep(50);
					} while (!((availJunk != 0) || (junkDone)));
					SystemClock.sleep(25);
					if (help)
						Log.i(TAG, "toWaitForJunkAvailability: " + junkDone);
					if (junkDone) {
						if (help)
							Log.i(TAG, "Just another try to kill the thread..!");
						break;
					}
					if ((availJunk > 0) && (junkDone == false)) {
						byte buffer[] = new byte[availJunk];
						int readCount = input.read(buffer);
						if (help)
							Log.i(TAG, "Something Junk is Available.......: "
									+ availJunk + ", and read: " + readCount);
					}
					SystemClock.sleep(50);
				}
			} catch (Exception e) {
				// Setting junkDone here lets flushJunkData's wait loop end even if the thread dies
				// early.
				if (help)
					Log.e(TAG,
							"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				junkDone = true;
				e.printStackTrace();
			}

			super.run();
		}
	}

	/**
	 * Returns the fifth reply byte as an unsigned value from 0 to 255, or BC_FAILURE (-1) on
	 * timeout or IOException, so any negative result means failure. It drains junk first, which
	 * adds roughly 1.1 s before the frame is sent.
	 */
	private int identify(OutputStream cwriteSt, InputStream creadSt) {
		int retVal = BC_FAILURE;
		int ret;
		byte[] command = { (byte) 0x8A, (byte) 0xCD, (byte) 0x95, 0x04 };
		if (help)
			Log.d(TAG, "Inside identity command");

		flushJunkData();

		byte b[] = new byte[10];
		// With either stream null, nothing is written and BC_FAILURE is returned after the drain.
		if ((creadSt != null) && (cwriteSt != null)) {
			timeoutFlag = false;
			try {
				cwriteSt.flush();
				if (help)
					Log.d(TAG, "Identity command " + HexString.bufferToHex(command));

				startTimeoutTimer();
				SystemClock.sleep(50);
				cwriteSt.write(command);
				// Gives the reply time to arrive in full, since only one read follows once the five
				// bytes up to the bitmap are available.
				SystemClock.sleep(500);

				synchronized (creadSt) {
					// Busy-waits with no sleep until five bytes are available or the 5000 ms timer
					// sets timeoutFlag.
					for (;;) {
						if (timeoutFlag == true) {
							cancelTimeoutTimer();
							return BC_FAILURE;
						}
						if (creadSt.available() >= 5) {
							break;
						}
					}

					// Cancelled before the read so the pending task cannot set timeoutFlag during
					// a later exchange.
					cancelTimeoutTimer();
					ret = creadSt.read(b);
				}
				if (help)
					Log.d("response of", "identity command" + HexString.bufferToHex(b));
			} catch (IOException e) {

				if (help)
					Log.d(TAG, "Exception Generated...!");
				return retVal;
			}

			retVal = b[4] & 0xFF;
			if (help)
				Log.d(TAG, "Response of identity command : " + Integer.toHexString(retVal));
		}
		return retVal;
	}

	/**
	 * Takes the streams Setup currently holds and clears the card flag again, so the peripheral
	 * methods repeat this only after something re-enables the card.
	 */
	private void reinitStreams() {
		input = gSetup.getResponseStream();
		output = gSetup.getCommandStream();
		gSetup.setCardEnabled(false);
		if (help)
			Log.d(TAG, "IO streams Baud-Change re initialized");
	}

	/**
	 * Writes the frame, waits up to timeoutMillis for any byte, sleeps, then does one read into a
	 * 25-byte buffer. It returns an array of exactly the bytes read, or null on timeout. It is
	 * synchronized on this object, so two exchanges from one instance never interleave.
	 */
	private synchronized byte[] sendAndReceive(byte[] sndbuffer, OutputStream cwriteSt, InputStream creadSt,
			boolean toWaitForResponse, int sleepTime) {
		// This local shadows the output stream field, so inside this method output is the result
		// array.
		byte[] output = null;
		// Replies longer than 25 bytes are cut here and the rest stays in the stream; the longest
		// reply compared in this class is 15 bytes.
		byte buffer[] = new byte[25];
		int count = 0;

		try {
			if (help)
				Log.d(TAG, "Command is " + HexString.bufferToHex(sndbuffer));
			timeoutFlag = false;
			cwriteSt.flush();
			SystemClock.sleep(50);
			startTimeoutTimer();
			cwriteSt.write(sndbuffer);

			count = 0;
			synchronized (creadSt) {
				while (toWaitForResponse) {
					if (timeoutFlag == true) {
						cancelTimeoutTimer();
						return output;
					}
					if (creadSt.available() > 0) {
						break;
					}
				}
				cancelTimeoutTimer();

				// sleepTime works as a flag: exactly 10 gives a 1500 ms pause and any other value
				// gives 500 ms. The pause runs even when no reply is awaited, so write-only frames
				// also get settling time.
				if (sleepTime == 10) {
					SystemClock.sleep(1500);
					if (help)
						Log.d(TAG, "LONG SLEEP");
				} else {
					SystemClock.sleep(500);
					if (help)
						Log.d(TAG, "SHORT SLEEP");
				}

				if (toWaitForResponse)
					count = creadSt.read(buffer);
			}

			if (toWaitForResponse) {
				if (help)
					Log.d(TAG, "Response is : " + count + " : " + HexString.bufferToHex(buffer, 0, count));
				else
				if (help) Log.d (TAG, "Response is not Expected");
			}
		} catch (IOException e) {
			if (help)
				Log.d(TAG, "sendrecv IOException generated");
		}
		// Only when a response is expected; the hex round trip yields an array of just the count
		// bytes read. A timeout returns null before this point, and no expected response also
		// gives null.
		if (toWaitForResponse)
			output = HexString.hexToBuffer(HexString.bufferToHex(
					buffer, 0, count));
		return output;
	}

	/**
	 * Returns BC_INACTIVE_PERIPHERAL when printer/mag is disabled and BC_ILLEGAL_LIBRARY when the
	 * demo check fails. Otherwise it resets the device and decides by activation mode: in the
	 * device-list mode a busy Setup counts as success without verification. Any mode other than
	 * the three listed keeps BC_ILLEGAL_LIBRARY.
	 */
	private synchronized int prepareDevice() {
		int retVal = BC_ILLEGAL_LIBRARY;
		if (!gSetup.isPrinterMagEnabled()) {
			return BC_INACTIVE_PERIPHERAL;
		}
		if (gSetup.isDemoActive()) {
			gSetup.doDeviceReset(output, input);

			if (gSetup.getActivationMode() == Setup.ActivationMode.DEVICE_LIST) {
				if (gSetup.isBusy()) {
					retVal = BC_SUCCESS;
				} else if (gSetup.verifyDevice(null, output, input) == BC_SUCCESS) {
					retVal = BC_SUCCESS;
				} else {
					retVal = BC_INVALID_DEVICE_ID;
				}
			} else if (gSetup.getActivationMode() == Setup.ActivationMode.FULL_VERSION) {
				retVal = BC_SUCCESS;
			} else if (gSetup.getActivationMode() == Setup.ActivationMode.DEMO_MODE) {
				retVal = BC_SUCCESS;
			}
		}
		return retVal;
	}

	/**
	 * Runs on the junk Timer's thread once junkTimeoutMillis has passed; setting junkDone is what
	 * releases flushJunkData.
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
				junkDone = true;
			}
		};
	}

	/**
	 * Starts the thread before scheduling the stop task, so the drain always has the full 600 ms
	 * window; any exception is swallowed.
	 */
	private void startJunkTimer() {
		try {
			if (help)
				Log.i(TAG, "Start Junk Timer.........");

			junkThread = new JunkFlusher();
			junkThread.start();

			junkTimer = new Timer();
			junkTask = createInterruptTask();

			junkTimer.schedule(junkTask, junkTimeoutMillis);
		} catch (Exception e) {
		}
	}

	/**
	 * Leaves junkDone true and the thread, timer and task fields null, so the next flushJunkData
	 * starts from the same state.
	 */
	private void cancelJunkTimer()
	{
		try
		{
			if(help) Log.i (TAG,"Cancel Junk Timer.........");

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
			junkDone = true;
		}
		catch (Exception e) {

		}
	}

	/**
	 * Discards all input that arrives in about the next 600 ms, then pauses another 500 ms, so
	 * each call costs roughly 1.1 s. Bytes from earlier traffic are therefore not read as the
	 * reply to the next frame.
	 */
	private void flushJunkData() {
		try{
	        if (help)Log.i (TAG,"FlushJunkData");
			// Must be cleared before the thread starts; otherwise the drain thread and the wait
			// loop below would both exit at once.
			junkDone = false;
			startJunkTimer();

			do
	        {
				if (help)Log.e (TAG,"Waiting for Junk......!");
				SystemClock.sleep(50);

	        }while(junkDone != true);

			cancelJunkTimer();
			cancelJunkTimer();

			if (help) Log.i (TAG,"Just a sleep......!");

			SystemClock.sleep(500);

	 	}catch (Exception e) {
	 		e.printStackTrace();
		}


	}

	/**
	 * Cancels its own Timer from inside the task, which java.util.Timer allows; callers may then
	 * cancel again.
	 */
	private TimerTask createTimeoutTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if (help)
					Log.d(TAG, "<<<<<<<<<<<<<<<< Timeout Happened >>>>>>>>>>>>>>>");
				timeoutFlag = true;
				cancelTimeoutTimer();
			}
		};
	}

	/**
	 * Each start creates a new Timer with its own thread, because a cancelled Timer cannot
	 * schedule again.
	 */
	private void startTimeoutTimer() {
		try {
			timeoutTimer = new Timer();
			timeoutTask = createTimeoutTask();

			if (help)
				Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Started >>>>>>>>>>>>>>>");
			timeoutTimer.schedule(timeoutTask, timeoutMillis);
		} catch (Exception e) {

		}
	}

	/**
	 * When the timer is already null, the NullPointerException is swallowed, so a second cancel
	 * has no effect.
	 */
	private void cancelTimeoutTimer() {
		try {
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;
			if (help)
				Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>");
		} catch (Exception e) {

		}
	}

	/**
	 * Sends no bytes. It checks activation and arguments in order, returning BC_ILLEGAL_LIBRARY,
	 * BC_DEMO_VERSION or BC_PARAM_ERROR, then stores the streams here and in Setup and turns on
	 * full features.
	 */
	public int iResetBT9600(OutputStream cWriteSt, InputStream cReadSt) {
		if (help)
			Log.d(TAG, "Doing RESET BAUD Change Bluetooth to 9600..........!");

		int retVal = BC_FAILURE;

		if (!gSetup.isDemoActive()) {
			retVal = BC_ILLEGAL_LIBRARY;
		} else if (!gSetup.isFullActive()) {
			retVal = BC_DEMO_VERSION;
		} else if ((cWriteSt == null) || (cReadSt == null)) {
			retVal = BC_PARAM_ERROR;
		} else {
			output = cWriteSt;
			input = cReadSt;
			gSetup.setResponseStream(cReadSt);
			gSetup.setCommandStream(cWriteSt);
			gSetup.setFullFeatures(true);
			try {
				ok = BaudChange.ok;
				retVal = BC_SUCCESS;
			} catch (NullPointerException e) {
				retVal = BC_FAILURE;
			}
		}
		return retVal;
	}

	/**
	 * Checks activation, optionally refetches streams, runs prepareDevice and the drain, and makes
	 * sure printer/mag mode is set. It then sends the reset frame with the long wait. If the mode
	 * change fails, the result stays BC_FAILURE.
	 */
	public int iResetPeripheral9600() {
		if (help)
			Log.d(TAG, "Doing RESET BAUD Change Peripheral to 9600..........!");

		int retVal = BC_FAILURE;

		if (!gSetup.isDemoActive()) {
			retVal = BC_ILLEGAL_LIBRARY;
		} else if (!gSetup.isFullActive()) {
			retVal = BC_DEMO_VERSION;
		} else {
			// Refetches only when both full features and the card flag are set; the constructor
			// and reinitStreams both clear the card flag.
			if (gSetup.isFullFeatures() && gSetup.isCardEnabled()) {
				// Re initialize input-output stream for baud change
				// functionality
				reinitStreams();
			}

			retVal = prepareDevice();

			if (retVal != BC_SUCCESS) {
				return retVal;
			}

			// Baud Change Process
			flushJunkData();

			retVal = BC_FAILURE;
			try {
				// Selecting Printer Mode
				int modeResult = BC_SUCCESS;
				if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG) {
					modeResult = gSetup.changeMode(Setup.MODE_PRINTER_MAG, output, input);
				}

				if (modeResult == BC_SUCCESS) {
					byte[] response = sendAndReceive(resetCmd, output, input, true, 10);
					String respStr = HexString.bufferToHex(response);
					if (help)
						Log.d(TAG, "BAUD Change 9600 OVER..........! " + respStr);

					// The reply's hex text must be exactly "80", a single byte.
					// iSwitchPeripheral1152 checks only the first byte of the same reply.
					if (respStr.equals("80")) {
						gSetup.setIoReady(true);
						gSetup.setInputReady(true);
						retVal = BC_SUCCESS;
					} else {
						retVal = BC_FAILURE;
					}
				}
			} catch (NullPointerException e) {
				retVal = BC_FAILURE;
			}
		}

		return retVal;
	}

	/**
	 * Sends three frames in turn, each with the 1500 ms wait. The second and third go out only if
	 * the first reply reads AAAA. The local ok shadows the static and only numbers the log lines.
	 */
	public int iSwitchBT1152(OutputStream cWriteSt, InputStream cReadSt) {
		if (help)
			Log.d(TAG, "Doing BAUD Change..........!");

		int ok = 0;
		int retVal = BC_FAILURE;

		if (!gSetup.isDemoActive()) {
			retVal = BC_ILLEGAL_LIBRARY;
		} else if (!gSetup.isFullActive()) {
			retVal = BC_DEMO_VERSION;
		} else if ((cWriteSt == null) || (cReadSt == null)) {
			retVal = BC_PARAM_ERROR;
		} else {
			output = cWriteSt;
			input = cReadSt;
			gSetup.setResponseStream(cReadSt);
			gSetup.setCommandStream(cWriteSt);
			gSetup.setFullFeatures(true);
			ok = BaudChange.ok;

			try {
				// Sending Bluetooth Baud Change Command

				if (help) {
					ok++;
					Log.e(TAG, ": " + ok + " : " + "Bluetooth BAUD Change");
				}
				btLog = "Bluetooth BAUD Change\n";
				btLog += "Sending BT Baud Change 8-aa cmd\n";
				byte[] response = sendAndReceive(btBaudChangeCmd, cWriteSt, cReadSt, true, 10);

				// A null first reply, meaning timeout, is the only path that leaves BC_FAILURE.
				if (response == null) {
					btLog += "BT Baud Change 8-aa cmd Failed\n";
					if (help)
						Log.e(TAG, "1st BT baud change failed");
				} else {
					String respStr1 = HexString.bufferToHex(response);
					if (respStr1.equals("AAAA")) {
						btLog += "BT Baud Change 8-aa cmd SUCCESS\n";
						if (help)
							Log.e(TAG, "<<<<<<<<<<<<<<<< 1 First Ack Received >>>>>>>>>>>>>>>>>>>>");
						if (help) {
							ok++;
							Log.e(TAG, ": " + ok + " : " + "Bluetooth BAUD Change");
						}

						btLog += "Sending BT Baud Change 2nd 0105 cmd\n";
						String respStr2 = HexString.bufferToHex(sendAndReceive(btSecondCmd, cWriteSt, cReadSt, true, 10));

						if (respStr2.equals("0100")) {
							btLog += "BT Baud Change 2nd 0105 cmd Ack RECEIVED 0x01 0x00\n";
							if (help)
								Log.e(TAG, "<<<<<<<<<<<<<<<< 2 Second Ack Received >>>>>>>>>>>>>>>>>>>>");
						}
						if (help) {
							ok++;
							Log.e(TAG, ": " + ok + " : " + "Bluetooth BAUD Change");
						}

						btLog += "Sending BT Baud Change 3rd 0080 cmd\n";
						String respStr3 = HexString.bufferToHex(sendAndReceive(btThirdCmd, cWriteSt, cReadSt, true, 10));
						if (respStr3.equals("0000")) {
							btLog += "BT Baud Change 3rd 0080 cmd Ack RECEIVED 0x00 0x00\n";
							if (help)
								Log.e(TAG, "<<<<<<<<<<<<<<<< 3 Third Ack Received >>>>>>>>>>>>>>>>>>>>");
						}
					}
					if (help)
						Log.d(TAG, "Bluetooth BAUD Change process is OVER ");

					btLog += "BT Baud Change OVER\n";
					// Reached for any non-null first reply, even one other than AAAA where the
					// later frames are skipped; the missing ack lines show only in btLog.
					retVal = BC_SUCCESS;
				}

			} catch (NullPointerException e) {
				e.printStackTrace();
				retVal = BC_FAILURE;
			}
		}
		return retVal;
	}

	/**
	 * Fails only when identify returns a negative value or the reset reply does not start with
	 * 0x80. Each reader's own outcome is recorded in periphralLog and Setup flags, not in the
	 * return value. Readers are visited in this order: primary (bit 1), FPS (bit 0), secondary
	 * (bit 2), SAM (bit 5), then printer.
	 */
	public int iSwitchPeripheral1152() {
		if (help)
			Log.d(TAG, "Doing BAUD Change to 115200..........!");

		periphralLog = "BAUD Change to 115200\n";
		int step = 0;
		int retVal = BC_FAILURE;

		if (!gSetup.isDemoActive()) {
			retVal = BC_ILLEGAL_LIBRARY;
		} else if (!gSetup.isFullActive()) {
			retVal = BC_DEMO_VERSION;
		} else {
			if (gSetup.isFullFeatures() && gSetup.isCardEnabled()) {
				// Re initialize input-output stream for baud change
				// functionality
				reinitStreams();
			}

			retVal = prepareDevice();

			if (retVal != BC_SUCCESS) {
				return retVal;
			}

			// Baud Change Process
			flushJunkData();

			try {

				if (help)
					Log.e(TAG, ": " + (++step) + " : " + "Printer Mode Command ");

				periphralLog += "Sending Printer Mode Command\n";
				// The reply is ignored; only the 500 ms pause and consumption of the reply matter
				// before identify.
				sendAndReceive(printerModeCmd, output, input, true, 0);

				periphralLog += "Sending Identity Command\n";
				int identval = identify(output, input);

				// Formats as uppercase hex in a two-wide field, e.g. 35 becomes " 23 " and 5
				// becomes "  5 ".
				String identValStr = String.format(" %2X ", identval);

				if (identval < 0) {
					periphralLog += "Identity Command Failed\n";
					if (help)
						Log.e(TAG, "Periphrals Identification failed " + identval);
					return BC_FAILURE;
				}

				periphralLog += "Identity Command Resp " + identValStr + "\n";

				SystemClock.sleep(500);

				if (help)
					Log.e(TAG, ": " + (++step) + " : " + "Send Reset Command ");

				/* Reset all peripherals before changing the baud rate of each reader */

				periphralLog += "Sending Reset Command\n";
				// A null reply throws NullPointerException at tempBuf[0], which the catch below
				// turns into BC_FAILURE.
				byte[] tempBuf = sendAndReceive(resetCmd, output, input, true, 10);
				if (tempBuf[0] == (byte) 0x80) {
					periphralLog += "Reset Command Success\n";
					if (help)
						Log.e(TAG, "Reset of Periphrals Done.......");
					gSetup.setIoReady(true);
					gSetup.setInputReady(true);
					// Recorded directly so the mode checks below compare against printer/mag mode.
					gSetup.currentMode = Setup.DeviceMode.PRINTER_MAG_MODE;
				} else {
					periphralLog += "Reset Command Failed\n";
					if (help)
						Log.e(TAG, "Reset of Periphrals Failed");
					return BC_FAILURE;
				}

				// For primary and secondary Smart card
				// select mode and change baud rate

				int modeResult = BC_SUCCESS;

				if (help)
					Log.e(TAG, ": " + (++step) + " : " + "Primary Smartcard Mode Change");

				// Example: identval 0x23 is binary 100011, so bits 5, 1 and 0 are set, meaning
				// SAM, primary and FPS are present and the secondary reader is skipped.
				if (((identval >> 5) & (0x01)) == 1) {
					if (help)
						Log.d(TAG, "Sam Reader is Present");
				}

				if (((identval >> 2) & (0x01)) == 1) {
					if (help)
						Log.d(TAG, "Secondary Smartcard Reader is Present");
				}

				if (((identval >> 1) & (0x01)) == 1) {
					if (help)
						Log.d(TAG, "Primary Smartcard Reader is Present");
				}

				if ((identval & (0x01)) == 1) {
					if (help)
						Log.d(TAG, "FPS is Present");
				}

				if (((identval >> 1) & (0x01)) == 1) {
					periphralLog += "Sending PSC Mode Command\n";
					if (help)
						Log.d(TAG, "Primary Smartcard Reader is Present");
					modeResult = BC_SUCCESS;
					if (gSetup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD) {
						periphralLog += "PSC Mode Success\n";
						modeResult = gSetup.changeMode(Setup.MODE_PRIMARY_SMARTCARD, output, input);
					}
					if (modeResult == BC_SUCCESS) {
						periphralLog += "PSC Mode Success\n";
						if (help)
							Log.e(TAG, ": " + (++step) + " : Smartcard BAUD Change");

						periphralLog += "Sending PSC Baud Change\n";
						byte[] respBuffer = sendAndReceive(scBaudChangeCmd, output, input, true, 0);

						if (respBuffer != null) {
							String respStr1 = HexString.bufferToHex(respBuffer);

							if (help)
								Log.i(TAG, "<><>><><><><><<>>: Smartcard BAUD Change Resp: " + respStr1);

							// Success is a one-byte reply of F6 or E6 and sets output ready; any
							// other reply leads to a single retry, and a failed retry is only
							// missing from the log.
							if (respStr1.equals("F6") || respStr1.equals("E6")) {
								gSetup.setOutputReady(true);
								if (help)
									Log.e(TAG, "SC Baud change successful verification Ack");
								periphralLog += "PSC Baud Change Success\n";
							} else {
								periphralLog += "PSC Baud Change Try Again\n";
								respBuffer = sendAndReceive(scBaudRetryCmd, output, input, true, 0);
								if (respBuffer != null) {
									respStr1 = HexString.bufferToHex(respBuffer);

									if (respStr1.equals("E6") || respStr1.equals("F6")) {
										periphralLog += "PSC Baud Change Success\n";
										gSetup.setOutputReady(true);
										if (help)
											Log.e(TAG, "SC Baud change successful verification Ack");
									}
								} // Resp != null end
							} // Else End
						} // Resp != null End
					} // Temp == SUCCESS end
				}// PSC End

				if (help)
					Log.e(TAG, ": " + (++step) + " : FPS Mode Change");
				if ((identval & (0x01)) == 1) {
					if (help)
						Log.d(TAG, "FPS is Present");

					// Starting at 1 allows at most two mode attempts, one second apart. If the
					// mode is already 2, modeResult keeps its earlier value.
					int iLocalLoop = 1;
					for (;;) {
						if (gSetup.getModeCode() != Setup.MODE_FPS) {
							periphralLog += "<" + iLocalLoop + ">Sending FPS Mode Command\n";

							modeResult = gSetup.changeMode(Setup.MODE_FPS, output, input);
						}
						if (modeResult == BC_SUCCESS || iLocalLoop <= 0) {
							break;
						}
						iLocalLoop--;
						SystemClock.sleep(1000);
					}

					if (modeResult == BC_SUCCESS) {
						periphralLog += "FPS Mode Success\n";

						if (help)
							Log.e(TAG, ": " + (++step) + " : " + "FPS BAUD Change");

						periphralLog += "Sending FPS Baud Change\n";
						// Any non-null reply is logged as success; the exact byte match only
						// controls a debug log.
						byte[] respBuffer = sendAndReceive(fpsBaudChangeCmd, output, input, true, 10);

						if (respBuffer != null) {
							periphralLog += "FPS Baud Change Success\n";
							String respStr2 = HexString.bufferToHex(respBuffer);
							if (respStr2.equals("02E20002E100EE010000801B121B03")) {
								if (help)
									Log.e(TAG, "FPS Baud change successful verification Ack");
							}
						}
						if (help)
							Log.e(TAG, ": " + (++step) + " : " + "FPS Ack");

						periphralLog += "Sending FPS Ack\n";
						// Write-only, yet it still sleeps 1500 ms because sleepTime is 10.
						sendAndReceive(fpsAckCmd, output, input, false, 10);
					}
				}// FPS End

				// Secondary smart card Start

				if (help)
					Log.e(TAG, ": " + (++step) + " : Secondary Smartcard Mode Change");

				if (((identval >> 2) & (0x01)) == 1) {
					periphralLog += "Sending SSC Mode Command\n";
					if (help)
						Log.d(TAG, "Secondary Smartcard Reader is Present");
					// modeResult is not reset here, so when the mode is already 4 the result of the
					// previous mode change decides whether the baud command is sent.
					if (gSetup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD) {
						modeResult = gSetup.changeMode(Setup.MODE_SECONDARY_SMARTCARD, output, input);
					}
					if (modeResult == BC_SUCCESS) {
						periphralLog += "SSC Mode Success\n";
						if (help)
							Log.e(TAG, ": " + (++step) + " : Smartcard BAUD Change");

						periphralLog += "Sending SSC Baud Change\n";
						byte[] respBuffer = sendAndReceive(scBaudChangeCmd, output, input, true, 0);
						if (respBuffer != null) {
							String respStr1 = HexString.bufferToHex(respBuffer);
							if (help)
								Log.i(TAG, "<><>><><><><><<>>: Smartcard BAUD Change Resp: " + respStr1);
							if (respStr1.equals("F6") || respStr1.equals("E6")) {
								periphralLog += "SSC Baud change success\n";
								gSetup.setOutputReady(true);
								if (help)
									Log.e(TAG, "SC Baud change successful verification Ack");
							} else {
								periphralLog += "SSC Baud change again\n";
								respBuffer = sendAndReceive(scBaudRetryCmd, output, input, true, 0);

								if (respBuffer != null) {
									respStr1 = HexString.bufferToHex(respBuffer);

									if (respStr1.equals("E6") || respStr1.equals("F6")) {
										periphralLog += "SSC Baud change success\n";
										gSetup.setOutputReady(true);
										if (help)
											Log.e(TAG, "SC Baud change successful verification Ack");
									}
								} // Resp != null end
							} // Else End
						} // Resp != null End
					} // Temp == SUCCESS end
				}// SSC End

				// Sam reader Start

				if (((identval >> 5) & (0x01)) == 1) {
					periphralLog += "Sending SAM Mode Command\n";
					if (help)
						Log.d(TAG, "SAM Reader is Present");

					// modeResult also carries over here when the mode is already SAM. Success sets
					// the device-check flag rather than output ready.
					if (gSetup.getModeCode() != Setup.MODE_SAM) {
						modeResult = gSetup.changeMode(Setup.MODE_SAM, output, input);
					}
					if (modeResult == BC_SUCCESS) {
						periphralLog += "SAM Mode Success\n";
						if (help)
							Log.e(TAG, ": " + (++step) + " : SAM BAUD Change");

						periphralLog += "Sending SAM Baud Change\n";
						byte[] respBuffer = sendAndReceive(scBaudChangeCmd, output, input, true, 0);

						if (respBuffer != null) {
							String respStr1 = HexString.bufferToHex(respBuffer);
							if (help)
								Log.i(TAG, "<><>><><><><><<>>: SAM BAUD Change Resp: " + respStr1);

							if (respStr1.equals("F6") || respStr1.equals("E6")) {
								periphralLog += "SAM Baud change success\n";
								gSetup.setDeviceCheckDone(true);

								if (help)
									Log.e(TAG, "SAM Baud change successful verification Ack");
							} else {
								periphralLog += "SAM Baud change again\n";
								respBuffer = sendAndReceive(scBaudRetryCmd, output, input, true, 0);
								if (respBuffer != null) {
									respStr1 = HexString.bufferToHex(respBuffer);
									if (respStr1.equals("E6") || respStr1.equals("F6")) {
										periphralLog += "SAM Baud change success\n";
										gSetup.setDeviceCheckDone(true);
										if (help)
											Log.e(TAG, "SAM Baud change successful verification Ack");
									}
								} // Resp != null end
							} // Else End
						} // Resp != null End
					} // Temp == SUCCESS end
				}// SAM End

				if (help)
					Log.e(TAG, ": " + (++step) + " : Printer Mode Change");

				periphralLog += "Sending Printer Mode Command\n";
				// modeResult carries over as well; the printer frame's reply is ignored after the
				// 500 ms pause.
				if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG) {
					modeResult = gSetup.changeMode(Setup.MODE_PRINTER_MAG, output, input);
				}

				if (modeResult == BC_SUCCESS) {
					periphralLog += "Printer Mode Success\n";
					if (help)
						Log.e(TAG, ": " + (++step) + " : Printer BAUD Change");

					periphralLog += "Sending Printer Baud Change\n";
					// Sending Printer Baud Change Command
					sendAndReceive(printerBaudChangeCmd, output, input, true, 0);
					periphralLog += "Printer Baud Change Complete\n";
				}

				if (help)
					Log.d(TAG, "Bluetooth BAUD Change process of" + " peripherals is over "
							+ "please disconnect and reconnect the BT connection");

				// step advances only inside the help-gated log calls, so with logging off this
				// stores 0.
				BaudChange.ok = step;
				periphralLog += "Baud Change PROCESS Complete\n";
				retVal = BC_SUCCESS;

			} catch (NullPointerException e) {
				e.printStackTrace();
				retVal = BC_FAILURE;
			}
		}
		return retVal;
	}

}
