/*
 * Two threads, serve and watchTrigger, share the output stream, and send is synchronized so a
 * barcode and a register reply never interleave. serve keeps an 8-byte window: bytes ahead of 0x7E
 * are dropped, and a full window with a nonzero second byte or a bad XOR loses its first byte so
 * the search goes on. The trigger pin is polled every millisecond for a change from 1 to 0.
 */
package board;

/*
 * Stand-in for the EM3900 2D scan engine on the scanner's serial line (a Pty) and the GPIO pins of
 * /dev/SE955_MISC. While its power pin (1) is high it answers the 8-byte register frames (request
 * 7E 00 op pH pL bit val xor, reply 02 00 op pH pL bit val xor; 'R' read, 'W' write, NAK 0x15 for
 * an unknown setting or a value out of range) from its own register table, and on a trigger press
 * (pin 4 falling) sends the barcode in view unframed. It is also the peer of the raw default model.
 */

import com.cydaza.misc.MiscDevice;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Em3900Engine implements Closeable {
    private static final String MISC = "/dev/SE955_MISC";
    private static final int IO = 0xA3;
    private static final int POWER = 1;
    private static final int TRIG = 4;

    /** Register table: (param << 3 | bit) to {value, highest value}. */
    private final Map<Integer, int[]> mTable = new ConcurrentHashMap<>();
    private final Pty mPty;
    private final OutputStream mOut;
    private final Thread mSerial = new Thread(this::serve, "em3900");
    private final Thread mTrigger = new Thread(this::watchTrigger, "em3900-trigger");
    private volatile boolean mRun = true;

    public Em3900Engine(Pty pty) {
        mPty = pty;
        mOut = pty.out();
        mTable.put(0x01 << 3, new int[] {0, 3}); // trigger mode: 0 pulse, 1 host, 2 continuous, 3 induction
        int[] switches = {6, 7, 6, 3, 3}; // symbology switches of registers 0x10 to 0x14, all on
        for (int r = 0; r < switches.length; r++) {
            for (int bit = 0; bit < switches[r]; bit++) {
                mTable.put((0x10 + r) << 3 | bit, new int[] {1, 1});
            }
        }
        mSerial.start();
        mTrigger.start();
    }

    private static boolean powered() {
        return MiscDevice.getPinState(MISC, IO, POWER) == 1;
    }

    private synchronized void send(byte[] data) throws IOException {
        mOut.write(data);
        mOut.flush();
    }

    private void serve() {
        byte[] f = new byte[8];
        int n = 0;
        try (InputStream in = mPty.in()) {
            int b;
            while ((b = in.read()) >= 0) {
                f[n++] = (byte) b;
                if (n == 8 && (f[1] != 0 || xor(f) != f[7])) {
                    System.arraycopy(f, 1, f, 0, --n);
                }
                while (n > 0 && f[0] != 0x7E) {
                    System.arraycopy(f, 1, f, 0, --n);
                }
                if (n == 8) {
                    n = 0;
                    if (powered()) {
                        send(answer(f));
                    }
                }
            }
        } catch (IOException e) {
            // line closed
        }
    }

    private byte[] answer(byte[] f) {
        int op = f[2];
        int val = f[6] & 0xFF;
        int[] s = f[5] < 0 || f[5] > 7 ? null
                : mTable.get(((f[3] & 0xFF) << 8 | (f[4] & 0xFF)) << 3 | f[5]);
        byte[] r = f.clone();
        r[0] = 0x02;
        if (s == null || !(op == 'R' || op == 'W' && val <= s[1])) {
            r[2] = 0x15;
        } else {
            if (op == 'W') {
                s[0] = val;
            }
            r[6] = (byte) s[0];
        }
        r[7] = xor(r);
        return r;
    }

    private static byte xor(byte[] f) {
        byte x = 0;
        for (int i = 0; i < 7; i++) {
            x ^= f[i];
        }
        return x;
    }

    private void watchTrigger() {
        int last = MiscDevice.getPinState(MISC, IO, TRIG);
        try {
            while (mRun) {
                int trig = MiscDevice.getPinState(MISC, IO, TRIG);
                byte[] data = Scene.data();
                if (last == 1 && trig == 0 && powered() && data != null) {
                    send(data);
                }
                last = trig;
                Thread.sleep(1);
            }
        } catch (IOException | InterruptedException e) {
            // line closed
        }
    }

    @Override
    public void close() {
        mRun = false;
        mSerial.interrupt();
        mTrigger.interrupt();
    }
}
