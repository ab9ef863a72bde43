/*
 * Adds nothing to the inherited SE955 parsing except public access to its shared static
 * sDecodeData buffer.
 */
package com.cydaza.ue966;

import com.cydaza.se955.SE955Util;

/**
 * The UE966 speaks the same SSI framing as the SE955.
 */
public class UE966Util extends SE955Util {

    /** The barcode bytes of the last parseDecodeData, or null when it found no DECODE_DATA. */
    public static byte[] getDecodeDataByte() {
        return sDecodeData;
    }
}
