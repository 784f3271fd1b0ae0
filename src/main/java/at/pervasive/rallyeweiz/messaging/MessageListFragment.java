/*
 * Shows the current sender's messages, taken from the hosting NewsBase activity, as a list in
 * reverse of their stored order. The list is reloaded in becameVisible, which runs when the page
 * becomes visible or when the fragment resumes without having refreshed since its last pause.
 * While the page is visible, a back-key listener sends the pager to the inbox page. A sender with
 * no messages sends the pager to the inbox and drops this page. Tapping a row opens the reader
 * with the row's position converted back to a storage index.
 */
package at.pervasive.rallyeweiz.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.pervasive.rallyeweiz.NewsBase;
import at.pervasive.rallyeweiz.R;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class MessageListFragment extends ViewPagerFragment implements AdapterView.OnItemClickListener, ViewPagerFragment.FragmentVisibilityListener {
	private NewsBase parent_activity;
	
	private MsgStorage.Sender sender;
	
	private MessagesAdapter adapter;
	/**
	 * Set by becameVisible and cleared on pause or invisibility, so onResume reloads only when no
	 * refresh has happened since.
	 */
	private boolean refreshed;
	
	/**
	 * Size of the sender's message list at the last refresh; onItemClick needs it to turn list
	 * positions back into storage indices.
	 */
	private int msg_count;
	private int highlight_color;
	private int foreground_color;
	
	/**
	 * Returning true absorbs the back key, so it moves the pager to the inbox page instead of
	 * leaving the activity.
	 */
	FragmentContainerActivity.BackButtonListener bbl = new FragmentContainerActivity.BackButtonListener() {
		@Override
		public final boolean onBackButton() {
			parent_activity.changePage(InboxFragment.class);
			return true;
		}
	};
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View root_view = inflater.inflate(R.layout.message_list, container, false);
		
		final Resources res = getResources();
		highlight_color = res.getColor(R.color.inbox_highlight);
		foreground_color = res.getColor(R.color.primary_foreground);
		
		refreshed = false;
		
		final ListView message_list = (ListView) root_view.findViewById(R.id.message_list);
		
		adapter = new MessagesAdapter(getActivity());
        message_list.setAdapter(adapter);
		message_list.setOnItemClickListener(this);
		
		parent_activity = (NewsBase) getActivity();
		// Set only after parent_activity is assigned, because becameVisible dereferences
		// parent_activity straight away.
		visibility_listener = this;
		
		return root_view;
	}
	
	@Override
	public final void becameVisible() {
		refreshed = true;
		
		sender = parent_activity.getCurrentSender();
		
		// With no current sender, the rows from the previous refresh stay and no back listener is
		// installed.
		if (sender != null) {
			adapter.clear();
			
			final List<MsgStorage.Msg> msgs = sender.getMessages();
			msg_count = msgs.size();
			
			// An empty list also makes the loop below run zero times, so the adapter ends up
			// empty.
			if (msg_count <= 0) {
				parent_activity.changePage(InboxFragment.class);
				
				// remove this page once the page switch has been processed
				new Handler().post(new Runnable() {
					@Override
					public final void run() {
						parent_activity.removePage(MessageListFragment.class);
					}
				});
			}
			
			// Counting down reverses the stored order: messages stored as 0, 1, 2 appear as rows
			// 2, 1, 0.
			for (int i=msg_count-1; i >= 0; --i) {
				final MsgStorage.Msg m = msgs.get(i);
				
				adapter.add(m);
			}
			adapter.notifyDataSetChanged(); //otherwise list is not shown sometimes
			
			parent_activity.setBackButtonListener(bbl); //this is called for each visible page!
		}
	}
	
	@Override
	public final void becameInvisible() {
		parent_activity.clearBackButtonListener();
		
		refreshed = false; //to refresh next time it becomes visible
	}
	
	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		
		parent_activity.clearBackButtonListener();
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		
		refreshed = false;
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		// Because onPause clears the flag, coming back to the activity always reloads the sender's
		// messages.
		if (!refreshed) {
			becameVisible();
		}
	}
	
	private final class MessagesAdapter extends ArrayAdapter<MsgStorage.Msg> {
        public MessagesAdapter(final Context context) {
            super(context, -1);
        }

        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                v = inflater.inflate(R.layout.message_list_row, parent, false);
            }

            MsgStorage.Msg item = super.getItem(position);
            
			TextView time = (TextView) v.findViewById(R.id.message_list_time);
			TextView date = (TextView) v.findViewById(R.id.message_list_date);
			TextView contents = (TextView) v.findViewById(R.id.message_list_contents);
			
			final GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();			
			// The timestamp is in epoch milliseconds and is shown in the device's default time
			// zone.
			calendar.setTimeInMillis(item.timestamp);
			
			final SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
			
			time.setText(new SimpleDateFormat("HH:mm", Locale.GERMAN).format(calendar.getTime()));
			date.setText(date_format.format(calendar.getTime()));
			contents.setText(item.contents);
			
			View indicator = v.findViewById(R.id.message_indicator);
			
			// Both branches set every color because recycled row views keep the colors of their
			// previous message.
			if (item.unread) {
				time.setTextColor(highlight_color);
				date.setTextColor(highlight_color);
				indicator.setBackgroundColor(highlight_color);
			} else {
				time.setTextColor(foreground_color);
				date.setTextColor(foreground_color);
				indicator.setBackgroundColor(foreground_color);
			}
			
            return v;
        }
    }

	@Override
	public void onItemClick(final AdapterView<?> av, final View v, final int pos, final long id) {
		// the list shows the messages in reverse order
		Intent i = new Intent(getActivity(), MessageReaderActivity.class);
		i.putExtra("at.jku.pervasive.messaging.MESSAGE_SENDER_KEY_EXTRA", sender.profile.mi);
		// Undoes the reversal: with 3 messages, row 0 maps to index 2 and row 2 maps to index 0.
		i.putExtra("at.jku.pervasive.messaging.MESSAGE_IDX_EXTRA", msg_count-pos-1);
		
		startActivity(i);
	}
}
