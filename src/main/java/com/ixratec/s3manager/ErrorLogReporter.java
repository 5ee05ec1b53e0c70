/*
 * Copies the application log to a timestamped file under the temp root, uploads that copy with
 * checksum metadata through S3Manager, deletes it, and then arranges an email that names the
 * uploaded bucket and key. Both public methods run the same copy, checksum, upload and delete
 * sequence and differ only in how the email goes out: uploadErrorLog always queues it and starts
 * the command processor, while sendErrorLog sends it directly through the REST API and queues it
 * only when that call fails or returns false.
 */
package com.ixratec.s3manager;

import com.ixratec.s3manager.rest.IxratecAPI;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorLogReporter {
  private static final Logger logger = LoggerFactory.getLogger(ErrorLogReporter.class);
  private static final String SUPPORT_EMAIL = "support@company.example";
  private static final String ERROR_LOG_SUBJECT = "Error log";

  /**
   * Upload current log file to {@code bucket} on Amazon and add command to
   * {@link CommandProcessor#queueEmail(String, String, String)} to send email about
   * uploaded log, then start processing of queued commands.
   *
   * @param s3Manager S3Manager to use to upload file
   * @param bucket    Bucket to upload error log
   */
  public static void uploadErrorLog(S3Manager s3Manager, String bucket) {
    // The timestamp is joined straight onto the log's base name with no separator, so the key
    // becomes timestamp followed by name; millisecond precision keeps repeated reports apart
    // unless two land in the same millisecond.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
    String logPrefix = format.format(new Date());
    String tmpFileName = logPrefix + FilenameUtils.getName(Main.logPath);
    String tmpFilePath = FilenameUtils.concat(AppConfig.getTempRoot(), tmpFileName);
    copyLog(tmpFilePath);
    // The checksum is taken from the copy, so the metadata matches the uploaded bytes even while
    // the live log keeps growing.
    Map<String, String> meta = ChecksumMetadata.checksumMetadata(new File(tmpFilePath));
    s3Manager.uploadContent(bucket, tmpFileName, tmpFilePath, meta, AppConfig.getCompressionMethod());
    // The copy is removed only after uploadContent returns; if the upload throws, the temporary
    // file stays on disk.
    FileUtils.deleteQuietly(new File(tmpFilePath));
    CommandProcessor.queueEmail(SUPPORT_EMAIL, ERROR_LOG_SUBJECT, String.format("Error log placed to %s/%s", bucket, tmpFileName));
    CommandProcessor.startProcessing();
  }

  /**
   * Does the same as uploadErrorLog but tries immediate delivery first and does not start the
   * command processor.
   */
  public static void sendErrorLog(S3Manager s3Manager, String bucket) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
    String logPrefix = format.format(new Date());
    String tmpFileName = logPrefix + FilenameUtils.getName(Main.logPath);
    String tmpFilePath = FilenameUtils.concat(AppConfig.getTempRoot(), tmpFileName);
    copyLog(tmpFilePath);
    Map<String, String> meta = ChecksumMetadata.checksumMetadata(new File(tmpFilePath));
    s3Manager.uploadContent(bucket, tmpFileName, tmpFilePath, meta, AppConfig.getCompressionMethod());
    FileUtils.deleteQuietly(new File(tmpFilePath));
    // Stays false when sendEmail throws, so both an exception and a false result fall through to
    // the queue below.
    boolean result = false;
    try {
      result = IxratecAPI.sendEmail(SUPPORT_EMAIL, ERROR_LOG_SUBJECT, String.format("Error log placed to %s/%s", bucket, tmpFileName));
    } catch (Exception e) {
      logger.warn("Error log can not be sended, add to queue", e);
    }
    if (!result) CommandProcessor.queueEmail(SUPPORT_EMAIL, ERROR_LOG_SUBJECT, String.format("Error log placed to %s/%s", bucket, tmpFileName));
  }

  /**
   * Wraps the IOException in a coded runtime exception, so a failed copy stops the caller before
   * any upload.
   */
  private static void copyLog(String tmpFilePath) {
    try {
      FileUtils.copyFile(new File(Main.logPath), new File(tmpFilePath));
    } catch (IOException e) {
      throw new CodedRuntimeException("Error log can not be copied", ErrorCode.IO_ERROR, e);
    }
  }

}
