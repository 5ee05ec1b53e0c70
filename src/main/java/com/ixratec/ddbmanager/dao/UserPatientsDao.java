package com.ixratec.ddbmanager.dao;

import com.ixratec.ddbmanager.entities.UserDoctorPatientsEntity;
import com.ixratec.ddbmanager.entities.UserPatientDoctorsEntity;

import java.util.Set;

public interface UserPatientsDao {

    UserDoctorPatientsEntity getUserDoctorPatientsEntity(String userId, String email);

    UserPatientDoctorsEntity getUserPatientDoctorsEntity(String userId, String email);

    Set<String> getPatients(String userId);

    Set<String> getDoctors(String patientEmail);

    void add(String userId, String patientEmail);

    void delete(String userId, String patientEmail);
}
