/*
 * Carries the details of one booked journey as fields with getters and setters and no logic:
 * passenger, driver, vehicle, pickup and drop, return leg, payment and radio identifiers. Nearly
 * every value, including coordinates, price and identifiers, is held as a String exactly as given,
 * so any parsing or checking happens in the callers. RowId, passID and noofpassenger have default
 * access, so classes in the same package can read and write them directly as well as through their
 * accessors.
 */
package com.evsabex.android.TaxiApplication.model;

public class JourneyDetails {

	private String typeOfVehicle;

	public String getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(String alarmType) {
		this.alarmType = alarmType;
	}

	private String alarmType;

	/**
	 * Package-private rather than private, and reads as 0 until set.
	 */
	int RowId;

	public int getRowId() {
		return RowId;
	}

	public void setRowId(int rowId) {
		RowId = rowId;
	}

	int passID;

	public int getPassID() {
		return passID;
	}

	public void setPassID(int passID) {
		this.passID = passID;
	}

	private String origin;

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	/**
	 * desination is the field's own spelling, used by getDesination and setDesination; it holds
	 * the destination as text alongside origin.
	 */
	private String desination;

	public String getDesination() {
		return desination;
	}

	public void setDesination(String desination) {
		this.desination = desination;
	}

	private String driverId;

	public String getDriverId() {
		return driverId;
	}

	public void setDriverId(String driverId) {
		this.driverId = driverId;
	}

	private String driverNo;

	public String getDriverNo() {
		return driverNo;
	}

	public void setDriverNo(String driverNo) {
		this.driverNo = driverNo;
	}

	private String driverName;

	public String getDriverName() {
		return driverName;
	}

	/**
	 * Held as text rather than a number, so no arithmetic or format check is done on it here.
	 */
	private String advance_payment;

	public String getAdvance_payment() {
		return advance_payment;
	}

	public void setAdvance_payment(String advance_payment) {
		this.advance_payment = advance_payment;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	private String driverImg;

	public String getDriverImg() {
		return driverImg;
	}

	public void setDriverImg(String driverImg) {
		this.driverImg = driverImg;
	}

	private String plateNo;

	public String getPlateNo() {
		return plateNo;
	}

	public void setPlateNo(String plateNo) {
		this.plateNo = plateNo;
	}

	/**
	 * Separate from vehImage below: getVehicleImg and setVehicleImg use this field, while
	 * getVehicleImage and setVehicleImage use vehImage, so a value set through one pair is not
	 * seen by the other.
	 */
	private String vehicleImg;

	public String getVehicleImg() {
		return vehicleImg;
	}

	public void setVehicleImg(String vehicleImg) {
		this.vehicleImg = vehicleImg;
	}

	private String vehicleId;

	public String getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(String vehicleId) {
		this.vehicleId = vehicleId;
	}

	private String companyNo;

	public String getCompanyNo() {
		return companyNo;
	}

	public void setCompanyNo(String companyNo) {
		this.companyNo = companyNo;
	}

	private String pass_name;

	public String getPass_name() {
		return pass_name;
	}

	public void setPass_name(String pass_name) {
		this.pass_name = pass_name;
	}

	private String brand_name;

	public String getBrand_name() {
		return brand_name;
	}

	public void setBrand_name(String brand_name) {
		this.brand_name = brand_name;
	}

	private String pass_imgurl;

	private String vehImage;

	public String getPass_imgurl() {
		return pass_imgurl;
	}

	public void setVehicleImage(String vehImage) {
		this.vehImage = vehImage;
	}

	public String getVehicleImage() {
		return vehImage;
	}

	public void setPass_imgurl(String pass_imgurl) {
		this.pass_imgurl = pass_imgurl;
	}

	private String pass_mobile_no;

	public String getPass_mobile_no() {
		return pass_mobile_no;
	}

	public void setPass_mobile_no(String pass_mobile_no) {
		this.pass_mobile_no = pass_mobile_no;
	}

	private String pass_email;

	public String getPass_email() {
		return pass_email;
	}

	public void setPass_email(String pass_email) {
		this.pass_email = pass_email;
	}

	private String pickupTime;

	public String getPickupTime() {
		return pickupTime;
	}

	public void setPickupTime(String pickupTime) {
		this.pickupTime = pickupTime;
	}

	private String pickupdate;

	public String getPickupdate() {
		return pickupdate;
	}

	public void setPickupdate(String pickupdate) {
		this.pickupdate = pickupdate;
	}

	private String pickUpaddress;

	public String getPickUpaddress() {
		return pickUpaddress;
	}

	public void setPickUpaddress(String pickUpaddress) {
		this.pickUpaddress = pickUpaddress;
	}

	private String dropAddress;

	public String getDropAddress() {
		return dropAddress;
	}

	public void setDropAddress(String dropAddress) {
		this.dropAddress = dropAddress;
	}

	public String getTypeOfVehicle() {
		return typeOfVehicle;
	}

	public void setTypeOfVehicle(String typeOfVehicle) {
		this.typeOfVehicle = typeOfVehicle;
	}

	private String mode;

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	private String methodofpayment;

	public String getMethodofpayment() {
		return methodofpayment;
	}

	public void setMethodofpayment(String methodofpayment) {
		this.methodofpayment = methodofpayment;
	}

	/**
	 * Paired with noofpass through the overloaded setNoofpassenger. An int argument lands here and
	 * is read by getNoofpassenger, while a String argument lands in noofpass and is read by
	 * getNoofPass. The two are never synced, so setNoofpassenger(3) leaves getNoofPass returning
	 * null.
	 */
	int noofpassenger;

	public int getNoofpassenger() {
		return noofpassenger;
	}

	public void setNoofpassenger(int noofpassenger) {
		this.noofpassenger = noofpassenger;
	}

	private String noofpass;

	public void setNoofpassenger(String noofpass) {
		this.noofpass = noofpass;
	}

	public String getNoofPass() {
		return noofpass;
	}

	/**
	 * The four coordinate fields are strings with no parsing or range check; callers convert them
	 * to numbers before any distance or map use.
	 */
	private String frlatitude;

	public void setFrlatitude(String frlatitude) {
		this.frlatitude = frlatitude;
	}

	public String getFrlatitude() {
		return frlatitude;
	}

	private String frlongitude;

	public void setFrlongitude(String frlongitude) {
		this.frlongitude = frlongitude;
	}

	public String getFrlongitude() {
		return frlongitude;
	}

	private String tolatitude;

	public void setTolatitude(String tolatitude) {
		this.tolatitude = tolatitude;
	}

	public String getTolatitude() {
		return tolatitude;
	}

	private String tolongitude;

	public void setTolongitude(String tolongitude) {
		this.tolongitude = tolongitude;
	}

	/**
	 * The getter for tolongitude is named gettolongitude, all lower case, so callers must use that
	 * exact name.
	 */
	public String gettolongitude() {
		return tolongitude;
	}

	private String Bookid;

	public void setBookid(String Bookid) {
		this.Bookid = Bookid;
	}

	public String getBookid() {
		return Bookid;
	}

	/**
	 * Kept as a string, so a value such as 250.00 is stored exactly as written and never rounded
	 * or validated.
	 */
	private String price;

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}

	/**
	 * Message and PassDetails match the same-named string fields of TripHistory; both are free
	 * text.
	 */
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

	/**
	 * retrunDate and returnTime together describe the return leg; both are free text and are
	 * filled independently.
	 */
	private String retrunDate;

	public String getRetrunDate() {
		return retrunDate;
	}

	public void setRetrunDate(String retrunDate) {
		this.retrunDate = retrunDate;
	}

	private String returnTime;

	public String getReturnTime() {
		return returnTime;
	}

	public void setReturnTime(String returnTime) {
		this.returnTime = returnTime;
	}

	/**
	 * Days is reached only through setNoofDays and getNoofDays, not through accessors named after
	 * the field.
	 */
	private String Days;

	public void setNoofDays(String Days) {
		this.Days = Days;
	}

	public String getNoofDays() {
		return Days;
	}

	/**
	 * The four radio ID fields here are strings, whereas Driver keeps radio_id as an int;
	 * converting between them is left to the caller.
	 */
	private String company_radio_id;

	public String getCompany_radio_id() {
		return company_radio_id;
	}

	public void setCompany_radio_id(String company_radio_id) {
		this.company_radio_id = company_radio_id;
	}

	private String vehilce_radio_id;

	public String getVehilce_radio_id() {
		return vehilce_radio_id;
	}

	public void setVehilce_radio_id(String vehilce_radio_id) {
		this.vehilce_radio_id = vehilce_radio_id;
	}

	private String driver_radio_id;

	public String getDriver_radio_id() {
		return driver_radio_id;
	}

	public void setDriver_radio_id(String driver_radio_id) {
		this.driver_radio_id = driver_radio_id;
	}

	private String passRadioID;

	public String getPassRadioID() {
		return passRadioID;
	}

	public void setPassRadioID(String passRadioID) {
		this.passRadioID = passRadioID;
	}

}
