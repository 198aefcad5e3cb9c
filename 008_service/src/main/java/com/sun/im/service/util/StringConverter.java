package com.sun.im.service.util;

import java.io.UnsupportedEncodingException;

/**
 * Hides a password in the client's properties file. This is an obfuscation, not encryption:
 * the UTF-8 bytes are mixed with the key and written as hex digits, so the result is plain
 * ASCII. decode(encode(s, key), key) gives s back.
 */
public class StringConverter {

    public static String encode(String s, int key) {
        if (s == null) return null;
        byte[] b;
        try {
            b = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            b = s.getBytes();
        }
        StringBuffer ret = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Each byte is XORed with key + 7 * i, and the low 8 bits are kept. With key 3, byte
            // 0x41 at index 1 gives 0x41 ^ 0x0A = 0x4B, written "4b".
            int v = (b[i] ^ (key + i * 7)) & 0xff;
            // Pads to two hex digits so decode can split the text into pairs.
            if (v < 16) ret.append('0');
            ret.append(Integer.toHexString(v));
        }
        return ret.toString();
    }

    /**
     * Text that is not the output of encode (odd length or not hex) is returned as it is.
     */
    public static String decode(String s, int key) {
        if (s == null || s.length() % 2 != 0) return s;
        byte[] b = new byte[s.length() / 2];
        try {
            for (int i = 0; i < b.length; i++) {
                int v = Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
                // This is the same XOR as encode. XOR undoes itself, so the original byte comes
                // back.
                b[i] = (byte) (v ^ (key + i * 7));
            }
            return new String(b, "UTF-8");
        } catch (NumberFormatException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            return new String(b);
        }
    }
}
