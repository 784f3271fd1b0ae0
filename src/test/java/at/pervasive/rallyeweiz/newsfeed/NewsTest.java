/*
 * Tests the news page's live ticker tab, its RSS news tab with the reader, and the RSS parser on
 * its own. Each page test serves generated bodies through the inherited put and startServer
 * helpers, then opens a page and checks what its lists and started intents show. The two static
 * helpers build those bodies: ticker makes a JSON array of numbered entries, and rss makes an RSS
 * channel whose item descriptions hold four parts separated by "###" lines.
 */
package at.pervasive.rallyeweiz.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import at.pervasive.rallyeweiz.AppTest;
import at.pervasive.rallyeweiz.NewsBase;
import at.pervasive.rallyeweiz.R;
import at.pervasive.rallyeweiz.ResultsTest;
import at.pervasive.rallyeweiz.TickerFragment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class NewsTest extends AppTest {

	/**
	 * Builds a JSON array with one entry per id from "from" to "to" inclusive, with a comma before
	 * every entry but the first. Each date is 1782374400 plus id*60, so entries are one minute
	 * apart and a higher id is always newer; ticker(1,2) gives dates 1782374460 and 1782374520.
	 */
	static String ticker(int from, int to) {
		StringBuilder sb = new StringBuilder("[");
		for (int id = from; id <= to; id++)
			sb.append(id > from ? "," : "").append(String.format("{\"id\":%d,\"lang\":\"de\",\"title\":\"Meldung %d\",\"content\":\"Text %d\",\"date\":%d}", id, id, id, 1782374400 + id * 60));
		return sb.append("]").toString();
	}

	/**
	 * Builds an RSS 2.0 channel with n items numbered from 1. Each description holds an index, a
	 * short text, a long text and an image URL, separated by "\n###\n". The pubDate hour is 1
	 * followed by i % 10, so it stays between 10 and 19.
	 */
	static String rss(int n) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:atom=\"http://www.w3.org/2005/Atom\"><channel><title>Rallye Weiz</title>");
		for (int i = 1; i <= n; i++)
			sb.append(String.format("<item><title>News %d</title><link>http://127.0.0.1:8765/news/%d</link><pubDate>2027-06-25 1%d:00:00</pubDate>"
					+ "<description>%d\n###\nKurz %d\n###\nLang %d\n###\nhttp://127.0.0.1:8765/news/%d.jpg</description></item>", i, i, i % 10, i, i, i, i));
		return sb.append("</channel></rss>").toString();
	}

	@Test
	public void tickerPollsNewestFirstKeepsTheLimitStoresAndReloads() throws Exception {
		// Serves 52 entries to a list that is expected to keep 50. Newest first means ids 52 down
		// to 3, so the first row is "Meldung 52" and the fiftieth is "Meldung 3".
		put("ticker.json", ticker(1, 52));
		startServer();
		NewsBase news = openPage(NewsBase.class, 1);
		ListView list = (ListView) news.findViewById(R.id.ticker_list);
		assertEquals(50, list.getAdapter().getCount());
		List<String> titles = ResultsTest.column(list, R.id.cell_title);
		assertEquals("Meldung 52", titles.get(0));
		assertEquals("Meldung 3", titles.get(49));

		// A row is taken straight from the adapter and clicked; the click is expected to mark its
		// text view as selected.
		View cell = list.getAdapter().getView(0, null, list);
		cell.performClick();
		assertTrue(cell.findViewById(R.id.cell_text).isSelected());

		// With the server stopped, the reopened page can only show what the first run stored. The
		// same 50 rows in the same order therefore show that the list was persisted.
		stopServer();
		NewsBase again = openPage(NewsBase.class, 1);
		ListView stored = (ListView) again.findViewById(R.id.ticker_list);
		assertEquals(50, stored.getAdapter().getCount());
		assertEquals("Meldung 52", ResultsTest.column(stored, R.id.cell_title).get(0));

		// Finds the ticker fragment by type among the support fragments. The reload item must be
		// reported as handled and, with no server to answer, leaves the list empty.
		Fragment ticker = null;
		for (Fragment f : again.getSupportFragmentManager().getFragments())
			if (f instanceof TickerFragment) ticker = f;
		assertTrue(ticker.onOptionsItemSelected(new RoboMenuItem(R.id.info_reload)));
		assertEquals(0, stored.getAdapter().getCount());
	}

	@Test
	public void newsFeedListsItemsOpensTheReaderAndLoadsMore() throws Exception {
		// Serves twelve items to a first page that is expected to hold ten; the last two arrive
		// only after the "more news" menu item.
		put("news.rss", rss(12));
		startServer();
		NewsBase news = openPage(NewsBase.class, 2);
		ListView list = (ListView) news.findViewById(R.id.news_lv);
		assertEquals(10, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("News 1", ((TextView) row.findViewById(R.id.newsrow_title)).getText().toString());
		assertEquals("Kurz 1", ((TextView) row.findViewById(R.id.newsrow_summary)).getText().toString());
		// The date is only checked for being non-empty here, because the reader below must show
		// exactly the same text.
		assertFalse(((TextView) row.findViewById(R.id.newsrow_publish_date)).getText().toString().isEmpty());

		// The item click starts an activity. Its intent is taken from the shadow and used to build
		// a NewsReaderActivity, which must show the long text part and the row's date text.
		list.performItemClick(row, 0, 0);
		NewsReaderActivity reader = Robolectric.buildActivity(NewsReaderActivity.class, shadowOf(news).getNextStartedActivity()).setup().get();
		assertEquals("Lang 1", ((TextView) reader.findViewById(R.id.newsitem_text_contents)).getText().toString());
		assertEquals(((TextView) row.findViewById(R.id.newsrow_publish_date)).getText().toString(),
				((TextView) reader.findViewById(R.id.newsitem_text_time)).getText().toString());
		// Tapping the reader's title is expected to open the item's link as the intent data.
		reader.findViewById(R.id.newsitem_title).performClick();
		assertEquals("http://127.0.0.1:8765/news/1", shadowOf(reader).getNextStartedActivity().getDataString());

		Fragment feed = null;
		for (Fragment f : news.getSupportFragmentManager().getFragments())
			if (f instanceof NewsFeedFragment) feed = f;
		// settle lets the load started by the menu item finish before the count is read.
		feed.onOptionsItemSelected(new RoboMenuItem(R.id.menu_more_news_item));
		settle();
		assertEquals(12, list.getAdapter().getCount());
	}

	@Test
	public void rssDescriptionPartsAndLimits() {
		final List<RSSFeedParser.RSSNewsItem> items = new ArrayList<RSSFeedParser.RSSNewsItem>();
		RSSFeedParser parser = new RSSFeedParser(new RSSFeedParser.RSSFeedParserListener() {
			@Override
			public void itemReady(RSSFeedParser.RSSNewsItem item) {
				items.add(item);
			}
		});
		// Replaces item 5's description with one that has a non-numeric index and only two parts.
		String feed = rss(5).replace("<description>5\n###\nKurz 5\n###\nLang 5\n###\nhttp://127.0.0.1:8765/news/5.jpg</description>", "<description>x\n###\nnur kurz</description>");
		// With these arguments the parser is expected to deliver three items, starting with "News
		// 3" at index 3. The last of them is the altered item 5: its index falls to -1, and its
		// missing parts become empty strings rather than null.
		parser.parse(new ByteArrayInputStream(feed.getBytes()), 5, 2);
		assertEquals(3, items.size());
		assertEquals("News 3", items.get(0).title);
		assertEquals(3, items.get(0).idx);
		assertEquals("http://127.0.0.1:8765/news/3.jpg", items.get(0).image_url);
		RSSFeedParser.RSSNewsItem partial = items.get(2);
		assertEquals(-1, partial.idx);
		assertEquals("nur kurz", partial.summary);
		assertEquals("", partial.main_text);
		assertEquals("", partial.image_url);
	}
}
