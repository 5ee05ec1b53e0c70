/*
 * Declares storage operations for PatientRecord accounts, addressed by patient id, email or a set
 * of ids, with separate save and insert methods and removal by entity, id or email.
 */
package com.ixratec.s3manager;

import java.util.List;
import java.util.Set;

public interface AccountDao {

	PatientRecord findAccount(String patientId);
	
	PatientRecord findAccountByEmail(String email);

	List<PatientRecord> findAccounts(Set<String> accountIds);

	void saveAccount(PatientRecord account);

	void insertAccount(PatientRecord account);

	void deleteAccount(PatientRecord account);

	void removeAccount(String patientId);
	
	void removeAccountByEmail(String email);

}
