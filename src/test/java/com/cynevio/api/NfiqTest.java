/*
 * Checks that Nfiq, built on a Setup activated from the loaderror resource, returns
 * INVALID_DEVICE_SDK instead of a score for the raw image that FpsImageAPITest supplies.
 */
package com.cynevio.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.jalravik.nfiqscore.Nfiq;

@RunWith(RobolectricTestRunner.class)
public class NfiqTest {

	@Test
	public void demoLibraryGivesNoScore() {
		Setup setup = SetupTest.activate(android.R.raw.loaderror);
		Nfiq nfiq = new Nfiq(org.robolectric.RuntimeEnvironment.getApplication(), setup);
		assertEquals(Nfiq.INVALID_DEVICE_SDK, nfiq.iGetNfiqValue(FpsImageAPITest.raw(), 256, 400));
	}
}
