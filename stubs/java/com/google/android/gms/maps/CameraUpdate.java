// Stand-in for the Google Maps Android API (keeps state, draws nothing): a move of the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	private final LatLng target;
	private final float zoom; // NaN keeps the current zoom

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition current) {
		return new CameraPosition(target != null ? target : current.target,
				Float.isNaN(zoom) ? current.zoom : zoom, current.tilt, current.bearing);
	}
}
