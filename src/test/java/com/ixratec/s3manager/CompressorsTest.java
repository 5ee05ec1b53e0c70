/*
 * Round-trips data through the ZIP and XZ compressors and checks that FreeArcCompressor refuses to
 * construct, throwing a ResourceException tagged FREEARC. ZipCompressor gives a second output for
 * an already used name a fresh path, and it finds outputs again by bare file name. It can also
 * delete its latest output, and its multi-file methods restore nested entries. XzCompressor output
 * is read back both by name and as a stream.
 */
package com.ixratec.s3manager;

import static com.ixratec.s3manager.HelpersTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixratec.stubs.StubSettings;

/** The ZIP, XZ and FreeArc compressors and the FreeArc fallback. */
public class CompressorsTest {

	@BeforeClass
	public static void settings() throws Exception {
		StubSettings.load();
	}

	@Test
	public void zipCompressesToFreshNamesInTheCreatedFolderAndRoundTrips() throws Exception {
		// The folder is removed first so that compress must create the ZIP folder itself.
		FileUtils.deleteDirectory(new File(AppConfig.getZipFilesDirectory()));
		ZipCompressor zip = new ZipCompressor();
		String name = "zip" + System.nanoTime() + ".rep";
		String first = zip.compress(file("a.rep", "first").getPath(), name);
		// The same requested name is used twice, and the second output gets another path instead
		// of replacing the first.
		String second = zip.compress(file("b.rep", "second").getPath(), name);
		assertNotEquals(first, second);
		assertTrue(new File(first).exists() && new File(second).exists());
		File out = new File(AppConfig.getTempRoot(), System.nanoTime() + ".rep");
		// Decompressing by the requested name yields the first archive, so that name stays with
		// the first output.
		zip.decompress(name, out.getPath());
		assertEquals("first", FileUtils.readFileToString(out, "UTF-8"));
		zip.decompress(FilenameUtils.getName(second), out.getPath());
		assertEquals("second", FileUtils.readFileToString(out, "UTF-8"));
		// deleteLastOutput deletes the latest output, which is the second archive.
		assertTrue(zip.deleteLastOutput());
		assertFalse(new File(second).exists());

		File dir = new File(AppConfig.getTempRoot(), "files" + System.nanoTime());
		String archive = new File(AppConfig.getTempRoot(), System.nanoTime() + ".zip").getPath();
		zip.compressFiles(Arrays.asList(file("x.sec", "x").getPath(), file("y.pub", "y").getPath()), archive);
		dir.mkdirs();
		zip.decompressFiles(archive, dir.getPath());
		assertEquals("x", FileUtils.readFileToString(new File(dir, "x.sec"), "UTF-8"));
		assertEquals("y", FileUtils.readFileToString(new File(dir, "y.pub"), "UTF-8"));
		// an entry in folders that the archive holds no entries for
		try (ZipOutputStream nested = new ZipOutputStream(new FileOutputStream(archive))) {
			// No directory entries come before this one, so decompressFiles has to create
			// keys/Doc1 itself.
			nested.putNextEntry(new ZipEntry("keys/Doc1/z.pub"));
			nested.write('z');
		}
		zip.decompressFiles(archive, dir.getPath());
		assertEquals("z", FileUtils.readFileToString(new File(dir, "keys/Doc1/z.pub"), "UTF-8"));
	}

	@Test
	public void xzCompressesAndDecompressesFilesAndStreams() throws Exception {
		XzCompressor xz = new XzCompressor();
		// A null name is accepted. The returned path is the packed file, which is decompressed
		// again below by its bare file name.
		String packed = xz.compress(file("a.wz2", "xz data").getPath(), null);
		File out = new File(AppConfig.getTempRoot(), System.nanoTime() + ".wz2");
		xz.decompress(FilenameUtils.getName(packed), out.getPath());
		assertEquals("xz data", FileUtils.readFileToString(out, "UTF-8"));
		InputStream in = xz.openDecompressStream(new FileInputStream(packed));
		assertEquals("xz data", IOUtils.toString(in, "UTF-8"));
		in.close();
		try {
			// A name with no file behind it raises a CompressionException tagged XZ.
			xz.decompress("missing" + System.nanoTime(), out.getPath());
			fail();
		} catch (CompressionException e) {
			assertEquals(CompressionType.XZ, e.getCompressionType());
		}
	}

	@Test
	public void freeArcIsRefusedWithAResourceExceptionThatCallersFallBackOn() throws Exception {
		// The value is kept so it can be restored at the end, because os.arch is a JVM-wide
		// property and other tests would otherwise see i386.
		String arch = System.getProperty("os.arch");
		try {
			// The host architecture is expected to be refused with CAN_NOT_SWIPE_PROCESS.
			new FreeArcCompressor();
			fail("refused on " + arch);
		} catch (ResourceException e) {
			assertEquals(ErrorCode.CAN_NOT_SWIPE_PROCESS, e.getErrorCode());
			assertEquals(CompressionType.FREEARC, e.getCompressionType());
		}
		System.setProperty("os.arch", "i386"); // supported platform, but no arc program on the classpath
		try {
			new FreeArcCompressor();
			fail();
		} catch (ResourceException e) {
			assertEquals(ErrorCode.REQUIRED_FILES_ARE_MISSED, e.getErrorCode());
		} finally {
			System.setProperty("os.arch", arch);
		}
	}
}
