package com.cynevio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cynevio.terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class MagCardTest {
	final Terminal terminal = new Terminal();

	/** One track as the reader frames it: 8A, the track marker, the data, 04 and the LRC */
	static byte[] track(int marker, String data) {
		byte[] frame = new byte[data.length() + 4];
		frame[0] = (byte) 0x8A;
		frame[1] = (byte) marker;
		int lrc = marker ^ 0x04;
		for (int i = 0; i < data.length(); i++) {
			frame[2 + i] = (byte) data.charAt(i);
			lrc ^= data.charAt(i);
		}
		frame[frame.length - 2] = 0x04;
		frame[frame.length - 1] = (byte) lrc;
		return frame;
	}

	@Test
	public void demoReadsASwipeAndHidesTheTracks() throws Exception {
		MagCard card = new MagCard(SetupTest.demo(), terminal.out, terminal.in);
		assertEquals(MagCard.MAG_SUCCESS, card.iGetReturnCode());
		terminal.send(track(0xD0, "a1b2"));
		terminal.send(track(0xD1, "c3"));
		terminal.send(track(0xD3, "d4"));
		card.vReadMagCardData(3000);
		assertEquals(MagCard.MAG_SUCCESS, card.iGetReturnCode());
		assertNull(card.sGetTrack1Data());
		assertEquals(MagCard.MAG_DEMO_VERSION, card.iGetReturnCode());
		assertNull(card.sGetTrack2Data());
		assertNull(card.sGetTrack3Data());
	}

	@Test
	public void readErrorsAreReported() throws Exception {
		MagCard card = new MagCard(SetupTest.demo(), terminal.out, terminal.in);
		card.vReadMagCardData(0);
		assertEquals(MagCard.MAG_PARAM_ERROR, card.iGetReturnCode());
		card.vReadMagCardData(300);
		assertEquals(MagCard.MAG_TIME_OUT, card.iGetReturnCode());
		terminal.send((byte) 0x8A, (byte) 0xD2);
		card.vReadMagCardData(3000);
		assertEquals(MagCard.MAG_NO_DATA, card.iGetReturnCode());
	}

	@Test
	public void magCardOutsideTheLicenceIsInactive() throws Exception {
		MagCard card = new MagCard(SetupTest.activate(android.R.raw.loaderror), terminal.out, terminal.in);
		card.vReadMagCardData(300);
		assertEquals(MagCard.MAG_INACTIVE_PERIPHERAL, card.iGetReturnCode());
	}
}
