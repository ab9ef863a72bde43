/*
 * Holds the shared constants of a barcode scan service and a few stateless helpers that translate
 * between them. A scanner is identified by an integer model code, and scannerModelToTypeStr turns
 * that code into a type string such as "2D_SE4710". The type string is the key for the other
 * lookups: getXmlMarkingFromTypeStr gives its lowercase marking, getVendorNameAbbreviation gives a
 * vendor code, and supportSetupExtraReq decides, per setting key, whether that scanner offers a
 * setting. Each lookup is a hand-written list of models, so a new model needs its constants plus a
 * case in every lookup before all of them recognise it. getfullNameList stands apart and only
 * wraps each element of an array with a prefix and a suffix.
 */
package com.cydaza.scan;

import java.util.ArrayList;

public class ScanConstants {

    // ScanService使用的一些常量
    public static final String PROP_KEY_SCANSERVICE_VER = "ro.scanservice.ver";
    public static final String PROP_KEY_PERSIST_SCAN_TYPE = "persist.sys.scan.type";
    public static final String PROP_KEY_SCANENABLE = "persist.service.scanenable";
    public static final String PROP_KEY_INIT_FINISH = "sys.scanservice.init.finish";
    public static final String PROP_KEY_CUSTOMER_REQUEST = "persist.sys.customer.config";
    public static final String PROP_KEY_BATTERY_PCT = "sys.scanservice.battery.pct";
    /**
     * Property values are kept as the strings "1" and "0" rather than booleans, so they are
     * compared as text.
     */
    public static final String PROP_VALUE_ON = "1";
    public static final String PROP_VALUE_OFF = "0";

    /**
     * Event type codes, numbered 0 to 9 without gaps. The names describe reset, restart, kill,
     * overheat and low-battery events, but nothing shown here reads these codes.
     */
    public static final int TYPE_RESET_EVENT = 0;
    public static final int TYPE_FORCE_RESTART = 1;
    public static final int TYPE_RESET_WHOLE_APP = 2;
    public static final int TYPE_RESET_CONTINUE_SCAN = 3;
    public static final int TYPE_OVERHEAT_WARNING = 4;
    public static final int TYPE_OVERHEAT_FATAL = 5;
    public static final int TYPE_KILL_WHOLE_APP = 6;
    public static final int TYPE_BATTERY_LOW_WARNING = 7;
    public static final int TYPE_BATTERY_LOW_FATAL = 8;
    public static final int TYPE_RECOVER_SCANNER_PARRM = 9;

    /**
     * Type strings begin with "1D_", "2D_" or "EXT_", and this prefix is meaningful.
     * getXmlMarkingFromTypeStr picks its branch with startsWith on it, and supportSetupExtraReq
     * rejects anything not containing "2D_". A new type needs the right prefix to be handled.
     */
    public static final String SCAN_TYPE_DEF_SCAN = "DEF_SCAN";
    public static final String SCAN_TYPE_1D_SE955 = "1D_SE955";
    public static final String SCAN_TYPE_1D_UE966 = "1D_UE966";
    public static final String SCAN_TYPE_1D_N4313 = "1D_N4313";
    public static final String SCAN_TYPE_2D_EM3900 = "2D_EM3900";
    public static final String SCAN_TYPE_2D_SE4500 = "2D_SE4500";
    public static final String SCAN_TYPE_2D_SE4750 = "2D_SE4750";
    public static final String SCAN_TYPE_2D_N5600 = "2D_N5600";
    /**
     * Mixed case on purpose: all comparisons are exact and case-sensitive, so "2D_N56XX" would
     * fall through to the default paths.
     */
    public static final String SCAN_TYPE_2D_N56XX = "2D_N56xx";
    public static final String SCAN_TYPE_1D_EM1350 = "1D_EM1350";
    public static final String SCAN_TYPE_2D_SE2100 = "2D_SE2100";
    public static final String SCAN_TYPE_2D_SE4710 = "2D_SE4710";
    public static final String SCAN_TYPE_2D_N6603 = "2D_N6603";
    public static final String SCAN_TYPE_2D_N3601 = "2D_N3601";
    public static final String SCAN_TYPE_2D_N6703 = "2D_N6703";
    public static final String SCAN_TYPE_2D_SE4720 = "2D_SE4720";
    public static final String SCAN_TYPE_2D_CM60 = "2D_CM60";
    public static final String SCAN_TYPE_2D_CM30 = "2D_CM30";
    public static final String SCAN_TYPE_EXT_EM3296 = "EXT_EM3296";


    /**
     * Lowercase markings returned by getXmlMarkingFromTypeStr, one per type string. "default"
     * covers DEF_SCAN and every unmatched type.
     */
    public static final String XML_MARKING_DEF_SCAN = "default";
    public static final String XML_MARKING_1D_SE955 = "se955";
    public static final String XML_MARKING_1D_UE966 = "ue966";
    public static final String XML_MARKING_1D_N4313 = "n4313";
    public static final String XML_MARKING_2D_EM3900 = "em3900";
    public static final String XML_MARKING_2D_SE4500 = "se4500";
    public static final String XML_MARKING_2D_SE4750 = "se4750";
    public static final String XML_MARKING_2D_N5600 = "n5600";
    public static final String XML_MARKING_2D_N56XX = "n56xx";
    public static final String XML_MARKING_1D_EM1350 = "em1350";
    public static final String XML_MARKING_2D_SE2100 = "se2100";
    public static final String XML_MARKING_2D_SE4710 = "se4710";
    public static final String XML_MARKING_2D_N6603 = "n6603";
    public static final String XML_MARKING_2D_N3601 = "n3601";
    public static final String XML_MARKING_2D_N6703 = "n6703";
    public static final String XML_MARKING_2D_SE4720 = "se4720";
    public static final String XML_MARKING_2D_CM60 = "cm60";
    public static final String XML_MARKING_2D_CM30 = "cm30";
    public static final String XML_MARKING_EXT_EM3296 = "em3296";


    /**
     * Model codes are not contiguous: 2, 12 to 19 and 25 to 30 are unused. Any code not listed
     * here, like SCANNER_DEF itself, maps to SCAN_TYPE_DEF_SCAN in scannerModelToTypeStr.
     */
    public static final int SCANNER_DEF = 0;
    public static final int SCANNER_SE955 = 1;
    public static final int SCANNER_UE966 = 3;
    public static final int SCANNER_EM3900 = 4;
    public static final int SCANNER_SE4500 = 5;
    public static final int SCANNER_SE4750 = 6;
    public static final int SCANNER_N4313 = 7;
    public static final int SCANNER_N5600 = 8;
    public static final int SCANNER_N56XX = 9;
    public static final int SCANNER_EM1350 = 10;
    public static final int SCANNER_SE2100 = 11;
    public static final int SCANNER_SE4710 = 20;
    public static final int SCANNER_N6603 = 21;
    public static final int SCANNER_N3601 = 22;
    public static final int SCANNER_N6703 = 23;
    public static final int SCANNER_SE4720 = 24;
    public static final int SCANNER_CM60 = 31;
    public static final int SCANNER_CM30 = 32;
    public static final int SCANNER_EM3296 = 33;


    /**
     * Decode results: 0 means success and every failure kind is negative, so callers can test for
     * success with a simple non-negative check.
     */
    public static final int DECODE_STATUS_SUCCESS = 0;
    public static final int DECODE_STATUS_TIMEOUT = -1;
    public static final int DECODE_STATUS_CANCELED = -2;
    public static final int DECODE_STATUS_ERROR = -3;
    public static final int DECODE_STATUS_UNKNOWN = -4;

    /**
     * Symbology identifiers run from 0 to 72 without gaps, with 0 reserved for an unrecognised
     * symbology.
     */
    public static final int BARCODE_UNKNOW = 0;
    public static final int BARCODE_CODE11 = 1;
    public static final int BARCODE_CODE32 = 2;
    public static final int BARCODE_CODE39 = 3;
    public static final int BARCODE_CODE39_FULL_ASCII = 4;
    public static final int BARCODE_CODE39_TRIOPTIC = 5;
    public static final int BARCODE_CODE49 = 6;
    public static final int BARCODE_CODE93 = 7;
    public static final int BARCODE_CODE128 = 8;
    public static final int BARCODE_EAN_8 = 9;
    public static final int BARCODE_EAN_13 = 10;
    public static final int BARCODE_EAN_128 = 11;
    public static final int BARCODE_GS1_DATABAR_14 = 12;
    public static final int BARCODE_GS1_DATABAR_LIMITED = 13;
    public static final int BARCODE_GS1_DATABAR_EXPANDED = 14;
    public static final int BARCODE_ISBT_128 = 15;
    public static final int BARCODE_ISBT_128_CON = 16;
    public static final int BARCODE_MACRO_PDF = 17;
    public static final int BARCODE_MACRO_QR = 18;
    public static final int BARCODE_MICRO_PDF = 19;
    public static final int BARCODE_MICRO_PDF_CCA = 20;
    public static final int BARCODE_MICRO_QR = 21;
    public static final int BARCODE_UPC_A = 22;
    public static final int BARCODE_UPC_E0 = 23;
    public static final int BARCODE_UPC_E1 = 24;
    public static final int BARCODE_UPC_D = 25;
    public static final int BARCODE_AUSTRALIAN_POSTAL = 26;
    public static final int BARCODE_CANADIAN_POSTAL = 27;
    public static final int BARCODE_DUTCH_POSTAL = 28;
    public static final int BARCODE_JAPAN_POSTAL = 29;
    public static final int BARCODE_UK_POSTAL = 30;
    public static final int BARCODE_AZTEC = 31;
    public static final int BARCODE_AZTEC_RUNE = 32;
    public static final int BARCODE_BOOKLAND = 33;
    public static final int BARCODE_CODABAR = 34;
    public static final int BARCODE_CODE_16K = 35;
    public static final int BARCODE_COUPON_CODE = 36;
    public static final int BARCODE_DATA_MATRIX = 37;
    public static final int BARCODE_DISCRETE_2_OF_5 = 38;
    public static final int BARCODE_IATA = 39;
    public static final int BARCODE_INTERLEAVED_2_OF_5 = 40;
    public static final int BARCODE_MAXI_CODE = 41;
    public static final int BARCODE_MSI = 42;
    public static final int BARCODE_NW_7 = 43;
    public static final int BARCODE_PDF_417 = 44;
    public static final int BARCODE_PLANET_CODE = 45;
    public static final int BARCODE_POSTNET_US = 46;
    public static final int BARCODE_QR_CODE = 47;
    public static final int BARCODE_UPU_4STATE = 48;
    public static final int BARCODE_USPS_4CB = 49;
    public static final int BARCODE_ISSN = 50;
    public static final int BARCODE_GRID_MATRIX = 51;
    public static final int BARCODE_HANXIN = 52;
    public static final int BARCODE_PLESSEY = 53;
    public static final int BARCODE_MSI_PLESSEY = 54;
    public static final int BARCODE_TELEPEN = 55;
    public static final int BARCODE_TRIOPTIC = 56;
    public static final int BARCODE_MATRIX_2_OF_5 = 57;
    public static final int BARCODE_NEC_2_OF_5 = 58;
    public static final int BARCODE_STRAIGHT_2_OF_5 = 59;
    public static final int BARCODE_ISBN = 60;
    public static final int BARCODE_AIM_128 = 61;
    public static final int BARCODE_DEUTSHE_12 = 62;
    public static final int BARCODE_DEUTSHE_14 = 63;
    public static final int BARCODE_ITF_6 = 64;
    public static final int BARCODE_ITF_14 = 65;
    public static final int BARCODE_COOP_2_OF_5 = 66;
    public static final int BARCODE_INDUSTRIAL_2_OF_5 = 67;
    public static final int BARCODE_STANDARD_2_OF_5 = 68;
    public static final int BARCODE_RSS = 69;
    public static final int BARCODE_COMPOSITE = 70;
    public static final int BARCODE_DATA_MATRIX_ECS129 = 71;
    public static final int BARCODE_CS_CODE = 72;

    public static final String SCAN_PREFERENCES = "com.bw.scanservice_preferences";

    /**
     * These setting keys are the values supportSetupExtraReq compares against, so renaming one
     * changes which scanners report support for it.
     */
    public static final String KEY_SCAN_LCD = "key_scan_lcd";
    public static final String KEY_SCAN_LIGHT = "key_scan_light";
    public static final String KEY_SCAN_LIGHT_LEVEL = "key_scan_light_level";
    public static final String KEY_SCAN_LIGHT_AIM_MODE = "key_scan_light_aim_mode";

    public static final String KEY_LAST_DECODE_IMG = "key_last_decode_image";
    public static final String KEY_CODING_FORMAT = "key_coding_format";
    public static final String KEY_SCAN_TIMEOUT = "key_scan_timeout";
    public static final String KEY_SCAN_ON_DECODE_COMPLETE = "key_scan_on_decode_complete";
    public static final String KEY_MULTI_DECODE_PARAMETERS = "key_multi_decode_parameters";
    public static final String KEY_MULTI_DECODE_MODE = "key_multi_decode_mode";
    public static final String KEY_BAR_CODES_TO_READ = "key_bar_codes_to_read";
    public static final String KEY_FULL_READ_MODE = "key_full_read_mode";
    public static final String KEY_SCAN_REQUEST_BUFFER_QUEUE_MODE = "key_scan_request_buffer_queue_mode";
    public static final String KEY_OCR_PARAMETERS = "key_ocr_parameters";


    public static final String FACTORY_RESULT = "factory_result";

    /**
     * Vendor codes returned by getVendorNameAbbreviation. Each one pairs a vendor tag with the 1D,
     * 2D or EXT family, so one vendor may have more than one code.
     */
    public static final String ZEBRA_1D_VENDOR_NAME_ABBREVIATION = "ZBR_1D";
    public static final String ZEBRA_2D_VENDOR_NAME_ABBREVIATION = "ZBR_2D";
    public static final String HONEYWELL_1D_VENDOR_NAME_ABBREVIATION = "HNW_1D";
    public static final String HONEYWELL_2D_VENDOR_NAME_ABBREVIATION = "HNW_2D";
    public static final String MINDE_1D_VENDOR_NAME_ABBREVIATION = "MND_1D";
    public static final String NEWLAND_2D_VENDOR_NAME_ABBREVIATION = "NLD_2D";
    public static final String NEWLAND_EXT_VENDOR_NAME_ABBREVIATION = "NLD_EXT";

    /**
     * Converts a scanner model code to its type string.
     *
     * @param model scanner model code
     * @return the type string, or SCAN_TYPE_DEF_SCAN for unknown models
     */
    public static String scannerModelToTypeStr(int model) {
        // Only the listed model codes get a specific type. For example, 21 returns "2D_N6603",
        // while 0, 2 or 12 all reach the default case.
        switch (model) {
            case SCANNER_SE955: {
                return SCAN_TYPE_1D_SE955;
            }
            case SCANNER_UE966: {
                return SCAN_TYPE_1D_UE966;
            }
            case SCANNER_N4313: {
                return SCAN_TYPE_1D_N4313;
            }
            case SCANNER_EM3900: {
                return SCAN_TYPE_2D_EM3900;
            }
            case SCANNER_SE4500: {
                return SCAN_TYPE_2D_SE4500;
            }
            case SCANNER_SE4750: {
                return SCAN_TYPE_2D_SE4750;
            }
            case SCANNER_N5600: {
                return SCAN_TYPE_2D_N5600;
            }
            case SCANNER_N56XX: {
                return SCAN_TYPE_2D_N56XX;
            }
            case SCANNER_EM1350: {
                return SCAN_TYPE_1D_EM1350;
            }
            case SCANNER_SE2100: {
                return SCAN_TYPE_2D_SE2100;
            }
            case SCANNER_SE4710: {
                return SCAN_TYPE_2D_SE4710;
            }
            case SCANNER_N6603: {
                return SCAN_TYPE_2D_N6603;
            }
            case SCANNER_N3601: {
                return SCAN_TYPE_2D_N3601;
            }
            case SCANNER_N6703: {
                return SCAN_TYPE_2D_N6703;
            }
            case SCANNER_SE4720: {
                return SCAN_TYPE_2D_SE4720;
            }
            case SCANNER_CM60: {
                return SCAN_TYPE_2D_CM60;
            }
            case SCANNER_CM30: {
                return SCAN_TYPE_2D_CM30;
            }
            case SCANNER_EM3296: {
                return SCAN_TYPE_EXT_EM3296;
            }
            default: {
                return SCAN_TYPE_DEF_SCAN;
            }
        }
    }

    /**
     * Builds one name per element as prefix + body + suffix, keeping the input order. For example,
     * {"a","b"} with "pre_" and ".xml" gives {"pre_a.xml","pre_b.xml"}. A null prefix, suffix or
     * element is concatenated as the text "null" by Java string concatenation.
     */
    public static String[] getfullNameList(String[] bodyList, String prefix, String suffix) {
        // A null array and an empty array both yield null rather than an empty array, so callers
        // must null-check the result.
        if (bodyList == null) {
            return null;
        }
        if (bodyList.length <= 0) {
            return null;
        }
        ArrayList<String> fullNameList = new ArrayList<String>();
        for (String body : bodyList) {
            fullNameList.add(prefix + body + suffix);
        }

        int fullNameListSize = fullNameList.size();

        if (fullNameListSize <= 0) {
            return null;
        }
        String[] ret = new String[fullNameListSize];
        fullNameList.toArray(ret);
        return ret;
    }

    /**
     * Maps a type string to its marking. A null input returns null, while any non-null but unknown
     * string returns "default".
     */
    public static String getXmlMarkingFromTypeStr(String type) {
        if (type == null) {
            return null;
        }
        // Starting from the default means every unmatched case, including "DEF_SCAN" and prefixes
        // other than the three checked, returns "default" without extra branches.
        String ret = XML_MARKING_DEF_SCAN;

        // The prefix test narrows which exact comparisons run. A type filed under the wrong
        // prefix, such as "2D_SE955", can never match and returns "default". For example,
        // "2D_SE4710" passes the "2D_" test and then matches SE4710, giving "se4710".
        if (type.startsWith("1D_")) {
            if (SCAN_TYPE_1D_SE955.equals(type)) {
                ret = XML_MARKING_1D_SE955;
            } else if (SCAN_TYPE_1D_UE966.equals(type)) {
                ret = XML_MARKING_1D_UE966;
            } else if (SCAN_TYPE_1D_N4313.equals(type)) {
                ret = XML_MARKING_1D_N4313;
            } else if (SCAN_TYPE_1D_EM1350.equals(type)) {
                ret = XML_MARKING_1D_EM1350;
            }
        } else if (type.startsWith("2D_")) {
            if (SCAN_TYPE_2D_EM3900.equals(type)) {
                ret = XML_MARKING_2D_EM3900;
            } else if (SCAN_TYPE_2D_SE4500.equals(type)) {
                ret = XML_MARKING_2D_SE4500;
            } else if (SCAN_TYPE_2D_SE4750.equals(type)) {
                ret = XML_MARKING_2D_SE4750;
            } else if (SCAN_TYPE_2D_N5600.equals(type)) {
                ret = XML_MARKING_2D_N5600;
            } else if (SCAN_TYPE_2D_N56XX.equals(type)) {
                ret = XML_MARKING_2D_N56XX;
            } else if (SCAN_TYPE_2D_SE2100.equals(type)) {
                ret = XML_MARKING_2D_SE2100;
            } else if (SCAN_TYPE_2D_SE4710.equals(type)) {
                ret = XML_MARKING_2D_SE4710;
            } else if (SCAN_TYPE_2D_N6603.equals(type)) {
                ret = XML_MARKING_2D_N6603;
            } else if (SCAN_TYPE_2D_N3601.equals(type)) {
                ret = XML_MARKING_2D_N3601;
            } else if (SCAN_TYPE_2D_N6703.equals(type)) {
                ret = XML_MARKING_2D_N6703;
            } else if (SCAN_TYPE_2D_SE4720.equals(type)) {
                ret = XML_MARKING_2D_SE4720;
            } else if (SCAN_TYPE_2D_CM60.equals(type)) {
                ret = XML_MARKING_2D_CM60;
            } else if (SCAN_TYPE_2D_CM30.equals(type)) {
                ret = XML_MARKING_2D_CM30;
            }

        } else if (type.startsWith("EXT_")) {
            if (SCAN_TYPE_EXT_EM3296.equals(type)) {
                ret = XML_MARKING_EXT_EM3296;
            }
        }


        return ret;
    }

    /**
     * 根据不同厂家、机型决定是否支持有的setting参数
     *
     * @param scanType scanner type string
     * @param key      setting key
     * @return true for support false for not.
     */
    public static boolean supportSetupExtraReq(String scanType, String key) {
        // The rules below are ordered checks whose earlier returns shadow later ones, so moving a
        // block changes results.
        if (scanType == null) {
            return false;
        }
        // contains, not startsWith, is used here. Every 1D and EXT type string lacks "2D_" and
        // therefore supports no extra settings.
        if (!scanType.contains("2D_")) {
            return false;
        }

        // SE2100 only has three keys vetoed here. Any other key falls through to the general rules
        // at the end. For example, KEY_SCAN_TIMEOUT reaches the final return and yields true, and
        // KEY_SCAN_LIGHT_AIM_MODE is later vetoed.
        if (scanType.equals(SCAN_TYPE_2D_SE2100)) {
            if (KEY_SCAN_LCD.equals(key)) {
                return false;
            }

            if (KEY_SCAN_LIGHT_LEVEL.equals(key)) {
                return false;
            }

            if (KEY_OCR_PARAMETERS.equals(key)) {
                return false;
            }

        }


        // This family uses a whitelist: only the keys tested below return true, and everything
        // else, including a null key, returns false. N5600 is not in this group and goes to the
        // general rules instead.
        if (
                (scanType.equals(SCAN_TYPE_2D_N56XX))
                        || (scanType.equals(SCAN_TYPE_2D_N6603))
                        || (scanType.equals(SCAN_TYPE_2D_N3601))
                        || (scanType.equals(SCAN_TYPE_2D_N6703))
                ) {
            if (KEY_SCAN_LIGHT_AIM_MODE.equals(key)) {
                return true;
            }

            if (KEY_OCR_PARAMETERS.equals(key)) {
                return true;
            }

            if ((KEY_MULTI_DECODE_PARAMETERS.equals(key)) ||
                    (KEY_MULTI_DECODE_MODE.equals(key))) {
                return true;
            }

            if (KEY_BAR_CODES_TO_READ.equals(key)) {
                return true;
            }

            if (KEY_FULL_READ_MODE.equals(key)) {
                return true;
            }

            if (KEY_CODING_FORMAT.equals(key)) {
                return true;
            }
            return false;
        }

        // CM60 and CM30 support only the coding format key; every other key returns false.
        if ((scanType.equals(SCAN_TYPE_2D_CM60)) || (scanType.equals(SCAN_TYPE_2D_CM30))) {
            if (KEY_CODING_FORMAT.equals(key)) {
                return true;
            }
            return false;
        }


        if (scanType.equals(SCAN_TYPE_EXT_EM3296)) {
            return false;
        }


        // The general rules apply to the remaining 2D types: SE4500, SE4710, SE4720, SE4750,
        // EM3900, N5600 and SE2100. None of them supports the aim mode key.
        if (KEY_SCAN_LIGHT_AIM_MODE.equals(key)) {
            return false;
        }

        // Light level is allowed only for SE4710. Every other general-path type returns false
        // here.
        if (KEY_SCAN_LIGHT_LEVEL.equals(key)) {
            if (scanType.equals(SCAN_TYPE_2D_SE4710)) {
                return true;
            }
            return false;
        }

        // The general path is a blacklist: any key not vetoed above, including a null key or an
        // unknown key, is reported as supported.
        return true;
    }


    /**
     * Returns the vendor code for an exact type string. Unknown types return null, and so do
     * "DEF_SCAN" and "2D_EM3900", since no case lists them.
     */
    public static String getVendorNameAbbreviation(String scanType) {
        // This check is needed because a Java switch on a null String throws NullPointerException
        // instead of reaching default.
        if (scanType == null) {
            return null;
        }

        // Several types share one code through fall-through cases. For example, "2D_SE4500" and
        // "2D_SE4750" both return "ZBR_2D".
        switch (scanType) {
            case SCAN_TYPE_1D_SE955:
            case SCAN_TYPE_1D_EM1350: {
                return ZEBRA_1D_VENDOR_NAME_ABBREVIATION;
            }
            case SCAN_TYPE_1D_N4313: {
                return HONEYWELL_1D_VENDOR_NAME_ABBREVIATION;
            }
            case SCAN_TYPE_1D_UE966: {
                return MINDE_1D_VENDOR_NAME_ABBREVIATION;
            }
            case SCAN_TYPE_2D_SE2100:
            case SCAN_TYPE_2D_SE4500:
            case SCAN_TYPE_2D_SE4710:
            case SCAN_TYPE_2D_SE4720:
            case SCAN_TYPE_2D_SE4750: {
                return ZEBRA_2D_VENDOR_NAME_ABBREVIATION;
            }
            case SCAN_TYPE_2D_N3601:
            case SCAN_TYPE_2D_N5600:
            case SCAN_TYPE_2D_N56XX:
            case SCAN_TYPE_2D_N6603:
            case SCAN_TYPE_2D_N6703: {
                return HONEYWELL_2D_VENDOR_NAME_ABBREVIATION;
            }
            case SCAN_TYPE_2D_CM30:
            case SCAN_TYPE_2D_CM60: {
                return NEWLAND_2D_VENDOR_NAME_ABBREVIATION;
            }
            case SCAN_TYPE_EXT_EM3296: {
                return NEWLAND_EXT_VENDOR_NAME_ABBREVIATION;
            }
            default: {
            }
        }
        return null;
    }

    /**
     * Chains the two lookups: model code to type string, then type string to vendor code. An
     * unlisted model becomes "DEF_SCAN" and so returns null. SCANNER_EM3900 also returns null,
     * because its type string has no vendor case.
     */
    public static String getVendorNameAbbreviation(int model) {
        String typeStr = ScanConstants.scannerModelToTypeStr(model);
        return ScanConstants.getVendorNameAbbreviation(typeStr);
    }

}
