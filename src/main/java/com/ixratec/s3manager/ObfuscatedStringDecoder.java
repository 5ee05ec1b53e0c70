package com.ixratec.s3manager;

import org.bouncycastle.util.encoders.Base64;

public class ObfuscatedStringDecoder {

    public String decodeObfuscatedString(String base64) throws CodedException {
        byte[] xored = Base64.decode(base64);
        String key = "Example Company Ltd. All rights reserved.";
        for (int i = 0; i < 20; i++){
            key = HashUtils.sha512Hex(key); // key is hashed repeatedly before use
        }
        char[] keyChars = key.toCharArray();
        int j, l = xored.length;
        // Byte j is XORed with key char j, so a decoded input longer than the key throws
        // ArrayIndexOutOfBoundsException.
        for (j = 0; j < l; j++) {
          xored[j] ^= keyChars[j]; // each byte is xored with the key char at the same position
        }
        // The bytes are turned into text with the platform default charset.
        return new String(xored);
    }

}
