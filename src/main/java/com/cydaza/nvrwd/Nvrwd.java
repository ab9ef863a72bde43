/*
 * Reads and writes non-volatile items by talking to a daemon over the local socket "nvrwd" in
 * Android's reserved namespace. Each public call opens its own connection, sends one request,
 * parses the reply on that same socket, then closes it. read sends 'r' plus the id in decimal, and
 * doReadRec checks a 4-byte big-endian code before decoding the payload in the format chosen by
 * the id. write sends 'w', the id, a NUL and the payload, and doWriteRec checks only the code.
 * IOExceptions are caught and dropped, so a failure shows up only as "" or false.
 */
package com.cydaza.nvrwd;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.cydaza.OdmUtil;

import java.io.IOException;

public class Nvrwd {
	private static final String TAG = "NvrwdJ";
	private static final String SOCKET_NAME_NVREAD = "nvrwd";

	/**
	 * Ids go to the daemon as decimal text, and only the ids with a case in doReadRec's switch are
	 * decoded on read; the PRI ids below have none.
	 */
	public static final int NV_BD_ADDR_I						= 447;
	public static final int NV_WLAN_MAC_ADDRESS_I				= 4678;
	public static final int NV_MEID_I							= 1943;
	public static final int NV_UE_IMEI_I						= 550;
	public static final int NV_OEM_ITEM_1_I						= 6853;
	public static final int NV_OEM_ITEM_2_I						= 6854;
	public static final int NV_OEM_ITEM_3_I						= 6855;
	public static final int NV_OEM_ITEM_4_I						= 6856;
	public static final int NV_OEM_ITEM_5_I						= 6857;
	public static final int NV_OEM_ITEM_6_I						= 6858;
	public static final int NV_OEM_ITEM_7_I						= 6859;
	public static final int NV_OEM_ITEM_8_I						= 6860;
	public static final int NV_FACTORY_DATA_1_I					= 2497;
	public static final int NV_FACTORY_DATA_2_I					= 2498;
	public static final int NV_FACTORY_DATA_3_I					= 2499;
	public static final int NV_FACTORY_DATA_4_I					= 2500;
	public static final int NV_HDR_AN_AUTH_NAI_I				= 579;
	public static final int NV_HS_USB_CURRENT_COMPOSITION_I		= 4526;
	public static final int NV_SYS_SW_VER_I						= 568;
	public static final int NV_SW_VERSION_INFO_I				= 2808;

	public static final int NV_OEM_PRI_00_64BYTE            = 0x7530;
	public static final int NV_OEM_PRI_01_64BYTE            = 0x7531;
	public static final int NV_OEM_PRI_02_64BYTE            = 0x7532;
	public static final int NV_OEM_PRI_03_64BYTE            = 0x7533;
	public static final int NV_OEM_PRI_04_64BYTE            = 0x7534;
	public static final int NV_OEM_PRI_05_64BYTE            = 0x7535;
	public static final int NV_OEM_PRI_06_64BYTE            = 0x7536;
	public static final int NV_OEM_PRI_07_64BYTE            = 0x7537;
	public static final int NV_OEM_PRI_08_64BYTE            = 0x7538;
	public static final int NV_OEM_PRI_09_64BYTE            = 0x7539;
	public static final int NV_OEM_PRI_10_64BYTE            = 0x753A;
	public static final int NV_OEM_PRI_11_64BYTE            = 0x753B;
	public static final int NV_OEM_PRI_12_64BYTE            = 0x753C;
	public static final int NV_OEM_PRI_13_64BYTE            = 0x753D;
	public static final int NV_OEM_PRI_14_64BYTE            = 0x753E;
	public static final int NV_OEM_PRI_15_64BYTE            = 0x753F;
	public static final int NV_OEM_PRI_16_64BYTE            = 0x7540;
	public static final int NV_OEM_PRI_17_64BYTE            = 0x7541;
	public static final int NV_OEM_PRI_18_64BYTE            = 0x7542;
	public static final int NV_OEM_PRI_19_64BYTE            = 0x7543;

	/**
	 * Exclusive upper bound checked by read and write; the highest listed id, 0x7543, is 30019, so
	 * it still passes.
	 */
	public static final int NV_MAX_I							= 30020;

	/**
	 * Size of the receive buffer, so no single payload read returns more than 512 bytes.
	 */
	public static final int BYTES_MAX_I = 512;

	/**
	 * Returns "" for ids outside 0..30019, on any IOException, or when doReadRec decodes nothing.
	 * For example, id 550 sends the four ASCII bytes "r550" with no terminator, unlike the header
	 * that write builds.
	 */
	public static String read(int nv_id) {
		String ret = "";
		Log.d(TAG,"read nv_id="+nv_id);
		if (nv_id >= NV_MAX_I || nv_id < 0) {
			Log.e(TAG,"read nv_id is not right");
			return ret;
		}

		LocalSocket localSocket = null;
		String request = "r" + nv_id;
		Log.d(TAG, "read nvid="+request);
		try {
			localSocket = new LocalSocket();
			LocalSocketAddress socketAddress = new LocalSocketAddress(SOCKET_NAME_NVREAD,
					LocalSocketAddress.Namespace.RESERVED);
			localSocket.connect(socketAddress);
			localSocket.getOutputStream().write(request.getBytes());
			ret = doReadRec(localSocket, nv_id);

		} catch (IOException e) {
		}

		// Runs whether or not the exchange threw, because the catch above swallows the exception;
		// localSocket is null only if the socket was never constructed.
		try {
			if (localSocket != null) {
				localSocket.close();
			}
		} catch (IOException e) {
		}
		Log.d(TAG, "read call ret: " + ret);

		return ret;
	}

	/**
	 * Returns true only when the daemon answers with a full 4-byte code other than -1. buffer must
	 * be non-null, and an empty buffer is rejected before any connection is made.
	 */
	public static boolean write(int nv_id, byte[] buffer) {
		boolean ret = false;
		Log.d(TAG,"write nv_id="+nv_id);
		Log.d(TAG,"write buffer.length="+buffer.length);
		if (nv_id >= NV_MAX_I || nv_id < 0 || buffer.length == 0) {
			Log.e(TAG,"nv_id or buffer.length is not right");
			return false;
		}

		LocalSocket localSocket = null;
		// request header: 'w', the NV id and a NUL terminator, followed by the payload
		String header = "w" + nv_id + '\0';
		try {
			// The header is all ASCII (a letter, digits and NUL), so its char length equals its
			// byte length. For example, id 550 gives "w550\0", which is 5 bytes, so a 3-byte
			// payload makes an 8-byte message with the payload starting at offset 5.
			int lenWriteNvHeader = header.length();
			byte[] socketBuffer = new byte[lenWriteNvHeader + buffer.length];
			System.arraycopy(header.getBytes(), 0, socketBuffer, 0, lenWriteNvHeader);
			System.arraycopy(buffer, 0, socketBuffer, lenWriteNvHeader, buffer.length);
			// Logs the complete message, payload included, in hex before it is sent.
			Log.d(TAG, "doWriteRec buffer: " + OdmUtil.bytesToHexString(socketBuffer));

			localSocket = new LocalSocket();
			LocalSocketAddress socketAddress = new LocalSocketAddress(SOCKET_NAME_NVREAD,
					LocalSocketAddress.Namespace.RESERVED);
			localSocket.connect(socketAddress);
			localSocket.getOutputStream().write(socketBuffer);
			ret = doWriteRec(localSocket, nv_id);

		} catch (IOException e) {
		}

		try {
			if (localSocket != null) {
				localSocket.close();
			}
		} catch (IOException e) {
		}
		Log.d(TAG, "read call ret: " + ret);

		return ret;
	}

	/**
	 * Called after the request has been written. After the code, each case takes whatever one
	 * further read on the same stream returns, up to the size that case asks for, and decodes only
	 * those bytes.
	 */
	private static String doReadRec(LocalSocket localSocket, int nv_id) {
		byte[] buffer = new byte[BYTES_MAX_I];
		String ret = "";
		int countReadCode = -1;
		int retCode = -1;
		try {
			// The reply starts with a 4-byte big-endian code. For example, 00 00 00 00 decodes to
			// 0 and FF FF FF FF to -1. retCode stays -1 unless all 4 bytes arrive in this one read.
			countReadCode = localSocket.getInputStream().read(buffer, 0, 4); //first 4 bytes: big-endian return code
			if (countReadCode == 4) {
				retCode = ((buffer[0] & 0xFF) << 24) | ((buffer[1] & 0xFF) << 16)
						| ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
			}
			byte[] codeBytes = new byte[Math.max(countReadCode, 0)]; // -1 when the daemon hung up
			System.arraycopy(buffer, 0, codeBytes, 0, codeBytes.length);
			Log.d(TAG, "doReadRec buffer: " + OdmUtil.bytesToHexString(codeBytes));
			Log.d(TAG, "doReadRec countRead1: " + countReadCode);
			Log.d(TAG, "doReadRec ret1: " + retCode);
			// A code of -1, including a reply shorter than 4 bytes, gives the empty string, as socket
			// errors and ids with no case below do.
			if (retCode == -1) return ret;

			// Chooses the payload format from the id the caller asked for. The daemon's reply
			// carries no type of its own.
			switch (nv_id) {
			case NV_BD_ADDR_I:     
			case NV_WLAN_MAC_ADDRESS_I: {
				// Asks for at most 6 bytes. Passing reverse=true prints them last byte first, so
				// 01 02 03 04 05 06 becomes "06:05:04:03:02:01".
				int countRead = localSocket.getInputStream().read(buffer, 0, 6);
				byte[] addr = new byte[countRead];
				System.arraycopy(buffer, 0, addr, 0, countRead);
				ret = bytesToMacAddrString(addr, true);
			}
			break;

			case NV_UE_IMEI_I: {
				int countRead = localSocket.getInputStream().read(buffer, 0, BYTES_MAX_I);
				byte[] nvValues = new byte[countRead];
				System.arraycopy(buffer, 0, nvValues, 0, countRead);

				/* 
                 * BCD encoding: byte 0 holds the length, each following byte packs
                 * two digits (low nibble first). The low nibble of byte 1 is skipped.
                 */
				final int NV_UE_IMEI_SIZE = 9;
				// Byte 0 is the count of BCD bytes that follow, and a count above 8 breaks out of
				// the switch with ret still "". Example: 08 3A 21 43 65 87 09 21 43 gives count 8.
				// Byte 1 contributes only its high nibble, 3, and each later byte gives its low
				// then its high nibble, so the result is "312345678901234", 15 digits.
				int imeiBcdLen = nvValues[0];
				if(imeiBcdLen > (NV_UE_IMEI_SIZE-1)){
					break;
				}
				for(int i = 1; i <= imeiBcdLen; i++) {
					// A nibble above 9, such as a filler F, breaks the whole for loop, so decoding
					// stops there and the digits already appended are kept.
					int digit = nvValues[i] & 0x0F;
					if(i != 1) {
						if(digit > 0x09)
							break;
						else {
							ret += "0123456789abcdef".charAt(digit);
						}
					}

					digit = (nvValues[i] & 0xF0) >> 4;
					if(digit > 0x09)
						break;
					else {
						ret += "0123456789abcdef".charAt(digit);
					}
				}
			}
			break;

			case NV_MEID_I: {
				int countRead = localSocket.getInputStream().read(buffer, 0, BYTES_MAX_I);
				byte[] nvValues = new byte[countRead];
				System.arraycopy(buffer, 0, nvValues, 0, countRead);

				final int MEID_BYTES = 7;
				// The first 7 bytes are reversed before hex conversion, so 01 02 03 04 05 06 07 is
				// passed on as 07 06 05 04 03 02 01. Fewer than 7 bytes leaves ret as "".
				if(nvValues != null && nvValues.length >= MEID_BYTES) {
					byte[] tmp = new byte[MEID_BYTES];
					byte[] meid = new byte[MEID_BYTES];
					System.arraycopy(nvValues, 0, tmp, 0, MEID_BYTES);
					for(int i = 0; i < MEID_BYTES; i++) {
						meid[i] = tmp[MEID_BYTES-i-1];
					}
					ret = OdmUtil.bytesToHexString(meid);
				}
			}
			break;

			case NV_HDR_AN_AUTH_NAI_I: {
				int countRead = localSocket.getInputStream().read(buffer, 0, BYTES_MAX_I);
				byte[] nvValues = new byte[countRead];
				System.arraycopy(buffer, 0, nvValues, 0, countRead);

				final int NV_MAX_AN_AUTH_NAI_LENGTH = 64;
				// Needs at least 65 bytes: a length byte followed by a 64-byte field. A length of
				// 0 or above 64 gives "". Each byte becomes the char with the same value, so 03 61
				// 62 63 yields "abc".
				if(nvValues.length >= NV_MAX_AN_AUTH_NAI_LENGTH+1){
					int nai_len = nvValues[0] & 0xFF;
					if(nai_len <= 0 || nai_len > NV_MAX_AN_AUTH_NAI_LENGTH)
						break;

					StringBuilder sb= new StringBuilder();
					for(int i = 1; i <= nai_len; i++) {
						sb.append((char) (nvValues[i] & 0xff));
					}

					String nai = new String(sb);
					ret = nai;
				}
			}
			break;

			case NV_HS_USB_CURRENT_COMPOSITION_I: 
			case NV_SYS_SW_VER_I:
			case NV_SW_VERSION_INFO_I: {
				int countRead = localSocket.getInputStream().read(buffer, 0, BYTES_MAX_I);
				byte[] nvValues = new byte[countRead];
				System.arraycopy(buffer, 0, nvValues, 0, countRead);
				// new String uses the platform default charset, which is UTF-8 on Android, and
				// keeps any trailing NUL bytes as characters.
				ret = new String(nvValues);
			}
			break;

			case NV_FACTORY_DATA_1_I:
			case NV_FACTORY_DATA_2_I:
			case NV_FACTORY_DATA_3_I:
			case NV_OEM_ITEM_1_I:
			case NV_OEM_ITEM_2_I:
			case NV_OEM_ITEM_3_I:
			case NV_OEM_ITEM_4_I:
			case NV_OEM_ITEM_5_I:
			case NV_OEM_ITEM_6_I: {
				int countRead = localSocket.getInputStream().read(buffer, 0, BYTES_MAX_I);
				byte[] nvValues = new byte[countRead];
				System.arraycopy(buffer, 0, nvValues, 0, countRead);
				ret = new String(nvValues);
			}
			break;

			case NV_OEM_ITEM_7_I:
			case NV_OEM_ITEM_8_I: {
				int countRead = localSocket.getInputStream().read(buffer, 0, BYTES_MAX_I);
				byte[] nvValues = new byte[countRead];
				System.arraycopy(buffer, 0, nvValues, 0, countRead);
				// These ids, like NV_FACTORY_DATA_4_I below, come back as hex text rather than
				// decoded characters.
				ret = OdmUtil.bytesToHexString(nvValues);
			}
			break;

			case NV_FACTORY_DATA_4_I: {
                int countRead = localSocket.getInputStream().read(buffer, 0, BYTES_MAX_I);
				byte[] nvValues = new byte[countRead];
				System.arraycopy(buffer, 0, nvValues, 0, countRead);
				ret = OdmUtil.bytesToHexString(nvValues);
			}
			break;
			}
		} catch (IOException e) {
		}
		Log.d(TAG, "doReadRec nv_id: " + nv_id + ", ret: " + ret);
		return ret;
	}

	/**
	 * Reads only the 4-byte code and expects no payload. A reply shorter than 4 bytes leaves
	 * retCode at -1 and gives false. Any other full code, whether 0, 1 or a negative value other
	 * than -1, counts as success.
	 */
	private static boolean doWriteRec(LocalSocket localSocket, int nv_id) {
		byte[] buffer = new byte[BYTES_MAX_I];
		boolean ret = false;
		int countReadCode = -1;
		int retCode = -1;
		try {
			countReadCode = localSocket.getInputStream().read(buffer, 0, 4); //first 4 bytes: big-endian return code
			if (countReadCode == 4) {
				retCode = ((buffer[0] & 0xFF) << 24) | ((buffer[1] & 0xFF) << 16)
						| ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
			}
			byte[] codeBytes = new byte[Math.max(countReadCode, 0)]; // -1 when the daemon hung up
			System.arraycopy(buffer, 0, codeBytes, 0, codeBytes.length);
			Log.d(TAG, "doWriteRec buffer: " + OdmUtil.bytesToHexString(codeBytes));
			Log.d(TAG, "doWriteRec countRead1: " + countReadCode);
			Log.d(TAG, "doWriteRec ret1: " + retCode);
			if (retCode == -1) ret = false;
			else ret = true;

		} catch (IOException e) {
		}
		Log.d(TAG, "doWriteRec nv_id: " + nv_id + ", ret: " + ret);
		return ret;
	}

	/**
	 * Each byte becomes two lowercase hex digits, high nibble first, joined by colons; null gives
	 * null and an empty array gives "". The 0x0F mask after the shift drops the sign bits that the
	 * arithmetic shift brings in for bytes of 0x80 and above. For example, (byte)0xAB >> 4 is -6,
	 * and masking it gives 0xA.
	 */
	public static String bytesToMacAddrString(byte[] bytes, boolean reverseAddr) {
		if (bytes == null)
			return null;
		int b;
		StringBuilder ret = new StringBuilder(2 * bytes.length);
		if (reverseAddr) {
			for (int i = bytes.length - 1; i >= 0; i--) {
				b = 0x0F & (bytes[i] >> 4);
				ret.append("0123456789abcdef".charAt(b));
				b = 0x0F & bytes[i];
				ret.append("0123456789abcdef".charAt(b));
				if (i > 0) {
					ret.append(":");
				}
			}
		} else {
			for (int i = 0; i < bytes.length; i++) {
				b = 0x0F & (bytes[i] >> 4);
				ret.append("0123456789abcdef".charAt(b));
				b = 0x0F & bytes[i];
				ret.append("0123456789abcdef".charAt(b));
				if (i < bytes.length - 1) {
					ret.append(":");
				}
			}
		}
		return ret.toString();
	}

	/**
	 * Splits the int into 4 bytes, least significant first, so 0x11223344 gives 44 33 22 11. That
	 * is the reverse of the big-endian order used to decode reply codes.
	 */
	private static byte[] intToByteArray(int iSource) {
		byte[] bytes = new byte[4];
		for ( int i = 0; i < 4; i++ )
			bytes[i] = (byte)( iSource >> 8*i & 0xFF );
		return bytes;
	}

}
