/* Stand-in for Google Play services maps: makes marker icons from drawable resources. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resource_id) {
		return new BitmapDescriptor(resource_id);
	}
}
