/*
 * Drives a 2D imager through the BarCodeReader library, once a sysfs marker file confirms the
 * hardware is present. open() opens the reader, registers this object for decode and error
 * callbacks, and applies parameters taken from system properties. startDecode() marks a decode as
 * running. onDecodeComplete() turns the bytes into text and reports them through the base-class
 * notify methods, then posts a delayed handler message. That message clears mIsDecoding and may
 * start the next scan, either directly or from a bounded, time-limited request queue. Errors close
 * the reader, pause, reopen it and send reset notices; a background thread can save the last
 * decoded image as a PNG.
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
 * Implements both reader callbacks so results and errors come back to this object; open()
 * registers it and close() clears both callbacks before release().
 */
public class SE4710ScanDev_V20 extends BaseScanDev implements BarCodeReader.DecodeCallback, BarCodeReader.ErrorCallback {
    private static final String TAG = "SE4710Device_V20";
    /**
     * Sysfs file whose first line must equal "se4710" for open() to go on to the reader; a missing
     * file, an unreadable file or any other text returns false.
     */
    public static final String SE4710_EXIST = "/sys/devices/virtual/misc/moto_sdl/2d_exist_type";
    private static final String SERIAL_NUMBER_PATH = "/sys/devices/virtual/misc/moto_sdl/serial_number";
    private static final String MODEL_NUMBER_PATH = "/sys/devices/virtual/misc/moto_sdl/model_number";

    /**
     * Bit masks for the status word of reader property 19 read in checkOverHeat; only the fatal
     * and warning bits are tested there.
     */
    private static final int MASK_SE47XX_THERMAL_WARNING_REACHED = 1;
    private static final int MASK_SE47XX_THERMAL_FATAL_REACHED = 2;
    private static final int MASK_SE47XX_SPARE_0004H = 4;
    private static final int MASK_SE47XX_SPARE_0008H = 8;

    /**
     * Handed out unchanged by getDelayStartDecodeTime.
     */
    private static final int DELAY_START_DECODE_TIME = 350;    // ms
    private static final String SE4710_XML_MARKING = "se4710";
    private static final String XML_DIVIDER = "_";
    private static final String XML_SUFFIX = ".xml";
    private static final String[] SYMB_PARAM_FOR_XML = {"codabar",
            "code11", "code39", "code93", "code128",
            "composite", "discrete25", "gs1databar",
            "interleaved25", "matrix25", "msi", "upc",
            "setting_1d", "setting_2d", "setting_ocr"};
    /**
     * Built once at class load by passing each symbology name, the marking plus "_" as prefix, and
     * ".xml" as suffix to ScanConstants.getfullNameList.
     */
    private static final String[] SE4710_SYMB_PARAM_XML_LIST =
            ScanConstants.getfullNameList(SYMB_PARAM_FOR_XML, SE4710_XML_MARKING + XML_DIVIDER, XML_SUFFIX);

    /**
     * Read once when the class loads; when true, open() sets reader parameter -2 to 1 right after
     * the reader is opened.
     */
    private static final boolean FEATURE_DEBUG_RAW_IMAGE_DUMP = SystemProperties.getBoolean("ro.se4710.raw.image.dump",
            false);
    //laser power level settings
    private static final String PERSIST_LASER_LED_POWER_LEVEL = "persist.sys.laser.pwr.se4710";
    /**
     * Fallback power level, used only when key_scan_light_level asks for -1 and the persist
     * property is unset.
     */
    private static final int DEFAULT_LASER_LED_POWER_LEVEL = 5;

    /**
     * Read once at class load; when true, restartScannerForError sends a kill-app notice instead
     * of closing and reopening the reader.
     */
    private static final boolean NEED_KILL_APP_WHEN_RESTART_SCANNER =
            SystemProperties.getBoolean("ro.se4710.restart.by.kill.app", false);

    /**
     * Read again on every open(); only the value 1 turns speed boost on, and any other value only
     * logs that it is disabled.
     */
    private static final String PERSIST_FEATURE_SPEED_BOOST = "persist.sys.speed.boost.se4710";
    private static final int DEFAULT_FEATURE_SPEED_BOOST = 0;

    private static final int SPEED_BOOST_TYPE_8610_ONLY = 1;
    private static final int SPEED_BOOST_TYPE_8610_8611 = 2;
    private static final int SPEED_BOOST_TYPE_DEFAULT = SPEED_BOOST_TYPE_8610_ONLY;
    /**
     * Chooses which parameters speed boost writes: 1 sets #8610, 2 sets #8610 and #8611, and any
     * other value only logs an error.
     */
    private static final int SPEED_BOOST_TYPE_CURRENT = SystemProperties.getInt("ro.speed.boost.type.se4710",
            SPEED_BOOST_TYPE_DEFAULT);

    static {
        // A missing native library is logged and not rethrown, so the class still loads and the
        // constructor still runs.
        try {
            System.loadLibrary("IAL");
            System.loadLibrary("SDL");
            System.loadLibrary("barcodereader");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "WARNING: Could not loadLibrary " + e);
        }
    }

    /**
     * Set in the constructor and used by open() as the reader id itself, so a device with two
     * cameras opens the reader with scanId 2.
     */
    private int mNumberOfCameras = 0;
    /**
     * Count of image saves still pending: each reported decode adds one while image saving is on,
     * and the save thread takes one per pass.
     */
    private final AtomicInteger mSaveLastImgCount = new AtomicInteger();
    /**
     * True from a successful open() until close(); public scan and parameter calls return early
     * while it is false.
     */
    private boolean mScanEnable = false;
    private boolean mSaveLastDecodeImage = false;
    /**
     * When true, each cleared decoding message starts a new decode at once, without looking at the
     * request queue.
     */
    private boolean mScanOnDecodeCompleteTriggered = false;
    private static final int STATE_IDLE = 0;
    private static final int STATE_DECODE = 1;
    private static final int MSG_DECODING_FALSE = 0;
    private static final int MSG_RESTART_SCAN_FOR_ERROR = 1;
    /**
     * Wait in ms after a result before mIsDecoding is cleared and a follow-up scan may start.
     */
    private static final int DECODING_DELAY_TIME = 10;    // ms

    private BarCodeReader mBarCodeReader = null;
    private Bitmap mBitmapData = null;

    private Handler mHandler = null;
    private SaveLastDecImgThread mSaveLastDecImgThread;
    private int trigMode = 0;
    /**
     * mState tells whether the reader has a decode in progress. mIsDecoding stays true until the
     * delayed MSG_DECODING_FALSE arrives, so a start request in that gap is queued rather than
     * run.
     */
    private int mState = STATE_IDLE;
    
    /**
     * Indexes run from 0 to 7 without gaps, because setCodingFormat and getCodingFormatString
     * check only the bounds MIN and MAX.
     */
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
    
    /**
     * Apart from unicode and auto_guess, these strings are passed to the String constructor as
     * charset names in decodeByteToString.
     */
    public static final String UNICODE = "unicode";
    public static final String GBK = "gbk";
    public static final String GB2312 = "gb2312";
    public static final String SJIS = "sjis";
    public static final String EUC_JP = "euc_jp";
    public static final String UTF8 = "utf8";
    public static final String ISO8859_1 = "iso8859_1";
    public static final String AUTO_GUESS = "auto_guess";
    private int mCodingFormat = CODING_FORMAT_UNICODE;

    /**
     * At most 10 start requests are kept; a request older than 300 ms when the queue is read is
     * discarded rather than run.
     */
    private static final int SCAN_REQ_NUM_MAX = 10;
    private static final long SCAN_REQ_TIMEOUT_MS = 300;
    /**
     * Guards mScanReqList, which is filled by startDecode callers and drained on the handler's
     * thread.
     */
    private Object mScanReqLock = new Object();
    private LinkedList<Long> mScanReqList = new LinkedList<Long>();
    private boolean mEnableScanReqBufQueMode = false;
    
    public SE4710ScanDev_V20(Context context) {
        super(context);
        mNumberOfCameras = Camera.getNumberOfCameras();
    }

    @Override
    public boolean isOpened() {
        return mScanEnable;
    }

    @Override
    public void onOpened() {
    }

    @Override
    public boolean open() {
        return open(mNumberOfCameras);
    }

    /**
     * The order is: check the marker file, return if already open, reset the request queue, create
     * the handler, then open the reader and apply property-driven parameters.
     */
    public boolean open(int scanId) {
        try {
            File motofile = new File(SE4710_EXIST);
            if (!motofile.exists()) {
                Log.e(TAG, SE4710_EXIST + ", the file does not exist");
                mScanEnable = false;
                return mScanEnable;
            }

            // A file with no lines gives null here; null fails at the equals call below and lands
            // in the catch, which returns false.
            BufferedReader input = new BufferedReader(new FileReader(motofile));
            String se4710exist = input.readLine();
            input.close();

            if (!se4710exist.equals("se4710")) {
                Log.e(TAG, "se4710 does not exist");
                mScanEnable = false;
                return mScanEnable;
            }
        } catch (Exception e) {
            Log.e(TAG, "se4710 does not exist , Exception = " + e);
            e.printStackTrace();
            mScanEnable = false;
            return mScanEnable;
        }

        // This check comes after the marker check, so a repeated open() reads the sysfs file again
        // before returning true.
        if (mScanEnable) {
            Log.e(TAG, "already opened. mScanEnable = " + mScanEnable);
            return mScanEnable;
        }
        
        // Starting each open with an empty queue keeps requests queued before a close from
        // triggering scans after the reopen.
        initStartScanReqList();

        createMsgHandler();
        // Set before the reader opens; the null branch and the catch (through close()) both set it
        // back to false, so a failed open returns false.
        mScanEnable = true;

        try {
            Log.d(TAG, "open se4710, scanId = " + scanId);
            mBarCodeReader = BarCodeReader.open(scanId, mContext);
            if (null == mBarCodeReader) {
                Log.e(TAG, "se4710 open failed.");
                mScanEnable = false;
                return mScanEnable;
            }
            // Callbacks are registered only after the null check, so a null reader is never used
            // here.
            mBarCodeReader.setDecodeCallback(this);
            mBarCodeReader.setErrorCallback(this);
            
            if (FEATURE_DEBUG_RAW_IMAGE_DUMP) {
                Log.d(TAG, "feature: debug raw image dump");
                doSetParam(-2, 0x01);
            }

            // Speed boost feature
            int featureSpeedBoost = SystemProperties.getInt(PERSIST_FEATURE_SPEED_BOOST, DEFAULT_FEATURE_SPEED_BOOST);
            Log.i(TAG, "featureSpeedBoost = " + featureSpeedBoost);
            // Speed boost needs the persist property to be exactly 1; then the build-time type
            // chooses which numbered parameters are set.
            if (featureSpeedBoost != 1) {
                Log.i(TAG, "speed boost feature disabled");
            } else if (SPEED_BOOST_TYPE_CURRENT == SPEED_BOOST_TYPE_8610_ONLY){
                Log.i(TAG, "speed boost feature, set #8610 = 1");
                doSetParam(8610, 1);  // #8610 = 1
            } else if (SPEED_BOOST_TYPE_CURRENT == SPEED_BOOST_TYPE_8610_8611){
                Log.i(TAG, "speed boost feature, set #8610 = 1 , #8611 = 1");
                doSetParam(8610, 1);  // #8610 = 1
                doSetParam(8611, 1);  // #8611 = 1
            } else {
                Log.e(TAG, "speed boost feature, unknown type = " + SPEED_BOOST_TYPE_CURRENT);
            }
            
        } catch (Exception e) {
            // close() removes any pending restart message before this one is posted. It leaves
            // mHandler in place, so the restart still runs 10 s later through
            // restartScannerForError.
            Log.e(TAG, "se4710 open excp:" + e);
            close();
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(MSG_RESTART_SCAN_FOR_ERROR, 10000);
            }
        }

        return mScanEnable;
    }

    @Override
    public boolean close() {
        // setIdle runs first, while the reader still exists, so a running decode is stopped.
        // Pending messages are removed next so a late MSG_DECODING_FALSE cannot start a scan. The
        // save thread is joined before release() because it calls mBarCodeReader.
        setIdle();
        mScanEnable = false;
        mIsDecoding = false;
        removeDecodingMessage();
        removeRestartScanMessage();
        Log.d(TAG, "se4710 device close .");
        stopSaveDecImgThread();
        if (null != mBarCodeReader) {
            Log.d(TAG, "se4710 remove callback .");
            mBarCodeReader.setDecodeCallback(null);
            mBarCodeReader.setErrorCallback(null);
            mBarCodeReader.release();
            mBarCodeReader = null;
            Log.d(TAG, " mBarCodeReader.release() .");
        }
        return true;
    }

    @Override
    public void sleep() {
        // Sleep and wake are a full close and reopen, so reader parameters set before sleep must
        // be applied again after wakeUp.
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

    @Override
    public boolean isBarcodeTypeEnabled(int barcodeType) {
        return true;
    }

    @Override
    public int enableBarcodeType(int barcodeType, boolean enabled) {
        return 0;
    }

    @Override
    public int[] getSupportedBarcodeTypeList() {
        return null;
    }

    /**
     * Ignored while the scanner is closed, so values sent before open() never reach the reader.
     * Keys not listed below fall through the switch with no effect.
     */
    @Override
    public void updateScannerParam(String key, String sValue, boolean bValue) {
        if (!mScanEnable) {
            return;
        }

        // Each boolean key maps to a numbered reader parameter, with true written as 1 and false
        // as 0.
        switch (key) {
            case "key_multi_decode_mode": {
                if (bValue) {
                    doSetParam(900, 1);
                } else {
                    doSetParam(900, 0);
                }
                break;
            }
            case "key_full_read_mode": {
                if (bValue) {
                    doSetParam(901, 1);
                } else {
                    doSetParam(901, 0);
                }
                break;
            }
            case "key_scan_lcd": {
                // LCD :  True: SE4710's  LCD   false:don't open LCD
                if (bValue) {
                    doSetParam(716, 1);
                } else {
                    doSetParam(716, 0);
                }
                break;
            }
            case "key_scan_light": {
                // light True: open light , false: close
                if (bValue) {
                    doSetParam(298, 1);
                } else {
                    doSetParam(298, 0);
                }
                break;
            }
            // A value such as "7" sets parameter 764 to 7, and "-1" uses the persist property or
            // 5. Values such as "0" or "11", and text that is not a number, are only logged.
            case "key_scan_light_level": {
                // LED power level 1 - 10, -1 for the system default
                if (!TextUtils.isEmpty(sValue)) {
                    try {
                        int level = Integer.parseInt(sValue);
                        if (level == -1) {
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
                        Log.e(TAG, "KEY_SCAN_LIGHT_LEVEL invalid sValue = " + sValue);
                    }
                }
                break;
            }
            // Turning this off also stops and joins the save thread, so no save pass runs after
            // the flag is cleared.
            case "key_last_decode_image": {
                // Last decoded image #905
                if (bValue) {
                    doSetParam(905, 1);
                    mSaveLastDecodeImage = true;
                } else {
                    doSetParam(905, 0);
                    mSaveLastDecodeImage = false;
                    stopSaveDecImgThread();
                }
                break;
            }
            case "key_coding_format": {
                setCodingFormat(sValue);
                break;
            }
            case "key_scan_timeout": {
                if (!sValue.equals("")) {
                    // The text is parsed as an integer and written to parameter 136.
                    doSetParam(136, Integer.parseInt(sValue));
                }
                break;
            }
            case "key_scan_on_decode_complete": {
                mScanOnDecodeCompleteTriggered = bValue;
                break;
            }
            case "key_bar_codes_to_read": {
                if (!TextUtils.isEmpty(sValue)) {
                    doSetParam(902, Integer.parseInt(sValue));
                }
                break;
            }
            // Enables consumeStartScanReqList; when off, requests are still queued but never run.
            case "key_scan_request_buffer_queue_mode": {
                Log.i(TAG, "set mEnableScanReqBufQueMode = " + bValue);
                mEnableScanReqBufQueMode = bValue;
                break;
            }
        }
    }

    @Override
    public int setSingleParameter(int paramNum, int paramVal) {
        // Returns -1 while closed, otherwise the reader's own result from doSetParam.
        if (!mScanEnable) {
            return -1;
        }
        return doSetParam(paramNum, paramVal);
    }

    @Override
    public int setSingleStringParameter(int paramNum, String paramVal) {
        if (!mScanEnable) {
            return -1;
        }
        return doSetParam(paramNum, paramVal);
    }

    @Override
    public int getScannerModel() {
        return ScanConstants.SCANNER_SE4710;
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
        return SE4710_XML_MARKING;
    }

    @Override
    public String[] getSymbologyParamsXmlList() {
        return SE4710_SYMB_PARAM_XML_LIST;
    }

    @Override
    public void sendFactoryResetCmd() {
        Log.d(TAG, "sendFactoryResetCmd: do nothing");
    }
    
    /**
     * Checks run in this order: open, still decoding (queue the request), state idle, overheat.
     * Only then is notifyScanStartReady sent, so an overheat stop produces no start notice.
     */
    public void startDecode() {
        if (!mScanEnable) {
            Log.d(TAG, "startDecode: scan not open");
            return;
        }

        if (mIsDecoding) {
            Log.w(TAG, "startDecode: decoding, please wait. Add to scan req list");
            addToStartScanReqList();
            return;
        }

        if (mState != STATE_IDLE) {
            Log.e(TAG, "startDecode: state not STATE_IDLE");
            return;
        }

        if (checkOverHeat()) {
            Log.e(TAG, "startDecode: overheat !!!");
            return;
        }

        notifyScanStartReady();

        try {
            Log.d(TAG, "startDecode");
            mState = STATE_DECODE;
            mIsDecoding = true;
            int ret = mBarCodeReader.startDecode();
            Log.d(TAG, "startDecode: mBarCodeReader.startDecode ret = " + ret);
            // A refused start undoes both flags, queues this request and posts the decoding
            // message. After 10 ms goOnWithNextScanIfNeeded can then retry, if queue mode or
            // scan-on-complete is on.
            if (-1 == ret) {
                mState = STATE_IDLE;
                mIsDecoding = false;
                Log.w(TAG, "startDecode: ret fail.  Add to scan req list and send msg.");
                addToStartScanReqList();
                sendDecodingMessage();
            }
            
        } catch (Exception ex) {
            // Any exception from the reader leads to a full close, reopen and reset notices.
            Log.e(TAG, " startDecode failed Exception : " + ex);
            restartScannerForError();
        }
    }

    public void stopDecode() {
        if (!mScanEnable) {
            Log.d(TAG, "stopDecode: scan not open");
            return;
        }
        // A stop with no decode running does nothing; otherwise setIdle stops the reader only if
        // mState is still STATE_DECODE.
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
        if (mState == STATE_DECODE) {
            mState = STATE_IDLE;
        }
        if (length > 0) {
            // stop decoding unless in hands-free or auto-aim trigger mode
            if (!isHandsFree() && !isAutoAim() && null != mBarCodeReader) {
                mBarCodeReader.stopDecode();
            }

            // Symbology 105 is reported as received and never triggers an image save.
            if (symbology == 105) {
                reportScanData(symbology, length, data);
            } else {
                if (symbology == 153) {   //symbol 153 : multi-decode
                    // The member symbology is the first byte, read as a signed value, and replaces
                    // 153 before reporting.
                    symbology = data[0];
                    data = processSymbology99Data(data);
                    length = data.length;
                }
                reportScanData(symbology, length, data);
                // Each result adds one pending save, and the thread is started if none is running.
                if (mSaveLastDecodeImage) {
                    mSaveLastImgCount.incrementAndGet();
                    startSaveDecImgThread();
                }
            }
        } else {
            processDecodeLengthException(length, symbology);
        }

        if (-3 != length) {
            sendDecodingMessage();
        }
    }

    private void createMsgHandler() {
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_DECODING_FALSE: {
                        mIsDecoding = false;
                        goOnWithNextScanIfNeeded();
                        break;
                    }
                    case MSG_RESTART_SCAN_FOR_ERROR: {
                        restartScannerForError();
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    private void goOnWithNextScanIfNeeded() {
        if (mScanOnDecodeCompleteTriggered) {
            startDecode();
        } else {
            if (consumeStartScanReqList()) {
                startDecode();
            }
        }
    }

    private void sendDecodingMessage() {
        mHandler.sendEmptyMessageDelayed(MSG_DECODING_FALSE, DECODING_DELAY_TIME);
    }

    private void removeDecodingMessage() {
        if (null == mHandler) {
            return;
        }
        if (mHandler.hasMessages(MSG_DECODING_FALSE)) {
            mHandler.removeMessages(MSG_DECODING_FALSE);
        }
    }
    
    private void removeRestartScanMessage() {
        if (null == mHandler) {
            return;
        }
        if (mHandler.hasMessages(MSG_RESTART_SCAN_FOR_ERROR)) {
            mHandler.removeMessages(MSG_RESTART_SCAN_FOR_ERROR);
        }
    }
    
    /**
     * Copies the first length bytes, converts them with the selected coding format, and stores the
     * type and text in the base-class fields before notifying. A length of 0 or less sends an
     * empty string with null raw bytes.
     */
    private void reportScanData(int symbology, int length, byte[] data) {
        mBarcodeType = symbology;
        byte[] barcodeRawByte = (length > 0) ? new byte[length] : null;
        if (barcodeRawByte != null) {
            System.arraycopy(data, 0, barcodeRawByte, 0, length);
        }
        if (null != barcodeRawByte) {
            mBarcodeData = decodeByteToString(barcodeRawByte);
        } else {
            Log.e(TAG, "reportScanData: barcodeRawByte = null");
            mBarcodeData = "";
        }
        Log.d(TAG, "notifyScanComplete, mBarcodeType = " + mBarcodeType
                + " decodeDataString = " + mBarcodeData);
        notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, mBarcodeType, mBarcodeData, barcodeRawByte);
    }
    
    // Concatenates the data segments of a multi-decode result
    private byte[] processSymbology99Data(byte[] data) {
        // Segment layout read here: data[0] holds the member symbology, taken by the caller before
        // this call; data[1] is the segment count; each segment is two skipped bytes, one length
        // byte, then that many data bytes, copied back to back. Example: {sym, 2, a, b, 3, x, y,
        // z, c, d, 1, w} gives x, y, z, w.
        int n = (data.length > 1) ? data[1] : 0;
        // Reading starts at index 2, past the symbology byte and the count byte. A count byte that
        // is negative as a signed byte skips the loop and yields an empty array.
        int s = 2, d = 0, len = 0;
        byte[] d99 = new byte[data.length];
        for (int i = 0; i < n; i++) {
            s++;
            s++;
            if (s >= data.length) {
                Log.e(TAG, "processSymbology99Data: segment header out of range");
                break;
            }
            // The mask reads the length byte as 0 to 255 rather than as a signed value.
            len = data[s++] & 0xFF;
            // The checks keep the copy inside both arrays.
            if (len > data.length - s || len > d99.length - d) {
                Log.e(TAG, "processSymbology99Data: invalid segment length = " + len);
                break;
            }
            System.arraycopy(data, s, d99, d, len);
            s += len;
            d += len;
        }
        // Trimmed to the bytes actually copied, so a segment that breaks early still returns the
        // segments before it.
        data = Arrays.copyOf(d99, d);
        return data;
    }
    
    /**
     * Only zero and negative lengths arrive here. -3 reports nothing, and lengths below -3 are
     * reported as unknown status with no data.
     */
    private void processDecodeLengthException(int length, int symbology) {
        switch (length) {
            case -3:
                Log.d(TAG, "multi-decode count , decode-count = " + symbology);
                break;
            case -2:
                Log.d(TAG, "decode failed with status " + length);
                notifyScanComplete(ScanConstants.DECODE_STATUS_ERROR, 0, null);
                break;
            case -1:
                Log.d(TAG, "decode cancelled");
                notifyScanComplete(ScanConstants.DECODE_STATUS_CANCELED, 0, null);
                break;
            case 0:
                Log.d(TAG, "decode timed out");
                notifyScanComplete(ScanConstants.DECODE_STATUS_TIMEOUT, 0, null);
                break;
            default:
                Log.d(TAG, "decode failed with status " + length);
                notifyScanComplete(ScanConstants.DECODE_STATUS_UNKNOWN, 0, null);
                break;
        }
    }

    @Override
    public void onError(int error, BarCodeReader reader) {
        Log.e(TAG, "BarCodeReader ERROR with error code = " + error);

        restartScannerForError();
    }

    /**
     * Polls every 200 ms and saves at most one image per pass. A burst of decodes therefore drains
     * at about five per second, and each save overwrites the same temp.png.
     */
    private class SaveLastDecImgThread extends Thread {
        private volatile boolean mStopRunning = false;

        public void stopRunning() {
            mStopRunning = true;
        }

        @Override
        public void run() {
            while (!mStopRunning) {
                if (mSaveLastImgCount.get() > 0) {
                    mSaveLastImgCount.decrementAndGet();
                    getLastDecodeImage();
                }
                // The delay is skipped once stopping is requested, so join() in
                // stopSaveDecImgThread does not wait out a full delay.
                if (!mStopRunning) {
                    OdmUtil.delayms(200);
                }
            }
        }
    }

    private void startSaveDecImgThread() {
        // At most one save thread exists; it keeps polling until stopSaveDecImgThread clears the
        // field.
        if (null == mSaveLastDecImgThread) {
            mSaveLastDecImgThread = new SaveLastDecImgThread();
            mSaveLastDecImgThread.start();
        }
    }

    /**
     * Sets the stop flag and interrupts, then waits; clearing the field lets the next reported
     * decode start a new thread.
     */
    private void stopSaveDecImgThread() {
        if (mSaveLastDecImgThread != null) {
            mSaveLastDecImgThread.stopRunning();
            mSaveLastDecImgThread.interrupt();
            try {
                // a save pass in progress ends before close() releases the reader
                mSaveLastDecImgThread.join();
            } catch (InterruptedException e) {
                // Puts back the interrupt status that join() cleared, so the calling thread still
                // sees it.
                Thread.currentThread().interrupt();
            }
            mSaveLastDecImgThread = null;
        }
    }

    /**
     * Runs on the save thread and fetches whatever image the reader holds now. The previous bitmap
     * is recycled before the new one is decoded, so only one is kept.
     */
    private void getLastDecodeImage() {
        byte[] imageData = mBarCodeReader.getLastDecImage();
        if (imageData == null) {
            Log.d(TAG, "BarCodeReader getLastDecImage data null .");
            return;
        }

        if (null != mBitmapData && !mBitmapData.isRecycled()) {
            mBitmapData.recycle();
            mBitmapData = null;
        }

        mBitmapData = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if (null == mBitmapData) {
            Log.d(TAG, "getLastDecImage, create bitmap failed, no bitmap .");
            return;
        }

        saveLastDecodeBitmap(mBitmapData, "temp.png");
    }

    /**
     * Writes into a temp folder under external storage, deleting an old file of the same name
     * first; write failures are only printed.
     */
    private void saveLastDecodeBitmap(final Bitmap bitmap, final String fileName) {
        Log.d(TAG, "save Last Decode Bitmap .");
        File filRoot = Environment.getExternalStorageDirectory();
        File fileBase = new File(filRoot.getAbsolutePath() + "/temp");

        if (!fileBase.exists()) {
            fileBase.mkdir();
        }

        File file = new File(fileBase, fileName);
        if (file.exists()) {
            file.delete();
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                out.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs on the calling thread and blocks it for 1 s between close and reopen. The recover and
     * continue notices are sent in that order even when the reopen returns false.
     */
    private void restartScannerForError() {
        Log.i(TAG, "restartScannerForError");
        
        if (NEED_KILL_APP_WHEN_RESTART_SCANNER) {
            Log.i(TAG, "restartScannerForError: scheduled to kill app");
            notifyScannerReset(ScanConstants.TYPE_KILL_WHOLE_APP);
            return;
        }
        
        close();
        OdmUtil.delayms(1000);
        open();
        notifyScannerReset(ScanConstants.TYPE_RECOVER_SCANNER_PARRM);
        notifyScannerReset(ScanConstants.TYPE_RESET_CONTINUE_SCAN);
    }
    
    /**
     * Trigger mode 7 counts as hands-free and 9 as auto-aim; both leave the reader decoding after
     * a result.
     */
    private boolean isHandsFree() {
        return (trigMode == 7);
    }
    
    private boolean isAutoAim() {
        return (trigMode == 9);
    }
    
    /**
     * Returns 1 when a decode was running and has been stopped, otherwise 0. mState is idle
     * afterwards in every case.
     */
    private int setIdle() {
        int prevState = mState;
        int ret = prevState;
        mState = STATE_IDLE;
        switch(prevState) {
            case STATE_DECODE:
                Log.d(TAG, "BarCodeReader stopDecode .");
                if (mBarCodeReader != null){
                    mBarCodeReader.stopDecode();
                }
                break;

            case STATE_IDLE:
            default:
                ret = 0;
                break;
        }
        return ret;
    }

    @Override
    public void onEvent(int event, int info, byte[] data, BarCodeReader reader) {
        switch (event) {
            case 7: {
                Log.e(TAG, "BCRDR_EVENT_SCANNER_RESET");
                break;
            }
            case 5: {
                Log.d(TAG, "Scan Mode Changed Event .");
                break;
            }
            case 6: {
                Log.d(TAG, "Motion Detect Event .");
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Returns -1 only when the reader throws NumberFormatException; otherwise it returns the
     * reader's value unchanged.
     */
    public int doGetParam(int num) {
        try {
            return mBarCodeReader.getNumParameter(num);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Does not check mScanEnable, so open() can set parameters right after the reader is created.
     * It returns -1 when no reader exists.
     */
    public int doSetParam(int num, int val) {
        try {
            int ret = -1;
            if (mBarCodeReader != null) {
                ret = mBarCodeReader.setParameter(num, val);
            }
            Log.d(TAG, " doSetParam,  num = " + num + "    val = " + val + "   ret = " + ret);
            return ret;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The text "null" in the three spellings shown is sent as a real null, and "emptyString" as
     * "". Callers limited to plain strings can reach those values this way.
     */
    public int doSetParam(int num, String val) {
        try {
            int ret = -1;
            if (mBarCodeReader != null) {
                if ("null".equals(val) || "NULL".equals(val) || "Null".equals(val)) {
                    Log.d(TAG, "doSetParam: (converted) try to set null value");
                    ret = mBarCodeReader.setParameter(num, null);
                } else if ("emptyString".equals(val)) {
                    Log.d(TAG, "doSetParam: (converted) try to set empty string value");
                    ret = mBarCodeReader.setParameter(num, "");
                } else {
                    ret = mBarCodeReader.setParameter(num, val);
                }
            }
            Log.d(TAG, " doSetParam,  num = " + num + "    val = " + val + "   ret = " + ret);
            return ret;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Stops any running decode before the reader restores its default parameters.
     */
    public void doDefaultParams() {
        setIdle();
        mBarCodeReader.setDefaultParameters();
        Log.d(TAG, " doDefaultParams .  ");
    }

    /**
     * Indexes outside 0 to 7 are rejected with -1 and leave the current format unchanged.
     */
    public int setCodingFormat(int codingFormat) {
        if (codingFormat >= CODING_FORMAT_INDEX_MIN && codingFormat <= CODING_FORMAT_INDEX_MAX) {
            mCodingFormat = codingFormat;
            return 0;
        }
        Log.e(TAG, "setCodingFormat: unknown index = " + codingFormat);
        return -1;
    }
    
    public int setCodingFormat(String format) {
        // Names are matched with equals, which is case-sensitive, so "UTF8" maps to -1 and is
        // rejected while "utf8" is accepted.
        int index = getCodingFormatIndex(format);
        return setCodingFormat(index);
    }
    
    public int getCodingFormatIndex(String codingFormat) {
        int index = CODING_FORMAT_INDEX_INVALID;
        if (UNICODE.equals(codingFormat)) {
            index = CODING_FORMAT_UNICODE;
        } else if (GBK.equals(codingFormat)) {
            index = CODING_FORMAT_GBK;
        } else if (GB2312.equals(codingFormat)) {
            index = CODING_FORMAT_GB2312;
        } else if (SJIS.equals(codingFormat)) {
            index = CODING_FORMAT_SJIS;
        } else if (EUC_JP.equals(codingFormat)) {
            index = CODING_FORMAT_EUC_JP;
        } else if (UTF8.equals(codingFormat)) {
            index = CODING_FORMAT_UTF8;
        } else if (ISO8859_1.equals(codingFormat)) {
            index = CODING_FORMAT_ISO8859_1;
        } else if (AUTO_GUESS.equals(codingFormat)) {
            index = CODING_FORMAT_AUTO_GUESS;
        }
        return index;
    }
    
    /**
     * The reverse of getCodingFormatIndex; an index out of range gives null.
     */
    public String getCodingFormatString(int index) {
        if (index < CODING_FORMAT_INDEX_MIN || index > CODING_FORMAT_INDEX_MAX) {
            Log.e(TAG, "getCodingFormatString: unknown index = " + index);
            return null;
        }
        
        String format = null;
        switch(index) {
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
    }
    
    /**
     * Unicode and auto_guess both use the platform default charset through new String(data). Other
     * names are given to the String constructor, for example "gbk"; a charset name the platform
     * does not support falls back to the default.
     */
    private String decodeByteToString(byte[] data) {
        String str = "";
        String format = getCodingFormatString(mCodingFormat);
        if (mCodingFormat == CODING_FORMAT_UNICODE) {
            str = new String(data);
        } else if (mCodingFormat == CODING_FORMAT_AUTO_GUESS) {
            Log.e(TAG, "decodeByteToString: auto guess format mode is NOT supported now");
            str = new String(data);
        } else if (format != null) {
            try {
                str = new String(data, format);
            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, "decodeByteToString: unsupported format , format = " + format + " . Try default instead.");
                str = new String(data);
            }
        } else {
            Log.e(TAG, "decodeByteToString: unknown error , mCodingFormat = " + mCodingFormat);
        }
        return str;
    }
    
    /**
     * A fresh list on each open drops any requests left from before.
     */
    private void initStartScanReqList() {
        synchronized(mScanReqLock) {
            mScanReqList = new LinkedList<Long>();
        }
    }
    
    private void addToStartScanReqList() {
        synchronized(mScanReqLock) {
            // Requests beyond 10 are logged and dropped, so a burst of start calls queues at most
            // 10 timestamps.
            if (mScanReqList.size() < SCAN_REQ_NUM_MAX) {
                mScanReqList.addLast(System.currentTimeMillis());
            } else {
                Log.w(TAG, "addToStartScanReqList: too many reqs");
            }
        }
    }
    
    /**
     * Takes entries from the head, dropping any older than 300 ms, and returns true at the first
     * fresh one while leaving later entries. Example: entries 500 ms and 100 ms old drop the first
     * and consume the second.
     */
    private boolean consumeStartScanReqList() {
        if (!mEnableScanReqBufQueMode) {
            Log.i(TAG, "consumeStartScanReqList: feature disabled");
            return false;
        }
        
        synchronized(mScanReqLock) {
            Long currentTime = System.currentTimeMillis();
            Long req;
            while(mScanReqList.size() > 0) {
                req = mScanReqList.get(0);
                mScanReqList.remove(0);
                if (currentTime - req < SCAN_REQ_TIMEOUT_MS) {
                    Log.w(TAG, "consumeStartScanReqList: retry scan now");
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reads status property 19 as a bit mask; -1 or a released reader counts as not overheated.
     * The fatal bit is tested first, so a fatal status that also carries the warning bit blocks
     * the scan; a warning alone only sends a notice.
     */
    public boolean checkOverHeat() {
        if (mBarCodeReader == null) return false;
        
        int status = mBarCodeReader.getNumProperty(19);
        Log.i(TAG, "checkOverHeat: status = " + status);
        if(status == -1) return false;

        if( 0 != ( status & MASK_SE47XX_THERMAL_FATAL_REACHED )) {
            notifyScannerReset(ScanConstants.TYPE_OVERHEAT_FATAL);
            return true;
        }

        if( 0 != ( status & MASK_SE47XX_THERMAL_WARNING_REACHED )) {
            notifyScannerReset(ScanConstants.TYPE_OVERHEAT_WARNING);
            return false;
        }
        
        return false;
    }

    /**
     * Returns the sysfs text exactly as read, including any trailing newline; a missing or
     * unreadable file gives "".
     */
    public String getScannerSerialNum() {
        return readFile(SERIAL_NUMBER_PATH);
    }

    public String getScannerModelNum() {
        return readFile(MODEL_NUMBER_PATH);
    }
    
    /**
     * Reads the whole file in 1024-char chunks and joins them; an IOException part way through
     * throws away the partial text and returns "".
     */
    private static String readFile(String filePath) {
        String res = "";
        File file  = new File(filePath);

        if (!file.exists()){
            return res;
        }

        try {
            char[] buf = new char[1024];
            int count = 0;
            FileReader fileReader = new FileReader(file);
            try {
                while ((count = fileReader.read(buf)) > 0) {
                    res = res + new String(buf, 0, count);
                }
            } finally {
                fileReader.close();
            }
        } catch (IOException e) {
            res = "";
        }
        return res;
    }
    
}
