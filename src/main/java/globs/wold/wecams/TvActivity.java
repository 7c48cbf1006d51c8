/*
 * Shows the page whose URL arrives in the "pathUrl" extra in a portrait WebView with JavaScript
 * and plugins enabled, and keeps the screen awake. A full wake lock is taken in onCreate, released
 * in onPause, taken again in onResume and released in onDestroy, so it is held only while the
 * activity is in the foreground.
 */
package globs.wold.wecams;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;
import android.webkit.WebView;

public class TvActivity  extends Activity {
	

	WebView wv = null; 
	
	String pathUrl;

	PowerManager.WakeLock wl;

	
	@SuppressLint("SetJavaScriptEnabled") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		final Intent intent = getIntent();

		Bundle bundle = intent.getExtras();
		// The activity must be started with extras; if there are none, getExtras returns null and
		// this line throws.
		pathUrl = bundle.getString("pathUrl");


		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock
                (PowerManager.FULL_WAKE_LOCK, "Globus Webcams Tag");
        // onResume runs right after onCreate and checks isHeld, so this first acquire is not
        // repeated.
        wl.acquire();
	   
		setContentView(R.layout.tv_main);
		
		 wv = (WebView)findViewById(R.id.webView1);
		 // A colour value of 0 is fully transparent.
		 wv.setBackgroundColor(0);
		 wv.getSettings().setPluginsEnabled( true );

         wv.getSettings().setJavaScriptEnabled(true);
         wv.loadUrl(pathUrl);		 
            

	};
	

 @Override
 public void onPause() {
	 
  super.onPause();
  // The isHeld check stops a second release; releasing a lock that is not held throws.
  if (wl.isHeld()) {
	  wl.release();
  }
 };

 @Override
 public void onResume() {
  super.onResume();
  if (!wl.isHeld()) {
	  wl.acquire();
  }
 };
	 
 @Override
 public void onDestroy() {
	 
	  // Loads an empty URL before the activity is torn down.
	  wv.loadUrl("");
	  if (wl != null && wl.isHeld()) {
		  wl.release();
	  }
      super.onDestroy();
      
 };
	 

	 
}
