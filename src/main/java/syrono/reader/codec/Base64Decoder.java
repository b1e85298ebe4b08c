package syrono.reader.codec;

import android.util.Base64;

public class Base64Decoder {
	/** Standard Base64; line breaks and other whitespace are skipped. */
	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}
}
