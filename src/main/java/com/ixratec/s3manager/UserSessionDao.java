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
	
	Set<String> countUserSessions(String userId);
	
	Set<String> countUserSessionsByUser(String userId, String deviceId);
	
	Set<String> countUserSessionsByDate(String userId, Date date);
	
	Set<String> countUserSessionsByKeys(String userId, String sessionId, String deviceId);
	
	Set<String> countUserSessionsInRange(String userId, Date from, Date till);
	
	Set<String> listSessionKeys(String userId);
	
	Set<String> listSessionKeysByUser(String userId, String deviceId);
	
	Set<String> listSessionKeysByDate(String userId, Date date);
	
	Set<String> listSessionKeysByIds(String userId, String sessionId, String deviceId);
	
	Set<String> listSessionKeysInRange(String userId, Date from, Date till);
	
	void saveActiveUserSession(UserActiveSession userActiveSession);

	void deleteActiveUserSession(UserActiveSession userActiveSession);

	void removeActiveUserSessionByKeys(String userId, String sessionId, String deviceId);

	void removeActiveUserSessionByDate(String userId, Date date, String deviceId);

	void clearUserSessions(String userId);
	
	void updateUserSession(UserSession userSession);
	
	void updateUserSessionByKeys(String userId, String sessionId, String deviceId);
	
	void updateUserSessionByDate(String userId, Date date, String deviceId);
	
	void saveUserSessions(List<UserSession> userSessions);
	
}
