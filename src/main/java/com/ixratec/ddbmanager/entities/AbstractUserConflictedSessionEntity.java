/*
 * Holds a user id and a combined date-session key of the form "date#recId", and parses either half
 * out of that key when asked. The two converter methods copy both fields into a new instance of
 * one of the two concrete conflicted-session classes.
 */
package com.ixratec.ddbmanager.entities;

public abstract class AbstractUserConflictedSessionEntity {

	protected String userId;
	protected String dateSession;

	public static final String CONFLICTED_NAME_DELIMITER = "#";

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDateSession() {
		return dateSession;
	}

	public void setDateSession(String dateSession) {
		this.dateSession = dateSession;
	}

	/**
	 * Splits dateSession on "#" and returns the part at index only when there are exactly two
	 * parts; for example "d#r" gives "d" for 0 and "r" for 1. A null key, a key without "#", or
	 * "a#b#c" gives null, and so does "a#", because split drops the trailing empty part.
	 */
	private String getParsed(int index) {
		String recId = null;
		if (dateSession != null) {
			String[] splitted = dateSession.split(CONFLICTED_NAME_DELIMITER);
			// if we find just one delimiter, split() will give us a 2-valued
			// array
			if (splitted.length == 2) {
				recId = splitted[index];
			}
		}
		return recId;
	}

	public String getRecId() {
		return getParsed(1);
	}

	public String getDate() {
		return getParsed(0);
	}

	public UserConflictedSessionEntity toUserConflictedSessionEntity() {
		UserConflictedSessionEntity conflicted = new UserConflictedSessionEntity();
		return (UserConflictedSessionEntity) setFields(conflicted);
	}

	public ActiveUserConflictedSessionEntity toActiveUserConflictedSessionsEntity() {
		ActiveUserConflictedSessionEntity activeConflicted = new ActiveUserConflictedSessionEntity();
		return (ActiveUserConflictedSessionEntity) setFields(activeConflicted);
	}

	/**
	 * Copies references to both fields and returns its own argument, which is why the casts in the
	 * converters always succeed.
	 */
	private AbstractUserConflictedSessionEntity setFields(AbstractUserConflictedSessionEntity conflicted) {
		conflicted.setUserId(userId);
		conflicted.setDateSession(dateSession);
		return conflicted;
	}

}
