/*
 * Maps one row of an SQLite table named RecordInfo through ORMLite annotations, keyed by the
 * string id. Callers can only read it: there are getters but no setters, and ORMLite fills the
 * private fields directly when it loads a row.
 */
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

    /**
     * id = true makes this the primary key, so each id identifies at most one row.
     */
    @DatabaseField(columnName = "id", id = true)
    private String id;
    @DatabaseField(columnName = "patientHash")
    private String patientHash;
    @DatabaseField(columnName = "doctorHash")
    private String doctorHash;
    @DatabaseField(columnName = "remark0")
    private String remark0;
    @DatabaseField(columnName = "remark1")
    private String remark1;
    @DatabaseField(columnName = "remark2")
    private String remark2;
    @DatabaseField(columnName = "medicines")
    private String medicines;
    @DatabaseField(columnName = "anamnesis")
    private String anamnesis;
    @DatabaseField(columnName = "codeICD")
    private String codeICD;
    @DatabaseField(columnName = "deviceClass")
    private String deviceClass;
    @DatabaseField(columnName = "deviceNumber")
    private String deviceNumber;
    /**
     * The three date columns are stored as text and parsed with DateUtils.DATE_PATTERN, so the
     * stored text must match that pattern for the row to load.
     */
    @DatabaseField(columnName = "beginTimeHash", dataType = DataType.DATE_STRING, format = DateUtils.DATE_PATTERN)
    private Date beginTimeHash;
    @DatabaseField(columnName = "birthDay", dataType = DataType.DATE_STRING, format = DateUtils.DATE_PATTERN)
    private Date birthDay;
    @DatabaseField(columnName = "beginTimeVisible", dataType = DataType.DATE_STRING, format = DateUtils.DATE_PATTERN)
    private Date beginTimeVisible;
    /**
     * The boxed Integer keeps a NULL column as null, so callers of these three getters must check
     * for null before unboxing.
     */
    @DatabaseField(columnName = "gender")
    private Integer gender;
    @DatabaseField(columnName = "height")
    private Integer height;
    @DatabaseField(columnName = "weight")
    private Integer weight;
    /**
     * samplingRate and glVectorsInFile are primitives and cannot be null; glVectorsInFile is a
     * long, so counts above the int range fit.
     */
    @DatabaseField(columnName = "samplingRate")
    private int samplingRate;
    @DatabaseField(columnName = "glVectorsInFile")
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
    /**
     * The date getters return the stored Date objects themselves, so a caller that changes one
     * changes this record's copy.
     */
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
