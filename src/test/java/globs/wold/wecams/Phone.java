/*
 * Drives the app as a person would, one settled screen at a time. run idles the main looper every
 * 100 ms, lets follow move the activity stack, and describes the top activity as text. Once that
 * text has stayed the same for over 2 seconds with no progress bar showing, run prints it and
 * applies the next tap. follow keeps shown ordered with the visible activity first, and busy is
 * reset by describe and set by views.
 */
package globs.wold.wecams;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app in Robolectric as a phone would, with the stand-in server, and the
 * user's taps in -Dtaps, separated by ';' (a dialog button, a button's text, a list row's
 * caption, or Back). Prints each screen once it has settled, and what the app opens in other apps.
 * mvn -q test -Dtest=Phone -Dtaps="Yes;Moscow, Red Square"
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	@ClassRule
	public static WebcamsServer server = new WebcamsServer();

	/**
	 * Positive comes before negative, so buttons are listed in that order and, if both texts match
	 * a tap, the positive one is pressed.
	 */
	static final int[] BUTTONS = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE };

	/**
	 * push and peek both work at the head, so the visible screen is always first.
	 */
	final Deque<ActivityController<? extends Activity>> shown = new ArrayDeque<>();
	/**
	 * True while the last described screen had a visible ProgressBar; a loading screen is never
	 * printed or tapped.
	 */
	boolean busy;

	@Test
	public void run() throws Exception {
		Deque<String> taps = new ArrayDeque<>();
		// An unset property splits into one empty part, which the blank check drops, so the run
		// prints the first settled screen and stops.
		for (String tap : System.getProperty("taps", "").split(";")) {
			if (!tap.isBlank()) {
				taps.add(tap.trim());
			}
		}
		shown.push(Robolectric.buildActivity(MainActivity.class).setup());
		String screen = "";
		long changed = System.currentTimeMillis();
		while (true) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			follow();
			if (shown.isEmpty()) {
				System.out.println("== the app has closed");
				return;
			}
			String now = describe(shown.peek().get());
			if (!now.equals(screen)) {
				screen = now;
				changed = System.currentTimeMillis();
			} else if (!busy && System.currentTimeMillis() - changed > 2000) {
				System.out.println(screen);
				if (taps.isEmpty()) {
					return;
				}
				tap(shown.peek().get(), taps.poll());
				// Clearing the screen makes the next description count as a change, which restarts
				// the 2-second wait after every tap.
				screen = "";
			}
		}
	}

	/** Brings the activities the app starts to the front, and takes finished ones away. */
	void follow() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// An intent with no component, such as a market link or the share chooser, goes to
			// another app, so it is only printed.
			if (intent.getComponent() == null) {
				System.out.println("opens: " + describe(intent));
				continue;
			}
			// The current top is paused and stopped before the new activity is built and pushed
			// over it.
			shown.peek().pause().stop();
			Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			shown.push(Robolectric.buildActivity(next, intent).setup());
		}
		// Iterates over a copy because finished controllers are removed from shown inside the
		// loop.
		for (ActivityController<? extends Activity> c : new ArrayList<>(shown)) {
			if (c.get().isFinishing()) {
				boolean top = c == shown.peek();
				// Only the top controller is still resumed, so only it is paused and stopped
				// before destroy; lower ones were stopped when they were covered.
				if (top) {
					c.pause().stop();
				}
				c.destroy();
				shown.remove(c);
				if (top && !shown.isEmpty()) {
					// The screen beneath returns through restart, start and resume.
					shown.peek().restart().start().resume();
				}
			}
		}
	}

	String describe(Intent intent) {
		StringBuilder out = new StringBuilder(intent.getAction() + " " + intent.getDataString());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				out.append("\n  ").append(key).append(": ")
						.append(value instanceof Intent ? describe((Intent) value) : value);
			}
		}
		return out.toString();
	}

	String describe(Activity act) {
		// Reset on each call so busy reflects only the screen just walked.
		busy = false;
		StringBuilder out = new StringBuilder("== " + act.getClass().getSimpleName() + "\n");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("dialog: ").append(shadowOf(dialog).getTitle()).append(": ")
					.append(shadowOf(dialog).getMessage()).append('\n');
			for (int b : BUTTONS) {
				if (dialog.getButton(b).getVisibility() == View.VISIBLE) {
					out.append('[').append(dialog.getButton(b).getText()).append("] ");
				}
			}
			out.append('\n');
		}
		views(act.getWindow().getDecorView(), out);
		if (ShadowToast.getTextOfLatestToast() != null) {
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return out.toString();
	}

	void views(View v, StringBuilder out) {
		// Views that are not visible are skipped together with their whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Each child of a ListView is a row, so its parts are gathered separately and joined on
		// one line, for example a caption with its picture markers.
		if (v.getParent() instanceof ListView) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				views(((ViewGroup) v).getChildAt(i), row);
			}
			out.append("row: ").append(row.toString().replace('\n', ' ').trim()).append('\n');
		} else if (v instanceof ProgressBar) {
			busy = true;
			out.append("(loading)\n");
		} else if (v instanceof WebView) {
			out.append("web page: ").append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
		} else if (v instanceof Button) {
			out.append('[').append(((Button) v).getText()).append("]\n");
		} else if (v instanceof TextView) {
			out.append(((TextView) v).getText()).append('\n');
		} else if (v instanceof ImageView) {
			out.append(((ImageView) v).getDrawable() != null ? "(picture)\n" : "(no picture)\n");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				views(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	void tap(Activity act, String tap) {
		System.out.println("tap: " + tap);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// While a dialog is showing, only its buttons are matched, and the screen under it is not
		// searched.
		boolean asking = dialog != null && dialog.isShowing();
		if (tap.equals("Back")) {
			if (asking) {
				dialog.cancel();
			} else {
				// Back may finish the activity; follow then removes it and resumes the one
				// beneath.
				act.onBackPressed();
			}
			return;
		}
		if (asking) {
			for (int b : BUTTONS) {
				if (dialog.getButton(b).getText().toString().equals(tap)) {
					dialog.getButton(b).performClick();
					return;
				}
			}
		} else if (tap(act.getWindow().getDecorView(), tap)) {
			return;
		}
		// An unmatched tap is reported and dropped, and the same screen prints again once it
		// settles.
		System.out.println("nothing to tap: " + tap);
	}

	boolean tap(View v, String tap) {
		if (v.getParent() instanceof ListView && v.findViewById(R.id.capt1) != null
				&& ((TextView) v.findViewById(R.id.capt1)).getText().toString().equals(tap)) {
			ListView lv = (ListView) v.getParent();
			// The position comes from the list rather than the child index, since the two differ
			// once the list scrolls.
			int position = lv.getPositionForView(v);
			return lv.performItemClick(v, position, lv.getItemIdAtPosition(position));
		}
		if (v instanceof Button && ((Button) v).getText().toString().equals(tap)) {
			// performClick returns false when no listener handles the click, so the search goes
			// on; the first handled match, depth first, wins.
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (tap(((ViewGroup) v).getChildAt(i), tap)) {
					return true;
				}
			}
		}
		return false;
	}
}
