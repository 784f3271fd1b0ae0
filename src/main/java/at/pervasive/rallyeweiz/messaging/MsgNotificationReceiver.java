/*
 * Reacts to the new-message broadcast by vibrating twice, asking NewsBase for an inbox refresh and
 * posting a notification whose tap opens NewsBase on the inbox subpage.
 */
package at.pervasive.rallyeweiz.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import at.pervasive.rallyeweiz.NewsBase;
import at.pervasive.rallyeweiz.R;

/**
 * Receives the new-message broadcast when no open inbox has taken it: vibrates,
 * marks the inbox for refresh and posts a notification that opens the inbox.
 */
public class MsgNotificationReceiver extends BroadcastReceiver {
	/**
	 * Vibrator pattern in milliseconds, alternating pause and buzz: start at once, buzz 200, pause
	 * 150, buzz 200; the -1 below plays it once.
	 */
	public static final long[] VIBRATOR_SEQUENCE = new long[] {0L, 200L, 150L, 200L};

	@Override
	public final void onReceive(Context ctx, Intent intent) {
		((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATOR_SEQUENCE, -1);
		NewsBase.scheduleInboxRefresh();

		Intent inbox = new Intent(ctx, NewsBase.class);
		inbox.putExtra(FragmentContainerActivity.REQUESTED_SUBPAGE_EXTRA, InboxFragment.class.getName());
		// Needed because a receiver's context is not an activity, so the start must open a new
		// task.
		inbox.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent and auto-cancel
		// removes the notification on tap; the fixed id passed to notify makes each new message
		// replace the earlier notification.
		Notification n = new Notification.Builder(ctx)
				.setSmallIcon(R.drawable.ic_chat_bubble_dark)
				.setContentTitle(ctx.getString(R.string.app_name))
				.setContentText(ctx.getString(R.string.new_message_notification))
				.setContentIntent(PendingIntent.getActivity(ctx, 0, inbox, PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true)
				.build();
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.string.new_message_notification, n);
	}
}
