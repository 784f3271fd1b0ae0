package at.pervasive.rallyeweiz;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;

import at.pervasive.rallyeweiz.messaging.MsgOutQueue;
import at.pervasive.rallyeweiz.messaging.MsgStorage;
import at.pervasive.rallyeweiz.networking.FileCache;
import at.pervasive.rallyeweiz.server_interface.ServerRegistration;
import at.pervasive.rallyeweiz.teams.Teams;
import at.pervasive.rallyeweiz.utils.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import rallyserver.RallyServer;

/** Each test starts with a fresh app: its singletons are dropped; a test may start the rally server on its own data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private RallyServer server;

	@Before
	public void freshApp() {
		for (Class<?> c : new Class<?>[] { Settings.class, MsgStorage.class, MsgOutQueue.class, FileCache.class, Teams.class,
				SpecialStages.class, ServerRegistration.class }) {
			// Each listed class keeps its instance in the static field "me"; clearing it makes the
			// next getInstance build fresh state instead of state from a previous test.
			ReflectionHelpers.setStaticField(c, "me", null);
		}
	}

	@After
	public void stopServer() {
		settle(); // no download of this test may end in the next one
		if (server != null) server.stop();
		server = null;
	}

	/** Resources that answer one string or integer otherwise than the app's, e.g. for a page started at another time. */
	protected static Resources withValue(final Resources real, final int id, final String value) {
		// Only the given id is answered differently; getInteger parses the value, so for an
		// integer id it must be a decimal number.
		return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public String getString(int i) {
				return i == id ? value : super.getString(i);
			}

			@Override
			public int getInteger(int i) {
				return i == id ? Integer.parseInt(value) : super.getInteger(i);
			}
		};
	}

	/** Starts the rally server replacement on the port the app's URLs name. */
	protected final void startServer() throws IOException {
		server = new RallyServer(8765, data.getRoot());
	}

	protected final void put(String name, String content) throws IOException {
		File f = new File(data.getRoot(), name);
		// Creates parent folders so names such as "results/ss1.json" work.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
	}

	protected final String get(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data.getRoot(), name).toPath()), "UTF-8");
	}

	/** Opens a page of the app's swiped pages. */
	protected static <T extends android.app.Activity> T openPage(Class<T> base, int page) {
		T activity = org.robolectric.Robolectric.buildActivity(base).setup().get();
		((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
		// Lets the loads started by the newly shown page finish before the caller inspects it.
		settle();
		return activity;
	}

	/** Runs the main looper until the background work (AsyncTasks and AQuery's downloads) posted to it is done. */
	protected static void settle() {
		// The cast gives access to the active count and queue of the pool that AsyncTasks run on.
		java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		// At most 20 seconds; after that settle returns even if work is still running, so a hung
		// download cannot block the suite.
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait without the last idle.
				return;
			}
		} while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty() || com.androidquery.callback.AjaxCallback.getActiveCount() > 0
				|| !shadowOf(Looper.getMainLooper()).isIdle())
				&& System.currentTimeMillis() < end);
		// Runs the callbacks that the last finished tasks posted.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
