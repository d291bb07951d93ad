/*
 * Tests SmartCard against the Terminal's card reader, which answers 42 frames with a status, data
 * and XOR checksum. In demo mode reader selection, status, power up and power down work, while
 * wrong arguments and a reply without a checksum fail. File and APDU calls return the demo code,
 * and other licences give the inactive or illegal code.
 */
package com.cynevio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cynevio.terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class SmartCardTest {
	final Terminal terminal = new Terminal();

	@Test
	public void demoPowersTheCardUpAndDown() throws Exception {
		SmartCard card = new SmartCard(SetupTest.demo(), terminal.out, terminal.in);
		// The Terminal answers 42 frames only after a C9 mode change to 93 or 94, so the status
		// and power calls rely on this selection coming first.
		assertEquals(SmartCard.SC_SUCCESS, card.iSelectSCReader(SmartCard.SC_PrimarySCReader));
		assertEquals(SmartCard.SC_INSERTED_BUT_NOT_POWERED, card.iSCGetCardStatus());
		byte[] atr = new byte[256];
		// The reply 42, PCB, 05, 00, 3B 02 14 50 and checksum yields the four ATR bytes, copied to
		// the start of the buffer and counted in the result.
		assertEquals(Terminal.ATR.length, card.iSCPowerUpCommand((byte) 0, atr));
		assertArrayEquals(Terminal.ATR, Arrays.copyOf(atr, Terminal.ATR.length));
		// Status byte 06 after power up maps to powered, 04 before it to not powered.
		assertEquals(SmartCard.SC_INSERTED_AND_POWERED, card.iSCGetCardStatus());
		assertEquals(SmartCard.SC_SUCCESS, card.iSCPowerDown());
		// The Terminal keeps one card flag, cleared by the power down, so the secondary reader
		// also reports unpowered.
		assertEquals(SmartCard.SC_SUCCESS, card.iSelectSCReader(SmartCard.SC_SecondarySCReader));
		assertEquals(SmartCard.SC_INSERTED_BUT_NOT_POWERED, card.iSCGetCardStatus());
	}

	@Test
	public void wrongArgumentsAreRefused() throws Exception {
		SmartCard card = new SmartCard(SetupTest.demo(), terminal.out, terminal.in);
		assertEquals(SmartCard.PARAM_ERROR, card.iSelectSCReader(0));
		card.iSelectSCReader(SmartCard.SC_PrimarySCReader);
		// A 10-byte ATR buffer is refused, where 256 bytes are accepted.
		assertEquals(SmartCard.PARAM_ERROR, card.iSCPowerUpCommand((byte) 0, new byte[10]));
	}

	@Test
	public void aReplyShorterThanAFrameFails() throws Exception {
		// the power up is answered with 42, the PCB, a length and a status, but no checksum
		FilterOutputStream wire = new FilterOutputStream(terminal.out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Byte 3 is the reader command, so 12 marks the power up; the whole command must
				// come in one write call for this check to see it.
				if (b[off] == 0x42 && b[off + 3] == 0x12)
					terminal.send(b[off], b[off + 1], (byte) 1, (byte) 0);
				else
					out.write(b, off, len);
			}
		};
		SmartCard card = new SmartCard(SetupTest.demo(), wire, terminal.in);
		card.iSelectSCReader(SmartCard.SC_PrimarySCReader);
		assertEquals(SmartCard.SC_FAILURE, card.iSCPowerUpCommand((byte) 0, new byte[256]));
	}

	@Test
	public void fileAndApduCallsGiveTheDemoCode() throws Exception {
		SmartCard card = new SmartCard(SetupTest.demo(), terminal.out, terminal.in);
		byte[] response = new byte[256];
		// The array initialiser runs the calls in order, left to right, on the same card.
		int[] codes = { card.iSetOperatingMode(1), card.iSendReceiveApduCommand("00A40000", response),
				card.iSCSelectFile(SmartCard.SC_MASTER_FILE, "3F00", response),
				card.iSCCreateFile("6200", response),
				card.iSCDeleteFile(SmartCard.SC_ELEMENTARY_FILE_ID, "0001", response),
				card.iSCActivateFile(SmartCard.SC_ELEMENTARY_FILE_ID, "0001", response),
				card.iSCDeactivateFile(SmartCard.SC_ELEMENTARY_FILE_ID, "0001", response),
				card.iSCReadBinary(false, (byte) 0, (byte) 0, (byte) 4, response),
				card.iSCWriteBinary((byte) 0, (byte) 0, "01", response),
				card.iSCWriteBinary(false, (byte) 0, (byte) 0, "01", response),
				card.iSCUpdateBinary(false, (byte) 0, (byte) 0, "01", response),
				card.iSCEraseBinary(false, (byte) 0, (byte) 0, "01", response),
				card.iSCReadRecord((byte) 1, (byte) 4, (byte) 4, response),
				card.iSCWriteRecord((byte) 1, (byte) 4, "01", response),
				card.iSCUpdateRecord((byte) 1, (byte) 4, "01", response),
				card.iSCAppendRecord((byte) 0, (byte) 0, "01", response) };
		for (int code : codes)
			assertEquals(SmartCard.SC_DEMO_VERSION, code);
	}

	@Test
	public void readersOutsideTheLicenceAreInactive() throws Exception {
		SmartCard card = new SmartCard(SetupTest.activate(android.R.raw.loaderror), terminal.out, terminal.in);
		assertEquals(SmartCard.SC_INACTIVE_PERIPHERAL, card.iSelectSCReader(SmartCard.SC_PrimarySCReader));
		assertEquals(SmartCard.SC_ILLEGAL_LIBRARY,
				new SmartCard(new Setup(), terminal.out, terminal.in).iSelectSCReader(SmartCard.SC_PrimarySCReader));
	}
}
