package com.ixratec.s3manager;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.ixratec.ddbmanager.dao.DeviceSessionsDao;

public class DynamoDbDaoFactory extends ClientFactory {
	private DoctorEntityDao recordStore;
	private SessionDao doctorStore;
	private PatientDao patientStore;
	private ItemSetStore sessionSets;
	private ItemSetStore deviceSets;
	private DoctorDao sessionTable;
	private AccountDao doctorTable;
	private UserSessionDao licenseTable;
	private TokenDao deviceTable;
	private IndexDao patientTable;
	private RecordDao linkTable;
	private DeviceSessionsDao sessionStore;
	private ReportDao auditTable;
	private DatedRecordDao consentTable;
	private Repository deviceStore;
	private ConflictedSessionStore keyTable;
	private LicenseDao licenseStore;
	private ConflictedSessionDao patientLinkStore;
	private AmazonDynamoDBClient dynamoClient;

	public DynamoDbDaoFactory(AWSCredentials credentials, ClientConfiguration clientConfiguration) {
		if (clientConfiguration != null) {
			this.dynamoClient = new AmazonDynamoDBClient(credentials, clientConfiguration);
		} else {
			this.dynamoClient = new AmazonDynamoDBClient(credentials);
		}
	}

	@Override
	public DoctorEntityDao getAuthService() {
		if (recordStore == null) {
			recordStore = new DoctorManager(this.dynamoClient);
		}
		return recordStore; 
	}

	@Override
	public SessionDao getDoctorService() {
		if (doctorStore == null) {
			doctorStore = new SessionStore(this.dynamoClient);
		}
		return doctorStore; 
	}

	@Override
	public PatientDao getClinicService() {
		if (patientStore == null) {
			patientStore = new PatientManager(this.dynamoClient);
		}
		return patientStore; 
	}

	@Override
	public ItemSetStore getDeviceService() {
		if (sessionSets == null) {
			sessionSets = new PagedIdRegistry(this.dynamoClient);
		}
		return sessionSets; 
	}

	@Override
	public DoctorDao getLicenseService() {
		if (sessionTable == null) {
			sessionTable = new DoctorStore(this.dynamoClient);
		}
		return sessionTable; 
	}

	@Override
	public AccountDao getLogService() {
		if (doctorTable == null) {
			doctorTable = new DynamoPatientRepository(this.dynamoClient);
		}
		return doctorTable; 
	}

	@Override
	public UserSessionDao getPatientService() {
		if (licenseTable == null) {
			licenseTable = new DynamoSessionRepository(this.dynamoClient);
		}
		return licenseTable; 
	}

	@Override
	public TokenDao getRecordService() {
		if (deviceTable == null) {
			deviceTable = new DynamoSharedSessionRepository(this.dynamoClient);
		}
		return deviceTable; 
	}

	@Override
	public IndexDao getSessionService() {
		if (patientTable == null) {
			patientTable = new DynamoDoctorPatientRepository(this.dynamoClient);
		}
		return patientTable; 
	}

	@Override
	public RecordDao getDictionaryService() {
		if (linkTable == null) {
			linkTable = new DeviceUserStore(this.dynamoClient);
		}
		return linkTable; 
	}

	@Override
	public DeviceSessionsDao getUserService() {
		if (sessionStore == null) {
			sessionStore = new DynamoSessionStore(this.dynamoClient);
		}
		return sessionStore; 
	}

	@Override
	public ReportDao getTariffService() {
		if (auditTable == null) {
			auditTable = new KeyStore(this.dynamoClient);
		}
		return auditTable; 
	}

	@Override
	public ItemSetStore getStorageService() {
		if (deviceSets == null) {
			deviceSets = new SimpleIdRegistry(this.dynamoClient);
		}
		return deviceSets; 
	}

	@Override
	public DatedRecordDao getSharingService() {
		if (consentTable == null) {
			consentTable = new UserDeviceLogStore(this.dynamoClient);
		}
		return consentTable; 
	}

	@Override
	public Repository getCacheService() {
		if (deviceStore == null) {
			deviceStore = new DynamoDeviceStore(this.dynamoClient);
		}
		return deviceStore; 
	}

	@Override
	public ConflictedSessionStore getEntityService() {
		if (keyTable == null) {
			keyTable = new DynamoLicenseStore(this.dynamoClient);
		}
		return keyTable; 
	}

	@Override
	public LicenseDao getSyncService() {
		if (licenseStore == null) {
			licenseStore = new MinMaxManager(this.dynamoClient);
		}
		return licenseStore; 
	}

	@Override
	public ConflictedSessionDao getReportService() {
		if (patientLinkStore == null) {
			patientLinkStore = new DynamoConflictedSessionRepository(this.dynamoClient);
		}
		return patientLinkStore; 
	}

}
