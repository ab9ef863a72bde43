/*
 * Robolectric tests that drive Bd1Service through the Bd1Manager client against a simulated BD1
 * module on a pseudo-terminal at /dev/ttyBD1. The service answers by broadcasts. The take helper
 * polls the shadow application's recorded broadcasts and removes the first match, so the next take
 * sees the following one. tearDown restores the permission, disables the manager and clears the
 * static sInstance and sService fields by reflection, so each test gets a fresh service. The Pty
 * is closed last.
 */
package com.cydaza.bd1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.provider.Settings;
import board.Bd1Module;
import board.Pty;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class Bd1ServiceTest {
    /**
     * The module's own address. It is used both as the expected card address and as the message
     * destination, so a text sent to it comes back to the sender.
     */
    private static final int ADDRESS = 123456;

    private Application mApp;
    private Pty mPty;
    private Bd1Module mModule;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mPty = new Pty("/dev/ttyBD1");
        // The three numbers come back unchanged as the first three elements of the DWXX report.
        mModule = new Bd1Module(mPty, ADDRESS, 39.9075, 116.3972, 52);
        shadowOf(mApp).grantPermissions(Bd1Manager.BD1_PERMISSION);
    }

    @After
    public void tearDown() throws Exception {
        // Granted again first because one test denies the permission, and disable below throws
        // SecurityException without it.
        shadowOf(mApp).grantPermissions(Bd1Manager.BD1_PERMISSION);
        Bd1Manager.getDefault().disable();
        // Without this reset, the static singletons would carry an enabled service from one test
        // into the next.
        for (Field f : new Field[] {Bd1Service.class.getDeclaredField("sInstance"),
                Bd1Manager.class.getDeclaredField("sService")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        mPty.close();
    }

    /** Takes the first broadcast of the action, waiting up to 2 s for it. */
    private Intent take(String action) throws InterruptedException {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // 200 polls with a 10 ms sleep between them give the 2 s limit.
        for (int i = 0; i < 200; i++) {
            // Scanning and removing under the list's lock keeps the list consistent if a broadcast
            // is added at the same moment. Returning right after remove means the loop never keeps
            // iterating over a list that has changed.
            synchronized (sent) {
                for (Intent intent : sent) {
                    if (action.equals(intent.getAction())) {
                        sent.remove(intent);
                        return intent;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    private int enabledChange() throws InterruptedException {
        // -1 is returned when the extra is missing, so a broadcast without it fails any comparison
        // with 0 or 1.
        return take(Bd1Manager.BD1_ENABLED_CHANGED_ACTION).getIntExtra(Bd1Manager.EXTRA_BD1_ENABLED, -1);
    }

    private Bd1Manager start() throws InterruptedException {
        Bd1Service.init(mApp);
        Bd1Manager m = Bd1Manager.getDefault();
        // Taking the enabled=1 broadcast here stops a later enabledChange from picking it up by
        // mistake.
        assertTrue(m.enable());
        assertEquals(1, enabledChange());
        return m;
    }

    @Test
    public void initRegistersTheServiceAndEnablesItWhenBd1ModeIsOn() throws Exception {
        // With the global bd1_mode setting at 1 before init, init enables the service without any
        // enable call.
        Settings.Global.putInt(mApp.getContentResolver(), "bd1_mode", 1);
        Bd1Service service = Bd1Service.init(mApp);

        assertSame(service, Bd1Service.init(mApp));
        assertTrue(Bd1Manager.getDefault().isEnabled());
        assertEquals(1, enabledChange());
    }

    @Test
    public void enableAndDisableAreBroadcastAndCloseThePort() throws Exception {
        Bd1Service.init(mApp);
        Bd1Manager m = Bd1Manager.getDefault();
        assertFalse(m.isEnabled());

        assertTrue(m.enable());
        assertTrue(m.isEnabled());
        assertEquals(1, enabledChange());
        assertTrue(m.disable());
        assertFalse(m.isEnabled());
        assertEquals(0, enabledChange());
        // Requests return false while the service is disabled.
        assertFalse(m.requestICJC());

        start();
        // settingsDisable also disables the service and broadcasts 0, like disable.
        assertTrue(m.settingsDisable());
        assertFalse(m.isEnabled());
        assertEquals(0, enabledChange());
    }

    @Test
    public void aFailedEnableHoldsNoWakeLock() throws Exception {
        // With the device node removed, the port cannot open, so enable returns false.
        new File("/dev/ttyBD1").delete();
        Bd1Service.init(mApp);

        assertFalse(Bd1Manager.getDefault().enable());
        PowerManager.WakeLock latest = ShadowPowerManager.getLatestWakeLock(); // the latest acquired
        // Passes when no wake lock was ever created or when the latest one has been released.
        assertFalse(latest != null && latest.isHeld());
    }

    @Test
    public void withoutThePermissionNoControlAndNoPositionOrMessageReports() throws Exception {
        Bd1Manager m = start();
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Bd1Manager.BD1_DWXX_REPORT_ACTION);
        filter.addAction(Bd1Manager.BD1_SJXX_REPORT_ACTION);
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        // Denied only after start, so the service is already enabled. From here control calls
        // throw, while requests still return true.
        shadowOf(mApp).denyPermissions(Bd1Manager.BD1_PERMISSION);

        assertThrows(SecurityException.class, m::disable);
        assertThrows(SecurityException.class, m::settingsDisable);
        assertThrows(SecurityException.class, () -> m.requestTXSQ(String.valueOf(ADDRESS), "hi"));
        assertTrue(m.isEnabled());
        assertTrue(m.requestDWSQ(0));
        assertTrue(m.requestSJSC(0));
        for (int i = 0; i < 200 && received.isEmpty(); i++) { // the time comes after the position
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The time reply follows the position reply. So once SJXX has arrived, a DWXX report would
        // already be in the list if it had been sent, and the one-element list shows it was
        // withheld.
        assertEquals(List.of(Bd1Manager.BD1_SJXX_REPORT_ACTION), received);
    }

    @Test
    public void requestsComeBackAsReports() throws Exception {
        Bd1Manager m = start();
        // The fixed clock makes the time reports predictable: 07:08:09.50 appears as 70809.5
        // (hhmmss.ss) in the fourth DWXX element, and as 2024, 5, 6, 7, 8, 9 in SJXX.
        mModule.clock = Clock.fixed(Instant.parse("2024-05-06T07:08:09.50Z"), ZoneOffset.UTC);

        assertTrue(m.requestDWSQ(0));
        assertArrayEquals(new double[] {39.9075, 116.3972, 52, 70809.5},
                take(Bd1Manager.BD1_DWXX_REPORT_ACTION).getDoubleArrayExtra(Bd1Manager.EXTRA_BD1_DWXX), 1e-4);

        assertTrue(m.requestICJC());
        // The ICXX report holds the address, then 0, then the module's six card fields. getICInfo
        // holds the address and the six fields without the 0.
        int[] c = mModule.card;
        assertArrayEquals(new int[] {ADDRESS, 0, c[0], c[1], c[2], c[3], c[4], c[5]},
                take(Bd1Manager.BD1_ICXX_REPORT_ACTION).getIntArrayExtra(Bd1Manager.EXTRA_BD1_ICXX));
        assertArrayEquals(new int[] {ADDRESS, c[0], c[1], c[2], c[3], c[4], c[5]}, m.getICInfo());

        assertTrue(m.requestXTZJ(0));
        Intent zjxx = take(Bd1Manager.BD1_ZJXX_REPORT_ACTION);
        // The first four status values go to the ZJXX extra and the next six to the POWER extra.
        int[] s = mModule.status;
        assertArrayEquals(new int[] {s[0], s[1], s[2], s[3]}, zjxx.getIntArrayExtra(Bd1Manager.EXTRA_BD1_ZJXX));
        assertArrayEquals(new int[] {s[4], s[5], s[6], s[7], s[8], s[9]},
                zjxx.getIntArrayExtra(Bd1Manager.EXTRA_BD1_POWER));

        assertTrue(m.requestSJSC(0));
        assertArrayEquals(new int[] {2024, 5, 6, 7, 8, 9},
                take(Bd1Manager.BD1_SJXX_REPORT_ACTION).getIntArrayExtra(Bd1Manager.EXTRA_BD1_SJXX));
    }

    @Test
    public void textMessageIsAcceptedAndComesBack() throws Exception {
        Bd1Manager m = start();

        // Because the message goes to its own address, the module both acknowledges it with FKXX
        // flag 0 for TXSQ and delivers the text back as TXXX from that address.
        assertTrue(m.requestTXSQ(String.valueOf(ADDRESS), "hello BD"));
        Intent fkxx = take(Bd1Manager.BD1_FKXX_REPORT_ACTION);
        assertEquals(0, fkxx.getIntExtra(Bd1Manager.EXTRA_BD1_FKXX_FLAG, -1));
        assertEquals("TXSQ", fkxx.getStringExtra(Bd1Manager.EXTRA_BD1_FKXX_CMD));
        Intent txxx = take(Bd1Manager.BD1_TXXX_REPORT_ACTION);
        assertEquals("hello BD", txxx.getStringExtra(Bd1Manager.EXTRA_BD1_TXXX));
        assertEquals(ADDRESS, txxx.getIntExtra(Bd1Manager.EXTRA_BD1_TXXX_ID, -1));
        // A destination that is not a plain number is refused.
        assertFalse(m.requestTXSQ("user " + ADDRESS, "hello BD"));
    }

    @Test
    public void framesWithABadXorAreDroppedAndTheNextFrameIsFound() throws Exception {
        start();
        byte[] bad = mModule.frame("SJXX", new byte[] {7, (byte) 0xD0, 1, 1, 0, 0, 0});
        // Flipping the low bit of the last byte breaks the frame's XOR check.
        bad[bad.length - 1] ^= 1;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Junk bytes ahead of the frames check that the reader still finds the next good frame.
        line.write(new byte[] {'$', 0x13});
        line.write(bad);
        line.write(mModule.frame("SJXX", new byte[] {7, (byte) 0xE8, 12, 31, 23, 59, 58}));
        mPty.out().write(line.toByteArray());

        // The good frame's bytes 7 and 0xE8 form 0x07E8 = 2024, and the remaining bytes map one to
        // one. Getting this report first shows the corrupted frame produced none.
        assertArrayEquals(new int[] {2024, 12, 31, 23, 59, 58},
                take(Bd1Manager.BD1_SJXX_REPORT_ACTION).getIntArrayExtra(Bd1Manager.EXTRA_BD1_SJXX));
    }

    @Test
    public void testModeChangeRestartsTheModuleOnlyWhileEnabled() throws Exception {
        Bd1Manager m = start();
        ContentResolver cr = mApp.getContentResolver();

        // Changing the test-mode setting while enabled restarts the module, which shows as a 0
        // broadcast followed by a 1.
        Settings.Secure.putInt(cr, "bds_testmode_enabled", 1);
        // Lets the main looper deliver the settings change before the broadcasts are taken.
        ShadowLooper.idleMainLooper();
        assertEquals(0, enabledChange());
        assertEquals(1, enabledChange());
        assertTrue(m.requestSJSC(0));
        assertNotNull(take(Bd1Manager.BD1_SJXX_REPORT_ACTION));

        assertTrue(m.disable());
        assertEquals(0, enabledChange());
        Settings.Secure.putInt(cr, "bds_testmode_enabled", 0);
        ShadowLooper.idleMainLooper();
        assertFalse(m.isEnabled());
        // While disabled, the same change must neither re-enable the service nor broadcast. The
        // empty list also shows that the earlier takes consumed every enabled broadcast.
        assertTrue(shadowOf(mApp).getBroadcastIntents().isEmpty());
    }
}
