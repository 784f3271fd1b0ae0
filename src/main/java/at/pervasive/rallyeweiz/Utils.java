/*
 * Holds shared date formats plus helpers to schedule the message polling service and to look up a
 * country's display name and flag by code. getCountryInfo reads the country_codes string array and
 * drawable resources. setMessagePollingAlarm arms a single alarm and does not repeat it.
 */
package at.pervasive.rallyeweiz;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import at.pervasive.rallyeweiz.messaging.MessagePollingService;

import java.text.SimpleDateFormat;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public final class Utils {

	/**
	 * The HTTP format uses the US locale so day and month names come out in English.
	 */
	public static final SimpleDateFormat HTTP_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	public static final SimpleDateFormat DAY_AND_DATE_FORMAT = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.GERMAN);
	public static final SimpleDateFormat JUST_TIME_OF_DAY_FORMAT = new SimpleDateFormat("HH:mm", Locale.GERMAN);
	public static final SimpleDateFormat ACCURATE_TIME_OF_DAY_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.GERMAN);
	
    public static void setMessagePollingAlarm(Context ctx, AlarmManager alarms){
    	Intent msgService = new Intent(ctx.getApplicationContext(), MessagePollingService.class);
    	PendingIntent pendInt = PendingIntent.getService(ctx.getApplicationContext(), 0, msgService, PendingIntent.FLAG_UPDATE_CURRENT);
        // One-shot wake-up alarm 60,000 ms (one minute) from now. Request code 0 with
        // FLAG_UPDATE_CURRENT makes every call reuse the same PendingIntent, so a new call
        // replaces the pending alarm instead of adding another.
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000L, pendInt);
    }

	public static final class CountryInfo {
		public String name;
		public Drawable flag;
	}
	
	@SuppressLint("DefaultLocale")
	public static CountryInfo getCountryInfo(Resources res, String packageName, String country_code){
		// get the country name and flag for a country code
		CountryInfo info = new CountryInfo();

		// When no entry matches, the raw code is kept as the name and the flag stays null.
		info.name = country_code;
		info.flag = null;
		
		// get name from array
		String[] countries = res.getStringArray(R.array.country_codes);
		for(String country : countries){
			// country format: ITALIJA IT
			String[] parts = country.split(" ");
			// The last space-separated token is the code, compared case-insensitively. The words
			// before it are joined with single spaces, so for code xy the entry AB CD XY yields
			// the name AB CD.
			if(parts[parts.length-1].toLowerCase(Locale.GERMAN).equals(country_code.toLowerCase(Locale.GERMAN))){
				info.name = "";
				for(int i=0; i<parts.length-1; i++){
					if(info.name.length() > 0) info.name += " ";
					info.name += parts[i];
				}
				break;
			}
		}

		// try to get country flag
		String filename = "zzz_" + country_code.toLowerCase(Locale.GERMAN);
		// getIdentifier returns 0 when no drawable named zzz_ plus the lowercase code exists,
		// which leaves flag null.
		int id = res.getIdentifier(filename, "drawable", packageName);
		if(id > 0)
			info.flag = res.getDrawable(id);
		
		return info;
	}
}
