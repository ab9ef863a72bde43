package board;

/*
 * Stand-in for the N4313 1D scan engine wired to the board's scan tty and the GPIO node
 * /dev/SE955_MISC (io 0xA3): power on pin 1, trigger on pin 4 (low = pressed), RTS in on pin 6 and
 * CTS out on pin 7 (both active low). It answers serial menu commands (SYN M CR + tag + value +
 * '.' or '!', ';' between commands) from its table of settings, the SSI-framed 0x80 inquiry from
 * its identity record, and sends the barcode in view (Scene) plus CR LF once per trigger press.
 * It hears nothing while unpowered.
 */

import com.cydaza.misc.MiscDevice;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class N4313Engine implements Closeable {
    private static final String MISC = "/dev/SE955_MISC";
    private static final int IO = 0xA3, POWER = 1, TRIG = 4, RTS = 6, CTS = 7;
    private static final byte ACK = 0x06, ENQ = 0x05;

    public static final String NAME = "N4300-0000";
    public static final String SERIAL = "13A4C0527";
    /** Factory defaults of the menu settings. */
    public static final Map<String, String> DEFAULTS = Map.of("P_NAME", NAME, "232BAD", "5",
            "AOSMRT", "3000", "AOSMPT", "0", "BEPBEP", "1");

    /** The settings table, readable by tests; DEFALT restores DEFAULTS. */
    public final Map<String, String> menu = new ConcurrentHashMap<>(DEFAULTS);
    private final Pty mPty;
    private final OutputStream mOut;
    private final ByteArrayOutputStream mIn = new ByteArrayOutputStream();
    private volatile boolean mRunning = true;

    public N4313Engine(String path) throws IOException {
        mPty = new Pty(path);
        mOut = mPty.out();
        MiscDevice.setPinState(MISC, IO, CTS, 1);
        Thread rx = new Thread(this::receive, "N4313Engine-rx");
        Thread pins = new Thread(this::watchPins, "N4313Engine-pins");
        rx.setDaemon(true);
        pins.setDaemon(true);
        rx.start();
        pins.start();
    }

    private static boolean high(int pin) {
        return MiscDevice.getPinState(MISC, IO, pin) == 1;
    }

    private void watchPins() {
        boolean pressed = true, cts = false;
        while (mRunning) {
            boolean trig = high(TRIG), power = high(POWER);
            boolean ready = power && !high(RTS);
            if (ready != cts) {
                MiscDevice.setPinState(MISC, IO, CTS, ready ? 0 : 1);
                cts = ready;
            }
            byte[] code = Scene.data();
            if (trig) {
                pressed = false;
            } else if (power && !pressed && code != null) {
                pressed = true;
                byte[] line = Arrays.copyOf(code, code.length + 2);
                line[code.length] = '\r';
                line[code.length + 1] = '\n';
                send(line);
            }
            sleep(2);
        }
    }

    private void receive() {
        InputStream in = mPty.in();
        byte[] buf = new byte[512];
        try {
            int n;
            while (mRunning && (n = in.read(buf)) > 0) {
                if (!high(POWER)) {
                    mIn.reset();
                    continue;
                }
                mIn.write(buf, 0, n);
                while (parse()) {
                }
            }
        } catch (IOException e) {
            // line closed
        }
    }

    /** Handles the first whole frame of the input; false when none is complete. */
    private boolean parse() {
        byte[] b = mIn.toByteArray();
        if (b.length == 0) {
            return false;
        }
        int end;
        if (b[0] == 0x16) {
            for (end = 1; end < b.length && b[end] != '.' && b[end] != '!'; end++) {
            }
            if (end == b.length) {
                return false;
            }
            end++;
            if (end > 3 && b[1] == 0x4D && b[2] == 0x0D) {
                menu(new String(b, 3, end - 4, StandardCharsets.ISO_8859_1));
            }
        } else {
            end = (b[0] & 0xFF) + 2;
            if (b.length < end) {
                return false;
            }
            int sum = ((b[end - 2] & 0xFF) << 8) | (b[end - 1] & 0xFF);
            for (int i = 0; i < end - 2; i++) {
                sum += b[i] & 0xFF;
            }
            if (end < 6 || (sum & 0xFFFF) != 0) {
                end = 1; // not a frame: skip a byte
            } else if ((b[1] & 0xFF) == 0x80 && end == 12) {
                inquiry(Arrays.copyOfRange(b, 4, 10));
            }
        }
        mIn.reset();
        mIn.write(b, end, b.length - end);
        return true;
    }

    /** Menu commands: tag (6 chars) then "?" to query or a value to set; each echoed with ACK. */
    private void menu(String cmds) {
        StringBuilder reply = new StringBuilder();
        for (String cmd : cmds.split(";")) {
            String tag = cmd.length() >= 6 ? cmd.substring(0, 6) : cmd;
            String value = cmd.substring(tag.length());
            if (tag.equals("DEFALT")) {
                menu.putAll(DEFAULTS);
                reply.append(cmd).append((char) ACK);
            } else if (!menu.containsKey(tag)) {
                reply.append(cmd).append((char) ENQ);
            } else if (value.equals("?")) {
                reply.append(tag).append(menu.get(tag)).append((char) ACK);
            } else {
                menu.put(tag, value);
                reply.append(cmd).append((char) ACK);
            }
            reply.append(';');
        }
        reply.setCharAt(reply.length() - 1, '.');
        send(reply.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * The 0x80 inquiry: data = 2 bytes, record type, 2-byte offset, length. The reply echoes the
     * inquiry, then that slice of the identity record (the name in 8 bytes, then the serial).
     */
    private void inquiry(byte[] q) {
        byte[] record = Arrays.copyOf((String.format("%-8.8s", menu.get("P_NAME")).replace(' ', '\0')
                + SERIAL).getBytes(StandardCharsets.ISO_8859_1), 32);
        int off = Math.min(((q[3] & 0xFF) << 8) | (q[4] & 0xFF), record.length);
        int len = Math.min(q[5] & 0xFF, record.length - off);
        byte[] f = new byte[12 + len];
        f[0] = (byte) (f.length - 2);
        f[1] = (byte) 0x80;
        System.arraycopy(q, 0, f, 4, 6);
        System.arraycopy(record, off, f, 10, len);
        int sum = 0;
        for (int i = 0; i < f.length - 2; i++) {
            sum += f[i] & 0xFF;
        }
        f[f.length - 2] = (byte) (-sum >> 8);
        f[f.length - 1] = (byte) -sum;
        send(f);
    }

    private synchronized void send(byte[] data) {
        try {
            mOut.write(data);
        } catch (IOException e) {
            // line closed
        }
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() throws IOException {
        mRunning = false;
        sleep(10);
        mPty.close();
        MiscDevice.setPinState(MISC, IO, CTS, 0);
    }
}
