/*
 * Contract for turning a string into an encrypted string and back again under a key string.
 */
package com.ixratec.s3manager;

public interface StringCipher {
    String encrypt(String key, String str);
    String decrypt(String key, String encStr);
    
}
