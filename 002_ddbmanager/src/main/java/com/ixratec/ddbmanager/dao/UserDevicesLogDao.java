package com.ixratec.ddbmanager.dao;

import com.ixratec.ddbmanager.entities.UserDevicesLogEntity;

import java.util.Date;
import java.util.List;

public interface UserDevicesLogDao {

    void add(UserDevicesLogEntity logEntity);

    /**
     * Returns log entity for given timestamp
     */
    UserDevicesLogEntity getByUserId(String userId, String timestamp);

    UserDevicesLogEntity getByUserId(String userId, Date timestamp);

    UserDevicesLogEntity getByDeviceId(String deviceId, String timestamp);

    UserDevicesLogEntity getByDeviceId(String deviceId, Date timestamp);

    List<UserDevicesLogEntity> getAllByUserId(String userId);

    List<UserDevicesLogEntity> getAllByUserId(String userId, Date from);

    List<UserDevicesLogEntity> getAllByUserId(String userId, Date from, Date to);

    List<UserDevicesLogEntity> getAllByDeviceId(String deviceId);

    List<UserDevicesLogEntity> getAllByDeviceId(String deviceId, Date from);

    List<UserDevicesLogEntity> getAllByDeviceId(String deviceId, Date from, Date to);

    void delete(UserDevicesLogEntity entity);

    void deleteByUserId(String userId, Date timestamp);

    void deleteByDeviceId(String deviceId, Date timestamp);
}
