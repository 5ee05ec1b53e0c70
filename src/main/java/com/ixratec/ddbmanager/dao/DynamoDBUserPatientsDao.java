/*
 * Keeps doctor–patient links as two mirrored items. UserDoctorPatientsEntity has the doctor id as
 * hash key and the patient id as range key; UserPatientDoctorsEntity has them the other way round.
 * add writes both and delete removes both, so a hash-key query on either id lists the other side.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.ixratec.ddbmanager.entities.UserDoctorPatientsEntity;
import com.ixratec.ddbmanager.entities.UserPatientDoctorsEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DynamoDBUserPatientsDao implements UserPatientsDao {
    private DynamoDBMapper mapper;
    public DynamoDBUserPatientsDao(AmazonDynamoDBClient client){
        mapper = new DynamoDBMapper(client);
    }



    @Override
    public Set<String> getPatients(String docId) {
        Set<String> set = new HashSet<String>();
        // A hash-key-only query returns every link stored for this doctor. The set drops repeated
        // ids and does not keep query order.
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(docId));
        List<UserDoctorPatientsEntity> list = mapper.query(UserDoctorPatientsEntity.class, query);
        for (UserDoctorPatientsEntity userDoctorPatientsEntity : list){
            set.add(userDoctorPatientsEntity.getPatId());
        }
        return set;
    }

    @Override
    public Set<String> getDoctors(String patId) {
        Set<String> set = new HashSet<String>();
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(patId));
        // Same as getPatients, but on the mirrored items keyed by patient id.
        List<UserPatientDoctorsEntity> list = mapper.query(UserPatientDoctorsEntity.class, query);
        for (UserPatientDoctorsEntity userPatientDoctorsEntity : list){
            set.add(userPatientDoctorsEntity.getDocId());
        }
        return set;
    }

    @Override
    public void add(String docId, String patId) {
        DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
        mapper.save(new UserDoctorPatientsEntity(docId, patId),config);
        // Both constructors take docId first; the key swap lives in the entity, as the load in
        // getUserPatientDoctorsEntity shows.
        mapper.save(new UserPatientDoctorsEntity(docId,patId), config);
    }

    @Override
    public void delete(String docId, String patId) {
        // Each side is loaded and deleted on its own, so a link that is missing one of its two
        // items still has the other removed.
        UserDoctorPatientsEntity dp = getUserDoctorPatientsEntity(docId,patId);
        if(dp != null) mapper.delete(dp);
        UserPatientDoctorsEntity pd = getUserPatientDoctorsEntity(docId,patId);
        if(pd != null) mapper.delete(pd);
    }

    @Override
    public UserDoctorPatientsEntity getUserDoctorPatientsEntity(String docId, String patId) {
        return mapper.load(UserDoctorPatientsEntity.class, docId, patId);
    }

    @Override
    public UserPatientDoctorsEntity getUserPatientDoctorsEntity(String docId, String patId) {
        // Keys are passed as patId then docId because this item's hash key is the patient id.
        return mapper.load(UserPatientDoctorsEntity.class, patId, docId);
    }
}
