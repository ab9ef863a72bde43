/*
 * Drives pins of a character device through the miscjni native library, using a device path and an
 * io number fixed at construction. Each instance pin method picks one of two native routes. Once
 * openMiscDevice has stored a descriptor in mMiscFd, calls go to the WithFd variants that reuse
 * it; otherwise they go to the path-based variants. closeMiscDevice resets mMiscFd to -1, which
 * sends later calls back to the path-based form. The static methods check their arguments first
 * and return a failure value without calling native code when a check fails.
 */
package com.cydaza.misc;

import android.util.Log;

public class MiscDevice {
    private String mDevName = null;
    private int mMiscIo = -1;
    /**
     * -1 means no descriptor is held; every instance pin method tests for exactly this value to
     * choose between the fd and path-based routes.
     */
    private int mMiscFd = -1;
    
    private static final String TAG = "MiscDevice";
    
    static {
        try {
            System.loadLibrary("miscjni");
        } catch (UnsatisfiedLinkError ule) {
            Log.e(TAG, "WARNING: Could not load libmiscjni.so");
        }
    }
    
    public MiscDevice(String devName, int io) {
        mDevName = devName;
        mMiscIo = io;
    }
    
    public String getName() {
        return mDevName;
    }
    
    public int getMiscIo() {
        return mMiscIo;
    }
    
    public int openMiscDevice() {
        // The native result is stored unchanged. A negative value other than -1 still routes pin
        // calls to the WithFd variants, whose fd < 0 check then returns the failure value.
        mMiscFd = nativeOpenMiscDevice(mDevName);
        return mMiscFd;
    }
    
    public void closeMiscDevice() {
        // Called without a prior open, this passes -1 to the native close.
        nativeCloseMiscDevice(mMiscFd);
        mMiscFd = -1;
    }
    
    /*****************************
     * Access IO pin state
     * 
     *****************************/
    public int getPinState(int pid)
    {
        if (mMiscFd != -1) {
            return getPinStateWithFd(mDevName, mMiscIo, pid, mMiscFd);
        }
        return getPinState(mDevName, mMiscIo, pid);
    }

    public int setPinState(int pid, int state)
    {
        if (mMiscFd != -1) {
            return setPinStateWithFd(mDevName, mMiscIo, pid, state, mMiscFd);
        }
        return setPinState(mDevName, mMiscIo, pid, state);
    }

    public int setPinHigh(int pid)
    {
        if (mMiscFd != -1) {
            return setPinStateWithFd(mDevName, mMiscIo, pid, MiscUtil.IO_STATE_HIGH, mMiscFd);
        }
        return setPinState(mDevName, mMiscIo, pid, MiscUtil.IO_STATE_HIGH);
    }

    public int setPinLow(int pid)
    {
        if (mMiscFd != -1) {
            return setPinStateWithFd(mDevName, mMiscIo, pid, MiscUtil.IO_STATE_LOW, mMiscFd);
        }
        return setPinState(mDevName, mMiscIo, pid, MiscUtil.IO_STATE_LOW);
    }
    
    /*****************************
     * Ioctl IO Pin State Access
     * 
     *****************************/
    public static int getPinState(String dev, int io, int pid)
    {
        // Rejected arguments give IO_STATE_UNKNOW (-1) without touching the device.
        if (dev == null || dev.length() == 0 || io < 0 || pid < 0)
            return MiscUtil.IO_STATE_UNKNOW;
        return nativeGetPinState(dev, io, pid);
    }

    public static int getPinStateWithFd(String dev, int io, int pid, int fd)
    {
        if (dev == null || dev.length() == 0 || io < 0 || pid < 0 || fd < 0)
            return MiscUtil.IO_STATE_UNKNOW;
        return nativeGetPinStateWithFd(dev, io, pid, fd);
    }

    public static int setPinState(String dev, int io, int pid, int cmd)
    {
        // A negative cmd is refused, so IO_STATE_UNKNOW can never be written as a state; the
        // failure value on this path is a plain -1.
        if (dev == null || dev.length() == 0 || io < 0 || pid < 0 || cmd < 0)
            return -1;
        return nativeSetPinState(dev, io, pid, cmd);
    }

    public static int setPinStateWithFd(String dev, int io, int pid, int cmd, int fd)
    {
        if (dev == null || dev.length() == 0 || io < 0 || pid < 0 || cmd < 0 || fd < 0)
            return -1;
        return nativeSetPinStateWithFd(dev, io, pid, cmd, fd);
    }
    
    /********************************************************
     *                      JNI Functions
     *********************************************************/
    private static native int nativeOpenMiscDevice(String path);
    
    private static native void nativeCloseMiscDevice(int fd);
    
    private static native int nativeGetPinState(String dev, int io, int pid);

    private static native int nativeSetPinState(String dev, int io, int pid, int cmd);

    private static native int nativeGetPinStateWithFd(String dev, int io, int pid, int fd);

    private static native int nativeSetPinStateWithFd(String dev, int io, int pid, int cmd, int fd);
}
