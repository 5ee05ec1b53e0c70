/*
 * Stores doctors through a DynamoDB mapper, keeping a separate login record that maps each login
 * to a doctor id, so a doctor can be found by login or by id. A full load first reads the doctor,
 * then runs loader tasks for its patients, its sessions and the records shared with it all at once
 * on a short-lived pool. A second round loads the shared sessions and, where personal data is
 * allowed, their patients. Every save writes both the doctor and the login record, and every
 * delete also removes the doctor id from the dictionary DAO.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.ixratec.ddbmanager.entities.DoctorEntity;
import com.ixratec.ddbmanager.entities.RecievedSharedEntity;
import com.ixratec.ddbmanager.entities.SessionEntity;
import com.ixratec.ddbmanager.entities.SharedEntity;
import com.ixratec.ddbmanager.exceptions.DynamoManagerRuntimeException;
import com.ixratec.s3manager.DoctorLogin;
import com.ixratec.s3manager.PatientEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DynamoDBDoctorDao implements DoctorDAO{

	/**
	 * Kept so it can be handed to the loader tasks, which are given the client rather than the
	 * mapper.
	 */
	private AmazonDynamoDBClient client;
	private DynamoDBMapper mapper;
	/**
	 * Used only by delete(DoctorEntity), to drop the doctor id from the dictionary.
	 */
	private DictionaryDao dictionaryDao;

	@Override
	public DoctorEntity getByLogin(String login) {
		DoctorLogin loginEntity = mapper.load(DoctorLogin.class, login);
		DoctorEntity doctor = null;
		if(loginEntity!=null){
			doctor = mapper.load(DoctorEntity.class, loginEntity.getId());
		}
		return doctor;
	}
	
	@Override
	public DoctorEntity getByLoginWithSessionsPatients(String login) {
		long start = System.currentTimeMillis();
		DoctorEntity doctor = getByLogin(login);
		long end = System.currentTimeMillis();
		System.out.println("Getting by login: " + (end - start));
		// The doctor found by login is read again by id inside getWithSessionsPatients, so this
		// path reads the doctor record twice.
		return (doctor!=null) ? getWithSessionsPatients(doctor.getId()) : null;
	}

	public DynamoDBDoctorDao(AmazonDynamoDBClient client) {
		this.client = client;
		mapper = new DynamoDBMapper(client);
		// The dictionary DAO comes from the factory and is not given this client.
		dictionaryDao = DAOFactory.getDynamoDBDAOFactory(null, null).getDictionaryDao();
	}

	@Override
	public DoctorEntity get(String id) {
		return mapper.load(DoctorEntity.class, id);
	}

	@Override
	public DoctorEntity getWithSessionsPatients(String id) {
		long doctorStart = System.currentTimeMillis();
		DoctorEntity doctor = get(id);
		// Returns before any pool is created, so an unknown id starts no threads.
		if(doctor==null){
			return null;
		}
		long doctorEnd = System.currentTimeMillis();
		System.out.println("Getting doctor spent time: " + (doctorEnd - doctorStart));
		
		List<PatientEntity> patientsList = null;
		List<SessionEntity> sessionsList = null;
		List<RecievedSharedEntity> recievedRecords = null;
		
		LoadEntitiesThread<PatientEntity> loadPatients = new LoadEntitiesThread<PatientEntity>(PatientEntity.class, 
															doctor.getPatients(), client);
		LoadEntitiesThread<SessionEntity> loadSessions = new LoadEntitiesThread<SessionEntity>(SessionEntity.class, 
															doctor.getSessions(), client);
		QueryEntitiesByHashKeyThread<RecievedSharedEntity> queryRecieved = new QueryEntitiesByHashKeyThread<RecievedSharedEntity>(id, RecievedSharedEntity.class, mapper);
		Future<List<PatientEntity>> patientsFuture = null;
		Future<List<SessionEntity>> sessionsFuture = null;
		Future<List<RecievedSharedEntity>> recievedFuture = null;
		// Three threads let the patient, session and received-record loads run at once; the
		// finally block shuts the pool down on every path, including exceptions.
		ExecutorService pool = Executors.newFixedThreadPool(3);
		
		try {
			patientsFuture = pool.submit(loadPatients);
			sessionsFuture = pool.submit(loadSessions);
			recievedFuture = pool.submit(queryRecieved);
			long start = System.currentTimeMillis();
			// Polls every 10 ms until all three tasks finish, so the get calls below return
			// without blocking.
			while(!patientsFuture.isDone() || !sessionsFuture.isDone() || !recievedFuture.isDone()){
				Thread.sleep(10);
			}
			try {
				patientsList = patientsFuture.get();
			} catch (ExecutionException e) {
				// The cause is unwrapped, and the first failure in the order patients, sessions,
				// received aborts the whole load.
				throw new DynamoManagerRuntimeException(e.getCause());
			}
			try {
				sessionsList = sessionsFuture.get();
			} catch (ExecutionException e) {
				throw new DynamoManagerRuntimeException(e.getCause());
			}
			try {
				recievedRecords = recievedFuture.get();
			} catch (ExecutionException e) {
				throw new DynamoManagerRuntimeException(e.getCause());
			}
			doctor.setPatientsList(patientsList);
			doctor.setSessionsList(sessionsList);
			// sessions shared with this doctor are loaded too, with their patients if allowed
			if(recievedRecords!=null && recievedRecords.size()>0){
				// Sets drop duplicate ids, so two received records for the same session load that
				// session only once.
				Set<String> ids = new HashSet<String>();
				Set<String> patientIds = new HashSet<String>();
				for(RecievedSharedEntity recievedSharedEntity : recievedRecords){
					ids.add(recievedSharedEntity.getRecordId());
				}
				loadSessions = new LoadEntitiesThread<SessionEntity>(SessionEntity.class, ids, client);
				sessionsFuture = pool.submit(loadSessions);
				while(!sessionsFuture.isDone()){
					Thread.sleep(10);
				}
				try {
					List<SessionEntity> recieved = sessionsFuture.get();
					for(SessionEntity sessionEntity : recieved){
						sessionEntity.setShared(true);
						// Each loaded session is checked against every received record. If several
						// records match, the comment of the last one wins, and the patient is
						// added if any one of them allows personal data.
						for(RecievedSharedEntity recievedSharedEntity : recievedRecords){
							if(recievedSharedEntity.getRecordId().equals(sessionEntity.getId())){
								sessionEntity.setSharedComment(recievedSharedEntity.getComment());
								if(recievedSharedEntity.getShowPersonalData()){
									patientIds.add(sessionEntity.getPatient());
								}
							}
						}
					}
					// Shared sessions are appended to the doctor's own list and flagged as shared,
					// so callers can tell them apart.
					doctor.getSessionsList().addAll(recieved);
				} catch (ExecutionException e) {
					throw new DynamoManagerRuntimeException(e.getCause());
				}
				// Patients are loaded a second time only when at least one record allowed personal
				// data; here get blocks directly instead of polling.
				if(patientIds.size()>0){
					loadPatients = new LoadEntitiesThread<PatientEntity>(PatientEntity.class, patientIds, client);
					patientsFuture = pool.submit(loadPatients);
					try {
						doctor.getPatientsList().addAll(patientsFuture.get());
					} catch (ExecutionException e) {
						throw new DynamoManagerRuntimeException(e.getCause());
					}
				}
			}
			long end = System.currentTimeMillis();
			System.out.println("Waiting spent time: "+(end-start));
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so callers further up can still see the
			// interrupt.
			Thread.currentThread().interrupt();
			throw new DynamoManagerRuntimeException(e);
		}finally{
			pool.shutdown();
		}
		return doctor;
	}

	@Override
	public void saveOrUpdate(DoctorEntity doctor) {
		save(doctor, null);
	}
	
	/**
	 * A null config means UPDATE. The doctor and its login record are written with the same
	 * config, and a null doctor writes nothing.
	 */
	private void save(DoctorEntity doctor, DynamoDBMapperConfig config) {
		if (config == null) {
			config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
		}
		if(doctor!=null){
			mapper.save(doctor, config);
			// The login record ties the doctor's current login to its id, which is what getByLogin
			// and isLoginExists read.
			DoctorLogin login = new DoctorLogin(doctor.getId(), doctor.getLogin());
			mapper.save(login, config);
		}
	}

	@Override
	public void delete(String id) {
		DoctorEntity doctor = get(id);
		delete(doctor);
	}

	@Override
	public void delete(DoctorEntity doctor) {
		if (doctor != null) {
			// Removes the doctor, then the login record found by the doctor's login, then the id
			// from the dictionary.
			mapper.delete(doctor);
			Set<String> toDel = new HashSet<String>();
			toDel.add(doctor.getId());
			DoctorLogin loginEntity = mapper.load(DoctorLogin.class, doctor.getLogin());
			mapper.delete(loginEntity);
			dictionaryDao.deleteDoctors(toDel);
		}
	}

	@Override
	public DoctorEntity consistentGet(String id) {
		// Uses a strongly consistent read, so it sees writes that have just completed.
		return mapper.load(DoctorEntity.class, id, new DynamoDBMapperConfig(
				DynamoDBMapperConfig.ConsistentReads.CONSISTENT));
	}

	@Override
	public void save(DoctorEntity doctor) {
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
		save(doctor, config);
	}

	@Override
	public void shareSession(DoctorEntity currentDoctor, String recieveDoctor, String sessionId, String comment, Boolean showPersonalData) {
		// A null showPersonalData defaults to true. The share is added to the sending doctor and
		// saved, then its received counterpart is written with CLOBBER.
		SharedEntity sharedEntity = new SharedEntity(sessionId, recieveDoctor, comment, showPersonalData==null ? true : showPersonalData);
		currentDoctor.addShared(sharedEntity);
		mapper.save(currentDoctor, null);
		RecievedSharedEntity recievedSharedEntity = sharedEntity.convertToRecievedSharedEntity();
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
		mapper.save(recievedSharedEntity, config);
	}

	@Override
	public void deleteShare(DoctorEntity currentDoctor, String recieveDoctor,
			String sessionId) {
		// Only the first entry whose session id and receiving doctor match, ignoring case, is
		// removed, and the loop then stops. If nothing matches, nothing is written.
		for(int i=0; i<currentDoctor.getSharedList().size(); i++){
			SharedEntity sharedEntity = currentDoctor.getSharedList().get(i);
			if(sharedEntity.getRecordId().equalsIgnoreCase(sessionId)
					&& sharedEntity.getDoctorId().equalsIgnoreCase(recieveDoctor)){
				currentDoctor.deleteShared(i);
				// Saves the shortened share list before deleting the received counterpart.
				saveOrUpdate(currentDoctor);
				RecievedSharedEntity recievedSharedEntity = sharedEntity.convertToRecievedSharedEntity();
				mapper.delete(recievedSharedEntity);
				break;
			}
		}
	}

	@Override
	public boolean isLoginExists(String login) {
		// Checks only the login record, not whether the doctor it points to still exists.
		return mapper.load(DoctorLogin.class, login)!=null;
	}

	@Override
	public boolean isIdExists(String id) {
		return get(id)!=null;
	}

	@Override
	public void deleteByLogin(String login) {
		DoctorEntity doctor = getByLogin(login);
		delete(doctor);
	}

	@Override
	public void update(DoctorEntity doctor) {
		// Rejects the call when the login changes to one that already has a login record. A doctor
		// not yet stored is saved whole. An existing doctor keeps its stored sessions, patients,
		// colleagues and shares, so the caller's values for these are ignored. Its old login
		// record is then deleted and both records are written with CLOBBER. For example, renaming
		// login a to b checks that b is unused, deletes login a, and writes the doctor and login
		// b.
		if(doctor==null){
			return;
		}
		DoctorEntity retrievedDoctor = get(doctor.getId());
		if(retrievedDoctor!=null
				&& !doctor.getLogin().equals(retrievedDoctor.getLogin())
				&& mapper.load(DoctorLogin.class, doctor.getLogin())!=null){
			throw new DynamoManagerRuntimeException("Such login already registered!");
		}
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
		if(retrievedDoctor==null){
			save(doctor, config);
		}else{
			doctor.setSessions(retrievedDoctor.getSessions());
			doctor.setPatients(retrievedDoctor.getPatients());
			doctor.setColleagues(retrievedDoctor.getColleagues());
			doctor.setShared(retrievedDoctor.getShared());
			DoctorLogin loginEntity = mapper.load(DoctorLogin.class, retrievedDoctor.getLogin());
			mapper.delete(loginEntity);
			save(doctor, config);
		}
	}

}
