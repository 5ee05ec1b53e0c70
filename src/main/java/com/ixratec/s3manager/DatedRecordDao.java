/*
 * Declares storage for UserDeviceLog records addressed by a user id with either a string key or a
 * Date, with single, list and from/till range lookups. The ByKey list lookups take only a key,
 * without a user id. Removal takes either a whole record or a user and a log Date.
 */
package com.ixratec.s3manager;

import java.util.Date;
import java.util.List;

public interface DatedRecordDao {

	void saveDatedRecord(UserDeviceLog record);
	
	UserDeviceLog findDatedRecord(String userId, String key);

	UserDeviceLog findDatedRecordByDate(String userId, Date recordDate);
	
	UserDeviceLog findDatedRecordByKey(String userId, String key);

	UserDeviceLog findDatedRecordByKeyAndDate(String userId, Date recordDate);

	List<UserDeviceLog> findDatedRecords(String userId);

	List<UserDeviceLog> findDatedRecordsByDate(String userId, Date recordDate);

	List<UserDeviceLog> findDatedRecordsInRange(String userId, Date recordFrom, Date recordTill);

	List<UserDeviceLog> findDatedRecordsByKey(String key);

	List<UserDeviceLog> findDatedRecordsByKeyDate(String key, Date recordDate);

	List<UserDeviceLog> findDatedRecordsByKeyRange(String key, Date recordFrom, Date recordTill);
	
	void deleteDatedRecord(UserDeviceLog datedRecord);
	
	void removeDatedRecords(String userId, Date logDate);
	
	void clearDatedRecords(String userId, Date logDate);
	
}
