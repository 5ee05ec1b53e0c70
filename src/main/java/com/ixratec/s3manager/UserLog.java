/*
 * Maps rows of the ORMLite table user_log, keyed by a record_id the caller supplies. The full
 * constructor fills every field and the getters only read them. The empty constructor lets ORMLite
 * rebuild rows from the database.
 */
package com.ixratec.s3manager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A record made offline, not yet synchronized (local counter database).
 */
@DatabaseTable(tableName = "user_log")
public class UserLog {
    @DatabaseField(columnName = "record_id", id = true)
    private String recordId;
    @DatabaseField(columnName = "user_id")
    private String userId;
    @DatabaseField(columnName = "device_id")
    private String deviceId;
    /**
     * Kept as text in yyyy_MM_dd_HH_mm_ss, so milliseconds are dropped on write: a Date at
     * 10:15:30.750 reads back as 10:15:30.000.
     */
    @DatabaseField(columnName = "date", dataType = DataType.DATE_STRING, format = "yyyy_MM_dd_HH_mm_ss")
    private Date date;
    @DatabaseField(columnName = "duration")
    private long duration;

    public UserLog() {
    }

    public UserLog(String userId, String deviceId, Date date, long duration, String recordId) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.date = date;
        this.duration = duration;
        this.recordId = recordId;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Date getDate() {
        return date;
    }

    public long getDuration() {
        return duration;
    }
}
