package com.evsabex.android.TaxiApplication.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;

import com.evsabex.httputil.HttpUtils;

/** Reverse geocoding of one position through Google's geocode web API. */
public class GeocoderHelper {

	private final double latitude;
	private final double longitude;

	public GeocoderHelper(Context context, double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/** The formatted address of the first result, or "" when none is found. */
	public String fetchCityName() {
		String res = HttpUtils.doGet("https://maps.googleapis.com/maps/api/geocode/json?latlng="
				+ latitude + "," + longitude + "&sensor=true");
		try {
			JSONObject json = new JSONObject(res);
			// Any status other than OK, such as ZERO_RESULTS, gives "".
			if (!"OK".equalsIgnoreCase(json.optString("status")))
				return "";
			JSONArray results = json.getJSONArray("results");
			return results.getJSONObject(0).optString("formatted_address");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
