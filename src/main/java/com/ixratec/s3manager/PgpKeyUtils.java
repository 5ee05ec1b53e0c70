/*
 * Holds the key lookup and message framing shared by the encryptor and the signers. Key files go
 * through PGPUtil.getDecoderStream, so armored and binary files both work, and the first key with
 * the needed capability wins. encrypt nests literal data inside ZIP compression inside encryption
 * and optional armor. readEncryptedDataList and readLiteralData peel the same layers back off in
 * reverse order when decrypting.
 */
package com.ixratec.s3manager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.PGPKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;

/**
 * Key reading and the OpenPGP message framing shared by the PGP helpers (as PGPExampleUtil and
 * KeyBasedFileProcessor/PBEFileProcessor of the BouncyCastle examples). Provider "BC" is registered by PgpManager.
 */
public class PgpKeyUtils {

	/** Reads the first signing secret key of an armored or binary key file. */
	public static PGPSecretKey readSecretKey(String fileName) throws IOException, PGPException {
		// The key file is closed here, while the stream overload leaves closing to its caller.
		try (InputStream in = new FileInputStream(fileName)) {
			return readSecretKey(in);
		}
	}

	static PGPSecretKey readSecretKey(InputStream in) throws IOException, PGPException {
		PGPSecretKeyRingCollection rings = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(in));
		// Scans rings and keys in file order and returns the first signing-capable key, master key
		// or subkey; finding none ends in the PGPException below.
		for (Iterator<?> it = rings.getKeyRings(); it.hasNext();) {
			for (Iterator<?> keys = ((PGPSecretKeyRing) it.next()).getSecretKeys(); keys.hasNext();) {
				PGPSecretKey key = (PGPSecretKey) keys.next();
				if (key.isSigningKey()) {
					return key;
				}
			}
		}
		throw new PGPException("Can't find signing key in key ring");
	}

	public static PGPPublicKey extractPublicKey(PGPSecretKey secretKey) {
		return secretKey.getPublicKey();
	}

	/** Reads the first encryption key of an armored or binary public key file. */
	static PGPPublicKey readPublicKey(InputStream in) throws IOException, PGPException {
		// Unlike readSecretKey, this closes the caller's stream in the finally block, whether a
		// key is found or not.
		try {
			PGPPublicKeyRingCollection rings = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(in));
			for (Iterator<?> it = rings.getKeyRings(); it.hasNext();) {
				for (Iterator<?> keys = ((PGPPublicKeyRing) it.next()).getPublicKeys(); keys.hasNext();) {
					PGPPublicKey key = (PGPPublicKey) keys.next();
					if (key.isEncryptionKey()) {
						return key;
					}
				}
			}
		} finally {
			in.close();
		}
		throw new PGPException("Can't find encryption key in key ring");
	}

	static PGPPrivateKey extractPrivateKey(PGPSecretKey secretKey, char[] password) throws PGPException {
		return secretKey.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(password));
	}

	/** Writes data as a compressed literal packet, encrypted for the given methods (keys or a password). */
	static void encrypt(OutputStream out, byte[] data, String name, int algorithm, boolean armor, boolean integrity,
			List<PGPKeyEncryptionMethodGenerator> methods) throws IOException, PGPException {
		// With armor on, target wraps out and is closed at the end to write the armor trailer;
		// without armor, out is written directly and left open for the caller.
		OutputStream target = armor ? new ArmoredOutputStream(out) : out;
		PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(new JcePGPDataEncryptorBuilder(algorithm)
				.setWithIntegrityPacket(integrity).setSecureRandom(new SecureRandom()).setProvider("BC"));
		for (PGPKeyEncryptionMethodGenerator method : methods) {
			encGen.addMethod(method);
		}
		// The 65536-byte buffer lets the encrypted packet be written in pieces without knowing its
		// total length up front.
		OutputStream encOut = encGen.open(target, new byte[1 << 16]);
		PGPCompressedDataGenerator comGen = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
		// The literal packet records the given name, the data length and the current time as its
		// date.
		OutputStream litOut = new PGPLiteralDataGenerator().open(comGen.open(encOut), PGPLiteralData.BINARY, name,
				data.length, new Date());
		litOut.write(data);
		// Streams are closed innermost first, so each layer finishes its packet before the
		// enclosing layer writes its end; closing encOut also writes the integrity packet when one
		// was requested.
		litOut.close();
		comGen.close();
		encOut.close();
		if (armor) {
			target.close();
		}
	}

	static PGPEncryptedDataList readEncryptedDataList(InputStream in) throws IOException {
		PGPObjectFactory factory = new PGPObjectFactory(PGPUtil.getDecoderStream(in));
		Object o = factory.nextObject();
		// the first object might be a PGP marker packet
		return (PGPEncryptedDataList) (o instanceof PGPEncryptedDataList ? o : factory.nextObject());
	}

	/** Copies the literal data of a decrypted stream to out and checks the integrity packet. */
	static void readLiteralData(PGPEncryptedData encrypted, InputStream clear, OutputStream out) throws IOException,
			PGPException {
		// Handles at most one compression layer, and also accepts a literal packet directly inside
		// the encryption.
		Object message = new PGPObjectFactory(clear).nextObject();
		if (message instanceof PGPCompressedData) {
			message = new PGPObjectFactory(((PGPCompressedData) message).getDataStream()).nextObject();
		}
		if (!(message instanceof PGPLiteralData)) {
			throw new PGPException("Message is not a simple encrypted file");
		}
		IOUtils.copy(((PGPLiteralData) message).getInputStream(), out);
		// verify only gives a result once the literal data has been read to its end, so the check
		// follows the copy, and out already holds the data when it fails.
		if (encrypted.isIntegrityProtected() && !encrypted.verify()) {
			throw new PGPException("Message failed integrity check");
		}
	}
}
