/*
 * Encrypts by XOR-ing the string's bytes with bytes of the SHA-512 hex string of the key, then
 * Base64-encoding the result. Decryption Base64-decodes and applies the same XOR, which undoes it
 * because x ^ k ^ k equals x.
 */
package com.ixratec.s3manager;

import org.apache.commons.codec.binary.Base64;

public class XorStringCipher implements StringCipher {

    @Override
    public String encrypt(String key, String str) {
        byte[] stringBytes = xorWithKey(key, str.getBytes());
        return new String(Base64.encodeBase64(stringBytes));
    }

    @Override
    public String decrypt(String key, String encStr) {
        byte[] stringBytes = Base64.decodeBase64(encStr.getBytes());
        return new String(xorWithKey(key, stringBytes));
    }
    
    /**
     * Modifies the given array in place and returns that same array. Both directions use the
     * platform default charset for the string bytes.
     */
    private byte[] xorWithKey(String key, byte[] stringBytes) {
        String hashKey = ""; 
        try {
            hashKey = HashUtils.sha512Hex(key);
        } catch (CodedException e) {
            e.printStackTrace();
        }
        byte[] keyBytes = hashKey.getBytes();
        for (int i = 0, j = 0; i < stringBytes.length; i ++, j ++) {
            stringBytes[i] = (byte) (stringBytes[i] ^ keyBytes[j]);
            j = j >= keyBytes.length -1  ? 0 : j;
        }
        return stringBytes;
    }

}
