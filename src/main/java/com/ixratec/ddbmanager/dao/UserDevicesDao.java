/*
 * Declares storage for UserDevice links between users and devices, readable from either side: the
 * devices of a user or the users of a device.
 */
package com.ixratec.ddbmanager.dao;

import com.ixratec.s3manager.UserDevice;

import java.util.List;

public interface UserDevicesDao {

    void save(UserDevice userDevices);

    void update(UserDevice userDevices);

    List<UserDevice> getDevices(String userId);

    List<UserDevice> getUsers(String deviceId);

    void delete(UserDevice entity);

    UserDevice get(String userId, String deviceId);
}
