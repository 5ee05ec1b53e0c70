/*
 * Keeps each doctor–patient association in two DynamoDB tables, one keyed by doctor and one keyed
 * by patient, so either side can be listed with a single hash-key query. Adding or removing an
 * association writes or deletes the entry in both tables. The two direction-specific loads are
 * what removal uses to find those entries.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.ixratec.ddbmanager.entities.UserDoctorPatientsEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Associations maps DAO implementation
 * */
public class DynamoDoctorPatientRepository implements IndexDao {
	private DynamoDBMapper mapper;
	
	public  DynamoDoctorPatientRepository(AmazonDynamoDBClient client)
	{
		mapper=new DynamoDBMapper(client);

	}

	@Override
	public Set<String> findIndexKeys(String docId) {
		
		Set<String> set=new HashSet<String>();
		// Queries the doctor-keyed table by hash key only, so every patient row for this doctor is
		// returned; a patient id seen twice collapses in the set.
		DynamoDBQueryExpression query=new DynamoDBQueryExpression(
				new AttributeValue().withS(docId));
		List<UserDoctorPatientsEntity> list=mapper.query(UserDoctorPatientsEntity.class, query);
		for(UserDoctorPatientsEntity userDoctorPatientsEntity:list)
		{
			set.add(userDoctorPatientsEntity.getPatId());
		}	
		return set;
	}

	@Override
	public Set<String> findIndexValues(String patId) {
	
		Set<String> set=new HashSet<String>();			
		// Same pattern on the patient-keyed table: the hash key is the patient id and each row
		// contributes one doctor id.
		DynamoDBQueryExpression query=new DynamoDBQueryExpression(
				new AttributeValue().withS(patId));
		List<PatientDoctor> list=mapper.query(PatientDoctor.class, query);
		
		for(PatientDoctor userPatientDoctorsEntity:list)
		{
			set.add(userPatientDoctorsEntity.getDocId());
		}		
		
		return set;
	}

	@Override
	public void addIndexEntry(String docId, String patId) {
		// stores the association in both directions
		DynamoDBMapperConfig config=
				new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
		// CLOBBER replaces any item already stored under the same keys, so adding an existing pair
		// again leaves one entry per table instead of failing.
		UserDoctorPatientsEntity userDoctorPatientsEntity= new UserDoctorPatientsEntity(docId, patId);
		mapper.save(userDoctorPatientsEntity,config);
		
		PatientDoctor userPatientDoctorsEntity= new PatientDoctor(docId, patId);
		mapper.save(userPatientDoctorsEntity,config);		
		
	}

	@Override
	public void removeIndexEntry(String docId, String patId) {
		// deletes the association in both directions
		UserDoctorPatientsEntity dp = findIndex(docId, patId);
		// Each side is deleted only if its load found it, so a pair present in just one table is
		// still cleaned up and an absent pair is a no-op.
		if(dp != null) mapper.delete(dp);
		
		PatientDoctor pd = findIndexEntry(docId, patId);
		if(pd != null) mapper.delete(pd);
						
	}

	@Override
	public UserDoctorPatientsEntity findIndex(String docId, String patId)
	{
		return  mapper.load(UserDoctorPatientsEntity.class, docId, patId);
	}
	
	@Override
	public PatientDoctor findIndexEntry(String docId, String patId)
	{	
		// The patient-keyed table takes the patient id as hash key, so the arguments go in the
		// reverse order of the doctor-keyed load above.
		return mapper.load(PatientDoctor.class, patId, docId);
	}
	
	

}
