package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SmartCard {

    private static final String TAG = "Prowess SDK 2.5.3" + "Smartcard";
    public static final int SC_SUCCESS = 0;
    public static final int SC_FAILURE = -3;
    public static final int SC_PrimarySCReader = -32;
    public static final int SC_SecondarySCReader = -33;
    public static final int SC_INSERTED_BUT_NOT_POWERED = -11;
    public static final int SC_INSERTED_AND_POWERED = -12;
    public static final int SC_Lc_Length_EXCEEDED = -13;
    public static final int PARAM_ERROR = -2;
    public static final int SC_ILLEGAL_LIBRARY = -50;
    public static final int SC_DEMO_VERSION = -51;
    public static final int SC_MASTER_FILE = 1;
    public static final int SC_DEDICATED_FILE_NAME = 2;
    public static final int SC_DEDICATED_FILE_ID = 3;
    public static final int SC_ELEMENTARY_FILE_ID = 4;
    public static final int SC_CURRENT_FILE = 1;
    private static final String paramErrorName = "SMARTCARD_PARAM_ERROR";
    private static final byte selectCmd = -92;
    private static final byte createCmd = -32;
    private static final byte deleteCmd = -28;
    private static final byte activateCmd = 68;
    private static final byte deactivateCmd = 4;
    private static final byte readBinaryCmd = -80;
    private static final byte writeBinaryCmd = -48;
    private static final byte updateBinaryCmd = -42;
    private static final byte eraseBinaryCmd = 14;
    private static final byte readRecordCmd = -78;
    private static final byte writeRecordCmd = -46;
    private static final byte updateRecordCmd = -36;
    private static final byte appendRecordCmd = -30;
    public static final int UNKNOWN_DRIVER = -2001;
    public static final int IMPOSSIBLE_OP_DRIVER = -2002;
    public static final int INCORRECT_ARGUMENTS = -2003;
    public static final int UNKNOWN_READER_CMD = -2004;
    public static final int RESP_BUFFER_OVERFLOW = -2005;
    public static final int WRONG_RES_UPON_RESET = -2006;
    public static final int MSG_LEN_EXCEEDS = -2007;
    public static final int BYTE_READING_ERR = -2008;
    public static final int CARD_POWERED_DOWN = -2009;
    public static final int CMD_INCORRECT_PARAM = -2010;
    public static final int INCORRECT_TCK_BYTE = -2011;
    public static final int CARD_RESET_ERROR = -2012;
    public static final int PROTOCOL_ERROR = -2013;
    public static final int CARD_MALFUNCTION = -2014;
    public static final int PARITY_ERROR = -2015;
    public static final int CARD_ABORTED = -2016;
    public static final int READER_ABORTED = -2017;
    public static final int RESYNCH_SUCCESS = -2018;
    public static final int PROTOCOL_PARAM_ERR = -2019;
    public static final int ALREADY_CARD_POWERED_DOWN = -2020;
    public static final int PCLINK_CMD_NOT_SUPPORTED = -2021;
    public static final int INVALID_PROCEDUREBYTE = -2022;
    public static final int MORE_DATA_SENT_OR_RECV = -2023;
    public static final int CARD_RESP_ERROR = -2024;
    public static final int CARD_REMOVED = -2025;
    public static final int CARD_CONSUMING_MORE_POWER = -2026;
    public static final int SC_NOT_INSERTED = -2027;
    public static final int NOT_IN_SMARTCARD_MODE = -5;
    public static final int READ_TIME_OUT = -1;
    public static final int SC_INACTIVE_PERIPHERAL = -52;
    public static final int SC_INVALID_DEVICE_ID = -53;
    public static final int SC_ISO_MODE = 21;
    public static final int SC_EMV_MODE = 22;
    // Reader status bytes; the status at index i is reported as -(2000 + i)
    private static final byte[] statusCodes = new byte[]{(byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05, (byte) 0x10, (byte) 0x12, (byte) 0x13, (byte) 0x15, (byte) 0x1B, (byte) 0x1D, (byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5, (byte) 0xA6, (byte) 0xA7, (byte) 0xA8, (byte) 0xB0, (byte) 0xE4, (byte) 0xE5, (byte) 0xE7, (byte) 0xF7, (byte) 0xF8, (byte) 0xFB};
    private static final String[] errorNames = new String[]{"SUCCESSFUL_COMMAND", "UNKNOWN_DRIVER", "IMPOSSIBLE_OP_DRIVER", "INCORRECT_ARGUMENTS", "UNKNOWN_READER_COMMAND", "RESP_BUFFER_OVERFLOW", "WRONG_RES_UPON_RESET", "MSG_LENGTH_EXCEEDS", "BYTE_READING_ERROR", "CARD_POWERED_DOWN", "CMD_INCORRECT_PARAM", "INCORRECT_TCK_BYTE", "CARD_RESET_ERROR", "PROTOCOL_ERROR", "CARD_MALFUNCTION", "PARITY_ERROR", "CARD_ABORTED", "READER_ABORTED", "RESYNCH_SUCCESS", "PROTOCOL_PARAM_ERROR", "ALREADY_CARD_POWERED_DOWN", "PCLINK_CMD_NOT_SUPPORTED", "INVALID_PROCEDUREBYTE", "MORE_DATA_SENT_OR_RECV", "CARD_RESPONSE_ERROR", "CARD_REMOVED", "CARD_CONSUMING_MORE_POWER", "ERR_BAD_ARGUMENT"};
    private static volatile boolean help = Setup.help;
    private static Timer timeoutTimer;
    String name;
    private InputStream inStream;
    private OutputStream outStream;
    private Setup setup;
    private byte primaryPcb = 0;
    private byte primaryPcbInit = 66;
    private byte secondaryPcb = 0;
    private byte secondaryPcbInit = 66;
    private long responseTimeout = 5000;
    private int lastError = 0;
    private volatile boolean timedOut = false;
    private boolean primaryReader = true;
    private boolean secondaryReader = false;
    private boolean needsProbe = false;
    private long flushDelay = 300;
    private volatile boolean flushStopped = false;
    private Timer flushTimer;
    private TimerTask flushTask;
    private JunkFlusher flushThread;
    private TimerTask timeoutTask;

    public SmartCard(Setup inSetup, OutputStream inOutputStream, InputStream inInputStream) throws Exception {
        if (inSetup != null && inOutputStream != null && inInputStream != null) {
            inStream = inInputStream;
            outStream = inOutputStream;
            setup = inSetup;
            primaryReader = true;
            needsProbe = true;
            secondaryReader = false;
        } else {
            throw new java.lang.Exception("Null Parameters");
        }
    }

    private int appendRecord(OutputStream inOutputStream, InputStream inInputStream, byte recNo, byte P2, String stBinary, byte[] response) {
        int return_length;
        return_length = PARAM_ERROR;
        byte[] byteAppendData = new byte[0];

        if (inInputStream != null && inOutputStream != null) {
            try {
                byte Lc = 0;
                if (stBinary != null && !(stBinary.equals(""))) {
                    byteAppendData = HexString.hexToBuffer(stBinary);
                    Lc = (byte) (byteAppendData.length);
                    if (byteAppendData.length > 249) {
                        Log.e(TAG, "The stBinaryData Length <" + byteAppendData.length + "> Exceeded 249(0xF9) bytes ");
                        return_length = SC_Lc_Length_EXCEEDED;
                        return return_length;
                    }
                }
                return_length = sendApdu(appendRecordCmd, recNo, P2, Lc, byteAppendData, (byte) 0, inOutputStream, inInputStream, response);
            } catch (NumberFormatException e) {
            }
        }
        return return_length;
    }

    // XOR of the first size bytes, stored at message[size]
    private static byte[] computeChecksum(byte[] message, int size) {
        byte result = 0;
        for (int i = 0; i < size; i++) {
            result ^= message[i];
        }
        message[size] = result;
        return message;
    }

    private TimerTask newInterruptTask() {
        return new TimerTask() {
            public void run() {
                flushThread.setUncaughtExceptionHandler(null);
                flushThread.interrupt();
                flushThread = null;
                flushStopped = true;
            }
        };
    }

    private int createFile(OutputStream inOutputStream, InputStream inInputStream, byte P1, byte P2, String stBinary, byte[] response) {
        byte[] byteCreateData = new byte[0];
        byte Lc = 0;
        int return_length = PARAM_ERROR;
        if (inInputStream != null && inOutputStream != null) {
            try {
                if (stBinary != null && !(stBinary.equals(""))) {
                    byteCreateData = HexString.hexToBuffer(stBinary);
                    if (byteCreateData.length > 249) {
                        Log.e(TAG, "The stFileDetails Length <" + byteCreateData.length + "> Exceeded 249(0xF9) bytes ");
                        return_length = SC_Lc_Length_EXCEEDED;
                        return return_length;
                    }
                    Lc = (byte) (byteCreateData.length);
                }
                return_length = sendApdu(createCmd, P1, P2, Lc, byteCreateData, (byte) 0, inOutputStream, inInputStream, response);
            } catch (NumberFormatException e) {
            }
        }
        return return_length;
    }

    private int deactivateFile(OutputStream inOutputStream, InputStream inInputStream, int typeFile, String stFileName, byte[] response) {
        byte[] byteFileNameBytes = new byte[0];
        byte LcName = 0;
        int return_length = PARAM_ERROR;
        if (inInputStream != null && inOutputStream != null) {
            try {
                if (stFileName != null && !(stFileName.equals(""))) {
                    byteFileNameBytes = HexString.hexToBuffer(stFileName);
                    LcName = (byte) (byteFileNameBytes.length);
                    if (byteFileNameBytes.length > 249) {
                        Log.e(TAG, "The fileNameBytes Length <" + byteFileNameBytes.length + "> Exceeded 249(0xF9) bytes ");
                        return_length = SC_Lc_Length_EXCEEDED;
                        return return_length;
                    }
                }
                switch (typeFile) {
                    case SC_MASTER_FILE:
                        return_length = sendApdu(deactivateCmd, (byte) 0, (byte) 4, LcName, byteFileNameBytes, (byte) 0, inOutputStream, inInputStream, response);
                        break;
                    case SC_DEDICATED_FILE_NAME:
                        return_length = sendApdu(deactivateCmd, (byte) 4, (byte) 4, LcName, byteFileNameBytes, (byte) 0, inOutputStream, inInputStream, response);
                        break;
                    case SC_DEDICATED_FILE_ID:
                        return_length = sendApdu(deactivateCmd, (byte) 0, (byte) 4, LcName, byteFileNameBytes, (byte) 0, inOutputStream, inInputStream, response);
                        break;
                    case SC_ELEMENTARY_FILE_ID:
                        return_length = sendApdu(deactivateCmd, (byte) 2, (byte) 4, LcName, byteFileNameBytes, (byte) 0, inOutputStream, inInputStream, response);
                        break;
                    default:
                        return_length = PARAM_ERROR;
                        break;
                }
            } catch (NumberFormatException e) {
            }
        }
        return return_length;
    }

    private int updateRecord(OutputStream inOutputStream, InputStream inInputStream, byte recNo, byte P2, String stBinary, byte[] response) {
        int return_length;
        return_length = PARAM_ERROR;
        byte[] byteUpdateRecordData = new byte[0];
        if (inInputStream != null && inOutputStream != null) {
            try {
                byte Lc = 0;
                if (stBinary != null && !(stBinary.equals(""))) {
                    byteUpdateRecordData = HexString.hexToBuffer(stBinary);
                    Lc = (byte) (byteUpdateRecordData.length);
                    if (byteUpdateRecordData.length > 249) {
                        Log.e(TAG, "The stBinaryData Length <" + byteUpdateRecordData.length + "> Exceeded 249(0xF9) bytes ");
                        return_length = SC_Lc_Length_EXCEEDED;
                        return return_length;
                    }
                }
                return_length = sendApdu(updateRecordCmd, recNo, P2, Lc, byteUpdateRecordData, (byte) 0, inOutputStream, inInputStream, response);
            } catch (NumberFormatException e) {
            }
        }
        return return_length;
    }

    private int deleteFile(OutputStream inOutputStream, InputStream inInputStream, int typeFile, String stFileName, byte[] response) {
        byte[] byteFileNameBytes = new byte[0];
        byte LcName = 0;
        int return_length = PARAM_ERROR;
        if (inInputStream != null && inOutputStream != null) {
            try {
                if (stFileName != null && !(stFileName.equals(""))) {
                    byteFileNameBytes = HexString.hexToBuffer(stFileName);
                    LcName = (byte) (byteFileNameBytes.length);
                    if (byteFileNameBytes.length > 249) {
                        Log.e(TAG, "The fileNameBytes Length <" + byteFileNameBytes.length + "> Exceeded 249(0xF9) bytes ");
                        return_length = SC_Lc_Length_EXCEEDED;
                        return return_length;
                    }
                }
                switch (typeFile) {
                    case SC_MASTER_FILE:
                        return_length = sendApdu(deleteCmd, (byte) 0, (byte) 4, LcName, byteFileNameBytes, (byte) 0, inOutputStream, inInputStream, response);
                        break;
                    case SC_DEDICATED_FILE_NAME:
                        return_length = sendApdu(deleteCmd, (byte) 4, (byte) 4, LcName, byteFileNameBytes, (byte) 0, inOutputStream, inInputStream, response);
                        break;
                    case SC_DEDICATED_FILE_ID:
                        return_length = sendApdu(deleteCmd, (byte) 0, (byte) 4, LcName, byteFileNameBytes, (byte) 0, inOutputStream, inInputStream, response);
                        break;
                    case SC_ELEMENTARY_FILE_ID:
                        return_length = sendApdu(deleteCmd, (byte) 2, (byte) 4, LcName, byteFileNameBytes, (byte) 0, inOutputStream, inInputStream, response);
                        break;
                    default:
                        return_length = PARAM_ERROR;
                        break;
                }
            } catch (NumberFormatException e) {
            }
        }
        return return_length;
    }

    private int activateFile(OutputStream inOutputStream, InputStream inInputStream, int typeFile, String stFileName, byte[] response) {
        byte[] byteFileNameBytes = new byte[0];
        byte LcName = 0;
        int return_length = PARAM_ERROR;
        if (inInputStream != null && inOutputStream != null) {
            try {
                if (stFileName != null && !(stFileName.equals(""))) {
                    byteFileNameBytes = HexString.hexToBuffer(stFileName);
                    LcName = (byte) (byteFileNameBytes.length);
                    if (byteFileNameBytes.length > 249) {
                        Log.e(TAG, "The fileNameBytes Length <" + byteFileNameBytes.length + "> Exceeded 249(0xF9) bytes ");
                        return_length = SC_Lc_Length_EXCEEDED;
                        return return_length;
                    }
                }
                switch (typeFile) {
                    case SC_MASTER_FILE:
                        return_length = sendApdu(activateCmd, (byte) 0, (byte) 4, LcName, byteFileNameBytes, (byte) 0, inOutputStream, inInputStream, response);
                        break;
                    case SC_DEDICATED_FILE_NAME:
                        return_length = sendApdu(activateCmd, (byte) 4, (byte) 4, LcName, byteFileNameBytes, (byte) 0, inOutputStream, inInputStream, response);
                        break;
                    case SC_DEDICATED_FILE_ID:
                        return_length = sendApdu(activateCmd, (byte) 0, (byte) 4, LcName, byteFileNameBytes, (byte) 0, inOutputStream, inInputStream, response);
                        break;
                    case SC_ELEMENTARY_FILE_ID:
                        return_length = sendApdu(activateCmd, (byte) 2, (byte) 4, LcName, byteFileNameBytes, (byte) 0, inOutputStream, inInputStream, response);
                        break;
                    default:
                        return_length = PARAM_ERROR;
                        break;
                }
            } catch (NumberFormatException e) {
            }
        }
        return return_length;
    }

    private int readBinary(OutputStream inOutputStream, InputStream inInputStream, boolean useShortFileId, byte P1, byte P2, byte LeOrLc, byte[] response) {

        byte[] byteBlankData = new byte[0];
        int return_length;
        return_length = PARAM_ERROR;
        if (inInputStream != null && inOutputStream != null) {
            if (useShortFileId)
                P1 -= 128;
            return_length = sendApdu(readBinaryCmd, P1, P2, (byte) 0, byteBlankData, LeOrLc, inOutputStream, inInputStream, response);
        }
        return return_length;
    }

    private int readRecord(OutputStream inOutputStream, InputStream inInputStream, byte recNo, byte encodingByte, byte LeOrLc, byte[] response) {

        byte[] byteBlankData = new byte[0];
        int return_length;
        return_length = PARAM_ERROR;
        if (inInputStream != null && inOutputStream != null) {
            return_length = sendApdu(readRecordCmd, recNo, encodingByte, (byte) 0, byteBlankData, LeOrLc, inOutputStream, inInputStream, response);
        }
        return return_length;
    }

    private int writeRecord(OutputStream inOutputStream, InputStream inInputStream, byte recNo, byte P2, String stBinary, byte[] response) {
        int return_length;
        return_length = PARAM_ERROR;
        byte[] byteWriteRecordData = new byte[0];
        if (inInputStream != null && inOutputStream != null) {
            try {
                byte Lc = 0;
                if (stBinary != null && !(stBinary.equals(""))) {
                    byteWriteRecordData = HexString.hexToBuffer(stBinary);
                    Lc = (byte) (byteWriteRecordData.length);
                    if (byteWriteRecordData.length > 249) {
                        Log.e(TAG, "The stBinaryData Length <" + byteWriteRecordData.length + "> Exceeded 249(0xF9) bytes ");
                        return_length = SC_Lc_Length_EXCEEDED;
                        return return_length;
                    }
                }
                return_length = sendApdu(writeRecordCmd, recNo, P2, Lc, byteWriteRecordData, (byte) 0, inOutputStream, inInputStream, response);
            } catch (NumberFormatException e) {
            }
        }
        return return_length;
    }

    private int updateBinary(OutputStream inOutputStream, InputStream inInputStream, boolean useShortFileId, byte P1, byte P2, String stBinary, byte[] response) {

        int return_length;
        return_length = PARAM_ERROR;
        byte[] byteupdateBinaryCmdData = new byte[0];
        if (inInputStream != null && inOutputStream != null) {

            try {

                byte Lc = 0;

                if (stBinary != null && !(stBinary.equals(""))) {

                    byteupdateBinaryCmdData = HexString.hexToBuffer(stBinary);
                    Lc = (byte) (byteupdateBinaryCmdData.length);

                    if (byteupdateBinaryCmdData.length > 249) {

                        Log.e(TAG, "The stBinaryData Length <" + byteupdateBinaryCmdData.length + "> Exceeded 249(0xF9) bytes ");
                        return_length = SC_Lc_Length_EXCEEDED;
                        return return_length;
                    }
                }

                if (useShortFileId)
                    P1 -= 128;
                return_length = sendApdu(updateBinaryCmd, P1, P2, Lc, byteupdateBinaryCmdData, (byte) 0, inOutputStream, inInputStream, response);
            } catch (NumberFormatException e) {
            }
        }
        return return_length;
    }

    private int writeBinary(OutputStream inOutputStream, InputStream inInputStream, byte P1, byte P2, String stBinary, byte[] response) {

        int return_length;
        return_length = PARAM_ERROR;
        byte[] byteWriteBinaryData = new byte[0];
        if (inInputStream != null && inOutputStream != null) {
            try {
                byte Lc = 0;
                if (stBinary != null && !(stBinary.equals(""))) {
                    byteWriteBinaryData = HexString.hexToBuffer(stBinary);
                    if (help)
                        Log.d(TAG, "The stBinaryData Length is: " + byteWriteBinaryData.length);
                    if (byteWriteBinaryData.length > 249) {
                        Log.e(TAG, "The Binary Data Length <" + byteWriteBinaryData.length + "> Exceeded 249(0xF9) bytes ");
                        return_length = SC_Lc_Length_EXCEEDED;
                        return return_length;
                    }
                    Lc = (byte) (byteWriteBinaryData.length);
                    if (help)
                        Log.d(TAG, "The Lc Length is: " + Lc + " : " + String.format("%d - %02X", Lc, Lc));
                }
                return_length = sendApdu(writeBinaryCmd, P1, P2, Lc, byteWriteBinaryData, (byte) 0, inOutputStream, inInputStream, response);
            } catch (NumberFormatException e) {
            }
        }
        return return_length;
    }

    private int selectFile(OutputStream inOutputStream, InputStream inInputStream, int typeFile, String stFileName, byte[] response) {
        byte[] byteFileNameBytes = new byte[0];
        byte LcName = 0;
        int return_length = PARAM_ERROR;
        if (inInputStream != null && inOutputStream != null) {
            try {
                if (stFileName != null && !(stFileName.equals(""))) {
                    byteFileNameBytes = HexString.hexToBuffer(stFileName);
                    LcName = (byte) (byteFileNameBytes.length);
                    if (byteFileNameBytes.length > 249) {
                        Log.e(TAG, "The fileNameBytes Length <" + byteFileNameBytes.length + "> Exceeded 249(0xF9) bytes ");
                        return_length = SC_Lc_Length_EXCEEDED;
                        return return_length;
                    }
                }
                switch (typeFile) {
                    case SC_MASTER_FILE:
                        return_length = sendApdu(selectCmd, (byte) 0, (byte) 4, LcName, byteFileNameBytes, (byte) 0, inOutputStream, inInputStream, response);
                        break;
                    case SC_DEDICATED_FILE_NAME:
                        return_length = sendApdu(selectCmd, (byte) 4, (byte) 4, LcName, byteFileNameBytes, (byte) 0, inOutputStream, inInputStream, response);
                        break;
                    case SC_DEDICATED_FILE_ID:
                        return_length = sendApdu(selectCmd, (byte) 0, (byte) 4, LcName, byteFileNameBytes, (byte) 0, inOutputStream, inInputStream, response);
                        break;
                    case SC_ELEMENTARY_FILE_ID:
                        return_length = sendApdu(selectCmd, (byte) 2, (byte) 4, LcName, byteFileNameBytes, (byte) 0, inOutputStream, inInputStream, response);
                        break;
                    default:
                        return_length = PARAM_ERROR;
                        break;
                }
            } catch (NumberFormatException e) {
            }
        }
        return return_length;
    }

    private int eraseBinary(OutputStream inOutputStream, InputStream inInputStream, boolean useShortFileId, byte P1, byte P2, String stBinary, byte[] response) {

        int return_length;
        return_length = PARAM_ERROR;
        byte[] byteEraseData = new byte[0];

        if (inInputStream != null && inOutputStream != null) {
            try {
                byte Lc = 0;
                if (stBinary != null && !(stBinary.equals(""))) {
                    byteEraseData = HexString.hexToBuffer(stBinary);
                    Lc = (byte) (byteEraseData.length);
                    if (byteEraseData.length > 249) {
                        Log.e(TAG, "The stBinaryData Length <" + byteEraseData.length + "> Exceeded 249(0xF9) bytes ");
                        return_length = SC_Lc_Length_EXCEEDED;
                        return return_length;
                    }
                }

                if (useShortFileId)
                    P1 -= 128;
                return_length = sendApdu(eraseBinaryCmd, P1, P2, Lc, byteEraseData, (byte) 0, inOutputStream, inInputStream, response);
            } catch (NumberFormatException e) {
            }
        }
        return return_length;
    }

    private void resetPcbs() {
        primaryPcb = 0;
        primaryPcbInit = 66;
        secondaryPcb = 0;
        secondaryPcbInit = 66;
    }

    private int probeCard() {
        int scReaderMode = 0;
        int returnData = 0;
        if (primaryReader)
            scReaderMode = Setup.MODE_PRIMARY_SMARTCARD;
        else if (secondaryReader)
            scReaderMode = Setup.MODE_SECONDARY_SMARTCARD;
        else
            return SC_INACTIVE_PERIPHERAL;
        returnData = setup.changeMode(scReaderMode, outStream, inStream);
        if (returnData == Setup.SUCCESS) {
            needsProbe = false;
            returnData = SC_SUCCESS;
        } else {
            return SC_FAILURE;
        }
        return returnData;
    }

    private void togglePrimaryPcb() {
        if (primaryPcb == (byte) 0x00)
            primaryPcb = 0x40;
        else
            primaryPcb = 0x00;
    }

    private int sendApdu(byte cla, byte ins, byte p1, byte p2, byte[] data, byte le, OutputStream inOutputStream, InputStream inInputStream, byte[] response) {
        int return_length;
        return_length = PARAM_ERROR;

        ByteBuffer byteBuffer = new ByteBuffer();
        byte msg[] = {(byte) 0, cla, ins, p1};
        int dataL = p2 & 0xff;
        int exp = le & 0xff;
        String strToSend = null;
        if (inInputStream != null && inOutputStream != null) {
            if (dataL < 0 && exp < 0) {
                byteBuffer.appendBytes(msg);
            } else if (dataL <= 0 && exp >= 0) {
                byteBuffer.appendBytes(msg);
                byteBuffer.appendByte(le);
            } else if (dataL > 0 && exp < 0) {
                byteBuffer.appendBytes(msg);
                byteBuffer.appendByte(p2);
                byteBuffer.appendBytes(data);
            } else if (dataL > 0 && exp >= 0) {
                byteBuffer.appendBytes(msg);
                byteBuffer.appendByte(p2);
                byteBuffer.appendBytes(data);
                byteBuffer.appendByte(le);
            } else {
                return return_length;
            }
            strToSend = HexString.bufferToHex(byteBuffer.getBuffer());
            if (help)
                Log.e(TAG, "APDU Command: <" + strToSend + ">");
            return_length = sendVendorCommand(inOutputStream, inInputStream, strToSend, response);
        }
        return return_length;
    }

    private int sendVendorCommand(OutputStream inOutputStream, InputStream inInputStream, String strToSend, byte[] response) {
        int return_length;
        return_length = PARAM_ERROR;
        byte[] stToSend;
        byte[] stRespData;

        stToSend = HexString.hexToBuffer("15" + strToSend);
        if (stToSend.length > 255) {
            Log.e(TAG, "The stBinaryData Length <" + stToSend.length + "> Exceeded 249(0xF9)+6 bytes ");
            return_length = SC_Lc_Length_EXCEEDED;
            return return_length;
        }
        stRespData = new byte[300];
        prepareReader();
        byte[] byteCommand;
        if (primaryReader)
            byteCommand = buildPrimaryCommand(stToSend);
        else if (secondaryReader)
            byteCommand = buildSecondaryCommand(stToSend);
        else
            return return_length;
        if ((inInputStream != null) && (inOutputStream != null) && (response.length >= 256)) {
            SystemClock.sleep(200);
            int responseLength = 0;
            try {
                startTimeoutTimer();
                responseLength = transmit(byteCommand, (byte) 7, inOutputStream, inInputStream, stRespData);
                cancelTimeoutTimer();
            } catch (Exception e) {
                if (lastError == 6) {
                    return_length = READ_TIME_OUT;
                    return return_length;
                }
            }
            if (responseLength < 0) {
                return_length = READ_TIME_OUT;
                return return_length;
            }
            // an I/O error or a reply shorter than a frame fails
            if (responseLength < 5)
                return SC_FAILURE;
            if (help)
                Log.d(TAG, "Respose is: " + stRespData.length + "\n" + HexString.bufferToHex(stRespData, 0, responseLength));
            return_length = statusFromCode(stRespData[3]);
            if (stRespData[3] == 0x00) {
                System.arraycopy(stRespData, 4, response, 0, responseLength - 5);
                responseLength = responseLength - 5;
                return_length = responseLength;
            } else if (stRespData[3] == -25 && stRespData[4] == 97) {
                // more response data is pending: fetch it with GET RESPONSE
                SystemClock.sleep(200);
                String stGetData = "FF";
                try {
                    stGetData = HexString.bufferToHex(stRespData, 5, 1);
                    if (help)
                        Log.d(TAG, "> Ruccursing Get Respose Command : 00C00000<" + stGetData + ">");
                } catch (Exception e) {
                    Log.e(TAG, "> Idea didnt work");
                    e.printStackTrace();
                }
                byte[] stGetDataResp = new byte[300];
                String stCommand = "00C00000" + stGetData;
                return_length = sendVendorCommand(inOutputStream, inInputStream, stCommand, stGetDataResp);
                if (return_length > 0) {
                    System.arraycopy(stGetDataResp, 0, response, 0, return_length);
                    if (help)
                        Log.d(TAG, "> Ruccursed Get Respose is : " + HexString.bufferToHex(response, 0, return_length));
                } else if (help) {
                    Log.d(TAG, "> Ruccursed Failed : " + return_length);
                }
            } else if (stRespData[3] == -25) {
                System.arraycopy(stRespData, 4, response, 0, responseLength - 5);
                responseLength = responseLength - 5;
                return_length = responseLength;
            } else if (stRespData[3] != 0) {
                System.arraycopy(stRespData, 4, response, 0, responseLength - 5);
            } else {
                return_length = SC_FAILURE;
            }
        }
        return return_length;
    }

    private int statusFromCode(byte errCode) {
        int return_length;
        return_length = 0;
        for (int i = 0; i < statusCodes.length; i++) {
            if (statusCodes[i] == errCode) {
                return_length = 2000 + i;
                return_length = return_length * (-1);
                return return_length;
            }
        }
        return_length = SC_FAILURE;
        return return_length;
    }

    private int sendModeCommand(OutputStream inOutputStream, InputStream inInputStream, String strToSend, byte[] response) {
        int return_length;
        return_length = PARAM_ERROR;
        byte[] stToSend;
        byte[] stRespData;
        stToSend = HexString.hexToBuffer(strToSend);
        stRespData = new byte[300];
        if (help)
            Log.d(TAG, "b " + primaryReader);
        if (help)
            Log.d(TAG, "b " + HexString.bufferToHex(stToSend));
        prepareReader();
        byte[] byteCommand;
        if (primaryReader)
            byteCommand = buildPrimaryCommand(stToSend);
        else if (secondaryReader)
            byteCommand = buildSecondaryCommand(stToSend);
        else
            return return_length;
        if (help)
            Log.d(TAG, "b " + HexString.bufferToHex(byteCommand));

        if ((inInputStream != null) && (inOutputStream != null) && (response.length >= 260)) {

            if (help)
                Log.d(TAG, "d " + byteCommand);
            SystemClock.sleep(200);
            int responseLength = 0;
            try {
                startTimeoutTimer();
                responseLength = transmit(byteCommand, (byte) 7, inOutputStream, inInputStream, stRespData);
                cancelTimeoutTimer();
            } catch (Exception e) {
                if (lastError == 6) {
                    return_length = READ_TIME_OUT;
                    return return_length;
                }
            }

            if (responseLength < 0) {
                return_length = READ_TIME_OUT;
                return return_length;
            }
            // an I/O error or a reply shorter than a frame fails
            if (responseLength < 5)
                return SC_FAILURE;
            if (help)
                Log.d(TAG, "Respose is: " + stRespData.length + "\n" + HexString.bufferToHex(stRespData, 0, responseLength));
            return_length = statusFromCode(stRespData[3]);
            if (stRespData[3] == 0x00) {
                System.arraycopy(stRespData, 4, response, 0, responseLength - 5);
                responseLength = responseLength - 5;
                return_length = responseLength;
            } else if (stRespData[3] == -25 && stRespData[4] == 97) {
                SystemClock.sleep(200);
                String stGetData = "FF";
                try {
                    stGetData = HexString.bufferToHex(stRespData, 5, 1);
                    if (help)
                        Log.d(TAG, "> Ruccursing Get Respose Command : 00C00000<" + stGetData + ">");
                } catch (Exception e) {
                    Log.e(TAG, "> Idea didnt work");
                    e.printStackTrace();
                }
                byte[] stGetDataResp = new byte[300];
                String stCommand = "00C00000" + stGetData;
                return_length = sendVendorCommand(inOutputStream, inInputStream, stCommand, stGetDataResp);
                if (return_length > 0) {
                    System.arraycopy(stGetDataResp, 0, response, 0, return_length);
                    if (help)
                        Log.d(TAG, "> Ruccursed Get Respose is : " + HexString.bufferToHex(response, 0, return_length));
                } else if (help) {
                    Log.d(TAG, "> Ruccursed Failed : " + return_length);
                }
            } else if (stRespData[3] != 0) {
                System.arraycopy(stRespData, 4, response, 0, responseLength - 5);
            } else {
                return_length = SC_FAILURE;
            }
        }
        return return_length;
    }

    private void reinitStreams() {
        this.inStream = setup.getResponseStream();
        this.outStream = setup.getCommandStream();
        setup.setDisplayEnabled(false);
        if (help)
            Log.d(TAG, "IO streams SmartCard re initialized");
    }

    private void prepareReader() {
        if (setup.isPrimaryModeActive()) {
            primaryReader = true;
            secondaryReader = false;
            if (setup.isScannerEnabled()) {
                this.resetPrimaryPcb();
                setup.setScannerEnabled(false);
            }
        } else if (setup.isSecondaryModeActive()) {
            primaryReader = false;
            secondaryReader = true;
            if (setup.isCashDrawerEnabled()) {
                this.resetSecondaryPcb();
                setup.setCashDrawerEnabled(false);
            }
        } else {
            primaryReader = false;
            secondaryReader = false;
        }
        if (setup.isIoReady()) {
            resetPcbs();
            if (help)
                Log.d(TAG, "The PCBs are Reset....!");
            if (setup.isOutputReady()) {
                togglePrimaryPcb();
                toggleSecondaryPcb();
                setup.setOutputReady(false);
                if (help)
                    Log.d(TAG, "The PCBs are Toggled....!");
            }
            setup.setIoReady(false);
        }
    }

    private synchronized int checkReaderReady() {
        int returnData = SC_ILLEGAL_LIBRARY;
        if (setup.isDemoActive()) {
            setup.doDeviceReset(outStream, inStream);
            if (setup.getActivationMode() == Setup.ActivationMode.DEVICE_LIST) {

                if (setup.isBusy())
                    returnData = SC_SUCCESS;
                else
                    returnData = setup.verifyDevice(null, this.outStream, this.inStream) == Setup.SUCCESS ? SC_SUCCESS : SC_INVALID_DEVICE_ID;

            } else if (setup.getActivationMode() == Setup.ActivationMode.FULL_VERSION) {
                returnData = SC_SUCCESS;
            } else if (setup.getActivationMode() == Setup.ActivationMode.DEMO_MODE) {
                returnData = SC_SUCCESS;
            }
        }
        return returnData;
    }

    private void toggleSecondaryPcb() {
        if (secondaryPcb == (byte) 0x00)
            secondaryPcb = 0x40;
        else
            secondaryPcb = 0x00;
    }

    private int transmit(byte[] sendData, byte readTime, OutputStream outputStream, InputStream inputStream, byte[] response) {

        int return_length;
        return_length = 0;

        timedOut = false;
        lastError = 0;

        long nbrOfTimesToCheckResponseHasArrived = 0;
        if ((inputStream != null) && (outputStream != null)) {
            try {
                nbrOfTimesToCheckResponseHasArrived = readTime;
                flushJunkData();
                outputStream.flush();
                SystemClock.sleep(50);
                outputStream.write(sendData);
                SystemClock.sleep(200);

                if (help)
                    Log.d(TAG, "Sent Data:" + HexString.bufferToHex(sendData));

                synchronized (inputStream) {
                    while (true) {

                        if (timedOut) {
                            if (help)
                                Log.d(TAG, "Timeout Occourred");
                            lastError = 6;
                            return_length = READ_TIME_OUT;
                            break;
                        }
                        if (inputStream.available() > 0) {
                            if (nbrOfTimesToCheckResponseHasArrived > 0) {
                                SystemClock.sleep(500);
                                return_length = inputStream.read(response);
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                if (help)
                    Log.d(TAG, "Send Exception generated");

                if (lastError == 6) {
                    return_length = PARAM_ERROR;
                } else {
                    return_length = 0;
                }
            }
        }
        return return_length;
    }

    private void startTimeoutTimer() {
        try {
            if (help)
                Log.d(TAG, "Start the Timeout Timer");
            timeoutTimer = new Timer();
            timeoutTask = newTimeoutTask();
            timeoutTimer.schedule(this.timeoutTask, 10000L);
        } catch (Exception e) {
            lastError = 10;
        }
    }

    private void cancelTimeoutTimer() {
        try {
            if (help)
                Log.d(TAG, "Cancel the Timeout Timer");
            timeoutTimer.cancel();
            timeoutTask = null;
            timeoutTimer = null;
        } catch (Exception e) {
            lastError = 10;
        }
    }

    private TimerTask newTimeoutTask() {
        return new TimerTask() {
            public void run() {
                if (help)
                    Log.d(TAG, "Timeout Happened..........!");
                timedOut = true;
                lastError = READ_TIME_OUT;
            }
        };
    }

    private void startFlushTimer() {
        try {
            flushThread = new JunkFlusher();
            flushThread.start();
            flushTimer = new Timer();

            flushTask = newInterruptTask();
            flushTimer.schedule(flushTask, flushDelay);

        } catch (Exception e) {
            lastError = SC_FAILURE;
        }
    }

    private void stopFlushTimer() {
        try {
            // The interrupt task may already have stopped the thread, and a second call finds the
            // timer gone too.
            if (flushThread != null)
                flushThread.interrupt();
            flushThread = null;
            if (flushTimer != null)
                flushTimer.cancel();
            flushTask = null;
            flushTimer = null;
            flushThread = null;
            flushStopped = true;
        } catch (Exception e) {
            lastError = SC_FAILURE;
        }
    }

    private void flushJunkData() {
        try {
            if (help)
                Log.i(TAG, "FlushJunkData");
            flushStopped = false;
            startFlushTimer();
            while (true) {
                SystemClock.sleep(50);
                if (flushStopped) {
                    break;
                }
            }
            stopFlushTimer();
            stopFlushTimer();
            SystemClock.sleep(300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] buildPrimaryCommand(byte[] commandData) {
        int size = commandData.length;
        int sizeOfCommand;
        if (size == 256)
            size--;
        sizeOfCommand = (0xff & size);

        if (help) {
            Log.d(TAG, "makeCmdFmtPri Gbp i/p Size of Command : " + sizeOfCommand + ", ipLen: " + commandData.length + ", crLen: " + size);
        }
        byte[] cmd = new byte[sizeOfCommand + 4];
        cmd[0] = primaryPcbInit;
        cmd[1] = primaryPcb;
        cmd[2] = HexString.hexToBuffer(Integer.toHexString(size))[0];

        for (int i = 0; i < sizeOfCommand; i++)
            cmd[i + 3] = commandData[i];

        byte[] finalCommand = computeChecksum(cmd, sizeOfCommand + 3);

        if (primaryPcb == 0x00)
            primaryPcb = 0x40;
        else
            primaryPcb = 0x00;

        byte[] byteCommand = new byte[sizeOfCommand + 4];
        System.arraycopy(finalCommand, 0, byteCommand, 0, sizeOfCommand + 4);
        return byteCommand;
    }

    private byte[] buildSecondaryCommand(byte[] commandData) {
        int size = commandData.length;
        int sizeOfCommand;
        if (size == 256)
            size--;
        sizeOfCommand = (0xff & size);
        if (help) {
            Log.d(TAG, "makeCmdFmtSec Gbp i/p Size of Command : " + sizeOfCommand + ", ipLen: " + commandData.length + ", crLen: " + size);
        }
        byte[] cmd = new byte[sizeOfCommand + 4];
        cmd[0] = secondaryPcbInit;
        cmd[1] = secondaryPcb;
        cmd[2] = HexString.hexToBuffer(Integer.toHexString(size))[0];

        for (int i = 0; i < sizeOfCommand; i++)
            cmd[i + 3] = commandData[i];

        byte[] finalCommand = computeChecksum(cmd, sizeOfCommand + 3);

        if (secondaryPcb == 0x00)
            secondaryPcb = 0x40;
        else
            secondaryPcb = 0x00;

        byte[] byteCommand = new byte[sizeOfCommand + 4];
        System.arraycopy(finalCommand, 0, byteCommand, 0, sizeOfCommand + 4);
        return byteCommand;
    }

    private int powerDown(OutputStream inOutputStream, InputStream inInputStream) {

        int return_length;
        return_length = 0;

        byte[] stPowerDownCmd;
        byte[] stRespData;

        stPowerDownCmd = HexString.hexToBuffer("11");
        stRespData = new byte[100];

        if ((inInputStream != null) && (inOutputStream != null)) {
            prepareReader();
            byte[] byteCommand;
            if (primaryReader)
                byteCommand = buildPrimaryCommand(stPowerDownCmd);
            else if (secondaryReader)
                byteCommand = buildSecondaryCommand(stPowerDownCmd);
            else
                return return_length = NOT_IN_SMARTCARD_MODE;

            if ((inInputStream != null) && (inOutputStream != null)) {
                int responseLength = 0;

                startTimeoutTimer();
                responseLength = transmit(byteCommand, (byte) 2, inOutputStream, inInputStream, stRespData);
                cancelTimeoutTimer();

                if (responseLength <= 0) {
                    if (lastError == 6)
                        return_length = READ_TIME_OUT;
                    else
                        return_length = SC_FAILURE;
                } else {
                    if (help)
                        Log.d(TAG, "Respose is: " + stRespData.length + "\n" + HexString.bufferToHex(stRespData));
                    if ((stRespData.length > 3) && (stRespData[3] == 0))
                        return 0;
                    if (stRespData[3] != 0)
                        return_length = statusFromCode(stRespData[3]);
                    else
                        return_length = SC_FAILURE;
                }
            } else
                return_length = SC_FAILURE;
        } else
            return_length = SC_FAILURE;
        return return_length;
    }

    private int powerUp(OutputStream pOutputStream, InputStream pInputStream, byte bLevel, byte[] pResponseBuffer) {

        int return_length;
        return_length = 0;
        byte[] stPowerUpCmd;
        byte[] stRespData;

        if (bLevel == (byte) 0)
            stPowerUpCmd = HexString.hexToBuffer("12");
        else
            stPowerUpCmd = HexString.hexToBuffer("12" + String.format("%02X", bLevel));
        if ((pInputStream != null) && (pOutputStream != null)) {
            if (pResponseBuffer.length < 256)
                return PARAM_ERROR;
            stRespData = new byte[300];
            prepareReader();
            byte[] byteCommand;
            if (primaryReader)
                byteCommand = buildPrimaryCommand(stPowerUpCmd);
            else if (secondaryReader)
                byteCommand = buildSecondaryCommand(stPowerUpCmd);
            else
                return return_length = NOT_IN_SMARTCARD_MODE;
            if (help)
                Log.d(TAG, "PowerUp Command:\n" + HexString.bufferToHex(byteCommand));
            int responseLength = 0;

            startTimeoutTimer();

            responseLength = transmit(byteCommand, (byte) 2, pOutputStream, pInputStream, stRespData);

            cancelTimeoutTimer();

            // an I/O error or a reply shorter than a frame fails
            if (responseLength < 5) {
                if (lastError == 6)
                    return_length = READ_TIME_OUT;
                else
                    return_length = SC_FAILURE;
            } else {

                if (help)
                    Log.d(TAG, "PowerUp Respose is: " + stRespData.length + "\n" + HexString.bufferToHex(stRespData, 0, responseLength));
                return_length = statusFromCode(stRespData[3]);
                if (stRespData[3] == 0) {
                    if (help)
                        Log.d(TAG, "> Power UP 00 Received");
                    System.arraycopy(stRespData, 4, pResponseBuffer, 0, responseLength - 5);
                    responseLength = responseLength - 5;
                    return_length = responseLength;
                } else if ((stRespData[3] != 0) && (responseLength == 5)) {
                    if (help)
                        Log.d(TAG, "> Power UP 00 NOT Received Only one byte Recd");
                    responseLength = responseLength - 4;
                    System.arraycopy(stRespData, 3, pResponseBuffer, 0, responseLength);
                } else if (stRespData[3] != 0) {
                    if (help)
                        Log.d(TAG, "> Power UP 00 NOT Received More than one byte Recd");
                    System.arraycopy(stRespData, 3, pResponseBuffer, 0, responseLength - 4);
                    responseLength = responseLength - 4;
                    return_length = responseLength;
                } else {
                    return_length = SC_FAILURE;
                }
            }
        } else
            return_length = SC_FAILURE;
        return return_length;
    }

    private int getCardStatus(OutputStream inOutputStream, InputStream inInputStream) {
        int return_length;
        return_length = 0;
        byte[] stCardStatusCmd;
        byte[] stRespData;

        stCardStatusCmd = HexString.hexToBuffer("17");
        stRespData = new byte[100];
        if ((inInputStream != null) && (inOutputStream != null)) {
            prepareReader();
            byte[] byteCommand;
            if (primaryReader)
                byteCommand = buildPrimaryCommand(stCardStatusCmd);
            else if (secondaryReader)
                byteCommand = buildSecondaryCommand(stCardStatusCmd);
            else
                return return_length = NOT_IN_SMARTCARD_MODE;

            int responseLength = 0;

            startTimeoutTimer();
            responseLength = transmit(byteCommand, (byte) 5, inOutputStream, inInputStream, stRespData);
            cancelTimeoutTimer();

            if (responseLength <= 0) {
                if (lastError == 6)
                    return_length = READ_TIME_OUT;
                else
                    return_length = SC_FAILURE;
            } else {
                if (help)
                    Log.d(TAG, "Respose is: " + stRespData.length + "\n" + HexString.bufferToHex(stRespData));
                if (stRespData.length <= 4)
                    return SC_FAILURE;

                if (stRespData[4] == 0x00)
                    return SC_NOT_INSERTED;
                else if (stRespData[4] == 0x04)
                    return SC_INSERTED_BUT_NOT_POWERED;
                else if (stRespData[4] == (byte) 0x06 || stRespData[4] == 0x07)
                    return SC_INSERTED_AND_POWERED;
                if (stRespData[4] == -94)
                    return CARD_MALFUNCTION;
                else if (stRespData[4] == -8)
                    return CARD_CONSUMING_MORE_POWER;
                else
                    return CARD_MALFUNCTION;
            }
        } else
            return_length = PARAM_ERROR;

        return return_length;
    }

    void resetPrimaryPcb() {
        this.primaryPcbInit = 66;
        this.primaryPcb = 0;
    }

    void resetSecondaryPcb() {
        this.secondaryPcbInit = 66;
        this.secondaryPcb = 0;
    }

    public int iSCActivateFile(int typeFile, String stFileName, byte[] bResponseBuffer) {
        int return_length;
        return_length = SC_INACTIVE_PERIPHERAL;

        if (!setup.isFullActive()) {
            return_length = SC_DEMO_VERSION;
            return return_length;
        }

        if (setup.getModeCode() == Setup.MODE_PRIMARY_SMARTCARD && !setup.isPrimarySmartCardEnabled()) {
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_SECONDARY_SMARTCARD && !setup.isSecondaryModeActive()) {
            return return_length;
        }
        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }
        int returnValue = checkReaderReady();
        if (returnValue != SC_SUCCESS)
            return returnValue;

        if (needsProbe || (setup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD && setup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD))
            if (probeCard() != SC_SUCCESS)
                return return_length;

        if ((inStream != null) && (outStream != null))
            return_length = activateFile(outStream, inStream, typeFile, stFileName, bResponseBuffer);
        else
            return_length = SC_FAILURE;

        return return_length;
    }

    public int iSCAppendRecord(byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) {

        int return_length;
        return_length = SC_INACTIVE_PERIPHERAL;

        if (!setup.isFullActive()) {
            return_length = SC_DEMO_VERSION;
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_PRIMARY_SMARTCARD && !setup.isPrimarySmartCardEnabled()) {
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_SECONDARY_SMARTCARD && !setup.isSecondaryModeActive()) {
            return return_length;
        }
        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }
        int returnValue = checkReaderReady();
        if (returnValue != SC_SUCCESS)
            return returnValue;
        if (needsProbe || (setup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD && setup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD))
            if (probeCard() != SC_SUCCESS)
                return return_length;

        if ((inStream != null) && (outStream != null))
            return_length = appendRecord(outStream, inStream, P1, P2, stBinaryData, bResponseBuffer);

        else
            return_length = SC_FAILURE;
        return return_length;
    }

    public int iSCCreateFile(String stFileDetails, byte[] bResponseBuffer) {

        int return_length;
        return_length = SC_INACTIVE_PERIPHERAL;

        if (!setup.isFullActive()) {
            return_length = SC_DEMO_VERSION;
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_PRIMARY_SMARTCARD && !setup.isPrimarySmartCardEnabled()) {
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_SECONDARY_SMARTCARD && !setup.isSecondaryModeActive()) {
            return return_length;
        }
        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }
        int returnValue = checkReaderReady();
        if (returnValue != SC_SUCCESS)
            return returnValue;

        if (needsProbe || (setup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD && setup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD))
            if (probeCard() != SC_SUCCESS)
                return return_length;
        if ((inStream != null) && (outStream != null))
            return_length = createFile(outStream, inStream, (byte) 0x00, (byte) 0x00, stFileDetails, bResponseBuffer);
        else
            return_length = SC_FAILURE;
        return return_length;
    }

    public int iSCDeactivateFile(int typeFile, String stFileName, byte[] bResponseBuffer) {
        int return_length;
        return_length = SC_INACTIVE_PERIPHERAL;

        if (!setup.isFullActive()) {
            return_length = SC_DEMO_VERSION;
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_PRIMARY_SMARTCARD && !setup.isPrimarySmartCardEnabled()) {
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_SECONDARY_SMARTCARD && !setup.isSecondaryModeActive()) {
            return return_length;
        }
        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }
        int returnValue = checkReaderReady();
        if (returnValue != SC_SUCCESS)
            return returnValue;
        if (needsProbe || (setup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD && setup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD))
            if (probeCard() != SC_SUCCESS)
                return return_length;
        if ((inStream != null) && (outStream != null))
            return_length = deactivateFile(outStream, inStream, typeFile, stFileName, bResponseBuffer);
        else
            return_length = SC_FAILURE;
        return return_length;
    }

    public int iSCDeleteFile(int typeFile, String stFileName, byte[] bResponseBuffer) {
        int return_length;
        return_length = SC_INACTIVE_PERIPHERAL;

        if (!setup.isFullActive()) {
            return_length = SC_DEMO_VERSION;
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_PRIMARY_SMARTCARD && !setup.isPrimarySmartCardEnabled()) {
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_SECONDARY_SMARTCARD && !setup.isSecondaryModeActive()) {
            return return_length;
        }
        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }
        int returnValue = checkReaderReady();
        if (returnValue != SC_SUCCESS)
            return returnValue;
        if (needsProbe || (setup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD && setup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD))
            if (probeCard() != SC_SUCCESS)
                return return_length;

        if ((inStream != null) && (outStream != null))
            return_length = deleteFile(outStream, inStream, typeFile, stFileName, bResponseBuffer);
        else
            return_length = SC_FAILURE;
        return return_length;
    }

    public int iSCEraseBinary(boolean useShortFileID, byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        int return_length;
        return_length = SC_INACTIVE_PERIPHERAL;
        if (!setup.isFullActive()) {
            return_length = SC_DEMO_VERSION;
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_PRIMARY_SMARTCARD && !setup.isPrimarySmartCardEnabled()) {
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_SECONDARY_SMARTCARD && !setup.isSecondaryModeActive()) {
            return return_length;
        }
        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }
        int returnValue = checkReaderReady();
        if (returnValue != SC_SUCCESS)
            return returnValue;
        if (needsProbe || (setup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD && setup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD))
            if (probeCard() != SC_SUCCESS)
                return return_length;

        if ((inStream != null) && (outStream != null))
            return_length = eraseBinary(outStream, inStream, useShortFileID, P1, P2, stBinaryData, bResponseBuffer);
        else
            return_length = SC_FAILURE;
        return return_length;
    }

    public int iSCGetCardStatus() {
        int return_length;
        return_length = SC_INACTIVE_PERIPHERAL;

        if (setup.getModeCode() == Setup.MODE_PRIMARY_SMARTCARD && !setup.isPrimarySmartCardEnabled()) {
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_SECONDARY_SMARTCARD && !setup.isSecondaryModeActive()) {
            return return_length;
        }
        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }
        int returnValue = checkReaderReady();
        if (returnValue != SC_SUCCESS)
            return returnValue;
        if (needsProbe || (setup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD && setup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD))
            if (probeCard() != SC_SUCCESS)
                return return_length;

        if ((inStream != null) && (outStream != null))

            return_length = getCardStatus(outStream, inStream);

        else
            return_length = SC_FAILURE;

        return return_length;
    }

    public int iSCPowerDown() {
        int return_length;
        return_length = SC_INACTIVE_PERIPHERAL;

        if (setup.getModeCode() == Setup.MODE_PRIMARY_SMARTCARD && !setup.isPrimarySmartCardEnabled()) {
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_SECONDARY_SMARTCARD && !setup.isSecondaryModeActive()) {
            return return_length;
        }
        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }

        if ((inStream != null) && (outStream != null)) {
            int returnValue = checkReaderReady();
            if (returnValue != SC_SUCCESS)
                return returnValue;
            if (needsProbe || (setup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD && setup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD))
                if (probeCard() != SC_SUCCESS)
                    return return_length;

            return_length = powerDown(outStream, inStream);
        } else {
            return_length = SC_FAILURE;
        }

        return return_length;
    }

    public int iSCPowerUpCommand(byte bLevel, byte[] bRespData) {

        int return_length;
        return_length = SC_INACTIVE_PERIPHERAL;

        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }
        int returnValue = checkReaderReady();
        if (returnValue != SC_SUCCESS)
            return returnValue;

        if (setup.getModeCode() == Setup.MODE_PRIMARY_SMARTCARD && !setup.isPrimarySmartCardEnabled()) {
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_SECONDARY_SMARTCARD && !setup.isSecondaryModeActive()) {
            return return_length;
        }

        if (needsProbe || (setup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD && setup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD))

            if (probeCard() != SC_SUCCESS)
                return return_length;

        if ((inStream != null) && (outStream != null)) {
            return_length = powerUp(outStream, inStream, bLevel, bRespData);
        } else {
            return_length = SC_FAILURE;
        }
        return return_length;
    }

    public int iSCReadBinary(boolean useShortFileID, byte P1, byte P2, byte LeOrLc, byte[] bResponseBuffer) {

        int return_length;
        return_length = SC_INACTIVE_PERIPHERAL;
        if (!setup.isFullActive()) {
            return_length = SC_DEMO_VERSION;
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_PRIMARY_SMARTCARD && !setup.isPrimarySmartCardEnabled()) {
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_SECONDARY_SMARTCARD && !setup.isSecondaryModeActive()) {
            return return_length;
        }
        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }
        int returnValue = checkReaderReady();
        if (returnValue != SC_SUCCESS)
            return returnValue;

        if (needsProbe || (setup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD && setup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD))
            if (probeCard() != SC_SUCCESS)
                return return_length;

        if ((inStream != null) && (outStream != null))

            return_length = readBinary(outStream, inStream, useShortFileID, P1, P2, LeOrLc, bResponseBuffer);
        else
            return_length = SC_FAILURE;
        return return_length;
    }

    public int iSCReadRecord(byte recNo, byte encodingByte, byte LeOrLc, byte[] response) {
        int return_length;
        return_length = SC_INACTIVE_PERIPHERAL;
        if (!setup.isFullActive()) {
            return_length = SC_DEMO_VERSION;
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_PRIMARY_SMARTCARD && !setup.isPrimarySmartCardEnabled()) {
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_SECONDARY_SMARTCARD && !setup.isSecondaryModeActive()) {
            return return_length;
        }
        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }
        int returnValue = checkReaderReady();
        if (returnValue != SC_SUCCESS)
            return returnValue;
        if (needsProbe || (setup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD && setup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD))
            if (probeCard() != SC_SUCCESS)
                return return_length;

        if ((inStream != null) && (outStream != null))

            return_length = readRecord(outStream, inStream, recNo, encodingByte, LeOrLc, response);
        else
            return_length = SC_FAILURE;
        return return_length;
    }

    public int iSCSelectFile(int typeFile, String stFileName, byte[] bResponseBuffer) {
        int return_length;
        return_length = SC_INACTIVE_PERIPHERAL;
        if (!setup.isFullActive()) {
            return_length = SC_DEMO_VERSION;
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_PRIMARY_SMARTCARD && !setup.isPrimarySmartCardEnabled()) {
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_SECONDARY_SMARTCARD && !setup.isSecondaryModeActive()) {
            return return_length;
        }
        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }
        int returnValue = checkReaderReady();
        if (returnValue != SC_SUCCESS)
            return returnValue;
        if (needsProbe || (setup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD && setup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD))
            if (probeCard() != SC_SUCCESS)
                return return_length;

        if ((inStream != null) && (outStream != null))
            return_length = selectFile(outStream, inStream, typeFile, stFileName, bResponseBuffer);
        else
            return_length = SC_FAILURE;
        return return_length;
    }

    public int iSCUpdateBinary(boolean useShortFileID, byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        int return_length;
        return_length = SC_INACTIVE_PERIPHERAL;

        if (!setup.isFullActive()) {
            return_length = SC_DEMO_VERSION;
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_PRIMARY_SMARTCARD && !setup.isPrimarySmartCardEnabled()) {
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_SECONDARY_SMARTCARD && !setup.isSecondaryModeActive()) {
            return return_length;
        }
        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }
        int returnValue = checkReaderReady();
        if (returnValue != SC_SUCCESS)
            return returnValue;
        if (needsProbe || (setup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD && setup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD))
            if (probeCard() != SC_SUCCESS)
                return return_length;

        if ((inStream != null) && (outStream != null))
            return_length = updateBinary(outStream, inStream, useShortFileID, P1, P2, stBinaryData, bResponseBuffer);
        else
            return_length = SC_FAILURE;
        return return_length;
    }

    public int iSCUpdateRecord(byte bRecNo, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        int return_length;
        return_length = SC_INACTIVE_PERIPHERAL;
        if (!setup.isFullActive()) {
            return_length = SC_DEMO_VERSION;
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_PRIMARY_SMARTCARD && !setup.isPrimarySmartCardEnabled()) {
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_SECONDARY_SMARTCARD && !setup.isSecondaryModeActive()) {
            return return_length;
        }
        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }
        int returnValue = checkReaderReady();
        if (returnValue != SC_SUCCESS)
            return returnValue;
        if (needsProbe || (setup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD && setup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD))
            if (probeCard() != SC_SUCCESS)
                return return_length;

        if ((inStream != null) && (outStream != null))
            return_length = updateRecord(outStream, inStream, bRecNo, P2, stBinaryData, bResponseBuffer);
        else
            return_length = SC_FAILURE;
        return return_length;
    }

    public int iSCWriteBinary(byte P1, byte P2, String stBinaryData, byte[] response) {
        int return_length;
        return_length = SC_INACTIVE_PERIPHERAL;

        if (!setup.isFullActive()) {
            return_length = SC_DEMO_VERSION;
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_PRIMARY_SMARTCARD && !setup.isPrimarySmartCardEnabled()) {
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_SECONDARY_SMARTCARD && !setup.isSecondaryModeActive()) {
            return return_length;
        }
        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }
        int returnValue = checkReaderReady();
        if (returnValue != SC_SUCCESS)
            return returnValue;

        if (needsProbe || (setup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD && setup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD))
            if (probeCard() != SC_SUCCESS)
                return return_length;
        if ((inStream != null) && (outStream != null))
            return_length = writeBinary(outStream, inStream, P1, P2, stBinaryData, response);
        else
            return_length = SC_FAILURE;
        return return_length;
    }

    public int iSCWriteBinary(boolean useShortFileId, byte P1, byte P2, String stBinaryData, byte[] pResponseBuffer) {
        int return_length;
        return_length = iSCWriteBinary(useShortFileId ? (byte) (P1 | 0x80) : P1, P2, stBinaryData, pResponseBuffer);

        return return_length;
    }

    public int iSCWriteRecord(byte bRecNo, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        int return_length;
        return_length = SC_INACTIVE_PERIPHERAL;
        if (!setup.isFullActive()) {
            return_length = SC_DEMO_VERSION;
            return return_length;
        }

        if (setup.getModeCode() == Setup.MODE_PRIMARY_SMARTCARD && !setup.isPrimarySmartCardEnabled()) {
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_SECONDARY_SMARTCARD && !setup.isSecondaryModeActive()) {
            return return_length;
        }
        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }
        int returnValue = checkReaderReady();
        if (returnValue != SC_SUCCESS)
            return returnValue;
        if (needsProbe || (setup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD && setup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD))
            if (probeCard() != SC_SUCCESS)
                return return_length;

        if ((inStream != null) && (outStream != null))
            return_length = writeRecord(outStream, inStream, bRecNo, P2, stBinaryData, bResponseBuffer);
        else
            return_length = SC_FAILURE;
        return return_length;
    }

    public int iSelectSCReader(int iSCReader) {
        int return_length;
        return_length = PARAM_ERROR;
        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }
        int returnValue = checkReaderReady();
        if (returnValue != SC_SUCCESS)
            return returnValue;
        switch (iSCReader) {
            case SC_PrimarySCReader:
                if (setup.isPrimarySmartCardEnabled()) {
                    primaryReader = true;
                    secondaryReader = false;
                    needsProbe = true;
                    return_length = SC_SUCCESS;
                } else
                    return_length = SC_INACTIVE_PERIPHERAL;
                break;
            case SC_SecondarySCReader:
                if (setup.isSecondarySmartCardEnabled()) {
                    primaryReader = false;
                    secondaryReader = true;
                    needsProbe = true;
                    return_length = SC_SUCCESS;
                } else
                    return_length = SC_INACTIVE_PERIPHERAL;
                break;
            default:
                break;
        }
        return return_length;
    }

    public int iSendReceiveApduCommand(String stApduCommand, byte[] bResponseBuffer) {
        int return_length;

        return_length = SC_INACTIVE_PERIPHERAL;
        if (!setup.isFullActive()) {
            return_length = SC_DEMO_VERSION;
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_PRIMARY_SMARTCARD && !setup.isPrimarySmartCardEnabled()) {
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_SECONDARY_SMARTCARD && !setup.isSecondaryModeActive()) {
            return return_length;
        }
        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }
        int returnValue = checkReaderReady();
        if (returnValue != SC_SUCCESS)
            return returnValue;

        if (needsProbe || (setup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD && setup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD))

            if (probeCard() != SC_SUCCESS)
                return return_length;

        if ((inStream != null) && (outStream != null))
            return_length = sendVendorCommand(outStream, inStream, stApduCommand, bResponseBuffer);
        else
            return_length = SC_FAILURE;

        return return_length;
    }

    public int iSetOperatingMode(int mode) {
        int return_length;
        return_length = SC_INACTIVE_PERIPHERAL;
        if (!setup.isFullActive()) {
            return_length = SC_DEMO_VERSION;
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_PRIMARY_SMARTCARD && !setup.isPrimarySmartCardEnabled()) {
            return return_length;
        }
        if (setup.getModeCode() == Setup.MODE_SECONDARY_SMARTCARD && !setup.isSecondaryModeActive()) {
            return return_length;
        }
        if (setup.isFullFeatures())
            if (setup.isDisplayEnabled()) {
                reinitStreams();
            }
        int returnValue = checkReaderReady();
        if (returnValue != SC_SUCCESS)
            return returnValue;

        if (needsProbe || (setup.getModeCode() != Setup.MODE_PRIMARY_SMARTCARD && setup.getModeCode() != Setup.MODE_SECONDARY_SMARTCARD))

            if (probeCard() != SC_SUCCESS)
                return return_length;

        if ((inStream != null) && (outStream != null)) {
            if (mode == SC_ISO_MODE || mode == SC_EMV_MODE) {
                String stCommand = "";
                int responseLength;
                byte[] byteResponseData;
                byteResponseData = new byte[270];
                if (mode == SC_ISO_MODE)
                    stCommand = "170047";
                else if (mode == SC_EMV_MODE)
                    stCommand = "170045";
                responseLength = sendModeCommand(outStream, inStream, stCommand, byteResponseData);
                return_length = responseLength;
                if (responseLength >= 1) {
                    if (help)
                        Log.d(TAG, "Resp: " + HexString.bufferToHex(byteResponseData, 0, 1));
                    stCommand = HexString.bufferToHex(byteResponseData, 0, 1);
                    if (stCommand.equals("47") || stCommand.equals("45")) {
                        if (help)
                            Log.d(TAG, "Resp:.......... " + stCommand);
                        return_length = SC_SUCCESS;
                    } else {
                        return_length = SC_FAILURE;
                    }

                }
            } else {
                return_length = PARAM_ERROR;
            }
        } else
            return_length = SC_FAILURE;
        return return_length;
    }

    // Drains bytes waiting on the input stream until flushStopped is set
    private class JunkFlusher extends Thread {

        public void run() {
            try {
                while (true) {
                    int inCount;

                    synchronized (inStream) {
                        inCount = inStream.available();
                    }
                    SystemClock.sleep(50);
                    if (inCount != 0 || flushStopped) {
                        SystemClock.sleep(25);
                        if (flushStopped)
                            break;
                        if ((inCount > 0) && (!flushStopped)) {
                            byte[] junkData = new byte[inCount];
                            inStream.read(junkData);
                        }
                        SystemClock.sleep(50);
                    }
                }
            } catch (Exception e) {
                if (help)
                    Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                flushStopped = true;
                e.printStackTrace();
            }
            super.run();
        }

    }
}
