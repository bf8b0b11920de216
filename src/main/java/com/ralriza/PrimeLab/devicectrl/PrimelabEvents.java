/*
 * Integer event codes, grouped by prefix: bt_ for Bluetooth discovery, pld_ from 0x10 to 0x23, and
 * st_ from 0xAB1001 to 0xAB1007. Every value is distinct, so a handler can tell any two apart.
 */
package com.ralriza.PrimeLab.devicectrl;

public final class PrimelabEvents {
	public static int bt_FOUND_DEVICE = 0xA00001;
	public static int pld_CONNECTED = 0x10;
	public static int pld_INITIATED = 0x11;
	public static int pld_DISCONNECTED = 0x12;
	public static int pld_RESULT_ERROR = 0x13;//measurement failed
	public static int pld_SOCKET_ERROR = 0x14;//unable to connect to device
	public static int pld_BATTERY_LOW = 0x15;//battery low
	public static int pld_DATA_CHANGED = 0x16;
	public static int pld_SESSION_STARTED = 0x17;
	public static int pld_CALIBRATE = 0x18;//calibration info
	public static int pld_BOOTLDR_STARTED = 0x19;//bootloader started
	/**
	 * The codes jump from 0x19 to 0x20, which is 25 to 32 in decimal, leaving a gap of six unused
	 * values.
	 */
	public static int pld_SOFT_ERROR = 0x20;
	public static int pld_UPDATE_NOW =0x21;
	public static int pld_NTU_ERROR = 0x22;//turbidity calibration failed
	public static int pld_NTU_CALIBRATE = 0x23;//turbidity calibration success
	public static int st_FW_START = 0xAB1001;
	public static int st_DB_START = 0xAB1002;
	public static int st_PROG = 0xAB1003;
	public static int st_FIN = 0xAB1004;
	public static int st_ERROR = 0xAB1005;
	public static int st_FIN2= 0xAB1006;
	public static int st_DLG_OK = 0xAB1007;

}
