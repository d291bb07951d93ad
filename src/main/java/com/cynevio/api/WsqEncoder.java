package com.cynevio.api;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Encodes an 8-bit grey image as WSQ: a 9/7 wavelet decomposition into the
 * 64 WSQ subbands, a uniform scalar quantisation whose bin width follows the
 * bitrate, and three Huffman-coded blocks between the WSQ markers.
 */
class WsqEncoder {
	// The 9/7 analysis filters, from the centre tap outwards
	private static final double[] LOW = { 0.852698679009, 0.377402855613, -0.110624404418, -0.023849465020,
			0.037828455507 };
	private static final double[] HIGH = { 0.788485616406, -0.418092273222, -0.040689417609, 0.064538882629 };
	/**
	 * The WSQ decomposition: '(' a region split in four whose quarters follow,
	 * '4' a region split into four subbands, '.' a subband. The subbands come
	 * in WSQ order; the last one is not coded.
	 */
	private static final String TREE = "((((4...)444)(4444)(4444).)44.)";
	private static final int SUBBANDS = 60;
	private static final int[] BLOCK_STARTS = { 0, 19, 52, SUBBANDS };
	private static final double BIN_CENTER = 0.44;

	static void encode(OutputStream stream, RawGrayImage image, float bitrate, boolean nistHeader, String comment)
			throws IOException {
		int width = image.getWidth(), height = image.getHeight();
		byte[] pixels = image.getData();
		DataOutputStream out = new DataOutputStream(stream);
		out.writeShort(0xFFA0);
		if (nistHeader)
			putComment(out, "NIST_COM 9\nPIX_WIDTH " + width + "\nPIX_HEIGHT " + height + "\nPIX_DEPTH 8\nPPI "
					+ image.getPpi() + "\nLOSSY 1\nCOLORSPACE GRAY\nCOMPRESSION WSQ\nWSQ_BITRATE " + bitrate);
		if (comment != null && comment.length() > 0)
			putComment(out, comment);

		// Transform table
		out.writeShort(0xFFA4);
		out.writeShort(58);
		out.writeByte(9);
		out.writeByte(7);
		for (double c : LOW)
			putCoefficient(out, c);
		for (double c : HIGH)
			putCoefficient(out, c);

		// Shift and scale the pixels to about -128..128, then decompose
		double min = 255, max = 0, sum = 0;
		for (byte p : pixels) {
			min = Math.min(min, p & 0xFF);
			max = Math.max(max, p & 0xFF);
			sum += p & 0xFF;
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream frameOut = new DataOutputStream(frame);
		double shift = putScaled(frameOut, sum / pixels.length);
		double scale = putScaled(frameOut, Math.max(1, Math.max(max - shift, shift - min)) / 128);
		double[] data = new double[pixels.length];
		for (int i = 0; i < data.length; i++)
			data[i] = ((pixels[i] & 0xFF) - shift) / scale;
		List<int[]> bands = new ArrayList<>();
		decompose(new int[] { 0 }, new int[] { 0, 0, width, height, 0, 0 }, data, width, bands);

		// One bin width for every subband that the bitrate leaves room for: a coefficient of a
		// subband with deviation d takes about log2(4 d / bin) bits, and all of them together
		// take bitrate bits a pixel
		double[] deviation = new double[SUBBANDS];
		boolean[] coded = new boolean[SUBBANDS];
		for (int k = 0; k < SUBBANDS; k++) {
			int[] at = bands.get(k);
			double s = 0, s2 = 0;
			for (int y = at[1]; y < at[1] + at[3]; y++)
				for (int x = at[0]; x < at[0] + at[2]; x++) {
					s += data[y * width + x];
					s2 += data[y * width + x] * data[y * width + x];
				}
			int count = at[2] * at[3];
			deviation[k] = count == 0 ? 0 : Math.sqrt(Math.max(0, s2 / count - (s / count) * (s / count)));
			coded[k] = deviation[k] > 0;
		}
		double bin = 0, largest = 0;
		for (double a : data)
			largest = Math.max(largest, Math.abs(a));
		for (boolean changed = true; changed;) {
			double logs = 0, counted = 0;
			for (int k = 0; k < SUBBANDS; k++)
				if (coded[k]) {
					int count = bands.get(k)[2] * bands.get(k)[3];
					logs += count * Math.log(4 * deviation[k]);
					counted += count;
				}
			// Quantised values stay within 16 bits
			bin = Math.max(largest / 0x7FFF, Math.exp((logs - bitrate * Math.log(2) * pixels.length) / counted));
			changed = false;
			for (int k = 0; k < SUBBANDS; k++)
				if (coded[k] && 4 * deviation[k] <= bin) {
					coded[k] = false;
					changed = true;
				}
		}

		// Quantisation table
		out.writeShort(0xFFA5);
		out.writeShort(389);
		putScaled(out, BIN_CENTER);
		double[] bins = new double[SUBBANDS], zeros = new double[SUBBANDS];
		for (int k = 0; k < 64; k++) {
			double q = k < SUBBANDS && coded[k] ? bin : 0;
			double b = putScaled(out, q);
			double z = putScaled(out, 1.2 * q);
			if (k < SUBBANDS) {
				bins[k] = b;
				zeros[k] = z;
			}
		}

		// Frame header
		out.writeShort(0xFFA2);
		out.writeShort(17);
		out.writeByte(0);
		out.writeByte(255);
		out.writeShort(height);
		out.writeShort(width);
		frame.writeTo(out);
		out.writeByte(2);
		out.writeShort(0);

		// The blocks, each with its own Huffman table
		for (int block = 0; block < 3; block++) {
			List<Integer> values = new ArrayList<>();
			for (int k = BLOCK_STARTS[block]; k < BLOCK_STARTS[block + 1]; k++) {
				if (bins[k] <= 0)
					continue;
				int[] at = bands.get(k);
				for (int y = at[1]; y < at[1] + at[3]; y++)
					for (int x = at[0]; x < at[0] + at[2]; x++) {
						double a = data[y * width + x], half = zeros[k] / 2;
						values.add(a > half ? (int) ((a - half) / bins[k]) + 1
								: a < -half ? (int) Math.ceil((a + half) / bins[k]) - 1 : 0);
					}
			}
			if (!values.isEmpty())
				putBlock(out, block, values);
		}
		out.writeShort(0xFFA1);
		out.flush();
	}

	/**
	 * Splits the region of the next node of the tree with the wavelet filters
	 * and collects its subbands; a region is {x, y, width, height, inverted
	 * rows, inverted columns}
	 */
	private static void decompose(int[] next, int[] region, double[] data, int width, List<int[]> bands) {
		char node = TREE.charAt(next[0]++);
		if (node == '.') {
			bands.add(region);
			return;
		}
		for (int y = region[1]; y < region[1] + region[3]; y++)
			analyse(data, y * width + region[0], 1, region[2], region[4] == 1);
		for (int x = region[0]; x < region[0] + region[2]; x++)
			analyse(data, region[1] * width + x, width, region[3], region[5] == 1);
		int w = region[4] == 1 ? region[2] / 2 : (region[2] + 1) / 2;
		int h = region[5] == 1 ? region[3] / 2 : (region[3] + 1) / 2;
		int[][] quarters = { { region[0], region[1], w, h, 0, 0 },
				{ region[0] + w, region[1], region[2] - w, h, 1, 0 },
				{ region[0], region[1] + h, w, region[3] - h, 0, 1 },
				{ region[0] + w, region[1] + h, region[2] - w, region[3] - h, 1, 1 } };
		for (int[] quarter : quarters) {
			if (node == '4')
				bands.add(quarter);
			else
				decompose(next, quarter, data, width, bands);
		}
		if (node == '(')
			next[0]++;
	}

	/**
	 * Filters one line into its low and high halves (the high half first when
	 * inverted), mirroring the line at both ends
	 */
	private static void analyse(double[] data, int start, int step, int length, boolean inverted) {
		double[] line = new double[length];
		for (int i = 0; i < length; i++)
			line[i] = data[start + i * step];
		int lows = (length + 1) / 2, highs = length / 2;
		for (int k = 0; k < lows; k++) {
			double s = 0;
			for (int i = -4; i <= 4; i++)
				s += LOW[Math.abs(i)] * line[mirror(2 * k + i, length)];
			data[start + (inverted ? highs + k : k) * step] = s;
		}
		for (int k = 0; k < highs; k++) {
			double s = 0;
			for (int i = -3; i <= 3; i++)
				s += HIGH[Math.abs(i)] * line[mirror(2 * k + 1 + i, length)];
			data[start + (inverted ? k : lows + k) * step] = s;
		}
	}

	private static int mirror(int i, int length) {
		while (length > 1 && (i < 0 || i >= length))
			i = i < 0 ? -i : 2 * (length - 1) - i;
		return length > 1 ? i : 0;
	}

	/**
	 * Writes the block's Huffman table, its header and its coded values: runs
	 * of zeros and values, with escapes for the long runs and large values
	 */
	private static void putBlock(DataOutputStream out, int table, List<Integer> values) throws IOException {
		List<int[]> symbols = new ArrayList<>(); // {symbol, extra bits, their count}
		for (int i = 0; i < values.size();) {
			int run = 0;
			while (i < values.size() && values.get(i) == 0 && run < 0xFFFF) {
				run++;
				i++;
			}
			if (run > 0)
				symbols.add(run <= 100 ? new int[] { run, 0, 0 }
						: run <= 0xFF ? new int[] { 105, run, 8 } : new int[] { 106, run, 16 });
			if (i < values.size() && values.get(i) != 0) {
				int v = values.get(i++), size = Math.abs(v);
				symbols.add(v >= -73 && v <= 74 ? new int[] { v + 180, 0, 0 }
						: size <= 0xFF ? new int[] { v > 0 ? 101 : 102, size, 8 }
								: new int[] { v > 0 ? 103 : 104, size, 16 });
			}
		}
		long[] counts = new long[257]; // 256: a stand-in that takes the all-ones code
		for (int[] s : symbols)
			counts[s[0]]++;
		int[] lengths = codeLengths(counts);
		Integer[] order = new Integer[257];
		for (int i = 0; i < 257; i++)
			order[i] = i;
		Arrays.sort(order, (a, b) -> lengths[a] != lengths[b] ? lengths[a] - lengths[b] : a - b);
		int[] codes = new int[257], bits = new int[17];
		int code = 0, size = 0, used = 0;
		for (int s : order) {
			if (lengths[s] == 0)
				continue;
			code <<= lengths[s] - size;
			size = lengths[s];
			codes[s] = code++;
			if (s < 256) {
				bits[size]++;
				used++;
			}
		}
		out.writeShort(0xFFA6);
		out.writeShort(3 + 16 + used);
		out.writeByte(table);
		for (int i = 1; i <= 16; i++)
			out.writeByte(bits[i]);
		for (int s : order)
			if (s < 256 && lengths[s] > 0)
				out.writeByte(s);
		out.writeShort(0xFFA3);
		out.writeShort(3);
		out.writeByte(table);

		long buffer = 0;
		int filled = 0;
		for (int[] s : symbols)
			for (int[] part : new int[][] { { codes[s[0]], lengths[s[0]] }, { s[1], s[2] } }) {
				buffer = (buffer << part[1]) | part[0];
				for (filled += part[1]; filled >= 8; filled -= 8)
					putEntropyByte(out, (int) (buffer >> (filled - 8)) & 0xFF);
			}
		if (filled > 0)
			putEntropyByte(out, (int) ((buffer << (8 - filled)) | (0xFF >> filled)) & 0xFF);
	}

	private static void putEntropyByte(DataOutputStream out, int b) throws IOException {
		out.writeByte(b);
		if (b == 0xFF)
			out.writeByte(0);
	}

	/**
	 * The Huffman code length of each symbol, at most 16 bits; the stand-in
	 * symbol 256 gets one of the longest
	 */
	private static int[] codeLengths(long[] counts) {
		while (true) {
			int[] parent = new int[2 * counts.length];
			PriorityQueue<long[]> queue = new PriorityQueue<>(
					(a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
			for (int s = 0; s < counts.length; s++)
				if (counts[s] > 0 || s == 256)
					queue.add(new long[] { s == 256 ? 0 : counts[s], s });
			for (int node = counts.length; queue.size() > 1; node++) {
				long[] a = queue.poll(), b = queue.poll();
				parent[(int) a[1]] = node;
				parent[(int) b[1]] = node;
				queue.add(new long[] { a[0] + b[0], node });
			}
			int root = (int) queue.poll()[1], longest = 0;
			int[] lengths = new int[counts.length];
			for (int s = 0; s < counts.length; s++)
				if (counts[s] > 0 || s == 256) {
					for (int n = s; n != root; n = parent[n])
						lengths[s]++;
					longest = Math.max(longest, lengths[s]);
				}
			if (longest <= 16)
				return lengths;
			for (int s = 0; s < 256; s++)
				counts[s] = (counts[s] + 1) / 2;
		}
	}

	/**
	 * Writes a value as a decimal scale and a 16 bit integer and returns the
	 * value that the decoder reads back
	 */
	private static double putScaled(DataOutputStream out, double value) throws IOException {
		int scale = 0;
		while (scale < 9 && Math.round(value * Math.pow(10, scale + 1)) <= 0xFFFF)
			scale++;
		long v = Math.round(value * Math.pow(10, scale));
		out.writeByte(scale);
		out.writeShort((int) v);
		return v / Math.pow(10, scale);
	}

	private static void putCoefficient(DataOutputStream out, double c) throws IOException {
		out.writeByte(c < 0 ? 1 : 0);
		out.writeByte(9);
		out.writeInt((int) Math.round(Math.abs(c) * 1e9));
	}

	private static void putComment(DataOutputStream out, String text) throws IOException {
		byte[] bytes = text.getBytes();
		out.writeShort(0xFFA8);
		out.writeShort(bytes.length + 2);
		out.write(bytes);
	}
}
