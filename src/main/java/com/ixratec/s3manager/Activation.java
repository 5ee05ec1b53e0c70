/*
 * Maps one ORMLite "activation" row holding an activation flag and when it was set. The id
 * defaults to 1 and is not generated by the database, so callers that never set it all read and
 * write the same row.
 */
package com.ixratec.s3manager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "activation")
public class Activation {

	@DatabaseField(id = true, columnName="id", generatedId = false)
	private int id = 1;
	
	@DatabaseField(columnName="activated")
	private boolean activated;
	
	/**
	 * Saved as text in an underscore-separated year-to-second pattern, so anything finer than
	 * whole seconds is lost on save.
	 */
	@DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy_MM_dd_HH_mm_ss", columnName="acctivation_date")
	private Date activationDate;

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getActivationDate() {
		return activationDate;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}
	
}
