/*
 * Moves a doctor's sessions, shared sessions and patients between the remote DAOs from the storage
 * factory and local list files or doctor directories. On export, a DoctorEntity is written into a
 * list-file database through three DatabaseHelper DAOs, or session ids are chosen by date filters
 * and written with LocalStorage. Shared entries are first cut to one per session. On import, the
 * remote patients indexed for a doctor are decrypted or copied, one pool task each. createBucket
 * handles one queued list row: it saves the session, links it to the doctor or to a shared list,
 * then saves the patient and the doctor-patient index. createBucket stores the queue and S3Manager
 * in fields that saveSession reads, so saveSession works only after createBucket has set them.
 */
package com.ixratec.s3manager;

import com.ixratec.ddbmanager.entities.DoctorEntity;
import com.ixratec.s3manager.rest.IxratecAPI;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves a doctor's sessions, shared sessions and patients between the remote
 * storage and the local list databases.
 */
public class DoctorDataSync extends AbstractStatusCalculator {
	/**
	 * Field initializers run in textual order, so appComponent must stay above the DAO fields that
	 * read from it.
	 */
	private ClientFactory appComponent = AppConfig.getStorageFactory();
	private DoctorEntityDao doctorService = appComponent.getDoctorEntityDao();

	/**
	 * Assigned in the constructor; saveSession adds the id of each newly created session to it.
	 */
	private ItemSetStore rangeDictionaryDao;
	private UserSessionDao userSessionDao = appComponent.getUserSessionDao();
	private TokenDao sharedSessionDao = appComponent.getTokenDao();
	private SessionDao sessionDao = appComponent.getSessionDao();
	private AccountDao patientDao = appComponent.getAccountDao();
	private IndexDao doctorPatientDao = appComponent.getIndexDao();
	private static final Logger logger = LoggerFactory.getLogger(DoctorDataSync.class);
	/**
	 * currentQueue and s3Manager are set by createBucket and read by saveSession for the bucket
	 * name and the upload client.
	 */
	private TransferSession currentQueue;
	private S3Manager s3Manager;

	public DoctorDataSync() {
		rangeDictionaryDao = appComponent.getRangeDictionaryDao();
	}

	/**
	 * Exports all sessions and patients for given doctor and writes them to given list-file
	 */

	private void writeListToDb(DoctorEntity doctor, String listPath) {
		// Each of the three lists may be null, and then that table is left as it is. Rows go in
		// through ORMLite createOrUpdate, which updates a row whose id already exists and creates
		// it otherwise.
		System.out.println("Loaded doctor: \n" + doctor);

		List<com.ixratec.ddbmanager.entities.SessionEntity> sessions = doctor.getSessionsList();
		List<com.ixratec.ddbmanager.entities.SharedEntity> shared = doctor.getSharedList();
		List<PatientEntity> patients = doctor.getPatientsList();
		// Each helper opens its own DAO on the same listPath. All three are closed in finally even
		// when a write fails, and any SQLException is rethrown as CANT_CREATE_SESSIONS_LIST.
		DatabaseHelper sqliteSessionsManager = new DatabaseHelper();
		DatabaseHelper sqliteSharedManager = new DatabaseHelper();
		DatabaseHelper sqlitePatientsmanager = new DatabaseHelper();
		try {

			Dao<SharedEntity, Integer> sharedDao = sqliteSharedManager.getSharedDao(listPath);
			Dao<SessionEntity, String> sessionsDao = sqliteSessionsManager.getSessionsDao(listPath);
			Dao<Person, String> patientsDao = sqlitePatientsmanager.getPersonDao(listPath);

			if (sessions != null) {
				for (com.ixratec.ddbmanager.entities.SessionEntity sessionEntity : sessions) {
					sessionsDao.createOrUpdate(toSessionDbEntity(sessionEntity));
				}
			}

			if (shared != null) {
				for (com.ixratec.ddbmanager.entities.SharedEntity sharedEntity : shared) {
					sharedDao.createOrUpdate(toSharedDbEntity(sharedEntity));
				}
			}

			if (patients != null) {
				for (PatientEntity patientEntity : patients) {
					patientsDao.createOrUpdate(toPatientDbEntity(patientEntity));
				}
			}
		} catch (SQLException e) {
			throw new CodedRuntimeException("Can't create sessions list", ErrorCode.CANT_CREATE_SESSIONS_LIST, e);
		} finally {
			sqliteSessionsManager.closeConnection();
			sqliteSharedManager.closeConnection();
			sqlitePatientsmanager.closeConnection();
		}
	}

	private void exportDoctorList(String doctorId, String listPath) {
		// An unknown doctor id throws NOT_REGISTERED before any list file is written.
		DoctorEntity doctor = doctorService.findDoctorWithSessionsPatients(doctorId);
		if (doctor == null) {
			throw new CodedRuntimeException("The doctor " + doctorId + " is not registered in the system!", ErrorCode.NOT_REGISTERED);
		}
		writeListToDb(doctor, listPath);
	}

	private SharedEntity toSharedDbEntity(com.ixratec.ddbmanager.entities.SharedEntity sharedEntity) {
		return new SharedEntity(sharedEntity.getRecordId(), sharedEntity.getDoctorId(), sharedEntity.getComment(),
				sharedEntity.getTimestamp());
	}

	private SessionEntity toSessionDbEntity(com.ixratec.ddbmanager.entities.SessionEntity sessionEntity) {
		// Each optional field sits in its own try block. A NullPointerException from a missing
		// value, such as unboxing a null gender, is logged, and only that field keeps its default
		// while the rest are still copied.
		SessionEntity sessionsEntity = new SessionEntity();
		sessionsEntity.setMedicines(sessionEntity.getMedicines());
		sessionsEntity.setDoctor(sessionEntity.getDoctor());
		sessionsEntity.setAnamnesis(sessionEntity.getAnamnesis());
		sessionsEntity.setSession(sessionEntity.getId());
		sessionsEntity.setPatient(sessionEntity.getPatient());
		try {
			sessionsEntity.setBucket(sessionEntity.getBucket());
		} catch (NullPointerException e) {
			logger.error("Error!", e);
		}
		try {
			sessionsEntity.setGender(sessionEntity.getGender().intValue());
		} catch (NullPointerException e) {
			logger.error("Error!", e);
		}
		try {
			sessionsEntity.setBirthday(new Date(sessionEntity.getBirthday()));
		} catch (NullPointerException e) {
			logger.error("Error!", e);
		}
		try {
			sessionsEntity.setHeight(sessionEntity.getHeight());
		} catch (NullPointerException e) {
			logger.error("Error!", e);
		}
		try {
			sessionsEntity.setWeight(sessionEntity.getWeight());
		} catch (NullPointerException e) {
			logger.error("Error!", e);
		}
		try {
			sessionsEntity.setCodeICD(sessionEntity.getCodeICD());
		} catch (NullPointerException e) {
			logger.error("Error!", e);
		}
		sessionsEntity.setBeginTime(new Date(sessionEntity.getBeginTime()));
		try {
			sessionsEntity.setDuration(sessionEntity.getDuration());
		} catch (NullPointerException e) {
			logger.error("Error!", e);
		}
		sessionsEntity.setStatus(sessionEntity.getStatus());
		return sessionsEntity;
	}

	/**
	 * Converts patient entity to doctor's internal db
	 */
	private Person toPatientDbEntity(PatientEntity patientEntity) {
		Person patientsLocalEntity = new Person();
		// Numeric dates become Date objects through new Date(long), and the first name becomes the
		// visible name.
		patientsLocalEntity.setPersonHash(patientEntity.getId());
		patientsLocalEntity.setAddress(patientEntity.getAddress());
		patientsLocalEntity.setAnamnesis(patientEntity.getAnamnesis());
		patientsLocalEntity.setAnonim(patientEntity.getAnonim());
		patientsLocalEntity.setBirthday(new Date(patientEntity.getBirthday()));
		patientsLocalEntity.setCodeICD(patientEntity.getCodeICD());
		patientsLocalEntity.setExtraDate(new Date(patientEntity.getDate0()));
		patientsLocalEntity.setVisibleName(patientEntity.getFirstName());
		patientsLocalEntity.setHeight(patientEntity.getHeight());
		// A male patient is stored as 1, and any other patient as -1.
		patientsLocalEntity.setGender(patientEntity.isMale() ? 1 : -1);
		patientsLocalEntity.setNameForHash(patientEntity.getNameForHash());
		patientsLocalEntity.setPersonStructVersion(patientEntity.getPersonStructVersion());
		patientsLocalEntity.setRandom(patientEntity.getRandom());
		patientsLocalEntity.setRecordsDone(patientEntity.getRecordsDone());
		patientsLocalEntity.setRemark1(patientEntity.getRemark1());
		patientsLocalEntity.setRemark2(patientEntity.getRemark2());
		patientsLocalEntity.setTelNumber(patientEntity.getTelNumber());
		patientsLocalEntity.setBirthDayVisible(new Date(patientEntity.getVisibleBirthday()));
		patientsLocalEntity.setWeight(patientEntity.getWeight());

		return patientsLocalEntity;
	}

	private Person toPatientDbEntityFromRemote(PatientRecord patientEntity) {
		Person patientsLocalEntity = new Person();
		// Unlike toPatientDbEntity, this reads Date values directly, copies animal fields and
		// email, and takes gender as it is. The visible name and anonim flag are left to callers
		// such as createAnonymousPatient.
		patientsLocalEntity.setPersonHash(patientEntity.getId());
		patientsLocalEntity.setAnamnesis(patientEntity.getAnamnesis());
		patientsLocalEntity.setAnimalType(
				patientEntity.getAnimalType() == null ? 0 : patientEntity.getAnimalType().intValue());
		patientsLocalEntity.setAnimalBreed(patientEntity.getAnimalBreed());
		patientsLocalEntity.setAnonim(patientEntity.getAnonim());
		patientsLocalEntity.setBirthday(patientEntity.getBirthdayDate());
		patientsLocalEntity.setCodeICD(patientEntity.getCodeICD());
		patientsLocalEntity.setExtraDate(patientEntity.getDate0Date());
		patientsLocalEntity.setHeight(patientEntity.getHeight());
		patientsLocalEntity.setNameForHash(patientEntity.getNameForHash());
		patientsLocalEntity.setPersonStructVersion(patientEntity.getPersonStructVersion());
		patientsLocalEntity.setRandom(patientEntity.getRandom());
		patientsLocalEntity.setRecordsDone(patientEntity.getRecordsDone());
		patientsLocalEntity.setRemark1(patientEntity.getRemark1());
		patientsLocalEntity.setRemark2(patientEntity.getRemark2());
		patientsLocalEntity.setBirthDayVisible(patientEntity.getVisibleBirthdayDate());
		patientsLocalEntity.setWeight(patientEntity.getWeight());
		patientsLocalEntity.setGender(patientEntity.getGender());
		patientsLocalEntity.setEmail(patientEntity.getEmail());

		return patientsLocalEntity;
	}

	/**
	 * Writes the list-file of the given doctor into the destination directory
	 * 
	 * @param doctorId
	 *            the id of the doctor
	 */
	@Override
	public void downloadFile(String doctorId, String destDirPath) throws IOException {
		// The list is built in the temp root, copied to the destination under the same name, and
		// then the temp file is deleted. For doctor "d1" this gives temp/d1.lst, then dest/d1.lst.
		// If the export throws, nothing is copied.
		String listPath = FilenameUtils.concat(AppConfig.getTempRoot(), doctorId + ".lst");
		exportDoctorList(doctorId, listPath);
		String destFile = FilenameUtils.concat(destDirPath, doctorId + ".lst");
		File srcFile = new File(listPath);
		FileUtils.copyFile(srcFile, new File(destFile));
		FileUtils.deleteQuietly(srcFile);
	}

	public void exportDoctorData(DoctorEntity doctor, String destDirPath) throws IOException {
		// Same flow as downloadFile, but it takes an already loaded DoctorEntity, so there is no
		// registration check.
		String listPath = FilenameUtils.concat(AppConfig.getTempRoot(), doctor.getId() + ".lst");
		writeListToDb(doctor, listPath);
		String destFile = FilenameUtils.concat(destDirPath, doctor.getId() + ".lst");
		File srcFile = new File(listPath);
		FileUtils.copyFile(srcFile, new File(destFile));
		FileUtils.deleteQuietly(srcFile);
	}

	private void exportSharedSessions(String docId, String destDirPath) {
		logger.debug("Loading and save shared sessions");
		// One SharedItem is kept per session id, the one with the latest date. Given entries for
		// session S at t1 and a later t2, the t2 entry wins. On equal dates the first one seen
		// stays, because before() is strict.
		List<SharedItem> sharedList = sharedSessionDao.findTokens(docId);
		Set<String> sessionsId = new HashSet<String>();
		Map<String, SharedItem> map = new HashMap<String, SharedItem>();
		List<SharedItem> notDuplicShared = new ArrayList<SharedItem>();
		for (SharedItem shared : sharedList) {
			SharedItem mapShared = map.get(shared.getSession());
			if (mapShared != null) {
				if (mapShared.getDateDate().before(shared.getDateDate())) {
					map.put(shared.getSession(), shared);
				}
			} else {
				map.put(shared.getSession(), shared);
			}
			// Every session id is collected here, and repeats collapse in the set.
			sessionsId.add(shared.getSession());
		}
		for (Map.Entry<String, SharedItem> entry : map.entrySet()) {
			notDuplicShared.add(entry.getValue());
		}
		// All referenced sessions are fetched in one call and saved together with the reduced
		// shared list.
		List<com.ixratec.ddbmanager.entities.SessionEntity> sessions = sessionDao.findSessions(sessionsId);
		LocalStorage.saveSharedSessions(sessions, notDuplicShared, docId, destDirPath);
		logger.debug("Finished");
	}

	private void exportSessions(Set<String> sessionsId, String docId, String destDirPath) {
		logger.debug("Loading sessions for {}", docId);
		// The owned sessions are saved first. Then the shared sessions for the doctor are always
		// exported in full, whatever date filter chose sessionsId.
		List<com.ixratec.ddbmanager.entities.SessionEntity> sessions = sessionDao.findSessions(sessionsId);
		LocalStorage.saveSessions(sessions, docId, destDirPath);
		exportSharedSessions(docId, destDirPath);
	}

	@Override
	public void deleteObject(String docId, String destDirPath) {
		// Uses every active session id of the doctor, with no date filter.
		Set<String> sessionsId = userSessionDao.findActiveUserSessionIds(docId);
		exportSessions(sessionsId, docId, destDirPath);
	}

	@Override
	public void setObjectDate(String docId, String destDirPath, Date startDate) {
		// Only active session ids selected by startDate are used.
		Set<String> sessionsId = userSessionDao.findActiveUserSessionIdsByDate(docId, startDate);
		exportSessions(sessionsId, docId, destDirPath);
	}

	@Override
	public void listObjectsBetween(String docId, String destDirPath, Date startDate, Date endDate) {
		// Only active session ids in the startDate to endDate range are used.
		Set<String> sessionsId = userSessionDao.findActiveUserSessionIdsInRange(docId, startDate, endDate);
		exportSessions(sessionsId, docId, destDirPath);
	}

	@Override
	public void listObjectsSince(String userId, Date date, String recId) {
		// Only removes the matching active user session entry remotely and writes nothing locally.
		userSessionDao.removeActiveUserSessionByDate(userId, date, recId);
	}

	/**
	 * Holds flags for one remote patient. localChanged defaults to true, so a patient without
	 * local private data counts as changed. It is recomputed only when a local link exists.
	 */
	private static class PatientWrapper {
		PatientRecord record;
		boolean remoteHasPrivateData;
		boolean localHasPrivateData;
		boolean localChanged = true;
	}

	private List<PatientWrapper> wrapPatients(List<Person> local, List<PatientRecord> remote, S3Manager s3Manager) {
		List<PatientWrapper> wrappers = new ArrayList<PatientWrapper>();
		// Each remote record is matched to a local one by id against personHash with a linear
		// scan, and the first match wins. Remote records with no local match get
		// localHasPrivateData false and keep localChanged true. Local patients missing remotely
		// get no wrapper.
		for (PatientRecord rem : remote) {
			boolean found = false;
			for (Person loc : local) {
				if (rem.getId().equals(loc.getPersonHash())) {
					PatientWrapper wrapper = new PatientWrapper();
					wrapper.record = rem;
					wrapper.remoteHasPrivateData = !StringUtils.isBlank(rem.getPrivateDataLink());
					wrapper.localHasPrivateData = !StringUtils.isBlank(loc.getLink());
					if (wrapper.localHasPrivateData) {
						// The outdated check runs only when the local patient has a private data
						// link.
						wrapper.localChanged = PatientDataSharer.isLocalDataOutdated(loc, s3Manager);
					}
					wrappers.add(wrapper);
					found = true;
					break;
				}
			}
			if (!found) {
				PatientWrapper wrapper = new PatientWrapper();
				wrapper.record = rem;
				wrapper.remoteHasPrivateData = !StringUtils.isBlank(rem.getPrivateDataLink());
				wrapper.localHasPrivateData = false;
				wrappers.add(wrapper);
			}

		}
		return wrappers;
	}

	@Override
	public void uploadFile(final String docId, String destDirPath, final S3Manager s3Manager) {
		try {
			// A missing private key file throws PRIVATE_KEY_NOT_FOUND. An IOException while
			// resolving the path is only logged, and loading goes on.
			final String privateKeyPath = PgpManager.getPrivateKeyPath(docId);
			if (!new File(privateKeyPath).exists()) {
				throw new CodedRuntimeException("Private key for " + docId + " did not found", ErrorCode.PRIVATE_KEY_NOT_FOUND);
			}
		} catch (IOException e) {
			logger.warn("Error on getting private key for {}", docId);
		}
		logger.info("Start loading all patients");
		final List<Person> localPatients = LocalStorage.loadPatientsFromDoctorDir(docId, destDirPath);
		logger.debug("Local patients read");
		// Patient ids come from the index keys for the doctor. A null or empty set returns before
		// anything is loaded or written.
		Set<String> patientIds = AppConfig.getStorageFactory().getIndexDao().findIndexKeys(docId);
		logger.debug("Patients list downloaded");
		if (patientIds == null || patientIds.size() == 0) {
			logger.debug("No patients found for {}, exit", docId);
			return;
		}
		logger.debug("Start loading all patients from DB");
		List<PatientRecord> loaded = AppConfig.getStorageFactory().getAccountDao().findAccounts(patientIds);
		final List<PatientWrapper> wrappers = wrapPatients(localPatients, loaded, s3Manager);
		// Pool tasks add to this list at the same time, hence the synchronized wrapper.
		final List<Person> updateLocal = Collections.synchronizedList(new ArrayList<Person>());
		final int threadsNum = AppConfig.getPdDecryptionThreads();
		logger.debug("Threads num: {}", threadsNum);
		// The pool size comes from AppConfig.getPdDecryptionThreads.
		ExecutorService pool = Executors.newFixedThreadPool(threadsNum);
		for (final PatientWrapper wrapper : wrappers) {
			pool.submit(new Runnable() {
				@Override
				public void run() {
					// If the remote has private data and the local copy changed, the record is
					// decrypted. If the remote has private data and the local copy is current,
					// nothing is added and the local copy stays. Without remote private data, the
					// remote fields are copied directly. A decryption failure is logged and skips
					// only that patient.
					if (wrapper.remoteHasPrivateData && wrapper.localChanged) {
						try {
							updateLocal.add(PatientDataSharer.decryptPatient(wrapper.record, docId, null, s3Manager.getClient()));
						} catch (Exception e) {
							logger.warn("Error on personal data decryption for {}", wrapper.record, e);
						}
					} else if (!wrapper.remoteHasPrivateData) {
						updateLocal.add(toPatientDbEntityFromRemote(wrapper.record));
					}
				}
			});
		}
		// No new tasks are accepted, and the wait lasts up to 10 minutes. On timeout or
		// interruption the pool is stopped and an INTERNAL_ERROR is thrown, so no patient is
		// saved. Interruption also restores the thread's interrupt flag.
		pool.shutdown();
		try {
			if (!pool.awaitTermination(10l, TimeUnit.MINUTES)) {
				pool.shutdownNow();
				throw new CodedRuntimeException("Personal data decryption takes too long", ErrorCode.INTERNAL_ERROR);
			}
		} catch (InterruptedException e) {
			logger.error("Error on waiting for thread pool termination", e);
			pool.shutdownNow();
			Thread.currentThread().interrupt();
			throw new CodedRuntimeException("Error on waiting for personal data decryption", ErrorCode.INTERNAL_ERROR, e);
		}
		logger.debug("Save patients to local DB");
		LocalStorage.savePatientsIfAny(updateLocal, docId, destDirPath);
	}

	@Override
	public void copyObject(String docId, String patientId, String destDirPath, S3Manager s3Manager) {
		logger.info("Start loading single patient");
		// A patient missing remotely ends the call with nothing saved.
		PatientRecord remotePat = AppConfig.getStorageFactory().getAccountDao().findAccount(patientId);
		if (remotePat == null) {
			logger.info("Patient {} not found in database", patientId);
			return;
		}
		logger.debug("Loading {} from local db", patientId);
		Person localPat = LocalStorage.loadPatientFromDoctorDir(docId, destDirPath, patientId);
		// update turns false only when the remote has private data, the doctor has an index entry,
		// and the local copy has a link and is current.
		boolean update = true;
		//if remote patient has private data
		if (remotePat.getPrivateDataLink() != null) {
			logger.debug("Found personal data for {} in local db", patientId);
			//if this doctor has access to private data
			if (AppConfig.getStorageFactory().getIndexDao().findIndex(docId, patientId) != null) {
				//if private data changed then load it
				if (localPat == null || StringUtils.isBlank(localPat.getLink())
						|| PatientDataSharer.isLocalDataOutdated(localPat, s3Manager)) {
					try {
						localPat = PatientDataSharer.decryptPatient(remotePat, docId, null, s3Manager);
						// A decrypted patient is marked as not anonymous.
						localPat.setAnonim("0");
					} catch (CryptographyException e) {
						// On decryption failure an anonymized copy is saved first. The error is
						// then rethrown with the CryptographyException's code, or with IO_ERROR
						// for IOException.
						exportAnonymizedPatient(docId, destDirPath, remotePat);
						throw new CodedRuntimeException("Error on personal data decryption", e.getErrorCode(), e);
					} catch (IOException e) {
						exportAnonymizedPatient(docId, destDirPath, remotePat);
						throw new CodedRuntimeException("Error on personal data decryption", ErrorCode.IO_ERROR, e);
					}
				} else {
					logger.debug("Personal data not differ, skipping");
					update = false;
				}
			} else {
				logger.debug("Doctor {} hasn't rights for open private data", docId);
				localPat = createAnonymousPatient(remotePat);
			}
		} else {
			logger.debug("No personal data on web for {}", patientId);
			localPat = createAnonymousPatient(remotePat);
		}
		if (update) {
			LocalStorage.savePatientToDoctorDir(docId, destDirPath, localPat);
		}
	}

	/**
	 * The visible name is "Anonim " plus the first 8 characters of the id, so "abcdef123456" gives
	 * "Anonim abcdef12". StringUtils.substring returns a shorter id whole and gives null for a
	 * null id.
	 */
	private Person createAnonymousPatient(PatientRecord remotePat) {
		Person localPat;
		localPat = toPatientDbEntityFromRemote(remotePat);
		localPat.setVisibleName("Anonim " + StringUtils.substring(remotePat.getId(), 0, 8));
		localPat.setAnonim("1");
		return localPat;
	}

	private void exportAnonymizedPatient(String docId, String destDirPath, PatientRecord remotePat) {
		// Builds the same anonymous patient as createAnonymousPatient but saves it at once. It is
		// used only on the decryption failure paths.
		logger.warn("Error caused on private data decryption, just update");
		Person localPat;
		localPat = toPatientDbEntityFromRemote(remotePat);
		localPat.setAnonim("1");
		localPat.setVisibleName("Anonim " + StringUtils.substring(remotePat.getId(), 0, 8));
		LocalStorage.savePatientToDoctorDir(docId, destDirPath, localPat);
	}

	@Override
	public void deleteFolder(String id) {
	}

	/**
	 * Creates simple session object from string with delimiters.
	 */
	private SessionEntity parseSessionRow(String row) {
		// The row is split on '|'. Field 0 is the session id, field 1 is the record info path, and
		// later fields are ignored. For example "abc|info/r1|x" gives session abc with path
		// info/r1. StringUtils.split merges adjacent separators, so "abc||info/r1" still gives
		// path info/r1.
		String[] rowArray = StringUtils.split(row, '|');
		SessionEntity sessions = new SessionEntity();
		for (int i = 0; i < rowArray.length; i++) {
			switch (i) {
			case 0:
				sessions.setSession(rowArray[i]);
				break;
			case 1:
				sessions.setRecordInfoPath(rowArray[i]);
				break;
			}
		}
		return sessions;
	}

	private com.ixratec.ddbmanager.entities.SessionEntity saveSession(RecordInfo ri, SessionEntity sessionsEntity) {
		logger.debug("Set session");
		// update means the session was newly created here; its id, patient and doctor come from
		// the RecordInfo. Existing sessions are reused, and then status, bucket and record info
		// fields are overwritten.
		boolean update = false;
		com.ixratec.ddbmanager.entities.SessionEntity sessionEntity = sessionDao.findSession(sessionsEntity.getSession());
		if (sessionEntity == null) {
			sessionEntity = new com.ixratec.ddbmanager.entities.SessionEntity();
			sessionEntity.setId(sessionsEntity.getSession());
			sessionEntity.setPatient(ri.getPatientHash());
			sessionEntity.setDoctor(ri.getDoctorHash());
			update = true;
		}
		replacePatientIfChanged(ri, sessionEntity);
		// Calls putObject with the queue's bucket and the S3Manager stored by createBucket.
		putObject(sessionsEntity, currentQueue.getBucket(), s3Manager);
		sessionEntity.setStatus(sessionsEntity.getStatus());
		sessionEntity.setBucket(currentQueue.getBucket());
		sessionEntity = copyRecordInfoToSession(sessionEntity, ri);

		sessionDao.saveSession(sessionEntity);
		// Only new sessions are registered with rangeDictionaryDao, so a re-import does not add
		// the id again.
		if (update)
			rangeDictionaryDao.addSessionId(sessionEntity.getId());

		// The list's doctor is the file base name set in createBucket. When it equals the record's
		// doctor hash, the session goes into that doctor's user and active sessions. Otherwise it
		// is saved as a SharedItem for the list's doctor, with the record's doctor as sender.
		if (ri.getDoctorHash().equals(sessionsEntity.getDoctor())) {
			logger.debug("Add session to doctor's list");
			UserSession userSessionEntity = new UserSession();
			userSessionEntity.setDateDate(ri.getBeginTimeHash());
			userSessionEntity.setId(ri.getDoctorHash());
			userSessionEntity.setSession(sessionsEntity.getSession());
			userSessionDao.saveUserSession(userSessionEntity);
			userSessionDao.saveActiveUserSession(userSessionEntity.toActiveUserSessionEntity());
		} else {
			logger.debug("Doctor {} not own {}, so session will be added to his shared sessions list",
					sessionsEntity.getDoctor(), sessionsEntity.getSession());
			SharedItem sharedEntity = new SharedItem();
			sharedEntity.setSession(sessionsEntity.getSession());
			sharedEntity.setDateDate(ri.getBeginTimeHash());
			sharedEntity.setId(sessionsEntity.getDoctor());
			sharedEntity.setSender(ri.getDoctorHash());
			sharedSessionDao.saveToken(sharedEntity);
		}
		return sessionEntity;
	}

	private void replacePatientIfChanged(RecordInfo ri, com.ixratec.ddbmanager.entities.SessionEntity session) {
		String patId = ri.getPatientHash();
		// A null patient hash in the record keeps the current patient. On a change, the active
		// user session keyed by the old patient, session date and session id is removed before the
		// new patient is set. For a just-created session the patient already equals the hash, so
		// nothing happens.
		if (patId != null && !patId.equals(session.getPatient())) {
			logger.debug("Replacing patient from {} to {}", session.getPatient(), ri.getPatientHash());
			userSessionDao.removeActiveUserSessionByKeys(session.getPatient(), session.getDate(), session.getId());
			session.setPatient(patId);
			logger.debug("Patient replaced");
		}

	}

	private com.ixratec.ddbmanager.entities.SessionEntity copyRecordInfoToSession(com.ixratec.ddbmanager.entities.SessionEntity sessionEntity, RecordInfo recordInfoEntity) {
		logger.debug("Set session fields");

		sessionEntity.setRemark0(recordInfoEntity.getRemark0());
		sessionEntity.setRemark1(recordInfoEntity.getRemark1());
		sessionEntity.setRemark2(recordInfoEntity.getRemark2());
		sessionEntity.setMedicines(recordInfoEntity.getMedicines());
		sessionEntity.setAnamnesis(recordInfoEntity.getAnamnesis());
		sessionEntity.setGender(recordInfoEntity.getGender());
		// Birthday and visible begin time are stored as epoch milliseconds. The session date comes
		// from the begin time hash.
		sessionEntity.setBirthday(recordInfoEntity.getBirthDay().getTime());
		sessionEntity.setHeight(recordInfoEntity.getHeight());
		sessionEntity.setWeight(recordInfoEntity.getWeight());
		sessionEntity.setCodeICD(recordInfoEntity.getCodeICD());
		sessionEntity.setBeginTime(recordInfoEntity.getBeginTimeVisible().getTime());
		// For the duration below, 5000 vectors at a rate of 250 give 5000 * 1000 / 250 = 20000 ms.
		// The 1000L literal makes the product a long.
		sessionEntity.setDateDate(recordInfoEntity.getBeginTimeHash());
		// duration in ms from vectors count and sampling rate, 400 ms when the rate is unknown
		sessionEntity.setDuration(
				recordInfoEntity.getSamplingRate() != 0 ? recordInfoEntity.getGlVectorsInFile() * 1000L / recordInfoEntity.getSamplingRate()
						: 400L);
		sessionEntity.setDeviceClass(recordInfoEntity.getDeviceClass());
		sessionEntity.setDeviceNumber(recordInfoEntity.getDeviceNumber());

		return sessionEntity;
	}

	private void savePatientFromQueue(TransferSession queue, com.ixratec.ddbmanager.entities.SessionEntity sessionEntity, RecordInfo ri, String docId) {
		logger.debug("Set patient");
		// The patient is read from the queue's list database by the record's patient hash. If it
		// is absent, the session is not linked to any patient.
		Person patLocal = LocalStorage.loadPatient(queue.getDbPath(), ri.getPatientHash());
		if (patLocal == null) {
			logger.info("Patient info wasn't found, so patient will not be created: {}", queue.getDbPath());
			return;
		}
		logger.debug("Patient {} found", patLocal.getPersonHash());
		PatientRecord userPatientEntity = patientDao.findAccount(patLocal.getPersonHash());
		boolean update = false;
		if (userPatientEntity == null) {
			userPatientEntity = new PatientRecord();
		} else {
			// An existing remote patient is updated only when this doctor has an index entry for
			// it. Otherwise the method returns, and the session is not added to the patient's
			// lists.
			if (doctorPatientDao.findIndex(docId, userPatientEntity.getId()) == null) {
				logger.debug("Doctor {} seems not own this patient, skipping", docId);
				return;
			}
			update = true;
		}

		userPatientEntity = fillPatientRecord(patLocal, userPatientEntity);

		if (update) {
			logger.debug("Updating patient data");
			patientDao.saveAccount(userPatientEntity);
		} else {
			logger.debug("Saving patient data");
			patientDao.insertAccount(userPatientEntity);
		}

		logger.debug("Add session to patient's list");
		UserSession userSession = new UserSession();
		userSession.setId(userPatientEntity.getId());
		userSession.setDateDate(sessionEntity.getDateDate());
		userSession.setSession(sessionEntity.getId());
		userSessionDao.saveUserSession(userSession);
		userSessionDao.saveActiveUserSession(userSession.toActiveUserSessionEntity());

		logger.debug("Updating doctor - patient relationship");
		// For a new patient this creates the index entry that the ownership check above looks for
		// on later imports.
		doctorPatientDao.addIndexEntry(docId, patLocal.getPersonHash());
	}

	@Override
	public PatientRecord fillPatientRecord(Person patLocal, PatientRecord userPatientEntity) {
		// Overwrites the given record in place and returns that same object. Phone number, address
		// and visible name are not copied.
		userPatientEntity.setId(patLocal.getPersonHash());
		userPatientEntity.setAnamnesis(patLocal.getAnamnesis());
		userPatientEntity.setAnimalType(patLocal.getAnimalType());
		userPatientEntity.setAnimalBreed(patLocal.getAnimalBreed());
		userPatientEntity.setAnonim(patLocal.getAnonim());
		userPatientEntity.setBirthdayDate(patLocal.getBirthday());
		userPatientEntity.setCodeICD(patLocal.getCodeICD());
		userPatientEntity.setDate0Date(patLocal.getExtraDate());
		userPatientEntity.setEmail(patLocal.getEmail());
		userPatientEntity.setGender(patLocal.getGender());
		userPatientEntity.setHeight(patLocal.getHeight());
		userPatientEntity.setNameForHash(patLocal.getNameForHash());
		userPatientEntity.setPersonStructVersion(patLocal.getPersonStructVersion());
		userPatientEntity.setRandom(patLocal.getRandom());
		userPatientEntity.setRecordsDone(patLocal.getRecordsDone());
		userPatientEntity.setRemark1(patLocal.getRemark1());
		userPatientEntity.setRemark2(patLocal.getRemark2());
		userPatientEntity.setVisibleBirhtdayDate(patLocal.getBirthDayVisible());
		userPatientEntity.setWeight(patLocal.getWeight());
		return userPatientEntity;
	}

	@Override
	public void createBucket(TransferSession queue, S3Manager s3Manager) {
		// Both fields must be set before saveSession runs. The doctor id is the base name of the
		// list path, so "/data/d42.lst" gives "d42". The session is saved before the patient
		// because the patient's user session needs the session id and date.
		currentQueue = queue;
		this.s3Manager = s3Manager;
		String doctorId = FilenameUtils.getBaseName(queue.getDbPath());
		SessionEntity sessionsEntity = parseSessionRow(queue.getListRow());
		sessionsEntity.setDoctor(doctorId);
		RecordInfo recordInfoEntity = LocalStorage.loadRecordInfo(sessionsEntity.getRecordInfoPath());
		com.ixratec.ddbmanager.entities.SessionEntity sessionEntity = saveSession(recordInfoEntity, sessionsEntity);
		savePatientFromQueue(queue, sessionEntity, recordInfoEntity, doctorId);
	}

	@Override
	public PatientRecord savePatientWithDoctors(Person localPat, List<String> doctors) {
		// After the insert and one index entry per doctor, the stored record is read back. Its
		// email and password salt are what IxratecAPI.addUser receives. Failures of that call are
		// only logged, and the stored patient is still returned.
		PatientRecord patient = new PatientRecord();
		patient = fillPatientRecord(localPat, patient);
		AccountDao patientDao = AppConfig.getStorageFactory().getAccountDao();
		patientDao.insertAccount(patient);
		logger.debug("Updating doctor - patient relationship");
		for (String docId : doctors) {
			doctorPatientDao.addIndexEntry(docId, patient.getId());
		}
		patient = patientDao.findAccount(patient.getId());
		if (!StringUtils.isBlank(patient.getEmail())) {
			try {
				IxratecAPI.addUser(patient.getId(), patient.getPasswordSalt(), patient.getEmail());
			} catch (ClientProtocolException e) {
				logger.error("Patient {} hadn't add to website database", patient.getId(), e);
			} catch (IOException e) {
				logger.error("Patient {} hadn't add to website database", patient.getId(), e);
			}
		}
		return patient;
	}

}
