/* Stand-in for Google Play services maps: a marker kept on its map. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap map;
	private final String id;
	private final MarkerOptions options;
	private boolean visible = true;
	public boolean info_window_shown;

	public Marker(GoogleMap map, String id, MarkerOptions options) {
		this.map = map;
		this.id = id;
		this.options = options;
	}

	public final String getId() {
		return id;
	}

	public final String getTitle() {
		return options.title;
	}

	public final String getSnippet() {
		return options.snippet;
	}

	public final LatLng getPosition() {
		return options.position;
	}

	public final void setPosition(LatLng position) {
		options.position = position;
	}

	public final BitmapDescriptor getIcon() {
		return options.icon;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Only sets a flag here; the Maps API shows the marker's info window.
	 */
	public final void showInfoWindow() {
		info_window_shown = true;
	}

	public final void remove() {
		map.markers.remove(this);
	}
}
