/* Stand-in for Google Play services maps: a marker icon, by its drawable resource. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	public final int resource_id;

	BitmapDescriptor(int resource_id) {
		this.resource_id = resource_id;
	}
}
