/*
 * Tests ScanDevice with the SE4500 and SE4750 imagers. The board names the engine through files
 * under the moto_sdl sysfs directory, which the probe reads for the type, serial number and model
 * number. Decode results are polled from the test thread. idle() advances the main looper so that
 * the delayed return to idle, posted by the decode callback, runs before the next trigger.
 * tearDown closes the device, clears the scene and deletes the sysfs files, so no test sees
 * another's engine.
 */
package com.cydaza.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import board.Scene;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScanDeviceZebraTest {
    private static final File SDL = new File("/sys/devices/virtual/misc/moto_sdl");

    private ScanDevice mScan;

    @After
    public void tearDown() {
        if (mScan != null) {
            mScan.close();
        }
        Scene.clear();
        // listFiles gives null when the directory does not exist, so an empty array stands in for
        // it.
        for (File f : SDL.listFiles() == null ? new File[0] : SDL.listFiles()) {
            f.delete();
        }
    }

    private static void sysfs(String name, String text) throws Exception {
        SDL.mkdirs();
        // Files.write creates the file or truncates an existing one, so each call fully replaces
        // the earlier text.
        Files.write(new File(SDL, name).toPath(), text.getBytes(StandardCharsets.US_ASCII));
    }

    /** The board names the engine, then the app builds ScanDevice and probes as it does. */
    private ScanDevice probe(String type) throws Exception {
        sysfs("2d_exist_type", type + "\n");
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().targetSdkVersion = 23;
        mScan = new ScanDevice(app);
        mScan.checkScanType();
        return mScan;
    }

    private static String read(ScanDevice scan) throws InterruptedException {
        // Up to 150 polls at 20 ms, about 3 s, before giving up with null.
        for (int i = 0; i < 150; i++) {
            String s = scan.readBarcode();
            if (s != null) {
                return s;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Runs SE4500Device's return to idle, posted 50 ms ahead by its decode callback. */
    private static void idle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Waits in 5 ms steps, at most 400 of them, until the next scheduled main-looper task is
        // due within 50 ms. It then advances the looper 60 ms so that task runs.
        for (int i = 0; i < 400
                && looper.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 50; i++) {
            Thread.sleep(5);
        }
        looper.idleFor(Duration.ofMillis(60));
    }

    @Test
    public void checkScanTypeFindsImagerAndItsNumbers() throws Exception {
        sysfs("serial_number", "S45-1\n");
        sysfs("model_number", "SE-4500-SR\n");
        ScanDevice scan = probe("se4500");
        assertEquals(ScanDevice.SCANNER_SE4500, scan.getScannerModel());
        // Serial and model numbers come back verbatim from sysfs, trailing newline included.
        assertEquals("S45-1\n", scan.getScannerSerialNum());
        assertEquals("SE-4500-SR\n", scan.getScannerModelNum());

        // The second probe reuses the same serial and model files; only the type name changes, and
        // the model follows it.
        scan = probe("se4750");
        assertEquals(ScanDevice.SCANNER_SE4750, scan.getScannerModel());
        assertEquals("S45-1\n", scan.getScannerSerialNum());
        assertEquals("SE-4500-SR\n", scan.getScannerModelNum());
    }

    @Test
    public void se4500DecodesWithTypeNameCodingFormatAndTimeout() throws Exception {
        ScanDevice scan = probe("se4500");
        assertTrue(scan.open());
        scan.setScanTimeOut(30);
        assertEquals(30, scan.getSE4500SingleParam(136));
        assertEquals(0, scan.setSE4500SingleParam(8, 1));
        assertEquals(1, scan.getSE4500SingleParam(8));
        // A setter for the other model returns -1, so the per-model parameter calls refuse to act
        // on a different engine.
        assertEquals(-1, scan.setSE4750SingleParam(8, 1));
        assertEquals(0, scan.setSE4500CodingFormat(ScanDevice.CODING_FORMAT_GBK));

        // The payload is GBK-encoded. With the GBK coding format, the text decodes back to the
        // same characters while getBarcodeByte keeps the original GBK bytes.
        byte[] gbk = "条码".getBytes("GBK");
        Scene.show("QR", gbk);
        scan.startDecode();
        assertEquals("条码", read(scan));
        assertArrayEquals(gbk, scan.getBarcodeByte());
        // The SE4500 reports the symbology name, whereas the SE4750 path returns null for the same
        // call.
        assertEquals("QR Code", scan.getCodeType());
        idle();
        assertEquals(0, scan.setSE4500SingleParam(900, 1));
        scan.startDecode();
        assertEquals("条码", read(scan));
        assertArrayEquals(gbk, scan.getBarcodeByte());
        assertTrue(scan.close());
        assertFalse(scan.isOpened());
        // Once closed, the parameter getters return -1.
        assertEquals(-1, scan.getSE4500SingleParam(136));
    }

    @Test
    public void triggerReleaseStopsDecodeOnlyInHoldMode() throws Exception {
        ScanDevice scan = probe("se4500");
        assertTrue(scan.open());
        // In press mode, releasing right after pressing does not cancel: a barcode shown
        // afterwards is still read.
        scan.startDecode();
        scan.stopDecode();
        Scene.show("CODE128", "PRESS".getBytes());
        assertEquals("PRESS", read(scan));
        idle();

        Scene.clear();
        // In hold mode, stopDecode cancels the scan, so a barcode shown 50 ms later is not read
        // within 100 ms. After idle(), a new trigger reads it.
        scan.setScanLongPressMode(1);
        scan.startDecode();
        scan.stopDecode();
        Thread.sleep(50);
        Scene.show("CODE128", "HOLD".getBytes());
        Thread.sleep(100);
        assertNull(scan.readBarcode());
        idle();
        scan.startDecode();
        assertEquals("HOLD", read(scan));
    }

    @Test
    public void se4500SleepsAndWakesUp() throws Exception {
        ScanDevice scan = probe("se4500");
        assertTrue(scan.open());
        // A trigger while asleep reads nothing; wakeUp reopens the device and decoding resumes.
        scan.sleep();
        assertFalse(scan.isOpened());
        Scene.show("CODE128", "ZZ".getBytes());
        scan.startDecode();
        Thread.sleep(100);
        assertNull(scan.readBarcode());
        scan.wakeUp();
        assertTrue(scan.isOpened());
        scan.startDecode();
        assertEquals("ZZ", read(scan));
    }

    @Test
    public void se4750DecodesWithItsParamsAndCodingFormat() throws Exception {
        ScanDevice scan = probe("se4750");
        assertTrue(scan.open());
        scan.setScanTimeOut(20);
        assertEquals(20, scan.getSE4750SingleParam(136));
        assertEquals(0, scan.setSE4750SingleParam(8, 1));
        assertEquals(1, scan.getSE4750SingleParam(8));
        assertEquals(-1, scan.getSE4500SingleParam(8));
        assertEquals(0, scan.setSE4750CodingFormat(ScanDevice.CODING_FORMAT_GBK));

        byte[] gbk = "条码".getBytes("GBK");
        Scene.show("PDF417", gbk);
        scan.startDecode();
        assertEquals("条码", read(scan));
        assertArrayEquals(gbk, scan.getBarcodeByte());
        assertNull(scan.getCodeType());
        assertEquals(0, scan.setSE4750SingleParam(900, 1));
        scan.startDecode();
        assertEquals("条码", read(scan));
        assertArrayEquals(gbk, scan.getBarcodeByte());
        assertTrue(scan.close());
        assertEquals(-1, scan.getSE4750SingleParam(136));
    }
}
