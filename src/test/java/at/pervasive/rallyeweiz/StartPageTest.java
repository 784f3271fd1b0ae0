/*
 * Robolectric tests of the start page activity. Each test builds StartPage, sometimes with patched
 * resources or after a rotation, then checks what it shows, which activities it starts, what it
 * writes to shared preferences and which alarms it schedules. The location prompt tests idle the
 * main looper so the dialog and its click handlers have run before anything is asserted.
 */
package at.pervasive.rallyeweiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.pervasive.rallyeweiz.data_collection.location.LocationCollectorService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class StartPageTest extends AppTest {

	@Test
	public void countsDownBeforeTheStartAndHidesTheCounterAfterIt() {
		// With the default start_time resource the counter layout is visible, and the weeks field
		// must parse to a number above zero, so this assumes the configured start is far enough
		// ahead of the test run.
		StartPage before = Robolectric.buildActivity(StartPage.class).setup().get();
		assertEquals(View.VISIBLE, before.findViewById(R.id.rally_counter_layout).getVisibility());
		assertTrue(Integer.parseInt(((TextView) before.findViewById(R.id.weeks)).getText().toString()) > 0);

		ActivityController<StartPage> after = Robolectric.buildActivity(StartPage.class);
		// The resources are replaced before setup so that onCreate already reads a start_time in
		// the past; replacing them after setup would come too late to hide the counter.
		ReflectionHelpers.setField(after.get(), "mResources",
				withValue(after.get().getResources(), R.string.start_time, "01.01.2020 08:00:00"));
		after.setup();
		assertEquals(View.GONE, after.get().findViewById(R.id.rally_counter_layout).getVisibility());
	}

	@Test
	public void eachButtonOpensItsPage() {
		StartPage page = Robolectric.buildActivity(StartPage.class).setup().get();
		// The ids follow the same order as start_button_names and StartPage.CLASSES, so index i
		// pairs a button label with the activity that button must open.
		int[] buttons = { R.id.news_button, R.id.info_button, R.id.team_button, R.id.map_button, R.id.media_button, R.id.about_button };
		String[] names = page.getResources().getStringArray(R.array.start_button_names);
		for (int i = 0; i < buttons.length; i++) {
			Button b = (Button) page.findViewById(buttons[i]);
			assertEquals(names[i], b.getText().toString());
			b.performClick();
			// getNextStartedActivity pops the recorded intent, so each pass of the loop sees only
			// the start caused by its own click.
			Intent started = shadowOf(page).getNextStartedActivity();
			assertEquals(StartPage.CLASSES[i].getName(), started.getComponent().getClassName());
			// Every target activity is also built from the captured intent and the looper idled,
			// so a page that throws on start fails the test.
			Robolectric.buildActivity(StartPage.CLASSES[i].asSubclass(android.app.Activity.class), started).setup();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void firstRunClearsTheListedPreferencesOnce() {
		Context c = RuntimeEnvironment.getApplication();
		SharedPreferences rally = c.getSharedPreferences(c.getString(R.string.shared_pref_name_rally), Context.MODE_PRIVATE);
		rally.edit().putString("old", "data").commit();
		// The first launch removes a key already in the rally preferences, but the second launch
		// must keep a key written after it, so the clearing happens only once.
		Robolectric.buildActivity(StartPage.class).setup();
		assertFalse(rally.contains("old"));

		rally.edit().putString("new", "data").commit();
		Robolectric.buildActivity(StartPage.class).setup();
		assertTrue(rally.contains("new"));
	}

	@Test
	public void aLocationPromptRestoredAfterARotationIsShownOnceAndStoresTheChoice() {
		ActivityController<StartPage> page = Robolectric.buildActivity(StartPage.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		page.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// After setup and a recreate, as on rotation, exactly one fragment must exist, so the
		// restored prompt is not added a second time.
		assertEquals(1, page.get().getSupportFragmentManager().getFragments().size());
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's message, not its title, is compared with the track_location_dialog_title
		// string.
		assertEquals(page.get().getString(R.string.track_location_dialog_title), shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Context c = RuntimeEnvironment.getApplication();
		// Answering no stores the choice as a JSON object with enabled false in the
		// track-locations preferences.
		assertEquals("{\"enabled\":false}", c.getSharedPreferences(c.getString(R.string.shared_pref_name_track_locations), Context.MODE_PRIVATE)
				.getString(c.getString(R.string.shared_pref_locations), ""));
	}

	@Test
	public void locationPromptStoresTheChoiceAndSchedulesTracking() {
		Robolectric.buildActivity(StartPage.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Context c = RuntimeEnvironment.getApplication();
		String stored = c.getSharedPreferences(c.getString(R.string.shared_pref_name_track_locations), Context.MODE_PRIVATE)
				.getString(c.getString(R.string.shared_pref_locations), "");
		assertEquals("{\"enabled\":true}", stored);
		AlarmManager alarms = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		// Other components may also have alarms, so the loop ORs over all of them and only needs
		// one whose PendingIntent targets LocationCollectorService.
		boolean tracking = false;
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
			tracking |= shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(LocationCollectorService.class.getName());
		}
		assertTrue(tracking);
	}
}
