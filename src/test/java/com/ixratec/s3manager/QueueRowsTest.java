/*
 * Writes rows to the queue file and runs a real QueueBuilder thread against the S3 and DynamoDB
 * test services, then checks the objects, session records and shares. A row's first character
 * picks its action: u and U upload with and without compression, d downloads, r deletes, p
 * downloads by prefix, s and S share and unshare, t handles a personal data file, and - ends a
 * session. Each test takes fresh ids from id(""), and most end by checking that the queue file was
 * emptied.
 */
package com.ixratec.s3manager;

import static com.ixratec.s3manager.ApiFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each kind of queue row, carried out by the real QueueBuilder thread against the DynamoDB and S3 stand-ins,
 * then the rules the rows rest on.
 */
public class QueueRowsTest {

	/**
	 * S3Manager used both to run the queue and to put and inspect objects directly.
	 */
	private static S3Manager s3;
	private static File dir;

	@BeforeClass
	public static void setUp() throws Exception {
		s3 = ApiFixture.start().getCredentials();
		// Folder for the files the rows name, made by ApiFixture.dir.
		dir = dir("queue");
	}

	private static File file(String name, String content) throws Exception {
		File f = new File(dir, name);
		FileUtils.writeStringToFile(f, content, "UTF-8");
		return f;
	}

	/** Puts an object the way the program uploads it as is. */
	private static File put(String name, String content) throws Exception {
		File f = file(name, content);
		// Checksum metadata is stored with the object, so a p row can find a local file with the
		// same MD5.
		s3.uploadFileFromPath(bucket, name, f.getPath(), ChecksumMetadata.checksumMetadata(f), CompressionType.NONE);
		return f;
	}

	private static ObjectMetadata meta(String key) {
		return s3.getObjectMetadata2(bucket, key);
	}

	/** Writes the recorder's record-info file and the doctor's .lst (with the patient); returns the closing row. */
	private static String endRow(String doc, String pat, String sid) throws Exception {
		// The info file holds one RecordInfo row linking the session, patient and doctor; the
		// doctor's list file holds the patient.
		String info = new File(dir, sid + ".info").getPath();
		DatabaseHelper helper = new DatabaseHelper();
		helper.getRecordInfoDao(info).executeRaw("INSERT INTO RecordInfo (id, patientHash, doctorHash, beginTimeHash,"
				+ " birthDay, beginTimeVisible, gender, height, weight, samplingRate, glVectorsInFile) VALUES ('" + sid
				+ "', '" + pat + "', '" + doc + "', '2024_05_06_07_08_09', '1980_01_02_00_00_00', '2024_05_06_07_08_09',"
				+ " 1, 180, 80, 250, 5000)");
		helper.closeConnection();
		String list = new File(dir, doc + FileExtensions.LIST_EXTENSION).getPath();
		Person person = new Person();
		person.setPersonHash(pat);
		person.setBirthday(new Date(315619200000L));
		person.setBirthDayVisible(new Date(315619200000L));
		helper = new DatabaseHelper();
		helper.getPersonDao(list).createOrUpdate(person);
		helper.closeConnection();
		// The row reads "-", the list path, a tab, then the session id and the info path joined by
		// "|".
		return "-" + list + "\t" + sid + "|" + info;
	}

	private static File queue() {
		return new File(AppConfig.getQueuePath());
	}

	private static Thread start(String... rows) throws Exception {
		// writeLines replaces the whole queue file, one row per line with \n separators.
		FileUtils.writeLines(queue(), AppConfig.getEncoding(), Arrays.asList(rows), "\n");
		Thread builder = new Thread(new QueueBuilder(s3, bucket));
		builder.start();
		return builder;
	}

	/** Waits for the queue builder and its transfer thread to end. */
	private static void await(Thread builder) throws Exception {
		// The builder gets 120 s, then each thread named after TransferManager gets up to 60 s, so
		// uploads have finished before the assertions read S3.
		builder.join(120000);
		assertFalse("queue builder hangs", builder.isAlive());
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (TransferManager.class.getName().equals(t.getName())) {
				t.join(60000);
			}
		}
	}

	private static void run(String... rows) throws Exception {
		await(start(rows));
	}

	private static void assertQueueDone() throws Exception {
		// Done means only whitespace is left in the queue file.
		assertEquals("", FileUtils.readFileToString(queue(), AppConfig.getEncoding()).trim());
	}

	/** What createBucket writes to DynamoDB for the doctor's own session. */
	private static void assertSession(String doc, String pat, String sid, int status) {
		// The session must have the given status, bucket, doctor and patient and a duration of
		// 20000, and must be listed as active for both the doctor and the patient.
		com.ixratec.ddbmanager.entities.SessionEntity session = db().getSessionDao().findSession(sid);
		assertEquals(status, session.getStatus());
		assertEquals(bucket, session.getBucket());
		assertEquals(pat, session.getPatient());
		assertEquals(doc, session.getDoctor());
		assertEquals(Long.valueOf(20000), session.getDuration());
		assertTrue("a new session joins the dictionary", db().getRangeDictionaryDao().getSessionIds().contains(sid));
		assertTrue(db().getUserSessionDao().findActiveUserSessionIds(doc).contains(sid));
		assertTrue(db().getUserSessionDao().findActiveUserSessionIds(pat).contains(sid));
		assertNotNull(db().getAccountDao().findAccount(pat));
		assertTrue(db().getIndexDao().findIndexKeys(doc).contains(pat));
	}

	@Test
	public void uploadRowsCompressTheFilesAndTheSessionEndWritesDynamoDb() throws Exception {
		String u = id("");
		File rep = file("S" + u + ".rep", "report " + u);
		File wz0 = file("S" + u + ".wz0", "calculation 0");
		File wz2 = file("S" + u + ".wz2", "calculation 2");
		// Three compressed uploads and then the session end, all in one queue.
		run("u" + rep, "u" + wz0, "u" + wz2, endRow("Doc" + u, "Pat" + u, "S" + u));
		for (File f : new File[] {rep, wz0, wz2}) {
			ObjectMetadata m = meta(f.getName());
			// Compression shows as a content type other than NONE's, and the MD5 of the
			// uncompressed file is kept in the metadata.
			assertNotEquals(CompressionType.NONE.getMimeType(), m.getContentType());
			assertTrue(HashUtils.md5Hex(f).equalsIgnoreCase(m.getUserMetadata().get("uncompressed_md5_checksum")));
			assertTrue("the recorder's file stays", f.exists());
		}
		// Flags from the files present: .rep gives 8 and .wz0/.wz2 give 4, so 8 | 4 = 12.
		assertSession("Doc" + u, "Pat" + u, "S" + u, 8 | 4);
		assertQueueDone();
	}

	@Test
	public void uploadRowWithoutCompressionUploadsTheFileAsIs() throws Exception {
		String u = id("");
		File sig = file("S" + u + ".sig", "signal " + u);
		File rep = file("S" + u + ".rep", "report " + u);
		run("U" + sig, "u" + rep, endRow("Doc" + u, "Pat" + u, "S" + u));
		// An as-is upload has NONE's content type and a stored length equal to the file's length.
		assertEquals(CompressionType.NONE.getMimeType(), meta(sig.getName()).getContentType());
		assertEquals(sig.length(), meta(sig.getName()).getContentLength());
		// a `u` row after a `U` row is compressed again
		assertNotEquals(CompressionType.NONE.getMimeType(), meta(rep.getName()).getContentType());
		assertTrue(sig.exists());
		// .sig gives 2 and .rep gives 8, so the status is 10.
		assertSession("Doc" + u, "Pat" + u, "S" + u, 8 | 2);
		assertQueueDone();
	}

	@Test
	public void downloadRowFetchesAndDecompressesTheObject() throws Exception {
		String u = id("");
		File source = file("D" + u + ".rep", "downloaded " + u);
		// The object is uploaded with XZ compression, so the d row has to decompress it to get the
		// original text back.
		s3.uploadFileFromPath(bucket, source.getName(), source.getPath(), ChecksumMetadata.checksumMetadata(source),
				CompressionType.XZ);
		File target = new File(dir, "down" + u + "/" + source.getName());
		target.getParentFile().mkdirs();
		// The closing row names a list file and info that don't exist; the queue is still expected
		// to finish.
		run("d" + target, "-" + dir + "/none.lst\tD" + u + "|none");
		assertEquals("downloaded " + u, FileUtils.readFileToString(target, "UTF-8"));
		assertQueueDone();
	}

	@Test
	public void deleteRowsRemoveObjectsAndTheSessionEndRecomputesTheStatus() throws Exception {
		String u = id("");
		put("S" + u + ".rep", "report");
		File sig = put("S" + u + ".sig", "signal");
		// Once the r row removes .sig, only .rep counts, giving status 8.
		run("r" + sig, endRow("Doc" + u, "Pat" + u, "S" + u));
		assertNull(meta(sig.getName()));
		assertNotNull(meta("S" + u + ".rep"));
		assertSession("Doc" + u, "Pat" + u, "S" + u, 8);
		assertQueueDone();
	}

	@Test
	public void prefixRowDownloadsBothPrefixesAndSkipsMatchingFiles() throws Exception {
		String u = id("");
		put("pa" + u + ".rep", "first");
		put("pb" + u + ".sig", "second");
		File folder = new File(dir, "prefix" + u);
		File same = new File(folder, "pa" + u + ".rep");
		FileUtils.writeStringToFile(same, "first", "UTF-8");
		// A fixed old modification time marks the local copy; if the row rewrote the file, the
		// time would change.
		assertTrue(same.setLastModified(1000000000000L));
		// The p row holds the folder with the first prefix, then the second prefix and the bucket,
		// separated by "|".
		run("p" + folder + "/pa" + u + "|pb" + u + "|" + bucket);
		assertEquals("second", FileUtils.readFileToString(new File(folder, "pb" + u + ".sig"), "UTF-8"));
		assertEquals("a file with the same MD5 is not fetched again", 1000000000000L, same.lastModified());
		assertQueueDone();
	}

	/**
	 * Searches the receiver's tokens in order for the one on the given session; returns null when
	 * there is none.
	 */
	private static SharedItem share(String receiver, String session) {
		for (SharedItem item : db().getTokenDao().findTokens(receiver)) {
			if (session.equals(item.getSession())) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void shareRowSharesTheSessionForAWeek() throws Exception {
		String u = id("");
		// An s row holds sender|receiver|session|comment.
		run("sDoc" + u + "|Rec" + u + "|S" + u + "|see the night");
		SharedItem item = share("Rec" + u, "S" + u);
		assertEquals("Doc" + u, item.getSender());
		assertEquals("see the night", item.getComment());
		// The expiry must be more than six days ahead, which fits a share lasting a week.
		assertTrue(item.getDateDate().getTime() > System.currentTimeMillis() + 6 * 24 * 3600 * 1000L);
		assertQueueDone();
	}

	@Test
	public void unshareRowRemovesOnlyThatReceiversShare() throws Exception {
		String u = id("");
		// Shares go to A and B, then S unshares A in the same run; B's share must remain until the
		// second run removes it.
		run("sDoc" + u + "|A" + u + "|S" + u, "sDoc" + u + "|B" + u + "|S" + u, "SDoc" + u + "|A" + u + "|S" + u);
		assertNotNull("the share to another receiver stays", share("B" + u, "S" + u));
		run("SDoc" + u + "|B" + u + "|S" + u);
		assertNull(share("B" + u, "S" + u));
		assertQueueDone();
	}

	@Test
	public void personalDataRowStopsAtTheMasterKeyCheck() throws Exception {
		String u = id("");
		UserKeys keys = new UserKeys();
		keys.setId("Rec" + u);
		// The saved key is only the armour header line; the row is expected to stop at the
		// master-key check.
		keys.setKey("-----BEGIN PGP PUBLIC KEY BLOCK-----");
		db().getReportDao().saveReport(keys);
		String data = new File(dir, "Pat" + u + FileExtensions.PD_EXTENSION).getPath();
		Person person = new Person();
		person.setPersonHash("Pat" + u);
		DatabaseHelper helper = new DatabaseHelper();
		helper.getPersonDao(data).create(person);
		helper.closeConnection();
		final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
		// The refusal ends the builder's thread uncaught, so a default handler collects it; the
		// old handler is restored even if run fails.
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
		String row = "t" + data + "|Rec" + u + "|Pat" + u + "|" + bucket;
		try {
			run(row);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		assertEquals(ErrorCode.MASTER_KEY_NOT_VERIFIED, ((CodedRuntimeException) errors.get(0)).getErrorCode());
		// Nothing may have been uploaded for the personal data file.
		assertNull(meta("Pat" + u + FileExtensions.PD_EXTENSION));
		assertEquals("the row stays queued", row, FileUtils.readFileToString(queue(), AppConfig.getEncoding()).trim());
	}

	@Test
	public void statusFlagsAreSetOnceEachWhateverTheNumberOfFiles() throws Exception {
		String u = id("");
		for (String ext : new String[] {".wz0", ".wz2", ".wz3", ".sig", ".wav", ".mp3"}) {
			put("F" + u + ext, ext);
		}
		// Six files give 4 | 2 | 32 = 38: the three .wz files set 4 once, .sig sets 2, and .wav
		// and .mp3 set 32 once, rather than adding up per file.
		assertEquals(4 | 2 | 32, new DoctorDataSync().countObjects(bucket, "F" + u, s3));
		put("F" + u + ".rep", "report");
		// Adding .rep sets 8, so 38 | 8 = 46.
		assertEquals(46, new DoctorDataSync().countObjects(bucket, "F" + u, s3));
	}

	@Test
	public void aQueueFileThatCanNotBeReadLeavesNoLock() throws Exception {
		// A QueueBuilder is built before its static queueRows field is replaced; the old value is
		// restored in finally.
		new QueueBuilder(s3, bucket);
		FileUtils.deleteQuietly(queue());
		Field rows = QueueBuilder.class.getDeclaredField("queueRows");
		rows.setAccessible(true);
		Object before = rows.get(null);
		// One pending row makes syncQueue need the queue file, which was just deleted.
		rows.set(null, new ArrayList<String>(Arrays.asList("r" + id(""))));
		QueueBuilder.setUpdated(false);
		try {
			QueueBuilder.syncQueue(false);
			fail();
		} catch (FileNotFoundException e) {
			// Even when the read fails with FileNotFoundException, no lock file may be left
			// behind.
			assertFalse(AppConfig.getQueueLockFile().exists());
		} finally {
			rows.set(null, before);
		}
	}

	@Test
	public void rowForAMissingObjectIsSkipped() throws Exception {
		String u = id("");
		File target = new File(dir, "missing" + u);
		// Nothing is stored under this session, so the d row is skipped without creating the
		// target.
		run("d" + target, "-" + dir + "/none.lst\tM" + u + "|none");
		assertFalse(target.exists());
		assertQueueDone();
	}

	@Test
	public void rowAppendedDuringATransferIsCarriedOut() throws Exception {
		String u = id("");
		List<String> rows = new ArrayList<String>();
		for (String ext : new String[] {".rep", ".wz0", ".wz2", ".wz3", ".sig", ".wav", ".mp3"}) {
			rows.add("u" + file("S" + u + ext, ext + u));
		}
		rows.add(endRow("Doc" + u, "Pat" + u, "S" + u));
		Thread builder = start(rows.toArray(new String[0]));
		// Polling until the first upload arrives places the append in the middle of the transfer.
		while (meta("S" + u + ".rep") == null) {
			Thread.sleep(10);
		}
		// the recorder appends while it holds the lock
		File lock = AppConfig.getQueueLockFile();
		// createNewFile is atomic and returns false while the builder holds the lock, so the loop
		// waits until the lock is free.
		while (!lock.createNewFile()) {
			Thread.sleep(5);
		}
		// The s row is appended after the existing rows (append flag true), and the lock is
		// released right after.
		FileUtils.writeLines(queue(), AppConfig.getEncoding(), Arrays.asList("sDoc" + u + "|Rec" + u + "|S" + u), "\n", true);
		FileUtils.forceDelete(lock);
		await(builder);
		assertNotNull(meta("S" + u + ".mp3"));
		// All seven file kinds were uploaded, so the status is 8 | 4 | 2 | 32 = 46.
		assertSession("Doc" + u, "Pat" + u, "S" + u, 46);
		assertNotNull(share("Rec" + u, "S" + u));
		assertQueueDone();
	}
}
