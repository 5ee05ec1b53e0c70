/*
 * Loads Amazon keys from a password-protected file. The constructor resolves and reads the file,
 * decrypts its text with XorStringCipher and parses the resulting XML into four fields.
 * readKeyFile and readKeys are protected, so subclasses using the no-argument constructor can
 * reuse the same path resolution and parsing, with an option to decode each value. Each failure
 * surfaces as CodedRuntimeException.
 */
package com.ixratec.s3manager;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Ключи из XML-файла, зашифрованного паролем (XorStringCipher):
 * &lt;keys&gt;&lt;accessKey/&gt;&lt;secretKey/&gt;&lt;bucket/&gt;&lt;hashFileKey/&gt;&lt;/keys&gt;.
 * При ошибке бросает CodedRuntimeException (коды 15-18).
 */
public class EncryptedFileCredentials implements Credentials {

	private String accessKey;
	private String secretKey;
	private String bucket;
	private String hashFileKey;

	public EncryptedFileCredentials(String keyPath, String password) {
		if (password == null)
			throw new CodedRuntimeException("No password for the key file", ErrorCode.CANT_LOAD_CREDENTIALS);
		readKeys(new XorStringCipher().decrypt(password, readKeyFile(keyPath)), false);
	}

	/**
	 * Leaves all fields null; a subclass must call readKeys itself.
	 */
	protected EncryptedFileCredentials() {
	}

	protected static String readKeyFile(String keyPath) {
		if (StringUtils.isBlank(keyPath))
			throw new CodedRuntimeException("Key file path is empty", ErrorCode.CANT_RESOLVE_PATH_NAME);
		File file = new File(keyPath);
		// A relative path that does not exist from the working directory is retried relative to
		// the jar location; absolute paths are never rewritten.
		if (!file.exists() && !file.isAbsolute()) {
			String path = FileUtilities.getJarRelatedPath(keyPath);
			if (path == null)
				throw new CodedRuntimeException("Can't resolve " + keyPath, ErrorCode.CANT_RESOLVE_PATH_NAME);
			file = new File(path);
		}
		if (!file.exists())
			throw new CodedRuntimeException("Key file not found: " + keyPath, ErrorCode.CREDENTIAL_FILE_NOT_FOUND);
		try {
			// Trimmed so leading and trailing whitespace in the file does not enter the
			// decryption.
			return FileUtils.readFileToString(file, "UTF-8").trim();
		} catch (IOException e) {
			throw new CodedRuntimeException("Can't read key file " + keyPath, ErrorCode.CANT_LOAD_CREDENTIALS, e);
		}
	}

	/** obfuscated: each value is decoded with ObfuscatedStringDecoder */
	protected void readKeys(String xml, boolean obfuscated) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
			accessKey = value(doc, "accessKey", obfuscated);
			secretKey = value(doc, "secretKey", obfuscated);
			bucket = value(doc, "bucket", obfuscated);
			hashFileKey = value(doc, "hashFileKey", obfuscated);
		} catch (Exception e) {
			throw new CodedRuntimeException("Can't parse keys", ErrorCode.CANT_PARSE_XML_KEYS, e);
		}
		// bucket and hashFileKey may be absent and stay null, but both access keys are required.
		if (accessKey == null || secretKey == null)
			throw new CodedRuntimeException("No access keys in key file", ErrorCode.CANT_PARSE_XML_KEYS);
	}

	private static String value(Document doc, String name, boolean obfuscated) throws CodedException {
		NodeList nodes = doc.getElementsByTagName(name);
		// A missing element yields null; if the tag occurs more than once, only the first is read.
		if (nodes.getLength() == 0)
			return null;
		String text = nodes.item(0).getTextContent().trim();
		return obfuscated ? new ObfuscatedStringDecoder().decodeObfuscatedString(text) : text;
	}

	@Override
	public String getAccessKey() {
		return accessKey;
	}

	@Override
	public String getSecretKey() {
		return secretKey;
	}

	@Override
	public String getBucket() {
		return bucket;
	}

	@Override
	public String getHashFileKey() {
		return hashFileKey;
	}
}
