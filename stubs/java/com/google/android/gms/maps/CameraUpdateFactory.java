// Stand-in for the Google Maps Android API (keeps state, draws nothing): makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}

	/** Centres on the bounds; with no drawn view there is no size to fit, so the zoom stays. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		LatLng sw = bounds.southwest;
		LatLng ne = bounds.northeast;
		return new CameraUpdate(new LatLng((sw.latitude + ne.latitude) / 2,
				(sw.longitude + ne.longitude) / 2), Float.NaN);
	}
}
