/*
 * Shows a rally map: onCreate starts a background task that parses KML placemarks for places and
 * for each special stage, and on the UI thread these become markers, red track polylines and
 * buttons in a collapsible find-locations list. Static setters let other screens request a camera
 * position or a stage before the activity opens, and onCreate, onResume or the parsing task use
 * that request once and then clear it. A click on an info window is routed by its snippet text to
 * a directions dialog, the video screen or a new tracker fetch. Tracker replies come back through
 * FileCache to data_listener, which keeps at most one car marker on the map.
 */
package at.pervasive.rallyeweiz;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import at.pervasive.rallyeweiz.GenericDialogFragment.GenericDialogListener;
import at.pervasive.rallyeweiz.media.VideoActivity;
import at.pervasive.rallyeweiz.networking.FileCache;
import at.pervasive.rallyeweiz.networking.FileCache.CacheType;
import at.pervasive.rallyeweiz.networking.FileCache.DataReceivedListener;
import at.pervasive.rallyeweiz.teams.Teams;
import at.pervasive.rallyeweiz.teams.Teams.Team;
import at.pervasive.rallyeweiz.teams.Teams.TrackerInfo;
import at.pervasive.rallyeweiz.utils.Settings;
import at.pervasive.rallyeweiz.widgets.CollapsibleView;
import at.pervasive.vcm.app.map.course.KMLParser;
import at.pervasive.vcm.app.map.course.Placemark;

import com.androidquery.AQuery;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * Map, displaying car locations (tracker), places (service parks and the like),
 * special stages etc.
 */
public class RallyMapActivity extends NavDrawerActivity implements
	GenericDialogListener, OnInfoWindowClickListener {
	/**
	 * Default camera centre, used with zoom 11 when no map_target is pending.
	 */
	private static final LatLng WEIZ = new LatLng(47.217061, 15.623231);
	/**
	 * Pending 1-based stage number to zoom to, with -1 meaning none. It is static so it can be set
	 * before the activity starts, and it is reset to -1 by whichever of onProgressUpdate or
	 * onResume applies it first.
	 */
	private static int map_target_ss = -1;
	/**
	 * Pending camera target, or null. onCreate or onResume applies it once the map exists and then
	 * clears it.
	 */
	private static LatLonZoom map_target;

	/**
	 * Takes effect on the next onCreate or onResume that has a map, and only once.
	 */
	public static void setMapLocationZoom(double lat, double lon,
		int zoom) {
		map_target = new LatLonZoom(lat, lon, zoom);
	}

	/**
	 * ss is 1-based and matches the keys of ss_camera_updates, which are both ss_idx + 1 and the
	 * shared-with number.
	 */
	public static void setMapTargetSS(int ss) {
		map_target_ss = ss;
	}

	/** The map showing tracks, places and car locations. */
	private GoogleMap map;
	/**
	 * slide_left_in is played when the controls panel is shown, and slide_right_out when it is
	 * hidden.
	 */
	private Animation slide_left_in;
	private Animation slide_up_in;
	private Animation slide_right_out;
	private Animation fade_out;
	// whether the device has google services installed
	private boolean has_services;
	// hold all special stages related stuff, like the track, start, etc
	// so we can easily show/hide these all at once
	private ArrayList<SSMarkers> stages;
	/**
	 * Markers built from the places KML; togglePlaces changes the visibility of all of them.
	 */
	private ArrayList<Marker> places;

	private ImageButton show_hide_btn;
	private ImageButton track_btn;

	private ImageButton poi_btn;
	/**
	 * One visibility flag for all stage groups. The track button flips it, and choosing a stage or
	 * actionpoint entry forces it back to true.
	 */
	private boolean stages_visible;
	private Resources res;
	private View controls_layout;
	/**
	 * Position of the last marker whose info window asked for directions. onDialogPositive reads
	 * it, and onSaveInstanceState keeps it across a rotation.
	 */
	private LatLng marker_position;
	// for storing and remembering the on-screen marker
	private Marker car_marker;
	private View car_location_progress;
	/**
	 * Team id of the car marker on the map, so a click on its info window fetches that same team
	 * again.
	 */
	private int current_car_marker_id;

	/**
	 * Kept so onDestroy can cancel a parse that is still running.
	 */
	private ParseMapItemsTask parsing_task;
	/**
	 * The task asks this for a track with getTrack first and stores newly parsed tracks with
	 * putTrack, so a stored track is reused instead of parsed again.
	 */
	private SpecialStages ss_info;

	private FileCache cache;
	private DataReceivedListener data_listener;
	private Teams fav_teams;

	/**
	 * Keyed by the marker ids of each stage's start and end markers. onInfoWindowClick ignores
	 * clicks on markers found here.
	 */
	private Map<String, SSMarkers> ss_markers;
	/**
	 * One stage view can sit under two keys, the stage's own 1-based number and its shared-with
	 * number, so asking for either stage of a shared pair zooms to the same view.
	 */
	private SparseArray<CameraUpdate> ss_camera_updates;

	private LinearLayout find_locs_ll;
	/**
	 * Category title to section, so every entry with the same title goes into one section.
	 */
	private Map<String, CollapsibleView> loc_categories;

	// give the data receiver something to react to
	public RallyMapActivity() {
		// The listener reads fields that onCreate and onResume set. It only gets data after
		// fetchCarLocation has sent a request, and by then those fields are set.
		data_listener = new DataReceivedListener() {

			@Override
			public void onDataReceived(String tracker_data) {
				// Hidden first so the spinner disappears on every outcome, including the failure
				// returns below.
				car_location_progress.setVisibility(View.GONE);
				// remove the previously set marker (if any)
				if (car_marker != null)
					car_marker.remove();

				// The old car marker is already gone at this point, so a failed fetch leaves no
				// car on the map.
				if (tracker_data == null
					|| tracker_data.length() == 0) {
					Toast.makeText(RallyMapActivity.this,
						R.string.mm_fetching_location_failed,
						Toast.LENGTH_LONG).show();
					return;
				}

				try {
					TrackerInfo ti = new TrackerInfo(
						tracker_data);
					// TrackerInfo parses the JSON reply; an invalid result gets the same toast as
					// an empty reply.
					if (!ti.valid) {
						Toast.makeText(
							RallyMapActivity.this,
							R.string.mm_fetching_location_failed,
							Toast.LENGTH_LONG)
							.show();
						return;
					}
					// find data matching the current team
					Team team = fav_teams.getTeam(ti.id);
					// Only favourite teams are shown. A reply for any other team id returns with
					// no marker and no toast.
					if (team == null) {
						return;
					}

					// The timestamp is in seconds, so it is multiplied by 1000 for Date, e.g. 1000
					// s becomes 1,000,000 ms. The snippet's second line is the help text;
					// onInfoWindowClick checks for it to recognise the car marker.
					String timestring = Utils.ACCURATE_TIME_OF_DAY_FORMAT
						.format(new Date(
							ti.timestamp * 1000));
					// guess we're fine!
					String info = String
						.format(Locale.GERMAN, "%s %s\n%s",
							res.getString(R.string.mm_fetched_location_info_datetime),
							timestring,
							res.getString(R.string.mm_fetched_location_info_help));
					car_marker = map
						.addMarker(new MarkerOptions()
							.position(
								ti.location)
							.title(team.getDriver().last_name
								+ ", "
								+ team.getCopilot().last_name)
							.snippet(info)
							.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_map_car))
							.draggable(false));
					// Opens the info window at once so the fix time shows without a tap.
					car_marker.showInfoWindow();
					// Stored so that clicking this marker's info window fetches the same team
					// again.
					current_car_marker_id = ti.id;

					// car found, center the map on it
					map.animateCamera(CameraUpdateFactory
						.newLatLngZoom(ti.location,
							15));
				}
				catch (JSONException e) {
					// Malformed JSON shows the same failure toast as an empty or invalid reply.
					Toast.makeText(RallyMapActivity.this,
						R.string.mm_fetching_location_failed,
						Toast.LENGTH_LONG).show();
				}
			}

			@Override
			@SuppressWarnings("unused")
			public String onUpdateReceived(String last_data,
				String current_data) {
				return null;
			}
		};
	}

	/**
	 * Groups every map object of one special stage so they can be shown or hidden together. Only
	 * the lower-numbered stage of a shared pair gets a group, because the task skips the other
	 * one.
	 */
	private final class SSMarkers {
		public int ss_id;
		public Marker start;
		public Marker end;
		public Marker video;
		public String video_link;
		public ArrayList<Marker> actionpoints;
		public Polyline track;

		public SSMarkers(int ss_id) {
			this.ss_id = ss_id;
			actionpoints = new ArrayList<Marker>();
		}

		/**
		 * Each part stays null if its placemark was absent from the stage's KML, hence the checks.
		 */
		public void setVisible(boolean visible) {
			if (track != null)
				track.setVisible(visible);
			if (start != null)
				start.setVisible(visible);
			if (end != null)
				end.setVisible(visible);
			if (video != null)
				video.setVisible(visible);

			for (Marker m : actionpoints) {
				m.setVisible(visible);
			}
		}
	}

	/**
	 * Holds the camera target passed to setMapLocationZoom until the map applies it.
	 */
	public static final class LatLonZoom {
		public double lat, lon;
		public int zoom;

		public LatLonZoom(double lat, double lon, int zoom) {
			this.lat = lat;
			this.lon = lon;
			this.zoom = zoom;
		}
	}

	/**
	 * Fills the default info window with the marker title, the first snippet line as info and any
	 * further lines as help text.
	 */
	private final class MultilineInfoWindowAdapter implements
		InfoWindowAdapter {
		private LayoutInflater inflater;

		public MultilineInfoWindowAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		// use the default info window frame
		public View getInfoWindow(Marker marker) {
			// Returning null keeps the map's standard frame; only its contents come from
			// getInfoContents.
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			View ret = inflater.inflate(
				R.layout.multiline_info_window, null);
			AQuery aq = new AQuery(ret);
			aq.id(R.id.mlwi_title).text(marker.getTitle());
			// Example: the snippet "Start 10:00\nTap here\nmore" gives info "Start 10:00" and help
			// "Tap here\nmore". A snippet with no newline hides the help view.
			String[] info = marker.getSnippet().split("\n");
			aq.id(R.id.mlwi_info).text(info[0]);

			if (info.length >= 2) {
				String help = "";
				for (int i = 1; i < info.length; i++) {
					help += info[i];
					if (i != info.length - 1)
						help += "\n";
				}
				aq.id(R.id.mlwi_help).text(help);
			}
			else {
				aq.id(R.id.mlwi_help).visibility(View.GONE);
			}
			return ret;
		}
	}

	/** Holds the types of items we support on the map. */
	private enum ItemType {
		PLACES, SP
	}

	/**
	 * Asynchronously parse the POIs (restaurants, service parks, ...) and
	 * special stages and build up the corresponding objects needed for an
	 * interactive experience.
	 * 
	 * <br>
	 * <br>
	 * Should be called with <i>null, null</i> as parameters, which are ignored.
	 */
	private final class ParseMapItemsTask extends
		AsyncTask<Void, Object, Void> {
		/**
		 * Stroke width of each stage track polyline, in pixels.
		 */
		private final float SP_LINE_WIDTH = 8;

		@Override
		@SuppressWarnings("unused")
		protected Void doInBackground(Void... params) {
			// Only parsing runs here, off the UI thread. Every map object is created in
			// onProgressUpdate, because GoogleMap may only be used on the main thread.
			LinkedList<Placemark> places = getPlacemarksFromParser(res
				.getString(R.string.file_places_kml));
			// Places are published first. The loop then publishes one track per stage.
			// getSharedWith gives the 1-based number of a partner stage, or 0 for none, and a
			// stage is skipped when its partner's number is lower than its own. Example: stages 2
			// and 5 share a track, so index 1 (2 > 5 is false) is published and index 4 (5 > 2) is
			// skipped.
			publishProgress(ItemType.PLACES, places);

			// find a SP's points
			for (int i = 0; i < ss_info.stage_count; i++) {
				// is this stage shared with another one that was published
				// before?
				if (ss_info.getSharedWith(i) > 0
					&& (i + 1) > ss_info.getSharedWith(i))
					continue;

				// Reuse a stored track if there is one; otherwise parse the stage's KML file and
				// store the result.
				LinkedList<Placemark> sp_pms = ss_info.getTrack(i);
				if (sp_pms == null) {
					sp_pms = getPlacemarksFromParser(ss_info
						.getTrackXmlFilename(i));
					ss_info.putTrack(i, sp_pms);
				}
				// The 0-based index travels as the third value so onProgressUpdate knows which
				// stage the points belong to.
				publishProgress(ItemType.SP, sp_pms, i);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// values holds the item type, then the placemarks, and for SP also the stage index.
			ItemType type = (ItemType) values[0];
			LinkedList<Placemark> points = (LinkedList<Placemark>) values[1];

			// map is null when services are missing or after onDestroy cleared it; updates that
			// arrive then are dropped.
			if (map == null)
				return;

			// super generic texts
			String snippet_text_dirs = res
				.getString(R.string.mm_snippet_text_directions_query);

			// snippet_text_dirs marks the markers whose info window opens the directions dialog;
			// onInfoWindowClick compares snippets against it for equality.
			String snippet_text_ss = null;

			switch (type) {
				case PLACES:
					// check every item and discard all unknown ones
					for (Placemark pm : points) {
						// img stays -1 for unknown placemark names, so the img > 0 check drops
						// them; Android resource ids are positive.
						int img = -1;
						String category = null;
						if (pm.name.equalsIgnoreCase("servicepark")) {
							img = R.drawable.ic_map_service_park;
							category = res
								.getString(R.string.drawer_find_locs_sp);
						}
						else if (pm.name.equalsIgnoreCase("restaurant")) {
							img = R.drawable.ic_map_restaurant;
							category = res
								.getString(R.string.drawer_find_locs_sp);
						}
						else if (pm.name.equalsIgnoreCase("building")) {
							img = R.drawable.ic_map_category_find;
							category = res
								.getString(R.string.drawer_find_locs_sp);
						}

						if (img > 0) {
							// Only the first coordinate is used. Each kept place also gets a
							// find-locations button at zoom 15.
							places.add(map.addMarker(new MarkerOptions()
								.position(pm.coordinates[0])
								.title(pm.description)
								.snippet(snippet_text_dirs)
								.icon(BitmapDescriptorFactory
									.fromResource(img))
								.draggable(false)));
							addToFindLocationsList(category, pm.description,
								pm.coordinates[0], 15f, LocationType.POI, -1);
						}
					}
					break;

				case SP:
					// Stage index is 0-based; the displayed stage number is ss_idx + 1.
					int ss_idx = (Integer) values[2];
					SSMarkers tmpss = new SSMarkers(ss_idx);

					String ss_text = res.getString(R.string.mm_schedule_ss);
					String ss_closed = res
						.getString(R.string.mm_closing_time_ss);
					String ss_starts = res
						.getString(R.string.mm_starting_time_ss);
					// The first line is "name - length km" with two decimals in German style, e.g.
					// 12.5 becomes "12,50 km". The following lines give the road-closing date, the
					// closing and reopening times, and the start times of this stage and its
					// partner.
					snippet_text_ss = String.format(Locale.GERMAN,
						"%s - %.2f km\n%s",
						ss_info.getName(ss_idx),
						ss_info.getTrackLength(ss_idx),
						String.format(Locale.GERMAN, "%s\n%s %s - %s\n%s %s/%s",
							Utils.DAY_AND_DATE_FORMAT
								.format(SpecialStages.me
									.getRoadClosingTime(ss_idx)),
							ss_closed, SpecialStages.me
								.getRoadClosingTimeString(ss_idx),
							SpecialStages.me
								.getRoadReopeningTimeString(ss_idx),
							ss_starts,
							SpecialStages.me.getStartTimeString(ss_idx),
							SpecialStages.me
								.getStartTimeString(SpecialStages.me
									.getSharedWith(ss_idx) - 1)));

					for (Placemark pm : points) {
						// The placemark name sets its role. All names are compared ignoring case
						// except ss_view, which must match exactly.
						if (pm.name.equalsIgnoreCase("ss_video_link")) {
							String snippet_text_vid = String
								.format("%s\n(%s)",
									res.getString(R.string.mm_ss_video_snippet),
									res.getString(R.string.mm_ss_video_snippet_watch));
							// The link is kept on the group so that a click on the camera marker
							// can open VideoActivity with it.
							tmpss.video_link = pm.description;
							// Example title: stage index 1 shared with stage 5 gives "<ss_text>
							// 2/5 - <name>".
							tmpss.video = map
								.addMarker(new MarkerOptions()
									.position(
										pm.coordinates[0])
									.title(String
										.format(Locale.GERMAN,
											"%s %d/%d - %s",
											ss_text,
											ss_idx + 1,
											ss_info.getSharedWith(ss_idx),
											ss_info.getName(ss_idx)))
									.snippet(snippet_text_vid)
									.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.ic_map_camera))
									.draggable(false));
						}
						else if (pm.name.equalsIgnoreCase("ss_start")) {
							// anchor(0, 1) pins the bottom-left corner of the flag icon on the
							// point, instead of the default bottom centre.
							tmpss.start = map
								.addMarker(new MarkerOptions()
									.anchor(0, 1)
									.position(
										pm.coordinates[0])
									.title(pm.description)
									.snippet(snippet_text_ss)
									.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.ic_map_ss_start))
									.draggable(false));
						}
						else if (pm.name.equalsIgnoreCase("ss_end")) {
							tmpss.end = map
								.addMarker(new MarkerOptions()
									.anchor(0, 1)
									.position(
										pm.coordinates[0])
									.title(pm.description)
									.snippet(snippet_text_ss)
									.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.ic_map_ss_end))
									.draggable(false));
						}
						else if (pm.name.equals("ss_view")) {
							// An ss_view placemark carries the camera target in coordinates[0] and
							// the zoom level in the longitude of coordinates[1]; a longitude of 13
							// means zoom 13.
							addToFindLocationsList(res
								.getString(R.string.drawer_find_locs_ss_view),
								pm.description, pm.coordinates[0],
								(float) pm.coordinates[1].longitude,
								LocationType.SS, -1);

							int shared_with = ss_info.getSharedWith(ss_idx);
							CameraUpdate cu = CameraUpdateFactory
								.newLatLngZoom(pm.coordinates[0],
									(float) pm.coordinates[1].longitude);

							// Stored under both stage numbers of a shared pair. For an unshared
							// stage the second put writes key 0.
							ss_camera_updates.put(ss_idx + 1, cu);
							ss_camera_updates.put(shared_with, cu);

							// The pending stage is applied when either number matches. It is reset
							// first so onResume does not animate to it again.
							if (map_target_ss == ss_idx + 1
								|| (shared_with > 0 && shared_with == map_target_ss)) {
								map_target_ss = -1;
								map.animateCamera(cu);
							}
						}
						// yeah, actionpoints are points on the track,
						// but somehow i prefer to put them in the directions
						// group
						else if (pm.name.equalsIgnoreCase("ap")) {
							// Actionpoints use the directions snippet, so clicking their info
							// window offers directions.
							tmpss.actionpoints.add(map
								.addMarker(new MarkerOptions()
									.position(
										pm.coordinates[0])
									.title(pm.description)
									.snippet(snippet_text_dirs)
									.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.ic_map_ap))
									.draggable(false)));
							addToFindLocationsList(
								res.getString(R.string.drawer_find_locs_ap),
								pm.description,
								pm.coordinates[0], 15f, LocationType.AP, -1);
						}
					}

					// Both start and end markers are dereferenced here, so every stage KML has to
					// contain ss_start and ss_end placemarks.
					ss_markers.put(tmpss.start.getId(), tmpss);
					ss_markers.put(tmpss.end.getId(), tmpss);

					// the track polyline of this stage
					PolylineOptions ss_poi_options = new PolylineOptions();
					// Coordinates of every multi-geometry placemark are appended in KML order into
					// a single polyline.
					for (Placemark pm : points) {
						if (pm.isMultiGeometry)
							ss_poi_options.add(pm.coordinates);
					}

					ss_poi_options.color(res.getColor(R.color.solid_red));
					ss_poi_options.width(SP_LINE_WIDTH);
					tmpss.track = map.addPolyline(ss_poi_options);
					stages.add(tmpss);
					break;
			}
		}

		/** Return a track of placemarks from the embedded parser. */
		private LinkedList<Placemark> getPlacemarksFromParser(String filename) {
			// The parser takes the activity as its context and exposes its result in the
			// placemarks field.
			KMLParser parser = new KMLParser(filename, RallyMapActivity.this);
			parser.parse();
			return parser.placemarks;
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		// Kept in a field because the task, the listeners and the dialogs all read strings from
		// it.
		res = getResources();
		// a directions dialog restored after a rotation still needs its marker
		if (savedInstanceState != null && savedInstanceState.containsKey("marker_position")) {
			double[] pos = savedInstanceState.getDoubleArray("marker_position");
			// The saved array holds latitude first, then longitude, as written in
			// onSaveInstanceState.
			marker_position = new LatLng(pos[0], pos[1]);
		}

		String[] menu_titles = res.getStringArray(R.array.nd_menu_items);
		setNavDrawer(menu_titles, StartPage.CLASSES);

		loc_categories = new HashMap<String, CollapsibleView>();
		// Shared cache instance; it carries the tracker requests made by fetchCarLocation.
		cache = FileCache.getInstance(getApplicationContext());

		// Capacity of 32 is only an initial size; the SparseArray grows if more stage numbers
		// arrive.
		ss_camera_updates = new SparseArray<CameraUpdate>(
			32);

		find_locs_ll = (LinearLayout) findViewById(R.id.mm_find_locs);
		car_location_progress = findViewById(R.id.mm_car_search_progress);

		ImageButton hybrid_btn = (ImageButton) findViewById(R.id.mm_hybrid_btn);
		show_hide_btn = (ImageButton) findViewById(R.id.mm_show_hide_btn);
		track_btn = (ImageButton) findViewById(R.id.mm_track_btn);
		poi_btn = (ImageButton) findViewById(R.id.mm_poi_btn);

		controls_layout = findViewById(R.id.mm_controls);

		places = new ArrayList<Marker>();

		stages = new ArrayList<SSMarkers>();
		ss_markers = new HashMap<String, SSMarkers>();
		stages_visible = true;
		// Must be set before the task starts, because doInBackground reads it at once.
		ss_info = SpecialStages.getInstance(getApplicationContext(),
			res.getString(R.string.ssp_xml));

		// init button animations
		slide_left_in = AnimationUtils.loadAnimation(getApplicationContext(),
			R.anim.slide_left_in);
		slide_right_out = AnimationUtils.loadAnimation(getApplicationContext(),
			R.anim.slide_right_out);
		slide_up_in = AnimationUtils.loadAnimation(getApplicationContext(),
			R.anim.slide_up_in);
		fade_out = AnimationUtils.loadAnimation(getApplicationContext(),
			R.anim.fade_out);

		// Switches between normal and hybrid map types; the icon always shows the type a tap
		// switches to.
		hybrid_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (map != null) {
					// handle switch
					if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
						map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
						((ImageButton) v)
							.setImageResource(R.drawable.ic_map_switch_to_satellite);
					}
					else {
						map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						((ImageButton) v)
							.setImageResource(R.drawable.ic_map_switch_to_hybrid);
					}
				}
			}
		});

		track_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (stages != null) {
					// Flips the shared flag and the button icon, then applies the flag to every
					// stage group built so far.
					if (stages_visible) {
						stages_visible = false;
						track_btn
							.setImageResource(R.drawable.ic_map_show_tracks);
					}
					else {
						stages_visible = true;
						track_btn
							.setImageResource(R.drawable.ic_map_hide_tracks);
					}

					// kinda useless since keeping track of 3 parts of all SS in
					// an extra object, oh wellie
					for (SSMarkers ss : stages) {
						ss.setVisible(stages_visible);
					}
				}
			}
		});

		poi_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// false makes togglePlaces flip every place marker rather than only ensuring they
				// are shown.
				togglePlaces(RallyMapActivity.this, false);
			}
		});

		show_hide_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The panel's visibility alone decides whether this tap shows or hides it.
				if (controls_layout.getVisibility() == View.GONE) {
					show_hide_btn
						.setImageResource(R.drawable.ic_map_hide_controls);
					controls_layout.startAnimation(slide_left_in);
					controls_layout.setVisibility(View.VISIBLE);
				}
				else {
					hideControls();
				}
			}
		});

		// parse POIs, STPs, SSP points, tracks, etc
		parsing_task = new ParseMapItemsTask();
		// Progress updates are posted to the main thread and run only after onCreate returns, so
		// map is set, or still null, by the time they arrive.
		parsing_task.execute(null, null);

		has_services = true;
		// get the map
		if (map == null) {
			// getMap returns null when the map could not be created, e.g. without Play services.
			map = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mm_map)).getMap();

			if (map == null) {
				// when the google services were not found, prompt the user
				// to install them
				int rc = MapsInitializer.initialize(this);
				// A non-zero result means initialisation failed. The activity stays open without
				// the bottom controls, and onResume offers to install the services.
				if (rc != 0) {
					// at least do launch the activity
					has_services = false;
					findViewById(R.id.mm_bottom_ll).setVisibility(View.GONE);
					return;
				}
			}

			// The position and the zoom are applied as two separate camera moves, and the pending
			// target is then cleared.
			if (map_target != null) {
				map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
					map_target.lat, map_target.lon)));
				map.moveCamera(CameraUpdateFactory.zoomTo(map_target.zoom));
				map_target = null;
			}
			else {
				map.moveCamera(CameraUpdateFactory.newLatLng(WEIZ));
				map.moveCamera(CameraUpdateFactory.zoomTo(11f));
			}

			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

			// Set up only when the map exists, so snippets are shown on several lines and clicks
			// reach onInfoWindowClick.
			map.setInfoWindowAdapter(new MultilineInfoWindowAdapter(
				LayoutInflater.from(this)));
			map.setOnInfoWindowClickListener(this);
		}
	}

	/** Hide the map controls if they are shown. */
	private void hideControls() {
		// Visibility is set to GONE before the exit animation starts on the panel.
		controls_layout.setVisibility(View.GONE);
		controls_layout.startAnimation(slide_right_out);
		show_hide_btn
			.setImageResource(R.drawable.ic_map_show_controls);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The install dialog is shown again on every resume while the services are missing.
		if (!has_services) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);

			alertDialogBuilder
				.setTitle("Google Play Services")
				.setMessage(
					res.getString(R.string.error_msg_received_resultcode_no_google_play))
				.setCancelable(true)
				.setPositiveButton(
					res.getString(R.string.error_msg_get_google_play),
					new DialogInterface.OnClickListener() {

						// Three attempts in turn: the store's web page opened in the store app,
						// then a market-scheme link in the store app, then the web page with no
						// package set so a browser can open it.
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							Intent market_intent = null;
							try {
								market_intent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
								market_intent
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

								market_intent
									.setPackage("com.android.vending");
								startActivity(market_intent);
							}
							catch (ActivityNotFoundException anfe) {
								try {
									market_intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.google.android.gms"));
									market_intent
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
									market_intent
										.setPackage("com.android.vending");
									startActivity(market_intent);
								}
								catch (ActivityNotFoundException anfe2) {
									market_intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
									market_intent
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
									startActivity(market_intent);
								}
							}

						}
					})
				.setNegativeButton(
					res.getString(R.string.error_msg_cancel_google_play),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}

		// The favourite teams section is rebuilt on every resume: existing entries are cleared,
		// then one button is added per team, and the first pass creates the section.
		String loc_category = res
			.getString(R.string.drawer_find_locs_favorite_teams);

		// programmatically init the favorite teams section
		// needed to refresh the list when adding a new team
		CollapsibleView fav_teams_cv = loc_categories.get(loc_category);
		if (fav_teams_cv != null)
			fav_teams_cv.clearContent();

		fav_teams = Teams.getInstance(getApplicationContext());

		// Team entries carry no position; their click fetches the car location instead.
		for (Team team : fav_teams.getTeams().values()) {
			addToFindLocationsList(loc_category,
				team.getDriver().last_name, null, 15, LocationType.TEAM, team
					.getTeamID());
		}

		if (map_target != null && map != null) {
			map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
				map_target.lat, map_target.lon)));
			map.moveCamera(CameraUpdateFactory.zoomTo(map_target.zoom));
			map_target = null;
		}
		// If the stage's camera update does not exist yet because parsing is still running,
		// map_target_ss is kept and onProgressUpdate applies it later.
		if (map_target_ss >= 0) {
			CameraUpdate cu = ss_camera_updates.get(map_target_ss);
			if (cu != null) {
				map_target_ss = -1;
				map.animateCamera(cu);
			}
		}

		// hide the controls shortly after resuming
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 500 ms after resume and hides the panel only if it is still visible.
				if (controls_layout.getVisibility() == View.VISIBLE) {
					hideControls();
				}
			}
		}, 500);

		Settings.getInstance(getApplicationContext()).showHelpIfNecessary("RallyMapActivity",
				R.string.help_text_map_activity, getSupportFragmentManager(), null);
	}

	/**
	 * Toggle place markers' visibility.
	 * 
	 * @param show_default
	 *            show places even if some are already visible
	 */
	private static void togglePlaces(RallyMapActivity act, boolean show_default) {
		// Hidden markers are shown and visible ones hidden. With show_default, the first visible
		// marker ends the loop without changing the icon. Example: all hidden leads to all shown
		// and the hide icon; all visible without show_default leads to all hidden and the find
		// icon.
		boolean toggled_on = false;
		for (Marker marker : act.places) {
			if (!marker.isVisible()) {
				toggled_on = true;
				marker.setVisible(true);
			}
			else if (show_default) {
				return;
			}
			else
				marker.setVisible(false);
		}

		// The icon depends only on whether at least one marker was switched on.
		if (toggled_on == true)
			act.poi_btn.setImageResource(R.drawable.ic_map_hide_places);
		else
			act.poi_btn.setImageResource(R.drawable.ic_map_find_places);
	}

	@Override
	public void onDestroy() {
		// The task is cancelled first so it cannot publish onto a map that is being cleared.
		if (parsing_task != null) {
			parsing_task.cancel(true);
			parsing_task = null;
		}
		// clear all markers and polylines from the map
		if (map != null) {
			map.clear();
			map = null;
		}

		// Drops the pending tracker request so data_listener gets no reply once the map is gone.
		cache.cancel(data_listener);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean done = false;
		// Back first closes the controls panel; only when the panel is hidden does it reach the
		// superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
			&& controls_layout.getVisibility() == View.VISIBLE) {
			hideControls();
			done = true;
		}

		if (!done)
			return super.onKeyDown(keyCode, event);
		else
			return true;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Clicks are routed by snippet text, because the snippet is the only thing that tells the
		// marker kinds apart.
		String info = marker.getSnippet();

		// "show video" / "fetch car location" or smth else was clicked
		String directions = res
			.getString(R.string.mm_snippet_text_directions_query);
		String ss_view = res.getString(R.string.mm_ss_video_snippet);
		String car_loc = res
			.getString(R.string.mm_fetched_location_info_help);
		// Stage start and end markers only show the schedule, so clicks on them do nothing.
		if (!ss_markers.containsKey(marker.getId())) {
			if (directions.equals(info)) {
				// Stored before the dialog opens so onDialogPositive has it, even after a
				// rotation.
				marker_position = marker.getPosition();
				GenericDialogFragment gdf = new GenericDialogFragment();
				gdf.setParameters(this,
					R.string.dir_request_dialog_title,
					R.string.dir_request_dialog_message,
					R.string.dir_request_dialog_positive_text);
				gdf.setCancelable(true);

				gdf.show(getSupportFragmentManager(), "DirectionsDialog");

			}
			else if (marker.getSnippet().contains(ss_view)) {
				// Finds the group that owns this camera marker; contains is needed because the
				// video snippet has a second line.
				for (SSMarkers ss : stages) {
					if (marker.equals(ss.video)) {
						if (ss.video_link != null) {
							Intent intent = new Intent(this,
								VideoActivity.class);
							intent
								.putExtra(
									"at.pervasive.rallyeweiz.media:VIDEO_EXTRA_URL",
									ss.video_link);
							startActivity(intent);
						}
						else {
							return;
						}
					}
				}
			}
			else if (marker.getSnippet().contains(car_loc)) {
				// this gets called when a car marker is clicked
				fetchCarLocation(current_car_marker_id);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only a known directions target is saved, as latitude then longitude.
		super.onSaveInstanceState(outState);
		if (marker_position != null)
			outState.putDoubleArray("marker_position",
				new double[] { marker_position.latitude, marker_position.longitude });
	}

	@Override
	public void onDialogPositive() {
		// Locale.UK gives dots as decimal separators in the link, e.g. 47.217061 rather than the
		// German 47,217061.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
			Locale.UK, res
				.getString(R.string.mm_directions_map_link),
			marker_position.latitude, marker_position.longitude)));
		startActivity(intent);
	}

	/**
	 * Cancelling the directions dialog needs no action.
	 */
	@Override
	public void onDialogNegative() {
	}

	/**
	 * comment is the category title; entries that share a title go into one collapsible section.
	 */
	private void addToFindLocationsList(String comment, String name,
		LatLng position, float zoomlevel, LocationType type, int team_id) {
		LinearLayout.LayoutParams wrap_params = new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT);

		// The section for a new title is created once, appended to the list and remembered in
		// loc_categories.
		CollapsibleView cv = loc_categories.get(comment);
		if (cv == null) { // we need to create a new comment CV
			cv = new CollapsibleView(this);
			cv.setLayoutParams(wrap_params);

			cv.setTitleText(comment);
			cv.setTitleSize(res
				.getDimensionPixelSize(R.dimen.compound_buttons_text_size));

			find_locs_ll.addView(cv);
			loc_categories.put(comment, cv);
		}

		// Inflated against cv with attachToRoot false so it gets the right layout params;
		// addContent then attaches it.
		Button loc = (Button) getLayoutInflater().inflate(
			R.layout.compound_left_button, cv, false);
		loc.setText(name);
		loc.setTextColor(getResources().getColor(R.color.gpb_text_primary));
		loc.setOnClickListener(new FindLocationListener(position, zoomlevel,
			type, team_id));
		cv.addContent(loc);
	}

	/**
	 * Decides what a find-locations click does before or instead of moving the camera.
	 */
	enum LocationType {
		POI, SS, AP, TEAM
	}

	/**
	 * Each button gets its own listener holding its target, zoom, kind and team id.
	 */
	private final class FindLocationListener implements OnClickListener {
		private LatLng pos;
		private float zoom;
		private LocationType type;
		private int id;

		public FindLocationListener(LatLng position, float zoomlevel,
			LocationType type, int id) {
			pos = position;
			zoom = zoomlevel;
			this.type = type;
			this.id = id;
		}

		@Override
		public void onClick(View v) {
			if (map == null)
				return;
			// The panel is hidden first so the map is not covered.
			hideControls();

			switch (type) {
				case POI:
					// true shows all places unless one is already visible.
					togglePlaces(RallyMapActivity.this, true);
					break;
				case AP:
				case SS:
					// Stage and actionpoint entries make the tracks visible again if the user had
					// hidden them.
					if (!stages_visible) {
						stages_visible = true;
						track_btn
							.setImageResource(R.drawable.ic_map_hide_tracks);

						// kinda useless since keeping track of 3 parts of all
						// SS in an extra object, oh wellie
						for (SSMarkers ss : stages) {
							ss.setVisible(stages_visible);
						}
					}
					break;
				case TEAM:
					// Returns early because team entries have no position; the camera moves once
					// data_listener receives the fix.
					fetchCarLocation(id);
					return;
			}

			// Zoom is 15 for places and actionpoints, and the level taken from the ss_view
			// placemark for stages.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, zoom));
		}
	}

	private void fetchCarLocation(int team_id) {
		// The request body is a small JSON object, e.g. team 42 gives {"team":42}. NO_CACHE asks
		// for a fresh reply from the tracker server instead of a stored copy.
		String get_params = String.format(Locale.GERMAN,
			"{\"team\":%d}", team_id);

		// fetch car location from the server, bypassing the cache
		cache.getData(
			res.getString(R.string.mm_tracker_url),
			get_params,
			0,
			data_listener, CacheType.NO_CACHE);
		// The spinner stays visible until data_listener hides it when the reply arrives.
		car_location_progress.setVisibility(View.VISIBLE);
	}
}
