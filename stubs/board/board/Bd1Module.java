/*
 * The constructor starts a daemon thread that reads the Pty one byte at a time and skips to the
 * next '$'. It then reads the 2-byte length and the rest of the frame, dropping headers whose
 * length is under 11, and answers each frame on that same thread. The public volatile position and
 * clock are read anew at each answer, so a test can change them while the module runs.
 */
package board;

// Stand-in for the BD-1 (BeiDou RDSS) satellite module on its serial line.

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.ZonedDateTime;
import java.util.Arrays;

/**
 * The BD-1 module on the device side of a {@link Pty}: reads RDSS 4.0 frames ("$", instruction,
 * 2-byte length, 3-byte user address, content, XOR) and answers from its own state, in the contents
 * bd1jni describes: DWSQ gives DWXX (its position, the time of its clock), TXSQ gives FKXX accepted
 * and, sent to its own address, the text back as TXXX from itself; ICJC gives ICXX (its card),
 * XTZJ gives ZJXX (its status), SJSC gives SJXX (its clock). A frame with a bad XOR gives FKXX
 * failure (flag 1). It stops when the Pty closes.
 */
public final class Bd1Module {
    public final int address;
    public volatile double latitude;
    public volatile double longitude;
    public volatile int elevation;
    public volatile Clock clock = Clock.systemUTC();
    /** Broadcast id, user feature, service period (s), level, encryption, subordinate users. */
    public final int[] card = {0x1F2E3D, 2, 60, 3, 0, 5};
    /** IC status, hardware status, battery, inbound status, then the powers of the six beams. */
    public final int[] status = {0, 0, 87, 0, 4, 3, 0, 2, 4, 1};
    private final Pty mPty;

    public Bd1Module(Pty pty, int address, double latitude, double longitude, int elevation) {
        mPty = pty;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
        Thread t = new Thread(this::run, "Bd1Module");
        t.setDaemon(true);
        t.start();
    }

    /** A frame from this module's address: header, content, XOR. */
    public byte[] frame(String ins, byte[] content) {
        int len = content.length + 11;
        byte[] f = new byte[len];
        f[0] = '$';
        System.arraycopy(ins.getBytes(StandardCharsets.US_ASCII), 0, f, 1, 4);
        put(f, 5, len, 2);
        put(f, 7, address, 3);
        System.arraycopy(content, 0, f, 10, content.length);
        for (int i = 0; i < len - 1; i++) f[len - 1] ^= f[i];
        return f;
    }

    private void run() {
        try {
            DataInputStream in = new DataInputStream(mPty.in());
            while (true) {
                byte[] f = new byte[7];
                if ((f[0] = in.readByte()) != '$') continue;
                in.readFully(f, 1, 6);
                int len = (f[5] & 0xFF) << 8 | f[6] & 0xFF;
                if (len < 11) continue;
                f = Arrays.copyOf(f, len);
                in.readFully(f, 7, len - 7);
                answer(f);
            }
        } catch (IOException e) {
            // the line is closed
        }
    }

    private void answer(byte[] f) throws IOException {
        String ins = new String(f, 1, 4, StandardCharsets.US_ASCII);
        byte x = 0;
        for (int i = 0; i < f.length - 1; i++) x ^= f[i];
        if (x != f[f.length - 1]) {
            send("FKXX", bytes(1, 1), Arrays.copyOfRange(f, 1, 5));
            return;
        }
        ZonedDateTime now = ZonedDateTime.now(clock);
        switch (ins) {
            case "DWSQ":
                send("DWXX", bytes(1, 0x20, 3, address, 1, now.getHour(), 1, now.getMinute(), 1,
                        now.getSecond(), 1, now.getNano() / 10_000_000), dms(longitude), dms(latitude),
                        bytes(2, elevation, 2, 0));
                break;
            case "TXSQ":
                send("FKXX", bytes(1, 0), Arrays.copyOfRange(f, 1, 5));
                int dest = (f[11] & 0xFF) << 16 | (f[12] & 0xFF) << 8 | f[13] & 0xFF;
                int bits = (f[14] & 0xFF) << 8 | f[15] & 0xFF;
                if (dest == address) {
                    send("TXXX", bytes(1, f[10], 3, address, 1, now.getHour(), 1, now.getMinute(), 2, bits),
                            Arrays.copyOfRange(f, 17, 17 + bits / 8), bytes(1, 0));
                }
                break;
            case "ICJC":
                send("ICXX", bytes(1, 0, 3, card[0], 1, card[1], 2, card[2], 1, card[3], 1, card[4], 2, card[5]));
                break;
            case "XTZJ":
                byte[] st = new byte[status.length];
                for (int i = 0; i < st.length; i++) st[i] = (byte) status[i];
                send("ZJXX", st);
                break;
            case "SJSC":
                send("SJXX", bytes(2, now.getYear(), 1, now.getMonthValue(), 1, now.getDayOfMonth(), 1,
                        now.getHour(), 1, now.getMinute(), 1, now.getSecond()));
                break;
            default:
                break;
        }
    }

    private void send(String ins, byte[]... parts) throws IOException {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        for (byte[] p : parts) c.write(p);
        mPty.out().write(frame(ins, c.toByteArray()));
    }

    /** Degrees, minutes, seconds and tenths of a second. */
    private static byte[] dms(double deg) {
        long tenths = Math.round(deg * 36000);
        return bytes(1, (int) (tenths / 36000), 1, (int) (tenths / 600 % 60), 1, (int) (tenths / 10 % 60),
                1, (int) (tenths % 10));
    }

    /** Pairs of (width in bytes, value), big-endian. */
    private static byte[] bytes(int... wv) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < wv.length; i += 2) {
            byte[] v = new byte[wv[i]];
            put(v, 0, wv[i + 1], wv[i]);
            b.write(v, 0, v.length);
        }
        return b.toByteArray();
    }

    private static void put(byte[] b, int off, int value, int width) {
        for (int i = 0; i < width; i++) b[off + i] = (byte) (value >> 8 * (width - 1 - i));
    }
}
