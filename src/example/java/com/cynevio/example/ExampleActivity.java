/*
 * Activates the library from a licence file in the app's files directory, then drives each
 * peripheral class in turn over one Terminal's out and in streams and logs one result per
 * peripheral. Every peripheral is built on the same Setup after activate has run, so all of them
 * see the activation state set here. The first exception skips every remaining step and is logged
 * as an error.
 */
package com.cynevio.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import com.cynevio.api.BaudChange;
import com.cynevio.api.Clscr;
import com.cynevio.api.FPS;
import com.cynevio.api.FpsConfig;
import com.cynevio.api.MagCard;
import com.cynevio.api.Printer;
import com.cynevio.api.SAM;
import com.cynevio.api.SerialPort;
import com.cynevio.api.Setup;
import com.cynevio.api.SmartCard;
import com.cynevio.terminal.Terminal;

/**
 * An app's part: it activates the library in onCreate with its licence file,
 * takes the terminal's streams (here the stand-in's), creates the peripheral
 * classes on them and logs the result of one job of each.
 */
public class ExampleActivity extends Activity {
	static final String TAG = "Example";
	/**
	 * Shared by activate and every peripheral constructor; it has to exist before activate runs,
	 * since activate calls blActivateLibrary on it.
	 */
	private Setup setup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setup = new Setup();
			// Two values are logged: what blActivateLibrary returned, and what the Setup reports
			// afterwards through isLibActivated.
			Log.i(TAG, "activated: " + activate() + ", full version: " + setup.isLibActivated());
			Terminal terminal = new Terminal();
			Printer printer = new Printer(setup, terminal.out, terminal.in);
			Log.i(TAG, "Printer firmware: " + printer.sGetFirmwareVersion());
			MagCard magCard = new MagCard(setup, terminal.out, terminal.in);
			// vReadMagCardData returns nothing, so its outcome is read back through iGetReturnCode
			// on the next line.
			magCard.vReadMagCardData(500);
			Log.i(TAG, "MagCard read: " + magCard.iGetReturnCode());
			FPS fps = new FPS(setup, terminal.out, terminal.in);
			// Only whether a template came back is logged. The return code is read after the
			// capture because Java evaluates the concatenation left to right.
			Log.i(TAG, "FPS capture: " + (fps.bFpsCaptureTemplate(new FpsConfig(1, (byte) 0)) != null) + ", code "
					+ fps.iGetReturnCode());
			SmartCard smartCard = new SmartCard(setup, terminal.out, terminal.in);
			// The reader is selected before the status query is made.
			smartCard.iSelectSCReader(SmartCard.SC_PrimarySCReader);
			Log.i(TAG, "SmartCard status: " + smartCard.iSCGetCardStatus());
			Log.i(TAG, "SAM status: " + new SAM(setup, terminal.out, terminal.in).iGetCardStatus());
			Log.i(TAG, "Contactless initialize: " + new Clscr(setup, terminal.out, terminal.in).iInitialize());
			SerialPort serialPort = new SerialPort(setup, terminal.out, terminal.in);
			Log.i(TAG, "Serial port read: " + serialPort.bReadBinaryData(500, 8) + ", code " + serialPort.iGetReturnCode());
			Log.i(TAG, "Baud change: " + new BaudChange(setup, terminal.out, terminal.in).iSwitchPeripheral1152());
		} catch (Exception e) {
			Log.e(TAG, "The example stopped", e);
		}
	}

	/** Activates with the app's licence file; without one the library runs as a demo */
	private boolean activate() {
		// Stays null when the file is absent, and the null is still passed on to
		// blActivateLibrary.
		InputStream licence = null;
		try {
			licence = new FileInputStream(new File(getFilesDir(), "licence"));
		} catch (FileNotFoundException e) {
			Log.i(TAG, "No licence file");
		}
		// The licence stream, or null, decides between the full and demo library; no exception
		// from a missing file reaches onCreate.
		return setup.blActivateLibrary(this, licence);
	}
}
