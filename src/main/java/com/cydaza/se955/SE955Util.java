package com.cydaza.se955;

import com.cydaza.OdmUtil;

/**
 * SSI framing: [len, opcode, source, status, data..., ckHi, ckLo], len = 4 + data length, the
 * checksum being the two's complement of the 16-bit sum of the bytes before it.
 */
public class SE955Util {

    public static final int REPLY_REVISION = 0xA4;
    public static final int DECODE_DATA = 0xF3;

    /** Parameter numbers above 255 in the SSI extended form, 0xF0 then the low byte. */
    public static final byte[] GS1_DATABAR = {(byte) 0xF0, 0x52};
    public static final byte[] GS1_DATABAR_LIMITED = {(byte) 0xF0, 0x53};
    public static final byte[] GS1_DATABAR_EXPANDED = {(byte) 0xF0, 0x54};
    public static final byte[] CHINESE_2_OF_5 = {(byte) 0xF0, (byte) 0x98};

    /** PARAM_SEND data: no beep, decode format 0 (raw data), trigger mode 0 (level, hw pin). */
    public static final byte[] INIT_PARAMS = {(byte) 0xFF, (byte) 0xEE, 0x00, (byte) 0x8A, 0x00};

    protected static byte[] sDecodeData;

    public static byte[] getCmdPacket(int opcode, int source, int status, byte[] data) {
        int n = (data == null) ? 0 : data.length;
        byte[] packet = new byte[6 + n];
        packet[0] = (byte) (4 + n);
        packet[1] = (byte) opcode;
        packet[2] = (byte) source;
        packet[3] = (byte) status;
        if (n > 0) {
            System.arraycopy(data, 0, packet, 4, n);
        }
        int ck = -sum(packet, 4 + n);
        packet[4 + n] = (byte) (ck >> 8);
        packet[5 + n] = (byte) ck;
        return packet;
    }

    private static int sum(byte[] data, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += data[i] & 0xFF;
        }
        return sum;
    }

    /** The unsigned opcode of a well-formed packet filling exactly len bytes, else 0. */
    public static int getPacketOpcode(byte[] data, int len) {
        if (data == null || len < 6 || len > data.length || (data[0] & 0xFF) + 2 != len) {
            return 0;
        }
        int ck = ((data[len - 2] & 0xFF) << 8) | (data[len - 1] & 0xFF);
        return ((sum(data, len - 2) + ck) & 0xFFFF) == 0 ? data[1] & 0xFF : 0;
    }

    public static int getPacketOpcode(byte[] data) {
        return getPacketOpcode(data, data == null ? 0 : data.length);
    }

    public static boolean isValidPacket(byte[] data) {
        return getPacketOpcode(data) != 0;
    }

    /** The space-separated fields of a REPLY_REVISION packet, or null for any other reply. */
    public static String[] parseReplyRevision(byte[] data) {
        if (getPacketOpcode(data) != REPLY_REVISION) {
            return null;
        }
        return OdmUtil.bytesToAscii(data, 4, data.length - 6).trim().split("\\s+");
    }

    /** The text after the barcode-type byte of a DECODE_DATA packet, or null. */
    public static String parseDecodeData(byte[] data, int len) {
        sDecodeData = null;
        if (len < 7 || getPacketOpcode(data, len) != DECODE_DATA) {
            return null;
        }
        sDecodeData = new byte[len - 7];
        System.arraycopy(data, 5, sDecodeData, 0, len - 7);
        return OdmUtil.bytesToAscii(sDecodeData);
    }

    public static String getOpcodeString(int opcode) {
        switch (opcode) {
            case 0x80: return "VENDOR_INQUIRY";
            case 0xA3: return "REQUEST_REVISION";
            case 0xA4: return "REPLY_REVISION";
            case 0xC4: return "AIM_OFF";
            case 0xC5: return "AIM_ON";
            case 0xC6: return "PARAM_SEND";
            case 0xC7: return "PARAM_REQUEST";
            case 0xC8: return "PARAM_DEFAULTS";
            case 0xD0: return "CMD_ACK";
            case 0xD1: return "CMD_NAK";
            case 0xD3: return "CAPABILITIES_REQUEST";
            case 0xD4: return "CAPABILITIES_REPLY";
            case 0xE4: return "START_DECODE";
            case 0xE5: return "STOP_DECODE";
            case 0xE6: return "BEEP";
            case 0xE7: return "LED_ON";
            case 0xE8: return "LED_OFF";
            case 0xE9: return "SCAN_ENABLE";
            case 0xEA: return "SCAN_DISABLE";
            case 0xEB: return "SLEEP";
            case 0xF3: return "DECODE_DATA";
            default: return String.format("0x%02X", opcode & 0xFF);
        }
    }
}
