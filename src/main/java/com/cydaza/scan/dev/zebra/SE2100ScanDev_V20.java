/*
 * Drives a barcode scan engine through the vendor BarCodeReader API and reports each result
 * through the BaseScanDev notify methods. open() checks a sysfs marker file, opens the reader and
 * registers this object for decode and error callbacks; close() reverses that. startDecode sets
 * mIsDecoding and starts the reader. onDecodeComplete turns the bytes into text in the chosen
 * coding format, or maps a failure length to a status, then posts a delayed handler message that
 * clears mIsDecoding and may start the next scan, either continuously or from a short queue of
 * requests made while busy. Reader errors and failed starts close the device, pause one second and
 * reopen it, and an optional background thread saves the last decoded image to external storage.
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
 * Registered on the reader in open() as both decode and error callback, so the reader calls
 * onDecodeComplete and onError on this object.
 */
public class SE2100ScanDev_V20 extends BaseScanDev
        implements BarCodeReader.DecodeCallback,
                   BarCodeReader.ErrorCallback {

    private static final String TAG = "SE2100Device_V20";

    /**
     * Only returned by getDelayStartDecodeTime; this class never waits on it itself.
     */
    private static final int DELAY_START_DECODE_TIME = 350;
    private static final String SE2100_XML_MARKING = "se2100";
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
    };
    /**
     * Built once from the names above by ScanConstants.getfullNameList, with the prefix "se2100_"
     * and the suffix ".xml".
     */
    private static final String[] SE2100_SYMB_PARAM_XML_LIST= ScanConstants.getfullNameList(SYMB_PARAM_FOR_XML,
                SE2100_XML_MARKING + XML_DIVIDER, XML_SUFFIX);

    /**
     * open() reads the first line of this file and continues only when it equals "se2100" exactly.
     */
    public static final String SE2100_EXIST="/sys/devices/virtual/misc/moto_sdl/2d_exist_type";

    private static final String SERIAL_NUMBER_PATH = "/sys/devices/virtual/misc/moto_sdl/serial_number";
    private static final String MODEL_NUMBER_PATH = "/sys/devices/virtual/misc/moto_sdl/model_number";

    /**
     * Read once when the class loads, from a system property that defaults to false.
     */
    private static final boolean FEATURE_DEBUG_RAW_IMAGE_DUMP =
            SystemProperties.getBoolean("ro.se2100.raw.image.dump", false);

    /**
     * Read in the constructor. open() with no argument uses it as the reader id, so on a device
     * with two cameras (ids 0 and 1) the reader is opened with id 2.
     */
    private int mNumberOfCameras = 0;

    /**
     * Number of decoded images still waiting to be saved: onDecodeComplete increments it and the
     * save thread decrements it, so the two threads share it through an atomic counter.
     */
    private final AtomicInteger mSaveLastImgCount = new AtomicInteger();
    /**
     * True between a successful open() and close(); every public scan and parameter method checks
     * it first.
     */
    private boolean mScanEnable = false;
    private boolean mSaveLastDecodeImage = false;
    /**
     * When true, each finished decode starts the next one as soon as mIsDecoding is cleared, ahead
     * of the request queue.
     */
    private boolean mScanOnDecodeCompleteTriggered = false;

    private static final int STATE_IDLE = 0;
    private static final int STATE_DECODE = 1;

    private static final int MSG_DECODING_FALSE = 0;
    private static final int MSG_RESTART_SCAN_FOR_ERROR = 1;

    /**
     * Milliseconds between a decode result and the moment mIsDecoding is cleared, which lets the
     * next scan start.
     */
    private static final int DECODING_DELAY_TIME = 10;

    private BarCodeReader mBarCodeReader = null;
    private Bitmap mBitmapData = null;
    /**
     * Created in open() before the reader exists; close() removes its pending messages but keeps
     * the handler.
     */
    private Handler mHandler = null;

    private SaveLastDecImgThread mSaveLastDecImgThread;
    /**
     * Compared with 7 by isHandsFree and with 9 by isAutoAim; in those two modes onDecodeComplete
     * does not call stopDecode on the reader after a good read.
     */
    private int trigMode = 0;
    /**
     * Holds STATE_DECODE from startDecode until the reader reports a result or setIdle stops it;
     * startDecode refuses to run unless this is STATE_IDLE.
     */
    private int mState = STATE_IDLE;

    static {
        // A load failure is only logged, so the class still finishes initialising.
        try {
            System.loadLibrary("IAL");
            System.loadLibrary("SDL");
            System.loadLibrary("barcodereader");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "WARNING: Could not loadLibrary " + e);
        }
    }

    public SE2100ScanDev_V20(Context context) {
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
     * Returns mScanEnable: false when the marker file is missing or holds other text, when the
     * reader cannot be opened, or when opening throws.
     */
    public boolean open(int scanId) {
        try {
            File motofile = new File(SE2100_EXIST);
            if(!motofile.exists()) {
                Log.e(TAG, SE2100_EXIST+ ", the file does not exist");
                mScanEnable = false;
                return mScanEnable;
            }
            BufferedReader input = new BufferedReader(new FileReader(motofile));
            // readLine drops the line end, so the content "se2100\n" matches. An empty file gives
            // null, and the equals call then throws into the catch below, which returns false.
            String se2100exist = input.readLine();
            input.close();
            if(!se2100exist.equals(SE2100_XML_MARKING)) {
                Log.e(TAG, SE2100_XML_MARKING + " does not exist");
                mScanEnable = false;
                return mScanEnable;
            }
        }catch(Exception e) {
            Log.e(TAG, SE2100_XML_MARKING + " does not exist , " + "Exception = " +e);
            e.printStackTrace();
            mScanEnable = false;
            return mScanEnable;
        }
        // The marker check runs before this guard, so a second open() still re-reads the file
        // before it reports the device as already open.
        if (mScanEnable) {
            Log.e(TAG, "already opened. mScanEnable = " + mScanEnable );
            return mScanEnable;
        }
        // The queue is reset and the handler created before mScanEnable is set, because
        // startDecode and onDecodeComplete post to mHandler.
        initStartScanReqList();
        createMsgHandler();
        // Set before the reader is opened; each failure path below clears it again through close()
        // or directly.
        mScanEnable = true;
        try {
            Log.d(TAG, "open se2100, scanId = " + scanId);
            mBarCodeReader = BarCodeReader.open(scanId, mContext);
            if (mBarCodeReader == null) {
                Log.e(TAG, "se2100 open failed.");
                mScanEnable = false;
                return mScanEnable;
            }
            mBarCodeReader.setDecodeCallback(this);
            mBarCodeReader.setErrorCallback(this);
            if (FEATURE_DEBUG_RAW_IMAGE_DUMP) {
                Log.d(TAG, "feature: debug raw image dump");
                doSetParam(-2, 1);
            }
            doSetParam(765, 0);
        } catch (Exception e) {
            Log.e(TAG, "se2100 open excp:" + e);
            // close() clears mScanEnable and releases any reader, and only then is a restart
            // posted for 10 seconds later. The order matters because close() also removes pending
            // restart messages and would drop one sent earlier.
            close();
            if (mHandler != null)
                mHandler.sendEmptyMessageDelayed(MSG_RESTART_SCAN_FOR_ERROR, 10000);
        }

        return mScanEnable;
    }

    @Override
    public boolean close() {
        // The reader is stopped while mBarCodeReader is still set, and pending handler messages
        // are dropped so that a queued MSG_DECODING_FALSE cannot start a scan on a closed device.
        setIdle();
        mScanEnable = false;
        mIsDecoding = false;
        removeDecodingMessage();
        removeRestartScanMessage();
        Log.d(TAG, "se2100 device close .");
        stopSaveDecImgThread();
        if (mBarCodeReader != null) {
            Log.d(TAG, "se2100 remove callback .");
            mBarCodeReader.setDecodeCallback(null);
            mBarCodeReader.setErrorCallback(null);
            // Callbacks are cleared before release, and the field is set to null so that
            // doSetParam and setIdle skip the reader afterwards.
            mBarCodeReader.release();
            mBarCodeReader = null;
            Log.d(TAG, " mBarCodeReader.release() .");
        }

        // Returns true even when nothing was open.
        return true;
    }

    @Override
    public void sleep() {
        // Sleep releases the reader completely, so wakeUp goes through the full open(), marker
        // check included.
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
        // Symbology switches are not handled by this class: every type reports enabled, enabling
        // returns 0 and no list of types is given.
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
        // Ignored while closed, so a setting sent before open() does not reach the reader through
        // this method.
        if (!mScanEnable) {
            return;
        }

        switch (key) {
            case "key_scan_light":
                if (bValue) {
                    doSetParam(298, 1);
                } else {
                    doSetParam(298, 0);
                }
                break;
            case "key_last_decode_image":
                if (bValue) {
                    doSetParam(905, 1);
                    mSaveLastDecodeImage = true;
                } else {
                    doSetParam(905, 0);
                    mSaveLastDecodeImage = false;
                    stopSaveDecImgThread();
                }
                break;
            case "key_coding_format":
                // Changes only how later results are turned into text and writes no reader
                // parameter; an unknown name leaves the previous format in place.
                setCodingFormat(sValue);
                break;
            case "key_scan_timeout":
                // An empty value leaves the parameter unchanged; any other value goes through
                // Integer.parseInt.
                if (!sValue.equals("")) {
                    doSetParam(136, Integer.parseInt(sValue));
                }
                break;
            case "key_scan_on_decode_complete":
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
                    doSetParam(902, Integer.parseInt(sValue));
                }
                break;
            case "key_scan_request_buffer_queue_mode":
                Log.i(TAG, "set mEnableScanReqBufQueMode = " + bValue);
                // Only stores the flag. Requests made while busy are queued whether or not it is
                // set, but consumeStartScanReqList uses them only when it is true.
                mEnableScanReqBufQueMode = bValue;
                break;
            default:
                break;
        }
    }

    @Override
    public int setSingleParameter(int paramNum, int paramVal) {
        // Returns -1 while closed; otherwise returns the reader's result, or -1 if no reader is
        // open.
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
        return ScanConstants.SCANNER_SE2100;
    }

    @Override
    public String getScannerSerialNumber() {
        // Returns the raw sysfs content, trailing newline included, or an empty string if the file
        // is missing or cannot be read.
        return getScannerSerialNum();
    }

    @Override
    public int getDelayStartDecodeTime() {
        return DELAY_START_DECODE_TIME;
    }

    @Override
    public String getXmlMarking() {
        return SE2100_XML_MARKING;
    }

    @Override
    public String[] getSymbologyParamsXmlList() {
        return SE2100_SYMB_PARAM_XML_LIST;
    }

    @Override
    public void sendFactoryResetCmd() {
        // not used in SE2100
        Log.d(TAG, "sendFactoryResetCmd: do nothing");
    }

    /**
     * Three guards run in order: a closed device returns at once, a decode in progress queues the
     * request, and any state other than idle is refused with only a log line.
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

        // Listeners are told the scan is starting before the reader is asked to start, even when
        // that start then fails.
        notifyScanStartReady();

        try {
            Log.d(TAG, "startDecode");
            // State and flag are set before the native call, so both already show a decode in
            // progress when the reader reports its result.
            mState = STATE_DECODE;
            mIsDecoding = true;
            int ret = mBarCodeReader.startDecode();
            Log.d(TAG, "startDecode: mBarCodeReader.startDecode ret = " + ret);
            // A return of -1 rolls both back, queues the request and posts MSG_DECODING_FALSE. The
            // handler then clears mIsDecoding and retries only if continuous scanning is on, or if
            // queue mode finds a request less than 300 ms old.
            if (-1 == ret) {
                mState = STATE_IDLE;
                mIsDecoding = false;
                Log.w(TAG, "startDecode: ret fail.  Add to scan req list and send msg.");
                addToStartScanReqList();
                sendDecodingMessage();
            }
        } catch (Exception ex) {
            Log.e(TAG, " startDecode failed Exception : " + ex);
            // Any exception runs the full recovery: close, wait one second, reopen.
            restartScannerForError();
        }
    }

    /**
     * In this class mIsDecoding is cleared only by close() and by the MSG_DECODING_FALSE handler,
     * and that message is posted from onDecodeComplete or after a failed start, not from here.
     */
    public void stopDecode() {
        if (!mScanEnable) {
            Log.d(TAG, "stopDecode: scan not open");
            return;
        }

        if (!mIsDecoding) {
            Log.d(TAG, "stopDecode: not Decoding");
            return;
        }

        Log.d(TAG, "stopDecode");
        setIdle();
    }

    @Override
    public void onDecodeComplete(int symbology, int length, byte[] data,
            BarCodeReader reader) {
        // symbology; barcode type value
        // length: if it is larger than 0, decode success; if it is lower than
        // 0. decode failed.
        Log.d(TAG, "onDecodeComplete  symbology = " + symbology + " length = " + length);
        // Only a decode-in-progress state is reset here; if setIdle already made the state idle,
        // it stays idle.
        if (mState == STATE_DECODE) {
            mState = STATE_IDLE;
        }
        if (length > 0) {
            // Outside trigger modes 7 and 9 the reader is told to stop after a successful read.
            if (!isHandsFree() && !isAutoAim()) {
                if (mBarCodeReader != null) {
                    mBarCodeReader.stopDecode();
                }
            }

            // Symbology 105 is reported as received and never starts an image save.
            if (symbology == 105) {
                reportScanData(symbology, length, data);
            } else {
                // For 153 the symbology is replaced by data[0], and the payload is rebuilt from
                // its segments. The length passed on is the joined segments' length.
                if (symbology == 153) {
                    // the real symbology is in the first byte, followed by packed segments
                    symbology = data[0];
                    data = processSymbology99Data(data);
                    length = data.length;
                }
                reportScanData(symbology, length, data);
                // Each successful non-105 result adds one pending save, and the save thread is
                // started on the first one.
                if (mSaveLastDecodeImage) {
                    mSaveLastImgCount.incrementAndGet();
                    startSaveDecImgThread();
                }
            }
        } else {
            processDecodeLengthException(length, symbology);
        }

        // A length of -3 is a count report during multi-decode rather than the end of a decode, so
        // no message is posted and mIsDecoding stays true. Every other result posts
        // MSG_DECODING_FALSE, which clears the flag 10 ms later.
        if (length != -3) {
            sendDecodingMessage();
        }
    }

    private void createMsgHandler() {
            // new Handler() without a Looper binds to the looper of the thread that calls open(),
            // so handleMessage and the startDecode or restart it triggers run on that thread.
            mHandler = new Handler() {
                public void handleMessage(Message msg) {

                    switch (msg.what) {
                        case MSG_DECODING_FALSE:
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

    /**
     * Continuous scanning takes priority: when it is on, the request queue is neither checked nor
     * drained.
     */
    private void goOnWithNextScanIfNeeded() {
        if (mScanOnDecodeCompleteTriggered) {
            startDecode();
        } else if (consumeStartScanReqList()) {
            startDecode();
        }
    }

    private void sendDecodingMessage() {
        // mHandler must already exist; open() creates it before the reader and its callbacks are
        // set up.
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

    private void removeRestartScanMessage() {
        if (mHandler == null) {
            return;
        }
        if (mHandler.hasMessages(MSG_RESTART_SCAN_FOR_ERROR)) {
            mHandler.removeMessages(MSG_RESTART_SCAN_FOR_ERROR);
        }
    }

    /**
     * Copies the first length bytes, decodes them with the current coding format and stores the
     * type and text in base-class fields before notifying. A non-positive length, such as a 153
     * payload with no complete segment (length 0 after joining), reports an empty string and a
     * null raw array.
     */
    private void reportScanData(int symbology, int length, byte[] data) {
        mBarcodeType = symbology;
        final byte[] barcodeRawByte = (length > 0) ? new byte[length] : null;
        if (barcodeRawByte != null) {
            System.arraycopy(data, 0, barcodeRawByte, 0, length);
        }
        if (barcodeRawByte != null) {
            mBarcodeData = decodeByteToString(barcodeRawByte);
        } else {
            Log.e(TAG, "reportScanData: barcodeRawByte = null");
            mBarcodeData = "";
        }
        Log.d(TAG, "notifyScanComplete, mBarcodeType = " + mBarcodeType + " decodeDataString = " + mBarcodeData);
        notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, mBarcodeType, mBarcodeData, barcodeRawByte);
    }

    /**
     * Layout: data[1] is the segment count. Each segment is 2 skipped bytes, 1 length byte, then
     * that many payload bytes. Example: [s,2,x,x,3,a,b,c,y,y,1,d] gives a,b,c,d.
     * The output holds exactly the joined segments.
     */
    private byte[] processSymbology99Data(byte[] data) {
        int i = 0, n = 0, s = 0, d = 0, len = 0;
        byte[] d99 = new byte[data.length];
        // With no byte at index 1 there is no segment count, so a new array as long as the input
        // is returned without reading any segment.
        if (data.length < 2) {
            return d99;
        }
        // The mask reads the count as 0 to 255, so a byte 0xC8 gives 200 segments instead of -56;
        // the length byte below is read the same way.
        n = data[1] & 0xFF;
        s = 2;
        d = 0;
        for (i = 0; i < n; i++) {
            // Skips the two bytes before each length byte. If that length byte would lie past the
            // end, the loop stops and the segments already joined are kept.
            s += 2;
            if (s >= data.length) {
                break;
            }
            len = data[s++] & 0xFF;
            // A segment that runs past the input, or would overflow the output, ends the loop.
            // Since d99 is as long as the input, the joined data always fits; a length byte of 5
            // with only 3 bytes left stops the loop there.
            if (len > data.length - s || len > d99.length - d) {
                break;
            }
            System.arraycopy(data, s, d99, d, len);
            s += len;
            d += len;
        }
        // Trims the output to the d bytes actually copied, so the caller's length equals the
        // joined size.
        data = Arrays.copyOf(d99, d);
        return data;
    }

    /**
     * Of these cases only -3 sends no notification, and its decode count arrives in the symbology
     * argument; each failure status is sent with type 0 and no data.
     */
    private void processDecodeLengthException(int length, int symbology) {
        switch (length) {

        case -3:
            Log.d(TAG, "multi-decode count , decode-count = " + symbology);
            break;
        case -2:
            Log.d(TAG , "decode failed with status " + length);
            notifyScanComplete(ScanConstants.DECODE_STATUS_ERROR,
                    0x00, null);
            break;
        case -1:
            Log.d(TAG, "decode cancelled");
            notifyScanComplete(ScanConstants.DECODE_STATUS_CANCELED,
                    0x00, null);
            break;
        case 0:
            Log.d(TAG, "decode timed out");
            notifyScanComplete(ScanConstants.DECODE_STATUS_TIMEOUT,
                    0x00, null);
            break;
        default:
            Log.d(TAG , "decode failed with status " + length);
            notifyScanComplete(ScanConstants.DECODE_STATUS_UNKNOWN,
                    0x00, null);
            break;
        }
    }

    @Override
    public void onError(int error, BarCodeReader reader) {
        Log.e(TAG, "BarCodeReader ERROR with error code = " + error);
        restartScannerForError();
    }

    /**
     * Started on the first save and kept running afterwards; the null check keeps it to one thread
     * until stopSaveDecImgThread clears the field.
     */
    private void startSaveDecImgThread() {
        if (null == mSaveLastDecImgThread) {
            mSaveLastDecImgThread = new SaveLastDecImgThread();
            mSaveLastDecImgThread.start();
        }
    }

    private void stopSaveDecImgThread() {
        if (mSaveLastDecImgThread != null) {
            mSaveLastDecImgThread.stopRunning();
            mSaveLastDecImgThread.interrupt();
            try {
                // a save pass in progress ends before close() releases the reader
                mSaveLastDecImgThread.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status if the wait is interrupted; the field is
                // still cleared below.
                Thread.currentThread().interrupt();
            }
            mSaveLastDecImgThread = null;
        }
    }

    private class SaveLastDecImgThread extends Thread {

        /**
         * volatile so that run() sees a value written by stopRunning on another thread.
         */
        private volatile boolean mStopRunning = false;

        public void stopRunning() {
            this.mStopRunning = true;
        }

        public void run() {
            // Each 200 ms pass saves at most one image, so three decodes between passes take three
            // passes, and each pass fetches whatever image the reader holds at that moment.
            while (!mStopRunning) {
                if (mSaveLastImgCount.get() > 0) {
                    mSaveLastImgCount.decrementAndGet();
                    getLastDecodeImage();
                }

                // Checking again after a save lets a stop requested during that save end the
                // thread without the 200 ms wait.
                if (!mStopRunning) {
                    OdmUtil.delayms(200);
                } else {
                    return;
                }
            }
        }
    };

    private void getLastDecodeImage() {

        // Runs on the save thread and calls the reader directly.
        byte[] imageData = mBarCodeReader.getLastDecImage();

        if (null == imageData) {
            Log.d(TAG, "BarCodeReader getLastDecImage data null .");
            return;
        }
        // The previous bitmap is recycled before the new one is decoded, so only one decoded image
        // is held at a time.
        if (mBitmapData != null && !mBitmapData.isRecycled()) {
            mBitmapData.recycle();
            mBitmapData = null;
        }

        mBitmapData = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if (null == mBitmapData) {
            Log.d(TAG, "getLastDecImage, create bitmap failed, no bitmap .");
            return;
        }

        // Every save uses the same file name, so only the latest image stays on disk.
        saveLastDecodeBitmap(mBitmapData, "temp.png");
    }

    private void saveLastDecodeBitmap(Bitmap bitmap, String fileName) {

        Log.d(TAG, "save Last Decode Bitmap .");

        // Writes to temp/temp.png under external storage. mkdir creates only that one directory
        // level, and if the file cannot be opened the error is printed and the image is skipped.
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
     * Recovers the scanner after an error: closes and reopens the device,
     * then notifies listeners that the scanner was reset.
     */
    private void restartScannerForError() {
        close();
        // Blocks the calling thread for one second between close and open; both reset
        // notifications are sent even when open() returns false.
        OdmUtil.delayms(1000);
        open();
        notifyScannerReset(ScanConstants.TYPE_RECOVER_SCANNER_PARRM);
        notifyScannerReset(ScanConstants.TYPE_RESET_CONTINUE_SCAN);
    }

    private boolean isHandsFree() {
        return (trigMode == 7) ? true : false;
    }

    private boolean isAutoAim() {
        return (trigMode == 9) ? true : false;
    }

    /**
     * Returns the state before the call. Leaving STATE_DECODE also stops the reader, and the state
     * is already idle before the reader is called.
     */
    private int setIdle() {
        int prevState = mState;
        int ret = mState;
        mState = STATE_IDLE;
        switch (prevState) {
            case STATE_IDLE:
                break;
            case STATE_DECODE:
                Log.d(TAG, "BarCodeReader stopDecode .");
                if (mBarCodeReader != null) {
                    mBarCodeReader.stopDecode();
                }
                break;
            default:
                ret = 0;
        }
        return ret;
    }

    @Override
    public void onEvent(int event, int info, byte[] data,
            BarCodeReader reader) {
        // Events are only logged; none of them changes state or starts a restart.
        switch (event) {
        case 5:
            Log.d(TAG, "Scan Mode Changed Event .");
            break;
        case 6:
            Log.d(TAG, "Motion Detect Event .");
            break;
        case 7:
            Log.e(TAG, "BCRDR_EVENT_SCANNER_RESET");
            break;
        default:
            break;
        }
    }

    public int doGetParam(int num) {
        try {
            return mBarCodeReader.getNumParameter(num);
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * Returns -1 without touching the hardware when no reader is open; otherwise returns the
     * reader's own code, which is also logged.
     */
    public int doSetParam(int num, int val) {
        try {
            int ret = -1;
            if (mBarCodeReader != null) {
                ret = mBarCodeReader.setParameter(num, val);
            }
            Log.d(TAG, " doSetParam,  num = " + num + "    val = " + val + "   ret = " + ret);
            return ret;
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    public int doSetParam(int num, String val) {
        try {
            int ret = -1;
            if (mBarCodeReader != null) {
                // Sentinel strings let a text setting carry null or the empty string: any of three
                // spellings of null sends a real null, and "emptyString" sends "".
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
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * Stops any decode first, then resets the reader's parameters; the reader is called without a
     * null check, so open() must have succeeded.
     */
    public void doDefaultParams() {
        setIdle();
        mBarCodeReader.setDefaultParameters();
        Log.d(TAG, " doDefaultParams .  ");
    }

    /* coding format features begin */

    public static final int CODING_FORMAT_UNICODE = 0;
    public static final int CODING_FORMAT_GBK = 1;
    public static final int CODING_FORMAT_GB2312 = 2;
    public static final int CODING_FORMAT_SJIS = 3;
    public static final int CODING_FORMAT_EUC_JP = 4;
    public static final int CODING_FORMAT_UTF8 = 5;
    public static final int CODING_FORMAT_ISO8859_1 = 6;
    public static final int CODING_FORMAT_AUTO_GUESS = 7;

    /**
     * Valid indexes run from 0 to 7; setCodingFormat and getCodingFormatString both check against
     * this range.
     */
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
     * Index of the charset used by decodeByteToString; it starts at unicode and keeps its value
     * across close and open.
     */
    private int mCodingFormat = CODING_FORMAT_UNICODE;

    /**
     * Out-of-range values, including -1 from an unknown name, return -1 and keep the current
     * format.
     */
    public int setCodingFormat(int codingFormat) {
        if ((codingFormat < CODING_FORMAT_INDEX_MIN)
                || (codingFormat > CODING_FORMAT_INDEX_MAX)) {
            Log.e(TAG, "setCodingFormat: unknown index = "
                    + codingFormat);
            return -1;
        }

        mCodingFormat = codingFormat;
        return 0;
    }

    public int setCodingFormat(String format) {

        int index = getCodingFormatIndex(format);
        return setCodingFormat(index);
    }

    /**
     * Matching is exact and case-sensitive, so "UTF8" or null gives -1.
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

    public String getCodingFormatString(int index) {
        if ((index < CODING_FORMAT_INDEX_MIN) || (index > CODING_FORMAT_INDEX_MAX)) {
            Log.e(TAG, "getCodingFormatString: unknown index = " + index);
            return null;
        } else {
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
    }

    /**
     * Unicode and auto_guess both use the platform default charset. Other formats pass their
     * lowercase name, for example gbk or sjis, to new String(data, name), and the last branch
     * returns an empty string.
     */
    private String decodeByteToString(byte[] data) {

        String str = "";
        String format = getCodingFormatString(mCodingFormat);
        if (mCodingFormat == CODING_FORMAT_UNICODE) {
            // if the format is unicode, do not need try-catch
            str = new String(data);
        } else if (mCodingFormat == CODING_FORMAT_AUTO_GUESS) {
            Log.e(TAG, "decodeByteToString: auto guess format mode is NOT supported now");
            str = new String(data);
        } else if (format != null) {
            try {
                str = new String(data, format);
            } catch (UnsupportedEncodingException ex) {
                // fall back to the default charset
                Log.e(TAG, "decodeByteToString: unsupported format , format = " + format
                        + " . Try default instead.");
                str = new String(data);
            }
        } else {
            Log.e(TAG, "decodeByteToString: unknown error , mCodingFormat = " + mCodingFormat);
        }
        return str;
    }

    /* coding format features end */

    /**
     * scan request buffer queue features Scan request queue mode:
     * Enable-mode: if a scan request (startDecode()) comes when
     * the scanner is scanning, keep the scan-request into the queue,
     * when the scanner's status turns to idle, send the next
     * scan-request to execute.
     * Disable-mode: just execute the scan request.
     */
    private boolean mEnableScanReqBufQueMode = false;

    // the queue length is capped
    private static final int SCAN_REQ_NUM_MAX = 10;
    /**
     * A queued request that is older than this when the current decode ends is thrown away.
     */
    private static final long SCAN_REQ_TIMEOUT_MS = 300;
    private Object mScanReqLock = new Object();
    /**
     * Request times in milliseconds, oldest first, guarded by mScanReqLock and replaced with a new
     * empty list on each open().
     */
    private LinkedList<Long> mScanReqList = new LinkedList<>();

    private void initStartScanReqList() {
        synchronized (mScanReqLock) {
            mScanReqList = new LinkedList<>();
        }
    }

    /**
     * Adds the request whatever the queue mode; when 10 are already queued, the new one is dropped
     * with a warning.
     */
    private void addToStartScanReqList() {
        synchronized (mScanReqLock) {
            if (mScanReqList.size() < SCAN_REQ_NUM_MAX) {
                mScanReqList.addLast(System.currentTimeMillis());
            } else {
                Log.w(TAG, "addToStartScanReqList: too many reqs");
            }
        }
    }

    /**
     * Drops stale entries from the front until it finds a fresh one. With requests queued at 1000
     * and 1250 and a check at 1400, the first is 400 ms old and dropped, the second is 150 ms old
     * and returns true, leaving the list empty.
     */
    private boolean consumeStartScanReqList() {
        if (!mEnableScanReqBufQueMode) {
            Log.i(TAG, "consumeStartScanReqList: feature disabled");
            return false;
        }

        Long req = 0L;
        synchronized (mScanReqLock) {
            Long currentTime = System.currentTimeMillis();
            while (mScanReqList.size() > 0) {
                req = mScanReqList.get(0);
                mScanReqList.remove(0);
                if (currentTime - req < SCAN_REQ_TIMEOUT_MS) {
                    Log.w(TAG, "consumeStartScanReqList: retry scan now");
                    return true;
                }
            }
        }
        return false;
    }

    // internal serial number and model number
    public String getScannerSerialNum(){
        // Reads the whole sysfs file with no trimming; see readFile.
        return SE2100ScanDev_V20.readFile(SERIAL_NUMBER_PATH);
    }

    public String getScannerModelNum(){
        return SE2100ScanDev_V20.readFile(MODEL_NUMBER_PATH);
    }

    /**
     * Reads the whole file in chunks of 1024 chars and keeps line breaks; a missing file or a read
     * error gives an empty string.
     */
    private static String readFile(String filePath) {
        String res = "";
        File file = new File(filePath);
        if (!file.exists()) {
            return res;
        }

        try (FileReader fileReader = new FileReader(file)) {
            int count = 0;
            char[] buf = new char[1024];
            while ((count = fileReader.read(buf)) > 0) {
                res += new String(buf, 0, count);
            }
        } catch (IOException e){
            res = "";
        }
        return res;
    }
}
