/*
 * Stores patient records in DynamoDB and, for patients with a non-blank login, a PatientLogin item
 * mapping that login to the patient id, so a lookup by login takes two loads.
 * findPatientWithSessions loads a patient's sessions on a one-thread pool and attaches them to the
 * entity. findPatientByLoginWithSessions returns null for any login.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.ixratec.ddbmanager.entities.SessionEntity;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;

public class PatientManager implements PatientDao
{
    /**
     * Passed to BatchLoader, which is built from the client rather than the mapper.
     */
    private AmazonDynamoDBClient client;
    private DynamoDBMapper mapper;
    
    public PatientManager(AmazonDynamoDBClient client)
    {
        this.client = client;
        this.mapper = new DynamoDBMapper(client);
    }
    @Override
    public PatientEntity findPatientByLogin(String login) {
        PatientLogin loginEntity = mapper.load(PatientLogin.class, login);
        PatientEntity patient = null;
        
        // A missing login item yields null without loading a patient.
        if (loginEntity != null)
            patient = loadPatient(loginEntity.getId());
        
        return patient;
    }
    @Override
    public PatientEntity findPatientByLoginWithSessions(String login) {
        return null;
    }

    @Override
    public PatientEntity loadPatient(String id) {
        return mapper.load(PatientEntity.class, id);
    }

    @Override
    public PatientEntity findPatientWithSessions(String id) {
        PatientEntity patient = loadPatient(id);
        // An unknown id returns null before the pool is created.
        if (patient == null)
            return null;

        List<SessionEntity> sessionsList = null;
        
        BatchLoader<SessionEntity> loadSessions = new BatchLoader<>(
                SessionEntity.class, patient.getSessions(), client);
        
        ExecutorService pool = Executors.newFixedThreadPool(1);
        Future<List<SessionEntity>> sessionsFuture = pool.submit(loadSessions);
            
        try
        {
            // Polls every 10 ms until the load finishes, so get returns at once; a load failure
            // surfaces from get as an ExecutionException.
            while (!sessionsFuture.isDone())
            {
                Thread.sleep(10);
            }
            try
            {
                sessionsList = sessionsFuture.get();
            }
            catch(ExecutionException ex)
            {
                // Rethrows the loader's own exception wrapped in a ManagerException.
                throw new ManagerException(ex.getCause());
            }            
            patient.setSessionsList(sessionsList);
        }
        catch (InterruptedException ex)
        {
            // Restores the interrupt flag before wrapping, so callers still see the interruption.
            Thread.currentThread().interrupt();
            throw new ManagerException(ex);
        }
        finally
        {
            // Runs on every exit path, releasing the pool's thread.
            pool.shutdown();
        }
        return patient;
    }

    @Override
    public void savePatient(PatientEntity patient)
    {
        savePatientWithConfig(patient, null);
    }
    
    private void savePatientWithConfig(PatientEntity patient, DynamoDBMapperConfig config)
    {
        // A null config means UPDATE; insertPatient passes CLOBBER to replace whole items.
        if (config == null)
            config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
        
        if (patient != null)
        {
            mapper.save(patient, config);
            // Blank or null logins get no login item, so such patients can be found only by id.
            if (!StringUtils.isBlank(patient.getLogin()))
            {
                PatientLogin loginEntity = new PatientLogin(patient.getId(), patient.getLogin());
                mapper.save(loginEntity, config);
            }
        }
    }
    @Override
    public void deletePatient(String id)
    {
        // Nothing happens for an unknown id; only the patient item is deleted.
        PatientEntity patient = loadPatient(id);
        if (patient != null)
            mapper.delete(patient);
    }
    @Override
    public void deletePatient(PatientEntity patient)
    {
        if (patient != null)
            mapper.delete(patient);
    }
    @Override
    public void insertPatient(PatientEntity patient)
    {
        DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
        savePatientWithConfig(patient, config);
    }
    
}
