/*
 * Drives a barcode scan engine through the BarCodeReader library and adapts it to BaseScanDev.
 * open() first checks a sysfs presence file, then opens the reader, registers this object for
 * decode and error callbacks, and applies parameters driven by system properties. startScan()
 * calls startDecode(), and results come back through onDecodeComplete(), which turns the bytes
 * into a string in the chosen coding format and notifies the base class. It then posts
 * MSG_DECODING_FALSE to a handler, which clears mIsDecoding and may start the next scan for queued
 * requests or continuous mode. Reader errors either close and reopen the device or ask for the
 * whole app to be killed, and an optional background thread saves the last decoded image.
 */
package com.cydaza.scan.dev.zebra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.cydaza.OdmUtil;
import com.cydaza.scan.Log;
import com.cydaza.scan.ScanConstants;
import com.cydaza.scan.dev.BaseScanDev;
import com.zebra.adc.decoder.BarCodeReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registered with the reader in open() as both its decode callback and its error callback, and
 * unregistered in close() before the reader is released.
 */
public class SE4750ScanDev_V20 extends BaseScanDev implements
    BarCodeReader.DecodeCallback, BarCodeReader.ErrorCallback {

    private static final String TAG = "SE4750Device_V20";

    // target define
    public static final String SE4750_EXIST = "/sys/devices/virtual/misc/moto_sdl/2d_exist_type";
    /**
     * Both paths are read whole by readFile(), and a missing file yields an empty string.
     */
    private static final String SERIAL_NUMBER_PATH = "/sys/devices/virtual/misc/moto_sdl/serial_number";
    private static final String MODEL_NUMBER_PATH = "/sys/devices/virtual/misc/moto_sdl/model_number";
    /**
     * Bits of the status from getNumProperty(19), tested in checkOverHeat(); the fatal bit blocks
     * a scan, while the warning bit only notifies.
     */
    private static final int MASK_SE47XX_THERMAL_WARNING_REACHED = 0x1;
    private static final int MASK_SE47XX_THERMAL_FATAL_REACHED = 0x2;
    private static final int MASK_SE47XX_SPARE_0004H = 0x4;
    private static final int MASK_SE47XX_SPARE_0008H = 0x8;

    /**
     * Returned by getDelayStartDecodeTime(); nothing in this class waits on it.
     */
    private static final int DELAY_START_DECODE_TIME = 350;
    private static final String SE4750_XML_MARKING = "se4750";
    private static final String XML_DIVIDER = "_";
    private static final String XML_SUFFIX = ".xml";
    /**
     * Each name is passed to getfullNameList together with the marking-plus-divider prefix and the
     * XML suffix to build the list returned by getSymbologyParamsXmlList().
     */
    private static final String[] SYMB_PARAM_FOR_XML = new String[] {
        "codabar",
        "code11",
        "code39",
        "code93",
        "code128",
        "composite",
        "discrete25",
        "gs1databar",
        "interleaved25",
        "matrix25",
        "msi",
        "upc",
        "setting_1d",
        "setting_2d",
        "setting_ocr"
    };
    /**
     * Built once when the class loads, so every instance returns the same array.
     */
    private static final String[] SE4750_SYMB_PARAM_XML_LIST = ScanConstants.getfullNameList(
        SYMB_PARAM_FOR_XML, (SE4750_XML_MARKING + XML_DIVIDER), XML_SUFFIX);

    // feature
    private static final boolean FEATURE_DEBUG_RAW_IMAGE_DUMP =
        SystemProperties.getBoolean("ro.se4750.raw.image.dump", false);

    /**
     * Read only when key_scan_light_level is -1; if the property is unset, parameter 764 gets 5.
     */
    private static final String PERSIST_LASER_LED_POWER_LEVEL = "persist.sys.laser.pwr.se4750";
    private static final int DEFAULT_LASER_LED_POWER_LEVEL = 5;

    /// M: Add for KEY_SCAN_RESTART_BY_KILL_APP
    private static final boolean NEED_KILL_APP_WHEN_RESTART_SCANNER =
        SystemProperties.getBoolean("ro.se4750.restart.by.kill.app", false);
    /**
     * Read again on every open(), while SPEED_BOOST_TYPE_CURRENT below is read once at class load,
     * so a change to the type only takes effect in a new process.
     */
    private static final String PERSIST_FEATURE_SPEED_BOOST = "persist.sys.speed.boost.se4750";
    private static final int DEFAULT_FEATURE_SPEED_BOOST = 0;
    private static final int SPEED_BOOST_TYPE_8610_ONLY = 1;
    private static final int SPEED_BOOST_TYPE_8610_8611 = 2;
    private static final int SPEED_BOOST_TYPE_DEFAULT = SPEED_BOOST_TYPE_8610_ONLY;
    /**
     * An unknown value here only logs an error in open() and sets neither parameter.
     */
    private static final int SPEED_BOOST_TYPE_CURRENT = SystemProperties.getInt(
        "ro.speed.boost.type.se4750", SPEED_BOOST_TYPE_DEFAULT);

    /**
     * open() with no argument passes this count to BarCodeReader.open as the reader id.
     */
    private int mNumberOfCameras = 0;
    /**
     * Pending image saves: onDecodeComplete adds one per successful read, and the save thread
     * takes one per pass.
     */
    private final AtomicInteger mSaveLastImgCount = new AtomicInteger();
    private boolean mScanEnable = false;
    private boolean mSaveLastDecodeImage = false;
    /**
     * When true, each MSG_DECODING_FALSE starts another decode straight away, ahead of any queued
     * request.
     */
    private boolean mScanOnDecodeCompleteTriggered = false;

    // feature add-on
    private static final int STATE_IDLE = 0;
    private static final int STATE_DECODE = 1;
    private static final int MSG_DECODING_FALSE = 0;
    private static final int MSG_RESTART_SCAN_FOR_ERROR = 1;
    /**
     * Milliseconds between the end of a decode and the handler clearing mIsDecoding; startDecode()
     * calls in that window go to the request queue.
     */
    private static final int DECODING_DELAY_TIME = 10;

    private BarCodeReader mBarCodeReader = null;
    private Bitmap mBitmapData = null;
    private Handler mHandler = null;
    /**
     * Created lazily on the first saved image and joined and nulled by stopSaveDecImgThread().
     */
    private SaveLastDecImgThread mSaveLastDecImgThread;

    /// M: Add for Symbol Trigger Mode
    private int trigMode = 0;

    /**
     * mState tracks the reader's decode session and goes back to idle as soon as a result arrives,
     * whereas the inherited mIsDecoding stays true until the delayed handler message clears it.
     */
    private int mState  = STATE_IDLE;

    /// M: Add for coding format @{
    public static final int CODING_FORMAT_UNICODE = 0;
    public static final int CODING_FORMAT_GBK = 1;
    public static final int CODING_FORMAT_GB2312 = 2;
    public static final int CODING_FORMAT_SJIS = 3;
    public static final int CODING_FORMAT_EUC_JP = 4;
    public static final int CODING_FORMAT_UTF8 = 5;
    public static final int CODING_FORMAT_ISO8859_1 = 6;
    public static final int CODING_FORMAT_AUTO_GUESS = 7;
    public static final int CODING_FORMAT_INDEX_MIN = CODING_FORMAT_UNICODE;
    public static final int CODING_FORMAT_INDEX_MAX = CODING_FORMAT_AUTO_GUESS;
    public static final int CODING_FORMAT_INDEX_INVALID = -1;

    public static final String UNICODE = "unicode";
    public static final String GBK = "gbk";
    public static final String GB2312 = "gb2312";
    public static final String SJIS = "sjis";
    public static final String EUC_JP = "euc_jp";
    public static final String UTF8 = "utf8";
    public static final String ISO8859_1 = "iso8859_1";
    public static final String AUTO_GUESS = "auto_guess";

    /**
     * Index into the CODING_FORMAT_* constants; decodeByteToString() turns it back into a charset
     * name on each read.
     */
    private int mCodingFormat = CODING_FORMAT_UNICODE;
    /// M: Add for coding format @}


    /// M: Add for ScanRequestBufferQueue @{
    private static final int SCAN_REQ_NUM_MAX = 10;
    /**
     * A queued request older than this many milliseconds when it is popped is dropped, not
     * retried.
     */
    private static final long SCAN_REQ_TIMEOUT_MS = 300;
    /**
     * Guards mScanReqList, which startDecode(), the handler thread and open() all touch.
     */
    private Object mScanReqLock = new Object();
    private LinkedList<Long> mScanReqList = new LinkedList<Long>();
    private boolean mEnableScanReqBufQueMode = false;
    /// M: Add for ScanRequestBufferQueue @}

    static {
        // A failed load is only logged, so the class still loads and the failure surfaces later
        // when the reader is used.
        try {
            System.loadLibrary("IAL");
            System.loadLibrary("SDL");
            System.loadLibrary("barcodereader");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "WARNING: Could not loadLibrary " + e);
        }
    }

    public SE4750ScanDev_V20(Context c) {
        super(c);

        // Counted once here; a camera added or removed later does not change the id that open()
        // uses.
        mNumberOfCameras = Camera.getNumberOfCameras();
    }

    /**
     * Reports the flag that open() sets and close() clears, without querying the reader.
     */
    @Override
    public boolean isOpened() {
        /// TODO: do actual check
        return mScanEnable;
    }

    @Override
    public void onOpened() {
        // do nothing
    }

    @Override
    public boolean open() {
        return open(mNumberOfCameras);
    }

    /**
     * The presence file must exist and its first line must equal SE4750_XML_MARKING; otherwise the
     * method returns false before touching the reader or the handler.
     */
    public boolean open(int scanId) {

        try {
            File motofile = new File(SE4750_EXIST);

            if (!motofile.exists()) {
                Log.e(TAG, SE4750_EXIST + ", the file does not exist");
                mScanEnable = false;
                return mScanEnable;
            }

            // An empty file makes readLine() return null, so the equals() call below throws and
            // the catch returns false.
            BufferedReader input = new BufferedReader(new FileReader(motofile));
            String se4750exist = input.readLine();

            input.close();
            if (!se4750exist.equals(SE4750_XML_MARKING)) {
                Log.e(TAG, SE4750_XML_MARKING + " does not exist");
                mScanEnable = false;
                return mScanEnable;
            }
        } catch (Exception e) {
            Log.e(TAG, SE4750_XML_MARKING + " does not exist , Exception = " + e);
            e.printStackTrace();
            mScanEnable = false;
            return mScanEnable;
        }

        // Reached only after the presence check, so a second open() on a present device returns
        // true without reopening the reader.
        if (mScanEnable) {
            Log.e(TAG, "already opened. mScanEnable = " + mScanEnable);
            return mScanEnable;
        }

        /// M: Add for ScanRequestBufferQueue
        initStartScanReqList();

        // Handler() binds to the Looper of the calling thread, so open() must run on a thread that
        // has one; a fresh handler replaces the old one on each open.
        createMsgHandler();

        // Set before the reader opens so that doSetParam calls below are not blocked; each failure
        // path resets it.
        mScanEnable = true;

        try {
            Log.d(TAG, "open se4750, scanId = " + scanId);
            mBarCodeReader = BarCodeReader.open(scanId, mContext);
            if (mBarCodeReader == null) {
                Log.e(TAG, SE4750_XML_MARKING + " open failed.");
                mScanEnable = false;
                return mScanEnable;
            }

            mBarCodeReader.setDecodeCallback(this);
            mBarCodeReader.setErrorCallback(this);

            // feature: debug raw image dump
            if (FEATURE_DEBUG_RAW_IMAGE_DUMP) {
                Log.d(TAG, "feature: debug raw image dump");
                // Runs only when the read-only property enables the raw image dump; it sets
                // parameter -2 to 1.
                this.doSetParam(-2, 1);
            }

            // feature: speed boost
            int featureSpeedBoost = SystemProperties.getInt(
                PERSIST_FEATURE_SPEED_BOOST, DEFAULT_FEATURE_SPEED_BOOST);
            Log.i(TAG, "featureSpeedBoost = " + featureSpeedBoost);
            // Only the value 1 turns the feature on; 0, 2 or any other value leave both parameters
            // untouched.
            if (featureSpeedBoost != 1) {
                Log.i(TAG, "speed boost feature disabled");
            } else if (SPEED_BOOST_TYPE_CURRENT == SPEED_BOOST_TYPE_8610_ONLY) {
                Log.i(TAG, "speed boost feature, set #8610 = 1");
                doSetParam(8610, 1);
            } else if (SPEED_BOOST_TYPE_CURRENT == SPEED_BOOST_TYPE_8610_8611) {
                Log.i(TAG, "speed boost feature, set #8610 = 1 , #8611 = 1");
                doSetParam(8610, 1);
                doSetParam(8611, 1);
            } else {
                Log.e(TAG, "speed boost feature, unknown type = " + SPEED_BOOST_TYPE_CURRENT);
            }
        } catch (Exception e) {
            Log.e(TAG, SE4750_XML_MARKING + " open excp:" + e);
            // close() runs first and removes any pending restart message, so the restart posted
            // next survives; in the other order, close() would cancel it.
            close();
            if (mHandler != null) {
                // Retries in 10 seconds through restartScannerForError(), which closes, waits, and
                // calls open() again.
                mHandler.sendEmptyMessageDelayed(MSG_RESTART_SCAN_FOR_ERROR, 10000L);
            }
        }

        return mScanEnable;
    }

    @Override
    public boolean close() {

        // Must run while mBarCodeReader is still set, so that a decode in progress gets
        // stopDecode() before the reader is released.
        setIdle();
        mScanEnable = false;
        mIsDecoding = false;

        // Without this, a pending MSG_DECODING_FALSE could start a queued scan on the closed
        // device.
        removeDecodingMessage();

        /// M: Add for removeMessages(MSG_RESTART_SCAN_FOR_ERROR)
        removeRestartScanMessage();

        Log.d(TAG, SE4750_XML_MARKING + " device close .");
        stopSaveDecImgThread();

        if (mBarCodeReader != null) {
            Log.d(TAG, SE4750_XML_MARKING + " remove callback .");
            // Release the reader object, any other resources associated with it
            mBarCodeReader.setDecodeCallback(null);
            mBarCodeReader.setErrorCallback(null);
            // Callbacks are cleared first, so no decode or error event reaches this object during
            // or after release.
            mBarCodeReader.release();
            mBarCodeReader = null;
            Log.d(TAG, " mBarCodeReader.release() .");
        }

        return true;
    }

    @Override
    public void sleep() {
        // sleep() and wakeUp() are a full close and reopen, so the reader and handler are rebuilt
        // and the request queue is emptied.
        close();
    }

    @Override
    public void wakeUp() {
        open();
    }

    @Override
    public void startScan() {
        startDecode();
    }

    @Override
    public void stopScan() {
        stopDecode();
    }

    /**
     * Every code reports as enabled, enableBarcodeType() returns 0 without touching the reader,
     * and the supported list is null.
     */
    @Override
    public boolean isBarcodeTypeEnabled(int code) {
        return true;
    }

    @Override
    public int enableBarcodeType(int code, boolean enable) {
        return 0;
    }

    @Override
    public int[] getSupportedBarcodeTypeList() {
        return null;
    }


    @Override
    public void updateScannerParam(String configKey, String configValue, boolean enabled) {
        // Settings sent while closed are dropped, not stored, so they must be sent again after
        // open().
        if (!mScanEnable) {
            return;
        }

        switch (configKey) {
            case "key_scan_lcd":
                if (enabled) {
                    doSetParam(716, 1);
                } else {
                    doSetParam(716, 0);
                }
                break;
            case "key_scan_light":
                if (enabled) {
                    doSetParam(298, 1);
                } else {
                    doSetParam(298, 0);
                }
                break;
            // Accepted levels are 1 to 10, or -1 for the property default. For example, "0" and
            // "11" are logged and ignored, "abc" is caught as NumberFormatException, and "-1"
            // sends the persisted level or 5.
            case "key_scan_light_level":
                if (!TextUtils.isEmpty(configValue)) {
                    try {
                        final int level = Integer.parseInt(configValue);
                        if (level == -1) {    // use system default
                            int defLevel = SystemProperties.getInt(PERSIST_LASER_LED_POWER_LEVEL,
                                DEFAULT_LASER_LED_POWER_LEVEL);
                            Log.i(TAG, "KEY_SCAN_LIGHT_LEVEL use system default value , defLevel = " + defLevel);
                            doSetParam(764, defLevel);
                        } else if (level > 0 && level <= 10) {
                            doSetParam(764, level);
                        } else {
                            Log.e(TAG, "KEY_SCAN_LIGHT_LEVEL invalid level = " + level);
                        }
                    } catch (NumberFormatException nfe) {
                        Log.e(TAG, "KEY_SCAN_LIGHT_LEVEL invalid sValue = " + configValue);
                    }
                }
                break;
            // The flag gates the save in onDecodeComplete(); turning it off also stops and joins
            // the save thread, which drops any saves still counted.
            case "key_last_decode_image":
                if (enabled) {
                    doSetParam(905, 1);
                    mSaveLastDecodeImage = true;
                } else {
                    doSetParam(905, 0);
                    mSaveLastDecodeImage = false;
                    stopSaveDecImgThread();
                }
                break;
            case "key_coding_format":
                // An unknown name maps to index -1, which setCodingFormat rejects, so the previous
                // format stays in force.
                setCodingFormat(configValue);
                break;
            case "key_scan_timeout":
                if (!configValue.equals("")) {
                    this.doSetParam(136, Integer.parseInt(configValue));
                }
                break;
            case "key_scan_on_decode_complete": {
                // Read by goOnWithNextScanIfNeeded() each time a decode finishes, so it changes
                // continuous mode from the next read on.
                mScanOnDecodeCompleteTriggered = enabled;
            }
            break;
            case "key_multi_decode_mode":
                if (enabled) {
                    this.doSetParam(900, 1);
                } else {
                    this.doSetParam(900, 0);
                }
                break;
            case "key_full_read_mode":
                if (enabled) {
                    this.doSetParam(901, 1);
                } else {
                    this.doSetParam(901, 0);
                }
                break;
            case "key_bar_codes_to_read":
                if (!TextUtils.isEmpty(configValue)) {
                    this.doSetParam(902, Integer.parseInt(configValue));
                }
                break;
            /// M: Add for ScanRequestBufferQueue @{
            case "key_scan_request_buffer_queue_mode":
                Log.i(TAG, "set mEnableScanReqBufQueMode = " + enabled);
                // When false, consumeStartScanReqList() returns false without touching the queue,
                // so queued requests are never retried but stay in the list until it fills.
                mEnableScanReqBufQueMode = enabled;
                break;
            /// M: Add for ScanRequestBufferQueue @}
        }
    }

    @Override
    public int setSingleParameter(int num, int val){
        // Returns -1 while closed; when open, it passes through the value from doSetParam, which
        // is also -1 if the reader is null.
        if (!mScanEnable) {
            return -1;
        }

        return doSetParam(num, val);
    }

    @Override
    public int setSingleStringParameter(int num, String val){
        if (!mScanEnable) {
            return -1;
        }

        return doSetParam(num, val);
    }

    @Override
    public int getScannerModel() {
        return ScanConstants.SCANNER_SE4750;
    }

    @Override
    public String getScannerSerialNumber() {
        return getScannerSerialNum();
    }

    @Override
    public int getDelayStartDecodeTime() {
        return DELAY_START_DECODE_TIME;
    }

    @Override
    public String getXmlMarking() {
        return SE4750_XML_MARKING;
    }

    @Override
    public String[] getSymbologyParamsXmlList() {
        return SE4750_SYMB_PARAM_XML_LIST;
    }

    @Override
    public void sendFactoryResetCmd() {
        Log.d(TAG, "sendFactoryResetCmd: do nothing");
        // do nothing
        return;
    }

    /**
     * Requests are gated in this order: device open, not already decoding, idle state, then the
     * overheat check. Only the busy case queues the request; the other gates drop it.
     */
    public void startDecode() {
        if (!mScanEnable) {
            Log.d(TAG, "startDecode: scan not open");
            return;
        }

        /// M: Add for ScanRequestBufferQueue
        if (mIsDecoding) {
            Log.w(TAG, "startDecode: decoding, please wait. Add to scan req list");
            addToStartScanReqList();
            return;
        }

        // Covers a result having arrived while mIsDecoding is still set; that case is caught
        // above, so this mainly guards a session that has not gone back to idle.
        if (mState != STATE_IDLE) {
            Log.e(TAG, "startDecode: state not STATE_IDLE");
            return;
        }

        // check over heat before scan
        if (checkOverHeat()) {
            Log.e(TAG, "startDecode: overheat !!!");
            return;
        }

        notifyScanStartReady();

        try {
            Log.d(TAG, "startDecode");
            // Both flags are set before the reader call, so a callback fired during startDecode
            // sees the decode state.
            mState = STATE_DECODE;
            mIsDecoding = true;
            int ret = mBarCodeReader.startDecode();
            Log.d(TAG, "startDecode: mBarCodeReader.startDecode ret = " + ret);

            /// M: Add for ScanRequestBufferQueue
            if (-1 == ret) {  // -1 means fail to trigger scan
                mState = STATE_IDLE;
                mIsDecoding = false;
                Log.w(TAG, "startDecode: ret fail.  Add to scan req list and send msg.");
                addToStartScanReqList();
                sendDecodingMessage();
            }
        } catch (Exception ex) {
            // Any exception from the reader call is handled by a full restart, not a retry of this
            // scan.
            Log.e(TAG, " startDecode failed Exception : " + ex);
            /// M: Add for MSG_RESTART_SCAN_FOR_ERROR
            restartScannerForError();
        }
    }

    public void stopDecode() {
        if (!mScanEnable) {
            Log.d(TAG, "stopDecode: scan not open");
            return;
        }

        // A stop with no decode running does nothing. mIsDecoding is left set here and is cleared
        // only by the MSG_DECODING_FALSE message or by close().
        if (!mIsDecoding) {
            Log.d(TAG, "stopDecode: not Decoding");
            return;
        }

        Log.d(TAG, "stopDecode");
        setIdle();
    }


    @Override
    public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader) {
        Log.d(TAG, "onDecodeComplete  symbology = " + symbology + " length = " + length);

        // Only a decode session moves back to idle; other states are kept.
        if (mState == STATE_DECODE) {
            mState = STATE_IDLE;
        }

        if (length > 0) {
            // The reader is stopped after a successful read unless trigMode is 7 or 9; with the
            // shown initial value of 0, it is always stopped.
            if (!isHandsFree() && !isAutoAim() && mBarCodeReader != null) {
                mBarCodeReader.stopDecode();
            }

            // Symbology 105 is reported straight away and skips both the 153 unpacking and the
            // image save.
            if (symbology == 105) {
                reportScanData(symbology, length, data);
            } else {
                if (symbology == 153) {    // symbology 0x99
                    //get symbology , first byte is symbology
                    symbology = data[0];
                    //get RealData, last bytes is realdata
                    data = processSymbology99Data(data);
                    length = data.length;
                }
                reportScanData(symbology, length, data);

                /// M: Add for Add for KEY_LAST_DECODE_IMAGE, debug raw image dump
                if (mSaveLastDecodeImage) {
                    // Each read adds one to the count even if the thread is already running, so
                    // bursts of reads are saved one after another.
                    mSaveLastImgCount.incrementAndGet();
                    startSaveDecImgThread();
                }
            }
        } else {
            processDecodeLengthException(length, symbology);
        }

        // -3: multi-decode count, decoding goes on
        if (length != -3) {
            // This posts the message that clears mIsDecoding. Timeout, cancel and error results
            // post it too, so the busy flag always clears after one of those.
            sendDecodingMessage();
        }
    }


    // handle msg
    ///////////////////////////////////////////////////////////////////////////////

    private void createMsgHandler() {
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch(msg.what){
                    // Runs on the handler's thread 10 ms after a decode ends, so the next scan
                    // starts only after this clears the flag.
                    case MSG_DECODING_FALSE:
                        mIsDecoding = false;
                        /// M: Add for ScanRequestBufferQueue & KEY_SCAN_ON_DECODE_COMPLETE
                        goOnWithNextScanIfNeeded();
                        break;
                    /// M: Add for MSG_RESTART_SCAN_FOR_ERROR
                    case MSG_RESTART_SCAN_FOR_ERROR:
                        restartScannerForError();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /// M: Add for ScanRequestBufferQueue & KEY_SCAN_ON_DECODE_COMPLETE
    private void goOnWithNextScanIfNeeded() {
        // Continuous mode wins: the queue is not consumed, so requests stay in it until it fills
        // or the mode is turned off.
        if(mScanOnDecodeCompleteTriggered) {
            startDecode();
        } else if (consumeStartScanReqList()) {
            /// M: Add for ScanRequestBufferQueue
            startDecode();
        }
    }

    private void sendDecodingMessage() {
        // mHandler is set only in open(), so this relies on open() having run; close() does not
        // null it.
        mHandler.sendEmptyMessageDelayed(MSG_DECODING_FALSE, DECODING_DELAY_TIME);
    }

    private void removeDecodingMessage() {
        if (mHandler == null) {
            return;
        }
        if (mHandler.hasMessages(MSG_DECODING_FALSE)) {
            mHandler.removeMessages(MSG_DECODING_FALSE);
        }
    }

    /// M: Add for removeMessages(MSG_RESTART_SCAN_FOR_ERROR)
    private void removeRestartScanMessage() {
        if (mHandler == null) {
            return;
        }
        if (mHandler.hasMessages(MSG_RESTART_SCAN_FOR_ERROR)) {
            mHandler.removeMessages(MSG_RESTART_SCAN_FOR_ERROR);
        }
    }

    /// M: Add for processDecodeData
    private void reportScanData(int symbology, int length, byte[] data){
        byte[] barcodeRawByte;

        mBarcodeType = symbology;
        // For example, a 12-byte buffer with length 5 copies only its first 5 bytes. A length of
        // 0, possible after 153 unpacking, gives null raw bytes and an empty string.
        barcodeRawByte = length > 0 ? new byte[length] : null;
        if (barcodeRawByte != null) {
            System.arraycopy(data, 0, barcodeRawByte, 0, length);
        }

        /// M: Add for KEY_CODING_FORMAT
        if (barcodeRawByte != null) {
            mBarcodeData = decodeByteToString(barcodeRawByte);
        } else {
            Log.e(TAG, "reportScanData: barcodeRawByte = null");
            mBarcodeData = "";
        }
        Log.d(TAG, "notifyScanComplete, mBarcodeType = " + mBarcodeType + " decodeDataString = " + mBarcodeData);
        // mBarcodeType and mBarcodeData are inherited fields, overwritten on each report before
        // the notification.
        notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, mBarcodeType, mBarcodeData, barcodeRawByte);
    }

    /// M: Add for processSymbology99Data
    private byte[] processSymbology99Data(byte[] data) {
        // Layout read here: byte 0 is the symbology and byte 1 the entry count. Each entry is two
        // skipped bytes, one length byte, then that many data bytes. The count byte is signed, so
        // a count above 127 reads as negative and ends the parse. Example: [s, 2, a, b, 3, x, y,
        // z, c, d, 1, w] yields x, y, z, w.
        int n = data.length > 1 ? data[1] : 0;
        // s is the read position in data, and d counts the bytes copied into d99, which is sized
        // to the whole input so it can never overflow.
        int s = 2;
        int d = 0;
        int len = 0;
        byte[] d99 = new byte[data.length];

        for(int i=0; i<n; i++) {
            // Stops if the two skipped bytes and the length byte are not all present. For example,
            // with 4 bytes and s = 2, index 4 is out of range, so the loop stops.
            if (s + 2 >= data.length) {
                break;
            }
            //get symbology
            s++;
            s++;
            //get data Length
            len = data[s] & 0xFF;
            // After this step, s points at the first data byte, so data.length - s is what remains
            // for this entry.
            s++;
            // An overlong length ends the parse, and entries already copied are kept.
            if (len > data.length - s) {
                break;
            }
            //get real data
            System.arraycopy(data, s, d99, d, len);
            s = s + len;
            d = d + len;
        }

        return Arrays.copyOf(d99, d);
    }

    /// M: Add for processDecodeData exception
    private void processDecodeLengthException(int length, int symbology) {
        // Only lengths of zero or below reach here. -3 is informational and sends no notification,
        // while each other value maps to one status with null data.
        switch (length) {
            case -3:    // multi-decode count
                Log.d(TAG, "multi-decode count , decode-count = " + symbology);
                break;

            case -2:    // error
                Log.d(TAG, "decode failed with status " + length);
                notifyScanComplete(ScanConstants.DECODE_STATUS_ERROR, 0, null);
                break;
            case -1:    // cancelled
                Log.d(TAG, "decode cancelled");
                notifyScanComplete(ScanConstants.DECODE_STATUS_CANCELED, 0, null);
                break;
            case 0:     // timeout
                Log.d(TAG, "decode timed out");
                notifyScanComplete(ScanConstants.DECODE_STATUS_TIMEOUT, 0, null);
                break;
            default:
                Log.d(TAG, "decode failed with status " + length);
                notifyScanComplete(ScanConstants.DECODE_STATUS_UNKNOWN, 0, null);
                break;
        } // switch
    }

    @Override
    public void onError(int error, BarCodeReader reader) {
        // Every reader error, whatever its code, triggers the same restart path.
        Log.e(TAG, "BarCodeReader ERROR with error code = " + error);
        /// M: Add for MSG_RESTART_SCAN_FOR_ERROR @{
        restartScannerForError();
        /// M: Add for MSG_RESTART_SCAN_FOR_ERROR @}
    }

    /// M: Add for KEY_LAST_DECODE_IMAGE & Debug raw image dump @{
    private void startSaveDecImgThread() {
        // Only one thread exists at a time; later reads only raise the count it drains.
        if (null == mSaveLastDecImgThread) {
            mSaveLastDecImgThread = new SaveLastDecImgThread();
            mSaveLastDecImgThread.start();
        }
    }

    private void stopSaveDecImgThread() {
        if (mSaveLastDecImgThread != null) {
            // The flag ends the loop, and interrupt() is sent too; whether it cuts short the 200
            // ms wait depends on OdmUtil.delayms.
            mSaveLastDecImgThread.stopRunning();
            mSaveLastDecImgThread.interrupt();
            try {
                // a save pass in progress ends before close() releases the reader
                mSaveLastDecImgThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mSaveLastDecImgThread = null;
        }
    }

    /**
     * Polls every 200 ms and handles at most one pending save per pass, so three quick reads take
     * about 600 ms to drain. Each pass overwrites the same file with whatever getLastDecImage
     * returns at that time.
     */
    private class SaveLastDecImgThread extends Thread {
        private volatile boolean mStopRunning = false;

        public void stopRunning() {
            mStopRunning = true;
        }

        @Override
        public void run() {
            while (!mStopRunning) {
                // The count is only read and decremented on this thread, so a read between the two
                // steps can only raise it.
                if (mSaveLastImgCount.get() > 0) {
                    mSaveLastImgCount.decrementAndGet();
                    getLastDecodeImage();
                }

                if (!mStopRunning) {
                    OdmUtil.delayms(200);
                }
            }
        }
    }

    private void getLastDecodeImage() {
        // Uses mBarCodeReader directly; stopSaveDecImgThread() joins this thread before close()
        // releases the reader.
        byte [] imageData = mBarCodeReader.getLastDecImage();
        if (imageData == null) {
            Log.d(TAG, "BarCodeReader getLastDecImage data null .");
            return;
        }

        // The previous bitmap is recycled before a new one is decoded, so only one decoded image
        // is held at a time.
        if (mBitmapData != null && !mBitmapData.isRecycled()) {
            mBitmapData.recycle();
            mBitmapData = null;
        }

        mBitmapData = BitmapFactory.decodeByteArray (imageData, 0 , imageData.length);
        if (mBitmapData == null) {
            Log.d(TAG, "getLastDecImage, create bitmap failed, no bitmap .");
        } else {
            saveLastDecodeBitmap(mBitmapData, "temp.png");
        }
    }

    private void saveLastDecodeBitmap(Bitmap b, String strFileName) {
        Log.d(TAG, "save Last Decode Bitmap .");
        File imageFile = null;
        // The image always goes to temp/temp.png under external storage; mkdir() creates only that
        // last folder, and its result is not checked.
        File filRoot = Environment.getExternalStorageDirectory();
        File fileBase = new File(filRoot.getAbsolutePath() + "/temp");
        if (!fileBase.exists()) {
            fileBase.mkdir();
        }
        imageFile = new File(fileBase, strFileName);
        // The old file is deleted first, so a failed write leaves no image rather than a stale
        // one.
        if (imageFile.exists()) {
            imageFile.delete();
        }
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            // PNG is lossless, so Bitmap.compress ignores the quality of 100.
            if (b.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                fos.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /// M: Add for KEY_LAST_DECODE_IMAGE & Debug raw image dump @}

    /// M: Add for MSG_RESTART_SCAN_FOR_ERROR @{
    private void restartScannerForError() {
        Log.i(TAG, "restartScannerForError");

        /// M: Add for KEY_SCAN_RESTART_BY_KILL_APP @{
        if (NEED_KILL_APP_WHEN_RESTART_SCANNER) {
            Log.i(TAG, "restartScannerForError: scheduled to kill app");
            notifyScannerReset(ScanConstants.TYPE_KILL_WHOLE_APP);
            return;
        }

        close();
        // The one-second pause blocks the calling thread, which is the handler thread when this
        // runs from MSG_RESTART_SCAN_FOR_ERROR.
        OdmUtil.delayms(1000);
        // If open() fails by exception, it posts another restart in 10 seconds; if it simply
        // returns false, no retry is scheduled.
        open();

        // Both notices are sent even if open() failed; the first asks for stored parameters to be
        // reapplied, the second for continuous scanning to resume.
        notifyScannerReset(ScanConstants.TYPE_RECOVER_SCANNER_PARRM);
        notifyScannerReset(ScanConstants.TYPE_RESET_CONTINUE_SCAN);
        /// M: Add for KEY_SCAN_RESTART_BY_KILL_APP @}
    }
    /// M: Add for MSG_RESTART_SCAN_FOR_ERROR @}

    /// M: Add for Symbol Trigger Mode
    private boolean isHandsFree() {
        // trigMode is assigned only its initial value in the code shown here, so these checks read
        // that value.
        return (trigMode == 7);
    }

    /// M: Add for Symbol Trigger Mode
    private boolean isAutoAim() {
        return (trigMode == 9);
    }

    private int setIdle() {
        int prevState = -1;
        prevState = mState;
        mState = STATE_IDLE;

        // stopDecode() is sent only when the previous state was decode. Decode returns 1; any
        // other previous state returns 0.
        switch(prevState) {
            case STATE_DECODE:
                Log.d(TAG, "BarCodeReader stopDecode .");
                if (mBarCodeReader != null) {
                    mBarCodeReader.stopDecode();
                }
                break;
            default:
                prevState = 0;
                break;
        }

        return prevState;
    }

    // interface DecodeCallback
    @Override
    public void onEvent(int event, int info, byte[] data, BarCodeReader reader){
        // Events other than 5, 6 and 7 are ignored, and none of these changes state.
        switch (event) {
            case 5:     // scan mode changed
                Log.d(TAG, "Scan Mode Changed Event .");
                break;
            case 6:     // motion detect
                Log.d(TAG, "Motion Detect Event .");
                break;
            /// M: Add for BCRDR_EVENT_SCANNER_RESET
            case 7:
                Log.e(TAG, "BCRDR_EVENT_SCANNER_RESET");
                break;
        }
    }

    public int doGetParam(int param) {
        try {
            // Only NumberFormatException is mapped to -1, and mBarCodeReader is not checked for
            // null here as it is in doSetParam.
            return mBarCodeReader.getNumParameter(param);
        } catch (NumberFormatException e) {
            return -1;
        }
    } // getParam()

    public int doSetParam(int param, int value) {
        try {
            // -1 means no reader or a failure, but a value the reader returns is passed through
            // unchanged, so callers cannot tell the two apart if the reader also returns -1.
            int retValue = -1;
            if (mBarCodeReader != null) {
                retValue = mBarCodeReader.setParameter(param, value);
            }
            Log.d(TAG, " doSetParam,  num = "+param+ "    val = "+value+ "   ret = " +retValue);
            return retValue;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public int doSetParam(int param, String value) {
        try {
            int retValue = -1;
            if (mBarCodeReader != null) {
                // "null" / "emptyString" are converted to a real null / empty string
                if ("null".equals(value) || "NULL".equals(value)
                    || "Null".equals(value)) {
                    Log.d(TAG, "doSetParam: (converted) try to set null value");
                    retValue = mBarCodeReader.setParameter(param, null);
                } else if ("emptyString".equals(value)) {
                    Log.d(TAG, "doSetParam: (converted) try to set empty string value");
                    retValue = mBarCodeReader.setParameter(param, "");
                } else {
                    retValue = mBarCodeReader.setParameter(param, value);
                }
            }
            Log.d(TAG, " doSetParam,  num = "+param+ "    val = "+value+ "   ret = " +retValue);
            return retValue;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    ///M: Add for restore default parameter @{
    public void doDefaultParams() {
        // Stops any decode before resetting; this method assumes the reader is open.
        setIdle();
        mBarCodeReader.setDefaultParameters();

        Log.d(TAG, " doDefaultParams .  ");
    }
    ///M: Add for restore default parameter @}

    /// M: Add for KEY_CODING_FORMAT
    public int setCodingFormat(int codingFormat) {
        // For example, 5 selects UTF-8 and returns 0, while 8 or -1 returns -1 and keeps the old
        // format.
        if (codingFormat >= CODING_FORMAT_INDEX_MIN
            && codingFormat <= CODING_FORMAT_INDEX_MAX) {
            mCodingFormat = codingFormat;
            return 0;
        } else {
            Log.e(TAG, "setCodingFormat: unknown index = " + codingFormat);
            return -1;
        }
    }

    public int setCodingFormat(String codingFormatString) {
        // translate string to index first
        int index = getCodingFormatIndex(codingFormatString);
        return setCodingFormat(index);
    }

    public int getCodingFormatIndex(String codingFormatString) {
        // Matching is exact and case-sensitive, so "UTF8" or a null string gives -1.
        int index = CODING_FORMAT_INDEX_INVALID;

        if (UNICODE.equals(codingFormatString)) {
            index =  CODING_FORMAT_UNICODE;
        } else if (GBK.equals(codingFormatString)) {
            index =  CODING_FORMAT_GBK;
        } else if (GB2312.equals(codingFormatString)) {
            index =  CODING_FORMAT_GB2312;
        } else if (SJIS.equals(codingFormatString)) {
            index =  CODING_FORMAT_SJIS;
        } else if (EUC_JP.equals(codingFormatString)) {
            index =  CODING_FORMAT_EUC_JP;
        } else if (UTF8.equals(codingFormatString)) {
            index =  CODING_FORMAT_UTF8;
        } else if (ISO8859_1.equals(codingFormatString)) {
            index =  CODING_FORMAT_ISO8859_1;
        } else if (AUTO_GUESS.equals(codingFormatString)) {
            index =  CODING_FORMAT_AUTO_GUESS;
        }

        return index;
    }

    public String getCodingFormatString(int codingIndex) {
        if (codingIndex >= CODING_FORMAT_INDEX_MIN
            && codingIndex <= CODING_FORMAT_INDEX_MAX) {
            String format = null;

            // The range check above already rules out the default branch for stored indexes.
            switch (codingIndex) {
                case CODING_FORMAT_UNICODE:
                    format = UNICODE;
                    break;
                case CODING_FORMAT_GBK:
                    format = GBK;
                    break;
                case CODING_FORMAT_GB2312:
                    format = GB2312;
                    break;
                case CODING_FORMAT_SJIS:
                    format = SJIS;
                    break;
                case CODING_FORMAT_EUC_JP:
                    format = EUC_JP;
                    break;
                case CODING_FORMAT_UTF8:
                    format = UTF8;
                    break;
                case CODING_FORMAT_ISO8859_1:
                    format = ISO8859_1;
                    break;
                case CODING_FORMAT_AUTO_GUESS:
                    format = AUTO_GUESS;
                    break;
                default:
                    format = null;
                    break;
            }

            return format;
        } else {
            Log.e(TAG, "getCodingFormatString: unknown index = " + codingIndex);
            return null;
        }
    }

    private String decodeByteToString(byte[] rawByte) {
        String ret = "";
        final String format = getCodingFormatString(mCodingFormat);

        // Unicode and auto-guess both decode with the platform default charset rather than a named
        // one.
        if (mCodingFormat == CODING_FORMAT_UNICODE) {
            ret = new String(rawByte);
        } else if (mCodingFormat == CODING_FORMAT_AUTO_GUESS) {
            Log.e(TAG, "decodeByteToString: auto guess format mode is NOT supported now");
            // TODO: not support now
            ret = new String(rawByte);
        } else if (format != null) {
            try {
                // The lowercase names from getCodingFormatString are used as charset names. If the
                // runtime does not know one, the exception path falls back to the default charset.
                ret = new String(rawByte, format);
            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, "decodeByteToString: unsupported format , format = " + format + " . Try default instead.");
                ret = new String(rawByte);
            }
        } else {
            // not reachable
            Log.e(TAG, "decodeByteToString: unknown error , mCodingFormat = " + mCodingFormat);
        }

        return ret;
    }
    /// M: Add for KEY_CODING_FORMAT @}


    /// M: Add for ScanRequestBufferQueue @{
    private void initStartScanReqList() {
        // Replacing the list on each open() drops requests queued before a close.
        synchronized (mScanReqLock) {
            mScanReqList = new LinkedList<Long>();
        }
    }

    private void addToStartScanReqList() {
        synchronized (mScanReqLock) {
            // With 10 entries already queued, further requests are dropped with a warning until
            // the handler drains the list.
            if (mScanReqList.size() < SCAN_REQ_NUM_MAX) {
                mScanReqList.addLast(System.currentTimeMillis());
            } else {
                Log.w(TAG, "addToStartScanReqList: too many reqs");
            }
        }
    }

    private boolean consumeStartScanReqList() {
        if (!mEnableScanReqBufQueMode) {
            Log.i(TAG, "consumeStartScanReqList: feature disabled");
            return false;
        }

        synchronized (mScanReqLock) {
            // One timestamp is taken for the whole drain, so every entry is aged against the same
            // moment.
            Long currentTime = System.currentTimeMillis();

            while (mScanReqList.size() > 0) {
                Long req = mScanReqList.get(0);

                mScanReqList.remove(0); // pop first req in queue
                // Stale requests are popped and discarded until a fresh one is found. For example,
                // entries at 1000 and 1700 checked at 1750 drop the first (age 750) and retry the
                // second (age 50); only one fresh entry is used per call.
                if (currentTime - req < SCAN_REQ_TIMEOUT_MS) {
                    Log.w(TAG, "consumeStartScanReqList: retry scan now");
                    return true;
                }
            }

            return false;
        }
    }
    /// M: Add for ScanRequestBufferQueue @}

    public boolean checkOverHeat() {
        final int ERROR = -1;

        if (mBarCodeReader == null) {
            return false;
        }

        // Read before every scan; a null reader counts as not overheated.
        int status = mBarCodeReader.getNumProperty(19);
        Log.i(TAG, "checkOverHeat: status = " + status);

        // A -1 status is treated as no overheat, so the scan proceeds.
        if (ERROR == status) {
            return false;
        }

        // The fatal bit is tested first. A status with both bits set (3) therefore reports code
        // 5 and blocks the scan.
        if (0 != (status & MASK_SE47XX_THERMAL_FATAL_REACHED)) {    // crash-overheat
            notifyScannerReset(ScanConstants.TYPE_OVERHEAT_FATAL);
            return true;
        } else if  (0 != (status & MASK_SE47XX_THERMAL_WARNING_REACHED)) {  // warning-overheat
            notifyScannerReset(ScanConstants.TYPE_OVERHEAT_WARNING);
            return false;
        } else {
            return false;
        }
    }

    public String getScannerSerialNum() {
        return readFile(SERIAL_NUMBER_PATH);
    }

    public String getScannerModelNum() {
        return readFile(MODEL_NUMBER_PATH);
    }

    private static String readFile(String filePath){
        // The text is returned as read, without trimming, so a trailing newline in the sysfs file
        // stays in the result.
        String res = "";
        File file = new File(filePath);

        if (!file.exists()) {
            return res;
        }

        try (FileReader fileReader = new FileReader(file)) {
            char[] buf = new char[1024];
            int count = 0;

            // Reads in chunks of up to 1024 chars until read() returns -1; for example, a
            // 1500-char file is joined from a 1024-char chunk and a 476-char chunk.
            while((count = fileReader.read(buf))>0){
                res += new String(buf, 0, count);
            }
        } catch (IOException e) {
            // Any read error discards text already read, so the caller gets either the whole file
            // or an empty string.
            res = "";
        }

        return res;
    }
}
