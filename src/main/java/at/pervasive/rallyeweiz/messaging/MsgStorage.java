/*
 * Keeps one process-wide store of messages grouped per sender, loaded from and saved to a single
 * shared-preferences JSON entry through Gson. The constructor restores the saved record, or writes
 * an empty one when nothing is stored or the stored text fails to parse. Each change rewrites the
 * whole record: a new message, removing a sender, first reading of unread messages, marking a
 * message read, and removing a message. Sender and Msg persist through the static instance, so
 * getInstance must have run first.
 */
package at.pervasive.rallyeweiz.messaging;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import at.pervasive.rallyeweiz.R;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays") public final class MsgStorage {
	Map<Integer, Sender> senders;
	public int current_midx;
	private Context ctx;
	private Resources res;
	
	static MsgStorage me;
	public static MsgStorage getInstance(Context c, Resources r){
		// Only the first call's context and resources are kept; arguments to later calls are
		// ignored.
		if(me == null) me = new MsgStorage(c, r);
		return me;
	}
	
	private MsgStorage(){}
	private MsgStorage (Context c, Resources r){
		ctx = c;
		res = r;
		
		Gson gson = new GsonBuilder().create();
		String 				shared_pref_name = r.getString(R.string.preference_file_messages);
		String				shared_pref_msgs = r.getString(R.string.pref_field_messages);
		SharedPreferences 	shared_pref = c.getSharedPreferences(shared_pref_name, Activity.MODE_PRIVATE);
		
		MsgData m = null;
		String s = shared_pref.getString(shared_pref_msgs, "");
		// A missing entry returns the empty default, which leads to writing a fresh empty record.
		if(!s.equals("")){
			try {
				m = gson.fromJson(s, MsgData.class);
			} catch (JsonSyntaxException jsonex) {
				SharedPreferences.Editor editor = shared_pref.edit();
				editor.remove(shared_pref_msgs);
				// Push initial MsgData Shared Prefs
				m = new MsgData(true);
				editor.putString(shared_pref_msgs, gson.toJson(m));
				editor.commit();
			}
		} else {
			// Push initial MsgData Shared Prefs
			m = new MsgData(true);
			SharedPreferences.Editor editor = shared_pref.edit();
			editor.putString(shared_pref_msgs, gson.toJson(m));
			editor.commit();
		}
		
		// m is non-null on every path here; a fresh record gives an empty map and index -1.
		senders = m.getSendersMap();
		current_midx = m.getMsgIdx();
	}
	
	public final void newMessage(MsgSenderProfile p, long timestamp, String data, int msgidx){
		// Messages are grouped by the profile's mi, not by msgidx; a new Sender keeps the profile
		// of the first message seen for that key.
		Sender s = senders.get(p.mi);
		if(s == null){
			s = new Sender(p);
			senders.put(p.mi, s);
		}
		
		Msg m = new Msg(p.mi, p.name, data, timestamp);
		s.msgs.add(m);
		s.unread_msgs = true;
		// Keeps the highest index seen, e.g. stored 5 and incoming 3 leaves 5.
		current_midx = Math.max(msgidx, current_midx);
		
		pushToSharedPrefs();
	}
	
	public final void removeSender(int mi){
		senders.remove(mi);
		pushToSharedPrefs();
	}
	
	protected final void pushToSharedPrefs(){
		Gson gson = new GsonBuilder().create();
		String 					shared_pref_name = res.getString(R.string.preference_file_messages);
		String					shared_pref_msgs = res.getString(R.string.pref_field_messages);
		SharedPreferences.Editor 	shared_pref = ctx.getSharedPreferences(shared_pref_name, Activity.MODE_PRIVATE).edit();
		
		// MsgData(false) leaves its fields unset; they are filled from the live map and index
		// before serializing.
		MsgData s = new MsgData(false);
		s.setSendersMap(MsgStorage.this.senders);
		s.setMsgIdx(MsgStorage.this.current_midx);
		String j = gson.toJson(s);
		shared_pref.putString(shared_pref_msgs, j);
		shared_pref.commit();
	}
	
	private class MsgData {
		private Map<Integer, Sender> senders;
		private int	current_msg_idx;
		
		/**
		 * Only initial records get an empty map and index -1; otherwise the caller must set both
		 * fields.
		 */
		public MsgData(boolean initial){ 
			if(initial){
				senders = new HashMap<Integer, MsgStorage.Sender>();
				current_msg_idx = -1;
			}
		}
		
		public final Map<Integer, Sender> getSendersMap(){
			return this.senders;
		}
		public final void setSendersMap(Map<Integer, Sender> senders){
			this.senders = senders;
		}
		public final void setMsgIdx(int idx){ this.current_msg_idx = idx; }
		public final int getMsgIdx(){ return this.current_msg_idx; }
	}
	
	public final class Sender {
		MsgSenderProfile	profile;
		boolean				unread_msgs;
		List<Msg>			msgs;
		
		public Sender(MsgSenderProfile p){
			profile = p;
			unread_msgs = false;
			msgs 		= new ArrayList<MsgStorage.Msg>();
		}
		
		public final int getNumberOfMessages(){ return msgs.size(); }
		public final List<Msg> getMessages(){ 
			// The unread flag is cleared and saved once; later calls return the list without
			// writing.
			if(unread_msgs){ 
				unread_msgs = false;
				me.pushToSharedPrefs();
			}
			return msgs;
		}
		/**
		 * idx is a position in msgs; an out-of-range index throws before anything is saved.
		 */
		public final void removeMessage(int idx){ 
			msgs.remove(idx); 
			me.pushToSharedPrefs();
		}
	}
	
	public final class Msg {
		String contents;
		long timestamp;
		
		boolean unread;
		
		// Convenience information
		private int sender_mi;
		private String sender_name;
		
		public Msg(int mi, String name, String c, long ts){
			sender_mi = mi;
			sender_name = name;
			contents = c;
			timestamp = ts;
			unread = true;
		}
		
		/**
		 * Saves only when the state actually changes from unread to read.
		 */
		public final void setRead(){ 
			if(unread){
				unread = false; 
				MsgStorage.me.pushToSharedPrefs();
			}
		}
	}
}
