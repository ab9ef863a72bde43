/*
 * Drives a barcode engine attached over a serial tty, with a separate GPIO misc device used for
 * power, trigger and write handshaking. Enabling opens the misc device and raises the GPIO pins.
 * It then waits and probes the engine's baud rate, leaving the tty open at the confirmed rate.
 * Every write goes through deviceWrite, which lowers pin 6, waits for pin 7 to read 0, writes, and
 * raises pin 6 again. Commands are either binary packets built by N4313Util, answered by an ack
 * opcode or a reply packet, or text frames built by setSingleParam(byte[], byte[]). Text commands
 * from sendSerialCommand are queued in mCmdList and sent one at a time by writeCmdToRom on the
 * write thread.
 */
package com.cydaza.scan.dev.honey;

import android.content.Context;
import android.os.SystemProperties;

import com.cydaza.OdmUtil;
import com.cydaza.misc.MiscDevice;
import com.cydaza.n4313.N4313Util;
import com.cydaza.scan.Log;
import com.cydaza.scan.ScanConstants;
import com.cydaza.scan.dev.TtyScanDev;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 *     N4313 scan device V2.0
 * </p>
 */
public class N4313ScanDev_V20 extends TtyScanDev {
    private final static String TAG = "N4313ScanDev_V20" ;

    private final static boolean DEBUG = true ;

    /*baud rates*/
    public static final int B1200 = 1200;
    public static final int B2400 = 2400;
    public static final int B4800 = 4800;
    public static final int B9600 = 9600;
    public static final int B19200 = 19200;
    public static final int B38400 = 38400;
    public static final int B57600 = 57600;
    public static final int B115200 = 115200;

    /**
     * Returned by getDelayStartDecodeTime for the base class to use.
     */
    private final static int DELAY_START_DECODE_TIME = 350;

    /**
     * Returned by getXmlMarking as this device's marker.
     */
    private final static String N4313_XML_MARKING = "n4313";

    private byte[] TimeOut = new byte[] {'A','O','S','M','P','T'};
    private byte[] TimeVal = new byte[] {'A','O','S','M','R','T'};

    /**
     * True only after powerUp succeeded and, in deviceEnable, the baud probe found a rate;
     * sendSerialCommand and updateScannerParam do nothing while it is false.
     */
    private boolean mEnabled = false ;
    /**
     * Tracks whether the tty is open; set only when ttyOpen returned a positive fd, and cleared by
     * deviceClose.
     */
    private boolean mOpened = false ;
    private boolean mReadBlock = false ;
    /**
     * Never reassigned, so ttyInit is always given false for this flag; the pin 6/pin 7 handshake
     * in deviceWrite is done in software instead.
     */
    private boolean mCtsRtsFlowCtrl = false;

    /**
     * Host-side tty rate in bits per second, not the engine's rate code; stays -1 until
     * checkBaudRate or an explicit deviceOpen sets it.
     */
    private int mBaudRate = -1;
    /**
     * Holds the last confirmed rate in bits per second; checkBaudRate reads it with a default of
     * 9600 and writes it back only when the engine confirms that rate.
     */
    private static final String PERSIST_N4313_BAUDRATE = "persist.data.scan.n4313";
    /**
     * FIFO of text commands; sendSerialCommand appends and writeCmdToRom sends and removes the
     * head, so commands go out in the order they were queued.
     */
    private List<String> mCmdList = new ArrayList<String>();

    /**************************************************定时操作**************************************************/
    private static final int time_tdbt = 1    ;           /* input trigger detection
                                                            blanking time */
    /**************************************************串口初始化**************************************************/
    private static final int general_tf = 1 ;            /* Parameters changes take effect (Delay Time) */
    private static final int general_tr = 1 ;           /* Parameters changes take effect (Pulse Width) */
    /**
     * Used both as the settle time after lowering pin 6 and as the wait between readiness polls in
     * deviceWrite.
     */
    private static final int serial_io_trlcl = 25 ;        /* CTS/RTS low to command b (Delay Time) */
    /**
     * Settle time after pin 6 is raised again at the end of each write.
     */
    private static final int serial_io_trhrh = 1;            /* CTS/RTS high to command b (Delay Time) */
    /**************************************************串口指令**************************************************/
    private static final int io_tvlvl = 120 ;         /*For RS-232/RS-485/TTL/USB_COM, the time delay between
                                                        reading one symbol to reading the next for the same
                                                        symbol type (Delay Time). Note the same symbol time
                                                        out setting will be overruled if this time is larger
                                                        than the Same Symbol Time Out setting.*/
    private static final int trigger_tglwl = 10 ;        /* trigger glitch width for level triggered mode */
    private static final int trigger_tghtw = 30 ;        /* trigger hold wide for pulsed mode */
    private static final int trigger_tdbt = 1  ;        /* trigger detection blanking time for pulsed mode */
    /**************************************************powerup**************************************************/
    private static final int powerup_tehpm = 10 ;        /* 	ENGINE_EN high to POWER_MODE control bit initialization */
    private static final int beeper_fblht = 1220  ;     /*beeper frequency (Frequency)
                                                            500 Hz to 4600 Hz*/
    private static final int beeper_tbtw = 120 ;        /*beeper time value (Time On, Time Off)
                                                        0 ms to 2550 ms (in increments of 10 ms)*/
    /**************************************************wakeup**************************************************/
    private static final int wakeup_taldl = 8 ;         /*low power to trigger pullup level*/
    private static final int wakeup_tdlgl = 10  ;       /*wakeup pulse to awake delay*/

    /**
     * Wait after powerUp before the first baud-rate query, so the engine is not spoken to while
     * still starting.
     */
    private static final int HW_INIT_MILLIS = 100;
    private static final int RS232_PD_INIT_MILLIS = 10;




    public N4313ScanDev_V20(Context context, String ttyName)
    {
        super(context, ttyName);
        // The misc device is only created here; it is opened in deviceEnable or wakeUp and closed
        // in deviceDisable.
        mMiscDevice = new MiscDevice("/dev/SE955_MISC", 163);
    }

    @Override
    protected int getMaxPacketLength() {
        // Matches the 256-byte buffers that the request methods read replies into.
        return 256;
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
     * yet enabled; a later call on an enabled device just reapplies configParameters. Returns
     * false when the misc device cannot be opened, when pin 1 could not be raised, or when no baud
     * rate was confirmed.
     */
    public boolean deviceEnable() {


        // open misc device , for get/set GPIO
        if(mMiscDevice.openMiscDevice() < 0){
            if(DEBUG) Log.d(TAG, "Open Misc Device failed .");
            mEnabled = false;
            return mEnabled;
        }

        if(!mEnabled) {

            if(DEBUG) Log.d(TAG, "66 Scan mBaudRate: " + mBaudRate);
            /* power on and check baud rate when first enable */
            mEnabled = powerUp();
            OdmUtil.delayms(HW_INIT_MILLIS);

            // On success checkBaudRate leaves the tty open at the confirmed rate, so later
            // commands can be sent without another deviceOpen.
            mBaudRate = checkBaudRate();
            OdmUtil.delayms(300);
            if(DEBUG) Log.d(TAG, "71 Scan mBaudRate: " + mBaudRate);
            // A failed probe returns false before configParameters runs; the GPIO pins keep the
            // state powerUp gave them.
            if(mBaudRate < 0){ // check failed
                mEnabled = false;
                Log.d(TAG, "get no valid baudrate, baudRate = " + mBaudRate);
                    return mEnabled;
            }
        }
        if(mEnabled){

            configParameters();
        }

        return mEnabled;
    }

    private void configParameters() {
    }

    /**
     * Powers down only if enabled. mEnabled becomes the inverse of powerDown's result, so it stays
     * true when pin 1 could not be lowered. The misc device is closed in both branches.
     */
    public boolean deviceDisable() {
        if(mEnabled){

            boolean ret = powerDown();

            mEnabled = !ret;

            mMiscDevice.closeMiscDevice();
            return ret;
        }

        mMiscDevice.closeMiscDevice();
        return true;
    }

    /**
     * Returns the existing fd without touching the port when it is already open with the same rate
     * and blocking mode; any other change closes and reopens it. Example: deviceOpen(9600, false)
     * twice gives the same fd, but a following deviceOpen(38400, false) closes and reopens the
     * port at 38400. mBaudRate and mReadBlock are updated before ttyOpen, so they hold the
     * requested values even if the open fails. A return value of 0 or less means failure.
     */
    public int deviceOpen(int rate, boolean readblock) {
        int fd = -1;
        Log.e(TAG, " deviceOpen rate = " + rate + "readblock = "+ readblock);

        if(mBaudRate == rate && mReadBlock == readblock && isOpened()){

            return mTtyDev.getFd();
        }

        if(isOpened()){
            closeIfOpen();
        }

        if(mBaudRate != rate){
            mBaudRate = rate;
        }
        if(mReadBlock != readblock){
            mReadBlock = readblock;
        }

        fd = mTtyDev.ttyOpen();
        Log.e(TAG, " fd = " + fd);
        // The port is configured and marked open only on a positive fd; on failure mOpened stays
        // false after the close above.
        if(fd > 0){

            mTtyDev.ttyInit(rate, 8, 1, 0, readblock,mCtsRtsFlowCtrl);
            mOpened = true;
        }

        return fd;
    }

    /**
     * These overloads fill the omitted argument from the last requested rate or mode, so
     * deviceOpen() reopens with whatever the previous call asked for.
     */
    public int deviceOpen(boolean readblock) {
        return deviceOpen(mBaudRate,readblock);
    }

    public int deviceOpen(int rate) {
        return deviceOpen(rate,mReadBlock);
    }

    public int deviceOpen() {
        return deviceOpen(mBaudRate,mReadBlock);
    }

    private void closeIfOpen(){

        if(isOpened()){
            deviceClose();
        }
    }

    /**
     * Returns -1 without calling ttyClose when the port is not marked open.
     */
    public int deviceClose() {
        int ret = -1;
        if(mOpened){

            ret = mTtyDev.ttyClose();
            mOpened = false;
        }

        return ret;
    }

    public int deviceRead(byte[] readBuf) {
        return mTtyDev.ttyRead(readBuf);
    }

    public int deviceRead(byte[] readBuf, int bufLen) {
        return mTtyDev.ttyRead(readBuf,bufLen);
    }

    @Override
    protected int deviceRead(byte[] readBuf, int offset, int bufLen) {
        return mTtyDev.ttyRead(readBuf,offset,bufLen);
    }



    public int deviceWrite(byte[] data) {
        return deviceWrite(data,0,data.length) ;
    }

    public int deviceWrite(byte[] data, int dataLen) {
        return deviceWrite(data,0,dataLen);
    }

    /**
     * Lowers pin 6, then polls pin 7 up to three times, waiting serial_io_trlcl after each miss,
     * and writes only once pin 7 reads 0. Returns -1 with nothing written if it never does. Worst
     * case: 25 ms after lowering, 3 × 25 ms of polling and 1 ms after raising, which is 101 ms.
     * Pin 6 is raised again whether or not the write happened.
     */
    @Override
    protected int deviceWrite(byte[] data, int offset, int dataLen) {
        int ret = -1;
        setRts();
        Log.d(TAG, "dataLen = " + dataLen +" ");
        for(int i = 0; i < 3; i++){

            if(isCtsReady()){
                Log.d(TAG,"deviceWrite >> data[0] = " + data[0]);
                ret = mTtyDev.ttyWrite(data,offset,dataLen);
                Log.d(TAG,"deviceWrite >>ret = " + ret);
                break;
            }
            OdmUtil.delayms(serial_io_trlcl);
        }

        clearRts();
        return ret;
    }

    public int getCurrentBaudRate(){
        return mBaudRate;
    }

    /**
     * Set serial rate
     * @param rate : see #B1200 #B9600 #B57600 etc
     * @return if success to set the rate then return true, otherwise return false
     */
    public boolean setSerialRate(int rate){

        // Closing first forces deviceOpen to reopen even when the rate is unchanged. Only the host
        // side changes; the engine's own rate is set by setBaudRate.
        closeIfOpen();

        int fd =  deviceOpen(rate);

        return fd > 0? true:false;
    }

    /**
     * Maps the engine's rate codes to bits per second: 2 → 1200 up to 7 → 38400. Any other code,
     * including the -1 that getBaudRate returns on failure, maps to -1, so it never matches a real
     * rate in checkBaudRate.
     */
    public int convertRate(int n4313BaudRate){

        int rate = -1;
        switch(n4313BaudRate){

            case 2:
                rate = N4313ScanDev_V20.B1200;
                break;

            case 3:
                rate = N4313ScanDev_V20.B2400;
                break;

            case 4:
                rate = N4313ScanDev_V20.B4800;
                break;

            case 5:
                rate = N4313ScanDev_V20.B9600;
                break;

            case 6:
                rate = N4313ScanDev_V20.B19200;
                break;

            case 7:
                rate = N4313ScanDev_V20.B38400;
                break;

        }

        return rate;
    }

    /**
     * Opens the tty at the persisted rate (default 9600) and asks the engine for its rate code. If
     * the code converts to that rate, the rate is stored and returned. Otherwise it tries 9600,
     * 38400 and 19200 in order, querying up to four times per rate with 100 ms between tries. On a
     * match it closes and reopens at that rate and returns it. If no rate matches it returns -1,
     * with the last tried port closed.
     */
    public int checkBaudRate(){

        int baudRate[] = new int[]{
                B9600,
                B38400,
                B19200,
        };
        int i = 0;
        int j = 0;
        int deviceBaudRate = -1;
        byte[] readBuf = new byte[256];


        int n4313BaudRate = SystemProperties.getInt(PERSIST_N4313_BAUDRATE, B9600);

        Log.e(TAG, "n4313BaudRate = "+n4313BaudRate);
        closeIfOpen();
        Log.e(TAG, "deviceOpen(n4313BaudRate) = " + deviceOpen(n4313BaudRate));
        int n4313Rate = getBaudRate();
        Log.e(TAG, "n4313Rate = "+n4313Rate);
        // Example: persisted 9600, the engine replies with code 5, convertRate(5) = 9600, so 9600
        // is stored again and returned without the fallback loop.
        if(n4313BaudRate == convertRate(n4313Rate)){
            SystemProperties.set(PERSIST_N4313_BAUDRATE,String.valueOf(n4313BaudRate));
            return n4313BaudRate;
        }

        for(i = 0; i < baudRate.length; i++){
            closeIfOpen();

            // A rate whose port fails to open is skipped; no query is made at that rate.
            if(deviceOpen(baudRate[i]) > 0){

                for(j = 0; j < 4; j++){
                    int rate = getBaudRate();
                    if(baudRate[i] == convertRate(rate)){

                        deviceBaudRate = baudRate[i];
                        break;
                    }


                    OdmUtil.delayms(100);
                }

                // Closed even on a match, because the reopen below goes through deviceOpen with
                // the found rate.
                deviceClose();
            }

            if(deviceBaudRate > 0){

                deviceOpen(deviceBaudRate);
                break;
            }
        }

        Log.d(TAG, "checkBaudRate, get rate: " + deviceBaudRate);
        return deviceBaudRate;
    }

    /**
     * Raises pins 2, 4, 5 and 6 before pins 1 and 0, so the trigger (4) and RTS (6) lines are
     * already in their released high state when the last two pins change. Only the result of the
     * pin 1 write decides the return value. Ends with a 10 ms wait.
     */
    private boolean powerUp(){

        int ret = 0;
        
        mMiscDevice.setPinHigh(2);
        
        // Trigger released (high)
        mMiscDevice.setPinHigh(4);
        
	    mMiscDevice.setPinHigh(5);

        // RTS released (high)
        mMiscDevice.setPinHigh(6);
     
        ret = mMiscDevice.setPinHigh(1);
        
        mMiscDevice.setPinHigh(0);
        
        OdmUtil.delayms(10);

        return ret == 0? true:false;
    }

    /**
     * Lowers pins 1 and 0 first, then 6, 2, 4 and 5, the reverse grouping of powerUp. As in
     * powerUp, success depends only on the pin 1 write.
     */
    private boolean powerDown(){

        int ret = 0;

        ret = mMiscDevice.setPinLow(1);
        
        mMiscDevice.setPinLow(0);
                
        mMiscDevice.setPinLow(6);

        mMiscDevice.setPinLow(2);
    	
        // Trigger <--Low
        mMiscDevice.setPinLow(4);
        
	    mMiscDevice.setPinLow(5);


        return ret == 0? true:false;
    }

    /**
     * Pin 4 low presses the hardware trigger; doHwTriggerUp raises it back to the released level
     * that powerUp set.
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
	 * Converts the bytes read to ASCII. Replies starting with "AOS" or "." return null, so command
	 * echoes are not reported as barcodes. Anything else loses its last two characters: an
	 * 8-character read gives its first 6, and a read of fewer than 2 characters gives an empty
	 * string through Math.max.
	 */
	@Override
    protected String getBarcodeData(byte[] readBuf, int readRet) {

        String snStr = OdmUtil.bytesToAscii(readBuf, 0, readRet);
        int length = snStr.length();

        if(snStr.startsWith("AOS") || snStr.startsWith(".")){

            snStr = null;
        }
        else{

            snStr = snStr.substring(0, Math.max(0, length - 2));
        }

        return snStr;
    }

    @Override
    protected byte[] getBarcodeRawByte(byte[] readBuf, int readRet) {
        Log.w(TAG, "getBarcodeRawByte: not implemented for this scanner");
        return null;
    }

    /**
     * Sends only the head of mCmdList on each call. The read thread is stopped first so the
     * frame's reply is read by sendNeedAckCmd. The command goes out as a text frame with an empty
     * value, e.g. "AOSMPT500" becomes a 13-byte frame (3 header bytes, 9 command bytes, 1
     * trailer).
     */
    @Override
    protected void writeCmdToRom() {

        String cmd = null;
        if(mCmdList.size() > 0){

            cmd = mCmdList.get(0);
        }

        if(cmd != null){

            byte[] data = cmd.getBytes();
            byte[] value = new byte[0];
            stopReadThread();
            int ret = setSingleParam(data, value);
            // Only "DEFALT" reports its result through notifyParamSetComplete; sendNeedAckCmd
            // returns only 0 or -1, so exactly one branch runs.
            if(cmd.equals("DEFALT")){
                if(ret == 0){
                    if (DEBUG) Log.d(TAG, "Send Factory Default Cmd , Success .");
                    notifyParamSetComplete(0, 255);
                }else if(ret == -1){
                    if (DEBUG) Log.d(TAG, "Send Factory Default Cmd , Failed .");
                    notifyParamSetComplete(-1, 255);
                }
            }
            // remove(Object) drops the first equal entry, which is the head just sent, even when
            // duplicates are queued.
            mCmdList.remove(cmd);
        }

    }


    @Override
    public boolean open() {

        return deviceEnable();
    }

    /**
     * Closes the tty before powering down; sleep does the same two steps in the opposite order.
     */
    @Override
    public boolean close() {
        deviceClose();
        deviceDisable();
        return true;
    }

    @Override
    public void sleep() {

        deviceDisable();
        deviceClose();
    }

    /**
     * Restores power like deviceEnable but skips the baud probe and reopens the tty with the
     * previous rate and blocking mode. deviceOpen runs even when powerUp failed.
     */
    @Override
    public void wakeUp() {

        // open misc device , for get/set GPIO
        if(mMiscDevice.openMiscDevice() < 0){
            if(DEBUG) Log.d(TAG, "Open Misc Device failed .");
            mEnabled = false;
            return;
        }

        if(!mEnabled) {

            mEnabled = powerUp();
        }

        deviceOpen();
        if(mEnabled){

            configParameters();
        }
    }

    /**
     * Sends the text query through sendRequestCmd with a 100 ms wait and returns the whole reply
     * as ASCII, or null when nothing was read. UTF-8 is a charset every Java platform must
     * support, so the catch does not run in practice.
     */
    public String getScannerName() {
        int readRet = 0;
        int i;
        String str = "P_NAME?!";
        byte[] destObj = null;
        byte[] retData = null;
        String scannerType = null;

        try{
            destObj = str.getBytes("UTF-8");
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }

        for(i = 0; i < str.length(); i++){

            if (DEBUG) Log.d(TAG, "getScannerName =" + destObj[i]);
        }

        retData = sendRequestCmd(destObj, 100);
        if (DEBUG) Log.d(TAG, "getScannerName ret1=(hex) " + OdmUtil.bytesToHexString(retData));
        if (retData != null) {
            if (DEBUG) Log.d(TAG, "getScannerName ret1=(Ascii) " + OdmUtil.bytesToAscii(retData));
        }
        if (retData != null) {
            scannerType = OdmUtil.bytesToAscii(retData);
        }

        if (DEBUG) Log.d(TAG, "scannerType = " + scannerType);
        return scannerType;
    }

    /**
     * Pin 6 low starts a write; the 25 ms settle time comes before deviceWrite's first readiness
     * check.
     */
    private void setRts() {
        mMiscDevice.setPinLow(6);
        OdmUtil.delayms(serial_io_trlcl);
    }

    public void clearRts() {
        mMiscDevice.setPinHigh(6);
        OdmUtil.delayms(serial_io_trhrh);
    }


    /**
     * Reads 0 on pin 7 as ready; deviceWrite writes only after this returns true.
     */
    public boolean isCtsReady() {
        int ret = mMiscDevice.getPinState(7);
        return 0 == ret;
    }

    /**
     * Reports true when pin 3 reads 0.
     */
    public boolean isBeeperRequest() {
        int ret = mMiscDevice.getPinState(3);
        return 0 == ret;
    }

    public boolean isLowPwrMode(){
        return false;
    }

    /**
     * Clears stale input so only this command's reply is read, wraps the data with
     * N4313Util.getCmdPacket, writes it and waits a fixed time. It then does a single read of up
     * to 256 bytes. Returns an array trimmed to the bytes read, or null when the read returned 0
     * or less. The write result is not checked; a failed write shows up as an empty or unrelated
     * read.
     */
    public byte[] sendRequestCmd(byte[] data, int ackWaitMillis) {
        int readRet = 0;
        byte[] cmdPacket = null;
        byte[] readBuf = null;
        byte[] dataBuf = null;

        cleanReadCache();

        cmdPacket = N4313Util.getCmdPacket(data);
        if (DEBUG) Log.d(TAG, "cmdPacket = " + new String(cmdPacket));
        if (DEBUG) Log.d(TAG, "cmdPacket[0] = " + cmdPacket[0]);
        deviceWrite(cmdPacket);
        OdmUtil.delayms(ackWaitMillis);

        readBuf = new byte[256];
        readRet = deviceRead(readBuf);
        if (DEBUG) Log.d(TAG, "readRet "+readRet);
        if (readRet > 0) {
            dataBuf = new byte[readRet];
            System.arraycopy(readBuf, 0, dataBuf, 0, readRet);
        }
        return dataBuf;
    }

    /**
     * Same request flow as the byte[] overload, but the packet is built from an opcode, status and
     * data, so callers such as getRevision pass only the opcode.
     */
    public byte[] sendRequestCmd(int cmd, int status, byte[] data, int ackWaitMillis) {

        int readRet = 0;
        byte[] cmdPacket  = null;
        byte[] readBuf;
        byte[] dataBuf = null;

        cleanReadCache();

        cmdPacket = N4313Util.getCmdPacket(cmd,
                4, status, data);

        if(DEBUG) Log.d(TAG, "send cmd " + N4313Util.getOpcodeString(cmd));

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
     * Reads at most 3 bytes and counts the command as accepted only when their opcode is 208, the
     * same opcode sendACK sends. No reply, or any other opcode, gives -1.
     */
    public int sendNeedAckCmd(int cmd, int status, byte[] data, int ackWaitMillis) {
        int readRet = 0;
        cleanReadCache();

        byte[] cmdPacket = N4313Util.getCmdPacket(cmd,
                4, status, data);

        if(DEBUG) Log.d(TAG, "send cmd " + N4313Util.getOpcodeString(cmd));

        deviceWrite(cmdPacket);
        OdmUtil.delayms(ackWaitMillis);

        byte[] cmdAck = new byte[3];
        readRet = deviceRead(cmdAck);
        if (readRet > 0 && N4313Util.getPacketOpcode(cmdAck) == 208) {

            return 0;
        } else {


            return -1;
        }
    }

    /**
     * Writes an already framed text command. Any byte read within the wait counts as success, and
     * the reply's content is not checked. The read is capped at the frame length minus 3, e.g. up
     * to 10 bytes for a 13-byte frame.
     */
    public int sendNeedAckCmd(byte[] data, int ackWaitMillis) {
        int readRet = 0;
        cleanReadCache();


        deviceWrite(data);
        OdmUtil.delayms(ackWaitMillis);

        if(DEBUG) Log.d(TAG, "data = "+new String(data));
        for(int i = 0; i < data.length; i++){

            if(DEBUG) Log.d(TAG, "data["+i+"] = "+data[i]);
        }
        byte[] cmdAck = new byte[data.length - 3];
        readRet = deviceRead(cmdAck);
        if (readRet > 0) {
            if(DEBUG) Log.d(TAG, "Send Cmd Success , readRet = "+readRet);
            return 0;
        } else {

            if(DEBUG) Log.d(TAG, "Send Cmd Failed , readRet = "+readRet);
            return -1;
        }
    }

    /**
     * Ignored while not enabled. Only the scan timeout key is handled: the value is multiplied by
     * 100 and queued as text, so "5" becomes "AOSMPT500". An empty value sends nothing; a
     * non-numeric value throws NumberFormatException from parseInt.
     */
    @Override
    public void updateScannerParam(String key, String sValue, boolean bValue) {
        if (!mEnabled) {
            return;
        }

        switch (key) {
            case "key_scan_timeout":
                if(!sValue.equals("")){
                    sendSerialCommand("AOSMPT"+ (Integer.parseInt(sValue)*100));
                    if (DEBUG) Log.d(TAG, "sendSerialCommand Scan Timeout , Value = " + sValue);
                }

                break;

            default:
                break;
        }
    }

    /**
     * The overloads default the reply wait to 100 ms, and the int form wraps the parameter number
     * in a one-byte array.
     */
    public byte[] getParam(byte[] paramNumData, int ackWaitMillis) {
        return sendRequestCmd(paramNumData, ackWaitMillis);
    }

    public byte[] getParam(byte[] paramNumData) {
        return getParam(paramNumData, 100);
    }

    public byte[] getParam(int paramNum, int ackWaitMillis) {
        return getParam(new byte[] { (byte) paramNum }, ackWaitMillis);
    }

    public byte[] getParam(int paramNum) {
        return getParam(paramNum, 100);
    }

    /**
     * Accepts a reply only if it is a valid packet with opcode 198 and echoes the requested
     * parameter number at byte 5; the value is byte 6. Java widens that byte as signed, so raw
     * values 128–255 come back negative. Any rejected reply returns -1.
     */
    public int getSingleParam(int paramNum) {
        byte[] paramData = null;
        int value = -1;

        paramData = getParam(paramNum, 100);

        if ((paramData != null)
                && N4313Util.isValidPacket(paramData)
                && (N4313Util.getPacketOpcode(paramData) == 198)
                && (paramData[5] == (byte)paramNum)) {
            value = paramData[6];
        }
        return value;
    }

    /**
     * Needs a reply longer than 6 bytes whose bytes 3–5 match bytes 3–5 of the request, so the
     * request must be at least 6 bytes long. Byte 6 is read as an ASCII digit: '3' (51) minus 48
     * gives 3.
     */
    public int getSingleParam(byte[] paramNumData) {
        byte[] paramData = null;
        int value = -1;

        paramData = getParam(paramNumData, 100);

        if ((paramData != null) && (paramData.length > 6)) {

                Log.e(TAG,"paramData[3] = "+paramData[3]);
                Log.e(TAG,"paramData[4] = "+paramData[4]);
                Log.e(TAG,"paramData[5] = "+paramData[5]);
                Log.e(TAG,"paramNumData[3] = "+paramNumData[3]);
                Log.e(TAG,"paramNumData[4] = "+paramNumData[4]);
                Log.e(TAG,"paramNumData[5] = "+paramNumData[5]);
            if((paramData[3] ==  paramNumData[3])&&(paramData[4] ==  paramNumData[4])&&(paramData[5] ==  paramNumData[5])){

                Log.e(TAG,"paramData[6] = "+paramData[6]);
                value = paramData[6] - 48;
            }
        }
        return value;
    }

    /**
     * Writes one parameter with opcode 198, the same opcode getSingleParam(int) expects in
     * replies. Both numbers are cast to byte, so only their low 8 bits are sent.
     */
    public int setSingleParam(int paramNum, int value) {
        return sendNeedAckCmd(198, 0,
                new byte[]{(byte)0xFF, (byte)paramNum, (byte)value}, 100);
    }

    /**
     * A return of 0 means the command was queued, not that it reached the engine; results come
     * later through writeCmdToRom.
     */
    @Override
    public int sendSerialCommand(String cmd) {
        if (DEBUG) Log.d(TAG, "N4313 sendSerialCommand cmd = "+cmd +" mEnabled = "+mEnabled);
        if(!mEnabled){
            return -1;
        }

        mCmdList.add(cmd);

        startWriteCmdThread();
        return 0;
    }

    /**
     * Builds a text frame of 3 fixed header bytes, the parameter bytes, the value bytes and one
     * trailing byte, so its length is 4 + both lengths. Example: "DEFALT" with an empty value
     * gives 10 bytes, with the command at 3–8 and the trailer at 9. Sent with an 800 ms reply
     * wait.
     */
    public int setSingleParam(byte[] paramNumData, byte[] value) {

        int len = 4 + paramNumData.length + value.length;

        byte[] data = new byte[len];

        data[0] = 22;
        data[1] = 77;
        data[2] = 13;

        if(paramNumData.length >0){
            System.arraycopy(paramNumData, 0, data, 3, paramNumData.length);
        }

        if(value.length >0){
            System.arraycopy(value, 0, data, 3+paramNumData.length, value.length);
        }
        data[len-1] = 46;

        return sendNeedAckCmd(data, 800);
    }


    /**
     * Requests parameter 254 with a longer 300 ms wait and returns the raw reply.
     */
    public byte[] getAllParam() {
        if(DEBUG) Log.d(TAG,"getAllParam");
        return getParam(254, 300);
    }

    public int setBeepCode(int beepCode) {
        if(DEBUG) Log.d(TAG,"setBeepCode to: " + beepCode);
        return sendNeedAckCmd(230, 0,
                new byte[] { (byte)beepCode }, 100);
    }

    /**
     * Sends opcode 198 with the single byte 0xFF and no parameter number, unlike
     * setSingleParam(int, int), which sends three bytes.
     */
    public int disableBeep() {
        if(DEBUG) Log.d(TAG,"disableBeep");
        return sendNeedAckCmd(198, 0,
                new byte[] { (byte)0xFF }, 100);
    }

    public int getPowerMode() {
        int powerMode = getSingleParam(128);

        if(DEBUG) Log.d(TAG,"getPowerMode ret: " + powerMode);
        return powerMode;
    }

    /**
     * Only 0 and 1 are sent; other values return -1 without touching the port.
     */
    public int setPowerMode(int powerMode) {
        if(DEBUG) Log.d(TAG,"setPowerMode to: " + powerMode);
        if ((powerMode == 0)
                || (powerMode == 1)) {
            return setSingleParam(128, powerMode);
        } else {
            Log.e(TAG, "Invalid powerMode : " + powerMode);
            return -1;
        }
    }

    public int getTriggerMode() {
        int triggerMode = getSingleParam(138);
        if(DEBUG) Log.d(TAG,"getTriggerMode ret: " + triggerMode);
        return triggerMode;
    }

    /**
     * Only the modes 0, 2, 4, 7 and 8 are sent; any other value returns -1 without any serial
     * traffic.
     */
    public int setTriggerMode(int triggerMode) {
        if(DEBUG) Log.d(TAG,"setTriggerMode to: " + triggerMode);
        if ((triggerMode == 0)
                || (triggerMode == 2)
                || (triggerMode == 4)
                || (triggerMode == 7)
                || (triggerMode == 8)) {
            return setSingleParam(138, triggerMode);
        } else {
            Log.e(TAG, "Invalid triggerMode : " + triggerMode);
            return -1;
        }
    }

    /**
     * Returns the engine's rate code, not bits per second; convertRate translates it, and -1 means
     * the query failed.
     */
    public int getBaudRate() {
        int rate = getSingleParam(N4313Util.ParamNumBaudRate);

        Log.d(TAG,"getBaudRate rate: "+rate);
        return rate;
    }

    /**
     * Accepts codes 0–9 and sends each as its ASCII digit: 5 + 0x30 is '5'. Only the engine
     * changes; the host tty stays at mBaudRate until setSerialRate or deviceOpen changes it.
     */
    public int setBaudRate(int baudRate) {
        if(DEBUG) Log.d(TAG,"setBaudRate to: " + baudRate);
        if ((baudRate < 0) || (baudRate > 9)) {
            Log.e(TAG, "Invalid baudRate : " + baudRate);
            return -1;
        }

        byte[] Rs232BaudRate = new byte[] {(byte)(baudRate+0x30)};
        return setSingleParam(N4313Util.SetBaudRate,Rs232BaudRate);
    }

    /**
     * Parameter 136 is kept in 100 ms units, so 30 reads as 3000 ms. Values of 0 or less are
     * returned unscaled, so -1 still signals failure.
     */
    public int getLaserOnTime() {
        int onTimeMillis = -1;

        onTimeMillis = getSingleParam(136);
        if (onTimeMillis > 0) {
            onTimeMillis *= 100;
        }

        if(DEBUG) Log.d(TAG, "getLaserOnTime ret: " + onTimeMillis);
        return onTimeMillis;
    }

    /**
     * Accepts 500–25500 ms in steps of 100 and sends the count of 100 ms units: 3000 ms sends 30.
     */
    public int setLaserOnTime(int onTimeMillis) {
        if(DEBUG) Log.d(TAG, "setLaserOnTime to: " + onTimeMillis + " ms");
        if ((onTimeMillis < 500) || (onTimeMillis > 25500) || ((onTimeMillis % 100) != 0)) {
            Log.e(TAG, "Invalid onTimeMillis : " + onTimeMillis);
            return -1;
        }

        return setSingleParam(136, onTimeMillis / 100);
    }

    /**
     * Parameter 237 in 100 ms units; a stored 15 reads back as 1500 ms.
     */
    public int getAimDuration() {
        int aimDuration = -1;

        aimDuration = getSingleParam(237);
        if (aimDuration > 0) {
            aimDuration *= 100;
        }

        if(DEBUG) Log.d(TAG, "getAimDuration ret: " + aimDuration);
        return aimDuration;
    }

    /**
     * Accepts 100–9900 ms in steps of 100, sent as 1–99.
     */
    public int setAimDuration(int aimDuraMillis) {
        if(DEBUG) Log.d(TAG, "setAimDuration to: " + aimDuraMillis + " ms");
        if ((aimDuraMillis < 100) || (aimDuraMillis > 9900) || ((aimDuraMillis % 100) != 0)) {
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

        if(DEBUG) Log.d(TAG, "getSameSymbolTimeOut ret: " + timeOutMills);
        return timeOutMills;
    }

    /**
     * Parameter 137 accepts 0–9900 ms in steps of 100; 0 is allowed here and reads back as 0
     * because getSameSymbolTimeOut scales only positive values.
     */
    public int setSameSymbolTimeOut(int timeOutMillis) {
        if(DEBUG) Log.d(TAG, "setSameSymbolTimeOut to: " + timeOutMillis + " ms");
        if ((timeOutMillis < 0) || (timeOutMillis > 9900) || ((timeOutMillis % 100) != 0)) {
            Log.e(TAG, "Invalid timeOutMillis : " + timeOutMillis);
            return -1;
        }

        return setSingleParam(137, timeOutMillis / 100);
    }

    public int getDecodeFormat() {
        int decodeFormat = getSingleParam(238);

        if(DEBUG) Log.d(TAG, "getDecodeFormat ret: " + decodeFormat);
        return decodeFormat;
    }

    /**
     * Parameter 238 takes only 0 or 1.
     */
    public int setDecodeFormat(int decodeFormat) {
        if(DEBUG) Log.d(TAG, "setDecodeFormat to: " + decodeFormat);
        if ((decodeFormat != 0)
                && (decodeFormat != 1)) {
            Log.e(TAG, "Invalid decodeFormat : " + decodeFormat);
            return -1;
        }

        return setSingleParam(238, decodeFormat);
    }

    /**
     * Aim on/off and scan enable/disable use opcodes 197, 196, 233 and 234 with no data, and each
     * needs the 208 ack to return 0.
     */
    public int aimOn() {
        if(DEBUG) Log.d(TAG, "AimOn");
        return sendNeedAckCmd(197, 0, null, 100);
    }

    public int aimOff() {
        if(DEBUG) Log.d(TAG, "AimOff");
        return sendNeedAckCmd(196, 0, null, 100);
    }

    public int scanEnable() {
        if(DEBUG) Log.d(TAG, "scanEnable");
        return sendNeedAckCmd(233, 0, null, 100);
    }

    public int scanDisable() {
        if(DEBUG) Log.d(TAG, "scanDisable");
        return sendNeedAckCmd(234, 0, null, 100);
    }

    @Override
    public int getDelayStartDecodeTime() {
        return DELAY_START_DECODE_TIME;
    }

    @Override
    public String getXmlMarking() {
        return N4313_XML_MARKING;
    }

    /**
     * Queues two text commands in order. Only "DEFALT" reports a result through
     * notifyParamSetComplete; "BEPBEP0" is sent without one.
     */
    @Override
    public void sendFactoryResetCmd() {

        if(DEBUG) Log.d(TAG, "sendFactoryResetCmd: sendSerialCommand DEFALT BEPBEP0");
        sendSerialCommand("DEFALT");
        sendSerialCommand("BEPBEP0");
    }

    public int startDecode() {
        if(DEBUG) Log.d(TAG, "startDecode");
        return sendNeedAckCmd(228, 0, null, 100);
    }

    public int stopDecode() {
        if(DEBUG) Log.d(TAG, "stopDecode");
        return sendNeedAckCmd(229, 0, null, 100);
    }

    /**
     * Sends the 208 packet without waiting for any reply. It returns 0 only when deviceWrite
     * reports the full packet length, so a handshake timeout (-1) or a short write gives -1.
     */
    public int sendACK() {
    	int ret = 0;
    	if(DEBUG) Log.d(TAG, "sendACK");
        byte[] cmdAck = null;
    	
        cmdAck = N4313Util.getCmdPacket(
        		208, 4, 0, null);
    	
    	ret = deviceWrite(cmdAck);
    	if (ret == cmdAck.length) {
    		ret = 0;
    	} else {
    		ret = -1;
    	}
    	
    	return ret;
    }

    /**
     * Sends the N4313Util.INIT_PARAMS bytes as one opcode 198 write and needs the 208 ack.
     */
    public int deviceInit() {
        if(DEBUG) Log.d(TAG, "deviceInit");

        return sendNeedAckCmd(198, 0,
                N4313Util.INIT_PARAMS, 100);
    }

    /**
     * Opcode 163 request returning the raw reply; the four revision getters below each send their
     * own request and parse it.
     */
    public byte[] getRevision() {
        if(DEBUG) Log.d(TAG, "getRevision");
        return sendRequestCmd(163, 0, null, 100);
    }

    /**
     * Sends two opcode 128 requests in order. The first reply is only logged; the second reply is
     * returned.
     */
    public byte[] getSerialNum() {
    	if(DEBUG) Log.d(TAG, "getSerialNum");
        byte[] cmdData1 = new byte[] {0x00, 0x06, 0x20, 0x00, 0x00, (byte)0xFF};
        byte[] cmdData2 = new byte[] {0x00, 0x06, 0x02, 0x00, 0x02, 0x16};
        byte[] retData1 = null;
        byte[] retData2 = null;

    	retData1 = sendRequestCmd(128, 0, cmdData1, 100);
    	if(DEBUG) Log.d(TAG, "getSerialNum ret1: " + OdmUtil.bytesToHexString(retData1));
    	
    	retData2 = sendRequestCmd(128, 0, cmdData2, 100);
    	if(DEBUG) Log.d(TAG, "getSerialNum ret2: " + OdmUtil.bytesToHexString(retData2));
        
        return retData2;
    }

    /**
     * The revision reply must parse into exactly four fields; field 0 is returned here, and any
     * other field count gives null.
     */
    public String getSwRevision() {
        String swRevision = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();
        
        if (replyRvsnData != null) {
            replyRevision = N4313Util.parseReplyRevision(replyRvsnData);
        }
        
        if ((replyRevision != null)
                && (4 == replyRevision.length)) {
            swRevision = replyRevision[0];
        }

        if(DEBUG) Log.d(TAG, "getSwRevision: " + swRevision);
        return swRevision;
    }

    /**
     * Same request and parse as getSwRevision, returning field 1.
     */
    public String getBoardType() {
        String boardType = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();
        
        if (replyRvsnData != null) {
            replyRevision = N4313Util.parseReplyRevision(replyRvsnData);
        }
        
        if ((replyRevision != null)
                && (4 == replyRevision.length)) {
            boardType = replyRevision[1];
        }

        if(DEBUG) Log.d(TAG, "getBoardType: " + boardType);
        return boardType;
    }

    public String getScannerId() {
        String scannerId = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();
        
        if (replyRvsnData != null) {
            replyRevision = N4313Util.parseReplyRevision(replyRvsnData);
        }
        
        if ((replyRevision != null)
                && (4 == replyRevision.length)) {
            scannerId = replyRevision[2];
        }

        if(DEBUG) Log.d(TAG, "getScannerId: end: " + scannerId);
        return scannerId;
    }

   @Override
    public int getScannerModel() {
        return ScanConstants.SCANNER_N4313;
    }

    /**
     * Accepts the reply only if N4313Util reports opcode 128 for it. It then takes 9 bytes
     * starting at offset 16 as hex and converts that hex back to bytes and then to ASCII, so the
     * result is those 9 bytes read as text. Returns null otherwise.
     */
    @Override
    public String getScannerSerialNumber() {
        byte[] serialBuf = null;
        int SerialOffset = 16;
        int SerialLen = 9;
        String serialNumStrHex = null;
        String serialNum = null;

    	serialBuf = getSerialNum();
        
        if ((serialBuf != null)
            && N4313Util.getPacketOpcode(serialBuf, serialBuf.length)
                    == 128) {
            serialNumStrHex = OdmUtil.bytesToHexString(serialBuf,
                    SerialOffset, SerialLen);
        	if (DEBUG) Log.d(TAG, "getScannerSerialNum serialNumStrHex= " + serialNumStrHex);
            if (null != serialNumStrHex) {
                serialNum = OdmUtil.bytesToAscii(
                        OdmUtil.hexStringToBytes(serialNumStrHex));
            }
        }

        if(DEBUG) Log.d(TAG, "getScannerSerialNum serialNum= " + serialNum);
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
        
        if ((replyRevision != null)
                && (4 == replyRevision.length)) {
            pgmChksum = replyRevision[3];
        }

        if(DEBUG) Log.d(TAG, "getPgmChksum: " + pgmChksum);
        return pgmChksum;
    }

    /**
     * Each symbology pair below reads one parameter and writes 1 or 0 to it. The getter is true
     * only for a value of exactly 1, so a failed read (-1) shows as disabled.
     */
    public boolean isUPCAEnable() {
        int ret = getSingleParam(1);

        if(DEBUG) Log.d(TAG,"UPC_A ret: "+ ret);
        return (ret == 1);
    }

    public int setUPCAEnable() {
        if(DEBUG) Log.d(TAG,"set UPC_A enable ");
        return setSingleParam(1, 1);
    }

    public int setUPCADisable() {
        if(DEBUG) Log.d(TAG,"set UPC_A disable ");
        return setSingleParam(1, 0);
    }

    public boolean isUPCEEnable() {
        int ret = getSingleParam(2);

        if(DEBUG) Log.d(TAG,"UPC_E ret: "+ ret);
        return (ret == 1);
    }

    public int setUPCEEnable() {
        if(DEBUG) Log.d(TAG,"set UPC_E enable ");
        return setSingleParam(2, 1);
    }

    public int setUPCEDisable() {
        if(DEBUG) Log.d(TAG,"set UPC_E disable ");
        return setSingleParam(2, 0);
    }

    public boolean isUPCE1Enable() {
        int ret = getSingleParam(12);

        if(DEBUG) Log.d(TAG,"UPC_E1 ret: "+ ret);
        return (ret == 1);
    }

    public int setUPCE1Enable() {
        if(DEBUG) Log.d(TAG,"set UPC_E1 enable ");
        return setSingleParam(12, 1);
    }

    public int setUPCE1Disable() {
        if(DEBUG) Log.d(TAG,"set UPC_E1 disable ");
        return setSingleParam(12, 0);
    }

    public boolean isEAN13Enable() {
        int ret = getSingleParam(3);

        if(DEBUG) Log.d(TAG,"EAN_13 ret: "+ ret);
        return (ret == 1);
    }

    public int setEAN13Enable() {
        if(DEBUG) Log.d(TAG,"set EAN_13 enable ");
        return setSingleParam(3, 1);
    }

    public int setEAN13Disable() {
        if(DEBUG) Log.d(TAG,"set EAN_13 disable ");
        return setSingleParam(3, 0);
    }

    public boolean isEAN8Enable() {
        int ret = getSingleParam(4);

        if(DEBUG) Log.d(TAG,"EAN_8 ret: "+ ret);
        return (ret == 1);
    }

    public int setEAN8Enable() {
        if(DEBUG) Log.d(TAG,"set EAN_8 enable ");
        return setSingleParam(4, 1);
    }

    public int setEAN8Disable() {
        if(DEBUG) Log.d(TAG,"set EAN_8 disable ");
        return setSingleParam(4, 0);
    }

    /**
     * Code 39 uses parameter 0, the lowest number in this group.
     */
    public boolean isCode39Enable() {
        int ret = getSingleParam(0);

        if(DEBUG) Log.d(TAG,"Code39 ret: "+ ret);
        return (ret == 1);
    }

    public int setCode39Enable() {
        if(DEBUG) Log.d(TAG,"set Code39 enable ");
        return setSingleParam(0, 1);
    }

    public int setCode39Disable() {
        if(DEBUG) Log.d(TAG,"set Code39 disable ");
        return setSingleParam(0, 0);
    }

    public boolean isInterleaved2of5Enable() {
        int ret = getSingleParam(6);

        if(DEBUG) Log.d(TAG,"Interleaved 2 of 5 ret: "+ ret);
        return (ret == 1);
    }

    public int setInterleaved2of5Enable() {
        if(DEBUG) Log.d(TAG,"set Interleaved 2 of 5 enable ");
        return setSingleParam(6, 1);
    }

    public int setInterleaved2of5Disable() {
        if(DEBUG) Log.d(TAG,"set Interleaved 2 of 5 disable ");
        return setSingleParam(6, 0);
    }

    public boolean isDiscrete2of5Enable() {
        int ret = getSingleParam(5);

        if(DEBUG) Log.d(TAG,"Discrete 2 of 5 ret: "+ ret);
        return (ret == 1);
    }

    public int setDiscrete2of5Enable() {
        if(DEBUG) Log.d(TAG,"set Discrete 2 of 5 enable ");
        return setSingleParam(5, 1);
    }

    public int setDiscrete2of5Disable() {
        if(DEBUG) Log.d(TAG,"set Discrete 2 of 5 disable ");
        return setSingleParam(5, 0);
    }

    public boolean isCodabarEnable() {
        int ret = getSingleParam(7);

        if(DEBUG) Log.d(TAG,"Codabar ret: "+ ret);
        return (ret == 1);
    }

    public int setCodabarEnable() {
        if(DEBUG) Log.d(TAG,"set Codabar enable ");
        return setSingleParam(7, 1);
    }

    public int setCodabarDisable() {
        if(DEBUG) Log.d(TAG,"set Codabar disable ");
        return setSingleParam(7, 0);
    }

    public boolean isCode128Enable() {
        int ret = getSingleParam(8);

        if(DEBUG) Log.d(TAG,"Code128 ret: "+ ret);
        return (ret == 1);
    }

    public int setCode128Enable() {
        if(DEBUG) Log.d(TAG,"set Code128 enable ");
        return setSingleParam(8, 1);
    }

    public int setCode128Disable() {
        if(DEBUG) Log.d(TAG,"set Code128 disable ");
        return setSingleParam(8, 0);
    }

    public boolean isUCCEAN128Enable() {
        int ret = getSingleParam(14);

        if(DEBUG) Log.d(TAG,"UCC/EAN-128 ret: "+ ret);
        return (ret == 1);
    }

    public int setUCCEAN128Enable() {
        if(DEBUG) Log.d(TAG,"set UCC/EAN-128 enable ");
        return setSingleParam(14, 1);
    }

    public int setUCCEAN128Disable() {
        if(DEBUG) Log.d(TAG,"set UCC/EAN-128 disable ");
        return setSingleParam(14, 0);
    }

    /**
     * ISBT 128 uses parameter 84, outside the 0–14 range the other symbologies here use.
     */
    public boolean isISBT128Enable() {
        int ret = getSingleParam(84);

        if(DEBUG) Log.d(TAG,"ISBT 128 ret: "+ ret);
        return (ret == 1);
    }

    public int setISBT128Enable() {
        if(DEBUG) Log.d(TAG,"set ISBT 128 enable ");
        return setSingleParam(84, 1);
    }

    public int setISBT128Disable() {
        if(DEBUG) Log.d(TAG,"set ISBT 128 disable ");
        return setSingleParam(84, 0);
    }

    public boolean isCode93Enable() {
        int ret = getSingleParam(9);

        if(DEBUG) Log.d(TAG,"Code 93 ret: "+ ret);
        return (ret == 1);
    }

    public int setCode93Enable() {
        if(DEBUG) Log.d(TAG,"set Code 93 enable ");
        return setSingleParam(9, 1);
    }

    public int setCode93Disable() {
        if(DEBUG) Log.d(TAG,"set Code 93 disable ");
        return setSingleParam(9, 0);
    }

    public boolean isCode11Enable() {
        int ret = getSingleParam(10);

        if(DEBUG) Log.d(TAG,"Code 11 ret: "+ ret);
        return (ret == 1);
    }

    public int setCode11Enable() {
        if(DEBUG) Log.d(TAG,"set Code 11 enable ");
        return setSingleParam(10, 1);
    }

    public int setCode11Disable() {
        if(DEBUG) Log.d(TAG,"set Code 11 disable ");
        return setSingleParam(10, 0);
    }

    /**
     * MSI is parameter 11, written as 1 to enable or 0 to disable, like the others.
     */
    public boolean isMSIEnable() {
        int ret = getSingleParam(11);

        if(DEBUG) Log.d(TAG,"MSI ret: "+ ret);
        return (ret == 1);
    }

    public int setMSIEnable() {
        if(DEBUG) Log.d(TAG,"set MSI enable ");
        return setSingleParam(11, 1);
    }

    public int setMSIDisable() {
        if(DEBUG) Log.d(TAG,"set MSI disable ");
        return setSingleParam(11, 0);
    }
}
