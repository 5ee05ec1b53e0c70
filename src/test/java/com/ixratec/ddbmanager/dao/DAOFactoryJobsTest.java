/*
 * Exercises each DAO that DAOFactory hands out, one test per DAO, through save, read, update and
 * delete calls whose effects are asserted. setUp builds a factory after StandIns.start() and takes
 * a nanoTime suffix u. u is appended to the ids the tests write, so rows from earlier tests or
 * runs do not collide with the current ones. Helpers build minimal sessions and patients, id sets,
 * and Dates spaced one minute apart.
 */
package com.ixratec.ddbmanager.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.auth.BasicAWSCredentials;
import com.ixratec.ddbmanager.entities.DoctorEntity;
import com.ixratec.ddbmanager.entities.SessionEntity;
import com.ixratec.ddbmanager.entities.SharedEntity;
import com.ixratec.ddbmanager.entities.UserPatientEntity;
import com.ixratec.ddbmanager.entities.UserSessionEntity;
import com.ixratec.ddbmanager.exceptions.DynamoManagerRuntimeException;
import com.ixratec.s3manager.Device;
import com.ixratec.s3manager.DeviceLicense;
import com.ixratec.s3manager.DeviceSession;
import com.ixratec.s3manager.MinMaxEntity;
import com.ixratec.s3manager.PatientEntity;
import com.ixratec.s3manager.SharedItem;
import com.ixratec.s3manager.UserDevice;
import com.ixratec.s3manager.UserDeviceLog;
import com.ixratec.s3manager.UserKeys;
import com.ixratec.s3manager.UserProfile;
import com.ixratec.s3manager.Utils;
import com.ixratec.stubs.StandIns;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * One test a job of DAOFactory's getters, against the DynamoDB stand-in.
 */
public class DAOFactoryJobsTest {

	/**
	 * Each call starts StandIns before building the factory, with fixed literal credentials and
	 * null as the second argument.
	 */
	static DAOFactory factory() {
		StandIns.start();
		return DAOFactory.getDynamoDBDAOFactory(new BasicAWSCredentials("a", "b"), null);
	}

	static Set<String> set(String... ids) {
		return new HashSet<String>(Arrays.asList(ids));
	}

	/**
	 * Minutes after a fixed offset: date(0) is 1300000000000 ms and date(3) is 180000 ms later, so
	 * consecutive values differ by one minute.
	 */
	static Date date(long t) {
		return new Date(1300000000000L + t * 60000L);
	}

	private DAOFactory f;
	private String u;

	@Before
	public void setUp() {
		f = factory();
		// nanoTime differs between calls, so each test's ids differ from every other test's and
		// run's.
		u = Long.toString(System.nanoTime());
	}

	private SessionEntity session(String id, String patient) {
		SessionEntity s = new SessionEntity();
		s.setId(id);
		s.setPatient(patient);
		return s;
	}

	/**
	 * The patient's sessions set holds the given session ids; pass none for an empty set.
	 */
	private PatientEntity patient(String id, String login, String... sessions) {
		PatientEntity p = new PatientEntity();
		p.setId(id);
		p.setLogin(login);
		p.setSessions(set(sessions));
		return p;
	}

	@Test
	public void doctorDao() {
		DoctorDAO dao = f.getDoctorDao();
		// Sessions and patients are saved first so that the doctor loads below can resolve S1, S2,
		// P1 and P2 into entities.
		f.getSessionDao().save(session("S1" + u, "P1" + u));
		f.getSessionDao().save(session("S2" + u, "P2" + u));
		f.getPatientDao().save(patient("P1" + u, null, "S1" + u));
		f.getPatientDao().save(patient("P2" + u, null, "S2" + u));
		DoctorEntity d1 = new DoctorEntity();
		d1.setId("D1" + u);
		d1.setLogin("l1" + u);
		d1.setPassword("pw" + u);
		d1.setPatients(set("P1" + u));
		d1.setSessions(set("S1" + u));
		dao.save(d1);
		DoctorEntity d2 = new DoctorEntity();
		d2.setId("D2" + u);
		d2.setLogin("l2" + u);
		// d2 has no sessions or patients of its own; S2 and P2 reach it only through the share
		// below.
		dao.saveOrUpdate(d2);
		assertTrue(dao.isLoginExists("l1" + u) && dao.isIdExists("D2" + u));
		assertEquals("D1" + u, dao.getByLogin("l1" + u).getId());
		// Shares S2 with D2 under comment "look". Afterwards D2's loaded session list starts with
		// S2 flagged as shared, and its patient list starts with P2, that session's patient.
		dao.shareSession(dao.get("D1" + u), "D2" + u, "S2" + u, "look", true);
		DoctorEntity full = dao.getByLoginWithSessionsPatients("l2" + u);
		assertEquals("S2" + u, full.getSessionsList().get(0).getId());
		assertTrue(full.getSessionsList().get(0).isShared());
		assertEquals("look", full.getSessionsList().get(0).getSharedComment());
		assertEquals("P2" + u, full.getPatientsList().get(0).getId());
		full = dao.getWithSessionsPatients("D1" + u);
		assertEquals("S1" + u, full.getSessionsList().get(0).getId());
		assertEquals("P1" + u, full.getPatientsList().get(0).getId());
		Thread.currentThread().interrupt(); // an interrupted wait for the loads is an error, and the interrupt is kept
		try {
			dao.getWithSessionsPatients("D1" + u);
			fail();
		} catch (DynamoManagerRuntimeException e) {
			// Thread.interrupted() both checks and clears the flag, so the later steps in this
			// test run uninterrupted.
			assertTrue(Thread.interrupted());
		}
		// a loaded doctor's shares: one added or deleted before the list is read keeps the others; no comment stays none
		d1 = dao.consistentGet("D1" + u);
		// The share to D2 made above is the first entry, and this one makes the second.
		d1.addShared(new SharedEntity("S9" + u, "D9" + u, null, false));
		assertEquals(2, d1.getSharedList().size());
		dao.saveOrUpdate(d1);
		d1 = dao.consistentGet("D1" + u);
		// The deletion stays in memory only: d1 is reloaded next without being saved, so both
		// stored entries are still read.
		d1.deleteShared(0);
		assertEquals(1, d1.getShared().size());
		d1 = dao.consistentGet("D1" + u);
		for (SharedEntity s : d1.getSharedList()) {
			assertEquals(s.getDoctorId().equals("D9" + u) ? null : "look", s.getComment());
		}
		// toString must not expose the password set earlier.
		assertFalse(d1.toString().contains("pw" + u));
		dao.deleteShare(d1, "D2" + u, "S2" + u);
		// D2 had no sessions besides the shared S2, so removing the share empties its list.
		assertTrue(dao.getWithSessionsPatients("D2" + u).getSessionsList().isEmpty());
		d1 = dao.get("D1" + u);
		d1.setFirstName("Ivan");
		d1.setLogin("l3" + u);
		// update with a changed login moves the lookup: the old login is gone, the new one
		// resolves to D1, and the session set is kept.
		dao.update(d1);
		assertFalse(dao.isLoginExists("l1" + u));
		assertEquals("Ivan", dao.getByLogin("l3" + u).getFirstName());
		assertEquals(set("S1" + u), dao.get("D1" + u).getSessions());
		// Deleting by login and deleting by id both remove the doctor's id and its login.
		dao.deleteByLogin("l3" + u);
		dao.delete("D2" + u);
		assertNull(dao.get("D1" + u));
		assertFalse(dao.isIdExists("D2" + u) || dao.isLoginExists("l2" + u));
	}

	@Test
	public void sessionDao() {
		SessionDao dao = f.getSessionDao();
		SessionEntity s = session("S1" + u, "P1" + u);
		dao.save(s);
		dao.save(session("S2" + u, "P2" + u));
		s = dao.get("S1" + u);
		s.setRemark1("checked");
		dao.saveOrUpdate(s);
		assertEquals("checked", dao.get("S1" + u).getRemark1());
		// The saveOrUpdate after the first save raises the version to 2.
		assertEquals(Long.valueOf(2), dao.get("S1" + u).getVersion());
		assertEquals(2, dao.getSessions(set("S1" + u, "S2" + u)).size());
		dao.delete("S1" + u);
		// delete accepts either an id or a loaded entity; both forms are used here.
		dao.delete(dao.get("S2" + u));
		assertTrue(dao.getSessions(set("S1" + u, "S2" + u)).isEmpty());
	}

	@Test
	public void patientDao() {
		PatientDao dao = f.getPatientDao();
		f.getSessionDao().save(session("S1" + u, "P1" + u));
		dao.save(patient("P1" + u, "login" + u, "S1" + u));
		PatientEntity p = dao.getByLogin("login" + u);
		p.setFirstName("Petr");
		dao.saveOrUpdate(p);
		assertEquals("Petr", dao.get("P1" + u).getFirstName());
		// getWithSessions resolves the patient's session id S1 into the entity saved above.
		assertEquals("S1" + u, dao.getWithSessions("P1" + u).getSessionsList().get(0).getId());
		dao.delete("P1" + u);
		assertNull(dao.get("P1" + u));
		// Deleting the patient also removes its login lookup.
		assertNull(dao.getByLogin("login" + u));
	}

	@Test
	public void rangeDictionaryDao() {
		DictionaryDao dao = f.getRangeDictionaryDao();
		// Each kind has its own add and getAll; deletes come in single-id and set forms, and
		// devices are checked with both.
		dao.addSession("S" + u);
		dao.addDoctor("D" + u);
		dao.addPatient("P" + u);
		dao.addLicense("L" + u);
		dao.addDevice("V" + u);
		dao.addDevice("W" + u);
		assertTrue(dao.getAllSessions().contains("S" + u) && dao.getAllDoctors().contains("D" + u)
				&& dao.getAllPatients().contains("P" + u) && dao.getAllLicenses().contains("L" + u)
				&& dao.getAllDevices().containsAll(set("V" + u, "W" + u)));
		dao.deleteSession("S" + u);
		dao.deleteDoctors(set("D" + u));
		dao.deletePatient("P" + u);
		dao.deleteLicenses(set("L" + u));
		dao.deleteDevice("V" + u);
		dao.deleteDevices(set("W" + u));
		assertFalse(dao.getAllSessions().contains("S" + u) || dao.getAllDoctors().contains("D" + u)
				|| dao.getAllPatients().contains("P" + u) || dao.getAllLicenses().contains("L" + u)
				|| dao.getAllDevices().contains("V" + u) || dao.getAllDevices().contains("W" + u));
	}

	@Test
	public void userDoctorAndPatientDaosBySeveralIds() {
		UserDoctorDao doctors = f.getUserDoctorDao();
		UserPatientDao patients = f.getUserPatientDao();
		for (String n : Arrays.asList("1", "2")) {
			UserProfile d = new UserProfile();
			d.setId("D" + n + u);
			d.setEmail("d" + n + u);
			d.setBirthdayDate(date(1));
			doctors.save(d);
			UserPatientEntity p = new UserPatientEntity();
			p.setId("P" + n + u);
			p.setEmail("p" + n + u);
			patients.save(p);
		}
		List<UserProfile> ds = doctors.getDoctors(set("D1" + u, "D2" + u));
		assertEquals(2, ds.size());
		// Both doctors carry date(1), so whichever comes first, its Date view must equal the Date
		// that was set.
		assertEquals(date(1), ds.get(0).getBirthdayDate());
		assertEquals(2, patients.getPatients(set("P1" + u, "P2" + u)).size());
		// a patient saved without an e-mail gets his login row when one is set
		UserPatientEntity p3 = new UserPatientEntity();
		p3.setId("P3" + u);
		patients.save(p3);
		p3.setEmail("p3" + u);
		// update, not save, adds the e-mail, and getByEmail then finds the patient.
		patients.update(p3);
		assertEquals("P3" + u, patients.getByEmail("p3" + u).getId());
		// Deletes by e-mail and by id also drop the ids from the range dictionary, as checked
		// below for D1 and P1.
		doctors.deleteByEmail("d1" + u);
		doctors.delete("D2" + u);
		patients.deleteByEmail("p1" + u);
		patients.delete("P2" + u);
		assertTrue(doctors.getDoctors(set("D1" + u, "D2" + u)).isEmpty());
		assertTrue(patients.getPatients(set("P1" + u, "P2" + u)).isEmpty());
		assertNull(doctors.getByEmail("d1" + u));
		assertNull(patients.getByEmail("p1" + u));
		assertFalse(f.getRangeDictionaryDao().getAllDoctors().contains("D1" + u));
		assertFalse(f.getRangeDictionaryDao().getAllPatients().contains("P1" + u));
	}

	private String saveUserWithEmail(String id) {
		UserPatientEntity p = new UserPatientEntity();
		p.setId(id);
		p.setEmail(id + "@mail");
		f.getUserPatientDao().save(p);
		return p.getEmail();
	}

	@Test
	public void userSessionsDao() {
		UserSessionsDao dao = f.getUserSessionsDao();
		String email = saveUserWithEmail("U" + u);
		// R0 and R1 share date(1): R1, saved last, is the stored row and R0 only a conflicted one
		for (int i = 0; i <= 3; i++) {
			UserSessionEntity s = new UserSessionEntity();
			s.setId("U" + u);
			s.setDateDate(date(i == 0 ? 1 : i));
			s.setSession("R" + i);
			dao.add(s);
		}
		// Without dates, get returns the conflicted R0 as well as the stored rows.
		assertEquals(set("R0", "R1", "R2", "R3"), dao.get("U" + u));
		// The date range includes both ends: date(2) to date(3) returns R2 and R3.
		assertEquals(set("R2", "R3"), dao.get("U" + u, date(2), date(3)));
		// With a single date, getByEmail returns sessions from that date on.
		assertEquals(set("R2", "R3"), dao.getByEmail(email, date(2)));
		assertEquals("R2", dao.getSessionEntity("U" + u, date(2)).getSession());
		// copyToActive copies only the named session; copyAllToActive then adds the rest.
		dao.copyToActive("U" + u, date(1), "R0");
		assertEquals(set("R0"), dao.getActiveByEmail(email));
		dao.copyAllToActive("U" + u);
		assertEquals(set("R0", "R1", "R2", "R3"), dao.getActive("U" + u));
		assertEquals(set("R3"), dao.getActive("U" + u, date(3), date(4)));
		// Stored and active sets are separate: deleting R1 changes only the stored set, and
		// deleting R2 changes only the active set.
		dao.delete("U" + u, date(1), "R1");
		dao.deleteActive("U" + u, date(2), "R2");
		assertEquals(set("R0", "R2", "R3"), dao.get("U" + u));
		assertEquals(set("R0", "R1", "R3"), dao.getActive("U" + u));
		// A session saved through the conflicted-session DAO's saveActive shows up in this DAO's
		// active entities.
		f.getUserConflictedSessionDao().saveActive("U" + u, date(4), "R4");
		assertEquals("R4", dao.getActiveSessionEntities("U" + u, date(4), date(5)).get(0).getSession());
	}

	@Test
	public void userConflictedSessionDao() {
		UserConflictedSessionDao dao = f.getUserConflictedSessionDao();
		dao.save("U" + u, date(1), "R1");
		// save takes the date either as a Date or as the string Utils.formatDate yields.
		dao.save("U" + u, Utils.formatDate(date(2)), "R2");
		dao.saveActive("U" + u, date(1), "R1");
		assertEquals(set("R1", "R2"), dao.getSessions("U" + u));
		assertEquals("R2", dao.get("U" + u, date(2), "R2").getRecId());
		// getSessionsList returns the date as that same formatted string.
		assertEquals(Utils.formatDate(date(1)), dao.getSessionsList("U" + u, date(0), date(2)).get(0).getDate());
		assertEquals(set("R1", "R2"), dao.getSessions("U" + u, date(0), date(2)));
		// With one date, the result holds sessions from date(1) on, so both R1 and R2.
		assertEquals(set("R1", "R2"), dao.getSessions("U" + u, date(1)));
		// Only R1 was passed to saveActive, so only R1 is active.
		assertEquals(set("R1"), dao.getActiveSessions("U" + u));
		dao.delete("U" + u, date(1), "R1");
		dao.deleteActive("U" + u, date(1), "R1");
		assertEquals(set("R2"), dao.getSessions("U" + u));
		assertTrue(dao.getAllActive("U" + u).isEmpty());
	}

	@Test
	public void userSharedSessionsDao() {
		UserSharedSessionsDao dao = f.getUserSharedSessionsDao();
		String email = saveUserWithEmail("R" + u);
		SharedItem shared = new SharedItem();
		shared.setId("R" + u);
		shared.setDateDate(date(5));
		shared.setSession("S" + u);
		shared.setSender("X" + u);
		shared.setComment("see");
		dao.share(shared);
		// get reads by receiver, getByEmail by the receiver's e-mail and getMyShared by sender,
		// and each sees the one share.
		assertEquals("S" + u, dao.get("R" + u).get(0).getSession());
		assertEquals("see", dao.getByEmail(email).get(0).getComment());
		assertEquals("R" + u, dao.getMyShared("X" + u).get(0).getId());
		// Deleting the receiver's row also clears the sender-side list.
		dao.delete("R" + u, date(5));
		assertNull(dao.get("R" + u, date(5)));
		assertTrue(dao.get("R" + u).isEmpty() && dao.getMyShared("X" + u).isEmpty());
	}

	@Test
	public void userPatientsDao() {
		UserPatientsDao dao = f.getUserPatientsDao();
		dao.add("D" + u, "P1" + u);
		dao.add("D" + u, "P2" + u);
		assertEquals(set("P1" + u, "P2" + u), dao.getPatients("D" + u));
		// The link reads from both sides: patients by doctor and doctors by patient.
		assertEquals(set("D" + u), dao.getDoctors("P1" + u));
		dao.delete("D" + u, "P1" + u);
		assertEquals(set("P2" + u), dao.getPatients("D" + u));
		assertTrue(dao.getDoctors("P1" + u).isEmpty());
	}

	@Test
	public void userDevicesDao() {
		UserDevicesDao dao = f.getUserDevicesDao();
		UserDevice ud = new UserDevice();
		ud.setId("U" + u);
		ud.setDeviceId("V" + u);
		dao.save(ud);
		assertEquals("V" + u, dao.getDevices("U" + u).get(0).getDeviceId());
		assertEquals("U" + u, dao.getUsers("V" + u).get(0).getId());
		// delete takes the entity fetched by user id and device id; both lookup directions are
		// then empty.
		dao.delete(dao.get("U" + u, "V" + u));
		assertTrue(dao.getDevices("U" + u).isEmpty() && dao.getUsers("V" + u).isEmpty());
	}

	@Test
	public void deviceSessionsDao() {
		DeviceSessionsDao dao = f.getDeviceSessionsDao();
		DeviceSession ds = new DeviceSession();
		ds.setDeviceId("V" + u);
		ds.setSession("S" + u);
		dao.add(ds);
		assertEquals("S" + u, dao.get("V" + u, "S" + u).getSession());
		// getSessions lists by device, and here holds only the one session added.
		assertEquals(1, dao.getSessions("V" + u).size());
		dao.delete(ds);
		assertTrue(dao.getSessions("V" + u).isEmpty());
	}

	@Test
	public void userKeyDao() {
		UserKeyDao dao = f.getUserKeyDao();
		UserKeys key = new UserKeys();
		key.setId("U" + u);
		key.setKey("-----BEGIN PGP PUBLIC KEY BLOCK-----");
		key.setSigned(0);
		dao.save(key);
		key.setSigned(1);
		// update overwrites signed from 0 to 1.
		dao.update(key);
		assertEquals(Integer.valueOf(1), dao.get("U" + u).getSigned());
		dao.delete("U" + u);
		assertNull(dao.get("U" + u));
	}

	@Test
	public void userDevicesLogDao() {
		UserDevicesLogDao dao = f.getUserDevicesLogDao();
		for (int i = 1; i <= 3; i++) {
			UserDeviceLog log = new UserDeviceLog();
			log.setUserId("U" + u);
			log.setDeviceId("V" + u);
			log.setDateDate(date(i));
			log.setRecordId("R" + i);
			// R1 to R3 get durations 60, 120 and 180 at date(1) to date(3).
			log.setDuration(60L * i);
			dao.add(log);
		}
		// Range ends are inclusive: date(2) to date(3) gives two entries, and from date(3) on
		// gives one.
		assertEquals(2, dao.getAllByUserId("U" + u, date(2), date(3)).size());
		assertEquals(1, dao.getAllByUserId("U" + u, date(3)).size());
		assertEquals(1, dao.getAllByDeviceId("V" + u, date(3)).size());
		List<UserDeviceLog> byDevice = dao.getAllByDeviceId("V" + u, date(1), date(2));
		assertEquals(2, byDevice.size());
		assertEquals("U" + u, byDevice.get(0).getUserId());
		// The entry at date(2) is R2, with duration 60 * 2 = 120.
		assertEquals(Long.valueOf(120), dao.getByDeviceId("V" + u, date(2)).getDuration());
		// deleteByDeviceId removes R1 and deleteByUserId removes R2. Each deletion shows in both
		// the by-user and the by-device reads, leaving only R3.
		dao.deleteByDeviceId("V" + u, date(1));
		dao.deleteByUserId("U" + u, date(2));
		assertEquals("R3", dao.getAllByUserId("U" + u).get(0).getRecordId());
		assertEquals(1, dao.getAllByDeviceId("V" + u).size());
	}

	@Test
	public void devicesDao() {
		DevicesDao dao = f.getDevicesDao();
		for (String n : Arrays.asList("1", "2")) {
			Device d = new Device();
			d.setDeviceId("V" + n + u);
			d.setLicenseId("Lic" + n);
			d.setRecordsCount(0);
			dao.add(d);
		}
		// add also records the device id in the range dictionary, and delete below removes it.
		assertTrue(f.getRangeDictionaryDao().getAllDevices().contains("V1" + u));
		Device d = dao.get("V1" + u);
		d.setRecordsCount(5);
		d.setUpdatedDate(date(3));
		dao.update(d);
		assertEquals(Integer.valueOf(5), dao.get("V1" + u).getRecordsCount());
		// setUpdatedDate stores the formatted string that getUpdated reads back.
		assertEquals(Utils.formatDate(date(3)), dao.get("V1" + u).getUpdated());
		assertEquals(2, dao.get(set("V1" + u, "V2" + u)).size());
		dao.delete("V1" + u);
		dao.delete(dao.get("V2" + u));
		assertTrue(dao.get(set("V1" + u, "V2" + u)).isEmpty());
		assertFalse(f.getRangeDictionaryDao().getAllDevices().contains("V1" + u));
	}

	@Test
	public void licensesDao() {
		LicensesDao dao = f.getLicensesDao();
		for (String n : Arrays.asList("1", "2")) {
			DeviceLicense l = new DeviceLicense();
			l.setDeviceId("V" + u);
			l.setLicenseId("Lic" + n + u);
			l.setOfflineLimit(10);
			l.setExpirationDateDate(date(9));
			dao.add(l);
		}
		assertTrue(f.getRangeDictionaryDao().getAllLicenses().contains("Lic1" + u));
		// The expiration set as a Date reads back equal.
		assertEquals(date(9), dao.get("V" + u, "Lic1" + u).getExpirationDateDate());
		assertEquals(2, dao.get("V" + u).size());
		dao.delete("V" + u, "Lic1" + u);
		// Deleting by key pair and deleting a loaded entity both drop the license, and its
		// dictionary entry goes with it.
		dao.delete(dao.get("V" + u, "Lic2" + u));
		assertTrue(dao.get("V" + u).isEmpty());
		assertFalse(f.getRangeDictionaryDao().getAllLicenses().contains("Lic2" + u));
	}

	@Test
	public void minMaxDao() {
		MinMaxDao dao = f.getMinMaxDao();
		// incMax on a missing key starts the value at 1; after setMax to 10 it gives 11.
		dao.incMax("a" + u);
		assertEquals(Long.valueOf(1), dao.getMax("a" + u).getValue());
		dao.setMax("a" + u, 10L);
		dao.setMin("a" + u, 2L);
		dao.incMax("a" + u);
		assertEquals(Long.valueOf(11), dao.getMax("a" + u).getValue());
		MinMaxEntity min = dao.getMin("a" + u);
		min.setValue(3L);
		// update writes the changed min entity back.
		dao.update(min);
		assertEquals(Long.valueOf(3), dao.getMin("a" + u).getValue());
		// delete removes both the max and the min for the key.
		dao.delete("a" + u);
		assertNull(dao.getMax("a" + u));
		assertNull(dao.getMin("a" + u));
	}
}
