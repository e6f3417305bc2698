// Stand-in for the Google Maps Android API (keeps state, draws nothing): the map's control switches.
package com.google.android.gms.maps;

/**
 * Setters only; the real class also has a getter for each switch.
 */
public final class UiSettings {

	private boolean zoomControlsEnabled = true;
	private boolean myLocationButtonEnabled = true;
	private boolean mapToolbarEnabled = true;
	private boolean scrollGesturesEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
	}
}
