/*
 * Declares an append-and-query store of UserDeviceLog entries, each reachable by a user id or by a
 * device id together with a timestamp.
 */
package com.ixratec.ddbmanager.dao;

import com.ixratec.s3manager.UserDeviceLog;

import java.util.Date;
import java.util.List;

public interface UserDevicesLogDao {

    void add(UserDeviceLog logEntity);

    /**
     * Returns log entity for given timestamp
     */
    UserDeviceLog getByUserId(String userId, String timestamp);

    /**
     * Same lookup as the String form, with the timestamp given as a Date.
     */
    UserDeviceLog getByUserId(String userId, Date timestamp);

    UserDeviceLog getByDeviceId(String deviceId, String timestamp);

    UserDeviceLog getByDeviceId(String deviceId, Date timestamp);

    List<UserDeviceLog> getAllByUserId(String userId);

    /**
     * The from and from-to overloads narrow the listing to a time range; the one-argument form
     * takes no range.
     */
    List<UserDeviceLog> getAllByUserId(String userId, Date from);

    List<UserDeviceLog> getAllByUserId(String userId, Date from, Date to);

    List<UserDeviceLog> getAllByDeviceId(String deviceId);

    List<UserDeviceLog> getAllByDeviceId(String deviceId, Date from);

    List<UserDeviceLog> getAllByDeviceId(String deviceId, Date from, Date to);

    void delete(UserDeviceLog entity);

    /**
     * Deletion by one side's id takes the timestamp only as a Date, with no String overload.
     */
    void deleteByUserId(String userId, Date timestamp);

    void deleteByDeviceId(String deviceId, Date timestamp);
}
