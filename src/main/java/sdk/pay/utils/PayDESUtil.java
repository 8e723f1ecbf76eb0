/*
 * Encrypts and decrypts UTF-8 text with Triple-DES. Ciphertext is carried as URL-safe Base64 with
 * no padding and no line wraps. Both directions build their cipher through cipher(), so text
 * encoded with one key decodes only with the same key. Any exception, including a null key or text
 * or bad Base64, is logged and becomes a null return.
 */
package sdk.pay.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES 加解密：密钥取密钥串的前24字节（不足补0），密文为URL安全的Base64，失败时返回 null
 */
public final class PayDESUtil {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    public static String encode(String key, String text) {
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(data, FLAGS);
        } catch (Exception e) {
            LogUtil.error("PayDESUtil encode failure = " + e.getMessage());
            return null;
        }
    }

    public static String decode(String key, String text) {
        try {
            byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, FLAGS));
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.error("PayDESUtil decode failure = " + e.getMessage());
            return null;
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // Key bytes are truncated or zero-padded to the 24 bytes DESede needs. A 32-character
        // ASCII key keeps its first 24 bytes; an 8-character key gets 16 zero bytes appended.
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 24);
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "DESede"));
        return cipher;
    }
}
