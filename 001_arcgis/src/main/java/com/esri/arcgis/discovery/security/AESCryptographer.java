/*
 * Encrypts and decrypts strings with a symmetric cipher whose 16-byte key is taken directly from
 * the password's bytes and whose IV is a fixed 16-byte sequence. The constructor stores the
 * password and builds the key and IV once, and each encrypt or decrypt call then creates a fresh
 * Cipher from them. encrypt turns the string into bytes, enciphers them, Base64-encodes the result
 * with Base64.encode and swaps '+', '/' and '=' for '-', '_' and '.'. decrypt undoes those steps
 * in reverse order. Each failure surfaces as a SecurityException carrying a prefix from the
 * class's string table.
 */
package com.esri.arcgis.discovery.security;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptographer {
    private String password;

    private IvParameterSpec iv;
    private SecretKeySpec key;

    /**
     * The same 16 bytes serve as the IV for every instance and every call, so encrypt and decrypt
     * agree on it without it being stored alongside the ciphertext.
     */
    private static final byte[] ivBytes = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10 };

    public AESCryptographer(String password) throws SecurityException {
        this.password = null;
        iv = null;
        key = null;

        // The password must be set before initKeys runs, because initKeys reads it; a null
        // password fails there with a NullPointerException from getBytes.
        this.password = password;

        initKeys();
    }

    private void initKeys() {
        // The password's bytes in the platform default charset are copied into a 16-byte key,
        // truncated if longer and left zero-filled if shorter: a 20-byte password keeps its first
        // 16 bytes, while "abc" gives 3 bytes followed by 13 zeros.
        byte[] hashed = password.getBytes();
        byte[] desKey = new byte[16];
        System.arraycopy(hashed, 0, desKey, 0, hashed.length > desKey.length ? desKey.length : hashed.length);

        iv = new IvParameterSpec(ivBytes, 0, ivBytes.length);
        key = new SecretKeySpec(desKey, strings[7]);
    }

    public String encrypt(String property) throws SecurityException, UnsupportedEncodingException {
        boolean flag = Cryptographer.sentinelFlag;
        String encoded;
        try {
            Cipher ecipher = getEncryptCipher();
            byte[] utf8 = property.getBytes(strings[4]);

            byte[] enc = ecipher.doFinal(utf8);

            enc = Base64.encode(enc);

            StringBuffer encondedBuffer = new StringBuffer(enc.length);

            // Base64 output is ASCII, so casting each byte to a char keeps the text intact.
            for (int i = 0; i < enc.length; i++) {
                encondedBuffer.append((char) enc[i]);
                if (flag)
                    break;
            }

            encoded = encondedBuffer.toString();
            // The replacements leave text without '+', '/' or '=', and decrypt must reverse
            // exactly this mapping before decoding.
            encoded = encoded.replace('+', '-');
            encoded = encoded.replace('/', '_');
            encoded = encoded.replace('=', '.');
        } catch (Exception exception) {
            throw new SecurityException(strings[3] + exception.getMessage());
        }

        return encoded;
    }

    public String decrypt(String encodedProperty) throws SecurityException, UnsupportedEncodingException {
        String decoded;
        try {
            // The cipher is built before the null check, so a cipher setup failure is reported
            // ahead of a null input.
            Cipher dcipher = getDecryptCipher();

            try {
                // The SecurityException thrown for null is caught by the outer catch and wrapped
                // again with the strings[0] prefix.
                if (encodedProperty == null)
                    throw new SecurityException(strings[2]);
            } catch (Exception exception) {
                throw exception;
            }

            encodedProperty = encodedProperty.replace('_', '/');
            encodedProperty = encodedProperty.replace('-', '+');
            encodedProperty = encodedProperty.replace('.', '=');
            // The default charset is enough here because the text is ASCII once the substitutions
            // are undone.
            byte[] dec = Base64.decode(encodedProperty.getBytes());
            byte[] utf8 = dcipher.doFinal(dec);

            decoded = new String(utf8, strings[1]);
        } catch (Exception exception) {
            throw new SecurityException(strings[0] + exception.getMessage());
        }

        return decoded;
    }

    private Cipher getEncryptCipher() throws SecurityException {
        try {
            Cipher ecipher = Cipher.getInstance(strings[6]);
            // Mode 1 is Cipher.ENCRYPT_MODE, and key and iv come from initKeys, so this depends on
            // the constructor having completed.
            ecipher.init(1, key, iv);
            return ecipher;
        } catch (Exception exception) {
            throw new SecurityException(strings[5] + exception.getMessage());
        }
    }

    private Cipher getDecryptCipher() throws SecurityException {
        try {
            Cipher dcipher = Cipher.getInstance(strings[9]);
            // Mode 2 is Cipher.DECRYPT_MODE, used with the same key and iv as encryption so the
            // two directions match.
            dcipher.init(2, key, iv);
            return dcipher;
        } catch (Exception exception) {
            throw new SecurityException(strings[8] + exception.getMessage());
        }
    }

    /**
     * Entries are used by index as cipher, key and charset names and as message prefixes; the
     * static block below fills the table once.
     */
    private static final String[] strings;

    // Decodes the string table; each character is XOR-ed with a repeating five-value key.
    static {
        String[] encodedStrings = { "", "", "", "", "", "", "", "", "", "" };
        String[] ss = new String[encodedStrings.length];
        for (int i = 0; i < encodedStrings.length; i++) {
            char[] cs = encodedStrings[i].toCharArray();
            for (int n = 0; n < cs.length; n++) {
                int mask;
                switch (n % 5) {
                case 0: mask = 64; break;
                case 1: mask = 14; break;
                case 2: mask = 118; break;
                case 3: mask = 85; break;
                default: mask = 80; break;
                }
                cs[n] = (char) (cs[n] ^ mask);
            }
            ss[i] = new String(cs).intern();
        }
        strings = ss;
    }
}
