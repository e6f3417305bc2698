/*
 * Represents one entry of a trip history list as strings and ints set and read through accessors
 * with no logic, so unset strings read as null and ints as 0.
 */
package com.evsabex.android.TaxiApplication.model;

public class TripHistory {

	private String pendingName;

	public String getPendingName() {
		return pendingName;
	}

	public void setPendingName(String pendingName) {
		this.pendingName = pendingName;
	}

	/**
	 * Kept alongside pendingName with no link enforced between the two; callers set both.
	 */
	private int pendingNameId;

	public int getPendingNameId() {
		return pendingNameId;
	}

	public void setPendingNameId(int pendingNameId) {
		this.pendingNameId = pendingNameId;
	}

	private String Date;

	public String getDate() {
		return Date;
	}

	public void setDate(String Date) {
		this.Date = Date;
	}

	/**
	 * From and To hold the endpoints as plain text; nothing checks that they are set together.
	 */
	private String From;

	public String getFrom() {
		return From;
	}

	public void setFrom(String from) {
		this.From = from;
	}

	private String To;

	public String getTo() {
		return To;
	}

	public void setTo(String to) {
		this.To = to;
	}

	/**
	 * Private here, unlike the package-private RowId in JourneyDetails, so only the accessors
	 * reach it.
	 */
	private int RowId;

	public int getRowId() {
		return RowId;
	}

	public void setRowId(int rowId) {
		RowId = rowId;
	}

	private String Message;

	public String getMessage() {
		return Message;
	}

	public void setMessage(String message) {
		this.Message = message;
	}

	private String PassDetails;

	public String getPassDetails() {
		return PassDetails;
	}

	public void setPassDetails(String passDetails) {
		this.PassDetails = passDetails;
	}

	private String notify_id;

	public String getNotify_id() {
		return notify_id;
	}

	public void setNotify_id(String notify_id) {
		this.notify_id = notify_id;
	}
}
