/*
 * Checks the rules that the DAOs from one DAOFactory rest on. An update made from a copy loaded
 * before another update is refused with a conditional-check error, and the earlier write stays. A
 * login held by one doctor cannot be moved onto another. Lookups of absent keys give null, or an
 * empty collection, and deletes of absent keys do not throw. The session dictionary opens a new
 * numbered page once 100 ids are stored. Each test gets a fresh factory and a nanoTime suffix u,
 * appended to every key so that rows left by other runs do not match.
 */
package com.ixratec.ddbmanager.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.ixratec.ddbmanager.entities.DoctorEntity;
import com.ixratec.ddbmanager.entities.SessionEntity;
import com.ixratec.ddbmanager.exceptions.DynamoManagerRuntimeException;
import com.ixratec.s3manager.Dictionary;
import com.ixratec.s3manager.UserProfile;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the DAO jobs rest on: version check, taken logins, missing items, the paged dictionary's rollover.
 */
public class DaoRulesTest {

	private DAOFactory f;
	private String u;

	@Before
	public void setUp() {
		// The factory is built by DAOFactoryJobsTest.factory(), so both test classes exercise DAOs
		// made the same way.
		f = DAOFactoryJobsTest.factory();
		u = Long.toString(System.nanoTime());
	}

	/**
	 * DynamoDB reports a failed expected-version condition with this error code. Checking the
	 * code, not only the exception type, separates a version refusal from any other service error.
	 */
	private static void assertConditionFailed(AmazonServiceException e) {
		assertEquals("ConditionalCheckFailedException", e.getErrorCode());
	}

	@Test
	public void staleVersionRefused() {
		UserDoctorDao doctors = f.getUserDoctorDao();
		UserProfile doc = new UserProfile();
		doc.setId("D" + u);
		doc.setEmail("d" + u);
		doctors.save(doc);
		// Both copies are loaded before either update, so they carry the same version. Once first
		// is saved the stored version moves on, and stale's conditional write must fail.
		UserProfile first = doctors.get("D" + u);
		UserProfile stale = doctors.get("D" + u);
		first.setName("first");
		doctors.update(first);
		stale.setName("stale");
		try {
			doctors.update(stale);
			fail("stale doctor saved");
		} catch (AmazonServiceException e) {
			assertConditionFailed(e);
		}
		// The stored name is still "first", so the refused update wrote nothing.
		assertEquals("first", doctors.get("D" + u).getName());

		SessionDao sessions = f.getSessionDao();
		SessionEntity s = new SessionEntity();
		s.setId("S" + u);
		sessions.save(s);
		// staleSession is loaded first. The next line loads a second copy and saves it unchanged,
		// which still advances the stored version and leaves staleSession one version behind.
		SessionEntity staleSession = sessions.get("S" + u);
		sessions.saveOrUpdate(sessions.get("S" + u));
		staleSession.setRemark0("stale");
		try {
			sessions.saveOrUpdate(staleSession);
			fail("stale session saved");
		} catch (AmazonServiceException e) {
			assertConditionFailed(e);
		}
		// remark0 was never set on the stored item, so null shows the stale write was dropped.
		assertNull(sessions.get("S" + u).getRemark0());
	}

	@Test
	public void takenLoginRefused() {
		DoctorDAO dao = f.getDoctorDao();
		// Two doctors are stored with distinct ids and logins, D1u/l1u and D2u/l2u.
		for (String n : new String[] { "1", "2" }) {
			DoctorEntity d = new DoctorEntity();
			d.setId("D" + n + u);
			d.setLogin("l" + n + u);
			dao.save(d);
		}
		DoctorEntity second = dao.get("D2" + u);
		// D2's login is moved onto l1u, which D1 already holds.
		second.setLogin("l1" + u);
		try {
			dao.update(second);
			fail("taken login saved");
		} catch (DynamoManagerRuntimeException e) {
			// After the refusal, l1u still resolves to D1 and D2 keeps l2u, so neither row
			// changed.
			assertEquals("D1" + u, dao.getByLogin("l1" + u).getId());
			assertEquals("l2" + u, dao.get("D2" + u).getLogin());
		}
	}

	@Test
	public void missingItemsGiveNull() {
		String id = "none" + u;
		assertNull(f.getUserDoctorDao().get(id));
		assertNull(f.getUserDoctorDao().getByEmail(id));
		assertNull(f.getUserPatientDao().getByEmail(id));
		assertNull(f.getDoctorDao().getByLogin(id));
		assertNull(f.getDoctorDao().getByLoginWithSessionsPatients(id));
		assertNull(f.getDoctorDao().getWithSessionsPatients(id));
		assertNull(f.getPatientDao().getWithSessions(id));
		assertNull(f.getSessionDao().get(id));
		assertNull(f.getUserSharedSessionsDao().getByEmail(id));
		assertNull(f.getUserSessionsDao().getSessionEntity(id, new Date()));
		// Unlike the other lookups, getByEmail on user sessions yields an empty collection rather
		// than null.
		assertTrue(f.getUserSessionsDao().getByEmail(id).isEmpty());
		assertNull(f.getUserDevicesLogDao().getByDeviceId(id, new Date()));
		assertNull(f.getUserDevicesDao().get(id, id));
		assertNull(f.getDeviceSessionsDao().get(id, id));
		assertNull(f.getDevicesDao().get(id));
		assertNull(f.getLicensesDao().get(id, id));
		assertNull(f.getMinMaxDao().getMax(id));
		// deleting what is not there is quiet
		f.getUserPatientDao().delete(id);
		f.getUserKeyDao().delete(id);
		f.getDevicesDao().delete(id);
		f.getLicensesDao().delete(id, id);
		f.getUserSharedSessionsDao().delete(id, new Date());
		f.getUserDevicesLogDao().deleteByDeviceId(id, new Date());
	}

	@Test
	public void pagedDictionaryRollsOverAtHundredIds() {
		DictionaryDao dao = f.getDictionaryDao();
		// A separate DynamoDBMapper reads Dictionary rows directly, past DictionaryDao, so the
		// page layout can be checked. The row with range key -1 is the open page, and its
		// previousNumber names the last closed page.
		DynamoDBMapper mapper = new DynamoDBMapper(new AmazonDynamoDBClient(new BasicAWSCredentials("a", "b")));
		Dictionary open = mapper.load(Dictionary.class, DictionaryDao.SESSIONS, -1);
		// With no open page yet, numbering starts from 0.
		int before = open == null ? 0 : open.getPreviousNumber();
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < 100; i++) {
			ids.add("S" + i + "-" + u);
			dao.addSession("S" + i + "-" + u);
		}
		open = mapper.load(Dictionary.class, DictionaryDao.SESSIONS, -1);
		// Whatever the open page held before, 100 adds fill it once at 100 ids. previousNumber
		// therefore rises by one, and page before+1 holds 100 ids. For example, if the open page
		// held 30 ids, the 70th add fills it and the last 30 ids land on a fresh open page.
		assertEquals(before + 1, open.getPreviousNumber().intValue());
		assertEquals(100, mapper.load(Dictionary.class, DictionaryDao.SESSIONS, before + 1).getIds().size());
		assertTrue(dao.getAllSessions().containsAll(ids));
		// emptied pages stay readable and writable
		dao.deleteSessions(ids);
		// removeAll returns false only when none of ids is present, so every deleted id is gone,
		// including those on the closed page.
		assertFalse(dao.getAllSessions().removeAll(ids));
		dao.addSession("S" + u);
		assertTrue(dao.getAllSessions().contains("S" + u));
	}
}
