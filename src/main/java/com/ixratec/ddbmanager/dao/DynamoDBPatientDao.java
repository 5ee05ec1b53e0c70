/*
 * Stores patients, with an optional login record that maps a login to a patient id, and can load a
 * patient together with its sessions. Sessions are loaded by a single task on a one-thread pool,
 * which is polled until done and then shut down. Saves write the login record only when the
 * patient has a non-blank login, and deletes remove only the patient record.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.ixratec.ddbmanager.entities.SessionEntity;
import com.ixratec.ddbmanager.exceptions.DynamoManagerRuntimeException;
import com.ixratec.s3manager.PatientEntity;
import com.ixratec.s3manager.PatientLogin;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;

public class DynamoDBPatientDao implements PatientDao{
	
	/**
	 * Passed to the session loader task.
	 */
	private AmazonDynamoDBClient client;
	private DynamoDBMapper mapper;

	public DynamoDBPatientDao(AmazonDynamoDBClient client) {
		this.client = client;
		mapper = new DynamoDBMapper(client);
	}

	@Override
	public PatientEntity getByLogin(String login) {
		// Resolves the login to an id through the login record, then loads the patient; returns
		// null if either is missing.
		PatientLogin loginEntity = mapper.load(PatientLogin.class, login);
		PatientEntity patient = null;
		if(loginEntity!=null){
			patient = get(loginEntity.getId());
		}
		return patient;
	}
	
	@Override
	public PatientEntity getByLoginWithSessions(String login) {
		return null;
	}

	@Override
	public PatientEntity get(String id) {
		return mapper.load(PatientEntity.class, id);
	}

	@Override
	public PatientEntity getWithSessions(String id) {
		PatientEntity patient = get(id);
		if(patient==null){
			return null;
		}
		List<SessionEntity> sessionsList = null;
		
		LoadEntitiesThread<SessionEntity> loadSessions = new LoadEntitiesThread<SessionEntity>(SessionEntity.class, 
															patient.getSessions(), client);
		// A single thread is enough for the one session load; the finally block shuts it down even
		// on failure.
		ExecutorService pool = Executors.newFixedThreadPool(1);
		Future<List<SessionEntity>> sessionsFuture = pool.submit(loadSessions);
		
		try {
			while(!sessionsFuture.isDone()){
				Thread.sleep(10);
			}
			try {
				sessionsList = sessionsFuture.get();
			} catch (ExecutionException e) {
				// Unwraps the task failure into the DAO's runtime exception.
				throw new DynamoManagerRuntimeException(e.getCause());
			}
			patient.setSessionsList(sessionsList);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping the exception.
			Thread.currentThread().interrupt();
			throw new DynamoManagerRuntimeException(e);
		}finally{
			pool.shutdown();
		}
		return patient;
	}

	@Override
	public void saveOrUpdate(PatientEntity patient) {
		save(patient, null);
	}
	
	/**
	 * A null config means UPDATE. A patient with a blank login gets no login record, so getByLogin
	 * cannot find them.
	 */
	private void save(PatientEntity patient, DynamoDBMapperConfig config) {
		if (config == null) {
			config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
		}
		if(patient!=null){
			mapper.save(patient, config);
			if(!StringUtils.isBlank(patient.getLogin())){
				PatientLogin loginEntity = new PatientLogin(patient.getId(), patient.getLogin());
				mapper.save(loginEntity, config);
			}
		}
	}

	@Override
	public void delete(String id) {
		PatientEntity patient = get(id);
		if(patient!=null){
			mapper.delete(patient);
		}
	}

	@Override
	public void delete(PatientEntity patient) {
		if (patient != null) {
			mapper.delete(patient);
		}
	}

	@Override
	public void save(PatientEntity patient) {
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
		save(patient, config);
	}

}
