/*
 * Converts between Java values and the byte layouts of the camera messages; every method is static
 * and keeps no state.
 */
package com.velrevia;

/**
 * 字节转换工具: little-endian ints as the camera protocol sends them, zero-terminated strings and
 * hex dumps for the log.
 */
public class Packet {

	public static int byteArrayToInt_Little(byte[] b) {
		return byteArrayToInt_Little(b, 0);
	}

	/**
	 * Each byte is masked with 0xff before shifting, so 0x80 adds 128 instead of sign-extending:
	 * bytes 01 02 00 00 give 513. Four bytes must exist from index from onward.
	 */
	public static int byteArrayToInt_Little(byte[] b, int from) {
		return (b[from] & 0xff) | ((b[from + 1] & 0xff) << 8)
				| ((b[from + 2] & 0xff) << 16) | ((b[from + 3] & 0xff) << 24);
	}

	/**
	 * Inverse of byteArrayToInt_Little, so 513 becomes 01 02 00 00; intToByteArray_Big gives 00 00
	 * 02 01.
	 */
	public static byte[] intToByteArray_Little(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8),
				(byte) (value >>> 16), (byte) (value >>> 24) };
	}

	public static byte[] intToByteArray_Big(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
				(byte) (value >>> 8), (byte) value };
	}

	/** Text up to the first zero byte, or the whole array when there is none. */
	public static String getString(byte[] data) {
		int len = 0;
		while (len < data.length && data[len] != 0) {
			len++;
		}
		// Decodes with the platform default charset.
		return new String(data, 0, len);
	}

	public static String getHex(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len && i < data.length; i++) {
			// Two lowercase hex digits and a space per byte, so 0x0a prints as "0a ".
			sb.append(String.format("%02x ", data[i] & 0xff));
		}
		return sb.toString();
	}
}
