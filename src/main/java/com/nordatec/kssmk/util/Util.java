package com.nordatec.kssmk.util;

import java.util.Locale;

public final class Util {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** n bytes of d from s as upper-case hex */
	public static String toHexString(byte[] d, int s, int n) {
		char[] ret = new char[n * 2];
		for (int i = 0; i < n; ++i) {
			// & 0x0F after the shift drops the sign extension: byte 0xAB gives A, not F.
			ret[i * 2] = HEX[(d[s + i] >> 4) & 0x0F];
			ret[i * 2 + 1] = HEX[d[s + i] & 0x0F];
		}
		return new String(ret);
	}

	/** big-endian value of n bytes of b from s */
	public static int toInt(byte[] b, int s, int n) {
		int ret = 0;
		for (int i = s; i < s + n; ++i) {
			// & 0xFF stops a negative byte from setting high bits. More than four bytes shift the
			// first ones out.
			ret = (ret << 8) | (b[i] & 0xFF);
		}
		return ret;
	}

	/** the same as toInt, read backwards from s */
	public static int toIntR(byte[] b, int s, int n) {
		int ret = 0;
		// s is the last index read, e.g. s 5 and n 3 take bytes 5, 4, 3.
		for (int i = s; i > s - n; --i) {
			ret = (ret << 8) | (b[i] & 0xFF);
		}
		return ret;
	}

	/** two decimals with a point, as BigDecimal reads it back */
	public static String toAmountString(float value) {
		// Locale.US keeps the decimal point a dot.
		return String.format(Locale.US, "%.2f", value);
	}
}
