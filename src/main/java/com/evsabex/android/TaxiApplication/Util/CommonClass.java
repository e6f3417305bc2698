/*
 * Builds Google Directions request urls, turns a Directions reply into a blue polyline on a map by
 * decoding the first route's overview points, and renders a detached view into a bitmap.
 */
package com.evsabex.android.TaxiApplication.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

/** Route and marker helpers shared by the map screens. */
public class CommonClass {

	/** Google Directions request from the source to the destination. */
	public static String makeURL(double sourcelat, double sourcelog,
			double destlat, double destlog) {
		// alternatives=true may bring back several routes; drawPath draws only the first.
		return "https://maps.googleapis.com/maps/api/directions/json"
				+ "?origin=" + sourcelat + "," + sourcelog
				+ "&destination=" + destlat + "," + destlog
				+ "&sensor=false&mode=driving&alternatives=true";
	}

	/** Draws the overview polyline of the first route of a Directions answer. */
	public static void drawPath(String result, GoogleMap googleMap) {
		// A non-JSON reply, a missing key or an empty routes array lands in the catch, and nothing
		// is drawn.
		try {
			JSONObject json = new JSONObject(result);
			JSONArray routeArray = json.getJSONArray("routes");
			JSONObject routes = routeArray.getJSONObject(0);
			String encoded = routes.getJSONObject("overview_polyline").getString("points");
			List<LatLng> list = decodePoly(encoded);
			PolylineOptions options = new PolylineOptions().width(5)
					.color(Color.BLUE).geodesic(true);
			for (LatLng point : list)
				options.add(point);
			// Each call adds a new polyline; polylines from earlier calls stay on the map.
			googleMap.addPolyline(options);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Decodes an encoded polyline (5-bit groups offset by 63, zigzag deltas in 1e-5 degrees). */
	private static List<LatLng> decodePoly(String encoded) {
		List<LatLng> poly = new ArrayList<LatLng>();
		// lat and lng are running sums, so each point is the previous point plus its two deltas.
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;
		while (index < len) {
			int b, shift = 0, result = 0;
			do {
				// Each character carries 5 bits, lowest group first; a value of 0x20 or more means
				// another group follows.
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// Worked example: 'A' is 65, so b = 2, result = 2, which is even, giving a delta of
			// +1; '@' gives b = 1, which is odd, giving ~0 = -1; so "A@" decodes to the point
			// (0.00001, -0.00001).
			lat += ((result & 1) != 0 ? ~(result >> 1) : result >> 1);
			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			lng += ((result & 1) != 0 ? ~(result >> 1) : result >> 1);
			poly.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return poly;
	}

	/** Lays the view out at its wanted size and draws it into a bitmap. */
	public static Bitmap createDrawableFromView(Context context, View view) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The view is not attached to a window, so it gets wrap-content params and is measured
		// against the screen size, then laid out by hand before drawing.
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
		// Bitmap.createBitmap rejects a zero size, so an empty view still yields a 1x1 bitmap.
		int width = Math.max(1, view.getMeasuredWidth());
		int height = Math.max(1, view.getMeasuredHeight());
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
