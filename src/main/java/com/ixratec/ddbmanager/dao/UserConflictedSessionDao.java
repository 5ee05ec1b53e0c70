/*
 * Declares storage for a user's conflicted sessions as two parallel record kinds,
 * UserConflictedSessionEntity and ActiveUserConflictedSessionEntity, each with its own save,
 * delete and read methods. A record is addressed by user, date and recId, given as separate
 * arguments or, in the two-argument get and getActive, as one dateRecId string. Each method that
 * takes a Date has a twin taking the date as a String.
 */
package com.ixratec.ddbmanager.dao;

import com.ixratec.ddbmanager.entities.ActiveUserConflictedSessionEntity;
import com.ixratec.ddbmanager.entities.UserConflictedSessionEntity;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface UserConflictedSessionDao {

    void save(UserConflictedSessionEntity conflicted);

    void save(String user, String date, String recId);

    void save(String user, Date date, String recId);

    void delete(UserConflictedSessionEntity conflicted);

    void delete(String user, String date, String recId);

    void delete(String user, Date date, String recId);

    /**
     * Takes date and recId together as one dateRecId argument, while the three-argument overloads
     * take them as separate arguments.
     */
    UserConflictedSessionEntity get(String user, String dateRecId);

    UserConflictedSessionEntity get(String user, String date, String recId);

    UserConflictedSessionEntity get(String user, Date date, String recId);

    /**
     * The one-date forms take only a start bound (startDate or fromTime); the two-date forms also
     * take an end bound.
     */
    List<UserConflictedSessionEntity> getSessionsList(String user, String startDate);

    List<UserConflictedSessionEntity> getSessionsList(String user, Date fromTime);

    List<UserConflictedSessionEntity> getSessionsList(String user, String startDate, String endDate);

    List<UserConflictedSessionEntity> getSessionsList(String user, Date fromTime, Date toTime);

    List<UserConflictedSessionEntity> getAll(String user);

    /**
     * Returns a Set of Strings rather than entities, for the same user and date arguments that
     * getSessionsList accepts.
     */
    Set<String> getSessions(String user);

    Set<String> getSessions(String user, String startDate);

    Set<String> getSessions(String user, Date fromTime);

    Set<String> getSessions(String user, String startDate, String endDate);

    Set<String> getSessions(String user, Date fromTime, Date toTime);

    /**
     * The active methods mirror the ones above, but getActive exists only in the combined
     * dateRecId form, with no Date or three-part overload.
     */
    void saveActive(ActiveUserConflictedSessionEntity conflicted);

    void saveActive(String user, String date, String recId);

    void saveActive(String user, Date date, String recId);

    void deleteActive(ActiveUserConflictedSessionEntity conflicted);

    void deleteActive(String user, String date, String recId);

    void deleteActive(String user, Date date, String recId);

    ActiveUserConflictedSessionEntity getActive(String user, String dateRecId);

    /**
     * Loads every active record of the user with no date bound, as getAll does for the other kind.
     */
    List<ActiveUserConflictedSessionEntity> getAllActive(String user);

    Set<String> getActiveSessions(String user);

    Set<String> getActiveSessions(String user, String startDate);

    Set<String> getActiveSessions(String user, Date fromTime);

    Set<String> getActiveSessions(String user, String startDate, String endDate);

    Set<String> getActiveSessions(String user, Date fromTime, Date toTime);

    List<ActiveUserConflictedSessionEntity> getActiveSessionsList(String user, String startDate);

    List<ActiveUserConflictedSessionEntity> getActiveSessionsList(String user, Date fromTime);

    List<ActiveUserConflictedSessionEntity> getActiveSessionsList(String user, String startDate, String endDate);

    List<ActiveUserConflictedSessionEntity> getActiveSessionsList(String user, Date fromTime, Date toTime);
}
