package com.zebra.adc.decoder;

import android.content.Context;

import board.Scene;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for Zebra's decoder SDK class com.zebra.adc.decoder.BarCodeReader (SE2100/SE4500/SE47xx
 * imagers), with only the members this project calls and no native code. The imager reads the
 * barcode in view from board.Scene. Unlike the real SDK, which posts its callbacks to the Looper of
 * the thread that opened it, callbacks run on the reader's own decode thread.
 *
 * startDecode() looks at the scene once per frame until a barcode is in view, then calls
 * onDecodeComplete(symbology, length, bytes); with nothing in view for parameter 136 x 100 ms it
 * reports length 0 (timeout), and stopDecode() during a decode reports length -1 (cancelled).
 * With parameter 900 (multi-decode) set to 1 the barcode in view comes as a multi-part result,
 * symbology 0x99: [symbology][part count], then per part a 2-byte symbology, a length byte and
 * the bytes.
 */
public class BarCodeReader {
    private static final int PARAM_DECODE_TIMEOUT = 136;   // decode session timeout, 100 ms units
    private static final int DEFAULT_DECODE_TIMEOUT = 99;  // 9.9 s
    private static final int PROPERTY_THERMAL_STATUS = 19; // bit 1 warning, bit 2 fatal
    private static final int PARAM_MULTI_DECODE = 900;
    private static final int SYMBOLOGY_MULTI = 0x99;
    private static final long FRAME_MS = 20;

    /** Zebra symbology codes of the names that Scene.symbology() uses; other names report 0. */
    private static final Map<String, Integer> SYMBOLOGIES = new HashMap<>();
    static {
        Object[] table = {"CODE39", 0x01, "CODABAR", 0x02, "CODE128", 0x03, "DISCRETE25", 0x04,
                "D25", 0x04, "INTERLEAVED25", 0x06, "I25", 0x06, "ITF", 0x06, "CODE93", 0x07,
                "UPCA", 0x08, "UPCE", 0x09, "UPCE0", 0x09, "EAN8", 0x0a, "EAN13", 0x0b,
                "CODE11", 0x0c, "MSI", 0x0e, "EAN128", 0x0f, "GS1128", 0x0f, "UPCE1", 0x10,
                "PDF417", 0x11, "MICROPDF", 0x1a, "DATAMATRIX", 0x1b, "QR", 0x1c, "QRCODE", 0x1c,
                "MAXICODE", 0x25, "MICROQR", 0x2c, "AZTEC", 0x2d, "GS1DATABAR", 0x30,
                "MATRIX25", 0x39};
        for (int i = 0; i < table.length; i += 2) {
            SYMBOLOGIES.put((String) table[i], (Integer) table[i + 1]);
        }
    }

    /** Status properties of the simulated board's engine, shared by every reader. */
    private static final Map<Integer, Integer> sProperties = new HashMap<>();
    static {
        sProperties.put(PROPERTY_THERMAL_STATUS, 0);
    }

    public interface DecodeCallback {
        void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);

        void onEvent(int event, int info, byte[] data, BarCodeReader reader);
    }

    public interface ErrorCallback {
        void onError(int error, BarCodeReader reader);
    }

    public interface PictureCallback {
        void onPictureTaken(int format, int width, int height, byte[] data, BarCodeReader reader);
    }

    private final Object mLock = new Object();
    private final Map<Integer, Object> mParams = new HashMap<>();
    private volatile DecodeCallback mDecodeCallback;
    private volatile ErrorCallback mErrorCallback;
    private Session mSession;          // the running decode
    private Session mLastSession;      // the latest one, which may still be calling back
    private byte[] mLastDecoded;
    private boolean mReleased;

    private BarCodeReader() {
    }

    /** Opens the imager; the id is the camera index the drivers pass (negative: no reader). */
    public static BarCodeReader open(int readerId, Context context) {
        return readerId < 0 ? null : new BarCodeReader();
    }

    /**
     * For the simulated board: sets a status property the engine reports through getNumProperty,
     * e.g. setNumProperty(19, 2) for a fatal thermal status.
     */
    public static void setNumProperty(int property, int value) {
        synchronized (sProperties) {
            sProperties.put(property, value);
        }
    }

    public final void setDecodeCallback(DecodeCallback cb) {
        mDecodeCallback = cb;
    }

    public final void setErrorCallback(ErrorCallback cb) {
        mErrorCallback = cb;
    }

    /**
     * Ends a running decode without any callback and waits for a callback in progress to return;
     * the reader takes no further calls.
     */
    public final void release() {
        Session s;
        synchronized (mLock) {
            mReleased = true;
            s = mLastSession;
            mSession = null;
            mLock.notifyAll();
        }
        if (s != null && s != Thread.currentThread()) {
            try {
                s.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Returns 0, or -1 when released or a decode is already running. */
    public final int startDecode() {
        synchronized (mLock) {
            if (mReleased || mSession != null) {
                return -1;
            }
            mSession = new Session(100L * paramValue(PARAM_DECODE_TIMEOUT));
            mLastSession = mSession;
            mSession.start();
            return 0;
        }
    }

    public final void stopDecode() {
        synchronized (mLock) {
            if (mSession != null) {
                mSession.mCancelled = true;
                mSession = null;
                mLock.notifyAll();
            }
        }
    }

    /** No preview is ever started by this stand-in, so there is nothing to stop. */
    public final void stopPreview() {
    }

    /** Delivers a PNG snapshot of what is in view to cb on the reader's thread (format 0). */
    public final void takePicture(PictureCallback cb) {
        if (cb == null) {
            return;
        }
        final byte[] view = Scene.data();
        new Thread(() -> {
            BufferedImage img = imageOf(view == null ? new byte[0] : view);
            cb.onPictureTaken(0, img.getWidth(), img.getHeight(), png(img), this);
        }, "BarCodeReader-snapshot").start();
    }

    /** The stored value, or the default (99 for 136, else 0); -1 when released. */
    public final int getNumParameter(int num) {
        synchronized (mLock) {
            return mReleased ? -1 : paramValue(num);
        }
    }

    public final int setParameter(int num, int value) {
        return store(num, value);
    }

    /** A null value restores the parameter's default. */
    public final int setParameter(int num, String value) {
        return store(num, value);
    }

    public final void setDefaultParameters() {
        synchronized (mLock) {
            mParams.clear();
        }
    }

    /** PNG of a small grey image drawn from the last decoded bytes, or null before any decode. */
    public final byte[] getLastDecImage() {
        byte[] last;
        synchronized (mLock) {
            last = mLastDecoded;
        }
        return last == null ? null : png(imageOf(last));
    }

    /** The engine's status property, or -1 when it has none. */
    public final int getNumProperty(int property) {
        synchronized (sProperties) {
            Integer v = sProperties.get(property);
            return v == null ? -1 : v;
        }
    }

    private int store(int num, Object value) {
        synchronized (mLock) {
            if (mReleased) {
                return -1;
            }
            if (value == null) {
                mParams.remove(num);
            } else {
                mParams.put(num, value);
            }
            return 0;
        }
    }

    /** A string value that is not a number throws NumberFormatException, as the drivers expect. */
    private int paramValue(int num) {
        Object v = mParams.get(num);
        if (v == null) {
            return num == PARAM_DECODE_TIMEOUT ? DEFAULT_DECODE_TIMEOUT : 0;
        }
        return v instanceof Integer ? (Integer) v : Integer.parseInt(((String) v).trim());
    }

    private static int symbologyOf(String name) {
        String key = name == null ? "" : name.toUpperCase().replaceAll("[^A-Z0-9]", "");
        Integer code = SYMBOLOGIES.get(key);
        return code == null ? 0 : code;
    }

    /** One 4-pixel column per bit, dark for 1, 24 pixels high; at most 64 bytes are drawn. */
    private static BufferedImage imageOf(byte[] data) {
        int bits = Math.max(8, Math.min(data.length, 64) * 8);
        BufferedImage img = new BufferedImage(bits * 4, 24, BufferedImage.TYPE_BYTE_GRAY);
        for (int x = 0; x < img.getWidth(); x++) {
            int bit = x / 4;
            boolean dark = bit / 8 < data.length && (data[bit / 8] & (0x80 >> (bit % 8))) != 0;
            int grey = dark ? 0x30 : 0xd0;
            for (int y = 0; y < img.getHeight(); y++) {
                img.getRaster().setSample(x, y, 0, grey);
            }
        }
        return img;
    }

    private static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    /** One decode session: looks at the scene each frame until it reads, times out or is stopped. */
    private final class Session extends Thread {
        private final long mTimeoutMs;
        private boolean mCancelled;

        Session(long timeoutMs) {
            super("BarCodeReader-decode");
            setDaemon(true);
            mTimeoutMs = timeoutMs;
        }

        @Override
        public void run() {
            long deadline = System.currentTimeMillis() + mTimeoutMs;
            byte[] data = null;
            String symbology = null;
            boolean cancelled;
            boolean multi;
            synchronized (mLock) {
                while (!mCancelled && !mReleased) {
                    try {
                        mLock.wait(FRAME_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                    if (mCancelled || mReleased) {
                        break;
                    }
                    symbology = Scene.symbology();
                    data = Scene.data();
                    if (data != null || System.currentTimeMillis() >= deadline) {
                        break;
                    }
                }
                if (mReleased) {
                    return;
                }
                if (mSession == this) {
                    mSession = null;
                }
                cancelled = mCancelled;
                multi = paramValue(PARAM_MULTI_DECODE) == 1;
                if (!cancelled && data != null) {
                    mLastDecoded = data;
                }
            }
            DecodeCallback cb = mDecodeCallback;
            if (cb == null) {
                return;
            }
            if (cancelled) {
                cb.onDecodeComplete(0, -1, null, BarCodeReader.this);
            } else if (data == null) {
                cb.onDecodeComplete(0, 0, null, BarCodeReader.this);
            } else if (multi) {
                int code = symbologyOf(symbology);
                byte[] packet = new byte[5 + data.length];
                packet[0] = (byte) code;
                packet[1] = 1;
                packet[3] = (byte) code;
                packet[4] = (byte) data.length;
                System.arraycopy(data, 0, packet, 5, data.length);
                cb.onDecodeComplete(SYMBOLOGY_MULTI, packet.length, packet, BarCodeReader.this);
            } else {
                cb.onDecodeComplete(symbologyOf(symbology), data.length, data, BarCodeReader.this);
            }
        }
    }
}
