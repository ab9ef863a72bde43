package com.hsm.barcode;

/** Stand-in for Honeywell's decoder SDK: attributes of the image getLastImage returns. */
public class ImageAttributes {
}
