/*
 * Fetches DynamoDB items of one annotated entity type by their string hash keys and turns each
 * into an entity object. loadAll splits the id set into chunks and hands each chunk to loadBatch.
 * loadBatch sends batch-get requests and resends any unprocessed keys until none remain. The table
 * name comes from the entity class's DynamoDBTable annotation, and the mapper wraps the same
 * client the requests go through. call lets an executor run the whole load as a task.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodb.model.BatchGetItemResult;
import com.amazonaws.services.dynamodb.model.BatchResponse;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.KeysAndAttributes;
import com.ixratec.ddbmanager.entities.DynamoDBEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class BatchLoader<T extends DynamoDBEntity> implements Callable{
	private Class<T> entityClass;
	private Set<String> ids;
	private DynamoDBMapper mapper;
	private AmazonDynamoDBClient client;

	public BatchLoader(Class<T> clazz, Set<String> ids, AmazonDynamoDBClient client){
		this.entityClass = clazz;
		this.ids = ids;
		this.client = client;
		this.mapper = new DynamoDBMapper(client);
	}

	/**
	 * Precondition: clazz must carry DynamoDBTable; otherwise getAnnotation returns null and this
	 * line throws NullPointerException.
	 */
	private String tableNameOf(Class<T> clazz){
		DynamoDBTable table = clazz.getAnnotation(DynamoDBTable.class);
		return table.tableName();
	}
	
	public List<T> loadAll() throws Exception {
		long start = System.currentTimeMillis();
		List<T> resultList = new ArrayList<>();
		if (this.ids == null || this.ids.size() == 0) return resultList;
		// Only sets of more than 100 ids are chunked; 100 or fewer go to loadBatch as a single
		// request.
		if (ids.size() > 100) {
			int maxBatch = 100;
			Set<String> idSet = new HashSet<>(maxBatch);
			int counter = 0;
			for (String id : ids) {
				// A chunk is sent once it holds 99 ids, so 250 ids go out in requests of 99, 99
				// and 52 keys.
				if (counter >= maxBatch-1) {
					resultList.addAll(loadBatch(idSet));					
					// Clearing is safe here because loadBatch has already copied these ids into
					// its own key array.
					idSet.clear();
					counter = 0;
				}
				idSet.add(id);
				counter++;
			}
			if (idSet.size() > 0 ) {
				resultList.addAll(loadBatch(idSet));
			}
		} else {
			resultList = loadBatch(ids);			
		}
		long end = System.currentTimeMillis();
		System.out.println("Data loaded in "+(end-start));
		return resultList;
	}	

	private List<T> loadBatch(Set<String> ids) {
		Map<String,KeysAndAttributes> requestItems = new HashMap<String, KeysAndAttributes>();
		String tableName = tableNameOf(entityClass);
		List<T> resultList = new ArrayList<>();
		BatchGetItemResult result;
		if (ids == null) return resultList;
		Key[] keys=new Key[ids.size()];
		int i=0;
		for (String keyStr : ids){
			// Each key carries only a string hash key, so this fits tables keyed by a single
			// string attribute.
			keys[i] = new Key().withHashKeyElement(new AttributeValue().withS(keyStr));
			i++;
		}
		requestItems.put(tableName, new KeysAndAttributes().withKeys(keys));
		BatchGetItemRequest request = new BatchGetItemRequest();
		// repeat until the service reports no unprocessed keys
		do{
			request.withRequestItems(requestItems);
			System.out.println("Start requesting entities");
			result = client.batchGetItem(request);
			// The response map may lack this table when no item came back, so the null check is
			// needed.
			BatchResponse results = result.getResponses().get(tableName);
			if (results!=null) {
				for (Map<String, AttributeValue> item : results.getItems()) {
					resultList.add( mapper.marshallIntoObject(entityClass,item) );
				}
			}
			// The next pass asks only for the keys the service left unprocessed; an empty map ends
			// the loop.
			requestItems= result.getUnprocessedKeys();
		} while (result.getUnprocessedKeys().size()>0);
		return resultList;
	}

	/**
	 * Returns the List from loadAll as a plain Object, which is what the raw Callable requires.
	 */
	@Override
	public Object call() throws Exception {
		return loadAll();
	}
}
