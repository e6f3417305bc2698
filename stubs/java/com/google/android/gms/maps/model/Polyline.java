// Stand-in for the Google Maps Android API (keeps state, draws nothing): a line on a map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<LatLng> points;
	private final float width;
	private final int color;
	private final boolean geodesic;

	public Polyline(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.points);
		width = options.width;
		color = options.color;
		geodesic = options.geodesic;
	}
}
