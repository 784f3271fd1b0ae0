/*
 * Shows the rally live ticker as a list that polls a server for messages newer than the highest id
 * already seen. A single-thread executor runs Updater at a fixed delay off the UI thread. Updater
 * posts the HTTP response to the main handler, where AddTicks parses it, inserts new messages at
 * the top of the list and trims the oldest beyond the configured maximum. The message list and its
 * top id are saved to shared preferences as JSON after each change, so both survive restarts.
 * messages is set in onCreateView before any poll starts, since Updater reads its top id.
 */
package at.pervasive.rallyeweiz;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.pervasive.rallyeweiz.messaging.ViewPagerFragment;
import at.pervasive.rallyeweiz.networking.DatabaseQuery;
import at.pervasive.rallyeweiz.networking.HttpComms;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TickerFragment extends ViewPagerFragment {
	private TickerMessageArray messages;
	private Handler h = new Handler();
	private TickerAdapter adapter;
	/**
	 * Upper bound on kept messages, read in onCreate so it is ready before any tick arrives.
	 */
	private int MAX_MESSAGE_AMOUNT;
	
	@Override
	public final void onCreate(Bundle savedInstanceState){
		setHasOptionsMenu(true);
		MAX_MESSAGE_AMOUNT = getResources().getInteger(R.integer.max_ticker_message_count);
		super.onCreate(savedInstanceState);
	}
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ticker_fragment, container, false);
		ListView ticklist = (ListView) view.findViewById(R.id.ticker_list);
		adapter = new TickerAdapter(getActivity());
		ticklist.setAdapter(adapter);
		
		// Stored messages are oldest first, so they are added in reverse to put the newest at the
		// top.
		messages = getMessagesFromSharedPreferences();
		if(messages == null) messages = new TickerMessageArray();
		
    	for(int i=messages.size()-1; i>=0; i--)
    		adapter.add(messages.getMessage(i));

		// initialize updater
		Updater updater = new Updater();
		int poll_interval = getResources().getInteger(R.integer.ticker_poll_interval_seconds);
		TimeUnit poll_unit = TimeUnit.SECONDS;
		// The poller and its schedule are kept in inherited fields. The executor is only started
		// here when the page is visible to the user and none is running yet. It starts at once and
		// waits poll_interval seconds between the end of one run and the next.
		this.updater = updater;
		this.initial_delay = 0; // start immediately
		this.delay = poll_interval;
		this.unit = poll_unit;
		if(getUserVisibleHint() && stpe == null){
			stpe = new ScheduledThreadPoolExecutor(1);
			stpe.scheduleWithFixedDelay(updater, 0, poll_interval, poll_unit);
		}

		return view;
	}
	
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.homepage_menu, menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) { 
		switch(item.getItemId()){
		case R.id.info_reload:
			if(adapter != null){
				// Reload empties the list but keeps the previous top id, so the next poll asks
				// only for newer messages. In debug builds the id stays 0, so old messages are
				// fetched again. Nothing is fetched here; the list refills on the next scheduled
				// poll.
				adapter.clear();	
				// keep top id
				int old_top_id = messages.getTopId();
				messages = new TickerMessageArray();
				//reset topid in debug mode, such that
				// old messages are shown.
				if(!getResources().getBoolean(R.bool.debug))
					messages.setTopId(old_top_id);
				
				storeMessagesToSharedPreferences(messages);
				return true;
			}
		}
		// Also reached when reload is chosen before onCreateView has created the adapter.
		return false;
	}

	private final class Updater implements Runnable {
		public final void run() {
			Resources res;
			// Runs on the executor thread. getResources throws once the fragment is detached,
			// which ends this run without a request.
			try {
				res = getResources();
			} catch(IllegalStateException e){
				return; // fragment was already destroyed
			}
			// The query asks only for ticks above the current top id. The response is handed to
			// the main thread even if it is null.
			final HttpComms.ServerResponse resp = HttpComms.doHttpQuery(
					res.getString(R.string.ticker_server),
					DatabaseQuery.getTickerQuery(messages.getTopId(), res.getString(R.string.rallye_id)),
					null);
			h.post(new AddTicks(resp));
		}
	}
	
	private final class AddTicks implements Runnable {
		private HttpComms.ServerResponse resp;
		public AddTicks(HttpComms.ServerResponse resp){
			this.resp = resp;
		}
		
		@Override
		public final void run() {
			// a fragment detached from its activity has nothing left to store to
			if(resp != null && getActivity() != null){
				// Responses other than 200 are dropped without touching the list.
				if(resp.status == HttpStatus.SC_OK){
					JSONArray results;
					boolean new_content = false;
					try {
						
						results = (new JSONObject(resp.data)).getJSONArray("liveticker");
						// Walks the results from last to first and inserts each at position 0, so
						// the list keeps the server's order. With top id 10 and result ids
						// 13,12,11, the loop reaches 11, 12 and 13 in turn, each above the top id,
						// and adds all three.
						for(int i=results.length()-1; i>=0; i--){
							JSONObject jo = results.getJSONObject(i);
		
							String id_db, title_db, content_db, date_db;
							// The JSON keys for id, title, content and date are taken from
							// DatabaseQuery by index.
							id_db = DatabaseQuery.getTickerName(0);
							title_db = DatabaseQuery.getTickerName(2);
							content_db = DatabaseQuery.getTickerName(3);
							date_db = DatabaseQuery.getTickerName(4);
							
							TickerMessage msg = new TickerMessage(
									jo.getInt(id_db), jo.getInt(date_db),
									jo.getString(title_db), jo.getString(content_db));
							
							// The top id rises with each accepted message, so within one response
							// an id not above an earlier accepted one is skipped. With results
							// 11,12,13 the loop takes 13 first, then skips 12 and 11.
							if(msg.id > messages.getTopId()){
								adapter.insert(msg, 0);
								
								// keep track of inserted messages in the list, such that they won't be re-inserted
								messages.addMessage(msg);
								new_content = true;
								
								// One removal per insert keeps the list at MAX_MESSAGE_AMOUNT. The
								// object dropped from the front of the stored list is also removed
								// from the adapter, and the top id stays unchanged.
								if(messages.size() > MAX_MESSAGE_AMOUNT)
									adapter.remove(messages.removeOldest());
							}
						}
					} catch (JSONException e) {
					}

					// A parse error ends the loop early, but messages accepted before it still
					// count as new content and are saved here.
					if(new_content)	storeMessagesToSharedPreferences(messages);
				}
			}
		}
	}
	
	/**
	 * Functions for storing/retrieving ticker messages in
	 * or from shared preferences.
	 */
	
	private TickerMessageArray getMessagesFromSharedPreferences(){
		Gson gson = new GsonBuilder().create();
		Resources res = getActivity().getResources();
		String shared_pref_name = res.getString(R.string.shared_pref_name);
		String shared_pref_ticker_msgs = res.getString(R.string.shared_pref_ticker_msgs);
		SharedPreferences prefs = getActivity().getSharedPreferences(shared_pref_name, Context.MODE_PRIVATE);
		// An empty string means nothing is stored and yields null, as does unreadable JSON once
		// its entry is removed; onCreateView then starts a fresh array.
		String json = prefs.getString(shared_pref_ticker_msgs, "");
		TickerMessageArray retval = null;
		if(!json.equals("")){
			try {
				retval = gson.fromJson(json, TickerMessageArray.class);
			} catch(JsonSyntaxException e){
				// stored value is not valid JSON: remove the stored ticker messages and return null.
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove(shared_pref_ticker_msgs);
				editor.commit();
				retval = null;
			}

		}
		return retval;
	}
	
	private void storeMessagesToSharedPreferences(TickerMessageArray list){
		Resources res = getActivity().getResources();
		String shared_pref_name = res.getString(R.string.shared_pref_name);
		String shared_pref_ticker_msgs = res.getString(R.string.shared_pref_ticker_msgs);
		SharedPreferences prefs = getActivity().getSharedPreferences(shared_pref_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		// A null list deletes the entry instead of storing it. commit writes synchronously on the
		// calling thread.
		if(list == null) editor.remove(shared_pref_ticker_msgs);
		else {
			Gson gson = new GsonBuilder().create();
			String json = gson.toJson(list);
			editor.putString(shared_pref_ticker_msgs, json);			
		}
		editor.commit();
	}

	private final class TickerAdapter extends ArrayAdapter<TickerMessage> implements View.OnClickListener {
		
		public TickerAdapter(Context context) {
			// Resource id 0 is passed because getView inflates ticker_cell itself.
			super(context, 0);
		}
		
		@Override
	    public final View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;

	        if(v == null)
	        	v = LayoutInflater.from(getContext()).inflate(R.layout.ticker_cell, parent, false);

	        TickerMessage item = super.getItem(position);

			TextView dateView = (TextView) v.findViewById(R.id.cell_date);
			TextView timeView = (TextView) v.findViewById(R.id.cell_time);
			TextView titleView = (TextView) v.findViewById(R.id.cell_title);
			TextView textView = (TextView) v.findViewById(R.id.cell_text);

	        // Timestamps are in seconds and are multiplied by the long 1000L so the product cannot
	        // overflow int. A timestamp of 3,000,000 times an int 1000 would already exceed
	        // 2,147,483,647.
	        dateView.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(new Date(item.timestamp * 1000L)));
	        timeView.setText(new SimpleDateFormat("HH:mm", Locale.GERMAN).format(new Date(item.timestamp * 1000L)));
	        
	        String title = item.title;
	        // A recycled cell may have had its title hidden, so the title is made visible again
	        // whenever one is present.
	        if(title == null || title.length() == 0){
		        titleView.setVisibility(View.GONE);
	        } else {
	        	titleView.setText(title);
		        titleView.setVisibility(View.VISIBLE);
	        }

	        // Rebinding always collapses the text to one ellipsized line and clears the selected
	        // flag, since a recycled cell may have been expanded.
	        textView.setSingleLine(true);
	        textView.setEllipsize(TextUtils.TruncateAt.END);
	        textView.setText(Html.fromHtml(item.text));
	        textView.setSelected(false);
	        
	        v.setOnClickListener(this);
	        
	        return v;
	    }

		@Override
		public final void onClick(View view) {
			TextView tv;
			tv = (TextView) view.findViewById(R.id.cell_text);
			// The selected flag marks an expanded cell: a collapsed cell shows its full text on
			// click, and an expanded one folds back to one line.
			if(!tv.isSelected()){
				tv.setSingleLine(false);
				tv.setEllipsize(null);
				tv.setSelected(true);
			} else {
				tv.setSingleLine(true);
		        tv.setEllipsize(TextUtils.TruncateAt.END);
		        tv.setSelected(false);
			}
		}
	}

	private final class TickerMessage {
		int id;
		String title;
		String text;
		int timestamp;
		
		public TickerMessage(int id, int timestamp, String title, String text){
			this.id = id;
			this.timestamp = timestamp;
			this.title = title;
			this.text = text;
		}
	}
	
	/**
	 * Keeps messages in arrival order, oldest first, together with the highest id ever added.
	 * Removing messages never lowers top_id, while setTopId overwrites it with any value.
	 */
	private class TickerMessageArray {
		private ArrayList<TickerMessage> msgs;
		private int top_id;
		public TickerMessageArray(){
			msgs = new ArrayList<TickerMessage>();
			top_id = 0;
		}
		public final void addMessage(TickerMessage msg){
			msgs.add(msg);
			top_id = msg.id > top_id ? msg.id : top_id;
		}
		
		public final int size(){return msgs.size();}
		public final TickerMessage getMessage(int pos){return msgs.get(pos);}
		public final int getTopId(){return top_id;}
		public final void setTopId(int id){top_id = id;}
		
		public final TickerMessage removeOldest(){
			// Returns null on an empty list instead of throwing.
			return msgs.size() > 0 ? msgs.remove(0) : null;
		}
	}
}
