/*
 * Declares queries and writes for two parallel session collections, UserSession and
 * UserActiveSession, plus methods that copy ordinary sessions into the active collection. Each
 * collection offers the same five lookup shapes: by user; by user and a second string; by user and
 * a Date; by user and two strings; and by a from/till Date range. Each shape is returned three
 * ways: as a list of entities, a set of ids, and a set of keys.
 */
package com.ixratec.s3manager;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface UserSessionDao {

	List<UserSession> findUserSessions(String userId);
	
	List<UserSession> findUserSessionsByUser(String userId, String deviceId);
	
	List<UserSession> findUserSessionsByDate(String userId, Date date);
	
	List<UserSession> findUserSessionsByKeys(String userId, String sessionId, String deviceId);
	
	List<UserSession> findUserSessionsInRange(String userId, Date from, Date till);
	
	/**
	 * Single-entity lookups are addressed either by a session id or by a Date.
	 */
	UserSession findUserSession(String userId, String sessionId);
	
	UserSession findUserSessionByDate(String userId, Date date);
	
	Set<String> findUserSessionIds(String userId);
	
	Set<String> findUserSessionIdsByUser(String userId, String deviceId);
	
	Set<String> findUserSessionIdsByDate(String userId, Date date);
	
	Set<String> findUserSessionIdsByKeys(String userId, String sessionId, String deviceId);
	
	Set<String> findUserSessionIdsInRange(String userId, Date from, Date till);
	
	Set<String> getSessionKeys(String userId);
	
	Set<String> getSessionKeysByUser(String userId, String deviceId);
	
	Set<String> getSessionKeysByDate(String userId, Date date);
	
	Set<String> getSessionKeysByIds(String userId, String sessionId, String deviceId);
	
	Set<String> getSessionKeysInRange(String userId, Date from, Date till);
	
	/**
	 * Writes take a whole UserSession. Removals are addressed by user, session and device strings,
	 * or by user, Date and device.
	 */
	void saveUserSession(UserSession userSession);

	void deleteUserSession(UserSession userSession);
	
	void removeUserSessionByKeys(String userId, String sessionId, String deviceId);
	
	void removeUserSessionByDate(String userId, Date date, String deviceId);

	List<UserActiveSession> findActiveUserSessions(String userId);

	List<UserActiveSession> findActiveUserSessionsByUser(String userId, String deviceId);

	List<UserActiveSession> findActiveUserSessionsByDate(String userId, Date date);

	List<UserActiveSession> findActiveUserSessionsByKeys(String userId, String sessionId, String deviceId);

	List<UserActiveSession> findActiveUserSessionsInRange(String userId, Date from, Date till);

	UserActiveSession findActiveUserSession(String userId, String sessionId);

	UserActiveSession findActiveUserSessionByDate(String userId, Date date);
	
	Set<String> findActiveUserSessionIds(String userId);
	
	/**
	 * In the active id and key lookups, the extra strings are named startDate and endDate, and the
	 * key lookups take an email where the others take a userId.
	 */
	Set<String> findActiveUserSessionIdsByUser(String userId, String startDate);
	
	Set<String> findActiveUserSessionIdsByDate(String userId, Date date);
	
	Set<String> findActiveUserSessionIdsByKeys(String userId, String startDate, String endDate);
	
	Set<String> findActiveUserSessionIdsInRange(String userId, Date from, Date till);
	
	Set<String> getActiveSessionKeys(String email);
	
	Set<String> getActiveSessionKeysByUser(String email, String startDate);
	
	Set<String> getActiveSessionKeysByDate(String email, Date date);
	
	Set<String> getActiveSessionKeysByIds(String email, String startDate, String endDate);
	
	Set<String> getActiveSessionKeysInRange(String email, Date from, Date till);
	
	void saveActiveUserSession(UserActiveSession userActiveSession);

	void deleteActiveUserSession(UserActiveSession userActiveSession);

	void removeActiveUserSessionByKeys(String userId, String sessionId, String deviceId);

	void removeActiveUserSessionByDate(String userId, Date date, String deviceId);

	/**
	 * Copy methods fill the active collection from ordinary sessions: all of a user's sessions,
	 * one entity, a list, or one session identified by user and recId with a date string or a
	 * Date. SessionBase.toActiveUserSessionEntity builds such a copy from a session's id, date and
	 * session fields.
	 */
	void copyAllUserSessionsToActive(String userId);
	
	void copyUserSessionToActive(UserSession userSession);
	
	void copyUserSessionToActiveByKeys(String userId, String date, String recId);
	
	void copyUserSessionToActiveByDate(String userId, Date date, String recId);
	
	void copyUserSessionsToActive(List<UserSession> userSessions);
	
}
