/*
 * Adds a direct-key signature with a name/value notation to the master key of a public key ring,
 * and checks it later. signPublicKey takes the signer's secret key from PgpKeyUtils and writes the
 * updated ring as an armored file. verifyPublicKey reads both rings and rehashes the key packet
 * itself.
 */
package com.ixratec.s3manager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SignatureException;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

/**
 * Direct-key signatures with a notation on public keys (as DirectKeySignature of the BouncyCastle examples).
 */
public class PgpPublicKeySigner {

	public static void signPublicKey(String secretKeyFile, String password, String publicKeyFile, String signedKeyFile,
			String notationName, String notationValue) throws IOException, PGPException, SignatureException {
		PGPSecretKey secretKey = PgpKeyUtils.readSecretKey(secretKeyFile);
		PGPPublicKeyRing ring = readRing(publicKeyFile);
		PGPPublicKey key = ring.getPublicKey();
		// The digest is fixed to SHA-512, while the signing algorithm follows the signer's key.
		PGPSignatureGenerator sigGen = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(secretKey.getPublicKey()
				.getAlgorithm(), PGPUtil.SHA512).setProvider("BC"));
		sigGen.init(PGPSignature.DIRECT_KEY, PgpKeyUtils.extractPrivateKey(secretKey, password.toCharArray()));
		PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
		// The notation is critical, human-readable and placed in the hashed area, so the signature
		// covers it.
		spGen.setNotationData(true, true, notationName, notationValue);
		sigGen.setHashedSubpackets(spGen.generate());
		// addCertification returns a new key object with the signature attached; insertPublicKey
		// then swaps it into the ring in place of the old master key.
		PGPPublicKey signed = PGPPublicKey.addCertification(key, sigGen.generateCertification(key));
		// Resources close in reverse order, so the armor trailer is written before the file is
		// closed.
		try (OutputStream out = new FileOutputStream(signedKeyFile); OutputStream aOut = new ArmoredOutputStream(out)) {
			PGPPublicKeyRing.insertPublicKey(ring, signed).encode(aOut);
		}
	}

	/** True when a direct-key signature of the signer's key on the signed key verifies. */
	public static boolean verifyPublicKey(String signedKeyFile, String signerKeyFile) throws IOException, PGPException,
			SignatureException {
		PGPPublicKey key = readRing(signedKeyFile).getPublicKey();
		PGPPublicKey signer = readRing(signerKeyFile).getPublicKey();
		for (Iterator<?> it = key.getSignaturesOfType(PGPSignature.DIRECT_KEY); it.hasNext();) {
			PGPSignature sig = (PGPSignature) it.next();
			// Only signatures issued by the signer's master key ID are tried; the first one that
			// verifies ends the search, and if none does the result is false.
			if (sig.getKeyID() == signer.getKeyID()) {
				sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"), signer);
				// a direct-key signature covers the signed key packet (RFC 4880 section 5.2.4)
				byte[] keyBytes = key.getPublicKeyPacket().getEncodedContents();
				// The hashed prefix is 0x99 followed by the two-byte big-endian length, so 269
				// content bytes give 0x99, 0x01, 0x0D.
				sig.update(new byte[] {(byte) 0x99, (byte) (keyBytes.length >> 8), (byte) keyBytes.length});
				sig.update(keyBytes);
				if (sig.verify()) {
					return true;
				}
			}
		}
		return false;
	}

	private static PGPPublicKeyRing readRing(String fileName) throws IOException {
		try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(fileName))) {
			return new PGPPublicKeyRing(in, new BcKeyFingerprintCalculator());
		}
	}
}
