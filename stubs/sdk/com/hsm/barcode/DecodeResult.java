package com.hsm.barcode;

/** Stand-in for Honeywell's decoder SDK: what waitForDecodeTwo fills in. */
public class DecodeResult {
    public String barcodeData;
    public byte[] byteBarcodeData;
    public int length;
    public char codeId;
}
