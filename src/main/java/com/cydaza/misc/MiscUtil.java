/*
 * Holds the constant values that callers pass to MiscDevice: a device node path and io number for
 * its constructor, and pin numbers (pid) and pin states for its pin methods. Constants are grouped
 * per device, and several groups repeat identical values under different prefixes, so callers can
 * name their device while reaching the same node. A group's pins are only meaningful together with
 * that group's node and io number.
 */
package com.cydaza.misc;

public class MiscUtil {
    /*****************************
     * IO Pin State
     * 
     *****************************/
    public static final int IO_STATE_UNKNOW         = -1;
    /**
     * LOW and HIGH are the cmd values that setPinLow and setPinHigh send. MiscDevice refuses any
     * negative cmd, so IO_STATE_UNKNOW only comes back from a read, where it marks arguments
     * refused before the native call.
     */
    public static final int IO_STATE_LOW            =  0;
    public static final int IO_STATE_HIGH           =  1;
    
    /*****************************
     * SE955 Device Define
     * 
     *****************************/
    public static final String SE955_MISC_DEV       = "/dev/SE955_MISC";
    /**
     * The hex value and the trailing decimal comment agree, since 0xA3 is 10*16+3 = 163. The same
     * node and io pair recurs in the EM1350, UE966, N4313, EM1300, EM3000, M3CCD and EM3900 groups
     * below.
     */
    public static final int SE955_MISC_IO           = 0xA3; // 163
    /**
     * Pins 0 to 7 are numbered without gaps here. Groups below that copy this map keep the same
     * number for the same suffix, so a pid from one such group addresses the same pin on the
     * shared node.
     */
    public static final int SE955_PID_AP_1D_PD_EN   = 0;
    public static final int SE955_PID_BP_POWER_EN   = 1;
    public static final int SE955_PID_AP_1D_FLASH   = 2;
    public static final int SE955_PID_AP_1D_BEEPER  = 3;
    public static final int SE955_PID_AP_1D_TRIG    = 4;
    public static final int SE955_PID_AP_1D_AIM     = 5;
    
    /**
     * The switch RTS and CTS pins continue the same sequence as 6 and 7.
     */
    public static final int SE955_PID_AP_SW_RTS     = 6;
    public static final int SE955_PID_AP_SW_CTS     = 7;
    

    /*****************************
     * EM1350 Device Define
     * 
     *****************************/
    public static final String EM1350_MISC_DEV       = "/dev/SE955_MISC";
    /**
     * Every value in this group equals its SE955 counterpart, so swapping one prefix for the other
     * changes no call.
     */
    public static final int EM1350_MISC_IO           = 0xA3; // 163
    public static final int EM1350_PID_AP_1D_PD_EN   = 0;
    public static final int EM1350_PID_BP_POWER_EN   = 1;
    public static final int EM1350_PID_AP_1D_FLASH   = 2;
    public static final int EM1350_PID_AP_1D_BEEPER  = 3;
    public static final int EM1350_PID_AP_1D_TRIG    = 4;
    public static final int EM1350_PID_AP_1D_AIM     = 5;
    
    public static final int EM1350_PID_AP_SW_RTS     = 6;
    public static final int EM1350_PID_AP_SW_CTS     = 7;

    

    /*****************************
     * UE966 Device Define
     * 
     *****************************/
    public static final String UE966_MISC_DEV       = "/dev/SE955_MISC";
    /**
     * This group is also identical to the SE955 one: same node, io 163 and pins 0 to 7.
     */
    public static final int UE966_MISC_IO           = 0xA3; // 163
    public static final int UE966_PID_AP_1D_PD_EN   = 0;
    public static final int UE966_PID_BP_POWER_EN   = 1;
    public static final int UE966_PID_AP_1D_FLASH   = 2;
    public static final int UE966_PID_AP_1D_BEEPER  = 3;
    public static final int UE966_PID_AP_1D_TRIG    = 4;
    public static final int UE966_PID_AP_1D_AIM     = 5;
    
    public static final int UE966_PID_AP_SW_RTS     = 6;
    public static final int UE966_PID_AP_SW_CTS     = 7;

    
    /*****************************
     * N4313 Device Define
     * 
     *****************************/
    public static final String N4313_MISC_DEV       = "/dev/SE955_MISC";
    /**
     * This is another exact copy of the SE955 node, io and pin numbers.
     */
    public static final int N4313_MISC_IO           = 0xA3; // 163
    public static final int N4313_PID_AP_1D_PD_EN   = 0;
    public static final int N4313_PID_BP_POWER_EN   = 1;
    public static final int N4313_PID_AP_1D_FLASH   = 2;
    public static final int N4313_PID_AP_1D_BEEPER  = 3;
    public static final int N4313_PID_AP_1D_TRIG    = 4;
    public static final int N4313_PID_AP_1D_AIM     = 5;
    
    public static final int N4313_PID_AP_SW_RTS     = 6;
    public static final int N4313_PID_AP_SW_CTS     = 7;
    
    
    /*****************************
     * EM1300 Device Define 
     * 
     *****************************/
    public static final String EM1300_MISC_DEV       = "/dev/SE955_MISC";
    /**
     * This group uses the same node and io as SE955 but defines only four pins, and RU uses 8,
     * above the 0 to 7 range of the groups before it.
     */
    public static final int EM1300_MISC_IO           = 0xA3; // 163
    public static final int EM1300_PID_AP_1D_PD_EN   = 0;
    public static final int EM1300_PID_BP_POWER_EN   = 1;
    /**
     * Trigger keeps number 4, matching the SE955 trigger pin, although flash, beeper and aim are
     * absent here.
     */
    public static final int EM1300_PID_AP_1D_TRIG    = 4;
    public static final int EM1300_PID_AP_1D_RU      = 8;
    
    
    /*****************************
     * EM3000 Device Define 
     * 
     *****************************/
    public static final String EM3000_MISC_DEV       = "/dev/SE955_MISC";
    /**
     * Only the enable, power and trigger pins are defined, at the same numbers as in the SE955
     * group.
     */
    public static final int EM3000_MISC_IO           = 0xA3; // 163
    public static final int EM3000_PID_AP_1D_PD_EN   = 0;
    public static final int EM3000_PID_BP_POWER_EN   = 1;
    public static final int EM3000_PID_AP_1D_TRIG    = 4;

    
    /*****************************
     * M3-CCD Device Define 
     * 
     *****************************/
    public static final String M3CCD_MISC_DEV       = "/dev/SE955_MISC";
    /**
     * This is a full copy of the SE955 pin map for the same node and io.
     */
    public static final int M3CCD_MISC_IO           = 0xA3; // 163
    public static final int M3CCD_PID_AP_1D_PD_EN   = 0;
    public static final int M3CCD_PID_BP_POWER_EN   = 1;
    public static final int M3CCD_PID_AP_1D_FLASH   = 2;
    public static final int M3CCD_PID_AP_1D_BEEPER  = 3;
    public static final int M3CCD_PID_AP_1D_TRIG    = 4;
    public static final int M3CCD_PID_AP_1D_AIM     = 5;
    
    public static final int M3CCD_PID_AP_SW_RTS     = 6;
    public static final int M3CCD_PID_AP_SW_CTS     = 7;
    
    
    /*****************************
     * EM3900 Device Define
     * 
     *****************************/
    public static final String EM3900_MISC_DEV       = "/dev/SE955_MISC";
    /**
     * Beeper 3 and trigger 4 are kept from the shared map, while flash and aim are left out.
     */
    public static final int EM3900_MISC_IO           = 0xA3; // 163
    public static final int EM3900_PID_AP_1D_PD_EN   = 0;
    public static final int EM3900_PID_BP_POWER_EN   = 1;
    public static final int EM3900_PID_AP_1D_BEEPER  = 3;
    public static final int EM3900_PID_AP_1D_TRIG    = 4;
    
    
    /*****************************
     * RFID Device Define
     * 
     *****************************/
    public static final String RFID_MISC_DEV         = "/dev/rfidctl";
    /**
     * 0x4d is 4*16+13 = 77. The I1-RFID group uses this same node and io. The AS60x, FM1930, PSAM
     * and RFID RDM groups reuse io 77 with other node paths.
     */
    public static final int RFID_MISC_IO             = 0x4d; // 77
    /**
     * A leading zero makes these Java octal literals. 00 to 07 equal 0 to 7, but a digit 8 or 9
     * after a leading zero would not compile.
     */
    public static final int RFID_PID_RS232_EN        = 00;
    public static final int RFID_PID_POWER_EN        = 01;
    public static final int RFID_PID_RESET           = 02;
    public static final int RFID_PID_PRGM_EN         = 03;
    
    
    /*****************************
     * I1-RFID Device Define
     * 
     *****************************/
    public static final String I1_RFID_MISC_DEV      = "/dev/rfidctl";
    public static final int I1_RFID_MISC_IO          = 0x4d; // 77
    /**
     * This group shares the RFID node and io but orders the pins differently: power is 0 here and
     * 1 there, and RS232 enable is 3 here and 0 there, so pids from the two groups must not be
     * mixed.
     */
    public static final int I1_RFID_PID_POWER_EN     = 00;
    public static final int I1_RFID_PID_EN           = 01;
    public static final int I1_RFID_PID_RESET        = 02;
    public static final int I1_RFID_PID_RS232_EN     = 03;
    
    
    /*****************************
     * AS60x Device Define
     * 
     *****************************/
    public static final String AS60x_MISC_DEV        = "/dev/as602ctl";
    public static final int AS60x_MISC_IO            = 0x4d; // 77
    /**
     * Only two pins are defined, reset at 0 and power at 1.
     */
    public static final int AS60x_PID_RESET          = 00;
    public static final int AS60x_PID_POWER          = 01;
    
    
    /*****************************
     * FM1930 Device Define
     * 
     *****************************/
    public static final String FM1930_MISC_DEV       = "/dev/fm1930";
    public static final int FM1930_MISC_IO           = 0x4d; // 77
    /**
     * Two values, 0 and 1, are defined on io 77 of the fm1930 node.
     */
    public static final int FM1930_SET_PVDD          = 00;
    public static final int FM1930_SET_RESET         = 01;
    
    
    /*****************************
     * JPTC Device Define
     * 
     *****************************/
    public static final String JPTC_MISC_DEV         = "/dev/ltpd02";
    /**
     * 0x54 is 5*16+4 = 84, an io number no other group uses.
     */
    public static final int JPTC_MISC_IO             = 0x54; // 84
    public static final int JPTC_SET_PVDD            = 00;
    
    
    /*****************************
     * MCR POS Device Define
     * 
     *****************************/
    public static final String POS_MISC_DEV          = "/dev/poss";
    /**
     * 0x50 is 5*16 = 80. Pins start at 1 here rather than 0.
     */
    public static final int POS_MISC_IO              = 0x50; // 80
    public static final int POS_PIN_PWR              = 01;
    public static final int POS_PIN_PWD              = 02;
    public static final int POS_PIN_RST              = 03;
    public static final int POS_PIN_DL               = 04;
    
    
    /*****************************
     * MCR PSAM Device Define
     * 
     *****************************/
    public static final String PSAM_MISC_DEV         = "/dev/psam";
    public static final int PSAM_MISC_IO             = 0x4d; // 77
    /**
     * Numbers 1 to 5 are skipped: power is 0, DL is 6 and switch is 7, all still valid single
     * octal digits.
     */
    public static final int PSAM_PIN_PWR             = 00;
    public static final int PSAM_PIN_DL              = 06;
    public static final int PSAM_PIN_SWITCH          = 07;
    

    /*****************************
     * RFID RDM Device Define
     * 
     *****************************/
    public static final String RFID_RDM_MISC_DEV     = "/dev/rdm";
    public static final int RFID_RDM_MISC_IO         = 0x4d; // 77
    /**
     * A single value, 0, is defined for this node.
     */
    public static final int RFID_RDM_SET_PVDD        = 00;
    

    
    /*****************************
     * BD1-GPS Device Define
     * 
     *****************************/
    public static final String BD1_MISC_DEV            = "/dev/extgps_bd_1";
    /**
     * 0x47 is 4*16+7 = 71. The pids 10 and 11 are plain decimal literals, unlike the leading-zero
     * octal ones above.
     */
    public static final int BD1_MISC_IO                = 0x47; // 71
    public static final int BD1_PID_POWER            = 10;
    public static final int BD1_PID_GET_STATE        = 11;

    

    /*****************************
     * RF1643 Device Define
     *
     *****************************/
    public static final String RF1643_MISC_DEV       = "/dev/RF1643_MISC";
    /**
     * 0x52 is 5*16+2 = 82. The four values run from 1 to 4, with no 0.
     */
    public static final int RF1643_MISC_IO           = 0x52; //82
    public static final int RF1643_IOCTL_GET_PWR            = 1;
    public static final int RF1643_IOCTL_SET_IN             = 2;
    public static final int RF1643_IOCTL_SET_OUT            = 3;
    public static final int RF1643_IOCTL_GET_STATUS         = 4;

}
