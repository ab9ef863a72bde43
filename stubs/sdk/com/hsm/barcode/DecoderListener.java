package com.hsm.barcode;

/** Stand-in for Honeywell's decoder SDK: the callbacks the decoder makes while it waits. */
public interface DecoderListener {
    /** Polled during a wait; false ends it (error 11). */
    boolean onKeepGoingCallback();

    /** Called once per barcode of a multiple decode; false ends it. */
    boolean onMultiReadCallback();
}
