package at.pervasive.rallyeweiz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.pervasive.rallyeweiz.networking.FileCache;
import at.pervasive.rallyeweiz.teams.TeamProfileActivity;
import at.pervasive.rallyeweiz.teams.Teams;
import at.pervasive.rallyeweiz.utils.Settings;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows the results of a special stage (SS). The stage number is passed in the intent. If the final results are to be
 * shown, only the total results are displayed, otherwise the user can switch between SS and total results.
 */
public class ResultTableActivity extends FragmentActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private ListView table;
	private Spinner filter;
	private Teams fan_teams;
	private Map<Integer,Teams.Team> teams;
	private Map<Integer,ResultItem> results;
	private long best_time;
	private LinearLayout header;
	private Button left_btn, right_btn;
	private FileCache cache;
	private Resources res;
	private float ss_length;
	private float ss_lengths_until_now;
	private boolean final_results;
	private Mode mode;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_result_table );
		res = getResources();
		fan_teams = Teams.getInstance( getApplicationContext() );

		Intent intent = getIntent();
		int ss_number = intent.getIntExtra( "at.pervasive.rallyeweiz.EXTRA_SS_NUMBER", 1 );
		final_results = intent.getBooleanExtra( "at.pervasive.rallyeweiz.EXTRA_SHOW_FINAL", false );

		// length of this stage and summed length of all stages up to this one
		SpecialStages stages = SpecialStages.getInstance( getApplicationContext(), res.getString( R.string.stage_data_reference_value ) );
		// Stage numbers are 1-based in the intent and 0-based in SpecialStages; the default of 1
		// reads index 0.
		ss_length = (float)stages.getTrackLength( ss_number-1 );
		int last_ss = ss_number-1;
		// Clamps the summing loop to existing stages, so a stage number past the last one sums
		// every stage. Example: ss_number 3 sums indices 0, 1 and 2.
		if ( last_ss >= stages.stage_count )
			last_ss = stages.stage_count-1;
		double total_length = 0;
		for ( int i=0; i<=last_ss; i++ )
			total_length += SpecialStages.me.getTrackLength( i );
		ss_lengths_until_now = (float)total_length;

		LinearLayout main_ll = (LinearLayout)findViewById( R.id.results_main_ll );
		table = (ListView)findViewById( R.id.result_table );
		filter = (Spinner)findViewById( R.id.select_class_filter );
		left_btn = (Button)findViewById( R.id.left_btn );
		right_btn = (Button)findViewById( R.id.right_btn );

		// Mode must be set on both branches before setHeader() at the end of onCreate, because the
		// header text depends on it.
		if ( final_results ) {
			left_btn.setVisibility( View.GONE );
			right_btn.setVisibility( View.GONE );
			mode = Mode.TOTAL;
			TextView title = (TextView)findViewById( R.id.results_title );
			String title_str = intent.getStringExtra( "at.pervasive.rallyeweiz.EXTRA_RESULT_TITLE" );
			if ( title_str != null )
				title.setText( title_str );
		}
		else {
			// the final result disclaimer is only shown for final results
			findViewById( R.id.final_result_disclaimer ).setVisibility( View.GONE );
			String ss_text = res.getString( R.string.show_ss_results );
			left_btn.setText( String.format( Locale.GERMAN, "%s %d", ss_text, ss_number ) );
			right_btn.setText( String.format( Locale.GERMAN, "%s %s %d", res.getString( R.string.show_total_results ), ss_text, ss_number ) );
			left_btn.setOnClickListener( new View.OnClickListener() {
				public final void onClick( View v ) {
					// Clicking the already selected button does nothing, so the table is not
					// rebuilt.
					if ( !v.isSelected() )
						selectLeft( true );
				}
			} );
			right_btn.setOnClickListener( new View.OnClickListener() {
				public final void onClick( View v ) {
					if ( !v.isSelected() )
						selectLeft( false );
				}
			} );
			// Results and teams are still null here, so this only sets mode and button looks.
			selectLeft( true );
		}
		table.setOnItemClickListener( this );
		table.setOnItemLongClickListener( this );

		// inject the header into the parent layout, remove the second row layout (not needed in header)
		header = (LinearLayout)LayoutInflater.from( this ).inflate( R.layout.result_item_layout, main_ll, false );
		// The header reuses the row layout as a single line; onItemClick only toggles second_row
		// on list rows.
		header.removeView( header.findViewById( R.id.second_row ) );
		// Index 3 places the header as the fourth child of results_main_ll, so it depends on the
		// order of views in that layout.
		main_ll.addView( header, 3 );
		header.setBackgroundColor( res.getColor( R.color.results_table_header_bg ) );
		setHeader();
		cache = FileCache.getInstance( getApplicationContext() );

		// get the results of this SS (with updates) and the team data
		String url = String.format( Locale.GERMAN, res.getString( R.string.result_url_format ), ss_number );
		// Both requests share data_listener. Results come through onUpdateReceived and teams
		// through onDataReceived, in either order; fillTable() draws nothing until both maps are
		// set.
		cache.getData( url, "", res.getInteger( R.integer.reload_results_general_interval ), data_listener, FileCache.CacheType.RECEIVE_UPDATES );
		cache.getData( res.getString( R.string.reference_url ), res.getString( R.string.reference_json_file ), res.getInteger( R.integer.reload_reference_interval ), data_listener, FileCache.CacheType.CACHE );
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rows read fan status in getView, so redrawing on resume picks up fan changes made while
		// the activity was hidden.
		if ( results != null && teams != null ) {
			ResultsAdapter adapter = (ResultsAdapter)table.getAdapter();
			if ( adapter != null )
				adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops callbacks from reaching this activity after it is destroyed.
		cache.cancel( data_listener );
	}

	/**
	* Updates the visual look of the selection buttons.
	* @param yep If true, the left_btn (SS times) should be selected, if false, the right_btn (total results) is selected.
	*/
	private void selectLeft( boolean yep ) {
		// change color for button texts
		Resources res = getResources();
		final int sel_col = res.getColor( R.color.result_browser_sel_col );
		final int unsel_col = res.getColor( R.color.result_browser_unsel_col );
		if ( yep ) {
			left_btn.setSelected( true );
			right_btn.setSelected( false );
			left_btn.setTextColor( sel_col );
			right_btn.setTextColor( unsel_col );
			mode = Mode.SS;
		}
		else {
			right_btn.setSelected( true );
			left_btn.setSelected( false );
			right_btn.setTextColor( sel_col );
			left_btn.setTextColor( unsel_col );
			mode = Mode.TOTAL;
		}

		// Before both data sets arrive, only the button state and mode change.
		if ( results != null && teams != null ) {
			setHeader();
			fillTable(); // switch to Mode=SS or Mode=TOTAL
		}
	}

	/**
	* Used to set/reset the header for the results table to match mode SS or total results.
	*/
	private void setHeader() {
		int header_text_color = res.getColor( R.color.results_table_header_text );
		AQuery aq = new AQuery( header );
		aq.id( R.id.rank_text ).text( res.getString( R.string.rank_str ) ).textColor( header_text_color );
		aq.id( R.id.driver_name ).text( res.getString( R.string.driver_name ) ).textColor( header_text_color );
		aq.id( R.id.copilot_name ).text( res.getString( R.string.copilot_name ) ).textColor( header_text_color );
		aq.id( R.id.player_times ).text( res.getString( R.string.time_loss_header ) ).textColor( header_text_color );
		if ( mode == Mode.SS )
			aq.id( R.id.summed_time ).text( res.getString( R.string.time_gap_header ) ).textColor( header_text_color );
		else
			aq.id( R.id.summed_time ).text( res.getString( R.string.speed_header ) ).textColor( header_text_color );
	}

	private final void fillTable() {
		if ( results == null || teams == null )
			return;

		View loading_indicator = findViewById( R.id.finishing_animation );
		if ( loading_indicator != null && loading_indicator.getVisibility() != View.GONE )
			loading_indicator.setVisibility( View.GONE );

		if ( results.isEmpty() ) {
			Toast.makeText( this, R.string.empty_results_error, Toast.LENGTH_SHORT ).show();
			return;
		}
		// remove results that did not yet occur or that were cancelled (start <= 0, cancelled ones have start == -2)
		boolean has_cancelled_vals = false;
		boolean has_nonerror_vals = false;
		List<Integer> toremove = new ArrayList<Integer>();
		for ( Map.Entry<Integer,ResultItem> e : results.entrySet() ) {
			ResultItem ri = e.getValue();
			if ( ri.start == -2 )
				has_cancelled_vals = true;
			if ( ri.start > 0 )
				has_nonerror_vals = true;
			else
				toremove.add( e.getKey() );
		}
		// if there are only cancelled results, tell the user about it
		if ( has_cancelled_vals && !has_nonerror_vals ) {
			Toast.makeText( this, R.string.cancelled_results_export, Toast.LENGTH_SHORT ).show();
			return;
		}
		// This removes from the shared results map itself, not a copy.
		for ( int tk : toremove )
			results.remove( tk );
		// Reached when every entry had start <= 0 but none was cancelled.
		if ( results.isEmpty() ) {
			Toast.makeText( this, R.string.empty_results_error, Toast.LENGTH_SHORT ).show();
			return;
		}

		TreeSet<Float> classes = new TreeSet<Float>();
		// Keyed by rank, so rows come out in ascending rank order. Two items with the same rank
		// collapse into one entry.
		TreeMap<Integer,ResultItem> sortedresults = new TreeMap<Integer,ResultItem>();
		for ( Map.Entry<Integer,ResultItem> entry : results.entrySet() ) {
			ResultItem ri = entry.getValue();
			if ( mode == Mode.SS )
				sortedresults.put( ri.pos, ri );
			else
				sortedresults.put( ri.totpos, ri );
			Teams.Team tmp = teams.get( ri.tid );
			if ( tmp != null )
				classes.add( tmp.getClassNumber() );
		}
		String filter_class_text = res.getString( R.string.filter_showing_class );
		// fill the filter only once
		if ( filter.getAdapter() == null ) {
			Float[] class_array = new Float[ classes.size() ];
			classes.toArray( class_array );
			String[] filter_texts = new String[ class_array.length ];
			for ( int i=0; i<class_array.length; i++ ) {
				Float class_f = class_array[ i ];
				// A class within 0.001 of a whole number shows as an integer (3.0 gives "3").
				// Other classes use Locale.US (2.5 gives "2.5") so that the Float.parseFloat below
				// can read a decimal point.
				if ( Math.abs( class_f - class_f.intValue() ) < 0.001 )
					filter_texts[ i ] = String.format( Locale.GERMAN, "%s: %s %d", res.getString( R.string.filter_all_classes ), filter_class_text, class_f.intValue() );
				else
					filter_texts[ i ] = String.format( Locale.GERMAN, "%s: %s", res.getString( R.string.filter_all_classes ), filter_class_text ) + String.format( Locale.US, " %.1f", class_f );
			}
			ArrayAdapter<String> sadapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item );
			// Position 0 is the "no class" entry, which is why a filter applies only for positions
			// > 0.
			sadapter.add( String.format( Locale.GERMAN, "%s: %s", res.getString( R.string.filter_all_classes ), res.getString( R.string.filter_no_class_selected ) ) );
			for( String s : filter_texts )
				sadapter.add( s );
			sadapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
			filter.setAdapter( sadapter );
			// Every spinner selection rebuilds the table.
			filter.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
				public final void onItemSelected( AdapterView<?> av, View v, int pos, long id ) {
					fillTable();
				}
				public final void onNothingSelected( AdapterView<?> av ) {}
			} );
			// show the help for this screen if necessary
			Settings.getInstance( getApplicationContext() );
			// This sits inside the build-once block, so the help check runs once per activity
			// instance.
			Settings.showHelpIfNecessary( "ResultTableActivity", R.string.results_help_usage, getSupportFragmentManager(), null );
		}
		// -1 means no class filter.
		float cl = -1;
		if ( filter.getSelectedItemPosition() > 0 ) {
			String text = (String)filter.getSelectedItem();
			if ( text.contains( filter_class_text ) ) {
				// The class number is the last space-separated token of the spinner text, so the
				// filter text formats must end with " <number>".
				String[] parts = text.split( " " );
				cl = Float.parseFloat( parts[ parts.length-1 ] );
			}
		}

		// take the time of the first place as best_time
		ResultItem tmp = sortedresults.get( sortedresults.firstKey() );
		if ( mode == Mode.SS )
			best_time = tmp.time;
		else
			best_time = tmp.tot + tmp.totpen;

		// create adapter with the results matching the class filter and set it to the list
		ResultsAdapter adapter = new ResultsAdapter( this );
		for ( ResultItem ri : sortedresults.values() )
			// check once again: is team available in the teams map and does class filter fit?
			if ( teams.get( ri.tid ) != null )
				if ( cl < 0 || Math.abs( teams.get( ri.tid ).getClassNumber()-cl ) <= 0.001 )
					adapter.add( ri );
		table.setAdapter( adapter );
	}

	/**
	 * Returns a formatted string for the time in milliseconds specified as parameter. Times >=1h show hours, too,
	 * times >=1m show (X)X:XX.X - otherwise X.X is displayed.
	 */
	public static String getTimeString( long time ) {
		// Adding 50 ms before truncating rounds to tenths. Example: 61,949 ms becomes 61,999 ms
		// and gives "1:01.9"; 3,725,460 ms gives "1:02:05.5".
		time += 50; // round to tenths of a second before splitting up the time
		int h = (int)(time/1000/60/60);
		time -= h*60*60*1000;
		int m = (int)(time/1000/60);
		time -= m*60*1000;
		int s = (int)(time/1000);
		time -= s*1000;
		int min_dec = (int)(time/100);
		if ( h > 0 )
			return String.format( Locale.GERMAN, "%d:%02d:%02d.%d", h, m, s, min_dec );
		if ( m > 0 )
			return String.format( Locale.GERMAN, "%d:%02d.%d", m, s, min_dec );
		return String.format( Locale.GERMAN, "%d.%d", s, min_dec );
	}

	/**
	* On click, the visibility of the item's second row layout is toggled. On long click, the TeamProfileActivity of
	* the item's team is started.
	*/
	public void onItemClick( AdapterView<?> parent, View v, int pos, long id ) {
		View second_row = v.findViewById( R.id.second_row );
		if ( second_row.getVisibility() == View.GONE )
			second_row.setVisibility( View.VISIBLE );
		else
			second_row.setVisibility( View.GONE );
	}

	public boolean onItemLongClick( AdapterView<?> av, View v, int pos, long id ) {
		Intent intent = new Intent( this, TeamProfileActivity.class );
		intent.putExtra( "at.pervasive.rallyeweiz.TEAM_NUMBER", ((ResultItem)av.getItemAtPosition( pos )).tid );
		startActivity( intent );
		return true;
	}

	@SuppressLint("UseSparseArrays")
	private FileCache.DataReceivedListener data_listener = new FileCache.DataReceivedListener() {
		public final String onUpdateReceived( String old_data, String new_data ) {
			// The map is rebuilt on each update. Old data is applied first, then new data, so new
			// entries for a team id replace old ones.
			results = new HashMap<Integer,ResultItem>();
			Gson gson = new GsonBuilder().create();
			if ( old_data != null ) {
				putJSONToMap( gson, old_data, results );
			}
			if ( new_data != null && new_data.length() > 0 ) {
				putJSONToMap( gson, new_data, results );
			}
			// fillTable() runs before serialisation. When teams are loaded, it removes start <= 0
			// entries from results, so those are not written back into the cached data.
			fillTable();
			List<ResultItem> new_file = new ArrayList<ResultItem>( results.values() );
			// The returned JSON becomes the merged data passed as old_data on the next update.
			return gson.toJson( new_file );
		}
		public final void onDataReceived( String data ) {
			if ( data != null ) {
				teams = new HashMap<Integer,Teams.Team>();
				for ( Teams.Team t : Teams.parseTeams( data ) )
					teams.put( t.getTeamID(), t );
				fillTable();
			}
			// if data comes with null, this means something was wrong and we should notify the user
			else {
				Toast.makeText( ResultTableActivity.this, R.string.loading_teams_error, Toast.LENGTH_LONG ).show();
				View loading_indicator = findViewById( R.id.finishing_animation );
				if ( loading_indicator != null && loading_indicator.getVisibility() != View.GONE )
					loading_indicator.setVisibility( View.GONE );
			}
		}

		private void putJSONToMap( Gson gson, String json, Map<Integer,ResultItem> map ) {
			try {
				JSONArray jarr = new JSONArray( json );
				for ( int i=0; i<jarr.length(); i++ ) {
					ResultItem tmp = gson.fromJson( jarr.getJSONObject( i ).toString(), ResultItem.class );
					Integer key = Integer.valueOf( tmp.tid );
					// start 0 in an update removes that team's earlier result.
					if ( tmp.start == 0 ) {
						map.remove( key );
					}
					else if ( tmp.start > 2 && tmp.time <= 0 ) {
						// ignore started items without a time
						continue;
					}
					else
						map.put( key, tmp );
				}
			}
			catch ( JSONException e ) {
			}
		}
	};

	/**
	 * A simple class used to store result list items in the list that contains all results.
	 */
	public static class ResultItem {

		/**
		 * Gson fills these by field name, and they are written back to the cache by the same
		 * names. Renaming a field breaks parsing of both the server data and cached data.
		 */
		public int tid;
		public int ss;
		public long start;
		public long time;
		public long pen;
		public long tot;
		public long totpen;
		public int pos;
		public int clpos;
		public int totpos;
		public int ltotpos;
		public int totclpos;
		public int v;

		public ResultItem( int ss ) {
			tid = 0;
			this.ss = ss;
			start = 0;
			time = 0;
			pen = 0;
			tot = 0;
			totpen = 0;
			pos = 0;
			clpos = 0;
			totpos = 0;
			ltotpos = 0;
			totclpos = 0;
			v = 0;
		}

		/**
		 * Copies every field; a new field has to be added here too.
		 */
		public final void copyFrom( ResultItem other ) {
			tid = other.tid;
			ss = other.ss;
			start = other.start;
			time = other.time;
			pen = other.pen;
			tot = other.tot;
			totpen = other.totpen;
			pos = other.pos;
			clpos = other.clpos;
			totpos = other.totpos;
			ltotpos = other.ltotpos;
			totclpos = other.totclpos;
			v = other.v;
		}
	}

	private final class ResultsAdapter extends ArrayAdapter<ResultItem>
	{
		private int col_bg, col_bg_alt, col_fg, col_fan_bg, col_fan_bg_alt, col_fan_fg;
		private float normal_font_size, small_font_size;

		public ResultsAdapter( Context context ) {
			super( context, 0 );

			// get necessary colors and sizes from Resources
			col_bg = res.getColor( R.color.item_background );
			col_bg_alt = res.getColor( R.color.item_background_alt );
			col_fg = res.getColor( R.color.item_foreground );
			col_fan_bg = res.getColor( R.color.fan_item_background );
			col_fan_bg_alt = res.getColor( R.color.fan_item_background_alt );
			col_fan_fg = res.getColor( R.color.fan_item_foreground );
			normal_font_size = res.getDimension( R.dimen.header_text_size );
			small_font_size = res.getDimension( R.dimen.small_item_text_size );
		}

		public final View getView( int position, View convertView, ViewGroup parent ) {
			// Check if an existing view is being reused, otherwise inflate the view
			View v = convertView;
			if ( v == null )
				v = LayoutInflater.from( getContext() ).inflate( R.layout.result_item_layout, parent, false );

			// Get the result item located at this position in the list
			ResultItem item = super.getItem( position );

			// create AQuery for this list item, get teams information
			AQuery query = new AQuery( v );
			Teams.Team team = teams.get( item.tid );
			boolean teamIsAFan = fan_teams.isFanOf( item.tid );

			// Populate the row with the team's data
			int cur_fg = col_fg;
			if ( teamIsAFan )
				cur_fg = col_fan_fg;
			query.id( R.id.driver_name ).text( team.getDriver().last_name ).textColor( cur_fg );
			query.id( R.id.copilot_name ).text( team.getCopilot().last_name ).textColor( cur_fg );
			query.id( R.id.start_no_text ).text( Integer.toString( team.getStartingNumber() ) ).textColor( cur_fg );
			// Rows are recycled, so the expanded second row is collapsed again for each bind.
			query.id( R.id.second_row ).visibility( View.GONE );

			long time, time_to_prev = 0;
			int speed;
			TextView rank_text = (TextView)query.id( R.id.rank_text ).textColor( cur_fg ).getView();
			if ( mode == Mode.SS ) {
				time = item.time;
				// The gap is to the previous row of the filtered list. With a class filter it is
				// the gap to the previous team in that class, while best_time stays the overall
				// leader's.
				if ( position > 0 ) {
					ResultItem prev_item = super.getItem( position-1 );
					time_to_prev = item.time - prev_item.time;
				}
				// Length divided by time in hours. Example: 12.5 over 450,000 ms (0.125 h) gives
				// 100 km/h.
				speed = Math.round( ss_length/(item.time/1000.0f/60.0f/60.0f) );
				rank_text.setText( Integer.toString( item.pos ) );
				// Clearing is needed because a recycled view may still show an arrow from TOTAL
				// mode.
				rank_text.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 ); // no ranking arrows for SS results

				query.id( R.id.budget_rank ).text( Integer.toString( item.clpos )).textColor( cur_fg );
				query.id( R.id.time_loss_text ).text( ResultTableActivity.getTimeString( item.pen ) ).textColor( cur_fg );
			}
			else {
				time = item.tot+item.totpen;
				if ( position > 0 ) {
					ResultItem prev_item = super.getItem( position-1 );
					time_to_prev = time - (prev_item.tot + prev_item.totpen);
				}
				// Speed uses tot without totpen, while the shown time includes penalties.
				speed = Math.round( ss_lengths_until_now/(item.tot/1000.0f/60.0f/60.0f) );
				rank_text.setText( Integer.toString( item.totpos ) );
				query.id( R.id.budget_rank ).text( Integer.toString( item.totclpos )).textColor( cur_fg );
				query.id( R.id.time_loss_text ).text( ResultTableActivity.getTimeString( item.totpen ) ).textColor( cur_fg );
				if ( final_results )
					rank_text.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 ); // no difference arrows for final result
				else if ( item.totpos < item.ltotpos )
					rank_text.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_ranking_up, 0 );
				else if ( item.totpos == item.ltotpos )
					rank_text.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_ranking_neutral, 0 );
				else
					rank_text.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_ranking_down, 0 );
			}
			String min_ss_diff = getTimeString( time-best_time );
			String min_time_loss = getTimeString( time_to_prev );
			query.id( R.id.summed_time ).text( getTimeString( time ) ).textColor( cur_fg );
			TextView times_text = query.id( R.id.player_times ).text( String.format( Locale.GERMAN, "+%s\n+%s", min_ss_diff, min_time_loss ) ).textColor( cur_fg ).getTextView();
			// Times under an hour are at most 7 characters ("59:59.9"), so longer than 8 means
			// hours are shown. Both branches set the size because recycled views keep the old one.
			if ( min_ss_diff.length() > 8 || min_time_loss.length() > 8 ) // if we go over 1h, we need smaller text to keep the layout nicely readable
				times_text.setTextSize( TypedValue.COMPLEX_UNIT_PX, small_font_size );
			else
				times_text.setTextSize( TypedValue.COMPLEX_UNIT_PX, normal_font_size );
			query.id( R.id.time_behind_leading ).text( String.format( Locale.GERMAN, "%d km/h", speed ) ).textColor( cur_fg );

			// alternate between 2 background colors, fan teams get their own colors
			if ( position % 2 == 0 ) {
				if ( teamIsAFan )
					v.setBackgroundColor( col_fan_bg );
				else
					v.setBackgroundColor( col_bg );
			}
			else if ( teamIsAFan )
				v.setBackgroundColor( col_fan_bg_alt );
			else
				v.setBackgroundColor( col_bg_alt );

			// Return the completed view to render on screen
			return v;
		}
	}

	private enum Mode {
		SS, TOTAL
	}
}
