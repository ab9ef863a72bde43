package com.cydaza.n4313;

import com.cydaza.se955.SE955Util;

/**
 * Menu commands go out as SYN M CR (16 4D 0D) then the command text, which carries its own
 * query mark and terminator. The SSI-form members are inherited.
 */
public class N4313Util extends SE955Util {

    /** Baud rate query; the reply echoes "232BAD" then the rate digit at byte 6. */
    public static final byte[] ParamNumBaudRate = {'2', '3', '2', 'B', 'A', 'D', '?', '.'};
    public static final byte[] SetBaudRate = {'2', '3', '2', 'B', 'A', 'D'};

    public static byte[] getCmdPacket(byte[] cmd) {
        byte[] packet = new byte[3 + cmd.length];
        packet[0] = 0x16;
        packet[1] = 0x4D;
        packet[2] = 0x0D;
        System.arraycopy(cmd, 0, packet, 3, cmd.length);
        return packet;
    }
}
