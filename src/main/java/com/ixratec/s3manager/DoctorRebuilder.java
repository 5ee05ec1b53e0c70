/*
 * Checks each session a doctor record lists against S3 and rewrites the stored data to match what
 * is actually there. rebuildDoctor and rebuildDoctorByLogin load a DoctorEntity and pass it to
 * cleanDoctorSessions, which replaces its session ids with the result of verifySessions and saves
 * the doctor. They then make sure the doctor id is in the dictionary store. verifySessions counts
 * objects per session across the S3Manager buckets, deletes empty sessions and unlinks them from
 * their patients, refreshes the rest and adds them to the dictionary. rebuildSessions runs the
 * same check over the dictionary's own session ids.
 */
package com.ixratec.s3manager;

import com.amazonaws.AmazonServiceException;
import com.ixratec.ddbmanager.entities.DoctorEntity;
import com.ixratec.ddbmanager.entities.SessionEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoctorRebuilder implements Rebuildable {

	private static final Logger logger = LoggerFactory
			.getLogger(DoctorRebuilder.class);

	private S3Manager s3Manager;
	private DoctorEntityDao doctorDao;
	private PatientDao patientDao;
	private SessionDao sessionDao;
	private ItemSetStore dictionaryDao;

	/**
	 * All DAOs are taken from AppConfig's storage factory once, here, so AppConfig must be set up
	 * before a rebuilder is created.
	 */
	public DoctorRebuilder(S3Manager s3Manager) {
		this.s3Manager = s3Manager;
		this.doctorDao = AppConfig.getStorageFactory().getDoctorEntityDao();
		this.patientDao = AppConfig.getStorageFactory().getPatientDao();
		this.sessionDao = AppConfig.getStorageFactory().getSessionDao();
		this.dictionaryDao = AppConfig.getStorageFactory().getRangeDictionaryDao();
	}

	@Override
	public void rebuildAll() {

	}

	@Override
	public void rebuildDoctor(String doctorId) {

		logger.info("Start rebuilding doctor {}", doctorId);
		
		// If no doctor is returned, the null fails with NullPointerException at
		// doctor.getSessions() in cleanDoctorSessions.
		final DoctorEntity doctor = doctorDao.findDoctor(doctorId);
		// remove sessions that no entraces found
		cleanDoctorSessions(doctor);

		// The id is added only when missing, so reruns leave the dictionary unchanged.
		final Set<String> dictionaryDoctors = dictionaryDao.getDoctorIds();
		if (!dictionaryDoctors.contains(doctorId)) {
			dictionaryDao.addDoctorId(doctorId);
		}
		logger.info("All operatins done with {}", doctorId);
	}

	@Override
	public void rebuildDoctorByLogin(String login) {
		logger.info("Start rebuilding doctor {}", login);

		DoctorEntity doctor = doctorDao.findDoctorByLogin(login);
		cleanDoctorSessions(doctor);
		final Set<String> dictionaryDoctors = dictionaryDao.getDoctorIds();
		if (!dictionaryDoctors.contains(doctor.getId())) {
			dictionaryDao.addDoctorId(doctor.getId());
		}
		logger.info("All operatins done with {}", login);
	}

	private void cleanDoctorSessions(final DoctorEntity doctor) {

		Set<String> sessions = doctor.getSessions();
		Set<String> patients = doctor.getPatients();
		logger.debug("Doctor has sessions: {}", sessions);
		logger.debug("And patients: {}", patients);

		logger.debug("Patients ignored in this version");

		sessions = verifySessions(sessions);

		// verifySessions returns null when no session is kept, so the doctor is then saved with a
		// null session set rather than an empty one.
		doctor.setSessions(sessions);
		doctorDao.saveDoctor(doctor);
	}

	private Set<String> verifySessions(Set<String> sessions) {
		// Buckets are probed in list order and the first positive count wins; the list must not be
		// empty, since buckets.get(0) below throws IndexOutOfBoundsException otherwise.
		final List<String> buckets = s3Manager.listBuckets2();
		Set<String> validSessions = new HashSet<String>();
		final Set<String> deletedSessions = new HashSet<String>();
		final Set<String> updatedPatients = new HashSet<String>();

		final S3Storage storage = new DoctorDataSync();

		for (String session : sessions) {
			// find what bucket has data and it status
			int status = 0;
			boolean countFailed = false;
			String bucket = buckets.get(0);
			for (String strBucket : buckets) {
				try {
					status = storage.countObjects(strBucket, session, s3Manager);
				} catch (AmazonServiceException e) {
					// A failure on one bucket does not stop the scan, and a positive count from a
					// later bucket still wins over the failure.
					countFailed = true;
					logger.warn(
							"Can't find session status code, error code: {}, message: {}",
							e.getErrorCode(), e.getMessage());
				}
				if (status > 0) {
					bucket = strBucket;
					logger.debug("{} found in {}", session, bucket);
					break;
				}
			}

			// update sessions entity; a session whose status could not be read is kept as it is
			if (status == 0 && countFailed) {
				validSessions.add(session);
			} else if (status == 0) {
				logger.debug("No entraces for {} found", session);
				// Only a session with a zero count in every bucket and no failed count is deleted.
				deletedSessions.add(session);
			} else {
				validSessions.add(session);
				final SessionEntity sessionEntity = sessionDao.findSession(session);
				if (sessionEntity.getStatus() != status
						|| !bucket.equals(sessionEntity.getBucket())) {
					// The new status is the stored status OR-ed with the count, e.g. stored 2 and
					// count 1 saves 3, and the bucket becomes the one where objects were found.
					sessionEntity.setStatus(sessionEntity.getStatus() | status);
					sessionEntity.setBucket(bucket);
					sessionDao.saveSession(sessionEntity);
				}

			}
		}
		// updated deleted sessions
		if (deletedSessions.size() > 0) {
			// Each deleted session is removed from its patient's session set, and the patient is
			// saved only if the id was actually there; the session entity is deleted after that.
			final List<SessionEntity> forDelete = sessionDao
					.findSessions(deletedSessions);
			for (SessionEntity session : forDelete) {
				// each session has related patient
				// find patients
				final PatientEntity patient = patientDao.loadPatient(session
						.getPatient());
				// update patient
				if (patient != null && patient.getSessions() != null) {
					logger.debug("Loaded patient {} from session {}",
							patient.getId(), session.getId());
					Set<String> patientSessions = patient.getSessions();
					if (patientSessions.remove(session.getId())) {
						patient.setSessions(patientSessions);
						patientDao.savePatient(patient);
						updatedPatients.add(patient.getId());
						logger.info("Patient {} has dateSession {}, "
								+ "session was removed", patient.getId(),
								session.getId());
					}
				}

				// then remove session entity
				sessionDao.deleteSession(session.getId());
			}
		}

		// Callers must handle the null: cleanDoctorSessions stores it and rebuildSessions checks
		// for it.
		if (validSessions.size() == 0) {
			validSessions = null;
		} else {
			// update sessions
			final Set<String> dicSessions = dictionaryDao.getSessionIds();
			for (String vsession : validSessions) {
				if (!dicSessions.contains(vsession)) {
					dictionaryDao.addSessionId(vsession);
				}
			}
		}
		logger.info("Deleted sessions: {}", deletedSessions);
		logger.info("Retrieved and updates sessions: {}", validSessions);
		logger.info("Updated patients {}", updatedPatients);
		return validSessions;
	}

	@Override
	public void rebuildPatient(String patientId) {

	}

	@Override
	public void rebuildSessions() {
		// Example: the dictionary holds a, b and c, and only a is kept, so b and c are removed
		// from the dictionary.
		final Set<String> sessions = dictionaryDao.getSessionIds();
		logger.debug("Loaded from dictionary {}", sessions);
		final Set<String> verifiedSessions = verifySessions(sessions);
		// verifySessions returns null when no session was verified
		if (verifiedSessions != null) {
			sessions.removeAll(verifiedSessions);
		}
		// only sessions that were not verified remain
		dictionaryDao.removeSessionIds(sessions);
		logger.info("Sessions rebuilded");
	}

	@Override
	public void rebuildPatients() {

	}

	@Override
	public void rebuildDoctors() {

	}

	@Override
	public void rebuildUser(String login) {
		
	}
}
