package com.ixratec.s3manager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.ixratec.s3manager.TransferSession.TransferMode;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works through a process-wide queue of sessions one at a time on the thread that calls run().
 * Queue methods lock TransferRunner.class, and session-tracking methods lock this runner.
 */
public class TransferRunner implements Runnable {
	/**
	 * Shared by every runner. It is touched only inside static synchronized methods or a block on
	 * TransferRunner.class.
	 */
	private static LinkedList<TransferSession> sessionQueue = new LinkedList<TransferSession>();
	private static final long WAIT_TIMEOUT_MS = 30000;
	private TransferSession currentSession = null;
	private S3Manager s3Manager;
	private static final int MAX_WAIT_CYCLES = 10;
	private S3Storage finisher;
	private AccountDao accountDao;

	/**
	 * Returns null instead of throwing when the index is past the end of the queue.
	 */
	public static synchronized TransferSession getSession(int index) {
		TransferSession session = null;
		if (index < sessionQueue.size()) {
			session = sessionQueue.get(index);
		}
		return session;
	}

	public AccountDao getAccountDao() {
        if (accountDao == null) {
            accountDao = AppConfig.getStorageFactory().getAccountDao();
        }
        return accountDao;
    }
    private static final Logger logger = LoggerFactory
            .getLogger(TransferRunner.class);

	public TransferRunner(S3Manager s3Manager) {
		this.s3Manager = s3Manager;
	}

	public static synchronized void addSession(TransferSession session) {
		sessionQueue.add(session);
	}
	/**
	 * LinkedList.getLast throws NoSuchElementException when the queue is empty.
	 */
	public static synchronized TransferSession getLastSession() {
		return sessionQueue.getLast();
	}

	private static synchronized TransferSession pollSession() {
		return sessionQueue.poll();
	}

	private S3Storage getFinisher() {
		if (finisher == null) {
			finisher = new DoctorDataSync();
		}
		return finisher;
	}

	private void setCurrentSession(TransferSession session) {
		this.currentSession = session;
	}

	/**
	 * The first call takes the head off the queue. From then on the session lives only in
	 * currentSession until processNextSession clears it.
	 */
	private synchronized TransferSession getCurrentSession() {
		if (currentSession == null) {
			currentSession = pollSession();
		}
		return currentSession;
	}

	/**
	 * Looks at the next session without removing it. While nothing is current, the head stays
	 * queued, which is the case while uploadSession waits for compression.
	 */
	private synchronized TransferSession peekCurrentSession() {
		if (currentSession == null) {
			synchronized (TransferRunner.class) {
				return sessionQueue.peekFirst();
			}
		}
		return currentSession;
	}

	/**
	 * Gives up after the eleventh wait that still finds the session uncompressed. That is about 11
	 * × 30 s = 330 s if nobody notifies the session.
	 */
	private void uploadSession() throws IOException {
		int waitCycles = 0;
		while (!peekCurrentSession().isCompressed()) {
			try {
				// wait() needs the monitor of the same object it waits on. Both calls must
				// therefore return the same session.
				synchronized (peekCurrentSession()) {
					logger.debug("Waiting for compression");
					peekCurrentSession().wait(WAIT_TIMEOUT_MS);
				}
			} catch (InterruptedException e) {
				// With the interrupt flag restored, the next wait() throws at once. The remaining
				// cycles then pass without waiting until the limit is reached.
				Thread.currentThread().interrupt();
			}
			if (waitCycles >= MAX_WAIT_CYCLES) {
				throw new CodedRuntimeException("Too long compression", ErrorCode.TOO_LONG_COMPESSION);
			} else {
				waitCycles++;
			}
		}
		// This is the first getCurrentSession call, so the session leaves the queue here, after
		// compression has finished.
		ProgressMonitor.getInstance().startSession(getCurrentSession().getSize());
		TransferObject toUploadObject = getCurrentSession().pollObject();
		while (toUploadObject != null) {
			// Skipped objects and objects whose checksum is already current are not sent. They are
			// still counted as finished by the progress monitor.
			if (!toUploadObject.isSkip() && !ChecksumMetadata.isChecksumCurrent(getS3Manager(), toUploadObject)) {
				s3Manager.uploadFile(toUploadObject.getBucket(), toUploadObject.getObjectName(), toUploadObject
	                    .getFile(), ChecksumMetadata.metadataFor(getS3Manager(), toUploadObject), toUploadObject.getCompressionType());
			} else {
				ProgressMonitor.getInstance().setCurrentFileProgress(toUploadObject.getFile().length());
				ProgressMonitor.getInstance().commitCurrentFile();
				logger.info("Object already uploaded: {}", toUploadObject.getObjectName());
			}
			if (toUploadObject.isSkip() || toUploadObject.getCompressionType() == CompressionType.NONE) {
			    // если файл не был модифицирован функцией сжатия, удалять нельзя !!!
			} else {
			    logger.debug("\"{}\" delete", toUploadObject.getFile());
			    FileUtils.deleteQuietly(toUploadObject.getFile());
			}
            toUploadObject = getCurrentSession().pollObject();
			// Runs after the next object is polled, so the sync sees the session without the
			// object just handled.
			QueueBuilder.syncQueue(false);
		}
		// AmazonClientException from finishing the session is reported as BAD_INTERNET_CONNECTION.
		try {
			finishSession();
		} catch (AmazonClientException e) {
			throw new CodedRuntimeException(ErrorCode.BAD_INTERNET_CONNECTION, e);
		}
	}

	private void finishSession() {
		getFinisher().createBucket(getCurrentSession(), s3Manager);
	}

	/**
	 * Sums the remote content lengths of all objects without removing them. An object with no
	 * metadata counts as 0, so sizes 100 and 250 plus one missing object give 350.
	 */
	private void computeDownloadSize() {
		int i = 0;
		TransferObject trObject = null;
		long totalSize = 0;
		do {
			trObject = getCurrentSession().getObject(i);
			// getObject returns null past the end, and this break is the only way out of the loop.
			if (trObject == null) {
				break;
			}
			String bucket = trObject.getBucket();
			String objName = trObject.getObjectName();
			ObjectMetadata objMeta = getS3Manager().getObjectMetadata2(bucket, objName);
			long fileSize = objMeta != null ? objMeta.getContentLength() : 0;
			totalSize += fileSize;
			i++;
		} while (trObject != null);
		getCurrentSession().setSize(totalSize);
	}

	/**
	 * The progress total comes from the size that computeDownloadSize set just before.
	 */
	private void downloadSession() throws IOException {
		ProgressMonitor.getInstance().startSession(getCurrentSession().getSize());
		TransferObject toDownloadObject = getCurrentSession().pollObject();
		while (toDownloadObject != null) {
			if (!ChecksumMetadata.isChecksumCurrent(getS3Manager(), toDownloadObject)) {
				s3Manager.downloadFileToPath(toDownloadObject.getBucket(), toDownloadObject.getObjectName(), toDownloadObject
                    .getFile().getAbsolutePath());
			} else {
				ProgressMonitor.getInstance().setCurrentFileProgress(toDownloadObject.getSize());
				ProgressMonitor.getInstance().commitCurrentFile();
				logger.info("{} already downloaded", toDownloadObject.getObjectName());
			}
			toDownloadObject = getCurrentSession().pollObject();
			QueueBuilder.syncQueue(false);
		}
	}

	/**
	 * Removes the remote objects one by one, then runs the same finishing step as an upload.
	 */
	private void deleteSession() throws IOException {
		TransferObject toDownloadObject = getCurrentSession().pollObject();
		while (toDownloadObject != null) {
			s3Manager.deleteObject2(toDownloadObject.getBucket(), toDownloadObject
                    .getObjectName());
			toDownloadObject = getCurrentSession().pollObject();
			QueueBuilder.syncQueue(false);
		}
		finishSession();
	}

	private void prefixDownloadSession() throws IOException {
		if (getCurrentSession() instanceof DownloadTransfer) {
			DownloadTransfer session = (DownloadTransfer) getCurrentSession();
			SessionDownloader.downloadSession(getS3Manager(), session);
		} else {
			throw new CodedRuntimeException("Wrong session class, should be PrefixDownloadSession",
					ErrorCode.INTERNAL_ERROR);
		}
	}

	private void deleteSharingSession() {
		if (getCurrentSession() instanceof DeleteSharingSession) {
			DeleteSharingSession delShare = (DeleteSharingSession) getCurrentSession();
			ShareService.unshare(delShare);
		} else {
			throw new CodedRuntimeException("Wrong session class, should be DeleteSessionSharing",
					ErrorCode.INTERNAL_ERROR);
		}
	}

	private void shareSession() {
		if (getCurrentSession() instanceof ShareSession) {
			ShareSession share = (ShareSession) getCurrentSession();
			ShareService.share(share);
		} else {
			throw new CodedRuntimeException("Wrong session class, should be ShareSession",
					ErrorCode.INTERNAL_ERROR);
		}
	}

	private void personalDataUpload() {
		if (getCurrentSession() instanceof UploadTransfer) {
			UploadTransfer pdu = (UploadTransfer) getCurrentSession();
			try {
				PatientDataSharer.sharePatient(getS3Manager(), pdu.getReceivers(),
						pdu.getPatient(), pdu.getDataPath(), pdu.getBucket(), null, null);
			} catch (UnsupportedEncodingException e) {
				throw new CodedRuntimeException("Error on personal data uploading",
						ErrorCode.INTERNAL_ERROR, e);
			} catch (CryptographyException e) {
				throw new CodedRuntimeException("Error on personal data uploading", e.getErrorCode(), e);
			} catch (IOException e) {
				throw new CodedRuntimeException("Error on personal data uploading",
						ErrorCode.IO_ERROR, e);
			} catch (CodedException e) {
				throw new CodedRuntimeException("Error on personal data uploading",
						e.getErrorCode(), e);
			}
		} else {
			throw new CodedRuntimeException("Wrong session class, should be PersonalDataUploading",
					ErrorCode.INTERNAL_ERROR);
		}
	}

	/**
	 * Dispatches on the mode of the head session while it may still be queued. Each branch moves
	 * it out of the queue through getCurrentSession.
	 */
	private void processNextSession() throws IOException {
		switch (peekCurrentSession().getMode()) {
		case NOT_COMPRESSED_UPLOAD:
		case UPLOAD:
			ProgressMonitor.getInstance().incrementSkippedFiles();
			uploadSession();
			break;
		case DOWNLOAD:
		    ProgressMonitor.getInstance().incrementSkippedFiles();
			computeDownloadSize();
			downloadSession();
			break;
		case DELETE:
			deleteSession();
			break;
		case PREFIX_DOWNLOAD:
            ProgressMonitor.getInstance().incrementSkippedFiles();
			prefixDownloadSession();
			break;
		case DELETE_SHARING:
			deleteSharingSession();
			break;
		case SHARE_SESSION:
			shareSession();
			break;
		case UPLOAD_PERSONAL_DATA:
			personalDataUpload();
			break;
		// Modes with no case of their own, such as REBUILD_SESSIONS_LIST and NONE, are switched to
		// UPLOAD and only finished. No object is transferred for them.
		default:
			getCurrentSession().setMode(TransferMode.UPLOAD);
			finishSession();
			break;
		}
		// Clearing this lets the next peek return the following queued session.
		setCurrentSession(null);
		try {
			QueueBuilder.syncQueue(false);
		} catch (IOException e) {
			throw new CodedRuntimeException(
					"Error on removing session row from queue", ErrorCode.IO_ERROR, e);
		}
	}

	@Override
	public void run() {
		logger.debug("Transfer manager started");
		// Keeps going while sessions remain or QueueBuilder reports an update. During an update it
		// only sleeps in 10 ms steps.
		while (peekCurrentSession() != null || QueueBuilder.isUpdated()) {
			if (QueueBuilder.isUpdated()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new CodedRuntimeException("Error while waiting for updating session queue",
							ErrorCode.INTERNAL_ERROR);
				}
			} else {
				try {
					processNextSession();
				} catch (IOException e) {
					throw new CodedRuntimeException("Error on transfer", ErrorCode.IO_ERROR, e);
				}
			}
		}
		logger.info("All transfer finished, removing {} directory",
		            AppConfig.getZipFilesDirectory());
		// The temporary zip directory is removed only once the queue is empty. A failure here is
		// only logged.
		try {
		    FileUtils.forceDelete(new File(AppConfig.getZipFilesDirectory()));
		} catch (IOException e) {
		    logger.info("Can't remove temporary directory");
		}
		logger.debug("Transfer manager down");
	}

	public S3Manager getS3Manager() {
		return s3Manager;
	}

	public void setS3Manager(S3Manager s3Manager) {
		this.s3Manager = s3Manager;
	}

}
