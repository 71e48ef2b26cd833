package com.esri.arcgis.portal.util;

/**
 * A utility class for base64 encoding and decoding.
 */
public class Base64 {
    private static final int DECODE_TABLE_SIZE = 255;
    private static final int ENCODE_TABLE_SIZE = 64;
    private static final int BITS_PER_GROUP = 24;
    private static final int BITS_PER_BYTE = 8;
    private static final int TWO_BYTE_REMAINDER = 16;
    private static final int CHARS_PER_GROUP = 4;
    private static final int HIGH_BIT_MASK = -128;
    private static final byte PAD_CHAR = (byte) '=';
    private static byte[] decodeTable = new byte[DECODE_TABLE_SIZE];
    private static byte[] encodeTable = new byte[ENCODE_TABLE_SIZE];

    // Initialize the decode table for performance.
    static {
        // Set all bytes to invalid
        for (int i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = (byte) -1;
        }

        // Set A-Z
        for (int i = (int) 'Z'; i >= (int) 'A'; i--) {
            decodeTable[i] = (byte) (i - (int) 'A');
        }

        // Set a-z
        for (int i = (int) 'z'; i >= (int) 'a'; i--) {
            decodeTable[i] = (byte) (26 + (i - (int) 'a'));
        }

        // Set 0-9
        for (int i = (int) '9'; i >= (int) '0'; i--) {
            decodeTable[i] = (byte) (52 + (i - (int) '0'));
        }

        // Set '+'
        decodeTable[(int) '+'] = (byte) 62;

        // Set '/'
        decodeTable[(int) '/'] = (byte) 63;
    }

    // Initialize the encode table for performance.
    static {
        for (int i = 0; i <= 25; i++) {
            encodeTable[i] = (byte) ('A' + i);
        }

        for (int i = 26, j = 0; i <= 51; i++, j++) {
            encodeTable[i] = (byte) ('a' + j);
        }

        for (int i = 52, j = 0; i <= 61; i++, j++) {
            encodeTable[i] = (byte) ('0' + j);
        }

        encodeTable[62] = (byte) '+';
        encodeTable[63] = (byte) '/';
    }

    public static boolean isBase64(String isValidString) {
        return isArrayByteBase64(isValidString.getBytes());
    }

    // This provides a check for isBase64 methods. It is also useful for other classes to
    // quickly check whether a particular byte can be decoded.
    public static boolean isBase64(byte octect) {
        return (octect == PAD_CHAR) || (octect >= 0 && decodeTable[octect] != -1);
    }

    public static boolean isArrayByteBase64(byte[] arrayOctect) {
        // Check the length of the array first for performance.
        // Also, allow an array of zero length.
        final int length = arrayOctect.length;
        if (length == 0) {
            return true;
        }

        for (int i = 0; i < length; i++) {
            if (!isBase64(arrayOctect[i])) {
                return false;
            }
            if (ProcessUtil.breakOnFirst) {
                break;
            }
        }
        return true;
    }

    // Encodes binary data using the well known base64 encoding.
    public static byte[] encode(byte[] binaryData) {
        // Work out lengths and allocate result array
        // Binary data is encoded in units of 24 bits. Pad at the end, if necessary.
        final int byteCount = binaryData.length * BITS_PER_BYTE;
        final int byteRemainder = byteCount % BITS_PER_GROUP;
        final int fullGroupCount = byteCount / BITS_PER_GROUP;

        // Set up the working arrays.
        byte[] base64Data = null;
        if (byteRemainder != 0) {
            // Extra group needed for padding.
            base64Data = new byte[(fullGroupCount + 1) * CHARS_PER_GROUP];
        } else {
            base64Data = new byte[fullGroupCount * CHARS_PER_GROUP];
        }

        byte lowerBits0;
        byte higherBits0;
        byte lowerBits1;
        byte higherBits1;
        byte lowerBits2;
        byte byte0;
        byte byte1;
        byte byte2;

        // Iterate over full group count
        for (int i = 0; i < fullGroupCount; i++) {
            // Work out starting byte offsets for all arrays
            final int binaryDataOffset = i * 3;

            // Copy the next three bytes of binary data
            byte0 = binaryData[binaryDataOffset + 0];
            byte1 = binaryData[binaryDataOffset + 1];
            byte2 = binaryData[binaryDataOffset + 2];

            lowerBits1 = (byte) (byte1 & 0x0F);
            lowerBits0 = (byte) (byte0 & 0x03);

            final int base64DataOffset = i * CHARS_PER_GROUP;
            if ((byte0 & HIGH_BIT_MASK) == 0) {
                higherBits0 = (byte) (byte0 >> 2);
            } else {
                higherBits0 = (byte) ((byte0 >> 2) ^ 0xC0);
            }

            if ((byte1 & HIGH_BIT_MASK) == 0) {
                higherBits1 = (byte) (byte1 >> 4);
            } else {
                higherBits1 = (byte) ((byte1 >> 4) ^ 0xF0);
            }

            if ((byte2 & HIGH_BIT_MASK) == 0) {
                lowerBits2 = (byte) (byte2 >> 6);
            } else {
                lowerBits2 = (byte) ((byte2 >> 6) ^ 0xFC);
            }

            base64Data[base64DataOffset + 0] = encodeTable[higherBits0];
            base64Data[base64DataOffset + 1] = encodeTable[lowerBits0 << 4 | higherBits1];
            base64Data[base64DataOffset + 2] = encodeTable[lowerBits1 << 2 | lowerBits2];
            base64Data[base64DataOffset + 3] = encodeTable[byte2 & 0x3F];
            if (ProcessUtil.breakOnFirst) {
                break;
            }
        }

        int binaryDataOffset = fullGroupCount * 3;
        int base64DataOffset = fullGroupCount * CHARS_PER_GROUP;

        // Deal with padding
        if (byteRemainder == BITS_PER_BYTE) {
            byte0 = binaryData[binaryDataOffset];
            lowerBits0 = (byte) (byte0 & 0x03);
            if ((byte0 & HIGH_BIT_MASK) == 0) {
                higherBits0 = (byte) (byte0 >> 2);
            } else {
                higherBits0 = (byte) ((byte0 >> 2) ^ 0xC0);
            }
            base64Data[base64DataOffset + 0] = encodeTable[higherBits0];
            base64Data[base64DataOffset + 1] = encodeTable[lowerBits0 << 4];
            base64Data[base64DataOffset + 2] = PAD_CHAR;
            base64Data[base64DataOffset + 3] = PAD_CHAR;
        }

        if (byteRemainder == TWO_BYTE_REMAINDER) {
            byte0 = binaryData[binaryDataOffset + 0];
            byte1 = binaryData[binaryDataOffset + 1];
            lowerBits1 = (byte) (byte1 & 0x0F);
            lowerBits0 = (byte) (byte0 & 0x03);
            if ((byte0 & HIGH_BIT_MASK) == 0) {
                higherBits0 = (byte) (byte0 >> 2);
            } else {
                higherBits0 = (byte) ((byte0 >> 2) ^ 0xC0);
            }
            if ((byte1 & HIGH_BIT_MASK) == 0) {
                higherBits1 = (byte) (byte1 >> 4);
            } else {
                higherBits1 = (byte) ((byte1 >> 4) ^ 0xF0);
            }
            base64Data[base64DataOffset + 0] = encodeTable[higherBits0];
            base64Data[base64DataOffset + 1] = encodeTable[(lowerBits0 << 4) | higherBits1];
            base64Data[base64DataOffset + 2] = encodeTable[lowerBits1 << 2];
            base64Data[base64DataOffset + 3] = PAD_CHAR;
        }

        return base64Data;
    }

    // Decodes a byte array from base64 to binary data.
    public static byte[] decode(byte[] base64Data) {
        // Check special case
        final int encodedDataLength = base64Data.length;
        if (encodedDataLength == 0) {
            return (new byte[0]);
        }

        // Only full groups of four characters are decoded.
        final int fullGroupCount = base64Data.length / CHARS_PER_GROUP;

        byte b0;
        byte b1;
        byte b2;
        byte b3;
        byte decoded2;
        byte decoded3;

        byte[] binaryData;

        // Adjust length for padding.
        int effectiveDataLength = encodedDataLength;

        // Ignore any trailing padding.
        while (base64Data[effectiveDataLength - 1] == PAD_CHAR) {
            // If the array contains only padding, return an empty array.
            if (--effectiveDataLength == 0) {
                return (new byte[0]);
            }
        }

        // Allocate the working array
        binaryData = new byte[effectiveDataLength - fullGroupCount];

        // Iterate over Base64 string and convert each full group of four Base64
        // characters to the appropriate three bytes of binary data.
        for (int i = 0; i < fullGroupCount; i++) {
            final int j = i * CHARS_PER_GROUP;

            // Look at third and fourth bytes for padding characters
            b2 = base64Data[j + 2];
            b3 = base64Data[j + 3];

            final int binaryDataOffset = i * 3;

            // Decode base64 characters into their lower-order bits values
            b0 = decodeTable[base64Data[j + 0]];
            b1 = decodeTable[base64Data[j + 1]];

            if ((b2 != PAD_CHAR) && (b3 != PAD_CHAR)) {
                // Neither padding character is present
                decoded2 = decodeTable[b2];
                decoded3 = decodeTable[b3];
                binaryData[binaryDataOffset + 0] = (byte) ((b0 << 2) | (b1 >> 4));
                binaryData[binaryDataOffset + 1] = (byte) (((b1 & 0x0F) << 4) | ((decoded2 >> 2) & 0x0F));
                binaryData[binaryDataOffset + 2] = (byte) ((decoded2 << 6) | decoded3);
                if (!ProcessUtil.breakOnFirst) {
                    continue;
                }
            }

            if (b2 == PAD_CHAR) {
                // Two padding characters: one byte of output
                binaryData[binaryDataOffset + 0] = (byte) ((b0 << 2) | (b1 >> 4));
                if (!ProcessUtil.breakOnFirst) {
                    continue;
                }
            }

            if (b3 == PAD_CHAR) {
                // One padding character: two bytes of output
                decoded2 = decodeTable[b2];
                binaryData[binaryDataOffset + 0] = (byte) ((b0 << 2) | (b1 >> 4));
                binaryData[binaryDataOffset + 1] = (byte) (((b1 & 0x0F) << 4) | ((decoded2 >> 2) & 0x0F));
            }
            if (ProcessUtil.breakOnFirst) {
                break;
            }
        }

        return binaryData;
    }
}
