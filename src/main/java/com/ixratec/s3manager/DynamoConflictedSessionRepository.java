/*
 * Records which recordings a user has in conflicted sessions, in two mapped classes with the same
 * key layout: UserConflictedSession and ActiveConflictedSession. Each is keyed by user id plus a
 * range key built as date + "#" + record id. Every public method is a thin wrapper that formats a
 * Date with Utils.formatDate where needed, builds the range key and calls one of the private
 * generic helpers to save, delete, load or query. The class passed to a helper decides which
 * mapped table the mapper uses. The id-set methods run a query and then split the record id back
 * out of each range key.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig.SaveBehavior;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.ComparisonOperator;
import com.amazonaws.services.dynamodb.model.Condition;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DynamoConflictedSessionRepository implements ConflictedSessionDao {
	private DynamoDBMapper mapper;

	public DynamoConflictedSessionRepository(AmazonDynamoDBClient client) {
		mapper = new DynamoDBMapper(client);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#saveConflicted(com.ixratec.s3manager.UserConflictedSession)
	 */
	@Override
	public void saveConflicted(UserConflictedSession entity) {
		saveEntity(entity);
	}
	
	
	/**
	 * Joins the date and record id into the range key; for date D and record id R the key is D#R.
	 * Every key for a date starts with that date string, so string order on the range key groups
	 * records by date string first, and date range queries can work on the string alone.
	 */
	private String buildRecordKey(String date,String recId){
		return date+"#"+recId;
	}
	/**
	 * Every write uses CLOBBER, so saving the same user id and key again replaces the stored item
	 * in full.
	 */
	private <T extends ConflictedSessionBase> void saveEntity(T entity){
		DynamoDBMapperConfig saveConfig = new DynamoDBMapperConfig(SaveBehavior.CLOBBER);
		mapper.save(entity,saveConfig);
	}
	
	/**
	 * Builds an item that holds only the two keys. That is enough to save a marker, and also
	 * enough to delete one, because the mapper deletes by the key attributes.
	 */
	private UserConflictedSession newUserRecord(String userId,String date,String recId){
		UserConflictedSession entity = new UserConflictedSession();
		entity.setUserId(userId);
		entity.setDateSession(buildRecordKey(date,recId));
		return entity;
	}
	
	private UserConflictedSession newUserRecordByDate(String userId,Date date,String recId){
		return newUserRecord(userId,Utils.formatDate(date),recId);
	}
	
	/**
	 * Same as newUserRecord but producing an ActiveConflictedSession, so the marker goes to the
	 * active class's table.
	 */
	private ActiveConflictedSession newDailyRecord(String userId,String date,String recId){
		ActiveConflictedSession entity = new ActiveConflictedSession();
		entity.setUserId(userId);
		entity.setDateSession(buildRecordKey(date,recId));
		return entity;
	}
	
	private ActiveConflictedSession newDailyRecordByDate(String userId,Date date,String recId){
		return newDailyRecord(userId,Utils.formatDate(date),recId);
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#addSessionKey(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void addSessionKey(String userId, String date, String recId) {
		saveEntity(newUserRecord(userId, date, recId));
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#addSessionKeyByDate(java.lang.String, java.util.Date, java.lang.String)
	 */
	@Override
	public void addSessionKeyByDate(String userId, Date date,String recId){
		saveEntity(newUserRecordByDate(userId, date, recId));
	}
		
	private <T extends ConflictedSessionBase> void deleteEntity(T entity){
		mapper.delete(entity);
	}
	
	/**
	 * Loads by user id and the full D#R range key, returning null when no item has those keys.
	 */
	private <T extends ConflictedSessionBase> T loadEntity(String userId,String recId,Class<T> clazz){
		return mapper.load(clazz, userId, recId);
	}
	
	/**
	 * Queries on the user id alone, so every item for that user comes back, across all dates and
	 * record ids, in range key order.
	 */
	private <T extends ConflictedSessionBase> List<T> queryEntities(String userId,Class<T> clazz) {
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(
				new AttributeValue().withS(userId));
		return mapper.query(clazz, query);
	}
	
	/**
	 * The lower bound is the bare start date, which sorts before every D#R key for that date
	 * because a string sorts before any longer string it prefixes. The upper bound is the end date
	 * plus "#~". For example, start A and end B match A#x, B#y and everything between them, but
	 * not C#z.
	 */
	private <T extends ConflictedSessionBase> List<T> queryEntitiesBetween(String userId,String startDate,String endDate,Class<T> clazz){
		Condition rangeKeyCondition = new Condition()
		.withComparisonOperator(ComparisonOperator.BETWEEN)
		.withAttributeValueList(
				new AttributeValue().withS(startDate),
				new AttributeValue().withS(buildRecordKey(endDate, "~"))); // "~" sorts after every record id

		DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId))
		.withRangeKeyCondition(rangeKeyCondition);
		
		return mapper.query(clazz,query);
	}
	
	/**
	 * GE against the bare start date includes every key on the start date, since D#R sorts after
	 * D, and all later date strings; there is no upper bound.
	 */
	private <T extends ConflictedSessionBase> List<T> queryEntitiesFrom(String userId,String startDate,Class<T> clazz){
		Condition rangeKeyCondition = new Condition()
		.withComparisonOperator(ComparisonOperator.GE)
		.withAttributeValueList(
				new AttributeValue().withS(startDate));

		DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId))
		.withRangeKeyCondition(rangeKeyCondition);
		
		return mapper.query(clazz,query);
	}
	
	/**
	 * Reduces the items to their record ids. Duplicates fold together, so a record id stored under
	 * two dates appears once.
	 */
	private Set<String> collectRecIds(List<? extends ConflictedSessionBase> sessions){
		Set<String> recIds = new HashSet<String>(sessions.size());
		for(ConflictedSessionBase session : sessions){
			recIds.add(extractRecId(session.getDateSession()));
		}
		return recIds;
	}
	
	/**
	 * Splits D#R on '#', and only a key with exactly two parts yields a record id; any other key
	 * gives null, which collectRecIds adds to the set as it is. Example: D#r1 gives r1, while a
	 * key whose record id itself contains '#' splits into three parts and gives null.
	 */
	private String extractRecId(String dateRecId){
		String[] splitted = dateRecId.split("#");
		String recId = null;
		if(splitted!=null && splitted.length == 2){
			recId = splitted[1];
		}
		return recId;
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findConflictedByKeys(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public UserConflictedSession findConflictedByKeys(String userId,String date,String recId){
		// Builds D#R from its parts and does a single key load, not a query.
		return findConflicted(userId, buildRecordKey(date, recId));
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findConflictedByDate(java.lang.String, java.util.Date, java.lang.String)
	 */
	@Override
	public UserConflictedSession findConflictedByDate(String userId,Date date,String recId){
		// The Date is formatted with Utils.formatDate so the key matches markers written by the
		// ByDate add methods.
		return findConflicted(userId, buildRecordKey(Utils.formatDate(date),recId));
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findConflictedList(java.lang.String, java.lang.String)
	 */
	@Override
	public List<UserConflictedSession> findConflictedList(String userId, String startDate) {
		// Open-ended query: the start date and every later date for the user.
		return queryEntitiesFrom(userId,startDate,UserConflictedSession.class);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findConflictedListByDate(java.lang.String, java.util.Date)
	 */
	@Override
	public List<UserConflictedSession> findConflictedListByDate(String userId, Date startDate){
		return findConflictedList(userId,Utils.formatDate(startDate));
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findConflictedListByKeys(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public List<UserConflictedSession> findConflictedListByKeys(String userId, String startDate, String endDate) {
		// Inclusive at both ends, so markers on the start date and on the end date are both
		// returned.
		return queryEntitiesBetween(userId, startDate, endDate, UserConflictedSession.class);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findConflictedListInRange(java.lang.String, java.util.Date, java.util.Date)
	 */
	@Override
	public List<UserConflictedSession> findConflictedListInRange(String userId,Date startDate, Date endDate) {
		return findConflictedListByKeys(userId, Utils.formatDate(startDate), Utils.formatDate(endDate));
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#deleteConflicted(com.ixratec.s3manager.UserConflictedSession)
	 */
	@Override
	public void deleteConflicted(UserConflictedSession entity){
		// Deletes by the entity's two keys; the other attributes do not matter.
		deleteEntity(entity);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#removeSessionKey(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void removeSessionKey(String userId,String date,String recId){
		// Deletes without loading first, using the key-only item built by newUserRecord; no check
		// is made that the item exists.
		deleteEntity(newUserRecord(userId, date, recId));
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#removeSessionKeyByDate(java.lang.String, java.util.Date, java.lang.String)
	 */
	@Override
	public void removeSessionKeyByDate(String userId,Date date,String recId){
		deleteEntity(newUserRecordByDate(userId, date, recId));
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findConflicted(java.lang.String, java.lang.String)
	 */
	@Override
	public UserConflictedSession findConflicted(String userId,String dateRecId){
		return loadEntity(userId, dateRecId, UserConflictedSession.class);
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findConflictedIds(java.lang.String)
	 */
	@Override
	public Set<String> findConflictedIds(String userId){
		// Covers every conflicted marker of the user with no date bound, keeping only the record
		// ids.
		return collectRecIds(findAllConflicted(userId));
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findConflictedIdSet(java.lang.String, java.lang.String)
	 */
	@Override
	public Set<String> findConflictedIdSet(String userId, String startDate) {
		// Record ids from the start date on, taken from the same query as findConflictedList.
		return collectRecIds(findConflictedList(userId, startDate));
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findConflictedIdsByDate(java.lang.String, java.util.Date)
	 */
	@Override
	public Set<String> findConflictedIdsByDate(String userId, Date startDate){
		return findConflictedIdSet(userId, Utils.formatDate(startDate));
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findConflictedIdsByKeys(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Set<String> findConflictedIdsByKeys(String userId, String startDate, String endDate) {
		// Same inclusive range as findConflictedListByKeys, reduced to distinct record ids.
		return collectRecIds(findConflictedListByKeys(userId, startDate, endDate));
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findConflictedIdsInRange(java.lang.String, java.util.Date, java.util.Date)
	 */
	@Override
	public Set<String> findConflictedIdsInRange(String userId,Date startDate, Date endDate) {
		return findConflictedIdsByKeys(userId, Utils.formatDate(startDate), Utils.formatDate(endDate));
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findAllConflicted(java.lang.String)
	 */
	@Override
	public List<UserConflictedSession> findAllConflicted(String userId) {
		return queryEntities(userId, UserConflictedSession.class);
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#saveActiveConflicted(com.ixratec.s3manager.ActiveConflictedSession)
	 */
	@Override
	public void saveActiveConflicted(ActiveConflictedSession entity) {
		// Active markers go through the same CLOBBER save as user markers; only the mapped class
		// differs.
		saveEntity(entity);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#addActiveSessionKey(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void addActiveSessionKey(String userId,String date,String recId){
		// Builds an ActiveConflictedSession with the same D#R key layout as the user markers.
		saveEntity(newDailyRecord(userId, date, recId));
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#addActiveSessionKeyByDate(java.lang.String, java.util.Date, java.lang.String)
	 */
	@Override
	public void addActiveSessionKeyByDate(String userId,Date date,String recId){
		saveEntity(newDailyRecordByDate(userId, date, recId));
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#deleteActiveConflicted(com.ixratec.s3manager.ActiveConflictedSession)
	 */
	@Override
	public void deleteActiveConflicted(ActiveConflictedSession entity){
		deleteEntity(entity);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#removeActiveSessionKey(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void removeActiveSessionKey(String userId,String date,String recId){
		// Key-only delete on the active table, mirroring removeSessionKey.
		deleteEntity(newDailyRecord(userId, date, recId));
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#removeActiveSessionKeyByDate(java.lang.String, java.util.Date, java.lang.String)
	 */
	@Override
	public void removeActiveSessionKeyByDate(String userId,Date date,String recId){
		deleteEntity(newDailyRecordByDate(userId, date, recId));
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findActiveConflicted(java.lang.String, java.lang.String)
	 */
	@Override
	public ActiveConflictedSession findActiveConflicted(String userId,String dateRecId){
		// The dateRecId argument must already be the full D#R key, as built by buildRecordKey.
		return loadEntity(userId, dateRecId, ActiveConflictedSession.class);
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findAllActiveConflicted(java.lang.String)
	 */
	@Override
	public List<ActiveConflictedSession> findAllActiveConflicted(String userId) {
		return queryEntities(userId, ActiveConflictedSession.class);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findActiveConflictedIds(java.lang.String)
	 */
	@Override
	public Set<String> findActiveConflictedIds(String userId){
		// Every active marker of the user with no date bound, reduced to distinct record ids.
		return collectRecIds(findAllActiveConflicted(userId));
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findActiveConflictedIdSet(java.lang.String, java.lang.String)
	 */
	@Override
	public Set<String> findActiveConflictedIdSet(String userId, String startDate) {
		// Calls the query helper directly instead of findActiveConflictedList; both pass the same
		// arguments to queryEntitiesFrom, so the result is the same.
		return collectRecIds(queryEntitiesFrom(userId,startDate,ActiveConflictedSession.class));
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findActiveConflictedIdsByDate(java.lang.String, java.util.Date)
	 */
	@Override
	public Set<String> findActiveConflictedIdsByDate(String userId, Date startDate){
		return findActiveConflictedIdSet(userId, Utils.formatDate(startDate));
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findActiveConflictedIdsByKeys(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Set<String> findActiveConflictedIdsByKeys(String userId, String startDate, String endDate) {
		// Inclusive range on both dates over the active table, reduced to distinct record ids.
		return collectRecIds(queryEntitiesBetween(userId, startDate, endDate,ActiveConflictedSession.class));
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findActiveConflictedIdsInRange(java.lang.String, java.util.Date, java.util.Date)
	 */
	@Override
	public Set<String> findActiveConflictedIdsInRange(String userId, Date startDate, Date endDate) {
		// Both Dates are formatted with Utils.formatDate so they match the date part written by
		// addActiveSessionKeyByDate.
		return findActiveConflictedIdsByKeys(userId, Utils.formatDate(startDate), Utils.formatDate(endDate));
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findActiveConflictedList(java.lang.String, java.lang.String)
	 */
	@Override
	public List<ActiveConflictedSession> findActiveConflictedList(String userId, String startDate) {
		return queryEntitiesFrom(userId, startDate, ActiveConflictedSession.class);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findActiveConflictedListByDate(java.lang.String, java.util.Date)
	 */
	@Override
	public List<ActiveConflictedSession> findActiveConflictedListByDate(String userId, Date startDate){
		return findActiveConflictedList(userId, Utils.formatDate(startDate));
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findActiveConflictedListByKeys(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public List<ActiveConflictedSession> findActiveConflictedListByKeys(String userId, String startDate, String endDate) {
		// Same bounds as findConflictedListByKeys but reading ActiveConflictedSession items.
		return queryEntitiesBetween(userId, startDate, endDate, ActiveConflictedSession.class);
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ConflictedSessionDao#findActiveConflictedListInRange(java.lang.String, java.util.Date, java.util.Date)
	 */
	@Override
	public List<ActiveConflictedSession> findActiveConflictedListInRange(String userId, Date startDate, Date endDate) {
		return findActiveConflictedListByKeys(userId, Utils.formatDate(startDate), Utils.formatDate(endDate));
	}
}
