/*
 * Carries a vehicle listing together with fare, trip request and booking values, all as mutable
 * fields behind getters and setters with no logic or validation. Several values are reached
 * through more than one accessor pair, and some accessors are named differently from their fields,
 * so callers must use the names as written. Fares are split between int fields and string fields,
 * and identifiers between int and String, with no conversion between them.
 */
package com.evsabex.android.TaxiApplication.model;

public class Vehicle {

	private String email;
	private String password;
	/**
	 * Rank, capacity and the two year fields are ints that read 0 until set, so 0 cannot mark a
	 * real value apart from an unset one.
	 */
	private int Rank;
	private String PickupDuration;
	/**
	 * RegAddress is shared by getRegAddress/setRegAddress and getAddress/setAddress, so both pairs
	 * always see the same value.
	 */
	private String RegAddress;
	private String StandAddress;
	private String insCommpany;
	private String insValidity;
	private String PollCheckValidity;
	private String permitNo;
	/**
	 * A boxed Boolean, so it is null until setSelected is called; unboxing that null into a
	 * boolean throws NullPointerException.
	 */
	private Boolean selected;
	private String permitValPeriod;
	private int capacity;
	private int YearOfServiceAllowed;
	private int YearOfRegestration;
	private String Brand;
	private String plateNo;
	/**
	 * Written by both setWaitingFare and setwaitingFare, which differ only in case and do the same
	 * thing; read by getWaitingFare.
	 */
	private String waitingFare;
	private String pickup;
	/**
	 * pickup and drop are separate from origin and destination; each pair has its own accessors
	 * and none copies into another.
	 */
	private String drop;
	private String noof;
	/**
	 * Written by setUser_id and setUserid alike and read by getUserid; there is no getUser_id.
	 */
	private String user_id;
	private String origin;
	private String destination;
	/**
	 * distance and kilmeter are both strings with separate accessors; neither is computed from
	 * origin and destination here.
	 */
	private String distance;
	/**
	 * dayFare and NightFare are ints defaulting to 0, while fare, price, basic, fulldayfare and
	 * waitingFare are strings, so comparing or summing them needs a conversion first.
	 */
	private int dayFare;
	private int NightFare;
	private String typeOfVehicle;
	private String ac;
	private String kilmeter;
	/**
	 * Read by getTraveldays but written by setTravel, the only setter for this field.
	 */
	private String traveldays;
	private String price;
	private String type;
	private String mode;
	private String basic;
	private String fulldayfare;
	private String vhours;
	private String city;
	/**
	 * picTime and picDate are set by setPicTime and setPicDate and read by getpicTime and
	 * getpicDate, whose lower-case p differs from the setters.
	 */
	private String picTime;
	private String picDate;
	/**
	 * Reached through setPayment and getPayment; it is independent of paymenttype and fareMethod,
	 * so setting one leaves the other two as they were.
	 */
	private String paymentMethod;
	/**
	 * compRadioID and radio_id are ints, while VehicleRadioId is a String; each has its own
	 * accessors and none is derived from another.
	 */
	private int compRadioID;
	/**
	 * Written by setVehicleId and read by getVehiclesid; no accessor uses the field's own name.
	 */
	private String vehicles_id;
	private String paymenttype;
	private String Driverid;

	public int getCompRadioID() {
		return compRadioID;
	}

	public void setCompRadioID(int compRadioID) {
		this.compRadioID = compRadioID;
	}

	private int radio_id;

	public int getRadio_id() {
		return radio_id;
	}

	public void setRadio_id(int radio_id) {
		this.radio_id = radio_id;
	}

	public String getPickupDuration() {
		return PickupDuration;
	}

	public void setPickupDuration(String PickupDuration) {
		this.PickupDuration = PickupDuration;
	}

	private String fareMethod;

	public String getFareMethod() {
		return fareMethod;
	}

	private String VehicleRadioId;

	public void setVehicleRadioId(String VehicleRadioId) {
		this.VehicleRadioId = VehicleRadioId;
	}

	public String getVehicleRadioId() {
		return VehicleRadioId;
	}

	public void setFareMethod(String fareMethod) {
		this.fareMethod = fareMethod;
	}

	public String getWaitingFare() {
		return waitingFare;
	}

	public void setWaitingFare(String waitingFare) {
		this.waitingFare = waitingFare;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	private String fare;

	public String getComanyName() {
		return comanyName;
	}

	public void setComanyName(String comanyName) {
		this.comanyName = comanyName;
	}

	private String comanyName;

	public String getOrigin() {
		return origin;
	}

	public String getDestination() {
		return destination;
	}

	public String getMode() {
		return mode;
	}

	public String getUserid() {
		return user_id;
	}

	/**
	 * Reached by getId and setId; an unset ID reads as 0.
	 */
	private int ID;

	public int getId() {
		return ID;
	}

	public String getBasic() {
		return basic;
	}

	public void setId(int id) {
		this.ID = id;
	}

	public String getKilmeter() {
		return kilmeter;
	}

	public String getDistance() {
		return distance;
	}

	public String getPrice() {
		return price;
	}

	public String getType() {
		return type;
	}

	public Boolean getSelected() {
		return selected;
	}

	public void setwaitingFare(String waitingFare) {
		this.waitingFare = waitingFare;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public String getFare() {
		return fare;
	}

	public void setFare(String fare) {
		this.fare = fare;
	}

	public int getRank() {
		return Rank;
	}

	public void setRank(int rank) {
		this.Rank = rank;
	}

	public String getRegAddress() {
		return RegAddress;
	}

	public String getPickup() {
		return pickup;
	}

	public String getDrop() {
		return drop;
	}

	public void setRegAddress(String regAddress) {
		this.RegAddress = regAddress;
	}

	public String getStandAddress() {
		return StandAddress;
	}

	public void setStandAddress(String standAddress) {
		this.StandAddress = standAddress;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAddress() {
		return RegAddress;
	}

	public void setAddress(String address) {
		this.RegAddress = address;
	}

	public String getInsCommpany() {
		return insCommpany;
	}

	public void setInsCommpany(String insCommpany) {
		this.insCommpany = insCommpany;
	}

	public String getInsValidity() {
		return insValidity;
	}

	public void setInsValidity(String insValidity) {
		this.insValidity = insValidity;
	}

	public String getPollCheckValidity() {
		return PollCheckValidity;
	}

	public void setPollCheckValidity(String PollCheckValidity) {
		this.PollCheckValidity = PollCheckValidity;
	}

	public String getPermitNo() {
		return permitNo;
	}

	public void setPermitNo(String permitNo) {
		this.permitNo = permitNo;
	}

	public String getPermitValPeriod() {

		return permitValPeriod;
	}

	public void setPermitValPeriod(String PermitValPeriod) {
		this.permitValPeriod = PermitValPeriod;
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public int getYearOfServiceAllowed() {
		return YearOfServiceAllowed;
	}

	public void setYearOfServiceAllowed(int yearOfServiceAllowed) {
		this.YearOfServiceAllowed = yearOfServiceAllowed;
	}

	public int getYearOfRegestration() {
		return YearOfRegestration;
	}

	public void setYearOfRegestration(int yearOfRegestration) {
		this.YearOfRegestration = yearOfRegestration;
	}

	public String getBrand() {
		return Brand;
	}

	public void setBrand(String Brand) {
		this.Brand = Brand;
	}

	public void setNoof(String noof) {
		this.noof = noof;
	}

	public void setVehicleId(String vehicles_id) {
		this.vehicles_id = vehicles_id;
	}

	public void setFulldayfare(String fulldayfare) {
		this.fulldayfare = fulldayfare;
	}

	public void setVhours(String vhours) {
		this.vhours = vhours;
	}

	public void setCity(String city) {
		this.city = city;

	}

	public void setTravel(String traveldays) {
		this.traveldays = traveldays;

	}

	public void setPicDate(String date) {
		picDate = date;
	}

	public void setPicTime(String time) {
		picTime = time;
	}

	public String getPlateNo() {
		return plateNo;
	}

	public void setPlateNo(String plateNo) {
		this.plateNo = plateNo;
	}

	public int getDayFare() {
		return dayFare;
	}

	public void setDayFare(int dayFare) {
		this.dayFare = dayFare;
	}

	public int getNightFare() {
		return NightFare;
	}

	public void setNightFare(int NightFare) {
		this.NightFare = NightFare;
	}

	public String getTypeOfVehicle() {
		return typeOfVehicle;
	}

	public void setTypeOfVehicle(String typeOfVehicle) {
		this.typeOfVehicle = typeOfVehicle;
	}

	public String getAc() {
		return ac;
	}

	public void setAc(String ac) {
		this.ac = ac;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public void setDestination(String destination) {
		this.destination = destination;

	}

	public void setPickup(String pickup) {
		this.pickup = pickup;
	}

	public void setDrop(String drop) {
		this.drop = drop;
	}

	public void setUserid(String user_id) {
		this.user_id = user_id;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public void setKilmeter(String kilmeter) {
		this.kilmeter = kilmeter;

	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setBasic(String basic) {
		this.basic = basic;
	}

	public String getNoof() {
		return noof;
	}

	public String getCity() {
		return city;
	}

	public String getVehiclesid() {
		return vehicles_id;
	}

	public String getpicDate() {
		return picDate;
	}

	public String getpicTime() {
		return picTime;
	}

	public String getFulldayfare() {
		return fulldayfare;
	}

	public String getVhours() {
		return vhours;
	}

	public String getTraveldays() {
		return traveldays;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setPayment(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public String getPayment() {
		return paymentMethod;
	}

	/**
	 * retDate and retTime hold the return leg as free text, set independently of picDate and
	 * picTime.
	 */
	private String retDate;
	private String retTime;

	public String getRetDate() {
		return retDate;
	}

	public void setRetDate(String retDate) {
		this.retDate = retDate;
	}

	public String getRetTime() {
		return retTime;
	}

	public void setRetTime(String retTime) {
		this.retTime = retTime;
	}

	public String getPaymenttype() {
		return paymenttype;
	}

	public void setPaymenttype(String paymenttype) {
		this.paymenttype = paymenttype;
	}

	/**
	 * Separate from user_id above; setting one does not fill the other.
	 */
	private String company_userid;

	public String getCompany_userid() {
		return company_userid;
	}

	public void setCompany_userid(String company_userid) {
		this.company_userid = company_userid;
	}

	public String getDriverid() {
		return Driverid;
	}

	public void setDriverid(String Driverid) {
		this.Driverid = Driverid;
	}

	/**
	 * The field name itself starts with set, so its accessors are getSetvehileuserrole and
	 * setSetvehileuserrole.
	 */
	private String setvehileuserrole;

	public String getSetvehileuserrole() {
		return setvehileuserrole;
	}

	public void setSetvehileuserrole(String setvehileuserrole) {
		this.setvehileuserrole = setvehileuserrole;
	}

	/**
	 * driveruserrole and setvehileuserrole are independent strings; nothing here ties either one
	 * to Driverid.
	 */
	private String driveruserrole;

	public String getDriveruserrole() {
		return driveruserrole;
	}

	public void setDriveruserrole(String driveruserrole) {
		this.driveruserrole = driveruserrole;
	}
}
