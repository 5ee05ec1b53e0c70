/*
 * Stores DeviceSession objects through a DynamoDBMapper, with the device id as hash key and the
 * session as range key.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.ixratec.s3manager.DeviceSession;

import java.util.List;

public class DynamoDBDeviceSessionsDao implements DeviceSessionsDao {
	
	private DynamoDBMapper mapper;
	
	public DynamoDBDeviceSessionsDao(AmazonDynamoDBClient client){
		mapper = new DynamoDBMapper(client);
	}
	

	@Override
	public List<DeviceSession> getSessions(String deviceId) {
		// A query on the hash key alone returns every DeviceSession stored under this device id,
		// whatever its range key.
		AttributeValue hash = new AttributeValue().withS(deviceId); 
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(hash);
		return mapper.query(DeviceSession.class, query);
	}


	@Override
	public void add(DeviceSession ds) {
		mapper.save(ds);
		
	}


	@Override
	public void delete(DeviceSession ds) {
		mapper.delete(ds);
		
	}


	@Override
	public DeviceSession get(String deviceId, String session) {
		// Loads by hash and range key; yields null when no such item exists.
		return mapper.load(DeviceSession.class,deviceId,session);
	}

}
