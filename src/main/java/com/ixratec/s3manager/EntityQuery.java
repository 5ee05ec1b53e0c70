/*
 * Wraps a DynamoDBMapper query for all items that share one hash key. Because it is a Callable,
 * the query can be handed to an executor and run on another thread. The hash key, entity class and
 * mapper are fixed at construction, and call simply delegates to queryByHashKey.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.ixratec.ddbmanager.entities.DynamoDBEntity;

import java.util.List;
import java.util.concurrent.Callable;

public class EntityQuery<T extends DynamoDBEntity> implements Callable {

	private Class<T> entityClass;
	
	private DynamoDBMapper mapper;
	
	private String hashKey;
	
	public EntityQuery(String hashKey, Class<T> clazz, DynamoDBMapper mapper) {
		
		this.entityClass = clazz;
		this.mapper = mapper;
		this.hashKey = hashKey;
	
	}

	public List<T> queryByHashKey() throws Exception {
		
		// The hash key is sent as a string attribute value and no range condition is set, so items
		// match on the hash key alone.
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(hashKey));
		return mapper.query(entityClass, query);
		
	}

	@Override
	public Object call() throws Exception {
	
		return queryByHashKey();
	
	}

}
