/*
 * Compresses and extracts files with java.util.zip. compress deflates one file into a single entry
 * at a path from the superclass helpers and records it in lastOutputFile; decompress extracts only
 * the first entry of an archive in AppConfig.getZipFilesDirectory(). compressFiles and
 * decompressFiles handle multi-entry archives, and every extracted path goes through
 * resolveEntryFile so it stays inside the destination folder. Failures surface as
 * CompressionException tagged with CompressionType.ZIP.
 */
package com.ixratec.s3manager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipCompressor extends AbstractCompressor {
	/**
	 * Size both of the buffered streams and of each read chunk.
	 */
	private static final int BUFFER_SIZE = 2048;
	private static final String ARCHIVE_COMMENT = "Pucked by Java S3Manager";
	private static final Logger LOG = LoggerFactory.getLogger(ZipCompressor.class);

	/**
	 * CRC32 over the whole file content, returned as its numeric value.
	 */
	protected long checksum(String fileName) throws IOException {
		return FileUtils.checksum(new File(fileName), new CRC32()).getValue();
	}

	@Override
	public String compress(String inputFile, String outputFileName) throws CompressionException {
		String outputFile = resolveOutputPath(inputFile, outputFileName);
		LOG.debug("Started compressing, input file \"{}\", output file: \"{}\"", inputFile, outputFile);
		BufferedInputStream bufIn = null;
		FileOutputStream fout = null;
		FileInputStream fin = null;
		ZipOutputStream zipOut = null;
		outputFile = findUniquePath(outputFile);
		File oFile = new File(outputFile);
		try {
			ensureDirectoryExists();
			fout = new FileOutputStream(oFile);
			File file = new File(inputFile);
			fin = new FileInputStream(file);
			bufIn = new BufferedInputStream(fin, BUFFER_SIZE);
			zipOut = new ZipOutputStream(fout);
			zipOut.setMethod(ZipOutputStream.DEFLATED);
			zipOut.setLevel(Deflater.DEFAULT_COMPRESSION);
			ZipEntry zipEntry = new ZipEntry(file.getName());
			zipEntry.setComment(ARCHIVE_COMMENT);
			zipOut.putNextEntry(zipEntry);
			int count = 0;
			byte data[] = new byte[BUFFER_SIZE];
			while ((count = bufIn.read(data, 0, BUFFER_SIZE)) != -1) {
				zipOut.write(data, 0, count);
			}
			zipOut.closeEntry();
		} catch (Exception e) {
			CompressionException ex = new CompressionException("Can't compress file", e);
			ex.setCompressionType(CompressionType.ZIP);
			throw ex;
		} finally {
			// zipOut is closed first so the archive's central directory is written before the
			// underlying file stream is closed.
			IOUtils.closeQuietly(zipOut);
			IOUtils.closeQuietly(bufIn);
			IOUtils.closeQuietly(fout);
			IOUtils.closeQuietly(fin);
		}
		lastOutputFile = outputFile;
		LOG.info("\"{}\" compressed to \"{}\"", inputFile, outputFile);
		return outputFile;
	}

	@Override
	public String decompress(String inputFileName, String outputFile) throws CompressionException {
		// inputFileName is resolved inside the zip directory, while outputFile is used as given.
		// Only the first entry is extracted and later ones are ignored. An empty archive raises
		// ContextException. The value returned is the resolved input path.
		String inputFile = FilenameUtils.concat(AppConfig.getZipFilesDirectory(), inputFileName);
		LOG.debug("Started decompressing, input file \"{}\", output file: \"{}\"", inputFile, outputFile);
		BufferedOutputStream bufOut = null;
		FileInputStream fin = null;
		CheckedInputStream chIn = null;
		ZipInputStream zipIn = null;
		FileOutputStream fout = null;
		try {
			fin = new FileInputStream(inputFile);
			// The Adler32 checksum is computed over the raw archive bytes as they are read.
			chIn = new CheckedInputStream(fin, new Adler32());
			zipIn = new ZipInputStream(new BufferedInputStream(chIn));
			ZipEntry entry;
			if ((entry = zipIn.getNextEntry()) != null) {
				int count;
				byte data[] = new byte[BUFFER_SIZE];
				fout = new FileOutputStream(outputFile);
				bufOut = new BufferedOutputStream(fout, BUFFER_SIZE);
				while ((count = zipIn.read(data, 0, BUFFER_SIZE)) > 0) {
					bufOut.write(data, 0, count);
				}
				bufOut.flush();
			} else {
				throw new ContextException("No files in archive");
			}
		} catch (IOException e) {
			CompressionException ex = new CompressionException("Can't decompress file", e);
			ex.setCompressionType(CompressionType.ZIP);
			throw ex;
		} finally {
			IOUtils.closeQuietly(zipIn);
			IOUtils.closeQuietly(bufOut);
			IOUtils.closeQuietly(chIn);
			IOUtils.closeQuietly(fout);
			IOUtils.closeQuietly(fin);
		}
		LOG.info("\"{}\" decompressed to \"{}\"", inputFile, outputFile);
		return inputFile;
	}

	@Override
	public boolean isCompressed(String filePath) throws CompressionException {
		
		return false;
	}

	/**
	 * Compresses the given files into a single zip archive.
	 * @param listOfFiles paths of the files to compress
	 * @param outputFile path of the archive to create
	 * @throws CompressionException
	 */
	public void compressFiles(List<String> listOfFiles, String outputFile) throws CompressionException {
		// Each file becomes one entry named by its file name only. Two inputs with the same name
		// make the second putNextEntry throw ZipException for a duplicate entry, which is wrapped.
		// An empty list yields an archive with no entries. Per-file streams close in the inner
		// finally, so only the zip streams remain for the outer one.
		LOG.info("Start compressing files {} to {}", listOfFiles, outputFile);
		BufferedInputStream bufIn = null;
		FileOutputStream fout = null;
		FileInputStream fin = null;
		ZipOutputStream zipOut = null;
		try {
			fout = new FileOutputStream(outputFile);
			zipOut = new ZipOutputStream(fout);
			zipOut.setMethod(ZipOutputStream.DEFLATED);
			zipOut.setLevel(Deflater.DEFAULT_COMPRESSION);

			for (String inFile : listOfFiles) {
				try {
					fin = new FileInputStream(inFile);
					bufIn = new BufferedInputStream(fin, BUFFER_SIZE);
					ZipEntry zipEntry = new ZipEntry(FilenameUtils.getName(inFile));
					zipOut.putNextEntry(zipEntry);
					int count = 0;
					byte data[] = new byte[BUFFER_SIZE];
					while ((count = bufIn.read(data, 0, BUFFER_SIZE)) != -1) {
						zipOut.write(data, 0, count);
					}
					zipOut.closeEntry();
				} finally {
					IOUtils.closeQuietly(bufIn);
					IOUtils.closeQuietly(fin);
				}
			}
		} catch (Exception e) {
			CompressionException ex = new CompressionException("Can't compress files", e);
			ex.setCompressionType(CompressionType.ZIP);
			throw ex;
		} finally {
			IOUtils.closeQuietly(zipOut);
			IOUtils.closeQuietly(fout);
		}
		LOG.info("Files compressed to {}", outputFile);
	}

	/**
	 * Each entry's path is checked by resolveEntryFile. Parent folders of file entries are
	 * created, so files extract even without preceding directory entries. Existing files are
	 * overwritten, and each entry's output streams close before the next entry is read.
	 */
	public void decompressFiles(String compressedFile, String destinationFolder) throws CompressionException {
		LOG.info("Start decompressing {} to directory {}", compressedFile, destinationFolder);
		BufferedOutputStream bufOut = null;
		FileInputStream fin = null;
		CheckedInputStream chIn = null;
		ZipInputStream zipIn = null;
		FileOutputStream fout = null;
		try {
			fin = new FileInputStream(compressedFile);
			chIn = new CheckedInputStream(fin, new Adler32());
			zipIn = new ZipInputStream(new BufferedInputStream(chIn));
			ZipEntry entry;
			while ((entry = zipIn.getNextEntry()) != null) {
				try {
					int count;
					byte data[] = new byte[BUFFER_SIZE];
					if (entry.isDirectory()) {
						File dir = resolveEntryFile(destinationFolder, entry.getName());
						if (!dir.exists())
							dir.mkdirs();
					} else {
						File file = resolveEntryFile(destinationFolder, entry.getName());
						file.getParentFile().mkdirs();
						fout = new FileOutputStream(file);
						bufOut = new BufferedOutputStream(fout, BUFFER_SIZE);
						while ((count = zipIn.read(data, 0, BUFFER_SIZE)) > 0) {
							bufOut.write(data, 0, count);
						}
						bufOut.flush();	
					}
				} finally {
					IOUtils.closeQuietly(bufOut);
					IOUtils.closeQuietly(fout);
				}
			}
		} catch (IOException e) {
			CompressionException ex = new CompressionException("Can't decompress files", e);
			ex.setCompressionType(CompressionType.ZIP);
			throw ex;
		} finally {
			IOUtils.closeQuietly(zipIn);
			IOUtils.closeQuietly(chIn);
			IOUtils.closeQuietly(fin);
		}
		LOG.info("Decompressed {} to directory {}", compressedFile, destinationFolder);
	}

	/**
	 * FilenameUtils.concat returns null when normalisation fails, for example ".." above the root.
	 * Canonical paths then resolve ".." and symlinks. The target must equal the base or start with
	 * base plus separator, so "/data/out" does not accept "/data/outside". Example: destination
	 * /data/out with entry ../x resolves to /data/x and is rejected.
	 */
	private static File resolveEntryFile(String destinationFolder, String entryName) throws IOException {
		String path = FilenameUtils.concat(destinationFolder, entryName);
		if (path == null) {
			throw new IOException("Entry is outside of the target directory: " + entryName);
		}
		String basePath = new File(destinationFolder).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
			throw new IOException("Entry is outside of the target directory: " + entryName);
		}
		return new File(path);
	}

	@Override
	public InputStream openDecompressStream(InputStream in) throws CompressionException {
		// Streaming decompression is not supported; every call throws.
		throw new UnsupportedOperationException("Such operation not supported by ZIPCompressor");
	}

}
