package com.dawn.decoderapijni;

/**
 * Stand-in for the Newland SDK's menu of code names and per-code settings. Only the entries the
 * stand-in engine supports are listed: every Code1DName is a name NewlandBarcodeType knows, every
 * CodeParam a name NewlandBarcodeDetailParam knows, and EngineCode declares set/get for each.
 */
public final class EngineCodeMenu {
    private EngineCodeMenu() {
    }

    public enum Code1DName {
        CODE128("CODE128"), UCCEAN128("UCCEAN128"), EAN8("EAN8"), EAN13("EAN13"), UPCE("UPCE"),
        UPCA("UPCA"), ITF("ITF"), CODE39("CODE39"), CODEBAR("CODEBAR"), CODE93("CODE93"),
        CODE11("CODE11"), PDF417("PDF417"), QR("QR"), DM("DM"), AZTEC("AZTEC");

        private final String mDname;

        Code1DName(String dname) {
            mDname = dname;
        }

        public String getDname() {
            return mDname;
        }
    }

    public enum CodeParam {
        ENABLE("Enable"), MINLEN("Minlen"), MAXLEN("Maxlen"), TRSMTCHKCHAR("TrsmtChkChar"),
        CHECK("Check"), FULLASCII("FullAscii"), DIGIT2("Digit2"), DIGIT5("Digit5");

        private final String mParamName;

        CodeParam(String paramName) {
            mParamName = paramName;
        }

        public String getParamName() {
            return mParamName;
        }
    }
}
