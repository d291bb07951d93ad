/*
 * Drives a fingerprint peripheral over a command stream and a response stream. Most public methods
 * check activation through Setup, reset the device, switch it to MODE_FPS, then build and exchange
 * a command. Each outgoing frame holds a sequence number, a payload and two computeCrc checksum
 * bytes. That block is byte-stuffed and wrapped between a start byte plus marker and an
 * escape-plus-end trailer. readFrame reads each reply frame, which is unstuffed, checked and
 * answered with ACK or NAK until the last packet. flushJunkData discards stale input before each
 * command, and results are left in shared fields for getters such as bGetImageData,
 * bGetMinutiaeData and iGetReturnCode.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Keeps per-instance capture results, but the command arrays, sequence counter and extracted
 * template are static, so every instance shares the same framing state. Only checkDevice, the two
 * async-flag methods and the finger position and quality getters are synchronized; the capture and
 * verify methods are not.
 */
public class FPS
{

	// FP parameters
	boolean asyncReady = false;
	/**
	 * The public methods pass these two fields down to the helpers, so the input stream locks
	 * taken by readFrame, readBytes, readAckOrNak and InputDrainer all fall on the current stream
	 * object; reinitStreams can replace both.
	 */
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Records the kind of capture that last ran, and bGetMinutiaeData chooses its source from it.
	 * The public capture methods reset it to INVALID_MODE first. The helpers then set it before
	 * sending and fall back to INVALID_MODE on a null reply, a timeout or an exception.
	 */
	private CaptureMode currentMode = CaptureMode.INVALID_MODE;
	/**
	 * Milliseconds the InputDrainer thread may run inside flushJunkData before the timer task from
	 * createTimeoutTask ends the flush.
	 */
	private long flushDelay = 200L;
	/**
	 * Volatile because the flush timer thread and the drainer thread write it while flushJunkData
	 * polls it on the calling thread; once it is true the drainer loop exits without reading.
	 */
	private volatile boolean flushFinished = false;
	/**
	 * A new thread is created for every flush by startFlushTimer, and it is cleared either by the
	 * timer task or by stopFlushTimer.
	 */
	private InputDrainer drainer;
	private Timer flushTimer;
	private TimerTask flushTask;
	/**
	 * Announced response size, read little-endian from bytes 1 and 2 of a first packet by
	 * processPacket or processPkmatPacket; the expected packet count is derived from it as size /
	 * 1024 + 1.
	 */
	private int totalSize = 2;
	/**
	 * Raw frame, still stuffed, that receiveResponseData parses after its loop. The first frame
	 * longer than 25 bytes is kept and later long frames never replace it, while shorter frames
	 * always overwrite it.
	 */
	private byte[] receivedData = null;
	/**
	 * Accumulates the unstuffed image payload of an image reply, and bGetImageData returns its
	 * contents. Failed captures replace it with an empty buffer; it stays null until the first
	 * image capture.
	 */
	private ByteBuffer responseBuffer = null;
	/**
	 * Byte 10 of the last status frame whose byte 7 was 0x80 or 64, before it is scaled into
	 * quality.
	 */
	private byte qualityRaw = 0;
	/**
	 * Value that iGetCurrentFingerQuality reports. It is 0..100 when scaled from a status frame,
	 * 0..255 when taken from a template by processPacket, -1 after processPkmatPacket extracts a
	 * template, and 0 after a failed receive.
	 */
	private int quality = 0;
	/**
	 * Byte 10 of the last raw frame whose byte 7 was 1. iGetCurrentFingerPosition reports it while
	 * asyncReady is set, and it is expected to be one of the position codes declared below.
	 */
	private byte fingerPosition;

	// Constants
	private final static String TAG = "Prowess SDK 2.5.3FPS";
	/**
	 * Every frame built here starts with startByte and ends with escapeByte followed by endByte.
	 * stuffBytes turns each 27 in the body into 27, 27, which lets readFrame tell a stuffed escape
	 * from the trailer by counting the run of escapes.
	 */
	private final static byte startByte = 0x02;
	private final static byte endByte = 0x03;
	private final static byte escapeByte = 0x1b;
	/**
	 * Value expected at index 1 of the short reply that checkAck, and the multi-packet verify
	 * path, read after a frame is written.
	 */
	private final static byte ackByte = -30;
	private final static byte nakByte = -28;
	/**
	 * Written at index 1 of every single-frame command; the multi-packet verify path writes 0x41,
	 * 0x01 or 0x21 there instead.
	 */
	private final static byte commandId = 97;
	/**
	 * Compared with index 1 of each received raw frame. A match marks a first packet: the packet
	 * count restarts and the processed payload, not the raw one, is added to the assembled data.
	 */
	private final static byte firstPacketId = -63;
	/**
	 * hasMorePackets returns false when index 1 of a received frame equals either of these values.
	 * That ends the receive loop unless the payload starts with finalPacketFlag.
	 */
	private final static byte continueFlagA = -95;
	private final static byte continueFlagB = -31;
	/**
	 * When the first payload byte equals this value, the receive loops keep reading.
	 * receiveResponse, receivePkmatResponse and receiveEnrollData also leave that packet's payload
	 * out of what they gather.
	 */
	private final static byte finalPacketFlag = 113;
	/**
	 * Copied from Setup.help once, when the class loads; the Log calls in this class run only when
	 * it is true.
	 */
	private volatile static boolean help = Setup.help;
	/**
	 * Static template taken from the last reply, either length-prefixed by processPacket or a
	 * fixed 512 bytes by processPkmatPacket. sendPacketsWithMode empties it before each image
	 * command and failed receives set it to null. bGetMinutiaeData returns it in the image modes.
	 */
	private static byte[] fpTemplate;
	/**
	 * Shared frame sequence number, starting at 1. checkAck increments it after each matching ACK,
	 * and the multi-packet verify path increments it directly; as a byte it wraps from 127 to
	 * -128.
	 */
	private static byte sequenceNumber = 1;
	/**
	 * Consecutive checksum failures in the current receive loop; it is reset to 0 when a loop
	 * starts and after every good frame.
	 */
	private static int retryCount = 0;
	/**
	 * Updated as packets arrive, from totalSize / 1024 + 1 and from the running count of packets
	 * handled.
	 */
	private static int totalPackets = 0;
	private static int packetIndex = 0;
	/**
	 * Command payloads set up once in the static block and patched in place before each send. Byte
	 * 4 takes the timeout and byte 7 the capture mode, and buildFrame then copies the array into a
	 * new frame with the sequence number and checksum.
	 */
	private static byte[] templateCommand;
	private static byte[] pkmatCommand;
	private static byte[] imageCommand;
	// Pre Processed Tables for fast CRC calculation

	private final static byte[] crcHighTable =
	{	0, 33, 66, 99, -124, -91, -58, -25, 8, 41, 74, 107, -116, -83, -50, -17,
	49, 16, 115, 82, -75, -108, -9, -42, 57, 24, 123, 90, -67, -100, -1, -34,
	98, 67, 32, 1, -26, -57, -92, -123, 106, 75, 40, 9, -18, -49, -84, -115,
	83, 114, 17, 48, -41, -10, -107, -76, 91, 122, 25, 56, -33, -2, -99, -68,
	-60, -27, -122, -89, 64, 97, 2, 35, -52, -19, -114, -81, 72, 105, 10, 43,
	-11, -44, -73, -106, 113, 80, 51, 18, -3, -36, -65, -98, 121, 88, 59, 26,
	-90, -121, -28, -59, 34, 3, 96, 65, -82, -113, -20, -51, 42, 11, 104, 73,
	-105, -74, -43, -12, 19, 50, 81, 112, -97, -66, -35, -4, 27, 58, 89, 120,
	-120, -87, -54, -21, 12, 45, 78, 111, -128, -95, -62, -29, 4, 37, 70, 103,
	-71, -104, -5, -38, 61, 28, 127, 94, -79, -112, -13, -46, 53, 20, 119, 86,
	-22, -53, -88, -119, 110, 79, 44, 13, -30, -61, -96, -127, 102, 71, 36, 5,
	-37, -6, -103, -72, 95, 126, 29, 60, -45, -14, -111, -80, 87, 118, 21, 52,
	76, 109, 14, 47, -56, -23, -118, -85, 68, 101, 6, 39, -64, -31, -126, -93,
	125, 92, 63, 30, -7, -40, -69, -102, 117, 84, 55, 22, -15, -48, -77, -110,
	46, 15, 108, 77, -86, -117, -24, -55, 38, 7, 100, 69, -94, -125, -32, -63,
	31, 62, 93, 124, -101, -70, -39, -8, 23, 54, 85, 116, -109, -78, -47, -16
	};

	/**
	 * computeCrc indexes this table and the 256-entry table above with the same value, (crc[1] XOR
	 * input byte) & 0xFF. The other table gives the new crc[0], and this one gives the value XORed
	 * into the new crc[1], so the two tables are only meaningful as a pair.
	 */
	private final static byte[] crcLowTable =
	{	0, 16, 32, 48, 64, 80, 96, 112, -127, -111, -95, -79, -63, -47, -31, -15,
	18, 2, 50, 34, 82, 66, 114, 98, -109, -125, -77, -93, -45, -61, -13, -29,
	36, 52, 4, 20, 100, 116, 68, 84, -91, -75, -123, -107, -27, -11, -59, -43,
	54, 38, 22, 6, 118, 102, 86, 70, -73, -89, -105, -121, -9, -25, -41, -57,
	72, 88, 104, 120, 8, 24, 40, 56, -55, -39, -23, -7, -119, -103, -87, -71,
	90, 74, 122, 106, 26, 10, 58, 42, -37, -53, -5, -21, -101, -117, -69, -85,
	108, 124, 76, 92, 44, 60, 12, 28, -19, -3, -51, -35, -83, -67, -115, -99,
	126, 110, 94, 78, 62, 46, 30, 14, -1, -17, -33, -49, -65, -81, -97, -113,
	-111, -127, -79, -95, -47, -63, -15, -31, 16, 0, 48, 32, 80, 64, 112, 96,
	-125, -109, -93, -77, -61, -45, -29, -13, 2, 18, 34, 50, 66, 82, 98, 114,
	-75, -91, -107, -123, -11, -27, -43, -59, 52, 36, 20, 4, 116, 100, 84, 68,
	-89, -73, -121, -105, -25, -9, -57, -41, 38, 54, 6, 22, 102, 118, 70, 86,
	-39, -55, -7, -23, -103, -119, -71, -87, 88, 72, 120, 104, 24, 8, 56, 40,
	-53, -37, -21, -5, -117, -101, -85, -69, 74, 90, 106, 122, 10, 26, 42, 58,
	-3, -19, -35, -51, -67, -83, -99, -115, 124, 108, 92, 76, 60, 44, 28, 12,
	-17, -1, -49, -33, -81, -65, -113, -97, 110, 126, 78, 94, 46, 62, 14, 30
	};


	/**
	 * Internal result of verifyAgainstTemplates for a status reply without a timeout. The verify
	 * wrappers treat it like 0, no match, and report VERIFYMATCH_INVALID_RESPONSE.
	 */
	private static final int NO_ERROR = 0;
	/**
	 * Status codes are negative so that methods returning a template length or a match index can
	 * use positive values for results. iGetReturnCode exposes the last code stored in returnCode.
	 */
	public static final int SUCCESS = -5;
	public static final int FAILURE = -1;
	public static final int PARAMETER_ERROR = -3;
	public static final int ENROLL_FAILED = -13;
	public static final int VERIFYMATCH_INVALID_RESPONSE = -7;
	/**
	 * TIME_OUT equals -2, which verifyAgainstTemplates also uses internally for an invalid
	 * request. The wrappers map that internal -2 to FAILURE and the internal -4 to this TIME_OUT.
	 */
	public static final int TIME_OUT = -2;
	public static final int INVALID_OPERATION = -8;

	// Finger position codes
	public static final int NO_FINGER = 0;
	/**
	 * Expected values of the fingerPosition byte; iGetCurrentFingerPosition passes that byte
	 * through without translating it.
	 */
	public static final int MOVE_FINGER_UP = 1;
	public static final int MOVE_FINGER_DOWN = 2;
	public static final int MOVE_FINGER_LEFT = 3;
	public static final int MOVE_FINGER_RIGHT = 4;
	public static final int PRESS_FINGER_HARDER = 5;
	public static final int LATENT = 6;
	public static final int REMOVE_FINGER = 7;
	public static final int FINGER_OK = 8;

	/**
	 * Set true by captureCompressedImage, and false by captureUncompressedImage and by
	 * buildImageCommand for the uncompressed format.
	 */
	private static boolean captureCompressed = false;
	/**
	 * Set by the task from createResponseTimeoutTask once the delay given to startTimeout has
	 * passed; it is volatile because that task runs on the Timer thread.
	 */
	private volatile static boolean timedOut = false;
	private static Timer timeoutTimer;
	private TimerTask timeoutTask;
	/**
	 * Reply of the last acknowledged frame in the send helpers. Each helper resets it to null
	 * first, so a send that gets no ACK returns null.
	 */
	private byte[] lastResponse;
	/**
	 * Payload of the last non-first packet seen by receiveResponse or receivePkmatResponse,
	 * without the sequence byte and checksum. Both methods return it, and bGetMinutiaeData strips
	 * its first 12 bytes in Template_Mode.
	 */
	private byte[] packetData = null;
	/**
	 * Incremented once for each call of receiveResponseData.
	 */
	private int count = 0;
	/**
	 * Last status stored by any operation, returned by iGetReturnCode. Many private helpers report
	 * through this field rather than through their return value.
	 */
	private int returnCode = 0;

	/**
	 * Provides the activation checks, device reset, mode switching and replacement streams that
	 * every public entry point relies on.
	 */
	Setup gSetup;

	// Library exception codes
	public static final int FPS_ILLEGAL_LIBRARY = -50;
	/**
	 * FPS_DEMO_VERSION comes from a library that is not fully active, and FPS_INACTIVE_PERIPHERAL
	 * from a disabled peripheral or a failed switch to MODE_FPS. FPS_INVALID_DEVICE_ID comes from
	 * a failed device verification under device-list activation.
	 */
	public static final int FPS_DEMO_VERSION = -51;
	public static final int FPS_INACTIVE_PERIPHERAL = -52;
	public static final int FPS_INVALID_DEVICE_ID = -53;

	/**
	 * Fills the fixed bytes of the three command payloads, and every other byte starts at 0. The
	 * bytes that change per call are rewritten before every send: 4 and 7, plus 22 and 23 in the
	 * image command.
	 */
	static
	{
		templateCommand = new byte[22];

		templateCommand[0] = 33; // fixed
		templateCommand[1] = 19; // fixed

		// set to 0x01 or 0x03 depending on the capture mode
		templateCommand[7] = 1;

		templateCommand[8] = 1; // fixed
		templateCommand[10] = (byte) 255; // fixed
		templateCommand[11] = 52; // fixed
		templateCommand[12] = 4; // fixed
		templateCommand[14] = (byte) 193; // fixed
		templateCommand[18] = 56; // fixed
		templateCommand[19] = 1; // fixed

		templateCommand[21] = 110; // fixed
		// Same 22-byte shape as templateCommand except bytes 10 and 21. buildEnrollCommand sets
		// byte 7 and captureTemplate sets byte 4.
		pkmatCommand = new byte[22];

		pkmatCommand[0] = 33; // fixed
		pkmatCommand[1] = 19; // fixed

		pkmatCommand[7] = 0x01;

		pkmatCommand[8] = 0x01; // fixed
		pkmatCommand[10] = 1; // fixed
		pkmatCommand[11] = 52; // fixed
		pkmatCommand[12] = 0x04; // fixed
		pkmatCommand[14] = (byte) 193; // fixed
		pkmatCommand[18] = 56; // fixed
		pkmatCommand[19] = 1; // fixed

		pkmatCommand[21] = 3;

		// 31-byte image request. buildImageCommand rewrites bytes 22 and 23 for the chosen format,
		// and the image capture methods write the timeout into byte 4.
		imageCommand = new byte[31];
		imageCommand[0] = 33; // 0x21
		imageCommand[1] = 28; // 0x1c

		imageCommand[7] = 0x01;

		imageCommand[8] = 1; // fixed
		imageCommand[10] = (byte) 255;
		imageCommand[11] = 56; // fixed
		imageCommand[12] = 1; // fixed

		imageCommand[14] = 110; // 0x6E

		imageCommand[15] = 61; // 0x3D

		imageCommand[16] = 6; // 0x06
		imageCommand[19] = 62; // 0x3E
		imageCommand[20] = 2; // 0x02

		// image format, set per capture mode
		imageCommand[22] = 60;
		imageCommand[24] = 52; // 0x34
		imageCommand[25] = 4; // 0x04

		imageCommand[27] = (byte) 193;
	}

	/**
	 * Constructor.
	 *
	 * @param setup
	 *            library setup object
	 * @param outSt
	 *            stream used to send commands
	 * @param inSt
	 *            stream used to read responses
	 */
	public FPS(Setup setup, OutputStream outSt,
			InputStream inSt) throws Exception
	{

		// All three arguments are required, and a null throws before any field is set;
		// reinitStreams may later swap the streams.
		if ((setup == null) || (outSt == null) || (inSt == null))
		{
			throw new Exception("Null Parameters");
		}

		inputStream = inSt;
		outputStream = outSt;
		gSetup = setup;
	}


	/**
	 * this function is used to capture a compressed image data
	 */
	private int captureCompressedImage( OutputStream out, InputStream in, byte[] buf , FpsConfig fc) {
		// Sends the compressed image command and copies the returned bytes into buf. When
		// processPacket found a template, those bytes are the template, and the image stays in
		// responseBuffer for bGetImageData. Returns the template length when bGetMinutiaeData
		// yields one; otherwise returns the code that call left in returnCode.
		if( help ){
			Log.d(TAG,"FP1 ");
		}

		captureCompressed = true;

		// Timeouts of 0..120 are accepted. 0 puts 0 in command byte 4; any other value puts the
		// config's timeOut there.
		boolean timeoutValid = ( fc.getTimeOut() >= 0 ) && ( fc.getTimeOut() <= 120 );

		if( !timeoutValid ){
			if( help ) {
				Log.d(TAG,"Parameter error");
			}

			currentMode = CaptureMode.INVALID_MODE;
			return PARAMETER_ERROR;
		}

		byte[] resbuf;

		try {
			// Byte 4 of the shared static imageCommand keeps this timeout until the next image
			// capture overwrites it.
			if( fc.getTimeOut() > 0 ){
				imageCommand[4] = fc.timeOut;
			}
			else{
				imageCommand[4] = 0;
			}

			// Set before sending because receiveResponseData calls bGetMinutiaeData, which returns
			// fpTemplate only in an image mode.
			currentMode = CaptureMode.Compresed_Mode;

			resbuf = sendImageCommand( out, in, CaptureMode.Compresed_Mode, (byte) 0 );

			// null arrives when buildImageCommand rejected the mode, when checkAck saw no matching
			// ACK, or when the receive loop threw.
			if ( resbuf == null ) {
				if( help )
					Log.e(TAG,"Exception occoured in l_getFpImage_new ");

				responseBuffer = new ByteBuffer();

				currentMode = CaptureMode.INVALID_MODE;
				return FAILURE;
			}
			else {
				if ( help && resbuf != null && resbuf.length > 7){
					Log.d(TAG,"Resp l_getFpImage_new Data is :\n" + HexString.bufferToHex( resbuf, 0, 7 ));
				}

				String check1 = HexString.bufferToHex( resbuf , 6 , 1 );
				if ( help )
					Log.d(TAG,"Check 1 resp6 : " + check1 );

				// Bytes 4..6 equal to 05 00 FA mark a device timeout, the same pattern that
				// receiveResponseData and processPacket test; check1 is only logged.
				String check2 = HexString.bufferToHex( resbuf , 4 , 3 );
				if ( help )
					Log.d(TAG,"Check 2 resp6 : " + check2 );

				if( check2.equalsIgnoreCase( "0500FA" ) ){
					if ( help )
						Log.d(TAG,"Capture FPS with image compressed Timeout");

					responseBuffer = new ByteBuffer();

					currentMode = CaptureMode.INVALID_MODE;
					return TIME_OUT;
				}
				else {
					if( help )
						Log.d(TAG,"Capture FPS with image compressed Success");

					currentMode = CaptureMode.Compresed_Mode ;
				}
			}
		} catch ( Exception e ) {
			if( help ){
				Log.d(TAG,"Exception occoured in iGetCmpImg ");
			}

			e.printStackTrace();

			currentMode = CaptureMode.INVALID_MODE;
			return FAILURE;
		}

		try {
			if( help )
				Log.d(TAG,"continuing frm here am in try 2 " + resbuf.length);
			// buf must be at least as long as resbuf. A shorter array makes arraycopy throw, which
			// is reported as PARAMETER_ERROR while currentMode stays Compresed_Mode.
			System.arraycopy( resbuf , 0 , buf , 0 , resbuf.length );
		} catch ( Exception e ) {
			e.printStackTrace();

			if (  help )
				Log.d(TAG,"Parameter Error  ARRAY OUT BOUND");

			return PARAMETER_ERROR;
		}

		if ( help && resbuf != null && resbuf.length > 10){
			Log.d(TAG," recv fps capture"+" final data "+HexString.bufferToHex(buf, 0, 10 ));
		}

		// This call repeats checkDevice, and with it the device reset, before it reads fpTemplate.
		byte minBuff[] = bGetMinutiaeData();

		if(minBuff != null && minBuff.length > 0){
			return minBuff.length;
		}

		return returnCode;
	}

	/**
	 * this function is used to get captured image wsq data
	 */

	private int captureWsqImage( OutputStream out, InputStream in, byte[] buf , FpsConfig fc , int compressionRatio) {

		if( help )
			Log.d(TAG,"FP1 ");

		// 0 selects the default ratio of 15. Otherwise only 2..255 is accepted, so 1, negative
		// values and anything above 255 give PARAMETER_ERROR.
		if( compressionRatio == 0 ){
			compressionRatio = 15;
		}
		else if ( compressionRatio < 2 || compressionRatio > 255 )
		{
			if( help )
				Log.e(TAG,"WSQ Invalid iCompressionRatio : " + compressionRatio);

			responseBuffer = new ByteBuffer();

			currentMode = CaptureMode.INVALID_MODE;
			return PARAMETER_ERROR;
		}

		boolean timeoutValid = ( fc.getTimeOut() >= 0 ) && ( fc.getTimeOut() <= 120 );
		if( !timeoutValid ){
			if( help ) {
				Log.d(TAG,"Parameter error");
			}

			currentMode = CaptureMode.INVALID_MODE;
			return PARAMETER_ERROR;
		}

		byte[] resbuf;

		try {
			if( fc.getTimeOut() > 0 ){
				imageCommand[4] = fc.timeOut;
			}
			else{
				imageCommand[4] = 0;
			}

			// The ratio travels as one byte in imageCommand[23]; for example 200 is sent as 0xC8,
			// which Java holds as -56.
			byte bWSQCompressionRatio = (byte) ( compressionRatio & 0xFF );

			currentMode = CaptureMode.Wsq_Mode ;

			// Apart from the ratio, the flow matches captureCompressedImage, except that
			// receiveResponseData drops the first 24 bytes of the processed first packet in
			// Wsq_Mode.
			resbuf = sendImageCommand( out, in, CaptureMode.Wsq_Mode, bWSQCompressionRatio );

			if ( resbuf == null ) {
				if( help )
					Log.e(TAG,"Exception occoured in l_getFpImage_new WSQ ");

				responseBuffer = new ByteBuffer();

				currentMode = CaptureMode.INVALID_MODE;
				return FAILURE;
			}
			else {
				if ( help && resbuf != null && resbuf.length > 7){
					Log.d(TAG,"Resp l_getFpImage_new WSQ Data is :\n" + HexString.bufferToHex( resbuf, 0, 7 ));
				}

				String check1 = HexString.bufferToHex( resbuf , 6 , 1 );

				if ( help )
					Log.d(TAG,"Check 1 resp6 : " + check1 );

				String check2 = HexString.bufferToHex( resbuf , 4 , 3 );

				if ( help )
					Log.d(TAG,"Check 2 resp6 : " + check2 );

				if( check2.equalsIgnoreCase( "0500FA" ) ){
					if( help )
						Log.d(TAG,"Capture FPS with image compressed WSQ Timeout");

					responseBuffer = new ByteBuffer();

					currentMode = CaptureMode.INVALID_MODE;
					return TIME_OUT;
				}
				else {
					if( help )
						Log.d(TAG,"Capture FPS with image compressed WSQ Success");

					currentMode = CaptureMode.Wsq_Mode ;
				}
			}
		}
		catch ( Exception e ) {
			if( help ) {
				Log.d(TAG,"Exception occoured in iGetCmpImg WSQ ");
			}

			e.printStackTrace();

			currentMode = CaptureMode.INVALID_MODE;
			return FAILURE;
		}

		try {
			if( help )
				Log.d(TAG,"continuing frm here am in try 2 " + resbuf.length);

			System.arraycopy( resbuf , 0 , buf , 0 , resbuf.length );
		}
		catch ( Exception e ) {

			e.printStackTrace();

			if ( help )
				Log.d(TAG,"Parameter Error  ARRAY OUT BOUND");

			return PARAMETER_ERROR;
		}

		if ( help && resbuf != null && resbuf.length > 10){

			Log.d(TAG," recv fps capture"+" final data "+HexString.bufferToHex(buf, 0, 10 ));
		}

		byte minBuff[] = bGetMinutiaeData();

		if(minBuff != null && minBuff.length > 0){
			return minBuff.length;
		}

		return returnCode;
	}

	/**
	 * Reads an unsigned 16-bit length by putting the high byte first and parsing the hex text of
	 * the two bytes. With bigEndian false, offset+1 holds the high byte, so 0x0C, 0x02 at offset
	 * gives 0x020C = 524. An offset+1 beyond the array throws.
	 */
	private static int parseLength( byte[] inputArray , int offset , boolean bigEndian )

	{
		String hex;

		byte[] bytes = new byte[2];
		if( bigEndian )
		{
			bytes[0] = inputArray[ offset ];
			bytes[1] = inputArray[ offset + 1 ];
		}
		else
		{
			bytes[0] = inputArray[ offset + 1 ];
			bytes[1] = inputArray[ offset ];
		}

		hex = HexString.bufferToHex( bytes );
		return Integer.parseInt( hex , 16 );
	}


	/**
	 * this function is used to verify a fingerprint template against a list
	 * of templates on the device
	 *
	 * @param bCharData
	 *                template to find
	 * @param btmplist
	 *                templates to compare against
	 * @param templateCount
	 *                number of templates used from the list
	 * @return matched index + 1, 0 when no match, negative on error
	 */

	private int verifyAgainstTemplates( byte[] bCharData , byte[][] btmplist, int templateCount, OutputStream out, InputStream in )
	{
		// Sends one probe template and up to 19 stored templates in a single verify request, then
		// decodes the reply. Returns the 1-based index of the matching template, or 0 for no match
		// or a plain status reply, or -1 when an intermediate packet is not acknowledged. Returns
		// -4 on a device timeout, and -2 for bad input, an unknown reply or any exception. res is
		// the 6-byte record header placed before the probe, and finTemplate the one placed before
		// each stored template.
		byte[] res = new byte[ 6 ];
		res[ 0 ] = ( byte ) 0x40;
		res[ 1 ] = ( byte ) 0x02;
		res[ 5 ] = ( byte ) 0x6E;

		byte[] finTemplate = new byte[ 6 ];
		finTemplate[ 0 ] = ( byte ) 0x40;
		finTemplate[ 1 ] = ( byte ) 0x02;
		finTemplate[ 3 ] = ( byte ) 0xFF;
		finTemplate[ 4 ] = ( byte ) 0x01;
		finTemplate[ 5 ] = ( byte ) 0x6E;
		int indexNumber = 0;
		byte[] resbuf = null;
		try
		{
			// Drains stale input before building. Another flush runs just before the frames are
			// written, and in the multi-packet path before each one, so a verify spends at least
			// two flush delays plus their 500 ms pauses.
			flushJunkData();
			int dataLength = bCharData.length;
			byte[] findata;
			if ( bCharData == null )
			{
				return -2;
			}
			// Every caller passes the list length here, so an empty list or one with 20 or more
			// templates is refused with -2.
			if ( templateCount <= 0 || templateCount >= 20 )
			{
				return -2;
			}
			byte[] packetBuffer = new byte[ 13500 ];
			// Reserves 650 bytes per stored template plus 650 for the probe. The 600-byte check
			// below keeps each stored record, 11 header bytes plus at most 592 data bytes, within
			// its share.
			findata = new byte[ ( templateCount + 1 ) * 650 ];
			if ( findata != null )
			{
				// Request layout: 0x23, a 2-byte little-endian total length patched in later, 5,
				// 0, then records. Each record is 0x3F, a 2-byte length, a 6-byte header, a 2-byte
				// data length and the data; the probe comes first.
				findata[ 0 ] = ( byte ) 0x23;
				findata[ 1 ] = ( byte ) 0x00;
				findata[ 2 ] = ( byte ) 0x00;
				findata[ 3 ] = ( byte ) 5;
				findata[ 4 ] = ( byte ) 0;
				findata[ 5 ] = ( byte ) 0x3F;

				// The record length also counts the 6-byte header and the 2-byte data length,
				// hence +8. toLengthBytes with reversed false writes lengths low byte first.
				byte[] len = toLengthBytes( dataLength + 8, false );

				findata[ 6 ] = len[ 0 ];
				findata[ 7 ] = len[ 1 ];
				indexNumber = 8;
				for ( int byt = 0; byt < res.length; ++byt )
				{
					findata[ indexNumber++ ] = res[ byt ];
				}
				len = toLengthBytes( dataLength, false );

				findata[ indexNumber++ ] = len[ 0 ];
				findata[ indexNumber++ ] = len[ 1 ];
				for ( int i = 0; i < dataLength; ++i )
				{
					findata[ indexNumber++ ] = bCharData[ i ];
				}
				for ( int j = 0; j < templateCount; ++j )
				{
					byte[] tlist = btmplist[ j ];
					findata[ indexNumber++ ] = ( byte ) 0x3F;

					// A stored template over 592 bytes would make its record exceed 600 bytes,
					// which aborts the request with -2 before any frame is written.
					if ( ( tlist.length + 8 ) > 600 )
					{
						return -2;
					}
					len = toLengthBytes( tlist.length + 8, false );

					findata[ indexNumber++ ] = len[ 0 ];
					findata[ indexNumber++ ] = len[ 1 ];
					for ( int byt = 0; byt < finTemplate.length; ++byt )
					{
						findata[ indexNumber++ ] = finTemplate[ byt ];
					}
					len = toLengthBytes( tlist.length, false );

					findata[ indexNumber++ ] = len[ 0 ];
					findata[ indexNumber++ ] = len[ 1 ];
					for ( int i = 0; i < tlist.length; ++i )
					{
						findata[ indexNumber++ ] = tlist[ i ];
					}
				}

				// The total length leaves out the 0x23 byte and the two length bytes themselves,
				// hence indexNumber - 3.
				len = toLengthBytes( indexNumber - 3, false );

				findata[ 1 ] = len[ 0 ];
				findata[ 2 ] = len[ 1 ];
				if ( help )
				{
					Log.e( TAG, "=============================" );
					Log.e( TAG, "The real Verify Match Command length : " + indexNumber );
				}
				// A request of up to 1024 bytes goes out as one frame; a longer one is split into
				// 1024-byte chunks, each framed and checksummed separately. For example, a
				// 500-byte probe and one 500-byte template make 516 + 511 = 1027 bytes, sent as
				// 1024 bytes and then 3.
				if ( indexNumber <= 1024 )
				{
					if ( help )
					{
						Log.d( TAG, "Only One Packet" );
						Log.e( TAG, ">>>>>>>=============================" );
					}
					System.arraycopy( findata, 0, packetBuffer, 3, indexNumber );
					byte[] outBytes = new byte[ indexNumber ];
					System.arraycopy( findata, 0, outBytes, 0, indexNumber );
					byte[] crcBytes = computeCrc( outBytes );
					byte[] crcBuffer = new byte[ outBytes.length + 3 ];
					// Same shape that buildFrame produces: the sequence number, the payload and
					// two checksum bytes computed over the payload alone, all stuffed, between
					// 0x02 plus commandId and the escape-end trailer.
					crcBuffer[ 0 ] = sequenceNumber;
					System.arraycopy( outBytes, 0, crcBuffer, 1, outBytes.length );
					crcBuffer[ crcBuffer.length - 2 ] = crcBytes[ 0 ];
					crcBuffer[ crcBuffer.length - 1 ] = crcBytes[ 1 ];
					byte[] stuffedBytes = stuffBytes( crcBuffer );
					byte[] dataToSend = new byte[ stuffedBytes.length + 4 ];
					System.arraycopy( stuffedBytes, 0, dataToSend, 2, stuffedBytes.length );
					dataToSend[ 0 ] = 0x02;
					dataToSend[ 1 ] = commandId;
					dataToSend[ dataToSend.length - 2 ] = escapeByte;
					dataToSend[ dataToSend.length - 1 ] = 0x03;

					if ( help )
					{
						Log.d( TAG, "First data packet :\n" + HexString.bufferToHex( dataToSend ) );
					}
					flushJunkData();
					// sendFpPackets waits for the ACK, which advances sequenceNumber, and returns
					// the last raw reply frame from receiveEnrollData; unstuffing it here gives
					// the resbuf checked below.
					resbuf = unstuffBytes( sendFpPackets( new byte[][]
					{ dataToSend }, sequenceNumber, out, in ) );
					if ( help )
					{
						Log.d( TAG, "responseBuffer is :" + HexString.bufferToHex( resbuf ) );
					}
				}
				else
				{
					if ( help ){
						Log.d( TAG, "More than One Packet" );
					}

					// Ceiling division: 2100 bytes make 2 full chunks and a remainder of 52, so 3
					// frames.
					int noOfPackets = indexNumber / 1024;
					int remainder = indexNumber % 1024;
					if ( remainder != 0 )
					{
						++noOfPackets;
					}
					if ( help )
					{
						Log.d( TAG, "Total Packets: " + noOfPackets + ", : " );
						Log.e( TAG, ">>>>>>>=============================" );
					}
					int packetLength;
					byte[] dataToSend;
					byte[] outBytes;
					byte[] crcBytes;
					byte[] crcBuffer;
					byte[] stuffedBytes;
					for ( int n = 0; n < noOfPackets; ++n )
					{
						dataToSend = new byte[ 10500 ];
						if ( n == 0 )
						{
							if ( help )
							{
								Log.d( TAG, "Expecting First Packet n=0 :" + n );
								Log.e( TAG, "=============================" );
							}
							System.arraycopy( findata, 0, dataToSend, 3, 1024 );
							outBytes = new byte[ 1024 ];
							System.arraycopy( findata, 0, outBytes, 0, 1024 );
							crcBytes = computeCrc( outBytes );
							crcBuffer = new byte[ outBytes.length + 3 ];
							crcBuffer[ 0 ] = sequenceNumber;
							System.arraycopy( outBytes, 0, crcBuffer, 1, outBytes.length );
							crcBuffer[ crcBuffer.length - 2 ] = crcBytes[ 0 ];
							crcBuffer[ crcBuffer.length - 1 ] = crcBytes[ 1 ];
							stuffedBytes = stuffBytes( crcBuffer );
							outBytes = new byte[ stuffedBytes.length + 4 ];
							System.arraycopy( stuffedBytes, 0, outBytes, 2, stuffedBytes.length );
							outBytes[ 0 ] = 0x02;
							// 0x41 at index 1 marks the first of several frames, 0x01 an
							// intermediate frame and 0x21 the last one.
							outBytes[ 1 ] = 0x41;
							outBytes[ outBytes.length - 2 ] = escapeByte;
							outBytes[ outBytes.length - 1 ] = 0x03;
							if ( help )
							{
								Log.d( TAG, "First data packet :\n" + HexString.bufferToHex( outBytes ) );
							}
							flushJunkData();
							// Sent with repeats set to 0, so nothing is read here. The 1500 ms
							// pause and the 3-byte read below stand in for checkAck, which is why
							// sequenceNumber is advanced directly.
							sendAndReceive( "FPS Mode", outBytes, ( byte ) 0, out, in );
							if ( help )
							{
								Log.i( TAG, "Data is Sent....." );
							}
							++sequenceNumber;

							delay( 1500 );
							// Only index 1 is compared with ackByte, and the sequence number in
							// the reply is not checked. A missing or too-short reply throws and
							// ends in the -2 result.
							byte[] res1 = readBytes( 3, in );
							if ( res1[ 1 ] != ackByte )
							{
								return FAILURE;
							}
						}
						else if ( n == noOfPackets - 1 )
						{
							if ( help )
							{
								Log.d( TAG, "Expecting Last Packet n=noofPackets " + n );
								Log.e( TAG, ">>>>>>>=============================" );
							}
							if ( remainder == 0 )
							{
								if ( help )
								{
									Log.i( TAG, "Current offsets> j: " + indexNumber );
								}
								// The last chunk is whatever follows the full chunks. With a zero
								// remainder that is a whole 1024 bytes, so both branches compute
								// the same length.
								packetLength = indexNumber - ( noOfPackets - 1 ) * 1024;
								if ( help )
								{
									Log.i( TAG, "Current offsets>  packetLength: " + packetLength );
								}
								System.arraycopy( findata, ( noOfPackets - 1 ) * 1024, dataToSend, 3, packetLength );
								outBytes = new byte[ packetLength ];
								System.arraycopy( findata, ( noOfPackets - 1 ) * 1024, outBytes, 0, packetLength );
							}
							else
							{
								if ( help )
								{
									Log.i( TAG, "Current offsets> j: " + indexNumber );
								}
								packetLength = indexNumber - ( noOfPackets - 1 ) * 1024;
								if ( help )
								{
									Log.i( TAG, "Current offsets>  packetLength: " + packetLength );
								}
								System.arraycopy( findata, ( noOfPackets - 1 ) * 1024, dataToSend, 3, packetLength );
								outBytes = new byte[ packetLength ];
								System.arraycopy( findata, ( noOfPackets - 1 ) * 1024, outBytes, 0, packetLength );
							}
							crcBytes = computeCrc( outBytes );
							int sublen = packetLength + 3;
							crcBuffer = new byte[ outBytes.length + 3 ];
							crcBuffer[ 0 ] = sequenceNumber;
							System.arraycopy( outBytes, 0, crcBuffer, 1, outBytes.length );
							crcBuffer[ crcBuffer.length - 2 ] = crcBytes[ 0 ];
							crcBuffer[ crcBuffer.length - 1 ] = crcBytes[ 1 ];
							stuffedBytes = stuffBytes( crcBuffer );
							outBytes = new byte[ stuffedBytes.length + 4 ];
							System.arraycopy( stuffedBytes, 0, outBytes, 2, stuffedBytes.length );
							outBytes[ 0 ] = 0x02;
							outBytes[ 1 ] = 0x21;
							outBytes[ outBytes.length - 2 ] = escapeByte;
							outBytes[ outBytes.length - 1 ] = 0x03;
							if ( help )
							{
								Log.d( TAG, "Last data packet :\n" + HexString.bufferToHex( outBytes ) );
							}
							flushJunkData();
							// Only the last frame waits for a full reply, so resbuf comes from
							// this exchange.
							resbuf = unstuffBytes( sendFpPackets( new byte[][]
							{ outBytes }, sequenceNumber, out, in ) );
							if ( help )
							{
								Log.d( TAG, "responseBuffer is :" + HexString.bufferToHex( resbuf ) );
							}
						}
						else
						{
							if ( help )
							{
								Log.d( TAG, "Expecting Intermediate Packets n= " + n );
								Log.e( TAG, ">>>>>>>=============================" );
							}
							packetLength = 1024;
							int start = n * 1024;
							outBytes = new byte[ packetLength ];
							System.arraycopy( findata, start, outBytes, 0, packetLength );
							crcBytes = computeCrc( outBytes );
							crcBuffer = new byte[ outBytes.length + 3 ];
							crcBuffer[ 0 ] = sequenceNumber;
							System.arraycopy( outBytes, 0, crcBuffer, 1, outBytes.length );
							crcBuffer[ crcBuffer.length - 2 ] = crcBytes[ 0 ];
							crcBuffer[ crcBuffer.length - 1 ] = crcBytes[ 1 ];
							stuffedBytes = stuffBytes( crcBuffer );
							outBytes = new byte[ stuffedBytes.length + 4 ];
							System.arraycopy( stuffedBytes, 0, outBytes, 2, stuffedBytes.length );
							outBytes[ 0 ] = 0x02;
							outBytes[ 1 ] = 0x01;
							outBytes[ outBytes.length - 2 ] = escapeByte;
							outBytes[ outBytes.length - 1 ] = 0x03;
							if ( help )
							{
								Log.d( TAG, "Intermidiate data packet :\n" + HexString.bufferToHex( outBytes ) );
							}
							flushJunkData();
							sendAndReceive( "FPS Mode", outBytes, ( byte ) 0, out, in );
							++sequenceNumber;
							delay( 1500 );
							byte[] res1 = readBytes( 3, in );
							if ( res1[ 1 ] != ackByte )
							{
								return FAILURE;
							}
						}
					}
				}
				// After unstuffing, the status byte 5 sits at index 4, or at index 5 when index 2
				// still holds an escape byte. A 5 there means a plain status reply, and 0xFA (-6)
				// at index 6 or 7 means a device timeout.
				if ( ( ( resbuf[ 2 ] == 0x1b ) && ( resbuf[ 5 ] == 5 ) ) || ( ( resbuf[ 2 ] != 0x1b ) && ( resbuf[ 4 ] == 5 ) ) )
				{
					if ( ( resbuf[ 6 ] == -6 ) || ( resbuf[ 7 ] == -6 ) )
					{
						if ( help )
							Log.e( TAG, "Resbuff FA Timeout happened Verify Match : " + -4 );
						return -4;
					}
					return NO_ERROR;
				}
				else
				{
					// A result reply has 0x23 at index 3 and 3 at index 4. Index 7 equal to 1
					// signals a match, and index 8 holds the zero-based template number, so 2
					// there returns 3; index 8 equal to -1 (0xFF) counts as no match.
					if ( resbuf[ 3 ] == 0x23 )
					{
						if ( resbuf[ 4 ] == 3 )
						{
							if ( resbuf[ 7 ] == 1 && resbuf[ 8 ] != -1 )
							{
								indexNumber = resbuf[ 8 ] + 1;
								if ( help )
								{
									Log.d( TAG, "Resbuff Verify Match : " + indexNumber + ", resbuf: " + resbuf[ 8 ] );
								}
							}
							else
							{
								indexNumber = 0;
								if ( help )
								{
									Log.d( TAG, "In else Verify DID NOT Match : " + indexNumber );
								}
							}

						}
						else
						{
							indexNumber = 0;
						}
						if ( help )
						{
							Log.e( TAG, "Result of Verify Match : " + indexNumber );
						}
						return indexNumber;
					}
					else
					{
						return -2;
					}
				}
			}
			else
			{
				return -2;
			}
		}
		catch ( Exception e )
		{
			if ( help )
			{
				Log.d( TAG, ">>> Exception in Verify Match : "+ e );
				e.printStackTrace();
			}
		}
		// Reached only after an exception, for example a reply too short for the index checks
		// above.
		return -2;
	}

	/**
	 * Verifies a probe against a list, passing both through as copies without unwrapping. An index
	 * above 0 is returned as is with SUCCESS stored, 0 becomes VERIFYMATCH_INVALID_RESPONSE, and
	 * -1 stays FAILURE. The internal -2 returns FAILURE with INVALID_OPERATION stored, and -4
	 * becomes TIME_OUT.
	 */
	private int verifyMatch( byte[] bCharData , byte[][] btmplist, OutputStream out, InputStream in )
	{
		int returnValue = FAILURE;

		// copyTemplate gives each entry its own array, so the arrays handed on are separate from
		// the caller's.
		byte[][] templateArray = new byte[ btmplist.length ][];
		for ( int i = 0; i < templateArray.length; i++ )
			templateArray[ i ] = copyTemplate( btmplist[ i ] );

		returnValue = verifyAgainstTemplates( copyTemplate( bCharData ), templateArray, btmplist.length, out, in );
		if ( returnValue > 0 )
		{
			returnCode = SUCCESS;
			if( help )
				Log.d(TAG,"Verify Match Success ");
		}
		else if ( returnValue == 0 )
		{
			returnCode = VERIFYMATCH_INVALID_RESPONSE;
			if( help )
				Log.d(TAG,"Verify Match Failed ");
			returnValue = VERIFYMATCH_INVALID_RESPONSE;
		}
		else if ( returnValue == FAILURE )
		{
			returnCode = FAILURE;
			if( help )
				Log.d(TAG,"Invalid Response for Verify Match Operation ");
			returnValue = FAILURE;
		}
		else if ( returnValue == -2 )
		{
			returnCode = INVALID_OPERATION;
			if( help )
				Log.d(TAG,"Verify Match Invalid Operation");
			returnValue = FAILURE;
		}
		else if ( returnValue == -4 )
		{
			returnCode = TIME_OUT;
			if( help )
				Log.d(TAG,"Verify Match Operation timeout.....!");
			returnValue = TIME_OUT;
		}
		else
			returnValue = FAILURE;
		return returnValue;
	}

	/**
	 * this function is used to capture a live finger and verify it against
	 * the given templates
	 *
	 * @param btmplist
	 * @return
	 */
	private int captureAndVerify( byte[][] btmplist, OutputStream out, InputStream in )
	{
		// Captures a live finger with the template command and checks it against btmplist, after
		// unwrapping each stored entry and the live result with extractTemplate. When the capture
		// returns null, the code that captureEnrollTemplate stored is returned; other results are
		// mapped as in verifyMatch.
		int returnValue = FAILURE;
		byte[][] templateArray = new byte[ btmplist.length ][];
		for ( int i = 0; i < templateArray.length; i++ )
			templateArray[ i ] = extractTemplate( btmplist[ i ] );
		// pressMode 0 maps to capture mode 0, so byte 7 of templateCommand is set to 1.
		byte[] template = captureEnrollTemplate( out, in, 0 );
		if ( template == null )
		{
			if( help )
				Log.e(TAG,"Comparision Template Capture Failed");
			returnValue = returnCode;
		}
		else
		{
			byte[] findTemplate = extractTemplate( template );
			returnValue = verifyAgainstTemplates( findTemplate, templateArray, btmplist.length, out, in );
			if ( returnValue > 0 )
			{
				returnCode = SUCCESS;
				if( help )
					Log.d(TAG,"Verify Match Success ");
			}
			else if ( returnValue == 0 )
			{
				returnCode = VERIFYMATCH_INVALID_RESPONSE;
				if( help )
					Log.d(TAG,"Verify Match Failed ");
				returnValue = VERIFYMATCH_INVALID_RESPONSE;
			}
			else if ( returnValue == FAILURE )
			{
				returnCode = FAILURE;
				if( help )
					Log.d(TAG,"Invalid Response for Verify Match Operation ");
				returnValue = FAILURE;
			}
			else if ( returnValue == -2 )
			{
				returnCode = INVALID_OPERATION;
				if( help )
					Log.d(TAG,"Verify Match Invalid Operation");
				returnValue = FAILURE;
			}
			else if ( returnValue == -4 )
			{
				returnCode = TIME_OUT;
				if( help )
					Log.d(TAG,"Verify Match Operation timeout.....!");
				returnValue = TIME_OUT;
			}
			else
				returnValue = FAILURE;
		}
		return returnValue;
	}

	/**
	 * Writes the short reply from buildShortPacket carrying the received frame's sequence number,
	 * after flushing anything the stream still holds.
	 */
	private void sendAck( byte sequenceNumber , OutputStream out , InputStream in ) throws Exception
	{
		byte[] ack = buildShortPacket( sequenceNumber );
		out.flush();
		out.write( ack );
	}

	/**
	 * SystemClock.sleep ignores interruption, so the full delay passes; returnCode becomes FAILURE
	 * only if the sleep call itself throws.
	 */
	private void delay( int delay )
	{
		try
		{
			SystemClock.sleep( delay );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			returnCode = FAILURE;
		}

	}

	/**
	 * Arms a one-shot timer. After timeout ms its task sets timedOut, cancels the timer and stores
	 * FAILURE, and any failure while arming stores FAILURE as well.
	 */
	private void startTimeout( long timeout )
	{
		try
		{
			timeoutTimer = new Timer();
			timeoutTask = createResponseTimeoutTask();

			if ( help )
				Log.d(TAG,"<<<<< <<<< <<< << < Timer Started > >> >>> >>>> >>>>>");

			timeoutTimer.schedule( timeoutTask , timeout );
		}
		catch ( Exception e )
		{
			returnCode = FAILURE;
		}
	}

	/**
	 * Reads a 3- or 4-byte reply and accepts it as an ACK only when index 1 equals ackByte and the
	 * unstuffed bytes after it start with the expected sequence number. The static counter then
	 * advances, so the next command carries the next number. Any other reply returns false, and
	 * the caller reads no response.
	 */
	private boolean checkAck( byte sequenceNumber , InputStream in )
	                throws Exception
	{
		boolean ackReceived = false;
		byte[] stuffedBody;
		byte[] res = readAckOrNak( in );

		// Bytes from index 2 on hold the possibly stuffed sequence number; a 4-byte reply arises
		// when that number was escaped.
		if ( res.length >= 3 )
		{
			stuffedBody = new byte[ res.length - 2 ];
			System.arraycopy( res , 2 , stuffedBody , 0 , stuffedBody.length );

			if ( ( res[ 1 ] == ackByte ) && ( unstuffBytes( stuffedBody )[ 0 ] == sequenceNumber ) )
			{
				// advance the shared sequence counter
				FPS.sequenceNumber++;
				ackReceived = true;
			}
		}
		return ackReceived;
	}

	/**
	 * ACK reply made of startByte, 98 and the stuffed sequence number, with no checksum and no
	 * trailer. A sequence number of 17, 19 or 27 takes two bytes, so the reply is 4 bytes long.
	 */
	private byte[] buildShortPacket( byte sequenceNumber )
	                throws Exception
	{
		byte[] seqNumArray = null;
		byte[] crcBuffer = null;
		byte[] outputData;

		seqNumArray = stuffSingleByte( sequenceNumber );
		crcBuffer = new byte[ seqNumArray.length + 2 ];
		crcBuffer[ 0 ] = startByte;
		crcBuffer[ 1 ] = 98;
		System.arraycopy( seqNumArray , 0 , crcBuffer , 2 , seqNumArray.length );

		outputData = crcBuffer;
		return outputData;
	}

	/**
	 * Returns one raw frame, from its start byte through its end byte and still stuffed, and
	 * blocks until the frame is complete. A frame ends at an end byte whose preceding escape is
	 * not the second half of a stuffed escape pair.
	 */
	private byte[] readFrame( byte start , byte end , InputStream in )
	                throws Exception
	{
		ByteBuffer buf = new ByteBuffer();

		// b tracks the byte before next, and l the byte before b. l starts at 0, which is not
		// escapeByte.
		byte b = 0, l = 0;
		int escapeCount = 0;
		int i = 0;

		// The read holds the stream lock. InputDrainer locks the same object, so it cannot take
		// bytes from the middle of a frame. Bytes before the first start byte are discarded. The
		// end of the stream throws, as a frame can no longer arrive.
		synchronized ( in ){
			do{
				b = ( byte ) Setup.readOrThrow( in );
			}
			while ( b != start );

			buf.appendByte( b );

			while ( true ){
				byte next = ( byte ) Setup.readOrThrow( in );

				buf.appendByte( next );

				// A frame ending in 05 1B 03 stops at once, because 05 is not an escape. One
				// ending in 05 1B 1B 03 reads on, since 1B 1B is a stuffed 27 and the 03 after it
				// is data.
				if ( ( next == end ) && ( b == escapeByte ) ){
					if ( l != escapeByte )
					{
						break;
					}
					// an odd run of escapes means the last one escapes the end byte
					byte[] received = buf.getBuffer();
					escapeCount = 0;
					// received ends with l, b and the end byte, so the backward count starts at
					// length-4. For 05 1B 1B 1B 03 the count finds one more escape, an odd number,
					// and the frame ends.
					for ( i = received.length - 4; received[ i ] == escapeByte; i-- )
					{
						escapeCount++;
					}
					if ( escapeCount % 2 != 0 )
					{
						break;
					}
				}
				l = b;
				b = next;
			}
		}

		byte[] output = buf.getBuffer();
		return ( output.length == 0 ) ? null : output;
	}

	/**
	 * Capture mode 0 writes 1 into byte 7 of the shared templateCommand and any other mode writes
	 * 3. The frame is then built from the array as it stands, including the timeout that
	 * captureTemplateResult left in byte 4.
	 */
	private byte[] buildTemplateCommand( byte sequenceNumber , int captureMode )
	{
		if ( captureMode == 0 )
		{
			templateCommand[ 7 ] = 0x01;
		}
		else
		{
			templateCommand[ 7 ] = 0x03;
		}
		byte[] outputData = buildFrame( templateCommand,
		                sequenceNumber );
		return outputData;
	}

	/**
	 * Writes the image format into bytes 22 and 23 of the shared imageCommand and frames it: 0x2C,
	 * or 0x3C, or 0x9C with the WSQ ratio. Template_Mode and INVALID_MODE return null, which
	 * sendImageCommand passes on.
	 */
	private byte[] buildImageCommand( byte sequenceNumber , CaptureMode captureMode, byte bWSQCompressionRatio )
	{
		if ( captureMode == CaptureMode.Uncompressed_Mode )
		{
			imageCommand[ 22 ] = ( byte ) 0x2C; // 2C
			imageCommand[ 23 ] = 0;
			captureCompressed = false;
		}
		else if ( captureMode == CaptureMode.Compresed_Mode )
		{
			imageCommand[ 22 ] = ( byte ) 0x3C; // 3C
			imageCommand[ 23 ] = 0;
		}
		else if ( captureMode == CaptureMode.Wsq_Mode )
		{
			imageCommand[ 22 ] = ( byte ) 0x9C; // 9C
			imageCommand[ 23 ] = bWSQCompressionRatio;
		}
		else
		{
			if ( help )
			{
				Log.e(TAG,"Invalid Command request....! " + captureMode.toString() );
			}
			return null;
		}

		byte[] outputData = buildFrame( imageCommand, sequenceNumber );
		return outputData;
	}

	/**
	 * Reads up to length single bytes while holding the stream lock, without any frame parsing,
	 * and returns null when no byte was read.
	 */
	private byte[] readBytes( int length , InputStream in )
	{
		if ( in == null )
		{
			throw new RuntimeException( "Device is not connected..." );
		}
		ByteBuffer buf = new ByteBuffer();
		synchronized ( in )
		{
			int i = 0;
			while ( i < length )
			{
				// A failing read is logged and ends the read, so fewer than length bytes may be
				// returned.
				try
				{
					byte b = ( byte ) in.read();
					buf.appendByte( b );
					i++;
				}
				catch ( Exception e )
				{
					if ( help )
					{
						Log.d(TAG,"Exception is " + e );
					}
					break;
				}
			}
		}
		byte[] output = buf.getBuffer();
		if ( output.length == 0 )
		{
			output = null;
		}
		else
		{
			if ( help )
			{
				Log.d(TAG,"Response: " + HexString.bufferToHex( output ) );
			}
		}
		return output;
	}


	/**
	 * Turns a length into two bytes by decoding its hex text and putting a single byte in the low
	 * half. Unless reversed is true, the pair is swapped so the low byte comes first. For 4660
	 * (0x1234) it returns 0x34, 0x12, or 0x12, 0x34 when reversed; 32 gives 0x20, 0x00.
	 */
	private static byte[] toLengthBytes( int length , boolean reversed )
	{
		byte[] lengthBytes = new byte[ 2 ];
		String hexString = Integer.toHexString( length );
		byte[] temporaryArray = HexString.hexToBuffer( hexString );

		if ( temporaryArray.length == 1 )
		{
			lengthBytes[ 1 ] = temporaryArray[ 0 ];
		}
		else
		{
			lengthBytes = temporaryArray;
		}

		if ( !reversed )
		{
			byte temp = lengthBytes[ 0 ];
			lengthBytes[ 0 ] = lengthBytes[ 1 ];
			lengthBytes[ 1 ] = temp;
		}
		return lengthBytes;
	}

	/**
	 * Reads the short ACK or NAK reply: three bytes, plus a fourth when the third is an escape,
	 * which means a stuffed sequence number. Any exception is logged and null is returned.
	 */
	private byte[] readAckOrNak( InputStream in ) throws Exception
	{
		byte[] ackornack = null;

		try
		{
			ByteBuffer buf = new ByteBuffer();
			int counter = 0;
			byte b = 0;

			if ( help )
			{
				Log.d(TAG,"inside in ACKrNAK: ");
			}

			do
			{
				synchronized ( in )
				{
					b = ( byte ) in.read();
					buf.appendByte( b );
					counter++;

					if ( counter == 3 && b == escapeByte )
					{
						b = ( byte ) in.read();
						buf.appendByte( b );
					}

					if ( counter == 3 )
					{
						break;
					}
				}
			}while ( true );

			ackornack = buf.getBuffer();

			if ( help )
			{
				Log.d(TAG,"ACKrNAK: " + HexString.bufferToHex( ackornack ) );
			}
			if ( ackornack.length == 0 )
				ackornack = null;
		}
		catch ( Exception e )
		{
			if ( help )
			{
				Log.d(TAG,"Exc in ACKrNAK: " + e );
			}
		}

		return ackornack;
	}

	/**
	 * Activation is checked in order: not demo-active gives FPS_ILLEGAL_LIBRARY, not fully active
	 * FPS_DEMO_VERSION, and a disabled peripheral FPS_INACTIVE_PERIPHERAL, each with null.
	 * pressMode 0 or 1 selects capture mode 0 or 3, and any other value gives ENROLL_FAILED. A
	 * reply with 0xFA at index 3 is still returned, with ENROLL_FAILED stored, and an exception
	 * returns an empty array with FAILURE stored.
	 */
	private byte[] captureEnrollTemplate( OutputStream out, InputStream in, int pressMode )
	{
		byte[] template;

		if ( !gSetup.isDemoActive() )
		{
			returnCode = FPS_ILLEGAL_LIBRARY;
			template = null;
		}
		else if ( !gSetup.isFullActive() )
		{
			returnCode = FPS_DEMO_VERSION;
			template = null;
		}
		else if ( !gSetup.isFpsEnabled() )
		{
			returnCode = FPS_INACTIVE_PERIPHERAL;
			template = null;
		}
		else
		{
			template = new byte[ 0 ];

			if ( ( pressMode == 0 ) || ( pressMode == 1 ) )
			{
				try
				{
					template = captureTemplateData( out, in, ( pressMode == 0 ) ? 0 : 3 );
					if ( template == null )
					{
						if( help ){
							Log.e(TAG,"Exception occoured in l_getFPTemplate ");
						}
						currentMode = CaptureMode.INVALID_MODE;
						returnCode = FAILURE;
						template = null;
					}
					else
					{
						if( help && template != null && template.length > 2)
							Log.d(TAG,"Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex( template, 0, 2 ) );
						String temp = HexString.bufferToHex( template, 3, 1 );
						if ( !temp.equalsIgnoreCase( "FA" ) )
						{
							if( help )
								Log.d(TAG,"Enroll FPS Success ");
						}
						else
						{
							if( help )
								Log.d(TAG,"Enroll FPS Failed ");
							returnCode = ENROLL_FAILED;
						}
					}
				}
				catch ( Exception e )
				{
					if( help )
						Log.d(TAG,"Exception in Capture " + e );
					returnCode = FAILURE;
				}
			}
			else
			{
				if( help )
					Log.d(TAG,"Enroll FPS Failed " );
				returnCode = ENROLL_FAILED;
				template = null;
			}
		}

		return template;
	}
	/**
	 * Reads the multi-packet reply to an image command, acknowledging each good frame. The image
	 * payload is assembled in responseBuffer while processPacket extracts the template into
	 * fpTemplate. It then returns the unstuffed saved frame on a device timeout, else the
	 * fpTemplate from bGetMinutiaeData, else the saved frame cut after its length-prefixed
	 * template. Any exception in the loop clears the captured state and returns null.
	 */
	private byte[] receiveResponseData( OutputStream out, InputStream in, CaptureMode responseMode ) throws Exception
	{
		boolean moreDataExpected = false;
		responseBuffer = new ByteBuffer();
		int noOfPackets = 0;
		int redundantDtaCheck = 0;
		retryCount = 0;

		++count;

		try
		{
			do
			{
				if ( help )
					Log.e(TAG,">>>>>>>>>>>>> Receiving DATA START ");

				byte[] buffer = readFrame( startByte, endByte, in );

				if ( buffer.length == 0 || buffer == null )
				{
					if ( help )
						Log.e(TAG,"NO DATA RECEIVED THROWING RUNTIME EXCEPTION ");

					throw new RuntimeException( "Not able to receive Response" );
				}
				if ( help )
					Log.d(TAG,">>>>>>>>>>>>> Received Data START\n"+ HexString.bufferToHex( buffer ) );
				if ( help )
					Log.e(TAG,">>>>>>>>>>>>> Received Data DONE");
				// Only the first long frame is kept for the parse after the loop, and later long
				// frames do not replace it, while short frames overwrite it every time.
				if ( buffer.length > 25 )
				{
					if ( redundantDtaCheck < 1 )
					{
						receivedData = buffer;
						redundantDtaCheck++;
					}
				}
				else
				{
					receivedData = buffer;
				}
				// Status frames: index 7 equal to 1 carries a finger position in index 10, and
				// 0x80 or 64 carries a quality byte there; both indexes are taken on the frame
				// while it is still stuffed.
				if ( buffer[ 7 ] == 1 )
				{
					fingerPosition = buffer[ 10 ];
				}
				else
				{
					if ( ( buffer[ 7 ] == ( byte ) 0x80 ) || ( buffer[ 7 ] == 64 ) )
					{
						qualityRaw = buffer[ 10 ];
						if ( help )
							Log.d(TAG,"print value of bytequality"+ qualityRaw );
						// Scales 0..255 to 0..100 with truncation: 204 gives 80, 128 gives 50 and
						// 255 gives 100.
						quality = ( int ) ( ( ( qualityRaw & 0xff ) / 255f ) * 100 );
					}
				}

				// Index 1 of the raw frame is the packet marker, not the sequence number; the
				// sequence number is the first byte of the unstuffed body.
				byte seqNum = buffer[ 1 ];
				// Drops the start byte, the marker and the two-byte escape-end trailer before
				// unstuffing, leaving the sequence number, the payload and two checksum bytes.
				byte[] stuffedBody = new byte[ buffer.length - 4 ];
				System.arraycopy( buffer, 2, stuffedBody, 0, stuffedBody.length );
				byte[] unStuffedData = unstuffBytes( stuffedBody );
				if ( help ){
					String data = HexString.bufferToHex( unStuffedData, 0, 5 );
					Log.d(TAG,"Unstuffed Response New : "+ data );
				}
				// The checksum covers only the payload, from index 1 to length-3, just as
				// buildFrame computes it for outgoing frames.
				byte[] calculatedCrc = new byte[ unStuffedData.length - 3 ];
				System.arraycopy( unStuffedData, 1, calculatedCrc, 0, calculatedCrc.length );
				calculatedCrc = computeCrc( calculatedCrc );
				if ( ( calculatedCrc[ 0 ] == unStuffedData[ unStuffedData.length - 2 ] ) && ( calculatedCrc[ 1 ] == unStuffedData[ unStuffedData.length - 1 ] ) )
				{
					// The ACK echoes this frame's own sequence number and goes out before the
					// payload is processed.
					sendAck( unStuffedData[ 0 ], out , in );
					retryCount = 0;
					if ( help )
					{
						Log.d(TAG,"CRC OK : <" + noOfPackets + "> Packet Over" );
					}

					byte packetId = unStuffedData[ 1 ];
					// moreDataExpected changes only on a good frame. After a checksum failure the
					// loop repeats or ends as the last good frame decided, so a bad first frame
					// ends the loop after its NAK.
					moreDataExpected = hasMorePackets( seqNum ) || packetId == finalPacketFlag;
					if ( help )
					{
						Log.i(TAG,"hasNextPacket: " + moreDataExpected );
					}
					byte[] cleaned = new byte[ unStuffedData.length - 3 ];
					System.arraycopy( unStuffedData, 1, cleaned, 0, cleaned.length );
					if ( seqNum != firstPacketId )
					{
						noOfPackets++;

						if ( help )
						{
							Log.d(TAG,"Packet : " + noOfPackets );
						}
						responseBuffer.appendBytes( cleaned );
						// For example, totalSize 2500 gives 3 expected packets.
						totalPackets = ( totalSize / 1024 ) + 1;
						packetIndex = noOfPackets;
					}
					else
					{
						// A first packet restarts the buffer, so a repeated first packet discards
						// everything gathered so far.
						noOfPackets = 1;
						responseBuffer = new ByteBuffer();

						if ( responseMode == CaptureMode.Wsq_Mode )
						{
							if( help )
								Log.e(TAG,">>>>> Modified for Wsq_Mode ");

							byte[] process = processPacket( cleaned, false, false );
							// In WSQ mode the first 24 bytes of what processPacket returns are
							// left out of the image data.
							byte[] tempOutput = new byte[ process.length - 24 ];
							System.arraycopy( process, 24, tempOutput, 0, tempOutput.length );

							responseBuffer.appendBytes( tempOutput );
						}
						else
						{
							if( help )
								Log.e(TAG,">>>>> Original Code");

							byte[] process = processPacket( cleaned, false, false );
							responseBuffer.appendBytes( process );
						}
					}
				}
				else
				{
					// Up to three NAKs in a row are sent; a fourth bad frame is acknowledged
					// anyway, its payload is dropped, and counting starts again.
					if ( retryCount >= 3 )
					{
						sendAck( unStuffedData[ 0 ], out, in );
						retryCount = 0;
					}
					else
					{
						sendNak( unStuffedData[ 0 ], out, in );
						retryCount++;
					}
					if ( help )
					{
						Log.d(TAG,"CRC Failed : " + noOfPackets );
					}
				}
			}
			while ( moreDataExpected );
			// asyncReady is cleared on every exit from the loop, so iGetCurrentFingerPosition
			// reports FAILURE until vSetAsyncInstance sets it again.
			asyncReady = false;

		}
		catch ( IOException e )
		{
			if( help )
			{
				Log.e(TAG,">>> >> > IOException in recvResponseData_new " + e );
				e.printStackTrace();
			}

			responseBuffer = new ByteBuffer();
			receivedData = null;
			fpTemplate = null;
			quality = 0;
			asyncReady = false;

			return null;
		}
		catch ( Exception e )
		{
			if( help )
			{
				Log.e(TAG,">>> >> > Exception in recvResponseData_new " + e );
				e.printStackTrace();
			}

			responseBuffer = new ByteBuffer();
			receivedData = null;
			fpTemplate = null;
			quality = 0;
			asyncReady = false;

			return null;
		}
		asyncReady = false;

		byte[] data = null;
		try
		{
			byte[] buffer = new byte[ receivedData.length ];
			System.arraycopy( receivedData, 0, buffer, 0, receivedData.length );
			data = unstuffBytes( buffer );
			String dta = HexString.bufferToHex( data, 0, 5 );
			if ( help )
			{
				Log.d(TAG,"<><><> <><> <> Data in resp: " + dta );
			}

			// The saved frame still starts with the start byte and marker, so the 05 00 FA timeout
			// pattern is looked for at indexes 4..6 of the unstuffed frame.
			if ( data != null && data[ 4 ] == 5 && data[ 5 ] == 0 && data[ 6 ] == ( byte ) 0xFA )
			{
				if ( help )
				{
					Log.e(TAG,">>> >> > Timeout has Occourred");
				}
				returnCode = TIME_OUT;
				return data;
			}
			else
			{
				// bGetMinutiaeData returns fpTemplate in the image modes, so a template found by
				// processPacket becomes the result; the call also repeats checkDevice.
				byte[] minutiae = bGetMinutiaeData();
				if ( data != null && minutiae != null )
				{
					if ( help )
					{
						Log.e(TAG,">>> >> > Just returning back");
					}
					return minutiae;
				}
				else
				{
					String var = HexString.bufferToHex( data, 0, 25 );
					// Offsets are counted in hex text, two characters per byte, and the marker is
					// 10 characters long. A marker found at character 14 gives (10 + 14) / 2 = 12,
					// the byte right after it, and when the marker is absent indexOf gives -1 and
					// the offset becomes 4.
					int currentOffSet = 10 + var.indexOf( "FFFFFFFF6E" );
					currentOffSet = currentOffSet / 2;
					if ( help )
					{
						Log.e(TAG,"Current offset 1 : " + currentOffSet );
						Log.e(TAG,"Current resp Length: " + data.length );
					}

					// The template length sits little-endian right after the marker, and the
					// result keeps everything through the end of the template; offset 12 with
					// length 524 keeps 12 + 2 + 524 = 538 bytes.
					int tplLen = parseLength( data, currentOffSet, false );
					if ( help )
					{
						String dta1 = HexString.bufferToHex( data, 0, currentOffSet );
						Log.d(TAG,"Current data at offset: " + dta1 );
					}
					currentOffSet += 2;
					currentOffSet += tplLen;
					if ( help )
					{
						Log.e(TAG,"Current offset 2 : " + currentOffSet );
					}

					if ( help )
					{
						String output = HexString.bufferToHex( data, 0, 7 );
						Log.d(TAG,"========\nFinal Packet Data upto offset : \n" + output );
					}
					// Goes through hex text and back to take the first currentOffSet bytes as a
					// new array.
					data = HexString.hexToBuffer( HexString.bufferToHex( data, 0, currentOffSet ) );
					if ( help )
					{
						Log.e(TAG,">>>>>>>>> Returning Template.......!");
					}
					return data;
				}
			}
		}
		catch ( Exception e )
		{
			if ( help )
			{
				Log.e(TAG,"Exception in parsing data recvResponseData_new : " + e );
			}
			if ( help )
			{
				e.printStackTrace();
			}

			// A parse failure clears the saved frame and returns null.
			responseBuffer = new ByteBuffer();
			receivedData = null;
			data = receivedData;
		}

		return data;
	}

	/**
	 * Frames the image request with the current sequence number, drains stale input, then sends it
	 * and reads the reply with receiveResponseData in the same mode. Returns null when the mode
	 * has no image command.
	 */
	private byte[] sendImageCommand( OutputStream out, InputStream in, CaptureMode capMode, byte bWSQCompressionRatio ) throws Exception
	{
		byte[] imgCmd = buildImageCommand( sequenceNumber, capMode, bWSQCompressionRatio );

		if ( imgCmd == null )
		{
			return null;
		}
		byte respData[];

		flushJunkData();
		if ( help )
			Log.e(TAG,">>> The Command is :\n" + HexString.bufferToHex( imgCmd ) );

		respData = sendPacketsWithMode( new byte[][]{imgCmd}, sequenceNumber, out, in, capMode );

		return respData;
	}

	/**
	 * Capture behind bFpsCapturePKMAT: accepts a finger count of 0 or 1 and a timeout of 0..120,
	 * writes the timeout into pkmatCommand, sends it and reads the reply through
	 * receivePkmatResponse. A reply with 0xFA at index 3 is a timeout. Replies over 500 bytes are
	 * cut to the 512 bytes starting at index 12, unless that copy throws, and the whole reply is
	 * returned otherwise.
	 */
	private byte[] captureTemplate( OutputStream out, InputStream in, FpsConfig fc )
	{

		if( help )
			Log.d(TAG,"bFPsCaptureTemplate ");

		boolean fingerCountValid = ( fc.getNoOfFinger() == 0 || fc.getNoOfFinger() == 1 );

		boolean timeoutValid = ( ( fc.getTimeOut() >= 0 ) && ( fc.getTimeOut() <= 120 ) );

		if( !( fingerCountValid && timeoutValid ) ){

			if( help )
				Log.d(TAG,"Parameter Error ");

			currentMode = CaptureMode.INVALID_MODE;
			returnCode = PARAMETER_ERROR;

			return null;
		}

		try {

			byte[] respData;
			// A finger count of 1 selects capture mode 3, so buildEnrollCommand writes 3 into byte
			// 7; a count of 0 makes it write 1.
			int capMode = 0;

			if( fc.getNoOfFinger() != 0 )
				capMode = 3;

			if( fc.getTimeOut() > 0 ){
				pkmatCommand[4] = fc.timeOut;
			}
			else{
				pkmatCommand[4] = 0;
			}

			currentMode = CaptureMode.Template_Mode;
			respData = getPkmatTemplate( out, in, capMode );

			if ( respData == null )
			{
				if ( help )
					Log.e(TAG,"Exception occoured in l_getFPTemplate ");

				responseBuffer = new ByteBuffer();
				currentMode = CaptureMode.INVALID_MODE;
				returnCode = FAILURE;

				return null;
			}
			else{

				if ( help && respData != null && respData.length > 2)
					Log.d(TAG,"Resp l_getFPTemplate Data is :\n"+ HexString.bufferToHex( respData, 0, 2 ) );

				// In both template paths, index 3 of the returned payload equal to 0xFA marks a
				// device timeout.
				String timeOut = HexString.bufferToHex( respData, 3, 1 );

				if ( timeOut.equalsIgnoreCase( "FA" ) ){
					if ( help )
						Log.d(TAG,"Enroll FPS Time out occured");

					currentMode = CaptureMode.INVALID_MODE;

					returnCode = TIME_OUT;

					return null;
				}
				else{
					if ( help )
						Log.d(TAG,"Enroll FPS Success");

					currentMode = CaptureMode.Template_Mode;
					returnCode = SUCCESS;
				}
			}

			try {

				byte[] temp1 = new byte[ 512 ];

				if( respData != null && respData.length > 500 ){

					System.arraycopy( respData, 12, temp1, 0, temp1.length );

					if( help )
						Log.d(TAG," PKMAT Capture" + HexString.bufferToHex( temp1 ) );

					returnCode = SUCCESS;
					return temp1;
				}
			}
			catch ( Exception e1 ) {
				if( help ){
					Log.d(TAG,"Exception in LAST" + e1 );
					e1.printStackTrace();
				}
			}

			returnCode = SUCCESS;
			return respData;
		} catch ( Exception e1 ) {

			if ( help )
				Log.d(TAG,"Exception in Capture " + e1 );
			currentMode = CaptureMode.INVALID_MODE ;
			returnCode = FAILURE;

			return null;
		}

	}

	/**
	 * Same packet loop as receiveResponse, but each payload goes to processPkmatPacket, which only
	 * records size and timeout status when verifyCmd is true. Returns packetData, the last
	 * non-first packet's payload; this loop leaves it untouched when only a first packet arrives.
	 */
	private byte[] receivePkmatResponse( OutputStream out , InputStream in , boolean verifyCmd ) throws Exception
	{
		byte[] result = null;

		if ( help )
			Log.d(TAG,"recvPKMATResponseData1");

		ByteBuffer rawResponseData = new ByteBuffer();
		retryCount = 0;
		byte[] validData;
		boolean moreDataExpected = false;
		int noOfPackets = 0;
		try
		{
			do
			{
				byte[] buffer = readFrame( startByte , endByte , in );
				if ( buffer.length == 0 || buffer == null )
				{
					throw new RuntimeException( "Not able to receive Sagem Response" );
				}

				if ( help )
					Log.d(TAG,"Got STX & ETX " );

				if ( help ) {
					Log.d(TAG,"recvPKMATResponseData1 Respnse " + HexString.bufferToHex( buffer ) );
				}

				if ( buffer[ 7 ] == 1 )
				{
					fingerPosition = buffer[ 10 ];
				}
				else if ( ( buffer[ 7 ] == ( byte ) 0x80 ) || ( buffer[ 7 ] == 64 ) )
				{
					qualityRaw = buffer[ 10 ];

					if( help )
						Log.d(TAG,"recvPKMATResponseData1 print value of bytequality"+ qualityRaw  );

					quality = ( int ) ( ( ( qualityRaw & 0xff ) / 255f ) * 100 );
				}
				byte seqNum = buffer[ 1 ];
				byte[] stuffedBody = new byte[ buffer.length - 4 ];

				System.arraycopy( buffer, 2, stuffedBody, 0, stuffedBody.length );
				validData = unstuffBytes( stuffedBody );

				byte[] calculatedCrc = new byte[ validData.length - 3 ];

				System.arraycopy( validData, 1, calculatedCrc, 0, calculatedCrc.length );
				calculatedCrc = computeCrc( calculatedCrc );

				if ( ( calculatedCrc[ 0 ] == validData[ validData.length - 2 ] ) && ( calculatedCrc[ 1 ] == validData[ validData.length - 1 ] ) )
				{
					sendAck( validData[ 0 ], out, in );
					retryCount = 0;
					if ( help )
						Log.d(TAG,"CRC OK : " + noOfPackets );

					byte packetId = validData[ 1 ];
					moreDataExpected = hasMorePackets( seqNum ) || packetId == finalPacketFlag;

					if ( packetId != finalPacketFlag )
					{

						byte[] cleaned = new byte[ validData.length - 3 ];
						System.arraycopy( validData, 1, cleaned, 0, cleaned.length );

						if ( seqNum != firstPacketId )
						{
							noOfPackets++;
							rawResponseData.appendBytes( cleaned );
							totalPackets = ( totalSize / 1024 ) + 1;
							packetIndex = noOfPackets;
							packetData = cleaned;

							if( help )
								Log.d(TAG,"Going via != FIRST_DATA_PACKET_ID");

							processPkmatPacket( cleaned, true, verifyCmd );
						}
						else
						{

							if( help )
								Log.d(TAG,"Going via packet = 1");

							byte[] process = processPkmatPacket( cleaned, true, verifyCmd );
							rawResponseData.appendBytes( process );
							noOfPackets = 1;
						}
					}
				}
				else
				{
					if ( retryCount >= 3 )
					{
						sendAck( validData[ 0 ], out, in );
						retryCount = 0;
					}
					else
					{
						sendNak( validData[ 0 ], out, in );
						retryCount++;
					}

					if ( help )
						Log.d(TAG,"CRC Failed : " + noOfPackets );
				}
			}
			while ( moreDataExpected );
			asyncReady = false;

			if ( help )
				Log.d(TAG,"recvResponse1 asyndata liblog1" + asyncReady );
		}
		catch ( Exception e )
		{
			if( help )
			{
				Log.e(TAG,">>> >> > IOException in l_recvResponseData1 " + e );
				e.printStackTrace();
			}

			receivedData = null;
			fpTemplate = null;

			quality = 0;
			asyncReady = false;

			// Any exception returns null, since result is still null here, and clears the
			// captured state.
			return result;
		}

		result = null;
		asyncReady = false;

		if ( help )
			Log.d(TAG,"recvResponse1 asyndata liblog2" + asyncReady );

		result = packetData;

		return result;
	}


	/**
	 * Writes command, then reads exactly repeats bytes when repeats is positive. With 0 it reads
	 * nothing and returns null, and write failures are logged rather than rethrown.
	 */
	private byte[] sendAndReceive( String displayMessage , byte[] command , byte repeats , OutputStream out, InputStream in )
	{
		ByteBuffer buffer = new ByteBuffer();
		byte[] response = null;

		try
		{
			out.write( command );
			out.flush();
			if ( help )
				Log.e(TAG,">>>>>>> Sent Length: " + command.length );
			if ( help )
				Log.e(TAG,"Sent data : " + HexString.bufferToHex( command ) );
			if ( repeats > 0 )
			{
				// The counter is a byte, so at most 127 bytes can be requested this way.
				for ( byte i = 0; i < repeats; i++ )
				{
					byte b = ( byte ) in.read();
					buffer.appendByte( b );
				}

				response = buffer.getBuffer();
				if ( help )
					Log.d(TAG,"Response: " + HexString.bufferToHex( response ) );
			}
			else
				if ( help ){
					Log.d(TAG,"Not reading any Response");
				}

		}
		catch ( IOException e )
		{
			if ( help )
			{
				Log.e(TAG,"...Exc in Sending: " + e );
			}
		}
		catch ( NumberFormatException nfe )
		{
			if ( help )
			{
				Log.e(TAG,"...no excep Exc in Sending: " + nfe );
			}
		}
		catch ( Exception e )
		{
			if ( help )
			{
				Log.e(TAG,"...Exception Caught " + e );
			}
		}

		return response;
	}

	/**
	 * Builds a complete template-verify frame: start byte, commandId, then the stuffed block and
	 * the escape-end trailer. The stuffed block is the sequence number, 0x20, a 2-byte length, an
	 * 8-byte header, the template records and two checksum bytes. Each record is a 6-byte header,
	 * a 2-byte little-endian length and the template, and the checksum covers everything after the
	 * sequence number.
	 */
	private byte[] buildVerifyCommand( Vector Templates , byte sequenceNumber , FpsConfig fc )
	{
		if ( help )
		{
			Log.d(TAG,"Inside verify FP ");
			Log.d(TAG,"v: " + Templates );
		}

		byte finalCommand[];

		byte fullPacketBody[][] = new byte[ Templates.size() ][];
		byte PacketHdr[] ;
		byte finTemplate[];
		// Header: timeout, 0, 5, 0, 0, 0x3F and the 2-byte length of a record. The length written
		// is that of the last record built in the loop, the only record when verifyTemplate calls
		// this.
		PacketHdr = new byte[ 8 ];

		PacketHdr[ 2 ] = (byte) 0x05;
		PacketHdr[ 5 ] = (byte) 0x3F;

		finTemplate = new byte[ 6 ];

		finTemplate[ 0 ] = 0x40;
		finTemplate[ 1 ] = 0x02;
		finTemplate[ 4 ] = 0x01;
		finTemplate[ 5 ] = 0x6E;
		finTemplate[3 ] = (byte) 0xFF;

		byte tempBytes[] = null;
		int totalLength = 0;

		for ( int i = 0; i < Templates.size(); i++ )
		{

			byte[] temp = ( byte[] ) Templates.elementAt( i );
			if ( help ){
				Log.d(TAG,"template is : " + HexString.bufferToHex( temp ) );
			}

			int sublen = temp.length;

			if ( help ){
				Log.d(TAG,"Int to Hex " + Integer.toHexString( temp.length ) );
			}

			if ( help ){
				Log.d(TAG,"template length is : " + sublen );
			}
			tempBytes = toLengthBytes( sublen, false );

			if ( help ){
				Log.d(TAG,"template size is : " + HexString.bufferToHex( tempBytes ) );
			}
			// Each record adds 8 bytes of header and length to the size of its template.
			totalLength += sublen + 8;

			fullPacketBody[ i ] = new byte[ sublen + 8 ];

			fullPacketBody[ i ][ 0 ] = finTemplate[ 0 ];
			fullPacketBody[ i ][ 1 ] = finTemplate[ 1 ];
			fullPacketBody[ i ][ 2 ] = finTemplate[ 2 ];
			fullPacketBody[ i ][ 3 ] = finTemplate[ 3 ];
			fullPacketBody[ i ][ 4 ] = finTemplate[ 4 ];
			fullPacketBody[ i ][ 5 ] = finTemplate[ 5 ];
			fullPacketBody[ i ][ 6 ] = tempBytes[ 0 ];
			fullPacketBody[ i ][ 7 ] = tempBytes[ 1 ];

			System.arraycopy( temp , 0 , fullPacketBody[i] , 8 , sublen );

			if ( help ){
				Log.d(TAG,"data in loop  is : " + HexString.bufferToHex( fullPacketBody [ i ] ) );
			}

			tempBytes = toLengthBytes( fullPacketBody[ i ].length, false );

			if ( help )
			{
				Log.d(TAG,"templatesize2  is : " + HexString.bufferToHex( tempBytes ) );
			}
		}

		PacketHdr[ 0 ] = fc.getTimeOut();
		if ( help )
			Log.d(TAG,"Verify time out is : "+ fc.getTimeOut() );

		PacketHdr[ 1 ] = (byte) 0x00;
		PacketHdr[ 6 ] = tempBytes[ 0 ];
		PacketHdr[ 7 ] = tempBytes[ 1 ];

		if ( help )
			Log.d(TAG,"ISOTemp loop  is : "+ HexString.bufferToHex( finTemplate ) );

		// The body length is the 8-byte header plus all records, taken high byte first and stored
		// low byte first at indexes 4 and 5. One 500-byte template gives 516 = 0x0204, stored as
		// 0x04, 0x02.
		byte totlen[] = toLengthBytes( PacketHdr.length + totalLength, true );
		if ( help )
			Log.d(TAG,"totlen  is : " + HexString.bufferToHex( totlen ) );

		// Room for 6 leading bytes, the 8-byte header, the records and 2 checksum bytes.
		finalCommand = new byte[ totalLength + 6 + 10 ];

		if ( help )
			Log.d(TAG,"findata  length is : " + finalCommand.length );

		finalCommand[ 0 ] = startByte;
		finalCommand[ 1 ] = commandId;
		finalCommand[ 2 ] = sequenceNumber;
		finalCommand[ 3 ] = (byte) 0x20;
		finalCommand[ 4] = totlen[ 1 ];
		finalCommand[ 5] = totlen[ 0 ];

		if ( help )
			Log.d(TAG,"HERD2  length is : "+ HexString.bufferToHex( PacketHdr ) );

		System.arraycopy( PacketHdr, 0, finalCommand, 6, PacketHdr.length );

		if ( help )
			Log.d(TAG,"findata  is : " + HexString.bufferToHex( finalCommand ) );

		// Records start after the 6 leading bytes and the 8-byte header.
		int index = 14;

		for ( int i = 0; i < Templates.size(); i++ )
		{
			System.arraycopy( fullPacketBody[ i ], 0, finalCommand, index, fullPacketBody[ i ].length );
			index += fullPacketBody[ i ].length;
		}

		if ( help )
			Log.d(TAG,"findata  is :" + HexString.bufferToHex( finalCommand ) );

		byte[] crc = null;
		// The checksum runs from index 3, the 0x20 byte, to the end of the records; with one
		// 500-byte template index is 522 and 519 bytes are summed.
		int tlen = index - 3;

		try
		{
			byte[] crcbuffer = new byte[ tlen ];
			System.arraycopy( finalCommand, 3, crcbuffer, 0, crcbuffer.length );
			crc = computeCrc( crcbuffer );
		}
		catch ( Exception e )
		{
			if ( help )
				Log.d(TAG,"Exc : "+ e );
			System.out.println( "Exc :" + e );
		}

		finalCommand[ index ] = crc[ 0 ];
		finalCommand[ index + 1 ] = crc[ 1 ];

		// Copies from index 2, so the stuffed block is the sequence number, the body and both
		// checksum bytes; the start byte and commandId are written again around it, unstuffed.
		byte[] buffer = new byte[ index ];
		System.arraycopy( finalCommand, 2, buffer, 0, buffer.length );

		byte[] responseData = stuffBytes( buffer );

		byte[] findata = new byte[ responseData.length + 4 ];
		System.arraycopy( responseData, 0, findata, 2, responseData.length );

		findata[ 0 ] = startByte;
		findata[ 1 ] = commandId;
		findata[ findata.length - 2 ] = escapeByte;
		findata[ findata.length - 1 ] = endByte;

		return findata;
	}

	/**
	 * Builds the verify frame with the current sequence number, drains input, then sends it and
	 * returns receiveResponse's result with template extraction skipped.
	 */
	private byte[] verifyTemplates( Vector templates , OutputStream out , InputStream in , FpsConfig fc) throws Exception
	{
		byte respData[];
		byte[] command = buildVerifyCommand( templates,
		                sequenceNumber, fc );

		flushJunkData();

		if ( help )
			Log.d(TAG,"Verify FP Command: " + HexString.bufferToHex( command ) );

		respData = sendPkmatPackets( new byte[][]{command}, sequenceNumber, out, in, true );
		return respData;
	}

	/**
	 * Wraps a payload as start byte, commandId, the stuffed block of sequence number, payload and
	 * checksum, then the escape-end trailer. The checksum covers only the payload, so a 22-byte
	 * payload free of 17, 19 and 27 gives a frame of 2 + 25 + 2 = 29 bytes.
	 */
	private byte[] buildFrame( byte[] input , byte sequenceNumber )
	{
		byte[] intermediate = new byte[ input.length + 3 ];
		intermediate[ 0 ] = sequenceNumber;
		System.arraycopy( input, 0, intermediate, 1, input.length );
		byte[] crc = computeCrc( input );
		intermediate[ intermediate.length - 2 ] = crc[ 0 ];
		intermediate[ intermediate.length - 1 ] = crc[ 1 ];
		intermediate = stuffBytes( intermediate );
		byte[] output = new byte[ intermediate.length + 2 + 2 ];
		output[ 0 ] = startByte;
		output[ 1 ] = commandId;
		System.arraycopy( intermediate, 0, output, 2, intermediate.length );
		output[ output.length - 2 ] = escapeByte;
		output[ output.length - 1 ] = endByte;

		return output;
	}

	/**
	 * Reads the announced size from bytes 1 and 2 and checks the timeout pattern. Unless
	 * pkmatVerify is set, it copies the 512 bytes after the 7-byte marker into fpTemplate and sets
	 * quality to -1. The buffer is always returned unchanged, and exceptions are only logged.
	 */
	private byte[] processPkmatPacket( byte[] buffer , boolean verifyFlag , boolean pkmatVerify )
	{
		try
		{
			// Byte 2 is placed before byte 1, so the size is little-endian: bytes 1 and 2 of 0xC4
			// and 0x09 give 0x09C4 = 2500.
			totalSize = Integer.parseInt( HexString.bufferToHex( new byte[]
			{ buffer[ 2 ], buffer[ 1 ] } ), 16 );
			if ( help )
				Log.d(TAG,"processPKMATPacket totalSize : " + totalSize );

			totalPackets = ( totalSize / 1024 ) + 1;
			packetIndex = 1;
			// Bytes 4..6 equal to 5, 0, 0xFA store TIME_OUT, and no template is extracted.
			if ( buffer != null && buffer[ 4 ] == 5 && buffer[ 5 ] == 0 && buffer[ 6 ] == ( byte ) 0xFA )
			{
				if ( help )
					Log.e(TAG,">>> >> processPKMATPacket > Timeout has Occourred");

				returnCode = TIME_OUT;
			}
			else if ( pkmatVerify )
			{
			}
			else
			{
				String var = HexString.bufferToHex( buffer, 0, 20 );
				// The marker is 14 hex characters (7 bytes), searched for in the first 20 bytes.
				// The offset points just past it, and becomes (14 - 1) / 2 = 6 when the marker is
				// absent.
				int currentOffSet = 14 + var.indexOf( "FFFFFFFF030002" );
				currentOffSet = currentOffSet / 2;
				if ( help )
					Log.d(TAG,"processPKMATPacket offset : "+ currentOffSet + ", Data Length: " + buffer.length );

				if ( help )
					Log.e(TAG,"processPKMATPacket Data Received at ZERO   : " + HexString.bufferToHex( buffer, 0, 25 ) );
				if ( help )
					Log.d(TAG,"processPKMATPacket Data at offset : " + HexString.bufferToHex( buffer, currentOffSet, 20 ) );

				fpTemplate = new byte[ 512 ];
				System.arraycopy( buffer, currentOffSet + 0, fpTemplate, 0, fpTemplate.length );
				if ( help )
					Log.e(TAG,"processPKMATPacket Current offset : "+ currentOffSet + ", fpTemplate Length : " + fpTemplate.length );

				if ( help )
					Log.d(TAG,"processPKMATPacket Current fpTemplate : " + HexString.bufferToHex( fpTemplate ) );

				String.format( "%X", fpTemplate[ 26 ] );
				// No quality is read from these templates, and -1 is what iGetCurrentFingerQuality
				// then reports.
				this.quality = -1;

				if ( help )
					Log.e(TAG,"processPKMATPacket Current Quality : NOT SUPPORTED" );
			}

		}
		catch ( Exception e )
		{
			if ( help )
			{
				Log.e(TAG,"processPKMATPacket Ignore Exception during verify template ");
				Log.d(TAG,"Exception in processPKMATPacket " + e );
				e.printStackTrace();
			}
		}

		return buffer;
	}

	/**
	 * Writes each pre-built frame and, when checkAck accepts the reply, reads the response with
	 * receiveEnrollData. The value from the last acknowledged frame is returned.
	 */
	private byte[] sendFpPackets( byte[][] dataToSend , byte sequenceNumber , OutputStream out , InputStream in ) throws Exception
	{
		lastResponse = null;
		for ( int i = 0; i < dataToSend.length; i++ )
		{
			if ( help )
			{
				Log.d(TAG,"resp12 and 13 ");
			}
			byte[] outputData = dataToSend[ i ];
			out.flush();

			if ( help ){
				Log.e(TAG,"SendFpPackets Command :\n" + HexString.bufferToHex( outputData ) );
			}

			out.write( outputData );

			// Without an ACK nothing is read, and null is returned.
			if ( checkAck( sequenceNumber, in ) )
			{
				lastResponse = receiveEnrollData( out , in );
			}
		}

		return lastResponse;
	}

	/**
	 * Same send-and-acknowledge loop as sendFpPackets, reading with receiveResponseData for the
	 * given mode.
	 */
	private byte[] sendPacketsWithMode( byte[][] dataToSend ,
			byte sequenceNumber , OutputStream out , InputStream in ,
			CaptureMode responseMode ) throws Exception
	{
		lastResponse = null;
		for ( int j = 0; j < dataToSend.length; j++ )
		{
			byte[] outputData = dataToSend[ j ];
			out.flush();

			out.write( outputData );
			// Emptied before reading, so bGetMinutiaeData sees a template only if this reply
			// supplied one.
			fpTemplate = new byte[ 0 ];
			if ( checkAck( sequenceNumber , in ) )
			{
				lastResponse = receiveResponseData( out , in , responseMode );
			}
		}
		return lastResponse;
	}

	/**
	 * Like sendFpPackets, but it waits 50 ms before each write and reads with receiveResponse,
	 * passing verifyMode on as the flag that skips template extraction.
	 */
	private byte[] sendPkmatPackets( byte[][] dataToSend , byte sequenceNumber , OutputStream out , InputStream in , boolean verifyMode ) throws Exception
	{
		lastResponse = null;
		for ( int j = 0; j < dataToSend.length; j++ )
		{
			if ( help )
				Log.e(TAG,"Packet i: " + j + "\n" + HexString.bufferToHex( dataToSend[ j ] ) );
			byte[] outputData = dataToSend[ j ];
			out.flush();

			SystemClock.sleep( 50L );

			out.write( outputData );

			if ( checkAck( sequenceNumber, in ) )
			{
				if ( help )
				{
					Log.d(TAG,"ack rcvd" );
				}
				lastResponse = receiveResponse( out , in , verifyMode );
			}
		}

		return lastResponse;
	}

	/**
	 * Same flow as captureCompressedImage for the uncompressed format: the timeout is checked and
	 * written into byte 4, the reply is copied into fpsCaptureData, and the template length or
	 * returnCode is returned.
	 */
	private int captureUncompressedImage( OutputStream out, InputStream in , byte[] fpsCaptureData , FpsConfig fc)
	{
		captureCompressed = false;

		boolean timeoutValid = ( fc.getTimeOut() >= 0 ) && ( fc.getTimeOut() <= 120 );

		if( !timeoutValid )
		{
			if ( help ){
				Log.d(TAG,"Parameter error");
			}

			currentMode = CaptureMode.INVALID_MODE;
			return PARAMETER_ERROR;
		}

		byte[] resBuf;

		try
		{
			if ( fc.getTimeOut() > 0 )
				imageCommand[ 4 ] = fc.timeOut;
			else
				imageCommand[ 4 ] = 0;

			currentMode = CaptureMode.Uncompressed_Mode ;
			resBuf = sendImageCommand( out , in , CaptureMode.Uncompressed_Mode , ( byte ) 0 );

			if ( resBuf == null ){
				if ( help )
					Log.e(TAG,"Exception occoured in uncmp l_getFpImage_new ");

				responseBuffer = new ByteBuffer();
				currentMode = CaptureMode.INVALID_MODE;

				return FAILURE;
			}
			else{
				if ( help && resBuf != null && resBuf.length > 7){
					Log.d(TAG,"Resp l_getFpImage_new Data is :\n" + HexString.bufferToHex( resBuf, 0, 7 ) );
				}

				String b6 = HexString.bufferToHex( resBuf , 6 , 1 );

				if ( help )
					Log.d( TAG, "Check 1 resp6 : " + b6 );

				String b4 = HexString.bufferToHex( resBuf , 4 , 3 );
				if ( help )
					Log.d(TAG,"Check 2 resp6 : " + b4 );

				if( b4.equalsIgnoreCase( "0500FA" ) ) {
					if ( help )
						Log.d(TAG,"Uncompressed Enroll FPS Timeout");

					responseBuffer = new ByteBuffer();
					currentMode = CaptureMode.INVALID_MODE;

					return TIME_OUT;
				}
				else{
					if ( help )
						Log.d(TAG,"Uncompressed Enroll FPS Success");

					currentMode = CaptureMode.Uncompressed_Mode ;
				}
			}
		}
		catch ( Exception e ){
			if ( help ){
				Log.d(TAG,"Exception occoured iGetUncmpImg  " + e );
				e.printStackTrace();
			}

			currentMode = CaptureMode.INVALID_MODE;
			return FAILURE;
		}

		try{
			// fpsCaptureData must hold the whole reply; a shorter array gives PARAMETER_ERROR.
			System.arraycopy( resBuf , 0 , fpsCaptureData , 0 , resBuf.length );
		}
		catch ( Exception e ){
			e.printStackTrace();

			if ( help )
				Log.d(TAG,"Parameter Error  ARRAY OUT BOUND");

			return PARAMETER_ERROR;
		}

		if( help )
			Log.d(TAG,"recv fpscapture"+HexString.bufferToHex( fpsCaptureData ,0, resBuf.length));

		byte minBuff[] = bGetMinutiaeData();

		if(minBuff != null && minBuff.length > 0){
			return minBuff.length;
		}

		return returnCode;
	}

	/**
	 * this function is used to verify a template against the given templates
	 *
	 * @param bCharData
	 * @param btmplist
	 * @return
	 */

	private int verifyMatchBytes( byte[] bCharData , byte[][] btmplist, OutputStream out, InputStream in )
	{
		// Unwraps the probe and each stored entry with extractTemplate before verifying; results
		// are mapped exactly as in verifyMatch.
		int returnValue = FAILURE;

		byte[][] copyTemplate = new byte[ btmplist.length ][];
		for ( int i = 0; i < copyTemplate.length; i++ )
			copyTemplate[ i ] = extractTemplate( btmplist[ i ] );

		returnValue = verifyAgainstTemplates( extractTemplate( bCharData ), copyTemplate, btmplist.length, out, in );
		if ( returnValue > 0 )
		{
			returnCode = SUCCESS;
			if( help )
				Log.d(TAG,"Verify Match Success ");
		}
		else if ( returnValue == 0 )
		{
			returnCode = VERIFYMATCH_INVALID_RESPONSE;
			if( help )
				Log.d(TAG,"Verify Match Failed ");
			returnValue = VERIFYMATCH_INVALID_RESPONSE;
		}
		else if ( returnValue == FAILURE )
		{
			returnCode = FAILURE;
			if( help )
				Log.d(TAG,"Invalid Response for Verify Match Operation ");
			returnValue = FAILURE;
		}
		else if ( returnValue == -2 )
		{
			returnCode = INVALID_OPERATION;
			if( help )
				Log.d(TAG,"Verify Match Invalid Operation");
			returnValue = FAILURE;
		}
		else if ( returnValue == -4 )
		{
			returnCode = TIME_OUT;
			if( help )
				Log.d(TAG,"Verify Match Operation timeout.....!");
			returnValue = TIME_OUT;
		}
		else
			returnValue = FAILURE;

		return returnValue;
	}

	/**
	 * this function is used to capture a live finger and verify it against
	 * the given minutiae templates
	 *
	 * @param btmplist
	 * @return
	 */
	private int captureAndVerifyMinutiae( byte[][] btmplist, OutputStream out, InputStream in )
	{
		// Like captureAndVerify, except the stored templates are sent as given, copied but not
		// unwrapped; only the live capture is unwrapped with extractTemplate.
		int returnValue = FAILURE;
		byte[][] copyTemplate = new byte[ btmplist.length ][];
		for ( int i = 0; i < copyTemplate.length; i++ )
			copyTemplate[ i ] = copyTemplate( btmplist[ i ] );
		byte[] template = captureEnrollTemplate( out , in , 0 );
		if ( template == null )
		{
			if( help )
				Log.e(TAG,"Comparision Template Capture Failed");
			returnValue = returnCode;
		}
		else
		{
			byte[] findTemplate = extractTemplate( template );
			returnValue = verifyAgainstTemplates( findTemplate, copyTemplate, btmplist.length, out, in );
			if ( returnValue > 0 )
			{
				returnCode = SUCCESS;
				if( help )
					Log.d(TAG,"Verify Match Success ");
			}
			else if ( returnValue == 0 )
			{
				returnCode = VERIFYMATCH_INVALID_RESPONSE;
				if( help )
					Log.d(TAG,"Verify Match Failed ");
				returnValue = VERIFYMATCH_INVALID_RESPONSE;
			}
			else if ( returnValue == FAILURE )
			{
				returnCode = FAILURE;
				if( help )
					Log.d(TAG,"Invalid Response for Verify Match Operation ");
				returnValue = FAILURE;
			}
			else if ( returnValue == -2 )
			{
				returnCode = INVALID_OPERATION;
				if( help )
					Log.d(TAG,"Verify Match Invalid Operation");
				returnValue = FAILURE;
			}
			else if ( returnValue == -4 )
			{
				returnCode = TIME_OUT;
				if( help )
					Log.d(TAG,"Verify Match Operation timeout.....!");
				returnValue = TIME_OUT;
			}
			else
				returnValue = FAILURE;
		}
		return returnValue;
	}

	/**
	 * Rejects a frame by writing the short packet from buildNakPacket with that frame's sequence
	 * number, after a flush.
	 */
	private void sendNak( byte sequenceNumber , OutputStream out , InputStream in ) throws Exception
	{

		byte[] nak = buildNakPacket( sequenceNumber );
		out.flush();
		out.write( nak );
	}

	/**
	 * Same shape as buildShortPacket, with 100 in place of 98.
	 */
	private byte[] buildNakPacket( byte sequenceNumber )
	                throws Exception
	{
		byte[] seqNumArray = stuffSingleByte( sequenceNumber );
		byte[] crcBuffer = new byte[ seqNumArray.length + 2 ];
		crcBuffer[ 0 ] = startByte;
		crcBuffer[ 1 ] = 100;
		System.arraycopy( seqNumArray, 0, crcBuffer, 2, seqNumArray.length );
		byte[] outputData = crcBuffer;
		return outputData;
	}

	/**
	 * Sets byte 7 of the shared pkmatCommand to 1 for mode 0 and 3 for any other mode, then frames
	 * it with the timeout that captureTemplate already wrote into byte 4.
	 */
	private byte[] buildEnrollCommand( byte sequenceNumber , int captureMode )
	{
		if ( captureMode == 0 )
		{
			pkmatCommand[ 7 ] = 0x01;
		}
		else
		{
			pkmatCommand[ 7 ] = 0x03;
		}
		byte[] outputData = buildFrame( pkmatCommand,
		                sequenceNumber );
		return outputData;
	}

	/**
	 * Frames the template command, drains input, sends it and returns receiveResponse's result
	 * with template extraction enabled (verify flag false).
	 */
	private byte[] captureTemplateData( OutputStream out , InputStream in , int captureMode ) throws Exception
	{

		byte respData[];
		byte[] command = buildTemplateCommand( sequenceNumber , captureMode );

		flushJunkData();

		if ( help )
			Log.e(TAG,"Command is : " + HexString.bufferToHex( command ) );

		respData = sendPkmatPackets( new byte[][]{command}, sequenceNumber, out, in, false );

		return respData;
	}

	/**
	 * Capture behind bFpsCaptureTemplate and, through it, bFpsCaptureMinutiae. It makes the same
	 * checks as captureTemplate, puts the timeout into templateCommand and returns the reply
	 * whole; 0xFA at index 3 gives TIME_OUT and null.
	 */
	private byte[] captureTemplateResult( OutputStream out, InputStream in, FpsConfig fc )
	{
		if( help )
			Log.d(TAG,"bFPsCaptureTemplate ");

		boolean fingerCountValid = ( fc.getNoOfFinger() == 0 || fc.getNoOfFinger() == 1 );
		boolean timeoutValid = ( ( fc.getTimeOut() >= 0 ) && ( fc.getTimeOut() <= 120 ) );

		if( !( fingerCountValid && timeoutValid ) ){
			if( help )
				Log.d(TAG,"Parameter Error ");

			currentMode = CaptureMode.INVALID_MODE;
			returnCode = PARAMETER_ERROR;

			return null;
		}

		try {

			byte[] respData;
			int capMode = 0;

			if( fc.getNoOfFinger() != 0 )
				capMode = 3;

			if( fc.getTimeOut() > 0 ){
				templateCommand[4] = fc.timeOut;
			}
			else{
				templateCommand[4] = 0;
			}

			currentMode = CaptureMode.Template_Mode;

			respData = captureTemplateData( out, in, capMode );

			if ( respData == null ) {

				if ( help )
					Log.e(TAG,"Exception occoured in l_getFPTemplate ");

				responseBuffer = new ByteBuffer();

				currentMode = CaptureMode.INVALID_MODE;
				returnCode = FAILURE;

				return null;
			}
			else {

				if ( help && respData != null && respData.length > 2){
					Log.d(TAG,"Resp l_getFPTemplate Data is :\n"+ HexString.bufferToHex( respData, 0, 2 ) );
				}

				String timeOut = HexString.bufferToHex( respData, 3, 1 );

				if ( timeOut.equalsIgnoreCase( "FA" ) ) {
					if ( help ){
						Log.d(TAG,"Enroll FPS Time out occured");
					}

					currentMode = CaptureMode.INVALID_MODE;

					returnCode = TIME_OUT;
					return null;
				}
				else{

					if ( help )
						Log.d(TAG,"Enroll FPS Success");

					currentMode = CaptureMode.Template_Mode;
					returnCode = SUCCESS;
				}
			}

			if( help )
				Log.d(TAG,"Recv fpscapture"+HexString.bufferToHex( respData ));

			returnCode = SUCCESS;

			return respData;
		}
		catch ( Exception e ) {
			if ( help )
				Log.d(TAG,"Exception in Capture " + e );

			currentMode = CaptureMode.INVALID_MODE ;
			returnCode = FAILURE;

			return null;
		}
	}

	/**
	 * Packet loop for template and verify replies. Each frame is unstuffed, checksummed and ACKed
	 * or NAKed, and its payload goes to processPacket with responseFlag true, which updates
	 * fpTemplate and quality but returns the buffer unchanged. pkAutoCapVer true skips the
	 * extraction.
	 */
	private byte[] receiveResponse( OutputStream out , InputStream in , boolean pkAutoCapVer ) throws Exception
	{
		byte[] result = null;
		ByteBuffer rawResponseData = new ByteBuffer();
		retryCount = 0;
		byte[] validData;
		boolean moreDataExpected = false;
		int noOfPackets = 0;

		try
		{
			do
			{
				byte[] buffer = readFrame( startByte , endByte , in );

				if ( buffer.length == 0 || buffer == null )
					throw new RuntimeException("Not able to receive Sagem Response");

				if ( help )
					Log.d(TAG,"Got STX & ETX ");
				if ( help )
					Log.d(TAG,"Respnse " + HexString.bufferToHex( buffer ) );

				if ( buffer[ 7 ] == 1 )
				{
					fingerPosition = buffer[ 10 ];
				}
				else if ( ( buffer[ 7 ] == ( byte ) 0x80 ) ||
				                ( buffer[ 7 ] == 64 ) )
				{
					qualityRaw = buffer[ 10 ];

					if ( help )
						Log.d(TAG,"print value of bytequality" + qualityRaw );

					quality = (int) ( ( ( qualityRaw & 0xff ) / 255f ) * 100 );
				}

				byte seqNum = buffer[ 1 ];
				byte[] frameBody = new byte[ buffer.length - 4 ];
				System.arraycopy( buffer, 2, frameBody, 0, frameBody.length );

				validData = unstuffBytes( frameBody );
				byte[] calculatedCrc = new byte[ validData.length - 3 ];

				System.arraycopy( validData, 1, calculatedCrc, 0, calculatedCrc.length );

				calculatedCrc = computeCrc( calculatedCrc );
				if ( ( calculatedCrc[ 0 ] == validData[ validData.length - 2 ] )
				                && ( calculatedCrc[ 1 ] == validData[ validData.length - 1 ] ) )
				{
					sendAck( validData[ 0 ], out, in );
					retryCount = 0;

					if ( help )
						Log.d(TAG,"CRC OK : " + noOfPackets );

					byte packetId = validData[ 1 ];
					moreDataExpected = hasMorePackets( seqNum ) || packetId == finalPacketFlag;

					if ( packetId != finalPacketFlag )
					{

						byte[] cleaned = new byte[ validData.length - 3 ];
						System.arraycopy( validData, 1, cleaned, 0, cleaned.length );
						if ( seqNum != firstPacketId )
						{
							noOfPackets++;
							rawResponseData.appendBytes( cleaned );
							totalPackets = ( totalSize / 1024 ) + 1;
							packetIndex = noOfPackets;
							packetData = cleaned;

							// Called for its effect on totalSize, fpTemplate and quality; the
							// returned buffer is not used.
							processPacket( cleaned, true, pkAutoCapVer );
						}
						else
						{
							byte[] process = processPacket( cleaned, true, pkAutoCapVer );

							rawResponseData.appendBytes( process );
							noOfPackets = 1;
						}
					}
				}
				else
				{
					if ( retryCount >= 3 )
					{
						sendAck( validData[ 0 ], out, in );
						retryCount = 0;
					}
					else
					{
						sendNak( validData[ 0 ], out, in );
						retryCount++;
					}

					if ( help )
						Log.d(TAG,"CRC Failed : " + noOfPackets );
				}
			}
			while ( moreDataExpected );
			asyncReady = false;

			if ( help )
				Log.d(TAG,"recvResponse1 asyndata liblog1" + asyncReady );
		}
		catch ( Exception e )
		{

			if( help )
			{
				Log.e(TAG,">>> >> > IOException in l_recvResponseData1 " + e );
				e.printStackTrace();
			}

			receivedData = null;
			fpTemplate = null;
			quality = 0;
			asyncReady = false;

			return result;
		}

		result = null;
		asyncReady = false;

		if ( help )
			Log.d(TAG,"recvResponse1 asyndata liblog2" + asyncReady );

		// packetData is set only for non-first packets, so a reply made of a single first packet
		// returns whatever an earlier exchange left there.
		result = packetData;

		return result;
	}

	/**
	 * Builds the PKMAT verify frame with the current sequence number, drains input, then sends it
	 * through verifyMatchOrPackets with extraction skipped.
	 */
	private byte[] verifyPkmatTemplates( Vector Templates, OutputStream out, InputStream in, FpsConfig fc ) throws Exception
	{
		byte respData[];
		byte[] command = buildVerifyPkmatCommand( Templates, sequenceNumber, fc );

		flushJunkData();

		if ( help )
			Log.d(TAG,"Verify PKMAT FP Command: " + HexString.bufferToHex( command ) );

		respData = verifyMatchOrPackets( new byte[][]{command}, sequenceNumber, out, in, true );

		return respData;
	}
	/**
	 * Builds a PKMAT verify frame from an 11-byte header, with the timeout at index 3, followed by
	 * the template bytes, without per-template records. Only the last element of Templates is
	 * used. The checksum covers header and template, and the stuffed block is sequence number,
	 * header, template and checksum.
	 */
	private byte[] buildVerifyPkmatCommand( Vector Templates , byte sequenceNumber , FpsConfig fc )
	{
		if ( help )
			Log.d(TAG,"Inside getVerifyPKMATCommand FP ");

		byte finalCommand[];
		byte PacketHdr[];
		byte fullPacketBody[] = null;
		byte temp[];
		PacketHdr = new byte[ 11 ];
		PacketHdr[ 0 ] = 0x20;
		PacketHdr[ 1 ] = 0x08;
		PacketHdr[ 2 ] = 0x02;
		PacketHdr[ 5 ] = 0x05;
		PacketHdr[ 8 ] = 0x35;
		PacketHdr[ 10 ] = 0x02;
		PacketHdr[3] = fc.getTimeOut();
		for ( int i = 0; i < Templates.size(); i++ )
		{
			temp = ( byte[] ) Templates.elementAt( i );
			if ( help )
				Log.d(TAG,"template is : "+ HexString.bufferToHex( temp ) );
			fullPacketBody = temp;
		}

		// 3 leading bytes, the 11-byte header, the template and 2 checksum bytes; a 512-byte
		// template gives 528.
		finalCommand = new byte[ PacketHdr.length + 3 + fullPacketBody.length + 2  ];
		finalCommand[ 0 ] = startByte;
		finalCommand[ 1 ] = commandId;
		finalCommand[ 2 ] = sequenceNumber;
		System.arraycopy( PacketHdr, 0, finalCommand, 3, PacketHdr.length );
		System.arraycopy( fullPacketBody, 0, finalCommand, 3 + PacketHdr.length, fullPacketBody.length );
		int noOfBytesToCRC = 3 + PacketHdr.length + fullPacketBody.length;

		if ( help )
			Log.e(TAG," >> FinalData  is :" + HexString.bufferToHex( finalCommand ) );

		byte[] crc = null;
		int tlen = noOfBytesToCRC - 3;

		try
		{
			byte[] crcbuffer = new byte[ tlen ];
			System.arraycopy( finalCommand, 3, crcbuffer, 0, crcbuffer.length );
			crc = computeCrc( crcbuffer );
		}
		catch ( Exception e )
		{
			if ( help )
				Log.d(TAG,"Exc : "+ e );
			System.out.println( "Exc :" + e );
		}

		finalCommand[ noOfBytesToCRC ] = crc[ 0 ];
		finalCommand[ noOfBytesToCRC + 1 ] = crc[ 1 ];

		byte[] buffer = new byte[ noOfBytesToCRC ];

		System.arraycopy( finalCommand, 2, buffer, 0, buffer.length );
		byte[] responseData = stuffBytes( buffer );

		byte[] findata = new byte[ responseData.length + 4 ];

		System.arraycopy( responseData, 0, findata, 2, responseData.length );

		findata[ 0 ] = startByte;
		findata[ 1 ] = commandId;
		findata[ findata.length - 2 ] = escapeByte;
		findata[ findata.length - 1 ] = endByte;

		return findata;
	}

	/**
	 * Parses the first packet of a reply: it stores the announced size, checks for 05 00 FA, and
	 * unless pkmatVerifyFlag is set, finds the marker and copies the length-prefixed template into
	 * fpTemplate. Quality is then taken from the template's byte 26. With responseFlag false it
	 * returns only the bytes after the template and a short gap; otherwise, or after any
	 * exception, it returns the buffer as given.
	 */
	private byte[] processPacket( byte[] buffer , boolean responseFlag , boolean pkmatVerifyFlag )
	{
		try
		{

			totalSize = Integer.parseInt( HexString.bufferToHex( new byte[]
					{ buffer[ 2 ], buffer[ 1 ] } ), 16 );

			if ( help )
				Log.d(TAG,"ProcessPacket totalSize : " + totalSize );

			totalPackets = ( totalSize / 1024 ) + 1;
			packetIndex = 1;
			byte[] data = null;

			if ( buffer != null && buffer[ 4 ] == 5 && buffer[ 5 ] == 0 && buffer[ 6 ] == ( byte ) 0xFA )
			{
				if ( help )
					Log.e(TAG,">>> >> processPacket > Timeout has Occourred");

				returnCode = TIME_OUT;
			}
			else if ( pkmatVerifyFlag )
			{

			}
			else
			{
				String var = HexString.bufferToHex( buffer, 0, 20 );
				int currentOffSet = 10 + var.indexOf( "FFFFFFFF6E" );
				currentOffSet = currentOffSet / 2;
				if ( help )
					Log.e(TAG,"ProcessPacket offset : "+ currentOffSet );
				if ( help )
					Log.e(TAG,"ProcessPacket Data Length: " + buffer.length );
				if ( help )
					Log.e(TAG,"ProcessPacket Data Received at ZERO   : "+ HexString.bufferToHex( buffer ) );
				if ( help )
					Log.d(TAG,"ProcessPacket Data at offset : " +HexString.bufferToHex( buffer, currentOffSet, 20 ) );

				// The length is little-endian in the two bytes after the marker, and the template
				// follows right after it.
				fpTemplate = new byte[ parseLength( buffer, currentOffSet, false ) ];
				currentOffSet += 2;
				System.arraycopy( buffer, currentOffSet + 0, fpTemplate, 0, fpTemplate.length );
				if ( help )
					Log.e(TAG,"ProcessPacket Current offset : "+ currentOffSet );
				if ( help )
					Log.e(TAG,"ProcessPacket Current fpTemplate Length : " + fpTemplate.length );
				if ( help )
					Log.d(TAG,"ProcessPacket Current fpTemplate : " + HexString.bufferToHex( fpTemplate ) );

				String quality = String.format( "%X", fpTemplate[ 26 ] );
				// Taken as an unsigned byte. The receive loops overwrite it with a 0..100 value
				// when a status frame arrives.
				this.quality = fpTemplate[ 26 ] & 0xff;

				if ( !responseFlag )
				{
					if ( help )
						Log.e(TAG,"ProcessPacket Current Quality : " + quality + ", Val: " + fpTemplate[ 26 ] );
					currentOffSet = currentOffSet + fpTemplate.length;

					// After the template, 7 bytes are skipped when the bytes at +7 and +8 are 0
					// and 10, otherwise 3; the rest of the packet is returned as image data.
					if ( ( buffer[ currentOffSet + 7 ] == 0 )
					                && ( buffer[ currentOffSet + 8 ] == 10 ) )
					{
						currentOffSet += 7;
					}
					else
					{
						currentOffSet += 3;
					}

					byte[] header = new byte[ 12 ];
					System.arraycopy( buffer, currentOffSet, header, 0, header.length );
					data = new byte[ buffer.length - currentOffSet ];
					System.arraycopy( buffer, currentOffSet, data, 0, data.length );
					buffer = data;
				}

			}

		}
		catch ( Exception e )
		{
			if ( help )
				Log.e(TAG,"Ignore Exception during verify template ");
			if ( help )
				Log.e(TAG,"Exception in ProcessPacket " + e );
			if ( help )
				e.printStackTrace();
		}

		return buffer;
	}

	/**
	 * Like sendPkmatPackets, but reads with receivePkmatResponse so each payload goes through
	 * processPkmatPacket; both PKMAT capture and PKMAT verify use it.
	 */
	private byte[] verifyMatchOrPackets( byte[][] dataToSend, byte sequenceNumber, OutputStream out, InputStream in, boolean match_verify )
	                throws Exception
	{
		lastResponse = null;
		for ( int i = 0; i < dataToSend.length; i++ )
		{
			if ( help )
				Log.e(TAG,"sendPKMATFPPackets1 Packet i: " + i + "\n" + HexString.bufferToHex( dataToSend[ i ] ) );
			byte[] outputData = dataToSend[ i ];
			out.flush();

			SystemClock.sleep( 50L );

			out.write( outputData );

			if ( checkAck( sequenceNumber, in ) )
			{
				if ( help )
				{
					Log.d(TAG,"sendPKMATFPPackets1 ack rcvd" );
				}
				lastResponse = receivePkmatResponse( out, in, match_verify );
			}
		}

		return lastResponse;
	}

	/**
	 * Expects fpsVerifyData as 10 leading bytes, a little-endian length at 10..11 and the template
	 * from 12, the layout iFpsVerifyMinutiae builds. The template is sent through
	 * buildVerifyCommand. Index 3 of the reply equal to 0xFA gives TIME_OUT, index 4 equal to 1
	 * gives SUCCESS, and anything else FAILURE.
	 */
	private int verifyTemplate( OutputStream out, InputStream in, byte[] fpsVerifyData, FpsConfig fc )
	{
		int returnValue = SUCCESS;

		boolean timeoutValid = ( fc.getTimeOut() >= 0 ) && ( fc.getTimeOut() <= 120 );

		if( !timeoutValid ){
			return PARAMETER_ERROR;
		}
		else{
			try{
				if ( help ){
					Log.d(TAG,"fpdata is : " + HexString.bufferToHex( fpsVerifyData ) );
				}

				byte[] respData;
				int length = parseLength( fpsVerifyData, 10, false );
				if ( help ){
					Log.d(TAG,"Length is " + length );
				}

				byte[] template = new byte[ length ];
				System.arraycopy( fpsVerifyData, 12, template, 0, length );

				if ( help ){
					Log.d(TAG,"Template: " + HexString.bufferToHex( template ) );
				}

				Vector vector = new Vector();
				vector.addElement( template );

				respData = verifyTemplates( vector , out, in, fc );

				if ( respData == null ){

					if ( help )
						Log.e(TAG,"Exception occoured in l_getFPTemplate ");

					responseBuffer = new ByteBuffer();

					currentMode = CaptureMode.INVALID_MODE;
					returnCode = FAILURE;

					return FAILURE;
				}
				else{
					if ( help && respData != null && respData.length > 2){
						Log.d(TAG,"Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex( respData, 0, 2 ) );
					}

					boolean matched;
					delay( 500 );

					// Index 3 of the payload from receiveResponse is checked for 0xFA before the
					// match flag at index 4.
					if ( respData[ 3 ] == ( byte ) 0xFA )
					{
						returnCode = TIME_OUT;
						returnValue = TIME_OUT;
						return returnValue;
					}

					if ( respData != null && respData.length > 4 )
					{
						matched = ( respData[ 4 ] == 1 );
					}
					else
					{
						matched = false;
					}

					if ( matched )
					{
						if ( help )
							Log.d(TAG,"Verify FPS Success ");
						returnCode = SUCCESS;
						returnValue = SUCCESS;
					}
					else
					{
						if( help )
							Log.d(TAG,"Verify FPS Failed ");
						returnCode = FAILURE;
						returnValue = FAILURE;
					}
				}
			}
			catch ( Exception e ){
				if ( help )
					Log.d(TAG,"" + e );
				returnCode = FAILURE;
				returnValue = FAILURE;
			}

		}

		return returnValue;
	}

	/**
	 * Task that ends a flush: it interrupts and releases the drainer and sets flushFinished, which
	 * stops the drainer loop and lets flushJunkData stop waiting.
	 */
	private TimerTask createTimeoutTask()
	{
		return new TimerTask()
		{
			@Override
			public void run()
			{
				// The interrupt alone does not stop the drainer, because SystemClock.sleep ignores
				// it; the flushFinished flag is what ends the drainer's loop.
				drainer.setUncaughtExceptionHandler( null );
				drainer.interrupt();
				drainer = null;
				flushFinished = true;
			}
		};
	}

	/**
	 * Used for the sequence number in short replies: 19 becomes 27, 20, while values other than
	 * 17, 19 and 27 stay a single byte.
	 */
	private static byte[] stuffSingleByte( byte b )
	{
		byte[] input = new byte[ 1 ];
		input[ 0 ] = b;

		return stuffBytes( input );
	}

	/**
	 * Frames the PKMAT enrol command for the given mode, drains input, then sends it and reads the
	 * reply with extraction enabled.
	 */
	private byte[] getPkmatTemplate( OutputStream out , InputStream in , int mode ) throws Exception
	{
		byte respData[];
		byte[] command = buildEnrollCommand( sequenceNumber, mode );

		flushJunkData();

		if ( help ){
			Log.e(TAG,"getPKMATTemplate Command is:\n" + HexString.bufferToHex( command ) );
		}

		respData = verifyMatchOrPackets( new byte[][]{command}, sequenceNumber,
		                out, in, false );

		return respData;
	}

	/**
	 * Returns a new array holding the same bytes, without unwrapping.
	 */
	private byte[] copyTemplate( byte[] template )
	{
		int length = template.length;
		byte[] output = new byte[ length ];
		System.arraycopy( template, 0, output, 0, length );
		if ( help )
			Log.d(TAG,"Template: " + HexString.bufferToHex( output ) );

		return output;
	}

	/**
	 * Sends bFpdata without unwrapping through buildVerifyPkmatCommand, and reads the reply as
	 * verifyTemplate does.
	 */
	private int verifyPkmatFpPackets( OutputStream out , InputStream in , byte[] fpsVerifyData , FpsConfig fc)
	{
		int returnValue = SUCCESS;

		boolean  timeoutValid = ( fc.getTimeOut() >= 0 ) && ( fc.getTimeOut() <= 120 );
		if( !timeoutValid ){
			return PARAMETER_ERROR;
		}
		else{
			try {

				if ( help ){
					Log.d(TAG,"iFpsVerifyPKMAT fpdata is : " + HexString.bufferToHex( fpsVerifyData ) );
				}

				byte[] respData;
				Vector vector = new Vector();
				vector.addElement( fpsVerifyData );

				respData = verifyPkmatTemplates( vector , out , in , fc );
				if ( respData == null )
				{
					if ( help )
						Log.e(TAG,"iFpsVerifyPKMAT Exception occoured in l_getFPTemplate ");

					responseBuffer = new ByteBuffer();

					currentMode = CaptureMode.INVALID_MODE;
					returnCode = FAILURE;

					return FAILURE;
				}
				else
				{
					if ( help && respData != null && respData.length > 2)
						Log.e(TAG,"Resp l_getPKMATFPTemplate Data is :\n" + HexString.bufferToHex( respData, 0, 2 ) );

					boolean matched;

					delay( 500 );

					if ( respData[ 3 ] == ( byte ) 0xFA )
					{
						returnCode = TIME_OUT;
						returnValue = TIME_OUT;
						return returnValue;
					}

					if ( respData != null && respData.length > 4 )
					{
						matched = ( respData[ 4 ] == 1 );
					}
					else
					{
						matched = false;
					}

					if ( matched )
					{
						if ( help )
							Log.d(TAG,"Verify FPS Success ");
						returnCode = SUCCESS;
						returnValue = SUCCESS;
					}
					else
					{
						if( help )
							Log.d(TAG,"Verify FPS Failed ");
						returnCode = FAILURE;
						returnValue = FAILURE;
					}
				}
			}
			catch ( Exception e )
			{
				if ( help )
					Log.d(TAG,"" + e );
				returnCode = FAILURE;
				returnValue = FAILURE;
			}
		}

		return returnValue;
	}

	/**
	 * Starts a fresh drainer thread and schedules createTimeoutTask to run after flushDelay ms;
	 * any failure stores FAILURE.
	 */
	private void startFlushTimer()
	{
		try
		{
			drainer = new InputDrainer();
			drainer.start();
			flushTimer = new Timer();
			flushTask = createTimeoutTask();
			flushTimer.schedule( flushTask, flushDelay );
		}
		catch ( Exception e )
		{
			returnCode = FAILURE;
		}
	}

	/**
	 * Returns true for every marker except continueFlagA and continueFlagB, so firstPacketId, for
	 * example, keeps the loop going.
	 */
	private static boolean hasMorePackets( byte sequence )
	{
		return ( sequence != continueFlagA ) && ( sequence != continueFlagB );
	}

	/**
	 * Unwraps a template whose little-endian length sits at bytes 10..11 and whose data starts at
	 * byte 12; a length of 0x01F4 copies 500 bytes. Input shorter than that throws.
	 */
	private byte[] extractTemplate( byte[] fpsVerifyData )
	{
		int length = parseLength( fpsVerifyData, 10, false );
		if ( help )
			Log.d(TAG,"Length is " + length );
		byte[] template = new byte[ length ];
		System.arraycopy( fpsVerifyData, 12, template, 0, length );

		if ( help )
			Log.d(TAG,"Template: " + HexString.bufferToHex( template ) );

		return template;
	}

	/**
	 * Stops the drainer and cancels the timer when the timer task has not already done so, then
	 * marks the flush finished.
	 */
	private void stopFlushTimer()
	{
		try
		{
			// The timeout task may already have stopped the drainer, and a second call finds the
			// timer gone too.
			if ( drainer != null )
				drainer.interrupt();
			drainer = null;
			if ( flushTimer != null )
				flushTimer.cancel();
			flushTask = null;

			flushTimer = null;
			drainer = null;
			flushFinished = true;
		}
		catch ( Exception e )
		{
			returnCode = FAILURE;
		}
	}

	/**
	 * Same ACK/NAK and marker handling as receiveResponse. Only the first packet goes through
	 * processPacket in image mode, which updates totalSize, fpTemplate and quality.
	 */
	private byte[] receiveEnrollData( OutputStream out , InputStream in ) throws Exception
	{
		byte[] stuffedBody;
		byte[] buffer;
		ByteBuffer rawResponseData = new ByteBuffer();
		boolean moreDataExpected = false;
		int noOfPackets = 0;
		retryCount = 0;

		try
		{
			do
			{
				buffer = readFrame( startByte,
				                endByte, in );

				if ( buffer.length == 0 || buffer == null )
				{
					throw new RuntimeException(
					                "Not able to receive Sagem Response" );
				}
				if ( help )
					Log.d(TAG,"Got STX & ETX " );
				if ( help )
					Log.d(TAG,"Respnse " + HexString.bufferToHex( buffer ) );

				byte seqNum = buffer[ 1 ];
				stuffedBody = new byte[ buffer.length - 4 ];
				System.arraycopy( buffer, 2, stuffedBody, 0,
				                stuffedBody.length );
				byte[] validData = unstuffBytes( stuffedBody );
				byte[] calculatedCrc = new byte[ validData.length - 3 ];
				System.arraycopy( validData, 1, calculatedCrc, 0,
				                calculatedCrc.length );
				calculatedCrc = computeCrc( calculatedCrc );
				if ( ( calculatedCrc[ 0 ] == validData[ validData.length - 2 ] )
				                && ( calculatedCrc[ 1 ] == validData[ validData.length - 1 ] ) )
				{
					sendAck( validData[ 0 ], out, in );
					retryCount = 0;
					byte packetId = validData[ 1 ];
					moreDataExpected = hasMorePackets( seqNum )
					                || packetId == finalPacketFlag;
					if ( packetId != finalPacketFlag )
					{
						byte[] cleaned = new byte[ validData.length - 3 ];
						System.arraycopy( validData, 1, cleaned, 0,
						                cleaned.length );
						if ( seqNum != firstPacketId )
						{
							noOfPackets++;
							rawResponseData.appendBytes( cleaned );
							totalPackets = ( totalSize / 1024 ) + 1;
							packetIndex = noOfPackets;
						}
						else
						{
							noOfPackets = 1;
							byte[] process = processPacket( cleaned, false, false );

							rawResponseData.appendBytes( process );

						}
					}
				}
				else
				{
					if ( retryCount >= 3 )
					{
						sendAck( validData[ 0 ], out, in );
						retryCount = 0;
					}
					else
					{
						sendNak( validData[ 0 ], out, in );
						retryCount++;
					}

				}
			}
			while ( moreDataExpected );

			// Returns the last raw frame, still stuffed, which verifyAgainstTemplates unstuffs. The
			// accumulated data is not returned, and exceptions propagate.
			return buffer;
		}
		catch ( Exception e )
		{
			throw e;
		}
	}

	/**
	 * Escapes 17, 19 and 27 as 27,18, 27,20 and 27,27, after sizing the output with
	 * countStuffedLength. For example {0x11, 0x05} becomes {0x1B, 0x12, 0x05}, and unstuffBytes
	 * reverses it.
	 */
	private static byte[] stuffBytes( byte[] sequenceNumber )
	{
		byte[] stuffed = new byte[ countStuffedLength( sequenceNumber ) ];
		int stuffLength = 0;
		try
		{
			for ( int k = 0; k < sequenceNumber.length; k++ )
			{
				switch ( sequenceNumber[ k ] )
				{
				case 17:
				case 19:
				case 27:
					stuffed[ stuffLength ] = escapeByte;
					stuffLength++;

					switch ( sequenceNumber[ k ] )
					{
					case 17:
						stuffed[ stuffLength ] = 18;
						stuffLength++;
						break;

					case 19:
						stuffed[ stuffLength ] = 20;
						stuffLength++;
						break;

					case 27:
						stuffed[ stuffLength ] = escapeByte;
						stuffLength++;
						break;
					}
					break;

				default:
					stuffed[ stuffLength ] = sequenceNumber[ k ];
					stuffLength++;
				}
			}
		}
		catch ( Exception e )
		{
		}
		return stuffed;
	}

	/**
	 * Discards whatever is waiting on the input before a command. A drainer thread reads and drops
	 * the available bytes for flushDelay ms; this method then stops it and pauses another 500 ms,
	 * so each call blocks for at least about 0.7 s.
	 */
	private void flushJunkData()
	{
		try
		{
			if ( help )
				Log.i(TAG,"FlushJunkData");

			flushFinished = false;
			// flushFinished is cleared first, so the wait below lasts until the timer task, or a
			// drainer failure, sets it.
			startFlushTimer();

			do
			{
				SystemClock.sleep( 50L );
			}while ( !flushFinished );
			// The second call finds the fields already cleared, so it only sets flushFinished
			// again.
			stopFlushTimer();
			stopFlushTimer();

			SystemClock.sleep( 500L );

		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reverses stuffBytes: an escape consumes the next byte and yields 17, 19 or 27 for 18, 20 or
	 * 27. With any other following byte both are dropped, which removes the escape-end trailer
	 * when a whole frame is unstuffed. A lone escape at the end stops decoding, and the bytes
	 * decoded so far are returned.
	 */
	private static byte[] unstuffBytes( byte[] input )
	{
		ByteBuffer data = new ByteBuffer();
		try{

			for ( int i = 0; i < input.length; i++ )
			{
				switch ( input[ i ] )
				{
				case 27:
					switch ( input[ i + 1 ] )
					{
					case 18:
						data.appendByte( ( byte ) 17 );
						break;

					case 20:
						data.appendByte( ( byte ) 19 );
						break;

					case 27:
						data.appendByte( ( byte ) 27 );
						break;
					}
					i++;
					break;

				default:
					data.appendByte( input[ i ] );
				}
			}
		}
		catch ( Exception e ) {
			if( help )
				Log.d(TAG,"Exception while unstuffing: " + e );
		}

		return data.getBuffer();
	}

	/**
	 * Task that, when the startTimeout delay passes, sets timedOut, cancels the response timer and
	 * stores FAILURE.
	 */
	private TimerTask createResponseTimeoutTask()
	{
		return new TimerTask()
		{
			@Override
			public void run()
			{
				if ( help )
					Log.d(TAG,"<<<<< <<<< <<< << < Timeout Happened > >> >>> >>>> >>>>>");

				timedOut = true;
				cancelTimeoutTimer();
				returnCode = FAILURE;
			}
		};
	}

	/**
	 * Background reader that exists only during flushJunkData. It checks available() about every
	 * 125 ms, reading and discarding that many bytes, until flushFinished is set.
	 */
	private class InputDrainer extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				do
				{
					int available = 0;
					synchronized ( inputStream )
					{
						available = inputStream.available();
					}

					SystemClock.sleep( 50L );
					// With nothing available it keeps polling. The flushFinished check after the
					// short sleep lets the thread exit without reading again.
					if ( ( available == 0 ) && ( !flushFinished ) )
						continue;

					SystemClock.sleep( 25L );

					if ( flushFinished )
						break;
					if ( ( available > 0 ) && ( !flushFinished ) )
					{
						byte[] data = new byte[ available ];

						synchronized ( inputStream )
						{
							inputStream.read( data );
						}
					}
					SystemClock.sleep( 50L );
				}while ( true );
			}
			catch ( Exception e )
			{
				// Any failure marks the flush finished, so flushJunkData stops waiting.
				flushFinished = true;
				e.printStackTrace();
			}

			super.run();
		}
	}

	/**
	 * This function will compute CRC for a byte[]
	 */


	private static byte[] computeCrc( byte[] outputData )
	{
		// Starts from 0, 0 and, for each input byte, indexes both tables with (crc[1] XOR byte) &
		// 0xFF. crc[1] becomes crc[0] XOR the low-table entry and crc[0] becomes the high-table
		// entry; an empty input yields 0, 0. Every frame stores crc[0] in the first of its two
		// checksum positions.
		byte[] crc = new byte[ 2 ];
		for ( int k = 0; k < outputData.length; k++ )
		{
			short tableIndex = (short) ( ( crc[ 1 ] ^ outputData[ k ] ) & 0xFF );
			byte highByte = crcHighTable[ tableIndex ];
			byte lowByte = crcLowTable[ tableIndex ];
			crc[ 1 ] = ( byte ) ( crc[ 0 ] ^ lowByte );
			crc[ 0 ] = highByte;
		}
		return crc;
	}

	/**
	 * Input length plus one for each byte equal to 17, 19 or 27; {0x1B, 0x1B, 0x05} needs 5.
	 */
	private static int countStuffedLength( byte[] sequenceNumber )
	{
		int stuffLength = sequenceNumber.length;
		for ( int k = 0; k < sequenceNumber.length; k++ )
		{
			switch ( sequenceNumber[ k ] )
			{
			case 17:
			case 19:
			case 27:
				stuffLength++;
			}
		}

		return stuffLength;
	}

	/**
	 * Stops the response timer; with no timer armed, the resulting NullPointerException is caught
	 * and FAILURE stored.
	 */
	private void cancelTimeoutTimer()
	{
		try
		{
			timeoutTimer.cancel();
			timeoutTask = null;

			timeoutTimer = null;

			if ( help )
				Log.d(TAG,"<<<<< <<<< <<< << < Timer canceled > >> >>> >>>> >>>>>");
		}
		catch ( Exception e )
		{
			returnCode = FAILURE;
		}
	}

	/**
	 * Fetches the current streams from Setup and clears its print-enabled flag, so the callers'
	 * isPrintEnabled test skips this until the flag is raised again.
	 */
	private void reinitStreams()
	{
		inputStream = gSetup.getResponseStream();
		outputStream = gSetup.getCommandStream();

		gSetup.setPrintEnabled( false );

		if ( help )
			Log.d(TAG,"IO streams FPS re initialized" );
	}

	/**
	 * This method checks whether the fingerprint peripheral may be used
	 *
	 * @return SUCCESS when usable, else an error code
	 */


	private synchronized int checkDevice()
	{
		// Resets the device on every call before checking activation, so each public operation
		// starts from a reset. Returns FPS_INACTIVE_PERIPHERAL when the peripheral is disabled,
		// and FPS_INVALID_DEVICE_ID when device-list activation fails verification; that check is
		// skipped while Setup is busy. Returns FPS_ILLEGAL_LIBRARY for an activation mode other
		// than device list, full or demo, and SUCCESS otherwise.
		int device_code = SUCCESS;

		if ( !gSetup.isFpsEnabled() )
		{
			device_code = FPS_INACTIVE_PERIPHERAL;
		}
		else
		{

			// Stores FPS_ILLEGAL_LIBRARY in returnCode without changing the result, so the checks
			// go on.
			if ( !gSetup.isDemoActive() )
			{
				returnCode = FPS_ILLEGAL_LIBRARY;
			}

			gSetup.doDeviceReset( outputStream, inputStream );

			if ( gSetup.getActivationMode() == Setup.ActivationMode.DEVICE_LIST )
			{
				if ( !gSetup.isBusy() )
				{
					// Check Device ID
					if ( gSetup.verifyDevice( null, outputStream, inputStream ) != Setup.SUCCESS )
					{
						device_code = FPS_INVALID_DEVICE_ID;
					}
				}
			}

			else if ( ( gSetup.getActivationMode() != Setup.ActivationMode.FULL_VERSION )
			                && ( gSetup.getActivationMode() != Setup.ActivationMode.DEMO_MODE ) )
			{
				device_code = FPS_ILLEGAL_LIBRARY;
			}
		}
		return device_code;
	}



	/**
	 * Runs bFpsCaptureTemplate and drops the first 12 bytes, so a 524-byte result yields 512
	 * bytes; returns null when the capture failed.
	 */
	public byte[] bFpsCaptureMinutiae( FpsConfig fpsConfig )
	{
		byte[] minutiae = null;

		byte[] data = bFpsCaptureTemplate( fpsConfig );

		if ( data != null && data.length > 0 )
		{
			minutiae = new byte[ data.length - 12 ];
			System.arraycopy( data, 12, minutiae, 0, minutiae.length );
		}

		return minutiae;
	}


	/**
	 * Entry pattern shared by the capture and verify methods: refresh the streams if Setup asks,
	 * run checkDevice, require both streams, and switch the device to MODE_FPS unless it is
	 * already there. Then currentMode is reset and the work is delegated. A failing step stores
	 * its code in returnCode, and the method returns null.
	 */
	public byte[] bFpsCapturePKMAT( FpsConfig fpsConfig )
	{
		byte[] response = null;

		if ( gSetup.isFullFeatures() && ( gSetup.isPrintEnabled() ) )
		{
			reinitStreams();
		}

		int fpsState = checkDevice();

		if ( fpsState != SUCCESS )
		{
			returnCode = fpsState;
		}
		else
		{
			if ( ( inputStream == null ) || ( outputStream == null ) )
			{
				returnCode = FAILURE;
			}
			else
			{
				if ( ( gSetup.getModeCode() != Setup.MODE_FPS ) && ( gSetup.changeMode( Setup.MODE_FPS, outputStream, inputStream ) != Setup.SUCCESS ) )
				{
					returnCode = FPS_INACTIVE_PERIPHERAL;
				}
				else
				{
					currentMode = CaptureMode.INVALID_MODE;
					response = captureTemplate( outputStream, inputStream, fpsConfig );
				}
			}
		}

		return response;
	}


	/**
	 * Template counterpart of bFpsCapturePKMAT, delegating to captureTemplateResult and returning
	 * the reply whole.
	 */
	public byte[] bFpsCaptureTemplate( FpsConfig fpsConfig )
	{
		byte[] response = null;

		if ( gSetup.isFullFeatures() && ( gSetup.isPrintEnabled() ) )
		{
			reinitStreams();
		}

		int fpsState = checkDevice();
		if ( fpsState != SUCCESS )
		{
			returnCode = fpsState;
		}
		else
		{
			if ( ( inputStream == null ) || ( outputStream == null ) )
			{
				returnCode = FAILURE;
			}
			else
			{
				if ( ( gSetup.getModeCode() != Setup.MODE_FPS ) && ( gSetup.changeMode( Setup.MODE_FPS, outputStream, inputStream ) != Setup.SUCCESS ) )
				{
					returnCode = FPS_INACTIVE_PERIPHERAL;
				}
				else
				{
					currentMode = CaptureMode.INVALID_MODE;
					response = captureTemplateResult( outputStream, inputStream, fpsConfig );
				}
			}
		}

		return response;
	}

	/**
	 * this function is used to get image data captured after capture functions
	 *
	 * @return byte[]
	 */


	public byte[] bGetImageData()
	{
		// Returns the image payload that the last image capture assembled in responseBuffer. It
		// repeats checkDevice and the mode switch, so the device is reset before the stored data
		// is read. Returns null with FAILURE stored when no capture has created the buffer.
		if ( !gSetup.isFullActive() )
		{
			returnCode = FPS_DEMO_VERSION;
			return null;
		}

		if ( gSetup.isFullFeatures() && ( gSetup.isPrintEnabled() == true ) )
		{
			reinitStreams();

		}

		int fpsState = checkDevice();

		if ( fpsState != SUCCESS )
		{
			returnCode = fpsState;
		}
		else
		{
			if ( ( ( gSetup.getModeCode() != Setup.MODE_FPS )
				&& gSetup.changeMode( Setup.MODE_FPS, outputStream,
					inputStream ) != Setup.SUCCESS ) )
			{
				returnCode = FPS_INACTIVE_PERIPHERAL;
			}
			else
			{
				byte[] img = null;
				try
				{
					img = responseBuffer.getBuffer();
					if ( help && img != null && img.length > 10){
						Log.d(TAG,"Image Data Length = "+ img.length );
						Log.d(TAG,"Obtained Image Data is <"+ HexString.bufferToHex( img ,0, 7 ) + ">");
					}
					returnCode = SUCCESS;
					return img;
				}
				catch ( Exception e )
				{
					returnCode = FAILURE;
					if ( help ){
						Log.e(TAG,"Get Image Data Exception");
					}
				}
			}
		}

		return null;
	}

	/**
	 * this function is used to get minutiae data captured from a finger
	 *
	 * @return byte[]
	 */
	public byte[] bGetMinutiaeData()
	{
		if ( help )
		{
			Log.d(TAG,"bGetMinutiaeData");
		}

		// Returns stored data according to currentMode: fpTemplate in the three image modes, with
		// FAILURE when it is empty, and in Template_Mode the last packetData without its first 12
		// bytes. INVALID_MODE gives FAILURE. checkDevice runs first, so even this getter resets
		// the device.
		if ( !gSetup.isFullActive() )
		{
			returnCode = FPS_DEMO_VERSION;
			return null;
		}

		if ( gSetup.isFullFeatures() && ( gSetup.isPrintEnabled() == true ) )
		{
			reinitStreams();

		}

		int fpsState = checkDevice();

		if ( fpsState != SUCCESS )
		{
			returnCode = fpsState;
		}
		else
		{
			if ( ( ( gSetup.getModeCode() != Setup.MODE_FPS )
				&& gSetup.changeMode( Setup.MODE_FPS, outputStream,
					inputStream ) != Setup.SUCCESS ) )
			{
				returnCode = FPS_INACTIVE_PERIPHERAL;
			}
			else{
				if ( help ){
					Log.e( TAG, "> Lcl Mode of API : " + currentMode.toString() );
				}

				if ( currentMode == CaptureMode.Uncompressed_Mode ){
					if ( help ){
						Log.d(TAG,"UN COMPRESSED");
					}

					if ( fpTemplate != null && fpTemplate.length != 0 ){
						returnCode = SUCCESS;
						return fpTemplate;
					}

					returnCode = FAILURE;
					return null;
				}
				else if ( currentMode == CaptureMode.Compresed_Mode ){
					if ( help ){
						Log.d(TAG,"COMPRESSED");
					}

					if ( fpTemplate != null && fpTemplate.length != 0 ){
						returnCode = SUCCESS;
						return fpTemplate;
					}

					returnCode = FAILURE;
					return null;
				}
				else if ( currentMode == CaptureMode.Wsq_Mode ){
					if ( help ){
						Log.d(TAG,"WSQ MODE");
					}

					if ( fpTemplate != null && fpTemplate.length != 0 ){
						returnCode = SUCCESS;
						return fpTemplate;
					}

					returnCode = FAILURE;
					return null;
				}
				else if ( currentMode == CaptureMode.Template_Mode ){
					if ( help ){
						Log.d(TAG,"TEMPLATE");
					}

					// packetData must hold at least 12 bytes; it comes from the final non-first
					// packet of the last template capture.
					byte[] fpsPacketMatCaptureData = packetData;
					byte[] temp = new byte[ fpsPacketMatCaptureData.length - 12 ];

					System.arraycopy( fpsPacketMatCaptureData , 12 , temp , 0 , fpsPacketMatCaptureData.length - 12 );

					returnCode = SUCCESS;
					if( help )
						Log.d(TAG,"Inside Get minutiae data() value = " + HexString.bufferToHex( temp ) );
					return temp;
				}
				else{
					if ( help )
						Log.d(TAG,"INVALID");
					returnCode = FAILURE;
				}
			}
		}
		return null;
	}

	/**
	 * this function is used to get the async property of the library. true
	 * means fps async functionality is on else off.
	 *
	 * @return boolean
	 */

	public synchronized boolean blGetAsyncInstance()
	{
		boolean status = false;

		if ( gSetup.isFullFeatures() && ( gSetup.isPrintEnabled() ) )
		{
			reinitStreams();
		}

		int fpsState = checkDevice();

		if ( fpsState != SUCCESS )
		{
			returnCode = fpsState;
		}
		else
		{
			if ( ( gSetup.getModeCode() != Setup.MODE_FPS ) && ( gSetup.changeMode( Setup.MODE_FPS, outputStream, inputStream ) != Setup.SUCCESS ) )
			{
				returnCode = FPS_INACTIVE_PERIPHERAL;
			}
			else
			{
				// Reports the flag that vSetAsyncInstance set; the receive loops clear it whenever
				// they finish.
				status = asyncReady;
			}
		}

		return status;

	}

	/**
	 * this function is used to verify finger print with a list of templates
	 * after capturing a live finger
	 *
	 * @param bTemplates
	 * @return int
	 */

	public int iFpsVerifyMany( byte[][] bTemplates )
	{
		// Requires full activation, then follows the common entry pattern and captures a live
		// finger to compare with bTemplates. Each stored template is expected in the wrapped
		// layout that extractTemplate reads. Returns the 1-based index on a match, otherwise a
		// negative code.
		int returnValue = FPS_DEMO_VERSION;

		if ( !gSetup.isFullActive() )
		{
			returnCode = FPS_DEMO_VERSION;
		}
		else
		{

			if ( gSetup.isFullFeatures() && ( gSetup.isPrintEnabled() ) )
			{
				reinitStreams();
			}

			returnValue = checkDevice();

			if ( returnValue != SUCCESS )
			{
				returnCode = returnValue;
			}
			else
			{
				if ( ( inputStream == null ) || ( outputStream == null ) )
				{
					returnValue = FAILURE;
					returnCode = FAILURE;
				}
				else
				{
					if ( ( gSetup.getModeCode() != Setup.MODE_FPS ) && ( gSetup.changeMode( Setup.MODE_FPS, outputStream, inputStream ) != Setup.SUCCESS ) )
					{
						returnValue = FPS_INACTIVE_PERIPHERAL;
						returnCode = FPS_INACTIVE_PERIPHERAL;
					}
					else
					{
						returnValue = captureAndVerify( bTemplates, outputStream, inputStream );
					}
				}
			}
		}

		return returnValue;
	}


	/**
	 * this function is used to verify finger print minutiae with a list of
	 * templates after capturing a live finger print
	 *
	 * @param bTemplates
	 * @return int
	 */

	public int iFpsVerifyManyMinutiae( byte[][] bTemplates )
	{
		// Same as iFpsVerifyMany, except the stored templates are sent without unwrapping.
		int returnValue = FPS_DEMO_VERSION;

		if ( !gSetup.isFullActive() )
		{
			returnCode = FPS_DEMO_VERSION;
		}
		else
		{

			// Stream auto update

			if ( gSetup.isFullFeatures() && ( gSetup.isPrintEnabled() ) )
			{
				reinitStreams();
			}

			// Device detection

			returnValue = checkDevice();

			if ( returnValue != SUCCESS )
			{
				returnCode = returnValue;
			}
			else
			{
				if ( ( inputStream == null ) || ( outputStream == null ) )
				{
					returnValue = FAILURE;
					returnCode = FAILURE;
				}
				else
				{
					if ( ( gSetup.getModeCode() != Setup.MODE_FPS ) && ( gSetup.changeMode( Setup.MODE_FPS, outputStream, inputStream ) != Setup.SUCCESS ) )
					{
						returnValue = FPS_INACTIVE_PERIPHERAL;
						returnCode = FPS_INACTIVE_PERIPHERAL;
					}
					else
					{
						returnValue = captureAndVerifyMinutiae( bTemplates, outputStream, inputStream );
					}
				}
			}
		}

		return returnValue;
	}

	/**
	 * this function is used to verify finger print with a template
	 *
	 * @param bFindTemplateData
	 * @param bTemplates
	 * @return int
	 */

	public int iFpsVerifyMatch( byte[] bFindTemplateData , byte[][] bTemplates )
	{
		// Compares a given probe with bTemplates without any capture; the probe and every entry
		// are expected in the wrapped layout.
		int returnValue = FPS_DEMO_VERSION;

		if ( !gSetup.isFullActive() )
		{
			returnCode = FPS_DEMO_VERSION;
		}
		else
		{
			if ( gSetup.isFullFeatures() && ( gSetup.isPrintEnabled() ) )
			{
				reinitStreams();
			}

			returnValue = checkDevice();

			if ( returnValue != SUCCESS )
			{
				returnCode = returnValue;
			}
			else
			{
				if ( ( inputStream == null ) || ( outputStream == null ) )
				{
					returnValue = FAILURE;
					returnCode = FAILURE;
				}
				else
				{
					if ( ( gSetup.getModeCode() != Setup.MODE_FPS ) && ( gSetup.changeMode( Setup.MODE_FPS, outputStream, inputStream ) != Setup.SUCCESS ) )
					{
						returnValue = FPS_INACTIVE_PERIPHERAL;
						returnCode = FPS_INACTIVE_PERIPHERAL;
					}
					else
					{
						returnValue = verifyMatchBytes( bFindTemplateData, bTemplates, outputStream, inputStream );
					}
				}
			}
		}

		return returnValue;
	}


	/**
	 * this function is used to verify finger print minutiae using a list of
	 * templates
	 *
	 * @param bFindTemplateData
	 * @param bTemplates
	 * @return int
	 */


	public int iFpsVerifyMatchMinutiae( byte[] bFindTemplateData , byte[][] bTemplates )
	{
		// Compares the probe and the list as raw template bytes, without unwrapping either.
		int returnValue = FPS_DEMO_VERSION;

		if ( !gSetup.isFullActive() )
		{
			returnCode = FPS_DEMO_VERSION;
		}
		else
		{
			if ( gSetup.isFullFeatures() && ( gSetup.isPrintEnabled() ) )
			{
				reinitStreams();
			}

			returnValue = checkDevice();

			if ( returnValue != SUCCESS )
			{
				returnCode = returnValue;
			}
			else
			{
				if ( ( inputStream == null ) || ( outputStream == null ) )
				{
					returnValue = FAILURE;
					returnCode = FAILURE;
				}
				else
				{

					if ( ( gSetup.getModeCode() != Setup.MODE_FPS ) && ( gSetup.changeMode( Setup.MODE_FPS, outputStream, inputStream ) != Setup.SUCCESS ) )
					{
						returnValue = FPS_INACTIVE_PERIPHERAL;
						returnCode = FPS_INACTIVE_PERIPHERAL;
					}
					else
					{
						returnValue = verifyMatch( bFindTemplateData, bTemplates, outputStream, inputStream );
					}
				}
			}
		}
		return returnValue;
	}


	/**
	 * this function is used to verify finger print minutiae passed in the
	 * parameter
	 *
	 * @param bMinutiaedata
	 * @param fpsConfig
	 * @return int
	 */

	public int iFpsVerifyMinutiae( byte[] bMinutiaedata , FpsConfig fpsConfig )
	{
		// Wraps raw minutiae into the layout verifyTemplate expects and verifies them through
		// buildVerifyCommand. Unlike the list verifiers it does not check isFullActive.
		int returnValue = FAILURE;

		// A null stream or null input returns FAILURE before any device check.
		if ( ( inputStream != null ) && ( outputStream != null ) && ( bMinutiaedata != null ) )
		{
			if ( gSetup.isFullFeatures() && ( gSetup.isPrintEnabled() ) )
			{
				reinitStreams();
			}

			returnValue = checkDevice();

			if ( returnValue != SUCCESS )
			{
				returnCode = returnValue;
			}
			else
			{
				if ( ( ( gSetup.getModeCode() != Setup.MODE_FPS ) && ( gSetup.changeMode( Setup.MODE_FPS, outputStream, inputStream ) != Setup.SUCCESS ) ) )
				{
					returnValue = FPS_INACTIVE_PERIPHERAL;
					returnCode = FPS_INACTIVE_PERIPHERAL;
				}
				else
				{
					byte[] fpsVerifyData = null;
					try
					{
						ByteBuffer sBuf = new ByteBuffer();

						// 12-byte prefix with the length little-endian at 10..11, while the first
						// 10 bytes stay 0; 300 bytes of minutiae give 0x2C, 0x01.
						byte[] responseData = new byte[ 12 ];
						int x = bMinutiaedata.length;
						responseData[ 10 ] = ( byte ) ( x & 0xFF );
						responseData[ 11 ] = ( byte ) ( ( x >> 8 ) & 0xFF );

						sBuf.appendBytes( responseData );
						sBuf.appendBytes( bMinutiaedata );
						fpsVerifyData = sBuf.getBuffer();
					}
					catch ( Exception e )
					{
						if ( help )
							Log.d(TAG,"The Minutae conversion error occoured");
						e.printStackTrace();
					}
					returnValue = verifyTemplate( outputStream, inputStream, fpsVerifyData, fpsConfig );

				}
			}
		}
		else
		{
			returnValue = FAILURE;
			returnCode = FAILURE;
		}

		return returnValue;
	}

	/**
	 * this function is used to verify fpdata passed in the parameter
	 *
	 * @param bFpdata
	 * @param fpsConfig
	 * @return
	 */
	public int iFpsVerifyPKMAT( byte[] bFpdata , FpsConfig fpsConfig )
	{
		// Verifies PKMAT data as given, after the common entry checks; there is no isFullActive
		// check here.
		int returnValue = FAILURE;

		if ( ( inputStream != null ) && ( outputStream != null ) && ( bFpdata != null ) )
		{
			if ( gSetup.isFullFeatures() && ( gSetup.isPrintEnabled() == true ) )
			{
				reinitStreams();
			}
			returnValue = checkDevice();
			if ( returnValue != SUCCESS )
			{
				returnCode = returnValue;
			}
			else
			{
				if ( ( ( gSetup.getModeCode() != Setup.MODE_FPS ) && ( gSetup.changeMode( Setup.MODE_FPS, outputStream, inputStream ) != Setup.SUCCESS ) ) )
				{
					returnValue = FPS_INACTIVE_PERIPHERAL;
					returnCode = FPS_INACTIVE_PERIPHERAL;
				}
				else
				{
					returnValue = verifyPkmatFpPackets( outputStream, inputStream, bFpdata, fpsConfig );
				}
			}
		}
		else
		{
			returnValue = FAILURE;
			returnCode = FAILURE;
		}

		return returnValue;
	}

	/**
	 * this function is used to verify fpdata passed in the parameter
	 *
	 * @param bFpdata
	 * @param fpsConfig
	 *
	 * @return
	 */

	public int iFpsVerifyTemplate( byte[] bFpdata , FpsConfig fpsConfig )
	{
		// bFpdata must already carry the 12-byte prefix with the template length at 10..11.
		int returnValue = FAILURE;

		if ( ( inputStream != null ) && ( outputStream != null ) && ( bFpdata != null ) )
		{
			if ( gSetup.isFullFeatures() && ( gSetup.isPrintEnabled() == true ) )
			{
				reinitStreams();
			}

			returnValue = checkDevice();
			if ( returnValue != SUCCESS )
			{
				returnCode = returnValue;
			}
			else
			{
				if ( ( ( gSetup.getModeCode() != Setup.MODE_FPS ) && ( gSetup.changeMode( Setup.MODE_FPS, outputStream, inputStream ) != Setup.SUCCESS ) ) )
				{
					returnValue = FPS_INACTIVE_PERIPHERAL;
					returnCode = FPS_INACTIVE_PERIPHERAL;
				}
				else
				{
					returnValue = verifyTemplate( outputStream, inputStream, bFpdata, fpsConfig );
				}
			}
		}
		else
		{
			returnValue = FAILURE;
			returnCode = FAILURE;
		}

		return returnValue;
	}

	/**
	 * Returns the last position byte only while asyncReady is true, and FAILURE otherwise. Null
	 * streams give FAILURE before the device check, and that check resets the device as in every
	 * other entry point.
	 */
	public synchronized int iGetCurrentFingerPosition()
	{
		int fingerPosition = SUCCESS;

		if ( gSetup.isFullFeatures() && ( gSetup.isPrintEnabled() ) )
		{
			reinitStreams();
		}

		if ( ( inputStream == null ) || ( outputStream == null ) )
		{
			fingerPosition = FAILURE;
		}
		else
		{
			int fpsState = checkDevice();

			if ( fpsState != SUCCESS )
			{
				returnCode = fpsState;
				fingerPosition = fpsState;
			}
			else
			{
				if ( ( gSetup.getModeCode() != Setup.MODE_FPS ) && ( gSetup.changeMode( Setup.MODE_FPS, outputStream, inputStream ) != Setup.SUCCESS ) )
				{
					returnCode = FPS_INACTIVE_PERIPHERAL;
					fingerPosition = FPS_INACTIVE_PERIPHERAL;
				}
				else
				{
					if ( asyncReady )
					{
						if ( help )
							Log.d(TAG,"asyncdata libpos" + asyncReady );

						// intValue keeps the byte's sign, so only values 0..127 come back
						// unchanged.
						fingerPosition = new Byte( this.fingerPosition ).intValue();
					}
					else
					{
						fingerPosition = FAILURE;
					}
				}
			}
		}

		return fingerPosition;
	}

	/**
	 * Returns quality whatever asyncReady is, or an error code from the entry checks. The value is
	 * 0..100 from a status frame, 0..255 from a template through processPacket, -1 after a PKMAT
	 * capture, or 0 after a failed receive.
	 */
	public synchronized int iGetCurrentFingerQuality()
	{
		int fingerQuality = FAILURE;

		if ( gSetup.isFullFeatures() && ( gSetup.isPrintEnabled() ) )
		{
			reinitStreams();
		}

		if ( ( inputStream == null ) || ( outputStream == null ) )
		{
			fingerQuality = FAILURE;
		}
		else
		{
			int fpsState = checkDevice();
			if ( fpsState != SUCCESS )
			{
				returnCode = fpsState;
				fingerQuality = fpsState;
			}
			else
			{
				if ( ( gSetup.getModeCode() != Setup.MODE_FPS ) && ( gSetup.changeMode( Setup.MODE_FPS, outputStream, inputStream ) != Setup.SUCCESS ) )
				{
					returnCode = FPS_INACTIVE_PERIPHERAL;
					fingerQuality = FPS_INACTIVE_PERIPHERAL;
				}
				else
				{
					if ( help )
						Log.d(TAG,"asyncdata liblog3qual" + asyncReady );

					if ( help )
						Log.d(TAG,"print value of iGlbFingerQuality" + quality );
					fingerQuality = quality;
				}
			}
		}

		return fingerQuality;
	}

	/**
	 * this function is used to get a compressed data form the finger after live
	 * capture
	 *
	 * @param bDatabuf
	 * @param fpsConfig
	 * @return
	 */

	public int iGetFingerImageCompressed( byte[] bDatabuf , FpsConfig fpsConfig )
	{
		// Entry pattern, then captureCompressedImage: bDatabuf receives the reply and the return
		// value is the template length on success. FPS_DEMO_VERSION is returned but not stored
		// when the library is not fully active.
		int fpsState;
		int returnValue = FAILURE;

		if ( !gSetup.isFullActive() )
		{
			returnValue = FPS_DEMO_VERSION;
		}
		else
		{

			if ( gSetup.isFullFeatures() && ( gSetup.isPrintEnabled() ) )
			{
				reinitStreams();
			}

			fpsState = checkDevice();
			if ( fpsState != SUCCESS )
			{
				returnValue = fpsState;
			}
			else
			{
				if ( ( inputStream == null ) || ( outputStream == null ) )
				{
					returnValue = FAILURE;
				}
				else
				{
					if ( ( gSetup.getModeCode() != Setup.MODE_FPS ) && ( gSetup.changeMode( Setup.MODE_FPS, outputStream, inputStream ) != Setup.SUCCESS ) )
					{
						returnValue = FPS_INACTIVE_PERIPHERAL;
					}
					else
					{
						currentMode = CaptureMode.INVALID_MODE;
						returnValue = captureCompressedImage( outputStream, inputStream, bDatabuf, fpsConfig );
					}
				}
			}
		}

		return returnValue;
	}

	/**
	 * this function is used to get a compressed wsq data form the finger after
	 * live capture
	 *
	 * @param bDatabuf
	 * @param fpsConfig
	 * @param iCompressionRatio
	 * @return
	 */


	public int iGetFingerImageCompressedWSQ(byte[] bDatabuf, FpsConfig fpsConfig, int iCompressionRatio)
	{
		// As iGetFingerImageCompressed, but in the WSQ format; iCompressionRatio 0 means 15, and
		// otherwise 2..255 is required.
		int fpsState;
		int returnValue = FAILURE;

		if ( !gSetup.isFullActive() )
		{
			returnValue = FPS_DEMO_VERSION;
		}
		else
		{

			if ( gSetup.isFullFeatures() && ( gSetup.isPrintEnabled() ) )
			{
				reinitStreams();
			}

			fpsState = checkDevice();
			if ( fpsState != SUCCESS )
			{
				returnValue = fpsState;
			}
			else
			{
				if ( ( inputStream == null ) || ( outputStream == null ) )
				{
					returnValue = FAILURE;
				}
				else
				{
					if ( ( gSetup.getModeCode() != Setup.MODE_FPS ) && ( gSetup.changeMode( Setup.MODE_FPS, outputStream, inputStream ) != Setup.SUCCESS ) )
					{
						returnValue = FPS_INACTIVE_PERIPHERAL;
					}
					else
					{
						currentMode = CaptureMode.INVALID_MODE;
						returnValue = captureWsqImage( outputStream, inputStream, bDatabuf, fpsConfig, iCompressionRatio );
					}
				}
			}
		}

		return returnValue;
	}


	/**
	 * this function is used to get uncompressed data form the finger after live
	 * capture
	 *
	 * @param bDatabuf
	 * @param fpsConfig
	 * @return
	 */

	public int iGetFingerImageUnCompressed( byte[] bDatabuf , FpsConfig fpsConfig )
	{
		// As iGetFingerImageCompressed, but in the uncompressed format through
		// captureUncompressedImage.
		int fpsState;
		int returnValue = FAILURE;

		if ( !gSetup.isFullActive() )
		{
			returnValue = FPS_DEMO_VERSION;
		}
		else
		{
			if ( gSetup.isFullFeatures() && ( gSetup.isPrintEnabled() ) )
			{
				reinitStreams();
			}

			fpsState = checkDevice();

			if ( fpsState != SUCCESS )
			{
				returnValue = fpsState;
			}
			else
			{
				if ( ( inputStream == null ) || ( outputStream == null ) )
				{
					returnValue = FAILURE;
				}
				else
				{
					if ( ( gSetup.getModeCode() != Setup.MODE_FPS ) && ( gSetup.changeMode( Setup.MODE_FPS, outputStream, inputStream ) != Setup.SUCCESS ) )
					{
						returnValue = FPS_INACTIVE_PERIPHERAL;
					}
					else
					{
						currentMode = CaptureMode.INVALID_MODE;

						returnValue = captureUncompressedImage( outputStream, inputStream, bDatabuf , fpsConfig );
					}
				}
			}
		}

		return returnValue;
	}

	/**
	 * this function is used to get the latest device return code
	 *
	 * @return int
	 */

	public int iGetReturnCode()
	{
		// Last status stored by any call; read it after methods that return null or a positive
		// count.
		return returnCode;
	}

	/**
	 * this function is used to set the async mode of the library.
	 */

	public synchronized void vSetAsyncInstance()
	{
		if ( gSetup.isFullFeatures() && ( gSetup.isPrintEnabled() ) )
		{
			reinitStreams();
		}

		int fpsState = checkDevice();

		if ( fpsState != SUCCESS )
		{
			returnCode = fpsState;
		}
		else
		{
			if ( ( ( gSetup.getModeCode() != Setup.MODE_FPS ) && ( gSetup.changeMode( Setup.MODE_FPS, outputStream, inputStream ) != Setup.SUCCESS ) ) )
			{
				returnCode = FPS_INACTIVE_PERIPHERAL;
			}
			else
			{
				// Only sets the flag. The receive loops clear it when a reply completes or fails,
				// so finger position is reported only between this call and the end of the next
				// reply.
				asyncReady = true;
			}
		}
	}

	/**
	 * Last capture type, used by bGetMinutiaeData to pick its source. Template_Mode has no image
	 * command, so buildImageCommand rejects it along with INVALID_MODE.
	 */
	private enum CaptureMode
	{
		INVALID_MODE , Template_Mode , Compresed_Mode , Uncompressed_Mode , Wsq_Mode;

	}
}
