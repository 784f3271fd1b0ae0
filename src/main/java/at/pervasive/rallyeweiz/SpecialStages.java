/*
 * Reads a JSON asset describing the special stages once, inside a lazily created singleton
 * returned by getInstance, and answers queries by 0-based stage index: name, shared_with value,
 * track length, track XML file name and road closing, reopening and start times. From each start
 * time the constructor also derives a weekday name and a running day index per stage. The static
 * string helpers format those times through the stored instance, so getInstance must have run
 * before them. Loaded tracks can be stored and fetched per stage with putTrack and getTrack.
 */
package at.pervasive.rallyeweiz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import at.pervasive.vcm.app.map.course.Placemark;

import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * Loads and provides info needed on Special Stages.
 *
 * This is Singleton pattern.
 *
 */
@SuppressLint("UseSparseArrays")
final public class SpecialStages {

  // internal class in order to store SS data
  private class SSList {
    /**
     * Gson fills this from the asset's top-level stages array.
     */
    public ArrayList<SS> stages; // JSON decoding into ArrayList
  }
  
  // data structure for coded stage
  private final class SS {
    public String name;
    /**
     * Track length in km, used as-is by the speed column of SSWinnerTableActivity.
     */
    public double length;
    public int shared_with;
    /**
     * ss_start, closed_start and closed_end are parsed with time_format, built from the
     * stage_datetime_format resource.
     */
    public String ss_start;
    public String closed_start;
    public String closed_end;
    public String track_xml;
  }
  
  @SuppressLint("SimpleDateFormat")
  private SpecialStages(Context context, String file_name) {
    // get format for stage date/time
    Resources resources = context.getResources();
    time_format = new SimpleDateFormat(resources.getString(R.string.stage_datetime_format));
    
    // read the whole file into a string
    char[] buffer = new char[1024];
    // The asset is read in 1024-char chunks until read returns no more characters, then parsed in
    // one go.
    StringBuilder sbob = new StringBuilder();
    InputStreamReader in_s = null;
    try {
      in_s = new InputStreamReader(context.getAssets().open(file_name));
      int length_read = 0;
      while ((length_read = in_s.read(buffer, 0, buffer.length)) > 0) {
        sbob.append(new String(buffer, 0, length_read));
      }
      Gson gson = (new GsonBuilder()).create();

      // parse json into special stage items information
      stage_list = gson.fromJson(sbob.toString(), SSList.class);
      // The fields below are only set if the asset opened and parsed; an IOException skips the
      // rest of the constructor.
      stage_count = stage_list.stages.size();
      
      // initialize map for track points
      tracks = new HashMap<Integer, LinkedList<Placemark>>();
      
      // initialize stage day names
      stage_day_names = new String[this.stage_count];
      stage_day_indizes = new int[this.stage_count];
      // stage_day_idx starts at 0 and rises whenever a stage's weekday differs from the previous
      // stage in list order, so the first stage gets 1; stages on Fri, Fri, Sat get indices 1, 1,
      // 2.
      int day_of_week, last_day_of_week, stage_day_idx = 0;
      Date start_date_tmp;
      GregorianCalendar gc;
      String[] day_names = resources.getStringArray(R.array.stage_days);
      last_day_of_week = -1; // -1 must be distinct from all DAY_OF_WEEK values
      // A start time that fails to parse ends the loop, leaving the day entries of that stage and
      // all later ones as null and 0.
      try {
        for (int i = 0; i < this.stage_count; i++) {
          gc = new GregorianCalendar();
          start_date_tmp = time_format.parse(stage_list.stages.get(i).ss_start);
          gc.setTime(start_date_tmp);
          day_of_week = gc.get(GregorianCalendar.DAY_OF_WEEK); // not DAY_OF_YEAR!
          if (day_of_week != last_day_of_week) {
            last_day_of_week = day_of_week;
            stage_day_idx++;
          }
          stage_day_indizes[i] = stage_day_idx;
          // DAY_OF_WEEK runs from 1 for Sunday to 7, so the stage_days array is read with Sunday
          // at index 0.
          stage_day_names[i] = day_names[day_of_week-1];
        }
      }
      catch (ParseException pe) {
      }
    }
    catch (IOException ioe) {
    }
    finally {
      AQUtility.close(in_s);
    }
  }
  
  // Prepare singleton instance
  static SpecialStages me;
  
  /**
   * Later calls return the first instance and ignore their arguments.
   */
  public static SpecialStages getInstance(Context context, String file_name) {
    if (me == null)
      me = new SpecialStages(context, file_name);
    return me;
  }

  // Actual data vals
  private SSList stage_list;
  public int stage_count;
  private final SimpleDateFormat time_format;
  private Map<Integer, LinkedList<Placemark>> tracks;
  String[] stage_day_names; // day name of each stage
  int[] stage_day_indizes; // running index of the stage's day, not the actual weekday value.

  public final int getSSCount() {
    return stage_count;
  }

  public final String getName(int stageid) {
    return stage_list.stages.get(stageid).name;
  }
  
  public final int getSharedWith(int stageid) {
    return stage_list.stages.get(stageid).shared_with;
  }

  /**
   * Indices at or beyond stage_count are clamped to the last stage; SSWinnerTableActivity passes
   * ss-1.
   */
  public final double getTrackLength(int stageid){
    
    // clamp to the last stage
    if (stageid >= stage_count)
      stageid = stage_count-1;

      return stage_list.stages.get(stageid).length;
  }

  /**
   * Returns null when closed_start does not parse.
   */
  public final Date getRoadClosingTime(int stageid) {
    Date closing_time = null;
    try {
      closing_time = time_format.parse(stage_list.stages.get(stageid).closed_start);
    }
    catch (ParseException pe) {
    }
    return closing_time;
  }

  private Date getRoadReopeningTime(int stageid) {
    Date end_time = null;
    try {
      end_time = time_format.parse(stage_list.stages.get(stageid).closed_end);
    }
    catch (ParseException pe) {
    }
    return end_time;
  }

  private Date getStartTime(int stageid) {
    Date start_time = null;
    try {
      start_time = time_format.parse(stage_list.stages.get(stageid).ss_start);
    }
    catch (ParseException pe) {
    }
    return start_time;
  }

  /**
   * Uses the static instance, so getInstance must have been called first.
   */
  public static String getRoadClosingTimeString(int stageid) {
    return Utils.JUST_TIME_OF_DAY_FORMAT.format(me.getRoadClosingTime(stageid));
  }

  public static String getRoadReopeningTimeString(int stageid) {
    return Utils.JUST_TIME_OF_DAY_FORMAT.format(me.getRoadReopeningTime(stageid));
  }

  public static String getStartTimeString(int stageid) {
    return Utils.JUST_TIME_OF_DAY_FORMAT.format(me.getStartTime(stageid));
  }

  /**
   * Builds three lines: the day and date of road closing, then closed_string followed by closing
   * and reopening times joined by a dash, then start_string followed by the start time.
   */
  public static String getSSTimeInfo(int stageid, String closed_string, String start_string) {
    return String.format(Locale.GERMAN, "%s\n%s %s - %s\n%s %s",
        Utils.DAY_AND_DATE_FORMAT.format(me.getRoadClosingTime(stageid)),
        closed_string,
        getRoadClosingTimeString(stageid),
        getRoadReopeningTimeString(stageid),
        start_string,
        getStartTimeString(stageid));
  }
  
  public final String getTrackXmlFilename(int stageid) {
    return stage_list.stages.get(stageid).track_xml;
  }
  
  /**
   * Track store keyed by stage index; getTrack returns null until putTrack has stored a list for
   * that stage.
   */
  public final void putTrack(int stageid, LinkedList<Placemark> track) {
    tracks.put(stageid, track);
  }
  
  public final LinkedList<Placemark> getTrack(int stageid) {
    return tracks.get(stageid);
  }
}
