/*
 * Keeps sets of session, doctor and patient ids in paged Dictionary items, keyed by the type name
 * and a page number. New ids go into the open page numbered -1; when it holds 100 ids, they move
 * to a new numbered page and the open page starts empty. Reads query every page of a type and
 * merge their sets, and removals rewrite only the pages that lost ids. The license and device
 * methods and the single-id removals do nothing, and their getters return null.
 */
package com.ixratec.s3manager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PagedIdRegistry implements ItemSetStore
{
    private DynamoDBMapper mapper;
    /**
     * Size at which the open page's ids move to a new numbered page.
     */
    private static final int MAX_IDS_PER_PAGE = 100;
    private static final int MAX_SAVE_RETRIES = 10;
    public PagedIdRegistry(AmazonDynamoDBClient client)
    {
        mapper = new DynamoDBMapper(client);
    }

    @Override
    public Set<String> getSessionIds() {
        return getIdsByType("sessions");
    }

    private Set<String> getIdsByType(String type)
    {
        Set<String> result = new HashSet<>();
        List<Dictionary> entities = queryPages(type);
        for (Dictionary dictionaryEntity : entities) {
            if (dictionaryEntity.getIds() != null)
                result.addAll(dictionaryEntity.getIds());
        }
        return result;
    }
    
    private Dictionary loadPage(String type)
    {
        // Page -1 is the open page that receives new ids.
        return mapper.load(Dictionary.class, type, -1);
    }
    
    private List<Dictionary> queryPages(String type)
    {
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(
            new AttributeValue().withS(type)); 
        try {
            return mapper.query(Dictionary.class, query);
        }
        catch (Exception ex)
        {
            // Any query failure is wrapped in a ManagerException.
            throw new ManagerException(ex);
        }
    }

    @Override
    public Set<String> getDoctorIds() {
        return getIdsByType("doctors");
    }

    @Override
    public Set<String> getPatientIds() {
           return getIdsByType("patients");
    }

    private void addId(String type, String id)
    {
        addId(type, id, MAX_SAVE_RETRIES);
    }

    private void addId(String type, String id, int retries)
    {
        Dictionary last = loadPage(type);
         
        if (last == null)
        {
            last = new Dictionary();
            last.setNumber(-1);
            last.setType(type);
            last.setIds(new HashSet<String>());
            // The open page's previousNumber holds the highest numbered page created so far; 0
            // means none yet.
            last.setPreviousNumber(0);
        }
        if (last.getIds() == null)
            last.setIds(new HashSet<String>());
        last.getIds().add(id);
        
        int maxNum = last.getPreviousNumber();

        // Example: previousNumber 0 and 99 ids; adding one makes 100, so the ids become page 1,
        // the open page's ids are cleared and its previousNumber becomes 1. The next overflow
        // creates page 2.
        if (last.getIds().size() >= MAX_IDS_PER_PAGE)
        {
            maxNum++;
            Dictionary dictionaryEntity = new Dictionary();
            dictionaryEntity.setType(type);
            dictionaryEntity.setNumber(maxNum);
            dictionaryEntity.setPreviousNumber(maxNum-1);
            dictionaryEntity.setIds(last.getIds());
            // Set to null rather than an empty set, since DynamoDB does not store empty sets.
            last.setIds(null);
            last.setPreviousNumber(maxNum);
            
            // The numbered page is saved before the open page.
            mapper.save(dictionaryEntity);
        }

        DynamoDBMapperConfig config = 
            new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
        try
        {
            mapper.save(last, config);
        }
        catch (AmazonClientException e)
        {
            // Retry the whole update after a failed save, at most MAX_SAVE_RETRIES times
            e.printStackTrace();
            if (retries == 0)
                throw e;
            // Each retry reloads the open page, so the id is applied to freshly loaded state; once
            // retries reaches 0 the exception propagates.
            addId(type, id, retries - 1);
        }
    }
    
    @Override
    public void addSessionId(String id) {
        addId("sessions", id);
    }

    @Override
    public void addDoctorId(String id) {
        addId("doctors", id);
    }

    @Override
    public void addPatientId(String id) {
        addId("patients", id);
    }
    private void removeIds(Set<String> forDelete, String type)
    {
        List<Dictionary> entities = queryPages(type);
        for (Dictionary dictionaryEntity : entities) {
            Set<String> ids = dictionaryEntity.getIds();
            // removeAll returns true only when something was removed, so untouched pages are not
            // saved.
            if (ids != null && ids.removeAll(forDelete))
            {
                // An emptied set becomes null, since DynamoDB does not store empty sets.
                if (ids.isEmpty()) {
                    ids = null;
                }

                dictionaryEntity.setIds(ids);
                DynamoDBMapperConfig config = 
                    new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
                mapper.save(dictionaryEntity, config);
            }
        }
    }

    @Override
    public void removeSessionIds(Set<String> sessions) {
        removeIds(sessions, "sessions");
    }

    @Override
    public void removePatientIds(Set<String> patients) {
        removeIds(patients, "patients");
    }

    @Override
    public void removeDoctorIds(Set<String> doctors) {
        removeIds(doctors, "doctors");
    }

    @Override
    public Set<String> getLicenseIds() {
        return null;
    }

    @Override
    public void addLicenseId(String id) {
    }

    @Override
    public void removeLicenseIds(Set<String> licenses) {
    }

    @Override
    public void removeSessionId(String id) {
    }

    @Override
    public void removePatientId(String id) {
    }

    @Override
    public void removeDoctorId(String id) {
    }

    @Override
    public void removeLicenseId(String id) {
    }

    @Override
    public Set<String> getDeviceIds() {
        return null;
    }

    @Override
    public void addDeviceId(String id) {
    }

    @Override
    public void removeDeviceIds(Set<String> devices) {
    }

    @Override
    public void removeDeviceId(String id) {
    }
}
