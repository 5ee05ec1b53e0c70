package com.ixratec.ddbmanager.dao;

import com.ixratec.ddbmanager.entities.DevicesEntity;

import java.util.List;
import java.util.Set;

public interface DevicesDao {

	void add(DevicesEntity device);

	DevicesEntity get(String deviceId);

	void update(DevicesEntity device);

	void delete(DevicesEntity device);

	void delete(String deviceId);

	List<DevicesEntity> get(Set<String> deviceIds);

}
