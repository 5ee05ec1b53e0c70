/*
 * Checks that PasswordHasher hashes password plus salt through 20 rounds of SHA-512 hex, and that
 * each new password record gets a random 20-letter salt and the matching hash.
 */
package com.ixratec.s3manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordHasherTest {

	@Test
	public void passwordIsHashedWithSaltAndRecordedWithARandomSalt() throws Exception {
		// The first round hashes "pwsalt"; each later round hashes the previous round's hex
		// digest.
		String hash = "pw" + "salt";
		for (int i = 0; i < 20; i++) {
			hash = HashUtils.sha512Hex(hash);
		}
		assertEquals(hash, PasswordHasher.hashPassword("pw", "salt"));
		assertNotEquals(hash, PasswordHasher.hashPassword("pw", "salt2"));

		PasswordHasher.PasswordRecord record = PasswordHasher.createPasswordRecord("pw");
		assertTrue(record.getSalt().matches("[A-Za-z]{20}"));
		assertEquals(PasswordHasher.hashPassword("pw", record.getSalt()), record.getSha512());
		assertNotEquals(record.getSalt(), PasswordHasher.createPasswordRecord("pw").getSalt());
	}
}
