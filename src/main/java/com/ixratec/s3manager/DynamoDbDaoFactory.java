/*
 * Hands out DynamoDB-backed stores, one per accessor, all built on a single AmazonDynamoDBClient
 * created in the constructor. Each getter creates its store on the first call, caches it in a
 * field and returns that same instance afterwards, so repeated callers share whatever state a
 * store holds. The concrete class behind each getter is fixed here; for example, getSharingService
 * builds a UserDeviceLogStore kept in datedRecordDao.
 */
package com.ixratec.s3manager;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.ixratec.ddbmanager.dao.DeviceSessionsDao;

public class DynamoDbDaoFactory extends ClientFactory {
	/**
	 * Each field stays null until its getter first runs, and nothing resets it, so a store lives
	 * as long as the factory.
	 */
	private DoctorEntityDao doctorEntityDao;
	private SessionDao sessionDao;
	private PatientDao patientDao;
	/**
	 * Two ItemSetStore caches exist: dictionaryDao is backed by PagedIdRegistry and
	 * rangeDictionaryDao by SimpleIdRegistry.
	 */
	private ItemSetStore dictionaryDao;
	private ItemSetStore rangeDictionaryDao;
	private DoctorDao doctorDao;
	private AccountDao accountDao;
	private UserSessionDao userSessionDao;
	private TokenDao tokenDao;
	private IndexDao indexDao;
	private RecordDao recordDao;
	private DeviceSessionsDao deviceSessionsDao;
	private ReportDao reportDao;
	private DatedRecordDao datedRecordDao;
	private Repository<Device> deviceStore;
	private ConflictedSessionStore conflictedSessionStore;
	private LicenseDao licenseDao;
	private ConflictedSessionDao conflictedSessionDao;
	/**
	 * Passed to every store this factory builds; it is created once and never replaced.
	 */
	private AmazonDynamoDBClient dynamoClient;

	/**
	 * A null clientConfiguration falls back to the client's default configuration. The credentials
	 * are used either way.
	 */
	public DynamoDbDaoFactory(AWSCredentials credentials, ClientConfiguration clientConfiguration) {
		if (clientConfiguration != null) {
			this.dynamoClient = new AmazonDynamoDBClient(credentials, clientConfiguration);
		} else {
			this.dynamoClient = new AmazonDynamoDBClient(credentials);
		}
	}

	@Override
	public DoctorEntityDao getDoctorEntityDao() {
		if (doctorEntityDao == null) {
			doctorEntityDao = new DoctorManager(this.dynamoClient);
		}
		return doctorEntityDao; 
	}

	@Override
	public SessionDao getSessionDao() {
		if (sessionDao == null) {
			sessionDao = new SessionStore(this.dynamoClient);
		}
		return sessionDao; 
	}

	@Override
	public PatientDao getPatientDao() {
		if (patientDao == null) {
			patientDao = new PatientManager(this.dynamoClient);
		}
		return patientDao; 
	}

	@Override
	public ItemSetStore getDictionaryDao() {
		if (dictionaryDao == null) {
			dictionaryDao = new PagedIdRegistry(this.dynamoClient);
		}
		return dictionaryDao; 
	}

	@Override
	public DoctorDao getDoctorDao() {
		if (doctorDao == null) {
			doctorDao = new DoctorStore(this.dynamoClient);
		}
		return doctorDao; 
	}

	@Override
	public AccountDao getAccountDao() {
		if (accountDao == null) {
			accountDao = new DynamoPatientRepository(this.dynamoClient);
		}
		return accountDao; 
	}

	@Override
	public UserSessionDao getUserSessionDao() {
		if (userSessionDao == null) {
			userSessionDao = new DynamoSessionRepository(this.dynamoClient);
		}
		return userSessionDao; 
	}

	@Override
	public TokenDao getTokenDao() {
		if (tokenDao == null) {
			tokenDao = new DynamoSharedSessionRepository(this.dynamoClient);
		}
		return tokenDao; 
	}

	@Override
	public IndexDao getIndexDao() {
		if (indexDao == null) {
			indexDao = new DynamoDoctorPatientRepository(this.dynamoClient);
		}
		return indexDao; 
	}

	@Override
	public RecordDao getRecordDao() {
		if (recordDao == null) {
			recordDao = new DeviceUserStore(this.dynamoClient);
		}
		return recordDao; 
	}

	@Override
	public DeviceSessionsDao getDeviceSessionsDao() {
		if (deviceSessionsDao == null) {
			deviceSessionsDao = new DynamoSessionStore(this.dynamoClient);
		}
		return deviceSessionsDao; 
	}

	@Override
	public ReportDao getReportDao() {
		if (reportDao == null) {
			reportDao = new KeyStore(this.dynamoClient);
		}
		return reportDao; 
	}

	@Override
	public ItemSetStore getRangeDictionaryDao() {
		if (rangeDictionaryDao == null) {
			rangeDictionaryDao = new SimpleIdRegistry(this.dynamoClient);
		}
		return rangeDictionaryDao; 
	}

	@Override
	public DatedRecordDao getSharingService() {
		if (datedRecordDao == null) {
			datedRecordDao = new UserDeviceLogStore(this.dynamoClient);
		}
		return datedRecordDao; 
	}

	@Override
	public Repository<Device> getCacheService() {
		if (deviceStore == null) {
			deviceStore = new DynamoDeviceStore(this.dynamoClient);
		}
		return deviceStore; 
	}

	@Override
	public ConflictedSessionStore getEntityService() {
		if (conflictedSessionStore == null) {
			conflictedSessionStore = new DynamoLicenseStore(this.dynamoClient);
		}
		return conflictedSessionStore; 
	}

	@Override
	public LicenseDao getSyncService() {
		if (licenseDao == null) {
			licenseDao = new MinMaxManager(this.dynamoClient);
		}
		return licenseDao; 
	}

	@Override
	public ConflictedSessionDao getConflictedSessionDao() {
		if (conflictedSessionDao == null) {
			conflictedSessionDao = new DynamoConflictedSessionRepository(this.dynamoClient);
		}
		return conflictedSessionDao; 
	}

}
