package com.ixratec.ddbmanager.dao;

import com.ixratec.ddbmanager.entities.UserDevicesEntity;

import java.util.List;

public interface UserDevicesDao {

    void save(UserDevicesEntity userDevices);

    void update(UserDevicesEntity userDevices);

    List<UserDevicesEntity> getDevices(String userId);

    List<UserDevicesEntity> getUsers(String deviceId);

    void delete(UserDevicesEntity entity);

    UserDevicesEntity get(String userId, String deviceId);
}
