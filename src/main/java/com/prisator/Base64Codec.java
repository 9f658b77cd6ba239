package com.prisator;

import java.util.Base64;

/**
 * Base64 transport encoding of data. The encoded text is wrapped into lines of 76 characters
 * ended by "\n"; callers that need one line remove the "\n". Decoding skips line breaks.
 * Strings are turned into bytes with the platform default charset.
 */
public class Base64Codec {

	public static String encode(byte[] data) {
		return encode(data, 0, data.length);
	}

	public static String encode(byte[] data, int offset, int length) {
		byte[] slice = new byte[length];
		System.arraycopy(data, offset, slice, 0, length);
		return Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(slice);
	}

	public static String encode(String text) {
		return encode(text.getBytes());
	}

	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}

	public static String decodeToString(String text) {
		return new String(decode(text));
	}
}
