/*
 * Finds the launcher activity by matching the manifest text and starts it under Robolectric,
 * without the singleton reset that AppTest gives the other tests. It then prints every visible
 * non-empty text of the window, indented by view depth.
 */
package at.pervasive.rallyeweiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app the way its host does: the manifest's launcher activity, then prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		String manifest = new String(java.nio.file.Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8");
		// Matches only an activity whose name starts with a dot and is followed directly by an
		// intent filter with MAIN, then LAUNCHER. The captured simple name is resolved in the
		// app's package.
		Matcher m = Pattern.compile("<activity android:name=\"\\.(\\w+)\">\\s*<intent-filter>\\s*<action android:name=\"android.intent.action.MAIN\" />\\s*<category android:name=\"android.intent.category.LAUNCHER\" />").matcher(manifest);
		m.find();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName("at.pervasive.rallyeweiz." + m.group(1));
		Activity activity = Robolectric.buildActivity(launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View v, String indent) {
		// A hidden view ends the walk for its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}
}
