/*
 * Shows a list of news items from an RSS feed and opens one in a reader screen when it is tapped.
 * When the view is built, the fragment asks FileCache for the feed text and gets it back through
 * onDataReceived, which keeps the raw text and starts a background ParseNewsFeedTask. The task
 * hands each parsed item to the UI thread, where it is appended to NewsAdapter. The "more news"
 * menu item parses the same stored text again for the next window of items, so news_data,
 * news_items_limit and parse_task are state shared between the callbacks and the menu handler.
 */
package at.pervasive.rallyeweiz.newsfeed;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import at.pervasive.rallyeweiz.R;
import at.pervasive.rallyeweiz.networking.FileCache;
import at.pervasive.rallyeweiz.networking.FileCache.DataReceivedListener;
import at.pervasive.rallyeweiz.newsfeed.RSSFeedParser.RSSFeedParserListener;
import at.pervasive.rallyeweiz.newsfeed.RSSFeedParser.RSSNewsItem;

import com.androidquery.AQuery;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class NewsFeedFragment extends Fragment implements OnItemClickListener, DataReceivedListener {
	private NewsAdapter adapter;
	private FileCache cache;
	/**
	 * Latest background parse; checked so a new page starts only after it has finished, and
	 * cancelled when the view is destroyed.
	 */
	private ParseNewsFeedTask parse_task;
	/**
	 * Raw feed text kept so later pages can be parsed from it without fetching again.
	 */
	private String news_data;
	private Resources res;
	/**
	 * Index, counted from the start of the feed, where the current parse stops; it grows by
	 * load_at_once with each "more news" request.
	 */
	private int news_items_limit;
	private int load_at_once;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View main_view = inflater.inflate(R.layout.news_list_fragment, container, false);

		setHasOptionsMenu(true);
		
		ListView news_lv = (ListView) main_view.findViewById(R.id.news_lv);
		
		adapter = new NewsAdapter(getActivity());
		news_lv.setAdapter(adapter);
		news_lv.setOnItemClickListener(this);

		res = getResources();
		news_items_limit = res.getInteger(R.integer.cfg_newsfeed_refetch_items);
		// The page size equals the configured first batch, so a value of 10 gives items 0 to 9
		// first, then 10 to 19.
		load_at_once = news_items_limit;
		cache = FileCache.getInstance(getActivity().getApplicationContext());
		// An empty params string and this fragment as listener; the result arrives in
		// onDataReceived.
		cache.getData(res.getString(R.string.fetch_url_newsfeed),
				"",
				res.getInteger(R.integer.cfg_newsfeed_refetch_time), 
				this, FileCache.CacheType.CACHE);
		
		return main_view;
	}
	
	/**
	 * Callback for FileCache
	 */
	public final void onDataReceived(String new_data) {
		// A null result means no feed text was obtained; the toast is skipped when the fragment is
		// no longer attached to an activity.
		if(new_data == null) {
			if(getActivity() != null)
				Toast.makeText(getActivity(), R.string.newsfeed_error, Toast.LENGTH_SHORT).show();
		} else {
			parse_task = new ParseNewsFeedTask();
			news_data = new_data;
			parse_task.execute(news_data, news_items_limit, 0);
		}
	}
	
	/**
	 * Callback for FileCache
	 */
	public final String onUpdateReceived(String old_data, String new_data) {
		return null;
	}
	
	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		if(parse_task != null && parse_task.getStatus() != Status.FINISHED)
			parse_task.cancel(true);
	}
	
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case R.id.menu_more_news_item:
				// Ignored until feed text exists and the previous parse has finished, so two tasks
				// never append to the adapter at once. With limit 10 and load_at_once 10:
				// start_idx is 10, the limit becomes 20, and items 10 to 19 are appended after the
				// first ten.
				if(news_data != null && (parse_task == null || parse_task.getStatus() == Status.FINISHED)) {
					int start_idx = news_items_limit;
					news_items_limit += load_at_once;
					parse_task = new ParseNewsFeedTask();
					parse_task.execute(news_data, news_items_limit, start_idx);
				}
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	/**
	 * Handle news item click
	 */
	public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
		// The time_string sent on is the value NewsAdapter.getView stored on the item when its row
		// was drawn.
		RSSNewsItem item = (RSSNewsItem)av.getAdapter().getItem(pos);
		Intent i = new Intent(getActivity(), NewsReaderActivity.class);
		i.putExtra(NewsReaderActivity.NEWS_ITEM_TITLE_EXTRA, item.title);
		i.putExtra(NewsReaderActivity.NEWS_ITEM_TIME_EXTRA, item.time_string);
		i.putExtra(NewsReaderActivity.NEWS_ITEM_CONTENTS_EXTRA, item.main_text);
		i.putExtra(NewsReaderActivity.NEWS_ITEM_LINK_EXTRA, item.link);
		i.putExtra(NewsReaderActivity.NEWS_ITEM_IMAGE_EXTRA, item.image_url);
		startActivity(i);
	}
	
	
	/**
	 * Row adapter for the news list; the resource id is -1 because getView inflates its own row
	 * layout.
	 */
	private final class NewsAdapter extends ArrayAdapter<RSSNewsItem> {
		DateFormat date_format;
		Calendar calendar;
		LayoutInflater inflater;
		
		public NewsAdapter(Context context) {
			super(context, -1);
			calendar = GregorianCalendar.getInstance();
			date_format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			inflater = LayoutInflater.from(context);
		}		
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when the list offers one, otherwise inflates a new row.
			if(v == null)
				v = inflater.inflate(R.layout.newslist_row, parent, false);
			RSSNewsItem item = getItem(position);
			AQuery aq = new AQuery(v);
			
			// One shared Calendar converts the item's millisecond timestamp, and the formatted
			// text is saved on the item for the reader screen. A pubDate the parser could not read
			// is stored as -1, which displays as a moment just before the epoch.
			calendar.setTimeInMillis(item.timestamp);
			item.time_string = date_format.format(calendar.getTime());
			aq.id(R.id.newsrow_publish_date).text(item.time_string);
			aq.id(R.id.newsrow_title).text(item.title);
			aq.id(R.id.newsrow_summary).text(item.summary);
			aq.id(R.id.newsrow_image).image(item.image_url);
			
			return v;
		}
	}

	
	
	
	private final class ParseNewsFeedTask extends AsyncTask<Object, RSSNewsItem, Void> {
		
		@Override
		protected final Void doInBackground(Object... params) {
			// Parameters arrive in a fixed order (feed text, limit, start index), matching both
			// execute calls.
			String data = (String)params[0];
			int limit = (Integer)params[1];
			int start_from = (Integer)params[2];
			InputStream parser_stream;
			try {
				// If the text cannot be encoded, the task ends without adding any items.
				parser_stream = new ByteArrayInputStream(data.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				return null;
			}
			RSSFeedParser parser = new RSSFeedParser(new RSSFeedParserListener() {
				public final void itemReady(RSSNewsItem item) {
					// Runs on the background thread; publishProgress passes the item to
					// onProgressUpdate on the UI thread.
					publishProgress(item);
				}

			});
			// The parser counts items from the start of the feed and reports only those from
			// start_from up to, but not including, limit.
			parser.parse(parser_stream, limit, start_from);
			return null;
		}
		
		@Override
		protected final void onProgressUpdate(RSSNewsItem... item) {
			// Runs on the UI thread, so the adapter is changed only there; items are appended in
			// feed order.
			adapter.add(item[0]);
		}
	}
}
