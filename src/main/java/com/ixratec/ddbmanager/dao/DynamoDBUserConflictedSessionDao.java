/*
 * Records conflicted sessions per user in DynamoDB, each item addressed by the user id as hash key
 * and a "date#recId" string as range key. Two entity types share that layout,
 * UserConflictedSessionEntity and ActiveUserConflictedSessionEntity, and every public operation
 * comes in a plain and an Active form that funnel into the same generic private helpers.
 * Date-typed overloads format the date with Utils.formatDate and delegate to the String overloads.
 * Range queries compare the combined key as a string against date bounds, and the getSessions and
 * getActiveSessions forms reduce the matching keys to a set of record ids.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.ComparisonOperator;
import com.amazonaws.services.dynamodb.model.Condition;
import com.ixratec.ddbmanager.entities.AbstractUserConflictedSessionEntity;
import com.ixratec.ddbmanager.entities.ActiveUserConflictedSessionEntity;
import com.ixratec.ddbmanager.entities.UserConflictedSessionEntity;
import com.ixratec.s3manager.Utils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DynamoDBUserConflictedSessionDao implements UserConflictedSessionDao{

	
	private DynamoDBMapper mapper;
	
	public DynamoDBUserConflictedSessionDao(AmazonDynamoDBClient client){
		mapper = new DynamoDBMapper(client);
	}



	@Override
	public void save(UserConflictedSessionEntity entity) {
		saveAbstract(entity);
	}
	
	// Range key format: "<date>#<recId>"
	private String buildConflictName(String date, String recId){
		// Example: date "D" and recId "r1" give "D#r1"; getRecId splits this back apart.
		return date + "#" + recId;
	}

	/**
	 * Every save, plain or active, uses CLOBBER, so the stored item is replaced by the fields of
	 * the entity passed in.
	 */
	private <T extends AbstractUserConflictedSessionEntity> void saveAbstract(T entity){
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
		mapper.save(entity, config);
	}
	
	/**
	 * Sets only the user id and the combined range key, which is enough to save a bare entry or to
	 * address an item for delete.
	 */
	private UserConflictedSessionEntity createEntity(String userId, String date, String recId){
		UserConflictedSessionEntity entity = new UserConflictedSessionEntity();
		entity.setUserId(userId);
		entity.setDateSession(buildConflictName(date, recId));
		return entity;
	}
	
	private UserConflictedSessionEntity createEntity(String userId, Date date, String recId){
		return createEntity(userId, Utils.formatDate(date), recId);
	}
	
	private ActiveUserConflictedSessionEntity createActiveEntity(String userId, String date, String recId){
		ActiveUserConflictedSessionEntity entity = new ActiveUserConflictedSessionEntity();
		entity.setUserId(userId);
		entity.setDateSession(buildConflictName(date, recId));
		return entity;
	}
	
	private ActiveUserConflictedSessionEntity createActiveEntity(String userId, Date date, String recId){
		return createActiveEntity(userId, Utils.formatDate(date), recId);
	}

	@Override
	public void save(String userId, String date, String recId) {
		save(createEntity(userId, date, recId));
	}

	@Override
	public void save(String userId, Date date, String recId) {
		save(createEntity(userId, date, recId));
	}
	
	private <T extends AbstractUserConflictedSessionEntity> void deleteAbstract(T entity){
		mapper.delete(entity);
	}
	
	/**
	 * The second key given to load is the combined date#recId value, not a bare record id;
	 * get(userId, dateRecId) passes it straight through.
	 */
	private <T extends AbstractUserConflictedSessionEntity> T getAbstract(String userId, String recId, Class<T> clazz){
		return mapper.load(clazz, userId, recId);
	}
	
	/**
	 * Queries on the user id alone, so every item of the given type stored for that user comes
	 * back, with no date bound.
	 */
	private <T extends AbstractUserConflictedSessionEntity> List<T> getAllAbstract(String userId, Class<T> clazz){
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId));
		return mapper.query(clazz, query);
	}
	
	/**
	 * Range keys compare as strings: the lower bound is startDate itself, which sorts before any
	 * "startDate#..." key, and the upper bound is endDate#~, so both end days are included.
	 * Example: start "A" and end "B" match "A#r1" and "B#r9", while a key starting with "C" falls
	 * outside.
	 */
	private <T extends AbstractUserConflictedSessionEntity> List<T> getAbstractSessions(String userId,
																							String startDate,
																							String endDate,
																							Class<T> clazz){
		Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.BETWEEN).withAttributeValueList(new AttributeValue().withS(startDate), new AttributeValue().withS(buildConflictName(endDate, "~"))); // "~" sorts after every record id
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId));
        query.setRangeKeyCondition(rangeKeyCondition);
        return mapper.query(clazz, query);
	}
	
	private <T extends AbstractUserConflictedSessionEntity> List<T> getAbstractSessions(String userId,
			String startDate,
			Class<T> clazz){
		// Open-ended form: GE on startDate keeps every key from that day onward in string order,
		// with no upper limit.
		Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.GE).withAttributeValueList(new AttributeValue().withS(startDate));
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId));
		query.setRangeKeyCondition(rangeKeyCondition);
		return mapper.query(clazz, query);
	}
	
	private Set<String> extractRecIds(List<? extends AbstractUserConflictedSessionEntity> sessions){
		// The HashSet drops duplicates, so the same recId stored under two dates yields one entry.
		Set<String> recIds = new HashSet<String>(sessions.size());
		for(AbstractUserConflictedSessionEntity session : sessions){
			recIds.add(getRecId(session.getDateSession()));
		}
		return recIds;
	}
	
	private String getRecId(String dateRecId){
		// Example: "D#r1" splits to "D" and "r1" and yields "r1". A key with no '#', with a second
		// '#', or ending in '#' (split drops the trailing empty part) does not give two parts and
		// yields null, which extractRecIds adds to the set as is.
		String [] splitted = dateRecId.split("#");
		String recId = null;
		if(splitted != null && splitted.length == 2)
			recId = splitted[1];
		return recId;
	}

	@Override
	public UserConflictedSessionEntity get(String userId, String date,
			String recId) {
		// Builds the combined key and takes the same load path as get(userId, dateRecId).
		return get(userId, buildConflictName(date, recId));
	}

	@Override
	public UserConflictedSessionEntity get(String userId, Date date, String recId) {
		return get(userId, buildConflictName(Utils.formatDate(date), recId));
	}

	@Override
	public List<UserConflictedSessionEntity> getSessionsList(String userId, String startDate) {
		return getAbstractSessions(userId, startDate, UserConflictedSessionEntity.class);
	}

	@Override
	public List<UserConflictedSessionEntity> getSessionsList(String userId, Date startDate) {
		return getSessionsList(userId, Utils.formatDate(startDate));
	}

	@Override
	public List<UserConflictedSessionEntity> getSessionsList(String userId,
			String startDate, String endDate) {
		return getAbstractSessions(userId, startDate, endDate, UserConflictedSessionEntity.class);
	}

	@Override
	public List<UserConflictedSessionEntity> getSessionsList(String userId,
			Date startDate, Date endDate) {
		return getSessionsList(userId, Utils.formatDate(startDate), Utils.formatDate(endDate));
	}

	@Override
	public void delete(UserConflictedSessionEntity entity) {
		deleteAbstract(entity);
	}

	

	@Override
	public void delete(String userId, String date, String recId) {
		// Deletes through a key-only entity, so the caller does not need to load the item first.
		delete(createEntity(userId, date, recId));
	}

	@Override
	public void delete(String userId, Date date, String recId) {
		delete(createEntity(userId, date, recId));
	}

	@Override
	public UserConflictedSessionEntity get(String userId, String dateRecId) {
		return getAbstract(userId, dateRecId, UserConflictedSessionEntity.class);
	}

	@Override
	public Set<String> getSessions(String userId) {
		// Runs the full user query, then keeps only the record id part of each range key.
		return extractRecIds(getAll(userId));
	}

	@Override
	public Set<String> getSessions(String userId, String startDate) {
		return extractRecIds(getSessionsList(userId, startDate));
	}

	@Override
	public Set<String> getSessions(String userId, Date startDate) {
		return getSessions(userId, Utils.formatDate(startDate));
	}

	@Override
	public Set<String> getSessions(String userId, String startDate, String endDate) {
		return extractRecIds(getSessionsList(userId, startDate, endDate));
	}

	@Override
	public Set<String> getSessions(String userId, Date startDate, Date endDate) {
		return getSessions(userId, Utils.formatDate(startDate), Utils.formatDate(endDate));
	}

	@Override
	public List<UserConflictedSessionEntity> getAll(String userId) {
		return getAllAbstract(userId, UserConflictedSessionEntity.class);
	}

	/**
	 * The Active methods below mirror the plain ones above, but every mapper call uses
	 * ActiveUserConflictedSessionEntity, so they act on that type's items instead.
	 */
	@Override
	public void saveActive(ActiveUserConflictedSessionEntity entity) {
		saveAbstract(entity);
	}

	@Override
	public void saveActive(String userId, String date, String recId) {
		saveActive(createActiveEntity(userId, date, recId));
	}

	@Override
	public void saveActive(String userId, Date date, String recId) {
		saveActive(createActiveEntity(userId, date, recId));
	}

	@Override
	public void deleteActive(ActiveUserConflictedSessionEntity entity) {
		deleteAbstract(entity);
	}

	@Override
	public void deleteActive(String userId, String date, String recId) {
		deleteActive(createActiveEntity(userId, date, recId));
	}

	@Override
	public void deleteActive(String userId, Date date, String recId) {
		deleteActive(createActiveEntity(userId, date, recId));
	}

	@Override
	public ActiveUserConflictedSessionEntity getActive(String userId,
			String dateRecId) {
		return getAbstract(userId, dateRecId, ActiveUserConflictedSessionEntity.class);
	}

	@Override
	public List<ActiveUserConflictedSessionEntity> getAllActive(String userId) {
		return getAllAbstract(userId, ActiveUserConflictedSessionEntity.class);
	}

	@Override
	public Set<String> getActiveSessions(String userId) {
		return extractRecIds(getAllActive(userId));
	}

	@Override
	public Set<String> getActiveSessions(String userId, String startDate) {
		// Calls getAbstractSessions directly, which gives the same result as extracting from
		// getActiveSessionsList.
		return extractRecIds(getAbstractSessions(userId, startDate, ActiveUserConflictedSessionEntity.class));
	}

	@Override
	public Set<String> getActiveSessions(String userId, Date startDate) {
		return getActiveSessions(userId, Utils.formatDate(startDate));
	}

	@Override
	public Set<String> getActiveSessions(String userId, String startDate,
			String endDate) {
		return extractRecIds(getAbstractSessions(userId, startDate, endDate, ActiveUserConflictedSessionEntity.class));
	}

	@Override
	public Set<String> getActiveSessions(String userId, Date startDate,
			Date endDate) {
		return getActiveSessions(userId, Utils.formatDate(startDate), Utils.formatDate(endDate));
	}

	@Override
	public List<ActiveUserConflictedSessionEntity> getActiveSessionsList(
			String userId, String startDate) {
		return getAbstractSessions(userId, startDate, ActiveUserConflictedSessionEntity.class);
	}

	@Override
	public List<ActiveUserConflictedSessionEntity> getActiveSessionsList(
			String userId, Date startDate) {
		return getActiveSessionsList(userId, Utils.formatDate(startDate));
	}

	@Override
	public List<ActiveUserConflictedSessionEntity> getActiveSessionsList(
			String userId, String startDate, String endDate) {
		return getAbstractSessions(userId, startDate, endDate, ActiveUserConflictedSessionEntity.class);
	}

	@Override
	public List<ActiveUserConflictedSessionEntity> getActiveSessionsList(
			String userId, Date startDate, Date endDate) {
		return getActiveSessionsList(userId, Utils.formatDate(startDate), Utils.formatDate(endDate));
	}

}
