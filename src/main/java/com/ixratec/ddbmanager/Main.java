/*
 * Console driver that builds DynamoDB-backed DAOs from one DAOFactory and runs them against live
 * tables, printing each result and the milliseconds each call took. main supplies credentials, the
 * constructor pulls every DAO from the factory into fields, and then two round trips run in turn:
 * one for doctor profiles through udocdao and one for patients through userPatientDao. Each round
 * trip saves a record, checks the dictionary, reads it by id, updates it, reads it again, looks it
 * up by email, changes the email, deletes it and checks the dictionary again. The other private
 * helpers work on the older doctor, session and patient entities through the same fields.
 */
package com.ixratec.ddbmanager;

import com.amazonaws.auth.AWSCredentials;
import com.ixratec.ddbmanager.dao.DAOFactory;
import com.ixratec.ddbmanager.dao.DictionaryDao;
import com.ixratec.ddbmanager.dao.DoctorDAO;
import com.ixratec.ddbmanager.dao.PatientDao;
import com.ixratec.ddbmanager.dao.SessionDao;
import com.ixratec.ddbmanager.dao.UserDoctorDao;
import com.ixratec.ddbmanager.dao.UserPatientDao;
import com.ixratec.ddbmanager.entities.DoctorEntity;
import com.ixratec.ddbmanager.entities.SessionEntity;
import com.ixratec.ddbmanager.entities.UserPatientEntity;
import com.ixratec.s3manager.PatientEntity;
import com.ixratec.s3manager.UserProfile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Main
{
	private static final String ACCESS_KEY = "";
	private static final String SECRET_KEY = "";
	/**
	 * Fixture keys for save(), delete() and retrieve(); SESSION_HASH, PATIENT_HASH and
	 * DOCTOR_HASH1 are cross-linked so that one session ties one patient to the first doctor.
	 */
	private static final String SESSION_HASH = "Rec1234567890ABCDEF";
	private static final String DOCTOR_HASH1 = "Doc1234567890ABCDEF";
	private static final String DOCTOR_HASH2 = "Doc1131567890ABCDEF";
	private static final String PATIENT_HASH = "Pat1234567890ABCDEF";
	private static final String DOCTOR_LOGIN1 = "123";
	private static final String DOCTOR_LOGIN2 = "1234";
	private static final String DOCTOR_PASSWORD = "123";
	
	/**
	 * The DAO fields are set only in the constructor, so every helper below depends on the
	 * constructor having run first.
	 */
	private DoctorDAO doctorDAO;
	private SessionDao sessionDao;
	private PatientDao patientDao;
	private DictionaryDao dictionaryDao;
	private UserPatientDao userPatientDao;
	private UserDoctorDao udocdao;
	private DAOFactory factory;
	
	public static void main(String[] args)
	{
		// Anonymous credentials that hand back the two key constants on every call; they are
		// passed to the factory unchanged.
		AWSCredentials credentials = new AWSCredentials()
		{
			
			@Override
			public String getAWSSecretKey()
			{
				return SECRET_KEY;
			}
			
			@Override
			public String getAWSAccessKeyId()
			{
				return ACCESS_KEY;
			}

		};

		// Construction must come before the tests because it fills every DAO field the tests read.
		Main main = new Main(credentials);
		
		// The two round trips use different ids and emails, so neither depends on data the other
		// writes.
		main.testUserDoctorInheritance();
		main.testuserPatientInheritance();
	}
	
	/**
	 * Patient round trip. Each lookup prints either the email found or a fixed "null" message, so
	 * the console shows which emails resolve after the change and after the delete.
	 */
	private void testuserPatientInheritance() {
		UserPatientEntity patient = new UserPatientEntity();
		String id = "Pat1";
		String email = "pat@mail";
		String email2 = "papapapa@mamama";
		patient.setId(id);
		patient.setEmail(email);
		patient.setPasswordSha512("sdffsdfsdfs");
		patient.setPasswordSalt("masa");
		patient.setPrivateDataLink("somewhere on S3");
		
		// Timing pattern used throughout: start is taken right before a DAO call and the
		// difference is printed in milliseconds, so console printing is left out of the
		// measurement.
		long start = System.currentTimeMillis();
		userPatientDao.save(patient);
		System.out.println("Save spent time: " + (System.currentTimeMillis() - start));
		// Membership of the id in the patient dictionary shows whether save also registered the
		// patient there.
		Set<String> patients = dictionaryDao.getAllPatients();
		if(patients.contains(patient.getId())) {
			System.out.println("Pat1 in the dictionary");
		} else {
			System.out.println("Pat1 not in the dictionary");
		}
//		Проверяем бьётся ли версия при обновлении и апдейтим удаляем
		start = System.currentTimeMillis();
		UserPatientEntity retrieved = userPatientDao.get(id);
		System.out.println("Get spent time: " + (System.currentTimeMillis() - start));

		// Version is printed here and again after the update so the two reads can be compared.
		System.out.println(String.format("ID: %s, email: %s, sha: %s, salt: %s, version: %s", retrieved.getId(), retrieved.getEmail(), retrieved.getPasswordSha512(), retrieved.getPasswordSalt(),
				retrieved.getVersion()));
		
		// Only anamnesis changes before this update, so the second read shows whether that one
		// field and the version were written.
		retrieved.setAnamnesis("Инфаркт");
		start = System.currentTimeMillis();
		userPatientDao.update(retrieved);
		System.out.println("Update spent time: " + (System.currentTimeMillis() - start));
		
		start = System.currentTimeMillis();
		retrieved = userPatientDao.get(id);
		System.out.println("Get spent time: " + (System.currentTimeMillis() - start));

		System.out.println(String.format("ID: %s, email: %s, sha: %s, salt: %s, anamnesis: %s, version: %s", retrieved.getId(), retrieved.getEmail(), retrieved.getPasswordSha512(), retrieved.getPasswordSalt(),retrieved.getAnamnesis(),
				retrieved.getVersion()));
		
		start = System.currentTimeMillis();
		// Reads the same record through its email instead of its id; the resulting entity is the
		// one modified below.
		retrieved = userPatientDao.getByEmail(email);
		System.out.println("Get by email spent time: " + (System.currentTimeMillis() - start));

		System.out.println(String.format("ID: %s, email: %s,  sha: %s, salt: %s, version: %s", retrieved.getId(), retrieved.getEmail(), retrieved.getPasswordSha512(), retrieved.getPasswordSalt(),
				retrieved.getVersion()));
		
		start = System.currentTimeMillis();
		// Changes the email on the entity and writes it back; the lookups of both the old and the
		// new address that follow show which one now resolves.
		retrieved.setEmail(email2);
		userPatientDao.update(retrieved);

		retrieved = userPatientDao.getByEmail(email);
		if(retrieved == null) {
			System.out.println("pat@mail null");
		} else {				
			System.out.println(retrieved.getEmail());
		}
		retrieved = userPatientDao.getByEmail(email2);
		if(retrieved == null) {
			System.out.println("papapapa@mamama null");
		} else {				
			System.out.println(retrieved.getEmail());
		}
		start = System.currentTimeMillis();
		// Deletes the entity that the new-email lookup returned.
		userPatientDao.delete(retrieved);
		System.out.println("Delete spent time: " + (System.currentTimeMillis() - start));

		retrieved = userPatientDao.getByEmail(email);
		if(retrieved == null) {
			System.out.println("pat@mail null");
		} 
		retrieved = userPatientDao.getByEmail(email2);
		if(retrieved == null) {
			System.out.println("papapapa@mamama null");
		}
		// The dictionary is read again so its contents after the delete can be compared with the
		// check made after the save.
		patients = dictionaryDao.getAllPatients();
		if(patients.contains(patient.getId())) {
			System.out.println("Pat1 in the dictionary");
		} else {
			System.out.println("Pat1 not in the dictionary");
		}
	}

	/**
	 * Doctor round trip: the same sequence as the patient test but on UserProfile through udocdao,
	 * with name as the field changed in the first update.
	 */
	private void testUserDoctorInheritance() {
		UserProfile doc = new UserProfile();
		String id = "DocTest";
		String email = "email";
		String email2 = "email2";
		doc.setId(id);
		doc.setEmail(email);
		doc.setName("Doctor");
		doc.setPasswordSha512("kfksdfkdkkdshkg");
		doc.setPasswordSalt("salt");
		
		System.out.println("Saving");
		long start = System.currentTimeMillis();
		udocdao.save(doc);
		System.out.println("Save spent time: " + (System.currentTimeMillis() - start));
		// The literal matches id, so this checks that the saved doctor was registered in the
		// doctor dictionary.
		Set<String> doctors = dictionaryDao.getAllDoctors();
		if(doctors.contains("DocTest")) {
			System.out.println("DocTest in the dict");
		} else {
			System.out.println("DocTest not in the dict");
		}
//		Проверяем бьётся ли версия при обновлении и апдейтим удаляем
		start = System.currentTimeMillis();
		UserProfile retrieved = udocdao.get(id);
		System.out.println("Get spent time: " + (System.currentTimeMillis() - start));

		System.out.println(String.format("ID: %s, email: %s, name: %s, sha: %s, salt: %s, version: %s", retrieved.getId(), retrieved.getEmail(), retrieved.getName(), retrieved.getPasswordSha512(), retrieved.getPasswordSalt(),
				retrieved.getVersion()));
		
		retrieved.setName("Second doc");
		start = System.currentTimeMillis();
		udocdao.update(retrieved);
		System.out.println("Update spent time: " + (System.currentTimeMillis() - start));
		
		start = System.currentTimeMillis();
		retrieved = udocdao.get(id);
		System.out.println("Get spent time: " + (System.currentTimeMillis() - start));

		System.out.println(String.format("ID: %s, email: %s, name: %s, sha: %s, salt: %s, version: %s", retrieved.getId(), retrieved.getEmail(), retrieved.getName(), retrieved.getPasswordSha512(), retrieved.getPasswordSalt(),
				retrieved.getVersion()));
		
		start = System.currentTimeMillis();
		retrieved = udocdao.getByEmail(email);
		System.out.println("Get by email spent time: " + (System.currentTimeMillis() - start));

		System.out.println(String.format("ID: %s, email: %s, name: %s, sha: %s, salt: %s, version: %s", retrieved.getId(), retrieved.getEmail(), retrieved.getName(), retrieved.getPasswordSha512(), retrieved.getPasswordSalt(),
				retrieved.getVersion()));
		
//		Проверяем работу смены email
		start = System.currentTimeMillis();
		retrieved.setEmail(email2);
		udocdao.update(retrieved);
		
		retrieved = udocdao.getByEmail(email);
		if(retrieved == null) {
			System.out.println("email null");
		} else {				
			System.out.println(retrieved.getEmail());
		}
		retrieved = udocdao.getByEmail(email2);
		if(retrieved == null) {
			System.out.println("email2 null");
		} else {				
			System.out.println(retrieved.getEmail());
		}
		start = System.currentTimeMillis();
		// Deletes the entity found under email2, so the delete is applied to the record as it
		// stands after the email change.
		udocdao.delete(retrieved);
		System.out.println("Delete spent time: " + (System.currentTimeMillis() - start));
		
		retrieved = udocdao.getByEmail(email);
		if(retrieved == null) {
			System.out.println("email null");
		} 
		retrieved = udocdao.getByEmail(email2);
		if(retrieved == null) {
			System.out.println("email2 null");
		}

		doctors = dictionaryDao.getAllDoctors();
		if(doctors.contains("DocTest")) {
			System.out.println("DocTest in the dict");
		} else {
			System.out.println("DocTest not in the dict");
		}

	}

	private void getRec()
	{
		// Prints the session stored under one fixed key.
		System.out.println(sessionDao.get("Rec68B3917A24BCFDA76B17ED294788174934EC2EFE"));
	}
	
	private void getDictRecords()
	{
		// Dumps the full doctor and session dictionaries for inspection.
		System.out.println(dictionaryDao.getAllDoctors());
		System.out.println(dictionaryDao.getAllSessions());
		
	}

	public Main (AWSCredentials credentials)
	{
		// All DAOs come from this one factory instance; the range dictionary DAO is the one stored
		// as dictionaryDao.
		factory = DAOFactory.getDynamoDBDAOFactory(credentials, null);
		doctorDAO = factory.getDoctorDao();
		sessionDao = factory.getSessionDao();
		patientDao = factory.getPatientDao();
		dictionaryDao = factory.getRangeDictionaryDao();
		udocdao = factory.getUserDoctorDao();
		userPatientDao = factory.getUserPatientDao();
		
	}
	
	private void getDoc()
	{
		// Looks up a doctor by a fixed login and prints its first name.
		DoctorEntity doc = doctorDAO.getByLogin("DocSample");
		System.out.println(doc.getFirstName());
	}
	
	/**
	 * Builds a linked fixture: doctor1 holds both patients and both sessions, each patient lists
	 * its one session and doctor1, and each session names its patient and doctor1; doctor2 has
	 * only a login and password.
	 */
	private void save()
	{
		DoctorEntity doctor1 = new DoctorEntity();
		DoctorEntity doctor2 = new DoctorEntity();
		
		SessionEntity session = new SessionEntity();
		SessionEntity session2 = new SessionEntity();
		
		PatientEntity patient = new PatientEntity();
		PatientEntity patient2 = new PatientEntity();
		
		session.setId(SESSION_HASH);
		session.setPatient(PATIENT_HASH);
		session.setDoctor(DOCTOR_HASH1);
		
		session2.setId("12345");
		session2.setPatient("54321");
		session2.setDoctor(DOCTOR_HASH1);
		
		patient.setId(PATIENT_HASH);
		patient.setSessions(new HashSet<String>(Arrays.asList(SESSION_HASH)));
		patient.setDoctor(DOCTOR_HASH1);
		patient.setLogin("bob");
		patient.setPassword("qwerty");
		
		patient2.setId("54321");
		patient2.setSessions(new HashSet<String>(Arrays.asList("12345")));
		patient2.setDoctor(DOCTOR_HASH1);
		patient2.setLogin("mike");
		patient2.setPassword("qwerty");
		
		doctor1.setId(DOCTOR_HASH1);
		doctor1.setPatients(new HashSet<String>(Arrays.asList(PATIENT_HASH, "54321")));
		doctor1.setLogin(DOCTOR_LOGIN1);
		doctor1.setPassword(DOCTOR_PASSWORD);
		doctor1.setSessions(new HashSet<String>(Arrays.asList(SESSION_HASH, "12345")));
		
		doctor2.setId(DOCTOR_HASH2);
		doctor2.setLogin(DOCTOR_LOGIN2);
		doctor2.setPassword(DOCTOR_PASSWORD);
		
		// One timer covers all eight DAO calls below, so the printed figure is their combined
		// time.
		long start = System.currentTimeMillis();
		doctorDAO.save(doctor1);
		// Shares SESSION_HASH from doctor1 to DOCTOR_HASH2 along with a message and a flag; this
		// runs before doctor2 itself is saved.
		doctorDAO.shareSession(doctor1, DOCTOR_HASH2, SESSION_HASH, "Please, look at him", true);
		doctorDAO.save(doctor2);
		patientDao.save(patient);
		patientDao.save(patient2);
		sessionDao.save(session);
		sessionDao.save(session2);
		long end = System.currentTimeMillis();
		
		System.out.println("Saving spent time: " + (end - start));
	}

    private void update(DoctorEntity doctor, SessionEntity session, PatientEntity patient)
    {
    	long start = System.currentTimeMillis();
    	// Writes the session, then the patient, then the doctor, using saveOrUpdate so each record
    	// is written whether or not it already exists.
    	sessionDao.saveOrUpdate(session);
    	patientDao.saveOrUpdate(patient);
		doctorDAO.saveOrUpdate(doctor);
		long end = System.currentTimeMillis();
		
		System.out.println("Updating spent time: " + (end - start));
    }
	
	private void retrieve()
	{
		long start = System.currentTimeMillis();
		// Loads both fixture doctors by login together with their sessions and patients; the timer
		// stops before printing so only the two loads are measured.
		DoctorEntity doctor1 = doctorDAO.getByLoginWithSessionsPatients(DOCTOR_LOGIN1);
		DoctorEntity doctor2 = doctorDAO.getByLoginWithSessionsPatients(DOCTOR_LOGIN2);
		long end = System.currentTimeMillis();
		
		System.out.println(doctor1);
		System.out.println(doctor2);
		System.out.println("Retrieve spent time: " + (end - start));
	}
	
	
    private void delete(DoctorEntity doctor, SessionEntity session, PatientEntity patient)
    {
    	long start = System.currentTimeMillis();
		// Entity-based delete in the order doctor, session, patient.
		doctorDAO.delete(doctor);
		sessionDao.delete(session);
		patientDao.delete(patient);
		long end = System.currentTimeMillis();
		
		System.out.println("Deleting spent time: " + (end - start));
    }

    private void delete()
    {
    	long start = System.currentTimeMillis();
		// Id-based delete of the first doctor, first session and first patient fixtures; the
		// "12345" session, the "54321" patient and DOCTOR_HASH2 are not removed here.
		doctorDAO.delete(DOCTOR_HASH1);
		sessionDao.delete(SESSION_HASH);
		patientDao.delete(PATIENT_HASH);
		long end = System.currentTimeMillis();
		
		System.out.println("Deleting spent time: " + (end - start));	
    }
}
