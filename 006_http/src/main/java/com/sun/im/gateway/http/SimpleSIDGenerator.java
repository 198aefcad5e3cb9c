package com.sun.im.gateway.http;

import java.security.SecureRandom;

/**
 * Random session ids: 16 random bytes in hex (never a '#', which cluster sids use).
 */
public class SimpleSIDGenerator implements SIDGenerator {

    /**
     * One SecureRandom per generator, reused for every session id.
     */
    private SecureRandom random = new SecureRandom();

    public SimpleSIDGenerator() {
    }

    public String generateSID() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // OR-ing 0x100 keeps a leading zero: 0x05 becomes "105", then "05", so every sid is
            // exactly 32 characters.
            sb.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
        }
        return sb.toString();
    }
}
