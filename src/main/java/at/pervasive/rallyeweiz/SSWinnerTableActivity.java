/*
 * Displays one row per special stage with its result: stage number, driver and copilot surnames,
 * starting number, penalty, time and an average speed in km/h. onCreate builds a header row, then
 * asks FileCache for two sources, the results feed in RECEIVE_UPDATES mode and the team file in
 * CACHE mode, both answered by data_listener. onUpdateReceived fills results from result JSON and
 * onDataReceived fills teams from team data. Whichever of the two finds the other map already set
 * builds the ResultsAdapter, so the table only appears once both have arrived. Tapping a row
 * toggles its second line, and a long press opens that team's profile.
 */
package at.pervasive.rallyeweiz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.pervasive.rallyeweiz.ResultTableActivity.ResultItem;
import at.pervasive.rallyeweiz.networking.FileCache;
import at.pervasive.rallyeweiz.teams.TeamProfileActivity;
import at.pervasive.rallyeweiz.teams.Teams;
import at.pervasive.rallyeweiz.teams.Teams.Team;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows the winners of Special Stages
 *
 */
public class SSWinnerTableActivity extends FragmentActivity implements
    AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

  private ListView table;
  private LinearLayout header;
  /**
   * Source of fan status; ResultsAdapter queries it for every row to choose between fan and normal
   * colors.
   */
  private Teams fan_teams;
  /**
   * Keyed by special stage number, so it holds at most one result per stage; null until the first
   * results update has been handled.
   */
  private Map<Integer, ResultItem> results;
  /**
   * Keyed by team ID; null until team data arrives, and the listener checks this to decide whether
   * the table can be built yet.
   */
  private Map<Integer, Team> teams;
  private Resources res;
  /**
   * Supplies the track lengths used for the speed column.
   */
  private SpecialStages stages;
  private FileCache cache;
  
  /**
   * One listener serves both cache requests, so the code relies on the results feed reaching
   * onUpdateReceived and the team file reaching onDataReceived.
   */
  @SuppressLint("UseSparseArrays")
  private FileCache.DataReceivedListener data_listener = new FileCache.DataReceivedListener() {

    @Override
    public final String onUpdateReceived(String old_data, String new_data) {
      // Rebuilt from scratch on each update: old_data is merged first and new_data second, so for
      // a stage present in both, the entry from new_data wins.
      results = new HashMap<Integer, ResultItem>();
      final Gson gson = (new GsonBuilder()).create();
      if (old_data != null) {
        putJSONToMap(gson, old_data, results);
      }
      if (new_data != null && new_data.length() > 0) {
        putJSONToMap(gson, new_data, results);
      }
      // Without teams no row can be labelled, so the merged results are only kept here and
      // onDataReceived builds the table later.
      if (teams != null) {
        View loading_indicator = findViewById(R.id.loading_indicator);
        if (loading_indicator.getVisibility() != View.GONE) {
          loading_indicator.setVisibility(View.GONE);
        }
        if (results != null && !results.isEmpty()) {
          // Re-keying by ss into a TreeMap yields rows in ascending stage order, which HashMap
          // iteration does not guarantee.
          TreeMap<Integer,ResultItem> sorted_results;
          sorted_results = new TreeMap<Integer,ResultItem>();
          for (Map.Entry<Integer,ResultItem> result_item : results.entrySet()) {
            ResultItem result = result_item.getValue();
            sorted_results.put(result.ss, result);
          }
          ResultsAdapter adapter = new ResultsAdapter(SSWinnerTableActivity.this);
          for (ResultItem result : sorted_results.values()) {
            Team team = teams.get(result.tid);
            // Results whose team ID is unknown are dropped here, which is why
            // ResultsAdapter.getView can use the team lookup without a null check.
            if (team != null) {
              adapter.add(result);
            }
          }
          table.setAdapter(adapter);
        }
        else { // no results so far
          Toast.makeText(SSWinnerTableActivity.this, R.string.text_no_results_yet,
              Toast.LENGTH_SHORT).show();
        }
      }
      // The merged map goes back to the cache serialized as a JSON array, one entry per stage.
      return gson.toJson(new ArrayList<ResultItem>(results.values()));
    }

    @Override
    public final void onDataReceived(String data) {
      // A null argument means the team file could not be obtained: the failure toast is shown, the
      // spinner hidden, and no table is built from this call.
      if (data != null) {
        // parse teams first
        teams = new HashMap<Integer, Team>();
        for (Team team : Teams.parseTeams(data)) {
          teams.put(team.getTeamID(), team);
        }
        // Results arrived before the teams, so the table is built here with the same steps as in
        // onUpdateReceived.
        if (results != null) { // already received some results
          View loading_indicator = findViewById(R.id.loading_indicator);
          if (loading_indicator.getVisibility() != View.GONE) {
            loading_indicator.setVisibility(View.GONE);
          }
          if (results != null && !results.isEmpty()) {
            TreeMap<Integer,ResultItem> sorted_results;
            sorted_results = new TreeMap<Integer,ResultItem>();
            for (Map.Entry<Integer,ResultItem> result_item : results.entrySet()) {
              ResultItem result = result_item.getValue();
              sorted_results.put(result.ss, result);
            }
            ResultsAdapter adapter = new ResultsAdapter(SSWinnerTableActivity.this);
            for (ResultItem result : sorted_results.values()) {
              Team team = teams.get(result.tid);
              if (team != null) {
                adapter.add(result);
              }
            }
            table.setAdapter(adapter);
          }
          else { // no results so far
            Toast.makeText(SSWinnerTableActivity.this, R.string.text_no_results_yet,
                Toast.LENGTH_SHORT).show();
          }
        }
      }
      else {
        Toast.makeText(SSWinnerTableActivity.this, R.string.text_data_download_failed,
            Toast.LENGTH_LONG).show();
        View loading_indicator = findViewById(R.id.loading_indicator);
        if (loading_indicator.getVisibility() != View.GONE) {
          loading_indicator.setVisibility(View.GONE);
        }
      }
    }

    // Parses a JSON array of result objects into the map keyed by stage number, so a later object
    // for the same stage overwrites an earlier one. Objects with a time of 0 or less are skipped.
    // A JSONException stops parsing but keeps every object already put.
    private final void putJSONToMap(final Gson gson, final String json,
        Map<Integer, ResultItem> results) {
      try {
        JSONArray result_items = new JSONArray(json);
        for (int i = 0; i < result_items.length(); i++) {
          ResultItem result_item = gson.fromJson(result_items.getJSONObject(i).toString(),
              ResultItem.class);
          if (result_item.time > 0) { // skip entries without a time
            results.put(result_item.ss, result_item);
          }
        }
      } catch (JSONException e) {
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ss_winner_list);
    res = getResources();
    fan_teams = Teams.getInstance(getApplicationContext());
    // SpecialStages is a singleton, so the file name only takes effect if this is the first
    // getInstance call.
    stages = SpecialStages.getInstance(getApplicationContext(),
        res.getString(R.string.pata_of_special_stages_file));

    // set up first row with field headings
    LinearLayout main_ll = (LinearLayout) findViewById(R.id.layout_result_table);

    table = (ListView) findViewById(R.id.result_table);
    table.setOnItemClickListener(this);
    table.setOnItemLongClickListener(this);
    
    // initialize header with field headings
    LayoutInflater layout_inflater = LayoutInflater.from(this);
    // The header reuses the row layout so its columns line up with the rows; second_row is removed
    // to keep the header a single line.
    header = (LinearLayout) layout_inflater.inflate(R.layout.result_item, main_ll, false);
    header.removeView(header.findViewById(R.id.second_row));
    
    // insert header between loading indicator and results table
    main_ll.addView(header, 2);
    
    // set style of header
    header.setBackgroundColor(res.getColor(R.color.header_bg));
    int header_fg_col = res.getColor(R.color.header_fg);
    AQuery aq = new AQuery(header);
    // In rows team_row holds the stage number, hence the stage name heading; s_time is hidden here
    // just as it is in every row.
    aq.id(R.id.team_row).text(res.getString(R.string.resulttable_header_ss_name)).textColor(header_fg_col);
    aq.id(R.id.name_d).text(res.getString(R.string.resulttable_header_driver)).textColor(header_fg_col);
    aq.id(R.id.name_c).text(res.getString(R.string.resulttable_header_copilot)).textColor(header_fg_col);
    aq.id(R.id.s_time).visibility(View.GONE);
    aq.id(R.id.time).text(res.getString(R.string.resulttable_header_time)).textColor(header_fg_col);
    
    TextView loading_indicator = (TextView) findViewById(R.id.loading_text);
    loading_indicator.setText(res.getString(R.string.text_ss_data_loading_indicator));
    
    // now get the actual data
    cache = FileCache.getInstance(getApplicationContext());

    String results_server_url = res.getString(R.string.results_server_url);
    // Results feed, requested in RECEIVE_UPDATES mode with the results update interval.
    cache.getData(results_server_url, "", res.getInteger(R.integer.time_results_update_interval_msec),
        data_listener, FileCache.CacheType.RECEIVE_UPDATES);
    // Team file, given as a local and a server path, requested in CACHE mode.
    cache.getData(res.getString(R.string.pata_of_team_file_race_local),
        res.getString(R.string.pata_of_team_file_race_server),
        res.getInteger(R.integer.time_results_notpreviously_downloaded_msec),
        data_listener, FileCache.CacheType.CACHE);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // update adapter with results and team data if it's been read before
    if (results != null && teams != null) {
      ResultsAdapter adapter = (ResultsAdapter) table.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregisters data_listener from the cache, since its callbacks touch this activity's views.
    cache.cancel(data_listener);
  }
  
  // Show/Hide second line for results list item
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // getView always resets second_row to GONE, so an expanded row collapses again when its view
    // is recycled.
    View second_row = view.findViewById(R.id.second_row);
    if (second_row.getVisibility() == View.GONE)
      second_row.setVisibility(View.VISIBLE);
    else
      second_row.setVisibility(View.GONE);
  }
  
  // Open team profile on long press
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    // The extra carries the team ID of the pressed row; returning true consumes the press, so
    // onItemClick does not also toggle the row.
    Intent intent = new Intent(SSWinnerTableActivity.this, TeamProfileActivity.class);
    intent.putExtra("at.pervasive.rallyeweiz.TEAM_NUMBER", 
        ((ResultItem)parent.getItemAtPosition(position)).tid);
    startActivity(intent);
    return true;
  }

  /**
   * Holds only results whose team is present in teams; the six colors are read once here rather
   * than for every row.
   */
  private final class ResultsAdapter extends ArrayAdapter<ResultItem> {

    private int col_bg;
    private int col_bg_alt;
    private int col_fg;
    private int col_fan_bg;
    private int col_fan_bg_alt;
    private int col_fan_fg;

    public ResultsAdapter(Context context) {
      // Resource id 0 is passed because getView inflates the row layout itself.
      super(context, 0);
      Resources res = getResources();
      col_bg = res.getColor(R.color.table_bg);
      col_bg_alt = res.getColor(R.color.table_bg_alt);
      col_fg = res.getColor(R.color.table_fg);
      col_fan_bg = res.getColor(R.color.fan_table_bg);
      col_fan_bg_alt = res.getColor(R.color.fan_table_bg_alt);
      col_fan_fg = res.getColor(R.color.fan_table_fg);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
      View row;
      // Reuses convertView when given; every view below is set on each call so values from a
      // previously shown row are overwritten.
      if (convertView == null) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        row = inflater.inflate(R.layout.result_item, parent, false);
      }
      else {
        row = convertView;
      }

      ResultItem result = super.getItem(position);
      AQuery aq = new AQuery(row);
      Team team = SSWinnerTableActivity.this.teams.get(result.tid);

      // driver/copilot name and starting number
      boolean is_fan_team = fan_teams.isFanOf(result.tid);
      int fg_col = is_fan_team ? col_fan_fg : col_fg;
      aq.id(R.id.name_d).text(team.getDriver().last_name).textColor(fg_col);
      aq.id(R.id.name_c).text(team.getCopilot().last_name).textColor(fg_col);
      aq.id(R.id.start).text(Integer.toString(team.getStartingNumber())).textColor(fg_col);
      aq.id(R.id.second_row).visibility(View.GONE);
      
      // special stage number
      aq.id(R.id.team_row).text(Integer.toString(result.ss)).textColor(fg_col);

      aq.id(R.id.est_speed).visibility(View.GONE);

      //note: pen value is long (milliseconds)
      aq.id(R.id.diff).text(ResultTableActivity.getTimeString(result.pen)).textColor(fg_col);
      //note: time value is long (milliseconds)
      aq.id(R.id.time).text(ResultTableActivity.getTimeString(result.time)).textColor(fg_col);
      aq.id(R.id.s_time).visibility(View.GONE);
      //note: calculate speed in km/h from track length and time in milliseconds
      //note: TRACK LENGTH is here in km!!!
      int calcspeed = Math.round((float)stages.getTrackLength(result.ss-1)/(result.time/1000.f/60/60));
      aq.id(R.id.s_rank).text(String.format(Locale.GERMAN, "%d km/h", calcspeed)).textColor(fg_col);

      // set background color depending on position and fan status
      if (position % 2 == 0) { // normal background color
        if (is_fan_team) {
          row.setBackgroundColor(col_fan_bg);
        }
        else {
          row.setBackgroundColor(col_bg);
        }
      }
      else { // alternate background color
        if (is_fan_team) {
          row.setBackgroundColor(col_fan_bg_alt);
        }
        else {
          row.setBackgroundColor(col_bg_alt);
        }
      }

      return row;
    }
  }
}
