/*
 * Declares storage of a user's sessions in two record kinds, UserSessionEntity and
 * ActiveUserSessionEntity, with a matching set of methods for each. Reads come in three shapes:
 * lists of entities, one entity by date, and Sets of Strings found by user id or by email. Each
 * Date-taking method has a twin taking the date as a String, and range reads take either a start
 * alone or a start and an end. The copyToActive and copyAllToActive methods carry records of the
 * first kind into the second.
 */
package com.ixratec.ddbmanager.dao;

import com.ixratec.ddbmanager.entities.ActiveUserSessionEntity;
import com.ixratec.ddbmanager.entities.UserSessionEntity;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface UserSessionsDao {

    List<UserSessionEntity> getSessionEntities(String userId);

    List<UserSessionEntity> getSessionEntities(String userId, String startDate);

    List<UserSessionEntity> getSessionEntities(String userId, Date startDate);

    List<UserSessionEntity> getSessionEntities(String userId, String startDate, String endDate);

    List<UserSessionEntity> getSessionEntities(String userId, Date startDate, Date endDate);

    /**
     * Looks up one entity by user and date alone, without the recId that the three-part delete
     * needs.
     */
    UserSessionEntity getSessionEntity(String userId, String date);

    UserSessionEntity getSessionEntity(String userId, Date date);

    /**
     * Returns a Set of Strings rather than entities; the two- and three-argument overloads add a
     * start and an end bound.
     */
    Set<String> get(String userId);

    Set<String> get(String userId, String startDate);

    Set<String> get(String userId, Date startDate);

    Set<String> get(String userId, String startDate, String endDate);

    Set<String> get(String userId, Date startDate, Date endDate);

    /**
     * Same reads as get, with the user given by email instead of id.
     */
    Set<String> getByEmail(String email);

    Set<String> getByEmail(String email, String startDate);

    Set<String> getByEmail(String email, Date startDate);

    Set<String> getByEmail(String email, String startDate, String endDate);

    Set<String> getByEmail(String email, Date startDate, Date endDate);

    /**
     * add and addActive take a whole entity, while delete and deleteActive also accept the id,
     * date and recId as separate arguments.
     */
    void add(UserSessionEntity session);

    void delete(UserSessionEntity session);

    void delete(String id, String date, String recId);

    void delete(String id, Date date, String recId);

    /**
     * The active-kind reads repeat the shapes above one for one: entity lists, a single entity by
     * date, and Sets by id or by email.
     */
    List<ActiveUserSessionEntity> getActiveSessionEntities(String userId);

    List<ActiveUserSessionEntity> getActiveSessionEntities(String userId, String startDate);

    List<ActiveUserSessionEntity> getActiveSessionEntities(String userId, Date startDate);

    List<ActiveUserSessionEntity> getActiveSessionEntities(String userId, String startDate, String endDate);

    List<ActiveUserSessionEntity> getActiveSessionEntities(String userId, Date startDate, Date endDate);

    ActiveUserSessionEntity getActiveSessionEntity(String userId, String date);

    ActiveUserSessionEntity getActiveSessionEntity(String userId, Date date);

    Set<String> getActive(String userId);

    Set<String> getActive(String userId, String startDate);

    Set<String> getActive(String userId, Date startDate);

    Set<String> getActive(String userId, String startDate, String endDate);

    Set<String> getActive(String userId, Date startDate, Date endDate);

    Set<String> getActiveByEmail(String email);

    Set<String> getActiveByEmail(String email, String startDate);

    Set<String> getActiveByEmail(String email, Date startDate);

    Set<String> getActiveByEmail(String email, String startDate, String endDate);

    Set<String> getActiveByEmail(String email, Date startDate, Date endDate);

    void addActive(ActiveUserSessionEntity session);

    void deleteActive(ActiveUserSessionEntity session);

    void deleteActive(String id, String date, String recId);

    void deleteActive(String id, Date date, String recId);

    /**
     * Copies the user's sessions into the active kind; the other copyToActive forms take one
     * session, its id, date and recId, or a given list.
     */
    void copyAllToActive(String userId);

    void copyToActive(UserSessionEntity session);

    void copyToActive(String userId, String date, String recId);

    void copyToActive(String userId, Date date, String recId);

    void copyToActive(List<UserSessionEntity> sessions);
}
