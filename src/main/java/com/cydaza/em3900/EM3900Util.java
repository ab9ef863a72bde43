package com.cydaza.em3900;

/**
 * EM3900 serial register protocol, 9600 8N1, fixed 8-byte frames:
 * <pre>
 *   request  7E 00 op pH pL bit val xor
 *   reply    02 00 op pH pL bit val xor
 * </pre>
 * op is 'R' (0x52) read or 'W' (0x57) write; a refused request (unknown setting, bad value) is
 * answered with op NAK (0x15). pH pL is the register (parameter) number, big endian; bit (0-7) is
 * the position of the setting in that register; val is the setting's value, unshifted (switches
 * 0 off, 1 on). xor is the XOR of bytes 0 to 6. A read carries val 0 and is answered 'R' with the
 * stored value; a write is answered 'W' echoing the value now stored. Barcode data is sent raw and
 * never starts with 02 00.
 */
public class EM3900Util {

    static final int OP_READ = 'R';
    static final int OP_WRITE = 'W';
    static final int OP_NAK = 0x15;
    static final int FRAME_LEN = 8;

    // Settings as {param, bit}. Switches hold 0 off / 1 on; TRIGGER_MODE holds 0 pulse, 1 host,
    // 2 continuous, 3 induction.
    static final int[] TRIGGER_MODE = {0x01, 0},
            UPCA = {0x10, 0}, UPCE = {0x10, 1}, EAN13 = {0x10, 2}, EAN8 = {0x10, 3},
            ISSN = {0x10, 4}, ISBN = {0x10, 5},
            CODE128 = {0x11, 0}, UCCEAN128 = {0x11, 1}, AIM128 = {0x11, 2}, CODE39 = {0x11, 3},
            CODE93 = {0x11, 4}, CODE11 = {0x11, 5}, CODABAR = {0x11, 6},
            I2OF5 = {0x12, 0}, MATRIX25 = {0x12, 1}, INDUSTRIAL25 = {0x12, 2},
            STANDARD25 = {0x12, 3}, MSI = {0x12, 4}, PLESSEY = {0x12, 5},
            GS1_DATABAR = {0x13, 0}, GS1_LIMITED = {0x13, 1}, GS1_EXPANDED = {0x13, 2},
            PDF417 = {0x14, 0}, DATAMATRIX = {0x14, 1}, QRCODE = {0x14, 2};

    static byte[] getCmdPacket(int op, int param, int bit, int value) {
        byte[] p = {0x7E, 0x00, (byte) op, (byte) (param >> 8), (byte) param, (byte) bit,
                (byte) value, 0};
        p[7] = xor(p);
        return p;
    }

    /**
     * The reply op (non-zero) when data starts with a whole reply frame whose xor matches; 0 for
     * anything else, such as barcode data.
     */
    public static int getPacketPrefixCode(byte[] data, int len) {
        if (data == null || Math.min(len, data.length) < FRAME_LEN || data[0] != 0x02
                || data[1] != 0x00 || xor(data) != data[7]) {
            return 0;
        }
        return data[2] & 0xFF;
    }

    private static byte xor(byte[] p) {
        byte x = 0;
        for (int i = 0; i < FRAME_LEN - 1; i++) {
            x ^= p[i];
        }
        return x;
    }
}
