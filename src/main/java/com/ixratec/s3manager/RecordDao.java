/*
 * Declares storage for UserDevice records keyed by a user id and a key, with lookups by user, by
 * key alone, or by both.
 */
package com.ixratec.s3manager;

import java.util.List;

public interface RecordDao {

	void saveRecord(UserDevice userDevice);
	
	void deleteRecord(UserDevice userDevice);

	List<UserDevice> findRecords(String userId);
	
	List<UserDevice> findRecordsByKey(String key);
	
	void updateRecord(UserDevice userDevice);

	UserDevice findRecord(String userId, String key);

}
