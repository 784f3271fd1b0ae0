/*
 * Tests of location tracking, from the answer to the start page's prompt through single
 * LocationCollectorService runs to the boot broadcast. setUp grants fine location, enables GPS in
 * the shadow LocationManager with a fixed last known fix, and starts the test server. Each test
 * then answers the prompt, runs the service once and checks the file the server received and the
 * number of collector alarms.
 */
package at.pervasive.rallyeweiz.data_collection.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import at.pervasive.rallyeweiz.AppTest;
import at.pervasive.rallyeweiz.R;
import at.pervasive.rallyeweiz.StartPage;
import at.pervasive.rallyeweiz.messaging.MessagePollingService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class LocationTrackingTest extends AppTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(47.2185);
		loc.setLongitude(15.625);
		loc.setTime(1782374400000L);
		// The fix at latitude 47.2185 and longitude 15.625 is what the first test expects in the
		// uploaded data, written with six decimals.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
		startServer();
	}

	/** Answers the start page's location prompt. */
	private void answer(int button) {
		// A new StartPage shows the prompt; the looper is idled before the click so the dialog
		// exists, and again after it so the stored choice and any scheduling have finished.
		Robolectric.buildActivity(StartPage.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void run(ServiceController<LocationCollectorService> service) {
		// Creating the service and sending one start command with flags 0 and start id 1 imitates
		// a single alarm-triggered run.
		service.create().startCommand(0, 1);
		settle();
	}

	/**
	 * Only alarms whose PendingIntent targets LocationCollectorService are counted, so alarms of
	 * other services do not change the result.
	 */
	private int scheduledRuns() {
		int n = 0;
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(LocationCollectorService.class.getName())) n++;
		}
		return n;
	}

	@Test
	public void afterYesTheLastKnownLocationReachesTheServerWithTheRegisteredId() throws Exception {
		answer(AlertDialog.BUTTON_POSITIVE);
		run(Robolectric.buildService(LocationCollectorService.class));
		String sent = get("locations.json");
		// The sent text is passed as the failure message so a mismatch shows what arrived; it must
		// contain mi 1 followed by the fix's coordinates.
		assertTrue(sent, sent.contains("\"mi\":1,\"lat\":47.218500,\"lon\":15.625000"));
		// After one run exactly one collector alarm is pending.
		assertEquals(1, scheduledRuns());
	}

	@Test
	public void afterNoNothingIsSentOrScheduled() {
		answer(AlertDialog.BUTTON_NEGATIVE);
		run(Robolectric.buildService(LocationCollectorService.class));
		// After no, the server has no locations.json file at all and no collector alarm exists.
		assertFalse(new File(data.getRoot(), "locations.json").exists());
		assertEquals(0, scheduledRuns());
	}

	@Test
	public void afterTheStopTimeNothingIsSentOrScheduled() {
		answer(AlertDialog.BUTTON_POSITIVE);
		// The count after yes is kept because answering the prompt may already schedule a run; a
		// run after the stop time must add none.
		int before = scheduledRuns();
		ServiceController<LocationCollectorService> service = Robolectric.buildService(LocationCollectorService.class);
		final Resources late = withValue(app.getResources(), R.string.stop_loc_time, "01.01.2020 00:00:00");
		// The base context is swapped before the service is created, so its first run already
		// reads a stop_loc_time in the past from the wrapper's resources.
		ReflectionHelpers.setField(service.get(), "mBase", new ContextWrapper(app.getBaseContext()) {
			@Override
			public Resources getResources() {
				return late;
			}
		});
		run(service);
		assertFalse(new File(data.getRoot(), "locations.json").exists());
		assertEquals(before, scheduledRuns());
	}

	@Test
	public void theBootReceiverStartsTheServices() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService pops from a queue, so the collector must be started first and the
		// message poller second.
		assertEquals(LocationCollectorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(MessagePollingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
