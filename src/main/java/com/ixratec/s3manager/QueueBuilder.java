/*
 * Reads a line-based queue file into a shared static list, turns each row into transfer sessions
 * for TransferRunner, and keeps the list in step with lines appended to the file while transfers
 * run. runQueue loads and parses the rows, starts the transfer and compression threads, then calls
 * syncQueue(true) every 500 ms. syncQueue appends new lines in memory, tags the first one with
 * NEW_ROW_MARKER and raises the updated flag, so the next parseQueue call handles only rows from
 * the marker on and then clears the flag. syncQueue(false) drops the first row from memory and
 * from the file, and a lock file from AppConfig guards each read-modify-write of the queue file.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.s3.transfer.TransferManager;
import com.ixratec.s3manager.TransferSession.TransferMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueBuilder implements Runnable {
    /**
     * Shared by all instances and by the static methods; it is set by the constructor, so
     * syncQueue needs a QueueBuilder to have been built first.
     */
    private static File queueFile;
    /**
     * In-memory copy of the queue rows, loaded by loadQueueRows; syncQueue appends to it and
     * removes from it, so it must be loaded before syncQueue runs.
     */
    private static volatile List<String> queueRows;
    /**
     * Raised by syncQueue when new rows were appended and cleared at the end of parseQueue; while
     * it is set, syncQueue(false) waits and syncQueue(true) returns at once.
     */
    public static boolean updated = false;
    private S3Manager s3Manager;
    /**
     * Appended to the first newly read row so parseQueue can find where unparsed rows begin;
     * parseQueue removes it again.
     */
    private static final String NEW_ROW_MARKER = "!#new#!";
    /**
     * When the queue file cannot be opened, syncQueue makes up to MAX_RETRIES + 1 read attempts,
     * 30 ms apart.
     */
    private static final int MAX_RETRIES = 10;
    private String bucket;

    public static synchronized boolean isUpdated() {
        return QueueBuilder.updated;
    }

    public static synchronized void setUpdated(boolean updated) {
        QueueBuilder.updated = updated;
    }

    public static synchronized List<String> getQueueRows() {
        return QueueBuilder.queueRows;
    }

    /**
     * Merges new lines from the queue file into queueRows and, when onlyCheck is false, also
     * removes the first row from both. The whole method holds the class monitor, so it is
     * serialised with isUpdated, setUpdated and getQueueRows.
     */
    public static synchronized void syncQueue(boolean onlyCheck) throws IOException {
        if (isUpdated() && onlyCheck) {
            return;
        }
        // Waits in 30 ms steps while another holder has the lock file or parsed rows are still
        // pending; wait releases the class monitor, which lets parseQueue call setUpdated(false)
        // and end the wait. A pure check returns instead of waiting for a pending parse.
        while (AppConfig.getQueueLockFile().exists() || isUpdated()) {
            if (isUpdated() && onlyCheck) {
                return;
            }
            try {
                QueueBuilder.class.wait(30);
            } catch (InterruptedException e) {
                throw new CodedRuntimeException("Error on waiting for removing dummy file", e);
            }
        }
        // The lock file marks the read-modify-write below as in progress; the finally block
        // deletes it even when reading or writing fails.
        AppConfig.getQueueLockFile().createNewFile();
        try {
            // With no rows in memory nothing is read or written, so lines added to the file after
            // the list has emptied are not picked up here.
            if (getQueueRows().size() > 0) {
                boolean localUpdated = false;
                List<String> qText = null;
                // The loop ends by break on a successful read or by rethrowing; with j counting
                // from 0, the rethrow comes on the eleventh failure, or at once if the file no
                // longer exists.
                for (int j = 0; ; j++) {
                    try {
                        qText = FileUtils.readLines(QueueBuilder.queueFile, AppConfig.getEncoding());
                        break;
                    } catch (FileNotFoundException e) {
                        logger.error("Error on accessing queue file, retries left {}", MAX_RETRIES - j, e);
                        if (j == MAX_RETRIES || !QueueBuilder.queueFile.exists()) {
                            throw e;
                        }
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e1) {
                            throw new CodedRuntimeException("Error on waiting file access", e1);
                        }
                    }
                }
                if (qText.size() > getQueueRows().size()) {
                    logger.debug("Found new rows");
                    getQueueRows().add(qText.get(getQueueRows().size()) + NEW_ROW_MARKER);
                    for (int i = getQueueRows().size(); i < qText.size(); i++) {
                        getQueueRows().add(qText.get(i));
                    }
                    logger.debug("after updating {}", QueueBuilder.getQueueRows());
                    localUpdated = true;
                }
                // Removing index 0 from both lists keeps their positions aligned for the next
                // comparison.
                if (!onlyCheck) {
                    getQueueRows().remove(0);
                    qText.remove(0);
                }
                // The flag is raised after the new rows are in the list, so a reader that sees it
                // set finds the marker row already present.
                if (localUpdated) {
                    setUpdated(true);
                }
                if (!onlyCheck) {
                    logger.debug("Removing first line from {}", QueueBuilder.queueFile.getAbsolutePath());
                    // Rewrites the file from the lines just read, without the first one, joined
                    // with '\n'.
                    FileUtils.writeLines(QueueBuilder.queueFile, AppConfig.getEncoding(), qText, "\n");
                }
            }
        } finally {
            FileUtils.deleteQuietly(AppConfig.getQueueLockFile());
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(QueueBuilder.class);

    /**
     * Sets the shared static queueFile from the configured path, so creating another builder
     * repoints the static methods too.
     */
    public QueueBuilder(S3Manager s3Manager, String bucket) {
        super();
        queueFile = new File(AppConfig.getQueuePath());
        this.s3Manager = s3Manager;
        this.bucket = bucket;
    }

    /**
     * Replaces the shared list with the file's current lines.
     */
    private void loadQueueRows() throws FileNotFoundException, IOException {
        queueRows = FileUtils.readLines(queueFile, AppConfig.getEncoding());
    }

    /**
     * Drops the one-letter row type; an empty string would throw StringIndexOutOfBoundsException,
     * but parseQueue skips empty rows before this point.
     */
    private String stripPrefix(String string) {
        return string.substring(1);
    }

    /**
     * StringUtils.split treats adjacent delimiters as one and drops empty tokens, so the delimiter
     * after the type letter yields no empty first field, and an empty field shifts the later
     * fields left.
     */
    private String[] splitFields(String string, String delimiter) {
        string = stripPrefix(string);
        return StringUtils.split(string, delimiter);
    }

    /**
     * Handles one row. The 't', 'p', 'S' and 's' types build their own session and hand it to
     * TransferRunner at once; all other types add a TransferObject to the session being built,
     * which parseQueue hands over on the next '-' row.
     */
    private void addRow(TransferSession session, String line, TransferMode mode) {
        // Only upload rows leave the session uncompressed, so QueueCompressor processes them;
        // download and delete sessions are marked compressed and are passed over by it.
        boolean compressed = mode != TransferMode.UPLOAD && mode != TransferMode.NOT_COMPRESSED_UPLOAD;
        if (mode == TransferMode.UPLOAD_PERSONAL_DATA) {
            // Fields after the type letter are data path, comma-separated receivers, patient and
            // an optional bucket; e.g. 't|/d/a|r1,r2|p7' gives path '/d/a', receivers [r1, r2] and
            // patient 'p7' with the default bucket.
            String[] commandArray = splitFields(line, "|");
            if (commandArray.length < 3) {
                throw new CodedRuntimeException("Wrong personal data upload row format", ErrorCode.WRONG_QUEUE_FORMAT);
            }
            String personalDataBucket = (commandArray.length > 3) ? commandArray[3] : this.bucket;
            String dataPath = commandArray[0];
            String patient = commandArray[2];
            List<String> recievers = Arrays.asList(StringUtils.split(commandArray[1], ','));
            UploadTransfer pdu = new UploadTransfer(recievers, patient, dataPath);
            pdu.setBucket(personalDataBucket);
            pdu.setCompressed(true);
            pdu.setMode(mode);
            TransferRunner.addSession(pdu);
            return;
        } else if (mode == TransferMode.PREFIX_DOWNLOAD) {
            // The first field is a full path whose folder becomes the download target and whose
            // name becomes the first prefix; e.g. 'p|/out/ab|cd' gives folder '/out/' and the
            // array [ab, cd]. A third field, when present, selects the bucket and also stays in
            // the array passed to DownloadTransfer.
            String[] commandArray = splitFields(line, "|");
            if (commandArray.length < 2) {
                throw new CodedRuntimeException("Wrong prefix download row format", ErrorCode.WRONG_QUEUE_FORMAT);
            }
            String prefixBucket = (commandArray.length > 2) ? commandArray[2] : this.bucket;
            String fullPath = commandArray[0];
            String folderPath = FilenameUtils.getFullPath(fullPath);
            commandArray[0] = FilenameUtils.getName(fullPath);
            File folder = new File(folderPath);
            DownloadTransfer prefixSession = new DownloadTransfer(folder, prefixBucket, commandArray);
            prefixSession.setMode(TransferMode.PREFIX_DOWNLOAD);
            prefixSession.setCompressed(true);
            // The progress counter is raised when the session is queued, as it is for a '-' row in
            // parseQueue.
            ProgressMonitor.getInstance().incrementCompletedFiles();
            TransferRunner.addSession(prefixSession);
            logger.debug("Added prefix download: {}", line);
            // The array is passed as the varargs, so its first two elements fill the two
            // placeholders.
            logger.debug("First prefix: {}, second prefix: {}", commandArray);
            return;
        } else if (mode == TransferMode.DELETE_SHARING) {
            // Fields are the sharing doctor, the receiver and the session id; no bucket is set on
            // this session.
            String[] commandArray = splitFields(line, "|");
            if (commandArray.length < 3) {
                throw new CodedRuntimeException("Wrong delete sharing row format", ErrorCode.WRONG_QUEUE_FORMAT);
            }
            DeleteSharingSession delShare = new DeleteSharingSession();
            delShare.setDoctorId(commandArray[0]);
            delShare.setReceiverDoctorId(commandArray[1]);
            delShare.setSessionId(commandArray[2]);
            delShare.setCompressed(true);
            delShare.setMode(mode);
            TransferRunner.addSession(delShare);
            return;
        } else if (mode == TransferMode.SHARE_SESSION) {
            // Same three fields as a delete-sharing row, plus an optional comment in the fourth.
            String[] commandArray = splitFields(line, "|");
            if (commandArray.length < 3) {
                throw new CodedRuntimeException("Wrong share row format", ErrorCode.WRONG_QUEUE_FORMAT);
            }
            ShareSession share = new ShareSession();
            share.setDoctorId(commandArray[0]);
            share.setReceiverDoctorId(commandArray[1]);
            share.setSessionId(commandArray[2]);
            if (commandArray.length > 3) {
                share.setComment(commandArray[3]);
            }
            share.setCompressed(true);
            share.setMode(mode);
            TransferRunner.addSession(share);
            return;
        }
        // Plain rows carry only a file path after the type letter; the object name is its last
        // path segment.
        String path = stripPrefix(line);
        // Mode and compression flag come from the first object added to a session; later rows of
        // another type in the same session keep that mode.
        if (session.getMode() == TransferMode.NONE) {
            session.setMode(mode);
            session.setCompressed(compressed);
        }
        TransferObject trObject = new TransferObject();
        trObject.setFile(new File(path));
        trObject.setObjectName(FilenameUtils.getName(path));
        trObject.setBucket(bucket);
        // Not-compressed uploads tag the object with NONE, which QueueCompressor passes to
        // selectCompressor, so the file is hashed but not compressed.
        if (mode == TransferMode.NOT_COMPRESSED_UPLOAD) {
            trObject.setCompressionType(CompressionType.NONE);
        }
        session.addObject(trObject);
    }

    /**
     * Turns rows into sessions. On the first pass the flag is clear and every row is handled;
     * after syncQueue has appended rows, rows before the marker were already handled and are
     * skipped, and the marker is removed from the stored row so it is not matched again.
     */
    private void parseQueue() {
        logger.debug("Start parsing");
        TransferSession session = new TransferSession();
        boolean markerFlag = false;
        for (int i = 0; i < getQueueRows().size(); i++) {
            String line = getQueueRows().get(i);
            if (!markerFlag && isUpdated() && StringUtils.contains(line, NEW_ROW_MARKER)) {
                markerFlag = true;
                line = StringUtils.remove(line, NEW_ROW_MARKER);
                getQueueRows().set(i, line);
            }
            if (!markerFlag && isUpdated()) {
                logger.debug("Line {} skipped", line);
                continue;
            }
            char ch;
            // An empty row has no type letter and is skipped instead of failing.
            try {
                ch = line.charAt(0);
            } catch (StringIndexOutOfBoundsException e) {
                logger.debug("Wrong row {}, skipping", line);
                continue;
            }
            logger.debug("Processing line: {}", line);
            switch (ch) {
            case 's':
                addRow(session, line, TransferMode.SHARE_SESSION);
                logger.debug("Added share, line: {}", line);
                break;
            case 'S':
                addRow(session, line, TransferMode.DELETE_SHARING);
                logger.debug("Added delete share, line: {}", line);
                break;
            case 't':
                addRow(session, line, TransferMode.UPLOAD_PERSONAL_DATA);
                logger.debug("Added upload personal data, line: {}", line);
                break;
            case 'p':
                addRow(session, line, TransferMode.PREFIX_DOWNLOAD);
                logger.debug("Added prefix download, line: {}", line);
                break;
            case 'u':
                addRow(session, line, TransferMode.UPLOAD);
                logger.debug("Added upload, line: {}", line);
                break;
            case 'U':
                addRow(session, line, TransferMode.NOT_COMPRESSED_UPLOAD);
                logger.debug("Added upload without compression, line: {}", line);
                break;
            case 'd':
                addRow(session, line, TransferMode.DOWNLOAD);
                logger.debug("Added download, line: {}", line);
                break;
            case 'r':
                addRow(session, line, TransferMode.DELETE);
                logger.debug("Added delete, line: {}", line);
                break;
            case '-':
                logger.debug("Added end of session, line: {}", line);
                // An end row carries two tab-separated fields, the database path and the list row;
                // e.g. '-a.db\tlist' gives 'a.db' and 'list'.
                String[] listArray = splitFields(line, "\t");
                if (listArray.length < 2) {
                    throw new CodedRuntimeException("Wrong queue format", ErrorCode.WRONG_QUEUE_FORMAT);
                }
                session.setDbPath(listArray[0]);
                session.setListRow(listArray[1]);
                session.setBucket(this.bucket);
                TransferRunner.addSession(session);
                ProgressMonitor.getInstance().incrementCompletedFiles();
                logger.info("Session file size: {}", session.getSize());
                // A fresh session starts collecting the plain rows that follow.
                session = new TransferSession();
                break;
            // Any other type letter stops parsing with an exception, before the updated flag is
            // cleared.
            default:
                throw new CodedRuntimeException("Wrong queue format: " + line, ErrorCode.WRONG_QUEUE_FORMAT);
            }
        }
        // Clearing the flag releases syncQueue callers waiting on pending rows and lets the next
        // poll merge new lines.
        setUpdated(false);
    }

    private void runQueue() throws IOException {
        // The initial rows are parsed, and their sessions queued, before either worker thread
        // starts.
        loadQueueRows();
        parseQueue();
        Thread qCompressorThread = new Thread(new QueueCompressor(s3Manager));
        Thread transferThread = new Thread(new TransferRunner(s3Manager));
        logger.debug("Transfer manager starting...");
        transferThread.setName(TransferManager.class.getName());
        transferThread.start();
        logger.debug("Queue compressor starting...");
        qCompressorThread.setName(QueueCompressor.class.getName());
        // As a daemon the compressor thread does not keep the JVM alive; the transfer thread does.
        qCompressorThread.setDaemon(true);
        qCompressorThread.start();
        // Polls until every row has been removed from the list or the transfer thread has ended;
        // after each sleep syncQueue(true) merges new file lines, and the next pass parses them.
        while (getQueueRows().size() > 0 && transferThread.isAlive()) {
            if (isUpdated()) {
                parseQueue();
            }
            try {
                Thread.sleep(500);
                syncQueue(true);
            } catch (InterruptedException e) {
                throw new CodedRuntimeException("Error on waiting update", ErrorCode.INTERNAL_ERROR, e);
            }
        }
    }

    /**
     * Checked I/O failures are rethrown with an error code; FileNotFoundException is caught first
     * because it is also an IOException.
     */
    @Override
    public void run() {
        logger.debug("Queue builder starting...");
        try {
            runQueue();
        } catch (FileNotFoundException e) {
            throw new CodedRuntimeException("Can't find queue file", ErrorCode.CANT_FIND_QUEUE_FILE, e);
        } catch (IOException e) {
            throw new CodedRuntimeException("Error on queue building", ErrorCode.IO_ERROR, e);
        }
        logger.debug("Queue builder down");
    }

}
