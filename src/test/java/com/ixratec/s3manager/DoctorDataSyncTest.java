/*
 * Checks DoctorDataSync against the ApiFixture database and S3 by reading the SQLite .lst file it
 * writes for a doctor directly over JDBC. Each test takes fresh ids from id() and its own folder
 * from dir(), so shared fixture state from other tests does not show up in its checks. The tests
 * cover session-list exports by date, the legacy list with shares and patients, pulls of patients
 * whose personal data may not decrypt, and the push of a local patient to several doctors.
 */
package com.ixratec.s3manager;

import static com.ixratec.s3manager.ApiFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ixratec.ddbmanager.entities.DoctorEntity;
import com.ixratec.stubs.RestStandIn;

/** DoctorDataSync's exports to a doctor's .lst file, its patient pulls and the push of a local patient. */
public class DoctorDataSyncTest {

	@BeforeClass
	public static void settings() throws Exception {
		start();
	}

	/** The rows of one column of a .lst table, with the value of a second column. */
	private static Map<String, String> rows(File dir, String docId, String sql) throws Exception {
		// Keys come from the first selected column and values from the second. If a key repeats,
		// the last row's value is kept.
		Map<String, String> rows = new HashMap<String, String>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + LocalStorage.buildListPath(docId, dir.getPath()));
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next())
				rows.put(rs.getString(1), rs.getString(2));
		}
		return rows;
	}

	private static Map<String, String> sessions(File dir, String docId) throws Exception {
		return rows(dir, docId, "SELECT session, shared FROM sessions");
	}

	private static Map<String, String> map(String... kv) {
		Map<String, String> map = new HashMap<String, String>();
		// kv alternates key and value. An odd length throws ArrayIndexOutOfBoundsException on the
		// last key.
		for (int i = 0; i < kv.length; i += 2)
			map.put(kv[i], kv[i + 1]);
		return map;
	}

	@Test
	public void exportsTheActiveSessionsAndSharesAllFromADateOrBetweenDatesAndHidesOneFromTheActiveList() throws Exception {
		String d = id("Doc"), x = id("Doc"), p = id("Pat");
		String s1 = id("S"), s2 = id("S"), s3 = id("S"), old = id("S"), shared = id("S");
		// s1, s2 and s3 fall on days 1 to 3 with the user-session flag true. old, on day 0, has
		// the flag false, and the shared session belongs to x and is shared to d on day 5.
		for (int i = 1; i <= 3; i++) {
			String s = i == 1 ? s1 : i == 2 ? s2 : s3;
			session(s, d, p, day(i), 8);
			userSession(d, s, day(i), true);
		}
		session(old, d, p, day(0), 8);
		userSession(d, old, day(0), false);
		session(shared, x, p, day(2), 8);
		shareTo(d, x, shared, day(5));
		File dir = dir("export");
		DoctorDataSync sync = new DoctorDataSync();

		sync.deleteObject(d, dir.getPath());
		// The shared column is 0 for d's own sessions and 1 for the one shared to him. old is left
		// out.
		assertEquals(map(s1, "0", s2, "0", s3, "0", shared, "1"), sessions(dir, d));
		sync.setObjectDate(d, dir.getPath(), day(2));
		// From day 2 on, s1 (day 1) drops out.
		assertEquals(map(s2, "0", s3, "0", shared, "1"), sessions(dir, d));
		sync.listObjectsBetween(d, dir.getPath(), day(2), day(3));
		assertEquals(map(s2, "0", s3, "0", shared, "1"), sessions(dir, d));

		// After this call s3 is missing from the next full export, while s1 and s2 stay.
		sync.listObjectsSince(d, day(3), s3);
		sync.deleteObject(d, dir.getPath());
		assertEquals(map(s1, "0", s2, "0", shared, "1"), sessions(dir, d));
	}

	@Test
	public void writesALegacyDoctorsListWithHisSessionsSharesAndPatients() throws Exception {
		String d = id("Doc"), receiver = id("Doc"), p = id("Pat"), s = id("S");
		session(s, d, p, day(1), 8);
		patient(p, set(s));
		DoctorEntity doctor = doctor(d, d + "@example.com", set(s), set(p));
		db().getDoctorEntityDao().shareRecord(doctor, receiver, s, "see this", false);
		File dir = dir("legacy");
		DoctorDataSync sync = new DoctorDataSync();

		sync.downloadFile(d, dir.getPath());

		assertEquals(map(s, "0"), sessions(dir, d));
		assertEquals(map(s, receiver), rows(dir, d, "SELECT recordId, doctorId FROM shared"));
		assertEquals(map(p, "Patient " + p), rows(dir, d, "SELECT personHash, strNameVisible FROM person"));
		try {
			sync.downloadFile(id("Doc"), dir.getPath());
			fail("an unknown doctor");
		} catch (CodedRuntimeException e) {
			assertEquals(ErrorCode.NOT_REGISTERED, e.getErrorCode());
		}
	}

	@Test
	public void pullsTheDoctorsPatientsAndOnePatientAnonymisedWhenTheirPersonalDataCannotBeDecrypted() throws Exception {
		String d = id("Doc"), plain = id("Pat"), secret = id("Pat");
		// d needs a key pair for uploadFile to pull anything. A doctor without one fails with
		// PRIVATE_KEY_NOT_FOUND below.
		PgpManager.generateKeyPairForId(d, "key password");
		account(plain, null, null);
		account(secret, null, bucket + "/" + secret + ".pd");
		db().getIndexDao().addIndexEntry(d, plain);
		db().getIndexDao().addIndexEntry(d, secret);
		File dir = dir("pull");
		DoctorDataSync sync = new DoctorDataSync();

		sync.uploadFile(d, dir.getPath(), api.getCredentials());
		// Only plain appears. secret, whose account points at a .pd object, is not written by this
		// pull.
		assertEquals(map(plain, "anamnesis " + plain), rows(dir, d, "SELECT personHash, strAnamnesis FROM person"));

		try {
			sync.copyObject(d, secret, dir.getPath(), api.getCredentials());
			fail("the personal data cannot be decrypted");
		} catch (CodedRuntimeException e) {
			// the anonymised patient is written before the error
		}
		// The anonymised name is "Anonim " plus the first eight characters of the id, so an id of
		// PatABCDEFGH12 gives "Anonim PatABCDE".
		assertEquals("Anonim " + secret.substring(0, 8), LocalStorage.loadPatientFromDoctorDir(d, dir.getPath(), secret)
				.getVisibleName());
		sync.copyObject(d, plain, dir.getPath(), api.getCredentials());
		assertEquals("1", LocalStorage.loadPatientFromDoctorDir(d, dir.getPath(), plain).getAnonim());
		try {
			sync.uploadFile(id("Doc"), dir.getPath(), api.getCredentials());
			fail("a doctor without his private key");
		} catch (CodedRuntimeException e) {
			assertEquals(ErrorCode.PRIVATE_KEY_NOT_FOUND, e.getErrorCode());
		}
	}

	@Test
	public void pushesALocalPatientWithHisDoctorsAndRegistersOnlyPatientsWithAnEmailOnTheWebsite() throws Exception {
		String d1 = id("Doc"), d2 = id("Doc"), withMail = id("Pat"), without = id("Pat");
		DoctorDataSync sync = new DoctorDataSync();
		Person local = new Person();
		local.setPersonHash(withMail);
		local.setEmail(withMail + "@example.com");
		local.setAnamnesis("local anamnesis");
		local.setBirthday(day(-7000));
		local.setGender(2);
		PatientRecord saved = sync.savePatientWithDoctors(local, Arrays.asList(d1, d2));
		// The same Person is reused with a new hash and no e-mail, and saved for d1 only.
		local.setPersonHash(without);
		local.setEmail(null);
		sync.savePatientWithDoctors(local, Arrays.asList(d1));

		assertEquals("local anamnesis", saved.getAnamnesis());
		assertEquals(day(-7000), saved.getBirthdayDate());
		assertEquals(Integer.valueOf(2), db().getAccountDao().findAccount(without).getGender());
		// The index is kept both ways: d1 lists both patients, and withMail lists both doctors.
		assertEquals(set(withMail, without), db().getIndexDao().findIndexKeys(d1));
		assertEquals(set(d1, d2), db().getIndexDao().findIndexValues(withMail));
		assertEquals(withMail + "@example.com", RestStandIn.USERS.get(withMail).get("userEmail"));
		assertFalse(RestStandIn.USERS.containsKey(without));
	}
}
