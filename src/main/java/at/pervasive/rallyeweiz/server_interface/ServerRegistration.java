/*
 * Registers the device once with a location database server and keeps the resulting identity
 * across runs. A single instance loads any saved ServerID from shared preferences when it is
 * built. startRegistration hashes a device address with SHA-1 and passes the hex digest to a
 * background task. That task queries the init URL and, on an OK reply with a numeric "mi", builds
 * the ServerID, stores it as JSON and reports the outcome through the callback. The callback field
 * doubles as the in-progress flag: it is set before the task starts and cleared after each outcome
 * the task reports.
 */
package at.pervasive.rallyeweiz.server_interface;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import at.pervasive.rallyeweiz.R;
import at.pervasive.rallyeweiz.networking.HttpComms;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used for registering to the server interface.
 */
public final class ServerRegistration {
	private static ServerRegistration me;
	Resources res;
	SharedPreferences prefs;
	/**
	 * Preference key under which the ServerID JSON is stored; the constructor reads it and the
	 * background task writes it.
	 */
	String shared_pref_data;
	ServerRegistrationFeedback callback;
	
	public ServerID my_id;
	
	private ServerRegistration(Context ctx) {
		res = ctx.getResources();
		
		Gson gson = new GsonBuilder().create();
		
		//Get the generic data stored in shared preferences
		String shared_pref_name = res.getString(R.string.shared_preferences_name);
		shared_pref_data = res.getString(R.string.shared_preferences_serverid_data);
		
		prefs = ctx.getSharedPreferences(shared_pref_name , Context.MODE_PRIVATE);
		// An empty default means nothing was saved, so my_id stays null and isRegistered reports
		// false.
		String tmp_str = prefs.getString(shared_pref_data, "");
		if(!tmp_str.equals("")) {
			try {
				my_id = gson.fromJson(tmp_str, ServerID.class);
			} catch(JsonSyntaxException e) {
				my_id = null;
				
				// Unparseable saved data is removed so the next start does not fail on it again.
				SharedPreferences.Editor e_prefs = prefs.edit();
				e_prefs.remove(shared_pref_data);
				//Commit the data to pref settings
				e_prefs.commit();
			}
		}
	}
	
	/**
	 * The Context passed on the first call supplies the resources and preferences the instance
	 * keeps; contexts passed later are not used.
	 */
	public static ServerRegistration getInstance(Context ctx) {
		if(me == null) {
			me = new ServerRegistration(ctx);
		}
		
		return me;
	}
	
	public final boolean isRegistered() {
		return (my_id != null);
	}
	
	public static class ServerID {
		private String string_id;
		private int user_id;
		
		public ServerID(String string_id, int user_id) {
			this.user_id = user_id;
			this.string_id = string_id;
		}
		
		public final int getUserID() {
			return user_id;
		}
	}
	
	public static interface ServerRegistrationFeedback {
		public void registrationResult(RegStatus status);
	}
	
	public enum RegStatus{FAILED, SUCCEEDED, ALREADY_IN_PROGRESS};
	private final class CallbackCaller implements Runnable {
		private ServerRegistrationFeedback callback;
		private RegStatus status;
		public CallbackCaller(ServerRegistrationFeedback cb, RegStatus s) {
			callback = cb;
			status = s;
		}
		@Override
		public final void run() {
			callback.registrationResult(status);
		}
	}

	public final synchronized void startRegistration(ServerRegistrationFeedback callback_obj) {
		// A non-null callback means a task is still running, so this caller gets
		// ALREADY_IN_PROGRESS. It is posted through a Handler, so it arrives after this method
		// returns rather than inside it.
		if(this.callback != null) {
			Handler ha = new Handler();
			ha.post(new CallbackCaller(callback_obj, RegStatus.ALREADY_IN_PROGRESS));
			return;
		}

		//Bluetooth disabled? Get a bogus MAC then
		String my_phone_mac;
		if(BluetoothAdapter.getDefaultAdapter() != null) {
			my_phone_mac = BluetoothAdapter.getDefaultAdapter().getAddress();
			if(my_phone_mac == null) {
				my_phone_mac = "NoBluetoothMAC"+Long.toString((long)(System.currentTimeMillis()*Math.random()));
			}
		} else {
			my_phone_mac = "NoBluetoothMAC"+Long.toString((long)(System.currentTimeMillis()*Math.random()));
		}
	
		
		// When debugging is enabled, a fixed address from resources replaces the real one, so the
		// same hashed id is sent each time.
		if (res.getBoolean(R.bool.DEBUG_enabled)) {
			my_phone_mac = res.getString(R.string.DEBUG_mac);
		}
		
		//Hash it
		String hashed_mac = "";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(my_phone_mac.getBytes(), 0, my_phone_mac.length());
			byte[] bytes = md.digest();
			hashed_mac = Hasher.convertToHex(bytes);
		} catch (NoSuchAlgorithmException e) {
			// Returning before the callback is set leaves no registration in progress, so a later
			// call can try again; no result is reported for this call.
			return;
		}
		
		// Set only after hashing succeeds, and cleared by the task when it reports its result.
		this.callback = callback_obj;
		new DatabaseInitTask().execute(hashed_mac);
	}
	
	private static final class Hasher {
		static String convertToHex(byte[] data) { 
			StringBuilder buf = new StringBuilder();
			// Each byte gives two lowercase hex digits: the high nibble on the first pass and the
			// low nibble on the second. For byte -1, (b >>> 4) & 0x0F is 15 and b & 0x0F is 15,
			// giving "ff"; a 20-byte SHA-1 digest becomes 40 characters.
			for (byte b : data) { 
				int halfbyte = (b >>> 4) & 0x0F;
				int two_halfs = 0;
				do { 
					buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10))); 
					halfbyte = b & 0x0F;
				} while(two_halfs++ < 1);
			} 
			return buf.toString();
		}
	}
	
	//Registers the hashed id with the location database server in the background
	private final class DatabaseInitTask extends AsyncTask<String, Void, Object> {
		private String string_ui;
		
		@Override
		protected final Object doInBackground(String... arg) {
			string_ui = arg[0];
			// With the default language "de" this yields "<init url>?ui=<40 hex chars>&lang=de".
			String query = String.format("%s?ui=%s&lang=%s", Uri.parse(res.getString(R.string.LOCATION_DATABASE_SERVER_INIT_URL)).toString(), string_ui, Locale.getDefault().getLanguage());
			
			return HttpComms.doHttpQuery(query, "", null);
		}
		
		@Override
		protected final void onPostExecute(final Object data) {
			HttpComms.ServerResponse resp = (HttpComms.ServerResponse)data;
			// A null response or any status other than 200 counts as failure.
			if(resp == null || resp.status != HttpStatus.SC_OK) {
				callback.registrationResult(RegStatus.FAILED);
				callback = null;
			} else {
				int mi;
				double tr;
				
				try {
					JSONObject json_data = new JSONObject(resp.data);
					// Both "mi" and "tr" must be present and numeric, otherwise the JSONException
					// path reports FAILED.
					mi = json_data.getInt("mi");
					tr = json_data.getDouble("tr");
				} catch (JSONException e) {
					callback.registrationResult(RegStatus.FAILED);
					callback = null;
					return;
				}
				
				my_id = new ServerID(string_ui, mi);
				
				Gson gson = new GsonBuilder().create();
				
				SharedPreferences.Editor editor = prefs.edit();
				// Saved here so the constructor can restore my_id on a later start.
				editor.putString(shared_pref_data, gson.toJson(my_id));
				//Commit the data to pref settings
				editor.commit();
				
				callback.registrationResult(RegStatus.SUCCEEDED);
				callback = null;
			}
		}
	}
}
