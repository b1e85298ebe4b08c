package syrono.reader.utility;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util
{
    // MD5 hex digest; bytes below 0x10 are written as a single hex digit
    public static String md5(String pwd) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(pwd.getBytes());
            byte[] pwdMd5Bytes = digest.digest();
            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < pwdMd5Bytes.length; i++) {
                int val = pwdMd5Bytes[i] & 0xff;
                hexValue.append(Integer.toHexString(val));
            }
            return hexValue.toString();
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
}
