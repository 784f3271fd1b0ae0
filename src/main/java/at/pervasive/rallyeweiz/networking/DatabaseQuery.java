/*
 * Builds JSON query strings from a fixed table of field names.
 */
package at.pervasive.rallyeweiz.networking;

public final class DatabaseQuery {
	private static final String[] tickerNames = {
		"id", "lang", "title", "content", "date"
	};
	
	public static String getTickerName(int i){ return tickerNames[i]; }
	
	public static String getTickerQuery(int id, String lang){
		// For id 7 and lang "de" this gives {"id":7,"lang":"de"}.
		return "{\"" + tickerNames[0] + "\":" + Integer.toString(id) + ",\"" + tickerNames[1] + "\":" + "\"" + lang + "\"" + "}";
	}
}
