/*
 * Declares storage of DeviceSession records addressed by device id and session, with per-device
 * listing.
 */
package com.ixratec.ddbmanager.dao;

import com.ixratec.s3manager.DeviceSession;

import java.util.List;

public interface DeviceSessionsDao {

	List<DeviceSession> getSessions(String deviceId);

	void add(DeviceSession ds);

	void delete(DeviceSession ds);

	DeviceSession get(String deviceId, String session);

}
