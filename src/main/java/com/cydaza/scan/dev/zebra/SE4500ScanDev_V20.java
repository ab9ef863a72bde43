/*
 * Drives a barcode engine through BarCodeReader. open() checks a sysfs file for an "se4500"
 * marker, opens the reader and registers this object for its decode and error callbacks.
 * startDecode() moves a two-state machine from idle to decode. onDecodeComplete() moves it back,
 * turns the bytes into a string in the chosen coding format and reports it through the base class,
 * then posts a delayed handler message that clears mIsDecoding and may start the next scan. Start
 * requests made while a decode is running are queued with timestamps, and a reader error closes,
 * waits and reopens the device.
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
 * SE4500 SDK v2.0 ScanDev.
 */
public class SE4500ScanDev_V20 extends BaseScanDev implements
        BarCodeReader.DecodeCallback, BarCodeReader.ErrorCallback {
    private static final String TAG = "SE4500Device_V20";
    /**
     * open() reads only the first line of this file and goes on only when that line is exactly
     * "se4500".
     */
    public static final String SE4500_EXIST = "/sys/devices/virtual/misc/moto_sdl/2d_exist_type";
    /**
     * Read whole by readFile(), which returns "" when the file is missing or unreadable.
     */
    private static final String SERIAL_NUMBER_PATH = "/sys/devices/virtual/misc/moto_sdl/serial_number";
    private static final String MODEL_NUMBER_PATH = "/sys/devices/virtual/misc/moto_sdl/model_number";

    private static final int DELAY_START_DECODE_TIME = 350;

    private static final String SE4500_XML_MARKING = "se4500";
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
                  "setting_ocr"
    };
    /**
     * Built once when the class loads, from the prefix "se4500_", the suffix ".xml" and each base
     * name. getSymbologyParamsXmlList() returns this same array instance to every caller.
     */
    private static final String[] SE4500_SYMB_PARAM_XML_LIST =
            ScanConstants.getfullNameList(SYMB_PARAM_FOR_XML, SE4500_XML_MARKING + XML_DIVIDER, XML_SUFFIX);

    /**
     * Read once from a system property when the class loads. When true, open() sets parameter -2
     * to 1 on each successful open.
     */
    private static final boolean FEATURE_DEBUG_RAW_IMAGE_DUMP =
        SystemProperties.getBoolean("ro.se4500.raw.image.dump", false); // disabled by default

    /**
     * Filled in the constructor from Camera.getNumberOfCameras() and used as the id by open().
     * Camera ids run from 0 to count-1, so with two cameras the reader is opened with id 2, one
     * past the last camera.
     */
    private int mNumberOfCameras = 0;
    /**
     * Decodes whose image is still to be saved. onDecodeComplete() adds one per eligible read and
     * the saver thread takes one per save, so the counter is shared across threads and kept
     * atomic.
     */
    private final AtomicInteger mSaveLastImgCount = new AtomicInteger();
    /**
     * True from just before BarCodeReader.open() until a failed open or close(). Most public
     * operations return early or return -1 while it is false.
     */
    private boolean mScanEnable = false;
    private boolean mSaveLastDecodeImage = false;
    /**
     * When true, every MSG_DECODING_FALSE starts a new decode at once, without looking at the
     * request queue.
     */
    private boolean mScanOnDecodeCompleteTriggered = false;

    //State Machine
    private static final int STATE_IDLE   = 0;
    private static final int STATE_DECODE = 1;
    private static final int MSG_DECODING_FALSE = 0;
    /**
     * Gap in milliseconds between the end of a decode (or a failed start) and the moment the
     * handler clears mIsDecoding.
     */
    private static final int DECODING_DELAY_TIME = 10; //ms

    /**
     * Null before open() and after close(). doSetParam() checks for null, but doGetParam(),
     * doDefaultParams() and the saver thread expect an open reader.
     */
    private BarCodeReader mBarCodeReader = null;
    /**
     * Last bitmap built by the saver thread. The previous one is recycled before it is replaced,
     * and only that thread touches it.
     */
    private Bitmap mBitmapData = null;
    private Handler mHandler = null;
    private SaveLastDecImgThread mSaveLastDecImgThread;
    /**
     * Read by isHandsFree() and isAutoAim(). In those modes the reader is not told to stop after a
     * successful read.
     */
    private int trigMode = 0; // default trigger mode
    /**
     * Tracks the reader's own decode state, separately from mIsDecoding. mIsDecoding stays true
     * until the delayed handler message, even after mState has returned to idle.
     */
    private int mState = STATE_IDLE;

    public static final int CODING_FORMAT_UNICODE = 0;
    public static final int CODING_FORMAT_GBK     = 1;
    public static final int CODING_FORMAT_GB2312  = 2;
    public static final int CODING_FORMAT_SJIS    = 3;
    public static final int CODING_FORMAT_EUC_JP  = 4;
    public static final int CODING_FORMAT_UTF8    = 5;
    public static final int CODING_FORMAT_ISO8859_1 = 6;
    public static final int CODING_FORMAT_AUTO_GUESS = 7;
    public static final int CODING_FORMAT_INDEX_MIN     = CODING_FORMAT_UNICODE;
    public static final int CODING_FORMAT_INDEX_MAX     = CODING_FORMAT_AUTO_GUESS;
    public static final int CODING_FORMAT_INDEX_INVALID = -1;

    public static final String UNICODE     = "unicode";
    public static final String GBK     = "gbk";
    public static final String GB2312  = "gb2312";
    public static final String SJIS    = "sjis";
    public static final String EUC_JP  = "euc_jp";
    public static final String UTF8    = "utf8";
    public static final String ISO8859_1 = "iso8859_1";
    public static final String AUTO_GUESS = "auto_guess";

    /**
     * Index in the range 0..7 that picks the charset used by decodeByteToString(). It changes only
     * through setCodingFormat(int), which rejects anything out of range.
     */
    private int mCodingFormat = CODING_FORMAT_UNICODE; // default unicode

    // max number of queued scan requests
    private static final int SCAN_REQ_NUM_MAX = 10;
    // scan request will timeout after 300ms
    private static final long SCAN_REQ_TIMEOUT_MS = 300;

    // ensure sequence
    private Object mScanReqLock = new Object();
    /**
     * FIFO of request timestamps in milliseconds. open() replaces it with an empty list, so
     * requests left from an earlier session are dropped.
     */
    private LinkedList<Long> mScanReqList = new LinkedList<Long>();
    /**
     * While false, consumeStartScanReqList() returns false without touching the list, so queued
     * timestamps stay there but are never replayed.
     */
    private boolean mEnableScanReqBufQueMode = false; // default

    /**
     * load lib.
     */
    static {
        // A library that fails to load is only logged, so the class still loads and the failure
        // shows up later, when the reader is used.
        try {
            System.loadLibrary("IAL");
            System.loadLibrary("SDL");
            System.loadLibrary("barcodereader");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "WARNING: Could not loadLibrary " + e);
        }
    }

    public SE4500ScanDev_V20(Context context) {
        super(context);
        mNumberOfCameras = Camera.getNumberOfCameras();
    }

    //
    // Start of public APIs (override scan dev)
    //

    /**
     * scan enable status.
     */
    @Override
    public boolean isOpened() {
        return mScanEnable;
    }

    @Override
    public void onOpened() {
        // do nothing
    }

    /**
     * open the scan server.
     */
    @Override
    public boolean open() {
        // Uses the camera count as the reader id.
        return open(mNumberOfCameras);
    }

    /** @hide */
    public boolean open(int scanId) {
        try {
            File motofile = new File(SE4500_EXIST);

            if (!motofile.exists()) {
                Log.e(TAG, SE4500_EXIST + ", the file does not exist");
                mScanEnable = false;
                return mScanEnable;
            }

            BufferedReader input = new BufferedReader(new FileReader(motofile));
            // An empty file makes readLine() return null. The equals call below then throws
            // NullPointerException, which the catch treats as "device absent". readLine() strips
            // the line terminator, so a file holding "se4500\n" passes.
            String se4500exist = input.readLine();
            input.close();

            if (!se4500exist.equals("se4500")) {
                Log.e(TAG, "se4500 does not exist");
                mScanEnable = false;
                return mScanEnable;
            }
        } catch (Exception e) {
            Log.e(TAG, "se4500 does not exist , Exception = " + e);
            e.printStackTrace();
            mScanEnable = false;
            return mScanEnable;
        }
        // The presence check above runs on every call, and only after it passes does this guard
        // stop a second open of the reader.
        if (mScanEnable) {
            Log.e(TAG, "already opened. mScanEnable = " + mScanEnable);
            return mScanEnable;
        }
        // The request list and handler are made fresh before scanning is enabled. new Handler()
        // binds to the calling thread's Looper, so open() has to run on a thread that has one, and
        // all handler messages are then processed on that thread.
        initStartScanReqList();
        createMsgHandler();
        mScanEnable = true;

        try {
            Log.d(TAG, "open se4500, scanId = " + scanId);
            mBarCodeReader = BarCodeReader.open(scanId, mContext);
            if (null == mBarCodeReader) {
                Log.e(TAG, "se4500 open failed.");
                // A null reader leaves mScanEnable false. The list and handler created above stay,
                // and the next open() replaces them.
                mScanEnable = false;
                return mScanEnable;
            }
            mBarCodeReader.setDecodeCallback(this);
            mBarCodeReader.setErrorCallback(this);

            // if enable debug feature, turn on image dump on decode complete
            if (FEATURE_DEBUG_RAW_IMAGE_DUMP) {
                Log.d(TAG, "feature: debug raw image dump");
                doSetParam(-2, 1);
            }
        } catch (Exception e) {
            Log.e(TAG, "se4500 open excp:" + e);
            // close() sets mScanEnable false, so the return below reports the failure.
            close();
        }
        return mScanEnable;
    }

    /**
     * close the scan server.
     */
    @Override
    public boolean close() {
        // setIdle() runs while the reader still exists, so a running decode is stopped on the
        // reader before it is released.
        setIdle();
        mScanEnable = false;
        mIsDecoding = false;
        // Drops any pending MSG_DECODING_FALSE, so a message posted before close() cannot restart
        // scanning afterwards.
        removeDecodingMessage();
        Log.d(TAG, "se4500 device close .");

        stopSaveDecImgThread();

        if (null != mBarCodeReader) {
            mBarCodeReader.release();
            mBarCodeReader = null;
            Log.d(TAG, " mBarCodeReader.release() .");
        }
        return true;
    }

    /**
     * sleep.
     */
    @Override
    public void sleep() {
        // Sleep is a full close and wake-up is a full open, so every reader parameter set through
        // doSetParam() has to be applied again after wake-up.
        close();
    }

    /**
     * wake up.
     */
    @Override
    public void wakeUp() {
        open();
    }

    /**
     * start scan.
     */
    @Override
    public void startScan() {
        startDecode();
    }

    /**
     * stop scan.
     */
    @Override
    public void stopScan() {
        stopDecode();
    }

    /**
     * is symbology enabled.
     */
    @Override
    public boolean isBarcodeTypeEnabled(int barcodeType) {
        return true; // not supported
    }

    /**
     * enable/disable type of barcode.
     */
    @Override
    public int enableBarcodeType(int barcodeType, boolean barcodeTypeVal) {
        return 0; // not supported
    }

    /** @hide */
    @Override
    public int[] getSupportedBarcodeTypeList() {
        return null; // not supported
    }

    /**
     * update scanner param.
     */
    @Override
    public void updateScannerParam(String keyType, String keyValStr, boolean keyValBool) {
        // Every key is ignored while closed, including the two keys that only set fields,
        // key_scan_on_decode_complete and key_scan_request_buffer_queue_mode.
        if (!mScanEnable) return;
        switch(keyType) {
            case "key_scan_lcd":
                if (keyValBool) {
                    // Each boolean key maps to one numeric reader parameter, set to 1 or 0.
                    doSetParam(716, 1);
                } else {
                    doSetParam(716, 0);
                }
            break;
            case "key_scan_light":
                if (keyValBool) {
                    doSetParam(298, 1);
                } else {
                    doSetParam(298, 0);
                }
            break;
            case "key_last_decode_image":
                if (keyValBool) {
                    doSetParam(905, 1);
                    mSaveLastDecodeImage = true;
                } else {
                    doSetParam(905, 0);
                    mSaveLastDecodeImage = false;
                    // Turning the setting off also stops and joins the saver thread.
                    // mSaveLastImgCount is not reset, so increments counted earlier are served
                    // once the thread starts again.
                    stopSaveDecImgThread();
                }
            break;
            case "key_coding_format":
                // An unknown name maps to index -1, which setCodingFormat(int) rejects, so the
                // previous format stays in force.
                setCodingFormat(keyValStr);
            break;
            case "key_scan_timeout":
                // An empty value is skipped. Text that is not a number throws
                // NumberFormatException out of this method, because parseInt runs before
                // doSetParam() and outside its try block.
                if (!keyValStr.equals("")) {
                    doSetParam(136, Integer.parseInt(keyValStr));
                }
                break;
            case "key_scan_on_decode_complete":
                mScanOnDecodeCompleteTriggered = keyValBool;
                break;
            case "key_multi_decode_mode":
                if (keyValBool) {
                    doSetParam(900, 1);
                } else {
                    doSetParam(900, 0);
                }
                break;
            case "key_full_read_mode":
                if (keyValBool) {
                    doSetParam(901, 1);
                } else {
                    doSetParam(901, 0);
                }
                break;
            case "key_bar_codes_to_read":
                // TextUtils.isEmpty also treats null as empty, so a null value here is skipped
                // instead of failing.
                if (!TextUtils.isEmpty(keyValStr)) {
                    doSetParam(902, Integer.parseInt(keyValStr));
                }
                break;
            case "key_scan_request_buffer_queue_mode":
                Log.i(TAG, "set mEnableScanReqBufQueMode = " + keyValBool);
                mEnableScanReqBufQueMode = keyValBool;
                break;
            default:
            break;
        }
    }

    /**
     * set single int parameter.
     */
    @Override
    public int setSingleParameter(int number, int parameter) {
        // Returns -1 while closed, the same value doSetParam() returns when it has no reader.
        if (!mScanEnable) return -1;
        return doSetParam(number, parameter);
    }

    /**
     * set single String parameter.
     */
    @Override
    public int setSingleStringParameter(int number, String parameter) {
        if (!mScanEnable) return -1;
        return doSetParam(number, parameter);
    }

    /**
     * get scanner model.
     */
    @Override
    public int getScannerModel() {
        return ScanConstants.SCANNER_SE4500;
    }

    /**
     * get scanner serial number.
     */
    @Override
    public String getScannerSerialNumber() {
        return getScannerSerialNum();
    }

    /**
     * get delay start decode time.
     */
    @Override
    public int getDelayStartDecodeTime() {
        return DELAY_START_DECODE_TIME;
    }

    /**
     * get xml marking.
     */
    @Override
    public String getXmlMarking() {
        return SE4500_XML_MARKING;
    }

    /** @hide */
    @Override
    public String[] getSymbologyParamsXmlList() {
        return SE4500_SYMB_PARAM_XML_LIST;
    }

    @Override
    public void sendFactoryResetCmd() {
        Log.d(TAG, "sendFactoryResetCmd: do nothing");
    }
    //
    // End of public APIs (override scan dev)
    //

    //
    // State Machine to handle Scan and transition between data capture states
    //
    public void startDecode() {
        // The guards run in order. A closed device drops the request, a running decode queues it,
        // and a state that is not idle rejects it.
        if (!mScanEnable) {
            Log.d(TAG, "startDecode: scan not open");
            return;
        }

        // mIsDecoding stays true from start until 10 ms after the result, so a trigger in that
        // window goes to the queue and is not lost.
        if (mIsDecoding) {
            Log.w(TAG, "startDecode: decoding, please wait. Add to scan req list");
            addToStartScanReqList();
            return;
        }

        if (mState != STATE_IDLE) {
            Log.e(TAG, "startDecode: state not STATE_IDLE");
            return;
        }

        notifyScanStartReady();

        try {
            Log.d(TAG, "startDecode");
            // Both flags are set before the reader is called, so a callback that arrives during
            // startDecode() already sees STATE_DECODE.
            mState = STATE_DECODE;
            mIsDecoding = true;

            int ret = mBarCodeReader.startDecode();
            Log.d(TAG, "startDecode: mBarCodeReader.startDecode ret = " + ret);
            // On -1 both flags are rolled back, the request is queued and the delayed message is
            // posted. With queue mode on, that fresh timestamp is under 300 ms old when the
            // handler runs about 10 ms later, so the start is retried then.
            if (-1 == ret) { // FAIL
                mState = STATE_IDLE;
                mIsDecoding = false;
                Log.w(TAG, "startDecode: ret fail.  Add to scan req list and send msg.");
                addToStartScanReqList();
                sendDecodingMessage();
            }
        } catch (Exception ex) {
            Log.e(TAG, " startDecode failed Exception : " + ex);
            // Any exception from the reader leads to a full close and reopen, not just a return to
            // idle.
            restartScannerForError();
        }
    }

    public void stopDecode() {
        if (!mScanEnable) {
            Log.d(TAG, "stopDecode: scan not open");
            return;
        }

        // Queued requests are not cleared here. A stop only ends the current decode, and the
        // handler can still replay a queued start once the result arrives.
        if (!mIsDecoding) {
            Log.d(TAG, "stopDecode: not Decoding");
            return;
        }

        Log.d(TAG, "stopDecode");
        setIdle();
    }

    @Override
    public void onDecodeComplete(int symbology, int length, byte []data, BarCodeReader reader) {
        Log.d(TAG, "onDecodeComplete  symbology = " + symbology + " length = " + length);
        // Any callback, including a timeout or an error, returns the state machine to idle.
        if (mState == STATE_DECODE) {
            mState = STATE_IDLE;
        }
        if (length > 0) {
            if (!isHandsFree() && !isAutoAim()) {
               // Outside hands-free and auto-aim modes the reader is stopped after each successful
               // read.
               mBarCodeReader.stopDecode();
            }
            if (symbology == 105) {
                // Symbology 105 is reported as is and never counts toward the last-image save.
                reportScanData(symbology, length, data);
            } else {
                // symbology 153 carries the real type in data[0] followed by segments
                if (symbology == 153) {
                    // data[0] is a signed byte, so a type value above 127 becomes negative when it
                    // is widened to int.
                    symbology = data[0];
                    data = processSymbology99Data(data);
                    // The length becomes the joined payload size. With no payload the length is 0,
                    // and reportScanData() reports an empty string with null raw bytes.
                    length = data.length;
                }
                reportScanData(symbology, length, data);
                if (mSaveLastDecodeImage) {
                    mSaveLastImgCount.incrementAndGet();
                    // The count grows on every eligible read, but only one saver thread is ever
                    // started. Later reads just add work for it.
                    startSaveDecImgThread();
                }
            }
        } else {
            processDecodeLengthException(length, symbology);
        }
        // -3 only reports the multi-decode count
        if (-3 != length) {
            // With -3 no message is posted, so mIsDecoding stays true until a later callback for
            // the same decode ends it.
            sendDecodingMessage();
        }
    }

    private void createMsgHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_DECODING_FALSE:
                        mIsDecoding = false;
                        // mIsDecoding is cleared first so that the startDecode() call reached from
                        // here does not just re-queue the request.
                        goOnWithNextScanIfNeeded();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void goOnWithNextScanIfNeeded() {
        // Decode-complete mode takes priority and leaves queued requests untouched. Queue mode
        // starts at most one scan per message.
        if (mScanOnDecodeCompleteTriggered) {
            startDecode();
        } else if (consumeStartScanReqList()) {
            startDecode();
        }
    }

    private void sendDecodingMessage() {
        // Each call adds another message, so several can be pending. removeDecodingMessage()
        // removes all of them.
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

    private void reportScanData(int symbology, int length, byte[] data) {
        // Stores the result in the inherited fields before the listener is told, so the listener
        // can read them.
        mBarcodeType = symbology;
        byte[] barcodeRawByte = null;
        // Zero or negative lengths give no raw copy and an empty string. A length larger than the
        // array makes System.arraycopy throw.
        if (length > 0) {
            barcodeRawByte = new byte[length];
        }
        if (barcodeRawByte != null) {
            System.arraycopy(data, 0, barcodeRawByte, 0, length);
        }
        if (barcodeRawByte != null) {
            mBarcodeData = decodeByteToString(barcodeRawByte);
        } else {
            Log.e(TAG, "reportScanData: barcodeRawByte = null");
            mBarcodeData = "";
        }

        Log.d(TAG, "notifyScanComplete, mBarcodeType = " + mBarcodeType  +
                " decodeDataString = " + mBarcodeData);
        notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS,  mBarcodeType, mBarcodeData, barcodeRawByte);
    }

    /**
     * Segments are laid out as data[1] = count, then for each segment two skipped bytes, one
     * length byte and that many payload bytes, starting at index 2. The payloads are joined. For
     * example, [t,2,x,x,3,a,b,c,y,y,2,d,e] gives [a,b,c,d,e]. The result holds exactly the joined
     * payloads.
     */
    private byte[] processSymbology99Data(byte[] data) {
        // Arrays shorter than two bytes are returned unchanged. For [t] the caller reports the
        // single byte t as the data, with length 1.
        if (data.length < 2) {
            return data;
        }
        // data[1] is signed, so a count byte of 0x80 or more is negative and the loop does not
        // run.
        int n = data[1];
        int s = 2;
        int d = 0;
        int len = 0;
        // Sized to the input, because the joined payloads can never be longer than the data they
        // came from.
        byte[] d99 = new byte[data.length];
        // A negative count from data[1] skips the loop and yields an empty array. A count
        // larger than the data holds is cut short by the bounds checks.
        for (int i = 0; i < n; i++) {
            // Both skipped bytes and the length byte must exist: s + 2 must be a valid index.
            if (s + 2 >= data.length) {
                break;
            }
            s += 2;
            // Masking makes a length byte such as 0xC8 read as 200 and not -56.
            len = data[s++] & 0xFF;
            // A length that would run past either array stops the walk, and the segments copied
            // so far are kept.
            if (len > data.length - s || len > d99.length - d) {
                break;
            }
            System.arraycopy(data, s, d99, d, len);
            s += len;
            d += len;
        }
        // Cut down to the d bytes actually copied.
        data = Arrays.copyOf(d99, d);
        return data;
    }

    private void processDecodeLengthException(int length, int symbology){
        // Length codes: 0 is a timeout, -1 a cancel, -2 an error and -3 a multi-decode count held
        // in symbology, which is only logged. Any other non-positive value is reported as unknown.
        switch (length) {
            case 0:
                Log.d(TAG, "decode timed out");
                notifyScanComplete(ScanConstants.DECODE_STATUS_TIMEOUT, 0,  null);
                break;
            case -1:
                Log.d(TAG, "decode cancelled");
                notifyScanComplete(ScanConstants.DECODE_STATUS_CANCELED, 0,  null);
                break;
            case -3:
                Log.d(TAG, "multi-decode count , decode-count = " + symbology);
                break;
            case -2:
                Log.d(TAG, "decode failed with status " + length);
                notifyScanComplete(ScanConstants.DECODE_STATUS_ERROR, 0,  null);
                break;
            default:
                Log.d(TAG, "decode failed with status " + length);
                notifyScanComplete(ScanConstants.DECODE_STATUS_UNKNOWN, 0,  null);
                break;
        }
    }

    @Override
    public void onError(int errCode, BarCodeReader reader) {
        Log.e(TAG, "BarCodeReader ERROR with error code = " + errCode);
        // Each error code leads to the same full restart.
        restartScannerForError();
    }

    private void startSaveDecImgThread() {
        // Only one saver thread runs at a time. stopSaveDecImgThread() sets the field back to
        // null, so a later read can start a new one.
        if (null == mSaveLastDecImgThread) {
            mSaveLastDecImgThread = new SaveLastDecImgThread();
            mSaveLastDecImgThread.start();
        }
    }

    private void stopSaveDecImgThread() {
        if (null != mSaveLastDecImgThread){
            // The flag ends the loop after the current pass, and the interrupt is sent before the
            // join.
            mSaveLastDecImgThread.stopRunning();
            mSaveLastDecImgThread.interrupt();
            try {
                // a save pass in progress ends before close() releases the reader
                mSaveLastDecImgThread.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status, which catching InterruptedException
                // cleared.
                Thread.currentThread().interrupt();
            }
            mSaveLastDecImgThread = null;
        }
    }

    private class SaveLastDecImgThread extends Thread {

        /**
         * Volatile, because stopRunning() is called from another thread and the loop has to see
         * the write.
         */
        private volatile boolean mStopRunning = false;

        public void stopRunning(){
            mStopRunning = true;
        }

        @Override
        public void run(){
            // Polls every 200 ms and saves at most one image per pass, so three quick reads take
            // at least three passes. Only this thread decrements the count, so the
            // check-then-decrement cannot take it below zero.
            while (mStopRunning == false) {
                if (mSaveLastImgCount.get() > 0) {
                    mSaveLastImgCount.decrementAndGet();
                    getLastDecodeImage();
                }
                if (mStopRunning == false) {
                    OdmUtil.delayms(200);
                }
            }
        }
    };

    private void getLastDecodeImage() {
        // Fetches the image from the reader at save time, on the saver thread.
        byte[] imageData = mBarCodeReader.getLastDecImage();
        if (null == imageData) {
            Log.d(TAG, "BarCodeReader getLastDecImage data null .");
            return;
        }

        if ((mBitmapData != null) && (!mBitmapData.isRecycled())) {
            mBitmapData.recycle();
            mBitmapData = null;
        }

        // A null result means the bytes were not an image format BitmapFactory can decode, and
        // nothing is saved.
        mBitmapData = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if (null == mBitmapData) {
            Log.d(TAG, "getLastDecImage, create bitmap failed, no bitmap .");
            return;
        }

        // Always the same file name, so each save replaces the last one.
        saveLastDecodeBitmap(mBitmapData, "temp.png");
    }

    private void saveLastDecodeBitmap(Bitmap bitmap, String picName) {
        Log.d(TAG, "save Last Decode Bitmap .");
        File fileBase;
        File filRoot= Environment.getExternalStorageDirectory();
        // mkdir()'s result is ignored. If the folder cannot be made, the stream below throws
        // FileNotFoundException, which is caught and printed.
        fileBase = new File(filRoot.getAbsolutePath() + "/temp");
        if (!fileBase.exists()) {
            fileBase.mkdir();
        }

        File file = new File(fileBase, picName);
        if (file.exists()) {
            // The old file is deleted before the new one is written.
            file.delete();
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is ignored for PNG, which is lossless, and the stream is flushed only
            // when compression succeeds.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                out.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void restartScannerForError() {
        // The reset is reported to listeners even when the reopen fails, because the result of
        // open() is not checked.
        close();
        OdmUtil.delayms(1000);
        open();
        notifyScannerReset(ScanConstants.TYPE_FORCE_RESTART);
    }

    private boolean isHandsFree() {
        return (trigMode == 7);
    }

    private boolean isAutoAim() {
        return (trigMode == 9);
    }

    private int setIdle() {
        // Returns the previous state, or 0 when the device was already idle.
        int prevState = mState;
        int ret = prevState;
        mState = STATE_IDLE;

        switch (prevState) {
            case STATE_DECODE:
                Log.d(TAG, "BarCodeReader stopDecode .");
                // The reader is stopped only when a decode was running, so stopping an idle device
                // sends nothing to it.
                mBarCodeReader.stopDecode();
                break;
            case STATE_IDLE:
            default:
                ret = 0;
        }
        return ret;
    }

    @Override
    public void onEvent(int eventType, int eventInfo, byte[] eventData, BarCodeReader reader) {
        // Only event 7 reaches listeners, as a reset. Events 5 and 6 are only logged, and all
        // others are ignored.
        switch (eventType) {
            case 5:
                Log.d(TAG, "Scan Mode Changed Event .");
                break;
            case 6:
                Log.d(TAG, "Motion Detect Event .");
                break;
            case 7:
                Log.e(TAG, "BCRDR_EVENT_SCANNER_RESET");
                notifyScannerReset(ScanConstants.TYPE_RESET_EVENT);
                break;
        }
    }

    public int doGetParam(int parameterNumber) {
        int value;
        try {
            // Needs an open reader. A NumberFormatException maps to -1, which cannot be told apart
            // from a stored value of -1.
            value = mBarCodeReader.getNumParameter(parameterNumber);
        } catch (NumberFormatException e) {
            return -1;
        }
        return value;
    }

    public int doSetParam(int parameterNumber, int param) {
        int status;
        try {
            // -1 is returned when there is no reader. Otherwise the reader's own status is passed
            // through.
            status = -1;
            if (null != mBarCodeReader) {
                status = mBarCodeReader.setParameter(parameterNumber, param);
            }
            Log.d(TAG, " doSetParam,  num = " + parameterNumber + "    val = "
                    + param + "   ret = " + status);
        } catch (NumberFormatException e) {
            return -1;
        }

        return status;
    }

    public int doSetParam(int parameterNumber, String param) {
        int status;
        try {
            status = -1;
            if (null != mBarCodeReader) {
                // "null", "NULL" and "Null" send a Java null, and "emptyString" sends "". Any
                // other text, an actual empty string included, is passed as is.
                if ("null".equals(param) || "NULL".equals(param) || "Null".equals(param)) {
                    Log.d(TAG, "doSetParam: (converted) try to set null value");
                    status = mBarCodeReader.setParameter(parameterNumber, null);
                } else if ("emptyString".equals(param)) {
                    Log.d(TAG, "doSetParam: (converted) try to set empty string value");
                    status = mBarCodeReader.setParameter(parameterNumber, "");
                } else {
                    status = mBarCodeReader.setParameter(parameterNumber, param);
                }
            }
            Log.d(TAG, " doSetParam,  num = " + parameterNumber + "    val = "
                    + param + "   ret = " + status);
        } catch (NumberFormatException e) {
            return -1;
        }

        return status;
    }


    public void doDefaultParams() {
        // Any running decode is stopped before the reader's defaults are restored.
        setIdle();
        mBarCodeReader.setDefaultParameters();
        Log.d(TAG, " doDefaultParams .  ");
    }

    public int setCodingFormat(int index) {
         // Accepts 0 through 7. The invalid marker -1 and any other value leave the format
         // unchanged and return -1.
         if ((index < CODING_FORMAT_INDEX_MIN) || (index > CODING_FORMAT_INDEX_MAX)){
            Log.e(TAG, "setCodingFormat: unknown index = " + index);
            return -1;
        }
        mCodingFormat = index;
        return 0;
    }

    public int setCodingFormat(String codingFormat) {
        // The match is exact and case-sensitive. For example "UTF8" gives -1 and is rejected,
        // while "utf8" gives 5.
        int index = getCodingFormatIndex(codingFormat);
        return setCodingFormat(index);
    }

    public int getCodingFormatIndex(String codingFormat) {
        int index = CODING_FORMAT_INDEX_INVALID;
        // equals is called on the constant, so a null name yields -1 and does not throw.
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

    public String getCodingFormatString(int index) {
        // In range every index has a case below, so the default branch is never taken after this
        // check.
        if ((index < CODING_FORMAT_INDEX_MIN) || (index > CODING_FORMAT_INDEX_MAX)){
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

    private String decodeByteToString(byte[] barcodeRawByte) {
        String barcodeData = "";
        String codingFormat = getCodingFormatString(mCodingFormat);
        if (mCodingFormat == CODING_FORMAT_UNICODE) {
            // The unicode setting decodes with the platform default charset, which is UTF-8 on
            // Android.
            barcodeData = new String(barcodeRawByte);
        } else if (mCodingFormat == CODING_FORMAT_AUTO_GUESS){
            Log.e(TAG, "decodeByteToString: auto guess format mode is NOT supported now");
            barcodeData = new String(barcodeRawByte); // NOT SUPPORTED NOW
        } else if (codingFormat != null) {
            try {
                // The stored name is given to the JVM as a charset name. If it is not recognised,
                // the default charset is used.
                barcodeData = new String(barcodeRawByte, codingFormat);
            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, "decodeByteToString: unsupported format , format = "
                        + codingFormat + " . Try default instead.");
                barcodeData = new String(barcodeRawByte);
            }
        } else { // ERROR
            Log.e(TAG, "decodeByteToString: unknown error , mCodingFormat = "
                    + mCodingFormat);
        }
        return barcodeData;
    }

    private void initStartScanReqList() {
        synchronized (mScanReqLock) {
            mScanReqList = new LinkedList<Long>();
        }
    }

    private void addToStartScanReqList() {
        synchronized (mScanReqLock) {
            // The queue holds at most 10 requests. The eleventh and any later ones are dropped
            // with a warning until entries are consumed or the list is reset.
            if (mScanReqList.size() < SCAN_REQ_NUM_MAX) {
                mScanReqList.addLast(System.currentTimeMillis()); // save timestamp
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
            Long currentTime = System.currentTimeMillis();
            Long currentReq = 0L;
            // Takes entries oldest first, dropping stale ones, and stops at the first one younger
            // than 300 ms. With entries at now-500 and now-100, the first is discarded and the
            // second makes this return true, and anything after it stays queued.
            while (mScanReqList.size() > 0) {
                currentReq = mScanReqList.get(0);
                mScanReqList.remove(0);
                if ((currentTime - currentReq) < SCAN_REQ_TIMEOUT_MS) {
                    Log.w(TAG, "consumeStartScanReqList: retry scan now");
                    return true;
                }
            }
        }
        return false;
    }

    public String getScannerSerialNum() {
        return readFile(SERIAL_NUMBER_PATH);
    }

    public String getScannerModelNum() {
        return readFile(MODEL_NUMBER_PATH);
    }

    private static String readFile(String filePath) {
        // A missing file or a read error gives "". Otherwise the whole content is read in
        // 1024-char chunks and returned as is, including any trailing newline.
        String res = "";
        File file = new File(filePath);
        if (!file.exists()) {
            return res;
        }
        try (FileReader fileReader = new FileReader(file)) {
            int count = 0;
            char[] buf = new char[1024];
            while ((count = fileReader.read(buf)) > 0) {
                res = res + new String (buf, 0, count);
            }
        } catch (IOException e) {
            res = "";
        }
        return res;
    }
}
