package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;

import java.util.List;

public class DynamoSessionStore implements RecordStore {
    private DynamoDBMapper mapper;
    public DynamoSessionStore(AmazonDynamoDBClient dynamoClient) {
        this.mapper = new DynamoDBMapper(dynamoClient);
	}
	@Override
	public List<DeviceSession> findAllByKey(String deviceId) {
		
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(deviceId));
		return mapper.query(DeviceSession.class, query);
	}

	@Override
	public void save(DeviceSession ds) {
		mapper.save(ds);
	}

	@Override
	public void delete(DeviceSession ds) {
		mapper.delete(ds);
	}

	@Override
	public DeviceSession findByKeys(String deviceId, String session) {
		return mapper.load(DeviceSession.class, deviceId, session);
	}
		
}
