/*
 * Stores DeviceSession items through a DynamoDBMapper, with the device id as hash key and the
 * session as range key.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.ixratec.ddbmanager.dao.DeviceSessionsDao;

import java.util.List;

public class DynamoSessionStore implements DeviceSessionsDao {
    private DynamoDBMapper mapper;
    public DynamoSessionStore(AmazonDynamoDBClient dynamoClient) {
        this.mapper = new DynamoDBMapper(dynamoClient);
	}
	@Override
	public List<DeviceSession> getSessions(String deviceId) {
		
		// Queries with only the hash key and no range condition, so every session stored under the
		// device id comes back.
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(deviceId));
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
		// Needs both keys. The mapper's load returns null when no item matches.
		return mapper.load(DeviceSession.class, deviceId, session);
	}
		
}
