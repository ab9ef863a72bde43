/*
 * getPacketPrefixCode must return the op byte only for a complete reply whose trailing XOR
 * matches, and 0 in every other case.
 */
package com.cydaza.em3900;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EM3900UtilTest {

    @Test
    public void prefixCodeIsTheOpOfWholeRepliesOnly() {
        // Zero bytes leave an XOR unchanged, so the last byte equals the XOR of bytes 0 to 6.
        byte[] reply = {0x02, 0x00, 'W', 0x00, 0x11, 3, 1, 0x02 ^ 'W' ^ 0x11 ^ 3 ^ 1};
        assertEquals('W', EM3900Util.getPacketPrefixCode(reply, 8));
        assertEquals(0, EM3900Util.getPacketPrefixCode(reply, 7)); // not yet whole
        reply[7] ^= 1;
        assertEquals(0, EM3900Util.getPacketPrefixCode(reply, 8)); // xor does not match
        assertEquals(0, EM3900Util.getPacketPrefixCode("0123456789".getBytes(), 10)); // barcode data
    }
}
