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

	private final ArrayDeque<Byte> replies = new ArrayDeque<>();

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
		if (command.length < 3 || command[0] != (byte) 0x8A)
			return;
		switch (command[1] & 0xFF) {
		case 0xC0: // diagnostics
		case 0xC1: // test print
		case 0xC2: // paper feed
		case 0xC3: // text data
		case 0xC6: // sized data
		case 0xC8: // reset
		case 0xC9: // mode change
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

	private static byte[] frame(byte[] head, byte[] body) {
		byte[] reply = Arrays.copyOf(head, head.length + body.length + 1);
		System.arraycopy(body, 0, reply, head.length, body.length);
		reply[reply.length - 1] = 0x04;
		return reply;
	}
}
