/*
 * DynamoDB mapper entity for devices_user_log: one item per record made on a device, keyed by
 * device_id and a date string, holding the user id, the record id and a duration.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

/**
 * A record made by a user on a device, by device (UserDeviceLog holds it by user).
 */
@DynamoDBTable(tableName = "devices_user_log")
public class DeviceUserLog {

	private String deviceId;
	/**
	 * The range key is stored as text, so a device's items are ordered by comparing these strings;
	 * two records on one device with an equal date string share a single item.
	 */
	private String date;
	private String userId;
	private String recordId;
	private Long duration;

	@DynamoDBHashKey(attributeName = "device_id") public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	@DynamoDBRangeKey(attributeName = "date") public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}

	@DynamoDBAttribute(attributeName = "user_id") public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@DynamoDBAttribute(attributeName = "record_id") public String getRecordId() {
		return recordId;
	}
	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	@DynamoDBAttribute(attributeName = "duration") public Long getDuration() {
		return duration;
	}
	public void setDuration(Long duration) {
		this.duration = duration;
	}
}
