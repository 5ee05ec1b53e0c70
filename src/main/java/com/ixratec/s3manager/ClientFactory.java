/*
 * Abstract source of every data-access object the program uses; subclasses supply each DAO.
 * getInstance creates a DynamoDbDaoFactory and keeps it in a static field for later callers.
 */
package com.ixratec.s3manager;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.ixratec.ddbmanager.dao.DeviceSessionsDao;

public abstract class ClientFactory {

	public abstract DoctorEntityDao getDoctorEntityDao();

	public abstract SessionDao getSessionDao();

	public abstract PatientDao getPatientDao();

	public abstract ItemSetStore getDictionaryDao();

	public abstract DoctorDao getDoctorDao();

	public abstract AccountDao getAccountDao();

	public abstract UserSessionDao getUserSessionDao();

	public abstract TokenDao getTokenDao();

	public abstract IndexDao getIndexDao();

	public abstract RecordDao getRecordDao();

	public abstract DeviceSessionsDao getDeviceSessionsDao();

	public abstract ReportDao getReportDao();

	public abstract ItemSetStore getRangeDictionaryDao();

	public abstract DatedRecordDao getSharingService();

	public abstract Repository<Device> getCacheService();

	public abstract ConflictedSessionStore getEntityService();

	public abstract LicenseDao getSyncService();

	public abstract ConflictedSessionDao getConflictedSessionDao();

	/**
	 * The last factory created; it is replaced on each getInstance call that passes credentials.
	 */
	private static DynamoDbDaoFactory dynamoDbDaoFactory;

	// credentials make a new factory; without them (DoctorManager) the last one is returned
	public static ClientFactory getInstance(AWSCredentials credentials, ClientConfiguration configuration) {
		// With null credentials the cached factory is returned and the configuration argument is
		// ignored, unless no factory exists yet.
		if (dynamoDbDaoFactory == null || credentials != null) dynamoDbDaoFactory = new DynamoDbDaoFactory(credentials, configuration);
		return dynamoDbDaoFactory;
	}
}
