/*
 * Wraps the imported barcode Decoder for one scan engine. open connects the decoder library and
 * marks the device enabled, and close disconnects it; startScan does nothing until open has
 * succeeded. startScan blocks under this object's lock until the decoder returns or the timeout
 * passes, then stores any decoded text in mCodeData, which readBarcode hands out once and clears.
 * setScanTimeOut and enableDisableSym adjust the decoder between scans.
 */
package com.cydaza.n56xx;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.hsm.barcode.DecodeResult;
import com.hsm.barcode.Decoder;
import com.hsm.barcode.DecoderException;

/*
 * N56xx Device class
 * 
 * 
 */
public class N56xxDevice
{
    private static final String TAG = "N56xxDevice";

	private static final boolean DEBUG = true;
	public static final String N56XX_EXIST = "/sys/devices/virtual/misc/moto_sdl/2d_exist_type";
	private static final String SERIAL_NUMBER_PATH = "/sys/devices/virtual/misc/moto_sdl/serial_number";
	private static final String MODEL_NUMBER_PATH = "/sys/devices/virtual/misc/moto_sdl/model_number";
	private int mNumberOfCameras = 0;
	private String mCodeData = null;
	private Context mContext;
	private boolean mScanEnable = false;
	
	/**
	 * Set while startScan decodes. startScan holds this device's lock for the whole decode, so a
	 * call made meanwhile waits for it to end.
	 */
	private Boolean mIsDecoding = new Boolean(false);
	public Decoder m_decDecoder = null;
	private DecodeResult m_decResult = null;
	/**
	 * This is the wait passed to waitForDecodeTwo; setScanTimeOut overwrites it with its argument
	 * times 100.
	 */
	private int m_DecodeTimeout = 5000;
	

	public N56xxDevice(Context context) {
		mNumberOfCameras = Camera.getNumberOfCameras();

		mContext = context;
		
		if (m_decDecoder == null) {
			m_decDecoder = new Decoder();
		}
		if (m_decResult == null) {
			m_decResult = new DecodeResult ();
		}
		
	}

	public boolean isEnabled()
  {
    return mScanEnable;
  }

	public boolean open() {
		// A second open returns true without reconnecting.
		if (mScanEnable) {
            Log.e(TAG, "already opened. mScanEnable = " + mScanEnable);
            return mScanEnable;
        }
		
		try {
            Log.d(TAG, "Connecting to engine...");
		    m_decDecoder.connectDecoderLibrary();
            mScanEnable = true;
            // mScanEnable is already true before this call, so a failure here still runs close
            // below, which disconnects and clears the flag.
            m_decDecoder.enableSymbology(100);
        } catch (DecoderException e) {
            Log.e(TAG, "open excp:" + e);
            close();
            mScanEnable = false;
            return mScanEnable;
        } 
        return mScanEnable;

	}

    public boolean close()
    {
        if (DEBUG) {
            Log.e(TAG, "N56xxDevice.close()");
        }
        
        try {
            m_decDecoder.disconnectDecoderLibrary();
            mScanEnable = false;
        } catch (DecoderException e) {
            Log.e(TAG, "close excp:" + e);
            mScanEnable = false;
        } 
        // Returns true even when the disconnect throws; the flag is cleared in both branches.
        return true;
    }

    public void startScan()
    {       
        synchronized (this) {
		 if (!mScanEnable) {
                Log.d(TAG, "scan not open: mScanEnable = " + mScanEnable);
                return;
            }
            if (mIsDecoding) {
                Log.d(TAG, "decoding, please wait");
                return;
            }
            Log.d(TAG, "startScan...");
            try {
                mIsDecoding = true;
                Log.d(TAG, "m_DecodeTimeout = " + m_DecodeTimeout);
                m_decDecoder.waitForDecodeTwo(m_DecodeTimeout,m_decResult);

                } catch (DecoderException e) {
                    Log.d(TAG, "decode failed");
                    // Zeroing length sends the check below to its failure branch, so a result left
                    // over from an earlier scan is not read again.
                    m_decResult.length = 0;
                    mIsDecoding = false;
                }
                // On failure mCodeData keeps its old value, so an earlier barcode that has not
                // been read yet survives.
                if (m_decResult.length > 0) {
                    Log.d(TAG, "decode success");
                    mCodeData = m_decResult.barcodeData;
                } else {
                    Log.d(TAG, "decode failed");
                }
                mIsDecoding = false;
        }
    }

    public void stopScan()
    {
        Log.d(TAG, "stopScan...");

    }

    public String readBarcode() {
		// Reading clears the stored text, so a second call with no new decode in between returns
		// null.
		String codeData = mCodeData;
		mCodeData = null;
		return codeData;
	}
	
	public void setScanTimeOut(int time) {
	    // For example, time 50 gives 5000, the same as the initial value.
	    m_DecodeTimeout=time*100;
	}
	
	public boolean enableDisableSym(int sym_id, boolean enable)
	{
	    Log.d(TAG, "enableDisableSym SYM_ID = " + sym_id + " " + "enable = " + enable);
	    try {
			if (enable) {
	            m_decDecoder.enableSymbology(sym_id);
	            Log.d(TAG, "enableDisableSym  Success!");
	        } else {
	            m_decDecoder.disableSymbology(sym_id);
	            Log.d(TAG, "disableSymbology Success!");
	        }
		} catch (DecoderException e) {
		    Log.d(TAG, "enableDisableSym Failed");
		    // A false result means the decoder threw, so the symbology cannot be assumed to have
		    // changed.
		    return false;
		}
		return true;
	}

}
