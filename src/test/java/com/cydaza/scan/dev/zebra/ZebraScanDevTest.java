/*
 * Robolectric tests that run the SE-series imager drivers end to end. Helpers write the sysfs
 * files the drivers read, the board Scene puts a barcode in view, and a Listener turns each
 * callback into a string in mEvents that the test thread polls. Reports arrive from the driver's
 * reader thread, but the end of each decode runs as a main-looper message. So scan() waits for the
 * result and then idle() runs that message before the next request. tearDown closes the open
 * device and clears the scene, property 19, the factory's static field and the sysfs files, so
 * tests don't affect each other.
 */
package com.cydaza.scan.dev.zebra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemProperties;

import board.Scene;

import com.cydaza.scan.dev.ScanDevFactory;
import com.cydaza.scan.dev.ScanDevInterface;
import com.zebra.adc.decoder.BarCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ZebraScanDevTest {
    /**
     * Directory under which sysfs() writes the files the drivers are expected to read, such as
     * 2d_exist_type, serial_number and model_number; tearDown deletes its files but leaves the
     * directory.
     */
    private static final File SDL = new File("/sys/devices/virtual/misc/moto_sdl");

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Every listener callback except onParamSetComplete lands here as a string ("ready", "status
     * type barcode", "reset status"); a blocking queue lets the test thread wait for callbacks
     * made on the driver's threads.
     */
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    /**
     * Raw bytes from the last four-argument onScanComplete; volatile because the callback thread
     * writes it and the test thread reads it.
     */
    private volatile byte[] mBytes;
    private Listener mListener = new Listener();
    private ScanDevInterface mDev;

    private class Listener implements ScanDevInterface.OnScanListener {
        public void onScanStartReady() {
            mEvents.add("ready");
        }

        public void onScanComplete(int status, int type, String barcode, byte[] bytes) {
            mBytes = bytes;
            mEvents.add(status + " " + type + " " + barcode);
        }

        public void onScanComplete(int status, int type, String barcode) {
            mEvents.add(status + " " + type + " " + barcode);
        }

        /**
         * Records nothing, so parameter acknowledgements never show up in mEvents; the assertNull
         * polls rely on that.
         */
        public void onParamSetComplete(int status, int msgType) {
        }

        public void onScannerReset(int status) {
            mEvents.add("reset " + status);
        }
    }

    @After
    public void tearDown() throws Exception {
        if (mDev != null) {
            mDev.close();
        }
        Scene.clear();
        // Property 19 is what overheatWarningScansAndFatalBlocks raises; putting it back to 0
        // keeps later tests from starting with that status.
        BarCodeReader.setNumProperty(19, 0);
        // Clears the factory's private static sSdi by reflection, so the next create() in any test
        // starts with it null.
        resetFactory();
        // listFiles() is null when the directory was never created, so the empty array skips the
        // loop; deleting the files keeps a type written by one test from being seen by the next.
        for (File f : SDL.listFiles() == null ? new File[0] : SDL.listFiles()) {
            f.delete();
        }
    }

    private static void sysfs(String name, String text) throws Exception {
        // Files.write does not create parent directories, so mkdirs must come first; the text is
        // written as given, trailing newline included.
        SDL.mkdirs();
        Files.write(new File(SDL, name).toPath(), text.getBytes(StandardCharsets.US_ASCII));
    }

    private static void resetFactory() throws Exception {
        Field f = ScanDevFactory.class.getDeclaredField("sSdi");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** ScanDevFactory.create, waiting until its probe thread has also saved the type. */
    private ScanDevInterface create() throws Exception {
        // The factory hands over its device through a callback, so a queue turns that into a
        // blocking wait.
        BlockingQueue<ScanDevInterface> created = new LinkedBlockingQueue<>();
        ScanDevFactory.create(mApp, created::add);
        // Null after 5 s if the callback never came, which makes the caller's assertions fail.
        ScanDevInterface dev = created.poll(5, TimeUnit.SECONDS);
        // The callback can come before the probe thread has saved the type; the test waits until
        // the latest wake lock is released and takes that as the end of the probe.
        while (ShadowPowerManager.getLatestWakeLock().isHeld()) {
            Thread.sleep(5);
        }
        return dev;
    }

    private <T extends ScanDevInterface> T open(T dev, String type) throws Exception {
        // Written first because the driver's open() depends on it: openCloseSleepAndWakeUp shows
        // open() returning false while 2d_exist_type names another imager.
        sysfs("2d_exist_type", type + "\n");
        // Set before open() so tearDown still closes the device when the assertTrue below fails.
        mDev = dev;
        dev.setOnScanListener(mListener);
        assertTrue(dev.open());
        return dev;
    }

    private String next() throws InterruptedException {
        // The 3 s limit makes a missing callback show up as a null in an assertion instead of
        // hanging the test.
        return mEvents.poll(3, TimeUnit.SECONDS);
    }

    /** Runs the driver's end-of-decode message, which the reader thread posts after its report. */
    private static void idle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // getNextScheduledTaskTime() is zero while the main looper has nothing scheduled, so this
        // waits up to 400 × 5 ms = 2 s for the driver to post its message, then idleFor runs it.
        for (int i = 0; i < 400 && looper.getNextScheduledTaskTime().isZero(); i++) {
            Thread.sleep(5);
        }
        looper.idleFor(Duration.ofMillis(20));
    }

    private String scan(String symbology, byte[] data) throws InterruptedException {
        // The scene must hold the barcode before startScan, and idle() runs last so this decode
        // has ended when the next scan starts; done is e.g. "0 3 AB" for CODE128 "AB".
        Scene.show(symbology, data);
        mDev.startScan();
        assertEquals("ready", next());
        String done = next();
        idle();
        return done;
    }

    @Test
    public void factoryCreatesEachImagerFromSysfsAndFromSavedType() throws Exception {
        String[] types = {"se2100", "se4500", "se4710", "se4720", "se4750"};
        Class<?>[] drivers = {SE2100ScanDev_V20.class, SE4500ScanDev_V20.class,
                SE4710ScanDev_V20.class, SE4720ScanDev_V20.class, SE4750ScanDev_V20.class};
        for (int i = 0; i < types.length; i++) {
            sysfs("2d_exist_type", types[i] + "\n");
            // With the saved type set to DEF_SCAN and sSdi null, the factory is expected to pick
            // the driver from sysfs and save "2D_" plus the upper-cased type, e.g. se4710 gives
            // 2D_SE4710.
            SystemProperties.set("persist.sys.scan.type", "DEF_SCAN");
            resetFactory();
            ScanDevInterface dev = create();
            assertEquals(drivers[i], dev.getClass());
            assertEquals(types[i], dev.getXmlMarking());
            assertEquals("2D_" + types[i].toUpperCase(), SystemProperties.get("persist.sys.scan.type"));

            // Only the factory is reset here, so the property saved by the first pass is in place;
            // the same driver class must come back.
            resetFactory();
            assertEquals(drivers[i], create().getClass());
        }
    }

    @Test
    public void openCloseSleepAndWakeUp() throws Exception {
        // se4500 does not match the SE2100 driver, so the first open() must fail; open() below
        // rewrites the file to se2100.
        sysfs("2d_exist_type", "se4500\n");
        SE2100ScanDev_V20 dev = new SE2100ScanDev_V20(mApp);
        assertFalse(dev.open());
        open(dev, "se2100");
        assertTrue(dev.isOpened());
        dev.sleep();
        assertFalse(dev.isOpened());
        // While asleep, startScan must give no event (the final poll checks mEvents is empty) and
        // a parameter write returns -1.
        dev.startScan();
        assertEquals(-1, dev.setSingleParameter(136, 5));
        dev.wakeUp();
        assertTrue(dev.isOpened());
        assertEquals("0 3 AB", scan("CODE128", "AB".getBytes()));
        assertTrue(dev.close());
        assertFalse(dev.isOpened());
        assertNull(mEvents.poll());
    }

    @Test
    public void scanTextFollowsCodingFormat() throws Exception {
        open(new SE4720ScanDev_V20(mApp), "se4720");
        byte[] gbk = "条码".getBytes("GBK");
        // QR is reported as type 28, and mBytes holds the raw bytes whatever the text encoding.
        assertEquals("0 28 AB12", scan("QR", "AB12".getBytes()));
        assertArrayEquals("AB12".getBytes(), mBytes);
        // With gbk set, the GBK bytes must decode to the same characters while mBytes stays the
        // GBK bytes unchanged.
        mDev.updateScannerParam("key_coding_format", "gbk", false);
        assertEquals("0 28 条码", scan("QR", gbk));
        assertArrayEquals(gbk, mBytes);
        // After utf8 and then big5, the test still expects the UTF-8 bytes of an EAN13 (type 11)
        // to come out as the same characters.
        mDev.updateScannerParam("key_coding_format", "utf8", false);
        mDev.updateScannerParam("key_coding_format", "big5", false);
        assertEquals("0 11 条码", scan("EAN13", "条码".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void timeoutAndStopScanReportFailure() throws Exception {
        open(new SE4710ScanDev_V20(mApp), "se4710");
        // With a timeout of "1" and nothing in view (tearDown cleared the scene), the scan is
        // expected to end after its ready event with status -1, type 0 and a null barcode.
        mDev.updateScannerParam("key_scan_timeout", "1", false);
        mDev.startScan();
        assertEquals("ready", next());
        assertEquals("-1 0 null", next());
        idle();

        mDev.updateScannerParam("key_scan_timeout", "50", false);
        mDev.startScan();
        assertEquals("ready", next());
        // Stopping a running scan reports status -2; the second stopScan, with no scan running,
        // must give no event within 50 ms.
        mDev.stopScan();
        assertEquals("-2 0 null", next());
        idle();
        mDev.stopScan();
        assertNull(mEvents.poll(50, TimeUnit.MILLISECONDS));
    }

    @Test
    public void multiPartResultIsUnpacked() throws Exception {
        SE4500ScanDev_V20 dev = open(new SE4500ScanDev_V20(mApp), "se4500");
        // Switch keys take their value from the third argument; the text is left empty.
        dev.updateScannerParam("key_multi_decode_mode", "", true);
        assertEquals("0 1 XY", scan("CODE39", "XY".getBytes()));
        assertArrayEquals("XY".getBytes(), mBytes);
        String qr = "Q".repeat(150);
        assertEquals("0 28 " + qr, scan("QR", qr.getBytes()));

        // onDecodeComplete is called directly with a hand-built packet and symbology code 153; the
        // test expects ABC as QR type 28, in both the text and mBytes.
        byte[] packet = {0x1c, 2, 0, 0x1c, 2, 'A', 'B', 0, 0x03, 1, 'C'};
        dev.onDecodeComplete(153, packet.length, packet, null);
        assertEquals("0 28 ABC", next());
        assertArrayEquals("ABC".getBytes(), mBytes);
    }

    @Test
    public void scanRequestWhileDecodingIsQueued() throws Exception {
        open(new SE4750ScanDev_V20(mApp), "se4750");
        mDev.updateScannerParam("key_scan_request_buffer_queue_mode", "", true);
        Scene.show("CODE128", "Q1".getBytes());
        mDev.startScan();
        assertEquals("ready", next());
        assertEquals("0 3 Q1", next());
        // This second request comes while the first decode's end message is still unrun. It must
        // stay silent until idle() runs that message; then it gives a new ready and result.
        mDev.startScan();
        assertNull(mEvents.poll());
        idle();
        assertEquals("ready", next());
        assertEquals("0 3 Q1", next());

        // A request made while the second decode is still pending, and left for more than 310 ms,
        // must give no event even after idle().
        mDev.startScan();
        Thread.sleep(310);
        idle();
        assertNull(mEvents.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void parametersReachTheReader() throws Exception {
        SE4710ScanDev_V20 dev = open(new SE4710ScanDev_V20(mApp), "se4710");
        // setSingleParameter returns 0 on success, and doGetParam reads the value back from the
        // reader.
        assertEquals(0, dev.setSingleParameter(8, 1));
        assertEquals(1, dev.doGetParam(8));
        assertEquals(0, dev.setSingleStringParameter(136, "7"));
        assertEquals(7, dev.doGetParam(136));
        // The strings "null" and "emptyString" are expected to store 99 and -1.
        dev.setSingleStringParameter(136, "null");
        assertEquals(99, dev.doGetParam(136));
        dev.setSingleStringParameter(136, "emptyString");
        assertEquals(-1, dev.doGetParam(136));

        // Each switch key maps to the reader parameter at the same index, e.g. key_full_read_mode
        // to 901; true stores 1 and false stores 0.
        String[] keys = {"key_multi_decode_mode", "key_full_read_mode", "key_scan_lcd", "key_scan_light"};
        int[] nums = {900, 901, 716, 298};
        for (int i = 0; i < keys.length; i++) {
            dev.updateScannerParam(keys[i], "", true);
            assertEquals(keys[i], 1, dev.doGetParam(nums[i]));
            dev.updateScannerParam(keys[i], "", false);
            assertEquals(keys[i], 0, dev.doGetParam(nums[i]));
        }
        dev.updateScannerParam("key_bar_codes_to_read", "4", false);
        assertEquals(4, dev.doGetParam(902));
        dev.updateScannerParam("key_scan_timeout", "12", false);
        assertEquals(12, dev.doGetParam(136));
        dev.updateScannerParam("key_scan_light_level", "8", false);
        assertEquals(8, dev.doGetParam(764));
        // 11 must be refused, leaving 8 in place, while -1 is expected to store 5.
        dev.updateScannerParam("key_scan_light_level", "11", false);
        assertEquals(8, dev.doGetParam(764));
        dev.updateScannerParam("key_scan_light_level", "-1", false);
        assertEquals(5, dev.doGetParam(764));
    }

    @Test
    public void lastDecodeImageIsSavedAsPng() throws Exception {
        SE4720ScanDev_V20 dev = open(new SE4720ScanDev_V20(mApp), "se4720");
        File png = new File(Environment.getExternalStorageDirectory(), "temp/temp.png");
        // Deleted first so a file left by an earlier run cannot satisfy the check.
        png.delete();
        dev.updateScannerParam("key_last_decode_image", "", true);
        assertEquals(1, dev.doGetParam(905));
        scan("CODE128", "IMG".getBytes());
        BufferedImage image = null;
        // Polls up to 100 × 20 ms = 2 s; ImageIO.read throws while the file is missing or
        // incomplete, so image stays null until a whole PNG reads.
        for (int i = 0; i < 100 && image == null; i++) {
            Thread.sleep(20);
            try {
                image = ImageIO.read(png);
            } catch (IOException partlyWritten) {
                // the saver thread is still writing it
            }
        }
        assertNotNull(image);
        dev.updateScannerParam("key_last_decode_image", "", false);
        assertEquals(0, dev.doGetParam(905));
    }

    @Test
    public void identityComesFromSysfs() throws Exception {
        SE4720ScanDev_V20 dev = open(new SE4720ScanDev_V20(mApp), "se4720");
        sysfs("serial_number", "S20-123\n");
        sysfs("model_number", "SE-4720-SR\n");
        // The sysfs text comes back unchanged, trailing newline included; getScannerModel gives 24
        // for this imager.
        assertEquals("S20-123\n", dev.getScannerSerialNumber());
        assertEquals("SE-4720-SR\n", dev.getScannerModelNum());
        assertEquals(24, dev.getScannerModel());
    }

    @Test
    public void overheatWarningScansAndFatalBlocks() throws Exception {
        open(new SE4750ScanDev_V20(mApp), "se4750");
        // With property 19 at 1, the driver must report reset 4 first and still complete the scan.
        BarCodeReader.setNumProperty(19, 1);
        Scene.show("CODE128", "HOT".getBytes());
        mDev.startScan();
        assertEquals("reset 4", next());
        assertEquals("ready", next());
        assertEquals("0 3 HOT", next());
        idle();

        // At 2 the driver reports reset 5 and the scan never starts: no ready and no result
        // follow.
        BarCodeReader.setNumProperty(19, 2);
        mDev.startScan();
        assertEquals("reset 5", next());
        assertNull(mEvents.poll(100, TimeUnit.MILLISECONDS));

        // a fatal status also carries the warning bit
        BarCodeReader.setNumProperty(19, 3);
        // mDev is the SE4750 driver, closed on the first pass and reopened on the last; open()
        // makes each device mDev, so tearDown closes the last one.
        ScanDevInterface[] devs = {new SE4710ScanDev_V20(mApp), new SE4720ScanDev_V20(mApp), mDev};
        String[] types = {"se4710", "se4720", "se4750"};
        for (int i = 0; i < devs.length; i++) {
            mDev.close();
            open(devs[i], types[i]).startScan();
            assertEquals(types[i], "reset 5", next());
            assertNull(mEvents.poll(100, TimeUnit.MILLISECONDS));
        }
    }
}
