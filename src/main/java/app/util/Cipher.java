/*
 * Encrypts short texts with AES-CBC under a random 16-byte IV and authenticates the IV plus cipher
 * text with HMAC-SHA256, using two keys derived from one password and salt. deriveKeys builds the
 * Payload that both encrypt and decrypt need. encrypt returns a CipherInput, whose toString gives
 * the stored form. The String constructor parses that form back for decrypt, which checks the MAC
 * before it decrypts anything.
 */
package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC encryption of short texts, with an HMAC-SHA256 over IV and cipher text, under keys
 * derived from a password and salt with PBKDF2.
 */
public final class Cipher {

    /** The AES key and the HMAC key. */
    public static final class Payload {
        final SecretKeySpec cipherKey;
        final SecretKeySpec macKey;

        Payload(SecretKeySpec cipherKey, SecretKeySpec macKey) {
            this.cipherKey = cipherKey;
            this.macKey = macKey;
        }
    }

    /** IV, MAC and cipher text. The stored form is "iv:mac:cipherText", each part in Base64. */
    public static final class CipherInput {
        final byte[] iv;
        final byte[] mac;
        final byte[] cipherText;

        CipherInput(byte[] iv, byte[] mac, byte[] cipherText) {
            this.iv = iv;
            this.mac = mac;
            this.cipherText = cipherText;
        }

        public CipherInput(String stored) {
            String[] parts = stored.split(":");
            // Base64 has no ':', so a well-formed stored text splits into exactly three parts.
            if (parts.length != 3)
                throw new IllegalArgumentException("Not an encrypted text");
            iv = Base64.decode(parts[0], Base64.NO_WRAP);
            mac = Base64.decode(parts[1], Base64.NO_WRAP);
            cipherText = Base64.decode(parts[2], Base64.NO_WRAP);
        }

        @Override
        public String toString() {
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(mac, Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        }
    }

    /** Derives the keys from the password and salt. */
    public static Payload deriveKeys(String password, byte[] salt) throws GeneralSecurityException {
        // 512 bits is 64 bytes, split below into two 32-byte keys; the password, salt and 10000
        // iterations must all match on both sides, or the keys differ and decrypt fails its MAC
        // check.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 512);
        byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new Payload(new SecretKeySpec(Arrays.copyOfRange(bytes, 0, 32), "AES"),
                new SecretKeySpec(Arrays.copyOfRange(bytes, 32, 64), "HmacSHA256"));
    }

    public static CipherInput encrypt(String plainText, Payload keys) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        // A fresh IV on each call makes equal plain texts encrypt to different outputs; the IV is
        // kept in CipherInput because decryption needs it.
        new SecureRandom().nextBytes(iv);
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(javax.crypto.Cipher.ENCRYPT_MODE, keys.cipherKey, new IvParameterSpec(iv));
        byte[] cipherText = aes.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return new CipherInput(iv, mac(iv, cipherText, keys), cipherText);
    }

    /** Throws when the MAC does not match, as with keys from another password. */
    public static String decrypt(CipherInput input, Payload keys) throws GeneralSecurityException {
        // The MAC is compared in constant time and before decryption, so altered input is rejected
        // without reaching the padding check.
        if (!MessageDigest.isEqual(input.mac, mac(input.iv, input.cipherText, keys)))
            throw new GeneralSecurityException("Integrity check failed");
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(javax.crypto.Cipher.DECRYPT_MODE, keys.cipherKey, new IvParameterSpec(input.iv));
        return new String(aes.doFinal(input.cipherText), StandardCharsets.UTF_8);
    }

    private static byte[] mac(byte[] iv, byte[] cipherText, Payload keys) throws GeneralSecurityException {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(keys.macKey);
        // Feeding the IV first, then the cipher text, makes the MAC cover both, so a changed IV
        // fails the check as well.
        hmac.update(iv);
        return hmac.doFinal(cipherText);
    }
}
