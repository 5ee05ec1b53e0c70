/*
 * sign reads the file, signs its canonical form with the first signing key, and writes header,
 * text and signature into one armor stream. verify collects the clear text from the armor,
 * rebuilds the same canonical bytes through splitLines and canonical, and checks the first
 * signature against a public key ring. Both close the streams they are given.
 */
package com.ixratec.s3manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SignatureException;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

/**
 * Clear-signed text (RFC 4880 section 7, as ClearSignedFileProcessor of the BouncyCastle examples). The signature
 * covers the lines without trailing spaces, joined by CRLF, without the last line end.
 */
public class PgpTextSigner {
	/**
	 * ISO-8859-1 maps each byte value to one char and back, so any content reaches the signature
	 * unchanged.
	 */
	private static final String CHARSET = "ISO-8859-1"; // byte for byte

	public static void sign(String fileName, InputStream keyIn, OutputStream out, char[] password, String digestName)
			throws IOException, PGPException, SignatureException {
		// Only the exact name "SHA512" selects SHA-512; any other value, including null, falls
		// back to SHA-256.
		int digest = "SHA512".equals(digestName) ? PGPUtil.SHA512 : PGPUtil.SHA256;
		try {
			String[] lines = splitLines(FileUtils.readFileToString(new File(fileName), CHARSET));
			PGPSecretKey secretKey = PgpKeyUtils.readSecretKey(keyIn);
			PGPSignatureGenerator sigGen = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(secretKey
					.getPublicKey().getAlgorithm(), digest).setProvider("BC"));
			sigGen.init(PGPSignature.CANONICAL_TEXT_DOCUMENT, PgpKeyUtils.extractPrivateKey(secretKey, password));
			// When the key has a user ID, the first one is added as a non-critical signer-user-ID
			// hashed subpacket.
			Iterator<?> userIds = secretKey.getPublicKey().getUserIDs();
			if (userIds.hasNext()) {
				PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
				spGen.setSignerUserID(false, (String) userIds.next());
				sigGen.setHashedSubpackets(spGen.generate());
			}
			ArmoredOutputStream aOut = new ArmoredOutputStream(out);
			aOut.beginClearText(digest);
			for (int i = 0; i < lines.length; i++) {
				// Every line, the last included, is written with a bare LF, and the signature does
				// not cover that final line end.
				aOut.write((lines[i] + "\n").getBytes(CHARSET));
			}
			sigGen.update(canonical(lines));
			aOut.endClearText();
			sigGen.generate().encode(new BCPGOutputStream(aOut));
			aOut.close();
		} finally {
			keyIn.close();
			out.close();
		}
	}

	/** Returns the signed text, or null when the signature does not verify with the given public key. */
	public static InputStream verify(InputStream in, InputStream keyIn) throws IOException, PGPException,
			SignatureException {
		try {
			ArmoredInputStream aIn = new ArmoredInputStream(in);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			int ch;
			// Bytes are collected only while the armor reports clear text, so reading stops at the
			// signature block, which the factory below parses from the same stream.
			while ((ch = aIn.read()) >= 0 && aIn.isClearText()) {
				text.write(ch);
			}
			String clear = text.toString(CHARSET);
			// the line end before the signature belongs to the armor
			String[] lines = splitLines(clear);
			PGPSignatureList signatures = (PGPSignatureList) new PGPObjectFactory(aIn).nextObject();
			// Only the first signature is checked; if its key ID is missing from the key ring,
			// null is returned instead of an exception.
			PGPSignature signature = signatures.get(0);
			PGPPublicKey key = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(keyIn)).getPublicKey(signature
					.getKeyID());
			if (key == null) {
				return null;
			}
			signature.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"), key);
			signature.update(canonical(lines));
			return signature.verify() ? new ByteArrayInputStream(text.toByteArray()) : null;
		} finally {
			in.close();
			keyIn.close();
		}
	}

	private static String[] splitLines(String text) {
		if (text.endsWith("\n")) {
			text = text.substring(0, text.length() - 1);
		}
		// A limit of -1 keeps trailing empty strings: "x\n\n" becomes "x\n", then ["x", ""], which
		// canonical turns into "x\r\n".
		return text.split("\r?\n", -1);
	}

	private static byte[] canonical(String[] lines) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			// Trailing spaces, tabs and CR are stripped, so a lone CR left on the last line by a
			// final CRLF does not enter the hash.
			sb.append(i > 0 ? "\r\n" : "").append(lines[i].replaceAll("[ \t\r]+$", ""));
		}
		return sb.toString().getBytes(CHARSET);
	}
}
