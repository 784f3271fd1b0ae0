/* Stand-in for Google Play services maps: a line kept on its map. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
	private final PolylineOptions options;
	private boolean visible = true;

	public Polyline(PolylineOptions options) {
		this.options = options;
	}

	public final List<LatLng> getPoints() {
		return options.points;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}
}
