package board;

/*
 * Stand-in for the nvrwd daemon: listens on /dev/socket/nvrwd (the board's private /dev) and keeps
 * a table of NV items. "r<id>" is answered with the status 00 00 00 00 and the stored bytes in one
 * write, or FF FF FF FF for an item it does not hold; "w<id>\0<bytes>" stores the bytes and is
 * answered 00 00 00 00.
 */

import java.io.Closeable;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NvrwdDaemon implements Closeable {
    private static final Path PATH = Path.of("/dev/socket/nvrwd");
    private static final byte[] OK = {0, 0, 0, 0}, FAIL = {-1, -1, -1, -1};

    private final Map<Integer, byte[]> mItems = new ConcurrentHashMap<>();
    private final ServerSocketChannel mServer;

    public NvrwdDaemon() throws IOException {
        Files.createDirectories(PATH.getParent());
        Files.deleteIfExists(PATH);
        mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        mServer.bind(UnixDomainSocketAddress.of(PATH));
        Thread t = new Thread(this::serve, "nvrwd");
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        while (true) {
            try (SocketChannel c = mServer.accept()) {
                ByteBuffer in = ByteBuffer.allocate(4096);
                c.read(in);
                c.write(ByteBuffer.wrap(answer(Arrays.copyOf(in.array(), in.position()))));
            } catch (IOException e) {
                if (!mServer.isOpen()) return;
            }
        }
    }

    private byte[] answer(byte[] req) {
        String s = new String(req, StandardCharsets.ISO_8859_1);
        int end = s.indexOf('\0');
        try {
            if (s.startsWith("r")) {
                byte[] v = mItems.get(Integer.parseInt(s.substring(1)));
                if (v == null) return FAIL;
                byte[] r = Arrays.copyOf(OK, 4 + v.length);
                System.arraycopy(v, 0, r, 4, v.length);
                return r;
            }
            if (s.startsWith("w") && end > 1) {
                mItems.put(Integer.parseInt(s.substring(1, end)), Arrays.copyOfRange(req, end + 1, req.length));
                return OK;
            }
        } catch (NumberFormatException e) {
            // not an item id
        }
        return FAIL;
    }

    @Override
    public void close() throws IOException {
        mServer.close();
        Files.deleteIfExists(PATH);
    }
}
