/*
 * Drives the rally map activity and reads the GoogleMap's marker, polyline, info-window adapter
 * and click-listener fields to check what the map shows. The fixed content is 11 markers and 2
 * stage tracks. Tests that need car positions write tracker.json and start the rally server. They
 * also add a followed team before opening the map, so the find-locations list gets a Meine Teams
 * group. A last test checks the placemark kinds that the KML parser reads from one track file.
 */
package at.pervasive.rallyeweiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.pervasive.rallyeweiz.media.VideoActivity;
import at.pervasive.rallyeweiz.teams.Teams;
import at.pervasive.rallyeweiz.widgets.CollapsibleView;
import at.pervasive.vcm.app.map.course.KMLParser;
import at.pervasive.vcm.app.map.course.Placemark;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MapTest extends AppTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private RallyMapActivity activity;

	private GoogleMap open(Intent intent) {
		// A null intent opens the plain map; the results-page test passes the intent the page
		// started, to aim the camera.
		activity = Robolectric.buildActivity(RallyMapActivity.class, intent).setup().get();
		// Waits for the background loading, so the markers and lists are in place before the map
		// is read.
		settle();
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mm_map)).getMap();
	}

	private Marker marker(GoogleMap map, String title) {
		// Returns the first marker with exactly that title, or null.
		for (Marker m : map.markers)
			if (title.equals(m.getTitle())) return m;
		return null;
	}

	/** The find-locations list: category title to its entries. */
	private Map<String, String> findLocations() {
		Map<String, String> out = new HashMap<String, String>();
		LinearLayout list = (LinearLayout) activity.findViewById(R.id.mm_find_locs);
		for (int i = 0; i < list.getChildCount(); i++) {
			CollapsibleView cv = (CollapsibleView) list.getChildAt(i);
			// Child 1 of each collapsible group holds its entries; a repeated title would
			// overwrite the earlier group.
			out.put(cv.getTitleText().toString(), PagesTest.texts(cv.getChildAt(1)).toString());
		}
		return out;
	}

	@Test
	public void placesStagesTracksAndTheirButtons() {
		GoogleMap map = open(null);
		assertEquals(11, map.markers.size());
		assertEquals(2, map.polylines.size());
		assertEquals(4, map.polylines.get(0).getPoints().size());
		assertEquals(47.24, marker(map, "Start Weizklamm").getPosition().latitude, 1e-9);
		assertTrue(marker(map, "SP 1/3 - Weizklamm").getSnippet().startsWith("Video"));
		assertEquals("[Serviceplatz Weiz, Gasthof am Ring, Rallyezentrum Kunsthaus]", findLocations().get("Orte"));
		assertEquals("[Zuschauerzone Weizklamm, Zuschauerzone Passail]", findLocations().get("Zuschauerpunkte"));
		assertEquals("[Aktionspunkt Weizklamm, Aktionspunkt Passail]", findLocations().get("Aktionspunkte"));

		// The track button hides the stage markers and every track, then the points-of-interest
		// button hides the places. The map starts as hybrid, and the hybrid button turns it to
		// normal.
		activity.findViewById(R.id.mm_track_btn).performClick();
		assertFalse(marker(map, "Ziel Passail").isVisible());
		for (Polyline p : map.polylines) assertFalse(p.isVisible());
		activity.findViewById(R.id.mm_poi_btn).performClick();
		assertFalse(marker(map, "Gasthof am Ring").isVisible());
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		activity.findViewById(R.id.mm_hybrid_btn).performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

		// The adapter builds the info window from the marker: stage name and length, then day,
		// closure and start times.
		View window = map.adapter.getInfoContents(marker(map, "Start Weizklamm"));
		assertEquals("Weizklamm - 12,40 km", ((TextView) window.findViewById(R.id.mlwi_info)).getText().toString());
		assertEquals("Freitag 25.06.2027\nGesperrt: 12:30 - 18:30\nStart: 14:05/09:05", ((TextView) window.findViewById(R.id.mlwi_help)).getText().toString());
	}

	@Test
	public void stageTracksAreDrawnInTheColourOfSolidRed() {
		// Reads the colour from each polyline's options by reflection; 0xFFFF0000 is opaque red in
		// ARGB.
		for (Polyline p : open(null).polylines)
			assertEquals(0xFFFF0000, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(p, "options"), "color"));
	}

	@Test
	public void aStageTargetFromTheResultsPageMovesTheCamera() {
		RallyBase rally = openPage(RallyBase.class, 0);
		// Its row 1 has a view-on-map button that starts the map with a stage target.
		CollapsibleView saturday = (CollapsibleView) ((LinearLayout) rally.findViewById(R.id.cv_sslist)).getChildAt(1);
		((LinearLayout) saturday.getChildAt(1)).getChildAt(1).findViewById(R.id.ss_view_on_map).performClick();
		GoogleMap map = open(shadowOf(rally).getNextStartedActivity());
		assertEquals(47.265, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(14f, map.getCameraPosition().zoom, 1e-6);
	}

	@Test
	public void aFollowedTeamsCarIsShownFromTheTracker() throws Exception {
		// Two positions for team 3; the car marker must use the later one, latitude 47.25.
		put("tracker.json", "[{\"team_id\":3,\"time\":1782396300,\"lat\":47.24,\"lon\":15.60},{\"team_id\":3,\"time\":1782396400,\"lat\":47.25,\"lon\":15.59}]");
		startServer();
		Teams.getInstance(ctx).addTeam(Teams.parseTeam("{\"team\":[{\"team_id\":3,\"stnr\":12,\"driver_id\":31,\"firstname\":\"Max\",\"lastname\":\"Huber\","
				+ "\"nat\":\"AT\",\"driver_role\":1,\"vehicle_brand\":\"Skoda\",\"vehicle_model\":\"Fabia\",\"class\":3}]}"));
		GoogleMap map = open(null);
		assertEquals("[Huber]", findLocations().get("Meine Teams"));
		LinearLayout teams = (LinearLayout) ((CollapsibleView) ((LinearLayout) activity.findViewById(R.id.mm_find_locs)).getChildAt(0)).getChildAt(1);
		// Clicking the team's entry loads the tracker from the server, places the car and centres
		// the camera on it.
		teams.getChildAt(0).performClick();
		settle();
		Marker car = marker(map, "Huber, ");
		assertEquals(47.25, car.getPosition().latitude, 1e-9);
		assertEquals(47.25, map.getCameraPosition().target.latitude, 1e-9);

		// Replacing the file and clicking the car's info window reloads the position. The car
		// marker is moved, not added, so exactly one marker exists beyond the 11 fixed ones.
		put("tracker.json", "[{\"team_id\":3,\"time\":1782396500,\"lat\":47.27,\"lon\":15.575}]");
		map.info_window_listener.onInfoWindowClick(car);
		settle();
		assertEquals(47.27, marker(map, "Huber, ").getPosition().latitude, 1e-9);
		assertEquals(1, map.markers.size() - 11);
	}

	@Test
	public void directionsDialogAndVideoMarker() {
		GoogleMap map = open(null);
		Marker place = marker(map, "Gasthof am Ring");
		// A place's info window opens a dialog; its positive button starts a directions intent
		// with the place's coordinates at six decimals.
		map.info_window_listener.onInfoWindowClick(place);
		settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("http://maps.google.com/maps?daddr=47.219000,15.620000", shadowOf(activity).getNextStartedActivity().getDataString());

		// A stage marker's info window opens the video player with that stage's video URL instead.
		map.info_window_listener.onInfoWindowClick(marker(map, "SP 2/4 - Passail"));
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8765/videos/ss2.mp4", video.getStringExtra("at.pervasive.rallyeweiz.media:VIDEO_EXTRA_URL"));
	}

	@Test
	public void aCarWithoutATrackerPositionShowsTheError() throws Exception {
		// An empty tracker list leaves the car without a position, which is shown as a toast.
		put("tracker.json", "[]");
		startServer();
		Teams.getInstance(ctx).addTeam(new Teams.Team(4, 4, new Teams.Driver("A", "Ohne", 41, "AT", ""), null, "", 2));
		open(null);
		((LinearLayout) ((CollapsibleView) ((LinearLayout) activity.findViewById(R.id.mm_find_locs)).getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
		settle();
		assertEquals("Position des Autos nicht verfügbar", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void kmlPlacemarkKinds() {
		KMLParser parser = new KMLParser("track_ss1.kml", ctx);
		parser.parse();
		// The third placemark is a plain ss_view with several coordinates; the sixth is a
		// multi-geometry track of 4 points.
		assertEquals(6, parser.placemarks.size());
		Placemark view = parser.placemarks.get(2);
		assertEquals("ss_view", view.name);
		assertEquals(14.0, view.coordinates[1].longitude, 1e-9);
		Placemark track = parser.placemarks.get(5);
		assertTrue(track.isMultiGeometry);
		assertFalse(view.isMultiGeometry);
		assertEquals(4, track.coordinates.length);
		assertEquals(15.56, track.coordinates[3].longitude, 1e-9);
	}
}
