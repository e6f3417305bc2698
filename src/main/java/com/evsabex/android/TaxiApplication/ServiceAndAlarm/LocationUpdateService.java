package com.evsabex.android.TaxiApplication.ServiceAndAlarm;

import android.content.Context;

import com.evsabex.android.TaxiApplication.Util.GPSTracker;

/** The position follower the ride screens keep for the whole ride. */
public class LocationUpdateService extends GPSTracker {

	/**
	 * Follows the position exactly as GPSTracker does, until stopUsingGPS is called.
	 */
	public LocationUpdateService(Context context) {
		super(context);
	}
}
