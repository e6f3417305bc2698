package com.evsabex.android.TaxiApplication.Util;

/** Spinner entries; the last entry of each array is the hint. */
public class Resource {

	/** Positions 0-4 are the keys FWPV, TWPV, PV, OTHER-SUB, ANY of the booking screens. */
	public static String[] TypeOfVehicle = { "Four Wheeler Passenger Vehicle",
			"Two Wheeler Passenger Vehicle", "Heavy Passenger Vehicle",
			"Other Services", "Any", "Type of Vehicle*" };

	/** Labels BookNow maps to the codes 1, 2, 4, 5 and 6. */
	public static String[] paymentMethod = { "Cash", "Credit Card", "PayPal",
			"Meter", "Any", "Payment Method*" };
}
