/*
 * Tests the N56xx, N6603, N3601 and N6703 drivers built on the com.hsm.barcode Decoder. The test
 * holds a Decoder of its own to inspect what the drivers wrote to the engine. The factory test
 * writes each imager name to the n5600 sysfs file, then checks the detected class, model number
 * and saved type. The other tests open one driver through open(), which registers the Events
 * recorder. They drive it with updateScannerParam or parameter setters, then check either the
 * engine state or the callback sequence. tearDown closes the driver, clears the factory's cached
 * device, and resets the scan type, battery and N3601 limit properties.
 */
package com.cydaza.scan.dev.honey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.SystemProperties;

import board.Scene;

import com.cydaza.scan.dev.ScanDevFactory;
import com.cydaza.scan.dev.ScanDevInterface;
import com.hsm.barcode.DecodeOptions;
import com.hsm.barcode.Decoder;
import com.hsm.barcode.DecoderException;
import com.hsm.barcode.SymbologyConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HoneyScanDevTest {
    private static final File EXIST = new File("/sys/devices/virtual/misc/n5600/2d_exist_type");
    private static final int CODE128 = 3; // the engine's symbology id of Scene.show(text)

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Events mEvents = new Events();
    /** The engine the drivers talk to, seen from outside. */
    private final Decoder mEngine = new Decoder();
    private ScanDevInterface mDev;

    @Before
    public void setUp() {
        // ro.* battery thresholds are read when the driver class loads: set them, as the board
        // does, before any test loads it.
        SystemProperties.set("ro.n6603.battery.pct.thr.w", "15");
        SystemProperties.set("ro.n6603.battery.pct.thr.f", "5");
    }

    @After
    public void tearDown() throws Exception {
        if (mDev != null) {
            mDev.close();
        }
        Scene.clear();
        EXIST.delete();
        setFactoryDevice(null);
        SystemProperties.set("persist.sys.scan.type", "DEF_SCAN");
        SystemProperties.set("sys.scanservice.battery.pct", "-1");
        SystemProperties.set("persist.sys.dec.atpt.lmt.n3601", "-1");
        SystemProperties.set("persist.sys.search.limit.n3601", "-1");
    }

    @Test
    public void factoryDetectsEachImagerFromSysfsOrSavedTypeAndSavesIt() throws Exception {
        // Each row holds the sysfs name, the expected class, the type saved after detection, the
        // model number, and the type saved beforehand.
        Object[][] cases = {
            // the search tries N56xx last, after the serial probes: it is found by its saved type
            {"n5600", N56xxScanDev_V20.class, "2D_N56xx", 9, "2D_N56xx"},
            {"n6603", N6603ScanDev_V20.class, "2D_N6603", 21, "DEF_SCAN"},
            {"n3601", N3601ScanDev_V20.class, "2D_N3601", 22, "DEF_SCAN"},
            {"n6703", N6703ScanDev_V20.class, "2D_N6703", 23, "DEF_SCAN"},
        };
        EXIST.getParentFile().mkdirs();
        for (Object[] c : cases) {
            try (FileWriter w = new FileWriter(EXIST)) {
                w.write(c[0] + "\n");
            }
            // The cached device is cleared for every row, so each one runs a fresh detection.
            setFactoryDevice(null);
            SystemProperties.set("persist.sys.scan.type", (String) c[4]);
            BlockingQueue<ScanDevInterface> created = new LinkedBlockingQueue<>();
            ScanDevFactory.create(mContext, created::add);
            ScanDevInterface dev = created.poll(10, TimeUnit.SECONDS);
            assertEquals(c[1], dev.getClass());
            assertEquals(c[3], dev.getScannerModel());
            // the factory saves the type, then lets its wake lock go
            long end = System.currentTimeMillis() + 2000;
            // Waits up to 2 s for the factory's wake lock to be released; by then the type has
            // been saved.
            while (ShadowPowerManager.getLatestWakeLock().isHeld()
                    && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertEquals(c[2], SystemProperties.get("persist.sys.scan.type"));
        }
    }

    @Test
    public void openSleepWakeUpAndCloseDriveTheEngine() throws Exception {
        // Both properties are read at open and must reach the engine's decode options as
        // DecAttemptLimit 10 and SearchLimit 20.
        SystemProperties.set("persist.sys.dec.atpt.lmt.n3601", "10");
        SystemProperties.set("persist.sys.search.limit.n3601", "20");
        N3601ScanDev_V20 dev = open(new N3601ScanDev_V20(mContext));
        DecodeOptions options = new DecodeOptions();
        mEngine.getDecodeOptions(options);
        assertEquals(10, options.DecAttemptLimit);
        assertEquals(20, options.SearchLimit);

        dev.sleep();
        assertFalse(dev.isOpened());
        // After sleep, any engine call must throw DecoderException. After wakeUp, the same
        // getAPIRevision call must succeed.
        assertEngineOff();
        dev.wakeUp();
        assertTrue(dev.isOpened());
        mEngine.getAPIRevision();
        assertTrue(dev.close());
        assertFalse(dev.isOpened());
        assertEngineOff();
    }

    @Test
    public void scanReportsTheBarcodeInViewInTheCodingFormat() throws Exception {
        N56xxScanDev_V20 dev = open(new N56xxScanDev_V20(mContext));
        Charset gbk = Charset.forName("GBK");
        byte[] data = "\u6761\u7801 42".getBytes(gbk);
        Scene.show("QR", data);
        // The "gbk" coding format makes the text decode from GBK. In the event, index 1 is the
        // status, 2 the type, 3 the text and 4 the raw bytes.
        dev.updateScannerParam("key_coding_format", "gbk", false);
        dev.startScan();
        mEvents.take("ready");
        Object[] done = mEvents.take("complete");
        assertEquals(0, done[1]);
        assertEquals(0, done[2]);
        assertEquals("\u6761\u7801 42", done[3]);
        assertArrayEquals(data, (byte[]) done[4]);
    }

    @Test
    public void failedDecodeReportsTimeoutOrCancelAfterTheTimeoutKey() throws Exception {
        N6703ScanDev_V20 dev = open(new N6703ScanDev_V20(mContext));
        dev.updateScannerParam("key_scan_timeout", "3", false); // 300 ms
        long start = System.currentTimeMillis();
        dev.startScan();
        // Status -1 is a timeout, and it must arrive well within 3 s.
        assertEquals(-1, mEvents.take("complete")[1]);
        assertTrue(System.currentTimeMillis() - start < 3000);

        // A timeout of "100" means 10 s, so the 100 ms pause cannot time out, and stopScan must
        // report the cancel status -2.
        dev.updateScannerParam("key_scan_timeout", "100", false);
        dev.stopScan();
        dev.startScan();
        mEvents.take("ready");
        Thread.sleep(100);
        dev.stopScan();
        assertEquals(-2, mEvents.take("complete")[1]);

        // the other imagers report a cancel as such too
        for (ScanDevInterface other : new ScanDevInterface[] {new N3601ScanDev_V20(mContext),
                new N56xxScanDev_V20(mContext), new N6603ScanDev_V20(mContext)}) {
            // The previous driver is closed before the next one opens. open() reassigns mDev, so
            // tearDown closes the last one.
            mDev.close();
            open(other).startScan();
            mEvents.take("ready");
            Thread.sleep(100);
            other.stopScan();
            assertEquals(-2, mEvents.take("complete")[1]);
        }
    }

    @Test
    public void lightAimModeKeyTakesNamesAndCodes() throws Exception {
        N6703ScanDev_V20 dev = open(new N6703ScanDev_V20(mContext));
        // The key accepts a mode name or a numeric code: "AIMER_ONLY" gives 1 and "2" gives 2. "7"
        // is not taken, and the mode stays 2.
        dev.updateScannerParam("key_scan_light_aim_mode", "AIMER_ONLY", false);
        assertEquals(1, mEngine.getLightsMode());
        dev.updateScannerParam("key_scan_light_aim_mode", "2", false);
        assertEquals(2, mEngine.getLightsMode());
        dev.updateScannerParam("key_scan_light_aim_mode", "7", false);
        assertEquals(2, mEngine.getLightsMode());
    }

    @Test
    public void multiDecodeReportsEachBarcodeAndFullReadOnlyTheCompleteSet() throws Exception {
        N6603ScanDev_V20 dev = open(new N6603ScanDev_V20(mContext));
        // With multi-decode and a count of 2, each barcode is reported as soon as it appears.
        dev.updateScannerParam("key_multi_decode_mode", null, true);
        dev.updateScannerParam("key_bar_codes_to_read", "2", false);
        Scene.show("A1");
        dev.startScan();
        assertEquals("A1", mEvents.take("complete")[3]);
        Scene.show("B2");
        assertEquals("B2", mEvents.take("complete")[3]);

        // In full-read mode, C3 alone produces no event within 300 ms. Once D4 completes the set
        // of two, both are reported in order.
        dev.updateScannerParam("key_full_read_mode", null, true);
        Scene.show("C3");
        dev.stopScan();
        dev.startScan();
        mEvents.take("ready");
        assertNull(mEvents.poll("complete", 300));
        Scene.show("D4");
        assertEquals("C3", mEvents.take("complete")[3]);
        assertEquals("D4", mEvents.take("complete")[3]);

        // a full read that ends short of the count is a timeout
        dev.updateScannerParam("key_scan_timeout", "3", false);
        dev.stopScan();
        // Only one barcode is in view against a count of 2, and the scan ends with the timeout
        // status -1 after 300 ms.
        Scene.show("E5");
        dev.startScan();
        assertEquals(-1, mEvents.take("complete")[1]);
    }

    @Test
    public void ocrModeTemplatesAndUserTemplate() throws Exception {
        N3601ScanDev_V20 dev = open(new N3601ScanDev_V20(mContext));
        // Negative parameter numbers address OCR settings. -100 sets the OCR mode, and -102 and
        // -105 set template bits 0x2 and 0x10. -101 with 0 clears bit 0x1, and the other template
        // bits are kept.
        assertEquals(0, dev.setSingleParameter(-100, 1));
        assertEquals(1, mEngine.getOCRMode());
        int templates = mEngine.getOCRTemplates();
        assertEquals(0, dev.setSingleParameter(-102, 1));
        assertEquals(0, dev.setSingleParameter(-105, 1));
        assertEquals(0, dev.setSingleParameter(-101, 0));
        assertEquals((templates | 0x2 | 0x10) & ~0x1, mEngine.getOCRTemplates());
        // The user template -106 accepts a string, while the numeric setter refuses it with -1.
        assertEquals(0, dev.setSingleStringParameter(-106, "1,-2,30"));
        assertEquals(-1, dev.setSingleParameter(-106, 1));
    }

    @Test
    public void symbologyFlagsAndLengthsGateDecoding() throws Exception {
        N56xxScanDev_V20 dev = open(new N56xxScanDev_V20(mContext));
        // A 200 ms timeout keeps the failing scans short.
        dev.updateScannerParam("key_scan_timeout", "2", false);
        SymbologyConfig config = new SymbologyConfig(CODE128);
        // With bit 0x8 set and bit 0x1 cleared, Flags & 0x9 is 0x8, and "1234" does not decode.
        assertEquals(0, dev.setDoubleParameter(CODE128, 0x8, 1));
        assertEquals(0, dev.setDoubleParameter(CODE128, 0x1, 0));
        mEngine.getSymbologyConfig(config);
        assertEquals(0x8, config.Flags & 0x9);
        Scene.show("1234");
        assertEquals(-1, scan(dev)[1]);

        assertEquals(0, dev.setDoubleParameter(CODE128, 0x1, 1));
        // -2 and -4 set the minimum and maximum length to 2 and 3. "1234" then fails on length,
        // "123" decodes, and -3 is refused with -1.
        assertEquals(0, dev.setDoubleParameter(CODE128, -2, 2));
        assertEquals(0, dev.setDoubleParameter(CODE128, -4, 3));
        mEngine.getSymbologyConfig(config);
        assertEquals(0x9, config.Flags & 0x9);
        assertEquals(2, config.MinLength);
        assertEquals(3, config.MaxLength);
        assertEquals(-1, scan(dev)[1]);
        Scene.show("123");
        assertEquals("123", scan(dev)[3]);
        assertEquals(-1, dev.setDoubleParameter(CODE128, -3, 1));
    }

    @Test
    public void batteryAtFatalRefusesTheScanAndUnderWarningWarns() throws Exception {
        N6603ScanDev_V20 dev = open(new N6603ScanDev_V20(mContext));
        Scene.show("1234");
        // 5 is at the fatal threshold: a reset event with status 8 arrives and no ready. 15 is at
        // the warning threshold: status 7 arrives and the scan goes ahead. 16 is above both, and
        // the first event is ready.
        SystemProperties.set("sys.scanservice.battery.pct", "5");
        dev.startScan();
        assertEquals(8, mEvents.take("reset")[1]);
        assertNull(mEvents.poll("ready", 300));

        SystemProperties.set("sys.scanservice.battery.pct", "15");
        dev.startScan();
        assertEquals(7, mEvents.take("reset")[1]);
        assertEquals("1234", mEvents.take("complete")[3]);

        SystemProperties.set("sys.scanservice.battery.pct", "16");
        dev.stopScan();
        dev.startScan();
        assertEquals("ready", mEvents.poll(null, 5000)[0]);
    }

    /**
     * Returns the same driver with its own type. It also records the driver in mDev, so tearDown
     * closes it.
     */
    private <T extends ScanDevInterface> T open(T dev) {
        mDev = dev;
        dev.setOnScanListener(mEvents);
        assertTrue(dev.open());
        assertTrue(dev.isOpened());
        return dev;
    }

    private Object[] scan(ScanDevInterface dev) throws InterruptedException {
        // Stops any earlier scan so that each call starts a new one, then waits for its completion
        // event.
        dev.stopScan();
        dev.startScan();
        return mEvents.take("complete");
    }

    private void assertEngineOff() {
        try {
            mEngine.getAPIRevision();
            fail("engine still connected");
        } catch (DecoderException expected) {
        }
    }

    private static void setFactoryDevice(ScanDevInterface dev) throws Exception {
        // Writes the factory's static sSdi by reflection; null forces the next create to detect
        // afresh.
        Field f = ScanDevFactory.class.getDeclaredField("sSdi");
        f.setAccessible(true);
        f.set(null, dev);
    }

    /** The listener's calls in order, {name, args...}; poll(null, ms) takes any next one. */
    private static class Events implements ScanDevInterface.OnScanListener {
        private final BlockingQueue<Object[]> mQueue = new LinkedBlockingQueue<>();

        /**
         * Events with other names are discarded while waiting, and each wait restarts the ms
         * limit. The total time can therefore exceed ms, and the discarded events are lost.
         */
        Object[] poll(String name, long ms) throws InterruptedException {
            Object[] e = mQueue.poll(ms, TimeUnit.MILLISECONDS);
            while (e != null && name != null && !name.equals(e[0])) {
                e = mQueue.poll(ms, TimeUnit.MILLISECONDS);
            }
            return e;
        }

        Object[] take(String name) throws InterruptedException {
            // Waits as poll does with 5000 ms, and fails the test with the name of the missing
            // event.
            Object[] e = poll(name, 5000);
            if (e == null) {
                fail("no " + name);
            }
            return e;
        }

        @Override
        public void onScanStartReady() {
            mQueue.add(new Object[] {"ready"});
        }

        @Override
        public void onScanComplete(int status, int type, String barcode, byte[] bytes) {
            mQueue.add(new Object[] {"complete", status, type, barcode, bytes});
        }

        @Override
        public void onScanComplete(int status, int type, String barcode) {
            // The three-argument form is recorded with null bytes, so every "complete" entry has
            // the same layout.
            onScanComplete(status, type, barcode, null);
        }

        @Override
        public void onParamSetComplete(int status, int msgType) {
        }

        @Override
        public void onScannerReset(int status) {
            mQueue.add(new Object[] {"reset", status});
        }
    }
}
