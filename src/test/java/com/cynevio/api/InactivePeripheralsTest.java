/*
 * Builds SAM, Clscr, SerialPort and BaudChange on a demo Setup, or on a new Setup that was never
 * activated, and checks that each call returns null or a refusal code. For calls that return
 * nothing or null, the code is read back through iGetReturnCode. The code depends on the
 * peripheral and the Setup: INACTIVE_PERIPHERAL, a demo-version code, or an illegal-library code.
 */
package com.cynevio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cynevio.terminal.Terminal;

/** SAM, contactless card, serial port and baud change: the demo and a missing activation stop them */
@RunWith(RobolectricTestRunner.class)
public class InactivePeripheralsTest {
	/**
	 * JUnit creates this field again for each test, so no test reuses another's streams.
	 */
	final Terminal terminal = new Terminal();

	@Test
	public void samIsNotInTheDemo() throws Exception {
		SAM sam = new SAM(SetupTest.demo(), terminal.out, terminal.in);
		// Power-up gives null, and the reason is left in the return code.
		assertNull(sam.bPowerUpCommand((byte) 0));
		assertEquals(SAM.INACTIVE_PERIPHERAL, sam.iGetReturnCode());
		assertEquals(SAM.INACTIVE_PERIPHERAL, sam.iPowerDown());
		assertEquals(SAM.INACTIVE_PERIPHERAL, sam.iGetCardStatus());
		assertNull(sam.bSendReceiveApduCmd("00A40000"));
		// Unlike the other SAM calls, the APDU exchange leaves DEMO_VERSION as its code.
		assertEquals(SAM.DEMO_VERSION, sam.iGetReturnCode());
		// A Setup with no activation run on it gives ILLEGAL_LIBRARY instead of a demo code.
		SAM unactivated = new SAM(new Setup(), terminal.out, terminal.in);
		assertEquals(SAM.ILLEGAL_LIBRARY, unactivated.iPowerDown());
	}

	@Test
	public void contactlessIsNotInTheDemo() throws Exception {
		Clscr clscr = new Clscr(SetupTest.demo(), terminal.out, terminal.in);
		assertEquals(Clscr.INACTIVE_PERIPHERAL, clscr.iInitialize());
		// bGetATQ gives null and leaves INACTIVE_PERIPHERAL as the return code.
		assertNull(clscr.bGetATQ());
		assertEquals(Clscr.INACTIVE_PERIPHERAL, clscr.iGetReturnCode());
		assertNull(clscr.bSendRecvAPDU(new byte[] { 0, (byte) 0xA4, 0, 0 }));
		assertEquals(Clscr.INACTIVE_PERIPHERAL, clscr.iPowerdown());
	}

	@Test
	public void serialPortNeedsTheFullVersion() throws Exception {
		SerialPort port = new SerialPort(SetupTest.demo(), terminal.out, terminal.in);
		// Each data call gives null, and SP_DEMO_VERSION is read back after it.
		assertNull(port.bReadBinaryData(100, 8));
		assertEquals(SerialPort.SP_DEMO_VERSION, port.iGetReturnCode());
		assertNull(port.bSendReceiveBinaryData(100, new byte[] { 1 }, 8));
		assertEquals(SerialPort.SP_DEMO_VERSION, port.iGetReturnCode());
		assertNull(port.stScanBarCode(100));
		assertEquals(SerialPort.SP_DEMO_VERSION, port.iGetReturnCode());
		// vSendData returns nothing, so its refusal shows only in the return code.
		port.vSendData("data");
		assertEquals(SerialPort.SP_DEMO_VERSION, port.iGetReturnCode());
	}

	@Test
	public void baudChangeNeedsTheFullVersion() throws Exception {
		BaudChange baud = new BaudChange(SetupTest.demo(), terminal.out, terminal.in);
		assertEquals(BaudChange.BC_DEMO_VERSION, baud.iSwitchPeripheral1152());
		assertEquals(BaudChange.BC_DEMO_VERSION, baud.iResetPeripheral9600());
		// The BT calls take their own streams; the same terminal streams are passed here.
		assertEquals(BaudChange.BC_DEMO_VERSION, baud.iSwitchBT1152(terminal.out, terminal.in));
		assertEquals(BaudChange.BC_DEMO_VERSION, baud.iResetBT9600(terminal.out, terminal.in));
		// Without activation both kinds of call give BC_ILLEGAL_LIBRARY.
		BaudChange unactivated = new BaudChange(new Setup(), terminal.out, terminal.in);
		assertEquals(BaudChange.BC_ILLEGAL_LIBRARY, unactivated.iSwitchPeripheral1152());
		assertEquals(BaudChange.BC_ILLEGAL_LIBRARY, unactivated.iResetBT9600(terminal.out, terminal.in));
	}
}
