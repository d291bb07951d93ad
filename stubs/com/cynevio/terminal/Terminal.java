package com.cynevio.terminal;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stands in for the handheld terminal, which is a device and is not rebuilt.
 * It gives the pair of streams that an app takes from its Bluetooth socket:
 * each command that the library writes on {@link #out} is read as it arrives
 * and a well-formed reply is put on {@link #in}. A command that it does not
 * know gets no reply. {@link #send} puts data that the device sends by itself,
 * such as a card swipe.
 */
public class Terminal {
	/** The name that the terminal gives for itself and as its serial number */
	public static final String NAME = "TERM0001";
	public static final String FIRMWARE = "V1.07";
	/** The template of the finger on the scanner; its byte 26 is the quality, 80 */
	public static final byte[] FINGER = new byte[40];
	/** The finger position that the scanner reports while it captures: finger OK */
	public static final int POSITION = 8;

	static {
		for (int i = 0; i < FINGER.length; i++)
			FINGER[i] = (byte) (0x30 + i);
		FINGER[26] = 80;
	}

	/** The answer to reset of the card in the smart card reader */
	public static final byte[] ATR = { 0x3B, 0x02, 0x14, 0x50 };

	private final ArrayDeque<Byte> replies = new ArrayDeque<>();
	private int mode;
	private boolean cardPowered;

	public final OutputStream out = new OutputStream() {
		@Override
		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			answer(Arrays.copyOfRange(b, off, off + len));
		}
	};

	public final InputStream in = new InputStream() {
		@Override
		public int read() {
			synchronized (replies) {
				while (replies.isEmpty()) {
					try {
						replies.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return -1;
					}
				}
				return replies.poll() & 0xFF;
			}
		}

		@Override
		public int read(byte[] b, int off, int len) {
			synchronized (replies) {
				if (len == 0)
					return 0;
				int first = read();
				if (first < 0)
					return -1;
				b[off] = (byte) first;
				int count = 1;
				while (count < len && !replies.isEmpty())
					b[off + count++] = replies.poll();
				return count;
			}
		}

		@Override
		public int available() {
			synchronized (replies) {
				return replies.size();
			}
		}
	};

	/** Puts bytes on the input as the terminal sends them */
	public void send(byte... data) {
		synchronized (replies) {
			for (byte b : data)
				replies.add(b);
			replies.notifyAll();
		}
	}

	private void answer(byte[] command) {
		if (command.length > 4 && command[0] == 0x02 && command[1] == 0x61)
			answerScanner(command);
		if (command.length > 3 && command[0] == 0x42 && (mode == 0x93 || mode == 0x94))
			answerCardReader(command);
		if (command.length < 3 || command[0] != (byte) 0x8A)
			return;
		switch (command[1] & 0xFF) {
		case 0xC0: // diagnostics
		case 0xC1: // test print
		case 0xC2: // paper feed
		case 0xC3: // text data
		case 0xC6: // sized data
		case 0xC8: // reset
			send((byte) 0x80);
			break;
		case 0xC9: // mode change
			mode = command[2] & 0xFF;
			send((byte) 0x80);
			break;
		case 0xCA: // firmware version
			send(frame(new byte[] { (byte) 0x8A, (byte) 0xCA }, FIRMWARE.getBytes()));
			break;
		case 0xCD:
			if (command[2] == (byte) 0x99) // name and serial number
				send(frame(new byte[] { (byte) 0x8A, (byte) 0xCD, (byte) 0x99 }, NAME.getBytes()));
			else if (command[2] == (byte) 0x96) // battery: 75 per cent, one BCD digit a byte
				send((byte) 0x8A, (byte) 0xCD, (byte) 0x96, (byte) 0x07, (byte) 0x05, (byte) 0x00, (byte) 0x04);
			break;
		}
	}

	/**
	 * The smart card reader: a command is 42, the PCB, the length, the reader
	 * command and an XOR checksum; the reply repeats the first two, then its
	 * length, a status byte, the data and the checksum. A card sits in the reader.
	 */
	private void answerCardReader(byte[] command) {
		byte[] data;
		switch (command[3]) {
		case 0x12: // power up
			cardPowered = true;
			data = ATR;
			break;
		case 0x11: // power down
			cardPowered = false;
			data = new byte[0];
			break;
		case 0x17: // card status: inserted, powered or not
			data = new byte[] { (byte) (cardPowered ? 0x06 : 0x04) };
			break;
		default:
			return;
		}
		byte[] reply = concat(new byte[] { command[0], command[1], (byte) (data.length + 1), 0 }, data);
		byte checksum = 0;
		for (byte b : reply)
			checksum ^= b;
		send(concat(reply, new byte[] { checksum }));
	}

	/**
	 * The fingerprint scanner: a frame is 02 61, the stuffed sequence, command
	 * and CRC, then 1B 03. It is acknowledged with 02 E2 and the sequence; a
	 * capture gets a position report and the template, a verify (a command that
	 * carries templates) gets its match status.
	 */
	private void answerScanner(byte[] command) {
		byte[] body = unstuff(Arrays.copyOfRange(command, 2, command.length - 2));
		send(concat(new byte[] { 0x02, (byte) 0xE2 }, stuff(new byte[] { body[0] })));
		byte[] payload = Arrays.copyOfRange(body, 1, body.length - 2);
		if (payload.length > 31) {
			boolean match = false;
			for (int i = 0; i + FINGER.length <= payload.length && !match; i++)
				match = Arrays.equals(FINGER, Arrays.copyOfRange(payload, i, i + FINGER.length));
			send(scannerFrame(new byte[] { 0x61, 5, 0, 0, (byte) (match ? 1 : 0) }));
			return;
		}
		send(scannerFrame(new byte[] { 0x71, 0, 0, 0, 1, 0, 0, POSITION }));
		// 12 byte header: size, status, the template marker and the template's length
		byte[] reply = concat(new byte[] { 0x61, (byte) (12 + FINGER.length), 0, 0, 0, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, 0x6E, (byte) FINGER.length, 0 }, FINGER);
		send(scannerFrame(reply));
	}

	/** A scanner frame as the last of a reply: 02 A1, stuffed {sequence, payload, CRC}, 1B 03 */
	private static byte[] scannerFrame(byte[] payload) {
		int crc = 0;
		for (byte b : payload) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		byte[] body = concat(concat(new byte[] { 0x01 }, payload), new byte[] { (byte) crc, (byte) (crc >> 8) });
		return concat(concat(new byte[] { 0x02, (byte) 0xA1 }, stuff(body)), new byte[] { 0x1B, 0x03 });
	}

	private static byte[] stuff(byte[] data) {
		byte[] out = new byte[data.length * 2];
		int n = 0;
		for (byte b : data) {
			if (b == 17 || b == 19 || b == 27) {
				out[n++] = 0x1B;
				out[n++] = (byte) (b == 27 ? 27 : b + 1);
			} else
				out[n++] = b;
		}
		return Arrays.copyOf(out, n);
	}

	private static byte[] unstuff(byte[] data) {
		byte[] out = new byte[data.length];
		int n = 0;
		for (int i = 0; i < data.length; i++)
			out[n++] = data[i] == 0x1B && i + 1 < data.length ? (byte) (data[++i] == 27 ? 27 : data[i] - 1) : data[i];
		return Arrays.copyOf(out, n);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	private static byte[] frame(byte[] head, byte[] body) {
		return concat(concat(head, body), new byte[] { 0x04 });
	}
}
