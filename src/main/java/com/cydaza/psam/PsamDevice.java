package com.cydaza.psam;

import android.util.Log;

import com.cydaza.OdmUtil;
import com.cydaza.misc.MiscDevice;
import com.cydaza.misc.MiscUtil;
import com.cydaza.tty.TtyDevice;

import java.io.FileWriter;
import java.io.IOException;

public class PsamDevice {

    private static final String TAG = "PsamDevice";
    private static boolean DEBUG = false;

    // need sleep time for Device power on and reset
    private static final int RESET_MILLIS = 500;
    private static final int PWRON_MILLIS = 2000;

    // start and end tag
    private static final int START_TAG = 0x02;
    private static final int END_TAG = 0x03;

    // packet
    private static final int INDEX_STX = 0;
    private static final int INDEX_LEN_H = 1;
    private static final int INDEX_LEN_L = 2;
    private static final int INDEX_PACK_NO = 3;
    private static final int INDEX_CMD = 4;
    private static final int INDEX_DATA = 5;

    private static final String DEV_TTY = "/dev/ttySC1";
    private static final String PSAM_GOTO_DOWNLOAD = "/sys/class/misc/psam/goto_download";
    private static final String PSAM_POWER_EN = "/sys/class/misc/psam/power_en";
    private static final String PSAM_SWITCH_FILE = "/sys/class/misc/psam/psam_switch";

	//For city union psam member 
	private static final int PSAM_DEFULT_TYPE = 0;
	private static final int PSAM_CITY_UNION_TYPE = 1;

    private int pkgNo = 0;
    private MiscDevice mMiscDev;
    private TtyDevice mTtyDev;
    private MiscDevice mMiscDevice;
    private boolean mOpened = false;
    private volatile boolean mTimeOut = false;
    private volatile boolean mThreadEnd = true;
    private volatile int mCalTime = 0;

    /** Default constructor */
    public PsamDevice() {
        mMiscDev = new MiscDevice(MiscUtil.PSAM_MISC_DEV, MiscUtil.PSAM_MISC_IO);
        mTtyDev = new TtyDevice(DEV_TTY);
    }

    /**
     * Pin 6 goes low first, then after 500 ms pin 0 goes high. The second step runs only if the
     * first returned 0, and the first nonzero result is returned.
     */
    public int powerOn() {
        int ret = -1;
        ret = mMiscDev.setPinLow(MiscUtil.PSAM_PIN_DL);
        OdmUtil.delayms(RESET_MILLIS);
        if (ret == 0) {
            ret = mMiscDev.setPinHigh(MiscUtil.PSAM_PIN_PWR);
        }
        return ret;
    }

    /**
     * Same sequence as powerOn, but it ends with pin 0 low.
     */
    public int powerOff() {
        int ret = -1;
        ret = mMiscDev.setPinLow(MiscUtil.PSAM_PIN_DL);
        OdmUtil.delayms(RESET_MILLIS);
        if (ret == 0) {
            ret = mMiscDev.setPinLow(MiscUtil.PSAM_PIN_PWR);
        }
        return ret;
    }

    /**
     * Writes card as text to the psam_switch sysfs node. Write errors are swallowed and logged
     * only when DEBUG is on.
     */
    public void deviceSwitch(String card) {
        writePsamFile(PSAM_SWITCH_FILE, card);
    }

    /**
     * Success means a reply came and its bytes 6 and 7 are both zero.
     */
    public boolean deviceReset() {
        boolean device_reset = false;
        byte[] reset = new byte[1024];
        deviceWrite(resetVersion());

        if (DEBUG)
            Log.d(TAG, "deviceReset");
        byte[] reply = readResp(reset);

        device_reset = reply.length > 1 && isStatusOk(reset[6], reset[7]);
        return device_reset;
    }

    /**
     * Same as deviceReset(), but waits delayms between sending and reading.
     */
    public boolean deviceReset(int delayms) {
        boolean device_reset = false;
        byte[] reset = new byte[1024];
        deviceWrite(resetVersion());
        OdmUtil.delayms(delayms);
        if (DEBUG)
            Log.d(TAG, "deviceReset delayms = " + delayms);
        byte[] reply = readResp(reset);

        device_reset = reply.length > 1 && isStatusOk(reset[6], reset[7]);
        return device_reset;
    }

    private boolean isStatusOk(byte s1, byte s2) {
        return (s1 == 0x00 && s2 == 0x00);
    }

    /**
     * DEBUG is static, so this switches logging for every instance.
     */
    public void showLog(boolean value) {
        DEBUG = value;
    }

	public int readPsamVersion (){
		int resp = -1;
		byte[] response_version = new byte[1024];
		deviceWrite(readVersion()) ;
		if(DEBUG) Log.d(TAG, "readPsamVersion");
		byte[] reply = readResp(response_version);
		
		if(reply.length > 1 && response_version[6] == (byte)0x00 && response_version[7] == (byte)0x00){
			  return 0;
		}
		return resp;
	}

    public String getPsamVersion (){
        String resp = null;
        byte[] response_version = new byte[1024];
        deviceWrite(readVersion()) ;
        if(DEBUG) Log.d(TAG, "getPsamVersion");
        readResp(response_version);

        if(response_version[6] == (byte)0x00 && response_version[7] == (byte)0x00){
            Log.d(TAG, " version pass");
            // The text runs from byte 8 to ETX: the length in byte 3 less P, CMD and the two status
            // bytes. bytesToAscii returns null if that is zero or less, or past the buffer end.
            String psam_version = bytesToAscii(response_version, 8, response_version[3] - 4);
            Log.d(TAG, " version pass psam_version = " + psam_version);
            return psam_version;
        }

        return resp;
    }

	public int SetSlot (){
		int resp = -1;
		byte[] response = new byte[1024];
		deviceWrite(SetICCSlot1()) ;
		if(DEBUG) Log.d(TAG, "SetSlot");
		byte[] reply = readResp(response);
		String result = BCDHelper.BytesToHexString(response, 0, response.length);
		if(DEBUG) Log.d(TAG, " result = " + result);
		if (reply.length > 1 && isStatusOk(response[6], response[7])) {
			resp = 0;
		} 
		return resp;
	}

	/**
	 * Speed 1 selects 38400, speed 2 selects 19200, and any other value selects 9600.
	 */
	public int switchPsamSpeed(int speed) {
		int resp = -1;
		byte[] response = new byte[1024];
		if (speed == 1) {
			deviceWrite(SetSpeed38400()) ;
		}else if(speed == 2){
			deviceWrite(SetSpeed19200()) ;
		} else {
			deviceWrite(SetSpeed9600());
		}
		if(DEBUG) Log.d(TAG, "switchPsamSpeed");
		byte[] reply = readResp(response);
		String result = BCDHelper.BytesToHexString(response, 0, response.length);
		if(DEBUG) Log.d(TAG, " result = " + result);
		if (reply.length > 1 && isStatusOk(response[6], response[7])) {
			resp = 0;
		} 
		if(DEBUG) Log.d(TAG, " deviceReset response.....");

		return resp;
	}

	/**
	 * The city-union card type only changes the speed 1 command. Speed 2 with the city-union type
	 * falls through to 9600.
	 */
	public int switchPsamSpeed(int speed, int cardType) {
		int resp = -1;
		byte[] response = new byte[27];
		if (speed == 1 && cardType == PSAM_DEFULT_TYPE) {
			deviceWrite(SetSpeed38400()) ;
		} else if ( speed == 1 && cardType == PSAM_CITY_UNION_TYPE) {
			deviceWrite(SetSpeed38400(PSAM_CITY_UNION_TYPE)) ;
		} else if (speed == 2 && cardType == PSAM_DEFULT_TYPE) {
			deviceWrite(SetSpeed19200()) ;
		} else {
			deviceWrite(SetSpeed9600());
		}
		if(DEBUG) Log.d(TAG, "switchPsamSpeed card");
		byte[] reply = readResp(response);

		String result = BCDHelper.BytesToHexString(response, 0, response.length);
		if(DEBUG) Log.d(TAG, " result = " + result);
		if (reply.length > 1 && isStatusOk(response[6], response[7])) {
			resp = 0;
		} 

		return resp;
	}

	/**
	 * Unlike the other overloads, this reads once with deviceRead after a fixed delay rather than
	 * through readResp, so there is no timeout loop or frame-end check.
	 */
	public int switchPsamSpeed(int speed, int cardType, int delayms) {
		int resp = -1;
		byte[] response = new byte[27];

		if (speed == 1 && cardType == PSAM_DEFULT_TYPE) {
			deviceWrite(SetSpeed38400()) ;
		} else if ( speed == 1 && cardType == PSAM_CITY_UNION_TYPE) {
			deviceWrite(SetSpeed38400(PSAM_CITY_UNION_TYPE)) ;
		} else if (speed == 2 && cardType == PSAM_DEFULT_TYPE) {
			deviceWrite(SetSpeed19200()) ;
		} else {
			deviceWrite(SetSpeed9600());
		}

        OdmUtil.delayms(delayms);

		int count = deviceRead(response);

		String result = BCDHelper.BytesToHexString(response, 0, response.length);
		if(DEBUG) Log.d(TAG, " result = " + result);
		if (count > 7 && isStatusOk(response[6], response[7])) {
			resp = 0;
		} 

		return resp;
	}
	
    /**
     * This method will send data to DEV_TTY port and return received data
     * 
     * @param data
     *            Data you want to send
     * @return Received data
     */
    public byte[] sendDataToPsam(byte[] data) {
        try {
            if (DEBUG)
                Log.d(TAG, "send data =" + data);
            byte[] cmd = getApduCmdPacket(data);
            if (DEBUG)
                Log.d(TAG, "cmd = " + OdmUtil.bytesToHexString(cmd));
            deviceWrite(cmd);
            byte[] temp = new byte[1024];
            byte[] resp = getResponseData(readResp(temp));
            return resp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * Blocks until a frame ends with ETX or about 1800 ms pass. On timeout it returns a one-byte
	 * array, which getResponseData turns into null. Otherwise it copies the frame into bytes, so
	 * that buffer must hold the whole reply, and returns an array of exactly the frame length.
	 */
	private byte[] readResp(byte[] bytes) {
		// Only one timer thread runs at a time. If one is still counting, resetting mCalTime to
		// zero extends its deadline instead of starting a second one; the lock keeps a timer from
		// ending between that check and the reset.
		synchronized (this) {
			if(mThreadEnd){
				mCalTime = 0;
				mThreadEnd = false;
				new Thread(new TimerThread()).start();
			}else{
				mCalTime = 0;
			}
		}
		
		OdmUtil.delayms(20);
		byte[] retdata = null;
		byte[] temp = new byte[1024];
		byte[] retdata_temp = null;
		byte[] merged = null;
		int dataLength = 0;
		int ret_temp = 0;
		boolean readFinish = false;
		String retdataStr = "";
		mTimeOut = false;
		
		while (!readFinish && !mTimeOut) {
			ret_temp = deviceRead(temp);
			if(ret_temp >= 0){//if have data readed
				retdata_temp = new byte[ret_temp];  
				System.arraycopy(temp, 0, retdata_temp, 0, ret_temp);  
				if(retdata == null){
					retdata = new byte[ret_temp];  
					System.arraycopy(temp, 0, retdata, 0, ret_temp);
					if (DEBUG)
						Log.d(TAG, "retdata1 =" + OdmUtil.bytesToHexString(retdata));
				}else{
					merged = new byte[retdata.length + retdata_temp.length];
					System.arraycopy(retdata, 0, merged, 0, retdata.length);
					System.arraycopy(retdata_temp, 0, merged, retdata.length, retdata_temp.length);
					if (DEBUG)
						Log.d(TAG, "data3 =" + OdmUtil.bytesToHexString(merged));
					retdata = new byte[merged.length];
					System.arraycopy(merged, 0, retdata, 0, merged.length);
					retdataStr = OdmUtil.bytesToHexString(retdata);
					if (DEBUG)
						Log.d(TAG, "retdataStr =" + retdataStr);
					if (DEBUG)
						Log.d(TAG, "retdataStr.length() =" + retdataStr.length());
					// Hex chars 4..8 are bytes 2 and 3, read as a big-endian length (LEN_H,
					// LEN_L: a reply has a zero byte after STX). It is parsed once, when the first
					// value is found.
					if(retdataStr != null && dataLength == 0 && retdataStr.length() >= 8){//catch dataLength once the hex string has at least 8 chars
						dataLength = Integer.parseInt(retdataStr.substring(4, 8),16);
						if (DEBUG)
							Log.d(TAG, "dataLength =" + dataLength);
					}
					// The frame is complete when the byte at offset 4 + dataLength is 0x03 (ETX).
					// For dataLength 4, that is hex chars 16..18, which is byte 8.
					if(retdataStr != null && dataLength != 0 && retdataStr.length() > (8 + 2 * dataLength) && retdataStr.substring(8 + 2 * dataLength, 8 + 2 * dataLength + 2).equals("03")){
						readFinish = true;
					}
				}
			}
			OdmUtil.delayms(10);
		}
		if(mTimeOut){
			return (new byte[1]);
		}else if(merged != null){
			System.arraycopy(merged, 0, bytes, 0, merged.length);
			return retdata;
		}else{
			return bytes;
		}
	}
	
	/**
	 * Counts mCalTime up in 1 ms sleeps to 1800, so the timeout is at least 1.8 s after the last
	 * reset by readResp. It then raises mTimeOut to stop the read loop.
	 */
	private class TimerThread implements Runnable{
		@Override
		public void run() {
			// count up until the read timeout is reached
			do {
				OdmUtil.delayms(1);
				synchronized (PsamDevice.this) {
					if (++mCalTime >= 1800) {
						mTimeOut = true;
						mThreadEnd = true;
					}
				}
			} while (!mThreadEnd);
			if(DEBUG) Log.d(TAG, "Timer mThreadEnd");
		}
	}

    /**
     * This method will send data to DEV_TTY port and return received data
     * 
     * @param data
     *            Data you want to send
     * @return Received data
     */
    public byte[] sendDataToPsam(byte[] data, int delayms) {
        try {
            if (DEBUG)
                Log.d(TAG, "send data =" + data);
            byte[] cmd = getApduCmdPacket(data);
            if (DEBUG)
                Log.d(TAG, "cmd = " + OdmUtil.bytesToHexString(cmd));
            deviceWrite(cmd);
            OdmUtil.delayms(delayms);
            byte[] temp = new byte[1024];
            byte[] resp = getResponseData(readResp(temp));
            return resp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Drops the first 6 bytes and the last 2 (ETX, LRC). A 12-byte packet yields bytes 6..9.
     * Packets of 8 bytes or fewer, including the timeout marker, give null.
     */
    private static byte[] getResponseData(byte[] packet) {
        int datalength = packet.length - 8;
        if (datalength > 0) {
            byte[] data = new byte[datalength];
            System.arraycopy(packet, 6, data, 0, datalength);
            return data;
        }
        return null;
    }

    /**
     * Builds STX, LEN_H, LEN_L, P, CMD 0x62, data, ETX, LRC. The length counts the data plus 2. A
     * 5-byte APDU gives length 0x0007 and a 12-byte packet.
     */
    private byte[] getApduCmdPacket(byte[] in) {
        // STX LEN_H LEN_L P CMD DATA ETX LRC
        byte[] packet = new byte[in.length + 7];
        byte[] check = new byte[in.length + 7];
        packet[0] = START_TAG; // STX
        packet[1] = (byte) ((((in.length + 0x02) & 0XFF00) >> 8) & (byte) 0xff); // len length
        packet[2] = (byte) ((in.length + 0x02) & (byte) 0xff); // len
        // The packet number increments on every APDU and wraps modulo 256 in the byte cast. The
        // fixed command builders always send P as 0x00 or 0x01 and leave pkgNo unchanged.
        packet[3] = (byte) (pkgNo++); // P
        packet[4] = (byte) (0x62); // CMD default param
        System.arraycopy(in, 0, packet, 5, in.length);
        int end_length = 5 + in.length;
        if (DEBUG)
            Log.d(TAG, " end_length = " + end_length + " in.length = " + in.length);
        packet[end_length] = END_TAG; // ETX
        // check holds bytes 1 through ETX, followed by one zero byte, so the LRC covers
        // LEN_H..ETX. The trailing zero does not change an XOR.
        System.arraycopy(packet, 1, check, 0, packet.length - 1);
        if (DEBUG)
            Log.d(TAG, " check = " + OdmUtil.bytesToHexString(check) + " , check.length = " + check.length);
        packet[end_length + 1] = lrc(check, check.length);
        if (DEBUG)
            Log.d(TAG, " getApduCmdPacket reset =  " + OdmUtil.bytesToHexString(packet));
        return packet;
    }

    /**
     * XORs every byte of in. The length argument is not used.
     */
    private byte lrc(byte[] in, int length) {
        // ^ lrc
        byte lrc = 0x00;
        for (int i = 0; i < in.length; i++) {
            lrc = (byte) (lrc ^ in[i]);
        }
        if (DEBUG)
            Log.d(TAG, " lrc lrc = " + lrc);
        return lrc;
    }

    /**
     * Each byte is appended without zero padding, so 0x05 gives "5". A negative byte gives eight
     * chars, for example 0x80 gives "ffffff80".
     */
    private static String BytesToHexString(byte[] bts, int offset, int count) {
        // StringBuilder src is not synchronized thread safety
        StringBuilder sb = new StringBuilder(bts.length * 2);

        for (int i = 0; i < count; i++) {
            sb.append(Integer.toHexString((int) bts[i + offset]));
        }
        return sb.toString();
    }

    /**
     * Transfer bytes to new string encoding with ISO-8859-1
     * 
     * @param bytes
     *            Source bytes data
     * @param offset
     *            Start index
     * @param dataLen
     *            Data length
     * @return New string encoding with ISO-8859-1
     */
    public static String bytesToAscii(byte[] bytes, int offset, int dataLen) {
        if ((bytes == null) || (bytes.length == 0) || (offset < 0) || (dataLen <= 0)) {
            return null;
        }
        if ((offset >= bytes.length) || (bytes.length - offset < dataLen)) {
            return null;
        }

        String asciiStr = null;
        byte[] data = new byte[dataLen];
        System.arraycopy(bytes, offset, data, 0, dataLen);
        try {
            asciiStr = new String(data, "ISO8859-1");
        } catch (Exception e) {
        }
        return asciiStr;
    }
    
    private boolean isContain(String s1, String s2) {
        return s1.contains(s2);
    }

	/**
     * Open Tty port with baudrate 9600, byte size 8, stop bit 1, parity 0
     * 
     * @return Device file descriptor
     */
    public int deviceOpen() {
        int fd = -1;
		fd = mTtyDev.ttyOpen ();
		if (fd > 0) {
			mTtyDev.ttyInit(9600, 8, 1, 0, false, false);
			mOpened = true;
		}
		
        return fd;
    }

	public int deviceOpen (int speed, int dataBits, int stopBits, int parity, boolean readBlock, boolean rtscts) {
		int fd = -1;
		fd = mTtyDev.ttyOpen ();
		if (fd > 0) {
			mTtyDev.ttyInit(speed, dataBits, stopBits, parity, readBlock, rtscts);
			mOpened = true;
		}
		return fd;
	}
    /**
     * Close Tty port
     * 
     * @return result of closing the port, -1 if it was not opened
     */
	public int deviceClose() {
		int ret = -1;
		if (mOpened) {
			ret = mTtyDev.ttyClose();
			mOpened = false;
		}
		return ret;
	}

	private int deviceRead(byte[] readBuf) {
		return deviceRead(readBuf, 0, readBuf.length);
	}
    private int deviceRead(byte[] readBuf, int bufLen) {
        return deviceRead(readBuf, 0, bufLen);
    }

	private int deviceRead (byte[] readBuf, int offset, int bufLen) {
		int ret = -1;
		ret = mTtyDev.ttyRead(readBuf, offset, bufLen);
		return ret;
	}

	private int deviceWrite (byte[] data) {
	    return deviceWrite(data, 0, data.length);
	}

	private int deviceWrite (byte[] data, int dataLen) {
		return deviceWrite(data, 0, dataLen);
	}

	private int deviceWrite (byte[] data, int offset, int dataLen) {
		int ret = -1;
		ret = mTtyDev.ttyWrite(data, offset, dataLen);
		return ret;
	}

    /**
     * Errors are swallowed, so callers get no signal that the write failed.
     */
    private void writePsamFile(String filename, String value) {
        try (FileWriter writer = new FileWriter(filename)) {
            writer.write(value);
        } catch (IOException e) {
            if (DEBUG)
                Log.e(TAG, "IOException caught while writting stream", e);
            return;
        }
    }

	/**
	 * The LRC is the XOR of bytes 1..5: 0x00^0x02^0x01^0x61^0x03 = 0x61.
	 */
	private byte[] resetVersion () {
		byte[] reset_version = new byte[7];
		reset_version[0] = START_TAG; // STX
		reset_version[1] = (byte) 0x00; // len length
		reset_version[2] = 0x02; // len
		reset_version[3] = 0x01; // P
		reset_version[4] = (byte) 0x61; //  CMD default param
		reset_version[5] = END_TAG; // ETX	
		reset_version[6] = (byte) 0x61; //  LRC
		
		return reset_version;
	}

	/**
	 * The LRC is 0x00^0x02^0x01^0x10^0x03 = 0x10.
	 */
	private byte[] readVersion () {
		byte[] version = new byte[7];
		version[0] = START_TAG; // STX
		version[1] = (byte) 0x00; // len length
		version[2] = 0x02; // len
		version[3] = 0x01; // P
		version[4] = (byte) 0x10; //  CMD default param
		version[5] = END_TAG; // ETX	
		version[6] = (byte) 0x10; //  LRC
		
		return version;
	}

	private byte[] SetICCSlot1 () {
		byte[] version = new byte[11];
		version[0] = START_TAG; // STX
		version[1] = (byte) 0x00; // len length
		version[2] = 0x06; // len
		version[3] = 0x01; // P
		version[4] = (byte) 0x64; //  CMD default param
		version[5] = 0x01; //   default param	
		version[6] = (byte) 0x41; //  CMD default param 
		version[7] = (byte) 0x01; //  CMD default param 
		version[8] = (byte) 0x13; //  CMD default param 
		version[9] = END_TAG; // ETX	
		version[10] = 0x32; //  LRC
		
		return version;
	}

	private byte[] SetSpeed38400 (int cardType) {
		byte[] version = new byte[11];
		version[0] = START_TAG; // STX
		version[1] = (byte) 0x00; // len length
		version[2] = 0x06; // len
		version[3] = 0x00; // P
		version[4] = (byte) 0x64; //  CMD default param
		version[5] = (byte) 0x41; //  data default param	
		version[6] = (byte) 0x41; //  CMD default param 
		version[7] = (byte) 0x01; //  CMD default param 
		version[8] = (byte) 0x13; //  CMD default param 
		version[9] = END_TAG; // ETX	
		version[10] = 0x73; //  LRC
		
		return version;
	}

	private byte[] SetSpeed38400 () {
		byte[] version = new byte[11];
		version[0] = START_TAG; // STX
		version[1] = (byte) 0x00; // len length
		version[2] = 0x06; // len
		version[3] = 0x01; // P
		version[4] = (byte) 0x64; //  CMD default param
		version[5] = 0x01; //   default param	
		version[6] = (byte) 0x41; //  CMD default param 
		version[7] = (byte) 0x01; //  CMD default param 
		version[8] = (byte) 0x13; //  CMD default param 
		version[9] = END_TAG; // ETX	
		version[10] = 0x32; //  LRC
		
		return version;
	}

	private byte[] SetSpeed19200 () {
		byte[] version = new byte[11];
		version[0] = START_TAG; // STX
		version[1] = (byte) 0x00; // len length
		version[2] = 0x06; // len
		version[3] = 0x01; // P
		version[4] = (byte) 0x64; //  CMD default param
		version[5] = 0x01; //   default param	
		version[6] = (byte) 0x41; //  CMD default param 
		version[7] = (byte) 0x01; //  CMD default param 
		version[8] = (byte) 0x12; //  CMD default param
		version[9] = END_TAG; // ETX	
		version[10] = 0x33; // LRC
		
		return version;
	}

	private byte[] SetSpeed9600 () {
		byte[] version = new byte[11];
		version[0] = START_TAG; // STX
		version[1] = (byte) 0x00; // len length
		version[2] = 0x06; // len
		version[3] = 0x01; // P
		version[4] = (byte) 0x64; //  CMD default param
		version[5] = 0x01; //   default param	
		version[6] = (byte) 0x41; //  CMD default param 
		version[7] = (byte) 0x01; //  CMD default param 
		version[8] = (byte) 0x11; //  CMD default param 
		version[9] = END_TAG; // ETX	
		version[10] = 0x30; //  LRC
		
		return version;
	}
}
