/*
 * Runs one DynamoDBMapper query, as a Callable, for the entities of the given class stored under
 * one hash key. The constructor only stores its arguments. The query is sent when call is invoked,
 * for instance by an executor, and the mapper supplied by the caller performs the mapping.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.ixratec.ddbmanager.entities.DynamoDBEntity;

import java.util.List;
import java.util.concurrent.Callable;

/**
 *
 * Thread for loading entities with given hash key
 * from amazon DynamoDb
 *
 */
public class QueryEntitiesByHashKeyThread<T extends DynamoDBEntity> implements Callable<List<T>> {

    private Class<T> clazz;
    private DynamoDBMapper mapper;

    private String hashKey;

    public QueryEntitiesByHashKeyThread(String hashKey, Class<T> clazz, DynamoDBMapper mapper) {

        this.clazz = clazz;
        this.mapper = mapper;
        this.hashKey = hashKey;
    }

    /**
     *
     * @return List of objects with all parameters loaded
     */
    @Override
    public List<T> call() throws Exception {

        // The hash key is sent as a string attribute value, so the target table's hash key must be
        // of string type.
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(hashKey));
        return mapper.query(clazz, query);
    }
}
