/*
 * DynamoDB mapper entity for the devices table, keyed by device_id alone, recording the device's
 * licence id, its record count and an update timestamp kept as a formatted string.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;
import com.ixratec.ddbmanager.entities.DynamoDBEntity;

import java.util.Date;

/**
 * A licensed device: its current licence and the count of records made on it.
 */
@DynamoDBTable(tableName = "devices")
public class Device implements DynamoDBEntity {

	private String deviceId;
	private String licenseId;
	/**
	 * A boxed Integer, so an item without records_count maps to null rather than zero.
	 */
	private Integer recordsCount;
	private String updated;

	@DynamoDBHashKey(attributeName = "device_id") public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	@DynamoDBAttribute(attributeName = "license_id") public String getLicenseId() {
		return licenseId;
	}
	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}

	@DynamoDBAttribute(attributeName = "records_count") public Integer getRecordsCount() {
		return recordsCount;
	}
	public void setRecordsCount(Integer recordsCount) {
		this.recordsCount = recordsCount;
	}

	@DynamoDBAttribute(attributeName = "updated") public String getUpdated() {
		return updated;
	}
	public void setUpdated(String updated) {
		this.updated = updated;
	}

	/**
	 * Convenience setter that stores the date through Utils.formatDate; it has no matching getter,
	 * so the mapper does not treat it as an attribute.
	 */
	public void setUpdatedDate(Date date) {
		setUpdated(Utils.formatDate(date));
	}
}
