package com.ixratec.s3manager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Сведения о записи (файл record-info, пишется регистратором, SQLite). Имена столбцов регистратора
 * неизвестны, поэтому столбцы названы по полям.
 */
@DatabaseTable(tableName = "RecordInfo")
public class RecordInfo {

	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private String patientHash;
	@DatabaseField
	private String doctorHash;
	@DatabaseField
	private String remark0;
	@DatabaseField
	private String remark1;
	@DatabaseField
	private String remark2;
	@DatabaseField
	private String medicines;
	@DatabaseField
	private String anamnesis;
	@DatabaseField
	private String codeICD;
	@DatabaseField
	private String deviceClass;
	@DatabaseField
	private String deviceNumber;
	@DatabaseField(dataType = DataType.DATE_STRING, format = DateUtils.DATE_PATTERN)
	private Date beginTimeHash;
	@DatabaseField(dataType = DataType.DATE_STRING, format = DateUtils.DATE_PATTERN)
	private Date birthDay;
	@DatabaseField(dataType = DataType.DATE_STRING, format = DateUtils.DATE_PATTERN)
	private Date beginTimeVisible;
	@DatabaseField
	private Integer gender;
	@DatabaseField
	private Integer height;
	@DatabaseField
	private Integer weight;
	@DatabaseField
	private int samplingRate;
	@DatabaseField
	private long glVectorsInFile;

	public String getPatientHash() {
		return patientHash;
	}
	public String getDoctorHash() {
		return doctorHash;
	}
	public String getRemark0() {
		return remark0;
	}
	public String getRemark1() {
		return remark1;
	}
	public String getRemark2() {
		return remark2;
	}
	public String getMedicines() {
		return medicines;
	}
	public String getAnamnesis() {
		return anamnesis;
	}
	public String getCodeICD() {
		return codeICD;
	}
	public String getDeviceClass() {
		return deviceClass;
	}
	public String getDeviceNumber() {
		return deviceNumber;
	}
	public Date getBeginTimeHash() {
		return beginTimeHash;
	}
	public Date getBirthDay() {
		return birthDay;
	}
	public Date getBeginTimeVisible() {
		return beginTimeVisible;
	}
	public Integer getGender() {
		return gender;
	}
	public Integer getHeight() {
		return height;
	}
	public Integer getWeight() {
		return weight;
	}
	public int getSamplingRate() {
		return samplingRate;
	}
	public long getGlVectorsInFile() {
		return glVectorsInFile;
	}
}
