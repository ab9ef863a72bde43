package com.hsm.barcode;

import board.Scene;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Honeywell's decoder SDK (com.hsm.barcode.Decoder, a JNI library over the imager).
 * No native code: the imager is the board's one engine, so its state (connection, symbology
 * table, options, last result) is shared by every Decoder object, and it "sees" the barcode that
 * board.Scene holds. A barcode decodes only if its symbology is known, enabled (Flags & 0x1) and
 * its length lies within the symbology's MinLength..MaxLength. Connecting powers the engine up
 * with default settings. Only the members the callers use are here.
 */
public class Decoder {
    /** enableSymbology/disableSymbology argument meaning every symbology. */
    private static final int SYM_ALL = 100;
    private static final int NUM_SYMBOLOGIES = 50;
    private static final int FLAG_ENABLE = 0x1;
    private static final int DEFAULT_MAX_LENGTH = 4096;
    private static final int IMAGE_WIDTH = 832;
    private static final int IMAGE_HEIGHT = 640;
    private static final int POLL_MS = 20;
    // Scene symbology name : SDK symbology id : Honeywell code id.
    private static final String[] TABLE = {
        "AZTEC:0:z", "CODABAR:1:a", "CODE11:2:h", "CODE128:3:j", "CODE39:4:b", "CODE93:6:i",
        "DATAMATRIX:8:w", "EAN8:9:D", "EAN13:10:d", "INT25:11:e", "MAXICODE:12:x",
        "MICROPDF:13:R", "PDF417:15:r", "QR:17:s", "QRCODE:17:s", "RSS:18:y", "UPCA:19:c",
        "UPCE:20:E", "GS1128:47:I", "HANXIN:48:H",
    };

    private static final Object LOCK = new Object();
    private static boolean sConnected;
    private static final int[] sFlags = new int[NUM_SYMBOLOGIES];
    private static final int[] sMinLength = new int[NUM_SYMBOLOGIES];
    private static final int[] sMaxLength = new int[NUM_SYMBOLOGIES];
    private static final Map<Integer, Integer> sDecodeParams = new HashMap<>();
    private static int sDecAttemptLimit, sSearchLimit, sMultiReadCount;
    private static int sLightsMode, sOcrMode, sOcrTemplates, sExposureMode;
    private static int[] sExposureSettings;
    private static byte[] sOcrUserTemplate;
    private static byte[] sLastData;          // last decoded barcode, null if the last try failed
    private static byte[] sLastFrame;         // what was in view at the last capture
    private static boolean sHaveFrame;

    private DecoderListener mListener;

    public Decoder() {
    }

    /**
     * In this stub, connecting never fails and only resets the shared tables to their defaults,
     * unlike the SDK's call, which reaches the imager through its native library and throws
     * DecoderException when it cannot.
     */
    public void connectDecoderLibrary() throws DecoderException {
        synchronized (LOCK) {
            if (sConnected) {
                return;
            }
            Arrays.fill(sFlags, FLAG_ENABLE);
            Arrays.fill(sMinLength, 1);
            Arrays.fill(sMaxLength, DEFAULT_MAX_LENGTH);
            sDecodeParams.clear();
            sDecAttemptLimit = 0;
            sSearchLimit = 0;
            sMultiReadCount = 1;
            sLightsMode = 3;
            sOcrMode = 0;
            sOcrTemplates = 1;
            sExposureMode = 0;
            sExposureSettings = new int[0];
            sOcrUserTemplate = null;
            sLastData = null;
            sLastFrame = null;
            sHaveFrame = false;
            sConnected = true;
        }
    }

    public void disconnectDecoderLibrary() throws DecoderException {
        synchronized (LOCK) {
            sConnected = false;
        }
    }

    public void setDecoderListeners(DecoderListener listener) throws DecoderException {
        mListener = listener;
    }

    public void enableSymbology(int symbology) throws DecoderException {
        setEnabled(symbology, true);
    }

    public void disableSymbology(int symbology) throws DecoderException {
        setEnabled(symbology, false);
    }

    private static void setEnabled(int symbology, boolean enable) throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            int from = symbology == SYM_ALL ? 0 : checkSym(symbology);
            int to = symbology == SYM_ALL ? NUM_SYMBOLOGIES - 1 : from;
            for (int id = from; id <= to; id++) {
                sFlags[id] = enable ? (sFlags[id] | FLAG_ENABLE) : (sFlags[id] & ~FLAG_ENABLE);
            }
        }
    }

    /** Blocks until the barcode in view decodes (result filled), ms pass (5) or the listener cancels (11). */
    public void waitForDecodeTwo(int ms, DecodeResult result) throws DecoderException {
        result.length = 0;
        result.codeId = 0;
        result.barcodeData = null;
        result.byteBarcodeData = null;
        long end = System.currentTimeMillis() + ms;
        while (true) {
            DecodeResult hit = capture(null);
            if (hit != null) {
                result.byteBarcodeData = hit.byteBarcodeData;
                result.barcodeData = hit.barcodeData;
                result.codeId = hit.codeId;
                result.length = hit.length;
                return;
            }
            pause(end);
        }
    }

    /**
     * Reports each distinct barcode coming into view through onMultiReadCallback until it
     * returns false, MultiReadCount barcodes were read, ms pass or the listener cancels. Throws
     * (5 or 11) only when nothing was read.
     */
    public void waitMultipleDecode(int ms) throws DecoderException {
        long end = System.currentTimeMillis() + ms;
        List<byte[]> seen = new ArrayList<>();
        int max;
        synchronized (LOCK) {
            max = sMultiReadCount;
        }
        while (true) {
            DecodeResult hit = capture(seen);
            if (hit != null) {
                seen.add(hit.byteBarcodeData);
                if (mListener == null || !mListener.onMultiReadCallback() || seen.size() >= max) {
                    return;
                }
            }
            try {
                pause(end);
            } catch (DecoderException e) {
                if (seen.isEmpty()) {
                    throw e;
                }
                return;
            }
        }
    }

    /** One frame: decodes what is in view unless it is among skip; null when nothing decodes. */
    private static DecodeResult capture(List<byte[]> skip) throws DecoderException {
        byte[] data = Scene.data();
        synchronized (LOCK) {
            checkConnected();
            sLastFrame = data;
            sHaveFrame = true;
            sLastData = null;
            int[] sym = lookup(Scene.symbology());
            if (data == null || sym == null || (sFlags[sym[0]] & FLAG_ENABLE) == 0
                    || data.length < sMinLength[sym[0]] || data.length > sMaxLength[sym[0]]) {
                return null;
            }
            if (skip != null) {
                for (byte[] s : skip) {
                    if (Arrays.equals(s, data)) {
                        return null;
                    }
                }
            }
            sLastData = data;
            DecodeResult r = new DecodeResult();
            r.byteBarcodeData = data.clone();
            r.barcodeData = new String(data, StandardCharsets.UTF_8);
            r.codeId = (char) sym[1];
            r.length = data.length;
            return r;
        }
    }

    /** Waits one poll step; throws 11 if the listener cancels, 5 once end has passed. */
    private void pause(long end) throws DecoderException {
        if (mListener != null && !mListener.onKeepGoingCallback()) {
            throw new DecoderException(11);
        }
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
            throw new DecoderException(5);
        }
        try {
            Thread.sleep(Math.min(POLL_MS, left));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DecoderException(11);
        }
    }

    private static int[] lookup(String name) {
        if (name == null) {
            return null;
        }
        String n = name.toUpperCase().replaceAll("[-_ ]", "");
        for (String row : TABLE) {
            String[] f = row.split(":");
            if (f[0].equals(n)) {
                return new int[] {Integer.parseInt(f[1]), f[2].charAt(0)};
            }
        }
        return null;
    }

    public int getBarcodeLength() throws DecoderException {
        synchronized (LOCK) {
            return sLastData == null ? 0 : sLastData.length;
        }
    }

    public byte[] getBarcodeByteData() throws DecoderException {
        synchronized (LOCK) {
            return sLastData == null ? null : sLastData.clone();
        }
    }

    public String getAPIRevision() throws DecoderException {
        return revision("API 1.00.00");
    }

    public String getDecoderRevision() throws DecoderException {
        return revision("Decoder 6.00.00");
    }

    public String getControlLogicRevision() throws DecoderException {
        return revision("Control Logic 2.00.00");
    }

    public String getDecThreadsRevision() throws DecoderException {
        return revision("Dec Threads 1.00.00");
    }

    public String getScanDriverRevision() throws DecoderException {
        return revision("Scan Driver 1.00.00");
    }

    private static String revision(String rev) throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            return rev + " (stand-in)";
        }
    }

    /**
     * In this stub, the width and height are fixed constants, unlike the SDK, which reports the
     * frame size of the imager it is connected to.
     */
    public int getImageWidth() throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            return IMAGE_WIDTH;
        }
    }

    public int getImageHeight() throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            return IMAGE_HEIGHT;
        }
    }

    /** Pairs of (setting, value), none negative. */
    public void setExposureSettings(int[] settings) throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            check(settings != null && settings.length % 2 == 0);
            for (int v : settings) {
                check(v >= 0);
            }
            sExposureSettings = settings.clone();
        }
    }

    public void setExposureMode(int mode) throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            check(mode >= 0);
            sExposureMode = mode;
        }
    }

    public void getDecodeOptions(DecodeOptions options) throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            options.DecAttemptLimit = sDecAttemptLimit;
            options.SearchLimit = sSearchLimit;
            options.MultiReadCount = sMultiReadCount;
        }
    }

    public void setDecodeOptions(DecodeOptions options) throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            check(options.MultiReadCount >= 1 && options.DecAttemptLimit >= 0
                    && options.SearchLimit >= 0);
            sDecAttemptLimit = options.DecAttemptLimit;
            sSearchLimit = options.SearchLimit;
            sMultiReadCount = options.MultiReadCount;
        }
    }

    public void setDecodeParameter(int param, int value) throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            sDecodeParams.put(param, value);
        }
    }

    public int getDecodeParameter(int param) throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            Integer v = sDecodeParams.get(param);
            return v == null ? 0 : v;
        }
    }

    /** 0 off, 1 aimer only, 2 illumination only, 3 both, 4 concurrent. */
    public int getLightsMode() throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            return sLightsMode;
        }
    }

    public void setLightsMode(int mode) throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            check(mode >= 0 && mode <= 4);
            sLightsMode = mode;
        }
    }

    /** 0 off, 1 normal, 2 inverse, 3 both. */
    public int getOCRMode() throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            return sOcrMode;
        }
    }

    public void setOCRMode(int mode) throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            check(mode >= 0 && mode <= 3);
            sOcrMode = mode;
        }
    }

    /** Bit mask: 1 user, 2 passport, 4 ISBN, 8 price field, 0x10 MICR E13B. */
    public int getOCRTemplates() throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            return sOcrTemplates;
        }
    }

    public void setOCRTemplates(int templates) throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            check((templates & ~0x1F) == 0);
            sOcrTemplates = templates;
        }
    }

    public void setOCRUserTemplate(byte[] template) throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            check(template != null && template.length > 0);
            sOcrUserTemplate = template.clone();
        }
    }

    /** Fills Flags, MinLength and MaxLength of config.symID; Mask comes back as 7. */
    public void getSymbologyConfig(SymbologyConfig config) throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            int id = checkSym(config.symID);
            config.Mask = 7;
            config.Flags = sFlags[id];
            config.MinLength = sMinLength[id];
            config.MaxLength = sMaxLength[id];
        }
    }

    /** Applies the fields Mask selects: 1 Flags, 2 MinLength, 4 MaxLength. */
    public void setSymbologyConfig(SymbologyConfig config) throws DecoderException {
        synchronized (LOCK) {
            checkConnected();
            int id = checkSym(config.symID);
            boolean min = (config.Mask & 2) != 0;
            boolean max = (config.Mask & 4) != 0;
            check((!min || config.MinLength >= 0) && (!max || config.MaxLength >= 0));
            if ((config.Mask & 1) != 0) {
                sFlags[id] = config.Flags;
            }
            if (min) {
                sMinLength[id] = config.MinLength;
            }
            if (max) {
                sMaxLength[id] = config.MaxLength;
            }
        }
    }

    /**
     * The last captured frame, width × height grey bytes: a light field with the barcode's bits
     * as dark/light bars across the middle. Error 6 before the first capture.
     */
    public byte[] getLastImage(ImageAttributes attributes) throws DecoderException {
        byte[] frame;
        synchronized (LOCK) {
            checkConnected();
            if (!sHaveFrame) {
                throw new DecoderException(6);
            }
            frame = sLastFrame;
        }
        byte[] img = new byte[IMAGE_WIDTH * IMAGE_HEIGHT];
        Arrays.fill(img, (byte) 0xC0);
        int bits = frame == null ? 0 : Math.min(frame.length * 8, IMAGE_WIDTH / 2);
        for (int y = IMAGE_HEIGHT / 3; y < 2 * IMAGE_HEIGHT / 3; y++) {
            for (int b = 0; b < bits; b++) {
                boolean dark = ((frame[b / 8] >> (7 - b % 8)) & 1) != 0;
                int x = (IMAGE_WIDTH - 2 * bits) / 2 + 2 * b;
                img[y * IMAGE_WIDTH + x] = img[y * IMAGE_WIDTH + x + 1] = dark ? (byte) 0x10 : (byte) 0xF0;
            }
        }
        return img;
    }

    private static void checkConnected() throws DecoderException {
        if (!sConnected) {
            throw new DecoderException(8);
        }
    }

    private static void check(boolean ok) throws DecoderException {
        if (!ok) {
            throw new DecoderException(9);
        }
    }

    private static int checkSym(int id) throws DecoderException {
        check(id >= 0 && id < NUM_SYMBOLOGIES);
        return id;
    }
}
