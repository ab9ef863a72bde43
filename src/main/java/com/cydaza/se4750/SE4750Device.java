/*
 * Drives an SE4750 scan engine through a Zebra BarCodeReader. open() first checks a sysfs file
 * that names the engine, then opens the reader and registers this object for its callbacks.
 * startDecode() asks the reader to decode, and results arrive in onDecodeComplete. That method
 * stores the bytes and a string form, which readBarcode and getBarcodeByte each hand out once and
 * then clear. The flags mScanEnable, mIsDecoding and mIsDecodeFailed, together with state, decide
 * which calls take effect, so open must come before startDecode, and close resets them all.
 */
package com.cydaza.se4750;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.zebra.adc.decoder.BarCodeReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class SE4750Device implements BarCodeReader.DecodeCallback {
	private static final String TAG = "SE4750Device";
	private static final boolean DEBUG = true;
    /**
     * open() goes on only when the first line of this file reads exactly "se4750".
     */
    public static final String SE4750_EXIST = "/sys/devices/virtual/misc/moto_sdl/2d_exist_type";
    private static final String SERIAL_NUMBER_PATH = "/sys/devices/virtual/misc/moto_sdl/serial_number";
    private static final String MODEL_NUMBER_PATH = "/sys/devices/virtual/misc/moto_sdl/model_number";
	private int mNumberOfCameras = 0;
	/**
	 * Written by onDecodeComplete and cleared to null by readBarcode.
	 */
	private String mCodeData = null;
	private byte[] mCodeDataByte = null;
	private static final int SCAN_ID = 1;
	private boolean mScanEnable = false; // status indicating open/close of scan
											// engine

	private static final int STATE_IDLE = 0;
	private static final int STATE_DECODE = 1;
	private static final int STATE_HANDSFREE = 2;
	private static final int STATE_PREVIEW = 3;
	private static final int STATE_SNAPSHOT = 4;
	private static final int STATE_VIDEO = 5;

	private BarCodeReader mBarCodeReader = null;
	private static final boolean saveSnapshot = false;
	private boolean beepMode = true;
	private boolean snapPreview = false;
	/**
	 * onDecodeComplete checks this value: 7 (hands-free) or 9 (auto-aim) keeps the reader decoding
	 * after a read.
	 */
	private int trigMode = 0;
	private boolean atMain = false;
	/**
	 * startDecode sets STATE_DECODE; onDecodeComplete and setIdle set it back to STATE_IDLE.
	 */
	private int state = STATE_IDLE;
	private int decodes = 0;
	private int motionEvents = 0;
	private int modechgEvents = 0;
	private int snapNum = 0;
	private static boolean sigcapImage = true;
	/**
	 * Static, so every instance shares it; startDecode resets it, and a callback with rlength -3
	 * sets it.
	 */
	private static int decCount = 0;
	/**
	 * Set when the reader's startDecode throws; it then blocks startDecode and stopDecode until
	 * close or a timeout callback clears it.
	 */
	private boolean mIsDecodeFailed = false;

	static {
		// The native libraries load once per class; a failure is only logged, so construction
		// still goes ahead.
		try {
			System.loadLibrary("IAL");
			System.loadLibrary("SDL");
			System.loadLibrary("barcodereader");
		} catch (UnsatisfiedLinkError ule) {
			Log.e(TAG, "WARNING: Could not loadLibrary");
		}
	}

	private Context mContext;
	private boolean mIsDecoding = false;

	public SE4750Device(Context context) {

		// open() with no argument uses this count as the scan id; for example, 2 cameras give id
		// 2.
		mNumberOfCameras = Camera.getNumberOfCameras();
		mContext = context;

	}

	/**
	 * check if the scanner is opened.
	 * 
	 * @return true means opened
	 */
	public boolean isOpened() {
		return mScanEnable;
	}

	/**
	 * open the scan device
	 * 
	 * @return true means operation succeed
	 */
	public boolean open() {
		return open(mNumberOfCameras);
	}

	/**
	 * open the scan device with the driver address
	 * 
	 * @param scanId
	 *            the driver address point to the device.
	 * @return true means operation succeed
	 */

	public boolean open(int scanId) {
		try {
			File motofile = new File(SE4750_EXIST);
			if (!motofile.exists()) {
	        	Log.e(TAG, "The file does not exist");
				mScanEnable = false;
				return mScanEnable;
			} else {
				// readLine gives null for an empty file, so equals throws; the catch below then
				// makes open return false.
				BufferedReader input = new BufferedReader(new FileReader(motofile));
				String se4750exist=input.readLine();
				input.close();
				if(!se4750exist.equals("se4750")){
				    Log.e(TAG, "se4750 does not exist");
					mScanEnable = false;
					return mScanEnable;
				}
			}
		}catch(Exception e){
		    Log.e(TAG, "se4750 does not exist");
		    e.printStackTrace();
		    mScanEnable = false;
		    return mScanEnable;
		}
		// The presence file is checked before this, so a repeat open reads it again.
		if (mScanEnable) {
			Log.e(TAG, "already opened. mScanEnable = " + mScanEnable);
			return mScanEnable;
		}

		// Set before the reader opens; it goes back to false on a null reader, or through close()
		// on an exception.
		mScanEnable = true;
		try {
			Log.e(TAG, "scan open scanId = " + scanId);
			mBarCodeReader = BarCodeReader.open(scanId, mContext);
			if (mBarCodeReader == null) {
				Log.e(TAG, "2D scan open failed");
				mScanEnable = false;
			} else {

				mBarCodeReader.setDecodeCallback(this);
			}
		} catch (Exception e) {
			Log.e(TAG, "open excp:" + e);

			// Releases any half-opened reader and clears all flags, so open returns false.
			close();
		}

		return mScanEnable;
	}

	/**
	 * close the scan device
	 * 
	 * @return true means success
	 */

	public boolean close() {
		// Works even when already closed, because the reader is released only if one is present.
		mScanEnable = false;
		mIsDecodeFailed = false;
		mIsDecoding = false;
		if (mBarCodeReader != null) {
			mBarCodeReader.release();
			mBarCodeReader = null;
		}
		return true;
	}

	/**
	 * after calling open function, and then call this function can start
	 * scanning, after success.
	 * 
	 */
	public void startDecode() {

		// The checks run in order, and the first one that fails logs and returns without starting.
		if (!mScanEnable) {
			Log.d(TAG, "scan not open: mScanEnable = " + mScanEnable);
		} else if (state != STATE_IDLE) {
			if (DEBUG)
				Log.d(TAG, "state not STATE_IDLE");
		} else if (mIsDecodeFailed) {
			if (DEBUG)
				Log.d(TAG, "decoding failed, please wait");
		} else if (mIsDecoding) {
			if (DEBUG)
				Log.d(TAG, "decoding, please wait");
		} else {
			try {
				Log.d(TAG, "startDecode");
				// Set before the reader call; if that call throws, state stays DECODE and
				// mIsDecodeFailed blocks further starts until close.
				state = STATE_DECODE;
				mIsDecoding = true;
				decCount = 0;
				mBarCodeReader.startDecode();
			} catch (Exception ex) {
				Log.e(TAG, "startDecode failed");
				if (DEBUG)
					Log.e(TAG, "excp:" + ex);
				mIsDecodeFailed = true;
			}
		}

	}

	/**
	 * before calling Close function and then call this function
	 * stop scanning, after success.
	 */
	public void stopDecode() {

		if (!mScanEnable) {
			Log.d(TAG, "scan not open: mScanEnable = " + mScanEnable);
		} else if (mIsDecodeFailed) {
			Log.d(TAG, "decoding failed, please wait");
		} else if (!mIsDecoding) {
			Log.d(TAG, "not Decoding");
		} else {
			Log.d(TAG, "stopDecode");
			// setIdle stops the reader because state is DECODE; mIsDecoding is not cleared here,
			// only by onDecodeComplete or close.
			setIdle();
		}

	}

	/**
	 * read the data and clear the data buffer
	 * 
	 * @return the data operated string
	 */
	public String readBarcode() {
		// Returns null when nothing has been decoded since the last read.
		String codeData = mCodeData;
		mCodeData = null;
		return codeData;
	}

	/**
	 * get the scan data and clear the data buffer.
	 * 
	 * @return byte array of data
	 */
	public byte[] getBarcodeByte() {
		byte[] dataByte = null;
		if (this.mCodeDataByte != null) {
			// Hands back a copy and drops the buffer, so a second call returns null.
			dataByte = new byte[mCodeDataByte.length];
			System.arraycopy(mCodeDataByte, 0, dataByte, 0, mCodeDataByte.length);
			mCodeDataByte = null;
		}
		return dataByte;
	}

	@Override
	public void onDecodeComplete(int type, int rlength, byte[] rawData,
			BarCodeReader reader) {

		// Any callback, whether data or error, ends the DECODE state.
		if (state == STATE_DECODE) {
			state = STATE_IDLE;
		}

		// multi-decode count status: the count arrives in the type argument
		if (rlength == -3)
			decCount = type;

		// A positive rlength is the length of the decoded data.
		if (rlength > 0) {
			// In the default trigger mode the reader stops after one read.
			if (!isHandsFree() && !isAutoAim())
				mBarCodeReader.stopDecode();
			decodes++;

			byte[] decodeBuff = null;
			if (type == 105) {
				// this is an image data
				if (sigcapImage)
					;
				// Image data is kept as is; only its first rlength bytes are stored below.
				decodeBuff = rawData;
			} else if (type == 153) {
				// multi-part data: [type][count] then per part 2 skipped bytes, a length and the bytes
				int k = 0;
				int num2d = 0;
				if (rawData.length >= 2) {
					// Bytes are signed, so a count byte above 127 becomes negative and the loop
					// below runs zero times.
					type = rawData[k++];
					num2d = rawData[k++];
				}

				// Sized to the input, so the joined parts always fit.
				byte[] d99 = new byte[rawData.length];
				int len;
				int index = 0;
				for (int count2d = 0; count2d < num2d; count2d++) {
					// Each part needs 2 skipped bytes and a length byte, read unsigned. Example:
					// parts of 3 and 1 bytes give 4 bytes at the start of d99.
					if (k + 3 > rawData.length)
						break;
					// Skips the two bytes that come before each part's length byte.
					k++;
					k++;
					len = rawData[k++] & 0xFF;
					// Stops when a length would run past the input or the buffer, keeping the
					// parts joined so far.
					if (len > rawData.length - k || len > d99.length - index)
						break;
					System.arraycopy(rawData, k, d99, index, len);
					k += len;
					index += len;
				}
				// Parts are packed from index 0; exactly the joined parts are kept.
				rawData = Arrays.copyOf(d99, index);
				// rlength becomes the joined length, so the store below copies exactly those
				// bytes.
				rlength = index;
			} else {

				// Other types keep only the first rlength bytes of rawData.
				decodeBuff = new byte[rlength];
				System.arraycopy(rawData, 0, decodeBuff, 0, rlength);
				rawData = decodeBuff;
			}

			// store the data
			mCodeDataByte = new byte[rlength];
			System.arraycopy(rawData, 0, mCodeDataByte, 0, mCodeDataByte.length);
			// convert to string
			mCodeData = decodeByteToString(rawData);
			// Clears only mIsDecoding; a failure flag set earlier stays as it was.
			mIsDecoding = false;

			if (decCount > 1) {
			}

		} else // decode error or timeout
		{
			// Other non-positive codes, such as the -3 count status, fall to default and leave the
			// flags alone.
			switch (rlength) {
			case 0: // timeout
				if (DEBUG)
					Log.e(TAG, "decode timed out");
				// A timeout also clears the failure flag, so startDecode is allowed again.
				mIsDecodeFailed = false;
				mIsDecoding = false;
				break;

			case -1: // cancelled
				Log.e(TAG, "decode cancelled");
				mIsDecoding = false;
				break;

			default:
				break;
			}
		}
	}

	private boolean isHandsFree() {
		return (trigMode == 7);
	}

	private boolean isAutoAim() {
		return (trigMode == 9);
	}

	/**
	 * Puts this object in STATE_IDLE, stops whatever the old state was running, and returns that
	 * old state; snapshot and unknown states are returned as STATE_IDLE.
	 */
	private int setIdle() {

		int prevState = state;
		state = STATE_IDLE;

		switch (prevState) {
		case STATE_DECODE:
		case STATE_HANDSFREE:

			mBarCodeReader.stopDecode();
			break;
		case STATE_PREVIEW:

			mBarCodeReader.stopPreview();
			// Preview ends by taking a picture with a null callback.
			mBarCodeReader.takePicture(null);
			break;

		case STATE_SNAPSHOT:
			prevState = STATE_IDLE;

			break;
		case STATE_VIDEO:

			mBarCodeReader.stopPreview();
			break;

		default:
			prevState = STATE_IDLE;
			break;
		}
		return prevState;
	}

	/**
	 * Events other than 5 and 6 are ignored, and info and data are not used.
	 */
	@Override
	public void onEvent(int event, int info, byte[] data, BarCodeReader reader) {

		// count mode change and motion events
		if (event == 5) {
			modechgEvents++;
		} else if (event == 6)
			motionEvents++;
	}

	/**
	 * Returns -1 when no reader is open or a NumberFormatException is thrown; otherwise returns
	 * the reader's value.
	 */
	public int doGetParam(int id) {
		int ret;
		try {
			ret = -1;
			if (mBarCodeReader != null) {
				ret = mBarCodeReader.getNumParameter(id);
			}
		} catch (NumberFormatException ex) {
			ret = -1;
		}
		return ret;
	}

	/**
	 * Returns -1 when no reader is open or a NumberFormatException is thrown; otherwise returns
	 * the reader's result.
	 */
	public int doSetParam(int id, int val) {
		int ret;
		try {
			ret = -1;
			if (mBarCodeReader != null) {
				ret = mBarCodeReader.setParameter(id, val);
			}
		} catch (NumberFormatException ex) {
			ret = -1;
		}
		return ret;
	}

	public static final int CODING_FORMAT_UNICODE = 0;
	public static final int CODING_FORMAT_GBK = 1;
	/**
	 * 0 means decodeByteToString uses the platform's default charset.
	 */
	private int mCodingFormat = 0;

	/**
	 * Only 0 and 1 are accepted; any other value returns -1 and keeps the current format.
	 */
	public int setCodingFormat(int format) {
		if (format == CODING_FORMAT_UNICODE) {
			mCodingFormat = CODING_FORMAT_UNICODE;
			return 0;
		} else if (format == CODING_FORMAT_GBK) {
			mCodingFormat = CODING_FORMAT_GBK;
			return 0;
		} else
			return -1;
	}

	/**
	 * The UNICODE setting decodes with the platform default charset; GBK falls back to that
	 * default when the charset is unsupported.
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
     * Returns an empty string when the file is missing or cannot be read.
     */
    public String getScannerSerialNum() {
        return readFile(SERIAL_NUMBER_PATH);
    }

    public String getScannerModelNum() {
        return readFile(MODEL_NUMBER_PATH);
    }

    /**
     * Reads the whole file in chunks of 1024 characters, keeping any trailing newline.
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
            // read returns -1 at the end of the file, which ends the loop.
            while ((count = fileReader.read(buf)) > 0) {
                res += new String(buf, 0, count);
            }
            fileReader.close();
        } catch (IOException e) {
            res = "";
        }
        return res;
    }
}
