/*
 * Declares the remote storage operations as an interface with no state or behavior of its own. Its
 * signatures mix entity types from com.ixratec.ddbmanager.entities with this package's own types.
 */
package com.ixratec.s3manager;

import java.util.List;
import java.util.Set;

import com.ixratec.ddbmanager.entities.DoctorEntity;
import com.ixratec.ddbmanager.entities.SessionEntity;

/**
 * Поставщик удаленного доступа к хранилищу S3 для ядра платформы (реализация: S3ManagerImpl).
 */
public interface RemoteFileService {

	void setTransferListener(DownloadTransfer session);

	String getMetadata(String bucket, String prefix, String marker);

	void setMetadata(String bucket, String objectName, String destination);

	ProgressMonitor getCache();

	DoctorEntity getBucket(String login);

	DoctorEntity getBucketInfo(String login);

	DoctorEntity getBucketSummary(String id);

	S3Manager getCredentials();

	void deleteFile(String login);

	void createFolder(String id);

	/**
	 * SessionEntity here is the imported ddbmanager type, not the same-named class of this
	 * package, because a single-type import takes precedence.
	 */
	List<SessionEntity> listFiles(String email, int sort);

	List<SessionEntity> listFolders(String id, int sort);

	UserProfile getFolder(String login);

	UserProfile getFile(String id);

	PatientRecord getObjectList(String email);

	PatientRecord getObjectListRecursive(String id);

	Set<String> listKeys(String patId);

	Set<String> listNames(String docId);

	UserKeys getAccount(String userId);

	/**
	 * Only the two URL-signing methods declare checked exceptions; signUrlWithExpiry adds
	 * CodedException to the two that signUrl declares.
	 */
	String signUrlWithExpiry(String deviceName, String deviceNumber, String licenseDirPath, String privateKeyPath,
			String keyPassword) throws CryptographyException, CounterException, CodedException;

	String signUrl(String deviceId, String licenseDirPath, String privateKeyPath, String keyPassword)
			throws CryptographyException, CounterException;
}
