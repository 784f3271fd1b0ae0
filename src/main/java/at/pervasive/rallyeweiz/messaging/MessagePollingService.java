/*
 * Keeps the phone in step with the message server on a timer: each start polls at once if
 * registered, or registers first. Every path ends by arming an alarm for the next start and
 * stopping the service. A poll sends one JSON batch holding a fetch of new messages plus
 * everything in the out queue. On an HTTP 200 answer the sent entries leave the queue, the
 * returned messages go into the message storage and a broadcast announces them.
 */
package at.pervasive.rallyeweiz.messaging;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.IBinder;

import at.pervasive.rallyeweiz.R;
import at.pervasive.rallyeweiz.networking.HttpComms;
import at.pervasive.rallyeweiz.server_interface.ServerInterfaceRequestBuilder;
import at.pervasive.rallyeweiz.server_interface.ServerRegistration;
import at.pervasive.rallyeweiz.server_interface.ServerUtils;

import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers once with the server interface, then sends the queued messages
 * and fetches the new ones in one batch per run; schedules its next run.
 */
public class MessagePollingService extends Service implements ServerRegistration.ServerRegistrationFeedback {

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		ServerRegistration reg = ServerRegistration.getInstance(getApplicationContext());
		if (reg.isRegistered()) {
			new PollTask().execute();
		} else {
			// The outcome comes back to this service through registrationResult, which either
			// polls or schedules a retry.
			reg.startRegistration(this);
		}
		// Not sticky: later starts come only from the alarm set in scheduleNextRun.
		return START_NOT_STICKY;
	}

	@Override
	public final void registrationResult(ServerRegistration.RegStatus status) {
		if (status == ServerRegistration.RegStatus.SUCCEEDED) {
			new PollTask().execute();
		} else {
			scheduleNextRun();
		}
	}

	private void scheduleNextRun() {
		ServerUtils.scheduleAlarm(getApplicationContext(),
				System.currentTimeMillis() + getResources().getInteger(R.integer.msg_poll_interval_msec), MessagePollingService.class);
		// The service lives only for one poll or registration attempt.
		stopSelf();
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	/** Sends one batch: the message request and everything queued. */
	private final class PollTask extends AsyncTask<Void, Void, HttpComms.ServerResponse> {
		private int sent_msgs;
		private int sent_profiles;

		@Override
		protected final HttpComms.ServerResponse doInBackground(Void... params) {
			Resources res = getResources();
			MsgStorage storage = MsgStorage.getInstance(getApplicationContext(), res);
			MsgOutQueue queue = MsgOutQueue.getInstance(getApplicationContext());

			ServerInterfaceRequestBuilder builder = new ServerInterfaceRequestBuilder();
			// The fetch request goes first and carries the storage's current_midx.
			builder.requests.add(builder.new GetMessagesRequest(storage.current_midx));
			synchronized (queue) {
				for (MsgOutQueue.MsgMsg m : queue.messages.msgs) {
					builder.requests.add(builder.new SendMessageRequest(m.recipient, m.text));
				}
				for (MsgOutQueue.ProfileMsg p : queue.messages.profiles) {
					builder.requests.add(builder.new UpdateProfileRequest(p.profile));
				}
				// The counts are taken inside the same lock as the copy, so removeSent drops
				// exactly the entries sent here. Entries that addMessage adds meanwhile lock the
				// same queue instance and stay at the end. Example: 2 messages sent and 1 added
				// during the request, so removeSent(2, 0) leaves that 1.
				sent_msgs = queue.messages.msgs.size();
				sent_profiles = queue.messages.profiles.size();
			}

			Map<String, Object> batch = new HashMap<String, Object>();
			batch.put("mi", ServerRegistration.getInstance(getApplicationContext()).my_id.getUserID());
			batch.put("requests", builder.requests);
			return HttpComms.doHttpQuery(res.getString(R.string.server_interface_url),
					new GsonBuilder().create().toJson(batch), null);
		}

		@Override
		protected final void onPostExecute(HttpComms.ServerResponse resp) {
			// Runs on the main thread. Any other status leaves the queue untouched, so the same
			// entries go out again next run.
			if (resp.status == HttpStatus.SC_OK) {
				MsgOutQueue.getInstance(getApplicationContext()).removeSent(sent_msgs, sent_profiles);
				try {
					MsgStorage storage = MsgStorage.getInstance(getApplicationContext(), getResources());
					// A missing "msgs" key or a malformed entry throws JSONException and ends the
					// loop; the queue has already been trimmed by then.
					JSONArray msgs = new JSONObject(resp.data).getJSONArray("msgs");
					for (int i = 0; i < msgs.length(); i++) {
						JSONObject m = msgs.getJSONObject(i);
						storage.newMessage(new MsgSenderProfile(m.getJSONObject("profile"), m.getInt("mi")),
								m.getLong("ts"), m.getString("data"), m.getInt("idx"));
					}
					if (msgs.length() > 0) {
						ServerUtils.sendBroadcast(resp.data, getApplicationContext());
					}
				} catch (JSONException e) {
					// an answer without messages: nothing new
				}
			}
			// Reached on every outcome, so polling goes on after failures too.
			scheduleNextRun();
		}
	}
}
