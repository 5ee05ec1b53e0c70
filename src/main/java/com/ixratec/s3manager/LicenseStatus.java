/*
 * Maps one row of the license_status table with ORMLite, keyed by device id. Each row carries
 * device identity, a license serial, a tariff, an expiration date and several session counters:
 * offline limit, counted offline sessions, synchronized count, prepaid sessions and total
 * sessions. The class has no logic of its own, so how the counters relate to each other is decided
 * by the code that reads and writes them. Each setter simply replaces the stored value. No
 * constructor is declared, so Java's implicit no-argument constructor serves ORMLite when it loads
 * rows.
 */
package com.ixratec.s3manager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "license_status")
public class LicenseStatus {
    /**
     * Primary key column: at most one row exists per device id, and saving another object with the
     * same id addresses that same row.
     */
    @DatabaseField(columnName = "device_id", id = true)
    private String deviceId;
    @DatabaseField(columnName = "device_name")
    private String deviceName;
    @DatabaseField(columnName = "device_number")
    private String deviceNumber;
    /**
     * The counters below are primitive ints, so a freshly built object starts each at 0 and none
     * of them can represent a missing value.
     */
    @DatabaseField(columnName = "offline_limit")
    private int offlineLimit;
    @DatabaseField(columnName = "counted_offline_sessions")
    private int countedOfflineSessions;
    @DatabaseField(columnName = "synchronized_count")
    private int synchronizedCount;
    @DatabaseField(columnName = "prepayed_sessions")
    private int prepayedSessions;
    @DatabaseField(columnName = "total_made_sessions")
    private int totalMadeSessions;
    /**
     * Persisted as text with the yyyy_MM_dd_HH_mm_ss pattern, so milliseconds are lost when the
     * date is written and read back.
     */
    @DatabaseField(columnName = "expiration_date", dataType = DataType.DATE_STRING, format = "yyyy_MM_dd_HH_mm_ss")
    private Date expirationDate;
    @DatabaseField(columnName = "tariff")
    private String tariff;
    
    @DatabaseField(columnName = "license_serial")
    private String licenseSerial;
    
     
    public int getSynchronizedCount() {
        return synchronizedCount;
    }
     
    public void setSynchronizedCount(int synchronizedCount) {
        this.synchronizedCount = synchronizedCount;
    }
     
    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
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
    public int getOfflineLimit() {
        return offlineLimit;
    }
    public void setOfflineLimit(int offlineLimit) {
        this.offlineLimit = offlineLimit;
    }
    public int getCountedOfflineSessions() {
        return countedOfflineSessions;
    }
    public void setCountedOfflineSessions(int countedOfflineSessions) {
        this.countedOfflineSessions = countedOfflineSessions;
    }
    public int getPrepayedSessions() {
        return prepayedSessions;
    }
    public void setPrepayedSessions(int prepayedSessions) {
        this.prepayedSessions = prepayedSessions;
    }
    public int getTotalMadeSessions() {
        return totalMadeSessions;
    }
    public void setTotalMadeSessions(int totalMadeSessions) {
        this.totalMadeSessions = totalMadeSessions;
    }
    public Date getExpirationDate() {
        return expirationDate;
    }
    public void setExpirationDate(Date expiredDate) {
        this.expirationDate = expiredDate;
    }
    public String getLicenseSerial() {
        return licenseSerial;
    }
    public void setLicenseSerial(String licenseSerial) {
        this.licenseSerial = licenseSerial;
    }
    public String getTariff() {
        return tariff;
    }
    public void setTariff(String tariff) {
        this.tariff = tariff;
    }
}
