package com.cydaza.scan.dev;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Contract for a scan engine. Each open, close, sleep and wake-up has an onPrepare hook and a
 * completion hook. In TtyScanDev, the prepare hooks for close and sleep stop the worker threads,
 * and onWakedUp() restarts reading. int results from BaseScanDev are -1 when unsupported, and
 * TtyScanDev reports a successful scan with status 0. getSupportedBarcodeTypeList() and
 * getSymbologyParamsXmlList() may return null. readBarcode() and getBarcodeType() clear their
 * value in BaseScanDev, so each result can be read once. In TtyScanDev, onScanComplete() is called
 * from a background read thread, not the thread that called startScan(), so listeners must not
 * assume the caller's thread.
 */
public interface ScanDevInterface {

    /**
     * Callback interface for scan device creation.
     */
    interface OnDeviceCreateListener {
        /**
         * Receives the created device once creation succeeds.
         */
        void onDeviceCreateSuccess(ScanDevInterface dev);
    }

    /**
     * Callback interface for scan events.
     */
    interface OnScanListener {
        /**
         * Ready to scan exit.
         */
        void onScanStartReady();

        /**
         * Scan completed. This method would be triggered
         * when scan completed, which may return the barcode raw bytes, the
         * original barcode raw bytes may be null.
         *
         * @param status      The param which report the scan is
         *                    SUCCESS or FAILURE.
         * @param barcodeType The barcode symnolgy type, such as QR code,
         *                    Code128, UPC-A, UPC-E, Code93.
         * @param barcode     The barcode data string.
         * @param byteData    The original barcode raw bytes.
         */
        void onScanComplete(int status, int barcodeType, String barcode, byte[] byteData);

        /**
         * Scan completed. This method would be triggered
         * when scan completed, which may not return the barcode raw bytes.
         *
         * @param status      The param which report the scan is
         *                    SUCCESS or FAILURE.
         * @param barcodeType The barcode symnolgy type, such as QR code,
         *                    Code128, UPC-A, UPC-E, Code93.
         * @param barcode     The barcode data string.
         */
        void onScanComplete(int status, int barcodeType, String barcode);

        /**
         * Parameter setting complete.
         *
         * @param status  The status of the result, SUCCESS or FAILURE.
         * @param msgType The parameter message type.
         */
        void onParamSetComplete(int status, int msgType);

        /**
         * The scanner has be reset.
         *
         * @param status The scanner status.
         */
        void onScannerReset(int status);
    }

    /**
     * Prepare to open the scan device.
     */
    void onPrepareOpen();

    /**
     * Has been opened.
     */
    void onOpened();

    /**
     * Prepare to close the scan device.
     */
    void onPrepareClose();

    /**
     * Has been closed.
     */
    void onClosed();

    /**
     * Prepare to sleep the scan device.
     */
    void onPrepareSleep();

    /**
     * Has been sleep.
     */
    void onSlept();

    /**
     * Prepare to wakeup the scan device.
     */
    void onPrepareWakeUp();

    /**
     * Has been wakeup.
     */
    void onWakedUp();

    /**
     * Open the scan device.
     *
     * @return True: Open success.
     */
    boolean open();

    /**
     * Close the scan device.
     *
     * @return True: Close success.
     */
    boolean close();

    /**
     * Sleep the scan device.
     */
    void sleep();

    /**
     * wakeup the scan device.
     */
    void wakeUp();

    /**
     * Check if the scan device has been opened.
     *
     * @return True: the scan device has been opened.
     */
    boolean isOpened();

    /**
     * Start to scan.
     */
    void startScan();

    /**
     * Stop the scan process.
     */
    void stopScan();

    /**
     * Get the barcode data string, when the onScanComplete
     * was called.
     *
     * @return The barcode data string.
     */
    String readBarcode();

    /**
     * Get the barcode type, when the onScanComplete
     * was called.
     *
     * @return The barcode symnolgy type, such as QR code,
     * Code128, UPC-A, UPC-E, Code93.
     */
    int getBarcodeType();

    /**
     * Check the symnolgy type for barcode, which is enabled.
     *
     * @param type The symnolgy type.
     * @return True: the symnolgy type is enabled.
     */
    boolean isBarcodeTypeEnabled(int type);

    /**
     * Set the state of the symnolgy type for barcode.
     *
     * @param type  The symnolgy type value.
     * @param state The state of the symnolgy type,
     *              such as true or false.
     * @return The set result, SUCCESS or FAILURE.
     */
    int enableBarcodeType(int type, boolean state);

    /**
     * Get all the symnolgy type which are supported by scan device.
     *
     * @return The supported symnolgy type list.
     */
    int[] getSupportedBarcodeTypeList();

    /**
     * Update the scanner parameter.
     *
     * @param cmd   The command string for param update.
     * @param value The value string for param update.
     * @param flag  The flag status for param update.
     */
    void updateScannerParam(String cmd, String value, boolean flag);

    /**
     * Set the value for the parameter.
     *
     * @param paramCode The param code.
     * @param value     The value for the param code.
     * @return The set result, SUCCESS or FAILURE.
     */
    int setSingleParameter(int paramCode, int value);

    /**
     * Set the value for the param string.
     *
     * @param paramCode The param code.
     * @param value     The value for the param code.
     * @return The set result, SUCCESS or FAILURE.
     */
    int setSingleStringParameter(int paramCode, String value);


    /**
     * Set the value for the param string.
     *
     * @param paramCode1 The param code for first.
     * @param paramCode2 The param code for second.
     * @param value      The value for param.
     * @return The set result, SUCCESS or FAILURE.
     */
    int setDoubleStringParameter(int paramCode1, int paramCode2, String value);

    /**
     * Send the serial port command.
     *
     * @param cmd the serial port command
     * @return The set result, SUCCESS or FAILURE.
     */
    int sendSerialCommand(String cmd);

    /**
     * Set the value for the display and code param.
     *
     * @param paramCode1 The display param code.
     * @param paramCode2 The code param code.
     * @param value      The value for the param code.
     * @return The set result, SUCCESS or FAILURE.
     */
    int setDoubleParameter(int paramCode1, int paramCode2, int value);

    /**
     * Get the scan module manufacturer model. 
     *
     * @return The scan module manufacturer model.
     */
    int getScannerModel();

    /**
     * Get the serial number of the scan module.
     *
     * @return The serial number string.
     */
    String getScannerSerialNumber();

    /**
     * Close the tty device for scan.
     */
    void closeTtyDevice();

    /**
     * Set the callback for scan.
     *
     * @param listener The callback for scan.
     */
    void setOnScanListener(OnScanListener listener);

    /**
     * The delay time for start to scan.
     *
     * @return The delay time for start scan.
     */
    int getDelayStartDecodeTime();

    /**
     * Get the scan engine xml marking.
     *
     * @return The xml marking string.
     */
    String getXmlMarking();

    /**
     * Get the symbology xml parameter list.
     * <p/>
     * Some symbology need multi params, so make this as an array.
     *
     * @return A string array of the symbology parameter names.
     */
    String[] getSymbologyParamsXmlList();

    /**
     * Send factory reset command to scan module.
     */
    void sendFactoryResetCmd();

    /**
     * Get default max wait time for other process access camera, (Unit: ms)
     * <p/>
     * Override this method if different from the default value
     * {@link BaseScanDev#SYNC_CAMERA_DEFAULT_WAIT_MAX_TIME}.
     *
     * @return The default max wait time in ms.
     */
    long getSyncCameraDefaultWaitMaxTimeMs();

    /**
     * Get default interval for checking if camera is available, (Unit: ms)
     * <p/>
     * Override this method if different from the default value
     * {@link BaseScanDev#SYNC_CAMERA_DEFAULT_WAIT_INTERVAL}.
     *
     * @return The default interval for checking if camera is available in ms.
     */
    long getSyncCameraDefaultWaitIntervalMs();

    /**
     * Get scanner battery percent threshold warning.
     * <p/>
     * There are two threshold, fatal and warning.
     * <p/>
     * Override this method if different from the default value
     * {@link BaseScanDev#DEFAULT_BATTERY_PERCENT_THRESHOLD_WARNING}.
     *
     * @return battery percent threshold warning.
     */
    int getBatteryPercentThresholdWarning();

    /**
     * Get scanner battery percent threshold fatal.
     * <p/>
     * There are two threshold, fatal and warning.
     * <p/>
     * Override this method if different from the default value
     * {@link BaseScanDev#DEFAULT_BATTERY_PERCENT_THRESHOLD_FATAL}.
     *
     * @return battery percent threshold fatal.
     */
    int getBatteryPercentThresholdFatal();
    
    /**
     * Print out the device status.
     * Override this method if you want to add more information.
     * @param fd           The raw file descriptor that the dump is being sent to.
     * @param ps    The print writer to use for output.
     * @param args The command-line arguments to dump.
     */
    void dump(FileDescriptor fd, PrintWriter ps, String[] args);
}
