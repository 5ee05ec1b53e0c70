/*
 * Keeps the set of known ids for each kind in DynamoDB items that share the kind as hash key and
 * differ by a numeric range key. The item numbered -1 collects new ids; once it holds MAX_IDS ids
 * they move to a new item numbered one above the last full one, and the -1 item records that
 * number in previousNumber. Reads union the ids of every item of a kind, and deletes rewrite only
 * the items that lost ids.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.ixratec.ddbmanager.exceptions.DynamoManagerRuntimeException;
import com.ixratec.s3manager.Dictionary;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DynamoDBDictionaryDao implements DictionaryDao {

	private DynamoDBMapper mapper;
	/**
	 * Capacity of the -1 item's id set; reaching it moves the ids into a new numbered item.
	 */
	private static final int MAX_IDS = 100;
	private static final int MAX_SAVE_RETRIES = 10;

	public DynamoDBDictionaryDao(AmazonDynamoDBClient client) {
		mapper = new DynamoDBMapper(client);
	}

	@Override
	public Set<String> getAllSessions() {
		return queryAll(SESSIONS);
	}

	private Set<String> queryAll(String type) {
		// A set merges ids found in more than one item; items whose ids attribute is absent are
		// skipped.
		Set<String> result = new HashSet<String>();
		List<Dictionary> entities = queryAllEntities(type);
		
		for (Dictionary dictionaryEntity : entities) {
			if (dictionaryEntity.getIds() != null) result.addAll(dictionaryEntity.getIds());
		}
		
		return result;
	}

	private Dictionary getLast(String type) {
		// -1 is the range key of the open item that receives new ids.
		return mapper.load(Dictionary.class, type, -1);
	}

	private List<Dictionary> queryAllEntities(String type) {
		AttributeValue hash = new AttributeValue().withS(type);
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(hash);
		try {
			return mapper.query(Dictionary.class, query);
		} catch (Exception e) {
			throw new DynamoManagerRuntimeException(e);
		}

	}

	@Override
	public Set<String> getAllDoctors() {

		return queryAll(DOCTORS);
	}

	@Override
	public Set<String> getAllPatients() {

		return queryAll(PATIENTS);
	}

	private void add(String type, String id) {
		add(type, id, MAX_SAVE_RETRIES);
	}

	private void add(String type, String id, int retries) {
		// Each attempt, retries included, reloads the -1 item so it starts from the stored state.
		Dictionary last = getLast(type);
		// First id of a kind: start a fresh open item with no full items yet, so previousNumber is
		// 0.
		if (last == null) {
			last = new Dictionary();
			last.setNumber(-1);
			last.setType(type);
			last.setIds(new HashSet<String>());
			last.setPreviousNumber(0);
		}

		if (last.getIds() == null) last.setIds(new HashSet<String>());
		last.getIds().add(id);
		int maxNum = last.getPreviousNumber();
		// Example: with previousNumber 0, the add that brings the set to 100 ids writes item 1
		// holding those ids with previousNumber 0, then empties the -1 item and sets its
		// previousNumber to 1; the next overflow writes item 2.
		if (last.getIds().size() >= MAX_IDS) {

			maxNum = maxNum + 1;
			Dictionary dictionaryEntity = new Dictionary();
			dictionaryEntity.setType(type);
			dictionaryEntity.setNumber(maxNum);
			dictionaryEntity.setPreviousNumber(maxNum - 1);
			dictionaryEntity.setIds(last.getIds());
			last.setIds(null);
			last.setPreviousNumber(maxNum);
			// The full item is written before the -1 item; if saving the -1 item then fails, its
			// stored state is unchanged, so the retry rebuilds and overwrites the same numbered
			// item.
			mapper.save(dictionaryEntity);

		}

		// With UPDATE behaviour a null attribute is removed from the stored item, which is how the
		// ids emptied by an overflow are cleared.
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(
				DynamoDBMapperConfig.SaveBehavior.UPDATE);

		try {
			mapper.save(last, config);
		} catch (AmazonClientException e) {
			e.printStackTrace();
			// retry until the save succeeds, at most MAX_SAVE_RETRIES times
			if (retries == 0) throw e;
			add(type, id, retries - 1);
		}

	}

	@Override
	public void addSession(String id) {

		add(SESSIONS, id);
	}

	@Override
	public void addDoctor(String id) {
		add(DOCTORS, id);

	}

	@Override
	public void addPatient(String id) {
		add(PATIENTS, id);

	}

	private void deleteAll(Set<String> forDelete, String type) {
		List<Dictionary> entities = queryAllEntities(type);
		
		for (Dictionary dictionaryEntity : entities) {
			Set<String> ids = dictionaryEntity.getIds();
			// removeAll returns true only if something was removed, so items holding none of the
			// ids are not written.
			if(ids != null && ids.removeAll(forDelete)){
				if (ids.isEmpty()) {
					ids = null;// if set is empty, need to nullify one item
									// to save object.
				}
				dictionaryEntity.setIds(ids);
				DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
				mapper.save(dictionaryEntity,config);
			}
			
		}
	}

	@Override
	public void deleteSessions(Set<String> sessions) {
		deleteAll(sessions, SESSIONS);
	}

	@Override
	public void deletePatients(Set<String> patients) {
		deleteAll(patients, PATIENTS);

	}

	@Override
	public void deleteDoctors(Set<String> doctors) {
		deleteAll(doctors, DOCTORS);
	}

	@Override
	public Set<String> getAllLicenses() {
		return null;
	}

	@Override
	public void addLicense(String id) {

	}

	@Override
	public void deleteLicenses(Set<String> licenses) {

	}

	@Override
	public void deleteSession(String session) {

	}

	@Override
	public void deletePatient(String patient) {

	}

	@Override
	public void deleteDoctor(String doctor) {

	}

	@Override
	public void deleteLicense(String license) {

	}

	@Override
	public Set<String> getAllDevices() {
		return null;
	}

	@Override
	public void addDevice(String id) {

	}

	@Override
	public void deleteDevices(Set<String> devices) {

	}

	@Override
	public void deleteDevice(String device) {

	}

}
