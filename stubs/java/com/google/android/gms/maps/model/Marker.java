// Stand-in for the Google Maps Android API (keeps state, draws nothing): a marker on a map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> owner;
	private LatLng position;
	private String title;
	private BitmapDescriptor icon;
	private boolean draggable;
	private boolean infoWindowShown;

	public Marker(List<Marker> owner, MarkerOptions options) {
		this.owner = owner;
		position = options.position;
		title = options.title;
		icon = options.icon;
		draggable = options.draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public void remove() {
		infoWindowShown = false;
		owner.remove(this);
	}
}
