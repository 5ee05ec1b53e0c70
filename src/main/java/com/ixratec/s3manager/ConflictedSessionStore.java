/*
 * Declares a store of conflicted device licenses keyed by user id and date, which can be saved,
 * read singly or per user, and deleted.
 */
package com.ixratec.s3manager;

import java.util.List;

public interface ConflictedSessionStore {
	
	
	public void saveConflicted(DeviceLicense conflicted);
	

	public DeviceLicense getConflicted(String userId,String date);
	

	public List<DeviceLicense> getConflictedByUser(String userId);
	

	public void deleteConflicted(DeviceLicense conflicted);
	
	
	public void  deleteConflictedByDate(String userId,String date);
	
	
}
