/*
 * Exercises S3ManagerImpl through the api object and helpers of ApiFixture: downloading two key
 * prefixes through a transfer listener, listing and fetching single objects, falling back when a
 * key file's password is wrong, looking up profiles, accounts, keys and date-sorted sessions, and
 * writing signed device licences. Nothing here removes what a test stores in the shared fixture
 * state.
 */
package com.ixratec.s3manager;

import static com.ixratec.s3manager.ApiFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixratec.ddbmanager.entities.DoctorEntity;
import com.ixratec.ddbmanager.entities.SessionEntity;
import com.ixratec.stubs.StubSettings;

/** The platform core's entry: S3ManagerImpl built from a key file, its transfers, lookups and licence signing. */
public class S3ManagerImplTest {

	@BeforeClass
	public static void settings() throws Exception {
		start();
	}

	private static String read(File file) throws Exception {
		return FileUtils.readFileToString(file, "UTF-8");
	}

	/**
	 * Keeps the sessions' order, so tests can assert the order that listFiles and listFolders
	 * return, not just which ids appear.
	 */
	private static List<String> ids(List<SessionEntity> sessions) {
		List<String> ids = new ArrayList<String>();
		for (SessionEntity s : sessions)
			ids.add(s.getId());
		return ids;
	}

	@Test
	public void builtFromAKeyFileItDownloadsAPrefixPairListsAndFetchesOneObjectWithProgress() throws Exception {
		String sid = id("S");
		put(bucket, sid + ".rep", "report");
		put(bucket, sid + ".wz0", "calc");
		put(bucket, "P" + sid + ".sig", "signal");
		File dest = dir("prefix");
		// The transfer targets dest with two prefixes: sid matches the .rep and .wz0 objects, and
		// P plus sid matches the .sig one.
		DownloadTransfer transfer = new DownloadTransfer(dest, null, new String[] { sid, "P" + sid });

		// The file checks follow at once, so this test expects the whole transfer to be done when
		// setTransferListener returns.
		api.setTransferListener(transfer);

		assertEquals("the key file's bucket is the default", bucket, transfer.getBucket());
		assertEquals("report", read(new File(dest, sid + ".rep")));
		assertEquals("signal", read(new File(dest, "P" + sid + ".sig")));
		// 16 is 6 + 4 + 6, the lengths of report, calc and signal, so the cache total counts all
		// three objects that match the prefixes, including the .wz0 one that no file check reads.
		assertEquals(16, api.getCache().getTotalSize());

		// There is one line per key under prefix sid, each starting with the key and a space; only
		// the .rep and .wz0 keys start with sid, so there are 2 lines.
		String[] listing = api.getMetadata(null, sid, null).split("\n");
		assertEquals(2, listing.length);
		assertTrue(listing[0], listing[0].startsWith(sid + ".rep "));

		File one = dir("one");
		api.setMetadata(bucket, sid + ".wz0", one.getPath());
		assertEquals("calc", read(new File(one, sid + ".wz0")));
	}

	@Test
	public void aKeyFileThatTheWrongPasswordCannotOpenFallsBackToThePlainKeyFile() throws Exception {
		String key = id("plain");
		put(StubSettings.BUCKET, key, "x");
		// The key file is made with PASSWORD but opened with another password; finding a key that
		// was put only in StubSettings.BUCKET shows the settings came from the plain key file
		// instead.
		S3ManagerImpl fallback = new S3ManagerImpl(keyFile(bucket, PASSWORD).getPath(), "wrong password");
		assertTrue(fallback.getMetadata(null, key, null).startsWith(key + " "));
		ClientFactory before = db();
		AppConfig.setCredentials(new PlainFileCredentials());
		assertNotSame("other keys make another data layer", before, db());
	}

	@Test
	public void lookupsFindDoctorsAccountsLinksKeysAndTheUsersSessionsMergedWithSharesSortedByDate() throws Exception {
		String d = id("Doc"), x = id("Doc"), p = id("Pat"), email = d + "@example.com";
		String s1 = id("S"), s2 = id("S"), s3 = id("S");
		// s1 and s2 are dated day 1 and day 3 and linked to d by userSession; s3, dated day 2,
		// comes from x and reaches d only through shareTo and the shareRecord call below.
		session(s1, d, p, day(1), 8);
		session(s2, d, p, day(3), 8);
		session(s3, x, p, day(2), 8);
		userSession(d, s1, day(1), true);
		userSession(d, s2, day(3), true);
		shareTo(d, x, s3, day(2));
		UserProfile profile = new UserProfile();
		profile.setId(d);
		profile.setEmail(email);
		profile.setName("Dr " + d);
		db().getDoctorDao().insertDoctor(profile);
		account(p, p + "@example.com", null);
		patient(p, set(s1, s2));
		db().getIndexDao().addIndexEntry(d, p);
		UserKeys key = new UserKeys();
		key.setId(d);
		key.setKey("PUBLIC " + d);
		key.setSigned(0);
		db().getReportDao().saveReport(key);
		DoctorEntity sender = doctor(x, x + "@example.com", set(s3), set(p));
		doctor(d, email, set(s1, s2), set(p));
		db().getDoctorEntityDao().shareRecord(sender, d, s3, "see", true);

		DoctorEntity full = api.getBucket(email);
		assertEquals(set(s1, s2, s3), new java.util.HashSet<String>(ids(full.getSessionsList())));
		assertEquals(p, full.getPatientsList().get(0).getId());
		assertEquals(d, api.getBucketInfo(email).getId());
		// Looked up by user id, only the user's own s1 and s2 appear; the shared s3 is left out.
		assertEquals(set(s1, s2), api.getBucketSummary(d).getSessions());
		assertEquals("Dr " + d, api.getFolder(email).getName());
		assertEquals(email, api.getFile(d).getEmail());
		assertEquals(p, api.getObjectList(p + "@example.com").getId());
		assertEquals("anamnesis " + p, api.getObjectListRecursive(p).getAnamnesis());
		assertEquals(set(p), api.listNames(d));
		assertEquals(set(d), api.listKeys(p));
		assertEquals("PUBLIC " + d, api.getAccount(d).getKey());

		// With -1 the sessions come newest first: s2 (day 3), s3 (day 2), s1 (day 1); the shared
		// s3 is a SharedSession whose sender is x.
		List<SessionEntity> newestFirst = api.listFiles(email, -1);
		assertEquals(Arrays.asList(s2, s3, s1), ids(newestFirst));
		assertEquals(x, ((SharedSession) newestFirst.get(1)).getSender());
		// With 1 the same three come oldest first.
		assertEquals(Arrays.asList(s1, s3, s2), ids(api.listFolders(d, 1)));
	}

	@Test
	public void signUrlWritesTheDevicesLicenceClearSignedWithTheGivenKeyAndRefusesUnlicensedDevices() throws Exception {
		String name = id("Recorder"), number = "42";
		String deviceId = LicenseManager2.buildLicenseName(name, number);
		Device device = new Device();
		device.setDeviceId(deviceId);
		device.setLicenseId("Lic7");
		db().getCacheService().save(device);
		DeviceLicense licence = new DeviceLicense();
		licence.setDeviceId(deviceId);
		licence.setLicenseId("Lic7");
		licence.setDeviceName(name);
		licence.setDeviceNumber(number);
		licence.setTariff("basic");
		licence.setOfflineLimit(5);
		licence.setPrepayedSessions(10);
		licence.setExpirationDateDate(day(4000));
		db().getEntityService().saveConflicted(licence);
		File keys = dir("sign");
		String sec = new File(keys, "signer.sec").getPath(), pub = new File(keys, "signer.pub").getPath();
		PgpManager.generateRsaKeyPair(sec, pub, "signer", "secret".toCharArray());

		// signUrlWithExpiry takes the name and number rather than the device id; its result is the
		// path of the written licence file, deviceId.lic in the key directory.
		String path = api.signUrlWithExpiry(name, number, keys.getPath(), sec, "secret");

		assertEquals(new File(keys, deviceId + ".lic").getPath(), path);
		assertTrue(read(new File(path)).startsWith("-----BEGIN PGP SIGNED MESSAGE-----"));
		String body = IOUtils.toString(PgpManager.verifyTextFileSignature(path, pub), "UTF-8");
		assertTrue(body, body.contains("<DeviceId>" + deviceId + "</DeviceId>") && body.contains("Lic7"));
		try {
			// signUrl takes the device id itself; an id with no saved licence is refused with
			// LicenseNotFoundException.
			api.signUrl(id("DevNone"), keys.getPath(), sec, "secret");
			fail("a device without a licence");
		} catch (LicenseNotFoundException e) {
			// refused
		}
		try {
			// With a licence present, a password that the secret key does not accept ends in
			// CryptographyException.
			api.signUrl(deviceId, keys.getPath(), sec, "not the key's password");
			fail("a key that does not open");
		} catch (CryptographyException e) {
			// refused
		}
	}
}
