package globs.wold.wecams;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbActivityTest {

	@Test
	public void listShowsTheWebcamsOfTheDb() {
		DB db = new DB(RuntimeEnvironment.getApplication());
		db.open();
		db.addRec("7", "Red Square", "ru", "7", "N", "site", "webcam/7");
		db.close();

		DbActivity act = Robolectric.buildActivity(DbActivity.class).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.lvData);
		TextView capt = (TextView) lv.getChildAt(0).findViewById(R.id.capt1);
		assertEquals("Red Square", capt.getText().toString());
	}
}
