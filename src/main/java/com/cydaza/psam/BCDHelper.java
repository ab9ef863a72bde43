package com.cydaza.psam;

import com.cydaza.OdmUtil;

/**
 * Byte formatting for the PSAM replies.
 */
public class BCDHelper {

    /** count bytes from offset as two lowercase hex digits each. */
    public static String BytesToHexString(byte[] src, int offset, int count) {
        return OdmUtil.bytesToHexString(src, offset, count);
    }
}
