/*
 * Shows the stored camera list and opens the camera the user picks. On create it reads every image
 * blob into an in-memory map keyed by id, then binds the camera table to a list whose caption,
 * image and player views are filled through a binder that decodes blobs from that map. A tap reads
 * the row's caption, player, execute and val columns. For site entries it starts TvActivity with a
 * page address built from val, but flp entries first check that a given package is installed and
 * otherwise show a dialog offering to get it. The three buttons hand off to Share.
 */
package globs.wold.wecams;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;
import android.content.pm.ActivityInfo;

import java.util.HashMap;
import java.util.Map;

public class DbActivity extends Activity {
	
	/**
	 * This dialog is built once in onCreate and shown only when the player package is missing.
	 */
	AlertDialog ad;	
	DbActivity act;	
	Share share;
	DB db;
	DB db2;
	Cursor cursor;
	Cursor cursor2;
	
	ListView lvData;
	SimpleCursorAdapter scAdapter;
		 
	/**
	 * Holds image blobs keyed by the imgtab _id string; it is filled before the adapter exists, so
	 * the binder finds them on the first draw.
	 */
	Map<String, byte[]> map = new HashMap<String, byte[]>() ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps a reference so the anonymous listeners can reach the activity and its Share
		// instance.
		act = this;
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.op_main);	
		
		share = new Share(this);
		
		Button btnInfo = (Button)findViewById(R.id.btnInfo);
		btnInfo.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				act.share.review();
			} 
		});
		
		Button btnMore = (Button)findViewById(R.id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				act.share.more();
			} 
		});
		
		Button btnShare = (Button)findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				act.share.share(R.drawable.mainscreen);
			} 
		});
		
		ad = createMyDialog();

		db = new DB(this);
		db.open();		
		
		// Reads the whole image table into memory once, so images added later appear only after
		// the activity is created again.
		cursor2 = db.getAllImage();
		startManagingCursor(cursor2);	
		while (cursor2.moveToNext()){
	        // Column 0 is _id and column 1 is image, following imgtab's create order.
	        map.put(cursor2.getString(0), cursor2.getBlob(1));	
		}
		 
		cursor = db.getAllData();
		startManagingCursor(cursor);		 
		
		// The binder receives each of these columns; the image and player columns hold keys into
		// map, not pictures.
		String[] from = new String[] {DB.COLUMN_CAPT, DB.COLUMN_IMAGE, DB.COLUMN_PLAYER};		  
		int[] to = new int[] { R.id.capt1, R.id.icon1, R.id.icon2};
				  
		scAdapter = new SimpleCursorAdapter(this, R.layout.db_item, cursor, from, to);	
		
		scAdapter.setViewBinder(binder);
		
		lvData = (ListView) findViewById(R.id.lvData);
		lvData.setAdapter(scAdapter);
				  
		lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			public void onItemClick(AdapterView parent, View v, int position,long id) {
				 Cursor cursor= (Cursor) parent.getItemAtPosition(position);
				 // The indices follow mytab's create order: 1 is capt, 4 player, 5 execute and 6
				 // val.
				 openWebcam(cursor.getString(1),cursor.getString(4),cursor.getString(5),cursor.getString(6));
			}
				 });  
	}
	
	public void openWebcam(String capt, String player, String execute, String val) {	
		
		// A val such as webcam/12 becomes a page address ending in webcam/12.html.
		String pathUrl = "http://webcams.example/" + val +".html";
		
		String capt2 = capt +"\n\n"+ getString(R.string.upMsg8);
		
		// Matching ignores case, so the "N" that MainActivity writes matches "n"; rows that match
		// neither branch do nothing on tap.
		if(execute.equalsIgnoreCase("site") && player.equalsIgnoreCase("n")){				
			openTvActivity(capt2, pathUrl);
		}
		
		
		if(execute.equalsIgnoreCase("site") && player.equalsIgnoreCase("flp")){	
				 
				 if(!isFlashAvailable(act)){
					 ad.show();
				 }else{
					 openTvActivity(capt2, pathUrl);
				 }
		}
			
	}	
	
	void openTvActivity(String capt, String pathUrl) {
		 Toast.makeText(act, capt, Toast.LENGTH_SHORT).show();
		 Intent intent = new Intent(this, TvActivity.class);		
		 intent.putExtra("pathUrl", pathUrl);		
		 startActivity(intent);		
	}
	
	/**
	 * Returns true only when PackageManager finds the named package; other exceptions propagate to
	 * the caller.
	 */
	public boolean isFlashAvailable(Context context) {
	    try {
	        context.getPackageManager().getPackageInfo("com.adobe.flashplayer", 0);
	    } catch (PackageManager.NameNotFoundException ignored) {
	        return false;
	    }

	    return true;
	}
	
	AlertDialog createMyDialog() {
	    AlertDialog.Builder ad = new AlertDialog.Builder(act);	    
	    ad.setTitle(R.string.upMsg3);  // заголовок
	    ad.setMessage(R.string.upMsg7); // сообщение
	    ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int arg1) {	  	    	  
              // If no activity can handle the store link, the exception is swallowed and the
              // dialog simply closes.
              try {
            	  act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.flashplayer"))); 
				} catch (ActivityNotFoundException anfe) {						       	  
				}	    	  	    	  
	        }
	      });
	    // The No button and cancelling only dismiss the dialog.
	    ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int arg1) {	      }
	    });	    
	    ad.setCancelable(true);
	    ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
	      public void onCancel(DialogInterface dialog) {	   	    	  		        
	      }
	    });
	    return ad.create();
	  }
	
	protected void onDestroy() {
		super.onDestroy();
		// закрываем подключение
		db.close();
	}
	
	/**
	 * Returning true tells SimpleCursorAdapter the view is already bound; returning false lets it
	 * apply its default binding, which for an ImageView treats the column text as a resource id or
	 * URI.
	 */
	SimpleCursorAdapter.ViewBinder binder = new SimpleCursorAdapter.ViewBinder() {
	    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
	    	
	    	 // Dispatches on the column name rather than its index.
	    	 String name  = cursor.getColumnName(columnIndex);
	    	 if ("image".equals(name)) {
	    		ImageView v = (ImageView) view;
	    		// Column 3 is image, and its text is the key into map.
	    		byte[] bbb = map.get( cursor.getString(3));
	    		// Blobs of two bytes or fewer are skipped and fall back to default binding.
	    		if(bbb!=null && bbb.length>2){
	    		 v.setImageBitmap(BitmapFactory.decodeByteArray(bbb, 0, bbb.length));
	    		 return true;
	    		}
	    		return false;
	    	 } 
	    	 else if ("player".equals(name)) {
	    		 ImageView v = (ImageView) view;
		    		// Column 4 is player, so the icon is the blob whose id equals the player
		    		// string, for example flp.
		    		byte[] bbb = map.get( cursor.getString(4));
		    		if(bbb!=null && bbb.length>2){
		    		 v.setImageBitmap(BitmapFactory.decodeByteArray(bbb, 0, bbb.length));
		    		 return true;
		    		}
		    		return false;
	    	 }	    	 
	    	return false;
	    } 
	};
	
}
