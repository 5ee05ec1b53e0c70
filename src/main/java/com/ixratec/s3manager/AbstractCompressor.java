/*
 * Base for the compressors that places archives in the zip-files directory from AppConfig and
 * deletes them from there. A subclass's compress calls resolveOutputPath, then findUniquePath,
 * then writes the archive and stores its path in lastOutputFile, which deleteLastOutput later
 * removes.
 */
package com.ixratec.s3manager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

abstract public class AbstractCompressor implements Compressor {

    abstract public String compress(String sourcePath, String destinationFile) throws CompressionException;
    abstract public String decompress(String sourceKey, String destPath) throws CompressionException;
    abstract public boolean isCompressed(String filePath) throws CompressionException;

    /**
     * Set by a subclass only after a successful compress; it stays null until then.
     */
    protected String lastOutputFile;

    /**
     * forceMkdir creates any missing parent directories and does nothing if the directory already
     * exists.
     */
    protected static void ensureDirectoryExists() throws IOException {
        String zipDirPath = AppConfig.getZipFilesDirectory();
        FileUtils.forceMkdir(new File(zipDirPath));
    }

    /**
     * Precondition: a compress call must have succeeded first, since lastOutputFile is still null
     * before that.
     */
    @Override
    public boolean deleteLastOutput(){
        return FileUtils.deleteQuietly(new File(lastOutputFile));
    }

    /**
     * With a null output name the input's base name is kept, so input "/data/scan.dcm" maps to
     * "<zip dir>/scan.dcm".
     */
    protected String resolveOutputPath(String inputFile, String outputFileName){
        if (outputFileName == null){
            String inputFileName = FilenameUtils.getName(inputFile);
            return FilenameUtils.concat(AppConfig.getZipFilesDirectory(), inputFileName);
        } else {
            return FilenameUtils.concat(AppConfig.getZipFilesDirectory(), outputFileName);
        }
    }

    // appends ".1", ".2", ... until a path that does not exist yet is found
    protected String findUniquePath(String outputFile){
        // original is reset on each pass, so suffixes replace each other rather than stack: if
        // "a.xz" and "a.xz.1" exist, the result is "a.xz.2".
        int i = 1;
        File oFile = new File(outputFile);
        String original = outputFile;
        while (oFile.exists()){
            original += "." + i;
            oFile = new File(original);
            i++;
            original = outputFile;
        }
        return oFile.getAbsolutePath();
    }

    /**
     * Deletes no more necessary archives from storage.
     * @param filename archive to delete
     * @return true if successful
     */
    @Override
    public boolean deleteFile(String filename) {
        // The name is resolved against the zip directory; File.delete returns false when nothing
        // was removed.
        String zipDirPath = AppConfig.getZipFilesDirectory();
        String filePath = FilenameUtils.concat(zipDirPath, filename);
        return new File(filePath).delete();
    }

}
