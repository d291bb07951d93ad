/*
 * Talks to a serial peripheral through a command stream and a response stream taken from a Setup
 * object. It offers blocking binary reads, a send-then-receive exchange, a text scan read and a
 * one-way hex send. Each public operation checks activation through Setup, runs prepareDevice,
 * validates the streams and arguments, and switches Setup into serial-port mode before using the
 * streams. The read and send methods switch back to printer mode on their normal and timeout
 * paths. Waiting is split across threads: an AvailabilityThread polls available() while a
 * java.util.Timer task interrupts it at the timeout, and the caller spins on the volatile
 * receiveTimeout and dataAvailable flags they share. Outcomes come back as a value or null, with
 * the status of the last call kept in returnCode.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SerialPort {
  /**
   * Status codes stored in returnCode; success is zero and every failure code is negative, so
   * callers can test the sign.
   */
  public static final int SP_DEMO_VERSION = -51, SP_SUCCESS = 0, SP_FAILED = -1,
      SP_NO_DATA = -2, SP_TIME_OUT = -6, SP_PARAM_ERROR = -7,
      SP_PARTIAL_DATA_RECEIVED = -8, SP_ILLEGAL_LIBRARY = -50,
      SP_INACTIVE_PERIPHERAL = -52, SP_INVALID_DEVICE_ID = -53;
  private static final String TAG = "Prowess SDK 2.5.3SerialPort";
  /**
   * Copied from Setup.help when the class loads and gates the debug logging below; later changes
   * to Setup.help are not seen here.
   */
  private static volatile boolean help = Setup.help;

  /**
   * Status of the most recent operation, read through iGetReturnCode. Timer tasks and the
   * availability thread also write it from their own threads, so a call's final assignment decides
   * what the caller sees.
   */
  private int returnCode = SP_FAILED;
  private OutputStream outStream;
  private InputStream inStream;
  /**
   * Delay for the wait timer; every method that calls startWaitTimer first overwrites it with its
   * own timeout, so the one-hour default is not the delay those calls use.
   */
  private long timeoutMillis = 60 * 60000;
  /**
   * Set by the wait timer task, or by the availability thread when it fails; the waiting loops
   * poll it from the caller's thread.
   */
  private volatile boolean receiveTimeout = false;
  /**
   * Set when the availability thread stops polling for any reason and by cancelWaitTimer; the
   * waiting loops break on it, so it alone does not mean bytes arrived.
   */
  private volatile boolean dataAvailable = false;
  /**
   * Milliseconds the flush timer lets FlushJunkThread drain input before ending it.
   */
  private long flushDelay = 600;
  private FlushJunkThread flushThread;
  private Timer flushTimer;
  private TimerTask flushTimerTask;
  /**
   * Stop flag shared by flushJunkData's wait loop, FlushJunkThread and the flush timer task.
   */
  private volatile boolean flushDone = false;
  private TimerTask waitTimerTask;
  /**
   * Static, so one reference is shared by every SerialPort instance; starting a wait on one port
   * replaces the timer another port would cancel.
   */
  private static Timer waitTimer;

  private static Timer completeTimer;
  private TimerTask completeTimerTask;
  private static volatile long completeTimeout = 0;
  /**
   * Static like completeTimer. startCompleteTimer clears it, the complete timer task sets it, and
   * the chunked read loops test it to stop with partial data.
   */
  private static volatile boolean timedOut = false;

  private AvailabilityThread availabilityThread;
  /**
   * Supplies activation state, mode switching and replacement streams for every operation.
   */
  Setup gSetup;

  /**
   * Any null argument throws before a field is set, so a new port starts with a Setup and both
   * streams.
   */
  public SerialPort(Setup mSetup, OutputStream mOutStream, InputStream mInStream)
      throws Exception {
    if (mSetup == null || mOutStream == null || mInStream == null) {
      throw new Exception("Null Parameters");
    }
    this.inStream = mInStream;
    this.outStream = mOutStream;

    gSetup = mSetup;
  }

  /**
   * Replaces both streams with those Setup now holds and clears the cutter flag, so the refresh
   * happens once until that flag is set again. Public methods call it first whenever full features
   * and the cutter flag are both on.
   */
  private void reinitStreams() {
    this.inStream = gSetup.getResponseStream();
    this.outStream = gSetup.getCommandStream();
    gSetup.setCutterEnabled(false);
    if (help)
      Log.d(TAG, "IO streams Serial Port re initialized");

  }

  /**
   * Returns SP_INACTIVE_PERIPHERAL if the serial port is disabled. With demo active it resets the
   * device and succeeds for each of the three activation modes, except that DEVICE_LIST with Setup
   * not busy fails as SP_INVALID_DEVICE_ID if verifyDevice fails. Demo inactive, or any other
   * mode, leaves SP_ILLEGAL_LIBRARY, which callers report as the status. Synchronized so two
   * threads cannot interleave the reset and verify on one port.
   */
  private synchronized int prepareDevice() {
    int mReturn = SerialPort.SP_ILLEGAL_LIBRARY;
    if (!gSetup.isSerialPortEnabled()) {
      return SerialPort.SP_INACTIVE_PERIPHERAL;
    }
    if (gSetup.isDemoActive()) {
      gSetup.doDeviceReset(outStream,inStream );
      if (gSetup.getActivationMode() == Setup.ActivationMode.DEVICE_LIST) {
        mReturn = SerialPort.SP_SUCCESS;
        // Verification is skipped while Setup is busy, keeping the success already set.
        if (!gSetup.isBusy()) {
          if (gSetup.verifyDevice(null, this.outStream, this.inStream) == Setup.SUCCESS)
            mReturn = SerialPort.SP_SUCCESS;
          else
            return SerialPort.SP_INVALID_DEVICE_ID;
        }
      } else if (gSetup.getActivationMode() == Setup.ActivationMode.FULL_VERSION) {
        mReturn = SerialPort.SP_SUCCESS;
      } else if (gSetup.getActivationMode() == Setup.ActivationMode.DEMO_MODE) {
        mReturn = SerialPort.SP_SUCCESS;
      }
    }
    return mReturn;
  }

  /**
   * Runs on the complete timer's thread: sets the shared timedOut flag for the chunked read loops
   * and cancels the wait timer. That cancel also sets dataAvailable, which releases any waiting
   * loop.
   */
  private TimerTask createCompleteTimerTask() {
    return new TimerTask() {
      @Override
      public void run() {
        Log.v(TAG, " ### <<<<< <<<< " + completeTimeout + " Complete Timeout Happened" + " >>>> >>>>>");
          /* Timer Expired */
        timedOut = true;
        cancelWaitTimer();
      }
    };
  }

  /**
   * Cancels and drops the shared complete timer. It runs on several paths, sometimes twice; with
   * completeTimer already null the NullPointerException is swallowed, so a repeat call does
   * nothing.
   */
  private void cancelCompleteTimer() {
    try {
      completeTimer.cancel();
      completeTimerTask = null;
      completeTimer = null;
      if (help)
        Log.v(TAG, " ### <<<<< <<<< Complete Timer Canceled" + " >>>> >>>>>");
    } catch (Exception e) {
    }
  }

  /**
   * Returns null when nothing is waiting or a stream call fails; otherwise waits 500 ms for more
   * bytes, then reads up to 100 bytes. The whole 100-byte buffer is returned, so bytes past the
   * read count stay zero and the length is not passed back.
   */
  private byte[] readAvailableBytes() {

    byte[] mBuf = new byte[100];
    try {
      int mAvailable = this.inStream.available();
      if (mAvailable == 0)
        return null;
      Thread.sleep(500);
      if (help)
        Log.d("Available bytes is :", this.inStream.available() + "");
      int length = this.inStream.read(mBuf);
      if (help)
        Log.d("New Data", " Current read data length: " + length);
    } catch (Exception e) {
      if (help)
        Log.d("Exception is ", e + "");
      return null;
    }
    if (help)
      Log.d("Response:", HexString.bufferToHex(mBuf) + "");
    return mBuf;
  }

  /**
   * Writes a fixed five-byte command after a flush and 50 ms pause, waits 500 ms and reads up to
   * ten reply bytes. Success depends only on the first reply byte being -128, i.e. 0x80 as a
   * signed byte, and returnCode is set to match. After a logged IOException the same check runs on
   * the buffer, whose untouched first byte is zero, giving SP_FAILED.
   */
  private int sendHandshake() {
    int m_iRet = SP_SUCCESS;
    byte[] response = new byte[10];
    byte[] cmd = new byte[] { (byte) 0x8A, (byte) 0xC9, (byte) 0x90, 0x04,
        (byte) 0x5D };
    if (help)
      Log.d("Serial port cmd", "cmd  " + HexString.bufferToHex(cmd));
    int readCount = 0;
    if (inStream != null && outStream != null) {
      try {
        outStream.flush();
        SystemClock.sleep(50);
        outStream.write(cmd);
        SystemClock.sleep(500);
        readCount = inStream.read(response);
          if (help)
        Log.d("Serial port cmd", "response" + readCount);

      } catch (IOException e) {
        if (help)
          Log.d("serial port", "Exception Generated...!");
        e.printStackTrace();
      }
    } else {
      return SP_FAILED;
    }
    if (response[0] == -128) {
      if (help)
        Log.d("Serial port buff", "m" + response[0]);
      returnCode = SP_SUCCESS;
    } else {
      m_iRet = SP_FAILED;
      returnCode = SP_FAILED;
    }
    return m_iRet;
  }


  /**
   * Same write, wait and read sequence as sendHandshake with a different fixed command; the reply
   * is read but not examined, so the result is SP_SUCCESS whenever both streams exist.
   */
  private int sendResetCommand() {
    int m_iRet = SP_SUCCESS;
    byte[] response = new byte[10];
     byte[] cmd = new byte[] { (byte) 0x8A, (byte) 0xC9, (byte) 0x92, 0x04,
        (byte) 0x5F };
    if (inStream != null && outStream != null) {
      try {
        outStream.flush();
        SystemClock.sleep(50);
        outStream.write(cmd);
        SystemClock.sleep(500);
        inStream.read(response);
      } catch (IOException e) {
        if (help)
          Log.d("serial port", "Exception Generated...!");
        e.printStackTrace();
      }
    } else {
      return SP_FAILED;
    }
    return m_iRet;
  }

  /**
   * Clears timedOut before scheduling so a flag left by an earlier call cannot end this read at
   * once. Exceptions from creating or scheduling the timer are swallowed, leaving no complete
   * timer running.
   */
  private void startCompleteTimer(long mTimeOut, String mCaller) {
    try {
      timedOut = false;
      completeTimer = new Timer();
      completeTimerTask = createCompleteTimerTask();
      completeTimeout = mTimeOut;
      if (help)
        Log.v(TAG, " ### <<<<< <<<< " + mCaller + " Complete Timer Started " + completeTimeout + " >>>> >>>>>");
      completeTimer.schedule(completeTimerTask, mTimeOut);
    } catch (Exception e) {
    }
  }

  /**
   * Runs the same gates as the public reads in order: activation, optional stream refresh,
   * prepareDevice, stream null check, a timeout of at least 1 ms, then serial-port mode. It then
   * waits for input, pauses 500 ms and does one read of up to mLength bytes. It does not switch
   * back to printer mode afterwards.
   */
  private byte[] readResponse(long mTimeOut, int mLength) {
    byte[] cmdRcvData = null;
    if (!gSetup.isFullActive()) {
      returnCode = SP_DEMO_VERSION;
      return cmdRcvData;
    }
    if ((gSetup.isFullFeatures() && gSetup.isCutterEnabled())) {
      reinitStreams();
    }

    int iRet = 0;
    iRet = prepareDevice();
    if (iRet != SP_SUCCESS) {
      returnCode = iRet;
      return cmdRcvData;
    }
    if (inStream == null || outStream == null) {
      returnCode = SP_FAILED;
      return cmdRcvData;
    }
    // Timeouts below 1 ms are rejected; a zero delay would fire the wait task immediately.
    if (mTimeOut < 1) {
      returnCode = SP_PARAM_ERROR;
      return cmdRcvData;
    }

    // Switches only when needed; a failed switch is reported as SP_INACTIVE_PERIPHERAL.
    if (gSetup.getModeCode() != Setup.MODE_SERIAL_PORT) {
      if (gSetup.changeMode(Setup.MODE_SERIAL_PORT, outStream, inStream) != Setup.SUCCESS) {
        returnCode = SP_INACTIVE_PERIPHERAL;
        return cmdRcvData;
      }
    }

    // The delay and both flags are instance fields shared with the availability thread and timer
    // task, so they are reset per call; a stale true would end the wait before it starts.
    timeoutMillis = mTimeOut;
    receiveTimeout = false;
    dataAvailable = false;
    // Allocated before the try, so a negative mLength throws NegativeArraySizeException out of
    // this method.
    byte[] readBuffer = new byte[mLength];
    try {
      outStream.flush();
      Thread.sleep(50);
      startWaitTimer();
      // A failing availability thread sets both flags together, which can let the loop break on
      // dataAvailable; the receiveTimeout check after cancelWaitTimer catches that case.
      while (true) {
        if (help)
          Log.e(TAG, "I am wating for input - Rcv : " + receiveTimeout + ", Avi : " + dataAvailable);
        if (receiveTimeout) {
          cancelWaitTimer();
          returnCode = SP_TIME_OUT;
          return cmdRcvData;
        }
        SystemClock.sleep(500);
        if (dataAvailable)
          break;
      }
      // Stops the wait timer before reading so its task cannot mark a timeout during the read. The
      // availability thread is only dereferenced, not interrupted.
      cancelWaitTimer();
      if (receiveTimeout) {
        cancelWaitTimer();
        returnCode = SP_TIME_OUT;
        return cmdRcvData;
      }

      Thread.sleep(500);
      int length;

      // A single read; its count is only logged, so the returned array is always mLength long with
      // any unread tail left zero.
      length = inStream.read(readBuffer);

      if (help)
        Log.d("New Data", " Current read data length: " + length);

      returnCode = SP_SUCCESS;
      cmdRcvData = readBuffer;
    } catch (Exception e) {
      if (help)
        Log.d("Exception", "generated");
      e.printStackTrace();
      // Keeps a timeout recorded by another thread rather than replacing it with SP_FAILED.
      if (returnCode != SP_TIME_OUT)
        returnCode = SP_FAILED;

    }
    return cmdRcvData;
  }

  /**
   * Turns the command string into bytes through HexString, writes them after a flush and 50 ms
   * pause, waits 500 ms and reads up to ten reply bytes; with either stream null it returns
   * SP_FAILED without writing.
   */
  private int sendHexCommand(String command){
    byte[] response = new byte[10];
    byte[] cmdData = HexString.hexToBuffer(HexString.stringToHex(command));
    int readCount = 0;
    if (inStream != null && outStream != null) {
      try {
        outStream.flush();
        SystemClock.sleep(50);
        outStream.write(cmdData);
        SystemClock.sleep(500);
        readCount = inStream.read(response);
      } catch (IOException e) {
        if (help)
          Log.d("serial port", "Exception Generated...!");
        e.printStackTrace();
      }

    } else {
      return SP_FAILED;
    }
    if (readCount == -128) {
      returnCode = SP_SUCCESS;
      return 0;
    } else {
      returnCode = SP_FAILED;
      return SP_FAILED;
    }
  }

  /**
   * Reads and discards whatever bytes arrive on inStream until flushDone is set; an exception also
   * ends it and sets flushDone. available() is queried under the stream's monitor, the same lock
   * AvailabilityThread takes.
   */
  private class FlushJunkThread extends Thread {
    @Override
    public void run() {
      int length;
      try {
        while (true) {
          synchronized (inStream) {
            length = inStream.available();
          }
          SystemClock.sleep(50);
          // Nothing waiting and no stop requested: poll again without reading.
          if (length == 0 && !flushDone)
            continue;
          SystemClock.sleep(25);
          // Rechecks after the pause so a stop that arrived meanwhile ends the loop before another
          // read.
          if (flushDone)
            break;
          if (length > 0 && !flushDone) {
            // Reads exactly the count available() reported and drops the bytes.
            byte[] cmdRcvData = new byte[length];
            inStream.read(cmdRcvData);
          }
          SystemClock.sleep(50);
        }
      } catch (Exception e) {
        if (help)
          Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
        flushDone = true;
        e.printStackTrace();
      }
      super.run();
    }
  }

  /**
   * Runs on the flush timer thread after flushDelay: interrupts the drain thread, drops its
   * reference and sets flushDone, which releases flushJunkData's wait loop.
   */
  private TimerTask createFlushTimerTask() {
    return new TimerTask() {
      @Override
      public void run() {
          /* Timer Expired */

        flushThread.setUncaughtExceptionHandler(null);
        flushThread.interrupt();
        flushThread = null;
        flushDone = true;
      }
    };
  }

  /**
   * Starts the drain thread before scheduling the timer that ends it, so the task has a thread to
   * interrupt. A failure here sets returnCode to SP_FAILED.
   */
  private void startFlushThread() {
    try {
      flushThread = new FlushJunkThread();
      flushThread.start();
      flushTimer = new Timer();
      flushTimerTask = createFlushTimerTask();
      flushTimer.schedule(flushTimerTask, flushDelay);
    } catch (Exception e) {
      returnCode = SP_FAILED;
    }
  }

  private void stopFlushThread() {
    try {
      // The timer task may already have stopped the thread, and a second call finds the timer
      // gone too.
      if (flushThread != null)
        flushThread.interrupt();
      flushThread = null;
      if (flushTimer != null)
        flushTimer.cancel();
      flushTimerTask = null;
      flushTimer = null;
      flushThread = null;
      // Setting flushDone also lets a drain thread that missed the interrupt leave its loop.
      flushDone = true;
    } catch (Exception e) {
      returnCode = SP_FAILED;
    }
  }

  /**
   * Clears flushDone, starts the drain thread and its timer, then blocks the caller in 50 ms steps
   * until flushDone is set, normally by the timer task after flushDelay (600 ms by default),
   * before tearing both down.
   */
  private void flushJunkData() {
    try {
      if (help)
        Log.i(TAG, "FlushJunkData");
      flushDone = false;
      startFlushThread();
      do {
        SystemClock.sleep(50);
      } while (!flushDone);
      stopFlushThread();
      stopFlushThread();
      SystemClock.sleep(50);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * This polls available() every 200 ms until it is nonzero or the wait timer interrupts it. Any
   * exception here is treated as a timeout: both flags are set, so the waiting loop exits and
   * reports SP_TIME_OUT.
   */
  class AvailabilityThread extends Thread {

    @Override
    public void run() {
      int length;
      try {
        if (help)
          Log.e(TAG, "Checking the availability.......!");
        do {
          // Same lock as FlushJunkThread, so the two never query available() at the same time on
          // one stream object.
          synchronized (inStream) {
            length = inStream.available();
          }
          SystemClock.sleep(200);
        } while (length == 0 && !isInterrupted());
        dataAvailable = true;
        if (help)
          Log.d(TAG, "Something is Available.......: " + length);
      } catch (Exception e) {
        if (help)
          Log.e(TAG, "SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
        dataAvailable = true;
        receiveTimeout = true;
        returnCode = SP_TIME_OUT;
        e.printStackTrace();
      }
      super.run();
    }
  }

  /**
   * Runs on the wait timer thread after timeoutMillis: interrupts the availability thread, which
   * then sets dataAvailable as it exits, and records the timeout in receiveTimeout and returnCode.
   */
  private TimerTask createWaitTimerTask() {
    return new TimerTask() {
      @Override
      public void run() {
        if (help)
          Log.d(TAG, "Timer Task to interrupt thread.........");
        availabilityThread.setUncaughtExceptionHandler(null);
        availabilityThread.interrupt();
        availabilityThread = null;
        receiveTimeout = true;
        returnCode = SP_TIME_OUT;
      }
    };
  }

  /**
   * Starts the polling thread before the timer so the thread exists when the task runs. A new
   * Timer is created per call and cancelWaitTimer discards it.
   */
  private void startWaitTimer() {
    try {
      if (help)
        Log.d(TAG, "Start Timer.........");
      availabilityThread = new AvailabilityThread();
      availabilityThread.start();
      waitTimer = new Timer();
      waitTimerTask = createWaitTimerTask();
      waitTimer.schedule(waitTimerTask, timeoutMillis);
    } catch (Exception e) {
      returnCode = SP_FAILED;
    }
  }

  /**
   * Cancels the shared wait timer and drops the thread reference without interrupting the thread.
   * With waitTimer already null, as on a second call, the NullPointerException skips the rest and
   * sets returnCode to SP_FAILED; callers assign returnCode afterwards, so that value does not
   * reach them.
   */
  private void cancelWaitTimer() {
    try {
      if (help)
        Log.d(TAG, "Cancel Timer.........");
      waitTimer.cancel();
      waitTimerTask = null;
      waitTimer = null;
      availabilityThread = null;
      dataAvailable = true;
    } catch (Exception e) {
      returnCode = SP_FAILED;
    }
  }

  /**
   * An interrupt ends the sleep early and is swallowed, leaving the thread's interrupted status
   * cleared.
   */
  private void sleepFor(int milleSeconds) {
    try {
      Thread.sleep(milleSeconds);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Sends nothing; waits up to lTimeOut ms for input, then collects exactly iRespLen bytes in
   * chunks. If the complete timer fires first, it stops with SP_PARTIAL_DATA_RECEIVED and an array
   * whose unfilled tail is zero. Each exit after the mode switch tries to return to printer mode,
   * and a failed switch reports SP_INACTIVE_PERIPHERAL.
   */
  public byte[] bReadBinaryData(long lTimeOut, int iRespLen) {

    byte[] cmdRcvData = null;
    if (!gSetup.isFullActive()) {
      returnCode = SP_DEMO_VERSION;
      return cmdRcvData;
    }
    if ((gSetup.isFullFeatures() && gSetup.isCutterEnabled())) {
      reinitStreams();
    }

    int iRet = 0;
    iRet = prepareDevice();
    if (iRet != SP_SUCCESS) {
      returnCode = iRet;
      return cmdRcvData;
    }

    if (inStream == null || outStream == null) {
      returnCode = SP_FAILED;
      return cmdRcvData;
    }
    if (lTimeOut < 1) {
      returnCode = SP_PARAM_ERROR;
      return cmdRcvData;
    }

    if (gSetup.getModeCode() != Setup.MODE_SERIAL_PORT) {
      if (gSetup.changeMode(Setup.MODE_SERIAL_PORT, outStream, inStream) != Setup.SUCCESS) {
        returnCode = SP_INACTIVE_PERIPHERAL;
        return cmdRcvData;
      }
    }

    try {
      // A code left by an earlier call must not be reported for this one.
      returnCode = SP_SUCCESS;
      timeoutMillis = lTimeOut;
      receiveTimeout = false;
      dataAvailable = false;
      outStream.flush();
      SystemClock.sleep(50);
      startWaitTimer();
      // Both timers start together with the same delay, so lTimeOut bounds waiting plus reading:
      // with 2000 ms and first bytes at 1500 ms, the chunk loop has about 500 ms left.
      startCompleteTimer(lTimeOut, " bReadBinaryData ");
      while (true) {
        if (help)
          Log.e(TAG, "I am wating for input - Rcv : " + receiveTimeout + ", Avi : " + dataAvailable);
        if (receiveTimeout) {
          cancelWaitTimer();
          cancelCompleteTimer();
          returnCode = SP_TIME_OUT;
          // Switches back only if not already in printer mode; a failed switch replaces
          // SP_TIME_OUT with SP_INACTIVE_PERIPHERAL.
          if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outStream, inStream) != Setup.SUCCESS) {
            returnCode = SP_INACTIVE_PERIPHERAL;
            return cmdRcvData;
          }

          return cmdRcvData;
        }
        SystemClock.sleep(50);
        if (dataAvailable)
          break;
      }
      // If the complete timer fired during the wait, its cancelWaitTimer set dataAvailable but not
      // receiveTimeout, so control continues to the read loop, which sees timedOut at once and
      // returns an all-zero array with SP_PARTIAL_DATA_RECEIVED.
      cancelWaitTimer();
      if (receiveTimeout) {
        cancelWaitTimer();
        cancelCompleteTimer();
        returnCode = SP_TIME_OUT;
        if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outStream, inStream) != Setup.SUCCESS) {
          returnCode = SP_INACTIVE_PERIPHERAL;
          return cmdRcvData;
        }

        return cmdRcvData;
      }

      // A negative iRespLen throws here and is reported as SP_FAILED by the catch; zero skips the
      // loop and returns an empty array with SP_SUCCESS.
      cmdRcvData = new byte[iRespLen];

      // Read straight from the stream: a buffer would read ahead and lose what it took past
      // iRespLen.
      ByteBuffer mBuffer = new ByteBuffer();
      int totalRead = 0;

      int mRemLen = iRespLen;
      while (mRemLen > 0) {
        int avail = inStream.available();
        if (help)
          Log.d(TAG, "> Reading...... " + avail);
        // Checked before polling, so a fired complete timer ends collection even while bytes are
        // still arriving.
        if (timedOut) {
          cancelCompleteTimer();
          returnCode = SP_PARTIAL_DATA_RECEIVED;
          if (help)
            Log.d(TAG, "> Incomplete data received " + totalRead);
          break;
        }
        // With nothing waiting the loop pauses 30 ms and polls again; only the complete timer can
        // end this wait.
        if(avail == 0){
          SystemClock.sleep(30);
          if (help)
            Log.d(TAG, "> Continuing as NO DATA Available " + avail);
          continue;
        }
        // Each read asks for no more than the bytes still missing, so the stream is not read past
        // iRespLen: with iRespLen 10 and 4 bytes on the first read, the next read asks for 6.
        byte[] mInBytes = new byte[mRemLen];
        int mRead = inStream.read(mInBytes);
        totalRead += mRead;
        mBuffer.appendBytes(mInBytes, mRead);
        if (mRead > 0)
          mRemLen = mRemLen - mRead;
        SystemClock.sleep(30);
        if (help)
          Log.i(TAG, ">>> Expected  : " + iRespLen + ", Read Now : " + mRead);
        if (help)
          Log.d(TAG, ">>> ReadSoFar : " + totalRead + ", Read Again.......? " + mRemLen);
      }
      // Cancels for the normal exit; on the partial path the timer was already cancelled and this
      // call does nothing.
      cancelCompleteTimer();
      byte[] mTempResponse = mBuffer.getBuffer();
      int length = mTempResponse.length;

      // Copies at most iRespLen bytes of what ByteBuffer collected.
      if (length > cmdRcvData.length)
        length = cmdRcvData.length;

      System.arraycopy(mTempResponse, 0, cmdRcvData, 0, length);
      if (help)
        Log.d(TAG, "> Total Response : " + HexString.bufferToHex(cmdRcvData, 0, length));
      if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG) {
        if (gSetup.changeMode(Setup.MODE_PRINTER_MAG, outStream, inStream) != Setup.SUCCESS) {
          returnCode = SP_INACTIVE_PERIPHERAL;
          return null;
        }
      }

      // Keeps the partial-data code; otherwise reports success, replacing any SP_FAILED left by a
      // repeated cancelWaitTimer.
      if(returnCode != SP_PARTIAL_DATA_RECEIVED)
        returnCode = SP_SUCCESS;
      return cmdRcvData;
    } catch (Exception e) {
      if (help)
        Log.d(TAG, " bReadBinary SP1 Exception generated");
      e.printStackTrace();
      cancelCompleteTimer();
      // A timeout set by a timer task is kept; stream errors and a negative iRespLen become
      // SP_FAILED.
      if (returnCode != SP_TIME_OUT)
        returnCode = SP_FAILED;
      if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG) {
        if (gSetup.changeMode(Setup.MODE_PRINTER_MAG, outStream, inStream) != Setup.SUCCESS) {
          returnCode = SP_INACTIVE_PERIPHERAL;
        }
      }
    }
    return null;
  }

  /**
   * Follows bReadBinaryData except that a null or empty bDataToSend is rejected with
   * SP_PARAM_ERROR, the data is written before the timers start, and the wait loop polls every 100
   * ms.
   */
  public byte[] bSendReceiveBinaryData(long lTimeOut,byte[] bDataToSend,  int iRespLen) {

    byte[] cmdRcvData = null;
    if (!gSetup.isFullActive()) {
      returnCode = SP_DEMO_VERSION;
      return cmdRcvData;
    }
    if ((gSetup.isFullFeatures() && gSetup.isCutterEnabled())) {
      reinitStreams();
    }

    int iRet = 0;
    iRet = prepareDevice();
    if (iRet != SP_SUCCESS) {
      returnCode = iRet;
      return cmdRcvData;
    }

    if (inStream == null || outStream == null) {
      returnCode = SP_FAILED;
      return cmdRcvData;
    }
    if (lTimeOut < 1) {
      returnCode = SP_PARAM_ERROR;
      return cmdRcvData;
    }

      if (bDataToSend==null || bDataToSend.length==0){
          returnCode = SP_PARAM_ERROR;
          return cmdRcvData;
      }

    if (gSetup.getModeCode() != Setup.MODE_SERIAL_PORT) {
      if (gSetup.changeMode(Setup.MODE_SERIAL_PORT, outStream, inStream) != Setup.SUCCESS) {
        returnCode = SP_INACTIVE_PERIPHERAL;
        return cmdRcvData;
      }
    }



    try {
      // A code left by an earlier call must not be reported for this one.
      returnCode = SP_SUCCESS;
      timeoutMillis = lTimeOut;
      receiveTimeout = false;
      dataAvailable = false;
      outStream.flush();
      // Written before the timers start, so lTimeOut counts from when the request has been handed
      // to the stream.
      outStream.write(bDataToSend);
      SystemClock.sleep(50);
      startWaitTimer();
      startCompleteTimer(lTimeOut, " bReadBinaryData ");
      while (true) {
        if (help)
          Log.e(TAG, "I am wating for input - Rcv : " + receiveTimeout + ", Avi : " + dataAvailable);
        if (receiveTimeout) {
          cancelWaitTimer();
          cancelCompleteTimer();
          returnCode = SP_TIME_OUT;
          // Returns the same null whether or not the switch back works; only returnCode differs.
          if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outStream, inStream) != Setup.SUCCESS)
            returnCode = SP_INACTIVE_PERIPHERAL;
          return cmdRcvData;
        }
        SystemClock.sleep(100);
        if (dataAvailable)
          break;
      }
      cancelWaitTimer();
      if (receiveTimeout) {
        cancelWaitTimer();
        cancelCompleteTimer();
        returnCode = SP_TIME_OUT;
        if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outStream, inStream) != Setup.SUCCESS)
          returnCode = SP_INACTIVE_PERIPHERAL;
        return cmdRcvData;
      }

      cmdRcvData = new byte[iRespLen];

      // Read straight from the stream: a buffer would read ahead and lose what it took past
      // iRespLen.
      ByteBuffer mBuffer = new ByteBuffer();
      int totalRead = 0;

      int mRemLen = iRespLen;
      while (mRemLen > 0) {
        int avail = inStream.available();
        if (help)
          Log.d(TAG, "> Reading...... " + avail);
        if (timedOut) {
          cancelCompleteTimer();
          returnCode = SP_PARTIAL_DATA_RECEIVED;
          if (help)
            Log.d(TAG, "> Incomplete data received " + totalRead);
          break;
        }
        if(avail == 0){
          SystemClock.sleep(30);
          if (help)
            Log.d(TAG, "> Continuing as NO DATA Available " + avail);
          continue;
        }
        // Same bounded chunk reads as bReadBinaryData: each asks for at most the bytes still
        // missing.
        byte[] mInBytes = new byte[mRemLen];
        int mRead = inStream.read(mInBytes);
        totalRead += mRead;
        mBuffer.appendBytes(mInBytes, mRead);
        if (mRead > 0)
          mRemLen = mRemLen - mRead;
        SystemClock.sleep(30);
        if (help)
          Log.i(TAG, ">>> Expected  : " + iRespLen + ", Read Now : " + mRead);
        if (help)
          Log.d(TAG, ">>> ReadSoFar : " + totalRead + ", Read Again.......? " + mRemLen);
      }
      cancelCompleteTimer();
      byte[] mTempResponse = mBuffer.getBuffer();
      int length = mTempResponse.length;

      if (length > cmdRcvData.length)
        length = cmdRcvData.length;

      System.arraycopy(mTempResponse, 0, cmdRcvData, 0, length);
      if (help)
        Log.d(TAG, "> Total Response : " + HexString.bufferToHex(cmdRcvData, 0, length));
      if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG) {
        if (gSetup.changeMode(Setup.MODE_PRINTER_MAG, outStream, inStream) != Setup.SUCCESS) {
          returnCode = SP_INACTIVE_PERIPHERAL;
          return null;
        }
      }

      if(returnCode != SP_PARTIAL_DATA_RECEIVED)
          returnCode = SP_SUCCESS;
      return cmdRcvData;
    } catch (Exception e) {
      if (help)
        Log.d(TAG, " bReadBinary SP1 Exception generated");
      e.printStackTrace();
      cancelCompleteTimer();
      if (returnCode != SP_TIME_OUT)
        returnCode = SP_FAILED;
      if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG) {
        if (gSetup.changeMode(Setup.MODE_PRINTER_MAG, outStream, inStream) != Setup.SUCCESS) {
          returnCode = SP_INACTIVE_PERIPHERAL;
        }
      }
    }
    return null;
  }

  /**
   * Returns the status of this port's last operation, after refreshing the streams from Setup when
   * full features and the cutter flag are both on.
   */
  public int iGetReturnCode() {
    if ((gSetup.isFullFeatures() && gSetup.isCutterEnabled())) {
      reinitStreams();
    }
    return returnCode;
  }

  /**
   * Waits like readResponse, then after 500 ms reads once into a 100-byte buffer and converts all
   * 100 bytes to text through HexString before trimming. Bytes beyond 100 stay in the stream. On
   * an exception it keeps serial-port mode and returns null.
   */
  public String stScanBarCode(long lTimeOut) {
    if (!gSetup.isFullActive()) {
      returnCode = SP_DEMO_VERSION;
      return null;
    }
    if ((gSetup.isFullFeatures() && gSetup.isCutterEnabled())) {
      reinitStreams();
    }
    int iRet = 0;
    iRet = prepareDevice();
    if (iRet != SP_SUCCESS) {
      returnCode = iRet;
      return null;

    }
    if (inStream == null || outStream == null) {
      returnCode = SP_FAILED;
      return null;
    }
    if (lTimeOut < 1) {
      returnCode = SP_PARAM_ERROR;
      return null;
    }

    if (gSetup.getModeCode() != Setup.MODE_SERIAL_PORT) {
      if (gSetup.changeMode(Setup.MODE_SERIAL_PORT, outStream, inStream) != Setup.SUCCESS) {
        returnCode = SP_INACTIVE_PERIPHERAL;
        return null;
      }
    }

    String stringReceived = null;

    timeoutMillis = lTimeOut;
    receiveTimeout = false;
    dataAvailable = false;
    byte[] cmdRcvData = new byte[100];
    try {
      outStream.flush();
      SystemClock.sleep(50);
      startWaitTimer();
      while (true) {
        if (help)
          Log.e(TAG, "I am wating for input - Rcv : " + receiveTimeout + ", Avi : " + dataAvailable);
        if (receiveTimeout) {
          cancelWaitTimer();
          returnCode = SP_TIME_OUT;
          if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outStream, inStream) != Setup.SUCCESS) {
            returnCode = SP_INACTIVE_PERIPHERAL;
          }
          return stringReceived;
        }
        // 100 ms polling; a timeout seen here returns null after trying to restore printer mode.
        SystemClock.sleep(100);
        if (dataAvailable)
          break;
      }
      cancelWaitTimer();
      if (receiveTimeout) {
        cancelWaitTimer();
        returnCode = SP_TIME_OUT;
        if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outStream, inStream) != Setup.SUCCESS) {
          returnCode = SP_INACTIVE_PERIPHERAL;
        }
        return stringReceived;
      }

      SystemClock.sleep(500);
      int length;

      length = inStream.read(cmdRcvData);
      if (help)
        Log.d("New Data", " Current read data length: " + length);
      String decoded = HexString.hexToString(HexString.bufferToHex(cmdRcvData));

      if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG) {
        if (gSetup.changeMode(Setup.MODE_PRINTER_MAG, outStream, inStream) != Setup.SUCCESS) {
          returnCode = SP_INACTIVE_PERIPHERAL;
          return null;
        }
      }

      returnCode = SP_SUCCESS;
      // Reached only after the switch back to printer mode succeeds; a failed switch returns null
      // instead.
      stringReceived = decoded.trim();
    } catch (Exception e) {
      if (help)
        Log.d("Exception", "generated");
      e.printStackTrace();
      if (returnCode != SP_TIME_OUT)
        returnCode = SP_FAILED;
    }
    return stringReceived;
  }

  /**
   * Parses stData as hex through HexString and writes the bytes without waiting for any reply. A
   * parse failure reports SP_PARAM_ERROR after returning to printer mode; an IOException from the
   * flush or write sets SP_FAILED and leaves serial-port mode in place.
   */
  public void vSendData(String stData) {

    if (!gSetup.isFullActive()) {
      returnCode = SP_DEMO_VERSION;
      return;
    }
    if ((gSetup.isFullFeatures() && gSetup.isCutterEnabled())) {
      reinitStreams();
    }
    int iRet = 0;
    iRet = prepareDevice();
    if (iRet != SP_SUCCESS) {
      returnCode = iRet;
      return;
    }

    // A null stData is reported like missing streams as SP_FAILED, while an empty string below is
    // a parameter error.
    if (inStream == null || outStream == null || stData == null) {
      returnCode = SP_FAILED;
      return;
    }

    if (stData.length() == 0) {
      returnCode = SP_PARAM_ERROR;
      return;
    }

    if (gSetup.getModeCode() != Setup.MODE_SERIAL_PORT) {
      if (gSetup.changeMode(Setup.MODE_SERIAL_PORT, outStream, inStream) != Setup.SUCCESS) {
        returnCode = SP_INACTIVE_PERIPHERAL;
        return;
      }
    }

    byte[] cmdData = null;

    try {
      cmdData = HexString.hexToBuffer(stData);
    } catch (NumberFormatException e) {
      e.printStackTrace();
      returnCode = SP_PARAM_ERROR;
      if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG) {
        if (gSetup.changeMode(Setup.MODE_PRINTER_MAG, outStream, inStream) != Setup.SUCCESS) {
          returnCode = SP_INACTIVE_PERIPHERAL;
        }
      }
      return;
    }
    try {
      outStream.flush();
      outStream.write(cmdData);
      // Printer mode is restored before success is set, so SP_SUCCESS means both the write and the
      // switch back worked.
      if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG) {
        if (gSetup.changeMode(Setup.MODE_PRINTER_MAG, outStream, inStream) != Setup.SUCCESS) {
          returnCode = SP_INACTIVE_PERIPHERAL;
          return;
        }
      }
      returnCode = SP_SUCCESS;
      if (help)
        Log.d("Send Data", " cmd" + HexString.bufferToHex(cmdData));

    } catch (IOException e) {
      returnCode = SP_FAILED;
      e.printStackTrace();
    }
  }
}
