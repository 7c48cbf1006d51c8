/*
 * Provides helper actions that an activity builds from its Context: store links, saving an image,
 * sharing it, a wallpaper, and sound and vibration feedback. The constructor reads the name
 * strings once, opens the preferences and the vibrator, and then loads the sound and vibration
 * flags. share and savePict(int) set idResource before calling savePict(), which decodes that
 * drawable, writes it once as a JPEG under external storage and records it in the media store.
 * That call also sets uriShare, fileShare and isErrorSave, which the callers read afterwards. The
 * toggles write their flags to preferences, and playSound and playVibrate check those flags before
 * acting.
 */
package globs.wold.wecams;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Share {

		/********************** preferences **********************/
		  		
		  		public static final String APP_PREFERENCES = "mysettings"; //название файла настроечек 
		   		/**
		   		 * Each setting is stored as the decimal string of an int, so getData and setData
		   		 * convert in both directions.
		   		 */
		   		SharedPreferences mSettings; 
		   		
		/********************** for Share class **********************/
		  		Vibrator vibrator;
		 		/**
		 		 * Only one player is kept; playSound stops and releases the old one before it
		 		 * creates the next.
		 		 */
		 		public MediaPlayer mMediaPlayer = null;
		 		Context context;
		 		
		 		/*********** from resource ***********/
		    	String DEVELOPER,PACKAGE_NAME,APP_NAME,MESSAGE;
		    		
		 		/*********** share for vars ***********/
		 		Uri uriShare;
		 		/**
		 		 * isVibrate and isSound hold 0 or 1 as loaded from preferences; isErrorSave is
		 		 * reset to 0 by each savePict() and set to 1 only if the save throws.
		 		 */
		 		int isErrorSave, isVibrate, isSound, idResource;
		 		String fileShare;

				
												
/************************************************************/		 		
				public Share(Context mcontext){
					
					context = mcontext;
					
			    	DEVELOPER= context.getString(R.string.DEVELOPER);
			    	PACKAGE_NAME=context.getApplicationContext().getPackageName();
			    	APP_NAME=context.getString(R.string.app_name);
			    	// msg_share is used as a format string, with APP_NAME filling its placeholder.
			    	MESSAGE = String.format(context.getString(R.string.msg_share),APP_NAME);
					
			    	
			    	mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
			    	vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			    	
			        // This must come after mSettings is assigned, because getData reads from it.
			        refresh();		    	
				};

				
				
				void refresh(){
			        isVibrate = getData("vibro",1);
			    	isSound = getData("sound",1);					
				};

				
				
/********************** stored data **********************/				
				int getData(String Field, int val){
					
			       // The default is passed as a string, so a missing key returns val (for example
			       // 1); a stored value that is not numeric makes Integer.valueOf throw
			       // NumberFormatException.
			       return Integer.valueOf(mSettings.getString(Field, Integer.toString(val)));
			       
				};
			    	
			    	
			    	
				void setData(String Field, int val) {
			    	  SharedPreferences.Editor editor = mSettings.edit();
			    	  editor.putString(Field, Integer.toString(val));
			    	  editor.commit();
				};			    	
				
				
				
/********************** Menu Menu Menu **********************/				
				void more(){
					
					// If no installed app handles the market scheme, the exception is swallowed
					// and nothing happens.
					try {
		    			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:"+DEVELOPER)));
		    		} catch (ActivityNotFoundException e) {
		    		}
					
				};
				

				
				void review(){
					
		    		try {
			    		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+PACKAGE_NAME)));
			    		
		    		} catch (ActivityNotFoundException e) {
		    		}
					
				};
				
			
/********************** Save and Share **********************/				
				void share(int resId){
					
			    	// idResource must be set before savePict() reads it; savePict() also fills
			    	// uriShare, which is attached below.
			    	idResource=resId;
		    		savePict();
			    	
					Intent share = new Intent(android.content.Intent.ACTION_SEND);
					share.putExtra(android.content.Intent.EXTRA_TEXT,MESSAGE+"Download: https://market.android.com/details?id="+PACKAGE_NAME);
					share.putExtra(android.content.Intent.EXTRA_SUBJECT, MESSAGE);
					share.setType("image/jpg,");
					// uriShare is assigned before the write is attempted, so it points at the
					// target file path even when the save failed.
					share.putExtra(Intent.EXTRA_STREAM, uriShare);
					context.startActivity(Intent.createChooser(share, APP_NAME));
					
				};
				
				

				
				
				
				/**
				 * Saves the image, then shows the saved path only when isErrorSave is still 0.
				 */
				void savePict(int resId){
					
			    	idResource=resId;
		    		savePict();
		    		
		            if(isErrorSave==0){
		        	 Toast.makeText(context,"The Image has been successfully saved to the "+fileShare,Toast.LENGTH_LONG).show();
		            };			    	

				};
				
				
				
				
				
				void savePict(){
					
					String path=Environment.getExternalStorageDirectory().toString();
					// The resource's entry name becomes the file name, so a drawable named
					// mainscreen is saved as mainscreen.jpg.
					String imageId = context.getResources().getResourceEntryName(idResource);
	
					Bitmap bMapMain = BitmapFactory.decodeResource(context.getResources(),idResource);
					
					path=path+"/pazzle_arts/"+PACKAGE_NAME;
					File myDir = new File(path);
				    // Any error is ignored here; an existing directory is fine, and a directory
				    // that cannot be created shows up later as a failed write.
				    myDir.mkdirs();
				    
				    path=myDir.toString();
					isErrorSave=0;
					
			        try{
			        	
			            File outFile = new File(path, imageId+".jpg");
			            uriShare = Uri.fromFile(outFile);
			            fileShare = outFile.toString(); //path 2 image
			            
			            // An existing file is not written again, so each resource is encoded and
			            // added to the gallery only on its first save; later calls just reuse the
			            // path.
			            if (!outFile.exists()){
			            
			            	OutputStream fOut = new FileOutputStream(outFile);
			            	// JPEG quality is 85 on a scale of 0 to 100.
			            	bMapMain.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			            	fOut.flush();

			            	fOut.close();
			            	
			            	

			            	ContentValues values = new ContentValues(); //save to gallery
			            	values.put(MediaStore.Images.Media.TITLE, APP_NAME);
			            	values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
			            	values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			            	values.put("_data", fileShare);
	
			            	// The file is added to the external images table, and the returned Uri
			            	// is then broadcast for a media scan.
			            	Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			            	context.sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));			            

			            };
			            
			        }catch(Exception e){
			        	// Any exception in the write or the insert ends up here, and only this
			        	// branch sets the error flag.
			        	Toast.makeText(context,"Error: save",Toast.LENGTH_SHORT).show();
			        	isErrorSave=1;
			        };				
					
					
					
				};
				

				
				
				
/********************** Vibrate and Sound **********************/	
				void changeSound(){
			    	
			    	// XOR flips 1 to 0 and 0 to 1, and the new value is saved right away.
			    	isSound^=1;
			    	setData("sound",isSound);			    	 			    				    	
					
				};

				
				
				void changeVibrate(){
			    	isVibrate^=1;
			    	setData("vibro",isVibrate); 					
				};

				

				
				void playSound(int wh){
					
					if (isSound!=0){

						if (mMediaPlayer != null) {
							mMediaPlayer.stop();
							mMediaPlayer.release();
						};
						
						try{
							AssetFileDescriptor afd;
							// wh equal to 1 plays down.ogg; any other value plays up.mp3 from the
							// assets.
							if(wh==1){
								afd = context.getAssets().openFd("down.ogg");
							}
							else{
								afd = context.getAssets().openFd("up.mp3");								
							};
							
							mMediaPlayer = new MediaPlayer();
							mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
															
							mMediaPlayer.prepare();
							mMediaPlayer.start();
						}
						catch (IllegalArgumentException e) { }
						catch (IllegalStateException e) { }
						catch (IOException e) { };						
						
						
					};
					
				};
				

				
				
				
				void playVibrate(){
					if (isVibrate!=0){
			    		// Vibrates for 30 ms.
			    		vibrator.vibrate(30);
					};
				};
									

/************************************************************/				
				
				
				
				
				
				
				        void setWallPaper(int idResid) {
				
				        WallpaperManager myWallpaperManager = WallpaperManager
				        .getInstance(context.getApplicationContext());
				        try {
				        // An IOException is swallowed silently, so the success toast shows only if
				        // the call returns normally.
				        myWallpaperManager.setResource(idResid);
				        Toast.makeText(context,"Has been successfully set the WallPaper.",Toast.LENGTH_LONG).show();
				        } catch (IOException e) {}
				        }
				
				
				
				
/************************************************************/				

				
				
				
		 		
}
