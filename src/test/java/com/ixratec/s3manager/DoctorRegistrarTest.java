/*
 * Checks DoctorRegistrar's registration paths and its copying of doctor records between the cloud
 * DAOs and a local doctors.db SQLite file. Registration saves the account, key pair and public
 * key, then stops with MASTER_KEY_NOT_VERIFIED. codeOf turns the CodedRuntimeException a call is
 * expected to raise into its ErrorCode. localDoctor writes one LocalDoctor row to a file for the
 * registrar to read.
 */
package com.ixratec.s3manager;

import static com.ixratec.s3manager.ApiFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ixratec.stubs.RestStandIn;

/** Registering doctors (up to the master-key refusal) and moving them between the cloud and local SQLite files. */
public class DoctorRegistrarTest {

	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own registrar.
	 */
	private final DoctorRegistrar registrar = new DoctorRegistrar();

	@BeforeClass
	public static void settings() throws Exception {
		start();
	}

	private static ErrorCode codeOf(Runnable job) {
		try {
			job.run();
		} catch (CodedRuntimeException e) {
			return e.getErrorCode();
		}
		fail("no error");
		// This line is never reached after fail, but the method needs it to compile.
		return null;
	}

	private static String localDoctor(String id, String email) throws Exception {
		String path = new File(dir("doctors"), "doctors.db").getPath();
		LocalDoctor doctor = new LocalDoctor();
		doctor.setDoctorHash(id);
		doctor.setEmail(email);
		doctor.setVisibleName("Dr " + id);
		doctor.setClinic("First clinic");
		doctor.setGender(1);
		doctor.setBirthday(day(-9000));
		doctor.setPasswordSalt("salt-" + id);
		LocalStorage.updateDoctors(java.util.Collections.singletonList(doctor), path);
		return path;
	}

	@Test
	public void registersADoctorFromTheDesktopDatabaseUpToTheMasterKeyRefusalOnceAnIdAndALogin() throws Exception {
		final String id = id("Doc"), email = id + "@example.com";
		final String path = localDoctor(id, email);

		assertEquals(ErrorCode.MASTER_KEY_NOT_VERIFIED, codeOf(() -> registrar.registerFromLocalDatabase(path, id,
				"doctor password", api.getCredentials(), bucket, "work-bucket")));

		assertEquals("the account is saved", "Dr " + id, db().getDoctorDao().findDoctor(id).getName());
		assertTrue("the public key is stored", db().getReportDao().findReport(id).getKey().contains("PUBLIC KEY"));
		assertTrue("the key pair is generated", new File(PgpManager.getPrivateKeyPath(id)).exists());
		// The refusals below rely on the first call having saved the account: the same id again,
		// then a new id with the same e-mail, then a new id that is absent from the file at path.
		assertEquals(ErrorCode.ID_ALREADY_REGISTERED, codeOf(() -> registrar.registerFromLocalDatabase(path, id,
				"doctor password", api.getCredentials(), bucket, "work-bucket")));
		final String other = id("Doc");
		final String sameLogin = localDoctor(other, email);
		assertEquals(ErrorCode.LOGIN_ALREADY_REGISTERED, codeOf(() -> registrar.registerFromLocalDatabase(sameLogin,
				other, "p", api.getCredentials(), bucket, "work-bucket")));
		assertEquals(ErrorCode.NO_DOCTOR_INFO_IN_SQLITE, codeOf(() -> registrar.registerFromLocalDatabase(path,
				other, "p", api.getCredentials(), bucket, "work-bucket")));
	}

	@Test
	public void aProfileIsRegisteredWrittenToLocalSqliteEditedThereAndRefreshedFromTheCloud() throws Exception {
		final String id = id("Doc"), email = id + "@example.com";
		final UserProfile profile = new UserProfile();
		profile.setId(id);
		profile.setEmail(email);
		profile.setName("Dr " + id);
		profile.setBucket("work-bucket");
		assertEquals(ErrorCode.MASTER_KEY_NOT_VERIFIED,
				codeOf(() -> registrar.register(profile, "doctor password", api.getCredentials(), bucket)));

		final String path = new File(dir("export"), "doctors.db").getPath();
		// The doctor is found by e-mail and written to a new SQLite file. The gender was never
		// set, so it comes back as 0.
		registrar.exportToSqlite(email, path);
		LocalDoctor local = LocalStorage.loadDoctor(path, id);
		assertEquals("Dr " + id, local.getVisibleName());
		assertEquals("unset numbers become 0", 0, local.getGender());

		local.setClinic("Edited clinic");
		LocalStorage.updateDoctors(java.util.Collections.singletonList(local), path);
		// The edited clinic is copied from the file into the cloud record.
		registrar.updateFromLocalDatabase(path, id);
		assertEquals("Edited clinic", db().getDoctorDao().findDoctor(id).getClinic());
		long end = System.currentTimeMillis() + 30000;
		// Waits up to 30 s for the website update. Unlike await, this loop does not fail on
		// time-out, so the test then fails at the lookup below.
		while (!RestStandIn.USERS.containsKey(id) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals("the website hears of the edit", email, RestStandIn.USERS.get(id).get("userEmail"));

		UserProfile cloud = db().getDoctorDao().findDoctor(id);
		cloud.setName("Renamed " + id);
		db().getDoctorDao().saveDoctor(cloud);
		// A change made in the cloud is pulled back into the local file.
		registrar.refreshLocalDatabase(path);
		assertEquals("Renamed " + id, LocalStorage.loadDoctor(path, id).getVisibleName());
		assertEquals(ErrorCode.USER_NOT_FOUND, codeOf(() -> registrar.exportToSqlite("nobody-" + email, path)));
	}
}
