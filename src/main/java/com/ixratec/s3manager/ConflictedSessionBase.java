/*
 * Holds the user id and a combined date-and-record string for the conflicted-session entity types,
 * and splits that string into its two parts. It can also copy both fields into a new
 * UserConflictedSession or ActiveConflictedSession, so the same record can be written as either
 * subtype.
 */
package com.ixratec.s3manager;

public abstract class ConflictedSessionBase {

	/**
	 * String.split treats this as a regular expression, but '#' has no special meaning there, so
	 * it splits on the literal character.
	 */
	public static final String SEPARATOR = "#";

	protected String userId;

	protected String dateSession;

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

	// dateSession holds "<date>#<recId>"; returns the requested part or null
	private String getParsed(int index) {
		String recId = null;
		if (dateSession != null) {
			// split drops trailing empty strings, so "d#r" gives two parts, "d#" gives one and
			// "a#b#c" gives three; only the first of these yields non-null parts. "#r" gives an
			// empty date and "r".
			String[] splitted = dateSession.split(SEPARATOR);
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
	
	public UserConflictedSession toUserConflictedSessionEntity() {
        UserConflictedSession conflicted = new UserConflictedSession();
        return (UserConflictedSession) setFields(conflicted);
    }
	
	public ActiveConflictedSession toActiveUserConflictedSessionsEntity() {
        ActiveConflictedSession activeConflicted = new ActiveConflictedSession();
        return (ActiveConflictedSession) setFields(activeConflicted);
    }
	
	/**
	 * Copies both field references onto the given object and returns that same object, which is
	 * why the casts in the two converters always hold.
	 */
	private ConflictedSessionBase setFields(ConflictedSessionBase conflicted) {
        conflicted.setUserId(userId);
        conflicted.setDateSession(dateSession);
        return conflicted;
    }

}
