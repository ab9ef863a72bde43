package com.hsm.barcode;

/**
 * Stand-in for Honeywell's decoder SDK: one symbology's configuration. Mask says which fields a
 * set applies: 1 Flags (Flags & 0x1 enables the symbology), 2 MinLength, 4 MaxLength.
 */
public class SymbologyConfig {
    public int symID;
    public int Mask;
    public int Flags;
    public int MinLength;
    public int MaxLength;

    public SymbologyConfig(int symbology) {
        symID = symbology;
    }
}
