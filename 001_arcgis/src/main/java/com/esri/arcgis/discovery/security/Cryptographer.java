/*
 * Encrypts and decrypts strings with a password-based cipher and keeps the result as standard
 * Base64 text. The constructor derives a SecretKey once from a password and algorithm taken from
 * the string table, with an empty salt and 1023 iterations held in paramSpec. encrypt and decrypt
 * each build a fresh Cipher from that key and paramSpec. The prefix methods wrap these two so
 * encrypted values carry a marker and unmarked values pass through unchanged. sentinelFlag,
 * declared here, is read by the loops in this class, AESCryptographer and Base64.
 */
package com.esri.arcgis.discovery.security;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class Cryptographer {
    private SecretKey key;
    private char password[];
    private byte salt[];
    private PBEParameterSpec paramSpec;

    /**
     * Each loop that checks this flag copies it into a local at the start of the call; while it is
     * false, as initialised, every loop runs to completion, and when it is true each loop stops
     * after its first iteration.
     */
    public static boolean sentinelFlag = false;
    
    public Cryptographer() throws SecurityException {
        key = null;
        password = strings[2].toCharArray();
        salt = new byte[0];
        paramSpec = null;

        try {
            // The same paramSpec (empty salt, 1023 iterations) is handed to both ciphers, so
            // encryption and decryption use identical parameters.
            paramSpec = new PBEParameterSpec(salt, 1023);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(strings[1]);
            key = keyFactory.generateSecret(new PBEKeySpec(password));
        } catch (Exception exception) {
            // A missing algorithm or a failed key derivation aborts construction with a
            // SecurityException prefixed by strings[0].
            throw new SecurityException(strings[0] + exception.getMessage());
        }
    }

    public String encrypt(String property) throws SecurityException, UnsupportedEncodingException {
        boolean flag = sentinelFlag;
        String encoded;

        try {
            // This charset (strings[6]) and the one decrypt uses (strings[12]) must name the same
            // encoding for a round trip to reproduce the input.
            byte utf[] = property.getBytes(strings[6]);
            Cipher ecipher = getEncryptCipher();
            byte enc[] = ecipher.doFinal(utf);
            // Unlike AESCryptographer, no characters are substituted, so the output keeps '+', '/'
            // and '='.
            enc = Base64.encode(enc);
            StringBuffer encondedBuffer = new StringBuffer(enc.length);
            for(int i = 0; i < enc.length; i++) {
                encondedBuffer.append((char)enc[i]);
                if(flag)
                    break;
            }

            encoded = encondedBuffer.toString();
        } catch (Exception exception) {
            // The RuntimeException from getEncryptCipher is caught here as well and rewrapped as a
            // SecurityException with the strings[5] prefix.
            throw new SecurityException(strings[5] + exception.getMessage());
        }
        return encoded;
    }

    public String decrypt(String encodedProperty) throws SecurityException, UnsupportedEncodingException {
        String decoded;
        try {
            // A null argument throws a NullPointerException here, which the catch turns into a
            // SecurityException with the strings[11] prefix.
            byte dec[] = Base64.decode(encodedProperty.getBytes());
            Cipher dcipher = getDecryptCipher();
            byte utf[] = dcipher.doFinal(dec);
            decoded = new String(utf, strings[12]);
        } catch (Exception exception) {
            throw new SecurityException(strings[11] + exception.getMessage());
        }
        return decoded;
    }

    /**
     * strings[10] is prepended so that decryptWithPrefix can recognise the value later; encrypt's
     * SecurityException is unchecked and passes through uncaught.
     */
    public String encryptWithPrefix(String sensitive) {
        try {
            return strings[10] + encrypt(sensitive);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The input is split at the index lastIndexOf returns: the part up to and including it must
     * equal strings[9], ignoring case, for the rest to be decrypted; otherwise, or when no index
     * is found, the input is returned unchanged.
     */
    public String decryptWithPrefix(String encryptedString) {
        int index = encryptedString.lastIndexOf("");
        if (index != -1) {
            String encryption = encryptedString.substring(0, index + 1);
            if (!encryption.equalsIgnoreCase(strings[9])) {
                return encryptedString;
            }

            String en = encryptedString.substring(index + 1);
            try {
                return decrypt(en);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return encryptedString;
    }

    private Cipher getEncryptCipher() {
        try {
            Cipher ecipher = Cipher.getInstance(strings[4]);
            // Mode 1 is Cipher.ENCRYPT_MODE; key and paramSpec were set by the constructor.
            ecipher.init(1, key, paramSpec);
            return ecipher;
        } catch (Exception exception) {
            throw new RuntimeException(strings[3], exception);
        }
    }

    /**
     * Any failure is wrapped in a RuntimeException with strings[8], which decrypt's catch then
     * turns into a SecurityException.
     */
    private Cipher getDecryptCipher() throws Exception {
        try {
            Cipher dcipher = Cipher.getInstance(strings[7]);
            dcipher.init(2, key, paramSpec);
            return dcipher;
        } catch (Exception exception) {
            throw new RuntimeException(strings[8], exception);
        }
    }

    /**
     * Entries are used by index as cipher, key-factory and charset names, the password and the
     * prefix marker, and as message prefixes; the static block below fills the table once.
     */
    private static final String[] strings;

    // Decodes the string table; each character is XOR-ed with a repeating five-value key.
    static {
        String[] encodedStrings = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] ss = new String[encodedStrings.length];
        for (int i = 0; i < encodedStrings.length; i++) {
            char[] cs = encodedStrings[i].toCharArray();
            for (int n = 0; n < cs.length; n++) {
                int mask;
                switch (n % 5) {
                case 0: mask = 123; break;
                case 1: mask = 86; break;
                case 2: mask = 9; break;
                case 3: mask = 61; break;
                default: mask = 43; break;
                }
                cs[n] = (char) (cs[n] ^ mask);
            }
            ss[i] = new String(cs).intern();
        }
        strings = ss;
    }
    
}
