package com.cynevio.api;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class Printer {
  /**
   * Barcode type codes for iPrintBarcode; sendBarcode accepts only the values 1 to 5, and each
   * type has its own length limit and character rule.
   */
  public static final byte BARCODE2OF5COMPRESSED = 1;
  public static final byte BARCODE2OF5UNCOMPRESSED = 2;
  public static final byte BARCODE3OF9COMPRESSED = 3;
  public static final byte BARCODE3OF9UNCOMPRESSED = 4;
  public static final byte BARCODEEAN13STANDARD = 5;
  /**
   * Shared by every Printer instance. startCommandTimer replaces it with a fresh Timer for each
   * command, and cancelCommandTimer cancels it and sets it back to null.
   */
  private static Timer timeoutTimer;
  /**
   * Negative status codes returned by the public methods, with PR_SUCCESS at 0. iGetBatteryStatus
   * and iIdentifyPeripherals return non-negative readings on success, so callers tell a reading
   * from a failure by its sign.
   */
  public static final int PR_BMP_FILE_NOT_FOUND = -9;
  public static final int PR_CHARACTER_NOT_SUPPORTED = -14;
  public static final int PR_DEMO_VERSION = -51;
  public static final int PR_FAIL = -1;
  /** Bold Large Font in 180 degree orientation */
  public static final byte PR_FONT180LARGEBOLD = 10;
  /** Normal Large Font in 180 degree orientation */
  public static final byte PR_FONT180LARGENORMAL = 9;
  /** Bold Small Font in 180 degree orientation */
  public static final byte PR_FONT180SMALLBOLD = 12;
  /** Normal Small Font in 180 degree orientation */
  public static final byte PR_FONT180SMALLNORMAL = 11;
  /** Bold Underline Large Font in 180 degree orientation */
  public static final byte PR_FONT180ULLARGEBOLD = 14;
  /** Normal Underline Large Font in 180 degree orientation */
  public static final byte PR_FONT180ULLARGENORMAL = 13;
  /** Bold Underline Small Font in 180 degree orientation */
  public static final byte PR_FONT180ULSMALLBOLD = 16;
  /** Normal Underline Small Font in 180 degree orientation */
  public static final byte PR_FONT180ULSMALLNORMAL = 15;
  /** Bold Large Font */
  public static final byte PR_FONTLARGEBOLD = 2;
  /** Normal Large Font */
  public static final byte PR_FONTLARGENORMAL = 1;
  /** Bold Small Font */
  public static final byte PR_FONTSMALLBOLD = 4;
  /** Normal Small Font */
  public static final byte PR_FONTSMALLNORMAL = 3;
  /** Bold Underline Large Font */
  public static final byte PR_FONTULLARGEBOLD = 6;
  /** Normal Underline Large Font */
  public static final byte PR_FONTULLARGENORMAL = 5;
  /** Bold Underline Small Font */
  public static final byte PR_FONTULSMALLBOLD = 8;
  /** Normal Underline Small Font */
  public static final byte PR_FONTULSMALLNORMAL = 7;
  public static final int PR_FONT_ORIENTATION_MISMATCH = -12;
  public static final int PR_HIGH_HEADTEMP = -4;
  public static final int PR_ILLEGAL_LIBRARY = -50;
  public static final int PR_IMPROPER_VOLTAGE = -7;
  public static final int PR_INACTIVE_PERIPHERAL = -52;
  public static final int PR_INVALID_DEVICE_ID = -53;
  public static final int PR_LIMIT_EXCEEDED = -13;
  public static final int PR_LOW_HEADTEMP = -5;
  public static final int PR_NO_DATA = -8;
  public static final int PR_NO_RESPONSE = -11;
  public static final int PR_PAPER_OUT = -2;
  public static final int PR_PARAM_ERROR = -10;
  public static final int PR_PLATEN_OPEN = -3;
  public static final int PR_SUCCESS = 0;
  private static final String TAG = "Prowess SDK 2.5.3Printer";
  /**
   * 0x8A as a signed byte. Every command and image packet built here starts with it, and
   * readBatteryStatus expects it at the head of the reply.
   */
  private static final byte commandPrefix = -118;
  private static final byte endMarker = 4;
  /**
   * The 0x04 that closes each text packet built by buildTextPacket.
   */
  private static final byte packetTerminator = 4;
  /**
   * Font state left by the last add call. fontCode is the byte sent in front of each text piece,
   * and largeFont is set true for the small-font codes, which get 42 columns, and false for the
   * large ones, which get 24.
   */
  private static byte fontCode;
  private static boolean largeFont;
  /**
   * Static, yet reassigned by every constructor call, so creating a second Printer drops anything
   * queued through the first. All entries share one orientation, which the add methods enforce by
   * comparing against the last entry.
   */
  private static Vector<PrintElement> pendingElements;
  private static final int codeSix = -6;
  /**
   * 0xC3, the second byte of every text packet, right after commandPrefix.
   */
  private static final byte binaryCommand = -61;
  private static final int maxPacketLength = 240;
  private static boolean initialized = false;
  /**
   * Read once from Setup.help when the class loads; it gates all the debug logging below.
   */
  private static volatile boolean help = Setup.help;
  /**
   * Set by the timeout task on the Timer thread and polled by the busy-wait loops, hence volatile.
   * Being static, it is shared by all instances.
   */
  private static volatile boolean timedOut = false;
  private TimerTask timeoutTask;
  byte[] rawData;
  byte[] bufferData;
  private byte[][] packetBuffer;
  /**
   * Header values filled in by readBmpHeader. width and height size the pixel loops in the
   * converters, and is24Bit picks a stride of 3 or 4 bytes per pixel.
   */
  private int signature;
  private int fileSize;
  private int dataOffset;
  private int headerSize;
  private int width;
  private int height;
  private int bitsPerPixel;
  private int imageSize;
  /**
   * Flush machinery: the reader drains the response stream, while flushTimer runs flushTask once,
   * after flushDelayMs, to stop it.
   */
  private ReaderThread flushThread;
  private Timer flushTimer;
  private TimerTask flushTask;
  byte statusByte = 0;
  /**
   * Status of the last operation, for callers of the methods that return arrays or strings. The
   * timeout task and the catch blocks in the timer and flush helpers also write PR_FAIL here.
   */
  private int returnCode = 0;
  /**
   * Index sendPackets reached before it stopped. identifyPrinter, printGraphicPackets and
   * readBatteryStatus reset it to 0.
   */
  private int packetCount = 0;
  /**
   * Milliseconds that flushJunkData lets the reader drain before the flush task stops it.
   */
  private long flushDelayMs = 200L;
  /**
   * Written by the flush task, the reader thread and flushJunkData on different threads, hence
   * volatile. True ends both the reader loop and the caller's wait.
   */
  private volatile boolean flushFinished = false;
  /**
   * Reply deadline for each command wait, in milliseconds.
   */
  private long timeoutMs = 15000L;
  private boolean is24Bit = false;
  private InputStream inputStream;
  private OutputStream outputStream;
  Setup gSetup;

  /**
   * Any null argument throws before any state is touched. The keypad flag on setup is turned off
   * here, one of the two conditions under which public methods call reinitStreams.
   */
  public Printer(Setup setup, OutputStream outSt, InputStream inSt) throws Exception {
    if (setup == null || outSt == null || inSt == null) {
      throw new Exception("Null Parameters");
    }
    inputStream = inSt;
    outputStream = outSt;
    pendingElements = new Vector<>();
    gSetup = setup;
    gSetup.setKeypadEnabled(false);
  }

  /**
   * Swaps in the streams Setup currently holds and then clears the keypad flag on Setup again.
   * Public methods call it first whenever Setup reports full features with the keypad enabled.
   */
  private void reinitStreams() {
    inputStream = gSetup.getResponseStream();
    outputStream = gSetup.getCommandStream();
    gSetup.setKeypadEnabled(false);
    if (help) {
      Log.d(TAG, "IO streams Printer re initialized");
    }
  }

  /**
   * Decides whether the peripheral may be used. A disabled printer gives PR_INACTIVE_PERIPHERAL.
   * Once isDemoActive holds, the device is reset; FULL_VERSION and DEMO_MODE then pass outright,
   * and DEVICE_LIST needs verifyDevice to succeed unless Setup is busy. If isDemoActive is false
   * or the mode matches none of these, the initial PR_ILLEGAL_LIBRARY is returned. Synchronized,
   * so two threads on one instance cannot interleave the reset and verify exchanges.
   */
  private synchronized int checkDevice() {
    int result = PR_ILLEGAL_LIBRARY;
    if (!gSetup.isPrinterMagEnabled()) {
      result = PR_INACTIVE_PERIPHERAL;
    } else if (gSetup.isDemoActive()) {
      gSetup.doDeviceReset(outputStream, inputStream);
      if (gSetup.getActivationMode() == Setup.ActivationMode.DEVICE_LIST) {
        // A busy Setup counts as success without verifying; otherwise a failed verify maps to
        // PR_INVALID_DEVICE_ID.
        result = gSetup.isBusy() ? PR_SUCCESS : gSetup.verifyDevice(null, outputStream, inputStream) == Setup.SUCCESS ? PR_SUCCESS : PR_INVALID_DEVICE_ID;
      } else if (gSetup.getActivationMode() == Setup.ActivationMode.FULL_VERSION) {
        result = PR_SUCCESS;
      } else if (gSetup.getActivationMode() == Setup.ActivationMode.DEMO_MODE) {
        result = PR_SUCCESS;
      }
    }
    return result;
  }

  /**
   * Three second pause that checkReturnCode inserts before returning any recognised printer error,
   * so those results reach the caller at least that much later.
   */
  private void waitAfterError() {
    if (help) {
      Log.d(TAG, "<<<<<<<<< Doing Delay >>>>>>>>>>");
    }
    try {
      SystemClock.sleep(3000L);
    } catch (Exception e) {
      return;
    }
    if (help) {
      Log.d(TAG, "<<<<<<<<< Done Delay >>>>>>>>>>>>");
    }
  }

  // Sends the buffered elements (180 degree fonts), one line per packet.
  private int printRotatedElements() {
    int count = 0;
    if (help) {
      Log.e(TAG, ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");
    }
    int size = pendingElements.size();
    int result;
    // An empty queue returns PR_NO_DATA without touching the streams.
    if (pendingElements.isEmpty()) {
      result = PR_NO_DATA;
    } else {
      if (help) {
        Log.d(TAG, ">>Total Elements: " + size);
      }
      try {
        // Each list entry is one printable piece: the element's font byte followed by either its
        // padded binary data or one wrapped, space-padded text piece.
        ArrayList<byte[]> list = new ArrayList<>();
        for (int n = 0; n < pendingElements.size(); n++) {
          if (help) {
            Log.d(TAG, ">>> ");
          }
          PrintElement element = pendingElements.get(n);
          byte font = element.fontCode;
          // Binary data was padded to full width when it was added, so it goes in as a single
          // piece with no wrapping.
          if (!element.isText) {
            list.add(prependByte(font, element.binaryData));
            if (help) {
              Log.d(TAG, ">>> >> > CONTINUING DUE TO BINARY DATA ");
            }
          } else {
            // The -1 limit keeps trailing empty strings, so text ending in a newline yields a
            // final empty line that wrapLine turns into a row of spaces; e.g. "A\n" gives a padded
            // "A" piece and a blank piece.
            String[] lines = element.textData.split("\n", -1);
            boolean large = element.isLarge;
            // The width and order below are chosen per element from its own flags, even though the
            // queue holds one orientation.
            boolean rotated = isRotatedFont(element.fontCode);
            if (help) {
              Log.d(TAG, "     >>> Current Font <" + HexString.bufferToHex(new byte[]{font})
                  + ">, Orientation rev: " + rotated);
            }
            if (!rotated) {
              for (int l = 0; l < lines.length; l++) {
                String[] parts;
                // isLarge holds the largeFont flag from the add call, so true selects 42 columns
                // and false selects 24.
                if (large) {
                  parts = wrapLine(lines[l], 42);
                } else {
                  parts = wrapLine(lines[l], 24);
                }
                for (int p = 0; p < parts.length; p++) {
                  byte[] packet = prependByte(font, parts[p].getBytes());
                  if (help) {
                    Log.d(TAG, ">>> >> > " + parts[p]);
                  }
                  list.add(packet);
                  if (help) {
                    Log.d(TAG, ">>> " + HexString.bufferToHex(packet));
                  }
                }
              }
            } else {
              // For 180 degree fonts, lines are walked last to first and each line's pieces last
              // to first, so the end of the text goes out first; e.g. "L1\nL2" queues the L2 piece
              // before the L1 piece.
              for (int l = lines.length - 1; l >= 0; l--) {
                String[] parts;
                if (large) {
                  parts = wrapLine(lines[l], 42);
                } else {
                  parts = wrapLine(lines[l], 24);
                }
                for (int p = parts.length - 1; p >= 0; p--) {
                  byte[] packet = prependByte(font, parts[p].getBytes());
                  if (help) {
                    Log.d(TAG, "<<< << < " + parts[p]);
                  }
                  list.add(packet);
                  if (help) {
                    Log.d(TAG, "<<< " + HexString.bufferToHex(packet));
                  }
                }
              }
            }
          }
        }
        if (help) {
          Log.d(TAG, "");
        }
        if (help) {
          Log.d(TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
        }
        if (help) {
          Log.d(TAG, "");
        }
        // Copies the pieces into an array so the grouping below can work by index.
        byte[][] packets = new byte[list.size()][];
        for (int n = 0; n < list.size(); n++) {
          packets[n] = list.get(n);
          if (help) {
            Log.d(TAG, "===>>> <" + n + ">: " + new String(packets[n], 1, packets[n].length - 1));
          }
        }
        if (help) {
          Log.e(TAG, "--------------------------------------------------------------------");
        }
        int totalLength = 0;
        for (int n = 0; n < packets.length; n++) {
          if (help) {
            Log.d(TAG, "===>>> <" + n + ">: " + new String(packets[n], 1, packets[n].length - 1));
          }
          if (help) {
            Log.d(TAG, ":::>>> Len: " + packets[n].length + " " + HexString.bufferToHex(packets[n]) + ", " + (n + 1));
          }
          totalLength += packets[n].length;
        }
        if (help) {
          Log.d(TAG, "Total Len: " + totalLength);
        }
        if (help) {
          Log.d(TAG, "");
        }
        if (help) {
          Log.d(TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
        }
        if (help) {
          Log.d(TAG, "");
        }
        // A single piece is framed into one text packet directly, without going through the
        // grouping loop.
        if (packets.length <= 1) {
          ByteBuffer buffer = new ByteBuffer();
          int length = packets.length;
          for (; count < length; count++) {
            buffer.appendBytes(packets[count]);
          }
          byte[] command = buildTextPacket(buffer.getBuffer());
          if (help) {
            Log.d(TAG, ">>>>>>>>>> " + HexString.bufferToHex(command));
          }
          return sendPackets(new byte[][]{command});
        }
        if (help) {
          Log.d(TAG, ":::>>> Multiple Packets: " + packets.length + " Total Length: " + totalLength);
        }
        // The group size is one piece per packet, so quotient equals the piece count, remainder is
        // 0 and limit is the piece count; e.g. 3 pieces give 3 packets.
        int quotient = packets.length / 1;
        int remainder = packets.length % 1;
        int limit;
        if (remainder > 0) {
          limit = quotient + 1;
        } else {
          limit = quotient;
        }
        if (help) {
          Log.d(TAG, ":::>>> q:" + quotient + ", r:" + remainder + ", lim:" + limit);
        }
        // grouped receives one framed packet per group. buffer accumulates the raw pieces of the
        // group being built and starts out holding piece 0.
        byte[][] grouped = new byte[limit][];
        ByteBuffer buffer = new ByteBuffer();
        buffer.appendBytes(packets[0]);
        String trace = "";
        int groupIndex = 0;
        int index = 0;
        // Index 0 is already in buffer, so the first pass only advances. After that, an index that
        // is a multiple of the group size first closes the buffer as a finished packet, then the
        // piece at that index is appended, and the last index closes the final group.
        do {
          if (index == 0) {
            index++;
          } else {
            trace = trace.concat(String.format(" i:%3d", Integer.valueOf(index)));
            int next;
            // With a group size of 1 this holds for every index from 1 on, so each earlier piece
            // becomes its own packet before the next one is appended.
            if (index % 1 == 0) {
              next = groupIndex + 1;
              grouped[groupIndex] = buffer.getBuffer();
              String detail = trace.concat(String.format(" >r:%2d Len: %d\n", Integer.valueOf(remainder),
                  Integer.valueOf(grouped[next - 1].length)));
              String content = "<" + new String(grouped[next - 1]) + ">";
              count += grouped[next - 1].length;
              // The group is framed only after its unframed length has been added to count, which
              // is used solely for logging.
              grouped[next - 1] = buildTextPacket(grouped[next - 1]);
              if (help) {
                Log.d(TAG, ">> " + detail + ", cmdLen: " + grouped[next - 1].length);
              }
              if (help) {
                Log.i(TAG, ">> " + content);
              }
              trace = "";
              buffer = new ByteBuffer();
            } else {
              next = groupIndex;
            }
            buffer.appendBytes(packets[index]);
            // The last piece always closes the final group, so nothing is left in buffer after the
            // loop.
            if (index == packets.length - 1) {
              groupIndex = next + 1;
              grouped[next] = buffer.getBuffer();
              String detail = trace.concat(String.format(" >r:%2d Len: %d\n", Integer.valueOf(remainder),
                  Integer.valueOf(grouped[groupIndex - 1].length)));
              String content = "<" + new String(grouped[groupIndex - 1]) + ">";
              count += grouped[groupIndex - 1].length;
              grouped[groupIndex - 1] = buildTextPacket(grouped[groupIndex - 1]);
              if (help) {
                Log.d(TAG, ">> " + detail + ", cmdLen: " + grouped[groupIndex - 1].length);
              }
              if (help) {
                Log.i(TAG, ">> " + content);
              }
              trace = "";
              buffer = new ByteBuffer();
            } else {
              groupIndex = next;
            }
            index++;
          }
        } while (index < packets.length);
        // groupIndex equal to limit means every slot of grouped was filled. The outcome is only
        // logged, and the packets are sent either way.
        if (groupIndex == limit) {
          if (help) {
            Log.d(TAG, ":::>>> Total Now: " + count);
          }
          if (help) {
            Log.d(TAG, ":::>>> Everthing looks ok....! " + groupIndex);
          }
        } else if (help) {
          Log.d(TAG, ":::>>> Everthing NOT ok....! " + groupIndex);
        }
        // sendPackets stops at the first packet the printer does not acknowledge with 0x80.
        return sendPackets(grouped);
      } catch (Exception e) {
        e.printStackTrace();
        result = 10;
      }
    }
    return result;
  }

  // Sends the buffered elements (normal orientation), four lines per packet.
  private int printElements() {
    int count = 0;
    if (help) {
      Log.e(TAG, ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");
    }
    int size = pendingElements.size();
    int result;
    // An empty queue gives PR_NO_DATA without touching the streams.
    if (pendingElements.isEmpty()) {
      result = PR_NO_DATA;
    } else {
      if (help) {
        Log.d(TAG, ">>Total Elements: " + size);
      }
      try {
        // Pieces are built exactly as in printRotatedElements: a font byte plus either padded
        // binary data or one wrapped text piece. Only the grouping below differs.
        ArrayList<byte[]> list = new ArrayList<>();
        for (int n = 0; n < pendingElements.size(); n++) {
          if (help) {
            Log.d(TAG, ">>> ");
          }
          PrintElement element = pendingElements.get(n);
          byte font = element.fontCode;
          if (!element.isText) {
            list.add(prependByte(font, element.binaryData));
            if (help) {
              Log.d(TAG, ">>> >> > CONTINUING DUE TO BINARY DATA ");
            }
          } else {
            String[] lines = element.textData.split("\n", -1);
            boolean large = element.isLarge;
            boolean rotated = isRotatedFont(element.fontCode);
            if (help) {
              Log.d(TAG, "     >>> Current Font <" + HexString.bufferToHex(new byte[]{font})
                  + ">, Orientation rev: " + rotated);
            }
            if (!rotated) {
              for (int l = 0; l < lines.length; l++) {
                String[] parts;
                if (large) {
                  parts = wrapLine(lines[l], 42);
                } else {
                  parts = wrapLine(lines[l], 24);
                }
                for (int p = 0; p < parts.length; p++) {
                  byte[] packet = prependByte(font, parts[p].getBytes());
                  if (help) {
                    Log.d(TAG, ">>> >> > " + parts[p]);
                  }
                  list.add(packet);
                  if (help) {
                    Log.d(TAG, ">>> " + HexString.bufferToHex(packet));
                  }
                }
              }
            } else {
              for (int l = lines.length - 1; l >= 0; l--) {
                String[] parts;
                if (large) {
                  parts = wrapLine(lines[l], 42);
                } else {
                  parts = wrapLine(lines[l], 24);
                }
                for (int p = parts.length - 1; p >= 0; p--) {
                  byte[] packet = prependByte(font, parts[p].getBytes());
                  if (help) {
                    Log.d(TAG, "<<< << < " + parts[p]);
                  }
                  list.add(packet);
                  if (help) {
                    Log.d(TAG, "<<< " + HexString.bufferToHex(packet));
                  }
                }
              }
            }
          }
        }
        if (help) {
          Log.d(TAG, "");
        }
        if (help) {
          Log.d(TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
        }
        if (help) {
          Log.d(TAG, "");
        }
        byte[][] packets = new byte[list.size()][];
        for (int n = 0; n < list.size(); n++) {
          packets[n] = list.get(n);
          if (help) {
            Log.d(TAG, "===>>> <" + n + ">: " + new String(packets[n], 1, packets[n].length - 1));
          }
        }
        if (help) {
          Log.e(TAG, "--------------------------------------------------------------------");
        }
        int totalLength = 0;
        for (int n = 0; n < packets.length; n++) {
          if (help) {
            Log.d(TAG, "===>>> <" + n + ">: " + new String(packets[n], 1, packets[n].length - 1));
          }
          if (help) {
            Log.d(TAG, ":::>>> Len: " + packets[n].length + " " + HexString.bufferToHex(packets[n]) + ", " + (n + 1));
          }
          totalLength += packets[n].length;
        }
        if (help) {
          Log.d(TAG, "Total Len: " + totalLength);
        }
        if (help) {
          Log.d(TAG, "");
        }
        if (help) {
          Log.d(TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
        }
        if (help) {
          Log.d(TAG, "");
        }
        // Up to four pieces fit in one packet, so short jobs go out as a single text command.
        if (packets.length <= 4) {
          ByteBuffer buffer = new ByteBuffer();
          int length = packets.length;
          for (; count < length; count++) {
            buffer.appendBytes(packets[count]);
          }
          byte[] command = buildTextPacket(buffer.getBuffer());
          if (help) {
            Log.d(TAG, ">>>>>>>>>> " + HexString.bufferToHex(command));
          }
          return sendPackets(new byte[][]{command});
        }
        if (help) {
          Log.d(TAG, ":::>>> Multiple Packets: " + packets.length + " Total Length: " + totalLength);
        }
        // Four pieces per packet, so limit is the piece count divided by four, rounded up; e.g. 10
        // pieces give quotient 2, remainder 2 and limit 3, for groups of 4, 4 and 2.
        int quotient = packets.length / 4;
        int remainder = packets.length % 4;
        int limit;
        if (remainder > 0) {
          limit = quotient + 1;
        } else {
          limit = quotient;
        }
        if (help) {
          Log.d(TAG, ":::>>> q:" + quotient + ", r:" + remainder + ", lim:" + limit);
        }
        byte[][] grouped = new byte[limit][];
        ByteBuffer buffer = new ByteBuffer();
        // Piece 0 seeds the first group, so the loop below starts appending at index 1.
        buffer.appendBytes(packets[0]);
        String trace = "";
        int groupIndex = 0;
        int index = 0;
        do {
          if (index == 0) {
            index++;
          } else {
            trace = trace.concat(String.format(" i:%3d", Integer.valueOf(index)));
            int next;
            // Indexes 4, 8, 12 and so on close the group holding the previous four pieces before
            // their own piece is appended. Trace for 6 pieces: 0 to 3 collect; index 4 closes
            // group 0 and starts group 1 with piece 4; index 5 is the last and closes group 1 with
            // pieces 4 and 5.
            if (index % 4 == 0) {
              next = groupIndex + 1;
              grouped[groupIndex] = buffer.getBuffer();
              String detail = trace.concat(String.format(" >r:%2d Len: %d\n", Integer.valueOf(remainder),
                  Integer.valueOf(grouped[next - 1].length)));
              String content = "<" + new String(grouped[next - 1]) + ">";
              count += grouped[next - 1].length;
              grouped[next - 1] = buildTextPacket(grouped[next - 1]);
              if (help) {
                Log.d(TAG, ">> " + detail + ", cmdLen: " + grouped[next - 1].length);
              }
              if (help) {
                Log.i(TAG, ">> " + content);
              }
              trace = "";
              buffer = new ByteBuffer();
            } else {
              next = groupIndex;
            }
            buffer.appendBytes(packets[index]);
            // The last index always closes the current group, so a leftover of 1 to 3 pieces still
            // becomes its own packet.
            if (index == packets.length - 1) {
              groupIndex = next + 1;
              grouped[next] = buffer.getBuffer();
              String detail = trace.concat(String.format(" >r:%2d Len: %d\n", Integer.valueOf(remainder),
                  Integer.valueOf(grouped[groupIndex - 1].length)));
              String content = "<" + new String(grouped[groupIndex - 1]) + ">";
              count += grouped[groupIndex - 1].length;
              grouped[groupIndex - 1] = buildTextPacket(grouped[groupIndex - 1]);
              if (help) {
                Log.d(TAG, ">> " + detail + ", cmdLen: " + grouped[groupIndex - 1].length);
              }
              if (help) {
                Log.i(TAG, ">> " + content);
              }
              trace = "";
              buffer = new ByteBuffer();
            } else {
              groupIndex = next;
            }
            index++;
          }
        } while (index < packets.length);
        // Only logged; a mismatch between groupIndex and limit does not stop the send.
        if (groupIndex == limit) {
          if (help) {
            Log.d(TAG, ":::>>> Total Now: " + count);
          }
          if (help) {
            Log.d(TAG, ":::>>> Everthing looks ok....! " + groupIndex);
          }
        } else if (help) {
          Log.d(TAG, ":::>>> Everthing NOT ok....! " + groupIndex);
        }
        // Every grouped entry is already framed, and sendPackets stops at the first one the
        // printer does not acknowledge with 0x80.
        return sendPackets(grouped);
      } catch (Exception e) {
        e.printStackTrace();
        result = 10;
      }
    }
    return result;
  }

  // Greyscale print: converts the 384 pixel wide bitmap with a 3x3 ordered dither and sends it.
  private int ditherAndPrint(File file, OutputStream stream, InputStream bmpStream) {
    int[] rgb = new int[4];
    int result;
    try {
      int[] packed = new int[width * height / 8];
      if (help) {
        Log.d(TAG, "Width: " + width + ", Height: " + height);
      }
      // readBmpHeader already rejects other widths, so this check only repeats that rule; failing
      // it logs and returns PR_BMP_FILE_NOT_FOUND.
      if (width == 384) {
        // Pixel stride: 3 bytes for 24 bit data, and 4 for 32 bit data, where the fourth byte is
        // skipped.
        int bytesPerPixel = is24Bit ? 3 : 4;
        if (help) {
          Log.d(TAG, ">>>>>>>> AFTER new size.....< 2 >....!");
        }
        byte[] readBuffer = new byte[8192];
        if (help) {
          Log.d(TAG, ">>>>>>>> AFTER new size.....< 2a >....!");
        }
        ByteBuffer buffer = new ByteBuffer();
        int read;
        // Everything left in the stream after readBmpHeader, which stops at dataOffset, is taken
        // as pixel data.
        while ((read = bmpStream.read(readBuffer)) >= 0) {
          buffer.appendBytes(readBuffer, read);
        }
        // At 384 pixels a 24 bit row is 1152 bytes and a 32 bit row 1536 bytes, both multiples of
        // four, so BMP rows carry no padding and pixels can be read back to back.
        byte[] rawBmpData = buffer.getBuffer();
        if (help) {
          Log.d(TAG, ">>>>>>>> AFTER new size.....< 2b >....!");
        }
        int[] gray = new int[width * height];
        int offset = 0;
        // Each pixel's grey level is the midpoint of its largest and smallest channel byte, so the
        // order of the three bytes does not matter; e.g. bytes 200, 100, 50 give (200 + 50) / 2 =
        // 125.
        for (int p = 0; p < width * height; p++) {
          rgb[0] = rawBmpData[offset];
          rgb[1] = rawBmpData[offset + 1];
          rgb[2] = rawBmpData[offset + 2];
          offset += bytesPerPixel;
          int level = midOfThree(rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff);
          if (level < 0) {
            level = 0;
          }
          if (level > 255) {
            level = 255;
          }
          gray[p] = level;
        }
        if (help) {
          Log.e(TAG, "Dither Relative Pixel Idea....! " + gray.length);
        }
        int[] dithered;
        try {
          // Height is rounded up to a multiple of 3 so the padded array can be read in whole 3 row
          // bands; e.g. a height of 100 becomes 102, and the two extra rows stay 0.
          int paddedHeight = height;
          if (height % 3 != 0) {
            paddedHeight += 3 - height % 3;
          }
          int[] padded = new int[paddedHeight * 384];
          // Each output row is 48 bytes: 384 pixels at one bit each.
          dithered = new int[paddedHeight * 48];
          System.arraycopy(gray, 0, padded, 0, gray.length);
          ByteBuffer allLines = new ByteBuffer();
          int pos = 0;
          // Only height / 3 full bands are converted. For a height of 100, the 33 bands cover rows
          // 0 to 98, and the rest of dithered stays zero, printing no dots.
          for (int band = 0; band < height / 3; band++) {
            ByteBuffer line1 = new ByteBuffer();
            ByteBuffer line2 = new ByteBuffer();
            ByteBuffer line3 = new ByteBuffer();
            int bits1 = 0;
            int bits2 = 0;
            int bits3 = 0;
            int bitCount = 0;
            // Walks the band three columns at a time. pos points at the first pixel of the current
            // 3x3 block, and the next two array rows start at pos + 384 and pos + 768.
            for (int x = 0; x < width; x += 3) {
              // bucketIndex maps each grey level to a bucket from 0 to 9, darkest first.
              int level0 = bucketIndex(padded[pos]);
              int level1 = bucketIndex(padded[pos + 1]);
              int level2 = bucketIndex(padded[pos + 2]);
              int level3 = bucketIndex(padded[pos + 384]);
              int level4 = bucketIndex(padded[pos + 385]);
              int level5 = bucketIndex(padded[pos + 386]);
              int level6 = bucketIndex(padded[pos + 768]);
              int level7 = bucketIndex(padded[pos + 769]);
              int level8 = bucketIndex(padded[pos + 770]);
              pos += 3;
              // Returns the three rows of the block, each holding its three bits in bits 23 to 21;
              // a set bit means a dot.
              int[] rows = packDitherRows(level0, level1, level2, level3, level4, level5, level6, level7, level8);
              int row1 = rows[0];
              int row2 = rows[1];
              int row3 = rows[2];
              // bitCount steps 0, 3, ..., 21, so each triple is shifted right into the next free
              // three bits of a 24 bit accumulator; e.g. the third triple shifts by 6 into bits 17
              // to 15.
              int shift = bitCount % 24;
              switch (shift) {
                case 0:
                case 3:
                case 6:
                case 9:
                case 12:
                case 15:
                case 18:
                case 21:
                  bits1 |= row1 >> shift;
                  bits2 |= row2 >> shift;
                  bits3 |= row3 >> shift;
                  break;
                default:
                  break;
              }
              bitCount += 3;
              // Eight triples fill 24 bits, which go out as three bytes per line, high byte first.
              // The 128 triples of a 384 pixel row make 16 such flushes, 48 bytes per line.
              if (bitCount == 24) {
                line1.appendByte((byte) (bits1 >> 16 & 0xff));
                line2.appendByte((byte) (bits2 >> 16 & 0xff));
                line3.appendByte((byte) (bits3 >> 16 & 0xff));
                line1.appendByte((byte) (bits1 >> 8 & 0xff));
                line2.appendByte((byte) (bits2 >> 8 & 0xff));
                line3.appendByte((byte) (bits3 >> 8 & 0xff));
                line1.appendByte((byte) (bits1 & 0xff));
                line2.appendByte((byte) (bits2 & 0xff));
                line3.appendByte((byte) (bits3 & 0xff));
                bitCount = 0;
                bits1 = 0;
                bits2 = 0;
                bits3 = 0;
              }
            }
            // The triple loop has already advanced pos by one full row of 384, so adding 768 skips
            // the two further rows this band consumed.
            pos += 768;
            byte[] line1Bytes = line1.getBuffer();
            byte[] line2Bytes = line2.getBuffer();
            byte[] line3Bytes = line3.getBuffer();
            if (help) {
              Log.d(TAG, "DITHER bLine1 = :" + line1Bytes.length);
              Log.d(TAG, "DITHER bLine2 = :" + line2Bytes.length);
              Log.d(TAG, "DITHER bLine3 = :" + line3Bytes.length);
            }
            // Each band appends its three lines in row order, 144 bytes per band.
            allLines.appendBytes(line1Bytes);
            allLines.appendBytes(line2Bytes);
            allLines.appendBytes(line3Bytes);
          }
          byte[] lineBytes = allLines.getBuffer();
          if (help) {
            Log.d(TAG, "DITHER Ends.... : " + lineBytes.length + ", LenExp: " + dithered.length);
          }
          // Copies the packed bytes, masked to 0 to 255, into the int array that sendFinalPacket
          // takes.
          for (int n = 0; n < lineBytes.length; n++) {
            dithered[n] = lineBytes[n] & 0xff;
          }
        } catch (Exception e) {
          if (help) {
            Log.e(TAG, "DIETHER RELATIVE IDEA FAILED....!");
            e.printStackTrace();
          }
          return PR_FAIL;
        }
        if (bmpStream != null) {
          try {
            bmpStream.close();
          } catch (Exception e) {
          }
        }
        // dithered is sized paddedHeight * 48, so this remainder is 0 whenever the array was
        // built.
        int remainder = dithered.length % 48;
        if (help) {
          Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
        }
        if (help) {
          Log.e(TAG, "infoWidth : " + width + ", infoHeight : " + height);
        }
        if (help) {
          Log.e(TAG, "The bmpbuffer after decoding - Length: " + dithered.length + ", is multiple of 48....> "
              + remainder);
        }
        if (help) {
          Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
        }
        if (remainder != 0) {
          return PR_BMP_FILE_NOT_FOUND;
        }
        byte[] charSet = new byte[dithered.length];
        byte[] resultSet = new byte[dithered.length];
        for (int n = 0; n < dithered.length; n++) {
          charSet[n] = (byte) (dithered[n] & 0xff);
        }
        if (help) {
          Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
        }
        // sendFinalPacket reads only rows 0 to height - 1 of dithered, so the padding rows past
        // height are never sent.
        return sendFinalPacket(dithered, stream);
      }
      Log.e(TAG, "Size not Supported  Width: " + width + ", Height: " + height);
      result = PR_BMP_FILE_NOT_FOUND;
    } catch (Exception e) {
      e.printStackTrace();
      result = PR_FAIL;
    }
    return result;
  }

  /**
   * Order matters: readBmpHeader must leave bmpStream at the pixel data before either converter
   * reads it, and stale input is flushed before any packet is written. A rejected header has
   * already closed the stream and gives PR_BMP_FILE_NOT_FOUND. isEnhance true takes the dither
   * path, false the threshold path.
   */
  private int convertAndPrint(OutputStream stream, File file, InputStream bmpStream, boolean isEnhance) {
    int result;
    if (!readBmpHeader(file, bmpStream)) {
      result = PR_BMP_FILE_NOT_FOUND;
    } else {
      flushJunkData();
      if (isEnhance) {
        if (help) {
          Log.e(TAG, "<<<<<<<<<< NEW DITHERING GREYSCALE WAY 1 >>>>>>>>>>>>");
        }
        result = ditherAndPrint(null, stream, bmpStream);
      } else {
        if (help) {
          Log.e(TAG, "<<<<<<<<<< OLD IMAGE PRINT WAY 2>>>>>>>>>>>>");
        }
        result = convertAndPrintImage(stream, bmpStream);
      }
      if (help) {
        Log.d(TAG, "Conv And Print Value reg" + result);
      }
    }
    return result;
  }

  /**
   * Sends the identity command and returns byte 4 of the reply as 0 to 255, or PR_NO_RESPONSE
   * after timeoutMs without input. It does not flush stale input first, so leftover bytes are read
   * as the reply. A reply shorter than five bytes leaves that slot at its initial zero, so the
   * result is 0.
   */
  private int identifyPrinter(OutputStream oS, InputStream iS) {
    int result = PR_FAIL;
    packetCount = 0;
    if (help) {
      Log.d("inside", "identity command");
    }
    byte[] response = new byte[10];
    byte[] command = {-118, -51, -107, 4};
    if (iS != null && oS != null) {
      timedOut = false;
      try {
        oS.flush();
        if (help) {
          Log.d(TAG, "inside1 identity command1");
        }
        startCommandTimer();
        SystemClock.sleep(50L);
        oS.write(command);
        SystemClock.sleep(500L);
        // Locking the stream keeps a flush ReaderThread, which takes the same lock when iS is the
        // instance's input stream, from reading between the check and the read. The loop spins
        // without sleeping until a byte arrives or the timer sets timedOut.
        synchronized (iS) {
          do {
            if (timedOut) {
              returnCode = PR_FAIL;
              cancelCommandTimer();
              return PR_NO_RESPONSE;
            }
          } while (iS.available() <= 0);
          cancelCommandTimer();
          iS.read(response);
        }
        if (help) {
          Log.d("response of", "identity command" + HexString.bufferToHex(response));
        }
      } catch (IOException e) {
        if (help) {
          Log.d(TAG, "Exception Generated...!");
        }
        return result;
      }
      result = response[4] & 0xff;
      if (help) {
        Log.d(TAG, "Response of identity command : " + Integer.toHexString(result));
      }
    } else {
      result = PR_PARAM_ERROR;
    }
    return result;
  }

  /**
   * Checks length and characters per barcode type, then sends one command built from hex text: a
   * head chosen by the type, the data's hex and a trailing 04. Over-length data returns
   * PR_LIMIT_EXCEEDED, wrong characters PR_CHARACTER_NOT_SUPPORTED, and null or empty data or an
   * out-of-range type PR_PARAM_ERROR. Otherwise the single reply byte goes through
   * checkReturnCode.
   */
  private int sendBarcode(OutputStream oS, InputStream iS, byte bBarcodeType, String stBarcodeData) {
    int result = PR_LIMIT_EXCEEDED;
    byte[] response = new byte[1];
    if (iS != null && oS != null && stBarcodeData != null && stBarcodeData.length() != 0) {
      // Types 1 and 3 allow 25 characters; types 2, 4 and 5 allow 12. Types 1, 2 and 5 take digits
      // only, while types 3 and 4 take the set isPrintableBytes checks; e.g. "AB-12" passes for
      // type 3 and fails for type 1.
      if (bBarcodeType > 0 && bBarcodeType <= 5) {
        // Stale input is drained before the per-type checks, so even data that is then rejected
        // costs the full flush delay.
        flushJunkData();
        timedOut = false;
        byte[] command;
        if (bBarcodeType == BARCODE2OF5COMPRESSED) {
          if (stBarcodeData.length() > 25) {
            return result;
          }
          if (!isDigitsUpTo(stBarcodeData, 25)) {
            return PR_CHARACTER_NOT_SUPPORTED;
          }
          command = HexString.hexToBuffer("8AC492" + HexString.stringToHex(stBarcodeData) + "04");
          if (help) {
            Log.d(TAG, "Barcode print 1 command :\n" + HexString.bufferToHex(command));
          }
        } else if (bBarcodeType == BARCODE2OF5UNCOMPRESSED) {
          if (stBarcodeData.length() > 12) {
            return result;
          }
          if (!isDigitsUpTo(stBarcodeData, 12)) {
            return PR_CHARACTER_NOT_SUPPORTED;
          }
          command = HexString.hexToBuffer("8AC493" + HexString.stringToHex(stBarcodeData) + "04");
          if (help) {
            Log.d(TAG, "Barcode print 2 command :\n" + HexString.bufferToHex(command));
          }
        } else if (bBarcodeType == BARCODE3OF9COMPRESSED) {
          if (stBarcodeData.length() > 25) {
            return result;
          }
          if (!isPrintableBytes(stBarcodeData.getBytes())) {
            return PR_CHARACTER_NOT_SUPPORTED;
          }
          command = HexString.hexToBuffer("8AC490" + HexString.stringToHex(stBarcodeData) + "04");
          if (help) {
            Log.d(TAG, "Barcode print 3 command :\n" + HexString.bufferToHex(command));
          }
        } else if (bBarcodeType == BARCODE3OF9UNCOMPRESSED) {
          if (stBarcodeData.length() > 12) {
            return result;
          }
          if (!isPrintableBytes(stBarcodeData.getBytes())) {
            return PR_CHARACTER_NOT_SUPPORTED;
          }
          command = HexString.hexToBuffer("8AC491" + HexString.stringToHex(stBarcodeData) + "04");
          if (help) {
            Log.d(TAG, "Barcode print 4 command :\n" + HexString.bufferToHex(command));
          }
        } else {
          if (bBarcodeType != 5) {
            return PR_PARAM_ERROR;
          }
          if (stBarcodeData.length() > 12) {
            return result;
          }
          if (!isDigitsUpTo(stBarcodeData, 12)) {
            return PR_CHARACTER_NOT_SUPPORTED;
          }
          command = HexString.hexToBuffer("8AC494" + HexString.stringToHex(stBarcodeData) + "04");
          if (help) {
            Log.d(TAG, "Barcode print 5 command :\n" + HexString.bufferToHex(command));
          }
        }
        try {
          startCommandTimer();
          oS.flush();
          oS.write(command);
          SystemClock.sleep(500L);
          synchronized (iS) {
            do {
              if (timedOut) {
                returnCode = PR_FAIL;
                cancelCommandTimer();
                return PR_NO_RESPONSE;
              }
            } while (iS.available() <= 0);
            cancelCommandTimer();
            iS.read(response);
          }
          if (help) {
            Log.d(TAG, "barcode print success" + HexString.bufferToHex(response));
          }
        } catch (IOException e) {
          if (help) {
            Log.d(TAG, "Exception Generated...!");
          }
          e.printStackTrace();
        }
        // If the write or the read threw, response still holds its initial 0, which
        // checkReturnCode maps to PR_FAIL.
        result = checkReturnCode(response[0]);
      } else {
        result = PR_PARAM_ERROR;
      }
    } else {
      result = PR_PARAM_ERROR;
    }
    return result;
  }

  /**
   * Sends prebuilt image packets from bGetBmpPackets one at a time, waiting for each reply before
   * the next. It stops at the first reply whose first byte is not 0x80 and maps the last reply
   * through checkReturnCode. A timeout returns PR_NO_RESPONSE without sending the rest. An empty
   * array sends nothing and, with response still zero, gives PR_FAIL.
   */
  private int printGraphicPackets(OutputStream oS, InputStream iS, byte[][] imgPackets) {
    int result = PR_NO_RESPONSE;
    packetCount = 0;
    byte[] response = new byte[10];
    if (iS != null && oS != null && imgPackets != null) {
      try {
        flushJunkData();
        for (int n = 0; n < imgPackets.length; n++) {
          timedOut = false;
          oS.flush();
          startCommandTimer();
          oS.write(imgPackets[n]);
          synchronized (iS) {
            do {
              if (timedOut) {
                returnCode = PR_NO_RESPONSE;
                cancelCommandTimer();
                return result;
              }
            } while (iS.available() <= 0);
            cancelCommandTimer();
            // Waits 100 ms after the first byte shows up, so more of the reply is buffered before
            // the single read.
            SystemClock.sleep(100L);
            iS.read(response);
          }
          if (response[0] != -128) {
            break;
          }
        }
        if (help) {
          Log.d(TAG, "Graphics print success" + HexString.bufferToHex(response));
        }
      } catch (IOException e) {
        if (help) {
          Log.d(TAG, "Exception Generated...!");
        }
        e.printStackTrace();
      }
      result = checkReturnCode(response[0]);
    } else {
      result = PR_PARAM_ERROR;
    }
    return result;
  }

  /**
   * Writes one packet to oS, but waits on and reads from the instance's inputStream rather than a
   * parameter. The first reply byte decides the result; a failed write or read leaves it 0, which
   * gives PR_FAIL.
   */
  private int sendPacket(OutputStream oS, byte[] dataPacket) {
    byte[] response = new byte[10];
    timedOut = false;
    try {
      oS.flush();
      startCommandTimer();
      oS.write(dataPacket);
      SystemClock.sleep(5L);
      InputStream stream = this.inputStream;
      synchronized (stream) {
        do {
          if (timedOut) {
            cancelCommandTimer();
            return PR_NO_RESPONSE;
          }
        } while (this.inputStream.available() <= 0);
        cancelCommandTimer();
        this.inputStream.read(response);
      }
      if (help) {
        Log.d(TAG, "SendPrinterPackets Success" + HexString.bufferToHex(response));
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return checkReturnCode(response[0]);
  }

  /**
   * XOR of the first length entries. Entries past length are ignored, and a length of 0 gives 0.
   */
  private int xorChecksum(int[] tempArray, int length) {
    int checksum = 0;
    for (int n = 0; n < length; n++) {
      checksum ^= tempArray[n];
    }
    return checksum;
  }

  // Compresses the packed image row by row and sends each filled packet as soon as it is ready.
  private int sendFinalPacket(int[] imageData, OutputStream oS) {
    if (help) {
      Log.d(TAG, "~~~~~~~~~~finalPacketFn~~~~~~~~~~");
    }
    // Every packet this method sends starts with these three bytes, followed by the data length
    // placed in header[3] when the packet is closed.
    int[] header = new int[4];
    header[0] = 138;
    header[1] = 198;
    header[2] = 148;
    int[] checksum = new int[2];
    // pixelRow holds one 48 byte image row and literal the bytes not worth a run token. outArray
    // builds the encoded row with slot 0 kept for a repeat count, latestRow keeps the previous
    // encoded row with its count, and compressedArray collects the records of the packet being
    // filled.
    int[] pixelRow = new int[48];
    int[] literal = new int[48];
    int[] latestRow = new int[290];
    int[] outArray = new int[290];
    int totalPktCnt = 0;
    int[] compressedArray = new int[290];
    int packetNo = 1;
    int latestLength = 0;
    int result;
    // Rows go from height - 1 down to 0. In a bottom-up BMP, the usual layout for a positive
    // height, this sends the top of the picture first.
    for (int row = height - 1; row >= 0; row--) {
      byte[] headerPart = null;
      byte[] dataPart = null;
      byte[] checksumPart = null;
      for (int k = 0; k < width / 8; k++) {
        pixelRow[k] = imageData[width / 8 * row + k];
      }
      // Per-row encoder state: 0 at the row start, 1 inside a run of 0x00 bytes, 2 inside a run of
      // 0xFF bytes, 3 inside literal bytes. zeroRun and ffRun count the current run, and
      // literalLength the pending literal bytes.
      int zeroRun = 0;
      int ffRun = 0;
      int literalLength = 0;
      int state = 0;
      int outLength = 1;
      // Long runs of 0x00 or 0xFF become two-byte tokens: 94 and a count for zeros, 64 and a count
      // for 0xFF. Other bytes, and short runs next to them, gather into a literal written as 36,
      // its length and the bytes; e.g. an all-zero row encodes as 94, 48 and the closing 37.
      for (int k = 0; k < width / 8; k++) {
        int value = pixelRow[k];
        if (value == 0) {
          if (state == 0) {
            literalLength = 0;
            zeroRun = 1;
            ffRun = 0;
          } else if (state == 1) {
            // A third zero after a pending literal flushes that literal and lets the run continue,
            // since the zeros can now become a run token.
            if (literalLength != 0 && zeroRun == 2) {
              zeroRun++;
              outArray[outLength++] = 36;
              outArray[outLength++] = literalLength;
              for (int n = 0; n < literalLength; n++) {
                outArray[outLength++] = literal[n];
              }
              literalLength = 0;
              ffRun = 0;
            } else {
              zeroRun++;
            }
          } else if (state == 2) {
            if (literalLength != 0) {
              // A 0xFF run longer than three after a literal gets its own token; a shorter one is
              // folded into the literal as plain 255 bytes.
              if (ffRun > 3) {
                outArray[outLength++] = 36;
                outArray[outLength++] = literalLength;
                for (int n = 0; n < literalLength; n++) {
                  outArray[outLength++] = literal[n];
                }
                literalLength = 0;
                outArray[outLength++] = 64;
                outArray[outLength++] = ffRun;
                ffRun = 0;
                zeroRun = 1;
              } else {
                for (int n = 0; n < ffRun; n++) {
                  literal[literalLength + n] = 255;
                }
                literalLength += ffRun;
                ffRun = 0;
                zeroRun = 1;
              }
            } else if (ffRun < 3) {
              zeroRun = 1;
              literal[0] = 255;
              literal[1] = 255;
              literalLength = ffRun;
              ffRun = 0;
            } else {
              outArray[outLength++] = 64;
              outArray[outLength++] = ffRun;
              zeroRun = 1;
              ffRun = 0;
            }
          } else {
            zeroRun = 1;
          }
          state = 1;
        } else if (value == 255) {
          if (state == 0) {
            literalLength = 0;
            ffRun = 1;
            zeroRun = 0;
          } else if (state == 2) {
            // Mirror of the zero case: a third 0xFF after a pending literal flushes the literal
            // and lets the 0xFF run continue.
            if (literalLength != 0 && ffRun == 2) {
              ffRun++;
              outArray[outLength++] = 36;
              outArray[outLength++] = literalLength;
              for (int n = 0; n < literalLength; n++) {
                outArray[outLength++] = literal[n];
              }
              literalLength = 0;
              zeroRun = 0;
            } else {
              ffRun++;
            }
          } else if (state == 1) {
            if (literalLength != 0) {
              // Mirror of the 0xFF case: a zero run longer than three after a literal is flushed
              // as a 94 token, and a shorter one joins the literal as 0 bytes.
              if (zeroRun > 3) {
                outArray[outLength++] = 36;
                outArray[outLength++] = literalLength;
                for (int n = 0; n < literalLength; n++) {
                  outArray[outLength++] = literal[n];
                }
                literalLength = 0;
                outArray[outLength++] = 94;
                outArray[outLength++] = zeroRun;
                zeroRun = 0;
                ffRun = 1;
              } else {
                for (int n = 0; n < zeroRun; n++) {
                  literal[literalLength + n] = 0;
                }
                literalLength += zeroRun;
                zeroRun = 0;
                ffRun = 1;
              }
            } else if (zeroRun < 3) {
              literal[0] = 0;
              literal[1] = 0;
              literalLength = zeroRun;
              zeroRun = 0;
              ffRun = 1;
            } else {
              outArray[outLength++] = 94;
              outArray[outLength++] = zeroRun;
              ffRun = 1;
              zeroRun = 0;
            }
          } else {
            ffRun = 1;
          }
          state = 2;
        } else {
          // A byte other than 0x00 and 0xFF always ends up in the literal. A run of one or two
          // before it is merged into the literal too, while a longer run is first written as a
          // token.
          if (state == 0) {
            literalLength = 1;
            ffRun = 0;
            zeroRun = 0;
            literal[0] = value;
          } else if (state == 1) {
            if (literalLength == 0) {
              if (zeroRun < 3) {
                literal[0] = 0;
                // e.g. two zeros and then 0x12 at the row start give the literal 0, 0, 0x12 with
                // literalLength 3.
                if (zeroRun == 2) {
                  literal[1] = 0;
                  literal[2] = value;
                  literalLength = 3;
                } else {
                  literal[1] = value;
                  literalLength = 2;
                }
                zeroRun = 0;
                ffRun = 0;
              } else {
                outArray[outLength++] = 94;
                outArray[outLength++] = zeroRun;
                literal[0] = value;
                zeroRun = 0;
                ffRun = 0;
                literalLength = 1;
              }
            } else if (zeroRun > 3) {
              outArray[outLength++] = 36;
              outArray[outLength++] = literalLength;
              for (int n = 0; n < literalLength; n++) {
                outArray[outLength++] = literal[n];
              }
              outArray[outLength++] = 94;
              outArray[outLength++] = zeroRun;
              literal[0] = value;
              zeroRun = 0;
              ffRun = 0;
              literalLength = 1;
            } else {
              literal[literalLength++] = 0;
              if (zeroRun == 2) {
                literal[literalLength++] = 0;
              }
              literal[literalLength++] = value;
              zeroRun = 0;
              ffRun = 0;
            }
          } else if (state == 2) {
            if (literalLength == 0) {
              if (ffRun < 3) {
                literal[0] = 255;
                if (ffRun == 2) {
                  literal[1] = 255;
                  literal[2] = value;
                  literalLength = 3;
                } else {
                  literal[1] = value;
                  literalLength = 2;
                }
                zeroRun = 0;
                ffRun = 0;
              } else {
                outArray[outLength++] = 64;
                outArray[outLength++] = ffRun;
                literal[0] = value;
                zeroRun = 0;
                ffRun = 0;
                literalLength = 1;
              }
            } else if (ffRun > 3) {
              outArray[outLength++] = 36;
              outArray[outLength++] = literalLength;
              for (int n = 0; n < literalLength; n++) {
                outArray[outLength++] = literal[n];
              }
              outArray[outLength++] = 64;
              outArray[outLength++] = ffRun;
              literal[0] = value;
              zeroRun = 0;
              ffRun = 0;
              literalLength = 1;
            } else {
              literal[literalLength++] = 255;
              if (ffRun == 2) {
                literal[literalLength++] = 255;
              }
              literal[literalLength++] = value;
              zeroRun = 0;
              ffRun = 0;
            }
          } else if (state == 3) {
            literal[literalLength] = value;
            zeroRun = 0;
            ffRun = 0;
            literalLength++;
          }
          state = 3;
        }
      }
      // End of row: whatever run or literal is still open is written out. A trailing run of three
      // or more becomes a token; a shorter one is appended as plain bytes to a literal whose
      // length byte already counts it.
      if (state != 1) {
        if (state == 2) {
          if (literalLength != 0) {
            if (ffRun > 2) {
              outArray[outLength++] = 36;
              outArray[outLength++] = literalLength;
              for (int n = 0; n < literalLength; n++) {
                outArray[outLength++] = literal[n];
              }
              outArray[outLength++] = 64;
              outArray[outLength++] = ffRun;
            } else {
              outArray[outLength++] = 36;
              outArray[outLength++] = literalLength + ffRun;
              for (int n = 0; n < literalLength; n++) {
                outArray[outLength++] = literal[n];
              }
              outArray[outLength++] = 255;
              if (ffRun == 2) {
                outArray[outLength++] = 255;
              }
            }
          } else if (ffRun > 2) {
            outArray[outLength++] = 64;
            outArray[outLength++] = ffRun;
          } else {
            outArray[outLength++] = 36;
            outArray[outLength++] = ffRun;
            outArray[outLength++] = 255;
            if (ffRun == 2) {
              outArray[outLength++] = 255;
            }
          }
        } else {
          // Reached for state 3, where the row ends inside a literal, and for state 0 when the row
          // has no bytes.
          outArray[outLength++] = 36;
          outArray[outLength++] = literalLength;
          for (int n = 0; n < literalLength; n++) {
            outArray[outLength++] = literal[n];
          }
        }
      } else if (literalLength != 0) {
        if (zeroRun > 2) {
          outArray[outLength++] = 36;
          outArray[outLength++] = literalLength;
          for (int n = 0; n < literalLength; n++) {
            outArray[outLength++] = literal[n];
          }
          outArray[outLength++] = 94;
          outArray[outLength++] = zeroRun;
        } else {
          outArray[outLength++] = 36;
          outArray[outLength++] = literalLength + zeroRun;
          for (int n = 0; n < literalLength; n++) {
            outArray[outLength++] = literal[n];
          }
          outArray[outLength++] = 0;
          if (zeroRun == 2) {
            outArray[outLength++] = 0;
          }
        }
      } else if (zeroRun > 2) {
        outArray[outLength++] = 94;
        outArray[outLength++] = zeroRun;
      } else {
        outArray[outLength++] = 36;
        outArray[outLength++] = zeroRun;
        outArray[outLength++] = 0;
        if (zeroRun == 2) {
          outArray[outLength++] = 0;
        }
      }
      // 37 closes every encoded row, and currentLength includes the reserved slot 0; e.g. the
      // all-zero row gives currentLength 4.
      outArray[outLength++] = 37;
      int currentLength = outLength;
      // A row equal to the previous one only raises the repeat count kept in element 0.
      boolean same = false;
      if (latestLength == currentLength) {
        same = true;
        // The comparison starts at index 1 because slot 0 of latestRow holds its count, not
        // encoded data.
        for (int n = 1; n < currentLength; n++) {
          if (latestRow[n] != outArray[n]) {
            same = false;
            break;
          }
        }
      }
      // A different row finishes the previous one. Its record, count plus tokens, is appended to
      // compressedArray, after the packet in progress is closed if adding the record would pass
      // 240 bytes. The new row then becomes latestRow with a count of 1.
      if (!same) {
        if (latestLength != 0) {
          // Closing a packet only fills headerPart, dataPart and checksumPart. They are joined and
          // sent further down in this same row pass, and totalPktCnt restarts at 0 before the
          // pending record is copied in.
          if (totalPktCnt + latestLength > 240) {
            header[3] = totalPktCnt;
            try {
              headerPart = new byte[header.length];
              for (int n = 0; n < header.length; n++) {
                headerPart[n] = (byte) header[n];
              }
              // The checksum XORs the data together with 0xd, the data length and 4.
              int sum = xorChecksum(compressedArray, totalPktCnt) ^ 0xd ^ totalPktCnt ^ 4;
              dataPart = new byte[totalPktCnt];
              for (int n = 0; n < totalPktCnt; n++) {
                dataPart[n] = (byte) compressedArray[n];
              }
              checksum[0] = 4;
              checksum[1] = sum;
              checksumPart = new byte[2];
              for (int n = 0; n < 2; n++) {
                checksumPart[n] = (byte) checksum[n];
              }
              totalPktCnt = 0;
            } catch (Exception e) {
              return PR_FAIL;
            }
          }
          System.arraycopy(latestRow, 0, compressedArray, totalPktCnt, latestLength);
          totalPktCnt += latestLength;
        }
        for (int n = 0; n < currentLength; n++) {
          latestRow[n] = outArray[n];
        }
        // Slot 0 of the stored copy is the repeat count, starting at 1 for the row just encoded.
        latestRow[0] = 1;
      } else {
        // Identical rows only increment the count. Once it has reached 60, the record is flushed
        // with that count and reset, and the increment below makes it 1 for the current row; e.g.
        // 130 identical rows give two records counted 60 in compressedArray and 10 left in
        // latestRow.
        if (latestRow[0] >= 60) {
          if (totalPktCnt + currentLength > 240) {
            header[3] = totalPktCnt;
            try {
              headerPart = new byte[header.length];
              for (int n = 0; n < header.length; n++) {
                headerPart[n] = (byte) header[n];
              }
              int sum = xorChecksum(compressedArray, totalPktCnt) ^ 0xd ^ totalPktCnt ^ 4;
              dataPart = new byte[totalPktCnt];
              for (int n = 0; n < totalPktCnt; n++) {
                dataPart[n] = (byte) compressedArray[n];
              }
              checksum[0] = 4;
              checksum[1] = sum;
              checksumPart = new byte[2];
              for (int n = 0; n < 2; n++) {
                checksumPart[n] = (byte) checksum[n];
              }
              totalPktCnt = 0;
            } catch (Exception e) {
              return PR_FAIL;
            }
          }
          System.arraycopy(latestRow, 0, compressedArray, totalPktCnt, currentLength);
          totalPktCnt += currentLength;
          latestRow[0] = 0;
        }
        latestRow[0]++;
      }
      // A packet exists for this row only if a boundary was crossed above; otherwise all three
      // parts are null and nothing is sent.
      int packetLength = 0;
      if (headerPart != null && headerPart.length > 0) {
        packetLength += headerPart.length;
      }
      if (dataPart != null && dataPart.length > 0) {
        packetLength += dataPart.length;
      }
      if (checksumPart != null && checksumPart.length > 0) {
        packetLength += checksumPart.length;
      }
      byte[] packet = new byte[packetLength];
      int pos = 0;
      if (headerPart != null && headerPart.length > 0) {
        System.arraycopy(headerPart, 0, packet, 0, headerPart.length);
        pos += headerPart.length;
      }
      if (dataPart != null && dataPart.length > 0) {
        System.arraycopy(dataPart, 0, packet, pos, dataPart.length);
        pos += dataPart.length;
      }
      if (checksumPart != null && checksumPart.length > 0) {
        System.arraycopy(checksumPart, 0, packet, pos, checksumPart.length);
      }
      if (packet != null && packet.length > 0) {
        // The last byte is left off, so the packet on the wire is the header and the data, ending
        // with the 4 from checksum[0].
        byte[] tempPkt = new byte[packet.length - 1];
        System.arraycopy(packet, 0, tempPkt, 0, packet.length - 1);
        if (help) {
          Log.d(TAG, "Current Packet <" + packetNo++ + "> :\n" + HexString.bufferToHex(tempPkt));
        }
        // Any reply other than success aborts the image; rows not yet encoded are never sent.
        result = sendPacket(oS, tempPkt);
        if (result != PR_SUCCESS) {
          return result;
        }
      }
      // latestLength tracks the stored row's length, for the next comparison and for the final
      // copy after the loop.
      latestLength = currentLength;
    }
    // After the last row, its pending record joins compressedArray, and everything accumulated
    // goes out as the final packet.
    System.arraycopy(latestRow, 0, compressedArray, totalPktCnt, latestLength);
    int finalLength = totalPktCnt + latestLength;
    header[3] = finalLength;
    byte[] headerPart;
    byte[] dataPart;
    byte[] checksumPart;
    try {
      headerPart = new byte[header.length];
      for (int n = 0; n < header.length; n++) {
        headerPart[n] = (byte) header[n];
      }
      int sum = xorChecksum(compressedArray, finalLength) ^ 0xd ^ finalLength ^ 4;
      dataPart = new byte[finalLength];
      for (int n = 0; n < finalLength; n++) {
        dataPart[n] = (byte) compressedArray[n];
      }
      checksum[0] = 4;
      checksum[1] = sum;
      checksumPart = new byte[2];
      for (int n = 0; n < 2; n++) {
        checksumPart[n] = (byte) checksum[n];
      }
    } catch (Exception e) {
      return PR_FAIL;
    }
    int packetLength = 0;
    if (headerPart != null && headerPart.length > 0) {
      packetLength += headerPart.length;
    }
    if (dataPart != null && dataPart.length > 0) {
      packetLength += dataPart.length;
    }
    byte[] packet = new byte[checksumPart != null && checksumPart.length > 0
        ? packetLength + checksumPart.length : packetLength];
    int pos = 0;
    if (headerPart != null && headerPart.length > 0) {
      System.arraycopy(headerPart, 0, packet, 0, headerPart.length);
      pos += headerPart.length;
    }
    if (dataPart != null && dataPart.length > 0) {
      System.arraycopy(dataPart, 0, packet, pos, dataPart.length);
      pos += dataPart.length;
    }
    if (checksumPart != null && checksumPart.length > 0) {
      System.arraycopy(checksumPart, 0, packet, pos, checksumPart.length);
    }
    if (packet != null && packet.length > 0) {
      byte[] tempPkt = new byte[packet.length - 1];
      System.arraycopy(packet, 0, tempPkt, 0, packet.length - 1);
      if (help) {
        Log.d(TAG, "Current Packet <" + packetNo + "> :\n" + HexString.bufferToHex(tempPkt));
      }
      // The reply to the final packet is the method's result.
      result = sendPacket(oS, tempPkt);
      if (help) {
        Log.d("value2", "value1" + result);
      }
    } else {
      result = PR_SUCCESS;
    }
    return result;
  }

  /**
   * Writes text packets on the instance streams in order, waiting for each reply under the command
   * timer, and stops at the first reply whose first byte is not 0x80. An IOException moves on to
   * the next packet with response unchanged, while a timeout returns PR_NO_RESPONSE at once.
   * packetCount records the index reached.
   */
  private int sendPackets(byte[][] printerPackets) {
    int result = PR_SUCCESS;
    byte[] response = new byte[10];
    int index;
    for (index = 0; index < printerPackets.length; index++) {
      if (help) {
        Log.d(TAG, "Packet=" + HexString.bufferToHex(printerPackets[index]));
      }
      timedOut = false;
      byte status;
      try {
        outputStream.flush();
        SystemClock.sleep(50L);
        startCommandTimer();
        outputStream.write(printerPackets[index]);
        SystemClock.sleep(5L);
        InputStream stream = this.inputStream;
        synchronized (stream) {
          do {
            if (timedOut) {
              cancelCommandTimer();
              return PR_NO_RESPONSE;
            }
          } while (this.inputStream.available() <= 0);
          cancelCommandTimer();
          this.inputStream.read(response);
        }
        if (help) {
          Log.d(TAG, " sendPrinterPackets success" + HexString.bufferToHex(response));
        }
        status = response[0];
      } catch (IOException e) {
        if (help) {
          Log.d(TAG, "exception in send data");
        }
        e.printStackTrace();
        cancelCommandTimer();
        continue;
      }
      if (status != -128) {
        break;
      }
    }
    packetCount = index;
    // The verdict comes from the last reply read, so packets that all answered 0x80 give
    // PR_SUCCESS. An empty array leaves response zeroed and gives PR_FAIL.
    if (response[0] == -128) {
      if (help) {
        Log.d(TAG, "Printer Success");
      }
      if (help) {
        Log.d(TAG, "Packetcount is " + packetCount);
      }
    } else {
      result = checkReturnCode(response[0]);
    }
    return result;
  }

  /**
   * Returns a new array one element longer than data, with b at index 0; e.g. b 0x90 and the bytes
   * of "AB" give 0x90, 'A', 'B'. data must not be null.
   */
  private static byte[] prependByte(byte b, byte[] data) {
    byte[] ret = new byte[data.length + 1];
    ret[0] = b;
    System.arraycopy(data, 0, ret, 1, data.length);
    return ret;
  }

  /**
   * Applies the 3x3 threshold matrix 1 8 4 / 7 6 3 / 5 2 9 to bucket indexes: a position gets a
   * dot when its bucket is at or below its entry, in bits 23 to 21 of its row. e.g. nine pixels in
   * bucket 4 give 0x600000, 0xC00000 and 0xA00000, six dots of nine.
   */
  private int[] packDitherRows(int pixelOne, int pixelTwo, int pixelThree, int pixelFour, int pixelFive,
      int pixelSix, int pixelSeven, int pixelEight, int pixelNine) {
    int[] thresholds = {1, 8, 4, 7, 6, 3, 5, 2, 9};
    int[] outRow = new int[3];
    int byteData = 0;
    if (pixelOne <= thresholds[0]) {
      byteData = 0x800000;
    }
    if (pixelTwo <= thresholds[1]) {
      byteData |= 0x400000;
    }
    if (pixelThree <= thresholds[2]) {
      byteData |= 0x200000;
    }
    outRow[0] = byteData;
    byteData = 0;
    if (pixelFour <= thresholds[3]) {
      byteData = 0x800000;
    }
    if (pixelFive <= thresholds[4]) {
      byteData |= 0x400000;
    }
    if (pixelSix <= thresholds[5]) {
      byteData |= 0x200000;
    }
    outRow[1] = byteData;
    byteData = 0;
    if (pixelSeven <= thresholds[6]) {
      byteData = 0x800000;
    }
    if (pixelEight <= thresholds[7]) {
      byteData |= 0x400000;
    }
    if (pixelNine <= thresholds[8]) {
      byteData |= 0x200000;
    }
    outRow[2] = byteData;
    return outRow;
  }

  private int[] packPixelGroup(int rOne, int rTwo, int rThree, int rFour, int rFive, int rSix, int rSeven,
      int rEight, int rNine, int rTen, int rEleven, int rTwelve, int rThirteen, int rFourteen, int rFifteen,
      int rSixteen) {
    int[] outRow = new int[4];
    int[] thresholds = {1, 9, 3, 11, 13, 5, 15, 7, 4, 12, 2, 10, 16, 8, 14, 6};
    int byteData = 0;
    if (rOne <= thresholds[0]) {
      byteData = 128;
    }
    if (rTwo <= thresholds[1]) {
      byteData |= 0x40;
    }
    if (rThree <= thresholds[2]) {
      byteData |= 0x20;
    }
    if (rFour <= thresholds[3]) {
      byteData |= 0x10;
    }
    outRow[0] = byteData;
    byteData = 0;
    if (rFive <= thresholds[4]) {
      byteData = 128;
    }
    if (rSix <= thresholds[5]) {
      byteData |= 0x40;
    }
    if (rSeven <= thresholds[6]) {
      byteData |= 0x20;
    }
    if (rEight <= thresholds[7]) {
      byteData |= 0x10;
    }
    outRow[1] = byteData;
    byteData = 0;
    if (rNine <= thresholds[8]) {
      byteData = 128;
    }
    if (rTen <= thresholds[9]) {
      byteData |= 0x40;
    }
    if (rEleven <= thresholds[10]) {
      byteData |= 0x20;
    }
    if (rTwelve <= thresholds[11]) {
      byteData |= 0x10;
    }
    outRow[2] = byteData;
    byteData = 0;
    if (rThirteen <= thresholds[12]) {
      byteData = 128;
    }
    if (rFourteen <= thresholds[13]) {
      byteData |= 0x40;
    }
    if (rFifteen <= thresholds[14]) {
      byteData |= 0x20;
    }
    if (rSixteen <= thresholds[15]) {
      byteData |= 0x10;
    }
    outRow[3] = byteData;
    return outRow;
  }

  // Splits a line into pieces of the given width; the last piece is padded with spaces.
  private static String[] wrapLine(String line, int columns) {
    String[] parts;
    // An empty line still prints: it becomes one piece of columns spaces.
    if (line.length() == 0) {
      parts = new String[]{""};
      for (int n = 0; n < columns; n++) {
        parts[0] = parts[0].concat(" ");
      }
      return parts;
    }
    // e.g. 50 characters at 24 columns give ceil(50 / 24) = 3 pieces: characters 0 to 23,
    // characters 24 to 47, and the last two padded to 24.
    parts = new String[(int) Math.ceil((double) line.length() / columns)];
    int last = parts.length - 1;
    int start = 0;
    for (int n = 0; n < last; n++) {
      parts[n] = line.substring(start, start + columns);
      start += columns;
    }
    parts[last] = line.substring(start);
    // Padding works on encoded bytes, so a last piece that encodes to more bytes than columns is
    // cut to columns bytes.
    if (parts[last].length() != columns) {
      byte[] padded = new byte[columns];
      byte[] bytes = parts[last].getBytes();
      int length = bytes.length;
      if (length > columns) {
        length = columns;
      }
      System.arraycopy(bytes, 0, padded, 0, length);
      for (int n = columns - 1; n >= length; n--) {
        padded[n] = 32;
      }
      parts[last] = new String(padded);
    }
    return parts;
  }

  /**
   * Same threshold conversion as convertAndPrintImage, but the packets are collected by
   * collectImagePackets and returned for iLogoPrint instead of being sent. Returns null on failure
   * with the reason in returnCode, and sets PR_SUCCESS otherwise. Expects readBmpHeader to have
   * left the stream at the pixel data, and closes it after reading.
   */
  private byte[][] convertBmpStream(File file, InputStream stream) {
    if (help) {
      Log.d(TAG, ">>>>>>>>> convertAndPrintNew...");
    }
    int[] rgb = new int[4];
    byte[][] imgPackets;
    try {
      int[] bmpbuffer = new int[width * height / 8];
      int bytesPerPixel = is24Bit ? 3 : 4;
      if (help) {
        Log.d(TAG, ">>>>>>>> AFTER new size.....< 2 >....!");
      }
      byte[] readBuffer = new byte[8192];
      if (help) {
        Log.d(TAG, ">>>>>>>> AFTER new size.....< 2a >....!");
      }
      ByteBuffer buffer = new ByteBuffer();
      int read;
      while ((read = stream.read(readBuffer)) >= 0) {
        buffer.appendBytes(readBuffer, read);
      }
      byte[] rawBmpData = buffer.getBuffer();
      if (help) {
        Log.d(TAG, ">>>>>>>> AFTER new size.....< 2b >....!");
      }
      int mask = 128;
      int bmpCounter = 0;
      int bits = 0;
      int offset = 0;
      for (int p = 0; p < width * height; p++) {
        rgb[0] = rawBmpData[offset];
        rgb[1] = rawBmpData[offset + 1];
        rgb[2] = rawBmpData[offset + 2];
        offset += bytesPerPixel;
        // Each channel byte is sign-extended to int, so the XOR exceeds 100 only for bytes 0 to
        // 127. A pixel gets a dot only when all three channels are below 128; e.g. 100, 120, 90
        // prints and 130, 20, 20 does not.
        if ((rgb[0] ^ 0xff) > 100 && (rgb[1] ^ 0xff) > 100 && (rgb[2] ^ 0xff) > 100) {
          bits |= mask;
        }
        // Bits fill most significant first, eight pixels per entry, so a 384 pixel row yields 48
        // entries.
        mask >>= 1;
        if (mask == 0) {
          bmpbuffer[bmpCounter++] = bits;
          bits = 0;
          mask = 128;
        }
      }
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception e) {
          if (help) {
            Log.d(TAG, "Image Pack Exception in packet formation\n");
          }
        }
      }
      int remainder = bmpbuffer.length % 48;
      if (help) {
        Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
      }
      if (help) {
        Log.d(TAG, "The bmpbuffer after decoding - Length: " + bmpbuffer.length + ", is multiple of 48....> "
            + remainder);
      }
      if (help) {
        Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
      }
      imgPackets = collectImagePackets(bmpbuffer);
    } catch (ArrayIndexOutOfBoundsException e) {
      if (help) {
        Log.e(TAG, "ArrayIndexOutOfBoundsException occoured");
      }
      e.printStackTrace();
      returnCode = PR_BMP_FILE_NOT_FOUND;
      return null;
    } catch (FileNotFoundException e) {
      if (help) {
        Log.d(TAG, "Exception File IO occoured");
      }
      returnCode = PR_BMP_FILE_NOT_FOUND;
      return null;
    } catch (IOException e) {
      e.printStackTrace();
      returnCode = PR_FAIL;
      return null;
    }
    returnCode = PR_SUCCESS;
    return imgPackets;
  }

  private static byte[][] splitTextLines(String text, boolean small) {
    int start = 0;
    Vector<String> lines = new Vector<>();
    while (true) {
      int end = text.indexOf(10, start);
      if (end == -1) {
        end = text.length();
      }
      lines.addElement(text.substring(start, end));
      if (end == text.length()) {
        return small ? toFixedWidthLines(lines, (byte) 42) : toFixedWidthLines(lines, (byte) 24);
      }
      start = end + 1;
    }
  }

  private static byte[][] toFixedWidthLines(Vector<String> lines, byte columns) {
    int[] dimensions = {lines.size(), columns};
    byte[][] result = (byte[][]) Array.newInstance(byte.class, dimensions);
    for (int n = 0; n < result.length; n++) {
      byte[] bytes = lines.elementAt(n).getBytes();
      int length = bytes.length;
      if (length > columns) {
        length = columns;
      }
      System.arraycopy(bytes, 0, result[n], 0, length);
      for (int c = columns - 1; c >= length; c--) {
        result[n][c] = 32;
      }
    }
    return result;
  }

  // Compresses the packed image row by row and collects the packets instead of sending them.
  private byte[][] collectImagePackets(int[] imageData) {
    if (help) {
      Log.d(TAG, "finalPacketFnNew...");
    }
    int packetNo = 1;
    // Room for 2000 packets. Encoding and packet boundaries follow sendFinalPacket, except that an
    // exception while building a packet's parts is swallowed here.
    byte[][] tempImgPackets = new byte[2000][];
    int currentIndex = 0;
    int[] header = new int[4];
    header[0] = 138;
    header[1] = 198;
    header[2] = 148;
    int[] checksum = new int[2];
    int[] pixelRow = new int[48];
    int[] literal = new int[48];
    int[] latestRow = new int[290];
    int[] outArray = new int[290];
    int totalPktCnt = 0;
    int[] compressedArray = new int[290];
    int latestLength = 0;
    // Same bottom-to-top row order and run-length encoding as sendFinalPacket: 94 for zero runs,
    // 64 for 0xFF runs, 36 for literals and 37 at each row end.
    for (int row = height - 1; row >= 0; row--) {
      byte[] headerPart = null;
      byte[] dataPart = null;
      byte[] checksumPart = null;
      for (int k = 0; k < width / 8; k++) {
        pixelRow[k] = imageData[width / 8 * row + k];
      }
      int zeroRun = 0;
      int ffRun = 0;
      int literalLength = 0;
      int state = 0;
      int outLength = 1;
      for (int k = 0; k < width / 8; k++) {
        int value = pixelRow[k];
        if (value == 0) {
          if (state == 0) {
            literalLength = 0;
            zeroRun = 1;
            ffRun = 0;
          } else if (state == 1) {
            if (literalLength != 0 && zeroRun == 2) {
              zeroRun++;
              outArray[outLength++] = 36;
              outArray[outLength++] = literalLength;
              for (int n = 0; n < literalLength; n++) {
                outArray[outLength++] = literal[n];
              }
              literalLength = 0;
              ffRun = 0;
            } else {
              zeroRun++;
            }
          } else if (state == 2) {
            if (literalLength != 0) {
              if (ffRun > 3) {
                outArray[outLength++] = 36;
                outArray[outLength++] = literalLength;
                for (int n = 0; n < literalLength; n++) {
                  outArray[outLength++] = literal[n];
                }
                literalLength = 0;
                outArray[outLength++] = 64;
                outArray[outLength++] = ffRun;
                ffRun = 0;
                zeroRun = 1;
              } else {
                for (int n = 0; n < ffRun; n++) {
                  literal[literalLength + n] = 255;
                }
                literalLength += ffRun;
                ffRun = 0;
                zeroRun = 1;
              }
            } else if (ffRun < 3) {
              zeroRun = 1;
              literal[0] = 255;
              literal[1] = 255;
              literalLength = ffRun;
              ffRun = 0;
            } else {
              outArray[outLength++] = 64;
              outArray[outLength++] = ffRun;
              zeroRun = 1;
              ffRun = 0;
            }
          } else {
            zeroRun = 1;
          }
          state = 1;
        } else if (value == 255) {
          if (state == 0) {
            literalLength = 0;
            ffRun = 1;
            zeroRun = 0;
          } else if (state == 2) {
            if (literalLength != 0 && ffRun == 2) {
              ffRun++;
              outArray[outLength++] = 36;
              outArray[outLength++] = literalLength;
              for (int n = 0; n < literalLength; n++) {
                outArray[outLength++] = literal[n];
              }
              literalLength = 0;
              zeroRun = 0;
            } else {
              ffRun++;
            }
          } else if (state == 1) {
            if (literalLength != 0) {
              if (zeroRun > 3) {
                outArray[outLength++] = 36;
                outArray[outLength++] = literalLength;
                for (int n = 0; n < literalLength; n++) {
                  outArray[outLength++] = literal[n];
                }
                literalLength = 0;
                outArray[outLength++] = 94;
                outArray[outLength++] = zeroRun;
                zeroRun = 0;
                ffRun = 1;
              } else {
                for (int n = 0; n < zeroRun; n++) {
                  literal[literalLength + n] = 0;
                }
                literalLength += zeroRun;
                zeroRun = 0;
                ffRun = 1;
              }
            } else if (zeroRun < 3) {
              literal[0] = 0;
              literal[1] = 0;
              literalLength = zeroRun;
              zeroRun = 0;
              ffRun = 1;
            } else {
              outArray[outLength++] = 94;
              outArray[outLength++] = zeroRun;
              ffRun = 1;
              zeroRun = 0;
            }
          } else {
            ffRun = 1;
          }
          state = 2;
        } else {
          if (state == 0) {
            literalLength = 1;
            ffRun = 0;
            zeroRun = 0;
            literal[0] = value;
          } else if (state == 1) {
            if (literalLength == 0) {
              if (zeroRun < 3) {
                literal[0] = 0;
                if (zeroRun == 2) {
                  literal[1] = 0;
                  literal[2] = value;
                  literalLength = 3;
                } else {
                  literal[1] = value;
                  literalLength = 2;
                }
                zeroRun = 0;
                ffRun = 0;
              } else {
                outArray[outLength++] = 94;
                outArray[outLength++] = zeroRun;
                literal[0] = value;
                zeroRun = 0;
                ffRun = 0;
                literalLength = 1;
              }
            } else if (zeroRun > 3) {
              outArray[outLength++] = 36;
              outArray[outLength++] = literalLength;
              for (int n = 0; n < literalLength; n++) {
                outArray[outLength++] = literal[n];
              }
              outArray[outLength++] = 94;
              outArray[outLength++] = zeroRun;
              literal[0] = value;
              zeroRun = 0;
              ffRun = 0;
              literalLength = 1;
            } else {
              literal[literalLength++] = 0;
              if (zeroRun == 2) {
                literal[literalLength++] = 0;
              }
              literal[literalLength++] = value;
              zeroRun = 0;
              ffRun = 0;
            }
          } else if (state == 2) {
            if (literalLength == 0) {
              if (ffRun < 3) {
                literal[0] = 255;
                if (ffRun == 2) {
                  literal[1] = 255;
                  literal[2] = value;
                  literalLength = 3;
                } else {
                  literal[1] = value;
                  literalLength = 2;
                }
                zeroRun = 0;
                ffRun = 0;
              } else {
                outArray[outLength++] = 64;
                outArray[outLength++] = ffRun;
                literal[0] = value;
                zeroRun = 0;
                ffRun = 0;
                literalLength = 1;
              }
            } else if (ffRun > 3) {
              outArray[outLength++] = 36;
              outArray[outLength++] = literalLength;
              for (int n = 0; n < literalLength; n++) {
                outArray[outLength++] = literal[n];
              }
              outArray[outLength++] = 64;
              outArray[outLength++] = ffRun;
              literal[0] = value;
              zeroRun = 0;
              ffRun = 0;
              literalLength = 1;
            } else {
              literal[literalLength++] = 255;
              if (ffRun == 2) {
                literal[literalLength++] = 255;
              }
              literal[literalLength++] = value;
              zeroRun = 0;
              ffRun = 0;
            }
          } else if (state == 3) {
            literal[literalLength] = value;
            zeroRun = 0;
            ffRun = 0;
            literalLength++;
          }
          state = 3;
        }
      }
      if (state != 1) {
        if (state == 2) {
          if (literalLength != 0) {
            if (ffRun > 2) {
              outArray[outLength++] = 36;
              outArray[outLength++] = literalLength;
              for (int n = 0; n < literalLength; n++) {
                outArray[outLength++] = literal[n];
              }
              outArray[outLength++] = 64;
              outArray[outLength++] = ffRun;
            } else {
              outArray[outLength++] = 36;
              outArray[outLength++] = literalLength + ffRun;
              for (int n = 0; n < literalLength; n++) {
                outArray[outLength++] = literal[n];
              }
              outArray[outLength++] = 255;
              if (ffRun == 2) {
                outArray[outLength++] = 255;
              }
            }
          } else if (ffRun > 2) {
            outArray[outLength++] = 64;
            outArray[outLength++] = ffRun;
          } else {
            outArray[outLength++] = 36;
            outArray[outLength++] = ffRun;
            outArray[outLength++] = 255;
            if (ffRun == 2) {
              outArray[outLength++] = 255;
            }
          }
        } else {
          outArray[outLength++] = 36;
          outArray[outLength++] = literalLength;
          for (int n = 0; n < literalLength; n++) {
            outArray[outLength++] = literal[n];
          }
        }
      } else if (literalLength != 0) {
        if (zeroRun > 2) {
          outArray[outLength++] = 36;
          outArray[outLength++] = literalLength;
          for (int n = 0; n < literalLength; n++) {
            outArray[outLength++] = literal[n];
          }
          outArray[outLength++] = 94;
          outArray[outLength++] = zeroRun;
        } else {
          outArray[outLength++] = 36;
          outArray[outLength++] = literalLength + zeroRun;
          for (int n = 0; n < literalLength; n++) {
            outArray[outLength++] = literal[n];
          }
          outArray[outLength++] = 0;
          if (zeroRun == 2) {
            outArray[outLength++] = 0;
          }
        }
      } else if (zeroRun > 2) {
        outArray[outLength++] = 94;
        outArray[outLength++] = zeroRun;
      } else {
        outArray[outLength++] = 36;
        outArray[outLength++] = zeroRun;
        outArray[outLength++] = 0;
        if (zeroRun == 2) {
          outArray[outLength++] = 0;
        }
      }
      outArray[outLength++] = 37;
      int currentLength = outLength;
      boolean same = false;
      if (latestLength == currentLength) {
        same = true;
        for (int n = 1; n < currentLength; n++) {
          if (latestRow[n] != outArray[n]) {
            same = false;
            break;
          }
        }
      }
      if (!same) {
        if (latestLength != 0) {
          if (totalPktCnt + latestLength > 240) {
            header[3] = totalPktCnt;
            try {
              headerPart = new byte[header.length];
              for (int n = 0; n < header.length; n++) {
                headerPart[n] = (byte) header[n];
              }
              int sum = xorChecksum(compressedArray, totalPktCnt) ^ 0xd ^ totalPktCnt ^ 4;
              dataPart = new byte[totalPktCnt];
              for (int n = 0; n < totalPktCnt; n++) {
                dataPart[n] = (byte) compressedArray[n];
              }
              checksum[0] = 4;
              checksum[1] = sum;
              checksumPart = new byte[2];
              for (int n = 0; n < 2; n++) {
                checksumPart[n] = (byte) checksum[n];
              }
            } catch (Exception e) {
            }
            // The counter resets outside the try here, so it restarts even if building the parts
            // threw.
            totalPktCnt = 0;
          }
          System.arraycopy(latestRow, 0, compressedArray, totalPktCnt, latestLength);
          totalPktCnt += latestLength;
        }
        for (int n = 0; n < currentLength; n++) {
          latestRow[n] = outArray[n];
        }
        latestRow[0] = 1;
      } else {
        if (latestRow[0] >= 60) {
          if (totalPktCnt + currentLength > 240) {
            header[3] = totalPktCnt;
            try {
              headerPart = new byte[header.length];
              for (int n = 0; n < header.length; n++) {
                headerPart[n] = (byte) header[n];
              }
              int sum = xorChecksum(compressedArray, totalPktCnt) ^ 0xd ^ totalPktCnt ^ 4;
              dataPart = new byte[totalPktCnt];
              for (int n = 0; n < totalPktCnt; n++) {
                dataPart[n] = (byte) compressedArray[n];
              }
              checksum[0] = 4;
              checksum[1] = sum;
              checksumPart = new byte[2];
              for (int n = 0; n < 2; n++) {
                checksumPart[n] = (byte) checksum[n];
              }
            } catch (Exception e) {
            }
            totalPktCnt = 0;
          }
          System.arraycopy(latestRow, 0, compressedArray, totalPktCnt, currentLength);
          totalPktCnt += currentLength;
          latestRow[0] = 0;
        }
        latestRow[0]++;
      }
      int packetLength = 0;
      if (headerPart != null && headerPart.length > 0) {
        packetLength += headerPart.length;
      }
      if (dataPart != null && dataPart.length > 0) {
        packetLength += dataPart.length;
      }
      if (checksumPart != null && checksumPart.length > 0) {
        packetLength += checksumPart.length;
      }
      byte[] packet = new byte[packetLength];
      int pos = 0;
      if (headerPart != null && headerPart.length > 0) {
        System.arraycopy(headerPart, 0, packet, 0, headerPart.length);
        pos += headerPart.length;
      }
      if (dataPart != null && dataPart.length > 0) {
        System.arraycopy(dataPart, 0, packet, pos, dataPart.length);
        pos += dataPart.length;
      }
      if (checksumPart != null && checksumPart.length > 0) {
        System.arraycopy(checksumPart, 0, packet, pos, checksumPart.length);
      }
      // Each closed packet is stored without its last byte, the same bytes sendFinalPacket puts on
      // the wire, so iLogoPrint can send the entries unchanged.
      if (packet != null && packet.length > 0) {
        if (help) {
          Log.d(TAG, "==================================================");
        }
        if (help) {
          Log.d(TAG, "Packet :" + packetNo++ + " Length : " + packet.length);
        }
        if (help) {
          Log.d(TAG, "Packet Data :\n" + HexString.bufferToHex(packet, 0, packet.length));
        }
        tempImgPackets[currentIndex] = new byte[packet.length - 1];
        System.arraycopy(packet, 0, tempImgPackets[currentIndex], 0, packet.length - 1);
        currentIndex++;
      }
      latestLength = currentLength;
    }
    System.arraycopy(latestRow, 0, compressedArray, totalPktCnt, latestLength);
    int finalLength = totalPktCnt + latestLength;
    header[3] = finalLength;
    byte[] checksumPart = null;
    byte[] dataPart = null;
    byte[] headerPart = null;
    try {
      headerPart = new byte[header.length];
      for (int n = 0; n < header.length; n++) {
        headerPart[n] = (byte) header[n];
      }
      int sum = xorChecksum(compressedArray, finalLength) ^ 0xd ^ finalLength ^ 4;
      dataPart = new byte[finalLength];
      for (int n = 0; n < finalLength; n++) {
        dataPart[n] = (byte) compressedArray[n];
      }
      checksum[0] = 4;
      checksum[1] = sum;
      checksumPart = new byte[2];
      for (int n = 0; n < 2; n++) {
        checksumPart[n] = (byte) checksum[n];
      }
    } catch (Exception e) {
    }
    int packetLength = 0;
    if (headerPart != null && headerPart.length > 0) {
      packetLength += headerPart.length;
    }
    if (dataPart != null && dataPart.length > 0) {
      packetLength += dataPart.length;
    }
    byte[] packet = new byte[checksumPart != null && checksumPart.length > 0
        ? packetLength + checksumPart.length : packetLength];
    int pos = 0;
    if (headerPart != null && headerPart.length > 0) {
      System.arraycopy(headerPart, 0, packet, 0, headerPart.length);
      pos += headerPart.length;
    }
    if (dataPart != null && dataPart.length > 0) {
      System.arraycopy(dataPart, 0, packet, pos, dataPart.length);
      pos += dataPart.length;
    }
    if (checksumPart != null && checksumPart.length > 0) {
      try {
        System.arraycopy(checksumPart, 0, packet, pos, checksumPart.length);
      } catch (Exception e) {
        if (help) {
          Log.d(TAG, "Error in logo packet...");
        }
        e.printStackTrace();
      }
    }
    if (packet != null && packet.length > 0) {
      tempImgPackets[currentIndex] = new byte[packet.length - 1];
      System.arraycopy(packet, 0, tempImgPackets[currentIndex], 0, packet.length - 1);
      currentIndex++;
    }
    if (help) {
      Log.d(TAG, "Total packets : " + currentIndex);
    }
    byte[][] imgPackets;
    try {
      // Trims the 2000 slot array down to the packets actually built, copying each one.
      imgPackets = new byte[currentIndex][];
      if (help) {
        Log.d(TAG, "\n<><><><><><><><><><><><><><><><><><><><><><><>");
      }
      if (help) {
        Log.d(TAG, "Total Packets: " + imgPackets.length);
      }
      for (int n = 0; n < currentIndex; n++) {
        int length = tempImgPackets[n].length;
        imgPackets[n] = new byte[length];
        if (help) {
          Log.d(TAG, "Row : " + n + " Curr Len : " + length);
        }
        System.arraycopy(tempImgPackets[n], 0, imgPackets[n], 0, length);
        if (help) {
          Log.d(TAG, "Content : " + HexString.bufferToHex(imgPackets[n]));
        }
      }
      if (help) {
        Log.d(TAG, "\n************************************************");
      }
    } catch (Exception e) {
      e.printStackTrace();
      returnCode = PR_FAIL;
      return null;
    }
    returnCode = PR_SUCCESS;
    return imgPackets;
  }

  /**
   * Orders the two bytes most significant first, then parses their hex text in base 16; with
   * bigEndian false, bytes 0x42, 0x4D read as 0x4D42.
   */
  private int readWord(byte[] bt, int offset, boolean bigEndian) {
    byte[] word = new byte[2];
    if (bigEndian) {
      word[0] = bt[offset];
      word[1] = bt[offset + 1];
    } else {
      word[0] = bt[offset + 1];
      word[1] = bt[offset];
    }
    return Integer.parseInt(HexString.bufferToHex(word), 16);
  }

  /**
   * Reads the 14 byte file header and the 40 byte info header, little endian, leaving the stream
   * at dataOffset, where the pixels start. Only a "BM" signature, 24 or 32 bits per pixel and a
   * width of exactly 384 are accepted. A rejected header closes the stream.
   */
  private boolean readBmpHeader(File file, InputStream stream) {
    // valid turns true only at the end of the accepted path. The finally block closes the stream
    // on every other outcome, including the early return for an unknown bit depth.
    boolean valid = false;
    byte[] fileHeader = new byte[14];
    byte[] infoHeader = new byte[40];
    try {
      int read = stream.read(fileHeader, 0, 14);
      if (read > 0 || read == 14) {
        byte[] signatureBytes = new byte[2];
        System.arraycopy(fileHeader, 0, signatureBytes, 0, 2);
        // The two signature bytes are read little endian, so the file's first byte ends up in the
        // low half.
        signature = readWord(signatureBytes, 0, false);
        byte[] fileSizeBytes = new byte[4];
        System.arraycopy(fileHeader, 2, fileSizeBytes, 0, 4);
        fileSize = readDword(fileSizeBytes, 0, false);
        byte[] offsetBytes = new byte[4];
        System.arraycopy(fileHeader, 10, offsetBytes, 0, 4);
        dataOffset = readDword(offsetBytes, 0, false);
        // 19778 is the "BM" bitmap signature
        if (19778 != signature) {
          stream.close();
        } else {
          int infoRead = stream.read(infoHeader, 0, 40);
          if (infoRead > 0 || infoRead == 40) {
            byte[] headerSizeBytes = new byte[4];
            System.arraycopy(infoHeader, 0, headerSizeBytes, 0, 4);
            headerSize = readDword(headerSizeBytes, 0, false);
            byte[] widthBytes = new byte[4];
            System.arraycopy(infoHeader, 4, widthBytes, 0, 4);
            width = readDword(widthBytes, 0, false);
            byte[] heightBytes = new byte[4];
            System.arraycopy(infoHeader, 8, heightBytes, 0, 4);
            height = readDword(heightBytes, 0, false);
            byte[] bitsPerPixelBytes = new byte[2];
            System.arraycopy(infoHeader, 14, bitsPerPixelBytes, 0, 2);
            is24Bit = false;
            // Bits per pixel sits at offset 14 of the info header. Only 24 and 32 are accepted,
            // each with a zero high byte.
            if (bitsPerPixelBytes[0] == 24 && bitsPerPixelBytes[1] == 0) {
              is24Bit = true;
              if (help) {
                Log.d(TAG, "By Data Image is of 24 bit\n");
              }
            } else {
              if (bitsPerPixelBytes[0] != 32 || bitsPerPixelBytes[1] != 0) {
                if (help) {
                  Log.d(TAG, "By Data Image is of UNKNOWN bit\n");
                }
                return valid;
              }
              is24Bit = false;
              if (help) {
                Log.d(TAG, "By Data Image is of 32 bit\n");
              }
            }
            // Height is not checked, but a width other than 384 leaves valid false, so the stream
            // is closed and callers report PR_BMP_FILE_NOT_FOUND.
            if (width == 384) {
              bitsPerPixel = readWord(bitsPerPixelBytes, 0, false);
              byte[] imageSizeBytes = new byte[4];
              System.arraycopy(infoHeader, 20, imageSizeBytes, 0, 4);
              imageSize = readDword(imageSizeBytes, 0, false);
              // An extended info header or a colour table sits between byte 54 and the pixels.
              if (dataOffset > 54)
                stream.skip(dataOffset - 54);
              valid = true;
            }
          }
        }
      }
    } catch (IOException | NumberFormatException e) {
      e.printStackTrace();
    } finally {
      if (!valid) {
        try {
          stream.close();
        } catch (IOException e) {
        }
      }
    }
    return valid;
  }

  /**
   * True when the string has at most number characters, all ASCII 0 to 9. The empty string passes,
   * and null fails.
   */
  private boolean isDigitsUpTo(String inputString, int number) {
    boolean isValid = false;
    if (inputString != null && inputString.length() <= number) {
      byte[] data = inputString.getBytes();
      for (int n = 0; n < data.length; n++) {
        if (data[n] < 48 || data[n] > 57) {
          return isValid;
        }
      }
      return true;
    }
    return isValid;
  }

  /**
   * Same as readWord over four bytes; e.g. little-endian 80 01 00 00 becomes 0x00000180, which is
   * 384. A value whose top byte is 0x80 or above does not fit an int, so Integer.parseInt throws
   * NumberFormatException, which readBmpHeader catches as an invalid file.
   */
  private int readDword(byte[] bt, int offset, boolean bigEndian) {
    byte[] number = new byte[4];
    if (bigEndian) {
      number[0] = bt[offset];
      number[1] = bt[offset + 1];
      number[2] = bt[offset + 2];
      number[3] = bt[offset + 3];
    } else {
      number[0] = bt[offset + 3];
      number[1] = bt[offset + 2];
      number[2] = bt[offset + 1];
      number[3] = bt[offset];
    }
    return Integer.parseInt(HexString.bufferToHex(number), 16);
  }

  /**
   * Runs once on the flush Timer's thread after flushDelayMs. SystemClock.sleep ignores
   * interrupts, so the stop signal the reader actually sees is flushFinished, which it checks
   * between sleeps and which also releases the wait in flushJunkData.
   */
  private TimerTask createFlushTask() {
    return new TimerTask() {
      @Override
      public void run() {
        Printer.this.flushThread.setUncaughtExceptionHandler(null);
        Printer.this.flushThread.interrupt();
        Printer.this.flushThread = null;
        Printer.this.flushFinished = true;
      }
    };
  }

  /**
   * Starts the reader first, then arms a fresh Timer that stops it after flushDelayMs. A failure
   * here only records PR_FAIL in returnCode.
   */
  private void startFlushThread() {
    try {
      flushThread = new ReaderThread();
      flushThread.start();
      flushTimer = new Timer();
      flushTask = createFlushTask();
      flushTimer.schedule(flushTask, flushDelayMs);
    } catch (Exception e) {
      returnCode = PR_FAIL;
    }
  }

  /**
   * Maps the first reply byte to a result. 0x80 (-128) is success. 65, 66, 72, 68 and 80 mean
   * paper out, platen open, high head temperature, low head temperature and improper voltage, each
   * returned after the three second waitAfterError. Any other byte, including the 0 left by a
   * failed read, is PR_FAIL.
   */
  private int checkReturnCode(byte errorCode) {
    if (help) {
      Log.d("RETURNCODE", "INSIDE VERIFY" + errorCode);
    }
    int result;
    if (errorCode == -128) {
      result = PR_SUCCESS;
    } else if (errorCode == 65) {
      waitAfterError();
      result = PR_PAPER_OUT;
    } else if (errorCode == 66) {
      waitAfterError();
      result = PR_PLATEN_OPEN;
    } else if (errorCode == 72) {
      waitAfterError();
      result = PR_HIGH_HEADTEMP;
    } else if (errorCode == 68) {
      waitAfterError();
      result = PR_LOW_HEADTEMP;
    } else if (errorCode == 80) {
      waitAfterError();
      result = PR_IMPROPER_VOLTAGE;
    } else {
      result = PR_FAIL;
    }
    return result;
  }

  /**
   * Interrupts and drops the reader, cancels the flush Timer so its thread ends, and sets
   * flushFinished; a failure is recorded as PR_FAIL.
   */
  private void stopFlushThread() {
    try {
      // The flush task may already have stopped the reader, and a second call finds the timer
      // gone too.
      if (flushThread != null)
        flushThread.interrupt();
      flushThread = null;
      if (flushTimer != null)
        flushTimer.cancel();
      flushTask = null;
      flushTimer = null;
      flushThread = null;
      flushFinished = true;
    } catch (Exception e) {
      returnCode = PR_FAIL;
    }
  }

  /**
   * Prints the whole queue copies times, choosing the routine by the first element's orientation,
   * which the add methods keep the same for every element. Stops at the first copy that fails. The
   * queue is not cleared afterwards, so a later iStartPrinting prints the same content again until
   * iFlushBuf empties it.
   */
  private int printAllElements(int copies) {
    if (!pendingElements.isEmpty()) {
      flushJunkData();
      int result = PR_SUCCESS;
      for (int n = 0; n < copies; n++) {
        if (isRotatedFont(pendingElements.get(0).fontCode)) {
          result = printRotatedElements();
        } else {
          result = printElements();
        }
        if (result != PR_SUCCESS) {
          return result;
        }
      }
      return result;
    }
    return PR_NO_DATA;
  }

  /**
   * Sends the battery query and decodes the reply. A leading 0x80 directly before 0x8A is dropped,
   * and the reply must then start with 0x8A. A 7 or 8 byte reply carries the level as decimal
   * digits in the low nibbles of its bytes from index 3. Any other length, a missing 0x8A or a
   * parse failure gives PR_FAIL, and a timeout gives PR_NO_RESPONSE.
   */
  private int readBatteryStatus(OutputStream oS, InputStream iS) {
    int result = PR_FAIL;
    packetCount = 0;
    if (help) {
      Log.d(TAG, "inside iGetBatteryStatus1 command");
    }
    byte[] response = new byte[10];
    byte[] command = {-118, -51, -106, 4};
    if (iS != null && oS != null) {
      flushJunkData();
      timedOut = false;
      try {
        int read;
        oS.flush();
        startCommandTimer();
        SystemClock.sleep(50L);
        oS.write(command);
        if (help) {
          Log.e(TAG, "Batery status Cmd: " + HexString.bufferToHex(command));
        }
        SystemClock.sleep(500L);
        synchronized (iS) {
          do {
            if (timedOut) {
              returnCode = PR_FAIL;
              cancelCommandTimer();
              return PR_NO_RESPONSE;
            }
          } while (iS.available() <= 0);
          cancelCommandTimer();
          read = iS.read(response);
        }
        if (help) {
          Log.e(TAG, "response of Batery status: " + HexString.bufferToHex(response, 0, read));
        }
        // A read of 0 or less skips the prefix checks and then fails the length test below.
        if (read > 0) {
          try {
            // The reply is shifted left by one in place and read is reduced, so the length checks
            // below see only the 0x8A reply.
            if (response[0] == -128 && response[1] == commandPrefix) {
              if (help) {
                Log.d(TAG, "Flushing the 80 received as first byte");
              }
              byte[] shifted = new byte[read - 1];
              System.arraycopy(response, 1, shifted, 0, read - 1);
              System.arraycopy(shifted, 0, response, 0, read - 1);
              read--;
            }
            if (response[0] != commandPrefix) {
              if (help) {
                Log.d(TAG, "8a Not Received....");
              }
              return result;
            }
          } catch (Exception e) {
            return result;
          }
        }
        byte[] responseArray = new byte[1];
        if (read == 7) {
          if (help) {
            Log.d(TAG, "Response of Batry stat for 2 bytes");
          }
          // Seven bytes: two digit nibbles form one byte whose hex text reads as a decimal number;
          // e.g. low nibbles 7 and 5 give 0x75, then "75", then 75.
          int higher = response[3] & 0xf;
          responseArray[0] = (byte) (response[4] & 0xf | higher << 4);
        } else {
          if (read != 8) {
            return result;
          }
          if (help) {
            Log.d(TAG, "Response of Batry stat for 3 bytes");
          }
          // Eight bytes: three digit nibbles, the first in a byte of its own; e.g. 1, 0 and 0 give
          // 0x01 0x00, then "0100", then 100.
          int first = response[3] & 0xf;
          int higher = response[4] & 0xf;
          responseArray = new byte[]{(byte) first, (byte) (response[5] & 0xf | higher << 4)};
        }
        String hexValue = HexString.bufferToHex(responseArray);
        if (help) {
          Log.d(TAG, "Response of Batry stat command <1>: " + hexValue);
        }
        int level = Integer.parseInt(hexValue);
        if (help) {
          Log.d(TAG, "Response of Batry stat command <2>: " + level);
        }
        return level;
      } catch (Exception e) {
        if (help) {
          Log.d(TAG, "Exception Generated...!");
        }
      }
    } else {
      result = PR_PARAM_ERROR;
    }
    return result;
  }

  // Starts a reader thread that drains stale bytes from the printer until the flush timer ends it.
  private void flushJunkData() {
    // Each call blocks for at least flushDelayMs plus the 500 ms settle sleep, and the caller only
    // polls flushFinished every 50 ms.
    try {
      if (help) {
        Log.i(TAG, "FlushJunkData");
      }
      // flushFinished must be false before the reader starts, or the reader's loop would end at
      // once.
      flushFinished = false;
      startFlushThread();
      do {
        SystemClock.sleep(50L);
      } while (!flushFinished);
      stopFlushThread();
      stopFlushThread();
      SystemClock.sleep(500L);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // 180 degree fonts use codes 0xD0 to 0xD7.
  private static boolean isRotatedFont(byte font) {
    if (help) {
      Log.d(TAG, "getFontOrientation Font : " + font);
    }
    // Masking with ~0x2F clears bits 0 to 3 and bit 5, so every code from 0xD0 to 0xD7 becomes
    // 0xD0 and the upright codes 0x90 to 0x97 become 0x90; e.g. 0xD3 gives true and 0x93 false.
    int value = font & 0xff;
    boolean rotated;
    if ((value & ~0x2f) == 208) {
      if (help) {
        Log.d(TAG, "getFontOrientation True: " + value);
      }
      rotated = true;
    } else {
      if (help) {
        Log.d(TAG, "getFontOrientation False : " + value);
      }
      rotated = false;
    }
    return rotated;
  }

  private int grayLevelIndex(int level) {
    int index = 15;
    if (level <= 15) {
      index = 0;
    } else if (level > 15 && level <= 30) {
      index = 1;
    } else if (level > 30 && level <= 45) {
      index = 2;
    } else if (level > 45 && level <= 60) {
      index = 3;
    } else if (level > 60 && level <= 75) {
      index = 4;
    } else if (level > 75 && level <= 90) {
      index = 5;
    } else if (level > 90 && level <= 105) {
      index = 6;
    } else if (level > 105 && level <= 120) {
      index = 7;
    } else if (level > 120 && level <= 135) {
      index = 8;
    } else if (level > 135 && level <= 150) {
      index = 9;
    } else if (level > 150 && level <= 165) {
      index = 10;
    } else if (level > 165 && level <= 180) {
      index = 11;
    } else if (level > 180 && level <= 195) {
      index = 12;
    } else if (level > 195 && level <= 210) {
      index = 13;
    } else if (level > 210 && level <= 225) {
      index = 14;
    } else if (level <= 225 || level > 240) {
      index = 16;
    }
    return index;
  }

  /**
   * Drains stale input, sends the serial query and returns the reply bytes from index 3 up to but
   * excluding the last one, trimmed, with PR_SUCCESS, PR_NO_RESPONSE or PR_FAIL in returnCode. The
   * timer starts after the write here. A reply shorter than four bytes makes the String
   * constructor throw, which ends as PR_FAIL and null.
   */
  private String readSerialNumber(OutputStream oS, InputStream iS) {
    String retstring = null;
    byte[] response = new byte[25];
    byte[] message = {-118, -51, -103, 4};
    try {
      flushJunkData();
      timedOut = false;
      oS.flush();
      SystemClock.sleep(100L);
      if (help) {
        Log.d(TAG, "Get Serial Number Command : " + HexString.bufferToHex(message));
      }
      oS.write(message);
      startCommandTimer();
      SystemClock.sleep(500L);
      int read;
      synchronized (iS) {
        do {
          if (timedOut) {
            returnCode = PR_FAIL;
            cancelCommandTimer();
            returnCode = PR_NO_RESPONSE;
            return retstring;
          }
        } while (iS.available() <= 0);
        cancelCommandTimer();
        read = iS.read(response);
      }
      if (help) {
        Log.e(TAG, "Get Serial status: " + HexString.bufferToHex(response));
      }
      if (read > 0) {
        String serial = new String(response, 3, read - 4).trim();
        if (help) {
          Log.e(TAG, "Get Serial status: " + serial);
        }
        returnCode = PR_SUCCESS;
        retstring = serial;
      } else {
        returnCode = PR_FAIL;
      }
    } catch (Exception e) {
      if (help) {
        Log.d(TAG, "Exception Generated...!");
        e.printStackTrace();
      }
      returnCode = PR_FAIL;
    }
    return retstring;
  }

  /**
   * Fires once on the command Timer's thread when no reply came within timeoutMs. It sets the
   * shared timedOut flag that the wait loops poll, cancels its own timer and records PR_FAIL. The
   * waiting thread then calls cancelCommandTimer on the null timer, and that catch writes PR_FAIL
   * again.
   */
  private TimerTask createTimeoutTask() {
    return new TimerTask() {
      @Override
      public void run() {
        if (Printer.help) {
          Log.d(TAG, "<<<<<<<<<<<<<<<<Timeout Happened>>>>>>>>>>>>>>>");
        }
        Printer.timedOut = true;
        Printer.this.cancelCommandTimer();
        Printer.this.returnCode = PR_FAIL;
      }
    };
  }

  /**
   * Accepts A to Z, 0 to 9, space and $ % + - . / ; lowercase letters and everything else are
   * rejected.
   */
  private boolean isAllowedChar(byte data) {
    boolean isValid = true;
    if ((data < 65 || data > 90) && (data < 48 || data > 57)) {
      switch (data) {
        case 32:
        case 36:
        case 37:
        case 43:
        case 45:
        case 46:
        case 47:
          break;
        default:
          isValid = false;
          break;
      }
    }
    return isValid;
  }

  /**
   * Maps a grey level to a dither bucket, 0 being the darkest: steps of 24 up to 168, then one
   * bucket spanning 169 to 216, another for 217 to 240, and 9 above 240; e.g. 100 gives 4 and 200
   * gives 7.
   */
  private int bucketIndex(int level) {
    return level <= 24 ? 0
        : level > 24 && level <= 48 ? 1
        : level > 48 && level <= 72 ? 2
        : level > 72 && level <= 96 ? 3
        : level > 96 && level <= 120 ? 4
        : level > 120 && level <= 144 ? 5
        : level > 144 && level <= 168 ? 6
        : level > 168 && level <= 216 ? 7
        : level > 216 && level <= 240 ? 8 : 9;
  }

  /**
   * Like readSerialNumber, except the reply text runs from index 2 to the byte before the last,
   * and it is logged even when help is off.
   */
  private String readFirmwareNumber(OutputStream oS, InputStream iS) {
    String retstring = null;
    byte[] response = new byte[25];
    byte[] message = {-118, -54, 4};
    try {
      flushJunkData();
      timedOut = false;
      oS.flush();
      SystemClock.sleep(100L);
      if (help) {
        Log.d(TAG, "Get Firmware Number Command : " + HexString.bufferToHex(message));
      }
      oS.write(message);
      startCommandTimer();
      SystemClock.sleep(500L);
      int read;
      synchronized (iS) {
        do {
          if (timedOut) {
            returnCode = PR_FAIL;
            cancelCommandTimer();
            returnCode = PR_NO_RESPONSE;
            return retstring;
          }
        } while (iS.available() <= 0);
        cancelCommandTimer();
        read = iS.read(response);
      }
      if (help && read > 0) {
        Log.e(TAG, "Get Firmware Number Status: " + HexString.bufferToHex(response));
      }
      if (read > 0) {
        String firmware = new String(response, 2, read - 3).trim();
        Log.e(TAG, "Get Firmware Number Status: " + firmware);
        returnCode = PR_SUCCESS;
        retstring = firmware;
      } else {
        returnCode = PR_FAIL;
      }
    } catch (Exception e) {
      if (help) {
        Log.d(TAG, "Exception Generated...!");
        e.printStackTrace();
      }
      returnCode = PR_FAIL;
    }
    return retstring;
  }

  /**
   * Creates a new Timer for every command and schedules a fresh timeout task after timeoutMs. Each
   * wait has to end with cancelCommandTimer, or the task later sets timedOut and records PR_FAIL.
   */
  private void startCommandTimer() {
    try {
      timeoutTimer = new Timer();
      timeoutTask = createTimeoutTask();
      if (help) {
        Log.d(TAG, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");
      }
      timeoutTimer.schedule(timeoutTask, timeoutMs);
    } catch (Exception e) {
      returnCode = PR_FAIL;
    }
  }

  /**
   * Sends the test print command and polls every 200 ms for the first reply, returning
   * PR_NO_RESPONSE on timeout. A 0x80 reply that came within 1200 ms adds a 4500 ms wait, then
   * extra input is drained and its first non-0x80 byte decides the result; with none, the 0x80
   * gives PR_SUCCESS. Any other first byte goes straight to checkReturnCode.
   */
  private int sendTestPrint(OutputStream oS, InputStream iS) {
    int returnValue = PR_NO_RESPONSE;
    byte[] response = new byte[5];
    byte[] command = {-118, -63, 4};
    if (iS != null && oS != null) {
      try {
        flushJunkData();
        timedOut = false;
        oS.flush();
        SystemClock.sleep(200L);
        if (help) {
          Log.d(TAG, "Printer TestPrint Command : " + HexString.bufferToHex(command));
        }
        oS.write(command);
        SystemClock.sleep(50L);
        startCommandTimer();
        // begin is taken after the write and the 50 ms pause, so elapsed measures only the wait
        // for the reply and the read.
        Date begin = new Date();
        synchronized (iS) {
          do {
            if (timedOut) {
              returnCode = PR_NO_RESPONSE;
              cancelCommandTimer();
              return returnValue;
            }
            SystemClock.sleep(200L);
          } while (iS.available() <= 0);
          cancelCommandTimer();
          SystemClock.sleep(100L);
          int read = iS.read(response);
          if (help) {
            Log.e(TAG, "Test prn Resp = " + HexString.bufferToHex(response, 0, read));
          }
        }
        long elapsed = new Date().getTime() - begin.getTime();
        if (help) {
          Log.e(TAG, "Should i wait : " + elapsed);
        }
        if (response[0] == -128) {
          if (elapsed < 1200L) {
            if (help) {
              Log.e(TAG, "Just Waiting 4500 ........");
            }
            SystemClock.sleep(4500L);
            if (help) {
              Log.e(TAG, "Waiting OVER");
            }
          } else if (help) {
            Log.e(TAG, "I am not waiting");
          }
          if (response[0] == -128) {
            byte reply = response[0];
            boolean replyFound = false;
            while (iS.available() > 0) {
              byte[] temp = new byte[25];
              // Each drain round sleeps 250 ms before reading, giving later bytes time to arrive
              // while available() still reports data.
              SystemClock.sleep(250L);
              int templen = iS.read(temp);
              if (help) {
                Log.e(TAG, "<" + templen + ">Flushing Additional on 80 " + HexString.bufferToHex(temp, 0, templen));
              }
              if (!replyFound) {
                for (int j = 0; j < templen; j++) {
                  if (temp[j] != -128) {
                    reply = temp[j];
                    replyFound = true;
                    break;
                  }
                }
              }
            }
            if (replyFound) {
              return checkReturnCode(reply);
            }
            if (help) {
              Log.d(TAG, "Test print success" + response[0] + "\n" + HexString.bufferToHex(response));
            }
            if (help) {
              Log.e(TAG, "Out of API");
            }
            return checkReturnCode(response[0]);
          }
          while (iS.available() > 0) {
            if (help) {
              Log.e(TAG, "Flushing");
            }
            iS.read(new byte[200]);
            SystemClock.sleep(500L);
          }
          return checkReturnCode(response[0]);
        }
        returnValue = checkReturnCode(response[0]);
      } catch (IOException e) {
        if (help) {
          Log.d(TAG, "Exception Generated...!");
        }
        e.printStackTrace();
        returnValue = PR_FAIL;
      }
    } else {
      returnValue = PR_FAIL;
    }
    return returnValue;
  }

  /**
   * Cancels and drops the shared timer. When the timer is already null, as after the timeout task
   * has run, the NullPointerException lands in the catch and sets returnCode to PR_FAIL.
   */
  private void cancelCommandTimer() {
    try {
      timeoutTimer.cancel();
      timeoutTask = null;
      timeoutTimer = null;
      if (help) {
        Log.d(TAG, "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
      }
    } catch (Exception e) {
      returnCode = PR_FAIL;
    }
  }

  /**
   * Flushes stale input, sends the diagnose command, waits for the reply, then pauses one more
   * second before mapping its first byte. A timeout gives PR_NO_RESPONSE, a failed write or read
   * leaves the byte 0 and gives PR_FAIL, and null streams give PR_FAIL.
   */
  private int sendDiagnoseCommand(OutputStream oS, InputStream iS) {
    int returnValue = PR_FAIL;
    byte[] response = new byte[10];
    byte[] command = {-118, -64, 4};
    if (iS != null && oS != null) {
      flushJunkData();
      timedOut = false;
      try {
        oS.flush();
        oS.write(command);
        if (help) {
          Log.d(TAG, "Printer Diagnose Command : " + HexString.bufferToHex(command));
        }
        startCommandTimer();
        SystemClock.sleep(500L);
        synchronized (iS) {
          do {
            if (timedOut) {
              returnCode = PR_FAIL;
              cancelCommandTimer();
              return PR_NO_RESPONSE;
            }
          } while (iS.available() <= 0);
          cancelCommandTimer();
          iS.read(response);
        }
        SystemClock.sleep(1000L);
        if (help) {
          Log.d(TAG, "Printer diagnose Resp " + HexString.bufferToHex(response));
        }
      } catch (IOException e) {
        if (help) {
          Log.d(TAG, "printer diagnose exception");
        }
        e.printStackTrace();
      }
      returnValue = checkReturnCode(response[0]);
    }
    return returnValue;
  }

  // Builds 8A C6 9A <length high> <length low> <data> 04.
  private byte[] buildSizedPacket(byte[] data) {
    byte[] packet;
    try {
      ByteBuffer buffer = new ByteBuffer();
      buffer.appendByte(commandPrefix);
      buffer.appendByte((byte) -58);
      buffer.appendByte((byte) -102);
      int length = 0;
      if (data != null) {
        length = data.length;
      }
      byte low = (byte) (length & 0xff);
      buffer.appendByte((byte) (length >> 8 & 0xff));
      buffer.appendByte(low);
      if (length > 0) {
        buffer.appendBytes(data);
      }
      buffer.appendByte(packetTerminator);
      packet = buffer.getBuffer();
    } catch (Exception e) {
      e.printStackTrace();
      packet = null;
    }
    return packet;
  }

  /**
   * Sends paper feed without a stale-input flush and without a timer: read blocks until at least
   * one byte arrives, then the method waits 1.8 s before mapping that byte. Null streams give
   * PR_FAIL.
   */
  private int sendPaperFeed(OutputStream oS, InputStream iS) {
    byte[] response = new byte[1];
    byte[] command = {-118, -62, 4};
    int result;
    if (iS != null && oS != null) {
      try {
        oS.flush();
        oS.write(command);
        SystemClock.sleep(500L);
        synchronized (iS) {
          iS.read(response);
        }
        SystemClock.sleep(1800L);
        if (help) {
          Log.d(TAG, "PaperFeed" + HexString.bufferToHex(response));
        }
      } catch (Exception e) {
        if (help) {
          Log.d(TAG, "Exception Generated...!");
        }
        e.printStackTrace();
      }
      result = checkReturnCode(response[0]);
    } else {
      result = PR_FAIL;
    }
    return result;
  }

  // Wraps text bytes as 8A C3 <data> 04.
  private byte[] buildTextPacket(byte[] data) {
    byte[] packet;
    try {
      ByteBuffer buffer = new ByteBuffer();
      buffer.appendByte(commandPrefix);
      buffer.appendByte(binaryCommand);
      buffer.appendBytes(data);
      buffer.appendByte(packetTerminator);
      packet = buffer.getBuffer();
    } catch (Exception e) {
      e.printStackTrace();
      packet = null;
    }
    return packet;
  }

  /**
   * Threshold path for iBmpPrint. It reads all remaining pixel data, sets a dot where all three
   * channel bytes are below 128, packs eight pixels per entry and hands the 48 byte rows to
   * sendFinalPacket. The stream is closed here once read.
   */
  private int convertAndPrintImage(OutputStream oS, InputStream iS) {
    if (help) {
      Log.d(TAG, ">>>>>>>>> convertNew...");
    }
    int[] rgb = new int[4];
    int result;
    try {
      if (help) {
        Log.d(TAG, ">>>>>>>> Before new size.........!");
      }
      int[] bmpbuffer = new int[width * height / 8];
      if (help) {
        Log.d(TAG, ">>>>>>>> AFTER new size.....< 1 >....!");
      }
      int bytesPerPixel = is24Bit ? 3 : 4;
      if (help) {
        Log.d(TAG, ">>>>>>>> AFTER new size.....< 2 >....!");
      }
      byte[] readBuffer = new byte[8192];
      if (help) {
        Log.d(TAG, ">>>>>>>> AFTER new size.....< 2a >....!");
      }
      ByteBuffer buffer = new ByteBuffer();
      int read;
      while ((read = iS.read(readBuffer)) >= 0) {
        buffer.appendBytes(readBuffer, read);
      }
      byte[] rawBmpData = buffer.getBuffer();
      if (help) {
        Log.d(TAG, ">>>>>>>> AFTER new size.....< 2b >....!");
      }
      int mask = 128;
      int bmpCounter = 0;
      int bits = 0;
      int offset = 0;
      for (int p = 0; p < width * height; p++) {
        rgb[0] = rawBmpData[offset];
        rgb[1] = rawBmpData[offset + 1];
        rgb[2] = rawBmpData[offset + 2];
        offset += bytesPerPixel;
        if ((rgb[0] ^ 0xff) > 100 && (rgb[1] ^ 0xff) > 100 && (rgb[2] ^ 0xff) > 100) {
          bits |= mask;
        }
        mask >>= 1;
        if (mask == 0) {
          bmpbuffer[bmpCounter++] = bits;
          bits = 0;
          mask = 128;
        }
      }
      if (help) {
        Log.d(TAG, ">>>>>>>> AFTER new size.....< 3 >....!");
      }
      if (iS != null) {
        try {
          iS.close();
        } catch (Exception e) {
          if (help) {
            Log.d(TAG, "Image Pack Exception in packet formation\n");
          }
        }
      }
      int remainder = bmpbuffer.length % 48;
      if (help) {
        Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
      }
      if (help) {
        Log.d(TAG, "infoWidth : " + width + ", infoHeight : " + height);
      }
      if (help) {
        Log.d(TAG, "The bmpbuffer after decoding - Length: " + bmpbuffer.length + ", is multiple of 48....> "
            + remainder);
      }
      if (help) {
        Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
      }
      // bmpbuffer holds width * height / 8 entries, 48 per row at width 384, so this check passes
      // for any image readBmpHeader accepted.
      if (remainder != 0) {
        return PR_BMP_FILE_NOT_FOUND;
      }
      byte[] charSet = new byte[bmpbuffer.length];
      byte[] resultSet = new byte[bmpbuffer.length];
      for (int n = 0; n < bmpbuffer.length; n++) {
        charSet[n] = (byte) (bmpbuffer[n] & 0xff);
      }
      if (help) {
        Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
      }
      return sendFinalPacket(bmpbuffer, oS);
    } catch (Exception e) {
      e.printStackTrace();
      result = PR_FAIL;
    }
    return result;
  }

  private boolean isPrintableBytes(byte[] data) {
    boolean isValid = false;
    if (data != null && data.length != 0) {
      for (int n = 0; n < data.length; n++) {
        if (!isAllowedChar(data[n])) {
          return isValid;
        }
      }
      return true;
    }
    return isValid;
  }

  /**
   * Returns the largest of the three by reusing num3 as the result; ties give the same number
   * whichever argument is chosen.
   */
  int maxOfThree(int num1, int num2, int num3) {
    if (num1 > num2) {
      if (num1 > num3) {
        num3 = num1;
      }
    } else if (num2 > num3) {
      num3 = num2;
    }
    return num3;
  }

  /**
   * Returns the smallest of the three by the same reuse of num3 as maxOfThree.
   */
  int minOfThree(int num1, int num2, int num3) {
    if (num1 < num2) {
      if (num1 < num3) {
        num3 = num1;
      }
    } else if (num2 < num3) {
      num3 = num2;
    }
    return num3;
  }

  /**
   * Converts a raw resource BMP into packets for iLogoPrint without printing. On any failure it
   * returns null and leaves the reason in returnCode, PR_DEMO_VERSION when Setup is not fully
   * active.
   */
  public byte[][] bGetBmpPackets(Context contextOfApp, int iResId) {
    byte[][] imgPackets = null;
    if (help) {
      Log.d(TAG, "bGetBmpPackets(File)");
    }
    // Gate used by the public methods: the activation check, a stream refresh when the keypad is
    // enabled, checkDevice, and then a mode switch that happens only when the current mode
    // differs; a failed switch reports PR_INACTIVE_PERIPHERAL.
    if (!gSetup.isFullActive()) {
      returnCode = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      int result = checkDevice();
      if (result != PR_SUCCESS) {
        returnCode = result;
      } else if (this.inputStream != null && outputStream != null) {
        if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, this.inputStream) != Setup.SUCCESS) {
          returnCode = PR_INACTIVE_PERIPHERAL;
        } else {
          InputStream stream;
          try {
            if (help) {
              Log.d(TAG, "Extracting the resourse");
            }
            stream = contextOfApp.getResources().openRawResource(iResId);
            if (help) {
              Log.d(TAG, "Resourse extracted");
            }
          } catch (Exception e) {
            if (help) {
              Log.d(TAG, "Resource not found");
            }
            returnCode = PR_BMP_FILE_NOT_FOUND;
            return imgPackets;
          }
          // readBmpHeader leaves the stream at the pixel data, which convertBmpStream reads and
          // closes.
          if (!readBmpHeader(null, stream)) {
            returnCode = PR_BMP_FILE_NOT_FOUND;
          } else {
            if (help) {
              Log.d(TAG, "Got the file INFO........!");
            }
            imgPackets = convertBmpStream(null, stream);
          }
        }
      } else {
        returnCode = PR_FAIL;
      }
    }
    return imgPackets;
  }

  /**
   * File variant of the converter above; a file that cannot be opened gives PR_BMP_FILE_NOT_FOUND
   * in returnCode and null.
   */
  public byte[][] bGetBmpPackets(File fBmpImgFile) {
    byte[][] imgPackets = null;
    if (help) {
      Log.d(TAG, "bGetBmpPackets(File)");
    }
    if (!gSetup.isFullActive()) {
      returnCode = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      int result = checkDevice();
      if (result != PR_SUCCESS) {
        returnCode = result;
      } else if (this.inputStream != null && outputStream != null) {
        if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, this.inputStream) != Setup.SUCCESS) {
          returnCode = PR_INACTIVE_PERIPHERAL;
        } else {
          FileInputStream stream;
          try {
            stream = new FileInputStream(fBmpImgFile);
          } catch (Exception e) {
            e.printStackTrace();
            returnCode = PR_BMP_FILE_NOT_FOUND;
            return imgPackets;
          }
          if (!readBmpHeader(null, stream)) {
            returnCode = PR_BMP_FILE_NOT_FOUND;
          } else {
            if (help) {
              Log.d(TAG, "Got the file INFO........!");
            }
            imgPackets = convertBmpStream(null, stream);
          }
        }
      } else {
        returnCode = PR_FAIL;
      }
    }
    return imgPackets;
  }

  /**
   * Path variant. A null or empty name is not checked first, so it fails at the open step as
   * PR_BMP_FILE_NOT_FOUND.
   */
  public byte[][] bGetBmpPackets(String stFileName) {
    byte[][] imgPackets = null;
    if (help) {
      Log.d(TAG, "bGetBmpPackets(File)");
    }
    if (!gSetup.isFullActive()) {
      returnCode = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      int result = checkDevice();
      if (result != PR_SUCCESS) {
        returnCode = result;
      } else if (this.inputStream != null && outputStream != null) {
        if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, this.inputStream) != Setup.SUCCESS) {
          returnCode = PR_INACTIVE_PERIPHERAL;
        } else {
          FileInputStream stream;
          try {
            File file = new File(stFileName);
            stream = new FileInputStream(file);
          } catch (Exception e) {
            e.printStackTrace();
            returnCode = PR_BMP_FILE_NOT_FOUND;
            return imgPackets;
          }
          if (!readBmpHeader(null, stream)) {
            returnCode = PR_BMP_FILE_NOT_FOUND;
          } else {
            if (help) {
              Log.d(TAG, "Got the file INFO........!");
            }
            imgPackets = convertBmpStream(null, stream);
          }
        }
      } else {
        returnCode = PR_FAIL;
      }
    }
    return imgPackets;
  }

  int midOfThree(int num1, int num2, int num3) {
    return (maxOfThree(num1, num2, num3) + minOfThree(num1, num2, num3)) / 2;
  }

  /**
   * Prints a raw resource BMP through the threshold path. The result is the code from the gate
   * checks, from the header read, or from the last packet reply.
   */
  public int iBmpPrint(Context contextOfApp, int iResId) {
    int result;
    if (!gSetup.isFullActive()) {
      result = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      result = checkDevice();
      if (result == PR_SUCCESS) {
        if (this.inputStream != null && outputStream != null) {
          if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, this.inputStream) != Setup.SUCCESS) {
            result = PR_INACTIVE_PERIPHERAL;
          } else {
            InputStream stream;
            try {
              if (help) {
                Log.d(TAG, "Extracting the resourse");
              }
              stream = contextOfApp.getResources().openRawResource(iResId);
              if (help) {
                Log.d(TAG, "Resourse extracted");
              }
            } catch (Exception e) {
              if (help) {
                Log.d(TAG, "Resource not found");
              }
              return PR_BMP_FILE_NOT_FOUND;
            }
            result = convertAndPrint(outputStream, null, stream, false);
          }
        } else {
          result = PR_FAIL;
        }
      }
    }
    return result;
  }

  /**
   * File variant of iBmpPrint; the threshold path prints the image.
   */
  public int iBmpPrint(File fBmpFile) {
    int result;
    if (!gSetup.isFullActive()) {
      result = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      result = checkDevice();
      if (result == PR_SUCCESS) {
        if (this.inputStream != null && outputStream != null) {
          if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, this.inputStream) != Setup.SUCCESS) {
            result = PR_INACTIVE_PERIPHERAL;
          } else {
            FileInputStream stream;
            try {
              stream = new FileInputStream(fBmpFile);
            } catch (Exception e) {
              e.printStackTrace();
              return PR_BMP_FILE_NOT_FOUND;
            }
            result = convertAndPrint(outputStream, null, stream, false);
          }
        } else {
          result = PR_FAIL;
        }
      }
    }
    return result;
  }

  /**
   * Stream variant. A stream reporting fewer than 60 available bytes is refused up front, since
   * the two BMP headers alone take 54 bytes. available() is only an estimate, so a stream that
   * reports less than it holds is refused too.
   */
  public int iBmpPrint(InputStream instBmpFileDataInputStream) {
    int result;
    if (!gSetup.isFullActive()) {
      result = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      result = checkDevice();
      if (result == PR_SUCCESS) {
        if (this.inputStream != null && outputStream != null) {
          if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, this.inputStream) != Setup.SUCCESS) {
            result = PR_INACTIVE_PERIPHERAL;
          } else {
            try {
              if (help) {
                Log.d(TAG, "Extracting the resourse");
              }
              if (instBmpFileDataInputStream.available() < 60) {
                return PR_BMP_FILE_NOT_FOUND;
              }
              if (help) {
                Log.d(TAG, "Resourse extracted");
              }
            } catch (Exception e) {
              if (help) {
                Log.d(TAG, "Resource not found");
              }
              return PR_BMP_FILE_NOT_FOUND;
            }
            File inDummyFile = new File("");
            if (help) {
              Log.e(TAG, "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");
            }
            result = convertAndPrint(outputStream, inDummyFile, instBmpFileDataInputStream, false);
          }
        } else {
          result = PR_FAIL;
        }
      }
    }
    return result;
  }

  /**
   * Path variant; unlike bGetBmpPackets(String), a null or empty name gives PR_PARAM_ERROR.
   */
  public int iBmpPrint(String stFileName) {
    int result;
    if (!gSetup.isFullActive()) {
      result = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      result = checkDevice();
      if (result == PR_SUCCESS) {
        if (this.inputStream != null && outputStream != null) {
          if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, this.inputStream) != Setup.SUCCESS) {
            result = PR_INACTIVE_PERIPHERAL;
          } else if (stFileName != null && stFileName.length() != 0) {
            FileInputStream stream;
            try {
              File file = new File(stFileName);
              stream = new FileInputStream(file);
            } catch (Exception e) {
              e.printStackTrace();
              return PR_BMP_FILE_NOT_FOUND;
            }
            result = convertAndPrint(outputStream, null, stream, false);
          } else {
            result = PR_PARAM_ERROR;
          }
        } else {
          result = PR_FAIL;
        }
      }
    }
    return result;
  }

  /**
   * Empties the text queue, which printing leaves in place. The call still goes through the device
   * check and mode switch.
   */
  public int iFlushBuf() {
    int result;
    if (!gSetup.isFullActive()) {
      result = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      result = checkDevice();
      if (result == PR_SUCCESS) {
        if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, inputStream) != Setup.SUCCESS) {
          result = PR_INACTIVE_PERIPHERAL;
        } else {
          pendingElements.removeAllElements();
          if (help) {
            Log.d(TAG, "REMOVE ALL ELEMENTS CLEAR ");
          }
          result = PR_SUCCESS;
        }
      }
    }
    return result;
  }

  /**
   * Returns the decoded battery level, 0 or more, or a negative PR_ code.
   */
  public int iGetBatteryStatus() {
    int result;
    if (!gSetup.isFullActive()) {
      result = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      result = checkDevice();
      if (result == PR_SUCCESS) {
        if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, inputStream) != Setup.SUCCESS) {
          result = PR_INACTIVE_PERIPHERAL;
        } else {
          result = readBatteryStatus(outputStream, inputStream);
        }
      }
    }
    return result;
  }

  /**
   * Status left by the last method that records one. bGetBmpPackets, sGetFirmwareVersion and
   * sGetSerialNumber report their failures only here.
   */
  public int iGetReturnCode() {
    return returnCode;
  }

  /**
   * Same gate and sources as iBmpPrint, but the image goes through the 3x3 dither in
   * ditherAndPrint.
   */
  public int iGreyscalePrint(Context contextOfApp, int iResId) {
    int result;
    if (!gSetup.isFullActive()) {
      result = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      result = checkDevice();
      if (result == PR_SUCCESS) {
        if (this.inputStream != null && outputStream != null) {
          if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, this.inputStream) != Setup.SUCCESS) {
            result = PR_INACTIVE_PERIPHERAL;
          } else {
            InputStream stream;
            try {
              if (help) {
                Log.d(TAG, "Extracting the resourse");
              }
              stream = contextOfApp.getResources().openRawResource(iResId);
              if (help) {
                Log.d(TAG, "Resourse extracted");
              }
            } catch (Exception e) {
              if (help) {
                Log.d(TAG, "Resource not found");
              }
              return PR_BMP_FILE_NOT_FOUND;
            }
            result = convertAndPrint(outputStream, null, stream, true);
          }
        } else {
          result = PR_FAIL;
        }
      }
    }
    return result;
  }

  /**
   * File variant of the greyscale print; an unopenable file gives PR_BMP_FILE_NOT_FOUND.
   */
  public int iGreyscalePrint(File fBmpFile) {
    int result;
    if (!gSetup.isFullActive()) {
      result = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      result = checkDevice();
      if (result == PR_SUCCESS) {
        if (this.inputStream != null && outputStream != null) {
          if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, this.inputStream) != Setup.SUCCESS) {
            result = PR_INACTIVE_PERIPHERAL;
          } else {
            FileInputStream stream;
            try {
              stream = new FileInputStream(fBmpFile);
            } catch (Exception e) {
              e.printStackTrace();
              return PR_BMP_FILE_NOT_FOUND;
            }
            result = convertAndPrint(outputStream, null, stream, true);
          }
        } else {
          result = PR_FAIL;
        }
      }
    }
    return result;
  }

  /**
   * Stream variant of the greyscale print, with the same 60 byte available() check as
   * iBmpPrint(InputStream).
   */
  public int iGreyscalePrint(InputStream instBmpFileDataInputStream) {
    int result;
    if (!gSetup.isFullActive()) {
      result = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      result = checkDevice();
      if (result == PR_SUCCESS) {
        if (this.inputStream != null && outputStream != null) {
          if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, this.inputStream) != Setup.SUCCESS) {
            result = PR_INACTIVE_PERIPHERAL;
          } else {
            try {
              if (help) {
                Log.d(TAG, "Extracting the resourse");
              }
              if (instBmpFileDataInputStream.available() < 60) {
                return PR_BMP_FILE_NOT_FOUND;
              }
              if (help) {
                Log.d(TAG, "Resourse extracted");
              }
            } catch (Exception e) {
              if (help) {
                Log.d(TAG, "Resource not found");
              }
              return PR_BMP_FILE_NOT_FOUND;
            }
            File inDummyFile = new File("");
            if (help) {
              Log.e(TAG, "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");
            }
            result = convertAndPrint(outputStream, inDummyFile, instBmpFileDataInputStream, true);
          }
        } else {
          result = PR_FAIL;
        }
      }
    }
    return result;
  }

  /**
   * Path variant of the greyscale print; a null or empty name gives PR_PARAM_ERROR.
   */
  public int iGreyscalePrint(String stFileName) {
    int result;
    if (!gSetup.isFullActive()) {
      result = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      result = checkDevice();
      if (result == PR_SUCCESS) {
        if (this.inputStream != null && outputStream != null) {
          if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, this.inputStream) != Setup.SUCCESS) {
            result = PR_INACTIVE_PERIPHERAL;
          } else if (stFileName != null && stFileName.length() != 0) {
            FileInputStream stream;
            try {
              File file = new File(stFileName);
              stream = new FileInputStream(file);
            } catch (Exception e) {
              e.printStackTrace();
              return PR_BMP_FILE_NOT_FOUND;
            }
            result = convertAndPrint(outputStream, null, stream, true);
          } else {
            result = PR_PARAM_ERROR;
          }
        } else {
          result = PR_FAIL;
        }
      }
    }
    return result;
  }

  /**
   * Returns byte 4 of the identity reply, 0 to 255, or a negative PR_ code.
   */
  public int iIdentifyPeripherals() {
    int result;
    if (!gSetup.isFullActive()) {
      result = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      result = checkDevice();
      if (result == PR_SUCCESS) {
        if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, inputStream) != Setup.SUCCESS) {
          result = PR_INACTIVE_PERIPHERAL;
        } else {
          result = identifyPrinter(outputStream, inputStream);
        }
      }
    }
    return result;
  }

  /**
   * Sends packets from bGetBmpPackets as they are. A null array is PR_PARAM_ERROR, checked before
   * the device check runs.
   */
  public int iLogoPrint(byte[][] bData) {
    int result;
    if (!gSetup.isFullActive()) {
      result = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      if (inputStream != null && outputStream != null && bData != null) {
        result = checkDevice();
        if (result == PR_SUCCESS) {
          if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, inputStream) != Setup.SUCCESS) {
            result = PR_INACTIVE_PERIPHERAL;
          } else {
            result = printGraphicPackets(outputStream, inputStream, bData);
          }
        }
      } else {
        result = PR_PARAM_ERROR;
      }
    }
    return result;
  }

  /**
   * Feeds paper; the result comes from the single reply byte read by sendPaperFeed.
   */
  public int iPaperFeed() {
    int result;
    if (!gSetup.isFullActive()) {
      result = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      result = checkDevice();
      if (result == PR_SUCCESS) {
        if (inputStream != null && outputStream != null) {
          if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, inputStream) != Setup.SUCCESS) {
            result = PR_INACTIVE_PERIPHERAL;
          } else {
            result = sendPaperFeed(outputStream, inputStream);
          }
        } else {
          result = PR_FAIL;
        }
      }
    }
    return result;
  }

  /**
   * The length and character rules per barcode type are enforced in sendBarcode.
   */
  public int iPrintBarcode(byte bBarcodeType, String stData) {
    int result;
    if (!gSetup.isFullActive()) {
      result = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      result = checkDevice();
      if (result == PR_SUCCESS) {
        if (inputStream != null && outputStream != null) {
          if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, inputStream) != Setup.SUCCESS) {
            result = PR_INACTIVE_PERIPHERAL;
          } else {
            result = sendBarcode(outputStream, inputStream, bBarcodeType, stData);
          }
        } else {
          result = PR_FAIL;
        }
      }
    }
    return result;
  }

  /**
   * Queues text under a font code from 1 to 16 without sending anything; iStartPrinting prints it.
   * Null or empty text gives PR_PARAM_ERROR and a font outside 1 to 16 gives PR_FAIL. A font whose
   * orientation differs from the last queued element gives PR_FONT_ORIENTATION_MISMATCH and leaves
   * the queue unchanged.
   */
  public int iPrinterAddData(byte bFont, String stTextData) {
    int result;
    if (!gSetup.isFullActive()) {
      result = PR_DEMO_VERSION;
    } else if (stTextData != null && stTextData.length() != 0) {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      result = checkDevice();
      if (result == PR_SUCCESS) {
        if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, inputStream) != Setup.SUCCESS) {
          result = PR_INACTIVE_PERIPHERAL;
        } else {
          if (help) {
            Log.d(TAG, "printer mode add text");
          }
          // Each font constant maps to a printer code, 0x90 to 0x97 upright and 0xD0 to 0xD7 for
          // 180 degrees. largeFont is set true for the small variants, so they wrap at 42 columns.
          if (bFont >= 1 && bFont <= 16) {
            if (bFont == PR_FONTLARGENORMAL) {
              largeFont = false;
              fontCode = (byte) 0x90;
            } else if (bFont == PR_FONTLARGEBOLD) {
              largeFont = false;
              fontCode = (byte) 0x91;
            } else if (bFont == PR_FONTSMALLNORMAL) {
              largeFont = true;
              fontCode = (byte) 0x92;
            } else if (bFont == PR_FONTSMALLBOLD) {
              largeFont = true;
              fontCode = (byte) 0x93;
            } else if (bFont == PR_FONTULLARGENORMAL) {
              largeFont = false;
              fontCode = (byte) 0x94;
            } else if (bFont == PR_FONTULLARGEBOLD) {
              largeFont = false;
              fontCode = (byte) 0x95;
            } else if (bFont == PR_FONTULSMALLNORMAL) {
              largeFont = true;
              fontCode = (byte) 0x96;
            } else if (bFont == PR_FONTULSMALLBOLD) {
              largeFont = true;
              fontCode = (byte) 0x97;
            } else if (bFont == PR_FONT180LARGENORMAL) {
              largeFont = false;
              fontCode = (byte) 0xd0;
            } else if (bFont == PR_FONT180LARGEBOLD) {
              largeFont = false;
              fontCode = (byte) 0xd1;
            } else if (bFont == PR_FONT180SMALLNORMAL) {
              largeFont = true;
              fontCode = (byte) 0xd2;
            } else if (bFont == PR_FONT180SMALLBOLD) {
              largeFont = true;
              fontCode = (byte) 0xd3;
            } else if (bFont == PR_FONT180ULLARGENORMAL) {
              largeFont = false;
              fontCode = (byte) 0xd4;
            } else if (bFont == PR_FONT180ULLARGEBOLD) {
              largeFont = false;
              fontCode = (byte) 0xd5;
            } else if (bFont == PR_FONT180ULSMALLNORMAL) {
              largeFont = true;
              fontCode = (byte) 0xd6;
            } else if (bFont == PR_FONT180ULSMALLBOLD) {
              largeFont = true;
              fontCode = (byte) 0xd7;
            }
            PrintElement element = new PrintElement();
            element.fontCode = fontCode;
            element.textData = stTextData;
            element.isLarge = largeFont;
            element.isText = true;
            if (help) {
              Log.d(TAG, "Added data : \n" + stTextData);
            }
            // Comparing with the last element is enough, since every earlier one passed the same
            // check.
            if (!pendingElements.isEmpty()) {
              int last = pendingElements.size() - 1;
              if (isRotatedFont(pendingElements.get(last).fontCode) != isRotatedFont(element.fontCode)) {
                if (help) {
                  Log.d(TAG, "ORIENTATION MISMATCH");
                }
                return PR_FONT_ORIENTATION_MISMATCH;
              }
              if (help) {
                Log.d(TAG, "-------- SAME ORIENTATION ---------");
              }
            }
            pendingElements.addElement(element);
            result = PR_SUCCESS;
          } else {
            result = PR_FAIL;
          }
        }
      }
    } else {
      result = PR_PARAM_ERROR;
    }
    return result;
  }

  /**
   * Queues one line of raw bytes, padded with spaces to full width: 42 for the small-font codes,
   * 24 for the large ones. Longer data keeps the initial PR_LIMIT_EXCEEDED. It skips the
   * activation check, checkDevice and the mode switch, and a font outside 1 to 16 gives
   * PR_PARAM_ERROR.
   */
  public int iPrinterAddData(byte bFont, byte[] bBinaryData) {
    int result = PR_LIMIT_EXCEEDED;
    if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
      reinitStreams();
    }
    if (bBinaryData != null && bBinaryData.length != 0) {
      if (help) {
        Log.d(TAG, "printer mode add text");
      }
      if (bFont >= 1 && bFont <= 16) {
        if (bFont == PR_FONTLARGENORMAL) {
          largeFont = false;
          fontCode = (byte) 0x90;
        } else if (bFont == PR_FONTLARGEBOLD) {
          largeFont = false;
          fontCode = (byte) 0x91;
        } else if (bFont == PR_FONTSMALLNORMAL) {
          largeFont = true;
          fontCode = (byte) 0x92;
        } else if (bFont == PR_FONTSMALLBOLD) {
          largeFont = true;
          fontCode = (byte) 0x93;
        } else if (bFont == PR_FONTULLARGENORMAL) {
          largeFont = false;
          fontCode = (byte) 0x94;
        } else if (bFont == PR_FONTULLARGEBOLD) {
          largeFont = false;
          fontCode = (byte) 0x95;
        } else if (bFont == PR_FONTULSMALLNORMAL) {
          largeFont = true;
          fontCode = (byte) 0x96;
        } else if (bFont == PR_FONTULSMALLBOLD) {
          largeFont = true;
          fontCode = (byte) 0x97;
        } else if (bFont == PR_FONT180LARGENORMAL) {
          largeFont = false;
          fontCode = (byte) 0xd0;
        } else if (bFont == PR_FONT180LARGEBOLD) {
          largeFont = false;
          fontCode = (byte) 0xd1;
        } else if (bFont == PR_FONT180SMALLNORMAL) {
          largeFont = true;
          fontCode = (byte) 0xd2;
        } else if (bFont == PR_FONT180SMALLBOLD) {
          largeFont = true;
          fontCode = (byte) 0xd3;
        } else if (bFont == PR_FONT180ULLARGENORMAL) {
          largeFont = false;
          fontCode = (byte) 0xd4;
        } else if (bFont == PR_FONT180ULLARGEBOLD) {
          largeFont = false;
          fontCode = (byte) 0xd5;
        } else if (bFont == PR_FONT180ULSMALLNORMAL) {
          largeFont = true;
          fontCode = (byte) 0xd6;
        } else if (bFont == PR_FONT180ULSMALLBOLD) {
          largeFont = true;
          fontCode = (byte) 0xd7;
        }
        // e.g. 30 bytes pass with a small-font code, where largeFont is true and the limit is 42,
        // but fail with a large-font code, whose limit is 24.
        if ((!largeFont || bBinaryData.length <= 42) && (largeFont || bBinaryData.length <= 24)) {
          PrintElement element = new PrintElement();
          element.fontCode = fontCode;
          byte[] spaces42 = "                                          ".getBytes();
          byte[] spaces24 = "                        ".getBytes();
          if (largeFont) {
            if (help) {
              Log.d(TAG, "Binary Small Font 42");
            }
            element.binaryData = new byte[42];
            System.arraycopy(spaces42, 0, element.binaryData, 0, 42);
          } else {
            if (help) {
              Log.d(TAG, "Binary Small Font 24");
            }
            element.binaryData = new byte[24];
            System.arraycopy(spaces24, 0, element.binaryData, 0, 24);
          }
          System.arraycopy(bBinaryData, 0, element.binaryData, 0, bBinaryData.length);
          element.isLarge = largeFont;
          element.isText = false;
          if (help) {
            Log.d(TAG, "Added BIN data : \n" + HexString.bufferToHex(bBinaryData));
          }
          if (!pendingElements.isEmpty()) {
            int last = pendingElements.size() - 1;
            if (isRotatedFont(pendingElements.get(last).fontCode) != isRotatedFont(element.fontCode)) {
              if (help) {
                Log.d(TAG, "ORIENTATION MISMATCH");
              }
              return PR_FONT_ORIENTATION_MISMATCH;
            }
            if (help) {
              Log.d(TAG, "-------- SAME ORIENTATION ---------");
            }
          }
          pendingElements.addElement(element);
          result = PR_SUCCESS;
        }
      } else {
        result = PR_PARAM_ERROR;
      }
    } else {
      result = PR_PARAM_ERROR;
    }
    return result;
  }

  /**
   * Queues a rule line: the symbol repeated across the full width for the font, 42 or 24
   * characters. The symbol must be a printable ASCII character from ! to ~; a space or anything
   * else gives PR_PARAM_ERROR.
   */
  public int iPrinterAddLine(byte bFont, char chSymbol) {
    int result;
    if (!gSetup.isFullActive()) {
      result = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      result = checkDevice();
      if (result == PR_SUCCESS) {
        if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, inputStream) != Setup.SUCCESS) {
          result = PR_INACTIVE_PERIPHERAL;
        } else if (chSymbol >= '!' && chSymbol <= '~') {
          if (bFont >= 1 && bFont <= 16) {
            if (bFont == PR_FONTLARGENORMAL) {
              largeFont = false;
              fontCode = (byte) 0x90;
            } else if (bFont == PR_FONTLARGEBOLD) {
              largeFont = false;
              fontCode = (byte) 0x91;
            } else if (bFont == PR_FONTSMALLNORMAL) {
              largeFont = true;
              fontCode = (byte) 0x92;
            } else if (bFont == PR_FONTSMALLBOLD) {
              largeFont = true;
              fontCode = (byte) 0x93;
            } else if (bFont == PR_FONTULLARGENORMAL) {
              largeFont = false;
              fontCode = (byte) 0x94;
            } else if (bFont == PR_FONTULLARGEBOLD) {
              largeFont = false;
              fontCode = (byte) 0x95;
            } else if (bFont == PR_FONTULSMALLNORMAL) {
              largeFont = true;
              fontCode = (byte) 0x96;
            } else if (bFont == PR_FONTULSMALLBOLD) {
              largeFont = true;
              fontCode = (byte) 0x97;
            } else if (bFont == PR_FONT180LARGENORMAL) {
              largeFont = false;
              fontCode = (byte) 0xd0;
            } else if (bFont == PR_FONT180LARGEBOLD) {
              largeFont = false;
              fontCode = (byte) 0xd1;
            } else if (bFont == PR_FONT180SMALLNORMAL) {
              largeFont = true;
              fontCode = (byte) 0xd2;
            } else if (bFont == PR_FONT180SMALLBOLD) {
              largeFont = true;
              fontCode = (byte) 0xd3;
            } else if (bFont == PR_FONT180ULLARGENORMAL) {
              largeFont = false;
              fontCode = (byte) 0xd4;
            } else if (bFont == PR_FONT180ULLARGEBOLD) {
              largeFont = false;
              fontCode = (byte) 0xd5;
            } else if (bFont == PR_FONT180ULSMALLNORMAL) {
              largeFont = true;
              fontCode = (byte) 0xd6;
            } else if (bFont == PR_FONT180ULSMALLBOLD) {
              largeFont = true;
              fontCode = (byte) 0xd7;
            }
            String temp = "";
            int columns;
            if (largeFont) {
              columns = 42;
            } else {
              columns = 24;
            }
            for (; columns > 0; columns--) {
              temp = temp.concat("" + chSymbol);
            }
            PrintElement element = new PrintElement();
            element.fontCode = fontCode;
            element.textData = temp;
            element.isLarge = largeFont;
            element.isText = true;
            if (help) {
              Log.d(TAG, "Added Line data : \n" + temp);
            }
            if (!pendingElements.isEmpty()) {
              int last = pendingElements.size() - 1;
              if (isRotatedFont(pendingElements.get(last).fontCode) != isRotatedFont(element.fontCode)) {
                if (help) {
                  Log.d(TAG, "ORIENTATION MISMATCH");
                }
                return PR_FONT_ORIENTATION_MISMATCH;
              }
              if (help) {
                Log.d(TAG, "-------- SAME ORIENTATION ---------");
              }
            }
            pendingElements.addElement(element);
            return PR_SUCCESS;
          }
          result = PR_PARAM_ERROR;
        } else {
          result = PR_PARAM_ERROR;
        }
      }
    }
    return result;
  }

  /**
   * Runs without the activation check used by most entry points and returns the mapped first reply
   * byte.
   */
  public int iPrinterDiagnostics() {
    if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
      reinitStreams();
    }
    int result = checkDevice();
    if (result == PR_SUCCESS) {
      if (inputStream != null && outputStream != null) {
        if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, inputStream) != Setup.SUCCESS) {
          result = PR_INACTIVE_PERIPHERAL;
        } else {
          result = sendDiagnoseCommand(outputStream, inputStream);
        }
      } else {
        result = PR_FAIL;
      }
    }
    return result;
  }

  /**
   * Prints the queued elements iNoofPrints times. Fewer than one copy gives PR_PARAM_ERROR and an
   * empty queue PR_NO_DATA. The queue stays filled afterwards.
   */
  public int iStartPrinting(int iNoofPrints) {
    int result;
    if (!gSetup.isFullActive()) {
      result = PR_DEMO_VERSION;
    } else {
      if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
        reinitStreams();
      }
      if (inputStream != null && outputStream != null) {
        if (iNoofPrints < 1) {
          result = PR_PARAM_ERROR;
        } else {
          result = checkDevice();
          if (result == PR_SUCCESS) {
            if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, inputStream) != Setup.SUCCESS) {
              result = PR_INACTIVE_PERIPHERAL;
            } else {
              result = printAllElements(iNoofPrints);
            }
          }
        }
      } else {
        result = PR_FAIL;
      }
    }
    return result;
  }

  /**
   * Skips the activation check. The call can take several seconds, because sendTestPrint waits 4.5
   * s more after a quick acknowledgement.
   */
  public int iTestPrint() {
    if (help) {
      Log.e(TAG, "In the API");
    }
    if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
      reinitStreams();
    }
    int result = checkDevice();
    if (result == PR_SUCCESS) {
      if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, this.inputStream) != Setup.SUCCESS) {
        result = PR_INACTIVE_PERIPHERAL;
      } else if (this.inputStream != null && outputStream != null) {
        result = sendTestPrint(outputStream, this.inputStream);
      } else {
        result = PR_FAIL;
      }
    }
    return result;
  }

  /**
   * Returns the firmware text or null, with the outcome left in returnCode.
   */
  public String sGetFirmwareVersion() {
    String version = null;
    if (help) {
      Log.e(TAG, "sGetFirmwareVersion");
    }
    if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
      reinitStreams();
    }
    int result = checkDevice();
    if (result != PR_SUCCESS) {
      returnCode = result;
    } else if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, this.inputStream) != Setup.SUCCESS) {
      returnCode = PR_INACTIVE_PERIPHERAL;
    } else if (this.inputStream != null && outputStream != null) {
      version = readFirmwareNumber(outputStream, this.inputStream);
    } else {
      returnCode = PR_FAIL;
    }
    return version;
  }

  /**
   * Returns the serial number text or null, with the outcome left in returnCode.
   */
  public String sGetSerialNumber() {
    String serial = null;
    if (help) {
      Log.e(TAG, "sGetSerialNumber");
    }
    if (gSetup.isFullFeatures() && gSetup.isKeypadEnabled()) {
      reinitStreams();
    }
    int result = checkDevice();
    if (result != PR_SUCCESS) {
      returnCode = result;
    } else if (gSetup.getModeCode() != Setup.MODE_PRINTER_MAG && gSetup.changeMode(Setup.MODE_PRINTER_MAG, outputStream, this.inputStream) != Setup.SUCCESS) {
      returnCode = PR_INACTIVE_PERIPHERAL;
    } else if (this.inputStream != null && outputStream != null) {
      serial = readSerialNumber(outputStream, this.inputStream);
    } else {
      returnCode = PR_FAIL;
    }
    return serial;
  }

  /**
   * Drains the response stream while flushJunkData waits. It reads available() under the stream
   * lock, reads exactly that many bytes when there are any, and sleeps between passes. It ends
   * when flushFinished turns true, and an exception also sets that flag, so the waiting caller is
   * released.
   */
  private class ReaderThread extends Thread {
    @Override
    public void run() {
      try {
        while (true) {
          int available;
          synchronized (Printer.this.inputStream) {
            available = Printer.this.inputStream.available();
          }
          SystemClock.sleep(50L);
          // The 25 ms pause before the second check lets a stop set by the flush task take effect
          // before one more read.
          if (available == 0 && !Printer.this.flushFinished) {
            continue;
          }
          SystemClock.sleep(25L);
          if (Printer.this.flushFinished) {
            break;
          }
          if (available > 0 && !Printer.this.flushFinished) {
            byte[] junk = new byte[available];
            synchronized (Printer.this.inputStream) {
              Printer.this.inputStream.read(junk);
            }
          }
          SystemClock.sleep(50L);
        }
      } catch (Exception e) {
        Printer.this.flushFinished = true;
        e.printStackTrace();
      }
      super.run();
    }
  }

  /**
   * One queued entry: either text to be wrapped at print time, or binary data already padded to
   * full width, together with the font code and width flag chosen when it was added.
   */
  private class PrintElement {
    public boolean isLarge;
    public byte fontCode;
    public String textData;
    public byte[] binaryData = null;
    public boolean isText = true;
  }
}
