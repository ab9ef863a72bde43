/*
 * Drives a barcode scan engine through the SoftEngine decoder library and adapts it to the
 * BaseScanDev lifecycle of open, scan, stop and close. The constructor runs initInternal. It
 * deletes leftover Decode.db and CONFIG.xml files, copies the vendor database and unzips XML
 * settings onto the sdcard, and initializes the engine. It then registers this object as the
 * scanning callback, has NewlandScanMediator fill the symbology collections, and leaves the engine
 * closed. open() retries init if needed and opens the engine, and startScan arms a timeout message
 * and starts decoding. Engine results are posted to a Handler, which stops decoding and reports
 * success or timeout through notifyScanComplete.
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

/**
 * 二代新大陆扫描头
 */

public class CM30ScanDev_V20 extends BaseScanDev implements SoftEngine.ScanningCallback {

    private static final String TAG = "CM30ScanDev_V20";

    public static final String CM30_EXIST = "/dev/CM30";
    public static final String PROP_FORCE_DEBUG = "persist.sys.cm30.force.debug";

    /**
     * The Decode.db and CONFIG.xml files under this folder and under the real cache folder below
     * are deleted on every init by clearCacheFiles.
     */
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
     * The vendor decode database is copied from the system partition into the sdcard user db
     * folder on every init.
     */
    private static final String COPY_DB_SRC_DIR_PATH = "/system/etc/newland/";
    private static final String COPY_DB_SRC_FILE_NAME = "Decode.db";
    private static final String COPY_DB_SRC_FILE_PATH = COPY_DB_SRC_DIR_PATH + COPY_DB_SRC_FILE_NAME;

    private static final String COPY_DB_DST_DIR_PATH = "/sdcard/newland/usr/db/";
    private static final String COPY_DB_DST_FILE_NAME = "Decode.db";
    private static final String COPY_DB_DST_FILE_PATH = COPY_DB_DST_DIR_PATH + COPY_DB_DST_FILE_NAME;

    /**
     * This zip of XML settings is unpacked into the sdcard user xml folder on every init.
     */
    private static final String UNZIP_XML_SRC_DIR_PATH = "/system/etc/newland/";
    private static final String UNZIP_XML_SRC_FILE_NAME = "newland_scan_xml.zip";
    private static final String UNZIP_XML_SRC_FILE_PATH = UNZIP_XML_SRC_DIR_PATH + UNZIP_XML_SRC_FILE_NAME;

    private static final String UNZIP_XML_DST_DIR_PATH = "/sdcard/newland/usr/xml/";

    /**
     * Only reported to callers through getDelayStartDecodeTime; nothing in this class waits on it.
     */
    private static final int DELAY_START_DECODE_TIME = 500;

    private static final String CM30_XML_MARKING = "cm30";
    private static final String XML_DIVIDER = "_";
    private static final String XML_SUFFIX = ".xml";

    private static final String[] SYMB_PARAM_FOR_XML = {"code128", "ean128", "aim128", "ean8",
            "ean13", "upce", "upca", "interleaved25", "itf6", "itf14", "deutshe14", "deutshe12",
            "coop25", "matrix25", "industrial25", "standard25", "code39", "codabar", "code93",
            "code11", "plessey", "msi", "setting_1d", "setting_2d"};

    /**
     * Built by passing the prefix "cm30_" and the suffix ".xml" with each name of
     * SYMB_PARAM_FOR_XML; returned by getSymbologyParamsXmlList.
     */
    private static final String[] CM30_SYMB_PARAM_XML_LIST = ScanConstants.getfullNameList(SYMB_PARAM_FOR_XML, CM30_XML_MARKING + XML_DIVIDER, XML_SUFFIX);

    private SoftEngine mSoftEngine;
    private NewlandScanMediator mMediator;

    private static final int MSG_SEND_SCAN_RESULT = 0;
    private static final int MSG_SCAN_TIMEOUT = 1;
    /**
     * Created lazily by open(), so it stays null until the first open and engine callbacks
     * arriving before then are dropped.
     */
    private Handler mHandler = null;

    /**
     * Used in milliseconds as the delay of the timeout message; updateScannerParam stores 100
     * times its value, so "50" gives 5000 ms.
     */
    private volatile int mDecodeTimeout = 5000;

    /**
     * The flags are read and written from the callback, handler and caller threads, hence
     * volatile. mScanEnable becomes true only after a successful Open and false after any Close.
     * mIsDecoding changes only when StartDecode or StopDecode succeeds.
     */
    private volatile boolean mInitSuccess = false;
    private volatile boolean mScanEnable = false;
    private volatile boolean mIsDecoding = false;

    /**
     * Both are recreated and filled by the mediator on each init. The sparse array is keyed by
     * barcode index for setDoubleStringParameter.
     */
    private List<EngineCode> mEngineCodeList;
    private SparseArray<EngineCode> mEngineCodeSparseArray;


    public CM30ScanDev_V20(Context context) {
        super(context);
        // The engine must exist before initInternal, which initializes it, so the constructor
        // performs file copying and engine init on the constructing thread.
        mSoftEngine = SoftEngine.getInstanceForBw(context);
        mMediator = new NewlandScanMediator(context);
        initInternal();
    }

    @Override
    public void onScanningCallback(int eventCode, int param1, byte[] bytesResult, int length) {
        Log.d(TAG, "onScanningCallback: eventCode = " + eventCode + " , param1 = " + param1 + " , length = " + length);
        if (mHandler == null) {
            Log.e(TAG, "onScanningCallback: mHandler = null");
            return;
        }
        Message msg = Message.obtain(mHandler, MSG_SEND_SCAN_RESULT, 0, length, bytesResult);
        mHandler.sendMessage(msg);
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
        createHandlerIfNeeded();
        // Init is retried here because the constructor's init may have failed or close() may have
        // deinitialized the engine.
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
        // An active decode is stopped before closing; unlike stopScan, close sends no canceled
        // notification.
        if (mIsDecoding) {
            Log.i(TAG, "close: stopScan first");
            stopScanInternal();
        }
        boolean ret = closeInternal();
        // When the property is absent or 0, every close deinitializes the engine, so the next open
        // reruns the full init including the file copies; any other value keeps the engine
        // initialized between close and open.
        int config = SystemProperties.getInt("persist.sys.customer.config", 0);
        if (config == 0) {
            Log.i(TAG, "close: need deinit");
            deinitInternal();
        }
        return ret;
    }

    @Override
    public void sleep() {
        // Sleep is a full close, so it may also deinitialize the engine depending on the property
        // above.
        close();
    }

    @Override
    public void wakeUp() {
        open();
    }

    @Override
    public void startScan() {
        startScanInternal();
    }

    @Override
    public void stopScan() {
        // The flag is captured first because stopScanInternal clears it. The canceled status is
        // reported whenever a decode was running, even if StopDecode fails.
        boolean isDecodingBeforeStop = mIsDecoding;
        stopScanInternal();
        if (isDecodingBeforeStop) {
            notifyScanComplete(ScanConstants.DECODE_STATUS_CANCELED, 0, null, null);
        }
    }

    @Override
    public int getScannerModel() {
        return ScanConstants.SCANNER_CM30;
    }

    @Override
    public void updateScannerParam(String key, String sValue, boolean bValue) {
        Log.d(TAG, "updateScannerParam: key = " + key + " , sValue = " + sValue + " , bValue = " + bValue);
        switch (key) {
            case "key_scan_timeout":
                if (!TextUtils.isEmpty(sValue)) {
                    // Null or empty leaves the timeout unchanged; a non-numeric value throws
                    // NumberFormatException.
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
        Log.d(TAG, "setDoubleStringParameter: params , paramNum1 = " + paramNum1 + " , paramNum2 = " + paramNum2 + " , paramVal = " + paramVal);
        if (mSoftEngine == null) {
            Log.e(TAG, "setDoubleStringParameter: mSoftEngine = null");
            return -1;
        }
        int barcodeIndex = paramNum1;
        // If init failed the sparse array is empty, so every lookup fails here and -1 is returned.
        EngineCode engineCode = mEngineCodeSparseArray.get(barcodeIndex);
        if (engineCode == null) {
            Log.e(TAG, "setDoubleStringParameter: invalid index , barcodeIndex = " + barcodeIndex);
            return -1;
        }
        String barcodeName = engineCode.getName();
        int detailParamIndex = paramNum2;
        String detailParamName = mMediator.getBarcodeDetailParamName(detailParamIndex);
        if (detailParamName == null) {
            Log.e(TAG, "setDoubleStringParameter: invalid index , detailParamIndex = " + detailParamIndex);
            return -1;
        }
        String detailParamData = mMediator.getBarcodeDetailParamData(engineCode, detailParamName, detailParamIndex);
        if (detailParamData == null) {
            Log.e(TAG, "setDoubleStringParameter: not supported , detailParamName = " + detailParamName);
            return -1;
        }
        Log.d(TAG, "setDoubleStringParameter: data , barcodeName = " + barcodeName + " , detailParamName = " + detailParamName + " , paramVal = " + paramVal);
        int setRet = mSoftEngine.ScanSet(barcodeName, detailParamName, paramVal);
        Log.i(TAG, "setDoubleStringParameter: setRet = " + setRet);
        return setRet;
    }

    @Override
    public int setDoubleParameter(int paramNum1, int paramNum2, int paramVal) {
        // The int is sent in decimal text, for example 3 becomes "3".
        return setDoubleStringParameter(paramNum1, paramNum2, paramVal + "");
    }

    @Override
    public int getDelayStartDecodeTime() {
        return DELAY_START_DECODE_TIME;
    }

    @Override
    public String getXmlMarking() {
        return CM30_XML_MARKING;
    }

    @Override
    public String[] getSymbologyParamsXmlList() {
        return CM30_SYMB_PARAM_XML_LIST;
    }

    @Override
    public void sendFactoryResetCmd() {
        Log.d(TAG, "sendFactoryResetCmd: do nothing");
    }

    /**
     * Synchronized with the other internal methods so init cannot overlap open, close, start or
     * stop on the same engine.
     */
    private synchronized void initInternal() {
        Log.i(TAG, "initInternal");
        // Fresh collections on each init keep a retried init from mixing in entries from an
        // earlier one.
        mEngineCodeList = new ArrayList<>(100);
        mEngineCodeSparseArray = new SparseArray<>(100);

        Log.i(TAG, "clearCacheFiles()... ");
        // The clear and copy results are only logged; engine init proceeds even when the vendor
        // files could not be copied.
        boolean clearSuccess = clearCacheFiles();
        Log.i(TAG, "clearCacheFiles(), clearSuccess = " + clearSuccess);

        Log.i(TAG, "copyVendorFiles()... ");
        boolean copySuccess = copyVendorFiles();
        Log.i(TAG, "copyVendorFiles(), copySuccess = " + copySuccess);

        Log.i(TAG, "initSoftEngine()... ");
        mInitSuccess = mSoftEngine.initSoftEngine();
        Log.i(TAG, "initSoftEngine(), mInitSuccess = " + mInitSuccess);
        if (!mInitSuccess) {
            Log.e(TAG, "initInternal: initSoftEngine() failed");
            // On failure the callback is not registered and the collections stay empty.
            return;
        }

        mSoftEngine.setScanningCallback(this);

        Log.i(TAG, "mMediator.initScanParam() start");
        mMediator.initScanParam(mSoftEngine, mEngineCodeList, mEngineCodeSparseArray);
        Log.i(TAG, "mMediator.initScanParam() end");

        Log.i(TAG, "after init, closeInternal() start");
        // The engine is left closed and mScanEnable false, so open() must be called before any
        // scan can start.
        closeInternal();
        Log.i(TAG, "after init, closeInternal() end");
    }

    private synchronized void deinitInternal() {
        Log.i(TAG, "deinitInternal");
        boolean deinitSuccess = mSoftEngine.Deinit();
        Log.i(TAG, "deinitSuccess = " + deinitSuccess);
        // Cleared regardless of the Deinit result, so the next open always retries init.
        mInitSuccess = false;
    }

    private synchronized boolean openInternal() {
        Log.i(TAG, "openInternal");
        boolean openSuccess = mSoftEngine.Open();
        Log.i(TAG, "openSuccess = " + openSuccess);
        if (openSuccess) {
            // A failed Open leaves mScanEnable at its previous value.
            mScanEnable = true;
        }
        return openSuccess;
    }

    private synchronized boolean closeInternal() {
        Log.i(TAG, "closeInternal");
        boolean closeSuccess = mSoftEngine.Close();
        Log.i(TAG, "closeSuccess = " + closeSuccess);
        // Cleared even when Close reports failure.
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
        // Listeners are told the scan is starting before StartDecode runs, so they hear this even
        // when StartDecode fails.
        notifyScanStartReady();
        if (mHandler != null) {
            // Any pending timeout is removed first so that only one timeout message is queued per
            // scan.
            mHandler.removeMessages(MSG_SCAN_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, mDecodeTimeout);
        } else {
            Log.e(TAG, "mHandler = null");
        }
        Log.i(TAG, "mSoftEngine.StartDecode()...");
        boolean startScanSuccess = mSoftEngine.StartDecode();
        Log.i(TAG, "startScanSuccess = " + startScanSuccess);
        if (startScanSuccess) {
            mIsDecoding = true;
        }
        return startScanSuccess;
    }

    private synchronized boolean stopScanInternal() {
        Log.i(TAG, "stopScanInternal");
        // StopDecode is called even when no decode is running. The timeout is removed whatever its
        // result, so no stale timeout reports after a stop.
        boolean stopScanSuccess = mSoftEngine.StopDecode();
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
        // The no-argument Handler binds to the Looper of the thread that first calls open(); that
        // thread must have a Looper, and all results and timeouts are handled on it.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "handleMessage: msg.what = " + msg.what);
                switch (msg.what) {
                    case MSG_SEND_SCAN_RESULT:
                        Log.i(TAG, "MSG_SEND_SCAN_RESULT");
                        // Stopping first removes the pending timeout and clears mIsDecoding before
                        // the result is reported, so a timeout cannot follow a success.
                        stopScanInternal();
                        // The message parsed here is the one built in onScanningCallback, carrying
                        // the length in arg2 and the bytes in obj.
                        NewlandScanResult scanResult = mMediator.parseScanResult(msg);
                        String textResult = scanResult.getTextResult();
                        byte[] byteResult = scanResult.getByteResult();
                        notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, 0, textResult, byteResult);
                        break;
                    case MSG_SCAN_TIMEOUT:
                        Log.i(TAG, "MSG_SCAN_TIMEOUT");
                        stopScanInternal();
                        // A timeout reports no text and no bytes.
                        notifyScanComplete(ScanConstants.DECODE_STATUS_TIMEOUT, 0, null, null);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 清除/cache和/sdcard/newland/cache目录中残留的配置文件
     */
    private boolean clearCacheFiles() {
        // Each file is deleted only if present; delete results are ignored, so the method returns
        // true in every case.
        File sdcardCacheDbFile = new File(SDCARD_CACHE_DB_FILE_PATH);
        if (sdcardCacheDbFile.exists()) {
            sdcardCacheDbFile.delete();
        }
        File sdcardCacheConfigFile = new File(SDCARD_CACHE_CONFIG_FILE_PATH);
        if (sdcardCacheConfigFile.exists()) {
            sdcardCacheConfigFile.delete();
        }
        File realCacheDbFile = new File(REAL_CACHE_DB_FILE_PATH);
        if (realCacheDbFile.exists()) {
            realCacheDbFile.delete();
        }
        File realCacheConfigFile = new File(REAL_CACHE_CONFIG_FILE_PATH);
        if (realCacheConfigFile.exists()) {
            realCacheConfigFile.delete();
        }
        return true;
    }

    private boolean copyVendorFiles() {
        // Recreates the sdcard cache folder whose files clearCacheFiles just removed.
        File sdcardCacheDirFile = new File(SDCARD_CACHE_DIR_PATH);
        if (!sdcardCacheDirFile.exists()) {
            sdcardCacheDirFile.mkdirs();
        }
        File dbDstDirFile = new File(COPY_DB_DST_DIR_PATH);
        if (!dbDstDirFile.exists()) {
            dbDstDirFile.mkdirs();
        }
        boolean copyDbSucces = NewlandScanUtil.copyFile(COPY_DB_SRC_FILE_PATH, COPY_DB_DST_FILE_PATH);
        // A failed copy returns false before the unzip, so the XML settings are not refreshed in
        // that case.
        if (!copyDbSucces) {
            Log.e(TAG, "copyVendorFiles: failed to copy db");
            return false;
        }
        File xmlDstDirFile = new File(UNZIP_XML_DST_DIR_PATH);
        if (!xmlDstDirFile.exists()) {
            xmlDstDirFile.mkdirs();
        }
        // The XML zip from the system partition is extracted into the user xml folder created just
        // above.
        boolean unzipXmlSuccess = NewlandScanUtil.unzip(UNZIP_XML_SRC_FILE_PATH, UNZIP_XML_DST_DIR_PATH);
        if (!unzipXmlSuccess) {
            Log.e(TAG, "copyVendorFiles: failed to unzip for xml");
            return false;
        }
        return true;
    }

}
