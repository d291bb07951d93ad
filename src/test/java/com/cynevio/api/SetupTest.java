package com.cynevio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	static Setup activate(int licenceId) {
		LicencedActivity.licenceId = licenceId;
		LicencedActivity.licence = null;
		return Robolectric.buildActivity(LicencedActivity.class).setup().get().setup;
	}

	@Test
	public void invalidLicenceFromOnCreateRunsAsDemo() throws Exception {
		Setup setup = activate(android.R.raw.loaderror);
		assertFalse(setup.isLibActivated());
		assertEquals(Setup.DEMO_VERSION, setup.iIsDeviceConnected(new ByteArrayOutputStream(),
				new ByteArrayInputStream(new byte[0])));
	}

	@Test
	public void neverActivatedIsIllegal() throws Exception {
		assertEquals(Setup.ILLEGAL_LIBRARY, new Setup().iIsDeviceConnected(new ByteArrayOutputStream(),
				new ByteArrayInputStream(new byte[0])));
	}
}
