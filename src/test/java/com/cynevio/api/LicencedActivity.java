package com.cynevio.api;

import android.app.Activity;
import android.os.Bundle;

import java.io.InputStream;

/**
 * An app's Activity that activates the library in onCreate: from the raw
 * resource licenceId when it is set, else from the stream licence (null makes
 * the activation throw, which runs the demo with its default peripherals).
 */
public class LicencedActivity extends Activity {
	static int licenceId;
	static InputStream licence;
	Setup setup;
	boolean activated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setup = new Setup();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		activated = licenceId != 0 ? setup.blActivateLibrary(this, licenceId) : activateFromStream();
	}

	private boolean activateFromStream() {
		return setup.blActivateLibrary(this, licence);
	}
}
