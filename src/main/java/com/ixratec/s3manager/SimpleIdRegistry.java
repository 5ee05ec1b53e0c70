/*
 * Keeps one RangeDictionaryEntry item per id, with the type name (sessions, doctors, patients,
 * licenses or devices) as hash key and the id as range key. Getting ids queries every entry of a
 * type, adding writes one entry, and removing loads and deletes entries one at a time, so each
 * operation touches only the ids it names.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SimpleIdRegistry implements ItemSetStore
{
    private DynamoDBMapper mapper;

    public SimpleIdRegistry(AmazonDynamoDBClient client)
    {
        mapper = new DynamoDBMapper(client);
    }
    
    @Override
    public Set<String> getSessionIds() {
        return queryIds("sessions");
    }

    private Set<String> queryIds(String type)
    {
        
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(
            new AttributeValue().withS(type)); 
        // Queries by hash key only, returning all entries of the type.
        List<RangeDictionaryEntry> rdes = mapper.query(RangeDictionaryEntry.class, query);
        
        Set<String> res = new HashSet<String>();
        
        // No entries gives an empty set, never null.
        if (rdes != null && rdes.size() > 0)
        {
            for (RangeDictionaryEntry rde : rdes) {
                res.add(rde.getId());
            }
        }
        
        return res;
    }

    @Override
    public Set<String> getDoctorIds() {
        return queryIds("doctors");
    }

    @Override
    public Set<String> getPatientIds() {
           return queryIds("patients");
    }

    private void putId(String type, String id)
    {
        RangeDictionaryEntry rde = new RangeDictionaryEntry();
        rde.setType(type);
        rde.setId(id);
        
        DynamoDBMapperConfig config = 
            new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
        
        mapper.save(rde, config);
    }
    
    @Override
    public void addSessionId(String id) {
        putId("sessions", id);
    }

    @Override
    public void addDoctorId(String id) {
        putId("doctors", id);
    }

    @Override
    public void addPatientId(String id) {
        putId("patients", id);
    }
    
    private void removeIds(String type,
                           Set<String> ids)
    {
        // Each id costs one load and, if present, one delete; ids that are not stored are skipped.
        for (String id : ids) {
            RangeDictionaryEntry rde = 
                mapper.load(RangeDictionaryEntry.class, type, id);
            if (rde != null)
                mapper.delete(rde);
        }
    }

    @Override
    public void removeSessionIds(Set<String> sessions) {
        removeIds("sessions", sessions);
    }

    @Override
    public void removePatientIds(Set<String> patients) {
        removeIds("patients", patients);
    }

    @Override
    public void removeDoctorIds(Set<String> doctors) {
        removeIds("doctors", doctors);
    }

    @Override
    public Set<String> getLicenseIds() {
        return queryIds("licenses");
    }

    @Override
    public void addLicenseId(String id) {
        putId("licenses", id);
    }

    @Override
    public void removeLicenseIds(Set<String> licenses) {
        removeIds("licenses", licenses);
    }
    
    /**
     * Single-id form of removeIds; an absent entry is ignored.
     */
    private void removeId(String type, String id)
    {
        RangeDictionaryEntry element = mapper.load(
                RangeDictionaryEntry.class, type, id);
        if (element != null)
            mapper.delete(element);
    }

    @Override
    public void removeSessionId(String id) {
        removeId("sessions", id);
    }

    @Override
    public void removePatientId(String id) {
        removeId("patients", id);
    }

    @Override
    public void removeDoctorId(String id) {
        removeId("doctors", id);
    }

    @Override
    public void removeLicenseId(String id) {
        removeId("licenses", id);
    }

    @Override
    public Set<String> getDeviceIds() {
        return queryIds("devices");
    }

    @Override
    public void addDeviceId(String id) {
        putId("devices", id);
    }

    @Override
    public void removeDeviceIds(Set<String> devices) {
        removeIds("devices", devices);
    }

    @Override
    public void removeDeviceId(String id) {
        removeId("devices", id);
    }
    
}
