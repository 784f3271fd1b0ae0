/*
 * Tests the teams list, the team profile, the driver profile and the stage replay, each against
 * bodies placed for the server before it starts. DRIVERS holds team 3's two drivers and TEAM3 one
 * stage result row for that team; profile() opens team 3's profile and waits for its loads.
 * Following a team is state shared across the screens: Teams.getInstance answers isFanOf, and the
 * queued outgoing messages land in the "messages" preferences, which the follow test reads back.
 */
package at.pervasive.rallyeweiz.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import at.pervasive.rallyeweiz.AppTest;
import at.pervasive.rallyeweiz.R;
import at.pervasive.rallyeweiz.RallyBase;
import at.pervasive.rallyeweiz.RallyMapActivity;
import at.pervasive.rallyeweiz.ResultsTest;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class TeamsTest extends AppTest {
	/**
	 * Two drivers of team 3, both with start number 12. The role 1 entry has a car, birthday,
	 * residency, text and a facebook name, while the role 2 entry has only the basic fields. The
	 * server's team request returns every entry whose team_id matches.
	 */
	static final String DRIVERS = "[{\"team_id\":3,\"stnr\":12,\"driver_id\":31,\"firstname\":\"Max\",\"lastname\":\"Huber\",\"nat\":\"AT\",\"driver_role\":1,"
			+ "\"vehicle_brand\":\"Skoda\",\"vehicle_model\":\"Fabia\",\"class\":3,\"birthday\":\"12.03.1990\",\"residency\":\"Weiz\","
			+ "\"text\":\"Zweiter Start in Weiz\",\"facebook\":\"maxhuber\",\"twitter\":\"\",\"www\":\"\"},"
			+ "{\"team_id\":3,\"stnr\":12,\"driver_id\":32,\"firstname\":\"Eva\",\"lastname\":\"Koch\",\"nat\":\"DE\",\"driver_role\":2}]";
	/**
	 * One result row for team 3, built by ResultsTest.result. The 7:50.0 stage time asserted later
	 * equals the 470000 ms this row carries (470 s).
	 */
	static final String TEAM3 = "[" + ResultsTest.result(3, 1, 470000, 0, 470000, 0, 3, 1, 2, 3) + "]";

	/**
	 * Robolectric's application context, used for intents, the Teams instance and the preferences.
	 */
	private Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Starts TeamProfileActivity for team 3 through its full lifecycle. It then settles, so the
	 * driver and result loads have finished before the caller reads any views.
	 */
	private TeamProfileActivity profile() {
		TeamProfileActivity p = Robolectric.buildActivity(TeamProfileActivity.class,
				new Intent(ctx, TeamProfileActivity.class).putExtra("at.pervasive.rallyeweiz.TEAM_NUMBER", 3)).setup().get();
		settle();
		return p;
	}

	@Test
	public void teamsListFollowedFirstWithNameFilterOpeningAProfile() throws Exception {
		put("teams.json", ResultsTest.TEAMS);
		put("drivers.json", DRIVERS);
		startServer();
		// Following team 3 first is what puts team 3's driver at the top of the list below, ahead
		// of the other two rows.
		profile().findViewById(R.id.team_profile_believer).performClick();

		RallyBase rally = openPage(RallyBase.class, 1);
		ListView list = (ListView) rally.findViewById(R.id.listTeams);
		assertEquals("[Huber Max, Wittmann Franz, Berger Anna]", ResultsTest.column(list, R.id.driver_name).toString());

		((EditText) rally.findViewById(R.id.txtFilterValue)).setText("WITT");
		TextView filter = (TextView) rally.findViewById(R.id.btnFilter);
		filter.performClick();
		assertEquals("[Wittmann Franz]", ResultsTest.column(list, R.id.driver_name).toString());
		assertEquals("Zurücksetzen", filter.getText().toString());
		filter.performClick();
		assertEquals(3, list.getAdapter().getCount());

		// Clicking position 2 is expected to open TeamProfileActivity with TEAM_NUMBER 2.
		list.performItemClick(null, 2, 0);
		Intent open = shadowOf(rally).getNextStartedActivity();
		assertEquals(TeamProfileActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("at.pervasive.rallyeweiz.TEAM_NUMBER", 0));
	}

	@Test
	public void profileShowsTheTeamFollowsUnfollowsAndOpensTheDriver() throws Exception {
		put("drivers.json", DRIVERS);
		startServer();
		TeamProfileActivity p = profile();
		TextView driver = (TextView) p.findViewById(R.id.team_profile_driver);
		assertEquals("Huber", driver.getText().toString());
		// Index 2 of getCompoundDrawables is the right-hand drawable. The driver name must carry
		// one, since clicking the name opens the driver profile below.
		assertNotNull(driver.getCompoundDrawables()[2]);
		assertEquals("Koch", ((TextView) p.findViewById(R.id.team_profile_codriver)).getText().toString());
		assertEquals("Skoda Fabia", ((TextView) p.findViewById(R.id.team_profile_car)).getText().toString());

		View follow = p.findViewById(R.id.team_profile_believer);
		// Two clicks switch the fan state on, then off. Each change queues a profile message, so
		// out_queue holds fan [3] followed by fan [], in that order.
		follow.performClick();
		assertTrue(Teams.getInstance(ctx).isFanOf(3));
		follow.performClick();
		assertFalse(Teams.getInstance(ctx).isFanOf(3));
		assertTrue(ctx.getSharedPreferences("messages", Context.MODE_PRIVATE).getString("out_queue", "")
				.contains("\"profiles\":[{\"profile\":{\"fan\":[3]}},{\"profile\":{\"fan\":[]}}]"));

		driver.performClick();
		// Replays the driver click's intent into a DriverProfileActivity. The nat value "AT" is
		// expected to show as "ÖSTERREICH", and the facebook name is expected to become a full
		// facebook URL.
		DriverProfileActivity d = Robolectric.buildActivity(DriverProfileActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
		assertEquals("Max Huber", ((TextView) d.findViewById(R.id.up_name)).getText().toString());
		assertEquals("ÖSTERREICH", ((TextView) d.findViewById(R.id.up_country)).getText().toString());
		assertEquals("Skoda Fabia", ((TextView) d.findViewById(R.id.up_car)).getText().toString());
		d.findViewById(R.id.up_facebook).performClick();
		assertEquals("https://www.facebook.com/maxhuber", shadowOf(d).getNextStartedActivity().getDataString());
	}

	@Test
	public void teamStageResultsWithMapAndReplayButtons() throws Exception {
		put("drivers.json", DRIVERS);
		put("results/team3.json", TEAM3);
		startServer();
		TeamProfileActivity p = profile();
		// Four stage rows are expected, even though TEAM3 carries a single result row.
		ListView stages = (ListView) p.findViewById(R.id.team_profile_schedule_frag_listview);
		assertEquals(4, stages.getAdapter().getCount());
		View ss1 = stages.getAdapter().getView(0, null, stages);
		assertEquals("Gesamtrang: 2", ((at.pervasive.rallyeweiz.widgets.CollapsibleView) ss1.findViewById(R.id.team_profile_sched_view_task)).getTitleText().toString());
		assertEquals("7:50.0", ((TextView) ss1.findViewById(R.id.ue_ss_time)).getText().toString());
		assertEquals("95 km/h", ((TextView) ss1.findViewById(R.id.ue_avg_speed)).getText().toString());
		// The second stage's replay button is expected to be hidden; the first stage's replay
		// button is clicked below.
		assertEquals(View.GONE, stages.getAdapter().getView(1, null, stages).findViewById(R.id.team_profile_sched_view_plot).getVisibility());

		ss1.findViewById(R.id.team_profile_sched_view_map).performClick();
		assertEquals(RallyMapActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		ss1.findViewById(R.id.team_profile_sched_view_plot).performClick();
		Intent replay = shadowOf(p).getNextStartedActivity();
		// The replay window runs from 1782396300000 to 1782396770000 ms. That is 470000 ms, the
		// same length as the 7:50.0 stage time.
		assertEquals(1782396300000L, replay.getLongExtra("at.pervasive.rallyeweiz.teams.SS_REPLAY_START_TIME", 0));
		assertEquals(1782396770000L, replay.getLongExtra("at.pervasive.rallyeweiz.teams.SS_REPLAY_END_TIME", 0));
	}

	@Test
	public void stageReplayPlotsTheSpeedAndTheSeekBarMovesTheCar() throws Exception {
		// Three points for team 3, 100 s apart, plus one for team 1 at the same time as the middle
		// point. The server's replay answer keeps only the asked team inside the time range, so
		// the team 1 point never reaches the plot.
		put("tracker.json", "[{\"team_id\":3,\"time\":1782396300,\"lat\":47.24,\"lon\":15.60,\"speed\":60},"
				+ "{\"team_id\":3,\"time\":1782396400,\"lat\":47.25,\"lon\":15.59,\"speed\":120},"
				+ "{\"team_id\":3,\"time\":1782396500,\"lat\":47.27,\"lon\":15.575,\"speed\":90},"
				+ "{\"team_id\":1,\"time\":1782396400,\"lat\":47.0,\"lon\":15.0,\"speed\":30}]");
		startServer();
		// Start and end are given in milliseconds, 470 s apart. This covers all three team 3
		// points, which lie at seconds 1782396300 to 1782396500.
		Intent i = new Intent(ctx, SSReplayActivity.class).putExtra("at.pervasive.rallyeweiz.teams.SS_REPLAY_ID", 3)
				.putExtra("at.pervasive.rallyeweiz.teams.SS_REPLAY_START_TIME", 1782396300000L)
				.putExtra("at.pervasive.rallyeweiz.teams.SS_REPLAY_END_TIME", 1782396770000L).putExtra("at.pervasive.rallyeweiz.teams.SS_REPLAY_SS", 0);
		SSReplayActivity replay = Robolectric.buildActivity(SSReplayActivity.class, i).setup().get();
		settle();
		// Before any seeking the replay shows the first point: speed 60, and the car (the last
		// marker added) at latitude 47.24.
		assertEquals("Tempo: 60 km/h", ((TextView) replay.findViewById(R.id.replay_speed_text)).getText().toString());
		GoogleMap map = ((SupportMapFragment) replay.getSupportFragmentManager().findFragmentById(R.id.replay_map_frag)).getMap();
		Marker car = map.markers.get(map.markers.size() - 1);
		assertEquals(47.24, car.getPosition().latitude, 1e-9);

		SeekBar seek = (SeekBar) replay.findViewById(R.id.replay_seekbar);
		// Progress 100 is expected to reach the last point, with speed 90 and latitude 47.27. The
		// two legs between the team 3 points measure about 1.34 km and 2.50 km, about 3.84 km in
		// all, which is shown as "3,8 km" with a decimal comma.
		seek.setProgress(100);
		assertEquals("Tempo: 90 km/h", ((TextView) replay.findViewById(R.id.replay_speed_text)).getText().toString());
		assertEquals("Strecke: 3,8 km", ((TextView) replay.findViewById(R.id.replay_location_text)).getText().toString());
		assertEquals(47.27, car.getPosition().latitude, 1e-9);
		// The whole track is expected as a single polyline.
		assertEquals(1, map.polylines.size());
	}

	@Test
	public void teamStageResultsMergeTheUpdates() throws Exception {
		put("drivers.json", DRIVERS);
		put("results/team3.json", TEAM3);
		startServer();
		ActivityController<TeamProfileActivity> c = Robolectric.buildActivity(TeamProfileActivity.class,
				new Intent(ctx, TeamProfileActivity.class).putExtra("at.pervasive.rallyeweiz.TEAM_NUMBER", 3));
		// The activity's resources are swapped for ones where team_profile_updates_validity is
		// "0". This happens before setup, so the value is in place when the activity first reads
		// its resources.
		ReflectionHelpers.setField(c.get(), "mResources", withValue(c.get().getResources(), R.integer.team_profile_updates_validity, "0"));
		c.setup();
		settle();
		// The second body adds team 3's next stage; the 17:50.0 total expected below equals its
		// 1070000 ms.
		put("results/team3.json", "[" + ResultsTest.result(3, 2, 600000, 0, 1070000, 0, 1, 1, 1, 2) + "]");
		// The modification time is pushed 5 s ahead because the server builds the ETag from the
		// time in whole seconds plus the length. It also answers 304 while If-Modified-Since is at
		// or after that time, so a rewrite within the same second could go unseen.
		new java.io.File(data.getRoot(), "results/team3.json").setLastModified(System.currentTimeMillis() + 5000);
		Thread.sleep(5);
		// Pausing and resuming drives the second fetch; settle waits for it to finish.
		c.pause().resume();
		settle();
		ListView stages = (ListView) profile().findViewById(R.id.team_profile_schedule_frag_listview); // from the merged cache
		// The fresh profile must still show stage 1's 7:50.0 alongside stage 2's 17:50.0 total, so
		// the update was merged into the stored results instead of replacing them.
		assertEquals("7:50.0", ((TextView) stages.getAdapter().getView(0, null, stages).findViewById(R.id.ue_ss_time)).getText().toString());
		assertEquals("17:50.0", ((TextView) stages.getAdapter().getView(1, null, stages).findViewById(R.id.ue_tot_time)).getText().toString());
	}
}
