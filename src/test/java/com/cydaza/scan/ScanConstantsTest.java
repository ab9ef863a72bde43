/*
 * Checks the static lookups in ScanConstants: a scanner model number maps to a type string, a type
 * string to an XML marking and a vendor abbreviation, and a type plus setting key to whether that
 * extra setting is supported. The last test covers building full file names from a list of names.
 * Each assertion pins one mapping or one fallback case, null and unknown input included.
 */
package com.cydaza.scan;

import static com.cydaza.scan.ScanConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScanConstantsTest {

    @Test
    public void modelMapsToTypeMarkingAndVendor() {
        assertEquals(SCAN_TYPE_1D_SE955, scannerModelToTypeStr(SCANNER_SE955));
        assertEquals(SCAN_TYPE_2D_N56XX, scannerModelToTypeStr(SCANNER_N56XX));
        assertEquals(SCAN_TYPE_EXT_EM3296, scannerModelToTypeStr(SCANNER_EM3296));
        // A model number outside the known set falls back to the default type string, not to null.
        assertEquals(SCAN_TYPE_DEF_SCAN, scannerModelToTypeStr(-12345));

        assertEquals(XML_MARKING_1D_UE966, getXmlMarkingFromTypeStr(SCAN_TYPE_1D_UE966));
        assertEquals(XML_MARKING_2D_CM30, getXmlMarkingFromTypeStr(SCAN_TYPE_2D_CM30));
        assertEquals(XML_MARKING_EXT_EM3296, getXmlMarkingFromTypeStr(SCAN_TYPE_EXT_EM3296));
        // A plain literal that is not one of the type constants still maps to the default marking;
        // only null input gives null.
        assertEquals(XML_MARKING_DEF_SCAN, getXmlMarkingFromTypeStr("2D_N56XX"));
        assertEquals(XML_MARKING_DEF_SCAN, getXmlMarkingFromTypeStr(SCAN_TYPE_DEF_SCAN));
        assertNull(getXmlMarkingFromTypeStr(null));

        assertEquals(ZEBRA_1D_VENDOR_NAME_ABBREVIATION, getVendorNameAbbreviation(SCAN_TYPE_1D_EM1350));
        assertEquals(MINDE_1D_VENDOR_NAME_ABBREVIATION, getVendorNameAbbreviation(SCANNER_UE966));
        assertEquals(HONEYWELL_2D_VENDOR_NAME_ABBREVIATION, getVendorNameAbbreviation(SCAN_TYPE_2D_N5600));
        assertEquals(NEWLAND_EXT_VENDOR_NAME_ABBREVIATION, getVendorNameAbbreviation(SCANNER_EM3296));
        assertNull(getVendorNameAbbreviation(SCANNER_DEF));
        assertNull(getVendorNameAbbreviation((String) null));
    }

    @Test
    public void extraSettingsFollowTypeRules() {
        assertFalse(supportSetupExtraReq(SCAN_TYPE_1D_SE955, KEY_CODING_FORMAT));
        // A null type answers false instead of failing.
        assertFalse(supportSetupExtraReq(null, KEY_CODING_FORMAT));
        assertFalse(supportSetupExtraReq(SCAN_TYPE_EXT_EM3296, KEY_SCAN_TIMEOUT));

        // Support depends on the key, not only on the type: SE2100 takes the coding format but not
        // OCR parameters.
        assertFalse(supportSetupExtraReq(SCAN_TYPE_2D_SE2100, KEY_OCR_PARAMETERS));
        assertTrue(supportSetupExtraReq(SCAN_TYPE_2D_SE2100, KEY_CODING_FORMAT));

        assertTrue(supportSetupExtraReq(SCAN_TYPE_2D_N6603, KEY_SCAN_LIGHT_AIM_MODE));
        assertFalse(supportSetupExtraReq(SCAN_TYPE_2D_N6603, KEY_SCAN_TIMEOUT));

        assertTrue(supportSetupExtraReq(SCAN_TYPE_2D_CM60, KEY_CODING_FORMAT));
        assertFalse(supportSetupExtraReq(SCAN_TYPE_2D_CM30, KEY_OCR_PARAMETERS));

        assertFalse(supportSetupExtraReq(SCAN_TYPE_2D_N5600, KEY_SCAN_LIGHT_AIM_MODE));
        assertTrue(supportSetupExtraReq(SCAN_TYPE_2D_SE4710, KEY_SCAN_LIGHT_LEVEL));
        // SE4710 and SE4750 differ on light level and OCR, so the rules depend on the exact type.
        assertFalse(supportSetupExtraReq(SCAN_TYPE_2D_SE4750, KEY_SCAN_LIGHT_LEVEL));
        assertTrue(supportSetupExtraReq(SCAN_TYPE_2D_SE4750, KEY_OCR_PARAMETERS));
    }

    @Test
    public void fullNameListWrapsEachEntry() {
        // Each entry becomes prefix + name + suffix, e.g. "cfg_" + "se4710" + ".xml" gives
        // "cfg_se4710.xml", in input order.
        String[] names = getfullNameList(new String[] {"se4710", "n6603"}, "cfg_", ".xml");
        assertEquals("cfg_se4710.xml", names[0]);
        assertEquals("cfg_n6603.xml", names[1]);
        // An empty input array gives null rather than an empty array.
        assertNull(getfullNameList(new String[0], "cfg_", ".xml"));
    }
}
