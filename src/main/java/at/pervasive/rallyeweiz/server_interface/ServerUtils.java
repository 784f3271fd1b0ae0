package at.pervasive.rallyeweiz.server_interface;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import at.pervasive.rallyeweiz.R;

/**
 * Contains some useful utilities for scheduling services etc.
 *
 */
public final class ServerUtils {
	public static void sendBroadcast(String data, Context ctx) {
		//Get the broadcast action
		Resources res = ctx.getResources();
		// The ordered broadcast lets receivers run one at a time by priority, and any of them can
		// abort it.
		Intent data_intent = new Intent(res.getString(R.string.server_interface_message_broadcast_action));
		
		//Setup the data
		data_intent.putExtra(res.getString(R.string.server_interface_message_broadcast_extra_key), data);
				
		//Send the data as an ordered broadcast
		ctx.sendOrderedBroadcast(data_intent, null);
	}
	
	/**
	 * Sets a service handler to be restarted by Android later.
	 */
	public static void scheduleAlarm(Context ctx, long time_in_millis, Class<?> service_cls) {
		AlarmManager alarms = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		Intent locService = new Intent(ctx, service_cls);
		// Request code 0 with FLAG_CANCEL_CURRENT means that scheduling the same service class
		// again replaces its pending alarm.
		PendingIntent pendInt = PendingIntent.getService(ctx, 0, locService, PendingIntent.FLAG_CANCEL_CURRENT);
		
		//Schedule the service handler's alarm
		alarms.set(AlarmManager.RTC_WAKEUP, time_in_millis, pendInt);
	}
}
