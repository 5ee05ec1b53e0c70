package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.ixratec.ddbmanager.entities.UserKeyEntity;

public class DynamoDBUserKeyDao implements UserKeyDao {

	private DynamoDBMapper mapper;
	
	public DynamoDBUserKeyDao(AmazonDynamoDBClient client) {
		mapper = new DynamoDBMapper(client);
	}
	
	@Override
	public UserKeyEntity get(String id) {
		return mapper.load(UserKeyEntity.class, id);
	}

	@Override
	public void save(UserKeyEntity key) {
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
		mapper.save(key, config);
	}

	@Override
	public void update(UserKeyEntity key) {
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
		mapper.save(key, config);
	}

	@Override
	public void delete(UserKeyEntity key) {
		mapper.delete(key);
	}

	@Override
	public void delete(String id) {
		UserKeyEntity key = get(id);
		if(key != null ) delete(key);
	}

}
