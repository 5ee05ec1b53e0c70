/*
 * Exercises helpers that AmazonS3Manager and other classes use. These are credential files,
 * checksum metadata on S3 objects, hashing and hex, file and resource lookups, an entry iterator
 * that skips commented keys, the progress file, the local SQLite helper, the HTTP connection probe
 * and the mapping of Amazon error codes. file() gives each file its own folder, named by
 * System.nanoTime(), under the temp root, so equal names never collide; CompressorsTest uses it
 * too.
 */
package com.ixratec.s3manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.junit.BeforeClass;
import org.junit.Test;

import com.amazonaws.AmazonServiceException;
import com.ixratec.s3manager.misc.UncommentedEntryIterator;
import com.ixratec.stubs.StubSettings;

/** The small helpers beside AmazonS3Manager, as their callers use them. */
public class HelpersTest {

	@BeforeClass
	public static void settings() throws Exception {
		StubSettings.load();
	}

	static File file(String name, String text) throws Exception {
		File f = new File(AppConfig.getTempRoot(), System.nanoTime() + "/" + name);
		FileUtils.writeStringToFile(f, text, "UTF-8");
		return f;
	}

	static void assertCode(ErrorCode code, String keyPath, String password) {
		try {
			// The constructor reads the key file, so each expected failure surfaces here as a
			// CodedRuntimeException.
			new EncryptedFileCredentials(keyPath, password);
			fail();
		} catch (CodedRuntimeException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void credentialsComeFromTheEncryptedKeyFileElseFromThePlainObfuscatedOne() throws Exception {
		String xml = "<keys><accessKey>AK</accessKey><secretKey>SK</secretKey><bucket>bk</bucket>"
				+ "<hashFileKey>hk</hashFileKey></keys>";
		// The XML is encrypted with the password "secret". Reading it with a wrong password is
		// reported as CANT_PARSE_XML_KEYS.
		File enc = file("keys.xml.enc", new XorStringCipher().encrypt("secret", xml));
		Credentials c = new EncryptedFileCredentials(enc.getPath(), "secret");
		assertEquals(Arrays.asList("AK", "SK", "bk", "hk"),
				Arrays.asList(c.getAccessKey(), c.getSecretKey(), c.getBucket(), c.getHashFileKey()));
		assertCode(ErrorCode.CANT_PARSE_XML_KEYS, enc.getPath(), "wrong");
		assertCode(ErrorCode.CREDENTIAL_FILE_NOT_FOUND, enc.getPath() + ".missing", "secret");
		// An empty path gets CANT_RESOLVE_PATH_NAME rather than CREDENTIAL_FILE_NOT_FOUND.
		assertCode(ErrorCode.CANT_RESOLVE_PATH_NAME, "", "secret");

		c = new PlainFileCredentials(); // the stand-in settings' key file, values hidden by ObfuscatedStringDecoder
		assertEquals(Arrays.asList(StubSettings.ACCESS_KEY, StubSettings.SECRET_KEY, StubSettings.BUCKET),
				Arrays.asList(c.getAccessKey(), c.getSecretKey(), c.getBucket()));
	}

	@Test
	public void checksumMetadataTellsWhetherTheStoredObjectIsCurrent() throws Exception {
		AmazonS3Manager s3 = new AmazonS3Manager(new PlainFileCredentials());
		String bucket = "sum-" + System.nanoTime();
		s3.getS3Client().createBucket(bucket);
		TransferObject o = new TransferObject();
		o.setFile(file("a.rep", "report"));
		o.setBucket(bucket);
		o.setObjectName("s1/a.rep");
		// No object exists yet under s1/a.rep, so the check is false.
		assertFalse("missing object", ChecksumMetadata.isChecksumCurrent(s3, o));
		assertEquals(DigestUtils.md5Hex("report").toUpperCase(), o.getMd5CheckSum());
		// The upload carries the metadata built for o, and after it the stored checksum matches
		// the file.
		s3.uploadFile(bucket, "s1/a.rep", o.getFile(), ChecksumMetadata.metadataFor(s3, o), CompressionType.NONE);
		assertTrue(ChecksumMetadata.isChecksumCurrent(s3, o));

		TransferObject changed = new TransferObject();
		changed.setFile(file("a.rep", "changed report"));
		changed.setBucket(bucket);
		changed.setObjectName("s1/a.rep");
		// The object name is the same but the file content differs, so the stored checksum no
		// longer matches.
		assertFalse("wrong checksum", ChecksumMetadata.isChecksumCurrent(s3, changed));
		assertEquals(DigestUtils.md5Hex("changed report").toUpperCase(),
				ChecksumMetadata.checksumMetadata(changed.getFile()).get("uncompressed_md5_checksum"));
	}

	static String digest(String algorithm, String text) throws Exception {
		// Returns upper-case hex of the digest of the UTF-8 bytes, for example 40 characters for
		// SHA-1 and 128 for SHA-512, to match the expected values below.
		return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8")));
	}

	@Test
	public void hashesFilesAndResourceLookupsGiveWhatTheirCallersExpect() throws Exception {
		File f = file("Dev1.lic", "licence");
		assertEquals(DigestUtils.md5Hex("licence").toUpperCase(), HashUtils.md5Hex(f));
		// sha512Hex is upper-cased before comparing, so only its digits are checked, not its case.
		assertEquals(digest("SHA-512", "pw"), HashUtils.sha512Hex("pw").toUpperCase());
		assertEquals(digest("SHA-1", "dev"), HashUtils.sha1Hex("dev").toUpperCase());
		assertEquals(java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512")
				.digest("licence".getBytes())), HashUtils.sha512Base64(f));
		byte[] raw = {1, 2, (byte) 0xAB};
		// The hex round trip must return the bytes 1, 2 and 0xAB unchanged, including 0xAB, which
		// is -85 as a Java byte.
		assertArrayEquals(raw, HashUtils.hexToBytes(HashUtils.toHexUpper(raw)));

		List<String> found = FileUtilities.findMatchingFilesInElement(new File(AppConfig.getTempRoot()).getPath(),
				Pattern.compile("Dev1\\.lic"));
		// f lies in a subfolder of the temp root, so the search must go below the top folder, and
		// it returns canonical paths.
		assertTrue(found.contains(f.getCanonicalPath()));
		assertTrue(FileUtilities.getJarRelatedPath("keys.xml").endsWith(File.separator + "keys.xml"));
		assertTrue(new File(FileUtilities.getResourcePath("s3manager.properties")).isFile());

		Map<String, String> entries = new LinkedHashMap<String, String>();
		entries.put("#comment", "x");
		entries.put("a", "1");
		entries.put("#b", "2");
		entries.put("c", "3");
		// With the flag true, entries whose keys start with # are skipped, so of the four entries
		// only a and c are returned.
		UncommentedEntryIterator it = new UncommentedEntryIterator(entries.entrySet(), true);
		assertEquals("a", it.nextEntry().getKey());
		assertEquals("c", it.nextEntry().getKey());
		assertFalse(it.hasNext());
	}

	@Test
	public void progressIsWrittenToTheProgressFileAsPercentOrMessage() throws Exception {
		ProgressMonitor pm = ProgressMonitor.getInstance();
		pm.resetProgressFile();
		File progress = new File(AppConfig.getProgressFilePath());
		try {
			pm.setCompletedFiles(0);
			// The file holds the percent, a middle number and the completed count. The regex below
			// turns the middle number into 0 so only the other two are compared.
			pm.startSession(200);
			pm.setCurrentFileProgress(50);
			// 50 of 200 gives 25.0, with no file completed.
			assertEquals("25.0 0 0", FileUtils.readFileToString(progress, "UTF-8").replaceAll(" \\d+ ", " 0 "));
			pm.commitCurrentFile();
			pm.incrementCompletedFiles();
			pm.setCurrentFileProgress(100);
			// The committed 50 plus the current 100 give 150 of 200, which is 75.0, with one file
			// completed.
			assertTrue(FileUtils.readFileToString(progress, "UTF-8").matches("75\\.0 \\d+ 1"));
			pm.setMessage(AppConfig.getBadConnectionMessage());
			// A message replaces the whole content of the progress file.
			assertEquals(AppConfig.getBadConnectionMessage(), FileUtils.readFileToString(progress, "UTF-8"));
		} finally {
			pm.pause();
		}
	}

	@Test
	public void aLocalDatabaseOpenedByItsHelperGivesEachOfItsTables() throws Exception {
		String path = new File(AppConfig.getTempRoot(), System.nanoTime() + ".lst").getPath();
		DatabaseHelper helper = new DatabaseHelper(path);
		try {
			// A new file yields all four tables empty instead of failing.
			assertEquals(0, helper.getSessionsDao(path).countOf());
			assertEquals(0, helper.getPersonDao(path).countOf());
			assertEquals(0, helper.getSharedDao(path).countOf());
			assertEquals(0, helper.getRecordInfoDao(path).countOf());
		} finally {
			helper.closeConnection();
		}
	}

	@Test(timeout = 20000) // a connection not given back leaves the third probe waiting for one
	public void theConnectionProbeGivesAPooledConnectionBack() {
		DefaultHttpClient pooled = new DefaultHttpClient(new ThreadSafeClientConnManager()); // two connections a host
		for (int i = 0; i < 3; i++) {
			assertTrue(Utils.checkConnection(pooled));
		}
		pooled.getConnectionManager().shutdown();
	}

	@Test
	public void fatalAmazonErrorsAreThrownOthersLeftToTheRetryingCaller() throws Exception {
		// Each Amazon error code is paired with the name of the ErrorCode it must be thrown as.
		String[][] fatal = {{"RequestTimeTooSkewed", "WRONG_LOCAL_TIME"}, {"InvalidAccessKeyId", "WRONG_AMAZON_CONFIGURATION"},
				{"SignatureDoesNotMatch", "WRONG_SIGNATURE"}};
		for (String[] f : fatal) {
			AmazonServiceException e = new AmazonServiceException("x");
			e.setErrorCode(f[0]);
			try {
				AmazonErrorMapper.translateException(e);
				fail(f[0]);
			} catch (CodedRuntimeException ce) {
				assertEquals(ErrorCode.valueOf(f[1]), ce.getErrorCode());
			}
		}
		AmazonServiceException denied = new AmazonServiceException("x");
		denied.setErrorCode("AccessDenied");
		// AccessDenied must return normally, and any exception thrown here fails the test.
		AmazonErrorMapper.translateException(denied);
	}
}
