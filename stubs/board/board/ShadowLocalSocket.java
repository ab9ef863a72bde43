package board;

/*
 * Stand-in for the Android host gap: Robolectric cannot connect an android.net.LocalSocket. This
 * shadow connects a RESERVED-namespace name to the unix socket /dev/socket/<name> of the board's
 * private /dev, and gives the socket's streams. Apply with @Config(shadows = ShadowLocalSocket.class).
 */

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel mChannel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // A real LocalSocket also connects ABSTRACT and FILESYSTEM addresses; this shadow refuses
        // both with an IOException.
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.RESERVED) {
            throw new IOException("only the RESERVED namespace is mapped");
        }
        mChannel = SocketChannel.open(UnixDomainSocketAddress.of("/dev/socket/" + endpoint.getName()));
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return Channels.newInputStream(channel());
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return Channels.newOutputStream(channel());
    }

    @Implementation
    protected void close() throws IOException {
        if (mChannel != null) {
            mChannel.close();
        }
    }

    private SocketChannel channel() throws IOException {
        if (mChannel == null) {
            throw new IOException("not connected");
        }
        return mChannel;
    }
}
