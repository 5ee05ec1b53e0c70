/*
 * Registers doctor profiles in the central store, either from a row in a doctor's SQLite file or
 * from a ready profile, and copies stored profiles back into SQLite files. Both register paths
 * reject a hash key or email already present. saveDoctor then generates a PGP key pair for the id,
 * reads the public key file, and inserts the profile and a key record with signed set to 0; after
 * that the key files are uploaded to the keys bucket. The SQLite register path and the update path
 * also queue commands on CommandProcessor and then start it. copyToDoctorEntity and toLocalEntity
 * map fields between the two profile shapes.
 */
package com.ixratec.s3manager;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoctorRegistrar {
	
	private static final Logger log = LoggerFactory.getLogger(DoctorRegistrar.class);
	
	/**
	 * The SQLite connection is closed in the finally block before any store checks, so only the
	 * loaded entity is used afterwards. A missing row or a read failure is turned into a coded
	 * runtime exception.
	 */
	public void registerFromLocalDatabase(String pathToDoctorSQL, String docId, String password, S3Manager s3Manager, String keysBucket, String workBucket) {
		DoctorDao udoctorDao = AppConfig.getStorageFactory().getDoctorDao();
		DatabaseHelper sqlite = null;
		LocalDoctor doctorLocalEntity = null;
		try {
			sqlite = new DatabaseHelper(pathToDoctorSQL);
			Dao<LocalDoctor, String> doctorLocalDao = sqlite.getDoctorsDao();
			doctorLocalEntity = doctorLocalDao.queryForId(docId);
			if (doctorLocalEntity == null) {
				throw new CodedRuntimeException(String.format("Doctor %s not found in %s", docId, pathToDoctorSQL), ErrorCode.NO_DOCTOR_INFO_IN_SQLITE);
			}
		} catch (SQLException e) {
			throw new CodedRuntimeException(String.format("Can't read doctor %s from %s", docId, pathToDoctorSQL), ErrorCode.CANT_READ_DOCTOR_FROM_SQLITE, e);
		} finally {
			if (sqlite != null) sqlite.closeConnection();
		}
		log.debug("Checking if {} exists", doctorLocalEntity.getDoctorHashKey());
		// The id is checked before the email, so a doctor whose id and email are both taken gets
		// ID_ALREADY_REGISTERED.
		if (udoctorDao.findDoctor(doctorLocalEntity.getDoctorHashKey()) != null) {
			throw new CodedRuntimeException("Such ID already registered! " + doctorLocalEntity.getDoctorHashKey(), ErrorCode.ID_ALREADY_REGISTERED);
		}
		log.debug("Checking if {} exists", doctorLocalEntity.getEmail());
		if (udoctorDao.findDoctorByEmail(doctorLocalEntity.getEmail()) != null) {
			throw new CodedRuntimeException("Such login already registered! " + doctorLocalEntity.getEmail(), ErrorCode.LOGIN_ALREADY_REGISTERED);
		}
		// The profile is stored under workBucket, not under a bucket read from the SQLite row.
		saveDoctor(toDoctorEntity(doctorLocalEntity), password, workBucket);
		DateUtils.uploadKeys(s3Manager, keysBucket, doctorLocalEntity.getDoctorHashKey());
		log.info("Doctor saved to database: login: {}, id: {}", doctorLocalEntity.getEmail(), doctorLocalEntity.getDoctorHashKey());
		// Both commands are queued under the docId argument and are processed only once
		// startProcessing runs. Queuing happens after the profile and keys are saved, so a failure
		// earlier leaves nothing queued.
		CommandProcessor.queueSignKeys(docId);
		CommandProcessor.queueAddUser(docId, doctorLocalEntity.getPasswordSalt(), doctorLocalEntity.getEmail());
		CommandProcessor.startProcessing();
	}

	/**
	 * Unlike the SQLite path, this queues no commands and takes the work bucket from the profile
	 * itself.
	 */
	public void register(UserProfile doctor, String password, S3Manager s3Manager, String keysBucket) {
		DoctorDao udoctorDao = AppConfig.getStorageFactory().getDoctorDao();
		log.debug("Checking if {} exists", doctor.getId());
		if (udoctorDao.findDoctor(doctor.getId()) != null) {
			throw new CodedRuntimeException("Such ID already registered! " + doctor.getId(), ErrorCode.ID_ALREADY_REGISTERED);
		}
		log.debug("Checking if {} exists", doctor.getEmail());
		if (udoctorDao.findDoctorByEmail(doctor.getEmail()) != null) {
			throw new CodedRuntimeException("Such login already registered! " + doctor.getEmail(), ErrorCode.LOGIN_ALREADY_REGISTERED);
		}
		saveDoctor(doctor, password, doctor.getBucket());
		DateUtils.uploadKeys(s3Manager, keysBucket, doctor.getId());
		log.info("Doctor saved to database: login: {}, id: {}", doctor.getEmail(), doctor.getId());
		
	}

	private UserProfile toDoctorEntity(LocalDoctor doctorLocalEntity) {
		UserProfile doctorEntity = new UserProfile();
		return copyToDoctorEntity(doctorLocalEntity, doctorEntity);
	}

	private void saveDoctor(UserProfile doctorEntity, String password, String workBucket) {
		DoctorDao udoctorDao = AppConfig.getStorageFactory().getDoctorDao();
		ReportDao keyDao = AppConfig.getStorageFactory().getReportDao();
		// Repeats the login check made by both callers, just before any keys are generated.
		if (udoctorDao.findDoctorByEmail(doctorEntity.getEmail()) != null) {
			throw new CodedRuntimeException("Such login already registered! " + doctorEntity.getEmail(), ErrorCode.LOGIN_ALREADY_REGISTERED);
		}
		String pubKey = null;
		// Keys are generated and read before any write, so a key or file failure leaves the store
		// unchanged. The error code comes from the CryptographyException, or is IO_ERROR for the
		// file read.
		try {
			generateKeyPair(doctorEntity.getId(), password);
			pubKey = readPublicKey(doctorEntity.getId());
		} catch (CryptographyException e) {
			throw new CodedRuntimeException("Error on keys generation", e.getErrorCode(), e);
		} catch (IOException e) {
			throw new CodedRuntimeException("Can't read public key file", ErrorCode.IO_ERROR, e);
		}
		
		// The key record shares the doctor's id and starts with signed set to 0 and the public key
		// as its text.
		UserKeys key = new UserKeys();
		key.setId(doctorEntity.getId());
		key.setSigned(0);
		key.setKey(pubKey);
		
		doctorEntity.setBucket(workBucket);
		doctorEntity.setRegistrationDateDate(new Date());
		
		// The profile is inserted before the key record, and the two writes are separate calls.
		udoctorDao.insertDoctor(doctorEntity);
		keyDao.saveReport(key);
		
		log.info("Doctor saved to database: email: {}, id: {}", doctorEntity.getEmail(), doctorEntity.getId());
	}

	private void generateKeyPair(String id, String password) throws CryptographyException {
		PgpManager.generateKeyPairForId(id, password);
	}

	/**
	 * The key file path comes from PgpManager for the same id that generateKeyPair used.
	 * FileUtils.readFileToString(File) decodes it with the platform default charset.
	 */
	private String readPublicKey(String id) throws IOException {
		String path = PgpManager.getPublicKeyPath(id);
		return FileUtils.readFileToString(new File(path));
	}

	/**
	 * Writes into the given profile and returns it, so it serves both a fresh profile and one
	 * loaded from the store. Fields it does not touch, such as bucket and registration date, keep
	 * their current values.
	 */
	private UserProfile copyToDoctorEntity(LocalDoctor doctorLocalEntity, UserProfile doctorEntity) {
		doctorEntity.setId(doctorLocalEntity.getDoctorHashKey());
		doctorEntity.setName(doctorLocalEntity.getVisibleName());
		doctorEntity.setEmail(doctorLocalEntity.getEmail());
		
		doctorEntity.setAddress(doctorLocalEntity.getAddress());
		doctorEntity.setBirthdayDate(doctorLocalEntity.getBirthday());
		doctorEntity.setClinic(doctorLocalEntity.getClinic());
		doctorEntity.setDepartment(doctorLocalEntity.getDepartment());
		doctorEntity.setGender(doctorLocalEntity.getGender());
		doctorEntity.setHashName(doctorLocalEntity.getHashName());
		// The local email fills both the email and the mail fields.
		doctorEntity.setMail(doctorLocalEntity.getEmail());
		doctorEntity.setMask(doctorLocalEntity.getMask());
		doctorEntity.setPrefix(doctorLocalEntity.getPrefix());
		doctorEntity.setRandom(doctorLocalEntity.getRandom());
		doctorEntity.setRecordsDone(doctorLocalEntity.getRecordsDone());
		doctorEntity.setTelNumber(doctorLocalEntity.getTelNumber());
		doctorEntity.setStructureVersion(doctorLocalEntity.getStructureVersion());
		doctorEntity.setSecretQuestion(doctorLocalEntity.getSecretQuestion());
		doctorEntity.setAnswerHash(doctorLocalEntity.getAnswerHash());
		doctorEntity.setDate0Date(doctorLocalEntity.getDateLastEdit());
		doctorEntity.setDate1Date(doctorLocalEntity.getDateRegistration());
		doctorEntity.setPasswordSha512(doctorLocalEntity.getPasswordSha512());
		doctorEntity.setPasswordSalt(doctorLocalEntity.getPasswordSalt());
		
		return doctorEntity;
	}
	
	/**
	 * Reverse of copyToDoctorEntity, except that mail is not read back.
	 */
	private LocalDoctor toLocalEntity(UserProfile doctorEntity) {
		LocalDoctor doctorLocalEntity = new LocalDoctor();
		doctorLocalEntity.setDoctorHash(doctorEntity.getId());
		doctorLocalEntity.setVisibleName(doctorEntity.getName());
		doctorLocalEntity.setEmail(doctorEntity.getEmail());
		doctorLocalEntity.setAddress(doctorEntity.getAddress());
		doctorLocalEntity.setBirthday(doctorEntity.getBirthdayDate());
		doctorLocalEntity.setClinic(doctorEntity.getClinic());
		doctorLocalEntity.setDepartment(doctorEntity.getDepartment());
		// Each nullable numeric profile field becomes 0 when null instead of being unboxed.
		doctorLocalEntity.setGender(doctorEntity.getGender() == null ? 0 : doctorEntity.getGender());
		doctorLocalEntity.setHashName(doctorEntity.getHashName());
		doctorLocalEntity.setMask(doctorEntity.getMask() == null ? 0 : doctorEntity.getMask());
		doctorLocalEntity.setPrefix(doctorEntity.getPrefix());
		doctorLocalEntity.setRandom(doctorEntity.getRandom() == null ? 0 : doctorEntity.getRandom());
		doctorLocalEntity.setRecordsDone(doctorEntity.getRecordsDone() == null ? 0 : doctorEntity.getRecordsDone());
		doctorLocalEntity.setTelNumber(doctorEntity.getTelNumber());
		doctorLocalEntity.setStructureVersion(doctorEntity.getStructureVersion() == null ? 0 : doctorEntity.getStructureVersion());
		doctorLocalEntity.setSecretQuestion(doctorEntity.getSecretQuestion());
		doctorLocalEntity.setAnswerHash(doctorEntity.getAnswerHash());
		doctorLocalEntity.setDateLastEdit(doctorEntity.getDate0Date());
		doctorLocalEntity.setDateRegistration(doctorEntity.getDate1Date());
		doctorLocalEntity.setPasswordSha512(doctorEntity.getPasswordSha512());
		doctorLocalEntity.setPasswordSalt(doctorEntity.getPasswordSalt());
		return doctorLocalEntity;
	}

	// Deleting doctors is disabled; the request is only logged.
	public void logDeleteDisabled(String login) {
		log.info("Doctor with login {} hasn't deleted. This option is disabled.", login);
	}
	
	/**
	 * The target file is chosen by path. createOrUpdate inserts the row or replaces one with the
	 * same id, and the connection is closed even when the write fails.
	 */
	public void exportToSqlite(String email, String path) {
		DoctorDao udoctorDao = AppConfig.getStorageFactory().getDoctorDao();
		UserProfile doctorEntity = udoctorDao.findDoctorByEmail(email);
		if (doctorEntity == null) {
			throw new CodedRuntimeException(String.format("Doctor with email %s not found", email), ErrorCode.USER_NOT_FOUND);
		}
		LocalDoctor doctorLocalEntity = toLocalEntity(doctorEntity);
		DatabaseHelper importedDoctor = null;
		Dao<LocalDoctor, String> localDoctorDao = null;
		try {
			importedDoctor = new DatabaseHelper(path);
			localDoctorDao = importedDoctor.getDoctorsDao();
			localDoctorDao.createOrUpdate(doctorLocalEntity);
		} catch (SQLException e) {
			throw new CodedRuntimeException("Can't import doctor", ErrorCode.CANT_WRITE_SQLITE, e);
		} finally {
			if (importedDoctor != null) importedDoctor.closeConnection();
		}
	}

	/**
	 * The store lookup uses the local row's hash key, while the error message names the docId
	 * argument.
	 */
	public void updateFromLocalDatabase(String path, String docId) {
		LocalDoctor doctorLocalEntity = LocalStorage.loadDoctor(path, docId);
		DoctorDao udoctorDao = AppConfig.getStorageFactory().getDoctorDao();
		UserProfile doc = udoctorDao.findDoctor(doctorLocalEntity.getDoctorHashKey());
		if (doc == null) {
			throw new CodedRuntimeException("Doctor " + docId + " is not registered", ErrorCode.NOT_REGISTERED);
		}
		// The stored profile is overwritten field by field from the local row, then saved. The
		// update command is queued only after that save succeeds.
		udoctorDao.saveDoctor(copyToDoctorEntity(doctorLocalEntity, doc));
		CommandProcessor.queueUpdateUser(doctorLocalEntity.getDoctorHashKey(), doctorLocalEntity.getPasswordSalt(), doctorLocalEntity.getEmail());
		CommandProcessor.startProcessing();
		log.info("Doctor {} updated", doctorLocalEntity.getDoctorHashKey());
	}	
	
	/**
	 * Rewrites the local doctor rows from their stored profiles. Doctors with no stored profile
	 * are left out, and nothing is written when none are found.
	 */
	public void refreshLocalDatabase(String dbPath) {
		log.debug("Loading local doctors from {}", dbPath);
		List<LocalDoctor> localDoctors = LocalStorage.loadDoctors(dbPath);
		if ((localDoctors == null) || (localDoctors.size() == 0)) {
			log.debug("No doctors found, exit");
			return;
		}
		// The set removes duplicate hash keys, so each doctor is looked up once.
		Set<String> docIds = new HashSet<String>();
		for (LocalDoctor doctorLocalEntity : localDoctors) {
			docIds.add(doctorLocalEntity.getDoctorHashKey());
		}
		log.debug("Found: {}", docIds);
		
		DoctorDao docDao = AppConfig.getStorageFactory().getDoctorDao();
		List<UserProfile> doctors = docDao.findDoctors(docIds);
		// The list is reused to hold the rows that will be written back. For example, a file with
		// 3 doctors of whom 2 are registered is updated with 2 rows.
		localDoctors.clear();
		if (doctors == null) {
			// Bulk load failed, fall back to loading the doctors one by one
			doctors = new ArrayList<UserProfile>();
			for (String docId : docIds) {
				UserProfile doctor = docDao.findDoctor(docId);
				if (doctor != null) {
					doctors.add(doctor);
				}
			}
		}
		
		if (doctors.size() == 0) {
			log.debug("No doctors was loaded, exit");
			return;
		}

		for (UserProfile doc : doctors) {
			localDoctors.add(toLocalEntity(doc));
		}
		// Writing happens only after every profile has been converted.
		LocalStorage.updateDoctors(localDoctors, dbPath);
		log.debug("Doctors updated");
	}
}
