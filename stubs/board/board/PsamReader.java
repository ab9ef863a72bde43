package board;

/*
 * Stand-in for the PSAM card-reader controller on /dev/ttySC1, with a card in its slot. Frames in:
 * STX LEN_H LEN_L P CMD DATA ETX LRC (LEN counts P, CMD and DATA; LRC = XOR of LEN_H..ETX).
 * Frames out: STX 00 LEN_H LEN_L P CMD BODY ETX LRC (LEN counts P, CMD and BODY). It answers only
 * while powered (pin 0 of /dev/psam, io 0x4D, high).
 */

import com.cydaza.misc.MiscDevice;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

public final class PsamReader implements Closeable {
    public static final String VERSION = "PSAM-SIM V2.05";
    private static final byte[] OK = {0, 0}, BAD_FRAME = {0, 1}, BAD_CMD = {0, 2};
    private static final byte[] ATR = {0x3B, 0x6C, 0x00, 0x00, 0x10, 0x10, 0x31, 0x01};
    private static final byte[][] FILES = {{0x3F, 0x00}, {(byte) 0xA0, 0, 0, 0, 0x03, (byte) 0x86, (byte) 0x98, 0x07, 0x01}};

    private final Pty mPty;
    private final SecureRandom mRandom = new SecureRandom();
    private volatile int mSpeed = 9600;
    private volatile int mParam = -1;
    private volatile int mResets = 0;

    public PsamReader() throws IOException {
        mPty = new Pty("/dev/ttySC1");
        Thread t = new Thread(this::serve, "PsamReader");
        t.setDaemon(true);
        t.start();
    }

    /** The card speed last set, the first data byte of that command (slot and card type), the resets seen. */
    public int speed() { return mSpeed; }
    public int param() { return mParam; }
    public int resets() { return mResets; }

    private void serve() {
        DataInputStream in = new DataInputStream(mPty.in());
        try {
            while (true) {
                if (in.readUnsignedByte() != 0x02) continue;
                int len = in.readUnsignedShort();
                byte[] f = new byte[len + 2]; // P CMD DATA ETX LRC
                in.readFully(f);
                if (MiscDevice.getPinState("/dev/psam", 0x4d, 0) != 1) continue;
                byte lrc = (byte) ((len >> 8) ^ len);
                for (int i = 0; i < len + 1; i++) lrc ^= f[i];
                byte[] body = f[len] != 0x03 || lrc != f[len + 1] || len < 2 ? BAD_FRAME
                        : answer(f[1] & 0xFF, Arrays.copyOfRange(f, 2, len));
                reply(f[0], len < 2 ? 0 : f[1], body);
            }
        } catch (IOException e) {
            // line closed
        }
    }

    private byte[] answer(int cmd, byte[] data) {
        switch (cmd) {
            case 0x61: mResets++; return cat(OK, ATR);
            case 0x10: return cat(OK, VERSION.getBytes());
            case 0x64:
                int speed = data.length == 4 && data[3] >= 0x11 && data[3] <= 0x13 ? 9600 << (data[3] - 0x11) : 0;
                if (speed == 0) return BAD_CMD;
                mParam = data[0] & 0xFF;
                mSpeed = speed;
                return OK;
            case 0x62: return apdu(data);
            default: return BAD_CMD;
        }
    }

    private byte[] apdu(byte[] a) {
        if (a.length == 5 && a[0] == 0 && a[1] == (byte) 0x84 && a[2] == 0 && a[3] == 0) {
            // A Le of 00 yields no random bytes here, where ISO 7816-4 reads it as 256.
            byte[] r = new byte[a[4] & 0xFF];
            mRandom.nextBytes(r);
            return cat(r, new byte[] {(byte) 0x90, 0});
        }
        if (a.length > 5 && a[0] == 0 && a[1] == (byte) 0xA4 && a.length == 5 + (a[4] & 0xFF)) {
            for (byte[] file : FILES) {
                if (Arrays.equals(file, Arrays.copyOfRange(a, 5, a.length))) return new byte[] {(byte) 0x90, 0};
            }
        }
        // Every other APDU gets 6D 00, ISO 7816-4's instruction-not-supported status, including a
        // SELECT of an unknown file, where the standard gives 6A 82 for a file that is not found.
        return new byte[] {0x6D, 0};
    }

    private void reply(byte p, byte cmd, byte[] body) throws IOException {
        int len = body.length + 2;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x02);
        o.write(0);
        o.write(len >> 8);
        o.write(len);
        o.write(p);
        o.write(cmd);
        o.write(body);
        o.write(0x03);
        byte lrc = 0;
        for (byte b : Arrays.copyOfRange(o.toByteArray(), 1, o.size())) lrc ^= b;
        o.write(lrc);
        OutputStream out = mPty.out();
        out.write(o.toByteArray());
        out.flush();
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Override
    public void close() throws IOException {
        mPty.close();
    }
}
