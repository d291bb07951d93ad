/*
 * Decrypts a license stream with AES, turns its lines into activation flags and peripheral enable
 * bits, and then lets the rest of the library switch an attached device between modes over
 * caller-supplied output and input streams. blActivateLibrary must run first, from an onCreate,
 * because the public device methods refuse to act until it has set both demoActive and fullActive.
 * Each device exchange follows the same path: data already waiting on the input is drained by a
 * short-lived thread, a command is written, and a Timer task sets the static timedOut flag if no
 * reply arrives in time. currentMode holds the last mode the device acknowledged or was assumed to
 * be in, and changeMode skips the command when the requested mode already matches it. The timeout
 * timer and its flag are static, so every instance shares one pending timeout.
 */
package com.cynevio.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the activation state of the SDK and the peripherals enabled by the
 * license. The other objects of the library use these settings for their
 * working.
 * <P>
 * {@link #blActivateLibrary(Context, int)}
 * <P>
 * {@link #blActivateLibrary(Context, InputStream)},
 * <P>
 * activate the library from the license file and must be used on the same
 * instance that the rest of the library uses, otherwise the settings are not
 * carried over.
 * <P>
 * <B>Instances should be external or global variables - do not declare it as
 * local variables</B>
 * <P>
 * {@link #iReInitializeStreams}, {@link #iIsDeviceConnected} and
 * {@link #iResetDevice} are the public device methods of this class.
 */
public class Setup {
	/**
	 * Enables debug logging to LogCat
	 */
	static volatile boolean help = false; // Debug Purpose Only
	/**
	 * This is the commonly used constant in the logging to tag TAG for the
	 * entire SDK
	 */
	static final String TAG = "Prowess SDK 2.5.3Setup";
	/** The Prowess SDK version string */
	static final String SDK = "Prowess SDK 2.5.3";
	/**
	 * Message shown when the library runs as a demo version
	 */
	private static final String demoMessage = "The Prowess SDK library being used by this Application is"
			+ " a demo version only." + "\nRights reserved by Acme Devices Inc.";
	/**
	 * The title string for the AlertDialog
	 */
	private static final String productTitle = "Prowess SDK";

	/**
	 * Appended to the issuer line in the activation dialog when the license kind is demo.
	 */
	private static final String partialActivationMessage = "This License is a Demo Version of Prowess SDK"
			+ "\nPartially Activated";
	private static final String fullVersionMessage = "This is a " + "Full "
			+ "Version of Prowess SDK";
	/**
	 * Replaces the whole dialog text, issuer line included, when the license kind is neither demo
	 * nor one of the full kinds.
	 */
	private static final String illegalVersionMessage = "This is an "
			+ "Illegal Version of Prowess SDK and is Inactivated";
	/**
	 * The version number of the SDK
	 */
	private static final String versionString = "2.5.3";

	/**
	 * Mode codes taken by changeMode and returned by getModeCode; there is no code 6, so a request
	 * for 6 falls into changeMode's default case and fails.
	 */
	static final int MODE_PRINTER_MAG = 1;
	static final int MODE_FPS = 2;
	static final int MODE_PRIMARY_SMARTCARD = 3;
	static final int MODE_SECONDARY_SMARTCARD = 4;
	static final int MODE_SERIAL_PORT = 5;
	static final int MODE_CLSCR = 7;
	static final int MODE_SAM = 8;
	/**
	 * Sentinel that matches no real mode; changeMode's default case returns FAILURE for it without
	 * writing anything.
	 */
	static final int MODE_UNKNOWN_CODE = -25;
	/**
	 * Returned by changeMode when the license has not enabled the peripheral behind the requested
	 * mode.
	 */
	static final int ERROR_NOT_ALLOWED = -52;
	/**
	 * Success type generic return type, be used with {@link #iReInitializeStreams}
	 * {@link #iIsDeviceConnected} etc
	 */
	public static final int SUCCESS = 10;
	/**
	 * Failure type generic return type, used with functions like
	 * {@link #iReInitializeStreams} {@link #iIsDeviceConnected} etc
	 */
	public static final int FAILURE = -1;
	/**
	 * Demo version error code used with the functions like
	 * {@link #iReInitializeStreams} {@link #iIsDeviceConnected} etc
	 */
	public static final int DEMO_VERSION = -51;
	/**
	 * Illegal version of the library being used by the user error code used
	 * with the functions like {@link #iReInitializeStreams}
	 * {@link #iIsDeviceConnected} etc
	 */
	public static final int ILLEGAL_LIBRARY = -50;
	/**
	 * Wrong parameters passed by the user error code used with the functions
	 * like {@link #iReInitializeStreams} {@link #iIsDeviceConnected} etc
	 */
	public static final int PARAM_ERROR = -3;

	/**
	 * Every activation path that gets past the onCreate check sets this, failures included; the
	 * public device methods answer ILLEGAL_LIBRARY while it is false.
	 */
	private boolean demoActive = false;
	/**
	 * Set only for a full-kind license (Full_Version, Device_List or Validity); without it the
	 * public device methods answer DEMO_VERSION and isLibActivated is false.
	 */
	private boolean fullActive = false;
	/**
	 * These peripheral flags are switched on bit by bit in enablePeripherals and checked by
	 * changeMode before it sends the matching mode command.
	 */
	private boolean printerMagEnabled = false;
	private boolean fpsEnabled = false;
	private boolean primarySmartCardEnabled = false;
	private boolean secondarySmartCardEnabled = false;
	private boolean serialPortEnabled = false;
	@SuppressWarnings("unused")
	private boolean reservedFlag = false;
	private boolean samModuleEnabled = false;
	private boolean contactlessEnabled = false;
	private boolean gpsEnabled = false;
	/**
	 * INVALID_MODE until activation or one of the stream setup methods assumes PRINTER_MAG_MODE;
	 * afterwards it changes only when the device acknowledges a mode change.
	 */
	DeviceMode currentMode = DeviceMode.INVALID_MODE;

	private boolean scannerEnabled = false;
	private boolean cashDrawerEnabled = false;
	// primarySelected
	boolean primaryModeActive = false;
	// secondarySelected
	boolean secondaryModeActive = false;
	// JunkHandling
	private long junkPollDelay = 200;
	/**
	 * Thread, timer and task of the running flush; both the stop task and stopJunkThread clear
	 * them, and either may run first.
	 */
	private JunkFlushThread junkThread;
	private Timer junkTimer;
	private TimerTask junkTimerTask;
	/**
	 * Ends both the flushing thread's loop and the wait in flushJunkData; it is written from the
	 * timer thread, hence volatile.
	 */
	private volatile boolean junkDone = false;
	/**
	 * Once true, doDeviceReset skips its reset sequence; resetDevice sets it but does not check
	 * it.
	 */
	private volatile boolean resetDone = false;
	
	/**
	 * Shared by every instance: the timeout task sets it and the wait loops in sendCommand and
	 * changeMode poll it, each clearing it before writing a command.
	 */
	private static volatile boolean timedOut = false;

	// CommandHandling
	private static Timer timer;
	private TimerTask timeoutTask;
	private long timeoutMs = 3000;
	/**
	 * While true, verifyDevice returns SUCCESS without asking the device; activation sets it for
	 * demo and Full_Version licenses and clears it for Device_List licenses, so only those get
	 * checked against the attached device.
	 */
	private volatile boolean busy = false;
	private InputStream deviceInput = null;

	// IO
	/**
	 * The kind of license read from the license file
	 */
	ActivationMode activationMode = ActivationMode.DEMO_MODE;

	// Activation using LibraryLicense
	private boolean activated = false;
	private static String pendingLicense = "";
	/**
	 * AES works on 16-byte blocks, so the IV read ahead of the ciphertext is 16 bytes.
	 */
	private static final int IV_LENGTH = 16;
	/**
	 * Its bytes in the platform default charset form the AES key; a length other than 16, 24 or 32
	 * bytes makes Cipher.init throw, which sends activation down its demo fallback.
	 */
	private static String licenseKey = "YOUR_LICENSE_KEY";
	/**
	 * The decrypted lines of the license; the entries from index 9 on list the
	 * licensed devices
	 */
	String[] licenseFields = {};

	// comManagement
	InputStream responseStream = null;
	/**
	 * Last streams given to the device setup methods, kept so other library objects can reach them
	 * through the getters.
	 */
	OutputStream commandStream = null;
	boolean ioReady = false;
	boolean outputReady = false;
	boolean inputReady = false;
	// Feature Specific
	boolean deviceCheckDone = false;
	/**
	 * setFullFeatures(true) switches on every feature flag below; passing false clears only this
	 * one.
	 */
	boolean fullFeatures = false;
	boolean printEnabled = false;
	boolean displayEnabled = false;
	boolean keypadEnabled = false;
	boolean buzzerEnabled = false;
	boolean cutterEnabled = false;
	boolean cardEnabled = false;
	boolean rfidEnabled = false;
	boolean bluetoothEnabled = false;
	/**
	 * The Application context given at activation, used to show the dialogs
	 */
	Context context;

	int pendingCount;

	/**
	 * Stream the flushing thread drains; flushJunkData sets it before the thread starts, and the
	 * thread uses it as the lock around its reads.
	 */
	InputStream junkStream;

	/**
	 * Sent by iIsDeviceConnected as a probe that must be answered; changeMode sends the same bytes
	 * for the primary smart card mode.
	 */
	private static final byte[] scrModeCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x93, (byte) 0x04,
			(byte) 0x5E };

	/**
	 * Same bytes as changeMode's printer-mode command; the reset and stream setup sequences send
	 * it first.
	 */
	private static final byte[] printerModeCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x92,
			(byte) 0x04, (byte) 0x5F };// 138 201 146 4 95

	/**
	 * Only the reset sequences send this, always right after the printer-mode command and a 500 ms
	 * pause.
	 */
	private static final byte[] resetCommand = { (byte) 0x8A, (byte) 0xC8, (byte) 0x04 };

	/**
	 * Constructor for The Setup class, the objects of the library use it for
	 * their working, so copies should share the same reference
	 * <P>
	 * <B>Instances should be external or global variables - do not declare it
	 * as local variables</B>
	 * 
	 * @throws Exception
	 */
	public Setup() throws Exception {
		// A new instance starts unreset and unactivated, so blActivateLibrary runs its whole check
		// once per instance.
		resetDone = false;
		activated = false;
		if (activated) {
			throw new Exception();
		}
	}

	/**
	 * Shows a non-cancelable alert dialog with the SDK icon, the given title
	 * and message
	 * 
	 * @param context
	 *            is the Android Context given by the Application
	 * @param title
	 *            just a title to be shown in the Alert Dialog - title bar
	 * @param message
	 *            is the message string to be displayed to the user in Alert
	 *            Dialog
	 */
	private void showAlertDialog(Context context, String title, String message) {
		// Hex text of the dialog icon; it is turned into bytes and decoded into a Bitmap below.
		String image = "89504E470D0A1A0A0000000D49484452000000240000002408020000006E620FCF0000000373424954050605330B8D80000005AB494441544889BD973F681B591EC7BF1B5EE027D0C133B818C116799062674971635244E2B658C16EA1C0C2DADCC1D95C11442A7395778B8B538521D5944EB5F116BBC8CDE22D16ECE638A550D0140A3307393C01072B85610409E88105F3033F78578C2CC992ECD8DCB13FC48FE1CD9BF779BF3FEFF77BFAC45A8BDF4BC435E7738FE33E77BB838800000BC51209592A2E91299170FE2F301D1EEFA63AECEA08458681EB54178A1555F4489408F28A2B7D640A9B5EFCA1D17ED78061069474DDC59AE7AC20074C8AF938EF938B63C6CDE367C987861EA4241600AA3875CF592392DD77DDB0151E1C1EB046F236AEDCAD6426BBFF55B5FC4515E252AA9D27FDD3A3E7712DE8B89B4D15846E235ECEB2236B6D1446E57B55220240822040428E9E1D476DFE63333BC9E6AE69AD9D63596F1037DED40166EE030525ABAB77B6B4E695E595E68B260962C3671A6C30F50CA0F9A25DFE93F771CBD22C0A422F08BD205441C7DD3BDCB0D6469D88882030B609133681CE46C67A776777D6B273B0ECF428E8787EA8365B4E10BABBC9FA98846124CE518920208B92882647F2E7C64F8DCB608DD7AB41E8FA2D2708DDE771CDDA2C3BE97B773D08CCEE3DD792E4B4C534D651184DAE3FCE9BB8B79D0EE27ED65F282CB0E1FBB71F03E43FF5E357F1F9380DB55C949FBB9F6759561085E6CB8958F258AFFC75E5E8F0689C9C2317365E2F072D3708DDA0A5760FEBD6DAAC9F911865DD384EE5BBE5A813596BEDE9D9D727D67FE293A0FC37697DF0349876639436FCD00D42D76F29BFA50EDEEF596BD7FFBE2EA504818AE348AC3F5CBF28B3DBCDF69874B63FF7B63B7C7D7A96FA3BFF59EB7392FB015858BFFB2F003060C344C40C02D8300CE238A69BC4A74C05E28CE90F677E031368FBC7EDED9FB78723673E8FC2C8BBE7C14000D0A69B991E1B0648B3AE7EBA3674F1C87B04000402A3F64D6D141B08CCC6728A4482F6F7F7BD7B1E1BBE0100AC35A74492A1A52029D505D50630D0039DEB7C5D292409728A0E3313E690D870FB653BF7AD0090E83604E9414F16A5662651BA1046A37A419AF5581B3D3763739DBE4F010C2D23011826926C20852CCC56F409B968C54B74F226018304DD00D0374C20364C00B3A64B3BC57549B9CEBB810050A2520C96F93BA2BE4925DC3C42300090675A3EB2F1FD46411400D04D1A56003009E28C87BBB9497CCA003293154401378727010202000907823473EE7D3DE8A188F865BCF4C5D2E4EEA494DDC3AEFFD4BFCCF02939DFDB6E00507209204904C352C8741001908E9CF286D67AFB87ED8FAEAF7BFAFED7F7593330DD456F0000A45B5CCA3DAB99D341CCA6A76EA9D2ADD214EFBB47DFF5DEF52E87D5BEADB5C37649959257C9D4AB1C06B5589579361269EEE6C6F98FFCD9687B65EF221E6BAE942BDD37DDBCD62C9597767ED839376354D9B63A553F549B4DC70FD556A76CADCD4E32754B61545531AEB0AB7F5E6DB7DAA36FA338AA3FA8635E0F5AFD7675541BC7B0A3FE9EDF5241A8365B8E1FAA83F7BBD6DABDDFF626EA3D4D74E7AB6AFF893FBF79EE26F5CDA61384CA6F395B9D72FFF4C85A5B7FB09E9FBC6B31725D7F509F5CFFFCB5204B9FBFAE052D15846ED071770FEBD666D6DAFADFEA93BD43922441435D9444E44807188E8F6656BFACDAF317AD990BCF49B41597375B2A88DD20548D64B59F1D596BEB0FEB73F64E44828632D9C98836BEDF986D7873EE8DE9C9C1F3B8B6F5DADD8A5DBFA51AC97266D33C7EEE6D779237DB9701D4BEAA0DFBF88CCCBF11B3E9ED1F3FEEEA66DE3524A9CAA7EBEEE23280E63F9B3BBFECB45FB493B7C9E4A9F0FEE855BFACAEFD65CDBB37EFC608E0F2EB7777B0DF3C7E06EE6B66004A566B9F3D268CFFAA24FF4E78C0EE1D97245D04B8226C880C8F9F1D7C68F60609098281EBD4DCC59A9215E04A806BC186C8AE6EC7BD5F538EF26E4920252BA5A2AB162B302469810DE7A7F0924D5C1176C6343DCD693A48D8F4D34142020C2A912210154B0BA2E4142F0CD8B561FFA3FC17F26EDC58405B2F180000000049454E44AE426082";
		byte[] bitmapBytes = HexString.hexToBuffer(image);
		Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0,
				bitmapBytes.length);
		BitmapDrawable bDrawable = new BitmapDrawable(context.getResources(),
				bitmap);
		// Get a Dialog Builder
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		// With setCancelable(false) the Back key does not close the dialog; only the OK button
		// does.
		builder.setIcon(bDrawable).setMessage(message).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		// show needs a thread with a Looper; the activation paths that reach this have passed the
		// onCreate check, and onCreate runs on the main thread.
		alert.show();
	}

	/**
	 * Writes one command and, when expectedResponse is true, waits up to 3000 ms for a reply and
	 * returns at most its first 25 bytes; with no reply expected it returns null after a fixed 500
	 * ms pause, and a timeout or any exception also gives null. The method lock plus the lock on
	 * inputStream keep this read from interleaving with another exchange or with the flushing
	 * thread.
	 */
	private synchronized byte[] sendCommand(byte[] command,
			OutputStream outputStream, InputStream inputStream,
			boolean expectedResponse) {
		int count = 0;
		String hexString;
		byte[] returnData = null;
		byte scRes[] = new byte[25];

		try {
			if (help)
				Log.d(TAG, "Command is " + HexString.bufferToHex(command));
			// Cleared before the timer starts, so a flag left over from an earlier exchange can't
			// end this wait at once.
			timedOut = false;
			outputStream.flush();
			SystemClock.sleep(50);
			startTimeout(expectedResponse ? 3000 : 1500);
			outputStream.write(command);
			// The flushing thread locks junkStream, which is this same object when the caller
			// drains the stream it then sends on, so reads never overlap.
			synchronized (inputStream) {
				// Wait for a response until the timeout task fires
				do {
					if (timedOut) {
						cancelTimer();
						if (help)
							Log.d(TAG, "No Response ");
						return returnData;
					}
				} while (expectedResponse && (inputStream.available() <= 0));
				cancelTimer();
				// The pause lets more of the reply arrive before the single read, which takes at
				// most 25 bytes and leaves the rest on the stream.
				SystemClock.sleep(500);
				if (expectedResponse)
					count = inputStream.read(scRes);
			}
			if ((count > 0) && (expectedResponse)) {
				// Every call that got a reply spends a further fixed 1000 ms here.
				SystemClock.sleep(1000);
				if (help) {
					hexString = HexString.bufferToHex(scRes, 0, count);
					Log.d(TAG, "Response is : " + count + " : " + hexString);
				}
			} else {
				if (help)
					Log.d(TAG, "Response is not Expected");
			}
		} catch (Exception ex) {
			if (help) {
				Log.e(TAG, "sendrecv Exception Generated : " + ex);
				ex.printStackTrace();
			}
			// A failed write, flush or read gives null just as a timeout does, so callers can't
			// tell the two apart.
			return returnData;
		}
		if (expectedResponse) {
			// Builds the returned array from the first count bytes of the 25-byte buffer by way of
			// HexString.
			hexString = HexString.bufferToHex(scRes, 0, count);
			returnData = HexString.hexToBuffer(hexString);
		}
		return returnData;
	}

	/**
	 * Reads the 16 byte IV, decrypts the AES/CFB8 license and returns its
	 * lines; the first 8 lines keep only the text after the first colon
	 * 
	 * @param IS
	 * @param keyString
	 * @throws Exception
	 */
	private static String[] decryptLicense(InputStream IS, String keyString)
			throws Exception {
		Cipher cipher;
		byte[] buffer;
		byte[] initVector = new byte[IV_LENGTH];
		String decodedString = "";

		// The IV comes from the head of the stream; the CipherInputStream below then decrypts
		// whatever follows it.
		IS.read(initVector);
		if (help)
			Log.d(TAG, ">>> Decrypting");

		// CFB8 works one byte at a time, so no padding is needed for a ciphertext of any length.
		cipher = Cipher.getInstance("AES/CFB8/NoPadding");
		SecretKeySpec keySpec = new SecretKeySpec(keyString.getBytes(), "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(initVector);
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		CipherInputStream cipherInput = new CipherInputStream(IS, cipher);
		buffer = new byte[1024];
		StringBuffer decodedData = new StringBuffer();
		int r;
		while ((r = cipherInput.read(buffer)) >= 0) {
			String data = new String(buffer, 0, r);
			decodedData = decodedData.append(data);
		}
		decodedString = decodedData.toString();
		if (help)
			Log.d(TAG, "Decoded Data : \n" + decodedString);
		// Splitting on a bare newline leaves a carriage return on each line of a CRLF file; the
		// trims here and in the callers drop it.
		String[] decodedLines = decodedString.split("\n");
		if (help)
			Log.d(TAG, "Decoded Data Lines: " + decodedLines.length);
		for (int i = 0; i < decodedLines.length; i++) {
			if (i < 8) {
				// For a line such as "Name : X" this keeps " X", which the trim turns into "X"; a
				// line without a colon gives indexOf -1, so substring(0) keeps it whole.
				decodedLines[i] = decodedLines[i].substring(decodedLines[i]
						.indexOf(":") + 1);
				decodedLines[i] = decodedLines[i].trim();
			}
			if (help)
				Log.d(TAG, "Data i : " + (i + 1) + " : " + decodedLines[i].trim());
		}
		if (help)
			Log.d(TAG, ">>> Decrypting Over " + decodedLines.length);
		return decodedLines;
	}

	/**
	 * Shows a dialog with the bundled support image, the title and the message,
	 * and dismisses it after 3000mS from a background thread
	 * 
	 * @param context
	 * @param title
	 * @param message
	 */
	private void showTimedDialog(Context context, String title, String message) {
		Dialog dialog;
		// Load the bundled support image
		URL aURL = com.cynevio.api.Setup.class.getResource("support");
		InputStream is;
		Bitmap bitmapImage = null;
		try {
			is = aURL.openStream();
			bitmapImage = null;
			bitmapImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			// On this path bitmapImage stays null and the image view shows nothing; only
			// IOException is caught here.
			if (help)
				Log.i(TAG, "Image 1 Error");
			e.printStackTrace();
		}
		dialog = new Dialog(context);
		// The title goes into a text view under the image instead of a title bar.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout mainView = new LinearLayout(context);
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		mainView.setGravity(Gravity.CENTER_HORIZONTAL);
		mainView.setPadding(5, 5, 5, 5);
		mainView.setBackgroundColor(Color.BLACK);
		// Wrapping the layout in a ScrollView lets a message taller than the screen scroll.
		ScrollView scrollView = new ScrollView(context);
		LayoutParams borParam = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		scrollView.setLayoutParams(borParam);

		LinearLayout borderLayout = new LinearLayout(context);
		borderLayout.setOrientation(LinearLayout.HORIZONTAL);
		borParam = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		borderLayout.setLayoutParams(borParam);
		borderLayout.setGravity(Gravity.LEFT);
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		imageView.setImageBitmap(bitmapImage);
		// FIT_XY stretches the image to the full width of the view, ignoring its aspect ratio.
		imageView.setScaleType(ScaleType.FIT_XY);
		borderLayout.addView(imageView);
		mainView.addView(borderLayout);

		borderLayout = new LinearLayout(context);
		borderLayout.setOrientation(LinearLayout.HORIZONTAL);
		borParam = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		borderLayout.setLayoutParams(borParam);
		borderLayout.setGravity(Gravity.RIGHT);
		borderLayout.setPadding(5, 5, 5, 5);
		TextView valueText = new TextView(context);
		valueText.setTextColor(Color.WHITE);
		valueText.setText(title);
		valueText.setTextAppearance(context,
				android.R.style.TextAppearance_Medium);
		borderLayout.addView(valueText);
		mainView.addView(borderLayout);

		borderLayout = new LinearLayout(context);
		borderLayout.setOrientation(LinearLayout.HORIZONTAL);
		borParam = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		borderLayout.setLayoutParams(borParam);
		borderLayout.setGravity(Gravity.LEFT);
		borderLayout.setPadding(5, 5, 5, 5);
		valueText = new TextView(context);
		valueText.setTextColor(Color.WHITE);
		valueText.setText(message);
		valueText.setTextAppearance(context,
				android.R.style.TextAppearance_Medium);
		borderLayout.addView(valueText);
		mainView.addView(borderLayout);

		scrollView.addView(mainView);

		dialog.setContentView(scrollView, new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		dialog.show();
		// The dialog closes itself after a fixed 3000 ms from a plain thread; the caller returns
		// without waiting for it.
		new Thread() {
			public void run() {
				try {
					if (help)
						Log.d(TAG, "Before Sleep 3000");
					SystemClock.sleep(3000);
					if (help)
						Log.d(TAG, "After Sleep 3000");
					dialog.dismiss();
					if (help)
						Log.d(TAG, "Is it done.....!....?");
				} catch (Exception e) {
					if (help) {
						Log.e(TAG, "Oops EXCEPTION ....!");

						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * creates the task for Junk flushing
	 * 
	 * @return
	 */
	private TimerTask createJunkStopTask() {
		// Runs on the junk Timer's thread after junkPollDelay. SystemClock.sleep ignores
		// interrupts, so the interrupt alone would not end the flushing loop; setting junkDone is
		// what stops it and releases the wait in flushJunkData.
		return new TimerTask() {
			public void run() {
				junkThread.setUncaughtExceptionHandler(null);
				junkThread.interrupt();
				junkThread = null;
				junkDone = true;
			}
		};
	}

	/**
	 * Start Junk Flushing thread & Timer that stops the Junk Flush thread after
	 * a specific time
	 */
	private void startJunkThread() {
		try {
			junkThread = new JunkFlushThread();
			junkThread.start();
			junkTimer = new Timer();
			junkTimerTask = createJunkStopTask();
			// The flush therefore lasts about junkPollDelay, 200 ms, however much data is waiting.
			junkTimer.schedule(junkTimerTask, junkPollDelay);
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads and discards the data waiting on the stream until the junk timer
	 * stops the flushing thread; not guaranteed to remove everything
	 * 
	 * @param instream
	 *            the stream to flush
	 */
	private void flushJunkData(InputStream instream) {
		try {
			junkStream = instream;
			if (help)
				Log.i(TAG, "FlushJunkData");
			// Cleared before the thread starts, because both the thread's loop and the wait below
			// stop on it.
			junkDone = false;
			startJunkThread();
			// Polls every 25 ms until the stop task, or the thread's exception handler, sets
			// junkDone.
			while (!junkDone)
			{
				SystemClock.sleep(25);
			}
			// Cancels the junk Timer so its thread ends; the stop task only stopped the flushing
			// thread.
			stopJunkThread();
			stopJunkThread();
			SystemClock.sleep(10);
			if (help)
				Log.i(TAG, "Junk Over ......!");
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Enables peripherals from the second byte of the given hex string, each
	 * bit enables one peripheral as shown below
	 * <li>xxxx_xxx1 represents FPS
	 * <li>xxxx_xx1x represents Primary Smart Card
	 * <li>xxxx_x1xx represents Secondary Smart Card
	 * <li>xxxx_1xxx represents GPS Modem
	 * <li>xxx1_xxxx represents Contact-Less Card
	 * <li>xx1x_xxxx represents SAM Module
	 * <li>x1xx_xxxx represents System Magnetic Card and Printer
	 * <li>1xxx_xxxx represents Serial Port
	 * 
	 * @param dStr
	 *            - hex string, for example "FFFF"
	 * @return false if the string could not be parsed
	 */
	private boolean enablePeripherals(String dStr) {
		byte[] bByte;
		String devs;
		boolean err = true;
		try {
			if (help)
				Log.d(TAG, "ActivatePeriphrals Input: " + dStr);
			byte ports;
			devs = "Enabled Periphrals : \n";
			bByte = HexString.hexToBuffer(dStr);
			// Only the second byte counts. Example: "8FC7" gives 0xC7, binary 1100_0111, which
			// enables FPS, both smart cards, printer and magnetic card, and serial port; a string
			// under two bytes long makes this index throw into the catch.
			ports = bByte[1];
			// A clear bit leaves its flag as it was, so successive calls only add peripherals.
			if ((ports & 1) != 0) {
				devs += "FPS \n";
				fpsEnabled = true;
			}
			if ((ports & (1 << 1)) != 0) {
				devs += "Primary SmartCard \n";
				primarySmartCardEnabled = true;
			}
			if ((ports & (1 << 2)) != 0) {
				devs += "Secondary SmartCard \n";
				secondarySmartCardEnabled = true;
			}

			if ((ports & (1 << 3)) != 0) {
				devs += "GPS \n";
				gpsEnabled = true;
			}

			if ((ports & (1 << 4)) != 0) {
				devs += "ContactLess Card \n";
				contactlessEnabled = true;
			}

			if ((ports & (1 << 5)) != 0) {
				devs += "SAM Module \n";
				samModuleEnabled = true;
			}

			if ((ports & (1 << 6)) != 0) {
				devs += "Printer and Magnetic Card \n";
				printerMagEnabled = true;
			}
			if ((ports & (1 << 7)) != 0) {
				devs += "Peripheral Serial Port \n";
				serialPortEnabled = true;
			}
			if (help)
				Log.d(TAG, "Dev Peripherals Enabled: " + devs);
		} catch (Exception ex) {
			serialPortEnabled = false;
			secondarySmartCardEnabled = false;
			primarySmartCardEnabled = false;
			printerMagEnabled = false;
			gpsEnabled = false;
			fpsEnabled = false;
			contactlessEnabled = false;
			// Reporting false lets activation fall back to demo flags.
			err = false;
		}
		return true && err;
	}

	/** Reads one byte of a reply; the end of the stream throws, as the reply can no longer come */
	static int readOrThrow(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0)
			throw new IOException("End of stream");
		return b;
	}

	/**
	 * Interrupts the flushing thread if one is still referenced, cancels the junk Timer and sets
	 * junkDone so the loop exits; every field it touches is null-checked or just reset, so a
	 * second call does nothing harmful.
	 */
	private void stopJunkThread() {
		try {
			// The stop task may already have stopped the thread, and a second call finds the
			// timer gone too.
			if (junkThread != null)
				junkThread.interrupt();
			junkThread = null;
			if (junkTimer != null)
				junkTimer.cancel();
			junkTimerTask = null;
			junkTimer = null;
			junkThread = null;
			junkDone = true;
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs on the command Timer's thread after the requested delay; setting timedOut ends the wait
	 * loops in sendCommand and changeMode, and cancelling from inside the task lets the timer
	 * thread finish.
	 */
	private TimerTask createTimeoutTask() {
		return new TimerTask() {
			public void run() {
				if (help)
					Log.d(TAG, "<<<<<<<<<<<<<<<< Timeout Happened >>>>>>>>>>>>>>>");
				timedOut = true;
				cancelTimer();
			}
		};
	}

	/**
	 * Creates a fresh Timer in the static field each time; the parameter shadows the timeoutMs
	 * field, so each caller picks the delay, 1500 or 3000 ms.
	 */
	private void startTimeout(long timeoutMs) {
		try {
			timer = new Timer();
			timeoutTask = createTimeoutTask();
			if (help)
				Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Started >>>>>>>>>>>>>>>");
			timer.schedule(timeoutTask, timeoutMs);
		} catch (Exception ex) {
		}
	}

	/**
	 * Both the timeout task and the caller's wait loop call this; whichever runs second finds
	 * timer null, and the exception that follows is swallowed.
	 */
	private void cancelTimer() {
		try {
			timer.cancel();
			timeoutTask = null;
			timer = null;
			if (help)
				Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>");
		} catch (Exception ex) {
		}
	}

	/**
	 * Stores the streams, switches on every feature flag, drains waiting data, sends printer mode
	 * with no reply expected and then the reset command expecting one; the replies are only
	 * logged, so SUCCESS comes back whether or not the device answered.
	 */
	private int resetDevice(OutputStream out, InputStream in) {
		try {
			if ((out == null) || (in == null))
				return PARAM_ERROR;
			setResponseStream(in);
			setCommandStream(out);
			setFullFeatures(true);
			flushJunkData(in);
			// setToPrinterMode;
			byte[] response = sendCommand(printerModeCommand, out, in, false);
			if (response != null) {
				if (help)
					Log.d(TAG, "Sending Printer Mode: " + HexString.bufferToHex(response));
			}
			SystemClock.sleep(500);
			// resetdevice
			response = sendCommand(resetCommand, out, in, true);
			if (response != null) {
				if (help)
					Log.d(TAG, "Reset Deivce : " + HexString.bufferToHex(response));
			}
			// Fixed 1500 ms after the reset before the device is marked as reset and assumed to be
			// in printer mode.
			SystemClock.sleep(1500);
			setResetDone(true);
			if (help)
				Log.d(TAG, "Device MODE is Reset");
			currentMode = DeviceMode.PRINTER_MAG_MODE;
		} catch (Exception ex) {
			ex.printStackTrace();
			return FAILURE;
		}
		return SUCCESS;
	}

	/**
	 * Same setup as resetDevice without the reset command; printer mode is assumed once the
	 * command is written, since no reply is read.
	 */
	private int reinitializeStreams(OutputStream out, InputStream in) {
		try {
			if ((out == null) || (in == null))
				return PARAM_ERROR;
			setResponseStream(in);
			setCommandStream(out);
			setFullFeatures(true);
			flushJunkData(in);
			// setToPrinterMode;
			byte[] response = sendCommand(printerModeCommand, out, in, false);
			if (response != null) {
				if (help)
					Log.d(TAG, "Sending Printer Mode: " + HexString.bufferToHex(response));
			}
			SystemClock.sleep(1000);
			currentMode = DeviceMode.PRINTER_MAG_MODE;
		} catch (Exception ex) {
			ex.printStackTrace();
			return FAILURE;
		}
		return SUCCESS;
	}

	/**
	 * Uses the SCR mode command as a probe: no reply within 3000 ms means FAILURE, otherwise
	 * printer mode is sent and SUCCESS is returned whatever its reply is.
	 */
	private int enterScrMode(OutputStream out, InputStream in) {
		byte[] result = null;
		int retval = FAILURE;
		try {
			if ((out == null) || (in == null))
				return PARAM_ERROR;
			setResponseStream(in);
			setCommandStream(out);
			setFullFeatures(true);
			flushJunkData(in);
			// setToSCRMode
			if (help)
				Log.d(TAG, "Sending SCR Mode: " + HexString.bufferToHex(scrModeCommand));
			result = sendCommand(scrModeCommand, out, in, true);
			SystemClock.sleep(1000);
			if (result != null) {
					
				if (help)
					Log.d(TAG, "Response SCR Mode: " + HexString.bufferToHex(result));
			} else {
				if (help)
					Log.e(TAG, "Response SCR Mode Not Received ");
				return FAILURE;
			}
			result = sendCommand(printerModeCommand, out, in, true);
			if (result != null) {
				if (help)
					Log.d(TAG, "Response Prn Mode: " + HexString.bufferToHex(result));
			}
			currentMode = DeviceMode.PRINTER_MAG_MODE;
			retval = SUCCESS;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retval;
	}

	/**
	 * Switches the device to the given mode if that peripheral is enabled
	 * 
	 * @param mode
	 *            one of the MODE_ codes
	 * @param out
	 * @param in
	 * @return SUCCESS, FAILURE or ERROR_NOT_ALLOWED when the peripheral is not
	 *         enabled
	 */
	synchronized int changeMode(int mode, OutputStream out, InputStream in) {
		if (help)
			Log.d(TAG, "iModeChange From " + currentMode.name());
		if (help)
			Log.d(TAG, "iModeChange to " + DeviceMode.values()[mode]);
		// Draining first keeps bytes that were already waiting from being taken as the reply to
		// this command.
		flushJunkData(in);
		String hexString;

		byte[] printerMode = { (byte) 0x8A, (byte) 0xC9, (byte) 0x92, (byte) 0x04,
				(byte) 0x5F };// 138 201 146 4 95
		byte[] fpsMode = { (byte) 0x8A, (byte) 0xC9, (byte) 0x91, (byte) 0x04, (byte) 0x5C };
		byte[] primarySCMode = { (byte) 0x8A, (byte) 0xC9, (byte) 0x93, (byte) 0x04,
				(byte) 0x5E };
		byte[] secondarySCMode = { (byte) 0x8A, (byte) 0xC9, (byte) 0x94, (byte) 0x04,
				(byte) 0x59 };
		byte[] serialPortMode = { (byte) 0x8A, (byte) 0xC9, (byte) 0x96, (byte) 0x04,
				(byte) 0x5B };
		/*
		 * Reserved, not sent
		 */
		byte[] bridgeCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x99, (byte) 0x04,
				(byte) 0x54 };
		byte samModeCommand[] = { (byte) 0x8A, (byte) 0xC9, (byte) 0x90, (byte) 0x04,
				(byte) 0x5D };
		byte clsModeCommand[] = new byte[5];
		clsModeCommand[0] = (byte) 0x8A;
		clsModeCommand[1] = (byte) 0xC9;
		clsModeCommand[2] = (byte) 0x98;
		clsModeCommand[3] = (byte) 0x04;
		clsModeCommand[4] = (byte) 0x55;
		// Printer mode is the default, which the MODE_PRINTER_MAG case keeps by not assigning a
		// command.
		byte command[] = printerMode;
		switch (mode) {
		case MODE_CLSCR:
			// For every mode but printer, an already current mode returns SUCCESS before the
			// license check; printer mode checks the license first.
			if (currentMode == DeviceMode.CLSCR_MODE) {
				return SUCCESS;
			}
			if (isContactlessEnabled() == true) {
				command = clsModeCommand;
				break;
			} else {
				return ERROR_NOT_ALLOWED;
			}
		case MODE_PRINTER_MAG:// printer
			if (isPrinterMagEnabled() == true) {
				if (currentMode == DeviceMode.PRINTER_MAG_MODE) {
					return SUCCESS;
				}
			} else {
				return ERROR_NOT_ALLOWED;
			}
			break;
		case MODE_FPS:
			if (currentMode == DeviceMode.FPS_MODE) {
				return SUCCESS;
			}
			if (isFpsEnabled() == true) {
				command = fpsMode;
				break;
			} else {
				return ERROR_NOT_ALLOWED;
			}
		case MODE_PRIMARY_SMARTCARD:
			if (currentMode == DeviceMode.PRIMARY_SMARTCARD_MODE) {
				return SUCCESS;
			}
			if (isPrimarySmartCardEnabled() == true) {
				command = primarySCMode;
				break;
			} else {
				return ERROR_NOT_ALLOWED;
			}
		case MODE_SECONDARY_SMARTCARD:
			if (currentMode == DeviceMode.SECONDARY_SMARTCARD_MODE) {
				return SUCCESS;
			}
			if (isSecondarySmartCardEnabled() == true) {
				command = secondarySCMode;
				break;
			} else {
				return ERROR_NOT_ALLOWED;
			}
		case MODE_SERIAL_PORT:
			if (currentMode == DeviceMode.SERIAL_PORT_MODE) {
				return SUCCESS;
			}
			if (isSerialPortEnabled() == true) {
				command = serialPortMode;
				break;
			} else {
				return ERROR_NOT_ALLOWED;
			}

		case MODE_SAM:

			if (currentMode == DeviceMode.SAM_MODE) {
				return SUCCESS;
			}
			if (isSamModuleEnabled() == true) {
				command = samModeCommand;
				break;
			} else {
				return ERROR_NOT_ALLOWED;
			}
		default:
			return FAILURE;
		}
		// Room for a long reply, but only one read is made, so the reply is whatever has arrived
		// by then.
		byte[] response = new byte[8192];
		try {
			int readBytes = 0;
			boolean positiveResponse = false;
			// Cleared before writing for the same reason as in sendCommand.
			timedOut = false;
			out.flush();
			SystemClock.sleep(20);
			if (help)
				Log.d(TAG, "Mode change " + " command: " + HexString.bufferToHex(command));

			out.write(command);
			synchronized (in) {
				// The FPS switch gets 2500 ms and other modes 200 ms before the 3000 ms timeout
				// even starts counting.
				if (mode == MODE_FPS) {
					SystemClock.sleep(2500);
				} else {
					SystemClock.sleep(200);
				}
				startTimeout(3000);
				// Wait for a response until the timeout task fires
				do {
					if (timedOut) {
						cancelTimer();
						if (help)
							Log.d(TAG, "Mode Change No Response ");
						// A silent device still counts as being in printer mode, so printer mode
						// is the one request that succeeds on timeout.
						if (mode == MODE_PRINTER_MAG) {
							currentMode = DeviceMode.PRINTER_MAG_MODE;
							if (help)
								Log.d(TAG, "check current mode command: 1 " + currentMode);
							return SUCCESS;
						} else
							return FAILURE;
					}
				} while (in.available() <= 0);
				cancelTimer();
				readBytes = in.read(response);
				if (help && readBytes > 0) {
					hexString = HexString.bufferToHex(response, 0, readBytes);
					Log.d(TAG, "Mode change " + " resp: " + hexString);
				}
			}
			// The device acknowledges with 0x80: in the first byte for serial port mode and in the
			// last byte read for every other mode. Example: a three-byte reply ending in 0x80
			// accepts an FPS switch, since response[2] is checked.
			if (mode == MODE_SERIAL_PORT) {
				positiveResponse = ((response[0]) & 0xFF) == 0x80;
			} else {
				positiveResponse = (response[readBytes - 1] & 0xFF) == 0x80;
			}
			if (positiveResponse) {
				switch (mode) {
				case MODE_PRINTER_MAG:
					currentMode = DeviceMode.PRINTER_MAG_MODE;
					if (help)
						Log.d(TAG, "check current mode command: 1 " + currentMode);
					break;
				case MODE_FPS:
					currentMode = DeviceMode.FPS_MODE;
					if (help)
						Log.d(TAG, "check current mode command: 2 " + currentMode);
					break;
				case MODE_PRIMARY_SMARTCARD:
					currentMode = DeviceMode.PRIMARY_SMARTCARD_MODE;
					// The two smart card flags stay exclusive, following whichever card mode was
					// last acknowledged.
					primaryModeActive = true;
					secondaryModeActive = false;
					if (help)
						Log.d(TAG, "check current mode command: 3 " + currentMode);
					break;
				case MODE_SECONDARY_SMARTCARD:
					currentMode = DeviceMode.SECONDARY_SMARTCARD_MODE;
					primaryModeActive = false;
					secondaryModeActive = true;
					if (help)
						Log.d(TAG, "check current mode command: 4 " + currentMode);
					break;
				case MODE_SERIAL_PORT:
					currentMode = DeviceMode.SERIAL_PORT_MODE;
					if (help)
						Log.d(TAG, "check current mode command: 5 " + currentMode);
					break;

				case MODE_CLSCR:
					currentMode = DeviceMode.CLSCR_MODE;
					if (help)
						Log.d(TAG, "check current mode command: 8 " + currentMode);
					break;
				case MODE_SAM:
					currentMode = DeviceMode.SAM_MODE;
					if (help)
						Log.d(TAG, "check current mode command: 7 " + currentMode);
					break;
				}
			} else {
				if (help)
					Log.e(TAG, "Mode change Fail");
				return FAILURE;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			if (help)
				Log.e(TAG, "Mode change Exception is Generated.....!");
			return FAILURE;
		}
		return SUCCESS;
	}

	/**
	 * Switches the device to printer mode, asks the device for its name and
	 * checks it against the devices listed in the license; does nothing when
	 * already verified
	 * 
	 * @param deviceString
	 * @param out
	 * @param in
	 * @return SUCCESS, FAILURE or ERROR_NOT_ALLOWED when printer mode can't be
	 *         set
	 */
	int verifyDevice(String deviceString, OutputStream out, InputStream in) {
		// The instance lock keeps verification from interleaving with a changeMode on another
		// thread; changeMode locks the same object, and the lock is reentrant, so calling it from
		// here does not block.
		synchronized (this) {
			// busy set means no check is needed: a device has already matched, or the license kind
			// skips the check.
			if (isBusy() == true) {
				return SUCCESS;
			}
			if ((in != null) && (out != null)) {
				deviceInput = in;
				byte[] response = new byte[30];
				// Change Mode
				if ((getModeCode() == Setup.MODE_PRINTER_MAG)
						|| (changeMode(Setup.MODE_PRINTER_MAG, out, in) == SUCCESS)) {
					// Get the device name
					String deviceType = "";
					try {
						out.flush();
						SystemClock.sleep(100);
						// Asks the device for its name while in printer mode; the reply is read
						// once after a fixed 1000 ms pause, with no timeout loop.
						out.write(new byte[] { (byte) 0x8A, (byte) 0xCD, (byte) 0x99, 0x04 });
						SystemClock.sleep(1000);
						int count;
						synchronized (in) {
							count = in.read(response);
						}
						if (help)
							Log.d(TAG, "Response 1 is " + HexString.bufferToHex(response, 0, count));
						byte[] resp2 = new byte[30];
						// Bytes 3 to 22 of the reply hold the name; the ten zero bytes left at the
						// end of resp2 decode to NUL characters, which String.trim removes because
						// it strips every character up to a space.
						System.arraycopy(response, 3, resp2, 0, 20);
						if (help)
							Log.d(TAG, "Response 2 is " + HexString.bufferToHex(resp2));
						String resS = new String(resp2);
						if (help)
							Log.d(TAG, "Response 3 is " + resS.trim());
						resS = resS.trim();
						// With no colon, indexOf gives -1 and the whole trimmed text is kept.
						resS = resS.substring(resS.indexOf(":") + 1);
						deviceType = resS;
					} catch (IOException ex) {
						if (help)
							Log.d(TAG, "Exception Generated...!");
						ex.printStackTrace();
						return FAILURE;
					}
					// Perform the device check here
					boolean found = false;
					int i = 0;
					// Every license line is compared, trimmed, header fields included, and the
					// first match ends the loop.
					for (i = 0; i < licenseFields.length; i++) {
						if (deviceType.equals(licenseFields[i].trim())) {
							found = true;
							setBusy(true);

							if (help)
								Log.d(TAG, "The impress device " + licenseFields[i]
										+ " is verified");
							break;
						}
					}
					// A match sets busy, so later calls return SUCCESS without asking the device
					// again.
					if (found) {
						if (help) {
							Log.d(TAG, "The impress device " + deviceType + " is verified");
						}
						setBusy(true);
					} else {
						if (help)
							Log.d(TAG, "The impress device " + deviceType + " is NOT verified");
						return FAILURE;
					}
				} else {
					return ERROR_NOT_ALLOWED;
				}

			} else {
				return FAILURE;
			}
		}
		return SUCCESS;
	}

	void setActivationMode(ActivationMode activationMode) {
		this.activationMode = activationMode;
	}

	void setCommandStream(OutputStream commandStream) {
		this.commandStream = commandStream;
	}

	boolean isDemoActive() {
		return demoActive;
	}

	boolean isFullActive() {
		return fullActive;
	}

	boolean isPrinterMagEnabled() {
		return printerMagEnabled;
	}

	boolean isKeypadEnabled() {
		return keypadEnabled;
	}

	boolean isCardEnabled() {
		return cardEnabled;
	}

	boolean isBuzzerEnabled() {
		return buzzerEnabled;
	}

	boolean isCutterEnabled() {
		return cutterEnabled;
	}

	boolean isFpsEnabled() {
		return fpsEnabled;
	}

	boolean isPrimarySmartCardEnabled() {
		return primarySmartCardEnabled;
	}

	boolean isSecondarySmartCardEnabled() {
		return secondarySmartCardEnabled;
	}

	boolean isSerialPortEnabled() {
		return serialPortEnabled;
	}

	boolean isSamModuleEnabled() {
		return samModuleEnabled;
	}

	boolean isContactlessEnabled() {
		return contactlessEnabled;
	}

	boolean isGpsEnabled() {
		return gpsEnabled;
	}

	boolean isScannerEnabled() {
		return scannerEnabled;
	}

	boolean isCashDrawerEnabled() {
		return cashDrawerEnabled;
	}

	boolean isPrimaryModeActive() {
		return primaryModeActive;
	}

	boolean isSecondaryModeActive() {
		return secondaryModeActive;
	}

	/**
	 * Maps currentMode back to the code changeMode takes; INVALID_MODE and SERIAL_PORT_2_MODE have
	 * no code of their own and give MODE_UNKNOWN_CODE.
	 */
	int getModeCode() {
		int code = MODE_UNKNOWN_CODE;
		switch (currentMode) {
		case PRINTER_MAG_MODE:
			code = MODE_PRINTER_MAG;
			break;
		case FPS_MODE:
			code = MODE_FPS;
			break;
		case PRIMARY_SMARTCARD_MODE:
			code = MODE_PRIMARY_SMARTCARD;
			break;
		case SECONDARY_SMARTCARD_MODE:
			code = MODE_SECONDARY_SMARTCARD;
			break;
		case SERIAL_PORT_MODE:
			code = MODE_SERIAL_PORT;
			break;

		case CLSCR_MODE:
			code = MODE_CLSCR;
			break;
		case SAM_MODE:
			code = MODE_SAM;
			break;
		}
		return code;
	}

	boolean isResetDone() {
		return resetDone;
	}

	boolean isBusy() {
		return busy;
	}

	ActivationMode getActivationMode() {
		return activationMode;
	}

	InputStream getResponseStream() {
		return responseStream;
	}

	OutputStream getCommandStream() {
		return commandStream;
	}

	boolean isIoReady() {
		return ioReady;
	}

	boolean isOutputReady() {
		return outputReady;
	}

	boolean isInputReady() {
		return inputReady;
	}

	boolean isDeviceCheckDone() {
		return deviceCheckDone;
	}

	boolean isFullFeatures() {
		return fullFeatures;
	}

	boolean isRfidEnabled() {
		return rfidEnabled;
	}

	boolean isBluetoothEnabled() {
		return bluetoothEnabled;
	}

	boolean isPrintEnabled() {

		return printEnabled;
	}

	boolean isDisplayEnabled() {

		return displayEnabled;
	}

	void setDemoActive(boolean demoActive) {
		this.demoActive = demoActive;
	}

	void setResponseStream(InputStream responseStream) {
		this.responseStream = responseStream;
	}

	void setFullActive(boolean fullActive) {
		this.fullActive = fullActive;
	}

	void setScannerEnabled(boolean scannerEnabled) {
		this.scannerEnabled = scannerEnabled;
	}

	void setCashDrawerEnabled(boolean cashDrawerEnabled) {
		this.cashDrawerEnabled = cashDrawerEnabled;
	}

	void setPrimaryModeActive(boolean primaryModeActive) {
		this.primaryModeActive = primaryModeActive;
	}

	void setSecondaryModeActive(boolean secondaryModeActive) {
		this.secondaryModeActive = secondaryModeActive;
	}

	/**
	 * Stores the streams, flushes the junk data, sends the SCR mode command and,
	 * if the device answers, switches it back to printer mode
	 * 
	 * @param out
	 * @param in
	 * @return
	 */
	public int iIsDeviceConnected(OutputStream out, InputStream in) {
		if (help)
			Log.d(TAG, "iReInitializeStreams");
		// demoActive false gives ILLEGAL_LIBRARY and fullActive false gives DEMO_VERSION;
		// activation sets both only for a full-kind license, so a demo license stops here.
		if (isDemoActive() != true)
			return ILLEGAL_LIBRARY;
		if (isFullActive() != true)
			return DEMO_VERSION;
		return enterScrMode(out, in);
	}

	/**
	 * Stores the streams, flushes the junk data and switches the device to
	 * printer mode
	 * 
	 * @param out
	 * @param in
	 * @return
	 */
	public int iReInitializeStreams(OutputStream out, InputStream in) {
		if (help)
			Log.d(TAG, "iReInitializeStreams");
		// The same two-flag license gate as in iIsDeviceConnected.
		if (isDemoActive() != true)
			return ILLEGAL_LIBRARY;
		if (isFullActive() != true)
			return DEMO_VERSION;
		return reinitializeStreams(out, in);
	}

	/**
	 * Runs the full reset sequence on every call, behind the same license gate as the other public
	 * device methods.
	 */
	public int iResetDevice(OutputStream out, InputStream in) {
		if (help)
			Log.d(TAG, "iResetDevice");
		if (isDemoActive() != true)
			return ILLEGAL_LIBRARY;
		if (isFullActive() != true)
			return DEMO_VERSION;

		return resetDevice(out, in);
	}

	/**
	 * @return whether the full version of the library is active
	 */
	public boolean isLibActivated() {
		// A demo license gives false here, even though its activation call returned true.
		return this.isFullActive();
	}

	void setResetDone(boolean resetDone) {
		this.resetDone = resetDone;
	}

	void setBusy(boolean busy) {
		this.busy = busy;
	}

	void setIoReady(boolean ioReady) {
		this.ioReady = ioReady;
	}

	void setOutputReady(boolean outputReady) {
		this.outputReady = outputReady;
	}

	void setInputReady(boolean inputReady) {
		this.inputReady = inputReady;
	}

	void setDeviceCheckDone(boolean deviceCheckDone) {
		this.deviceCheckDone = deviceCheckDone;
	}

	/**
	 * Sets the full features flag; when set, all the feature flags are
	 * enabled as well
	 * 
	 * @param fullFeatures
	 */
	void setFullFeatures(boolean fullFeatures) {
		this.fullFeatures = fullFeatures;

		if (fullFeatures) {

			printEnabled = true;
			displayEnabled = true;
			keypadEnabled = true;
			buzzerEnabled = true;
			cutterEnabled = true;
			cardEnabled = true;
			rfidEnabled = true;
			bluetoothEnabled = true;
		}
	}

	void setRfidEnabled(boolean rfidEnabled) {
		this.rfidEnabled = rfidEnabled;
	}

	void setBluetoothEnabled(boolean bluetoothEnabled) {
		this.bluetoothEnabled = bluetoothEnabled;
	}

	void setPrintEnabled(boolean printEnabled) {
		this.printEnabled = printEnabled;
	}

	void setDisplayEnabled(boolean displayEnabled) {
		this.displayEnabled = displayEnabled;
	}

	void setKeypadEnabled(boolean keypadEnabled) {
		this.keypadEnabled = keypadEnabled;
	}

	void setCardEnabled(boolean cardEnabled) {
		this.cardEnabled = cardEnabled;
	}

	void setBuzzerEnabled(boolean buzzerEnabled) {
		this.buzzerEnabled = buzzerEnabled;
	}

	void setCutterEnabled(boolean cutterEnabled) {
		this.cutterEnabled = cutterEnabled;
	}

	/**
	 * Uses the given streams without storing them or draining waiting data, and runs the
	 * printer-mode and reset sequence only while resetDone is false.
	 */
	void doDeviceReset(OutputStream out, InputStream in) {
		if (help)
			Log.d(TAG, "doDeviceReset");
		if (isResetDone() != true) {
			if (help)
				Log.d(TAG, "Resetting");
			// setToPrinterMode;
			byte[] response = sendCommand(printerModeCommand, out, in, false);
			if (response != null) {
				if (help)
					Log.d(TAG, "Printer Mode: " + HexString.bufferToHex(response));
			}
			SystemClock.sleep(500);
			// resetdevice
			response = sendCommand(resetCommand, out, in, true);
			if (response != null) {
				if (help)
					Log.d(TAG, "Reset Deivce : " + HexString.bufferToHex(response));
			}
			SystemClock.sleep(1500);
			setResetDone(true);
			if (help)
				Log.d(TAG, "Device is Reset");
			currentMode = DeviceMode.PRINTER_MAG_MODE;
		} else {
			if (help)
				Log.d(TAG, "Already Reset");
		}
	}

	/**
	 * Reads and discards the data arriving on the junk stream until junkDone
	 * is set
	 */
	private class JunkFlushThread extends Thread {
		/**
		 * Each pass samples available under the stream lock, sleeps 25 ms, then reads that many
		 * bytes; it leaves when junkDone is set or when an exception, which also sets junkDone,
		 * ends the loop.
		 */
		public void run() {
			try {
				while (true) {
					int junkSize;
					synchronized (junkStream) {
						junkSize = junkStream.available();
					}
					SystemClock.sleep(25);
					if ((junkSize == 0) && (!junkDone))
						continue;
					if (junkDone)
						break;
					if ((junkSize > 0) && (!junkDone)) {
						// Sized to the count sampled before the sleep; bytes that arrived during
						// the sleep wait for the next pass.
						byte[] junkBuffer = new byte[junkSize];
						int readBytes;
						synchronized (junkStream) {
							readBytes = junkStream.read(junkBuffer);
						}
						if (help)
							Log.i(TAG,
									"Something Junk is Available.......: " + junkSize
											+ ", and read: " + readBytes);
					}
					SystemClock.sleep(15);
				}
			} catch (Exception ex) {
				if (help) {
					Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED "
							+ "ARTIFICIAL INTRUPT EXCEPTION");
				}
				junkDone = true;
				ex.printStackTrace();
			}
			super.run();
		}
	}

	public boolean blActivateLibrary(Context context, int iRawFileId) {
		// openRawResource throws Resources.NotFoundException for an unknown id before any
		// activation work starts.
		return blActivateLibrary(context, context.getResources().openRawResource(iRawFileId));
	}

	/**
	 * Returns true once a license has been read and activation finished, demo kind included, and
	 * on every later call, since activated then skips all the work; any false leaves activated
	 * unset, so a later call tries again.
	 */
	public boolean blActivateLibrary(Context context, InputStream is) {
		// Stored before the checks because the dialogs shown on every outcome need it.
		this.context = context;
		InputStream internalStream;
		if (!activated) {
			try {
				// Two adjacent stack entries are checked, so onCreate passes whether it calls this
				// overload directly or through the raw-resource one; any other caller gets false.
				StackTraceElement stackTraceElement[] = Thread.currentThread()
						.getStackTrace();
				// Only allow activation when called from onCreate
				if ((stackTraceElement[3].getMethodName().contains("onCreate")
						|| stackTraceElement[4].getMethodName().contains(
								"onCreate"))) {
					if (help) {
						Log.d(TAG, "onCreate Method Verified");
					}
				} else {
					Log.e(TAG, "Not in onCreate Method, Library is "
							+ "not Activated");
					return false;
				}
				// The given stream is only a fallback: a readable license file at a fixed path on
				// external storage replaces it.
				internalStream = new BufferedInputStream(is);
				// A license file on external storage replaces the given one
				File SDCard = Environment.getExternalStorageDirectory();
				try {
					if (help)
						Log.e(TAG, "Location : " + SDCard + "/Prowess/ExtLicense");
					InputStream externalStream = new FileInputStream(SDCard + "/Prowess/ExtLicense");
					internalStream = new BufferedInputStream(externalStream);
					if (help)
						Log.e(TAG, "<<<<<<<<<<External License Detected>>>>>>>>>>>");
				} catch (FileNotFoundException exception) {
					// If that file can't be opened, the given stream stays in use.
					if (help)
						Log.e(TAG, "<<<<<<<<<<External License Not Present>>>>>>>>>>>");
				}
				// License
				if (help)
					Log.d(TAG, "Enq/Deq Just Started....!");
				// Fields used below: 0 license marker, 1 customer name, 3 city, 4 alert-box
				// setting, 5 license kind, and the device list from 9 on.
				licenseFields = decryptLicense(internalStream, licenseKey);
				if (help) {
					Log.d(TAG, "Setup 0 Library: " + licenseFields[0]);
					Log.d(TAG, "Setup 1 Cutomer Name: " + licenseFields[1]);
					Log.d(TAG, "Setup 2 Customer Address: " + licenseFields[2]);
					Log.d(TAG, "Setup 3 Customer City: " + licenseFields[3]);
					Log.d(TAG, "Setup 4 Status Alert Box: " + licenseFields[4]);
					Log.d(TAG, "Setup 5 Demo/Full Versoin: " + licenseFields[5]);
					Log.d(TAG, "Setup 6 Peripherals: " + licenseFields[6]);
					Log.d(TAG, "Setup 7 Version: " + licenseFields[7] + "\n");
					
					
				}
				// Any other first line takes the demo path in the else below; a license with too
				// few lines for the indexes used throws into the outer catch instead.
				if (licenseFields[0].equals("Prowess_Licence")) {
					if (help)
						System.out.println("Proper Library");
					boolean AlertEnabled = (licenseFields[4]
							.equals("Dont_Disp_AlertBox")) ? false : true;
					boolean DemoVersion = (licenseFields[5]
							.equals("Demo_Version")) ? true : false;
					// A demo license sets busy, so verifyDevice never queries the device.
					if (DemoVersion) {
						setActivationMode(ActivationMode.DEMO_MODE);
						setBusy(true);
					}
					boolean FullVersion = (licenseFields[5]
							.equals("Full_Version")
							|| licenseFields[5].equals("Device_List") || licenseFields[5]
							.equals("Validity")) ? true : false;
					// Full_Version sets busy, so no device check is made; Device_List clears it,
					// so verifyDevice must match the attached device against the list; Validity
					// changes neither busy nor the activation mode.
					if (FullVersion) {
						if (licenseFields[5].equals("Full_Version")) {
							setActivationMode(ActivationMode.FULL_VERSION);
							setBusy(true);
						} else if (licenseFields[5].equals("Device_List")) {
							setActivationMode(ActivationMode.DEVICE_LIST);
							setBusy(false);
							// This text only goes to the log; the dialog further down shows its
							// own message.
							String DisplayString = "Prowess SDK is Licensed to "
									+ licenseFields[1] + " "
									+ licenseFields[3];
							// Adds the issuer line only when the text does not already contain the
							// issuer's name.
							if (!DisplayString.contains("Acme")) {
								DisplayString += " Issued by Acme Devices Inc. Sampletown";
							}
							String contLS = "";
							contLS += "\nLicensed to connect with below devices\n\n";
							// The device list starts at index 9, as decryptLicense leaves those
							// lines untrimmed and they are trimmed here.
							for (int i = 9; i < licenseFields.length; i++) {
								contLS += licenseFields[i].trim() + "\n";
							}
							Log.i(TAG,
									(DisplayString));
							Log.i(TAG,contLS);
						}

					}
					// Every license that gets this far enables all eight peripherals, since "FFFF"
					// sets every bit of the peripheral byte.
					if (!enablePeripherals("FFFF")) {
						setDemoActive(true);
						setFullActive(false);
						return false;
					}
					String Msg = "";
					// Msg starts with the issuer line; demo adds the partial-activation text, and
					// a license of no known kind has the whole text replaced by the
					// illegal-version message.
					if (AlertEnabled == true) {
						String Name = licenseFields[1];
						String City = licenseFields[3];
						if (help)
							Log.d(TAG, "Setup Show Aleart Box");
						if (help)
							Log.d(TAG, "Setup Name: " + Name);
						if (help)
							Log.d(TAG, "Setup City: " + City);
						Msg += "Acme Devices Inc. \n";

						if (DemoVersion == true) {
							Msg += partialActivationMessage;

						} else {
							if (FullVersion == false) {
								Msg = illegalVersionMessage;
							}

						}
						if (help) {
							Log.d(TAG, ">>>>>>>>>>>>>>> Msg Preparation ????");
						}
						String temp = "";
						if (FullVersion) {
							if (help) {
								Log.d(TAG, ">>>>>>>>>>>>>>> In Full mode");
							}
							if (licenseFields[5].equals("Device_List")) {
								setActivationMode(ActivationMode.DEVICE_LIST);
								if (help) {
									Log.d(TAG, ">>>>>>>>>>>>>>> Type Device_List ");
								}
								temp = "";
								temp += "Acme Devices Inc. \n";
								String deviceList = "";
								deviceList += "\nLicensed to connect with below devices\n\n";
								for (int i = 9; i < licenseFields.length; i++) {
									deviceList += licenseFields[i].trim() + "\n";
								}

							}
						}
						// Device-list licenses show temp, built from the issuer line, and every
						// other license shows Msg; both dialogs close themselves after 3000 ms.
						if (getActivationMode() == ActivationMode.DEVICE_LIST) {
							showTimedDialog(context, "Version: " + versionString, temp);
						} else {
							showTimedDialog(context, "Version: " + versionString, Msg);
							Log.i(TAG,Msg);
						}

					} // if Show Alert Box Enable
					// A license of no known kind gets demo flags and busy and returns false, so
					// the public device methods answer DEMO_VERSION.
					if ((FullVersion | DemoVersion) == false) {
						// Lets Disable all the features here
						setDemoActive(true);
						setActivationMode(ActivationMode.DEMO_MODE);
						setBusy(true);
						setFullActive(false);
						if (help) {
							Log.d(TAG, "Setup Improper Library1");
						}
						return false;
					}
					if (DemoVersion == true) {
						// Demo Versions Goes over here
						if (help)
							Log.d(TAG, "Setup Running in Demo Mode " + Msg);
						setActivationMode(ActivationMode.DEMO_MODE);
						setBusy(true);
						setDemoActive(true);
						setFullActive(false);
						if (help)
							Log.d(TAG, "Setup Hi.demo......... " + isDemoActive());
					} else if (FullVersion == true) {
						if (help)
							Log.d(TAG, "Setup Running in Full Mode " + Msg);
						// A full-kind license sets both flags, which is what the public device
						// methods require.
						setFullActive(true);
						setDemoActive(true);

						if (help)
							Log.d(TAG, "Setup Hi.full......... " + isFullActive());
					}
					// Activate The Library
					currentMode = DeviceMode.PRINTER_MAG_MODE;
					// From now on every call returns true at once without reading a license again.
					activated = true;
				}

				else {
					if (help)
						Log.d(TAG, "Setup Improper License String");
					// Wrong marker: demo flags, busy set and a dialog that needs an OK tap;
					// activated stays false, so a later call tries again.
					setDemoActive(true);
					setFullActive(false);
					setActivationMode(ActivationMode.DEMO_MODE);
					setBusy(true);
					showAlertDialog(this.context, productTitle, demoMessage);
					return false;
				}
			} catch (Exception ex) {
				// Any failure in reading, decrypting or parsing the license lands here and gets
				// demo flags.
				setDemoActive(true);
				setFullActive(false);
				setActivationMode(ActivationMode.DEMO_MODE);
				// Enable a default set of peripherals, including the printer
				enablePeripherals("8FC7");
				setBusy(true);
				showAlertDialog(this.context, productTitle, demoMessage);
				if (help) {
					Log.d(TAG, "Setup Activation Exception");
					ex.printStackTrace();
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The mode the device is currently switched to
	 */
	enum DeviceMode {
		/**
		 * changeMode logs values()[mode], so the order here lines up with the mode codes: index 7
		 * is CLSCR_MODE and 8 is SAM_MODE, and reordering would break that match.
		 */
		INVALID_MODE, PRINTER_MAG_MODE, FPS_MODE, PRIMARY_SMARTCARD_MODE, SECONDARY_SMARTCARD_MODE, SERIAL_PORT_MODE, SERIAL_PORT_2_MODE, CLSCR_MODE, SAM_MODE;
	}
	/**
	 * The kind of license read from the license file
	 */
	enum ActivationMode {
		/**
		 * A Validity license leaves whichever of these was set before, DEMO_MODE on a fresh
		 * instance, since VALIDITY is never assigned in this class.
		 */
		DEMO_MODE, FULL_VERSION, DEVICE_LIST, VALIDITY;
	}
}
