/*
 * Keeps named sets of ids as RangeDictionaryEntry records, with a type string as the hash key and
 * the id as the range key. The types are sessions, doctors, patients, licenses and devices. Each
 * public method fixes a type and delegates to getAll, add, or one of the two delete helpers.
 * Listing a type queries its hash key.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.ixratec.s3manager.RangeDictionaryEntry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DynamoDBRangeKeyDictionaryDao implements DictionaryDao {
	
	private DynamoDBMapper mapper;
	
	public DynamoDBRangeKeyDictionaryDao(AmazonDynamoDBClient client) {
		mapper = new DynamoDBMapper(client);
	}

	@Override
	public Set<String> getAllSessions() {
		return getAll("sessions");
	}

	/**
	 * Returns a fresh set, and an empty set when the type has no entries.
	 */
	private Set<String> getAll(String type) {
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(type));
		List<RangeDictionaryEntry> rdes = mapper.query(RangeDictionaryEntry.class, query);
		Set<String> res = new HashSet<String>();
		if(rdes!=null && rdes.size()>0){
			for(RangeDictionaryEntry rde : rdes){
				res.add(rde.getId());
			}
		}
		return res;
	}

	@Override
	public Set<String> getAllDoctors() {
		return getAll("doctors");
	}

	@Override
	public Set<String> getAllPatients() {
		return getAll("patients");
	}

	/**
	 * Uses CLOBBER, so adding an id that is already present overwrites its entry instead of
	 * failing.
	 */
	private void add(String type, String id) {
		RangeDictionaryEntry rde = new RangeDictionaryEntry();
		rde.setType(type);
		rde.setId(id);
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
		mapper.save(rde, config);
	}

	@Override
	public void addSession(String id) {
		add("sessions", id);
	}

	@Override
	public void addDoctor(String id) {
		add("doctors", id);
	}

	@Override
	public void addPatient(String id) {
		add("patients", id);
	}

	/**
	 * Loads each id before deleting it and skips ids that are absent, at the cost of one read and
	 * one delete per id. An empty set does nothing.
	 */
	private void delete(String type, Set<String> ids) {
		for(String id : ids){
			RangeDictionaryEntry rde = mapper.load(RangeDictionaryEntry.class, type, id);
			if(rde!=null){
				mapper.delete(rde);
			}
		}
	}

	@Override
	public void deleteSessions(Set<String> sessions) {
		delete("sessions", sessions);
	}

	@Override
	public void deletePatients(Set<String> patients) {
		delete("patients", patients);
	}

	@Override
	public void deleteDoctors(Set<String> doctors) {
		delete("doctors", doctors);
	}

	@Override
	public Set<String> getAllLicenses() {
		return getAll("licenses");
	}

	@Override
	public void addLicense(String id) {
		add("licenses", id);
	}

	@Override
	public void deleteLicenses(Set<String> licenses) {
		delete("licenses", licenses);
	}
	
	/**
	 * The single-id version of the delete above: it does nothing when the entry is absent.
	 */
	private void delete(String type, String id){
		RangeDictionaryEntry element = mapper.load(RangeDictionaryEntry.class, type, id);
		if(element!=null){
			mapper.delete(element);
		}
	}

	@Override
	public void deleteSession(String id) {
		delete("sessions", id);
	}

	@Override
	public void deletePatient(String id) {
		delete("patients", id);
	}

	@Override
	public void deleteDoctor(String id) {
		delete("doctors", id);
	}

	@Override
	public void deleteLicense(String id) {
		delete("licenses", id);
	}

	@Override
	public Set<String> getAllDevices() {
		return getAll("devices");
	}

	@Override
	public void addDevice(String id) {
		add("devices", id);
	}

	@Override
	public void deleteDevices(Set<String> devices) {
		delete("devices", devices);
	}

	@Override
	public void deleteDevice(String id) {
		delete("devices", id);
	}

}
