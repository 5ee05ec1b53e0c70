/*
 * ORMLite mapping of the records_counter table with one row per device, keyed by device_id. count
 * and synchronizedCount are plain, independent ints, and nothing here checks one against the
 * other.
 */
package com.ixratec.s3manager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Records counted on a device (local counter database).
 */
@DatabaseTable(tableName = "records_counter")
public class RecordsCounter {
    @DatabaseField(columnName = "device_id", id = true)
    private String deviceId;
    @DatabaseField(columnName = "count")
    private int count;
    @DatabaseField(columnName = "synchronized_count")
    private int synchronizedCount;
    /**
     * Stored as text with underscores between year, month, day, hour, minute and second. Callers
     * can set it but not read it back through this class.
     */
    @DatabaseField(columnName = "last_update", dataType = DataType.DATE_STRING, format = "yyyy_MM_dd_HH_mm_ss")
    private Date lastUpdate;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSynchronizedCount() {
        return synchronizedCount;
    }

    public void setSynchronizedCount(int synchronizedCount) {
        this.synchronizedCount = synchronizedCount;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
