/*
 * Abstract factory that hands out one DAO per entity or relation kind, plus a static accessor that
 * creates the DynamoDB-backed subclass and then keeps returning it, so callers obtain DAOs through
 * one factory instance instead of building implementations.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;

public abstract class DAOFactory {

	public abstract DoctorDAO getDoctorDao();

	public abstract SessionDao getSessionDao();

	public abstract PatientDao getPatientDao();
	
	public abstract DictionaryDao getDictionaryDao();
	
	public abstract DictionaryDao getRangeDictionaryDao();
	
	public abstract UserDoctorDao getUserDoctorDao();
	
	public abstract UserPatientDao getUserPatientDao();
	
	public abstract UserSessionsDao getUserSessionsDao();
	
	public abstract UserSharedSessionsDao getUserSharedSessionsDao();
	
	public abstract UserPatientsDao getUserPatientsDao();
	
	public abstract UserDevicesDao getUserDevicesDao();
	
	public abstract DeviceSessionsDao getDeviceSessionsDao();
	
	public abstract UserKeyDao getUserKeyDao();
	
	public abstract UserDevicesLogDao getUserDevicesLogDao();
	
	public abstract DevicesDao getDevicesDao();

	public abstract LicensesDao getLicensesDao();
	
	public abstract MinMaxDao getMinMaxDao();
	
	public abstract UserConflictedSessionDao getUserConflictedSessionDao();

	/**
	 * Cached DynamoDB factory; it stays null until the first call of the static accessor.
	 */
	private static DynamoDBDAOFactory dynamoDBDAOFactory;
	
	/**
	 * Only the first call uses its credentials and configuration; every later call returns the
	 * cached instance whatever arguments it passes.
	 */
	public static DAOFactory getDynamoDBDAOFactory(AWSCredentials credentials, ClientConfiguration configuration)
	{
		if(dynamoDBDAOFactory == null) dynamoDBDAOFactory =  new DynamoDBDAOFactory(credentials,configuration);
		return dynamoDBDAOFactory;
	}

	
}
