/*
 * Helpers for building fixed-width text messages. They pad a string to a byte length with zeros or
 * spaces, write a six-digit length prefix, compute an eight-character check code and splice it
 * into a reserved slot, and convert between decimal, hexadecimal and packed BCD forms. Lengths are
 * measured with getBytes() in the platform default charset, so a multi-byte character counts as
 * more than one.
 */
package com.nordatec.kssmk.card.message;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;

public class Msg {

	/**
	 * 字符串以零补齐
	 * 
	 * @param mstr
	 *            原始字符串
	 * @param size
	 *            字符串长度
	 * @return 补齐后的字符串
	 */
	public static String appendZeroRight(String mstr, int size) {
		String tmpStr = mstr;
		// A string already at or over size is returned unchanged and is never truncated;
		// appendZeroRight("12", 5) gives "12000".
		if (mstr.getBytes().length < size) {
			tmpStr = tmpStr
					+ generateZeroStr(size - mstr.getBytes().length);
		}
		return tmpStr;
	}

	/**
	 * 生成指定长度的零字符串
	 * 
	 * @param size
	 *            字符串长度
	 * @return 零字符串
	 */
	public static String generateZeroStr(int size) {
		return generateFixupStr("0", size);
	}
	
	/**
	 * Pads on the left instead, so appendZeroLeft("42", 6) gives "000042".
	 */
	public static String appendZeroLeft(String mstr, int size) {
		String tmpStr = mstr;
		if (mstr.getBytes().length < size) {
			tmpStr = generateZeroStr(size - mstr.getBytes().length) + tmpStr;
		}
		return tmpStr;
	}
	
	public static String appendBlankRight(String mstr, int size) {
		String tmpStr = mstr;
		if (mstr.getBytes().length < size) {
			tmpStr = tmpStr
					+ generateBlankStr(size - mstr.getBytes().length);
		}
		return tmpStr;
	}
	
	/**
	 * 生成指定长度的空格字符串
	 * 
	 * @param size
	 *            字符串长度
	 * @return 空格字符串
	 */
	public static String generateBlankStr(int size) {
		return generateFixupStr(" ", size);
	}
	
	/**
	 * 将填充字符串重复指定次数
	 * 
	 * @param mstr
	 *            填充字符串
	 * @param length
	 *            重复次数
	 * @return 填充后的字符串
	 */
	public static String generateFixupStr(String mstr, int length) {

		String tmpStr = "";
		for (int i = 0; i < length; i++) {
			// Repeats by concatenation; a length of zero or less returns "".
			tmpStr = tmpStr + mstr;
		}
		return tmpStr;
	}

	/**
	 * 获取数据包长度
	 * 
	 * @param mstr
	 *            带有预留长度字段的数据包
	 * @return 加入长度后的数据包
	 */
	public static String addMsgLength(String mstr) {
		// The first six characters are a placeholder that gets replaced, and the length counts
		// only what follows them: "000000ABC" becomes "000003ABC". Input shorter than six
		// characters throws.
		String newMstr = mstr.substring(6, mstr.length());
		int strSize = newMstr.getBytes().length;
		return appendZeroLeft(Integer.toString(strSize), 6) + newMstr;
	}
	
	/**
	 * 生成MAC校验码
	 * 
	 * @param mstr
	 *            带有预留MAC字段(第72-80位)的数据包
	 * @return 写入MAC后的数据包
	 */
	public static String addMAC(String mstr, int maclen) {

		// Characters 72 to 79 are left out of the check-code input and then replaced by the
		// eight-character code, so the message must be at least 80 characters long.
		String macStr = mstr.substring(0, 72)
				+ mstr.substring(80, mstr.length());
		String macCode = createaSecret(macStr, maclen);

		String newMstr = mstr.substring(0, 72) + macCode
				+ mstr.substring(80, mstr.length());

		return newMstr;
	}
	
	/**
	 * @Description: MAC校验码
	 * @param mstr 参与计算的报文
	 * @param maclen mac码类别
	 * @return 8位校验串
	 */
	public static String createaSecret(String mstr, int maclen) {

		char[] tid = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h' };
		byte[] bs = mstr.getBytes();
		short tmp;
		// Each byte is widened to 0..255 and mixed into one of eight slots chosen by n % 8, with
		// maclen + 97 as the modulus.
		for (int n = 0; n < bs.length; n++) {
			tmp = bs[n];
			if (tmp < 0) {
				tmp = (short) (tmp + 256);
			}

			tid[n % 8] = (char) (tid[n % 8] + ((n * tmp) % (maclen + 97)) + n);
			tid[n % 8] = (char) (((short) tid[n % 8]) % 256);
		}
		// Each slot is made non-negative and folded into 1..126; values below '!' are raised by
		// n*7+33, and '|' is replaced by 126-n.
		for (int n = 0; n < 8; n++) {
			int tempChar = tid[n];
			if (tempChar <= 0) {
				tempChar = -tempChar;
			}
			tid[n] = (char) (tempChar);
			tid[n] = (char) ((tid[n]) % 126 + 1);

			if (tid[n] < '!') {
				tid[n] = (char) (tid[n] + n * 7 + 33);
			}
			if (tid[n] == '|') {
				tid[n] = (char) (126 - n);
			}
		}
  
		String finalTid = new String(tid);
		return finalTid;
	}
	
			
	/**
	 * Emits the int's 32 bits as eight uppercase hex digits in two's complement: "255" gives
	 * "000000FF" and "-1" gives "FFFFFFFF".
	 */
	public static String dec2Hex(String str) {

		StringBuffer hexStringBuffer = new StringBuffer();
		int num = Integer.parseInt(str);

		for (int i = 0; i < 8; i++) {
			int tmp = (num >> ((7 - i % 8) * 4)) & 0xf;
			if (tmp < 10) {
				hexStringBuffer.append(tmp);
			} else {
				hexStringBuffer.append((char) (tmp - 10 + 'A'));
			}
		}

		return hexStringBuffer.toString();
	}
	
	/**
	 * @Description: 16进制字符串转字节数组
	 * @param str 16进制字符串
	 * @return 字节数组，空串或null时返回null
	 */
		@SuppressLint("DefaultLocale")
		public static byte[] hexStringToBytes(String str) {
			// With odd length the last character is dropped; "1a2B" gives the bytes 0x1A and 0x2B.
			if (str == null || str.equals("")) {
				return null;
			}
			str = str.toUpperCase();
			int length = str.length() / 2;
			char[] hexChars = str.toCharArray();
			byte[] d = new byte[length];
			for (int i = 0; i < length; i++) {
				int pos = i * 2;
				d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
			}
			return d;
		}
		
		private static byte charToByte(char c) {
			return (byte) "0123456789ABCDEF".indexOf(c);
		}


		/**
		 * @Description: 数字字符串转压缩BCD码
		 * @param str 字符串
		 * @return 字节码
		 */
		public static byte[] str2cbcd(String str) {

			// Odd-length input gets a leading zero, so "123" becomes "0123" and then the bytes
			// 0x01 and 0x23; each character is treated as a decimal digit.
			if (str.length() % 2 != 0) {
				str = "0" + str;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			char[] cs = str.toCharArray();

			for (int i = 0; i < cs.length; i += 2) {
				int high = cs[i] - 0x30;
				int low = cs[i + 1] - 0x30;
				baos.write(high << 4 | low);
			}

			return baos.toByteArray();
		}
		
		/**
		 * @Description: 16进制转10进制
		 * @param hexStr 16进制
		 * @return 10进制
		 */
		public static Long hex2dec(String hexStr) {
			return Long.parseLong(hexStr, 16);
		}
		
		public static final byte[] hexStr2Bytes(String src) {
			int m = 0, n = 0;
			int iLen = src.length() / 2; // 计算长度
			byte[] ret = new byte[iLen]; // 分配存储空间

			for (int i = 0; i < iLen; i++) {
				m = i * 2;
				n = m + 2;
				// Uses parseInt, so a non-hex pair throws NumberFormatException; "FF" becomes the
				// byte -1.
				ret[i] = (byte) Integer.parseInt(src.substring(m, n), 16);
			}
			return ret;
		}

}
