package com.ixratec.ddbmanager;

import com.amazonaws.auth.AWSCredentials;
import com.ixratec.s3manager.AccountDao;
import com.ixratec.s3manager.ClientFactory;
import com.ixratec.s3manager.Doctor;
import com.ixratec.s3manager.DoctorDao;
import com.ixratec.s3manager.ItemSetStore;
import com.ixratec.s3manager.PatientDao;
import com.ixratec.s3manager.PatientEntity;
import com.ixratec.s3manager.PatientRecord;
import com.ixratec.s3manager.RecordStore2;
import com.ixratec.s3manager.Session;
import com.ixratec.s3manager.SessionDao;
import com.ixratec.s3manager.UserProfile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Main {
	private static final String EMPTY_VALUE = "";

	private static final String BLANK_VALUE = "";

	private static final String RECORD_ID = "Rec1234567890ABCDEF";

	private static final String DOCTOR_ID = "Doc1234567890ABCDEF";
	
	private static final String OTHER_DOCTOR_ID = "Doc1131567890ABCDEF";

	private static final String PATIENT_ID = "Pat1234567890ABCDEF";

	private static final String DOCTOR_LOGIN = "123";
	
	private static final String OTHER_DOCTOR_LOGIN = "1234";

	private static final String DOCTOR_PASSWORD = "123";

	private RecordStore2 conflictedSessionDao;

	private SessionDao sessionDao;

	private PatientDao patientDao;

	private ItemSetStore dictionaryDao;

	private AccountDao accountDao;

	private DoctorDao doctorDao;

	private ClientFactory daoFactory;

	public static void main(String[] args) {

		AWSCredentials credentials = new AWSCredentials() {

			public String getAWSSecretKey() {
				return "";
			}
			
			public String getAWSAccessKeyId() {
				return "";
			}
		};
		
		Main main = new Main(credentials);
		
		main.testDoctorCrud();
		
		main.testPatientCrud();
	}

	private void testPatientCrud() {
		
		PatientRecord patient = new PatientRecord();
		String id = "Pat1";
		String email = "pat@mail";
		String email2 = "papapapa@mamama";

		patient.setId("Pat1");
		patient.setEmail("pat@mail");
		patient.setPasswordSha512("sdffsdfsdfs");
		patient.setPasswordSalt("masa");
		patient.setPrivateDataLink("somewhere on S3");
		long start = System.currentTimeMillis();
		accountDao.updateAccount(patient);
		System.out.println("Save spent time: "+ (System.currentTimeMillis() - start));
		Set<String> patients = dictionaryDao.getPatientIds();
		if (patients.contains(patient.getId())) {
			System.out.println("Pat1 in the dictionary");
		} else {
			System.out.println("Pat1 not in the dictionary");
		}
		start = System.currentTimeMillis();
		PatientRecord retrieved = accountDao.findAccount(id);
		System.out.println("Get spent time: "+ (System.currentTimeMillis() - start));
		System.out.println(String.format("ID: %s, email: %s, sha: %s, salt: %s, version: %s",
				retrieved.getId(), retrieved.getEmail(), retrieved.getPasswordSha512(), 
				retrieved.getPasswordSalt(), retrieved.getVersion()));
		retrieved.setAnamnesis("Инфаркт");
		start = System.currentTimeMillis();
		accountDao.saveAccount(retrieved);
		System.out.println("Update spent time: "+ (System.currentTimeMillis() - start));
		start = System.currentTimeMillis();
		retrieved = accountDao.findAccount(id);
		System.out.println("Get spent time: "+ (System.currentTimeMillis() - start));
		System.out.println(String.format("ID: %s, email: %s, sha: %s, salt: %s, anamnesis: %s, version: %s",
				retrieved.getId(), retrieved.getEmail(), retrieved.getPasswordSha512(), 
				retrieved.getPasswordSalt(), retrieved.getAnamnesis(), retrieved.getVersion()));
		start = System.currentTimeMillis();
		retrieved = accountDao.findAccountByEmail(email);
		System.out.println("Get by email spent time: "+ (System.currentTimeMillis() - start));
		System.out.println(String.format("ID: %s, email: %s,  sha: %s, salt: %s, version: %s",
				retrieved.getId(), retrieved.getEmail(), retrieved.getPasswordSha512(), 
				retrieved.getPasswordSalt(), retrieved.getVersion()));
		start = System.currentTimeMillis();
		retrieved.setEmail(email2);
		accountDao.saveAccount(retrieved);
		retrieved = accountDao.findAccountByEmail(email);
		if (retrieved == null) {
			System.out.println("pat@mail null");
		} else {
			System.out.println(retrieved.getEmail());
		}
		retrieved = accountDao.findAccountByEmail(email2);
		if (retrieved == null) {
			System.out.println("papapapa@mamama null");
		} else {
			System.out.println(retrieved.getEmail());
		}
		start = System.currentTimeMillis();
		accountDao.deleteAccount(retrieved);
		System.out.println("Delete spent time: "+ (System.currentTimeMillis() - start));
		retrieved = accountDao.findAccountByEmail(email);
		if (retrieved == null) {
			System.out.println("pat@mail null");
		}
		retrieved = accountDao.findAccountByEmail(email2);
		if (retrieved == null) {
			System.out.println("papapapa@mamama null");
		}
		patients = dictionaryDao.getPatientIds();
		if (patients.contains(patient.getId())) {
			System.out.println("Pat1 in the dictionary");
		} else {
			System.out.println("Pat1 not in the dictionary");
		}
		
	}
	
	private void testDoctorCrud() {
		
		UserProfile doc = new UserProfile();
		String id = "DocTest";
		String email = "email";
		String email2 = "email2";
		doc.setId("DocTest");
		doc.setEmail("email");
		doc.setName("Doctor");
		doc.setPasswordSha512("kfksdfkdkkdshkg");
		doc.setPasswordSalt("salt");
		System.out.println("Saving");
		long start = System.currentTimeMillis();
		doctorDao.updateDoctor(doc);
		System.out.println("Save spent time: "+ (System.currentTimeMillis() - start));
		Set<String> doctors = dictionaryDao.getDoctorIds();
		if (doctors.contains("DocTest")) {
			System.out.println("DocTest in the dict");
		} else {
			System.out.println("DocTest not in the dict");
		}
		start = System.currentTimeMillis();
		doc = doctorDao.findDoctor(id);
		System.out.println("Get spent time: "+ (System.currentTimeMillis() - start));
		System.out.println(String.format("ID: %s, email: %s, name: %s, sha: %s, salt: %s, version: %s",
				doc.getId(), doc.getEmail(), doc.getName(), doc.getPasswordSha512(), 
				doc.getPasswordSalt(), doc.getVersion()));
		doc.setName("Second doc");
		start = System.currentTimeMillis();
		doctorDao.saveDoctor(doc);
		System.out.println("Update spent time: "+ (System.currentTimeMillis() - start));
		start = System.currentTimeMillis();
		doc = doctorDao.findDoctor(id);
		System.out.println("Get spent time: "+ (System.currentTimeMillis() - start));
		System.out.println(String.format("ID: %s, email: %s, name: %s, sha: %s, salt: %s, version: %s",
				doc.getId(), doc.getEmail(), doc.getName(), doc.getPasswordSha512(), 
				doc.getPasswordSalt(), doc.getVersion()));
		start = System.currentTimeMillis();
		doc = doctorDao.findDoctorByEmail(email);
		System.out.println("Get by email spent time: "+ (System.currentTimeMillis() - start));
		System.out.println(String.format("ID: %s, email: %s, name: %s, sha: %s, salt: %s, version: %s",
				doc.getId(), doc.getEmail(), doc.getName(), doc.getPasswordSha512(), 
				doc.getPasswordSalt(), doc.getVersion()));
		start = System.currentTimeMillis();
		doc.setEmail(email2);
		doctorDao.saveDoctor(doc);
		doc = doctorDao.findDoctorByEmail(email);
		if (doc == null) {
			System.out.println("email null");
		} else {
			System.out.println(doc.getEmail());
		}
		doc = doctorDao.findDoctorByEmail(email2);
		if (doc == null) {
			System.out.println("email2 null");
		} else {
			System.out.println(doc.getEmail());
		}
		start = System.currentTimeMillis();
		doctorDao.deleteDoctor(doc);
		System.out.println("Delete spent time: "+ (System.currentTimeMillis() - start));
		doc = doctorDao.findDoctorByEmail(email);
		if (doc == null) {
			System.out.println("email null");
		}
		doc = doctorDao.findDoctorByEmail(email2);
		if (doc == null) {
			System.out.println("email2 null");
		}
		doctors = dictionaryDao.getDoctorIds();
		if (doctors.contains("DocTest")) {
			System.out.println("DocTest in the dict");
		} else {
			System.out.println("DocTest not in the dict");
		}
		
	}

	private void printRecord() {
		System.out.println(sessionDao.findSession("Rec68B3917A24BCFDA76B17ED294788174934EC2EFE"));
		
	}

	private void printDictionaries() {
		System.out.println(dictionaryDao.getDoctorIds());
		System.out.println(dictionaryDao.getSessionIds());
		
	}

	public Main(AWSCredentials credentials) {
		daoFactory = ClientFactory.getInstance(credentials, null);
		conflictedSessionDao = daoFactory.getAuthService();
		sessionDao = daoFactory.getDoctorService();
		patientDao = daoFactory.getClinicService();
		dictionaryDao = daoFactory.getDeviceService();
		doctorDao = daoFactory.getLicenseService();
		accountDao = daoFactory.getLogService();
	}

	

	private void printDoctor() {
		Doctor doc = conflictedSessionDao.findDoctor("DocSample");
		System.out.println(doc.getFirstName());

	}

	private void saveAll() {
		Doctor doctor1 = new Doctor();
		Doctor doctor2 = new Doctor();
		Session session = new Session();
		PatientEntity patient = new PatientEntity();
		Session session2 = new Session();
		PatientEntity patient2 = new PatientEntity();

		session2.setId("12345");
		session2.setPatient("54321");
		session2.setDoctor(DOCTOR_ID);

		session.setId(RECORD_ID);
		session.setPatient(PATIENT_ID);
		session.setDoctor(DOCTOR_ID);

		patient.setId(PATIENT_ID);
		patient.setSessions(new HashSet<String>(Arrays.asList(RECORD_ID)));
		patient.setDoctor(DOCTOR_ID);
		patient.setLogin("bob");
		patient.setPassword("qwerty");

		patient2.setId("54321");
		patient2.setSessions(new HashSet<String>(Arrays.asList("12345")));
		patient2.setDoctor(DOCTOR_ID);
		patient2.setLogin("mike");
		patient2.setPassword("qwerty");

		doctor1.setId(DOCTOR_ID);
		doctor1.setPatients(new HashSet<String>(Arrays.asList(PATIENT_ID, "54321")));
		doctor1.setLogin(DOCTOR_LOGIN);
		doctor1.setPassword(DOCTOR_PASSWORD);
		doctor1.setSessions(new HashSet<String>(Arrays.asList(RECORD_ID, "12345")));

		doctor2.setId(OTHER_DOCTOR_ID);
		doctor2.setLogin(OTHER_DOCTOR_LOGIN);
		doctor2.setPassword(DOCTOR_PASSWORD);

		long start = System.currentTimeMillis();
		conflictedSessionDao.saveDoctor(doctor1);
		conflictedSessionDao.saveDoctorNote(doctor1, "Doc1131567890ABCDEF", "Rec1234567890ABCDEF", "Please, look at him", true);
		conflictedSessionDao.saveDoctor(doctor2);
		patientDao.insertPatient(patient);
		patientDao.insertPatient(patient2);
		sessionDao.insertSession(session);
		sessionDao.insertSession(session2);
		long end = System.currentTimeMillis();
		System.out.println("Saving spent time: " + (end - start));
	}

	private void updateAll(Doctor doctor, Session session,
			PatientEntity patient) {
		long start = System.currentTimeMillis();
		sessionDao.saveSession(session);
		patientDao.savePatient(patient);
		conflictedSessionDao.updateDoctor(doctor);
		long end = System.currentTimeMillis();
		System.out.println("Updating spent time: " + (end - start));
	}

	private void retrieveAll() {
		long start = System.currentTimeMillis();
		Doctor doctor1 = conflictedSessionDao.findDoctorByLogin(DOCTOR_LOGIN);
		Doctor doctor2 = conflictedSessionDao.findDoctorByLogin(OTHER_DOCTOR_LOGIN);
		long end = System.currentTimeMillis();
		System.out.println(doctor1);
		System.out.println(doctor2);
		System.out.println("Retrieve spent time: " + (end - start));
	}

	private void deleteAll(Doctor doctor, Session session,
			PatientEntity patient) {
		long start = System.currentTimeMillis();
		conflictedSessionDao.deleteDoctor(doctor);
		sessionDao.updateSession(session);
		patientDao.updatePatient(patient);
		long end = System.currentTimeMillis();
		System.out.println("Deleting spent time: " + (end - start));
	}

	private void deleteByIds() {
		long start = System.currentTimeMillis();
		conflictedSessionDao.removeById(DOCTOR_ID);
		sessionDao.deleteSession(RECORD_ID);
		patientDao.deletePatient(PATIENT_ID);
		long end = System.currentTimeMillis();
		System.out.println("Deleting spent time: " + (end - start));
	}

}
