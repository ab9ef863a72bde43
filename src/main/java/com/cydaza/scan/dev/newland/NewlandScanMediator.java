/*
 * Connects a Newland software decode engine to the scan service. initScanParam copies each 1D
 * symbology's parameters from the SoftEngine into EngineCode objects through reflective setters
 * and indexes them by barcode index. parseScanResult splits a slave-mode message into an AIM
 * prefix and a result body, then decodes the body with the charset picked through setCodingFormat.
 * The mediator holds two pieces of state: the current coding format, read on every parse, and an
 * index-to-name table built once in the constructor, which getBarcodeDetailParamData uses to find
 * a getter by parameter index.
 */
package com.cydaza.scan.dev.newland;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dawn.decoderapijni.EngineCode;
import com.dawn.decoderapijni.EngineCodeMenu;
import com.dawn.decoderapijni.SoftEngine;
import com.cydaza.scan.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class NewlandScanMediator {
    /**
     * Indices 0..7 form the contiguous range that setCodingFormat accepts, and each maps
     * one-to-one to a name string below through getCodingFormatIndex and getCodingFormatString.
     */
    public static final int CODING_FORMAT_UNICODE = 0;     // unicode
    public static final int CODING_FORMAT_GBK = 1;         // gbk
    public static final int CODING_FORMAT_GB2312 = 2;      // gb2312
    public static final int CODING_FORMAT_SJIS = 3;        // sjis
    public static final int CODING_FORMAT_EUC_JP = 4;      // euc_jp
    public static final int CODING_FORMAT_UTF8 = 5;        // utf8
    public static final int CODING_FORMAT_ISO8859_1 = 6;   // iso8859_1
    public static final int CODING_FORMAT_AUTO_GUESS = 7;  // auto_guess (NOT supported now)
    public static final int CODING_FORMAT_INDEX_MIN = CODING_FORMAT_UNICODE;
    public static final int CODING_FORMAT_INDEX_MAX = CODING_FORMAT_AUTO_GUESS;
    /**
     * getCodingFormatIndex returns this for unrecognised names; it lies below the valid range, so
     * setCodingFormat rejects it.
     */
    public static final int CODING_FORMAT_INDEX_INVALID = -1;

    /**
     * Names are matched case-sensitively; all but unicode and auto_guess are passed unchanged as
     * charset names to the String constructor when decoding.
     */
    public static final String UNICODE = "unicode";
    public static final String GBK = "gbk";
    public static final String GB2312 = "gb2312";
    public static final String SJIS = "sjis";
    public static final String EUC_JP = "euc_jp";
    public static final String UTF8 = "utf8";
    public static final String ISO8859_1 = "iso8859_1";
    public static final String AUTO_GUESS = "auto_guess";

    /**
     * Only setCodingFormat changes this, and only to a value in 0..7, so decodeByteToString can
     * always turn it into a name.
     */
    private int mCodingFormat = CODING_FORMAT_UNICODE;  // default

    private static final String TAG = "NewlandScanMediator";

    private Context mContext;

    /**
     * Maps a detail-param index to its parameter name; filled once by initBarcodeDetailParamMap
     * and then only read.
     */
    private SparseArray<String> mBarcodeDetailParamSparseArray;

    public NewlandScanMediator(Context context) {
        mContext = context;
        initBarcodeDetailParamMap();
    }

    /**
     * Appends to the caller's collections without clearing them, so a second call adds a second
     * set of EngineCode entries to the list.
     */
    public void initScanParam(SoftEngine softEngine , List<EngineCode> engineCodeList, SparseArray<EngineCode> engineCodeSparseArray) {
        try {
            Class<?> engineCodeClass = Class.forName(EngineCode.class.getName());

            for (EngineCodeMenu.Code1DName scanName : EngineCodeMenu.Code1DName.values()) {
                EngineCode engineCode = new EngineCode();
                engineCode.setName(scanName.getDname());

                for (EngineCodeMenu.CodeParam param : EngineCodeMenu.CodeParam.values()) {
                    // A null reply leaves that field of the EngineCode unset, and the reflective
                    // setter is skipped.
                    String data = softEngine.ScanGet(scanName.getDname(), param.getParamName());
                    if (data != null) {
                        // The setter is looked up by exact name: a parameter named X needs a
                        // method setX(String), and if it is absent the NoSuchMethodException ends
                        // the whole outer loop.
                        Method method = engineCodeClass.getDeclaredMethod("set" + param.getParamName(), String.class);
                        method.setAccessible(true);
                        method.invoke(engineCode, data);
                    }
                }

                Log.d(TAG, "engineCodeList add :" + engineCode.getName());
                // Each code joins the list even when no barcode index is found below, so the list
                // can hold more entries than the sparse array.
                engineCodeList.add(engineCode);

                // to get barcode index
                NewlandBarcodeType barcodeType = new NewlandBarcodeType();
                barcodeType.setName(engineCode.getName());
                boolean findBarcodeIndex = barcodeType.updateIndex();
                if (findBarcodeIndex) {
                    int barcodeIndex = barcodeType.getIndex();
                    Log.d(TAG, "barcodeIndex = " + barcodeIndex);
                    // SparseArray.put replaces any entry already stored under the same index.
                    engineCodeSparseArray.put(barcodeIndex, engineCode);
                } else {
                    Log.e(TAG, "failed to find barcodeIndex for " + engineCode.getName());
                }
            }

        } catch (ClassNotFoundException e) {
            // Any reflection failure is only printed: codes added before it stay in the caller's
            // collections, and the remaining symbologies are not read.
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /*
     * msg.obj holds the raw bytes: the AIM chars come first (null terminated),
     * the barcode result starts at offset 128.
     * so the real result len is msg.arg2-128
     */
    //to unwrap message get in slave mode
    public NewlandScanResult parseScanResult(Message msg) {
        // Every early return hands back this empty result, whose text and byte fields are still
        // null.
        NewlandScanResult scanResult = new NewlandScanResult();

        byte[] data = (byte[]) msg.obj;

        if (data == null) {
            Log.e(TAG, "parseScanResult: data = null");
            return scanResult;
        }

        if (data.length <= 0) {
            Log.e(TAG, "parseScanResult: invalid length , data.length = " + data.length);
            return scanResult;
        }

        int i = 0;
        // Stops at the first zero byte or at the end of the array, so i ends as the AIM length;
        // with no zero byte the whole array counts as AIM.
        for (i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                break;
            }
        }

        // Uses the platform default charset whatever mCodingFormat is; the AIM string is only
        // logged.
        String strAim = new String(data, 0, i);
        Log.d(TAG, "Aim:" + strAim);

        int resultOffset = 128;
        if (data.length <= resultOffset) {
            Log.e(TAG, "parseScanResult: length too small , data.length = " + data.length);
            return scanResult;
        }
        // arg2 is the total length including the 128-byte header; for example, arg2 = 140 gives
        // resultLen 12, copying data[128] through data[139]. An arg2 of 128 or less is rejected.
        int resultLen = msg.arg2 - resultOffset;
        if (resultLen <= 0) {
            Log.e(TAG, "parseScanResult: resultLen too small , resultLen = " + resultLen);
            return scanResult;
        }

        byte[] byteResult = new byte[resultLen];
        // Needs msg.arg2 no greater than data.length, since System.arraycopy throws
        // IndexOutOfBoundsException when the source range runs past the array.
        System.arraycopy(data, resultOffset, byteResult, 0, resultLen);
        String strResult = decodeByteToString(byteResult);

        Log.d(TAG, "Result:" + msg.arg2 + " body:" + strResult);

        // to set mTextResult in scanRsult
        scanResult.setTextResult(strResult);
        // to set mByteResult in scanResult
        scanResult.setByteResult(byteResult);

        return scanResult;
    }

    // to get barcode detail param name by its index
    public String getBarcodeDetailParamName(int detailParamIndex) {
        // Returns null for any index that initBarcodeDetailParamMap did not register.
        return mBarcodeDetailParamSparseArray.get(detailParamIndex);
    }

    /**
     * to get barcode detail param data by index or name
     * 1. use name first if it exists
     * 2. use index otherwise
     *
     * @param engineCode  : engine code to refer to
     * @param detailParamName : name of detail param
     * @param detailParamIndex : index(type) of detail param
     * @return the detail param data string.
     */
    public String getBarcodeDetailParamData(EngineCode engineCode, String detailParamName, int detailParamIndex) {
        // For example, with an empty detailParamName and an index that the table maps to X, the
        // method calls getX() on the engine code.
        String name;
        if (!TextUtils.isEmpty(detailParamName)) {
            name = detailParamName;
        } else {
            name = getBarcodeDetailParamName(detailParamIndex);
        }
        if (TextUtils.isEmpty(name)) {
            Log.e(TAG, "getBarcodeDetailParamData: failed to get name");
            return null;
        }

        try {
            Class<?> engineCodeClass = Class.forName(EngineCode.class.getName());
            // The getter must take no arguments and return a String; its name is "get" plus the
            // parameter name, matched exactly.
            Method method = engineCodeClass.getDeclaredMethod("get" + name);
            method.setAccessible(true);
            String data = (String) method.invoke(engineCode);
            return data;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // A missing getter or any reflection failure gives null, the same as a name that cannot be
        // resolved.
        return null;
    }

    // to init barcode detailParam map for index and name [one to one correspond]
    private void initBarcodeDetailParamMap() {
        final int INIT_ARRAY_SIZE = 100;
        // 100 is only the initial capacity; the SparseArray grows if more entries are added.
        mBarcodeDetailParamSparseArray = new SparseArray(INIT_ARRAY_SIZE);
        for (EngineCodeMenu.CodeParam codeParam : EngineCodeMenu.CodeParam.values()) {
            String detailParamName = codeParam.getParamName();
            NewlandBarcodeDetailParam detailParam = new NewlandBarcodeDetailParam();
            detailParam.setName(detailParamName);
            boolean success = detailParam.updateIndex();
            // A name with no known index is logged and left out, so no index maps back to it.
            if (!success) {
                Log.e(TAG, "unknown detailParamName = " + detailParamName);
            } else{
                int detailParamIndex = detailParam.getIndex();
                // If two names resolve to the same index, the later one replaces the earlier.
                mBarcodeDetailParamSparseArray.put(detailParamIndex, detailParamName);
            }
        }
    }

    // set coding format by index
    public int setCodingFormat(int codingFormat) {
        // Returns 0 on success. Returns -1 on rejection and keeps the previous format. Index 7
        // (auto_guess) is accepted even though decoding then uses the default charset.
        if (codingFormat >= CODING_FORMAT_INDEX_MIN && codingFormat <= CODING_FORMAT_INDEX_MAX) {
            mCodingFormat = codingFormat;
            return 0;
        } else {
            Log.e(TAG, "setCodingFormat: unknown index = " + codingFormat);
            return -1;
        }
    }

    public int setCodingFormat(String format) {
        // An unknown, differently cased or null name yields -1, which the range check then
        // rejects; for example, "UTF8" fails while "utf8" gives index 5.
        int index = getCodingFormatIndex(format);
        return setCodingFormat(index);
    }

    public int getCodingFormatIndex(String codingFormat) {
        int index = CODING_FORMAT_INDEX_INVALID;
        if (UNICODE.equals(codingFormat)) {
            index = CODING_FORMAT_UNICODE;
        } else if (GBK.equals(codingFormat)) {
            index = CODING_FORMAT_GBK;
        } else if (GB2312.equals(codingFormat)) {
            index = CODING_FORMAT_GB2312;
        } else if (SJIS.equals(codingFormat)) {
            index = CODING_FORMAT_SJIS;
        } else if (EUC_JP.equals(codingFormat)) {
            index = CODING_FORMAT_EUC_JP;
        } else if (UTF8.equals(codingFormat)) {
            index = CODING_FORMAT_UTF8;
        } else if (ISO8859_1.equals(codingFormat)) {
            index = CODING_FORMAT_ISO8859_1;
        } else if (AUTO_GUESS.equals(codingFormat)) {
            index = CODING_FORMAT_AUTO_GUESS;
        }
        return index;
    }

    // get coding format string by index
    public String getCodingFormatString(int index) {
        // The switch only runs for in-range values, and each of them has a case, so its default
        // branch is not reached.
        if (index < CODING_FORMAT_INDEX_MIN || index > CODING_FORMAT_INDEX_MAX) {
            Log.e(TAG, "getCodingFormatString: unknown index = " + index);
            return null;
        } else {
            String format = null;
            switch (index) {
                case CODING_FORMAT_UNICODE:
                    format = UNICODE;
                    break;
                case CODING_FORMAT_GBK:
                    format = GBK;
                    break;
                case CODING_FORMAT_GB2312:
                    format = GB2312;
                    break;
                case CODING_FORMAT_SJIS:
                    format = SJIS;
                    break;
                case CODING_FORMAT_EUC_JP:
                    format = EUC_JP;
                    break;
                case CODING_FORMAT_UTF8:
                    format = UTF8;
                    break;
                case CODING_FORMAT_ISO8859_1:
                    format = ISO8859_1;
                    break;
                case CODING_FORMAT_AUTO_GUESS:
                    format = AUTO_GUESS;
                    break;
                default:
                    format = null;
                    break;
            }
            return format;
        }
    }

    // to decode bytes to string by mCodingFormat defined above
    // default format is unicode
    private String decodeByteToString(byte[] data) {
        String str = "";

        // format is non-null here because mCodingFormat never leaves 0..7.
        String format = getCodingFormatString(mCodingFormat);
        if (mCodingFormat == CODING_FORMAT_UNICODE) {
            // Index 0 is not passed as a charset name; the platform default charset is used
            // instead.
            str = new String(data);
        } else if (mCodingFormat == CODING_FORMAT_AUTO_GUESS) {
            // not supported now
            Log.e(TAG, "decodeByteToString: auto guess format mode is NOT supported now");
            str = new String(data);
        } else if (format != null) {
            try {
                // For example, mCodingFormat 1 passes "gbk" to String(byte[], String); if the
                // runtime does not know that name, UnsupportedEncodingException leads to the
                // default-charset fallback below.
                str = new String(data, format);
            } catch (UnsupportedEncodingException ex) {
                // unsuppoted format, roll back to use default
                Log.e(TAG, "decodeByteToString: unsupported format , format = " + format + " . Try default instead.");
                str = new String(data);
            }
        } else {
            // should NOT come here
            Log.e(TAG, "decodeByteToString: unknown error , mCodingFormat = " + mCodingFormat);
        }

        // The initial empty string is returned only when no branch above assigned str.
        return str;
    }
}
