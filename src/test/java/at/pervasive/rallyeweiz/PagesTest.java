/*
 * Checks page contents and navigation through the views each activity builds. It covers the news
 * page's drawer, the static-info buttons and their web view with its JavaScript bridge, the about
 * pages, and the results page's stage list by day. texts gathers all shown strings under a view,
 * so an assertion can look for one without knowing the layout.
 */
package at.pervasive.rallyeweiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import at.pervasive.rallyeweiz.messaging.FragmentContainerActivity;
import at.pervasive.rallyeweiz.widgets.CollapsibleView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class PagesTest extends AppTest {

	/** All texts shown below a view. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// Collects depth first, each view's own text before its children's, so the order follows
		// the layout tree.
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	@Test
	public void navigationDrawerOpensAPage() {
		NewsBase news = Robolectric.buildActivity(NewsBase.class).setup().get();
		ListView drawer = (ListView) news.findViewById(R.id.nav_drawer_list);
		// Position 1 of the drawer list leads to the static info page.
		drawer.performItemClick(null, 1, 1);
		settle();
		// The started activity is only seen after the looper clock moves on 200 ms, which lets
		// work posted with a delay by the click run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertEquals(StaticInfoBase.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void staticInfoButtonLoadsItsPageAndJavaScriptOpensTargets() {
		StaticInfoBase base = Robolectric.buildActivity(StaticInfoBase.class).setup().get();
		LinearLayout buttons = (LinearLayout) base.findViewById(R.id.static_info_ll);
		assertEquals("Zuschauerinfo", ((Button) buttons.getChildAt(1)).getText().toString());
		// The first button opens the schedule page in StaticInfoActivity, built here from the
		// intent the button started.
		buttons.getChildAt(0).performClick();
		Intent page = shadowOf(base).getNextStartedActivity();

		StaticInfoActivity info = Robolectric.buildActivity(StaticInfoActivity.class, page).setup().get();
		WebView wv = (WebView) info.findViewById(R.id.static_content);
		assertEquals("file:///android_asset/info_schedule.html", shadowOf(wv).getLastLoadedUrl());

		// The web view's JavaScript bridge is registered as weizapp, and its methods are called by
		// reflection. info(2) switches the loaded asset to the spectators page. teams() starts the
		// rally page with the teams fragment as the requested sub-page.
		Object js = shadowOf(wv).getJavascriptInterface("weizapp");
		ReflectionHelpers.callInstanceMethod(js, "info", ReflectionHelpers.ClassParameter.from(int.class, 2));
		settle();
		assertEquals("file:///android_asset/info_spectators.html", shadowOf(wv).getLastLoadedUrl());

		ReflectionHelpers.callInstanceMethod(js, "teams");
		// Here too the started activity only shows up after 200 ms of looper time.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		Intent teams = shadowOf(info).getNextStartedActivity();
		assertEquals(RallyBase.class.getName(), teams.getComponent().getClassName());
		assertEquals("at.pervasive.rallyeweiz.teams.TeamsFragment", teams.getStringExtra(FragmentContainerActivity.REQUESTED_SUBPAGE_EXTRA));
	}

	@Test
	public void aboutShowsContactLegalTextAndFeedbackQuestions() {
		// Page 1 of the about pager shows the contact and legal texts. Page 2 holds the feedback
		// questions, read only after the page change has settled.
		AboutBase about = openPage(AboutBase.class, 1);
		TextView legal = (TextView) about.findViewById(R.id.tv_legalInfo);
		assertTrue(legal.getText().toString().startsWith("Rechtliche Hinweise und Lizenzen\n\n"));
		assertTrue(legal.getText().toString().contains("Apache License"));
		assertEquals("Rallye Weiz – Veranstalter und App-Team erreichst du hier:", ((TextView) about.findViewById(R.id.tv_contactText)).getText().toString());

		((ViewPager) about.findViewById(R.id.pager)).setCurrentItem(2);
		settle();
		List<String> questions = texts(about.findViewById(R.id.lv_feedbackList));
		assertTrue(questions.contains("Wie gut gefällt dir die App?"));
		assertTrue(questions.contains("Waren die Ergebnisse schnell genug da?"));
	}

	@Test
	public void resultsPageListsTheStagesByDay() {
		RallyBase rally = openPage(RallyBase.class, 0);
		// Two day groups, each listing its stages; Friday also has a results-after-day-1 entry.
		LinearLayout days = (LinearLayout) rally.findViewById(R.id.cv_sslist);
		assertEquals(2, days.getChildCount());
		CollapsibleView friday = (CollapsibleView) days.getChildAt(0);
		assertEquals("Freitag", friday.getTitleText().toString());
		List<String> shown = texts(friday);
		assertTrue(shown.contains("SP 1"));
		assertTrue(shown.contains("SP 2"));
		assertTrue(shown.contains("Ergebnisse nach Tag 1"));
		assertEquals("Samstag", ((CollapsibleView) days.getChildAt(1)).getTitleText().toString());
		assertTrue(texts(days.getChildAt(1)).contains("SP 4"));
	}
}
