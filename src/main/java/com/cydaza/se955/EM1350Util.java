package com.cydaza.se955;

/**
 * The EM1350 speaks the same SSI framing as the SE955.
 */
public class EM1350Util extends SE955Util {
}
