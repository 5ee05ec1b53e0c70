package com.ixratec.ddbmanager.dao;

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

/**
 *
 * Thread for loading entities from amazon DynamoDb
 *
 */
public class LoadEntitiesThread<T extends DynamoDBEntity> implements Callable<List<T>> {

    private DynamoDBMapper mapper;
    private AmazonDynamoDBClient client;

    private Class<T> clazz;
    private Set<String> ids;

    public LoadEntitiesThread(Class<T> clazz, Set<String> ids, AmazonDynamoDBClient client) {
        this.clazz = clazz;
        this.ids = ids;
        this.client = client;
        //mapper for easy mapping between amazon entity and java classes
        this.mapper = new DynamoDBMapper(client);
    }

    /**
     * @param clazz
     * @return table name from the DynamoDBTable annotation of the given class
     */
    private String getTableName(Class<T> clazz) {
        // getAnnotation returns null for a class without @DynamoDBTable, so the next line then
        // throws NullPointerException.
        DynamoDBTable table = clazz.getAnnotation(DynamoDBTable.class);
        return table.tableName();
    }

    /**
     *
     * @return List of objects with all parameters loaded
     */
    @Override
    public List<T> call() throws Exception {

        //start timing
        final long start = System.currentTimeMillis();
        List<T> resultList = new ArrayList<T>();

        // Null or empty input returns an empty list without calling DynamoDB.
        if (ids == null || ids.size() == 0)
            return resultList;

        // Above 100 ids the set is split into batches of 99, while exactly 100 ids go in one
        // request. For example, 250 ids give requests of 99, 99 and 52.
        if (ids.size() > 100) {
            //make requests in batches of 99 ids
            Set<String> idSet = new HashSet<String>(100);
            int counter = 0;
            for (String id : ids) {
                // The check runs before adding, so each flushed batch holds exactly 99 ids.
                if (counter >= 99) {
                    resultList.addAll(requestNext(idSet));
                    // Clearing is fine here because requestNext has already copied the ids into
                    // its own keys array.
                    idSet.clear();
                    counter = 0;
                }
                idSet.add(id);
                counter++;
            }
            //add last set if any is left
            if (idSet.size() > 0)
                resultList.addAll(requestNext(idSet));
        } else {
            resultList = requestNext(ids);
        }

        final long end = System.currentTimeMillis();
        System.out.println("Data loaded in " + (end - start));

        return resultList;
    }

    /**
     *
     * @param ids Set of object ids for loading
     * @return List of objects by given ids
     */
    private List<T> requestNext(Set<String> ids) {

        Map<String, KeysAndAttributes> requestItems = new HashMap<String, KeysAndAttributes>();
        String tableName = getTableName(clazz);
        List<T> resultList = new ArrayList<T>();

        if (ids == null) {
            return resultList;
        }

        //make keys for request
        Key[] keys = new Key[ids.size()];
        int i = 0;
        for (String keyStr : ids) {
            // Each id becomes a string hash key with no range key.
            keys[i] = new Key().withHashKeyElement(new AttributeValue().withS(keyStr));
            i++;
        }

        requestItems.put(tableName, new KeysAndAttributes().withKeys(keys));

        BatchGetItemResult result;
        BatchGetItemRequest request = new BatchGetItemRequest();
        // Repeats with only the unprocessed keys until DynamoDB reports none left, collecting
        // results from every round.
        do {
            //make request
            request.withRequestItems(requestItems);
            System.out.println("Start requesting entities");
            result = client.batchGetItem(request);

            // The table may be absent from the response, and then this round adds nothing.
            BatchResponse results = result.getResponses().get(tableName);

            if (results != null) {
                for (Map<String, AttributeValue> item : results.getItems()) {
                    //map item from Amazon entity to given class T
                    resultList.add(mapper.marshallIntoObject(clazz, item));
                }
            }

            // Check for unprocessed keys and request them again
            requestItems = result.getUnprocessedKeys();

        } while (result.getUnprocessedKeys().size() > 0);

        return resultList;
    }
}
