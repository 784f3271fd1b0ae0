/* Stand-in for Google Play services: there is no Play services app here, so no licence text. */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	public static String getOpenSourceSoftwareLicenseInfo(Context ctx) {
		return null;
	}
}
