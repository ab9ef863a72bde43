/*
 * Chooses and builds the scanner driver for the device without making the caller wait. create
 * returns a plain BaseScanDev at once and starts a background thread that holds a partial wake
 * lock. That thread first retries the type saved in persist.sys.scan.type, then probes every known
 * model in a fixed order, and finally falls back to BaseScanDev. Probes read a sysfs file that
 * names the module, check for a device node, or open the serial tty and ask the module for its
 * name or revision. All state is static: the winner sits in sSdi, goes to the listener, and its
 * type string is saved so the next run tries it first.
 */
package com.cydaza.scan.dev;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.cydaza.OdmUtil;
import com.cydaza.scan.Log;
import com.cydaza.scan.ScanConstants;
import com.cydaza.scan.dev.honey.N3601ScanDev_V20;
import com.cydaza.scan.dev.honey.N4313ScanDev_V20;
import com.cydaza.scan.dev.honey.N56xxScanDev_V20;
import com.cydaza.scan.dev.honey.N6603ScanDev_V20;
import com.cydaza.scan.dev.honey.N6703ScanDev_V20;
import com.cydaza.scan.dev.minde.UE966ScanDev_V20;
import com.cydaza.scan.dev.newland.CM30ScanDev_V20;
import com.cydaza.scan.dev.newland.CM60ScanDev_V20;
import com.cydaza.scan.dev.newland.EM3296ScanDev_V20;
import com.cydaza.scan.dev.zebra.EM1350ScanDev_V20;
import com.cydaza.scan.dev.zebra.SE2100ScanDev_V20;
import com.cydaza.scan.dev.zebra.SE4500ScanDev_V20;
import com.cydaza.scan.dev.zebra.SE4710ScanDev_V20;
import com.cydaza.scan.dev.zebra.SE4720ScanDev_V20;
import com.cydaza.scan.dev.zebra.SE4750ScanDev_V20;
import com.cydaza.scan.dev.zebra.SE955ScanDev_V20;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * This class use to create BaseScanDev instance. BaseScanDev is specify with the
 * product feature type. it will auto detect the scan model to instantiation the
 * scandev.
 */
public class ScanDevFactory {
    private static final String TAG = "ScanDevFactory";
	/**
	 * System property naming the serial tty used by the N4313, SE955, EM1350 and UE966 probes; the
	 * default below applies when it is unset.
	 */
	private static final String PROP_KEY_SCAN_TTYDEV = "ro.scan.ttydev";
    private static final String DEF_SCAN_TTYDEV = "/dev/ttyHSL1";

    /**
     * Substrings matched against the name a serial module reports; SE-965 is also accepted by the
     * SE955 probe.
     */
    private static final String SCANNER_NAME_SE955 = "SE-955";
    private static final String SCANNER_NAME_SE965 = "SE-965";
    private static final String SCANNER_NAME_EM1350 = "EM1350";
    /**
     * The N4313 probe accepts any reported name containing this substring.
     */
    private static final String SCANNER_NAME_N4313 = "N4300";
    /**
     * Matched as a case-sensitive prefix of the software revision, not of the scanner name.
     */
    private static final String UE966_SWREVISION = "uE966";

    /**
     * Retry counts and delays are read once at class load and may be overridden by read-only
     * properties. With the defaults, step 1 makes 4 attempts spaced 300 ms apart and step 2 makes
     * 9 full rounds spaced 500 ms apart.
     */
    private static final int RETRY_TIMES_PART1_DEFAULT = 4;
    private static final int RETRY_TIMES_PART1_FOR_CONFIRM_TYPE = SystemProperties
            .getInt("ro.scan.dev.retry.times.part1", RETRY_TIMES_PART1_DEFAULT);

    private static final int RETRY_TIMES_PART2_DEFAULT = 9;
    private static final int RETRY_TIMES_PART2_FOR_FINDING_TYPE = SystemProperties
            .getInt("ro.scan.dev.retry.times.part2", RETRY_TIMES_PART2_DEFAULT);

    private static final int WAIT_DELAY_MS_PART1_DEFAULT = 300;
    private static final int WAIT_DELAY_MS_PART1_FOR_CONFIRM_TYPE = SystemProperties
            .getInt("ro.scan.dev.wait.delay.part1", WAIT_DELAY_MS_PART1_DEFAULT);

    private static final int WAIT_DELAY_MS_PART2_DEFAULT = 500;
    private static final int WAIT_DELAY_MS_PART2_FOR_FINDING_TYPE = SystemProperties
            .getInt("ro.scan.dev.wait.delay.part2", WAIT_DELAY_MS_PART2_DEFAULT);

    /**
     * The detected driver, or null until a probe succeeds. It is never reset to null, so a later
     * create call skips both search steps and hands back the same object.
     */
    private static ScanDevInterface sSdi = null;
    /**
     * Milliseconds tryOpenDevice waits between open and isOpened. Each tryCreateDevice round adds
     * 10, so step 2 waits 50 ms in round 1 and 130 ms in round 9; step 1 always uses the starting
     * value.
     */
    private static int sOpenDelayTime = 50;

    /**
     * Receives the detected driver once, on the detection thread rather than the caller's thread.
     */
    private static ScanDevInterface.OnDeviceCreateListener sDeviceCreateListener;

    private static Context sContext;

    /**
     * Keeps the CPU running while detection sleeps between retries, so probing is not stalled by
     * suspend.
     */
    private static PowerManager.WakeLock sWakeLock;

    /**
     * Returns a new BaseScanDev right away, not the detected driver; the real driver reaches the
     * caller later through l. Each call replaces the shared context, listener and wake lock, then
     * starts its own detection thread.
     */
    public static ScanDevInterface create(Context context, ScanDevInterface.OnDeviceCreateListener l) {
        sContext = context;
        sDeviceCreateListener = l;
        PowerManager pm = (PowerManager) sContext.getSystemService(Context.POWER_SERVICE);
        sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        CheckTypeThread checkTypeThread = new CheckTypeThread();
        checkTypeThread.start();
        return new BaseScanDev(sContext);
    }

    /**
     * Runs the three detection steps in order. Step 3 guarantees sSdi is non-null before the
     * listener is called and the type is saved.
     */
    private static class CheckTypeThread extends Thread {
        @Override
        public void run() {
            sWakeLock.acquire();

            // (1) try the scanner type saved in persist.sys.scan.type
            String scanType = SystemProperties.get("persist.sys.scan.type", "DEF_SCAN");
            // "DEF_SCAN" marks that no type has been saved yet, so step 1 is skipped entirely.
            if (!scanType.equals("DEF_SCAN")) {
                int k = 0;
                // The post-increment runs the body exactly RETRY_TIMES_PART1_FOR_CONFIRM_TYPE
                // times: k takes 0..3 for the default of 4.
                while (k++ < RETRY_TIMES_PART1_FOR_CONFIRM_TYPE) {
                    // A saved string that matches none of the keys leaves sSdi null, so step 1
                    // only waits out its retries before step 2 begins.
                    tryCreateCertainDevice(scanType);
                    if (sSdi != null) {
                        break;
                    }
                    // The delay also runs after the last failed attempt, adding one extra wait
                    // before step 2.
                    OdmUtil.delayms(WAIT_DELAY_MS_PART1_FOR_CONFIRM_TYPE);
                }
            }

            // (2) search all scanner types when none was saved or the saved type could not be
            // created.
            if (null == sSdi) {
                // Each pass probes every model once via tryCreateDevice; the loop leaves as soon
                // as any probe fills sSdi.
                int i = 0;
                while (i++ < RETRY_TIMES_PART2_FOR_FINDING_TYPE) {
                    tryCreateDevice();
                    if (sSdi != null) {
                        break;
                    }
                    //give the external devices time to enumerate before the next round
                    OdmUtil.delayms(WAIT_DELAY_MS_PART2_FOR_FINDING_TYPE);
                }
            }

            // (3) If no scanner was found.
            if (null == sSdi) {
                // Fallback when nothing was detected, so the listener always receives a non-null
                // driver.
                sSdi = new BaseScanDev(sContext);
            }
            sDeviceCreateListener.onDeviceCreateSuccess(sSdi);
            // Saving the model's type string lets step 1 confirm the same module directly on the
            // next run, without a full search.
            SystemProperties.set("persist.sys.scan.type",
                    ScanConstants.scannerModelToTypeStr(sSdi.getScannerModel()));
            // Released only after the listener returns, so the lock also covers the listener's
            // work.
            sWakeLock.release();
        }
    }

    /**
     * Chooses one probe by substring match against the saved type; the first branch that matches
     * wins, so branch order matters. A string matching no branch does nothing, and an already-set
     * sSdi returns at once.
     */
    private static void tryCreateCertainDevice(String type) {
        if (sSdi != null) {
            return;
        }
        // indexOf != -1 is the same test as contains, used interchangeably in this chain.
        if (type.indexOf("SE4500") != -1) {
            sSdi = tryCreateSE4500(sContext);
        } else if (type.contains("SE4750")) {
            sSdi = tryCreateSE4750(sContext);
        } else if (type.contains("SE2100")) {
            sSdi = tryCreateSE2100(sContext);
        } else if (type.contains("SE4720")) {
            sSdi = tryCreateSE4720(sContext);
        } else if (type.contains("SE4710")) {
            sSdi = tryCreateSE4710(sContext);
        } else if (type.contains("N6603")) {
            sSdi = tryCreateN6603(sContext);
        } else if (type.contains("N3601")) {
            sSdi = tryCreateN3601(sContext);
        } else if (type.contains("N6703")) {
            sSdi = tryCreateN6703(sContext);
        } else if (type.contains("CM60")) {
            sSdi = tryCreateCM60(sContext);
        } else if (type.contains("CM30")) {
            sSdi = tryCreateCM30(sContext);
        } else if (type.contains("EM3296")) {
            sSdi = tryCreateEM3296(sContext);
        } else if (type.contains("EM1350")) {
            sSdi = tryCreateEM1350(sContext);
        } else if (type.indexOf("SE955") != -1) {
            sSdi = tryCreateSE955(sContext);
        } else if (type.indexOf("UE966") != -1) {
            sSdi = tryCreateUE966(sContext);
        } else if (type.indexOf("N4313") != -1) {
            sSdi = tryCreateN4313(sContext);
        } else if (type.contains("N56xx")) {
            sSdi = tryCreateN56xx(sContext);
        }
    }

    /**
     * Tries each model in a fixed order until one succeeds, since every step is skipped once sSdi
     * is set. Sysfs and device-node checks come first; the serial probes, which open and close the
     * tty, come last. N4313 is tried before EM1350 here, the reverse of the order in
     * tryCreateCertainDevice.
     */
    private static void tryCreateDevice() {
        if (null == sSdi) {
            sSdi = tryCreateSE4500(sContext);
        }
        if (null == sSdi) {
            sSdi = tryCreateSE4750(sContext);
        }
        if (null == sSdi) {
            sSdi = tryCreateSE2100(sContext);
        }
        if (null == sSdi) {
            sSdi = tryCreateSE4720(sContext);
        }
        if (null == sSdi) {
            sSdi = tryCreateSE4710(sContext);
        }
        if (null == sSdi) {
            sSdi = tryCreateN6603(sContext);
        }
        if (null == sSdi) {
            sSdi = tryCreateN3601(sContext);
        }
        if (null == sSdi) {
            sSdi = tryCreateN6703(sContext);
        }
        if (null == sSdi) {
            sSdi = tryCreateCM60(sContext);
        }
        if (null == sSdi) {
            sSdi = tryCreateCM30(sContext);
        }
        if (null == sSdi) {
            sSdi = tryCreateEM3296(sContext);
        }
        if (null == sSdi) {
            sSdi = tryCreateN4313(sContext);
        }
        if (null == sSdi) {
            sSdi = tryCreateEM1350(sContext);
        }
        if (null == sSdi) {
            sSdi = tryCreateSE955(sContext);
        }
        if (null == sSdi) {
            sSdi = tryCreateUE966(sContext);
        }
        if (null == sSdi) {
            sSdi = tryCreateN56xx(sContext);
        }
        // wait a little longer after opening serial devices in the next round
        sOpenDelayTime += 10;
    }

    /**
     * Succeeds when /dev/CM30 exists, or when the debug property forces it even without the node.
     * No open is attempted here.
     */
    private static ScanDevInterface tryCreateCM30(Context context) {
        final File file = new File("/dev/CM30");
        boolean exist = file.exists();
        boolean forceDebug = SystemProperties.getBoolean("persist.sys.cm30.force.debug", false);
        if (!exist && !forceDebug) {
            return null;
        }
        Log.d(TAG, "tryCreateCM30 ok!");
        return new CM30ScanDev_V20(context);
    }

    /**
     * Same rule as tryCreateCM30, using the CM60 node and its own debug property.
     */
    private static ScanDevInterface tryCreateCM60(Context context) {
        final File file = new File("/dev/CM60");
        boolean exist = file.exists();
        boolean forceDebug = SystemProperties.getBoolean("persist.sys.cm60.force.debug", false);
        if (!exist && !forceDebug) {
            return null;
        }
        Log.d(TAG, "tryCreateCM60 ok!");
        return new CM60ScanDev_V20(context);
    }

    /**
     * Reads the first line of the shared n5600 sysfs file and requires an exact, case-sensitive
     * "n5600". A missing file, an empty file (readLine gives null) or any exception all return
     * null. The N6603, N3601 and N6703 probes read the same file, each for its own name.
     */
    private static ScanDevInterface tryCreateN56xx(Context context) {
        final File file = new File("/sys/devices/virtual/misc/n5600/2d_exist_type");
        if (file.exists()) {
            BufferedReader input = null;
            try {
                input = new BufferedReader(new FileReader(file));
                String name = input.readLine();
                if ("n5600".equals(name)) {
                    Log.d(TAG, "tryCreateN56xx ok!");
                    return new N56xxScanDev_V20(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The reader is closed in finally, so it is released whether the name matched,
                // failed to match or an exception was thrown.
                if (null != input) {
                    try {
                        input.close();
                        input = null;
                    } catch (IOException e) {
   
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same pattern as tryCreateN56xx on the same file, matching "n6603".
     */
    private static ScanDevInterface tryCreateN6603(Context context) {
        final File file = new File("/sys/devices/virtual/misc/n5600/2d_exist_type");
        if (file.exists()) {
            BufferedReader input = null;
            try {
                input = new BufferedReader(new FileReader(file));
                String name = input.readLine();
                if ("n6603".equals(name)) {
                    Log.d(TAG, "tryCreateN6603 ok!");
                    return new N6603ScanDev_V20(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != input) {
                    try {
                        input.close();
                        input = null;
                    } catch (IOException e) {
   
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same pattern on the n5600 file, matching "n3601".
     */
    private static ScanDevInterface tryCreateN3601(Context context) {
        final File file = new File("/sys/devices/virtual/misc/n5600/2d_exist_type");
        if (file.exists()) {
            BufferedReader input = null;
            try {
                input = new BufferedReader(new FileReader(file));
                String name = input.readLine();
                if ("n3601".equals(name)) {
                    Log.d(TAG, "tryCreateN3601 ok!");
                    return new N3601ScanDev_V20(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != input) {
                    try {
                        input.close();
                        input = null;
                    } catch (IOException e) {
   
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same pattern on the n5600 file, matching "n6703".
     */
    private static ScanDevInterface tryCreateN6703(Context context) {
        final File file = new File("/sys/devices/virtual/misc/n5600/2d_exist_type");
        if (file.exists()) {
            BufferedReader input = null;
            try {
                input = new BufferedReader(new FileReader(file));
                String name = input.readLine();
                if ("n6703".equals(name)) {
                    Log.d(TAG, "tryCreateN6703 ok!");
                    return new N6703ScanDev_V20(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != input) {
                    try {
                        input.close();
                        input = null;
                    } catch (IOException e) {
   
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the first line of the moto_sdl sysfs file, shared with the SE4500, SE4750, SE4720 and
     * SE4710 probes, and requires exactly "se2100".
     */
    private static ScanDevInterface tryCreateSE2100(Context context) {
        final File file = new File("/sys/devices/virtual/misc/moto_sdl/2d_exist_type");
        if (file.exists()) {
            BufferedReader input = null;
            try {
                input = new BufferedReader(new FileReader(file));
                String name = input.readLine();
                if ("se2100".equals(name)) {
                    Log.d(TAG, "tryCreateSE2100 ok!");
                    return new SE2100ScanDev_V20(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != input) {
                    try {
                        input.close();
                        input = null;
                    } catch (IOException e) {
   
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same pattern on the moto_sdl file, matching "se4720".
     */
    private static ScanDevInterface tryCreateSE4720(Context context) {
        final File file = new File("/sys/devices/virtual/misc/moto_sdl/2d_exist_type");
        if (file.exists()) {
            BufferedReader input = null;
            try {
                input = new BufferedReader(new FileReader(file));
                String name = input.readLine();
                if ("se4720".equals(name)) {
                    Log.d(TAG, "tryCreateSE4720 ok!");
                    return new SE4720ScanDev_V20(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != input) {
                    try {
                        input.close();
                        input = null;
                    } catch (IOException e) {
   
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same pattern on the moto_sdl file, matching "se4710".
     */
    private static ScanDevInterface tryCreateSE4710(Context context) {
        final File file = new File("/sys/devices/virtual/misc/moto_sdl/2d_exist_type");
        if (file.exists()) {
            BufferedReader input = null;
            try {
                input = new BufferedReader(new FileReader(file));
                String name = input.readLine();
                if ("se4710".equals(name)) {
                    Log.d(TAG, "tryCreateSE4710 ok!");
                    return new SE4710ScanDev_V20(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != input) {
                    try {
                        input.close();
                        input = null;
                    } catch (IOException e) {
   
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same pattern on the moto_sdl file, matching "se4750".
     */
    private static ScanDevInterface tryCreateSE4750(Context context) {
        final File file = new File("/sys/devices/virtual/misc/moto_sdl/2d_exist_type");
        if (file.exists()) {
            BufferedReader input = null;
            try {
                input = new BufferedReader(new FileReader(file));
                String name = input.readLine();
                if ("se4750".equals(name)) {
                    Log.d(TAG, "tryCreateSE4750 ok!");
                    return new SE4750ScanDev_V20(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != input) {
                    try {
                        input.close();
                        input = null;
                    } catch (IOException e) {
   
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same pattern on the moto_sdl file, matching "se4500"; it is tried first in every round.
     */
    private static ScanDevInterface tryCreateSE4500(Context context) {
        final File file = new File("/sys/devices/virtual/misc/moto_sdl/2d_exist_type");
        if (file.exists()) {
            BufferedReader input = null;
            try {
                input = new BufferedReader(new FileReader(file));
                String name = input.readLine();
                if ("se4500".equals(name)) {
                    Log.d(TAG, "tryCreateSE4500 ok!");
                    return new SE4500ScanDev_V20(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != input) {
                    try {
                        input.close();
                        input = null;
                    } catch (IOException e) {
   
                    }
                }
            }
        }
        return null;
    }

    /**
     * Opens the serial tty, asks the module for its name and closes the port whatever the outcome.
     * On a match it returns the driver object already closed; otherwise it returns null.
     */
    private static ScanDevInterface tryCreateN4313(Context context) {
        boolean isScannerN4313 = false;
        String scannerName = null;
        String ttyDevName = SystemProperties.get(PROP_KEY_SCAN_TTYDEV, DEF_SCAN_TTYDEV);
        N4313ScanDev_V20 scanDev = new N4313ScanDev_V20(context, ttyDevName);
        if (tryOpenDevice(scanDev)) {
            scannerName = scanDev.getScannerName();
        }
        // isEmpty also covers null, the value left when the open failed.
        if (!TextUtils.isEmpty(scannerName) && scannerName.contains(SCANNER_NAME_N4313)) {
            Log.d(TAG, "tryCreateN4313 ok!");
            isScannerN4313 = true;
        }
        scanDev.close();
        return isScannerN4313 ? scanDev : null;
    }

    /**
     * Same serial probe as tryCreateN4313, but it accepts a name containing either SE-955 or
     * SE-965.
     */
    private static ScanDevInterface tryCreateSE955(Context context) {
        boolean isScannerSE955 = false;
        String scannerName = null;
        String ttyDevName = SystemProperties.get(PROP_KEY_SCAN_TTYDEV, DEF_SCAN_TTYDEV);
        SE955ScanDev_V20 scanDev = new SE955ScanDev_V20(context, ttyDevName);
        if (tryOpenDevice(scanDev)) {
            scannerName = scanDev.getScannerName();
        }
        if (!TextUtils.isEmpty(scannerName)
                && (scannerName.contains(SCANNER_NAME_SE955) || scannerName.contains(SCANNER_NAME_SE965))) {
            Log.d(TAG, "tryCreateSE955 ok!");
            isScannerSE955 = true;
        }
        scanDev.close();
        return isScannerSE955 ? scanDev : null;
    }

    /**
     * Same serial probe, accepting any name that contains EM1350.
     */
    private static ScanDevInterface tryCreateEM1350(Context context) {
        boolean isScannerEM1350 = false;
        String scannerName = null;
        String ttyDevName = SystemProperties.get(PROP_KEY_SCAN_TTYDEV, DEF_SCAN_TTYDEV);
        EM1350ScanDev_V20 scanDev = new EM1350ScanDev_V20(context, ttyDevName);
        if (tryOpenDevice(scanDev)) {
            scannerName = scanDev.getScannerName();
        }
        if (!TextUtils.isEmpty(scannerName) && scannerName.contains(SCANNER_NAME_EM1350)) {
            Log.d(TAG, "tryCreateEM1350 ok!");
            isScannerEM1350 = true;
        }
        scanDev.close();
        return isScannerEM1350 ? scanDev : null;
    }

    /**
     * Identifies the module by its software revision instead of its name; a null revision from a
     * failed open is rejected.
     */
    private static ScanDevInterface tryCreateUE966(Context context) {
        boolean isScannerUE966 = false;
        String swRevision = null;
        String ttyDevName = SystemProperties.get(PROP_KEY_SCAN_TTYDEV, DEF_SCAN_TTYDEV);
        UE966ScanDev_V20 scanDev = new UE966ScanDev_V20(context, ttyDevName);
        if(tryOpenDevice(scanDev)) {
            swRevision = scanDev.getSwRevision();
        }
        if (swRevision != null && swRevision.startsWith(UE966_SWREVISION)) {
            Log.d(TAG, "tryCreateUE966 ok!");
            isScannerUE966 = true;
        }
        scanDev.close();
        return isScannerUE966 ? scanDev : null;
    }

    /**
     * The static hardware check runs first, so no driver object is built on unsupported devices. A
     * successful open alone counts as detection, with no name check, and the port is closed before
     * returning.
     */
    private static ScanDevInterface tryCreateEM3296(Context context) {
        boolean supportScannerEM3296 = EM3296ScanDev_V20.isHardwareSupported();
        if (!supportScannerEM3296) {
            return null;
        }
        boolean isScannerEM3296 = false;
        EM3296ScanDev_V20 scanDev = new EM3296ScanDev_V20(context);
        if (tryOpenDevice(scanDev)) {
            isScannerEM3296 = true;
        }
        scanDev.close();
        return isScannerEM3296 ? scanDev : null;
    }

    /**
     * Both results must hold: open reporting success and isOpened being true after the
     * sOpenDelayTime wait. For example, open may return true, but if isOpened is false after 50 ms
     * in round 1, the probe fails.
     */
    private static boolean tryOpenDevice(ScanDevInterface scanDev) {
        boolean deviceEnable = scanDev.open();
        OdmUtil.delayms(sOpenDelayTime);
        boolean deviceOpen = scanDev.isOpened();
        return deviceEnable && deviceOpen;
    }

    /**
     * Only the static members are used, so no instances are created.
     */
    private ScanDevFactory() {

    }
}
