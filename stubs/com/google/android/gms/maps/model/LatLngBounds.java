/* Stand-in for Google Play services maps: a rectangle of positions. */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public final boolean contains(LatLng p) {
		return p.latitude >= southwest.latitude && p.latitude <= northeast.latitude
				&& p.longitude >= southwest.longitude && p.longitude <= northeast.longitude;
	}
}
