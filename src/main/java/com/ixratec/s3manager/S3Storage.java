/*
 * Declares session, object and patient operations, several of which take the S3Manager to use as a
 * parameter; only downloadFile declares a checked IOException.
 */
package com.ixratec.s3manager;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Операции над сессиями врача в S3 и DynamoDB (реализации: AbstractStatusCalculator, DoctorDataSync).
 */
public interface S3Storage {

	/**
	 * With no import, SessionEntity here is this package's ORMLite row class, not the ddbmanager
	 * entity used by RemoteFileService.
	 */
	SessionEntity putObject(SessionEntity session, String bucket, S3Manager s3Manager);

	int countObjects(String bucket, String prefix, S3Manager s3Manager);

	void downloadFile(String doctorId, String destDirPath) throws IOException;

	void deleteObject(String docId, String destDirPath);

	void setObjectDate(String docId, String destDirPath, Date startDate);

	void listObjectsBetween(String docId, String destDirPath, Date startDate, Date endDate);

	void listObjectsSince(String userId, Date date, String recId);

	void uploadFile(String docId, String destDirPath, S3Manager s3Manager);

	void copyObject(String docId, String patientId, String destDirPath, S3Manager s3Manager);

	void deleteFolder(String id);

	PatientRecord fillPatientRecord(Person patLocal, PatientRecord userPatientEntity);

	void createBucket(TransferSession queue, S3Manager s3Manager);

	PatientRecord savePatientWithDoctors(Person localPat, List<String> doctors);
}
