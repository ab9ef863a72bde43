/*
 * Controls a serial barcode scanner module through two channels: pins on a misc device (power,
 * trigger, aim, RTS/CTS handshake, beeper) and a tty port that carries command packets.
 * deviceEnable opens the misc device and powers the pins, then checkBaudRate finds a rate the
 * module confirms and leaves the port open at that rate. deviceDisable and sleep power down;
 * wakeUp powers up again and reopens the port with the rate and blocking mode kept in the fields.
 * Every command follows one path: cleanReadCache flushes input, N4313Util frames the packet,
 * deviceWrite sends it under the RTS/CTS handshake, a fixed delay passes, and a single read
 * collects the reply. The parameter getters and setters are thin wrappers that map milliseconds or
 * on/off values onto one-byte parameter values.
 */
package com.cydaza.n4313;

import android.os.SystemProperties;
import android.util.Log;

import com.cydaza.OdmUtil;
import com.cydaza.misc.MiscDevice;
import com.cydaza.misc.MiscUtil;
import com.cydaza.tty.TtyDevice;

import java.io.UnsupportedEncodingException;

public class N4313Device {
    private static final String TAG = "N4313Device";
    /**
     * Only gates the byte dump in getScannerType; while it is false that loop logs nothing.
     */
    private static final boolean DEBUG = false;
    
    /**
     * Host-side rates in bits per second. convertRate maps module codes 2 to 7 onto B1200 through
     * B38400, so it never yields B57600 or B115200.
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
     * Set from powerUp's result in deviceEnable and wakeUp, and cleared when the misc device fails
     * to open or deviceDisable's powerDown succeeds; sendSerialCommand refuses to send while it is
     * false.
     */
    private boolean mEnabled = false;
    private boolean mOpened = false;
    private boolean mReadBlock  = false;
    private boolean  mCtsRtsFlowCtrl = false;
    /**
     * Host port rate, -1 until checkBaudRate runs. deviceOpen overwrites it with the requested
     * rate before trying the open, so it can hold a rate whose open failed.
     */
    private int mBaudRate = -1;
    
    private MiscDevice mMiscDevice;
    private TtyDevice mTtyDev;

    /**
     * System property caching the last rate the module confirmed. checkBaudRate reads it first,
     * defaulting to 9600, and rewrites it only when the module confirms that rate on the first
     * try.
     */
    private static final String PERSIST_N4313_BAUDRATE = "persist.data.scan.n4313";

    private static final int time_tdbt = 1;
    private static final int general_tf = 1;
    private static final int general_tr = 1;
    /**
     * Milliseconds waited after RTS is asserted and between CTS polls in deviceWrite.
     */
    private static final int serial_io_trlcl = 25;
    private static final int serial_io_trhrh = 1;
    private static final int io_tvlvl = 120;
    private static final int trigger_tglwl = 10;
    private static final int trigger_tghtw = 30;
    private static final int trigger_tdbt = 1;
    private static final int powerup_tehpm = 10;
    private static final int beeper_fblht = 1220;
    private static final int beeper_tbtw = 120;
    private static final int wakeup_taldl = 8;
    private static final int wakeup_tdlgl = 10;
    private static final int HW_INIT_MILLIS = 100;
    /**
     * Settling delay in milliseconds after powerUp has driven the pins.
     */
    private static final int RS232_PD_INIT_MILLIS = 10;
    
    /**
     * Only builds the helpers; nothing is opened until deviceEnable or wakeUp and deviceOpen run.
     * This form leaves CTS/RTS flow control off.
     */
    public N4313Device(String ttyDev) {
        mMiscDevice = new MiscDevice(MiscUtil.N4313_MISC_DEV, 
                MiscUtil.N4313_MISC_IO);
        mTtyDev = new TtyDevice(ttyDev);
    }
    
    /**
     * Same as the one-argument form, but ctsrts is stored and passed to ttyInit on every later
     * open.
     */
    public N4313Device(String ttyDev, boolean ctsrts) {
        mCtsRtsFlowCtrl = ctsrts;
        mMiscDevice = new MiscDevice(MiscUtil.N4313_MISC_DEV, 
                MiscUtil.N4313_MISC_IO);
        mTtyDev = new TtyDevice(ttyDev);
    }
    
    public boolean isEnabled() {
        return mEnabled;
    }
    
    public boolean isOpened() {
        return mOpened;
    }
    
    /**
     * The misc device is opened on every call, even when the module is already enabled. On the
     * first successful enable the pins are powered, checkBaudRate probes the module and leaves the
     * port open at the detected rate, and a 300 ms settle follows. checkBaudRate runs even if
     * powerUp reported failure, and its -1 (no rate confirmed) is stored in mBaudRate.
     */
    public boolean deviceEnable() {
        if (mMiscDevice.openMiscDevice() < 0) {
            Log.d(TAG, "Open Misc Device failed .");
            mEnabled = false;
            return mEnabled;
        }
        
        if (!mEnabled) {
            Log.d(TAG, "66 Scan mBaudRate: " + mBaudRate);
            mEnabled = powerUp();
            mBaudRate = checkBaudRate();
            OdmUtil.delayms(300);
            Log.d(TAG, "71 Scan mBaudRate: " + mBaudRate);
        }
        
        return mEnabled;
    }
    
    /**
     * Returns true without touching hardware when the module is not enabled. A failed powerDown
     * keeps mEnabled true, yet the misc device is closed either way. The tty port stays open;
     * sleep closes it afterwards.
     */
    public boolean deviceDisable() {
        boolean ret = true;
        
        if (mEnabled) {
            ret = powerDown();
            mEnabled = !ret;
    
            mMiscDevice.closeMiscDevice();
        }
        return ret;
    }    
    
    /**
     * Reuses the current descriptor when the port is already open with the same rate and blocking
     * mode; any difference forces a close and reopen. Both fields are updated before ttyOpen, so
     * after a failed open the shorter overloads retry with the new settings. A descriptor of 0
     * counts as failure, just like a negative one.
     */
    public int deviceOpen(int rate, boolean readblock) {

        int fd = -1;
        Log.e(TAG," deviceOpen rate = "+rate+"readblock = "+readblock);
        if ((mBaudRate == rate) && (mReadBlock == readblock) && isOpened()) {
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
        Log.e(TAG," fd = "+fd);
        if (fd > 0) {
            // ttyInit gets the requested rate, fixed line settings 8, 1, 0, the blocking flag and
            // the flow-control flag chosen in the constructor; mOpened is set only on this path.
            mTtyDev.ttyInit(rate, 8, 1, 0, 
                    readblock, mCtsRtsFlowCtrl);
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
    
    public int deviceOpen() {
        return deviceOpen(mBaudRate, mReadBlock);
    }
    
    private void closeIfOpen() {
        if (isOpened()) {
            deviceClose();
        }
    }
     
    /**
     * Returns -1 when the port was not open, otherwise ttyClose's result; mOpened is cleared even
     * if ttyClose fails.
     */
    public int deviceClose() {
        int ret = -1;
        
        if (mOpened) {
            ret = mTtyDev.ttyClose();
            mOpened = false;
        }
        return ret;
    }
    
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
     * setRts drives the RTS pin low and waits 25 ms. CTS is then polled up to three times, 25 ms
     * apart, and the data is written on the first poll that reads ready. If CTS is never ready,
     * nothing is written and -1 is returned. clearRts always restores the pin. When CTS never
     * becomes ready the delays add up to 25 + 3 × 25 + 1 = 101 ms.
     */
    public int deviceWrite(byte[] data, int offset, int dataLen) {
        int ret = -1;
        
        setRts();
        for (int i = 0; i < 3; i++) {                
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
     * Reports the host-side rate last requested through deviceOpen, which may differ from the code
     * getBaudRate reads from the module.
     */
    public int getCurrentBaudRate() {
        return mBaudRate;
    }
    
    /**
     * Changes only the host side. The port is closed first, so deviceOpen never takes its reuse
     * path, and it reopens at rate with the current blocking mode. Nothing is sent to the module,
     * so the module's own rate must already match, as set through setBaudRate.
     */
    public boolean setSerialRate( int rate) {

        closeIfOpen();
        
        int fd = deviceOpen(rate);
        
        if (fd > 0) {         
            return true;
        } else {
            return false;
        }                
    }
    
    /**
     * Translates a module rate code, as returned by getBaudRate, into bits per second: code 5
     * gives 9600 and code 7 gives 38400. Codes outside 2 to 7, including the -1 that a failed
     * getBaudRate returns, map to -1, which never equals a real rate.
     */
    public  int convertRate(int n4313BaudRate ){
        int baudRate;
        switch(n4313BaudRate){
        case 2:
            baudRate = B1200;
            break;
        case 3:
            baudRate = B2400;
            break;
        case 4:
            baudRate = B4800;
            break;
        case 5:
            baudRate = B9600;
            break;
        case 6:
            baudRate = B19200;
            break;
        case 7:
            baudRate = B38400;
            break;
        default:
            baudRate = -1 ;
            break;
        }
        
        return baudRate;
    }
    /**
     * The persisted rate is tried first: the port opens at that rate and the module is asked for
     * its rate code. If convertRate of the answer equals the persisted rate, the property is
     * rewritten and the rate returned with the port open. Otherwise 38400, 9600 and 19200 are
     * tried in that order, each with up to three queries 100 ms apart. On a match the probe port
     * is closed and reopened at the matched rate. If nothing matches, -1 is returned with the port
     * closed and the property unchanged.
     */
    public int checkBaudRate() {

        int[] baudRate = {B38400,B9600,B19200};

        int deviceBaudRate = -1;
        byte[] readBuf = new byte[256];
        
        int n4313BaudRate = SystemProperties.getInt(PERSIST_N4313_BAUDRATE,
                B9600);
        
        Log.e(TAG,"n4313BaudRate = "+n4313BaudRate );
        closeIfOpen();

        int open = deviceOpen(n4313BaudRate);
        Log.e(TAG,"deviceOpen(n4313BaudRate) = "+open);
        
        int n4313Rate = getBaudRate();
        Log.e(TAG,"n4313Rate = "+n4313Rate );       
        
        if ( n4313BaudRate == convertRate(n4313Rate)){
            SystemProperties.set(PERSIST_N4313_BAUDRATE, String.valueOf(n4313BaudRate));            
            return n4313BaudRate;
        }      
        
        for (int i = 0; i < baudRate.length; i++) {

            closeIfOpen();

            // A candidate whose open fails is skipped without any query.
            if (deviceOpen(baudRate[i]) > 0) {

                for (int j = 0; j < 3; j++) {

                    int rate = getBaudRate();
                    if (baudRate[i] == convertRate(rate)) {
                        deviceBaudRate = baudRate[i];
                        break;
                    }

                    OdmUtil.delayms(100);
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
     * Flash, trigger, aim and RTS are driven high before the power-enable pin is raised, then
     * PD_EN follows. Only the power-enable call's return decides success, where 0 means success;
     * results for the other pins are ignored.
     */
    private boolean powerUp() {
        int ret = 0;

        mMiscDevice.setPinHigh(MiscUtil.N4313_PID_AP_1D_FLASH);
        mMiscDevice.setPinHigh(MiscUtil.N4313_PID_AP_1D_TRIG);
        mMiscDevice.setPinHigh(MiscUtil.N4313_PID_AP_1D_AIM);
        mMiscDevice.setPinHigh(MiscUtil.N4313_PID_AP_SW_RTS);
        ret = mMiscDevice.setPinHigh(MiscUtil.N4313_PID_BP_POWER_EN);
        mMiscDevice.setPinHigh(MiscUtil.N4313_PID_AP_1D_PD_EN);
        
        OdmUtil.delayms(RS232_PD_INIT_MILLIS);
        
        return (ret == 0);
    }
    
    /**
     * Reverses powerUp by driving every pin low, power-enable first; again only that pin's result
     * counts.
     */
    private boolean powerDown() {
        int ret = 0;
        ret = mMiscDevice.setPinLow(MiscUtil.N4313_PID_BP_POWER_EN);
        
        mMiscDevice.setPinLow(MiscUtil.N4313_PID_AP_1D_PD_EN);

        mMiscDevice.setPinLow(MiscUtil.N4313_PID_AP_SW_RTS);

        mMiscDevice.setPinLow(MiscUtil.N4313_PID_AP_1D_FLASH);

        mMiscDevice.setPinLow(MiscUtil.N4313_PID_AP_1D_TRIG);

        mMiscDevice.setPinLow(MiscUtil.N4313_PID_AP_1D_AIM);
                
        return (ret == 0);
    }
    
    /**
     * Produces one low pulse on the trigger line: high for 1 ms, low for 10 ms, then high with a
     * 30 ms hold. The line ends high and the call blocks for about 41 ms.
     */
    public void doHwTrigger() {
        mMiscDevice.setPinHigh(MiscUtil.N4313_PID_AP_1D_TRIG);
            
        OdmUtil.delayms(time_tdbt);                    
            
        mMiscDevice.setPinLow(MiscUtil.N4313_PID_AP_1D_TRIG);
            
        OdmUtil.delayms(trigger_tglwl);    
            
        mMiscDevice.setPinHigh(MiscUtil.N4313_PID_AP_1D_TRIG);
            
        OdmUtil.delayms(trigger_tghtw);
    }
    
    public void doHwTriggerDown() {
        mMiscDevice.setPinLow(MiscUtil.N4313_PID_AP_1D_TRIG);
    }
    
    public void doHwTriggerUp() {
        mMiscDevice.setPinHigh(MiscUtil.N4313_PID_AP_1D_TRIG);
    }
      
    /**
     * deviceDisable leaves the tty open, so deviceClose then releases it. mBaudRate and mReadBlock
     * are kept, which wakeUp relies on.
     */
    public void sleep() {      
        deviceDisable();
        deviceClose();
    }
    
    /**
     * Works like deviceEnable without rate probing: after powering up it reopens the port with the
     * rate and blocking mode remembered from before sleep. If checkBaudRate never found a rate,
     * the remembered rate is -1.
     */
    public void wakeUp() {
        if (mMiscDevice.openMiscDevice() < 0) {
            Log.d(TAG, "Open Misc Device failed .");
            mEnabled = false;
            return ;
        }
        
        if (!mEnabled) {
            mEnabled = powerUp();
        }
        
        deviceOpen();
    }
    
    /**
     * Sends the ASCII text P_NAME?! framed by the one-argument getCmdPacket and waits 100 ms. The
     * raw reply is returned as text without parsing, so any framing bytes are part of the string;
     * null means nothing was read.
     */
    public String getScannerType() {
        int readRet = 0;
        String scannerType = null;

        byte[] destObj = null;
        String P_NAME = "P_NAME?!";
        try {
            destObj = P_NAME.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        for (int i =0;i<P_NAME.length();i ++){
            if (DEBUG) {
                Log.e(TAG,"destObj = "+destObj[i]);
            }
        }
        byte[] retData1 = null;

        retData1 = sendRequestCmd(destObj, 100);

        if (null != retData1) {            
            Log.d(TAG, "getScannerType ret1=(Ascii) " 
                    + OdmUtil.bytesToAscii(retData1));
        }

        if (null != retData1) {            
            scannerType = OdmUtil.bytesToAscii(retData1);
        }

        return scannerType;
    }
    
    /**
     * RTS is active low here: setRts drives the pin low and clearRts drives it high, which matches
     * powerUp leaving it high.
     */
    private void setRts() {
        mMiscDevice.setPinLow(MiscUtil.N4313_PID_AP_SW_RTS);
        OdmUtil.delayms(serial_io_trlcl);
    }
    
    public void clearRts() {
        mMiscDevice.setPinHigh(MiscUtil.N4313_PID_AP_SW_RTS);
        OdmUtil.delayms(trigger_tdbt);
    }
    
    /**
     * CTS is likewise treated as active low: a pin state of 0 means ready, and any nonzero state
     * reads as not ready.
     */
    public boolean isCtsReady() {
        boolean ret = false;
        int val;
        val = mMiscDevice.getPinState(MiscUtil.N4313_PID_AP_SW_CTS);
        if (0 == val) {
            ret = true;
        }
        return ret;
    }
    
    /**
     * True only when the beeper pin reads 0.
     */
    public boolean isBeeperRequest() {
        boolean ret = false;
        int val;
        val = mMiscDevice.getPinState(MiscUtil.N4313_PID_AP_1D_BEEPER);
        if (0 == val) {
            ret = true;
        }
        return ret;
    }
    
    /**
     * Always returns false; no pin or parameter is read.
     */
    public boolean isLowPwrMode() {
        boolean ret = false;
        
        return ret;
    }

    /**
     * Reads 256-byte chunks until a read returns zero or less, so stale bytes from an earlier
     * reply are not taken for the next answer. The loop ends only on an empty read, so it depends
     * on the port returning from a read when no data is pending.
     */
    public void cleanReadCache() {
        int readRet = 0;
        byte[] readBuf = new byte[256];
        do {
            readRet = deviceRead(readBuf);
            if (readRet > 0) {
                Log.w(TAG, "read cache clean data length: " + readRet);
            }
        } while (readRet > 0);
    }
    
    /**
     * Flushes input, frames data with the one-argument getCmdPacket, writes it, waits
     * ackWaitMillis, then does a single read of up to 256 bytes. The write result is not checked,
     * so a CTS timeout shows up only as an empty read. Returns a copy trimmed to the bytes read,
     * or null. Bytes that arrive after the read stay in the port until the next flush.
     */
    public byte[] sendRequestCmd(byte[] data, int ackWaitMillis) {
        int readRet = 0;
        byte[] cmdPacket = null;
        byte[] readBuf = null;
        byte[] dataBuf = null;

        cleanReadCache();
        
        cmdPacket = N4313Util.getCmdPacket(data);
        
        deviceWrite(cmdPacket);

        OdmUtil.delayms(ackWaitMillis);

        readBuf = new byte[256];
        readRet = deviceRead(readBuf);
        
        if (readRet > 0) {
            dataBuf = new byte[readRet];
            System.arraycopy(readBuf, 0, dataBuf, 0, readRet);
        }
        
        return dataBuf;
    }
    
    /**
     * Same sequence as the byte-array form, but the packet is built from an opcode, the constant
     * 4, a status byte and optional data; getRevision and getSerialNum use this form.
     */
    public byte[] sendRequestCmd(int cmd, int status, byte[] data, int ackWaitMillis) {
        int readRet = 0;
        byte[] cmdPacket = null;
        byte[] readBuf = null;
        byte[] dataBuf = null;
        
        cleanReadCache();
        
        cmdPacket = N4313Util.getCmdPacket(cmd, 4, 
                status, data);
        
        deviceWrite(cmdPacket);

        OdmUtil.delayms(ackWaitMillis);

        readBuf = new byte[256];
        readRet = deviceRead(readBuf);
        
        if (readRet > 0) {
            dataBuf = new byte[readRet];
            System.arraycopy(readBuf, 0, dataBuf, 0, readRet);
        }
        
        return dataBuf;
    }
    
    /*
     Sends a command that expects an ACK back.
     */
    public int sendNeedAckCmd(int cmd, int status, byte[] data, int ackWaitMillis) {
        
       
        int readRet = 0;
       
        cleanReadCache();
        
        byte[] cmdPacket = N4313Util.getCmdPacket(cmd, 4, 
                status, data);
        
        deviceWrite(cmdPacket);
        
        OdmUtil.delayms(ackWaitMillis);
    
      
        // Only the first three reply bytes are read; anything beyond them is dropped by the next
        // cleanReadCache. Success requires opcode 208, the same opcode sendACK sends: 0 means
        // acknowledged, and -1 covers both no reply and any other opcode.
        byte[] cmdAck = new byte[3];
        readRet = deviceRead(cmdAck);
      
        if ((readRet > 0) && (N4313Util.getPacketOpcode(cmdAck) 
                == 208)) {
            return 0;
        }
        
        return -1;
    }
    
    /**
     * Sends data unchanged, without getCmdPacket framing. Any reply counts as success and its
     * content is not checked. The reply buffer is three bytes shorter than the command, so a
     * 7-byte command reads at most 4 bytes.
     */
    public int sendNeedAckCmd(byte[] data, int ackWaitMillis) {
        int readRet = 0;
        
        cleanReadCache();
       
        deviceWrite(data);
        
        OdmUtil.delayms(ackWaitMillis);
        
        
        byte[] cmdAck = new byte[data.length - 3];
        readRet = deviceRead(cmdAck);
       
        if (readRet > 0) {
            return 0;
        }
        
        return -1;
    }
    
    public byte[] getParam(byte[] paramNumData, int ackWaitMillis) {
        return sendRequestCmd(paramNumData, ackWaitMillis);
    }
    
    public byte[] getParam(byte[] paramNumData) {
        return getParam(paramNumData, 100);
    }
    
    /**
     * paramNum is cut to one byte, so only 0 to 255 keep their value; getAllParam's 254 goes out
     * as 0xFE.
     */
    public byte[] getParam(int paramNum, int ackWaitMillis) {
        return getParam(new byte[]{(byte)paramNum}, ackWaitMillis);
    }
    
    public byte[] getParam(int paramNum) {
        return getParam(paramNum, 100);
    }
    
    public int getSingleParam(int paramNum) {
        int value = -1;
        byte[] paramData = null;
        // Goes through getParam(int), so the request is framed by the one-argument getCmdPacket
        // and read after 100 ms.
        paramData = getParam(paramNum, 100);
        // Accepted only if the packet is valid, has opcode 198, and byte 5 echoes the requested
        // parameter number. The value is byte 6 read unsigned. Any mismatch returns -1.
        if ((paramData != null) && (N4313Util.isValidPacket(paramData))) {
            if ((N4313Util.getPacketOpcode(paramData) == 198)
                    && (paramData[5] == (byte)paramNum)) {
                value = paramData[6] & 0xFF;
            }
        }
        
        return value;
    }
    
    /**
     * The reply must be longer than six bytes and echo bytes 3 to 5 of the request, so
     * paramNumData needs at least six bytes. Byte 6 is read as an ASCII digit: '5' (0x35) gives 5,
     * which undoes setBaudRate's encoding.
     */
    public int getSingleParam(byte[] paramNumData) {
        int value = -1;
        byte[] paramData = null;
        paramData = getParam(paramNumData, 100);
        if (paramData != null && paramData.length > 6) {
            Log.e(TAG,"paramData[3] = "+paramData[3]);
            Log.e(TAG,"paramData[4] = "+paramData[4]);
            Log.e(TAG,"paramData[5] = "+paramData[5]);
            Log.e(TAG,"paramNumData[3] = "+paramNumData[3]);
            Log.e(TAG,"paramNumData[4] = "+paramNumData[4]);
            Log.e(TAG,"paramNumData[5] = "+paramNumData[5]);
            if((paramData[3]==paramNumData[3]) && (paramData[4]==paramNumData[4])
                    && (paramData[5]==paramNumData[5])){
                Log.e(TAG,"paramData[6] = "+paramData[6]);
                value = paramData[6] - 0x30;
            }
        }
        
        return value;
    }
    
    /**
     * Returns -1 when the module is not enabled. The command string, encoded in the platform
     * default charset, becomes the parameter part of a setSingleParam(byte[], byte[]) frame with
     * an empty value. For example, "ABC" goes out as 0x16 0x4D 0x0D 'A' 'B' 'C' 0x2E.
     */
    public int sendSerialCommand(String cmd) {
        int ret = -1 ;
        
        if(!mEnabled){
        return ret;
        }
        
        byte[] data = cmd.getBytes();
        byte[] data1 = new byte[0];
        ret = setSingleParam(data, data1);
        
        Log.d(TAG, "N4313 sendSerialCommand cmd = " + cmd + "   ret = " + ret);
        return ret;
    }
    
    /**
     * Writes one parameter with opcode 198 and the payload 0xFF, paramNum, value, each cut to a
     * byte; getSingleParam(int) is the reading side. Returns 0 on acknowledgement, otherwise -1.
     */
    public int setSingleParam(int paramNum, int value) {  
        return sendNeedAckCmd(198, 0x00,
                new byte[]{(byte)0xff, (byte)paramNum, (byte)value}, 100);
     }
    
    /**
     * The frame holds the three header bytes, the parameter bytes, the value bytes and a trailing
     * 0x2E, so a 3-byte parameter with a 1-byte value gives 8 bytes. The acknowledgement wait is
     * 800 ms, longer than the 100 ms used by the opcode form.
     */
    public int setSingleParam(byte[] paramNumData, byte[] value) { 
        int len = 4 + paramNumData.length + value.length;
        byte[] data = new byte[len];
        data[0]=0x16;
        data[1]=0x4d;
        data[2]=0x0d;
        if(paramNumData.length > 0) {
            System.arraycopy(paramNumData, 0, data, 3, paramNumData.length);
        }        
        if(value.length > 0 ) {
            System.arraycopy(value, 0, data, 3+paramNumData.length, value.length);
        }
        data[len-1] = 0x2e;
        return sendNeedAckCmd(data, 800);
     }
    
    /**
     * Queries parameter number 254 with a 300 ms wait and returns the raw reply unparsed.
     */
    public byte[] getAllParam() {
        return getParam(254, 300);
    }
    
    public int setBeepCode(int beepCode) {
        return sendNeedAckCmd(230, 0x00, 
                new byte[]{(byte)beepCode}, 100);
    }
    
    /**
     * Uses the same opcode as setSingleParam(int, int), but the payload is only the 0xFF byte.
     */
    public int disableBeep() {
        return sendNeedAckCmd(198, 0x00,
                new byte[]{(byte)0xff}, 100);
    }
    
    public int getPowerMode() {
        int powerMode = -1;
        
        powerMode = getSingleParam(128);
        
        return powerMode;
    }
    
    /**
     * Only 0 and 1 are accepted; anything else returns -1 and nothing is sent.
     */
    public int setPowerMode(int powerMode) {
        if ((powerMode != 0)
                && (powerMode != 1)) {
            Log.e(TAG, "Invalid powerMode : " + powerMode);
            return -1;
        }
        return setSingleParam(128, powerMode);
    }
    
    public int getTriggerMode() {
        int triggerMode = -1;
        
        triggerMode = getSingleParam(138);
        
        return triggerMode;
    }
                
    /**
     * Accepts exactly 0, 2, 4, 7 and 8 for parameter 138; any other value returns -1 without
     * contacting the module.
     */
    public int setTriggerMode(int triggerMode) {
        if ((triggerMode != 0)
                && (triggerMode != 2)
                && (triggerMode != 4)
                && (triggerMode != 7)
                && (triggerMode != 8)) {
            Log.e(TAG, "Invalid triggerMode : " + triggerMode);
            return -1;
        }
        return setSingleParam(138, triggerMode);
        
    }
    
    /**
     * Returns the module's rate code, not bits per second. convertRate turns the code into a rate,
     * and -1 means the query failed or the reply did not match.
     */
    public int getBaudRate() {
        int rate = -1;
        
        rate = getSingleParam(N4313Util.ParamNumBaudRate);
        
        return rate;
    }
    
    /**
     * Takes a rate code from 0 to 9, not bits per second, and sends it as one ASCII digit: code 5
     * becomes 0x35. Only the module changes rate. The host port keeps its rate until setSerialRate
     * or deviceOpen reopens it, and convertRate knows only codes 2 to 7.
     */
    public int setBaudRate(int baudRate) {
        byte[] Rs232BaudRate;
        if ((baudRate < 0) 
                || (baudRate > 9)) {
            Log.e(TAG, "Invalid baudRate : " + baudRate);
            return -1;
        } else {
                Rs232BaudRate = new  byte[] {(byte) ( baudRate + 0x30)};
        }
        
        return setSingleParam(N4313Util.SetBaudRate, Rs232BaudRate);
    }
    
    /**
     * Parameter 136 is stored in 100 ms units, so a stored 30 gives 3000 ms. Only positive values
     * are scaled: 0 comes back as 0, and a failed read stays -1.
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
     * Valid inputs are multiples of 100 from 500 to 25500. The unit count sent is therefore 5 to
     * 255, which fits one unsigned byte; 1200 ms sends 12.
     */
    public int setLaserOnTime(int onTimeMillis) {
        if ((onTimeMillis < 500) 
                || (onTimeMillis > 25500)
                || ((onTimeMillis % 100) != 0)) {
            Log.e(TAG, "Invalid onTimeMillis : " + onTimeMillis);
            return -1;
        }
        return setSingleParam(136, onTimeMillis / 100);
    }
    
    public int getAimDuration() {
        int aimDuration = -1;
        
        aimDuration = getSingleParam(237);
        
        if (aimDuration > 0) {
            aimDuration *= 100;
        }
        
        return aimDuration;
    }
    
    /**
     * Uses the same 100 ms unit as the laser time, limited to 100 to 9900 ms, which is 1 to 99
     * units.
     */
    public int setAimDuration(int aimDuraMillis) {
        if ((aimDuraMillis < 100) 
                || (aimDuraMillis > 9900)
                || ((aimDuraMillis % 100) != 0)) {
            Log.e(TAG, "Invalid aimDuraMillis : " + aimDuraMillis);
            return -1;
        }
        return setSingleParam(237, aimDuraMillis / 100);
    }
    
    public int getSameSymbolTimeOut() {
        int timeOutMills = -1;
    
        timeOutMills = getSingleParam(137);
        
        if (timeOutMills > 0) {
            timeOutMills *= 100;
        }
        
        return timeOutMills;
    }
    
    /**
     * Unlike the aim and laser setters, 0 is accepted here and sent as 0 units; 9900 ms sends 99.
     */
    public int setSameSymbolTimeOut(int timeOutMillis) {
        if ((timeOutMillis < 0) 
                || (timeOutMillis > 9900)
                || ((timeOutMillis % 100) != 0)) {
            Log.e(TAG, "Invalid timeOutMillis : " + timeOutMillis);
            return -1;
        }
        
        return setSingleParam(137, timeOutMillis / 100);
    }
    
    public int getDecodeFormat() {
        int decodeFormat = -1;
        
        decodeFormat = getSingleParam(238);
        
        return decodeFormat;
    }
    
    /**
     * Only 0 and 1 are sent, as parameter 238; any other value returns -1 locally.
     */
    public int setDecodeFormat(int decodeFormat) {
        if ((decodeFormat != 0)
                && (decodeFormat != 1)) {
            Log.e(TAG, "Invalid decodeFormat : " + decodeFormat);
            return -1;
        }
        
        return setSingleParam(238, decodeFormat);
    }

    /*
     Aim On
     */
    public int aimOn() {
        return sendNeedAckCmd(197, 0x00,
                null, 100);
    }
    
    /*
     AIM Off
     */
    public int aimOff() {
        return sendNeedAckCmd(196, 0x00,
                null, 100);
    }
    
    /*
     Scan Enable
     */
    public int scanEnable() {
        return sendNeedAckCmd(233, 0x00,
                null, 100);
    }
    
    /*
     Scan Disable
     */
    public int scanDisable() {
        return sendNeedAckCmd(234, 0x00,
                null, 100);
    }
       
    /*
     Start Decode
     */
    public int startDecode() {
        return sendNeedAckCmd(228, 0x00,
                null, 100);
    }
    
    /*
     Stop Decode
     */
    public int stopDecode() {
        return sendNeedAckCmd(229, 0x00,
                null, 100);
    }
    
    
    /**
     * Succeeds only when deviceWrite reports the full packet length. A CTS timeout makes
     * deviceWrite return -1, which gives -1 here. No reply is read.
     */
    public int sendACK() {    
        int ret = 0;        
        byte[] cmdAck = N4313Util.getCmdPacket(208, 
                4, 0x00, null);        
        ret = deviceWrite(cmdAck);
        return ((ret == cmdAck.length) ? 0 : -1);
    }
    
    /**
     * Sends the N4313Util.INIT_PARAMS payload with opcode 198, the opcode setSingleParam(int, int)
     * uses, and waits 100 ms for the acknowledgement.
     */
    public int deviceInit() {
        return sendNeedAckCmd(198, 0x00,
                N4313Util.INIT_PARAMS, 100);
    }
    
    public byte[] getRevision() {
        return sendRequestCmd(163, 0x00,
                null, 100);
    }
    
    /**
     * Issues two opcode-128 requests in sequence. The first reply is discarded, and only the
     * second is returned, or null if it was empty.
     */
    public byte[] getSerialNum() {
        byte[] cmdData1 =  {0x00, 0x06, 0x20, 0x00, 0x00, (byte)0xff};
        byte[] cmdData2 = {0x00, 0x06, 0x02, 0x00,  0x02, 0x16};
    
        byte[] retData1 = null;
        byte[] retData2 = null;
    
        retData1 = sendRequestCmd(128, 0x00,
                cmdData1, 100);
        retData2 = sendRequestCmd(128, 0x00,
               cmdData2, 100);
        return retData2;
    }
    
    /**
     * Each of the four revision getters sends its own opcode-163 request, so reading all four
     * fields costs four round trips. A field is returned only when parseReplyRevision yields
     * exactly four entries. This getter takes entry 0; getBoardType, getScannerId and getPgmChksum
     * take entries 1, 2 and 3.
     */
    public String getSwRevision() {
        String swRevision = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;
     
        replyRvsnData = getRevision();
        if (replyRvsnData != null) {
            replyRevision = N4313Util.parseReplyRevision(replyRvsnData);
        }
        
        if ((replyRevision != null) && (4 == replyRevision.length)) {
            swRevision = replyRevision[0];
        }
        
        return swRevision;
    }
    
    public String getBoardType() {
        String boardType = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;
     
        replyRvsnData = getRevision();
        if (replyRvsnData != null) {
            replyRevision = N4313Util.parseReplyRevision(replyRvsnData);
        }
        
        if ((replyRevision != null) && (4 == replyRevision.length)) {
            boardType = replyRevision[1];
        }
        
        return boardType;
    }
    
    public String getScannerId() {
        String scannerId = null ;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;
     
        replyRvsnData = getRevision();
        if (replyRvsnData != null) {
            replyRevision = N4313Util.parseReplyRevision(replyRvsnData);
        }
        
        if ((replyRevision != null) && (4 == replyRevision.length)) {
            scannerId = replyRevision[2];
        }
        
        return scannerId;
    }
    
    /**
     * The reply must carry opcode 128 as reported by the two-argument getPacketOpcode. The serial
     * number is the 9 bytes starting at offset 16, turned into a hex string and back into bytes
     * before being read as ASCII.
     */
    public String getScannerSerialNum() {
        byte[] serialBuf = null;
        int SerialOffset = 16;
        int SerialLen = 9;
        String serialNumStrHex = null;
        String serialNum = null;
        

        serialBuf = getSerialNum();

        if ((serialBuf != null) 
                && (N4313Util.getPacketOpcode(serialBuf, serialBuf.length) 
                        == 128)) {
            serialNumStrHex = OdmUtil.bytesToHexString( 
                    serialBuf, SerialOffset, SerialLen);            

            if (serialNumStrHex != null) {
                serialNum = OdmUtil.bytesToAscii(OdmUtil.hexStringToBytes(serialNumStrHex));
            }
        }
        
        return serialNum;
    }
    
    public String getPgmChksum() {
        String pgmChksum = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;
     
        replyRvsnData = getRevision();
        if (replyRvsnData != null) {
            replyRevision = N4313Util.parseReplyRevision(replyRvsnData);
        }
        
        if ((replyRevision != null) && (4 == replyRevision.length)) {
            pgmChksum = replyRevision[3];
        }
        
        return pgmChksum;
    }
    
    /**
     * Each symbology check reads one parameter and returns true only for the value 1, so a failed
     * read (-1) or any other value reports disabled. The paired setters write 1 or 0 to the same
     * parameter number, here 1.
     */
    public boolean isUPCAEnable(){
         int ret = getSingleParam(1);
         return ret == 1;
     }

     public int setUPCAEnable() {
         return setSingleParam(1, 1);
     }

     public int setUPCADisable() {
         return setSingleParam(1, 0);
     }

     public boolean isUPCEEnable() {
         int ret = getSingleParam(2);
         return ret == 1;
     }

     public int setUPCEEnable() {
         return setSingleParam(2, 1);
     }

     public int setUPCEDisable() {
         return setSingleParam(2, 0);
    }

     public boolean isUPCE1Enable() {
         int ret = getSingleParam(12);
         return ret == 1;
     }

     public int setUPCE1Enable() {
         return setSingleParam(12, 1);
     }

     public int setUPCE1Disable() {
         return setSingleParam(12, 0);
     }

     public boolean isEAN13Enable() {
         int ret = getSingleParam(3);
         return ret == 1;
     }

     public int setEAN13Enable() {
         return setSingleParam(3, 1);
     }

     public int setEAN13Disable() {
         return setSingleParam(3, 0);
     }

     public boolean isEAN8Enable() {
         int ret = getSingleParam(4);
         return ret == 1;
     }

     public int setEAN8Enable() {
         return setSingleParam(4, 1);
     }

     public int setEAN8Disable() {
         return setSingleParam(4, 0);
     }

     /**
      * Code 39 uses parameter 0, the lowest number used by these toggles.
      */
     public boolean isCode39Enable() {
         int ret = getSingleParam(0);
         return ret == 1;
     }

     public int setCode39Enable() {
         return setSingleParam(0, 1);
     }

     public int setCode39Disable() {
         return setSingleParam(0, 0);
     }

     public boolean isInterleaved2of5Enable() {
         int ret = getSingleParam(6);
         return ret == 1;
     }

     public int setInterleaved2of5Enable() {
         return setSingleParam(6, 1);
     }

     public int setInterleaved2of5Disable() {
         return setSingleParam(6, 0);
     }

     public boolean isDiscrete2of5Enable() {
         int ret = getSingleParam(5);
         return ret == 1;
     }

     public int setDiscrete2of5Enable() {
         return setSingleParam(5, 1);
     }

     public int setDiscrete2of5Disable() {
         return setSingleParam(5, 0);
     }

     public boolean isCodabarEnable() {
         int ret = getSingleParam(7);
         return ret == 1;
     }

     public int setCodabarEnable() {
         return setSingleParam(7, 1);
     }

     public int setCodabarDisable() {
         return setSingleParam(7, 0);
     }

     public boolean isCode128Enable() {
         int ret = getSingleParam(8);
         return ret == 1;
     }

     public int setCode128Enable() {
         return setSingleParam(8, 1);
     }

     public int setCode128Disable() {
         return setSingleParam(8, 0);
     }

     public boolean isUCCEAN128Enable() {
         int ret = getSingleParam(14);
         return ret == 1;
     }

     public int setUCCEAN128Enable() {
         return setSingleParam(14, 1);
     }

     public int setUCCEAN128Disable() {
         return setSingleParam(14, 0);
     }

     /**
      * Uses parameter 84, the only toggle number outside the range 0 to 14.
      */
     public boolean isISBT128Enable() {
         int ret = getSingleParam(84);
         return ret == 1;
     }

     public int setISBT128Enable() {
         return setSingleParam(84, 1);
     }

     public int setISBT128Disable() {
         return setSingleParam(84, 0);
     }

     public boolean isCode93Enable() {
         int ret = getSingleParam(9);
         return ret == 1;
     }

     public int setCode93Enable() {
         return setSingleParam(9, 1);
     }

     public int setCode93Disable() {
         return setSingleParam(9, 0);
     }

     public boolean isCode11Enable() {
         int ret = getSingleParam(10);
         return ret == 1;
     }

     public int setCode11Enable() {
         return setSingleParam(10, 1);
     }

     public int setCode11Disable() {
         return setSingleParam(10, 0);
     }

     /**
      * As with the other toggles, a setter returns 0 only when the module answers with opcode 208
      * within 100 ms; confirming the stored value takes a separate query through isMSIEnable.
      */
     public boolean isMSIEnable() {
         int ret = getSingleParam(11);
         return ret == 1;
     }

     public int setMSIEnable() {
         return setSingleParam(11, 1);
     }

     public int setMSIDisable() {
         return setSingleParam(11, 0);
     }

}
