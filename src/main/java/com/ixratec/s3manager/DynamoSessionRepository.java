/*
 * Reads and writes user sessions and their active copies in DynamoDB, each keyed by user id as
 * hash key and a date string as range key, and keeps a companion conflict store in step. The
 * public save methods also register the session key in the conflict store and the public delete
 * methods remove it there. Each list finder merges the conflict store's entries for the same user
 * and range into its result, adding a session for each record id the table query did not return.
 * Date overloads format the Date with Utils.formatDate and delegate to the string versions, and
 * email overloads first resolve the user id through the login record.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.ComparisonOperator;
import com.amazonaws.services.dynamodb.model.Condition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sessions Dao  implementation
 * */
public class DynamoSessionRepository implements UserSessionDao { 
	private DynamoDBMapper mapper;
	/**
	 * Receives every saved and deleted session key, and supplies the conflicted entries that the
	 * list finders merge into their results.
	 */
	private ConflictedSessionDao conflictStore;
	
	public DynamoSessionRepository(AmazonDynamoDBClient client)
	{
		mapper=new DynamoDBMapper(client);	
		conflictStore=new DynamoConflictedSessionRepository(client);
	}

	/**
	 * Adds conflicted sessions that are not loaded yet; lists should not be null
	 * @param sessions
	 * */
	private List<UserSession> mergeConflicts(List<UserSession> sessions,List<UserConflictedSession> conflicted)
	{

		// Record ids already returned by the table query; a conflicted entry whose id is here is
		// skipped, so it never duplicates a loaded session.
		Set<String> loadedRecIds=new HashSet<String>(sessions.size());
		for(UserSession session:sessions)
		{
			loadedRecIds.add(session.getSession());
		}
		
		// Copied into a new list so the caller's list is not modified and appends work whatever
		// list the query returned.
		sessions=new ArrayList<UserSession>(sessions);
		for(UserConflictedSession confl:conflicted)
		{
			String recId=confl.getRecId();
				// For loaded ids {a, b} and conflicted ids b and c, only c is appended, as a
				// session built from the conflict's user id, record id and date; appended sessions
				// follow all loaded ones.
				if(loadedRecIds.contains(recId) == false)
				{
					UserSession session=new UserSession();
					session.setId(confl.getUserId());
					session.setSession(recId);
					session.setDate(confl.getDate());
					sessions.add(session);
				}
		}
		
		return sessions;
	}
	
	
	/**
	 * Same merge as mergeConflicts, applied to active sessions and active conflicted entries.
	 */
	private List<UserActiveSession> mergeActiveConflicts(List<UserActiveSession> sessions,List<ActiveConflictedSession> conflicted)
	{

		Set<String> loadedRecIds=new HashSet<String>(sessions.size());
		for(UserActiveSession session:sessions)
		{
			loadedRecIds.add(session.getSession());
		}
		
		sessions=new ArrayList<UserActiveSession>(sessions);
		for(ActiveConflictedSession confl:conflicted)
		{
			String recId=confl.getRecId();
				if(loadedRecIds.contains(recId) == false)
				{
					UserActiveSession session=new UserActiveSession();
					session.setId(confl.getUserId());
					session.setSession(recId);
					session.setDate(confl.getDate());
					sessions.add(session);
				}
		}
		
		return sessions;
	}
	
	private <T extends SessionBase> List<T> querySessions(String userId,Class<T> clazz)
	{
		// Hash-key-only query: returns every entry of the given type for the user, across all
		// dates.
		DynamoDBQueryExpression query=new DynamoDBQueryExpression(
				new AttributeValue().withS(userId));		
		return mapper.query(clazz, query);
	}

	
	
	@Override
	public List<UserSession> findUserSessions(String userId)
	{
		List<UserSession> result=querySessions(userId,UserSession.class);
		List<UserConflictedSession> conflicted=conflictStore.findAllConflicted(userId);
		result=mergeConflicts(result, conflicted);
		
		return result;
		
	}

	
	@Override
	public Set<String> findUserSessionIds(String userId) {
		// Goes through findUserSessions, so record ids that exist only in the conflict store are
		// included.
		return toSessionIds(findUserSessions(userId));
	}

	private <T extends SessionBase> Set<String> toSessionIds(List<T> sessions)
	{
		// A set, so a record id stored under two dates is returned once.
		Set<String> sessionIds=new HashSet<String>();
		for(T session:sessions)
		{
			sessionIds.add(session.getSession());
		}
		return sessionIds;
	}
	

	@Override
	public void saveUserSession(UserSession session) {

		// saveEntity uses CLOBBER, so a second session for the same user and date replaces the
		// first one in the table, while the conflict store still receives the key on every call.
		saveEntity(session);
		//register the session in the conflict store
		conflictStore.addSessionKey(session.getId(), session.getDate(), session.getSession());
		
	}

	private <T extends SessionBase> void saveEntity(T session)
	{
		DynamoDBMapperConfig config=
				new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
		mapper.save(session,config);
		
	}
	
	// deletes only when the stored entry holds the same session id
	private <T extends SessionBase> void deleteIfMatches(T session,Class<T> clazz)
	{
		if(session != null) {
			// The entry stored at this user and date is compared by record id: if the table holds
			// r2 there and the caller passes r1, nothing is deleted, so a newer session saved on
			// the same date survives.
			T loaded=mapper.load(clazz,session.getId(),session.getDate());
			if(loaded != null && loaded.getSession().equals(session.getSession()))
			{
				 mapper.delete(session);			
			}
		}
	}
	
	private <T extends SessionBase> void removeEntity(String id,String date,Class<T> clazz)
	{
		// Passing the loaded entity on means its record id always matches itself, so any stored
		// entry at these keys is deleted; nothing happens when none exists.
		T session=mapper.load(clazz, id, date);
		deleteIfMatches(session,clazz);
		
	}
	
	private UserSession buildSession(String id,String date,String recId)
	{
		UserSession entity=new UserSession();
		entity.setId(id);
		entity.setSession(recId);
		entity.setDate(date);

		return entity;
	}
		
	private UserSession buildSessionFromDate(String id,Date date,String recId)
	{
		return buildSession(id,Utils.formatDate(date),recId);
	}
	
	@Override
	public void removeUserSessionByDate(String id, Date date, String recId) {

		
		UserSession entity=buildSessionFromDate(id,date,recId);
		
		deleteUserSession(entity);
	}

	@Override
	public void deleteUserSession(UserSession session) {
		deleteIfMatches(session,UserSession.class);
		// The conflict store key is removed even when the table entry was kept because its record
		// id differed.
		conflictStore.removeSessionKey(session.getId(),session.getDate(),session.getSession());

		
	}



	@Override
	public void removeUserSessionByKeys(String id, String date, String recId) {
		
		// Builds a key-only session without loading it; deleteIfMatches supplies the check against
		// the stored record id.
		UserSession entity=buildSession( id, date, recId);
		deleteUserSession(entity);
	}

	@Override
	public List<UserSession> findUserSessionsByUser(String userId,
			String startDate) {
		// The GE range condition returns sessions dated on or after startDate.
		List<UserSession> result=querySessionsFrom(userId, startDate, UserSession.class);
		List<UserConflictedSession> conflicted= conflictStore.findConflictedList(userId,startDate);
		result=mergeConflicts(result, conflicted);
		
		return result;
	}
	
	private <T extends SessionBase> List<T> querySessionsFrom(String userId, String startDate,Class<T> clazz)
	{
		// DynamoDB compares string range keys lexically, so startDate must be formatted like the
		// stored dates for GE to follow date order.
		Condition rangeKeyCondition = new Condition()
			    .withComparisonOperator(ComparisonOperator.GE)
			    .withAttributeValueList(new AttributeValue()
			        .withS(startDate));
		
		DynamoDBQueryExpression query=new DynamoDBQueryExpression(
				new AttributeValue().withS(userId));
		query.setRangeKeyCondition(rangeKeyCondition);
		
		return mapper.query(clazz, query);
	}

	@Override
	public List<UserSession> findUserSessionsByDate(String userId, Date startDate)
	{
	 return	findUserSessionsByUser(userId,Utils.formatDate(startDate));

	}
	
	@Override
	public List<UserSession> findUserSessionsByKeys(String userId, String startDate, String endDate)
	{
		List<UserSession> result=querySessionsBetween(userId, startDate, endDate,UserSession.class);
		List<UserConflictedSession> conflicted= conflictStore.findConflictedListByKeys(userId, startDate, endDate);
		result=mergeConflicts(result, conflicted);
		return result;
	}
	
	private <T extends SessionBase> List<T> querySessionsBetween(String userId, String startDate, String endDate,Class<T> clazz)
	{
		// BETWEEN is inclusive at both ends, so sessions dated exactly startDate or endDate are
		// included.
		Condition rangeKeyCondition = new Condition()
			    .withComparisonOperator(ComparisonOperator.BETWEEN)
			    .withAttributeValueList(new AttributeValue()
			        .withS(startDate),new AttributeValue().withS(endDate));
		
		DynamoDBQueryExpression query=new DynamoDBQueryExpression(
				new AttributeValue().withS(userId));
		query.setRangeKeyCondition(rangeKeyCondition);
		
		return mapper.query(clazz, query);
	}
	
	@Override
	public List<UserSession> findUserSessionsInRange(String userId, Date startDate, Date endDate) {
			
		return	findUserSessionsByKeys(userId, Utils.formatDate(startDate),Utils.formatDate(endDate));
			
	}

	@Override
	public Set<String> findUserSessionIdsByUser(String userId,
			String startDate) {
			return toSessionIds(findUserSessionsByUser(userId, startDate));
	}

	@Override
	public Set<String> findUserSessionIdsByKeys(String userId,
			String startDate, String endDate) {
		
			return toSessionIds(findUserSessionsByKeys(userId, startDate, endDate));
	}

	@Override
	public Set<String> findUserSessionIdsInRange(String userId, Date startDate, Date endDate) {
		
			return toSessionIds(findUserSessionsInRange(userId, startDate, endDate));
	}

	@Override
	public Set<String> findUserSessionIdsByDate(String userId, Date startDate)
	{
		return findUserSessionIdsByUser(userId,Utils.formatDate(startDate));

	}

	@Override
	public UserSession findUserSession(String userId, String date) {
		// A direct load by user and date; unlike the list finders it does not consult the conflict
		// store, and it returns null when nothing is stored.
		return mapper.load(UserSession.class, userId, date);
	}

	@Override
	public UserSession findUserSessionByDate(String userId, Date date) {
		return findUserSession(userId,Utils.formatDate(date));
		
	}





	@Override
	public Set<String> getSessionKeys(String email) {
		// The email is resolved to a user id through the login record; an unknown email gives an
		// empty, immutable set instead of null.
		LoginRecord loginInfo=mapper.load(LoginRecord.class,email);
		if(loginInfo != null)
		{
			return findUserSessionIds(loginInfo.getId());
		}	
		return Collections.emptySet();
		
	}

	@Override
	public Set<String> getSessionKeysByUser(String email,String startDate) {
		LoginRecord loginInfo=mapper.load(LoginRecord.class, email);
		if(loginInfo != null)
		{
			return findUserSessionIdsByUser(loginInfo.getId(), startDate);
		}
		return Collections.emptySet();	
	}

	@Override
	public Set<String> getSessionKeysByDate(String email, Date startDate) {
		LoginRecord loginInfo=mapper.load(LoginRecord.class, email);
		if(loginInfo != null)
		{
			return findUserSessionIdsByDate(loginInfo.getId(),startDate);
		}
		return Collections.emptySet();
	}
	
	@Override
	public Set<String> getSessionKeysByIds(String email,String startDate,String endDate) {
		LoginRecord loginInfo=mapper.load(LoginRecord.class, email);
		if(loginInfo != null)
		{
			return findUserSessionIdsByKeys(loginInfo.getId(), startDate,endDate);
		}
		return Collections.emptySet();
	}

	@Override
	public Set<String> getSessionKeysInRange(String email,Date startDate,Date endDate) {
		LoginRecord loginInfo=mapper.load(LoginRecord.class, email);
		if(loginInfo != null)
		{
			return findUserSessionIdsInRange(loginInfo.getId(), startDate,endDate);
		}
		return Collections.emptySet();
	}

	@Override
	public List<UserActiveSession> findActiveUserSessions(String userId) {
		// Active sessions follow the same query-then-merge path, using the active entries of the
		// conflict store.
		List<UserActiveSession> result=querySessions(userId,UserActiveSession.class);
		List<ActiveConflictedSession> conflicted=conflictStore.findAllActiveConflicted(userId);
		result=mergeActiveConflicts(result, conflicted);
		
		return result;
	}
	

	@Override
	public List<UserActiveSession> findActiveUserSessionsByUser(String userId, String startDate) {
		List<UserActiveSession> result=querySessionsFrom(userId, startDate,UserActiveSession.class);
		List<ActiveConflictedSession> conflicted=conflictStore.findActiveConflictedList(userId,startDate);
		result=mergeActiveConflicts(result, conflicted);
				
		return result;
	}

	@Override
	public List<UserActiveSession> findActiveUserSessionsByDate(
			String userId, Date startDate)
	{
		return findActiveUserSessionsByUser(userId,Utils.formatDate(startDate));
	}

	
	@Override
	public List<UserActiveSession> findActiveUserSessionsByKeys(String userId, String startDate, String endDate)
	{	
		List<UserActiveSession> result=querySessionsBetween(userId, startDate, endDate,UserActiveSession.class);
		List<ActiveConflictedSession> conflicted=conflictStore.findActiveConflictedListByKeys(userId, startDate, endDate);
		result=mergeActiveConflicts(result, conflicted);
		
		return result;
	}
		
	@Override
	public List<UserActiveSession> findActiveUserSessionsInRange(String userId, Date startDate, Date endDate) {
		
		return findActiveUserSessionsByKeys(userId, Utils.formatDate(startDate), Utils.formatDate(endDate));
		
	}

	@Override
	public UserActiveSession findActiveUserSession(String userId, String date)
	{
		return mapper.load(UserActiveSession.class,userId,date);
	}
	
	@Override
	public UserActiveSession findActiveUserSessionByDate(String userId, Date date)
	{
		return findActiveUserSession(userId,Utils.formatDate(date));
	}
	
	
	@Override
	public Set<String> findActiveUserSessionIds(String userId)
	{
		return toSessionIds(findActiveUserSessions(userId));
	}

	@Override
	public Set<String> findActiveUserSessionIdsByUser(String userId, String startDate) {
		return toSessionIds(findActiveUserSessionsByUser(userId,startDate));
	}

	@Override
	public Set<String> findActiveUserSessionIdsByDate(String userId, Date startDate) {
		
		return findActiveUserSessionIdsByUser(userId,Utils.formatDate(startDate));
	}

	@Override
	public Set<String> findActiveUserSessionIdsByKeys(String userId, String startDate, String endDate) {
		
		return toSessionIds(findActiveUserSessionsByKeys(userId, startDate, endDate));
	}

	@Override
	public Set<String> findActiveUserSessionIdsInRange(String userId, Date startDate, Date endDate) {
		
		return findActiveUserSessionIdsByKeys(userId, Utils.formatDate(startDate), Utils.formatDate(endDate));
	}

	@Override
	public Set<String> getActiveSessionKeys(String email) {
		
		LoginRecord loginInfo=mapper.load(LoginRecord.class,email);
		if(loginInfo != null)
		{
			return findActiveUserSessionIds(loginInfo.getId());
		}		
		return Collections.emptySet();
		
	}

	@Override
	public Set<String> getActiveSessionKeysByUser(String email,String startDate) {
			LoginRecord loginInfo=mapper.load(LoginRecord.class,email);
			if(loginInfo != null)
			{
				return findActiveUserSessionIdsByUser(loginInfo.getId(), startDate);
			}	
			return Collections.emptySet();	
	}

	@Override
	public Set<String> getActiveSessionKeysByDate(String email,Date startDate) {
		LoginRecord loginInfo=mapper.load(LoginRecord.class,email);
		if(loginInfo != null)
		{
			return findActiveUserSessionIdsByDate(loginInfo.getId(), startDate);
		}
		return Collections.emptySet();
	}

	@Override
	public Set<String> getActiveSessionKeysByIds(String email,String startDate,String endDate) {
		LoginRecord loginInfo=mapper.load(LoginRecord.class,email);
		if(loginInfo != null)
		{
			return findActiveUserSessionIdsByKeys(loginInfo.getId(), startDate,endDate);
		}
		return Collections.emptySet();
	}

	@Override
	public Set<String> getActiveSessionKeysInRange(String email,Date startDate,Date endDate) {
		LoginRecord loginInfo=mapper.load(LoginRecord.class,email);
		if(loginInfo != null)
		{
			return findActiveUserSessionIdsInRange(loginInfo.getId(), startDate,endDate);
		}
		return Collections.emptySet();
	}

	@Override
	public void saveActiveUserSession(UserActiveSession session)
	{
		saveEntity(session);
		// The key goes through addActiveSessionKey rather than addSessionKey, so active and plain
		// session keys are registered by different calls.
		conflictStore.addActiveSessionKey(session.getId(), session.getDate(), session.getSession());
	}
	
	private  UserActiveSession buildActiveSession(String id,String date,String recId)
	{
		UserActiveSession entity=new UserActiveSession();
		entity.setId(id);
		entity.setSession(recId);
		entity.setDate(date);
		return entity;
	}
	private UserActiveSession  buildActiveSessionFromDate(String id,Date date,String recId)
	{
		return buildActiveSession(id,Utils.formatDate(date), recId);
	}
	
	@Override
	public void deleteActiveUserSession(UserActiveSession session)
	{
		deleteIfMatches(session,UserActiveSession.class);
		conflictStore.removeActiveSessionKey(session.getId(), session.getDate(), session.getSession());

		
	}
	
	@Override
	public void removeActiveUserSessionByKeys(String id, String date, String recId)
	{
		deleteActiveUserSession(buildActiveSession(id,date,recId));
	}
	
	@Override
	public void removeActiveUserSessionByDate(String id, Date date, String recId) {
		deleteActiveUserSession(buildActiveSessionFromDate(id,date,recId));
		
	}

	@Override
	public void copyAllUserSessionsToActive(String userId) {
		// Includes sessions that exist only in the conflict store, since findUserSessions merges
		// them in.
		List<UserSession> sessions=findUserSessions(userId);
		copyUserSessionsToActive(sessions);
	}


	@Override
	public void copyUserSessionToActive(UserSession session) {
		if(session != null)
		{
			// The active copy is saved through saveActiveUserSession, so its key is registered in
			// the conflict store as well.
			UserActiveSession active=session.toActiveUserSessionEntity();
			saveActiveUserSession(active);
			// A conflicted entry matching user, date and record id is copied to the active
			// conflicted entries; if none is found only the session itself is copied.
			UserConflictedSession conflicted=conflictStore.findConflictedByKeys(session.getId(),session.getDate(),session.getSession());
			if(conflicted != null)
			{
				conflictStore.saveActiveConflicted(conflicted.toActiveUserConflictedSessionsEntity());		
			}
		}
		
	}

	@Override
	public void copyUserSessionToActiveByKeys(String userId, String date, String recId) {
		
		// The session is built from the keys alone, not loaded, so only user id, date and record
		// id are available to the copy.
		UserSession session=buildSession(userId, date, recId);
		copyUserSessionToActive(session);	
	}


	@Override
	public void copyUserSessionToActiveByDate(String userId, Date date, String recId) {
		copyUserSessionToActiveByKeys(userId, Utils.formatDate(date), recId);
			
	}

	@Override
	public void copyUserSessionsToActive(List<UserSession> sessions) {
		// Null elements are skipped because copyUserSessionToActive ignores a null session.
		for(UserSession session:sessions)
		{
			copyUserSessionToActive(session);
		}
		
	}
	

}
