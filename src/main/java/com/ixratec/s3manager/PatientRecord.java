/*
 * Extends the user bean with patient data held in the same DynamoDB item: body measures, notes,
 * codes, dates and animal fields. Most string setters pass through checkForEmptyString, so empty
 * input is kept as null. The doctor, privateDataLink and animalBreed setters keep their input
 * unchanged. Birthday, visible birthday and date0 are stored as strings in the Utils format and
 * have Date views that the mapper ignores. Email is redirected to a field of its own.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBIgnore;
import com.ixratec.ddbmanager.entities.DynamoDBEntity;

import java.io.Serializable;
import java.util.Date;

/**
 * BaseUser does not implement Serializable, so Java serialization writes only the fields declared
 * here. BaseUser's fields come back through its no-argument constructor with default values.
 */
public class PatientRecord extends BaseUser implements DynamoDBEntity, Serializable {
	private static final long serialVersionUID = 2809755218955243685L;
	private String personStructVersion;
	private String nameForHash;
	private String visibleBirthday;
	private String birthday;
	private Integer height; 
	private Integer weight;
	private String anamnesis;
	private String codeICD;
	private String remark1;
	private String remark2;
	private Integer recordsDone;
	private String date0;
	private String anonim;
	private String privateDataLink;
	private String key;
	private String doctor;
	private String email2;
	private Integer animalType;
	private String animalBreed;
	
	@DynamoDBAttribute(attributeName="animal_type") 
	public Integer getAnimalType() {
		return animalType;
	}
	public void setAnimalType(Integer animalType) {
		this.animalType = animalType;
	}
	
	@DynamoDBAttribute(attributeName="animal_breed")
	public String getAnimalBreed() {
		return animalBreed;
	}
	public void setAnimalBreed(String animalBreed) {
		this.animalBreed = animalBreed;
	}
	
	/**
	 * Reads email2 rather than the inherited email field, which these overrides never touch. The
	 * attribute name is still "email", so the stored item has the same shape.
	 */
	@Override
	@DynamoDBAttribute(attributeName="email") public String getEmail() {
		return email2;
	}		
	@Override
	public void setEmail(String email) {
		email2 = email;
	}
	@DynamoDBAttribute(attributeName="private_data_link") public String getPrivateDataLink() {
		return privateDataLink;
	}
	public void setPrivateDataLink(String privateDataLink) {
		this.privateDataLink = privateDataLink;
	}
	@DynamoDBAttribute(attributeName="key") public String getKey() {
		return key;
	}
	/**
	 * An empty key is held as null, so the item carries no key value.
	 */
	public void setKey(String key) {
		this.key = checkForEmptyString(key);
	}
	@DynamoDBAttribute(attributeName="struct_version") public String getPersonStructVersion() {
		return personStructVersion;
	}
	public void setPersonStructVersion(String personStructVersion) {
		this.personStructVersion = checkForEmptyString(personStructVersion);
	}
	@DynamoDBAttribute(attributeName="name_for_hash") public String getNameForHash() {
		return nameForHash;
	}
	public void setNameForHash(String nameForHash) {
		this.nameForHash = checkForEmptyString(nameForHash);
	}
	@DynamoDBAttribute(attributeName="visible_birthday") public String getVisibleBirthday() {
		return visibleBirthday;
	}
	public void setVisibleBirthday(String visibleBirthday) {
		this.visibleBirthday = checkForEmptyString(visibleBirthday);
	}
	/**
	 * Returns null when visibleBirthday is null or cannot be parsed.
	 */
	@DynamoDBIgnore() public Date getVisibleBirthdayDate() {
		return Utils.parseDate(visibleBirthday);
	}
	/**
	 * Formats through Utils and then normalizes, so a null date clears the stored visible
	 * birthday.
	 */
	public void setVisibleBirhtdayDate(Date date) {
		setVisibleBirthday(Utils.formatDate(date));
	}
	@DynamoDBAttribute(attributeName="height") public Integer getHeight() {
		return height;
	}
	public void setHeight(Integer height) {
		this.height = height;
	}
	@DynamoDBAttribute(attributeName="weight") public Integer getWeight() {
		return weight;
	}
	public void setWeight(Integer weight) {
		this.weight = weight;
	}
	@DynamoDBAttribute(attributeName="anamnesis") public String getAnamnesis() {
		return anamnesis;
	}
	public void setAnamnesis(String anamnesis) {
		this.anamnesis = checkForEmptyString(anamnesis);
	}
	@DynamoDBAttribute(attributeName="code_icd") public String getCodeICD() {
		return codeICD;
	}
	public void setCodeICD(String codeICD) {
		this.codeICD = checkForEmptyString(codeICD);
	}
	@DynamoDBAttribute(attributeName="remark1") public String getRemark1() {
		return remark1;
	}
	public void setRemark1(String remark1) {
		this.remark1 = checkForEmptyString(remark1);
	}
	@DynamoDBAttribute(attributeName="remark2") public String getRemark2() {
		return remark2;
	}
	public void setRemark2(String remark2) {
		this.remark2 = checkForEmptyString(remark2);
	}
	/**
	 * A plain Integer count stored exactly as given, with no normalization.
	 */
	@DynamoDBAttribute(attributeName="records_done") public Integer getRecordsDone() {
		return recordsDone;
	}
	public void setRecordsDone(Integer recordsDone) {
		this.recordsDone = recordsDone;
	}
	@DynamoDBAttribute(attributeName="date0") public String getDate0() {
		return date0;
	}
	public void setDate0(String date0) {
		this.date0 = checkForEmptyString(date0);
	}
	@DynamoDBIgnore() public Date getDate0Date() {
		return Utils.parseDate(date0);
	}
	/**
	 * Takes the same path as the other Date setters, so a null date stores null.
	 */
	public void setDate0Date(Date date) {
		setDate0(Utils.formatDate(date));
	}
	@DynamoDBAttribute(attributeName="anonim") public String getAnonim() {
		return anonim;
	}
	public void setAnonim(String anonim) {
		this.anonim = checkForEmptyString(anonim);
	}
	@DynamoDBAttribute(attributeName="doctor") public String getDoctor() {
		return doctor;
	}
	public void setDoctor(String doctor) {
		this.doctor = doctor;
	}
	@DynamoDBAttribute(attributeName="birthday") public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = checkForEmptyString(birthday);
	}
	@DynamoDBIgnore() public Date getBirthdayDate() {
		return Utils.parseDate(birthday);
	}
	/**
	 * Utils.formatDate subtracts the default zone offset before formatting, so the stored string
	 * is the GMT form of the given local time.
	 */
	public void setBirthdayDate(Date date) {
		setBirthday(Utils.formatDate(date));
	}
	
}
