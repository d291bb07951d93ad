/*
 * Tests Printer in demo mode against a Terminal that acknowledges commands with 80 and frames its
 * firmware and name. The self test, diagnostics, firmware and serial number calls work, the other
 * calls return -51 or null, and binary lines are checked by font. Under another licence, calls
 * return -52.
 */
package com.cynevio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.cynevio.terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
	final Terminal terminal = new Terminal();

	@Test
	public void demoPrinterAnswersFromTheTerminal() throws Exception {
		Printer printer = new Printer(SetupTest.demo(), terminal.out, terminal.in);
		assertEquals(0, printer.iTestPrint());
		assertEquals(0, printer.iPrinterDiagnostics());
		// Firmware and serial number come from the Terminal's CA and CD 99 reply frames.
		assertEquals(Terminal.FIRMWARE, printer.sGetFirmwareVersion());
		assertEquals(Terminal.NAME, printer.sGetSerialNumber());
		assertEquals(0, printer.iGetReturnCode());
	}

	@Test
	public void fullVersionCallsGiveTheDemoCode() throws Exception {
		Printer printer = new Printer(SetupTest.demo(), terminal.out, terminal.in);
		// The Terminal would answer a battery query, yet the call still returns -51.
		assertEquals(-51, printer.iGetBatteryStatus());
		assertEquals(-51, printer.iPaperFeed());
		assertEquals(-51, printer.iFlushBuf());
		assertEquals(-51, printer.iStartPrinting(1));
		assertEquals(-51, printer.iIdentifyPeripherals());
		assertEquals(-51, printer.iPrintBarcode((byte) 1, "123"));
		assertEquals(-51, printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, "text"));
		assertEquals(-51, printer.iPrinterAddLine(Printer.PR_FONTLARGENORMAL, '-'));
		assertEquals(-51, printer.iLogoPrint(new byte[][] { { 1 } }));
		assertEquals(-51, printer.iBmpPrint(new File("logo.bmp")));
		assertEquals(-51, printer.iGreyscalePrint(new File("logo.bmp")));
		// bGetBmpPackets gives null rather than a code, but still leaves -51 as the return code.
		assertNull(printer.bGetBmpPackets(RuntimeEnvironment.getApplication(), android.R.raw.loaderror));
		assertEquals(-51, printer.iGetReturnCode());
	}

	@Test
	public void binaryLinesAreQueuedByFontRules() throws Exception {
		Printer printer = new Printer(SetupTest.demo(), terminal.out, terminal.in);
		// With the large font 24 bytes fit and 25 give -13, while the small font takes 42 bytes.
		assertEquals(0, printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, new byte[24]));
		assertEquals(-13, printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, new byte[25]));
		assertEquals(0, printer.iPrinterAddData(Printer.PR_FONTSMALLNORMAL, new byte[42]));
		assertEquals(-12, printer.iPrinterAddData(Printer.PR_FONT180LARGENORMAL, new byte[3]));
		// Both an unknown font value and null data give -10.
		assertEquals(-10, printer.iPrinterAddData((byte) 17, new byte[3]));
		// The cast picks the byte array overload.
		assertEquals(-10, printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, (byte[]) null));
	}

	@Test
	public void printerOutsideTheLicenceIsInactive() throws Exception {
		Printer printer = new Printer(SetupTest.activate(android.R.raw.loaderror), terminal.out, terminal.in);
		assertEquals(-52, printer.iTestPrint());
		assertNull(printer.sGetFirmwareVersion());
		assertEquals(-52, printer.iGetReturnCode());
	}
}
