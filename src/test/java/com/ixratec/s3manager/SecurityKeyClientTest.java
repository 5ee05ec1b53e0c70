/*
 * Tests SecurityKeyClient's key fetch, key signing request and signed message against RestStandIn,
 * whose KEYS, SIGNED and REFUSE maps the tests fill and read. One key pair for a random user id is
 * generated before all tests, and every test uses it.
 */
package com.ixratec.s3manager;

import static com.ixratec.s3manager.PgpManagerTest.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixratec.stubs.RestStandIn;
import com.ixratec.stubs.StubSettings;

/** The key calls to the REST stand-in, and the signed message. */
public class SecurityKeyClientTest {
	private static String userId;

	@BeforeClass
	public static void key() throws Exception {
		StubSettings.load();
		userId = "Doc" + UUID.randomUUID().toString().replace("-", "");
		PgpManager.generateKeyPairForId(userId, "pw");
	}

	@Test
	public void secretKeyIsFetchedOnlyWithTheRightPassword() throws Exception {
		File sec = new File(PgpManager.getPrivateKeyPath(userId));
		RestStandIn.KEYS.put(userId, FileUtils.readFileToString(sec, "UTF-8")); // the key the server holds for the user
		// The server copy is set before the local file is deleted, so only a download can bring
		// the file back for the check below.
		FileUtils.forceDelete(sec);
		SecurityKeyClient.saveSecurityKeyFile(userId, "pw");
		PgpKeyUtils.extractPrivateKey(PgpKeyUtils.readSecretKey(sec.getPath()), "pw".toCharArray());
		// A wrong password and an unknown user are refused with different error codes.
		assertRefused(ErrorCode.WRONG_PASSWORD_OR_LOGIN, () -> SecurityKeyClient.saveSecurityKeyFile(userId, "other"));
		assertRefused(ErrorCode.KEY_NOT_FOUND_ON_SERVER, () -> SecurityKeyClient.saveSecurityKeyFile("DocUnknown", "pw"));
	}

	@Test
	public void keySigningIsAskedForAndServerErrorsReported() throws Exception {
		SecurityKeyClient.signSecurityKey(userId);
		assertTrue(RestStandIn.SIGNED.contains(userId));
		// A status put in REFUSE for the sign path is sent back in place of a normal answer; 500
		// must become REMOTE_SERVER_ERROR and 404 must become ERROR_ON_SIGN_PUBLIC_KEY.
		RestStandIn.REFUSE.put(SecurityKeyClient.SIGN_SECURITY_KEY_PATH, 500);
		try {
			assertRefused(ErrorCode.REMOTE_SERVER_ERROR, () -> SecurityKeyClient.signSecurityKey(userId));
			RestStandIn.REFUSE.put(SecurityKeyClient.SIGN_SECURITY_KEY_PATH, 404);
			assertRefused(ErrorCode.ERROR_ON_SIGN_PUBLIC_KEY, () -> SecurityKeyClient.signSecurityKey(userId));
		} finally {
			// The entry is cleared in finally, so a failed assertion cannot leave the path
			// refused.
			RestStandIn.REFUSE.remove(SecurityKeyClient.SIGN_SECURITY_KEY_PATH);
		}
	}

	@Test
	public void messageIsWrittenAndSignedWithTheUsersKey() throws Exception {
		File message = File.createTempFile("message", ".asc", new File(AppConfig.getTempRoot()));
		SecurityKeyClient.createAndSignMessage(userId, "Pat1", "Rec1", message.getPath(), "pw");
		// The message is compact JSON in the order docId, recId, patId plus a newline, although
		// the call takes the patient before the record; the exact match breaks on any change of
		// order or spacing.
		assertEquals("{\"docId\":\"" + userId + "\",\"recId\":\"Rec1\",\"patId\":\"Pat1\"}\n", IOUtils.toString(
				PgpManager.verifyTextFileSignature(message.getPath(), PgpManager.getPublicKeyPath(userId)), "UTF-8"));
		assertRefused(ErrorCode.PRIVATE_KEY_NOT_FOUND, () -> SecurityKeyClient.createAndSignMessage("DocNoKey", "Pat1",
				"Rec1", message.getPath(), "pw"));
	}
}
