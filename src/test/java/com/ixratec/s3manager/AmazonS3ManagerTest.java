/*
 * Drives AmazonS3Manager against one bucket, created per class under a nanoTime name. The tests
 * cover uploads through the file, content and path methods, then listings, metadata, downloads and
 * streams, for each CompressionType, and the behaviour on absent keys. Settings are loaded before
 * the manager is built. The tests share the bucket, so each writes under its own key prefixes.
 */
package com.ixratec.s3manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.ixratec.stubs.StubSettings;

/** AmazonS3Manager (the S3Manager API) against the S3 stand-in. */
public class AmazonS3ManagerTest {

	static AmazonS3Manager s3;
	static String bucket;

	@BeforeClass
	public static void start() throws Exception {
		StubSettings.load();
		s3 = new AmazonS3Manager(new PlainFileCredentials());
		bucket = "s3m-" + System.nanoTime();
		s3.getS3Client().createBucket(bucket);
	}

	static File file(String name, byte[] content) throws Exception {
		// The nanoTime subdirectory keeps files apart even when names repeat, as "p.rep" does on
		// every loop pass.
		File f = new File(AppConfig.getTempRoot(), System.nanoTime() + "/" + name);
		FileUtils.writeByteArrayToFile(f, content);
		return f;
	}

	@Test
	public void fileIsUploadedWithChecksumListedDescribedAndDownloaded() throws Exception {
		byte[] content = new byte[17 * 1024 * 1024]; // multipart (TransferManager, from 16 MiB)
		// The fixed seed 5 gives the same 17 MiB of bytes on every run.
		new Random(5).nextBytes(content);
		// The MD5 is upper-case hex and is sent as uncompressed_md5_checksum. With NONE
		// compression, the stored compressed_md5_checksum must then equal it too.
		String md5 = DigestUtils.md5Hex(content).toUpperCase();
		Map<String, String> meta = new HashMap<String, String>();
		meta.put("uncompressed_md5_checksum", md5);
		s3.uploadFile(bucket, "sess1/a.wz0", file("a.wz0", content), meta, CompressionType.NONE);
		s3.uploadContent(bucket, "sess1/b.sig", file("b.sig", "sig".getBytes()).getPath(), meta, CompressionType.NONE);
		s3.uploadContent(bucket, "other/c.rep", file("c.rep", "rep".getBytes()).getPath(), meta, CompressionType.NONE);

		// The "sess1/" prefix leaves out other/c.rep, so exactly two keys come back, and a.wz0
		// sorts before b.sig.
		List<S3ObjectSummary> listed = s3.listObjects2(bucket, "sess1/", "");
		assertEquals(2, listed.size());
		assertEquals("sess1/a.wz0", listed.get(0).getKey());
		// With a prefix, getObjectUrl returns text with one line per key, each key followed by a
		// space.
		String text = s3.getObjectUrl(bucket, "sess1/", null);
		assertTrue(text, text.startsWith("sess1/a.wz0 ") && text.contains("\nsess1/b.sig "));
		ObjectMetadata om = s3.getObjectMetadata2(bucket, "sess1/a.wz0");
		assertEquals(content.length, om.getContentLength());
		assertEquals(CompressionType.NONE.getMimeType(), om.getContentType());
		assertEquals(md5, s3.getUserMetadata(bucket, "sess1/a.wz0").get("compressed_md5_checksum"));
		assertEquals(md5, s3.getUserMetadata(bucket, "sess1/a.wz0").get("uncompressed_md5_checksum"));

		// resumable download: a partial local file with wrong bytes is resumed, fails the MD5 check, is fetched again
		File local = new File(AppConfig.getTempRoot(), System.nanoTime() + ".wz0");
		// The leftover 1000 bytes must not survive: the final file has to equal content byte for
		// byte.
		FileUtils.writeByteArrayToFile(local, new byte[1000]);
		s3.downloadFile(bucket, "sess1/a.wz0", local);
		assertArrayEquals(content, FileUtils.readFileToByteArray(local));
		InputStream in = s3.openObjectStream(bucket, "sess1/b.sig");
		assertEquals("sig", IOUtils.toString(in, "UTF-8"));
		in.close();

		assertTrue(s3.listBuckets2().contains(bucket));
		// readObjectAsString yields text starting with "Owner: ", not the object's body "sig".
		assertTrue(s3.readObjectAsString(bucket, "sess1/b.sig").startsWith("Owner: "));
		s3.deleteObject2(bucket, "sess1/b.sig");
		// After the delete, only a.wz0 remains under sess1/.
		assertEquals(1, s3.listObjects2(bucket, "sess1/", "").size());
	}

	@Test
	public void pathsAndContentAreCompressedLabelledAndReadBack() throws Exception {
		for (CompressionType type : CompressionType.values()) {
			String key = "path/" + type + ".rep";
			s3.uploadFileFromPath(bucket, key, file("p.rep", ("report " + type).getBytes()).getPath(), null, type);
			// Every type labels its object with its own mime type, except FREEARC, which is
			// labelled as ZIP.
			String label = type == CompressionType.FREEARC ? CompressionType.ZIP.getMimeType() : type.getMimeType();
			assertEquals(type + " (FreeArc falls back to ZIP here)", label, s3.getObjectMetadata2(bucket, key).getContentType());
			File back = new File(AppConfig.getTempRoot(), System.nanoTime() + "/back.rep");
			// The parent directory is created first so that the download has a place to write
			// back.rep.
			back.getParentFile().mkdirs();
			FileUtils.deleteDirectory(new File(AppConfig.getZipFilesDirectory())); // as TransferRunner leaves it
			s3.downloadFileToPath(bucket, key, back.getPath());
			// Each download is checked against the original text, so it must undo whatever
			// compression the upload applied.
			assertEquals("report " + type, FileUtils.readFileToString(back, "UTF-8"));

			key = "content/" + type + ".log";
			s3.uploadContent(bucket, key, file("c.log", ("log " + type).getBytes()).getPath(), new HashMap<String, String>(), type);
			assertEquals(label, s3.getObjectMetadata2(bucket, key).getContentType());
			s3.downloadFileToPath(bucket, key, back.getPath());
			assertEquals("log " + type, FileUtils.readFileToString(back, "UTF-8"));
		}
		// The stream of the XZ object reads back as plain "log XZ", so openObjectStream
		// decompresses.
		InputStream in = s3.openObjectStream(bucket, "content/XZ.log");
		assertEquals("log XZ", IOUtils.toString(in, "UTF-8"));
		in.close();
	}

	@Test
	public void missingObjectHasNoMetadataAndItsDownloadFailsWith404() throws Exception {
		// On an absent key, the metadata, user-metadata and stream calls return null rather than
		// throwing, and downloadFileToPath creates no file. Only downloadFile throws, and it
		// carries status 404.
		assertNull(s3.getObjectMetadata2(bucket, "missing/x.rep"));
		assertNull(s3.getUserMetadata(bucket, "missing/x.rep"));
		assertNull(s3.openObjectStream(bucket, "missing/x.rep"));
		File target = new File(AppConfig.getTempRoot(), System.nanoTime() + ".rep");
		s3.downloadFileToPath(bucket, "missing/x.rep", target.getPath());
		assertTrue(!target.exists());
		try {
			s3.downloadFile(bucket, "missing/x.rep", target);
			fail();
		} catch (AmazonServiceException e) {
			assertEquals(404, e.getStatusCode());
		}
	}
}
