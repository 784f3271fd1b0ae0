/*
 * Lists one row per special stage and fills each row with this team's result for that stage.
 * onCreateView builds the adapter with a blank ResultItem for stages 1 to getSSCount(). onResume
 * requests the team's updates from the FileCache in RECEIVE_UPDATES mode, and onPause cancels that
 * request. Each update merges the stored and the newly received JSON arrays into a map keyed by
 * stage number, copies each result into the matching adapter item and returns the merged list as
 * JSON for the cache. Each row shows stage details, a map button, a replay button for finished
 * stages and a collapsible block with positions and times.
 */
package at.pervasive.rallyeweiz.teams;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import at.pervasive.rallyeweiz.NavDrawerActivity;
import at.pervasive.rallyeweiz.R;
import at.pervasive.rallyeweiz.RallyMapActivity;
import at.pervasive.rallyeweiz.ResultTableActivity;
import at.pervasive.rallyeweiz.ResultTableActivity.ResultItem;
import at.pervasive.rallyeweiz.SpecialStages;
import at.pervasive.rallyeweiz.networking.FileCache;
import at.pervasive.rallyeweiz.widgets.CollapsibleView;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class TeamResultsFragment extends Fragment
{
	private ListView lw;
	private SpecialStages stages;
	private FileCache cache;
	private UpdatesAdapter updatesAdapter;
	private Resources res;
	private LayoutInflater inflater;
	/**
	 * The value -1 means unset; onResume sends no request until setParameters has given a value of
	 * 0 or more.
	 */
	private int team_id = -1;
	
	private String ss_text, ss_closed, ss_starts;
	
	/**
	 * Keyed by the 1-based stage number ss and rebuilt on every update.
	 */
	private Map<Integer, ResultItem> results;
	
	public final void setParameters (int team_id) {
		this.team_id = team_id;
	}
	
	private FileCache.DataReceivedListener data_listener = new FileCache.DataReceivedListener() {
		@Override
		public final void onDataReceived(String data) { }
		
		@SuppressLint("UseSparseArrays")
		@Override
		public final String onUpdateReceived(String old_data, String new_data) {
			// old_data is put in before new_data, so a new result for a stage replaces the stored
			// one for the same stage.
			results = new HashMap<Integer, ResultTableActivity.ResultItem>();
			Gson gson = new GsonBuilder().create();
			
			// parse all json formatted results and put them together in one map
			
			if (old_data != null)
			{
				putJSONToMap(gson, old_data, results);
			}
			
			if (new_data != null && new_data.length() > 0)
			{
				putJSONToMap(gson, new_data, results);
			}
			
			fillAdapterWithData();
			
			// The merged list comes from HashMap values, so its order is not defined.
			return gson.toJson(new ArrayList<ResultItem>(results.values()));
		}
		
		// separate json per result
		private void putJSONToMap (Gson gson, String json, Map<Integer, ResultItem> map) {
			try {
				JSONArray array = new JSONArray(json);
				
				for (int i = 0; i < array.length(); i++)
				{
					ResultItem tmp = gson.fromJson(array.getJSONObject(i).toString(), ResultItem.class);
					// Duplicate stage numbers keep the last item parsed.
					map.put(tmp.ss, tmp);
				}
			}
			catch (JSONException e) {
			}
		}
	};
	
	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View fragment_view = inflater.inflate(R.layout.fragment_team_results, container, false);
		res = getResources();
		this.inflater = inflater;
		
		// set data for the Listadapter
		stages = SpecialStages.getInstance(getActivity().getApplicationContext(), res.getString(R.string.team_profile_token));
		cache = FileCache.getInstance(getActivity().getApplicationContext());
		
		ss_text = res.getString(R.string.ss_text);
		ss_closed = res.getString(R.string.ss_closed);
		ss_starts = res.getString(R.string.ss_starts);
		
		// attach adapter to ListView
		updatesAdapter = new UpdatesAdapter(getActivity());
		lw = (ListView)fragment_view.findViewById(R.id.team_profile_schedule_frag_listview);
		lw.setAdapter(updatesAdapter);
		
		// one empty result item per special stage
		for (int i = 0; i < stages.getSSCount(); i++)
		{
			// Stage i+1 sits at position i, so position equals stage number minus 1;
			// fillAdapterWithData relies on this.
			ResultItem item = new ResultItem(i + 1);
			updatesAdapter.add(item);
		}
		
		return fragment_view;
	}
	
	@Override
	public final void onResume() {
		// Without a team number there is nothing to ask for; the rows keep their blank items.
		if (team_id >= 0) {
			cache.getData(String.format(Locale.GERMAN, res.getString(R.string.team_profile_updates), team_id), "",
					res.getInteger(R.integer.team_profile_updates_validity), data_listener, FileCache.CacheType.RECEIVE_UPDATES);
		}
		super.onResume();
	}
	
	@Override
	public final void onPause() {
		// Stops callbacks from reaching fillAdapterWithData while the fragment is paused.
		cache.cancel(data_listener);
		super.onPause();
	}
	
	public final void fillAdapterWithData() {
		for (Map.Entry<Integer, ResultItem> e: results.entrySet())
		{
			// Maps a stage number to its adapter index, for example stage 3 to item 2. This
			// expects stage numbers from 1 to getSSCount(), as created in onCreateView.
			int ss_idx = e.getKey()-1;
			ResultItem current = updatesAdapter.getItem(ss_idx);
			ResultItem updated = e.getValue();
			
			// need to copy because existing views have a pointer to them!
			current.copyFrom(updated);
			
			// once the stage has a result, the plot button has to be shown
			if (updated.start > 0 && updated.time > 0) {
				// The child is touched only when one exists at that index; notifyDataSetChanged
				// below rebinds the shown rows through bindView in any case.
				View ss_view = lw.getChildAt(ss_idx);
				if (ss_view != null) ss_view.findViewById(R.id.team_profile_sched_view_plot).setVisibility(View.VISIBLE);
			}
		}
		
		updatesAdapter.notifyDataSetChanged();
	}
	
	private final class MapBtnClickListener implements View.OnClickListener
	{
		private int ss_number;
		public MapBtnClickListener (int number) {
			this.ss_number = number;
		}
		@Override
		public final void onClick(View v) {		
			// The target stage is set statically before the map starts; REORDER_TO_FRONT brings an
			// existing map activity forward instead of stacking a new one.
			RallyMapActivity.setMapTargetSS(ss_number);
			Intent to_map = new Intent(getActivity(),
					RallyMapActivity.class);
			NavDrawerActivity.addClassToStack(RallyMapActivity.class);
    		to_map.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(to_map);
        }
	}
	
	private final class PlotClickListener implements View.OnClickListener
	{
		/**
		 * The end time is start plus the stage time, both from the ResultItem.
		 */
		private long start, end; // in milliseconds
		private int ss;
		
		public PlotClickListener (long start, long end, int ss) {
			this.start = start;
			this.end = end;
			this.ss = ss;
		}
		
		@Override
		public final void onClick(View arg0) {
			Intent plotting = new Intent(getActivity(), SSReplayActivity.class);
			// Sends the team number, the time window and ss, which bindView passes as the 0-based
			// stage index.
			plotting.putExtra("at.pervasive.rallyeweiz.teams.SS_REPLAY_ID", team_id);
			plotting.putExtra("at.pervasive.rallyeweiz.teams.SS_REPLAY_START_TIME", start);
			plotting.putExtra("at.pervasive.rallyeweiz.teams.SS_REPLAY_END_TIME", end);
			plotting.putExtra("at.pervasive.rallyeweiz.teams.SS_REPLAY_SS", ss);
			startActivity(plotting);
		}
	}
	
	private final class UpdatesAdapter extends ArrayAdapter<ResultItem>
	{
		// Constructor
		public UpdatesAdapter(Context context) {
			// Passes 0 as the resource because getView inflates its own layout.
			super(context, 0);
		}

		// does not allow click
		@Override
	    public final boolean isEnabled(int position) {
	        // Rows themselves never react to taps; only the buttons inside them do.
	        return false;
	    }
		@Override
		public final View getView (int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			// A freshly inflated row gets a new collapsible view in bindView, while a recycled row
			// reuses the one it already holds.
			if (convertView == null) {
				v = LayoutInflater.from(getContext()).inflate(R.layout.ssview_text_title, parent, false);
				bindView(position, v, true);
			} else {
				bindView(position, v, false);
			}
			return v;
		}
	
		/* -- PRIVATE HELPER FUNCTIONS -- */
		private void bindView (int position, View view, boolean new_view)
		{
			ResultItem info = super.getItem(position);
			
			AQuery aq = new AQuery(view);
			
			// SpecialStages is indexed from 0, while ResultItem.ss counts from 1.
			int ss_idx = info.ss - 1;
			aq.id(R.id.team_profile_sched_view_title).text(ss_text + " " + Integer.toString(info.ss));
			aq.id(R.id.team_profile_sched_view_location).text(stages.getName(ss_idx));
			aq.id(R.id.team_profile_sched_view_distance).text(String.format(Locale.GERMAN, "%s km", stages.getTrackLength(ss_idx)));
			aq.id(R.id.team_profile_sched_view_time).text(stages.getSSTimeInfo(ss_idx, ss_closed, ss_starts));
			
			// click listeners etc
			aq.id(R.id.team_profile_sched_view_map).clicked(new MapBtnClickListener(info.ss));
			// only show if the driver drove this stage already
			if (info.time > 0 && info.start > 1)
			{
				aq.id(R.id.team_profile_sched_view_plot).visibility(View.VISIBLE);
			}
			else
			{
				aq.id(R.id.team_profile_sched_view_plot).visibility(View.GONE);
			}
			
			// The listener is attached even while the button is hidden; for example, start 1000
			// and time 250000 give an end of 251000.
			aq.id(R.id.team_profile_sched_view_plot).clicked(new PlotClickListener(info.start, info.start + info.time, ss_idx));
			
			// the collapsible view is only added to newly inflated views
			LinearLayout content_ll = (LinearLayout)view.findViewById(R.id.team_profile_sched_view_details);
			CollapsibleView cv;
			if (new_view) {
				// Inflated without attaching, because it is added to content_ll at the end of
				// bindView.
				cv = (CollapsibleView)inflater.inflate(R.layout.task_collview, content_ll, false);
			} else {
				cv = (CollapsibleView)view.findViewById(R.id.team_profile_sched_view_task);
				// A recycled row is reset to collapsed so it does not keep the previous row's
				// expanded state.
				cv.setCollapsed(true);
			}
			
			aq = new AQuery(cv);
			if (info.time > 0 && info.start > 0) // successfully on track finishing the ss
			{
				aq.id(R.id.ue_res_pos).text(Integer.toString(info.pos));
				aq.id(R.id.ue_class_pos).text(Integer.toString(info.clpos));
				aq.id(R.id.ue_totclass_pos).text(Integer.toString(info.totclpos));
				aq.id(R.id.ue_ss_time).text(ResultTableActivity.getTimeString(info.time));
				aq.id(R.id.ue_ss_pen).text(ResultTableActivity.getTimeString(info.pen));
				aq.id(R.id.ue_tot_pen).text(ResultTableActivity.getTimeString(info.totpen));
				aq.id(R.id.ue_tot_time).text(ResultTableActivity.getTimeString(info.tot));
				// Converts milliseconds to hours before dividing: a 12 km stage in 600000 ms is
				// 1/6 h, giving 72 km/h.
				int speed = Math.round((float) stages.getTrackLength(ss_idx)/(info.time / 1000.0F / 60.0F / 60.0F));
				aq.id(R.id.ue_avg_speed).text(String.format(Locale.GERMAN, "%d km/h", speed));
				
				cv.setTitleText(String.format(Locale.GERMAN, "%s: %d", res.getString(R.string.ss_tot_pos), info.totpos));
				// A lower totpos is better, so a value below ltotpos gets the up triangle.
				if (info.totpos < info.ltotpos) // position improved
				{
					cv.addTitleDrawable(R.drawable.triangle_up, 10);
				}
				else if (info.totpos == info.ltotpos)
				{
					cv.addTitleDrawable(R.drawable.minus, 10);
				}
				else
				{
					cv.addTitleDrawable(R.drawable.triangle_down, 10);
				}
			}
			else
			{
				aq.id(R.id.ue_res_pos).text("-");
				aq.id(R.id.ue_class_pos).text("-");
				aq.id(R.id.ue_totclass_pos).text("-");
				aq.id(R.id.ue_ss_time).text("-");
				aq.id(R.id.ue_ss_pen).text("-");
				aq.id(R.id.ue_tot_pen).text("-");
				aq.id(R.id.ue_tot_time).text("-");
				aq.id(R.id.ue_avg_speed).text("-");
				if (info.start == -2) // driver notified startlist
				{
					cv.setTitleText(res.getString(R.string.ss_notified_by_startlist));
				}
				else if (info.start == -1) // driver is not in startlist
				{
					cv.setTitleText(res.getString(R.string.ss_not_in_startlist));
				}
				else
				{
					// Any other case, including a zero time or start, gets the no-results title.
					cv.setTitleText(res.getString(R.string.ss_no_results));
				}
				cv.addTitleDrawable(0, 0);
			}
			
			// Added only to newly inflated rows; recycled rows already contain it and find it by
			// id.
			if (new_view) content_ll.addView(cv);
		}
	}
}
