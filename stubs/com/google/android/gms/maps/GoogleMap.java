/* Stand-in for Google Play services maps: keeps the markers, polylines, camera, map type,
 * adapter and listener that the app sets, so that the map pages run and can be inspected. */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public final List<Marker> markers = new ArrayList<Marker>();
	public final List<Polyline> polylines = new ArrayList<Polyline>();
	public InfoWindowAdapter adapter;
	public OnInfoWindowClickListener info_window_listener;
	private int map_type = MAP_TYPE_NORMAL;
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2f;

	public final Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(this, "m" + markers.size(), options);
		markers.add(m);
		return m;
	}

	public final Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(options);
		polylines.add(p);
		return p;
	}

	public final void clear() {
		markers.clear();
		polylines.clear();
	}

	public final void moveCamera(CameraUpdate update) {
		if (update.target != null) target = update.target;
		if (update.zoom != null) zoom = update.zoom;
	}

	/**
	 * Jumps to the new camera at once in this stub, whereas the Maps API animates the move.
	 */
	public final void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public final CameraPosition getCameraPosition() {
		return new CameraPosition(target, zoom);
	}

	/**
	 * Derived from the camera alone in this stub; the Maps API also uses the map view's size on
	 * screen.
	 */
	public final Projection getProjection() {
		return new Projection(getCameraPosition());
	}

	public final int getMapType() {
		return map_type;
	}

	public final void setMapType(int type) {
		map_type = type;
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.adapter = adapter;
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		info_window_listener = listener;
	}
}
