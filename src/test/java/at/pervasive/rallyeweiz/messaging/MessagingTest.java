/*
 * Tests of messaging from polling to display. Each poll() builds and starts MessagePollingService
 * once against the test server; the run stores received messages in MsgStorage, shows an inbox
 * banner or a notification, and sends the feedback and team follows queued in MsgOutQueue.
 * NewsBase shows the inbox grouped by sender category and MessageReaderActivity shows, marks read
 * and deletes a message. Some tests reach MsgStorage directly, clear its static instance to force
 * a reload, or check current_midx, the index that keeps a poll from fetching known messages again.
 */
package at.pervasive.rallyeweiz.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import at.pervasive.rallyeweiz.AboutBase;
import at.pervasive.rallyeweiz.AppTest;
import at.pervasive.rallyeweiz.NewsBase;
import at.pervasive.rallyeweiz.R;
import at.pervasive.rallyeweiz.server_interface.ServerRegistration;
import at.pervasive.rallyeweiz.teams.TeamProfileActivity;
import at.pervasive.rallyeweiz.widgets.CollapsibleView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class MessagingTest extends AppTest {
	/**
	 * MSG1 and MSG2 come from senders 7 and 8, in the categories Veranstalter and Teams; idx is
	 * the message index, ts the time and data the text.
	 */
	static final String MSG1 = "{\"idx\":1,\"mi\":7,\"profile\":{\"name\":\"Rallyeleitung\",\"cat\":\"Veranstalter\"},\"ts\":1782374400000,\"data\":\"SP 2 beginnt später\"}";
	static final String MSG2 = "{\"idx\":2,\"mi\":8,\"profile\":{\"name\":\"Team Huber\",\"cat\":\"Teams\"},\"ts\":1782378000000,\"data\":\"Danke fürs Anfeuern!\"}";
	/**
	 * Two drivers of team 3, so the profile of team 3 can be built and followed.
	 */
	static final String DRIVERS = "[{\"team_id\":3,\"stnr\":12,\"driver_id\":31,\"firstname\":\"Anna\",\"lastname\":\"Berger\",\"nat\":\"AT\",\"driver_role\":1,"
			+ "\"vehicle_brand\":\"Skoda\",\"vehicle_model\":\"Fabia\",\"class\":2},"
			+ "{\"team_id\":3,\"stnr\":12,\"driver_id\":32,\"firstname\":\"Eva\",\"lastname\":\"Koch\",\"nat\":\"DE\",\"driver_role\":2}]";

	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
	}

	/** One run of the poller, as its alarm starts it. */
	static void poll() {
		// A new service is built on every call, so each poll is a separate create and start like
		// an alarm-driven run.
		Robolectric.buildService(MessagePollingService.class).create().startCommand(0, 1);
		settle();
	}

	private void submitFeedback() {
		// Subpage 2 of AboutBase holds the feedback form; choosing the fourth rating and
		// submitting queues one outgoing message, later seen as the answer 4 to the rating
		// question.
		AboutBase about = openPage(AboutBase.class, 2);
		((RadioButton) about.findViewById(R.id.rb_feedbackRadio4)).setChecked(true);
		about.findViewById(R.id.b_submitFeedback).performClick();
	}

	private void followTeam3() {
		// The team is chosen by the number extra; settle runs before the click on the believer
		// button, which queues a follow of team 3.
		TeamProfileActivity profile = Robolectric.buildActivity(TeamProfileActivity.class,
				new Intent(ctx, TeamProfileActivity.class).putExtra("at.pervasive.rallyeweiz.TEAM_NUMBER", 3)).setup().get();
		settle();
		profile.findViewById(R.id.team_profile_believer).performClick();
	}

	private MsgStorage storage() {
		// The instance is fetched on every call because one test clears the static field, which
		// must make later calls get a newly built storage.
		return MsgStorage.getInstance(ctx, ctx.getResources());
	}

	@Test
	public void aMessageOnTheServerReachesTheOpenInboxWithItsBanner() throws Exception {
		put("messages.json", "[" + MSG1 + "," + MSG2 + "]");
		startServer();
		NewsBase news = Robolectric.buildActivity(NewsBase.class).setup().get();
		assertEquals(View.VISIBLE, news.findViewById(R.id.no_msgs_text).getVisibility());

		// With NewsBase open, the poll shows the in-app banner, whose visibility is that of the
		// close button's parent, and posts no system notification.
		poll();
		View close = news.findViewById(R.id.close_btn);
		assertEquals(View.VISIBLE, ((View) close.getParent()).getVisibility());
		assertEquals(0, shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		close.performClick();
		LinearLayout senders = (LinearLayout) news.findViewById(R.id.senders_list);
		assertEquals(2, senders.getChildCount());
		// Closing the banner shows two category rows, Teams first and Veranstalter second, each
		// holding its senders.
		CollapsibleView teams = (CollapsibleView) senders.getChildAt(0);
		assertEquals("Teams", teams.getTitleText().toString());
		// Row children are the sender name at 0 and a text drawn in inbox_highlight at 1, as it is
		// for a newly received message.
		LinearLayout row = (LinearLayout) ((LinearLayout) teams.getChildAt(1)).getChildAt(0);
		assertEquals("Team Huber", ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals(ctx.getResources().getColor(R.color.inbox_highlight), ((TextView) row.getChildAt(1)).getCurrentTextColor());
		assertEquals("Veranstalter", ((CollapsibleView) senders.getChildAt(1)).getTitleText().toString());
		assertEquals(View.GONE, news.findViewById(R.id.no_msgs_text).getVisibility());
	}

	@Test
	public void messageListAndReaderShowTheMessageMarkItReadAndDeleteIt() throws Exception {
		put("messages.json", "[" + MSG1 + "]");
		startServer();
		poll();
		NewsBase news = Robolectric.buildActivity(NewsBase.class).setup().get();
		// The path runs from the senders list to the first category row, its content at child 1,
		// and the first sender row inside it.
		LinearLayout row = (LinearLayout) ((LinearLayout) ((CollapsibleView) ((LinearLayout) news.findViewById(R.id.senders_list)).getChildAt(0)).getChildAt(1)).getChildAt(0);
		TextView sender = (TextView) row.getChildAt(0);
		assertEquals("Rallyeleitung", sender.getText().toString());
		// Tapping the sender opens its message list; settle lets the list load before it is read.
		sender.performClick();
		settle();

		ListView list = (ListView) news.findViewById(R.id.message_list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(news).getNextStartedActivity();
		MessageReaderActivity reader = Robolectric.buildActivity(MessageReaderActivity.class, open).setup().get();
		assertEquals("Rallyeleitung", ((TextView) reader.findViewById(R.id.message_reader_sender)).getText().toString());
		assertEquals("SP 2 beginnt später", ((TextView) reader.findViewById(R.id.message_reader_text)).getText().toString());
		// Showing the message in the reader marks it read in storage.
		assertFalse(storage().senders.get(7).msgs.get(0).unread);

		// Deleting the sender's only message removes the sender from storage, and refreshInbox
		// then reports that the inbox must be rebuilt.
		reader.findViewById(R.id.message_reader_delete).performClick();
		assertFalse(storage().senders.containsKey(7));
		assertTrue(NewsBase.refreshInbox());

		// the emptied sender's page is removed while its list is still instantiated beside the shown page
		((android.support.v4.view.ViewPager) news.findViewById(R.id.pager)).setCurrentItem(2, false);
		// The jump to page 2 is made without smooth scrolling, and removePage must still return
		// true and drop every MessageListFragment from the manager.
		assertTrue(news.removePage(MessageListFragment.class));
		settle();
		for (android.support.v4.app.Fragment f : news.getSupportFragmentManager().getFragments())
			assertFalse(f instanceof MessageListFragment);
	}

	@Test
	public void withTheInboxClosedANotificationOpensIt() throws Exception {
		put("messages.json", "[" + MSG1 + "]");
		startServer();
		poll();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// With no inbox open, the poll posts one notification whose content intent opens NewsBase
		// on the InboxFragment subpage.
		assertEquals(1, shadowOf(nm).size());
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(NewsBase.class.getName(), open.getComponent().getClassName());
		assertEquals(InboxFragment.class.getName(), open.getStringExtra(FragmentContainerActivity.REQUESTED_SUBPAGE_EXTRA));
		assertTrue(NewsBase.refreshInbox());
	}

	@Test
	public void feedbackAndFollowingATeamAreDeliveredByTheNextPollAndKeptWhenItFails() throws Exception {
		put("drivers.json", DRIVERS);
		startServer();
		// The first poll registers with the server, which is then stopped so the next poll fails.
		poll(); // registers
		stopServer();

		submitFeedback();
		assertEquals(1, MsgOutQueue.getInstance(ctx).messages.msgs.size());

		// A poll that cannot reach the server keeps the queued feedback for the next run.
		poll(); // the server is down: the queue stays
		assertEquals(1, MsgOutQueue.getInstance(ctx).messages.msgs.size());

		startServer();
		followTeam3();
		// A follow goes to the queue's profiles list, kept apart from the msgs list.
		assertEquals(1, MsgOutQueue.getInstance(ctx).messages.profiles.size());

		poll();
		// A successful poll sends the feedback as question, colon, answer and semicolon, sends the
		// follow keyed by id 1 with team 3 as fan, and empties both queue lists.
		assertTrue(get("sent_messages.json").contains("Wie gut gefällt dir die App?:4;"));
		assertEquals("{\"1\":{\"fan\":[3]}}", get("profiles.json"));
		assertEquals(0, MsgOutQueue.getInstance(ctx).messages.msgs.size());
		assertEquals(0, MsgOutQueue.getInstance(ctx).messages.profiles.size());
	}

	@Test
	public void afterARestartTheStoredQueueTakesFeedbackAndFollowingATeam() throws Exception {
		put("drivers.json", DRIVERS);
		startServer();
		poll(); // registers and stores the queue
		// freshApp marks the restart; feedback and the follow queued after it must still reach the
		// server on the next poll.
		freshApp();
		submitFeedback();
		followTeam3();
		poll();
		assertTrue(get("sent_messages.json").contains("Wie gut gefällt dir die App?:4;"));
		assertEquals("{\"1\":{\"fan\":[3]}}", get("profiles.json"));
	}

	@Test
	public void aPollDuringAnotherRegistrationSchedulesTheRunThatDeliversTheMessage() throws Exception {
		put("messages.json", "[" + MSG1 + "]");
		startServer();
		ServiceController<MessagePollingService> poller = Robolectric.buildService(MessagePollingService.class).create();
		// A registration already running when the poller starts makes that run fetch nothing; it
		// only schedules the next poll, which then delivers sender 7's message.
		ServerRegistration.getInstance(ctx).startRegistration(new ServerRegistration.ServerRegistrationFeedback() {
			@Override
			public void registrationResult(ServerRegistration.RegStatus status) {
			}
		});
		poller.startCommand(0, 1);
		settle();
		Intent next = shadowOf(shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(MessagePollingService.class.getName(), next.getComponent().getClassName());
		assertFalse(storage().senders.containsKey(7));
		poll();
		assertTrue(storage().senders.containsKey(7));
	}

	@Test
	public void unreadStateIsKeptPerSenderAndPerMessage() throws Exception {
		// The profile has no cat field, so its category is the empty string; the new message has
		// index 1.
		storage().newMessage(new MsgSenderProfile(new org.json.JSONObject("{\"name\":\"Rallyeleitung\"}"), 7), 1L, "a", 1);
		MsgStorage.Sender s = storage().senders.get(7);
		assertTrue(s.unread_msgs);
		assertEquals("", s.profile.category);
		// getMessages clears the sender's unread flag, while each message stays unread until
		// setRead.
		s.getMessages();
		assertFalse(s.unread_msgs);
		assertTrue(s.msgs.get(0).unread);
		s.msgs.get(0).setRead();

		// With the static instance cleared, the next storage() call builds a new MsgStorage, so
		// both read states must have been stored, not only held in memory.
		org.robolectric.util.ReflectionHelpers.setStaticField(MsgStorage.class, "me", null);
		assertFalse(storage().senders.get(7).unread_msgs);
		assertFalse(storage().senders.get(7).msgs.get(0).unread);
	}

	@Test
	public void theIndexOfTheNewestMessageKeepsAPollFromFetchingItAgain() throws Exception {
		put("messages.json", "[" + MSG2 + "]");
		startServer();
		// Messages with indexes 5 and then 3 leave current_midx at 5, the highest index, not the
		// latest one.
		storage().newMessage(new MsgSenderProfile(new org.json.JSONObject(MSG1).getJSONObject("profile"), 7), 1L, "a", 5);
		storage().newMessage(new MsgSenderProfile(new org.json.JSONObject(MSG1).getJSONObject("profile"), 7), 2L, "b", 3);
		assertEquals(5, storage().current_midx);
		// MSG2 has index 2, not above 5, so the poll skips it and sender 8 never appears.
		poll();
		assertFalse(storage().senders.containsKey(8));

		// With index 6 the message is fetched once; the second poll must not add it again, and
		// current_midx becomes 6.
		put("messages.json", "[" + MSG2.replace("\"idx\":2", "\"idx\":6") + "]");
		poll();
		poll();
		assertEquals(1, storage().senders.get(8).getNumberOfMessages());
		assertEquals(6, storage().current_midx);
	}
}
