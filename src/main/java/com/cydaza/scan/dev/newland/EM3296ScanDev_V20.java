/*
 * Drives a barcode scanner over a serial tty. Open powers it through an optional OTG switch file,
 * waits for the device node and configures the port; close undoes this. Scan and setting requests
 * from callers only set flags or queue command strings. A write thread then sends the queued
 * settings and the start or stop bytes, and a read thread polls the port and sorts each chunk into
 * an ACK/NAK reply or a decoded result. Results, timeouts, cancels and missing acknowledgements
 * arrive as messages on a main-thread Handler, which ends each scan through notifyScanComplete.
 */
package com.cydaza.scan.dev.newland;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.cydaza.OdmUtil;
import com.cydaza.scan.Log;
import com.cydaza.scan.ScanConstants;
import com.cydaza.scan.dev.BaseScanDev;
import com.cydaza.tty.TtyDevice;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Scanner device which sends/receives data through a ttyUSB device.
 */
public class EM3296ScanDev_V20 extends BaseScanDev {

    private static final String TAG = "EM3296ScanDev_V20";

    /**
     * Read once when the class loads. An empty or missing value makes isHardwareSupported report
     * false, and the constructor hands it to TtyDevice as the port name that waitForDriver polls
     * for.
     */
    private static final String TTY_DEV_PATH = SystemProperties.get("ro.tty.dev.em3296", null);

    /**
     * When true, open writes 1 and close writes 0 to the file at DEV_OTG_SWITCH_PATH.
     * isHardwareSupported also requires both this flag and a non-empty path.
     */
    private static final boolean USE_OTG_SWITCH = SystemProperties.getBoolean("ro.use.otg.switch.em3296", false);
    private static final String DEV_OTG_SWITCH_PATH = SystemProperties.get("ro.otg.switch.dev.em3296", null);

    private static final int B9600 = 9600;

    /**
     * These two-byte sequences are written only by writeCmd on the write thread, never directly
     * from startScan or stopScan.
     */
    private static final byte[] CMD_START_SCAN_BYTE_ARRAY = { 0x1B, 0x31 }; // ESC 1
    private static final byte[] CMD_STOP_SCAN_BYTE_ARRAY = { 0x1B, 0x30 }; // ESC 0

    /**
     * A read made only of these bytes is treated as a command reply rather than a result. Only ACK
     * has an effect: it cancels the pending no-response message.
     */
    private static final byte REPLY_SUCCESS_FOR_CMD_BYTE = 0x06; // ACK
    private static final byte REPLY_FAILURE_FOR_CMD_BYTE = 0x15; // NAK

    private static final int DELAY_START_DECODE_TIME = 500;

    private static final String EM3296_XML_MARKING = "em3296";
    private static final String XML_DIVIDER = "_";
    private static final String XML_SUFFIX = ".xml";

    private static final String[] SYMB_PARAM_FOR_XML = {
            "setting_1d",
            "setting_2d"
    };

    // e.g. em3296_setting_1d.xml
    private static final String[] EM3296_SYMB_PARAM_XML_LIST
            = ScanConstants.getfullNameList(SYMB_PARAM_FOR_XML, EM3296_XML_MARKING + XML_DIVIDER, XML_SUFFIX);

    /**
     * waitForDriver sleeps in steps of the first value and gives up once the total reaches the
     * second, so it checks for the device node at most 20 times.
     */
    private static final int INTERVAL_DEV_DRIVER_INIT_MS = 100;
    private static final int MAX_DEV_DRIVER_INIT_TIMEOUT_MS = 2000;

    /**
     * If no ACK is received within this time after starting a scan,
     * the scanner is treated as not responding
     */
    private static final int NO_RESPONSE_WAIT_TIME_MS = 500;

    /**
     * Indicate it gets the scanning result
     */
    private static final int MSG_SCAN_RESULT = 0;

    /**
     * Indicate there is a timeout when decoding the image
     */
    private static final int MSG_SCAN_TIMEOUT = 1;

    /**
     * Indicate it cancels the scanning operation by user
     */
    private static final int MSG_SCAN_USER_CANCEL = 2;

    /**
     * Indicate it cannot receive ACK for the start scan command.
     * There might be something wrong for the scanner.
     */
    private static final int MSG_SCAN_NO_RESPONSE = 3;

    /**
     * Bundle keys that carry a result from parseResult on the read thread to handleScanResult on
     * the handler.
     */
    private static final String EXTRA_RESULT_BYTE_ARRAY = "result_byte_array";

    private static final String EXTRA_RESULT_STRING = "result_string";

    /**
     * Whether the device is opened successfully
     */
    private volatile boolean mOpened = false;

    /**
     * Passed with the baud rate and flow-control flag to ttyInit each time the port opens, so a
     * change takes effect only on the next open.
     */
    private volatile boolean mReadBlock = false;

    private volatile boolean mCtsRtsFlowCtrl = false;

    private volatile int mBaudRate = B9600;

    /**
     * Application decode timeout, units in ms
     */
    private volatile int mDecodeTimeout = 5000;

    /**
     * Created once in the constructor and reused across every open/close cycle, including those
     * done by sleep and wakeUp.
     */
    private TtyDevice mTtyDev;

    /**
     * Stays null if open never ran on the main thread. Every sender checks for null, so in that
     * case no result, timeout, cancel or no-response message is delivered.
     */
    private Handler mHandler;

    /**
     * Read decoded results via thread
     */
    private ReadThread mReadThread;

    /**
     * Send cmd/data to the device via thread
     */
    private WriteCmdToRomThread mWriteCmdThread;

    /**
     * Guards the four scan flags below, which scan callers set, the write thread consumes and the
     * handler resets.
     */
    private static final Object LOCK_SCAN_REQ = new Object();

    /**
     * Set by startScanInternal and cleared once writeCmd has sent the start bytes.
     * stopScanInternal also clears it, so a stop that comes before the write thread's next pass
     * means the start is never sent.
     */
    private volatile boolean mScanReqStart = false;

    /**
     * True from the moment the start bytes are written until a cancel, result, timeout or
     * no-response ends the scan. While it is true, startScanInternal refuses a new scan.
     */
    private volatile boolean mScanStarted = false;

    /**
     * Pending stop request. startScanInternal clears it, so a newer start wins over an older stop
     * that has not yet been sent.
     */
    private volatile boolean mScanReqCancel = false;

    /**
     * Set after the stop bytes are sent and cleared by the next sent start, result, timeout or
     * no-response, so repeated stopScan calls in between return false.
     */
    private volatile boolean mScanCanceled = false;

    private static final Object LOCK_PARAM_REQ = new Object();

    private static final int PARAM_REQ_CACHE_INIT_CAPACITY = 50;

    /**
     * Pending setting commands keyed by setting name. A setting changed twice before the write
     * thread drains the map keeps only its last command.
     */
    private ArrayMap<String, String> mParamReqCacheMap = new ArrayMap<>(PARAM_REQ_CACHE_INIT_CAPACITY);

    public EM3296ScanDev_V20(Context context) {
        super(context);
        mTtyDev = new TtyDevice(TTY_DEV_PATH);
    }

    @Override
    public boolean isOpened() {
        return mOpened;
    }

    @Override
    public void onOpened() {
        // do nothing
    }

    @Override
    public boolean open() {
        // The handler must exist before scans begin, because both threads post to it. It is only
        // built when open runs on the main thread.
        createHandlerIfNeeded();
        return openInternal();
    }

    @Override
    public boolean close() {
        return closeInternal();
    }

    @Override
    public void sleep() {
        // Closing stops both worker threads and, with the OTG switch, removes power. The threads
        // come back only with the next startScan or stopScan after wakeUp.
        close(); // use open/close implement sleep/wakeUp

    }

    @Override
    public void wakeUp() {
        open(); // use open/close implement sleep/wakeUp
    }

    @Override
    public void startScan() {
        startScanInternal();
    }

    @Override
    public void stopScan() {
        stopScanInternal();
    }

    @Override
    public int getScannerModel() {
        return ScanConstants.SCANNER_EM3296;
    }

    @Override
    public void updateScannerParam(String key, String sValue, boolean bValue) {
        Log.d(TAG, "updateScannerParam: key = " + key + " , sValue = " + sValue + " , bValue = " + bValue);
        switch (key) {
            case "key_scan_timeout":
                if (!TextUtils.isEmpty(sValue)) {
                    // The setting is in tenths of a second: "50" becomes 5000 ms, used both as the
                    // local timeout in startScanInternal and as the value sent to the scanner. An
                    // empty value keeps the current timeout but still requeues the command; a
                    // non-numeric value throws NumberFormatException.
                    mDecodeTimeout = 100 * Integer.parseInt(sValue);
                }
                prepareSetupDecodeTimeout(key, mDecodeTimeout);
                break;
            default:
                break;
        }
    }

    @Override
    public int getDelayStartDecodeTime() {
        return DELAY_START_DECODE_TIME;
    }

    @Override
    public String getXmlMarking() {
        return EM3296_XML_MARKING;
    }

    @Override
    public String[] getSymbologyParamsXmlList() {
        return EM3296_SYMB_PARAM_XML_LIST;
    }

    @Override
    public void sendFactoryResetCmd() {
        Log.d(TAG, "sendFactoryResetCmd: do nothing");
        // do not support reset to default settings option
    }

    public static boolean isHardwareSupported() {
        // Only the OTG-switch setup is reported as supported; a tty path alone is not enough.
        if (TextUtils.isEmpty(TTY_DEV_PATH)) {
            return false;
        }
        if (USE_OTG_SWITCH && !TextUtils.isEmpty(DEV_OTG_SWITCH_PATH)) {
            Log.i(TAG, "isHardwareSupported: use otg switch");
            return true;
        }
        return false;
    }

    /**
     * Enable the hardware by otg switch
     */
    private void enableOtgSwitch() {
        Log.i(TAG, "enableOtgSwitch");
        writeFile(DEV_OTG_SWITCH_PATH, "1");
    }

    /**
     * Disable the hardware by otg switch
     */
    private void disableOtgSwitch() {
        Log.i(TAG, "disableOtgSwitch");
        writeFile(DEV_OTG_SWITCH_PATH, "0");
    }

    /**
     * Returns whether the write succeeded, though the OTG switch callers do not check it. An
     * IOException is printed, and the writer is still closed in finally.
     */
    private boolean writeFile(String path, String text) {
        boolean writeSuccess = false;
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(path);
            if (null != fileWriter) {
                fileWriter.write(text);
                writeSuccess = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != fileWriter) {
                    fileWriter.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
        return writeSuccess;
    }

    /**
     * Sleeps before each check, so it takes at least 100 ms even when the node already exists, and
     * stops at 2000 ms either way. It reports no timeout, so openInternal goes on to ttyOpen
     * regardless.
     */
    private void waitForDriver() {
        Log.d(TAG, "waitForDriver()");
        final String devPath = mTtyDev.getName();
        File devFile = new File(devPath);
        boolean timeout = false;
        int waitTimeMs = 0;
        do {
            OdmUtil.delayms(INTERVAL_DEV_DRIVER_INIT_MS);
            waitTimeMs += INTERVAL_DEV_DRIVER_INIT_MS;
            if (waitTimeMs >= MAX_DEV_DRIVER_INIT_TIMEOUT_MS) {
                timeout = true;
            }
        } while (!devFile.exists() && !timeout);
        Log.d(TAG, "waitForDriver: waitTimeMs = " + waitTimeMs + " ms");
    }

    private boolean openInternal() {
        Log.i(TAG, "openInternal");

        // Repeated opens return true without touching the switch or the port.
        if (mOpened) {
            Log.w(TAG, "openInternal: already opened");
            return mOpened;
        }

        if (USE_OTG_SWITCH) {
            enableOtgSwitch();
            waitForDriver();
        }

        // Only a positive descriptor counts as success. On failure the OTG switch is turned back
        // off below, so a failed open leaves the scanner unpowered.
        int fd = mTtyDev.ttyOpen();
        Log.d(TAG, "openInternal: fd = " + fd);
        if (fd > 0) {
            mTtyDev.ttyInit(mBaudRate, 8, 1, 0, mReadBlock, mCtsRtsFlowCtrl);
            mOpened = true;
        }

        if (USE_OTG_SWITCH && !mOpened) {
            Log.w(TAG, "openInternal: switch back when failed to open");
            disableOtgSwitch();
        }

        return mOpened;
    }

    public boolean closeInternal() {
        Log.d(TAG, "closeInternal()");
        if (mOpened) {
            // The write thread is stopped and joined before the read thread, and only then is the
            // port closed.
            stopWriteCmdThread();
            stopReadThread();
            int ret = mTtyDev.ttyClose();
            Log.d(TAG, "closeInternal: ttyClose ret = " + ret);
            mOpened = false;
        }

        // Runs even when the port was not open, and close always returns true.
        if (USE_OTG_SWITCH) {
            disableOtgSwitch();
        }

        return true;
    }

    public boolean startScanInternal() {
        Log.d(TAG, "startScanInternal()");
        if (!mOpened) {
            Log.w(TAG, "startScanInternal: not opened");
            return false;
        }

        // The threads start before the already-started check, so they keep running after a refused
        // start until closeInternal stops them.
        startReadThread();
        startWriteCmdThread();

        synchronized (LOCK_SCAN_REQ) {
            if (mScanStarted) {
                Log.w(TAG, "startScanInternal: already started");
                return false;
            }
            notifyScanStartReady();

            // Only flags are set here. The write thread sends the start bytes on its next pass, up
            // to about 200 ms later, while both timers already run from this point.
            mScanReqStart = true;
            mScanReqCancel = false;
            if (null != mHandler) {
                mHandler.removeMessages(MSG_SCAN_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, mDecodeTimeout);
                mHandler.removeMessages(MSG_SCAN_NO_RESPONSE);
                // Only an ACK from the scanner removes this message. If it fires after 500 ms,
                // handleScanNoResponse drops the decode timeout and ends the scan with -3.
                mHandler.sendEmptyMessageDelayed(MSG_SCAN_NO_RESPONSE, NO_RESPONSE_WAIT_TIME_MS);
            } else {
                Log.e(TAG, "startScanInternal: mHandler = null");
            }
            return true;
        }
    }

    public boolean stopScanInternal() {
        Log.d(TAG, "stopScanInternal()");
        if (!mOpened) {
            Log.w(TAG, "stopScanInternal: not opened");
            return false;
        }

        // The write thread is needed to send the stop bytes; the read thread is not started here.
        startWriteCmdThread();

        synchronized (LOCK_SCAN_REQ) {
            if (mScanCanceled) {
                Log.w(TAG, "stopScanInternal: already canceled");
                return false;
            }

            // Clearing the start request drops a start that was queued but not yet sent, and the
            // stop bytes are still sent.
            mScanReqStart = false;
            mScanReqCancel = true;
            return true;
        }
    }

    private void writeCmd() {
        synchronized (LOCK_PARAM_REQ) {
            // Settings go first, each written as the bytes of its text and followed by a 10 ms
            // pause, before any start or stop request in the same pass.
            while (!mParamReqCacheMap.isEmpty()) {
                final String cmdKey = mParamReqCacheMap.keyAt(0);
                final String cmdText = mParamReqCacheMap.valueAt(0);
                mParamReqCacheMap.removeAt(0);
                if (null != cmdText) {
                    Log.d(TAG, "writeCmd: cmdText = " + cmdText);
                    byte[] cmd = cmdText.getBytes();
                    deviceWrite(cmd, 0, cmd.length);
                    OdmUtil.delayms(10);
                }
            }
        }

        synchronized (LOCK_SCAN_REQ) {
            // At most one of these two requests is pending at a time, because startScanInternal
            // clears the cancel request and stopScanInternal clears the start request.
            if (mScanReqStart) {
                Log.d(TAG, "writeCmd: start scan cmd");
                byte[] cmd = CMD_START_SCAN_BYTE_ARRAY;
                deviceWrite(cmd, 0, cmd.length);

                mScanReqStart = false;
                mScanStarted = true;
                mScanCanceled = false;
            }

            if (mScanReqCancel) {
                Log.d(TAG, "writeCmd: stop scan cmd");
                byte[] cmd = CMD_STOP_SCAN_BYTE_ARRAY;
                deviceWrite(cmd, 0, cmd.length);

                mScanReqCancel = false;
                mScanStarted = false;
                mScanCanceled = true;
                if (null != mHandler) {
                    // the cancel ends the scan: its decode timeout must not fire after the -2
                    mHandler.removeMessages(MSG_SCAN_TIMEOUT);
                    mHandler.sendEmptyMessage(MSG_SCAN_USER_CANCEL);
                } else {
                    Log.e(TAG, "writeCmd: mHandler = null");
                }
            }
        }

    }

    // ACK: Acknowledgement character, 0x06.
    // NAK: Negative acknowledgement character, 0x15.
    private void parseResult(final byte[] readBuf, final int readRet) {
        // Reads that return zero or a negative count are skipped, so an idle poll posts nothing.
        if (0 >= readRet) {
            return;
        }
        if (null == readBuf) {
            return;
        }
        // Both a single ACK/NAK byte and a run made only of those bytes count as replies. Any
        // other chunk, even one that mixes flag bytes with data, is passed on whole as the scan
        // result.
        if (1 == readRet && isSpecialFlagByte(readBuf[0])) {
            Log.d(TAG, "parseResult: special flag byte detected");

            // NAK=0x15 or ACK=0x06
            clearMsgAccordingToResponse(readBuf, readRet);
            return;
        }

        if (isSpecialFlagBytes(readBuf, readRet)) {
            Log.d(TAG, "parseResult: multi special flag byte detected");
            // NAK=0x15 or ACK=0x06
            clearMsgAccordingToResponse(readBuf, readRet);
            return;
        }

        // Only the first readRet bytes are copied, because the next poll reuses the read buffer.
        // Each read that returns data becomes its own result message.
        byte[] resultByteArray = new byte[readRet];
        System.arraycopy(readBuf, 0, resultByteArray, 0, readRet);
        // Built with the platform default charset; the raw bytes are sent alongside the string.
        String resultString = new String(resultByteArray);
        Log.d(TAG, "ReadThread resultString = " + resultString);
        if (null != mHandler) {
            // remove decode timeout message
            mHandler.removeMessages(MSG_SCAN_TIMEOUT);
            Message msg = mHandler.obtainMessage(MSG_SCAN_RESULT);
            msg.getData().putByteArray(EXTRA_RESULT_BYTE_ARRAY, resultByteArray);
            msg.getData().putString(EXTRA_RESULT_STRING, resultString);
            mHandler.sendMessage(msg);
        } else {
            Log.e(TAG, "parseResult: mHandler = null");
        }
    }

    private void createHandlerIfNeeded() {
        if (null != mHandler) {
            return;
        }
        // the handler is only created on the main thread
        if (Looper.getMainLooper() != Looper.myLooper()) {
            return;
        }

        Log.i(TAG, "create Handler");

        // The no-argument Handler binds to the calling thread's looper, which the check above
        // makes the main looper. Every handle method therefore runs on the main thread.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "handleMessage: msg.what = " + msg.what);
                switch (msg.what) {
                    case MSG_SCAN_RESULT:
                        handleScanResult(msg);
                        break;
                    case MSG_SCAN_TIMEOUT:
                        handleScanTimeout(msg);
                        break;
                    case MSG_SCAN_USER_CANCEL:
                        handleScanUserCancel(msg);
                        break;
                    case MSG_SCAN_NO_RESPONSE:
                        handleScanNoResponse(msg);
                        break;
                    default:
                        break;
                }
            }

        };
    }

    private void handleScanResult(Message msg) {
        synchronized (LOCK_SCAN_REQ) {
            // Clearing both flags lets the next startScan proceed and the next stopScan send the
            // stop bytes again.
            mScanStarted = false;
            mScanCanceled = false;
        }

        String resultString = msg.getData().getString(EXTRA_RESULT_STRING);
        byte[] resultByteArray = msg.getData().getByteArray(EXTRA_RESULT_BYTE_ARRAY);
        // Result codes passed on: 0 for a result, -1 for a decode timeout, -2 for a user cancel,
        // -3 when the scanner does not acknowledge the start.
        notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, 0, resultString, resultByteArray);
    }

    private void handleScanTimeout(Message msg) {
        synchronized (LOCK_SCAN_REQ) {
            mScanStarted = false;
            mScanCanceled = false;
        }
        notifyScanComplete(ScanConstants.DECODE_STATUS_TIMEOUT, 0, null, null);
    }

    private void handleScanUserCancel(Message msg) {
        // There is no flag reset here, because writeCmd already cleared mScanStarted and set
        // mScanCanceled before posting this message.
        notifyScanComplete(ScanConstants.DECODE_STATUS_CANCELED, 0, null, null);
    }

    private void handleScanNoResponse(Message msg) {
        Log.e(TAG, "*** SCAN NO RESPONSE ***");

        synchronized (LOCK_SCAN_REQ) {
            mScanStarted = false;
            mScanCanceled = false;
        }
        // Runs on the handler, where mHandler is set. Removing the decode timeout keeps the same
        // scan from being completed a second time.
        mHandler.removeMessages(MSG_SCAN_TIMEOUT);
        notifyScanComplete(ScanConstants.DECODE_STATUS_ERROR, 0, null, null);
    }

    private int deviceRead(byte[] readBuf, int offset, int bufLen) {
        return mTtyDev.ttyRead(readBuf, offset, bufLen);
    }

    private int deviceWrite(byte[] data, int offset, int dataLen) {
        return mTtyDev.ttyWrite(data, offset, dataLen);
    }

    /**
     * For ttyUSB, this method returns the default value.
     *
     * @return max packet length
     */
    private int getMaxPacketLength() {
        // Size of the read buffer, allocated once per ReadThread; a single read returns at most
        // this many bytes.
        return 512;
    }

    /**
     * A null field marks a thread as stopped, and only the scan and close paths touch it.
     */
    protected void startWriteCmdThread() {
        if (null == mWriteCmdThread) {
            mWriteCmdThread = new WriteCmdToRomThread();
            mWriteCmdThread.start();
        }
    }

    protected void stopWriteCmdThread() {
        if (null != mWriteCmdThread) {
            // The flag ends the loop after the current pass, the thread is also interrupted, and
            // join waits until run returns.
            mWriteCmdThread.stopRunning();
            mWriteCmdThread.interrupt();
            joinQuietly(mWriteCmdThread);
            mWriteCmdThread = null;
        }
    }

    /**
     * Send cmd and data to the device
     */
    private class WriteCmdToRomThread extends Thread {

        private volatile boolean mStopRunning = false;

        public void stopRunning() {
            this.mStopRunning = true;
        }

        @Override
        public void run() {
            // Polls every 200 ms, so a queued setting or scan request waits up to that long before
            // it is written.
            while (!mStopRunning) {
                writeCmd();
                if (!mStopRunning) {
                    OdmUtil.delayms(200);
                }
            }
        }
    }

    protected void startReadThread() {
        if (null == mReadThread) {
            mReadThread = new ReadThread();
            mReadThread.start();
        }
    }

    protected void stopReadThread() {
        if (null != mReadThread) {
            mReadThread.stopRunning();
            mReadThread.interrupt();
            joinQuietly(mReadThread);
            mReadThread = null;
        }
    }

    /**
     * Waits for a stopped thread to leave its read or write, so closeInternal closes no tty in use.
     */
    private static void joinQuietly(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Receive the decode result from the device
     */
    private class ReadThread extends Thread {

        private volatile boolean mStopRunning = false;

        public ReadThread() {
        }

        public void stopRunning() {
            this.mStopRunning = true;
        }

        @Override
        public void run() {
            byte[] readBuf = new byte[getMaxPacketLength()];
            // Also stops once mOpened turns false, though closeInternal stops this thread before
            // clearing that flag.
            while (!mStopRunning && mOpened) {
                int readRet = deviceRead(readBuf, 0, readBuf.length);
                parseResult(readBuf, readRet);
                if (!mStopRunning) {
                    OdmUtil.delayms(20);
                }
            }
        }
    }

    private void clearMsgAccordingToResponse(byte[] data, int len) {
        if (null == data) {
            return;
        }

        boolean findSuccessFlag = false;
        boolean findFailureFlag = false;
        // Clamps the count to the buffer length, so a count larger than the array cannot index
        // past its end.
        int realLen = (data.length >= len) ? len : data.length;
        for (int i = 0; i < realLen; i++) {
            if (REPLY_SUCCESS_FOR_CMD_BYTE == data[i]) {
                findSuccessFlag = true;
            } else if (REPLY_FAILURE_FOR_CMD_BYTE == data[i]) {
                findFailureFlag = true;
            }
        }

        Log.d(TAG, "clearMsgAccordingToResponse: result " +
                ", findSuccessFlag = " + findSuccessFlag +
                " , findFailureFlag = " + findFailureFlag);
        // A NAK is only logged. The no-response timer keeps running and fires unless an ACK also
        // arrives.
        if (findSuccessFlag && null != mHandler) {
            mHandler.removeMessages(MSG_SCAN_NO_RESPONSE);
        }
    }

    private void prepareSetupDecodeTimeout(final String key, final int timeoutMs) {
        // NLS0313000=nnnnn;
        String cmd = "NLS0313000=" + timeoutMs + ";";
        // For example, a timeout of 3000 ms queues NLS0313000=3000; under the setting key,
        // replacing any command for that key not yet sent.
        synchronized (LOCK_PARAM_REQ) {
            mParamReqCacheMap.put(key, cmd);
        }
    }

    /**
     * Check if it is the special flag byte,
     * ACK = 0x06,
     * NAK = 0x15
     *
     * @param data the byte to check
     * @return true if it is ACK or NAK
     */
    private static boolean isSpecialFlagByte(byte data) {
        if (REPLY_SUCCESS_FOR_CMD_BYTE == data) {
            Log.d(TAG, "isSpecialFlagByte: REPLY_SUCCESS_FOR_CMD_BYTE");
            return true;
        }
        if (REPLY_FAILURE_FOR_CMD_BYTE == data) {
            Log.d(TAG, "isSpecialFlagByte: REPLY_FAILURE_FOR_CMD_BYTE");
            return true;
        }

        return false;
    }

    /**
     * Returns true for an empty range too, but parseResult has already returned for counts of zero
     * or less.
     */
    private static boolean isSpecialFlagBytes(byte[] data, int len) {
        if (null == data) {
            return false;
        }
        int realLen = (data.length >= len) ? len : data.length;
        for (int i = 0; i < realLen; i++) {
            if (!isSpecialFlagByte(data[i])) {
                return false;
            }
        }
        return true;
    }

}
