package at.pervasive.rallyeweiz.teams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convenience class for conveying data on a driver
 *
 */
public final class DriverJSON {
	JSONObject main;
	
	public DriverJSON(String json_str) throws JSONException {
		// Parses at construction; malformed text throws JSONException to the caller.
		main = new JSONObject(json_str);
	}
}
