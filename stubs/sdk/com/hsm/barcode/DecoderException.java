package com.hsm.barcode;

/**
 * Stand-in for Honeywell's decoder SDK (com.hsm.barcode): the checked error of every decoder
 * call. Codes follow the SDK's result ids: 5 no decode (timeout), 6 no image, 8 not connected,
 * 9 bad parameter, 11 no trigger (the wait was cancelled).
 */
public class DecoderException extends Exception {
    private final int mErrorCode;

    public DecoderException(int errorCode) {
        super("decoder error " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
