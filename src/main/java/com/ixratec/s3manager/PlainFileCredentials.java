package com.ixratec.s3manager;

/**
 * Ключи из XML-файла без пароля (AppConfig.getCredentialsPath()), значения скрыты ObfuscatedStringDecoder.
 */
public class PlainFileCredentials extends EncryptedFileCredentials {

	public PlainFileCredentials() {
		// Keys are read once, at construction, from the credentials path in AppConfig.
		readKeys(readKeyFile(AppConfig.getCredentialsPath()), true);
	}
}
