/* Stand-in for Google Play services maps: the points and look of a new line. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	int color;
	float width;

	public final PolylineOptions add(LatLng... points) {
		this.points.addAll(Arrays.asList(points));
		return this;
	}

	public final PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public final PolylineOptions width(float width) {
		this.width = width;
		return this;
	}
}
