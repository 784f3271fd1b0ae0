package at.pervasive.rallyeweiz;

import at.pervasive.rallyeweiz.messaging.FragmentContainerActivity;
import at.pervasive.rallyeweiz.messaging.InboxFragment;
import at.pervasive.rallyeweiz.messaging.MsgStorage;
import at.pervasive.rallyeweiz.newsfeed.NewsFeedFragment;

public class NewsBase extends FragmentContainerActivity
	{
	
	private final Class<?>[] fragClasses = new Class<?>[] {InboxFragment.class, TickerFragment.class, NewsFeedFragment.class};
	
	/**
	 * Stays null until setCurrentSender is called.
	 */
	private MsgStorage.Sender current_sender;
	
	public NewsBase()
		{
		this.setMyArguments(this.fragClasses, R.array.f_newsbaseContainer);
		}
	
	public final void setCurrentSender(MsgStorage.Sender s)
		{
		this.current_sender = s;
		}

	public final MsgStorage.Sender getCurrentSender()
		{
		return this.current_sender;
		}
	
	
	/**
	 * Static, so the flag is shared by every NewsBase instance and outlives them.
	 */
	private static boolean inbox_needs_refreshing;
	
	/** Marks the Inbox to be refreshed next time it is shown.
	 * @see #refreshInbox() */
	public static void scheduleInboxRefresh()
		{
		NewsBase.inbox_needs_refreshing = true;
		}

	/** Returns whether or not the Inbox should be refreshed.
	 * Clears the flag immediately.
	 * @see #scheduleInboxRefresh() */
	public static boolean refreshInbox()
		{
		// Read and clear: a second call returns false until scheduleInboxRefresh runs again.
		boolean tmp = NewsBase.inbox_needs_refreshing;
		NewsBase.inbox_needs_refreshing = false;
		return tmp;
		}

	}
