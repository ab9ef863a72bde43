/*
 * Exercises the static Nvrwd read and write calls against an NvrwdDaemon that setUp starts and
 * tearDown closes. The tests check how each NV item's stored bytes become a string on read, and
 * that every failure gives an empty string or false. The last test binds its own server at the
 * daemon's socket path to cover a reply that never comes.
 */
package com.cydaza.nvrwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import board.NvrwdDaemon;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NvrwdTest {
    /**
     * Reading NV_BD_ADDR_I reverses these bytes into a lower-case, colon-separated address.
     * bytesToMacAddrString with false keeps them in the stored order.
     */
    private static final byte[] MAC = {0x11, 0x22, 0x33, 0x44, 0x55, (byte) 0xA6};

    private NvrwdDaemon mDaemon;

    @Before
    public void setUp() throws Exception {
        mDaemon = new NvrwdDaemon();
    }

    @After
    public void tearDown() throws Exception {
        mDaemon.close();
    }

    /**
     * Narrows ints to bytes so values above 0x7F, such as 0xA7, can be written without casts.
     */
    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    @Test
    public void writeThenReadBack() {
        assertTrue(Nvrwd.write(Nvrwd.NV_BD_ADDR_I, MAC));
        assertEquals("a6:55:44:33:22:11", Nvrwd.read(Nvrwd.NV_BD_ADDR_I));
        // IMEI 356938035643809: length 8, then the digits low nibble first behind the 0xA type nibble
        assertTrue(Nvrwd.write(Nvrwd.NV_UE_IMEI_I, b(8, 0x3A, 0x65, 0x39, 0x08, 0x53, 0x46, 0x83, 0x90)));
        // Worked through: 0x3A gives 3, 0x65 gives 5 then 6, 0x39 gives 9 then 3, and so on until
        // 0x90 gives 0 then 9.
        assertEquals("356938035643809", Nvrwd.read(Nvrwd.NV_UE_IMEI_I));
        // The item past the last one and an empty value are both refused.
        assertFalse(Nvrwd.write(Nvrwd.NV_MAX_I, MAC));
        assertFalse(Nvrwd.write(Nvrwd.NV_BD_ADDR_I, new byte[0]));
    }

    @Test
    public void formatsPerItem() {
        Nvrwd.write(Nvrwd.NV_MEID_I, b(1, 2, 3, 4, 5, 6, 0xA7));
        // The seven MEID bytes are reversed and printed as lower-case hex with no separators.
        assertEquals("a7060504030201", Nvrwd.read(Nvrwd.NV_MEID_I));
        // The leading 9 is the text length, so the zero padding up to 65 bytes never shows in the
        // result.
        byte[] nai = Arrays.copyOf(b(9, 'u', 's', 'e', 'r', '@', 'n', 'a', 'i', '!'), 65);
        Nvrwd.write(Nvrwd.NV_HDR_AN_AUTH_NAI_I, nai);
        assertEquals("user@nai!", Nvrwd.read(Nvrwd.NV_HDR_AN_AUTH_NAI_I));
        // Version and factory items read back as plain text.
        Nvrwd.write(Nvrwd.NV_SW_VERSION_INFO_I, "V1.2.3".getBytes());
        assertEquals("V1.2.3", Nvrwd.read(Nvrwd.NV_SW_VERSION_INFO_I));
        Nvrwd.write(Nvrwd.NV_FACTORY_DATA_1_I, "SN0042".getBytes());
        assertEquals("SN0042", Nvrwd.read(Nvrwd.NV_FACTORY_DATA_1_I));
        // These items read back as hex in stored order, and a zero byte still gives 00.
        Nvrwd.write(Nvrwd.NV_OEM_ITEM_7_I, b(0, 0x7F, 0xFE));
        assertEquals("007ffe", Nvrwd.read(Nvrwd.NV_OEM_ITEM_7_I));
        Nvrwd.write(Nvrwd.NV_FACTORY_DATA_4_I, b(0xC0, 1));
        assertEquals("c001", Nvrwd.read(Nvrwd.NV_FACTORY_DATA_4_I));
        assertEquals("11:22:33:44:55:a6", Nvrwd.bytesToMacAddrString(MAC, false));
    }

    @Test
    public void failuresGiveEmptyOrFalse() throws Exception {
        // An item that was never written reads as empty.
        assertEquals("", Nvrwd.read(Nvrwd.NV_WLAN_MAC_ADDRESS_I));
        // Once the daemon is closed, reads give an empty string and writes give false.
        mDaemon.close();
        assertEquals("", Nvrwd.read(Nvrwd.NV_BD_ADDR_I));
        assertFalse(Nvrwd.write(Nvrwd.NV_BD_ADDR_I, MAC));

        // a daemon that takes the request and hangs up without the reply code
        Path path = Path.of("/dev/socket/nvrwd");
        // This server accepts each connection, reads the request and closes without a reply code.
        // Both calls must still give an empty string or false.
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        try (SocketChannel c = server.accept()) {
                            c.read(ByteBuffer.allocate(4096));
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            // A daemon thread, so its blocking accept cannot keep the JVM alive. Closing the
            // server makes accept throw, which ends the loop.
            t.setDaemon(true);
            t.start();
            assertEquals("", Nvrwd.read(Nvrwd.NV_BD_ADDR_I));
            assertFalse(Nvrwd.write(Nvrwd.NV_BD_ADDR_I, MAC));
        } finally {
            // A bound Unix socket file stays on disk after the channel closes, so it is deleted
            // here for later tests.
            Files.deleteIfExists(path);
        }
    }
}
