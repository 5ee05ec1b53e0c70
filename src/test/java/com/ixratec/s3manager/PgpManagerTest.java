/*
 * Exercises PgpManager with two key pairs generated once per class under random ids, both
 * protected by PASS, and a temp folder for every file the tests write. The tests cover exporting
 * and re-importing keys, changing a key password, password-based encryption, clear-signing and
 * verifying text, and signing public keys. Every operation tied to the master key is expected to
 * fail with MASTER_KEY_NOT_VERIFIED. LicenseManagerTest reuses assertRefused and Step to check the
 * ErrorCode of a refusal.
 */
package com.ixratec.s3manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixratec.stubs.StubSettings;

/** PgpManager with a user's own keys; every step needing the company's master key is refused. */
public class PgpManagerTest {
	/**
	 * Passphrase of both generated secret keys.
	 */
	private static final String PASS = "user-pass";
	/**
	 * Random ids with a "Doc" prefix give key files that no other run or test class shares.
	 */
	private static String docA, docB;
	private static File dir;

	@BeforeClass
	public static void keys() throws Exception {
		StubSettings.load();
		docA = "Doc" + UUID.randomUUID().toString().replace("-", "");
		docB = "Doc" + UUID.randomUUID().toString().replace("-", "");
		PgpManager.generateKeyPairForId(docA, PASS);
		PgpManager.generateKeyPairForId(docB, PASS);
		File temp = new File(AppConfig.getTempRoot());
		temp.mkdirs();
		// createTempDirectory needs its parent folder to exist, hence mkdirs on the temp root
		// first.
		dir = Files.createTempDirectory(temp.toPath(), "pgp").toFile();
	}

	/**
	 * Returns the path of the secret key that PgpManager stores for the id.
	 */
	static String sec(String id) throws Exception {
		return PgpManager.getPrivateKeyPath(id);
	}

	static String pub(String id) throws Exception {
		return PgpManager.getPublicKeyPath(id);
	}

	private static File write(String name, String text) throws Exception {
		File file = new File(dir, name);
		FileUtils.writeStringToFile(file, text, "UTF-8");
		return file;
	}

	@Test
	public void generatedKeyPairExportsItsPublicKeyAndChangesPassword() throws Exception {
		String exported = new File(dir, "exported.pub").getPath();
		// The public key exported from the secret key file must have the same key ID as the stored
		// public key.
		PgpManager.exportPublicKey(sec(docA), exported);
		assertEquals(PgpKeyUtils.readPublicKey(new FileInputStream(pub(docA))).getKeyID(),
				PgpKeyUtils.readPublicKey(new FileInputStream(exported)).getKeyID());

		File copy = new File(dir, "copy.sec");
		// The password is changed on a copy, so docA's stored key keeps PASS for the other tests.
		FileUtils.copyFile(new File(sec(docA)), copy);
		PgpManager.changeKeyPassword(copy.getPath(), PASS.toCharArray(), "new-pass".toCharArray());
		File text = write("text.txt", "hello\n");
		PgpManager.signTextFile(text.getPath(), text + ".asc", copy.getPath(), "new-pass".toCharArray());
		// Signing with the new password and verifying with docA's public key shows the copy still
		// holds the same key.
		assertEquals("hello\n", IOUtils.toString(PgpManager.verifyTextFileSignature(text + ".asc", pub(docA)), "UTF-8"));
		// A wrong password surfaces as GENERAL_CRYPTOGRAPHY_ERROR rather than as a
		// password-specific code.
		assertRefused(ErrorCode.GENERAL_CRYPTOGRAPHY_ERROR, () -> PgpManager.signTextFile(text.getPath(), text + ".asc",
				copy.getPath(), PASS.toCharArray())); // the old password no longer opens the key
	}

	@Test
	public void passwordEncryptionOfSettingsStringAndFile() throws Exception {
		File bin = new File(dir, "config.bin");
		// Decrypting with the same password must return the string exactly; any other password
		// gives GENERAL_CRYPTOGRAPHY_ERROR.
		PgpManager.encryptStringWithPassword("log=ABC\n", bin.getPath(), "pw".toCharArray(), false);
		assertEquals("log=ABC\n", PgpManager.decryptFileToString(bin.getPath(), "pw".toCharArray()));
		assertRefused(ErrorCode.GENERAL_CRYPTOGRAPHY_ERROR, () -> PgpManager.decryptFileToString(bin.getPath(),
				"other".toCharArray()));

		File raw = write("data.bin", "personal data");
		// The call makes the password and returns it, and decryptFileWithPassword needs it to
		// restore the file.
		String key = PgpManager.encryptFileWithHashPassword(raw.getPath(), raw + ".asc");
		// The plain text must not appear anywhere in the encrypted file.
		assertFalse(FileUtils.readFileToString(new File(raw + ".asc"), "UTF-8").contains("personal"));
		PgpManager.decryptFileWithPassword(raw + ".asc", raw + ".out", key);
		assertEquals("personal data", FileUtils.readFileToString(new File(raw + ".out"), "UTF-8"));
	}

	@Test
	public void clearSignedTextVerifiesOnlyUnchangedAndWithTheSignersKey() throws Exception {
		// Tabs and two trailing spaces are in the text so the exact comparison below shows that
		// clear-signing returns whitespace unchanged.
		File text = write("License.xml", "<License>\n\t<Serial>Lic1</Serial>  \n</License>\n");
		String signed = text + ".lic";
		PgpManager.signTextFile(text.getPath(), signed, sec(docA), PASS.toCharArray());
		// Verification returns the signed text as a stream, which must match the original file
		// exactly.
		InputStream in = PgpManager.verifyTextFileSignature(signed, pub(docA));
		assertEquals(FileUtils.readFileToString(text, "UTF-8"), IOUtils.toString(in, "UTF-8"));
		// another key, or a changed text: not verified
		assertNull(PgpManager.verifyTextFileSignature(signed, pub(docB)));
		String changed = FileUtils.readFileToString(new File(signed), "UTF-8").replace("Lic1", "Lic9");
		// Changing Lic1 to Lic9 inside the signed file must make verification fail, signalled by
		// null rather than by an exception.
		assertNull(PgpManager.verifySignatureStream(IOUtils.toInputStream(changed, "UTF-8"), new FileInputStream(pub(docA))));
	}

	@Test
	public void signedPublicKeyVerifiesWithTheSignersKeyOnly() throws Exception {
		String signed = new File(dir, "signed.pub").getPath();
		// docA signs docB's public key into a new file.
		PgpManager.signPublicKey(sec(docA), PASS, pub(docB), signed, "signed", "true");
		assertTrue(PgpManager.verifyPublicKey(signed, pub(docA)));
		assertFalse(PgpManager.verifyPublicKey(signed, pub(docB)));
		// docB's key as generated carries no signature from docA, so it doesn't verify.
		assertFalse(PgpManager.verifyPublicKey(pub(docB), pub(docA)));
	}

	@Test
	public void exportedKeysAreImportedBack() throws Exception {
		byte[] secret = FileUtils.readFileToByteArray(new File(sec(docB)));
		File zip = new File(dir, "keys.zip");
		new File(pub(docB)).delete(); // derived again from the secret key
		// After export, both key files are deleted; importing the zip must write the secret key
		// back byte for byte and recreate the public key.
		PgpManager.exportKeys(docB, zip.getPath());
		new File(sec(docB)).delete();
		new File(pub(docB)).delete();
		PgpManager.importKeys(zip.getPath());
		assertArrayEquals(secret, FileUtils.readFileToByteArray(new File(sec(docB))));
		assertTrue(new File(pub(docB)).isFile());
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so lambdas can call PgpManager and
	 * LicenseManager methods directly.
	 */
	interface Step {
		void run() throws Exception;
	}

	/**
	 * Passes only if the step throws a CodedException or CodedRuntimeException with the given
	 * code. fail() throws an AssertionError, which neither catch handles, so a step that returns
	 * normally fails the test; any other exception propagates.
	 */
	static void assertRefused(ErrorCode code, Step step) throws Exception {
		try {
			step.run();
			fail("not refused");
		} catch (CodedException e) {
			assertEquals(code, e.getErrorCode());
		} catch (CodedRuntimeException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void stepsNeedingTheMasterKeyAreRefused() throws Exception {
		// Declared final so the lambdas below can use them.
		final File data = write("session.dat", "recorded");
		final String out = new File(dir, "out.asc").getPath();
		// Public-key encryption for docB in each of its four forms, and verification against the
		// master key, must all be refused.
		assertRefused(ErrorCode.MASTER_KEY_NOT_VERIFIED, () -> PgpManager.encryptFile(data.getPath(),
				new ArrayList<String>(Arrays.asList(pub(docB))), null));
		assertRefused(ErrorCode.MASTER_KEY_NOT_VERIFIED, () -> PgpManager.encryptStringWithPublicKeys("key", out,
				Arrays.asList(pub(docB))));
		assertRefused(ErrorCode.MASTER_KEY_NOT_VERIFIED, () -> PgpManager.encryptFileWithPublicKeys(data.getPath(), out,
				Arrays.asList(pub(docB))));
		assertRefused(ErrorCode.MASTER_KEY_NOT_VERIFIED, () -> PgpManager.encryptStringToStream("key",
				new ByteArrayOutputStream(), Arrays.asList(pub(docB))));
		assertRefused(ErrorCode.MASTER_KEY_NOT_VERIFIED, () -> PgpManager.verifyTextFileWithMasterKey(out));
		// The refused calls must leave neither the .asc file next to the data nor the output file.
		assertFalse(new File(data + PgpManager.ASC_SUFFIX).exists() || new File(out).exists());
		// decryptFile needs what encryptFile refused to make
		assertRefused(ErrorCode.GENERAL_CRYPTOGRAPHY_ERROR, () -> PgpManager.decryptFile(data + PgpManager.ASC_SUFFIX,
				out, data + PgpManager.KEY_ASC_SUFFIX, sec(docB), PASS.toCharArray()));
	}
}
