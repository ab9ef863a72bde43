/*
 * Controls a serial scan engine over two channels: a MiscDevice that drives and reads the power,
 * trigger, aim, flash, RTS, CTS and beeper pins, and a TtyDevice that carries command packets and
 * replies. deviceEnable raises the pins and then probes for the baud rate at which the scanner
 * answers, leaving the tty open at that rate; sleep and wakeUp power down and restore the link
 * without a new probe. All writes go through deviceWrite, which wraps each tty write in a
 * pin-level RTS/CTS handshake. Command helpers drain stale input, send a packet built by
 * SE955Util, wait a fixed time and read once, and the many getters and setters only choose an
 * opcode and a parameter number. mEnabled, mOpened, mBaudRate and mReadBlock carry state between
 * calls, and commands need the tty opened first.
 */
package com.cydaza.se955;

import android.os.SystemProperties;
import android.util.Log;

import com.cydaza.OdmUtil;
import com.cydaza.misc.MiscDevice;
import com.cydaza.misc.MiscUtil;
import com.cydaza.tty.TtyDevice;

/**
 * Neither constructor calls openMiscDevice or ttyOpen; deviceEnable or wakeUp opens the misc
 * device, and deviceOpen opens the tty.
 */
public class SE955Device {

    private static final String TAG = "SE955Device";
    private static final boolean DEBUG = false;

    /**
     * Plain bits-per-second values passed to ttyInit and kept in mBaudRate; convertRate maps the
     * scanner's rate codes 3 to 8 onto B1200 through B38400, so it never yields B57600 or B115200.
     */
    public static final int B1200 = 1200;
    public static final int B2400 = 2400;
    public static final int B4800 = 4800;
    public static final int B9600 = 9600;
    public static final int B19200 = 19200;
    public static final int B38400 = 38400;
    public static final int B57600 = 57600;
    public static final int B115200 = 115200;

    /**
     * Serial port for command packets and replies; mOpened records whether the last deviceOpen on
     * it succeeded.
     */
    private TtyDevice mTtyDev;

    /**
     * Set from powerUp's result in deviceEnable or wakeUp, and cleared only when powerDown
     * succeeds or the misc device fails to open; while true, powerUp is not run again.
     */
    private boolean mEnabled = false;
    private boolean mOpened = false;
    /**
     * Blocking flag last passed to ttyInit; together with mBaudRate it decides whether deviceOpen
     * can reuse the open port.
     */
    private boolean mReadBlock = false;
    /**
     * Passed to ttyInit on every open; it is separate from the pin-level RTS/CTS handshake in
     * deviceWrite, which runs whatever this flag is.
     */
    private boolean mCtsRtsFlowCtrl = false;
    /**
     * Stays -1 until deviceEnable's probe or a deviceOpen call sets it; it holds the rate asked
     * for at the last deviceOpen even when that open failed, and becomes -1 again if the probe
     * finds no rate.
     */
    private int mBaudRate = -1;

    /**
     * Pin controller for power, trigger, aim, flash, RTS, CTS and beeper lines; opened in
     * deviceEnable and wakeUp, closed in deviceDisable.
     */
    private MiscDevice mMiscDevice;

    /**
     * System property holding a rate in bits per second; checkBaudRate reads it first and rewrites
     * it when the scanner confirms that rate.
     */
    private static final String PERSIST_SE955_BAUDRATE = "persist.data.scan.se955";

    /**
     * Delay between the first raise and the drop of the trigger pin in doHwTrigger.
     */
    private static final int time_tdbt = 1;

    private static final int general_tf = 1;
    private static final int general_tr = 1;

    /**
     * Used both as the settle delay after setRts drops the RTS pin and as the wait after each CTS
     * poll that finds the line not ready in deviceWrite.
     */
    private static final int serial_io_trlcl = 25;
    private static final int serial_io_trhrh = 1;

    private static final int io_tvlvl = 120;

    /**
     * How long doHwTrigger holds the trigger pin low.
     */
    private static final int trigger_tglwl = 10;
    /**
     * Wait after doHwTrigger returns the trigger pin high, before the method returns.
     */
    private static final int trigger_tghtw = 30;
    /**
     * Settle delay after clearRts raises the RTS pin.
     */
    private static final int trigger_tdbt = 1;

    /**
     * Final wait in powerUp after the last pin is raised, before deviceEnable starts serial
     * traffic for the probe.
     */
    private static final int powerup_tehpm = 10;

    private static final int beeper_fblht = 1220;
    private static final int beeper_tbtw = 120;

    private static final int wakeup_taldl = 8;
    private static final int wakeup_tdlgl = 10;

    private static final int HW_INIT_MILLIS = 100;
    private static final int RS232_PD_INIT_MILLIS = 10;


    /**
     * Leaves ttyInit's CTS/RTS flow-control flag off.
     */
    public SE955Device(String ttyDev) {
        mMiscDevice = new MiscDevice(MiscUtil.SE955_MISC_DEV, MiscUtil.SE955_MISC_IO);
        mTtyDev = new TtyDevice(ttyDev);
    }

    /**
     * Same as the one-argument constructor, but ctsrts is kept and handed to every later ttyInit
     * call.
     */
    public SE955Device(String ttyDev, boolean ctsrts) {
        mCtsRtsFlowCtrl = ctsrts;
        mMiscDevice = new MiscDevice(MiscUtil.SE955_MISC_DEV, MiscUtil.SE955_MISC_IO);
        mTtyDev = new TtyDevice(ttyDev);
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isOpened() {
        return mOpened;
    }

    /**
     * Calls openMiscDevice on every call, but powers up and probes the baud rate only while not
     * enabled, so a second call on an enabled device returns true without a new probe. The probe
     * needs powered pins, so powerUp must come first. Returns false when the misc device cannot be
     * opened.
     */
    public boolean deviceEnable() {
        if (mMiscDevice.openMiscDevice() < 0) {
            Log.d(TAG, "Open Misc Device failed .");
            mEnabled = false;
            return mEnabled;
        }
        // mEnabled comes only from powerUp; a probe that finds no rate still leaves mEnabled true,
        // with mBaudRate at -1.
        if (!mEnabled) {
            mEnabled = powerUp();
            mBaudRate = checkBaudRate();
        }
        return mEnabled;
    }

    /**
     * Reports success without touching any pin when already disabled. Otherwise the result is
     * powerDown's, which rests on the power-enable pin alone; mEnabled stays true if that pin
     * write failed, so a later call runs powerDown again.
     */
    public boolean deviceDisable() {
        if (mEnabled) {
            boolean ret = powerDown();
            mMiscDevice.closeMiscDevice();
            mEnabled = (ret) ? false : true;
            return ret;
        } else {
            return true;
        }
    }

    /**
     * Reuses the open port only when both rate and blocking mode match, returning its fd; any
     * difference closes and reopens it. Rate and mode are stored before the open is tried, so a
     * failed open still changes them. An fd of 0 or less counts as failure and leaves mOpened
     * false. Example: while open at 9600 in blocking mode, deviceOpen(9600, true) returns the same
     * fd, but deviceOpen(38400) closes the port, stores 38400 and reopens.
     */
    public int deviceOpen(int rate, boolean readblock) {
        int fd = -1;
        if (mBaudRate == rate && mReadBlock == readblock && isOpened()) {
            return mTtyDev.getFd();
        }
        if (isOpened()) {
            closeIfOpen();
        }
        if (mBaudRate != rate) {
            mBaudRate = rate;
        }
        if (mReadBlock != readblock) {
            mReadBlock = readblock;
        }
        fd = mTtyDev.ttyOpen();
        if (fd > 0) {
            mTtyDev.ttyInit(rate, 8, 1, 0, readblock, mCtsRtsFlowCtrl);
            mOpened = true;
        }

        return fd;
    }

    public int deviceOpen(boolean readblock) {
        return deviceOpen(mBaudRate, readblock);
    }

    public int deviceOpen(int rate) {
        return deviceOpen(rate, mReadBlock);
    }

    /**
     * Reopens with the last stored rate and mode; wakeUp relies on this to restore the port as it
     * was before sleep.
     */
    public int deviceOpen() {
        return deviceOpen(mBaudRate, mReadBlock);
    }

    /**
     * Used before a reopen in deviceOpen, setSerialRate and checkBaudRate, so deviceClose is
     * reached only with a port that is open.
     */
    private void closeIfOpen() {
        if (isOpened()) {
            deviceClose();
        }
    }

    /**
     * Returns ttyClose's result, or -1 with no call when nothing is open; mOpened is cleared
     * whatever ttyClose returns.
     */
    public int deviceClose() {
        int ret = -1;
        if (mOpened) {
            ret = mTtyDev.ttyClose();
            mOpened = false;
        }

        return ret;
    }

    /**
     * No open check happens here; callers treat a result of 0 or less as no data.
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

    public int deviceWrite(byte[] data) {
        return deviceWrite(data, 0, data.length);
    }

    public int deviceWrite(byte[] data, int dataLen) {
        return deviceWrite(data, 0, dataLen);
    }

    /**
     * Runs a pin handshake around the tty write: setRts drops RTS and waits, then CTS is polled up
     * to three times with a serial_io_trlcl wait after each miss, and the bytes go out on the
     * first poll that finds it ready. Example: with CTS ready only on the third poll, the write
     * comes after three waits of 25, one from setRts and two from misses. If CTS never becomes
     * ready, nothing is written and -1 is returned.
     */
    public int deviceWrite(byte[] data, int offset, int dataLen) {
        int retry = 3;
        int ret = -1;
        setRts();
        for (int i = 0; i < retry; i++) {
            if (isCtsReady()) {
                ret = mTtyDev.ttyWrite(data, offset, dataLen);
                break;
            } else {
                OdmUtil.delayms(serial_io_trlcl);
            }
        }
        // RTS is raised again whether or not the write happened.
        clearRts();
        return ret;
    }

    /**
     * After a probe that found no rate this is -1.
     */
    public int getCurrentBaudRate() {
        return mBaudRate;
    }

    /**
     * Only reopens the host tty at the new rate and sends nothing to the scanner. The close forces
     * a fresh open even when the rate equals the stored one, where deviceOpen alone would reuse
     * the port. Returns whether the new fd is positive.
     */
    public boolean setSerialRate(int rate) {
        int fd = 0;
        closeIfOpen();

        fd = deviceOpen(rate);

        return (fd > 0);
    }

    /**
     * Maps the scanner's rate code, as read by getBaudRate, to bits per second: 3 is 1200, and
     * each step up doubles, up to 8 at 38400. Any other code, including the -1 that getSingleParam
     * returns on a bad reply, gives -1, which never equals a real rate.
     */
    public int convertRate(int se955BaudRate) {
        int baudrate = -1;
        switch (se955BaudRate) {
            case 3:
                baudrate = B1200;
                break;
            case 4:
                baudrate = B2400;
                break;
            case 5:
                baudrate = B4800;
                break;
            case 6:
                baudrate = B9600;
                break;
            case 7:
                baudrate = B19200;
                break;
            case 8:
                baudrate = B38400;
                break;
            default:
                baudrate = -1;
                break;

        }
        return baudrate;
    }

    /**
     * Finds the rate at which the scanner answers and leaves the port open there. It first opens
     * at the stored property rate, 9600 if unset, and asks for the rate code; if the code converts
     * back to that rate, the property is rewritten and the rate returned. Otherwise it tries
     * 38400, 9600 and 19200 in order. Example: property 9600 but scanner at 38400 gives no match
     * at 9600, then code 8 at 38400, so 38400 is reopened and returned while the property keeps
     * 9600. -1 means no rate answered, and the port is left closed.
     */
    public int checkBaudRate() {
        int[] baudRate = {B38400, B9600, B19200};
        int deviceBaudRate = -1;
        byte[] readBuf = new byte[258];
        int se955BaudRate = SystemProperties.getInt(PERSIST_SE955_BAUDRATE, B9600);
        closeIfOpen();
        deviceOpen(se955BaudRate);

        // A missing or malformed reply makes this -1, which convertRate turns into -1, so the
        // check fails.
        int se955Rate = getBaudRate();
        if (se955BaudRate == convertRate(se955Rate)) {
            SystemProperties.set(PERSIST_SE955_BAUDRATE, String.valueOf(se955BaudRate));
            return se955BaudRate;
        }

        // Stored rate did not answer: probe the candidate rates until the scanner reports a matching one.
        for (int i = 0; i < baudRate.length; i++) {
            closeIfOpen();
            if (deviceOpen(baudRate[i]) > 0) {
                // Up to three queries per rate, 100 apart, before moving to the next candidate.
                for (int j = 0; j < 3; j++) {
                    int rate = getBaudRate();
                    if (baudRate[i] == convertRate(rate)) {
                        deviceBaudRate = baudRate[i];
                        break;
                    }
                    OdmUtil.delayms(100);
                }
                // Closed even on a match; the lines below reopen the chosen rate, which also sets
                // mBaudRate to it.
                deviceClose();
            }
            if (deviceBaudRate > 0) {
                deviceOpen(deviceBaudRate);
                break;
            }
        }
        
        return deviceBaudRate;
    }

    /**
     * Raises SE955_PID_AP_1D_FLASH, SE955_PID_AP_1D_TRIG, SE955_PID_AP_1D_AIM and
     * SE955_PID_AP_SW_RTS before SE955_PID_BP_POWER_EN, then raises SE955_PID_AP_1D_PD_EN and
     * waits powerup_tehpm. Only the SE955_PID_BP_POWER_EN write decides success, with 0 from
     * setPinHigh meaning success.
     */
    private boolean powerUp() {
        int ret = 0;
        mMiscDevice.setPinHigh(MiscUtil.SE955_PID_AP_1D_FLASH);

        mMiscDevice.setPinHigh(MiscUtil.SE955_PID_AP_1D_TRIG);

        mMiscDevice.setPinHigh(MiscUtil.SE955_PID_AP_1D_AIM);

        mMiscDevice.setPinHigh(MiscUtil.SE955_PID_AP_SW_RTS);

        ret = mMiscDevice.setPinHigh(MiscUtil.SE955_PID_BP_POWER_EN);

        mMiscDevice.setPinHigh(MiscUtil.SE955_PID_AP_1D_PD_EN);
        OdmUtil.delayms(powerup_tehpm);

        return (ret == 0) ? true : false;
    }

    /**
     * Drops SE955_PID_BP_POWER_EN first and then the other five pins; as in powerUp, only that
     * first pin's result decides the return value.
     */
    private boolean powerDown() {
        int ret = 0;
        ret = mMiscDevice.setPinLow(MiscUtil.SE955_PID_BP_POWER_EN);
        mMiscDevice.setPinLow(MiscUtil.SE955_PID_AP_1D_PD_EN);
        mMiscDevice.setPinLow(MiscUtil.SE955_PID_AP_SW_RTS);
        mMiscDevice.setPinLow(MiscUtil.SE955_PID_AP_1D_FLASH);
        mMiscDevice.setPinLow(MiscUtil.SE955_PID_AP_1D_TRIG);
        mMiscDevice.setPinLow(MiscUtil.SE955_PID_AP_1D_AIM);

        return (ret == 0) ? true : false;
    }

    /**
     * Produces one pulse: pin high, a time_tdbt wait, low for trigger_tglwl, high again, then a
     * trigger_tghtw wait, so a call takes at least 1 + 10 + 30 = 41 delay units. It leaves the pin
     * high, the level powerUp sets.
     */
    public void doHwTrigger() {
        mMiscDevice.setPinHigh(MiscUtil.SE955_PID_AP_1D_TRIG);
        OdmUtil.delayms(time_tdbt);
        mMiscDevice.setPinLow(MiscUtil.SE955_PID_AP_1D_TRIG);
        OdmUtil.delayms(trigger_tglwl);
        mMiscDevice.setPinHigh(MiscUtil.SE955_PID_AP_1D_TRIG);
        OdmUtil.delayms(trigger_tghtw);
    }

    /**
     * Drives the trigger pin to the low level that doHwTrigger pulses to, and leaves it there
     * until doHwTriggerUp.
     */
    public void doHwTriggerDown() {
        mMiscDevice.setPinLow(MiscUtil.SE955_PID_AP_1D_TRIG);
    }

    public void doHwTriggerUp() {
        mMiscDevice.setPinHigh(MiscUtil.SE955_PID_AP_1D_TRIG);
    }

    /**
     * Closes the tty, then powers down through deviceDisable; mBaudRate and mReadBlock are kept,
     * so wakeUp reopens at the same rate and mode.
     */
    public void sleep() {
        deviceClose();
        deviceDisable();
    }

    /**
     * Like deviceEnable but without the baud-rate probe: it reopens the tty at the stored
     * mBaudRate even if powerUp fails. When the misc device cannot be opened, it returns early
     * with mEnabled false and no tty opened.
     */
    public void wakeUp() {
        if (mMiscDevice.openMiscDevice() < 0) {
            Log.d(TAG, "Open Misc Device failed .");
            mEnabled = false;
            return;
        }
        if (!mEnabled) {
            mEnabled = powerUp();
        }
        deviceOpen();
    }

    /**
     * Drives the RTS pin low, the level held while deviceWrite polls CTS, and waits
     * serial_io_trlcl before the first poll.
     */
    private void setRts() {
        mMiscDevice.setPinLow(MiscUtil.SE955_PID_AP_SW_RTS);
        OdmUtil.delayms(serial_io_trlcl);
    }

    /**
     * Raises the RTS pin back to the level powerUp sets; public, unlike setRts.
     */
    public void clearRts() {
        mMiscDevice.setPinHigh(MiscUtil.SE955_PID_AP_SW_RTS);
        OdmUtil.delayms(trigger_tdbt);
    }

    /**
     * A pin state of 0 counts as ready; any other value, including a failed read, counts as not
     * ready.
     */
    public boolean isCtsReady() {
        int ret = mMiscDevice.getPinState(MiscUtil.SE955_PID_AP_SW_CTS);
        return (0 == ret) ? true : false;
    }

    /**
     * Same reading as isCtsReady, applied to the beeper pin.
     */
    public boolean isBeeperRequest() {
        int ret = mMiscDevice.getPinState(MiscUtil.SE955_PID_AP_1D_BEEPER);
        return (0 == ret) ? true : false;
    }

    /**
     * Does not query the scanner and returns false on every call.
     */
    public boolean isLowPwrMode() {
        return false;

    }


    /**
     * Reads 258-byte chunks until a read returns 0 or less, logging each discarded chunk, so
     * leftover bytes are not taken as the reply to the next command.
     */
    public void cleanReadCache() {
        int readRet = 0;
        byte[] readBuf = new byte[258];
        do {
            readRet = deviceRead(readBuf);
            if (readRet > 0) {
                Log.w(TAG, "read cache clean data length: " + readRet);
            }
        } while (readRet > 0);
    }

    /**
     * Builds a packet with SE955Util.getCmdPacket, passing 4 as its second argument like every
     * other caller here, writes it, waits ackWaitMillis and reads once, up to 258 bytes. No opcode
     * or length check happens here, so callers check the reply; null means nothing arrived.
     */
    public byte[] sendRequestCmd(int cmd, int status, byte[] data, int ackWaitMillis) {
        int readRet = 0;
        byte[] cmdPacket = null;
        byte[] readBuf = null;
        byte[] dataBuf = null;

        cleanReadCache();

        cmdPacket = SE955Util.getCmdPacket(cmd, 4, status, data);
        deviceWrite(cmdPacket);
        OdmUtil.delayms(ackWaitMillis);
        readBuf = new byte[258];
        readRet = deviceRead(readBuf);
        if (readRet > 0) {
            // The copy is trimmed so callers can use its length as the reply size.
            dataBuf = new byte[readRet];
            System.arraycopy(readBuf, 0, dataBuf, 0, readRet);
        }
        return dataBuf;
    }

    /**
     * Sends two fixed raw byte sequences through sendAckCmd, 100 apart, and returns the second
     * reply as ASCII, or null when that reply is empty; the first reply is only logged.
     */
    public String getScannerType() {
        int readRet = 0;
        byte[] cmdData1 = {0x0a, (byte) 0x80, 0x04, 0x00, 0x00, 0x06, 0x20, 0x00, 0x00, (byte) 0xff, (byte) 0xfe,
                0x4d};
        byte[] cmdData2 = {0x0a, (byte) 0x80, 0x04, 0x00, 0x00, 0x06, 0x02, 0x00, 0x02, 0x15, (byte) 0xff, 0x53};
        byte[] retData1 = null;
        byte[] retData2 = null;
        String scannerType = null;
        retData1 = sendAckCmd(cmdData1);
        if (retData1 != null) {
            Log.d(TAG, "getScannerType ret1=(Ascii) " + OdmUtil.bytesToAscii(retData1));
        }
        OdmUtil.delayms(100);
        retData2 = sendAckCmd(cmdData2);
        if (retData2 != null) {
            Log.d(TAG, "getScannerType ret2=(Ascii) " + OdmUtil.bytesToAscii(retData2));
        }
        if (retData2 != null) {
            scannerType = OdmUtil.bytesToAscii(retData2);
        }
        return scannerType;

    }

    /**
     * Writes the caller's bytes as they are, with no packet wrapping, waits 100, then tries up to
     * three reads and keeps the first chunk that is not empty. Returns null if all three reads
     * bring no data.
     */
    public byte[] sendAckCmd(byte[] data) {
        int readRet = 0;
        byte[] readBuf = null;
        byte[] dataBuf = null;

        cleanReadCache();

        deviceWrite(data);
        OdmUtil.delayms(100);
        readBuf = new byte[258];

        for (int i = 0; i < 3; i++) {
            readRet = deviceRead(readBuf);
            if (readRet > 0) {
                break;
            }
        }
        if (readRet > 0) {
            dataBuf = new byte[readRet];
            System.arraycopy(readBuf, 0, dataBuf, 0, readRet);
        }
        return dataBuf;
    }

    /**
     * Returns 0 only when the reply read after ackWaitMillis carries opcode 208, the opcode
     * sendACK builds; no reply or any other opcode gives -1. Only 6 bytes are read, so the rest of
     * a longer reply stays in the tty until cleanReadCache runs at the start of the next
     * sendRequestCmd, sendAckCmd or sendNeedAckCmd.
     */
    public int sendNeedAckCmd(int cmd, int status, byte[] data, int ackWaitMillis) {
        int readRet = 0;

        cleanReadCache();

        byte[] cmdPacket = SE955Util.getCmdPacket(cmd, 4, status, data);
        deviceWrite(cmdPacket);

        OdmUtil.delayms(ackWaitMillis);

        byte[] cmdAck = new byte[6];
        readRet = deviceRead(cmdAck);

        // readRet is tested first, so an empty buffer is never checked for an opcode.
        if (readRet <= 0 || SE955Util.getPacketOpcode(cmdAck) != 208) {
            return -1;
        }

        return 0;
    }

    /**
     * Every getParam overload ends here: opcode 199, status 0, the parameter bytes as data, and a
     * wait of ackWaitMillis, which the shorter overloads set to 100.
     */
    public byte[] getParam(byte[] paramNumData, int ackWaitMillis) {
        return sendRequestCmd(199, 0x00, paramNumData, ackWaitMillis);
    }

    public byte[] getParam(byte[] paramNumData) {
        return getParam(paramNumData, 100);
    }

    /**
     * The int is narrowed to its low byte, so 254 and -2 request the same parameter.
     */
    public byte[] getParam(int paramNum, int ackWaitMillis) {
        byte[] paramNumData = {(byte) paramNum};
        return getParam(paramNumData, ackWaitMillis);
    }

    public byte[] getParam(int paramNum) {
        return getParam(paramNum, 100);
    }

    /**
     * Accepts the reply only if isValidPacket passes, its opcode is 198 and index 5 echoes the
     * requested number; index 6 is then read unsigned, 0 to 255. Any failure, including no reply,
     * gives -1. Example: a valid reply to a request for 156 with 0x9C at index 5 and 0x06 at index
     * 6 yields 6, which convertRate maps to 9600.
     */
    public int getSingleParam(int paramNum) {
        int value = -1;
        byte[] paramData = null;

        paramData = getParam(paramNum, 100);
        if (paramData != null) {
            if (SE955Util.isValidPacket(paramData)
                    && (SE955Util.getPacketOpcode(paramData) == 198) &&
                    (paramData[5] == (byte) paramNum)) {
                value = paramData[6] & 0xFF;
            }
        }

        return value;
    }

    /**
     * Needs at least two parameter bytes, both echoed in reply bytes 5 and 6. The value byte 7 is
     * read unsigned as 0 to 255.
     */
    public int getSingleParam(byte[] paramNumData) {
        int value = -1;
        byte[] paramData = null;

        // The whole array is sent as request data, so any bytes past the first two go out as well.
        paramData = getParam(paramNumData, 100);

        if (paramData != null) {
            if (SE955Util.isValidPacket(paramData)
                    && (SE955Util.getPacketOpcode(paramData) == 198) &&
                    (paramData[5] == paramNumData[0]) && (paramData[6] == paramNumData[1])) {
                value = paramData[7] & 0xFF;
            }
        }

        return value;
    }

    /**
     * Data is 0xFF, then the parameter number and the value, each narrowed to one byte, sent with
     * opcode 198 and status 0; the result is sendNeedAckCmd's 0 or -1.
     */
    public int setSingleParam(int paramNum, int value) {
        byte[] data = new byte[]{(byte) -1, (byte) paramNum, (byte) value};
        return sendNeedAckCmd(198, 0, data, 100);
    }

    /**
     * Same layout as setSingleParam with two parameter bytes, but with status 8 and a 200 wait.
     */
    public int setDoubleParamPermanent(int paramNum1, int paramNum2, int value) {
        byte[] data = new byte[]{(byte) -1, (byte) paramNum1, (byte) paramNum2, (byte) value};
        return sendNeedAckCmd(198, 8, data, 200);
    }

    /**
     * Sends the array as it is with status 8, so the caller supplies any leading 0xFF byte itself,
     * unlike setSingleParam(byte[], int).
     */
    public int setSinglePermanentParam(byte[] paramNumData) {
        return sendNeedAckCmd(198, 8, paramNumData,
                100);
    }

    /**
     * Identical to setSingleParam(int, int) except for status 8 and a 200 wait.
     */
    public int setSingleParamPermanent(int paramNum, int value) {
        byte[] data = new byte[]{(byte) -1, (byte) paramNum, (byte) value};
        return sendNeedAckCmd(198, 8, data, 200);
    }

    /**
     * Builds 0xFF, the parameter bytes, then the value, so the data is two bytes longer than
     * paramNumData. Example: {0x10, 0x20} with value 1 gives {0xFF, 0x10, 0x20, 0x01}. An empty
     * array gives {0xFF, value}, and a null array throws a NullPointerException when its length is
     * read.
     */
    public int setSingleParam(byte[] paramNumData, int value) {
        int len = 2 + paramNumData.length;
        byte[] data = new byte[len];
        data[0] = (byte) -1;
        if (paramNumData.length > 0)
            System.arraycopy(paramNumData, 0, data, 1, paramNumData.length);
        data[len - 1] = (byte) value;
        return sendNeedAckCmd(198, 0, data, 100);
    }

    /**
     * Requests parameter 254 with a longer 300 wait; the reply comes back as raw bytes, capped at
     * 258 by sendRequestCmd.
     */
    public byte[] getAllParam() {
        return getParam(254, 300);
    }

    /**
     * Opcode 230 with the code narrowed to one byte; success still means a reply with opcode 208.
     */
    public int setBeepCode(int beepCode) {
        byte[] data = new byte[]{(byte) beepCode};
        return sendNeedAckCmd(230, 0, data, 100);
    }

    /**
     * Sends opcode 198 with only the byte 0xFF, the prefix setSingleParam puts before its
     * parameter number, and no parameter or value after it.
     */
    public int disableBeep() {
        byte[] data = new byte[]{(byte) -1};
        return sendNeedAckCmd(198, 0, data, 100);
    }

    /**
     * Raw value of parameter 128, or -1 when the read fails.
     */
    public int getPowerMode() {
        int powerMode = getSingleParam(128);
        return powerMode;
    }

    /**
     * Only 0 and 1 pass; any other value returns -1 with no serial traffic.
     */
    public int setPowerMode(int powerMode) {
        if (powerMode != 0 && powerMode != 1) {
            Log.e(TAG, "Invalid powerMode : " + powerMode);
            return -1;
        } else {
            return setSingleParam(128, powerMode);
        }
    }

    public int getTriggerMode() {
        int triggerMode = getSingleParam(138);
        return triggerMode;
    }

    /**
     * Allowed codes are 0, 2, 4, 7 and 8; any other value returns -1 with nothing sent.
     */
    public int setTriggerMode(int triggerMode) {
        if (triggerMode != 0 && triggerMode != 2
                && triggerMode != 4 && triggerMode != 7
                && triggerMode != 8) {
            Log.e(TAG, "Invalid triggerMode : " + triggerMode);
            return -1;
        } else {
            return setSingleParam(138, triggerMode);
        }
    }

    /**
     * Returns the scanner's rate code for parameter 156, not bits per second; convertRate turns it
     * into bits per second.
     */
    public int getBaudRate() {
        int rate = getSingleParam(156);
        return rate;
    }

    /**
     * Takes a code from 1 to 8, not bits per second, and sends it with setSingleParam without
     * touching the tty, whose rate changes only through deviceOpen or setSerialRate. convertRate
     * has no mapping for 1 or 2.
     */
    public int setBaudRate(int baudRate) {
        if (baudRate < 1 || baudRate > 8) {
            Log.e(TAG, "Invalid baudRate : " + baudRate);
            return -1;
        } else {
            return setSingleParam(156, baudRate);
        }
    }

    /**
     * Stored in steps of 100, so a stored 30 returns 3000; 0 and -1 pass through unscaled, so -1
     * still marks a failed read.
     */
    public int getLaserOnTime() {
        int onTimeMillis = -1;
        onTimeMillis = getSingleParam(136);
        if (onTimeMillis > 0) {
            onTimeMillis *= 100;
        }
        return onTimeMillis;
    }

    /**
     * Accepts 500 to 25500 in steps of 100 and sends the value divided by 100, so 25500 becomes
     * 255, the largest unsigned byte.
     */
    public int setLaserOnTime(int onTimeMillis) {
        if (onTimeMillis < 500 || onTimeMillis > 25500 || (onTimeMillis % 100 != 0)) {
            Log.e(TAG, "Invalid onTimeMillis : " + onTimeMillis);
            return -1;
        } else {
            return setSingleParam(136, onTimeMillis / 100);
        }
    }

    /**
     * Scaled by 100 like getLaserOnTime, with 0 and -1 returned unscaled.
     */
    public int getAimDuration() {
        int aimDuration = -1;
        aimDuration = getSingleParam(237);
        if (aimDuration > 0) {
            aimDuration *= 100;
        }
        return aimDuration;
    }

    /**
     * 100 to 9900 in steps of 100, sent as 1 to 99.
     */
    public int setAimDuration(int aimDuraMillis) {
        if (aimDuraMillis < 100 || aimDuraMillis > 9900 || (aimDuraMillis % 100 != 0)) {
            Log.e(TAG, "Invalid aimDuraMillis : " + aimDuraMillis);
            return -1;
        } else {
            return setSingleParam(237, aimDuraMillis / 100);
        }
    }

    /**
     * Scaled by 100; a failed read stays -1.
     */
    public int getSameSymbolTimeOut() {
        int timeOutMills = -1;
        timeOutMills = getSingleParam(137);
        if (timeOutMills > 0) {
            timeOutMills *= 100;
        }
        return timeOutMills;
    }

    /**
     * Unlike the other timing setters this accepts 0, sent as 0, which getSameSymbolTimeOut then
     * returns as 0.
     */
    public int setSameSymbolTimeOut(int timeOutMillis) {
        if (timeOutMillis < 0 || timeOutMillis > 9900 || (timeOutMillis % 100 != 0)) {
            Log.e(TAG, "Invalid timeOutMillis : " + timeOutMillis);
            return -1;
        } else {
            return setSingleParam(137, timeOutMillis / 100);
        }
    }

    public int getDecodeFormat() {
        int decodeFormat = getSingleParam(238);
        return decodeFormat;
    }

    /**
     * Only 0 and 1 are sent; anything else returns -1 at once.
     */
    public int setDecodeFormat(int decodeFormat) {
        if (decodeFormat != 0 && decodeFormat != 1) {
            Log.e(TAG, "Invalid decodeFormat : " + decodeFormat);
            return -1;
        } else {
            return setSingleParam(238, decodeFormat);
        }
    }

    /**
     * Commands with no data; each returns 0 only when a reply with opcode 208 arrives within the
     * 100 wait.
     */
    public int aimOn() {
        return sendNeedAckCmd(197, 0x00, null, 100);
    }

    public int aimOff() {
        return sendNeedAckCmd(196, 0x00, null, 100);
    }

    public int scanEnable() {
        return sendNeedAckCmd(233, 0x00, null, 100);
    }

    public int scanDisable() {
        return sendNeedAckCmd(234, 0x00, null, 100);
    }

    public int startDecode() {
        return sendNeedAckCmd(228, 0x00, null, 100);
    }

    public int stopDecode() {
        return sendNeedAckCmd(229, 0x00, null, 100);
    }

    /**
     * Writes an opcode 208 packet without draining input or reading a reply; success means
     * deviceWrite reports the whole packet written, so a CTS timeout, which returns -1, counts as
     * failure.
     */
    public int sendACK() {
        int ret = 0;
        byte[] cmdAck = SE955Util.getCmdPacket(208, 4, 0, null);
        ret = deviceWrite(cmdAck);
        return (ret == cmdAck.length) ? 0 : -1;
    }

    /**
     * Sends SE955Util.INIT_PARAMS with the opcode and status setSingleParam uses, as one command
     * that needs a 208 reply.
     */
    public int deviceInit() {
        byte[] data = SE955Util.INIT_PARAMS;

        return sendNeedAckCmd(198, 0, data, 100);
    }

    /**
     * Raw reply to opcode 163, or null; the four revision getters below parse it.
     */
    public byte[] getRevision() {
        return sendRequestCmd(163, 0x00, null, 100);
    }

    /**
     * Sends two opcode 128 requests in order and returns only the second reply, or null if it is
     * empty.
     */
    public byte[] getSerialNum() {
        byte[] cmdData1 = {0x00, 0x06, 0x20, 0x00, 0x00, (byte) 0xff};
        byte[] cmdData2 = {0x00, 0x06, 0x02, 0x00, 0x02, 0x16};
        byte[] retData1 = null;
        byte[] retData2 = null;

        retData1 = sendRequestCmd(128, 0x00, cmdData1, 100);
        retData2 = sendRequestCmd(128, 0x00, cmdData2, 100);

        return retData2;
    }

    /**
     * Each call sends a fresh revision request; the result is element 0 of the parsed reply, and a
     * reply that does not parse into exactly four fields gives null.
     */
    public String getSwRevision() {
        String swRevision= null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();
        if (replyRvsnData != null) {
           replyRevision = SE955Util.parseReplyRevision(replyRvsnData);
        }
        if (replyRevision != null && 4 == replyRevision.length) {
            swRevision = replyRevision[0];
        }

        return swRevision;
    }

   /**
    * Same request and four-field check as getSwRevision, returning element 1.
    */
   public String getBoardType()
   {
      String boardType= null;
      String[] replyRevision = null;
      byte[] replyRvsnData = null;

      replyRvsnData = getRevision();
      if (replyRvsnData != null) {
         replyRevision = SE955Util.parseReplyRevision(replyRvsnData);
      }
      if (replyRevision != null && 4 == replyRevision.length) {
         boardType = replyRevision[1];
      }

      return boardType;
   }

   /**
    * Same request and four-field check as getSwRevision, returning element 2.
    */
   public String getScannerId()
   {
      String scannerId = null;
      String[] replyRevision = null;
      byte[] replyRvsnData = null;

      replyRvsnData = getRevision();
      if (replyRvsnData != null) {
         replyRevision = SE955Util.parseReplyRevision(replyRvsnData);
      }
      if (replyRevision != null && 4 == replyRevision.length) {
         scannerId = replyRevision[2];
      }

      return scannerId;

   }

    /**
     * Checks that the reply's opcode is 128 using the two-argument getPacketOpcode, then takes 9
     * bytes from index 16, turns them into a hex string, decodes that back to bytes and converts
     * those to ASCII. No reply or another opcode gives null.
     */
    public String getScannerSerialNum() {
        byte[] serialBuf = null;
        int SerialOffset = 16;
        int SerialLen = 9;
        String serialNumStrHex = null;
        String serialNum = null;
        serialBuf = getSerialNum();
        if (serialBuf != null
                && SE955Util.getPacketOpcode(serialBuf, serialBuf.length) == 128) {
            serialNumStrHex = OdmUtil.bytesToHexString(serialBuf, SerialOffset, SerialLen);
            if (serialNumStrHex != null) {
                serialNum = OdmUtil.bytesToAscii(OdmUtil.hexStringToBytes(serialNumStrHex));
            }
        }
        return serialNum;
    }

   /**
    * Same request and four-field check as getSwRevision, returning element 3.
    */
   public String getPgmChksum()
   {
      String pgmChksum = null;
      String[] replyRevision = null;
      byte[] replyRvsnData = null;

      replyRvsnData = getRevision();
      if (replyRvsnData != null) {
         replyRevision = SE955Util.parseReplyRevision(replyRvsnData);
      }
      if (replyRevision != null && 4 == replyRevision.length) {
         pgmChksum = replyRevision[3];
      }

      return pgmChksum;
   }

    /**
     * Each symbology toggle from here on follows one pattern: the getter is true only when
     * getSingleParam returns exactly 1, so a failed read (-1) reads as disabled, and the setters
     * write 1 or 0, returning 0 or -1 from sendNeedAckCmd.
     */
    public boolean isUPCAEnable() {
        int ret = getSingleParam(1);
        return (ret == 1) ? true : false;
    }

    public int setUPCAEnable() {
        return setSingleParam(1, 1);
    }

    public int setUPCADisable() {
        return setSingleParam(1, 0);
    }

    public boolean isUPCEEnable() {
        int ret = getSingleParam(2);
        return (ret == 1) ? true : false;
    }

    public int setUPCEEnable() {
        return setSingleParam(2, 1);
    }

    public int setUPCEDisable() {
        return setSingleParam(2, 0);
    }

    public boolean isUPCE1Enable() {
        int ret = getSingleParam(12);
        return (ret == 1) ? true : false;
    }

    public int setUPCE1Enable() {
        return setSingleParam(12, 1);
    }

    public int setUPCE1Disable() {
        return setSingleParam(12, 0);
    }

    public boolean isEAN13Enable() {
        int ret = getSingleParam(3);
        return (ret == 1) ? true : false;
    }

    public int setEAN13Enable() {
        return setSingleParam(3, 1);
    }

    public int setEAN13Disable() {
        return setSingleParam(3, 0);
    }

    public boolean isEAN8Enable() {
        int ret = getSingleParam(4);
        return (ret == 1) ? true : false;
    }

    public int setEAN8Enable() {
        return setSingleParam(4, 1);
    }

    public int setEAN8Disable() {
        return setSingleParam(4, 0);
    }

    public boolean isCode39Enable() {
        int ret = getSingleParam(0);
        return (ret == 1) ? true : false;
    }

    public int setCode39Enable() {
        return setSingleParam(0, 1);
    }

    public int setCode39Disable() {
        return setSingleParam(0, 0);
    }

    public boolean isInterleaved2of5Enable() {
        int ret = getSingleParam(6);
        return (ret == 1) ? true : false;
    }

    public int setInterleaved2of5Enable() {
        return setSingleParam(6, 1);
    }

    public int setInterleaved2of5Disable() {
        return setSingleParam(6, 0);
    }

    public boolean isDiscrete2of5Enable() {
        int ret = getSingleParam(5);
        return (ret == 1) ? true : false;
    }

    public int setDiscrete2of5Enable() {
        return setSingleParam(5, 1);
    }

    public int setDiscrete2of5Disable() {
        return setSingleParam(5, 0);
    }

    public boolean isCodabarEnable() {
        int ret = getSingleParam(7);
        return (ret == 1) ? true : false;
    }

    public int setCodabarEnable() {
        return setSingleParam(7, 1);
    }

    public int setCodabarDisable() {
        return setSingleParam(7, 0);
    }

    public boolean isCode128Enable() {
        int ret = getSingleParam(8);
        return (ret == 1) ? true : false;
    }

    public int setCode128Enable() {
        return setSingleParam(8, 1);
    }

    public int setCode128Disable() {
        return setSingleParam(8, 0);
    }

    public boolean isUCCEAN128Enable() {
        int ret = getSingleParam(14);
        return (ret == 1) ? true : false;
    }

    public int setUCCEAN128Enable() {
        return setSingleParam(14, 1);
    }

    public int setUCCEAN128Disable() {
        return setSingleParam(14, 0);
    }

    public boolean isISBT128Enable() {
        int ret = getSingleParam(84);
        return (ret == 1) ? true : false;
    }

    public int setISBT128Enable() {
        return setSingleParam(84, 1);
    }

    public int setISBT128Disable() {
        return setSingleParam(84, 0);
    }

    public boolean isCode93Enable() {
        int ret = getSingleParam(9);
        return (ret == 1) ? true : false;
    }

    public int setCode93Enable() {
        return setSingleParam(9, 1);
    }

    public int setCode93Disable() {
        return setSingleParam(9, 0);
    }

    public boolean isCode11Enable() {
        int ret = getSingleParam(10);
        return (ret == 1) ? true : false;
    }

    public int setCode11Enable() {
        return setSingleParam(10, 1);
    }

    public int setCode11Disable() {
        return setSingleParam(10, 0);
    }

    public boolean isMSIEnable() {
        int ret = getSingleParam(11);
        return (ret == 1) ? true : false;
    }

    public int setMSIEnable() {
        return setSingleParam(11, 1);
    }

    public int setMSIDisable() {
        return setSingleParam(11, 0);
    }

    /**
     * These parameter numbers come from SE955Util constants instead of literals, but the read and
     * write pattern is the same.
     */
    public boolean isChinese2of5Enable() {
        int ret = getSingleParam(SE955Util.CHINESE_2_OF_5);
        return (ret == 1) ? true : false;
    }

    public int setChinese2of5Enable() {
        return setSingleParam(SE955Util.CHINESE_2_OF_5, 1);
    }

    public int setChinese2of5Disable() {
        return setSingleParam(SE955Util.CHINESE_2_OF_5, 0);
    }
    public boolean isGS1DataBarEnable() {
        int ret = getSingleParam(SE955Util.GS1_DATABAR);
        return (ret == 1) ? true : false;
    }

    public int setGS1DataBarEnable() {
        return setSingleParam(SE955Util.GS1_DATABAR, 1);
    }

    public int setGS1DataBarDisable() {
        return setSingleParam(SE955Util.GS1_DATABAR, 0);
    }

    public boolean isGS1DataBarLimitedEnable() {
        int ret = getSingleParam(SE955Util.GS1_DATABAR_LIMITED);
        return (ret == 1) ? true : false;
    }

    public int setGS1DataBarLimitedEnable() {
        return setSingleParam(SE955Util.GS1_DATABAR_LIMITED, 1);
    }

    public int setGS1DataBarLimitedDisable() {
        return setSingleParam(SE955Util.GS1_DATABAR_LIMITED, 0);
    }
    public boolean isGS1DataBarExpandedEnable() {
        int ret = getSingleParam(SE955Util.GS1_DATABAR_EXPANDED);
        return (ret == 1) ? true : false;
    }

    public int setGS1DataBarExpandedEnable() {
        return setSingleParam(SE955Util.GS1_DATABAR_EXPANDED, 1);
    }

    public int setGS1DataBarExpandedDisable() {
        return setSingleParam(SE955Util.GS1_DATABAR_EXPANDED, 0);
    }

}
