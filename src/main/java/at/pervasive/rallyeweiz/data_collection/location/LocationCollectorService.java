/*
 * Each start checks whether tracking is still allowed, then uploads a location, registers with the
 * server first, or stops. Once registered, it takes the freshest last known fix, formats it as a
 * small JSON body with the user's id and posts it on a background task. After an upload, an absent
 * fix or a failed registration, scheduleNextRun sets an alarm one interval ahead and stops the
 * service, so tracking runs as a chain of one-shot starts that ends when trackingAllowed turns
 * false.
 */
package at.pervasive.rallyeweiz.data_collection.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;

import at.pervasive.rallyeweiz.R;
import at.pervasive.rallyeweiz.networking.HttpComms;
import at.pervasive.rallyeweiz.server_interface.ServerRegistration;
import at.pervasive.rallyeweiz.server_interface.ServerUtils;

import com.google.gson.GsonBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * While the user allows it and the rally's tracking period lasts, sends the
 * phone's last known location to the location database server and schedules
 * its next run.
 */
public class LocationCollectorService extends Service implements ServerRegistration.ServerRegistrationFeedback {

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		if (trackingAllowed()) {
			ServerRegistration reg = ServerRegistration.getInstance(getApplicationContext());
			if (reg.isRegistered()) {
				sendLocation();
			} else {
				reg.startRegistration(this);
			}
		} else {
			stopSelf();
		}
		// Not sticky: if the system kills the service it is not restarted by itself; the alarm
		// from scheduleNextRun brings it back.
		return START_NOT_STICKY;
	}

	/** Whether the stored choice allows tracking and the stop time has not passed. */
	private boolean trackingAllowed() {
		Resources res = getResources();
		String json = getSharedPreferences(res.getString(R.string.shared_pref_name_track_locations), Context.MODE_PRIVATE)
				.getString(res.getString(R.string.shared_pref_locations), "");
		LocationData data = new GsonBuilder().create().fromJson(json, LocationData.class);
		// A missing preference yields an empty string, which Gson turns into null, so no stored
		// choice means no tracking.
		if (data == null || !data.isEnabled()) return false;
		try {
			// A stop time that cannot be parsed also turns tracking off instead of letting it run
			// without end.
			Date stop = new SimpleDateFormat(res.getString(R.string.dateformat), Locale.GERMAN).parse(res.getString(R.string.stop_loc_time));
			return new Date().before(stop);
		} catch (ParseException e) {
			return false;
		}
	}

	@Override
	public final void registrationResult(ServerRegistration.RegStatus status) {
		// Called back by startRegistration; after a failure the next start, one interval later,
		// tries to register again.
		if (status == ServerRegistration.RegStatus.SUCCEEDED) {
			sendLocation();
		} else {
			scheduleNextRun();
		}
	}

	private void sendLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location loc = null;
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			// Keeps the newest fix over all enabled providers, e.g. a fix with time 1000 replaces
			// one with time 900.
			if (l != null && (loc == null || l.getTime() > loc.getTime())) loc = l;
		}
		if (loc == null) {
			scheduleNextRun();
			return;
		}
		// Locale.US forces a decimal dot so the JSON numbers stay valid, e.g. 48.3 rather than the
		// 48,3 a German locale would print.
		String body = String.format(Locale.US, "{\"mi\":%d,\"lat\":%f,\"lon\":%f,\"acc\":%f,\"ts\":%d}",
				ServerRegistration.getInstance(getApplicationContext()).my_id.getUserID(),
				loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), loc.getTime());
		new UploadTask().execute(getResources().getString(R.string.LOCATION_DATABASE_SERVER_UPLOAD_URL), body);
	}

	private void scheduleNextRun() {
		ServerUtils.scheduleAlarm(getApplicationContext(),
				System.currentTimeMillis() + getResources().getInteger(R.integer.loc_upload_interval_msec), LocationCollectorService.class);
		stopSelf();
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	private final class UploadTask extends AsyncTask<String, Void, HttpComms.ServerResponse> {
		@Override
		protected final HttpComms.ServerResponse doInBackground(String... params) {
			return HttpComms.doHttpQuery(params[0], params[1], null);
		}

		@Override
		protected final void onPostExecute(HttpComms.ServerResponse resp) {
			// Runs on the main thread once the upload returns and schedules the next run whatever
			// the response holds.
			scheduleNextRun();
		}
	}
}
