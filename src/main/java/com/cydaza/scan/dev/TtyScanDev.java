package com.cydaza.scan.dev;

import android.content.Context;
import android.text.TextUtils;

import com.cydaza.OdmUtil;
import com.cydaza.misc.MiscDevice;
import com.cydaza.scan.Log;
import com.cydaza.scan.ScanConstants;
import com.cydaza.tty.TtyDevice;

/**
 * This class is the base class of tty scan engine device, which
 * handles tty device read and write. It read barcode data by reading from
 * the ttyName. It reads barcode data from reading thread. So device doesn't
 * need to override {@link ScanDevInterface#startScan()}.
 * <p>
 * Device need to implement hardware trigger by override some methods as listed:
 * <p/>
 * doHwTriggerDown(), to start hardware trigger scan.
 * doHwTriggerUp(), to stop hardware triggerscan.
 * <p/>
 * Device must implement following methods to read barcode data:
 * <p/>
 * getBarcodeData(), to get the barcode data.
 * getBarcodeRawByte(), to get the barcode raw bytes data.
 * getMaxPacketLength(), to get the max packet length of read data.
 * <p/>
 * Device may use additional thread to write command to configure engine's
 * feature, use {@link #startWriteCmdThread} and {@link #stopWriteCmdThread()}.
 * <p/>
 */
public abstract class TtyScanDev extends BaseScanDev {
    private static final String TAG = "TtyScanDev";

    /**
     * The device tty.
     */
    protected TtyDevice mTtyDev;

    protected MiscDevice mMiscDevice;
    
    /** Additional thread which may be used to write command to rom, such as use to configure hw */
    private WriteCmdToRomThread mWriteCmdThread;
    
    /** Thread to read barcode data */
    private ReadThread mReadThread;

    /**
     * Constructor.
     *
     * @param context Application context.
     * @param ttyName  The ttyName. The ttyName use by the engine.
     */
    protected TtyScanDev(Context context, String ttyName) {
        super(context);
        mTtyDev = new TtyDevice(ttyName);
    }

    @Override
    public void onPrepareClose() {
        // Both stops only set a flag and interrupt, without joining. A read or write already in
        // progress may still finish after this returns.
        stopWriteCmdThread();
        stopReadThread();
    }
    
    @Override
    public void onPrepareSleep() {
        stopWriteCmdThread();
        stopReadThread();
    }

    @Override
    public void onSlept() {
        
    }
    
    @Override
    public void onPrepareWakeUp() {
        
    }

    @Override
    public void onWakedUp() {
        // Reading resumes here because onPrepareSleep() stopped it. The write-command thread is
        // not restarted.
        startReadThread();
    }

    /**
     * Start to scan.
     */
    @Override
    public void startScan() {
        // Order matters. The listener hears "ready" first. Config writes then stop so they do not
        // share the tty with the trigger commands. Reading starts before the trigger so no data is
        // missed. Finally up, pause, down gives the engine a fresh press.
        Log.d(TAG, "Start Scan .");
        // notify user
        notifyScanStartReady();

        // stop write additional cmd to rom if necessary
        stopWriteCmdThread();
        
        // start read barcode data
        startReadThread();
        
        // Start trigger scan.
        doHwTriggerUp();
        // Pause between release and press, 15 ms by default.
        OdmUtil.delayms(getHwTriggerTimeInterval());
        doHwTriggerDown();
    }

    /**
     * Stop to scan.
     */
    @Override
    public void stopScan() {
        // Only releases the trigger. The read thread keeps running, so data that arrives late is
        // still reported.
        doHwTriggerUp();
    }

    @Override
    public int setSingleParameter(int paramCode, int value) {
        return -1;
    }

    @Override
    public int setDoubleParameter(int paramCode1, int paramCode2, int value){
        return -1;
    }

    @Override
    public int sendSerialCommand(String cmd) {
        return -1;
    }

    /**
     * Get hw trigger time interval (Unit: ms)
     * 
     * @return hw trigger time interval in ms
     */
    protected int getHwTriggerTimeInterval() {
        // Default release-to-press gap in ms. Override it if the engine needs a longer edge.
        return 15;
    }

    /**
     * Read data for the scan, this would be called by read thread.
     * 
     * @param readBuf A byte array to receive the data from device.
     * @param offset The start read position. If don't know, set it to 0.
     * @param bufLen the max read byte size.
     * @return The effective length of the data.
     */
    protected int deviceRead(byte[] readBuf, int offset, int bufLen) {
        return mTtyDev.ttyRead(readBuf, offset, bufLen);
    }

    /**
     * Write data to the device to configure engine's feature.
     * 
     * @param data          Data buffer byte array pointer
     * @param offset        The start send position. If don't know, set it to 0.
     * @param dataLen       Data length to send.
     * @return              The bytes which have been sent.
     * 
     */
    protected int deviceWrite(byte[] data, int offset, int dataLen) {
        return mTtyDev.ttyWrite(data, offset, dataLen);
    }

    /**
     * Implement this for verify barcodeData.
     * <p/>
     * Device should implement this, so that we could filter some garbage.
     * 
     * @return True, it consider barcodeData is valid, will notify user.
     */
    protected boolean verifyBarcodeData() {
        // A null or empty string is rejected. Any other string is accepted unless a subclass
        // filters more.
        return !TextUtils.isEmpty(mBarcodeData);
    }
    
    /**
     * Clean cache for read device.
     */
    protected void cleanReadCache() {
        int readRet = 0;
        // Drains stale bytes. The loop continues only while a read fills the whole buffer and
        // stops at the first short or failed read. With a 256-byte packet, reads of 256, 256 and
        // 40 discard 552 bytes in three reads.
        byte[] readBuf = new byte[getMaxPacketLength()];

        do {
            readRet = deviceRead(readBuf, 0, readBuf.length);
            if (0 < readRet) {
                // found some data, skip it
                Log.d(TAG, "skip read cache data, length: " + readRet);
            }
        } while (readRet == readBuf.length);
    }
    
    /**
     * Implement this to do hw trigger scan down.
     * <p/>
     * Device should implement this.Start to scan by sending a command to scan engine.
     */
    protected abstract void doHwTriggerDown();
    
    /**
     * Implement this to do hw trigger scan up.
     * <p/>
     * Device should implement this.Stop to scan by sending a command to scan engine.
     */
    protected abstract void doHwTriggerUp();
    
    /**
     * Get scan data from device, Implement this for read data from device.
     * <p/>
     * Device should implement this to return barcode data.
     * 
     * @param readBuf       Byte array for read data from device.
     * @param readLen       The length of the byte array.
     * 
     * @return The data of the barcode.
     */
    protected abstract String getBarcodeData(byte[] readBuf, int readLen);

    /**
     * Get the raw byte form of the barcode data.
     * <p/>
     * Device should implement this to return barcode data.
     * 
     * @param readBuf       Byte array for read data from device.
     * @param readLen       The length of the byte array.
     * @return The raw bytes of the barcode.
     */
    protected abstract byte[] getBarcodeRawByte(byte[] readBuf, int readLen);

    /**
     * Get max barcode packet length.
     * <p/>
     * Device should implement this to return packet length.
     * 
     * @return the max packet length.
     */
    protected abstract int getMaxPacketLength();
    
    /**
     * Write command to rom if need.
     * <p/>
     * Device may implement this to write command to scaner engine rom.
     */
    protected abstract void writeCmdToRom();
    
    /**
     * Start write command to scan engine rom background.
     * <p/>
     * Device may use this to write command to scaner engine rom which will not be blocked.
     */
    protected void startWriteCmdThread() {        
        // start thread if need
        if (!isWriteCmdThreadAlive()) {
            // A new Thread object each time, since a terminated thread cannot be started again.
            mWriteCmdThread = new WriteCmdToRomThread();
            mWriteCmdThread.start();
        }
    }
    
    /**
     * Check if writeCmd thread is alive.
     * 
     * @return True, means writeCmd thread is running, else not running.
     */
    protected boolean isWriteCmdThreadAlive() {
        if (mWriteCmdThread == null) {
            return false;
        }
        
        // Only TERMINATED counts as dead. A thread created but not yet started counts as alive.
        Thread.State state = mWriteCmdThread.getState();
        Log.d(TAG, "isWriteCmdThreadAlive state = " + state);

        if (state == Thread.State.TERMINATED) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Stop write command thread if started.
     */
    protected void stopWriteCmdThread() {
        if (mWriteCmdThread != null) {
            // The field is cleared at once, so startWriteCmdThread() may create a new thread while
            // the old one finishes its current writeCmdToRom().
            mWriteCmdThread.stopRunning();
            mWriteCmdThread.interrupt();
            mWriteCmdThread = null;
        }        
    }
    
    /**
     * Write command thread.
     */
    private class WriteCmdToRomThread extends Thread {
        private volatile boolean mStopRunning = false;

        public void stopRunning() {
            mStopRunning = true;
        }

        @Override
        public void run() {
            // writeCmdToRom() is called repeatedly, 200 ms apart, until stopped. Implementations
            // must tolerate repeated calls.
            while (!mStopRunning) {
                writeCmdToRom();
                // delay next WriteCmd Time
                if (!mStopRunning) {
                    OdmUtil.delayms(200);
                }
            }
        }
    }
    
    /**
     * Start read thread if it is not running.
     */
    protected void startReadThread() {
        
        // start thread if need
        if (!isReadThreadAlive()) {
            Log.d(TAG, "ReadThread started .");

            // New thread per start, as with the write thread.
            mReadThread = new ReadThread();
            mReadThread.start();
        }
    }

    /**
     * Check if read thread is alive.
     * 
     * @return True, means read thread is running, else not running.
     */
    protected boolean isReadThreadAlive() {
        if (mReadThread == null) {
            return false;
        }
        
        Thread.State state = mReadThread.getState();
        Log.d(TAG, "isReadThreadAlive state = " + state);

        if (state == Thread.State.TERMINATED) {
            return false;
        }

        return true;
    }
    
    /**
     * Stop read thread.
     */
    protected void stopReadThread() {
        if (mReadThread != null) {
            Log.d(TAG, "ReadThread stoped .");

            // Same non-joining stop as stopWriteCmdThread(). The old thread may still deliver one
            // result after this.
            mReadThread.stopRunning();
            mReadThread.interrupt();
            mReadThread = null;
        }
    }    
    
    /**
     * Read thread for read data from device tty.
     * <p/>
     */
    private class ReadThread extends Thread {
        private volatile boolean mStopRunning = false;

        /**
         * Constructor.
         * <p/>
         */
        public ReadThread() {
        }

        /**
         * Mark thread to stop read data.
         */
        public void stopRunning() {
            mStopRunning = true;
        }

        @Override
        public void run() {
            int readRet = 0;
            // The buffer is sized once per thread, so each read returns at most
            // getMaxPacketLength() bytes. Stale data is drained first so it is not reported as a
            // new scan.
            byte[] readBuf = new byte[getMaxPacketLength()];

            // clean cache data before read it
            cleanReadCache();

            // The loop ends when stopped or when the device reports closed.
            while ((!mStopRunning) && isOpened()) {
                try {
                    // get barcode data
                    readRet = deviceRead(readBuf, 0, readBuf.length);
                    // mBarcodeData is overwritten even if verification then fails, so
                    // readBarcode() may return data that was never reported.
                    if (0 < readRet) {
                        // get data, set it to barcode buf data
                        mBarcodeData = getBarcodeData(readBuf, readRet);
                        Log.d(TAG, "notifyScanComplete ReadThread getBarcodeData ="+ mBarcodeData);
                        if (verifyBarcodeData()) {
                            // Status is 0 here. The type is whatever mBarcodeType holds, since
                            // this loop never sets it.
                            byte[] barcodeRawByte = getBarcodeRawByte(readBuf, readRet);
                            // notify user
                            notifyScanComplete(ScanConstants.DECODE_STATUS_SUCCESS, mBarcodeType, mBarcodeData, barcodeRawByte);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from parsing or reading are logged and the loop continues, so one
                    // bad packet does not end reading.
                    Log.d(TAG, "ReadThread running exception : " + e);
                }

                // delay for next read
                if (!mStopRunning) {
                    // 20 ms between reads, skipped once stop is requested so the thread exits
                    // promptly.
                    OdmUtil.delayms(20);
                }
            }

            Log.d(TAG, "ReadThread running finished .");
        }
    }
}
