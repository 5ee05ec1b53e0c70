/*
 * Keeps a local, hash-protected store of sessions made per device and checks it against PGP-signed
 * license files. The hex SHA-512 of the store at AppConfig.getCommonsCollectionsJarPath() must
 * match the "log" property in a password-encrypted properties file at
 * AppConfig.getConfigBinPath(). Public entry points call verifyLogIntegrity before reading, and
 * each store write shown here is followed by updateLogHash so the next check passes. addRecord
 * checks license limits and appends a log entry; synchronize uploads offline logs and merges
 * counters with remote device records; activate creates counters per license and then
 * synchronizes; exportCounters writes per-license status into a separate database.
 */
package com.ixratec.s3manager;

import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManager {
	private static final Logger LOG = LoggerFactory.getLogger(LicenseManager.class);
	/**
	 * Property name in the encrypted properties file that holds the hex SHA-512 of the local
	 * store; verifyLogIntegrity reads it and updateLogHash rewrites it.
	 */
	private static final String LOG_KEY = "log";

	/**
	 * Passes CounterException through unchanged and wraps any other failure, so callers only ever
	 * see CounterException.
	 */
	public static void synchronize(Credentials key) throws CounterException {
		LOG.info("Synchronize start");
		try {
			synchronizeLogs(key.getHashFileKey());
		} catch (CounterException e) {
			throw e;
		} catch (Exception e) {
			throw new CounterException("Can't synchronize logs", e);
		}
		LOG.info("Synchronized");
	}

	/**
	 * Builds the set of device ids to reconcile from the local counters, adds a zero-valued
	 * counter for each verified license whose device has none, loads the matching devices from the
	 * cache service and hands everything to synchronizeLocalLogs.
	 */
	private static void synchronizeLogs(String hashFilePass) throws FileNotFoundException, CounterException, CodedException,
			IOException, SQLException {
		// Runs before anything is read, so a store changed outside this class stops the sync with
		// LOG_INTEGRITY_CORRUPTED.
		verifyLogIntegrity(hashFilePass);
		List<RecordsCounter> localCounters = LocalStorage.loadCounters(AppConfig.getCommonsCollectionsJarPath());
		Set<String> deviceIds = new HashSet<String>();
		// Keyed by device id; if two stored counters share an id, the later one wins in the map
		// while both stay in localCounters.
		Map<String, RecordsCounter> localCountersMap = new HashMap<String, RecordsCounter>();
		for (RecordsCounter counter : localCounters) {
			localCountersMap.put(counter.getDeviceId(), counter);
			deviceIds.add(counter.getDeviceId());
		}
		List<String> licenses = LicenseManager2.listLicenseFiles();
		// The base name of each license path is used as the device id; a failed download is only
		// logged, so the other licenses still download.
		for (String license : licenses) {
			String devId = FilenameUtils.getBaseName(license);
			try {
				LicenseManager2.downloadLicense(devId);
			} catch (Exception e) {
				LOG.warn("Can not load license", e);
			}
		}
		// The scan for missing counters runs only when licenses outnumber counters: 3 license
		// files and 2 counters trigger it, while 3 and 3 skip it even if the ids differ.
		if (licenses.size() > localCounters.size()) {
			for (String license : licenses) {
				InputStream in = null;
				try {
					in = PgpManager.verifyTextFileWithMasterKey(license);
					License lic = LicenseManager2.parseLicense(in);
					// New counters live only in memory here; they reach the database only through
					// syncCounter's createOrUpdate, when a loaded device with the same id differs
					// from them.
					if (!localCountersMap.containsKey(lic.getDeviceId())) {
						RecordsCounter counter = new RecordsCounter();
						counter.setDeviceId(lic.getDeviceId());
						counter.setCount(0);
						counter.setSynchronizedCount(0);
						localCountersMap.put(counter.getDeviceId(), counter);
						localCounters.add(counter);
						deviceIds.add(counter.getDeviceId());
					}
				} catch (XMLStreamException e) {
					LOG.warn("Error on parsing license", e);
				} catch (ParseException e) {
					LOG.warn("Error on parsing license", e);
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
		}
		List<Device> loadedDevices = AppConfig.getStorageFactory().getCacheService().findAllByIds(deviceIds);
		synchronizeLocalLogs(hashFilePass, localCountersMap, localCounters, loadedDevices);
	}

	/**
	 * Each offline log entry is uploaded when the sharing service has no record for that device
	 * and date. Otherwise it counts as already recorded remotely and the local counter drops by
	 * one. In both cases the local entry is deleted and the hash rewritten. Every counter is then
	 * matched against every loaded device through syncCounter.
	 */
	private static void synchronizeLocalLogs(String hashFileKey, Map<String, RecordsCounter> localCountersMap,
			List<RecordsCounter> localCounters, List<Device> loadedDevices) throws FileNotFoundException, CodedException,
			IOException, SQLException {
		
		List<UserLog> userLog = LocalStorage.loadLogs(AppConfig.getCommonsCollectionsJarPath());
		DatabaseHelper dbHelper = null;
		try {
			DatedRecordDao logDao = AppConfig.getStorageFactory().getSharingService();
			dbHelper = new DatabaseHelper(AppConfig.getCommonsCollectionsJarPath());
			Dao<UserLog, String> localLogDao = dbHelper.getUserLogDao();
			Dao<RecordsCounter, String> counterDao = dbHelper.getRecordsCounterDao();
			if (userLog != null && userLog.size() > 0) {
				for (UserLog userLogEntity : userLog) {
					UserDeviceLog log = logDao.findDatedRecordByKeyAndDate(userLogEntity.getDeviceId(), userLogEntity.getDate());
					if (log == null) {
						log = new UserDeviceLog();
						log.setDeviceId(userLogEntity.getDeviceId());
						log.setDateDate(userLogEntity.getDate());
						log.setDuration(userLogEntity.getDuration());
						log.setUserId(userLogEntity.getUserId());
						log.setRecordId(userLogEntity.getRecordId());
						// The local entry is deleted and the hash rewritten before the remote save
						// is attempted.
						localLogDao.delete(userLogEntity);
						updateLogHash(hashFileKey);
						logDao.saveDatedRecord(log);
					} else {
						// Needs a counter for the log's device in localCountersMap; without one,
						// counter is null here.
						RecordsCounter counter = localCountersMap.get(userLogEntity.getDeviceId());
						// The entry already exists remotely, so it must not be counted twice: a
						// local count of 5 becomes 4.
						counter.setCount(counter.getCount() - 1);
						localLogDao.delete(userLogEntity);
						counterDao.update(counter);
						updateLogHash(hashFileKey);
					}
				}
			}
			if (loadedDevices != null) {
				// syncCounter acts only on pairs with equal device ids, so the nested loop updates
				// each counter only from devices with its id.
				for (RecordsCounter counter : localCounters) {
					for (Device device : loadedDevices) {
						syncCounter(counter, device, counterDao, hashFileKey);
					}
				}
			}
		} finally {
			if (dbHelper != null) {
				dbHelper.closeConnection();
			}
			// Rewritten even when the loop fails, so the stored hash matches whatever deletions
			// already happened and the next verifyLogIntegrity does not report corruption.
			updateLogHash(hashFileKey);
		}
	}

	/**
	 * Returns true whenever the ids match, even if nothing changed. madeRec is the number of
	 * records made locally since the last sync. Example: count 12, synchronized 10, device 30
	 * gives madeRec 2 and total 32, and all three values become 32. With madeRec 0 and a device
	 * count of 35 against synchronized 30, the total is 35 and the local counter takes the remote
	 * value. With madeRec 0 and equal values, nothing is written.
	 */
	private static boolean syncCounter(RecordsCounter counter, Device device, Dao<RecordsCounter, String> counterDao, String hashFileKey)
			throws FileNotFoundException, CodedException, IOException, SQLException {
		if (device.getDeviceId().equals(counter.getDeviceId())) {
			int madeRec = counter.getCount() - counter.getSynchronizedCount(); // delta made records
			// all made records, both global and offline
			int total = device.getRecordsCount() + madeRec;
			if (madeRec > 0 || counter.getSynchronizedCount() != device.getRecordsCount()) {
				counter.setCount(total);
				counter.setSynchronizedCount(total);
				device.setRecordsCount(total);
				Date syncDate = new Date();
				counter.setLastUpdate(syncDate);
				device.setUpdatedDate(syncDate);
				// The device fields are set only in memory and the device is then passed to the
				// cache service's delete; no save of the device happens here.
				AppConfig.getStorageFactory().getCacheService().delete(device);
				counterDao.createOrUpdate(counter);
				updateLogHash(hashFileKey);
			}
			return true;
		}
		return false;
	}

	/**
	 * Steps run in order: integrity check, limit check (which may create the counter), input
	 * parsing, counter increment saved together with the log entry, and hash update. A bad date or
	 * duration is wrapped as "Error on logging". A SimpleCodedRuntimeException is only logged: the
	 * method then returns normally and logs "Record added" without adding a record.
	 * CryptographyException keeps its error code.
	 */
	public static final void addRecord(String userId, String deviceId, String date, String duration, String recordId, Credentials key)
			throws CounterException {
		LOG.info("Add record");
		try {
			verifyLogIntegrity(key.getHashFileKey());
			validateCounter(deviceId, key.getHashFileKey());
			UserLog log = new UserLog(userId, deviceId, DateUtils.parseDate(date), Long.parseLong(duration), recordId);
			// Reloaded after validateCounter, which has created and saved the counter if it was
			// missing.
			RecordsCounter counter = LocalStorage.loadCounter(deviceId, AppConfig.getCommonsCollectionsJarPath());
			counter.setCount(counter.getCount() + 1);
			counter.setLastUpdate(new Date());
			LocalStorage.saveLogEntry(log, counter, AppConfig.getCommonsCollectionsJarPath());
			updateLogHash(key.getHashFileKey());
		} catch (SimpleCodedRuntimeException e) {
			LOG.warn("Error on add record ", e);
		} catch (CounterException e) {
			throw e;
		} catch (CryptographyException e) {
			throw new CounterException(e.getErrorCode(), e);
		} catch (Exception e) {
			throw new CounterException("Error on logging", e);
		}
		LOG.info("Record added");
	}

	/**
	 * Limits are checked against the values the new record would reach: stored log count + 1 and
	 * counter count + 1. A limit of zero or less means unlimited. With 100 prepaid sessions, a
	 * count of 99 passes (100) and a count of 100 fails (101). Checks run in the order prepaid,
	 * offline, expiry, so the error code names the first limit exceeded.
	 */
	private static RecordsCounter validateCounter(String deviceId, String hashFileKey) throws FileNotFoundException,
			CounterException, CodedException, IOException, XMLStreamException, ParseException {
		int madeOfflineRecords = LocalStorage.countLogs(AppConfig.getCommonsCollectionsJarPath()) + 1;
		RecordsCounter counter = LocalStorage.loadCounter(deviceId, AppConfig.getCommonsCollectionsJarPath());
		if (counter == null) {
			// The new counter is saved and the hash refreshed before the limit checks, so it
			// persists even when a limit then throws.
			counter = new RecordsCounter();
			counter.setDeviceId(deviceId);
			LocalStorage.saveCounter(counter, AppConfig.getCommonsCollectionsJarPath());
			updateLogHash(hashFileKey);
		}
		int totalRecords = counter.getCount() + 1;
		License lic = LicenseManager2.getLicense(deviceId);
		if (totalRecords > lic.getPrepayedSessions() && lic.getPrepayedSessions() > 0) {
			throw new CounterException(String.format("End of prepayed limit, counted: %d, prepayed: %d", totalRecords,
					lic.getPrepayedSessions()), ErrorCode.END_OF_PREPAYED_LIMIT);
		}
		if (madeOfflineRecords > lic.getOfflineLimit() && lic.getOfflineLimit() > 0) {
			throw new CounterException(String.format("End of offline limit, counted: %d, available: %d", madeOfflineRecords,
					lic.getOfflineLimit()), ErrorCode.END_OF_OFFLINE_LIMIT);
		}
		if (new Date().after(lic.getExpirationDate())) {
			throw new CounterException(String.format("License expired, expiration date: %s, today: %s", lic
					.getExpirationDate(), new Date()), ErrorCode.LICENSE_EXPIRED);
		}
		return counter;
	}

	/**
	 * Decrypts the whole properties file with the password; a null result becomes a
	 * CounterException naming the file.
	 */
	private static InputStream openDecryptedStream(String hashKeyPassword) throws CryptographyException, CounterException {
		String decrypted = PgpManager.decryptFileToString(AppConfig.getConfigBinPath(), hashKeyPassword.toCharArray());
		if (decrypted != null) {
			ByteArrayInputStream bin = new ByteArrayInputStream(decrypted.getBytes());
			return bin;
		}
		throw new CounterException("Error decoding " + AppConfig.getConfigBinPath());
	}

	private static void writeEncrypted(String hashKeyPassword, String properties) throws CryptographyException {
		PgpManager.encryptStringWithPassword(properties, AppConfig.getConfigBinPath(), hashKeyPassword.toCharArray(), false);
	}

	/**
	 * Missing or different hashes both raise LOG_INTEGRITY_CORRUPTED; the comparison ignores case,
	 * so upper- and lower-case hex both match.
	 */
	private static void verifyLogIntegrity(String hashKeyPassword) throws FileNotFoundException, IOException, CounterException,
			CodedException {
		InputStream in = openDecryptedStream(hashKeyPassword);
		String logFilePath = AppConfig.getCommonsCollectionsJarPath();
		String hashForVer = HashUtils.sha512Hex(new File(logFilePath));
		Properties hashProp = new Properties();
		hashProp.load(in);
		IOUtils.closeQuietly(in);
		String logHash = hashProp.getProperty(LOG_KEY);
		if (logHash == null) {
			throw new CounterException("Not specified parameter for log", ErrorCode.LOG_INTEGRITY_CORRUPTED);
		}
		if (!logHash.equalsIgnoreCase(hashForVer)) {
			throw new CounterException("Checksum is not equals", ErrorCode.LOG_INTEGRITY_CORRUPTED);
		}
	}

	/**
	 * Read-modify-write: decrypts the current properties, replaces only the "log" entry, keeps the
	 * rest and re-encrypts the whole file. It needs the file to decrypt with the password already,
	 * otherwise it throws before writing.
	 */
	private static void updateLogHash(String hashKeyPassword) throws CodedException, FileNotFoundException, IOException {
		InputStream in = openDecryptedStream(hashKeyPassword);
		String logFilePath = AppConfig.getCommonsCollectionsJarPath();
		String calculatedHash = HashUtils.sha512Hex(new File(logFilePath));
		Properties hashProp = new Properties();
		hashProp.load(in);
		IOUtils.closeQuietly(in);
		hashProp.setProperty(LOG_KEY, calculatedHash);
		StringWriter writer = new StringWriter();
		hashProp.store(writer, "");
		writeEncrypted(hashKeyPassword, writer.toString());
	}

	/**
	 * Any failure becomes ERROR_GENERATING_LICENSE with the cause attached.
	 */
	public static void generateLicense(License lic, String licensePath) throws CounterException {
		try {
			LicenseManager2.writeLicense(lic, licensePath);
		} catch (Exception e) {
			throw new CounterException("Error generating license", ErrorCode.ERROR_GENERATING_LICENSE, e);
		}
	}

	/**
	 * A CodedException keeps its own error code; anything else gets ERROR_EXPORTTING_COUNTERS.
	 */
	public static void exportCounters(Credentials key, String exportFilePath) throws CounterException {
		try {
			exportLicenses(key.getHashFileKey(), exportFilePath);
		} catch (CodedException e) {
			throw new CounterException("Error on export licenses counters", e.getErrorCode(), e);
		} catch (Exception e) {
			throw new CounterException("Error on export licenses counters", ErrorCode.ERROR_EXPORTTING_COUNTERS, e);
		}
	}

	/**
	 * Writes one LicenseStatus per verified, parseable license into a second database at
	 * exportFilePath with createOrUpdate. A license that fails to parse is logged and skipped.
	 * Both connections are closed in finally.
	 */
	private static void exportLicenses(String hashKeyPassword, String exportFilePath) throws FileNotFoundException, IOException,
			SQLException, CodedException {
		List<String> licenses = LicenseManager2.listLicenseFiles();
		verifyLogIntegrity(hashKeyPassword);
		DatabaseHelper dbHelper = null, exportHelper = null;
		try {
			dbHelper = new DatabaseHelper(AppConfig.getCommonsCollectionsJarPath());
			exportHelper = new DatabaseHelper(exportFilePath);
			Dao<LicenseStatus, String> exportDao = exportHelper.getLicenseStatusDao();
			Dao<RecordsCounter, String> counterDao = dbHelper.getRecordsCounterDao();
			for (String licensePath : licenses) {
				LicenseStatus exp = null;
				try {
					exp = buildExport(licensePath, counterDao);
				} catch (XMLStreamException e) {
					LOG.warn("Error on license parsing: {}", licensePath, e);
				} catch (ParseException e) {
					LOG.warn("Error on license parsing: {}", licensePath, e);
				}
				if (exp != null) {
					exportDao.createOrUpdate(exp);
				}
			}
		} finally {
			if (dbHelper != null)
				dbHelper.closeConnection();
			if (exportHelper != null)
				exportHelper.closeConnection();
		}
	}

	/**
	 * Returns null when verification yields no stream, and the caller skips it. A device with no
	 * stored counter is reported as zero. Example: count 12, synchronized 10 gives 2 offline and
	 * 12 total sessions.
	 */
	private static LicenseStatus buildExport(String licensePath, Dao<RecordsCounter, String> counterDao) throws CryptographyException,
			SQLException, XMLStreamException, ParseException {
		InputStream licenseIn = PgpManager.verifyTextFileWithMasterKey(licensePath);
		LicenseStatus export = null;
		if (licenseIn != null) { // verified
			export = new LicenseStatus();
			License lic = LicenseManager2.parseLicense(licenseIn);
			RecordsCounter count = counterDao.queryForId(lic.getDeviceId());
			if (count == null) {
				count = new RecordsCounter();
				count.setDeviceId(lic.getDeviceId());
				count.setCount(0);
				count.setSynchronizedCount(0);
			}
			int offline = count.getCount() - count.getSynchronizedCount(); // offline only
			int total = count.getCount(); // non-sync + sync == total
			export.setCountedOfflineSessions(offline);
			export.setDeviceId(lic.getDeviceId());
			export.setDeviceName(lic.getDeviceName());
			export.setDeviceNumber(lic.getDeviceNumber());
			export.setExpirationDate(lic.getExpirationDate());
			export.setLicenseSerial(lic.getSerial());
			export.setOfflineLimit(lic.getOfflineLimit());
			export.setPrepayedSessions(lic.getPrepayedSessions());
			export.setTotalMadeSessions(total);
			export.setSynchronizedCount(count.getSynchronizedCount());
			export.setTariff(lic.getTariff());
		}
		return export;
	}
	
	/**
	 * Each coded exception type keeps its error code in the ActivationException; any other failure
	 * is wrapped without one.
	 */
	public static void activate(Credentials key) throws ActivationException {
		try {
			doActivate(key.getHashFileKey());
		} catch (CounterException e) {
			throw new ActivationException(e.getErrorCode(), e);
		} catch (CodedException e) {
			throw new ActivationException(e.getErrorCode(), e);
		} catch (CodedRuntimeException e) {
			throw new ActivationException(e.getErrorCode(), e);
		} catch (Exception e) {
			throw new ActivationException(e);
		}
	}
	
	/**
	 * The Activation row with id 1 holds the activation flag; if it is set, the method returns
	 * before any hash update or sync. Otherwise it needs an internet connection and creates
	 * counters. The hash must be rewritten before synchronizeLogs, because that call starts with
	 * verifyLogIntegrity and the new counters have changed the store. After setActivated changes
	 * the store again, the hash is rewritten once more.
	 */
	private static void doActivate(String hashKeyPassword) throws FileNotFoundException, IOException, CounterException, CodedException,
			SQLException {
		verifyLogIntegrity(hashKeyPassword);
		DatabaseHelper dbHelper = null;
		try {
			dbHelper = new DatabaseHelper(AppConfig.getCommonsCollectionsJarPath());
			Dao<Activation, Integer> actDao = dbHelper.getActivationDao();
			Activation activation = actDao.queryForId(1);
			if (activation != null && activation.isActivated()) {
				LOG.debug("Activated, skip activation");
				return;
			} else {
				if (!hasInternetConnection()) {
					LOG.info("No internet connection with database, skip");
					throw new ActivationException("Program not activated, reason: can't activate without internet connection",
							ErrorCode.NOT_ACTIVATED);
				}
				LOG.debug("Not activated, start activation");
				createCounters(dbHelper);
			}
		} finally {
			if (dbHelper != null)
				dbHelper.closeConnection();
		}
		updateLogHash(hashKeyPassword);
		synchronizeLogs(hashKeyPassword);
		LocalStorage.setActivated(AppConfig.getCommonsCollectionsJarPath());
		updateLogHash(hashKeyPassword);
	}

	/**
	 * Builds a new HTTP client from ProxyDetector on each call and returns Utils.checkConnection's
	 * answer.
	 */
	private static boolean hasInternetConnection() {
		HttpClient client = ProxyDetector.newHttpClient();
		return Utils.checkConnection(client);
	}

	private static void createCounters(DatabaseHelper dbHelper) throws SQLException {
		List<String> licenses = LicenseManager2.listLicenseFiles();
		Dao<RecordsCounter, String> counterDao = dbHelper.getRecordsCounterDao();
		for (String licensePath : licenses) {
			createCounterForLicense(licensePath, counterDao);
		}
	}

	/**
	 * Creates a zero counter only when none exists, so existing counts survive reactivation. Any
	 * failure is logged and only this license is skipped.
	 */
	private static void createCounterForLicense(String licensePath, Dao<RecordsCounter, String> counterDao) {
		InputStream licIn = null;
		try {
			licIn = PgpManager.verifyTextFileWithMasterKey(licensePath);
			License lic = LicenseManager2.parseLicense(licIn);
			RecordsCounter counter = counterDao.queryForId(lic.getDeviceId());
			if (counter == null) {
				counter = new RecordsCounter();
				counter.setDeviceId(lic.getDeviceId());
				counter.setCount(0);
				counter.setSynchronizedCount(0);
				counterDao.create(counter);
			}
		} catch (CryptographyException e) {
			LOG.warn("License {} not verified, so skip it", licensePath, e);
			return;
		} catch (Exception e) {
			LOG.error("Error caused on with license {}, so skip it", licensePath, e);
			return;
		} finally {
			IOUtils.closeQuietly(licIn);
		}
	}
}
