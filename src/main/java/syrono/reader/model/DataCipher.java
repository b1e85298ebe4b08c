/*
 * Collects the app's decryption helpers behind one lazily created shared instance. loadConfig
 * unmasks keyData with xorKey, Base64-decodes the result and parses it as a PKCS#8 RSA private
 * key. It then uses that key to decrypt the bundled syrono.dat asset into a JSON object. The other
 * methods work on a buffer or whole files: AES-ECB decryption of bytes, AES-ECB encryption of a
 * file in place, and single-byte XOR of a file. Every method catches its own exceptions and
 * returns null or false instead of throwing.
 */
package syrono.reader.model;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import syrono.reader.codec.Base64Decoder;

public class DataCipher {

    private static DataCipher instance;

    // XOR-masked private key bytes (placeholder)
    private byte[] keyData = {
    };

    /**
     * Its bytes are cycled over keyData by xorWithKey.
     */
    private String xorKey = "FJ{(*!mWrvo/";

    public static DataCipher getInstance() {
        if (instance == null) {
            instance = new DataCipher();
        }
        return instance;
    }

    /**
     * XORs in place, wrapping the key index. With a 12-byte key, data byte 12 uses key byte 0.
     * Because XOR undoes itself, the same call both masks and unmasks.
     */
    private void xorWithKey(byte[] data) {
        byte[] key = xorKey.getBytes();
        int keySize = key.length;

        int keyIndex = 0;
        for (int i=0; i<data.length; i++) {
            data[i] ^= key[keyIndex++];
            if (keyIndex >= keySize) {
                keyIndex = 0;
            }
        }
    }

    /**
     * Returns null if any step fails, including key parsing, asset reading, decryption or JSON
     * parsing.
     */
    public JSONObject loadConfig() {
        JSONObject configData = null;

        try {
            Cipher rsaCipher = Cipher.getInstance("RSA/NONE/OAEPPadding");
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");

            KeyFactory keyFac = KeyFactory.getInstance("RSA");

            // Works on a clone so keyData stays masked and every call starts from the same bytes.
            byte[] keyBytes = keyData.clone();
            xorWithKey(keyBytes);

            // The unmasked bytes are Base64 text, which decodes to the binary PKCS#8 key.
            String b64str = new String(keyBytes);
            byte[] pkcs8key = Base64Decoder.decode(b64str);

            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pkcs8key);
            Key priKey = keyFac.generatePrivate(spec);

            rsaCipher.init(Cipher.DECRYPT_MODE, priKey);

            // read ciphered data
            InputStream input = AppSettings.context.getAssets().open("syrono.dat");
            // The buffer is sized by available() and filled by a single read, so this relies on
            // the stream reporting and returning the whole asset at once.
            byte[] cipherData = new byte[input.available()];
            input.read(cipherData);
            input.close();

            // decrypt
            byte[] plainData = rsaCipher.doFinal(cipherData);
            String jsonString = new String(plainData);

            configData = new JSONObject(jsonString);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return configData;
    }

    /**
     * The key's bytes must be 16, 24 or 32 long for AES. Otherwise both attempts fail and null is
     * returned. If the padded decrypt fails, the NoPadding retry returns the raw plaintext blocks
     * with any padding left in. That retry needs data whose length is a multiple of 16.
     */
    public byte[] decryptAes(byte[] data, String key) {
        byte[] result = null;

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, spec);

            result = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/Nopadding");
                SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "AES");
                cipher.init(Cipher.DECRYPT_MODE, spec);

                result = cipher.doFinal(data);
            } catch(Exception e2) {
                e2.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Only the first key byte is used. With key "k", every byte is XORed with 0x6B, and running
     * the call again restores the original. An empty key throws, which is caught and returns
     * false.
     */
    public boolean xorFileWithKey(String srcPath, String destPath, String key) {
        boolean success = true;

        try {
            InputStream input = new FileInputStream(srcPath);
            byte[] data = new byte[input.available()];
            input.read(data);
            input.close();

            byte[] keyData = key.getBytes();
            for (int i=0; i<data.length; i++) {
                data[i] = (byte)(data[i] ^ keyData[0]);
            }

            OutputStream output = new FileOutputStream(destPath);
            output.write(data);
            output.close();
        } catch (Exception e) {
            e.printStackTrace();

            success = false;
        }

        return success;
    }

    /**
     * Same single-byte XOR as xorFileWithKey, but the source file is overwritten after it has been
     * fully read.
     */
    public boolean xorFileInPlace(String filePath, String key) {
        boolean success = true;

        try {
            InputStream input = new FileInputStream(filePath);
            byte[] data = new byte[input.available()];
            input.read(data);
            input.close();

            byte[] keyData = key.getBytes();
            for (int i=0; i<data.length; i++) {
                data[i] = (byte)(data[i] ^ keyData[0]);
            }

            OutputStream output = new FileOutputStream(filePath);
            output.write(data);
            output.close();
        } catch (Exception e) {
            e.printStackTrace();

            success = false;
        }

        return success;
    }

    /**
     * PKCS5 padding rounds the length up to the next multiple of 16, so 100 bytes become 112.
     * decryptAes with the same key reverses it.
     */
    public boolean encryptFile(String filePath, String key) {
        boolean success = true;

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, spec);

            InputStream input = new FileInputStream(filePath);
            byte[] data = new byte[input.available()];
            input.read(data);
            input.close();

            byte[] encryptedData = cipher.doFinal(data);

            OutputStream output = new FileOutputStream(filePath);
            output.write(encryptedData);
            output.close();
        } catch(Exception e) {
            success = false;

            e.printStackTrace();
        }

        return success;
    }
}
