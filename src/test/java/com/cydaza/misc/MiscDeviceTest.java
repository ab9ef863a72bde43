package com.cydaza.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric like every test that loads a JNI class: a library loads in one class loader only.
@RunWith(RobolectricTestRunner.class)
public class MiscDeviceTest {

    @Test
    public void pinsReadBackByPathAndByDescriptor() {
        MiscDevice psam = new MiscDevice(MiscUtil.PSAM_MISC_DEV, MiscUtil.PSAM_MISC_IO);
        assertEquals(0, psam.setPinHigh(6));
        assertEquals(MiscUtil.IO_STATE_HIGH, psam.getPinState(6));
        assertEquals(MiscUtil.IO_STATE_LOW, psam.getPinState(5));

        assertTrue(psam.openMiscDevice() > 0);
        assertEquals(MiscUtil.IO_STATE_HIGH, psam.getPinState(6));
        assertEquals(0, psam.setPinLow(6));
        assertEquals(MiscUtil.IO_STATE_LOW, psam.getPinState(6));
        psam.closeMiscDevice();
        assertEquals(MiscUtil.IO_STATE_LOW, MiscDevice.getPinState(MiscUtil.PSAM_MISC_DEV, MiscUtil.PSAM_MISC_IO, 6));

        assertEquals(-1, new MiscDevice("/dev/no_such_node", 1).setPinHigh(0));
        assertEquals(-1, MiscDevice.setPinState(MiscUtil.PSAM_MISC_DEV, MiscUtil.PSAM_MISC_IO, -1, 1));
        assertEquals(MiscUtil.IO_STATE_UNKNOW, MiscDevice.getPinStateWithFd(MiscUtil.PSAM_MISC_DEV, 0x4d, 0, -1));
    }
}
