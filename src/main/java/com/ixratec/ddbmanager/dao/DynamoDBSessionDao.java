/*
 * Reads, writes and deletes SessionEntity items in DynamoDB through a DynamoDBMapper built over
 * the given client, which getSessions also hands, with the id set, to LoadEntitiesThread. Both
 * write paths go through one private save that ignores null sessions: saveOrUpdate uses UPDATE
 * behaviour with retries, and save uses CLOBBER.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.ixratec.ddbmanager.entities.SessionEntity;
import com.ixratec.ddbmanager.exceptions.DynamoManagerRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DynamoDBSessionDao implements SessionDao{
	
	private DynamoDBMapper mapper;
	private AmazonDynamoDBClient client;
	
	public DynamoDBSessionDao(AmazonDynamoDBClient c){
		client = c;
		mapper = new DynamoDBMapper(client);
	}
	
	@Override
	public SessionEntity get(String sessionId) {
		return mapper.load(SessionEntity.class, sessionId);
	}
	
	// Retries on client errors; rethrows after the tenth failure
	@Override
	public void saveOrUpdate(SessionEntity session){
		// Each attempt calls the private save with a null config, so UPDATE applies. Attempts
		// follow one another with no pause, and any exception other than AmazonClientException
		// escapes on the first try.
		int i = 0;
		while(i < 11){
			try{
				save(session, null);
				break;
			}
			catch(AmazonClientException ace){
				i++;
				if(i >= 10)
					throw ace;
			}
		}
	}
	
	/**
	 * A null config falls back to UPDATE, and a null session is skipped without any request.
	 */
	private void save(SessionEntity session, DynamoDBMapperConfig config){
		if(config == null)
			config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
		if(session != null)
			mapper.save(session, config);
	}
	
	@Override
	public void delete(String id){
		// Loads the item first so the mapper gets a full entity to delete; an unknown id costs one
		// read and deletes nothing.
		SessionEntity session = get(id);
		if(session != null)
			mapper.delete(session);
	}
	
	@Override
	public void delete(SessionEntity session){
		if(session != null)
			mapper.delete(session);
	}
	
	@Override
	public void save(SessionEntity session){
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
		save(session, config);
	}

	// Returns null if loading fails
	@Override
	public List<SessionEntity> getSessions(Set<String> sessionsId) {
		if(sessionsId == null || sessionsId.size() == 0)
			return new ArrayList<SessionEntity>(0);
		LoadEntitiesThread<SessionEntity> loadSessions = new LoadEntitiesThread<>(SessionEntity.class, sessionsId, client);
		ExecutorService pool = Executors.newSingleThreadExecutor();
		// The load runs on a new single-thread pool for each call, is polled every 10 ms until
		// done, and the pool is shut down in finally on every path.
		Future<List<SessionEntity>> sessionsFuture = pool.submit(loadSessions);
		List<SessionEntity> loaded = null;;
		try {
			while(!sessionsFuture.isDone())
				Thread.sleep(10);
			loaded = sessionsFuture.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new DynamoManagerRuntimeException(e);
		} catch (ExecutionException e) {
			throw new DynamoManagerRuntimeException(e.getCause());
		}
		finally{
			pool.shutdown();
		}
		return loaded;
	}
}
