package com.ixratec.s3manager;

public class IdValidator {
	private IdValidator() {}

	// "Pat" followed by the SHA-1 hex of the patient data (RecordIds.newPatientId)
	public static boolean isPatientId(String id) {
		// matches must cover the whole string; hex digits may be upper or lower case.
		return id != null && id.matches("Pat[0-9A-Fa-f]{" + RecordIds.hexLength + "}");
	}
}
