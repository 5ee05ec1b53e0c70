/*
 * Declares create, read, update and delete of Device records by id, plus loading several ids at
 * once.
 */
package com.ixratec.ddbmanager.dao;

import com.ixratec.s3manager.Device;

import java.util.List;
import java.util.Set;

public interface DevicesDao {

	void add(Device device);

	Device get(String deviceId);

	void update(Device device);

	void delete(Device device);

	void delete(String deviceId);

	List<Device> get(Set<String> deviceIds);

}
