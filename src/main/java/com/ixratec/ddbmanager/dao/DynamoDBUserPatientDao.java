/*
 * Manages patient accounts in three stores: a UserPatientEntity keyed by id, an optional
 * LoginRecord keyed by email that points back to the id with the patient role, and an entry in the
 * dictionary from DynamoDBRangeKeyDictionaryDao. Unlike doctors, a patient may have no email, so
 * each step that touches the LoginRecord first checks for a null or blank email. Bulk reads run
 * LoadEntitiesThread on a one-thread pool and turn any failure into a
 * DynamoManagerRuntimeException.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.ixratec.ddbmanager.entities.UserPatientEntity;
import com.ixratec.ddbmanager.exceptions.DynamoManagerRuntimeException;
import com.ixratec.s3manager.BaseUser;
import com.ixratec.s3manager.LoginRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;

public class DynamoDBUserPatientDao implements UserPatientDao {

	private DynamoDBMapper mapper;
    AmazonDynamoDBClient client;
    private DictionaryDao dictionaryDao;
	
	public DynamoDBUserPatientDao(AmazonDynamoDBClient client) {
		mapper = new DynamoDBMapper(client);
        dictionaryDao = new DynamoDBRangeKeyDictionaryDao(client);
        this.client = client;
	}
	
	@Override
	public UserPatientEntity get(String id) {
		return mapper.load(UserPatientEntity.class, id);
	}

    @Override
    public UserPatientEntity getByEmail(String email) {
        UserPatientEntity patient = null;
        LoginRecord login = mapper.load(LoginRecord.class, email);
        if(login != null){
            // The profile is read only when the email maps to a login record; otherwise null is
            // returned.
            patient = get(login.getId());
        }
        return patient;
    }

    @Override
	public void update(UserPatientEntity patient) {
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
        UserPatientEntity old = mapper.load(UserPatientEntity.class, patient.getId());
        // The login record changes only when the new email is non-null and differs from the stored
        // one; a null email in the update leaves the old login untouched. Example: stored email
        // null, new email set, so no old login is loaded and a new one is saved.
        if(patient.getEmail() != null && !patient.getEmail().equals(old.getEmail())){
            // A missing old email is treated as having no login record, so no load is made with a
            // null key.
            LoginRecord login = old.getEmail() == null ? null : mapper.load(LoginRecord.class, old.getEmail());
            if(login != null){
                mapper.delete(login);
            }
            mapper.save(new LoginRecord(patient.getEmail(), patient.getId(), BaseUser.PATIENT_ROLE));
			}
		// UPDATE keeps any attributes on the stored item that the object does not model.
		mapper.save(patient, config); 
	}

	@Override
	public void save(UserPatientEntity patient) {
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
		mapper.save(patient, config);
        // A blank or null email gets no LoginRecord, so getByEmail cannot find such a patient.
        if(!StringUtils.isBlank(patient.getEmail()))
		    mapper.save(new LoginRecord(patient.getEmail(), patient.getId(), BaseUser.PATIENT_ROLE));
        // The dictionary entry is added even when no login record was written.
        dictionaryDao.addPatient(patient.getId());
    }

	@Override
	public void delete(UserPatientEntity patient) {
        if(patient != null) {
            // A patient without an email has no login record to look up, so that step is skipped.
            if(patient.getEmail() != null) {
				LoginRecord login = mapper.load(LoginRecord.class, patient.getEmail());
				if (login != null) {
					mapper.delete(login);
				}
			}
            mapper.delete(patient);
			Set<String> patientSet = new HashSet<String>();
            patientSet.add(patient.getId());
			dictionaryDao.deletePatients(patientSet);
		}
	}

	@Override
	public void delete(String id) {
		UserPatientEntity patient = get(id);
        // A missing id is a no-op.
        if(patient != null) {
			delete(patient);
		}
	}
	
    @Override
    public void deleteByEmail(String email) {
        LoginRecord login = mapper.load(LoginRecord.class, email);
        if(login != null){
            mapper.delete(login);
            UserPatientEntity patient = get(login.getId());
            if(patient != null) {
				mapper.delete(patient);
				Set<String> patientSet = new HashSet<String>();
				patientSet.add(patient.getId());
				dictionaryDao.deletePatients(patientSet);
			}
        }
	}

    @Override
    public List<UserPatientEntity> getPatients(Set<String> patientIds) {
        if(patientIds == null || patientIds.size() == 0){
            return new ArrayList<UserPatientEntity>(0);
        }
        LoadEntitiesThread<UserPatientEntity> loadPatients = new LoadEntitiesThread<UserPatientEntity> (UserPatientEntity.class, patientIds, client);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Future<List<UserPatientEntity>> future = pool.submit(loadPatients);
        List<UserPatientEntity> loaded = null;
        try {
            while (!future.isDone()) Thread.sleep(10);
                loaded = future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption after it is
            // wrapped.
            Thread.currentThread().interrupt();
            throw new DynamoManagerRuntimeException(e);
        } catch (ExecutionException e) {
            // Wraps the loader's own exception rather than the ExecutionException around it.
            throw new DynamoManagerRuntimeException(e.getCause());
        }finally{
            // Runs on every path so the pool's thread does not outlive the call.
            pool.shutdown();
        }
        return loaded;
    }

}
