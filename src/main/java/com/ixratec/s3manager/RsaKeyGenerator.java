/*
 * Generates a 2048-bit RSA key pair through the BC provider and wraps it as an OpenPGP secret key,
 * self-certified for one identity and locked by the passphrase. The secret and public halves are
 * written as two armored files. writePublicKey also works alone for any public key, armored or
 * binary.
 */
package com.ixratec.s3manager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Date;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

/**
 * RSA key pair for a user, written as armored secret and public key files (as RSAKeyPairGenerator of the
 * BouncyCastle examples).
 */
public class RsaKeyGenerator {
	private static final int KEY_SIZE = 2048;

	public static void generate(String secretKeyFile, String publicKeyFile, char[] password, String identity)
			throws IOException, PGPException, NoSuchAlgorithmException, NoSuchProviderException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
		generator.initialize(KEY_SIZE);
		// RSA_GENERAL marks the key as usable for both signing and encryption, and the creation
		// time is the current time.
		PGPKeyPair keyPair = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
		// SHA-1 serves both as the secret-key checksum and as the digest of the
		// self-certification; CAST5 encrypts the key material under the passphrase.
		PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
		PGPSecretKey secretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, keyPair, identity, sha1, null,
				null, new JcaPGPContentSignerBuilder(keyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA1),
				new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.CAST5, sha1).setProvider("BC").build(password));
		// Closing in reverse order writes the armor trailer before the file closes.
		try (OutputStream out = new FileOutputStream(secretKeyFile); OutputStream aOut = new ArmoredOutputStream(out)) {
			secretKey.encode(aOut);
		}
		writePublicKey(new FileOutputStream(publicKeyFile), secretKey.getPublicKey(), true);
	}

	public static void writePublicKey(OutputStream out, PGPPublicKey key, boolean armor) throws IOException {
		// out is also closed in the finally block, so the caller's stream ends up closed even when
		// encoding fails.
		try (OutputStream target = armor ? new ArmoredOutputStream(out) : out) {
			key.encode(target);
		} finally {
			out.close();
		}
	}
}
