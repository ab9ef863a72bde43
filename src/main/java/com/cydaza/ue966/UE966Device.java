/*
 * Controls a barcode scanner module through two channels: GPIO lines reached through MiscDevice
 * for power, trigger and related pins, and a serial TTY that carries command packets built by
 * UE966Util. The usual order is deviceEnable (open the pin device, raise the pins, find the serial
 * speed and leave the port open), then any number of commands, then deviceDisable or sleep. Every
 * command flushes stale input, writes one packet, sleeps a fixed time and does a single read, then
 * either checks for an ACK or returns the raw reply. The fields mEnabled, mOpened, mBaudRate and
 * mReadBlock track power and port state across these calls, and a persistent system property keeps
 * the detected speed between runs.
 */
package com.cydaza.ue966;

import android.os.SystemProperties;
import android.util.Log;

import com.cydaza.OdmUtil;
import com.cydaza.misc.MiscDevice;
import com.cydaza.misc.MiscUtil;
import com.cydaza.tty.TtyDevice;

/**
*@brief  Class that manages the UE966 device
*
*/

public class UE966Device {
	private static final String TAG = "UE966Device";
	/**
	 * Gates every debug log call in the command methods; warnings and errors from validation are
	 * logged regardless.
	 */
	private static final boolean DEBUG = true;

    private int mFd = -1;
    /**
     * Set only when powerOn reports success, in deviceEnable or wakeUp, and cleared only when
     * powerOff succeeds; it decides whether those methods touch the pins again.
     */
    private boolean mEnabled = false;
    /**
     * True from a successful ttyOpen until deviceClose; deviceOpen relies on it to decide whether
     * the port can be reused or must be closed first.
     */
    private boolean mOpened = false;
    /**
     * Remembered blocking flag handed to ttyInit; the overloads that omit it reuse this value.
     */
    private boolean mReadBlock = false;
    /**
     * Serial speed in bits per second, -1 until deviceOpen or checkBaudRate sets it; deviceEnable
     * overwrites it with the detection result, so it is -1 again when detection fails.
     */
    private int mBaudRate = -1;

    /**
     * Pin-control channel; it is opened in deviceEnable and wakeUp before any pin is changed and
     * closed in deviceDisable.
     */
    private MiscDevice mMiscDevice = new MiscDevice(MiscUtil.UE966_MISC_DEV,
            MiscUtil.UE966_MISC_IO);
    private TtyDevice mTtyDev;

    /**
     * Pause between successive speed queries in checkBaudRate while the scanner may still be
     * settling.
     */
    private static final int HW_INIT_MILLIS = 100;
    private static final int RS232_PD_INIT_MILLIS = 10;
    /**
     * Holds the last speed that the scanner confirmed, as a decimal string of bits per second, so
     * the next detection can try it first.
     */
    private static final String PERSIST_UE966_BAUDRATE = "persist.data.scan.ue966";

    private static final int time_tdbt = 1;

    private static final int general_tf = 1;
    private static final int general_tr = 1;

    private static final int serial_io_trlcl = 25;
    private static final int serial_io_trhrh = 1;

    private static final int trigger_tglwl = 10;
    private static final int trigger_tghtw = 30;
    private static final int trigger_tdbt = 1;

    private static final int wakeup_taldl = 8;
    private static final int wakeup_tdlgl = 10;

    /** Constructor.*/
    public UE966Device(String ttyDev) {
        // Only wraps the device path; nothing is opened or powered until deviceEnable, wakeUp or
        // deviceOpen is called.
        mTtyDev = new TtyDevice(ttyDev);
    }

    /**
     * Post: Return the scan device is Enabled (true) or not (false).
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Post: Return the scan device is Opened (true) or not (false).
     */
    public boolean isOpened() {
        return mOpened;
    }
	
    /**
     * Post: Return the scan device is ReadBlock mode (true) or not (false).
     */
    public boolean isReadBlock() {
        return mReadBlock;
    }

    /**
     * step 1: Turn on power and detect the baud rate.
     * Returns true on success or false on failure.
     */
    public boolean deviceEnable() {
        int ret = -1;

        // The pin device is reopened on every call, even when power is already on, so the pins can
        // be driven right after.
        if (mMiscDevice.openMiscDevice() < 0) {
            Log.d(TAG, "Open Misc Device failed .");
            mEnabled = false;
            return mEnabled;
        }

        // When power is already on, ret stays -1 and the method returns false without touching
        // pins or rerunning detection.
        if (!mEnabled) {
            ret = powerOn();
            if (ret == 0) {
                mEnabled = true;
                // Detection opens the port at the found speed as a side effect; its result
                // replaces mBaudRate even when it is -1.
                mBaudRate = checkBaudRate();
            }
        }
        return ret == 0;
    }

    /**
     * step 2: Turn off power.
     * Returns true success or false on failure.
     */
    public boolean deviceDisable() {
        int ret = -1;

        // When power is already off, ret stays -1 and false is returned, yet the pin device is
        // still closed below.
        if (mEnabled) {
            ret = powerOff();
            if (ret == 0) {
                mEnabled = false;
            }
        }

        mMiscDevice.closeMiscDevice();
        return ret == 0;
    }

    /**
     * Open uart device
     */
    public int deviceOpen(int rate, boolean readblock) {
        int fd = -1;

        // Reuse case: opened at 9600 blocking, deviceOpen(9600, true) returns the existing
        // descriptor, while deviceOpen(38400, true) falls through, closes and reopens.
        if (mBaudRate == rate && mReadBlock == readblock && isOpened()) {
            return mTtyDev.getFd();
        }

        if (isOpened()) {
            closeIfOpen();
        }

        // The new settings are stored before the open is tried, so after a failed open the
        // no-argument overload retries with them.
        if (mBaudRate != rate) {
            mBaudRate = rate;
        }

        if (mReadBlock != readblock) {
            mReadBlock = readblock;
        }

        fd = mTtyDev.ttyOpen();
        // Only a positive descriptor counts as opened; on failure mOpened stays false and the
        // failing value is passed back to the caller.
        if (fd > 0) {
            // The port is configured with the requested speed and blocking flag each time it is
            // opened, so settings never carry over from an earlier handle.
            mTtyDev.ttyInit(rate, 8, 2, 0, readblock);
            mOpened = true;
        }
        return fd;
    }

    /**
     * The shorter overloads fill the missing argument from the stored mBaudRate or mReadBlock, so
     * before any speed is set they open with -1.
     */
    public int deviceOpen(boolean readblock) {
        return deviceOpen(mBaudRate, readblock);
    }

    public int deviceOpen(int rate) {
        return deviceOpen(rate, mReadBlock);
    }

    public int deviceOpen() {
        return deviceOpen(mBaudRate, mReadBlock);
    }

    private void closeIfOpen() {
        if (isOpened()) {
            deviceClose();
        }
    }

    /**
     * Close uart device
     */
    public int deviceClose() {
        int ret = -1;

        // Returns -1 when the port was not open; when it was, mOpened is cleared whatever ttyClose
        // returns.
        if (mOpened) {
            ret = mTtyDev.ttyClose();
            mOpened = false;
        }
        return ret;
    }

    /**
     * Read data from uart fd , the receive data is copied into buffer
     *
     * @param readBuf
     *        the buffer to read data
     * @return data length to read from uart port
     */
    public int deviceRead(byte[] readBuf) {
        return mTtyDev.ttyRead(readBuf);
    }

    public int deviceRead(byte[] readBuf, int bufLen) {
        return mTtyDev.ttyRead(readBuf, bufLen);
    }

    public int deviceRead(byte[] readBuf, int offset, int bufLen) {
        return mTtyDev.ttyRead(readBuf, offset, bufLen);
    }

    /**
     * write data to uart fd ,pls make sure data argument is non-null
     *
     * @param data
     *        the buffer to write data
     * @return length of data written
     */
    public int deviceWrite(byte[] data) {
        // Writes the whole array; a null array fails here with a NullPointerException when its
        // length is read.
        return deviceWrite(data, 0, data.length);
    }

    public int deviceWrite(byte[] data, int dataLen) {
        return deviceWrite(data, 0, dataLen);
    }

    public int deviceWrite(byte[] data, int offset, int dataLen) {
        int ret = -1;

        // The count from ttyWrite is passed back unchanged; sendACK compares it with the packet
        // length to judge success.
        ret = mTtyDev.ttyWrite(data, offset, dataLen);
        return ret;
    }

    /**
     * Get the opened serial baudRate
     */
    public int getCurrentBaudRate() {
        return mBaudRate;
    }

    /**
     * set serial baudRate
     */
    public boolean setSerialRate(int rate) {
        // Closing first means deviceOpen never takes its reuse shortcut, so the port is always
        // reinitialised at the new speed.
        closeIfOpen();
        int fd = deviceOpen(rate);
        // mBaudRate keeps the new rate even when this returns false.
        return fd > 0;
    }

    /*
     * convert UE966 baudRate code to speed
     */
    private int convertRate(int ue966BaudRate) {
        // Maps the code that getBaudRate reads back to bits per second, for example code 6 becomes
        // 9600 and code 8 becomes 38400; any code outside 3 to 8, including the -1 of a failed
        // query, gives -1.
        switch (ue966BaudRate) {
        case 3:
            return 1200;
        case 4:
            return 2400;
        case 5:
            return 4800;
        case 6:
            return 9600;
        case 7:
            return 19200;
        case 8:
            return 38400;
        default:
            return -1;
        }
    }

    /**
     * Finds the speed the scanner currently talks at. The saved property is tried first, with 9600
     * as its default. If the scanner's reported code maps to that speed, the property is written
     * back and the speed returned. Otherwise 38400, 9600 and 19200 are tried in that order. On
     * success the port is left open at the found speed, which is saved. A result of -1 means no
     * candidate matched, and the port is then left closed.
     */
    public int checkBaudRate() {
        // candidate speeds to try
        final int baudRate[] = {38400, 9600, 19200};
        int deviceBaudRate = -1;
        byte[] readBuf = new byte[258];
        // The default 9600 applies only when the property has never been written.
        int ue966BaudRate = SystemProperties.getInt(PERSIST_UE966_BAUDRATE,
                9600); /* check system saved speed */
        // The port must be reopened at the saved speed, because a reply can only be decoded when
        // both sides use the same speed.
        closeIfOpen();
        deviceOpen(ue966BaudRate);
        // keep the saved speed if the scanner reports the same one
        int ue966Rate = getBaudRate();
        // Example: property 19200 and scanner code 7 give convertRate 19200, so detection stops
        // after one query and the port stays open at 19200.
        if (ue966BaudRate == convertRate(ue966Rate)) {
            SystemProperties.set(PERSIST_UE966_BAUDRATE, String.valueOf(ue966BaudRate));
            return ue966BaudRate;
        }
        // detect the baudRate of scanner
        for (int i = 0; i < baudRate.length; i++) {
            Log.d(TAG, "baudRate[" + i + "], get rate: " + baudRate[i]);

            // get baudRate from scanner
            if (deviceOpen(baudRate[i]) > 0) {
                // One times of getBaudRate may be failed if set scanner
                // baudRate,
                // retry 5 times
                for (int j = 0; j < 5; j++) {
                    // Each attempt is a full parameter query with its own 100 ms reply wait,
                    // followed by the HW_INIT_MILLIS pause when the code does not match.
                    int rate = getBaudRate();
                    Log.d(TAG, "getBaudRate(): " + getBaudRate());
                    if (baudRate[i] == convertRate(rate)) {
                        deviceBaudRate = baudRate[i];
                        break;
                    }
                    OdmUtil.delayms(HW_INIT_MILLIS);
                }
                // The port is closed after every candidate, matched or not, so a match needs the
                // reopen below to leave the port usable.
                deviceClose();
            }
            // Checked after each candidate, so the first matching speed in the order 38400, 9600,
            // 19200 wins and later ones are not tried.
            if (deviceBaudRate > 0) {
                deviceOpen(deviceBaudRate);
                SystemProperties.set(PERSIST_UE966_BAUDRATE, String.valueOf(deviceBaudRate));
                break;
            }
        }

        Log.d(TAG, "checkBaudRate, get rate: " + deviceBaudRate);

        return deviceBaudRate;
    }
    
    private int powerOn(){
    	// The result is that of the power-enable pin alone; results from the other five pins are
    	// not checked.
    	int ret = -1;
    	
    	// All six lines are raised, the power-down line first and the power-enable line second,
    	// matching the order powerOff uses.
    	mMiscDevice.setPinHigh(MiscUtil.UE966_PID_AP_1D_PD_EN);
        ret = mMiscDevice.setPinHigh(MiscUtil.UE966_PID_BP_POWER_EN);
        mMiscDevice.setPinHigh(MiscUtil.UE966_PID_AP_1D_FLASH);
        mMiscDevice.setPinHigh(MiscUtil.UE966_PID_AP_1D_TRIG);
        mMiscDevice.setPinHigh(MiscUtil.UE966_PID_AP_1D_AIM);
        mMiscDevice.setPinHigh(MiscUtil.UE966_PID_AP_SW_RTS);
        return ret;
    }
    
    private int powerOff(){
    	int ret = -1;
    	
    	// Mirrors powerOn with every line driven low; again only the power-enable pin decides the
    	// returned value.
    	mMiscDevice.setPinLow(MiscUtil.UE966_PID_AP_1D_PD_EN);
    	ret = mMiscDevice.setPinLow(MiscUtil.UE966_PID_BP_POWER_EN);
    	mMiscDevice.setPinLow(MiscUtil.UE966_PID_AP_1D_FLASH);
    	mMiscDevice.setPinLow(MiscUtil.UE966_PID_AP_1D_TRIG);
        mMiscDevice.setPinLow(MiscUtil.UE966_PID_AP_1D_AIM);
        mMiscDevice.setPinLow(MiscUtil.UE966_PID_AP_SW_RTS);
        return ret;
    }
    
    public void doHwTriggerDown(){
    	// powerOn leaves the trigger line high; this drives it low, and doHwTriggerUp puts it back
    	// to the level that powerOn set.
    	mMiscDevice.setPinLow(MiscUtil.UE966_PID_AP_1D_TRIG);
    }
    
    public void doHwTriggerUp(){
    	mMiscDevice.setPinHigh(MiscUtil.UE966_PID_AP_1D_TRIG);
    }
    
    public void wakeUp(){
    	// Unlike deviceEnable, this never runs speed detection; it reopens the port with the
    	// stored mBaudRate and mReadBlock, and the open result is ignored.
    	if (mMiscDevice.openMiscDevice() < 0) {
            Log.d(TAG, "Open Misc Device failed .");
            mEnabled = false;
            return ;
        }
    	// Pins are driven only when power is off, so a repeated call just reopens the pin device
    	// and the port.
    	if (mEnabled == false)
    		mEnabled = (powerOn() == 0 ?true :false);
    	deviceOpen();
    }
    
    public void sleep(){
    	// The port is closed before power is cut, and deviceDisable also closes the pin device, so
    	// wakeUp must reopen both.
    	deviceClose();
        deviceDisable();
    }

    /**
     * read and skip the cache data
     */
    public void cleanReadCache() {
        int readRet = 0;
        byte[] readBuf = new byte[258];

        // A read that fills the whole 258-byte buffer suggests more is waiting, so reading goes
        // on; for example 300 pending bytes take one read of 258 and one of 42, then the loop
        // stops.
        do {
            readRet = deviceRead(readBuf);
            if (readRet > 0) {
                if (DEBUG) {
                    Log.w(TAG, "skip read cache data, length: " + readRet);
                }
            }
        } while (readRet == readBuf.length);
    }

    /**
     * Description: Send a command and read the scanner's reply after ackWaitMillis
     * Return:null(read none), or data read form scanner
     */
    public byte[] sendRequestCmd(int cmd, int status, byte[] data, int ackWaitMillis) {
        int readRet = 0;
        byte[] cmdPacket = null;
        byte[] readBuf = null;
        byte[] dataBuf = null;

        // Stale bytes are drained first so the single read after the wait returns only this
        // command's reply.
        cleanReadCache();
        // The packet is framed by UE966Util from the opcode, the status byte and the optional
        // data; data may be null for commands without arguments.
        cmdPacket = UE966Util.getCmdPacket(cmd, 4,
                status, data);

        if (DEBUG) {
            Log.d(TAG, "send cmd " + UE966Util.getOpcodeString(cmd));
        }

        deviceWrite(cmdPacket);
        // The reply is not polled for: after this fixed wait exactly one read is made, so a slower
        // reply, or one split across reads, is not fully gathered here.
        OdmUtil.delayms(ackWaitMillis);

        // read data
        readBuf = new byte[258];
        readRet = deviceRead(readBuf);
        if (readRet > 0) {
            // The reply is trimmed to the bytes actually read; null is returned when the read gave
            // zero or a negative value.
            dataBuf = new byte[readRet];
            System.arraycopy(readBuf, 0, dataBuf, 0, readRet);
        }

        return dataBuf;
    }

    public int sendNeedAckCmd(int cmd, int status, byte[] data, int ackWaitMillis) {
        int readRet = 0;

        cleanReadCache();
        byte[] cmdPacket = UE966Util.getCmdPacket(cmd, 4,
                status, data);

        if (DEBUG) {
            Log.d(TAG, "send cmd " + UE966Util.getOpcodeString(cmd));
        }

        // The write result is not checked; a failed write shows up only as a missing ACK and a -1
        // result.
        deviceWrite(cmdPacket);
        OdmUtil.delayms(ackWaitMillis);

        // 208 is the ACK opcode
        byte[] cmdAck = new byte[6];
        // The six-byte buffer matches the size of the expected ACK reply; any other opcode, or an
        // empty read, gives -1.
        readRet = deviceRead(cmdAck);
        if (readRet > 0 && UE966Util.getPacketOpcode(cmdAck) == 208) {
            return 0;
        } else {
            return -1;
        }
    }

    /*
     * send 3 zero bytes, then a packet of permanent settings,
     * and wait for the ACK
     */
    public int sendNeedAckCmdPermanent() {
        int readRet = 0;
        byte[] cmdAck = new byte[6];
        cleanReadCache();
        // These bytes go out as they stand and are not framed by getCmdPacket, so any change must
        // keep them a complete packet.
        final byte[] dataAllSettings = {
                0x14, (byte)0xc6, 0x04, 0x08, 0x00, 0x09, 0x01, 0x1a, 0x01, (byte)0xf2,
                0x72, 0x01, 0x06, 0x01, 0x16, 0x04, 0x17, 0x37, 0x12, 0x01,
                (byte)0xfd, 0x0e};
        final byte[] dataZero = {0x00, 0x00, 0x00};

        // The three zero bytes go out first, followed by a 20 ms gap before the settings packet
        // and a 100 ms wait for its ACK.
        deviceWrite(dataZero);
        OdmUtil.delayms(20);
        deviceWrite(dataAllSettings);
        OdmUtil.delayms(100);
        readRet = deviceRead(cmdAck);
        if (readRet > 0 && UE966Util.getPacketOpcode(cmdAck) == 208) {
            Log.d(TAG, "sendNeedAckCmdPermanent SUCCESS.");
            return 0;
        } else {
            Log.d(TAG, "sendNeedAckCmdPermanent  FAILED.");
            return -1;
        }
    }

    /*Those methods below send cmd to UE966 through serial port and
     *  block while waiting for the response; run them in a child thread!
     */
    public byte[] getParam(byte[] paramNumData, int ackWaitMillis) {
        // Parameter reads use opcode 199 with status 0; the reply comes back raw for the callers
        // to check.
        return sendRequestCmd(199, 0x00, paramNumData, ackWaitMillis);
    }

    public byte[] getParam(byte[] paramNumData) {
        return getParam(paramNumData, 100);
    }

    public byte[] getParam(int paramNum, int ackWaitMillis) {
        // The number is cut to its low eight bits, so 256 would be sent as parameter 0.
        return getParam(new byte[]{(byte) paramNum}, ackWaitMillis);
    }

    public byte[] getParam(int paramNum) {
        return getParam(paramNum, 100);
    }

    public int getSingleParam(int paramNum) {
        int value = -1;
        byte[] paramData = null;

        // reply opcode 198: parameter number at byte 5, value at byte 6
        paramData = getParam(paramNum, 100);
        // The reply counts only if it is valid, carries opcode 198 and echoes the requested
        // number; for 156 byte 5 must equal (byte) 156, which is -100.
        if (paramData != null && UE966Util.isValidPacket(paramData)
                && (UE966Util.getPacketOpcode(paramData)
                == 198)
                && paramData[5] == (byte) paramNum) {
            // Masking gives 0 to 255, so -1 remains free to mean no reply or a mismatched one.
            value = paramData[6] & 0xFF;
        }

        return value;
    }

    public int getSingleParam(byte[] paramNumData) {
        int value = -1;
        byte[] paramData = null;

        // paramNumData needs at least two bytes. Both must come back at reply bytes 5 and 6, and
        // the value is taken from byte 7, masked to 0..255.
        paramData = getParam(paramNumData, 100);
        if (paramData != null && UE966Util.isValidPacket(paramData)
                && (UE966Util.getPacketOpcode(paramData)
                == 198)
                && paramData[5] == paramNumData[0]
                && paramData[6] == paramNumData[1]) {
            value = paramData[7] & 0xFF;
        }

        return value;
    }

    public int setSingleParam(int paramNum, int value) {
        // Payload is 0xFF, then the parameter number, then the value, each cut to one byte;
        // success is an ACK within 100 ms.
        return sendNeedAckCmd(198, 0x00,
                new byte[] {(byte) 0xFF, (byte) paramNum, (byte) value},
                100);
    }

    public int setSingleParamPermanent(int paramNum, int value) {
        // Same payload and opcode as setSingleParam; only the status argument differs, 8 instead
        // of 0.
        return sendNeedAckCmd(198,
                8,
                new byte[] {(byte) 0xFF, (byte) paramNum, (byte) value},
                100);
    }

    public int setSingleParam(byte[] paramNumData, int value) {
        // Layout is 0xFF, the parameter bytes, then the value; for {0xF0, 0x2B} with value 5 the
        // payload is {0xFF, 0xF0, 0x2B, 0x05}, and an empty array gives {0xFF, value}.
        int len = 2 + paramNumData.length;
        byte[] data = new byte[len];

        data[0] = (byte) 0xFF;
        if (paramNumData.length > 0) {
            System.arraycopy(paramNumData, 0, data, 1, paramNumData.length);
        }
        data[len - 1] = (byte) value;

        return sendNeedAckCmd(198, 0x00,
                data, 100);
    }

    public byte[] getAllParam() {
        if (DEBUG) {
            Log.d(TAG, "getAllParam");
        }

        // Parameter 254 gets a 300 ms wait instead of 100, but the reply is still limited to one
        // read of at most 258 bytes.
        return getParam(254, 300);
    }

    public int setBeepCode(int beepCode) {
        if (DEBUG) {
            Log.d(TAG, "setBeepCode to: " + beepCode);
        }

        // The beep code is sent as one byte with opcode 230, so values above 255 wrap.
        return sendNeedAckCmd(230, 0x00, new byte[]{(byte) beepCode},
                100);
    }

    public int disableBeep() {
        if (DEBUG) {
            Log.d(TAG, "disableBeep");
        }

        // Sends opcode 198 with the single byte 0xFF and no parameter number or value, then waits
        // for an ACK.
        return sendNeedAckCmd(198, 0x00,
                new byte[]{(byte) 0xFF}, 100);
    }

    public int getPowerMode() {
        int powerMode = getSingleParam(128);

        if (DEBUG) {
            Log.d(TAG, "getPowerMode ret: " + powerMode);
        }

        return powerMode;
    }

    public int setPowerMode(int powerMode) {
        if (DEBUG) {
            Log.d(TAG, "setPowerMode to: " + powerMode);
        }

        // Only 0 and 1 are sent; any other value returns -1 with no serial traffic.
        if (powerMode != 0
                && powerMode != 1) {
            Log.e(TAG, "Invalid powerMode : " + powerMode);
            return -1;
        }

        return setSingleParam(128, powerMode);
    }

    public int getTriggerMode() {
        int triggerMode = getSingleParam(138);

        if (DEBUG) {
            Log.d(TAG, "getTriggerMode ret: " + triggerMode);
        }

        return triggerMode;
    }

    public int setTriggerMode(int triggerMode) {
        if (DEBUG) {
            Log.d(TAG, "setTriggerMode to: " + triggerMode);
        }

        // Only 0, 2, 4, 7 and 8 reach the scanner; other values are rejected locally with -1.
        if (triggerMode != 0
                && triggerMode != 2
                && triggerMode != 4
                && triggerMode != 7
                && triggerMode != 8) {

            Log.e(TAG, "Invalid triggerMode : " + triggerMode);
            return -1;
        }

        return setSingleParam(138, triggerMode);
    }

    public int getBaudRate() {
        // Returns the scanner's speed code, not bits per second; convertRate turns it into a speed
        // for checkBaudRate.
        int rate = getSingleParam(156);

        if (DEBUG) {
            Log.d(TAG, "getBaudRate rate: " + rate);
        }
        return rate;
    }

    public int setBaudRate(int baudRate) {
        if (DEBUG) {
            Log.d(TAG, "setBaudRate to: " + baudRate);
        }

        // Codes 1 to 8 are accepted here, while convertRate maps only codes 3 to 8 to speeds.
        if (baudRate < 1 || baudRate > 8) {
            Log.e(TAG, "Invalid baudRate : " + baudRate);
            return -1;
        }

        return setSingleParam(156, baudRate);
    }

    public int getLaserOnTime() {
        int onTimeMillis = -1;

        onTimeMillis = getSingleParam(136);
        // The stored value counts units of 100 ms, for example 30 becomes 3000 ms; 0 and the -1
        // failure value are passed through unscaled.
        if (onTimeMillis > 0)
            onTimeMillis = (onTimeMillis * 100);

        if (DEBUG) {
            Log.d(TAG, "getLaserOnTime ret: " + onTimeMillis);
        }

        return onTimeMillis;
    }

    public int setLaserOnTime(int onTimeMillis) {
        if (DEBUG) {
            Log.d(TAG, "setLaserOnTime to: " + onTimeMillis + " ms");
        }

        // 500 to 25500 ms in steps of 100 maps to 5 to 255 units, which fits the one value byte.
        if (onTimeMillis < 500 || onTimeMillis > 25500 || onTimeMillis % 100 != 0) {
            Log.e(TAG, "Invalid onTimeMillis : " + onTimeMillis);
            return -1;
        }

        return setSingleParam(136, onTimeMillis / 100);
    }

    public int getAimDuration() {
        int aimDuration = -1;

        aimDuration = getSingleParam(237);
        // Same 100 ms scaling as getLaserOnTime, here for parameter 237.
        if (aimDuration > 0)
            aimDuration = (aimDuration * 100);

        if (DEBUG) {
            Log.d(TAG, "getAimDuration ret: " + aimDuration);
        }

        return aimDuration;
    }

    public int setAimDuration(int aimDuraMillis) {
        if (DEBUG) {
            Log.d(TAG, "setAimDuration to: " + aimDuraMillis + " ms");
        }

        // 100 to 9900 ms becomes 1 to 99 units; 3000 ms, for example, is sent as 30.
        if (aimDuraMillis < 100 || aimDuraMillis > 9900 || aimDuraMillis % 100 != 0) {
            Log.e(TAG, "Invalid aimDuraMillis : " + aimDuraMillis);
            return -1;
        }

        return setSingleParam(237, aimDuraMillis / 100);
    }

    public int getSameSymbolTimeOut() {
        int timeOutMills = -1;

        timeOutMills = getSingleParam(137);
        // Scaled by 100, so a stored 5 reads back as 500 ms; a stored 0 returns 0, which can't be
        // told from an unscaled reading.
        if (timeOutMills > 0)
            timeOutMills = (timeOutMills * 100);

        if (DEBUG) {
            Log.d(TAG, "getSameSymbolTimeOut ret: " + timeOutMills);
        }

        return timeOutMills;
    }

    public int setSameSymbolTimeOut(int timeOutMillis) {
        if (DEBUG) {
            Log.d(TAG, "setSameSymbolTimeOut to: " + timeOutMillis + " ms");
        }

        // Unlike the other timing setters, 0 is accepted here, so the range is 0 to 99 units.
        if (timeOutMillis < 0 || timeOutMillis > 9900 || timeOutMillis % 100 != 0) {
            Log.e(TAG, "Invalid timeOutMillis : " + timeOutMillis);
            return -1;
        }

        return setSingleParam(137, timeOutMillis / 100);
    }

    public int getDecodeFormat() {
        int decodeFormat = getSingleParam(238);

        if (DEBUG) {
            Log.d(TAG, "getDecodeFormat ret: " + decodeFormat);
        }

        return decodeFormat;
    }

    public int setDecodeFormat(int decodeFormat) {
        if (DEBUG) {
            Log.d(TAG, "setDecodeFormat to: " + decodeFormat);
        }

        // Only 0 and 1 are sent for parameter 238; anything else returns -1.
        if (decodeFormat != 0
                && decodeFormat != 1) {
            Log.e(TAG, "Invalid decodeFormat : " + decodeFormat);
            return -1;
        }

        return setSingleParam(238, decodeFormat);
    }

    public int aimOn() {
        if (DEBUG) {
            Log.d(TAG, "AimOn");
        }

        // Commands without arguments pass null data and succeed only when an ACK arrives within
        // 100 ms.
        return sendNeedAckCmd(197, 0x00, null, 100);
    }

    public int aimOff() {
        if (DEBUG) {
            Log.d(TAG, "AimOff");
        }

        return sendNeedAckCmd(196, 0x00, null, 100);
    }

    public int scanEnable() {
        if (DEBUG) {
            Log.d(TAG, "scanEnable");
        }

        return sendNeedAckCmd(233, 0x00, null, 100);
    }

    public int scanDisable() {
        if (DEBUG) {
            Log.d(TAG, "scanDisable");
        }

        return sendNeedAckCmd(234, 0x00, null, 100);
    }

    public int startDecode() {
        if (DEBUG) {
            Log.d(TAG, "startDecode");
        }

        return sendNeedAckCmd(228, 0x00, null, 100);
    }

    public int stopDecode() {
        if (DEBUG) {
            Log.d(TAG, "stopDecode");
        }

        return sendNeedAckCmd(229, 0x00, null, 100);
    }

    public int sendACK() {
        int ret = 0;

        if (DEBUG) {
            Log.d(TAG, "sendACK");
        }

        // The ACK packet is written directly, without draining input or reading a reply; 0 means
        // every byte was written.
        byte[] cmdAck = UE966Util.getCmdPacket(208, 4,
                0, null);

        ret = deviceWrite(cmdAck);
        return ret == cmdAck.length ? 0 : -1;
    }

    public int deviceInit() {
        if (DEBUG) {
            Log.d(TAG, "deviceInit");
        }

        // The whole UE966Util.INIT_PARAMS array is sent as the data of one parameter write, so a
        // single ACK covers all of it.
        return sendNeedAckCmd(198, 0x00,
                UE966Util.INIT_PARAMS, 100);
    }

    public byte[] getRevision() {
        if (DEBUG) {
            Log.d(TAG, "getRevision");
        }

        // Returns the raw reply; the string getters below each issue their own request and parse
        // it.
        return sendRequestCmd(163, 0x00, null,
                100);
    }

    public byte[] getSerialNum() {
        if (DEBUG) {
            Log.d(TAG, "getSerialNum");
        }

        final byte[] cmdData1 = {0x00, 0x06, 0x20, 0x00, 0x00, (byte)0xFF};
        final byte[] cmdData2 = {0x00, 0x06, 0x02, 0x00, 0x02, 0x16};
        byte[] retData1 = null;
        byte[] retData2 = null;

        // Two requests are sent in sequence; the first reply is only logged, and the second reply
        // is what callers receive.
        retData1 = sendRequestCmd(128, 0x00, cmdData1,
                100);

        if (DEBUG) {
            Log.d(TAG, "getSerialNum ret1: " + OdmUtil.bytesToHexString(retData1));
        }

        retData2 = sendRequestCmd(128, 0x00, cmdData2,
                100);

        if (DEBUG) {
            Log.d(TAG, "getSerialNum ret2: " + OdmUtil.bytesToHexString(retData2));
        }

        return retData2;
    }

    public String getSwRevision() {
        String swRevision = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();
        if (replyRvsnData != null) {
            // Each of these getters sends a fresh revision request, so reading all four fields
            // costs four round trips.
            replyRevision = UE966Util.parseReplyRevision(replyRvsnData);
        }

        // A field is taken only when parsing yields exactly four strings, in the order software
        // revision, board type, scanner id and checksum.
        if (replyRevision != null && 4 == replyRevision.length) {
            swRevision = replyRevision[0];
        }

        if (DEBUG) {
            Log.d(TAG, "getSwRevision: " + swRevision);
        }

        return swRevision;
    }

    public String getBoardType() {
        String boardType = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();
        if (replyRvsnData != null) {
            replyRevision = UE966Util.parseReplyRevision(replyRvsnData);
        }

        if (replyRevision != null && 4 == replyRevision.length) {
            boardType = replyRevision[1];
        }

        if (DEBUG) {
            Log.d(TAG, "getBoardType: " + boardType);
        }

        return boardType;
    }

    public String getScannerId() {
        String scannerId = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();
        if (replyRvsnData != null) {
            replyRevision = UE966Util.parseReplyRevision(replyRvsnData);
        }

        if (replyRevision != null && 4 == replyRevision.length) {
            scannerId = replyRevision[2];
        }

        if (DEBUG) {
            Log.d(TAG, "getScannerId: " + scannerId);
        }

        return scannerId;
    }

    public String getScannerSerialNum() {
        byte[] serialBuf = null;
        int SerialOffset = 0x10;
        int SerialLen = 9;
        String serialNumStrHex = null;
        String serialNum = null;

        serialBuf = getSerialNum();
        // The packet is accepted only when its opcode, read with the explicit length, is 128;
        // otherwise the result stays null.
        if (serialBuf != null && UE966Util.getPacketOpcode(serialBuf, serialBuf.length)
                == 128) {
            // from the data array, get the serialNumber received from scanner
            serialNumStrHex = OdmUtil.bytesToHexString(serialBuf, SerialOffset, SerialLen);
            if (DEBUG) {
                Log.d(TAG, "getScannerSerialNum serialNumStrHex= " + serialNumStrHex);
            }

            if (serialNumStrHex != null) {
                // convert hex string of serial number to ASCII string
                serialNum = OdmUtil.bytesToAscii(OdmUtil.hexStringToBytes(serialNumStrHex));
            }
        }

        if (DEBUG) {
            Log.d(TAG, "getScannerSerialNum serialNum= " + serialNum);
        }

        return serialNum;
    }

    public String getPgmChksum() {
        String pgmChksum = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();
        if (replyRvsnData != null) {
            replyRevision = UE966Util.parseReplyRevision(replyRvsnData);
        }

        if (replyRevision != null && 4 == replyRevision.length) {
            pgmChksum = replyRevision[3];
        }

        if (DEBUG) {
            Log.d(TAG, "getPgmChksum: " + pgmChksum);
        }

        return pgmChksum;
    }

// Codetypes
    public boolean isUPCAEnable() {
        // Each symbology pair reads or writes one parameter; enabled means the value is exactly 1,
        // so a failed query (-1) reads as disabled, and the setters write 1 or 0 and pass back the
        // ACK result.
        int ret = getSingleParam(1);

        if (DEBUG) {
            Log.d(TAG, "UPC_A ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setUPCAEnable() {
        if (DEBUG) {
            Log.d(TAG, "set UPC_A enable ");
        }

        return setSingleParam(1, 1);
    }

    public int setUPCADisable() {
        if (DEBUG) {
            Log.d(TAG, "set UPC_A disable ");
        }

        return setSingleParam(1, 0);
    }

    public boolean isUPCEEnable() {
        int ret = getSingleParam(2);

        if (DEBUG) {
            Log.d(TAG, "UPC_E ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setUPCEEnable() {
        if (DEBUG) {
            Log.d(TAG, "set UPC_E enable ");
        }

        return setSingleParam(2, 1);
    }

    public int setUPCEDisable() {
        if (DEBUG) {
            Log.d(TAG, "set UPC_E disable ");
        }

        return setSingleParam(2, 0);
    }

    public boolean isUPCE1Enable() {
        // UPC-E1 uses parameter 12, out of step with the 1 to 11 sequence that the neighbouring
        // symbologies use.
        int ret = getSingleParam(12);

        if (DEBUG) {
            Log.d(TAG, "UPC_E1 ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setUPCE1Enable() {
        if (DEBUG) {
            Log.d(TAG, "set UPC_E1 enable ");
        }

        return setSingleParam(12, 1);
    }

    public int setUPCE1Disable() {
        if (DEBUG) {
            Log.d(TAG, "set UPC_E1 disable ");
        }

        return setSingleParam(12, 0);
    }

    public boolean isEAN13Enable() {
        int ret = getSingleParam(3);

        if (DEBUG) {
            Log.d(TAG, "EAN_13 ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setEAN13Enable() {
        if (DEBUG) {
            Log.d(TAG, "set EAN_13 enable ");
        }

        return setSingleParam(3, 1);
    }

    public int setEAN13Disable() {
        if (DEBUG) {
            Log.d(TAG, "set EAN_13 disable ");
        }

        return setSingleParam(3, 0);
    }

    public boolean isEAN8Enable() {
        int ret = getSingleParam(4);

        if (DEBUG) {
            Log.d(TAG, "EAN_8 ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setEAN8Enable() {
        if (DEBUG) {
            Log.d(TAG, "set EAN_8 enable ");
        }

        return setSingleParam(4, 1);
    }

    public int setEAN8Disable() {
        if (DEBUG) {
            Log.d(TAG, "set EAN_8 disable ");
        }

        return setSingleParam(4, 0);
    }

    public boolean isCode39Enable() {
        // Code 39 is parameter 0, the lowest number in this group.
        int ret = getSingleParam(0);

        if (DEBUG) {
            Log.d(TAG, "Code39 ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setCode39Enable() {
        if (DEBUG) {
            Log.d(TAG, "set Code39 enable ");
        }

        return setSingleParam(0, 1);
    }

    public int setCode39Disable() {
        if (DEBUG) {
            Log.d(TAG, "set Code39 disable ");
        }

        return setSingleParam(0, 0);
    }

    public boolean isInterleaved2of5Enable() {
        int ret = getSingleParam(6);

        if (DEBUG) {
            Log.d(TAG, "Interleaved 2 of 5 ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setInterleaved2of5Enable() {
        if (DEBUG) {
            Log.d(TAG, "set Interleaved 2 of 5 enable ");
        }

        return setSingleParam(6, 1);
    }

    public int setInterleaved2of5Disable() {
        if (DEBUG) {
            Log.d(TAG, "set Interleaved 2 of 5 disable ");
        }

        return setSingleParam(6, 0);
    }

    public boolean isDiscrete2of5Enable() {
        int ret = getSingleParam(5);

        if (DEBUG) {
            Log.d(TAG, "Discrete 2 of 5 ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setDiscrete2of5Enable() {
        if (DEBUG) {
            Log.d(TAG, "set Discrete 2 of 5 enable ");
        }

        return setSingleParam(5, 1);
    }

    public int setDiscrete2of5Disable() {
        if (DEBUG) {
            Log.d(TAG, "set Discrete 2 of 5 disable ");
        }

        return setSingleParam(5, 0);
    }

    public boolean isCodabarEnable() {
        int ret = getSingleParam(7);

        if (DEBUG) {
            Log.d(TAG, "Codabar ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setCodabarEnable() {
        if (DEBUG) {
            Log.d(TAG, "set Codabar enable ");
        }

        return setSingleParam(7, 1);
    }

    public int setCodabarDisable() {
        if (DEBUG) {
            Log.d(TAG, "set Codabar disable ");
        }

        return setSingleParam(7, 0);
    }

    public boolean isCode128Enable() {
        int ret = getSingleParam(8);

        if (DEBUG) {
            Log.d(TAG, "Code128 ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setCode128Enable() {
        if (DEBUG) {
            Log.d(TAG, "set Code128 enable ");
        }

        return setSingleParam(8, 1);
    }

    public int setCode128Disable() {
        if (DEBUG) {
            Log.d(TAG, "set Code128 disable ");
        }

        return setSingleParam(8, 0);
    }

    public boolean isUCCEAN128Enable() {
        // UCC/EAN-128 is parameter 14; as with the others, a missing reply reads as disabled.
        int ret = getSingleParam(14);

        if (DEBUG) {
            Log.d(TAG, "UCC/EAN-128 ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setUCCEAN128Enable() {
        if (DEBUG) {
            Log.d(TAG, "set UCC/EAN-128 enable ");
        }

        return setSingleParam(14, 1);
    }

    public int setUCCEAN128Disable() {
        if (DEBUG) {
            Log.d(TAG, "set UCC/EAN-128 disable ");
        }

        return setSingleParam(14, 0);
    }

    public boolean isISBT128Enable() {
        // ISBT 128 uses parameter 84; both setters send it through the same one-byte payload as
        // every other symbology here.
        int ret = getSingleParam(84);

        if (DEBUG) {
            Log.d(TAG, "ISBT 128 ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setISBT128Enable() {
        if (DEBUG) {
            Log.d(TAG, "set ISBT 128 enable ");
        }

        return setSingleParam(84, 1);
    }

    public int setISBT128Disable() {
        if (DEBUG) {
            Log.d(TAG, "set ISBT 128 disable ");
        }

        return setSingleParam(84, 0);
    }

    public boolean isCode93Enable() {
        int ret = getSingleParam(9);

        if (DEBUG) {
            Log.d(TAG, "Code 93 ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setCode93Enable() {
        if (DEBUG) {
            Log.d(TAG, "set Code 93 enable ");
        }

        return setSingleParam(9, 1);
    }

    public int setCode93Disable() {
        if (DEBUG) {
            Log.d(TAG, "set Code 93 disable ");
        }

        return setSingleParam(9, 0);
    }

    public boolean isCode11Enable() {
        int ret = getSingleParam(10);

        if (DEBUG) {
            Log.d(TAG, "Code 11 ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setCode11Enable() {
        if (DEBUG) {
            Log.d(TAG, "set Code 11 enable ");
        }

        return setSingleParam(10, 1);
    }

    public int setCode11Disable() {
        if (DEBUG) {
            Log.d(TAG, "set Code 11 disable ");
        }

        return setSingleParam(10, 0);
    }

    public boolean isMSIEnable() {
        int ret = getSingleParam(11);

        if (DEBUG) {
            Log.d(TAG, "MSI ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setMSIEnable() {
        if (DEBUG) {
            Log.d(TAG, "set MSI enable ");
        }

        return setSingleParam(11, 1);
    }

    public int setMSIDisable() {
        if (DEBUG) {
            Log.d(TAG, "set MSI disable ");
        }

        return setSingleParam(11, 0);
    }

    public boolean isChinese2of5Enable() {
        // From here on the parameter numbers come from UE966Util constants rather than literals,
        // but reads and writes work the same way.
        int ret = getSingleParam(UE966Util.CHINESE_2_OF_5);

        if (DEBUG) {
            Log.d(TAG, "Chinese 2 of 5 ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setChinese2of5Enable() {
        if (DEBUG) {
            Log.d(TAG, "set Chinese 2 of 5 enable ");
        }

        return setSingleParam(UE966Util.CHINESE_2_OF_5, 1);
    }

    public int setChinese2of5Disable() {
        if (DEBUG) {
            Log.d(TAG, "set Chinese 2 of 5 disable ");
        }

        return setSingleParam(UE966Util.CHINESE_2_OF_5, 0);
    }

    public boolean isGS1DataBarEnable() {
        // Any reply value other than 1, including the -1 of a failed query, reports GS1 DataBar as
        // disabled.
        int ret = getSingleParam(UE966Util.GS1_DATABAR);

        if (DEBUG) {
            Log.d(TAG, "GS1 DataBar ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setGS1DataBarEnable() {
        if (DEBUG) {
            Log.d(TAG, "set GS1 DataBar enable ");
        }

        return setSingleParam(UE966Util.GS1_DATABAR, 1);
    }

    public int setGS1DataBarDisable() {
        if (DEBUG) {
            Log.d(TAG, "set GS1 DataBar disable ");
        }

        return setSingleParam(UE966Util.GS1_DATABAR, 0);
    }

    public boolean isGS1DataBarLimitedEnable() {
        // Reads parameter UE966Util.GS1_DATABAR_LIMITED through getSingleParam(int), so the
        // constant is cut to its low eight bits.
        int ret = getSingleParam(UE966Util.GS1_DATABAR_LIMITED);

        if (DEBUG) {
            Log.d(TAG, "GS1 DataBar Limited ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setGS1DataBarLimitedEnable() {
        if (DEBUG) {
            Log.d(TAG, "set GS1 DataBar Limited enable ");
        }

        return setSingleParam(UE966Util.GS1_DATABAR_LIMITED, 1);
    }

    public int setGS1DataBarLimitedDisable() {
        if (DEBUG) {
            Log.d(TAG, "set GS1 DataBar Limited disable ");
        }

        return setSingleParam(UE966Util.GS1_DATABAR_LIMITED, 0);
    }

    public boolean isGS1DataBarExpandedEnable() {
        // True only when the scanner echoes the GS1_DATABAR_EXPANDED number and returns exactly 1.
        int ret = getSingleParam(UE966Util.GS1_DATABAR_EXPANDED);

        if (DEBUG) {
            Log.d(TAG, "GS1 DataBar Expanded ret: " + ret);
        }

        return ret == 1 ? true : false;
    }

    public int setGS1DataBarExpandedEnable() {
        if (DEBUG) {
            Log.d(TAG, "set GS1 DataBar Expanded enable ");
        }

        return setSingleParam(UE966Util.GS1_DATABAR_EXPANDED, 1);
    }

    public int setGS1DataBarExpandedDisable() {
        if (DEBUG) {
            Log.d(TAG, "set GS1 DataBar Expanded disable ");
        }

        // Writes 0 for GS1 DataBar Expanded and returns 0 only on an ACK within 100 ms, otherwise
        // -1.
        return setSingleParam(UE966Util.GS1_DATABAR_EXPANDED, 0);
    }
}
