/*
 * Computes a lowercase hex MD5 digest of a string's bytes.
 */
package syrono.reader.utility;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util
{
    // MD5 hex digest; bytes below 0x10 are written as a single hex digit
    public static String md5(String text) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII text can hash differently
            // under another default.
            digest.update(text.getBytes());
            byte[] hash = digest.digest();
            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Masking turns the signed byte into 0..255; byte -1 becomes 255 and is written as
                // "ff".
                int val = hash[i] & 0xff;
                hexValue.append(Integer.toHexString(val));
            }
            return hexValue.toString();
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // An empty string signals that MD5 is unavailable.
            return "";
        }
    }
}
