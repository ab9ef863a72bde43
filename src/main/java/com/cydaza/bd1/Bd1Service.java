/*
 * Exposes a BD1 device to other processes as a binder service and forwards the device's native
 * reports to apps as broadcasts. init builds a single instance, which registers as "bd1Service",
 * restores the enabled state from the global "bd1_mode" setting and starts watching the secure
 * "bds_testmode_enabled" setting. enable and disable wrap native_init and native_release, keep a
 * partial wake lock while the device is on and broadcast BD1_ENABLED_CHANGED. The private report
 * methods receive native results and rebroadcast them as extras. A change of test mode is passed
 * to EventHandler, which restarts the device if it is on.
 */
package com.cydaza.bd1;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import java.lang.ref.WeakReference;

public class Bd1Service extends IBd1Service.Stub {
    private static final String TAG = "Bd1Service";

    private static final boolean DEBUG = true;

    /**
     * Set only inside init under the class lock, so every caller of init shares one instance.
     */
    private static Bd1Service sInstance;
    private Context mContext;

    /**
     * Not reference counted, so one release drops it however many times acquire ran.
     */
    private PowerManager.WakeLock mWakeLock = null;

    private boolean mEnabled = false;
    private AudioManager   mAudioManager;

	/**
	 * Seven zeros until reportICXX stores a new array; getICInfo returns whichever array is
	 * current.
	 */
	private int[] mBdInfo = {0,0,0,0,0,0,0};

    private EventHandler mEventHandler;
    private static final int MSG_TEST_MODE_CHANGED = 1;

    public Bd1Service(Context context) {
        Looper looper;
        // Prefers the constructing thread's looper so test-mode messages are handled on that
        // thread; the main looper is the fallback.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        mContext = context;

        mEnabled = false;

        // Registering here is why construction goes through init: a second instance would register
        // the same name again.
        ServiceManager.addService("bd1Service", this);

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Bd1Service.class.getName());
        mWakeLock.setReferenceCounted(false);

        int on = Settings.Global.getInt(mContext.getContentResolver(), "bd1_mode", 0);
        // A stored value of 1 brings the device back up at construction, before the test-mode
        // observer is registered.
        if (on == 1) enable();

        mContentResolver = context.getContentResolver();
        mContentResolver.registerContentObserver(Settings.Secure.getUriFor("bds_testmode_enabled"),
                false, mTestModeObserver);
        // Reads the starting value so that only a later real change counts as a change in
        // handleMessage.
        mTestModeOn = (Settings.Secure.getInt(mContentResolver,
           "bds_testmode_enabled", 0) == 1);
    }

    /**
     * Returns the existing instance on repeat calls and ignores the new context, logging the
     * repeat.
     */
    public static Bd1Service init(Context context) {
        synchronized (Bd1Service.class) {
            if (sInstance == null) {
                sInstance = new Bd1Service(context);
            } else {
                Log.d(TAG, "init() called multiple times!  sInstance = " + sInstance);
            }
            return sInstance;
        }
    }

    /**
     * Acquires or releases only when the held state differs, so repeated calls with the same flag
     * do nothing.
     */
    private void stayAwake(boolean awake) {
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    @Override
	public int[] getICInfo()
	{
		return mBdInfo;
	}

    @Override
    public synchronized boolean enable() {
        mContext.enforceCallingOrSelfPermission(Bd1Manager.BD1_PERMISSION, null);
        // On first enable, the WeakReference passed to native_init is the weak_this that the
        // report methods later cast back.
        if(isEnabled() == false){
	        mEnabled = native_init(new WeakReference<Bd1Service>(this));
	        stayAwake(mEnabled);
	        Intent intentOn = new Intent("com.cydaza.bd1.BD1_ENABLED_CHANGED");
	        intentOn.putExtra("enabled",1);
	        Log.d(TAG, "action = " + "com.cydaza.bd1.BD1_ENABLED_CHANGED");
	        // The broadcast with enabled=1 goes out only if native_init succeeded; on failure the
	        // method just returns false.
	        if(mEnabled)
          	mContext.sendBroadcastAsUser(intentOn, UserHandle.OWNER);
	        return mEnabled;
        }
        else {
        	Log.w(TAG,"BD1 device is already enabled! mEnabled =" + mEnabled);
        	return true;
        }
    }

    @Override
    public synchronized boolean disable() {
        mContext.enforceCallingOrSelfPermission(Bd1Manager.BD1_PERMISSION, null);
        if(isEnabled()){
	    	// A native_release result of 0 means released: mEnabled becomes false, the method
	    	// returns true and enabled=0 is broadcast. Any other result keeps mEnabled true,
	    	// returns false and sends nothing. The wake lock is released in both cases.
	    	mEnabled = native_release() == 0? false: true;
	    	stayAwake(false);
            Intent intentOff = new Intent("com.cydaza.bd1.BD1_ENABLED_CHANGED");
            intentOff.putExtra("enabled",0);
            Log.d(TAG, "action = " + "com.cydaza.bd1.BD1_ENABLED_CHANGED");
            if(!mEnabled)
            mContext.sendBroadcastAsUser(intentOff, UserHandle.OWNER);
	    	// Returns the inverse of mEnabled, which means true when the device was released.
	    	return mEnabled == true ? false : true;
	    }
	    else {
        	Log.w(TAG,"BD1 device is already disabled! mEnabled =" + mEnabled);
        	// Being already off counts as success.
        	return true;
        }
    }

    //For settings.apk management, not for user
    @Override
    public synchronized boolean settingsDisable() {
        mContext.enforceCallingOrSelfPermission(Bd1Manager.BD1_PERMISSION, null);
        if(isEnabled()){
	    	mEnabled = native_release() == 0? false: true;
	    	stayAwake(false);
            Intent intentOff = new Intent("com.cydaza.bd1.BD1_ENABLED_CHANGED");
            intentOff.putExtra("enabled",0);
            if(!mEnabled)
            mContext.sendBroadcastAsUser(intentOff, UserHandle.OWNER);
	    	return mEnabled == true ? false : true;
	    }
	    else {
        	Log.w(TAG,"BD1 device is already disabled! mEnabled =" + mEnabled);
        	return true;
        }
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    private static native void class_init_native();
    private native boolean native_init(Object weak_this);
    private native int native_release();

    /**
     * Calls native_release when the object is collected, whether or not the device is on.
     */
    @Override
    protected void finalize()
    {
        native_release();
    }

    @Override
    public boolean requestDWSQ(int freq)
    {
		return native_requestDWSQ(freq);
    }

    private native boolean native_requestDWSQ(int freq);

    /**
     * Masks each byte to 0..255 and pads it to two lowercase hex digits with a trailing space. For
     * example, {0x0A, (byte)0xFF} becomes "0a ff ". Null or empty input returns null, not "".
     */
    public String bytesToHexString(byte[] src){
    StringBuilder stringBuilder = new StringBuilder("");
	if (src == null || src.length <= 0) {
		return null;
	}
	for (int i = 0; i < src.length; i++) {
		int v = src[i] & 0xFF;
		String hv = Integer.toHexString(v);
		if (hv.length() < 2) {
			stringBuilder.append(0);
		}
		stringBuilder.append(hv);
		stringBuilder.append(" ");
	}
	return stringBuilder.toString();
    }

    @Override
    public boolean requestTXSQ(String target_uid,String message)
    {
		mContext.enforceCallingOrSelfPermission(Bd1Manager.BD1_PERMISSION, null);

		// The permission check runs first, so a caller without permission gets a SecurityException
		// even for null arguments.
		if(target_uid == null || message == null)
		{
			return false;
		}

		Log.d(TAG,"String target_uid = " + target_uid);

		Log.d(TAG,"message = {" + message + "}");

		int tar_id;
		try {
			// target_uid must be decimal text that fits in an int. For example, "123456" becomes
			// 123456, while "12a" or an out-of-range value returns false before any native call.
			tar_id = Integer.parseInt(target_uid);
		} catch (NumberFormatException e) {
			Log.e(TAG, "target_uid is not a number: " + target_uid);
			return false;
		}
		// Uses the platform default charset, the same one reportTXXX uses to decode. "AB" gives 41
		// 42, so len = 2.
		byte[] msg_buff = message.getBytes();
		int len = msg_buff.length;

		Log.d(TAG,"byte[] len = " + len);
		Log.d(TAG,"Hex msg_buff[] = {" + bytesToHexString(msg_buff) + "}");
		Log.d(TAG,"int tar_id = " + tar_id);

		return native_requestTXSQ(tar_id, msg_buff,len);
    }

    private native boolean native_requestTXSQ(int tar_id, byte[] msg_buff, int len);

    @Override
    public boolean requestICJC()
    {
		return native_requestICJC();
    }

    private native boolean native_requestICJC();

    @Override
    public boolean requestXTZJ(int freq)
    {
		return native_requestXTZJ(freq);
    }

    private native boolean native_requestXTZJ(int freq);

    @Override
    public boolean requestSJSC(int freq)
    {
		return native_requestSJSC(freq);
    }

    private native boolean native_requestSJSC(int freq);
	
	/**
	 * weak_this must be a WeakReference to a Bd1Service, as given to native_init. Any other object
	 * makes the cast throw, and the catch only prints the stack trace. A cleared reference ends
	 * the call silently.
	 */
	private void reportDWXX(Object weak_this, double latitude, double longitude, double elevation,double time)
	{
		try {

			Bd1Service c = (Bd1Service) ((WeakReference) weak_this).get();
			if (c == null) {
				return ;
			}

			Intent intent = new Intent("com.cydaza.bd1.BD1_DWXX_REPORT_ACTION");
			Bundle b = new Bundle();
			double[] dwxx = null;
			// Extra "dwxx" is ordered latitude, longitude, elevation, time.
			dwxx = new double[4];
			dwxx[0] = latitude;
			dwxx[1] = longitude;
			dwxx[2] = elevation;
			dwxx[3] = time;
			for(int i = 0; i < dwxx.length;i++) {
				Log.d(TAG, "dwxx["+i+"] =" + dwxx[i]);
			}

			b.putDoubleArray("dwxx",dwxx);

			intent.putExtras(b);

			// Only receivers holding BD1_PERMISSION get this broadcast.
			c.mContext.sendBroadcastAsUser(intent, UserHandle.OWNER, Bd1Manager.BD1_PERMISSION);
		}catch (Exception e) {
            e.printStackTrace();
        }
	}

	private void reportTXXX(Object weak_this, int type, int addr, int len, byte[] str)
	{
		try {

			Bd1Service c = (Bd1Service) ((WeakReference) weak_this).get();
			if (c == null) {
				return ;
			}

			// The whole array is decoded. len is only logged, so trailing bytes beyond len would
			// still end up in the message.
			String message = new String(str);
			Log.d(TAG, "addr = " + addr);
			Log.d(TAG, "len = " + len);

			Log.d(TAG, "message = " + message);

			Intent intent = new Intent("com.cydaza.bd1.BD1_TXXX_REPORT_ACTION");
			Bundle b = new Bundle();

			b.putString("txxx",message);
			// The sender's addr travels as "id" next to the text in "txxx". Like reportDWXX, the
			// broadcast needs BD1_PERMISSION.
			b.putInt("id",addr);

			intent.putExtras(b);

			c.mContext.sendBroadcastAsUser(intent, UserHandle.OWNER, Bd1Manager.BD1_PERMISSION);
			Log.d(TAG, "reportTXXX sendBroadcast");
		}catch (Exception e) {
            e.printStackTrace();
        }
	}

	private void reportICXX(Object weak_this,int icAddr,int icFid, int icBid, int icUflag, int icPeriod, int icLevel,int icEncrypt, int icUnum)
	{
		try {

			Bd1Service c = (Bd1Service) ((WeakReference) weak_this).get();

			if (c == null) {
				return ;
			}

			// The stored copy has seven entries and leaves out icFid. The broadcast array below
			// has all eight, so index 1 means different things in getICInfo and in "icxx".
			int[] info={icAddr, icBid, icUflag, icPeriod, icLevel, icEncrypt,icUnum};
			c.mBdInfo = info;

			Intent intent = new Intent("com.cydaza.bd1.BD1_ICXX_REPORT_ACTION");
			Bundle b = new Bundle();
			int[] icxx = null;
			icxx = new int[8];
			icxx[0] = icAddr;
			icxx[1] = icFid;
			icxx[2] = icBid;
			icxx[3] = icUflag;
			icxx[4] = icPeriod;
			icxx[5] = icLevel;
			icxx[6] = icEncrypt;
			icxx[7] = icUnum;
			for(int i = 0; i < icxx.length;i++) {
				Log.d(TAG, "ICXX["+i+"] =" + icxx[i]);
			}

			b.putIntArray("icxx",icxx);

			intent.putExtras(b);

			// Sent without a receiver permission, unlike the DWXX and TXXX reports.
			c.mContext.sendBroadcastAsUser(intent, UserHandle.OWNER);
			Log.d(TAG, "reportICXX sendBroadcast");
		}catch (Exception e) {
            e.printStackTrace();
        }
	}

	private void reportZJXX(Object weak_this, int icst, int hwst, int battery, int station, int[] power)
	{
		try {

			Bd1Service c = (Bd1Service) ((WeakReference) weak_this).get();

			if (c == null) {
				return ;
			}

			Intent intent = new Intent("com.cydaza.bd1.BD1_ZJXX_REPORT_ACTION");
			Bundle b = new Bundle();
			int[] zjxx = null;
			zjxx = new int[4];
			zjxx[0] = icst;
			zjxx[1] = hwst;
			zjxx[2] = battery;
			zjxx[3] = station;
			for(int i = 0; i < zjxx.length;i++) {
				Log.d(TAG, "zjxx["+i+"] =" + zjxx[i]);
			}

			// A null power array throws here, and the catch drops the broadcast.
			for(int i = 0; i < power.length;i++) {
				Log.d(TAG, "power["+i+"] =" + power[i]);
			}

			b.putIntArray("zjxx",zjxx);
			// power is put into the bundle as received, with no length check.
			b.putIntArray("power",power);

			intent.putExtras(b);

			c.mContext.sendBroadcastAsUser(intent, UserHandle.OWNER);
			Log.d(TAG, "reportZJXX sendBroadcast");
		}catch (Exception e) {
            e.printStackTrace();
        }
	}

	private void reportSJXX(Object weak_this, int year, int month, int day,int hour, int minute, int second)
	{
		try {

			Bd1Service c = (Bd1Service) ((WeakReference) weak_this).get();

			if (c == null) {
				return ;
			}

			Intent intent = new Intent("com.cydaza.bd1.BD1_SJXX_REPORT_ACTION");

			Bundle b = new Bundle();
			int[] sjxx = null;
			sjxx = new int[6];
			// Values are passed on as given, with no range check.
			sjxx[0] = year;
			sjxx[1] = month;
			sjxx[2] = day;
			sjxx[3] = hour;
			sjxx[4] = minute;
			sjxx[5] = second;
			for(int i = 0; i < sjxx.length;i++) {
				Log.d(TAG, "sjxx["+i+"] =" + sjxx[i]);
			}

			b.putIntArray("sjxx",sjxx);

			intent.putExtras(b);

			c.mContext.sendBroadcastAsUser(intent, UserHandle.OWNER);
			Log.d(TAG, "reportSJXX sendBroadcast");
		}catch (Exception e) {
            e.printStackTrace();
        }
	}

	private void reportFKXX(Object weak_this, int flag, int waitTime, char[] cmd)
	{
		try {

			Bd1Service c = (Bd1Service) ((WeakReference) weak_this).get();
			if (c == null) {
				return ;
			}

			Intent intent = new Intent("com.cydaza.bd1.BD1_FKXX_REPORT_ACTION");
			Bundle b = new Bundle();

			// Converted before the switch, so a null cmd throws and no broadcast is sent whatever
			// the flag.
			String cmdString = String.valueOf(cmd);
			b.putInt("flag",flag);
			Log.d(TAG, "flag = " + flag);

			// The flag decides which extras go with it. Flags 0, 1 and 6 add "cmd", and flag 4
			// adds "wait_time". For example, flag 4 with waitTime 30 sends flag=4 and wait_time=30
			// with no cmd. Every other value sends only "flag".
			switch(flag) {
				case 0:
				case 1:
				case 6:
					Log.d(TAG, "cmd = " + cmdString);
					b.putString("cmd", cmdString);
					break;
				case 2:
				case 3:
				case 5:
					break;
				case 4:
					b.putInt("wait_time", waitTime);
					Log.d(TAG, "waitTime = " + waitTime);
					break;
				default:
					break;
			}

			// Repeats the put above with the same value, so the bundle is unchanged.
			b.putInt("flag",flag);
			intent.putExtras(b);
			c.mContext.sendBroadcastAsUser(intent, UserHandle.OWNER);
			Log.d(TAG, "reportFKXX sendBroadcast");
		}catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * mService is stored but unused; handleMessage works on the outer instance's fields.
     */
    private class EventHandler extends Handler {
        private Bd1Service mService;

        public EventHandler(Bd1Service mService, Looper looper) {
            super(looper);
            this.mService = mService;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TEST_MODE_CHANGED:
                    if (mContentResolver == null)
                        break;

                    // Reads the setting again rather than trusting the notification, so repeated
                    // or unrelated notifications with no real change do nothing.
                    boolean testModeOn = (Settings.Secure.getInt(mContentResolver,
                                       "bds_testmode_enabled", 0) == 1);

                    // Restart the device so the new test mode takes effect
                    if (testModeOn != mTestModeOn) {
                        mTestModeOn = testModeOn;
                        if (isEnabled()) {
                            // Both calls go through the permission check, but from this handler
                            // thread there is no binder caller, so the service's own process is
                            // checked.
                            disable();
                            enable();
                        }
                    }
                    break;

                default :
                    Log.e(TAG, "Unknown message type " + msg.what);
                    break;
            }
        }
    }
    private boolean mTestModeOn = false;
    private ContentResolver mContentResolver = null;

    /**
     * With a null handler, onChange runs on whatever thread delivers it; the work is handed to
     * mEventHandler so it runs on the service's looper.
     */
    private ContentObserver mTestModeObserver = new ContentObserver(null) {
    public void onChange(boolean selfChange) {
        Log.d(TAG, "mTestModeObserver onChange selfChange= " + selfChange);
        mEventHandler.sendEmptyMessage(MSG_TEST_MODE_CHANGED);
    }
    };

    static {
        try {
            Log.e(TAG,"Init JNI here!");
            // Runs once when the class loads, before any instance exists. If loading fails, only a
            // log line is written, and later native calls throw UnsatisfiedLinkError.
            System.loadLibrary("bd1jni");
	        class_init_native();
        } catch (UnsatisfiedLinkError ule) {
            Log.e(TAG, "WARNING: Could not load libbd1jni.so");
        }
    }
}
