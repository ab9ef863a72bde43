/*
 * Drives a serial barcode scan module through a tty, plus a misc control device whose pins power
 * the module and serve as its hardware trigger. Enabling opens the misc device, raises the power
 * pins, waits, and then probes the module's baud rate by querying parameter 156 at candidate
 * rates, leaving the tty open at the rate that answered. Each parameter read or write flushes the
 * read cache, writes a packet built by UE966Util, sleeps a fixed time and makes a single read for
 * the reply. Parameter changes from the base class are queued in shared lists, and
 * startWriteCmdThread is then called; writeCmdToRom takes the head of each queue and writes it
 * with the permanent variants. Scan packets become text or raw bytes depending on mDecodeFormat,
 * which setDecodeFormat keeps in step with the module.
 */
package com.cydaza.scan.dev.minde;

import android.content.Context;
import android.os.SystemProperties;

import com.cydaza.OdmUtil;
import com.cydaza.misc.MiscDevice;
import com.cydaza.scan.Log;
import com.cydaza.scan.ScanConstants;
import com.cydaza.scan.dev.TtyScanDev;
import com.cydaza.ue966.UE966Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UE966ScanDev_V20 extends TtyScanDev {


    private static final String TAG = "UE966Device_V20";
    private static final boolean DEBUG = true;

    /**
     * Returned unchanged by getDelayStartDecodeTime.
     */
    private static final int DELAY_START_DECODE_TIME = 200;

    /**
     * Returned unchanged by getXmlMarking.
     */
    private static final String UE966_XML_MARKING = "ue966";

    private int mFd = -1;
    /**
     * Set once powerOn reports 0, and cleared only by a successful powerOff; setSingleParameter,
     * setDoubleParameter and updateScannerParam do nothing while it is false.
     */
    private boolean mEnabled = false;
    /**
     * Set only when ttyOpen returns a descriptor above 0, and cleared by deviceClose; isOpened
     * reports it.
     */
    private boolean mOpened = false;
    /**
     * Blocking flag passed to ttyInit; deviceOpen compares it with the request to decide whether
     * the tty must be reopened.
     */
    private boolean mReadBlock = false;
    /**
     * Host-side tty rate in bits per second, -1 until checkBaudRate finds a rate; deviceOpen
     * overwrites it with the requested rate even when the open then fails.
     */
    private int mBaudRate = -1;
    /**
     * The decode format set by setDecodeFormat; back to 0 at power-off, which drops it.
     */
    private volatile int mDecodeFormat = 0;

    /**
     * Default pause between sending a command and reading its reply, and the pause between
     * baud-rate retries; it is doubled for permanent writes and tripled for getAllParam.
     */
    private static final int HW_INIT_MILLIS = 100;
    private static final int RS232_PD_INIT_MILLIS = 10;

    /**
     * System property holding the last rate that answered a probe; checkBaudRate tries it first
     * and defaults to 9600 when it is unset.
     */
    private static final String PERSIST_UE966_BAUDRATE = "persist.sys.data.scan.ue966";

    /**
     * mNumList and mValueList are parallel queues: entry i of one pairs with entry i of the other,
     * so both must always grow and shrink together; the pair -1/-1 marks a factory reset.
     */
    private ArrayList<Integer> mNumList = new ArrayList<Integer>();
    private ArrayList<Integer> mValueList = new ArrayList<Integer>();
    /**
     * Each queued map holds the keys num1, num2 and value, which writeCmdToRom reads back by those
     * exact names.
     */
    private ArrayList<Map<String,Integer>> mDoubleNumList = new ArrayList<Map<String,Integer>>();


    private static final int time_tdbt    = 1;
    private static final int general_tf    = 1;
    private static final int general_tr    = 1;
    private static final int serial_io_trlcl    = 25;
    private static final int serial_io_trhrh    = 1;
    private static final int trigger_tglwl    = 10;
    private static final int trigger_tghtw    = 30;
    private static final int trigger_tdbt    = 1;
    private static final int wakeup_taldl    = 8;
    private static final int wakeup_tdlgl    = 10;

    /**
     * Assigns the inherited mMiscDevice, whose pins 0, 1, 2, 4, 5 and 6 powerOn and powerOff
     * drive, and whose pin 4 also acts as the trigger.
     */
    public UE966ScanDev_V20(Context context, String ttyName) {
        super(context,ttyName);
        mMiscDevice = new MiscDevice("/dev/SE955_MISC", 0xa3);
    }

    @Override
    protected int getMaxPacketLength() {
        // Matches the 258-byte read buffers used by checkBaudRate and sendRequestCmd.
        return 258;
    }


    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean isOpened() {

        return mOpened;
    }

    public boolean isReadBlock() {
        return mReadBlock;
    }

	/**
	 * Opens the misc device on every call, even when the module is already enabled; in that case
	 * the power-up and baud probe are skipped and only configParameters runs. If powerOn fails,
	 * mBaudRate keeps any earlier rate and the method returns false; if no rate is known,
	 * deviceDisable also runs.
	 */
	public boolean deviceEnable() {
        int ret = -1;

		//open UE966 misc device
		if( mMiscDevice.openMiscDevice() < 0 ){
            Log.d(TAG, "Open Misc Device failed .");
            mEnabled = false;
            return mEnabled;
		}

        if (!mEnabled) {
            //power up module
            ret = powerOn();

            //wait 500ms
            OdmUtil.delayms(500);
            if (ret == 0) {
                mEnabled = true;
                mBaudRate = checkBaudRate();
            }
            // With mEnabled still true here, deviceDisable lowers the power pins and closes the
            // misc device, leaving the module off after a failed probe.
            if (mBaudRate < 0) {
                deviceDisable();
                mEnabled = false;
                Log.d(TAG, "get no valid baudrate, baudRate = " + mBaudRate);
                return mEnabled;
            }
        }

        //config parameters
        if (mEnabled) {
            configParameters();
        }

        return mEnabled;
    }

	/**
	 * Returns true only when powerOff ran and its pin write returned 0; when the module was not
	 * enabled, it returns false even though the misc device is still closed.
	 */
	public boolean deviceDisable() {
        int ret = -1;
        //power down UE966 module
        if (mEnabled) {
            ret = powerOff();
            if (ret == 0) {
                mEnabled = false;
                mDecodeFormat = 0;
            }

        }

        mMiscDevice.closeMiscDevice();

        return (ret == 0);
    }

	/**
	 * Reuses the open tty when the rate and the blocking mode both match. Otherwise it closes the
	 * tty, records the new settings and opens it again. A descriptor of 0 or below counts as
	 * failure and leaves mOpened false, but the new rate and mode stay recorded for later calls.
	 */
	public int deviceOpen(int rate, boolean readblock) {
        int fd = -1;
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

        if (fd > 0) {
            // Configures the freshly opened tty with the requested rate and blocking mode before
            // mOpened is set.
            mTtyDev.ttyInit(rate, 8, 2, 0, readblock);
            mOpened = true;
        }

        return fd;
    }

	/**
	 * Each of these overloads fills any argument it omits from the stored mBaudRate or mReadBlock.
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
	 * Returns the result of ttyClose, or -1 when nothing was open.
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
	 * Each read overload hands the call straight to the tty device and returns its byte count.
	 */
	public int deviceRead(byte[] readBuf) {
		return mTtyDev.ttyRead(readBuf);
    }

	public int deviceRead(byte[] readBuf, int bufLen) {
        return mTtyDev.ttyRead(readBuf,bufLen);
    }

	@Override
	protected int deviceRead(byte[] readBuf, int offset, int bufLen) {
        return mTtyDev.ttyRead(readBuf, offset, bufLen);
    }

	/**
	 * Both overloads write from offset 0; the one-argument form sends the whole array.
	 */
	public int deviceWrite(byte[] data) {
        return deviceWrite(data,0,data.length);
    }

	public int deviceWrite(byte[] data, int dataLen) {
        return deviceWrite(data,0,dataLen);
    }

	@Override
	public int deviceWrite(byte[] data, int offset,int dataLen){
        int ret = -1;
        ret = mTtyDev.ttyWrite(data,offset,dataLen);
        return ret;
    }

    public int getCurrentBaudRate(){
        return mBaudRate;
    }

    /**
     * Changes only the host tty rate; the module's own rate setting (parameter 156) is left
     * untouched. Returns true when the reopen yields a descriptor above 0.
     */
    public boolean setSerialRate(int rate) {
        closeIfOpen();

        int fd = deviceOpen(rate);

        return (fd > 0);
    }

    /**
     * Maps the module's rate code, the value of parameter 156, to bits per second: codes 3 through
     * 8 become 1200 through 38400, so a reply of 6 gives 9600. Any other code, including -1 from a
     * failed read, gives -1.
     */
    private int convertRate(int ue966BaudRate) {

        int baudRate = -1;
        switch (ue966BaudRate) {
            case 3:
                baudRate = 1200;
                break;
            case 4:
                baudRate = 2400;
                break;
            case 5:
                baudRate = 4800;
                break;
            case 6:
                baudRate = 9600;
                break;
            case 7:
                baudRate = 19200;
                break;
            case 8:
                baudRate = 38400;
                break;
        }
        return baudRate;

    }

	/**
	 * First opens at the stored rate and asks for the module's rate code; a matching answer is
	 * re-stored and returned with the tty left open. Otherwise it tries 9600, 38400 and 19200 with
	 * up to 5 queries each, pausing 100 ms between them. Example: stored 9600, module at 38400 —
	 * the first query fails, all 5 tries at 9600 fail, then 38400 gets code 8 and is returned. The
	 * property is not updated on the loop path.
	 */
	public int checkBaudRate() {

        //try the stored rate first, then each candidate rate up to 5 times
        int[] baudRate = {9600,
                38400,
                19200};
        int i,j;
        int deviceBaudRate = -1;
        byte[] readBuf = new byte[258];
        int rate = -1;
        int ue966BaudRate = SystemProperties.getInt(PERSIST_UE966_BAUDRATE,9600);

        // Closes any open tty first, so the deviceOpen call below always reopens at the stored
        // rate instead of reusing an existing connection.
        closeIfOpen();
        deviceOpen(ue966BaudRate);
        int ue966Rate = getBaudRate();
        if (ue966BaudRate == convertRate(ue966Rate)) {
            SystemProperties.set(PERSIST_UE966_BAUDRATE, String.valueOf(ue966BaudRate));
            return ue966BaudRate;
        }

        for (i = 0; i < baudRate.length; i++) {
            Log.d(TAG, "baudRate[" + i + "], get rate: " + baudRate[i]);
            if (deviceOpen(baudRate[i]) > 0) {
                for (j = 0; j < 5; j++) {

                    rate = getBaudRate();
                    // The log line calls getBaudRate again, so each attempt sends two queries to
                    // the module.
                    Log.d(TAG, "getBaudRate(): " + getBaudRate());
                    if (baudRate[i] == convertRate(rate)) {
                        deviceBaudRate = baudRate[i];
                        break;
                    }
                    OdmUtil.delayms(UE966ScanDev_V20.HW_INIT_MILLIS);
                }

                // The tty is closed after every candidate, the matching one included; it is then
                // reopened at the found rate before the loop stops.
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
     * Raises pins 0, 1, 2, 4, 5 and 6, but returns only pin 1's result, so a failure on any other
     * pin goes unreported. Pin 4 ends high, the same state doHwTriggerUp sets.
     */
    private int powerOn(){
        int ret = -1;

        mMiscDevice.setPinHigh(0);

        ret = mMiscDevice.setPinHigh(1);

        mMiscDevice.setPinHigh(2);

        mMiscDevice.setPinHigh(4);

        mMiscDevice.setPinHigh(5);

        mMiscDevice.setPinHigh(6);

        return ret;
    }

    /**
     * Lowers the same pins powerOn raises; only pin 1's result is returned, and deviceDisable
     * decides on that value alone.
     */
    private int powerOff(){
        int ret = -1;

        mMiscDevice.setPinLow(0);
        
        ret = mMiscDevice.setPinLow(1);

        mMiscDevice.setPinLow(2);
       
        mMiscDevice.setPinLow(4);
        
        mMiscDevice.setPinLow(5);

        mMiscDevice.setPinLow(6);

        return ret;
    }

    @Override
    public void doHwTriggerDown(){
        mMiscDevice.setPinLow(4);
    }

    @Override
    public void doHwTriggerUp(){
        mMiscDevice.setPinHigh(4);
    }

    @Override
    public void closeTtyDevice(){
        deviceClose();
    }

    @Override
    public int setSingleParameter(int paramNum ,int paramVal){
        final int FLAG = 0xFFFF;
        if (!mEnabled) {
            return -1;
        }
        if (paramNum != FLAG) {
            mNumList.add(paramNum);
            mValueList.add(paramVal);
        } else {
            mNumList.add(-1);
            mValueList.add(-1);
        }
        startWriteCmdThread();
        
        return 0;
    }

    @Override
    public int setDoubleParameter(int paramNum1 ,int paramNum2 ,int paramVal) {
        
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

    @Override
    protected String getBarcodeData( byte[] readBuf, int readRet) {
        String snStr = null;
        int opcode = UE966Util.getPacketOpcode(readBuf, readRet);

        if (mDecodeFormat == 1
                && opcode == UE966Util.DECODE_DATA) {
            snStr = UE966Util.parseDecodeData(readBuf, readRet);
        } else if (mDecodeFormat == 0
                && opcode == 0) {

            snStr = OdmUtil.bytesToAscii(readBuf, 0, readRet);
        }
        return snStr;
    }

    @Override
    protected byte[] getBarcodeRawByte(  byte[] readBuf, int readRet) {
        int opcode = UE966Util.getPacketOpcode(readBuf, readRet);
        if (mDecodeFormat == 1 && opcode == UE966Util.DECODE_DATA) {
            return UE966Util.getDecodeDataByte();
        }
        if ( opcode == 0) {
            int dataLen = readRet;
            if (dataLen <= 0) {
                return null;
            }
            byte[] rawByte = new byte[dataLen];
            System.arraycopy(readBuf,0,rawByte,0,dataLen);
            return rawByte;
        }
        return null;
    }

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
    public void wakeUp() {

    	//open UE966 misc device
    	if( mMiscDevice.openMiscDevice() < 0 ){
            Log.d(TAG, "Open Misc Device failed .");
            mEnabled = false;
            return;
    	}

    	//power up module
    	if(!mEnabled) {
    		mEnabled = (powerOn() == 0);
    	}
               
        deviceOpen();
    }

    @Override
    public void sleep() {
        deviceClose();
        deviceDisable();
    }

    /**
     * Performs one exchange: flush, build the packet, write it, sleep for ackWaitMillis, then make
     * a single read of up to 258 bytes. The reply is not checked here; callers validate it.
     * Returns a copy trimmed to exactly the bytes read, or null when the read returns 0 or less.
     */
    public byte[] sendRequestCmd(int cmd, int status, byte[] data, int ackWaitMillis) {
        int readRet = 0;
        byte[] cmdPacket = null;
        byte[] readBuf = null;
        byte[] dataBuf = null;

        cleanReadCache();

        //package the data
        cmdPacket = UE966Util.getCmdPacket(cmd, 4, status, data);
        Log.d(TAG, "send cmd " + UE966Util.getOpcodeString(cmd));
        //send data
        deviceWrite(cmdPacket);

        OdmUtil.delayms(ackWaitMillis);

        readBuf = new byte[258];

        readRet = deviceRead(readBuf);

        if (readRet > 0) {
            dataBuf = new byte[readRet];
            System.arraycopy(readBuf,0,dataBuf,0,readRet);
        }

        return dataBuf;
    }

    /**
     * Writes three zero bytes and waits 20 ms before flushing, so the ack read starts from the
     * flushed state. It then sends the command, waits, and reads up to 6 bytes. Returns 0 only
     * when the reply's opcode is 208, the opcode sendACK itself sends; otherwise it returns -1.
     */
    public int sendNeedAckCmd(int cmd, int status, byte[] data, int ackWaitMillis) {
        int readRet = 0;

        final byte[] dataZero = {0, 0, 0};
        deviceWrite(dataZero);
        OdmUtil.delayms(20);


        cleanReadCache();

        //package the data
        byte[] cmdPacket = UE966Util.getCmdPacket(cmd, 4, status, data);

        Log.d(TAG, "send cmd " + UE966Util.getOpcodeString(cmd));
        //send data
        deviceWrite(cmdPacket);

        //wait for ack
        OdmUtil.delayms(ackWaitMillis);

        //check ack
        byte[] cmdAck = new byte[6];

        readRet = deviceRead(cmdAck);

        if (readRet > 0) {
            int opcode = UE966Util.getPacketOpcode(cmdAck);
            if (opcode == 208) {
                Log.d(TAG, "Send Cmd Success , ret = " + readRet);
                return 0;
            }
        }


        Log.d(TAG, "Send Cmd Failed , ret = " + readRet);
        return -1;
        
    }

    /**
     * Unlike sendNeedAckCmd, this flushes before the zero bytes, then sends the prebuilt packet as
     * is, waits 100 ms and checks for the 208 ack.
     */
    public int sendNeedAckCmdPermanent() {
        int readRet = 0;


        byte[] cmdAck = new byte[6];

        //Flush first
        cleanReadCache();

        //prebuilt settings packet
        final byte[] dataAllSettings = {0x14, (byte)0xC6, 0x04, 0x08, 0x00, 0x09, 0x01, 0x1A, 0x01, (byte)0xF2, 0x72,
                0x01, 0x06, 0x01, 0x16, 0x06, 0x17, 0x0C, 0x12, 0x01, (byte)0xFD, 0x37};
        final byte[] dataZero = {0, 0, 0};

        deviceWrite(dataZero);
        OdmUtil.delayms(20);
        deviceWrite(dataAllSettings);
        OdmUtil.delayms(100);

        //check ack
        readRet = deviceRead(cmdAck);

        if (readRet > 0) {

            int opcode = UE966Util.getPacketOpcode(cmdAck);
            if (opcode == 208) {
                Log.d(TAG,"sendNeedAckCmdPermanent SUCCESS.");
                return 0;
            }
        }

        Log.d(TAG, "sendNeedAckCmdPermanent  FAILED.");

        return -1;
    }
    

    /**
     * Requests a parameter with opcode 199; getSingleParam expects the answer to carry opcode 198.
     */
    public byte[] getParam(byte[] paramNumData, int ackWaitMillis) {
        return sendRequestCmd(199, 0, paramNumData, ackWaitMillis);

    }

    public byte[] getParam(byte[] paramNumData) {
        return getParam(paramNumData, 100);
    }

    /**
     * The parameter number is cast to one byte, so only its low 8 bits are sent.
     */
    public byte[] getParam(int paramNum, int ackWaitMillis) {
        return getParam(new byte[]{(byte) paramNum}, ackWaitMillis);
    }

    public byte[] getParam(int paramNum) {
        return getParam(paramNum, 100);
    }

    //single param, single opcode(byte)
    public int getSingleParam(int paramNum) {

        int value = -1;
        byte[] paramData = null;

        paramData = getParam(paramNum, HW_INIT_MILLIS);

        if ((paramData != null)
                &&UE966Util.isValidPacket(paramData)
                &&UE966Util.getPacketOpcode(paramData) == 198 
                && paramData[5] == (byte) paramNum) {

            value = paramData[6] & 0xFF;
        }

        return value;
    }

    //single param, nun(byte) opcode(byte)
    public int getSingleParam(byte[] paramNumData) {

        int value = -1;
        byte[] paramData = null;

        paramData = getParam(paramNumData, HW_INIT_MILLIS);

        if ((paramData != null)
                &&UE966Util.isValidPacket(paramData)
                &&UE966Util.getPacketOpcode(paramData) == 198 
                && paramData[5] == paramNumData[0] && paramData[6] == paramNumData[1]) {

            value = paramData[7] & 0xFF;
        }
        return value;
    }

    /**
     * Sends opcode 198 with status 0 and data {0xFF, number, value}; the Permanent variants below
     * differ only in using status 8 and waiting 200 ms for the ack.
     */
    public int setSingleParam(int paramNum, int value) {
        return sendNeedAckCmd(198, 0,
                new byte[]{(byte) 0xFF, (byte) paramNum,
                        (byte) value}, HW_INIT_MILLIS);
    }

    public int setDoubleParam(int paramNum1, int paramNum2, int value) {
        return sendNeedAckCmd(198, 0,
                new byte[]{(byte) 0xFF, (byte) paramNum1,
                        (byte) paramNum2, (byte) value}, HW_INIT_MILLIS);
    }

    public int setSingleParamPermanent(int paramNum, int value) {
        return sendNeedAckCmd(198, 8,
                new byte[]{(byte) 0xFF, (byte) paramNum,
                        (byte) value}, HW_INIT_MILLIS * 2);
    }

    public int setDoubleParamPermanent(int paramNum1, int paramNum2, int value) {
        return sendNeedAckCmd(198, 8,
                new byte[]{(byte) 0xFF, (byte) paramNum1,
                        (byte) paramNum2, (byte) value}, HW_INIT_MILLIS * 2);
    }


    /**
     * Builds {0xFF, number bytes..., value}. Example: a two-byte number {a, b} with value v gives
     * {0xFF, a, b, v}, length 4; an empty array gives just {0xFF, v}.
     */
    public int setSingleParam(byte[] paramNumData, int value) {

        int len = 2 + paramNumData.length;
        byte[] data = new byte[len];

        data[0] = (byte) 0xFF;

        if (paramNumData.length > 0) {
            System.arraycopy(paramNumData,0, data, 1 ,paramNumData.length);
        }

        data[len - 1] = (byte) value;

        return sendNeedAckCmd(198, 0, data, HW_INIT_MILLIS);
    }
 
    //request all param
    public byte[] getAllParam() {
        if (DEBUG)    Log.d(TAG, "getAllParam");
        return getParam(254, HW_INIT_MILLIS * 3);
    }

    /**
     * Sends opcode 230 with the beep code as a single byte, so only its low 8 bits reach the
     * module.
     */
    public int setBeepCode(int beepCode) {
        if (DEBUG)    Log.d(TAG, "setBeepCode to: " + beepCode);
        return sendNeedAckCmd(230, 0, new byte[]{(byte) beepCode}, HW_INIT_MILLIS);
    }
   
    /**
     * Sends opcode 198 with the lone data byte 0xFF and no parameter number or value.
     */
    public int disableBeep() {
        if (DEBUG)    Log.d(TAG, "disableBeep");
        return sendNeedAckCmd(198, 0, new byte[]{(byte) 0xff}, HW_INIT_MILLIS);
    }

    public int getPowerMode() {
        int powerMode = getSingleParam(128);
        if (DEBUG)    Log.d(TAG, "getPowerMode ret: " + powerMode);
        return powerMode;
    }

    /**
     * Only modes 0 and 1 are accepted; anything else returns -1 without sending.
     */
    public int setPowerMode(int powerMode) {
        if (DEBUG)    Log.d(TAG, "setPowerMode to: " + powerMode);
        
        if (powerMode != 0
                && powerMode != 1) {
            Log.e(TAG, "Invalid powerMode : " + powerMode);
            return -1;
        }
        return setSingleParam(128, powerMode);
    }

    public int getTriggerMode() {
        int triggerMode = getSingleParam(138);
        if (DEBUG)    Log.d(TAG, "getTriggerMode ret: " + triggerMode);
        return triggerMode;
    }

    /**
     * Accepted modes are 0, 2, 4, 7 and 8; anything else returns -1 without contacting the module.
     */
    public int setTriggerMode(int triggerMode) {
        if (DEBUG)    Log.d(TAG, "setTriggerMode to: " + triggerMode);
        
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
        int rate = getSingleParam(156);
        if (DEBUG)    Log.d(TAG, "getBaudRate rate: " + rate);
        return rate;
    }

    /**
     * Accepts codes 1 through 8, although convertRate only knows codes 3 through 8. It changes
     * only the module side; the host tty and mBaudRate stay as they are until setSerialRate is
     * called.
     */
    public int setBaudRate(int baudRate) {
        if (DEBUG)    Log.d(TAG, "setBaudRate to: " + baudRate);
        
        if (baudRate < 1 
                || baudRate > 8) {
            Log.e(TAG, "Invalid baudRate : " + baudRate);
            return -1;
        }
        return setSingleParam(156, baudRate);
    }

    /**
     * The module stores this time in units of 100 ms: a reply of 30 becomes 3000 ms, while 0 and
     * -1 pass through unscaled.
     */
    public int getLaserOnTime() {
        int onTimeMillis = -1;

        onTimeMillis = getSingleParam(136);
        if (onTimeMillis > 0) {
            onTimeMillis = onTimeMillis * 100;
        }
        if (DEBUG)    Log.d(TAG, "getLaserOnTime ret: " + onTimeMillis);
        return onTimeMillis;
    }

    public int setLaserOnTime(int onTimeMillis) {
        if (DEBUG)    Log.d(TAG, "setLaserOnTime to: " + onTimeMillis + " ms");
        
        // The range 500 to 25500 in steps of 100 maps to 5 through 255, which fits the single
        // value byte; 2500 ms is sent as 25.
        if (onTimeMillis < 500 || onTimeMillis > 25500 || (onTimeMillis % 100) != 0) {
            Log.e(TAG, "Invalid onTimeMillis : " + onTimeMillis);
            return -1;
        }
        
        return setSingleParam(136, onTimeMillis / 100);
    }

    /**
     * Same 100 ms unit as the laser time: a reply of 15 gives 1500 ms, while 0 and -1 pass
     * through.
     */
    public int getAimDuration() {
        int aimDuration = -1;

        aimDuration = getSingleParam(237);
        if (aimDuration > 0) {
            aimDuration = aimDuration * 100;
        }
        if (DEBUG)    Log.d(TAG, "getAimDuration ret: " + aimDuration);
        return aimDuration;
    }

    public int setAimDuration(int aimDuraMillis) {
        if (DEBUG)    Log.d(TAG, "setAimDuration to: " + aimDuraMillis + " ms");
        
        // 100 to 9900 ms in steps of 100 maps to 1 through 99; 1200 ms is sent as 12.
        if (aimDuraMillis < 100 || aimDuraMillis > 9900 || (aimDuraMillis % 100) != 0) {
            Log.e(TAG, "Invalid aimDuraMillis : " + aimDuraMillis);
            return -1;
        }
        
        return setSingleParam(237, aimDuraMillis / 100);
    }

    /**
     * A reply of 5 gives 500 ms; 0 and -1 pass through unscaled.
     */
    public int getSameSymbolTimeOut() {
        int timeOutMills = -1;

        timeOutMills = getSingleParam(137);
        if (timeOutMills > 0) {  
            timeOutMills = timeOutMills * 100;
        }
        if (DEBUG)    Log.d(TAG, "getSameSymbolTimeOut ret: " + timeOutMills);
        return timeOutMills;
    }

    public int setSameSymbolTimeOut(int timeOutMillis) {
        if (DEBUG)    Log.d(TAG, "setSameSymbolTimeOut to: " + timeOutMillis + " ms");
        
        // Unlike the other timers, 0 is allowed here, so the range maps to 0 through 99.
        if (timeOutMillis < 0 || timeOutMillis > 9900 || (timeOutMillis % 100) != 0) {
            Log.e(TAG, "Invalid timeOutMillis : " + timeOutMillis);
            return -1;
        }
        
        return setSingleParam(137, timeOutMillis / 100);
    }

    public int getDecodeFormat() {
        int decodeFormat = getSingleParam(238);
        if (DEBUG)    Log.d(TAG, "getDecodeFormat ret: " + decodeFormat);
        return decodeFormat;
    }

    @Override
    protected void writeCmdToRom() {
        int num = -2;
        int value = -2;
        Map<String, Integer> map = null;
    
        //write number and value data
        if (mNumList.size() > 0) {
            num = mNumList.get(0).intValue();
            value = mValueList.get(0).intValue();
        }

        // The reset marker is routed to sendFactoryDefaultCmd, which reports its own result under
        // key 0xFF, so nothing further is reported here.
        if (num == -1 && value == -1) {
            Log.d(TAG, "send factory reset cmd .");
            stopReadThread();
            sendFactoryDefaultCmd();
            mNumList.remove(0);
            mValueList.remove(0);
        } else if (num != -2 && value != -2) {
            Log.d(TAG, "write cmd to rom , num = " + num + " value = " + value);                
            stopReadThread();                          
            // Queued writes always use the permanent form, status 8 with a 200 ms wait.
            notifyParamSetComplete(setSingleParamPermanent(num, value), num);
            mNumList.remove(0);
            mValueList.remove(0);
        }

        //write double num data
        if (mDoubleNumList.size() > 0) {
            map = mDoubleNumList.get(0);
        }

        // A double entry is processed in the same call as any single entry, after it.
        if (map != null) {
            int num1, num2, val;
            stopReadThread();
            num1 = map.get("num1").intValue();
            num2 = map.get("num2").intValue();
            val = map.get("value").intValue();
            Log.d(TAG, "write double num cmd, num1 = " + num1 + " num2 = " + num2 + " value = " + val);      
            notifyParamSetComplete(setDoubleParamPermanent(num1, num2, val), num2);       
            mDoubleNumList.remove(0);
        }
    }

    /**
     * Waits 2 seconds first, sends the zero bytes, waits 20 ms, flushes, and then sends the
     * prebuilt packet. After 800 ms it reads a 6-byte ack. The result, 0 or -1, is both returned
     * and reported through notifyParamSetComplete under key 0xFF.
     */
    public int sendFactoryDefaultCmd() {

        int readRet = 0;

        //delayms between sending cmds
        OdmUtil.delayms(2000);

        final byte[] dataZero = {0, 0, 0};
        deviceWrite(dataZero);
        OdmUtil.delayms(20);        

        //prebuilt factory default packet
        byte[] cmdPacket = {0x04, (byte)0xC8, 0x04, 0x00, (byte)0xFF, 0x30};

        cleanReadCache();

        deviceWrite(cmdPacket);

        OdmUtil.delayms(800);

        //check ack
        byte[] cmdAck = new byte[6];

        readRet = deviceRead(cmdAck);
        
        if (readRet > 0) {
            int opcode = UE966Util.getPacketOpcode(cmdAck);
            if (opcode == 208) {
                Log.d(TAG, "Send Factory Default Cmd , Success , readRet =" + readRet);
                notifyParamSetComplete(0, 0xFF);
                return 0;
            } 
        } 

        Log.d(TAG, "Send Factory Default Cmd , Failed , readRet =" + readRet);
        notifyParamSetComplete(-1, 0xFF);
        return -1;
    }
    
    /**
     * mDecodeFormat changes only after an acked write, so getBarcodeData parses packets the way
     * the module is currently set to send them. This write uses status 0, not the permanent form.
     */
    public int setDecodeFormat(int decodeFormat) {
        if (DEBUG)    Log.d(TAG, "setDecodeFormat to: " + decodeFormat);
        
        if (decodeFormat != 1
                && decodeFormat != 0) {
            Log.e(TAG, "Invalid decodeFormat : " + decodeFormat);
            return -1;
        }
        
        int ret = setSingleParam(238, decodeFormat);
        if (ret == 0) {
            mDecodeFormat = decodeFormat;
        }
        return ret;
    }


    @Override
    public void updateScannerParam(String key, String sValue, boolean bValue) {
        if (mEnabled) {
            switch (key) {
                case "key_scan_timeout":
                    if (!sValue.equals("")) {
                        OdmUtil.delayms(100);
                        setSingleParameter(136, Integer.parseInt(sValue));
                        Log.d(TAG, "Send Scan Timeout Cmd , value = " + sValue);
                    }
                    break;
            }
        }
    }

    private void configParameters() {
    }

    /**
     * aimOn, aimOff, scanEnable, scanDisable, startDecode and stopDecode each send a data-less
     * command (opcodes 197, 196, 233, 234, 228 and 229) and return 0 only on a 208 ack.
     */
    public int aimOn() {
        Log.d(TAG, "AimOn");
        return sendNeedAckCmd(197, 0, null, HW_INIT_MILLIS);
    }

    public int aimOff() {
        Log.d(TAG, "AimOff");
        return sendNeedAckCmd(196, 0, null, HW_INIT_MILLIS);
    }

    public int scanEnable() {
        Log.d(TAG, "scanEnable");
        return sendNeedAckCmd(233, 0, null, HW_INIT_MILLIS);
    }

    public int scanDisable() {
        Log.d(TAG, "scanDisable");
        return sendNeedAckCmd(234, 0, null, HW_INIT_MILLIS);
    }

    @Override
    public int getDelayStartDecodeTime() { return DELAY_START_DECODE_TIME; }

    @Override
    public String getXmlMarking() { return UE966_XML_MARKING; }

    @Override
    public void sendFactoryResetCmd() {
        Log.d(TAG, "sendFactoryResetCmd: setSingleParameter(0xFFFF, 1)");
        setSingleParameter(0xFFFF, 1);
    }

    public int startDecode() {
        Log.d(TAG, "startDecode");
        return sendNeedAckCmd(228, 0, null, HW_INIT_MILLIS);
    }

    public int stopDecode() {
        Log.d(TAG, "stopDecode");
        return sendNeedAckCmd(229, 0, null, HW_INIT_MILLIS);
    }

    /**
     * Sends the 208 packet that the other methods expect as an ack, and counts it a success only
     * if every byte was written.
     */
    public int sendACK() {
        Log.d(TAG, "sendACK");
        byte[] cmdAck = UE966Util.getCmdPacket(208, 4, 0, null);
        int ret = 0;
        ret = deviceWrite(cmdAck);
        return (ret == cmdAck.length) ? 0 : -1;
    }

    /**
     * Sends UE966Util.INIT_PARAMS as the data of a status-0 parameter write (opcode 198).
     */
    public int deviceInit() {
        Log.d(TAG, "deviceInit");
        return sendNeedAckCmd(198, 0, UE966Util.INIT_PARAMS, HW_INIT_MILLIS);
    }


    /**
     * Opcode 163 request; getSwRevision, getBoardType, getScannerId and getPgmChksum each issue
     * their own request and take fields 0 to 3 of the parsed reply.
     */
    public byte[] getRevision() {
        Log.d(TAG, "getRevision");
        return sendRequestCmd(163, 0, null, HW_INIT_MILLIS);
    }

    /**
     * Sends two opcode-128 requests with prebuilt data; the first reply is only logged, and only
     * the second is returned, or null if no bytes came back.
     */
    public byte[] getSerialNum() {
        Log.d(TAG, "getSerialNum");
        byte[] cmdData1 = {0x00, 0x06, 0x20, 0x00, 0x00, (byte)0xFF};
        byte[] cmdData2 = {0x00, 0x06, 0x02, 0x00, 0x02, 0x16};
        byte[] retData1 = null;
        byte[] retData2 = null;
        
        retData1 = sendRequestCmd(128, 0, cmdData1, HW_INIT_MILLIS);
        Log.d(TAG, "getSerialNum ret1: " + OdmUtil.bytesToHexString(retData1));
        retData2 = sendRequestCmd(128, 0, cmdData2, HW_INIT_MILLIS);
        Log.d(TAG, "getSerialNum ret2: " + OdmUtil.bytesToHexString(retData2));
        
        return retData2;

    }

    /**
     * Returns null unless the reply parses into exactly four fields.
     */
    public String getSwRevision() {
        String swRevision = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();
        if (replyRvsnData != null) {
            replyRevision = UE966Util.parseReplyRevision(replyRvsnData);
        }

        if (replyRevision != null && 4 == replyRevision.length) {
            swRevision = replyRevision[0];
        }

        Log.d(TAG, "getSwRevision: " + swRevision);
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

        Log.d(TAG, "getBoardType: " + boardType);
        return boardType;
    }

    @Override
    public int getScannerModel(){
        return ScanConstants.SCANNER_UE966;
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

        Log.d(TAG, "getScannerId: " + scannerId);
        return scannerId;
    }

    @Override
    public String getScannerSerialNumber(){
        byte[] serialBuf = null;
        final int SerialOffset = 16;
        final int SerialLen = 9;
        String serialNumStrHex = null;
        String serialNum = null;

        serialBuf = getSerialNum();
        if (serialBuf != null && UE966Util.getPacketOpcode(serialBuf , serialBuf.length) == 0x80) { // 0x80 for get serial inquiry.
            serialNumStrHex = OdmUtil.bytesToHexString(serialBuf, SerialOffset, SerialLen);
            Log.d(TAG, "getScannerSerialNum serialNumStrHex= " + serialNumStrHex);
            if (serialNumStrHex != null) {
                serialNum = OdmUtil.bytesToAscii(OdmUtil.hexStringToBytes(serialNumStrHex));
            }
        }
        Log.d(TAG, "getScannerSerialNum serialNum= " + serialNum);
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

        Log.d(TAG, "getPgmChksum: " + pgmChksum);
        return pgmChksum;
    }

    /**
     * Each symbology check below reports true only for a reply of 1, so a failed read (-1) looks
     * the same as disabled; the setters write value 1 or 0 with status 0 and return 0 only when
     * acked.
     */
    public boolean  isUPCAEnable(){
        int ret = getSingleParam(1);
        Log.d(TAG, "UPC_A ret: " + ret);
        return (ret == 1);
    }

    public int setUPCAEnable(){
        Log.d(TAG, "set UPC_A enable ");
        return setSingleParam(1, 1);
    }

    public int setUPCADisable(){
        Log.d(TAG, "set UPC_A disable ");
        return setSingleParam(1, 0);
    }

    public boolean  isUPCEEnable(){
        int ret = getSingleParam(2);
        Log.d(TAG, "UPC_E ret: " + ret);
        return (ret == 1);
    }

    public int setUPCEEnable(){
        Log.d(TAG, "set UPC_E enable ");
        return setSingleParam(2, 1);
    }

    public int setUPCEDisable(){
        Log.d(TAG, "set UPC_E disable ");
        return setSingleParam(2, 0);
    }
    
    public boolean  isUPCE1Enable(){
        int ret = getSingleParam(12);
        Log.d(TAG, "UPC_E1 ret: " + ret);
        return (ret == 1);
    }

    public int setUPCE1Enable(){
        Log.d(TAG, "set UPC_E1 enable ");
        return setSingleParam(12, 1);
    }

    public int setUPCE1Disable(){
        Log.d(TAG, "set UPC_E1 disable ");
        return setSingleParam(12, 0);
    }

    public boolean  isEAN13Enable(){
        int ret = getSingleParam(3);
        Log.d(TAG, "EAN_13 ret: " + ret);
        return (ret == 1);
    }

    public int setEAN13Enable(){
        Log.d(TAG, "set EAN_13 enable ");
        return setSingleParam(3, 1);
    }

    public int setEAN13Disable(){
        Log.d(TAG, "set EAN_13 disable ");
        return setSingleParam(3, 0);
    }

    public boolean  isEAN8Enable(){
        int ret = getSingleParam(4);
        Log.d(TAG, "EAN_8 ret: " + ret);
        return (ret == 1);
    }

    public int setEAN8Enable(){
        Log.d(TAG, "set EAN_8 enable ");
        return setSingleParam(4, 1);
    }

    public int setEAN8Disable(){
        Log.d(TAG, "set EAN_8 disable ");
        return setSingleParam(4, 0);
    }

    /**
     * Code 39 lives at parameter 0, a number that the byte cast in getParam sends unchanged.
     */
    public boolean isCode39Enable(){
        int ret = getSingleParam(0);
        Log.d(TAG, "Code39 ret: " + ret);
        return (ret == 1);
    }

    public int setCode39Enable(){
        Log.d(TAG, "set Code39 enable ");
        return setSingleParam(0, 1);
    }

    public int setCode39Disable(){
        Log.d(TAG, "set Code39 disable ");
        return setSingleParam(0, 0);
    }

    public boolean isInterleaved2of5Enable() {
        int ret = getSingleParam(6);
        Log.d(TAG, "Interleaved 2 of 5 ret: " + ret);
        return (ret == 1);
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
        return (ret == 1);
    }

    public int setDiscrete2of5Enable() {
        Log.d(TAG, "set Discrete 2 of 5 enable ");
        return setSingleParam(5, 1);
    }

    public int setDiscrete2of5Disable() {
        Log.d(TAG, "set Discrete 2 of 5 disable ");
        return setSingleParam(5, 0);
    }
    
    public boolean isCodabarEnable(){
        int ret = getSingleParam(7);
        Log.d(TAG, "Codabar ret: " + ret);
        return (ret == 1);
    }

    public int setCodabarEnable(){
        Log.d(TAG, "set Codabar enable ");
        return setSingleParam(7, 1);
    }

    public int setCodabarDisable(){
        Log.d(TAG, "set Codabar disable ");
        return setSingleParam(7, 0);
    }

    public boolean isCode128Enable(){
        int ret = getSingleParam(8);
        Log.d(TAG, "Code128 ret: " + ret);
        return (ret == 1);
    }

    public int setCode128Enable(){
        Log.d(TAG, "set Code128 enable ");
        return setSingleParam(8, 1);
    }

    public int setCode128Disable(){
        Log.d(TAG, "set Code128 disable ");
        return setSingleParam(8, 0);
    }

    /**
     * UCC/EAN-128 uses parameter 14, kept separate from the Code 128 switch at parameter 8.
     */
    public boolean isUCCEAN128Enable(){
        int ret = getSingleParam(14);
        Log.d(TAG, "UCC/EAN-128 ret: " + ret);
        return (ret == 1);
    }
    
    public int setUCCEAN128Enable(){
        Log.d(TAG, "set UCC/EAN-128 enable ");
        return setSingleParam(14, 1);
    }

    public int setUCCEAN128Disable(){
        Log.d(TAG, "set UCC/EAN-128 disable ");
        return setSingleParam(14, 0);
    }

    public boolean isISBT128Enable(){
        int ret = getSingleParam(84);
        Log.d(TAG, "ISBT 128 ret: " + ret);
        return (ret == 1);
    }

    public int setISBT128Enable(){
        Log.d(TAG, "set ISBT 128 enable ");
        return setSingleParam(84, 1);
    }

    public int setISBT128Disable(){
        Log.d(TAG, "set ISBT 128 disable ");
        return setSingleParam(84, 0);
    }

    public boolean isCode93Enable() {
        int ret = getSingleParam(9);
        Log.d(TAG, "Code 93 ret: " + ret);
        return (ret == 1);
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
        return (ret == 1);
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
        return (ret == 1);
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
     * Parameter numbers from here on come from UE966Util constants rather than literals, but they
     * pass through the same single-byte request and echo check.
     */
    public boolean isChinese2of5Enable() {
        int ret = getSingleParam(UE966Util.CHINESE_2_OF_5);
        Log.d(TAG, "Chinese 2 of 5 ret: " + ret);
        return (ret == 1);
    }

    public int setChinese2of5Enable() {
        Log.d(TAG, "set Chinese 2 of 5 enable ");
        return setSingleParam(UE966Util.CHINESE_2_OF_5, 1);
    }

    public int setChinese2of5Disable() {
        Log.d(TAG, "set Chinese 2 of 5 disable ");
        return setSingleParam(UE966Util.CHINESE_2_OF_5, 0);
    }

    public boolean isGS1DataBarEnable() {
        int ret = getSingleParam(UE966Util.GS1_DATABAR);
        Log.d(TAG, "GS1 DataBar ret: " + ret);
        return (ret == 1);
    }

    public int setGS1DataBarEnable() {
        Log.d(TAG, "set GS1 DataBar enable ");
        return setSingleParam(UE966Util.GS1_DATABAR, 1);
    }

    public int setGS1DataBarDisable() {
        Log.d(TAG, "set GS1 DataBar disable ");
        return setSingleParam(UE966Util.GS1_DATABAR, 0);
    }

    public boolean isGS1DataBarLimitedEnable() {
        int ret = getSingleParam(UE966Util.GS1_DATABAR_LIMITED);
        Log.d(TAG, "GS1 DataBar Limited ret: " + ret);
        return (ret == 1);
    }

    public int setGS1DataBarLimitedEnable() {
        Log.d(TAG, "set GS1 DataBar Limited enable ");
        return setSingleParam(UE966Util.GS1_DATABAR_LIMITED, 1);
    }

    public int setGS1DataBarLimitedDisable() {
        Log.d(TAG, "set GS1 DataBar Limited disable ");
        return setSingleParam(UE966Util.GS1_DATABAR_LIMITED, 0);
    }

    /**
     * As with the other checks, an unanswered query returns false here.
     */
    public boolean isGS1DataBarExpandedEnable() {
        int ret = getSingleParam(UE966Util.GS1_DATABAR_EXPANDED);
        Log.d(TAG, "GS1 DataBar Expanded ret: " + ret);
        return (ret == 1);
    }

    public int setGS1DataBarExpandedEnable() {
        Log.d(TAG, "set GS1 DataBar Expanded enable ");
        return setSingleParam(UE966Util.GS1_DATABAR_EXPANDED, 1);
    }

    public int setGS1DataBarExpandedDisable() {
        Log.d(TAG, "set GS1 DataBar Expanded disable ");
        return setSingleParam(UE966Util.GS1_DATABAR_EXPANDED, 0);
    }

}
