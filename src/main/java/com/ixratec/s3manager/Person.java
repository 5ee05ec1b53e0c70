/*
 * Maps one row of the person table with ORMLite and can also be passed through Java serialization.
 * It holds a person's identity (name used for hashing, visible name, gender, real and visible
 * birthdays), body data (height, weight), medical text (anamnesis, ICD code), contact data, two
 * remarks, a records counter, an md5 value, a link, an email and animal fields (type, breed,
 * owner). The primary key is personHash, even though it is declared partway down the field list.
 * Every method is a plain accessor that stores or returns one field without checks.
 */
package com.ixratec.s3manager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "person")
public class Person implements Serializable {

    /**
     * Fixed version id for Java serialization. Keep it when fields change if previously serialized
     * objects must still load, because a different value makes those streams fail to deserialize.
     */
    private static final long serialVersionUID = 5631697252007652991L;

    /**
     * Unlike LocalDoctor's int structure version, this version column is stored as a String.
     */
    @DatabaseField(columnName = "personStruct_version")
    private String personStructVersion;

    @DatabaseField(columnName = "strNameForHashGen")
    private String nameForHash;

    @DatabaseField(columnName = "strNameVisible")
    private String visibleName;

    @DatabaseField(columnName = "gender")
    private int gender;

    /**
     * Both birthday columns use the yyyy_MM_dd_HH_mm_ss text pattern, so milliseconds are dropped
     * on a write and read back. birthday and birthDayVisible are separate values, and nothing here
     * keeps them in step.
     */
    @DatabaseField(columnName = "birthDay", dataType = DataType.DATE_STRING, format = "yyyy_MM_dd_HH_mm_ss")
    private Date birthday;

    @DatabaseField(columnName = "birthDayVisible", dataType = DataType.DATE_STRING, format = "yyyy_MM_dd_HH_mm_ss")
    private Date birthDayVisible;

    @DatabaseField(columnName = "height")
    private int height;

    @DatabaseField(columnName = "weight")
    private int weight;

    @DatabaseField(columnName = "strAnamnesis")
    private String anamnesis;

    @DatabaseField(columnName = "strCodeICD")
    private String codeICD;

    @DatabaseField(columnName = "strAdress")
    private String address;

    @DatabaseField(columnName = "strTelNumber")
    private String telNumber;

    @DatabaseField(columnName = "strRemark1")
    private String remark1;

    @DatabaseField(columnName = "strRemark2")
    private String remark2;

    @DatabaseField(columnName = "recordsDone")
    private int recordsDone;

    /**
     * The column is named Date0 while the field and its accessors use extraDate, so raw queries
     * must use Date0.
     */
    @DatabaseField(columnName = "Date0", dataType = DataType.DATE_STRING, format = "yyyy_MM_dd_HH_mm_ss")
    private Date extraDate;

    @DatabaseField(columnName = "anonim")
    private String anonim;

    @DatabaseField(columnName = "random")
    private int random;

    /**
     * Primary key: each personHash identifies at most one row, and saving an object with an
     * existing hash targets that row.
     */
    @DatabaseField(columnName = "personHash", id = true)
    private String personHash;

    @DatabaseField(columnName = "md5")
    private String md5;

    @DatabaseField(columnName = "link")
    private String link;
    
    /**
     * persisted = true is ORMLite's default, so this field and the three animal fields are stored
     * like the others; the attribute only states it explicitly.
     */
    @DatabaseField(columnName = "e_mail", persisted = true)
    private String email;
    
    
    /**
     * A primitive int, so a person built without an animal type stores 0 here rather than null.
     */
    @DatabaseField(columnName = "animal_type", persisted = true)
    private int animalType;
    @DatabaseField(columnName = "animal_breed", persisted = true)
    private String animalBreed;
    @DatabaseField(columnName = "animal_owner", persisted = true)
    private String animalOwner;
     
    public String getEmail() {
        return email;
    }
    
   
     
    public void setEmail(String email) {
        this.email = email;
    }

    
     
    public int getAnimalType() {
        return animalType;
    }
 
     
    public void setAnimalType(int animalType) {
        this.animalType = animalType;
    }
 
     
    public String getAnimalBreed() {
        return animalBreed;
    }
 
     
    public void setAnimalBreed(String animalBreed) {
        this.animalBreed = animalBreed;
    }
 
     
    public String getAnimalOwner() {
        return animalOwner;
    }
 
     
    public void setAnimalOwner(String animalOwner) {
        this.animalOwner = animalOwner;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

     
    public String getMd5() {
        return md5;
    }

     
    public void setMd5(String md5) {
        this.md5 = md5;
    }

     
    public String getPersonStructVersion() {
        return personStructVersion;
    }

     
    public void setPersonStructVersion(String personStructVersion) {
        this.personStructVersion = personStructVersion;
    }

     
    public String getNameForHash() {
        return nameForHash;
    }

     
    public void setNameForHash(String nameForHashGen) {
        this.nameForHash = nameForHashGen;
    }

     
    public String getVisibleName() {
        return visibleName;
    }

     
    public void setVisibleName(String visibleName) {
        this.visibleName = visibleName;
    }

     
    public Date getBirthDayVisible() {
        return birthDayVisible;
    }

     
    public void setBirthDayVisible(Date visibleBirthday) {
        this.birthDayVisible = visibleBirthday;
    }

     
    public int getHeight() {
        return height;
    }

     
    public void setHeight(int height) {
        this.height = height;
    }

     
    public int getWeight() {
        return weight;
    }

     
    public void setWeight(int weight) {
        this.weight = weight;
    }

     
    public String getAnamnesis() {
        return anamnesis;
    }

     
    public void setAnamnesis(String anamnesis) {
        this.anamnesis = anamnesis;
    }

     
    public String getCodeICD() {
        return codeICD;
    }

     
    public void setCodeICD(String codeICD) {
        this.codeICD = codeICD;
    }

     
    public String getAddress() {
        return address;
    }

     
    public void setAddress(String address) {
        this.address = address;
    }

     
    public String getTelNumber() {
        return telNumber;
    }

     
    public void setTelNumber(String telNumber) {
        this.telNumber = telNumber;
    }

     
    public String getRemark1() {
        return remark1;
    }

     
    public void setRemark1(String remark1) {
        this.remark1 = remark1;
    }

     
    public String getRemark2() {
        return remark2;
    }

     
    public void setRemark2(String remark2) {
        this.remark2 = remark2;
    }

     
    public int getRecordsDone() {
        return recordsDone;
    }

     
    public void setRecordsDone(int recordsDone) {
        this.recordsDone = recordsDone;
    }

     
    public Date getExtraDate() {
        return extraDate;
    }

     
    public void setExtraDate(Date date0) {
        this.extraDate = date0;
    }

     
    public String getAnonim() {
        return anonim;
    }

     
    public void setAnonim(String anonim) {
        this.anonim = anonim;
    }

     
    public int getRandom() {
        return random;
    }

     
    public void setRandom(int random) {
        this.random = random;
    }

     
    public String getPersonHash() {
        return personHash;
    }

     
    public void setPersonHash(String personHash) {
        this.personHash = personHash;
    }

     
    public Date getBirthday() {
        return birthday;
    }

     
    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

     
    public int getGender() {
        return gender;
    }

     
    public void setGender(int gender) {
        this.gender = gender;
    }

}
