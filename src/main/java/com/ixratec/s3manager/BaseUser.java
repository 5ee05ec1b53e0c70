/*
 * Maps the shared user attributes of the DynamoDB "users" table onto a bean that the DynamoDB
 * mapper fills and reads through its annotated getters. The id is the hash key and version is the
 * optimistic-locking counter. Several setters pass through checkForEmptyString, so an empty value
 * is held as null. Dates are stored as strings and also exposed as Date views through Utils, which
 * the mapper ignores. Subclasses add their own attributes and may redirect a getter, as
 * PatientRecord does for email.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBIgnore;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBVersionAttribute;
import com.ixratec.ddbmanager.entities.DynamoDBEntity;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

@DynamoDBTable(tableName="users")
public abstract class BaseUser implements DynamoDBEntity {
	protected String id;
	protected Integer gender;
	protected String passwordSha512;
	protected String passwordSalt;
	protected Integer random;
	protected String secretQuestion;
	protected String answerHash;
	protected String email;
	protected String bucket;
	protected String registrationDate;
	protected Integer activated;
	/**
	 * The mapper checks this value against the stored one on save and then increments it, so a
	 * save from a stale copy fails.
	 */
	protected Long version;

	public final static Integer GENDER_MALE = 1;
	public final static Integer GENDER_FEMALE = 2;
	public final static Integer DOCTOR_ROLE = 1;
	public final static Integer PATIENT_ROLE = 2;
	
	@DynamoDBAttribute(attributeName="registration_date") public String getRegistrationDate() {
		return registrationDate;
	}

	public void setRegistrationDate(String registrationDate) {
		this.registrationDate = registrationDate;
	}

	/**
	 * Parses through Utils.parseDate, so a null or unparsable string gives null; the ignore
	 * annotation keeps the mapper from treating it as a second attribute.
	 */
	@DynamoDBIgnore public Date getRegistrationDateDate() {
		return Utils.parseDate(registrationDate);
	}

	public void setRegistrationDateDate(Date regDate) {
		setRegistrationDate(Utils.formatDate(regDate));
	}
	
	@DynamoDBAttribute(attributeName="email") public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@DynamoDBAttribute(attributeName="secret_question") public String getSecretQuestion() {
		return secretQuestion;
	}

	public void setSecretQuestion(String secretQuestion) {
		this.secretQuestion = checkForEmptyString(secretQuestion);
	}

	@DynamoDBAttribute(attributeName="secret_answer_hash") public String getAnswerHash() {
		return answerHash;
	}

	public void setAnswerHash(String answerHash) {
		this.answerHash = checkForEmptyString(answerHash);
	}

	@DynamoDBAttribute(attributeName="random") public Integer getRandom() {
		return random;
	}

	public void setRandom(Integer random) {
		this.random = random;
	}

	@DynamoDBAttribute(attributeName="passwordSha512") public String getPasswordSha512() {
		return passwordSha512;
	}

	public void setPasswordSha512(String sha512) {
		this.passwordSha512 = checkForEmptyString(sha512);
	}

	@DynamoDBAttribute(attributeName="passwordSalt") public String getPasswordSalt() {
		return passwordSalt;
	}

	public void setPasswordSalt(String salt) {
		this.passwordSalt = checkForEmptyString(salt);
	}

	@DynamoDBHashKey(attributeName="id") public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@DynamoDBVersionAttribute(attributeName="version") public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	@DynamoDBAttribute(attributeName="gender") public Integer getGender() {
		return gender;
	}

	public void setGender(Integer gender) {
		this.gender = gender;
	}
	
	/**
	 * Turns both null and "" into null, so an empty value is never stored as an empty string; a
	 * string of spaces is not empty and passes through unchanged.
	 */
	protected String checkForEmptyString(String string) {
		return StringUtils.isEmpty(string) ? null : string;
	}

	/**
	 * This getter has no annotation, so the mapper applies its default mapping under the property
	 * name; the same holds for activated.
	 */
	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public Integer getActivated() {
		return activated;
	}

	public void setActivated(Integer activated) {
		this.activated = activated;
	}

}
