/*
 * Encrypts and decrypts OpenPGP data with a password instead of a public key, leaving packet
 * writing and reading to PgpKeyUtils. Both encrypt methods funnel into write, which wraps the
 * password in a single BouncyCastle key-encryption method. Both decrypt methods funnel into
 * decrypt, which opens the first encrypted packet with the same password. File encryption records
 * the input's file name in the literal data; string encryption records the console name.
 */
package com.ixratec.s3manager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;
import org.bouncycastle.openpgp.operator.PGPKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBEDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBEKeyEncryptionMethodGenerator;

/**
 * Symmetric (password based) encryption of files and strings (as PBEFileProcessor of the BouncyCastle examples).
 */
public class PasswordEncryptor {

	public static void encryptFileWithPassword(String outFile, String inFile, char[] password, int algorithm,
			boolean armor, boolean integrity) throws IOException, PGPException {
		write(outFile, FileUtils.readFileToByteArray(new File(inFile)), FilenameUtils.getName(inFile), password,
				algorithm, armor, integrity);
	}

	public static void encryptStringWithPassword(String text, String outFile, char[] password, int algorithm,
			boolean armor, boolean integrity) throws IOException, PGPException {
		// Text is encoded as UTF-8, matching decryptFileToString, which decodes with the same
		// charset.
		write(outFile, text.getBytes("UTF-8"), PGPLiteralData.CONSOLE, password, algorithm, armor, integrity);
	}

	public static void decryptFileWithPassword(String inFile, String outFile, char[] password) throws IOException,
			PGPException {
		// The output file is created or truncated before decryption starts, so a failed decryption
		// still leaves a file behind.
		try (OutputStream out = new FileOutputStream(outFile)) {
			decrypt(inFile, out, password);
		}
	}

	public static String decryptFileToString(String inFile, char[] password) throws IOException, PGPException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		decrypt(inFile, out, password);
		return out.toString("UTF-8");
	}

	private static void write(String outFile, byte[] data, String name, char[] password, int algorithm, boolean armor,
			boolean integrity) throws IOException, PGPException {
		try (OutputStream out = new FileOutputStream(outFile)) {
			// The "BC" provider must already be registered with the JCA, or the generator cannot
			// be used.
			PgpKeyUtils.encrypt(out, data, name, algorithm, armor, integrity, Collections
					.<PGPKeyEncryptionMethodGenerator> singletonList(new JcePBEKeyEncryptionMethodGenerator(password)
							.setProvider("BC")));
		}
	}

	private static void decrypt(String inFile, OutputStream out, char[] password) throws IOException, PGPException {
		try (InputStream in = new FileInputStream(inFile)) {
			// Assumes the first entry of the encrypted data list is password-based; data encrypted
			// to a public key fails this cast with ClassCastException.
			PGPPBEEncryptedData encrypted = (PGPPBEEncryptedData) PgpKeyUtils.readEncryptedDataList(in).get(0);
			InputStream clear = encrypted.getDataStream(new JcePBEDataDecryptorFactoryBuilder(
					new JcaPGPDigestCalculatorProviderBuilder().setProvider("BC").build()).setProvider("BC").build(password));
			PgpKeyUtils.readLiteralData(encrypted, clear, out);
		}
	}
}
