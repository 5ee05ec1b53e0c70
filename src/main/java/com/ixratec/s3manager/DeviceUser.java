/*
 * DynamoDB mapper entity linking a device to a user id in device_users; device_id is the hash key
 * and id the range key, so one device holds many users.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

/**
 * Reverse of UserDevice: the users of a device.
 */
@DynamoDBTable(tableName = "device_users")
public class DeviceUser {

	private String deviceId;
	private String id;

	/**
	 * Needed by the DynamoDB mapper, which instantiates items before calling setters.
	 */
	public DeviceUser() {
	}

	public DeviceUser(String deviceId, String id) {
		this.deviceId = deviceId;
		this.id = id;
	}

	@DynamoDBHashKey(attributeName = "device_id") public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	@DynamoDBRangeKey(attributeName = "id") public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
}
