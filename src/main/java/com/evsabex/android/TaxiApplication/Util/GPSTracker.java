/*
 * Registers itself for updates from each enabled provider, GPS first and then network, and seeds
 * the current fix with a last known position. Every fix either provider reports then replaces it.
 * Callers poll the getters and must call stopUsingGPS to unregister.
 */
package com.evsabex.android.TaxiApplication.Util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

/**
 * Follows the device position from the GPS and network providers. Updates are
 * delivered on the main looper, so it may be created on any thread.
 */
public class GPSTracker implements LocationListener {

	/**
	 * Updates are requested at most about once a second and after a move of at least 1 metre.
	 */
	private static final long MIN_TIME = 1000;
	private static final float MIN_DISTANCE = 1;

	private final Context context;
	private LocationManager locationManager;
	private boolean canGetLocation;
	/**
	 * Written on the main looper and read from any thread, hence volatile.
	 */
	private volatile Location location;

	public GPSTracker(Context context) {
		this.context = context;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null)
			return;
		String[] providers = { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				if (!locationManager.isProviderEnabled(provider))
					continue;
				// Set as soon as any provider is enabled, even before a fix exists, so a true
				// result can go with coordinates of 0.
				canGetLocation = true;
				locationManager.requestLocationUpdates(provider, MIN_TIME,
						MIN_DISTANCE, this, Looper.getMainLooper());
				// GPS is tried first, so its last known fix wins when both providers have one.
				Location last = locationManager.getLastKnownLocation(provider);
				if (location == null && last != null)
					location = last;
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		// Reads the field once, so the null check and the value come from the same fix; the result
		// is 0 when no fix is held.
		Location l = location;
		return l != null ? l.getLatitude() : 0;
	}

	public double getLongitude() {
		Location l = location;
		return l != null ? l.getLongitude() : 0;
	}

	/** Offers to open the location settings. */
	public void showSettingsAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("GPS settings");
		alert.setMessage("GPS is not enabled. Do you want to go to settings menu?");
		alert.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// NEW_TASK lets the settings screen open from a context that is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	public void stopUsingGPS() {
		if (locationManager != null) {
			try {
				// Unregisters from every provider at once; the last fix stays readable.
				locationManager.removeUpdates(this);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Any provider's fix replaces the current one, so a coarser network fix can follow a GPS
		// fix.
		this.location = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
