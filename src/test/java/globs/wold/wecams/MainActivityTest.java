/*
 * Starts the main activity against the local webcams server and checks its start-up choices:
 * asking whether to load the server's list, saving it on Yes, stopping when left mid-update,
 * warning when offline, and skipping the question when the stored list is recent or current. The
 * server runs for the whole class. waitFor paces the app's background work and dialogs, and
 * assertListOpens counts success as the main activity finishing after starting the list screen.
 */
package globs.wold.wecams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * A class rule, so the server process starts once before the first test and stops after the
	 * last.
	 */
	@ClassRule
	public static WebcamsServer server = new WebcamsServer();

	static final String UPDATA = "stubs/webcams.example/updata/";

	MainActivity act;

	MainActivity start() {
		return act = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Lets the app's timer and background tasks run until the condition holds. */
	void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each round, so a condition that is already true returns
		// at once. 300 rounds of 100 ms give up after about 30 seconds.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checking again makes a timeout fail here instead of letting the test go on.
		assertTrue(condition.getAsBoolean());
	}

	boolean showing(int title, int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Needs the dialog still showing and compares its text, so an earlier dismissed dialog
		// does not count.
		return dialog != null && dialog.isShowing()
				&& shadowOf(dialog).getTitle().toString().equals(act.getString(title))
				&& shadowOf(dialog).getMessage().toString().equals(act.getString(message));
	}

	void tap(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	void assertListOpens() throws InterruptedException {
		waitFor(act::isFinishing);
		assertEquals(DbActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
	}

	long hours() {
		// Whole hours since the epoch, the unit the stored time is compared in; for example,
		// 7,200,000 ms gives 2.
		return System.currentTimeMillis() / 3600000;
	}

	@Test
	public void firstStartLoadsTheServersListOnYes() throws Exception {
		start();
		waitFor(() -> showing(R.string.upMsg1, R.string.upMsg2));
		tap(DialogInterface.BUTTON_POSITIVE);
		assertListOpens();

		assertEquals("3", settings().getString("version", null));
		// One hour of slack covers a save and a check that fall on either side of an hour
		// boundary.
		assertTrue(hours() - Long.parseLong(settings().getString("time", null)) <= 1);
		DB db = new DB(act);
		db.open();
		List<String> rows = new ArrayList<>();
		Cursor c = db.getAllData();
		while (c.moveToNext()) {
			rows.add(String.join("|", c.getString(0), c.getString(1), c.getString(2), c.getString(3),
					c.getString(4), c.getString(5), c.getString(6)));
		}
		// The five records the server sent come back highest id first.
		assertEquals(List.of(
				"102|Tokyo, Shibuya Crossing|ja|102|flp|site|webflash/2",
				"101|Venice, Grand Canal|it|101|flp|site|webflash/1",
				"3|New York, Times Square|en|3|N|site|webcam/3",
				"2|Moscow, Red Square|ru|2|N|site|webcam/2",
				"1|Paris, Eiffel Tower|fr|1|N|site|webcam/1"), rows);
		List<String> pictures = new ArrayList<>();
		c = db.getAllImage();
		while (c.moveToNext()) {
			pictures.add(c.getString(0));
			if (c.getString(0).equals("N")) {
				assertArrayEquals(Files.readAllBytes(Paths.get(UPDATA + "im/icon_N.jpg")), c.getBlob(1));
			} else if (c.getString(0).equals("102")) {
				assertArrayEquals(Files.readAllBytes(Paths.get(UPDATA + "im2/2.jpg")), c.getBlob(1));
			}
		}
		// Only the N and 102 pictures are compared byte for byte; the rest are checked only by
		// key, in the order the query returns them.
		assertEquals(List.of("flp", "N", "3", "2", "102", "101", "1"), pictures);
		db.close();
	}

	@Test
	public void leavingDuringTheUpdateStopsIt() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		act = main.get();
		waitFor(() -> showing(R.string.upMsg1, R.string.upMsg2));
		tap(DialogInterface.BUTTON_POSITIVE);
		// The activity is destroyed right after Yes. Then 50 rounds of 100 ms, about 5 seconds,
		// give any leftover work time to start the list or save a version.
		main.pause().stop().destroy();
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(shadowOf(act).getNextStartedActivity());
		assertNull(settings().getString("version", null));
	}

	@Test
	public void offlineTheAppWarnsAndClosesWhenTheWarningIsCancelled() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app takes the offline path.
		shadowOf(cm).setActiveNetworkInfo(null);
		start();
		waitFor(() -> showing(R.string.upMsg3, R.string.upMsg4));
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		waitFor(act::isFinishing);
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void onNoTheListOpensOnlyIfThereIsOne() throws Exception {
		start();
		waitFor(() -> showing(R.string.upMsg1, R.string.upMsg2));
		tap(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> showing(R.string.upMsg3, R.string.upMsg5));
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		waitFor(act::isFinishing);

		// A stored version, here 2, is what lets No open the list. Without one, No leads to the
		// upMsg3 and upMsg5 warning, and cancelling it closes the app.
		settings().edit().putString("version", "2").commit();
		start();
		waitFor(() -> showing(R.string.upMsg1, R.string.upMsg2));
		tap(DialogInterface.BUTTON_NEGATIVE);
		assertListOpens();
	}

	@Test
	public void withARecentOrCurrentListTheListOpensWithoutAsking() throws Exception {
		// Version 1 saved this very hour counts as recent. Version 3, the one the first test
		// receives, counts as current even with time 0.
		settings().edit().putString("version", "1").putString("time", Long.toString(hours())).commit();
		start();
		assertListOpens();

		settings().edit().putString("version", "3").putString("time", "0").commit();
		start();
		assertListOpens();
		// No dialog appeared in this test, so neither start asked.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
