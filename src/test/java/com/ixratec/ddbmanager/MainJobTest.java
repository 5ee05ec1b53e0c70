package com.ixratec.ddbmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.BasicAWSCredentials;
import com.ixratec.ddbmanager.dao.DAOFactory;
import com.ixratec.ddbmanager.dao.DictionaryDao;
import com.ixratec.ddbmanager.dao.UserDoctorDao;
import com.ixratec.ddbmanager.dao.UserPatientDao;
import com.ixratec.ddbmanager.entities.UserPatientEntity;
import com.ixratec.s3manager.UserProfile;
import com.ixratec.stubs.StandIns;

import org.junit.Test;

/**
 * Main's job: a doctor and a patient in the users table, through DAOFactory against the DynamoDB stand-in.
 */
public class MainJobTest {

	@Test
	public void doctorAndPatientLifeCycle() {
		StandIns.start();
		DAOFactory factory = DAOFactory.getDynamoDBDAOFactory(new BasicAWSCredentials("a", "b"), null);
		DictionaryDao dictionary = factory.getRangeDictionaryDao();
		String tag = Long.toString(System.nanoTime());

		UserDoctorDao doctors = factory.getUserDoctorDao();
		UserProfile doc = new UserProfile();
		doc.setId("DocMain" + tag);
		doc.setEmail("doc" + tag + "@mail");
		doc.setName("Doctor");
		doc.setPasswordSha512("sha");
		doctors.save(doc);
		assertTrue(dictionary.getAllDoctors().contains(doc.getId()));
		UserProfile readDoc = doctors.get(doc.getId());
		assertEquals(Long.valueOf(1), readDoc.getVersion());
		assertEquals("Doctor", readDoc.getName());
		readDoc.setName("Second doc");
		doctors.update(readDoc);
		assertEquals(Long.valueOf(2), doctors.get(doc.getId()).getVersion());
		readDoc = doctors.getByEmail(doc.getEmail());
		assertEquals("Second doc", readDoc.getName());
		readDoc.setEmail("doc" + tag + "@new");
		doctors.update(readDoc);
		assertNull(doctors.getByEmail(doc.getEmail()));
		readDoc = doctors.getByEmail("doc" + tag + "@new");
		assertEquals(doc.getId(), readDoc.getId());
		doctors.delete(readDoc);
		assertNull(doctors.getByEmail(doc.getEmail()));
		assertNull(doctors.getByEmail("doc" + tag + "@new"));
		assertFalse(dictionary.getAllDoctors().contains(doc.getId()));

		UserPatientDao patients = factory.getUserPatientDao();
		UserPatientEntity pat = new UserPatientEntity();
		pat.setId("PatMain" + tag);
		pat.setEmail("pat" + tag + "@mail");
		pat.setPrivateDataLink("somewhere on S3");
		patients.save(pat);
		assertTrue(dictionary.getAllPatients().contains(pat.getId()));
		UserPatientEntity readPat = patients.get(pat.getId());
		assertEquals(Long.valueOf(1), readPat.getVersion());
		readPat.setAnamnesis("Инфаркт");
		patients.update(readPat);
		readPat = patients.getByEmail(pat.getEmail());
		assertEquals(Long.valueOf(2), readPat.getVersion());
		assertEquals("Инфаркт", readPat.getAnamnesis());
		readPat.setEmail("pat" + tag + "@new");
		patients.update(readPat);
		assertNull(patients.getByEmail(pat.getEmail()));
		readPat = patients.getByEmail("pat" + tag + "@new");
		assertEquals("somewhere on S3", readPat.getPrivateDataLink());
		patients.delete(readPat);
		assertNull(patients.getByEmail(pat.getEmail()));
		assertNull(patients.getByEmail("pat" + tag + "@new"));
		assertFalse(dictionary.getAllPatients().contains(pat.getId()));
	}
}
