/*
 * Checks the result screens against files served by the rally server. It covers stage and total
 * tables, final results, stage winners, retirements and penalties, and a day's starter list. TEAMS
 * and SS1 give three teams and their stage 1 times. The helpers build that JSON, read one text
 * column of a list, and open the results page to follow a button. Times are in milliseconds and
 * are shown in the form fixed by the timeStrings test.
 */
package at.pervasive.rallyeweiz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import at.pervasive.rallyeweiz.teams.TeamProfileActivity;
import at.pervasive.rallyeweiz.widgets.CollapsibleView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ResultsTest extends AppTest {
	/**
	 * Teams 1 and 2 are in class 2; team 3, start number 12, is in class 3. The name columns below
	 * show lastname1.
	 */
	public static final String TEAMS = "{\"team\":["
			+ team(1, 1, "Franz", "Wittmann", 11, 2) + "," + team(2, 2, "Anna", "Berger", 21, 2) + "," + team(3, 12, "Max", "Huber", 31, 3) + "]}";
	/**
	 * Team 1 is fastest and team 2 carries a 10 s penalty. The last two numbers are the current
	 * and previous total positions, 1/1, 3/2 and 2/3, which drive the total-table arrows.
	 */
	static final String SS1 = "[" + result(1, 1, 452300, 0, 452300, 0, 1, 1, 1, 1) + "," + result(2, 1, 460800, 10000, 460800, 10000, 2, 2, 3, 2) + ","
			+ result(3, 1, 470000, 0, 470000, 0, 3, 1, 2, 3) + "]";

	static String team(int id, int stnr, String first, String last, int driver, int cls) {
		// The co-driver's last name is Pilot followed by the team id, so id is passed twice.
		return String.format("{\"team_id\":%d,\"stnr\":%d,\"firstname1\":\"%s\",\"lastname1\":\"%s\",\"driver_id\":%d,\"driver1_nat\":\"AT\","
				+ "\"firstname2\":\"Co\",\"lastname2\":\"Pilot%d\",\"driver2_nat\":\"DE\",\"vehicle_brand\":\"Skoda\",\"vehicle_model\":\"Fabia\",\"class\":%d}",
				id, stnr, first, last, driver, id, cls);
	}

	public static String result(int tid, int ss, long time, long pen, long tot, long totpen, int pos, int clpos, int totpos, int ltotpos) {
		// Start time and totclpos are the same for every result.
		return String.format("{\"tid\":%d,\"ss\":%d,\"start\":1782396300000,\"time\":%d,\"pen\":%d,\"tot\":%d,\"totpen\":%d,\"pos\":%d,\"clpos\":%d,"
				+ "\"totpos\":%d,\"ltotpos\":%d,\"totclpos\":1}", tid, ss, time, pen, tot, totpen, pos, clpos, totpos, ltotpos);
	}

	/** The texts of one list row's view with that id, top to bottom. */
	public static List<String> column(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		// Builds a fresh row view for each position, so the texts come from the adapter, not from
		// rows on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return out;
	}

	/** Opens the results page and clicks a view of it; returns the intent it starts. */
	static Intent fromResultsPage(int id) {
		RallyBase rally = openPage(RallyBase.class, 0);
		View v = rally.findViewById(id);
		v.performClick();
		return shadowOf(rally).getNextStartedActivity();
	}

	private int arrow(ListView list, int row) {
		// Index 2 of the compound drawables is the one right of the text; 0 means no arrow.
		Drawable d = ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.rank_text)).getCompoundDrawables()[2];
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void stageAndTotalResultsWithTimesSpeedsArrowsAndClassFilter() throws Exception {
		put("teams.json", TEAMS);
		put("results/ss1.json", SS1);
		startServer();
		RallyBase rally = openPage(RallyBase.class, 0);
		CollapsibleView friday = (CollapsibleView) ((LinearLayout) rally.findViewById(R.id.cv_sslist)).getChildAt(0);
		((LinearLayout) friday.getChildAt(1)).getChildAt(1).performClick();
		ResultTableActivity table = Robolectric.buildActivity(ResultTableActivity.class, shadowOf(rally).getNextStartedActivity()).setup().get();
		settle();

		ListView list = (ListView) table.findViewById(R.id.result_table);
		assertEquals("[Wittmann, Berger, Huber]", column(list, R.id.driver_name).toString());
		// Times show as m:ss.t, so 452300 ms is 7:32.3. The first gap line is to the leader and
		// the second to the team ahead. For Huber, 470000 − 452300 gives +17.7 and 470000 − 460800
		// gives +9.2.
		assertEquals("[7:32.3, 7:40.8, 7:50.0]", column(list, R.id.summed_time).toString());
		assertEquals("[+0.0\n+0.0, +8.5\n+8.5, +17.7\n+9.2]", column(list, R.id.player_times).toString());
		// These match a 12.40 km stage rounded to whole km/h: 12.40 km in 452.3 s is 98.7 km/h,
		// shown as 99.
		assertEquals("[99 km/h, 97 km/h, 95 km/h]", column(list, R.id.time_behind_leading).toString());
		assertEquals("[0.0, 10.0, 0.0]", column(list, R.id.time_loss_text).toString());

		// The right button switches to the totals, where penalties count: Berger's 460800 + 10000
		// = 470800 ms, 7:50.8, falls behind Huber. The arrows compare current with previous total
		// position: Huber 3 to 2 is up, Berger 2 to 3 is down, and Wittmann is unchanged.
		table.findViewById(R.id.right_btn).performClick();
		list = (ListView) table.findViewById(R.id.result_table);
		assertEquals("[Wittmann, Huber, Berger]", column(list, R.id.driver_name).toString());
		assertEquals("[7:32.3, 7:50.0, 7:50.8]", column(list, R.id.summed_time).toString());
		assertEquals(R.drawable.ic_ranking_neutral, arrow(list, 0));
		assertEquals(R.drawable.ic_ranking_up, arrow(list, 1));
		assertEquals(R.drawable.ic_ranking_down, arrow(list, 2));

		Spinner filter = (Spinner) table.findViewById(R.id.select_class_filter);
		assertEquals("Filter: Klasse 3", filter.getAdapter().getItem(2));
		// Filter entry 2 keeps only class 3, which leaves Huber.
		filter.setSelection(2);
		settle();
		list = (ListView) table.findViewById(R.id.result_table);
		assertEquals("[Huber]", column(list, R.id.driver_name).toString());

		View row = list.getAdapter().getView(0, null, list);
		// A click expands the row's second line; a long click opens the team profile with team id
		// 3.
		list.performItemClick(row, 0, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.second_row).getVisibility());
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		Intent profile = shadowOf(table).getNextStartedActivity();
		assertEquals(TeamProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(3, profile.getIntExtra("at.pervasive.rallyeweiz.TEAM_NUMBER", 0));
	}

	@Test
	public void finalResultsShowTheTotalsOnly() throws Exception {
		put("teams.json", TEAMS);
		put("results/ss5.json", SS1);
		startServer();
		ResultTableActivity table = Robolectric.buildActivity(ResultTableActivity.class, fromResultsPage(R.id.final_results_btn)).setup().get();
		settle();
		// The final table, read here from ss5, hides the left button and shows no arrows, even for
		// Huber, whose total position changed.
		assertEquals(View.GONE, table.findViewById(R.id.left_btn).getVisibility());
		assertEquals("Endergebnis", ((TextView) table.findViewById(R.id.results_title)).getText().toString());
		ListView list = (ListView) table.findViewById(R.id.result_table);
		assertEquals("[Wittmann, Huber, Berger]", column(list, R.id.driver_name).toString());
		assertEquals(0, arrow(list, 1));
	}

	@Test
	public void emptyResultsAndMissingTeamsShowTheirMessages() throws Exception {
		put("results/ss1.json", "[]");
		startServer();
		Intent ss1 = new Intent().putExtra("at.pervasive.rallyeweiz.EXTRA_SS_NUMBER", 1);
		// Without teams.json the teams error is toasted. Once the file exists, the empty result
		// list gives the no-results toast, so these two steps must run in this order.
		Robolectric.buildActivity(ResultTableActivity.class, ss1).setup();
		settle();
		assertEquals("Teams konnten nicht geladen werden", ShadowToast.getTextOfLatestToast());

		put("teams.json", TEAMS);
		Robolectric.buildActivity(ResultTableActivity.class, ss1).setup();
		settle();
		assertEquals("Noch keine Ergebnisse", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void timeStrings() {
		assertEquals("0.0", ResultTableActivity.getTimeString(0));
		// Rounding to tenths comes before the minute split: 59949 ms gives 59.9, but 59950 rounds
		// to 60.0 s and shows as 1:00.0. Hours appear from 3600000 ms on.
		assertEquals("59.9", ResultTableActivity.getTimeString(59949));
		assertEquals("1:00.0", ResultTableActivity.getTimeString(59950));
		assertEquals("1:00:00.0", ResultTableActivity.getTimeString(3600000));
		assertEquals("1:02:03.4", ResultTableActivity.getTimeString(3723400));
	}

	@Test
	public void stageWinnersWithTheirSpeed() throws Exception {
		put("teams.json", TEAMS);
		// The entry with time 0 is left out, and rows follow stage number rather than file order:
		// stage 1 Wittmann, then stage 2 Huber.
		put("results/sswinners.json", "[{\"tid\":3,\"ss\":2,\"time\":600000,\"pen\":0},{\"tid\":1,\"ss\":1,\"time\":452300,\"pen\":0},{\"tid\":2,\"ss\":3,\"time\":0}]");
		startServer();
		SSWinnerTableActivity winners = Robolectric.buildActivity(SSWinnerTableActivity.class, fromResultsPage(R.id.frag_res_ss_result_points_btn)).setup().get();
		settle();
		ListView list = (ListView) winners.findViewById(R.id.result_table);
		assertEquals("[1, 2]", column(list, R.id.team_row).toString());
		assertEquals("[Wittmann, Huber]", column(list, R.id.name_d).toString());
		assertEquals("[99 km/h, 109 km/h]", column(list, R.id.s_rank).toString());
	}

	@Test
	public void retirementsAndPenalties() throws Exception {
		put("teams.json", TEAMS);
		// An empty tc shows the stage as SP n, otherwise the time control as ZK; the retirements
		// list shows the English reason.
		put("results/retirements.json", "[{\"tid\":2,\"ss\":3,\"tc\":\"\",\"reasonDE\":\"Motorschaden\",\"reasonEN\":\"Engine failure\"},{\"tid\":3,\"tc\":\"4A\",\"reasonDE\":\"Unfall\",\"reasonEN\":\"Accident\"}]");
		put("results/penalties.json", "[{\"tid\":1,\"reason\":1,\"ss\":2,\"tc\":\"\",\"pen\":10000},{\"tid\":3,\"reason\":3,\"tc\":\"2B\",\"pen\":60000}]");
		startServer();
		RetirementsPenaltiesActivity ret = Robolectric.buildActivity(RetirementsPenaltiesActivity.class, fromResultsPage(R.id.frag_res_retirements_btn)).setup().get();
		settle();
		ListView list = (ListView) ret.findViewById(R.id.retpen_list);
		assertEquals("[Berger, Huber]", column(list, R.id.driver).toString());
		assertEquals("[SP 3, ZK 4A]", column(list, R.id.retirement_penalty_small_list_item_time).toString());
		assertEquals("[Engine failure, Accident]", column(list, R.id.retirement_penalty_small_list_item_comment).toString());

		RetirementsPenaltiesActivity pen = Robolectric.buildActivity(RetirementsPenaltiesActivity.class, fromResultsPage(R.id.frag_res_penalties_btn)).setup().get();
		settle();
		list = (ListView) pen.findViewById(R.id.retpen_list);
		assertEquals("Strafzeiten", ((TextView) pen.findViewById(R.id.retpen_title_text)).getText().toString());
		assertEquals("[SP 2, ZK 2B]", column(list, R.id.retirement_penalty_small_list_item_location).toString());
		// Reason codes 1 and 3 show as these German texts. Penalty times use the result-time
		// format: 10000 ms is 10.0 and 60000 ms is 1:00.0.
		assertEquals("[Unfall, Zeitüberschreitung]", column(list, R.id.retirement_penalty_small_list_item_comment).toString());
		assertEquals("[10.0, 1:00.0]", column(list, R.id.retirement_penalty_small_list_item_time).toString());
	}

	@Test
	public void starterListOfADay() throws Exception {
		put("teams.json", TEAMS);
		put("results/starterlist_day1.json", "{\"starter_list\":[{\"tid\":3,\"time\":\"14:05\"},{\"tid\":1,\"time\":\"14:06\"}]}");
		startServer();
		StarterListTableActivity starters = Robolectric.buildActivity(StarterListTableActivity.class, fromResultsPage(R.id.starterlist_btn)).setup().get();
		settle();
		ListView list = (ListView) starters.findViewById(R.id.list_table);
		// Rows keep the file's order: column 1 numbers them, column 2 holds start numbers and
		// column 5 the given start times.
		assertEquals("[1, 2]", column(list, R.id.list_item_column1).toString());
		assertEquals("[12, 1]", column(list, R.id.list_item_column2).toString());
		assertEquals("[Huber, Wittmann]", column(list, R.id.list_item_column3).toString());
		assertEquals("[14:05, 14:06]", column(list, R.id.list_item_column5).toString());
	}
}
