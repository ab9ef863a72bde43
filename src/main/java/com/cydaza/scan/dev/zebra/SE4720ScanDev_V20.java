/*
 * Drives a barcode scan engine through the BarCodeReader native library. open() first confirms the
 * engine from a sysfs file, then opens the reader, registers this object for decode and error
 * callbacks and applies property-driven startup parameters; close() reverses this. A scan runs
 * startDecode, then the native decode, then onDecodeComplete, which turns the bytes into a string
 * with the chosen coding format and reports it through base-class notifications. A Handler clears
 * mIsDecoding shortly after each result and may then start the next scan, either continuously or
 * from a queue of requests that arrived while busy. Errors and failed starts close and reopen the
 * reader, and an optional background thread saves the last decoded image as a PNG.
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
 * mScanEnable is the open flag: setSingleParameter, updateScannerParam, startDecode and stopDecode
 * check it, while doSetParam and doGetParam do not.
 */
public class SE4720ScanDev_V20 extends BaseScanDev implements BarCodeReader.DecodeCallback, BarCodeReader.ErrorCallback {
    private static final String TAG = "SE4720Device_V20";

    /** SE4720 exist file path. */
    public static final String SE4720_EXIST = "/sys/devices/virtual/misc/moto_sdl/2d_exist_type";
    /**
     * Both files are read by readFile as raw text, so any trailing newline the file holds is kept
     * in the returned string.
     */
    private static final String SERIAL_NUMBER_PATH = "/sys/devices/virtual/misc/moto_sdl/serial_number";
    private static final String MODEL_NUMBER_PATH = "/sys/devices/virtual/misc/moto_sdl/model_number";

    /**
     * Bits of the status read from property 19 in checkOverHeat; only the first two are tested
     * there.
     */
    private static final int MASK_SE47XX_THERMAL_WARNING_REACHED = 1;
    private static final int MASK_SE47XX_THERMAL_FATAL_REACHED = 2;
    private static final int MASK_SE47XX_SPARE_0004H = 4;
    private static final int MASK_SE47XX_SPARE_0008H = 8;

    /**
     * Returned unchanged by getDelayStartDecodeTime; nothing in this class waits on it.
     */
    private static final int DELAY_START_DECODE_TIME = 350;

    private static final String SE4720_XML_MARKING = "se4720";
    private static final String XML_DIVIDER = "_";
    private static final String XML_SUFFIX = ".xml";
    private static final String[] SYMB_PARAM_FOR_XML = {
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
            "setting_ocr",
    };
    /**
     * Passes the prefix "se4720_" and the suffix ".xml" to ScanConstants.getfullNameList with the
     * base names above; the resulting array is what getSymbologyParamsXmlList returns.
     */
    private static final String[] SE4720_SYMB_PARAM_XML_LIST = ScanConstants.getfullNameList(SYMB_PARAM_FOR_XML, SE4720_XML_MARKING + XML_DIVIDER, XML_SUFFIX);

    /** Feature: debug raw image dump. */
    private static final boolean FEATURE_DEBUG_RAW_IMAGE_DUMP = SystemProperties.getBoolean("ro.se4720.raw.image.dump", false);
    /** Laser/LED power level */
    private static final String PERSIST_LASER_LED_POWER_LEVEL = "persist.sys.laser.pwr.se4720";
    /**
     * Used only when key_scan_light_level is -1 and the persist property is unset.
     */
    private static final int DEFAULT_LASER_LED_POWER_LEVEL = 5;
    /** enable/disable restart scanner by kill app*/
    private static final boolean NEED_KILL_APP_WHEN_RESTART_SCANNER = SystemProperties.getBoolean("ro.se4720.restart.by.kill.app", false);
    /** Feature: Speed Boost for se4720, need to set #8610 */
    private static final String PERSIST_FEATURE_SPEED_BOOST = "persist.sys.speed.boost.se4720";
    /**
     * Read from the persist property on every open(); only the value 1 turns the feature on.
     */
    private static final int DEFAULT_FEATURE_SPEED_BOOST = 0; //0=disabled, 1=enabled
    private static final int SPEED_BOOST_TYPE_8610_ONLY = 1; // use NO.8610=1
    private static final int SPEED_BOOST_TYPE_8610_8611 = 2; // use NO.8610=1 and NO.8611=1

    /** Config: type of speed boost */
    private static final int SPEED_BOOST_TYPE_DEFAULT = SPEED_BOOST_TYPE_8610_ONLY;
    /**
     * Read once at class load; a value other than the two types leaves parameters 8610 and 8611
     * unset and logs an error.
     */
    private static final int SPEED_BOOST_TYPE_CURRENT = SystemProperties.getInt("ro.speed.boost.type.se4720", SPEED_BOOST_TYPE_DEFAULT);


    // -- Scanner runtime state --
    private int mNumberOfCameras = 0;
    /**
     * Count of images waiting to be saved: incremented for each saved-image decode in
     * onDecodeComplete and decremented by the save thread, so it is shared across threads.
     */
    private final AtomicInteger mSaveLastImgCount = new AtomicInteger();
    /**
     * True from just before BarCodeReader.open until close() or a failed open; isOpened returns
     * it.
     */
    private boolean mScanEnable = false;
    private boolean mSaveLastDecodeImage = false;
    /**
     * When true, every MSG_DECODING_FALSE starts a new decode without looking at the request
     * queue.
     */
    private boolean mScanOnDecodeCompleteTriggered = false;

    // -- State --
    private static final int STATE_IDLE = 0;
    /**
     * mState becomes DECODE only in startDecode and returns to IDLE in setIdle, onDecodeComplete
     * or a start that returns -1.
     */
    private static final int STATE_DECODE = 1;

    // -- Handler message --
    private static final int MSG_DECODING_FALSE = 0;
    private static final int MSG_RESTART_SCAN_FOR_ERROR = 1;

    // -- Settings --
    private static final int DECODING_DELAY_TIME = 10;

    private BarCodeReader mBarCodeReader = null;
    /**
     * Only the save thread touches this bitmap, through getLastDecodeImage.
     */
    private Bitmap mBitmapData = null;
    private Handler mHandler = null;
    /**
     * Created lazily by startSaveDecImgThread and cleared by stopSaveDecImgThread, so at most one
     * instance exists at a time.
     */
    private SaveLastDecImgThread mSaveLastDecImgThread;
    /**
     * Read by isHandsFree (7) and isAutoAim (9).
     */
    private int trigMode = 0;
    private int mState = STATE_IDLE;

    // -- Coding format setting. --
    public static final int CODING_FORMAT_UNICODE = 0;
    public static final int CODING_FORMAT_GBK = 1;
    public static final int CODING_FORMAT_GB2312 = 2;
    public static final int CODING_FORMAT_SJIS = 3;
    public static final int CODING_FORMAT_EUC_JP = 4;
    public static final int CODING_FORMAT_UTF8 = 5;
    public static final int CODING_FORMAT_ISO8859_1 = 6;
    public static final int CODING_FORMAT_AUTO_GUESS = 7;
    /**
     * MIN and MAX bound the range checked by setCodingFormat and getCodingFormatString; INVALID is
     * what getCodingFormatIndex returns for an unknown name.
     */
    public static final int CODING_FORMAT_INDEX_MIN = CODING_FORMAT_UNICODE;
    public static final int CODING_FORMAT_INDEX_MAX = CODING_FORMAT_AUTO_GUESS;
    public static final int CODING_FORMAT_INDEX_INVALID = -1;

    /**
     * Names matched by getCodingFormatIndex; apart from unicode and auto_guess each is passed as a
     * charset name to new String(bytes, name).
     */
    public static final String UNICODE = "unicode";
    public static final String GBK = "gbk";
    public static final String GB2312 = "gb2312";
    public static final String SJIS = "sjis";
    public static final String EUC_JP = "euc_jp";
    public static final String UTF8 = "utf8";
    public static final String ISO8859_1 = "iso8859_1";
    public static final String AUTO_GUESS = "auto_guess";

    /**
     * Index into the constants above; both unicode and auto_guess decode with the platform default
     * charset.
     */
    private int mCodingFormat = CODING_FORMAT_UNICODE;

    // -- Native libraries --
    static {
        // A load failure is only logged, so the class itself still loads.
        try {
            System.loadLibrary("IAL");
            System.loadLibrary("SDL");
            System.loadLibrary("barcodereader");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "WARNING: Could not loadLibrary " + e);
        }
    }

    /**
     * The camera count becomes the id open() passes to BarCodeReader.open, which is one past the
     * highest camera id.
     */
    public SE4720ScanDev_V20(Context context) {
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
     * Returns true only when the sysfs file's first line is exactly "se4720" and the reader opened
     * without throwing.
     */
    public boolean open(int scanId) {
        // check scanner
        try {
            // This check runs on every call, even when already open; any failure here sets
            // mScanEnable false and returns before the reader is touched.
            File motofile = new File(SE4720_EXIST);
            if (!motofile.exists()) {
                Log.e(TAG, "/sys/devices/virtual/misc/moto_sdl/2d_exist_type, the file does not exist");
                mScanEnable =false;
                return mScanEnable;
            }
            BufferedReader input = new BufferedReader(new FileReader(motofile));
            // An empty file makes readLine return null, and the equals call then throws; the catch
            // below treats that as the engine not being present.
            String se4720exist = input.readLine();
            input.close();
            if (!se4720exist.equals("se4720")) {
                Log.e(TAG, "se4720 does not exist");
                mScanEnable = false;
                return mScanEnable;
            }
        } catch (Exception e) {
            Log.e(TAG, "se4720 does not exist , Exception = " + e);
            e.printStackTrace();
            mScanEnable = false;
            return mScanEnable;
        }
        // open scanner
        if (mScanEnable) {
            Log.e(TAG, "already opened. mScanEnable = " + mScanEnable);
            return mScanEnable;
        }
        // Any start requests queued before this open are discarded.
        initStartScanReqList();
        // The Handler is created before the reader so the catch block below can schedule a restart
        // on it.
        createMsgHandler();
        // Set before the reader exists; each failure path below sets it back to false, directly or
        // through close().
        mScanEnable = true;
        try {
            Log.d(TAG, "open se4720, scanId = " + scanId);
            mBarCodeReader = BarCodeReader.open(scanId, mContext);
            if (mBarCodeReader == null) {
                Log.e(TAG, "se4720 open failed.");
                mScanEnable = false;
                return mScanEnable;
            } else {
                mBarCodeReader.setDecodeCallback(this);
                mBarCodeReader.setErrorCallback(this);
                // for debug
                if (FEATURE_DEBUG_RAW_IMAGE_DUMP) {
                    Log.d(TAG, "feature: debug raw image dump");
                    // Parameter -2 is set to 1 only when the read-only dump property is true.
                    doSetParam(-2, 1);
                }
                // feature speed boost
                int featureSpeedBoost = SystemProperties.getInt(PERSIST_FEATURE_SPEED_BOOST, DEFAULT_FEATURE_SPEED_BOOST);
                Log.i(TAG, "featureSpeedBoost = " + featureSpeedBoost);
                if (featureSpeedBoost == 1) {
                    if (SPEED_BOOST_TYPE_CURRENT == SPEED_BOOST_TYPE_8610_ONLY) {
                        Log.i(TAG, "speed boost feature, set #8610 = 1");
                        doSetParam(8610, 1);
                    } else if (SPEED_BOOST_TYPE_CURRENT == SPEED_BOOST_TYPE_8610_8611) {
                        Log.i(TAG, "speed boost feature, set #8610 = 1 , #8611 = 1");
                        doSetParam(8610, 1);
                        doSetParam(8611, 1);
                    } else {
                        Log.e(TAG, "speed boost feature, unknown type = " + SPEED_BOOST_TYPE_CURRENT);
                    }
                } else {
                    Log.i(TAG, "speed boost feature disabled");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "se4720 open excp:" + e);
            // The restart is sent after close() because close() removes pending restart messages;
            // the Handler is not cleared, so it fires 10 s later.
            close();
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(MSG_RESTART_SCAN_FOR_ERROR, 10000);
            }
        }
        return mScanEnable;
    }

    @Override
    public boolean close() {
        // setIdle runs first so a running decode is stopped while the reader still exists;
        // callbacks are detached before the reader is released. Always returns true.
        setIdle();
        mScanEnable = false;
        mIsDecoding = false;
        removeDecodingMessage();
        removeRestartScanMessage();
        Log.d(TAG, "se4720 device close .");
        stopSaveDecImgThread();
        if (mBarCodeReader != null) {
            Log.d(TAG, "se4720 remove callback .");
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
        // Sleep and wake are a full close and open, so wakeUp reruns the sysfs check and the
        // startup parameters.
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
        // These three report every type as enabled, accept enable calls with 0 and give a null
        // list; per-type control is not done here.
        return true;
    }

    @Override
    public int enableBarcodeType(int barcodeType, boolean enable) {
        return 0;
    }

    @Override
    public int[] getSupportedBarcodeTypeList() {
        return null;
    }

    @Override
    public void updateScannerParam(String key, String sValue, boolean bValue) {
        // Ignored while closed, so values sent before open() are lost unless sent again. Boolean
        // keys map to parameter value 1 or 0.
        if (!mScanEnable) {
            return;
        }
        switch (key) {
            case "key_scan_lcd":
                if (bValue) {
                    doSetParam(716, 1);
                } else {
                    doSetParam(716, 0);
                }
                break;
            case "key_last_decode_image":
                if (bValue) {
                    doSetParam(905, 1);
                    // Turning 905 on makes each later saved-image decode queue one save; turning
                    // it off stops the save thread but leaves mSaveLastImgCount as it is.
                    mSaveLastDecodeImage = true;
                } else {
                    doSetParam(905, 0);
                    mSaveLastDecodeImage = false;
                    stopSaveDecImgThread();
                }
                break;
            case "key_coding_format":
                setCodingFormat(sValue);
                break;
            case "key_scan_light":
                if (bValue) {
                    doSetParam(298, 1);
                } else {
                    doSetParam(298, 0);
                }
                break;
            case "key_scan_light_level":
                if (!TextUtils.isEmpty(sValue)) {
                    try {
                        int level = Integer.parseInt(sValue);
                        // -1 uses the persist default, 5 if unset; 1 to 10 are sent as is; 0,
                        // other negatives and values over 10 are only logged. Example: "3" sets
                        // 764 to 3, "11" sets nothing.
                        if (level == -1) {
                            int defLevel = SystemProperties.getInt(PERSIST_LASER_LED_POWER_LEVEL, DEFAULT_LASER_LED_POWER_LEVEL);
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
            case "key_scan_timeout":
                // A non-numeric value makes parseInt throw out of this method, and a null sValue
                // throws on equals.
                if (!sValue.equals("")) {
                    doSetParam(136, Integer.parseInt(sValue));
                }
                break;
            case "key_scan_on_decode_complete":
                // Only stored here; goOnWithNextScanIfNeeded reads it after each decode.
                mScanOnDecodeCompleteTriggered = bValue;
                break;
            case "key_multi_decode_mode":
                if (bValue) {
                    doSetParam(900, 1);
                } else {
                    doSetParam(900, 0);
                }
                break;
            case "key_full_read_mode":
                if (bValue) {
                    doSetParam(901, 1);
                } else {
                    doSetParam(901, 0);
                }
                break;
            case "key_bar_codes_to_read":
                if (!TextUtils.isEmpty(sValue)) {
                    // Here only empty or null is skipped; non-numeric text makes parseInt throw
                    // out of this method.
                    doSetParam(902, Integer.parseInt(sValue));
                }
                break;
            case "key_scan_request_buffer_queue_mode":
                Log.i(TAG, "set mEnableScanReqBufQueMode = " + bValue);
                // Enables replay in consumeStartScanReqList; requests are still recorded while it
                // is off but never replayed.
                mEnableScanReqBufQueMode = bValue;
                break;
            default:
                break;
        }
    }

    @Override
    public int setSingleParameter(int paramNum, int paramVal) {
        // -1 when closed, otherwise whatever the reader's setParameter returns.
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
        return ScanConstants.SCANNER_SE4720;
    }

    @Override
    public String getScannerSerialNumber() {
        // Raw contents of the sysfs serial file, or an empty string if it is missing or
        // unreadable.
        return getScannerSerialNum();
    }

    @Override
    public int getDelayStartDecodeTime() {
        return DELAY_START_DECODE_TIME;
    }

    @Override
    public String getXmlMarking() {
        return SE4720_XML_MARKING;
    }

    @Override
    public String[] getSymbologyParamsXmlList() {
        return SE4720_SYMB_PARAM_XML_LIST;
    }

    @Override
    public void sendFactoryResetCmd() {
        Log.d(TAG, "sendFactoryResetCmd: do nothing");
    }


    /**
     * Checks run in order: closed is ignored, busy is queued, not idle is ignored, overheated is
     * ignored; only then is the reader asked to decode.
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

        // Sent before the native start, so listeners get it even when that start then fails.
        notifyScanStartReady();
        try {
            Log.d(TAG, "startDecode");
            // Both are set before the native call, and only a -1 return rolls them back; any other
            // return value counts as a started decode.
            mState = STATE_DECODE;
            mIsDecoding = true;
            int ret = mBarCodeReader.startDecode();
            Log.d(TAG, "startDecode: mBarCodeReader.startDecode ret = " + ret);
            // On -1 the request is queued and MSG_DECODING_FALSE is scheduled, whose handler may
            // retry it through goOnWithNextScanIfNeeded 10 ms later.
            if (-1 == ret) {
                mState = STATE_IDLE;
                mIsDecoding = false;
                Log.w(TAG, "startDecode: ret fail.  Add to scan req list and send msg.");
                addToStartScanReqList();
                // need delay for this msg
                sendDecodingMessage();
            }
        } catch (Exception ex) {
            Log.e(TAG, " startDecode failed Exception : " + ex);
            // An exception from the native start is handled like a reader error, with a full
            // restart.
            restartScannerForError();
        }
    }

    public void stopDecode() {
        if (!mScanEnable) {
            Log.d(TAG, "stopDecode: scan not open");
            return;
        }
        // Uses mIsDecoding rather than mState, so during the 10 ms after a result it still calls
        // setIdle, which then makes no native call because mState is already IDLE.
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
        // Only DECODE becomes IDLE here; mIsDecoding stays true until the delayed message clears
        // it.
        if (mState == STATE_DECODE) {
            mState = STATE_IDLE;
        }
        if (length > 0) {
            // stop decode
            if (!isHandsFree() && !isAutoAim() && mBarCodeReader != null) {
                mBarCodeReader.stopDecode();
            }
            // Symbology 105 is reported as received, without the 153 unpacking and without queuing
            // an image save.
            if (symbology == 105) {
                reportScanData(symbology, length, data);
            } else {
                // For 153 the first byte becomes the reported symbology; example: data {s, 2, a,
                // b, 3, x, y, z, ...} reports symbology s with the unpacked bytes.
                if (symbology == 153 && data != null && data.length > 0) {
                    symbology = data[0];
                    data = processSymbology99Data(data);
                    length = data.length;
                }
                // normal path
                reportScanData(symbology, length, data);
                if (mSaveLastDecodeImage) {
                    mSaveLastImgCount.incrementAndGet();
                    startSaveDecImgThread();
                }
            }
        } else {
            // Zero and negative lengths carry a status, not barcode data.
            processDecodeLengthException(length, symbology);
        }
        // -3 is the only length that schedules no MSG_DECODING_FALSE, so mIsDecoding stays set and
        // no follow-up scan starts from this callback.
        if (length != -3) {
            sendDecodingMessage();
        }
    }

    private void createMsgHandler() {
        // The no-argument Handler binds to the looper of the thread calling open(), so open() must
        // run on a thread that has a Looper.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_DECODING_FALSE:
                        // Clearing the flag here, not in onDecodeComplete, is what lets the next
                        // startDecode pass the busy check.
                        mIsDecoding = false;
                        goOnWithNextScanIfNeeded();
                        break;
                    case MSG_RESTART_SCAN_FOR_ERROR:
                        restartScannerForError();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void goOnWithNextScanIfNeeded() {
        // Continuous mode ignores the queue; otherwise one fresh queued request leads to one new
        // decode.
        if (mScanOnDecodeCompleteTriggered) {
            startDecode();
        } else {
            if (consumeStartScanReqList()) {
                startDecode();
            }
        }
    }

    private void sendDecodingMessage() {
        // mHandler is created in open() before mScanEnable becomes true, so it exists before any
        // decode can start.
        mHandler.sendEmptyMessageDelayed(MSG_DECODING_FALSE, DECODING_DELAY_TIME);
    }

    private void removeDecodingMessage() {
        // The null check covers close() being called before the first open().
        if (mHandler == null) {
            return;
        }
        if (mHandler.hasMessages(MSG_DECODING_FALSE)) {
            mHandler.removeMessages(MSG_DECODING_FALSE);
        }
    }

    private void removeRestartScanMessage() {
        if (mHandler == null) {
            return;
        }
        if (mHandler.hasMessages(MSG_RESTART_SCAN_FOR_ERROR)) {
            mHandler.removeMessages(MSG_RESTART_SCAN_FOR_ERROR);
        }
    }

    /**
     * Copies at most length bytes into an array of exactly length bytes; example: length 5 with
     * only 3 data bytes gives those 3 bytes plus two zeros, all decoded into the string.
     */
    private void reportScanData(int symbology, int length, byte[] data) {
        // mBarcodeType and mBarcodeData are inherited fields, overwritten on every report.
        mBarcodeType = symbology;
        // A length of 0 or less gives null raw bytes and an empty string, but the status sent is
        // still success.
        byte[] barcodeRawByte = length > 0 ? new byte[length] : null;
        if (barcodeRawByte != null && data != null) {
            System.arraycopy(data, 0, barcodeRawByte, 0, Math.min(length, data.length));
        }

        if (barcodeRawByte != null) {
            mBarcodeData = decodeByteToString(barcodeRawByte);
        } else {
            Log.e(TAG, "reportScanData: barcodeRawByte = null");
            mBarcodeData = "";
        }
        Log.d(TAG, "notifyScanComplete, mBarcodeType = "
                + mBarcodeType
                + " decodeDataString = "
                + mBarcodeData
        );

        notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, mBarcodeType, mBarcodeData, barcodeRawByte);
    }

    /**
     * Unpacks a symbology-153 payload. data[1] is the number of segments and each segment is two
     * skipped bytes, a length byte, then that many bytes. Only the segment bytes are kept, in
     * order. Example: {s, 2, a, b, 3, x, y, z, c, d, 1, q} gives x, y, z, q. The returned array
     * holds exactly the copied bytes. Input of fewer than two bytes is returned as is.
     */
    private byte[] processSymbology99Data(byte[] data) {
        if (data == null || data.length < 2) {
            return data;
        }
        // The count is a signed byte, so a value of 0x80 or more is negative, the loop runs zero
        // times and an empty array is returned.
        int n = data[1];
        int s = 2;
        int d = 0;
        int len = 0;
        // Output can never be longer than the input, so d99 is sized to it and trimmed to d bytes
        // at the end.
        byte[] d99 = new byte[data.length];
        for (int i = 0; i < n; i++) {
            // Skips the two bytes that come before each length byte.
            s += 2;
            // Running out of input before a length byte ends the loop, keeping the segments copied
            // so far.
            if (s >= data.length) {
                break;
            }
            len = data[s++] & 0xFF;
            // Stops on a length that would read past the input or write past the output.
            // Segments copied so far are kept.
            if (len > data.length - s || len > d99.length - d) {
                break;
            }
            System.arraycopy(data, s, d99, d, len);
            s += len;
            d += len;
        }
        data = Arrays.copyOf(d99, d);
        return data;
    }

    /**
     * Every notification here carries type 0 and no data; -3 only logs the count held in
     * symbology.
     */
    private void processDecodeLengthException(int length, int symbology) {
        switch (length) {
            case -1:
                Log.d(TAG, "decode cancelled");
                notifyScanComplete(ScanConstants.DECODE_STATUS_CANCELED, 0, null);
                break;
            case 0:
                Log.d(TAG, "decode timed out");
                notifyScanComplete(ScanConstants.DECODE_STATUS_TIMEOUT, 0, null);
                break;
            case -2:
                Log.d(TAG, "decode failed with status " + length);
                notifyScanComplete(ScanConstants.DECODE_STATUS_ERROR, 0, null);
                break;
            case -3:
                Log.d(TAG, "multi-decode count , decode-count = " + symbology);
                break;
            default:
                Log.d(TAG, "decode failed with status " + length);
                notifyScanComplete(ScanConstants.DECODE_STATUS_UNKNOWN, 0, null);
                break;
        }
    }

    @Override
    public void onError(int error, BarCodeReader reader) {
        // Every error code triggers the same full restart; the code itself is only logged.
        Log.e(TAG, "BarCodeReader ERROR with error code = " + error);
        restartScannerForError();
    }

    /** Save last decode image. */
    private void startSaveDecImgThread() {
        // While a thread is already running, a new count is picked up by its polling loop instead
        // of starting another thread.
        if (null == mSaveLastDecImgThread) {
            mSaveLastDecImgThread = new SaveLastDecImgThread();
            mSaveLastDecImgThread.start();
        }
    }

    private void stopSaveDecImgThread() {
        if (mSaveLastDecImgThread != null) {
            // Sets the stop flag, interrupts the thread and waits for it to end. The next
            // successful decode starts a fresh thread, and pending counts carry over.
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
     * Polls every 200 ms and saves one image per pending count; three quick decodes mean three
     * saves of whatever image the reader holds at save time, each replacing temp.png.
     */
    private class SaveLastDecImgThread extends Thread {

        /**
         * volatile because stopRunning is called from a different thread than run.
         */
        private volatile boolean mStopRunning = false;

        public void stopRunning() {
            mStopRunning = true;
        }

        @Override
        public void run() {
            while (!mStopRunning) {
                // The get and the decrement are separate steps, but this thread is the only one
                // that decrements, so the count cannot go below zero.
                if (mSaveLastImgCount.get() > 0) {
                    mSaveLastImgCount.decrementAndGet();
                    getLastDecodeImage();
                }
                // Skips the sleep once a stop is requested, so the join in stopSaveDecImgThread
                // returns sooner.
                if (!mStopRunning) {
                    OdmUtil.delayms(200);
                }
            }
        }
    }

    /**
     * Runs on the save thread; a null image from the reader or bytes BitmapFactory cannot decode
     * skip the save for that count.
     */
    private void getLastDecodeImage() {
        final byte[] data = mBarCodeReader.getLastDecImage();
        if (data == null) {
            Log.d(TAG, "BarCodeReader getLastDecImage data null .");
            return;
        }

        // The previous bitmap is recycled before the next is decoded, so only one is held at a
        // time.
        if (mBitmapData != null && !mBitmapData.isRecycled()) {
            mBitmapData.recycle();
            mBitmapData = null;
        }

        mBitmapData = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (mBitmapData == null) {
            Log.d(TAG, "getLastDecImage, create bitmap failed, no bitmap .");
            return;
        }

        // Always the same file name, so each save replaces the previous image.
        saveLastDecodeBitmap(mBitmapData, "temp.png");
    }

    private void saveLastDecodeBitmap(Bitmap bitmap, String fileName) {
        Log.d(TAG, "save Last Decode Bitmap .");

        File filRoot = Environment.getExternalStorageDirectory(); //获取根目录
        File fileBase = new File(filRoot.getAbsolutePath() + "/temp"); //根以下的/temp一级目录
        // If the directory cannot be created, opening the stream below throws
        // FileNotFoundException, which is printed and the save is skipped.
        if (!fileBase.exists()) {
            fileBase.mkdir();
        }

        File file = new File(fileBase,fileName);
        if(file.exists()){
            file.delete();
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value is ignored for PNG, which is lossless; flush runs only when
            // compress reports success.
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
     * With the kill-app property only that notification is sent and the reader is left as it is;
     * otherwise it closes, waits 1 s and reopens on the calling thread, then sends
     * TYPE_RECOVER_SCANNER_PARRM and TYPE_RESET_CONTINUE_SCAN in that order, whatever open()
     * returned.
     */
    private void restartScannerForError() {
        Log.i(TAG, "restartScannerForError");
        if (NEED_KILL_APP_WHEN_RESTART_SCANNER) {
            Log.i(TAG, "restartScannerForError: scheduled to kill app");
            notifyScannerReset(ScanConstants.TYPE_KILL_WHOLE_APP);
        } else {
            close();
            OdmUtil.delayms(1000);
            open();
            notifyScannerReset(ScanConstants.TYPE_RECOVER_SCANNER_PARRM);
            notifyScannerReset(ScanConstants.TYPE_RESET_CONTINUE_SCAN);
        }
    }

    private boolean isHandsFree() {
        // With trigger mode 7 or 9, onDecodeComplete leaves the native decode running after a
        // result.
        return trigMode == 7;
    }

    private boolean isAutoAim() {
        return trigMode == 9;
    }

    /**
     * Returns 1 if a decode was running, otherwise 0; only the decode state stops the native
     * reader, and the callers here ignore the return value.
     */
    private int setIdle() {
        int prevState = mState;
        int ret = prevState;
        mState = STATE_IDLE;
        switch (prevState) {
            case STATE_DECODE:
                Log.d(TAG, "BarCodeReader stopDecode .");
                if (mBarCodeReader != null) {
                    mBarCodeReader.stopDecode();
                }
                break;
            default:
                ret = 0;
                break;
        }
        return ret;
    }

    @Override
    public void onEvent(int event, int info, byte[] data, BarCodeReader reader) {
        // Events are only logged; event 7 does not lead to restartScannerForError.
        switch (event) {
            case 7:
                Log.e(TAG, "BCRDR_EVENT_SCANNER_RESET");
                break;
            case 6:
                Log.d(TAG, "Motion Detect Event .");
                break;
            case 5:
                Log.d(TAG, "Scan Mode Changed Event .");
                break;
            default:
                break;
        }
    }

    /**
     * Only NumberFormatException is caught and turned into -1; any other exception from the reader
     * reaches the caller.
     */
    public int doGetParam(int num) {
        try {
            return mBarCodeReader.getNumParameter(num);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public int doSetParam(int num, int val) {
        try {
            int ret = -1;
            // With no reader open, -1 is returned without calling it.
            if (mBarCodeReader != null) {
                ret = mBarCodeReader.setParameter(num, val);
            }
            Log.d(TAG, " doSetParam, " + " num = " + num + "    val = " + val + "   ret = " + ret);
            return ret;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public int doSetParam(int num, String val) {
        try {
            int ret = -1;
            if (mBarCodeReader != null) {
                // specific convert code for "null" string
                if ("null".equals(val) || "NULL".equals(val) || "Null".equals(val)) {
                    Log.d(TAG, "doSetParam: (converted) try to set null value");
                    ret = mBarCodeReader.setParameter(num, null);
                }else if ("emptyString".equals(val)) {
                    Log.d(TAG, "doSetParam: (converted) try to set empty string value");
                    ret = mBarCodeReader.setParameter(num, "");
                } else {
                    ret = mBarCodeReader.setParameter(num, val);
                }
            }
            Log.d(TAG, " doSetParam, " + " num = " + num + "    val = " + val + "   ret = " + ret);
            return ret;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void doDefaultParams() {
        // Stops a running decode before resetting the reader to its defaults; the coding format
        // and the flags kept in this class are not reset.
        setIdle();

        mBarCodeReader.setDefaultParameters();

        Log.d(TAG, " doDefaultParams .  ");
    }

    public int setCodingFormat(int codingFormat) {
        // Accepts 0 to 7; anything else leaves the current format unchanged and returns -1.
        if (codingFormat < CODING_FORMAT_INDEX_MIN || codingFormat > CODING_FORMAT_INDEX_MAX) {
            Log.e(TAG, "setCodingFormat: unknown index = " + codingFormat);
            return -1;
        }
        mCodingFormat = codingFormat;
        return 0;
    }

    public int setCodingFormat(String format) {
        // An unknown name maps to -1, which the range check rejects, so the current format stays
        // in place.
        int index = getCodingFormatIndex(format);
        return setCodingFormat(index);
    }

    /**
     * Matching is exact and case-sensitive; a null or unknown name gives -1.
     */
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
        } else {
            index = CODING_FORMAT_INDEX_INVALID;
        }
        return index;
    }

    /**
     * Inverse of getCodingFormatIndex for 0 to 7; an out-of-range index gives null.
     */
    public String getCodingFormatString(int index) {
        if (index < CODING_FORMAT_INDEX_MIN || index > CODING_FORMAT_INDEX_MAX) {
            Log.e(TAG, "getCodingFormatString: unknown index = " + index);
            return null;
        }
        String format = null;
        switch (index) {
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
     * The final else is reached only when mCodingFormat is out of range, which setCodingFormat
     * never stores, and it returns an empty string.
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
                // The charset is looked up by the name exactly as stored; if the runtime rejects
                // it, the catch falls back to the default charset.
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

    // ---------------------------------------------------------------------------------------------
    //
    // -- Feature: start scan request buffer queue --
    //
    // ---------------------------------------------------------------------------------------------
    private static final int SCAN_REQ_NUM_MAX = 10;
    /**
     * Requests older than 300 ms at consume time are dropped; at most 10 are held, and extra
     * requests are logged and discarded.
     */
    private static final long SCAN_REQ_TIMEOUT_MS = 300;
    private Object mScanReqLock = new Object();
    private LinkedList<Long> mScanReqList = new LinkedList<Long>();
    private boolean mEnableScanReqBufQueMode = false;

    private void initStartScanReqList() {
        synchronized (mScanReqLock) {
            mScanReqList = new LinkedList<Long>();
        }
    }
    private void addToStartScanReqList() {
        synchronized (mScanReqLock) {
            if (mScanReqList.size() < SCAN_REQ_NUM_MAX) {
                // Each entry is the request time in milliseconds.
                mScanReqList.addLast(System.currentTimeMillis());
            } else {
                Log.w(TAG, "addToStartScanReqList: too many reqs");
            }
        }
    }

    /**
     * Drops stale entries from the front until one is under 300 ms old, which is also removed;
     * example: entries aged 500, 350 and 100 ms leave the first two dropped, the third consumed
     * and true returned, while any newer entries stay queued.
     */
    private boolean consumeStartScanReqList() {
        if (!mEnableScanReqBufQueMode) {
            Log.i(TAG, "consumeStartScanReqList: feature disabled");
            return false;
        }
        synchronized (mScanReqLock) {
            Long currentTime = System.currentTimeMillis();
            Long req;
            while (mScanReqList.size() > 0) {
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

    // ---------------------------------------------------------------------------------------------
    //
    // -- How to check over heat now. --
    //
    // ---------------------------------------------------------------------------------------------
    public boolean checkOverHeat() {
        if (mBarCodeReader == null) {
            return false;
        }
        // Called from startDecode before every native start, so a warning notification repeats on
        // each scan while the warning bit stays set.
        int status = mBarCodeReader.getNumProperty(19);
        Log.i(TAG, "checkOverHeat: status = " + status);
        // -1 means the property could not be read and counts as not overheated. The fatal bit is
        // tested first: a status with both bits set reports code 5 and returns true.
        if (status == -1) {
            return false;
        } else if (0 != (status & MASK_SE47XX_THERMAL_FATAL_REACHED)) {
            notifyScannerReset(ScanConstants.TYPE_OVERHEAT_FATAL);
            return true;
        } else if (0 != (status & MASK_SE47XX_THERMAL_WARNING_REACHED)) {
            notifyScannerReset(ScanConstants.TYPE_OVERHEAT_WARNING);
            return false;
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    //
    // -- Scanner info --
    //
    // ---------------------------------------------------------------------------------------------
    public String getScannerSerialNum() {
        return readFile(SERIAL_NUMBER_PATH);
    }
    public String getScannerModelNum() {
        return readFile(MODEL_NUMBER_PATH);
    }

    /**
     * Reads the whole file in 1024-char chunks; a missing file or any IOException gives an empty
     * string, never null.
     */
    private static String readFile(String filePath) {
        String res = "";
        File file = new File(filePath);
        if (!file.exists()) {
            return res;
        }
        try (FileReader fileReader = new FileReader(file)) {
            char[] buf = new char[1024];
            int count = 0;
            while ((count = fileReader.read(buf)) > 0) {
                res += new String(buf, 0, count);
            }
        } catch (IOException e) {
            res = "";
        }
        return res;
    }

}
