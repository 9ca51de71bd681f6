// Stand-in for the AesCbcWithIntegrity crypto helper (not served as a jar): AES-128-CBC/PKCS5 with an HMAC-SHA256 over IV and ciphertext, on JCE.
package tv.bellalia;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text with AES in CBC mode under a fresh random IV and adds an HMAC-SHA256 over the IV
 * and then the ciphertext; decryptString checks that MAC before it decrypts, and keys and results
 * travel as colon-joined Base64 strings.
 */
public class AesCbcWithIntegrity {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String HMAC = "HmacSHA256";
    private static final int AES_KEY_BITS = 128;
    private static final int HMAC_KEY_BYTES = 32;
    private static final int B64 = Base64.NO_WRAP;

    /** An AES key and an HMAC key; toString gives "b64(aes):b64(hmac)". */
    public static class SecretKeys {
        private final SecretKeySpec confidentiality;
        private final SecretKeySpec integrity;

        private SecretKeys(byte[] aes, byte[] hmac) {
            confidentiality = new SecretKeySpec(aes, "AES");
            integrity = new SecretKeySpec(hmac, HMAC);
        }

        @Override
        public String toString() {
            return Base64.encodeToString(confidentiality.getEncoded(), B64) + ":"
                    + Base64.encodeToString(integrity.getEncoded(), B64);
        }
    }

    /** IV, MAC and ciphertext; toString gives "b64(iv):b64(mac):b64(ciphertext)". */
    public static class CipherTextIvMac {
        private final byte[] iv;
        private final byte[] mac;
        private final byte[] cipherText;

        private CipherTextIvMac(byte[] iv, byte[] mac, byte[] cipherText) {
            this.iv = iv;
            this.mac = mac;
            this.cipherText = cipherText;
        }

        /** Reads the toString form; a malformed string gives a value that decryptString rejects. */
        public CipherTextIvMac(String encoded) {
            // A string that does not split into three Base64 fields leaves all three arrays null.
            // In the library, the constructor throws IllegalArgumentException at once instead, but
            // here the failure only shows up later, as a GeneralSecurityException from
            // decryptString.
            byte[][] parts = null;
            String[] fields = encoded == null ? new String[0] : encoded.split(":");
            if (fields.length == 3) {
                try {
                    parts = new byte[][]{Base64.decode(fields[0], B64), Base64.decode(fields[1], B64),
                            Base64.decode(fields[2], B64)};
                } catch (IllegalArgumentException e) {
                    parts = null;
                }
            }
            iv = parts == null ? null : parts[0];
            mac = parts == null ? null : parts[1];
            cipherText = parts == null ? null : parts[2];
        }

        @Override
        public String toString() {
            return Base64.encodeToString(iv, B64) + ":" + Base64.encodeToString(mac, B64) + ":"
                    + Base64.encodeToString(cipherText, B64);
        }
    }

    /** New random keys. */
    public static SecretKeys generateKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(AES_KEY_BITS, new SecureRandom());
        byte[] hmac = new byte[HMAC_KEY_BYTES];
        new SecureRandom().nextBytes(hmac);
        return new SecretKeys(generator.generateKey().getEncoded(), hmac);
    }

    /** Keys from their toString form. */
    public static SecretKeys keys(String keysString) throws InvalidKeyException {
        String[] fields = keysString.split(":");
        if (fields.length != 2) {
            throw new InvalidKeyException("Cannot parse keys");
        }
        try {
            byte[] aes = Base64.decode(fields[0], B64);
            byte[] hmac = Base64.decode(fields[1], B64);
            if (aes.length != AES_KEY_BITS / 8 || hmac.length != HMAC_KEY_BYTES) {
                throw new InvalidKeyException("Wrong key length");
            }
            return new SecretKeys(aes, hmac);
        } catch (IllegalArgumentException e) {
            throw new InvalidKeyException("Cannot parse keys", e);
        }
    }

    public static CipherTextIvMac encrypt(String plainText, SecretKeys keys)
            throws UnsupportedEncodingException, GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, keys.confidentiality, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
        return new CipherTextIvMac(iv, mac(iv, cipherText, keys), cipherText);
    }

    /** Checks the MAC, then decrypts; a wrong MAC or a malformed value throws. */
    public static String decryptString(CipherTextIvMac civ, SecretKeys keys)
            throws UnsupportedEncodingException, GeneralSecurityException {
        if (civ.iv == null) {
            throw new GeneralSecurityException("Malformed cipher text");
        }
        if (!MessageDigest.isEqual(mac(civ.iv, civ.cipherText, keys), civ.mac)) {
            throw new GeneralSecurityException("MAC mismatch");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, keys.confidentiality, new IvParameterSpec(civ.iv));
        return new String(cipher.doFinal(civ.cipherText), "UTF-8");
    }

    private static byte[] mac(byte[] iv, byte[] cipherText, SecretKeys keys) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC);
        mac.init(keys.integrity);
        mac.update(iv);
        return mac.doFinal(cipherText);
    }
}
