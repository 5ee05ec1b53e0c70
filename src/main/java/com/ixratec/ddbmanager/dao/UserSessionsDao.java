package com.ixratec.ddbmanager.dao;

import com.ixratec.ddbmanager.entities.ActiveUserSessionEntity;
import com.ixratec.ddbmanager.entities.UserSessionEntity;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface UserSessionsDao {

    List<UserSessionEntity> getSessionEntities(String from);

    List<UserSessionEntity> getSessionEntities(String from, String to);

    List<UserSessionEntity> getSessionEntities(String from, Date time);

    List<UserSessionEntity> getSessionEntities(String from, String to, String device);

    List<UserSessionEntity> getSessionEntities(String from, Date start, Date end);

    UserSessionEntity getSessionEntity(String from, String to);

    UserSessionEntity getSessionEntity(String from, Date time);

    Set<String> get(String from);

    Set<String> get(String from, String to);

    Set<String> get(String from, Date fromTime);

    Set<String> get(String from, String to, String device);

    Set<String> get(String from, Date fromTime, Date to);

    Set<String> getByEmail(String from);

    Set<String> getByEmail(String from, String to);

    Set<String> getByEmail(String fromEmail, Date date);

    Set<String> getByEmail(String from, String to, String device);

    Set<String> getByEmail(String from, Date start, Date end);

    void add(UserSessionEntity session);

    void delete(UserSessionEntity session);

    void delete(String from, String to, String device);

    void delete(String to, Date session, String device);

    List<ActiveUserSessionEntity> getActiveSessionEntities(String from);

    List<ActiveUserSessionEntity> getActiveSessionEntities(String from, String to);

    List<ActiveUserSessionEntity> getActiveSessionEntities(String from, Date time);

    List<ActiveUserSessionEntity> getActiveSessionEntities(String from, String to, String device);

    List<ActiveUserSessionEntity> getActiveSessionEntities(String from, Date start, Date end);

    ActiveUserSessionEntity getActiveSessionEntity(String from, String to);

    ActiveUserSessionEntity getActiveSessionEntity(String from, Date time);

    Set<String> getActive(String from);

    Set<String> getActive(String from, String to);

    Set<String> getActive(String from, Date fromTime);

    Set<String> getActive(String from, String to, String device);

    Set<String> getActive(String from, Date start, Date end);

    Set<String> getActiveByEmail(String from);

    Set<String> getActiveByEmail(String from, String to);

    Set<String> getActiveByEmail(String fromEmail, Date date);

    Set<String> getActiveByEmail(String from, String to, String device);

    Set<String> getActiveByEmail(String from, Date start, Date end);

    void addActive(ActiveUserSessionEntity activeSessionEntity);

    void deleteActive(ActiveUserSessionEntity activeSessionEntity);

    void deleteActive(String from, String to, String device);

    void deleteActive(String to, Date session, String device);

    void copyAllToActive(String from);

    void copyToActive(UserSessionEntity session);

    void copyToActive(String from, String to, String device);

    void copyToActive(String from, Date date, String device);

    void copyToActive(List<UserSessionEntity> sessions);
}
