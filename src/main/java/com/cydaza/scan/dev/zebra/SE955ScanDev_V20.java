/*
 * Drives a serial scan engine over a tty for data and a misc device for power, trigger, RTS, CTS
 * and beeper pins. deviceEnable raises the power pins and probes the engine's baud rate, leaving
 * the tty open; close and sleep close the tty and lower the pins, and wakeUp reopens at the last
 * rate without probing. Each command passes deviceWrite's RTS/CTS handshake, then a fixed wait and
 * a read, with opcode 208 taken as acknowledgement. Permanent parameter writes are queued and sent
 * one per writeCmdToRom call. An optional property adds a pre-scan temperature check and strips a
 * fixed prefix from scan data.
 */
package com.cydaza.scan.dev.zebra;

import android.content.Context;
import android.os.SystemProperties;

import com.cydaza.OdmUtil;
import com.cydaza.misc.MiscDevice;
import com.cydaza.scan.Log;
import com.cydaza.scan.ScanConstants;
import com.cydaza.scan.dev.TtyScanDev;
import com.cydaza.se955.SE955Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SE955ScanDev_V20 extends TtyScanDev {
    private static final String TAG = "SE955ScanDev_V20";
    private static final boolean DEBUG = true;

    /**
     * Bit rates returned by convertRate and tried by checkBaudRate; the tty is always opened at
     * one of these plain values, never at the engine's 3..8 rate codes.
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
     * Milliseconds; reported by getDelayStartDecodeTime and also waited after the lone zero byte
     * that sendFactoryDefaultCmd writes before its packet.
     */
    private static final int DELAY_START_DECODE_TIME = 200;
    private static final String SE955_XML_MARKING = "se955";

    /**
     * Read once when the class is initialised and not re-read while it stays loaded; false by
     * default, which skips both the pre-scan temperature check in startScan and the prefix
     * stripping in getBarcodeData and getBarcodeRawByte.
     */
    private static final boolean FEATURE_TEMPERATURE_CHECK =
        SystemProperties.getBoolean("ro.se955.temperature.check", false);

    /**
     * Floor for both thresholds: an unset property returns this value, and only a value strictly
     * above it counts as set, so an unset property turns that threshold off.
     */
    private static final int TEMPERATURE_LOWEST = -273;
    private static final int TEMPERATURE_WARNING_THRESHOLD =
        SystemProperties.getInt("ro.se955.tm.warn.threshold", TEMPERATURE_LOWEST);
    private static final boolean IS_TEMPERATURE_WARNING_THRESHOLD_VALID =
        TEMPERATURE_WARNING_THRESHOLD > TEMPERATURE_LOWEST;
    private static final int TEMPERATURE_FATAL_THRESHOLD =
        SystemProperties.getInt("ro.se955.tm.fatal.threshold", TEMPERATURE_LOWEST);
    private static final boolean IS_TEMPERATURE_FATAL_THRESHOLD_VALID =
        TEMPERATURE_FATAL_THRESHOLD > TEMPERATURE_LOWEST;

    /**
     * mEnabled follows the power state (set from powerUp, cleared by a successful powerDown);
     * mOpened follows the tty and is changed only by deviceOpen and deviceClose.
     */
    private boolean mEnabled = false;
    private boolean mOpened = false;
    private boolean mReadBlock = false;
    private boolean mCtsRtsFlowCtrl = false;
    /**
     * Bit rate the tty was last opened at; -1 until deviceOpen runs, and deviceEnable stores -1
     * here again when checkBaudRate finds no rate.
     */
    private int mBaudRate = -1;
    /** The engine's decode format (parameter 238): 0 raw data, 1 DECODE_DATA packets. */
    private int mDecodeFormat = 0;
    /**
     * Bit rate (not a rate code) tried first by checkBaudRate; defaults to 9600 and is written
     * back only when the engine confirms that rate.
     */
    private static final String PERSIST_SE955_BAUDRATE = "persist.sys.data.scan.se955";
    /**
     * Parallel queues filled by setSingleParameter: entry i of mNumList pairs with entry i of
     * mValueList, and a (-1, -1) pair marks a factory reset; writeCmdToRom consumes both from the
     * front together.
     */
    private ArrayList<Integer> mNumList = new ArrayList<Integer>();
    private ArrayList<Integer> mValueList = new ArrayList<Integer>();
    /**
     * Queue of two-number parameter writes, each a map with keys num1, num2 and value, drained
     * from the front by writeCmdToRom.
     */
    private ArrayList<Map<String, Integer>> mDoubleNumList = new ArrayList<Map<String, Integer>>();

    /**
     * Milliseconds waited after RTS is released in clearRts.
     */
    private static final int time_tdbt = 1;
    private static final int general_tf = 1;
    private static final int general_tr = 1;
    /**
     * Milliseconds; used both as the wait after RTS is driven low and as the gap between CTS polls
     * in deviceWrite.
     */
    private static final  int serial_io_trlcl = 25;
    private static final  int serial_io_trhrh = 1;
    private static final int io_tvlvl = 120;
    private static final int trigger_tglwl = 10;
    private static final int trigger_tghtw = 30;
    private static final int trigger_tdbt = 1;
    /**
     * Milliseconds waited at the end of powerUp after all pins are raised.
     */
    private static final int powerup_tehpm = 10;
    private static final int beeper_fblht = 1220;
    private static final int beeper_tbtw = 120;
    private static final int wakeup_taldl = 8;
    private static final int wakeup_tdlgl = 10;
    /**
     * Milliseconds between checkBaudRate retries at one rate and between the two queries in
     * getScannerName.
     */
    private static final int HW_INIT_MILLIS = 100;
    private static final int RS232_PD_INIT_MILLIS = 10;

    /**
     * Only the misc device is created here; every pin number used below (0 to 7) is an index on
     * it.
     */
    public SE955ScanDev_V20(Context context, String ttyName) {
        super(context, ttyName);
        mMiscDevice = new MiscDevice("/dev/SE955_MISC", 163);
    }

    @Override
    public void startScan() {
        // With the property on, the temperature is read before every scan, but only after
        // prepareForCheckTemperature gets a valid reply; if it does not, checkTemperature is
        // skipped and the scan starts unchecked.
        if (FEATURE_TEMPERATURE_CHECK) {
            stopReadThread();
            startWriteCmdThread();

            if (prepareForCheckTemperature()) {
                boolean isOverHeat = checkTemperature();
                // Only a fatal reading returns true here; a warning is reported through
                // notifyScannerReset inside checkTemperature but the scan still starts.
                if (isOverHeat) {
                    Log.e(TAG, "startScan: over heat. return.");
                    return;
                }
            }
        }

        super.startScan();
    }

    @Override
    protected int getMaxPacketLength() {
        // Matches the 258-byte read buffers used by the command helpers below.
        return 258;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean isOpened() {
        return mOpened;
    }

    /**
     * Opens the misc device on every call but powers up and probes only when not already enabled;
     * a failed probe returns false with the power pins still raised, so a later call runs powerUp
     * again.
     */
    public boolean deviceEnable() {
        if (mMiscDevice.openMiscDevice() < 0) {
            Log.d(TAG, "Open Misc Device failed .");
            mEnabled = false;
            return mEnabled;
        }

        if (!mEnabled) {
            mEnabled = powerUp();
            // checkBaudRate leaves the tty open at the rate it found, so a successful enable also
            // means an open port; its -1 failure result is stored in mBaudRate too.
            mBaudRate = checkBaudRate();
            if (mBaudRate < 0) {
                mEnabled = false;
                Log.d(TAG, "get no valid baudrate, baudRate = " + mBaudRate);
                return mEnabled;
            }
        }

        if (mEnabled) {
            configParameters();
        }

        return mEnabled;
    }

    private void configParameters() {}

    /**
     * A disabled device only has its misc device closed and reports true; otherwise mEnabled drops
     * only when powerDown's pin-1 write succeeds. The tty is not touched here, so close and sleep
     * call deviceClose first.
     */
    public boolean deviceDisable() {
        if (mEnabled) {
            boolean ret = powerDown();
            mEnabled = !ret;
            mMiscDevice.closeMiscDevice();
            return ret;
        } else {
            mMiscDevice.closeMiscDevice();
            return true;
        }
    }

    /**
     * Reuses the open descriptor when rate and blocking mode both match; otherwise closes, records
     * the new settings and reopens. The settings are recorded even if the open fails, and only a
     * descriptor above 0 marks the device opened.
     */
    public int deviceOpen(int rate, boolean readblock) {
        int fd = -1;
        if (mBaudRate == rate &&
                mReadBlock == readblock &&
                isOpened()) {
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
            // mCtsRtsFlowCtrl starts false and no method here changes it; RTS and CTS are instead
            // driven through misc-device pins in deviceWrite.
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
     * Reopens with the stored rate and blocking mode; when both already match an open port this
     * just returns its descriptor.
     */
    public int deviceOpen() {
        return deviceOpen(mBaudRate, mReadBlock);
    }

    private void closeIfOpen() {
        if (isOpened()) {
            deviceClose();
        }
    }

    /**
     * Returns ttyClose's result, or -1 when nothing was open; mOpened is cleared whatever ttyClose
     * returns.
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
     * Reads go straight to the tty; whether they block follows the readblock flag given to ttyInit
     * by the last deviceOpen.
     */
    public int deviceRead(byte[] readBuf) {
        return mTtyDev.ttyRead(readBuf);
    }

    public int deviceRead(byte[] readBuf, int bufLen) {
        return mTtyDev.ttyRead(readBuf, bufLen);
    }

    @Override
    protected int deviceRead(byte[] readBuf, int offset, int bufLen) {
        return mTtyDev.ttyRead(readBuf, offset, bufLen);
    }

    /**
     * data must be non-null, since its length is taken here.
     */
    public int deviceWrite(byte[] data) {
        return deviceWrite(data, 0, data.length);
    }

    public int deviceWrite(byte[] data, int dataLen) {
        return deviceWrite(data, 0, dataLen);
    }

    /**
     * RTS (pin 6) goes low, then after 25 ms up to three CTS polls run 25 ms apart; the write
     * happens on the first poll that finds CTS asserted, and RTS is released in every case. If CTS
     * never asserts the call returns -1 after about 25 + 3 × 25 + 1 = 101 ms without writing.
     */
    @Override
    protected int deviceWrite(byte[] data, int offset, int dataLen) {
        int ret = -1;

        setRts();
        for (int i = 0; i < 3; i ++) {
            if (isCtsReady()) {
                ret = mTtyDev.ttyWrite(data, offset, dataLen);
                break;
            } else {
                OdmUtil.delayms(serial_io_trlcl);
            }
        }
        clearRts();

        return ret;
    }

    /**
     * A bit rate such as 9600, not the engine's rate code.
     */
    public int getCurrentBaudRate() {
        return mBaudRate;
    }

    /**
     * Closing first means deviceOpen's reuse shortcut is never taken, so the port is reopened even
     * at an unchanged rate; true only for a descriptor above 0.
     */
    public boolean setSerialRate(int rate) {
        closeIfOpen();
        int fd = deviceOpen(rate);
        return fd > 0;
    }

    /**
     * Maps the engine's rate code, as read from parameter 156 by getBaudRate, to a bit rate; codes
     * outside 3..8, including the -1 of a failed read, give -1, which never equals a tried rate.
     */
    public int convertRate(int se955BaudRate) {
        switch (se955BaudRate) {
            case 3:
                return B1200;
            case 4:
                return B2400;
            case 5:
                return B4800;
            case 6:
                return B9600;
            case 7:
                return B19200;
            case 8:
                return B38400;
            default:
                return -1;
        }
    }

    /**
     * The persisted rate is tried first: with 9600 stored and the engine answering code 6,
     * convertRate(6) = 9600 matches and the port stays open at 9600. Otherwise 9600, 38400 and
     * 19200 are each tried up to four times, 100 ms apart, closing after each rate; the first
     * match is reopened and returned without being persisted. With no match the tty ends closed
     * and -1 is returned.
     */
    public int checkBaudRate() {
        int[] baudRate = {B9600, B38400, B19200};
        int deviceBaudRate = -1;
        byte[] readBuf = new byte[258];

        int se955BaudRate = SystemProperties.getInt(PERSIST_SE955_BAUDRATE, B9600);

        closeIfOpen();
        deviceOpen(se955BaudRate);
        int se955Rate = getBaudRate();
        if (se955BaudRate == convertRate(se955Rate)) {
            // Writes the rate just confirmed, so a value that came from the default is stored
            // explicitly.
            SystemProperties.set(PERSIST_SE955_BAUDRATE, String.valueOf(se955BaudRate));
            return se955BaudRate;
        }

        for (int i = 0; i < baudRate.length; i ++) {
            closeIfOpen();
            if (deviceOpen(baudRate[i]) > 0) {
                for (int j = 0; j < 4; j ++) {
                    int rate = getBaudRate();
                    if (baudRate[i] == convertRate(rate)) {
                        deviceBaudRate = baudRate[i];
                        break;
                    } else {
                        OdmUtil.delayms(HW_INIT_MILLIS);
                    }
                }
                deviceClose();
            }
            if (deviceBaudRate > 0) {
                deviceOpen(deviceBaudRate);
                break;
            }
        }
        Log.d(TAG, "checkBaudRate, get rate: " + deviceBaudRate);
        return deviceBaudRate;
    }

    /**
     * Raises pins 2, 4, 5, 6, 1 and 0 in that order, then waits; success is judged by pin 1's
     * write alone. Pin 4 high leaves the hardware trigger released and pin 6 high leaves RTS
     * released.
     */
    private boolean powerUp() {
        int ret = 0;
        mMiscDevice.setPinHigh(2);
        mMiscDevice.setPinHigh(4);
        mMiscDevice.setPinHigh(5);
        mMiscDevice.setPinHigh(6);
        ret = mMiscDevice.setPinHigh(1);
        mMiscDevice.setPinHigh(0);
        OdmUtil.delayms(powerup_tehpm);
        // a decode format set by setDecodeFormat is temporary and does not outlast the power
        mDecodeFormat = 0;
        return ret == 0;
    }

    /**
     * Lowers the same six pins, pin 1 first; as in powerUp, only pin 1's result decides the return
     * value that deviceDisable uses to clear mEnabled.
     */
    private boolean powerDown() {
        int ret = 0;
        ret = mMiscDevice.setPinLow(1);
        mMiscDevice.setPinLow(0);
        mMiscDevice.setPinLow(6);
        mMiscDevice.setPinLow(2);
        mMiscDevice.setPinLow(4);
        mMiscDevice.setPinLow(5);
        return ret == 0;
    }

    /**
     * The trigger on pin 4 is active low: low presses it, high releases it.
     */
    @Override
    protected void doHwTriggerDown() {
        mMiscDevice.setPinLow(4);
    }

    @Override
    protected void doHwTriggerUp() {
        mMiscDevice.setPinHigh(4);
    }

    /**
     * Only queues the write and starts the write-command thread, so 0 means queued, not written;
     * the result arrives later through notifyParamSetComplete. 0xFFFF becomes the reset marker
     * (-1, -1) with its value dropped, and a direct (-1, -1) pair is read the same way. Returns -1
     * without queueing when disabled.
     */
    @Override
    public int setSingleParameter(int paramNum, int paramVal) {
        final int FLAG = 0xFFFF;
        if (!mEnabled) {
            return -1;
        }

        if (paramNum != FLAG) {
            mNumList.add(Integer.valueOf(paramNum));
            mValueList.add(Integer.valueOf(paramVal));
        } else {
            mNumList.add(-1);
            mValueList.add(-1);
        }

        startWriteCmdThread();
        return 0;
    }

    /**
     * Queued like setSingleParameter; the later completion report names paramNum2 as the
     * parameter.
     */
    @Override
    public int setDoubleParameter(int paramNum1, int paramNum2, int paramVal) {
        if (!mEnabled) {
            return -1;
        }

        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("num1", paramNum1);
        map.put("num2", paramNum2);
        map.put("value", paramVal);
        mDoubleNumList.add(map);
        startWriteCmdThread();
        return 0;
    }

    /**
     * With the property on, a 17-byte read that begins with the 7-byte prefix is cut to its last
     * 10 bytes; a read holding only the prefix leaves 0 bytes and gives null. The parse then
     * depends on mDecodeFormat: format 1 accepts only DECODE_DATA packets, format 0 only reads
     * whose opcode comes back 0, converted to ASCII; any other pairing gives null.
     */
    @Override
    protected String getBarcodeData(byte[] readBuf, int readRet) {
        String snStr = null;
        if (FEATURE_TEMPERATURE_CHECK) {
            int filterLen = filterTemperatureNoiseInfoLen(readBuf, readRet);
            int filteredLen = readRet - filterLen;
            if (filteredLen <= 0) {
                return null;
            }
            byte[] filteredBuf = new byte[filteredLen];
            System.arraycopy(readBuf, filterLen, filteredBuf, 0, filteredLen);
            readBuf = filteredBuf;
            readRet = filteredLen;
        }

        int opcode = SE955Util.getPacketOpcode(readBuf, readRet);

        if ((mDecodeFormat == 1) &&
                (opcode == SE955Util.DECODE_DATA)) {
            snStr = SE955Util.parseDecodeData(readBuf, readRet);
        } else if ((mDecodeFormat == 0) &&
                    (opcode == 0)) {
            snStr = OdmUtil.bytesToAscii(readBuf, 0, readRet);
        }
        return snStr;
    }

    /**
     * Same prefix stripping as getBarcodeData, but mDecodeFormat is ignored: only a read whose
     * opcode comes back 0 is copied out, and anything else gives null.
     */
    @Override
    protected byte[] getBarcodeRawByte(byte[] readBuf, int readRet) {
        if (FEATURE_TEMPERATURE_CHECK) {
            int filterLen = filterTemperatureNoiseInfoLen(readBuf, readRet);
            int filteredLen = readRet - filterLen;
            if (filteredLen <= 0) {
                return null;
            }
            byte[] filteredBuf = new byte[filteredLen];
            System.arraycopy(readBuf, filterLen, filteredBuf, 0, filteredLen);
            readBuf = filteredBuf;
            readRet = filteredLen;
        }

        int opcode = SE955Util.getPacketOpcode(readBuf, readRet);
        if (opcode == 0) {
            int dataLen = readRet;
            if (dataLen <= 0) {
                return null;
            }
            byte[] rawByte = new byte[dataLen];
            System.arraycopy(readBuf, 0, rawByte, 0, dataLen);
            return rawByte;
        } else {
            return null;
        }
    }

    /**
     * Returns deviceEnable's result, so a successful open leaves the engine powered and the tty
     * open at the probed rate.
     */
    @Override
    public boolean open() {
        return deviceEnable();
    }

    @Override
    public boolean close() {
        deviceClose();
        deviceDisable();
        return true;
    }

    @Override
    public void sleep() {
        deviceClose();
        deviceDisable();
    }

    /**
     * Restores power and reopens the tty with the last stored rate and blocking mode, without
     * probing the engine's rate again.
     */
    @Override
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
     * RTS on pin 6 is active low; the 25 ms wait comes before deviceWrite's first CTS poll.
     */
    private void setRts() {
        mMiscDevice.setPinLow(6);
        OdmUtil.delayms(serial_io_trlcl);
    }

    public void clearRts() {
        mMiscDevice.setPinHigh(6);
        OdmUtil.delayms(time_tdbt);
    }

    /**
     * CTS on pin 7 and the beeper request on pin 3 are both active low: a pin state of 0 means
     * asserted.
     */
    public boolean isCtsReady() {
        int ret = mMiscDevice.getPinState(7);
        return (0 == ret);
    }

    public boolean isBeeperRequest() {
        int ret = mMiscDevice.getPinState(3);
        return (0 == ret);
    }

    /**
     * Always false; no pin or parameter is consulted.
     */
    public boolean isLowPwrMode() {
        return false;
    }

    /**
     * Clears stale input, builds the packet with SE955Util.getCmdPacket (second argument fixed at
     * 4), writes it, waits ackWaitMillis, then makes one read of up to 258 bytes; returns exactly
     * the bytes read, or null when the read gives nothing.
     */
    public byte[] sendRequestCmd(int cmd, int status, byte[] data, int ackWaitMillis) {
        int readRet = 0;
        byte[] cmdPacket = null;
        byte[] readBuf = null;
        byte[] dataBuf = null;

        cleanReadCache();

        cmdPacket = SE955Util.getCmdPacket(cmd, 4, status, data);
        Log.d(TAG, "send cmd " + SE955Util.getOpcodeString(cmd));
        deviceWrite(cmdPacket);

        OdmUtil.delayms(ackWaitMillis);

        readBuf = new byte[258];

        readRet = deviceRead(readBuf);
        if (readRet > 0) {
            dataBuf = new byte[readRet];
            System.arraycopy(readBuf, 0, dataBuf, 0, readRet);
        }
        return dataBuf;
    }

    /**
     * Sends a prebuilt packet with 50 ms before the send and 50 ms before the read; the reply
     * counts as valid only when its first byte is 0x0C.
     */
    public boolean prepareForCheckTemperature() {
        Log.i(TAG, "prepareForCheckTemperature: E");
        OdmUtil.delayms(50);
        byte[] cmdData1 = {0x0A, (byte)0x80, 0x04, 0x00, 0x00, 0x06, 0x20, 0x00, (byte)0xFF, (byte)0xFF, (byte)0xFD, 0x4E};
        byte[] retData1 = null;
        boolean isReplyValid = false;

        retData1 = sendAckCmd(cmdData1, 50);
        Log.i(TAG, "prepareForCheckTemperature: retData1=(hex) " + OdmUtil.bytesToHexString(retData1));
        if (retData1 != null && retData1.length > 0 && retData1[0] == 0x0C) {
            isReplyValid = true;
        }

        Log.i(TAG, "prepareForCheckTemperature: X");
        return isReplyValid;
    }

    public boolean checkTemperature() {
        Log.i(TAG, "checkTemperature: E");
        boolean isReplyValid = false;
        boolean isOverheat = false;
        OdmUtil.delayms(50);
        byte[] cmdData2 = {0x0A, (byte)0x80, 0x04, 0x00, 0x00, 0x06, 0x02, 0x00, 0x27, 0x19, (byte)0xFF, 0x2A};
        byte[] retData2 = sendAckCmd(cmdData2, 50);
        Log.i(TAG, "checkTemperature: retData2=(hex) " + OdmUtil.bytesToHexString(retData2));
        // The reply is used only when it starts with 0x10 and holds more than 14 bytes; otherwise
        // the method returns false and no notification is made.
        if (retData2 != null && retData2.length > 14 && retData2[0] == 0x10) {
            // ADC reading is carried big-endian in bytes 12 and 13 of the reply
            int bitsData = (0xFF & retData2[12]) * 256 + (0xFF & retData2[13]);
            Log.i(TAG, "checkTemperature: bitsData = " + bitsData);
            // Worked example: bytes 12 and 13 of 0x02 and 0x00 give 512; volt = 2.68 × 512 / 1023
            // ≈ 1.341; temperature = (1.341 − 1.59) / −0.0075 ≈ 33.2. The slope is negative, so a
            // larger reading means a lower temperature.
            double volt = 2.68 * bitsData / 1023;
            Log.i(TAG, "checkTemperature: volt = " + volt);
            double temperature = (volt - 1.59) / -0.0075;
            Log.i(TAG, "checkTemperature: temperature = " + temperature);
            // The cast truncates toward zero, so 33.2 becomes 33 and −0.5 becomes 0.
            int temperatureInt = (int) temperature;
            Log.i(TAG, "checkTemperature: temperatureInt = " + temperatureInt);

            isReplyValid = true;

            // Fatal is tested first, so a reading over both thresholds is reported once, as fatal;
            // each threshold is skipped while its property is unset.
            if (IS_TEMPERATURE_FATAL_THRESHOLD_VALID
                    && temperatureInt >= TEMPERATURE_FATAL_THRESHOLD) {
                notifyScannerReset(ScanConstants.TYPE_OVERHEAT_FATAL);
                isOverheat = true;
                Log.w(TAG, "checkTemperature: reached fatal temperature "
                        + ", threshold = " + TEMPERATURE_FATAL_THRESHOLD);
            } else if (IS_TEMPERATURE_WARNING_THRESHOLD_VALID
                    && temperatureInt >= TEMPERATURE_WARNING_THRESHOLD) {
                notifyScannerReset(ScanConstants.TYPE_OVERHEAT_WARNING);
                Log.w(TAG, "checkTemperature: reached warning temperature "
                        + ", threshold = " + TEMPERATURE_WARNING_THRESHOLD);
            }
        }

        Log.i(TAG, "checkTemperature: X");
        return isReplyValid && isOverheat;
    }

    /**
     * Returns how many leading bytes to drop: 7 (the 14 hex characters of the prefix, halved) when
     * the hex form of the read starts with it, else 0. Null, a non-positive length and a hex
     * string equal to "null!" give 0, and only a prefix at the very start is counted.
     */
    public int filterTemperatureNoiseInfoLen(byte[] rawData, int len) {
        if (rawData == null) {
            return 0;
        }
        if (len <= 0) {
            return 0;
        }
        String hexString = OdmUtil.bytesToHexString(rawData, len);
        if (hexString != null && !"null!".equals(hexString)) {
            String noise1 = "05d1000001ff29";
            if (hexString.startsWith(noise1)) {
                Log.i(TAG, "filterTemperatureNoiseInfoLen: noise1 detected");
                return noise1.length()/2;
            }
        }

        return 0;
    }

    /**
     * Sends two prebuilt packets 100 ms apart, each with a 100 ms wait before reading; the first
     * reply is only logged, and the whole second reply, not a slice of it, is converted to ASCII
     * as the result, or null when it brings nothing.
     */
    public String getScannerName() {
        int readRet = 0;
        String scannerType = null;

        byte[] cmdData1 = {0x0A, (byte)0x80, 0x04, 0x00, 0x00, 0x06, 0x20, 0x00, 0x00, (byte)0xFF, (byte)0xFE, 0x4D};
        byte[] cmdData2 = {0x0A, (byte)0x80, 0x04, 0x00, 0x00, 0x06, 0x02, 0x00, 0x02, 0x15, (byte)0xFF, 0x53};

        byte[] retData1 = null;
        byte[] retData2 = null;

        retData1 = sendAckCmd(cmdData1, 100);
        Log.d(TAG, "getScannerName ret1=(hex) " + OdmUtil.bytesToHexString(retData1));
        if (retData1 != null) {
            Log.d(TAG, "getScannerName ret1=(Ascii) " + OdmUtil.bytesToAscii(retData1));
        }

        OdmUtil.delayms(HW_INIT_MILLIS);

        retData2 = sendAckCmd(cmdData2, 100);
        Log.d(TAG, "getScannerName ret2=(hex) " + OdmUtil.bytesToHexString(retData2));
        if (retData2 != null) {
            Log.d(TAG, "getScannerName ret2=(Ascii) " + OdmUtil.bytesToAscii(retData2));
        }

        if (retData2 != null) {
            scannerType = OdmUtil.bytesToAscii(retData2);
        }
        Log.d(TAG, "scannerType = " + scannerType);
        return scannerType;
    }

    /**
     * Like sendRequestCmd but sends a caller-built packet unchanged and tries the read up to three
     * times back to back; null when all three reads return nothing.
     */
    public byte[] sendAckCmd(byte[] data, int readDelay) {
        int readRet = 0;
        byte[] readBuf = null;
        byte[] dataBuf = null;

        cleanReadCache();

        Log.d(TAG, "sendAckCmd data = " + OdmUtil.bytesToHexString(data));
        deviceWrite(data);

        OdmUtil.delayms(readDelay);

        readBuf = new byte[258];
        int i = 0;
        for (i = 0; i < 3; i ++) {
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
     * Each call handles at most one single-parameter entry and then at most one double entry; num
     * and value stay -2 when the single queue is empty, which selects neither branch. The reset
     * marker goes to sendFactoryDefaultCmd, which makes its own completion report; other entries
     * are written permanently and reported with their result and number.
     */
    @Override
    protected void writeCmdToRom() {
        int num = -2;
        int value = -2;

       if (mNumList.size() > 0) {
            num = mNumList.get(0).intValue();
            value = mValueList.get(0).intValue();
        }

        // Both lists are popped together after sending, which keeps them aligned; entries are
        // removed whether or not the send succeeded.
        if (num == -1 && value == -1) {
            Log.d(TAG, "send factory reset cmd .");
            stopReadThread();
            sendFactoryDefaultCmd();
            mNumList.remove(0);
            mValueList.remove(0);
        } else if (num != -2 && value != -2){
            Log.d(TAG, "write cmd to rom , num = " + num + " value = " + value);
            stopReadThread();
            notifyParamSetComplete(setSingleParamPermanent(num, value), num);
            mNumList.remove(0);
            mValueList.remove(0);
        }

        Map<String, Integer> map = null;
        if (mDoubleNumList.size() > 0) {
            map = mDoubleNumList.get(0);
        }

        if (map != null) {
            stopReadThread();
            int num1 = map.get("num1").intValue();
            int num2 = map.get("num2").intValue();
            int val = map.get("value").intValue();
            Log.d(TAG, "write double num cmd, num1 = " + num1 + " num2 = " + num2 + " value = " + val);
            notifyParamSetComplete(setDoubleParamPermanent(num1, num2, val), num2);
            mDoubleNumList.remove(0);
        }
    }

    /**
     * A single zero byte goes out first, then a 200 ms pause, before the reset packet; the reply
     * is read into 6 bytes after 800 ms. Success (opcode 208, the same opcode sendACK sends) also
     * sets mDecodeFormat back to 0; both outcomes are reported with 255 as the parameter number.
     */
    public int sendFactoryDefaultCmd() {
        byte[] dataZero = {0};
        deviceWrite(dataZero);
        OdmUtil.delayms(DELAY_START_DECODE_TIME);

        int readRet = 0;
        byte[] cmdPacket = {0x04, (byte)0xC8, 0x04, 0,
            (byte)0xFF, 0x30};
        cleanReadCache();
        deviceWrite(cmdPacket);

        OdmUtil.delayms(800);

        byte[] cmdAck = new byte[6];
        readRet = deviceRead(cmdAck);
        if ((readRet > 0) && (SE955Util.getPacketOpcode(cmdAck) == 208)) {
            Log.d(TAG, "Send Factory Default Cmd , Success , readRet =" + readRet);
            mDecodeFormat = 0;
            notifyParamSetComplete(0, 255);
            return 0;
        } else {
            Log.d(TAG, "Send Factory Default Cmd , Failed , readRet =" + readRet);
            notifyParamSetComplete(-1, 255);
            return -1;
        }
    }

    /**
     * Writes a single zero byte and pauses 20 ms before each command, then sends a packet from
     * getCmdPacket; returns 0 only when the read after ackWaitMillis carries opcode 208, else -1.
     * Only the first 6 bytes of a reply are read.
     */
    public int sendNeedAckCmd(int cmd, int status, byte[] data, int ackWaitMillis) {
        int readRet = 0;
        byte[] dataZero = {0};
        deviceWrite(dataZero);
        OdmUtil.delayms(20);

        cleanReadCache();
        byte[] cmdPacket = SE955Util.getCmdPacket(cmd, 4, status, data);
        Log.d(TAG, "send cmd " + SE955Util.getOpcodeString(cmd));
        deviceWrite(cmdPacket);

        OdmUtil.delayms(ackWaitMillis);

        byte[] cmdAck = new byte[6];
        readRet = deviceRead(cmdAck);
        if ((readRet > 0) && (SE955Util.getPacketOpcode(cmdAck) == 208)) {
            Log.d(TAG, "Send Cmd Success , ret = " + readRet);
            return 0;
        } else {
            Log.d(TAG, "Send Cmd Failed , ret = " + readRet);
            return -1;
        }
    }

    /**
     * A parameter query is opcode 199 with the parameter number bytes as data; the raw reply is
     * returned for getSingleParam to check.
     */
    public byte[] getParam(byte[] paramNumData, int ackWaitMillis) {
        return sendRequestCmd(199, 0,
            paramNumData, ackWaitMillis);
    }

    public byte[] getParam(byte[] paramNumData) {
        return getParam(paramNumData, 100);
    }

    /**
     * Only the low 8 bits of paramNum are sent, e.g. 300 goes out as 44.
     */
    public byte[] getParam(int paramNum, int ackWaitMillis) {
        return getParam(new byte[] {(byte) paramNum}, ackWaitMillis);
    }

    public byte[] getParam(int paramNum) {
        return getParam(paramNum, 100);
    }

    /**
     * The reply must be a valid packet with opcode 198 that echoes the requested number at byte 5;
     * the value is then byte 6. The number and the value are each a single byte. A paramNum above
     * 255 is truncated by the cast. Byte 6 is read unsigned, 0 to 255.
     */
    public int getSingleParam(int paramNum) {
        int value = -1;
        byte[] paramData = null;
        paramData = getParam(paramNum, 100);

        if ((paramData != null) && (SE955Util.isValidPacket(paramData)) &&
            (SE955Util.getPacketOpcode(paramData) == 198) &&
            (paramData[5] == (byte)paramNum)) {
            value = paramData[6] & 0xFF;
        }

        return value;
    }

    /**
     * For a two-byte parameter number, paramNumData must hold at least 2 bytes, echoed at bytes 5
     * and 6. The value is read unsigned from byte 7.
     */
    public int getSingleParam(byte[] paramNumData) {
        int value = -1;
        byte[] paramData = null;
        paramData = getParam(paramNumData, 100);

        if ((paramData != null) && (SE955Util.isValidPacket(paramData)) &&
            (SE955Util.getPacketOpcode(paramData) == 198) &&
            (paramData[5] == paramNumData[0]) &&
            (paramData[6] == paramNumData[1])) {
            value = paramData[7] & 0xFF;
        }

        return value;
    }

    /**
     * The permanent writers pass status 8 and wait 200 ms for the ack; setSingleParam and
     * setDoubleParam below pass status 0 and wait 100 ms. The data is 0xFF, the number byte or
     * bytes, then the value byte.
     */
    public int setSingleParamPermanent(int paramNum, int value) {
        return sendNeedAckCmd(198, 8,
            new byte[] {(byte)0xFF, (byte)paramNum, (byte)value}, 200);
    }

    public int setDoubleParamPermanent(int paramNum1, int paramNum2, int value) {
        return sendNeedAckCmd(198, 8,
            new byte[] {(byte)0xFF, (byte)paramNum1, (byte)paramNum2, (byte)value}, 200);
    }

    public int setSingleParam(int paramNum, int value) {
        return sendNeedAckCmd(198, 0,
            new byte[] {(byte)0xFF, (byte)paramNum, (byte)value}, 100);
    }

    public int setDoubleParam(int paramNum1, int paramNum2, int value) {
        return sendNeedAckCmd(198, 0,
            new byte[] {(byte)0xFF, (byte)paramNum1, (byte)paramNum2, (byte)value}, 100);
    }

    /**
     * paramNumData is sent as the entire data with status 8, so the caller supplies the full
     * payload, leading 0xFF and value included; nothing is added here.
     */
    public int setSinglePermanentParam(byte[] paramNumData) {
        return sendNeedAckCmd(198, 8,
            paramNumData, 100);
    }

    /**
     * Example: paramNumData {0xF1, 0x2A} with value 1 gives len 4 and data {0xFF, 0xF1, 0x2A,
     * 0x01}; an empty array gives {0xFF, value}. Only the low byte of value is kept.
     */
    public int setSingleParam(byte[] paramNumData, int value) {
        int len = 2 + paramNumData.length;
        byte[] data = new byte[len];
        data[0] = (byte) 0xFF;
        if (paramNumData.length > 0) {
            System.arraycopy(paramNumData, 0, data, 1, paramNumData.length);
        }
        data[len -1] = (byte) value;

        return sendNeedAckCmd(198, 0, data, 100);
    }

    /**
     * Requests parameter 254 with a 300 ms wait and returns the raw reply unparsed, or null.
     */
    public byte[] getAllParam() {
        Log.d(TAG, "getAllParam");
        return getParam(254, 300);
    }

    /**
     * Opcode 230 with the code as one byte, so only its low 8 bits are sent.
     */
    public int setBeepCode(int beepCode) {
        Log.d(TAG, "setBeepCode to: " + beepCode);
        return sendNeedAckCmd(230, 0, new byte[] {(byte) beepCode}, 100);
    }

    public int disableBeep() {
        Log.d(TAG, "disableBeep");
        // parameter 0x38, beep after good decode, set to 0
        return sendNeedAckCmd(198, 0, new byte[] {(byte) 0xFF, 0x38, 0x00}, 100);
    }

    /**
     * Returns the raw 0..255 value, or -1 when the reply fails getSingleParam's checks.
     */
    public int getPowerMode() {
        int powerMode = getSingleParam(128);
        Log.d(TAG, "getPowerMode ret: " + powerMode);
        return powerMode;
    }

    /**
     * Only 0 and 1 are passed on, written as a temporary setting; anything else returns -1 without
     * contacting the engine.
     */
    public int setPowerMode(int powerMode) {
        Log.d(TAG, "setPowerMode to: " + powerMode);
        if ((powerMode != 0) &&
            (powerMode != 1)) {
            Log.e(TAG, "Invalid powerMode : " + powerMode);
            return -1;
        }
        return setSingleParam(128, powerMode);
    }

    public int getTriggerMode() {
        int triggerMode = getSingleParam(138);
        Log.d(TAG, "getTriggerMode ret: " + triggerMode);
        return triggerMode;
    }

    /**
     * Only 0, 2, 4, 7 and 8 are passed on; other values return -1 without contacting the engine.
     */
    public int setTriggerMode(int triggerMode) {
        Log.d(TAG, "setTriggerMode to: " + triggerMode);
        if ((triggerMode != 0) &&
            (triggerMode != 2) &&
            (triggerMode != 4) &&
            (triggerMode != 7) &&
            (triggerMode != 8)) {
            Log.e(TAG, "Invalid triggerMode : " + triggerMode);
            return -1;
        }
        return setSingleParam(138, triggerMode);
    }

    public int getBaudRate() {
        int rate = getSingleParam(156);
        Log.d(TAG, "getBaudRate rate: " + rate);
        return rate;
    }

    /**
     * Codes 1..8 are accepted although convertRate maps only 3..8 to bit rates; this changes only
     * the engine's setting, and the tty's own rate is changed separately through setSerialRate.
     */
    public int setBaudRate(int baudRate) {
        Log.d(TAG, "setBaudRate to: " + baudRate);
        if ((baudRate < 1) || (baudRate > 8)) {
            Log.e(TAG, "Invalid baudRate : " + baudRate);
            return -1;
        }
        return setSingleParam(156, baudRate);
    }

    /**
     * Scales the 100 ms units back, e.g. 30 becomes 3000. Only positive reads are scaled, so -1
     * from a failed read is returned unchanged.
     */
    public int getLaserOnTime() {
        int onTimeMillis = -1;
        onTimeMillis = getSingleParam(136);
        if (onTimeMillis > 0) onTimeMillis *= 100;
        Log.d(TAG, "getLaserOnTime ret: " + onTimeMillis);
        return onTimeMillis;
    }

    /**
     * The engine holds units of 100 ms in one byte: 500..25500 ms maps to 5..255, e.g. 3000 ms is
     * sent as 30; values that are not a multiple of 100 are refused rather than rounded.
     */
    public int setLaserOnTime(int onTimeMillis) {
        Log.d(TAG, "setLaserOnTime to: " + onTimeMillis + " ms");
        if ((onTimeMillis < 500) || (onTimeMillis > 25500) || ((onTimeMillis % 100) != 0)) {
            Log.e(TAG, "Invalid onTimeMillis : " + onTimeMillis);
            return -1;
        }
        return setSingleParam(136, onTimeMillis/100);
    }

    public int getAimDuration() {
        int aimDuration = -1;
        aimDuration = getSingleParam(237);
        if (aimDuration > 0) aimDuration *= 100;
        Log.d(TAG, "getAimDuration ret: " + aimDuration);
        return aimDuration;
    }

    /**
     * Same scaling as the laser time: 100..9900 ms becomes 1..99 units.
     */
    public int setAimDuration(int aimDuraMillis) {
        Log.d(TAG, "setAimDuration to: " + aimDuraMillis + " ms");
        if ((aimDuraMillis < 100) || (aimDuraMillis > 9900) || ((aimDuraMillis % 100) != 0)) {
            Log.e(TAG, "Invalid aimDuraMillis : " + aimDuraMillis);
            return -1;
        }
        return setSingleParam(237, aimDuraMillis/100);
    }

    public int getSameSymbolTimeOut() {
        int timeOutMills = -1;
        timeOutMills = getSingleParam(137);
        if (timeOutMills > 0) timeOutMills *= 100;
        Log.d(TAG, "getSameSymbolTimeOut ret: " + timeOutMills);
        return timeOutMills;
    }

    /**
     * 0 ms is allowed and sent as 0 units; reading it back gives 0, since only positive reads are
     * scaled.
     */
    public int setSameSymbolTimeOut(int timeOutMillis) {
        Log.d(TAG, "setSameSymbolTimeOut to: " + timeOutMillis + " ms");
        if ((timeOutMillis < 0) || (timeOutMillis > 9900) || ((timeOutMillis % 100) != 0)) {
            Log.e(TAG, "Invalid timeOutMillis : " + timeOutMillis);
            return -1;
        }
        return setSingleParam(137, timeOutMillis/100);
    }

    public int getDecodeFormat() {
        int decodeFormat = getSingleParam(238);
        Log.d(TAG, "getDecodeFormat ret: " + decodeFormat);
        return decodeFormat;
    }

    /**
     * mDecodeFormat follows only an acknowledged write, so after a failed write getBarcodeData
     * keeps parsing in the previous format.
     */
    public int setDecodeFormat(int decodeFormat) {
        Log.d(TAG, "setDecodeFormat to: " + decodeFormat);
        if ((decodeFormat != 0) &&
            (decodeFormat != 1)) {
            Log.e(TAG, "Invalid decodeFormat : " + decodeFormat);
            return -1;
        }
        int ret = setSingleParam(238, decodeFormat);
        if (ret == 0) {
            mDecodeFormat = decodeFormat;
        }
        return ret;
    }

    /**
     * aimOn, aimOff, scanEnable, scanDisable, startDecode and stopDecode each send a bare opcode
     * with no data and return 0 on acknowledgement, -1 otherwise.
     */
    public int aimOn() {
        Log.d(TAG, "AimOn");
        return sendNeedAckCmd(197, 0, null, 100);
    }

    public int aimOff() {
        Log.d(TAG, "AimOff");
        return sendNeedAckCmd(196, 0, null, 100);
    }

    public int scanEnable() {
        Log.d(TAG, "scanEnable");
        return sendNeedAckCmd(233, 0, null, 100);
    }

    public int scanDisable() {
        Log.d(TAG, "scanDisable");
        return sendNeedAckCmd(234, 0, null, 100);
    }

    @Override
    public int getDelayStartDecodeTime() {
        return DELAY_START_DECODE_TIME;
    }

    @Override
    public String getXmlMarking() {
        return SE955_XML_MARKING;
    }

    /**
     * Goes through the same queue as parameter writes: 0xFFFF becomes the (-1, -1) marker that
     * writeCmdToRom turns into sendFactoryDefaultCmd; nothing is queued when the device is
     * disabled.
     */
    @Override
    public void sendFactoryResetCmd() {
        Log.d(TAG, "sendFactoryResetCmd: setSingleParameter(0xFFFF, 1)");
        setSingleParameter(0xFFFF, 1);
    }

    public int startDecode() {
        Log.d(TAG, "startDecode");
        return sendNeedAckCmd(228, 0, null, 100);
    }

    public int stopDecode() {
        Log.d(TAG, "stopDecode");
        return sendNeedAckCmd(229, 0, null, 100);
    }

    /**
     * Writes opcode 208 without waiting for any reply; returns 0 only when every byte was written,
     * so deviceWrite's -1 on a CTS timeout gives -1.
     */
    public int sendACK() {
        int ret = 0;
        Log.d(TAG, "sendACK");
        byte[] cmdAck = SE955Util.getCmdPacket(208, 4, 0, null);
        ret = deviceWrite(cmdAck);
        return (ret == cmdAck.length) ? 0 : -1;
    }

    /**
     * Sends SE955Util.INIT_PARAMS as one temporary parameter write; on acknowledgement the cached
     * decode format returns to 0, so getBarcodeData expects raw data again.
     */
    public int deviceInit() {
        Log.d(TAG, "deviceInit");
        int ret = sendNeedAckCmd(198, 0, SE955Util.INIT_PARAMS, 100);
        if (ret == 0) {
            mDecodeFormat = 0;
        }
        return ret;
    }

    /**
     * Opcode 163 with no data; the raw reply feeds parseReplyRevision in the four getters below.
     */
    public byte[] getRevision() {
        Log.d(TAG, "getRevision");
        return sendRequestCmd(163, 0, null, 100);
    }

    /**
     * Two requests with opcode 128 and prebuilt data; the first reply is only logged, and the
     * second is returned as is, or null when it brings nothing.
     */
    public byte[] getSerialNum() {
        Log.d(TAG, "getSerialNum");
        byte[] cmdData1 = {0x00, 0x06, 0x20, 0x00, 0x00, (byte)0xFF};
        byte[] cmdData2 = {0x00, 0x06, 0x02, 0x00, 0x02, 0x16};
        byte[] retData1 = null;
        byte[] retData2 = null;

        retData1 = sendRequestCmd(128, 0, cmdData1, 100);
        Log.d(TAG, "getSerialNum ret1: " + OdmUtil.bytesToHexString(retData1));

        retData2 = sendRequestCmd(128, 0, cmdData2, 100);
        Log.d(TAG, "getSerialNum ret2: " + OdmUtil.bytesToHexString(retData2));

        return retData2;
    }

    /**
     * Each revision getter sends its own request and takes one field of a four-field parse: 0
     * here, 1 for board type, 2 for scanner id, 3 for checksum; any other field count, or no
     * reply, gives null.
     */
    public String getSwRevision() {
        String swRevision = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();

        if (replyRvsnData != null) {
            replyRevision = SE955Util.parseReplyRevision(replyRvsnData);
        }

        if (replyRevision != null && 4 == replyRevision.length) {
            swRevision = replyRevision[0];
        }

        Log.d(TAG, "getSwRevision: " + swRevision);

        return swRevision;
    }

    /**
     * Field 1 of the parse; reading several fields costs one revision request each.
     */
    public String getBoardType() {
        String boardType = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();

        if (replyRvsnData != null) {
            replyRevision = SE955Util.parseReplyRevision(replyRvsnData);
        }

        if (replyRevision != null && 4 == replyRevision.length) {
            boardType = replyRevision[1];
        }

        Log.d(TAG, "getBoardType: " + boardType);

        return boardType;
    }

    /**
     * Field 2 of the parse, with the same null rules as getSwRevision.
     */
    public String getScannerId() {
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

        Log.d(TAG, "getScannerId: end: " + scannerId);

        return scannerId;
    }

    @Override
    public int getScannerModel() {
        return ScanConstants.SCANNER_SE955;
    }

    /**
     * Accepts only a reply whose opcode is 128; the 9 bytes from offset 16 are turned into hex and
     * back into bytes before the ASCII conversion, e.g. bytes 0x31 0x32 read as "12".
     */
    @Override
    public String getScannerSerialNumber() {
        byte[] serialBuf = null;
        int SerialOffset = 16;
        int SerialLen = 9;
        String serialNumStrHex = null;
        String serialNum = null;

        serialBuf = getSerialNum();

        if ((serialBuf != null) &&
            (SE955Util.getPacketOpcode(serialBuf, serialBuf.length) == 128)) {
            serialNumStrHex = OdmUtil.bytesToHexString(serialBuf, SerialOffset, SerialLen);
            Log.d(TAG, "getScannerSerialNum serialNumStrHex= " + serialNumStrHex);
            if (serialNumStrHex != null) {
                serialNum = OdmUtil.bytesToAscii(OdmUtil.hexStringToBytes(serialNumStrHex));
            }
        }

        Log.d(TAG, "getScannerSerialNum serialNum= " + serialNum);
        return serialNum;
    }

    /**
     * Field 3 of the parse, fetched by a fresh revision request.
     */
    public String getPgmChksum() {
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

        Log.d(TAG, "getPgmChksum: " + pgmChksum);

        return pgmChksum;
    }

    /**
     * Only key_scan_timeout is handled: a non-empty value is parsed and queued unchanged as a
     * permanent write of parameter 136, so it must already be in the engine's 100 ms units
     * (setLaserOnTime divides by 100). A non-numeric value throws NumberFormatException and a null
     * sValue a NullPointerException; other keys are ignored.
     */
    @Override
    public void updateScannerParam(String key, String sValue, boolean bValue) {
        switch (key) {
            case "key_scan_timeout":
                if (!sValue.equals("")) {
                    setSingleParameter(136,
                        Integer.parseInt(sValue));
                    Log.d(TAG, "Send Scan Timeout Cmd , value = " + sValue);
                }
                break;

            default :
                break;
        }
    }

    /**
     * Each symbology getter reads one parameter and treats exactly 1 as enabled, so a failed read
     * (-1) and any other value count as disabled; the paired setters write 1 or 0 as temporary
     * settings with status 0.
     */
    public boolean isUPCAEnable() {
        int ret = getSingleParam(1);
        Log.d(TAG, "UPC_A ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setUPCAEnable() {
        Log.d(TAG, "set UPC_A enable ");
        return setSingleParam(1, 1);
    }

    public int setUPCADisable() {
        Log.d(TAG, "set UPC_A disable ");
        return setSingleParam(1, 0);
    }

    public boolean isUPCEEnable() {
        int ret = getSingleParam(2);
        Log.d(TAG, "UPC_E ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setUPCEEnable() {
        Log.d(TAG, "set UPC_E enable ");
        return setSingleParam(2, 1);
    }

    public int setUPCEDisable() {
        Log.d(TAG, "set UPC_E disable ");
        return setSingleParam(2, 0);
    }

    public boolean isUPCE1Enable() {
        int ret = getSingleParam(12);
        Log.d(TAG, "UPC_E1 ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setUPCE1Enable() {
        Log.d(TAG, "set UPC_E1 enable ");
        return setSingleParam(12, 1);
    }

    public int setUPCE1Disable() {
        Log.d(TAG, "set UPC_E1 disable ");
        return setSingleParam(12, 0);
    }

    public boolean isEAN13Enable() {
        int ret = getSingleParam(3);
        Log.d(TAG, "EAN_13 ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setEAN13Enable() {
        Log.d(TAG, "set EAN_13 enable ");
        return setSingleParam(3, 1);
    }

    public int setEAN13Disable() {
        Log.d(TAG, "set EAN_13 disable ");
        return setSingleParam(3, 0);
    }

    public boolean isEAN8Enable() {
        int ret = getSingleParam(4);
        Log.d(TAG, "EAN_8 ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setEAN8Enable() {
        Log.d(TAG, "set EAN_8 enable ");
        return setSingleParam(4, 1);
    }

    public int setEAN8Disable() {
        Log.d(TAG, "set EAN_8 disable ");
        return setSingleParam(4, 0);
    }

    /**
     * Code 39 is parameter 0, echoed and checked in the reply like any other number.
     */
    public boolean isCode39Enable() {
        int ret = getSingleParam(0);
        Log.d(TAG, "Code39 ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setCode39Enable() {
        Log.d(TAG, "set Code39 enable ");
        return setSingleParam(0, 1);
    }

    public int setCode39Disable() {
        Log.d(TAG, "set Code39 disable ");
        return setSingleParam(0, 0);
    }

    public boolean isInterleaved2of5Enable() {
        int ret = getSingleParam(6);
        Log.d(TAG, "Interleaved 2 of 5 ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setInterleaved2of5Enable() {
        Log.d(TAG, "set Interleaved 2 of 5 enable ");
        return setSingleParam(6, 1);
    }

    public int setInterleaved2of5Disable() {
        Log.d(TAG, "set Interleaved 2 of 5 disable ");
        return setSingleParam(6, 0);
    }

    public boolean isDiscrete2of5Enable() {
        int ret = getSingleParam(5);
        Log.d(TAG, "Discrete 2 of 5 ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setDiscrete2of5Enable() {
        Log.d(TAG, "set Discrete 2 of 5 enable ");
        return setSingleParam(5, 1);
    }

    public int setDiscrete2of5Disable() {
        Log.d(TAG, "set Discrete 2 of 5 disable ");
        return setSingleParam(5, 0);
    }

    public boolean isCodabarEnable() {
        int ret = getSingleParam(7);
        Log.d(TAG, "Codabar ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setCodabarEnable() {
        Log.d(TAG, "set Codabar enable ");
        return setSingleParam(7, 1);
    }

    public int setCodabarDisable() {
        Log.d(TAG, "set Codabar disable ");
        return setSingleParam(7, 0);
    }

    public boolean isCode128Enable() {
        int ret = getSingleParam(8);
        Log.d(TAG, "Code128 ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setCode128Enable() {
        Log.d(TAG, "set Code128 enable ");
        return setSingleParam(8, 1);
    }

    public int setCode128Disable() {
        Log.d(TAG, "set Code128 disable ");
        return setSingleParam(8, 0);
    }

    public boolean isUCCEAN128Enable() {
        int ret = getSingleParam(14);
        Log.d(TAG, "UCC/EAN-128 ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setUCCEAN128Enable() {
        Log.d(TAG, "set UCC/EAN-128 enable ");
        return setSingleParam(14, 1);
    }

    public int setUCCEAN128Disable() {
        Log.d(TAG, "set UCC/EAN-128 disable ");
        return setSingleParam(14, 0);
    }

    public boolean isISBT128Enable() {
        int ret = getSingleParam(84);
        Log.d(TAG, "ISBT 128 ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setISBT128Enable() {
        Log.d(TAG, "set ISBT 128 enable ");
        return setSingleParam(84, 1);
    }

    public int setISBT128Disable() {
        Log.d(TAG, "set ISBT 128 disable ");
        return setSingleParam(84, 0);
    }

    public boolean isCode93Enable() {
        int ret = getSingleParam(9);
        Log.d(TAG, "Code 93 ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setCode93Enable() {
        Log.d(TAG, "set Code 93 enable ");
        return setSingleParam(9, 1);
    }

    public int setCode93Disable() {
        Log.d(TAG, "set Code 93 disable ");
        return setSingleParam(9, 0);
    }

    public boolean isCode11Enable() {
        int ret = getSingleParam(10);
        Log.d(TAG, "Code 11 ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setCode11Enable() {
        Log.d(TAG, "set Code 11 enable ");
        return setSingleParam(10, 1);
    }

    public int setCode11Disable() {
        Log.d(TAG, "set Code 11 disable ");
        return setSingleParam(10, 0);
    }

    public boolean isMSIEnable() {
        int ret = getSingleParam(11);
        Log.d(TAG, "MSI ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setMSIEnable() {
        Log.d(TAG, "set MSI enable ");
        return setSingleParam(11, 1);
    }

    public int setMSIDisable() {
        Log.d(TAG, "set MSI disable ");
        return setSingleParam(11, 0);
    }

    /**
     * These parameter numbers come from SE955Util constants rather than literals; getSingleParam
     * and setSingleParam send only the low byte of each.
     */
    public boolean isChinese2of5Enable() {
        int ret = getSingleParam(SE955Util.CHINESE_2_OF_5);
        Log.d(TAG, "Chinese 2 of 5 ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setChinese2of5Enable() {
        Log.d(TAG, "set Chinese 2 of 5 enable ");
        return setSingleParam(SE955Util.CHINESE_2_OF_5, 1);
    }

    public int setChinese2of5Disable() {
        Log.d(TAG, "set Chinese 2 of 5 disable ");
        return setSingleParam(SE955Util.CHINESE_2_OF_5, 0);
    }

    public boolean isGS1DataBarEnable() {
        int ret = getSingleParam(SE955Util.GS1_DATABAR);
        Log.d(TAG, "GS1 DataBar ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setGS1DataBarEnable() {
        Log.d(TAG, "set GS1 DataBar enable ");
        return setSingleParam(SE955Util.GS1_DATABAR, 1);
    }

    public int setGS1DataBarDisable() {
        Log.d(TAG, "set GS1 DataBar disable ");
        return setSingleParam(SE955Util.GS1_DATABAR, 0);
    }

    public boolean isGS1DataBarLimitedEnable() {
        int ret = getSingleParam(SE955Util.GS1_DATABAR_LIMITED);
        Log.d(TAG, "GS1 DataBar Limited ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setGS1DataBarLimitedEnable() {
        Log.d(TAG, "set GS1 DataBar Limited enable ");
        return setSingleParam(SE955Util.GS1_DATABAR_LIMITED, 1);
    }

    public int setGS1DataBarLimitedDisable() {
        Log.d(TAG, "set GS1 DataBar Limited disable ");
        return setSingleParam(SE955Util.GS1_DATABAR_LIMITED, 0);
    }

    /**
     * Returns false both when the engine reports 0 and when no valid reply arrives; to tell these
     * apart, call getSingleParam directly and check for -1.
     */
    public boolean isGS1DataBarExpandedEnable() {
        int ret = getSingleParam(SE955Util.GS1_DATABAR_EXPANDED);
        Log.d(TAG, "GS1 DataBar Expanded ret: " + ret);
        return (ret == 1) ? true : false;
    }

    public int setGS1DataBarExpandedEnable() {
        Log.d(TAG, "set GS1 DataBar Expanded enable ");
        return setSingleParam(SE955Util.GS1_DATABAR_EXPANDED, 1);
    }

    public int setGS1DataBarExpandedDisable() {
        Log.d(TAG, "set GS1 DataBar Expanded disable ");
        return setSingleParam(SE955Util.GS1_DATABAR_EXPANDED, 0);
    }
}
