/*
 * One thread reads the Pty. ESC and the byte after it form a command, and any other byte is
 * gathered until ';' ends a setting. The power file is read again for each command, and unpowered
 * or unknown commands are dropped without a reply.
 */
package board;

/*
 * Stand-in for the EM3296 scan engine on its serial line (a Pty), powered while its OTG switch
 * file reads "1": ACKs (0x06) ESC '1' and ESC '0', keeps "NLSnnnnnnn=value;" settings in its own
 * table, and after ESC '1' sends the barcode in view (nothing when there is none).
 */

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Em3296Engine implements Closeable {
    private static final int DECODE_MS = 300;
    private final Pty mPty;
    private final String mPowerPath;
    private final Map<String, String> mSettings = new ConcurrentHashMap<>();
    private final Thread mThread = new Thread(this::run, "em3296");

    public Em3296Engine(Pty pty, String powerPath) {
        mPty = pty;
        mPowerPath = powerPath;
        mThread.start();
    }

    /** The value set for an NLS setting number, e.g. "0313000" (decode timeout in ms), or null. */
    public String setting(String number) {
        return mSettings.get(number);
    }

    private boolean powered() {
        try {
            return "1".equals(new String(Files.readAllBytes(Paths.get(mPowerPath))).trim());
        } catch (IOException e) {
            return false;
        }
    }

    private void run() {
        StringBuilder cmd = new StringBuilder();
        try (InputStream in = mPty.in(); OutputStream out = mPty.out()) {
            int b;
            while ((b = in.read()) >= 0) {
                if (b == 0x1B) {
                    int c = in.read();
                    if (!powered() || (c != '1' && c != '0')) {
                        continue;
                    }
                    out.write(0x06);
                    out.flush();
                    byte[] data = board.Scene.data();
                    if (c == '1' && data != null) {
                        Thread.sleep(DECODE_MS);
                        out.write(data);
                        out.flush();
                    }
                } else if (b == ';') {
                    String s = cmd.toString();
                    cmd.setLength(0);
                    int eq = s.indexOf('=');
                    if (powered() && s.startsWith("NLS") && eq > 0) {
                        mSettings.put(s.substring(3, eq), s.substring(eq + 1));
                        out.write(0x06);
                        out.flush();
                    }
                } else {
                    cmd.append((char) b);
                }
            }
        } catch (IOException | InterruptedException e) {
            // line closed
        }
    }

    @Override
    public void close() {
        mThread.interrupt();
    }
}
