/*
 * Holds a passenger's profile fields with plain getters and setters and no checks, so any field is
 * null or 0 until set.
 */
package com.evsabex.android.TaxiApplication.model;

public class Passenger {
	private String Name;
	private String DOB;
	private String country;
	/**
	 * Reads 0 until setNumberOfPass is called.
	 */
	private int numberOfPass;
	/**
	 * Held as a long, so an unset number reads as 0 and a leading zero or plus sign cannot be
	 * kept.
	 */
	private long contactNo;
	/**
	 * A second address kept apart from passengerEmail; setting one never changes the other.
	 */
	private String lovedOneEmail;
	private String picURL;
	private String passengerEmail;
	
	

	public String getDOB() {
		return DOB;
	}

	public void setDOB(String DOB) {
		this.DOB = DOB;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public int getNumberOfPass() {
		return numberOfPass;
	}

	public void setNumberOfPass(int numberOfPass) {
		this.numberOfPass = numberOfPass;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

	public String getPicURL() {
		return picURL;
	}

	public void setPicURL(String picURL) {
		this.picURL = picURL;
	}

	public long getContactNo() {
		return contactNo;
	}

	public void setContactNo(long contactNo) {
		this.contactNo = contactNo;
	}

	public String getLovedOneEmail() {
		return lovedOneEmail;
	}

	public void setLovedOneEmail(String lovedOneEmail) {
		this.lovedOneEmail = lovedOneEmail;
	}
	
	public String getPassengerEmail() {
		return passengerEmail;
	}

	public void setPassengerEmail(String passengerEmail) {
		this.passengerEmail = passengerEmail;
	}

}
