/*
 * Declares storage for UserKeys records addressed by a report id, with removal by entity or by id.
 */
package com.ixratec.s3manager;

public interface ReportDao {

	UserKeys findReport(String reportId);

	void saveReport(UserKeys report);

	void updateReport(UserKeys report);

	void deleteReport(UserKeys report);

	void removeReport(String reportId);

}
