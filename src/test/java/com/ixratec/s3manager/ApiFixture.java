/*
 * Builds the S3ManagerImpl that the s3manager API tests share, once per JVM. start() loads
 * settings and writes an encrypted key file naming a fresh bucket. It then constructs the manager
 * from that file and password, and creates the bucket through the manager's own S3 client. The
 * static helpers seed rows through the storage factory's DAOs with fixed filler fields, and put
 * text objects straight into S3. start() must run before s3(), put() or any read of bucket,
 * because api and bucket stay null until then.
 */
package com.ixratec.s3manager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.ixratec.ddbmanager.entities.DoctorEntity;
import com.ixratec.ddbmanager.entities.SessionEntity;
import com.ixratec.stubs.StubSettings;

/** Shared set-up of the s3manager API tests: the settings, one S3ManagerImpl built from a key file, seed rows. */
final class ApiFixture {

	static final String PASSWORD = "key-file-password";
	static S3ManagerImpl api;
	static String bucket;

	/**
	 * Synchronized with the null check so that concurrent callers build api only once. Later calls
	 * return the same instance and bucket.
	 */
	static synchronized S3ManagerImpl start() throws Exception {
		if (api == null) {
			StubSettings.load();
			bucket = "api-" + System.nanoTime();
			// The key file must name the bucket before the constructor reads it. The bucket itself
			// is created afterwards, with the client the manager built.
			api = new S3ManagerImpl(keyFile(bucket, PASSWORD).getPath(), PASSWORD);
			s3().createBucket(bucket);
		}
		return api;
	}

	/** The encrypted key file of the platform core: XML keys, XOR-enciphered with the password. */
	static File keyFile(String bucket, String password) throws IOException {
		// The XML is enciphered with the same password that S3ManagerImpl receives, so the manager
		// can read its keys and bucket back.
		String xml = "<keys><accessKey>a</accessKey><secretKey>b</secretKey><bucket>" + bucket
				+ "</bucket><hashFileKey>h</hashFileKey></keys>";
		File file = new File(AppConfig.getTempRoot(), "keys-" + System.nanoTime() + ".enc");
		FileUtils.writeStringToFile(file, new XorStringCipher().encrypt(password, xml), "UTF-8");
		return file;
	}

	static AmazonS3 s3() {
		// The cast holds only while getCredentials() returns an AmazonS3Manager; otherwise it
		// throws ClassCastException.
		return ((AmazonS3Manager) api.getCredentials()).getS3Client();
	}

	static void put(String bucket, String key, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ObjectMetadata meta = new ObjectMetadata();
		// The content length is set because putObject reads from a stream whose size it cannot
		// know otherwise. The NONE type marks the object as uncompressed.
		meta.setContentType(CompressionType.NONE.getMimeType());
		meta.setContentLength(bytes.length);
		s3().putObject(bucket, key, new ByteArrayInputStream(bytes), meta);
	}

	static ClientFactory db() {
		return AppConfig.getStorageFactory();
	}

	static String id(String prefix) {
		// The prefix is followed by 32 hex digits, so id("Rec") gives "Rec" plus 32 characters,
		// unique per call.
		return prefix + UUID.randomUUID().toString().replace("-", "");
	}

	static Date day(int n) {
		// day(0) is the fixed base, and each n adds whole days of 86,400,000 ms, so day(-9000)
		// lies 9000 days before it. The long literal keeps the product in long arithmetic, so
		// large n does not overflow int.
		return new Date(1400000000000L + n * 86400000L);
	}

	static Set<String> set(String... ids) {
		return new HashSet<String>(Arrays.asList(ids));
	}

	static File dir(String name) throws IOException {
		File dir = new File(AppConfig.getTempRoot(), id(name));
		FileUtils.forceMkdir(dir);
		return dir;
	}

	/**
	 * The date sets both dateDate and beginTime, the latter as its milliseconds. Every seeded
	 * session carries the bucket "old-bucket" and the same filler profile.
	 */
	static SessionEntity session(String id, String doctor, String patient, Date date, int status) {
		SessionEntity s = new SessionEntity();
		s.setId(id);
		s.setDoctor(doctor);
		s.setPatient(patient);
		s.setDateDate(date);
		s.setBeginTime(date.getTime());
		s.setStatus(status);
		s.setGender(1);
		s.setBirthday(day(-9000).getTime());
		s.setHeight(170);
		s.setWeight(70);
		s.setDuration(1000L);
		s.setBucket("old-bucket");
		db().getSessionDao().insertSession(s);
		return s;
	}

	/** A session in the user's list and (when active) in his active list. */
	static void userSession(String user, String session, Date date, boolean active) {
		UserSession us = new UserSession();
		us.setId(user);
		us.setSession(session);
		us.setDateDate(date);
		db().getUserSessionDao().saveUserSession(us);
		// Active entries are a converted copy of the user-session row, saved only when asked.
		if (active)
			db().getUserSessionDao().saveActiveUserSession(us.toActiveUserSessionEntity());
	}

	static void shareTo(String receiver, String sender, String session, Date date) {
		SharedItem share = new SharedItem();
		share.setId(receiver);
		share.setSender(sender);
		share.setSession(session);
		share.setDateDate(date);
		share.setComment("look " + session);
		// Shares are stored through the token DAO, keyed by the receiver's id.
		db().getTokenDao().saveToken(share);
	}

	static DoctorEntity doctor(String id, String login, Set<String> sessions, Set<String> patients) {
		DoctorEntity doctor = new DoctorEntity();
		doctor.setId(id);
		doctor.setLogin(login);
		doctor.setFirstName("Doctor " + id);
		doctor.setSessions(sessions);
		doctor.setPatients(patients);
		db().getDoctorEntityDao().saveDoctor(doctor);
		return doctor;
	}

	static PatientEntity patient(String id, Set<String> sessions) {
		PatientEntity patient = new PatientEntity();
		patient.setId(id);
		patient.setFirstName("Patient " + id);
		patient.setSessions(sessions);
		patient.setBirthday(day(-9000).getTime());
		patient.setVisibleBirthday(day(-9000).getTime());
		patient.setDate0(day(0).getTime());
		patient.setHeight(170);
		patient.setWeight(70);
		patient.setRecordsDone(1);
		patient.setRandom(7);
		db().getPatientDao().savePatient(patient);
		return patient;
	}

	static PatientRecord account(String id, String email, String privateDataLink) {
		PatientRecord account = new PatientRecord();
		account.setId(id);
		account.setEmail(email);
		account.setPrivateDataLink(privateDataLink);
		account.setAnamnesis("anamnesis " + id);
		account.setGender(1);
		account.setHeight(170);
		account.setWeight(70);
		account.setRecordsDone(1);
		account.setRandom(7);
		db().getAccountDao().insertAccount(account);
		return account;
	}

	private ApiFixture() {
	}
}
