/*
 * Tests MagCard reading swipes pushed onto a Terminal's input. In demo mode a read succeeds but
 * each track getter returns null with the demo code. Other cases give the parameter, time-out,
 * no-data, LRC and failure codes, and the inactive code under another licence; track builds each
 * frame.
 */
package com.cynevio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cynevio.terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class MagCardTest {
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own Terminal with an
	 * empty reply queue.
	 */
	final Terminal terminal = new Terminal();

	/** One track as the reader frames it: 8A, the track marker, the data, 04 and the LRC */
	static byte[] track(int marker, String data) {
		byte[] frame = new byte[data.length() + 4];
		frame[0] = (byte) 0x8A;
		frame[1] = (byte) marker;
		// The LRC XORs the marker, each data character and the 04 end byte, but not 8A; for marker
		// D1 and "c3", D1^04 = D5, ^63 = B6, ^33 = 85, giving the frame 8A D1 63 33 04 85.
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
		// The read itself succeeds; it is the first getter that returns null and switches the
		// return code to the demo code.
		assertNull(card.sGetTrack1Data());
		assertEquals(MagCard.MAG_DEMO_VERSION, card.iGetReturnCode());
		assertNull(card.sGetTrack2Data());
		assertNull(card.sGetTrack3Data());
	}

	@Test(timeout = 60000)
	public void readErrorsAreReported() throws Exception {
		Setup setup = SetupTest.demo();
		MagCard card = new MagCard(setup, terminal.out, terminal.in);
		card.vReadMagCardData(0);
		assertEquals(MagCard.MAG_PARAM_ERROR, card.iGetReturnCode());
		card.vReadMagCardData(300);
		assertEquals(MagCard.MAG_TIME_OUT, card.iGetReturnCode());
		// A bare 8A D2 header with nothing after it is reported as no data.
		terminal.send((byte) 0x8A, (byte) 0xD2);
		card.vReadMagCardData(3000);
		assertEquals(MagCard.MAG_NO_DATA, card.iGetReturnCode());
		// track 1 with a wrong LRC, then two good tracks
		byte[] bad = track(0xD0, "a1b2");
		// Raising the last byte by one keeps the frame's shape but breaks its LRC.
		bad[bad.length - 1]++;
		terminal.send(bad);
		terminal.send(track(0xD1, "c3"));
		terminal.send(track(0xD3, "d4"));
		card.vReadMagCardData(3000);
		assertEquals(MagCard.MAG_LRC_ERROR, card.iGetReturnCode());
		// the stream ends in the middle of track 1
		InputStream ending = new InputStream() {
			@Override
			public int read() throws IOException {
				// Unlike Terminal.in, which waits for more bytes, this stream returns -1 once the
				// queued bytes are used up, so the three bytes sent below end inside track 1.
				return terminal.in.available() > 0 ? terminal.in.read() : -1;
			}

			@Override
			public int available() throws IOException {
				return terminal.in.available();
			}
		};
		terminal.send((byte) 0x8A, (byte) 0xD0, (byte) 'a');
		MagCard cut = new MagCard(setup, terminal.out, ending);
		cut.vReadMagCardData(3000);
		assertEquals(MagCard.MAG_FAIL, cut.iGetReturnCode());
	}

	@Test
	public void magCardOutsideTheLicenceIsInactive() throws Exception {
		// With the licence from this resource the reader is reported inactive, where the default
		// demo setup gives success.
		MagCard card = new MagCard(SetupTest.activate(android.R.raw.loaderror), terminal.out, terminal.in);
		card.vReadMagCardData(300);
		assertEquals(MagCard.MAG_INACTIVE_PERIPHERAL, card.iGetReturnCode());
	}
}
