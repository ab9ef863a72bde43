/*
 * Drives a 2D scan engine through the com.hsm.barcode Decoder as a BaseScanDev. open() connects
 * the decoder library, registers this object as its listener and applies tuning taken from system
 * properties, and close() disconnects it. startScan() checks the battery property, then a
 * ReadThread runs startScanInternal(), which blocks in a single or multiple decode wait under this
 * object's monitor and reports each outcome through notifyScanComplete. In multi decode mode the
 * engine calls onMultiReadCallback for each barcode; that callback and the settings changed
 * through updateScannerParam share counters and a result queue guarded by
 * LOCK_FOR_MULTI_DECODE_SETUP. Decoder error ids 2 and 6 post a message to a Handler that either
 * reopens the engine or asks for the app to be killed, and decoded bytes become text through a
 * selectable charset.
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
 * Implements DecoderListener so the engine can poll onKeepGoingCallback during a wait and hand
 * over each barcode through onMultiReadCallback in multi decode mode.
 */
public class N6603ScanDev_V20 extends BaseScanDev implements DecoderListener{

	/*******************************************************************
	 *** Log & Debug
	 *******************************************************************/
	private static final String TAG = "N6603ScanDev_V20";
	private static final boolean DEBUG = true;

	/*******************************************************************
	 *** Detect
	 *******************************************************************/
	/** sysfs node reporting the installed scan module type */
	public static final String N6603_EXIST = "/sys/devices/virtual/misc/n5600/2d_exist_type";

	/*******************************************************************
	 *** Variable from ODM BaseScanDev
	 *******************************************************************/

	/** delay before decoding starts, in ms */
	private static final int DELAY_START_DECODE_TIME = 500;

	/*******************************************************************
	 *** Xml Process
	 *******************************************************************/
	private static final String N6603_XML_MARKING = "n6603";
	private static final String XML_DIVIDER = "_";
	private static final String XML_SUFFIX = ".xml";

	/**
	 * symbology marking list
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
			"matrix25",
			"koreapost",
			"strt25",
			"chinapost",
			"telepen",
			"setting_1d",
			"setting_2d",
			"setting_ocr",
	};

	/**
	 * symbology xml 获取后与marking拼接的list
	 */
	private static final String[] N6603_SYMB_PARAM_XML_LIST = ScanConstants
			.getfullNameList(SYMB_PARAM_FOR_XML, N6603_XML_MARKING + XML_DIVIDER, XML_SUFFIX);

	/*******************************************************************
	 *** Special Param: Vendor Param
	 *******************************************************************/
	private static final int ODM_INDEX_SINGLE_PARAM_OCR_BASE = -100;
	/**
	 * Vendor parameter indices are negative, running from -100 down to -106, and are routed by
	 * setSingleParameter and setSingleStringParameter; the OCR mode index shares the base value
	 * -100.
	 */
	private static final int ODM_INDEX_SINGLE_PARAM_OCR_MODE = ODM_INDEX_SINGLE_PARAM_OCR_BASE;
	private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_USER = -101; // User Programmable
	private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_PASSPORT = -102; // Passport
	private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_ISBN = -103; // ISBN
	private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_PRICE_FIELD = -104; // Price Field
	private static final int ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_MICRE13B = -105; // MICRE E13B
	private static final int ODM_INDEX_SINGLE_PARAM_OCR_USER_TEMPLATE = -106; // OCR User template (String)

	/**
	 * Lowest index of the OCR block; it equals the string-valued user template index, -106.
	 */
	private static final int ODM_INDEX_SINGLE_PARAM_OCR_MIN = ODM_INDEX_SINGLE_PARAM_OCR_USER_TEMPLATE;

	/*******************************************************************
	 *** Raw Image Dump
	 *******************************************************************/
	/**
	 * Property to enable/disable the raw image dump feature
	 */
	private static final boolean FEATURE_DEBUG_RAW_IMAGE_DUMP =
			SystemProperties.getBoolean("ro.n6603.raw.image.dump", false);
	/**
	 * For index
	 */
	private static int sDumpCount = 0;

	/*******************************************************************
	 *** Property: delay before wakeup
	 *******************************************************************/

	private static final String PERSIST_DELAY_WAKEUP_MS = "persist.sys.delay.wake.n6603";
	/**
	 * With 0, wakeUp() reopens at once; a positive property value is slept in ms before open().
	 */
	private static final int DEFAULT_DELAY_WAKEUP_MS = 0;

	/*******************************************************************
	 *** Exposure settings
	 *******************************************************************/

	/**
	 * property for exposure settings
	 */
	private static final String PERSIST_EXPOSURE_SETTINGS_INT_ARRAY = "persist.sys.exp.array.n6603";
	private static final int[] DEMO_EXPOSURE_SETTINGS_INT_ARRAY = {4, 130};

	/**
	 * property for exposure mode
	 */
	private static final String PERSIST_EXPOSURE_MODE_INT_VALUE = "persist.sys.exp.mode.n6603";
	private static final int DEMO_EXPOSURE_MODE_INT_VALUE = 2;
	/**
	 * initOdmParamForOpen only applies the exposure mode property when it is 0 or greater, so this
	 * default leaves the engine's own mode untouched.
	 */
	private static final int INVALID_EXPOSURE_MODE_INT_VALUE = -1;
	
	/**
	 * kill while restart scanner
	 */
	private static final boolean NEED_KILL_APP_WHEN_RESTART_SCANNER =
			SystemProperties.getBoolean("ro.n6603.restart.by.kill.app", false);

	/**
	 * property for DecodeOptions.DecAttemptLimit
	 */
	private static final String PERSIST_DEC_ATTEMPT_LIMIT_INT_VALUE = "persist.sys.dec.atpt.lmt.n6603";
	/**
	 * Both limit properties are applied only when greater than 0, so -1 or 0 keeps whatever value
	 * the engine already holds in its DecodeOptions.
	 */
	private static final int INVALID_DEC_ATTEMPT_LIMIT_INT_VALUE = -1;

	/**
	 * property for DecodeOptions.SearchLimit
	 */
	private static final String PERSIST_SEARCH_LIMIT_INT_VALUE = "persist.sys.search.limit.n6603";
	private static final int INVALID_SEARCH_LIMIT_INT_VALUE = -1;

	/*******************************************************************
	 *** Restart scanner when boot: extra restart at the first open
	 *******************************************************************/
	private static final boolean NEED_TRY_RESTART_WHEN_BOOT =
			SystemProperties.getBoolean("ro.n6603.restart.when.boot", false);
	/**
	 * cleared after the first restart at boot
	 */
	private boolean mNeedTryRestartWhenBoot = NEED_TRY_RESTART_WHEN_BOOT;

	/*******************************************************************
	 *** Battery pct thresholds
	 *******************************************************************/
	/**
	 * Property for battery pct threshold: scanner would only allow scan when battery pct
	 * higher than these properties
	 *
	 *  if (battery pct <= BATTERY_PCT_THR_FATAL )
	 *  {
	 * 	    fatal error for scan reading
	 *  }
	 *  else if (battery pct <= BATTERY_PCT_THR_WARNING)
	 *  {
	 *      warning error for scan reading
	 *  }
	 *  else if (battery pct > BATTERY_PCT_THR_WARNING)
	 *  {
	 *      allow scan reading
	 *  }
	 *
	 * A negative value falls back to the BaseScanDev threshold.
	 */
	private static final int BATTERY_PCT_THR_WARNING =
			SystemProperties.getInt("ro.n6603.battery.pct.thr.w", -1);
	/**
	 * checkBatteryPct compares against these raw values directly, while the
	 * getBatteryPercentThreshold overrides fall back to BaseScanDev when a value is negative.
	 */
	private static final int BATTERY_PCT_THR_FATAL =
			SystemProperties.getInt("ro.n6603.battery.pct.thr.f", -1);

	/**
	 * Filled from Camera.getNumberOfCameras() in the constructor and passed as the argument of
	 * open(int) by open().
	 */
	private int mNumberOfCameras = 0;
	/**
	 * Text of the latest single-read result, kept after it has been sent through
	 * notifyScanComplete.
	 */
	private String mCodeData = null;
	private Context mContext;	
	
	/**
	 * True between a successful connect in open() and close(); startScanInternal refuses to scan
	 * while it is false.
	 */
	private volatile boolean mScanEnable = false;
	/**
	 * Set while ReadThread is inside a decoder wait; stopScan() polls it to know when the wait has
	 * returned, and close() relies on that before disconnecting.
	 */
	private volatile boolean mIsDecoding = false;
	/**
	 * Returned to the engine by onKeepGoingCallback; startScanInternal sets it true before each
	 * wait and stopScan() clears it to ask the engine to stop.
	 */
	private volatile boolean mKeepGoing = false;

	/**
	 * Created once in the constructor and reused across open and close cycles; connect and
	 * disconnect only change its link to the decoder library.
	 */
	public Decoder mDecDecoder = null;
	/**
	 * Reused for every single-read wait; waitForDecodeTwo fills it and startScanInternal reads its
	 * length to decide success.
	 */
	private DecodeResult mDecResult = null;

	/**
	 * Wait limit in ms passed to both decode calls; updateScannerParam sets it from
	 * key_scan_timeout.
	 */
	private volatile int mDecodeTimeout = 5000;
	/**
	 * Current worker thread, or null after stopReadThread; startReadThread replaces it only once
	 * the old thread has terminated.
	 */
	private ReadThread mReadThread;

	/**
	 * Handle for delay to restart scanner when error
	 * found
	 */
	private static final int MSG_RESTART_SCANNER = 1;
	/**
	 * Created lazily by open() through createHandlerIfNeeded; the no-argument Handler binds to the
	 * looper of the thread making that first call, so restart messages are handled there.
	 */
	private Handler mHandler = null;

	/*******************************************************************
	 *** revision
	 *******************************************************************/

	/**
	 * only logged now
	 */
	private String mAPIRevision = null;
	/**
	 * only logged now
	 */
	private String mDecoderRevision = null;
	/**
	 * nouse now
	 */
	private String mSecondaryDecoderRevision = null;
	/**
	 * only logged now
	 */
	private String mControlLogicRevision = null;
	/**
	 * only logged now
	 */
	private String mDecThreadsRevision = null;
	/**
	 * only logged now
	 */
	private String mScanDriverRevision = null;

	/*******************************************************************
	 *** Image Attr
	 *******************************************************************/

	/**
	 * @hide
	 * value will be update when {@code open()}
	 */
	private int mImageWidth = 0;
	/**
	 * @hide
	 * value will be update when {@code open()}
	 */
	private int mImageHeight = 0;

	/*******************************************************************
	 *** Multi Decode
	 *******************************************************************/			
	private static final int DEFAULT_COUNT_MAX_FOR_MULTI_DECODE = 1;
	/**
	 * Guards the multi decode flags, counters and queue that the engine callback and the settings
	 * path both touch; being static, it is shared by every instance.
	 */
	private static final Object LOCK_FOR_MULTI_DECODE_SETUP = new Object();
	/**
	 * Read by startScanInternal to choose between waitMultipleDecode and waitForDecodeTwo, and
	 * checked again in onMultiReadCallback for each read.
	 */
	private volatile boolean mEnableMultiDecodeMode = false;
	/**
	 * max barcodes per multi decode
	 */
	private volatile int mCountMaxForMultiDecode = DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
	/**
	 * update on listener
	 */
	private volatile int mCountMultiDecode = 0;
	/**
	 * When true, multi-read results are queued and only sent once mCountMaxForMultiDecode barcodes
	 * have been read; when false, each result is sent as it arrives.
	 */
	private volatile boolean mEnableFullReadModeForMultiDecode = false;
	/**
	 * full read on listener for multi
	 */
	private ConcurrentLinkedQueue<DecodeResult> mFullReadMultiDecodeResultQueue = 
		new ConcurrentLinkedQueue<DecodeResult>();

	/*******************************************************************
	 *** Customization for decode prefix parse
	 *******************************************************************/
	/** platform default charset */
	public static final int CODING_FORMAT_UNICODE = 0;
	/** chinese word text*/
	public static final int CODING_FORMAT_GBK = 1;
	/** chinese word text*/
	public static final int CODING_FORMAT_GB2312 = 2;
	/** japanese word text*/
	public static final int CODING_FORMAT_SJIS = 3;
	/** japanese word text*/
	public static final int CODING_FORMAT_EUC_JP = 4;
	/** utf-8 text*/
	public static final int CODING_FORMAT_UTF8 = 5;
	/** european countries text*/
	public static final int CODING_FORMAT_ISO8859_1 = 6; 
	/** 
	 * guess coding format, not supported yet (decoded as default)
	 */
	public static final int CODING_FORMAT_AUTO_GUESS = 7;
	/**
	 * Valid indices form the contiguous range 0 to 7; setCodingFormat(int) and
	 * getCodingFormatString reject anything outside it.
	 */
	public static final int CODING_FORMAT_INDEX_MIN = CODING_FORMAT_UNICODE;					
	public static final int CODING_FORMAT_INDEX_MAX = CODING_FORMAT_AUTO_GUESS;
	/**
	 * Returned by getCodingFormatIndex for an unrecognised name, which setCodingFormat(int) then
	 * rejects.
	 */
	public static final int CODING_FORMAT_INDEX_INVALID  = -1;
	/**
	 * coding format 
	 * <p>
	 * default we take {@link #CODING_FORMAT_UNICODE} as default unicode
	 * {@link #setCodingFormat(String)}
	 */
	public static final String UNICODE 		=	"unicode";
	public static final String GBK 			= 	"gbk";
	public static final String GB2312 		=	"gb2312";
	public static final String SJIS 			= 	"sjis";
	public static final String EUC_JP 		=	"euc_jp";
	public static final String UTF8 			= 	"utf8";
	public static final String ISO8859_1 	= 	"iso8859_1";
	public static final String AUTO_GUESS	= 	"auto_guess";

	/**
	 * Index into the CODING_FORMAT range that decodeByteToString uses for every result, single or
	 * multi; it starts at the platform default charset.
	 */
	private int mCodingFormat = CODING_FORMAT_UNICODE;
	
	
	/**
	 * Only allocates the decoder and the reusable result object; no connection to the engine is
	 * made until open().
	 */
	public N6603ScanDev_V20(Context context) {
		super(context);
		mNumberOfCameras = Camera.getNumberOfCameras();
		mContext = context;

		if (mDecDecoder == null) {
			mDecDecoder = new Decoder();
		}
		if (mDecResult == null) {
			mDecResult = new DecodeResult();
		}
	}

	//------------------------------------------------------------------------------
	// 1. Override DecoderListener
	//------------------------------------------------------------------------------
	@Override
	public boolean onKeepGoingCallback() {
		// The engine calls this during a decode wait, which lets stopScan() ask it to stop by
		// clearing mKeepGoing.
		return mKeepGoing;
	}

	/**
	 * Called for every barcode read in multi decode mode.
	 * 
	 * @return true to let the engine continue scanning, false to stop scanning
	 */
	@Override
	public boolean onMultiReadCallback() {

		/** will be fetch */
		String barcodeData = null;
		// Stays -1 if getBarcodeLength throws, so the length check below rejects the read and
		// returns false, which stops the engine.
		int barcodeLength = -1;
		byte[] barcodeByteData = null;
		int ret = 0;

		if (mDecDecoder == null) {
			Log.e(TAG,"onMultiReadCallback: mDecDecoder = null");
			return false;
		}

		try {
			barcodeLength = mDecDecoder.getBarcodeLength();
		} catch (DecoderException e) {
			Log.e(TAG,"onMultiReadCallback: getBarcodeLength() failed");
		}

		if (barcodeLength <= 0) {
			Log.e(TAG,"onMultiReadCallback: invalid barcodeLength , barcodeLength = " + barcodeLength);
			return false;
		}

		try {
			barcodeByteData = mDecDecoder.getBarcodeByteData();
		} catch (DecoderException e) {
			Log.e(TAG,"onMultiReadCallback: getBarcodeByteData() failed");
		}

		// Bytes are converted with the current coding format before the lock is taken; null bytes
		// give an empty string but are still passed on as null.
		barcodeData = (barcodeByteData != null) ?
				decodeByteToString(barcodeByteData) : "";

		// Holding the lock keeps the mode flags, the count and the queue consistent with
		// startScanInternal and the setters while this read is recorded.
		synchronized(LOCK_FOR_MULTI_DECODE_SETUP){
			
			// If the mode was switched off during the wait, returning false asks the engine to
			// stop, and this read is neither counted nor sent.
			if (mEnableMultiDecodeMode == false)
			{
				// currently not in multi decode mode
				Log.e(TAG,"onMultiReadCallback: multi decode mode disabled");
				return false;
			}
			
			// full read mode or not
			if (mEnableFullReadModeForMultiDecode)
			{
				// ---------------------------------------------
				// 1 - Full read mode: collect, notify when max reached
				// --------------------------------------------

				if (DEBUG) Log.d(TAG,"onMultiReadCallback: full read mode enabled");

				// A fresh DecodeResult per barcode, so each queued entry keeps its own data rather
				// than sharing mDecResult.
				DecodeResult result = new DecodeResult();
				result.barcodeData = barcodeData;
				result.byteBarcodeData = barcodeByteData;
				result.length = barcodeLength;
				mFullReadMultiDecodeResultQueue.add(result);
				
			}
			else
			{
				// ---------------------------------------------
				// 2 - Single read mode: notify each barcode at once
				// --------------------------------------------
				if (DEBUG) Log.d(TAG,"onMultiReadCallback: full read mode disabled");

				notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, 0, barcodeData, barcodeByteData);
			}
			
			// Example with a maximum of 3: the first two reads leave counts 1 and 2, so ret is 1
			// and the engine keeps going; the third makes the count 3, ret becomes 0, the queue is
			// flushed in full read mode, and false stops the engine.
			mCountMultiDecode++;
			
			// reach the max or not
			ret = (mCountMultiDecode < mCountMaxForMultiDecode) ? 1 : 0;
			if (ret == 0)
			{
				if (DEBUG) Log.d(TAG,"onMultiReadCallback: count reach max");
	
				if (mEnableFullReadModeForMultiDecode)
				{
					// start to check the full read data
					while (mFullReadMultiDecodeResultQueue.isEmpty() == false)
					{
						// The queue is first in, first out, so queued results are sent in the
						// order they were read.
						DecodeResult result = mFullReadMultiDecodeResultQueue.poll();
						
						if (result == null)
						{
							break;
						}
	
						notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, 0, result.barcodeData, result.byteBarcodeData);
					}					
				}
			}
			
			return (ret > 0) ? true : false;

		}
		
	}

	//------------------------------------------------------------------------------
	// 2. Override BaseScanDev
	//------------------------------------------------------------------------------

	@Override
	public boolean isOpened() {
		// Reports the flag set by open() and cleared by close(), not a live query of the engine.
		return mScanEnable;
	}

	@Override
	public void onOpened() {
	}

	@Override
	public boolean open() {
		return open(mNumberOfCameras);
	}

	public boolean open(int scanId)
	{
		// A second open() returns true without reconnecting or reapplying settings.
		if (mScanEnable) {
			Log.e(TAG, "already opened. mScanEnable = " + mScanEnable);
			return mScanEnable;
		}

		// The handler must exist before the connect below, because a connect failure can post a
		// restart message.
		createHandlerIfNeeded();

		// connect and disconnect once before the first real open
		if (NEED_TRY_RESTART_WHEN_BOOT && mNeedTryRestartWhenBoot) {
			/*******************************************************************
			 *** Restart Scanner in the 1st time after power on
			 *******************************************************************/
			Log.i(TAG,"try restart when boot...");
			// One connect, a 1 s pause and a disconnect run only on the first open of this
			// instance when ro.n6603.restart.when.boot is set; their failures are ignored because
			// the real connect follows.
			try {
				mDecDecoder.connectDecoderLibrary();
			} catch (DecoderException e) {
				// nothing to do
			}
			OdmUtil.delayms(1000);
			try {
				mDecDecoder.disconnectDecoderLibrary();
			} catch (DecoderException e) {
				// nothing to do
			}
			Log.i(TAG,"set mNeedTryRestartWhenBoot = false");
			mNeedTryRestartWhenBoot = false;
			/*******************************************************************
			 *** Restart Scanner end
			 *******************************************************************/
		}

		try {
			Log.d(TAG, "Connecting to engine...");
			mDecDecoder.connectDecoderLibrary();

			// Registering the listener makes the engine call onKeepGoingCallback and
			// onMultiReadCallback on this object.
			mDecDecoder.setDecoderListeners(this);
			// Set before the remaining steps, so a failure in enableSymbology lands in the catch,
			// which clears it again and disconnects.
			mScanEnable = true;
			// 100: all symbologies
			mDecDecoder.enableSymbology(100);

			// initOdmParamForOpen catches each decoder failure itself, so tuning problems never
			// undo the open.
			initOdmParamForOpen();
			
		} catch (DecoderException e) {
			Log.e(TAG,"open excp:" + e);

			// Error ids 2 and 6 schedule a close and reopen through the handler; other ids only
			// lead to the cleanup below.
			restartScannerIfNeeded(e.getErrorCode());
			mScanEnable = false;
			// Cleanup failures are ignored; the method still returns false.
			try {
				mDecDecoder.disconnectDecoderLibrary();
				mDecDecoder.setDecoderListeners(null);
			} catch (DecoderException e2) {
			}
		}


		return mScanEnable;
	}

	@Override
	public boolean close() {

		Log.e(TAG, "close()");

		// A running wait is ended first, and stopScan() blocks until mIsDecoding drops, so the
		// disconnect happens after the wait has returned.
		if (mIsDecoding) {
			if (DEBUG) Log.d(TAG,"close: stop decoding first");
			stopScan();
		}
		try {
			mDecDecoder.disconnectDecoderLibrary();

			mDecDecoder.setDecoderListeners(null);
			mScanEnable = false;
		} catch (DecoderException e) {
			Log.e(TAG,"close excp:" + e);

			mScanEnable = false;
		}

		// Always true; a disconnect error is only logged, and mScanEnable is cleared on both
		// paths.
		return true;
	}

	@Override
	public void sleep() {
		// For Honeywell scan engine, close it make scanner sleep
		close();
	}

	@Override
	public void wakeUp() {
		// For Honeywell scan engine, open it make scanner wakeup
		int delayMs = SystemProperties.getInt(PERSIST_DELAY_WAKEUP_MS, DEFAULT_DELAY_WAKEUP_MS);
		if (DEBUG) Log.i(TAG,"wakeUp: extra delayMs = " + delayMs);
		// Example: with the property set to 200, the thread sleeps 200 ms before open(); 0 or a
		// negative value skips the wait.
		if (delayMs > 0)
		{
			OdmUtil.delayms(delayMs);
		}
		open();
	}

	@Override
	public void startScan() {
		// A fatal battery level stops here with no scan-complete notification; checkBatteryPct has
		// already sent the reset notice.
		if (!checkBatteryPct()) {
			Log.e(TAG,"startScan: battery pct too low !!!");
			return;
		}

		// Runs on the caller's thread and only starts the worker; the decode itself happens in
		// startScanInternal on ReadThread.
		startReadThread();
	}

	/**
	 * Runs on ReadThread and holds this object's monitor for the whole wait, so a second scan
	 * thread waits until the current decode ends.
	 */
	private void startScanInternal() {
		// all private methods called in here should be noted as run in sync block

		synchronized (this) {

			if (!mScanEnable) {
				Log.d(TAG, "scan not open: mScanEnable = " + mScanEnable);
				return;
			}

			// mIsDecoding is also cleared when the wait throws, so a failed wait doesn't block
			// later scans.
			if (mIsDecoding) {
				Log.d(TAG, "decoding, please wait");
				return;
			}

			notifyScanStartReady();			
			Log.d(TAG, "startScan...");

			int errorId = 0;
			boolean multiDecodeSuccess = false;
			boolean isMultiDecodeMode = false;
			// The mode is sampled once under the lock, so a switch during the wait doesn't change
			// which wait call or result path this scan uses; the counter restarts at 0 for each
			// scan.
			synchronized(LOCK_FOR_MULTI_DECODE_SETUP){
				isMultiDecodeMode = mEnableMultiDecodeMode;
				mCountMultiDecode = 0;
				
				if (mEnableFullReadModeForMultiDecode)
				{
					mFullReadMultiDecodeResultQueue.clear();
				}
			}
			if (DEBUG) Log.d(TAG, "isMultiDecodeMode = " + isMultiDecodeMode);
			try {
				// mIsDecoding is raised before the wait so stopScan() knows to block, and
				// mKeepGoing is re-armed because an earlier stopScan() left it false.
				mIsDecoding = true;
				mKeepGoing = true;

				if (DEBUG) Log.d(TAG, "mDecodeTimeout = " + mDecodeTimeout);
				
				if (isMultiDecodeMode) {
					// results are delivered through onMultiReadCallback()
					mDecDecoder.waitMultipleDecode(mDecodeTimeout);
				} else {
					mDecDecoder.waitForDecodeTwo(mDecodeTimeout, mDecResult);
				}

			} catch (DecoderException e) {
				errorId = e.getErrorCode();
				if(DEBUG) Log.d(TAG, "decode failed, errorId = " + errorId + " , DecoderException = " + e);
				mIsDecoding = false;
			}

			// Full read mode succeeds only when exactly mCountMaxForMultiDecode reads arrived, so
			// 3 of 3 succeeds while 2 of 3 fails; otherwise any read counts. In single-read mode
			// the counter stays 0, so this is false there too.
			synchronized(LOCK_FOR_MULTI_DECODE_SETUP){
				if (mEnableFullReadModeForMultiDecode)
				{
					multiDecodeSuccess = (mCountMultiDecode == mCountMaxForMultiDecode) ? true : false;
				}
				else
				{
					multiDecodeSuccess = (mCountMultiDecode > 0) ? true : false;
				}
				
				// reset decode result error code
				if (multiDecodeSuccess == false && errorId == 0)
				{
					// A wait that returned without exception but without the needed reads gets id
					// 5, which getDecodeErrorStatus reports as a timeout; in single-read mode that
					// id is only reported when mDecResult has no data, and restartScannerIfNeeded
					// ignores it.
					errorId = 5;
				}
			}
			
			// A single read succeeds when the engine filled mDecResult with a positive length; the
			// bytes are then fetched separately so they can be decoded with the current coding
			// format.
			if (!isMultiDecodeMode && mDecResult.length > 0) { //single read succeed
				// multi read results were already sent from the callback
				if(DEBUG) Log.d(TAG, "decode success");

				try {
					mDecResult.byteBarcodeData = mDecDecoder.getBarcodeByteData();
				} catch (DecoderException e) {
					Log.e(TAG, "getBarcodeByteData() failed");
				}

				mCodeData = (mDecResult.byteBarcodeData != null) ? 
								decodeByteToString(mDecResult.byteBarcodeData) : "";

				if (DEBUG) Log.d(TAG, "codeId = " + mDecResult.codeId);
				notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, 0, mCodeData, mDecResult.byteBarcodeData);

				// Runs after the success notice, so the optional file dump doesn't delay delivery
				// of the result.
				saveLastImageIfNeeded();
			} else if (!isMultiDecodeMode || !multiDecodeSuccess){
				// single read without data, or multi read not completed
				if(DEBUG) Log.d(TAG, "decode failed");
				// Reached for a single read with no data, or a multi read that missed its target;
				// a successful multi read sends nothing here because its results went out from the
				// callback.
				int decodeStatus = getDecodeErrorStatus(errorId);
				notifyScanComplete(decodeStatus,0, null);
			}	


			// Cleared before the restart check so that stopScan(), when close() calls it from the
			// restart, can return.
			mIsDecoding = false;

			// Runs while still holding the monitor but only posts a message, so the actual close
			// and reopen happen later on the handler's thread.
			restartScannerIfNeeded(errorId);
		}


	}

	/**
	 * transform the decode error id to the status passed to notifyScanComplete
	 */
	private int getDecodeErrorStatus(int errorId) {
		int ret = ScanConstants.DECODE_STATUS_UNKNOWN;

		// Example: id 0 gives success, 5 gives timeout, 11 gives canceled, and any other id, such
		// as 2 or 6, gives the generic error status.
		switch(errorId)
		{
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
		}
		
		Log.d(TAG,"getDecodeErrorStatus: errorId = " + errorId + " , ret = " + ret);
		
		return ret;
	}

	@Override
	public void stopScan() {
		// do stop
		if(DEBUG) Log.d(TAG, "stopScan...");

		// Cleared first so the engine is asked to end its wait, then the thread is told to stop; a
		// wait already in progress returns through this flag.
		mKeepGoing = false;
		stopReadThread();

		// Example: stopScan() during a 5000 ms wait returns once the wait ends and mIsDecoding
		// drops, checked every 100 ms; if nothing is decoding it returns at once.
		boolean needWait = mIsDecoding; // for debug reason

		// wait for
		if (needWait) {
			// thread is scaning, need to wait till complete
			// DEBUG log for waiting, this behavior hang UI
			Log.i(TAG,"stopScan, waiting for scan thread exit...");
			while (mIsDecoding){
				OdmUtil.delayms(100);
			}
			// DEBUG log for wait scann thread exit
			Log.i(TAG,"stopScan, scan thread exit");
		}
	}

	@Override
	public int getScannerModel() {
		return ScanConstants.SCANNER_N6603;
	}
	
	@Override
	public void updateScannerParam(String key, String sValue, boolean bValue) {

		if (DEBUG) Log.d(TAG,"updateScannerParam: key = " + key + " , sValue = " + sValue + " , bValue = " + bValue);

		// Unknown keys fall to default and are ignored; each setter's return value is discarded
		// here, so a rejected value only shows in the log.
		switch (key) {
			case "key_scan_timeout":
				// sValue must be a decimal integer, since Integer.parseInt throws otherwise.
				// Example: "50" gives 5000 ms. An empty value keeps the current timeout.
				if (!TextUtils.isEmpty(sValue)) {
					// sValue in tenths of a second, timeout in ms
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
	}

	@Override
	public int setSingleParameter(int paramNum, int paramVal) {

		if (DEBUG) Log.i(TAG,"setSingleParameter: param data , paramNum = " + paramNum + " , paramVal = " + paramVal);

		// -1 is returned for an unknown index; otherwise the result is the helper's 0 or -1.
		int ret = -1;

		switch (paramNum) {

			// -------------- OCR Related --------------
			case ODM_INDEX_SINGLE_PARAM_OCR_MODE:
				ret = setOCRMode(paramVal);
				break;
	
			// All five mask indices share one helper, which maps each to its own template bit.
			case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_USER: // User Programmable
			case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_PASSPORT: // Passport
			case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_ISBN: // ISBN
			case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_PRICE_FIELD: // Price Field
			case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_MICRE13B: // MICRE E13B
				ret = setOCRTemplateMask(paramNum, paramVal);
				break;

			default:
				Log.e(TAG,"setSingleParameter: unknown paramNum , paramNum = " + paramNum);
				break;
		}

		return ret;
	}

	@Override
	public int setSingleStringParameter(int paramNum, String paramVal) {

		if (DEBUG) Log.i(TAG,"setSingleStringParameter: param data , paramNum = " + paramNum + " , paramVal = " + paramVal);

		int ret = -1;

		switch (paramNum) {

			// -------------- OCR Related --------------
			case ODM_INDEX_SINGLE_PARAM_OCR_USER_TEMPLATE:
				// Only the negative user template index takes a string value.
				ret = setOCRUserTemplate(paramVal);
				break;

			default:
				Log.e(TAG,"setSingleStringParameter: unknown paramNum , paramNum = " + paramNum);
				break;
		}

		return ret;
	}

	@Override
	public int setDoubleParameter(int paramNum1, int paramNum2, int paramVal) {

		// Read-modify-write: the current config of symbology paramNum1 is loaded first, so fields
		// not changed below keep their values when it is written back.
		SymbologyConfig symConfig = new SymbologyConfig(paramNum1);
		try {
			mDecDecoder.getSymbologyConfig(symConfig);
		} catch (DecoderException e) {
			Log.e(TAG,"setDoubleParameter: get symConfig exception=" + e);
			return -1;
		}

		if(DEBUG) {
			Log.i(TAG,"setDoubleParameter: before set ,"
				+ " paramNum1 = " + paramNum1
				+ " , paramNum2 = " + paramNum2
				+ " , paramVal = " + paramVal
				+ " , symConfig.symID = " + symConfig.symID
				+ " , symConfig.Mask = " + symConfig.Mask
				+ " , symConfig.Flags = " + symConfig.Flags
				+ " , symConfig.MinLength = " + symConfig.MinLength
				+ " , symConfig.MaxLength = " + symConfig.MaxLength
				);
		}

		// A non-negative paramNum2 is a set of flag bits. Example: Flags 0b1111 with paramNum2 8
		// and paramVal 0 becomes 0b0111; any non-zero paramVal sets those bits instead.
		if (paramNum2 >= 0) {
			// flags mask
			symConfig.Mask = 1;
			// set bit
			symConfig.Flags = (paramVal == 0) ?
					// clear
					(symConfig.Flags & ~paramNum2)
					// set
					: (symConfig.Flags | paramNum2);

		} else {
			// custom
			int specialParamMask = -paramNum2;

			// A negative paramNum2 selects a length field by its negated value: -2 writes
			// MinLength and -4 writes MaxLength. Example: paramNum2 -2 with paramVal 4 sets a
			// minimum length of 4; -3 is rejected with -1.
			if (specialParamMask == 2) {
				// min length mask
				symConfig.Mask = 2;
				// length
				symConfig.MinLength = paramVal;
			} else if (specialParamMask == 4) {
				// max length mask
				symConfig.Mask = 4;
				// length
				symConfig.MaxLength = paramVal;
			} else {
				Log.e(TAG,"setDoubleParameter: unknown specialParamMask = " + specialParamMask);
				return -1;
			}

		}

		try {
			// Writes the modified config back; a failure here returns -1.
			mDecDecoder.setSymbologyConfig(symConfig);
		} catch (DecoderException e) {
			Log.e(TAG,"setDoubleParameter: set symConfig exception=" + e);
			return -1;
		}

		if(DEBUG) {
			Log.i(TAG,"setDoubleParameter: after  set ,"
				+ " paramNum1 = " + paramNum1
				+ " , paramNum2 = " + paramNum2
				+ " , paramVal = " + paramVal
				+ " , symConfig.symID = " + symConfig.symID
				+ " , symConfig.Mask = " + symConfig.Mask
				+ " , symConfig.Flags = " + symConfig.Flags
				+ " , symConfig.MinLength = " + symConfig.MinLength
				+ " , symConfig.MaxLength = " + symConfig.MaxLength
				);
		}

		return 0;
	}

	@Override
	public int getDelayStartDecodeTime() {
		return DELAY_START_DECODE_TIME;
	}
	
	/** return {@link #N6603_XML_MARKING} */
	@Override
	public String getXmlMarking() {
		return N6603_XML_MARKING;
	}

	/** return {@link #N6603_SYMB_PARAM_XML_LIST} */
	@Override
	public String[] getSymbologyParamsXmlList() {
		return N6603_SYMB_PARAM_XML_LIST;
	}
	
	@Override
	public void sendFactoryResetCmd() {
		// do nothing for honey scanner
		Log.d(TAG,"sendFactoryResetCmd: do nothing");
	}

	@Override
	public int getBatteryPercentThresholdWarning() {
		// A property value of 0 or more overrides the BaseScanDev threshold; the default -1 defers
		// to it.
		if (BATTERY_PCT_THR_WARNING >= 0) {
			return BATTERY_PCT_THR_WARNING;
		}
		return super.getBatteryPercentThresholdWarning();
	}

	@Override
	public int getBatteryPercentThresholdFatal() {
		// Same rule as the warning threshold, read from ro.n6603.battery.pct.thr.f.
		if (BATTERY_PCT_THR_FATAL >= 0) {
			return BATTERY_PCT_THR_FATAL;
		}
		return super.getBatteryPercentThresholdFatal();
	}
	
	//------------------------------------------------------------------------------
	// 3. private Method 
	//------------------------------------------------------------------------------

	/**
	 * <p>start a decoder thread if none is alive
	 */
	protected void startReadThread() {
		// A thread still running an earlier scan is left alone, so repeated startScan() calls
		// don't stack waits.
		if (!isReadThreadAlive()) {
			Log.d(TAG, "ReadThread started .");
			mReadThread = new ReadThread();
			mReadThread.start();
		}
	}

	protected boolean isReadThreadAlive() {
		if (mReadThread == null) {
			return false;
		}
		
		// A thread that was created but not yet started (NEW) counts as alive too.
		Thread.State state = mReadThread.getState();
		// thread state can be NEW, RUNNABLE, BLOCK, WAITING, TIMED_WAITING or TERMINATED
		// here, only stop when thread is TERMINATED
		if (state == Thread.State.TERMINATED) {
			Log.d(TAG,"isReadThreadAlive, state = " + state);
			return false;
		}
		
		return true;
	}

	protected void stopReadThread() {
		// The reference is dropped so the next startReadThread creates a new thread; a thread
		// already inside startScanInternal is ended through mKeepGoing instead.
		if (mReadThread != null) {
			Log.d(TAG, "ReadThread stoped .");
			mReadThread.stopRunning();
			mReadThread.interrupt();
			mReadThread = null;
		}
	}
	
    /**
     * Each instance runs at most one startScanInternal call and then ends.
     */
    private class ReadThread extends Thread {
    	/**
    	 * Read only once, at the start of run().
    	 */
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

			// One scan per thread: the thread ends when startScanInternal returns, whether it
			// decoded, timed out or was refused.
			startScanInternal();
			Log.d(TAG, "ReadThread running finished .");

		}
    }

	//------------------------------------------------------------------------------
	// 4. special control
	//------------------------------------------------------------------------------

	private int setLightAimMode(String mode) {

		// -1 marks both a parse failure and an unrecognised name.
		int LIGHT_AIM_MODE_INVALID = -1;

		int modeCode = LIGHT_AIM_MODE_INVALID;
		int previousModeCode = LIGHT_AIM_MODE_INVALID;
		int currentModeCode = LIGHT_AIM_MODE_INVALID;

		// step 0 ---> get previous
		try {
			// The previous mode is kept so it can be returned if the set or the read-back fails.
			previousModeCode = mDecDecoder.getLightsMode();
			Log.i(TAG,"setLightAimMode: before set, mode code = " + previousModeCode);
		} catch (DecoderException e) {
			Log.e(TAG,"setLightAimMode: getLightsMode exception=" + e);
			return -1;
		}

		// step 1 ---> transfrom string to integer first (maybe)
		try {
			// Example: "2" parses directly to 2; "ILLUM_ONLY" fails to parse and is matched by
			// name below to 2; "9" parses to 9, skips the name lookup and is rejected by the range
			// check.
			modeCode = Integer.parseInt(mode);
		} catch (NumberFormatException e) {
			modeCode = LIGHT_AIM_MODE_INVALID;
		}

		// step 2 ---> transfrom string to integer
		if (modeCode == LIGHT_AIM_MODE_INVALID) {
			// Illumination and aiming off
			if ("ILLUM_AIM_OFF".equals(mode)) {
				modeCode = 0;
			} 
			// Aiming on, illumination off
			else if("AIMER_ONLY".equals(mode)) {
				modeCode = 1;
			} 
			// Illumination on, aiming off
			else if ("ILLUM_ONLY".equals(mode)) {
				modeCode = 2;
			} 
			// Illumination and aiming on
			else if ("ILLUM_AIM_ON".equals(mode)) {
				modeCode = 3;
			} 
			else if ("CONCURRENT".equals(mode)) {
				modeCode = 4;
			}
		}

		// step3: set and return
		if (modeCode >=0 && modeCode <= 4) {
			// valid input mode
			try {
				// Modes 0 to 4 are accepted; the value read back after setting is returned, which
				// can differ from modeCode if the engine reports another mode.
				mDecDecoder.setLightsMode(modeCode);
			} catch (DecoderException e) {
				Log.e(TAG,"setDoubleParameter: setLightsMode exception=" + e);
				return previousModeCode;
			}

			try {
				currentModeCode = mDecDecoder.getLightsMode();
				Log.i(TAG,"setLightAimMode: after set, mode code = " + currentModeCode);
			} catch (DecoderException e) {
				Log.e(TAG,"setLightAimMode: getLightsMode exception=" + e);
				return previousModeCode;
			}

			return currentModeCode;
		} else {
			// invalid input mode
			Log.i(TAG,"setLightAimMode: invalid input , modeCode = " + modeCode);
			return -1;
		}

	}

	private boolean setMultiDecodeMode(boolean enable) {
		synchronized(LOCK_FOR_MULTI_DECODE_SETUP){
			// startScanInternal samples the flag at the next scan, while onMultiReadCallback sees
			// the change on its next read.
			mEnableMultiDecodeMode = enable;
		}		
		
		return enable;
	}

	private int setBarCodesToReadForMultiDecode(String numStr) {

		// Every failure path returns 1 without changing mCountMaxForMultiDecode or the engine's
		// MultiReadCount.
		int numInt = DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;

		if (mDecDecoder == null) {
			Log.e(TAG,"setBarCodesToReadForMultiDecode: mDecDecoder = null");
			return DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
		}

		try {
			numInt = Integer.parseInt(numStr);
		} catch (NumberFormatException e) {
			Log.e(TAG,"setBarCodesToReadForMultiDecode: invalid numStr = " + numStr);
			return DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
		}

		// Example: "0" or "-2" is rejected here, while "3" goes on to set MultiReadCount to 3.
		if (numInt < 1) {
			Log.e(TAG,"setBarCodesToReadForMultiDecode: invalid numInt = " + numInt);
			numInt = DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
			return numInt;
		}

		DecodeOptions options = new DecodeOptions();

		try {
			// Current options are loaded first so only MultiReadCount changes when they are
			// written back.
			mDecDecoder.getDecodeOptions(options);
		} catch (DecoderException e) {
			// use default here
			Log.e(TAG,"setBarCodesToReadForMultiDecode: getDecodeOptions() failed");
			return DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
		}

		options.MultiReadCount = numInt;

		try {
			mDecDecoder.setDecodeOptions(options);
		} catch (DecoderException e) {
			// use default here
			Log.e(TAG,"setBarCodesToReadForMultiDecode: setDecodeOptions() failed");
			return DEFAULT_COUNT_MAX_FOR_MULTI_DECODE;
		}

		// The local maximum is updated only after the engine accepted the count, keeping
		// onMultiReadCallback's stop point in step with the engine.
		synchronized(LOCK_FOR_MULTI_DECODE_SETUP){
			mCountMaxForMultiDecode = numInt;
		}
		
		return numInt;
	}

	private boolean setFullReadModeForMultiDecode(boolean enable) {
		
		synchronized(LOCK_FOR_MULTI_DECODE_SETUP){
			// startScanInternal uses this flag to clear the queue at scan start and to judge
			// success after the wait.
			mEnableFullReadModeForMultiDecode = enable;
		}
		
		return enable;
	}

	private void initOdmParamForOpen() {

		if (mDecDecoder == null) {
			Log.e(TAG,"initOdmParamForOpen: mDecDecoder = null");
			return;
		}

		// Each revision and size read sits in its own try, so one failure leaves that field at its
		// prior value and the remaining reads still run.
		try {
			mAPIRevision = mDecDecoder.getAPIRevision();
		} catch (DecoderException e) {
			Log.e(TAG,"initOdmParamForOpen: getAPIRevision() failed");
		}
		Log.i(TAG,"initOdmParamForOpen: API Rev = " + mAPIRevision);

		try {
			mDecoderRevision = mDecDecoder.getDecoderRevision();
		} catch (DecoderException e) {
			Log.e(TAG,"initOdmParamForOpen: getDecoderRevision() failed");
		}
		Log.i(TAG,"initOdmParamForOpen: Decoder Rev = " + mDecoderRevision);

		try {
			mControlLogicRevision = mDecDecoder.getControlLogicRevision();
		} catch (DecoderException e) {
			Log.e(TAG,"initOdmParamForOpen: getControlLogicRevision() failed");
		}
		Log.i(TAG,"initOdmParamForOpen: Control Logic Rev = " + mControlLogicRevision);

		try {
			mDecThreadsRevision = mDecDecoder.getDecThreadsRevision();
		} catch (DecoderException e) {
			Log.e(TAG,"initOdmParamForOpen: getDecThreadsRevision() failed");
		}
		Log.i(TAG,"initOdmParamForOpen: Dec Threads Rev = " + mDecThreadsRevision);

		try {
			mScanDriverRevision = mDecDecoder.getScanDriverRevision();
		} catch (DecoderException e) {
			Log.e(TAG,"initOdmParamForOpen: getScanDriverRevision() failed");
		}
		Log.i(TAG,"initOdmParamForOpen: Scan Driver Rev = " + mScanDriverRevision);

		try {
			// Width and height are kept for saveLastImageIfNeeded, which expects width times
			// height bytes per frame.
			mImageWidth = mDecDecoder.getImageWidth();
		} catch (DecoderException e) {
			Log.e(TAG,"initOdmParamForOpen: getImageWidth() failed");
		}
		Log.i(TAG,"initOdmParamForOpen: mImageWidth = " + mImageWidth);


		try {
			mImageHeight = mDecDecoder.getImageHeight();
		} catch (DecoderException e) {
			Log.e(TAG,"initOdmParamForOpen: getImageHeight() failed");
		}
		Log.i(TAG,"initOdmParamForOpen: mImageHeight = " + mImageHeight);

		// The property holds comma-separated integers. Example: "4, 130" gives {4, 130} after
		// trimming, while "4,,130" gives {4, -1, 130}, with -1 put in place of each empty or
		// unparseable entry.
		String exposureSettingsRawString = SystemProperties.get(PERSIST_EXPOSURE_SETTINGS_INT_ARRAY, null);
		if (!TextUtils.isEmpty(exposureSettingsRawString)) {
			Log.i(TAG,"initOdmParamForOpen: exposureSettingsRawString = " + exposureSettingsRawString);
			String[] exposureSettingsRawSplitArray = exposureSettingsRawString.split(",");
			int length = exposureSettingsRawSplitArray.length;
			String raw;
			int[] exposureSettingsIntArray = new int[length];
			for (int i = 0; i < length; i++) {
				raw = exposureSettingsRawSplitArray[i];
				if (!TextUtils.isEmpty(raw)) {
					try {
						exposureSettingsIntArray[i] = Integer.parseInt(raw.trim());
						Log.i(TAG,"initOdmParamForOpen: , exposureSettingsIntArray["
								+ i + "] = " + exposureSettingsIntArray[i]);
					} catch (NumberFormatException e) {
						Log.e(TAG,"initOdmParamForOpen:invalid exposure settings , i = " + i);
						exposureSettingsIntArray[i] = -1;
					}
				} else {
					Log.e(TAG,"initOdmParamForOpen:invalid exposure settings , i = " + i);
					exposureSettingsIntArray[i] = -1;
				}
			}
			try {
				// The whole array is passed even if some entries became -1; a rejection by the
				// engine is only logged.
				mDecDecoder.setExposureSettings(exposureSettingsIntArray);
				if(DEBUG) Log.i(TAG,"set exposure settings success");
			} catch (DecoderException e) {
				Log.d(TAG,"set exposure settings failed , errorId = " + e.getErrorCode()
						+ " , DecoderException = " + e);
			}
		}

		int exposureMode = SystemProperties.getInt(PERSIST_EXPOSURE_MODE_INT_VALUE,
				INVALID_EXPOSURE_MODE_INT_VALUE);
		if (exposureMode >= 0) {
			try {
				mDecDecoder.setExposureMode(exposureMode);
				if (DEBUG) Log.i(TAG,"set exposure mode success , exposureMode = " + exposureMode);
			} catch (DecoderException e) {
				Log.d(TAG,"set exposure mode failed , errorId = " + e.getErrorCode()
						+ " , DecoderException = " + e);
			}
		}

		// If getDecodeOptions fails, a default-constructed DecodeOptions is still written back
		// below.
		DecodeOptions options = new DecodeOptions();

		try {
			mDecDecoder.getDecodeOptions(options);
		} catch (DecoderException e) {
			Log.e(TAG,"initOdmParamForOpen: getDecodeOptions() failed");
		}

		int decAttemptLimit = SystemProperties.getInt(PERSIST_DEC_ATTEMPT_LIMIT_INT_VALUE,
				INVALID_DEC_ATTEMPT_LIMIT_INT_VALUE);
		// Example: a property of 3 sets DecAttemptLimit to 3, while 0 or the default -1 leaves the
		// loaded value.
		if (decAttemptLimit > 0) {
			options.DecAttemptLimit = decAttemptLimit;
			Log.i(TAG,"initOdmParamForOpen: set options.DecAttemptLimit = " + options.DecAttemptLimit);
		}

		int searchLimit = SystemProperties.getInt(PERSIST_SEARCH_LIMIT_INT_VALUE,
				INVALID_SEARCH_LIMIT_INT_VALUE);
		if (searchLimit > 0) {
			options.SearchLimit = searchLimit;
			Log.i(TAG,"initOdmParamForOpen: set options.SearchLimit = " + options.SearchLimit);
		}

		try {
			mDecDecoder.setDecodeOptions(options);
		} catch (DecoderException e) {
			Log.e(TAG,"initOdmParamForOpen: setDecodeOptions() failed");
		}

		/***** vendor decode parameter 0x40005025 set to 1 *****/
		try {
			// Sets the vendor parameter and reads it back; a mismatch or failure is only logged
			// and open() continues.
			mDecDecoder.setDecodeParameter(0x40005025, 1);
			int decParam = mDecDecoder.getDecodeParameter(0x40005025);
			if (decParam == 1) {
				Log.i(TAG,"initOdmParamForOpen: setDecodeParameter(0x40005025, 1) ok");
			} else {
				Log.e(TAG,"initOdmParamForOpen: setDecodeParameter(0x40005025, 1) decParam = " + decParam);
			}
		} catch (DecoderException e) {
			Log.e(TAG,"initOdmParamForOpen: setDecodeParameter(0x40005025, 1) failed");
		}

	}

	private void restartScannerIfNeeded(int errorId) {
		if (DEBUG && errorId != 0) {
			Log.e(TAG,"restartScannerIfNeeded: found errorId = " + errorId);
		}

		boolean needRestart = false;

		// Only ids 2 and 6 trigger a restart; 2 is posted with a 1000 ms delay and 6 immediately,
		// while every other id, including 0, does nothing.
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
			Log.i(TAG,"restartScannerIfNeeded: needRestart, delay = " + delay);
			// The handler exists only after open() has run; without it the restart is skipped.
			if (mHandler != null) {
				if (delay > 0) {
					mHandler.sendEmptyMessageDelayed(MSG_RESTART_SCANNER, delay);
				} else {
					mHandler.sendEmptyMessage(MSG_RESTART_SCANNER);
				}
			} else {
				Log.e(TAG,"restartScannerIfNeeded: mHandler = null");
			}
		}

	}

	private void createHandlerIfNeeded() {
		if (mHandler != null) {
			return;
		}

		// handleMessage runs on the looper of the thread that first called open(), so a restart
		// blocks that thread for the close, the 1 s pause and the reopen.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (DEBUG) Log.i(TAG,"handleMessage: msg.what = " + msg.what);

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
	 * <p>either asks for the app to be killed or reopens the scanner, then notifies the reset
	 */
	private void restartScannerForError() {
		// With ro.n6603.restart.by.kill.app set, the engine is left as is and only the kill notice
		// is sent; otherwise it is closed, given 1 s, reopened, and listeners are told to continue
		// scanning.
		if (NEED_KILL_APP_WHEN_RESTART_SCANNER) {
			Log.i(TAG,"restartScannerForError: scheduled to kill app");
			notifyScannerReset(ScanConstants.TYPE_KILL_WHOLE_APP);
		}
		else
		{
			// close() waits for any decode still in progress before it disconnects.
			close();
			OdmUtil.delayms(1000);
			open();
			notifyScannerReset(ScanConstants.TYPE_RESET_CONTINUE_SCAN);
		}
	}

	/**
	 * dump the last image as jpg and pgm to external storage
	 * when the raw image dump feature is enabled
	 */
	private void saveLastImageIfNeeded() {

		// Read once from ro.n6603.raw.image.dump when the class is initialised, so changing the
		// property takes effect only in a new process.
		if (!FEATURE_DEBUG_RAW_IMAGE_DUMP) {
			return;
		}
		if (DEBUG) Log.d(TAG,"saveLastImageIfNeeded: start to dump");
		
		/*******************************************************************
		 *** Create Bitmap file *** Create Bitmap file *** Create Bitmap file
		 *******************************************************************/
		// check parameter
		if (mDecDecoder == null) {
			Log.e(TAG,"saveLastImageIfNeeded: mDecDecoder null");
			return;
		}

		// Sizes come from initOdmParamForOpen; 0 means they were never read, so nothing is dumped.
		if (mImageWidth <= 0) {
			Log.e(TAG,"saveLastImageIfNeeded: invalid param , mImageWidth = " + mImageWidth);
			return;
		}

		if (mImageHeight <= 0) {
			Log.e(TAG,"saveLastImageIfNeeded: invalid param , mImageHeight = " + mImageHeight);
			return;
		}

		// data
		ImageAttributes attr = new ImageAttributes();
		// The engine image must be exactly one byte per pixel. Example: a 4 by 2 frame needs an
		// 8-byte buffer, and any other length aborts the dump.
		byte[] rawDataBytes = new byte[mImageWidth * mImageHeight];
		try {
			byte[] buffer = mDecDecoder.getLastImage(attr);

			// check buffer
			if (buffer == null || buffer.length <= 0) {
				Log.e(TAG,"saveLastImageIfNeeded: no image");
				return;
			}

			if (buffer.length != rawDataBytes.length) {
				Log.e(TAG,"saveLastImageIfNeeded: invalid length , buffer.length = " + buffer.length);
				return;
			}

			System.arraycopy(buffer, 0, rawDataBytes, 0, buffer.length);
		} catch (DecoderException e) {
			Log.e(TAG,"saveLastImageIfNeeded: fail to get image, e = " + e);
			return;
		}

		// index
		String countString = getStaticDumpCountString();
		Log.d(TAG,"saveLastImageIfNeeded: countString = " + countString);

		// path
		String dirPath = Environment.getExternalStorageDirectory().getPath();
		Log.d(TAG,"saveLastImageIfNeeded: dirPath = " + dirPath);
		// pgm file path
		String pgmFilePath = dirPath + "/" + "img" + countString  + ".pgm";
		// jpg file path
		String jpgFilePath = dirPath + "/" + "img" + countString  + ".jpg";
		// jpg
		FileOutputStream fos = null;
		// RGB_565 keeps only 5 or 6 bits per channel, so the JPEG holds a reduced-depth copy; the
		// PGM below keeps the exact bytes.
		Bitmap bmp = Bitmap.createBitmap(mImageWidth, mImageHeight,
				Bitmap.Config.RGB_565);

		int[] pixels = new int[mImageWidth * mImageHeight * 2];
		for (int h = 0; h < mImageHeight; h++) {
			for (int w = 0; w < mImageWidth; w++) {
				int index = h * mImageWidth + w;
				// Example: byte 0x80 becomes 128 after masking, then 0x808080, the same value in
				// red, green and blue.
				int grey = rawDataBytes[index] & 0xFF; // unsigned byte to int
				int colors = (grey << 16) + (grey << 8) + grey;
				pixels[index] = colors;
			}
		}
		bmp.setPixels(pixels, 0, mImageWidth, 0, 0, mImageWidth,
				mImageHeight);


		File jpgFile = new File(jpgFilePath);
		if (jpgFile.exists()) {
			jpgFile.delete();
		}

		try {
			jpgFile.createNewFile();
			fos = new FileOutputStream(jpgFile);
			// Quality 100 is the highest setting Bitmap.compress accepts.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			Log.d(TAG,"saveLastImageIfNeeded: saved " + jpgFilePath);
		} catch (IOException e) {
			Log.e(TAG,"saveLastImageIfNeeded: fail to save jpg , e = " + e);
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

		// The bitmap is recycled whether or not the write worked, freeing its pixel memory before
		// the PGM step.
		bmp.recycle();
		bmp = null;


		/*******************************************************************
		 *** Create Bitmap file end *** Create Bitmap file end
		 *******************************************************************/

		/*******************************************************************
		 *** Create PGM file *** Create PGM file *** Create PGM file
		 *******************************************************************/

		File pgmFile = new File(pgmFilePath);
		if (pgmFile.exists()) {
			pgmFile.delete();
		}

		try {
			pgmFile.createNewFile();
			fos = new FileOutputStream(pgmFile);
			// write pgm header
			String headerString = String.format("P5\n%d %d\n255\n",
					mImageWidth, mImageHeight); // pgm
			// Example header for a 4 by 2 frame: P5, a newline, "4 2", a newline, 255 and a
			// newline, which marks binary greyscale with a maximum of 255; the 8 raw bytes follow
			// it.
			byte[] headerBytes = headerString.getBytes();
			fos.write(headerBytes, 0, headerBytes.length);
			// write data (data)
			fos.write(rawDataBytes, 0, rawDataBytes.length);
			fos.flush();

			Log.d(TAG,"saveLastImageIfNeeded: saved " + pgmFilePath);
		} catch (IOException e) {
			Log.e(TAG,"saveLastImageIfNeeded: fail to save pgm , e = " + e);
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

		/*******************************************************************
		 *** Create PGM file end *** Create PGM file end
		 *******************************************************************/
		if (DEBUG) Log.d(TAG,"saveLastImageIfNeeded: dump completed");
	}

	/**
	 * For static auto increase count
	 *  {@link #saveLastImageIfNeeded()}
	 *
	 * @return the count as two-digit string
	 */
	private static String getStaticDumpCountString() {
		// static count plus
		sDumpCount++;

		// The counter wraps to 0 after 100, so names run img01 up to img100 and then img00; %02d
		// pads to at least two digits, so 7 gives 07 while 100 stays 100.
		if (sDumpCount > 100) {
			sDumpCount = 0;
		}

		return String.format("%02d", sDumpCount);
	}

	private int setOCRMode(int mode) {

		int previousMode = 0;

		if (mDecDecoder == null) {
			Log.e(TAG,"setOCRMode: mDecDecoder = null");
			return -1;
		}

		try {
			previousMode = mDecDecoder.getOCRMode();
		} catch (DecoderException e) {
			Log.e(TAG,"setOCRMode: getOCRMode() failed");
			return -1;
		}

		Log.i(TAG,"setOCRMode: before set , previousMode = " + previousMode);

		// Asking for the mode already active returns 0 without a write.
		if (mode == previousMode) {
			Log.i(TAG,"setOCRMode: no need to set mode");
			return 0;
		}

		int currentMode = 0;

		try {
			mDecDecoder.setOCRMode(mode);
		} catch (DecoderException e) {
			Log.e(TAG,"setOCRMode: setOCRMode() failed");
			return -1;
		}

		try {
			currentMode = mDecDecoder.getOCRMode();
		} catch (DecoderException e) {
			Log.e(TAG,"setOCRMode: getOCRMode() failed");
			return -1;
		}

		Log.i(TAG,"setOCRMode: after set , currentMode = " + currentMode);

		// Success means the read-back equals the requested mode; if the engine reports any other
		// mode, -1 is returned.
		return (mode == currentMode) ? 0 : -1;

	}

	private int setOCRTemplateMask(int odmIndex, int value) {

		int vendorMask = 0;
		int previousTemplates = 0;

		if (mDecDecoder == null) {
			Log.e(TAG,"setOCRTemplateMask: mDecDecoder = null");
			return -1;
		}

		// Each index owns one bit of the template mask: user 1, passport 2, ISBN 4, price field 8
		// and MICRE E13B 16.
		switch (odmIndex) {

			case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_USER: // User Programmable
				vendorMask = 1;
				break;

			case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_PASSPORT: // Passport
				vendorMask = 2;
				break;

			case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_ISBN: // ISBN
				vendorMask = 4;
				break;

			case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_PRICE_FIELD: // Price Field
				vendorMask = 8;
				break;

			case ODM_INDEX_SINGLE_PARAM_OCR_TEMPLATE_MASK_MICRE13B: // MICRE E13B
				vendorMask = 16;
				break;
			default:
				break;

		}

		if (vendorMask <= 0) {
			Log.e(TAG,"setOCRTemplateMask: invalid odmIndex , odmIndex = " + odmIndex);
			return -1;
		}

		try {
			previousTemplates = mDecDecoder.getOCRTemplates();
		} catch (DecoderException e) {
			Log.e(TAG,"setOCRTemplateMask: getOCRTemplates() failed");
			return -1;
		}

		Log.i(TAG,"setOCRTemplateMask: before set , previousTemplates = " + previousTemplates);

		// target
		int targetTemplates = (value == 0) ?
				// clear bit
				(previousTemplates & ~vendorMask)
				// set bit
				: (previousTemplates | vendorMask);

		int currentTemplates = 0;
		try {
			// Example: templates 5, bits 1 and 4, with the ISBN index and value 0 give a target of
			// 1; with the price field index and value 1 they give 13.
			mDecDecoder.setOCRTemplates(targetTemplates);
		} catch (DecoderException e) {
			Log.e(TAG,"setOCRTemplateMask: setOCRTemplates() failed");
			return -1;
		}

		try {
			currentTemplates = mDecDecoder.getOCRTemplates();
		} catch (DecoderException e) {
			Log.e(TAG,"setOCRTemplateMask: getOCRTemplates() failed");
			return -1;
		}

		Log.i(TAG,"setOCRTemplateMask: after set , currentTemplates = " + currentTemplates);

		// As in setOCRMode, success requires the read-back to equal the target.
		return (targetTemplates == currentTemplates) ? 0 : -1;

	}

	private int setOCRUserTemplate(String value) {

		if (mDecDecoder == null) {
			Log.e(TAG,"setOCRUserTemplate: mDecDecoder = null");
			return -1;
		}

		if (TextUtils.isEmpty(value)) {
			Log.e(TAG,"setOCRUserTemplate: value empty");
			return -1;
		}

		// value lists signed byte values separated by commas. Example: "1,2,-3" becomes {1, 2,
		// -3}; each entry must lie in -128 to 127 and contain no spaces, or Byte.parseByte throws
		// out of this method.
		String[] separated = value.split(",");

		byte[] byteArray = new byte[separated.length];
		for (int i = 0; i < separated.length; i++) {
			byteArray[i] = Byte.parseByte(separated[i]);
			if (DEBUG) Log.d(TAG,"setOCRUserTemplate: byteArray[" + i + "] = " + byteArray[i]);
		}

		try {
			mDecDecoder.setOCRUserTemplate(byteArray);
		} catch (DecoderException e) {
			Log.e(TAG,"setOCRUserTemplate: setOCRUserTemplate() failed");
			return -1;
		}

		Log.i(TAG,"setOCRUserTemplate: success");

		return 0;
	}

	private boolean checkBatteryPct() {
		// The level comes from sys.scanservice.battery.pct; a missing or negative value skips the
		// check and allows the scan.
		int currentBatteryPct = SystemProperties.getInt(
                "sys.scanservice.battery.pct", -1);

		if (currentBatteryPct < 0) {
			Log.w(TAG,"checkBatteryPct: no battery pct data, skip");
			return true;
		}

		if (BATTERY_PCT_THR_FATAL < 0 && BATTERY_PCT_THR_WARNING < 0) {
			return true;
		}

		// Example with fatal 5 and warning 15: level 5 is refused with a fatal notice, 12 sends a
		// warning notice but still scans, and 20 scans silently. With only the warning set, fatal
		// stays -1, so no level is refused.
		if (currentBatteryPct <= BATTERY_PCT_THR_FATAL ) {
			Log.e(TAG,"checkBatteryPct: battery pct low (fatal)");
			notifyScannerReset(ScanConstants.TYPE_BATTERY_LOW_FATAL);
			return false;
		} else if (currentBatteryPct <= BATTERY_PCT_THR_WARNING) {
			Log.w(TAG,"checkBatteryPct: battery pct low (warning)");
			notifyScannerReset(ScanConstants.TYPE_BATTERY_LOW_WARNING);
			return true;
		}

		return true;
	}

	/**
	 * {@link #getCodingFormatIndex(String)}
	 */
	public int setCodingFormat(int codingFormat) {

		// Out-of-range indices, including -1 from an unknown name, leave mCodingFormat unchanged
		// and return -1.
		if (codingFormat >= CODING_FORMAT_INDEX_MIN 
				&& codingFormat <= CODING_FORMAT_INDEX_MAX) {
			// valid
			mCodingFormat = codingFormat;
		} else {
			// invalid
			Log.e(TAG,"setCodingFormat: unknown index = " + codingFormat);
			return -1;
		}

		return 0;
	}

	/**
	 * {@link #getCodingFormatIndex(String)}
	 */
	public int setCodingFormat(String format) {
		// Example: "gbk" maps to 1 and is stored, while "GBK" matches no name, so the call returns
		// -1.
		int index = getCodingFormatIndex(format);

		return setCodingFormat(index);	
	}
	
	/**
	 * map coding format name to index
	 * {@link #setCodingFormat(String)}
	 */
	public int getCodingFormatIndex(String codingFormat) {
		// Names are matched exactly and case-sensitively; null gives -1 because equals is called
		// on the constants.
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
	 * map coding format index to name
	 * {@link #setCodingFormat(String)}
	 */
	public String getCodingFormatString(int index) {
		
		if (index < CODING_FORMAT_INDEX_MIN 
				|| index > CODING_FORMAT_INDEX_MAX) {
			// invalid
			Log.e(TAG,"getCodingFormatString: unknown index = " + index);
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
		}
		
		return format;
	}
	
	/**
	 * according to coding format, try decode data from byte to string
	 */
	private String decodeByteToString(byte[] data) {
		String str = "";
		// The stored index is turned back into its name, which doubles as the charset name for new
		// String(data, format).
		String format = getCodingFormatString(mCodingFormat);
		
		// Index 0 and the auto-guess index both use the platform default charset.
		if (mCodingFormat == CODING_FORMAT_UNICODE) {
			// default
			str = new String(data);
		} else if (mCodingFormat == CODING_FORMAT_AUTO_GUESS) {
			// guessing not supported, decode as default
			Log.e(TAG,"decodeByteToString: auto guess format mode is NOT supported now");
			str = new String(data);
		} else if (format != null) {
			// named coding format
			try {
				// If the runtime doesn't know this name, UnsupportedEncodingException falls back
				// to the platform default, so a result is still produced.
				str = new String(data, format);
			} catch (UnsupportedEncodingException ex) {
				// charset not available
				Log.e(TAG,"decodeByteToString: unsupported format , format = "
						+ format + " . Try default instead.");
				str = new String(data);
			}
		} else {
			// unknown error
			Log.e(TAG,"decodeByteToString: unknown error , mCodingFormat = " + mCodingFormat);
		}
		
		// If no branch applies, the empty string set at the start is returned.
		return str;
	}

}
