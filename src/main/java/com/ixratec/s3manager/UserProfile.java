/*
 * Carries a user's profile attributes for DynamoDBMapper on top of BaseUser, and can be
 * Java-serialized. Every String setter passes its value through checkForEmptyString before storing
 * it, while the three Integer fields are stored as given. birthday, date0 and date1 are stored in
 * the item as strings. Each also has a Date view, marked DynamoDBIgnore so the mapper skips it; it
 * converts through Utils.parseDate and Utils.formatDate and sets through the String setter.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBIgnore;

import java.io.Serializable;
import java.util.Date;

/**
 * A doctor's account in the users table (PatientRecord is a patient's).
 */
public class UserProfile extends BaseUser implements Serializable {
	/**
	 * Kept fixed: changing it makes Java deserialization reject instances serialized before the
	 * change.
	 */
	private static final long serialVersionUID = 1L;
	private String name;
	private String address;
	private String clinic;
	private String department;
	private String hashName;
	private String prefix;
	private String telNumber;
	private String mail;
	private Integer mask;
	private Integer recordsDone;
	private Integer structureVersion;
	private String birthday;
	private String date0;
	private String date1;

	/**
	 * Each getter names the stored attribute; the setter beside it has no annotation because the
	 * mapper takes the mapping from the getter.
	 */
	@DynamoDBAttribute(attributeName="name") public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = checkForEmptyString(name);
	}
	@DynamoDBAttribute(attributeName="address") public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = checkForEmptyString(address);
	}
	@DynamoDBAttribute(attributeName="clinic") public String getClinic() {
		return clinic;
	}
	public void setClinic(String clinic) {
		this.clinic = checkForEmptyString(clinic);
	}
	@DynamoDBAttribute(attributeName="department") public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = checkForEmptyString(department);
	}
	@DynamoDBAttribute(attributeName="hash_name") public String getHashName() {
		return hashName;
	}
	public void setHashName(String hashName) {
		this.hashName = checkForEmptyString(hashName);
	}
	@DynamoDBAttribute(attributeName="prefix") public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = checkForEmptyString(prefix);
	}
	@DynamoDBAttribute(attributeName="tel_number") public String getTelNumber() {
		return telNumber;
	}
	public void setTelNumber(String telNumber) {
		this.telNumber = checkForEmptyString(telNumber);
	}
	@DynamoDBAttribute(attributeName="mail") public String getMail() {
		return mail;
	}
	public void setMail(String mail) {
		this.mail = checkForEmptyString(mail);
	}
	@DynamoDBAttribute(attributeName="mask") public Integer getMask() {
		return mask;
	}
	public void setMask(Integer mask) {
		this.mask = mask;
	}
	/**
	 * The stored attribute name is get_records_done; renaming it here would make items saved under
	 * that name read back with recordsDone null.
	 */
	@DynamoDBAttribute(attributeName="get_records_done") public Integer getRecordsDone() {
		return recordsDone;
	}
	public void setRecordsDone(Integer recordsDone) {
		this.recordsDone = recordsDone;
	}
	@DynamoDBAttribute(attributeName="structure_version") public Integer getStructureVersion() {
		return structureVersion;
	}
	public void setStructureVersion(Integer structureVersion) {
		this.structureVersion = structureVersion;
	}
	@DynamoDBAttribute(attributeName="birthday") public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = checkForEmptyString(birthday);
	}
	@DynamoDBIgnore public Date getBirthdayDate() {
		return Utils.parseDate(birthday);
	}
	/**
	 * Goes through setBirthday, so the formatted string gets the same checkForEmptyString pass as
	 * a string set directly.
	 */
	public void setBirthdayDate(Date date) {
		setBirthday(Utils.formatDate(date));
	}
	@DynamoDBAttribute(attributeName="date0") public String getDate0() {
		return date0;
	}
	public void setDate0(String date0) {
		this.date0 = checkForEmptyString(date0);
	}
	/**
	 * date0 here and date1 below repeat the same string-and-Date pairing as birthday.
	 */
	@DynamoDBIgnore public Date getDate0Date() {
		return Utils.parseDate(date0);
	}
	public void setDate0Date(Date date) {
		setDate0(Utils.formatDate(date));
	}
	@DynamoDBAttribute(attributeName="date1") public String getDate1() {
		return date1;
	}
	public void setDate1(String date1) {
		this.date1 = checkForEmptyString(date1);
	}
	@DynamoDBIgnore public Date getDate1Date() {
		return Utils.parseDate(date1);
	}
	public void setDate1Date(Date date) {
		setDate1(Utils.formatDate(date));
	}
}
