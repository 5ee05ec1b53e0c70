/*
 * Reads and writes small SQLite files through ORMLite DAOs that a DatabaseHelper provides: session
 * and patient lists kept per doctor, record-info files, personal data, a log database with user
 * logs, record counters and an activation row, and a doctor list. Every method opens its own
 * helper, runs its queries, and closes the connection in a finally block, so no connection
 * outlives a call. Any SQLException comes back as an unchecked CodedRuntimeException carrying an
 * ErrorCode for that operation. The per-doctor list path comes from buildListPath, which the
 * session and patient wrappers share.
 */
package com.ixratec.s3manager;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to work with local data stored in local SQLite databases.
 */
public class LocalStorage {
    private static final Logger logger = LoggerFactory.getLogger(LocalStorage.class);

    /**
     * Replaces the whole sessions table in the doctor's list file. A null list leaves the table
     * empty, because the clear runs before the null check.
     */
    public static void saveSessions(List<com.ixratec.ddbmanager.entities.SessionEntity> sessions, String doctorId, String destDirPath) {
        String listPath = buildListPath(doctorId, destDirPath);
        DatabaseHelper sqliteSessionsManager = new DatabaseHelper();
        try {
            // The DAO is fetched for listPath before clearTable runs, so the clear happens on the
            // same helper after it has been given the list file.
            Dao<SessionEntity, String> sessionsDao = sqliteSessionsManager.getSessionsDao(listPath);
            // delete all existing records
            sqliteSessionsManager.clearTable(SessionEntity.class);
            // save all to existing

            if (sessions != null) {
                for (com.ixratec.ddbmanager.entities.SessionEntity sessionEntity : sessions) {
                    // Each remote entity is converted to the local SessionEntity first, and
                    // createOrUpdate then inserts it or overwrites the row with the same id.
                    sessionsDao.createOrUpdate(toSessionEntity(sessionEntity));
                }
            }
        } catch (SQLException e) {
            throw new CodedRuntimeException("Can't save sessions list", ErrorCode.CANT_CREATE_SESSIONS_LIST, e);
        } finally {
            sqliteSessionsManager.closeConnection();
        }
    }

    /**
     * Unlike saveSessions, this keeps non-shared rows and replaces only the rows flagged shared.
     * The merged list is built before the database is opened.
     */
    public static void saveSharedSessions(List<com.ixratec.ddbmanager.entities.SessionEntity> sessions, List<SharedItem> sharedList, String doctorId, String destDirPath) {
        String listPath = buildListPath(doctorId, destDirPath);
        List<SessionEntity> sessionsLocal = mergeSharedSessions(sessions, sharedList);
        DatabaseHelper sqliteSessionsManager = new DatabaseHelper();
        try {
            Dao<SessionEntity, String> sessionsDao = sqliteSessionsManager.getSessionsDao(listPath);
            // delete previously saved shared sessions
            List<SessionEntity> shared = sessionsDao.queryForEq("shared", true);
            if (shared != null) {
                logger.debug("Shared in local list found, deleting...");
                sessionsDao.delete(shared);
            }
            // save all to existing

            if (sessionsLocal != null && sessions != null) {
                for (SessionEntity sessionEntity : sessionsLocal) {
                    sessionsDao.createOrUpdate(sessionEntity);
                }
            }
        } catch (SQLException e) {
            throw new CodedRuntimeException("Can't save sessions list", ErrorCode.CANT_CREATE_SESSIONS_LIST, e);
        } finally {
            sqliteSessionsManager.closeConnection();
        }
    }

    /**
     * Keeps only the sessions that appear in sharedList and drops the rest. For example, sessions
     * A, B and C with a single shared item for B give a list holding only B, carrying that item's
     * comment, sender and expiry date and marked shared.
     */
    private static List<SessionEntity> mergeSharedSessions(List<com.ixratec.ddbmanager.entities.SessionEntity> sessions, List<SharedItem> sharedList) {
        if (sessions == null) return null;
        List<SessionEntity> preparedSessions = new ArrayList<SessionEntity>();

        for (com.ixratec.ddbmanager.entities.SessionEntity session : sessions) {
            SessionEntity sessionLocal = toSessionEntity(session);
            // Compares every session against every shared item, so the cost grows with the product
            // of the two list sizes; break keeps the first matching item.
            for (SharedItem shared : sharedList) {
                if (shared.getSession().equals(sessionLocal.getSession())) {
                    sessionLocal.setComment1(shared.getComment());
                    sessionLocal.setSenderId(shared.getSender());
                    sessionLocal.setExpiredDate(shared.getDateDate());
                    sessionLocal.setShared(true);
                    preparedSessions.add(sessionLocal);
                    break;
                }
            }
        }
        return preparedSessions;
    }

    /**
     * The remote id becomes the local session field. Each optional field is copied inside its own
     * try, so a NullPointerException (for example from unboxing a null value) is logged and leaves
     * only that field unset while the others are still copied.
     */
    public static SessionEntity toSessionEntity(com.ixratec.ddbmanager.entities.SessionEntity sessionEntity) {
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
            sessionsEntity.setGender(sessionEntity.getGender());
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
        // Begin time and status are not guarded, so a NullPointerException here reaches the
        // caller.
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
     * Returns the first row of the record-info file and treats an empty file as an error rather
     * than returning null.
     */
    public static RecordInfo loadRecordInfo(String filePath) {
        RecordInfo recordInfoEntity = null;
        DatabaseHelper recordInfoManager = new DatabaseHelper();
        try {
            Dao<RecordInfo, String> recordInfoDao = recordInfoManager.getRecordInfoDao(filePath);
            List<RecordInfo> recList = recordInfoDao.queryForAll();
            if (recList != null && recList.size() > 0) {
                recordInfoEntity = recList.get(0);
            } else {
                // This is not an SQLException, so it passes the catch below unchanged, and the
                // finally block still closes the connection.
                throw new CodedRuntimeException("Record Info file is empty: " + filePath, ErrorCode.RECORD_INFO_FILE_EMPTY);
            }
        } catch (SQLException e) {
            throw new CodedRuntimeException("Can not open record info file " + filePath, ErrorCode.ERROR_READING_RECORD_INFO, e);
        } finally {
            recordInfoManager.closeConnection();
        }
        return recordInfoEntity;
    }

    /**
     * Returns null without querying when the path is null or the file does not exist, and also
     * when the table has no rows; otherwise it returns only the first row.
     */
    public static Person loadPersonalData(String dbPath) {
        DatabaseHelper usrPat = new DatabaseHelper();
        if (dbPath == null || !(new File(dbPath).exists())) {
            logger.debug("Personal data not found: {}", dbPath);
            return null;
        }
        Person usrPatEntity = null;
        Dao<Person, String> usrPatDao = null;
        try {
            usrPatDao = usrPat.getPersonDao(dbPath);
            List<Person> patientsList = usrPatDao.queryForAll();
            if (patientsList != null && patientsList.size() > 0) {
                usrPatEntity = patientsList.get(0);
            } else {
                logger.debug("Patients list is empty");
                usrPatEntity = null;
            }
            return usrPatEntity;
        } catch (SQLException e) {
            throw new CodedRuntimeException("Can't read personal info", ErrorCode.ERROR_READING_PERSONAL_INFO, e);
        } finally {
            usrPat.closeConnection();
        }
    }

    public static Person loadPatient(String dbPath, String id) {
        DatabaseHelper helper = new DatabaseHelper();
        Dao<Person, String> dao = null;
        Person found = null;
        try {
            dao = helper.getPersonDao(dbPath);
            // ORMLite queryForId returns null when no row has that id, so callers get null for an
            // unknown patient.
            found = dao.queryForId(id);
        } catch (SQLException e) {
            throw new CodedRuntimeException("Can't load patients from local database", ErrorCode.SQLITE_ERROR, e);
        } finally {
            helper.closeConnection();
        }
        return found;
    }

    public static Person loadPatientFromDoctorDir(String docId, String destDirPath, String patId) {
        String listPath = buildListPath(docId, destDirPath);
        return loadPatient(listPath, patId);
    }

    public static List<Person> loadPatients(String dbPath) {
        List<Person> patients = null;
        DatabaseHelper helper = new DatabaseHelper();
        Dao<Person, String> dao = null;
        try {
            dao = helper.getPersonDao(dbPath);
            patients = dao.queryForAll();
        } catch (SQLException e) {
            throw new CodedRuntimeException("Can't load patients from local database", ErrorCode.SQLITE_ERROR, e);
        } finally {
            helper.closeConnection();
        }
        return patients;
    }

    public static List<Person> loadPatientsFromDoctorDir(String docId, String destDirPath) {
        String listPath = buildListPath(docId, destDirPath);
        return loadPatients(listPath);
    }

    /**
     * Builds the doctor's list file name from the id, for example docId "d42" and folder "/data"
     * give "/data/d42.lst".
     */
    public static String buildListPath(String docId, String destDirPath) {
        return FilenameUtils.concat(destDirPath, docId + ".lst");
    }

    public static void savePatients(List<Person> patients, String dbPath) {
        DatabaseHelper helper = new DatabaseHelper();
        Dao<Person, String> dao = null;
        try {
            dao = helper.getPersonDao(dbPath);
            // createOrUpdate inserts new ids and overwrites existing ones, so saving the same list
            // twice does not duplicate rows.
            for (Person patient : patients) {
                dao.createOrUpdate(patient);
            }
        } catch (SQLException e) {
            throw new CodedRuntimeException("Can't save personal data", ErrorCode.CANT_WRITE_SQLITE, e);
        } finally {
            helper.closeConnection();
        }
    }

    public static void savePatient(Person localPatient, String dbPath) {
        DatabaseHelper helper = new DatabaseHelper();
        Dao<Person, String> dao = null;
        try {
            dao = helper.getPersonDao(dbPath);
            dao.createOrUpdate(localPatient);
        } catch (SQLException e) {
            throw new CodedRuntimeException("Can't save personal data", ErrorCode.CANT_WRITE_SQLITE, e);
        } finally {
            helper.closeConnection();
        }
    }

    public static void savePatientToDoctorDir(String docId, String destDirPath, Person localPatient) {
        String listPath = buildListPath(docId, destDirPath);
        savePatient(localPatient, listPath);
    }

    public static void savePatientsIfAny(List<Person> patients, String docId, String destDirPath) {
        //if there are patients to save
        if (patients != null && patients.size() != 0) {
            //save them to database
            String listPath = buildListPath(docId, destDirPath);
            savePatients(patients, listPath);
        }
    }

    public static LocalDoctor loadDoctor(String path, String docID) {
        DatabaseHelper docInfo = null;
        Dao<LocalDoctor, String> doctorLocalDao = null;
        LocalDoctor doctorLocalEntity = null;
        try {
            // This helper takes the path in its constructor; if the constructor throws, docInfo
            // stays null, which is why the finally block checks it.
            docInfo = new DatabaseHelper(path);
            doctorLocalDao = docInfo.getDoctorsDao();
            doctorLocalEntity = doctorLocalDao.queryForId(docID);
        } catch (SQLException e) {
            throw new CodedRuntimeException("Can't read update doctor info from " + path, ErrorCode.CANT_READ_DOCTOR_FROM_SQLITE, e);
        } finally {
            if (docInfo != null) docInfo.closeConnection();
        }
        return doctorLocalEntity;
    }

    public static RecordsCounter loadCounter(String deviceId, String dbFilePath) {
        RecordsCounter rcount = null;
        DatabaseHelper logFile = null;
        try {
            logFile = new DatabaseHelper(dbFilePath);
            Dao<RecordsCounter, String> rcountDao = logFile.getRecordsCounterDao();
            // Counters are keyed by device id, and the result is null when the device has no row
            // yet.
            rcount = rcountDao.queryForId(deviceId);
        } catch (SQLException e) {
            throw new CodedRuntimeException("Error on read counter information", ErrorCode.SQLITE_ERROR, e);
        } finally {
            if (logFile != null) logFile.closeConnection();
        }
        return rcount;
    }

    /**
     * Adds the log row with create, which fails on an existing key, and then upserts the counter;
     * if the log insert fails, the counter is not touched.
     */
    public static void saveLogEntry(UserLog userLogEntity, RecordsCounter recordsCounterEntity, String dbPath) {
        DatabaseHelper logFile = null;
        try {
            logFile = new DatabaseHelper(dbPath);
            Dao<UserLog, String> logDao = logFile.getUserLogDao();
            Dao<RecordsCounter, String> recDao = logFile.getRecordsCounterDao();
            logDao.create(userLogEntity);
            recDao.createOrUpdate(recordsCounterEntity);
        } catch (SQLException e) {
            // A uniqueness failure on record_id is reported as a SimpleCodedRuntimeException
            // without an ErrorCode, separately from other write errors.
            if (e.getCause() != null && StringUtils.contains(e.getCause().getMessage(), "column record_id is not unique")) {
                throw new SimpleCodedRuntimeException("Error on saving counter information", e);
            } else {
                throw new CodedRuntimeException("Error on saving counter information", ErrorCode.CANT_WRITE_SQLITE, e);
            }
        } finally {
            if (logFile != null) logFile.closeConnection();
        }
    }

    public static List<UserLog> loadLogs(String dbPath) {
        DatabaseHelper logFile = null;
        List<UserLog> loaded = null;
        try {
            logFile = new DatabaseHelper(dbPath);
            Dao<UserLog, String> logDao = logFile.getUserLogDao();
            loaded = logDao.queryForAll();
        } catch (SQLException e) {
            throw new CodedRuntimeException("Error on get logs", ErrorCode.SQLITE_ERROR, e);
        } finally {
            if (logFile != null) logFile.closeConnection();
        }
        return loaded;
    }

    public static void deleteLogs(List<UserLog> logs, String dbPath) {
        DatabaseHelper logFile = null;
        try {
            logFile = new DatabaseHelper(dbPath);
            Dao<UserLog, String> logDao = logFile.getUserLogDao();
            // Deletes the given rows by their ids in one DAO call.
            logDao.delete(logs);
        } catch (SQLException e) {
            throw new CodedRuntimeException("Error on saving counter information", ErrorCode.CANT_WRITE_SQLITE, e);
        } finally {
            if (logFile != null) logFile.closeConnection();
        }
    }

    public static void saveCounter(RecordsCounter counter, String dbPath) {
        DatabaseHelper logFile = null;
        try {
            logFile = new DatabaseHelper(dbPath);
            Dao<RecordsCounter, String> recDao = logFile.getRecordsCounterDao();
            // Inserts or overwrites the counter row with the same device key.
            recDao.createOrUpdate(counter);
        } catch (SQLException e) {
            throw new CodedRuntimeException("Error on saving counter information", ErrorCode.CANT_WRITE_SQLITE, e);
        } finally {
            if (logFile != null) logFile.closeConnection();
        }
    }

    public static List<RecordsCounter> loadCounters(String dbPath) {
        List<RecordsCounter> res = null;
        DatabaseHelper logFile = null;
        try {
            logFile = new DatabaseHelper(dbPath);
            Dao<RecordsCounter, String> recDao = logFile.getRecordsCounterDao();
            res = recDao.queryForAll();
        } catch (SQLException e) {
            throw new CodedRuntimeException("Can't read counters", ErrorCode.SQLITE_ERROR, e);
        } finally {
            logFile.closeConnection();
        }
        return res;
    }

    public static int countLogs(String dbPath) {
        DatabaseHelper logFile = null;
        int count = 0;
        try {
            logFile = new DatabaseHelper(dbPath);
            Dao<UserLog, String> logDao = logFile.getUserLogDao();
            // countOf returns a long, which is narrowed to int here.
            count = (int) logDao.countOf();
        } catch (SQLException e) {
            throw new CodedRuntimeException("Can't count rows in log", ErrorCode.SQLITE_ERROR, e);
        } finally {
            logFile.closeConnection();
        }
        return count;
    }

    public static void setActivated(String dbPath) {
        DatabaseHelper logFile = null;
        try {
            logFile = new DatabaseHelper(dbPath);
            Dao<Activation, Integer> actDao = logFile.getActivationDao();
            // The row is built fresh each time with the current date and saved with
            // createOrUpdate.
            Activation activation = new Activation();
            activation.setActivated(true);
            activation.setActivationDate(new Date());
            actDao.createOrUpdate(activation);
        } catch (SQLException e) {
            throw new CodedRuntimeException("Can't set activated in log", ErrorCode.ACTIVATION_ERROR, e);
        } finally {
            logFile.closeConnection();
        }
    }

    public static boolean isActivated(String dbPath) {
        DatabaseHelper logFile = null;
        boolean activated = false;
        try {
            logFile = new DatabaseHelper(dbPath);
            Dao<Activation, Integer> actDao = logFile.getActivationDao();
            // Only the row with id 1 is consulted; a missing row counts as not activated.
            Activation activation = actDao.queryForId(1);
            activated = activation != null && activation.isActivated();
        } catch (SQLException e) {
            throw new CodedRuntimeException("Can't instantiate activation rows in log", ErrorCode.SQLITE_ERROR, e);
        } finally {
            logFile.closeConnection();
        }
        return activated;
    }

    public static List<LocalDoctor> loadDoctors(String dbPath) {
        DatabaseHelper listOfDoctors = null;
        List<LocalDoctor> doctors = null;
        try {
            listOfDoctors = new DatabaseHelper(dbPath);
            Dao<LocalDoctor, String> docDao = listOfDoctors.getDoctorsDao();
            doctors = docDao.queryForAll();
        } catch (SQLException e) {
            throw new CodedRuntimeException("Can't read local doctors from " + dbPath, ErrorCode.SQLITE_ERROR, e);
        } finally {
            if (listOfDoctors != null) {
                listOfDoctors.closeConnection();
            }
        }
        return doctors;
    }

    /**
     * Upserts each incoming doctor, but first copies folderName from the stored row with the same
     * hash key, so a refreshed list keeps its existing folder assignments. Incoming doctors with
     * no stored match keep their own folderName, and stored doctors missing from the input are
     * left as they are.
     */
    public static void updateDoctors(List<LocalDoctor> doctors, String dbPath) {
        DatabaseHelper listOfDoctors = null;
        try {
            listOfDoctors = new DatabaseHelper(dbPath);
            Dao<LocalDoctor, String> docDao = listOfDoctors.getDoctorsDao();
            List<LocalDoctor> locDoctors = docDao.queryForAll();
            for (LocalDoctor doctor : doctors) {
                for (LocalDoctor locDoc : locDoctors) {
                    if (doctor.getDoctorHashKey().equals(locDoc.getDoctorHashKey())) {
                        doctor.setFolderName(locDoc.getFolderName());
                        break;
                    }
                }
                docDao.createOrUpdate(doctor);
            }
        } catch (SQLException e) {
            throw new CodedRuntimeException("Can't update local doctors in " + dbPath, ErrorCode.SQLITE_ERROR, e);
        } finally {
            if (listOfDoctors != null) {
                listOfDoctors.closeConnection();
            }
        }
    }
}
