package com.cydaza.bd1;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class Bd1Manager {
    private static final String TAG = "Bd1Manager";
    private static final boolean DEBUG = true;

    /**
     * Name looked up in ServiceManager; it must match the name the service registers under, or
     * every call fails.
     */
    public static final String BD1_SERVICE = "bd1Service";

    /**
     * Permission a caller needs for enable, disable, settingsDisable and requestTXSQ (else they
     * throw SecurityException), and a receiver needs for the position and message reports.
     */
    public static final String BD1_PERMISSION = "com.cydaza.permission.BD1";

    public static final String BD1_ENABLED_CHANGED_ACTION = "com.cydaza.bd1.BD1_ENABLED_CHANGED";
    /**
     * Int extra carried by BD1_ENABLED_CHANGED_ACTION: 1 enabled, 0 disabled.
     */
    public static final String EXTRA_BD1_ENABLED = "enabled";

    public static final String BD1_SIGNAL_CHANGED_ACTION = "com.cydaza.bd1.BD1_SIGNAL_CHANGED";

    /**
     * Report a positioning information instantly
     */
    public static final String BD1_DWXX_REPORT_ACTION = "com.cydaza.bd1.BD1_DWXX_REPORT_ACTION";
    public static final String EXTRA_BD1_DWXX = "dwxx";

    /**
     * Report a command sending information(通信信息) instantly
     */
    public static final String BD1_TXXX_REPORT_ACTION = "com.cydaza.bd1.BD1_TXXX_REPORT_ACTION";
    public static final String EXTRA_BD1_TXXX = "txxx";
    /**
     * Sent with BD1_TXXX_REPORT_ACTION alongside EXTRA_BD1_TXXX.
     */
    public static final String EXTRA_BD1_TXXX_ID = "id";
    /**
     * Report a identification information(身份信息) instantly
     */
    public static final String BD1_ICXX_REPORT_ACTION = "com.cydaza.bd1.BD1_ICXX_REPORT_ACTION";
    public static final String EXTRA_BD1_ICXX = "icxx";

    /**
     * Report a status information(自检信息) instantly
     */
    public static final String BD1_ZJXX_REPORT_ACTION = "com.cydaza.bd1.BD1_ZJXX_REPORT_ACTION";
    public static final String EXTRA_BD1_ZJXX = "zjxx";
    /**
     * Sent with BD1_ZJXX_REPORT_ACTION alongside EXTRA_BD1_ZJXX.
     */
    public static final String EXTRA_BD1_POWER = "power";

    /**
     * Report a time information(时间信息) instantly
     */
    public static final String BD1_SJXX_REPORT_ACTION = "com.cydaza.bd1.BD1_SJXX_REPORT_ACTION";
    public static final String EXTRA_BD1_SJXX = "sjxx";

    /**
     * Report a response information(反馈信息) instantly
     */
    public static final String BD1_FKXX_REPORT_ACTION = "com.cydaza.bd1.BD1_FKXX_REPORT_ACTION";
    /**
     * These three keys belong to BD1_FKXX_REPORT_ACTION; generic names like "flag" only mean this
     * when read from that action.
     */
    public static final String EXTRA_BD1_FKXX_FLAG = "flag";
    public static final String EXTRA_BD1_FKXX_WAITTIME = "wait_time";
    public static final String EXTRA_BD1_FKXX_CMD = "cmd";


    /**
     * Created eagerly; the private constructor makes getDefault the only way to get an instance.
     */
    private static Bd1Manager sInstance = new Bd1Manager();
    private static IBd1Service sService = null;

    private Bd1Manager() {
    }

    public static Bd1Manager getDefault() {
        return sInstance;
    }

    private static IBd1Service getService()
    {
        if (sService != null) {
            return sService;
        }
        // asInterface yields null when no service is registered under BD1_SERVICE, so nothing is
        // cached and the lookup is retried on the next call. Once found, the proxy is kept for the
        // life of the process.
        sService = IBd1Service.Stub.asInterface(ServiceManager.getService(BD1_SERVICE));
        return sService;
    }

    /**
     * Get device's identification information.
     * @return null if error occurred
     */
    public int[] getICInfo() {
        try {
            return getService().getICInfo();
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in getICInfo", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException in getICInfo", e);
        }
        // Null means the call did not complete; callers cannot tell a missing service from a dead
        // one.
        return null;
    }

    /**
     * Enable bd-1 service
     * @return false if error occurred
     */
    public boolean enable() {
        try {
            return getService().enable();
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in enable", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException in enable", e);
        }
        // Every request method below returns false on failure, which callers cannot tell from the
        // service itself answering false.
        return false;
    }

    /**
     * Disable bd-1 service
     * @return false if error occurred
     */
    public boolean disable() {
        try {
            return getService().disable();
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in disable", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException in disable", e);
        }
        return false;
    }

    /**
     * Disable bd-1 service through the settings path
     * @return false if error occurred
     */
    public boolean settingsDisable() {
        try {
            return getService().settingsDisable();
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in settingsDisable", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException in settingsDisable", e);
        }
        return false;
    }

    /**
     * Check bd-1 service enabled or not.
     * @return false if error occurred
     */
    public boolean isEnabled() {
        try {
            return getService().isEnabled();
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in isEnabled", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException in isEnabled", e);
        }
        // False covers both "disabled" and "service unreachable", so it does not prove the service
        // is off.
        return false;
    }

    /**
     * Request positioning information(定位信息) immediately
     * @param interval request frequency
     * @return false if error occurred
     */
    public boolean requestDWSQ(int interval) {
        try {
            return getService().requestDWSQ(interval);
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in requestDWSQ", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException in requestDWSQ", e);
        }
        return false;
    }

    /**
     * Send text message(通信信息发送) immediately
     * @param dest UID of destination
     * @param message text to send
     * @return false if error occurred
     */
    public boolean requestTXSQ(String dest, String message) {
        try {
            return getService().requestTXSQ(dest, message);
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in requestTXSQ", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException in requestTXSQ", e);
        }
        return false;
    }

    /**
     * Request identification information(身份信息) immediately
     * @return false if error occurred
     */
    public boolean requestICJC() {
        try {
            return getService().requestICJC();
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in requestICJC", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException in requestICJC", e);
        }
        return false;
    }

    /**
     * Request status information(自检信息) immediately
     * @param interval request frequency
     * @return false if error occurred
     */
    public boolean requestXTZJ(int interval) {
        try {
            return getService().requestXTZJ(interval);
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in requestXTZJ", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException in requestXTZJ", e);
        }
        return false;
    }

    /**
     * Request time information(时间信息) immediately
     * @param interval request frequency
     * @return false if error occurred
     */
    public boolean requestSJSC(int interval) {
        try {
            return getService().requestSJSC(interval);
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in requestSJSC", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException in requestSJSC", e);
        }
        return false;
    }

    /**
     * Response to a positioning information request
     */
    public void reportDWXX() {}

    /**
     * Response to a command request
     */
    public void reportTXXX() {}

    /**
     * Response to a Identification information request
     */
    public void reportICXX() {}

    /**
     * Response to a status information request
     */
    public void reportZJXX() {}

    /**
     * Response to time information request
     */
    public void reportSJXX() {}
}
