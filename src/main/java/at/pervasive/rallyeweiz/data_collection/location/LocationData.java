package at.pervasive.rallyeweiz.data_collection.location;

/**
 * The user's choice whether the phone's location may be tracked during the
 * rally, stored as JSON by the start page.
 */
public final class LocationData {
	private boolean enabled;

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final boolean isEnabled() {
		return enabled;
	}
}
