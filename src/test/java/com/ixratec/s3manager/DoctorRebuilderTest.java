/*
 * Checks DoctorRebuilder against S3. Sessions whose objects are found are kept with an updated
 * status and bucket. The others are deleted and removed from their doctor, their patient and the
 * range dictionary. The rebuild is started through S3ManagerImpl's createFolder by doctor id and
 * deleteFile by login, and directly through rebuildSessions and rebuildDoctor.
 */
package com.ixratec.s3manager;

import static com.ixratec.s3manager.ApiFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ixratec.ddbmanager.entities.SessionEntity;

/** Rebuilding doctors and sessions from what S3 holds (through S3ManagerImpl's createFolder/deleteFile too). */
public class DoctorRebuilderTest {

	@BeforeClass
	public static void settings() throws Exception {
		start();
	}

	@Test
	public void rebuildingADoctorKeepsAndUpdatesTheSessionsS3HoldsAndDropsTheOthersAlsoFromTheirPatients() throws Exception {
		String d = id("Doc"), p = id("Pat"), found = id("S"), gone = id("S"), other = id("S");
		put(bucket, found + ".rep", "report");
		put(bucket, found + ".wz2", "calculation");
		// found has .rep and .wz2 objects and status 2, while gone has no objects at all.
		session(found, d, p, day(1), 2);
		session(gone, d, p, day(2), 8);
		patient(p, set(gone, other));
		doctor(d, d + "@example.com", set(found, gone), set(p));

		api.createFolder(d);

		assertEquals(set(found), db().getDoctorEntityDao().findDoctor(d).getSessions());
		SessionEntity kept = db().getSessionDao().findSession(found);
		// Status 2 becomes 14, that is 8 | 4 | 2, once the objects are found.
		assertEquals("the new status is saved, the session not deleted", 8 | 4 | 2, kept.getStatus());
		assertEquals(bucket, kept.getBucket());
		assertNull(db().getSessionDao().findSession(gone));
		// Removing gone from the patient leaves his other session in place.
		assertEquals("the session's patient loses it", set(other), db().getPatientDao().loadPatient(p).getSessions());
		assertTrue(db().getRangeDictionaryDao().getSessionIds().contains(found));
		assertTrue(db().getRangeDictionaryDao().getDoctorIds().contains(d));
	}

	@Test
	public void rebuildingByLoginAndRebuildingAllSessionsFollowS3() throws Exception {
		String d = id("Doc"), login = d + "@example.com", signal = id("S"), kept = id("S"), lost = id("S");
		put(bucket, signal + ".sig", "signal");
		put(bucket, kept + ".mp3", "audio");
		session(signal, d, id("Pat"), day(1), 0);
		doctor(d, login, set(signal), set(id("Pat")));

		api.deleteFile(login);

		// The .sig object alone moves signal's status from 0 to 2.
		assertEquals(2, db().getSessionDao().findSession(signal).getStatus());
		assertTrue(db().getRangeDictionaryDao().getDoctorIds().contains(d));

		session(kept, d, id("Pat"), day(2), 0);
		session(lost, d, id("Pat"), day(3), 8);
		// Both ids are put in the range dictionary so the checks below show which one
		// rebuildSessions keeps.
		db().getRangeDictionaryDao().addSessionId(kept);
		db().getRangeDictionaryDao().addSessionId(lost);
		new DoctorRebuilder(api.getCredentials()).rebuildSessions();

		Set<String> sessions = db().getRangeDictionaryDao().getSessionIds();
		assertTrue(sessions.contains(kept));
		assertFalse(sessions.contains(lost));
		// With only an .mp3 object, kept's status goes from 0 to 32.
		assertEquals(32, db().getSessionDao().findSession(kept).getStatus());
		assertNull(db().getSessionDao().findSession(lost));
	}

	@Test
	public void aSessionWhoseObjectsCanNotBeCountedIsKept() throws Exception {
		String d = id("Doc"), unknown = id("S");
		session(unknown, d, id("Pat"), day(1), 8);
		doctor(d, d + "@example.com", set(unknown), set(id("Pat")));
		final S3Manager s3 = api.getCredentials();
		// S3 lists a bucket that it then refuses to list the objects of
		S3Manager refusing = (S3Manager) Proxy.newProxyInstance(S3Manager.class.getClassLoader(),
				new Class<?>[] { S3Manager.class }, (proxy, method, args) -> {
					// Every call except listBuckets2 goes to the real manager. The extra bucket
					// name is lowercased, as S3 bucket names are.
					if ("listBuckets2".equals(method.getName())) {
						return Arrays.asList(bucket, "refused-" + d.toLowerCase());
					}
					try {
						return method.invoke(s3, args);
					} catch (InvocationTargetException e) {
						// Rethrowing the cause gives DoctorRebuilder the manager's own exception
						// instead of the reflective wrapper.
						throw e.getCause();
					}
				});

		new DoctorRebuilder(refusing).rebuildDoctor(d);

		assertEquals(set(unknown), db().getDoctorEntityDao().findDoctor(d).getSessions());
		// The session stays with its doctor and keeps status 8, since its objects could not be
		// counted.
		assertEquals(8, db().getSessionDao().findSession(unknown).getStatus());
	}
}
