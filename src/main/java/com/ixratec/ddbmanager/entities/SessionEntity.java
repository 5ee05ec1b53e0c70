/*
 * Maps one recorded session to the DynamoDB table "sessions" through the AWS DynamoDBMapper
 * annotations. The annotations sit on the getters, so each annotated getter and its matching
 * setter form one stored attribute. Most free-text setters pass their input through
 * checkForEmptyString, which turns an empty string into null, while numeric, key and date-string
 * setters store values as given. The three date-like fields are held as strings and exposed a
 * second time as Date through Utils. Those Date views and the two sharing fields carry
 * DynamoDBIgnore, so they live only on the Java object.
 */
package com.ixratec.ddbmanager.entities;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBIgnore;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBVersionAttribute;
import com.ixratec.s3manager.Utils;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

@DynamoDBTable(tableName = "sessions")
public class SessionEntity implements DynamoDBEntity, Serializable
{
    /**
     * Fixed so that serialized instances stay readable across rebuilds as long as the class stays
     * compatible.
     */
    private static final long serialVersionUID = 1754566902015667761L;

    private String id;
    private String patient;
    private String medicines;
    private String deviceClass;
    private String deviceNumber;
    /**
     * Primitive int fields such as this one, status and the three preview offsets start at 0 and
     * can never be null, whereas the boxed fields start as null.
     */
    private int recordNumber;
    private String remark0;
    private String remark1;
    private String remark2;
    private int offsetForPreview0;
    private int offsetForPreview1;
    private int offsetForPreview2;
    private Long beginTime;
    /**
     * The only boxed field with a default: a new entity reports privacy level 0 rather than null
     * until it is set.
     */
    private Integer privacyLevel = 0;
    private String date;
    private String sleepBegin;
    private String sleepEnd;
    private String doctor;
    private int status;
    private Long version;
    /**
     * Not persisted by the mapper, but as plain non-transient fields they do travel with the
     * object through Java serialization.
     */
    private boolean shared;
    private String sharedComment;
    private String bucket;
    private Integer gender;
    /**
     * Held as a Long here, while UserPatientEntity keeps birthday as a String.
     */
    private Long birthday;
    private Integer height;
    private Integer weight;
    private String anamnesis;
    private String codeICD;
    private Long duration;

    /**
     * A public no-argument constructor lets DynamoDBMapper create an instance before filling it
     * through the setters.
     */
    public SessionEntity() {}

    @DynamoDBAttribute(attributeName = "duration")
    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    @DynamoDBAttribute(attributeName = "bucket")
    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    @DynamoDBAttribute(attributeName = "gender")
    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    @DynamoDBAttribute(attributeName = "birthday")
    public Long getBirthday() {
        return birthday;
    }

    public void setBirthday(Long birthday) {
        this.birthday = birthday;
    }

    @DynamoDBAttribute(attributeName = "height")
    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    @DynamoDBAttribute(attributeName = "weight")
    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    @DynamoDBAttribute(attributeName = "anamnesis")
    public String getAnamnesis() {
        return anamnesis;
    }

    public void setAnamnesis(String anamnesis) {
        this.anamnesis = this.checkForEmptyString(anamnesis);
    }

    @DynamoDBAttribute(attributeName = "code_icd")
    public String getCodeICD() {
        return codeICD;
    }

    public void setCodeICD(String codeICD) {
        this.codeICD = this.checkForEmptyString(codeICD);
    }

    @DynamoDBIgnore
    public String getSharedComment() {
        return sharedComment;
    }

    public void setSharedComment(String sharedComment) {
        this.sharedComment = this.checkForEmptyString(sharedComment);
    }

    @DynamoDBIgnore
    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    @DynamoDBAttribute(attributeName = "status")
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * DynamoDBMapper treats this as the optimistic-locking version. A save is conditioned on the
     * stored version matching this value, and the mapper then increments it. An entity loaded
     * earlier and saved after another save of the same item therefore fails instead of overwriting
     * it, and a new item is saved with this left null.
     */
    @DynamoDBVersionAttribute(attributeName = "version")
    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }
    
    @DynamoDBAttribute(attributeName = "doctor")
    public String getDoctor() {
        return doctor;
    }

    public void setDoctor(String doctor) {
        this.doctor = this.checkForEmptyString(doctor);
    }

    @DynamoDBAttribute(attributeName = "begin_time")
    public Long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Long beginTime) {
        this.beginTime = beginTime;
    }
    
    @DynamoDBAttribute(attributeName = "privacy_level")
    public Integer getPrivacyLevel() {
        return privacyLevel;
    }
    public void setPrivacyLevel(Integer privacyLevel) {
        this.privacyLevel = privacyLevel;
    }

    @DynamoDBAttribute(attributeName = "device_class")
    public String getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(String deviceClass) {
        this.deviceClass = this.checkForEmptyString(deviceClass);
    }

    @DynamoDBAttribute(attributeName = "device_number")
    public String getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(String deviceId) {
        this.deviceNumber = this.checkForEmptyString(deviceId);
    }

    /**
     * The hash key alone identifies a session item, so saving two entities with the same id
     * targets one item, subject to the version check above.
     */
    @DynamoDBHashKey(attributeName = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

	@DynamoDBAttribute(attributeName = "medicines")
    public String getMedicines() {
        return medicines;
    }

    public void setMedicines(String medicines) {
        this.medicines = this.checkForEmptyString(medicines);
    }

    @DynamoDBAttribute(attributeName = "offset_for_preview0")
    public int getOffsetForPreview0() {
        return offsetForPreview0;
    }
    
    public void setOffsetForPreview0(int offsetForPreview0) {
        this.offsetForPreview0 = offsetForPreview0;
    }
    
    @DynamoDBAttribute(attributeName = "offset_for_preview1")
    public int getOffsetForPreview1() {
        return offsetForPreview1;
    }

    public void setOffsetForPreview1(int offsetForPreview1) {
        this.offsetForPreview1 = offsetForPreview1;
    }

    @DynamoDBAttribute(attributeName = "offset_for_preview2")
    public int getOffsetForPreview2() {
        return offsetForPreview2;
    }

    public void setOffsetForPreview2(int offsetForPreview2) {
        this.offsetForPreview2 = offsetForPreview2;
    }

    @DynamoDBAttribute(attributeName = "patient")
    public String getPatient() {
        return patient;
    }

    public void setPatient(String patient) {
        this.patient = this.checkForEmptyString(patient);
    }

    @DynamoDBAttribute(attributeName = "record_number")
    public int getRecordNumber() {
        return recordNumber;
    }

    public void setRecordNumber(int recordNumber) {
        this.recordNumber = recordNumber;
    }

    @DynamoDBAttribute(attributeName = "remark0")
    public String getRemark0() {
        return remark0;
    }

    public void setRemark0(String remark0) {
        this.remark0 = this.checkForEmptyString(remark0);
    }

    @DynamoDBAttribute(attributeName = "remark1")
    public String getRemark1() {
        return remark1;
    }

    public void setRemark1(String remark1) {
        this.remark1 = this.checkForEmptyString(remark1);
    }

    @DynamoDBAttribute(attributeName = "remark2")
    public String getRemark2() {
        return remark2;
    }

    public void setRemark2(String remark2) {
        this.remark2 = this.checkForEmptyString(remark2);
    }

    @DynamoDBAttribute(attributeName = "sleep_begin")
    public String getSleepBegin() {
        return sleepBegin;
    }

    /**
     * Unlike the text fields, sleepBegin, sleepEnd and date are stored as given, so an empty
     * string is not turned into null.
     */
    public void setSleepBegin(String sleepBegin) {
        this.sleepBegin = sleepBegin;
    }
    
    /**
     * Parsed from the stored string on every call with nothing cached, so a later setSleepBegin
     * changes what this returns.
     */
    @DynamoDBIgnore
    public Date getSleepBeginDate() {
        return Utils.parseDate(sleepBegin);
    }

    /**
     * Formats through Utils.formatDate and then goes through setSleepBegin, so the string
     * attribute remains the single stored form of the value.
     */
    public void setSleepBeginDate(Date date) {
        setSleepBegin(Utils.formatDate(date));
    }

    @DynamoDBAttribute(attributeName = "sleep_end")
    public String getSleepEnd() {
        return sleepEnd;
    }

    public void setSleepEnd(String sleepEnd) {
        this.sleepEnd = sleepEnd;
    }
    
    @DynamoDBIgnore
    public Date getSleepEndDate() {
        return Utils.parseDate(sleepEnd);
    }

    public void setSleepEndDate(Date date) {
        setSleepEnd(Utils.formatDate(date));
    }
    
    @DynamoDBAttribute(attributeName = "date")
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
    
    /**
     * Date view of the date attribute, parsed on each call in the same way as the sleep views.
     */
    @DynamoDBIgnore
    public Date getDateDate() {
        return Utils.parseDate(date);
    }
    
    /**
     * Routes through setDate so that only the string attribute holds the value.
     */
    public void setDateDate(Date date) {
        setDate(Utils.formatDate(date));
    }
    
    /**
     * Returns null for both null and the empty string, and the input unchanged otherwise.
     * Whitespace-only input such as " " is kept because StringUtils.isEmpty does not trim. The
     * text setters call this so that empty and missing values are held the same way.
     */
    private String checkForEmptyString(String string) {
        return StringUtils.isEmpty(string) ? null : string;
    }
    
    /**
     * Lists only id, patient, doctor, medicines and version, one per line after a header. An unset
     * field prints as the word null because StringBuilder appends a null String that way.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("== Session ==").append('\n');
        builder.append("Id: ").append(id).append('\n');
        builder.append("Patient: ").append(patient).append('\n');
        builder.append("Doctor: ").append(doctor).append('\n');
        builder.append("Medicines: ").append(medicines).append('\n');
        builder.append("Version: ").append(version).append('\n');
        return builder.toString();
    }
}
