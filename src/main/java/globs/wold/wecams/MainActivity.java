/*
 * Startup screen that decides whether to refresh the camera database from a server before opening
 * DbActivity. A one-second Timer posts one step of a state machine, held in state, to the UI
 * thread. With no network it shows an error dialog; within 72 hours of the last stored update it
 * goes straight to the list; otherwise a background MyTask fetches the server's version number,
 * and a dialog offers to download when that differs from the stored one. Accepting downloads a
 * text dump, parses it into camera rows and images through DB, and on success stores the new
 * version and hour. Dialog listeners and MyTask.onPostExecute only change state, and the next
 * timer tick performs the transition.
 */
package globs.wold.wecams;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MainActivity extends Activity {
	/**
	 * States prefixed T_ mean a MyTask is running; the timer's switch ignores them and NOP, so the
	 * machine waits until onPostExecute or a dialog sets a new state.
	 */
	static final int NOP = 0;
	static final int BEGIN = 1;
	static final int T_ISNET = 2;
	static final int GETVER = 3;
	static final int T_GETVER = 4;
	static final int VERSION1 = 5;
	static final int FIN_END = 6;
	static final int FIN_LIST = 7;
	static final int WAITLOAD = 8;
	static final int UPDATA = 10;
	static final int T_UPDATA = 11;
	static final int PARSERSQL = 12;
	static final int T_PARSERSQL = 14;
	static final int FIN_END2 = 15;

	MainActivity act;
	AlertDialog.Builder ad;
	AlertDialog.Builder ad2;
	AlertDialog.Builder ad3;
	Timer timer;
	MyTask mt;
	ProgressBar progress;
	/**
	 * Written on the UI thread by the timer step, the dialogs and onPostExecute, and read by
	 * doInBackground to choose its job.
	 */
	int state = NOP;
	int delta = 0;
	byte[] bb;

	/**
	 * version is the stored version, read during T_GETVER; version2 is the server's, and it is 0
	 * when missing or unparsable.
	 */
	int version = 0;
	int version2 = 0;
	String loadData = "";
	int countInsCn = 0;
	int waitK = 0;
	
	String pathUrl;
	String pathUrl2;

	DB db;
	SharedPreferences mSettings;
	/**
	 * Both values are whole hours since the epoch.
	 */
	int time1;
	int time2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		mSettings = this.getSharedPreferences("mysettings", Context.MODE_PRIVATE);

		progress = (ProgressBar) findViewById(R.id.progressBar1);
		pathUrl = "http://webcams.example/updata/worldwebcam";
		ad = createMyDialog();
		ad2 = createMyDialog2(R.string.upMsg3,R.string.upMsg4);
		ad3 = createMyDialog2(R.string.upMsg3,R.string.upMsg5);

		timer = new Timer();
		// The first tick fires at once, but its runnable is queued on the UI thread behind
		// onCreate, so it sees state already set to BEGIN.
		timer.schedule(new UpdateTimeTask(), 0, 1000);
		state = BEGIN;
	}

	@Override
	public void onDestroy() {
		// Stops further ticks so no state step runs after the activity is gone.
		timer.cancel();
		super.onDestroy();
	}

	// открываем список камер
	void startDbActivity() {
		Intent intent = new Intent(this, DbActivity.class);
		startActivity(intent);
	}

	// диалог
	AlertDialog.Builder createMyDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(act);
		ad.setTitle(R.string.upMsg1); // заголовок
		ad.setMessage(R.string.upMsg2); // сообщение
		// Yes moves to UPDATA, which starts the download; No and cancel fall back to VERSION1.
		ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				// обновляем данные да
				state = UPDATA;
			}
		});
		ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				// обновляем данные нет
				state = VERSION1;
			}
		});

		ad.setCancelable(true);
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				/// отмена нет
				state = VERSION1;
			}
		});
		return ad;
	}

	/**
	 * This dialog has no buttons, so only cancelling it moves to FIN_END2, which finishes the
	 * activity.
	 */
	AlertDialog.Builder createMyDialog2(int msg1,int msg2) {
		AlertDialog.Builder ad = new AlertDialog.Builder(act);
		ad.setTitle(msg1); // заголовок
		ad.setMessage(msg2); // сообщение
		ad.setCancelable(true);
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// выход из программы
				state = FIN_END2;
			}
		});
		return ad;
	}

	/**
	 * A body of " 7\n" gives version2 = 7; a failed request or text that is not a number leaves 0,
	 * which onPostExecute treats as no version file.
	 */
	void getVersion2() {
		version2 = 0;
		bb = getHttpData(pathUrl + ".txt");
		if (bb != null) {
			String s = new String(bb);
			try {
				version2 = Integer.valueOf(s.trim()).intValue();
			} catch (Exception e) {
			}
		}
	}

	void getLoadData() {
		// With version2 = 7, the dump is read from pathUrl + "7.txt".
		pathUrl2 = pathUrl + Integer.toString(version2) + ".txt";
		if (version2 > 0) {
			bb = getHttpData(pathUrl2);
		}

		// If the download fails, bb is null and loadData keeps its old value, empty on the first
		// run, so onPostExecute falls back to VERSION1.
		if (bb != null) {
			loadData = new String(bb);
		}
	}

	/**
	 * Returns the hours since the last successful update. With no stored time, the default 0 makes
	 * delta the full hour count since the epoch, far above 72, so a first run with a network goes
	 * to GETVER.
	 */
	int testTimeUpdata() {
		Date d = new Date();
		// время в часах	
		time2 = (int)(d.getTime()/3600000);
				
		time1 = getData("time", 0);
		delta = time2 - time1;
		return delta;
	}

	/**
	 * Returns the body only for HTTP 200 with an entity; any other status or a caught exception
	 * gives null.
	 */
	byte[] getHttpData(String url) {
		byte bb[] = null;

		try {
			DefaultHttpClient mHttpClient = new DefaultHttpClient();
			HttpGet mHttpGet = new HttpGet(url);
			HttpResponse mHttpResponse;

			mHttpResponse = mHttpClient.execute(mHttpGet);

			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = mHttpResponse.getEntity();

				if (entity != null) {
					bb = EntityUtils.toByteArray(entity);
				}
			}

		} catch (IllegalArgumentException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return bb;
	}

	// теоретически может быть null но в принципе не должен...
	int getData(String key, int defaultValue) {
		// setData stores values as strings, which are parsed back here; a non-numeric string would
		// throw NumberFormatException.
		return Integer.valueOf(mSettings.getString(key,
				Integer.toString(defaultValue)));
	}

	// при помощи Editor сохраняем в Preference
	void setData(String key, int value) {
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString(key, Integer.toString(value));
		// commit writes synchronously and returns a success flag that is not checked here.
		editor.commit();
	}

	/**
	 * Records are separated by "::". In each record the first line is "command:id" and the later
	 * lines are "key:value" for capt, lang, image, player, execute or val. A "type" record sets
	 * the type that later insert and image records use, so record order matters.
	 */
	void upDatabase() {
		String records[] = loadData.split("::");
		String type = "";

		countInsCn = 0;
		db = new DB(this);
		db.open();

		for (int j = 0; j < records.length; j++) {
			String record = records[j].trim();
			String fields[] = record.split("\n");
			String id = "";
			String capt = "";
			String lang = "";
			String image = "";
			String player = "";
			String execute = "";
			String val = "";
			String cmd = "";

			for (int i = 0; i < fields.length; i++) {
				String field = fields[i].trim();
				// A line without exactly one usable colon is dropped: "a:b:c" gives three parts,
				// and "capt:" gives one because trailing empty strings are removed.
				String list_member[] = field.split(":");
				if (list_member.length == 2) {
					// Only the first line supplies cmd and id, whatever its key text.
					if (i == 0) {
						cmd = list_member[0].trim();
						id = list_member[1].trim();
					} else if (list_member[0].equalsIgnoreCase("capt")) {
						capt = list_member[1].trim();
					} else if (list_member[0].equalsIgnoreCase("lang")) {
						lang = list_member[1].trim();
					} else if (list_member[0].equalsIgnoreCase("image")) {
						image = list_member[1].trim();
					} else if (list_member[0].equalsIgnoreCase("player")) {
						player = list_member[1].trim();
					} else if (list_member[0].equalsIgnoreCase("execute")) {
						execute = list_member[1].trim();
					} else if (list_member[0].equalsIgnoreCase("val")) {
						val = list_member[1].trim();
					}
				}
			}
			if (cmd.equalsIgnoreCase("insert")) {
				// With type webcam, "insert:12" becomes id 12, player N, execute site and val
				// webcam/12, with image 12 if none was given.
				if (type.equalsIgnoreCase("webcam")) {
					if (image.length() == 0) {
						image = id;
					}
					player = "N";
					execute = "site";
					val = "webcam/" + id;
				} else if (type.equalsIgnoreCase("webcam_flash")) {
					String id2 = Integer.toString(100 + Integer.parseInt(id));
					if (image.length() == 0) {
						image = id2;
					}
					player = "flp";
					execute = "site";
					val = "webflash/" + id;
					id = id2;
				}

				// Only successful inserts are counted; countInsCn decides in onPostExecute whether
				// the update is recorded.
				if (db.addRec(id, capt, lang, image, player, execute, val) > -1) {
					countInsCn++;
				}
			} else if (cmd.equalsIgnoreCase("image")) {
				// Images get the same +100 shift under image_flash so their ids match the image
				// keys of flash rows; the default paths are im/icon_<id>.jpg and im2/<id>.jpg.
				if (type.equalsIgnoreCase("image")) {
					if (val.length() == 0) {
						val = "im/icon_" + id + ".jpg";
					}
				} else if (type.equalsIgnoreCase("image_flash")) {
					String id2 = Integer.toString(100 + Integer.parseInt(id));
					if (val.length() == 0) {
						val = "im2/" + id + ".jpg";
					}
					id = id2;
				}
				// A failed image is skipped and the loop continues with the next record.
				try {
					addImage(id, val);
				} catch (IOException e) {
				}
			} else if (cmd.equalsIgnoreCase("type")) {
				// For a type record, the first line's value is the type name.
				type = id;
			}
		}
		// db must stay open through the loop because addImage writes through db.mDB.
		db.close();
	}

	/**
	 * Needs db already opened by upDatabase. Replaces any blob with the same id and returns the
	 * insert row id, or -1 when nothing was downloaded.
	 */
	public long addImage(String id, String val) throws IOException {

		String url = "http://webcams.example/updata/" + val;
		byte[] bb = null;
		int l = 0;
		long err = -1;

		try {
			DefaultHttpClient mHttpClient = new DefaultHttpClient();
			HttpGet mHttpGet = new HttpGet(url);
			HttpResponse mHttpResponse;

			mHttpResponse = mHttpClient.execute(mHttpGet);

			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = mHttpResponse.getEntity();

				if (entity != null) {
					bb = EntityUtils.toByteArray(entity);
					l = bb.length;
				}
			}
		} catch (IllegalArgumentException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}

		// An empty body or a failure leaves l at 0, so nothing is written.
		if (l > 0) {
			ContentValues cv = new ContentValues();
			cv.put(DB.COLUMN_ID, id);
			cv.put(DB.COLUMN_IMAGE, bb);
			db.mDB.delete(DB.DB_TABLE_IMG, DB.COLUMN_ID + " = ?",
					new String[] { id });

			err = db.mDB.insert(DB.DB_TABLE_IMG, null, cv);
		}
		return err;
	}

	private boolean checkInternetConnection(Context context) {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// All three checks on the active network must pass: present, available and connected.
		return ((cm.getActiveNetworkInfo() != null)
				&& (cm.getActiveNetworkInfo().isAvailable()) && (cm
				.getActiveNetworkInfo().isConnected()));

	}

	class UpdateTimeTask extends TimerTask {

		public void run() {

			// The timer thread only posts this runnable, so every state step and dialog runs on
			// the UI thread.
			runOnUiThread(new Runnable() {

				public void run() {
					switch (state) {

					// старт программы
					case BEGIN:
						if (checkInternetConnection(act)) {
							// Within 72 hours of the last update, the server is not contacted.
							if (testTimeUpdata() < 72) {
								state = FIN_LIST;
							} else {
								state = GETVER;
							}
						} else {
							// нет подключения
							ad2.create().show();
							// NOP waits until the dialog is cancelled, which sets FIN_END2.
							state = NOP;
						}
						break;

					// запрашиваем вервию базы
					case GETVER:
						// state is set before execute so that doInBackground, which reads it,
						// picks the version job, and so the next tick does not start a second
						// task.
						state = T_GETVER;
						// Стартуем задание
						mt = new MyTask();
						mt.execute();
						break;

					// нет обновления но если нет базы то обновляем
					case VERSION1:
						// version 0 means no update was ever stored, so there is no local list to
						// fall back to.
						if (version == 0) {
							state = FIN_END;// вывод диалога нет ресурса если нет
											// базы
						} else {
							state = FIN_LIST;// продолжаем работать
						}
						break;

					// конец FIN_END нет ресурса
					case FIN_END:
						ad3.create().show();
						state = NOP;
						break;

					// продолжаем работу или запускаем список
					case FIN_LIST:
						// Ticks stop before the list opens, and finish removes this screen from
						// the back stack.
						timer.cancel();
						startDbActivity();
						act.finish();
						break;

					// завершаем работу из dialog
					case FIN_END2:
						timer.cancel();
						act.finish();
						break;

					case WAITLOAD:
						// есть обновления вывод диалога...
						ad.create().show();
						// NOP waits for the update dialog's Yes, No or cancel.
						state = NOP;
						break;

					case UPDATA:
						state = T_UPDATA;
						// Стартуем задание
						mt = new MyTask();
						mt.execute();
						break;

					case PARSERSQL:
						state = T_PARSERSQL;
						// Стартуем задание
						mt = new MyTask();
						mt.execute();
						break;

					}
				}
			});
		}
	}

	// класс вычисления в фоновом потоке

	class MyTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Dispatches on the T_ state set just before execute; state does not change again
			// until onPostExecute.
			switch (state) {
			// определяем версию базы
			case T_GETVER:
				version = getData("version", 0);
				getVersion2();
				break;

			case T_UPDATA:
				getLoadData();
				break;

			case T_PARSERSQL:
				upDatabase();
				break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			switch (state) {
			case T_GETVER:
				// With stored version 3 and server version 4 it moves to WAITLOAD; equal versions
				// or a missing file move to VERSION1.
				if (version2 == 0) {
					// нет файла версии
					state = VERSION1;
				} else {
					if (version == version2) {
						// версии совпадают
						state = VERSION1;
					} else {
						state = WAITLOAD;
					}
				}
				break;

			case T_UPDATA:

				//нет данных
				if (loadData.length() < 10) {
					state = VERSION1;
				} else {
					state = PARSERSQL;
				}
				break;

			case T_PARSERSQL:

				// Version and time are saved only when at least one row was inserted; otherwise
				// they stay unchanged, so the next start checks the server and asks again.
				if (countInsCn < 1) {
					state = VERSION1;
				} else {
					setData("version", version2);
					setData("time", time2);
					state = FIN_LIST;
				}

				break;
			}
			// Hides the progress bar that onPreExecute showed, whatever the outcome.
			progress.setVisibility(View.INVISIBLE);
		}

	}

}
