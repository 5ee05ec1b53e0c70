/*
 * Encrypts strings or whole files for one or more OpenPGP public keys and decrypts such messages
 * with a secret key ring file and a passphrase. Every encryption path ends in the private encrypt,
 * which turns each public key stream into a key-encryption method and leaves the packet framing to
 * PgpKeyUtils.encrypt. Every decryption path ends in decryptStreamWithPrivateKey. Strings are
 * UTF-8 on both sides, so the string methods pair with each other.
 */
package com.ixratec.s3manager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.PGPKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

/**
 * Encryption to public keys and decryption with a secret key (as KeyBasedFileProcessor of the BouncyCastle examples).
 */
public class PgpEncryptor {

	/**
	 * Decrypts into memory and decodes as UTF-8; the input file is closed even when decryption
	 * fails.
	 */
	public static String decryptStringWithPrivateKey(String encryptedFile, String secretKeyFile, char[] password)
			throws IOException, PGPException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(encryptedFile)) {
			decryptStreamWithPrivateKey(in, out, secretKeyFile, password);
		}
		return out.toString("UTF-8");
	}

	/**
	 * The output file is created before decrypting, so a wrong key or passphrase can leave it
	 * empty or partly written.
	 */
	public static void decryptFile(String encryptedFile, String secretKeyFile, char[] password, String outFile)
			throws IOException, PGPException {
		try (InputStream in = new FileInputStream(encryptedFile); OutputStream out = new FileOutputStream(outFile)) {
			decryptStreamWithPrivateKey(in, out, secretKeyFile, password);
		}
	}

	/**
	 * Decrypts with the first encrypted-data entry whose key ID has a matching secret key in the
	 * ring file; later entries are not tried, and a wrong passphrase fails in extractPrivateKey.
	 */
	public static void decryptStreamWithPrivateKey(InputStream in, OutputStream out, String secretKeyFile, char[] password)
			throws IOException, PGPException {
		PGPSecretKeyRingCollection secretKeys;
		try (InputStream keyIn = new FileInputStream(secretKeyFile)) {
			secretKeys = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(keyIn));
		}
		for (Iterator<?> it = PgpKeyUtils.readEncryptedDataList(in).getEncryptedDataObjects(); it.hasNext();) {
			PGPPublicKeyEncryptedData encrypted = (PGPPublicKeyEncryptedData) it.next();
			PGPSecretKey secretKey = secretKeys.getSecretKey(encrypted.getKeyID());
			if (secretKey != null) {
				PGPPrivateKey key = PgpKeyUtils.extractPrivateKey(secretKey, password);
				InputStream clear = encrypted.getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder().setProvider("BC")
						.build(key));
				PgpKeyUtils.readLiteralData(encrypted, clear, out);
				return;
			}
		}
		// Reached when no entry matches a key in the ring, including a message with no entries at
		// all.
		throw new PGPException("Secret key for message not found");
	}

	public static void encryptStringWithPublicKeys(String outFile, String text, List<String> publicKeys, boolean armor,
			boolean integrity) throws IOException, NoSuchProviderException {
		try (OutputStream out = new FileOutputStream(outFile)) {
			encryptStringToStream(out, text, publicKeys, armor, integrity);
		}
	}

	public static void encryptStringToStream(OutputStream out, String text, List<String> publicKeys, boolean armor,
			boolean integrity) throws IOException, NoSuchProviderException {
		// PgpKeyUtils.readPublicKey closes each opened stream after reading its key.
		encryptStringToStreamWithInputKeys(out, text, open(publicKeys), armor, integrity);
	}

	public static void encryptStringToStreamWithInputKeys(OutputStream out, String text, List<InputStream> publicKeys,
			boolean armor, boolean integrity) throws IOException, NoSuchProviderException {
		// Strings carry the library's CONSOLE name in the literal packet instead of a file name.
		encrypt(out, text.getBytes("UTF-8"), PGPLiteralData.CONSOLE, publicKeys, armor, integrity);
	}

	public static void encryptFileWithPublicKeys(String outFile, String inFile, List<String> publicKeys, boolean armor,
			boolean integrity) throws IOException, NoSuchProviderException {
		try (OutputStream out = new FileOutputStream(outFile)) {
			// The whole file is held in memory and only its base name is stored, so
			// "dir/report.txt" is recorded as "report.txt".
			encrypt(out, FileUtils.readFileToByteArray(new File(inFile)), FilenameUtils.getName(inFile), open(publicKeys),
					armor, integrity);
		}
	}

	private static List<InputStream> open(List<String> files) throws IOException {
		List<InputStream> streams = new ArrayList<InputStream>();
		for (String file : files) {
			streams.add(new FileInputStream(file));
		}
		return streams;
	}

	/**
	 * One method per public key wraps the session key for each recipient, so any of their secret
	 * keys can decrypt the single CAST5-encrypted body. PGPException is rethrown as IOException,
	 * which the callers declare.
	 */
	private static void encrypt(OutputStream out, byte[] data, String name, List<InputStream> publicKeys, boolean armor,
			boolean integrity) throws IOException {
		try {
			List<PGPKeyEncryptionMethodGenerator> methods = new ArrayList<PGPKeyEncryptionMethodGenerator>();
			for (InputStream keyIn : publicKeys) {
				methods.add(new JcePublicKeyKeyEncryptionMethodGenerator(PgpKeyUtils.readPublicKey(keyIn)).setProvider("BC"));
			}
			PgpKeyUtils.encrypt(out, data, name, PGPEncryptedData.CAST5, armor, integrity, methods);
		} catch (PGPException e) {
			throw new IOException("Error on encryption with public keys", e);
		}
	}
}
