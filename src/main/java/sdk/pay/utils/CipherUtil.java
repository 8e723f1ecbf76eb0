/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding. The UTF-8 bytes of the key and
 * vector strings become the AES key and IV. encrypt takes text and returns raw bytes, and decrypt
 * takes raw bytes and returns raw bytes, leaving any text decoding to the caller.
 */
package sdk.pay.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC 加解密：32位密钥，16位向量，失败时返回 null
 */
public final class CipherUtil {

    public static byte[] encrypt(String text, String key, String vector) {
        try {
            return cipher(Cipher.ENCRYPT_MODE, key, vector).doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LogUtil.error("CipherUtil encrypt failure = " + e.getMessage());
            return null;
        }
    }

    public static byte[] decrypt(byte[] data, String key, String vector) {
        try {
            return cipher(Cipher.DECRYPT_MODE, key, vector).doFinal(data);
        } catch (Exception e) {
            LogUtil.error("CipherUtil decrypt failure = " + e.getMessage());
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, String vector) throws Exception {
        // A fresh Cipher is built for every call, so no cipher state is shared between calls. init
        // throws unless the key's UTF-8 form is 16, 24 or 32 bytes and the vector's is 16 bytes.
        // For example, a 32-character ASCII key gives AES-256.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(vector.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
