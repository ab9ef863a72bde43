/*
 * Holds one barcode symbology as a name and numeric index pair, and resolves the index from the
 * name with a fixed table. It follows the same sequence as NewlandBarcodeDetailParam: set the name
 * or an explicit index, then call updateIndex. updateIndex looks up the name only while the index
 * is 0 and returns whether a nonzero index resulted. Most names map to literal integers between 1
 * and 72, while three names map to the named constants 9999, 10000 and 10001, far above that
 * range.
 */
package com.cydaza.scan.dev.newland;

import android.text.TextUtils;

import com.cydaza.scan.Log;

/**
 * Plain mutable holder with no synchronization. Finish configuring an instance before sharing it.
 */
public class NewlandBarcodeType {

    /**
     * Log tag, used only for the empty-name error in getIndexFromName.
     */
    private static final String TAG = "NewlandBarcodeType";

    /**
     * Exact, case-sensitive keys for getIndexFromName. For example, "qr" or "Qr" resolves to 0
     * rather than the value for "QR".
     */
    public static final String BARCODE_NAME_CODE128 = "CODE128";
    public static final String BARCODE_NAME_UCCEAN128 = "UCCEAN128";
    public static final String BARCODE_NAME_AIM128 = "AIM128";
    public static final String BARCODE_NAME_ISBT128 = "ISBT128";
    public static final String BARCODE_NAME_EAN8 = "EAN8";
    public static final String BARCODE_NAME_EAN13 = "EAN13";
    public static final String BARCODE_NAME_ISSN = "ISSN";
    public static final String BARCODE_NAME_ISBN = "ISBN";
    public static final String BARCODE_NAME_UPCE = "UPCE";
    public static final String BARCODE_NAME_UPCA = "UPCA";
    public static final String BARCODE_NAME_ITF = "ITF";
    public static final String BARCODE_NAME_ITF6 = "ITF6";
    public static final String BARCODE_NAME_ITF14 = "ITF14";
    public static final String BARCODE_NAME_DP14 = "DP14";
    public static final String BARCODE_NAME_DP12 = "DP12";
    public static final String BARCODE_NAME_COOP25 = "COOP25";
    public static final String BARCODE_NAME_MATRIX25 = "MATRIX25";
    public static final String BARCODE_NAME_IND25 = "IND25";
    public static final String BARCODE_NAME_STD25 = "STD25";
    public static final String BARCODE_NAME_CODE39 = "CODE39";
    public static final String BARCODE_NAME_CODEBAR = "CODEBAR";
    public static final String BARCODE_NAME_CODE93 = "CODE93";
    public static final String BARCODE_NAME_CODE11 = "CODE11";
    public static final String BARCODE_NAME_PLSY = "PLSY";
    public static final String BARCODE_NAME_MSIPLSY = "MSIPLSY";
    public static final String BARCODE_NAME_RSS = "RSS";
    public static final String BARCODE_NAME_COMPOSITE = "COMPOSITE";
    public static final String BARCODE_NAME_PDF417 = "PDF417";
    public static final String BARCODE_NAME_QR = "QR";
    public static final String BARCODE_NAME_AZTEC = "AZTEC";
    public static final String BARCODE_NAME_DM = "DM";
    public static final String BARCODE_NAME_DM_ECS129 = "DM_ECS129";
    public static final String BARCODE_NAME_MAXIC = "MAXIC";
    public static final String BARCODE_NAME_CSC = "CSC";
    public static final String BARCODE_NAME_MICROPDF = "MICROPDF";
    public static final String BARCODE_NAME_MICROQR = "MICROQR";
    public static final String BARCODE_NAME_USERC = "USERC";
    public static final String BARCODE_NAME_GM = "GM";
    public static final String BARCODE_NAME_CENTERDECODE = "CENTERDECODE";
    public static final String BARCODE_NAME_OTHER = "OTHER";

    /**
     * These are the only indices with named constants. Their values lie well above the 1–72
     * literals in the switch, so they never coincide with an ordinary entry.
     */
    public static final int BARCODE_INDEX_NEWLAND_CENTERDECODE = 9999;// 集中解码
    public static final int BARCODE_INDEX_NEWLAND_USER_CODE = 10000;
    public static final int BARCODE_INDEX_NEWLAND_OTHER = 10001;

    /**
     * 0 means unresolved. updateIndex overwrites it only while it is 0, so an explicit nonzero
     * setIndex value wins over the name.
     */
    private int mIndex = 0;
    /**
     * Null until setName is called. It is consulted only by updateIndex, and only while mIndex is
     * 0.
     */
    private String mName = null;

    /**
     * No validation is done. Any nonzero value makes updateIndex return true even if it is absent
     * from the table, and 0 makes the next updateIndex call look up the name again.
     */
    public void setIndex(int val) {
        this.mIndex = val;
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Does not reset mIndex. After an earlier successful resolution, call setIndex(0) before
     * updateIndex so the new name is used.
     */
    public void setName(String val) {
        this.mName = val;
    }

    public String getName() {
        return mName;
    }

    /**
     * Example traces. Name "QR" with index 0 becomes 47 and returns true. "USERC" becomes 10000
     * and returns true. "QRCODE" stays 0 and returns false, and the lookup is retried on the next
     * call.
     */
    public boolean updateIndex() {
        if (mIndex == 0) {
            mIndex = getIndexFromName(mName);
        }
        if (mIndex == 0) {
            return false;
        }
        return true;
    }

    /**
     * Static lookup that returns 0 for a null, empty or unrecognised name. Only the null or empty
     * case is logged.
     */
    private static int getIndexFromName(String name) {
        int index = 0;

        // Must run before the switch, because a String switch on null throws NullPointerException.
        if (TextUtils.isEmpty(name)) {
            Log.e(TAG, "name empty");
            return index;
        }

        // Each match returns its literal number unchanged. The values are all distinct, so an
        // index maps back to a single name.
        switch (name) {
            case BARCODE_NAME_CODE128:
                index = 8;
                break;
            case BARCODE_NAME_UCCEAN128:
                index = 11;
                break;
            case BARCODE_NAME_AIM128:
                index = 61;
                break;
            case BARCODE_NAME_ISBT128:
                index = 15;
                break;
            case BARCODE_NAME_EAN8:
                index = 9;
                break;
            case BARCODE_NAME_EAN13:
                index = 10;
                break;
            case BARCODE_NAME_ISSN:
                index = 50;
                break;
            case BARCODE_NAME_ISBN:
                index = 60;
                break;
            case BARCODE_NAME_UPCE:
                index = 23;
                break;
            case BARCODE_NAME_UPCA:
                index = 22;
                break;
            case BARCODE_NAME_ITF:
                index = 40;
                break;
            case BARCODE_NAME_ITF6:
                index = 64;
                break;
            case BARCODE_NAME_ITF14:
                index = 65;
                break;
            case BARCODE_NAME_DP14:
                index = 63;
                break;
            case BARCODE_NAME_DP12:
                index = 62;
                break;
            case BARCODE_NAME_COOP25:
                index = 66;
                break;
            case BARCODE_NAME_MATRIX25:
                index = 57;
                break;
            case BARCODE_NAME_IND25:
                index = 67;
                break;
            case BARCODE_NAME_STD25:
                index = 68;
                break;
            case BARCODE_NAME_CODE39:
                index = 3;
                break;
            case BARCODE_NAME_CODEBAR:
                index = 34;
                break;
            case BARCODE_NAME_CODE93:
                index = 7;
                break;
            case BARCODE_NAME_CODE11:
                index = 1;
                break;
            case BARCODE_NAME_PLSY:
                index = 53;
                break;
            case BARCODE_NAME_MSIPLSY:
                index = 54;
                break;
            case BARCODE_NAME_RSS:
                index = 69;
                break;
            case BARCODE_NAME_COMPOSITE:
                index = 70;
                break;
            case BARCODE_NAME_PDF417:
                index = 44;
                break;
            case BARCODE_NAME_QR:
                index = 47;
                break;
            case BARCODE_NAME_AZTEC:
                index = 31;
                break;
            case BARCODE_NAME_DM:
                index = 37;
                break;
            case BARCODE_NAME_DM_ECS129:
                index = 71;
                break;
            case BARCODE_NAME_MAXIC:
                index = 41;
                break;
            case BARCODE_NAME_CSC:
                index = 72;
                break;
            case BARCODE_NAME_MICROPDF:
                index = 19;
                break;
            case BARCODE_NAME_MICROQR:
                index = 21;
                break;
            case BARCODE_NAME_USERC:
                index = BARCODE_INDEX_NEWLAND_USER_CODE;
                break;
            case BARCODE_NAME_GM:
                index = 51;
                break;
            case BARCODE_NAME_CENTERDECODE:
                index = BARCODE_INDEX_NEWLAND_CENTERDECODE;
                break;
            case BARCODE_NAME_OTHER:
                index = BARCODE_INDEX_NEWLAND_OTHER;
                break;
            // An unrecognised name keeps index at 0 without logging, which updateIndex reports as
            // false.
            default:
                break;

        }

        // Single exit, so the matched and unmatched paths share this return.
        return index;
    }

}
