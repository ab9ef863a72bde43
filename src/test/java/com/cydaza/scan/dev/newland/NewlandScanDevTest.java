/*
 * Tests the Newland CM60 and CM30 V20 drivers: factory detection and the engine file setup it
 * triggers, scanning a simulated barcode, timeout and cancel statuses, symbology settings by name,
 * the effect of the customer-config property on close, and text decoding by coding format. Rec
 * collects every callback into one list, and await() and last() read that list while the main
 * looper is stepped by hand. tearDown clears the properties, drops the factory's kept device by
 * reflection, and deletes the device nodes and newland folders so no test sees another's files.
 */
package com.cydaza.scan.dev.newland;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemProperties;

import board.Scene;

import com.cydaza.scan.ScanConstants;
import com.cydaza.scan.dev.ScanDevFactory;
import com.cydaza.scan.dev.ScanDevInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NewlandScanDevTest {
    /**
     * Cleared to null after each test.
     */
    private static final String[] PROPS = {"persist.sys.cm60.force.debug", "persist.sys.cm30.force.debug",
            "persist.sys.scan.type", "persist.sys.customer.config"};
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Rec mRec = new Rec();
    private ScanDevInterface mDev;

    /** Records the scan callbacks as "ready" and "status:type:text". */
    static class Rec implements ScanDevInterface.OnScanListener {
        /**
         * Events in arrival order; the three-argument callback adds "!" so its use would show in
         * an assertion.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Raw data from the latest four-argument result.
         */
        byte[] bytes;

        public void onScanStartReady() { events.add("ready"); }
        public void onScanComplete(int status, int type, String text, byte[] data) {
            events.add(status + ":" + type + ":" + text);
            bytes = data;
        }
        public void onScanComplete(int status, int type, String text) { events.add(status + ":" + type + ":" + text + "!"); }
        public void onParamSetComplete(int status, int msgType) {}
        public void onScannerReset(int status) {}
    }

    @After
    public void tearDown() throws Exception {
        if (mDev != null) {
            // Cleared before close so close does its full deinitialisation.
            SystemProperties.set("persist.sys.customer.config", null);
            mDev.close();
        }
        Scene.clear();
        for (String p : PROPS) {
            SystemProperties.set(p, null);
        }
        // The factory keeps the device it found in sSdi; clearing it makes the next create probe
        // again.
        resetFactory();
        for (String f : new String[] {"/dev/CM60", "/dev/CM30", "/system/etc/newland", "/sdcard/newland"}) {
            delete(new File(f));
        }
    }

    @Test
    public void factoryDetectsBothAndRunsEngineInit() throws Exception {
        // Engine files for init: the assertions below expect Decode.db copied to usr/db, the zip
        // unpacked into usr/xml and the stale cache CONFIG.xml removed.
        new File("/system/etc/newland").mkdirs();
        Files.write(new File("/system/etc/newland/Decode.db").toPath(), "db".getBytes());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream("/system/etc/newland/newland_scan_xml.zip"))) {
            zip.putNextEntry(new ZipEntry("cm60_code128.xml"));
            zip.write("<x/>".getBytes());
        }
        new File("/sdcard/newland/cache").mkdirs();
        new File("/sdcard/newland/cache/CONFIG.xml").createNewFile();

        // No /dev/CM60 node is made, so this forced-debug flag is what lets the search choose
        // CM60.
        SystemProperties.set("persist.sys.cm60.force.debug", "true");
        ScanDevInterface dev = create();
        assertTrue(dev instanceof CM60ScanDev_V20);
        // The factory saves the type it found.
        assertEquals(ScanConstants.SCAN_TYPE_2D_CM60, SystemProperties.get("persist.sys.scan.type"));
        assertEquals("db", read("/sdcard/newland/usr/db/Decode.db"));
        assertEquals("<x/>", read("/sdcard/newland/usr/xml/cm60_code128.xml"));
        assertFalse(new File("/sdcard/newland/cache/CONFIG.xml").exists());
        assertEquals(ScanConstants.getXmlMarkingFromTypeStr(ScanConstants.SCAN_TYPE_2D_CM60), dev.getXmlMarking());
        // Entry 23 of the list is the 2D settings file.
        assertEquals("cm60_setting_2d.xml", dev.getSymbologyParamsXmlList()[23]);
        assertEquals(500, dev.getDelayStartDecodeTime());

        // the saved type is tried first, though the search order puts a forced CM60 ahead
        resetFactory();
        // The CM30 node and the saved CM30 type are both present, and the CM60 debug flag is still
        // set.
        new File("/dev/CM30").createNewFile();
        SystemProperties.set("persist.sys.scan.type", ScanConstants.SCAN_TYPE_2D_CM30);
        dev = create();
        assertTrue(dev instanceof CM30ScanDev_V20);
        assertEquals(ScanConstants.SCAN_TYPE_2D_CM30, ScanConstants.scannerModelToTypeStr(dev.getScannerModel()));
        assertEquals("cm30", dev.getXmlMarking());
    }

    @Test
    public void scanReportsBarcodeInView() {
        open(new CM60ScanDev_V20(mContext));
        Scene.show("CODE128", "ABC-123".getBytes());
        mDev.startScan();
        // Two events: "ready" first, then the result with status 0 and type 0.
        assertEquals("0:0:ABC-123", await(2));
        assertEquals("ready", mRec.events.get(0));
        assertArrayEquals("ABC-123".getBytes(), mRec.bytes);
    }

    @Test
    public void timeoutGivesMinusOneAndStopGivesMinusTwo() throws Exception {
        open(new CM30ScanDev_V20(mContext));
        // "2" means 200 ms: idling 199 ms leaves only "ready", and one more millisecond fires the
        // -1 timeout.
        mDev.updateScannerParam(ScanConstants.KEY_SCAN_TIMEOUT, "2", false);
        mDev.startScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertEquals(1, mRec.events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("-1:0:null", last());

        mDev.startScan();
        // Stopping at once reports -2 with no delay.
        mDev.stopScan();
        assertEquals("-2:0:null", last());
        // A barcode shown after the cancel, plus time and idling, must not yield a late result or
        // timeout, and the second stopScan adds nothing. The count stays at 4: ready, -1, ready,
        // -2.
        Scene.show("late");
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mDev.stopScan();
        assertEquals(4, mRec.events.size());
    }

    @Test
    public void settingsResolveNamesAndReachEngine() throws Exception {
        open(new CM60ScanDev_V20(mContext));
        assertEquals(0, mDev.setDoubleParameter(ScanConstants.BARCODE_CODE128, NewlandBarcodeDetailParam.INDEX_PARAM_ENABLE, 0));
        assertEquals(0, mDev.setDoubleStringParameter(ScanConstants.BARCODE_EAN_13, NewlandBarcodeDetailParam.INDEX_PARAM_DIGIT2, "1"));
        // Names the CM60 driver cannot map, CODE32 enable and CODE128 FNC1 and full ASCII, return
        // -1.
        assertEquals(-1, mDev.setDoubleParameter(ScanConstants.BARCODE_CODE32, NewlandBarcodeDetailParam.INDEX_PARAM_ENABLE, 0));
        assertEquals(-1, mDev.setDoubleParameter(ScanConstants.BARCODE_CODE128, NewlandBarcodeDetailParam.INDEX_PARAM_FNC1, 0));
        assertEquals(-1, mDev.setDoubleParameter(ScanConstants.BARCODE_CODE128, NewlandBarcodeDetailParam.INDEX_PARAM_FULLASCII, 0));

        assertEquals("-1:0:null", scanDisabled());
    }

    @Test
    public void closeDeinitialisesUnlessCustomerConfigSet() throws Exception {
        open(new CM30ScanDev_V20(mContext));
        mDev.setDoubleParameter(ScanConstants.BARCODE_CODE128, NewlandBarcodeDetailParam.INDEX_PARAM_ENABLE, 0);
        // With customer config set, sleep and wake keep the disabled CODE128, so the scan still
        // times out.
        SystemProperties.set("persist.sys.customer.config", "1");
        mDev.sleep();
        assertFalse(mDev.isOpened());
        mDev.wakeUp();
        assertTrue(mDev.isOpened());
        assertEquals("-1:0:null", scanDisabled());

        // With it cleared, close resets the engine, and after reopening the CODE128 "ABC" left in
        // view decodes. That makes 4 events: ready and -1 from scanDisabled, then ready and the
        // result.
        SystemProperties.set("persist.sys.customer.config", "0");
        assertTrue(mDev.close());
        assertTrue(mDev.open());
        mDev.startScan();
        assertEquals("0:0:ABC", await(4));
    }

    @Test
    public void codingFormatDecodesText() {
        open(new CM30ScanDev_V20(mContext));
        mDev.updateScannerParam(ScanConstants.KEY_CODING_FORMAT, NewlandScanMediator.GBK, false);
        // The text is given to the engine in GBK and must come back decoded to the same string,
        // while the raw bytes pass through unchanged.
        byte[] gbk = "\u6761\u7801".getBytes(Charset.forName("GBK"));
        Scene.show("QR", gbk);
        mDev.startScan();
        assertEquals("0:0:\u6761\u7801", await(2));
        assertArrayEquals(gbk, mRec.bytes);
    }

    /** CODE128 "ABC" in view while CODE128 is disabled: nothing decodes until the timeout. */
    private String scanDisabled() throws Exception {
        // "1" means a 100 ms timeout.
        mDev.updateScannerParam(ScanConstants.KEY_SCAN_TIMEOUT, "1", false);
        Scene.show("CODE128", "ABC".getBytes());
        int n = mRec.events.size();
        mDev.startScan();
        // The sleep gives the decoder time to report, and idling 100 ms fires the timeout. Exactly
        // two new events, ready and -1, show that nothing decoded.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(n + 2, mRec.events.size());
        return last();
    }

    private void open(ScanDevInterface dev) {
        mDev = dev;
        dev.setOnScanListener(mRec);
        assertTrue(dev.open());
    }

    private String await(int events) {
        // Up to 200 rounds of idling the main looper, where results are posted, and sleeping 10
        // ms, about 2 s in all.
        for (int i = 0; i < 200 && mRec.events.size() < events; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (mRec.events.size() < events) {
                try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
        }
        // An exact count, so an extra event fails the test too.
        assertEquals(events, mRec.events.size());
        return last();
    }

    private String last() {
        return mRec.events.get(mRec.events.size() - 1);
    }

    /** Runs ScanDevFactory.create and waits for its probe thread to hand over the device and end. */
    private ScanDevInterface create() throws Exception {
        // One-element arrays let the listener lambda store values for this method.
        ScanDevInterface[] dev = new ScanDevInterface[1];
        Thread[] probe = new Thread[1];
        CountDownLatch done = new CountDownLatch(1);
        ScanDevFactory.create(mContext, d -> {
            dev[0] = d;
            // The listener runs on the probe thread. Recording that thread lets create join it, so
            // the probe's remaining work is done before assertions; join does not fail if the
            // thread outlives 2 s.
            probe[0] = Thread.currentThread();
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        probe[0].join(2000);
        return dev[0];
    }

    private static void resetFactory() throws Exception {
        Field f = ScanDevFactory.class.getDeclaredField("sSdi");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    private static void delete(File f) {
        // Children go first because File.delete removes only empty directories; listFiles gives
        // null for plain or missing files.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
