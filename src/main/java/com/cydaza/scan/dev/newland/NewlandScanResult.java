/*
 * Holds one decoded scan as text plus the raw body bytes, filled by parseScanResult; both fields
 * stay null when a parse fails.
 */
package com.cydaza.scan.dev.newland;

public class NewlandScanResult {
    private static final String TAG = "NewlandScanResult";

    private String mTextResult;
    private byte[] mByteResult;

    public void setTextResult(String text) {
        mTextResult = text;
    }

    public String getTextResult() {
        return mTextResult;
    }

    public void setByteResult(byte[] bytes) {
        mByteResult = bytes;
    }

    public byte[] getByteResult() {
        return mByteResult;
    }
}
