/*
 * Stores patient accounts in DynamoDB together with a login record that maps an email to the
 * patient id and role, and registers each patient id in a separate id registry. Inserts, email
 * changes and deletes keep these in step: the login record follows the email, and the registry
 * gains the id on insert and loses it on delete. Email lookups go through the login record first
 * and then load the patient by id. Bulk loads run a batch loader on a worker thread and wait for
 * its result.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;

/**
 * Patient DAO implementation
 * */
public class DynamoPatientRepository implements AccountDao {
	private DynamoDBMapper mapper;
	/**
	 * Kept for the batch loader built in findAccounts, which takes the client rather than the
	 * mapper.
	 */
	AmazonDynamoDBClient client;
	private ItemSetStore idRegistry;
	public DynamoPatientRepository(AmazonDynamoDBClient client)
	{
		mapper=new DynamoDBMapper(client);
		idRegistry=new SimpleIdRegistry(client);
		this.client=client;
	}

	@Override
	public PatientRecord findAccount(String id) {
		return mapper.load(PatientRecord.class,id);
	}

	
	@Override
	public PatientRecord findAccountByEmail(String email) {
	   PatientRecord patient=null;

	   // The login record is keyed by email; a missing record, or one whose id has no patient
	   // stored, yields null.
	   LoginRecord login=mapper.load(LoginRecord.class,email);
	   if(login != null)
	   {
		   patient=findAccount(login.getId());
	   }
	   return patient;

	}



	@Override
	public void saveAccount(PatientRecord patient) {
		DynamoDBMapperConfig config=
				new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
		
		// The stored record is read first to learn the previous email, so only a real change
		// rewrites the login record; for example old email A and new email B delete the login for
		// A and save one for B.
		PatientRecord old=mapper.load(PatientRecord.class,patient.getId());
		if(patient.getEmail() != null && !patient.getEmail().equals(old.getEmail()))
		{
			LoginRecord login=old.getEmail() == null ? null : mapper.load(LoginRecord.class,old.getEmail());
			if(login != null)
			{
				mapper.delete(login);
			}
			login=new LoginRecord(patient.getEmail(),patient.getId(),BaseUser.PATIENT_ROLE);
			mapper.save(login);
		}
		
		// UPDATE writes the modeled attributes onto the existing item instead of replacing the
		// item whole.
		mapper.save(patient,config);
		
	}
	
	@Override
	public void insertAccount(PatientRecord patient) {
		DynamoDBMapperConfig config=
				new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
		// CLOBBER replaces any item already stored under this patient id.
		mapper.save(patient,config);	
		// a login record is only stored when the patient has an email
		if(!StringUtils.isBlank(patient.getEmail()))
		{
			LoginRecord login=new LoginRecord(patient.getEmail(),patient.getId(),BaseUser.PATIENT_ROLE);
			mapper.save(login);
		}
		//register patient id
		idRegistry.addPatientId(patient.getId());
		
	}

	@Override
	public void deleteAccount(PatientRecord patient)	
	{
		if(patient != null)
		{
			if(patient.getEmail() != null)
			{
				LoginRecord login=mapper.load(LoginRecord.class, patient.getEmail());
				if(login != null)
				{
					mapper.delete(login);
				}
			}
			
			mapper.delete(patient);
			
			// The registry removes ids in bulk, so a one-element set carries this id.
			Set<String> patientSet=new HashSet<String>();
			patientSet.add(patient.getId());
			idRegistry.removePatientIds(patientSet);
		}
	}
	
	@Override
	public void removeAccount(String id)
	{
		PatientRecord patient=findAccount(id);
		if(patient != null)
		{
			deleteAccount(patient);
		}
	}
	
	@Override
	public void removeAccountByEmail(String email)
	{
		LoginRecord login=mapper.load(LoginRecord.class,email);	
		if(login != null)
		{
			// Unlike deleteAccount, the login record is deleted even when no patient exists for
			// its id.
			mapper.delete(login);
			PatientRecord patient=findAccount(login.getId());
			if(patient != null)
			{
				mapper.delete(patient);

				Set<String> patientSet=new HashSet<String>();
				patientSet.add(patient.getId());
				idRegistry.removePatientIds(patientSet);

			}
		}
		
	}

	@Override
	public List<PatientRecord> findAccounts(Set<String> patientIds)
	{
		// Null or empty input returns an empty list without starting a thread or calling DynamoDB.
		if(patientIds == null || patientIds.size() == 0)
		  return new ArrayList<PatientRecord>(0);
		
		BatchLoader<PatientRecord> loadPatients=new BatchLoader<PatientRecord>(PatientRecord.class,patientIds,client);
		// A single-thread pool is created for each call and shut down in the finally block
		// whatever the outcome.
		ExecutorService pool=Executors.newSingleThreadExecutor();
		Future<List<PatientRecord>> future=pool.submit(loadPatients);
		List<PatientRecord> loaded=null;
		try{
			// Polls every 10 ms until the loader finishes, so get then returns at once or throws
			// the loader's failure.
			while(future.isDone() == false)
			{
				Thread.sleep(10);
			}
			loaded=future.get();
		}catch(InterruptedException e)
		{
			// Restores the interrupt flag before wrapping, so callers further up can still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new ManagerException(e);
		}
		catch(ExecutionException e)
		{
			// Wraps the loader's own exception rather than the ExecutionException around it.
			throw new ManagerException(e.getCause());
		}finally{
			pool.shutdown();
		}
		
		return loaded;
		
	}
	

}
