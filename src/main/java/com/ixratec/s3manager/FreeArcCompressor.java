package com.ixratec.s3manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Упаковщик файлов. Использует утилиту FreeARC, вызывает ее в зависимости от
 * выбранной платформы.
 * <br><br>
 *
 * <em>
 * <b>Этот класс содержит упаковщик файлов FreeArc</b>
 *<br><br>
 * Поддерживаемые платформы: всё что может работать с FreeArc.
 * <br>На данный момент для Linux/i386 и Windows
 *
 */
public class FreeArcCompressor extends AbstractCompressor {

    private static final Logger log = LoggerFactory.getLogger(FreeArcCompressor.class);

    private static final String WINDOWS_ARCHIVER = "arc.exe";
    private static final String LINUX_ARCHIVER = "arc";
    private static final String CREATE_COMMAND = "create";
    private static final String EXTRACT_COMMAND = "e";
    private static final String DEST_PATH_SWITCH = "-dp";
    private static final String OVERWRITE_SWITCH = "-y";
    private static final String LINUX_OS = "linux";
    private static final String WINDOWS_OS = "windows";
    private static final String I386_ARCH = "i386";

    /**
     * Поддерживаемые платформы
     */
    private enum Platform {
        LINUX_386,
        WINDOWS_386,
        LINUX_64,
        WINDOWS_64,
        UNSUPPORTED
    }

    private String archiverPath;

    private String osName;
    private String osArch;

    /**
     * Опеределяет платформу на которой запущен джавовский процесс, исходя из
     * названия операционной системы и архитектуры процессора.
     * <br><br>
     * Системные переменные:
     *
     * os.name - операционная система, os.arch - архитектура процессора
     * <br><br>
     * На данный момент поддержкается Linux и Windows
     *
     * @return Тип платформы
     *
     * @see Platform
     *
     */
    private Platform detectPlatform() {
        // Also stores os.name and os.arch in fields, so the exception built in resolveArchiverPath
        // can report them.
        osName = System.getProperty("os.name");
        osArch = System.getProperty("os.arch");
        if (LINUX_OS.equalsIgnoreCase(osName) && I386_ARCH.equalsIgnoreCase(osArch)) {
            return Platform.LINUX_386;
        }

        if (WINDOWS_OS.equalsIgnoreCase(osName) && I386_ARCH.equalsIgnoreCase(osArch)) {
            return Platform.WINDOWS_386;
        }

        if (StringUtils.containsIgnoreCase(osName, WINDOWS_OS) && I386_ARCH.equalsIgnoreCase(osArch)) {
            return Platform.WINDOWS_386;
        }

        // Any os.name containing "windows" maps to WINDOWS_386 whatever os.arch is, e.g. "Windows
        // 10" with "amd64". Linux is accepted only as the exact pair "linux" and "i386"; anything
        // else is UNSUPPORTED.
        if (StringUtils.containsIgnoreCase(osName, WINDOWS_OS)) {
            return Platform.WINDOWS_386;
        }

        return Platform.UNSUPPORTED;
    }

    /**
     * По платформе данной машины определяет путь к файлу архиватора.
     *
     * @throws ResourceException
     */
    private void resolveArchiverPath() throws ResourceException {
        Platform type = detectPlatform();

        // Only the two i386 platforms get an archiver name; every other value, including
        // UNSUPPORTED, ends in the default branch.
        switch (type) {
            case LINUX_386: {
                archiverPath = LINUX_ARCHIVER;
                break;
            }
            case WINDOWS_386: {
                archiverPath = WINDOWS_ARCHIVER;
                break;
            }
            default: {
                ResourceException ex = new ResourceException(osName + " " + osArch);
                ex.setCompressionType(CompressionType.FREEARC);
                ex.setErrorCode(ErrorCode.CAN_NOT_SWIPE_PROCESS);
                throw ex;
            }

        }

        // The archiver is looked up on the system class path. The URL path is percent-encoded (a
        // space becomes "%20"), so it is decoded before it is used as a file path.
        URL pathUrl = ClassLoader.getSystemResource(archiverPath);
        String path = null;
        if (pathUrl != null) {
            path = ClassLoader.getSystemResource(archiverPath).getPath();
            try {
                path = URLDecoder.decode(path, "utf8");
            } catch (UnsupportedEncodingException e) {
                throw new CodedRuntimeException("Error encoding path", e);
            }
            archiverPath = path;
        } else {
            throw new ResourceException("Can't find archiver " + archiverPath, ErrorCode.REQUIRED_FILES_ARE_MISSED);
        }
        return;
    }

    /**
     * Определяет путь к архиватору для текущей платформы.
     */
    public FreeArcCompressor() throws ResourceException {
        // A failure here aborts construction, so no instance exists without a resolved archiver
        // path.
        resolveArchiverPath();
    }

    /**
     * Упаковывает файл или директорию inputFile
     *
     * @param inputFile
     * @param outputFileName - имя файла, в который будет упакован архив
     * @throws ProcessException
     *
     */
    @Override
    public String compress(String inputFile, String outputFileName) throws ProcessException, CompressionException {

        // The final output path is settled first, so the archiver writes to the same path that the
        // existence check later looks at.
        outputFileName = resolveOutputPath(inputFile, outputFileName);
        outputFileName = findUniquePath(outputFileName);

        log.debug("Started compressing {} to {}", inputFile, outputFileName);

        // Built from the configured quality, e.g. quality 5 gives "-m5".
        String method = "-m" + AppConfig.getCompressionQuality();

        // Each array element goes to the archiver as one argument without a shell, so spaces in
        // paths need no quoting.
        String[] command = {archiverPath, CREATE_COMMAND, method, outputFileName, inputFile};

        // The joined string is used only for the log line and starts with a space.
        StringBuilder builder = new StringBuilder();
        for (String com : command) {
            builder.append(" ").append(com);
        }
        log.debug("Lunched command: {}", builder.toString());
        try {
            ensureDirectoryExists();
            // Any failure, including a non-zero exit reported by waitForArchiver, becomes a
            // CompressionException with CAN_NOT_SWIPE_PROCESS.
            waitForArchiver(new ProcessBuilder(command).redirectErrorStream(true).start());
        } catch (Exception e) {
            CompressionException ex = new CompressionException("Error on compression", e);
            ex.setCompressionType(CompressionType.FREEARC);
            ex.setErrorCode(ErrorCode.CAN_NOT_SWIPE_PROCESS);
            throw ex;
        }

        checkFileExists(outputFileName); // проверяем, что файл с архивом появился
        
        // Set only after the archive has been found on disk.
        lastOutputFile = outputFileName;

        log.info("File {} compressed to {}", inputFile, outputFileName);
        return outputFileName;
    }

    /**
     * Распаковывает указанный архив
     *
     * @param inputFileName - имя файла архива
     * @param outputFile - путь, по которому определяется папка для распаковки
     * @throws ProcessException
     *
     */
    @Override
    public String decompress(final String inputFileName, String outputFile) throws ProcessException, CompressionException {
        // The archive name is resolved against the zip files directory, e.g. "a.arc" in
        // "/data/zip" becomes "/data/zip/a.arc".
        String inputFile = FilenameUtils.concat(AppConfig.getZipFilesDirectory(), inputFileName);
        log.debug("Starting decompressing {}", inputFile);
        // Only the folder part of outputFile is used, e.g. "/tmp/out/a.txt" gives "/tmp/out/" and
        // the switch "-dp/tmp/out/". A bare file name gives an empty folder, and the archiver then
        // extracts into the working directory of this process.
        String dest = FilenameUtils.getFullPath(outputFile);
        String[] command;
        // "-y" is always passed. When a folder is given, "-dp" is joined to it with no space
        // between.
        if (StringUtils.isBlank(dest)) {
            command = new String[]{archiverPath, EXTRACT_COMMAND, OVERWRITE_SWITCH, inputFile};
        } else {
            // если указана дополнительная папка распактвки
            dest = DEST_PATH_SWITCH + dest;
            command = new String[]{archiverPath, EXTRACT_COMMAND, OVERWRITE_SWITCH, inputFile, dest};
        }

        StringBuilder builder = new StringBuilder();
        for(String com : command){
            builder.append(" ").append(com);
        }
        log.debug("Lunched command: {}", builder.toString());

        try {
            waitForArchiver(new ProcessBuilder(command).redirectErrorStream(true).start());
        } catch (Exception e) {
            CompressionException ex = new CompressionException("Error on decompression", e);
            ex.setCompressionType(CompressionType.FREEARC);
            ex.setErrorCode(ErrorCode.CAN_NOT_SWIPE_PROCESS);
            throw ex;
        }

        checkFileExists(inputFile); // проверяем, что файл архива существует
        log.info("File {} decompressed to {}", inputFile, outputFile);
        // Returns the archive path, not the extraction folder.
        return inputFile;
    }

    /**
     * Drains the archiver's output (so that it never blocks on a full pipe), closes its streams and waits for it;
     * a non-zero exit code is an error.
     */
    private static void waitForArchiver(Process arcProcess) throws IOException, InterruptedException {
        // Closing stdin first gives the archiver end of input if it reads from it. Because stderr
        // is merged into stdout, draining one stream keeps both pipes from filling.
        IOUtils.closeQuietly(arcProcess.getOutputStream());
        try {
            IOUtils.copy(arcProcess.getInputStream(), NullOutputStream.NULL_OUTPUT_STREAM);
        } finally {
            IOUtils.closeQuietly(arcProcess.getInputStream());
        }
        if (arcProcess.waitFor() != 0) {
            // exitValue is valid here because waitFor has already returned.
            throw new IOException("Archiver exited with code " + arcProcess.exitValue());
        }
    }

    @Override
    public boolean isCompressed(String filePath) throws CompressionException {
        // Always false for this compressor, whatever the file holds.
        return false;
    }

    /**
     * Throws ProcessException for a null path or one that does not exist; returns normally for an
     * existing file or directory.
     */
    private void checkFileExists(String filePath) throws ProcessException {
        if (filePath == null) {
            ProcessException ex = new ProcessException("Searched file null");
            ex.setCompressionType(CompressionType.FREEARC);
            throw ex;
        }
        if (!new File(filePath).exists()) {
            ProcessException ex = new ProcessException("File " + filePath + " not created");
            ex.setCompressionType(CompressionType.FREEARC);
            throw ex;
        }

    }

    @Override
    public InputStream openDecompressStream(InputStream in) throws CompressionException {
        // Only file-based decompress is available; stream decompression is refused with an
        // unchecked exception.
        throw new UnsupportedOperationException("Such operation not supported by FreeArcCompressor");
    }

}
