/*
 * Drives a barcode scan engine through the Decoder library for the BaseScanDev framework, turning
 * open, scan, stop and parameter calls into decoder calls and reporting results through
 * notifyScanComplete. startScan runs each decode on a fresh ReadThread, which waits on the decoder
 * in single or multi-read mode; in multi-read mode each read arrives through the listener method
 * onMultiReadCallback, and onKeepGoingCallback lets stopScan end a wait early. Multi-read settings
 * and counters are shared between threads under LOCK_FOR_MULTI_DECODE_SETUP, while the volatile
 * mIsDecoding and mKeepGoing let stopScan and close wait for a decode to finish. Certain decoder
 * error codes schedule a close-and-reopen through a Handler, and system properties tune exposure,
 * limits, battery thresholds and debug image dumps. open must succeed before startScan can decode.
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
 * Registers itself as the decoder's listener in open and removes itself in close, which is how
 * onKeepGoingCallback and onMultiReadCallback get called.
 */
public class N3601ScanDev_V20 extends BaseScanDev implements DecoderListener {
	
	private static final String TAG = "N3601ScanDev_V20";
	
	private static final boolean DEBUG = true;
	
	public static final String N3601_EXIST = "/sys/devices/virtual/misc/n5600/2d_exist_type";
	
	private static final int DELAY_START_DECODE_TIME = 500;
	
	private static final String N3601_XML_MARKING = "n3601";
	private static final String XML_DIVIDER = "_";
	private static final String XML_SUFFIX = ".xml";
	/**
	 * Base names of the per-symbology parameter files; N3601_SYMB_PARAM_XML_LIST passes them to
	 * ScanConstants.getfullNameList with the n3601_ prefix and .xml suffix, and
	 * getSymbologyParamsXmlList hands that list out, so order and spelling here must match those
	 * files.
	 */
	private static final String[] SYMB_PARAM_FOR_XML = new String[] { 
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
			"matrix25",   // 15
			"koreapost",
			"strt25",
			"chinapost",
			"telepen",
			"setting_1d", // 20
			"setting_2d", // 21
			"setting_ocr", // 22
        };
	private static final String[] N3601_SYMB_PARAM_XML_LIST = ScanConstants.getfullNameList(SYMB_PARAM_FOR_XML, N3601_XML_MARKING + XML_DIVIDER, XML_SUFFIX);

	/**
	 * Indexes for setSingleParameter and setSingleStringParameter count down from -100: OCR mode
	 * is -100, the five template mask bits are -101 to -105, and the user template is -106, which
	 * is also the lowest value.
	 */
	private static final int ODM_INDEX_SINGLE_PARAM_OCR_BASE = -100;
	
	private static final int ODM_INDEX_SINGLE_PARAM_OCR_MODE = ODM_INDEX_SINGLE_PARAM_OCR_BASE - 0;
	
	private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_USER = ODM_INDEX_SINGLE_PARAM_OCR_BASE - 1;
	private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_PASSPORT = ODM_INDEX_SINGLE_PARAM_OCR_BASE - 2;
	private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_ISBN = ODM_INDEX_SINGLE_PARAM_OCR_BASE - 3;
	private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_PRICE_FIELD = ODM_INDEX_SINGLE_PARAM_OCR_BASE - 4;
	private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_MICRE13B = ODM_INDEX_SINGLE_PARAM_OCR_BASE - 5;
	
	private static final int ODM_INDEX_SINGLE_PARAM_OCR_USER_TEMPLATE = ODM_INDEX_SINGLE_PARAM_OCR_BASE - 6;
	
	private static final int ODM_INDEX_SINGLE_PARAM_OCR_MIN = ODM_INDEX_SINGLE_PARAM_OCR_USER_TEMPLATE;
	
	//////////////////////////////////////////////////////////////////////////////////////
	private static final boolean FEATURE_DEBUG_RAW_IMAGE_DUMP = SystemProperties.getBoolean("ro.n3601.raw.image.dump", false);
	
	/**
	 * Static, so the dump file counter is shared by every instance and survives close and reopen;
	 * getStaticDumpCountString advances it.
	 */
	private static int sDumpCount = 0;
	
	//////////////////////////////////////////////////////////////////////////////////////
	private static final String PERSIST_DELAY_WAKEUP_MS = "persist.sys.delay.wake.n3601";
	/**
	 * Extra wait in ms that wakeUp applies before open, read from the property on every wake; 0 or
	 * below means no wait.
	 */
	private static final int DEFAULT_DELAY_WAKEUP_MS = 0;
	
	/**
	 * Comma-separated integers read at each open and passed to setExposureSettings; a missing or
	 * empty property leaves exposure settings untouched.
	 */
	private static final String PERSIST_EXPOSURE_SETTINGS_INT_ARRAY = "persist.sys.exp.array.n3601";
	private static final int[] DEMO_EXPOSURE_SETTINGS_INT_ARRAY = {4, 130}; 
	
	/**
	 * Read at each open; only values of 0 or more reach setExposureMode, so the -1 default skips
	 * the call.
	 */
	private static final String PERSIST_EXPOSURE_MODE_INT_VALUE = "persist.sys.exp.mode.n3601";
	private static final int DEMO_EXPOSURE_MODE_INT_VALUE = 0x2; 
	private static final int INVALID_EXPOSURE_MODE_INT_VALUE = -1; 
	
	//////////////////////////////////////////////////////////////////////////////////////
	
	private final static boolean NEED_KILL_APP_WHEN_RESTART_SCANNER = SystemProperties.getBoolean("ro.n3601.restart.by.kill.app", false);
	
	/**
	 * Decode attempt and search limits read at each open; only values above 0 replace the
	 * decoder's current DecodeOptions fields.
	 */
	private static final String PERSIST_DEC_ATTEMPT_LIMIT_INT_VALUE = "persist.sys.dec.atpt.lmt.n3601";
	private static final int INVALID_DEC_ATTEMPT_LIMIT_INT_VALUE = -1; 
	
	private static final String PERSIST_SEARCH_LIMIT_INT_VALUE = "persist.sys.search.limit.n3601";
	private static final int INVALID_SEARCH_LIMIT_INT_VALUE = -1; 
	
	//////////////////////////////////////////////////////////////////////////////////////
	private final static boolean NEED_TRY_RESTART_WHEN_BOOT = SystemProperties.getBoolean("ro.n3601.restart.when.boot", false);
	/**
	 * Copied from the read-only property so the boot-time connect and disconnect cycle in open
	 * runs at most once per instance; open clears it after the first try.
	 */
	private boolean mNeedTryRestartWhenBoot = NEED_TRY_RESTART_WHEN_BOOT;
	
	//////////////////////////////////////////////////////////////////////////////////////
	private final static int BATTERY_PCT_THR_WARNING = SystemProperties.getInt("ro.n3601.battery.pct.thr.w", -1);
	/**
	 * Battery thresholds in percent; the -1 default makes the getters fall back to BaseScanDev and
	 * lets checkBatteryPct skip that level.
	 */
	private final static int BATTERY_PCT_THR_FATAL = SystemProperties.getInt("ro.n3601.battery.pct.thr.f", -1);
	//////////////////////////////////////////////////////////////////////////////////////
	
	private int mNumberOfCameras = 0;
	private String mCodeData = null;
	private Context mContext;
	/**
	 * True from a successful connect in open until close; startScanInternal refuses to decode
	 * while it is false.
	 */
	private volatile boolean mScanEnable = false;
	
	/**
	 * mIsDecoding is true while a ReadThread is inside the decoder wait, and stopScan spins on it.
	 * mKeepGoing is what onKeepGoingCallback returns; it is set true before each wait and cleared
	 * by stopScan.
	 */
	private volatile boolean mIsDecoding = false;
	private volatile boolean mKeepGoing = false;

	// Decoder
	public Decoder mDecDecoder = null;
	/**
	 * Reused for every single-mode decode; it is passed to waitForDecodeTwo and its length
	 * afterwards decides success.
	 */
	private DecodeResult mDecResult = null;
	/**
	 * Time limit in ms for each decoder wait; updateScannerParam sets it from key_scan_timeout in
	 * steps of 100 ms.
	 */
	private volatile int mDecodeTimeout = 5000;  // ms
	
	//////////////////////////////////////////////////////////////////////////////////////
	
	private ReadThread mReadThread;
	
	/**
	 * Message that restarts the scanner; queued by restartScannerIfNeeded.
	 */
	private final static int MSG_RESTART_SCANNER = 1;
	private Handler mHandler = null;
	
	//////////////////////////////////////////////////////////////////////////////////////
	
	private String mAPIRevision = null;
	private String mDecoderRevision = null;
	private String mSecondaryDecoderRevision = null;
	private String mControlLogicRevision = null;
	private String mDecThreadsRevision = null;
	private String mScanDriverRevision = null;
	
	/**
	 * Read in open; saveLastImageIfNeeded needs both above 0 and expects the last image to hold
	 * exactly width times height bytes.
	 */
	private int mImageWidth = 0;
	private int mImageHeight = 0;
	
	//////////////////////////////////////////////////////////////////////////////////////
	
	private static final int DEFAULT_COUNT_MAX_FOR_MULTI_DECODE = 1;
	/**
	 * Static, so it is shared across instances; guards the multi-read flags, counter and queue as
	 * one unit between the decode thread's callback, startScanInternal and the setters.
	 */
	private static final Object LOCK_FOR_MULTI_DECODE_SETUP = new Object();
	private volatile boolean mEnableMultiDecodeMode = false;
	private volatile int mCountMaxForMultiDecode = DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
	/**
	 * Reads counted in the current multi-read scan; reset to 0 at the start of each scan and
	 * compared with mCountMaxForMultiDecode.
	 */
	private volatile int mCountMultiDecode = 0;
	private volatile boolean mEnableFullReadModeForMultiDecode = false;
	/**
	 * With full read mode on, results wait here until the target count is reached and are then
	 * delivered in arrival order.
	 */
	private ConcurrentLinkedQueue<DecodeResult> mFullReadMultiDecodeResultQueue = new ConcurrentLinkedQueue<DecodeResult>();
	
	//////////////////////////////////////////////////////////////////////////////////////
	
	public static final int CODING_FORMAT_UNICODE = 0;
	/**
	 * Indexes 0 to 7 are consecutive so that range checks against CODING_FORMAT_INDEX_MIN and
	 * CODING_FORMAT_INDEX_MAX are enough; each has a matching name below for getCodingFormatIndex
	 * and getCodingFormatString.
	 */
	public static final int CODING_FORMAT_GBK = CODING_FORMAT_UNICODE + 1;
	public static final int CODING_FORMAT_GB2312 = CODING_FORMAT_GBK + 1;
	public static final int CODING_FORMAT_SJIS = CODING_FORMAT_GB2312 + 1;
	public static final int CODING_FORMAT_EUC_JP = CODING_FORMAT_SJIS + 1;
	public static final int CODING_FORMAT_UTF8 = CODING_FORMAT_EUC_JP + 1;
	public static final int CODING_FORMAT_ISO8859_1 = CODING_FORMAT_UTF8 + 1;
	public static final int CODING_FORMAT_AUTO_GUESS = CODING_FORMAT_ISO8859_1 + 1;
	public static final int CODING_FORMAT_INDEX_MIN = CODING_FORMAT_UNICODE;
	public static final int CODING_FORMAT_INDEX_MAX = CODING_FORMAT_AUTO_GUESS;
	public static final int CODING_FORMAT_INDEX_INVALID = -1;
	
	/**
	 * Names accepted by setCodingFormat(String); apart from unicode and auto_guess,
	 * decodeByteToString passes them to the String constructor as charset names.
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
	 * Index 0 (unicode) decodes with the platform default charset.
	 */
	private int mCodingFormat = CODING_FORMAT_UNICODE;
	
	//////////////////////////////////////////////////////////////////////////////////////

	public N3601ScanDev_V20(Context context) {
		super(context);
		// The camera count is what open() later passes as the scan id.
		mNumberOfCameras = Camera.getNumberOfCameras();
		mContext = context;
		
		//////////////////////////////////////////////////////////////////////////////////////
		if (mDecDecoder == null) {
			// The Decoder and result objects are created once here and kept across close and
			// reopen; only the library connection is opened and closed.
			mDecDecoder = new Decoder();
		}
		if (mDecResult == null) {
			mDecResult = new DecodeResult();
		}
	}

	/**
	 * Listener callback; answers true until stopScan clears mKeepGoing, so a pending wait can be
	 * told to stop.
	 */
	@Override
	public boolean onKeepGoingCallback() {
		return mKeepGoing;
	}
	
	@Override
	public boolean onMultiReadCallback() {
		// 1, called in decode thread
		// 2, return value is used to determine whether decoding should continue or not
		// 3, be careful to access shared data or build relationship with other class/method
		if (mDecDecoder == null) {
			Log.e(TAG, "onMultiReadCallback: mDecDecoder = null");
			return false;
		}
		
		// A failed or non-positive length counts as no result and returns false.
		int barcodeLength = -1;
		try {
			barcodeLength = mDecDecoder.getBarcodeLength();
		} catch (DecoderException e) {
			Log.e(TAG, "onMultiReadCallback: getBarcodeLength() failed");
		}
		if (barcodeLength <= 0) {
			Log.e(TAG, "onMultiReadCallback: invalid barcodeLength , barcodeLength = " + barcodeLength);
			return false;
		}
		
		byte[] barcodeByteData = null;
		try {
			// Bytes and the string are fetched before taking the lock, so decoder calls never run
			// while a setter waits on it; a null byte array gives an empty string.
			barcodeByteData = mDecDecoder.getBarcodeByteData();
		} catch (DecoderException e) {
			Log.e(TAG, "onMultiReadCallback: getBarcodeByteData() failed");
		}
		String barcodeData = (barcodeByteData != null) ? decodeByteToString(barcodeByteData) : "";
		
		synchronized (LOCK_FOR_MULTI_DECODE_SETUP) {
			// Checked under the lock because setMultiDecodeMode may turn the mode off after the
			// scan started; returning false then ends the read.
			if (!mEnableMultiDecodeMode) {
				Log.e(TAG, "onMultiReadCallback: multi decode mode disabled");
				return false;
			}
			
			// Full read mode holds results back; otherwise each read is reported at once with
			// status success.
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
			
			// Example with a target of 3 and full read on: reads 1 and 2 are queued and return
			// true; read 3 makes the count 3, all three are sent in order, and false ends the
			// scan. With full read off the same three are each sent at once.
			mCountMultiDecode++;
			if (mCountMultiDecode >= mCountMaxForMultiDecode) {
				Log.d(TAG, "onMultiReadCallback: count reach max");
				if (mEnableFullReadModeForMultiDecode) {
					// Draining runs under the lock, so startScanInternal cannot clear the queue
					// while results are still being sent.
					while (!mFullReadMultiDecodeResultQueue.isEmpty()) {
						DecodeResult result = mFullReadMultiDecodeResultQueue.poll();
						if (result == null) {
							return false;
						}
						notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, 0, result.barcodeData, result.byteBarcodeData);
					}
					return false;
				} else {
					return false;
				}
			} else {
				return true;
			}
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
		return open(mNumberOfCameras);
	}
	
	public boolean open(int scanId) {
		// A second open while already open only logs and returns true.
		if (mScanEnable) {
			if (DEBUG) {
				Log.e(TAG, "already opened. mScanEnable = " + mScanEnable);
			}
		} else {
			// The Handler is built on the thread of the first open, using that thread's Looper, so
			// the first open must come from a thread that has one; restart messages later run
			// there.
			createHandlerIfNeeded();
			
			// Connects, waits 1 s and disconnects, ignoring every failure, before the real connect
			// below.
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
				// Set before the remaining calls; if enableSymbology throws, the catch turns it
				// back off, while failures inside initOdmParamForOpen are caught there and leave
				// the scanner open.
				mScanEnable = true;
				mDecDecoder.enableSymbology(100);
				
				initOdmParamForOpen();
			} catch (DecoderException e) {
				if (DEBUG) {
					Log.e(TAG, "open excp:" + e);
				}
				// A connect error in restartScannerIfNeeded's list schedules a close-and-reopen;
				// the listener is removed so no callbacks reach a half-open instance.
				restartScannerIfNeeded(e.getErrorCode());
				mScanEnable = false;
				try {
					mDecDecoder.disconnectDecoderLibrary();
					mDecDecoder.setDecoderListeners(null);
				} catch (DecoderException e2) {
				}
			}
		}
		return mScanEnable;
	}
	
	@Override
	public boolean close() {
		Log.e(TAG, "close()");

		// stopScan returns only after the ReadThread has left the decoder wait, so the disconnect
		// below never overlaps a wait.
		if (mIsDecoding) {
			Log.d(TAG, "close: stop decoding first");
			stopScan();
		}

		// Returns true whether or not the disconnect throws; mScanEnable ends false either way.
		try {
			mDecDecoder.disconnectDecoderLibrary();
			mDecDecoder.setDecoderListeners(null);
			mScanEnable = false;
			return true;
		} catch (DecoderException e) {
			if (DEBUG) {
				Log.e(TAG, "close excp:" + e);
			}
			mScanEnable = false;
		}
		return true;
	}

	@Override
	public void sleep() {
		// Sleep is a full close; wakeUp reconnects and reapplies the open-time parameters.
		close();
	}

	@Override
	public void wakeUp() {
		// Read on every wake, so the delay can change without a restart.
		int delayMs = SystemProperties.getInt(PERSIST_DELAY_WAKEUP_MS, DEFAULT_DELAY_WAKEUP_MS);
		Log.i(TAG, "wakeUp: extra delayMs = " + delayMs);
		if (delayMs > 0) {
			OdmUtil.delayms(delayMs);
		}
		open();
	}

	@Override
	public void startScan() {
		// A fatal battery level blocks the scan; a warning level only notifies and carries on.
		if (!checkBatteryPct()) {
			Log.e(TAG, "startScan: battery pct too low !!!");
			return;
		}
	
		// The decode runs on a ReadThread so the caller does not wait; while the previous thread
		// is still alive, no new one starts.
		startReadThread();
	}

	private void startScanInternal() {
		// Locking on this lets only one decode run at a time even if two ReadThreads overlap;
		// mIsDecoding turns away a call that finds a decode in progress.
		synchronized (this) {
			if (!mScanEnable) {
				Log.d(TAG, "scan not open: mScanEnable = " + mScanEnable);
				return;
			}
			
			if(mIsDecoding){
				if (DEBUG) {
					Log.d(TAG, "decoding, please wait");
				}
				return;
			}
			
			// Listeners hear the start before the wait begins.
			notifyScanStartReady();
			
			Log.d(TAG, "startScan...");
			
			int errorId = 0;
			boolean isMultiDecodeMode = false;
			// The mode is copied once under the lock so a change during the wait cannot switch
			// which result path this scan takes; the counter and queue are reset for the new scan.
			synchronized (LOCK_FOR_MULTI_DECODE_SETUP) {
				isMultiDecodeMode = mEnableMultiDecodeMode;
				mCountMultiDecode = 0;
				if (mEnableFullReadModeForMultiDecode) {
					mFullReadMultiDecodeResultQueue.clear();
				}
			}
			Log.d(TAG, "isMultiDecodeMode = " + isMultiDecodeMode);
			
			try {
				// mKeepGoing is set true here so a stopScan from an earlier scan does not end this
				// one at once.
				mIsDecoding=true;
				mKeepGoing=true;
				
				Log.d(TAG, "mDecodeTimeout = " + mDecodeTimeout);
				// Multi mode delivers results only through onMultiReadCallback; single mode leaves
				// its result in mDecResult.
				if (isMultiDecodeMode) {
					mDecDecoder.waitMultipleDecode(mDecodeTimeout);
				} else {
					mDecDecoder.waitForDecodeTwo(mDecodeTimeout, mDecResult);
				}
				
			} catch (DecoderException e){
				// The thrown error code feeds both the status mapping and the restart check below.
				errorId = e.getErrorCode();
				Log.d(TAG, "decode failed, errorId = " + errorId + " , DecoderException = " + e);
				mIsDecoding = false;  // TODO: need this ?
			}
			
			boolean multiDecodeSuccess = false;
			synchronized (LOCK_FOR_MULTI_DECODE_SETUP) {
				if (mEnableFullReadModeForMultiDecode) {
					// Success rule after the wait: with full read on, the exact target count must
					// have been reached; otherwise at least one callback result is enough. When
					// the rule fails without a decoder error, errorId is forced to 5, which
					// getDecodeErrorStatus maps to -1.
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

			// In single mode the multi counter stays 0, so the rule above sets errorId to 5 even
			// after a successful read; the success path does not read errorId and
			// restartScannerIfNeeded takes no action for 5.
			if (!isMultiDecodeMode && mDecResult.length > 0) {
				Log.d(TAG, "decode success");
				
				try {
					mDecResult.byteBarcodeData = mDecDecoder.getBarcodeByteData();
				} catch (DecoderException e){
					Log.e(TAG, "getBarcodeByteData() failed");
				}
				mCodeData = (mDecResult.byteBarcodeData != null) ? decodeByteToString(mDecResult.byteBarcodeData) : "";
				Log.d(TAG, "codeId = " + mDecResult.codeId);
				
				notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, 0, mCodeData, mDecResult.byteBarcodeData);
				
				saveLastImageIfNeeded();
			} else if (!isMultiDecodeMode || !multiDecodeSuccess) {
				Log.d(TAG, "decode failed");
				
				//Notify
			    int decodeStatus = getDecodeErrorStatus(errorId);
				notifyScanComplete(decodeStatus, 0, null);
			}
			
			// Clearing this lets a waiting stopScan or close continue.
			mIsDecoding = false;
			
			// Runs after every scan, so codes 2 and 6 from the wait trigger a restart too.
			restartScannerIfNeeded(errorId);
		}
	}

	/**
	 * Maps decoder error codes to ScanConstants statuses: 0 success, 5 timeout, 11 canceled,
	 * anything else error; for example code 2 gives DECODE_STATUS_ERROR.
	 */
	private int getDecodeErrorStatus(int errorId) {
		int ret = ScanConstants.DECODE_STATUS_UNKNOWN;
		switch (errorId) {
		case 0: // success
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
	public void stopScan() {
		Log.d(TAG, "stopScan...");
		
		// Clearing mKeepGoing first makes onKeepGoingCallback return false, so a wait in progress
		// can end before the loop below starts polling.
		mKeepGoing = false;
		// This only stops a thread that has not yet reached startScanInternal; a running decode is
		// ended by the flag above.
		stopReadThread();
		
		// Polls every 100 ms with no upper bound until startScanInternal clears mIsDecoding, so it
		// must not be called from the ReadThread itself, which would then wait on itself.
		boolean needWait = mIsDecoding;
		if (needWait) {
			Log.i(TAG, "stopScan, waiting for scan thread exit...");
			while (mIsDecoding) {  // mIsDecoding is set to false when the scan thread exits
				OdmUtil.delayms(100);
			}
			Log.i(TAG, "stopScan, scan thread exit");
		}
	}

	@Override
	public int getScannerModel() {
		return ScanConstants.SCANNER_N3601;
	}

	@Override
	public void updateScannerParam(String key, String sValue, boolean bValue) {
		Log.d(TAG, "updateScannerParam: key = " + key + " , sValue = " + sValue + " , bValue = " + bValue);
		switch (key) {
		case "key_scan_timeout":
			if (!TextUtils.isEmpty(sValue)) {
				// The setting is in tenths of a second: "50" gives 5000 ms. An empty value keeps
				// the current timeout; any other value must be a decimal integer or parseInt
				// throws.
				mDecodeTimeout = Integer.parseInt(sValue) * 100;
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
	
	/**
	 * Dispatches the negative OCR indexes: -100 sets the mode, -101 to -105 each toggle one
	 * template bit with paramVal; any other index logs and returns -1.
	 */
	@Override
	public int setSingleParameter(int paramNum, int paramVal) {
		Log.i(TAG, "setSingleParameter: param data , paramNum = " + paramNum + " , paramVal = " + paramVal);
		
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
	}
	
	/**
	 * Only -106 is accepted here, carrying the user template as comma-separated byte values.
	 */
	@Override
	public int setSingleStringParameter(int paramNum, String paramVal) {
		Log.i(TAG, "setSingleStringParameter: param data , paramNum = " + paramNum + " , paramVal = " + paramVal);
		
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
	
	/**
	 * Edits one field of the SymbologyConfig for symbology paramNum1 by read-modify-write. A
	 * paramNum2 of 0 or more is a bit mask for Flags, set when paramVal is nonzero and cleared
	 * when it is 0; -2 sets MinLength and -4 sets MaxLength to paramVal, with Mask set to 1, 2 or
	 * 4 alongside. Returns 0 on success, -1 on any failure or unknown selector.
	 */
	@Override
	public int setDoubleParameter(int paramNum1, int paramNum2, int paramVal) {
		final SymbologyConfig symConfig = new SymbologyConfig(paramNum1);
		try {
			mDecDecoder.getSymbologyConfig(symConfig);
		} catch (DecoderException e) {
			Log.e(TAG, "setDoubleParameter: get symConfig exception=" + e);
			return -1;
		}
		
		Log.i(TAG, "setDoubleParameter: before set , paramNum1 = " + paramNum1 + " , paramNum2 = " + paramNum2 
				+ " , paramVal = " + paramVal
				+ " , symConfig.symID = " + symConfig.symID
				+ " , symConfig.Mask = " + symConfig.Mask
				+ " , symConfig.Flags = " + symConfig.Flags
				+ " , symConfig.MinLength = " + symConfig.MinLength
				+ " , symConfig.MaxLength = " + symConfig.MaxLength);
		
		if (paramNum2 >= 0) {
			symConfig.Mask = 1;
			// Example: Flags 0x3 with paramNum2 0x2 and paramVal 0 gives 0x1; paramNum2 0x4 with
			// paramVal 1 gives 0x7.
			symConfig.Flags = (paramVal == 0) ? (symConfig.Flags & ~paramNum2) : (symConfig.Flags | paramNum2);
		} else {
			// The selector is negated, so -2 becomes 2 and -4 becomes 4; any other negative fails
			// before anything is written.
			int specialParamMask = -paramNum2;
			switch (specialParamMask) {
			case 2:
				symConfig.Mask = 2;
				symConfig.MinLength = paramVal;
				break;
			case 4:
				symConfig.Mask = 4;
				symConfig.MaxLength = paramVal;
				break;
			default:
				Log.e(TAG, "setDoubleParameter: unknown specialParamMask = " + specialParamMask);
				return -1;
			}
		}
		
		try {
			mDecDecoder.setSymbologyConfig(symConfig);
		} catch (DecoderException e) {
			Log.e(TAG, "setDoubleParameter: set symConfig exception=" + e);
			return -1;
		}
		
		Log.i(TAG, "setDoubleParameter: after  set , paramNum1 = " + paramNum1 + " , paramNum2 = " + paramNum2 
				+ " , paramVal = " + paramVal
				+ " , symConfig.symID = " + symConfig.symID
				+ " , symConfig.Mask = " + symConfig.Mask
				+ " , symConfig.Flags = " + symConfig.Flags
				+ " , symConfig.MinLength = " + symConfig.MinLength
				+ " , symConfig.MaxLength = " + symConfig.MaxLength);
		return 0;
	}
	
	@Override
	public int getDelayStartDecodeTime() {
		return DELAY_START_DECODE_TIME;
	}
	
	@Override
	public String getXmlMarking() {
		return N3601_XML_MARKING;
	}
	
	@Override
	public String[] getSymbologyParamsXmlList() {
		return N3601_SYMB_PARAM_XML_LIST;
	}
	
	@Override
	public void sendFactoryResetCmd() {
		Log.d(TAG, "sendFactoryResetCmd: do nothing");
	}
	
	@Override
	public int getBatteryPercentThresholdWarning() {
		// A property value of 0 or more overrides the base class; the -1 default defers to it.
		if (BATTERY_PCT_THR_WARNING >= 0) {
			return BATTERY_PCT_THR_WARNING;
		} else {
			return super.getBatteryPercentThresholdWarning();
		}
	}
	
	@Override
	public int getBatteryPercentThresholdFatal() {
		if (BATTERY_PCT_THR_FATAL >= 0) {
			return BATTERY_PCT_THR_FATAL;
		} else {
			return super.getBatteryPercentThresholdFatal();
		}
	}
	
	protected void startReadThread() {
		// A thread that exists but is not TERMINATED, including one not yet started, counts as
		// alive, so repeated startScan calls do not stack decodes.
		if(!isReadThreadAlive()) {
			Log.d(TAG, "ReadThread started .");
			mReadThread = new ReadThread();
			mReadThread.start();
		}
	}

	protected boolean isReadThreadAlive() {
		if (mReadThread == null) {
			return false;
		}
		
		Thread.State state = mReadThread.getState();
		if(state == Thread.State.TERMINATED) {
			Log.d(TAG, "isReadThreadAlive, state = " + state);
			return false;
		}
		
		return true;
	}

	protected void stopReadThread() {
		// stopRunning only stops a thread that has not yet reached its check in run; the field is
		// cleared so the next startScan builds a new thread.
		if (mReadThread != null) {
			Log.d(TAG, "ReadThread stoped .");
			mReadThread.stopRunning();
			mReadThread.interrupt();
			mReadThread = null;
		}
	}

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
			
			// Checked once, before the decode; after that the thread ends only when
			// startScanInternal returns.
			if (mStopRunning) {
				Log.d(TAG, "ReadThread stop running");
				return;
			}

			startScanInternal();
			
			Log.d(TAG, "ReadThread running finished .");
		}
	}

	/**
	 * Accepts a number or one of five names, ILLUM_AIM_OFF 0, AIMER_ONLY 1, ILLUM_ONLY 2,
	 * ILLUM_AIM_ON 3, CONCURRENT 4, and rejects anything outside 0 to 4. Returns the mode read
	 * back after setting, the previous mode if setting or reading back fails, or -1 for bad input
	 * or a failed first read.
	 */
	private int setLightAimMode(String mode) {
		final int LIGHT_AIM_MODE_INVALID = -1;
		int modeCode = LIGHT_AIM_MODE_INVALID;
		
		int previousModeCode = LIGHT_AIM_MODE_INVALID;
		int currentModeCode = LIGHT_AIM_MODE_INVALID;
		
		try {
			previousModeCode = mDecDecoder.getLightsMode();
			Log.i(TAG, "setLightAimMode: before set, mode code = " + previousModeCode);
		} catch (DecoderException e) {
			Log.e(TAG, "setLightAimMode: getLightsMode exception=" + e);
			return -1;
		}
		
		// A non-numeric or null string leaves -1, which sends it to the name checks; for example
		// "ILLUM_ONLY" becomes 2, while "7" is rejected by the range test.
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
		if (modeCode < 0 || modeCode > 4) {
			Log.i(TAG, "setLightAimMode: invalid input , modeCode = " + modeCode);
			return -1;
		}
		
		try {
			mDecDecoder.setLightsMode(modeCode);
		} catch (DecoderException e) {
			Log.e(TAG, "setDoubleParameter: setLightsMode exception=" + e);
			return previousModeCode;
		}
		
		try {
			currentModeCode = mDecDecoder.getLightsMode();
			Log.i(TAG, "setLightAimMode: after set, mode code = " + currentModeCode);
		} catch (DecoderException e) {
			Log.e(TAG, "setLightAimMode: getLightsMode exception=" + e);
			return previousModeCode;
		}
		
		return currentModeCode;
	}
	
	private boolean setMultiDecodeMode(boolean enable) {
		// Taken under the lock so the callback and startScanInternal never see the flag change
		// partway through their own locked blocks.
		synchronized (LOCK_FOR_MULTI_DECODE_SETUP) {
			mEnableMultiDecodeMode = enable;
		}
		return enable;
	}
	
	/**
	 * Sets how many codes one multi-read scan collects. The decoder's MultiReadCount is written
	 * first and the local target only after the decoder accepts it, so the two stay equal; every
	 * failure returns the default 1 and leaves the target unchanged. Example: "3" returns 3, while
	 * "0" or "abc" returns 1.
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
			Log.e(TAG, "setBarCodesToReadForMultiDecode: invalid numStr = " + numStr);
			return DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
		}
		if (numInt < 1) {
			Log.e(TAG, "setBarCodesToReadForMultiDecode: invalid numInt = " + numInt);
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
	}
	
	private boolean setFullReadModeForMultiDecode(boolean enable) {
		synchronized (LOCK_FOR_MULTI_DECODE_SETUP) {
			mEnableFullReadModeForMultiDecode = enable;
		}
		return enable;
	}
	
	/**
	 * Runs on each successful connect: caches revision strings and the image size, then applies
	 * exposure and decode-limit properties. Each step catches its own failure, so a failed call
	 * leaves the older value and the remaining steps still run.
	 */
	private void initOdmParamForOpen() {
		if (mDecDecoder == null) {
			Log.e(TAG, "initOdmParamForOpen: mDecDecoder = null");
			return;
		}
		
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
		
		///////////////////////////////////////////////////////////////////////////////////////////
		String exposureSettingsRawString = SystemProperties.get(PERSIST_EXPOSURE_SETTINGS_INT_ARRAY, null);
		if (!TextUtils.isEmpty(exposureSettingsRawString)) {
			Log.i(TAG, "initOdmParamForOpen: exposureSettingsRawString = " + exposureSettingsRawString);
			// Example: "4,,130" gives {4, -1, 130}; empty or non-numeric entries become -1 but
			// keep their place, and the whole array is passed on. Trailing empty entries are
			// dropped by split.
			String[] exposureSettingsRawSplitArray = exposureSettingsRawString.split(",");
			int length = exposureSettingsRawSplitArray.length;
			int[] exposureSettingsIntArray = new int[length];
			for (int i=0; i < length; i++) {
				String raw = exposureSettingsRawSplitArray[i];
				if (TextUtils.isEmpty(raw)) {
					Log.e(TAG, "initOdmParamForOpen:invalid exposure settings , i = " + i);
					exposureSettingsIntArray[i] = -1;
				} else {
					try {
						exposureSettingsIntArray[i] = Integer.parseInt(raw.trim());
						Log.i(TAG, "initOdmParamForOpen: , exposureSettingsIntArray["+ i + "] = " + exposureSettingsIntArray[i]);
					} catch (NumberFormatException e) {
						Log.e(TAG, "initOdmParamForOpen:invalid exposure settings , i = " + i);
						exposureSettingsIntArray[i] = -1;
					}
				}
			}
			try {
				mDecDecoder.setExposureSettings(exposureSettingsIntArray);
				Log.i(TAG, "set exposure settings success");
			} catch (DecoderException e) {
				Log.d(TAG, "set exposure settings failed , errorId = " + e.getErrorCode() + " , DecoderException = " + e);
			}
		}
		
		int exposureMode = SystemProperties.getInt(PERSIST_EXPOSURE_MODE_INT_VALUE, 
				INVALID_EXPOSURE_MODE_INT_VALUE);
		if (exposureMode >= 0) {
			try {
				mDecDecoder.setExposureMode(exposureMode);
				Log.i(TAG, "set exposure mode success , exposureMode = " + exposureMode);
			} catch (DecoderException e) {
				Log.d(TAG, "set exposure mode failed , errorId = " + e.getErrorCode() + " , DecoderException = " + e);
			}
		}
		
		///////////////////////////////////////////////////////////////////////////////////////////
		DecodeOptions options = new DecodeOptions();
		// Read-modify-write, so when the read succeeds, fields not touched below keep the
		// decoder's values, including MultiReadCount from setBarCodesToReadForMultiDecode.
		try {
			mDecDecoder.getDecodeOptions(options);
		} catch (DecoderException e) {
			Log.e(TAG, "initOdmParamForOpen: getDecodeOptions() failed");
		}
		
		int decAttemptLimit = SystemProperties.getInt(PERSIST_DEC_ATTEMPT_LIMIT_INT_VALUE, 
				INVALID_DEC_ATTEMPT_LIMIT_INT_VALUE);
		if (decAttemptLimit > 0) {
			options.DecAttemptLimit = decAttemptLimit;
			Log.i(TAG, "initOdmParamForOpen: set options.DecAttemptLimit = " + options.DecAttemptLimit);
		}
		
		int searchLimit = SystemProperties.getInt(PERSIST_SEARCH_LIMIT_INT_VALUE, 
				INVALID_SEARCH_LIMIT_INT_VALUE);
		if (searchLimit > 0) {
			options.SearchLimit = searchLimit;
			Log.i(TAG, "initOdmParamForOpen: set options.SearchLimit = " + options.SearchLimit);
		}
		
		try {
			mDecDecoder.setDecodeOptions(options);
		} catch (DecoderException e) {
			Log.e(TAG, "initOdmParamForOpen: setDecodeOptions() failed");
		}
		///////////////////////////////////////////////////////////////////////////////////////////
	}
	
	/**
	 * Only codes 2 and 6 cause a restart: 2 after 1000 ms, 6 at once. The work is posted to the
	 * Handler so close and reopen run on the Handler's thread rather than in the caller, which may
	 * be the decode thread inside startScanInternal's lock. Nothing is sent if open has never
	 * created the Handler.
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
	 * Created once; later opens reuse it.
	 */
	private void createHandlerIfNeeded() {
		if (mHandler != null) {
			return;
		}
		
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
	}
	
	/**
	 * With the kill property set, only a notification goes out and the scanner is left as is;
	 * otherwise it closes, waits 1 s, reopens and asks the listener to continue scanning. The 1 s
	 * wait blocks the Handler's thread.
	 */
	private void restartScannerForError() {
		if (NEED_KILL_APP_WHEN_RESTART_SCANNER) {
			Log.i(TAG, "restartScannerForError: scheduled to kill app");
			notifyScannerReset(ScanConstants.TYPE_KILL_WHOLE_APP);
			return;
		}
		
		close();
		OdmUtil.delayms(1000);
		open();
		notifyScannerReset(ScanConstants.TYPE_RESET_CONTINUE_SCAN);
	}
	
	/**
	 * Debug dump of the last decoded frame, enabled only by the read-only property and called only
	 * after a single-mode success. The frame must be width times height bytes, one gray byte per
	 * pixel, and is written twice under external storage: as a JPEG through an RGB_565 Bitmap and
	 * as a binary PGM.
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
			Log.e(TAG, "saveLastImageIfNeeded: invalid param , mImageWidth = " + mImageWidth);
			return;
		}
		if (mImageHeight <= 0) {
			Log.e(TAG, "saveLastImageIfNeeded: invalid param , mImageHeight = " + mImageHeight);
			return;
		}
		
		ImageAttributes attr = new ImageAttributes();
		// Example: a 4x2 image needs exactly 8 bytes; any other length from getLastImage skips the
		// dump.
		byte[] rawDataBytes = new byte[mImageWidth * mImageHeight];
		try {
			byte[] buffer = mDecDecoder.getLastImage(attr);
			if (buffer == null || buffer.length <= 0) {
				Log.e(TAG, "saveLastImageIfNeeded: no image");
				return;
			}
			if (buffer.length != rawDataBytes.length) {
				Log.e(TAG, "saveLastImageIfNeeded: invalid length , buffer.length = " + buffer.length);
				return;
			}
			
			System.arraycopy(buffer, 0, rawDataBytes, 0, buffer.length);
		} catch (DecoderException e) {
			Log.e(TAG, "saveLastImageIfNeeded: fail to get image, e = " + e);
			return;
		}
		
		// Both files share one counter value, so img05.jpg and img05.pgm come from the same frame.
		String countString = getStaticDumpCountString();
		Log.d(TAG, "saveLastImageIfNeeded: countString = " + countString);
		
		String dirPath = Environment.getExternalStorageDirectory().getPath();
		Log.d(TAG, "saveLastImageIfNeeded: dirPath = " + dirPath);
		
		String pgmFilePath = dirPath + "/" + "img" + countString + ".pgm";
		String jpgFilePath = dirPath + "/" + "img" + countString + ".jpg";
		FileOutputStream fos = null;
		
		Bitmap bmp = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.RGB_565);  
		int[] pixels = new int[mImageWidth * mImageHeight * 2];
		for (int h = 0; h < mImageHeight; h++) {  
            for (int w = 0; w < mImageWidth; w++) {
            	// Worked value: gray 0x80 becomes 0x80 * 0x10101 = 0x808080. The Bitmap is
            	// RGB_565, so the unused top byte does not matter.
            	int index = mImageWidth * h + w;
            	// replicate the unsigned gray value into R, G and B
            	pixels[index] = (rawDataBytes[index] & 0xFF) * 0x10101;  
            }  
        }  
        bmp.setPixels(pixels, 0, mImageWidth, 0, 0, mImageWidth, mImageHeight);  
        File jpgFile = new File(jpgFilePath);
		// An existing file with the same name is replaced, so once the counter wraps, old dumps
		// are overwritten.
		if (jpgFile.exists()) {
			jpgFile.delete();
		}
        try {
            jpgFile.createNewFile();  
            fos = new FileOutputStream(jpgFile);
            // Quality 100 is the highest JPEG setting but still lossy; the PGM below keeps the
            // exact bytes.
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
        // Recycling frees the pixel memory now instead of at garbage collection, since a dump can
        // follow every scan.
        bmp.recycle();
        bmp = null;
        
		// Build the image header
		if (true) {
			File pgmFile = new File(pgmFilePath);
			if (pgmFile.exists()) {
				pgmFile.delete();
			}
			try {
		        pgmFile.createNewFile();  
		        fos = new FileOutputStream(pgmFile);
		        
		        // Binary PGM header: magic P5, width and height, then the maximum gray value 255;
		        // for a 4x2 image it is P5, newline, "4 2", newline, "255", newline, followed by
		        // the 8 raw bytes.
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
	            }
	        }
		}
		
		rawDataBytes = null;
		
		Log.d(TAG, "saveLastImageIfNeeded: dump completed");
	}
	
	/**
	 * Advances the shared counter and formats it with at least two digits. Values run 01, 02 up to
	 * 100, then wrap to 00, so names go img01 to img100 and then img00.
	 */
	private static String getStaticDumpCountString() {
		sDumpCount++;
		if (sDumpCount > 100) {
			sDumpCount = 0;
		}
		return String.format("%02d", sDumpCount);
	}
	
	/**
	 * Returns 0 when the mode already matches, with no write, or when the read-back equals the
	 * request; -1 for a missing decoder, any failed call, or a read-back that differs.
	 */
	private int setOCRMode(int mode) {
		if (mDecDecoder == null) {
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
		
		try {
			mDecDecoder.setOCRMode(mode);
		} catch (DecoderException e) {
			Log.e(TAG, "setOCRMode: setOCRMode() failed");
			return -1;
		}
		
		int currentMode = 0;
		try {
			currentMode = mDecDecoder.getOCRMode();
		} catch (DecoderException e) {
			Log.e(TAG, "setOCRMode: getOCRMode() failed");
			return -1;
		}
		Log.i(TAG, "setOCRMode: after set , currentMode = " + currentMode);
		
		return (mode == currentMode) ? 0 : -1;
	}
	
	/**
	 * Maps each template-mask index to one bit: user 1, passport 2, ISBN 4, price field 8,
	 * MICRE13B 16. The bit is cleared when value is 0 and set otherwise, leaving the other bits as
	 * read; success means the read-back equals the target.
	 */
	private int setOCRTemplateMask(int odmIndex, int value) {
		if (mDecDecoder == null) {
			Log.e(TAG, "setOCRTemplateMask: mDecDecoder = null");
			return -1;
		}
		
		int vendorMask = 0;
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
		
		// Example: templates 5 with the ISBN bit 4 and value 0 gives 1; with the passport bit 2
		// and value 1 it gives 7.
		int targetTemplates = (value == 0) ? (previousTemplates & ~vendorMask) : (previousTemplates | vendorMask);
		
		try {
			mDecDecoder.setOCRTemplates(targetTemplates);
		} catch (DecoderException e) {
			Log.e(TAG, "setOCRTemplateMask: setOCRTemplates() failed");
			return -1;
		}
		
		int currentTemplates = 0;
		try {
			currentTemplates = mDecDecoder.getOCRTemplates();
		} catch (DecoderException e) {
			Log.e(TAG, "setOCRTemplateMask: getOCRTemplates() failed");
			return -1;
		}
		Log.i(TAG, "setOCRTemplateMask: after set , currentTemplates = " + currentTemplates);
		
		return (targetTemplates == currentTemplates) ? 0 : -1;
	}
	
	private int setOCRUserTemplate(String value) {
		if (mDecDecoder == null) {
			Log.e(TAG, "setOCRUserTemplate: mDecDecoder = null");
			return -1;
		}
		
		if (TextUtils.isEmpty(value)) {
			Log.e(TAG, "setOCRUserTemplate: value empty");
			return -1;
		}

		// value is a comma-separated list of signed decimal bytes such as "1,-2,3"; each must fit
		// -128 to 127, or Byte.parseByte throws NumberFormatException out of this method.
		String[] separated = value.split(",");
		byte[] byteArray = new byte[separated.length];
		for (int i = 0; i < separated.length; i++) {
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
	}

	/**
	 * Missing battery data or no thresholds pass. At or below fatal the listener is told and the
	 * scan is refused; at or below warning it is told but the scan goes on. Example with warning
	 * 15 and fatal 5: 10 warns and scans, 5 refuses, 20 passes silently. An unset level is -1,
	 * which no reading of 0 or more can reach.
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
		
		if (currentBatteryPct <= BATTERY_PCT_THR_FATAL) {
			Log.e(TAG, "checkBatteryPct: battery pct low (fatal)");
			notifyScannerReset(ScanConstants.TYPE_BATTERY_LOW_FATAL);
			return false;
		}
		
		if (currentBatteryPct <= BATTERY_PCT_THR_WARNING) {
			Log.w(TAG, "checkBatteryPct: battery pct low (warning)");
			notifyScannerReset(ScanConstants.TYPE_BATTERY_LOW_WARNING);
			return true;
		}
		
		return true;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Control layer do NOT support auto guess mode now 
	public int setCodingFormat(int codingFormat) {
		// Rejects indexes outside 0 to 7 with -1 and keeps the current format, so an unknown name
		// from setCodingFormat(String), which maps to -1, changes nothing.
		if (codingFormat >= CODING_FORMAT_INDEX_MIN && codingFormat <= CODING_FORMAT_INDEX_MAX) {
			mCodingFormat = codingFormat;
		} else {
			Log.e(TAG, "setCodingFormat: unknown index = " + codingFormat);
			return -1;
		}
		
		return 0;
	}
	
	public int setCodingFormat(String format) {
		int index = getCodingFormatIndex(format);
		return setCodingFormat(index);
	}
	
	/**
	 * Exact, case-sensitive match against the names above; anything else, null included, returns
	 * -1.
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
	 * Returns null outside 0 to 7; decodeByteToString relies on that null for its last branch.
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
		}
		
		return format;
	}
	
	/**
	 * unicode and auto_guess both use new String(data), the platform default charset. Other
	 * formats use their name as a charset name, and if the runtime does not know it, the default
	 * charset is used instead. Empty input gives an empty string.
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

}
