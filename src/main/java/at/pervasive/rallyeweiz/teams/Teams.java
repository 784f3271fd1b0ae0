package at.pervasive.rallyeweiz.teams;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.util.Log;

import at.pervasive.rallyeweiz.R;
import at.pervasive.rallyeweiz.messaging.MsgOutQueue;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Teams class implements a data store for everything team-related. This
 * includes all static and dynamic data which describes all the tracked teams as
 * well as those teams which a fan is following in particular. The methods in
 * this class therefore represent all interaction with the app user's profile.
 *
 */
@SuppressLint("UseSparseArrays")
public final class Teams {
	/** Static instance of this singleton */
	private static Teams me = null;

	/** The Application Context */
	private Context ctx;

	/** Resources object to query hardcoded values */
	private Resources res;

	/**
	 * Map of teams which a fan of this application installation is following.
	 * The Integer key of this map is the ID of a team and the value is a Team
	 * object containing that team's details.
	 */
	TeamMap teams;

	/**
	 * Creates a Teams singleton. This may only be called by getInstance().
	 *
	 * @param ctx
	 *            The Application Context
	 */
	private Teams(Context ctx) {
		// Restores the followed teams from shared preferences. Unreadable or invalid stored data
		// is removed and replaced by an empty map. When nothing is stored yet, an empty map is
		// written so later launches find a value.
		this.ctx = ctx;
		res = ctx.getResources();

		Gson gson = new GsonBuilder().create();
		final String shared_pref_name = res.getString(R.string.shared_pref_name);
		final String shared_pref_teams = res.getString(R.string.shared_pref_teams);
		final SharedPreferences prefs = ctx.getSharedPreferences(
				shared_pref_name, Context.MODE_PRIVATE);

		final String json = prefs.getString(shared_pref_teams, "");
		// The empty default from getString means the key is absent. No parse is attempted in that
		// case.
		if (!json.equals("")) {
			try {
				teams = gson.fromJson(json, TeamMap.class);

				// Deserialization can leave the inner map null. Throwing here sends that case
				// through the same recovery path as malformed JSON.
				if (!teams.isValid()) {
					throw new JsonSyntaxException(
							"Invalid Teams data parsed from JSON");
				}
			} catch (JsonSyntaxException e) {
				Log.e(Teams.class.getSimpleName(),
						"Clearing teams from shared preferences due to a JsonSyntaxException: "
								+ e.toString());

				// Only the stored key is removed. The empty map is not written here, so the next
				// launch takes the "nothing stored" branch and writes it then.
				Editor editor = prefs.edit();
				editor.remove(shared_pref_teams);
				editor.commit();
				teams = new TeamMap();
			}
		} else {
			teams = new TeamMap();
			storeTeams();
		}
	}

	/**
	 * Returns a static class instance which represents the teams followed by
	 * the user. If no such instance is currently available, a new instance is
	 * created.
	 *
	 * @param ctx
	 *            The Application Context
	 * @return a static instance of this class
	 */
	public static synchronized Teams getInstance(Context ctx) {
		// Synchronized so concurrent first calls create a single instance. The context from the
		// first call is kept for the lifetime of the process, which is why callers pass the
		// application context.
		if (me == null) {
			me = new Teams(ctx);
		}

		return me;
	}

	public final boolean isFanOf(int team_id) {
		// Every accessor locks the same TeamMap object. That object is only assigned in the
		// constructor, so all threads share one lock.
		synchronized (teams) {
			return teams.getTeams().containsKey(team_id);
		}
	}

	/**
	 * Returns a Map of all teams followed by this installation. The Integer key
	 * of the map represents the team ID, and the value of each key — a Team
	 * object — contains a team's details.
	 *
	 * @return a Map of all followed teams with team ID as key
	 */
	public final Map<Integer, Team> getTeams() {
		synchronized (teams) {
			// The returned map is the live internal map, not a copy. Changes made through it are
			// not persisted until storeTeams() runs.
			return teams == null ? new HashMap<Integer, Team>() : teams
					.getTeams();
		}
	}

	/**
	 * Returns the followed team with a specific team ID.
	 *
	 * @param number
	 *            A team ID
	 * @return The associated team information or null if none exists
	 */
	public final Team getTeam(int number) {
		synchronized (teams) {
			return teams.getTeams().get(number);
		}
	}

	/**
	 * Follows a team and persists the followed teams.
	 */
	public final void addTeam(Team team) {
		synchronized (teams) {
			// Teams are keyed by team ID, so adding an already-followed team replaces its stored
			// details.
			teams.addTeam(team);
		}
		// Called outside the lock because storeTeams() takes the same lock itself while
		// serializing.
		storeTeams();
	}

	/**
	 * Unfollows a team and persists the followed teams.
	 */
	public final void removeTeam(int team_id) {
		synchronized (teams) {
			teams.removeTeam(team_id);
		}
		storeTeams();
	}

	/**
	 * Creates a Profile object which can be sent to the messaging server.
	 *
	 * @return A Profile object containing all information of interest to us
	 */
	private Profile getProfileObject() {
		final Profile retval = new Profile();

		synchronized (teams) {
			// The IDs are copied while locked, so later follows or unfollows do not change a
			// message that is already queued.
			retval.fan = new ArrayList<Integer>();
			retval.fan.addAll(teams.getTeams().keySet());
		}

		return retval;
	}

	/**
	 * Submits a Profile message to the msg_out_queue. The profile message
	 * contains all information stored about the current profile of this
	 * installation.
	 */
	public final void submitProfileMessage() {
		MsgOutQueue instance = MsgOutQueue.getInstance(ctx);
		final Profile profileObject = getProfileObject();
		instance.messages.addMessage(instance.new ProfileMsg(profileObject));
		// Persists the outgoing queue so the profile message is kept even if the app stops before
		// sending.
		instance.storeChanges();
	}

	/**
	 * Call this function to persist the data contained in the Teams object of
	 * this singleton and overwrite any state parsed from the JSON store when
	 * the instance was first created by getInstance(). This call is also used
	 * to properly initialize the JSON state if none existed before.
	 */
	final void storeTeams() {
		// Serializes the whole TeamMap and records the write time. The timestamp is updated on
		// every call, even when nothing changed.
		Gson gson = new GsonBuilder().create();
		final String shared_pref_name = res.getString(R.string.shared_pref_name);
		final String shared_pref_teams = res.getString(R.string.shared_pref_teams);
		final String shared_pref_last_ud = res.getString(R.string.shared_pref_teams_last_update);

		final Editor editor = ctx.getSharedPreferences(shared_pref_name, Context.MODE_PRIVATE).edit();
		synchronized (teams) {
			// Serialized under the lock so a concurrent add or remove cannot change the map
			// mid-write.
			editor.putString(shared_pref_teams, gson.toJson(teams));
		}
		editor.putLong(shared_pref_last_ud, System.currentTimeMillis());
		// commit() writes synchronously, so the data is on disk when this method returns.
		editor.commit();
	}

	/*
	 * ****************************************************************
	 * Data types required for parsing JSON ****************************************************************
	 */

	/**
	 * Represents one team at the rally. This data type can be created either
	 * using Gson or parsed from JSON messages.
	 */
	public static final class Team implements Comparable {
		/**
		 * A single rally team. Ordering is by start number only.
		 */
		private int team_id;
		private int start_number;
		private Driver driver;
		private Driver copilot;
		private String car;
		private float class_number;

		@Override
		public final int compareTo(Object o) {
			final Team team = (Team) o;

			// Ascending by start number, for example 3 versus 7 gives -1. Teams with equal start
			// numbers compare as 0. Passing a non-Team throws ClassCastException.
			return this.start_number == team.start_number ? 0
					: this.start_number < team.start_number ? -1 : 1;
		}

		/**
		 * Constructor to create a new Team object.
		 *
		 * @param team_id
		 *            The team ID
		 * @param num
		 *            The team's starting number at the rally
		 * @param driver
		 *            The primary driver
		 * @param copilot
		 *            The copilot or null if the team only features a primary
		 *            driver.
		 * @param car
		 *            The car
		 * @param class_number
		 *            The competition class number
		 */
		public Team(int team_id, int num, Driver driver, Driver copilot,
				String car, float class_number) {
			this.team_id = team_id;
			this.start_number = num;
			this.driver = driver;

			// A missing copilot becomes a placeholder with ID -1 and empty names, whose whole_name
			// is " ". Callers can then read copilot fields without a null check. Objects restored
			// by Gson do not run this constructor.
			if (copilot == null) {
				this.copilot = new Driver("", "", -1, "", "");
			} else {
				this.copilot = copilot;
			}

			this.car = car;
			this.class_number = class_number;
		}

		public final Driver getDriver() {
			return driver;
		}

		public final Driver getCopilot() {
			return copilot;
		}

		public final int getTeamID() {
			return team_id;
		}

		public final String getCar() {
			return car;
		}

		public final int getStartingNumber() {
			return start_number;
		}

		public final float getClassNumber() {
			return this.class_number;
		}

		@Override
		public final String toString() {
			return "Team [team_id=" + team_id + ", start_number="
					+ start_number + ", driver=" + driver + ", copilot="
					+ copilot + ", car=" + car + ", class_number="
					+ class_number + "]";
		}
	}

	/**
	 * Represents one driver at the rally. This data type can be created either
	 * using Gson or parsed from JSON messages.
	 */
	public static final class Driver {
		public String first_name;
		public String last_name;
		public String whole_name;
		public int id;
		public String nationality;
		/**
		 * The unparsed JSON object of this driver, or an empty string
		 */
		public String json;

		/**
		 * json holds the raw driver object from parseTeam and is empty from parseTeams.
		 */
		public Driver(String first_name, String last_name, int id, String nat,
				String json) {
			this.first_name = first_name;
			this.last_name = last_name;
			// Last name first, for example last_name "B" and first_name "A" give "B A". The team
			// filter matches against this string.
			this.whole_name = last_name + " " + first_name;
			this.id = id;
			this.nationality = nat;
			this.json = json;
		}
	}

	/**
	 * The fan profile sent to the messaging server: the IDs of all followed
	 * teams.
	 *
	 */
	public final class Profile {
		public ArrayList<Integer> fan;
	}

	/**
	 * Wrapper so Gson stores one object with a "teams" field. isValid() is false when
	 * deserialization leaves that field null.
	 */
	class TeamMap {
		private Map<Integer, Team> teams = new HashMap<Integer, Team>();

		public TeamMap() {
		}

		public final Map<Integer, Team> getTeams() {
			return teams;
		}

		public final void addTeam(Team team) {
			teams.put(team.getTeamID(), team);
		}

		public final void removeTeam(int team_id) {
			teams.remove(team_id);
		}

		public final boolean isValid() {
			return teams != null;
		}
	}


	/*
	 * ****************************************************************
	 * Helper functions to parse JSON ****************************************************************
	 */

	/**
	 * Creates a list of Teams parsed from the supplied JSON string. This method
	 * will silently return an empty list if the content of the JSON structure
	 * differs from the expected, but also log these events.
	 *
	 * @param data
	 *            The JSON string to parse
	 * @return A list of teams as contained in the supplied JSON string.
	 */
	public static List<Team> parseTeams(String data) {
		// Keyed by start number, so of two teams sharing a start number only the later one is
		// kept.
		final Map<Integer, Team> teams = new TreeMap<Integer, Team>();

		// A JSONException stops parsing at the failing entry. Teams put into the map before it are
		// still returned.
		try {
			final JSONObject teams_base = new JSONObject(data);
			final JSONArray allteams = teams_base.getJSONArray("team");
			for (int i = 0; i < allteams.length(); i++) {
				final JSONObject teamobj = allteams.getJSONObject(i);
				final int team_id = teamobj.getInt("team_id");
				final int team_num = teamobj.getInt("stnr");
				final Driver driver = new Driver(
					teamobj.getString("firstname1"),
					teamobj.getString("lastname1"),
					teamobj.getInt("driver_id"),
					teamobj.getString("driver1_nat"),
					""
				);
				final Driver copilot = new Driver(
						teamobj.getString("firstname2"),
						teamobj.getString("lastname2"),
						-1,
						teamobj.getString("driver2_nat"),
						""
					);
				final String car = String.format("%s %s",
						teamobj.getString("vehicle_brand"),
						teamobj.getString("vehicle_model"));
				// The class value may be fractional and is kept as a float.
				final float class_num = (float) teamobj.getDouble("class");

				teams.put(team_num, new Team(team_id, team_num, driver,
						copilot, car, class_num));
			}
		} catch (JSONException e) {
			Log.e(Teams.class.getSimpleName(),
				"Parsing team info failed: " + e.toString());
			Log.e(Teams.class.getSimpleName(),
				"JSON:\n" + data);
		}

		final ArrayList<Team> rl = new ArrayList<Team>(teams.values());
		Collections.sort(rl);
		return rl;
	}

	/**
	 * Creates a Team object parsed from the supplied JSON string. This method
	 * will silently return null if the content of the JSON structure differs
	 * from the expected, but will also log these events.
	 *
	 * @param data
	 *            The JSON string to parse
	 * @return A parsed team as contained in the supplied JSON string or null
	 *         upon error.
	 */
	public static Team parseTeam(String data) {
		// Expects one array entry per driver. The entry with driver_role 1 supplies the driver and
		// all team data, and any other role is taken as the copilot. If several entries share a
		// role, the last one wins.
		Team result = null;
		String car = "";
		Driver driver = null;
		Driver copilot = null;
		int team_id = -1;
		int stnr = -1;
		float class_num = 0f;
		
		try {
			final JSONObject mainobj = new JSONObject(data);
			final JSONArray drivers = mainobj.getJSONArray("team");
			// An empty array yields null instead of a team with no drivers.
			if (drivers.length() == 0) {
				Log.e(Teams.class.getSimpleName(),
					"Empty team array in parseTeam: " + data);
				return null;
			}

			for (int i = 0; i < drivers.length(); i++) {
				final JSONObject driverobj = drivers.getJSONObject(i);
				final int id = driverobj.getInt("driver_id");
				final String first_name = driverobj.getString("firstname");
				final String last_name = driverobj.getString("lastname");
				final String nat = driverobj.getString("nat");

				if (driverobj.getInt("driver_role") == 1) {
					driver = new Driver(first_name, last_name, id, nat, driverobj.toString());
					car = String.format("%s %s", driverobj.getString("vehicle_brand"), driverobj.getString("vehicle_model"));
					team_id = driverobj.getInt("team_id");
					stnr = driverobj.getInt("stnr");
					class_num = (float) driverobj.getDouble("class");
				} else {
					copilot = new Driver(first_name, last_name, id, nat, driverobj.toString());
				}
			}

			// Without a role-1 entry the team has ID -1, start number -1, an empty car and a null
			// driver.
			result = new Team(team_id, stnr, driver, copilot, car, class_num);
		} catch (JSONException e) {
			Log.e(Teams.class.getSimpleName(),
				"Parsing team info failed: " + e.toString());
			Log.e(Teams.class.getSimpleName(),
				"JSON:\n" + data);
		}

		return result;
	}
	
	/**
	 * Only the last array entry is kept. valid stays false when the array is empty, and malformed
	 * input throws from the constructor.
	 */
	public final static class TrackerInfo {
		public int id;
		public LatLng location;
		public long timestamp;
		public boolean valid = false;
		
		public TrackerInfo(final String data) throws JSONException {
			final JSONObject mainobj = new JSONObject(data);
			final JSONArray tracker = mainobj.getJSONArray("tracker");

			for (int i = 0; i < tracker.length(); i++) {
				final JSONObject entry = tracker.getJSONObject(i);
				id = entry.getInt("team_id");
				double lat = entry.getDouble("lat");
				double lon = entry.getDouble("lon");
				location = new LatLng(lat, lon);
				timestamp = entry.getLong("time");
				valid = true;
			}
		}
	}

	/**
	 * Returns the URL to contact to obtain an image for this team
	 * @param res Resources object to query for the string resource holding the URL
	 * @param id DB Driver ID
	 * @return A fully qualified URL
	 */
	public static String getImageUrl(int id, Resources res) {
		// A fixed locale keeps the formatting of the ID independent of the device locale. For
		// example, ID 42 gives the drivers_url value followed by "42.jpg".
		return String.format(Locale.GERMAN, "%s%d.jpg", res.getString(R.string.drivers_url), id);
	}
}
