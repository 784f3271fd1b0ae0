/*
 * Displays one team's profile. onCreate reads the team number from the launching intent, sets the
 * fan button from the shared Teams instance, embeds a TeamResultsFragment for that number and asks
 * the FileCache for the team details. The details arrive in data_listener, which parses them into
 * team and fills the driver, co-driver, car and picture views. On empty or unparsable data it
 * shows a toast and closes the activity instead. The profile and fan click handlers do nothing
 * until team is set, and onDestroy cancels the pending request.
 */
package at.pervasive.rallyeweiz.teams;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import at.pervasive.rallyeweiz.R;
import at.pervasive.rallyeweiz.Utils;
import at.pervasive.rallyeweiz.networking.FileCache;
import at.pervasive.rallyeweiz.utils.Settings;

import com.androidquery.AQuery;

/**
 * Shows details for a given team.
 */
public class TeamProfileActivity extends FragmentActivity
{
	private Teams fan_teams;
	/**
	 * Null until the details are parsed; every click handler checks it first.
	 */
	private Teams.Team team;
	private Resources res;
	/**
	 * Placeholder bitmap decoded once in onCreate, before the request starts, and passed to the
	 * picture load as its preset image.
	 */
	private Bitmap preset;
	/**
	 * Mirrors whether this team is in fan_teams, so checkboxClicked knows which way to toggle.
	 */
	private boolean is_fan;
	private ImageButton fan_checkbox;
	private TeamResultsFragment ufrag;
	private FileCache cache;
	
	/**
	 * Passed to getData with CacheType.CACHE; all of its work happens in onDataReceived.
	 */
	FileCache.DataReceivedListener data_listener = new FileCache.DataReceivedListener() {
		private void fail() {
			Toast.makeText(getApplicationContext(), R.string.team_profile_failed, Toast.LENGTH_LONG).show();
			// Closing the activity means a failed load never leaves a half-empty profile on
			// screen.
			TeamProfileActivity.this.finish();
		}
		
		@Override
		public final String onUpdateReceived(String old_data, String new_data) {
			// Returns null without using either argument.
			return null;
		}
		
		@Override
		public final void onDataReceived(String data) {
			if (data == null || data.length() == 0) {
				fail();
				return;
			}
			
			// Assigning the field is what enables the click handlers; if parsing fails, team stays
			// null.
			team = Teams.parseTeam(data);
			if (team == null) {
				fail();
			}
			else {
				AQuery aq = new AQuery(TeamProfileActivity.this);
				
				// remove loading spinner
				aq.id(R.id.team_profile_driver_details).visibility(View.GONE);
				
				aq.id(R.id.team_profile_driver).text(team.getDriver().last_name);
				// The country's flag is drawn to the right of the surname.
				Utils.CountryInfo ci = Utils.getCountryInfo(res, getPackageName(), team.getDriver().nationality);
				aq.id(R.id.team_profile_driver).getTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, ci.flag, null);
				aq.id(R.id.team_profile_codriver).text(team.getCopilot().last_name);
				Utils.CountryInfo ci2 = Utils.getCountryInfo(res, getPackageName(), team.getCopilot().nationality);
				aq.id(R.id.team_profile_codriver).getTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, ci2.flag, null);
				aq.id(R.id.team_profile_car).text(team.getCar());
				// The picture URL is built from the driver's id, with ic_unknown_driver as the
				// fallback image.
				aq.id(R.id.team_profile_picture).image(Teams.getImageUrl(team.getDriver().id, res), false, false, 0, R.drawable.ic_unknown_driver, preset, -1, Float.MAX_VALUE);
				
				// Help is offered only after a successful load, keyed by the string
				// "TeamProfileActivity".
				Settings.getInstance(getApplicationContext()).showHelpIfNecessary(
						"TeamProfileActivity", R.string.help_team_profile, getSupportFragmentManager(), null);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_team_profile);
		res = getResources();
		preset = BitmapFactory.decodeResource(res, R.drawable.ic_unknown_driver);
		
		fan_teams = Teams.getInstance(getApplicationContext());
		fan_checkbox = (ImageButton) findViewById(R.id.team_profile_believer);
		// Falls back to team 1 when the intent carries no team number.
		int team_id = getIntent().getIntExtra("at.pervasive.rallyeweiz.TEAM_NUMBER", 1);
		
		// Only the checked state changes the image; otherwise the button keeps the image from the
		// layout.
		if (fan_teams.isFanOf(team_id)) {
			fan_checkbox.setImageResource(R.drawable.ic_believer_checked);
			is_fan = true;
		} else {
			is_fan = false;
		}
		
		// add stage results fragment
		ufrag = new TeamResultsFragment();
		// Must run before the commit: the fragment's onResume skips its request while team_id is
		// still -1.
		ufrag.setParameters(team_id);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.team_profile_schedule_frag, ufrag);
		ft.commit();
		
		cache = FileCache.getInstance(getApplicationContext());
		// The request parameter is JSON built from the number; for example, team 7 gives
		// {"team_id":7}.
		cache.getData(res.getString(R.string.team_profile_details), String.format("{\"team_id\":%d}", team_id),
				res.getInteger(R.integer.team_profile_validity), data_listener, FileCache.CacheType.CACHE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the listener so it cannot toast, finish or touch views after the activity is
		// destroyed.
		cache.cancel(data_listener);
	}
	
	public void openDriverProfile (View v)
	{
		// Opens the profile only when the parsed driver has non-empty JSON to pass on.
		if (team != null && team.getDriver().json.length() > 0) {
			Intent i = new Intent(this, DriverProfileActivity.class);
			i.putExtra("at.pervasive.rallyeweiz.teams.EXTRA_DRIVER_JSON", team.getDriver().json);
			startActivity(i);
		}
	}
	
	public void openCodriverProfile (View v)
	{
		if (team != null && team.getCopilot().json.length() > 0) {
			Intent i = new Intent(this, DriverProfileActivity.class);
			i.putExtra("at.pervasive.rallyeweiz.teams.EXTRA_DRIVER_JSON", team.getCopilot().json);
			startActivity(i);
		}
	}
	
	public void checkboxClicked (View v)
	{
		if (team != null)
		{
			if (is_fan) {
				is_fan = false;
				fan_teams.removeTeam(team.getTeamID());
				fan_teams.submitProfileMessage();
				fan_checkbox.setImageResource(R.drawable.ic_believer_unchecked);
			} else {
				is_fan = true;
				// Adding takes the whole team object, while removing uses only its id; each change
				// is followed by submitProfileMessage.
				fan_teams.addTeam(team);
				fan_teams.submitProfileMessage();
				fan_checkbox.setImageResource(R.drawable.ic_believer_checked);
			}
		}
	}
}
