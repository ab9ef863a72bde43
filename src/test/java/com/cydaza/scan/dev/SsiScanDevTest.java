/*
 * Exercises the V20 SSI drivers for SE955, EM1350 and UE966 against the simulated SSI engine. The
 * drivers are created through ScanDevFactory, or directly in one test. Listener callbacks become
 * short strings in a blocking queue, so each test asserts the exact order of events. A decode
 * gives "ready" then "scan status text bytes", and a setting gives "param status msgType". create
 * clears the factory's cached device by reflection, so every call runs a fresh detection,
 * optionally seeded with a saved type in persist.sys.scan.type.
 */
package com.cydaza.scan.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.os.SystemProperties;

import board.Scene;
import board.SsiEngine;

import com.cydaza.scan.dev.minde.UE966ScanDev_V20;
import com.cydaza.scan.dev.zebra.EM1350ScanDev_V20;
import com.cydaza.scan.dev.zebra.SE955ScanDev_V20;
import com.cydaza.se955.SE955Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The SSI engines through ScanDevFactory and the V20 drivers, on the simulated engine. */
@RunWith(RobolectricTestRunner.class)
public class SsiScanDevTest {
    private static final String TTY = "/dev/ttyHSL1";
    private SsiEngine mEngine;
    /**
     * Filled from the driver's callback threads and drained by the test thread, so it must be a
     * thread-safe queue.
     */
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();

    private final ScanDevInterface.OnScanListener mListener = new ScanDevInterface.OnScanListener() {
        @Override
        public void onScanStartReady() {
            mEvents.add("ready");
        }

        @Override
        public void onScanComplete(int status, int type, String barcode, byte[] bytes) {
            // ISO_8859_1 maps every byte to one char, so raw bytes can be compared as text. Absent
            // bytes print as "null".
            mEvents.add("scan " + status + " " + barcode + " "
                    + (bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1)));
        }

        @Override
        public void onScanComplete(int status, int type, String barcode) {
            mEvents.add("scan " + status + " " + barcode);
        }

        @Override
        public void onParamSetComplete(int status, int msgType) {
            mEvents.add("param " + status + " " + msgType);
        }

        @Override
        public void onScannerReset(int status) {
            mEvents.add("reset " + status);
        }
    };

    /** ScanDevFactory.create as an app calls it; the factory keeps its device, so it starts afresh. */
    private static ScanDevInterface create(String savedType) throws Exception {
        if (savedType != null) {
            SystemProperties.set("persist.sys.scan.type", savedType);
        }
        // Without clearing sSdi, the factory hands back the device from an earlier call instead of
        // detecting again.
        Field sdi = ScanDevFactory.class.getDeclaredField("sSdi");
        sdi.setAccessible(true);
        sdi.set(null, null);
        BlockingQueue<ScanDevInterface> created = new LinkedBlockingQueue<>();
        ScanDevFactory.create(RuntimeEnvironment.getApplication(), created::add);
        // The factory delivers the device through a callback; poll waits up to 30 s and gives null
        // if none was delivered.
        return created.poll(30, TimeUnit.SECONDS);
    }

    private String next() throws InterruptedException {
        // Waits up to 3 s and returns null on timeout, so a missing event fails the following
        // assertEquals instead of hanging the test.
        return mEvents.poll(3, TimeUnit.SECONDS);
    }

    /** A scan in decode format 1: the engine sends a DECODE_DATA packet, which has no raw bytes. */
    private void scanPacket(ScanDevInterface dev, String barcode) throws InterruptedException {
        Scene.show(barcode);
        dev.startScan();
        assertEquals("ready", next());
        assertEquals("scan 0 " + barcode + " null", next());
        dev.stopScan();
    }

    /**
     * In the default decode format, the raw bytes equal the barcode text, so both halves of the
     * event string match.
     */
    private void scan(ScanDevInterface dev, String barcode) throws InterruptedException {
        Scene.show(barcode);
        dev.startScan();
        assertEquals("ready", next());
        assertEquals("scan 0 " + barcode + " " + barcode, next());
        dev.stopScan();
    }

    @After
    public void tearDown() throws Exception {
        Scene.clear();
        if (mEngine != null) {
            mEngine.close();
        }
    }

    @Test
    public void factoryFindsEngineSavesTypeAndConfirmsIt() throws Exception {
        mEngine = new SsiEngine("uE966");
        // With no saved type, detection finds the UE966 and saves "1D_UE966" on its own schedule,
        // hence the wait of up to 2 s. A second create must give the same driver class.
        assertTrue(create(null) instanceof UE966ScanDev_V20);
        long end = SystemClock.uptimeMillis() + 2000;
        while (!"1D_UE966".equals(SystemProperties.get("persist.sys.scan.type"))
                && SystemClock.uptimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("1D_UE966", SystemProperties.get("persist.sys.scan.type"));
        assertTrue(create(null) instanceof UE966ScanDev_V20);
    }

    @Test
    public void noEngineGivesThePlainBaseScanDev() throws Exception {
        // A saved "DEF_SCAN" with no engine present yields exactly BaseScanDev, not a subclass.
        assertEquals(BaseScanDev.class, create("DEF_SCAN").getClass());
    }

    @Test
    public void se955Driver() throws Exception {
        // The engine names itself "SE-965", and the saved "1D_SE955" still selects the SE955
        // driver.
        mEngine = new SsiEngine("SE-965");
        ScanDevInterface dev = create("1D_SE955");
        SE955ScanDev_V20 se955 = (SE955ScanDev_V20) dev;
        dev.setOnScanListener(mListener);
        assertTrue(dev.open());
        assertEquals(1, dev.getScannerModel());
        assertEquals("se955", dev.getXmlMarking());
        assertEquals(200, dev.getDelayStartDecodeTime());
        assertEquals(mEngine.serial, dev.getScannerSerialNumber());

        assertEquals(0, dev.setSingleParameter(8, 0));
        assertEquals("param 0 8", next());
        // The param event reports the second byte of a double parameter: 0xF0 0x54 gives "param 0
        // 84". A single parameter reports its own number, as with 8.
        assertEquals(0, dev.setDoubleParameter(0xF0, 0x54, 1));
        assertEquals("param 0 84", next());
        assertFalse(se955.isCode128Enable());
        assertTrue(se955.isGS1DataBarExpandedEnable());
        assertEquals(0, se955.setEAN8Disable());
        assertFalse(se955.isEAN8Enable());
        assertEquals(0, se955.setTriggerMode(2));
        assertEquals(2, se955.getTriggerMode());
        assertEquals(0, se955.setPowerMode(0));
        assertEquals(0, se955.getPowerMode());
        // Factory reset reports msgType 255, and restores Code128 to enabled and GS1 DataBar
        // Expanded to disabled.
        dev.sendFactoryResetCmd();
        assertEquals("param 0 255", next());
        assertTrue(se955.isCode128Enable());
        assertFalse(se955.isGS1DataBarExpandedEnable());
        // disableBeep writes 0 to parameter 0x38.
        assertEquals(0, se955.disableBeep());
        assertEquals(0, se955.getSingleParam(0x38));

        assertEquals(0, se955.setDecodeFormat(1));
        scanPacket(dev, "PKT-955");
        // the temporary format is gone once the power has been off for a while
        dev.sleep();
        Thread.sleep(50);
        dev.wakeUp();
        scan(dev, "ABC-123");
        // A second sleep and wakeUp with no pause in between must also leave the driver able to
        // scan.
        dev.sleep();
        dev.wakeUp();
        scan(dev, "4006381333931");
        // onPrepareClose always comes before close in these tests.
        dev.onPrepareClose();
        assertTrue(dev.close());
        assertFalse(dev.isOpened());
    }

    @Test
    public void em1350Driver() throws Exception {
        mEngine = new SsiEngine("EM1350");
        ScanDevInterface dev = create("1D_EM1350");
        EM1350ScanDev_V20 em1350 = (EM1350ScanDev_V20) dev;
        dev.setOnScanListener(mListener);
        assertTrue(dev.open());
        assertEquals(10, dev.getScannerModel());
        assertEquals(mEngine.serial, dev.getScannerSerialNumber());
        // The timeout key is in 100 ms units and lands in parameter 136: "50" becomes a laser-on
        // time of 5000 ms.
        dev.updateScannerParam("key_scan_timeout", "50", false);
        assertEquals("param 0 136", next());
        assertEquals(5000, em1350.getLaserOnTime());
        assertEquals(0, em1350.setCode39Disable());
        assertFalse(em1350.isCode39Enable());
        assertEquals(0, em1350.disableBeep());
        assertEquals(0, em1350.getSingleParam(0x38));
        scan(dev, "EM-1350");
        // an engine left at 19200 (code 7) is found by the probe after the persisted 9600
        assertEquals(0, dev.setSingleParameter(156, 7));
        assertEquals("param 0 156", next());
        dev.onPrepareClose();
        assertTrue(dev.close());
        assertTrue(dev.open());
        assertEquals(19200, em1350.getCurrentBaudRate());
        assertEquals(0, em1350.setDecodeFormat(1));
        scanPacket(dev, "PKT-1350");
        dev.close();
    }

    @Test
    public void ue966Driver() throws Exception {
        mEngine = new SsiEngine("uE966");
        ScanDevInterface dev = create("1D_UE966");
        UE966ScanDev_V20 ue966 = (UE966ScanDev_V20) dev;
        dev.setOnScanListener(mListener);
        assertTrue(dev.open());
        assertEquals(3, dev.getScannerModel());
        assertEquals("ue966", dev.getXmlMarking());
        assertEquals(mEngine.serial, dev.getScannerSerialNumber());
        // "255" is the largest one-byte value, giving 25500 ms.
        dev.updateScannerParam("key_scan_timeout", "255", false);
        assertEquals("param 0 136", next());
        assertEquals(25500, ue966.getLaserOnTime());
        assertEquals(0, ue966.setUPCADisable());
        assertFalse(ue966.isUPCAEnable());
        assertEquals(0, ue966.setDecodeFormat(1)); // DECODE_DATA packets, until power is cut
        scan(dev, "UE-966");
        dev.sleep();
        Thread.sleep(100); // powered off for a moment
        dev.wakeUp();
        scan(dev, "0123456789");
        dev.onPrepareClose();
        assertTrue(dev.close());
    }

    /** Checksums over high byte values, raw data that only looks framed, the revision fields. */
    @Test
    public void ssiRulesThroughTheDriver() throws Exception {
        mEngine = new SsiEngine("SE-955");
        SE955ScanDev_V20 dev = new SE955ScanDev_V20(RuntimeEnvironment.getApplication(), TTY);
        dev.setOnScanListener(mListener);
        assertTrue(dev.open());

        // 25500 ms and a value of 0xFF both put the highest byte value into frames, which the
        // checksums must handle.
        assertEquals(0, dev.setLaserOnTime(25500));
        assertEquals(25500, dev.getLaserOnTime());
        assertEquals(0, dev.setSingleParam(SE955Util.CHINESE_2_OF_5, 0xFF));
        assertEquals(0xFF, dev.getSingleParam(SE955Util.CHINESE_2_OF_5));

        // The revision string splits on spaces into software revision, board type, scanner id and
        // program checksum, in that order.
        String[] rev = mEngine.revision.split(" ");
        assertEquals(rev[0], dev.getSwRevision());
        assertEquals(rev[1], dev.getBoardType());
        assertEquals(rev[2], dev.getScannerId());
        assertEquals(rev[3], dev.getPgmChksum());

        // 50 bytes starting with '0' (48): the length byte fits, the checksum does not
        String framedLooking = "0" + "1234567890123456789012345678901234567890123456789";
        // The scan must report all 50 characters as data instead of parsing them as a frame.
        scan(dev, framedLooking);
        dev.onPrepareClose();
        dev.close();
    }
}
