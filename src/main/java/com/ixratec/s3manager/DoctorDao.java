/*
 * Declares storage for doctors held as UserProfile objects, addressed by doctor id, email or a set
 * of ids, with separate save and insert methods.
 */
package com.ixratec.s3manager;

import java.util.List;
import java.util.Set;

public interface DoctorDao {

	UserProfile findDoctor(String doctorId);
	
	UserProfile findDoctorByEmail(String email);

	void saveDoctor(UserProfile doctor);

	void insertDoctor(UserProfile doctor);

	void deleteDoctor(UserProfile doctor);

	void removeDoctor(String doctorId);
	
	void removeDoctorByEmail(String email);

	List<UserProfile> findDoctors(Set<String> doctorIds);

}
