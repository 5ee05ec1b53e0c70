/*
 * Reads, writes and deletes UserKeys items by id through one DynamoDBMapper; save and update
 * differ only in the mapper's save behavior.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.ixratec.s3manager.UserKeys;

public class DynamoDBUserKeyDao implements UserKeyDao {

	private DynamoDBMapper mapper;
	
	public DynamoDBUserKeyDao(AmazonDynamoDBClient client) {
		mapper = new DynamoDBMapper(client);
	}
	
	@Override
	public UserKeys get(String id) {
		return mapper.load(UserKeys.class, id);
	}

	@Override
	public void save(UserKeys key) {
		// CLOBBER replaces the whole stored item, dropping attributes the object does not carry.
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
		mapper.save(key, config);
	}

	@Override
	public void update(UserKeys key) {
		// UPDATE writes the object's modeled attributes and leaves unmodeled ones on the stored
		// item.
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
		mapper.save(key, config);
	}

	@Override
	public void delete(UserKeys key) {
		mapper.delete(key);
	}

	@Override
	public void delete(String id) {
		UserKeys key = get(id);
		// An id with no stored item is ignored instead of being passed to delete.
		if(key != null ) delete(key);
	}

}
