/*
 * Converts between raw bytes and the standard Base64 alphabet (A–Z, a–z, 0–9, '+', '/') with '='
 * padding, working on byte arrays of ASCII codes rather than Strings. A static block fills
 * encodeTable (6-bit value to character) and decodeTable (character to 6-bit value, -1 otherwise)
 * when the class loads, and the methods read both tables. encode packs each 3 input bytes into 4
 * characters and pads a final 1- or 2-byte group. decode strips trailing padding and reverses the
 * packing block by block. The isBase64 checks use decodeTable to test input without decoding it.
 */
package com.esri.arcgis.discovery.security;

import org.json.JSONObject;

public class Base64 {

    private static final int BYTE_MASK = 255;
    private static final int ENCODED_CHAR_COUNT = 64;
    private static final int BINARY_GROUP_BITS = 24;
    private static final int BYTE_BITS = 8;
    private static final int SHORT_BITS = 16;
    private static final int NIBBLE_BITS = 4;
    private static final int SIGN_BIT_MASK = -128;
    private static final byte PAD_BYTE = 61;
    /**
     * Indexed by character code; entries stay -1 except for the 64 alphabet characters set in the
     * static block.
     */
    private static byte[] decodeTable = new byte[255];
    /**
     * Indexed by 6-bit value 0 to 63, giving the ASCII code of the matching alphabet character.
     */
    private static byte[] encodeTable = new byte[64];

    public Base64() {
    }

    public static boolean isBase64(String isValidString) { 
        return isArrayByteBase64(isValidString.getBytes()); 
    }

    public static boolean isBase64(byte octect) { 
        // '=' is accepted even though decodeTable maps it to -1, and negative bytes are rejected
        // before the lookup so they never index the array.
        if(octect == PAD_BYTE) 
            return true; 
        else 
            return octect >= 0 && decodeTable[octect] != -1; 
    }

    /**
     * An empty array yields true; otherwise the result is false as soon as a byte fails
     * isBase64(byte).
     */
    public static boolean isArrayByteBase64(byte arrayOctect[]) { 
        boolean flag = Cryptographer.sentinelFlag;
        for(int i = 0; i < arrayOctect.length; i++) {
            if(!isBase64(arrayOctect[i])) 
                return false; 
            if(flag)
                break;
        }

        return true; 
    }


    public static byte[] encode(byte binaryData[]) {
        boolean flag = Cryptographer.sentinelFlag;
        // The output holds 4 characters per full 3-byte group plus 4 for any partial group: 4
        // input bytes are 32 bits, one group with remainder 8, so 8 output bytes.
        int bits = binaryData.length * BYTE_BITS;
        byte encoded[] = null;
        int remainder = bits % BINARY_GROUP_BITS;
        int binaryGroups = bits / BINARY_GROUP_BITS;
        if(remainder != 0)
            encoded = new byte[4 * (binaryGroups + 1)];
        else
            encoded = new byte[4 * binaryGroups];
        byte byte0 = 0;
        byte byte1 = 0;
        byte byte2 = 0;
        byte encodedByte0 = 0;
        byte encodedByte1 = 0;
        byte encodedByte2 = 0;
        byte encodedByte3 = 0;
        byte lowNibble = 0;
        int socket = 0;
        int i = 0;
        while(i < binaryGroups) {
            byte0 = binaryData[i * 3];
            byte1 = binaryData[i * 3 + 1];
            byte2 = binaryData[i * 3 + 2];
            lowNibble = (byte)(byte1 & 15);
            encodedByte0 = (byte)(byte0 & 3);
            socket = i * 4;
            // shift right without carrying the sign bit along
            if((byte0 & SIGN_BIT_MASK) == 0)
                encodedByte1 = (byte)(byte0 >> 2);
            else
                encodedByte1 = (byte)(byte0 >> 2 ^ 0xc0);
            // The same sign fix applies to the 4- and 6-bit shifts, where XOR with 0xf0 or 0xfc
            // clears the copied sign bits; for byte1 = 0xF0 (-16), -16 >> 4 is -1, and -1 ^ 0xf0
            // leaves 0x0F, which is 15 after the byte cast.
            if((byte1 & SIGN_BIT_MASK) == 0)
                encodedByte2 = (byte)(byte1 >> 4);
            else
                encodedByte2 = (byte)(byte1 >> 4 ^ 0xf0);
            if((byte2 & SIGN_BIT_MASK) == 0)
                encodedByte3 = (byte)(byte2 >> 6);
            else
                encodedByte3 = (byte)(byte2 >> 6 ^ 0xfc);
            // Each group b0,b1,b2 yields four indices: b0's top 6 bits; b0's low 2 bits above b1's
            // high nibble; b1's low nibble above b2's top 2 bits; b2's low 6 bits. For "Man"
            // (0x4D, 0x61, 0x6E) these are 19, 22, 5 and 46, giving "TWFu".
            encoded[socket] = encodeTable[encodedByte1];
            encoded[socket + 1] = encodeTable[encodedByte2 | encodedByte0 << NIBBLE_BITS];
            encoded[socket + 2] = encodeTable[lowNibble << 2 | encodedByte3];
            encoded[socket + 3] = encodeTable[byte2 & 0x3f];
            i++;
            if(flag) {
                break;
            }
        }

        // i now counts the full groups consumed, so leftover input starts at i*3 and its
        // characters go at i*4.
        socket = i * 3;
        int socketStart = i * 4;
        // One leftover byte becomes two characters and two '=' pads: 0x4D alone gives 19 and (1 <<
        // 4) = 16, so "TQ==".
        if(remainder == BYTE_BITS) {
            byte0 = binaryData[socket];
            encodedByte1 = (byte)(byte0 & 3);
            if((byte0 & SIGN_BIT_MASK) == 0)
                encodedByte0 = (byte)(byte0 >> 2);
            else
                encodedByte0 = (byte)(byte0 >> 2 ^ 0xc0);
            encoded[socketStart] = encodeTable[encodedByte0];
            encoded[socketStart + 1] = encodeTable[encodedByte1 << NIBBLE_BITS];
            encoded[socketStart + 2] = PAD_BYTE;
            encoded[socketStart + 3] = PAD_BYTE;
        } else
        if(remainder == SHORT_BITS) {
            byte0 = binaryData[socket];
            byte1 = binaryData[socket + 1];
            lowNibble = (byte)(byte1 & 15);
            encodedByte0 = (byte)(byte0 & 3);
            if((byte0 & SIGN_BIT_MASK) == 0)
                encodedByte1 = (byte)(byte0 >> 2);
            else
                encodedByte1 = (byte)(byte0 >> 2 ^ 0xc0);
            if((byte1 & SIGN_BIT_MASK) == 0)
                encodedByte2 = (byte)(byte1 >> NIBBLE_BITS);
            else
                encodedByte2 = (byte)(byte1 >> NIBBLE_BITS ^ 0xf0);
            encoded[socketStart] = encodeTable[encodedByte1];
            encoded[socketStart + 1] = encodeTable[encodedByte2 | encodedByte0 << NIBBLE_BITS];
            encoded[socketStart + 2] = encodeTable[lowNibble << 2];
            encoded[socketStart + 3] = PAD_BYTE;
        }
        return encoded;
    }

    public static byte[] decode(byte base64Data[]) {
        boolean flag = Cryptographer.sentinelFlag;
        byte decodedData[] = null;
        // An empty input returns early, because the padding scan below would otherwise read index
        // -1.
        if(base64Data.length == 0)
            return new byte[0];
        // Only whole 4-character blocks are decoded, so characters past the last full block are
        // not read by the loop.
        int blockCount = base64Data.length / 4;
        int codeLength = base64Data.length;
        int start = 0;
        byte pad0 = 0;
        byte pad1 = 0;
        byte by0 = 0;
        byte by1 = 0;
        byte by2 = 0;
        byte by3 = 0;
        int temp = 0;
        // Trailing '=' characters are dropped from codeLength; input made only of padding decodes
        // to an empty array.
        while(base64Data[codeLength - 1] == PAD_BYTE) 
            if(--codeLength == 0)
                return new byte[0];
        // Each block turns 4 characters into 3 bytes, so the size is data characters minus one per
        // block: "TWE=" has codeLength 3 and blockCount 1, giving 2 bytes, and "TWFu" gives 4 - 1
        // = 3.
        decodedData = new byte[codeLength - blockCount];
        int idx = 0;
        while(idx < blockCount) {
            temp = idx * 4;
            pad0 = base64Data[temp + 2];
            pad1 = base64Data[temp + 3];
            by0 = decodeTable[base64Data[temp]];
            by1 = decodeTable[base64Data[temp + 1]];
            decodeBlock: {
                if(pad0 != PAD_BYTE && pad1 != PAD_BYTE) {
                    by2 = decodeTable[pad0];
                    by3 = decodeTable[pad1];
                    decodedData[start] = (byte)(by0 << 2 | by1 >> NIBBLE_BITS);
                    // by2 >> 2 & 0xf takes the upper four of by2's six bits to fill the low nibble
                    // of the second byte.
                    decodedData[start + 1] = (byte)((by1 & 0xf) << NIBBLE_BITS | by2 >> 2 & 0xf);
                    decodedData[start + 2] = (byte)(by2 << 6 | by3);
                    if(!flag)
                        break decodeBlock;
                }
                // '=' in the third position means the block encoded a single byte.
                if(pad0 == PAD_BYTE) {
                    decodedData[start] = (byte)(by0 << 2 | by1 >> NIBBLE_BITS);
                    if(!flag)
                        break decodeBlock;
                }
                // '=' only in the fourth position means the block encoded two bytes, so the third
                // character is still decoded.
                if(pad1 == PAD_BYTE) {
                    by2 = decodeTable[pad0];
                    decodedData[start] = (byte)(by0 << 2 | by1 >> NIBBLE_BITS);
                    decodedData[start + 1] = (byte)((by1 & 0xf) << NIBBLE_BITS | by2 >> 2 & 0xf);
                }
            }
            start += 3;
            idx++;
            if(flag)
                break;
        }

        return decodedData;
    }

    static  {
        // Every code starts invalid (-1), then A–Z map to 0–25, a–z to 26–51, 0–9 to 52–61, '+'
        // (43) to 62 and '/' (47) to 63; encodeTable below is filled as the exact inverse.
        for(int idx = 0; idx < 255; idx++)
            decodeTable[idx] = -1;

        for(int idx = 90; idx >= 65; idx--)
            decodeTable[idx] = (byte)(idx - 65);

        for(int idx = 122; idx >= 97; idx--)
            decodeTable[idx] = (byte)(idx - 97 + 26);

        for(int idx = 57; idx >= 48; idx--)
            decodeTable[idx] = (byte)(idx - 48 + 52);

        decodeTable[43] = 62;
        decodeTable[47] = 63;
        for(int idx = 0; idx <= 25; idx++)
            encodeTable[idx] = (byte)(65 + idx);

        int idx = 26;
        for(int temp = 0; idx <= 51; temp++) {
            encodeTable[idx] = (byte)(97 + temp);
            idx++;
        }

        idx = 52;
        for(int temp = 0; idx <= 61; temp++) {
            encodeTable[idx] = (byte)(48 + temp);
            idx++;
        }

        encodeTable[ENCODED_CHAR_COUNT - 2] = 43;
        encodeTable[ENCODED_CHAR_COUNT - 1] = 47;
    }
}
