/*
 * Wraps one SQLite database with two tables: a camera list keyed by an integer id, with caption,
 * language, image key, player, execute and val text columns, and an image table that maps a text
 * id to a blob. Callers construct it, call open() to create the helper and get a writable handle
 * in mDB, run queries or inserts, and then call close() to release both. The helper creates both
 * tables when the database file is first created. Static helpers turn a year, month and day into
 * an epoch-millisecond timestamp.
 */
package globs.wold.wecams;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB {

	  /**
	   * Because _id is an integer primary key, a numeric string id from addRec is stored as an
	   * integer, so the descending order in getAllData is numeric.
	   */
	  private static final String DB_CREATE = "create table mytab("
	      + DB.COLUMN_ID + " integer primary key, " + DB.COLUMN_CAPT
	      + " text, " + DB.COLUMN_LANG + " text, " + DB.COLUMN_IMAGE + " text, "
	      + DB.COLUMN_PLAYER + " text, " + DB.COLUMN_EXECUTE + " text, "	    
	      + DB.COLUMN_VAL + " text " + ");";
	  
	  /**
	   * The image table is keyed by text id, and DbActivity looks up blobs by the string in a
	   * camera row's image or player column.
	   */
	  private static final String DB_CREATE_IMG = "create table imgtab("
		      + DB.COLUMN_ID + " text primary key, " 
		      + DB.COLUMN_IMAGE + " BLOB);";

	  private static final String DB_NAME = "mydb";
	  private static final int DB_VERSION = 1;
	  private static final String DB_TABLE = "mytab";
	  static final String DB_TABLE_IMG = "imgtab";
	  /**
	   * The column is named _id because SimpleCursorAdapter requires a column of that name in its
	   * cursor.
	   */
	  public static final String COLUMN_ID = "_id";  
	  public static final String COLUMN_CAPT = "capt";
	  public static final String COLUMN_LANG = "lang";
	  public static final String COLUMN_IMAGE = "image";
	  public static final String COLUMN_PLAYER = "player";
	  public static final String COLUMN_EXECUTE = "execute";
	  public static final String COLUMN_VAL = "val";
	  
	  private final Context mCtx;
	  
	  private DBHelper mDBHelper;
	  /**
	   * This field is public so that MainActivity.addImage can run statements directly on it; it
	   * is null before open() and after close().
	   */
	  public  SQLiteDatabase mDB;
	  
	  public DB(Context ctx) {
		    mCtx = ctx;   
		  }
	  
	  public void open() {
		    // Each call builds a new helper, and getWritableDatabase runs onCreate if the database
		    // file does not exist yet.
		    mDBHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
		    mDB =mDBHelper.getWritableDatabase();
		  }

		  public static long currDate(){
		     long currtime;
		     java.util.Calendar c = java.util.Calendar.getInstance();	     
		     currtime = componentTimeToTimestamp(c.get(java.util.Calendar.YEAR),c.get(java.util.Calendar.MONTH),c.get(java.util.Calendar.DAY_OF_MONTH));
		     return currtime;
		  }
		  
		  /**
		   * Month is zero-based as in Calendar, so 0 means January; fields not set here, such as
		   * the time zone, come from the default Calendar instance.
		   */
		  public static long componentTimeToTimestamp(int Year,int Month,int Day){
			     java.util.Calendar c = java.util.Calendar.getInstance();		
			     c.set(java.util.Calendar.YEAR,Year);
			     c.set(java.util.Calendar.MONTH,Month);
			     c.set(java.util.Calendar.DAY_OF_MONTH,Day);
			     c.set(java.util.Calendar.HOUR,0);
			     c.set(java.util.Calendar.MINUTE,0);
			     c.set(java.util.Calendar.SECOND,0);
			     c.set(java.util.Calendar.MILLISECOND,0);
				return c.getTimeInMillis();
		  }
		  
		  /**
		   * The null checks make a second call, or a call before open(), do nothing.
		   */
		  public void close() {
			    if (mDB!=null) {
			    	mDB.close();
			    	mDB = null;
			    }
			    if (mDBHelper!=null) {
			    	mDBHelper.close();
			    	mDBHelper = null;
			    }
			   
			  }

			  public Cursor getAllData(){			    
			    // Returns every column, highest id first; the caller owns the returned cursor.
			    return mDB.query(DB_TABLE, null, null, null, null, null, COLUMN_ID +" desc");
			  }
			  
			  public Cursor getAllImage(){			    
				    return mDB.query(DB_TABLE_IMG, null, null, null, null, null, COLUMN_ID +" desc");
				  }
			  			  
			  /**
			   * Deleting before inserting turns a repeated id into a replacement rather than a
			   * primary-key failure. Returns the new row id, or -1 if the insert fails.
			   */
			  public long addRec (String id, String capt, String lang, String image, String player, String execute, String val) {
				    ContentValues cv = new ContentValues();
				    cv.put(COLUMN_ID, id);
				    cv.put(COLUMN_CAPT, capt);
				    cv.put(COLUMN_LANG, lang);
				    cv.put(COLUMN_IMAGE, image);
				    cv.put(COLUMN_PLAYER, player);
				    cv.put(COLUMN_EXECUTE, execute);
				    cv.put(COLUMN_VAL, val);
					   
				    
				    mDB.delete(DB_TABLE, COLUMN_ID +" = ?", new String[] { id });	    
				    
				    return mDB.insert(DB_TABLE, null, cv);				    
			}			 
			  
			  public void delRec(long id) {
				    mDB.delete(DB_TABLE, COLUMN_ID + " = " + id, null);
				  }
			  
			  
			  /**
			   * This is an inner class so it can use the create statements; onCreate runs only
			   * when the file is first created.
			   */
			  private class DBHelper extends SQLiteOpenHelper {

				    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				        int version) {
				      super(context, name, factory, version);
				    }

				    @Override
				    public void onCreate(SQLiteDatabase db) {
				      db.execSQL(DB_CREATE);
				      db.execSQL(DB_CREATE_IMG);
				    }

				    @Override
				    public void onUpgrade(SQLiteDatabase db, int oldVersion,
				        int newVersion) {
				      
				    }
				  }
}
