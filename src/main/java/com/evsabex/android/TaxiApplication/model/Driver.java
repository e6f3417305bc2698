/*
 * Holds one driver's profile as plain mutable fields with getters and setters, and no validation
 * or behaviour of its own. Several accessor pairs share one backing field. Name is reached through
 * both the name and driver accessors, and Email through both the plain and company email
 * accessors. guesid is reached through its own accessors plus getuID and setID(String), and
 * radio_id through four differently spelled accessors.
 */
package com.evsabex.android.TaxiApplication.model;

public class Driver {

	private String Name;
	private String Gender;
	/**
	 * Stored as a long, so a contact number keeps only its digits: a leading zero or plus sign
	 * cannot be held, and an unset number reads as 0.
	 */
	private long contactNo;
	private String picURL;
	private String Email;
	private String Refreshbreak;
	private String DOB;

	public String getGuesid() {
		return guesid;
	}

	public void setGuesid(String guesid) {
		this.guesid = guesid;
	}

	public int getRadio_id() {
		return radio_id;
	}

	public void setRadio_id(int radio_id) {
		this.radio_id = radio_id;
	}

	/**
	 * Reads the same radio_id as getRadio_id; setradio_id below and setRadio_id above both write
	 * it.
	 */
	public int getRadoi_id() {
		return radio_id;
	}

	public void setradio_id(int radio_id) {
		this.radio_id = radio_id;
	}

	public int getID() {
		return ID;
	}

	/**
	 * This overload writes guesid, not ID, so getID is unchanged after it; which setID runs
	 * depends on whether the argument is a String or an int.
	 */
	public void setID(String guesid) {
		this.guesid = guesid;
	}

	public String getuID() {
		return guesid;
	}

	public void setID(int ID) {
		this.ID = ID;
	}

	private String licenseValidity;
	private String LIcenseNo;
	private String IncuranceNo;
	private String InsuranceValidity;
	/**
	 * Defaults to 0 until setSalary is called, so 0 cannot be told apart from a salary that was
	 * never set.
	 */
	private long salary;
	private String PaymentMethod;

	public String getEmail() {
		return Email;
	}

	public void setEmail(String Email) {
		this.Email = Email;
	}

	public String getRefreshbreak() {
		return Refreshbreak;
	}

	public void setRefreshbreak(String Refreshbreak) {
		this.Refreshbreak = Refreshbreak;
	}

	public String getDOB() {
		return DOB;
	}

	public void setDOB(String DOB) {
		this.DOB = DOB;
	}

	public String getLicenseValidity() {
		return licenseValidity;
	}

	public void setLicenseValidity(String licenseValidity) {
		this.licenseValidity = licenseValidity;
	}

	public String getLIcenseNo() {
		return LIcenseNo;
	}

	public void setLIcenseNo(String LIcenseNo) {
		this.LIcenseNo = LIcenseNo;
	}

	public String getIncuranceNo() {
		return IncuranceNo;
	}

	public void setIncuranceNo(String IncuranceNo) {
		this.IncuranceNo = IncuranceNo;
	}

	public String getInsuranceValidity() {
		return InsuranceValidity;
	}

	public void setInsuranceValidity(String InsuranceValidity) {
		this.InsuranceValidity = InsuranceValidity;
	}

	private String language;
	private String parAddress;
	private String curAddress;
	private String workingTime;

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getParAddress() {
		return parAddress;
	}

	public void setParAddress(String parAddress) {
		this.parAddress = parAddress;
	}

	public String getCurAddress() {
		return curAddress;
	}

	public void setCurAddress(String curAddress) {
		this.curAddress = curAddress;
	}

	public String getWorkingTime() {
		return workingTime;
	}

	public void setWorkingTime(String workingTime) {
		this.workingTime = workingTime;
	}

	public long getSalary() {
		return salary;
	}

	public void setSalary(long salary) {
		this.salary = salary;
	}

	public String getPaymentMethod() {
		return PaymentMethod;
	}

	public void setPaymentMethod(String PaymentMethod) {
		this.PaymentMethod = PaymentMethod;
	}

	/**
	 * One long holds whichever of the two values the name allows; nothing here records which one
	 * was stored.
	 */
	private long amountORaccountNo;

	public long getAmountORaccountNo() {
		return amountORaccountNo;
	}

	public void setAmountORaccountNo(long amountORaccountNo) {
		this.amountORaccountNo = amountORaccountNo;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

	private String guesid;

	public String getGender() {
		return Gender;
	}

	public void setGender(String gender) {
		Gender = gender;
	}

	/**
	 * Same backing field as getName and setName, so writing through either pair changes what both
	 * return.
	 */
	public String getDriver() {
		return Name;
	}

	public void setDriver(String Name) {
		this.Name = Name;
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

	public String getCompanyEmail() {
		return Email;
	}

	public void setCompanyEmail(String companyEmail) {
		this.Email = companyEmail;
	}

	private int userType;

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	/**
	 * Unset, both read as 0; ID changes only through setID(int), and radio_id through any of its
	 * four accessors.
	 */
	private int ID;
	private int radio_id;

}
