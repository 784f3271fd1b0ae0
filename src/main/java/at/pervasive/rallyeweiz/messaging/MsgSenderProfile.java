/*
 * Builds a message sender profile from a JSON object, keeping the given index and falling back to
 * "<unknown>" name and empty category when a field is missing or unreadable.
 */
package at.pervasive.rallyeweiz.messaging;

import org.json.JSONException;
import org.json.JSONObject;

public final class MsgSenderProfile {
	String name;
	String category;
	int mi;
	
	public MsgSenderProfile(JSONObject json_profile, int msgidx){
		// MsgStorage groups messages by this mi value.
		mi = msgidx;
		
		try {
			
	        if(json_profile.has("name")){
	        	name = json_profile.getString("name");
	        } else {
	        	name = "<unknown>";
	        }
	        if(json_profile.has("cat")){
	        	category = json_profile.getString("cat");
	        } else {
	        	category 	  = "";
	        }
			
		} catch(JSONException jsonex){
			name = "<unknown>";
        	category 	  = "";
		}
	}
}
