package com.cydaza.scan.dev;

import android.content.Context;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Default no-op scan device that subclasses extend. Lifecycle hooks do nothing, open() and close()
 * report failure, parameter setters return -1, and list getters return null. Override only what
 * the hardware supports.
 */
public class BaseScanDev implements ScanDevInterface {
    
    /**
     * Default max wait time for other process access camera.
     */
    public static final long SYNC_CAMERA_DEFAULT_WAIT_MAX_TIME = 3000; // 3s

    /**
     * Polling step for the camera wait. With the 3000 ms maximum, a wait polls at most 3000 / 10 =
     * 300 times.
     */
    public static final long SYNC_CAMERA_DEFAULT_WAIT_INTERVAL = 10;   // 10ms

    /**
     * Default delay time for start to decode.
     */
    public static final int DEFAULT_DELAY_START_DECODE_TIME = 500;

    /**
     * Default xml marking for scan engine.
     */
    public static final String DEFAULT_XML_MARKING = "default";
    
    /**
     * Application context.
     */
    protected Context mContext;
    
    /**
     * Barcode data read.
     */
    protected String mBarcodeData = null;
    
    /**
     * Barcode type.
     */
    protected int mBarcodeType = 0;
    
    /**
     * Event listener for scan callback.
     */
    protected OnScanListener mOnScanListener;

    /**
     * Scan data flag.
     */
    protected boolean mIsDecoding = false;

    /**
     * Battery percent threshold warning, default value -1.
     */
    public static final int DEFAULT_BATTERY_PERCENT_THRESHOLD_WARNING = -1;
    
    /**
     * Battery percent threshold fatal, default value -1.
     */
    public static final int DEFAULT_BATTERY_PERCENT_THRESHOLD_FATAL = -1;

    /**
     * Constructor.
     *
     * @param context Application context.
     */
    protected BaseScanDev(Context context) {
        mContext = context;
    }

    @Override
    public void onPrepareOpen() {

    }

    @Override
    public void onOpened() {

    }

    @Override
    public void onPrepareClose() {

    }

    @Override
    public void onClosed() {

    }

    @Override
    public void onPrepareSleep() {

    }

    @Override
    public void onSlept() {

    }

    @Override
    public void onPrepareWakeUp() {

    }

    @Override
    public void onWakedUp() {

    }


    @Override
    public boolean open() {
        // Reports failure until a subclass opens real hardware.
        return false;

    }

    @Override
    public boolean close() {
        return false;

    }

    @Override
    public void sleep() {

    }

    @Override
    public void wakeUp() {

    }

    @Override
    public boolean isOpened() {
        // TtyScanDev's read loop runs only while this returns true. With this default its read
        // thread ends right after draining the cache, so subclasses must override it.
        return false;
    }

    @Override
    public void startScan() {

    }

    @Override
    public void stopScan() {

    }

    @Override
    public String readBarcode() {
        // Read-once: the stored data is returned and cleared, so a second call returns null until
        // a new scan stores data.
        String barcodeData = mBarcodeData;
        mBarcodeData = null;
        return barcodeData;
    }

    @Override
    public int getBarcodeType() {
        // Read-once like readBarcode(): the type resets to 0 after each call.
        int barcodeType = mBarcodeType;
        mBarcodeType = 0;
        return barcodeType;
    }

    @Override
    public boolean isBarcodeTypeEnabled(int type) {
        return false;
    }

    @Override
    public int enableBarcodeType(int type, boolean enable) {
        // -1 here and in the other setters means the operation is not supported by this device.
        return -1;
    }

    @Override
    public int[] getSupportedBarcodeTypeList() {
        // Returns null rather than an empty array, so callers must check for null.
        return null;
    }

    @Override
    public void updateScannerParam(String key, String sValue, boolean bValue) {

    }

    @Override
    public int setSingleParameter(int paramCode, int value) {
        return -1;
    }

    @Override
    public int setSingleStringParameter(int paramCode, String value) {
        return -1;
    }

    @Override
    public int setDoubleStringParameter(int paramCode1, int paramCode2, String value) {
        return -1;
    }

    @Override
    public int sendSerialCommand(String cmd) {
        return -1;
    }

    @Override
    public int setDoubleParameter(int paramCode1, int paramCode2, int value) {
        return -1;
    }


    @Override
    public int getScannerModel() {
        return 0;
    }

    @Override
    public String getScannerSerialNumber() {
        // Returns an empty string, not null, when the serial number is unknown.
        return "";
    }

    @Override
    public void closeTtyDevice() {

    }

    @Override
    public void setOnScanListener(OnScanListener listener) {
        // Only one listener is kept. A later call replaces it, and null stops all notifications.
        mOnScanListener = listener;
    }

    @Override
    public int getDelayStartDecodeTime() {
        return DEFAULT_DELAY_START_DECODE_TIME;
    }

    @Override
    public String getXmlMarking() {
        return DEFAULT_XML_MARKING;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * This method should be overridden by the device.
     */
    @Override
    public String[] getSymbologyParamsXmlList() {
        return null;
    }

    @Override
    public void sendFactoryResetCmd() {

    }

    @Override
    public long getSyncCameraDefaultWaitIntervalMs() {
        return SYNC_CAMERA_DEFAULT_WAIT_INTERVAL;
    }

    @Override
    public long getSyncCameraDefaultWaitMaxTimeMs() {
        return SYNC_CAMERA_DEFAULT_WAIT_MAX_TIME;
    }

    @Override
    public int getBatteryPercentThresholdWarning() {
        return DEFAULT_BATTERY_PERCENT_THRESHOLD_WARNING;
    }

    @Override
    public int getBatteryPercentThresholdFatal() {
        return DEFAULT_BATTERY_PERCENT_THRESHOLD_FATAL;
    }

    /**
     * Notify the observer, set scanner parameter complete.
     *
     * @param status  The status of the completion is SUCCESS or FAILURE.
     * @param msgType The param message type.
     */
    protected void notifyParamSetComplete(int status, int msgType) {
        // With no listener set, every notify method drops the event silently.
        if (null != mOnScanListener) {
            mOnScanListener.onParamSetComplete(status, msgType);
        }
    }

    /**
     * Notify the observer, scanner reset.
     *
     * @param type The scanner status type.
     */
    protected void notifyScannerReset(int type) {
        if (null != mOnScanListener) {
            mOnScanListener.onScannerReset(type);
        }
    }

    /**
     * Notify the observer, ready to scan.
     */
    protected void notifyScanStartReady() {
        if (null != mOnScanListener) {
            mOnScanListener.onScanStartReady();
        }
    }

    /**
     * Notify the observer, scan completed.
     *
     * @param status      SUCCESS or FAILURE.
     * @param barcodeType The type of barcode decode.
     * @param barcode     Barcode data.
     * @param barcodeByte Barcode raw bytes data.
     */
    protected void notifyScanComplete(int status, int barcodeType, String barcode, byte[] barcodeByte) {
        if (null != mOnScanListener) {
            mOnScanListener.onScanComplete(status, barcodeType, barcode, barcodeByte);
        }
    }

    /**
     * Calls the three-argument callback, not the four-argument one with null bytes. Listeners must
     * handle both overloads.
     */
    protected void notifyScanComplete(int status, int barcodeType, String barcode) {
        if (null != mOnScanListener) {
            mOnScanListener.onScanComplete(status, barcodeType, barcode);
        }
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter ps, String[] args) {
        // Prints only a header. Subclasses append their own state after calling this.
        ps.println("  BaseScanDev:");
    }
}
