package at.pervasive.rallyeweiz.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import at.pervasive.rallyeweiz.NewsBase;
import at.pervasive.rallyeweiz.R;
import at.pervasive.rallyeweiz.messaging.MsgStorage.Sender;
import at.pervasive.rallyeweiz.server_interface.ServerUtils;
import at.pervasive.rallyeweiz.widgets.CollapsibleView;
import at.pervasive.rallyeweiz.widgets.TfTextView;

import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeSet;

/**
 * Displays the inbox.
 * The inbox groups messages by their sender, presenting users with the number of messages as well as the current state (read/unread) of all messages from that sender.
 *
 */
public class InboxFragment extends ViewPagerFragment {
	private NewsBase parent_activity;
	private Handler handler;
	
	private ScrollView senders_scrollview;
	private LinearLayout senders_list;
	private View no_msgs_text;
	private LinearLayout msg_notification;
	private int foreground_color;
	private int highlight_color;
	private Resources res;
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		parent_activity = (NewsBase) getActivity();
		handler = new Handler();
		
		final View root_view = inflater.inflate(R.layout.inbox, container, false);
		
		res = getResources();
		foreground_color = res.getColor(R.color.primary_foreground);
		highlight_color = res.getColor(R.color.inbox_highlight);
		
		senders_scrollview = (ScrollView) root_view.findViewById(R.id.senders_scrollview);
		senders_list = (LinearLayout) root_view.findViewById(R.id.senders_list);
		no_msgs_text = root_view.findViewById(R.id.no_msgs_text);
		
		// false means there are no senders, so the empty-inbox text is shown instead.
		if (!createSenderLists()) {
			no_msgs_text.setVisibility(View.VISIBLE);
		}
		
		// Inflated without a parent and then added next to the scroll view at the end of its
		// layout; the close button hides it and rebuilds the lists.
		msg_notification = (LinearLayout) inflater.inflate(R.layout.new_msg_notification, null);
		
		final ImageButton close_btn = (ImageButton) msg_notification.findViewById(R.id.close_btn);
		close_btn.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(final View v) {
				msg_notification.setVisibility(View.GONE);
				
				// The old rows must be removed first, or every rebuild would add a second copy of
				// the categories.
				senders_list.removeAllViews();
				if (createSenderLists()) {
					if (no_msgs_text.getVisibility() == View.VISIBLE) {
						no_msgs_text.setVisibility(View.GONE);
					}
				}
			}
		});
		
		final LinearLayout layout = (LinearLayout) senders_scrollview.getParent();
		layout.addView(msg_notification);
		
		// Schedules message polling to start now, each time this view is created.
		ServerUtils.scheduleAlarm(getActivity().getApplicationContext(), System.currentTimeMillis(), MessagePollingService.class);
		
		return root_view;
	}
	
	private final class SenderClickListener implements OnClickListener {
		private Sender sender;
		private CollapsibleView parent_cv;
		private TextView msg_count;
		
		public SenderClickListener(final Sender sender, final CollapsibleView parent_cv, final TextView msg_count) {
			this.sender = sender;
			this.parent_cv = parent_cv;
			this.msg_count = msg_count;
		}
		
		@Override
		public final void onClick(final View v) {
			((TextView) v).setCompoundDrawables(null, null, null, null);
			// the category stays highlighted while another of its senders has unread messages
			boolean others_unread = false;
			for (Sender s : MsgStorage.getInstance(getActivity().getApplicationContext(), res).senders.values()) {
				// Compares by reference, so only the clicked Sender object itself is left out.
				others_unread |= s != sender && s.unread_msgs && s.profile.category.equals(sender.profile.category);
			}
			if (!others_unread) parent_cv.setTitleColor(foreground_color);
			msg_count.setTextColor(foreground_color);
			
			// The sender is stored before the page is added or renamed, so MessageListFragment can
			// read it when it becomes visible.
			parent_activity.setCurrentSender(sender);
			if (!parent_activity.pageExists(MessageListFragment.class)) {
				parent_activity.addPage(MessageListFragment.class, sender.profile.name);
			} else {
				parent_activity.changeTitle(MessageListFragment.class, sender.profile.name);
			}
			
			// Posted so the page switch runs on a later pass of the message loop, after addPage()
			// has updated the pager.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					parent_activity.changePage(MessageListFragment.class);
				}
			});
		}
	}
	
	private boolean createSenderLists() {
		final Map<Integer, Sender> senders = MsgStorage.getInstance(getActivity().getApplicationContext(), res).senders;
		
		// The TreeSet removes duplicate categories and sorts them in String order, so category
		// order does not depend on map order.
		final TreeSet<String> categories = new TreeSet<String>();
		
		for (Sender s : senders.values()) {
			categories.add(s.profile.category);
		}
		
		final LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// A copy, so adding margins to it leaves lp unchanged for the sender rows.
		final LayoutParams lp_withmargin = new LayoutParams((ViewGroup.MarginLayoutParams) lp);
		final int margin = res.getDimensionPixelOffset(R.dimen.global_margin);
		lp_withmargin.setMargins(0, margin, 0, margin);
		final LayoutParams lp_wrapwrap = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp_wrapwrap.gravity = Gravity.CENTER_VERTICAL;
		
		// Zero width with weight 1 lets the name fill whatever width the message count leaves.
		final LayoutParams lp_fill = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		
		boolean first = true;
		CollapsibleView cv, root = null;
		for (String cat : categories) {
			cv = new CollapsibleView(getActivity());
			cv.setLayoutParams(lp_withmargin);
			cv.setTitleText(cat);
			cv.setTitleSize(res.getDimension(R.dimen.category_textsize)); //FIXME do this by style
			
			// The first category becomes the master and every later one is registered as its
			// sibling.
			if (first) {
				first = false;
				cv.setAsSiblingMaster();
				root = cv;
			} else {
				cv.setAsSiblingSlave(root);
				root.addSibling(cv);
			}
			
			senders_list.addView(cv);
			
			// Every category scans all senders, so the work grows with categories times senders.
			for (Entry<Integer, Sender> e : senders.entrySet()) {
				final Sender s = e.getValue();
				final MsgSenderProfile p = s.profile;
				
				if (p.category.equals(cat)) { //FIXME performance
					LinearLayout sender_ll = new LinearLayout(getActivity());
					sender_ll.setLayoutParams(lp);
					sender_ll.setOrientation(LinearLayout.HORIZONTAL);
					
					final TextView sender_tv = new TfTextView(getActivity());
					sender_tv.setLayoutParams(lp_fill);
					sender_tv.setGravity(Gravity.LEFT);
					final int pad = res.getDimensionPixelOffset(R.dimen.padding_normal);
					sender_tv.setPadding(pad, pad, pad, pad);
					sender_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.label_textsize)); //FIXME use appropriate textsize
					sender_tv.setText(p.name);
					sender_tv.setBackgroundResource(R.drawable.inbox_row_bg);
					
					final TextView msgs_tv = new TfTextView(getActivity());
					msgs_tv.setLayoutParams(lp_wrapwrap);
					msgs_tv.setText(Integer.toString(s.getNumberOfMessages()));
					msgs_tv.setPadding(pad, pad, pad, pad);
					
					sender_tv.setOnClickListener(new SenderClickListener(s, cv, msgs_tv));
					
					// One unread sender is enough to highlight both the whole category title and
					// its own count.
					if (s.unread_msgs) {
						sender_tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_bubble_dark, 0, 0, 0);
						sender_tv.setCompoundDrawablePadding(res.getDimensionPixelOffset(R.dimen.category_icon_padding));
						cv.setTitleColor(highlight_color);
						msgs_tv.setTextColor(highlight_color);
					}
					
					sender_ll.addView(sender_tv);
					sender_ll.addView(msgs_tv);
					cv.addContent(sender_ll);
				}
			}
		}
		
		// true once at least one category was built, which means there was at least one sender.
		return !first;
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context ctx, final Intent intent) {
			((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(MsgNotificationReceiver.VIBRATOR_SEQUENCE, -1);
			
			msg_notification.setVisibility(View.VISIBLE);
			
			//stop receives so that lower-priority receivers do not receive this
			abortBroadcast();
		}
	};
	
    /**
     * Registers the new-message receiver and rebuilds the sender lists if the inbox needs a refresh.
     */
    @Override
    public final void onResume() {
        super.onResume();
        
        final IntentFilter filter = new IntentFilter(res.getString(R.string.filter_action_message_received));
        filter.setPriority(res.getInteger(R.integer.filter_hierarchy));
        // Must stay paired with the unregister in onPause(); unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        getActivity().registerReceiver(receiver, filter);
        
        // The lists are rebuilt only when refreshInbox() returns true; otherwise the existing rows
        // stay.
        if (NewsBase.refreshInbox()) {
			senders_list.removeAllViews();
			if (!createSenderLists()) {
				no_msgs_text.setVisibility(View.VISIBLE);
			} else if (no_msgs_text.getVisibility() == View.VISIBLE) {
				no_msgs_text.setVisibility(View.GONE);
			}
		}
    }
	
	@Override
	public final void onPause() {
	    super.onPause();
	    getActivity().unregisterReceiver(receiver);
	}
}
