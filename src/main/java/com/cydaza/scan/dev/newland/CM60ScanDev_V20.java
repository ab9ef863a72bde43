/*
 * Drives a software barcode decode engine as one scanner device behind the BaseScanDev interface.
 * Construction clears and copies decoder files on storage, then initializes the engine and leaves
 * it closed. open() creates a Handler, retries init if needed and opens the engine; startScan()
 * arms a timeout message before starting a decode. Engine results arrive in onScanningCallback and
 * are posted to that Handler, which stops decoding and reports success, while the timeout message
 * reports a timeout and stopScan() reports a cancel. Three volatile flags track init, open and
 * decoding state; the synchronized internal methods set them and the public methods read them.
 */
package com.cydaza.scan.dev.newland;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dawn.decoderapijni.EngineCode;
import com.dawn.decoderapijni.SoftEngine;
import com.cydaza.scan.Log;
import com.cydaza.scan.ScanConstants;
import com.cydaza.scan.dev.BaseScanDev;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CM60ScanDev_V20 extends BaseScanDev implements SoftEngine.ScanningCallback {
    public static final String CM60_EXIST = "/dev/CM60";

    // 强制开启 debug 日志
    public static final String PROP_FORCE_DEBUG = "persist.sys.cm60.force.debug";

    private static final String TAG = "CM60ScanDev_V20";
    private SoftEngine mSoftEngine;
    /**
     * Decode timeout in milliseconds, 5000 by default. It is written by updateScannerParam and
     * read only when a scan starts, so a change applies from the next scan.
     */
    private volatile int mDecodeTimeout = 5000;

    /**
     * Created lazily by open(), so scan results that arrive before the first open() are dropped by
     * onScanningCallback.
     */
    private Handler mHandler = null;
    private static final int MSG_SEND_SCAN_RESULT = 0;
    private static final int MSG_SCAN_TIMEOUT = 1;

    /**
     * These flags are volatile because unsynchronized methods such as isOpened(), close() and
     * stopScan() read them outside the synchronized internal methods that write them.
     */
    private volatile boolean mInitSuccess = false;
    private volatile boolean mScanEnable = false;
    private volatile boolean mIsDecoding = false;

    // NOTE: 只在同步方法 initInternal() 中赋值
    private List<EngineCode> mEngineCodeList;
    /**
     * Maps a barcode index to its engine code. setDoubleStringParameter resolves its first
     * argument here. initInternal replaces it on every call, before the engine init, so after
     * construction it is never null; it stays empty when init fails.
     */
    private SparseArray<EngineCode> mEngineCodeSparseArray;

    private NewlandScanMediator mMediator;

    // for copy vendor file
    private static final String SDCARD_CACHE_DIR_PATH = "/sdcard/newland/cache/";
    private static final String SDCARD_CACHE_DB_FILE_NAME = "Decode.db";
    private static final String SDCARD_CACHE_DB_FILE_PATH = SDCARD_CACHE_DIR_PATH + SDCARD_CACHE_DB_FILE_NAME;
    private static final String SDCARD_CACHE_CONFIG_FILE_NAME = "CONFIG.xml";
    private static final String SDCARD_CACHE_CONFIG_FILE_PATH = SDCARD_CACHE_DIR_PATH + SDCARD_CACHE_CONFIG_FILE_NAME;

    private static final String REAL_CACHE_DIR_PATH = "/cache/";
    private static final String REAL_CACHE_DB_FILE_NAME = "Decode.db";
    private static final String REAL_CACHE_DB_FILE_PATH = REAL_CACHE_DIR_PATH + REAL_CACHE_DB_FILE_NAME;
    private static final String REAL_CACHE_CONFIG_FILE_NAME = "CONFIG.xml";
    private static final String REAL_CACHE_CONFIG_FILE_PATH = REAL_CACHE_DIR_PATH + REAL_CACHE_CONFIG_FILE_NAME;

    /**
     * Source and destination of the database copy and the XML unzip done by copyVendorFiles.
     */
    private static final String COPY_DB_SRC_DIR_PATH = "/system/etc/newland/";
    private static final String COPY_DB_SRC_FILE_NAME = "Decode.db";
    private static final String COPY_DB_SRC_FILE_PATH = COPY_DB_SRC_DIR_PATH + COPY_DB_SRC_FILE_NAME;
    private static final String COPY_DB_DST_DIR_PATH = "/sdcard/newland/usr/db/";
    private static final String COPY_DB_DST_FILE_NAME = "Decode.db";
    private static final String COPY_DB_DST_FILE_PATH = COPY_DB_DST_DIR_PATH + COPY_DB_DST_FILE_NAME;

    private static final String UNZIP_XML_SRC_DIR_PATH = "/system/etc/newland/";
    private static final String UNZIP_XML_SRC_FILE_NAME = "newland_scan_xml.zip";
    private static final String UNZIP_XML_SRC_FILE_PATH = UNZIP_XML_SRC_DIR_PATH + UNZIP_XML_SRC_FILE_NAME;
    private static final String UNZIP_XML_DST_DIR_PATH = "/sdcard/newland/usr/xml/";

    // for delay start
    private static final int DELAY_START_DECODE_TIME = 500;

    // for set params
    private static final String CM60_XML_MARKING = "cm60";
    private static final String XML_DIVIDER = "_";
    private static final String XML_SUFFIX = ".xml";
    private static final String[] SYMB_PARAM_FOR_XML = {
            "code128",
            "ean128",
            "aim128",
            "ean8",
            "ean13",
            "upce",
            "upca",
            "interleaved25",
            "itf6",
            "itf14",
            "deutshe14",
            "deutshe12",
            "coop25",
            "matrix25",
            "industrial25",
            "standard25",
            "code39",
            "codabar",
            "code93",
            "code11",
            "plessey",
            "msi",
            "setting_1d",
            "setting_2d"
    };
    /**
     * Built by passing each symbology name above to getfullNameList with the prefix "cm60_" and
     * the suffix ".xml", using the same marking that getXmlMarking() returns.
     */
    private static final String[] CM60_SYMB_PARAM_XML_LIST = ScanConstants.getfullNameList(SYMB_PARAM_FOR_XML, CM60_XML_MARKING + XML_DIVIDER, XML_SUFFIX);

    // interface

    public CM60ScanDev_V20(Context context) {
        super(context);
        // The constructor does file I/O and engine init at once through initInternal, but it does
        // not create the Handler. That waits for open().
        mSoftEngine = SoftEngine.getInstanceForBw(context);
        mMediator = new NewlandScanMediator(context);
        initInternal();
    }

    @Override
    public void onScanningCallback(int eventCode, int param1, byte[] bytesResult, int length) {
        // eventCode and param1 are only logged. The length and bytes travel to the Handler's
        // thread as arg2 and obj of one message, which the mediator parses there.
        Log.d(TAG, "onScanningCallback: eventCode = " + eventCode
                + " , param1 = " + param1 + " , length = " + length);

        if (mHandler == null) {
            Log.e(TAG, "onScanningCallback: mHandler = null");
            return;
        }

        // arg1 is fixed at 0. arg2 carries the result length, so the parser can tell how many
        // bytes of the array are valid.
        final Message msg = Message.obtain(mHandler, MSG_SEND_SCAN_RESULT, 0, length, bytesResult);
        mHandler.sendMessage(msg);
    }

    @Override
    public boolean isOpened() {
        return mScanEnable;
    }

    @Override
    public void onOpened() {}

    @Override
    public boolean open() {
        createHandlerIfNeeded();
        // Init can fail at construction, or be undone by a deinit in close(). In either case the
        // whole init sequence runs again here before opening.
        if (!mInitSuccess) {
            Log.i(TAG, "open: retry init");
            initInternal();
        }
        if (!mInitSuccess) {
            Log.e(TAG, "open: failed to retry init");
            return false;
        }
        return openInternal();
    }

    @Override
    public boolean close() {
        // Decoding is stopped before the engine closes. This path sends no cancel notice, unlike
        // stopScan().
        if (mIsDecoding) {
            Log.i(TAG, "close: stopScan first");
            stopScanInternal();
        }
        boolean ret = closeInternal();
        // If this property is unset it reads as 0, and close() then deinits the engine.
        // mInitSuccess becomes false, so the next open() re-runs file cleanup, copying and engine
        // init. Any nonzero value keeps the engine initialized between close() and open().
        int config = SystemProperties.getInt("persist.sys.customer.config",0);
        if (config == 0) {
            Log.i(TAG, "close: need deinit");
            deinitInternal();
        }
        return ret;
    }

    @Override
    public void sleep() {
        // Sleep and wake reuse close() and open(), so with the config property at 0 each wake
        // re-initializes the engine.
        close();
    }

    @Override
    public void wakeUp() {
        open();
    }

    @Override
    public void startScan() {
        // The boolean result is discarded. A scan that is refused because the device is closed or
        // already decoding produces no callback.
        startScanInternal();
    }

    @Override
    public void stopScan() {
        // The flag is captured first because stopScanInternal clears it on success. A cancel is
        // reported only if a decode was running, so stopping an idle scanner notifies nothing.
        final boolean isDecodingBeforeStop = mIsDecoding;
        stopScanInternal();
        if (isDecodingBeforeStop) {
            notifyScanComplete(ScanConstants.DECODE_STATUS_CANCELED, 0, null, null);
        }
    }

    @Override
    public int getScannerModel() {
        return ScanConstants.SCANNER_CM60;
    }

    @Override
    public void updateScannerParam(String key, String sValue, boolean bValue) {
        Log.d(TAG, "updateScannerParam: key = " + key + " , sValue = " + sValue + " , bValue = " + bValue);
        switch (key) {
            case "key_scan_timeout":
                if (!TextUtils.isEmpty(sValue)) {
                    // The value is in tenths of a second. For example, "50" gives 100 * 50 = 5000
                    // ms. A non-numeric string makes Integer.parseInt throw NumberFormatException.
                    mDecodeTimeout = 100 * Integer.parseInt(sValue);
                }
                break;
            case "key_coding_format":
                mMediator.setCodingFormat(sValue);
                break;
            default:
                break;
        }
    }

    @Override
    public int setDoubleStringParameter(int paramNum1, int paramNum2, String paramVal) {
        Log.d(TAG, "setDoubleStringParameter: params"
                + " , paramNum1 = " + paramNum1
                + " , paramNum2 = " + paramNum2
                + " , paramVal = " + paramVal);
        if (mSoftEngine == null) {
            Log.e(TAG, "setDoubleStringParameter: mSoftEngine = null");
            return -1;
        }

        // paramNum1 is a barcode index resolved through the sparse array the mediator filled
        // during init. paramNum2 is a detail-parameter index resolved by the mediator. Each failed
        // lookup returns -1 before the engine is called.
        final int barcodeIndex = paramNum1;
        final EngineCode engineCode = mEngineCodeSparseArray.get(barcodeIndex);
        if (engineCode == null) {
            Log.e(TAG, "setDoubleStringParameter: invalid index , barcodeIndex = " + barcodeIndex);
            return -1;
        }

        final String barcodeName = engineCode.getName();

        final int detailParamIndex = paramNum2;
        final String detailParamName = mMediator.getBarcodeDetailParamName(detailParamIndex);
        if (detailParamName == null) {
            Log.e(TAG, "setDoubleStringParameter: invalid index , detailParamIndex = " + detailParamIndex);
            return -1;
        }

        // Only a null check is made on this data. The engine receives the barcode name, the detail
        // name and paramVal.
        final String detailParamData = mMediator.getBarcodeDetailParamData(engineCode, detailParamName, detailParamIndex);
        if (detailParamData == null) {
            Log.e(TAG, "setDoubleStringParameter: not supported , detailParamName = " + detailParamName);
            return -1;
        }

        Log.d(TAG, "setDoubleStringParameter: data"
                + " , barcodeName = " + barcodeName
                + " , detailParamName = " + detailParamName
                + " , paramVal = " + paramVal);
        // Once the names resolve, the engine's answer to ScanSet is returned (0 on success).
        final int setRet = mSoftEngine.ScanSet(barcodeName, detailParamName, paramVal);
        Log.i(TAG, "setDoubleStringParameter: setRet = " + setRet);
        return setRet;
    }

    @Override
    public int setDoubleParameter(int paramNum1, int paramNum2, int paramVal) {
        // The integer is passed on as its decimal string, for example 3 becomes "3".
        return setDoubleStringParameter(paramNum1, paramNum2, paramVal + "");
    }

    @Override
    public int getDelayStartDecodeTime() {
        return DELAY_START_DECODE_TIME;
    }

    @Override
    public String getXmlMarking() {
        return CM60_XML_MARKING;
    }

    @Override
    public String[] getSymbologyParamsXmlList() {
        return CM60_SYMB_PARAM_XML_LIST;
    }

    @Override
    public void sendFactoryResetCmd() {
        Log.d(TAG, "sendFactoryResetCmd: do nothing");
    }

    // internal

    private synchronized void initInternal() {
        Log.i(TAG, "initInternal");

        // New collections are made on every call, so a re-init never keeps entries from an earlier
        // init.
        mEngineCodeList = new ArrayList(100);
        mEngineCodeSparseArray = new SparseArray(100);

        // clear cache files first
        Log.i(TAG, "clearCacheFiles()... ");
        final boolean clearSuccess = clearCacheFiles();
        Log.i(TAG, "clearCacheFiles(), clearSuccess = " + clearSuccess);

        Log.i(TAG, "copyVendorFiles()... ");
        final boolean copySuccess = copyVendorFiles();
        Log.i(TAG, "copyVendorFiles(), copySuccess = " + copySuccess);

        Log.i(TAG, "initSoftEngine()... ");
        mInitSuccess = mSoftEngine.initSoftEngine();
        Log.i(TAG, "initSoftEngine(), mInitSuccess = " + mInitSuccess);

        if (!mInitSuccess) {
            Log.e(TAG, "initInternal: initSoftEngine() failed");
            return;
        }

        mSoftEngine.setScanningCallback(this);

        Log.i(TAG, "mMediator.initScanParam() start");
        mMediator.initScanParam(mSoftEngine, mEngineCodeList, mEngineCodeSparseArray);
        Log.i(TAG, "mMediator.initScanParam() end");
        Log.i(TAG, "after init, closeInternal() start");
        closeInternal(); // ensure close

        Log.i(TAG, "after init, closeInternal() end");
    }

    private synchronized void deinitInternal() {
        Log.i(TAG, "deinitInternal");
        final boolean deinitSuccess = mSoftEngine.Deinit();
        Log.i(TAG, "deinitSuccess = " + deinitSuccess);
        // Cleared whatever Deinit returns, so the next open() always re-runs initInternal.
        mInitSuccess = false;
    }

    private synchronized boolean openInternal() {
        Log.i(TAG, "openInternal");
        final boolean openSuccess = mSoftEngine.Open();
        Log.i(TAG, "openSuccess = " + openSuccess);
        // A failed open leaves mScanEnable unchanged.
        if (openSuccess) {
            mScanEnable = true;
        }
        return openSuccess;
    }

    private synchronized boolean closeInternal() {
        Log.i(TAG, "closeInternal");
        final boolean closeSuccess = mSoftEngine.Close();
        Log.i(TAG, "closeSuccess = " + closeSuccess);
        // Cleared even when Close fails, so isOpened() reports closed after any close attempt.
        mScanEnable = false;
        return closeSuccess;
    }

    private synchronized boolean startScanInternal() {
        Log.i(TAG, "startScanInternal");
        if (!mScanEnable) {
            Log.w(TAG, "scan not open, mScanEnable = " + mScanEnable);
            return false;
        }

        if (mIsDecoding) {
            Log.i(TAG, "decoding, please wait");
            return false;
        }

        // The ready notice is sent before the engine starts decoding, and it is still sent if
        // StartDecode then fails.
        notifyScanStartReady();

        if (mHandler != null) {
            // Any pending timeout is removed first, so at most one timeout message is queued. Its
            // delay is the timeout value current at this moment.
            mHandler.removeMessages(MSG_SCAN_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, mDecodeTimeout);
        } else {
            Log.e(TAG, "mHandler = null");
        }

        Log.i(TAG, "mSoftEngine.StartDecode()...");
        final boolean startScanSuccess = mSoftEngine.StartDecode();
        Log.i(TAG, "startScanSuccess = " + startScanSuccess);
        if (startScanSuccess) {
            mIsDecoding = true;
        }

        return startScanSuccess;
    }

    private synchronized boolean stopScanInternal() {
        Log.i(TAG, "stopScanInternal");
        // The pending timeout is removed whatever StopDecode returns. mIsDecoding is cleared only
        // when the stop succeeds.
        final boolean stopScanSuccess = mSoftEngine.StopDecode();
        Log.i(TAG, "stopScanSuccess = " + stopScanSuccess);

        if (mHandler != null) {
            mHandler.removeMessages(MSG_SCAN_TIMEOUT);
        } else {
            Log.e(TAG, "mHandler = null");
        }

        if (stopScanSuccess) {
            mIsDecoding = false;
        }

        return stopScanSuccess;
    }

    private void createHandlerIfNeeded() {
        if (mHandler != null) {
            return;
        }
        // The no-argument Handler binds to the Looper of the thread that first calls open(), so
        // messages are handled on that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "handleMessage: msg.what = " + msg.what);

                switch (msg.what) {
                    case MSG_SEND_SCAN_RESULT: {
                        Log.i(TAG, "MSG_SEND_SCAN_RESULT");
                        // Stopping here also removes the pending timeout message, so a decoded
                        // result is not followed by a timeout report.
                        stopScanInternal();

                        final NewlandScanResult scanResult = mMediator.parseScanResult(msg);

                        final String textResult = scanResult.getTextResult();
                        final byte[] byteResult = scanResult.getByteResult();
                        notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, 0, textResult, byteResult);
                    }
                    break;

                    case MSG_SCAN_TIMEOUT: {
                        Log.i(TAG, "MSG_SCAN_TIMEOUT");
                        // Decoding is stopped before reporting, so the engine is idle and
                        // mIsDecoding is cleared (if StopDecode succeeds) when listeners receive
                        // the timeout.
                        stopScanInternal();
                        notifyScanComplete(ScanConstants.DECODE_STATUS_TIMEOUT, 0, null, null);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Deletes the database and config files under the sdcard cache directory and under /cache,
     * where they exist. Each delete result is ignored and the method returns true in every case.
     */
    private boolean clearCacheFiles() {
        // /sdcard/newland/cache/Decode.db
        File sdcardCacheDbFile = new File(SDCARD_CACHE_DB_FILE_PATH);
        if (sdcardCacheDbFile.exists()) {
            sdcardCacheDbFile.delete();
        }

        // /sdcard/newland/cache/CONFIG.xml
        File sdcardCacheConfigFile = new File(SDCARD_CACHE_CONFIG_FILE_PATH);
        if (sdcardCacheConfigFile.exists()) {
            sdcardCacheConfigFile.delete();
        }

        // /cache/Decode.db
        File realCacheDbFile = new File(REAL_CACHE_DB_FILE_PATH);
        if (realCacheDbFile.exists()) {
            realCacheDbFile.delete();
        }

        // /cache/CONFIG.xml
        File realCacheConfigFile = new File(REAL_CACHE_CONFIG_FILE_PATH);
        if (realCacheConfigFile.exists()) {
            realCacheConfigFile.delete();
        }

        return true;
    }

    /**
     * Ensures the sdcard cache directory exists, copies the system database into the usr/db
     * directory, then unzips the system XML archive into usr/xml. A failed copy returns false at
     * once and skips the unzip.
     */
    private boolean copyVendorFiles() {
        File sdcardCacheDirFile = new File(SDCARD_CACHE_DIR_PATH);
        if (!sdcardCacheDirFile.exists()) {
            sdcardCacheDirFile.mkdirs();
        }

        // /sdcard/newland/usr/db/Decode.db
        File dbDstDirFile = new File(COPY_DB_DST_DIR_PATH);
        if (!dbDstDirFile.exists()) {
            dbDstDirFile.mkdirs();
        }
        final boolean copyDbSucces = NewlandScanUtil.copyFile(COPY_DB_SRC_FILE_PATH, COPY_DB_DST_FILE_PATH);
        if (!copyDbSucces) {
            Log.e(TAG, "copyVendorFiles: failed to copy db");
            return false;
        }

        // /sdcard/newland/usr/xml/
        File xmlDstDirFile = new File(UNZIP_XML_DST_DIR_PATH);
        if (!xmlDstDirFile.exists()) {
            xmlDstDirFile.mkdirs();
        }
        final boolean unzipXmlSuccess = NewlandScanUtil.unzip(UNZIP_XML_SRC_FILE_PATH, UNZIP_XML_DST_DIR_PATH);
        if (!unzipXmlSuccess) {
            Log.e(TAG, "copyVendorFiles: failed to unzip for xml");
            return false;
        }
        return true;
    }
}
