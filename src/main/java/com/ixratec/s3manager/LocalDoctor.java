/*
 * Maps one row of the doctors table via ORMLite. It holds a doctor's profile (names, prefix,
 * gender, birthday, contact and clinic data), bookkeeping values (structure version, records done,
 * mask, temp1, random, last-edit and registration dates), login material (a password digest with
 * its salt, a question and an answer hash) and a folder name. Every method is a plain accessor
 * with no validation or derivation. The key column doctorID lives in the field doctorHash, whose
 * getter is getDoctorHashKey while its setter is setDoctorHash, so code looking for either name
 * should expect the two to differ.
 */
package com.ixratec.s3manager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "doctors")
public class LocalDoctor {

    /**
     * Primary key: the column is named doctorID but the Java field is doctorHash, so raw queries
     * must use doctorID while the accessors use the field name.
     */
    @DatabaseField(columnName = "doctorID", id = true)
    private String                  doctorHash;
 
    @DatabaseField(columnName = "DoctorStruct_version")
    private int                     structureVersion;
 
    /**
     * Column names here differ from the field names (strNameForHashGen for hashName, strAdress for
     * address, and others). The columnName strings bind to existing tables, so keep them unchanged
     * even if the Java fields are renamed.
     */
    @DatabaseField(columnName = "strNameForHashGen")
    private String                  hashName;
 
    @DatabaseField(columnName = "strNameVisible")
    private String                  visibleName;
 
    @DatabaseField(columnName = "strPreffix")
    private String                  prefix;
 
    @DatabaseField(columnName = "gender")
    private int                     gender;
 
    /**
     * Dates in this table are persisted as text in the yyyy_MM_dd_HH_mm_ss pattern, which keeps
     * whole seconds and drops milliseconds. The same applies to dateLastEdit and dateRegistration
     * below.
     */
    @DatabaseField(columnName = "birthDay", dataType = DataType.DATE_STRING, format = "yyyy_MM_dd_HH_mm_ss")
    private Date                    birthday;
 
    @DatabaseField(columnName = "strEmail")
    private String                  email;
 
    @DatabaseField(columnName = "strAdress")
    private String                  address;
 
    @DatabaseField(columnName = "strClinic")
    private String                  clinic;
 
    @DatabaseField(columnName = "strDepartment")
    private String                  department;
 
    @DatabaseField(columnName = "strTelNumber")
    private String                  telNumber;
 
    @DatabaseField(columnName = "recordsDone")
    private int                     recordsDone;
 
    @DatabaseField(columnName = "mask")
    private int                     mask;
 
    @DatabaseField(columnName = "temp1")
    private int                     temp1;
 
    @DatabaseField(columnName = "dateLastEdit", dataType = DataType.DATE_STRING, format = "yyyy_MM_dd_HH_mm_ss")
    private Date                    dateLastEdit;
 
    @DatabaseField(columnName = "dateRegistration", dataType = DataType.DATE_STRING, format = "yyyy_MM_dd_HH_mm_ss")
    private Date                    dateRegistration;
 
    @DatabaseField(columnName = "random")
    private int                     random;
     
    @DatabaseField(columnName = "strQuestion")
    private String                  secretQuestion;
     
    @DatabaseField(columnName = "answerHash")
    private String                  answerHash;
     
    /**
     * Digest and salt are only stored and returned here. setPasswordSha512 keeps its argument
     * unchanged, because no hashing or comparison happens in this class.
     */
    @DatabaseField(columnName = "password_hash512")
    private String                  passwordSha512;
     
    @DatabaseField(columnName = "password_salt")
    private String                  passwordSalt;
     
    @DatabaseField(columnName = "folderName")
    private String                  folderName;
     
    public String getFolderName() {
        return folderName;
    }

     
    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }
     
    public String getPasswordSha512() {
        return passwordSha512;
    }

     
    public void setPasswordSha512(String password) {
        this.passwordSha512 = password;
    }

     
    public String getPasswordSalt() {
        return passwordSalt;
    }

     
    public void setPasswordSalt(String salt) {
        this.passwordSalt = salt;
    }

     
    public String getSecretQuestion() {
        return secretQuestion;
    }

     
    public void setSecretQuestion(String secretQuestion) {
        this.secretQuestion = secretQuestion;
    }

     
    public String getAnswerHash() {
        return answerHash;
    }

     
    public void setAnswerHash(String answerHash) {
        this.answerHash = answerHash;
    }

     
    /**
     * Returns the primary key field doctorHash. Bean tools that pair accessors by name see
     * getDoctorHashKey and setDoctorHash as two different properties.
     */
    public String getDoctorHashKey() {
        return doctorHash;
    }

     
    public void setDoctorHash(String hash) {
        this.doctorHash = hash;
    }

     
    public Date getBirthday() {
        return birthday;
    }

     
    public Date getDateLastEdit() {
        return dateLastEdit;
    }

     
    public void setDateLastEdit(Date dateLastEdit) {
        this.dateLastEdit = dateLastEdit;
    }

     
    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public int getStructureVersion() {
        return structureVersion;
    }

     
    public void setStructureVersion(int structureVersion) {
        this.structureVersion = structureVersion;
    }

     
    public String getHashName() {
        return hashName;
    }

     
    public void setHashName(String hashName) {
        this.hashName = hashName;
    }

     
    public String getVisibleName() {
        return visibleName;
    }

     
    public void setVisibleName(String visibleName) {
        this.visibleName = visibleName;
    }

     
    public String getPrefix() {
        return prefix;
    }

     
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

     
    public int getGender() {
        return gender;
    }

     
    public void setGender(int gender) {
        this.gender = gender;
    }

     
    public String getEmail() {
        return email;
    }

     
    public void setEmail(String email) {
        this.email = email;
    }

     
    public String getAddress() {
        return address;
    }

     
    public void setAddress(String address) {
        this.address = address;
    }

     
    public String getClinic() {
        return clinic;
    }

     
    public void setClinic(String clinic) {
        this.clinic = clinic;
    }

     
    public String getDepartment() {
        return department;
    }

     
    public void setDepartment(String department) {
        this.department = department;
    }

     
    public String getTelNumber() {
        return telNumber;
    }

     
    public void setTelNumber(String telNumber) {
        this.telNumber = telNumber;
    }

     
    public int getRecordsDone() {
        return recordsDone;
    }

     
    public void setRecordsDone(int recordsDone) {
        this.recordsDone = recordsDone;
    }

     
    public int getMask() {
        return mask;
    }

     
    public void setMask(int mask) {
        this.mask = mask;
    }

     
    public int getTemp1() {
        return temp1;
    }

     
    public void setTemp1(int temp1) {
        this.temp1 = temp1;
    }

     
    public Date getDateRegistration() {
        return dateRegistration;
    }

     
    public void setDateRegistration(Date dateRegistration) {
        this.dateRegistration = dateRegistration;
    }

     
    public int getRandom() {
        return random;
    }

     
    public void setRandom(int random) {
        this.random = random;
    }
 
}
