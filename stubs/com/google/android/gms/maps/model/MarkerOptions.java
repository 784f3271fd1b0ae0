/* Stand-in for Google Play services maps: what a new marker shows. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;

	public final MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public final MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public final MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public final MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/**
	 * Ignores the anchor, which the Maps API uses to place the icon.
	 */
	public final MarkerOptions anchor(float u, float v) {
		return this;
	}

	public final MarkerOptions draggable(boolean draggable) {
		return this;
	}
}
