package com.dawn.decoderapijni;

import android.content.Context;

import board.Scene;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for Newland's soft decoder engine (no native code). One instance per process.
 *
 * <p>Life cycle: initSoftEngine() loads the default settings table (so every init starts from the
 * shipped defaults, as after the drivers wipe the cached config) and leaves the module closed;
 * Open()/Close() power it up and down; Deinit() closes and uninitialises it. ScanSet/ScanGet work
 * only while initialised, on the (code, param) pairs of the table: ScanGet returns null and ScanSet
 * -1 for any other pair; ScanSet returns 0 on success.
 *
 * <p>StartDecode() (needs init and Open) starts a decode on the engine's own thread, which watches
 * {@link Scene} until a barcode of a known, enabled symbology (its "Enable" setting is not "0") is
 * in view, delivers it once through the callback with eventCode {@link #SCN_EVENT_DEC_SUCC} and
 * ends the decode. Nothing decodable in view: no callback at all (the engine has no timeout of its
 * own; the drivers time out themselves). StopDecode(), Close() and Deinit() end a running decode
 * without any callback, and no callback is delivered after they return. StopDecode() and Close()
 * always succeed, even when idle.
 *
 * <p>Payload: a byte[] of 128 + n bytes, the AIM id (e.g. "]C0") NUL-terminated at offset 0 and the
 * n barcode bytes from offset {@link #RESULT_OFFSET}; length = 128 + n.
 */
public final class SoftEngine {

    public static final int SCN_EVENT_DEC_SUCC = 1;
    public static final int RESULT_OFFSET = 128;

    private static final long POLL_MS = 20;
    private static final SoftEngine INSTANCE = new SoftEngine();

    /** Scene symbology (upper case, letters and digits only) -> {Newland code name, AIM id}. */
    private static final Map<String, String[]> SYMBOLOGIES = new HashMap<>();

    static {
        sym("CODE128", "]C0", "CODE128");
        sym("UCCEAN128", "]C1", "UCCEAN128", "GS1128", "EAN128");
        sym("EAN13", "]E0", "EAN13");
        sym("EAN8", "]E4", "EAN8");
        sym("UPCA", "]E0", "UPCA");
        sym("UPCE", "]E0", "UPCE");
        sym("ITF", "]I0", "ITF", "I25", "INTERLEAVED25", "INTERLEAVED2OF5");
        sym("CODE39", "]A0", "CODE39");
        sym("CODEBAR", "]F0", "CODABAR", "CODEBAR");
        sym("CODE93", "]G0", "CODE93");
        sym("CODE11", "]H0", "CODE11");
        sym("PDF417", "]L0", "PDF417");
        sym("QR", "]Q1", "QR", "QRCODE");
        sym("DM", "]d1", "DATAMATRIX", "DM");
        sym("AZTEC", "]z0", "AZTEC");
    }

    private static void sym(String code, String aim, String... sceneNames) {
        for (String s : sceneNames) {
            SYMBOLOGIES.put(s, new String[]{code, aim});
        }
    }

    public interface ScanningCallback {
        void onScanningCallback(int eventCode, int param1, byte[] data, int length);
    }

    private final Object mLock = new Object();
    /** code name -> (param name -> value), only the supported pairs. */
    private final Map<String, Map<String, String>> mSettings = new LinkedHashMap<>();
    private ScanningCallback mCallback;
    private boolean mInited;
    private boolean mOpened;
    private boolean mDecoding;
    private int mDecodeId;

    private SoftEngine() {
    }

    public static SoftEngine getInstanceForBw(Context context) {
        return INSTANCE;
    }

    public boolean initSoftEngine() {
        synchronized (mLock) {
            stopLocked();
            mOpened = false;
            loadDefaultsLocked();
            mInited = true;
            return true;
        }
    }

    public boolean Deinit() {
        synchronized (mLock) {
            stopLocked();
            mOpened = false;
            mInited = false;
            return true;
        }
    }

    public boolean Open() {
        synchronized (mLock) {
            if (!mInited) {
                return false;
            }
            mOpened = true;
            return true;
        }
    }

    public boolean Close() {
        synchronized (mLock) {
            stopLocked();
            mOpened = false;
            return true;
        }
    }

    public void setScanningCallback(ScanningCallback callback) {
        synchronized (mLock) {
            mCallback = callback;
        }
    }

    public boolean StartDecode() {
        synchronized (mLock) {
            if (!mInited || !mOpened) {
                return false;
            }
            if (mDecoding) {
                return true;
            }
            mDecoding = true;
            final int id = ++mDecodeId;
            Thread t = new Thread(() -> decodeLoop(id), "SoftEngine-decode-" + id);
            t.setDaemon(true);
            t.start();
            return true;
        }
    }

    public boolean StopDecode() {
        synchronized (mLock) {
            stopLocked();
            return true;
        }
    }

    public int ScanSet(String code, String param, String value) {
        synchronized (mLock) {
            Map<String, String> params = mInited ? mSettings.get(code) : null;
            if (params == null || value == null || !params.containsKey(param)) {
                return -1;
            }
            params.put(param, value);
            return 0;
        }
    }

    public String ScanGet(String code, String param) {
        synchronized (mLock) {
            Map<String, String> params = mInited ? mSettings.get(code) : null;
            return params == null ? null : params.get(param);
        }
    }

    private void stopLocked() {
        mDecoding = false;
        mDecodeId++;
    }

    /**
     * The decode thread. The callback is made under the lock, so once StopDecode/Close/Deinit has
     * returned no result of that decode can still arrive.
     */
    private void decodeLoop(int id) {
        while (true) {
            synchronized (mLock) {
                if (!mDecoding || mDecodeId != id) {
                    return;
                }
                byte[] payload = decodableInView();
                if (payload != null) {
                    mDecoding = false;
                    if (mCallback != null) {
                        mCallback.onScanningCallback(SCN_EVENT_DEC_SUCC, 0, payload, payload.length);
                    }
                    return;
                }
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The payload for the barcode in view, or null if none is there or it is unknown/disabled. */
    private byte[] decodableInView() {
        byte[] data = Scene.data();
        String sym = Scene.symbology();
        if (data == null || data.length == 0 || sym == null) {
            return null;
        }
        String[] entry = SYMBOLOGIES.get(sym.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", ""));
        if (entry == null) {
            return null;
        }
        Map<String, String> params = mSettings.get(entry[0]);
        if (params == null || "0".equals(params.get("Enable"))) {
            return null;
        }
        byte[] aim = entry[1].getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[RESULT_OFFSET + data.length];
        System.arraycopy(aim, 0, payload, 0, aim.length);
        System.arraycopy(data, 0, payload, RESULT_OFFSET, data.length);
        return payload;
    }

    private void loadDefaultsLocked() {
        mSettings.clear();
        String lin = "Enable=1,Minlen=1,Maxlen=48";
        String ean = "Enable=1,TrsmtChkChar=1,Digit2=0,Digit5=0";
        def("CODE128", lin);
        def("UCCEAN128", lin);
        def("EAN8", ean);
        def("EAN13", ean);
        def("UPCE", ean);
        def("UPCA", ean);
        def("ITF", "Enable=1,Minlen=6,Maxlen=48,Check=0,TrsmtChkChar=1");
        def("CODE39", lin + ",Check=0,TrsmtChkChar=1,FullAscii=0");
        def("CODEBAR", "Enable=1,Minlen=2,Maxlen=60,Check=0,TrsmtChkChar=1");
        def("CODE93", lin);
        def("CODE11", "Enable=1,Minlen=4,Maxlen=48,Check=1,TrsmtChkChar=0");
        def("PDF417", "Enable=1,Minlen=1,Maxlen=2710");
        def("QR", "Enable=1,Minlen=1,Maxlen=7089");
        def("DM", "Enable=1,Minlen=1,Maxlen=3116");
        def("AZTEC", "Enable=1,Minlen=1,Maxlen=3832");
    }

    private void def(String code, String pairs) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : pairs.split(",")) {
            String[] kv = pair.split("=");
            params.put(kv[0], kv[1]);
        }
        mSettings.put(code, params);
    }
}
