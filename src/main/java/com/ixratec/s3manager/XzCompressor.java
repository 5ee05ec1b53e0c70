/*
 * Compresses one file to XZ with LZMA2 at a preset taken from the configured compression quality,
 * and decompresses archives from the zip-files directory to a given file. Output naming comes from
 * AbstractCompressor, and lastOutputFile is set only when compression succeeds.
 * openDecompressStream wraps any stream for decoding on the fly.
 */
package com.ixratec.s3manager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZInputStream;
import org.tukaani.xz.XZOutputStream;

public class XzCompressor extends AbstractCompressor {
    
    private static final Logger log = LoggerFactory.getLogger(XzCompressor.class);
    

    @Override
    public String compress(String inputFile, String outputFileName) throws CompressionException {
        
        outputFileName = resolveOutputPath(inputFile, outputFileName);
        outputFileName = findUniquePath(outputFileName);
        
        // The quality must parse as an integer, or NumberFormatException is thrown before any file
        // is opened. A value LZMA2Options rejects fails inside the try and becomes
        // CompressionException.
        int preset = Integer.parseInt(AppConfig.getCompressionQuality());
        log.debug("Compressing {} to {}", inputFile, outputFileName);
        InputStream in = null;
        OutputStream out = null;
        LZMA2Options options = null;
        XZOutputStream xzout = null;
        try {

            ensureDirectoryExists();
            in = new FileInputStream(inputFile);
            out = new FileOutputStream(outputFileName);
            options = new LZMA2Options();
            options.setPreset(preset);

            xzout = new XZOutputStream(out, options);
            byte[] buf = new byte[8192];
            int size;
            while ((size = in.read(buf)) != -1) {
                xzout.write(buf, 0, size);
            }
            // finish writes the XZ trailer while write errors are still caught below, instead of
            // leaving it to closeQuietly, which hides failures.
            xzout.finish();

        } catch (IOException e) {
            CompressionException ce = new CompressionException("Error on compressing");
            ce.setCompressionType(CompressionType.XZ);
            throw ce;
        } finally {
            IOUtils.closeQuietly(xzout);
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }

        // Recorded only on success, so deleteLastOutput removes this archive and not a partial
        // one.
        lastOutputFile = outputFileName;
        log.info("{} compressed to {}", inputFile, outputFileName);
        return outputFileName;
    }

    @Override
    public String decompress(String inputFileName, String outputFile) throws CompressionException {
        
        // Only the archive name is resolved against the zip directory; outputFile is used exactly
        // as given.
        String inputFile = FilenameUtils.concat(AppConfig.getZipFilesDirectory(), inputFileName);
        
        log.debug("Decompressing {} to {}", inputFile, outputFile);
        InputStream in = null;
        OutputStream out = null;
        XZInputStream xzin = null;
        try {
            in = new FileInputStream(inputFile);
            out = new FileOutputStream(outputFile);
            xzin = new XZInputStream(in);

            byte[] buf = new byte[8192];
            int size;
            while ((size = xzin.read(buf)) != -1) {
                out.write(buf, 0, size);
            }

        } catch (IOException e) {
            CompressionException ce = new CompressionException("Error on decompressing");
            ce.setCompressionType(CompressionType.XZ);
            throw ce;
        } finally {
            IOUtils.closeQuietly(xzin);
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        log.info("{} decompressed to {}", inputFile, outputFile);
        // The bare archive name passed in is returned, not the resolved input path.
        return inputFileName;
    }

    @Override
    public boolean isCompressed(String filePath) throws CompressionException {
        // Returns false for every path without reading the file.
        return false;
    }
    
    @Override
    public InputStream openDecompressStream(InputStream in) throws CompressionException {
        try {
            if(in == null)System.err.println("!!!XZNULL!!!");
            // XZInputStream reads and checks the stream header on construction, so input that is
            // not XZ fails here as CompressionException rather than on the first read.
            return new XZInputStream(in);
        } catch (IOException e) {
            throw new CompressionException("Can't decompress stream ", e);
        }
    }

}
