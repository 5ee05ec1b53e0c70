/*
 * Declares storage for conflicted sessions in two parallel forms, UserConflictedSession and
 * ActiveConflictedSession. Each form has whole-entity save and delete, and key add and remove
 * calls addressed by a session key string or a session Date. Lookups return one entity, a list, or
 * a set of ids.
 */
package com.ixratec.s3manager;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface ConflictedSessionDao {

	void saveConflicted(UserConflictedSession conflictedSession);
	
	/**
	 * Key writes take the user id, either a session key string or a session Date, and an extra
	 * key; each ByDate variant mirrors its string counterpart.
	 */
	void addSessionKey(String userId, String sessionKey, String key);
	
	void addSessionKeyByDate(String userId, Date sessionDate, String key);
	
	void deleteConflicted(UserConflictedSession conflictedSession);
	
	void removeSessionKey(String userId, String sessionKey, String key);
	
	void removeSessionKeyByDate(String userId, Date sessionDate, String key);
	
	/**
	 * Single-entity lookups exist by session key, by session key plus key, and by Date plus key.
	 */
	UserConflictedSession findConflicted(String userId, String sessionKey);
	
	UserConflictedSession findConflictedByKeys(String userId, String sessionKey, String key);

	UserConflictedSession findConflictedByDate(String userId, Date sessionDate, String key);

	List<UserConflictedSession> findConflictedList(String userId, String sessionKey);

	List<UserConflictedSession> findConflictedListByDate(String userId, Date sessionDate);

	List<UserConflictedSession> findConflictedListByKeys(String userId, String sessionKey, String key);

	/**
	 * Range lookups take a from Date and a till Date for one user, and come in list and id-set
	 * forms.
	 */
	List<UserConflictedSession> findConflictedListInRange(String userId, Date sessFrom, Date sessTill);

	List<UserConflictedSession> findAllConflicted(String userId);
	
	/**
	 * Id lookups return sets, so an id shared by several matching records appears only once.
	 */
	Set<String> findConflictedIds(String userId);

	Set<String> findConflictedIdSet(String userId, String sessionKey);

	Set<String> findConflictedIdsByDate(String userId, Date sessionDate);

	Set<String> findConflictedIdsByKeys(String userId, String sessionKey, String key);

	Set<String> findConflictedIdsInRange(String userId, Date sessFrom, Date sessTill);
	
	/**
	 * The active half repeats the operations above for ActiveConflictedSession, whose range key is
	 * the combined date#recId string. It has only one single-entity lookup, by session key, and
	 * none by Date or by two keys.
	 */
	void saveActiveConflicted(ActiveConflictedSession activeConflictedSession);
	
	void addActiveSessionKey(String userId, String sessionKey, String key);
	
	void addActiveSessionKeyByDate(String userId, Date sessionDate, String key);
	
	void deleteActiveConflicted(ActiveConflictedSession activeConflictedSession);
	
	void removeActiveSessionKey(String userId, String sessionKey, String key);
	
	void removeActiveSessionKeyByDate(String userId, Date sessionDate, String key);
	
	ActiveConflictedSession findActiveConflicted(String userId, String sessionKey);

	List<ActiveConflictedSession> findAllActiveConflicted(String userId);

	Set<String> findActiveConflictedIds(String userId);

	Set<String> findActiveConflictedIdSet(String userId, String sessionKey);

	Set<String> findActiveConflictedIdsByDate(String userId, Date sessionDate);

	Set<String> findActiveConflictedIdsByKeys(String userId, String sessionKey, String key);

	Set<String> findActiveConflictedIdsInRange(String userId, Date sessFrom, Date sessTill);

	List<ActiveConflictedSession> findActiveConflictedList(String userId, String sessionKey);

	List<ActiveConflictedSession> findActiveConflictedListByDate(String userId, Date sessionDate);

	List<ActiveConflictedSession> findActiveConflictedListByKeys(String userId, String sessionKey, String key);

	List<ActiveConflictedSession> findActiveConflictedListInRange(String userId, Date sessFrom, Date sessTill);
	
}
