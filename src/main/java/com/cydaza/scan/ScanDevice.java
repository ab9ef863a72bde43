/*
 * Presents one of several barcode scanner modules behind a single API, sending each call to the
 * device wrapper that matches mScannerModel. Detection is split from use: checkScanType probes
 * sysfs nodes and the shared tty in a fixed order and writes the SCAN_TYPE_* string it finds to a
 * persistent property, and getScannerModel later maps that property back to a SCANNER_* number for
 * open(). open or wakeUp sets mOpened, which startDecode and stopDecode require; readBarcode
 * performs one read and caches the raw bytes and code type, which getBarcodeByte and getCodeType
 * each hand out once; close or sleep clears mOpened again. Models without a dedicated branch fall
 * back to GPIO pins on a misc device plus a raw tty, and the parameter, symbology and trigger-mode
 * methods return -1 or false when the current model has no branch.
 */
package com.cydaza.scan;

import android.content.Context;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.hsm.barcode.Decoder;
import com.hsm.barcode.DecoderException;
import com.hsm.barcode.SymbologyConfig;
import com.cydaza.OdmUtil;
import com.cydaza.em3900.EM3900Device;
import com.cydaza.em3900.EM3900Util;
import com.cydaza.misc.MiscDevice;
import com.cydaza.misc.MiscUtil;
import com.cydaza.n4313.N4313Device;
import com.cydaza.n56xx.N56xxDevice;
import com.cydaza.se4500.SE4500Device;
import com.cydaza.se4750.SE4750Device;
import com.cydaza.se955.SE955Device;
import com.cydaza.se955.SE955Util;
import com.cydaza.tty.TtyDevice;
import com.cydaza.ue966.UE966Device;
import com.cydaza.ue966.UE966Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ScanDevice {	
	private static final String TAG = "ScanDevice";
	private static final boolean DEBUG = false;
	private static final String SYMBOLOGY = "symbology";
	
    /**
     * Decoder instance used in this class only by SetSymbologySettings; the constructor creates
     * it, and it is public so callers can reach it directly.
     */
    public Decoder m_Decoder = null;
	
	private Context context;
	/**
	 * The constructor builds one wrapper per supported module whether or not that module is
	 * fitted, and the serial ones all use the same tty path; each probe closes and disables its
	 * device before the next probe runs, so only one of them is ever left enabled by detection.
	 */
	private SE955Device mSE955Device;
    private UE966Device mUE966Device;
    private EM3900Device mEM3900Device;
    private SE4500Device mSE4500Device;
    private SE4750Device mSE4750Device;
    private N4313Device mN4313Device;
    private N56xxDevice mN56xxDevice;
    private MiscDevice mMiscDevice;
    /**
     * Raw tty used only by the default fallback branches of open, close, read and write, on the
     * same path as the serial wrappers.
     */
    private TtyDevice mTtyDev;
    
    /**
     * Buffer size for N4313 and fallback reads in readBarcode; the SE955, UE966 and EM3900
     * branches and cleanReadCache use 258-byte buffers instead.
     */
    private static final int DEF_READ_BUF_LENGTH = 256;
    private int mLaserOnTime = 0; // laser on-time
    private int mDecodeFormat = 0; // SE955 decode format
    /**
     * Set by open, cleared by a successful close and by sleep on the models sleep handles, set
     * again by wakeUp; startDecode and stopDecode return at once while it is false. It is separate
     * from mDeviceEnable and mDeviceOpen, which only carry probe results.
     */
    private boolean mOpened = false;
    /**
     * Passed as the last ttyInit argument when the fallback branch of open configures the raw tty.
     */
    private boolean mReadBlock = false; // block or nonblock tty read
    
	//Macro
    public static final String PERSIST_SCAN_TYPE = "persist.sys.scan.type";
    /**
     * Read-only property naming the serial device for every tty-based wrapper; the constructor
     * falls back to /dev/ttyHSL1 when it is unset.
     */
    private static final String RO_SCAN_TTYDEV = "ro.scan.ttydev";
    /**
     * Serves both as the starting value of mScanType and as the "nothing detected yet" marker that
     * checkScanType() tests before each probe.
     */
    private static final String SCAN_TYPE_DEF_SCAN = "DEF_SCAN";
    private static final String SCAN_TYPE_1D_SE955 = "1D_SE955";
    private static final String SCAN_TYPE_1D_UE966 = "1D_UE966";
    private static final String SCAN_TYPE_2D_EM3900 = "2D_EM3900";
    private static final String SCAN_TYPE_2D_SE4500 = "2D_SE4500";
    private static final String SCAN_TYPE_2D_SE4750 = "2D_SE4750";
    private static final String SCAN_TYPE_1D_N4313 = "1D_N4313";
    private static final String SCAN_TYPE_2D_N5600 = "2D_N5600";
    private static final String SCAN_TYPE_2D_N56XX = "2D_N56xx";
    private static final String SCAN_TYPE_1D_EM1350 = "1D_EM1350";
    private static final String SCAN_TYPE_2D_SE2100 = "2D_SE2100";
    
    private static final String SCAN_TYPE_2D_SE4710 = "2D_SE4710";
    private static final String SCAN_TYPE_2D_N6603 = "2D_N6603";
    private static final String SCAN_TYPE_2D_N3601 = "2D_N3601";
    private static final String SCAN_TYPE_2D_N6703 = "2D_N6703";
    
    
    
	/**
	 * The N5600 probe reads the first line of this node and accepts only an exact "n5600".
	 */
	public static final String N5600_EXIST = "/sys/devices/virtual/misc/n5600/2d_exist_type";   
    
	/**
	 * The UE966 probe requires its revision reply to start with this prefix, while the SE-955,
	 * SE-965, EM1350 and N4300 strings below are searched for anywhere in the model reply.
	 */
	private static final String UE966_SWREVISION = "uE966";
	private static final String SE955_SWREVISION = "NBRSYPA";
	private static final String SE955_TYPE = "SE-955";
	private static final String SE965_TYPE = "SE-965";
	private static final String EM1350_TYPE = "EM1350";
	private static final String N4313_TYPE = "N4300";

    // Def scanner device type
    public static final String PERSIST_SE955_EXTEND_TYPE_FOR_SCAN_1_0 = "persist.sys.se955.extend.type";
    
	// Scanner Model type
	public static final int SCANNER_DEF = 0;
	/**
	 * Values held in mScannerModel. Only SE955, UE966, EM3900, SE4500, SE4750, N4313 and N5600
	 * have their own cases in open, close, startDecode, stopDecode and readBarcode; every other
	 * value, SCANNER_DEF included, takes the default GPIO-and-tty branch there.
	 */
	public static final int SCANNER_SE955 = 1;
	public static final int SCANNER_UE966 = 3;
	public static final int SCANNER_EM3900 = 4;
	public static final int SCANNER_SE4500 = 5;
	public static final int SCANNER_SE4750 = 6;
	public static final int SCANNER_N4313 = 7;
	public static final int SCANNER_N5600 = 8;
	public static final int SCANNER_N56XX = 9;
	public static final int SCANNER_EM1350 = 10;
	public static final int SCANNER_SE2100 = 11;
	
	public static final int SCANNER_SE4710 = 20;
	public static final int SCANNER_N6603 = 21;
	public static final int SCANNER_N3601 = 22;
	public static final int SCANNER_N6703 = 23;
	
	// Trigger Mode
	public static final int SCANNER_TRIGGER_MODE_UNKNOWN = -1;
	/**
	 * Device-independent trigger modes returned by getTriggerMode; the raw numbers differ per
	 * scanner family and are translated by parse1DTriggerMode and parse2DTriggerMode.
	 */
	public static final int SCANNER_TRIGGER_MODE_PULSE = 1;
	public static final int SCANNER_TRIGGER_MODE_LEVEL = 2;
	public static final int SCANNER_TRIGGER_MODE_CONTINUOUS = 3;
	public static final int SCANNER_TRIGGER_MODE_INDUCTION = 4;
	public static final int SCANNER_TRIGGER_MODE_BLINKING = 5;
	public static final int SCANNER_TRIGGER_MODE_HOST = 6;
	
	//Coding Format 
	public static final int CODING_FORMAT_UNICODE = 0;
	public static final int CODING_FORMAT_GBK = 1;
	
	/**
	 * Selects the branch of every dispatching method. getScannerModel, open(int) and the probes
	 * set it, and the model-specific get and set methods compare against it and return -1 on a
	 * mismatch.
	 */
	private int mScannerModel = SCANNER_DEF;
	/**
	 * Only the probes assign it and nothing resets it, so once a probe has matched, a later
	 * checkScanType() skips every probe and just writes the same string to the property again.
	 */
	private String mScanType = SCAN_TYPE_DEF_SCAN;
	/**
	 * Scratch results of the last probe, cleared at the start of each checkScanType; a tty probe
	 * runs only while either flag is false, and a successful SE955, UE966, EM3900, SE4500 or
	 * SE4750 probe leaves both true, so the tty probes after it are skipped.
	 */
	private boolean mDeviceEnable = false;
	private boolean mDeviceOpen = false;
	private int mScannerLongPressMode = 0 ; //0 for pressing the trigger key to start decoding;1 for holding the trigger key to start decoding
	/**
	 * Filled only by the SE4500 branch of readBarcode and handed out once by getCodeType.
	 */
	private String mCodeType = null;
	
	/**
	 * wakeUp sets it for N4313; the next hold-mode stopDecode clears it and waits 200 ms once
	 * before driving the trigger up.
	 */
	private boolean mIsWaking = false;//the device whether well wake.
	/**
	 * Six-byte prefixes that setScanTimeOut joins with digit fields to build the 21-byte N4313
	 * timeout command.
	 */
	private byte[] TimeOut = new byte[]{(byte)0x41, (byte)0x4F, (byte)0x53, 
			                            (byte)0x4D, (byte)0x50, (byte)0x54 };//"AOSMPT"
	private byte[] TimeVal = new byte[]{(byte)0x41, (byte)0x4F, (byte)0x53, 
                                        (byte)0x4D, (byte)0x52, (byte)0x54 };//"AOSMRT"

	/**
	 * elapsedRealtime, in milliseconds, of the last N4313 trigger that startDecode accepted;
	 * because it starts at 0, the first call is accepted once uptime reaches 80 ms.
	 */
	public long mPrevTime = 0;
	
	//Scanner device data
	private byte[] mDataByte = null;	
	
	/**
	 * This constructor calls no enable, open or probe method itself; detection and opening are
	 * left to checkScanType and open.
	 */
	public ScanDevice(Context context) {

        String ttyDev = SystemProperties.get(RO_SCAN_TTYDEV,"/dev/ttyHSL1");
        mSE955Device = new SE955Device(ttyDev, false);
        mN4313Device = new N4313Device(ttyDev, false);
        mUE966Device = new UE966Device(ttyDev);
        mEM3900Device = new EM3900Device(ttyDev);
        // The misc device drives the GPIO pins that the fallback branches of open, close,
        // startDecode and stopDecode raise and lower.
        mMiscDevice = new MiscDevice(MiscUtil.SE955_MISC_DEV, MiscUtil.SE955_MISC_IO);
        mTtyDev = new TtyDevice(ttyDev);
        mSE4500Device = new SE4500Device(context);
        mSE4750Device = new SE4750Device(context);       
        mN56xxDevice = new N56xxDevice(context);
		
		this.context = context;
		if(m_Decoder == null){
			m_Decoder = new Decoder();
		}
	}
	
	/**
	 * Reads the persisted type again on every call and overwrites mScannerModel, so the result
	 * follows the last checkScanType even in a new instance. For example "2D_N56xx" yields
	 * SCANNER_N56XX (9), which has no case in open and is therefore opened through the GPIO/tty
	 * fallback, while "2D_N5600" yields SCANNER_N5600 (8).
	 */
	public int getScannerModel() {
	    
		String scantype = SystemProperties.get(PERSIST_SCAN_TYPE,SCAN_TYPE_DEF_SCAN);
		
		if(SCAN_TYPE_1D_SE955.equals(scantype)){ 
			mScannerModel = SCANNER_SE955;
			
		} else if(SCAN_TYPE_1D_UE966.equals(scantype)){ 
			mScannerModel = SCANNER_UE966;
			
		} else if(SCAN_TYPE_1D_N4313.equals(scantype)){ 
			mScannerModel = SCANNER_N4313;
			
		} else if(SCAN_TYPE_2D_EM3900.equals(scantype)){ 
			mScannerModel = SCANNER_EM3900;
			
		} else if(SCAN_TYPE_2D_SE4500.equals(scantype)){ 
			mScannerModel = SCANNER_SE4500;
			
		} else if(SCAN_TYPE_2D_SE4750.equals(scantype)){ 
			mScannerModel = SCANNER_SE4750;
			
		} else if(SCAN_TYPE_2D_N5600.equals(scantype)) {
			mScannerModel = SCANNER_N5600;
			
		} else if(SCAN_TYPE_2D_N56XX.equals(scantype)) {
			mScannerModel = SCANNER_N56XX;
			
		} else if(SCAN_TYPE_1D_EM1350.equals(scantype)) {
			mScannerModel = SCANNER_EM1350;
			
		} else if(SCAN_TYPE_2D_SE2100.equals(scantype)) {
			mScannerModel = SCANNER_SE2100;
			
		} else if(SCAN_TYPE_2D_SE4710.equals(scantype)) {
			mScannerModel = SCANNER_SE4710;
			
		} else if(SCAN_TYPE_2D_N6603.equals(scantype)) {
			mScannerModel = SCANNER_N6603;
			
		} else if(SCAN_TYPE_2D_N3601.equals(scantype)) {
			mScannerModel = SCANNER_N3601;
			
		} else if(SCAN_TYPE_2D_N6703.equals(scantype)) {
			mScannerModel = SCANNER_N6703;
			
		} else {
			mScannerModel = SCANNER_DEF;
			
		}
		return mScannerModel;	
	}
	
	private void setPropScanType(String scantype) {
	    
		SystemProperties.set(PERSIST_SCAN_TYPE,scantype);
	}
	
	/**
	 * Runs the probes in a fixed order, each only while mScanType is still the default, so the
	 * first match wins and the later probes never touch their hardware. EM3900 comes last: its
	 * probe accepts any device that enables and opens and asks for no identity, so an earlier
	 * position would let it claim other serial scanners. Whatever mScanType ends as, DEF_SCAN
	 * included when nothing matched, is written to the property.
	 */
	public void checkScanType() {

		// Clearing both flags makes the guard of each tty probe pass on this run.
		mDeviceEnable = false;
		mDeviceOpen = false;
		
		if(mScanType.equals(SCAN_TYPE_DEF_SCAN)) check2DN5600();
		if(mScanType.equals(SCAN_TYPE_DEF_SCAN)) check1DSE955();
		if(mScanType.equals(SCAN_TYPE_DEF_SCAN)) check1DUE966();
		if(mScanType.equals(SCAN_TYPE_DEF_SCAN)) check2DSE4500();
		if(mScanType.equals(SCAN_TYPE_DEF_SCAN)) check2DSE4750();
		if(mScanType.equals(SCAN_TYPE_DEF_SCAN)) check1DN4313();
		if(mScanType.equals(SCAN_TYPE_DEF_SCAN)) check2DEM3900();		
		setPropScanType(mScanType);
	}
	

	/**
	 * Runs only the probe for the given model, whatever mScanType holds. SCANNER_DEF, N56XX,
	 * EM1350, SE2100, SE4710, N6603, N3601 and N6703 have no case, so no probe runs and the
	 * current mScanType is written again; a failed probe likewise leaves a previously detected
	 * type in place.
	 */
	public void checkScanType(int Type) {

		mDeviceEnable = false;
		mDeviceOpen = false;
		switch(Type){
			case SCANNER_SE955:
				check1DSE955();
				break;
			case SCANNER_UE966:
				check1DUE966();
				break;
			case SCANNER_EM3900:
				check2DEM3900();
				break;
			case SCANNER_SE4500:
				check2DSE4500();
				break;
			case SCANNER_SE4750:
				check2DSE4750();
				break;
			case SCANNER_N4313:
				check1DN4313();
				break;
			case SCANNER_N5600:
				check2DN5600();
				break;

			default:

				break;
		}
		setPropScanType(mScanType);
	}
	
	/**
	 * A missing node returns quietly. An empty node makes readLine return null, and the
	 * NullPointerException from equals is caught and printed like any read error. This probe
	 * leaves mDeviceEnable and mDeviceOpen untouched, so the SE955 probe's flag guard still passes
	 * after it.
	 */
	private void check2DN5600() {

		File file = new File(N5600_EXIST);
		if(!file.exists()) {

			return;
		}
		try{
			BufferedReader input = new BufferedReader(new FileReader(file));
			String n5600exist = input.readLine();
			input.close();
			if(n5600exist.equals("n5600")) {
				mScanType = SCAN_TYPE_2D_N5600;
				mScannerModel = SCANNER_N5600;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Enables the serial device, asks for its model string and accepts replies containing SE-955,
	 * SE-965 or EM1350 as SCANNER_SE955, recording which family in the extend property. A null or
	 * unmatched reply clears both flags so the following probes still run.
	 */
	private void check1DSE955() {

		if(!mDeviceEnable || !mDeviceOpen){
			
			mDeviceEnable = mSE955Device.deviceEnable();
			mDeviceOpen = mSE955Device.isOpened();
			if(mDeviceEnable && mDeviceOpen){
				String scannerType = mSE955Device.getScannerType();
				if(scannerType != null && scannerType.contains(SE955_TYPE)) {
					mScanType = SCAN_TYPE_1D_SE955;
					mScannerModel = SCANNER_SE955;
					SystemProperties.set(PERSIST_SE955_EXTEND_TYPE_FOR_SCAN_1_0,SCAN_TYPE_1D_SE955);
				}else if(scannerType != null && scannerType.contains(SE965_TYPE)){
					mScanType = SCAN_TYPE_1D_SE955;
					mScannerModel = SCANNER_SE955;
					SystemProperties.set(PERSIST_SE955_EXTEND_TYPE_FOR_SCAN_1_0,SCAN_TYPE_1D_SE955);	
				}else if(scannerType != null && scannerType.contains(EM1350_TYPE)){
					mScanType = SCAN_TYPE_1D_SE955;
					mScannerModel = SCANNER_SE955;
					SystemProperties.set(PERSIST_SE955_EXTEND_TYPE_FOR_SCAN_1_0,SCAN_TYPE_1D_EM1350);
				}else{
					mDeviceEnable = false;
					mDeviceOpen = false;
				}
			}
			// The device is closed and disabled whatever the outcome, so even a successful probe
			// leaves it off until open() enables it again.
			mSE955Device.deviceClose();
			mSE955Device.deviceDisable();
		} 
	}
	
	/**
	 * Identifies the module by the software revision prefix rather than by a model string; a
	 * mismatch clears the flags as in the SE955 probe.
	 */
	private void check1DUE966() {
	    
		if(!mDeviceEnable || !mDeviceOpen){			
			
			mDeviceEnable = mUE966Device.deviceEnable();
			mDeviceOpen = mUE966Device.isOpened();
			if(mDeviceEnable && mDeviceOpen){
				
				String swRevision = mUE966Device.getSwRevision();
				if(swRevision != null && swRevision.startsWith(UE966_SWREVISION)){
					mScanType = SCAN_TYPE_1D_UE966;
					mScannerModel = SCANNER_UE966;
				}
				else {
					mDeviceEnable = false;
					mDeviceOpen = false;
				}
			}
			mUE966Device.deviceClose();
			mUE966Device.deviceDisable();
		} 
	}
	
	/**
	 * A match sets the type even when enable or open reported false, so the flags can end false
	 * after a success; the EM3900 probe that follows is then skipped by checkScanType's mScanType
	 * test rather than by the flags.
	 */
	private void check1DN4313() {
		
		if(!mDeviceEnable || !mDeviceOpen){
			
			mDeviceEnable = mN4313Device.deviceEnable();
			mDeviceOpen = mN4313Device.isOpened();// Do not check mOpened, key open/close of N4313 scan using Serial.
			
			// Unlike the other tty probes, the model reply is queried even when enable or open
			// failed; a mismatch clears the flags so that the later probes still run.
			String swRevision = mN4313Device.getScannerType();
			if(swRevision != null && swRevision.contains(N4313_TYPE)){
				    mScanType = SCAN_TYPE_1D_N4313;
					mScannerModel = SCANNER_N4313;
			}
			else {
				mDeviceEnable = false;
				mDeviceOpen = false;
			}
			mN4313Device.deviceClose();
			mN4313Device.deviceDisable(); // Do not check mOpened, key close of N4313 scan.
		} 
	}	

	/**
	 * Success needs only that enable and open both report true; no identity reply is checked.
	 */
	private void check2DEM3900() {
	    
		if(!mDeviceEnable || !mDeviceOpen){
		
			mDeviceEnable = mEM3900Device.deviceEnable();
			mDeviceOpen = mEM3900Device.isOpened();
			
			if(mDeviceEnable && mDeviceOpen){
				mScanType = SCAN_TYPE_2D_EM3900;
				mScannerModel = SCANNER_EM3900;
			}
			mEM3900Device.deviceClose();
			mEM3900Device.deviceDisable();
		} 
	}
	
	/**
	 * Shares one sysfs node with the SE4750 probe, and its first line names the fitted part, so at
	 * most one of the two matches. A match sets both flags true without touching any hardware,
	 * which also makes the guard of every later tty probe fail. An empty node is handled as in the
	 * N5600 probe.
	 */
	private void check2DSE4500() {
	    
		File motofile = new File("/sys/devices/virtual/misc/moto_sdl/2d_exist_type");
		if (!motofile.exists()) {

			return;
		}

		try {
			BufferedReader input = new BufferedReader(new FileReader(motofile));
			String se4500exist = input.readLine();
			input.close();
			if (se4500exist.equals("se4500")) {
				
				mDeviceEnable = true;
				mDeviceOpen = true;
				
				mScanType = SCAN_TYPE_2D_SE4500;
				mScannerModel = SCANNER_SE4500;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same steps as check2DSE4500, matching "se4750" instead.
	 */
	private void check2DSE4750() {
	    
		File motofile = new File("/sys/devices/virtual/misc/moto_sdl/2d_exist_type");
		if (!motofile.exists()) {

			return;
		}

		try {
			BufferedReader input = new BufferedReader(new FileReader(motofile));
			String se4750exist = input.readLine();
			input.close();
			if (se4750exist.equals("se4750")) {
				
				mDeviceEnable = true;
				mDeviceOpen = true;
				
				mScanType = SCAN_TYPE_2D_SE4750;
				mScannerModel = SCANNER_SE4750;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	public boolean isOpened() {
		
		return mOpened;
	}
	
	/**
	 * Takes the model from the persisted property rather than from mScanType, so it works in an
	 * instance that never ran checkScanType.
	 */
	public boolean open(){
    
		return open(getScannerModel());		
	}
	
	/**
	 * The model is stored before the switch because the SE955 and UE966 branches call
	 * setSE955SingleParam and setUE966SingleParam, which refuse to run unless mScannerModel
	 * already matches. The outcome goes into mOpened, which gates startDecode and stopDecode.
	 */
	public boolean open(int scannerModel) {
		
		boolean ret = false;
		mScannerModel = scannerModel;
		switch(mScannerModel){
		case SCANNER_SE955:
			// The enable result is overwritten at once; success is taken only from isOpened.
			ret = mSE955Device.deviceEnable();// initialize decoder
			ret = mSE955Device.isOpened();
			
			// After a successful open, power mode 1 and decode format 0 are written only when the
			// device reports something else, then parameter 138 is set to 0 through the
			// model-checked setter.
			if(ret){
	            // Init Setting for power mode
	            if (1 != mSE955Device.getPowerMode()){
	            	mSE955Device.setPowerMode(1);
	            }						            
	            // Set Decode format
            	if(0 != mSE955Device.getDecodeFormat()) {
            		mSE955Device.setDecodeFormat(0);
            	}									
				setSE955SingleParam(138, 0x00);
			}
			break;
		case SCANNER_UE966:
			ret = mUE966Device.deviceEnable();// initialize decoder
			ret = mUE966Device.isOpened();
			if(ret){
            	// Set power mode
            	if(0 != mUE966Device.getPowerMode()) {
                    
					mUE966Device.setPowerMode(0);
	            }
				// Set Decode format
            	if(0 != mUE966Device.getDecodeFormat()) {
            		mUE966Device.setDecodeFormat(0);
            	}
				setUE966SingleParam(138, 0x00);
			}
			break;
		case SCANNER_N4313:
			ret = mN4313Device.deviceEnable(); // Click key, Do not check mOpened
			ret = mN4313Device.isOpened();
			break;
		case SCANNER_EM3900:
			// The enable result is not kept; success comes from isOpened alone.
			mEM3900Device.deviceEnable();// initialize decoder
			ret = mEM3900Device.isOpened();
			break;
		case SCANNER_SE4500:
			mSE4500Device.open();
			ret = mSE4500Device.isOpened();
			break;
		case SCANNER_SE4750:
			mSE4750Device.open();
			ret = mSE4750Device.isOpened();
			break;
		// N5600 success is judged by isEnabled rather than by an opened flag.
		case SCANNER_N5600:
			mN56xxDevice.open();
			ret = mN56xxDevice.isEnabled();
			break;
		// Fallback for SCANNER_DEF and every model without its own case: pins 0, 1, 2, 4, 5 and 6
		// are driven high, success is taken from pin 1 returning 0, and the tty must also return a
		// descriptor above 0. Only when both hold is the tty initialised with 9600, 8, 1, 0 and
		// mReadBlock.
		default:
			mMiscDevice.setPinHigh(0);	
			ret = (0 == mMiscDevice.setPinHigh(1)) ? true : false;
			mMiscDevice.setPinHigh(2);
			mMiscDevice.setPinHigh(4);
			mMiscDevice.setPinHigh(5);
			mMiscDevice.setPinHigh(6);
			int fd = mTtyDev.ttyOpen();
			ret = (ret && (fd > 0)) ? true : false;
			if(ret){
				mTtyDev.ttyInit(9600, 8, 1, 0, mReadBlock);
				ret = true;
			}
			break;
		}

		mOpened = ret;
		return ret;
	}
	

	/**
	 * Dispatches on mScannerModel as open or getScannerModel last set it, so it has to run with
	 * the same model that was opened. mOpened becomes the inverse of the result, so a failed close
	 * keeps the wrapper marked open.
	 */
	public boolean close()
	{
        boolean ret = false;
        
        switch(mScannerModel){
    	case SCANNER_SE955:
			mSE955Device.deviceClose();
			ret = mSE955Device.deviceDisable();// uninitialize decoder
			break;
    	case SCANNER_UE966:
			mUE966Device.deviceClose();
			ret = mUE966Device.deviceDisable();// uninitialize decoder
			break;
    	case SCANNER_N4313:
			mN4313Device.deviceClose();
			ret = mN4313Device.deviceDisable(); // Do not check mOpened, key close of N4313 scan.
			break;
       	case SCANNER_EM3900:
			mEM3900Device.deviceClose();
			ret =mEM3900Device.deviceDisable();
			break;
       	case SCANNER_SE4500:
       		ret = mSE4500Device.close();
       		break;
       	case SCANNER_SE4750:
       		ret = mSE4750Device.close();
       		break;
       	case SCANNER_N5600:
       		mN56xxDevice.stopScan(); // stop scan before disabling the driver
       		// Gives the stopped scan 100 ms before the driver is closed.
       		OdmUtil.delayms(100);
			mN56xxDevice.close();
			// Closing counts as successful once the device no longer reports enabled.
			ret = !mN56xxDevice.isEnabled();
			break;
    	default:
			// The fallback closes the tty first, then lowers the same pins open raised; as in
			// open, the result comes only from pin 1 returning 0.
			mTtyDev.ttyClose();
			// --- release scan trigger gpios ---

			mMiscDevice.setPinLow(0);
			ret = (0 == mMiscDevice.setPinLow(1)) ?
					true : false;
			mMiscDevice.setPinLow(2);
			mMiscDevice.setPinLow(4);
			mMiscDevice.setPinLow(5);
			mMiscDevice.setPinLow(6);
			break;
        }
         
		mOpened = !ret;	
		return ret;
	}
	
	/**
	 * Sends the timeout as parameter 136 on SE4500, SE4750 and SE955, and UE966 writes it
	 * permanently and then sends an acknowledged command; N5600 has its own setter. Models without
	 * a branch ignore the call. The value is passed through unchanged, so its unit is whatever
	 * each device expects.
	 */
	public void setScanTimeOut(int time){		
		if(SCANNER_SE4500 == mScannerModel){
			mSE4500Device.doSetParam(136,   time);
		}else if(SCANNER_SE4750 == mScannerModel){
			mSE4750Device.doSetParam(136,   time);
		}else if(SCANNER_N5600 == mScannerModel){
			mN56xxDevice.setScanTimeOut(time);
		}else if(SCANNER_SE955 == mScannerModel){
			mSE955Device.setSingleParam(136,  time);
		}else if(SCANNER_UE966 == mScannerModel){
			mUE966Device.setSingleParamPermanent(136,  time);
			mUE966Device.sendNeedAckCmdPermanent();
		}else if(SCANNER_N4313 == mScannerModel) {
	     
            if (0 == mScannerLongPressMode){
				// Press mode builds one 21-byte command: TimeVal (6 bytes) + the five-byte digit
				// field + TimeOut (6) + the first four bytes of the same digit field, 6 + 5 + 6 +
				// 4 = 21. The leading digit is time/10 plus 0x30, the ASCII code of '0'; for
				// example time 30 gives 3 + 0x30 = '3', so both fields read "3000".
				byte[] TimeOutValue = new byte[]{(byte)((time/10) + 0x30), (byte)0x30, (byte)0x30, (byte)0x30, (byte)(0x3b)};//"x000;"
				int lenTimeVal = TimeVal.length;
				int lenTimeOut = TimeOut.length;
				int lenTimeOutValue = TimeOutValue.length;
				// 11 is the offset where TimeOut begins, right after TimeVal and the five-byte
				// field.
				int lenConbine = lenTimeVal + lenTimeOutValue;
				

				byte[] b = new byte[]{};
				byte[] conbineValue = new byte[21];//TimeVal + TimeOutValue + TimeOut + (TimeOutValue-1)
				//----------combine TimeVal and TimeOutValue 
	            System.arraycopy(TimeVal, 0, conbineValue, 0, lenTimeVal);
	            System.arraycopy(TimeOutValue, 0, conbineValue, lenTimeVal, lenTimeOutValue);//"AOSMRTx000;"
				//----------combine TimeVal,TimeOutValue and TimeOut
	            System.arraycopy(TimeOut, 0, conbineValue, lenConbine, lenTimeOut);//"AOSMRTx000;AOSMPT" 

				//---------combine TimeVal,TimeOutValue,TimeOut and (TimeOutValue -1)
	            System.arraycopy(TimeOutValue, 0, conbineValue, lenConbine + lenTimeOut, lenTimeOutValue - 1);//"AOSMRTx000;AOSMPTx000"
	            // The second argument is an empty array; the whole command travels in the first.
	            mN4313Device.setSingleParam(conbineValue, b);
            }else {
				// Hold mode swaps the roles: the first field is the fixed "0000;" and the computed
				// digits go into the last four bytes, again 6 + 5 + 6 + 4 = 21; time 30 yields
				// "0000;" followed by "3000".
				byte[] TimeOutValue = new byte[]{(byte)((time/10) + 0x30), (byte)0x30, (byte)0x30, (byte)0x30};//"x000"
				byte[] TimeOutValueLong = new byte[]{(byte)0x30, (byte)0x30, (byte)0x30, (byte)0x30, (byte)(0x3b)};//"0000;"
				int lenTimeVal = TimeVal.length;
				int lenTimeOut = TimeOut.length;
				int lenTimeOutValue = TimeOutValue.length;
				int lenTimeOutValueLong = TimeOutValueLong.length;
				int lenConbine = lenTimeVal + lenTimeOutValueLong;
				

				byte[] b = new byte[]{};
				byte[] conbineValue = new byte[21];//TimeVal + TimeOutValueLong + TimeOut + ( TimeOutValue)
				//----------combine TimeVal and TimeOutValueLong 
	            System.arraycopy(TimeVal, 0, conbineValue, 0, lenTimeVal);
	            System.arraycopy(TimeOutValueLong, 0, conbineValue, lenTimeVal, lenTimeOutValueLong);//"AOSMRT0000;"
				//----------combine TimeVal,TimeOutValueLong and TimeOut
	            System.arraycopy(TimeOut, 0, conbineValue, lenConbine, lenTimeOut);//"AOSMRT0000;AOSMPT" 

				//---------combine TimeVal,TimeOutValueLong,TimeOut and TimeOutValue
	            System.arraycopy(TimeOutValue, 0, conbineValue, lenConbine + lenTimeOut, lenTimeOutValue);//"AOSMRT0000;AOSMPTx000" 
	            mN4313Device.setSingleParam(conbineValue, b);
	        }
		}
	}	
	
	// 0 for pressing the trigger key to start decoding;
	// 1 for holding the trigger key to start decoding;
	public void setScanLongPressMode(int mode) {

		// stopDecode only tests for 0, so any other value behaves like 1.
		mScannerLongPressMode = mode;
	}
	
	// Start scan
	public void startDecode(){	
		
		// Ignored until open or wakeUp has set mOpened.
		if(!mOpened) {

			return;
		}

		android.util.Log.d(TAG, "[ScanServiceV10]  ScanDevice startDecode .");
		switch(mScannerModel) {
		case SCANNER_SE955:
			// 1D Scanner use hardware trigger
			   	mSE955Device.doHwTriggerUp();
				OdmUtil.delayms(10);
				mSE955Device.doHwTriggerDown();
			break;
	    case SCANNER_UE966:
			// 1D Scanner use hardware trigger
				mUE966Device.doHwTriggerUp();
				OdmUtil.delayms(10);
				mUE966Device.doHwTriggerDown();
			break;
		case SCANNER_EM3900:
			// 2D Scanner use hardware trigger
				mEM3900Device.doHwTriggerUp();
				OdmUtil.delayms(10);
				mEM3900Device.doHwTriggerDown();
			break;
		case SCANNER_SE4500:
			mSE4500Device.startDecode();
			break;
		case SCANNER_SE4750:
			mSE4750Device.startDecode();
			break;
		case SCANNER_N5600:
			mN56xxDevice.startScan();
			break;
		case SCANNER_N4313:
			// 1D Scanner use hardware trigger 
				long time = SystemClock.elapsedRealtime();
				long timediff = time - mPrevTime;
				if(timediff < 80) {
					android.util.Log.d(TAG, "time is too short");
					return;
				}
				mPrevTime = time;
				mN4313Device.doHwTriggerUp();
				// N4313 holds the trigger up for 15 ms instead of the 10 ms used by the other
				// serial modules.
				OdmUtil.delayms(15);
				mN4313Device.doHwTriggerDown();
		    break;
		default:
		    // The fallback pulses pin 4 high for 10 ms and leaves it low.
		    mMiscDevice.setPinHigh(4);
	        OdmUtil.delayms(10);
	        mMiscDevice.setPinLow(4);
			break;
		}
	}
	
	// Stop scan
	public void stopDecode(){
	    
		if(!mOpened) {

			return;
		}

		// In press mode (0) stop requests are ignored for every model; only hold mode ends the
		// scan here.
		switch(mScannerModel){
		case SCANNER_SE955:
			if(0 == mScannerLongPressMode) {
				//do nothing
			} else {
				mSE955Device.doHwTriggerUp();
       		}
       		break;
       	case SCANNER_UE966:
			if(0 == mScannerLongPressMode) {
				//do nothing
			} else {
				mUE966Device.doHwTriggerUp();
			}
			break;
       	case SCANNER_EM3900:
			if(0 == mScannerLongPressMode) {
				//do nothing
			} else {
				mEM3900Device.doHwTriggerUp();
			}
			break;
       	case SCANNER_SE4500:
       		if(0 == mScannerLongPressMode) {
       			//do nothing
       		} else {
       			mSE4500Device.stopDecode();
       		}
       		break;
       	case SCANNER_SE4750:
       		if(0 == mScannerLongPressMode) {
       			//do nothing
       		} else {
       			mSE4750Device.stopDecode();
       		}
       		break;
       	case SCANNER_N5600:
       		if(0 == mScannerLongPressMode) {
       			//do nothing
       		} else {
       			mN56xxDevice.stopScan();
       		}
       		break;
       	case SCANNER_N4313:
       		if(0 == mScannerLongPressMode) {
       			//do nothing
       		} else {
       			
       			if (mIsWaking) {// give the scanner time after waking up
       				// Cleared first so that only the first stop after a wakeUp pays the 200 ms
       				// wait.
       				mIsWaking = false;
       				OdmUtil.delayms(200);
       			}
       			mN4313Device.doHwTriggerUp();
       		}
       		break;
		default:
			if(0 == mScannerLongPressMode) {
				//do nothing
			} else {
				// The fallback drives pin 4 high here; the next startDecode pulse ends with it
				// low.
				mMiscDevice.setPinHigh(4);
			}
			break;
		}
	}

	// Read raw data
	public int read(byte[] readBuf){
		// Reads into the whole buffer; a null buffer throws NullPointerException at
		// readBuf.length.
		return read(readBuf, 0, readBuf.length);
	}
	
	public int read(byte[] readBuf, int bufLen){
	    
		return read(readBuf, 0, bufLen);
	}

	/**
	 * Returns the device's byte count, or -1 for SE4500, SE4750 and N5600, whose data this class
	 * reaches only through readBarcode. Models without a case read from the raw tty.
	 */
	public int read(byte[] readBuf, int offset, int bufLen){
	    
		int ret = -1;
		switch(mScannerModel){
       	case SCANNER_SE955:
       		ret = mSE955Device.deviceRead(readBuf, offset, bufLen);
       		break;

       	case SCANNER_UE966:
			ret = mUE966Device.deviceRead(readBuf, offset, bufLen);
			break;

       	case SCANNER_EM3900:
			ret = mEM3900Device.deviceRead(readBuf, offset, bufLen);
			break;
       	case SCANNER_N4313:
			ret = mN4313Device.deviceRead(readBuf, offset, bufLen);
			break;
       	case SCANNER_SE4500:
       	case SCANNER_SE4750:
       	case SCANNER_N5600:
       		android.util.Log.e(TAG, "SCANNER_SE4500/SE4750/N56XX does not support this method:read()");
       		break;
        default:
			ret = mTtyDev.ttyRead(readBuf, offset, bufLen);
			break;
		}
        return ret;
	}

	public int write(byte[] data){
	    
		return write(data, 0, data.length);
	}

	public int write(byte[] data, int dataLen){
	    
		return write(data, 0, dataLen);
	}

	/**
	 * Mirrors read: the same per-model routing, -1 for SE4500, SE4750 and N5600, and the raw tty
	 * for the fallback.
	 */
	public int write(byte[] data, int offset, int dataLen){
	    
		int ret = -1;
		switch(mScannerModel){
       	case SCANNER_SE955:
       		ret = mSE955Device.deviceWrite(data, offset, dataLen);
       		break;

       	case SCANNER_UE966:
			ret = mUE966Device.deviceWrite(data, offset, dataLen);
			break;

       	case SCANNER_EM3900:
			ret = mEM3900Device.deviceWrite(data, offset, dataLen);
			break;
       	case SCANNER_N4313:
			ret = mN4313Device.deviceWrite(data, offset, dataLen);
			break;
       	case SCANNER_SE4500:
       	case SCANNER_SE4750:
       	case SCANNER_N5600:
       		android.util.Log.e(TAG, "SCANNER_SE4500/SE4750/N56XX does not support this method:write()");
       		break;
        default:
			ret = mTtyDev.ttyWrite(data, offset, dataLen);
			break;
		}
        return ret;
	}
	
	/**
	 * Performs a single read and returns its text, or null when nothing usable arrived. The serial
	 * branches also snapshot the raw bytes into mDataByte; SE4500 and SE4750 take the bytes from
	 * their device, only SE4500 also sets mCodeType, and N5600 sets neither.
	 */
	public String readBarcode(){
		
		String snStr = null;
		switch(mScannerModel){
		case SCANNER_SE955:		
			int readRet = 0;
			int opcode = 0;
			// read(readBuf) asks for all 258 bytes in one call.
			byte[] readBuf = new byte[258];// SE955_PACKET_MAX_LENGTH);
			readRet = read(readBuf);
			if(readRet > 0){
			    opcode = SE955Util.getPacketOpcode(readBuf, readRet);
				// With mDecodeFormat 1 only DECODE_DATA packets are accepted and parsed, and
				// mDataByte is not set; with 0 only packets whose opcode reads as 0 are taken
				// verbatim as ASCII. Any other combination discards the read.
				if(mDecodeFormat == 1 && opcode == SE955Util.DECODE_DATA){
					snStr = SE955Util.parseDecodeData(readBuf, readRet);
				}else if(mDecodeFormat == 0 && opcode == 0){
					snStr = OdmUtil.bytesToAscii(readBuf, 0, readRet);
					mDataByte = new byte[readRet];
					System.arraycopy(readBuf, 0, mDataByte, 0, readRet);
				} else {
					snStr = null;
				}
			}
			break;
	
		case SCANNER_UE966:		
			int UEreadRet = 0;
			int UEopcode = 0;
			byte[] UEreadBuf = new byte[258];// SE955_PACKET_MAX_LENGTH);
			UEreadRet = read(UEreadBuf);
			if(UEreadRet > 0){
			    UEopcode = UE966Util.getPacketOpcode(UEreadBuf, UEreadRet);
				if(mDecodeFormat == 1 && UEopcode == UE966Util.DECODE_DATA){
					snStr = UE966Util.parseDecodeData(UEreadBuf, UEreadRet);
					// In format 1 the UE966 branch, unlike SE955, takes the parsed payload bytes
					// from UE966Util.
					mDataByte = UE966Util.getDecodeDataByte();
				}else if(mDecodeFormat == 0 && UEopcode == 0){
					snStr = OdmUtil.bytesToAscii(UEreadBuf, 0, UEreadRet);
					mDataByte = new byte[UEreadRet];
					System.arraycopy(UEreadBuf, 0, mDataByte, 0, UEreadRet);
				} else {
					snStr = null;
				}
			}
			break;
			
		case SCANNER_EM3900:
			int EM3900readRet = 0;
			byte[] EM3900readBuf = new byte[258];// SE955_PACKET_MAX_LENGTH);
			
			EM3900readRet = read(EM3900readBuf);
			if(EM3900readRet > 0){
				// EM3900 data is kept only when the prefix code check returns 0; otherwise the
				// read is dropped and null is returned.
				if(EM3900Util.getPacketPrefixCode(EM3900readBuf, EM3900readRet) == 0){
					snStr = OdmUtil.bytesToAscii(EM3900readBuf, 0, EM3900readRet);
					mDataByte = new byte[EM3900readRet];
					System.arraycopy(EM3900readBuf, 0, mDataByte, 0, EM3900readRet);
				}
			}
			break;

		case SCANNER_SE4500:
			snStr = mSE4500Device.readBarcode();
			mDataByte = mSE4500Device.getBarcodeByte();
			mCodeType = mSE4500Device.getBarcodeType();
			break;

		case SCANNER_SE4750:
			snStr = mSE4750Device.readBarcode();
			mDataByte = mSE4750Device.getBarcodeByte();
			break;

		case SCANNER_N4313:
			byte[] N4313readBuf = new byte[DEF_READ_BUF_LENGTH];
			int N4313readRet = read(N4313readBuf);
			
			if(N4313readRet > 0) {
				snStr = OdmUtil.bytesToAscii(N4313readBuf, 0, N4313readRet);

				/* Drop "AOS" command replies and "." replies;
				 * barcode data gets its 2 trailing bytes removed.
				 */
				int length = snStr.length();
				if (snStr.startsWith("AOS") || snStr.startsWith(".")) {
					snStr = null;
				} else {
					// The text loses its last two characters while mDataByte keeps every byte
					// read: a 10-byte reply gives an 8-character string and a 10-byte array.
					snStr = snStr.substring(0, length - 2);
					mDataByte = new byte[N4313readRet];
					System.arraycopy(N4313readBuf, 0, mDataByte, 0, N4313readRet);
				}
			}
			break;

		case SCANNER_N5600:
			snStr = mN56xxDevice.readBarcode();
			break;

		default:
			// The fallback keeps the whole tty read as text and as raw bytes, with no filtering.
			byte[] defreadBuf = new byte[DEF_READ_BUF_LENGTH];
			int defreadRet = read(defreadBuf);

			if (defreadRet > 0) {
				snStr = OdmUtil.bytesToAscii(defreadBuf, 0, defreadRet);
				mDataByte = new byte[defreadRet];
				System.arraycopy(defreadBuf, 0, mDataByte, 0, defreadRet);
			}
			break;
		}

		return snStr;
	}

	// Get the barcode original data
	public byte[] getBarcodeByte(){
	    
		// One-shot: returns a copy and clears the cache, so a second call before the next
		// successful readBarcode returns null.
		byte[] dataByte = null;
		if(mDataByte != null){
			dataByte = new byte[mDataByte.length];
			System.arraycopy(mDataByte, 0, dataByte, 0, mDataByte.length);
			mDataByte = null;
			return dataByte;
		}
		return dataByte;
	}

	// Get code type.
	public String getCodeType(){
	    
		// One-shot like getBarcodeByte: the type is returned once, then cleared.
		String codeType = mCodeType;
		mCodeType = null;
		return codeType;
	}
	
	// Sleep the scanner chip
	public void sleep(){
	    
		// SE4500 and N5600 sleep by closing their device, so wakeUp reopens them. SE4750 is
		// accepted but does nothing and leaves mOpened unchanged, while EM3900 and the fallback
		// only log.
		switch(mScannerModel){
       	case SCANNER_SE955:
			mSE955Device.sleep();
			mOpened = false;
			break;

       	case SCANNER_UE966:
			mUE966Device.sleep();
			mOpened = false;
			break;

       	case SCANNER_N4313:
			mN4313Device.sleep();
			mOpened = false;
			break;

       	case SCANNER_SE4500:
       		mSE4500Device.close();
       		mOpened = false;
       		break;

       	case SCANNER_SE4750:
       		break;
       	case SCANNER_N5600:
       		mN56xxDevice.close();
       		mOpened = false;
       		break;
        default:
        	android.util.Log.e(TAG, mScanType+" Unsupport for this interface.");
			break;
		}
	}

	
	// Wake up the scanner chip
	public void wakeUp(){
	    
		// For every handled model except SE4750, which does nothing, the wrapper ends marked
		// opened; SE4500 and N5600 reopen their device, and mOpened is set to true after that
		// whatever open returned.
		switch(mScannerModel){
       	case SCANNER_SE955:
			mSE955Device.wakeUp();
			mOpened = true;
			break;

       	case SCANNER_UE966:
			mUE966Device.wakeUp();
			mOpened = true;
			break;

       	case SCANNER_N4313:
			mN4313Device.wakeUp();
			mOpened = true;
			
			// Lets the next hold-mode stopDecode wait a further 200 ms before driving the trigger
			// up.
			mIsWaking = true;
			OdmUtil.delayms(300);// Wait for the scanner to wake up.
			break;

       	case SCANNER_SE4500:
       		mOpened = mSE4500Device.open();
       		mOpened = true;
       		break;

       	case SCANNER_SE4750:
       		break;
       	case SCANNER_N5600:
       		mOpened = mN56xxDevice.open();
       		mOpened = true;
       		break;
        default:
        	android.util.Log.e(TAG, mScanType+" Unsupport for this interface.");
			break;
		}
	}

	// Get scanner serial number
	public String getScannerSerialNum(){
	    
		// Only SE955, UE966, N4313, SE4500 and SE4750 answer; any other model, EM3900 and N5600
		// included, logs and returns null.
		String sn = null;
		switch(mScannerModel){
       	case SCANNER_SE955:
			sn = mSE955Device.getScannerSerialNum();
			break;

       	case SCANNER_UE966:
			sn = mUE966Device.getScannerSerialNum();
			break;
       	case SCANNER_N4313:
			sn = mN4313Device.getScannerSerialNum();
			break;
       	case SCANNER_SE4500:
       		sn = mSE4500Device.getScannerSerialNum();
       		break;
       	case SCANNER_SE4750:
       		sn = mSE4750Device.getScannerSerialNum();
       		break;
        default:
        	android.util.Log.e(TAG, mScanType+" Unsupport for this interface.");
			break;
		}
		return sn;
	}
	
	// Get scanner model number
	public String getScannerModelNum(){
	    
		// Only SE4500 and SE4750 report a model number; every other model logs and returns null.
		String model = null;
		switch(mScannerModel){
       	case SCANNER_SE4500:
       		model = mSE4500Device.getScannerModelNum();
       		break;

       	case SCANNER_SE4750:
       		model = mSE4750Device.getScannerModelNum();
       		break;
        default:
        	android.util.Log.e(TAG, mScanType+" Unsupport for this interface.");
			break;
		}
		return model;
	}

	// Barcode Cache Clean function
	public void cleanReadCache() {
	    
		// Drains pending data by reading until a read comes back shorter than the 258-byte buffer;
		// if reads return 258 and then 42 bytes, the loop stops after the second. For SE4500,
		// SE4750 and N5600 read returns -1, so it runs once.
		int readRet = 0;
		byte[] readBuf = new byte[258];// SE955_PACKET_MAX_LENGTH);
		do{
			readRet = read(readBuf);
			if(readRet > 0){
				android.util.Log.w(TAG, "skip read cache data, length: "+readRet);
			}
		}while(readRet == readBuf.length);
	}

	
	/**
	 * Writes one fixed SymbologyConfig to m_Decoder: symbol id 10, Flags 5, Mask 7, lengths 1 to
	 * 14. A DecoderException is only logged, so a caller cannot tell whether the setting took.
	 */
	public void SetSymbologySettings() {
		SymbologyConfig symConfig = new SymbologyConfig(0);
		context.getSharedPreferences(SYMBOLOGY, Context.MODE_WORLD_READABLE);

		symConfig.symID = 10;
		symConfig.Flags = 5;
		symConfig.Mask = 7;
		symConfig.MinLength = 1;
		symConfig.MaxLength = 14;
		try
		{
			m_Decoder.setSymbologyConfig(symConfig);
		} catch (DecoderException e) {
			android.util.Log.d(TAG,"2 EXCEPTION SYMID ");
		}
	}
	
	
	/**
	 * The single-parameter SE955 methods refuse with -1 unless mScannerModel is SCANNER_SE955; the
	 * other models' getters and setters below follow the same pattern.
	 */
	public int getSE955SingleParam(byte[] paramNumData){
		if(mScannerModel != SCANNER_SE955){
			android.util.Log.e(TAG, "mScannerModel is not se955");
			return -1;
		}
		return mSE955Device.getSingleParam(paramNumData);
	}
	
	public int getSE955SingleParam(int paramNum){
		if(mScannerModel != SCANNER_SE955){
			android.util.Log.e(TAG, "mScannerModel is not se955");
			return -1;
		}
		return mSE955Device.getSingleParam(paramNum);
	}

	public int setSE955SingleParam(byte[] paramNumData, int value){
		if(mScannerModel != SCANNER_SE955){
			android.util.Log.e(TAG, "mScannerModel is not se955");
			return -1;
		}
		return mSE955Device.setSingleParam(paramNumData, value);
	}
	
	public int setSE955SingleParam(int paramNum, int value){
		if(mScannerModel != SCANNER_SE955){
			android.util.Log.e(TAG, "mScannerModel is not se955");
			return -1;
		}
		return mSE955Device.setSingleParam(paramNum, value);
	}
	/**
	 * The permanent SE955, UE966 and N4313 setters from here to setN4313ParamPermanent skip the
	 * model check and forward to their device whatever mScannerModel holds.
	 */
	public int setSE955PermanentParam(byte[] param){
		return mSE955Device.setSinglePermanentParam(param);
	}
	
	public int setSE955ParamPermanent(int paramNum, int value){
		return mSE955Device.setSingleParamPermanent(paramNum, value);
	}
	
	public int setSE955DoubleParamPermanent(int paramNum1, int paramNum2, int value){
		return mSE955Device.setDoubleParamPermanent(paramNum1, paramNum2,value);
	}
	
	public int setUE966ParamPermanent(int paramNum, int value){
		return mUE966Device.setSingleParamPermanent(paramNum, value);
	}
	
	/**
	 * Sends the command string unchanged over the N4313 serial link.
	 */
	public int setN4313ParamPermanent(String cmd){
		return mN4313Device.sendSerialCommand(cmd);
	}
	
	// UE966 set parameters interface
	public int getUE966SingleParam(byte[] paramNumData){
		if(mScannerModel != SCANNER_UE966){
			android.util.Log.e(TAG, "mScannerModel is not ue966");
			return -1;
		}
		return mUE966Device.getSingleParam(paramNumData);
	}
	
	public int getUE966SingleParam(int paramNum){
		if(mScannerModel != SCANNER_UE966){
			android.util.Log.e(TAG, "mScannerModel is not ue966");
			return -1;
		}
		return mUE966Device.getSingleParam(paramNum);
	}

	public int setUE966SingleParam(byte[] paramNumData, int value){
		if(mScannerModel != SCANNER_UE966){
			android.util.Log.e(TAG, "mScannerModel is not ue966");
			return -1;
		}
		return mUE966Device.setSingleParam(paramNumData, value);
	}
	
	public int setUE966SingleParam(int paramNum, int value){
		if(mScannerModel != SCANNER_UE966){
			android.util.Log.e(TAG, "mScannerModel is not ue966");
			return -1;
		}
		return mUE966Device.setSingleParam(paramNum, value);
	}
	
	/**
	 * Unlike setUE966ParamPermanent above, this variant checks the model first and returns -1 on a
	 * mismatch.
	 */
	public int setUE966SingleParamPermanent(int paramNum, int value){
		if(mScannerModel != SCANNER_UE966){
			android.util.Log.e(TAG, "mScannerModel is not ue966");
			return -1;
		}
		return mUE966Device.setSingleParamPermanent(paramNum, value);
	}
	// UE966 set parameters interface
	
	// EM3900 set parameters interface
	public int getEM3900SingleParam(int paramNum, int bitposition){
		if(mScannerModel != SCANNER_EM3900){
			android.util.Log.e(TAG, "mScannerModel is not em3900");
			return -1;
		}
		return mEM3900Device.getSingleParam(paramNum, bitposition);
	}


	public int setEM3900SingleParam(int paramNum, int bitposition, int value){
		if(mScannerModel != SCANNER_EM3900){
			android.util.Log.e(TAG, "mScannerModel is not em3900");
			return -1;
		}
		return mEM3900Device.setSingleParam(paramNum, bitposition, value);
	}
	// EM3900 set parameters interface

	
	// SE4500 set parameters interface
	public int getSE4500SingleParam(int paramNum){
		if(mScannerModel != SCANNER_SE4500){
			android.util.Log.e(TAG, "mScannerModel is not se4500");
			return -1;
		}
		return mSE4500Device.doGetParam(paramNum);
	}


	public int setSE4500SingleParam(int paramNum, int value){
		if(mScannerModel != SCANNER_SE4500){
			android.util.Log.e(TAG, "mScannerModel is not se4500");
			return -1;
		}
		return mSE4500Device.doSetParam(paramNum, value);
	}
	
	public int setSE4500CodingFormat(int codingformat){
	    
		if(mScannerModel != SCANNER_SE4500){
			
			android.util.Log.e(TAG, "mScannerModel is not se4500");
			return -1;
		}
		return mSE4500Device.setCodingFormat(codingformat);
	}
	// SE4500 set parameters interface
	
	// SE4750 set parameters interface
	public int getSE4750SingleParam(int paramNum){
		if(mScannerModel != SCANNER_SE4750){
			android.util.Log.e(TAG, "mScannerModel is not se4750");
			return -1;
		}
		return mSE4750Device.doGetParam(paramNum);
	}


	public int setSE4750SingleParam(int paramNum, int value){
		if(mScannerModel != SCANNER_SE4750){
			android.util.Log.e(TAG, "mScannerModel is not se4750");
			return -1;
		}
		return mSE4750Device.doSetParam(paramNum, value);
	}

	public int setSE4750CodingFormat(int codingformat){
	    
		if(mScannerModel != SCANNER_SE4750){
			android.util.Log.e(TAG, "mScannerModel is not se4750");
			return -1;
		}
		return mSE4750Device.setCodingFormat(codingformat);
	}
	// SE4750 set parameters interface

	// N4313 set parameters interface
	public void setN4313SingleParam(byte[] data,byte[] data1){
		mN4313Device.setSingleParam(data, data1);
	}
	// N4313 set parameters interface
	
	public boolean isUPCAEnable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isUPCAEnable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isUPCAEnable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.isUPCAEnable();
			break;
		}
		return ret;
	}
	
	public int setUPCAEnable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setUPCAEnable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setUPCAEnable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setUPCAEnable();
			break;
		}
		return ret;
	}
	
	public int setUPCADisable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setUPCADisable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setUPCADisable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setUPCADisable();
			break;
		}
		return ret;
	}
	
	public boolean isUPCEEnable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isUPCEEnable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isUPCEEnable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.isUPCEEnable();
			break;
		}
		return ret;
	}
	
	public int setUPCEEnable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setUPCEEnable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setUPCEEnable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setUPCEEnable();
			break;
		}
		return ret;
	}
	
	public int setUPCEDisable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setUPCEDisable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setUPCEDisable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setUPCEDisable();
			break;
		}
		return ret;
	}
	
	/**
	 * UPC-E1 has no EM3900 case, so EM3900 gets false or -1 here.
	 */
	public boolean isUPCE1Enable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isUPCE1Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isUPCE1Enable();
			break;

		}
		return ret;
	}
	
	public int setUPCE1Enable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setUPCE1Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setUPCE1Enable();
			break;

		}
		return ret;
	}
	
	public int setUPCE1Disable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setUPCE1Disable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setUPCE1Disable();
			break;

		}
		return ret;
	}
	
	public boolean isEAN13Enable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isEAN13Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isEAN13Enable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.isEAN13Enable();
			break;
		}
		return ret;
	}
	
	public int setEAN13Enable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setEAN13Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setEAN13Enable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setEAN13Enable();
			break;
		}
		return ret;
	}
	
	public int setEAN13Disable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setEAN13Disable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setEAN13Disable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setEAN13Disable();
			break;
		}
		return ret;
	}
	
	public boolean isEAN8Enable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isEAN8Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isEAN8Enable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.isEAN8Enable();
			break;
		}
		return ret;
	}

	public int setEAN8Enable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setEAN8Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setEAN8Enable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setEAN8Enable();
			break;
		}
		return ret;
	}
	
	public int setEAN8Disable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setEAN8Disable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setEAN8Disable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setEAN8Disable();
			break;
		}
		return ret;
	}
	
	public boolean isCode39Enable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isCode39Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isCode39Enable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.isCode39Enable();
			break;
		}
		return ret;
	}
	
	public int setCode39Enable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setCode39Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setCode39Enable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setCode39Enable();
			break;
		}
		return ret;
	}
	
	public int setCode39Disable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setCode39Disable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setCode39Disable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setCode39Disable();
			break;
		}
		return ret;
	}
	
	public boolean isInterleaved2of5Enable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isInterleaved2of5Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isInterleaved2of5Enable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.isInterleaved2of5Enable();
			break;
		}
		return ret;
	}
	
	public int setInterleaved2of5Enable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setInterleaved2of5Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setInterleaved2of5Enable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setInterleaved2of5Enable();
			break;
		}
		return ret;
	}
	
	public int setInterleaved2of5Disable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setInterleaved2of5Disable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setInterleaved2of5Disable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setInterleaved2of5Disable();
			break;
		}
		return ret;
	}
	
	/**
	 * Discrete 2 of 5 covers only SE955 and UE966.
	 */
	public boolean isDiscrete2of5Enable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isDiscrete2of5Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isDiscrete2of5Enable();
			break;

		}
		return ret;
	}
	
	public int setDiscrete2of5Enable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setDiscrete2of5Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setDiscrete2of5Enable();
			break;

		}
		return ret;
	}
	
	public int setDiscrete2of5Disable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setDiscrete2of5Disable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setDiscrete2of5Disable();
			break;

		}
		return ret;
	}
	
	public boolean isCodabarEnable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isCodabarEnable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isCodabarEnable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.isCodabarEnable();
			break;
		}
		return ret;
	}
	
	public int setCodabarEnable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setCodabarEnable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setCodabarEnable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setCodabarEnable();
			break;
		}
		return ret;
	}
	
	public int setCodabarDisable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setCodabarDisable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setCodabarDisable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setCodabarDisable();
			break;
		}
		return ret;
	}
	
	public boolean isCode128Enable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isCode128Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isCode128Enable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.isCode128Enable();
			break;
		}
		return ret;
	}
	
	public int setCode128Enable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setCode128Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setCode128Enable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setCode128Enable();
			break;
		}
		return ret;
	}
	
	public int setCode128Disable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setCode128Disable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setCode128Disable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setCode128Disable();
			break;
		}
		return ret;
	}
	
	public boolean isUCCEAN128Enable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isUCCEAN128Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isUCCEAN128Enable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.isUCCEAN128Enable();
			break;
		}
		return ret;
	}
	
	public int setUCCEAN128Enable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setUCCEAN128Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setUCCEAN128Enable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setUCCEAN128Enable();
			break;
		}
		return ret;
	}
	
	public int setUCCEAN128Disable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setUCCEAN128Disable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setUCCEAN128Disable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setUCCEAN128Disable();
			break;
		}
		return ret;
	}
	
	/**
	 * ISBT 128 covers only SE955 and UE966.
	 */
	public boolean isISBT128Enable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isISBT128Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isISBT128Enable();
			break;

		}
		return ret;
	}
	
	public int setISBT128Enable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setISBT128Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setISBT128Enable();
			break;

		}
		return ret;
	}
	
	public int setISBT128Disable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setISBT128Disable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setISBT128Disable();
			break;

		}
		return ret;
	}
	
	public boolean isCode93Enable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isCode93Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isCode93Enable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.isCode93Enable();
			break;
		}
		return ret;
	}
	
	public int setCode93Enable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setCode93Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setCode93Enable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setCode93Enable();
			break;
		}
		return ret;
	}
	
	public int setCode93Disable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setCode93Disable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setCode93Disable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setCode93Disable();
			break;
		}
		return ret;
	}
	
	public boolean isCode11Enable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isCode11Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isCode11Enable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.isCode11Enable();
			break;
		}
		return ret;
	}
	
	public int setCode11Enable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setCode11Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setCode11Enable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setCode11Enable();
			break;
		}
		return ret;
	}
	
	public int setCode11Disable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setCode11Disable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setCode11Disable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setCode11Disable();
			break;
		}
		return ret;
	}
	
	public boolean isMSIEnable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isMSIEnable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isMSIEnable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.isMSIEnable();
			break;
		}
		return ret;
	}
	
	public int setMSIEnable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setMSIEnable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setMSIEnable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setMSIEnable();
			break;
		}
		return ret;
	}
	
	public int setMSIDisable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setMSIDisable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setMSIDisable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setMSIDisable();
			break;
		}
		return ret;
	}
	
	/**
	 * Chinese 2 of 5 covers only SE955 and UE966.
	 */
	public boolean isChinese2of5Enable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isChinese2of5Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isChinese2of5Enable();
			break;

		}
		return ret;
	}
	
	public int setChinese2of5Enable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setChinese2of5Enable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setChinese2of5Enable();
			break;

		}
		return ret;
	}
	
	public int setChinese2of5Disable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setChinese2of5Disable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setChinese2of5Disable();
			break;

		}
		return ret;
	}
	
	public boolean isGS1DataBarEnable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isGS1DataBarEnable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isGS1DataBarEnable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.isGS1DataBarEnable();
			break;
		}
		return ret;
	}
	
	public int setGS1DataBarEnable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setGS1DataBarEnable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setGS1DataBarEnable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setGS1DataBarEnable();
			break;
		}
		return ret;
	}
	
	public int setGS1DataBarDisable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setGS1DataBarDisable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setGS1DataBarDisable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setGS1DataBarDisable();
			break;
		}
		return ret;
	}
	
	public boolean isGS1DataBarLimitedEnable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isGS1DataBarLimitedEnable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isGS1DataBarLimitedEnable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.isGS1DataBarLimitedEnable();
			break;
		}
		return ret;
	}
	
	public int setGS1DataBarLimitedEnable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setGS1DataBarLimitedEnable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setGS1DataBarLimitedEnable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setGS1DataBarLimitedEnable();
			break;
		}
		return ret;
	}
	
	public int setGS1DataBarLimitedDisable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setGS1DataBarLimitedDisable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setGS1DataBarLimitedDisable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setGS1DataBarLimitedDisable();
			break;
		}
		return ret;
	}
	
	public boolean isGS1DataBarExpandedEnable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.isGS1DataBarExpandedEnable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.isGS1DataBarExpandedEnable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.isGS1DataBarExpandedEnable();
			break;
		}
		return ret;
	}
	
	public int setGS1DataBarExpandedEnable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setGS1DataBarExpandedEnable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setGS1DataBarExpandedEnable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setGS1DataBarExpandedEnable();
			break;
		}
		return ret;
	}

	public int setGS1DataBarExpandedDisable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_SE955:
			ret = mSE955Device.setGS1DataBarExpandedDisable();
			break;

	   	case SCANNER_UE966:
	   		ret = mUE966Device.setGS1DataBarExpandedDisable();
			break;

	   	case SCANNER_EM3900:
			ret = mEM3900Device.setGS1DataBarExpandedDisable();
			break;
		}
		return ret;
	}

	/**
	 * From AIM128 through QR Code, only EM3900 has a case, so both 1D modules get false or -1.
	 */
	public boolean isAIM128Enable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.isAIM128Enable();
			break;
		}
		return ret;
	}
	
	public int setAIM128Enable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setAIM128Enable();
			break;
		}
		return ret;
	}
	
	public int setAIM128Disable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setAIM128Disable();
			break;
		}
		return ret;
	}

	public boolean isISSNEnable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.isISSNEnable();
			break;
		}
		return ret;
	}
	
	public int setISSNEnable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setISSNEnable();
			break;
		}
		return ret;
	}
	
	public int setISSNDisable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setISSNDisable();
			break;
		}
		return ret;
	}

	public boolean isISBNEnable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.isISBNEnable();
			break;
		}
		return ret;
	}
	
	public int setISBNEnable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setISBNEnable();
			break;
		}
		return ret;
	}
	
	public int setISBNDisable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setISBNDisable();
			break;
		}
		return ret;
	}
	
	public boolean isMatrix2of5Enable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.isMatrix2of5Enable();
			break;
		}
		return ret;
	}
	
	public int setMatrix2of5Enable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setMatrix2of5Enable();
			break;
		}
		return ret;
	}
	
	public int setMatrix2of5Disable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setMatrix2of5Disable();
			break;
		}
		return ret;
	}
	
	public boolean isIndustrial25Enable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.isIndustrial25Enable();
			break;
		}
		return ret;
	}
	
	public int setIndustrial25Enable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setIndustrial25Enable();
			break;
		}
		return ret;
	}
	
	public int setIndustrial25Disable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setIndustrial25Disable();
			break;
		}
		return ret;
	}

	public boolean isStandard25Enable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.isStandard25Enable();
			break;
		}
		return ret;
	}
	
	public int setStandard25Enable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setStandard25Enable();
			break;
		}
		return ret;
	}
	
	public int setStandard25Disable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setStandard25Disable();
			break;
		}
		return ret;
	}

	public boolean isPlesseyEnable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.isPlesseyEnable();
			break;
		}
		return ret;
	}
	
	public int setPlesseyEnable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setPlesseyEnable();
			break;
		}
		return ret;
	}
	
	public int setPlesseyDisable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setPlesseyDisable();
			break;
		}
		return ret;
	}
	
	/**
	 * PDF417, Data Matrix and QR Code also return -1 for SE4500 and SE4750; this class reaches
	 * those modules' settings only through their single-parameter setters.
	 */
	public boolean isPDF417Enable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.isPDF417Enable();
			break;
		}
		return ret;
	}
	
	public int setPDF417Enable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setPDF417Enable();
			break;
		}
		return ret;
	}
	
	public int setPDF417Disable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setPDF417Disable();
			break;
		}
		return ret;
	}

	public boolean isDataMatrixEnable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.isDataMatrixEnable();
			break;
		}
		return ret;
	}
	
	public int setDataMatrixEnable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setDataMatrixEnable();
			break;
		}
		return ret;
	}
	
	public int setDataMatrixDisable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setDataMatrixDisable();
			break;
		}
		return ret;
	}
	
	public boolean isQRCodeEnable() {
		boolean ret = false;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.isQRCodeEnable();
			break;
		}
		return ret;
	}
	
	public int setQRCodeEnable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setQRCodeEnable();
			break;
		}
		return ret;
	}
	
	public int setQRCodeDisable() {
		int ret = -1;
		switch(mScannerModel){
	   	case SCANNER_EM3900:
			ret = mEM3900Device.setQRCodeDisable();
			break;
		}
		return ret;
	}
	
    /**
     * Translates the device's raw value into a SCANNER_TRIGGER_MODE_* constant. For example
     * setTriggerModeContinuous on EM3900 writes 2, which parse2DTriggerMode maps back to
     * CONTINUOUS (3). Other models get UNKNOWN (-1).
     */
    public int getTriggerMode() {
    	int ret = SCANNER_TRIGGER_MODE_UNKNOWN;
    	switch(mScannerModel){
    	case SCANNER_SE955:
    		ret = parse1DTriggerMode(mSE955Device.getTriggerMode());
    		break;
       	case SCANNER_UE966:
			ret = parse1DTriggerMode(mUE966Device.getTriggerMode());
			break;
       	case SCANNER_EM3900:
			ret = parse2DTriggerMode(mEM3900Device.getTriggerMode());
			break;
    	}
    	return ret;
    }
    
    // Maps a 1D scanner trigger mode value to SCANNER_TRIGGER_MODE_*
    private int parse1DTriggerMode(int triggermode) {
    	
		// Raw values 1, 3, 5 and 6 and anything above 8 map to UNKNOWN, and no 1D value maps to
		// INDUCTION.
		int ret = SCANNER_TRIGGER_MODE_UNKNOWN;
		switch (triggermode) {
		case 0:
			ret = SCANNER_TRIGGER_MODE_LEVEL;
			break;
		case 2:
			ret = SCANNER_TRIGGER_MODE_PULSE;
			break;
		case 4:
			ret = SCANNER_TRIGGER_MODE_CONTINUOUS;
			break;
		case 7:
			ret = SCANNER_TRIGGER_MODE_BLINKING;
			break;
		case 8:
			ret = SCANNER_TRIGGER_MODE_HOST;
			break;
		default:
			ret = SCANNER_TRIGGER_MODE_UNKNOWN;
			break;
		}
		return ret;
    }
    
    // Maps an EM3900 trigger mode value to SCANNER_TRIGGER_MODE_*
    private int parse2DTriggerMode(int triggermode) {
    	
		// EM3900 has no raw value for LEVEL or BLINKING, and values outside 0 to 3 map to UNKNOWN.
		int ret = SCANNER_TRIGGER_MODE_UNKNOWN;
		switch (triggermode) {
		case 0:
			ret = SCANNER_TRIGGER_MODE_PULSE;
			break;
		case 1:
			ret = SCANNER_TRIGGER_MODE_HOST;
			break;
		case 2:
			ret = SCANNER_TRIGGER_MODE_CONTINUOUS;
			break;
		case 3:
			ret = SCANNER_TRIGGER_MODE_INDUCTION;
			break;
		default:
			ret = SCANNER_TRIGGER_MODE_UNKNOWN;
			break;
		}
		return ret;
    }
    
    /**
     * Writes the raw pulse value, 2 for the 1D modules and 0 for EM3900, matching the parsers
     * above; other models return -1.
     */
    public int setTriggerModePulse() {
    	int ret = -1;
    	switch(mScannerModel){
    	case SCANNER_SE955:
    		ret = mSE955Device.setTriggerMode(2);
    		break;
       	case SCANNER_UE966:
			ret = mUE966Device.setTriggerMode(2);
			break;
       	case SCANNER_EM3900:
			ret = mEM3900Device.setTriggerMode(0);
			break;
    	}
    	return ret;
    }

    /**
     * Only the 1D modules have a level mode, raw value 0, so EM3900 returns -1 here.
     */
    public int setTriggerModeLevel() {
    	int ret = -1;
    	switch(mScannerModel){
    	case SCANNER_SE955:
    		ret = mSE955Device.setTriggerMode(0);
    		break;
       	case SCANNER_UE966:
			ret = mUE966Device.setTriggerMode(0);
			break;
    	}
    	return ret;
    }
    
    /**
     * The raw continuous value is 4 on the 1D modules and 2 on EM3900.
     */
    public int setTriggerModeContinuous() {
    	int ret = -1;
    	switch(mScannerModel){
    	case SCANNER_SE955:
    		ret = mSE955Device.setTriggerMode(4);
    		break;
       	case SCANNER_UE966:
			ret = mUE966Device.setTriggerMode(4);
			break;
       	case SCANNER_EM3900:
			ret = mEM3900Device.setTriggerMode(2);
			break;
    	}
    	return ret;
    }
    
	/**
	 * Induction exists only on EM3900 as raw value 3; no setter here writes BLINKING or HOST,
	 * which getTriggerMode can still report.
	 */
	public int setTriggerModeInduction() {
    	int ret = -1;
    	switch(mScannerModel){
       	case SCANNER_EM3900:
			ret = mEM3900Device.setTriggerMode(3);
			break;
    	}
    	return ret;
    }
}
