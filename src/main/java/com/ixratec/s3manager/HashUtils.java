package com.ixratec.s3manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Utility class for creating md5, sha-1, sha-256 and sha-512 hashes of a file, a string or an array of bytes,
 * as well as for writing and reading such hashes into files
 *
 */
public final class HashUtils {

	static final String UPPER_HEX_CHARS = "0123456789ABCDEF";
	static final String LOWER_HEX_CHARS = "0123456789abcdef";
	static final String SHA1_NAME = "SHA-1";
	static final String SHA256_NAME = "SHA-256";
	static final String SHA512_NAME = "SHA-512";
	static final String MD5_NAME = "MD5";

	private HashUtils() {
		// prevent instantiation
	}

	/**
	 * Get md5 hash for the file, encoded as Base64 String
	 */
	public static String md5Base64(File file) throws CodedException {
		// MD5 gives 16 bytes, which Base64 encodes as 24 characters including padding.
		byte[] raw = md5File(file);
		Base64 base = new Base64();
		byte[] encoded = base.encode(raw);
		return new String(encoded);
	}

	/**
	 * Get md5 hash for the file, encoded as hex string (all uppercase)
	 */
	public static String md5Hex(File file) throws CodedException {
		// The 16 MD5 bytes become 32 uppercase hex characters.
		byte[] raw = md5File(file);
		return toHexUpper(raw);
	}

	/**
	 * Get sha512 hash for the file, encoded as Base64 String
	 */
	public static String sha512Base64(File file) throws CodedException {
		return new String(new Base64().encode(sha512File(file)));
	}

	/**
	 * Get sha512 hash for the file, encoded as hex string (all uppercase)
	 */
	public static String sha512Hex(File file) throws CodedException {
		byte[] raw = sha512File(file);
		return toHexUpper(raw);
	}

	/**
	 * Get sha512 hash for the string, encoded as hex string (all lowercase)
	 */
	public static String sha512Hex(String objectName) throws CodedException {
		// Unlike the file variants, this returns lowercase hex, so comparisons against the
		// uppercase results must ignore case.
		byte[] raw = digestText(objectName, SHA512_NAME);
		return toHexLower(raw);
	}

	public static byte[] sha512Bytes(String objectName) throws CodedException {
		return digestText(objectName, SHA512_NAME);
	}

	/**
	 * Write raw bytes as hex string (all uppercase)
	 */
	public static String toHexUpper(byte[] raw) {
		// Masking before the shift keeps negative bytes from sign-extending. For b = -89 (0xA7),
		// (b & 0xF0) >> 4 is 10, giving 'A', and b & 0x0F is 7, so the pair is "A7".
		StringBuilder hex = new StringBuilder(2 * raw.length);
		for (byte b : raw)
			hex.append(UPPER_HEX_CHARS.charAt((b & 0xF0) >> 4)).append(
					UPPER_HEX_CHARS.charAt((b & 0x0F)));
		return hex.toString();
	}

	public static byte[] hexToBytes(String hex) {
		int len = hex.length();
		byte[] data = new byte[len / 2];
		// Reads two characters per byte, high nibble first, in either case, so "a7" gives (byte)
		// 0xA7. Input length must be even, or charAt(i + 1) runs past the end.
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
					+ Character.digit(hex.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Write raw bytes as hex string (all lowercase)
	 */
	private static String toHexLower(byte[] raw) {
		StringBuilder hex = new StringBuilder(2 * raw.length);
		for (byte b : raw)
			hex.append(LOWER_HEX_CHARS.charAt((b & 0xF0) >> 4)).append(
					LOWER_HEX_CHARS.charAt((b & 0x0F)));
		return hex.toString();
	}

	/**
	 * Calculate sha-256 hash of the string and return it is uppercase hex string
	 */
	public static String sha256Hex(String text) throws CodedException {
		return toHexUpper(digestText(text, SHA256_NAME));
	}

	/**
	 * Calculate a hash for a string, using the specified algorithm
	 * 
	 * @return hashsum bytes
	 */
	private static byte[] digestText(String text, String algoName) throws CodedException {
		return digest(text.getBytes(), algoName);
	}

	private static byte[] digest(byte[] data, String algoName) throws CodedException {
		MessageDigest digest = null;
		try {
			// A missing algorithm is reported as a CodedException carrying
			// ERROR_HASHSUM_CALCULATION.
			digest = MessageDigest.getInstance(algoName);
		} catch (NoSuchAlgorithmException e) {
			throw new CodedException("Can't calculate string hash", ErrorCode.ERROR_HASHSUM_CALCULATION, e);
		}
		return digest.digest(data);
	}

	/**
	 * Calculate sha-1 hash of the string and return it is uppercase hex string
	 */
	public static String sha1Hex(String text) throws CodedException {
		return toHexUpper(digestText(text, SHA1_NAME));
	}

	/**
	 * Calculate sha-1 hash of the bytes and return it is uppercase hex string
	 */
	public static String sha1Hex(byte[] data) throws CodedException {
		return toHexUpper(digest(data, SHA1_NAME));
	}

	/**
	 * Get sha512 hash for the file
	 */
	private static byte[] sha512File(File file) throws CodedException {
		InputStream in = null;
		byte[] buffer = new byte[1024];
		MessageDigest complete = null;

		try {
			in = new FileInputStream(file);
			complete = MessageDigest.getInstance(SHA512_NAME);
			int numRead;

			// Streams the file in 1 KB chunks so it is never held in memory whole. read returns -1
			// at end of file, and an empty file yields the digest of no input.
			do {
				numRead = in.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);

			byte[] raw = complete.digest();
			return raw;
		} catch (Exception e) {
			throw new CodedException("Can't calculate file hash", e);
		} finally {
			// closeQuietly also runs when opening the file failed and in is still null.
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Get md5 hash for the file
	 */
	private static byte[] md5File(File file) throws CodedException {
		InputStream in = null;
		byte[] buffer = new byte[1024];
		MessageDigest complete = null;

		try {
			in = new FileInputStream(file);
			complete = MessageDigest.getInstance(MD5_NAME);
			int numRead;

			// Same chunked read as sha512File; any I/O or algorithm failure is wrapped below.
			do {
				numRead = in.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);

			byte[] raw = complete.digest();
			return raw;
		} catch (Exception e) {
			throw new CodedException("Can't calculate file hash", e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Calculate md5 hash of the file, and write hashsum to the hash file
	 */
	public static void writeHashFile(File src, File hash) throws CodedException {
		String hashStr = md5Hex(src);

		try {
			// Stores the bare 32-character uppercase hex string, the form verifyHashFile reads
			// back.
			FileUtils.write(hash, hashStr);
		} catch (IOException e) {
			throw new CodedException("Can't write hash to file " + hash.getAbsolutePath(), e);
		}
	}

	/**
	 * Calculate md5 hash of the source file, read stored hashsum and verify that they match
	 */
	public static boolean verifyHashFile(File src, File hash) throws CodedException {
		String fileHashStr = md5Hex(src);
		String hashStr = null;

		try {
			hashStr = FileUtils.readFileToString(hash);
		} catch (IOException e) {
			throw new CodedException("Can't read hash from file " + hash.getAbsolutePath(), e);
		}

		if (fileHashStr == null) {
			throw new CodedException("No calculated file hash");
		} else {
			// Case is ignored so a hash file holding lowercase hex still matches.
			return fileHashStr.equalsIgnoreCase(hashStr);
		}
	}

}
