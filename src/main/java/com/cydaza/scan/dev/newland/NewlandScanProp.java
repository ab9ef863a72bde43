/*
 * Gathers Android system property keys and two switch value strings for the Newland scanner as
 * constants, with no state or logic.
 */
package com.cydaza.scan.dev.newland;

public class NewlandScanProp {
    /**
     * Under Android's property rules, keys that start with persist. are kept across reboots and
     * keys that start with ro. cannot be changed once set.
     */
    public static final String PROP_UPGRADE_TYPE = "persist.sys.upgrade.type";
    public static final String PROP_UPGRADE_FILENAME = "persist.sys.upgrade.filename";
    public static final String PROP_SYSTEM_READY = "persist.sys.wait";
    public static final String PROP_SCANNER_DISPLAY = "persist.sys.scan.display";
    public static final String PROP_SCANNER_INFO = "persist.sys.scan.info";
    public static final String PROP_SCANNER_API = "ro.build.scanner.api";
    public static final String PROP_SCANNER_JNI_TYPE = "persist.sys.jni.type";
    public static final String PROP_SCANNER_JNI_DRV = "persist.sys.jni.driver";
    public static final String PROP_SCANNER_DECODEKEY = "persist.sys.decodekey";
    public static final String PROP_SCANNER_CHIPVERIFY = "persist.sys.chipverify";
    public static final String PROP_SCANNER_WORKMODE = "ro.config.scanmode";
    /**
     * A sys. key without the persist. prefix is not kept across a reboot.
     */
    public static final String PROP_SCANNER_POWERPLAN = "sys.power.plan.enable";
    public static final String PROP_INDUCTION_IMAGE = "persist.sys.induction.image";
    public static final String PROP_INDUCTION_SENSOR = "persist.sys.induction.sensor";
    public static final String PROP_SCANNER_CAMERATYPE = "persist.build.scancamera";

    public static final String PROP_SCANNER_SO_VER = "persist.sys.nls.sdk.jni.int";

    /**
     * These are value strings, not property keys; nothing here ties them to a particular key.
     */
    public static final String PROP_SWITCH_OFF = "switch_off";
    public static final String PROP_SWITCH_ON = "switch_on";
}
