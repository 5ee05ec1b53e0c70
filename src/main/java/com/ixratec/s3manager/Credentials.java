package com.ixratec.s3manager;

/**
 * Ключи доступа к Amazon, корзина по умолчанию и пароль файла configBin.
 */
public interface Credentials {

	String getAccessKey();

	String getSecretKey();

	String getBucket();

	/**
	 * Returns the password of the configBin file, not an Amazon key.
	 */
	String getHashFileKey();
}
