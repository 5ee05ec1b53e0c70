/*
 * Base mapping for session records, with a string hash key id, a string range key date, and a
 * dateSession attribute. getDateDate and setDateDate convert the range key through Utils. The
 * to...Entity methods copy all three fields into a new UserSession or UserActiveSession, so a
 * record can be rewritten as the other subtype.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBIgnore;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;

import java.util.Date;

public abstract class SessionBase {

	protected String hashKey;

	protected String rangeKey;

	protected String sessionValue;

	@DynamoDBHashKey(attributeName = "id")
	public String getId() {
		return hashKey;
	}

	public void setId(String id) {
		this.hashKey = id;
	}

	@DynamoDBRangeKey(attributeName = "date")
	public String getDate() {
		return rangeKey;
	}

	public void setDate(String date) {
		this.rangeKey = date;
	}

	/**
	 * Ignored by the mapper so the parsed Date is not stored as a separate attribute; it is
	 * derived from the date range key on each call.
	 */
	@DynamoDBIgnore
	public Date getDateDate() {
		return Utils.parseDate(rangeKey);
	}

	/**
	 * Stores the Date as text through Utils.formatDate; reading it back with getDateDate depends
	 * on Utils.parseDate accepting that same text.
	 */
	public void setDateDate(Date date) {
		this.setDate(Utils.formatDate(date));
	}

	@DynamoDBAttribute(attributeName = "dateSession")
	public String getSession() {
		return sessionValue;
	}

	public void setSession(String session) {
		this.sessionValue = session;
	}

	@DynamoDBIgnore
	public UserSession toUserSessionEntity() {
		UserSession sess = new UserSession();
		return (UserSession) setFields(sess);
	}

	@DynamoDBIgnore
	public UserActiveSession toActiveUserSessionEntity() {
		UserActiveSession sess = new UserActiveSession();
		return (UserActiveSession) setFields(sess);
	}

	/**
	 * Copies the three field references and returns the same object, so the casts in both
	 * converters always hold.
	 */
	@DynamoDBIgnore
	private SessionBase setFields(SessionBase sess) {
		sess.setId(hashKey);
		sess.setSession(sessionValue);
		sess.setDate(rangeKey);
		return sess;
	}

}
