package com.zenletix.vc.util;

import com.alibaba.fastjson.JSONObject;
import com.zenletix.vc.config.UserConfig;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA with the verification service's public key. Ciphertext travels as URL-safe Base64 without
 * padding, so it holds no "=" or "&amp;".
 */
public class RsaUtil {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    // PKCS#1 v1.5 padding takes 11 bytes of every encrypted block
    private static final int PADDING_BYTES = 11;

    /**
     * @param: publicKey Base64编码的X.509公钥
     */
    public static RSAPublicKey getPublicKey(String publicKey) {
        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey));
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("invalid RSA public key", e);
        }
    }

    /**
     * 公钥分段加密
     */
    public static String publicEncrypt(String data, RSAPublicKey publicKey) {
        try {
            byte[] input = data.getBytes(StandardCharsets.UTF_8);
            // Each plaintext chunk is at most the key's bytes minus 11. With a 2048-bit key that
            // is 256 - 11 = 245, so 600 bytes give three 256-byte blocks.
            byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, publicKey, input, blockBytes(publicKey) - PADDING_BYTES);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(encrypted);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("RSA encryption failed", e);
        }
    }

    /**
     * The service signs successCode with its private key; decrypted with the public key it holds
     * cliId, code and accountSid. The code is returned only for this client and this account.
     *
     * @return: 二次校验的code，解密或校验失败时为null
     */
    public static String secondCode(String successCode, String publicKey, String cliId, UserConfig userConfig) {
        try {
            RSAPublicKey key = getPublicKey(publicKey);
            // Ciphertext is cut into whole blocks of the key's byte length. A changed or cut
            // successCode fails here and gives null.
            byte[] plain = crypt(Cipher.DECRYPT_MODE, key, Base64.getUrlDecoder().decode(successCode), blockBytes(key));
            JSONObject info = JSONObject.parseObject(new String(plain, StandardCharsets.UTF_8));
            // Both fields must match, so a code issued for one client or account is never handed
            // out for another. A null cliId throws, is caught, and gives null.
            if (cliId.equals(info.getString("cliId")) && userConfig.getAccountSid().equals(info.getString("accountSid"))) {
                return info.getString("code");
            }
        } catch (Exception e) {
            // not a successCode issued by the service for this key
        }
        return null;
    }

    private static int blockBytes(RSAPublicKey key) {
        // The modulus length in bytes, rounded up: (2048 + 7) / 8 = 256.
        return (key.getModulus().bitLength() + 7) / 8;
    }

    /**
     * doFinal per chunk resets the cipher after each call, so every block is its own RSA
     * operation. Empty input gives an empty result with no cipher call.
     */
    private static byte[] crypt(int mode, Key key, byte[] input, int blockSize) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The last chunk may be shorter: 600 bytes in 245-byte chunks give 245, 245 and 110.
        for (int offset = 0; offset < input.length; offset += blockSize) {
            byte[] block = cipher.doFinal(input, offset, Math.min(blockSize, input.length - offset));
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }
}
