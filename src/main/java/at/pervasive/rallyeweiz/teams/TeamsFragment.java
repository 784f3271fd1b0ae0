/*
 * Fetches the rally's team list through FileCache, parses it with Teams.parseTeams and shows it in
 * a ListView with followed teams moved to the top. onCreateView wires up the filter button and row
 * clicks, then requests the data. The listener hides the progress wheel and builds the list, and
 * onResume rebuilds it once data exists, so the current followed state is shown. The filter button
 * is a toggle: the first press locks the text field and filters by driver or copilot name, and the
 * second press clears the filter. Tapping a row opens TeamProfileActivity for that team.
 */
package at.pervasive.rallyeweiz.teams;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import at.pervasive.rallyeweiz.R;
import at.pervasive.rallyeweiz.messaging.ViewPagerFragment;
import at.pervasive.rallyeweiz.networking.FileCache;
import at.pervasive.rallyeweiz.networking.FileCache.CacheType;
import at.pervasive.rallyeweiz.networking.FileCache.DataReceivedListener;
import at.pervasive.rallyeweiz.teams.Teams.Team;

import com.androidquery.AQuery;

import java.util.List;
import java.util.Locale;

/**
 * Shows the list of available teams, sorted by a helper function and allowing
 * filtering.
 *
 */
public class TeamsFragment extends ViewPagerFragment {
	private Resources res;
	/**
	 * Active filter text, or null when no filter is set; onResume reapplies it.
	 */
	private String filter_value;
	private boolean is_filtering;

	private EditText filter_text;
	private Button filter_btn;
	private ListView teams_list;

	/**
	 * Parsed teams sorted by start number; null until the first successful data callback.
	 */
	private List<Team> teams;

	private Teams fan_teams;

	private Typeface tf;

	private FileCache cache;
	private Bitmap preset;

	/**
	 * Event listener which is called when the cache data has been loaded either
	 * from the cache or the network. This updates the team list based on the
	 * parsed result.
	 */
	private final DataReceivedListener data_listener = new DataReceivedListener() {
		@Override
		public void onDataReceived(String result) {
			final View pb = getActivity().findViewById(R.id.progressWheel);
			pb.setVisibility(View.GONE);

			// A null result means loading failed, so only a toast is shown and any list already
			// built stays.
			if (result == null) {
				Toast.makeText(getActivity(), R.string.team_network_err,
						Toast.LENGTH_LONG).show();
			} else {
				// The list is rebuilt without a filter, whatever the filter button currently
				// shows.
				teams = Teams.parseTeams(result);
				setUpTeamList(null);
			}
		}

		@Override
		public String onUpdateReceived(String old_data, String new_data) {
			return null;
		}
	};

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.res = getResources();
		this.tf = Typeface.createFromAsset(getActivity().getAssets(), "rally-regular.ttf");
        this.preset = BitmapFactory.decodeResource(res, R.drawable.rally_weiz_icon);

		// initialize
		fan_teams = Teams.getInstance(getActivity().getApplicationContext());
		is_filtering = false;

		final View view = inflater.inflate(R.layout.fragment_teams_list, container, false);

		// identify elements and map to variables
		filter_text = (EditText) view.findViewById(R.id.txtFilterValue);
		teams_list = (ListView) view.findViewById(R.id.listTeams);
		filter_btn = (Button) view.findViewById(R.id.btnFilter);
		view.findViewById(R.id.txtEmpty).setVisibility(View.GONE);

		// set up button to filter list contents
		filter_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pressing while filtering resets the filter; otherwise the current text becomes
				// the filter and the field is disabled until reset.
				if (is_filtering) {
					filter_value = null;
					filter_text.setEnabled(true);
					filter_btn.setText(R.string.filter);
				} else {
					filter_value = filter_text.getText().toString();
					filter_text.setEnabled(false);
					filter_btn.setText(R.string.reset);
				}

				setUpTeamList(filter_value);

				// Flipped only after the list is rebuilt, so the branch above always reads the
				// pre-click state.
				is_filtering = !is_filtering ? true : false;
			}
		});

		teams_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> av, View v, int pos,
					long id) {
				final Team team = (Team) av.getItemAtPosition(pos);
				final Intent intent = new Intent(getActivity(), TeamProfileActivity.class);
				// The extra carries the team ID from Teams.Team, not the start number shown in the
				// list.
				intent.putExtra("at.pervasive.rallyeweiz.TEAM_NUMBER", team.getTeamID());
				startActivity(intent);
			}
		});

		cache = FileCache.getInstance(getActivity().getApplicationContext());
		// The result or a failure is delivered to data_listener, which updates the list.
		cache.getData(res.getString(R.string.teams_url),
				res.getString(R.string.cache_teams),
				res.getInteger(R.integer.cache_teams_count_period),
				data_listener, CacheType.CACHE);

		return view;
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Unregisters the listener so a late result does not reach onDataReceived, which needs
		// getActivity(), after the view is gone.
		cache.cancel(data_listener);
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Data may not have arrived yet, and setUpTeamList iterates teams.
		if (teams != null) {
			setUpTeamList(filter_value);
		}
	}

	@SuppressLint("DefaultLocale")
	private void setUpTeamList(String filter) {
		if (getActivity() != null) {
			final TeamsFragment.TeamAdapter adapter = new TeamsFragment.TeamAdapter(
					getActivity());
			// Next insert position for followed teams, which keeps them at the top in start-number
			// order. Example: start numbers 1 to 4 with teams 2 and 4 followed gives 2, 4, 1, 3.
			int favourit_idx = 0;

			if (filter == null) {
				for (Team ti : teams) {
					if (fan_teams.isFanOf(ti.getTeamID())) {
						adapter.insert(ti, favourit_idx++);
					} else {
						adapter.add(ti);
					}
				}
			} else {
				// Case-insensitive substring match against "last first" names. Example: filter
				// "Mül" becomes "mül" and matches driver "Müller Hans".
				filter = filter.toLowerCase(Locale.GERMAN);
				for (Team ti : teams) {
					if (ti.getDriver().whole_name.toLowerCase(Locale.GERMAN)
							.contains(filter)
							|| ti.getCopilot().whole_name.toLowerCase(Locale.GERMAN)
									.contains(filter)) {
						if (fan_teams.isFanOf(ti.getTeamID())) {
							adapter.insert(ti, favourit_idx++);
						} else {
							adapter.add(ti);
						}
					}
				}
			}

			teams_list.setAdapter(adapter);
		}
	}

	/**
	 * Implements an ArrayAdapter for Teams.Team data (@link Teams.Team)
	 *
	 */
	private final class TeamAdapter extends ArrayAdapter<Team> {
		/**
		 * Start-number background colours: green for followed teams, orange for the rest.
		 */
		private int green = res.getColor(R.color.green);
		private int orange = res.getColor(R.color.orange);

		public TeamAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public final View getView(final int position, View convertView, ViewGroup parent) {
			final View v;

			// A recycled row view is reused, and all of its fields are overwritten below.
			if (convertView == null) {
				v = LayoutInflater.from(getContext()).inflate(
						R.layout.item_teams_list, parent, false);
			} else {
				v = convertView;
			}

			final Team item = super.getItem(position);
			final AQuery query = new AQuery(v);
			query.id(R.id.driver_name).text(item.getDriver().whole_name);
			query.id(R.id.copilot_name).text(item.getCopilot().whole_name);
			query.id(R.id.car).text(item.getCar());
			final View txt = query.id(R.id.starting_number)
					.text(Integer.toString(item.getStartingNumber()))
					.typeface(tf).getView();

			if (fan_teams.isFanOf(item.getTeamID())) {
				txt.setBackgroundColor(green);
			} else {
				txt.setBackgroundColor(orange);
			}

			final String url = Teams.getImageUrl(item.getDriver().id, res);
			// While AQuery advises delaying (for example during fast scrolling), only the preset
			// icon is shown instead of fetching the driver image.
			if (query.shouldDelay(position, v, parent, url)) {
				query.id(R.id.driver_image).image(preset);
			} else {
				// Loads the driver photo from the URL built from the driver ID, with the app icon
				// as fallback and preset as placeholder.
				query.id(R.id.driver_image).image(url, false, true, 0, R.drawable.rally_weiz_icon, preset, -1, Float.MAX_VALUE);
			}

			return v;
		}
	}
}
