/*
 * Shows one rally starter list as a table by combining two downloads made through FileCache in
 * onCreate: the team data and the starter list, whose URL and title come from intent extras. Each
 * listener stores its parsed result in a shared field (teams or list_items), and whichever
 * listener finds both fields set builds the adapter, so the table appears no matter which response
 * arrives first. Rows take names and starting numbers from the team map and use separate colors
 * for teams the user is a fan of. A long press opens the team profile for that row's team id.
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

import at.pervasive.rallyeweiz.networking.FileCache;
import at.pervasive.rallyeweiz.teams.TeamProfileActivity;
import at.pervasive.rallyeweiz.teams.Teams;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * StarterListTableActivity implements a list of starting numbers at the rally. It also
 * provides a list header with the column titles.
 * 
 */
public class StarterListTableActivity extends FragmentActivity implements AdapterView.OnItemLongClickListener 
{
	
	/**
	 * List table is a ListView holding all information on starting teams in this PageActivity
	 */
	private ListView table;
	
	/**
	 * LinearLayout header stores the header of the ListView
	 */
	private LinearLayout header;
	
	/**
	 * cache uses the FileCache class to get data from the server / local cache, when possible
	 */
	private FileCache cache;
	
	/**
	 * teams stores all Team data as provided on the server 
	 */
	private Map<Integer,Teams.Team> teams;
	
	/**
	 * Reference to this class' Resources object for getting access to app resources
	 */
	private Resources res;
	
	/**
	 * Parsed starter list data
	 */
	private StarterList list_items;
	
	/**
	 * Teams helper used to check which teams the user is a fan of
	 */
	private Teams fan_teams;
	
	/**
	 * DataReceivedListener script for team list data retrieved from cache / server
	 */
	@SuppressLint("UseSparseArrays")
	private FileCache.DataReceivedListener teams_data_listener = new FileCache.DataReceivedListener()
	{
		@Override 
		public final void onDataReceived(String data)
		{
			if (data != null)
			{
			  // The map is keyed by team id so each row can look up its team directly; if two
			  // teams share an id, the one parsed last wins.
			  teams = new HashMap<Integer,Teams.Team>();
			  List<Teams.Team> rally_teams = Teams.parseTeams(data);
			  for (Teams.Team t : rally_teams)
			  {
			    teams.put(t.getTeamID(), t);
			  }
				
				// teams was just assigned, so this really waits for list_items: if the starter
				// list has not arrived yet, its own listener builds the table later using this
				// map.
				if(list_items != null && teams != null)
				{
				    final View message = findViewById(R.id.fetching_list_text_view7);
				    if(message.getVisibility() != View.GONE)
				    	message.setVisibility(View.GONE);
				    final StarterListAdapter adapter = new StarterListAdapter(StarterListTableActivity.this);
				    for(int i = 0; i < list_items.starter_list.size(); i++)
				    {
				      StarterListItem item = list_items.starter_list.get(i);
				      // Entries whose tid has no team are dropped here, which keeps teams.get in
				      // getView from returning null for any shown row.
				      if(teams.get(item.tid) != null)
				        adapter.add(item);
				      
				    }
				    table.setAdapter(adapter);
				    // The check uses the raw list size, not the adapter count, so a list whose
				    // entries were all dropped shows an empty table without this toast.
				    if(list_items.starter_list.size() == 0)
						  Toast.makeText(StarterListTableActivity.this, R.string.empty_list, Toast.LENGTH_LONG).show();
				}  
			}
			else
			{
				Toast.makeText(StarterListTableActivity.this, R.string.download_failed, Toast.LENGTH_LONG).show();
				StarterListTableActivity.this.findViewById(R.id.fetching_list_text_view7).setVisibility(View.GONE);
			}
		}
		
		@Override
		public final String onUpdateReceived(String current_data, String new_data)
		{
			return null;
		}
	};
	
	@SuppressLint("UseSparseArrays")
  private FileCache.DataReceivedListener starter_data_listener = new FileCache.DataReceivedListener()
  {

    @Override
    public final void onDataReceived(String data)
    {
      if (data == null)
      {
        Toast.makeText(StarterListTableActivity.this, R.string.download_failed, Toast.LENGTH_LONG).show();
        StarterListTableActivity.this.findViewById(R.id.fetching_list_text_view7).setVisibility(View.GONE);
      }
      else
      {
        final Gson gson = new GsonBuilder().create();
        // Gson fills StarterList from a JSON object whose starter_list array holds objects with
        // tid and time keys.
        list_items = gson.fromJson(data, StarterList.class);
        // If the team data is still pending, nothing is shown yet; the teams listener will build
        // the table from the list_items stored here.
        if(list_items != null && teams != null)
        {
            final View message = findViewById(R.id.fetching_list_text_view7);
            if(message.getVisibility() != View.GONE)
              message.setVisibility(View.GONE);
            
            final StarterListAdapter adapter = new StarterListAdapter(StarterListTableActivity.this);
            for(int i = 0; i < list_items.starter_list.size(); i++)
            {
              StarterListItem item = list_items.starter_list.get(i);
              if(teams.get(item.tid) != null)
                adapter.add(item);
              
            }
            table.setAdapter(adapter);
            if(list_items.starter_list.size() == 0)
              Toast.makeText(StarterListTableActivity.this, R.string.empty_list, Toast.LENGTH_LONG).show();
        }
      }
      
    }

    @Override
    public final String onUpdateReceived(String current_data, String new_data)
    {
      return null;
    }
    
  };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_starterlist);
		final Intent intent = this.getIntent();
		res = this.getResources();
		fan_teams = Teams.getInstance(this.getApplicationContext());
		
		final LinearLayout main_ll = (LinearLayout)this.findViewById(R.id.starter_list_main);
		
		table = (ListView)this.findViewById(R.id.list_table); 
		table.setOnItemLongClickListener(this);
		
		// The header is inflated from the same row layout as the list items so its five columns
		// line up with the rows; it is inserted as child index 2 of the main layout.
		this.header = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.list_item, main_ll, false);
		
		// add header object to the main layout
		main_ll.addView(header, 2);
		
		this.header.setBackgroundColor(this.res.getColor(R.color.col_bg_list_header));
		final int col_header = this.res.getColor(R.color.col_text_list_header);
    final AQuery query = new AQuery(this.header);
    query.id(R.id.list_item_column1).text(R.string.list_item_column1).textColor(col_header);
    query.id(R.id.list_item_column2).text(R.string.list_item_column2).textColor(col_header);
    query.id(R.id.list_item_column3).text(R.string.list_item_column3).textColor(col_header);
    query.id(R.id.list_item_column4).text(R.string.list_item_column4).textColor(col_header);
    query.id(R.id.list_item_column5).text(R.string.list_item_column5).textColor(col_header);
		
		((TextView)this.findViewById(R.id.starter_list_title)).setText(intent.getStringExtra("at.pervasive.rallyeweiz.EXTRA_STARTER_LIST_TITLE"));
		
		// load teams and starter list through the file cache
		cache = FileCache.getInstance(this.getApplicationContext());
		cache.getData(res.getString(R.string.teams_url), res.getString(R.string.empty_data_error_string), res.getInteger(R.integer.idle_ims_teams), teams_data_listener, FileCache.CacheType.CACHE);
		// Both requests are started together and their completion order is not fixed, which is why
		// both listeners carry the same table-building code.
		cache.getData(intent.getStringExtra("at.pervasive.rallyeweiz.EXTRA_STARTER_LIST_URL"), "", res.getInteger(R.integer.idle_ims_star_list), starter_data_listener, FileCache.CacheType.CACHE);
	}
	
	@Override
	protected void onResume()
	{
	  super.onResume();
    // notifyDataSetChanged makes getView run again and re-read isFanOf, so fan highlighting
    // changed while another page was open shows up on return.
    if(list_items != null && teams != null)
    {
      final StarterListAdapter adapter = (StarterListAdapter)this.table.getAdapter();
      if(adapter != null)
        adapter.notifyDataSetChanged();
    }
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Passing both listeners to cancel keeps a late response from reaching the views of this
		// destroyed activity.
		cache.cancel(this.teams_data_listener);
		cache.cancel(this.starter_data_listener);
	}
	
	private final class StarterListAdapter extends ArrayAdapter<StarterListItem>
	{
	  /**
	   * The colors are read once when the adapter is built; fan rows get their own text color and
	   * their own pair of alternating backgrounds.
	   */
	  private int col_bg = res.getColor(R.color.col_bg_list_odd);
	  private int col_bg_alt = res.getColor(R.color.col_bg_list_even);
	  private int col_fg = res.getColor(R.color.col_fg_list);
	  private int col_fan_bg = res.getColor(R.color.col_bg_list_fan_odd);
	  private int col_fan_bg_alt = res.getColor(R.color.col_bg_list_fan_even);
	  private int col_fan_fg = res.getColor(R.color.col_fg_list_fan);
	  
	  public StarterListAdapter(Context context)
	  {
	    super(context, 0);
	  }
	  
	  @Override
	  public final View getView(int pos, View row, ViewGroup parent)
	  {
	    View v = row;
	    // A recycled row is reused as is, which is safe only because every column text, text color
	    // and background is set again below.
	    if(row == null)
	    {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        v = inflater.inflate(R.layout.list_item, parent, false);
	    }

	    final StarterListItem item = super.getItem(pos);
	    final AQuery query = new AQuery(v);
	    Teams.Team t = teams.get(item.tid);
	    boolean is_fan = fan_teams.isFanOf(item.tid);
	    int col = col_fg;
	    if(is_fan)
	    	col = col_fan_fg;
	    query.id(R.id.list_item_column3).text(t.getDriver().last_name).textColor(col);
	    query.id(R.id.list_item_column4).text(t.getCopilot().last_name).textColor(col);
	    query.id(R.id.list_item_column2).text(Integer.toString(t.getStartingNumber())).textColor(col);
	    // Column 1 is the rank within the filtered list, not a stored value: the row at position 2
	    // shows 3.
	    query.id(R.id.list_item_column1).text(Integer.toString(pos + 1)).textColor(col);
	    query.id(R.id.list_item_column5).text(item.time).textColor(col);
	    
	    
	    // Rows alternate by position: positions 0, 2, 4 use the first background of the pair and
	    // 1, 3, 5 the second, for fan and normal rows alike.
	    if(pos%2 == 0)
	    {
	    	if(is_fan)
	    		v.setBackgroundColor(col_fan_bg);
	    	else
	    		v.setBackgroundColor(col_bg);
	    		
	    }
	    else
	    {
	    	if(is_fan)
	    		v.setBackgroundColor(col_fan_bg_alt);
	    	else
	    		v.setBackgroundColor(col_bg_alt);
	   }
	    
	    return v;
	  }
	}
	
	/**
	 * Gson target for the starter list JSON; the field names must match the JSON keys exactly.
	 */
	private class StarterList
	{
	  public List<StarterListItem> starter_list;
	}
	
	private final class StarterListItem
	{
	  public int tid;
	  public String time;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent intent = new Intent(this, TeamProfileActivity.class);
	    // The row's team id goes to TeamProfileActivity as an int extra; returning true consumes
	    // the long press so no ordinary click follows it.
	    intent.putExtra("at.pervasive.rallyeweiz.TEAM_NUMBER", ((StarterListItem)parent.getItemAtPosition(position)).tid);
	    this.startActivity(intent);
	    return true;
	}
}
