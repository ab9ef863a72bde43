package board;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the world in front of the scan window: the one barcode in view of the simulated
 * board's serial engines and of the decoder SDK stand-ins. A test or the example sets it; the
 * simulators present it when they are triggered. Nothing in view: data() is null.
 */
public final class Scene {
    private static volatile byte[] sData;
    private static volatile String sSymbology = "CODE128";

    private Scene() {
    }

    /** Puts a barcode of the given symbology ("CODE128", "EAN13", "QR", "CODE39", ...) in view. */
    public static void show(String symbology, byte[] data) {
        sSymbology = symbology;
        sData = data.clone();
    }

    public static void show(String text) {
        show("CODE128", text.getBytes(StandardCharsets.UTF_8));
    }

    public static void clear() {
        sData = null;
    }

    /** The bytes of the barcode in view, or null. */
    public static byte[] data() {
        byte[] d = sData;
        return d == null ? null : d.clone();
    }

    public static String symbology() {
        return sSymbology;
    }
}
