/*
 * Maps a patient item in the DynamoDB "patients" table, keyed by patient id. It holds identity,
 * contact, clinical and bookkeeping attributes, a set of session ids, and a version attribute that
 * the SDK mapper uses for optimistic locking. Nine text setters pass their value through
 * checkForEmptyString, so a blank value is kept as absent rather than as an empty string. Login,
 * password, doctor and the name fields are stored exactly as given. toString prints only the key,
 * links and version, and masks the password.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBIgnore;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBVersionAttribute;
import com.ixratec.ddbmanager.entities.DynamoDBEntity;
import com.ixratec.ddbmanager.entities.SessionEntity;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

@DynamoDBTable(tableName = "patients")
public class PatientEntity implements DynamoDBEntity {

	/**
	 * Exposed through getId/setId, which map it to the "id" hash key.
	 */
	private String patientId;
	/**
	 * Only session ids are stored with the patient.
	 */
	private Set<String> sessions;
	/**
	 * Ignored by the mapper, so it is never saved or loaded and is filled only at runtime.
	 */
	private List<SessionEntity> sessionsList;
	private String firstName;
	private String secondName;
	private String thirdName;
	private String doctor;
	private String login;
	private String password;
	private String address;
	private String telNumber;
	private String remark1;
	private String remark2;
	private String personStructVersion;
	private String nameForHash;
	private String anamnesis;
	private String codeIcd;
	private String anonim;
	/**
	 * A primitive, so an unset value reads as false, not null.
	 */
	private boolean male;
	private Long birthday;
	private Integer weight;
	private Integer height;
	private Integer recordsDone;
	private Long date0;
	/**
	 * Maintained by the mapper: it is set on the first save and increases on each later save. A
	 * save whose version does not match the stored one is rejected.
	 */
	private Long version;
	private Integer random;
	private Long visibleBirthday;

	@DynamoDBAttribute(attributeName = "struct_version")
	public String getPersonStructVersion() {
		return personStructVersion;
	}
	
	public void setPersonStructVersion(String personStructVersion) {
		// Stores null instead of "" so that an empty struct version is treated as absent.
		this.personStructVersion = checkForEmptyString(personStructVersion);
	}
	
	@DynamoDBAttribute(attributeName = "name_for_hash")
	public String getNameForHash() {
		return nameForHash;
	}
	
	public void setNameForHash(String nameForHash) {
		this.nameForHash = checkForEmptyString(nameForHash);
	}
	
	@DynamoDBAttribute(attributeName = "visible_birthday")
	public Long getVisibleBirthday() {
		return visibleBirthday;
	}
	
	public void setVisibleBirthday(Long visibleBirthday) {
		this.visibleBirthday = visibleBirthday;
	}
	
	@DynamoDBAttribute(attributeName="height")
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
		this.anamnesis = checkForEmptyString(anamnesis);
	}
	
	/**
	 * Accessor names use "CodeICD" while the field is codeIcd; the mapper uses the accessor and
	 * the given attribute name.
	 */
	@DynamoDBAttribute(attributeName = "code_icd")
	public String getCodeICD() {
		return codeIcd;
	}
	
	public void setCodeICD(String codeICD) {
		this.codeIcd = checkForEmptyString(codeICD);
	}	
	
	@DynamoDBAttribute(attributeName = "address")
	public String getAddress() {
		return address;
	}
	
	public void setAddress(String address) {
		this.address = checkForEmptyString(address);
	}
	
	@DynamoDBAttribute(attributeName = "phone_number")
	public String getTelNumber() {
		return telNumber;
	}
	
	public void setTelNumber(String telNumber) {
		this.telNumber = checkForEmptyString(telNumber);
	}

	@DynamoDBAttribute(attributeName = "remark1")
	public String getRemark1() {
		return remark1;
	}
	
	public void setRemark1(String remark1) {
		this.remark1 = checkForEmptyString(remark1);
	}
	
	@DynamoDBAttribute(attributeName = "remark2")
	public String getRemark2() {
		return remark2;
	}
	
	public void setRemark2(String remark2) {
		this.remark2 = checkForEmptyString(remark2);
	}
	
	@DynamoDBAttribute(attributeName = "records_done")
	public Integer getRecordsDone() {
		return recordsDone;
	}
	
	public void setRecordsDone(Integer recordsDone) {
		this.recordsDone = recordsDone;
	}
	
	@DynamoDBAttribute(attributeName = "date0")
	public Long getDate0() {
		return date0;
	}
	
	public void setDate0(Long date0) {
		this.date0 = date0;
	}
	
	@DynamoDBAttribute(attributeName = "anonim")
	public String getAnonim() {
		return anonim;
	}
	
	public void setAnonim(String anonim) {
		this.anonim = checkForEmptyString(anonim);
	}
	
	@DynamoDBAttribute(attributeName = "random")
	public Integer getRandom() {
		return random;
	}
	
	public void setRandom(Integer random) {
		this.random = random;
	}
	
	/**
	 * Marked ignore so the mapper skips this list and does not attempt to map SessionEntity
	 * objects.
	 */
	@DynamoDBIgnore
	public List<SessionEntity> getSessionsList() {
		return sessionsList;
	}
	
	public void setSessionsList(List<SessionEntity> sessionsList) {
		this.sessionsList = sessionsList;
	}
	
	@DynamoDBVersionAttribute(attributeName = "version")
	public Long getVersion() {
		return version;
	}
	
	public void setVersion(Long version) {
		this.version = version;
	}

	@DynamoDBAttribute(attributeName = "login")
	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	@DynamoDBAttribute(attributeName = "password")
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@DynamoDBAttribute(attributeName = "doctor")
	public String getDoctor() {
		return doctor;
	}

	public void setDoctor(String doctor) {
		this.doctor = doctor;
	}

	@DynamoDBAttribute(attributeName = "birthday")
	public Long getBirthday() {
		return birthday;
	}

	public void setBirthday(Long birthday) {
		this.birthday = birthday;
	}

	@DynamoDBAttribute(attributeName = "first_name")
	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	@DynamoDBAttribute(attributeName = "male")
	public boolean isMale() {
		return male;
	}

	public void setMale(boolean male) {
		this.male = male;
	}
	
	/**
	 * Hash key of the table, named "id".
	 */
	@DynamoDBHashKey(attributeName = "id")	
	public String getId() {
		return patientId;
	}
	
	public void setId(String id) {
		this.patientId = id;
	}

	@DynamoDBAttribute(attributeName = "second_name")
	public String getSecondName() {
		return secondName;
	}

	public void setSecondName(String secondName) {
		this.secondName = secondName;
	}
	
	@DynamoDBAttribute(attributeName = "sessions")
	public Set<String> getSessions() {
		return sessions;
	}
	
	public void setSessions(Set<String> sessions) {
		this.sessions = sessions;
	}

	@DynamoDBAttribute(attributeName = "third_name")
	public String getThirdName() {
		return thirdName;
	}

	public void setThirdName(String thirdName) {
		this.thirdName = thirdName;
	}

	/**
	 * StringUtils.isEmpty is true only for null and "", so "" becomes null while " " is kept as it
	 * is.
	 */
	private String checkForEmptyString(String string) {
		return StringUtils.isEmpty(string) ? null : string;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("== Patient ==\n");
		builder.append("Id: ").append(patientId).append('\n');
		builder.append("Doctor: ").append(doctor).append('\n');
		builder.append("Sessions: ").append(sessions).append('\n');
		builder.append("Login: ").append(login).append('\n');
		// Logs only whether a password is set: null, or "***" for any value.
		builder.append("Password: ").append(password == null ? null : "***").append('\n');
		builder.append("Version: ").append(version).append('\n');
		return builder.toString();
	}
}
