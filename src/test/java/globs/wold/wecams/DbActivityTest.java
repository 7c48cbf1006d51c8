/*
 * Checks the webcam list screen over a database filled before each test: the row order and
 * pictures, what tapping a site row or an flp row opens, and the Rate, More and Share buttons.
 * Records and pictures are stored first and the activity is built after them. The helpers read
 * rows by position and take started intents one per call, in the order they were started.
 */
package globs.wold.wecams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DbActivityTest {

	DbActivity act;
	ListView lv;

	@Before
	public void fillTheDb() throws Exception {
		// The rows are written and the handle closed before the activity is built, so the list is
		// built over data already stored.
		DB db = new DB(RuntimeEnvironment.getApplication());
		db.open();
		db.addRec("3", "Red Square", "ru", "3", "N", "site", "webcam/3");
		db.addRec("102", "Grand Canal", "it", "102", "flp", "site", "webflash/2");
		// Pictures go straight into the picture table under the keys 102 and N only; nothing is
		// stored for 3 or flp, which the icon assertions rely on. The files are read relative to
		// the working directory, so the tests must run from the project root.
		for (String[] picture : new String[][] { { "102", "im2/2.jpg" }, { "N", "im/icon_N.jpg" } }) {
			ContentValues cv = new ContentValues();
			cv.put(DB.COLUMN_ID, picture[0]);
			cv.put(DB.COLUMN_IMAGE, Files.readAllBytes(Paths.get("stubs/webcams.example/updata/" + picture[1])));
			db.mDB.insert(DB.DB_TABLE_IMG, null, cv);
		}
		db.close();
		act = Robolectric.buildActivity(DbActivity.class).setup().get();
		lv = (ListView) act.findViewById(R.id.lvData);
	}

	/**
	 * getChildAt counts only views on screen, so it matches an adapter position only while the
	 * list sits at its top, as a two-row list does here.
	 */
	View row(int position) {
		return lv.getChildAt(position);
	}

	void tapRow(int position) {
		lv.performItemClick(row(position), position, lv.getItemIdAtPosition(position));
	}

	/**
	 * Each call removes the intent it returns, so the next call gives the next started activity,
	 * or null when none is left.
	 */
	Intent started() {
		return shadowOf(act).getNextStartedActivity();
	}

	@Test
	public void listShowsTheWebcamsHighestIdFirstWithTheirPictures() {
		assertEquals(2, lv.getCount());
		assertEquals("Grand Canal", ((TextView) row(0).findViewById(R.id.capt1)).getText().toString());
		// Row 0 is record 102: its fourth value 102 has a picture and its fifth, flp, has none.
		// Row 1, record 3, is the reverse, with nothing for 3 and a picture for N.
		assertNotNull(((ImageView) row(0).findViewById(R.id.icon1)).getDrawable());
		assertNull(((ImageView) row(0).findViewById(R.id.icon2)).getDrawable());
		assertEquals("Red Square", ((TextView) row(1).findViewById(R.id.capt1)).getText().toString());
		assertNull(((ImageView) row(1).findViewById(R.id.icon1)).getDrawable());
		assertNotNull(((ImageView) row(1).findViewById(R.id.icon2)).getDrawable());
	}

	@Test
	public void aSiteWebcamPlaysInTvActivityWhileTheScreenStaysOn() {
		tapRow(1);
		assertEquals("Red Square\n\n" + act.getString(R.string.upMsg8), ShadowToast.getTextOfLatestToast());
		Intent intent = started();
		assertEquals(TvActivity.class.getName(), intent.getComponent().getClassName());
		// The address is the host followed by the record's last value, webcam/3, and .html.
		assertEquals("http://webcams.example/webcam/3.html", intent.getStringExtra("pathUrl"));

		ActivityController<TvActivity> tv = Robolectric.buildActivity(TvActivity.class, intent).setup();
		assertEquals("http://webcams.example/webcam/3.html",
				shadowOf((WebView) tv.get().findViewById(R.id.webView1)).getLastLoadedUrl());
		// The wake lock follows the lifecycle: held after resume, released on pause, held again on
		// resume, and released after the final pause, stop and destroy.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		tv.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		tv.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		tv.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void aFlashWebcamNeedsFlashPlayer() {
		tapRow(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(act.getString(R.string.upMsg7), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// AlertDialog button clicks reach their listener through a message on the main looper, so
		// the looper is idled before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("market://details?id=com.adobe.flashplayer"), started().getData());

		PackageInfo flash = new PackageInfo();
		flash.packageName = "com.adobe.flashplayer";
		shadowOf(act.getPackageManager()).installPackage(flash);
		// The first started() call already took the market intent, so this one reads the intent
		// from the second tap, which now opens webflash/2.
		tapRow(0);
		assertEquals("http://webcams.example/webflash/2.html", started().getStringExtra("pathUrl"));
	}

	@Test
	public void rateOpensTheAppsMarketPage() {
		act.findViewById(R.id.btnInfo).performClick();
		assertEquals(Uri.parse("market://details?id=globs.wold.wecams"), started().getData());
	}

	@Test
	public void moreSearchesThePublishersApps() {
		act.findViewById(R.id.btnMore).performClick();
		assertEquals(Uri.parse("market://search?q=pub:" + act.getString(R.string.DEVELOPER)), started().getData());
	}

	@Test
	public void shareSavesThePictureAndOffersItWithTheText() {
		act.findViewById(R.id.btnShare).performClick();
		File picture = new File(Environment.getExternalStorageDirectory(), "pazzle_arts/globs.wold.wecams/mainscreen.jpg");
		assertTrue(picture.length() > 0);
		// The saved picture is announced to the media scanner before the chooser starts; this
		// checks the first broadcast of the test.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent in EXTRA_INTENT, so the text and the file address are
		// read from that inner intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(String.format(act.getString(R.string.msg_share), "Globus Webcams")
				+ "Download: https://market.android.com/details?id=globs.wold.wecams",
				send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
