package com.cydaza.scan.dev.honey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.cydaza.misc.MiscDevice;
import com.cydaza.scan.dev.ScanDevFactory;
import com.cydaza.scan.dev.ScanDevInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import board.N4313Engine;
import board.Scene;

@RunWith(RobolectricTestRunner.class)
public class N4313ScanDevV20Test {
    private static final String TTY = "/dev/ttyHSL1";
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    private N4313Engine mEngine;
    private ScanDevInterface mDev;

    private final ScanDevInterface.OnScanListener mListener = new ScanDevInterface.OnScanListener() {
        public void onScanStartReady() {
        }

        public void onScanComplete(int status, int type, String barcode, byte[] bytes) {
            mEvents.add(status + ":" + barcode);
        }

        public void onScanComplete(int status, int type, String barcode) {
            mEvents.add(status + ":" + barcode);
        }

        public void onParamSetComplete(int status, int msgType) {
            mEvents.add("param " + status + "," + msgType);
        }

        public void onScannerReset(int status) {
        }
    };

    @Before
    public void setUp() throws Exception {
        resetFactory();
        mEngine = new N4313Engine(TTY);
    }

    @After
    public void tearDown() throws Exception {
        if (mDev != null) {
            mDev.onPrepareClose();
            mDev.close();
        }
        mEngine.close();
        Scene.clear();
        SystemProperties.set("persist.sys.scan.type", "DEF_SCAN");
        SystemProperties.set("persist.data.scan.n4313", "9600");
        resetFactory();
    }

    private static void resetFactory() throws Exception {
        Field f = ScanDevFactory.class.getDeclaredField("sSdi");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void await(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static ScanDevInterface create() throws InterruptedException {
        BlockingQueue<ScanDevInterface> made = new LinkedBlockingQueue<>();
        ScanDevFactory.create(RuntimeEnvironment.getApplication(), made::add);
        ScanDevInterface dev = made.poll(15, TimeUnit.SECONDS);
        assertTrue(dev instanceof N4313ScanDev_V20);
        await(() -> "1D_N4313".equals(SystemProperties.get("persist.sys.scan.type")), 1000);
        return dev;
    }

    private ScanDevInterface open() {
        mDev = new N4313ScanDev_V20(RuntimeEnvironment.getApplication(), TTY);
        mDev.setOnScanListener(mListener);
        assertTrue(mDev.open());
        assertTrue(mDev.isOpened());
        return mDev;
    }

    @Test
    public void factoryFindsTheEngineBySearchAndBySavedType() throws Exception {
        ScanDevInterface dev = create();
        assertEquals(7, dev.getScannerModel());
        assertEquals("n4313", dev.getXmlMarking());
        assertEquals(350, dev.getDelayStartDecodeTime());
        // saved type first: a search would now stop at the imager named in sysfs
        File moto = new File("/sys/devices/virtual/misc/moto_sdl/2d_exist_type");
        moto.getParentFile().mkdirs();
        Files.write(moto.toPath(), "se4500\n".getBytes());
        try {
            resetFactory();
            create();
        } finally {
            moto.delete();
            moto.getParentFile().delete();
        }
    }

    @Test
    public void openScansTheBarcodeInViewAndStops() throws Exception {
        ScanDevInterface dev = open();
        Scene.show("N4313-OK");
        dev.startScan();
        assertEquals("0:N4313-OK", mEvents.poll(2, TimeUnit.SECONDS));
        dev.stopScan();
        assertEquals(1, MiscDevice.getPinState("/dev/SE955_MISC", 0xA3, 4));
        dev.onPrepareClose();
        assertTrue(dev.close());
        assertEquals(0, MiscDevice.getPinState("/dev/SE955_MISC", 0xA3, 1));
        mDev = null;
    }

    @Test
    public void scansAgainAfterSleepAndWakeUp() throws Exception {
        ScanDevInterface dev = open();
        dev.onPrepareSleep();
        dev.sleep();
        assertEquals(0, MiscDevice.getPinState("/dev/SE955_MISC", 0xA3, 1));
        dev.wakeUp();
        dev.onWakedUp();
        Scene.show("AWAKE");
        dev.startScan();
        assertEquals("0:AWAKE", mEvents.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void openFindsTheEngineRateByProbing() throws Exception {
        mEngine.menu.put("232BAD", "7");
        N4313ScanDev_V20 dev = new N4313ScanDev_V20(RuntimeEnvironment.getApplication(), TTY);
        mDev = dev;
        assertTrue(dev.open());
        assertEquals(38400, dev.getCurrentBaudRate());
        assertEquals(7, dev.getBaudRate());
    }

    @Test
    public void menuCommandsAndFactoryResetReachTheEngine() throws Exception {
        ScanDevInterface dev = open();
        dev.updateScannerParam("key_scan_timeout", "5", false);
        await(() -> "500".equals(mEngine.menu.get("AOSMPT")), 3000);
        dev.sendFactoryResetCmd();
        assertEquals("param 0,255", mEvents.poll(3, TimeUnit.SECONDS));
        assertEquals("0", mEngine.menu.get("AOSMPT"));
        await(() -> "0".equals(mEngine.menu.get("BEPBEP")), 3000);
    }

    @Test
    public void serialNumberThroughTheInterface() throws Exception {
        assertEquals(N4313Engine.SERIAL, open().getScannerSerialNumber());
    }

    @Test
    public void barcodeDataDropsCommandRepliesAndStripsCrLf() {
        N4313ScanDev_V20 dev = new N4313ScanDev_V20(RuntimeEnvironment.getApplication(), TTY);
        assertNull(dev.getBarcodeData("AOSMPT500\u0006".getBytes(), 10));
        assertNull(dev.getBarcodeData(".".getBytes(), 1));
        assertEquals("0123", dev.getBarcodeData("0123\r\nxx".getBytes(), 6));
    }
}
