/*
 * Drives ScanDevice against an Em3900Engine on the pseudo-terminal /dev/ttyHSL1, with pins on
 * /dev/SE955_MISC IO 0xA3. It covers model detection, trigger-driven barcode reads, framed command
 * replies, EM3900 settings and trigger modes, and the raw default mode. Text shown to the engine
 * through Scene must come out of readBarcode, while 7E-framed replies must come out of read and
 * never as barcodes. tearDown closes the device before the engine and the pty, clears the scene,
 * drives pins 0 to 7 low and empties the persisted scan type, so no test sees another test's
 * state.
 */
package com.cydaza.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemProperties;

import com.cydaza.em3900.EM3900Util;
import com.cydaza.misc.MiscDevice;
import com.cydaza.misc.MiscUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import board.Em3900Engine;
import board.Pty;
import board.Scene;

@RunWith(RobolectricTestRunner.class)
public class ScanDeviceEM3900Test {
    private static final String MISC = "/dev/SE955_MISC";
    private static final int IO = 0xA3;
    /** How long the trigger stays released before a press, for the engine polling it to notice. */
    private static final int RELEASED_MS = 150;
    /** A read of the trigger mode register: 7E 00 'R' 00 01 00 00 xor. */
    private static final byte[] READ_TRIGGER_MODE = {0x7E, 0, 'R', 0, 1, 0, 0, 0x7E ^ 'R' ^ 1};

    private Pty mPty;
    private Em3900Engine mEngine;
    private ScanDevice mDev;

    @Before
    public void setUp() throws Exception {
        mPty = new Pty("/dev/ttyHSL1");
    }

    @After
    public void tearDown() throws Exception {
        if (mDev != null && mDev.isOpened()) {
            mDev.close();
        }
        if (mEngine != null) {
            mEngine.close();
        }
        mPty.close();
        Scene.clear();
        for (int pin = 0; pin < 8; pin++) {
            MiscDevice.setPinState(MISC, IO, pin, MiscUtil.IO_STATE_LOW);
        }
        SystemProperties.set(ScanDevice.PERSIST_SCAN_TYPE, "");
    }

    private ScanDevice scanDevice() {
        Context context = RuntimeEnvironment.getApplication();
        context.getApplicationInfo().targetSdkVersion = 23; // legacy system app (world-readable prefs)
        return new ScanDevice(context);
    }

    private ScanDevice openEm3900() {
        mEngine = new Em3900Engine(mPty);
        mDev = scanDevice();
        // Stored in fields so tearDown still closes the device and engine when an assertion fails.
        assertTrue(mDev.open(ScanDevice.SCANNER_EM3900));
        return mDev;
    }

    private static int pin(int pid) {
        return MiscDevice.getPinState(MISC, IO, pid);
    }

    private static String awaitBarcode(ScanDevice dev) throws InterruptedException {
        String barcode = null;
        // Up to 150 polls 20 ms apart, about 3 s in all. null means no barcode arrived.
        for (int i = 0; i < 150 && barcode == null; i++) {
            Thread.sleep(20);
            barcode = dev.readBarcode();
        }
        return barcode;
    }

    private static void assertReadsTriggerModeReply(ScanDevice dev) throws InterruptedException {
        assertEquals(8, dev.write(READ_TRIGGER_MODE));
        byte[] buf = new byte[64];
        int n = 0;
        for (int i = 0; i < 150 && n <= 0; i++) {
            Thread.sleep(20);
            n = dev.read(buf);
        }
        // Exactly 8 bytes means one whole reply frame, with the op byte 'R' and byte 6 holding the
        // mode.
        assertEquals(8, n);
        assertEquals('R', EM3900Util.getPacketPrefixCode(buf, n));
        assertEquals(0, buf[6]); // pulse
    }

    @Test
    public void checkScanTypeFindsEm3900OnlyWhenOneAnswers() {
        ScanDevice silent = scanDevice();
        // With no engine answering, detection leaves the model at SCANNER_DEF and the power pin
        // low.
        silent.checkScanType(ScanDevice.SCANNER_EM3900);
        assertEquals(ScanDevice.SCANNER_DEF, silent.getScannerModel());
        assertEquals(MiscUtil.IO_STATE_LOW, pin(MiscUtil.EM3900_PID_BP_POWER_EN));

        mEngine = new Em3900Engine(mPty);
        ScanDevice dev = scanDevice();
        // The no-argument form finds the EM3900 once an engine is attached.
        dev.checkScanType();
        assertEquals(ScanDevice.SCANNER_EM3900, dev.getScannerModel());
    }

    @Test
    public void em3900TriggerReadsBarcodeNotFramedRepliesThenCloses() throws Exception {
        ScanDevice dev = openEm3900();
        Scene.show("EM3900-0007");
        dev.startDecode();
        assertEquals("EM3900-0007", awaitBarcode(dev));
        assertArrayEquals("EM3900-0007".getBytes(), dev.getBarcodeByte());

        dev.setScanLongPressMode(1); // hold: releasing the key releases the trigger
        dev.stopDecode();
        // High is the released state, and the engine must see it for RELEASED_MS before the next
        // press counts.
        assertEquals(MiscUtil.IO_STATE_HIGH, pin(MiscUtil.EM3900_PID_AP_1D_TRIG));
        Thread.sleep(RELEASED_MS);
        dev.startDecode();
        assertEquals("EM3900-0007", awaitBarcode(dev));

        assertReadsTriggerModeReply(dev);
        // A framed reply left for readBarcode: it is not returned as a barcode, and it is not left
        // for read either.
        assertEquals(8, dev.write(READ_TRIGGER_MODE));
        Thread.sleep(300);
        assertNull(dev.readBarcode());
        assertTrue(dev.read(new byte[64]) <= 0);

        assertTrue(dev.close());
        assertFalse(dev.isOpened());
        assertEquals(MiscUtil.IO_STATE_LOW, pin(MiscUtil.EM3900_PID_BP_POWER_EN));
    }

    @Test
    public void em3900SettingsSwitchesAndTriggerModes() {
        ScanDevice dev = openEm3900();
        // Group 0x11 item 3 follows setCode39Enable and isCode39Enable, and group 0x14 item 2
        // follows setQRCodeDisable.
        assertEquals(1, dev.getEM3900SingleParam(0x11, 3));
        assertEquals(0, dev.setEM3900SingleParam(0x11, 3, 0));
        assertFalse(dev.isCode39Enable());
        assertEquals(0, dev.setCode39Enable());
        assertEquals(1, dev.getEM3900SingleParam(0x11, 3));
        assertEquals(0, dev.setQRCodeDisable());
        assertEquals(0, dev.getEM3900SingleParam(0x14, 2));
        assertTrue(dev.isCode39Enable());
        assertEquals(-1, dev.setEM3900SingleParam(0x11, 3, 2)); // refused: a switch holds 0 or 1
        assertEquals(-1, dev.getEM3900SingleParam(0x30, 0)); // no such setting

        // Trigger mode lives in group 0x01 item 0: writing 1 reads back as host mode, and
        // setTriggerModePulse stores 0.
        assertEquals(ScanDevice.SCANNER_TRIGGER_MODE_PULSE, dev.getTriggerMode());
        assertEquals(0, dev.setTriggerModeContinuous());
        assertEquals(ScanDevice.SCANNER_TRIGGER_MODE_CONTINUOUS, dev.getTriggerMode());
        assertEquals(0, dev.setTriggerModeInduction());
        assertEquals(ScanDevice.SCANNER_TRIGGER_MODE_INDUCTION, dev.getTriggerMode());
        assertEquals(0, dev.setEM3900SingleParam(0x01, 0, 1));
        assertEquals(ScanDevice.SCANNER_TRIGGER_MODE_HOST, dev.getTriggerMode());
        assertEquals(0, dev.setTriggerModePulse());
        assertEquals(0, dev.getEM3900SingleParam(0x01, 0));
    }

    @Test
    public void rawDefaultPowersPinsTriggersReadsWritesAndCleans() throws Exception {
        mEngine = new Em3900Engine(mPty);
        ScanDevice dev = mDev = scanDevice();
        // SCANNER_DEF opens in raw mode and drives pins 0, 1, 2, 4, 5 and 6 high. Pin 3 is not
        // checked.
        assertTrue(dev.open(ScanDevice.SCANNER_DEF));
        for (int pid : new int[] {0, 1, 2, 4, 5, 6}) {
            assertEquals(MiscUtil.IO_STATE_HIGH, pin(pid));
        }
        Scene.show("RAW-123");
        Thread.sleep(RELEASED_MS);
        dev.startDecode();
        assertEquals("RAW-123", awaitBarcode(dev));
        assertArrayEquals("RAW-123".getBytes(), dev.getBarcodeByte());
        assertReadsTriggerModeReply(dev);

        assertEquals(8, dev.write(READ_TRIGGER_MODE));
        Thread.sleep(300);
        // cleanReadCache drops the pending framed reply, so nothing is left for readBarcode.
        dev.cleanReadCache();
        assertNull(dev.readBarcode());

        assertTrue(dev.close());
        assertFalse(dev.isOpened());
        // close drives the same pins back low.
        for (int pid : new int[] {0, 1, 2, 4, 5, 6}) {
            assertEquals(MiscUtil.IO_STATE_LOW, pin(pid));
        }
    }
}
