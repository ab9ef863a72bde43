/*
 * Runs ScanDevice with an N5600 imager, which is detected from the name written to the n5600 sysfs
 * 2d_exist_type file rather than by a serial probe. setUp writes that file, probes, opens the
 * device, and asserts the model. tearDown closes the device, clears the scene, deletes the file
 * and resets the persisted scan type. Each readBarcode here is called straight after startDecode,
 * with no polling loop, and either returns the decoded text or null once the scan timeout has
 * passed.
 */
package com.cydaza.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemProperties;

import board.Scene;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class ScanDeviceN5600Test {
    private static final File EXIST = new File("/sys/devices/virtual/misc/n5600/2d_exist_type");

    private ScanDevice mScan;

    @Before
    public void setUp() throws Exception {
        EXIST.getParentFile().mkdirs();
        // The trailing newline is written as part of the name, and the probe must still match it.
        try (FileWriter w = new FileWriter(EXIST)) {
            w.write("n5600\n");
        }
        Context context = RuntimeEnvironment.getApplication();
        context.getApplicationInfo().targetSdkVersion = 23;
        mScan = new ScanDevice(context);
        mScan.checkScanType();
        assertEquals(ScanDevice.SCANNER_N5600, mScan.getScannerModel());
        assertTrue(mScan.open());
        assertTrue(mScan.isOpened());
    }

    @After
    public void tearDown() {
        mScan.close();
        Scene.clear();
        EXIST.delete();
        SystemProperties.set(ScanDevice.PERSIST_SCAN_TYPE, "DEF_SCAN");
    }

    @Test
    public void decodesTheBarcodeInViewWithinTheTimeoutAndSleepsAndWakes() {
        mScan.setScanTimeOut(3); // 300 ms
        long start = System.currentTimeMillis();
        mScan.startDecode();
        // With nothing in view, the read ends as null after the 300 ms timeout; the 3 s bound
        // fails the test if that timeout was not applied.
        assertNull(mScan.readBarcode());
        assertTrue(System.currentTimeMillis() - start < 3000);

        Scene.show("N5600 42");
        mScan.startDecode();
        assertEquals("N5600 42", mScan.readBarcode());

        mScan.sleep();
        // While asleep the device reports not opened and a trigger yields null; after wakeUp the
        // same scene decodes again.
        assertFalse(mScan.isOpened());
        mScan.startDecode();
        assertNull(mScan.readBarcode());
        mScan.wakeUp();
        mScan.startDecode();
        assertEquals("N5600 42", mScan.readBarcode());

        assertTrue(mScan.close());
        assertFalse(mScan.isOpened());
    }

    @Test
    public void symbologySettingsLimitEan13ToFourteenCharacters() {
        mScan.setScanTimeOut(3);
        // After the symbology settings are applied, a 14-character EAN13 payload decodes, while a
        // 15-character one is rejected and the read ends as null.
        mScan.SetSymbologySettings();
        Scene.show("EAN13", "12345678901234".getBytes());
        mScan.startDecode();
        assertEquals("12345678901234", mScan.readBarcode());
        Scene.show("EAN13", "123456789012345".getBytes());
        mScan.startDecode();
        assertNull(mScan.readBarcode());
    }
}
