/*
 * DynamoDB mapper entity for the licenses table, where each item is keyed by device_id plus
 * license_id, so one device can hold several licences. It carries the device's name and number,
 * its tariff, an offline limit, a prepaid session count and an expiry date stored as a string.
 * getExpirationDateDate and setExpirationDateDate convert that string through Utils.parseDate and
 * Utils.formatDate.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBIgnore;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

import java.util.Date;

/**
 * A licence of a device (License is its local form).
 */
@DynamoDBTable(tableName = "licenses")
public class DeviceLicense {

	private String deviceId;
	private String licenseId;
	private String deviceName;
	private String deviceNumber;
	private String tariff;
	/**
	 * Primitive int fields start at zero and cannot hold a missing value, unlike the boxed count
	 * in Device.
	 */
	private int offlineLimit;
	private int prepayedSessions;
	/**
	 * Kept as text so the mapper stores it as a string attribute; the Date accessors below convert
	 * it.
	 */
	private String expirationDate;

	@DynamoDBHashKey(attributeName = "device_id") public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	@DynamoDBRangeKey(attributeName = "license_id") public String getLicenseId() {
		return licenseId;
	}
	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}

	@DynamoDBAttribute(attributeName = "device_name") public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	@DynamoDBAttribute(attributeName = "device_number") public String getDeviceNumber() {
		return deviceNumber;
	}
	public void setDeviceNumber(String deviceNumber) {
		this.deviceNumber = deviceNumber;
	}

	@DynamoDBAttribute(attributeName = "tariff") public String getTariff() {
		return tariff;
	}
	public void setTariff(String tariff) {
		this.tariff = tariff;
	}

	@DynamoDBAttribute(attributeName = "offline_limit") public int getOfflineLimit() {
		return offlineLimit;
	}
	public void setOfflineLimit(int offlineLimit) {
		this.offlineLimit = offlineLimit;
	}

	@DynamoDBAttribute(attributeName = "prepayed_sessions") public int getPrepayedSessions() {
		return prepayedSessions;
	}
	public void setPrepayedSessions(int prepayedSessions) {
		this.prepayedSessions = prepayedSessions;
	}

	@DynamoDBAttribute(attributeName = "expiration_date") public String getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	/**
	 * DynamoDBIgnore keeps this computed Date view out of the table, so expiration_date is the
	 * only stored form.
	 */
	@DynamoDBIgnore public Date getExpirationDateDate() {
		return Utils.parseDate(expirationDate);
	}
	public void setExpirationDateDate(Date date) {
		setExpirationDate(Utils.formatDate(date));
	}
}
