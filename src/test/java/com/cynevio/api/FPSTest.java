/*
 * Tests FPS on a demo Setup over a Terminal's streams. It covers capture and verification round
 * trips, the acquisition count sent for a PKMAT capture, failure on a replaced or truncated reply,
 * finger position reporting in async mode, parameter errors, and the demo code from calls that
 * need the full version. Some tests wrap the terminal streams in anonymous filters to record,
 * replace or cut the bytes exchanged.
 */
package com.cynevio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cynevio.terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class FPSTest {
	/**
	 * JUnit builds a new instance for each test, so every test gets its own Terminal.
	 */
	final Terminal terminal = new Terminal();
	/**
	 * FPS accepts this config, unlike the (2, 10) and (1, 121) configs that
	 * mistakesAreCaughtBeforeTheScanner expects to be rejected.
	 */
	final FpsConfig config = new FpsConfig(1, (byte) 10);

	@Test
	public void demoCapturesAndVerifiesOnTheScanner() throws Exception {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// Copies each array write into sent before passing it on to the terminal, so the test can
		// check what FPS put on the wire.
		FilterOutputStream wire = new FilterOutputStream(terminal.out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				sent.write(b, off, len);
				out.write(b, off, len);
			}
		};
		FPS fps = new FPS(SetupTest.demo(), wire, terminal.in);
		// Taken before any capture so that assertNoTimerLeft can compare against it at the end.
		Set<Thread> timers = SetupTest.timers();
		byte[] captured = fps.bFpsCaptureTemplate(config);
		assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
		// A captured template holds 12 bytes before the finger data that the terminal gives back.
		assertArrayEquals(Terminal.FINGER, Arrays.copyOfRange(captured, 12, captured.length));
		assertEquals(80, fps.iGetCurrentFingerQuality());
		assertEquals(FPS.SUCCESS, fps.iFpsVerifyTemplate(captured, config));
		assertArrayEquals(Terminal.FINGER, fps.bFpsCaptureMinutiae(config));
		assertEquals(FPS.SUCCESS, fps.iFpsVerifyMinutiae(Terminal.FINGER, config));
		byte[] other = Terminal.FINGER.clone();
		// Changing a single byte is enough to make minutiae verification give FAILURE.
		other[0]++;
		assertEquals(FPS.FAILURE, fps.iFpsVerifyMinutiae(other, config));
		// Cleared so that sent holds only the bytes of the PKMAT capture.
		sent.reset();
		assertArrayEquals(captured, fps.bFpsCapturePKMAT(config));
		// 02 61, sequence, byte 0, byte 1 (19) stuffed to 1B 14, then bytes 2 to 7: 3 acquisitions
		assertEquals(3, sent.toByteArray()[11]);
		assertEquals(FPS.SUCCESS, fps.iFpsVerifyPKMAT(Terminal.FINGER, config));
		// Every capture and verify above must leave no extra timer thread running.
		SetupTest.assertNoTimerLeft(timers);
	}

	/**
	 * The timeout turns a capture that waits forever for missing bytes into a test failure.
	 */
	@Test(timeout = 30000)
	public void aCaptureThatTheScannerDoesNotCompleteGivesNoTemplate() throws Exception {
		// A one-element array lets the anonymous stream read a flag that the test sets later.
		boolean[] nak = { false };
		FilterOutputStream wire = new FilterOutputStream(terminal.out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Once the flag is set, a frame starting 02 61 is not forwarded, and the terminal
				// is made to send the three bytes 02, 100, 0 in its place.
				if (nak[0] && b[off] == 0x02 && b[off + 1] == 0x61)
					terminal.send((byte) 0x02, (byte) 100, (byte) 0);
				else
					out.write(b, off, len);
			}
		};
		Setup setup = SetupTest.demo();
		FPS fps = new FPS(setup, wire, terminal.in);
		// The first capture shows the exchange works before the reply is replaced.
		assertTrue(fps.bFpsCaptureTemplate(config) != null);
		nak[0] = true;
		assertNull(fps.bFpsCaptureTemplate(config));
		assertEquals(FPS.FAILURE, fps.iGetReturnCode());
		// the stream ends after the acknowledgement and the first bytes of the reply
		InputStream cut = new InputStream() {
			// Ten bytes are passed through, after which read returns -1 for end of stream.
			int left = 10;

			@Override
			public int read() throws IOException {
				return left-- > 0 ? terminal.in.read() : -1;
			}
		};
		// Same Setup, but with the cut input; the capture has to give null and FAILURE rather than
		// a partial template.
		fps = new FPS(setup, terminal.out, cut);
		assertNull(fps.bFpsCaptureTemplate(config));
		assertEquals(FPS.FAILURE, fps.iGetReturnCode());
	}

	@Test
	public void fingerPositionIsReportedWhileAsync() throws Exception {
		FPS fps = new FPS(SetupTest.demo(), terminal.out, terminal.in);
		// A capture runs first, and the position is then queried outside and inside async mode.
		fps.bFpsCaptureTemplate(config);
		assertFalse(fps.blGetAsyncInstance());
		// Outside async mode the position query gives FAILURE, not a position.
		assertEquals(FPS.FAILURE, fps.iGetCurrentFingerPosition());
		fps.vSetAsyncInstance();
		assertTrue(fps.blGetAsyncInstance());
		assertEquals(Terminal.POSITION, fps.iGetCurrentFingerPosition());
	}

	@Test
	public void mistakesAreCaughtBeforeTheScanner() throws Exception {
		FPS fps = new FPS(SetupTest.demo(), terminal.out, terminal.in);
		// A null template is refused with FAILURE.
		assertEquals(FPS.FAILURE, fps.iFpsVerifyTemplate(null, config));
		assertNull(fps.bFpsCaptureTemplate(new FpsConfig(2, (byte) 10)));
		assertEquals(FPS.PARAMETER_ERROR, fps.iGetReturnCode());
		assertEquals(FPS.PARAMETER_ERROR, fps.iFpsVerifyPKMAT(Terminal.FINGER, new FpsConfig(1, (byte) 121)));
	}

	@Test
	public void fullVersionCallsGiveTheDemoCode() throws Exception {
		FPS fps = new FPS(SetupTest.demo(), terminal.out, terminal.in);
		byte[][] templates = { Terminal.FINGER };
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iFpsVerifyMany(templates));
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iFpsVerifyManyMinutiae(templates));
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iFpsVerifyMatch(Terminal.FINGER, templates));
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iFpsVerifyMatchMinutiae(Terminal.FINGER, templates));
		// Every image call below returns the demo code, whatever this buffer holds.
		byte[] image = new byte[102412];
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iGetFingerImageCompressed(image, config));
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iGetFingerImageCompressedWSQ(image, config, 10));
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iGetFingerImageUnCompressed(image, config));
		// Both getters give null, and the return code left by the last call is the demo code.
		assertNull(fps.bGetImageData());
		assertNull(fps.bGetMinutiaeData());
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iGetReturnCode());
	}
}
