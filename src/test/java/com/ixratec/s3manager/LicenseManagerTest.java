/*
 * Drives LicenseManager's synchronize, addRecord, exportCounters and activate against a counter
 * database rebuilt before every test. install() recreates the database and seals it by writing its
 * SHA-512 into config.bin, encrypted under the hash-file key. A test that writes to the database
 * through LocalStorage must call sealLog() again; otherwise every entry point is expected to fail
 * with LOG_INTEGRITY_CORRUPTED. Licence files for the refusal tests come from signedLicence(),
 * which signs with a freshly generated user key pair.
 */
package com.ixratec.s3manager;

import static com.ixratec.s3manager.PgpManagerTest.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixratec.stubs.StubSettings;

/**
 * Counters and activation on the local counter database (made here as an installation would: the database and
 * config.bin holding its SHA-512). Licences are refused: the server stand-in gives none, and a local licence file
 * stops at the master-key check.
 */
public class LicenseManagerTest {
	/**
	 * Credentials built from the stub settings; the hash-file key is the password config.bin is
	 * encrypted with. LicenseManager2Test uses this same object.
	 */
	static final Credentials KEY = new Credentials() {
		public String getAccessKey() { return StubSettings.ACCESS_KEY; }
		public String getSecretKey() { return StubSettings.SECRET_KEY; }
		public String getBucket() { return StubSettings.BUCKET; }
		public String getHashFileKey() { return "config-bin-key"; }
	};
	/**
	 * Path of the settings file, kept so install() and the offline test can reload it after
	 * another config has been loaded.
	 */
	private static String settings;
	/**
	 * Counter database path, set again in each install().
	 */
	private String db;

	@BeforeClass
	public static void settings() throws Exception {
		settings = StubSettings.load();
		AppConfig.setCredentials(KEY);
	}

	@Before
	public void install() throws Exception {
		// Reloads the settings first, because activationNeedsTheConnectionAndIsRecorded loads a
		// different file and AppConfig would otherwise keep it.
		AppConfig.loadConfig(settings);
		// The path returned by getCommonsCollectionsJarPath is used as the counter database file.
		db = AppConfig.getCommonsCollectionsJarPath();
		// Deleting first gives each test an empty database; delete() just returns false when there
		// is no file.
		new File(db).delete();
		DatabaseHelper helper = new DatabaseHelper(db); // the three tables of the counter database
		helper.getUserLogDao();
		helper.getRecordsCounterDao();
		helper.getActivationDao();
		helper.closeConnection();
		// Sealing happens only after the connection is closed, so the hash covers the file as
		// written.
		sealLog();
	}

	private void sealLog() throws Exception {
		// config.bin holds a single line: "log=", the hex digest of the whole database file, then
		// a newline.
		PgpManager.encryptStringWithPassword("log=" + HashUtils.sha512Hex(new File(db)) + "\n",
				AppConfig.getConfigBinPath(), KEY.getHashFileKey().toCharArray(), false);
	}

	/** A licence file for the device, clear-signed with a user's key (not the company's master key). */
	private static File signedLicence(String deviceId) throws Exception {
		// A random user id gives a fresh key pair, so the licence is signed by a key that the
		// master-key check is expected to reject.
		String userId = "Doc" + UUID.randomUUID().toString().replace("-", "");
		PgpManager.generateKeyPairForId(userId, "pw");
		File xml = File.createTempFile("license", ".xml", new File(AppConfig.getTempRoot()));
		LicenseManager.generateLicense(LicenseManager2Test.license(deviceId, "Lic1"), xml.getPath());
		// The signed file is named after the device with a .lic suffix in the licenses folder,
		// where the lookup finds it; the caller must delete it.
		File lic = new File(AppConfig.getLicensesPath(), deviceId + ".lic");
		PgpManager.signTextFile(xml.getPath(), lic.getPath(), PgpManager.getPrivateKeyPath(userId), "pw".toCharArray());
		return lic;
	}

	@Test
	public void changedCounterFileIsRefusedByEveryEntry() throws Exception {
		RecordsCounter counter = new RecordsCounter();
		counter.setDeviceId("Dev" + UUID.randomUUID());
		// Any change to the file makes its hash differ from config.bin; -100 simply produces a row
		// that was not sealed.
		counter.setCount(-100);
		LocalStorage.saveCounter(counter, db); // written past LicenseManager: config.bin not updated
		// Declared final so the lambda below can use it.
		final File export = File.createTempFile("export", ".db", new File(AppConfig.getTempRoot()));
		// Each of the four entry points must check the hash before doing any work and refuse with
		// the same code.
		assertRefused(ErrorCode.LOG_INTEGRITY_CORRUPTED, () -> LicenseManager.synchronize(KEY));
		assertRefused(ErrorCode.LOG_INTEGRITY_CORRUPTED, () -> LicenseManager.addRecord("Doc1", counter.getDeviceId(),
				"2026_01_01_10_00_00", "60", "Rec" + UUID.randomUUID(), KEY));
		assertRefused(ErrorCode.LOG_INTEGRITY_CORRUPTED, () -> LicenseManager.exportCounters(KEY, export.getPath()));
		assertRefused(ErrorCode.LOG_INTEGRITY_CORRUPTED, () -> LicenseManager.activate(KEY));
	}

	@Test
	public void activationNeedsTheConnectionAndIsRecorded() throws Exception {
		// Makes a copy of the settings with probe.url appended, pointing at port 1 on the loopback
		// address, where no connection is expected to succeed.
		File offline = new File(new File(settings).getParentFile(), "offline-" + System.nanoTime() + ".properties");
		FileUtils.copyFile(new File(settings), offline);
		FileUtils.writeStringToFile(offline, "\nprobe.url=http://127.0.0.1:1/\n", "ISO-8859-1", true);
		AppConfig.loadConfig(offline.getPath());
		assertRefused(ErrorCode.NOT_ACTIVATED, () -> LicenseManager.activate(KEY));
		// A refused activation must not be recorded in the database.
		assertFalse(LocalStorage.isActivated(db));

		AppConfig.loadConfig(settings);
		LicenseManager.activate(KEY);
		assertTrue(LocalStorage.isActivated(db));
		// A successful activation writes to the database, so this synchronize passes only if
		// activate also resealed config.bin.
		LicenseManager.synchronize(KEY); // the log still matches config.bin
	}

	@Test
	public void synchronizeMovesOfflineRecordsAndCountsToDynamoDB() throws Exception {
		String deviceId = "Dev" + UUID.randomUUID();
		Device device = new Device();
		device.setDeviceId(deviceId);
		// Worked numbers: 5 records already in the cache plus 2 counted offline must give 7
		// locally, as the synchronized count, and in the cache.
		device.setRecordsCount(5);
		device.setUpdatedDate(new Date());
		AppConfig.getStorageFactory().getCacheService().save(device);
		RecordsCounter counter = new RecordsCounter();
		counter.setDeviceId(deviceId);
		counter.setCount(2);
		Date date = DateUtils.parseDate("2026_03_04_10_20_30");
		LocalStorage.saveLogEntry(new UserLog("Doc1", deviceId, date, 60, "Rec" + UUID.randomUUID()), counter, db);
		// saveLogEntry wrote to the database outside LicenseManager, so the hash is renewed or
		// synchronize would refuse.
		sealLog();

		LicenseManager.synchronize(KEY);
		// Log entries are removed locally once synchronize has moved them to the sharing service.
		assertTrue(LocalStorage.loadLogs(db).isEmpty());
		assertNotNull(AppConfig.getStorageFactory().getSharingService().findDatedRecordByKeyAndDate(deviceId, date));
		RecordsCounter synced = LocalStorage.loadCounter(deviceId, db);
		assertEquals(7, synced.getCount());
		assertEquals(7, synced.getSynchronizedCount());
		assertEquals(Integer.valueOf(7), AppConfig.getStorageFactory().getCacheService().findById(deviceId).getRecordsCount());
		LicenseManager.synchronize(KEY); // the log still matches config.bin
	}

	@Test
	public void addRecordEndsAtTheLicenceCheck() throws Exception {
		final String deviceId = "Dev" + UUID.randomUUID().toString().replace("-", "");
		final PgpManagerTest.Step add = () -> LicenseManager.addRecord("Doc1", deviceId, "2026_01_01_10_00_00", "60",
				"Rec" + UUID.randomUUID(), KEY);
		assertRefused(ErrorCode.LICENSE_NOT_FOUND, add); // the server stand-in gives no licence
		File lic = signedLicence(deviceId);
		try {
			assertRefused(ErrorCode.MASTER_KEY_NOT_VERIFIED, add); // the licence file is found, then not accepted
		} finally {
			lic.delete();
		}
		// Neither refusal may leave a log entry or raise the device counter.
		assertEquals(0, LocalStorage.countLogs(db));
		assertEquals(0, LocalStorage.loadCounter(deviceId, db).getCount());
	}

	@Test
	public void countersAreExportedOnlyForVerifiedLicences() throws Exception {
		final File export = File.createTempFile("export", ".db", new File(AppConfig.getTempRoot()));
		// With no licence files present, the export succeeds and writes an empty licence status
		// table.
		LicenseManager.exportCounters(KEY, export.getPath());
		DatabaseHelper exported = new DatabaseHelper(export.getPath());
		try {
			assertEquals(0, exported.getLicenseStatusDao().countOf());
		} finally {
			exported.closeConnection();
		}
		File lic = signedLicence("Dev" + UUID.randomUUID().toString().replace("-", ""));
		try {
			// Once a licence file signed by a user key is present, the export is refused instead
			// of skipping that file.
			assertRefused(ErrorCode.MASTER_KEY_NOT_VERIFIED, () -> LicenseManager.exportCounters(KEY, export.getPath()));
		} finally {
			lic.delete();
		}
	}
}
