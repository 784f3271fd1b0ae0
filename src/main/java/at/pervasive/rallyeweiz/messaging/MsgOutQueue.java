package at.pervasive.rallyeweiz.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import at.pervasive.rallyeweiz.R;
import at.pervasive.rallyeweiz.teams.Teams;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue of the messages waiting to be sent to the server interface by the
 * {@link MessagePollingService}. The queue is kept in the shared preferences so
 * that it survives a restart.
 */
public final class MsgOutQueue {
	private static MsgOutQueue me;
	private Context ctx;
	private Resources res;

	public Messages messages;

	public static synchronized MsgOutQueue getInstance(Context c) {
		if (me == null) me = new MsgOutQueue(c.getApplicationContext());
		return me;
	}

	private MsgOutQueue(Context c) {
		ctx = c;
		res = c.getResources();
		String s = prefs().getString(res.getString(R.string.pref_field_out_queue), "");
		if (!s.equals("")) {
			try {
				messages = new GsonBuilder().create().fromJson(s, Messages.class);
			} catch (JsonSyntaxException jsonex) {
				messages = null;
			}
		}
		if (messages == null) messages = new Messages();
	}

	private SharedPreferences prefs() {
		return ctx.getSharedPreferences(res.getString(R.string.preference_file_messages), Activity.MODE_PRIVATE);
	}

	/** Persists the queue. */
	public final synchronized void storeChanges() {
		Gson gson = new GsonBuilder().create();
		prefs().edit().putString(res.getString(R.string.pref_field_out_queue), gson.toJson(messages)).commit();
	}

	/** Removes the messages that were sent in one batch; the ones queued since stay. */
	final synchronized void removeSent(int msg_count, int profile_count) {
		messages.msgs.subList(0, msg_count).clear();
		messages.profiles.subList(0, profile_count).clear();
		storeChanges();
	}

	public final class Messages {
		final List<MsgMsg> msgs = new ArrayList<MsgMsg>();
		final List<ProfileMsg> profiles = new ArrayList<ProfileMsg>();

		public final void addMessage(MsgMsg m) {
			synchronized (me) {
				msgs.add(m);
			}
		}

		public final void addMessage(ProfileMsg p) {
			synchronized (me) {
				profiles.add(p);
			}
		}
	}

	/** A text message to a recipient, e.g. feedback. */
	public final class MsgMsg {
		int recipient;
		String text;

		public MsgMsg(int recipient, String text) {
			this.recipient = recipient;
			this.text = text;
		}
	}

	/** An update of the fan profile. */
	public final class ProfileMsg {
		Teams.Profile profile;

		public ProfileMsg(Teams.Profile profile) {
			this.profile = profile;
		}
	}
}
