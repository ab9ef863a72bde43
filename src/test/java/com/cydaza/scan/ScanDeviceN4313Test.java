/*
 * Drives ScanDevice against a simulated N4313 serial engine on /dev/ttyHSL1. setUp builds the
 * engine before the ScanDevice, so the port already exists when the device opens it. Each test
 * selects the engine through the persisted scan-type property, opens the device, and then checks
 * reads, trigger timing, timeouts written into the engine's menu, and parameter commands. tearDown
 * closes the device before the engine and clears the shown barcode. It also restores the scan-type
 * and N4313 baud properties, so the next test starts from the defaults.
 */
package com.cydaza.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemProperties;

import com.cydaza.misc.MiscDevice;
import com.cydaza.n4313.N4313Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import board.N4313Engine;
import board.Scene;

@RunWith(RobolectricTestRunner.class)
public class ScanDeviceN4313Test {
    private N4313Engine mEngine;
    private ScanDevice mScan;

    @Before
    public void setUp() throws Exception {
        mEngine = new N4313Engine("/dev/ttyHSL1");
        Context context = RuntimeEnvironment.getApplication();
        // Set before the ScanDevice constructor runs, because the constructor is handed this
        // context.
        context.getApplicationInfo().targetSdkVersion = 23;
        mScan = new ScanDevice(context);
    }

    @After
    public void tearDown() throws Exception {
        mScan.close();
        mEngine.close();
        Scene.clear();
        SystemProperties.set(ScanDevice.PERSIST_SCAN_TYPE, "DEF_SCAN");
        SystemProperties.set("persist.data.scan.n4313", "9600");
    }

    /**
     * Polls up to 100 times at 20 ms intervals, about 2 s in all. A null from readBarcode only
     * means nothing is ready yet, so null is returned only after every attempt has come back
     * empty.
     */
    private String awaitBarcode() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            String code = mScan.readBarcode();
            if (code != null) {
                return code;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Persisting "1D_N4313" lets open() take the N4313 path directly, with no probe beforehand.
     */
    private void open() {
        SystemProperties.set(ScanDevice.PERSIST_SCAN_TYPE, "1D_N4313");
        assertTrue(mScan.open());
    }

    @Test
    public void checkScanTypeFindsTheEngineAsNamedAndAmongAll() {
        // A probe restricted to the N4313 mask persists the found type. The property is then reset
        // and a fresh ScanDevice runs the unrestricted probe, which must find the same engine and
        // report it as the model.
        mScan.checkScanType(ScanDevice.SCANNER_N4313);
        assertEquals("1D_N4313", SystemProperties.get(ScanDevice.PERSIST_SCAN_TYPE));
        SystemProperties.set(ScanDevice.PERSIST_SCAN_TYPE, "DEF_SCAN");
        mScan = new ScanDevice(RuntimeEnvironment.getApplication());
        mScan.checkScanType();
        assertEquals("1D_N4313", SystemProperties.get(ScanDevice.PERSIST_SCAN_TYPE));
        assertEquals(ScanDevice.SCANNER_N4313, mScan.getScannerModel());
    }

    @Test
    public void openReadsTheBarcodeOnTrigger() throws Exception {
        open();
        Scene.show("V10-4313");
        mScan.startDecode();
        assertEquals("V10-4313", awaitBarcode());
        // The raw bytes keep the engine's CR LF terminator, which the string from readBarcode does
        // not have.
        assertEquals("V10-4313\r\n", new String(mScan.getBarcodeByte()));
        assertTrue(mScan.close());
        // Pin 0xA3 reads 0 after close, so close drives that misc pin low.
        assertEquals(0, MiscDevice.getPinState("/dev/SE955_MISC", 0xA3, 1));
    }

    @Test
    public void startDecodeDropsAPulseWithin80ms() throws Exception {
        open();
        Scene.show("ONCE");
        // The second trigger comes within 80 ms of the first; after 200 ms exactly one read of
        // "ONCE" is expected.
        mScan.startDecode();
        mScan.startDecode();
        Thread.sleep(200);
        assertEquals("ONCE", mScan.readBarcode());
    }

    @Test
    public void stopDecodeInHoldModeWaitsOnceAfterWakeUp() throws Exception {
        open();
        // sleep drives the same pin low; wakeUp must run before hold mode is set and the trigger
        // is pressed.
        mScan.sleep();
        assertEquals(0, MiscDevice.getPinState("/dev/SE955_MISC", 0xA3, 1));
        mScan.wakeUp();
        mScan.setScanLongPressMode(1);
        Scene.show("HOLD");
        mScan.startDecode();
        long t = System.currentTimeMillis();
        // In hold mode, the first stopDecode after a wakeUp blocks for at least 200 ms, while pin
        // state 4 reads 1 and the barcode still arrives. The second stopDecode returns in under
        // 200 ms, so the wait happens only once per wake.
        mScan.stopDecode();
        assertTrue(System.currentTimeMillis() - t >= 200);
        assertEquals(1, MiscDevice.getPinState("/dev/SE955_MISC", 0xA3, 4));
        assertEquals("HOLD", awaitBarcode());
        t = System.currentTimeMillis();
        mScan.stopDecode();
        assertTrue(System.currentTimeMillis() - t < 200);
    }

    @Test
    public void setScanTimeOutInPressAndHoldModes() throws Exception {
        open();
        // The timeout is in 100 ms units, so 30 becomes "3000" in both AOSMRT and AOSMPT. In hold
        // mode, 50 gives AOSMRT "0000" and AOSMPT "5000".
        mScan.setScanTimeOut(30);
        assertEquals("3000", mEngine.menu.get("AOSMRT"));
        assertEquals("3000", mEngine.menu.get("AOSMPT"));
        mScan.setScanLongPressMode(1);
        mScan.setScanTimeOut(50);
        assertEquals("0000", mEngine.menu.get("AOSMRT"));
        assertEquals("5000", mEngine.menu.get("AOSMPT"));
        // Pending replies are drained first, then a raw query packet is sent; its reply must not
        // surface as a barcode.
        mScan.read(new byte[256]);
        mScan.write(N4313Util.getCmdPacket("AOSMPT?.".getBytes()));
        Thread.sleep(150);
        assertNull(mScan.readBarcode());
    }

    @Test
    public void n4313ParamsAndSerialNumber() throws Exception {
        open();
        // The permanent setter takes tag and value in one string, so "BEPBEP0" sets BEPBEP to "0".
        // The single setter takes them as separate byte arrays.
        assertEquals(0, mScan.setN4313ParamPermanent("BEPBEP0"));
        assertEquals("0", mEngine.menu.get("BEPBEP"));
        mScan.setN4313SingleParam("BEPBEP".getBytes(), "1".getBytes());
        assertEquals("1", mEngine.menu.get("BEPBEP"));
        assertNull(mScan.readBarcode()); // the reply's last '.'
        assertEquals(N4313Engine.SERIAL, mScan.getScannerSerialNum());
    }
}
