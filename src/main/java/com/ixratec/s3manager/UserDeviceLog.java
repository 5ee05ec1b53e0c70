/*
 * Maps items of table user_devices_log with hash key user_id and range key date. A user's entries
 * are therefore sorted and range-queried by the date string, and two entries with the same user
 * and the same date string land on one item. device_id, record_id and duration are plain
 * attributes.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

import java.util.Date;

/**
 * A record made by a user on a device, by user (DeviceUserLog holds it by device).
 */
@DynamoDBTable(tableName = "user_devices_log")
public class UserDeviceLog {

	private String userId;
	private String date;
	private String deviceId;
	private String recordId;
	private Long duration;

	@DynamoDBHashKey(attributeName = "user_id") public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@DynamoDBRangeKey(attributeName = "date") public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Stores the Date as the string Utils.formatDate yields, so entries written this way share one
	 * format with other callers of that method.
	 */
	public void setDateDate(Date date) {
		setDate(Utils.formatDate(date));
	}

	@DynamoDBAttribute(attributeName = "device_id") public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	@DynamoDBAttribute(attributeName = "record_id") public String getRecordId() {
		return recordId;
	}
	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	/**
	 * A Long, so an item without duration reads back as null rather than 0.
	 */
	@DynamoDBAttribute(attributeName = "duration") public Long getDuration() {
		return duration;
	}
	public void setDuration(Long duration) {
		this.duration = duration;
	}
}
