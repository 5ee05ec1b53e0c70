/*
 * DynamoDB mapper entity for the device_sessions table: a device id as hash key and a session
 * string as range key, so one device can list many sessions.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

@DynamoDBTable(tableName = "device_sessions")
public class DeviceSession {

	private String deviceId;
	private String session;

	@DynamoDBHashKey(attributeName = "device_id") public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	@DynamoDBRangeKey(attributeName = "session") public String getSession() {
		return session;
	}
	public void setSession(String session) {
		this.session = session;
	}
}
