/*
 * Builds the results tab: a list of special stages grouped into one collapsible section per rally
 * day, plus buttons that open the stage-winner, retirements, penalties and overall result screens.
 * Stage data comes from the SpecialStages singleton, loaded from the file named in a string
 * resource. Each row or button gets a small listener object that carries its stage number and
 * title into Intent extras for the activity it starts. The day sections are filled in one pass
 * over the stages, so a day whose stages are not consecutive would get more than one section.
 */
package at.pervasive.rallyeweiz;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import at.pervasive.rallyeweiz.messaging.ViewPagerFragment;
import at.pervasive.rallyeweiz.widgets.CollapsibleView;

import com.androidquery.AQuery;

import java.util.Locale;

public class ResultsFragment extends ViewPagerFragment {

    private Resources res;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View v = inflater.inflate(R.layout.fragment_results, container, false);

        res = getResources();

        // stage_count, stage_day_indizes, stage_day_names, getName and getTrackLength are all used
        // as per-stage data indexed by the zero-based stage index i.
        SpecialStages SSs = SpecialStages.getInstance(this.getActivity().getApplicationContext(), res.getString(R.string.rallyeweiz_newdata_filename));

        LinearLayout cv_sslist = (LinearLayout) v.findViewById(R.id.cv_sslist);

        // These labels are resolved once here and captured by every stage row below, instead of
        // being looked up per row.
        final String ss_text = res.getString(R.string.count_ss);
        final String ss_closed = res.getString(R.string.closed);
        final String ss_starts = res.getString(R.string.opens);

        View sspb = v.findViewById(R.id.frag_res_ss_result_points_btn);
        sspb.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                Intent i = new Intent(getActivity(), SSWinnerTableActivity.class);
                startActivity(i);
            }
        });
        View res_retbtn = v.findViewById(R.id.frag_res_retirements_btn);
        res_retbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                Intent intent = new Intent(getActivity(), RetirementsPenaltiesActivity.class);
                intent.putExtra(RetirementsPenaltiesActivity.EXTRA_RETPEN_TYPE, RetirementsPenaltiesActivity.TYPE_RETIREMENTS);
                startActivity(intent);
            }
        });

        View res_penbtn = v.findViewById(R.id.frag_res_penalties_btn);
        res_penbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                Intent intent = new Intent(getActivity(), RetirementsPenaltiesActivity.class);
                intent.putExtra(RetirementsPenaltiesActivity.EXTRA_RETPEN_TYPE, RetirementsPenaltiesActivity.TYPE_PENALTIES);
                startActivity(intent);
            }
        });

        // With no stages, no day section is built and only a toast is shown; the overall-results
        // button below is still wired, with stage number 1 (stage_count + 1).
        if (SSs.stage_count > 0) {
            CollapsibleView cv_daylist = null;

            // Starts at -1 so that the first stage opens the first section, as long as no stage
            // has day index -1.
            int iday = -1;

            for (int i = 0; i < SSs.stage_count; ++i) {
                int stageDay = SSs.stage_day_indizes[i];

                // make new collapsible list for each stage-day
                if (stageDay != iday) {

                    // put an "Resultate dieses Tages" button in each daylist
                    if (cv_daylist != null) {
                        // Reached only when the day changes, so this closes the previous section:
                        // iday is still the old day, and i is the first stage of the new day,
                        // which as a one-based number is the last stage of the old day. Example:
                        // stages 0 to 2 on day 1 and stage 3 on day 2 give ss_number 3 at i = 3.
                        // The last day gets no such button because no later change follows it.
                        String btitle = String.format(getResources().getString(R.string.final_results), iday);
                        Button endButton = (Button) inflater.inflate(R.layout.award_button, cv_daylist, false);
                        endButton.setText(btitle);
                        endButton.setOnClickListener(new SSClickListener(i, btitle));
                        cv_daylist.addContent(endButton);
                    }

                    // Updated before the starter-list URL below is formatted, so that URL uses the
                    // new day's index.
                    iday = stageDay;

                    cv_daylist = (CollapsibleView) inflater.inflate(R.layout.collapsible_list, cv_sslist, false);
                    cv_daylist.setTitleText(SSs.stage_day_names[i]);
                    cv_daylist.findViewById(R.id.starterlist_btn).setOnClickListener(new StarterListClickListener(res.getString(R.string.starterlist) + " - " + SSs.stage_day_names[i], String.format(res.getString(R.string.starterlist_url), iday)));

                    cv_sslist.addView(cv_daylist);
                }

                // The parent is passed only for layout params; the row is attached through
                // addContent at the end of this iteration.
                View single_ss = inflater.inflate(R.layout.fragment_results_sslist_item, cv_daylist, false);

                // The one-based number is shown and passed to the result and map screens, while i
                // stays zero-based for SpecialStages lookups.
                final int ss_number = i + 1;

                final AQuery aq = new AQuery(single_ss);

                aq.id(R.id.rallyeweiz_ss_number).text(ss_text + " " + Integer.toString(ss_number));
                aq.id(R.id.rallyeweiz_ss_title).text(SSs.getName(i));

                aq.id(R.id.rallyeweiz_ss_track_length).text(String.format(Locale.GERMAN, "%s km", SSs.getTrackLength(i)));

                aq.id(R.id.ss_time_info).text(SpecialStages.getSSTimeInfo(i, ss_closed, ss_starts));

                // A per-stage result: the final flag is false and the title resource is 0, so no
                // title extra is sent.
                single_ss.setOnClickListener(new SSClickListener(ss_number, false, 0));

                aq.id(R.id.ss_view_on_map).clicked(new MapBtnClickListener(ss_number));

                cv_daylist.addContent(single_ss);
            }
        } else {
            Toast.makeText(container.getContext(), R.string.ss_empty, Toast.LENGTH_LONG).show();
        }

        View finalBtn = v.findViewById(R.id.final_results_btn);

        // The overall result uses one past the last stage number, with the final flag set; for
        // example, 12 stages send 13.
        finalBtn.setOnClickListener(new SSClickListener(SSs.stage_count + 1, true, R.string.final_results_whole));

        return v;
    }

    /**
     * Carries what ResultTableActivity needs: the stage number, whether final results are wanted,
     * and an optional title. The String constructor serves the day-end buttons and always sets the
     * final flag.
     */
    private final class SSClickListener implements View.OnClickListener {

        private int ss_number;
        private boolean final_results;
        private String title_text;

        public SSClickListener(int ss_number, String title_text) {
            this.ss_number = ss_number;
            this.final_results = true;
            this.title_text = title_text;
        }

        public SSClickListener(int ss_number, boolean final_results, int title_res) {
            this.ss_number = ss_number;
            this.final_results = final_results;
            // 0 means no title; title_text then stays null and onClick omits the title extra.
            if (title_res != 0) {
                title_text = getResources().getString(title_res);
            }
        }

        @Override
        public final void onClick(View v) {
            Intent resultIntent = new Intent(getActivity(), ResultTableActivity.class);
            resultIntent.putExtra("at.pervasive.rallyeweiz.EXTRA_SS_NUMBER", ss_number);
            resultIntent.putExtra("at.pervasive.rallyeweiz.EXTRA_SHOW_FINAL", final_results);
            if (title_text != null)
                resultIntent.putExtra("at.pervasive.rallyeweiz.EXTRA_RESULT_TITLE", title_text);
            startActivity(resultIntent);
        }
    }

    private final class MapBtnClickListener implements View.OnClickListener {

        private int ss_number;

        public MapBtnClickListener(int ss_number) {
            this.ss_number = ss_number;
        }

        @Override
        public final void onClick(View v) {
            // The target stage is handed over through a static setter rather than an Intent extra,
            // so it is set before the activity is started or brought forward.
            RallyMapActivity.setMapTargetSS(ss_number);

            Intent map_intent = new Intent(getActivity(), RallyMapActivity.class);

            NavDrawerActivity.addClassToStack(RallyMapActivity.class);
            // Reorder-to-front brings an existing map activity instance forward instead of
            // creating another one.
            map_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startActivity(map_intent);
        }
    }

    private final class StarterListClickListener implements View.OnClickListener {

        private String title_text;
        private String url;

        public StarterListClickListener(String title_text, String url) {
            this.title_text = title_text;
            this.url = url;
        }

        @Override
        public final void onClick(View v) {
            Intent resultIntent = new Intent(getActivity(), StarterListTableActivity.class);
            resultIntent.putExtra("at.pervasive.rallyeweiz.EXTRA_STARTER_LIST_TITLE", title_text);
            resultIntent.putExtra("at.pervasive.rallyeweiz.EXTRA_STARTER_LIST_URL", url);
            startActivity(resultIntent);
        }
    }
}
