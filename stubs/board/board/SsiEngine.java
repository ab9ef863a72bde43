package board;

/*
 * Stand-in for an SSI scan engine (SE-955, SE-965, EM1350 or uE966) on the board's scanner tty
 * (ro.scan.ttydev, default /dev/ttyHSL1), powered and triggered through /dev/SE955_MISC io 0xA3.
 * Frames are [len = 4 + n, opcode, source, status, data..., ckHi, ckLo], the checksum being the
 * two's complement of the sum of the bytes before it; the engine sends with source 0. It answers
 * only while powered (pin 1 high), from its own identity and parameter table:
 *  - PARAM_REQUEST C7 (numbers, F0..F2 xx for two-byte ones, FE for all) -> PARAM_SEND C6
 *    [beep FF, number, value]...; PARAM_SEND C6 [beep, number, value...] -> ACK, kept over a power
 *    cycle when the status is 08 (permanent); PARAM_DEFAULTS C8 -> ACK, table back to defaults;
 *  - REQUEST_REVISION A3 -> REPLY_REVISION A4 "swRevision boardType scannerId checksum";
 *  - 80 [00 06 02 00 attrHi attrLo] -> 80 [00 len 02 00 attr 'S' 00 00 00 00 n value...], value at
 *    byte 16: attribute 0215 the name, 0216 the serial number; 80 with RSM op 20 -> ACK;
 *  - START_DECODE E4 -> ACK and a decode; other host commands -> ACK; ACK/NAK from the host: none;
 *  - bad checksum -> NAK 05 D1 00 00 01 FF 29; 00 bytes (wake-up) are skipped.
 * A decode presents board.Scene's barcode: raw bytes when parameter EE (decode format) is 0,
 * a DECODE_DATA F3 [type, data...] packet when it is 1. The trigger is pin 4 falling, polled.
 */
import android.os.SystemProperties;

import com.cydaza.misc.MiscDevice;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public final class SsiEngine implements Closeable {
    private static final String MISC = "/dev/SE955_MISC";
    private static final int IO = 0xA3;

    public final String name;
    public final String revision;
    public final String serial;

    private final Pty mPty;
    private final OutputStream mOut;
    private final Map<Integer, Integer> mDefaults = new TreeMap<>();
    private final Map<Integer, Integer> mPermanent = new TreeMap<>();
    private final Map<Integer, Integer> mCurrent = new TreeMap<>();
    private final Thread mReader;
    private final Thread mPins;
    private volatile boolean mRun = true;

    /** model: "SE-955", "SE-965", "EM1350" or "uE966". */
    public SsiEngine(String model) throws IOException {
        name = model;
        revision = (model.equals("uE966") ? "uE966_V2.31" : model.equals("EM1350") ? "EM1350-R105"
                : "NBRSYPAC" + model.charAt(4)) + " 0B 1D 7C3E";
        serial = String.format("S%08X", model.hashCode());
        int[] defaults = {0, 1, 1, 1, 2, 1, 3, 1, 4, 1, 5, 0, 6, 1, 7, 0, 8, 1, 9, 0, 10, 0, 11, 0,
                12, 0, 14, 1, 84, 0, 128, 1, 136, 30, 137, 10, 138, 0, 156, 6, 237, 5, 238, 0,
                0xF052, 1, 0xF053, 0, 0xF054, 0, 0xF098, 0};
        for (int i = 0; i < defaults.length; i += 2) {
            mDefaults.put(defaults[i], defaults[i + 1]);
        }
        mPermanent.putAll(mDefaults);
        mCurrent.putAll(mDefaults);
        mPty = new Pty(SystemProperties.get("ro.scan.ttydev", "/dev/ttyHSL1"));
        mOut = mPty.out();
        mReader = new Thread(this::readLoop, "SsiEngine-tty");
        mPins = new Thread(this::pinLoop, "SsiEngine-pins");
        mReader.start();
        mPins.start();
    }

    private static boolean pin(int pid) {
        return MiscDevice.getPinState(MISC, IO, pid) == 1;
    }

    /** Power (pin 1) and the trigger (pin 4, a press is its fall); power loss drops temporary values. */
    private void pinLoop() {
        boolean powered = false;
        boolean trigger = false;
        while (mRun) {
            boolean t = pin(4);
            boolean p = pin(1);
            if (p != powered) {
                synchronized (this) {
                    mCurrent.clear();
                    mCurrent.putAll(mPermanent);
                }
            } else if (p && trigger && !t) {
                decode();
            }
            powered = p;
            trigger = t;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void readLoop() {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        long last = 0;
        try {
            InputStream in = mPty.in();
            int n;
            while (mRun && (n = in.read(buf)) > 0) {
                long now = System.nanoTime();
                boolean on = pin(1);
                if (now - last > 50_000_000L || !on) {
                    pending.reset(); // a frame never completed, or the engine is off
                }
                last = now;
                if (!on) {
                    continue;
                }
                pending.write(buf, 0, n);
                byte[] b = pending.toByteArray();
                int off = 0;
                while (off < b.length) {
                    int len = b[off] & 0xFF;
                    if (len < 4) {
                        off++; // wake-up byte or noise
                    } else if (off + len + 2 <= b.length) {
                        byte[] frame = new byte[len + 2];
                        System.arraycopy(b, off, frame, 0, frame.length);
                        off += frame.length;
                        handle(frame);
                    } else {
                        break;
                    }
                }
                pending.reset();
                pending.write(b, off, b.length - off);
            }
        } catch (IOException e) {
            // the line was closed
        }
    }

    private void handle(byte[] f) throws IOException {
        int sum = ((f[f.length - 2] & 0xFF) << 8) + (f[f.length - 1] & 0xFF);
        for (int i = 0; i < f.length - 2; i++) {
            sum += f[i] & 0xFF;
        }
        if ((sum & 0xFFFF) != 0) {
            send(0xD1, new byte[] {1});
            return;
        }
        int op = f[1] & 0xFF;
        byte[] d = new byte[f.length - 6];
        System.arraycopy(f, 4, d, 0, d.length);
        switch (op) {
            case 0xD0:
            case 0xD1:
                return;
            case 0xC7:
                send(0xC6, params(d));
                return;
            case 0xC6:
                setParams(d, (f[3] & 8) != 0);
                break;
            case 0xC8:
                synchronized (this) {
                    mPermanent.clear();
                    mPermanent.putAll(mDefaults);
                    mCurrent.clear();
                    mCurrent.putAll(mDefaults);
                }
                break;
            case 0xA3:
                send(0xA4, revision.getBytes(StandardCharsets.US_ASCII));
                return;
            case 0x80:
                if (d.length >= 6 && d[2] == 0x02) {
                    int attr = ((d[4] & 0xFF) << 8) | (d[5] & 0xFF);
                    String v = attr == 0x0215 ? name : attr == 0x0216 ? serial : null;
                    if (v == null) {
                        send(0xD1, new byte[] {2});
                        return;
                    }
                    byte[] val = v.getBytes(StandardCharsets.US_ASCII);
                    byte[] rsm = new byte[12 + val.length];
                    rsm[1] = (byte) rsm.length;
                    rsm[2] = 0x02;
                    rsm[4] = d[4];
                    rsm[5] = d[5];
                    rsm[6] = 'S';
                    rsm[11] = (byte) val.length;
                    System.arraycopy(val, 0, rsm, 12, val.length);
                    send(0x80, rsm);
                    return;
                }
                break;
            case 0xE4:
                send(0xD0, null);
                decode();
                return;
            default:
                break;
        }
        send(0xD0, null);
    }

    private static int number(byte[] d, int i) {
        int b = d[i] & 0xFF;
        return (b >= 0xF0 && b <= 0xF2) ? (b << 8) | (d[i + 1] & 0xFF) : b;
    }

    private synchronized byte[] params(byte[] d) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(0xFF);
        for (int i = 0; i < d.length; i += number(d, i) > 0xFF ? 2 : 1) {
            int num = number(d, i);
            for (Map.Entry<Integer, Integer> e : mCurrent.entrySet()) {
                if (num == 0xFE || num == e.getKey()) {
                    if (e.getKey() > 0xFF) {
                        r.write(e.getKey() >> 8);
                    }
                    r.write(e.getKey());
                    r.write(e.getValue());
                }
            }
        }
        return r.toByteArray();
    }

    private synchronized void setParams(byte[] d, boolean permanent) {
        for (int i = 1; i + 1 < d.length; ) {
            int num = number(d, i);
            i += num > 0xFF ? 2 : 1;
            if (i < d.length) {
                mCurrent.put(num, d[i] & 0xFF);
                if (permanent) {
                    mPermanent.put(num, d[i] & 0xFF);
                }
            }
            i++;
        }
    }

    /** The barcode in view, raw (decode format 0) or as a DECODE_DATA packet (format 1). */
    private void decode() {
        byte[] data = Scene.data();
        if (data == null) {
            return;
        }
        int format;
        synchronized (this) {
            format = mCurrent.getOrDefault(0xEE, 0);
        }
        try {
            if (format == 0) {
                write(data);
            } else {
                String s = Scene.symbology();
                byte[] d = new byte[data.length + 1];
                d[0] = (byte) (s.equals("CODE39") ? 0x01 : s.equals("CODE128") ? 0x03
                        : s.equals("EAN13") ? 0x0B : 0x00);
                System.arraycopy(data, 0, d, 1, data.length);
                send(0xF3, d);
            }
        } catch (IOException e) {
            // the line was closed
        }
    }

    private void send(int opcode, byte[] data) throws IOException {
        int n = data == null ? 0 : data.length;
        byte[] f = new byte[6 + n];
        f[0] = (byte) (4 + n);
        f[1] = (byte) opcode;
        if (n > 0) {
            System.arraycopy(data, 0, f, 4, n);
        }
        int sum = 0;
        for (int i = 0; i < 4 + n; i++) {
            sum += f[i] & 0xFF;
        }
        f[4 + n] = (byte) (-sum >> 8);
        f[5 + n] = (byte) -sum;
        write(f);
    }

    private synchronized void write(byte[] b) throws IOException {
        mOut.write(b);
        mOut.flush();
    }

    /** Ends the engine and its line, and puts the io 0xA3 pins back low for the next test. */
    @Override
    public void close() throws IOException {
        mRun = false;
        mPins.interrupt();
        mPty.close();
        try {
            mReader.join(1000);
            mPins.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (int pid = 0; pid < 8; pid++) {
            MiscDevice.setPinState(MISC, IO, pid, 0);
        }
    }
}
