/*
 * Tests PsamDevice against a PsamReader that answers on /dev/psam. It checks the power and slot
 * pins through MiscDevice on IO 0x4d, resets, the version read, APDU exchange and speed switching.
 * setUp starts the reader before the device. tearDown closes the device, then the reader, drives
 * pins 0 and 6 low and removes the switch file, so each test starts from the same pin and file
 * state.
 */
package com.cydaza.psam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import board.PsamReader;
import com.cydaza.misc.MiscDevice;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PsamDeviceTest {
    private static final String DEV = "/dev/psam";
    private static final File SWITCH = new File("/sys/class/misc/psam/psam_switch");
    /**
     * Status words as the tests use them: 90 00 means success, and 6D 00 is the reply to an
     * instruction the card does not run, as ISO 7816 defines it.
     */
    private static final byte[] OK = {(byte) 0x90, 0}, NO_INS = {0x6D, 0};

    private PsamReader mReader;
    private PsamDevice mPsam;

    @Before
    public void setUp() throws Exception {
        mReader = new PsamReader();
        mPsam = new PsamDevice();
    }

    @After
    public void tearDown() throws Exception {
        mPsam.deviceClose();
        mReader.close();
        MiscDevice.setPinState(DEV, 0x4d, 0, 0);
        MiscDevice.setPinState(DEV, 0x4d, 6, 0);
        SWITCH.delete();
    }

    private static int pin(int pid) {
        return MiscDevice.getPinState(DEV, 0x4d, pid);
    }

    @Test
    public void powerAndSlotSwitch() throws Exception {
        // Pin 6 is preset high to show that powerOn drives it low while driving pin 0 high.
        // powerOff only has to bring pin 0 back low.
        MiscDevice.setPinState(DEV, 0x4d, 6, 1);
        assertEquals(0, mPsam.powerOn());
        assertEquals(1, pin(0));
        assertEquals(0, pin(6));
        assertEquals(0, mPsam.powerOff());
        assertEquals(0, pin(0));

        // The sysfs directory must exist before deviceSwitch can write the slot text into the
        // switch file.
        SWITCH.getParentFile().mkdirs();
        mPsam.deviceSwitch("2");
        assertEquals("2", new String(Files.readAllBytes(SWITCH.toPath())));
    }

    @Test
    public void resetAndVersion() {
        mPsam.powerOn();
        assertTrue(mPsam.deviceOpen() > 0);
        assertTrue(mPsam.deviceReset());
        assertTrue(mPsam.deviceReset(50));
        // One reset from each overload reaches the reader.
        assertEquals(2, mReader.resets());
        assertEquals(0, mPsam.readPsamVersion());
        // getPsamVersion returns the value that readPsamVersion stored.
        assertEquals(PsamReader.VERSION, mPsam.getPsamVersion());
        assertEquals(0, mPsam.deviceClose());
    }

    @Test
    public void apduExchange() {
        mPsam.powerOn();
        assertTrue(mPsam.deviceOpen(38400, 8, 1, 0, false, false) > 0);
        byte[] challenge = {0, (byte) 0x84, 0, 0, 8};
        byte[] r1 = mPsam.sendDataToPsam(challenge);
        // GET CHALLENGE (0x84) with Le 8, so each reply is 8 data bytes plus the 2 status bytes.
        // The two challenges must differ.
        byte[] r2 = mPsam.sendDataToPsam(challenge, 50);
        assertEquals(10, r1.length);
        assertArrayEquals(OK, Arrays.copyOfRange(r1, 8, 10));
        assertArrayEquals(OK, Arrays.copyOfRange(r2, 8, 10));
        assertFalse(Arrays.equals(r1, r2));
        // Selecting 3F 00 answers with only the status word, while 3F 01 gets 6D 00 from the
        // reader.
        assertArrayEquals(OK, mPsam.sendDataToPsam(new byte[] {0, (byte) 0xA4, 0, 0, 2, 0x3F, 0}));
        assertArrayEquals(NO_INS, mPsam.sendDataToPsam(new byte[] {0, (byte) 0xA4, 0, 0, 2, 0x3F, 1}));
    }

    /** The frame's length high byte: a 300-byte APDU reaches the card, not a frame error. */
    @Test
    public void longApduFrame() {
        mPsam.powerOn();
        mPsam.deviceOpen();
        // 300 exceeds 255, so the frame length needs its high byte. 0xD6 at the instruction
        // position draws 6D 00, which shows the card received the whole APDU.
        byte[] apdu = new byte[300];
        apdu[1] = (byte) 0xD6;
        assertArrayEquals(NO_INS, mPsam.sendDataToPsam(apdu));
    }

    /** Each read times out: no reset, version, slot or speed is taken for done. */
    @Test
    public void noAnswerWhileUnpowered() {
        // Opened without powerOn, so the reader never answers.
        mPsam.deviceOpen();
        assertNull(mPsam.sendDataToPsam(new byte[] {0, (byte) 0x84, 0, 0, 8}));
        assertFalse(mPsam.deviceReset());
        assertEquals(-1, mPsam.readPsamVersion());
        assertEquals(-1, mPsam.SetSlot());
        assertEquals(-1, mPsam.switchPsamSpeed(1));
        assertEquals(-1, mPsam.switchPsamSpeed(1, 0));
        assertEquals(-1, mPsam.switchPsamSpeed(1, 0, 100));
        // The speed stays at 9600 because no switch was acknowledged.
        assertEquals(9600, mReader.speed());
    }

    /** Speed 1 38400, 2 19200 (default card type only), else 9600; each frame's LRC must hold. */
    @Test
    public void speedChoiceAndSlot() {
        mPsam.powerOn();
        mPsam.deviceOpen();
        assertEquals(0, mPsam.switchPsamSpeed(2));
        assertEquals(19200, mReader.speed());
        assertEquals(0, mPsam.switchPsamSpeed(1));
        assertEquals(38400, mReader.speed());
        assertEquals(0, mPsam.switchPsamSpeed(3));
        assertEquals(9600, mReader.speed());
        // With a non-zero second argument, speed 2 falls back to 9600.
        assertEquals(0, mPsam.switchPsamSpeed(2, 1));
        assertEquals(9600, mReader.speed());
        assertEquals(0, mPsam.switchPsamSpeed(2, 0, 100));
        assertEquals(19200, mReader.speed());
        assertEquals(0, mPsam.switchPsamSpeed(1, 1));
        assertEquals(38400, mReader.speed());
        // Speed 1 with second argument 1 leaves the reader's param at 0x41. SetSlot keeps 38400
        // and changes param to 0x01.
        assertEquals(0x41, mReader.param());
        assertEquals(0, mPsam.SetSlot());
        assertEquals(38400, mReader.speed());
        assertEquals(0x01, mReader.param());
    }
}
