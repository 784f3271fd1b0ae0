/*
 * Shows either retirements or penalties as a table of teams, chosen by an int extra that defaults
 * to penalties. Two downloads run through FileCache, one for the result list and one for the team
 * list. Each listener stores its parsed data in a field and, if the other field is already set,
 * builds the adapter, so whichever finishes second fills the table. Only entries whose team id is
 * found in the team map are shown, which the row adapters rely on when they look teams up. Tapping
 * a row toggles its comment line, and a long press opens that team's profile.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class RetirementsPenaltiesActivity extends FragmentActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Fan selection, queried on every row bind to pick the highlighted colours.
     */
    private Teams fan_teams;

    /**
     * Distinct markers compared only by equality, here and in the extra sent by ResultsFragment.
     */
    static final int TYPE_RETIREMENTS = 1234, TYPE_PENALTIES = 4321;
    public static final String EXTRA_RETPEN_TYPE = "at.pervasive.rallyeweiz.EXTRA_RET_PEN_TYPE";

    private int retpen_type;

    private LinearLayout header;

    private FileCache cache;

    private Resources res;

    private ListView table;

    /**
     * Holds either only RetirementItem or only PenaltyItem entries, depending on retpen_type; it
     * stays null until the results download delivers data.
     */
    private List<Object> results;

    /**
     * Maps team id to team, and stays null until the team download delivers data.
     */
    private Map<Integer, Teams.Team> teams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retirementspenalties);

        res = getResources();

        fan_teams = Teams.getInstance(getApplicationContext());

        LinearLayout main_ll = (LinearLayout) findViewById(R.id.retpen_main_ll);

        table = (ListView) findViewById(R.id.retpen_list);

        table.setOnItemClickListener(this);
        table.setOnItemLongClickListener(this);

        // The header reuses the row layout so its columns line up with the rows. The comment part
        // is removed because the header carries no comment, and the header is inserted as child
        // index 2 of the main layout.
        header = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.retirement_penalty_small_list_item, main_ll, false);
        header.removeView(header.findViewById(R.id.retirement_penalty_small_list_item_comment_layout));
        main_ll.addView(header, 2);

        // get color definitions
        header.setBackgroundColor(res.getColor(R.color.table_header_background_color));

        // A missing extra falls back to penalties.
        retpen_type = getIntent().getIntExtra(EXTRA_RETPEN_TYPE, TYPE_PENALTIES);

        final int fg = res.getColor(R.color.table_header_text_color);

        AQuery q = new AQuery(header);

        q.id(R.id.team_number).text(res.getString(R.string.table_col_num)).textColor(fg);
        q.id(R.id.driver).text(res.getString(R.string.table_col_drv)).textColor(fg);
        q.id(R.id.copilot).text(res.getString(R.string.table_col_cop)).textColor(fg);

        // Penalty-time
        if (retpen_type == TYPE_RETIREMENTS) {
            // Only the heading of the last column differs between the two modes.
            q.id(R.id.retirement_penalty_small_list_item_time).text(res.getString(R.string.table_col_retirements)).textColor(fg);
        } else {
            q.id(R.id.retirement_penalty_small_list_item_time).text(res.getString(R.string.table_col_penalties)).textColor(fg);
        }

        String res_url;

        // Selects the result feed and the screen title; any value other than TYPE_PENALTIES loads
        // the retirements feed.
        if (retpen_type == TYPE_PENALTIES) {
            res_url = res.getString(R.string.penalties_json_url);
            ((TextView) findViewById(R.id.retpen_title_text)).setText(res.getString(R.string.table_col_penalties));
        } else {
            res_url = res.getString(R.string.retirements_json_url);
            ((TextView) findViewById(R.id.retpen_title_text)).setText(res.getString(R.string.retpen_retirements_title));
        }

        cache = FileCache.getInstance(getApplicationContext());

        // The results request passes an empty second argument, while the teams request below
        // passes an update URL. Both use cache mode with time limits from integer resources, and
        // their callbacks may arrive in either order.
        cache.getData(res_url, "", res.getInteger(R.integer.rally_day_of_month_cache_time_limit), data_listener_results, FileCache.CacheType.CACHE);

        cache.getData(res.getString(R.string.rallyeweiz2014_teams_url), res.getString(R.string.rallyeweiz2014_teams_update_url), res.getInteger(R.integer.common_cache_time_limit), data_listener_teams, FileCache.CacheType.CACHE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Acts only once both downloads are in. Redrawing makes each row call isFanOf again, so
        // fan changes made while this screen was in the background show up.
        if (results != null && teams != null) {
            if (retpen_type == TYPE_RETIREMENTS) {
                // The cast matches because the listeners choose the adapter class by the same
                // retpen_type.
                RetirementsAdapter adapter = (RetirementsAdapter) table.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (retpen_type == TYPE_PENALTIES) {
                PenaltiesAdapter adapter = (PenaltiesAdapter) table.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels both pending requests, keyed by their listeners.
        cache.cancel(data_listener_teams);
        cache.cancel(data_listener_results);
    }

    /**
     * Handles the result feed: it parses the feed, then builds the table if the teams have already
     * arrived; otherwise the team listener builds it later.
     */
    private FileCache.DataReceivedListener data_listener_results = new FileCache.DataReceivedListener() {

        @Override
        public String onUpdateReceived(String old_data, String new_update) {
            return null;
        }

        @Override
        public void onDataReceived(final String data) {
            if (data != null) {

                // A new list replaces any earlier one, so a repeated delivery does not append to
                // old entries.
                results = new ArrayList<>();

                Gson gson = new GsonBuilder().create();

                try {
                    // Each array element is turned back into a string and mapped by Gson onto the
                    // item class, matching JSON keys to the public field names.
                    JSONArray results_arr = new JSONArray(data);

                    for (int i = 0; i < results_arr.length(); ++i) {
                        if (retpen_type == TYPE_RETIREMENTS) {
                            results.add(gson.fromJson(results_arr.getJSONObject(i).toString(), RetirementItem.class));
                        } else if (retpen_type == TYPE_PENALTIES) {
                            results.add(gson.fromJson(results_arr.getJSONObject(i).toString(), PenaltyItem.class));
                        }
                    }

                } catch (JSONException e) {
                }

                // A JSON error is ignored: items parsed before it are kept, and an empty list
                // leads to the data-unavailable toast below.
                if (teams != null) {
                    View loading_indicator = findViewById(R.id.retpen_loading_indicator);

                    if (loading_indicator.getVisibility() != View.GONE)
                        loading_indicator.setVisibility(View.GONE);

                    // After the assignment above only the empty case can apply, for example an
                    // empty array or a failure on the first element.
                    if (results == null || results.isEmpty()) {
                        Toast.makeText(RetirementsPenaltiesActivity.this, R.string.error_data_unavailable, Toast.LENGTH_SHORT).show();
                    } else {

                        if (retpen_type == TYPE_RETIREMENTS) {
                            RetirementsAdapter adapter = new RetirementsAdapter(RetirementsPenaltiesActivity.this);
                            // The raw-type cast lets the Object list be iterated as its real item
                            // type; it holds only RetirementItem because the parse loop used the
                            // same retpen_type test.
                            for (RetirementItem current : (List<RetirementItem>) ((List) results)) {
                                Teams.Team team = teams.get(current.tid);
                                // Entries without a known team are left out, which keeps getView
                                // from looking up a missing team.
                                if (team != null) {
                                    adapter.add(current);
                                }
                            }

                            table.setAdapter(adapter);
                        } else if (retpen_type == TYPE_PENALTIES) {
                            PenaltiesAdapter adapter = new PenaltiesAdapter(RetirementsPenaltiesActivity.this);
                            for (PenaltyItem current : (List<PenaltyItem>) ((List) results)) {
                                Teams.Team team = teams.get(current.tid);
                                if (team != null) {
                                    adapter.add(current);
                                }
                            }

                            table.setAdapter(adapter);
                        }
                    }
                }
            } else {
                // On a failed load the spinner is hidden and a long toast is shown. Teams may
                // still arrive later, but they cannot build the table because results stays null.
                View loading_indicator = findViewById(R.id.retpen_loading_indicator);

                if (loading_indicator.getVisibility() != View.GONE)
                    loading_indicator.setVisibility(View.GONE);

                Toast.makeText(RetirementsPenaltiesActivity.this, R.string.error_data_unavailable_cache, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * HashMap with Integer keys is used instead of SparseArray, and the annotation silences the
     * lint hint about that choice.
     */
    @SuppressLint("UseSparseArrays")
    private FileCache.DataReceivedListener data_listener_teams = new FileCache.DataReceivedListener() {

        @Override
        public String onUpdateReceived(String old_data, String new_update) {
            return null;
        }

        @Override
        public void onDataReceived(final String data) {
            if (data != null) {

                teams = new HashMap<Integer, Teams.Team>();

                List<Teams.Team> parsed_teams = Teams.parseTeams(data);
                for (Teams.Team t : parsed_teams) {
                    // A later team with the same id overwrites an earlier one.
                    teams.put(t.getTeamID(), t);
                }

                // These are the same build steps as in the results listener; this branch runs when
                // the teams arrive second.
                if (results != null) {
                    View loading_indicator = findViewById(R.id.retpen_loading_indicator);

                    if (loading_indicator.getVisibility() != View.GONE)
                        loading_indicator.setVisibility(View.GONE);

                    if (results == null || results.isEmpty()) {
                        Toast.makeText(RetirementsPenaltiesActivity.this, R.string.error_data_unavailable, Toast.LENGTH_SHORT).show();
                    } else {

                        if (retpen_type == TYPE_RETIREMENTS) {
                            RetirementsAdapter adapter = new RetirementsAdapter(RetirementsPenaltiesActivity.this);
                            for (RetirementItem current : (List<RetirementItem>) ((List) results)) {
                                Teams.Team team = teams.get(current.tid);
                                if (team != null) {
                                    adapter.add(current);
                                }
                            }

                            table.setAdapter(adapter);
                        } else if (retpen_type == TYPE_PENALTIES) {
                            PenaltiesAdapter adapter = new PenaltiesAdapter(RetirementsPenaltiesActivity.this);
                            for (PenaltyItem current : (List<PenaltyItem>) ((List) results)) {
                                Teams.Team team = teams.get(current.tid);
                                if (team != null) {
                                    adapter.add(current);
                                }
                            }

                            table.setAdapter(adapter);
                        }
                    }
                }
            } else {
                // When the team load fails, teams stays null, so a later results delivery only
                // stores its parsed list and builds no table.
                View loading_indicator = findViewById(R.id.retpen_loading_indicator);

                if (loading_indicator.getVisibility() != View.GONE)
                    loading_indicator.setVisibility(View.GONE);

                Toast.makeText(RetirementsPenaltiesActivity.this, R.string.error_data_unavailable_cache, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View row, int pos, long id) {

        // getView resets this layout to GONE on every bind, so an opened comment closes again when
        // the row is recycled or the list is redrawn, as in onResume.
        final View comment_layout = row.findViewById(R.id.retirement_penalty_small_list_item_comment_layout);

        if (comment_layout.getVisibility() == View.GONE) {
            comment_layout.setVisibility(View.VISIBLE);
        } else {
            comment_layout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View v, int pos, long id) {
        Intent team_profile = new Intent(this, TeamProfileActivity.class);

        int tid;

        // The item type follows from the adapter class. The header is not a ListView header, so
        // pos maps straight to the adapter item.
        if (adapter.getAdapter() instanceof RetirementsAdapter) {
            tid = ((RetirementItem) adapter.getItemAtPosition(pos)).tid;
        } else {
            tid = ((PenaltyItem) adapter.getItemAtPosition(pos)).tid;
        }

        team_profile.putExtra("at.pervasive.rallyeweiz.TEAM_NUMBER", tid);
        startActivity(team_profile);

        // Returning true consumes the long press, so the list does not also deliver a normal
        // click.
        return true;
    }

    /*================================== PENALTIES ===================================*/

    private static class PenaltyItem {
        /**
         * Filled by Gson from keys of the same names. The value of reason selects both the
         * location form and the text taken from reasons_array.
         */
        public int reason, ss, tid;
        public String tc;  /* time control */
        public long pen;    /* time penalty */

        public PenaltyItem() {
        }
    }

    /**
     * Colours and reason texts are read from res when the adapter is created, which happens only
     * in the listeners, after onCreate has set res.
     */
    private final class PenaltiesAdapter extends ArrayAdapter<PenaltyItem> {
        /* List row background */
        private int col_bg = res.getColor(R.color.table_row_background_color);
        private int col_bg_alt = res.getColor(R.color.table_row_background_color_alt);
        private int col_fg = res.getColor(R.color.table_row_text_color);
        /* List row fan-background */
        private int col_fan_bg = res.getColor(R.color.fan_table_row_background_color);
        private int col_fan_bg_alt = res.getColor(R.color.fan_table_row_background_color_alt);
        private int col_fan_fg = res.getColor(R.color.fan_table_row_text_color);
        /* Penalty reasons */
        private String[] reasons = res.getStringArray(R.array.reasons_array);

        public PenaltiesAdapter(Context con) {
            // Layout id 0 is passed because getView inflates rows itself.
            super(con, 0);
        }

        @Override
        public final View getView(int pos, View v, ViewGroup parent) {
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.retirement_penalty_small_list_item, parent, false);
            }

            PenaltyItem item = super.getItem(pos);

            AQuery q = new AQuery(v);

            int fg;

            // Not null, because only items whose tid is in teams were added.
            Teams.Team team = teams.get(item.tid);

            boolean fanOf = fan_teams.isFanOf(item.tid);

            fg = col_fg;

            if (fanOf) {
                fg = col_fan_fg;
            }

            q.id(R.id.driver).text(team.getDriver().last_name).textColor(fg);
            q.id(R.id.copilot).text(team.getCopilot().last_name).textColor(fg);
            q.id(R.id.team_number).text(Integer.toString(team.getStartingNumber())).textColor(fg);
            // comment row hidden by default
            q.id(R.id.retirement_penalty_small_list_item_comment_layout).visibility(View.GONE);

            String location = "";
            // A reason of 1 or less shows the stage: for example, reason 1 with ss 4 gives the ss
            // label followed by 4. Higher reasons show the tc label followed by tc.
            if (item.reason <= 1) {
                location += res.getString(R.string.ss);
                location += Integer.toString(item.ss);
            } else {
                location += res.getString(R.string.tc);
                location += item.tc;
            }

            q.id(R.id.retirement_penalty_small_list_item_location).text(location).textColor(fg);

            // An out-of-range reason code shows "-" instead of indexing past the array.
            if (item.reason >= 0 && item.reason < reasons.length) {
                q.id(R.id.retirement_penalty_small_list_item_comment).text(reasons[item.reason]).textColor(fg);
            } else {
                q.id(R.id.retirement_penalty_small_list_item_comment).text("-").textColor(fg);
            }

            q.id(R.id.retirement_penalty_small_list_item_time).text(ResultTableActivity.getTimeString(item.pen)).textColor(fg);

            // Even rows use the base colour and odd rows the alternate one, and fan teams swap in
            // their own pair; for example, pos 3 of a fan team gets col_fan_bg_alt.
            if (pos % 2 == 0) {
                if (fanOf) {
                    v.setBackgroundColor(col_fan_bg);
                } else {
                    v.setBackgroundColor(col_bg);
                }
            } else {
                if (fanOf) {
                    v.setBackgroundColor(col_fan_bg_alt);
                } else {
                    v.setBackgroundColor(col_bg_alt);
                }
            }

            return v;
        }
    }

    /*================================ RETIREMENTS =================================*/
    private static class RetirementItem {
        public String reasonDE, reasonEN, tc;
        public int ss, tid;

        public RetirementItem() {
        }
    }

    /**
     * Uses the same row colouring as PenaltiesAdapter, but the time column shows where the team
     * retired and the comment shows the reason text in the device language.
     */
    private final class RetirementsAdapter extends ArrayAdapter<RetirementItem> {

        /* List row background */
        private int col_bg = res.getColor(R.color.table_row_background_color);
        private int col_bg_alt = res.getColor(R.color.table_row_background_color_alt);
        private int col_fg = res.getColor(R.color.table_row_text_color);
        /* List row fan-background */
        private int col_fan_bg = res.getColor(R.color.fan_table_row_background_color);
        private int col_fan_bg_alt = res.getColor(R.color.fan_table_row_background_color_alt);
        private int col_fan_fg = res.getColor(R.color.fan_table_row_text_color);

        public RetirementsAdapter(Context ctx) {
            super(ctx, 0);
        }

        @Override
        public final View getView(int pos, View v, ViewGroup parent) {
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.retirement_penalty_small_list_item, parent, false);
            }

            RetirementItem item = super.getItem(pos);

            AQuery q = new AQuery(v);

            boolean fanOf = fan_teams.isFanOf(item.tid);

            int fg = col_fg;

            if (fanOf) {
                fg = col_fan_fg;
            }

            Teams.Team team = teams.get(item.tid);

            q.id(R.id.driver).text(team.getDriver().last_name).textColor(fg);
            q.id(R.id.copilot).text(team.getCopilot().last_name).textColor(fg);
            q.id(R.id.team_number).text(Integer.toString(team.getStartingNumber())).textColor(fg);
            // comment row hidden by default
            q.id(R.id.retirement_penalty_small_list_item_comment_layout).visibility(View.GONE);

            String time = "";
            // A null or empty tc shows the ss label and stage number; otherwise the tc label and
            // tc are shown.
            if (item.tc == null || item.tc.length() <= 0) {
                time += res.getString(R.string.ss);
                time += Integer.toString(item.ss);
            } else {
                time += res.getString(R.string.tc);
                time += item.tc;
            }

            q.id(R.id.retirement_penalty_small_list_item_time).text(time).textColor(fg);

            // Any German locale, whatever its country, gets reasonDE; every other language gets
            // reasonEN.
            boolean german = Locale.getDefault().getLanguage().equalsIgnoreCase("de");

            if (german) {
                q.id(R.id.retirement_penalty_small_list_item_comment).text(item.reasonDE).textColor(fg);
            } else {
                q.id(R.id.retirement_penalty_small_list_item_comment).text(item.reasonEN).textColor(fg);
            }

            // The count view is hidden on retirement rows.
            q.id(R.id.retirement_penalty_small_list_item_count).visibility(View.GONE);

            if (pos % 2 == 0) {
                if (fanOf) {
                    v.setBackgroundColor(col_fan_bg);
                } else {
                    v.setBackgroundColor(col_bg);
                }
            } else {
                if (fanOf) {
                    v.setBackgroundColor(col_fan_bg_alt);
                } else {
                    v.setBackgroundColor(col_bg_alt);
                }
            }

            return v;
        }
    }
}
