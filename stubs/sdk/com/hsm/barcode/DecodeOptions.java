package com.hsm.barcode;

/** Stand-in for Honeywell's decoder SDK: decode options read and written through Decoder. */
public class DecodeOptions {
    public int DecAttemptLimit;
    public int SearchLimit;
    public int MultiReadCount;
}
