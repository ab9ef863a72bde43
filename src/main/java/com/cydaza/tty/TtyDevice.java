/*
 * Wraps one serial device path and the file descriptor that the ttyjni native library hands back.
 * Callers open, then configure with ttyInit, then read and write, then close. Every I/O method
 * passes the stored descriptor to a static native method, and that descriptor is -1 before ttyOpen
 * and after ttyClose. The shorter overloads only fill in defaults: ttyInit leaves rtscts off, and
 * ttyRead uses offset 0 and the whole buffer length.
 */
package com.cydaza.tty;

import android.util.Log;

/**
 * One serial port (tty) opened and set up through termios by the native library ttyjni.
 */
public class TtyDevice {
    private static final String TAG = "TtyDevice";

    private String mDevName;
    /**
     * Holds -1 until ttyOpen stores nativeOpen's result as it is, whether or not the open
     * succeeded, and is set back to -1 by ttyClose.
     */
    private int mFd = -1;

    static {
        try {
            // Runs once when the class loads. A failure is only logged, so a missing library shows
            // up later as an UnsatisfiedLinkError on the first native call.
            System.loadLibrary("ttyjni");
        } catch (UnsatisfiedLinkError ule) {
            Log.e(TAG, "WARNING: Could not load libttyjni.so");
        }
    }

    public TtyDevice(String devName) {
        mDevName = devName;
    }

    public String getName() {
        return mDevName;
    }

    public int getFd() {
        return mFd;
    }

    /** Opens the port read-write; the descriptor, > 0 on success. */
    public int ttyOpen() {
        mFd = nativeOpen(mDevName);
        return mFd;
    }

    public int ttyInit(int speed, int dataBits, int stopBits, int parity, boolean readBlock) {
        return ttyInit(speed, dataBits, stopBits, parity, readBlock, false);
    }

    /** Raw mode at the given speed and framing; parity 0 none, 1 odd, 2 even. */
    public int ttyInit(int speed, int dataBits, int stopBits, int parity, boolean readBlock, boolean rtscts) {
        return nativeInit(mFd, speed, dataBits, stopBits, parity, readBlock, rtscts);
    }

    public int ttyRead(byte[] buf) {
        return ttyRead(buf, 0, buf.length);
    }

    public int ttyRead(byte[] buf, int len) {
        return ttyRead(buf, 0, len);
    }

    /** The count read; 0 or less when nothing waits on a non-blocking port. */
    public int ttyRead(byte[] buf, int off, int len) {
        return nativeRead(mFd, buf, off, len);
    }

    public int ttyWrite(byte[] buf, int off, int len) {
        return nativeWrite(mFd, buf, off, len);
    }

    /** 0 when the port closed. */
    public int ttyClose() {
        int ret = nativeClose(mFd);
        // Reset even when the native close fails, so later calls never pass the old descriptor
        // again.
        mFd = -1;
        return ret;
    }

    private static native int nativeOpen(String path);
    private static native int nativeInit(int fd, int speed, int dataBits, int stopBits, int parity,
            boolean readBlock, boolean rtscts);
    private static native int nativeRead(int fd, byte[] buf, int off, int len);
    private static native int nativeWrite(int fd, byte[] buf, int off, int len);
    private static native int nativeClose(int fd);
}
