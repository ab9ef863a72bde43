/*
 * Drives a barcode imager through the Decoder library: open() connects the library, registers this
 * object as its listener and applies settings taken from system properties. startScan() starts a
 * ReadThread that runs one blocking decode, single or multi-read, and reports the outcome through
 * notifyScanComplete, while stopScan() clears the keep-going flag and waits for that decode to
 * end. The volatile flags mScanEnable, mIsDecoding and mKeepGoing are shared between the caller,
 * the read thread and library callbacks, and the multi-decode settings, counter and result queue
 * are guarded by LOCK_FOR_MULTI_DECODE_SETUP. Decode errors 2 and 6 post a message to a Handler
 * that either closes and reopens the engine or asks the client to kill the app. Parameter setters
 * map UI keys and negative ODM indexes onto Decoder calls, and barcode bytes become strings in the
 * selected coding format.
 */
package com.cydaza.scan.dev.honey;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.hsm.barcode.DecodeOptions;
import com.hsm.barcode.DecodeResult;
import com.hsm.barcode.Decoder;
import com.hsm.barcode.DecoderException;
import com.hsm.barcode.DecoderListener;
import com.hsm.barcode.ImageAttributes;
import com.hsm.barcode.SymbologyConfig;
import com.cydaza.OdmUtil;
import com.cydaza.scan.Log;
import com.cydaza.scan.ScanConstants;
import com.cydaza.scan.dev.BaseScanDev;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The DecoderListener callbacks are called by the library while startScanInternal is blocked in a
 * wait call, so they run during a decode session and read the same shared flags.
 */
public class N6703ScanDev_V20 extends BaseScanDev implements DecoderListener {
    private static final boolean DEBUG = true;
    private static final String TAG = "N6703ScanDev_V20";

    public static final String N6703_EXIST = "/sys/devices/virtual/misc/n5600/2d_exist_type";

    /**
     * Returned unchanged by getDelayStartDecodeTime; any use of it as a delay happens outside this
     * class.
     */
    private static final int DELAY_START_DECODE_TIME = 500;

    private Context mContext;

    /**
     * Read once in the constructor and passed by the no-argument open() as the scanId of
     * open(int).
     */
    private int mNumberOfCameras = 0;

    /**
     * Holds the string form of the last successful single-mode read, produced by
     * decodeByteToString.
     */
    private String mCodeData = null;

    /**
     * True only between a successful connectDecoderLibrary and the next close or failed open;
     * isOpened returns it and startScanInternal refuses to decode while it is false.
     */
    private volatile boolean mScanEnable = false;

    /**
     * Set true right before the blocking wait and false after it ends; stopScan and close poll it
     * to learn when a session has finished.
     */
    private volatile boolean mIsDecoding = false;
    /**
     * Returned to the library by onKeepGoingCallback; startScanInternal sets it true before each
     * wait and stopScan clears it so the wait can return early.
     */
    private volatile boolean mKeepGoing = false;
    /**
     * Created once in the constructor and reused across every open/close cycle, so connect and
     * disconnect act on the same object.
     */
    public Decoder mDecDecoder = null;

    /**
     * Reused for each single-mode decode; waitForDecodeTwo fills it and a length above zero is
     * what marks a successful read.
     */
    private DecodeResult mDecResult = null;

    // milliseconds
    private volatile int mDecodeTimeout = 5000;

    /**
     * The thread running the current or last decode session; replaced only after it has reached
     * TERMINATED or been stopped.
     */
    private ReadThread mReadThread;

    /**
     * Combined with XML_DIVIDER and XML_SUFFIX into the prefix and suffix given to
     * ScanConstants.getfullNameList, and returned by getXmlMarking.
     */
    private static final String N6703_XML_MARKING = "n6703";
    private static final String XML_DIVIDER = "_";
    private static final String XML_SUFFIX = ".xml";

    /**
     * Base names that getfullNameList expands into N6703_SYMB_PARAM_XML_LIST.
     */
    private static final String SYMB_PARAM_FOR_XML[] = {
        "codabar",
        "code11",
        "code128",
        "gs1_128",
        "code39",
        "code93",
        "composite",
        "ean8",
        "ean13",
        "interleaved25",
        "rss",
        "upca",
        "upce0",
        "iata25",
        "msi",
        "matrix25",
        "koreapost",
        "strt25",
        "chinapost",
        "telepen",
        "setting_1d",
        "setting_2d",
        "setting_ocr",
    };

    // ODM indexes for OCR single parameters
    private static final int ODM_INDEX_SINGLE_PARAM_OCR_BASE = -100;
    /**
     * setSingleParameter maps -100 to the OCR mode and -101 to -105 to single OCR template mask
     * bits, while setSingleStringParameter maps -106 to the user template.
     */
    private static final int ODM_INDEX_SINGLE_PARAM_OCR_MODE = -100;
    private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_USER = -101;
    private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_PASSPORT = -102;
    private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_ISBN = -103;
    private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_PRICE_FIELD = -104;
    private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_MICRE13B = -105;
    private static final int ODM_INDEX_SINGLE_PARAM_OCR_USER_TEMPLATE = -106;
    private static final int ODM_INDEX_SINGLE_PARAM_OCR_MIN = -106;

    /**
     * The only message handled by mHandler; it leads to restartScannerForError.
     */
    private static final int MSG_RESTART_SCANNER = 1;
    /**
     * Created lazily by open(); the no-argument Handler constructor binds to the Looper of the
     * thread that first calls open, so that thread must have one.
     */
    private Handler mHandler = null;

    /**
     * Filled by initOdmParamForOpen after each successful connect; a field stays at its previous
     * value, null at first, when its query throws.
     */
    private String mAPIRevision = null;
    private String mDecoderRevision = null;
    private String mSecondaryDecoderRevision = null;
    private String mControlLogicRevision = null;
    private String mDecThreadsRevision = null;
    private String mScanDriverRevision = null;

    /**
     * Read at open and used by saveLastImageIfNeeded to size and check the image buffer; a failed
     * query leaves 0, which makes the dump return early.
     */
    private int mImageWidth = 0;
    private int mImageHeight = 0;

    // multi decode mode
    private static final int DEFAULT_COUNT_MAX_FOR_MULTI_DECODE = 1;
    /**
     * Guards the multi-decode mode, full-read flag, target count and counter together, so the
     * settings thread, the read thread and onMultiReadCallback never see a half-updated
     * combination.
     */
    private static final Object LOCK_FOR_MULTI_DECODE_SETUP = new Object();
    private volatile boolean mEnableMultiDecodeMode = false;
    /**
     * Number of barcodes one multi-decode session must report before the callback ends it; only
     * values of 1 or more are accepted.
     */
    private volatile int mCountMaxForMultiDecode = DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
    /**
     * Reset to 0 at the start of each session and increased once per valid barcode in
     * onMultiReadCallback.
     */
    private volatile int mCountMultiDecode = 0;
    // full read mode for multi decode
    private volatile boolean mEnableFullReadModeForMultiDecode = false;
    /**
     * In full read mode, results wait here until the target count is reached and are then reported
     * in arrival order.
     */
    private ConcurrentLinkedQueue<DecodeResult> mFullReadMultiDecodeResultQueue =
            new ConcurrentLinkedQueue<>();


    // coding format
    public static final int CODING_FORMAT_UNICODE = 0;
    /**
     * Indexes 0 to 7 stored in mCodingFormat; getCodingFormatIndex and getCodingFormatString
     * translate between them and the names below.
     */
    public static final int CODING_FORMAT_GBK = 1;
    public static final int CODING_FORMAT_GB2312 = 2;
    public static final int CODING_FORMAT_SJIS = 3;
    public static final int CODING_FORMAT_EUC_JP = 4;
    public static final int CODING_FORMAT_UTF8 = 5;
    public static final int CODING_FORMAT_ISO8859_1 = 6;
    public static final int CODING_FORMAT_AUTO_GUESS = 7;

    // Index
    public static final int CODING_FORMAT_INDEX_MIN = CODING_FORMAT_UNICODE;
    /**
     * setCodingFormat(int) and getCodingFormatString accept only indexes within this inclusive
     * range.
     */
    public static final int CODING_FORMAT_INDEX_MAX = CODING_FORMAT_AUTO_GUESS;
    public static final int CODING_FORMAT_INDEX_INVALID = -1;

    // String
    public static final String UNICODE      = "unicode";
    /**
     * Names accepted by the key_coding_format setting; for every format except unicode and
     * auto_guess the name is also passed as the charset name to new String(byte[], String).
     */
    public static final String GBK          = "gbk";
    public static final String GB2312       = "gb2312";
    public static final String SJIS         = "sjis";
    public static final String EUC_JP       = "euc_jp";
    public static final String UTF8         = "utf8";
    public static final String ISO8859_1    = "iso8859_1";
    public static final String AUTO_GUESS       = "auto_guess";

    /**
     * The default index decodes barcode bytes with the platform default charset.
     */
    private int mCodingFormat = CODING_FORMAT_UNICODE;

    @Override
    public boolean onKeepGoingCallback() {
        return mKeepGoing;
    }

    /**
     * Called once per barcode during waitMultipleDecode; returning true lets the session continue
     * and returning false ends it once the target count is reached, when the mode is off or when
     * the data cannot be read.
     */
    @Override
    public boolean onMultiReadCallback() {
        if (null == mDecDecoder) {
            Log.e(TAG, "onMultiReadCallback: mDecDecoder = null");
            return false;
        }

        // The length is checked before any data is fetched; a failed or non-positive length ends
        // the session without counting the barcode.
        int barcodeLength = -1;
        try {
            barcodeLength = mDecDecoder.getBarcodeLength();
        } catch (DecoderException e) {
            Log.e(TAG, "onMultiReadCallback: getBarcodeLength() failed");
        }

        if (barcodeLength <= 0) {
            Log.e(TAG, "onMultiReadCallback: invalid barcodeLength " +
                    ", barcodeLength = " + barcodeLength);
            return false;
        }

        byte[] barcodeByteData = null;
        try {
            barcodeByteData = mDecDecoder.getBarcodeByteData();
        } catch (DecoderException e) {
            Log.e(TAG, "onMultiReadCallback: getBarcodeByteData() failed");
        }

        // Missing byte data is reported as an empty string rather than null, but it still counts
        // toward the target.
        String barcodeData = barcodeByteData != null ? decodeByteToString(barcodeByteData) : "";

        // Byte fetching and conversion happen outside the lock so that only the bookkeeping holds
        // it.
        synchronized (LOCK_FOR_MULTI_DECODE_SETUP) {
            // Multi-decode mode may be switched off while a session is running; in that case the
            // session is ended and the barcode is neither reported nor counted.
            if (!mEnableMultiDecodeMode) {
                Log.e(TAG, "onMultiReadCallback: multi decode mode disabled");
                return false;
            }

            // Full read mode buffers each result, so the client receives nothing until the whole
            // set is complete; otherwise each barcode is reported as soon as it arrives.
            if (mEnableFullReadModeForMultiDecode) {
                Log.d(TAG, "onMultiReadCallback: full read mode enabled");
                DecodeResult result = new DecodeResult();
                result.barcodeData = barcodeData;
                result.byteBarcodeData = barcodeByteData;
                result.length = barcodeLength;
                mFullReadMultiDecodeResultQueue.add(result);
            } else {
                Log.d(TAG, "onMultiReadCallback: full read mode disabled");
                notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, 0, barcodeData, barcodeByteData);
            }

            mCountMultiDecode++;

            // With a target of 3, the first two callbacks return true and the third flushes the
            // queued results in FIFO order and returns false.
            if (mCountMultiDecode >= mCountMaxForMultiDecode) {
                Log.d(TAG, "onMultiReadCallback: count reach max");
                if (mEnableFullReadModeForMultiDecode) {
                    while(!mFullReadMultiDecodeResultQueue.isEmpty()) {
                        DecodeResult result = mFullReadMultiDecodeResultQueue.poll();
                        // An empty poll cannot follow a non-empty check here unless another thread
                        // drained the queue; the loop then ends the session.
                        if (result == null) return false;
                        notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, 0, result.barcodeData, result.byteBarcodeData);
                    }
                }
                return false;
            }

            return true;
        }
    } //end of onMultiReadCallback

    /**
     * Only builds the decoder objects; nothing is connected until open() is called.
     */
    public N6703ScanDev_V20(Context context) {
        super(context);
        mNumberOfCameras = Camera.getNumberOfCameras();
        mContext = context;
        if (null == mDecDecoder) {
            mDecDecoder = new Decoder();
        }
        if (null == mDecResult) {
            mDecResult = new DecodeResult();
        }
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
        // Passes the camera count found in the constructor as the scanId.
        return open(mNumberOfCameras);
    }

    /**
     * An open that is already done returns true without reconnecting; the Handler is created first
     * so that a connect failure can post a restart.
     */
    public boolean open(int scanId) {
        if (mScanEnable) {
            Log.e(TAG, "already opened. mScanEnable = " + mScanEnable);
            return mScanEnable;
        }

        createHandlerIfNeeded();

        // Connect and disconnect once on the first open after boot if configured
        if (NEED_TRY_RESTART_WHEN_BOOT && mNeedTryRestartWhenBoot) {
            Log.i(TAG, "try restart when boot...");
            try {
                mDecDecoder.connectDecoderLibrary();
            } catch (DecoderException e) {
            }
            OdmUtil.delayms(1000);
            try {
                mDecDecoder.disconnectDecoderLibrary();
            } catch (DecoderException e) {
            }
            Log.i(TAG, "set mNeedTryRestartWhenBoot = false");
            mNeedTryRestartWhenBoot = false;
        }

        try {
            Log.d(TAG, "Connecting to engine...");
            mDecDecoder.connectDecoderLibrary();
            mDecDecoder.setDecoderListeners(this);
            // mScanEnable is set before enableSymbology and initOdmParamForOpen; an exception from
            // enableSymbology still reaches the catch below, which resets the flag.
            mScanEnable = true;
            mDecDecoder.enableSymbology(100);
            initOdmParamForOpen();
        } catch (DecoderException e) {
            Log.e(TAG, "open excp:" + e);
            // The connect error code may schedule a restart, after which the library is
            // disconnected and the listener removed so a half-open engine does not call back.
            restartScannerIfNeeded(e.getErrorCode());
            mScanEnable = false;
            try {
                mDecDecoder.disconnectDecoderLibrary();
                mDecDecoder.setDecoderListeners(null);
            } catch (DecoderException e2) {
            }
            return mScanEnable;
        }

        return mScanEnable;
    }

    @Override
    public boolean close() {
        Log.e(TAG, "close()");
        if (mIsDecoding) {
            Log.d(TAG, "close: stop decoding first");
            stopScan();
        }
        try {
            mDecDecoder.disconnectDecoderLibrary();
            mDecDecoder.setDecoderListeners(null);
            mScanEnable = false;
            return true;
        } catch (DecoderException e) {
            Log.e(TAG, "close excp:" + e);
            mScanEnable = false;
            return true;
        }
    }

    @Override
    public void sleep() {
        close();
    }

    @Override
    public void wakeUp() {
        int delayMs = SystemProperties.getInt(PERSIST_DELAY_WAKEUP_MS,
                                              DEFAULT_DELAY_WAKEUP_MS);
        Log.i(TAG, "wakeUp: extra delayMs = " + delayMs);
        if (delayMs > 0) {
            OdmUtil.delayms(delayMs);
        }
        open();
    }

    @Override
    public void startScan() {
        // check battery pct first
        if (!checkBatteryPct()) {
            Log.e(TAG, "startScan: battery pct too low !!!");
            return;
        }
        startReadThread();
    }

    /**
     * Runs on a ReadThread; synchronizing on this allows only one decode session at a time, and
     * the mIsDecoding check rejects a second start.
     */
    private void startScanInternal() {
        synchronized (this) {
            if (!mScanEnable) {
                Log.d(TAG, "scan not open: mScanEnable = " + mScanEnable);
                return;
            }

            if (mIsDecoding) {
                Log.d(TAG, "decoding, please wait");
                return;
            }

            // notify start ready
            notifyScanStartReady();

            Log.d(TAG, "startScan...");
            int errorId = 0;
            boolean isMultiDecodeMode = false;
            boolean multiDecodeSuccess = false;

            // The mode is copied under the lock so that a change during the wait cannot switch
            // which branch reports the result; the counter and queue are reset for the new
            // session.
            synchronized (LOCK_FOR_MULTI_DECODE_SETUP) {
                isMultiDecodeMode = mEnableMultiDecodeMode;
                mCountMultiDecode = 0;
                if (mEnableFullReadModeForMultiDecode) {
                    mFullReadMultiDecodeResultQueue.clear();
                }
            }
            Log.d(TAG, "isMultiDecodeMode = " + isMultiDecodeMode);
            try {
                // mKeepGoing is set true before the wait, otherwise a stopScan from an earlier
                // session would make onKeepGoingCallback end this one at once.
                mIsDecoding = true;
                mKeepGoing = true;
                Log.d(TAG, "mDecodeTimeout = " + mDecodeTimeout);
                if (isMultiDecodeMode) {
                    mDecDecoder.waitMultipleDecode(mDecodeTimeout);
                } else {
                    mDecDecoder.waitForDecodeTwo(mDecodeTimeout, mDecResult);
                }
            } catch (DecoderException e) {
                errorId = e.getErrorCode();
                Log.d(TAG, "decode failed, errorId = " + errorId + " , DecoderException = " + e);
                mIsDecoding = false;
            }

            // Full read mode succeeds only when exactly the target count was reached, while the
            // per-barcode mode succeeds after any reported barcode; with no success and no
            // exception, errorId becomes 5, the timeout code.
            synchronized (LOCK_FOR_MULTI_DECODE_SETUP) {
                if (mEnableFullReadModeForMultiDecode) {
                    if (mCountMultiDecode == mCountMaxForMultiDecode) {
                        multiDecodeSuccess = true;
                    } else {
                        multiDecodeSuccess = false;
                    }
                } else {
                    if (mCountMultiDecode > 0) {
                        multiDecodeSuccess = true;
                    } else {
                        multiDecodeSuccess = false;
                    }
                }

                // In single mode the counter stays 0, so errorId becomes 5 here even after a good
                // read; the success branch below does not read errorId, and 5 causes no restart.
                if (!multiDecodeSuccess && errorId == 0) {
                    // timeout
                    errorId = 5;
                }
            }

            // A single-mode read counts as successful when the result length is positive; the
            // bytes are fetched separately and converted with the current coding format.
            if ((!isMultiDecodeMode) && mDecResult.length > 0) {
                Log.d(TAG, "decode success");
                try {
                    mDecResult.byteBarcodeData = mDecDecoder.getBarcodeByteData();
                } catch (DecoderException e) {
                    Log.e(TAG, "getBarcodeByteData() failed");
                }

                mCodeData = mDecResult.byteBarcodeData != null ?
                        decodeByteToString(mDecResult.byteBarcodeData) : "";
                Log.d(TAG, "codeId = " + mDecResult.codeId);

                // notify
                notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, 0, mCodeData, mDecResult.byteBarcodeData);

                // Raw images are dumped only after single-mode successes, and only when the debug
                // property is on.
                saveLastImageIfNeeded();
            } else if (isMultiDecodeMode == true && multiDecodeSuccess == true) {
                // already notify scan complete in onMultiReadCallback
            } else {
                Log.d(TAG, "decode failed");
                // notify
                int decodeStatus = getDecodeErrorStatus(errorId);
                // The status comes from errorId; for example, code 11 becomes
                // DECODE_STATUS_CANCELED and 5 becomes DECODE_STATUS_TIMEOUT.
                notifyScanComplete(decodeStatus, 0, null);
            }

            // Cleared before the restart check, so a close() run by the handler after the restart
            // message does not wait on this session.
            mIsDecoding = false;

            restartScannerIfNeeded(errorId);

        }
    } //end of startScanInternal

    /**
     * Maps library error codes to client statuses: 0 success, 5 timeout, 11 canceled, and any
     * other code a generic error.
     */
    private int getDecodeErrorStatus(int errorId) {
        int ret = ScanConstants.DECODE_STATUS_UNKNOWN;
        switch (errorId) {
            case 0:
                // success
                ret = ScanConstants.DECODE_STATUS_SUCCESS;
                break;
            case 5:
                // timeout
                ret = ScanConstants.DECODE_STATUS_TIMEOUT;
                break;
            case 11:
                // canceled
                ret = ScanConstants.DECODE_STATUS_CANCELED;
                break;
            default:
                ret = ScanConstants.DECODE_STATUS_ERROR;
                break;
        }
        Log.d(TAG, "getDecodeErrorStatus: errorId = " + errorId
                + " , ret = " + ret);
        return ret;
    }

    @Override
    public void stopScan() {
        Log.d(TAG, "stopScan...");

        mKeepGoing = false;
        stopReadThread();

        // wait for the decode thread to finish
        boolean needWait = mIsDecoding;

        if (needWait) {
            Log.i(TAG, "stopScan, waiting for scan thread exit...");
            while (mIsDecoding) {
                OdmUtil.delayms(100);
            }
            Log.i(TAG, "stopScan, scan thread exit");
        }
    }

    @Override
    public int getScannerModel() {
        return ScanConstants.SCANNER_N6703;
    }

    @Override
    public void updateScannerParam(String key, String sValue, boolean bValue) {
        Log.d(TAG, "updateScannerParam: key = " + key + " , sValue = " + sValue
                + " , bValue = " + bValue);
        switch (key) {
            case "key_scan_timeout":
                 if (!TextUtils.isEmpty(sValue)) {
                     // value provided by UI is in units of 100 ms
                     mDecodeTimeout = 100 * Integer.parseInt(sValue);
                 }
                break;
            case "key_scan_light_aim_mode":
                setLightAimMode(sValue);
                break;
            case "key_multi_decode_mode":
                setMultiDecodeMode(bValue);
                break;
            case "key_bar_codes_to_read":
                setBarCodesToReadForMultiDecode(sValue);
                break;
            case "key_full_read_mode":
                setFullReadModeForMultiDecode(bValue);
                break;
            case "key_coding_format":
                setCodingFormat(sValue);
                break;
            default:
                break;
        }
    } // end of updateScannerParam

    @Override
    public int setSingleParameter(int paramNum, int paramVal) {
        Log.i(TAG, "setSingleParameter: param data"
                + " , paramNum = " + paramNum
                + " , paramVal = " + paramVal);
        int ret = -1;
        switch (paramNum) {
            case ODM_INDEX_SINGLE_PARAM_OCR_MODE:
                ret = setOCRMode(paramVal);
                break;
            case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_USER:
            case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_PASSPORT:
            case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_ISBN:
            case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_PRICE_FIELD:
            case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_MICRE13B:
                ret = setOCRTemplateMask(paramNum, paramVal);
                break;
            default:
                Log.e(TAG, "setSingleParameter: unknown paramNum , paramNum = " + paramNum);
                break;
        }
        return ret;
    } // end of setSingleParameter

    @Override
    public int setSingleStringParameter(int paramNum, String paramVal) {
        Log.i(TAG, "setSingleStringParameter: param data"
                + " , paramNum = " + paramNum
                + " , paramVal = " + paramVal);
        int ret = -1;
        switch (paramNum) {
            case ODM_INDEX_SINGLE_PARAM_OCR_USER_TEMPLATE:
                ret = setOCRUserTemplate(paramVal);
                break;
            default:
                Log.e(TAG, "setSingleStringParameter: unknown paramNum , paramNum = " + paramNum);
                break;
        }
        return ret;
    }

    @Override
    public int setDoubleParameter(int paramNum1, int paramNum2, int paramVal) {
        SymbologyConfig symConfig = new SymbologyConfig(paramNum1);
        try {
            mDecDecoder.getSymbologyConfig(symConfig);
        } catch (DecoderException e) {
            Log.e(TAG, "setDoubleParameter: get symConfig exception=" + e);
            return -1;
        }
        Log.i(TAG, "setDoubleParameter: before set , paramNum1 = " + paramNum1
                + " , paramNum2 = " + paramNum2
                + " , paramVal = " + paramVal
                + " , symConfig.symID = " + symConfig.symID
                + " , symConfig.Mask = " + symConfig.Mask
                + " , symConfig.Flags = " + symConfig.Flags
                + " , symConfig.MinLength = " + symConfig.MinLength
                + " , symConfig.MaxLength = " + symConfig.MaxLength);
        if (paramNum2 >= 0) {
            // flags mask
            symConfig.Mask = 1;
            /* paramVal = 1 to Enable, 0 to disable */
            symConfig.Flags = paramVal == 0 ?
                (symConfig.Flags & (~paramNum2)) :
                (symConfig.Flags | paramNum2);
        } else {
            // Any other negative value is rejected before anything is written to the library.
            int specialParamMask = -paramNum2;
            if (specialParamMask == 2) {
                // set minLength
                symConfig.Mask = 2;
                symConfig.MinLength = paramVal;
            } else if (specialParamMask == 4) {
                // set maxLength
                symConfig.Mask = 4;
                symConfig.MaxLength = paramVal;
            } else {
                Log.e(TAG, "setDoubleParameter: unknown specialParamMask = "
                        + specialParamMask);
                return -1;
            }
        }
        try {
            mDecDecoder.setSymbologyConfig(symConfig);
        } catch (DecoderException e) {
            Log.e(TAG, "setDoubleParameter: set symConfig exception=" + e);
            return -1;
        }

        Log.i(TAG, "setDoubleParameter: after  set , paramNum1 = " + paramNum1
                + " , paramNum2 = " + paramNum2
                + " , paramVal = " + paramVal
                + " , symConfig.symID = " + symConfig.symID
                + " , symConfig.Mask = " + symConfig.Mask
                + " , symConfig.Flags = " + symConfig.Flags
                + " , symConfig.MinLength = " + symConfig.MinLength
                + " , symConfig.MaxLength = " + symConfig.MaxLength);
        return 0;
    } // end of setDoubleParameter


    @Override
    public int getDelayStartDecodeTime() {
        return DELAY_START_DECODE_TIME;
    }

    // Marking used to find the model specific xml files
    @Override
    public String getXmlMarking() {
        return N6703_XML_MARKING;
    }

    /**
     * Built once when the class loads, so every instance returns the same array object.
     */
    private static final String N6703_SYMB_PARAM_XML_LIST[] =
            ScanConstants.getfullNameList(SYMB_PARAM_FOR_XML, N6703_XML_MARKING + XML_DIVIDER,
                    XML_SUFFIX);

    @Override
    public String[] getSymbologyParamsXmlList() {
        return N6703_SYMB_PARAM_XML_LIST;
    }

    @Override
    public void sendFactoryResetCmd() {
        Log.d(TAG, "sendFactoryResetCmd: do nothing");
    }

    @Override
    public int getBatteryPercentThresholdWarning() {
        if (BATTERY_PCT_THR_WARNING >= 0) {
            return BATTERY_PCT_THR_WARNING;
        }
        return super.getBatteryPercentThresholdWarning();
    }

    @Override
    public int getBatteryPercentThresholdFatal() {
        if (BATTERY_PCT_THR_FATAL >= 0) {
            return BATTERY_PCT_THR_FATAL;
        }
        return super.getBatteryPercentThresholdFatal();
    }

    /**
     * A new thread is started only when there is none or the last one has TERMINATED, so repeated
     * startScan calls during a decode do nothing.
     */
    protected void startReadThread() {
        if (!isReadThreadAlive()) {
            Log.d(TAG, "ReadThread started .");
            mReadThread = new ReadThread();
            mReadThread.start();
        }
    }

    /**
     * A thread in state NEW also counts as alive, so a thread that was created but not yet started
     * also blocks a second start.
     */
    protected boolean isReadThreadAlive() {
        if (null == mReadThread) return false;
        Thread.State state = mReadThread.getState();
        if (state == Thread.State.TERMINATED) {
            Log.d(TAG, "isReadThreadAlive, state = " + state);
            return false;
        } else {
            return true;
        }
    }

    /**
     * The stop flag only matters if the thread has not yet reached startScanInternal; a decode
     * already in progress is ended through mKeepGoing instead.
     */
    protected void stopReadThread() {
        if (null != mReadThread) {
            Log.d(TAG, "ReadThread stoped .");
            mReadThread.stopRunning();
            mReadThread.interrupt();
            mReadThread = null;
        }
    }

    /**
     * Each instance runs exactly one decode session and then finishes.
     */
    private class ReadThread extends Thread {
        private boolean mStopRunning = false;

        public ReadThread() {
        }

        public void stopRunning() {
            mStopRunning = true;
        }

        @Override
        public void run() {
            Log.d(TAG, "ReadThread run");
            if (mStopRunning) {
                Log.d(TAG, "ReadThread stop running");
                return;
            }
            startScanInternal();
            Log.d(TAG, "ReadThread running finished .");
        }
    }

    // ODM parameters

    private int setLightAimMode(String mode) {
        // Accepts either a numeric string from 0 to 4 or one of the mode names; it returns the
        // mode read back after setting it, the previous mode if setting fails, or -1 for invalid
        // input or a failed first read.
        final int LIGHT_AIM_MODE_INVALID = -1;
        int modeCode = LIGHT_AIM_MODE_INVALID;
        int previousModeCode = LIGHT_AIM_MODE_INVALID;
        int currentModeCode = LIGHT_AIM_MODE_INVALID;

        try {
            previousModeCode = mDecDecoder.getLightsMode();
            Log.i(TAG, "setLightAimMode: before set, mode code = " + previousModeCode);
        } catch (DecoderException e) {
            Log.e(TAG, "setLightAimMode: getLightsMode exception=" + e);
            return LIGHT_AIM_MODE_INVALID;
        }

        // parse string to mode code
        try {
            // A null or non-numeric string leaves modeCode at -1, so the name checks below decide;
            // the string "-1" also falls through and ends as invalid.
            modeCode = Integer.parseInt(mode);
        } catch (NumberFormatException e) {
            // not a number, try the mode names below
        }

        if (modeCode == LIGHT_AIM_MODE_INVALID) {
            if ("ILLUM_AIM_OFF".equals(mode)) {
                // illumination and aimer off
                modeCode = 0;
            } else if ("AIMER_ONLY".equals(mode)) {
                // aimer only
                modeCode = 1;
            } else if ("ILLUM_ONLY".equals(mode)) {
                // illumination only
                modeCode = 2;
            } else if ("ILLUM_AIM_ON".equals(mode)) {
                // illumination and aimer on
                modeCode = 3;
            } else if ("CONCURRENT".equals(mode)) {
                // concurrent
                modeCode = 4;
            }
        }

        // For example, "ILLUM_ONLY" becomes 2 and "7" fails this range check, so nothing is
        // written.
        if (modeCode >= 0 && modeCode <= 4) {
            try {
                mDecDecoder.setLightsMode(modeCode);
            } catch (DecoderException e) {
                Log.e(TAG, "setDoubleParameter: setLightsMode exception=" + e);
                return previousModeCode;
            }
            try {
                currentModeCode = mDecDecoder.getLightsMode();
                Log.i(TAG, "setLightAimMode: after set, mode code = " + currentModeCode);
                return currentModeCode;
            } catch (DecoderException e) {
                Log.e(TAG, "setLightAimMode: getLightsMode exception=" + e);
                return previousModeCode;
            }
        } else {
            Log.i(TAG, "setLightAimMode: invalid input , modeCode = " + modeCode);
            return LIGHT_AIM_MODE_INVALID;
        }
    } //end of setLightAimMode

    // return current multi decode mode
    private boolean setMultiDecodeMode(boolean enable) {
        // Takes effect at the next startScanInternal, which copies the flag under the same lock; a
        // session already running keeps its own copy.
        synchronized (LOCK_FOR_MULTI_DECODE_SETUP) {
            mEnableMultiDecodeMode = enable;
        }
        return enable;
    }

    // return multiReadCount value
    private int setBarCodesToReadForMultiDecode(String numStr) {
        // Writes MultiReadCount into the library's options with a read-modify-write, and only
        // after that succeeds updates the local target; every failure returns 1 and leaves the old
        // target unchanged.
        if (null == mDecDecoder) {
            Log.e(TAG, "setBarCodesToReadForMultiDecode: mDecDecoder = null");
            // invalid value
            return DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
        }

        int numInt = DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
        try {
            numInt = Integer.parseInt(numStr);
        } catch (NumberFormatException e) {
            Log.e(TAG, "setBarCodesToReadForMultiDecode: invalid numStr = " + numStr);
            return DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
        }

        // "3" sets both the library count and the local target to 3, while "0" or "-2" are
        // rejected here.
        if (numInt < 1) {
            Log.e(TAG, "setBarCodesToReadForMultiDecode: invalid" +
                    " numInt = " + numInt);
            return DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
        }

        DecodeOptions options = new DecodeOptions();
        try {
            mDecDecoder.getDecodeOptions(options);
        } catch (DecoderException e) {
            Log.e(TAG, "setBarCodesToReadForMultiDecode: getDecodeOptions() failed");
            return DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
        }

        options.MultiReadCount = numInt;

        try {
            mDecDecoder.setDecodeOptions(options);
        } catch (DecoderException e) {
            Log.e(TAG, "setBarCodesToReadForMultiDecode: setDecodeOptions() failed");
            return DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
        }

        synchronized (LOCK_FOR_MULTI_DECODE_SETUP) {
            mCountMaxForMultiDecode = numInt;
        }

        return numInt;
    } // end of setBarCodesToReadForMultiDecode

    // return current mode
    private boolean setFullReadModeForMultiDecode(boolean enable) {
        // Changes how onMultiReadCallback reports results, and whether the next session clears the
        // queue at its start.
        synchronized (LOCK_FOR_MULTI_DECODE_SETUP) {
            mEnableFullReadModeForMultiDecode = enable;
        }
        return enable;
    }
    // end of ODM parameters


    private void initOdmParamForOpen() {
        // Called from open() after connect; each query and setting is tried on its own, and a
        // failure is only logged, so open still succeeds.
        if (mDecDecoder == null) {
            Log.e(TAG, "initOdmParamForOpen: mDecDecoder = null");
            return;
        }

        // get various revisions for logging only
        try {
            mAPIRevision = mDecDecoder.getAPIRevision();
        } catch (DecoderException e) {
            Log.e(TAG, "initOdmParamForOpen: getAPIRevision() failed");
        }
        Log.i(TAG, "initOdmParamForOpen: API Rev = " + mAPIRevision);

        try {
            mDecoderRevision = mDecDecoder.getDecoderRevision();
        } catch (DecoderException e) {
            Log.e(TAG, "initOdmParamForOpen: getDecoderRevision() failed");
        }
        Log.i(TAG, "initOdmParamForOpen: Decoder Rev = " + mDecoderRevision);

        try {
            mControlLogicRevision = mDecDecoder.getControlLogicRevision();
        } catch (DecoderException e) {
            Log.e(TAG, "initOdmParamForOpen: getControlLogicRevision() failed");
        }
        Log.i(TAG, "initOdmParamForOpen: Control Logic Rev = " + mControlLogicRevision);

        try {
            mDecThreadsRevision = mDecDecoder.getDecThreadsRevision();
        } catch (DecoderException e) {
            Log.e(TAG, "initOdmParamForOpen: getDecThreadsRevision() failed");
        }
        Log.i(TAG, "initOdmParamForOpen: Dec Threads Rev = " + mDecThreadsRevision);

        try {
            mScanDriverRevision = mDecDecoder.getScanDriverRevision();
        } catch (DecoderException e) {
            Log.e(TAG, "initOdmParamForOpen: getScanDriverRevision() failed");
        }
        Log.i(TAG, "initOdmParamForOpen: Scan Driver Rev = " + mScanDriverRevision);

        try {
            mImageWidth = mDecDecoder.getImageWidth();
        } catch (DecoderException e) {
            Log.e(TAG, "initOdmParamForOpen: getImageWidth() failed");
        }
        Log.i(TAG, "initOdmParamForOpen: mImageWidth = " + mImageWidth);

        try {
            mImageHeight = mDecDecoder.getImageHeight();
        } catch (DecoderException e) {
            Log.e(TAG, "initOdmParamForOpen: getImageHeight() failed");
        }
        Log.i(TAG, "initOdmParamForOpen: mImageHeight = " + mImageHeight);

        //////////////////////////////////////////////////////////////////////////////////////////

        // set ExposureSettings
        String exposureSettingsRawString = SystemProperties.get(
                                    PERSIST_EXPOSURE_SETTINGS_INT_ARRAY, null);

        // The property holds a comma-separated integer list; "4, 130" becomes {4, 130} after
        // trimming, and "4,,130" puts -1 in the middle slot, while String.split drops trailing
        // empty parts, so "4,130," gives two entries.
        boolean needSetExposureSettings = false;
        // setExposureSettings
        if (!TextUtils.isEmpty(exposureSettingsRawString)) {
            needSetExposureSettings = true;
            Log.i(TAG, "initOdmParamForOpen: exposureSettingsRawString = "
                    + exposureSettingsRawString);
        }

        if (needSetExposureSettings) {
            String[] exposureSettingsRawSplitArray = exposureSettingsRawString.split(",");
            int length = exposureSettingsRawSplitArray.length;
            int[] exposureSettingsIntArray = new int[length];
            String raw = null;
            for (int i = 0; i < length; i++) {
                raw = exposureSettingsRawSplitArray[i];
                if (TextUtils.isEmpty(raw)) {
                    Log.e(TAG, "initOdmParamForOpen:invalid exposure settings , i = " + i);
                    exposureSettingsIntArray[i] = -1;
                } else {
                    try {
                        exposureSettingsIntArray[i] = Integer.parseInt(raw.trim());
                        Log.i(TAG, "initOdmParamForOpen: "
                                + ", exposureSettingsIntArray[" + i + "] = "
                                + exposureSettingsIntArray[i]);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "initOdmParamForOpen:invalid exposure settings , i = " + i);
                        exposureSettingsIntArray[i] = -1;
                    }
                }
            }
            try {
                // The whole array, including any -1 placeholders, is passed in one call; a
                // rejection is logged and open continues.
                mDecDecoder.setExposureSettings(exposureSettingsIntArray);
                Log.i(TAG, "set exposure settings success");
            } catch (DecoderException e) {
                Log.d(TAG, "set exposure settings failed , errorId = " + e.getErrorCode()
                        + " , DecoderException = " + e);
            }
        } //end of needSetExposureSettings

        // set ExposureMode
        int exposureMode = SystemProperties.getInt(
                                    PERSIST_EXPOSURE_MODE_INT_VALUE, INVALID_EXPOSURE_MODE_INT_VALUE);

        // The property default of -1 skips this call, so the engine keeps its own exposure mode
        // unless the property is 0 or higher.
        if (exposureMode >= 0) {
            try {
                mDecDecoder.setExposureMode(exposureMode);
                Log.i(TAG, "set exposure mode success , exposureMode = " + exposureMode);
            } catch (DecoderException e) {
                Log.d(TAG, "set exposure mode failed , errorId = " + e.getErrorCode()
                        + " , DecoderException = " + e);
            }
        }

        // decode attempt limit & search limit
        DecodeOptions options = new DecodeOptions();
        // The two limits below are changed only when their properties are above 0, so other option
        // fields keep the values read here.
        try {
            mDecDecoder.getDecodeOptions(options);
        } catch (DecoderException e) {
            Log.e(TAG, "initOdmParamForOpen: getDecodeOptions() failed");
        }

        int decAttemptLimit = SystemProperties.getInt(
                PERSIST_DEC_ATTEMPT_LIMIT_INT_VALUE, INVALID_DEC_ATTEMPT_LIMIT_INT_VALUE);
        if (decAttemptLimit > 0) {
            options.DecAttemptLimit = decAttemptLimit;
            Log.i(TAG, "initOdmParamForOpen: set options.DecAttemptLimit = "
                    + options.DecAttemptLimit);
        }

        int searchLimit = SystemProperties.getInt(
                PERSIST_SEARCH_LIMIT_INT_VALUE, INVALID_SEARCH_LIMIT_INT_VALUE);
        if (searchLimit > 0) {
            options.SearchLimit = searchLimit;
            Log.i(TAG, "initOdmParamForOpen: set options.SearchLimit = "
                    + options.SearchLimit);
        }

        try {
            mDecDecoder.setDecodeOptions(options);
        } catch (DecoderException e) {
            Log.e(TAG, "initOdmParamForOpen: setDecodeOptions() failed");
        }
        //---
        {
            // set decode parameter 0x40005025 to 1 and read it back to verify
            try {
                // The read-back value is only logged; a mismatch or exception does not change the
                // result of open().
                mDecDecoder.setDecodeParameter(0x40005025, 1);
                int decParam = mDecDecoder.getDecodeParameter(0x40005025);
                if (decParam == 1) {
                    Log.i(TAG, "initOdmParamForOpen: setDecodeParameter(0x40005025, 1) ok");
                } else {
                    Log.e(TAG, "initOdmParamForOpen: setDecodeParameter(0x40005025, 1) "
                          + "decParam = " + decParam);
                }
            } catch (DecoderException e) {
                Log.e(TAG, "initOdmParamForOpen: setDecodeParameter(0x40005025, 1) failed");
            }
        }//---
    } //end of initOdmParamForOpen

    /**
     * Only error 2, with a 1000 ms delay, and error 6, immediately, post MSG_RESTART_SCANNER; all
     * other codes, including 0 and 5, just return.
     */
    private void restartScannerIfNeeded(int errorId) {
        if (errorId != 0) {
            Log.e(TAG, "restartScannerIfNeeded: found errorId = " + errorId);
        }

        boolean needRestart = false;
        switch (errorId) {
            case 2:
            case 6:
                needRestart = true;
                break;
            default:
                needRestart = false;
                break;
        }

        int delay = 0;
        switch (errorId) {
            case 2:
                // restart after a delay for this error
                delay = 1000;
                break;
            default:
                delay = 0;
                break;
        }

        if (needRestart) {
            Log.i(TAG, "restartScannerIfNeeded: needRestart, delay = " + delay);
            // The Handler exists only after the first open(); a restart request made before that
            // is logged and dropped.
            if (mHandler != null) {
                if (delay > 0) {
                    mHandler.sendEmptyMessageDelayed(MSG_RESTART_SCANNER, delay);
                } else {
                    mHandler.sendEmptyMessage(MSG_RESTART_SCANNER);
                }
            } else {
                Log.e(TAG, "restartScannerIfNeeded: mHandler = null");
            }
        }
    } //end of restartScannerIfNeeded

    private void createHandlerIfNeeded() {
        if (mHandler != null) {
            return;
        }

        // handleMessage runs on the Looper thread that created the Handler, so restarts happen off
        // the read thread that reported the error.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "handleMessage: msg.what = " + msg.what);
                switch (msg.what) {
                    case MSG_RESTART_SCANNER:
                        restartScannerForError();
                        break;
                }
            }
        };
    } //end of createHandlerIfNeeded

    /**
     * When the read-only property is set the client is only told to kill the app; otherwise the
     * engine is closed, left idle for one second and reopened, and the client is told scanning can
     * continue.
     */
    private void restartScannerForError() {
        if (NEED_KILL_APP_WHEN_RESTART_SCANNER) {
            Log.i(TAG, "restartScannerForError: scheduled to kill app");
            // notify client: process kill
            notifyScannerReset(ScanConstants.TYPE_KILL_WHOLE_APP);
        } else {
            // close() may block in stopScan until a running decode finishes, which holds up the
            // handler's thread.
            close();
            OdmUtil.delayms(1000);
            open();
            // notify client: reset done
            notifyScannerReset(ScanConstants.TYPE_RESET_CONTINUE_SCAN);
        }
    } //end of restartScannerForError

    //-----

    private static final boolean FEATURE_DEBUG_RAW_IMAGE_DUMP =
        SystemProperties.getBoolean("ro.n6703.raw.image.dump", false);
    /**
     * Shared by all instances and used only to number dump files.
     */
    private static int sDumpCount = 0;

    /**
     * Copies the decoder's last image, which must be exactly width×height 8-bit gray bytes, and
     * writes it both as a JPEG and as a binary PGM in the external storage root; any check that
     * fails ends the dump without a file.
     */
    private void saveLastImageIfNeeded() {
        if (!FEATURE_DEBUG_RAW_IMAGE_DUMP) {
            return;
        }
        Log.d(TAG, "saveLastImageIfNeeded: start to dump");

        if (null == mDecDecoder) {
            Log.e(TAG, "saveLastImageIfNeeded: mDecDecoder null");
            return;
        }
        if (mImageWidth <= 0) {
            Log.e(TAG, "saveLastImageIfNeeded:"
                    + " invalid param , mImageWidth = " + mImageWidth);
            return;
        }
        if (mImageHeight <= 0) {
            Log.e(TAG, "saveLastImageIfNeeded:"
                    + " invalid param , mImageHeight = " + mImageHeight);
            return;
        }
        ImageAttributes attr = new ImageAttributes();
        // For a 640×480 image this is 307200 bytes; a returned buffer of any other length is
        // rejected.
        byte[] rawDataBytes = new byte[mImageWidth * mImageHeight];
        try {
            byte[] buffer = mDecDecoder.getLastImage(attr);
            if (null == buffer || buffer.length <= 0) {
                Log.e(TAG, "saveLastImageIfNeeded: no image");
                return;
            }
            if (buffer.length != rawDataBytes.length) {
                Log.e(TAG, "saveLastImageIfNeeded: invalid length , buffer.length = "
                        + buffer.length);
                return;
            }
            System.arraycopy(buffer, 0, rawDataBytes, 0, buffer.length);
        } catch (DecoderException e) {
            Log.e(TAG, "saveLastImageIfNeeded: fail to get image, e = " + e);
            return ;
        }

        String countString = getStaticDumpCountString();

        Log.d(TAG, "saveLastImageIfNeeded: countString = " + countString);

        String dirPath = Environment.getExternalStorageDirectory().getPath();
        Log.d(TAG, "saveLastImageIfNeeded: dirPath = " + dirPath);

        String pgmFilePath = dirPath + "/" + "img" + countString + ".pgm";
        String jpgFilePath = dirPath + "/" + "img" + countString + ".jpg";

        //----------
        FileOutputStream fos = null;

        // save jpg
        Bitmap bmp = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.RGB_565);
        int[] pixels = new int[mImageWidth * mImageHeight * 2];
        for (int h = 0; h < mImageHeight; h++) {
            for (int w = 0; w < mImageWidth; w++) {
                int index = mImageWidth * h + w;
                // replicate the unsigned gray value into R, G and B
                pixels[index] = (rawDataBytes[index] & 0xFF) * 0x00010101;
            }
        }
        // A stride equal to the width places each source row directly below the previous one.
        bmp.setPixels(pixels, 0, mImageWidth, 0, 0, mImageWidth, mImageHeight);

        File jpgFile = new File(jpgFilePath);
        // An existing file with the same number is deleted so that the new dump replaces it.
        if (jpgFile.exists()) {
            jpgFile.delete();
        }
        try {
            jpgFile.createNewFile();
            fos = new FileOutputStream(jpgFile);
            // JPEG quality 100, the highest setting of Bitmap.compress.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            Log.d(TAG, "saveLastImageIfNeeded: saved " + jpgFilePath);
        } catch (IOException e) {
            Log.e(TAG, "saveLastImageIfNeeded: fail to save jpg , e = " + e);
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
            } catch (IOException e) {
            }
        }
        // The bitmap is recycled right after the JPEG is written because only the raw bytes are
        // needed for the PGM.
        bmp.recycle();
        bmp = null;

        // save pgm
        File pgmFile = new File(pgmFilePath);
        if (pgmFile.exists()) {
            pgmFile.delete();
        }
        try {
            pgmFile.createNewFile();
            fos = new FileOutputStream(pgmFile);
            // write pgm header
            String headerString = String.format("P5\n%d %d\n255\n", mImageWidth, mImageHeight);
            byte[] headerBytes = headerString.getBytes();
            fos.write(headerBytes, 0, headerBytes.length);
            // write pgm data
            fos.write(rawDataBytes, 0, rawDataBytes.length);
            fos.flush();
            Log.d(TAG, "saveLastImageIfNeeded: saved " + pgmFilePath);
        } catch (IOException e) {
            Log.e(TAG, "saveLastImageIfNeeded: fail to save pgm , e = " + e);
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
            } catch (IOException e) {
            }
        }
        rawDataBytes = null;

        Log.d(TAG, "saveLastImageIfNeeded: dump completed");
    } //end of saveLastImageIfNeeded

    /**
     * The counter is incremented before formatting, giving 01 to 99, then 100, then 00 after
     * wrapping, so files are overwritten after 101 dumps.
     */
    private static String getStaticDumpCountString() {
        sDumpCount++;
        if (sDumpCount > 100) {
            sDumpCount = 0;
        }
        return String.format("%02d", sDumpCount);
    } //end of getStaticDumpCountString

    //-----

    private int setOCRMode(int mode) {
        // Returns 0 when the mode already matches or when the value read back after setting equals
        // the request, and -1 on any library failure or mismatch.
        if (null == mDecDecoder) {
            Log.e(TAG, "setOCRMode: mDecDecoder = null");
            return -1;
        }

        int previousMode = 0;
        try {
            previousMode = mDecDecoder.getOCRMode();
        } catch (DecoderException e) {
            Log.e(TAG, "setOCRMode: getOCRMode() failed");
            return -1;
        }
        Log.i(TAG, "setOCRMode: before set , previousMode = " + previousMode);

        if (mode == previousMode) {
            Log.i(TAG, "setOCRMode: no need to set mode");
            return 0;
        }

        int currentMode = 0;
        try {
            mDecDecoder.setOCRMode(mode);
        } catch (DecoderException e) {
            Log.e(TAG, "setOCRMode: setOCRMode() failed");
            return -1;
        }
        try {
            currentMode = mDecDecoder.getOCRMode();
        } catch (DecoderException e) {
            Log.e(TAG, "setOCRMode: getOCRMode() failed");
            return -1;
        }
        Log.i(TAG, "setOCRMode: after set , currentMode = " + currentMode);

        return mode == currentMode ? 0 : -1;
    } //end of setOCRMode

    /**
     * Each ODM index selects one bit of the OCR template mask: user 1, passport 2, ISBN 4, price
     * field 8 and MICR E13B 16.
     */
    private int setOCRTemplateMask(int odmIndex, int value) {
        if (null == mDecDecoder) {
            Log.e(TAG, "setOCRTemplateMask: mDecDecoder = null");
            return -1;
        }

        int vendorMask = 0x00000000;
        switch (odmIndex) {
            case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_USER:
                vendorMask = 1;
                break;
            case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_PASSPORT:
                vendorMask = 2;
                break;
            case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_ISBN:
                vendorMask = 4;
                break;
            case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_PRICE_FIELD:
                vendorMask = 8;
                break;
            case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_MICRE13B:
                vendorMask = 16;
                break;
            default:
                break;
        }

        if (vendorMask <= 0) {
            Log.e(TAG, "setOCRTemplateMask: invalid odmIndex , odmIndex = " + odmIndex);
            return -1;
        }

        int previousTemplates = 0;
        try {
            previousTemplates = mDecDecoder.getOCRTemplates();
        } catch (DecoderException e) {
            Log.e(TAG, "setOCRTemplateMask: getOCRTemplates() failed");
            return -1;
        }
        Log.i(TAG, "setOCRTemplateMask: before set , previousTemplates = " + previousTemplates);

        // With previous templates 0x3, enabling ISBN gives 0x7, and a value of 0 for passport
        // gives 0x1; the other bits are kept.
        int targetTemplates = value == 0 ?
                (previousTemplates & ~vendorMask) : (previousTemplates | vendorMask);
        int currentTemplates = 0;
        try {
            mDecDecoder.setOCRTemplates(targetTemplates);
        } catch (DecoderException e) {
            Log.e(TAG, "setOCRTemplateMask: setOCRTemplates() failed");
            return -1;
        }
        try {
            currentTemplates = mDecDecoder.getOCRTemplates();
        } catch (DecoderException e) {
            Log.e(TAG, "setOCRTemplateMask: getOCRTemplates() failed");
            return -1;
        }
        Log.i(TAG, "setOCRTemplateMask: after set , currentTemplates = " + currentTemplates);

        // Success means the engine reports back exactly the mask that was written.
        return targetTemplates == currentTemplates ? 0 : -1;
    } //end of setOCRTemplateMask

    /**
     * Parses a comma-separated list of signed bytes; "1,-2,3" becomes {1, -2, 3}, while a value
     * outside -128 to 127, such as "200", or a non-number throws NumberFormatException from
     * Byte.parseByte out of this method.
     */
    private int setOCRUserTemplate(String value) {
        if (null == mDecDecoder) {
            Log.e(TAG, "setOCRUserTemplate: mDecDecoder = null");
            return -1;
        }

        if (TextUtils.isEmpty(value)) {
            Log.e(TAG, "setOCRUserTemplate: value empty");
            return -1;
        }

        String[] separated = value.split(",");

        final int LEN = separated.length;
        byte[] byteArray = new byte[LEN];
        for (int i = 0; i < LEN; i++) {
            byteArray[i] = Byte.parseByte(separated[i]);
            Log.d(TAG, "setOCRUserTemplate: byteArray[" + i + "] = " + byteArray[i]);
        }

        try {
            mDecDecoder.setOCRUserTemplate(byteArray);
        } catch (DecoderException e) {
            Log.e(TAG, "setOCRUserTemplate: setOCRUserTemplate() failed");
            return -1;
        }

        Log.i(TAG, "setOCRUserTemplate: success");
        return 0;
    } //end of setOCRUserTemplate

    /**
     * A missing property (-1) or two unconfigured thresholds allow the scan; at or below the fatal
     * threshold the client is told and the scan is blocked, and at or below the warning threshold
     * the client is told but the scan goes on.
     */
    private boolean checkBatteryPct() {
        int currentBatteryPct = SystemProperties.getInt("sys.scanservice.battery.pct", -1);
        if (currentBatteryPct < 0) {
            Log.w(TAG, "checkBatteryPct: no battery pct data, skip");
            return true;
        }

        if (BATTERY_PCT_THR_FATAL < 0 && BATTERY_PCT_THR_WARNING < 0) {
            return true;
        }

        // With warning 15 and fatal 5, a reading of 10 warns and scans, and 5 blocks; when fatal
        // is -1 no reading of 0 or more can reach it.
        if (currentBatteryPct <= BATTERY_PCT_THR_FATAL) {
            Log.e(TAG, "checkBatteryPct: battery pct low (fatal)");
            notifyScannerReset(ScanConstants.TYPE_BATTERY_LOW_FATAL);
            return false;
        } else if (currentBatteryPct <= BATTERY_PCT_THR_WARNING) {
            Log.w(TAG, "checkBatteryPct: battery pct low (warning)");
            notifyScannerReset(ScanConstants.TYPE_BATTERY_LOW_WARNING);
            return true;
        }

        return true;
    } //-- end of checkBatteryPct

    // Backend
    private static final String PERSIST_DELAY_WAKEUP_MS = "persist.sys.delay.wake.n6703";
    /**
     * A default of 0 means wakeUp reopens without any extra delay.
     */
    private static final int DEFAULT_DELAY_WAKEUP_MS = 0;

    /**
     * Read on every open, so a changed property takes effect at the next open or wake-up.
     */
    private static final String PERSIST_EXPOSURE_SETTINGS_INT_ARRAY = "persist.sys.exp.array.n6703";
    private static final int[] DEMO_EXPOSURE_SETTINGS_INT_ARRAY = { 0x04 , 0x82 };

    private static final String PERSIST_EXPOSURE_MODE_INT_VALUE = "persist.sys.exp.mode.n6703";
    private static final int DEMO_EXPOSURE_MODE_INT_VALUE = 2;
    private static final int INVALID_EXPOSURE_MODE_INT_VALUE = -1;

    /**
     * Read-only properties like this one are read once at class load and fixed for the life of the
     * process.
     */
    private static final boolean NEED_KILL_APP_WHEN_RESTART_SCANNER =
        SystemProperties.getBoolean("ro.n6703.restart.by.kill.app", false);

    private static final String PERSIST_DEC_ATTEMPT_LIMIT_INT_VALUE = "persist.sys.dec.atpt.lmt.n6703";
    private static final int INVALID_DEC_ATTEMPT_LIMIT_INT_VALUE = -1;

    private static final String PERSIST_SEARCH_LIMIT_INT_VALUE = "persist.sys.search.limit.n6703";
    private static final int INVALID_SEARCH_LIMIT_INT_VALUE = -1;

    private static final boolean NEED_TRY_RESTART_WHEN_BOOT =
        SystemProperties.getBoolean("ro.n6703.restart.when.boot", false);
    /**
     * Per-instance copy of the boot-restart setting; open() clears it after the first restart
     * cycle.
     */
    private boolean mNeedTryRestartWhenBoot = false;

    {
        // Instance initializers run before the constructor body, so the flag is set before open()
        // can be called.
        mNeedTryRestartWhenBoot = NEED_TRY_RESTART_WHEN_BOOT;
    }

    // negative value means not configured, check before use
    private static final int BATTERY_PCT_THR_WARNING =
        SystemProperties.getInt("ro.n6703.battery.pct.thr.w", -1);

    /**
     * A value of -1 means not configured; checkBatteryPct and the threshold getters test for it
     * before using the value.
     */
    private static final int BATTERY_PCT_THR_FATAL =
        SystemProperties.getInt("ro.n6703.battery.pct.thr.f", -1);

    /**
     * Only indexes 0 to 7 are stored; anything else returns -1 and keeps the current format.
     */
    public int setCodingFormat(int codingFormatIndex) {
        if (codingFormatIndex >= CODING_FORMAT_INDEX_MIN
                && codingFormatIndex <= CODING_FORMAT_INDEX_MAX) {
            mCodingFormat = codingFormatIndex;
            return 0;
        } else {
            Log.e(TAG, "setCodingFormat: unknown index = " + codingFormatIndex);
            return -1;
        }
    }

    /**
     * An unknown or null name maps to -1, which the int overload rejects, so mCodingFormat stays
     * unchanged.
     */
    public int setCodingFormat(String codingFormatString) {
        int index = getCodingFormatIndex(codingFormatString);
        return setCodingFormat(index);
    }

    /**
     * Matching is exact and case-sensitive, so "UTF8" or "utf-8" give CODING_FORMAT_INDEX_INVALID.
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
        }
        return index;
    }

    /**
     * Returns the name for a valid index and null otherwise.
     */
    public String getCodingFormatString(int index) {
        if (index >= CODING_FORMAT_INDEX_MIN && index <= CODING_FORMAT_INDEX_MAX) {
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

        Log.e(TAG, "getCodingFormatString: unknown index = " + index);
        return null;
    }

    /**
     * unicode and auto_guess both use the platform default charset, and other formats use their
     * name as the charset, falling back to the default when the runtime does not know it; an empty
     * string is returned only if mCodingFormat is somehow out of range.
     */
    private String decodeByteToString(final byte[] data) {
        String str = "";
        final String format = getCodingFormatString(mCodingFormat);
        if (CODING_FORMAT_UNICODE == mCodingFormat) {
            str = new String(data);
        } else if (CODING_FORMAT_AUTO_GUESS == mCodingFormat) {
            Log.e(TAG, "decodeByteToString: auto guess format mode is NOT supported now");
            str = new String(data);
        } else if (format != null) {
            try {
                str = new String(data, format);
            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, "decodeByteToString: unsupported format , format = " + format
                        + " . Try default instead.");
                str = new String(data);
            }
        } else {
            Log.e(TAG, "decodeByteToString: unknown error , mCodingFormat = " + mCodingFormat);
        }
        return str;
    }

}
