/*
 * Persists SessionEntity items keyed by id. Writes go through saveWithConfig, which defaults to
 * UPDATE and skips a null session. saveSession retries that write on client errors, while
 * insertSession uses CLOBBER and tries once. findSessions loads many sessions at once on a worker
 * thread through BatchLoader and rethrows its failures as ManagerException.
 */
package com.ixratec.s3manager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig.SaveBehavior;
import com.ixratec.ddbmanager.entities.SessionEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SessionStore implements SessionDao{

	private DynamoDBMapper mapper;
	/**
	 * Held only so findSessions can hand it to BatchLoader.
	 */
	private AmazonDynamoDBClient client;
	
	public SessionStore(AmazonDynamoDBClient client) {
		this.client = client;
		mapper = new DynamoDBMapper(client);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.SessionDao#findSession(java.lang.String)
	 */
	@Override
	public SessionEntity findSession(String id){
		return mapper.load(SessionEntity.class,id);
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.SessionDao#saveSession(com.ixratec.s3manager.Session)
	 */
	@Override
	public void saveSession(SessionEntity session){
		// Retries on AmazonClientException: failures on attempts 1 to 9 are swallowed and the save
		// runs again at once, and the tenth failure is rethrown, so at most 10 saves are tried
		// with no delay between them.
		int count = 0;
		while (true) {
			try {
				saveWithConfig(session, null);
				break;
			} catch (AmazonClientException ace) {
				count += 1;
				if (count >= 10) {
					throw ace;
				}
			}
		}
	}
	
	/**
	 * A null config means UPDATE. A null session returns without any write, so saveSession counts
	 * it as a success.
	 */
	private void saveWithConfig(SessionEntity session,DynamoDBMapperConfig saveConfig) {
		if (saveConfig == null) {
			saveConfig = new DynamoDBMapperConfig(SaveBehavior.UPDATE);
		}
		if(session!=null)
			mapper.save(session,saveConfig);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.SessionDao#deleteSession(java.lang.String)
	 */
	@Override
	public void deleteSession(String id){
		// Loading first makes deleting a missing id a no-op.
		SessionEntity session = findSession(id);
		if(session!=null){
			mapper.delete(session);
		}
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.SessionDao#deleteSession(com.ixratec.s3manager.Session)
	 */
	@Override
	public void deleteSession(SessionEntity session){
		if(session!=null)
			mapper.delete(session);
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.SessionDao#insertSession(com.ixratec.s3manager.Session)
	 */
	//overwrites if already exists
	@Override
	public void insertSession(SessionEntity session){
		// CLOBBER replaces every attribute of an existing item with the same id.
		DynamoDBMapperConfig saveConfig = new DynamoDBMapperConfig(SaveBehavior.CLOBBER);
		saveWithConfig(session,saveConfig);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.SessionDao#findSessions(java.util.Set)
	 */
	@Override
	public List<SessionEntity> findSessions(Set<String> sessionsId) {
		// Null or empty input returns an empty list without starting a thread.
		if (sessionsId == null || sessionsId.size() == 0) {
			return new ArrayList<SessionEntity>(0);
		}

		BatchLoader<SessionEntity> loadSessions = new BatchLoader<SessionEntity>(SessionEntity.class, sessionsId, client);

		// The worker is polled every 10 ms. On interruption the thread's interrupt flag is set
		// again before the exception is wrapped, an execution failure is rethrown as
		// ManagerException around its cause, and the pool is shut down in every case.
		ExecutorService pool = Executors.newSingleThreadExecutor();
		Future<List<SessionEntity>> sessionsFuture = pool.submit(loadSessions);
		List<SessionEntity> loaded = null;
		try {
			while (!sessionsFuture.isDone()) {
				Thread.sleep(10);
			}
			loaded = sessionsFuture.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ManagerException(e);
		} catch (ExecutionException e) {
			throw new ManagerException(e.getCause());
		} finally {
			pool.shutdown();
		}
		return loaded;

	}
}
