/*
 * Declares the store of doctor-patient links: add and delete take both ids, getPatients lists ids
 * for a doctor, getDoctors lists ids for a patient, and each side has its own entity type.
 */
package com.ixratec.ddbmanager.dao;

import com.ixratec.ddbmanager.entities.UserDoctorPatientsEntity;
import com.ixratec.ddbmanager.entities.UserPatientDoctorsEntity;

import java.util.Set;

public interface UserPatientsDao {

    UserDoctorPatientsEntity getUserDoctorPatientsEntity(String docId, String patId);

    UserPatientDoctorsEntity getUserPatientDoctorsEntity(String docId, String patId);

    Set<String> getPatients(String docId);

    Set<String> getDoctors(String patId);

    void add(String docId, String patId);

    void delete(String docId, String patId);
}
