/*
 * Drives a native barcode scan engine through open/close, startDecode/stopDecode and one-shot
 * result getters. open() confirms the engine through a sysfs file, opens the BarCodeReader and
 * registers this object as its callback. startDecode() marks the state as decoding and arms a
 * handler message that later returns the state to idle. onDecodeComplete() stores the raw bytes,
 * type name and decoded text in fields, which readBarcode, getBarcodeType and getBarcodeByte each
 * hand out once and then clear. On a reset event, onEvent closes the reader, reopens it and
 * re-applies a fixed parameter set.
 */
package com.cydaza.se4500;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cydaza.OdmUtil;
import com.zebra.adc.decoder.BarCodeReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Because open() registers this instance with the reader, onDecodeComplete and onEvent run with
 * the reader's results and events.
 */
public class SE4500Device implements BarCodeReader.DecodeCallback {
	private static final String TAG = "SE4500Device";
	private static final boolean DEBUG = false;

	/**
	 * open() reads the first line of this file and goes on only if it equals exactly "se4500".
	 */
	public static final String SE4500_EXIST = "/sys/devices/virtual/misc/moto_sdl/2d_exist_type";
	private static final String SERIAL_NUMBER_PATH = "/sys/devices/virtual/misc/moto_sdl/serial_number";
	private static final String MODEL_NUMBER_PATH = "/sys/devices/virtual/misc/moto_sdl/model_number";

	/**
	 * Set once in the constructor and passed by the no-argument open() as the reader id, so a
	 * device reporting 2 cameras opens reader id 2.
	 */
	private int mNumberOfCameras = 0;

	private String mCodeData = null;
	private String mCodeType = null;
	private static final int SCAN_ID = 1;
	private boolean mScanEnable = false;
	// / Lifecycle Control
	private static final int STATE_IDLE = 0;
	private static final int STATE_DECODE = 1;
	private static final int STATE_HANDSFREE = 2;
	private static final int STATE_PREVIEW = 3;
	private static final int STATE_SNAPSHOT = 4;
	private static final int STATE_VIDEO = 5;

	private BarCodeReader mBarCodeReader = null;

	// Camera preview
	private static final boolean saveSnapshot = false;
	private boolean beepMode = true;
	private boolean snapPreview = false;
	private int trigMode = 0;

	// Global Variables
	private boolean atMain = false;
	/**
	 * Shown code assigns only STATE_IDLE and STATE_DECODE, but setIdle still handles the other
	 * states.
	 */
	private int state = STATE_IDLE;
	private int decodes = 0;
	private int motionEvents = 0;
	private int modechgEvents = 0;
	private int mResetEvents = 0;
	private int snapNum = 0;
	private static boolean sigcapImage = true;
	/**
	 * Reset to 0 by every startDecode and set from the symbology argument when a callback reports
	 * length -3.
	 */
	private static int decCount = 0;
	/**
	 * Set when startDecode throws; while it is set, startDecode and stopDecode do nothing until
	 * close() or a callback with length 0 clears it.
	 */
	private boolean mIsDecodeFailed = false;
	private Context mContext;
	/**
	 * True from startDecode until a callback delivers data or a status code, and startDecode
	 * refuses to start while it is set.
	 */
	private boolean mIsDecoding = false;

	public static final int CODING_FORMAT_UNICODE = 0x00;
	public static final int CODING_FORMAT_GBK = 0x01;
	private int mCodingFormat = CODING_FORMAT_UNICODE;

	/* for decode values */
	private String decodeDataString = null;
	private String decodeStatString = null;
	/**
	 * Raw bytes of the last decode, which getBarcodeByte returns once as a copy.
	 */
	private byte[] mCodeDataByte = null;
	private static final int MSG_SCAN_CALLBACK = 0;
	public static final String KEY_SCAN_TIMEOUT = "key_scan_timeout";
	public static final String SCAN_PREFERENCES_NAME = "com.android.scanservice_preferences";
	private SharedPreferences mSharedPreferences;

	static {
		// Runs once when the class loads; a load failure is only logged, so construction still
		// goes ahead.
		try {
			System.loadLibrary("IAL");
			System.loadLibrary("SDL");
			System.loadLibrary("barcodereader");

		} catch (UnsatisfiedLinkError ule) {
			Log.e(TAG, "WARNING: Could not loadLibrary");
		}
	}

	public SE4500Device(Context context) {
		super();
		mNumberOfCameras = Camera.getNumberOfCameras();
		mContext = context;
		// This is the preferences file that startDecode reads KEY_SCAN_TIMEOUT from.
		mSharedPreferences = mContext.getSharedPreferences(
				SCAN_PREFERENCES_NAME, Context.MODE_WORLD_READABLE);
	}

	/**
	 * Acts as a watchdog: MSG_SCAN_CALLBACK, the only message handled, puts state back to idle so
	 * that startDecode accepts a new trigger. startDecode arms it and onDecodeComplete re-arms it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SCAN_CALLBACK:
				state = STATE_IDLE;
				break;

			default:
				break;
			}
		}
	};

	public boolean isOpened() {
		return mScanEnable;
	}

	public boolean open() {
		return open(mNumberOfCameras);
	}

	/**
	 * The presence file is checked on every call, even when the reader is already open. If
	 * BarCodeReader.open throws, close() resets the flags and the method returns false.
	 */
	public boolean open(int scanId) {
		File motofile = null;
		try {
			motofile = new File(SE4500_EXIST);
			if (motofile.exists() == false) {
				Log.e(TAG, "The file does not exist");
				mScanEnable = false;
				return mScanEnable;
			}
			BufferedReader input = new BufferedReader(new FileReader(motofile));
			// An empty file makes readLine return null, so equals throws and the catch reports the
			// engine as absent.
			String se4500exist = input.readLine();
			input.close();
			if (se4500exist.equals("se4500") == false) {
				Log.e(TAG, "se4500 does not exist");
				mScanEnable = false;
				return mScanEnable;
			}
		} catch (Exception e) {
			Log.e(TAG, "se4500 does not exist");
			e.printStackTrace();
			mScanEnable = false;
			return mScanEnable;
		}
		// Already open: returns true without opening a second reader.
		if (mScanEnable)
			return mScanEnable;
		// Set before the reader is opened, so every failure path below must clear it, either
		// directly or through close().
		mScanEnable = true;
		try {
			Log.d(TAG, "[ScanServiceV10] scan open scanId =  " + scanId);
			mBarCodeReader = BarCodeReader.open(scanId, mContext);
			if (mBarCodeReader == null) {
				Log.e(TAG, "[ScanServiceV10] SE4500 open failed");
				mScanEnable = false;
				return mScanEnable;
			}
			mBarCodeReader.setDecodeCallback(this);
		} catch (Exception e) {
			Log.e(TAG, "[ScanServiceV10] open excp:" + e);
			close();
		}
		return mScanEnable;
	}

	/**
	 * setIdle runs before release so that a decode still in progress is stopped while the reader
	 * still exists. Always returns true.
	 */
	public boolean close() {
		setIdle();
		mScanEnable = false;
		mIsDecodeFailed = false;
		mIsDecoding = false;
		Log.d(TAG, "[ScanServiceV10] SE4500Device.close() .");
		if (mBarCodeReader != null) {
			mBarCodeReader.release();
			Log.d(TAG, "[ScanServiceV10] SE4500Device.mBarCodeReader = null.");
			mBarCodeReader = null;
		}
		return true;
	}

	public void startDecode() {
		if (mScanEnable == false) {
			Log.d(TAG, "[ScanServiceV10] scan not open: mScanEnable = "
					+ mScanEnable);
			return;
		}
		if (state != STATE_IDLE) {
			Log.d(TAG, "[ScanServiceV10] state not STATE_IDLE");
			return;
		}
		if (mIsDecodeFailed) {
			Log.d(TAG, "[ScanServiceV10] decoding failed, please wait");
			return;
		}
		if (mIsDecoding) {
			Log.d(TAG, "[ScanServiceV10] decoding, please wait");
			return;
		}
		// If mBarCodeReader is null, state stays idle but the watchdog message is still queued.
		try {
			Log.d(TAG, "[ScanServiceV10] startDecode.");
			if (mBarCodeReader != null) {
				state = STATE_DECODE;
				mIsDecoding = true;
				decCount = 0;
				mBarCodeReader.startDecode();
			}
			// The delay is 100 * (timeout + 20) ms, so the default "50" gives 7000 ms. A
			// non-numeric value throws and lands in the catch, which marks the decode as failed.
			String canTimeOut = mSharedPreferences.getString(KEY_SCAN_TIMEOUT,
					"50");
			int timeOut = Integer.parseInt(canTimeOut);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SCAN_CALLBACK),
					100 * (timeOut+20));
		} catch (Exception ex) {
			Log.d(TAG, "[ScanServiceV10] startDecode failed , excp =" + ex);
			mIsDecodeFailed = true;
			state = STATE_IDLE;
		}
	}

	/**
	 * Only acts while a decode is running and no failure is recorded. mIsDecoding stays set until
	 * the reader's callback clears it, so a new startDecode waits for that callback.
	 */
	public void stopDecode() {
		if (mScanEnable == false)
			return;
		if (mIsDecodeFailed)
			return;
		if (!mIsDecoding)
			return;

		setIdle();
	}

	/**
	 * Hands out the text once, so a second call returns null until the next decode.
	 */
	public String readBarcode() {
		String codeData = decodeDataString;
		decodeDataString = null;
		return codeData;
	}

	public String getBarcodeType() {
		String codeType = decodeStatString;
		decodeStatString = null;
		return codeType;
	}

	/**
	 * Returns a copy and clears the field, and returns null when no new decode has arrived.
	 */
	public byte[] getBarcodeByte() {
		byte[] dataByte = null;
		if (mCodeDataByte != null) {
			Log.d(TAG, "[ScanServiceV10] mCodeDataByte = " + mCodeDataByte);
			dataByte = new byte[mCodeDataByte.length];
			System.arraycopy(mCodeDataByte, 0, dataByte, 0, mCodeDataByte.length);
			mCodeDataByte = null;
			return dataByte;
		}
		return dataByte;
	}

	/**
	 * Any callback replaces the pending watchdog with a 50 ms one, so state goes back to idle
	 * shortly afterwards. A positive length means data; -3 carries a count in symbology; every
	 * other value of zero or below ends decoding, and 0 also clears the failure flag.
	 */
	@Override
	public void onDecodeComplete(int symbology, int length, byte[] data,
			BarCodeReader reader) {
		state = STATE_DECODE;
		if(mHandler.hasMessages(MSG_SCAN_CALLBACK)){
			mHandler.removeMessages(MSG_SCAN_CALLBACK);
		}
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SCAN_CALLBACK), 50);
		if (length == -3) {
			decCount = symbology;
		}
		if (length > 0) {
			// trigMode is never changed from 0 in shown code, so neither check holds and the
			// reader is stopped after each read.
			if (!(isHandsFree() || isAutoAim())) {
				mBarCodeReader.stopDecode();
			}
			decodes++;
			// 105 is 0x69, which parseDecodeType names as signature capture.
			if (symbology == 105) { // signature capture
				Bitmap bmSig = null;
				if (sigcapImage) {
					// The first six bytes are skipped before the bitmap is decoded, and the bitmap
					// is decoded only when bytes remain after them.
					int scHdr = 6; // header size bytes
					if (length > scHdr) {
						bmSig = BitmapFactory.decodeByteArray(data, scHdr,
								length - scHdr);
					}
					mCodeDataByte = new byte[length];
					System.arraycopy(data, 0, mCodeDataByte, 0, length);
					decodeStatString = parseDecodeType(symbology);
					decodeDataString = decodeByteToString(data);
					// decodeByteToString decodes the whole array, which can be longer than length.
					// The result is cut back to length; for example, a 20-byte array with length
					// 12 of ASCII text gives a 20-character string cut to 12. A shorter string, as
					// from multi-byte characters, is kept whole.
					if (decodeDataString.length() <= length) {
						length = decodeDataString.length();
					}
					decodeDataString = decodeDataString.substring(0, length);
					mIsDecoding = false;
					Log.d(TAG, "[ScanServiceV10] 69 decodeDataString = "
							+ decodeDataString);
				}
			} else {
				// In the 0x99 packed form, byte 0 is the real symbology and byte 1 is the segment
				// count. Each segment has two skipped bytes, a length byte and a payload. For
				// example, {3, 1, x, y, 3, 'A', 'B', 'C'} unpacks to "ABC" with symbology 3, Code
				// 128.
				if (symbology == 0x99 && data.length >= 2) {
					/** unpack the segments into one contiguous buffer */
					symbology = data[0];
					// The count is read as a signed byte, so values above 127 become negative, the
					// loop never runs and the result is empty.
					int n = data[1];
					int s = 2;
					int d = 0;
					int len = 0;
					byte[] d99 = new byte[data.length];
					for (int i = 0; i < n; i++) {
						// Stops when the length byte at index s+2 would fall outside the array.
						if (s + 2 >= data.length) {
							break;
						}
						s++;
						s++;
						// Masking reads the length byte as unsigned, 0 to 255.
						len = data[s++] & 0xFF;
						// A payload running past the buffer ends unpacking.
						if (len > data.length - s) {
							break;
						}
						System.arraycopy(data, s, d99, d, len);
						s += len;
						d += len;
					}
					// Trims to the bytes actually copied, and length follows so that the copy and
					// substring below use the unpacked size.
					data = Arrays.copyOf(d99, d);
					length = d;
				}
				mCodeDataByte = new byte[length];
				System.arraycopy(data, 0, mCodeDataByte, 0, length);
				decodeStatString = parseDecodeType(symbology);
				decodeDataString = decodeByteToString(data);
				if (decodeDataString.length() <= length) {
					length = decodeDataString.length();
				}
				decodeDataString = decodeDataString.substring(0, length);
				mIsDecoding = false;
				Log.d(TAG, "[ScanServiceV10] 99 decodeDataString = "
						+ decodeDataString);
				if (decCount > 1) {
				}
			}
		} else
			switch (length) {
			case -2:
				mIsDecoding = false;
				break;

			case -1:
				mIsDecoding = false;
				break;

			// Unlike the other status codes, 0 also clears the failure flag, which lets
			// startDecode work again.
			case 0:
				mIsDecodeFailed = false;
				mIsDecoding = false;
				break;

			default:
				mIsDecoding = false;
				break;
			}
	}

	private boolean isHandsFree() {
		return trigMode == 7;
	}

	private boolean isAutoAim() {
		return trigMode == 9;
	}

	/**
	 * Sets state to idle before touching the reader and returns the previous state, except that
	 * snapshot and unknown states are reported as idle. Leaving preview stops the preview and
	 * takes a picture.
	 */
	private int setIdle() {
		int prevState = state, ret = prevState;
		state = STATE_IDLE;
		switch (prevState) {
		case STATE_IDLE:break;
		case STATE_PREVIEW:
			mBarCodeReader.stopPreview();
			mBarCodeReader.takePicture(null);
			break;

		case STATE_VIDEO:
			mBarCodeReader.stopPreview();
			break;

		case STATE_DECODE:
		case STATE_HANDSFREE:
			mBarCodeReader.stopDecode();
			break;

		case STATE_SNAPSHOT:ret = STATE_IDLE;break;
		default:ret = STATE_IDLE;break;
		}
		return ret;
	}

	@Override
	public void onEvent(int event, int info, byte[] data, BarCodeReader reader) {
		switch (event) {
		case 5:
			modechgEvents++;
			break;

		case 6:
			motionEvents++;
			break;

		case 7:
			// reopen the reader and restore the parameters
			mResetEvents++;
			close();
			// The reader is reopened through the no-argument open(), so it uses the camera count
			// as its id.
			OdmUtil.delayms(100);
			open();
			OdmUtil.delayms(100);
			// These calls must follow open(): with no reader, doSetParam does nothing and returns
			// -1, which is also what happens if the reopen failed.
			doSetParam(765, 0x00);
			doSetParam(22, 6);
			doSetParam(23, 12);
			doSetParam(7, 0x01);
			doSetParam(9, 0x01);
			doSetParam(1167, 0x01);
			doSetParam(1168, 0x02);
			doSetParam(408, 1);
			doSetParam(18, 1);
			doSetParam(26, 1);
			break;
		}
	}

	/**
	 * Returns -1 when the reader is not open or the value is not a number.
	 */
	public int doGetParam(int num) {
		// Only NumberFormatException is caught here, so any other exception from the reader
		// reaches the caller.
		try {
			int val = -1;
			if (mBarCodeReader != null)
				val = mBarCodeReader.getNumParameter(num);
			return val;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Returns the reader's result, -1 when no reader is open, or -1 when the reader throws
	 * NumberFormatException.
	 */
	public int doSetParam(int num, int val) {
		try {
			int ret = -1;
			if (mBarCodeReader != null)
				ret = mBarCodeReader.setParameter(num, val);
			return ret;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Accepts only the two constants and returns 0; any other value returns -1 and leaves the
	 * format unchanged. The new format affects only decodes that arrive later.
	 */
	public int setCodingFormat(int codingFormat) {
		if (CODING_FORMAT_UNICODE == codingFormat) {
			mCodingFormat = CODING_FORMAT_UNICODE;
			return 0;
		} else if (CODING_FORMAT_GBK == codingFormat) {
			mCodingFormat = CODING_FORMAT_GBK;
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * The Unicode branch uses the platform default charset, which is UTF-8 on Android. GBK falls
	 * back to that default if the charset is unavailable. The whole array is decoded, not just the
	 * reported length.
	 */
	private String decodeByteToString(byte[] data) {
		String str = "";
		if (mCodingFormat == CODING_FORMAT_UNICODE) {
			str = new String(data);
		} else if (mCodingFormat == CODING_FORMAT_GBK) {
			try {
				str = new String(data, "GBK");
			} catch (UnsupportedEncodingException ex) {
				str = new String(data);
			}
		} else {
			str = new String(data);
		}
		return str;
	}

	/**
	 * Returns the file's text, including any line break in it, or an empty string when the file is
	 * missing or unreadable.
	 */
	public String getScannerSerialNum() {
		return readFile(SERIAL_NUMBER_PATH);
	}

	public String getScannerModelNum() {
		return readFile(MODEL_NUMBER_PATH);
	}

	/**
	 * Reads in 1024-character chunks and joins them; an IOException discards any partial text and
	 * returns an empty string.
	 */
	private static String readFile(String filePath) {
		String res = "";
		File file = new File(filePath);
		if (!file.exists()) {
			return res;
		}
		try {
			char[] buf = new char[1024];
			int count = 0;
			FileReader fileReader = new FileReader(file);
			while ((count = fileReader.read(buf)) > 0) {
				res += new String(buf, 0, count);
			}
			fileReader.close();
		} catch (IOException e) {
			res = "";
		}
		return res;
	}


	/**
	 * parse decode type info
	 *
	 * @param symbology
	 */
	private String parseDecodeType(int symbology) {
		// Codes with no case, such as 0x2a, give "Unknow type 42", with the number shown in
		// decimal.
		String decodeType = "";
		switch (symbology) {
			case 0x01:
				decodeType = "Code 39";
				break;
			case 0x02:
				decodeType = "Codabar";
				break;
			case 0x03:
				decodeType = "Code 128";
				break;
			case 0x04:
				decodeType = "Discrete (Standard) 2 of 5";
				break;
			case 0x05:
				decodeType = "IATA";
				break;
			case 0x06:
				decodeType = "Interleaved 2 of 5";
				break;
			case 0x07:
				decodeType = "Code 93";
				break;
			case 0x08:
				decodeType = "UPC-A";
				break;
			case 0x09:
				decodeType = "UPC-E0";
				break;
			case 0x0a:
				decodeType = "EAN-8";
				break;
			case 0x0b:
				decodeType = "EAN-13";
				break;
			case 0x0c:
				decodeType = "Code 11";
				break;
			case 0x0d:
				decodeType = "Code 49";
				break;
			case 0x0e:
				decodeType = "MSI";
				break;
			case 0x0f:
				decodeType = "EAN-128";
				break;
			case 0x10:
				decodeType = "UPC-E1";
				break;
			case 0x11:
				decodeType = "PDF-417";
				break;
			case 0x12:
				decodeType = "Code 16K";
				break;
			case 0x13:
				decodeType = "Code 39 Full ASCII";
				break;
			case 0x14:
				decodeType = "UPC-D";
				break;
			case 0x15:
				decodeType = "Code 39 Trioptic";
				break;
			case 0x16:
				decodeType = "Bookland";
				break;
			case 0x17:
				decodeType = "Coupon Code";
				break;
			case 0x18:
				decodeType = "NW-7";
				break;
			case 0x19:
				decodeType = "ISBT-128";
				break;
			case 0x1a:
				decodeType = "Micro PDF";
				break;
			case 0x1b:
				decodeType = "DataMatrix";
				break;
			case 0x1c:
				decodeType = "QR Code";
				break;
			case 0x1d:
				decodeType = "Micro PDF CCA";
				break;
			case 0x1e:
				decodeType = "PostNet US";
				break;
			case 0x1f:
				decodeType = "Planet Code";
				break;
			case 0x20:
				decodeType = "Code 32";
				break;
			case 0x21:
				decodeType = "ISBT-128 Con";
				break;
			case 0x22:
				decodeType = "Japan Postal";
				break;
			case 0x23:
				decodeType = "Australian Postal";
				break;
			case 0x24:
				decodeType = "Dutch Postal";
				break;
			case 0x25:
				decodeType = "MaxiCode";
				break;
			case 0x26:
				decodeType = "Canadian Postal";
				break;
			case 0x27:
				decodeType = "UK Postal";
				break;
			case 0x28:
				decodeType = "Macro PDF";
				break;
			case 0x29:
				decodeType = "Macro QR";
				break;
			case 0x2c:
				decodeType = "Micro QR";
				break;
			case 0x2d:
				decodeType = "Aztec";
				break;
			case 0x2e:
				decodeType = "Aztec Rune";
				break;
			case 0x30:
				decodeType = "GS1 DataBar-14";
				break;
			case 0x31:
				decodeType = "GS1 DataBar Limited";
				break;
			case 0x32:
				decodeType = "GS1 DataBar Expanded";
				break;
			case 0x34:
				decodeType = "USPS 4CB";
				break;
			case 0x35:
				decodeType = "UPU 4State";
				break;
			case 0x36:
				decodeType = "ISSN";
				break;
			case 0x37:
				decodeType = "Scanlet";
				break;
			case 0x38:
				decodeType = "CueCode";
				break;
			case 0x39:
				decodeType = "Matrix 2 of 5";
				break;
			case 0x48:
				decodeType = "UPC-A + 2 Supplemental";
				break;
			case 0x49:
				decodeType = "UPC-E0 + 2 Supplemental";
				break;
			case 0x4a:
				decodeType = "EAN-8 + 2 Supplemental";
				break;
			case 0x4b:
				decodeType = "EAN-13 + 2 Supplemental";
				break;
			case 0x50:
				decodeType = "UPC-E1 + 2 Supplemental";
				break;
			case 0x52:
				decodeType = "CCA EAN-13";
				break;
			case 0x53:
				decodeType = "CCA EAN-8";
				break;
			case 0x54:
				decodeType = "CCA GS1 DataBar Expanded";
				break;
			case 0x55:
				decodeType = "CCA GS1 DataBar Limited";
				break;
			case 0x56:
				decodeType = "CCA GS1 DataBar-14";
				break;
			case 0x57:
				decodeType = "CCA UPC-A";
				break;
			case 0x58:
				decodeType = "CCA UPC-E";
				break;
			case 0x59:
				decodeType = "CCC EAN-128";
				break;
			case 0x5a:
				decodeType = "TLC-39";
				break;
			case 0x61:
				decodeType = "CCB EAN-128";
				break;
			case 0x62:
				decodeType = "CCB EAN-13";
				break;
			case 0x63:
				decodeType = "CCB EAN-8";
				break;
			case 0x64:
				decodeType = "CCB GS1 DataBar Expanded";
				break;
			case 0x65:
				decodeType = "CCB GS1 DataBar Limited";
				break;
			case 0x66:
				decodeType = "CCB GS1 DataBar-14";
				break;
			case 0x67:
				decodeType = "CCB UPC-A";
				break;
			case 0x68:
				decodeType = "CCB UPC-E";
				break;
			case 0x69:
				decodeType = "Signature Capture";
				break;
			case 0x72:
				decodeType = "Chinese 2 of 5";
				break;
			case 0x73:
				decodeType = "Korean 3 of 5";
				break;
			case 0x88:
				decodeType = "UPC-A + 5 supplemental";
				break;
			case 0x89:
				decodeType = "UPC-E0 + 5 supplemental";
				break;
			case 0x8a:
				decodeType = "EAN-8 + 5 supplemental";
				break;
			case 0x8b:
				decodeType = "EAN-13 + 5 supplemental";
				break;
			case 0x90:
				decodeType = "UPC-E1 + 5 Supplemental";
				break;
			case 0x9a:
				decodeType = "Macro Micro PDF";
				break;
			case 0xb4:
				decodeType = "GS1 Databar Coupon";
				break;
			default:
				decodeType = "Unknow type " + symbology;
				break;
		}
		return decodeType;
	}
}
