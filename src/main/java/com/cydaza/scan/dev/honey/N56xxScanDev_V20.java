/*
 * Drives a barcode scan engine through the com.hsm.barcode Decoder and adapts it to the
 * BaseScanDev contract. open connects the decoder library, registers this object as its listener
 * and applies tuning read from system properties, and close disconnects it again. startScan checks
 * the battery level and starts a ReadThread, which runs startScanInternal under a lock and reports
 * the outcome through notifyScanComplete. In multi decode mode the decoder instead calls
 * onMultiReadCallback for each barcode, and the count and queue it shares with startScanInternal
 * are guarded by LOCK_FOR_MULTI_DECODE_SETUP. Certain decoder error codes schedule a close and
 * reopen on a Handler created during open. Settings arrive as string keys, integer parameter
 * indexes or symbology flag bits and are written to the decoder, while scanned bytes are turned
 * into text with the selected character set.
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
 * Implements DecoderListener so the decoder can ask onKeepGoingCallback whether to continue and
 * can hand over each multi decode barcode through onMultiReadCallback; one instance owns one
 * Decoder object for its whole life.
 */
public class N56xxScanDev_V20 extends BaseScanDev implements DecoderListener {
    private static final String TAG = "N56xxScanDev_V20";
    private static final boolean DEBUG = true;
    private static final int DELAY_START_DECODE_TIME = 500;
    private static final String N56XX_XML_MARKING = "n56xx";
    private static final String XML_DIVIDER = "_";
    private static final String XML_SUFFIX = ".xml";
    /**
     * Symbology setting names; getfullNameList is given each of them with the prefix n56xx_ and
     * the suffix .xml to build the list that getSymbologyParamsXmlList returns.
     */
    private static final String[] SYMB_PARAM_FOR_XML = new String[]{
            "codabar", "code11", "code128", "gs1_128", "code39",
            "code93", "composite", "ean8", "ean13", "interleaved25",
            "rss", "upca", "upce0", "iata25", "msi",
            "matrix25", "koreapost", "strt25", "chinapost", "telepen",
            "setting_1d", "setting_2d", "setting_ocr"
    };
    private static final String[] N56XX_SYMB_PARAM_XML_LIST =
            ScanConstants.getfullNameList(SYMB_PARAM_FOR_XML, N56XX_XML_MARKING + XML_DIVIDER, XML_SUFFIX);

    /**
     * Negative parameter indexes for OCR settings, counting down from -100 so that
     * setSingleParameter and setSingleStringParameter can tell them apart in one switch: mode is
     * -100, the five template masks are -101 to -105 and the user template is -106, which is also
     * the lowest value and so equals ODM_INDEX_SINGLE_PARAM_OCR_MIN.
     */
    private static final int ODM_INDEX_SINGLE_PARAM_OCR_BASE = -100;
    private static final int ODM_INDEX_SINGLE_PARAM_OCR_MODE = ODM_INDEX_SINGLE_PARAM_OCR_BASE  - 0;
    private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_USER = ODM_INDEX_SINGLE_PARAM_OCR_BASE  - 1;
    private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_PASSPORT = ODM_INDEX_SINGLE_PARAM_OCR_BASE  - 2;
    private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_ISBN = ODM_INDEX_SINGLE_PARAM_OCR_BASE  - 3;
    private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_PRICE_FIELD = ODM_INDEX_SINGLE_PARAM_OCR_BASE  - 4;
    private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_MICRE13B = ODM_INDEX_SINGLE_PARAM_OCR_BASE  - 5;
    private static final int ODM_INDEX_SINGLE_PARAM_OCR_USER_TEMPLATE = ODM_INDEX_SINGLE_PARAM_OCR_BASE  - 6;
    private static final int ODM_INDEX_SINGLE_PARAM_OCR_MIN = ODM_INDEX_SINGLE_PARAM_OCR_BASE  - 6;

    /**
     * Read once at class load; when true, each successful single decode also writes the last image
     * to external storage through saveLastImageIfNeeded.
     */
    private static final boolean FEATURE_DEBUG_RAW_IMAGE_DUMP =
            SystemProperties.getBoolean("ro.n56xx.raw.image.dump", false);
    /**
     * Static, so the file name counter is shared by all instances; see getStaticDumpCountString
     * for how it wraps.
     */
    private static int sDumpCount = 0;

    /**
     * Extra wait in milliseconds applied by wakeUp before reopening; it is read again at each
     * wake, so it can change at run time, and zero or a negative value means no wait.
     */
    private static final String PERSIST_DELAY_WAKEUP_MS =
            "persist.sys.delay.wake.n56xx";
    private static final int DEFAULT_DELAY_WAKEUP_MS = 0;

    // example : "4,130" , it will be parsed to {4, 130}
    // because underlying API parameter value is IntArray type
    private static final String PERSIST_EXPOSURE_SETTINGS_INT_ARRAY =
            "persist.sys.exp.array.n56xx";
    private static final int[] DEMO_EXPOSURE_SETTINGS_INT_ARRAY = {4, 130};

    /**
     * Read in initOdmParamForOpen; the exposure mode is applied only when the property holds 0 or
     * more, so the -1 default leaves the decoder's own mode untouched.
     */
    private static final String PERSIST_EXPOSURE_MODE_INT_VALUE =
            "persist.sys.exp.mode.n56xx";
    private static final int DEMO_EXPOSURE_MODE_INT_VALUE = 2;
    private static final int INVALID_EXPOSURE_MODE_INT_VALUE = -1;


    /**
     * When true, restartScannerForError asks the owner to kill the whole app instead of closing
     * and reopening the decoder.
     */
    private static final boolean NEED_KILL_APP_WHEN_RESTART_SCANNER =
            SystemProperties.getBoolean("ro.n56xx.restart.by.kill.app", false);

    // example : "10"
    private static final String PERSIST_DEC_ATTEMPT_LIMIT_INT_VALUE =
            "persist.sys.dec.atpt.lmt.n56xx";
    /**
     * The attempt limit and the search limit are each applied only when their property is above
     * zero, so the -1 default or a 0 keeps the decoder's existing option value.
     */
    private static final int INVALID_DEC_ATTEMPT_LIMIT_INT_VALUE = -1;

    private static final String PERSIST_SEARCH_LIMIT_INT_VALUE =
            "persist.sys.search.limit.n56xx";
    private static final int INVALID_SEARCH_LIMIT_INT_VALUE = -1;

    /**
     * When set, the first open of each instance connects and disconnects the decoder once, one
     * second apart, before the real connection; mNeedTryRestartWhenBoot is then cleared so later
     * opens skip this step.
     */
    private static final boolean NEED_TRY_RESTART_WHEN_BOOT =
            SystemProperties.getBoolean("ro.n56xx.restart.when.boot", false);
    private boolean mNeedTryRestartWhenBoot =
            NEED_TRY_RESTART_WHEN_BOOT;

    /**
     * Battery thresholds in percent; a negative value, the -1 default, means the property is not
     * set, in which case the getters fall back to the base class threshold and checkBatteryPct
     * skips that check.
     */
    private static final int BATTERY_PCT_THR_WARNING =
            SystemProperties.getInt("ro.n56xx.battery.pct.thr.w", -1);
    private static final int BATTERY_PCT_THR_FATAL =
            SystemProperties.getInt("ro.n56xx.battery.pct.thr.f", -1);

    /**
     * Captured in the constructor and passed by open() as its scanId argument.
     */
    private int mNumberOfCameras = 0;
    private String mCodeData = null; //记录扫描结果
    public static final String N56XX_EXIST = "/sys/devices/virtual/misc/n5600/2d_exist_type";
    private Context mContext;                        //上下文
    /**
     * True between a successful open and the next close; startScanInternal refuses to scan
     * otherwise. Volatile because the ReadThread reads it while caller threads write it.
     */
    private volatile boolean mScanEnable = false;//扫描使能
    /**
     * True while a decoder wait call is in progress; stopScan spins on it until the ReadThread
     * clears it.
     */
    private volatile boolean mIsDecoding = false;//扫描是否已开启
    /**
     * Set at each scan start, cleared by stopScan and handed to the decoder through
     * onKeepGoingCallback.
     */
    private volatile boolean mKeepGoing = false;//keepgoing
    public Decoder mDecDecoder = null;//核心控制入口
    /**
     * Reused for every single decode; waitForDecodeTwo fills it and startScanInternal reads its
     * length to decide whether a barcode was read.
     */
    private DecodeResult mDecResult = null;//条码结果
    /**
     * Milliseconds; updateScannerParam stores 100 times the configured value, so a setting of 50
     * gives 5000.
     */
    private volatile int mDecodeTimeout = 5000;//扫描超时时间(默认5000ms,可以在设置中更改)
    /**
     * At most one live ReadThread at a time; a new one is created only when this one is null or
     * has terminated.
     */
    private ReadThread mReadThread;

    private static final int MSG_RESTART_SCANNER = 1;
    /**
     * Created lazily by open on the calling thread; restart requests are posted here so they run
     * later, outside the decoder call that failed.
     */
    private Handler mHandler = null;

    /**
     * Revision strings filled by initOdmParamForOpen on each open and only used for logging here.
     */
    private String mAPIRevision = null;                 //API版本
    private String mDecoderRevision = null;
    private String mSecondaryDecoderRevision = null;
    private String mControlLogicRevision = null;
    private String mDecThreadsRevision = null;
    private String mScanDriverRevision = null;

    /**
     * Sensor image size read at open; saveLastImageIfNeeded needs both above zero and expects one
     * byte per pixel, exactly width times height bytes.
     */
    private int mImageWidth = 0;
    private int mImageHeight = 0;
    // multi decode
    private static final int DEFAULT_COUNT_MAX_FOR_MULTI_DECODE = 1;
    /**
     * Guards the multi decode settings, the running count and the full read queue, which setters,
     * the ReadThread and the decoder callback all touch. It is static, so every instance shares
     * the same lock.
     */
    private static final Object LOCK_FOR_MULTI_DECODE_SETUP = new Object();

    private volatile boolean mEnableMultiDecodeMode = false;
    /**
     * Number of barcodes one multi decode should collect; setBarCodesToReadForMultiDecode also
     * writes it to the decoder's MultiReadCount.
     */
    private volatile int mCountMaxForMultiDecode = DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
    /**
     * Barcodes received in the current multi decode; reset to zero at each scan start.
     */
    private volatile int mCountMultiDecode = 0;
    private volatile boolean mEnableFullReadModeForMultiDecode = false;
    /**
     * In full read mode, results wait here until the configured count is reached and are then
     * reported all at once; the queue is cleared at the next scan start.
     */
    private ConcurrentLinkedQueue<DecodeResult> mFullReadMultiDecodeResultQueue =
            new ConcurrentLinkedQueue<DecodeResult>();

    @Override
    public int getScannerModel() {
        return ScanConstants.SCANNER_N56XX;
    }

    @Override
    public int getDelayStartDecodeTime() {
        return DELAY_START_DECODE_TIME;
    }

    @Override
    public String getXmlMarking() {
        return N56XX_XML_MARKING;
    }


    @Override
    public String[] getSymbologyParamsXmlList() {
        return N56XX_SYMB_PARAM_XML_LIST;
    }

    @Override
    public void sendFactoryResetCmd() {
        Log.d(TAG, "sendFactoryResetCmd: do nothing");
    }

    /**
     * A non-negative system property overrides the base class threshold, while the -1 default
     * falls back to it; the fatal getter below follows the same rule.
     */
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
     * Creates the Decoder object and the reusable DecodeResult but does not connect; open makes
     * the library connection and registers the listener.
     */
    public N56xxScanDev_V20(Context context) {//构造函数
        super(context);
        mNumberOfCameras = Camera.getNumberOfCameras();     //摄像机数量
        mContext = context;                                 //上下文
        //解码库
        if (mDecDecoder == null) {
            mDecDecoder = new Decoder();
        }
        //条码结果
        if (mDecResult == null) {
            mDecResult = new DecodeResult();
        }
    }

    @Override
    public boolean onKeepGoingCallback() {
        return mKeepGoing;
    }

    // true: keep receiving further barcodes of a multi decode
    // false: stop the multi decode
    @Override
    public boolean onMultiReadCallback() {
        if (mDecDecoder == null) {
            Log.e(TAG, "onMultiReadCallback: mDecDecoder = null");
            return false;
        }
        // The barcode is read from the decoder before the lock is taken; a length of zero or less,
        // including the -1 left by a failed getBarcodeLength, ends the multi decode at once.
        int barcodeLength = -1;
        byte[] barcodeByteData = null;
        String barcodeData = "";
        try {
            barcodeLength = mDecDecoder.getBarcodeLength();
        } catch (DecoderException e) {
            Log.e(TAG, "onMultiReadCallback: getBarcodeLength() failed");
        }
        if (barcodeLength <= 0) {
            Log.e(TAG, "onMultiReadCallback: invalid barcodeLength"
                    + " , barcodeLength = " + barcodeLength);
            return false;
        }
        try {
            barcodeByteData = mDecDecoder.getBarcodeByteData();
        } catch (DecoderException e) {
            Log.e(TAG, "onMultiReadCallback: getBarcodeByteData() failed");
        }
        // If getBarcodeByteData fails, the text stays empty and the byte data null, but the length
        // read above is still passed on.
        if (barcodeByteData != null) {
            barcodeData = decodeByteToString(barcodeByteData);
        }
        // Checked again under the lock because setMultiDecodeMode can switch multi decode off
        // while the decoder is still calling back; returning false then stops it.
        synchronized (LOCK_FOR_MULTI_DECODE_SETUP) {
            if (!mEnableMultiDecodeMode) {
                Log.e(TAG, "onMultiReadCallback: multi decode mode disabled");
                return false;
            }
            // Full read mode holds each barcode back in the queue; otherwise it goes to the owner
            // straight away.
            if (mEnableFullReadModeForMultiDecode) {
                if (DEBUG) Log.d(TAG, "onMultiReadCallback: full read mode enabled");
                DecodeResult result = new DecodeResult();
                result.barcodeData = barcodeData;
                result.byteBarcodeData = barcodeByteData;
                result.length = barcodeLength;
                mFullReadMultiDecodeResultQueue.add(result);
            } else {
                if (DEBUG) Log.d(TAG, "onMultiReadCallback: full read mode disabled");
                notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, 0, barcodeData, barcodeByteData);
            }
            // Example: with a count of 3 in full read mode, the first two calls queue their
            // barcode and return true, and the third queues, reaches the count, reports all three
            // in arrival order and returns false. Without full read mode each barcode was already
            // reported, so reaching the count simply ends the decode.
            mCountMultiDecode++;
            if (mCountMultiDecode >= mCountMaxForMultiDecode) {
                if (DEBUG) Log.d(TAG, "onMultiReadCallback: count reach max");
                if (mEnableFullReadModeForMultiDecode) {
                    while(!mFullReadMultiDecodeResultQueue.isEmpty()){
                        DecodeResult result = mFullReadMultiDecodeResultQueue.poll();
                        if (result != null) {
                            notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, 0, result.barcodeData, result.byteBarcodeData);
                        } else {
                            return false;
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean isOpened() {
        return mScanEnable;
    }

    @Override
    public void onOpened() {

    }


    @Override
    public boolean open() {//实现父类方法 打开
        return open(mNumberOfCameras);
    }

    /**
     * Returns true without reconnecting if already open. The Handler is created before connecting
     * so that a connection failure can already schedule a restart.
     */
    public boolean open(int scanId) {
        if (mScanEnable) {
            Log.e(TAG, "already opened. mScanEnable = " + mScanEnable);
            return mScanEnable;
        }
        createHandlerIfNeeded();
        // Errors from this probe connect and disconnect are ignored; only the connection below
        // decides the result.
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
            // Set before enableSymbology and the ODM setup run; the catch below resets it if
            // connecting, registering the listener or enableSymbology throws.
            mScanEnable = true;
            mDecDecoder.enableSymbology(100);
            initOdmParamForOpen();
        } catch (DecoderException e) {
            Log.e(TAG, "open excp:" + e);
            // The failing error code may schedule a restart through the Handler (codes 2 and 6),
            // after which the partial connection is torn down and false is returned.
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
    public boolean close() {//实现父类方法
        // Stops a running decode first and waits for it, so the library is not disconnected while
        // the ReadThread is still inside a wait call. Always returns true and leaves mScanEnable
        // false, even when disconnecting throws.
        Log.e(TAG, "close()");
        if (mIsDecoding) {
            Log.d(TAG, "close: stop decoding first");
            stopScan();
        }
        boolean ret = false;
        try {
            mDecDecoder.disconnectDecoderLibrary();
            mDecDecoder.setDecoderListeners(null);
            mScanEnable = false;
            ret = true;
        } catch (DecoderException e) {
            Log.e(TAG, "close excp:" + e);
            mScanEnable = false;
            ret = true;
        }
        return ret;
    }

    @Override
    public void sleep() {
        // Sleep and wake are a full close and reopen, so the settings applied in
        // initOdmParamForOpen are applied again on every wake.
        close();
    }

    @Override
    public void wakeUp() {
        int delayMs = SystemProperties.getInt(PERSIST_DELAY_WAKEUP_MS, DEFAULT_DELAY_WAKEUP_MS);
        Log.i(TAG, "wakeUp: extra delayMs = " + delayMs);
        if (delayMs > 0) {
            OdmUtil.delayms(delayMs);
        }
        open();
    }


    @Override
    public void startScan() {
        // A fatal battery level blocks the scan; a warning level notifies the owner but still
        // scans. The decode itself runs on the ReadThread, so this returns at once.
        if (!checkBatteryPct()) {
            Log.e(TAG,"startScan: battery pct too low !!!" );
            return;
        }
        startReadThread(); //开始读条码线程的实现
    }

    private void startScanInternal() {//开启扫描内部方法
        // Synchronized on this, so a second caller waits until the current decode has finished;
        // the flags below turn away scans while closed or decoding.
        synchronized (this) {
            if (!mScanEnable) {//判断扫描是否开启
                Log.d(TAG, "scan not open: mScanEnable = " + mScanEnable);
                return;
            }
            if (mIsDecoding) {//判断扫描引擎是否在执行
                Log.d(TAG, "decoding, please wait");
                return;
            }
            // The owner is told a scan is starting before the blocking wait call below.
            notifyScanStartReady();
            if (DEBUG) Log.d(TAG, "startScan...");
            int errorId = 0;
            boolean isMultiDecodeMode = false;
            boolean multiDecodeSuccess = false;
            // The mode is copied under the lock so the rest of this scan uses one value even if
            // the setting changes, and the count and the full read queue start empty.
            synchronized (LOCK_FOR_MULTI_DECODE_SETUP) {
                isMultiDecodeMode = mEnableMultiDecodeMode;
                mCountMultiDecode = 0;
                if (mEnableFullReadModeForMultiDecode) {
                    mFullReadMultiDecodeResultQueue.clear();
                }
            }
            if (DEBUG) Log.d(TAG, "isMultiDecodeMode = " + isMultiDecodeMode);
            try {
                mIsDecoding = true;
                mKeepGoing = true;
                if (DEBUG) Log.d(TAG, "mDecodeTimeout = " + mDecodeTimeout);
                if (isMultiDecodeMode) {
                    // Both wait calls block the ReadThread and receive mDecodeTimeout; in multi
                    // mode barcodes arrive through onMultiReadCallback, in single mode the result
                    // lands in mDecResult.
                    mDecDecoder.waitMultipleDecode(mDecodeTimeout);//调用解码库接口开始扫描进行解码
                } else {
                    mDecDecoder.waitForDecodeTwo(mDecodeTimeout, mDecResult);//调用解码库接口开始扫描进行解码
                }
            } catch (DecoderException e) {
                errorId = e.getErrorCode();
                Log.d(TAG, "decode failed, errorId = " + errorId
                        + " , DecoderException = " + e);
                mIsDecoding = false;
            }
            // In full read mode a multi decode counts as successful only when exactly the
            // configured number of barcodes arrived, because only then was the queue flushed.
            // Otherwise one barcode is enough, since each was already reported from the callback.
            // An unsuccessful outcome without a decoder error sets errorId to 5.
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
                if (!multiDecodeSuccess && errorId == 0) {
                    errorId = 5;
                }
            }
            // Example: in single mode with no barcode and no exception, the length is 0 and the
            // block above has set errorId to 5, so the branch below reports DECODE_STATUS_TIMEOUT.
            if (!isMultiDecodeMode && (mDecResult.length > 0)) {//单扫
                if (DEBUG) Log.d(TAG, "decode success");
                try {
                    mDecResult.byteBarcodeData = mDecDecoder.getBarcodeByteData();//得到条码信息
                } catch (DecoderException e) {
                    Log.e(TAG, "getBarcodeByteData() failed");
                }
                if (mDecResult.byteBarcodeData != null) {
                    mCodeData = decodeByteToString(mDecResult.byteBarcodeData);//解码
                } else {
                    mCodeData = "";
                }
                if (DEBUG) Log.d(TAG, "codeId = " + mDecResult.codeId);
                notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, 0, mCodeData, mDecResult.byteBarcodeData);
                saveLastImageIfNeeded();
            } else if (!isMultiDecodeMode || !multiDecodeSuccess) {
                if (DEBUG) Log.d(TAG, "decode failed");
                int decodeStatus = getDecodeErrorStatus(errorId);
                notifyScanComplete(decodeStatus, 0, null);
            }
            // On the normal path this is cleared only after the result has been sent, so stopScan
            // returns after the owner has seen the outcome.
            mIsDecoding = false;
            // Runs for every outcome; only codes 2 and 6 lead to a restart.
            restartScannerIfNeeded(errorId);
        }
    }

    /**
     * Maps decoder error codes to owner statuses: 0 is success, 5 is timeout (including the 5 set
     * by startScanInternal when nothing was read), 11 is canceled and any other code is an error.
     */
    private int getDecodeErrorStatus(int errorId) {
        int ret = ScanConstants.DECODE_STATUS_UNKNOWN;
        switch (errorId) {
            case 0:
                ret = ScanConstants.DECODE_STATUS_SUCCESS;
                break;
            case 5:
                ret = ScanConstants.DECODE_STATUS_TIMEOUT;
                break;
            case 11:
                ret = ScanConstants.DECODE_STATUS_CANCELED;
                break;
            default:
                ret = ScanConstants.DECODE_STATUS_ERROR;
                break;
        }
        Log.d(TAG, "getDecodeErrorStatus: errorId = " + errorId + " , ret = " + ret);
        return ret;
    }

    @Override
    public void stopScan() {//停止扫描
        if (DEBUG) Log.d(TAG, "stopScan...");
        // Clearing mKeepGoing first lets onKeepGoingCallback answer false while this method waits.
        // The wait polls every 100 ms with no upper bound, so it must not run on the ReadThread
        // itself, where mIsDecoding would never clear.
        mKeepGoing = false;
        stopReadThread();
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
    public void updateScannerParam(String key, String sValue, boolean bValue) {
        Log.d(TAG, "updateScannerParam:" + " key = " + key
                + " , sValue = " + sValue
                + " , bValue = " + bValue);
        switch (key) {
            case "key_scan_timeout":
                if (!TextUtils.isEmpty(sValue)) {
                    mDecodeTimeout = 100 * Integer.parseInt(sValue);//解码超时时间的设置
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
    }

    @Override
    public int setSingleParameter(int paramNum, int paramVal) {
        Log.i(TAG, "setSingleParameter: param data"
                + " , paramNum = " + paramNum
                + " , paramVal = " + paramVal);
        int ret = -1;
        switch (paramNum){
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
                Log.e(TAG,"setSingleParameter: unknown paramNum"
                        + " , paramNum = " + paramNum);
                break;
        }
        return ret;
    }

    @Override
    public int setSingleStringParameter(int paramNum, String paramVal) {
        Log.i(TAG, "setSingleStringParameter: param data"
                + " , paramNum = " + paramNum
                + " , paramVal = " + paramVal);
        int ret = -1;
        switch (paramNum){
            case ODM_INDEX_SINGLE_PARAM_OCR_USER_TEMPLATE:
                ret = setOCRUserTemplate(paramVal);
                break;
            default:
                Log.e(TAG,"setSingleStringParameter: unknown paramNum"
                        + " , paramNum = " + paramNum);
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
            Log.e(TAG,"setDoubleParameter: get symConfig exception=" + e);
            return -1;
        }
        Log.i(TAG,"setDoubleParameter: before set"
                + " , paramNum1 = " + paramNum1
                + " , paramNum2 = " + paramNum2
                + " , paramVal = " + paramVal
                + " , symConfig.symID = " + symConfig.symID
                + " , symConfig.Mask = " + symConfig.Mask
                + " , symConfig.Flags = " + symConfig.Flags
                + " , symConfig.MinLength = " + symConfig.MinLength
                + " , symConfig.MaxLength = " + symConfig.MaxLength
        );
        // A paramNum2 of zero or more is a flag bit with Mask 0x1: paramVal 0 clears it and any
        // other value sets it. Example: Flags 0x7, paramNum2 0x4 and paramVal 0 give Flags 0x3.
        if (paramNum2 >= 0) {
            symConfig.Mask = 0x00000001;
            symConfig.Flags = (paramVal == 0)
                    ? (symConfig.Flags & (~paramNum2))
                    : (symConfig.Flags | paramNum2);
        } else {
            // A negative paramNum2 selects a length limit instead: -2 writes paramVal to MinLength
            // with Mask 0x2, -4 writes it to MaxLength with Mask 0x4, and any other negative value
            // is rejected. Example: paramNum2 -4 and paramVal 20 set MaxLength to 20.
            int specialParamMask = -paramNum2;
            if (specialParamMask == 0x00000002) {
                symConfig.Mask = 0x00000002;
                symConfig.MinLength = paramVal;
            } else if (specialParamMask == 0x00000004) {
                symConfig.Mask = 0x00000004;
                symConfig.MaxLength = paramVal;
            } else {
                Log.e(TAG, "setDoubleParameter: unknown specialParamMask"
                        + " = " + specialParamMask);
                return -1;
            }
        }
        try {
            mDecDecoder.setSymbologyConfig(symConfig);
        } catch (DecoderException e) {
            Log.e(TAG,"setDoubleParameter: set symConfig exception=" + e);
            return -1;
        }
        Log.i(TAG,"setDoubleParameter: after  set"
                + " , paramNum1 = " + paramNum1
                + " , paramNum2 = " + paramNum2
                + " , paramVal = " + paramVal
                + " , symConfig.symID = " + symConfig.symID
                + " , symConfig.Mask = " + symConfig.Mask
                + " , symConfig.Flags = " + symConfig.Flags
                + " , symConfig.MinLength = " + symConfig.MinLength
                + " , symConfig.MaxLength = " + symConfig.MaxLength
        );
        return 0;
    }

    /**
     * Does nothing while the previous thread is still alive, so repeated startScan calls during a
     * decode do not queue extra scans.
     */
    protected void startReadThread() {
        if (!isReadThreadAlive()) {
            if (DEBUG) Log.d(TAG, "ReadThread started .");
            mReadThread = new ReadThread();
            mReadThread.start();
        }
    }

    /**
     * A thread that was created but not yet started counts as alive, since only TERMINATED is
     * treated as dead.
     */
    protected boolean isReadThreadAlive() {
        if (mReadThread == null) {
            return false;
        } else {
            Thread.State state = mReadThread.getState();
            if (state == Thread.State.TERMINATED) {
                Log.d(TAG, "isReadThreadAlive, state = " + state);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Drops the reference so the next startReadThread creates a fresh thread even if this one has
     * not exited yet; stopScan then waits on mIsDecoding rather than on the thread.
     */
    protected void stopReadThread() {
        if (mReadThread != null) {
            if (DEBUG) Log.d(TAG, "ReadThread stoped .");
            mReadThread.stopRunning();
            mReadThread.interrupt();
            mReadThread = null;
        }
    }


    /**
     * Runs a single scan and ends; each startScan that finds no live thread creates a new one.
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
            if (DEBUG) Log.d(TAG, "ReadThread run");
            // The flag is checked only once, before the scan starts; for a decode already in
            // progress stopScan relies on mKeepGoing and on waiting for mIsDecoding.
            if (mStopRunning) {
                if (DEBUG) Log.d(TAG, "ReadThread stop running");
                return;
            }
            startScanInternal();
            if (DEBUG) Log.d(TAG, "ReadThread running finished .");
        }
    }

    // Lights Modes
    // 0 - Illumination Off, Aimer Off
    // 1 - Aimer On (No Illumination)
    // 2 - Illumination On (No Aimer)
    // 3 - Illumination On, Aiming On
    // 4 - AIM_CONCUR
    private int setLightAimMode(String mode) {
        // Accepts the mode either as its number or as one of five names. Returns the mode read
        // back after setting, the previous mode if setting or reading back fails, and -1 when the
        // first read fails or the input is outside 0 to 4. Example: ILLUM_ONLY becomes 2, while 9
        // fails the range check and an unknown name stays -1, so nothing is written.
        final int LIGHT_AIM_MODE_INVALID = -1;
        int modeCode = LIGHT_AIM_MODE_INVALID;
        int previousModeCode = LIGHT_AIM_MODE_INVALID;
        int currentModeCode = LIGHT_AIM_MODE_INVALID;
        try {
            previousModeCode = mDecDecoder.getLightsMode();
            Log.i(TAG, "setLightAimMode: before set, mode code = " + previousModeCode);
        } catch (DecoderException e) {
            Log.e(TAG,"setLightAimMode: getLightsMode exception=" + e);
            return -1;
        }
        try {
            modeCode = Integer.parseInt(mode);
        } catch (NumberFormatException e) {

        }
        if (modeCode == LIGHT_AIM_MODE_INVALID) {
            if ("ILLUM_AIM_OFF".equals(mode)) {
                modeCode = 0;
            } else if ("AIMER_ONLY".equals(mode)) {
                modeCode = 1;
            } else if ("ILLUM_ONLY".equals(mode)) {
                modeCode = 2;
            } else if ("ILLUM_AIM_ON".equals(mode)) {
                modeCode = 3;
            } else if ("CONCURRENT".equals(mode)) {
                modeCode = 4;
            }
        }
        if (modeCode >= 0 && modeCode <= 4) {
            try {
                mDecDecoder.setLightsMode(modeCode);
            } catch (DecoderException e) {
                Log.e(TAG,"setDoubleParameter: setLightsMode exception=" + e);
                return previousModeCode;
            }
            try {
                currentModeCode = mDecDecoder.getLightsMode();
                Log.i(TAG, "setLightAimMode: after set, mode code = " + currentModeCode);
                return currentModeCode;
            } catch (DecoderException e) {
                Log.e(TAG,"setLightAimMode: getLightsMode exception=" + e);
                return previousModeCode;
            }
        } else {
            Log.i(TAG, "setLightAimMode: invalid input"
                    + " , modeCode = " + modeCode);
            return LIGHT_AIM_MODE_INVALID;
        }
    }

    /**
     * Takes effect at the next scan start, which copies the flag; onMultiReadCallback also checks
     * it, so switching it off ends a running multi decode at its next barcode.
     */
    private boolean setMultiDecodeMode(boolean enable) {
        synchronized (LOCK_FOR_MULTI_DECODE_SETUP) {
            mEnableMultiDecodeMode = enable;
        }
        return enable;
    }

    /**
     * Writes the count to the decoder options first and updates the local maximum only after that
     * succeeds; any parse, range or decoder failure returns 1 and keeps the previous local
     * maximum. Example: "3" sets MultiReadCount and mCountMaxForMultiDecode to 3, while "0" or
     * "abc" returns 1.
     */
    private int setBarCodesToReadForMultiDecode(String numStr) {
        if (mDecDecoder == null) {
            Log.e(TAG, "setBarCodesToReadForMultiDecode: mDecDecoder = null");
            return DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
        }
        int numInt = DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
        try {
            numInt = Integer.parseInt(numStr);
        } catch (NumberFormatException e) {
            Log.e(TAG,"setBarCodesToReadForMultiDecode: invalid numStr = " + numStr);
            return DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
        }
        if (numInt < 1) {
            Log.e(TAG,"setBarCodesToReadForMultiDecode: invalid numInt = " + numInt);
            return DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
        }
        DecodeOptions options = new DecodeOptions();
        try {
            mDecDecoder.getDecodeOptions(options);
        } catch (DecoderException e) {
            Log.e(TAG,"setBarCodesToReadForMultiDecode: getDecodeOptions() failed");
            return DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
        }
        options.MultiReadCount = numInt;
        try {
            mDecDecoder.setDecodeOptions(options);
        } catch (DecoderException e) {
            Log.e(TAG,"setBarCodesToReadForMultiDecode: setDecodeOptions() failed");
            return DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
        }
        synchronized (LOCK_FOR_MULTI_DECODE_SETUP) {
            mCountMaxForMultiDecode = numInt;
        }
        return numInt;
    }

    /**
     * Read by onMultiReadCallback on each barcode and by startScanInternal when clearing the queue
     * and when judging success.
     */
    private boolean setFullReadModeForMultiDecode(boolean enable) {
        synchronized (LOCK_FOR_MULTI_DECODE_SETUP) {
            mEnableFullReadModeForMultiDecode = enable;
        }
        return enable;
    }

    /**
     * Each step catches its own DecoderException, so one failing query or setting neither stops
     * the rest nor fails open. The image size read here is what saveLastImageIfNeeded relies on
     * later.
     */
    private void initOdmParamForOpen() {
        if (mDecDecoder == null) {
            Log.e(TAG, "initOdmParamForOpen: mDecDecoder = null");
            return;
        }
        try {
            mAPIRevision = mDecDecoder.getAPIRevision();
        } catch (DecoderException e) {
            Log.e(TAG,"initOdmParamForOpen: getAPIRevision() failed");
        }
        Log.i(TAG, "initOdmParamForOpen: API Rev = " + mAPIRevision);

        try {
            mDecoderRevision = mDecDecoder.getDecoderRevision();
        } catch (DecoderException e) {
            Log.e(TAG,"initOdmParamForOpen: getDecoderRevision() failed");
        }
        Log.i(TAG, "initOdmParamForOpen: Decoder Rev = " + mDecoderRevision);

        try {
            mControlLogicRevision = mDecDecoder.getControlLogicRevision();
        } catch (DecoderException e) {
            Log.e(TAG,"initOdmParamForOpen: getControlLogicRevision() failed");
        }
        Log.i(TAG, "initOdmParamForOpen: Control Logic Rev = " + mControlLogicRevision);

        try {
            mDecThreadsRevision = mDecDecoder.getDecThreadsRevision();
        } catch (DecoderException e) {
            Log.e(TAG,"initOdmParamForOpen: getDecThreadsRevision() failed");
        }
        Log.i(TAG, "initOdmParamForOpen: Dec Threads Rev = " + mDecThreadsRevision);

        try {
            mScanDriverRevision = mDecDecoder.getScanDriverRevision();
        } catch (DecoderException e) {
            Log.e(TAG,"initOdmParamForOpen: getScanDriverRevision() failed");
        }
        Log.i(TAG, "initOdmParamForOpen: Scan Driver Rev = " + mScanDriverRevision);

        try {
            mImageWidth = mDecDecoder.getImageWidth();
        } catch (DecoderException e) {
            Log.e(TAG,"initOdmParamForOpen: getImageWidth() failed");
        }
        Log.i(TAG, "initOdmParamForOpen: mImageWidth = " + mImageWidth);
        try {
            mImageHeight = mDecDecoder.getImageHeight();
        } catch (DecoderException e) {
            Log.e(TAG,"initOdmParamForOpen: getImageHeight() failed");
        }
        Log.i(TAG, "initOdmParamForOpen: mImageHeight = " + mImageHeight);

        // get/set exposure settings
        String exposureSettingsRawString =
                SystemProperties.get(PERSIST_EXPOSURE_SETTINGS_INT_ARRAY, null);
        if (!TextUtils.isEmpty(exposureSettingsRawString)) {
            Log.i(TAG,"initOdmParamForOpen: exposureSettingsRawString = "
                    + exposureSettingsRawString);
            // Example: "4, 130" gives {4, 130} after trimming; an empty or non-numeric entry
            // becomes -1, so "4,,130" gives {4, -1, 130}. String.split drops trailing empty
            // entries, so "4," gives {4}.
            String[] exposureSettingsRawSplitArray = exposureSettingsRawString.split(",");
            int length = exposureSettingsRawSplitArray.length;
            int[] exposureSettingsIntArray = new int[length];
            for (int i = 0; i < length; ++i) {
                String raw = exposureSettingsRawSplitArray[i];
                if (TextUtils.isEmpty(raw)) {
                    Log.e(TAG,"initOdmParamForOpen:invalid exposure settings , i = " + i);
                    exposureSettingsIntArray[i] = -1;
                } else {
                    try {
                        exposureSettingsIntArray[i] = Integer.parseInt(raw.trim());
                        Log.i(TAG,"initOdmParamForOpen: , exposureSettingsIntArray[" + i + "] = "
                                + exposureSettingsIntArray[i]);
                    } catch (NumberFormatException e) {
                        Log.e(TAG,"initOdmParamForOpen:invalid exposure settings , i = " + i);
                        exposureSettingsIntArray[i] = -1;
                    }
                }
            }
            try {
                mDecDecoder.setExposureSettings(exposureSettingsIntArray);
                Log.i(TAG, "set exposure settings success");
            } catch (DecoderException e) {
                Log.d(TAG, "set exposure settings failed"
                        + " , errorId = " + e.getErrorCode()
                        + " , DecoderException = " + e);
            }
        }
        int exposureMode =
                SystemProperties.getInt(PERSIST_EXPOSURE_MODE_INT_VALUE,
                        INVALID_EXPOSURE_MODE_INT_VALUE);
        if (exposureMode >= 0) {
            try {
                mDecDecoder.setExposureMode(exposureMode);
                Log.i(TAG, "set exposure mode success"
                        + " , exposureMode = " + exposureMode);
            } catch (DecoderException e) {
                Log.d(TAG, "set exposure mode failed"
                        + " , errorId = " + e.getErrorCode()
                        + " , DecoderException = " + e);
            }
        }
        // get/set DecodeOptions
        DecodeOptions options = new DecodeOptions();
        // When this read succeeds, the options are changed only where a property asks and then
        // written back, so the other option values keep what the decoder already had.
        try {
            mDecDecoder.getDecodeOptions(options);
        } catch (DecoderException e) {
            Log.e(TAG, "initOdmParamForOpen: getDecodeOptions() failed");
        }
        int decAttemptLimit =
                SystemProperties.getInt(PERSIST_DEC_ATTEMPT_LIMIT_INT_VALUE,
                        INVALID_DEC_ATTEMPT_LIMIT_INT_VALUE);
        if (decAttemptLimit > 0) {
            options.DecAttemptLimit = decAttemptLimit;
            Log.i(TAG, "initOdmParamForOpen: set options.DecAttemptLimit = "
                    + options.DecAttemptLimit);
        }
        int searchLimit =
                SystemProperties.getInt(PERSIST_SEARCH_LIMIT_INT_VALUE,
                        INVALID_SEARCH_LIMIT_INT_VALUE);
        if (searchLimit > 0) {
            options.SearchLimit = searchLimit;
            Log.i(TAG, "initOdmParamForOpen: set options.SearchLimit = "
                    + options.SearchLimit);
        }
        try {
            mDecDecoder.setDecodeOptions(options);
        } catch (DecoderException e) {
            Log.e(TAG,"initOdmParamForOpen: setDecodeOptions() failed");
        }
    }

    /**
     * Only error codes 2 and 6 restart the scanner: 2 delays the restart message by 1000 ms and 6
     * posts it at once, while 0 and every other code do nothing. No restart is possible before
     * open has created the Handler.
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
                delay = 1000;
                break;
            default:
                delay = 0;
                break;
        }
        if (needRestart) {
            Log.i(TAG, "restartScannerIfNeeded: needRestart, delay = " + delay);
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
    }

    /**
     * new Handler() binds to the Looper of the calling thread, so the first open must come from a
     * thread that has one, and restarts then run on that thread.
     */
    private void createHandlerIfNeeded() {
        if (mHandler != null) {
            return;
        }
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                Log.i(TAG, "handleMessage: msg.what = " + msg.what);
                switch (msg.what) {
                    case MSG_RESTART_SCANNER:
                        restartScannerForError();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Runs on the Handler thread. Without the kill option it closes, waits one second and reopens,
     * then tells the owner the scanner was reset so scanning can continue.
     */
    private void restartScannerForError() {
        if (NEED_KILL_APP_WHEN_RESTART_SCANNER) {
            Log.i(TAG, "restartScannerForError: scheduled to kill app");
            notifyScannerReset(ScanConstants.TYPE_KILL_WHOLE_APP);
        } else {
            close();
            OdmUtil.delayms(1000);
            open();
            notifyScannerReset(ScanConstants.TYPE_RESET_CONTINUE_SCAN);
        }
    }

    /**
     * Only when the dump property is set: fetches the last image from the decoder, requires
     * exactly mImageWidth times mImageHeight bytes, and writes it to external storage twice, as a
     * JPEG through an RGB_565 Bitmap and as a binary PGM. Example: a 640 by 480 image needs 307200
     * bytes. Files with the same name are replaced.
     */
    private void saveLastImageIfNeeded() {
        if (!FEATURE_DEBUG_RAW_IMAGE_DUMP) {
            return;
        }
        Log.d(TAG, "saveLastImageIfNeeded: start to dump");
        if (mDecDecoder == null) {
            Log.e(TAG, "saveLastImageIfNeeded: mDecDecoder null");
            return;
        }
        if (mImageWidth <= 0) {
            Log.e(TAG, "saveLastImageIfNeeded: invalid param"
                    + " , mImageWidth = " + mImageWidth);
            return;
        }
        if (mImageHeight <= 0) {
            Log.e(TAG, "saveLastImageIfNeeded: invalid param"
                    + " , mImageHeight = " + mImageHeight);
            return;
        }
        ImageAttributes attr = new ImageAttributes();
        byte[] rawDataBytes = new byte[mImageWidth * mImageHeight];
        try {
            byte[] buffer = mDecDecoder.getLastImage(attr);
            if (buffer == null || buffer.length <= 0) {
                Log.e(TAG, "saveLastImageIfNeeded: no image");
                return;
            }
            if (buffer.length != rawDataBytes.length) {
                Log.e(TAG, "saveLastImageIfNeeded: invalid length"
                        + " , buffer.length = " + buffer.length);
                return;
            }
            System.arraycopy(buffer, 0, rawDataBytes, 0, buffer.length);
        } catch (DecoderException e) {
            Log.e(TAG, "saveLastImageIfNeeded: fail to get image, e = " + e);
            return;
        }
        String countString = getStaticDumpCountString();
        Log.d(TAG, "saveLastImageIfNeeded: countString = " + countString);
        String dirPath = null;
        dirPath = Environment.getExternalStorageDirectory().getPath();
        Log.d(TAG, "saveLastImageIfNeeded: dirPath = " + dirPath);
        // The count suffix repeats once it wraps, so older dumps with the same number get
        // overwritten.
        String pgmFilePath = dirPath + "/" + "img" + countString + ".pgm";
        String jpgFilePath = dirPath + "/" + "img" + countString + ".jpg";
        FileOutputStream fos = null;
        // save jpg
        Bitmap bmp = Bitmap.createBitmap(
                mImageWidth, mImageHeight, Bitmap.Config.RGB_565);
        int[] pixels = new int[mImageWidth * mImageHeight * 2];
        for (int h = 0; h < mImageHeight; h++) {
            for (int w = 0; w < mImageWidth; w++) {
                int index = mImageWidth * h + w;
                pixels[index] = rawDataBytes[index] * 0x010101;
            }
        }
        bmp.setPixels(pixels, 0, mImageWidth,
                0, 0, mImageWidth, mImageHeight);
        File jpgFile = new File(jpgFilePath);
        if (jpgFile.exists()) {
            jpgFile.delete();
        }
        try {
            jpgFile.createNewFile();
            fos = new FileOutputStream(jpgFile);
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
                // do nothing
            }
        }
        if (bmp != null) {
            bmp.recycle();
            bmp = null;
        }
        // save pgm
        File pgmFile = new File(pgmFilePath);
        if (pgmFile.exists()) {
            pgmFile.delete();
        }
        try {
            pgmFile.createNewFile();
            fos = new FileOutputStream(pgmFile);
            // Binary graymap header with width, height and a maximum gray value of 255, matching
            // one unsigned byte per pixel; the raw bytes follow unchanged. Example: 640 by 480
            // gives "P5", "640 480", "255" on three lines.
            String headerString = String.format("P5\n%d %d\n255\n", mImageWidth, mImageHeight);
            byte[] headerBytes = headerString.getBytes();
            fos.write(headerBytes, 0, headerBytes.length);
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
                // do nothing
            }
        }
        rawDataBytes = null;
        Log.d(TAG, "saveLastImageIfNeeded: dump completed");
    }

    /**
     * Counts 1 to 100, then wraps to 0; formatted to at least two digits, so the names run 01 to
     * 99, then 100, 00, 01 and so on.
     */
    private static String getStaticDumpCountString() {
        sDumpCount++;
        if (sDumpCount > 100) {
            sDumpCount = 0;
        }
        return String.format("%02d", sDumpCount);
    }

    /**
     * Returns 0 when the mode is already set or reads back as requested after setting, and -1 when
     * the decoder is missing, any call fails or the read-back differs; nothing is written if the
     * mode is unchanged.
     */
    private int setOCRMode(int mode) {
        if (mDecDecoder == null) {
            Log.e(TAG,"setOCRMode: mDecDecoder = null");
            return -1;
        }
        int previousMode = 0;
        try {
            previousMode = mDecDecoder.getOCRMode();
        } catch (DecoderException e) {
            Log.e(TAG,"setOCRMode: getOCRMode() failed");
            return -1;
        }
        Log.i(TAG, "setOCRMode: before set"
                + " , previousMode = " + previousMode);
        if (mode == previousMode) {
            Log.i(TAG,"setOCRMode: no need to set mode");
            return 0;
        }
        try {
            mDecDecoder.setOCRMode(mode);
        } catch (DecoderException e) {
            Log.e(TAG,"setOCRMode: setOCRMode() failed");
            return -1;
        }
        int currentMode = 0;
        try {
            currentMode = mDecDecoder.getOCRMode();
        } catch (DecoderException e) {
            Log.e(TAG,"setOCRMode: getOCRMode() failed");
            return -1;
        }
        Log.i(TAG, "setOCRMode: after set"
                + " , currentMode = " + currentMode);
        if (mode == currentMode) {
            return 0;
        }
        return -1;
    }

    // mask for user template
    private static final int SC_OCR_TEMPLATES_MASK_USER = 0x1; // bit0
    // Mask for passport
    private static final int SC_OCR_TEMPLATES_MASK_PASSPORT = 0x2; // bit1
    // Mask for ISBN (International Standard Book Number)
    private static final int SC_OCR_TEMPLATES_MASK_ISBN = 0x4; // bit2
    // Mask for Price Field
    private static final int SC_OCR_TEMPLATES_MASK_PRICE_FIELD = 0x8; // bit3
    private static final int SC_OCR_TEMPLATES_MASK_MICRE13B = 0x10; // bit4
    /**
     * Maps an OCR index to its template bit, then sets (value non-zero) or clears (value 0) only
     * that bit in the decoder's current template set and verifies by reading back. Example:
     * current 0x3 with the passport index -102 and value 0 gives 0x1. Returns 0 on a matching
     * read-back, otherwise -1.
     */
    private int setOCRTemplateMask(int odmIndex, int value) {
        if (mDecDecoder == null) {
            Log.e(TAG,"setOCRTemplateMask: mDecDecoder = null");
            return -1;
        }
        int vendorMask = 0;
        switch (odmIndex) {
            case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_USER:
                vendorMask = SC_OCR_TEMPLATES_MASK_USER;
                break;
            case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_PASSPORT:
                vendorMask = SC_OCR_TEMPLATES_MASK_PASSPORT;
                break;
            case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_ISBN:
                vendorMask = SC_OCR_TEMPLATES_MASK_ISBN;
                break;
            case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_PRICE_FIELD:
                vendorMask = SC_OCR_TEMPLATES_MASK_PRICE_FIELD;
                break;
            case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_MICRE13B:
                vendorMask = SC_OCR_TEMPLATES_MASK_MICRE13B;
                break;
            default:
                break;
        }
        // An index without a bit leaves vendorMask at 0 and is rejected before anything is read or
        // written.
        if (vendorMask <= 0) {
            Log.e(TAG,"setOCRTemplateMask: invalid odmIndex"
                    + " , odmIndex = " + odmIndex);
            return -1;
        }
        int previousTemplates = 0;
        try {
            previousTemplates = mDecDecoder.getOCRTemplates();
        } catch (DecoderException e) {
            Log.e(TAG,"setOCRTemplateMask: getOCRTemplates() failed");
            return -1;
        }
        Log.i(TAG, "setOCRTemplateMask: before set"
                + " , previousTemplates = " + previousTemplates);
        int targetTemplates = (value == 0)
                ? (previousTemplates & (~vendorMask))
                : (previousTemplates | vendorMask);
        try {
            mDecDecoder.setOCRTemplates(targetTemplates);
        } catch (DecoderException e) {
            Log.e(TAG,"setOCRTemplateMask: setOCRTemplates() failed");
            return -1;
        }
        int currentTemplates = 0;
        try {
            currentTemplates = mDecDecoder.getOCRTemplates();
        } catch (DecoderException e) {
            Log.e(TAG,"setOCRTemplateMask: getOCRTemplates() failed");
            return -1;
        }
        Log.i(TAG, "setOCRTemplateMask: after set"
                + " , currentTemplates = " + currentTemplates);
        if (targetTemplates == currentTemplates) {
            return 0;
        }
        return -1;
    }

    // example of value
    // 66,79,68,89
    private int setOCRUserTemplate(String value) {
        // Each comma-separated decimal becomes one byte, so every entry must fit the
        // Byte.parseByte range of -128 to 127; the whole array is sent in one call, and 0 means
        // the decoder accepted it.
        if (mDecDecoder == null) {
            Log.e(TAG,"setOCRUserTemplate: mDecDecoder = null");
            return -1;
        }
        if (TextUtils.isEmpty(value)) {
            Log.e(TAG,"setOCRUserTemplate: value empty");
            return -1;
        }

        String[] separated = value.split(",");
        byte[] byteArray = new byte[separated.length];
        for (int i = 0; i< separated.length; ++i) {
            byteArray[i] = Byte.parseByte(separated[i]);
            Log.d(TAG, "setOCRUserTemplate: byteArray[" + i + "] = " + byteArray[i]);
        }
        try {
            mDecDecoder.setOCRUserTemplate(byteArray);
        } catch (DecoderException e) {
            Log.e(TAG,"setOCRUserTemplate: setOCRUserTemplate() failed");
            return -1;
        }
        Log.i(TAG, "setOCRUserTemplate: success");
        return 0;
    }

    /**
     * Reads the current percentage from a system property; a missing value lets the scan go ahead.
     * The fatal threshold is tested before the warning one. Example: warning 15 and fatal 5 with 4
     * percent blocks the scan and reports TYPE_BATTERY_LOW_FATAL, 10 percent reports
     * TYPE_BATTERY_LOW_WARNING but still scans, and 20 percent passes silently.
     */
    private boolean checkBatteryPct() {
        int currentBatteryPct =
                SystemProperties.getInt("sys.scanservice.battery.pct", -1);
        if (currentBatteryPct < 0) {
            Log.w(TAG, "checkBatteryPct: no battery pct data, skip");
            return true;
        }
        if (BATTERY_PCT_THR_FATAL >= 0 || BATTERY_PCT_THR_WARNING >= 0) {
            if (currentBatteryPct <= BATTERY_PCT_THR_FATAL) {
                Log.e(TAG,"checkBatteryPct: battery pct low (fatal)");
                notifyScannerReset(ScanConstants.TYPE_BATTERY_LOW_FATAL);
                return false;
            } else if (currentBatteryPct <= BATTERY_PCT_THR_WARNING) {
                Log.w(TAG,"checkBatteryPct: battery pct low (warning)");
                notifyScannerReset(ScanConstants.TYPE_BATTERY_LOW_WARNING);
                return true;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Coding format indexes 0 to 7 and their setting names; getCodingFormatIndex and
     * getCodingFormatString convert between the two.
     */
    public static final int CODING_FORMAT_UNICODE = 0;
    public static final int CODING_FORMAT_GBK = 1;
    public static final int CODING_FORMAT_GB2312 = 2;
    public static final int CODING_FORMAT_SJIS = 3;
    public static final int CODING_FORMAT_EUC_JP = 4;
    public static final int CODING_FORMAT_UTF8 = 5;
    public static final int CODING_FORMAT_ISO8859_1 = 6;
    public static final int CODING_FORMAT_AUTO_GUESS = 7;
    public static final int CODING_FORMAT_INDEX_MIN = 0;
    public static final int CODING_FORMAT_INDEX_MAX = 7;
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
     * Starts at CODING_FORMAT_UNICODE and only ever holds one of the eight accepted indexes,
     * because setCodingFormat is the only place that assigns it and rejects the rest.
     */
    private int mCodingFormat = CODING_FORMAT_UNICODE;

    /**
     * Stores the index and returns 0 when it is one of the eight formats, otherwise returns -1 and
     * keeps the current format.
     */
    public int setCodingFormat(int codingFormat) {
        if (codingFormat == CODING_FORMAT_UNICODE
                || codingFormat == CODING_FORMAT_GBK
                || codingFormat == CODING_FORMAT_GB2312
                || codingFormat == CODING_FORMAT_SJIS
                || codingFormat == CODING_FORMAT_EUC_JP
                || codingFormat == CODING_FORMAT_UTF8
                || codingFormat == CODING_FORMAT_ISO8859_1
                || codingFormat == CODING_FORMAT_AUTO_GUESS) {
            mCodingFormat = codingFormat;
            return 0;
        }
        Log.e(TAG,"setCodingFormat: unknown index = " + codingFormat);
        return -1;
    }

    /**
     * An unknown name maps to -1, which the int version rejects, so the stored format stays as it
     * was.
     */
    public int setCodingFormat(String format) {
        int index = getCodingFormatIndex(format);
        return setCodingFormat(index);
    }

    /**
     * Exact, case-sensitive match on the lower-case names; null or any other string gives
     * CODING_FORMAT_INDEX_INVALID.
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
     * Inverse of getCodingFormatIndex; returns null for any index outside 0 to 7.
     */
    public String getCodingFormatString(int index) {
        if (index == CODING_FORMAT_UNICODE
                || index == CODING_FORMAT_GBK
                || index == CODING_FORMAT_GB2312
                || index == CODING_FORMAT_SJIS
                || index == CODING_FORMAT_EUC_JP
                || index == CODING_FORMAT_UTF8
                || index == CODING_FORMAT_ISO8859_1
                || index == CODING_FORMAT_AUTO_GUESS) {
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
     * Unicode and auto guess both use the platform default charset. The other formats pass the
     * setting name to new String as the charset name and fall back to the default charset if the
     * runtime does not support that name; if no name is found the result is the empty string.
     */
    private String decodeByteToString(byte[] data) {
        String str = "";
        String format = getCodingFormatString(mCodingFormat);
        if (mCodingFormat == CODING_FORMAT_UNICODE) {
            str = new String(data);
        } else if (mCodingFormat == CODING_FORMAT_AUTO_GUESS) {
            // auto guess format mode is NOT supported now
            Log.e(TAG, "decodeByteToString: auto guess format mode is NOT supported now");
            str = new String(data);
        } else if (format != null) {
            try {
                str = new String(data, format);
            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, "decodeByteToString: unsupported format"
                        + " , format = " + format
                        + " . Try default instead.");
                str = new String(data);
            }
        } else {
            Log.e(TAG, "decodeByteToString: unknown error"
                    + " , mCodingFormat = " + mCodingFormat);
        }
        return str;
    }
}
