/*
 * Runs ScanDevice against the simulated SSI engine for the SE955 and UE966 models. Each test
 * builds its engine first, so the probe in checkScanType finds it. Both tests follow the same
 * order: probe, open, read parameters and the serial number, decode, change temporary and
 * permanent parameters, then cut the power with sleep and wakeUp and check which values survived.
 * tearDown clears the scene and closes the engine only when a test created one.
 */
package com.cydaza.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import board.Scene;
import board.SsiEngine;

import com.cydaza.se955.SE955Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** The V10 ScanDevice with the SSI engines (SE955 and UE966) on the simulated engine. */
@RunWith(RobolectricTestRunner.class)
public class ScanDeviceSsiTest {
    private SsiEngine mEngine;

    /**
     * Every call builds a fresh ScanDevice, so no state from an earlier probe carries over.
     */
    private static ScanDevice newScanDevice() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().targetSdkVersion = 23; // legacy system app (SE4500Device's prefs)
        return new ScanDevice(app);
    }

    /** Presses the trigger and polls readBarcode as an app does. */
    private static String decode(ScanDevice sd, String barcode) throws InterruptedException {
        Scene.show(barcode);
        sd.startDecode();
        // Polls in 20 ms steps for up to 2 s of uptime, and returns null if nothing arrives.
        // stopDecode always runs afterwards, so the next decode starts from a released trigger.
        long end = SystemClock.uptimeMillis() + 2000;
        String read = null;
        while (read == null && SystemClock.uptimeMillis() < end) {
            Thread.sleep(20);
            read = sd.readBarcode();
        }
        sd.stopDecode();
        return read;
    }

    @After
    public void tearDown() throws Exception {
        Scene.clear();
        if (mEngine != null) {
            mEngine.close();
        }
    }

    @Test
    public void se955() throws Exception {
        mEngine = new SsiEngine("SE-955");
        ScanDevice sd = newScanDevice();
        sd.checkScanType();
        assertEquals(ScanDevice.SCANNER_SE955, sd.getScannerModel());
        assertTrue(sd.open());
        assertEquals(1, sd.getSE955SingleParam(128));
        assertEquals(mEngine.serial, sd.getScannerSerialNum());

        assertEquals("A-1", decode(sd, "A-1"));
        assertArrayEquals("A-1".getBytes(StandardCharsets.US_ASCII), sd.getBarcodeByte());
        sd.setScanLongPressMode(1);
        assertEquals("B-2", decode(sd, "B-2"));
        // cleanReadCache discards the buffered read, so the next readBarcode has nothing to
        // return.
        sd.cleanReadCache();
        assertNull(sd.readBarcode());

        sd.setScanTimeOut(50);
        // The timeout is stored unchanged as parameter 136: 50 in, 50 out.
        assertEquals(50, sd.getSE955SingleParam(136));
        assertEquals(0, sd.setSE955SingleParam(SE955Util.GS1_DATABAR_LIMITED, 1));
        assertEquals(1, sd.getSE955SingleParam(SE955Util.GS1_DATABAR_LIMITED));
        assertEquals(0, sd.setCode128Disable());
        assertFalse(sd.isCode128Enable());
        assertEquals(0, sd.setTriggerModePulse());
        assertEquals(ScanDevice.SCANNER_TRIGGER_MODE_PULSE, sd.getTriggerMode());
        // Three routes to permanent storage: a number and a value, a 0xF0-prefixed double
        // parameter, and a raw byte array starting with 0xFF.
        assertEquals(0, sd.setSE955ParamPermanent(237, 7));
        assertEquals(0, sd.setSE955DoubleParamPermanent(0xF0, 0x52, 0));
        assertEquals(0, sd.setSE955PermanentParam(new byte[] {(byte) 0xFF, 11, 1}));

        sd.sleep();
        Thread.sleep(50);
        sd.wakeUp();
        // the temporary values went with the power, the permanent ones stayed
        assertEquals(1, sd.getSE955SingleParam(8));
        // Parameter 237 keeps the 7 written permanently; the temporary settings made earlier are
        // expected back at the engine's values after the power cycle.
        assertEquals(7, sd.getSE955SingleParam(237));
        assertEquals(0, sd.getSE955SingleParam(SE955Util.GS1_DATABAR));
        assertEquals(1, sd.getSE955SingleParam(11));

        // The request is placed at offset 3 of a larger buffer, to check that write honours the
        // offset and length. The reply is read into offset 10 with at most 248 bytes. Its n bytes
        // are copied out and parsed into fields, which must match the engine's space-separated
        // revision string.
        byte[] request = SE955Util.getCmdPacket(0xA3, 4, 0, null);
        byte[] out = new byte[3 + request.length];
        System.arraycopy(request, 0, out, 3, request.length);
        assertEquals(request.length, sd.write(out, 3, request.length));
        Thread.sleep(100);
        byte[] reply = new byte[258];
        int n = sd.read(reply, 10, 248);
        byte[] revision = new byte[n];
        System.arraycopy(reply, 10, revision, 0, n);
        assertArrayEquals(mEngine.revision.split(" "), SE955Util.parseReplyRevision(revision));
        assertTrue(sd.close());
        assertFalse(sd.isOpened());
    }

    @Test
    public void ue966() throws Exception {
        mEngine = new SsiEngine("uE966");
        ScanDevice sd = newScanDevice();
        // The mask restricts the probe to the two SSI models, and it must settle on UE966.
        sd.checkScanType(ScanDevice.SCANNER_SE955 | ScanDevice.SCANNER_UE966);
        assertEquals(ScanDevice.SCANNER_UE966, sd.getScannerModel());
        assertTrue(sd.open());
        assertEquals(0, sd.getUE966SingleParam(128));
        assertEquals(mEngine.serial, sd.getScannerSerialNum());
        assertEquals("UE-1", decode(sd, "UE-1"));

        // the timeout, then the settings frame whose checksum is FD 0E
        sd.setScanTimeOut(40);
        assertEquals(40, sd.getUE966SingleParam(136));
        assertEquals(0x37, sd.getUE966SingleParam(0x17));
        assertEquals(0, sd.setUE966SingleParam(2, 0));
        assertFalse(sd.isUPCEEnable());
        assertEquals(0, sd.setTriggerModeContinuous());
        assertEquals(ScanDevice.SCANNER_TRIGGER_MODE_CONTINUOUS, sd.getTriggerMode());
        assertEquals(0, sd.setUE966SingleParam(SE955Util.GS1_DATABAR_EXPANDED, 200));
        assertEquals(200, sd.getUE966SingleParam(SE955Util.GS1_DATABAR_EXPANDED));
        assertEquals(0, sd.setUE966SingleParamPermanent(237, 9));

        sd.sleep();
        Thread.sleep(50);
        sd.wakeUp();
        // The permanent 237 = 9 survives the power cycle, while the temporary GS1_DATABAR_EXPANDED
        // value of 200 falls back to 0.
        assertEquals(9, sd.getUE966SingleParam(237));
        assertEquals(0, sd.getUE966SingleParam(SE955Util.GS1_DATABAR_EXPANDED));
        assertEquals("UE-2", decode(sd, "UE-2"));
        assertTrue(sd.close());
    }
}
