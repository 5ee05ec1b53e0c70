/*
 * Stores doctor records in DynamoDB through a DynamoDBMapper and keeps a second DoctorLogin item
 * per doctor that maps a login to the doctor's id, so a lookup by login takes two loads. Each save
 * through saveDoctorWithConfig writes both the doctor and its login item, and deleteDoctor removes
 * both and also drops the id from the id registry. findDoctorWithSessionsPatients loads the
 * doctor's patients, its sessions and its received share records in parallel. It then loads the
 * sessions shared with the doctor and, where a share allows it, their patients, and attaches
 * everything to the returned entity.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.ixratec.ddbmanager.entities.DoctorEntity;
import com.ixratec.ddbmanager.entities.RecievedSharedEntity;
import com.ixratec.ddbmanager.entities.SessionEntity;
import com.ixratec.ddbmanager.entities.SharedEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DoctorManager implements DoctorEntityDao
{
    /**
     * Kept for the BatchLoader tasks, which are built from the raw client rather than the mapper.
     */
    private AmazonDynamoDBClient client;
    private DynamoDBMapper mapper;
    /**
     * Id registry taken from the shared ClientFactory instance; deleteDoctor removes the deleted
     * doctor's id from it.
     */
    private ItemSetStore idRegistry;
    
    @Override
    public DoctorEntity findDoctorByLogin(String login)
    {        
        // The login item holds only the doctor id, so a missing login yields null without a second
        // load.
        DoctorLogin loginEntity = mapper.load(DoctorLogin.class, login);
        DoctorEntity doctor = null;
        
        if (loginEntity != null)
            doctor = mapper.load(DoctorEntity.class, loginEntity.getId());
        
        return doctor;
    }
    
    @Override
    public DoctorEntity findDoctorByLoginWithSessionsPatients(String login)
    {
        // Elapsed times in this class are printed to standard output in milliseconds.
        long start = System.currentTimeMillis();
        DoctorEntity doctor = findDoctorByLogin(login);
        long end = System.currentTimeMillis();
        
        System.out.println("Getting by login: " + (end-start));
        // The doctor is loaded twice: once here by login, and again by id inside
        // findDoctorWithSessionsPatients.
        return doctor != null? findDoctorWithSessionsPatients(doctor.getId()) : null;
    }
    public DoctorManager(AmazonDynamoDBClient client)
    {
        this.client = client;
        this.mapper = new DynamoDBMapper(client);
        this.idRegistry = ClientFactory.getInstance(null, null).getDictionaryDao();
    }
    @Override
    public DoctorEntity findDoctor(String id)
    {
        return mapper.load(DoctorEntity.class, id);
    }
    @Override
    public DoctorEntity findDoctorWithSessionsPatients(String id) {
        long doctorStart = System.currentTimeMillis();
        DoctorEntity doctor = findDoctor(id);
        // An unknown id returns null before any loader or thread pool is created.
        if (doctor == null)
            return null;
        long doctorEnd = System.currentTimeMillis();
        System.out.println("Getting doctor spent time: " + (doctorEnd - doctorStart));

        List<PatientEntity> patientsList = null;
        List<SessionEntity> sessionsList = null;
        List<SharedRecord> recievedRecords = null;
        
        // Each loader fetches the entities whose ids the doctor item lists; the query collects the
        // SharedRecord items keyed by this doctor's id.
        BatchLoader<PatientEntity> loadPatients = new BatchLoader<>(
                PatientEntity.class, doctor.getPatients(), client);
        BatchLoader<SessionEntity> loadSessions = new BatchLoader<>(
                SessionEntity.class, doctor.getSessions(), client);
        
        EntityQuery<SharedRecord> queryRecieved =
                new EntityQuery<>(id, SharedRecord.class, mapper);
        
        
        Future<List<PatientEntity>> patientsFuture = null;
        Future<List<SessionEntity>> sessionsFuture = null;
        Future<List<SharedRecord>> recievedFuture = null;
        
        // Three threads, one per initial task, so all three loads run at the same time; the same
        // pool is reused for the follow-up loads below.
        ExecutorService pool = Executors.newFixedThreadPool(3);
        try
        {
            patientsFuture = pool.submit(loadPatients);
            sessionsFuture = pool.submit(loadSessions);
            recievedFuture = pool.submit(queryRecieved);
            
            long start = System.currentTimeMillis();
            
            // Polls every 10 ms until all three tasks finish, so the get calls below return at
            // once; a task failure surfaces from get as an ExecutionException, not here.
            while (!patientsFuture.isDone() ||
                   !sessionsFuture.isDone() ||
                   !recievedFuture.isDone())
            {
                Thread.sleep(10);
            }
            
            try
            {
                patientsList = patientsFuture.get();
            }
            catch(ExecutionException ex)
            {
                // Wraps the task's own exception in a ManagerException; once one future fails, the
                // later ones are not read.
                throw new ManagerException(ex.getCause());
            }
            try
            {
                sessionsList = sessionsFuture.get();
            }
            catch(ExecutionException ex)
            {
                throw new ManagerException(ex.getCause());
            }
            try
            {
                recievedRecords = recievedFuture.get();
            }
            catch(ExecutionException ex)
            {
                throw new ManagerException(ex.getCause());
            }
            
            doctor.setPatientsList(patientsList);
            doctor.setSessionsList(sessionsList);
            
            // A null or empty query result skips the second phase, leaving only the doctor's own
            // sessions and patients.
            if (recievedRecords != null && recievedRecords.size() > 0)
            {
                // Sets drop duplicate ids, so a session shared several times is loaded once.
                Set<String> ids = new HashSet<>();
                Set<String> patientIds = new HashSet<>();
                for (SharedRecord recievedSharedEntity : recievedRecords) {
                    ids.add(recievedSharedEntity.getRecordId());
                }

                loadSessions = new BatchLoader<>(SessionEntity.class, ids, client);
                sessionsFuture = pool.submit(loadSessions);
                while (!sessionsFuture.isDone()) {
                    Thread.sleep(10);
                }
                try {
                    List<SessionEntity> recieved = sessionsFuture.get();
                    // Each received session is marked as shared before its share records are
                    // applied.
                    for (SessionEntity sessionEntity : recieved) {
                        sessionEntity.setShared(true);
                        // Every share record naming this session is applied: the comment of the
                        // last matching record wins, and the session's patient is queued if any
                        // matching record allows personal data. Example: records (s1, "a", false)
                        // and (s1, "b", true) give s1 the comment "b" and queue its patient.
                        for (SharedRecord recievedSharedEntity : recievedRecords) {
                            if (recievedSharedEntity.getRecordId().equals(sessionEntity.getId())) {
                                sessionEntity.setSharedComment(recievedSharedEntity.getComment());
                                if (recievedSharedEntity.getShowPersonalData()) {
                                    patientIds.add(sessionEntity.getPatient());
                                }
                            }
                        }
                    }
                    // Received sessions are appended after the doctor's own sessions in the list
                    // set above.
                    doctor.getSessionsList().addAll(recieved);
                } catch (ExecutionException ex) {
                    throw new ManagerException(ex.getCause());
                }

                // Patients are loaded only for shares with showPersonalData set; other received
                // sessions keep their patient id without a matching entry in the patient list.
                if (patientIds.size() > 0)
                {
                    loadPatients = new BatchLoader<>(PatientEntity.class, patientIds, client);
                    patientsFuture = pool.submit(loadPatients);
                    try
                    {
                        // Here get blocks directly instead of polling first.
                        doctor.getPatientsList().addAll(patientsFuture.get());
                    }
                    catch(ExecutionException ex)
                    {
                        throw new ManagerException(ex.getCause());
                    }
                }
            }
            long end = System.currentTimeMillis();
            System.out.println("Waiting spent time: " + (end-start));
        }
        catch (InterruptedException ex)
        {
            // Restores the interrupt flag before wrapping, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new ManagerException(ex);
        }
        finally
        {
            // Runs on every exit path, including thrown ManagerExceptions; tasks already submitted
            // may still complete after shutdown.
            pool.shutdown();
        }
        
        return doctor;
    }
    
    @Override
    public void saveDoctor(DoctorEntity doctor)
    {
        saveDoctorWithConfig(doctor, null);
    }
    
    /**
     * A null config means UPDATE, which leaves attributes the entity class does not model
     * untouched, while CLOBBER callers replace whole items. A null doctor writes nothing.
     */
    private void saveDoctorWithConfig(DoctorEntity doctor, DynamoDBMapperConfig config)
    {
        if (config == null)
            config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
        
        if (doctor != null)
        {
            mapper.save(doctor, config);
            // The login item is rewritten with the same config on every save; when the login
            // changes, updateDoctor deletes the old login item before calling this.
            DoctorLogin login = new DoctorLogin(doctor.getId(), doctor.getLogin());
            mapper.save(login, config);
        }
    }
    @Override
    public void removeById(String id)
    {
        // An unknown id gives null, which deleteDoctor ignores.
        DoctorEntity doctor = findDoctor(id);
        deleteDoctor(doctor);
    }
    @Override
    public void deleteDoctor(DoctorEntity doctor)
    {
        if (doctor != null)
        {
            // Deletes the doctor first, then its login item, then its id from the registry.
            mapper.delete(doctor);
            Set<String> toDel = new HashSet<>();
            toDel.add(doctor.getId());
            // The login item is loaded by the doctor's current login so that it can be passed to
            // delete.
            DoctorLogin loginEntity = mapper.load(DoctorLogin.class, doctor.getLogin());
            mapper.delete(loginEntity);
            idRegistry.removeDoctorIds(toDel);
        }
    }
    @Override
    public DoctorEntity findDoctorConsistent(String id)
    {
        // Same as findDoctor but with a strongly consistent read, so a write that has just
        // completed is visible.
        return mapper.load(DoctorEntity.class, id, 
                new DynamoDBMapperConfig(DynamoDBMapperConfig.
                        ConsistentReads.CONSISTENT));
    }
    @Override
    public void replaceDoctor(DoctorEntity doctor)
    {
        // CLOBBER replaces both the doctor item and its login item entirely.
        DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
        saveDoctorWithConfig(doctor, config);
    }
    
    @Override
    public void shareRecord(DoctorEntity currentDoctor, 
                            String recieveDoctor,
                            String sessionId,
                            String comment,
                            Boolean showPersonalData)
    {
        // A null showPersonalData defaults to true.
        SharedEntity sharedEntity = new SharedEntity(sessionId,
                recieveDoctor, 
                comment,
                (showPersonalData == null) ? true : showPersonalData);
        
        // The share is stored on the sender's record first, then saved with CLOBBER as a
        // RecievedSharedEntity item.
        currentDoctor.addShared(sharedEntity);
        mapper.save(currentDoctor, null);
        RecievedSharedEntity recievedSharedEntity = sharedEntity.convertToRecievedSharedEntity();
        DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
        mapper.save(recievedSharedEntity, config);
        
    }
    @Override
    public void unshareRecord(DoctorEntity currentDoctor, 
                              String recieveDoctor,
                              String sessionId)
    {
        // Matching ignores case on both the session id and the receiving doctor id. Only the first
        // matching share is removed, and the loop stops right after the deletion, so the shifted
        // indexes are never read.
        for (int i=0; i < currentDoctor.getSharedList().size(); i++)
        {
            SharedEntity sharedEntity = currentDoctor.getSharedList().get(i);
            if (sharedEntity.getRecordId().equalsIgnoreCase(sessionId) &&
                sharedEntity.getDoctorId().equalsIgnoreCase(recieveDoctor))
            {
                currentDoctor.deleteShared(i);
                // The sender is saved with UPDATE before its received counterpart is deleted; with
                // no match nothing is written.
                saveDoctor(currentDoctor);
                RecievedSharedEntity recievedSharedEntity = sharedEntity.convertToRecievedSharedEntity();
                mapper.delete(recievedSharedEntity);
                break;
            }
        }
    }
    @Override
    public boolean isRegistered(String login)
    {
        // Checks only the login item, not the doctor item.
        return mapper.load(DoctorLogin.class, login) != null;
    }
    @Override
    public boolean isIdRegistered(String id) 
    {
        return findDoctor(id) != null;
    }

    @Override
    public void removeByLogin(String login) {
        DoctorEntity doctor = findDoctorByLogin(login);
        deleteDoctor(doctor);
    }

    @Override
    public void updateDoctor(DoctorEntity doctor) {
        if (doctor == null)
            return;
        // The stored copy is used both to detect a login change and to supply the relation lists
        // below.
        DoctorEntity retrievedDoctor = findDoctor(doctor.getId()); 
        // Rejects a change to a login that already has a login item; an unchanged login, or a
        // doctor not yet stored, skips this check.
        if (retrievedDoctor != null &&
                !doctor.getLogin().equals(retrievedDoctor.getLogin()) &&
                mapper.load(DoctorLogin.class, doctor.getLogin()) != null)
                throw new ManagerException("Such login already registered!");
    
        DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
        
        if (retrievedDoctor == null)
        {
            saveDoctorWithConfig(doctor, config);
        }
        else
        {
            // Relation lists come from the stored copy, so the incoming entity's sessions,
            // patients, colleagues and shares are ignored and CLOBBER keeps the stored ones.
            // Example: a profile edit carrying empty lists still keeps the stored lists.
            doctor.setSessions(retrievedDoctor.getSessions());
            doctor.setPatients(retrievedDoctor.getPatients());
            doctor.setColleagues(retrievedDoctor.getColleagues());
            doctor.setShared(retrievedDoctor.getShared());
            // The old login item is deleted before the save writes the new one; with an unchanged
            // login, the same key is deleted and then rewritten.
            DoctorLogin loginEntity = mapper.load(DoctorLogin.class, retrievedDoctor.getLogin());
            mapper.delete(loginEntity);
            saveDoctorWithConfig(doctor, config);
        }
    }
    
}
