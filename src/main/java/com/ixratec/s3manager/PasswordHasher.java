/*
 * Derives salted password hashes by iterated SHA-512. The password and salt are concatenated, then
 * hashed 20 times, and each round hashes the previous round's 128-character lowercase hex string.
 */
package com.ixratec.s3manager;

import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;

public class PasswordHasher {
	public static class PasswordRecord {
		private String password;
		private String sha512;
		private String salt;
		public PasswordRecord(String password, String sha512, String salt) {
			super();
			this.password = password;
			this.sha512 = sha512;
			this.salt = salt;
		}
		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
		public String getSha512() {
			return sha512;
		}
		public void setSha512(String sha512) {
			this.sha512 = sha512;
		}
		public String getSalt() {
			return salt;
		}
		public void setSalt(String salt) {
			this.salt = salt;
		}
	}

	/**
	 * A record verifies when hashPassword(candidate, record.getSalt()) equals record.getSha512(),
	 * because createPasswordRecord runs the same 20 rounds.
	 */
	public static String hashPassword(String password, String salt) throws CodedException {
		String hash = password + salt;
		for (int i = 0; i < 20; i++) {
			hash = HashUtils.sha512Hex(hash);
		}
		return hash;
	}

	public static PasswordRecord createPasswordRecord(String password) throws CodedException {
		// Produces 20 random ASCII letters from SecureRandom. With start and end both 0 and
		// letters true, the range becomes space through 'z', filtered down to letters.
		String salt = RandomStringUtils.random(20, 0, 0, true, false, null, new SecureRandom());
		String hash = password + salt;
		for (int i = 0; i < 20; i++) {
			hash = HashUtils.sha512Hex(hash);
		}
		return new PasswordRecord(password, hash, salt);
	}
}
