package com.ixratec.ddbmanager.dao;

import com.ixratec.ddbmanager.entities.ActiveUserConflictedSessionEntity;
import com.ixratec.ddbmanager.entities.UserConflictedSessionEntity;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface UserConflictedSessionDao {

    void save(UserConflictedSessionEntity conflicted);

    void save(String user, String from, String to);

    void save(String from, Date to, String value);

    void delete(UserConflictedSessionEntity conflicted);

    void delete(String user, String from, String to);

    void delete(String from, Date to, String value);

    UserConflictedSessionEntity get(String user, String srcSession);

    UserConflictedSessionEntity get(String user, String srcSession, String targetSession);

    UserConflictedSessionEntity get(String user, Date fromTime, String device);

    List<UserConflictedSessionEntity> getSessionsList(String user, String srcSessionId);

    List<UserConflictedSessionEntity> getSessionsList(String user, Date fromTime);

    List<UserConflictedSessionEntity> getSessionsList(String user, String srcSession, String device);

    List<UserConflictedSessionEntity> getSessionsList(String user, Date fromTime, Date toTime);

    List<UserConflictedSessionEntity> getAll(String user);

    Set<String> getSessions(String user);

    Set<String> getSessions(String user, String startSession);

    Set<String> getSessions(String user, Date fromTime);

    Set<String> getSessions(String user, String startSession, String device);

    Set<String> getSessions(String user, Date fromTime, Date toTime);

    void saveActive(ActiveUserConflictedSessionEntity conflicted);

    void saveActive(String user, String from, String to);

    void saveActive(String from, Date to, String value);

    void deleteActive(ActiveUserConflictedSessionEntity conflicted);

    void deleteActive(String user, String from, String to);

    void deleteActive(String from, Date to, String value);

    ActiveUserConflictedSessionEntity getActive(String user, String srcSession);

    List<ActiveUserConflictedSessionEntity> getAllActive(String user);

    Set<String> getActiveSessions(String user);

    Set<String> getActiveSessions(String user, String srcSession);

    Set<String> getActiveSessions(String user, Date fromTime);

    Set<String> getActiveSessions(String user, String srcSessionId, String device);

    Set<String> getActiveSessions(String user, Date fromTime, Date toTime);

    List<ActiveUserConflictedSessionEntity> getActiveSessionsList(String user, String startSession);

    List<ActiveUserConflictedSessionEntity> getActiveSessionsList(String user, Date fromTime);

    List<ActiveUserConflictedSessionEntity> getActiveSessionsList(String user, String srcSession, String device);

    List<ActiveUserConflictedSessionEntity> getActiveSessionsList(String user, Date fromTime, Date toTime);
}
