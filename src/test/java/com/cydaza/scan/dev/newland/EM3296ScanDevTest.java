/*
 * Tests the EM3296 V20 scanner driver under Robolectric against a simulated engine on a
 * pseudo-terminal, with the engine's power modelled as a file at OTG. setUp sets the driver's
 * properties before any driver class is loaded through the fresh loader, so each test's driver and
 * factory see these values and start with empty static state. tearDown closes the device, engine
 * and pty and blanks the properties. The tests cover factory detection, power switching on open,
 * close, sleep and wake, and the order of result, cancel, timeout and no-ACK statuses. The main
 * looper is stepped by hand so delayed messages run only when the test allows.
 */
package com.cydaza.scan.dev.newland;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.cydaza.scan.dev.ScanDevFactory;
import com.cydaza.scan.dev.ScanDevInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import board.Em3296Engine;
import board.Pty;
import board.Scene;

@RunWith(RobolectricTestRunner.class)
public class EM3296ScanDevTest {
    private static final String TTY = "/dev/ttyUSB0";
    /**
     * Power file: the driver writes "1" or "0" here, otg() reads it back, and the scan test writes
     * "0" to silence the engine.
     */
    private static final String OTG = "/sys/class/misc/em3296_otg";
    /**
     * Kept as a name and loaded through mFresh, because a class literal would resolve through the
     * sandbox loader and give a different Class from the one the factory returns.
     */
    private static final String DRIVER = "com.cydaza.scan.dev.newland.EM3296ScanDev_V20";

    private Pty mPty;
    private Em3296Engine mEngine;
    private ClassLoader mFresh;
    private ScanDevInterface mDev;
    /**
     * Statuses in callback order; copy-on-write lists because the driver's threads may add while
     * the test thread reads.
     */
    private final List<Integer> mStatus = new CopyOnWriteArrayList<>();
    private final List<String> mText = new CopyOnWriteArrayList<>();
    private final List<byte[]> mBytes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // These must be set before mFresh loads the driver, since its class reads them on load.
        SystemProperties.set("ro.tty.dev.em3296", TTY);
        SystemProperties.set("ro.use.otg.switch.em3296", "true");
        SystemProperties.set("ro.otg.switch.dev.em3296", OTG);
        // The engine sits on the pty at TTY and watches OTG, so both exist before any driver opens
        // the port.
        mPty = new Pty(TTY);
        mEngine = new Em3296Engine(mPty, OTG);
        // A new loader per test, so the factory's kept device and the driver's statics start
        // empty.
        mFresh = fresh();
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test failed before it made a device.
        if (mDev != null) {
            mDev.close();
        }
        mEngine.close();
        mPty.close();
        Scene.clear();
        // Removing the power file keeps its last state out of the next test.
        new File(OTG).delete();
        for (String key : new String[] {"ro.tty.dev.em3296", "ro.use.otg.switch.em3296",
                "ro.otg.switch.dev.em3296", "persist.sys.scan.type"}) {
            SystemProperties.set(key, "");
        }
    }

    @Test
    public void factoryFindsEngineOnItsTty() throws Exception {
        // The listener may run on the factory's own thread, so AtomicReference hands the device to
        // the test thread.
        AtomicReference<ScanDevInterface> created = new AtomicReference<>();
        // Called by reflection through mFresh, so the factory and the driver it builds come from
        // the fresh loader; the cast works because the listener interface is shared with the
        // sandbox.
        mFresh.loadClass(ScanDevFactory.class.getName())
                .getMethod("create", Context.class, ScanDevInterface.OnDeviceCreateListener.class)
                .invoke(null, RuntimeEnvironment.getApplication(),
                        (ScanDevInterface.OnDeviceCreateListener) created::set);
        await(() -> created.get() != null);
        mDev = created.get();

        assertEquals(mFresh.loadClass(DRIVER), mDev.getClass());
        assertFalse(mDev.isOpened());
        // After probing, the factory leaves the engine unpowered and the device unopened.
        assertEquals("0", otg());
        assertEquals(33, mDev.getScannerModel());
        assertEquals("em3296", mDev.getXmlMarking());
        assertArrayEquals(new String[] {"em3296_setting_1d.xml", "em3296_setting_2d.xml"},
                mDev.getSymbologyParamsXmlList());
        assertEquals(500, mDev.getDelayStartDecodeTime());
    }

    @Test
    public void openCloseSleepWakeSwitchThePower() throws Exception {
        mDev = driver();
        assertTrue(mDev.open());
        assertTrue(mDev.isOpened());
        assertEquals("1", otg());
        mDev.sleep();
        assertFalse(mDev.isOpened());
        assertEquals("0", otg());
        mDev.wakeUp();
        assertTrue(mDev.isOpened());
        assertEquals("1", otg());
        assertTrue(mDev.close());
        assertFalse(mDev.isOpened());
        assertEquals("0", otg());
    }

    @Test
    public void scanGivesResultThenCancelWithoutLateTimeoutThenTimeoutThenNoAckFailure() throws Exception {
        mDev = driver();
        mDev.setOnScanListener(new ScanDevInterface.OnScanListener() {
            public void onScanStartReady() {
            }

            public void onScanComplete(int status, int type, String text, byte[] bytes) {
                mStatus.add(status);
                mText.add(String.valueOf(text));
                mBytes.add(bytes);
            }

            public void onScanComplete(int status, int type, String text) {
                mStatus.add(status);
            }

            public void onParamSetComplete(int status, int msgType) {
            }

            public void onScannerReset(int status) {
            }
        });
        assertTrue(mDev.open());
        mDev.updateScannerParam("key_scan_timeout", "10", false); // tenths of a second

        Scene.show("EM3296-0042");
        // t0 is taken before startScan, so awaitNext(t0) waits for a message posted with no delay
        // and awaitNext(t0 + 1000) for the 1000 ms scan timeout.
        long t0 = SystemClock.uptimeMillis();
        mDev.startScan();
        awaitNext(t0); // the result
        // Runs the posted result so the listener records it.
        shadowOf(getMainLooper()).idle();
        assertEquals(Integer.valueOf(0), mStatus.get(0));
        assertEquals("EM3296-0042", mText.get(0));
        assertArrayEquals("EM3296-0042".getBytes(), mBytes.get(0));
        // The "10" from key_scan_timeout reaches the engine as 1000 ms.
        assertEquals("1000", mEngine.setting("0313000"));

        Scene.clear();
        mDev.startScan();
        awaitNext(t0 + 1000); // the ACK dropped the 500 ms no-response message
        mDev.stopScan();
        awaitNext(t0); // the cancel
        // Idling 2 s, well past the 1000 ms timeout, shows that the cancel left no timeout behind:
        // the list holds exactly 0 and -2.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(0, -2), mStatus);

        t0 = SystemClock.uptimeMillis();
        mDev.startScan();
        awaitNext(t0 + 1000);
        // Running 1000 ms lets the timeout scheduled at t0 + 1000 fire and report -1.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of(0, -2, -1), mStatus);

        Files.write(new File(OTG).toPath(), "0".getBytes()); // the engine stops answering
        t0 = SystemClock.uptimeMillis();
        mDev.startScan();
        awaitNext(t0 + 500); // no ACK: the scan ends as failed, with no timeout after it
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Idling a further second adds nothing after -3.
        assertEquals(List.of(0, -2, -1, -3), mStatus);
    }

    private ScanDevInterface driver() throws Exception {
        // Builds the driver from the fresh loader; the cast holds because ScanDevInterface comes
        // from the sandbox for both sides.
        return (ScanDevInterface) mFresh.loadClass(DRIVER).getConstructor(Context.class)
                .newInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The driver reads its properties when its class loads, and the factory keeps the device it
     * found; all test classes share one Robolectric sandbox (a second one cannot bind the JNI
     * libraries again), so another test may have loaded them. This loads the V20 scanner classes
     * afresh, all but their interface, and takes the rest from the sandbox.
     */
    private static ClassLoader fresh() {
        ClassLoader sandbox = EM3296ScanDevTest.class.getClassLoader();
        // The sandbox is the parent, so every class not redefined here resolves exactly as in
        // other tests.
        return new ClassLoader(sandbox) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Locking per name keeps two threads from defining the same class twice.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    // The prefix test also matches nested types such as
                    // ScanDevInterface$OnScanListener, so the listener interfaces stay shared
                    // while all other scanner classes are redefined.
                    if (c == null && name.startsWith("com.cydaza.scan.dev.")
                            && !name.startsWith(ScanDevInterface.class.getName())) {
                        // Reads the class file that the sandbox loader can see and defines it in
                        // this loader, so its static fields are new.
                        try (InputStream in = sandbox.getResourceAsStream(name.replace('.', '/') + ".class")) {
                            byte[] b = in.readAllBytes();
                            c = defineClass(name, b, 0, b.length);
                        } catch (IOException e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    // Classes already defined here come back from the cache; everything else goes
                    // to the sandbox.
                    return c != null ? c : super.loadClass(name, resolve);
                }
            }
        };
    }

    private static String otg() throws Exception {
        // No trimming, so the driver must write a bare "0" or "1" for the assertions to match.
        return new String(Files.readAllBytes(new File(OTG).toPath()));
    }

    /**
     * Waits, without running the main looper, until its next message is the one due at that time,
     * seen twice: while the driver's threads remove a message, Robolectric sees a message due now
     * for a moment, and running the looper then can run one before it is due.
     */
    private static void awaitNext(long when) throws InterruptedException {
        // seen counts consecutive polls on which the next task is due at when; one mismatch resets
        // it to 0. Example: due times t0, t0, t0 leave seen at 2 and the loop stops after two
        // polls.
        int seen = 0;
        // 500 polls of 10 ms cap the wait at about 5 s.
        for (int i = 0; i < 500 && seen < 2; i++) {
            Thread.sleep(10);
            seen = shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() == when ? seen + 1 : 0;
        }
        assertEquals(2, seen);
    }

    /** Waits until done holds (5 s at most). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 500 checks 10 ms apart give the 5 s limit.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
