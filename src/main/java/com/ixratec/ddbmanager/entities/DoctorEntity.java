/*
 * Maps one item of the doctors table: identity and profile attributes, credential hashes, version
 * counters and string sets of patients, sessions, colleagues and shared records. Shared records
 * exist in two forms that the shared-list methods keep in step: the persisted shared string set,
 * and the in-memory sharedList of SharedEntity objects, converted with
 * SharedEntity.marshallToString and parseToEntity. The patient, session and received-share lists
 * are ignored by the mapper and are not derived from the id sets here. Several text setters turn
 * empty strings into null.
 */
package com.ixratec.ddbmanager.entities;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBIgnore;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBVersionAttribute;
import com.ixratec.s3manager.PatientEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This is the domain object for the 'doctors' table.
 * 
 * This table holds all the necessary information about doctors to check the
 * credentials and manage their dependencies, i.e. patients and sessions.
 */
@DynamoDBTable(tableName = "doctors")
public class DoctorEntity implements DynamoDBEntity {

  /**
   * Hash key of the item and the only key; toString prints it as the doctor hash.
   */
  private String id;

  private String firstName;

  private String secondName;

  private String thirdName;

  private Set<String> patients;

  /**
   * Kept only in memory; no method here links it to the patients id set.
   */
  private List<PatientEntity> patientsList;

  private List<SessionEntity> sessionsList;

  private Set<String> sessions;

  private Set<String> colleagues;

  /**
   * Records shared by current doctor, each marshalled to a string; the stored
   * form of 'sharedList'.
   */
  private Set<String> shared;

  /**
   * Shared records received from another doctors
   */
  private List<RecievedSharedEntity> recievedSharedEntities;

  /**
   * Shared records by current doctor.
   */
  private List<SharedEntity> sharedList;

  private String login;

  private String password;

  /**
   * Set through checkForEmptyString, so an empty hash is held as null.
   */
  private String passwordSha512;

  private String passwordSalt;

  /**
   * The mapper treats this as the optimistic-locking version: it sets and increments the value on
   * save and rejects saves whose version no longer matches the stored item.
   */
  private Long version;

  private Integer structureVersion;

  private String hashName;

  private String prefix;

  private Integer gender;

  private Long birthday;

  private String mail;

  private String address;

  private String clinic;

  private String department;

  private String telNumber;

  /**
   * Persisted under the attribute name "get_records_done", not "records_done".
   */
  private Integer recordsDone;

  private Integer mask;

  private Integer random;

  private String secretQuestion;

  private String answerHash;

  private Long date0;

  private Long date1;

  @DynamoDBAttribute(attributeName = "passwordSha512")
  public String getPasswordSha512() {
    return passwordSha512;
  }

  public void setPasswordSha512(String sha512) {
    this.passwordSha512 = checkForEmptyString(sha512);
  }

  @DynamoDBAttribute(attributeName = "passwordSalt")
  public String getPasswordSalt() {
    return passwordSalt;
  }

  public void setPasswordSalt(String salt) {
    this.passwordSalt = checkForEmptyString(salt);
  }

  @DynamoDBAttribute(attributeName = "date0")
  public Long getDate0() {
    return date0;
  }

  public void setDate0(Long date0) {
    this.date0 = date0;
  }

  @DynamoDBAttribute(attributeName = "date1")
  public Long getDate1() {
    return date1;
  }

  public void setDate1(Long date1) {
    this.date1 = date1;
  }

  @DynamoDBAttribute(attributeName = "structure_version")
  public Integer getStructureVersion() {
    return structureVersion;
  }

  public void setStructureVersion(Integer structureVersion) {
    this.structureVersion = structureVersion;
  }

  @DynamoDBAttribute(attributeName = "hash_name")
  public String getHashName() {
    return hashName;
  }

  public void setHashName(String hashName) {
    this.hashName = checkForEmptyString(hashName);
  }

  @DynamoDBAttribute(attributeName = "prefix")
  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = checkForEmptyString(prefix);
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

  @DynamoDBAttribute(attributeName = "mail")
  public String getMail() {
    return mail;
  }

  public void setMail(String mail) {
    this.mail = checkForEmptyString(mail);
  }

  @DynamoDBAttribute(attributeName = "address")
  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = checkForEmptyString(address);
  }

  @DynamoDBAttribute(attributeName = "clinic")
  public String getClinic() {
    return clinic;
  }

  public void setClinic(String clinic) {
    this.clinic = checkForEmptyString(clinic);
  }

  @DynamoDBAttribute(attributeName = "department")
  public String getDepartment() {
    return department;
  }

  public void setDepartment(String department) {
    this.department = checkForEmptyString(department);
  }

  @DynamoDBAttribute(attributeName = "tel_number")
  public String getTelNumber() {
    return telNumber;
  }

  public void setTelNumber(String telNumber) {
    this.telNumber = checkForEmptyString(telNumber);
  }

  @DynamoDBAttribute(attributeName = "get_records_done")
  public Integer getRecordsDone() {
    return recordsDone;
  }

  public void setRecordsDone(Integer recordsDone) {
    this.recordsDone = recordsDone;
  }

  @DynamoDBAttribute(attributeName = "mask")
  public Integer getMask() {
    return mask;
  }

  public void setMask(Integer mask) {
    this.mask = mask;
  }

  @DynamoDBAttribute(attributeName = "random")
  public Integer getRandom() {
    return random;
  }

  public void setRandom(Integer random) {
    this.random = random;
  }

  /**
   * Without an annotation, the mapper still maps these two properties, under their property names.
   */
  public String getSecretQuestion() {
    return secretQuestion;
  }

  public void setSecretQuestion(String secretQuestion) {
    this.secretQuestion = checkForEmptyString(secretQuestion);
  }

  public String getAnswerHash() {
    return answerHash;
  }

  public void setAnswerHash(String answerHash) {
    this.answerHash = checkForEmptyString(answerHash);
  }

  @DynamoDBIgnore
  public List<RecievedSharedEntity> getRecievedSharedEntities() {
    return recievedSharedEntities;
  }

  public void setRecievedSharedEntities(List<RecievedSharedEntity> recievedSharedEntities) {
    this.recievedSharedEntities = recievedSharedEntities;
  }

  @DynamoDBAttribute(attributeName = "shared")
  public Set<String> getShared() {
    return shared;
  }

  public void setShared(Set<String> shared) {
    this.shared = shared;
  }

  /**
   * Builds the list lazily from the shared set on the first call and caches it. Later calls return
   * the cached list even if setShared has replaced the set since then. It returns null when both
   * forms are null. The list order follows HashSet iteration order, and that order is what
   * deleteShared indexes use.
   */
  @DynamoDBIgnore
  public List<SharedEntity> getSharedList() {

    if ((sharedList == null) && (shared != null)) {
      sharedList = new ArrayList<>();
      for (String sharedStr : shared) {
        sharedList.add(SharedEntity.parseToEntity(sharedStr));
      }
    }
    return sharedList;
  }

  @DynamoDBIgnore
  public void addShared(SharedEntity sharedEntity) {

    // Creating the set before calling getSharedList makes that call build an empty list instead of
    // returning null, so the add on the next line cannot fail on a fresh entity.
    if (shared == null) {
      shared = new HashSet<>();
    }
    // A duplicate entity is appended to the list again, but its marshalled string collapses into
    // one set entry.
    getSharedList().add(sharedEntity);
    shared.add(SharedEntity.marshallToString(sharedEntity));
  }

  /**
   * Requires an existing shared list and an index from 0 to size-1; List.remove throws otherwise.
   * The set is rebuilt from the remaining list, so both forms match afterwards.
   */
  @DynamoDBIgnore
  public void deleteShared(int index) {
    getSharedList().remove(index);
    shared.clear();
    for (SharedEntity sharedEntity : sharedList) {
      shared.add(SharedEntity.marshallToString(sharedEntity));
    }
    // DynamoDB does not store empty sets, so an empty result becomes null instead.
    if (shared.size() == 0) {
      shared = null;
    }
  }

  /**
   * Replaces the set contents with the marshalled form of each list element and caches the given
   * list itself. A null list throws here. An empty list leaves an empty set rather than null,
   * unlike deleteShared.
   */
  public void setSharedList(List<SharedEntity> sharedList) {
    if (shared == null) {
      shared = new HashSet<>();
    }
    shared.clear();
    for (SharedEntity sharedEntity : sharedList) {
      shared.add(SharedEntity.marshallToString(sharedEntity));
    }
    this.sharedList = sharedList;
  }

  /**
   * Never returns null: it creates and keeps an empty list on first access, so callers can add to
   * it directly.
   */
  @DynamoDBIgnore
  public List<PatientEntity> getPatientsList() {
    if (patientsList == null) {
      patientsList = new ArrayList<>();
    }
    return patientsList;
  }

  public void setPatientsList(List<PatientEntity> patientsList) {
    this.patientsList = patientsList;
  }

  /**
   * Same lazy creation as getPatientsList; the list is not persisted.
   */
  @DynamoDBIgnore
  public List<SessionEntity> getSessionsList() {
    if (sessionsList == null) {
      sessionsList = new ArrayList<>();
    }
    return sessionsList;
  }

  public void setSessionsList(List<SessionEntity> sessionsList) {
    this.sessionsList = sessionsList;
  }

  /**
   * Managed by the mapper; see the version field.
   */
  @DynamoDBVersionAttribute(attributeName = "version")
  public Long getVersion() {
    return version;
  }

  public void setVersion(Long version) {
    this.version = version;
  }

  @DynamoDBAttribute(attributeName = "colleagues")
  public Set<String> getColleagues() {
    return colleagues;
  }

  public void setColleagues(Set<String> colleagues) {
    this.colleagues = colleagues;
  }

  @DynamoDBAttribute(attributeName = "first_name")
  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  @DynamoDBHashKey(attributeName = "id")
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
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

  @DynamoDBAttribute(attributeName = "patients")
  public Set<String> getPatients() {
    return patients;
  }

  public void setPatients(Set<String> patients) {
    this.patients = patients;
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
   * StringUtils.isEmpty is true for null and for "", so both become null. A blank string such as "
   * " is kept as it is.
   */
  private String checkForEmptyString(String string) {
    return StringUtils.isEmpty(string) ? null : string;
  }

  /**
   * Builds a multi-line dump. Login, profile and counters are shown, and the password is masked.
   * The password hash, salt, names, colleagues, secret question and answer hash are left out.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("== Doctor ==\n");
    builder.append("Doctor hash: ").append(id).append('\n');
    builder.append("Doctor login: ").append(login).append('\n');
    // A null password still prints as "null"; any other value prints as "***".
    builder.append("Doctor password: ").append(password == null ? null : "***").append('\n');
    builder.append("Doctor patients: ").append(patients).append('\n');
    builder.append("Doctor sessions: ").append(sessions).append('\n');
    builder.append("Version: ").append(version).append('\n');
    builder.append("Patients list: ").append(patientsList).append('\n');
    builder.append("Sessions list: ").append(sessionsList).append('\n');
    // Calling getSharedList here can build and cache sharedList as a side effect of printing.
    builder.append("Shared: ").append(getSharedList()).append('\n');
    builder.append("hashName: ").append(hashName).append('\n');
    builder.append("prefix: ").append(prefix).append('\n');
    builder.append("gender: ").append(gender).append('\n');
    builder.append("birthday: ").append(birthday).append('\n');
    builder.append("mail: ").append(mail).append('\n');
    builder.append("address: ").append(address).append('\n');
    builder.append("clinic: ").append(clinic).append('\n');
    builder.append("department: ").append(department).append('\n');
    builder.append("telNumber: ").append(telNumber).append('\n');
    builder.append("recordsDone: ").append(recordsDone).append('\n');
    builder.append("mask: ").append(mask).append('\n');
    builder.append("random: ").append(random).append('\n');

    return builder.toString();
  }
}
