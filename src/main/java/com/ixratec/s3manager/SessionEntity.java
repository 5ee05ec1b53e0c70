/*
 * ORMLite mapping of one row of the sessions table, keyed by the session string. Most columns are
 * write-only through setters, and getters exist only for session, recordInfoPath, doctor and
 * status. ORMLite itself reads and writes the private fields directly.
 */
package com.ixratec.s3manager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Строка таблицы sessions в списке врача (&lt;docId&gt;.lst, SQLite). Не путать с DynamoDB-сущностью
 * com.ixratec.ddbmanager.entities.SessionEntity (= Session).
 */
@DatabaseTable(tableName = "sessions")
public class SessionEntity {

    /**
     * As the primary key, each session value identifies at most one row.
     */
    @DatabaseField(columnName = "session", id = true)
    private String session;
    /**
     * String columns left unset, such as this one, are saved as NULL, since the class gives no
     * field a default.
     */
    @DatabaseField(columnName = "recordInfoPath")
    private String recordInfoPath;
    @DatabaseField(columnName = "doctor")
    private String doctor;
    @DatabaseField(columnName = "patient")
    private String patient;
    @DatabaseField(columnName = "bucket")
    private String bucket;
    @DatabaseField(columnName = "medicines")
    private String medicines;
    @DatabaseField(columnName = "anamnesis")
    private String anamnesis;
    @DatabaseField(columnName = "codeICD")
    private String codeICD;
    @DatabaseField(columnName = "comment1")
    private String comment1;
    @DatabaseField(columnName = "senderId")
    private String senderId;
    /**
     * gender, height, weight and status are primitive ints and duration is a long, so a new object
     * saves 0 for any of them left unset, and shared saves false.
     */
    @DatabaseField(columnName = "gender")
    private int gender;
    @DatabaseField(columnName = "height")
    private int height;
    @DatabaseField(columnName = "weight")
    private int weight;
    @DatabaseField(columnName = "duration")
    private long duration;
    @DatabaseField(columnName = "status")
    private int status;
    @DatabaseField(columnName = "shared")
    private boolean shared;
    /**
     * The three dates are written as text with DateUtils.DATE_PATTERN, the same pattern RecordInfo
     * uses, so values copied from a RecordInfo keep the same text form.
     */
    @DatabaseField(columnName = "birthday", dataType = DataType.DATE_STRING, format = DateUtils.DATE_PATTERN)
    private Date birthday;
    @DatabaseField(columnName = "beginTime", dataType = DataType.DATE_STRING, format = DateUtils.DATE_PATTERN)
    private Date beginTime;
    @DatabaseField(columnName = "expiredDate", dataType = DataType.DATE_STRING, format = DateUtils.DATE_PATTERN)
    private Date expiredDate;

    public String getSession() {
        return session;
    }
    public void setSession(String session) {
        this.session = session;
    }
    public String getRecordInfoPath() {
        return recordInfoPath;
    }
    public void setRecordInfoPath(String recordInfoPath) {
        this.recordInfoPath = recordInfoPath;
    }
    public String getDoctor() {
        return doctor;
    }
    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }
    /**
     * Write-only fields such as patient still reach the database, because ORMLite persists every
     * annotated field whether or not it has a getter.
     */
    public void setPatient(String patient) {
        this.patient = patient;
    }
    public void setBucket(String bucket) {
        this.bucket = bucket;
    }
    public void setMedicines(String medicines) {
        this.medicines = medicines;
    }
    public void setAnamnesis(String anamnesis) {
        this.anamnesis = anamnesis;
    }
    public void setCodeICD(String codeICD) {
        this.codeICD = codeICD;
    }
    public void setComment1(String comment1) {
        this.comment1 = comment1;
    }
    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }
    public void setGender(int gender) {
        this.gender = gender;
    }
    public void setHeight(int height) {
        this.height = height;
    }
    public void setWeight(int weight) {
        this.weight = weight;
    }
    public void setDuration(long duration) {
        this.duration = duration;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public void setShared(boolean shared) {
        this.shared = shared;
    }
    /**
     * The date setters keep the given Date object itself, so changing it afterwards changes what
     * this row saves.
     */
    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }
    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }
    public void setExpiredDate(Date expiredDate) {
        this.expiredDate = expiredDate;
    }
}
