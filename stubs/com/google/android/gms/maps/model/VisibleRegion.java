/* Stand-in for Google Play services maps: the part of the map on the screen. */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds bounds) {
		latLngBounds = bounds;
	}
}
