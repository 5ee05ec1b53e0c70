/*
 * DynamoDB implementation of DAOFactory that builds one AmazonDynamoDBClient in its constructor
 * and passes it to every DAO it creates. Each getter creates its DAO on first call and stores it
 * in a field, so later calls return that same instance and all DAOs send requests through the
 * shared client. The getters read the client field, so they depend on the constructor having built
 * it. A DAO that needs another DAO, such as the devices DAO, constructs its own from the client
 * instead of asking this factory.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;

public class DynamoDBDAOFactory extends DAOFactory {

	private DoctorDAO doctorDAO;

	private SessionDao sessionDao;

	private PatientDao patientDao;
	
	private DictionaryDao dictionaryDao;
	
	/**
	 * Kept apart from dictionaryDao because getRangeDictionaryDao returns a different
	 * implementation class than getDictionaryDao.
	 */
	private DictionaryDao rangeDictionaryDao;
	
	private UserDoctorDao userDoctorDao;
	
	private UserPatientDao userPatientDao;
	
	private UserSessionsDao userSessionsDao;
	
	private UserSharedSessionsDao userSharedSessionsDao;
	
	private UserPatientsDao userPatientsDao;
	
	private UserDevicesDao userDevicesDao;
	
	private DeviceSessionsDao deviceSessionsDao;
	
	private UserKeyDao userKeyDao;
	
	private UserDevicesLogDao userDevicesLogDao;
	
	private DevicesDao devicesDao;
	
	private LicensesDao licensesDao;
	
	private MinMaxDao minMaxDao;
	
	private UserConflictedSessionDao conflictedDao;
	
	/**
	 * Single client shared by every DAO created here; assigned once in the constructor.
	 */
	private AmazonDynamoDBClient client;
	
	public DynamoDBDAOFactory(AWSCredentials credentials,
			ClientConfiguration configuration) {
		// A null configuration falls back to the constructor that takes only credentials, so the
		// SDK's default client settings apply.
		if(configuration != null)
			client = new AmazonDynamoDBClient(credentials,configuration);
		else
			client = new AmazonDynamoDBClient(credentials);
	}

	


	@Override
	public DoctorDAO getDoctorDao() {
		// First call builds the DAO with the shared client and caches it; later calls return the
		// cached object, and every other getter follows the same pattern.
		if(doctorDAO == null)
		{
			doctorDAO = new DynamoDBDoctorDao(client);
		}
		return doctorDAO;
	}

	@Override
	public SessionDao getSessionDao() {
		if(sessionDao == null)
		{
			sessionDao = new DynamoDBSessionDao(client);
		}
		return sessionDao;
	}

	@Override
	public PatientDao getPatientDao() {
		if(patientDao == null)
		{
			patientDao = new DynamoDBPatientDao(client);
		}
		return patientDao;
	}




	@Override
	public DictionaryDao getDictionaryDao() {
		if(dictionaryDao == null)
		{
			dictionaryDao = new DynamoDBDictionaryDao(client);
		}
		return dictionaryDao;
	}




	@Override
	public UserDoctorDao getUserDoctorDao() {
		if(userDoctorDao == null){
			userDoctorDao = new DynamoDBUserDoctorDao(client);
		}
		return userDoctorDao;
	}




	@Override
	public UserPatientDao getUserPatientDao() {
		if(userPatientDao == null)
		{
			userPatientDao = new DynamoDBUserPatientDao(client);
		}
		return userPatientDao;
	}




	@Override
	public UserSessionsDao getUserSessionsDao() {
		if(userSessionsDao == null){
			userSessionsDao = new DynamoDBUserSessionsDao(client);
		}
		return userSessionsDao;
	}




	@Override
	public UserSharedSessionsDao getUserSharedSessionsDao() {
		if(userSharedSessionsDao == null)
		{
			userSharedSessionsDao = new DynamoDBUserSharedSessionsDao(client);
		}
		return userSharedSessionsDao;
	}




	@Override
	public UserPatientsDao getUserPatientsDao() {
		if(userPatientsDao == null)
		{
			userPatientsDao = new DynamoDBUserPatientsDao(client);
		}
		return userPatientsDao;
	}




	@Override
	public UserDevicesDao getUserDevicesDao() {
		if(userDevicesDao == null)
		{
			userDevicesDao = new DynamoDBUserDevicesDao(client);
		}
		return userDevicesDao;
	}




	@Override
	public DeviceSessionsDao getDeviceSessionsDao() {
		if(deviceSessionsDao == null)
		{
			deviceSessionsDao = new DynamoDBDeviceSessionsDao(client);
		}
		
		return deviceSessionsDao;
	}



	@Override
	public UserKeyDao getUserKeyDao() {
		if(userKeyDao == null)
		{
			userKeyDao = new DynamoDBUserKeyDao(client);
		}
		return userKeyDao;
	}




	@Override
	public DictionaryDao getRangeDictionaryDao() {
		if(rangeDictionaryDao == null)
		{
			// Built on the same client as the plain dictionary DAO but from a different class,
			// selected by calling this getter instead of getDictionaryDao.
			rangeDictionaryDao = new DynamoDBRangeKeyDictionaryDao(client);
		}
		return rangeDictionaryDao;
	}




	@Override
	public UserDevicesLogDao getUserDevicesLogDao() {
		if(userDevicesLogDao == null)
		{
			userDevicesLogDao = new DynamoDBUserDeviceslogDao(client);
		}
		return userDevicesLogDao;
	}




	@Override
	public DevicesDao getDevicesDao() {
		if(devicesDao == null)
		{
			// The devices DAO creates its own range-key dictionary instance, so it does not use
			// the object cached in rangeDictionaryDao.
			devicesDao = new DynamoDBDevicesDao(client);
		}
		return devicesDao;
	}

	@Override
	public LicensesDao getLicensesDao() {
		if(licensesDao == null)
		{
			licensesDao = new DynamoDBLicensesDao(client);
		}
		return licensesDao;
	}
	
	@Override
	public MinMaxDao getMinMaxDao(){
		if(minMaxDao == null){
			minMaxDao = new DynamoDBMinMaxDao(client);
		}
		return minMaxDao;
	}
	
	@Override
	public UserConflictedSessionDao getUserConflictedSessionDao(){
		if(conflictedDao == null){
			conflictedDao = new DynamoDBUserConflictedSessionDao(client);
		}
		return conflictedDao;
	}
	
}
