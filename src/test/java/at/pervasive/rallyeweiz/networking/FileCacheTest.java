/*
 * Tests of FileCache.getData against the test server. The first call for a URL returns null and
 * delivers the data through the listener; later calls return the cached data, within the period
 * without asking the server, after it with a check that the server answers 304 when the file is
 * unchanged. RECEIVE_UPDATES merges new data through onUpdateReceived, and cleanup deletes unknown
 * files and evicts entries past the size limit. The listener records every delivered value, so
 * last() and received.size() show what was delivered and how often.
 */
package at.pervasive.rallyeweiz.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import at.pervasive.rallyeweiz.AppTest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class FileCacheTest extends AppTest {
	static final String URL = "http://127.0.0.1:8765/";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<String>();
	private final FileCache.DataReceivedListener listener = new FileCache.DataReceivedListener() {
		@Override
		public void onDataReceived(String data) {
			received.add(data);
		}

		@Override
		public String onUpdateReceived(String old_data, String new_data) {
			// Null is treated as empty, so old data of [1] and new data of [2] merge to [1][2],
			// and that string is returned as the value to keep.
			String merged = (old_data == null ? "" : old_data) + (new_data == null ? "" : new_data);
			received.add(merged);
			return merged;
		}
	};

	private String fetch(String name, long period, FileCache.CacheType type) throws Exception {
		// The 5 ms pause keeps successive calls from sharing a clock millisecond.
		Thread.sleep(5);
		String now = FileCache.getInstance(ctx).getData(URL + name, "", period, listener, type);
		settle();
		return now;
	}

	private String last() {
		return received.get(received.size() - 1);
	}

	@Test
	public void fetchesOnceAnswersFromTheCacheAndRefreshesAfterThePeriod() throws Exception {
		put("a.json", "one");
		File a = new File(data.getRoot(), "a.json");
		// The modification time is pinned so rewriting the file does not make the server report it
		// as changed.
		a.setLastModified(1700000000000L);
		startServer();
		assertNull(fetch("a.json", 60000, FileCache.CacheType.CACHE));
		assertEquals("one", last());

		put("a.json", "two");
		a.setLastModified(1700000000000L);
		// Within the 60 s period the cached value is returned and delivered again without fetching
		// two.
		assertEquals("one", fetch("a.json", 60000, FileCache.CacheType.CACHE));
		assertEquals("one", last());
		assertEquals("one", fetch("a.json", 0, FileCache.CacheType.CACHE)); // 304: the cached data stays
		assertEquals("one", last());

		// A newer modification time makes the server send two; each of the four fetches delivered
		// once, giving one, one, one and two.
		a.setLastModified(1800000000000L);
		fetch("a.json", 0, FileCache.CacheType.CACHE);
		assertEquals("two", last());
		assertEquals(4, received.size());
	}

	@Test
	public void updatesAreMergedWithTheCachedData() throws Exception {
		put("r.json", "[1]");
		startServer();
		fetch("r.json", 0, FileCache.CacheType.RECEIVE_UPDATES);
		put("r.json", "[2]");
		// The time is set 5 s ahead of now so the server reports r.json as changed.
		new File(data.getRoot(), "r.json").setLastModified(System.currentTimeMillis() + 5000);
		fetch("r.json", 0, FileCache.CacheType.RECEIVE_UPDATES);
		assertEquals("[1][2]", last());
		// Within the period the merged value is answered from the cache.
		assertEquals("[1][2]", fetch("r.json", 60000, FileCache.CacheType.RECEIVE_UPDATES));
	}

	@Test
	public void aCharacterAcrossTheReadBoundaryComesBackWholeFromTheCache() throws Exception {
		// With 1022 single-byte letters and J, the ü's two UTF-8 bytes sit at offsets 1023 and
		// 1024, across a 1024-byte boundary.
		String names = new String(new char[1022]).replace('\0', 'a') + "Jürgen";
		put("u.json", names);
		startServer();
		fetch("u.json", 60000, FileCache.CacheType.CACHE);
		assertEquals(names, fetch("u.json", 60000, FileCache.CacheType.CACHE));
	}

	@Test
	public void withTheServerDownTheCachedDataOrNullIsGiven() throws Exception {
		put("a.json", "one");
		startServer();
		fetch("a.json", 0, FileCache.CacheType.CACHE);
		stopServer();
		// With the server down, the cached one is delivered again, and b.json, never fetched, gets
		// null.
		fetch("a.json", 0, FileCache.CacheType.CACHE);
		assertEquals("one", last());
		fetch("b.json", 0, FileCache.CacheType.CACHE);
		assertNull(last());
	}

	@Test
	public void cleanupDeletesOrphansAndEvictsTheOldLargeFilesPastTheSizeLimitButKeepsNonvolatileEntries() throws Exception {
		put("big.json", new String(new char[3000]).replace('\0', 'b'));
		put("small.json", new String(new char[2000]).replace('\0', 's'));
		put("kept.json", "kept");
		startServer();
		fetch("kept.json", 60000, FileCache.CacheType.NONVOLATILE);
		fetch("big.json", 60000, FileCache.CacheType.CACHE);
		fetch("small.json", 60000, FileCache.CacheType.CACHE);
		// The file is named like a cache entry but no entry refers to it.
		File orphan = new File(ctx.getCacheDir(), "123_45");
		assertTrue(orphan.createNewFile());

		FileCache fc = FileCache.getInstance(ctx);
		// Cached entries now total 5000 bytes against a 2500 limit, and zeroing last_cleanup lets
		// the next fetch run the cleanup.
		fc.max_cache_size_bytes = 2500;
		ReflectionHelpers.setField(fc.cache, "last_cleanup", 0L);
		fetch("small.json", 60000, FileCache.CacheType.CACHE);
		assertFalse(orphan.exists());
		// Only one numbered file remains: the 3000-byte big.json is evicted, and the 2000-byte
		// small.json then fits under the limit.
		assertEquals(1, ctx.getCacheDir().list((d, n) -> n.matches("[0-9]*_[0-9]*")).length);
		assertTrue(fetch("small.json", 60000, FileCache.CacheType.CACHE).startsWith("sss"));
		// The evicted entry behaves like a first fetch and returns null.
		assertNull(fetch("big.json", 60000, FileCache.CacheType.CACHE));
		assertEquals("kept", fetch("kept.json", 60000, FileCache.CacheType.NONVOLATILE)); // its file is not in the cache directory
	}
}
