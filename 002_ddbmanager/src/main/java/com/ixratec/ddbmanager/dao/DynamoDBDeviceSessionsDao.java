package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.ixratec.ddbmanager.entities.DeviceSessionsEntity;

import java.util.List;

public class DynamoDBDeviceSessionsDao implements DeviceSessionsDao {
	
	private DynamoDBMapper mapper;
	
	public DynamoDBDeviceSessionsDao(AmazonDynamoDBClient client){
		mapper = new DynamoDBMapper(client);
	}
	

	@Override
	public List<DeviceSessionsEntity> getSessions(String device_id) {
		AttributeValue hash = new AttributeValue().withS(device_id); 
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(hash);
		return mapper.query(DeviceSessionsEntity.class, query);
	}


	@Override
	public void add(DeviceSessionsEntity ds) {
		mapper.save(ds);
		
	}


	@Override
	public void delete(DeviceSessionsEntity ds) {
		mapper.delete(ds);
		
	}


	@Override
	public DeviceSessionsEntity get(String deviceId, String session) {
		return mapper.load(DeviceSessionsEntity.class,deviceId,session);
	}

}
