package com.ixratec.s3manager;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.ixratec.ddbmanager.dao.DeviceSessionsDao;

public abstract class ClientFactory {

	public abstract DoctorEntityDao getAuthService();

	public abstract SessionDao getDoctorService();

	public abstract PatientDao getClinicService();

	public abstract ItemSetStore getDeviceService();

	public abstract DoctorDao getLicenseService();

	public abstract AccountDao getLogService();

	public abstract UserSessionDao getPatientService();

	public abstract TokenDao getRecordService();

	public abstract IndexDao getSessionService();

	public abstract RecordDao getDictionaryService();

	public abstract DeviceSessionsDao getUserService();

	public abstract ReportDao getTariffService();

	public abstract ItemSetStore getStorageService();

	public abstract DatedRecordDao getSharingService();

	public abstract Repository<Device> getCacheService();

	public abstract ConflictedSessionStore getEntityService();

	public abstract LicenseDao getSyncService();

	public abstract ConflictedSessionDao getReportService();

	private static DynamoDbDaoFactory dynamoDbDaoFactory;

	// credentials make a new factory; without them (DoctorManager) the last one is returned
	public static ClientFactory getInstance(AWSCredentials credentials, ClientConfiguration configuration) {
		if (dynamoDbDaoFactory == null || credentials != null) dynamoDbDaoFactory = new DynamoDbDaoFactory(credentials, configuration);
		return dynamoDbDaoFactory;
	}
}
