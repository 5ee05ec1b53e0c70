/*
 * Plain data holder for one device license, filled by LicenseManager2.parseLicense from license
 * XML or from a stored DeviceLicense, and written out by LicenseManager2.writeLicense.
 */
package com.ixratec.s3manager;

import java.util.Date;

public class License  {

	private String deviceId;
	private String deviceName;
	private int offlineLimit;
	private int prepayedSessions;
	/**
	 * Held as a Date here, but written to and read from the XML as UTC text through DateUtils.
	 */
	private Date expirationDate;
	private String tariff;
	/**
	 * LicenseManager2.saveLicense strips a leading Lic prefix and parses the rest as a long, so
	 * the serial must be numeric after that prefix.
	 */
	private String serial;
	private String deviceNumber;


	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceNumber() {
		return deviceNumber;
	}

	public void setDeviceNumber(String deviceNumber) {
		this.deviceNumber = deviceNumber;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getOfflineLimit() {
		return offlineLimit;
	}

	public void setOfflineLimit(int offlineLimit) {
		this.offlineLimit = offlineLimit;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public int getPrepayedSessions() {
		return prepayedSessions;
	}

	public void setPrepayedSessions(int prepayedSessions) {
		this.prepayedSessions = prepayedSessions;
	}

	public String getTariff() {
		return tariff;
	}

	public void setTariff(String tariff) {
		this.tariff = tariff;
	}
}
