package com.cydaza.em3900;

import android.util.Log;

import com.cydaza.OdmUtil;
import com.cydaza.misc.MiscDevice;
import com.cydaza.misc.MiscUtil;
import com.cydaza.tty.TtyDevice;

/**
 * Drives the EM3900 2D engine through a serial tty for data and settings (frames in EM3900Util)
 * and the misc device for power and trigger pins. Each setting call sends one request and takes
 * one read; failures give -1.
 */
public class EM3900Device {

    private static final String TAG = "EM3900Device";

    private static final int BAUD_RATE = 9600;
    private static final int POWERUP_MILLIS = 100;
    private static final int ACK_WAIT_MILLIS = 100;
    private static final int PROBE_TRIES = 3;

    private MiscDevice mMiscDevice;
    private TtyDevice mTtyDev;

    private boolean mEnabled = false;
    private boolean mOpened = false;

    public EM3900Device(String ttyDev) {
        mMiscDevice = new MiscDevice(MiscUtil.EM3900_MISC_DEV, MiscUtil.EM3900_MISC_IO);
        mTtyDev = new TtyDevice(ttyDev);
    }

    public boolean isOpened() {
        return mOpened;
    }

    /**
     * Powers the engine up, opens the tty at 9600 8N1 and reads the trigger mode register, up to
     * three tries. The port is left open only when the engine answers; otherwise it is closed, the
     * engine powered down and false returned.
     */
    public boolean deviceEnable() {
        if (mEnabled && mOpened) {
            return true;
        }
        if (!mEnabled) {
            if (mMiscDevice.openMiscDevice() < 0) {
                Log.d(TAG, "Open Misc Device failed .");
                return false;
            }
            mEnabled = powerUp();
        }
        if (mEnabled && mTtyDev.ttyOpen() > 0) {
            mTtyDev.ttyInit(BAUD_RATE, 8, 1, 0, false);
            mOpened = true;
        }
        for (int i = 0; mOpened && i < PROBE_TRIES; i++) {
            if (getTriggerMode() >= 0) {
                return true;
            }
        }
        Log.w(TAG, "EM3900 does not answer");
        deviceClose();
        powerDown();
        mMiscDevice.closeMiscDevice();
        mEnabled = false;
        return false;
    }

    /**
     * The misc device is closed even when power-down failed; the device then stays enabled.
     */
    public boolean deviceDisable() {
        if (!mEnabled) {
            return true;
        }
        boolean ret = powerDown();
        mMiscDevice.closeMiscDevice();
        mEnabled = !ret;
        return ret;
    }

    public int deviceClose() {
        int ret = -1;
        if (mOpened) {
            ret = mTtyDev.ttyClose();
            mOpened = false;
        }
        return ret;
    }

    public int deviceRead(byte[] readBuf, int offset, int bufLen) {
        return mTtyDev.ttyRead(readBuf, offset, bufLen);
    }

    public int deviceWrite(byte[] data, int offset, int dataLen) {
        return mTtyDev.ttyWrite(data, offset, dataLen);
    }

    /**
     * Trigger released (high) first; only the power pin's result decides success.
     */
    private boolean powerUp() {
        mMiscDevice.setPinHigh(MiscUtil.EM3900_PID_AP_1D_TRIG);
        int ret = mMiscDevice.setPinHigh(MiscUtil.EM3900_PID_BP_POWER_EN);
        mMiscDevice.setPinHigh(MiscUtil.EM3900_PID_AP_1D_PD_EN);
        OdmUtil.delayms(POWERUP_MILLIS);
        return ret == 0;
    }

    private boolean powerDown() {
        int ret = mMiscDevice.setPinLow(MiscUtil.EM3900_PID_BP_POWER_EN);
        mMiscDevice.setPinLow(MiscUtil.EM3900_PID_AP_1D_PD_EN);
        mMiscDevice.setPinLow(MiscUtil.EM3900_PID_AP_1D_TRIG);
        return ret == 0;
    }

    /** Active low: the trigger pin low starts a scan. */
    public void doHwTriggerDown() {
        mMiscDevice.setPinLow(MiscUtil.EM3900_PID_AP_1D_TRIG);
    }

    public void doHwTriggerUp() {
        mMiscDevice.setPinHigh(MiscUtil.EM3900_PID_AP_1D_TRIG);
    }

    /**
     * Drains stale input, sends one request frame, waits and takes a single read. Returns the
     * reply value (0 to 255), or -1 for bad arguments, a closed port, no reply, a NAK or a reply
     * for another setting.
     */
    private int request(int op, int param, int bit, int value) {
        if (!mOpened || param < 0 || param > 0xFFFF || bit < 0 || bit > 7 || value < 0
                || value > 0xFF) {
            return -1;
        }
        byte[] buf = new byte[258];
        while (deviceRead(buf, 0, buf.length) > 0) {
            Log.w(TAG, "read cache cleaned");
        }
        byte[] req = EM3900Util.getCmdPacket(op, param, bit, value);
        if (deviceWrite(req, 0, req.length) != req.length) {
            return -1;
        }
        OdmUtil.delayms(ACK_WAIT_MILLIS);
        int len = deviceRead(buf, 0, buf.length);
        if (EM3900Util.getPacketPrefixCode(buf, len) != op || buf[3] != req[3]
                || buf[4] != req[4] || buf[5] != req[5]) {
            return -1;
        }
        return buf[6] & 0xFF;
    }

    public int getSingleParam(int paramNum, int bitPosition) {
        return request(EM3900Util.OP_READ, paramNum, bitPosition, 0);
    }

    /** 0 when the engine echoes the value written, else -1. */
    public int setSingleParam(int paramNum, int bitPosition, int value) {
        int ret = request(EM3900Util.OP_WRITE, paramNum, bitPosition, value);
        return (ret >= 0 && ret == value) ? 0 : -1;
    }

    /** 0 pulse, 1 host, 2 continuous, 3 induction; -1 when unread. */
    public int getTriggerMode() {
        return getSingleParam(EM3900Util.TRIGGER_MODE[0], EM3900Util.TRIGGER_MODE[1]);
    }

    public int setTriggerMode(int triggerMode) {
        if (triggerMode < 0 || triggerMode > 3) {
            Log.e(TAG, "Invalid triggerMode : " + triggerMode);
            return -1;
        }
        return setSingleParam(EM3900Util.TRIGGER_MODE[0], EM3900Util.TRIGGER_MODE[1], triggerMode);
    }

    private boolean isOn(int[] s) {
        return getSingleParam(s[0], s[1]) == 1;
    }

    private int set(int[] s, int value) {
        return setSingleParam(s[0], s[1], value);
    }

    public boolean isUPCAEnable() { return isOn(EM3900Util.UPCA); }
    public int setUPCAEnable() { return set(EM3900Util.UPCA, 1); }
    public int setUPCADisable() { return set(EM3900Util.UPCA, 0); }

    public boolean isUPCEEnable() { return isOn(EM3900Util.UPCE); }
    public int setUPCEEnable() { return set(EM3900Util.UPCE, 1); }
    public int setUPCEDisable() { return set(EM3900Util.UPCE, 0); }

    public boolean isEAN13Enable() { return isOn(EM3900Util.EAN13); }
    public int setEAN13Enable() { return set(EM3900Util.EAN13, 1); }
    public int setEAN13Disable() { return set(EM3900Util.EAN13, 0); }

    public boolean isEAN8Enable() { return isOn(EM3900Util.EAN8); }
    public int setEAN8Enable() { return set(EM3900Util.EAN8, 1); }
    public int setEAN8Disable() { return set(EM3900Util.EAN8, 0); }

    public boolean isCode39Enable() { return isOn(EM3900Util.CODE39); }
    public int setCode39Enable() { return set(EM3900Util.CODE39, 1); }
    public int setCode39Disable() { return set(EM3900Util.CODE39, 0); }

    public boolean isInterleaved2of5Enable() { return isOn(EM3900Util.I2OF5); }
    public int setInterleaved2of5Enable() { return set(EM3900Util.I2OF5, 1); }
    public int setInterleaved2of5Disable() { return set(EM3900Util.I2OF5, 0); }

    public boolean isCodabarEnable() { return isOn(EM3900Util.CODABAR); }
    public int setCodabarEnable() { return set(EM3900Util.CODABAR, 1); }
    public int setCodabarDisable() { return set(EM3900Util.CODABAR, 0); }

    public boolean isCode128Enable() { return isOn(EM3900Util.CODE128); }
    public int setCode128Enable() { return set(EM3900Util.CODE128, 1); }
    public int setCode128Disable() { return set(EM3900Util.CODE128, 0); }

    public boolean isUCCEAN128Enable() { return isOn(EM3900Util.UCCEAN128); }
    public int setUCCEAN128Enable() { return set(EM3900Util.UCCEAN128, 1); }
    public int setUCCEAN128Disable() { return set(EM3900Util.UCCEAN128, 0); }

    public boolean isCode93Enable() { return isOn(EM3900Util.CODE93); }
    public int setCode93Enable() { return set(EM3900Util.CODE93, 1); }
    public int setCode93Disable() { return set(EM3900Util.CODE93, 0); }

    public boolean isCode11Enable() { return isOn(EM3900Util.CODE11); }
    public int setCode11Enable() { return set(EM3900Util.CODE11, 1); }
    public int setCode11Disable() { return set(EM3900Util.CODE11, 0); }

    public boolean isMSIEnable() { return isOn(EM3900Util.MSI); }
    public int setMSIEnable() { return set(EM3900Util.MSI, 1); }
    public int setMSIDisable() { return set(EM3900Util.MSI, 0); }

    public boolean isGS1DataBarEnable() { return isOn(EM3900Util.GS1_DATABAR); }
    public int setGS1DataBarEnable() { return set(EM3900Util.GS1_DATABAR, 1); }
    public int setGS1DataBarDisable() { return set(EM3900Util.GS1_DATABAR, 0); }

    public boolean isGS1DataBarLimitedEnable() { return isOn(EM3900Util.GS1_LIMITED); }
    public int setGS1DataBarLimitedEnable() { return set(EM3900Util.GS1_LIMITED, 1); }
    public int setGS1DataBarLimitedDisable() { return set(EM3900Util.GS1_LIMITED, 0); }

    public boolean isGS1DataBarExpandedEnable() { return isOn(EM3900Util.GS1_EXPANDED); }
    public int setGS1DataBarExpandedEnable() { return set(EM3900Util.GS1_EXPANDED, 1); }
    public int setGS1DataBarExpandedDisable() { return set(EM3900Util.GS1_EXPANDED, 0); }

    public boolean isAIM128Enable() { return isOn(EM3900Util.AIM128); }
    public int setAIM128Enable() { return set(EM3900Util.AIM128, 1); }
    public int setAIM128Disable() { return set(EM3900Util.AIM128, 0); }

    public boolean isISSNEnable() { return isOn(EM3900Util.ISSN); }
    public int setISSNEnable() { return set(EM3900Util.ISSN, 1); }
    public int setISSNDisable() { return set(EM3900Util.ISSN, 0); }

    public boolean isISBNEnable() { return isOn(EM3900Util.ISBN); }
    public int setISBNEnable() { return set(EM3900Util.ISBN, 1); }
    public int setISBNDisable() { return set(EM3900Util.ISBN, 0); }

    public boolean isMatrix2of5Enable() { return isOn(EM3900Util.MATRIX25); }
    public int setMatrix2of5Enable() { return set(EM3900Util.MATRIX25, 1); }
    public int setMatrix2of5Disable() { return set(EM3900Util.MATRIX25, 0); }

    public boolean isIndustrial25Enable() { return isOn(EM3900Util.INDUSTRIAL25); }
    public int setIndustrial25Enable() { return set(EM3900Util.INDUSTRIAL25, 1); }
    public int setIndustrial25Disable() { return set(EM3900Util.INDUSTRIAL25, 0); }

    public boolean isStandard25Enable() { return isOn(EM3900Util.STANDARD25); }
    public int setStandard25Enable() { return set(EM3900Util.STANDARD25, 1); }
    public int setStandard25Disable() { return set(EM3900Util.STANDARD25, 0); }

    public boolean isPlesseyEnable() { return isOn(EM3900Util.PLESSEY); }
    public int setPlesseyEnable() { return set(EM3900Util.PLESSEY, 1); }
    public int setPlesseyDisable() { return set(EM3900Util.PLESSEY, 0); }

    public boolean isPDF417Enable() { return isOn(EM3900Util.PDF417); }
    public int setPDF417Enable() { return set(EM3900Util.PDF417, 1); }
    public int setPDF417Disable() { return set(EM3900Util.PDF417, 0); }

    public boolean isDataMatrixEnable() { return isOn(EM3900Util.DATAMATRIX); }
    public int setDataMatrixEnable() { return set(EM3900Util.DATAMATRIX, 1); }
    public int setDataMatrixDisable() { return set(EM3900Util.DATAMATRIX, 0); }

    public boolean isQRCodeEnable() { return isOn(EM3900Util.QRCODE); }
    public int setQRCodeEnable() { return set(EM3900Util.QRCODE, 1); }
    public int setQRCodeDisable() { return set(EM3900Util.QRCODE, 0); }
}
