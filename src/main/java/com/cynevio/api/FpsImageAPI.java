/*
 * Converts fingerprint images between formats: it decompresses a subband-coded raw image, wraps
 * raw 8-bit grey pixels as an ISO FIR record, an 8-bit palette BMP or WSQ, decodes WSQ back to
 * raw, and turns a 256x400 Android Bitmap into a 24-bit BMP file. Raw buffers share a 12-byte
 * header whose bytes 2-3 hold the row count and bytes 4-5 the column count, little-endian,
 * followed by one byte per pixel. Decompression runs bGetUncompressedRawData, getUncompressedSize,
 * decompressRaw, then decodeSubbands, which calls readDecodeTable and arithDecode once per level
 * and finally mergeSubbands. The frequency tables are static fields created by initTables and
 * dropped by releaseTables, so two decodes must never overlap.
 */
package com.cynevio.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FpsImageAPI {
	private static final String TAG = "Prowess SDK 2.5.3"	+FpsImageAPI.class.getSimpleName();
	
	/**
	 * Gates the debug logging only; the Log.e calls on invalid input run whatever its value.
	 */
	private static final boolean help = Setup.help;

	// Range Coder
	private final static int MAX_RANGE = 0xFFFF;
	/**
	 * The range coder keeps 16-bit bounds, and these points split that range into quarters for
	 * renormalisation: when both bounds lie in one half, or both lie in the middle half,
	 * arithDecode shifts the interval down and doubles it.
	 */
	private final static int QUARTER_RANGE = 0x4000;
	private final static int HALF_RANGE = 0x8000;
	private final static int THREE_QUARTER_RANGE = 0xC000;

	/**
	 * After readDecodeTable, cumFreq[s] is the count of all symbols up to and including s, and
	 * freqTable[s] is the count of those below s; totalFreq equals cumFreq[255]. Counts 3, 5, 2
	 * give cumFreq 3, 8, 10 and freqTable 0, 3, 8.
	 */
	private static int[] cumFreq, freqTable;
	private static int totalFreq;

	// Error codes
	private static final int
    ERR_INVALID_DATA = -691,
    ERR_INVALID_PARAM = -692,
    ERR_ALLOC_FAILED = -6,
    ERR_INVALID_ARG = -5,
    ERR_BAD_HEADER = -376,
    ERR_TRUNCATED = -690,
    ERR_ALLOC = -6,
    ERR_GENERIC = -1,
    SUCCESS = 0;

	private static final int NUM_SUBBANDS = 4;
	/**
	 * Sizes the array that holds the three scale nibbles read from the stream header.
	 */
	private static final int NUM_CHANNELS = 3;

	private static int maxLevel = 5;
	
	// Decoder logic ====================================================================================
	
	// Main Decode Logic
	private static int decodeSubbands(int nencflag, byte[] ucFreqImageData, int inoOfColumns, int inoOfRows, byte[] compressedData, int inputSize)
	{
		// Reads a two-byte header of four nibbles (level count, then three scale exponents). For
		// each level from 0 to numlev it reads a frequency table and arithmetic-decodes that
		// band's rows into a W*H block buffer, then merges the buffer into ucFreqImageData. It
		// returns a non-negative value on success or a negative error code.
		int retval, frameBufSize;
		int numlev, level;
		int dataOffset;
		int[] subbandDim = new int[NUM_SUBBANDS], subbandOffset = new int[NUM_SUBBANDS], maxPixelValue = new int[NUM_CHANNELS];

		// decompressRaw always passes 0 here, and any other value is rejected.
		if (nencflag != 0)
			return ERR_INVALID_DATA;

		if (ucFreqImageData == null)
			return ERR_INVALID_DATA;

		// The coded data for the first level starts right after the two header bytes.
		dataOffset = 2;
		retval = SUCCESS;

		// The first two bytes hold the number of levels and the shift of each band.
		numlev = (compressedData[0] & 0xff) >> 4;
		// Bytes 0x23, 0x41 give numlev 2 and scale nibbles 3, 4 and 1.
		maxPixelValue[0] = compressedData[0] & 0x0f;
		maxPixelValue[1] =  (compressedData[1] & 0xff) >> 4 ;
		maxPixelValue[2] =  compressedData[1] & 0x0f;

		if (maxPixelValue[0] == 0)
		{
			return ERR_INVALID_PARAM;
		}

		// The first scale is required, and the third band is only allowed when the second one is
		// present.
		if (maxPixelValue[1] == 0 && maxPixelValue[2] != 0)
		{
			return ERR_INVALID_PARAM;
		}

		// These are band heights in rows. With 400 rows the first band gets 100, the second 200
		// (two quarter-size bands stored back to back) and the third 100. A band whose scale
		// nibble is zero gets 0 rows.
		subbandDim[0] = inoOfRows / NUM_SUBBANDS;
		subbandDim[1] = maxPixelValue[1] != 0?(inoOfRows / 2) : 0;
		subbandDim[2] = maxPixelValue[2] != 0?(inoOfRows / 4) : 0;

		switch (numlev)
		{
		// With one level, all present bands are coded as a single run of rows from offset 0. For
		// example, 100 + 200 + 100 gives 400 rows.
		case 0:
			subbandOffset[0] = 0;
			subbandDim[0] += subbandDim[1] + subbandDim[2];
			break;

		// With two levels, the second coded band takes in the third band's rows.
		case 1:
			if (maxPixelValue[0] == 0)
			{
				return ERR_INVALID_PARAM;
			}
			subbandOffset[0] = 0;
			subbandOffset[1] = subbandOffset[0] + subbandDim[0] * inoOfColumns; 
			subbandDim[1] = subbandDim[1] + subbandDim[2]; 
			break;

		// With three levels, offsets are rows times columns. For 256 columns and 400 rows they are
		// 0, 25600 and 76800.
		case 2:
			if (maxPixelValue[1] == 0)
			{
				return ERR_INVALID_PARAM;
			}
			subbandOffset[0] = 0;
			subbandOffset[1] = subbandOffset[0] + subbandDim[0] * inoOfColumns;
			subbandOffset[2] = subbandOffset[1] + subbandDim[1] * inoOfColumns;
			break;

		default:
			return ERR_INVALID_PARAM;
		}

		if (maxPixelValue[0] != 0)
		{
			// Nibble v becomes the multiplier 2^(v-1), so nibble 3 gives 4 and nibble 1 gives 1.
			// Zero stays zero, and mergeSubbands reads zero as an absent band.
			maxPixelValue[0] = 1 << (maxPixelValue[0] - 1);
		}
		if (maxPixelValue[1] != 0)
		{
			maxPixelValue[1] = 1 << (maxPixelValue[1] - 1);
		}
		if (maxPixelValue[2] != 0)
		{
			maxPixelValue[2] = 1 << (maxPixelValue[2] - 1);
		}

		// Initialize the decoder tables and make the block buffer.  All four
		// subbands are decoded into a block buffer of size equal to the width
		// multiplied by the height of the image.
		initTables();
		// The block buffer holds all bands back to back. mergeSubbands later reads it as four
		// equal quarters.
		frameBufSize = inoOfColumns * inoOfRows;
		byte ubfrmBuffer[] = new byte[frameBufSize];
		if (ubfrmBuffer != null)
		{
			// Decode subband by subband.
			for (level = 0; level <= numlev; level++)
			{
				// Each level copies the unread rest of the stream so that readDecodeTable and
				// arithDecode can index from 0. dataOffset then advances by the bytes each of them
				// reports.
				byte[] temp = new byte[inputSize - dataOffset];
				System.arraycopy(compressedData, dataOffset, temp, 0, inputSize - dataOffset);
				// Read the symbol frequency table of this subband; the return
				// value is the number of bytes it occupies.
				if ((retval = readDecodeTable(temp)) < 0)
					break;
				dataOffset += retval;

				byte[] temp2 = new byte[inputSize - dataOffset];
				System.arraycopy(compressedData, dataOffset, temp2, 0, inputSize - dataOffset);

				// Decodes columns times band rows symbols into the buffer at this band's offset,
				// and returns the bytes it consumed.
				if ((retval = arithDecode(temp2, inputSize - dataOffset, inoOfColumns,
						subbandDim[level], ubfrmBuffer, subbandOffset[level])) < 0)
				{	
					break;
				}

				// Advance data offset to the next subband.
				dataOffset += retval;
			} // end for level

			// Merging happens only when every level succeeded. Otherwise the first negative code
			// is returned.
			if (retval >= 0)
				// Merge the subbands into the WxH image.
				retval  = mergeSubbands(ucFreqImageData, inoOfColumns, inoOfRows, ubfrmBuffer,
						maxPixelValue[0], maxPixelValue[1], maxPixelValue[2]);

			// Runs on both the success and failure paths, so the next call starts from tables
			// freshly made by initTables.
			releaseTables();
			if (help) Log.d(TAG, "retval l_i_Ret : " + retval);

			return retval;
		}
		else
		{
			if (help) Log.d(TAG, "COMPRESS_RET_ALLOC_FAILED");
			// Could not allocate block buffer.
			return ERR_ALLOC;
		}
	} // decodeSubbands


	// Merge Subbands
	private static int mergeSubbands(byte[] ucFreqImageData, int inoOfColumns, int inoOfRows, byte[] ubfrmBuffer, int scale0, int scale1, int scale2)
	{
		// Inverts a 2x2 sum/difference transform. Band entry addrl0 gives the low value L and the
		// high values H0, H1, H2, and these yield the 2x2 output block at rows m, m+1 and columns
		// n, n+1: L+H0+H1+H2, L-H0+H1-H2, L+H0-H1-H2 and L-H0-H1+H2, each clamped to 0..255. For
		// example, L=100, H0=4, H1=-2, H2=0 gives 102, 94, 106, 98.
		int m,n,addrl0, addrg0, addrg11, addrg20, addrg21,
		pixell0, pixelx, pixely, pixelz;
		// Each band is a quarter of W*H. Bands 1 and 2 are copied only when scale1 is nonzero, and
		// band 3 only when scale2 is nonzero, so the high values of absent bands stay 0.
		byte[] ucSubBand0 = new byte[ inoOfColumns*inoOfRows/4];
		byte[] ucSubBand1 = new byte[ inoOfColumns*inoOfRows/4];
		byte[] ucSubBand2 = new byte[ inoOfColumns*inoOfRows/4];
		byte[] ucSubBand3 = new byte[ inoOfColumns*inoOfRows/4];

		System.arraycopy(ubfrmBuffer, 0, ucSubBand0, 0, inoOfColumns*inoOfRows/4);
		if(scale1 != 0) {
			System.arraycopy(ubfrmBuffer, inoOfColumns*inoOfRows/4, ucSubBand1, 0, inoOfColumns*inoOfRows/4);
			System.arraycopy(ubfrmBuffer, (inoOfColumns*inoOfRows*2)/4, ucSubBand2, 0, inoOfColumns*inoOfRows/4);
		}
		if(scale2 != 0) {
			System.arraycopy(ubfrmBuffer, (inoOfColumns*inoOfRows*3)/4, ucSubBand3, 0, inoOfColumns*inoOfRows/4);
		}
		int ucPixelLO;
		byte ucPixelHO0 = 0, ucPixelHO1 = 0, ucPixelHO2 = 0;
		addrl0 = 0; // 4 sub bands of same size

		// Both loops step by two, so each pass fills one 2x2 block. addrl0 walks the bands in row
		// order, one entry per block.
		for (m = 0; m < inoOfRows; m += 2) {
			for (n = 0; n < inoOfColumns; n += 2) {
				addrg0 = n + (m * inoOfColumns);
				addrg11 = (n + 1) + ((m + 0) * inoOfColumns);
				addrg20 = n + ((m + 1) * inoOfColumns);
				addrg21 = (n + 1) + ((m + 1) * inoOfColumns);

				// The low band is stored as differences to the previous value.
				if (addrl0 != 0)
					ucSubBand0[addrl0] += ucSubBand0[addrl0 - 1];

				// The low band is a running byte sum, so deltas 10, 5, -3 become 10, 15, 12. The
				// scaled low value is masked to 0..255 (unsigned), while the high values below are
				// cast to signed bytes and can be negative.
				ucPixelLO = (ucSubBand0[addrl0] * scale0) & 0xff;

				if(scale1 != 0) {
					// The product is cast back to a byte, so it wraps into -128..127 before it
					// takes part in the sums.
					ucPixelHO0 = (byte) (ucSubBand1[addrl0] * scale1);
					ucPixelHO1 = (byte) (ucSubBand2[addrl0] * scale1);
				}
				if(scale2 != 0) {
					ucPixelHO2 = (byte) (ucSubBand3[addrl0] * scale2);
				}
				addrl0++;

				pixelx = ucPixelLO + ucPixelHO0 + ucPixelHO1
						+ ucPixelHO2;
				if (pixelx < 0)
					pixelx = 0;
				else if (pixelx > 255)
					pixelx = 255;
				ucFreqImageData[addrg0] = (byte) (pixelx & 0xff);

				pixely = ucPixelLO - ucPixelHO0 + ucPixelHO1
						- ucPixelHO2;
				if (pixely < 0)
					pixely = 0;
				else if (pixely > 255)
					pixely = 255;
				ucFreqImageData[addrg11] = (byte) (pixely & 0xff);

				pixelz = ucPixelLO + ucPixelHO0 - ucPixelHO1
						- ucPixelHO2;
				if (pixelz < 0)
					pixelz = 0;
				else if (pixelz > 255)
					pixelz = 255;
				ucFreqImageData[addrg20] = (byte) (pixelz & 0xff);

				pixell0 = ucPixelLO - ucPixelHO0 - ucPixelHO1
						+ ucPixelHO2;
				if (pixell0 < 0)
					pixell0 = 0;
				else if (pixell0 > 255)
					pixell0 = 255;
				ucFreqImageData[addrg21] = (byte) (pixell0 & 0xff);
			}
		}
		return SUCCESS;
	} // End of mergeSubbands

	// Decompress a compressed raw image into an uncompressed raw buffer
	private static int decompressRaw(byte[] fpsData, int fpsDataLen, byte[] fpsDecodedData, int fpsDecodedDataLen) {
		// Checks the buffers, reads the dimensions from the 12-byte header and decodes the rest.
		// On success the output is input header bytes 0-9, two fixed bytes, then W*H pixels.
		// Internal negative codes are mapped onto ERR_ALLOC_FAILED, ERR_INVALID_ARG or
		// ERR_GENERIC.
		int len = 0;

		if(fpsData == null) {
			len = ERR_INVALID_ARG;
		} else if(fpsDataLen < 12) {
			len = ERR_INVALID_ARG;
		} else if(fpsDecodedData == null) {
			len =  ERR_INVALID_ARG;
		} else if(fpsDecodedDataLen <= fpsDataLen) {
			len = ERR_INVALID_ARG;
		} else {
			// Sized from the decoded length. The earlier length check makes it larger than the
			// compressed payload, so the copy fits and the tail stays zero.
			byte ucInput[] = new byte[fpsDecodedDataLen-12];
			byte ucOutput[] = new byte[fpsDecodedDataLen-12];

			System.arraycopy(fpsData, 12, ucInput, 0, fpsDataLen-12);
			// Little-endian: bytes 4-5 of 0x00, 0x01 give 256 columns, and bytes 2-3 of 0x90, 0x01
			// give 400 rows.
			int noofColumns = (fpsData[4] & 0xff) + 256*(fpsData[5]& 0xff);
			int  noOfRows = (fpsData[2]& 0xff) + 256 * (fpsData[3] & 0xff);
			if (help) Log.d(TAG, "NoofRows : "+ noOfRows);
			if (help) Log.d(TAG, "NoofColumns: "+ noofColumns);

			// The product is taken in long so large dimensions cannot overflow int. The output
			// must hold exactly one byte per pixel.
			if ((long) noofColumns * (long) noOfRows != (long) fpsDecodedDataLen - 12) {
				return ERR_INVALID_ARG;
			}

			len = decodeSubbands(0, ucOutput, noofColumns, noOfRows, ucInput, fpsDataLen-12);
			if(len < 0) {
				switch(len) {
				case ERR_ALLOC_FAILED:
					len = ERR_ALLOC_FAILED;
					break;
				case ERR_BAD_HEADER:
				case ERR_TRUNCATED:
				case ERR_INVALID_PARAM:
					len = ERR_INVALID_ARG;
					break;
				case ERR_INVALID_DATA:
				default:
					len = ERR_GENERIC;
					break;
				}
			} else {
				System.arraycopy(fpsData, 0, fpsDecodedData, 0, 10);

				fpsDecodedData[10] = 44;
				fpsDecodedData[11] = 8;
				System.arraycopy(ucOutput, 0, fpsDecodedData, 12, fpsDecodedDataLen-12);
				len = SUCCESS;
			}
		}

		return len;

	}
	// Arithmetic Decode
	private static int arithDecode(byte[] bitStrIn, int compressedSize, int width, int inoOfRows,
			byte[] ubfrmBuffer, int outputOffset) {
		// Decodes width*rows byte symbols. codeOffset holds the current 16 stream bits, read most
		// significant bit first, with j as the byte index and n as the bit index 7..0. dataOffsetL
		// counts the bytes of compressedSize not yet used, and running out gives ERR_TRUNCATED.
		// The method returns the number of bytes consumed.
		int i, j = 0, n, p, count, symbol, dataOffsetL;
		int codeOffset = 0;
		long prob, pCount, sCount;
		long minCode, maxCode, rangeOffset;
		long range;
		dataOffsetL = compressedSize;

		n = 7;
		// Load the first 16 bits of the code stream.
		for (i = 0; i < 16; i++) {
			codeOffset = (codeOffset << 1)
					+ ((bitStrIn[j] >> n) & 0x01);
			if (n == 0) {
				n = 7;
				j++;

				if (dataOffsetL == 0)
					return ERR_TRUNCATED;
				dataOffsetL--;
			} else
				n--;
		}

		count = 0;
		// Output starts at the offset of this subband in the block buffer.
		p = outputOffset;
		maxCode = MAX_RANGE;
		minCode = 0;

		while (count < width * inoOfRows) {
			/*
			 * Save current interval.
			 */
			range = (maxCode - minCode) + 1;

			// Scales the code's position in the current interval to the frequency range. With
			// range 65536, minCode 0, codeOffset 32768 and totalFreq 10: (32769*10-1)/65536 = 5.
			// With cumFreq 3, 8, 10, findSymbol returns 1, the first entry above 5.
			pCount = (((codeOffset - minCode + 1) * (long) totalFreq) - 1)
					/ range;

			symbol = findSymbol((int) pCount);

			ubfrmBuffer[p++] = (byte) symbol;
			count++;

			/*
			 * Narrow the interval to the decoded symbol.
			 */
			sCount = cumFreq[symbol];
			// The new upper bound is minCode + range*cumFreq[s]/total - 1, and the new lower bound
			// is minCode + range*freqTable[s]/total. Continuing the example with symbol 1: maxCode
			// 52427 and minCode 19660.
			rangeOffset = (sCount * range / totalFreq) + minCode - 1;

			prob = freqTable[symbol];
			minCode += (range * prob) / totalFreq;
			maxCode = rangeOffset;

			// Renormalise. If maxCode is below the half, it only doubles; if minCode is at or
			// above the half, the half is subtracted first; if both lie in the middle half, a
			// quarter is subtracted. Otherwise the loop stops. In the example, minCode 19660 and
			// maxCode 52427 straddle the middle half, so nothing shifts.
			while (true) {
				if (maxCode >= HALF_RANGE) {

					if (minCode >= HALF_RANGE) {
						codeOffset -= HALF_RANGE;
						minCode -= HALF_RANGE;
						maxCode -= HALF_RANGE;
					} else if (minCode >= QUARTER_RANGE
							&& maxCode < THREE_QUARTER_RANGE) {
						codeOffset -= QUARTER_RANGE;
						minCode -= QUARTER_RANGE;
						maxCode -= QUARTER_RANGE;
					} else
						break;
				}
				// Doubling widens the interval, the +1 keeps maxCode's low bit set, and the next
				// stream bit enters codeOffset.
				minCode += minCode;
				maxCode += maxCode + 1;

				codeOffset = (codeOffset << 1)
						+ ((bitStrIn[j] >> n) & 0x01);

				if (n == 0) {
					j++;
					if (dataOffsetL == 0) {
						if (help) Log.d(TAG, "loop :end y " + j);
						if (help) Log.d(TAG, "loop :end " + (dataOffsetL - 1));
						return ERR_TRUNCATED;
					}
					dataOffsetL--;
					n = 7;
				} else
					n--;
			}
		}
		// A partly read byte counts as consumed, so the next band or table starts on a byte
		// boundary.
		if (n != 7) {

			if (dataOffsetL == 0) {
				if (help) Log.d(TAG, "COMP_arit_decode compressedSize in if loop :end " + (dataOffsetL - 1));
				return ERR_TRUNCATED;
			}
			dataOffsetL--;
		}
		// If compressedSize is 1000 and 963 bytes remain, the band used 37 bytes.
		return compressedSize - dataOffsetL;
	}

	/**
	 * Linear search for the first symbol whose inclusive cumulative count exceeds value. It
	 * returns 0 when none does.
	 */
	private static int findSymbol(int value) {
		int symbol = 0;
		for (int i = 0; i < 256; i++) {
			if (cumFreq[i] > value) {
				symbol = i;
				break;
			}
		}
		return symbol;
	}

	// Reads the symbol frequency table and builds the cumulative tables.
	// Returns the number of bytes consumed.
	private static int readDecodeTable(byte[] table) {
		// Each of the 256 counts is coded in one of three ways. A byte with the top bit clear is a
		// count of 0..127. A top bit plus bit 6 starts a two-byte count: the low six bits plus the
		// next byte shifted left 6, so 0xC3 0x02 gives 131. A top bit without bit 6 is a run of
		// zero counts, so 0x85 zeroes five symbols. It returns -11 when a run passes symbol 255.
		int k, runCount, skipFlag;
		int index = 0;

		for (k = 0; k < 256; k++) {
			byte dataByte = table[index++];

			if ((dataByte & 0x80) != 0) {
				runCount = (dataByte & 0x7F) & 0xFF;

				if ((runCount & 0x40) != 0) {
					if (cumFreq != null) {
						dataByte = table[index++];
						cumFreq[k] = ((runCount & 0x3F)) + ((dataByte & 0xFF) << 6);
					}
				} else {
					// A run of zero frequencies.
					skipFlag = runCount;
					// A run byte of 0x80 has length zero, so it consumes the byte without
					// assigning any symbol.
					while (skipFlag != 0) {
						if (k == 256)
							return -11;
						if (cumFreq != null) {
							cumFreq[k++] = 0x00;
						}
						skipFlag--;
					}
					// The run leaves k one past its last symbol, and the for loop increments
					// again. A run of 5 from k=10 fills 10..14, steps back to 14, and the loop
					// resumes at 15.
					k--;
				}
			} else {
				if (cumFreq != null)
					cumFreq[k] = dataByte & 0x7F;
			}
		}

		if (freqTable != null)
			freqTable[0] = 0;
		// Prefix sums in place. cumFreq becomes inclusive, and freqTable takes the previous
		// inclusive value as each symbol's lower bound.
		for (k = 1; k < 256; k++) {
			if (cumFreq != null && freqTable != null) {
				cumFreq[k] += cumFreq[k - 1];
				freqTable[k] = cumFreq[k - 1];
			}
		}
		if (cumFreq != null)
			totalFreq = cumFreq[255];

		return index;
	}

	/**
	 * decodeSubbands calls this once before its level loop. Each readDecodeTable call then
	 * overwrites entries 0..255.
	 */
	private static int initTables() {
		totalFreq = 0;
		cumFreq = new int[1024];
		freqTable = new int[1024];
		return SUCCESS;
	}

	private static int releaseTables() {
		freqTable = null;
		cumFreq = null;
		return SUCCESS;
	}


	// Helper Functions

	private static byte[] prepareWsqData(RawGrayImage rawData) {
		// Puts a fixed 12-byte header, decoded from a constant hex string, in front of the image
		// bytes. The width and height read from rawData appear only in the debug log.
		if (help) Log.d(TAG, "convertBit");
		int imgWidth = 0, imgHeight = 0, len = 0;
		byte[] wsqHdr = null;

		imgWidth = rawData.getWidth(); 
		imgHeight = rawData.getHeight();
		byte[] data = rawData.getData();
		String Hdr = "000a90010001f401f4012c08";
		wsqHdr = HexString.hexToBuffer(Hdr);
		if(help) Log.d(TAG, "Header Data : " + HexString.bufferToHex(wsqHdr));

		len = data.length + 12;
		byte[] outData = new byte[len];

		System.arraycopy(wsqHdr, 0, outData, 0, wsqHdr.length);
		System.arraycopy(data, 0, outData, 12, data.length);

		if(help)  Log.e(TAG,  "Processed Image Width:"+imgWidth+", Height:"+imgHeight+", Len:"+data.length);
		if(help) Log.w(TAG,  "Processed Raw Data Len : "+ outData.length);
		return outData;
	}


	/**
	 * A bitmap already in RGB_565 is returned as is. Any other bitmap is drawn at the origin onto
	 * a new RGB_565 bitmap of the same size. Any exception gives null.
	 */
	private static Bitmap toRgb565(Bitmap input) {
		Bitmap img = null;
		try {
			if (input.getConfig() != Bitmap.Config.RGB_565) {
				img = Bitmap.createBitmap(input.getWidth(), input.getHeight(),
						Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(img);
				Paint paint = new Paint();
				paint.setColor(Color.BLACK);
				canvas.drawBitmap(input, 0, 0, paint);
			} else {
				img = input;
			}
			
		} catch (Exception e) {
			img = null;
			e.printStackTrace();
		}
		return img;
	}

	

	/**
	 * Places the three bitmaps left to right in a new RGB_565 bitmap whose width is their sum, for
	 * example 64 + 256 + 64 = 384. It returns null when the heights differ.
	 */
	private static Bitmap mergeBitmap(Bitmap firstbmp, Bitmap secondbmp, Bitmap thirdbmp) {

		if(help)Log.d(TAG,"mergeBitmap");
		Bitmap bitmap = null;

		if ((firstbmp.getHeight() == secondbmp.getHeight()) && (firstbmp.getHeight()== thirdbmp.getHeight())) {

			int width = firstbmp.getWidth();
			width = width +  secondbmp.getWidth();
			width = width + thirdbmp.getWidth();
			if(help)Log.d(TAG,"Resultant Width : "+width);

			bitmap = Bitmap.createBitmap(width, firstbmp.getHeight(), Bitmap.Config.RGB_565);
			Canvas comboImage = new Canvas(bitmap);

			comboImage.drawBitmap(firstbmp, 0f, 0f, null);
			comboImage.drawBitmap(secondbmp, firstbmp.getWidth(), 0f, null);
			comboImage.drawBitmap(thirdbmp, secondbmp.getWidth() + firstbmp.getWidth(),0f, null);
		}

		return bitmap;

	}

	
	
	/**
	 * True when pos is positive and a multiple of span-1. With span 6 that is positions 5, 10, 15
	 * and so on.
	 */
	private static boolean isPaddingRow(int span, int pos) { 
		boolean retVal = false;
		// Decide on whether an end of row has been reached, and so a new padding should be added or not.  
		// Checking this: if (k % (Width - 1) == 0): will bypass the first element in each line with index: 0.

		if (pos > 0)  // skip the first datum.
			if(pos % (span - 1) == 0) retVal = true;

		return retVal;
	}

	/**
	 * Little-endian, so 24 gives 0x18, 0x00.
	 */
	private static byte[] shortToBytes( short value) throws IOException {

		byte[] dest = new byte[2];
		dest[0] = (byte) (0xFF & value);
		dest[1] = (byte) ((0xFF00 & value) >> 8);

		return dest;

	}

	/**
	 * Accepts only a header starting with bytes 0 and 10. It returns W*H+12, for example 256x400
	 * gives 102412. A zero dimension, a size above Integer.MAX_VALUE or a null input gives
	 * ERR_INVALID_ARG.
	 */
	private static int getUncompressedSize(byte[] input, int len) {
		int ret = ERR_INVALID_ARG;

		if(input != null) {
			if (len > 0) {
				if((input[0] == 0)  && (input[1] == 10)) 
				{
					int width = (input[4]& 0xff) + 256 *(input[5]& 0xff) ;
					int height = (input[2]& 0xff) + 256 *(input[3]& 0xff);

					long size = ( (long) width * (long)height)+12;  // Pixel data plus the 12 byte header.
					if ((width > 0) && (height > 0) && (size <= Integer.MAX_VALUE))
						ret = (int ) size;
				}
			}
		}
		return ret;
	}
	
	
	private static boolean needsPadding(int w) { return (w % 4) > 0; } // Not a multiple of DWORD == 4 bytes (32 bits).

	/**
	 * Little-endian, so 0x36 gives 36 00 00 00.
	 */
	private static byte[] intToBytes(int integer) throws IOException {

		byte[] dest = new byte[4];

		dest[0] = (byte) (0xFF & integer);
		dest[1] = (byte) ((0xFF00 & integer) >> 8);
		dest[2] = (byte) ((0xFF0000 & integer) >> 16);
		dest[3] = (byte) ((0xFF000000 & integer) >> 24);

		return dest;
	}

	/**
	 * Takes an ARGB pixel int and writes blue, green, red in that order; the alpha byte is
	 * dropped.
	 */
	private static byte[] pixelToBgr(int pixel) throws IOException {
		byte[] dest = new byte[3];

		dest[0] = (byte) (0xFF & pixel);
		dest[1] = (byte) ((0xFF00 & pixel) >> 8);
		dest[2] = (byte) ((0xFF0000 & pixel) >> 16);

		return dest;
	}
	
	
	// Main logic
	// ISO FIR record header
	private static final String isoFIRHdr = "464952003031300000000001902e0000001f010101f401f401f401f4080000000001900e00010100000100019000";

	/**
	 * Accepts only a 256x400 bitmap. It adds a 64-pixel white strip on each side, giving the
	 * 384-pixel width that bGetBmpFileData requires, and returns that BMP file. Any other size is
	 * logged and gives null.
	 */
	public static byte[] bGetFpsImageBmpData(Bitmap bFpsImage) {
		byte[] bmpData = null;

		if((bFpsImage.getWidth() == 256) && (bFpsImage.getHeight() == 400)) {
			
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
			paint.setStyle(  Paint.Style.FILL  );
			paint.setColor(Color.WHITE);

			int additionalWidth = 64;
			Bitmap b1 = Bitmap.createBitmap(additionalWidth, 400, Bitmap.Config.RGB_565);
			Canvas cnvs1 = new Canvas(b1);
			cnvs1.drawPaint(paint);
			cnvs1.save();
			cnvs1.restore();

			Bitmap b2 = Bitmap.createBitmap(additionalWidth, 400, Bitmap.Config.RGB_565);
			Canvas cnvs2 = new Canvas(b2);
			cnvs2.drawPaint(paint);
			cnvs2.save();
			cnvs2.restore();

			Bitmap res = mergeBitmap(b1, bFpsImage, b2);
			// All three parts are 400 high, so mergeBitmap returns a bitmap here rather than null.
			if(help)Log.d(TAG,"The Final bitmap is   Width:"+res.getWidth()+", Height:"+bFpsImage.getHeight());

			bmpData = bGetBmpFileData(res);

		} else {

			Log.e(TAG,"Invalid Input Fps Image,  Width:"+bFpsImage.getWidth()+", Height:"+bFpsImage.getHeight());
			bmpData = null;
		}


		return bmpData;
	}

	/**
	 * Replaces the 12-byte raw header with the header decoded from isoFIRHdr and copies the pixels
	 * unchanged. An input shorter than 12 bytes fails inside the try and returns null.
	 */
	public static byte[] bConvertRaw2ISOFIR(byte[] bUncompressedRawImageData) {

		byte ISOFIRData[] = null;
		int headerLength = 0;
		try {
			if(help)Log.d(TAG, "ConvertRaw2ISOFIR");

			if ((bUncompressedRawImageData == null) || (bUncompressedRawImageData.length == 0)) {

				if (bUncompressedRawImageData == null)
					Log.e(TAG, "Invalid bUncompressedRawImageData ");
				else
					Log.e(TAG, "Invalid bUncompressedRawImageData Length " + bUncompressedRawImageData.length);	
				ISOFIRData = null;

			} else {

				int len = bUncompressedRawImageData.length;

				byte[] decodedData = new byte[len];
				System.arraycopy(bUncompressedRawImageData, 0, decodedData, 0, len);
				len -=  12;
				ISOFIRData = new byte[len + 46];  // 46 byte ISO header replaces the 12 byte raw header.

				byte isoFirHeader[] = HexString.hexToBuffer(isoFIRHdr);
				headerLength = isoFirHeader.length;
				System.arraycopy(isoFirHeader, 0, ISOFIRData, 0, headerLength);
				System.arraycopy(decodedData, 12, ISOFIRData, headerLength, len);
			}

		} catch (Exception e) {
			e.printStackTrace();
			ISOFIRData = null;
		}

		return ISOFIRData;
	}

	/**
	 * Writes an 8-bit BMP: a 14-byte file header, a 40-byte info header, a 1024-byte grey palette,
	 * then the raw pixel bytes in their stored order. For 256x400 the file size field is 1078 +
	 * 102400 = 103478.
	 */
	public static byte[] bConvertRaw2bmp(byte[] bUncompressedRawImageData) {

		byte bmpData[] = null;

		if(help) Log.d(TAG, "ConvertRaw2bmp");

		if ((bUncompressedRawImageData == null) || (bUncompressedRawImageData.length == 0)) {

			if (bUncompressedRawImageData == null)
				Log.e(TAG, "Invalid bUncompressedRawImageData ");
			else
				Log.e(TAG, "Invalid bUncompressedRawImageData Length " + bUncompressedRawImageData.length);	
			bmpData = null;

		} else {
			try {
				int len = bUncompressedRawImageData.length;
				byte[] decodedData = new byte[len];

				bmpData = new byte[len + 1078];

				final class BmpFileHeader {

					byte magic1;
					byte magic2;
					int fileSize;
					int reserved;
					int offset;

				};

				final class BmpInfoHeader {
					int size;
					int width;
					int height;
					short planes;
					short bitCount;
					int compression;
					int imageSize;
					int xPelsPerMeter;
					int yPelsPerMeter;
					int clrUsed;
					int clrImportant;

				}

				BmpFileHeader FileHeader = new BmpFileHeader();
				BmpInfoHeader InfoHeader = new BmpInfoHeader();

				System.arraycopy(bUncompressedRawImageData, 0, decodedData, 0, len);

				FileHeader.magic1 = 'B';
				FileHeader.magic2 = 'M';
				// Size of the Image Data + Palette + Headers:
				FileHeader.fileSize = (1024 + 54) + (len - 12) ;
				FileHeader.reserved = 0;
				FileHeader.offset = 1024 + 54;

				InfoHeader.size = 40;
				// Width comes from raw header bytes 4-5, little-endian.
				InfoHeader.width = ((decodedData[5] & 0xff) << 8) | (decodedData[4] & 0xff);
				InfoHeader.height = ((decodedData[3] & 0xff) << 8) | (decodedData[2] & 0xff);
				InfoHeader.planes = 1;
				InfoHeader.bitCount = decodedData[11];
				InfoHeader.compression = 0;
				InfoHeader.imageSize = 0;
				InfoHeader.xPelsPerMeter = 0;
				InfoHeader.yPelsPerMeter = 0;
				InfoHeader.clrUsed = 0;
				InfoHeader.clrImportant = 0;

				int start = 0;
				bmpData[start++] = FileHeader.magic1;
				bmpData[start++] = FileHeader.magic2;

				bmpData[start++] = (byte) (FileHeader.fileSize);
				bmpData[start++] = (byte) (FileHeader.fileSize >> 8);
				bmpData[start++] = (byte) (FileHeader.fileSize >> 16);
				bmpData[start++] = (byte) (FileHeader.fileSize >> 24);

				bmpData[start++] = (byte) (FileHeader.reserved);
				bmpData[start++] = (byte) (FileHeader.reserved);
				bmpData[start++] = (byte) (FileHeader.reserved);
				bmpData[start++] = (byte) (FileHeader.reserved);

				bmpData[start++] = (byte) (FileHeader.offset);
				bmpData[start++] = (byte) (FileHeader.offset >> 8);
				bmpData[start++] = (byte) (FileHeader.offset >> 16);
				bmpData[start++] = (byte) (FileHeader.offset >> 24);

				bmpData[start++] = (byte) (InfoHeader.size);
				bmpData[start++] = (byte) (InfoHeader.size >> 8);
				bmpData[start++] = (byte) (InfoHeader.size >> 16);
				bmpData[start++] = (byte) (InfoHeader.size >> 24);

				bmpData[start++] = (byte) (InfoHeader.width);
				bmpData[start++] = (byte) (InfoHeader.width >> 8);
				bmpData[start++] = (byte) (InfoHeader.width >> 16);
				bmpData[start++] = (byte) (InfoHeader.width >> 24);

				// Height is copied straight from raw header bytes 2-3, with the upper two bytes
				// zero. BMP readers treat a positive height as bottom-up row order.
				bmpData[start++] = decodedData[2];
				bmpData[start++] = decodedData[3];
				bmpData[start++] = 0;
				bmpData[start++] = 0;

				bmpData[start++] = (byte) (InfoHeader.planes);
				bmpData[start++] = (byte) (InfoHeader.planes >> 8);

				// Bits per pixel: 8 bit indexed colour.
				bmpData[start++] = 8;
				bmpData[start++] =0;

				bmpData[start++] = (byte) (InfoHeader.compression);
				bmpData[start++] = (byte) (InfoHeader.compression >> 8);
				bmpData[start++] = (byte) (InfoHeader.compression >> 16);
				bmpData[start++] = (byte) (InfoHeader.compression >> 24);

				bmpData[start++] = (byte) (InfoHeader.imageSize);
				bmpData[start++] = (byte) (InfoHeader.imageSize >> 8);
				bmpData[start++] = (byte) (InfoHeader.imageSize >> 16);
				bmpData[start++] = (byte) (InfoHeader.imageSize >> 24);

				bmpData[start++] = (byte) (InfoHeader.xPelsPerMeter);
				bmpData[start++] = (byte) (InfoHeader.xPelsPerMeter >> 8);
				bmpData[start++] = (byte) (InfoHeader.xPelsPerMeter >> 16);
				bmpData[start++] = (byte) (InfoHeader.xPelsPerMeter >> 24);

				bmpData[start++] = (byte) (InfoHeader.yPelsPerMeter);
				bmpData[start++] = (byte) (InfoHeader.yPelsPerMeter >> 8);
				bmpData[start++] = (byte) (InfoHeader.yPelsPerMeter >> 16);
				bmpData[start++] = (byte) (InfoHeader.yPelsPerMeter >> 24);

				bmpData[start++] = (byte) (InfoHeader.clrUsed);
				bmpData[start++] = (byte) (InfoHeader.clrUsed >> 8);
				bmpData[start++] = (byte) (InfoHeader.clrUsed >> 16);
				bmpData[start++] = (byte) (InfoHeader.clrUsed >> 24);

				bmpData[start++] = (byte) (InfoHeader.clrImportant);
				bmpData[start++] = (byte) (InfoHeader.clrImportant >> 8);
				bmpData[start++] = (byte) (InfoHeader.clrImportant >> 16);
				bmpData[start++] = (byte) (InfoHeader.clrImportant >> 24);


				// Grayscale palette.
				for(int i = 0; i<= 255; i++) {
					bmpData[start++] = (byte)i;  // Blue
					bmpData[start++] = (byte)i;  // Green
					bmpData[start++] = (byte)i;  // Red
					bmpData[start++] = (byte) 0x00;
				}


				len -=  12;
				System.arraycopy(decodedData, 12, bmpData, start, len);

			} catch (Exception e) {
				e.printStackTrace();
				bmpData = null;
			}
		}		
		return bmpData;
	}

	/**
	 * Requires exactly 256*400+12 bytes and a bitrate from 0.75 to 2.25. It strips the header,
	 * reverses the row order and encodes through WsqEncoder into a byte array. Any failed check or
	 * exception gives null.
	 */
	public static byte[] bConvertRaw2Wsq(byte[] bRAWImageData, float fBitrate, boolean blNistHdrRequired)
	{
		byte[] bWSQData = null;

		try {

			if ((bRAWImageData == null) || (bRAWImageData.length != (400 * 256) + 12))
			{	
				if (bRAWImageData == null)
					Log.e(TAG, "Invalid bRAWImageData ");	
				else
					Log.e(TAG, "Invalid bRAWImageData Length " + bRAWImageData.length);	

				bWSQData = null;
			}
			else if (!((fBitrate >= 0.75f) && (fBitrate <= 2.25f)))
			{	
				Log.e(TAG, "fBitrate out of Range [0.75 - 2.25]");	
				bWSQData = null;
			}
			else
			{		
				if(help)	Log.i(TAG, "fBitrate is in Range [0.75 - 2.25]");

				if(help) Log.i(TAG, "bConvertRAW2WSQ Raw_Len: "+bRAWImageData.length);

				if (help)
				{
					if (blNistHdrRequired)
						Log.i(TAG, "NIST Header is Required");
					else
						Log.i(TAG, "NIST Header is NOT Required");
				}

				byte data[] = new byte[bRAWImageData.length - 12];
				System.arraycopy(bRAWImageData, 12, data, 0, data.length);

				if(help) Log.e(TAG, "Creating Bitmap");
				byte ucArr[] = new byte[data.length];

				// Flip the image vertically (rows in reverse order).
				for (int i = 0, k = 399; k >= 0; k--) {
					for (int j = 0; j < 256; j++) {
						ucArr[i++] = data[j + (k * 256)];
					}
				}
				if(help)	Log.e(TAG, "Bitmap Rotated");

				RawGrayImage rawData = new RawGrayImage(ucArr, 256, 400, -1, 8, 1);

				if(help) Log.e(TAG, "Bitmap Generated.... Encoding WSQ.... ");

				ByteArrayOutputStream baos =  new ByteArrayOutputStream();

				WsqEncoder.encode(baos, rawData, fBitrate, blNistHdrRequired, "");
				bWSQData = baos.toByteArray();

				if(help)  {
					if(bWSQData != null)
						Log.e(TAG, "Error bout len ....... " + bWSQData.length);	
					else
						Log.e(TAG, "Error due to bytos.......");		
				}
			}

		} catch (Exception e) {

			if(help)  {
				Log.e(TAG, "Exception in conversion.... ");
				e.printStackTrace();
			}

			return null;
		}

		return bWSQData;
	}

	/**
	 * If bConvertWsq2Raw returns null, bConvertRaw2bmp logs it and returns null as well.
	 */
	public static byte[] bConvertWsq2Bmp(byte[] bWSQImageData) {

		byte bmpData[] = null;
		if(help)Log.d(TAG, "bConvertWSQ2BMP");
		try {
			if ((bWSQImageData == null) || (bWSQImageData.length == 0)) {

				if (bWSQImageData == null)
					Log.e(TAG, "Invalid bWSQImageData ");
				else
					Log.e(TAG, "Invalid bWSQImageData Length " + bWSQImageData.length);	

			} else {

				// Step 1 : Convert the WSQ Data to RAW Data
				byte ucRawImageData[] = bConvertWsq2Raw(bWSQImageData); 

				// Step 2: Convert the RAW Data to BMP Data
				bmpData = bConvertRaw2bmp(ucRawImageData);
			}

		} catch (Exception e) {
			bmpData = null;
		}
		return bmpData;

	}

	/**
	 * Decodes with WsqDecoder, adds the fixed header through prepareWsqData and reverses the rows
	 * again, which is the inverse of bConvertRaw2Wsq. The flip indexes a fixed 256x400 grid, so a
	 * decoded image with fewer bytes throws and the method returns null.
	 */
	public static byte[] bConvertWsq2Raw(byte[] bWSQImageData) {

		byte data[] = null;

		try {
			if(help)Log.d(TAG, "bConvertWSQ2RAW");
			if ((bWSQImageData == null) || (bWSQImageData.length == 0)) {

				if (bWSQImageData == null)
					Log.e(TAG, "Invalid bWSQImageData ");
				else
					Log.e(TAG, "Invalid bWSQImageData Length " + bWSQImageData.length);	

				data = null;


			} else {
				byte[] bOut = null;

				RawGrayImage gray = null;

				ByteArrayInputStream bis = new ByteArrayInputStream (bWSQImageData);

				gray = WsqDecoder.decode(bis);



				bOut = prepareWsqData(gray);

				if(help) Log.e(TAG, ">>>>> Len of bOut : " + bOut.length);

				// The header is held apart so that only the pixel bytes are flipped; it is then
				// put back in front.
				byte hdr[] = new byte[12];
				System.arraycopy(bOut, 0, hdr, 0, hdr.length);

				byte decodedData[] = new byte[bOut.length - 12];
				byte invertedData[] = new byte[bOut.length - 12];
				System.arraycopy(bOut, 12, decodedData, 0, decodedData.length);
				if(help)Log.e(TAG, "Copy Complete....");

				// Flip the image vertically (rows in reverse order).
				for (int i = 0, k = 399; k >= 0; k--) {
					for (int j = 0; j < 256; j++) {
						invertedData[i++] = decodedData[j + (k * 256)];
					}
				}
				if(help)Log.e(TAG, "INVERT Complete....");
				data = new byte[bOut.length];

				System.arraycopy(hdr, 0, data, 0, hdr.length);
				System.arraycopy(invertedData, 0, data, 12, invertedData.length);

				if(help)Log.e(TAG, "Hdr + Data Complete....");

			}

		} catch (Exception e) {
			data = null;
			e.printStackTrace();

		}

		return data;

	}

	/**
	 * Takes a bitmap 384 pixels wide and, after converting to RGB_565 if needed, writes a 24-bit
	 * BMP: a 54-byte header, then BGR rows from the bottom row up. For 384x400, size is 153600*3 =
	 * 460800 and the file is 460854 bytes.
	 */
	public static byte[] bGetBmpFileData(Bitmap input) { // Prepare the Bmp with the File Header

		byte[] dest = null;

		if (input == null) 
			return null;

		if(input.getWidth() != 384 ) {
			Log.e(TAG,"Invalid Input BMP Image,  Width:"+input.getWidth()+", Height:"+input.getHeight());
			return null;
		}

		try {

			Bitmap bm = null;

			if (input.getConfig() == Bitmap.Config.RGB_565) {
				bm = input;
			} else {
				bm = toRgb565(input);
			}

			int width = bm.getWidth();
			int height = bm.getHeight();
			int[] pixels = new int[width * height];
			bm.getPixels(pixels, 0, width, 0, 0, width, height);

			byte[] padding = null;
			int stride = 0;

			if (needsPadding(width)) {
				// Pads each row to a multiple of 4 pixels. Width 250 gives 250 % 4 = 2, so stride
				// 2 and 6 padding bytes.
				stride = 4 - (width % 4);
				padding = new byte[stride * 3];

				for (int i = 0; i < padding.length; i++) { // Padding at the end of a line has all bits set.
					padding[i] = (byte) 0xFF;
				}
			}

			// Pixel bytes plus the padding of every row. It fills the info header's image size
			// field, and with the 54 header bytes it fixes the ByteBuffer capacity.
			int size = pixels.length * 3 + stride * height * 3;
			int correlatedSize = size + 54;

			// 54 = FileHeader (14 bytes) + InfoHeader (40 bytes)
			ByteBuffer rgb = ByteBuffer.allocate(correlatedSize);

			rgb.put((byte) 'B'); // BM i.e. Windows Bitmap, indices: 0 & 1
			rgb.put((byte) 'M');

			// Bmp File Header: BitmapFileHeader := 14 bytes; Size 4 bytes of { Indices := 2 -> 5 }
			// complete-lengths of the header and the pixel data
			rgb.put(intToBytes(correlatedSize)); /*size of bmp file */

			rgb.put(shortToBytes ((short) 0)); // Reserved := 2bytes { Indices: 6 & 7 }
			rgb.put(shortToBytes((short) 0)); // Reserved := 2bytes { Indices: 8 & 9 }
			rgb.put(intToBytes(0x00000036)); //start position (14+40 = 54 ~ 0x36) of image data { Indices: 10 -> 13 }

			// Bmp Header: BitmapInfoHeader := 40 bytes; Size 4 bytes of { Indices := 14 -> 17 }
			byte infoHeaderSize[] = intToBytes(0x00000028);
			rgb.put(infoHeaderSize);

			byte widthBytes[] = intToBytes(width);
			rgb.put(widthBytes); // { Indices := 18 -> 21 }

			byte heightBytes []= intToBytes(height);
			rgb.put(heightBytes); // { Indices := 22 -> 25 }

			rgb.put(shortToBytes((short)1)); // Number of colour planes

			rgb.put(shortToBytes((short)24)); // Bits per pixel: 24 means 3 byte colour (bgr)

			rgb.put(intToBytes (0)); // Compression type : 0, in order to get uncompressed/ raw data.

			rgb.put(intToBytes(size)); // Size of pixel data (including padding bytes)

			rgb.put(intToBytes(0)); // Horizontal resolution

			rgb.put(intToBytes(0)); // Vertical resolution

			rgb.put(intToBytes(0)); // Number of colours in palette: 0 -> the maximum number attainable with no. of bits, 16M for 24 bpp

			rgb.put(intToBytes(0)); // Number of important colours used, or 0 when every colour is important

			// Rows are written from bottom to top.
			for (int i = height; i > 0; i--) {
				// i counts down from height, so the first row written is the bitmap's last row
				// (indices (height-1)*width onward).
				int thisRow = (i-1)*width;
				int nextRow = i*width;

				for (int j = thisRow; j < nextRow; j++) {

					rgb.put(pixelToBgr(pixels[j]));

					if (needsPadding(width)) {
						if(isPaddingRow(width, j))
							rgb.put(padding);
					}
				}
			}
			dest = rgb.array();

		} catch (Exception e) {
			e.printStackTrace();
			dest = null;
		}

		//  The newly created dest holds the file header (14 bytes), the info header (40 bytes) and the BGR rows from bottom to top.
		return dest;

	}

	/**
	 * Sizes the output from the header and lets decompressRaw fill it. Any result other than
	 * SUCCESS, or any exception, gives null.
	 */
	public static byte[] bGetUncompressedRawData(byte[] bCompressedRawData) {

		byte rawData[] = null;

		if(help) Log.d(TAG, "bGetUncompressedRawData");

		if ((bCompressedRawData == null) || (bCompressedRawData.length == 0)) {

			if (bCompressedRawData == null)
				Log.e(TAG, "Invalid bCompressedRawData ");
			else
				Log.e(TAG, "Invalid bCompressedRawData Length " + bCompressedRawData.length);
			rawData = null;

		} else {
			try {
				// A header that getUncompressedSize rejects gives a negative size. Allocating the
				// array then throws, and the catch turns that into null.
				rawData = new byte[getUncompressedSize(bCompressedRawData, bCompressedRawData.length)];
				if (decompressRaw(bCompressedRawData, bCompressedRawData.length, rawData, rawData.length) != SUCCESS)
					rawData = null;
			} catch (Exception e) {
				e.printStackTrace();
				rawData = null;
			}
		}
		return rawData;
	}


}
