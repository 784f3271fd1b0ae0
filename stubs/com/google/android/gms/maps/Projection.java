/* Stand-in for Google Play services maps: the visible region around the camera, the world's
 * 360 degrees of longitude halved with each zoom step. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final CameraPosition camera;

	Projection(CameraPosition camera) {
		this.camera = camera;
	}

	public final VisibleRegion getVisibleRegion() {
		double half = 180.0 / Math.pow(2, camera.zoom);
		LatLng t = camera.target;
		return new VisibleRegion(new LatLngBounds(new LatLng(t.latitude - half / 2, t.longitude - half),
				new LatLng(t.latitude + half / 2, t.longitude + half)));
	}
}
