/* Stand-in for Google Play services maps: initialisation always succeeds (0). */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	public static int initialize(Context ctx) {
		return 0;
	}
}
