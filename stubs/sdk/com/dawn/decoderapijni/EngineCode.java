package com.dawn.decoderapijni;

/**
 * Stand-in for the Newland SDK's per-code settings holder. For each EngineCodeMenu.CodeParam name X
 * it declares setX(String) and String getX(), which callers find by reflection. A setting the
 * engine does not support for this code stays null.
 */
public class EngineCode {
    private String name;
    private String Enable;
    private String Minlen;
    private String Maxlen;
    private String TrsmtChkChar;
    private String Check;
    private String FullAscii;
    private String Digit2;
    private String Digit5;

    public EngineCode() {
    }

    public void setName(String v) { name = v; }
    public String getName() { return name; }

    public void setEnable(String v) { Enable = v; }
    public String getEnable() { return Enable; }

    public void setMinlen(String v) { Minlen = v; }
    public String getMinlen() { return Minlen; }

    public void setMaxlen(String v) { Maxlen = v; }
    public String getMaxlen() { return Maxlen; }

    public void setTrsmtChkChar(String v) { TrsmtChkChar = v; }
    public String getTrsmtChkChar() { return TrsmtChkChar; }

    public void setCheck(String v) { Check = v; }
    public String getCheck() { return Check; }

    public void setFullAscii(String v) { FullAscii = v; }
    public String getFullAscii() { return FullAscii; }

    public void setDigit2(String v) { Digit2 = v; }
    public String getDigit2() { return Digit2; }

    public void setDigit5(String v) { Digit5 = v; }
    public String getDigit5() { return Digit5; }

    @Override
    public String toString() {
        return "EngineCode{" + name + " Enable=" + Enable + " Minlen=" + Minlen + " Maxlen=" + Maxlen
                + " TrsmtChkChar=" + TrsmtChkChar + " Check=" + Check + " FullAscii=" + FullAscii
                + " Digit2=" + Digit2 + " Digit5=" + Digit5 + "}";
    }
}
