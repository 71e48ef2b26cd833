/*
 * Encrypts and decrypts strings with a password-based secret key, carrying the ciphertext as
 * base64 text. The constructor derives secretKey from password and builds paramSpec from salt and
 * an iteration count. Each encrypt or decrypt call then builds a fresh Cipher from those two
 * shared fields. encrypt turns text into bytes, enciphers them and applies Base64.encode; decrypt
 * runs Base64.decode, deciphers and rebuilds the text.
 */
package com.esri.arcgis.portal.util;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * A helper class for encrypting/decrypting Strings. The encrypted output is base64 encoded.
 */
public class Cryptographer {

    private SecretKey secretKey = null;
    private char[] password = strings[4].toCharArray();
    private byte[] salt = {};
    private PBEParameterSpec paramSpec = null;

    /**
     * Assigned once in the static block below; algorithm names, charset names, the password and
     * the exception message prefixes are all read from it by index.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] encoded = new String[] {"", "", "", "", "", "", "", "", "", "", ""};
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // Each character is XORed with one of five keys picked by its index modulo 5; for
                // example, index 7 gives 7 % 5 = 2, so key 98.
                switch (i % 5) {
                    case 0:
                        key = 89;
                        break;
                    case 1:
                        key = 1;
                        break;
                    case 2:
                        key = 98;
                        break;
                    case 3:
                        key = 103;
                        break;
                    default:
                        key = 121;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            encoded[index] = new String(chars).intern();
        }
        strings = encoded;
    }

    /**
     * Constructs a cryptographer with a password-based secret key.
     */
    public Cryptographer()
            throws SecurityException {
        try {
            int iterations = 1023;
            // Encryption and decryption share this one paramSpec, so both use the same salt and
            // iteration count, which a round trip needs.
            paramSpec = new PBEParameterSpec(salt, iterations);
            SecretKeyFactory keyFac = SecretKeyFactory.getInstance(strings[5]);
            PBEKeySpec keySpec = new PBEKeySpec(password);
            secretKey = keyFac.generateSecret(keySpec);
        } catch (Exception e) {
            // Any failure while building the key is rethrown as a SecurityException with the
            // cause's message appended.
            throw new SecurityException(strings[6] + e.getMessage());
        }
    }

    public String encrypt(String plainText) throws SecurityException, UnsupportedEncodingException {
        try {
            byte[] plain = plainText.getBytes(strings[7]);
            Cipher ecipher = createEncryptCipher();
            byte[] encrypted = ecipher.doFinal(plain);
            encrypted = Base64.encode(encrypted);
            // Base64 output bytes are all ASCII, so casting each one to char yields one character
            // per byte.
            StringBuffer encryptedBuffer = new StringBuffer(encrypted.length);
            for (int i = 0; i < encrypted.length; i++) {
                encryptedBuffer.append((char) encrypted[i]);
                if (ProcessUtil.breakOnFirst) {
                    break;
                }
            }
            return encryptedBuffer.toString();
        } catch (Exception e) {
            // Also catches the RuntimeException from createEncryptCipher and rewraps it as a
            // SecurityException.
            throw new SecurityException(strings[8] + e.getMessage());
        }
    }

    public String decrypt(String base64EncryptedStr) throws SecurityException, UnsupportedEncodingException {
        try {
            byte[] base64Encrypted = base64EncryptedStr.getBytes();
            byte[] encrypted = Base64.decode(base64Encrypted);
            Cipher dcipher = createDecryptCipher();
            byte[] plain = dcipher.doFinal(encrypted);
            return new String(plain, strings[9]);
        } catch (Exception e) {
            throw new SecurityException(strings[10] + e.getMessage());
        }
    }

    /**
     * A new Cipher is built on every call, so no Cipher state carries over between calls.
     */
    private Cipher createEncryptCipher() {
        try {
            Cipher cipher = Cipher.getInstance(strings[2]);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);
            return cipher;
        } catch (Exception e) {
            throw new RuntimeException(strings[3], e);
        }
    }

    private Cipher createDecryptCipher() throws Exception {
        try {
            Cipher cipher = Cipher.getInstance(strings[1]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
            return cipher;
        } catch (Exception e) {
            throw new RuntimeException(strings[0], e);
        }
    }
}
