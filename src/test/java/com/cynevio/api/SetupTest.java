/*
 * Builds Setup objects by launching LicencedActivity through Robolectric with a chosen licence
 * resource, then checks the outcomes. An invalid licence runs as demo and shows a dialog, and demo
 * device calls return DEMO_VERSION. Activation outside onCreate is refused, and a Setup never
 * activated is illegal. The timer helpers let other tests check that a call leaves no Timer thread
 * running.
 */
package com.cynevio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.cynevio.terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	static Setup activate(int licenceId) {
		// Both fields are static and shared across tests, so each call sets them again before the
		// activity is created.
		LicencedActivity.licenceId = licenceId;
		LicencedActivity.licence = null;
		// setup() drives the activity through onCreate and the lifecycle steps after it; the Setup
		// it built is read from its field.
		return Robolectric.buildActivity(LicencedActivity.class).setup().get().setup;
	}

	/** The demo with its default peripherals: activation throws on a null licence stream */
	static Setup demo() {
		return activate(0);
	}

	static Set<Thread> timers() {
		// java.util.Timer names its threads Timer- plus a number by default, so this is a snapshot
		// of the live ones.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-"))
				.collect(Collectors.toSet());
	}

	/** Fails when a Timer thread that was not running before a call still runs a second after it */
	static void assertNoTimerLeft(Set<Thread> before) throws InterruptedException {
		for (Thread timer : timers())
			if (!before.contains(timer)) {
				timer.join(1000);
				assertFalse(timer.isAlive());
			}
	}

	@Test
	public void invalidLicenceFromOnCreateRunsAsDemo() throws Exception {
		Setup setup = activate(android.R.raw.loaderror);
		assertFalse(setup.isLibActivated());
		assertEquals(Setup.DEMO_VERSION, setup.iIsDeviceConnected(new ByteArrayOutputStream(),
				new ByteArrayInputStream(new byte[0])));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("demo version"));
	}

	@Test
	public void demoDeviceCallsNeedTheFullVersion() {
		Setup setup = demo();
		Terminal terminal = new Terminal();
		assertFalse(setup.isLibActivated());
		assertEquals(Setup.DEMO_VERSION, setup.iIsDeviceConnected(terminal.out, terminal.in));
		assertEquals(Setup.DEMO_VERSION, setup.iReInitializeStreams(terminal.out, terminal.in));
		assertEquals(Setup.DEMO_VERSION, setup.iResetDevice(terminal.out, terminal.in));
	}

	@Test
	public void activationOutsideOnCreateIsRefused() throws Exception {
		Setup setup = new Setup();
		// A fresh Setup activated outside the activity's onCreate returns false and then answers
		// ILLEGAL_LIBRARY.
		assertFalse(setup.blActivateLibrary(RuntimeEnvironment.getApplication(), (InputStream) null));
		assertEquals(Setup.ILLEGAL_LIBRARY, setup.iResetDevice(new ByteArrayOutputStream(),
				new ByteArrayInputStream(new byte[0])));
	}

	@Test
	public void neverActivatedIsIllegal() throws Exception {
		assertEquals(Setup.ILLEGAL_LIBRARY, new Setup().iIsDeviceConnected(new ByteArrayOutputStream(),
				new ByteArrayInputStream(new byte[0])));
	}
}
