/*
 * Records and removes session shares between doctors as token items, using a TokenDao that is
 * fetched from AppConfig's storage factory on first use.
 */
package com.ixratec.s3manager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;

import java.util.Date;
import java.util.List;

public class ShareService {
	/**
	 * Seven days in milliseconds, 7 × 24 × 3600 × 1000; a share's date is set this far after the
	 * moment it is made.
	 */
	public static final long oneWeekMillis = 604800000L;

	private static TokenDao sharedEntityDao;

	private static TokenDao getSharedEntityDao() {
		if (sharedEntityDao == null) {
			sharedEntityDao = AppConfig.getStorageFactory().getTokenDao();
		}
		return sharedEntityDao;
	}

	public static void share(ShareSession share) {
		final SharedItem sharedEntity = new SharedItem();

		sharedEntity.setComment(share.getComment());
		sharedEntity.setSession(share.getSessionId());
		sharedEntity.setSender(share.getDoctorId());
		sharedEntity.setId(share.getReceiverDoctorId());

		sharedEntity.setDateDate(new Date(System.currentTimeMillis()
				+ oneWeekMillis));

		try {
			getSharedEntityDao().saveToken(sharedEntity);
		} catch (AmazonServiceException e) {
			AmazonErrorMapper.translateException(e);
		} catch (AmazonClientException e) {
			// Client-side failures become BAD_INTERNET_CONNECTION with the cause kept; service
			// errors go to AmazonErrorMapper instead.
			throw new CodedRuntimeException("Error on sharing",
					ErrorCode.BAD_INTERNET_CONNECTION, e);
		}
	}

	public static void unshare(DeleteSharingSession delShare) {

		// With a receiver id, only the first item matching both session and receiver id is deleted
		// and the scan stops; with a null receiver, every item for that session from this sender
		// is deleted.
		List<SharedItem> myShared = getSharedEntityDao().findTokensBySender(
				delShare.getDoctorId());
		final String receiverId = delShare.getReceiverDoctorId();
		for (SharedItem sharedEntity : myShared) {
			if (sharedEntity.getSession().equals(delShare.getSessionId())) {
				if (receiverId != null && receiverId.equals(
						sharedEntity.getId())) {
					getSharedEntityDao().deleteToken(sharedEntity);
					break;
				} else if (receiverId == null) {
					getSharedEntityDao().deleteToken(sharedEntity);
				}
			}
		}

	}
}
