/*
 * Drives a barcode scan engine that talks over a tty serial line and is powered, triggered and
 * flow-controlled through pins of a misc GPIO device. open() enables the device: it opens the misc
 * device, raises the power pins, and probes which tty speed the engine answers at, leaving the tty
 * open at that speed. Every write is wrapped in a hand-made RTS/CTS handshake on pins 6 and 7.
 * Commands are framed by EM1350Util and acknowledged with opcode 208. Parameter changes from
 * setSingleParameter and setDoubleParameter are only queued; writeCmdToRom later applies them and
 * reports each result through notifyParamSetComplete. The misc device must be opened before any
 * pin call and closed after the last one.
 */
package com.cydaza.scan.dev.zebra;

import android.content.Context;
import android.os.SystemProperties;

import com.cydaza.OdmUtil;
import com.cydaza.misc.MiscDevice;
import com.cydaza.scan.Log;
import com.cydaza.scan.ScanConstants;
import com.cydaza.scan.dev.TtyScanDev;
import com.cydaza.se955.EM1350Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * mTtyDev and mMiscDevice are not declared here, so they are inherited fields, and the protected
 * overrides below are the hooks the base class calls for reading, writing, triggering and applying
 * queued parameters.
 */
public class EM1350ScanDev_V20 extends TtyScanDev {

    private static final String TAG = "EM1350ScanDev_V20";
    /**
     * When true, each command helper logs its opcode and each getter logs its result; the Log.e
     * calls for invalid arguments run either way.
     */
    private static final boolean DEBUG = true;
    
    /**
     * Set by a successful power-up followed by a successful baud-rate probe. deviceDisable clears
     * it only when powerDown succeeds. While it is false, setSingleParameter and
     * setDoubleParameter refuse with -1.
     */
    private boolean mEnabled = false;
    /**
     * Set only when ttyOpen returns a positive descriptor, and cleared by deviceClose; isOpened
     * reports it.
     */
    private boolean mOpened = false;
    /**
     * Last blocking mode passed to deviceOpen; the overloads that omit it reuse this value.
     */
    private boolean mReadBlock = false;
    /**
     * Never changed in this class, so ttyInit always receives false here, while deviceWrite
     * performs the RTS/CTS exchange itself through pins 6 and 7.
     */
    private boolean mCtsRtsFlowCtrl = false;
    
    //scan engine baud rates
    public static final int B1200 = 1200;
    public static final int B2400 = 2400;
    public static final int B4800 = 4800;
    public static final int B9600 = 9600;
    public static final int B19200 = 19200;
    public static final int B38400 = 38400;
    /**
     * convertRate maps no engine code to 57600 or 115200, so checkBaudRate can never settle on
     * either speed.
     */
    public static final int B57600 = 57600;
    public static final int B115200 = 115200;
    /**speed of this engine */
    private int mBaudRate = -1;
    /** The engine's decode format (parameter 238): 0 raw data, 1 DECODE_DATA packets. */
    private int mDecodeFormat = 0;

    /***** scan engine baudrate sysprop. *****/
    private static final String PERSIST_EM1350_BAUDRATE = "persist.sys.data.scan.em1350";
    /**
     * Reported to the base class by getDelayStartDecodeTime, and also used as the pause after the
     * single zero byte in sendFactoryDefaultCmd.
     */
    private static final int DELAY_START_DECODE_TIME = 200;
    
    /**
     * Returned by getXmlMarking.
     */
    private static final String EM1350_XML_MARKING = "em1350";
    
    /** The parameter serial number queue **/
    private ArrayList<Integer> mNumList = new ArrayList<Integer>();

    /** The parameter value queue **/
    private ArrayList<Integer> mValueList = new ArrayList<Integer>();
    /**
     * Queue of two-byte-number parameter writes, each a map with keys num1, num2 and value,
     * consumed head-first by writeCmdToRom. The single-number queues mNumList and mValueList just
     * above are parallel: entries are added and removed in both together, so equal indexes always
     * belong to the same request.
     */
    private ArrayList<Map<String, Integer>> mDoubleNumList = new ArrayList<Map<String, Integer>>();

    /** waitting time for Setting delay between two commands */
    private static final int time_tdbt = 1;
    /** The delay required after all configurations */
    private static final int general_tf = 1;
    /** The delay required after each re configuration */
    private static final int general_tr = 1;
    /** RTS set time */
    private static final int serial_io_trlcl = 25;
    /**
     * Delay after clearRts raises RTS. serial_io_trlcl serves twice: as the settle time after
     * setRts lowers RTS, and as the gap between CTS polls in deviceWrite (milliseconds, as passed
     * to delayms).
     */
    private static final int serial_io_trhrh = 1;
    private static final int io_tvlvl = 120;
    /** Trigger configuration value */
    private static final int trigger_tglwl = 10;
    private static final int trigger_tghtw = 30;
    private static final int trigger_tdbt = 1;
    /** power on delay */
    private static final int powerup_tehpm = 10;
    /** buzzer */
    private static final int beeper_fblht = 1220;
    private static final int beeper_tbtw = 120;
    /** wake up */
    private static final int wakeup_taldl = 8;
    private static final int wakeup_tdlgl = 10;

    /**
     * Pause between the repeated baud-rate reads at one candidate speed in checkBaudRate.
     */
    private static final int HW_INIT_MILLIS = 100;
    private static final int RS232_PD_INIT_MILLIS = 10;
    private static final int RS232_PD_CLOSE_MILLIS = 10;

    /**
     * Only binds the misc GPIO device that carries the power, trigger, RTS and CTS pins; the tty
     * named by ttyName is opened later by deviceOpen.
     */
    public EM1350ScanDev_V20(Context context, String ttyName) {
        super(context, ttyName);

        mMiscDevice = new MiscDevice("/dev/SE955_MISC", 163);
    }

    /**
     * Matches the 258-byte receive buffers that checkBaudRate, sendRequestCmd and sendAckCmd
     * allocate.
     */
    @Override
    protected int getMaxPacketLength() {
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
     * Opens the misc device on every call, but powers up and probes the baud rate only when not
     * already enabled. If the probe finds no speed, the method returns false even though powerUp
     * has already raised the pins. The result is the new mEnabled. Because powerUp's result is
     * stored before the probe, a failed pin write still runs the probe but leaves the device
     * disabled.
     */
    public boolean deviceEnable() {

        int ret = 0;
        //Open misc device, call openMiscDevice() before all the operations with itp gpio pins 
        ret = mMiscDevice.openMiscDevice();
        // Without the misc device no pin can be driven, so enabling stops here and the engine is
        // not powered.
        if (ret < 0) {
            Log.d(TAG, "Open Misc Device failed .");
            mEnabled = false;
            return mEnabled;
        }

        if (!mEnabled) {
            mEnabled = powerUp();

            // Make sure speed is right
            mBaudRate = checkBaudRate();
            // checkBaudRate returns with the tty open at the speed it found, so commands can be
            // sent straight away; -1 means no candidate speed got a matching reply.
            if(mBaudRate < 0) {
                mEnabled = false;
                Log.d(TAG, "get no valid baudrate, baudRate = " + mBaudRate);
                return mEnabled;
            }
        }

        if (mEnabled) {
            // current it's needless.
            configParameters();
        }
        return mEnabled;
    }

    private void configParameters() {
    }

    /**
     * When enabled, it powers down and returns powerDown's result; when already disabled, it
     * returns true. In both paths the misc device is closed, and deviceEnable or wakeUp reopens it
     * before touching pins again.
     */
    public boolean deviceDisable() {

        boolean ret = false;
        if (mEnabled) {
            ret = powerDown();
            // A failed pin write keeps mEnabled true, so a later deviceDisable tries powerDown
            // again instead of taking the already-disabled path.
            mEnabled = !ret;
            mMiscDevice.closeMiscDevice();
            return ret;
        }
        //Close misc device,call closeMiscDevice() after all operations with misc driver
        mMiscDevice.closeMiscDevice();
        return true;
    }

    /**
     * Open the scanner engine
     * 
     * @param rate baud rate of the tty
     * @param readblock True: Use the blocking read, False: Use non-blocking read
     * @return the tty file descriptor, or a non-positive value if opening failed
    */
    public int deviceOpen(int rate, boolean readblock) {
        // If the tty is already open with the same speed and blocking mode, the current descriptor
        // is returned and nothing is reopened. Any difference means a close and reopen, because
        // ttyInit is only applied right after ttyOpen.
        int fd = -1;

        //checking out the curent state
        if (mBaudRate == rate && mReadBlock == readblock && isOpened()) {
            return mTtyDev.getFd();
        }
        if (isOpened()) {
            closeIfOpen();
        }

        //setting param
        if (mBaudRate != rate) {
            // The requested speed and mode are stored before the open is tried, so if ttyOpen
            // fails the overloads without arguments retry with these values.
            mBaudRate = rate;
        }
        if (mReadBlock != readblock) {
            mReadBlock = readblock;
        }

        //doing open action
        fd = mTtyDev.ttyOpen();
        // A descriptor of 0 counts as failure here, as do negative values. Only on success is the
        // line configured with the speed, blocking mode and mCtsRtsFlowCtrl, and the device marked
        // open.
        if (fd > 0) {
            mTtyDev.ttyInit(rate, 8, 1, 0, readblock, mCtsRtsFlowCtrl);
            mOpened = true;
        }
        return fd;
    }

    /**
     * Each overload fills the missing argument from the stored mBaudRate or mReadBlock, which keep
     * whatever the last deviceOpen or checkBaudRate left in them.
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
     * The read overloads go straight to the tty; sendRequestCmd, sendAckCmd and sendNeedAckCmd
     * treat a count above 0 as a reply.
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

    public int deviceWrite(byte[] data) {
        return deviceWrite(data, 0, data.length);
    }

    public int deviceWrite(byte[] data, int dataLen) {
        return deviceWrite(data, 0, dataLen);
    }

    /**
     * Lowers RTS, then polls CTS up to three times, waiting serial_io_trlcl after each miss, and
     * writes as soon as CTS reads ready. If CTS never becomes ready, nothing is written and -1 is
     * returned; sendACK then reports -1. Worst case timing is 25 ms after RTS, three 25 ms waits,
     * and 1 ms after release, about 101 ms.
     */
    @Override
    protected int deviceWrite(byte[] data, int offset, int dataLen) {
        int ret = -1;

        // RTS on pin 6 is active-low: setRts drives it low, clearRts drives it high, and powerUp
        // leaves it high.
        setRts();

        for (int i = 0; i < 3; i++) {
            if (isCtsReady()) {
                ret = mTtyDev.ttyWrite(data, offset, dataLen);
                break;
            }
            OdmUtil.delayms(serial_io_trlcl);
        }

        // RTS is released whether or not the data went out, so a missed CTS never leaves the
        // request line asserted.
        clearRts();

        return ret;
    }

    public int getCurrentBaudRate() {
        return mBaudRate;
    }

    /**
     * Changes only the host tty speed; the engine's own speed parameter is changed separately
     * through setBaudRate. Returns true when the reopen yields a positive descriptor.
     */
    public boolean setSerialRate(int rate) {
        boolean ret = false;

        // Closing first bypasses deviceOpen's early return, so the tty is reopened and
        // reinitialised even when the speed has not changed.
        closeIfOpen();
        int fd = deviceOpen(rate);
        ret = (fd > 0);

        return ret;
    }
    
    /** Map the engine's baud rate code to the tty baud rate */
    public int convertRate(int EM1350BaudRate) {
        // Maps engine speed codes 3 to 8 onto 1200 through 38400; for example a reply of 6 gives
        // B9600. Any other code, including the -1 that getSingleParam returns on failure and the
        // codes 1 and 2 that setBaudRate accepts, maps to -1.
        switch(EM1350BaudRate) {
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
     * Finds the tty speed at which the engine answers a read of parameter 156 with the code for
     * that same speed. It first tries the speed stored in the persist property and writes it back
     * on success. Otherwise it tries a fixed list. A speed found in the second step is returned
     * but not stored in the property.
     */
    public int checkBaudRate() {
        // Fallback candidates in the order they are tried: 9600, then 38400, then 19200.
        int[] baudRate = new int[] {B9600, B38400, B19200};
        int deviceBaudRate = -1;
        byte[] readBuf = new byte[258];
        
        // 0.get rate from system properties
        int EM1350BaudRate = SystemProperties.getInt(PERSIST_EM1350_BAUDRATE, B9600);
        
        // 1.check if system property's rate is correct
        closeIfOpen();
        // The open result is not checked, because a failed exchange makes getBaudRate return -1,
        // convertRate(-1) is -1, and that can never equal a positive speed. With the default
        // property, the engine is asked at 9600; a reply of code 6 converts to 9600, matches, and
        // the property is rewritten to "9600".
        deviceOpen(EM1350BaudRate);
        int EM1350Rate = getBaudRate();
        if(EM1350BaudRate == convertRate(EM1350Rate)) {
            SystemProperties.set(PERSIST_EM1350_BAUDRATE, String.valueOf(EM1350BaudRate));
            return EM1350BaudRate;
        }
        
        // 2.property's rate isn't correct, check default rates.
        for (int i = 0; i < baudRate.length; i++) {
            // The tty is closed before each candidate so deviceOpen reinitialises it at the new
            // speed instead of returning early.
            closeIfOpen();
            if (deviceOpen(baudRate[i]) > 0) {
                // Up to four reads at each speed, with HW_INIT_MILLIS between misses. Each read
                // already waits 100 ms for its reply plus the RTS/CTS delays in deviceWrite, so
                // one failing candidate costs roughly a second.
                for(int j = 0; j < 4; j++) {
                    int rate = getBaudRate();
                    if(baudRate[i] == convertRate(rate)) {
                        deviceBaudRate = baudRate[i];
                        break;
                    }
                    
                    OdmUtil.delayms(HW_INIT_MILLIS);
                }
                // The tty is closed even after a match. The check below then reopens it at the
                // matched speed, so the method ends with the tty open only when a speed was found.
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
     * Raises pins 2, 4, 5 and 6 first, then pin 1 and pin 0. Pin 4 high is the released trigger
     * (see doHwTriggerUp) and pin 6 high is released RTS, so the engine comes up idle. Success
     * depends only on pin 1's write returning 0; the other pin results are ignored.
     */
    private boolean powerUp() {
        int ret = 0;

        //defaul set all the gpio digital count to be high
        mMiscDevice.setPinHigh(2);
        mMiscDevice.setPinHigh(4);
        mMiscDevice.setPinHigh(5);
        mMiscDevice.setPinHigh(6);
 
        ret = mMiscDevice.setPinHigh(1);
        mMiscDevice.setPinHigh(0);

        // powerup_tehpm gives the engine time after power is applied before the first command or
        // baud probe reaches it.
        OdmUtil.delayms(powerup_tehpm);
        // a decode format set by setDecodeFormat is temporary and does not outlast the power
        mDecodeFormat = 0;

        return ret == 0;
    }

    /**
     * Reverses powerUp: pin 1 and pin 0 go low first, then RTS, pin 2, trigger and pin 5, followed
     * by the same settle delay. As in powerUp, only pin 1's write decides the result.
     */
    private boolean powerDown() {
        int ret = 0;

        ret = mMiscDevice.setPinLow(1);
        mMiscDevice.setPinLow(0);

        mMiscDevice.setPinLow(6);
        mMiscDevice.setPinLow(2);
        mMiscDevice.setPinLow(4);
        mMiscDevice.setPinLow(5);
        
        OdmUtil.delayms(powerup_tehpm);
        return ret == 0;
    }

    /**
     * The hardware trigger on pin 4 is active-low: pressing drives it low and doHwTriggerUp
     * returns it high.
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
     * Queues a permanent write for writeCmdToRom instead of sending it, then starts the base
     * class's write-command thread. The return value 0 means queued, not written, and -1 means the
     * device is not enabled. The outcome of the actual write arrives later through
     * notifyParamSetComplete.
     */
    @Override
    public int setSingleParameter(int paramNum, int paramVal) {
        int FLAG = 65535;
        if (!mEnabled) {
            return -1;
        }
        // Parameter number 65535 is turned into the -1/-1 marker that writeCmdToRom treats as a
        // factory reset, and paramVal is discarded in that case.
        if (paramNum != FLAG) {
            mNumList.add(paramNum);
            mValueList.add(paramVal);
        }else{
            // -1/-1 marks a factory reset request
            mNumList.add(-1);
            mValueList.add(-1);
        }
        startWriteCmdThread();
        return 0;
    }

    /**
     * Same queuing as setSingleParameter for a parameter numbered by two bytes. When the write is
     * applied, its result is reported under paramNum2.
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
     * Parsing follows the decode format the engine was last told to use. With format 1, only
     * DECODE_DATA packets are parsed through EM1350Util. With format 0, only reads whose opcode
     * reads as 0x00 are returned whole as ASCII. Every other combination returns null, so a packet
     * of the wrong kind is not delivered as a barcode.
     */
    @Override
    protected String getBarcodeData(byte[] readBuf, int readRet) {
        String snStr = null;

        int opcode = EM1350Util.getPacketOpcode(readBuf, readRet);
        if (mDecodeFormat == 1 && opcode == EM1350Util.DECODE_DATA) {
            snStr = EM1350Util.parseDecodeData(readBuf, readRet);
        }else if(mDecodeFormat == 0 && opcode == 0x00){
            snStr = OdmUtil.bytesToAscii(readBuf, 0, readRet);
        }
        return snStr;
    }

    /**
     * Unlike getBarcodeData, this ignores mDecodeFormat: only a 0x00 opcode yields a copy of the
     * first readRet bytes. It returns null for other opcodes or an empty read.
     */
    @Override
    protected byte[] getBarcodeRawByte(byte[] readBuf, int readRet) {
        int opcode = EM1350Util.getPacketOpcode(readBuf, readRet);
        if (opcode == 0x00) {
            int dataLen = readRet;
            if (dataLen <= 0) {
                return null;
            }
            byte[] rawByte = new byte[dataLen];
            System.arraycopy(readBuf, 0, rawByte, 0, dataLen);
            return rawByte;
        }
        return null;
    }

    /**
     * Enabling also leaves the tty open through checkBaudRate, so no separate deviceOpen is needed
     * after open().
     */
    @Override
    public boolean open() {
        return deviceEnable();
    }

    /**
     * Closes the tty before removing power, and returns true whatever deviceClose and
     * deviceDisable report.
     */
    @Override
    public boolean close() {
        deviceClose();
        deviceDisable();
        return true;
    }

    /**
     * Identical to close, so wakeUp has to restore both power and the tty.
     */
    @Override
    public void sleep() {
        deviceClose();
        deviceDisable();
    }

    /**
     * Reopens the misc device and powers up only if not enabled, then reopens the tty with the
     * stored speed and blocking mode. Unlike deviceEnable, it does not probe the baud rate, so it
     * relies on mBaudRate from the last probe.
     */
    @Override
    public void wakeUp() {
        //Open misc device, call openMiscDevice() before all the operations with itp gpio pins
        int ret = mMiscDevice.openMiscDevice();
        if (ret < 0) {
            Log.d(TAG, "Open Misc Device failed .");
            mEnabled = false;
            return;
        }
        if (!mEnabled) {
            mEnabled = powerUp();
        }

        // The open result is ignored; if the tty fails to open, mOpened stays false and the next
        // deviceOpen with any arguments will retry.
        deviceOpen();

    }

    /**
     * The delay after lowering RTS gives the engine serial_io_trlcl milliseconds to raise CTS
     * before deviceWrite's first poll.
     */
    private void setRts() {
        mMiscDevice.setPinLow(6);
        OdmUtil.delayms(serial_io_trlcl);
        return;
    }

    public void clearRts() {
        mMiscDevice.setPinHigh(6);
        OdmUtil.delayms(serial_io_trhrh);
        return;
    }

    /**
     * CTS on pin 7 is read active-low: a state of 0 means the engine is ready to receive.
     */
    public boolean isCtsReady() {
        int ret = mMiscDevice.getPinState(7);
        return 0 == ret;
    }

    /**
     * Pin 3 is read the same way: a state of 0 counts as a beep request from the engine.
     */
    public boolean isBeeperRequest() {
        int ret = mMiscDevice.getPinState(3);
        return 0 == ret;
    }

    public boolean isLowPwrMode() {
        // not used for EM1350.
        return false;
    }
        
    /**
     * Issue command to scan engine and read its reply.
     * @param cmd command opcode
     * @param status command status byte
     * @param data command data, may be null
     * @param ackWaitMillis time to wait before reading the reply
     * @return the reply bytes, or null if nothing was read
     */
    public byte[] sendRequestCmd(int cmd, int status, byte[] data, int ackWaitMillis) {
        // Pending input is discarded first, so the single read after ackWaitMillis returns this
        // command's reply and not an older packet. The framing argument 4 is the same one every
        // command builder in this class passes to getCmdPacket. The reply is copied into an array
        // trimmed to the bytes actually read.
        int readRet = 0;
        byte[] cmdPacket = null;
        byte[] readBuf = null;
        byte[] dataBuf = null;

        cleanReadCache();

        //Send out the cmd
        cmdPacket = EM1350Util.getCmdPacket(cmd, 4, status, data);
        if(DEBUG) {
            Log.d(TAG, "send cmd " + EM1350Util.getOpcodeString(cmd));
        }
        
        deviceWrite(cmdPacket);
        OdmUtil.delayms(ackWaitMillis);
        readBuf = new byte[258];
        readRet = deviceRead(readBuf);
        if(readRet > 0) {
            dataBuf = new byte[readRet];
            System.arraycopy(readBuf, 0, dataBuf, 0, readRet);
        }
        return dataBuf;
    }
    
    /**
     * Sends two prebuilt packets through sendAckCmd, 100 ms apart. The first reply is only logged;
     * the second reply, read as ASCII, is the returned name. The method returns null when the
     * second exchange reads nothing.
     */
    public String getScannerName() {
        String scannerType = null;
        
        int readRet = 0;
        byte[] cmdData1 = {(byte) 0x0a, (byte) 0x80, (byte) 0x04, (byte) 0x00, (byte) 0x00,
                (byte) 0x06, (byte) 0x20, (byte) 0x00, (byte) 0x00, (byte) 0xff, (byte) 0xfe,
                (byte) 0x4d };
        byte[] cmdData2 = {(byte) 0x0a, (byte) 0x80, (byte) 0x04, (byte) 0x00, (byte) 0x00,
                (byte) 0x06, (byte) 0x02, (byte) 0x00, (byte) 0x02, (byte) 0x15, (byte) 0xff,
                (byte) 0x53 };
        byte[] retData1 = null, retData2 = null;
        
        retData1 = sendAckCmd(cmdData1);
        Log.d(TAG, "getScannerName ret1=(hex) " + OdmUtil.bytesToHexString(retData1));
        if(retData1 != null)
            Log.d(TAG, "getScannerName ret1=(Ascii) " + OdmUtil.bytesToAscii(retData1));
        
        OdmUtil.delayms(100);

        retData2 = sendAckCmd(cmdData2);
        Log.d(TAG, "getScannerName ret2=(hex) " + OdmUtil.bytesToHexString(retData2));
        if(retData2 != null)
            Log.d(TAG, "getScannerName ret2=(Ascii) " + OdmUtil.bytesToAscii(retData2));
        
        if(retData2 != null) {
            scannerType = OdmUtil.bytesToAscii(retData2);
        }
        Log.d(TAG, "scannerType = " + scannerType);
        
        return scannerType;
    }

    /**
     * Writes already-framed bytes as they are, without the zero byte sendNeedAckCmd sends first.
     * After 100 ms it makes up to three reads and keeps the first one that returns data. It
     * returns that data trimmed to length, or null.
     */
    public byte[] sendAckCmd(byte[] data) {
        int readRet = 0;
        byte[] readBuf = null;
        byte[] dataBuf = null;

        cleanReadCache();

        Log.d(TAG, "sendAckCmd data = " + OdmUtil.bytesToHexString(data));
        deviceWrite(data);
        
        OdmUtil.delayms(100);
        
        readBuf = new byte[258];
        for(int i = 0; i < 3; i++) { 
            readRet = deviceRead(readBuf);
            if(readRet > 0) {
                break;
            }
        }
        
        if(readRet > 0) {
            dataBuf = new byte[readRet];
            System.arraycopy(readBuf, 0, dataBuf, 0, readRet);
        }
        return dataBuf;
    }
    
    /**
     * Applies at most one single-number entry and one double-number entry per call, each taken
     * from the head of its queue. stopReadThread is called before every engine exchange, so this
     * method's own ack reads do not run alongside the read thread.
     */
    @Override
    protected void writeCmdToRom() {
        int num = -2;
        int value = -2;
        if (mNumList.size() > 0) {
            num = mNumList.get(0);
            value = mValueList.get(0);
        }
        // -2 is the empty-queue value set above, and -1/-1 is the factory-reset marker. For
        // example, setSingleParameter(65535, 1) takes the reset branch. setSingleParameter(136,
        // 50) instead calls setSingleParamPermanent(136, 50) and then reports its result under
        // 136.
        if (num == -1 && value == -1) {
            Log.d(TAG, "send factory reset cmd .");
            stopReadThread();
            sendFactoryDefaultCmd();
            // Entries are removed only after the exchange, and from both parallel lists together,
            // so a failed write is still dropped from the queue.
            mNumList.remove(0);
            mValueList.remove(0);
        } else if (num != -2 && value != -2) {
            Log.d(TAG, "write cmd to rom , num = " + num + " value = " + value);
            stopReadThread();
            notifyParamSetComplete(setSingleParamPermanent(num, value), num);
            mNumList.remove(0);
            mValueList.remove(0);
        }

        Map<String, Integer> map = null;
        // The double queue is checked even when a single entry was just handled, so one call can
        // make two engine exchanges.
        if (mDoubleNumList.size() > 0) {
            map = mDoubleNumList.get(0);
        }
        if (map != null) {
            stopReadThread();
            int num1 = map.get("num1");
            int num2 = map.get("num2");
            int val = map.get("value");
            if (DEBUG) {
                Log.d(TAG, "write double num cmd, num1 = " + num1 + " num2 = " + num2 + " value = " + val);
            }
            // The completion carries num2, the second byte of the parameter number, as its
            // identifier.
            notifyParamSetComplete(setDoubleParamPermanent(num1, num2, val), num2);
            mDoubleNumList.remove(0);

        }

    }   

    /**
     * Sends a single zero byte, waits DELAY_START_DECODE_TIME, then sends a prebuilt
     * default-restore packet and reads a 6-byte reply after 800 ms. Success requires opcode 208,
     * the acknowledgement opcode sendACK also sends. On success mDecodeFormat returns to 0 to
     * match getBarcodeData's default parsing, and both outcomes are reported under number 255.
     */
    public int sendFactoryDefaultCmd() {
        byte[] dataZero = new byte[] { 0 };
        deviceWrite(dataZero);
        OdmUtil.delayms(DELAY_START_DECODE_TIME);
        
        int readRet = 0;
        //restore default setting of EM1350
        byte[] cmdPacket = { 0x04, (byte) 0xc8, 0x04, 0x00, (byte) 0xff, 0x30 };
        // Input is cleared after the zero byte and its wait, so anything the engine sent back in
        // the meantime cannot be mistaken for the acknowledgement.
        cleanReadCache();
        deviceWrite(cmdPacket);

        OdmUtil.delayms(800);
        byte[] cmdAck = new byte[6];
        readRet = deviceRead(cmdAck);
        if (readRet > 0 && EM1350Util.getPacketOpcode(cmdAck) == 208) {
            Log.d(TAG, "Send Factory Default Cmd , Success , readRet =" + readRet);
            mDecodeFormat = 0;
            notifyParamSetComplete(0, 255);
            return 0;
        }
        else {
            Log.d(TAG, "Send Factory Default Cmd , Failed , readRet =" + readRet);
            notifyParamSetComplete(-1, 255);
            return -1;
        }
    }

    /**
     * The common path for settings and action commands: a zero byte, 20 ms, clear input, send the
     * framed packet, wait ackWaitMillis, then one read of up to 6 bytes. The method returns 0 only
     * when data came back with opcode 208. A valid reply with any other opcode, or no reply, gives
     * -1. For example, setSingleParam(128, 1) sends data {0xff, 128, 1} with status 0 and a 100 ms
     * wait.
     */
    public int sendNeedAckCmd(int cmd, int status, byte[] data, int ackWaitMillis) {
        int readRet = 0;

        byte[] dataZero = new byte[] { 0 };
        deviceWrite(dataZero);
        OdmUtil.delayms(20);
        cleanReadCache();

        byte[] cmdPacket = EM1350Util.getCmdPacket(cmd, 4, status, data);
        if(DEBUG) {
            Log.d(TAG, "send cmd " + EM1350Util.getOpcodeString(cmd));
        }
        deviceWrite(cmdPacket);
        OdmUtil.delayms(ackWaitMillis);
        byte[] cmdAck = new byte[6];
        readRet = deviceRead(cmdAck);
        // Only the opcode is checked; the rest of the 6 bytes is not compared against the command
        // that was sent.
        if (readRet > 0 && EM1350Util.getPacketOpcode(cmdAck) == 208) {
            Log.d(TAG, "Send Cmd Success , ret = " + readRet);
            return 0;
        }
        else {
            Log.d(TAG, "Send Cmd Failed , ret = " + readRet);
            return -1;
        }
    }

    /*
     * Read the value of a parameter
     */
    public byte[] getParam(byte[] paramNumData, int ackWaitMillis) {
        // Requests with opcode 199 and returns the raw reply unparsed, or null when nothing was
        // read within ackWaitMillis.
        return sendRequestCmd(199, 0, paramNumData, ackWaitMillis);
    }

    /*
     * Read the value of a parameter
     */
    public byte[] getParam(byte[] paramNumData) {
        // Overloads without a wait use 100 ms.
        return getParam(paramNumData, 100);
    }

    /**
     * Read the value of a parameter
     */
    public byte[] getParam(int paramNum, int ackWaitMillis) {
        byte[] paramNumData = new byte[1];
        // Only the low 8 bits are sent, so a number above 255 wraps; for example 256 would be
        // requested as 0.
        paramNumData[0] = (byte) paramNum;
        return getParam(paramNumData, ackWaitMillis);
    }

    /** Read the value of a parameter */
    public byte[] getParam(int paramNum) {
        return getParam(paramNum, 100);
    }

    /** Read the value of a parameter */
    public int getSingleParam(int paramNum) {
        // A reply counts only if it is a valid packet with opcode 198 and byte 5 echoes the
        // requested number; byte 6 is then read unsigned, giving 0 to 255. Every failure returns
        // -1, which cannot be confused with a real value. For example, asking for 156 and getting
        // back 156 in byte 5 and 6 in byte 6 returns 6.
        int value = -1;
        byte[] paramData = null;
        paramData = getParam(paramNum, 100);
        if (paramData != null) {
            if (EM1350Util.isValidPacket(paramData) && EM1350Util.getPacketOpcode(paramData) == 198) {
                // Casting paramNum to byte makes the echo comparison work for numbers above 127,
                // such as 156 or 238, whose reply byte is negative as a Java byte.
                if (paramData[5] == (byte) paramNum) {
                    value = paramData[6] & 0xFF;
                }
            }
        }
        return value;
    }

    /** Read the value of a double byte parameter */
    public int getSingleParam(byte[] paramNumData) {
        // For two-byte numbers, bytes 5 and 6 must echo both number bytes and byte 7 holds the
        // value, so paramNumData needs at least two elements.
        int value = -1;
        byte[] paramData = null;
        paramData = getParam(paramNumData, 100);
        if (paramData != null) {
            if (EM1350Util.isValidPacket(paramData) && EM1350Util.getPacketOpcode(paramData) == 198) {
                if (paramData[5] == paramNumData[0] && paramData[6] == paramNumData[1]) {
                    value = paramData[7] & 0xFF;
                }
            }
        }
        return value;
    }

    /** Set the value of a parameter and make it permanent */
    public int setSingleParamPermanent(int paramNum, int value) {
        // Status 8 with a 200 ms wait is what separates this permanent write from setSingleParam,
        // which sends the same three-byte data with status 0 and waits 100 ms. Number and value
        // are each cut to one byte.
        byte[] data = new byte[] { (byte) 0xff, (byte) paramNum, (byte) value };

        return sendNeedAckCmd(198, 8, data, 200);
    }

    /** Set the value of a parameter with two digital */
    public int setDoubleParamPermanent(int paramNum1, int paramNum2, int value) {
        // The two-byte-number form of setSingleParamPermanent: same status 8 and 200 ms wait, with
        // both number bytes placed between the leading 0xff and the value.
        byte[] data = new byte[] { (byte) 0xff, (byte) paramNum1, (byte) paramNum2, (byte) value };

        return sendNeedAckCmd(198, 8, data, 200);
    }

    /** Set the value of a parameter,not permanent */
    public int setSingleParam(int paramNum, int value) {
        byte[] data = new byte[] { (byte) 0xff, (byte) paramNum, (byte) value };

        return sendNeedAckCmd(198, 0, data, 100);
    }

    /** Set the value of two digitals */
    public int setDoubleParam(int paramNum1, int paramNum2, int value) {
        byte[] data = new byte[] { (byte) 0xff, (byte) paramNum1, (byte) paramNum2, (byte) value };

        return sendNeedAckCmd(198, 0, data, 100);
    }

    /** Set the value of a parameter and make it permanent */
    public int setSinglePermanentParam(byte[] paramNumData) {
        // Sends the caller's bytes unchanged, so the caller must supply the complete data,
        // including the leading 0xff byte that the other setters add themselves.
        return sendNeedAckCmd(198, 8, paramNumData, 100);
    }

    /** Set the value of a multi-byte parameter, not permanent */
    public int setSingleParam(byte[] paramNumData, int value) {
        // Builds 0xff, then the number bytes, then the value byte. For example {0x10, 0x20} with
        // value 1 gives {0xff, 0x10, 0x20, 0x01}. An empty array gives {0xff, value}.
        byte[] data = null;
        int len = 2 + paramNumData.length;
        data = new byte[len];
        data[0] = (byte) 0xff;

        if (paramNumData.length > 0) {
            System.arraycopy(paramNumData, 0, data, 1, paramNumData.length);
        }
        data[len - 1] = (byte) value;

        return sendNeedAckCmd(198, 0, data, 100);
    }

    /**
     * Read all the values of parameters
     * 
     * <p>
     * <strong>Note:</strong> It will take a long time to get all the values of parameters
     */
    public byte[] getAllParam() {
        if (DEBUG) {
            Log.d(TAG, "getAllParam");
        }
        // Waits 300 ms for parameter 254 but still makes a single read into a 258-byte buffer, so
        // only what arrived by then is returned.
        return getParam(254, 300);
    }

    /** Buzzer sounds */
    public int setBeepCode(int beepCode) {
        if (DEBUG) {
            Log.d(TAG, "setBeepCode to: " + beepCode);
        }
        // Only the low byte of beepCode is sent, with opcode 230.
        byte[] data = new byte[] { (byte) beepCode };
        return sendNeedAckCmd(230, 0, data, 100);
    }

    /** Disable Beep */
    public int disableBeep() {
        if (DEBUG) {
            Log.d(TAG, "disableBeep");
        }

        // parameter 0x38, beep after good decode, set to 0
        return sendNeedAckCmd(198, 0, new byte[] { (byte) 0xff, 0x38, 0x00 }, 100);
    }

    /**
     * Get current power mode. Recommended time-out setting 100 ms.
     * 
     * @return Returns the power mode or negative number if failed
     */
    public int getPowerMode() {
        int powerMode = getSingleParam(128);
        if (DEBUG) {
            Log.d(TAG, "getPowerMode ret: " + powerMode);
        }
        return powerMode;
    }

    /**
     * Set power mode. Recommended time-out setting 100 ms.
     * 
     * <p>
     * <strong>Note:</strong> Valid power mode: 0 or 1
     * 
     * @param powerMode Power Mode
     * @return Returns 0 if the mode is set or negative number if failed
     */
    public int setPowerMode(int powerMode) {
        if (DEBUG) {
            Log.d(TAG, "setPowerMode to: " + powerMode);
        }
        if (powerMode == 0 || powerMode == 1) {
            return setSingleParam(128, powerMode);
        }
        else {
            Log.e(TAG, "Invalid powerMode : " + powerMode);
            return -1;
        }
    }

    /**
     * Get current trigger mode. Recommended time-out setting 100 ms.
     * 
     * @return Returns the trigger mode or negative number if failed
     */
    public int getTriggerMode() {
        int triggerMode = getSingleParam(138);
        if (DEBUG) {
            Log.d(TAG, "getTriggerMode ret: " + triggerMode);
        }
        return triggerMode;
    }

    /**
     * Set trigger mode. Recommended time-out setting 100 ms.
     * 
     * <p>
     * <strong>Note:</strong> Valid trigger mode: 0, 2, 4, 7 or 8
     * 
     * @param triggerMode
     * @return Returns 0 if the mode is set or negative number if failed
     */
    public int setTriggerMode(int triggerMode) {
        if (DEBUG) {
            Log.d(TAG, "setTriggerMode to: " + triggerMode);
        }
        if (triggerMode == 0 
                || triggerMode == 2         
                || triggerMode == 4
                || triggerMode == 7
                || triggerMode == 8 
                ) {        
            return setSingleParam(138, triggerMode);
        }
        else {
            Log.e(TAG, "Invalid triggerMode : " + triggerMode);
            return -1;
        }
    }

    /**
     * Get current baud rate. Recommended time-out setting 100 ms.
     * 
     * @return Returns the engine's baud rate code or negative number if failed
     */
    public int getBaudRate() {
        int rate = getSingleParam(156);
        if (DEBUG) {
            Log.d(TAG, "getBaudRate rate: " + rate);
        }
        return rate;
    }

    /**
     * Set RS232 com port baud rate.Recommended time-out setting 100 ms.
     * 
     * <p>
     * <strong>Note:</strong> Valid baudRate: engine baud rate code from 1 to 8
     * 
     * @param baudRate engine baud rate code
     * @return Returns 0 if the mode is set or negative number if failed
     */
    public int setBaudRate(int baudRate) {
        if (DEBUG) {
            Log.d(TAG, "setBaudRate to: " + baudRate);
        }
        if (baudRate >= 1 && baudRate <= 8) {
            return setSingleParam(156, baudRate);
        }
        else {
            Log.e(TAG, "Invalid baudRate : " + baudRate);
            return -1;
        }
    }

    /**
     * GET the ON time (laser light on time). Recommended time-out setting 100 ms.
     * 
     * @return Returns the ON time or negative number if failed
     */
    public int getLaserOnTime() {
        int onTimeMillis = -1;
        onTimeMillis = getSingleParam(136);
        // The stored count is in 100 ms steps: 5 becomes 500 ms. A stored 0 or a failed read of -1
        // is returned unscaled.
        if (onTimeMillis > 0) {
            onTimeMillis = onTimeMillis * 100;
        }
        if (DEBUG) {
            Log.d(TAG, "getLaserOnTime ret: " + onTimeMillis);
        }
        return onTimeMillis;
    }

    /**
     * SET the ON time (laser light on time).Recommended time-out setting 100 ms.
     * 
     * <p>
     * <strong>Note:</strong> onTimeMillis is a multiple of 100 ms,(eg 0x05 ->500 ms),range from 500 to 25500 ms
     * 
     * @param onTimeMillis the ON time time to be set
     * @return Returns 0 if the mode is set or negative number if failed
     */
    public int setLaserOnTime(int onTimeMillis) {
        if (DEBUG) {
            Log.d(TAG, "setLaserOnTime to: " + onTimeMillis + " ms");
        }
        if ((onTimeMillis >= 500)
                && (onTimeMillis <= 25500)
                && (onTimeMillis % 100 == 0)) {
            // For example, 2500 ms is sent as 25. The 25500 ms upper limit is 255 steps, the
            // largest value one byte can carry.
            return setSingleParam(136, onTimeMillis / 100);
        }
        else {
            Log.e(TAG, "Invalid onTimeMillis : " + onTimeMillis);
            return -1;
        }
    }

    /**
     * Get the value of the aiming pattern duration. Recommended time-out setting 100 ms.
     * 
     * @return Returns the aiming duration time or negative number if failed
     */
    public int getAimDuration() {
        int aimDuration = -1;
        aimDuration = getSingleParam(237);
        // Same 100 ms scaling as getLaserOnTime: a stored 3 is reported as 300 ms, and -1 passes
        // through as failure.
        if (aimDuration > 0) {
            aimDuration = aimDuration * 100;
        }
        if (DEBUG) {
            Log.d(TAG, "getAimDuration ret: " + aimDuration);
        }
        return aimDuration;
    }

    /**
     * Set value for the aim pattern duration after a scan is initiated. Recommended time-out setting 100 ms.
     * 
     * 
     * <p>
     * <strong>Note:</strong> aimDuraMillis is a multiple of 100 ms,(eg 0x05 ->500 ms),range from 100 to 9900 ms
     * 
     * @param aimDuraMillis the aim duration time to be set
     * @return Returns 0 if the mode is set or negative number if failed
     */
    public int setAimDuration(int aimDuraMillis) {
        if (DEBUG) {
            Log.d(TAG, "setAimDuration to: " + aimDuraMillis + " ms");
        }
        if (aimDuraMillis >= 100
                && aimDuraMillis <= 9900
                && aimDuraMillis % 100 == 0) {
            // 9900 ms is sent as 99 and 100 ms as 1; values that are not whole hundreds are
            // refused before anything is sent.
            return setSingleParam(237, aimDuraMillis / 100);
        }
        else {
            Log.e(TAG, "Invalid aimDuraMillis : " + aimDuraMillis);
            return -1;
        }
    }

    /**
     * Get the value of the same symbol timeout. Recommended time-out setting 100 ms.
     * 
     * @return Returns the same symbol timeout time or negative number if failed
     */
    public int getSameSymbolTimeOut() {
        int timeOutMills = -1;
        timeOutMills = getSingleParam(137);
        // A stored 0 is a real setting here, since setSameSymbolTimeOut accepts 0 ms. It is
        // returned as 0 and stays distinguishable from -1 on failure.
        if (timeOutMills > 0) {
            timeOutMills = timeOutMills * 100;
        }
        if (DEBUG) {
            Log.d(TAG, "getSameSymbolTimeOut ret: " + timeOutMills);
        }
        return timeOutMills;
    }

    /**
     * SET the value of the same symbol timeout. Recommended time-out setting 100 ms.
     * 
     * <p>
     * <strong>Note:</strong> timeOutMillis is a multiple of 100 ms,(eg 0x05 -> 500 ms),range from 0 to 9900 ms
     * 
     * @param timeOutMillis timeout duration time to be set
     * @return Returns 0 if the mode is set or negative number if failed
     */
    public int setSameSymbolTimeOut(int timeOutMillis) {
        if (DEBUG) {
            Log.d(TAG, "setSameSymbolTimeOut to: " + timeOutMillis + " ms");
        }
        if (timeOutMillis >= 0
                && timeOutMillis <= 9900
                && timeOutMillis % 100 == 0) {
            // The range starts at 0, so 0 ms is sent as 0; 9900 ms is sent as 99.
            return setSingleParam(137, timeOutMillis / 100);
        }
        else {
            Log.e(TAG, "Invalid timeOutMillis : " + timeOutMillis);
            return -1;
        }
    }

    /**
     * Get the EM1350 Decode Format Mode. Recommended time-out setting 100 ms.
     * 
     * @return 1 for Hex, 0 for ASCII; or negative number if failed
     */
    public int getDecodeFormat() {
        int decodeFormat = getSingleParam(238);
        if (DEBUG) {
            Log.d(TAG, "getDecodeFormat ret: " + decodeFormat);
        }
        return decodeFormat;
    }

    /**
     * Set the decode format Hex or ASCII mode. Recommended time-out setting 100 ms.
     * 
     * <p>
     * <strong>Note:</strong> Valid decodeFormat: 0 for ASCII, 1 for HEX
     * 
     * @param decodeFormat 0, 1
     * @return Returns 0 if the mode is set or negative number if failed
     */
    public int setDecodeFormat(int decodeFormat) {
        if (DEBUG) {
            Log.d(TAG, "setDecodeFormat to: " + decodeFormat);
        }
        if (decodeFormat == 0 || decodeFormat == 1) {
            int ret = setSingleParam(238, decodeFormat);
            // mDecodeFormat follows only an acknowledged change, so getBarcodeData never switches
            // parsing to a format the engine did not accept. powerUp, sendFactoryDefaultCmd and
            // deviceInit set it back to 0.
            if (ret == 0) {
                mDecodeFormat = decodeFormat;
            }
            return ret;
        }
        else {
            Log.e(TAG, "Invalid decodeFormat : " + decodeFormat);
            return -1;
        }
    }

    /**
     * The command to enable aimming operation. Recommended time-out setting 100 ms
     * 
     * @return Returns 0 if succeeded, or negative number if failed
     */
    public int aimOn() {
        if (DEBUG) {
            Log.d(TAG, "AimOn");
        }

        return sendNeedAckCmd(197, 0, null, 100);
    }

    /** The command to disable aimming operation. Recommended time-out setting 100 ms*/
    public int aimOff() {
        if (DEBUG) {
            Log.d(TAG, "AimOff");
        }

        return sendNeedAckCmd(196, 0, null, 100);
    }

    /**
     * The command to enable scan operation. Recommended time-out setting 100 ms
     * 
     * @return Returns 0 if succeeded, or negative number if failed
     */
    public int scanEnable() {
        if (DEBUG) {
            Log.d(TAG, "scanEnable");
        }

        return sendNeedAckCmd(233, 0, null, 100);
    }

    /** The command to disable scan operation. Recommended time-out setting 100 ms */
    public int scanDisable() {
        if (DEBUG) {
            Log.d(TAG, "scanDisable");
        }
        return sendNeedAckCmd(234, 0, null, 100);
    }

    @Override
    public int getDelayStartDecodeTime() {
        // The base class receives the same 200 ms value that sendFactoryDefaultCmd waits after its
        // zero byte.
        return DELAY_START_DECODE_TIME;
    }

    @Override
    public String getXmlMarking() {
        return EM1350_XML_MARKING;
    }

    @Override
    public void sendFactoryResetCmd() {
        Log.d(TAG, "sendFactoryResetCmd: setSingleParameter(0xFFFF, 1)");
        // This goes through the queue rather than calling sendFactoryDefaultCmd directly, so it
        // returns without effect while not enabled; the 1 is discarded when 65535 becomes the
        // reset marker.
        setSingleParameter(65535, 1);
    }

    public int startDecode() {
        if (DEBUG) {
            Log.d(TAG, "startDecode");
        }

        return sendNeedAckCmd(228, 0, null, 100);
    }

    public int stopDecode() {
        if (DEBUG) {
            Log.d(TAG, "stopDecode");
        }

        return sendNeedAckCmd(229, 0, null, 100);
    }

    public int sendACK() {
        int ret = 0;
        if (DEBUG) {
            Log.d(TAG, "sendACK");
        }

        // Builds an empty packet carrying opcode 208, the acknowledgement opcode the engine
        // returns to commands. Nothing is read back.
        byte[] cmdAck = EM1350Util.getCmdPacket(208, 4, 0x00, null);
        ret = deviceWrite(cmdAck);
        // Success only means the whole packet was written; a CTS timeout in deviceWrite gives -1,
        // and so does a short write.
        return ret == cmdAck.length ? 0 : -1;
    }

    public int deviceInit() {
        if (DEBUG) {
            Log.d(TAG, "deviceInit");
        }
        // EM1350Util.INIT_PARAMS is sent as one non-permanent settings packet; only when it is
        // acknowledged is mDecodeFormat reset to 0.
        int ret = sendNeedAckCmd(198, 0, EM1350Util.INIT_PARAMS, 100);
        if (ret == 0) {
            mDecodeFormat = 0;
        }
        return ret;
    }

    public byte[] getRevision() {
        if (DEBUG) {
            Log.d(TAG, "getRevision");
        }
        // Opcode 163 with no data. getSwRevision, getBoardType, getScannerId and getPgmChksum each
        // send this request again and pick one field from its reply.
        return sendRequestCmd(163, 0, null, 100);
    }

    public byte[] getSerialNum() {
        if (DEBUG) {
            Log.d(TAG, "getSerialNum");
        }

        // Two prebuilt opcode-128 requests are sent in order; the first reply is only logged and
        // the second is the one returned.
        byte[] cmdData1 = new byte[] { (byte) 0x00, (byte) 0x06, (byte) 0x20, (byte) 0x00, (byte) 0x00, (byte) 0xff };
        byte[] cmdData2 = new byte[] { (byte) 0x00, (byte) 0x06, (byte) 0x02, (byte) 0x00, (byte) 0x02, (byte) 0x16 };
        byte[] retData1 = null, retData2 = null;
        
        retData1 = sendRequestCmd(128, 0, cmdData1, 100);
        Log.d(TAG, "getSerialNum ret1: " + OdmUtil.bytesToHexString(retData1));

        retData2 = sendRequestCmd(128, 0, cmdData2, 100);
        Log.d(TAG, "getSerialNum ret2: " + OdmUtil.bytesToHexString(retData2));
        
        return retData2;
    }

    public String getSwRevision() {
        String swRevision = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;
        // The reply must split into exactly four fields through EM1350Util.parseReplyRevision.
        // This getter returns field 0; board type takes 1, scanner id takes 2 and checksum takes
        // 3. Any other field count gives null.
        replyRvsnData = getRevision();
        if (replyRvsnData != null) {
            replyRevision = EM1350Util.parseReplyRevision(replyRvsnData);
        }
        if (replyRevision != null) {
            if (4 == replyRevision.length) {
                swRevision = replyRevision[0];
            }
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
            replyRevision = EM1350Util.parseReplyRevision(replyRvsnData);
        }
        if (replyRevision != null) {
            if (4 == replyRevision.length) {
                boardType = replyRevision[1];
            }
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
            replyRevision = EM1350Util.parseReplyRevision(replyRvsnData);
        }
        if (replyRevision != null) {
            if (4 == replyRevision.length) {
                scannerId = replyRevision[2];
            }
        }
        if (DEBUG) {
            Log.d(TAG, "getScannerId: end: " + scannerId);
        }
        return scannerId;
    }
    
    @Override
    public int getScannerModel() {
        return ScanConstants.SCANNER_EM1350;
    }
    
    @Override
    public String getScannerSerialNumber() {
        byte[] serialBuf = null;
        final int SerialOffset = 16;
        final int SerialLen = 9;
        String serialNumStrHex = null;
        String serialNum = null;
        serialBuf = getSerialNum();
        if (serialBuf != null) {
            // The serial is taken only from a second serial reply with opcode 128. Nine bytes
            // starting at offset 16 are converted to a hex string and back to bytes, then read as
            // ASCII, giving up to nine characters. Anything else returns null.
            if (EM1350Util.getPacketOpcode(serialBuf, serialBuf.length) == 128) {
                serialNumStrHex = OdmUtil.bytesToHexString(serialBuf, SerialOffset, SerialLen);
                if (DEBUG) {
                    Log.d(TAG, "getScannerSerialNum serialNumStrHex= " + serialNumStrHex);
                }
                if (serialNumStrHex != null) {
                    serialNum = OdmUtil.bytesToAscii(OdmUtil.hexStringToBytes(serialNumStrHex));
                }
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
            replyRevision = EM1350Util.parseReplyRevision(replyRvsnData);
        }
        if (replyRevision != null) {
            if (4 == replyRevision.length) {
                pgmChksum = replyRevision[3];
            }
        }
        if (DEBUG) {
            Log.d(TAG, "getPgmChksum: " + pgmChksum);
        }
        return pgmChksum;
    }
    
    @Override
    public void updateScannerParam(String key, String sValue, boolean bValue) {
        switch (key) {
        case "key_scan_timeout":
            // Only key_scan_timeout is handled. A non-empty value is parsed and queued as a
            // permanent write of parameter 136, the parameter getLaserOnTime reads in 100 ms
            // steps. For example, "50" is stored as 50 and later read back as 5000 ms. A
            // non-numeric string makes Integer.parseInt throw NumberFormatException, and values
            // above 255 keep only their low byte when sent.
            if (!sValue.equals("")) {
                setSingleParameter(136, Integer.parseInt(sValue));
                Log.d(TAG, "Send Scan Timeout Cmd , value = " + sValue);
            }
            break;

        default:
            break;
        }
    }
    
    /**
     * Each symbology check reads one single-byte parameter and treats only 1 as enabled; 0, any
     * other value or a failed read of -1 give false. The matching setters write 1 or 0 through the
     * non-permanent setSingleParam, so they return 0 only on an acknowledged write.
     */
    public boolean isUPCAEnable() {
        int ret = getSingleParam(1);
        if (DEBUG) {
            Log.d(TAG, "UPC_A ret: " + ret);
        }
        return ret == 1;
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
        return ret == 1;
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
        int ret = getSingleParam(12);
        if (DEBUG) {
            Log.d(TAG, "UPC_E1 ret: " + ret);
        }
        return ret == 1;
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

   /**
    * Same pattern with parameter 3; note that the number order here does not follow the method
    * order, for example Code39 uses 0 and Discrete 2 of 5 uses 5.
    */
   public boolean isEAN13Enable() {
        int ret = getSingleParam(3);
        if (DEBUG) {
            Log.d(TAG, "EAN_13 ret: " + ret);
        }
        return ret == 1;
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
        return ret == 1;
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
        int ret = getSingleParam(0);
        if (DEBUG) {
            Log.d(TAG, "Code39 ret: " + ret);
        }
        return ret == 1;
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
        return ret == 1;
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
        return ret == 1;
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
        return ret == 1;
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
        return ret == 1;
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
        int ret = getSingleParam(14);
        if (DEBUG) {
            Log.d(TAG, "UCC/EAN-128 ret: " + ret);
        }
        return ret == 1;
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

    /**
     * Parameter 84 is still below 128, so it is sent and echoed as a positive byte, unlike the
     * higher numbers used by the power, trigger and timing getters.
     */
    public boolean isISBT128Enable() {
        int ret = getSingleParam(84);
        if (DEBUG) {
            Log.d(TAG, "ISBT 128 ret: " + ret);
        }
        return ret == 1;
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
        return ret == 1;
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
        return ret == 1;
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
        return ret == 1;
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
        // The number comes from EM1350Util. Like the literal numbers above, it is sent as a single
        // byte by getParam(int) and setSingleParam(int, int), so only its low 8 bits reach the
        // engine.
        int ret = getSingleParam(EM1350Util.CHINESE_2_OF_5);
        if (DEBUG) {
            Log.d(TAG, "Chinese 2 of 5 ret: " + ret);
        }
        return ret == 1;
    }
 
    public int setChinese2of5Enable() {
        if (DEBUG) {
            Log.d(TAG, "set Chinese 2 of 5 enable ");
        }
        return setSingleParam(EM1350Util.CHINESE_2_OF_5, 1);
    }
    
    public int setChinese2of5Disable() {
        if (DEBUG) {
            Log.d(TAG, "set Chinese 2 of 5 disable ");
        }
        return setSingleParam(EM1350Util.CHINESE_2_OF_5, 0);
    }
    
    public boolean isGS1DataBarEnable() {
        // The three GS1 DataBar variants each have their own EM1350Util number and are read and
        // written independently, so enabling one leaves the others as they were.
        int ret = getSingleParam(EM1350Util.GS1_DATABAR);
        if (DEBUG) {
            Log.d(TAG, "GS1 DataBar ret: " + ret);
        }
        return ret == 1;
    }
 
    public int setGS1DataBarEnable() {
        if (DEBUG) {
            Log.d(TAG, "set GS1 DataBar enable ");
        }
        return setSingleParam(EM1350Util.GS1_DATABAR, 1);
    }
    
    public int setGS1DataBarDisable() {
        if (DEBUG) {
            Log.d(TAG, "set GS1 DataBar disable ");
        }
        return setSingleParam(EM1350Util.GS1_DATABAR, 0);
    }
    
    public boolean isGS1DataBarLimitedEnable() {
        int ret = getSingleParam(EM1350Util.GS1_DATABAR_LIMITED);
        if (DEBUG) {
            Log.d(TAG, "GS1 DataBar Limited ret: " + ret);
        }
        return ret == 1;
    }
 
    public int setGS1DataBarLimitedEnable() {
        if (DEBUG) {
            Log.d(TAG, "set GS1 DataBar Limited enable ");
        }
        return setSingleParam(EM1350Util.GS1_DATABAR_LIMITED, 1);
    }
    
    public int setGS1DataBarLimitedDisable() {
        if (DEBUG) {
            Log.d(TAG, "set GS1 DataBar Limited disable ");
        }
        return setSingleParam(EM1350Util.GS1_DATABAR_LIMITED, 0);
    }
    
    public boolean isGS1DataBarExpandedEnable() {
        // Like every check in this group, a failed exchange reads as disabled, so false alone does
        // not show whether the engine answered.
        int ret = getSingleParam(EM1350Util.GS1_DATABAR_EXPANDED);
        if (DEBUG) {
            Log.d(TAG, "GS1 DataBar Expanded ret: " + ret);
        }
        return ret == 1;
    }
 
    public int setGS1DataBarExpandedEnable() {
        if (DEBUG) {
            Log.d(TAG, "set GS1 DataBar Expanded enable ");
        }
        return setSingleParam(EM1350Util.GS1_DATABAR_EXPANDED, 1);
    }
    
    public int setGS1DataBarExpandedDisable() {
        if (DEBUG) {
            Log.d(TAG, "set GS1 DataBar Expanded disable ");
        }
        return setSingleParam(EM1350Util.GS1_DATABAR_EXPANDED, 0);
    }
}
