/*
 * Displays one news item passed in through intent extras from the news list. The title, time,
 * contents and image are bound to the layout, and tapping the title opens the item's link through
 * a view intent, which the system hands to whatever app can show that URL.
 */
package at.pervasive.rallyeweiz.newsfeed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;

import at.pervasive.rallyeweiz.R;

import com.androidquery.AQuery;

public class NewsReaderActivity extends ActionBarActivity {
	/**
	 * Keys shared with NewsFeedFragment, which puts each of these five values into the intent that
	 * starts this screen.
	 */
	public final static String NEWS_ITEM_TITLE_EXTRA = "at.jku.pervasive.wrc.newsfeed.NEWS_ITEM_TITLE_EXTRA";
	public final static String NEWS_ITEM_TIME_EXTRA = "at.jku.pervasive.wrc.newsfeed.NEWS_ITEM_TIME_EXTRA";
	public final static String NEWS_ITEM_CONTENTS_EXTRA = "at.jku.pervasive.wrc.newsfeed.NEWS_ITEM_CONTENTS_EXTRA";
	public final static String NEWS_ITEM_LINK_EXTRA = "at.jku.pervasive.wrc.newsfeed.NEWS_ITEM_LINK_EXTRA";
	public final static String NEWS_ITEM_IMAGE_EXTRA = "at.jku.pervasive.wrc.newsfeed.NEWS_ITEM_IMAGE_EXTRA";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_item_fragment);

		Intent intent = getIntent();
		String title = intent.getStringExtra(NEWS_ITEM_TITLE_EXTRA);
		String time = intent.getStringExtra(NEWS_ITEM_TIME_EXTRA);
		String contents = intent.getStringExtra(NEWS_ITEM_CONTENTS_EXTRA);
		String link = intent.getStringExtra(NEWS_ITEM_LINK_EXTRA);
		String image_url = intent.getStringExtra(NEWS_ITEM_IMAGE_EXTRA);

		AQuery aq = new AQuery(this);
		// The link is captured when the handler is created, so a click opens the value from the
		// starting intent.
		aq.id(R.id.newsitem_title).text(title).clicked(new LinkOpener(link));
		aq.id(R.id.newsitem_text_time).text(time);
		aq.id(R.id.newsitem_text_contents).text(contents);
		aq.id(R.id.newsitem_image).image(image_url);
	}
	
	private final class LinkOpener implements OnClickListener {
		private String link;

		public LinkOpener(String link) {
			this.link = link;
		}
		
		@Override
		public final void onClick(View v) {
			Uri uri = Uri.parse(link); 
			// ACTION_VIEW lets the system pick the handling app, typically a browser for a web
			// link.
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			NewsReaderActivity.this.startActivity(i);
		}
		
	}
}
