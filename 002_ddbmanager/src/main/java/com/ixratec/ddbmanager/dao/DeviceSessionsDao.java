package com.ixratec.ddbmanager.dao;

import com.ixratec.ddbmanager.entities.DeviceSessionsEntity;

import java.util.List;

public interface DeviceSessionsDao {

	List<DeviceSessionsEntity> getSessions(String device_id);

	void add(DeviceSessionsEntity ds);

	void delete(DeviceSessionsEntity ds);

	DeviceSessionsEntity get(String deviceId, String session);

}
