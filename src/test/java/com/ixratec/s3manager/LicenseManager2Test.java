/*
 * Checks LicenseManager2 with the stub settings loaded once per class. A licence saved for a
 * device must load back field by field, and a save whose serial is not above the stored one must
 * be refused. Generated licence XML must parse back, a licence file in the licenses folder must be
 * listed and found by its device id, and a download must be refused. Licences come from license(),
 * which LicenseManagerTest also uses, and are compared with assertSameLicense.
 */
package com.ixratec.s3manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ixratec.stubs.StubSettings;

/** Licences in DynamoDB (stand-in), licence files, and the licence server stand-in that refuses every licence. */
public class LicenseManager2Test {

	@BeforeClass
	public static void settings() throws Exception {
		StubSettings.load();
		// Uses the same Credentials object as LicenseManagerTest, so both classes share one bucket
		// and one hash-file key.
		AppConfig.setCredentials(LicenseManagerTest.KEY);
	}

	/**
	 * Builds a licence with fixed device, limit, session and tariff fields; callers vary only the
	 * device id and the serial.
	 */
	static License license(String deviceId, String serial) {
		License lic = new License();
		lic.setDeviceId(deviceId);
		lic.setDeviceName("Recorder");
		lic.setDeviceNumber("0001");
		lic.setOfflineLimit(10);
		lic.setPrepayedSessions(100);
		// Drops the milliseconds (1700000000123 becomes 1700000000000), then adds one day of
		// 86400000 ms, so the exact date comparison in assertSameLicense doesn't depend on
		// sub-second precision surviving a round trip.
		lic.setExpirationDate(new Date(System.currentTimeMillis() / 1000 * 1000 + 86400000L));
		lic.setTariff("basic");
		lic.setSerial(serial);
		return lic;
	}

	/**
	 * Compares the eight fields that license() sets, because a loaded or parsed licence is a
	 * different object from the one saved.
	 */
	static void assertSameLicense(License expected, License actual) {
		assertEquals(expected.getDeviceId(), actual.getDeviceId());
		assertEquals(expected.getDeviceName(), actual.getDeviceName());
		assertEquals(expected.getDeviceNumber(), actual.getDeviceNumber());
		assertEquals(expected.getOfflineLimit(), actual.getOfflineLimit());
		assertEquals(expected.getPrepayedSessions(), actual.getPrepayedSessions());
		assertEquals(expected.getExpirationDate(), actual.getExpirationDate());
		assertEquals(expected.getTariff(), actual.getTariff());
		assertEquals(expected.getSerial(), actual.getSerial());
	}

	@Test
	public void savedLicenceLoadsBackAndSerialMustGrow() throws Exception {
		// A random device id means no stored row exists yet, so the first save sets the stored
		// serial.
		String deviceId = "Dev" + UUID.randomUUID();
		// The current time is used as a serial number that grows from one run to the next; each
		// serial is "Lic" followed by a number.
		long serial = System.currentTimeMillis();
		License first = license(deviceId, "Lic" + serial);
		LicenseManager2.saveLicense(first);
		assertSameLicense(first, LicenseManager2.loadLicense(deviceId));
		// Both an equal serial (serial) and a lower one (serial - 1) must be refused, so a new
		// serial has to be strictly above the stored one.
		for (long used : new long[] {serial, serial - 1}) {
			try {
				LicenseManager2.saveLicense(license(deviceId, "Lic" + used));
				fail("serial not above the stored maximum accepted");
			} catch (WrongLicenseNumberException e) {
				assertEquals(ErrorCode.WRONG_LICENSE_NUMBER, e.getErrorCode());
			}
		}
		// serial + 1 is the smallest serial the save is expected to accept.
		License next = license(deviceId, "Lic" + (serial + 1));
		LicenseManager2.saveLicense(next); // the device row is updated to the new licence
		assertSameLicense(next, LicenseManager2.loadLicense(deviceId));
		// Besides the licence itself, the device row in the cache service must now carry the new
		// licence id.
		assertEquals("Lic" + (serial + 1), AppConfig.getStorageFactory().getCacheService().findById(deviceId).getLicenseId());
	}

	@Test
	public void generatedLicenceFileParsesBackUnderItsDeviceName() throws Exception {
		String deviceId = LicenseManager2.buildLicenseName("Recorder", "0001");
		// The expected id is "Dev" followed by the SHA-1 hex of the device name and then of the
		// device number.
		assertEquals("Dev" + HashUtils.sha1Hex("Recorder") + HashUtils.sha1Hex("0001"), deviceId);
		License lic = license(deviceId, "Lic7");
		File file = File.createTempFile("license", ".xml", new File(AppConfig.getTempRoot()));
		LicenseManager.generateLicense(lic, file.getPath());
		assertSameLicense(lic, LicenseManager2.parseLicense(new FileInputStream(file)));
	}

	@Test
	public void localLicencesAreListedAndTheServerRefusesDownloads() throws Exception {
		String deviceId = "Dev" + UUID.randomUUID().toString().replace("-", "");
		File lic = new File(AppConfig.getLicensesPath(), deviceId + ".lic");
		lic.createNewFile();
		try {
			// While the file exists, the listing must include its path and findLicensePath must
			// map the device id to that same path.
			assertTrue(LicenseManager2.listLicenseFiles().contains(lic.getPath()));
			assertEquals(lic.getPath(), LicenseManager2.findLicensePath(deviceId));
		} finally {
			// Deleting in finally means a failed assertion still leaves no licence file behind for
			// later tests.
			lic.delete();
		}
		try {
			// With the local file gone, downloadLicense must end in LicenseNotFoundException
			// carrying LICENSE_NOT_FOUND.
			LicenseManager2.downloadLicense(deviceId);
			fail("licence given out");
		} catch (LicenseNotFoundException e) {
			assertEquals(ErrorCode.LICENSE_NOT_FOUND, e.getErrorCode());
		}
		// The refused download must not have written a licence file under the device's name.
		assertFalse(lic.exists());
	}
}
