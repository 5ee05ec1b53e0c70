/*
 * Maps the pathes table with ORMLite, pairing a doctor key with two path strings, a doctor list
 * path and a doctor files folder path, and renders all three as text through toString.
 */
package com.ixratec.s3manager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "pathes")
public class PathEntity {

    /**
     * The doctor value is the primary key, so there is one path row per doctor; unique adds
     * nothing beyond what id already enforces.
     */
    @DatabaseField(columnName = "doctor", id = true, unique = true)
    private String doctor;

    @DatabaseField(columnName = "doctor_list_path")
    private String doctorListPath;
 
    /**
     * This column name binds to existing tables exactly as written, so it stays unchanged if the
     * Java field is renamed.
     */
    @DatabaseField(columnName = "doctor_files_filder_path")
    private String doctorFilesFolderPath;

    public String getDoctorListPath() {
        return doctorListPath;
    }

    public void setDoctorListPath(String doctorListPath) {
        this.doctorListPath = doctorListPath;
    }

    public String getDoctorFilesFolderPath() {
        return doctorFilesFolderPath;
    }

    public void setDoctorFilesFolderPath(String doctorFilesFolderPath) {
        this.doctorFilesFolderPath = doctorFilesFolderPath;
    }

     
    public String getDoctor() {
        return doctor;
    }


     
    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }
    
    
    @Override
    public String toString() {
        // Builds a heading line plus one line per field. A null field prints as the word null,
        // because StringBuilder.append writes that for a null String.
        StringBuilder b = new StringBuilder();
        b.append("== PathesEntity ==\n");
        b.append("Doctor = ").append(doctor).append('\n');
        b.append("Doctor list path = ").append(doctorListPath).append('\n');
        b.append("Doctor files folder path = ").append(doctorFilesFolderPath).append('\n');
        return b.toString();
    }
    
}
