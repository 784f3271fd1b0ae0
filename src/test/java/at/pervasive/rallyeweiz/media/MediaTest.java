/*
 * Tests of the media pages. An XML index served by the test server is parsed into main and sub
 * categories, shown as category lists in the photo and video fragments of MediaBase, opened into a
 * thumbnail grid, and from there into PhotoActivity or VideoActivity. The shared INDEX holds two
 * main categories, one of which has an empty sub-category, and tests alter it per file to point a
 * thumbnail at a video or to break parsing.
 */
package at.pervasive.rallyeweiz.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.pervasive.rallyeweiz.AppTest;
import at.pervasive.rallyeweiz.MediaBase;
import at.pervasive.rallyeweiz.R;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MediaTest extends AppTest {
	/**
	 * Main 2026 has one image in Archiv; main 2027 has Freitag with two images and an empty Leer;
	 * each img carries a thumbnail and a full URL, and its text is the description.
	 */
	static final String INDEX = "<index><main name=\"2026\"><sub name=\"Archiv\"><img tn=\"http://127.0.0.1:8765/t0.jpg\" full=\"http://127.0.0.1:8765/f0.jpg\">Alt</img></sub></main>"
			+ "<main name=\"2027\"><sub name=\"Freitag\"><img tn=\"http://127.0.0.1:8765/t1.jpg\" full=\"http://127.0.0.1:8765/f1.jpg\">Start</img>"
			+ "<img tn=\"http://127.0.0.1:8765/t2.jpg\" full=\"http://127.0.0.1:8765/f2.jpg\">Ziel</img></sub><sub name=\"Leer\"></sub></main></index>";

	@Test
	public void photoCategoriesOpenTheGridBackClosesItAndAThumbnailOpensTheViewer() throws Exception {
		put("photos/index.txt", INDEX);
		startServer();
		MediaBase media = openPage(MediaBase.class, 0);
		LinearLayout mains = (LinearLayout) media.findViewById(R.id.video_category_list);
		// Both main categories are listed, with 2027 first because categories are sorted newest
		// first.
		assertEquals(2, mains.getChildCount());
		LinearLayout y2027 = (LinearLayout) mains.getChildAt(0);
		assertEquals("2027", ((TextView) y2027.findViewById(R.id.category_name)).getText().toString());
		assertEquals(2, y2027.getChildCount()); // the empty sub-category is left out

		// Child 1 of the 2027 row is the Freitag entry; clicking it shows the grid with Freitag's
		// two images.
		y2027.getChildAt(1).performClick();
		View grid_layout = media.findViewById(R.id.video_grid_layout);
		assertEquals(View.VISIBLE, grid_layout.getVisibility());
		GridView grid = (GridView) media.findViewById(R.id.video_grid);
		assertEquals(2, grid.getAdapter().getCount());

		// While the grid is open, back sent through onKeyDown hides the grid instead of leaving
		// the page.
		media.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, grid_layout.getVisibility());

		y2027.getChildAt(1).performClick();
		// Clicking position 1, the Ziel image, starts the viewer with the full URLs of every image
		// in the sub-category, not only the tapped one.
		grid.performItemClick(null, 1, 0);
		Intent viewer = shadowOf(media).getNextStartedActivity();
		assertArrayEquals(new String[] { "http://127.0.0.1:8765/f1.jpg", "http://127.0.0.1:8765/f2.jpg" },
				viewer.getStringArrayExtra("at.pervasive.rallyeweiz.media:PHOTO_EXTRA_URLS"));

		// The viewer opens on the tapped photo, so the counter reads 2/2 and the right arrow is
		// hidden on the last photo; one step left gives 1/2 and hides the left arrow.
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, viewer).setup().get();
		TextView counter = (TextView) photo.findViewById(R.id.picture_number);
		assertEquals("2/2", counter.getText().toString());
		assertEquals(View.GONE, photo.findViewById(R.id.picture_right).getVisibility());
		photo.findViewById(R.id.picture_left).performClick();
		assertEquals("1/2", counter.getText().toString());
		assertEquals(View.GONE, photo.findViewById(R.id.picture_left).getVisibility());
		photo.findViewById(R.id.photo_close).performClick();
		assertEquals(true, photo.isFinishing());
	}

	@Test
	public void aSwipeMovesTheCounterAndArrowsAndAnArrowToALoadedPhotoShowsNoProgress() throws Exception {
		// Each full image is served with a one-character body, enough for the viewer to load it.
		put("f0.jpg", "0");
		put("f1.jpg", "1");
		put("f2.jpg", "2");
		startServer();
		Intent viewer = new Intent().putExtra("at.pervasive.rallyeweiz.media:PHOTO_EXTRA_URLS",
				new String[] { "http://127.0.0.1:8765/f0.jpg", "http://127.0.0.1:8765/f1.jpg", "http://127.0.0.1:8765/f2.jpg" });
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, viewer).setup().get();
		View progress = photo.findViewById(R.id.photo_progress);
		// Because the neighbour is already loaded, the right-arrow tap lands on a loaded photo and
		// the progress view must stay hidden.
		settle(); // the shown photo and its neighbour have loaded
		photo.findViewById(R.id.picture_right).performClick();
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals("2/3", ((TextView) photo.findViewById(R.id.picture_number)).getText().toString());

		((ViewPager) photo.findViewById(R.id.photo_pager)).setCurrentItem(2);
		// Paging with setCurrentItem, as a swipe does, must update the counter to 3/3 and leave
		// only the left arrow, just as the arrow buttons do.
		assertEquals("3/3", ((TextView) photo.findViewById(R.id.picture_number)).getText().toString());
		assertEquals(View.GONE, photo.findViewById(R.id.picture_right).getVisibility());
		assertEquals(View.VISIBLE, photo.findViewById(R.id.picture_left).getVisibility());
	}

	@Test
	public void videoThumbnailOpensTheVideo() throws Exception {
		// The video index differs from INDEX only in Freitag's first full URL, which points to
		// v1.mp4, so grid position 0 opens that video.
		put("videos/index.txt", INDEX.replace("f1.jpg", "v1.mp4"));
		put("photos/index.txt", INDEX);
		startServer();
		// Subpage 1 holds the video fragment, found below by its class among the manager's
		// fragments.
		MediaBase media = openPage(MediaBase.class, 1);
		View page = null;
		for (android.support.v4.app.Fragment f : media.getSupportFragmentManager().getFragments())
			if (f instanceof VideoFragment) page = f.getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.video_top).getVisibility());
		LinearLayout mains = (LinearLayout) page.findViewById(R.id.video_category_list);
		((LinearLayout) mains.getChildAt(0)).getChildAt(1).performClick();
		((GridView) page.findViewById(R.id.video_grid)).performItemClick(null, 0, 0);
		Intent video = shadowOf(media).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8765/v1.mp4", video.getStringExtra("at.pervasive.rallyeweiz.media:VIDEO_EXTRA_URL"));
		VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
		player.findViewById(R.id.close_fullsize).performClick();
		assertEquals(true, player.isFinishing());

		// Neither index failed to load, so no toast was shown during the whole flow.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void anEmptyVideoIndexOrABrokenPhotoIndexShowsTheError() throws Exception {
		put("videos/index.txt", "");
		// The photo index is cut 30 characters after the start of the 2027 element, leaving
		// unclosed XML; together with the empty video index this makes one error toast per
		// fragment.
		put("photos/index.txt", INDEX.substring(0, INDEX.indexOf("<main name=\"2027\">") + 30));
		startServer();
		MediaBase media = openPage(MediaBase.class, 1);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Medien konnten nicht geladen werden", ShadowToast.getTextOfLatestToast());
		// The broken photo index leaves the photo fragment with no category rows at all, not a
		// partial list built from the 2026 part.
		for (android.support.v4.app.Fragment f : media.getSupportFragmentManager().getFragments())
			if (f != null && f.getClass() == PhotoFragment.class)
				assertEquals(0, ((LinearLayout) f.getView().findViewById(R.id.video_category_list)).getChildCount());
	}

	@Test
	public void indexCategoriesAreSortedNewestFirst() {
		// The parser, used directly, orders main categories newest first although 2026 comes first
		// in the XML, and keeps the empty Leer sub-category with zero thumbnails even though the
		// page leaves it out.
		IndexFileParser.IndexFile f = new IndexFileParser().parse(new InputStreamReader(new ByteArrayInputStream(INDEX.getBytes())));
		assertEquals("[2027, 2026]", f.categories.keySet().toString());
		assertEquals("[Freitag, Leer]", f.categories.get("2027").keySet().toString());
		assertArrayEquals(new String[] { "Start", "Ziel" }, f.getDescriptions("2027", "Freitag"));
		assertEquals(0, f.getThumbnails("2027", "Leer").length);
	}
}
