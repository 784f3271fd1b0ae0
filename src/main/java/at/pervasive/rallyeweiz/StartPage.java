package at.pervasive.rallyeweiz;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.pervasive.rallyeweiz.data_collection.location.LocationCollectorService;
import at.pervasive.rallyeweiz.data_collection.location.LocationData;
import at.pervasive.rallyeweiz.server_interface.ServerUtils;
import at.pervasive.rallyeweiz.utils.Settings;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * StartPage is the main entry point into the application. Besides a rally time
 * counter it provides buttons to access all main application pages. It also
 * clears stored preferences at first execution and prompts the user to make a
 * choice to allow background location tracking (see {@link LocationData}).
 */
public class StartPage extends FragmentActivity implements GenericDialogFragment.GenericDialogListener
{

  /**
   * Handler is used to update the rally count down every second
   */
  private Handler h = new Handler();

  /**
   * ScheduledThreadPoolExecutor stpe executes the update runnable (see above)
   */
  private ScheduledThreadPoolExecutor stpe;

  /**
   * Calendar rally_start is set to the rally start time taken from the
   * application resources
   */
  private Calendar rally_start;

  /**
   * Calendar rally_stop is same as above ({@link StartPage#rally_start})
   */
  private Calendar rally_stop;

  /**
   * Layout holding the rally count down; hidden once the rally has started
   */
  private LinearLayout counter;

  /**
   * Label containing the text "WEEKS"
   */
  private TextView weeks_label;

  /**
   * Label containing the text "DAYS"
   */
  private TextView days_label;

  /**
   * TextView holding current # of weeks (as String)
   */
  private TextView weeks_tv;

  /**
   * TextView holding current # of days (as String)
   */
  private TextView days_tv;

  /**
   * TextView holding current # of hours (as String)
   */
  private TextView hours_tv;

  /**
   * TextView holding current # of minutes (as String)
   */
  private TextView mins_tv;

  /**
   * TextView holding current # of seconds (as String)
   */
  private TextView secs_tv;

  /**
   * Layout of the counter part showing the weeks until
   * {@link StartPage#rally_start}
   */
  private LinearLayout weeks_ll;

  /**
   * SpecialStages is an instance of the SpecialStages persistence helper
   * {@link SpecialStages}
   * 
   * @see SpecialStages
   */
  private SpecialStages stages;

  /**
   * The classes to launch on button click, in the order of the start page
   * buttons
   */
  public static final Class<?>[] CLASSES = new Class<?>[]
    { NewsBase.class, StaticInfoBase.class, RallyBase.class, RallyMapActivity.class, MediaBase.class, AboutBase.class };

  /**
   * Resources res gives access to application resources
   */
  private Resources res;

  /**
   * Settings settings is an instance of the persistence helper for settings.
   * See {@link Settings}
   */
  private Settings settings;

  /**
   * LocationData tmp_loc_data temporarily holds the LocationData object that
   * is stored with the prompt results
   */
  private LocationData tmp_loc_data;
  
  /**
   * 
   * onCreate is called to initialize the start page view when it gets created
   * by the Android OS. It initializes all members and elements of the start
   * page. On the first execution of the application it also clears the stored
   * preferences and marks the first run as done.
   */
  @SuppressLint("DefaultLocale")
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The order below matters: the views must exist before they are looked up, and res must be set
    // before any string or dimension lookup.
    super.onCreate(savedInstanceState);

    this.res = this.getResources();

    this.setContentView(R.layout.activity_startpage);
    this.stages = SpecialStages.getInstance(this.getApplicationContext(),
        this.res.getString(R.string.shared_pref_name_special_stages));
    this.settings = Settings.getInstance(getApplicationContext());

    // initialize view objects
    this.counter = (LinearLayout) this.findViewById(R.id.rally_counter_layout);
    this.weeks_label = (TextView) this.findViewById(R.id.weeks_label);
    this.days_label = (TextView) this.findViewById(R.id.days_label);
    this.weeks_tv = (TextView) this.findViewById(R.id.weeks);
    this.days_tv = (TextView) this.findViewById(R.id.days);
    this.hours_tv = (TextView) this.findViewById(R.id.hours);
    this.mins_tv = (TextView) this.findViewById(R.id.mins);
    this.secs_tv = (TextView) this.findViewById(R.id.secs);
    this.weeks_ll = (LinearLayout) this.findViewById(R.id.rally_counter_layout_weeks);

    final Typeface tf = Typeface.createFromAsset(this.res.getAssets(), "digital.ttf");
    final Typeface tf_rally = Typeface.createFromAsset(this.res.getAssets(), "rally-regular.ttf");
    this.weeks_tv.setTypeface(tf);
    this.days_tv.setTypeface(tf);
    this.hours_tv.setTypeface(tf);
    this.mins_tv.setTypeface(tf);
    this.secs_tv.setTypeface(tf);

    // query object for applying custom font
    final AQuery aq = new AQuery(this);
    aq.id(this.weeks_label).typeface(tf_rally);
    aq.id(this.days_label).typeface(tf_rally);
    aq.id(R.id.hours_label).typeface(tf_rally);
    aq.id(R.id.mins_label).typeface(tf_rally);
    aq.id(R.id.secs_label).typeface(tf_rally);

    // resize counter text views to fit screen
    final int text_height_pixels = this.res.getDimensionPixelSize(R.dimen.counter_tv_text_size);
    this.weeks_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_height_pixels);
    this.days_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_height_pixels);
    this.hours_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_height_pixels);
    this.mins_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_height_pixels);
    this.secs_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_height_pixels);

    // Initialize buttons and set text and on click listeners
    final Button news = (Button) this.findViewById(R.id.news_button);
    final Button info = (Button) this.findViewById(R.id.info_button);
    final Button teams = (Button) this.findViewById(R.id.team_button);
    final Button map = (Button) this.findViewById(R.id.map_button);
    final Button media = (Button) this.findViewById(R.id.media_button);
    final Button about = (Button) this.findViewById(R.id.about_button);

    // gather buttons together in array
    final Button[] buttons = new Button[]
      { news, info, teams, map, media, about };

    // set texts on all buttons using array of names
    final String[] names = this.res.getStringArray(R.array.start_button_names);

    // Buttons, names and CLASSES are matched by index, so the string array and CLASSES must each
    // hold at least six entries in this button order; a shorter names array throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < buttons.length; i++)
    {
      buttons[i].setText(names[i]);
      buttons[i].setOnClickListener(new PageOpener(CLASSES[i]));
    }

    // A stored value of zero or less counts as a first run; every preference file listed below is
    // then wiped once.
    if (this.settings.getInt(R.string.shared_pref_first_run) <= 0)
    {
      final Context c = this.getApplicationContext();

      // commit() writes synchronously, so every file is cleared before the first-run flag is
      // written below.
      c.getSharedPreferences(this.res.getString(R.string.shared_pref_name_push_data), MODE_PRIVATE).edit().clear()
          .commit();
      c.getSharedPreferences(this.res.getString(R.string.shared_pref_name_rally), MODE_PRIVATE).edit().clear().commit();
      c.getSharedPreferences(this.res.getString(R.string.shared_pref_name_track_locations), MODE_PRIVATE).edit()
          .clear().commit();
      c.getSharedPreferences(this.res.getString(R.string.shared_pref_name_track_location_prompt), MODE_PRIVATE).edit()
          .clear().commit();
      c.getSharedPreferences(this.res.getString(R.string.shared_pref_name_music), MODE_PRIVATE).edit().clear().commit();
      c.getSharedPreferences(this.res.getString(R.string.shared_pref_name_viewed_slides), MODE_PRIVATE).edit().clear()
          .commit();
      c.getSharedPreferences(this.res.getString(R.string.shared_pref_name_userinfo), MODE_PRIVATE).edit().clear()
          .commit();
      c.getSharedPreferences(this.res.getString(R.string.shared_pref_name_magic_tricks_counter), MODE_PRIVATE).edit()
          .clear().commit();

      // Written only after all clears, so a crash part way through repeats the whole wipe on the
      // next start.
      this.settings.putInt(R.string.shared_pref_first_run, 1);
    }

    NavDrawerActivity.addClassToStack(StartPage.class);
  }

  /**
   * onResume is called again every time the activity needs to be redisplayed.
   * It is used to to run the rally counter and to prompt the user once to agree
   * to location tracking.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onResume()
  {
    // start timed updates of count down timer
    super.onResume();

    // The ticker starts only when updateCounter returns true, which means the start time parsed
    // and still lies ahead; after the rally start no executor is created.
    if (this.updateCounter())
    {
      this.stpe = new ScheduledThreadPoolExecutor(1);
      // The executor thread must not touch views, so each tick is posted to h, which was created
      // with the activity on the main thread. The first tick comes after 1 s, then 1 s after each
      // run ends; the shown time comes from the clock, so drift between ticks is not accumulated.
      this.stpe.scheduleWithFixedDelay(new Runnable() {
        @Override
        public final void run()
        {
          h.post(new Runnable() {
            @Override
            public final void run()
            {
              updateCounter();
            }
          });
        }
      }, 1, 1, TimeUnit.SECONDS);
    }

    // first check if location tracking enabled, and prompt user if not set yet
    final String shared_pref_name = this.res.getString(R.string.shared_pref_name_track_locations);
    final String shared_pref_locations = this.res.getString(R.string.shared_pref_locations);
    final SharedPreferences prefs = this.getSharedPreferences(shared_pref_name, Context.MODE_PRIVATE);
    // The prompt appears only while no choice is stored; storeLocationData writes this key, so the
    // user is asked once.
    if (!prefs.contains(shared_pref_locations))
    {
      // Set on every resume without a stored choice, so a dialog restored with a recreated
      // activity still has an object for its callbacks.
      this.tmp_loc_data = new LocationData();
      // Resource dates are read as Vienna local time, matching updateCounter.
      final SimpleDateFormat sdf = new SimpleDateFormat(this.getResources().getString(R.string.dateformat),
          Locale.GERMAN);
      sdf.setTimeZone(TimeZone.getTimeZone("Europe/Vienna"));
      final Calendar stop_loc = GregorianCalendar.getInstance(TimeZone.getTimeZone("Europe/Vienna"));
      final Calendar now = GregorianCalendar.getInstance(TimeZone.getTimeZone("Europe/Vienna"));
      try
      {
        stop_loc.setTime(sdf.parse(this.getResources().getString(R.string.stop_loc_time)));
      } catch (final Resources.NotFoundException e)
      {
        // stop time for location tracking stays at the current time
      } catch (final ParseException e)
      {
        // stop time for location tracking stays at the current time
      }
      // Past the tracking stop time, tracking is stored as disabled without asking.
      if (now.after(stop_loc))
      {
        this.tmp_loc_data.setEnabled(false);
        this.storeLocationData();
      } else if (this.getSupportFragmentManager().findFragmentByTag("TrackLocationDialogFragment") == null)
      {
        // (a prompt restored with a recreated activity is still open and is not shown twice)
        final GenericDialogFragment df = new GenericDialogFragment();
        df.setParameters(this, R.string.track_location_dialog_title, R.string.track_location_dialog_body,
            R.string.track_location_dialog_confirm);
        // Not cancelable, so the prompt closes only through its buttons, and one of the dialog
        // callbacks always stores a choice.
        df.setCancelable(false);
        df.show(this.getSupportFragmentManager(), "TrackLocationDialogFragment");

        // The polling alarm is set only on the resume that shows the prompt.
        final AlarmManager alarms = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        Utils.setMessagePollingAlarm(this.getApplicationContext(), alarms);
      }
    }
  }

  /**
   * updateCounter updates the existing Rally Counter and returns whether it
   * runs the current count down or not
   * 
   * @return whether current time before rally start time
   */
  private boolean updateCounter()
  {
    boolean updated = false;
    // The dates are parsed once and kept for all later ticks.
    if (this.rally_start == null)
    {
      try
      {
        final SimpleDateFormat sdf = new SimpleDateFormat(this.res.getString(R.string.dateformat), Locale.GERMAN);
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Vienna"));

        this.rally_start = GregorianCalendar.getInstance(TimeZone.getTimeZone("Europe/Vienna"));
        // rally_start already holds the current time here; if parsing throws, it keeps that time,
        // so later calls see the rally as started and hide the counter.
        this.rally_start.setTime(sdf.parse(this.res.getString(R.string.start_time)));

        // rally_stop is parsed only together with the first start parse; a failure here also
        // returns false.
        if (this.rally_stop == null)
        {
          this.rally_stop = GregorianCalendar.getInstance(TimeZone.getTimeZone("Europe/Vienna"));
          this.rally_stop.setTime(sdf.parse(this.res.getString(R.string.stop_time)));
        }
      } catch (final ParseException pe)
      {
        // no valid start time, so no count down
        return updated;
      }
    }

    final Calendar now = GregorianCalendar.getInstance(TimeZone.getTimeZone("Europe/Vienna"));
    if (now.after(this.rally_start))
    {
      // when rally has already taken place, make counting layout disappear
      this.counter.setVisibility(View.GONE);
    } else
    {
      // when rally has not taken place yet, calculate week, (day, hr, min, sec)
      // until the start time and display it in the counting layout
      long ms_diff = this.rally_start.getTimeInMillis() - now.getTimeInMillis();

      final int weeks = (int) (ms_diff / 1000 / 60 / 60 / 24 / 7);
      // Long factors keep the product from overflowing int: one week is 604,800,000 ms, so four
      // weeks already exceed Integer.MAX_VALUE.
      ms_diff -= weeks * 1000L * 60L * 60L * 24L * 7L;

      final int days = (int) (ms_diff / 1000 / 60 / 60 / 24);
      ms_diff -= days * 1000L * 60L * 60L * 24L;

      final int hours = (int) (ms_diff / 1000 / 60 / 60);
      ms_diff -= hours * 1000L * 60L * 60L;

      final int mins = (int) (ms_diff / 1000 / 60);
      ms_diff -= mins * 1000L * 60L;

      final int secs = (int) (ms_diff / 1000);

      this.weeks_tv.setText(String.format("%d", weeks));
      this.days_tv.setText(String.format("%d", days));
      // Hours, minutes and seconds are zero-padded to two digits; weeks and days are not.
      this.hours_tv.setText(String.format("%02d", hours));
      this.mins_tv.setText(String.format("%02d", mins));
      this.secs_tv.setText(String.format("%02d", secs));

      updated = true;
    }
    return updated;
  }

  /**
   * onPause is called before the system moves the activity to the background
   * and forces the rally counter to shut down
   */
  @Override
  public void onPause()
  {
    super.onPause();
    // Stops the ticks while hidden; onResume creates a fresh executor each time.
    if (this.stpe != null)
    {
      this.stpe.shutdownNow();
      this.stpe = null;
    }
  }

  /**
   * onDestroy runs when the activity gets removed from memory
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  /**
   * onDialogPositive handles positive answers in the dialogue prompting the
   * user to track locations during the rally, and immediately schedules the
   * location collector service
   */
  @Override
  public final void onDialogPositive()
  {
    this.tmp_loc_data.setEnabled(true);
    this.storeLocationData();
    // Schedules the collector for the current time.
    ServerUtils.scheduleAlarm(this.getApplicationContext(), System.currentTimeMillis(), LocationCollectorService.class);
  }

  /**
   * onDialogNegative handles non-positive answers in the dialogue prompting the
   * user to track locations during the rally
   */
  @Override
  public final void onDialogNegative()
  {
    this.tmp_loc_data.setEnabled(false);
    this.storeLocationData();
  }

  /**
   * Stores tmp_loc_data as JSON under the location key; the presence of that key suppresses the
   * prompt in onResume. commit() writes synchronously.
   */
  private void storeLocationData()
  {
    final String shared_pref_name = this.res.getString(R.string.shared_pref_name_track_locations);
    final String shared_pref_locations = this.res.getString(R.string.shared_pref_locations);
    final SharedPreferences prefs = this.getSharedPreferences(shared_pref_name, Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = prefs.edit();
    final Gson gson = new GsonBuilder().create();
    final String json = gson.toJson(this.tmp_loc_data);
    editor.putString(shared_pref_locations, json);
    editor.commit();
  }

  /**
   * PageOpener opens the given app page when a start page button is clicked
   */
  private final class PageOpener implements View.OnClickListener
  {
    /** class of the app page this button is supposed to open on click */
    private Class<?> page_class;

    /**
     * PageOpener(...) creates a click listener that launches the given page.
     * 
     * @param page_class
     */
    public PageOpener(Class<?> page_class)
    {
      this.page_class = page_class;
    }

    @Override
    public final void onClick(View v)
    {
      // The target page is pushed onto the navigation stack before it starts.
      final Intent intent = new Intent(StartPage.this, this.page_class);
      NavDrawerActivity.addClassToStack(this.page_class);
      StartPage.this.startActivity(intent);
    }
  }
}
