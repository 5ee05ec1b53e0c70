/*
 * Runs each DAO that ClientFactory.getInstance hands out, and RecordIds, through its calls after
 * StandIns.start(). Each test writes keys suffixed with u, reads them back, and ends by deleting.
 * Most then assert that lookups give null or empty, and several assert that a second delete does
 * not throw. The private builders only fill entities. login() stores a doctor account through
 * getDoctorDao, which the e-mail lookups of the user-session and token tests resolve through.
 */
package com.ixratec.s3manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.ixratec.ddbmanager.dao.DeviceSessionsDao;
import com.ixratec.ddbmanager.entities.DoctorEntity;
import com.ixratec.ddbmanager.entities.SessionEntity;
import com.ixratec.stubs.StandIns;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * One test a job of ClientFactory's 18 DAOs (and RecordIds), through ClientFactory.getInstance against the
 * DynamoDB stand-in, plus the rules they rest on; the tests pin what the callers rely on.
 */
public class ClientFactoryServicesTest {

	private ClientFactory f;
	private String u;

	@Before
	public void setUp() {
		StandIns.start();
		f = ClientFactory.getInstance(new BasicAWSCredentials("a", "b"), null);
		// The nanoTime suffix keeps each test's ids apart from rows written by earlier runs.
		u = Long.toString(System.nanoTime());
	}

	private static Set<String> set(String... ids) {
		return new HashSet<String>(Arrays.asList(ids));
	}

	private static Date date(long minutes) {
		// Minutes past a fixed base: date(10) and date(20) are ten minutes apart, so the range
		// date(5) to date(15) holds only date(10).
		return new Date(1300000000000L + minutes * 60000L);
	}

	private static SessionEntity session(String id, String patient) {
		SessionEntity s = new SessionEntity();
		s.setId(id);
		s.setPatient(patient);
		return s;
	}

	private static PatientEntity patient(String id, String login, String... sessions) {
		PatientEntity p = new PatientEntity();
		p.setId(id);
		p.setLogin(login);
		// With no session ids the set is left unset rather than empty. patient(p, null) therefore
		// yields a patient with a null login and no sessions.
		if (sessions.length > 0) p.setSessions(set(sessions));
		return p;
	}

	private static DoctorEntity doctor(String id, String login) {
		DoctorEntity d = new DoctorEntity();
		d.setId(id);
		d.setLogin(login);
		return d;
	}

	private void login(String id, String email) {
		UserProfile p = new UserProfile();
		p.setId(id);
		p.setEmail(email);
		// insertDoctor also lists the id among the range dictionary's doctor ids, as
		// doctorDaoDoctorAccounts asserts.
		f.getDoctorDao().insertDoctor(p);
	}

	private static Set<String> ids(List<SessionEntity> sessions) {
		Set<String> ids = new HashSet<String>();
		for (SessionEntity s : sessions) ids.add(s.getId());
		return ids;
	}

	// getDoctorEntityDao: doctors by id and login, with sessions, patients and received shares; share/unshare; login move
	@Test
	public void doctorEntityDaoDoctorsSharesAndLogins() {
		DoctorEntityDao auth = f.getDoctorEntityDao();
		String a = "DocA" + u, b = "DocB" + u, s1 = "Rec1" + u, s2 = "Rec2" + u, p1 = "Pat1" + u, p2 = "Pat2" + u;
		f.getSessionDao().insertSession(session(s1, p1));
		f.getSessionDao().insertSession(session(s2, p2));
		f.getPatientDao().insertPatient(patient(p1, null));
		f.getPatientDao().insertPatient(patient(p2, null));
		DoctorEntity da = doctor(a, a + "@x");
		da.setSessions(set(s1));
		da.setPatients(set(p1));
		auth.saveDoctor(da);
		auth.replaceDoctor(doctor(b, b + "@x"));

		assertTrue(auth.isRegistered(a + "@x"));
		assertTrue(auth.isIdRegistered(a));
		assertEquals(a, auth.findDoctorByLogin(a + "@x").getId());
		assertEquals(a, auth.findDoctorConsistent(a).getId());
		DoctorEntity full = auth.findDoctorWithSessionsPatients(a);
		// Loading with sessions and patients resolves the stored id sets into full entities.
		assertEquals(set(s1), ids(full.getSessionsList()));
		assertEquals(p1, full.getPatientsList().get(0).getId());

		// b receives s2 with the comment "look", and the sender a keeps one entry in its shared
		// list.
		auth.shareRecord(da, b, s2, "look", true);
		DoctorEntity receiver = auth.findDoctorByLoginWithSessionsPatients(b + "@x");
		assertEquals(set(s2), ids(receiver.getSessionsList()));
		assertTrue(receiver.getSessionsList().get(0).isShared());
		assertEquals("look", receiver.getSessionsList().get(0).getSharedComment());
		assertEquals(p2, receiver.getPatientsList().get(0).getId());
		assertEquals(1, auth.findDoctor(a).getSharedList().size());
		auth.unshareRecord(da, b, s2);
		assertTrue(auth.findDoctorWithSessionsPatients(b).getSessionsList().isEmpty());
		// After the last unshare the sender's shared set is null, not empty.
		assertNull(auth.findDoctor(a).getShared());

		// updateDoctor moves the login and keeps the stored sets; a login of another doctor is refused
		DoctorEntity moved = doctor(a, a + "@y");
		auth.updateDoctor(moved);
		assertFalse(auth.isRegistered(a + "@x"));
		assertEquals(set(s1), auth.findDoctorByLogin(a + "@y").getSessions());
		try {
			// b may not take the login a now holds, and the refusal comes as ManagerException.
			auth.updateDoctor(doctor(b, a + "@y"));
			fail();
		} catch (ManagerException expected) {
		}

		auth.removeByLogin(a + "@y");
		auth.removeById(b);
		assertFalse(auth.isIdRegistered(a));
		assertFalse(auth.isRegistered(b + "@x"));
		assertNull(auth.findDoctor(b));
		// Removing by login and by id both clear the account and its login row.
		assertNull(auth.findDoctorWithSessionsPatients(b));
		assertNull(auth.findDoctorByLoginWithSessionsPatients(b + "@x"));
	}

	// getSessionDao: sessions insert, find, batch find of more than 100 ids, and the deletes by entity and by id
	@Test
	public void sessionDaoSessions() {
		SessionDao sd = f.getSessionDao();
		Set<String> all = new HashSet<String>();
		// The 150 ids exceed the 100 keys that one DynamoDB BatchGetItem request accepts, so
		// findSessions has to split them. Only 5 exist, and the 145 absent ids are dropped from
		// the result.
		for (int i = 0; i < 150; i++) {
			all.add("Rec" + i + "_" + u);
			if (i < 5) sd.insertSession(session("Rec" + i + "_" + u, "P"));
		}
		assertEquals(5, sd.findSessions(all).size());
		assertTrue(sd.findSessions(new HashSet<String>()).isEmpty());
		Thread.currentThread().interrupt(); // an interrupted wait for the load is an error, and the interrupt is kept
		try {
			sd.findSessions(all);
			fail();
		} catch (ManagerException e) {
			// Thread.interrupted() both checks that the flag was restored and clears it, so later
			// tests do not start interrupted.
			assertTrue(Thread.interrupted());
		}

		SessionEntity s = sd.findSession("Rec1_" + u);
		assertEquals("P", s.getPatient());
		sd.deleteSession(s);
		assertNull(sd.findSession("Rec1_" + u));
		sd.deleteSession("Rec2_" + u);
		assertNull(sd.findSession("Rec2_" + u));
		// Deleting an id that is already gone does not throw.
		sd.deleteSession("Rec2_" + u);
	}

	// rule: saves are versioned; a stale copy is refused (saveSession gives up after its retries)
	@Test
	public void versionConflictRefusesStaleSave() {
		SessionDao sd = f.getSessionDao();
		String id = "RecV" + u;
		sd.insertSession(session(id, "P"));
		SessionEntity one = sd.findSession(id), two = sd.findSession(id);
		one.setDoctor("d1");
		sd.saveSession(one);
		two.setDoctor("d2");
		try {
			sd.saveSession(two);
			fail();
		} catch (AmazonServiceException e) {
			assertEquals("ConditionalCheckFailedException", e.getErrorCode());
		}
		// The stored doctor is still d1, so the refused save wrote nothing.
		assertEquals("d1", sd.findSession(id).getDoctor());
	}

	// getPatientDao: patients by login, and by id with sessions; an unknown id is no patient
	@Test
	public void patientDaoPatients() {
		PatientDao pd = f.getPatientDao();
		String p = "Pat" + u, s = "RecP" + u;
		f.getSessionDao().insertSession(session(s, p));
		pd.insertPatient(patient(p, "pat" + u + "@x", s));
		assertEquals(p, pd.findPatientByLogin("pat" + u + "@x").getId());
		assertNull(pd.findPatientByLogin("nobody" + u));
		assertEquals(s, pd.findPatientWithSessions(p).getSessionsList().get(0).getId());
		assertNull(pd.findPatientWithSessions("PatNobody" + u));
		// "doc" is no patient login, so the lookup with sessions gives null.
		assertNull(pd.findPatientByLoginWithSessions("doc"));

		PatientEntity loaded = pd.loadPatient(p);
		loaded.setDoctor("Doc" + u);
		pd.savePatient(loaded);
		assertEquals("Doc" + u, pd.loadPatient(p).getDoctor());
		pd.deletePatient(loaded);
		assertNull(pd.loadPatient(p));
		pd.insertPatient(patient(p, null));
		// Deletion works both by entity and by id.
		pd.deletePatient(p);
		assertNull(pd.loadPatient(p));
	}

	// getDictionaryDao: paged id lists past two page rollovers of 100 ids, and the remove*Ids
	@Test
	public void dictionaryDaoPagedIdsRollOver() {
		ItemSetStore paged = f.getDictionaryDao();
		Set<String> ids = new HashSet<String>();
		// At 100 ids a page, 200 adds cross at least one rollover, and two when the open page
		// started empty.
		for (int i = 0; i < 200; i++) {
			ids.add("Doc" + i + "_" + u);
			paged.addDoctorId("Doc" + i + "_" + u);
		}
		assertTrue(paged.getDoctorIds().containsAll(ids));

		// Doc0 and Doc199 were added 199 apart, so with 100 ids a page they cannot share one, and
		// the removal has to reach more than one page.
		Set<String> gone = set("Doc0_" + u, "Doc150_" + u, "Doc199_" + u);
		paged.removePatientIds(gone);
		// Removing the ids from the patient list leaves the doctor list untouched, because each
		// kind has its own list.
		assertTrue(paged.getDoctorIds().containsAll(gone));
		paged.removeDoctorIds(gone);
		ids.removeAll(gone);
		Set<String> now = paged.getDoctorIds();
		assertTrue(now.containsAll(ids));
		for (String id : gone) assertFalse(now.contains(id));
	}

	// getRangeDictionaryDao: the range dictionary; removing a missing id is no error
	@Test
	public void rangeDictionaryDaoIds() {
		ItemSetStore rd = f.getRangeDictionaryDao();
		String id = "Id" + u;
		rd.addSessionId(id);
		rd.addPatientId(id);
		rd.addDoctorId(id);
		rd.addLicenseId(id);
		assertTrue(rd.getSessionIds().contains(id));
		assertTrue(rd.getLicenseIds().contains(id));
		// Removing the patient id leaves the same id in the other kinds' lists.
		rd.removePatientId(id);
		assertFalse(rd.getPatientIds().contains(id));
		assertTrue(rd.getDoctorIds().contains(id));
		rd.removeDoctorIds(set(id, "never" + u));
		assertFalse(rd.getDoctorIds().contains(id));
		rd.removeSessionIds(set(id));
		rd.removeLicenseIds(set(id));
		assertFalse(rd.getSessionIds().contains(id));
		assertFalse(rd.getLicenseIds().contains(id));
	}

	// getDoctorDao: doctor accounts; insertDoctor creates, saveDoctor updates and moves the login row
	@Test
	public void doctorDaoDoctorAccounts() {
		DoctorDao dd = f.getDoctorDao();
		String id = "Doc" + u;
		login(id, "d1" + u + "@x");
		assertEquals(id, dd.findDoctorByEmail("d1" + u + "@x").getId());
		assertTrue(f.getRangeDictionaryDao().getDoctorIds().contains(id));
		UserProfile p = dd.findDoctor(id);
		p.setEmail("d2" + u + "@x");
		// Saving with a new e-mail moves the login row, so the old address then resolves to null.
		dd.saveDoctor(p);
		assertNull(dd.findDoctorByEmail("d1" + u + "@x"));
		assertEquals(id, dd.findDoctorByEmail("d2" + u + "@x").getId());
		// The missing id is skipped, so only one doctor comes back.
		assertEquals(1, dd.findDoctors(set(id, "DocMissing" + u)).size());
		dd.removeDoctorByEmail("d2" + u + "@x");
		assertNull(dd.findDoctor(id));
		// Removal by e-mail deletes the account and drops its id from the range dictionary.
		assertFalse(f.getRangeDictionaryDao().getDoctorIds().contains(id));
		login(id, "d3" + u + "@x");
		dd.removeDoctor(id);
		assertNull(dd.findDoctorByEmail("d3" + u + "@x"));
		// A second removal of the same id does not throw.
		dd.removeDoctor(id);
	}

	// getAccountDao: patient accounts, the same rules on the users/login/range_dictionary tables
	@Test
	public void accountDaoPatientAccounts() {
		AccountDao ad = f.getAccountDao();
		String id = "Pat" + u;
		PatientRecord r = new PatientRecord();
		r.setId(id);
		r.setEmail("p1" + u + "@x");
		ad.insertAccount(r);
		assertEquals(id, ad.findAccountByEmail("p1" + u + "@x").getId());
		assertTrue(f.getRangeDictionaryDao().getPatientIds().contains(id));
		PatientRecord loaded = ad.findAccount(id);
		loaded.setEmail("p2" + u + "@x");
		ad.saveAccount(loaded);
		assertNull(ad.findAccountByEmail("p1" + u + "@x"));
		assertEquals(1, ad.findAccounts(set(id)).size());
		ad.removeAccountByEmail("p2" + u + "@x");
		assertNull(ad.findAccount(id));
		assertFalse(f.getRangeDictionaryDao().getPatientIds().contains(id));
		// r still carries the p1 address, so its login row comes back with it.
		ad.insertAccount(r);
		ad.removeAccount(id);
		assertNull(ad.findAccountByEmail("p1" + u + "@x"));
		// an account saved without an e-mail gets its login row when one is set
		r.setEmail(null);
		ad.insertAccount(r);
		loaded = ad.findAccount(id);
		loaded.setEmail("p3" + u + "@x");
		ad.saveAccount(loaded);
		assertEquals(id, ad.findAccountByEmail("p3" + u + "@x").getId());
	}

	private static UserSession userSession(String user, Date date, String recId) {
		UserSession s = new UserSession();
		s.setId(user);
		s.setDateDate(date);
		s.setSession(recId);
		return s;
	}

	// getUserSessionDao: user sessions merged with the conflicted ones (two at one date), by range, from a date on
	// and by e-mail; copyUserSessionToActiveByDate copies the named one of the two, copyAllUserSessionsToActive copies
	// them all to the active lists (findActiveUserSessionIds/getActiveSessionKeys)
	@Test
	public void userSessionDaoUserSessions() {
		UserSessionDao us = f.getUserSessionDao();
		String user = "Pat" + u, mail = "us" + u + "@x";
		login(user, mail);
		us.saveUserSession(userSession(user, date(10), "R1"));
		// Two sessions at the same date(10) are both kept, and both R1 and R2 are listed.
		us.saveUserSession(userSession(user, date(10), "R2"));
		us.saveUserSession(userSession(user, date(20), "R3"));
		assertEquals(set("R1", "R2", "R3"), us.findUserSessionIds(user));
		assertEquals(set("R1", "R2"), us.findUserSessionIdsInRange(user, date(5), date(15)));
		// The e-mail forms reach the user through the login row that login() stored.
		assertEquals(set("R1", "R2"), us.getSessionKeysInRange(mail, date(5), date(15)));
		assertEquals(set("R1", "R2", "R3"), us.getSessionKeys(mail));
		assertTrue(us.getSessionKeys("nobody" + u).isEmpty());

		// The date form returns sessions from that date on, so date(15) yields only R3 at
		// date(20).
		assertEquals(set("R3"), us.findUserSessionIdsByDate(user, date(15)));

		assertTrue(us.findActiveUserSessionIds(user).isEmpty());
		// Of the two sessions at date(10), only the named R1 becomes active.
		us.copyUserSessionToActiveByDate(user, date(10), "R1");
		assertEquals(set("R1"), us.findActiveUserSessionIds(user));
		us.copyAllUserSessionsToActive(user);
		assertEquals(set("R1", "R2", "R3"), us.findActiveUserSessionIds(user));
		assertEquals(set("R1", "R2", "R3"), us.getActiveSessionKeys(mail));
		assertEquals("R3", us.findActiveUserSessionByDate(user, date(20)).getSession());

		us.removeActiveUserSessionByDate(user, date(20), "R3");
		assertEquals(set("R1", "R2"), us.findActiveUserSessionIds(user));
		us.removeUserSessionByDate(user, date(20), "R3");
		assertEquals(set("R1", "R2"), us.findUserSessionIds(user));
		assertNull(us.findUserSessionByDate(user, date(20)));
	}

	// getConflictedSessionDao: conflicted keys "<date>#<recId>", by range (the end date's own in it) and from a date on;
	// clearSessionKey saves an active one, releaseSessionKey deletes it
	@Test
	public void conflictedSessionDaoConflictedSessions() {
		ConflictedSessionDao cs = f.getConflictedSessionDao();
		String user = "Pat" + u;
		cs.addSessionKeyByDate(user, date(10), "R1");
		// addSessionKey takes the date already formatted by Utils.formatDate, while the *ByDate
		// forms format it themselves.
		cs.addSessionKey(user, Utils.formatDate(date(20)), "R2");
		assertEquals(set("R1", "R2"), cs.findConflictedIds(user));
		// The range end is inclusive: date(10) is the end, and R1 at date(10) is in it.
		assertEquals(set("R1"), cs.findConflictedIdsInRange(user, date(5), date(10)));
		assertEquals(set("R2"), cs.findConflictedIdsByDate(user, date(15)));
		// From date(10) on includes R1 at date(10) itself.
		assertEquals(set("R1", "R2"), cs.findConflictedIdsByDate(user, date(10)));
		// The key is the formatted date, then "#", then the record id.
		assertEquals("R2", cs.findConflicted(user, Utils.formatDate(date(20)) + "#R2").getRecId());

		cs.addActiveSessionKeyByDate(user, date(10), "R1");
		assertEquals(set("R1"), cs.findActiveConflictedIds(user));
		cs.removeActiveSessionKeyByDate(user, date(10), "R1");
		assertTrue(cs.findActiveConflictedIds(user).isEmpty());
		cs.removeSessionKeyByDate(user, date(10), "R1");
		assertNull(cs.findConflictedByDate(user, date(10), "R1"));
		assertEquals(set("R2"), cs.findConflictedIds(user));
	}

	// getTokenDao: shares received (by id, date, e-mail) and "shared by me"
	@Test
	public void tokenDaoShares() {
		TokenDao td = f.getTokenDao();
		String recv = "DocR" + u, sender = "DocS" + u, sess = "Rec" + u;
		login(recv, "r" + u + "@x");
		SharedItem si = new SharedItem();
		si.setId(recv);
		si.setDateDate(date(1));
		si.setSession(sess);
		si.setSender(sender);
		si.setComment("c");
		td.saveToken(si);
		assertEquals(sess, td.findTokens(recv).get(0).getSession());
		assertEquals("c", td.findTokenByDate(recv, date(1)).getComment());
		assertEquals(1, td.listTokens("r" + u + "@x").size());
		// An unknown e-mail gives null here, whereas getSessionKeys gives an empty set.
		assertNull(td.listTokens("nobody" + u));
		assertEquals(recv, td.findTokensBySender(sender).get(0).getId());
		td.removeTokenByDate(recv, date(1));
		assertTrue(td.findTokens(recv).isEmpty());
		// Removing the receiver's share also clears it from the sender's view.
		assertTrue(td.findTokensBySender(sender).isEmpty());
	}

	// getIndexDao: addIndexEntry adds the two-way doctor-patient link, removeIndexEntry deletes it
	@Test
	public void indexDaoDoctorPatientLinks() {
		IndexDao ix = f.getIndexDao();
		String doc = "Doc" + u, pat = "Pat" + u;
		ix.addIndexEntry(doc, pat);
		// One addIndexEntry call makes the link readable from both the doctor and the patient
		// side.
		assertEquals(set(pat), ix.findIndexKeys(doc));
		assertEquals(set(doc), ix.findIndexValues(pat));
		assertEquals(pat, ix.findIndex(doc, pat).getPatId());
		assertEquals(doc, ix.findIndexEntry(doc, pat).getDocId());
		ix.removeIndexEntry(doc, pat);
		assertTrue(ix.findIndexKeys(doc).isEmpty());
		assertNull(ix.findIndexEntry(doc, pat));
		// Removing a link that is already gone does not throw.
		ix.removeIndexEntry(doc, pat);
	}

	// getRecordDao: user-device links; updateRecord saves, deleteRecord deletes both rows
	@Test
	public void recordDaoUserDevices() {
		RecordDao rd = f.getRecordDao();
		String user = "Usr" + u, dev = "Dev" + u;
		UserDevice ud = new UserDevice();
		ud.setId(user);
		ud.setDeviceId(dev);
		rd.saveRecord(ud);
		assertEquals(dev, rd.findRecords(user).get(0).getDeviceId());
		assertEquals(user, rd.findRecordsByKey(dev).get(0).getId());
		UserDevice other = new UserDevice();
		other.setId(user);
		other.setDeviceId(dev + "b");
		// A different device id adds a second link rather than replacing the first, so the user
		// has two.
		rd.updateRecord(other);
		assertEquals(2, rd.findRecords(user).size());
		rd.deleteRecord(ud);
		assertNull(rd.findRecord(user, dev));
		// The device-side row is gone as well, so findRecordsByKey(dev) is empty.
		assertTrue(rd.findRecordsByKey(dev).isEmpty());
	}

	// getDeviceSessionsDao: sessions per device
	@Test
	public void deviceSessionsDaoDeviceSessions() {
		DeviceSessionsDao ds = f.getDeviceSessionsDao();
		DeviceSession s = new DeviceSession();
		s.setDeviceId("Dev" + u);
		s.setSession("Rec" + u);
		ds.add(s);
		assertEquals("Rec" + u, ds.getSessions("Dev" + u).get(0).getSession());
		assertNotNull(ds.get("Dev" + u, "Rec" + u));
		ds.delete(s);
		assertNull(ds.get("Dev" + u, "Rec" + u));
	}

	// getReportDao: users' keys
	@Test
	public void reportDaoUserKeys() {
		ReportDao kd = f.getReportDao();
		UserKeys k = new UserKeys();
		k.setId("Usr" + u);
		k.setKey("K1");
		k.setSigned(0);
		kd.saveReport(k);
		assertEquals("K1", kd.findReport("Usr" + u).getKey());
		k.setSigned(1);
		kd.updateReport(k);
		// updateReport overwrites the stored signed value with 1.
		assertEquals(Integer.valueOf(1), kd.findReport("Usr" + u).getSigned());
		kd.removeReport("Usr" + u);
		assertNull(kd.findReport("Usr" + u));
		kd.removeReport("Usr" + u);
	}

	private static UserDeviceLog log(String user, String dev, Date date, String recId) {
		UserDeviceLog l = new UserDeviceLog();
		l.setUserId(user);
		l.setDeviceId(dev);
		l.setDateDate(date);
		l.setRecordId(recId);
		l.setDuration(5L);
		return l;
	}

	// getSharingService: the record log by user and by device (the *ByKey* forms take a device id)
	@Test
	public void sharingServiceRecordLog() {
		DatedRecordDao ld = f.getSharingService();
		String user = "Usr" + u, dev = "Dev" + u;
		ld.saveDatedRecord(log(user, dev, date(10), "R1"));
		ld.saveDatedRecord(log(user, dev, date(20), "R2"));
		assertEquals(2, ld.findDatedRecords(user).size());
		assertEquals(2, ld.findDatedRecordsByKey(dev).size());
		assertEquals("R1", ld.findDatedRecordsInRange(user, date(5), date(15)).get(0).getRecordId());
		// The device-and-date form returns records from that date on, so date(10) yields both R1
		// and R2.
		assertEquals(2, ld.findDatedRecordsByKeyDate(dev, date(10)).size());
		assertEquals(user, ld.findDatedRecordByKeyAndDate(dev, date(20)).getUserId());
		ld.removeDatedRecords(user, date(10));
		assertNull(ld.findDatedRecordByDate(user, date(10)));
		// Removing by user and date also drops the record from the device-side view.
		assertNull(ld.findDatedRecordByKeyAndDate(dev, date(10)));
		// Clearing by device and date(20) removes R2, leaving both views empty.
		ld.clearDatedRecords(dev, date(20));
		assertTrue(ld.findDatedRecords(user).isEmpty());
		assertTrue(ld.findDatedRecordsByKey(dev).isEmpty());
	}

	// getCacheService: devices; delete is the UPDATE save, update deletes
	@Test
	public void cacheServiceDevices() {
		Repository<Device> dv = f.getCacheService();
		String id = "Dev" + u;
		Device d = new Device();
		d.setDeviceId(id);
		d.setLicenseId("Lic1");
		d.setRecordsCount(3);
		dv.save(d);
		assertEquals("Lic1", dv.findById(id).getLicenseId());
		assertTrue(f.getRangeDictionaryDao().getDeviceIds().contains(id));
		d.setRecordsCount(4);
		dv.delete(d);
		assertEquals(Integer.valueOf(4), dv.findById(id).getRecordsCount());
		// The missing id is skipped, so one device comes back.
		assertEquals(1, dv.findAllByIds(set(id, "DevMissing" + u)).size());
		dv.update(d);
		// update removes both the device and its id in the range dictionary.
		assertNull(dv.findById(id));
		assertFalse(f.getRangeDictionaryDao().getDeviceIds().contains(id));
		// Deleting a missing device does not throw.
		dv.deleteById(id);
	}

	// getEntityService: device licences (getConflicted is (deviceId, licenseId))
	@Test
	public void entityServiceDeviceLicences() {
		ConflictedSessionStore lm = f.getEntityService();
		String dev = "Dev" + u, lic = "Lic" + u;
		DeviceLicense l = new DeviceLicense();
		l.setDeviceId(dev);
		l.setLicenseId(lic);
		l.setOfflineLimit(3);
		lm.saveConflicted(l);
		assertEquals(3, lm.getConflicted(dev, lic).getOfflineLimit());
		// getConflictedByUser takes the device id here and finds its single licence.
		assertEquals(1, lm.getConflictedByUser(dev).size());
		assertTrue(f.getRangeDictionaryDao().getLicenseIds().contains(lic));
		// Deleting a licence also drops its id from the range dictionary, and a repeated delete is
		// quiet.
		lm.deleteConflictedByDate(dev, lic);
		assertNull(lm.getConflicted(dev, lic));
		assertFalse(f.getRangeDictionaryDao().getLicenseIds().contains(lic));
		lm.deleteConflictedByDate(dev, lic);
	}

	// getSyncService: min/max counters; deleteLicense increments max (from 0 when absent)
	@Test
	public void syncServiceMinMaxCounters() {
		LicenseDao mm = f.getSyncService();
		String item = "item" + u;
		mm.deleteLicense(item);
		mm.deleteLicense(item);
		// Two increments on an absent item count up from 0 to 1 and then to 2.
		assertEquals(Long.valueOf(2), mm.findLicense(item).getValue());
		mm.saveLimit(item, 10L);
		mm.updateLimit(item, 3L);
		assertEquals(Long.valueOf(10), mm.findLicense(item).getValue());
		// saveLimit sets the value read by findLicense to 10, and updateLimit sets the one read by
		// findByKey to 3.
		assertEquals(Long.valueOf(3), mm.findByKey(item).getValue());
		MinMaxEntity max = mm.findLicense(item);
		max.setValue(11L);
		mm.saveLicense(max);
		assertEquals(Long.valueOf(11), mm.findLicense(item).getValue());
		mm.deleteByKey(item);
		assertNull(mm.findLicense(item));
		// deleteByKey clears both counters.
		assertNull(mm.findByKey(item));
	}

	// RecordIds: new record, device, patient and document ids; patient ids to bytes and back
	@Test
	public void recordIds() {
		Date t = date(0);
		String rec = RecordIds.newRecordId("ECG", "42", t);
		// Record ids are "Rec" followed by 40 upper-case hex digits.
		assertTrue(rec.matches("Rec[0-9A-F]{40}"));
		// The same inputs always give the same id, and a different date gives a different one.
		assertEquals(rec, RecordIds.newRecordId("ECG", "42", t));
		assertFalse(rec.equals(RecordIds.newRecordId("ECG", "42", date(1))));
		assertTrue(RecordIds.newDeviceId("ECG", "42").matches("Dev[0-9A-F]{40}"));
		assertTrue(RecordIds.newDocumentId("Ivanov", 7).matches("Doc[0-9A-F]{40}"));
		String pat = RecordIds.newPatientId("Ivanov", t, 7);
		assertTrue(IdValidator.isPatientId(pat));
		// The last argument changes the patient id, so 7 and 8 give different ids.
		assertFalse(pat.equals(RecordIds.newPatientId("Ivanov", t, 8)));
		// Converting a patient id to bytes and back yields the same string.
		assertEquals(pat, RecordIds.patIdOf(RecordIds.patIdToBytes(pat)));
		// A "Doc" prefix on an otherwise valid patient id, the short "Pat12" and null are all
		// rejected with IllegalArgumentException.
		for (String bad : new String[] { "Doc" + pat.substring(3), "Pat12", null }) {
			try {
				RecordIds.patIdToBytes(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
