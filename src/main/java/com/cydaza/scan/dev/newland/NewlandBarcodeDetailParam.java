/*
 * Holds one scanner setting as a name and numeric index pair, and resolves the index from the name
 * through a fixed string table. Callers fill an instance with setName and/or setIndex, then call
 * updateIndex. updateIndex looks the name up only while the index is still 0 and reports whether a
 * nonzero index resulted. The NAME_PARAM_ strings and INDEX_PARAM_ integers form a one-to-one
 * table, implemented by the switch in getIndexFromName: every name constant has its own case, and
 * all index values are distinct. Index 0 (INDEX_PARAM_UNKNOW) marks both "not yet resolved" and
 * "lookup failed", so no real setting can use it.
 */
package com.cydaza.scan.dev.newland;

import android.text.TextUtils;

import com.cydaza.scan.Log;

/**
 * Instances are plain mutable holders with no synchronization, so one instance should not be set
 * up and resolved from several threads at once.
 */
public class NewlandBarcodeDetailParam {
    /**
     * Log tag, used only by the empty-name error in getIndexFromName.
     */
    private static final String TAG = "NewlandBarcodeDetailParam";

    /**
     * These strings are the exact keys getIndexFromName matches, case-sensitively. For example,
     * "enable" or "ENABLE" resolves to 0, not 1.
     */
    public static final String NAME_PARAM_ENABLE = "Enable";  //是否启用
    public static final String NAME_PARAM_MINLEN = "Minlen";  //编码所支持的最小长度
    public static final String NAME_PARAM_MAXLEN = "Maxlen";  //编码所支持的最大长度
    public static final String NAME_PARAM_TRSMTCHKCHAR = "TrsmtChkChar";  //带校验发送
    public static final String NAME_PARAM_FNC1 = "Fnc1";  //是否支持 Fnc1 函数识别，对包含 Fnc1 的条码，根据 Fnc1 标准确定是否对该条码进行解码。
    public static final String NAME_PARAM_DIGIT2 = "Digit2";  //是否支持扩码为 2 位数字。
    public static final String NAME_PARAM_DIGIT5 = "Digit5";  //是否支持扩码为 5 位数字。
    public static final String NAME_PARAM_MSGTOEAN13 = "MsgtoEan13";  //是否支持5-13位码数不足的，补为EAN13编码。
    public static final String NAME_PARAM_TYPETOEAN13 = "TypetoEan13";  //是否支持将编码类型转换为 EAN13 类型。
    public static final String NAME_PARAM_ADDONREQUIRED = "AddonRequired";  //是否强制要扫描补编码，对于枪未扫到补码的区域会识别不成功。
    public static final String NAME_PARAM_TDOUPCA = "Tdoupca";  //是否支持将 EAN13 编号的第一位是 0 的转换为 UPC
    public static final String NAME_PARAM_USCODE = "Uscode";  //是否支持 ISBN 编码。 该选项为是要求强制支持 ISBN 编码，若不强制，则 ISBN 开头的 EAN13 则需要 0 开头
    public static final String NAME_PARAM_CLOSESYSCHAR = "CloseSysChar";  //是否关闭 UPC,EAN 编码的系统字符,开启后会发送两位数字字符。
    public static final String NAME_PARAM_COUPON = "Coupon";  //是否支持 Coupon 码识别
    public static final String NAME_PARAM_REQCOUPON = "ReqCoupon";  //Coupon 码前是否需要添加\c101
    public static final String NAME_PARAM_GS1COUPON = "Gs1Coupon";  //Coupon 码是否只支持 Gs1Coupon

    public static final String NAME_PARAM_CHECK = "Check";  //是否支持校验，若不支持校验，则不校验此类编码的校验码，若校验不符合且需要校验，则不出码。
    public static final String NAME_PARAM_TRSMTSTASRTSTOP = "TrsmtStasrtStop";  //是否带起始位和终止位发出。
    public static final String NAME_PARAM_FULLASCII = "FullAscii";  //是否支持 Full Ascii 支持可以解出全部 Ascii，若不支持，一些不常见的扩展 Ascii 可能无法解出。
    public static final String NAME_PARAM_BITCODE32PRECH = "BitCode32Prech";  //是否扫描 Bookland 编码的开头加 A。

    public static final String NAME_PARAM_CODE32SPECEDIT = "Code32SpecEdit";  //是否过滤 Bookland 判断，当识别出来时，直接编辑为 Bookland 编码。
    public static final String NAME_PARAM_CODE32TRSMTCHKCHAR = "Code32TrsmtChkChar";  //是否带校验位发出 Bookland 码。
    public static final String NAME_PARAM_CODE32TRSMTSTASRTSTOP = "Code32TrsmtStasrtStop";  //是否带起始位，终止位发出 Bookland 码。
    public static final String NAME_PARAM_STARTSTOPMODE = "StartStopMode";  //起始位和终止位类型
    public static final String NAME_PARAM_CHEKMODE = "ChkMode";  //编码是否需要有校验的 0、不校验 1、有效期校验 2、强制校验。
    public static final String NAME_PARAM_UPCEAN = "UpcEan";  //该总开头是否支持 UpcEan、UPCA 等。
    public static final String NAME_PARAM_CODENUM = "CodeNum";  //编码支持的位数，当 flags 为 1 时有效，填入扫码格式支持的位数，当同一编码的多个解码信息一致时不能使用此方法。
    public static final String NAME_PARAM_NUMFIXED = "NumFixed";  //编码支持所有数目，当flags为2时有效，填入扫码格式支持各个条码位数，以逗号隔开，当同一编码的多个解码信息一致时不能使用此方法。

    public static final String NAME_PARAM_VIDEOMODE = "VideoMode";  //是否启用二代视频模式。当开启时，扫码线只能用一条。
    public static final String NAME_PARAM_MIRROR = "Mirror";  //是否启用镜像。Normal 为正常，Mirror 为镜像。
    public static final String NAME_PARAM_CLOSEECI = "CloseECI";  //是否禁用 ECI。
    public static final String NAME_PARAM_MODELL = "Model1";  //是否支持 Model1 码识别。QR Model1 因格式问可能出现错误的编码。
    public static final String NAME_PARAM_MICOR = "Micor";  //是否支持 Micro QR 码识别。
    public static final String NAME_PARAM_ONQRSPEC = "Onqrspec";  //是否检测 QR 关键字，过滤误码率。
    public static final String NAME_PARAM_RECTANGLE = "RectAngle";  //矩形格式支持选项

    public static final String NAME_PARAM_ADDPADCODE = "AddPadcode";  //使用接口必须打开
    public static final String NAME_PARAM_ESC129 = "Esc129";  //启用 ECS129 解码

    public static final String NAME_PARAM_MOBILE = "Mobile";  //使用接口必须确定打开
    public static final String NAME_PARAM_LOTTERY = "Lottery";  //是否识别彩票码

    public static final String NAME_PARAM_CTRDECLEVEL = "CtrdecLevel";  //控度
    public static final String NAME_PARAM_CTRDECVAULE = "CtrdecVaule";  //控度值

    public static final String NAME_PARAM_TRSMTSYSDIGIT = "TrsmtSysDigit";  //是否发两位系统码。

    public static final String NAME_PARAM_MSGTOUPCA = "MsgToupca";  //是否支持 5-13 位条码补到 UPCA。
    public static final String NAME_PARAM_DENOISE = "Denoise";  //杂纹抑制支持
    public static final String NAME_PARAM_EXPOSURELEVEL = "ExposureLevel";
    public static final String NAME_PARAM_AIMIDOUTPUT = "AIMIDoutput";
    public static final String NAME_PARAM_SLEEPTIMESWITCH = "SleepTimeSwitch";

    /**
     * 0 is both the default of mIndex and the lookup failure result, so updateIndex cannot tell
     * "never set" apart from "unknown name".
     */
    public static final int INDEX_PARAM_UNKNOW = 0;

    /**
     * The index values are not contiguous: 1 to 7, then mostly steps of ten from 21 to 321, with
     * adjacent values at 131–134 and 301–302, plus a separate 1001–1004 block. They therefore
     * cannot serve as positions in an array sized by the number of settings.
     */
    public static final int INDEX_PARAM_ENABLE = 1;  //是否启用

    public static final int INDEX_PARAM_MINLEN = 2;  //编码所支持的最小长度

    public static final int INDEX_PARAM_MAXLEN = 3;  //编码所支持的最大长度

    public static final int INDEX_PARAM_TRSMTCHKCHAR = 4;  //带校验发送

    public static final int INDEX_PARAM_FNC1 = 5;  //是否支持 Fnc1 函数识别，对包含 Fnc1 的条码，根据 Fnc1 标准确定是否对该条码进行解码。

    public static final int INDEX_PARAM_DIGIT2 = 6;  //是否支持扩码为 2 位数字。

    public static final int INDEX_PARAM_DIGIT5 = 7;  //是否支持扩码为 5 位数字。

    public static final int INDEX_PARAM_MSGTOEAN13 = 21;  //是否支持5-13位码数不足的，补为EAN13编码。

    public static final int INDEX_PARAM_TYPETOEAN13 = 22;  //是否支持将编码类型转换为 EAN13 类型。

    public static final int INDEX_PARAM_ADDONREQUIRED = 31;  //是否强制要扫描补编码，对于枪未扫到补码的区域会识别不成功。

    public static final int INDEX_PARAM_TDOUPCA = 41;  //是否支持将 EAN13 编号的第一位是 0 的转换为 UPC

    public static final int INDEX_PARAM_USCODE = 51;  //是否支持 ISBN 编码。 该选项为是要求强制支持 ISBN 编码，若不强制，则 ISBN 开头的 EAN13 则需要 0 开头

    public static final int INDEX_PARAM_CLOSESYSCHAR = 61;  //是否关闭 UPC,EAN 编码的系统字符,开启后会发送两位数字字符。

    public static final int INDEX_PARAM_COUPON = 71;  //是否支持 Coupon 码识别

    public static final int INDEX_PARAM_REQCOUPON = 81;  //Coupon 码前是否需要添加\c101

    public static final int INDEX_PARAM_GS1COUPON = 91;  //Coupon 码是否只支持 Gs1Coupon

    public static final int INDEX_PARAM_CHECK = 101;  //是否支持校验，若不支持校验，则不校验此类编码的校验码，若校验不符合且需要校验，则不出码。

    public static final int INDEX_PARAM_TRSMTSTASRTSTOP = 111;  //是否带起始位和终止位发出。

    public static final int INDEX_PARAM_FULLASCII = 121;  //是否支持 Full Ascii 支持可以解出全部 Ascii，若不支持，一些不常见的扩展 Ascii 可能无法解出。

    public static final int INDEX_PARAM_BITCODE32PRECH = 131;  //是否扫描 Bookland 编码的开头加 A。

    public static final int INDEX_PARAM_CODE32SPECEDIT = 132;  //是否过滤 Bookland 判断，当识别出来时，直接编辑为 Bookland 编码。

    public static final int INDEX_PARAM_CODE32TRSMTCHKCHAR = 133;  //是否带校验位发出 Bookland 码。

    public static final int INDEX_PARAM_CODE32TRSMTSTASRTSTOP = 134;  //是否带起始位，终止位发出 Bookland 码。

    public static final int INDEX_PARAM_STARTSTOPMODE = 141;  //起始位和终止位类型

    public static final int INDEX_PARAM_CHEKMODE = 151;  //编码是否需要有校验的 0、不校验 1、有效期校验 2、强制校验。

    public static final int INDEX_PARAM_UPCEAN = 161;  //该总开头是否支持 UpcEan、UPCA 等。

    public static final int INDEX_PARAM_CODENUM = 171;  //编码支持的位数，当 flags 为 1 时有效，填入扫码格式支持的位数，当同一编码的多个解码信息一致时不能使用此方法。

    public static final int INDEX_PARAM_NUMFIXED = 181;  //编码支持所有数目，当flags为2时有效，填入扫码格式支持各个条码位数，以逗号隔开，当同一编码的多个解码信息一致时不能使用此方法。

    public static final int INDEX_PARAM_VIDEOMODE = 191;  //是否启用二代视频模式。当开启时，扫码线只能用一条。

    public static final int INDEX_PARAM_MIRROR = 201;  //是否启用镜像。Normal 为正常，Mirror 为镜像。

    public static final int INDEX_PARAM_CLOSEECI = 211;  //是否禁用 ECI。

    public static final int INDEX_PARAM_MODELL = 221;  //是否支持 Model1 码识别。QR Model1 因格式问可能出现错误的编码。

    public static final int INDEX_PARAM_MICOR = 231;  //是否支持 Micro QR 码识别。

    public static final int INDEX_PARAM_ONQRSPEC = 241;  //是否检测 QR 关键字，过滤误码率。

    public static final int INDEX_PARAM_RECTANGLE = 251;  //矩形格式支持选项

    public static final int INDEX_PARAM_ADDPADCODE = 261;  //使用接口必须打开

    public static final int INDEX_PARAM_ESC129 = 271;  //启用 ECS129 解码

    public static final int INDEX_PARAM_MOBILE = 281;  //使用接口必须确定打开

    public static final int INDEX_PARAM_LOTTERY = 291;  //是否识别彩票码

    public static final int INDEX_PARAM_CTRDECLEVEL = 301;  //控度

    public static final int INDEX_PARAM_CTRDECVAULE = 302;  //控度值

    public static final int INDEX_PARAM_TRSMTSYSDIGIT = 311;  //是否发两位系统码。

    public static final int INDEX_PARAM_MSGTOUPCA = 321;  //是否支持 5-13 位条码补到 UPCA。

    /**
     * This block and the next three constants are the only values above 1000, well clear of the
     * 1–321 range used by the others.
     */
    public static final int INDEX_PARAM_DENOISE = 1001;  //杂纹抑制支持

    public static final int INDEX_PARAM_EXPOSURELEVEL = 1002;

    public static final int INDEX_PARAM_AIMIDOUTPUT = 1003;

    public static final int INDEX_PARAM_SLEEPTIMESWITCH = 1004;

    /**
     * 0 means unresolved. updateIndex only replaces the value while it is 0, so a nonzero value
     * given through setIndex takes precedence over whatever name is set.
     */
    private int mIndex = 0;
    /**
     * Null until setName is called. It is read only by updateIndex, so changing it after a
     * successful resolution does not change mIndex.
     */
    private String mName = null;

    /**
     * No range check is made. Any value, including one outside the table or a negative one, is
     * stored, and a nonzero value makes updateIndex return true. Passing 0 re-arms the name lookup
     * on the next updateIndex call.
     */
    public void setIndex(int val) {
        this.mIndex = val;
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Does not touch mIndex. To make a new name take effect after an earlier successful
     * resolution, call setIndex(0) before calling updateIndex again.
     */
    public void setName(String val) {
        this.mName = val;
    }

    public String getName() {
        return mName;
    }

    /**
     * Example traces. With index 0 and name "Maxlen", the lookup yields 3 and the method returns
     * true. With name "maxlen", the lookup yields 0 and the method returns false, and a later call
     * repeats the lookup. With index preset to 7 and name "Enable", the index stays 7 and the
     * method returns true without a lookup.
     */
    public boolean updateIndex() {
        if (mIndex == 0) {
            mIndex = getIndexFromName(mName);
        }
        // Checked after the lookup, so a null, empty or unknown name all end as false. An index
        // that was already nonzero passes straight through.
        if (mIndex == 0) {
            return false;
        }
        return true;
    }

    /**
     * Static, with no side effect except logging. A null or empty name returns 0 with an error
     * log, while an unknown nonempty name returns 0 silently through the default branch.
     */
    private static int getIndexFromName(String name) {
        int index = INDEX_PARAM_UNKNOW;

        // This guard has to precede the switch, because switching on a null String throws
        // NullPointerException.
        if (TextUtils.isEmpty(name)) {
            Log.e(TAG, "name empty");
            return index;
        }

        // A String switch compares with equals, without trimming or case folding, so " Enable"
        // with a leading space gives 0. Adding a case whose string equals an existing one fails to
        // compile as a duplicate label, which keeps the name table unambiguous.
        switch (name) {
            case NAME_PARAM_ENABLE:
                index = INDEX_PARAM_ENABLE;
                break;
            case NAME_PARAM_MINLEN:
                index = INDEX_PARAM_MINLEN;
                break;
            case NAME_PARAM_MAXLEN:
                index = INDEX_PARAM_MAXLEN;
                break;
            case NAME_PARAM_TRSMTCHKCHAR:
                index = INDEX_PARAM_TRSMTCHKCHAR;
                break;
            case NAME_PARAM_FNC1:
                index = INDEX_PARAM_FNC1;
                break;
            case NAME_PARAM_DIGIT2:
                index = INDEX_PARAM_DIGIT2;
                break;
            case NAME_PARAM_DIGIT5:
                index = INDEX_PARAM_DIGIT5;
                break;
            case NAME_PARAM_MSGTOEAN13:
                index = INDEX_PARAM_MSGTOEAN13;
                break;
            case NAME_PARAM_TYPETOEAN13:
                index = INDEX_PARAM_TYPETOEAN13;
                break;
            case NAME_PARAM_ADDONREQUIRED:
                index = INDEX_PARAM_ADDONREQUIRED;
                break;
            case NAME_PARAM_TDOUPCA:
                index = INDEX_PARAM_TDOUPCA;
                break;
            case NAME_PARAM_USCODE:
                index = INDEX_PARAM_USCODE;
                break;
            case NAME_PARAM_CLOSESYSCHAR:
                index = INDEX_PARAM_CLOSESYSCHAR;
                break;
            case NAME_PARAM_COUPON:
                index = INDEX_PARAM_COUPON;
                break;
            case NAME_PARAM_REQCOUPON:
                index = INDEX_PARAM_REQCOUPON;
                break;
            case NAME_PARAM_GS1COUPON:
                index = INDEX_PARAM_GS1COUPON;
                break;
            case NAME_PARAM_CHECK:
                index = INDEX_PARAM_CHECK;
                break;
            case NAME_PARAM_TRSMTSTASRTSTOP:
                index = INDEX_PARAM_TRSMTSTASRTSTOP;
                break;
            case NAME_PARAM_FULLASCII:
                index = INDEX_PARAM_FULLASCII;
                break;
            case NAME_PARAM_BITCODE32PRECH:
                index = INDEX_PARAM_BITCODE32PRECH;
                break;
            case NAME_PARAM_CODE32SPECEDIT:
                index = INDEX_PARAM_CODE32SPECEDIT;
                break;
            case NAME_PARAM_CODE32TRSMTCHKCHAR:
                index = INDEX_PARAM_CODE32TRSMTCHKCHAR;
                break;
            case NAME_PARAM_CODE32TRSMTSTASRTSTOP:
                index = INDEX_PARAM_CODE32TRSMTSTASRTSTOP;
                break;
            case NAME_PARAM_STARTSTOPMODE:
                index = INDEX_PARAM_STARTSTOPMODE;
                break;
            case NAME_PARAM_CHEKMODE:
                index = INDEX_PARAM_CHEKMODE;
                break;
            case NAME_PARAM_UPCEAN:
                index = INDEX_PARAM_UPCEAN;
                break;
            case NAME_PARAM_CODENUM:
                index = INDEX_PARAM_CODENUM;
                break;
            case NAME_PARAM_NUMFIXED:
                index = INDEX_PARAM_NUMFIXED;
                break;
            case NAME_PARAM_VIDEOMODE:
                index = INDEX_PARAM_VIDEOMODE;
                break;
            case NAME_PARAM_MIRROR:
                index = INDEX_PARAM_MIRROR;
                break;
            case NAME_PARAM_CLOSEECI:
                index = INDEX_PARAM_CLOSEECI;
                break;
            case NAME_PARAM_MODELL:
                index = INDEX_PARAM_MODELL;
                break;
            case NAME_PARAM_MICOR:
                index = INDEX_PARAM_MICOR;
                break;
            case NAME_PARAM_ONQRSPEC:
                index = INDEX_PARAM_ONQRSPEC;
                break;
            case NAME_PARAM_RECTANGLE:
                index = INDEX_PARAM_RECTANGLE;
                break;
            case NAME_PARAM_ADDPADCODE:
                index = INDEX_PARAM_ADDPADCODE;
                break;
            case NAME_PARAM_ESC129:
                index = INDEX_PARAM_ESC129;
                break;
            case NAME_PARAM_MOBILE:
                index = INDEX_PARAM_MOBILE;
                break;
            case NAME_PARAM_LOTTERY:
                index = INDEX_PARAM_LOTTERY;
                break;
            case NAME_PARAM_CTRDECLEVEL:
                index = INDEX_PARAM_CTRDECLEVEL;
                break;
            case NAME_PARAM_CTRDECVAULE:
                index = INDEX_PARAM_CTRDECVAULE;
                break;
            case NAME_PARAM_TRSMTSYSDIGIT:
                index = INDEX_PARAM_TRSMTSYSDIGIT;
                break;
            case NAME_PARAM_MSGTOUPCA:
                index = INDEX_PARAM_MSGTOUPCA;
                break;
            case NAME_PARAM_DENOISE:
                index = INDEX_PARAM_DENOISE;
                break;
            case NAME_PARAM_EXPOSURELEVEL:
                index = INDEX_PARAM_EXPOSURELEVEL;
                break;
            case NAME_PARAM_AIMIDOUTPUT:
                index = INDEX_PARAM_AIMIDOUTPUT;
                break;
            case NAME_PARAM_SLEEPTIMESWITCH:
                index = INDEX_PARAM_SLEEPTIMESWITCH;
                break;
            // Leaves index at INDEX_PARAM_UNKNOW and writes no log, so callers can detect an
            // unrecognised name only from updateIndex returning false.
            default:
                break;

        }

        // Single exit point, so both the matched and the unmatched paths return through the same
        // variable.
        return index;
    }

}
