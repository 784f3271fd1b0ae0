/*
 * Replays a team's recorded drive through a special stage. A background task reuses the cached KML
 * placemarks or parses them, then draws start and end markers and the track polyline on the map.
 * Meanwhile a cached POST request fetches the team's GPS samples. When the JSON arrives, the
 * listener fills parallel arrays of relative times, speeds, positions and cumulative distances,
 * plots speed over time and places a car marker. The seek bar picks a sample inside the plot's
 * visible time window, and dragging or pinching the plot moves that window and recomputes the seek
 * bar's index range; both handlers are attached only after the arrays exist.
 */
package at.pervasive.rallyeweiz.teams;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import at.pervasive.rallyeweiz.R;
import at.pervasive.rallyeweiz.SpecialStages;
import at.pervasive.rallyeweiz.networking.FileCache;
import at.pervasive.rallyeweiz.utils.Settings;
import at.pervasive.vcm.app.map.course.KMLParser;
import at.pervasive.vcm.app.map.course.Placemark;

import com.androidplot.Plot;
import com.androidplot.ui.LayoutManager;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XValueMarker;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.androidplot.xy.YValueMarker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSReplayActivity extends FragmentActivity implements View.OnTouchListener {
	/**
	 * Parsing or cache lookup runs off the UI thread. The list is handed over through
	 * publishProgress, so all map drawing happens in onProgressUpdate on the UI thread. No result
	 * is returned.
	 */
	private final class ParseMapItemsTask extends AsyncTask<Object, LinkedList<Placemark>, Object> {
		private final float SP_LINE_WIDTH = 8.0f;

		@Override
		protected Object doInBackground(Object... unused) {
			// A null from getTrack means this stage has not been parsed yet. The parsed list is
			// stored with putTrack so later replays of the same stage skip the KML parsing.
			LinkedList<Placemark> map_items = ss_info.getTrack(ss_idx);
			if (map_items == null) {
				String xml_file = ss_info.getTrackXmlFilename(ss_idx);
				KMLParser map_parser = new KMLParser(xml_file, SSReplayActivity.this);
				map_parser.parse();
				map_items = map_parser.placemarks;
				ss_info.putTrack(ss_idx, map_items);
			}
			this.publishProgress(map_items);
			return null;
		}
		@Override
		protected void onProgressUpdate(LinkedList<Placemark>... map_items) {
			LinkedList<Placemark> map_items_ll = map_items[0];
			// map_view is null when getMap returned no map; then nothing is drawn.
			if (map_view != null) {
				// Both markers share one snippet; a 12.3 km stage gives "<name> - 12,30 km", with
				// a German decimal comma.
				String snippet = String.format(Locale.GERMAN,
						"%s - %.2f km",
						ss_info.getName(ss_idx),
						ss_info.getTrackLength(ss_idx)
				);
				// Draw place markers.
				for (Placemark p : map_items_ll) {
					// Only placemarks named ss_start or ss_end (any letter case) get a marker,
					// placed at their first coordinate; other names are skipped here.
					if (p.name.equalsIgnoreCase("ss_start")) {
						map_view.addMarker(new MarkerOptions()
						.anchor(0.5f,0.5f)
						.position(p.coordinates[0])
						.title(p.description)
						.snippet(snippet)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ss_start))
						.draggable(false));
					} else if (p.name.equalsIgnoreCase("ss_end")) {
						map_view.addMarker(new MarkerOptions()
						.anchor(0.5f,0.5f)
						.position(p.coordinates[0])
						.title(p.description)
						.snippet(snippet)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ss_end))
						.draggable(false));
					}
				}
				// Draw "track" lines.
				PolylineOptions plo = new PolylineOptions();
				// Coordinates of every multi-geometry placemark go into a single polyline in list
				// order, so separate pieces are joined end to start.
				for (Placemark p : map_items_ll)
					if (p.isMultiGeometry)
						plo.add(p.coordinates);
				plo
				.color(Color.BLUE)
				.width(SP_LINE_WIDTH);
				map_view.addPolyline(plo);
			}
		}
	}
	/**
	 * Turns plot domain values, which are seconds, into "m:ss" labels for Double and Integer
	 * values; any other type appends nothing, and parsing is not supported.
	 */
	private final class TimeFormat extends Format {

		@SuppressLint("DefaultLocale")
		@Override
		public StringBuffer format(Object time, StringBuffer toAppendTo, FieldPosition pos) {
			// time in s
			if (time instanceof Double) {
				final String timeString;
				final Double fTime = (Double)time;
				// minutes
				int mins = (int)fTime.doubleValue() / 60;
				// seconds
				int secs = (int)(fTime - mins * 60);
				timeString = String.format(
						Locale.GERMAN,
						"%2d:%02d",
						mins,
						secs);
				toAppendTo.append(timeString);
			} else if (time instanceof Integer) {
				final String timeString;
				final Integer fTime = (Integer)time;
				// minutes
				int mins = fTime.intValue() / 60;
				// seconds
				int secs = (fTime.intValue() - mins * 60);
				timeString = String.format(
						Locale.GERMAN,
						"%2d:%02d",
						mins,
						secs);
				toAppendTo.append(timeString);
			}
			return toAppendTo;
		}

		@Override
		public Object parseObject(String string, ParsePosition position) {
			return null;
		}

	}
	
	/** Container to cache data from earlier requests. */
	private FileCache fcache;
	/** The android shortcut. */
	private Resources res;
	/** The map showing the track. */
	private GoogleMap map_view;
	/** The map's current Projection. */
	private Projection map_projection;
	/** The car Marker on the map. */
	private Marker car;
	/** The content provider for track, positions, speeds, etc. */
	private SpecialStages ss_info;
	/** The current track's index in the content provider. */
	private int ss_idx;
	/** Label prefix for the driven distance. */
	private String dist_prefix;
	/** Label prefix for the speed. */
	private String speed_prefix;
	/** UI elements for printing information. */
	private TextView location, speed;
	/** Holds the speed plot. */
	private XYPlot plot;
	/** Holds the seek bar. */
	private SeekBar seekbar;
	/** Holds the recording's speeds, times (seconds since the first point), distances in km. */
	private Integer[] speeds;
	/**
	 * Seconds since the first sample. newMinMaxTimeIdx searches this array with
	 * Arrays.binarySearch, so the values must be in ascending order.
	 */
	private Integer[] times;
	/**
	 * Cumulative straight-line distance in km from the first sample, one entry per sample.
	 */
	private Double[] distances;
	/** Locations hold the recording's GPS locations. */
	private LatLng[] locations;
	/** Currently visible and full plot ranges. */
	private PointF minXY, maxXY;
	/**
	 * The complete data range, fixed once after plotting; panning and zooming are clamped to it.
	 */
	private PointF full_min_xy, full_max_xy;
	/**
	 * Pixel distance of the last drag step; positive when the finger moved left.
	 */
	private float lastScrolling;
	/**
	 * Pixel spacing of the first two pointers; the pinch ratio is the old spacing over the new
	 * one.
	 */
	private float distBetweenFingers;
	private float lastZooming;
	/**
	 * The vertical marker shows the selected time and the horizontal marker shows its speed.
	 */
	private XValueMarker xmarker;
	private YValueMarker ymarker;
	private PointF firstFinger;
	/** AsyncTasks. */
	private ParseMapItemsTask track_task;
	
	/**
	 * Index range of samples inside the visible time window; the seek bar scales its 0..100
	 * progress onto it.
	 */
	private int min_time_idx;
	private int max_time_idx;
	/**
	 * Touch mode: 0 before any touch, 1 for a one-finger drag after ACTION_DOWN, 2 for a pinch
	 * once a second finger lands more than 5 px away.
	 */
	private int mode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Display the appropriate layout from XML.
		this.setContentView(R.layout.fragment_main);
		// Retrieve an easier resources access.
		this.res = this.getResources();
		// Prepare the special stage providing & caching.
		this.ss_info = SpecialStages.getInstance(
				this.getApplicationContext(),
				this.res.getString(R.string.ss_track_id_filename));
		// Prefixes for units are read out here.
		this.dist_prefix = this.res.getString(R.string.speed_recording_recorded_dist_prefix);
		this.speed_prefix = this.res.getString(R.string.speed_recording_recorded_speed_prefix);
		// Get the location and speed text boxes.
		this.location = (TextView)this.findViewById(R.id.replay_location_text);
		this.speed = (TextView)this.findViewById(R.id.replay_speed_text);
		// Get the graph plotter.
		this.plot = (XYPlot)this.findViewById(R.id.replay_plot_view);
		// Backgrounds, borders and grid paints are cleared so the plot draws only axes, labels and
		// the series.
		this.plot.setBackgroundPaint(null);
		this.plot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
		this.plot.setBorderPaint(null);
		this.plot.setMarkupEnabled(false);
		XYGraphWidget gw = this.plot.getGraphWidget();
		gw.setBackgroundPaint(null);
		gw.setGridBackgroundPaint(null);
		gw.setDomainGridLinePaint(null);
		LayoutManager lm = this.plot.getLayoutManager();
		// Removing the title and legend widgets leaves their space to the graph.
		lm.remove(this.plot.getTitleWidget());
		lm.remove(this.plot.getLegendWidget());
		this.plot.setDomainLabel(this.res.getString(R.string.speed_recording_x_axis_label));
		this.plot.setRangeLabel(this.res.getString(R.string.speed_recording_y_axis_label));
		// Get the map GUI element.
		SupportMapFragment smf = (SupportMapFragment)this.getSupportFragmentManager().findFragmentById(R.id.replay_map_frag);
		// getMap may yield null; every later map access checks map_view first.
		this.map_view = smf.getMap();
		// Check for passed extras.
		Intent intent = this.getIntent();
		// A missing stage extra falls back to index 0, and a missing team extra falls back to -1.
		this.ss_idx = intent.getIntExtra("at.pervasive.rallyeweiz.teams.SS_REPLAY_SS", 0);
		int team_id = intent.getIntExtra("at.pervasive.rallyeweiz.teams.SS_REPLAY_ID", -1);
		// The extras carry milliseconds while the request wants seconds; a missing extra gives -1
		// / 1000L, which is 0 in integer division.
		long start_time = intent.getLongExtra("at.pervasive.rallyeweiz.teams.SS_REPLAY_START_TIME", -1) / 1000L;
		long end_time = intent.getLongExtra("at.pervasive.rallyeweiz.teams.SS_REPLAY_END_TIME", -1) / 1000L;
		
		
		// Parse markers and track lines.
		this.fcache = FileCache.getInstance(this.getApplicationContext());
		String url = this.res.getString(R.string.ss_history_url);
		this.track_task = new ParseMapItemsTask();
		// The task ignores its parameters; the two nulls are just its varargs.
		this.track_task.execute(null, null);
		// Request speed recording from server.
		String post_data = String.format(Locale.GERMAN,
				"{\"team\":%d, \"starttime\":%d, \"endtime\":%d}",
				team_id, start_time, end_time
		);
		// The reply, or null on failure, is delivered to data_listener.onDataReceived.
		this.fcache.getData(url, post_data,
				this.res.getInteger(R.integer.speed_recording_timeout),
				data_listener, FileCache.CacheType.CACHE);
		
		// Prepare Help function
		Settings s = Settings.getInstance(this.getApplicationContext());
		s.showHelpIfNecessary("SSReplayActivity", R.string.ss_replay_help, this.getSupportFragmentManager(), null);
	}
	
	@Override
	protected void onDestroy() {
		// The pending request's listener and the track task are cancelled so that they do not go
		// on working for an activity that is closing.
		super.onDestroy();
		if (this.fcache != null)
			this.fcache.cancel(data_listener);
		if (this.track_task != null)
			this.track_task.cancel(true);
	}
	
	/**
	 * Handles the speed-recording reply. Partial updates are ignored; only the complete data is
	 * parsed.
	 */
	private FileCache.DataReceivedListener data_listener = new FileCache.DataReceivedListener() {

		@Override
		public String onUpdateReceived(String old_data, String update) {
			return null;
		}

		@Override
		public void onDataReceived(String complete_data) {
			// Remove the "progress" message.
			SSReplayActivity.this.findViewById(R.id.ss_replay_loading).setVisibility(View.GONE);
			// fail shows a toast and closes the activity, here and for bad JSON or an empty list.
			if (complete_data == null) {
				this.fail();
			} else {
				// Treat the JSON-encoded data as such.
				try {
					// Get the 'tracker' entry only.
					JSONObject response_obj = new JSONObject(complete_data);
					// A missing "tracker" key throws JSONException and ends in fail.
					JSONArray tracker_arr = response_obj.getJSONArray("tracker");
					int arr_len = tracker_arr.length();
					// Later code reads index 0 and calls Collections.max, which throws on an empty
					// list, so an empty array is rejected here.
					if (arr_len == 0) {
						this.fail();
						return;
					}
					// All four arrays share one index per sample, in the order the server lists
					// them.
					SSReplayActivity.this.speeds = new Integer[arr_len];
					SSReplayActivity.this.locations = new LatLng[arr_len];
					SSReplayActivity.this.times = new Integer[arr_len];
					SSReplayActivity.this.distances = new Double[arr_len];
					// Indices for seekbar.
					SSReplayActivity.this.min_time_idx = 0;
					SSReplayActivity.this.max_time_idx = arr_len - 1;
					int firstVal = 0;
					
					LatLng last = null;
					for (int i = 0; i < arr_len; i++) {
						JSONObject current = tracker_arr.getJSONObject(i);
						// getInt and getDouble throw on a missing or non-numeric field; the catch
						// below then abandons the replay.
						int currentTime = current.getInt("time");
						int currentSpeed = current.getInt("speed");
						double currentLat = current.getDouble("lat");
						double currentLng = current.getDouble("lon");

						// The first sample sets the time base: server times 1000, 1005, 1012
						// become 0, 5, 12.
						if (i == 0) {
							firstVal = currentTime;
							currentTime = 0;
							SSReplayActivity.this.distances[i] = 0.0d;
						} else {
							// Make time values relative to the first point.
							currentTime -= firstVal;
							// Compute overall distance.
							float[] dist_between = new float[1];
							// distanceBetween writes metres into dist_between[0]; dividing by 1000
							// gives km. Steps of 250 m and 400 m give the totals 0.25 and 0.65.
							Location.distanceBetween(
									last.latitude, last.longitude,
									currentLat, currentLng,
									dist_between);
							SSReplayActivity.this.distances[i] = SSReplayActivity.this.distances[i-1] + dist_between[0] / 1000.0d;
						}
						// Parse LatLng objects.
						last = new LatLng(currentLat, currentLng);
						SSReplayActivity.this.locations[i] = last;
						SSReplayActivity.this.times[i] = currentTime;
						SSReplayActivity.this.speeds[i] = currentSpeed;
					}

				} catch (JSONException e) {
					this.fail();
					return;
				}
				// Prepare GUI.
				SSReplayActivity.this.location.setText(String.format(Locale.GERMAN, "%s: %.1f km", SSReplayActivity.this.dist_prefix, 0.0d));
				SSReplayActivity.this.speed.setText(String.format(Locale.GERMAN, "%s: %d km/h", SSReplayActivity.this.speed_prefix, SSReplayActivity.this.speeds[0]));
				// Draw the graph.
				SimpleXYSeries speed_series = new SimpleXYSeries(Arrays.asList(SSReplayActivity.this.times), Arrays.asList(SSReplayActivity.this.speeds), "");
				// Cyan line with no vertex or fill colour.
				LineAndPointFormatter speedlpf = new LineAndPointFormatter(
						Color.CYAN,
						null,
						null,
						new PointLabelFormatter());
				SSReplayActivity.this.plot.addSeries(speed_series, speedlpf);
				SSReplayActivity.this.plot.setDomainValueFormat(new TimeFormat());
				// Domain ticks every 60 s, labelled by TimeFormat; range ticks every 10 km/h.
				SSReplayActivity.this.plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 60);
				SSReplayActivity.this.plot.setRangeValueFormat(new DecimalFormat("#"));
				SSReplayActivity.this.plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 10);
				SSReplayActivity.this.plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);
				// The top is fixed 10 km/h above the fastest sample, so a maximum of 87 gives 97.
				SSReplayActivity.this.plot.setRangeUpperBoundary(Collections.max(Arrays.asList(SSReplayActivity.this.speeds))+10, BoundaryMode.FIXED);
				// Where am I?
				SSReplayActivity.this.xmarker = new XValueMarker(SSReplayActivity.this.times[0], null);
				Paint p = new Paint();
				p.setARGB(255, 255, 100, 50);
				p.setStrokeWidth(3f);
				SSReplayActivity.this.xmarker.setLinePaint(p);
				SSReplayActivity.this.xmarker.setTextPaint(p);
				SSReplayActivity.this.plot.addMarker(SSReplayActivity.this.xmarker);
				// Demonstrate current speed by marking it.
				SSReplayActivity.this.ymarker = new YValueMarker(SSReplayActivity.this.speeds[0], null);
				Paint q = new Paint();
				q.setARGB(255, 40, 230, 255);
				q.setStrokeWidth(1f);
				SSReplayActivity.this.ymarker.setLinePaint(q);
				SSReplayActivity.this.ymarker.setTextPaint(q);
				SSReplayActivity.this.plot.addMarker(SSReplayActivity.this.ymarker);
				// Bounds are computed explicitly so the initial visible window can be read. The
				// full window is stored as separate copies because minXY and maxXY are later
				// changed in place.
				SSReplayActivity.this.plot.calculateMinMaxVals();
				SSReplayActivity.this.minXY = new PointF(SSReplayActivity.this.plot.getCalculatedMinX().floatValue(), SSReplayActivity.this.plot.getCalculatedMinY().floatValue());
				SSReplayActivity.this.maxXY = new PointF(SSReplayActivity.this.plot.getCalculatedMaxX().floatValue(), SSReplayActivity.this.plot.getCalculatedMaxY().floatValue());
				SSReplayActivity.this.full_min_xy = new PointF(SSReplayActivity.this.minXY.x, SSReplayActivity.this.minXY.y);
				SSReplayActivity.this.full_max_xy = new PointF(SSReplayActivity.this.maxXY.x, SSReplayActivity.this.maxXY.y);
				// Touch handling starts only now, when the arrays and both windows exist.
				SSReplayActivity.this.plot.setOnTouchListener(SSReplayActivity.this);
				SSReplayActivity.this.plot.redraw();
				// Prepare Seek Bar.
				SSReplayActivity.this.seekbar = (SeekBar)SSReplayActivity.this.findViewById(R.id.replay_seekbar);
				SSReplayActivity.this.seekbar.setVisibility(View.VISIBLE);
				SSReplayActivity.this.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// For mapping the percentage to the list index.
						int max_minus_min = SSReplayActivity.this.max_time_idx - SSReplayActivity.this.min_time_idx;
						// Scale to index.
						int current_idx = (int)Math.round(progress / 100.0 * Math.max(max_minus_min, 0));
						current_idx += SSReplayActivity.this.min_time_idx;
						// Move the XMarker to the given time.
						SSReplayActivity.this.xmarker.setValue(SSReplayActivity.this.times[current_idx]);
						// Mark speed.
						SSReplayActivity.this.ymarker.setValue(SSReplayActivity.this.speeds[current_idx]);
						// Update text views.
						SSReplayActivity.this.location.setText(String.format(Locale.GERMAN, "%s: %.1f km", SSReplayActivity.this.dist_prefix, SSReplayActivity.this.distances[current_idx]));
						SSReplayActivity.this.speed.setText(String.format(Locale.GERMAN, "%s: %d km/h", SSReplayActivity.this.speed_prefix, SSReplayActivity.this.speeds[current_idx]));
						// Redraw the plot.
						SSReplayActivity.this.plot.redraw();
						// Update car marker and cam.
						if (SSReplayActivity.this.car != null && SSReplayActivity.this.map_view != null) {
							SSReplayActivity.this.car.setPosition(SSReplayActivity.this.locations[current_idx]);
							SSReplayActivity.this.map_projection = SSReplayActivity.this.map_view.getProjection();
							// The camera moves only when the car leaves the visible region; it
							// then centres on the car and zooms out one level.
							if (!SSReplayActivity.this.map_projection.getVisibleRegion().latLngBounds.contains(SSReplayActivity.this.locations[current_idx])) {
								SSReplayActivity.this.map_view.moveCamera(CameraUpdateFactory.newLatLngZoom(SSReplayActivity.this.locations[current_idx], SSReplayActivity.this.map_view.getCameraPosition().zoom - 1.0f));
							}
						}
					}
				});
				// Draw marker for car and activate GoogleMap.
				if (SSReplayActivity.this.map_view != null) {
					// The car starts at the first sample, and the camera centres there without
					// changing zoom.
					SSReplayActivity.this.car = SSReplayActivity.this.map_view.addMarker(new MarkerOptions()
					.position(SSReplayActivity.this.locations[0])
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.car))
					.draggable(false));
					SSReplayActivity.this.map_view.moveCamera(CameraUpdateFactory.newLatLng(SSReplayActivity.this.locations[0]));
				}
				
				
			}
			
		}
		
		private void fail() {
			Toast.makeText(SSReplayActivity.this, R.string.speed_rec_failure, Toast.LENGTH_LONG).show();
			SSReplayActivity.this.finish();
		}
		
	};

	/**
	 * Drags pan and pinches zoom the plot's time axis, then resynchronise the seek bar; every
	 * event is consumed.
	 */
	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		// ACTION_MASK strips the pointer index bits so that POINTER_DOWN and POINTER_UP match
		// their cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			this.firstFinger = new PointF(event.getX(), event.getY());
			this.mode = 1;
			break;

		case MotionEvent.ACTION_MOVE:
			if (this.mode == 1) {
				PointF oldFirstFinger = this.firstFinger;
				this.firstFinger = new PointF(event.getX(), event.getY());
				
				this.lastScrolling = oldFirstFinger.x - this.firstFinger.x;
				// Pixels become seconds: with a window of 0..300 s on a 600 px plot, a 30 px drag
				// is 15 s. It is then limited so the window stops at the full range with its width
				// kept.
				float sc = this.lastScrolling * ((this.maxXY.x - this.minXY.x) / this.plot.getWidth());
				if (sc > 0) 
					sc = Math.min(sc, this.full_max_xy.x - this.maxXY.x);
				else
					sc = Math.max(sc, this.full_min_xy.x - this.minXY.x);

				this.minXY.x+=sc;
				this.maxXY.x+=sc;
				
				// Capping values.
				this.capValues();
				this.plot.setDomainBoundaries(this.minXY.x, this.maxXY.x, BoundaryMode.FIXED);
				this.plot.redraw();
				
				// Update sync so xmarker will follow these changes.
				this.newMinMaxTimeIdx();
			}
			else if (this.mode == 2) {
				float oldDist = this.distBetweenFingers;
				// spacing returns -1 when fewer than two pointers remain; the zoom step is then
				// skipped.
				this.distBetweenFingers = spacing(event);
				if (this.distBetweenFingers < 0)
					break;
				// Fingers moving apart from 100 to 200 px give 0.5, so the window halves around
				// its centre: 0..300 becomes 75..225.
				this.lastZooming = oldDist / this.distBetweenFingers;
				
				float rangeX = this.maxXY.x - this.minXY.x;
				float centerX = this.maxXY.x - rangeX / 2;
				float zoomedRangeX = this.lastZooming * rangeX / 2;
				this.minXY.x = centerX - zoomedRangeX;
				this.maxXY.x = centerX + zoomedRangeX;
				
				// Capping values.
				this.capValues();
				this.plot.setDomainBoundaries(this.minXY.x, this.maxXY.x, BoundaryMode.FIXED);
				this.plot.redraw();
				
				// Update sync so xmarker will follow these changes.
				this.newMinMaxTimeIdx();
				
			}
			break;

		case MotionEvent.ACTION_UP:
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			this.distBetweenFingers = spacing(event);
			// If there is any distance to begin with, it is a double touch.
			if (this.distBetweenFingers > 5f)
				this.mode = 2;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		}
		return true;
	}
	
	/**
	 * Keeps the visible domain inside the full data range.
	 */
	private void capValues() {
		this.minXY.x = Math.max(this.minXY.x, this.full_min_xy.x);
		this.maxXY.x = Math.min(this.maxXY.x, this.full_max_xy.x);
	}
	
	/** Determine the space between the first two fingers */
	private static float spacing(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return -1;
		}
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Maps the visible window back to sample indices, then resets the seek bar to the window's
	 * first sample.
	 */
	private void newMinMaxTimeIdx() {
		// First and last sample inside the visible time window; the samples need not be evenly spaced.
		this.min_time_idx = Arrays.binarySearch(this.times, (int)Math.ceil(this.minXY.x));
		// A negative result encodes -(insertion point) - 1, so this gives the first sample at or
		// after the rounded-up start. For times [0, 5, 12, 20] and a window of 6.3..18.9, 7 gives
		// index 2.
		if (this.min_time_idx < 0)
			this.min_time_idx = -this.min_time_idx - 1;
		this.max_time_idx = Arrays.binarySearch(this.times, (int)Math.floor(this.maxXY.x));
		// Here the insertion point minus one gives the last sample at or before the rounded-down
		// end: 18 in the same example also gives index 2.
		if (this.max_time_idx < 0)
			this.max_time_idx = -this.max_time_idx - 2;
		// Cap range in array.
		if (this.min_time_idx < 0)
			this.min_time_idx = 0;
		else if (this.min_time_idx >= this.times.length)
			this.min_time_idx = this.times.length - 1;
		// If no sample lies in the window, max can end up below min; for 6..11 it gives min 2 and
		// max 1, and the seek handler then clamps the span to 0.
		if (this.max_time_idx < 0)
			this.max_time_idx = 0;
		else if (this.max_time_idx >= this.times.length)
			this.max_time_idx = this.times.length - 1;
		// Setting the same progress does not notify the listener, so a detour via 1 makes
		// setProgress(0) trigger onProgressChanged and move the markers into the new window.
		if (this.seekbar.getProgress() == 0)
			this.seekbar.setProgress(1);
		this.seekbar.setProgress(0);
	}
}
