package board;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

/**
 * Stand-in for a serial line of the board: a pseudo-terminal pair made by socat in the test JVM's
 * private /dev. The project's side is linked at the path the code opens; the simulated device
 * reads and writes the other side. A holder keeps the project's side open, so the line survives
 * the driver closing and reopening its port.
 */
public final class Pty implements Closeable {
    private final String mPath;
    private final Process mSocat;
    private final RandomAccessFile mHolder;
    private final RandomAccessFile mPeer;
    private final RandomAccessFile mPeerOut;

    public Pty(String path) throws IOException {
        mPath = path;
        new File(path).getParentFile().mkdirs();
        mSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path,
                "pty,raw,echo=0,link=" + path + ".peer")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 5000;
        while (!(new File(path).exists() && new File(path + ".peer").exists())) {
            if (System.currentTimeMillis() > end || !mSocat.isAlive()) {
                mSocat.destroy();
                throw new IOException("socat made no pty pair at " + path);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        mHolder = new RandomAccessFile(path, "rw");
        mPeer = new RandomAccessFile(path + ".peer", "rw");
        // A second descriptor for writing: a FileChannel holds its lock through a blocked read.
        mPeerOut = new RandomAccessFile(path + ".peer", "rw");
    }

    /** The device's side: what the project writes arrives here. */
    public InputStream in() {
        return Channels.newInputStream(mPeer.getChannel());
    }

    /** The device's side: what is written here the project reads. */
    public OutputStream out() {
        return Channels.newOutputStream(mPeerOut.getChannel());
    }

    @Override
    public void close() throws IOException {
        mSocat.destroy();
        mHolder.close();
        mPeer.close();
        mPeerOut.close();
        new File(mPath).delete();
        new File(mPath + ".peer").delete();
    }
}
