/*
 * Downloads zipped data packages from a configured server, unpacks them into the input directories
 * and imports each recognised XML file into SQLite tables. onResume shows connectivity and asks
 * the server about pending data; for an auto-start it also writes a location snapshot and starts
 * the load. butStartLoadOnClick builds get and delete URLs that depend on the organisation id and
 * passes them to DownloadFilesTask. That task downloads and unzips the packages, sends the delete
 * requests, then runs a fixed sequence of SAX handlers and pull-parser loaders, each inside its
 * own database transaction. The activity fields flagLoad, info, parseCount and the begin/end times
 * are shared by the UI-thread callbacks and the background work: flagLoad stops a second load from
 * starting, and info collects error text that is shown when a task finishes.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One writable database handle, opened in onCreate, is used by every task and parser, both from
 * the UI thread and from doInBackground. Each AsyncTask disables the controls in onPreExecute and
 * restores them in onPostExecute.
 */
public final class LoadOfServer extends Activity {

	/**
	 * Created in onCreate with the schema version from comMod; MyDB is obtained from it once and
	 * kept open for the life of the activity.
	 */
	private DBHelper MyDBHelper;
	private SQLiteDatabase MyDB;

	/**
	 * The checkboxes select which optional files DownloadFilesTask imports; the task copies their
	 * states in onPreExecute and makes them unclickable until it finishes.
	 */
	private CheckBox cBoxLoadKl;
	private CheckBox cBoxLoadDolg;
	private CheckBox cBoxLoadPrice;
	private CheckBox cBoxLoadPath;
	private CheckBox cBoxLoadHist;
	private CheckBox cBoxUseServer2;
	private CheckBox cBoxLoadStatSale;
	private Button startLoad;
	private Button sendQ;
	/**
	 * Set in each task's onPreExecute and read in its onPostExecute to show the elapsed time, so
	 * beginTime is always assigned before it is used.
	 */
	private Calendar beginTime;
	private Calendar endTime;
	/**
	 * Set to true in butStartLoadOnClick before DownloadFilesTask starts and set back to false in
	 * the onPostExecute methods; while it is true a second load is not started and HttpCheckTask
	 * leaves the status text alone.
	 */
	private boolean flagLoad = false;
	/**
	 * Read from the launching intent in onCreate and cleared the first time onResume acts on it,
	 * so the automatic load runs at most once per activity instance.
	 */
	private boolean flagAutoLoad = false;
	/**
	 * Error text appended by loadFile, loadZipFile and every InputParser failure; each
	 * onPreExecute resets it and each onPostExecute shows it under the status line.
	 */
	private String info = "";
	/**
	 * Row counter for the current import; each parse method resets it to 0 and the handlers
	 * increment it once per element they handle.
	 */
	private int parseCount = 0;

	/**
	 * Holds the server, user, password and directory settings loaded in onCreate, and gives access
	 * to the shared preference editors used throughout the class.
	 */
	private final ComMod comMod = new ComMod();

	// ---- Обработчики объекта Activity ----------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// setTheme must come before setContentView, because the theme only affects views inflated
		// after it is applied.
		super.onCreate(savedInstanceState);
		if(comMod.flagBlack)
		setTheme(android.R.style.Theme);
    		
		setContentView(R.layout.loadofserver);
		final Window win = getWindow();
		// Keeps the display on while this activity is in the foreground, so it stays lit during
		// long downloads and imports.
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		startLoad = (Button) findViewById(R.id.butStartLoad);
		sendQ = (Button) findViewById(R.id.butSendQ);
		cBoxUseServer2 = (CheckBox) findViewById(R.id.cBoxUseServer2);
		cBoxLoadKl = (CheckBox) findViewById(R.id.cBoxLoadKl);
		cBoxLoadDolg = (CheckBox) findViewById(R.id.cBoxLoadDolg);
		cBoxLoadPrice = (CheckBox) findViewById(R.id.cBoxLoadPrice);
		cBoxLoadPath = (CheckBox) findViewById(R.id.cBoxLoadPath);
		cBoxLoadHist = (CheckBox) findViewById(R.id.cBoxLoadHist);
		cBoxLoadStatSale = (CheckBox) findViewById(R.id.cBoxLoadStatSale);
		// Connection settings come from the shared options: the servers, user and password default
		// to empty strings and the directory defaults to "demo".
		comMod.setServer(ComMod.setOptions.getString("server", ""));
		comMod.setServer2(ComMod.setOptions.getString("server2", ""));
		comMod.setUser(ComMod.setOptions.getString("user", ""));
		comMod.setPassword(ComMod.setOptions.getString("password", ""));
		comMod.setDir(ComMod.setOptions.getString("dir", "demo"));
		// The database is opened here, before onResume can start any task that writes to it.
		MyDBHelper = new DBHelper(this, comMod.getVerDB());
		MyDB = MyDBHelper.getWritableDatabase();
		// The extra defaults to false; onResume acts on it only for organisation 2.
		flagAutoLoad = getIntent().getExtras().getBoolean("FlagAutoStart", false);
	}

	/**
	 * Inflates load_menu; its only handled item opens the image loader, the same activity as the
	 * butLoadImg button.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.load_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itLoadImg:
			final Intent intent = new Intent().setClass(this, LoadImg.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ---- Обработчик onResume --------------------------------------------------
	@Override
	protected void onResume() {
		// Runs on every return to the screen: it refreshes the connection text, configures the
		// sales-statistics checkbox, may check the server or start an automatic load, and always
		// starts GetFileInfo.
		super.onResume();
		final TextView tvInfoIS = (TextView) findViewById(R.id.textInfoIS);
		final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, so the null check
		// comes before isConnected.
		if (activeNetInfo != null && activeNetInfo.isConnected()) {
			tvInfoIS.setText("Соединение с интернетом работает\n" + activeNetInfo.getSubtypeName() + " / " + activeNetInfo.getExtraInfo());
		} else {
			tvInfoIS.setText("Соединение с интернетом отсутствует");
		}
		// Only organisation 1 shows the sales-statistics checkbox, restored from the saved
		// "loadStatSale" preference (default true); for other organisations it is hidden.
		if (comMod.getOrgID() == 1) {
			cBoxLoadStatSale.setChecked(ComMod.setOptions.getBoolean("loadStatSale", true));
		} else {
			cBoxLoadStatSale.setVisibility(View.GONE);
		}
		// Проверка наличия данных на сервере
		if (comMod.isOrg2()) {
			// The check URL uses the same form as the organisation 2 branch of butStartLoadOnClick
			// (login/pw parameters, no index.php) with action=check; HttpCheckTask reports true
			// only when the server answers HTTP 200.
			final String getUrl = "http://" + comMod.getServer(cBoxUseServer2.isChecked()) + "?login=" + comMod.getUser() + "&pw=" + comMod.getPassword() + "&dir="
					+ comMod.getDir() + "&file=paket.zip&action=check&did=" + comMod.getDevID() + "&imei=" + comMod.getDevIMEI() + "&aid=" + comMod.getAndroidID();
			final HttpCheckTask dft = new HttpCheckTask();
			dft.execute(getUrl);
		}
		// Автозагрузка
		if (flagAutoLoad && comMod.getOrgID() == 2) {
			// The flag is cleared before any work, so resuming the activity again does not repeat
			// the automatic load.
			flagAutoLoad = false;
			// Запоминаем рабочую дату
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			// Stores today's date as eight digits (year, month, day) under "workdateday"; the
			// later timestamp reuses the same variable with minutes included.
			String st = formatter.format(Calendar.getInstance().getTime());
			ComMod.setOptionsEditor.putString("workdateday", st);
			ComMod.setOptionsEditor.commit();
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			st = formatter.format(Calendar.getInstance().getTime());
			// Writes begin.zz as CRLF-separated key=value lines: the local time, the last position
			// and accuracy from MyLL, its fix time both as raw milliseconds and formatted, and
			// whether the GPS and network providers are enabled. A write error only prints the
			// stack trace, and the load still starts.
			try {
				Boolean gps = MyLL.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				Boolean net = MyLL.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				final SimpleDateFormat formatLocationTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				final String strTime = formatLocationTime.format(new Date(MyLL.currentTime));
				FileWriter csvWriter = new FileWriter(ComMod.getDirOut() + "/begin.zz");
				csvWriter.write("time=" + st + "\r\n");
				csvWriter.write("lat=" + MyLL.currentLat + "\r\n");
				csvWriter.write("lon=" + MyLL.currentLon + "\r\n");
				csvWriter.write("GPSTime1=" + MyLL.currentTime + "\r\n");
				csvWriter.write("GPSTime2=" + strTime + "\r\n");
				csvWriter.write("acuracy=" + MyLL.currentAccuracy + "\r\n");
				csvWriter.write("GPS=" + gps.toString() + "\r\n");
				csvWriter.write("NETWORK=" + net.toString() + "\r\n");
				csvWriter.flush();
				csvWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Starts DownloadFilesTask and returns at once, so the upload below runs while the
			// download is already in progress.
			butStartLoadOnClick(startLoad);
			// Отправляем серверу
			try {
				// begin.zz is deleted only when uploadFile returns true; otherwise the file stays
				// in the output directory. Any exception from the upload is swallowed.
				final MyUploadFile up = new MyUploadFile();
				if (up.uploadFile(ComMod.getDirOut() + "/begin.zz")) {
					new File(ComMod.getDirOut() + "/begin.zz").delete();
				}
			} catch (Exception e) {
			}
		}
		// Runs on every resume; GetFileInfo decides from the organisation id whether it contacts
		// the server at all.
		final GetFileInfo dft = new GetFileInfo();
		dft.execute();
	}

	/**
	 * Deletes only the regular files directly inside sDir; subdirectories and their contents are
	 * kept. A missing path, a non-directory or a null listing does nothing.
	 */
	private void clearDir(String sDir) {
		final File f = new File(sDir);
		File[] filesToDel;
		if (f.isDirectory()) {
			filesToDel = f.listFiles();
			if (filesToDel != null) {
				for (File mFile : filesToDel) {
					if (!mFile.isDirectory()) {
						mFile.delete();
					}
				}
			}
		}
	}

	// ---- Обработчики нажатий на кнопки на экране
	public void butStartLoadOnClick(View v) {
		// Запоминаем подгрузку статистики продаж
		ComMod.setOptionsEditor.putBoolean("loadStatSale", cBoxLoadStatSale.isChecked());
		// Saves the statistics checkbox even when a load is already running. Then, if no load is
		// active, it empties the two input directories and starts DownloadFilesTask with URLs
		// chosen by organisation id.
		ComMod.setOptionsEditor.commit();
		info = "";
		// flagLoad is set before the task starts and is cleared only in an onPostExecute, so
		// repeated taps during a load start nothing.
		if (!flagLoad) {
			String getUrl, getDopUrl, delUrl, delDopUrl;
			flagLoad = true;
			final DownloadFilesTask dft = new DownloadFilesTask();
			// The input directories are emptied first because the import checks only whether each
			// file exists; files left from an earlier package would otherwise be imported again.
			clearDir(ComMod.getDirIn());
			clearDir(ComMod.getDirInPrc());
			// The listed ids use index.php with un/pas parameters and two packages; id 2 uses
			// login/pw on the server root with one package; any other id, including 13, goes to
			// the fixed default server with its own credentials.
			switch (comMod.getOrgID()) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
				getUrl = "http://" + comMod.getServer(cBoxUseServer2.isChecked()) + "/index.php?un=" + comMod.getUser() + "&pas=" + comMod.getPassword() + "&dir="
						+ comMod.getDir() + "&file=paket.zip&action=get&did=" + comMod.getDevID() + "&imei=" + comMod.getDevIMEI() + "&aid=" + comMod.getAndroidID();
				getDopUrl = "http://" + comMod.getServer(cBoxUseServer2.isChecked()) + "/index.php?un=" + comMod.getUser() + "&pas=" + comMod.getPassword() + "&dir="
						+ comMod.getDir() + "&file=doppaket.zip&action=get&did=" + comMod.getDevID() + "&imei=" + comMod.getDevIMEI() + "&aid=" + comMod.getAndroidID();
				delUrl = "http://" + comMod.getServer(cBoxUseServer2.isChecked()) + "/index.php?un=" + comMod.getUser() + "&pas=" + comMod.getPassword() + "&dir="
						+ comMod.getDir() + "&file=paket.zip&action=delete&did=" + comMod.getDevID() + "&imei=" + comMod.getDevIMEI() + "&aid=" + comMod.getAndroidID();
				delDopUrl = "http://" + comMod.getServer(cBoxUseServer2.isChecked()) + "/index.php?un=" + comMod.getUser() + "&pas=" + comMod.getPassword() + "&dir="
						+ comMod.getDir() + "&file=doppaket.zip&action=delete&did=" + comMod.getDevID() + "&imei=" + comMod.getDevIMEI() + "&aid=" + comMod.getAndroidID();
				// Argument layout read by DownloadFilesTask by position: 0 local zip path, 1 get
				// URL, 2 delete URL, then 3 to 5 the same three for doppaket.zip, which is
				// unpacked into the separate price directory.
				dft.execute(ComMod.getDirIn() + "/paket.zip", getUrl, delUrl, ComMod.getDirInPrc() + "/doppaket.zip", getDopUrl, delDopUrl);
				break;
			case 2:
				getUrl = "http://" + comMod.getServer(cBoxUseServer2.isChecked()) + "?login=" + comMod.getUser() + "&pw=" + comMod.getPassword() + "&dir="
						+ comMod.getDir() + "&file=paket.zip&action=get&did=" + comMod.getDevID() + "&imei=" + comMod.getDevIMEI() + "&aid=" + comMod.getAndroidID();
				delUrl = "http://" + comMod.getServer(cBoxUseServer2.isChecked()) + "?login=" + comMod.getUser() + "&pw=" + comMod.getPassword() + "&dir="
						+ comMod.getDir() + "&file=paket.zip&action=delete&did=" + comMod.getDevID() + "&imei=" + comMod.getDevIMEI() + "&aid=" + comMod.getAndroidID();
				// Only three arguments, so DownloadFilesTask skips the second-package step, which
				// needs at least six.
				dft.execute(ComMod.getDirIn() + "/paket.zip", getUrl, delUrl);
				break;
			default:
				getUrl = "http://m3.demo-server.example/index.php?un=demouser&pas=DEMO_PASSWORD&dir=" + comMod.getDir() + "&file=paket.zip&action=get&did=" + comMod.getDevID()
						+ "&imei=" + comMod.getDevIMEI() + "&aid=" + comMod.getAndroidID();
				getDopUrl = "http://m3.demo-server.example/index.php?un=demouser&pas=DEMO_PASSWORD&dir=" + comMod.getDir() + "&file=doppaket.zip&action=get&did=" + comMod.getDevID()
						+ "&imei=" + comMod.getDevIMEI() + "&aid=" + comMod.getAndroidID();
				delUrl = "http://m3.demo-server.example/index.php?un=demouser&pas=DEMO_PASSWORD&dir=" + comMod.getDir() + "&file=paket.zip&action=delete&did=" + comMod.getDevID()
						+ "&imei=" + comMod.getDevIMEI() + "&aid=" + comMod.getAndroidID();
				delDopUrl = "http://m3.demo-server.example/index.php?un=demouser&pas=DEMO_PASSWORD&dir=" + comMod.getDir() + "&file=doppaket.zip&action=delete&did="
						+ comMod.getDevID() + "&imei=" + comMod.getDevIMEI() + "&aid=" + comMod.getAndroidID();
				dft.execute(ComMod.getDirIn() + "/paket.zip", getUrl, delUrl, ComMod.getDirInPrc() + "/doppaket.zip", getDopUrl, delDopUrl);
			}
		}
	}

	// ---- Обработчики нажатий на кнопки на экране
	public void butOnClick(View v) {
		// Shared click handler for the image button and the query button, dispatched on the view
		// id.
		switch (v.getId()) {
		case R.id.butLoadImg:
			final Intent intent = new Intent().setClass(this, LoadImg.class);
			startActivity(intent);
			break;
		case R.id.butSendQ:
			// The organisation 1 and isOrg2 checks are independent, so each one that holds sends
			// its own request to create query.flg; the two URL forms differ in path, parameter
			// names and action value.
			if (comMod.getOrgID() == 1) {
				final String getUrl = "http://" + comMod.getServer(cBoxUseServer2.isChecked()) + "/index.php?un=" + comMod.getUser() + "&pas=" + comMod.getPassword()
						+ "&dir=" + comMod.getDir() + "&file=query.flg&action=create&did=" + comMod.getDevID() + "&imei=" + comMod.getDevIMEI() + "&aid="
						+ comMod.getAndroidID();
				final HttpTask dft = new HttpTask();
				dft.execute(getUrl);
			}
			if (comMod.isOrg2()) {
				final String getUrl = "http://" + comMod.getServer(cBoxUseServer2.isChecked()) + "?login=" + comMod.getUser() + "&pw=" + comMod.getPassword() + "&dir="
						+ comMod.getDir() + "&file=query.flg&action=new&did=" + comMod.getDevID() + "&imei=" + comMod.getDevIMEI() + "&aid=" + comMod.getAndroidID();
				final HttpTask dft = new HttpTask();
				dft.execute(getUrl);
			}
			break;
		}
	}

	// ---- Внутренние классы ---------------------------------------------------

	public class HttpBeginDayTask extends HttpTask {
		/**
		 * Restores the controls and appends the request time, without replacing the status text
		 * that HttpTask.onPostExecute would set.
		 */
		@Override
		public void onPostExecute(Boolean result) {
			flagLoad = false;
			startLoad.setClickable(true);
			sendQ.setClickable(true);
			cBoxLoadKl.setClickable(true);
			cBoxLoadDolg.setClickable(true);
			cBoxLoadPrice.setClickable(true);
			cBoxLoadPath.setClickable(true);
			cBoxLoadHist.setClickable(true);
			cBoxLoadStatSale.setClickable(true);
			endTime = Calendar.getInstance();
			final long dTime = endTime.getTimeInMillis() - beginTime.getTimeInMillis();
			tvInfo.append("Время запроса " + comMod.timeInt(dTime) + "\n");
		}
	}

	// ---- Проверка наличия данных на сервере
	private class HttpCheckTask extends HttpTask {
		@Override
		public void onPostExecute(Boolean result) {
			// While a load is running the check result is dropped, so it neither overwrites the
			// load's status nor re-enables controls that the load disabled.
			if (flagLoad)
				return; // идет загрузка: кнопки вернет она
			// A true result only means the check URL answered HTTP 200; the response body is not
			// read.
			if (result)
				tvInfo.setText("На сервере есть данные для загрузки\n" + info);
			else
				tvInfo.setText("На сервере нет данных для загрузки\n" + info);
			flagLoad = false;
			startLoad.setClickable(true);
			sendQ.setClickable(true);
			cBoxLoadKl.setClickable(true);
			cBoxLoadDolg.setClickable(true);
			cBoxLoadPrice.setClickable(true);
			cBoxLoadPath.setClickable(true);
			cBoxLoadHist.setClickable(true);
			cBoxLoadStatSale.setClickable(true);
			endTime = Calendar.getInstance();
			final long dTime = endTime.getTimeInMillis() - beginTime.getTimeInMillis();
			tvInfo.append("Время запроса " + comMod.timeInt(dTime) + "\n");
		}
	}

	// ---- Получение с сервера информации о данных для загрузки
	private class GetFileInfo extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
		 * background work has finished.
		 */
		private String res="";
		/**
		 * The checkbox is read in onPreExecute on the UI thread and copied here, so doInBackground
		 * never touches the view.
		 */
		private Boolean flagUseServer2;
	    @Override
	    protected Boolean doInBackground(String ... sUrl) {
	    	// Only the listed organisation ids ask for file info; ids 6, 10, 11 and others get an
	    	// empty result with no network call.
	    	res="";
	    	switch (comMod.getOrgID()) {
	    	case 1:
	    	case 3:
	    	case 4:
	    	case 5:
	    	case 7:
	    	case 8:
	    	case 9:
	    	case 12:
	    	case 14:
	    	case 15:
	    	case 16:
	    	case 17:
	    		String getUrl = "http://" + comMod.getServer(flagUseServer2) + "/index.php?un=" + comMod.getUser() + "&pas=" + comMod.getPassword() + "&dir=" + comMod.getDir() + "&file=&action=get_file_info&did="  + comMod.getDevID() + "&imei=" + comMod.getDevIMEI() + "&aid=" + comMod.getAndroidID();
	    		// sendToServer returns an empty string on a non-200 status or on any request
	    		// exception, so a failure looks the same as an empty reply.
	    		res=sendToServer(getUrl).trim();
	    		break;
	    	default:
	    		res="";
	    		break;
	    	}
			Log.i("info_file_res", res);
	    	// The return value is not used by onPostExecute, which inspects res directly with its
	    	// own length rule.
	    	return (!res.equalsIgnoreCase(""));
	    }
	    private String sendToServer(String getUrl) {
	        final HttpClient httpclient = new DefaultHttpClient();
	        final HttpGet httpget = new HttpGet(getUrl);
	        String res="";
	        try {
	            final HttpResponse response = httpclient.execute(httpget);
	            final int sc = response.getStatusLine().getStatusCode();
	            // The body is decoded as UTF-8 whatever charset the server declares.
	            if (sc == HttpStatus.SC_OK) res=EntityUtils.toString(response.getEntity(),"UTF-8");
	        }
	        catch (ClientProtocolException e) {	}
	        catch (IOException e) {	}
	        return res;
	    }
	    @Override
	    public void onPreExecute() {
	    	flagUseServer2 = cBoxUseServer2.isChecked();
	    }
	    @Override
	    public void onProgressUpdate(Integer... progress) {	}
	    @Override
	    public void onPostExecute(Boolean result) {
	    	final TextView tvFileInfo = (TextView) findViewById(R.id.textInfoFile);
	    	switch (comMod.getOrgID()) {
	    	case 1:
	    	case 3:
	    	case 4:
	    	case 5:
	    	case 7:
	    	case 8:
	    	case 9:
	    	case 12:
	    	case 14:
	    	case 15:
	    	case 16:
	    	case 17:
	    		// A reply shorter than ten characters counts as no data, so a 9-character answer
	    		// shows the red message just as a failed request does.
	    		if (res.equalsIgnoreCase("") || res.length()<10) {
	    			tvFileInfo.setTextColor(Color.parseColor("#FF0000"));
	    			tvFileInfo.setText("Данные для загрузки отсутствуют на сервере, либо не удалось подключится к серверу.");
	    		} else {
	    			tvFileInfo.setTextColor(Color.parseColor("#008000"));
	    			tvFileInfo.setText("Данные для загрузки на сервере созданы\n" + res);
	    		}
	    		break;
	    	default:
	    		tvFileInfo.setText("");
	    		break;
	    	}
	    }
	}
	
	// ---- Отправка запроса на сервер -------------------------------------------
	private class HttpTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Looked up in onPreExecute; the subclasses' onPostExecute methods write their status to
		 * it.
		 */
		public TextView tvInfo;
		private int step = 1;
		private String infoS = "";
		
		@Override
		public Boolean doInBackground(String... sUrl) {
			Boolean res = false;
			// With no URL the task returns false without any network call.
			if (sUrl.length > 0) {
				step = 1;
				// The progress values are ignored: onProgressUpdate only shows a fixed "sending
				// request" text.
				publishProgress(0, step, 0);
				res = sendToServer(sUrl[0]);
			}
			return res;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			infoS = "отправка запроса";
			tvInfo.setText(infoS);
		}

		@Override
		public void onPostExecute(Boolean result) {
			// Shows success or failure followed by any text collected in info, then clears
			// flagLoad and re-enables every control disabled in onPreExecute.
			if (result) {
				tvInfo.setText("Запрос успешно отправлен\n" + info);
			} else {
				tvInfo.setText("Ошибка при отправке запроса\n" + info);
			}
			flagLoad = false;
			startLoad.setClickable(true);
			sendQ.setClickable(true);
			cBoxLoadKl.setClickable(true);
			cBoxLoadDolg.setClickable(true);
			cBoxLoadPrice.setClickable(true);
			cBoxLoadPath.setClickable(true);
			cBoxLoadHist.setClickable(true);
			cBoxLoadStatSale.setClickable(true);
			endTime = Calendar.getInstance();
			// The difference in milliseconds is formatted by timeInt; beginTime was set in this
			// task's onPreExecute.
			final long dTime = endTime.getTimeInMillis() - beginTime.getTimeInMillis();
			tvInfo.append("Время запроса " + comMod.timeInt(dTime) + "\n");
		}

		@Override
		public void onPreExecute() {
			// Runs on the UI thread before doInBackground: it clears info and the status line,
			// locks the controls and records the start time.
			tvInfo = (TextView) findViewById(R.id.textInfo2);
			info = "";
			tvInfo.setText(info);
			startLoad.setClickable(false);
			sendQ.setClickable(false);
			cBoxLoadKl.setClickable(false);
			cBoxLoadDolg.setClickable(false);
			cBoxLoadPrice.setClickable(false);
			cBoxLoadPath.setClickable(false);
			cBoxLoadHist.setClickable(false);
			cBoxLoadStatSale.setClickable(false);
			beginTime = Calendar.getInstance();
		}
		
		/**
		 * Sends one GET with a new client; only HTTP 200 counts as success, and protocol or I/O
		 * errors give false without a retry.
		 */
		private boolean sendToServer(String getUrl) {
			boolean res = false;
			final HttpClient httpclient = new DefaultHttpClient();
			final HttpGet httpget = new HttpGet(getUrl);
			try {
				final HttpResponse response = httpclient.execute(httpget);
				final int sc = response.getStatusLine().getStatusCode();
				if (sc == HttpStatus.SC_OK)
					res = true;
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			return res;
		}
	}

	// ---- Загрузка пакета данных -----------------------------------------------
	private class DownloadFilesTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Progress is published as (count, step, kind): count is bytes or rows, step increases
		 * with each import stage, and kind picks the label in onProgressUpdate, with -1 keeping
		 * the current label.
		 */
		private TextView tvInfo;
		private int step = 1;
		private String infoS = "";
		/**
		 * Copies of the checkbox states taken in onPreExecute, so the background thread works from
		 * one consistent set of choices.
		 */
		private Boolean flagLoadPrice;
		private Boolean flagLoadKl;
		private Boolean flagLoadDolg;
		private Boolean flagLoadPath;
		private Boolean flagLoadHist;
		private Boolean flagLoadStatSale;
		private Boolean flagUseServer2;

		@Override
		public Boolean doInBackground(String... sUrl) {
			Integer j;
			Boolean res = false;
			// The main package is downloaded and unzipped only when at least the first three
			// arguments are present.
			if (sUrl.length >= 3) {
				step = 1;
				publishProgress(0, step, 0);
				res = loadZipFile(sUrl[0], sUrl[1]);
			}
			// The extra package is tried only after the first one succeeded and only when six
			// arguments were passed; both operands of & have no side effects.
			if (res & (sUrl.length >= 6)) {
				step++;
				publishProgress(0, step, 1);
				res = loadZipFile(sUrl[3], sUrl[4]);
			}
			// Deletion and every import run only after all downloads succeeded; otherwise
			// doInBackground returns false with info holding the download or unzip error.
			if (res) try {
				// The delete requests go out before any import and their results are ignored, so
				// the server copies are removed even if a later import fails.
				if (sUrl.length >= 3)
					delFileFromServer(sUrl[2]);
				if (sUrl.length >= 6)
					delFileFromServer(sUrl[5]);
				// For isOrg2 the package description info.txt is fetched separately and parsed
				// only when its download succeeds.
				if ((comMod.isOrg2()) && (loadFile(ComMod.getDirIn() + "/info.txt", "http://" + comMod.getServer(flagUseServer2) + "?login=" + comMod.getUser() + "&pw="
						+ comMod.getPassword() + "&dir=" + comMod.getDir() + "&file=info.txt&action=get&did=" + comMod.getDevID() + "&imei=" + comMod.getDevIMEI() + "&aid="
						+ comMod.getAndroidID()))) {
					parseInfo();
				}
				// Each block imports one file when it exists (and, for optional data, when its
				// checkbox was ticked), inside its own transaction. If the parser throws,
				// setTransactionSuccessful is skipped and the catch block ends the transaction, so
				// rows written since the last commit are rolled back.
				if ((new File(ComMod.getDirIn() + "/price.zz").exists()) && (flagLoadPrice)) {
					step++;
					Log.i("load", "price.zz");
					publishProgress(0, step, 2);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/price.zz", true).parsePrice(comMod.getMainPrcName());
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				// price.zz is read a second time only to pick up its INFO element; organisation 7
				// skips this pass.
				if ((new File(ComMod.getDirIn() + "/price.zz").exists()) && (flagLoadPrice) && (comMod.getOrgID() != 7)) {
					step++;
					Log.i("load", "price.zz");
					publishProgress(0, step, 2);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/price.zz", true).parsePriceDopInfo();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				// baza_in.zz goes into the same price table as the main list, under the name
				// returned by getBazaName.
				if ((new File(ComMod.getDirIn() + "/baza_in.zz").exists()) && (flagLoadPrice)) {
					step++;
					Log.i("load", "baza_in.zz");
					publishProgress(0, step, 2);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/baza_in.zz", true).parsePrice(comMod.getBazaName());
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				// KlientHandler empties the klient table when it starts, so when both client files
				// exist only the rows from klients.zz, read second, remain.
				if ((new File(ComMod.getDirIn() + "/klient_in.zz").exists()) && (flagLoadKl)) {
					step++;
					Log.i("load", "klient_in.zz");
					publishProgress(0, step, 3);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/klient_in.zz", true).parseKlient();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				if ((new File(ComMod.getDirIn() + "/klients.zz").exists()) && (flagLoadKl)) {
					step++;
					Log.i("load", "klient.zz");
					publishProgress(0, step, 3);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/klients.zz", true).parseKlient();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				if ((new File(ComMod.getDirIn() + "/dolg_in.zz").exists()) && (flagLoadDolg)) {
					step++;
					publishProgress(0, step, 4);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/dolg_in.zz", true).parseDolg();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				if ((new File(ComMod.getDirIn() + "/plan_in.zz").exists()) && (flagLoadPath)) {
					step++;
					MyDB.beginTransaction();
					publishProgress(0, step, 5);
					res = new InputParser(ComMod.getDirIn() + "/plan_in.zz", true).parsePlan();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				// org_in.zz feeds two tables: OrgHandler reads its ORGLIST rows into orglist and,
				// in the next block, MListHandler reads its MONEYLIST rows into moneylist.
				if (new File(ComMod.getDirIn() + "/org_in.zz").exists()) {
					step++;
					publishProgress(0, step, 6);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/org_in.zz", true).parseOrg();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				if (new File(ComMod.getDirIn() + "/org_in.zz").exists()) {
					step++;
					publishProgress(0, step, 6);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/org_in.zz", true).parseMList();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				// org1_in.zz and org2_in.zz, read later, replace orglist and moneylist
				// respectively, because each handler clears its table first.
				if (new File(ComMod.getDirIn() + "/org1_in.zz").exists()) {
					step++;
					publishProgress(0, step, 6);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/org1_in.zz", true).parseOrg();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				if (new File(ComMod.getDirIn() + "/org2_in.zz").exists()) {
					step++;
					publishProgress(0, step, 6);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/org2_in.zz", true).parseMList();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				if ((new File(ComMod.getDirIn() + "/prcname.zz").exists()) && (flagLoadPrice)) {
					step++;
					publishProgress(0, step, 7);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/prcname.zz", true).parsePriceName();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				if ((new File(ComMod.getDirIn() + "/prcset.zz").exists()) && (flagLoadPrice)) {
					step++;
					publishProgress(0, step, 8);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/prcset.zz", true).parsePrcSet();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				// Limits, configuration, events, last prices, document states and special prices
				// are imported whenever their files exist, whatever the checkboxes say.
				if (new File(ComMod.getDirIn() + "/factlim_in.zz").exists()) {
					step++;
					publishProgress(0, step, 9);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/factlim_in.zz", true).parseFactLimit();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				if (new File(ComMod.getDirIn() + "/factstop_in.zz").exists()) {
					step++;
					publishProgress(0, step, 10);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/factstop_in.zz", true).parseFactStop();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				// Both configuration files go into the options table through ConfigHandler, which
				// clears it first, so config.zz wins when both are present.
				if (new File(ComMod.getDirIn() + "/s-config.zz").exists()) {
					step++;
					publishProgress(0, step, 12);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/s-config.zz", true).parseConfig();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				if (new File(ComMod.getDirIn() + "/config.zz").exists()) {
					step++;
					publishProgress(0, step, 12);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/config.zz", true).parseConfig();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				if ((new File(ComMod.getDirIn() + "/history1_in.zz").exists()) && (flagLoadHist)) {
					step++;
					publishProgress(0, step, 13);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/history1_in.zz", true).parseHistory1();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				if ((new File(ComMod.getDirIn() + "/history2_in.zz").exists()) && (flagLoadHist)) {
					step++;
					publishProgress(0, step, 14);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/history2_in.zz", true).parseHistory2();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				if (new File(ComMod.getDirIn() + "/event_in.zz").exists()) {
					step++;
					publishProgress(0, step, 15);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/event_in.zz", true).parseEventList();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				if (new File(ComMod.getDirIn() + "/lastcen_in.zz").exists()) {
					step++;
					publishProgress(0, step, 16);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/lastcen_in.zz", true).parseLastCen();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				if (new File(ComMod.getDirIn() + "/doc_stat.zz").exists()) {
					step++;
					publishProgress(0, step, 17);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/doc_stat.zz", true).parseDocStat();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				if (new File(ComMod.getDirIn() + "/p_net.zz").exists()) {
					step++;
					publishProgress(0, step, 18);
					MyDB.beginTransaction();
					res = new InputParser(ComMod.getDirIn() + "/p_net.zz", true).parsePriceNet();
					MyDB.setTransactionSuccessful();
					MyDB.endTransaction();
				}
				// These three loaders use a pull parser and manage their own transactions; they
				// always return true, so they never turn res to false.
				if (new File(ComMod.getDirIn() + "/abc.zz").exists()) {
					step++;
					publishProgress(0, step, 19);
					// The statistics flag is passed on: getAbcOfServer clears abc_tab in any case
					// but refills it only when the flag is set.
					res = getAbcOfServer(flagLoadStatSale);
				}
				if (new File(ComMod.getDirIn() + "/sku_info.zz").exists()) {
					step++;
					publishProgress(0, step, 20);
					res = getSkuInfoOfServer();
				}
				if (new File(ComMod.getDirIn() + "/act_tov.zz").exists()) {
					step++;
					publishProgress(0, step, 21);
					res = getActTovOfServer();
				}
				// Extra price lists come from the separate price directory, filled from
				// doppaket.zip, and are imported only when prices were selected.
				File f = new File(ComMod.getDirInPrc());
				File[] filesToImport;
				if (f.isDirectory() && flagLoadPrice) {
					// Files accepted by MaskEndFilter with ".zz" are each imported under their
					// full file name, so a file named opt.zz becomes the price list "opt.zz".
					filesToImport = f.listFiles(new MaskEndFilter(".zz"));
					if (filesToImport != null) {
						for (File mFile : filesToImport) {
							if (mFile.exists()) {
								step++;
								publishProgress(0, step, 11);
								final String path = mFile.getPath();
								MyDB.beginTransaction();
								// PriceHandler deletes only this list's earlier rows and numbers
								// the new ones after the table's current maximum id.
								res = new InputParser(path, true).parsePrice(mFile.getName());
								MyDB.setTransactionSuccessful();
								MyDB.endTransaction();
							}
						}
					}
				}
				// Checks price1.zz to price9.zz in the main input directory; j runs from 1 to 9,
				// and each file is stored under the name without its extension, e.g. "price3".
				for (j = 1; j < 10; j++) {
					if ((new File(ComMod.getDirIn() + "/price" + j.toString() + ".zz").exists()) && (flagLoadPrice)) {
						step++;
						publishProgress(0, step, 11);
						MyDB.beginTransaction();
						res = new InputParser(ComMod.getDirIn() + "/price" + j.toString() + ".zz", true).parsePrice("price" + j.toString());
						MyDB.setTransactionSuccessful();
						MyDB.endTransaction();
					}
				}
			} catch (RuntimeException e) {
				// разбор файла прерван: незавершенная транзакция откатывается, загрузка - с ошибкой
				if (MyDB.inTransaction())
					MyDB.endTransaction();
				// Each parse method either returns true or throws, so res ends true unless a step
				// threw. The catch ends the open transaction without marking it successful, which
				// rolls back the uncommitted rows, and skips all remaining steps.
				res = false;
			}
			return res;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			// Kind codes 0 to 20 set the label; -1 from byte and row counters, and 21 from the
			// act_tov step, match no case, so the previous label stays and only the numbers
			// change.
			switch (progress[2]) {
			case 0:
				infoS = "пакет данных";
				break;
			case 1:
				infoS = "доп.пакет данных";
				break;
			case 2:
				infoS = "основной прайс-лист";
				break;
			case 3:
				infoS = "список клиентов";
				break;
			case 4:
				infoS = "список долгов";
				break;
			case 5:
				infoS = "маршрут";
				break;
			case 6:
				infoS = "список организаций";
				break;
			case 7:
				infoS = "список прайс-листов";
				break;
			case 8:
				infoS = "доп.прайс-листы";
				break;
			case 9:
				infoS = "лимиты";
				break;
			case 10:
				infoS = "лимиты";
				break;
			case 11:
				infoS = "доп.прайс-лист";
				break;
			case 12:
				infoS = "настройки";
				break;
			case 13:
				infoS = "история продаж 1";
				break;
			case 14:
				infoS = "история продаж 2";
				break;
			case 15:
				infoS = "список акций";
				break;
			case 16:
				infoS = "история продаж 3";
				break;
			case 17:
				infoS = "статус документов";
				break;
			case 18:
				infoS = "спец.цены";
				break;
			case 19:
				infoS = "статистика";
				break;
			case 20:
				infoS = "статистика продаж";
				break;
			}
			// The line reads "label (step) count", e.g. the client list at step 4 after 250 rows
			// shows "список клиентов (4) 250".
			tvInfo.setText(infoS + " (" + progress[1].toString() + ") " + progress[0].toString());
		}

		@Override
		public void onPostExecute(Boolean result) {
			// Shows the result and the collected info text, then clears flagLoad, re-enables the
			// controls and restores the button caption.
			if (result)
				tvInfo.setText("Загрузка успешно завершена\n" + info);
			else
				tvInfo.setText("Ошибка при загрузке\n" + info);
			flagLoad = false;
			startLoad.setClickable(true);
			sendQ.setClickable(true);
			cBoxLoadKl.setClickable(true);
			cBoxLoadDolg.setClickable(true);
			cBoxLoadPrice.setClickable(true);
			cBoxLoadPath.setClickable(true);
			cBoxLoadHist.setClickable(true);
			cBoxLoadStatSale.setClickable(true);
			startLoad.setText("Начать загрузку");
			// Для второй версии сбрасываю код старого прайса, по которому уже открывался документ
			if (comMod.isOrg2()) {
				// For isOrg2 the stored old price code is reset to "-10" in the order preferences
				// after every load, successful or not.
				comMod.setOldPrcCode("-10");
				ComMod.setZakazEditor.putString("oldprccode", comMod.getOldPrcCode());
				ComMod.setZakazEditor.commit();
			}
			endTime = Calendar.getInstance();
			final long dTime = endTime.getTimeInMillis() - beginTime.getTimeInMillis();
			// The time covers the whole task: download, unzip, deletes and all imports.
			tvInfo.append("Время загрузки " + comMod.timeInt(dTime) + "\n");
		}

		@Override
		public void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the checkbox copies are fixed before
			// any background code reads them.
			tvInfo = (TextView) findViewById(R.id.textInfo2);
			info = "";
			tvInfo.setText(info);
			startLoad.setClickable(false);
			sendQ.setClickable(false);
			flagUseServer2 = cBoxUseServer2.isChecked();
			flagLoadPrice = cBoxLoadPrice.isChecked();
			flagLoadKl = cBoxLoadKl.isChecked();
			flagLoadDolg = cBoxLoadDolg.isChecked();
			flagLoadPath = cBoxLoadPath.isChecked();
			flagLoadHist = cBoxLoadHist.isChecked();
			flagLoadStatSale = cBoxLoadStatSale.isChecked();
			cBoxLoadKl.setClickable(false);
			cBoxLoadDolg.setClickable(false);
			cBoxLoadPrice.setClickable(false);
			cBoxLoadPath.setClickable(false);
			cBoxLoadHist.setClickable(false);
			cBoxLoadStatSale.setClickable(false);
			startLoad.setText("Загрузка началась ...");
			beginTime = Calendar.getInstance();
		}

		/**
		 * Sends one GET and reports whether it returned HTTP 200; doInBackground ignores the
		 * result.
		 */
		private boolean delFileFromServer(String getUrl) {
			boolean res = false;
			// делаем запрос
			final HttpClient httpclient = new DefaultHttpClient();
			final HttpGet httpget = new HttpGet(getUrl);
			try {
				final HttpResponse response = httpclient.execute(httpget);
				// проверим результат запроса
				final int sc = response.getStatusLine().getStatusCode();
				if (sc == HttpStatus.SC_OK)
					res = true;
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			return res;
		}

		/**
		 * Streams the URL into filename, overwriting it, with 30-second connect and read timeouts.
		 * It tries again while the saved file is empty, up to four attempts, and returns true
		 * after the loop. Any exception, including a bad URL, a timeout or an HTTP error status
		 * raised by getInputStream, adds a message to info and returns false.
		 */
		private boolean loadFile(String filename, String urlStr) {

			try {
				Log.i("load", "loadFile " + filename);
				final URL url = new URL(urlStr);
				final File file = new File(filename);

				int count;
				byte buf[] = new byte[256];
				Integer i = 0;
				// Example: if the first two replies are empty and the third has data, i is 3 when
				// the file length becomes non-zero and the loop stops; four empty replies also end
				// it.
				do {
					Log.i("load", "loadFile 1");
					final java.net.URLConnection ucon = url.openConnection();
					// Each attempt opens a new connection and asks the server to close it after
					// the reply.
					ucon.setRequestProperty("Connection", "close");
					ucon.setConnectTimeout(30000);
					ucon.setReadTimeout(30000);
					final InputStream is = ucon.getInputStream();
					final OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
					long total = 0;
					Log.i("load", "loadFile 4");
					// The running byte total is published with kind -1, so the current label stays
					// and only the number grows.
					while ((count = is.read(buf)) != -1) {
						Log.i("load", "count = " + count);
						total += count;
						out.write(buf, 0, count);
						publishProgress((int) total, step, -1);
					}
					out.close();
					Log.i("load", "loadFile " + i + " " + filename + " " + file.length());
					i++;
				} while (i < 4 && file.length() == 0);
				return true;
			} catch (Exception e) {
				Log.i("load", "loadFile " + e.toString());
				info = info + " ошибка при загрузке файла" + "\n";
				return false;
			}
		}

		/**
		 * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
		 * keeps a sibling with a longer name from matching: base /a/in accepts /a/in/x but not
		 * /a/input/x. A null dir means the current working directory.
		 */
		private boolean isInsideDir(File dir, File target) throws IOException {
			final File base = (dir == null) ? new File("").getCanonicalFile() : dir.getCanonicalFile();
			final String basePath = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		}

		/**
		 * Downloads the zip, then writes each entry into the zip's own directory under the entry's
		 * name, skipping entries whose path would leave that directory. The zip file is deleted
		 * only after all entries are extracted; an extraction error adds a message to info,
		 * returns false and leaves the zip in place.
		 */
		private boolean loadZipFile(String filename, String urlStr) {
			Log.i("load", filename);
			if (loadFile(filename, urlStr)) {
				try {
					final FileInputStream fin = new FileInputStream(new File(filename));
					final BufferedInputStream in = new BufferedInputStream(fin);
					final ZipInputStream zin = new ZipInputStream(in);
					Log.i("load", "Ok " + filename);
					try {
						while (true) {
							final ZipEntry zipEntry = zin.getNextEntry();
							if (zipEntry == null)
								break;
							Log.i("load", "zipEntry Start " + zipEntry.getName() + " " + zipEntry.getSize());
							final String name = zipEntry.getName();
							final File targetDir = new File(filename).getParentFile();
							final File entryFile = new File(targetDir, name);
							// An entry such as ../x resolves outside targetDir and is logged and
							// skipped instead of written.
							if (!isInsideDir(targetDir, entryFile)) {
								Log.i("load", "zipEntry Skip " + name);
								continue;
							}
							final OutputStream out = new BufferedOutputStream(new FileOutputStream(entryFile));
							byte[] buffer = new byte[4096];
							int bytesRead;
							// The entry is copied in 4096-byte chunks until ZipInputStream reports
							// the end of that entry with -1.
							while ((bytesRead = zin.read(buffer)) != -1) {
								out.write(buffer, 0, bytesRead);
							}
							Log.i("load", "zipEntry Ok " + zipEntry.getName() + " " + zipEntry.getSize());
							out.close();
						}
					} finally {
						// The zip stream is closed even when writing an entry throws; that
						// exception then reaches the outer catch.
						zin.close();
					}
					File f = new File(filename);
					Log.i("load", "Delete " + filename + " " + f.length());
					f.delete();
					return true;
				} catch (Exception e) {
					info = info + " ошибка распаковки файла" + "\n";
				}
				return false;
			} else {
				return false;
			}
		}

		/**
		 * Wraps one XML source; each parse method builds a handler, runs Xml.parse in UTF-8 over a
		 * fresh stream, and turns any failure into a RuntimeException after adding its text to
		 * info, which stops the import sequence in doInBackground.
		 */
		private class InputParser {
			final URL feedUrl;
			final boolean flagFile;

			/**
			 * With flagFile true the path becomes a file URL, so getInputStream opens local files
			 * and remote URLs the same way; every call shown passes true.
			 */
			private InputParser(String feedTitle, boolean flagFile) {
				try {
					this.flagFile = flagFile;
					if (flagFile)
						feedUrl = new File(feedTitle).toURL();
					else
						feedUrl = new URL(feedTitle);
				}
				catch (MalformedURLException e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			/**
			 * Opens a new stream on every call; each parse method calls it exactly once.
			 */
			protected InputStream getInputStream() {
				try {
					return feedUrl.openConnection().getInputStream();
				} catch (IOException e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			// ---- Обработчик для Прайса -------------------------------------
			private class PriceHandler extends DefaultHandler {
				/**
				 * Collects the child elements of each BAZA element and inserts one price row when
				 * the element closes. Fields are reset at every BAZA start, so a missing child
				 * keeps its default: 0 or "" for most, 1 for box and boxcontrol.
				 */
				private StringBuilder builder;
				private long row_count;
				private int zNom;
				private String sName;
				private String longName;
				private double ostKol;
				private double cen;
				private double kol;
				private String code;
				private double sale;
				private double mip;
				private String grup;
				private double procNDS;
				private double lastKol;
				private String factory;
				private String country;
				private String decl;
				private double sProc;
				private String onSet;
				private double onSetCount;
				private double box;
				private double gravity;
				private double boxcontrol;
				private double zCen;
				private double newCen;
				/**
				 * True from a BAZA start tag until its row is inserted; end tags outside an item
				 * are ignored.
				 */
				private boolean IsItem = false;
				private final String tabName;
				private final String rowName;
				private final String priceName;

				public PriceHandler(String priceName) {
					this.tabName = "price";
					this.rowName = "BAZA";
					this.priceName = priceName;
				}

				/**
				 * For the list named "price" (any case) the whole table is cleared and ids start
				 * from 1. For any other name only that list's rows are deleted, and row_count
				 * starts at the table's current maximum id, so if other lists use ids up to 1200
				 * the new rows get 1201, 1202 and so on.
				 */
				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
					builder = new StringBuilder();
					row_count = 0;
					// Очищаем таблицу
					if (priceName.equalsIgnoreCase("price"))
						MyDB.delete(tabName, null, null);
					else {
						String whereClause;
						whereClause = "pricename" + " = ?";
						final String[] whereArgs = { priceName };
						MyDB.delete(tabName, whereClause, whereArgs);
						String[] columns;
						final String maxRowID;
						columns = new String[2];
						columns[0] = "id";
						maxRowID = "MAX(" + "id" + ") AS MAX_ID";
						columns[1] = maxRowID;
						final Cursor c = MyDB.query(tabName, columns, null, null, null, null, null);
						if (c != null && (c.getCount() > 0)) {
							c.moveToPosition(0);
							row_count = c.getLong(c.getColumnIndexOrThrow("MAX_ID"));
						}
					}
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if (localName.equalsIgnoreCase(rowName)) {
						zNom = 0;
						sName = "";
						longName = "";
						ostKol = 0;
						cen = 0;
						kol = 0;
						code = "";
						sale = 0;
						mip = 0;
						grup = "";
						procNDS = 0;
						lastKol = 0;
						factory = "";
						country = "";
						decl = "";
						sProc = 0;
						onSet = "";
						onSetCount = 0;
						gravity = 0;
						box = 1;
						boxcontrol = 1;
						zCen = 0;
						newCen = 0;
						IsItem = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					// Text can arrive in several characters() calls for one element, so it is
					// accumulated and read only at the end tag.
					builder.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (IsItem) {
						// The trimmed text of the element that just closed, since builder is
						// emptied after every end tag inside an item.
						final String elt = builder.toString().trim();
						// Сначала ищем теги которые не надо вставлять в таблицу
						if (localName.equalsIgnoreCase("NAME")) {
							sName = elt;
						} else if (localName.equalsIgnoreCase("LONGNAME")) {
							longName = elt;
						} else if (localName.equalsIgnoreCase("OSTKOL")) {
							// Numeric fields go through strToDouble with a fallback; BOX falls
							// back to 1.0, while BOXCONTROL falls back to 0.0 even though it
							// starts at 1.
							ostKol = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("CEN")) {
							cen = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("KOL")) {
							kol = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("CODE")) {
							code = elt;
						} else if (localName.equalsIgnoreCase("SALE")) {
							sale = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("MIP")) {
							mip = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("GRUP")) {
							grup = elt;
						} else if (localName.equalsIgnoreCase("PROCNDS")) {
							procNDS = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("LASTKOL")) {
							lastKol = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("FACTORY")) {
							factory = elt;
						} else if (localName.equalsIgnoreCase("COUNTRY")) {
							country = elt;
						} else if (localName.equalsIgnoreCase("DECL")) {
							decl = elt;
						} else if (localName.equalsIgnoreCase("SPROC")) {
							sProc = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("ONSET")) {
							onSet = elt;
						} else if (localName.equalsIgnoreCase("ONSETCOUNT")) {
							onSetCount = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("BOX")) {
							box = ComMod.strToDouble(elt, 1.0);
						} else if (localName.equalsIgnoreCase("GRAVITY")) {
							gravity = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("BOXCONTROL")) {
							boxcontrol = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("ZCEN")) {
							zCen = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase(rowName)) {
							final ContentValues values = new ContentValues();
							// The counter is incremented before it is used as the id, so ids
							// continue from the starting maximum plus one.
							row_count++;
							values.put("id", row_count);
							values.put("pricename", priceName);
							values.put("znom", zNom);
							values.put("name", sName);
							values.put("longname", sName.toUpperCase());
							values.put("ostkol", ostKol);
							values.put("cen", cen);
							values.put("kol", kol);
							values.put("code", code);
							values.put("sale", sale);
							values.put("mip", mip);
							values.put("grup", grup);
							values.put("procnds", procNDS);
							values.put("lastkol", lastKol);
							values.put("factory", factory);
							values.put("country", country);
							values.put("decl", decl);
							values.put("sproc", sProc);
							values.put("onset", onSet);
							values.put("onsetcount", onSetCount);
							values.put("box", box);
							values.put("gravity", gravity);
							values.put("boxcontrol", boxcontrol);
							values.put("zcen", zCen);
							values.put("newcen", newCen);
							MyDB.insert(tabName, null, values);
							// Every 300 rows the current transaction is committed and a new one
							// opened, which limits how much a later failure rolls back. With 650
							// rows, commits happen at 300 and 600, and the last 50 are committed
							// by doInBackground.
							if ((row_count % 300) == 0) {
								MyDB.setTransactionSuccessful();
								MyDB.endTransaction();
								MyDB.beginTransaction();
							}
							parseCount++;
							// The published count is row_count, which for a named list begins at
							// the previous maximum id, so it can be higher than the number of rows
							// read.
							publishProgress((int) row_count, step, -1);
							IsItem = false;
						}
						builder.setLength(0);
					}
				}
			}

			/**
			 * parseCount is reset before parsing; every exception, including one from
			 * getInputStream, is added to info and rethrown.
			 */
			private boolean parsePrice(String priceName) {
				final PriceHandler parser = new PriceHandler(priceName);
				parseCount = 0;
				try {
					Xml.parse(getInputStream(), Xml.Encoding.UTF_8, parser);
					return true;
				} catch (Exception e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			// ---- Обработчик для спец.цен -----------------------------------
			private class PriceNetHandler extends DefaultHandler {
				/**
				 * Reads PREC elements with CODEKL and CODETOV into price_net after clearing the
				 * table, committing every 1000 rows.
				 */
				private StringBuilder builder;
				private Integer row_count = 0;
				private String codeTov;
				private String codeKl;
				private boolean IsItem = false;
				private final String tabName;
				private final String rowName;

				public PriceNetHandler() {
					tabName = "price_net";
					rowName = "PREC";
				}

				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
					builder = new StringBuilder();
					// Очищаем таблицу
					MyDB.delete(tabName, null, null);
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if (localName.equalsIgnoreCase(rowName)) {
						codeTov = "";
						codeKl = "";
						IsItem = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					builder.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (IsItem) {
						final String elt = builder.toString().trim();
						// Сначала ищем теги которые не надо вставлять в таблицу
						if (localName.equalsIgnoreCase("CODEKL")) {
							codeKl = elt;
						} else if (localName.equalsIgnoreCase("CODETOV")) {
							codeTov = elt;
						} else if (localName.equalsIgnoreCase(rowName)) {
							final ContentValues values = new ContentValues();
							values.put("codetov", codeTov);
							values.put("codekl", codeKl);
							MyDB.insert(tabName, null, values);
							row_count++;
							// row_count is an Integer that is unboxed for the modulo; with 2500
							// rows, commits happen at 1000 and 2000 and doInBackground commits the
							// rest.
							if ((row_count % 1000) == 0) {
								MyDB.setTransactionSuccessful();
								MyDB.endTransaction();
								MyDB.beginTransaction();
							}
							parseCount++;
							publishProgress(parseCount, step, -1);
							IsItem = false;
						}
						builder.setLength(0);
					}
				}
			}

			private boolean parsePriceNet() {
				final PriceNetHandler parser = new PriceNetHandler();
				parseCount = 0;
				try {
					Xml.parse(getInputStream(), Xml.Encoding.UTF_8, parser);
					return true;
				} catch (Exception e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			// ---- Обновление статуса документа
			private class DocStatHandler extends DefaultHandler {
				/**
				 * Reads DOCUM elements into tabdocstat after clearing it, committing every 3000
				 * rows; the flag and status fields are parsed as integers with 0 as fallback.
				 */
				private StringBuilder builder;
				private Integer row_count = 0;
				private String uid;
				private String codeKl;
				private String prim;
				private Integer f1;
				private Integer statusD;
				private double sumZ;
				private double sumDoc;
				private boolean IsItem = false;
				private final String tabName;
				private final String rowName;

				public DocStatHandler() {
					tabName = "tabdocstat";
					rowName = "DOCUM";
				}

				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
					builder = new StringBuilder();
					// Очищаем таблицу
					MyDB.delete(tabName, null, null);
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if (localName.equalsIgnoreCase(rowName)) {
						uid = "";
						codeKl = "";
						prim = "";
						f1 = 0;
						statusD = 0;
						sumZ = 0;
						sumDoc = 0;
						IsItem = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					builder.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (IsItem) {
						final String elt = builder.toString().trim();
						// Сначала ищем теги которые не надо вставлять в таблицу
						if (localName.equalsIgnoreCase("UID")) {
							uid = elt;
						} else if (localName.equalsIgnoreCase("CODEKL")) {
							codeKl = elt;
						} else if (localName.equalsIgnoreCase("INFO")) {
							prim = elt;
						} else if (localName.equalsIgnoreCase("DOCF1")) {
							f1 = ComMod.strToInt(elt, 0);
						} else if (localName.equalsIgnoreCase("DOCSTATUSD")) {
							statusD = ComMod.strToInt(elt, 0);
						} else if (localName.equalsIgnoreCase("SUMZ")) {
							sumZ = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("SUMDOC")) {
							sumDoc = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase(rowName)) {
							final ContentValues values = new ContentValues();
							values.put("uid", uid);
							values.put("codekl", codeKl);
							values.put("prim", prim);
							values.put("docf1", f1);
							values.put("docstatusd", statusD);
							values.put("sumz", sumZ);
							values.put("sumdoc", sumDoc);
							MyDB.insert(tabName, null, values);
							row_count++;
							if ((row_count % 3000) == 0) {
								MyDB.setTransactionSuccessful();
								MyDB.endTransaction();
								MyDB.beginTransaction();
							}
							parseCount++;
							publishProgress(parseCount, step, -1);
							IsItem = false;
						}
						builder.setLength(0);
					}
				}
			}

			private boolean parseDocStat() {
				final DocStatHandler parser = new DocStatHandler();
				parseCount = 0;
				try {
					Xml.parse(getInputStream(), Xml.Encoding.UTF_8, parser);
					return true;
				} catch (Exception e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			// ---- Обработчик для Последних цен
			private class LastCenHandler extends DefaultHandler {
				/**
				 * Reads ROWLASTCEN elements with product code, client code, price and quantity
				 * into tablastcen after clearing it, committing every 1000 rows.
				 */
				private StringBuilder builder;
				private Integer row_count = 0;
				private String code;
				private String codeKl;
				private double cen;
				private double kol;
				private boolean IsItem = false;
				private final String tabName;
				private final String rowName;

				public LastCenHandler() {
					tabName = "tablastcen";
					rowName = "ROWLASTCEN";
				}

				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
					builder = new StringBuilder();
					// Очищаем таблицу
					MyDB.delete(tabName, null, null);
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if (localName.equalsIgnoreCase(rowName)) {
						code = "";
						codeKl = "";
						cen = 0;
						kol = 0;
						IsItem = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					builder.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (IsItem) {
						final String elt = builder.toString().trim();
						// Сначала ищем теги которые не надо вставлять в таблицу
						if (localName.equalsIgnoreCase("CODE")) {
							code = elt;
						} else if (localName.equalsIgnoreCase("CODEKL")) {
							codeKl = elt;
						} else if (localName.equalsIgnoreCase("CEN")) {
							cen = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("KOL")) {
							kol = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase(rowName)) {
							final ContentValues values = new ContentValues();
							values.put("code", code);
							values.put("codekl", codeKl);
							values.put("cen", cen);
							values.put("kol", kol);
							MyDB.insert(tabName, null, values);
							row_count++;
							if ((row_count % 1000) == 0) {
								MyDB.setTransactionSuccessful();
								MyDB.endTransaction();
								MyDB.beginTransaction();
							}
							parseCount++;
							publishProgress(parseCount, step, -1);
							IsItem = false;
						}
						builder.setLength(0);
					}
				}
			}

			private boolean parseLastCen() {
				final LastCenHandler parser = new LastCenHandler();
				parseCount = 0;
				try {
					Xml.parse(getInputStream(), Xml.Encoding.UTF_8, parser);
					return true;
				} catch (Exception e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			// ---- Проверка загруженного файла на дополнительные параметры
			private class PriceDopInfoHandler extends DefaultHandler {
				/**
				 * Inserts no rows: each closing INFO element stores its DOPINFO10 value (default
				 * "0") in comMod and the order preferences, so the last INFO in price.zz wins.
				 */
				private StringBuilder builder;
				private String sDopInfo10;
				private boolean IsItem = false;
				private final String rowName;

				public PriceDopInfoHandler() {
					rowName = "INFO";
				}

				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
					builder = new StringBuilder();
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if (localName.equalsIgnoreCase(rowName)) {
						sDopInfo10 = "0";
						IsItem = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					builder.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (IsItem) {
						final String elt = builder.toString().trim();
						// Сначала ищем теги которые не надо вставлять в таблицу
						if (localName.equalsIgnoreCase("DOPINFO10")) {
							sDopInfo10 = elt;
						} else if (localName.equalsIgnoreCase(rowName)) {
							// The preference is committed at every INFO element, so the value
							// persists even if the import fails later.
							comMod.setDefSh(sDopInfo10);
							ComMod.setZakazEditor.putString("defsh", comMod.getDefSh());
							ComMod.setZakazEditor.commit();
							parseCount++;
							publishProgress(parseCount, step, -1);
							IsItem = false;
						}
						builder.setLength(0);
					}
				}
			}

			private boolean parsePriceDopInfo() {
				final PriceDopInfoHandler parser = new PriceDopInfoHandler();
				parseCount = 0;
				try {
					Xml.parse(getInputStream(), Xml.Encoding.UTF_8, parser);
					return true;
				} catch (Exception e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			// ---- Обработчик для Клиента ------------------------------------
			private class KlientHandler extends DefaultHandler {
				/**
				 * Reads KLIENT elements into the klient table after clearing it, committing every
				 * 300 rows through row_count; integer fields use strToInt with fallback 0.
				 */
				private StringBuilder builder;
				private long row_count;
				private int id;
				private String code;
				private String sName;
				private String prim1;
				private String prim2;
				private String adres;
				private int dayOfKred;
				private String defPrice;
				private double maxSum;
				private double maxSale;
				private int flagB;
				private String primB;
				private String prcName;
				private int dayOfDolg;
				private boolean IsItem = false;
				private final String tabName;
				private final String rowName;

				public KlientHandler() {
					tabName = "klient";
					rowName = "KLIENT";
				}

				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
					builder = new StringBuilder();
					row_count = 0;
					// Очищаем таблицу
					MyDB.delete(tabName, null, null);
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if (localName.equalsIgnoreCase(rowName)) {
						id = 1;
						code = "";
						sName = "";
						prim1 = "";
						prim2 = "";
						adres = "";
						dayOfKred = 0;
						defPrice = "";
						maxSum = 0;
						maxSale = 0;
						flagB = 0;
						primB = "";
						dayOfDolg = 0;
						prcName = "";
						IsItem = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					builder.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (IsItem) {
						final String elt = builder.toString().trim();
						// Сначала ищем теги которые не надо вставлять в таблицу
						if (localName.equalsIgnoreCase("CODE")) {
							code = elt;
						} else if (localName.equalsIgnoreCase("NAME")) {
							sName = elt;
						} else if (localName.equalsIgnoreCase("PRIM1")) {
							prim1 = elt;
						} else if (localName.equalsIgnoreCase("PRIM2")) {
							prim2 = elt;
						} else if (localName.equalsIgnoreCase("ADRES")) {
							adres = elt;
						} else if (localName.equalsIgnoreCase("DAYOFKRED")) {
							dayOfKred = ComMod.strToInt(elt, 0);
						} else if (localName.equalsIgnoreCase("DEFPRICE")) {
							defPrice = elt;
						} else if (localName.equalsIgnoreCase("MAXSUM")) {
							maxSum = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("MAXSALE")) {
							maxSale = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("FLAGB")) {
							flagB = ComMod.strToInt(elt, 0);
						} else if (localName.equalsIgnoreCase("PRIMB")) {
							primB = elt;
						}
						if (localName.equalsIgnoreCase("PRCNAME")) {
							prcName = elt;
						} else if (localName.equalsIgnoreCase("DAYOFDOLG")) {
							dayOfDolg = ComMod.strToInt(elt, 0);
						} else if (localName.equalsIgnoreCase(rowName)) {
							final ContentValues values = new ContentValues();
							row_count += 1;
							values.put("id", this.id);
							values.put("code", code);
							values.put("name", sName);
							values.put("prim1", prim1);
							values.put("prim2", prim2);
							values.put("adres", adres);
							values.put("dayofkred", dayOfKred);
							values.put("defprice", defPrice);
							values.put("maxsum", maxSum);
							values.put("maxsale", maxSale);
							values.put("flagb", flagB);
							values.put("primb", primB);
							values.put("prcname", prcName);
							values.put("dayofdolg", dayOfDolg);
							MyDB.insert(tabName, null, values);
							// Периодически фиксируем транзакцию
							if ((row_count % 300) == 0) {
								MyDB.setTransactionSuccessful();
								MyDB.endTransaction();
								MyDB.beginTransaction();
							}
							parseCount++;
							publishProgress(parseCount, step, -1);
							IsItem = false;
						}
						builder.setLength(0);
					}
				}
			}

			private boolean parseKlient() {
				final KlientHandler parser = new KlientHandler();
				parseCount = 0;
				try {
					Xml.parse(getInputStream(), Xml.Encoding.UTF_8, parser);
					return true;
				} catch (Exception e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			// ---- Обработчик для Долга ------------------------------------
			private class DolgHandler extends DefaultHandler {
				/**
				 * Reads DOLG elements into the dolg table after clearing it; there are no
				 * intermediate commits, so the whole file is one transaction.
				 */
				private StringBuilder builder;
				private int rowCount;
				private String codeKl;
				private String docDate;
				private String docNom;
				private double docSum;
				private double dolgSum;
				private double moneySum;
				private String codeOrg;
				private String prim01;
				private String prim02;
				private String nameKl;
				private String trustFlag;
				private boolean IsItem = false;
				private final String tabName;
				private final String rowName;

				public DolgHandler() {
					tabName = "dolg";
					rowName = "DOLG";
				}

				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
					builder = new StringBuilder();
					// Очищаем таблицу
					MyDB.delete(tabName, null, null);
					// rowCount starts at 1 and is incremented before each insert, so the stored
					// ids run 2, 3, 4, and so on.
					rowCount = 1;
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if (localName.equalsIgnoreCase(rowName)) {
						codeKl = "";
						docDate = "";
						docNom = "";
						docSum = 0;
						dolgSum = 0;
						moneySum = 0;
						codeOrg = "";
						prim01 = "";
						prim02 = "";
						nameKl = "";
						// trustFlag defaults to "FALSE" and a TRUSTFLAG value is upper-cased with
						// the default locale, so "true" is stored as "TRUE".
						trustFlag = "FALSE";
						IsItem = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					builder.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (IsItem) {
						final String elt = builder.toString().trim();
						// Сначала ищем теги которые не надо вставлять в таблицу
						if (localName.equalsIgnoreCase("CODEKL")) {
							codeKl = elt;
						} else if (localName.equalsIgnoreCase("DOCDATE")) {
							docDate = elt;
						} else if (localName.equalsIgnoreCase("DOCNOM")) {
							docNom = elt;
						} else if (localName.equalsIgnoreCase("DOCSUM")) {
							docSum = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("DOLGSUM")) {
							dolgSum = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("MONEYSUM")) {
							moneySum = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("CODEORG")) {
							codeOrg = elt;
						} else if (localName.equalsIgnoreCase("PRIM01")) {
							prim01 = elt;
						} else if (localName.equalsIgnoreCase("PRIM02")) {
							prim02 = elt;
						} else if (localName.equalsIgnoreCase("NAMEKL")) {
							nameKl = elt;
						} else if (localName.equalsIgnoreCase("TRUSTFLAG")) {
							trustFlag = elt.toUpperCase(Locale.getDefault());
						} else if (localName.equalsIgnoreCase(rowName)) {
							final ContentValues values = new ContentValues();
							rowCount += 1;
							values.put("id", rowCount);
							values.put("codekl", codeKl);
							values.put("docdate", docDate);
							values.put("docnom", docNom);
							values.put("docsum", docSum);
							values.put("dolgsum", dolgSum);
							values.put("moneysum", moneySum);
							values.put("codeorg", codeOrg);
							values.put("prim01", prim01);
							values.put("prim02", prim02);
							values.put("namekl", nameKl);
							values.put("trustflag", trustFlag);
							MyDB.insert(tabName, null, values);
							parseCount++;
							publishProgress(parseCount, step, -1);
							IsItem = false;
						}
						builder.setLength(0);
					}
				}
			}

			private boolean parseDolg() {
				final DolgHandler parser = new DolgHandler();
				parseCount = 0;
				try {
					Xml.parse(getInputStream(), Xml.Encoding.UTF_8, parser);
					return true;
				} catch (Exception e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			// ---- Обработчик для Маршрута ------------------------------------
			private class PlanHandler extends DefaultHandler {
				/**
				 * Reads PLAN elements into the plan table after clearing it; status defaults to
				 * "?" and newstatus to "_" when the element lacks them.
				 */
				private StringBuilder builder;
				private int id;
				private String codeKl;
				private String nameKl;
				private String status;
				private String newStatus;
				private String visitDate;
				private boolean IsItem = false;
				private final String tabName;
				private final String rowName;

				public PlanHandler() {
					tabName = "plan";
					rowName = "PLAN";
				}

				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
					builder = new StringBuilder();
					MyDB.delete(tabName, null, null);
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if (localName.equalsIgnoreCase(rowName)) {
						id = 1;
						codeKl = "";
						nameKl = "";
						status = "?";
						newStatus = "_";
						visitDate = "";
						IsItem = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					builder.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (IsItem) {
						final String elt = builder.toString().trim();
						// Сначала ищем теги которые не надо вставлять в таблицу
						if (localName.equalsIgnoreCase("CODE")) {
							codeKl = elt;
						} else if (localName.equalsIgnoreCase("NAMEKL")) {
							nameKl = elt;
						} else if (localName.equalsIgnoreCase("STATUS")) {
							status = elt;
						} else if (localName.equalsIgnoreCase("NEWSTATUS")) {
							newStatus = elt;
						} else if (localName.equalsIgnoreCase("VISITDATE")) {
							visitDate = elt;
						} else if (localName.equalsIgnoreCase(rowName)) {
							final ContentValues values = new ContentValues();
							values.put("id", this.id);
							values.put("codekl", codeKl);
							values.put("name", nameKl);
							values.put("status", status);
							values.put("newstatus", newStatus);
							values.put("visitdate", visitDate);
							MyDB.insert(tabName, null, values);
							parseCount++;
							publishProgress(parseCount, step, -1);
							IsItem = false;
						}
						builder.setLength(0);
					}
				}
			}

			private boolean parsePlan() {
				final PlanHandler parser = new PlanHandler();
				parseCount = 0;
				try {
					Xml.parse(getInputStream(), Xml.Encoding.UTF_8, parser);
					return true;
				} catch (Exception e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			// ---- Обработчик для Организации ---------------------
			private class OrgHandler extends DefaultHandler {
				/**
				 * Reads ORGLIST elements into orglist after clearing it; eventFlag defaults to
				 * "0".
				 */
				private StringBuilder builder;
				private int id;
				private String codeOrg;
				private String shortName;
				private String nameOrg;
				private String eventFlag;
				private boolean IsItem = false;
				private final String tabName;
				private final String rowName;

				public OrgHandler() {
					tabName = "orglist";
					rowName = "ORGLIST";
				}

				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
					builder = new StringBuilder();
					// Очищаем таблицу
					MyDB.delete(tabName, null, null);
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if (localName.equalsIgnoreCase(rowName)) {
						id = 1;
						codeOrg = "";
						shortName = "";
						nameOrg = "";
						eventFlag = "0";
						IsItem = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					builder.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (IsItem) {
						final String elt = builder.toString().trim();
						// Сначала ищем теги которые не надо вставлять в таблицу
						if (localName.equalsIgnoreCase("CODEORG")) {
							codeOrg = elt;
						} else if (localName.equalsIgnoreCase("SHORTNAME")) {
							shortName = elt;
						} else if (localName.equalsIgnoreCase("NAME")) {
							nameOrg = elt;
						} else if (localName.equalsIgnoreCase("EVENT")) {
							eventFlag = elt;
						} else if (localName.equalsIgnoreCase(rowName)) {
							// A row with an empty SHORTNAME is not inserted but is still counted
							// in parseCount and the progress display.
							if (!shortName.trim().equals(null) && !shortName.equalsIgnoreCase("")) {
								final ContentValues values = new ContentValues();
								values.put("id", this.id);
								values.put("codeorg", codeOrg);
								values.put("shortname", shortName);
								values.put("name", nameOrg);
								values.put("event", eventFlag);
								MyDB.insert(tabName, null, values);
							}
							parseCount++;
							publishProgress(parseCount, step, -1);
							IsItem = false;
						}
						builder.setLength(0);
					}
				}
			}

			private boolean parseOrg() {
				final OrgHandler parser = new OrgHandler();
				parseCount = 0;
				try {
					Xml.parse(getInputStream(), Xml.Encoding.UTF_8, parser);
					return true;
				} catch (Exception e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			// ---- Обработчик для таблицы moneylist ---------------------
			private class MListHandler extends DefaultHandler {
				/**
				 * Reads MONEYLIST elements with CODEM and SHORTNAME into moneylist after clearing
				 * it.
				 */
				private StringBuilder builder;
				private int id;
				private String codeM;
				private String shortName;
				private boolean IsItem = false;
				private final String tabName;
				private final String rowName;

				public MListHandler() {
					tabName = "moneylist";
					rowName = "MONEYLIST";
				}

				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
					builder = new StringBuilder();
					// Очищаем таблицу
					MyDB.delete(tabName, null, null);
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if (localName.equalsIgnoreCase(rowName)) {
						id = 1;
						codeM = "";
						shortName = "";
						IsItem = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					builder.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (IsItem) {
						final String elt = builder.toString().trim();
						// Сначала ищем теги которые не надо вставлять в таблицу
						if (localName.equalsIgnoreCase("CODEM")) {
							codeM = elt;
						} else if (localName.equalsIgnoreCase("SHORTNAME")) {
							shortName = elt;
						} else if (localName.equalsIgnoreCase(rowName)) {
							final ContentValues values = new ContentValues();
							values.put("id", this.id);
							values.put("codem", codeM);
							values.put("shortname", shortName);
							MyDB.insert(tabName, null, values);
							parseCount++;
							publishProgress(parseCount, step, -1);
							IsItem = false;
						}
						builder.setLength(0);
					}
				}
			}

			private boolean parseMList() {
				final MListHandler parser = new MListHandler();
				parseCount = 0;
				try {
					Xml.parse(getInputStream(), Xml.Encoding.UTF_8, parser);
					return true;
				} catch (Exception e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			// ---- Обработчик для Списка прайс-листов ---------------------
			private class PriceNameHandler extends DefaultHandler {
				/**
				 * Reads PRICENAME elements into pricename after clearing it; a missing PRCCODE is
				 * stored as "-1".
				 */
				private StringBuilder builder;
				private int id;
				private String prcCode;
				private String prcName;
				private boolean IsItem = false;
				private final String tabName;
				private final String rowName;

				public PriceNameHandler() {
					tabName = "pricename";
					rowName = "PRICENAME";
				}

				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
					builder = new StringBuilder();
					// Очищаем таблицу
					MyDB.delete(tabName, null, null);
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if (localName.equalsIgnoreCase(rowName)) {
						id = 1;
						prcCode = "-1";
						prcName = "";
						IsItem = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					builder.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (IsItem) {
						final String elt = builder.toString().trim();
						// Сначала ищем теги которые не надо вставлять в таблицу
						if (localName.equalsIgnoreCase("PRCCODE")) {
							prcCode = elt;
						} else if (localName.equalsIgnoreCase("PRCNAME")) {
							prcName = elt;
						} else if (localName.equalsIgnoreCase(rowName)) {
							final ContentValues values = new ContentValues();
							values.put("id", this.id);
							values.put("prccode", prcCode);
							values.put("prcname", prcName);
							MyDB.insert(tabName, null, values);
							parseCount++;
							publishProgress(parseCount, step, -1);
							IsItem = false;
						}
						builder.setLength(0);
					}
				}
			}

			private boolean parsePriceName() {
				final PriceNameHandler parser = new PriceNameHandler();
				parseCount = 0;
				try {
					Xml.parse(getInputStream(), Xml.Encoding.UTF_8, parser);
					return true;
				} catch (Exception e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			// ---- Обработчик для Списка цен ---------------------
			private class PrcSetHandler extends DefaultHandler {
				/**
				 * Reads PRICESET elements with a code and a price into priceset after clearing it;
				 * an unparsable price becomes 0.0.
				 */
				private StringBuilder builder;
				private int id;
				private String uCod;
				private double cen;
				private boolean IsItem = false;
				private final String tabName;
				private final String rowName;

				public PrcSetHandler() {
					tabName = "priceset";
					rowName = "PRICESET";
				}

				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
					builder = new StringBuilder();
					// Очищаем таблицу
					MyDB.delete(tabName, null, null);
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if (localName.equalsIgnoreCase(rowName)) {
						id = 1;
						uCod = "";
						cen = 0;
						IsItem = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					builder.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (IsItem) {
						final String elt = builder.toString().trim();
						// Сначала ищем теги которые не надо вставлять в таблицу
						if (localName.equalsIgnoreCase("UCOD")) {
							uCod = elt;
						} else if (localName.equalsIgnoreCase("CEN")) {
							cen = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase(rowName)) {
							final ContentValues values = new ContentValues();
							values.put("id", this.id);
							values.put("ucod", uCod);
							values.put("cen", cen);
							MyDB.insert(tabName, null, values);
							parseCount++;
							publishProgress(parseCount, step, -1);
							IsItem = false;
						}
						builder.setLength(0);
					}
				}
			}

			private boolean parsePrcSet() {
				final PrcSetHandler parser = new PrcSetHandler();
				parseCount = 0;
				try {
					Xml.parse(getInputStream(), Xml.Encoding.UTF_8, parser);
					return true;
				} catch (Exception e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			// ---- Обработчик для Лимитов ---------------------------------
			private class FactLimitHandler extends DefaultHandler {
				/**
				 * Reads FACTLIMIT elements with client code, factory, limit sum and note into
				 * factlimit after clearing it.
				 */
				private StringBuilder builder;
				private int id;
				private String klCode;
				private String factory;
				private double limitSum;
				private String prim;
				private boolean IsItem = false;
				private final String tabName;
				private final String rowName;

				public FactLimitHandler() {
					tabName = "factlimit";
					rowName = "FACTLIMIT";
				}

				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
					builder = new StringBuilder();
					// Очищаем таблицу
					MyDB.delete(tabName, null, null);
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if (localName.equalsIgnoreCase(rowName)) {
						id = 1;
						klCode = "";
						factory = "";
						limitSum = 0;
						prim = "";
						IsItem = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					builder.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (IsItem) {
						final String elt = builder.toString().trim();
						// Сначала ищем теги которые не надо вставлять в таблицу
						if (localName.equalsIgnoreCase("KLCODE")) {
							klCode = elt;
						} else if (localName.equalsIgnoreCase("FACTORY")) {
							factory = elt;
						} else if (localName.equalsIgnoreCase("LIMITSUM")) {
							limitSum = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("PRIM")) {
							prim = elt;
						} else if (localName.equalsIgnoreCase(rowName)) {
							final ContentValues values = new ContentValues();
							values.put("id", this.id);
							values.put("klcode", klCode);
							values.put("factory", factory);
							values.put("limitsum", limitSum);
							values.put("prim", prim);
							MyDB.insert(tabName, null, values);
							parseCount++;
							publishProgress(parseCount, step, -1);
							IsItem = false;
						}
						builder.setLength(0);
					}
				}
			}

			private boolean parseFactLimit() {
				final FactLimitHandler parser = new FactLimitHandler();
				parseCount = 0;
				try {
					Xml.parse(getInputStream(), Xml.Encoding.UTF_8, parser);
					return true;
				} catch (Exception e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			// ---- Обработчик для таблицы factstop ------------------------
			private class FactStopHandler extends DefaultHandler {
				/**
				 * Reads FACTSTOP elements with client code and factory into factstop after
				 * clearing it.
				 */
				private StringBuilder builder;
				private int id;
				private String klCode;
				private String factory;
				private boolean IsItem = false;
				private final String tabName;
				private final String rowName;

				public FactStopHandler() {
					tabName = "factstop";
					rowName = "FACTSTOP";
				}

				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
					builder = new StringBuilder();
					// Очищаем таблицу
					MyDB.delete(tabName, null, null);
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if (localName.equalsIgnoreCase(rowName)) {
						id = 1;
						klCode = "";
						factory = "";
						IsItem = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					builder.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (IsItem) {
						final String elt = builder.toString().trim();
						// Сначала ищем теги которые не надо вставлять в таблицу
						if (localName.equalsIgnoreCase("KLCODE")) {
							klCode = elt;
						} else if (localName.equalsIgnoreCase("FACTORY")) {
							factory = elt;
						} else if (localName.equalsIgnoreCase(rowName)) {
							final ContentValues values = new ContentValues();
							values.put("id", this.id);
							values.put("klcode", klCode);
							values.put("factory", factory);
							MyDB.insert(tabName, null, values);
							parseCount++;
							publishProgress(parseCount, step, -1);
							IsItem = false;
						}
						builder.setLength(0);
					}
				}
			}

			private boolean parseFactStop() {
				final FactStopHandler parser = new FactStopHandler();
				parseCount = 0;
				try {
					Xml.parse(getInputStream(), Xml.Encoding.UTF_8, parser);
					return true;
				} catch (Exception e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			// ---- Обработчик для Настроечной таблицы ---------
			private class ConfigHandler extends DefaultHandler {
				/**
				 * Reads OPTIONSTAB elements as PNAME/PVAL pairs into the options table after
				 * clearing it, both kept as strings.
				 */
				private StringBuilder builder;
				private int id;
				private String pName;
				private String pVal;
				private boolean IsItem = false;
				private final String tabName;
				private final String rowName;

				public ConfigHandler() {
					tabName = "options";
					rowName = "OPTIONSTAB";
				}

				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
					builder = new StringBuilder();
					// Очищаем таблицу
					MyDB.delete(tabName, null, null);
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if (localName.equalsIgnoreCase(rowName)) {
						id = 1;
						pName = "";
						pVal = "";
						IsItem = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					builder.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (IsItem) {
						final String elt = builder.toString().trim();
						// Сначала ищем теги которые не надо вставлять в таблицу
						if (localName.equalsIgnoreCase("PNAME")) {
							pName = elt;
						} else if (localName.equalsIgnoreCase("PVAL")) {
							pVal = elt;
						} else if (localName.equalsIgnoreCase(rowName)) {
							final ContentValues values = new ContentValues();
							values.put("id", this.id);
							values.put("pname", pName);
							values.put("pval", pVal);
							MyDB.insert(tabName, null, values);
							parseCount++;
							publishProgress(parseCount, step, -1);
							IsItem = false;
						}
						builder.setLength(0);
					}
				}
			}

			private boolean parseConfig() {
				final ConfigHandler parser = new ConfigHandler();
				parseCount = 0;
				try {
					Xml.parse(getInputStream(), Xml.Encoding.UTF_8, parser);
					return true;
				} catch (Exception e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			// ---- Обработчик для истории продаж 1 ------------------------
			private class History1Handler extends DefaultHandler {
				/**
				 * Same element layout and numbering as DolgHandler (DOLG rows, ids from 2 upward),
				 * but written into history1.
				 */
				private StringBuilder builder;
				private int rowCount;
				private String codeKl;
				private String docDate;
				private String docNom;
				private double docSum;
				private double dolgSum;
				private double moneySum;
				private String codeOrg;
				private String prim01;
				private String prim02;
				private String nameKl;
				private String trustFlag;
				private boolean IsItem = false;
				private final String tabName;
				private final String rowName;

				public History1Handler() {
					tabName = "history1";
					rowName = "DOLG";
				}

				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
					builder = new StringBuilder();
					// Очищаем таблицу
					MyDB.delete(tabName, null, null);
					rowCount = 1;
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if (localName.equalsIgnoreCase(rowName)) {
						codeKl = "";
						docDate = "";
						docNom = "";
						docSum = 0;
						dolgSum = 0;
						moneySum = 0;
						codeOrg = "";
						prim01 = "";
						prim02 = "";
						nameKl = "";
						trustFlag = "FALSE";
						IsItem = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					builder.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (IsItem) {
						final String elt = builder.toString().trim();
						// Сначала ищем теги которые не надо вставлять в таблицу
						if (localName.equalsIgnoreCase("CODEKL")) {
							codeKl = elt;
						} else if (localName.equalsIgnoreCase("DOCDATE")) {
							docDate = elt;
						} else if (localName.equalsIgnoreCase("DOCNOM")) {
							docNom = elt;
						} else if (localName.equalsIgnoreCase("DOCSUM")) {
							docSum = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("DOLGSUM")) {
							dolgSum = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("MONEYSUM")) {
							moneySum = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("CODEORG")) {
							codeOrg = elt;
						} else if (localName.equalsIgnoreCase("PRIM01")) {
							prim01 = elt;
						} else if (localName.equalsIgnoreCase("PRIM02")) {
							prim02 = elt;
						} else if (localName.equalsIgnoreCase("NAMEKL")) {
							nameKl = elt;
						} else if (localName.equalsIgnoreCase("TRUSTFLAG")) {
							trustFlag = elt.toUpperCase(Locale.getDefault());
						} else if (localName.equalsIgnoreCase(rowName)) {
							final ContentValues values = new ContentValues();
							rowCount += 1;
							values.put("id", rowCount);
							values.put("codekl", codeKl);
							values.put("docdate", docDate);
							values.put("docnom", docNom);
							values.put("docsum", docSum);
							values.put("dolgsum", dolgSum);
							values.put("moneysum", moneySum);
							values.put("codeorg", codeOrg);
							values.put("prim01", prim01);
							values.put("prim02", prim02);
							values.put("namekl", nameKl);
							values.put("trustflag", trustFlag);
							MyDB.insert(tabName, null, values);
							parseCount++;
							publishProgress(parseCount, step, -1);
							IsItem = false;
						}
						builder.setLength(0);
					}
				}
			}

			private boolean parseHistory1() {
				final History1Handler parser = new History1Handler();
				parseCount = 0;
				try {
					Xml.parse(getInputStream(), Xml.Encoding.UTF_8, parser);
					return true;
				} catch (Exception e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			// ---- Обработчик для истории продаж 2 ------------------------
			private class History2Handler extends DefaultHandler {
				/**
				 * Reads BAZA elements into history2 after clearing it, with every row's pricename
				 * fixed to "history2"; MIP is kept as text here, and there are no intermediate
				 * commits.
				 */
				private StringBuilder builder;
				private int id;
				private int zNom;
				private String sName;
				private String longName;
				private double ostKol;
				private double cen;
				private double kol;
				private String code;
				private double sale;
				private String mip;
				private String grup;
				private double procNDS;
				private double lastKol;
				private String factory;
				private String country;
				private String decl;
				private double sProc;
				private String onSet;
				private double onSetCount;
				private double box;
				private double gravity;
				private String codeKl;
				private String docNom;
				private boolean IsItem = false;
				private final String tabName;
				private final String rowName;
				private final String priceName;

				public History2Handler() {
					tabName = "history2";
					rowName = "BAZA";
					priceName = "history2";
				}

				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
					builder = new StringBuilder();
					// Очищаем таблицу
					MyDB.delete(tabName, null, null);
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if (localName.equalsIgnoreCase(rowName)) {
						id = 1;
						zNom = 0;
						sName = "";
						longName = "";
						ostKol = 0;
						cen = 0;
						kol = 0;
						code = "";
						sale = 0;
						mip = "";
						grup = "";
						procNDS = 0;
						lastKol = 0;
						factory = "";
						country = "";
						decl = "";
						sProc = 0;
						onSet = "";
						onSetCount = 0;
						gravity = 0;
						box = 1.0;
						codeKl = "";
						docNom = "";
						IsItem = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					builder.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (IsItem) {
						final String elt = builder.toString().trim();
						// Сначала ищем теги которые не надо вставлять в таблицу
						if (localName.equalsIgnoreCase("NAME")) {
							sName = elt;
						} else if (localName.equalsIgnoreCase("LONGNAME")) {
							longName = elt;
						} else if (localName.equalsIgnoreCase("OSTKOL")) {
							ostKol = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("CEN")) {
							cen = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("KOL")) {
							kol = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("CODE")) {
							code = elt;
						} else if (localName.equalsIgnoreCase("SALE")) {
							sale = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("MIP")) {
							mip = elt;
						} else if (localName.equalsIgnoreCase("GRUP")) {
							grup = elt;
						} else if (localName.equalsIgnoreCase("PROCNDS")) {
							procNDS = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("LASTKOL")) {
							lastKol = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("FACTORY")) {
							factory = elt;
						} else if (localName.equalsIgnoreCase("COUNTRY")) {
							country = elt;
						} else if (localName.equalsIgnoreCase("DECL")) {
							decl = elt;
						} else if (localName.equalsIgnoreCase("SPROC")) {
							sProc = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("ONSET")) {
							onSet = elt;
						} else if (localName.equalsIgnoreCase("ONSETCOUNT")) {
							onSetCount = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("BOX")) {
							box = ComMod.strToDouble(elt, 1.0);
						} else if (localName.equalsIgnoreCase("GRAVITY")) {
							gravity = ComMod.strToDouble(elt, 0.0);
						} else if (localName.equalsIgnoreCase("ZCEN")) {
							docNom = elt;
						} else if (localName.equalsIgnoreCase("NEWCEN")) {
							codeKl = elt;
						} else if (localName.equalsIgnoreCase(rowName)) {
							final ContentValues values = new ContentValues();
							values.put("id", this.id);
							values.put("pricename", priceName);
							values.put("znom", zNom);
							values.put("name", sName);
							values.put("longname", longName);
							values.put("ostkol", ostKol);
							values.put("cen", cen);
							values.put("kol", kol);
							values.put("code", code);
							values.put("sale", sale);
							values.put("mip", mip);
							values.put("grup", grup);
							values.put("procnds", procNDS);
							values.put("lastkol", lastKol);
							values.put("factory", factory);
							values.put("country", country);
							values.put("decl", decl);
							values.put("sproc", sProc);
							values.put("onset", onSet);
							values.put("onsetcount", onSetCount);
							values.put("box", box);
							values.put("gravity", gravity);
							values.put("codekl", codeKl);
							values.put("docnom", docNom);
							MyDB.insert(tabName, null, values);
							parseCount++;
							publishProgress(parseCount, step, -1);
							IsItem = false;
						}
						builder.setLength(0);
					}
				}
			}

			private boolean parseHistory2() {
				final History2Handler parser = new History2Handler();
				parseCount = 0;
				try {
					Xml.parse(getInputStream(), Xml.Encoding.UTF_8, parser);
					return true;
				} catch (Exception e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

			// ---- Обработчик для Акций ------------------------------------
			private class EventListHandler extends DefaultHandler {
				/**
				 * Reads EVENT elements into eventlist after clearing it; code defaults to "0" and
				 * the name to "(нет)" when missing.
				 */
				private StringBuilder builder;
				private int id;
				private String code;
				private String nameEvent;
				private final String tabName;
				private final String rowName;
				private boolean IsItem = false;

				public EventListHandler() {
					tabName = "eventlist";
					rowName = "EVENT";
				}

				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
					builder = new StringBuilder();
					// Очищаем таблицу
					MyDB.delete(tabName, null, null);
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if (localName.equalsIgnoreCase(rowName)) {
						id = 1;
						code = "0";
						nameEvent = "(нет)";
						IsItem = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					builder.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (IsItem) {
						final String elt = builder.toString().trim();
						// Сначала ищем теги которые не надо вставлять в таблицу
						if (localName.equalsIgnoreCase("CODE")) {
							code = elt;
						} else if (localName.equalsIgnoreCase("NAME")) {
							nameEvent = elt;
						} else if (localName.equalsIgnoreCase(rowName)) {
							final ContentValues values = new ContentValues();
							values.put("id", id);
							values.put("code", code);
							values.put("name", nameEvent);
							MyDB.insert(tabName, null, values);
							parseCount++;
							publishProgress(parseCount, step, -1);
							IsItem = false;
						}
						builder.setLength(0);
					}
				}
			}

			private boolean parseEventList() {
				final EventListHandler parser = new EventListHandler();
				parseCount = 0;
				try {
					Xml.parse(getInputStream(), Xml.Encoding.UTF_8, parser);
					return true;
				} catch (Exception e) {
					info = info + e.toString() + "\n";
					throw new RuntimeException(e);
				}
			}

		}

	}

	// Загрузка ABC-данных из файла
	private Boolean getAbcOfServer(Boolean flagLoadStatSale) {
		// abc_tab is cleared outside any transaction, even when the statistics flag is off, so an
		// unticked box leaves the table empty.
		if (MyDB.isOpen()) {
			MyDB.delete("abc_tab", null, null);
			if (flagLoadStatSale) {
				MyDB.beginTransaction();
				Log.i("abc", "Start abc");
				try {
					final XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
					xmlFactoryObject.setNamespaceAware(false);
					final XmlPullParser xmlParser = xmlFactoryObject.newPullParser();
					final File inFile = new File(ComMod.getDirIn() + "/abc.zz");
					xmlParser.setInput(new FileInputStream(inFile), "UTF-8");
					while (xmlParser.getEventType() != XmlPullParser.END_DOCUMENT) {
						if (xmlParser.getEventType() == XmlPullParser.START_TAG) {
							// Reads each Rec start tag's first four attributes by position
							// (number, client code, average quantity, ABC code), so the attribute
							// order in the file matters.
							if (xmlParser.getName().equals("Rec")) {
								final String nn = xmlParser.getAttributeValue(0);
								final String codekl = xmlParser.getAttributeValue(1);
								// A non-numeric third attribute throws here; the generic catch
								// ends the loop, and rows already inserted are still committed
								// below.
								final Double avgKol = Double.parseDouble(xmlParser.getAttributeValue(2));
								final String code_abc = xmlParser.getAttributeValue(3);
								final ContentValues values = new ContentValues();
								values.put("nn", nn);
								values.put("codekl", codekl);
								values.put("avg_kol", avgKol);
								values.put("code_abc", code_abc);
								MyDB.insert("abc_tab", null, values);
							}
						}
						// getEventType reports the current event and next advances, so the loop
						// ends at END_DOCUMENT or on the first exception.
						xmlParser.next();
					}
				} catch (XmlPullParserException e) {
					Log.i("abc", "E1 = " + e.getMessage());
				} catch (FileNotFoundException e) {
					Log.i("abc", "E2 = " + e.getMessage());
				} catch (IOException e) {
					Log.i("abc", "E3 = " + e.getMessage());
				} catch (Exception e) {
					Log.i("abc", "E4 = " + e.getMessage());
				}
				// The commit runs after the catches, so a parse error keeps every row inserted
				// before it instead of rolling them back.
				MyDB.setTransactionSuccessful();
				MyDB.endTransaction();
				Log.i("abc", "End abc");
			}
		}
		return true;
	}

	/**
	 * Clears act_tov, then inserts the model attribute of each Rec element in one transaction;
	 * errors are logged, rows read so far are committed, and the method always returns true.
	 */
	private Boolean getActTovOfServer() {
		if (MyDB.isOpen()) {
			MyDB.delete("act_tov", null, null);
			MyDB.beginTransaction();
			Log.i("sku", "Start act_tov");
			Integer i=0;
			try {
				final XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
				xmlFactoryObject.setNamespaceAware(false);
				final XmlPullParser xmlParser = xmlFactoryObject.newPullParser();
				final File inFile = new File(ComMod.getDirIn() + "/act_tov.zz");
				xmlParser.setInput(new FileInputStream(inFile), "UTF-8");
				while (xmlParser.getEventType() != XmlPullParser.END_DOCUMENT) {
					if (xmlParser.getEventType() == XmlPullParser.START_TAG) {
						if (xmlParser.getName().equals("Rec")) {
							// Looked up by name, so attribute order does not matter; a Rec without
							// model gives a null value.
							final String nn = xmlParser.getAttributeValue(null,"model");
							final ContentValues values = new ContentValues();
							values.put("nn", nn);
							MyDB.insert("act_tov", null, values);
							i++;
						}
					}
					xmlParser.next();
				}
			} catch (XmlPullParserException e) {
				Log.i("act_tov", "E1 = " + e.getMessage());
			} catch (FileNotFoundException e) {
				Log.i("act_tov", "E2 = " + e.getMessage());
			} catch (IOException e) {
				Log.i("act_tov", "E3 = " + e.getMessage());
			} catch (Exception e) {
				Log.i("act_tov", "E4 = " + e.getMessage());
			}
			MyDB.setTransactionSuccessful();
			MyDB.endTransaction();
			Log.i("abc", "End act_tov");
		}
		return true;
	}

	/**
	 * Clears sku_info and inserts one row per Rec element, with attributes looked up by name;
	 * errors are logged, rows read so far are committed, and the method always returns true.
	 */
	private Boolean getSkuInfoOfServer() {
		if (MyDB.isOpen()) {
			MyDB.delete("sku_info", null, null);
			MyDB.beginTransaction();
			Log.i("sku", "Start sku");
			Integer i=0;
			try {
				final XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
				xmlFactoryObject.setNamespaceAware(false);
				final XmlPullParser xmlParser = xmlFactoryObject.newPullParser();
				final File inFile = new File(ComMod.getDirIn() + "/sku_info.zz");
				xmlParser.setInput(new FileInputStream(inFile), "UTF-8");
				while (xmlParser.getEventType() != XmlPullParser.END_DOCUMENT) {
					if (xmlParser.getEventType() == XmlPullParser.START_TAG) {
						if (xmlParser.getName().equals("Rec")) {
							final String nn = xmlParser.getAttributeValue(null, "nn");
							final String codekl = xmlParser.getAttributeValue(null, "kod");
							// A Rec without a kol attribute makes parseDouble throw, which the
							// generic catch logs before committing the earlier rows.
							final Double kol = Double.parseDouble(xmlParser.getAttributeValue(null, "kol"));
							final String grup = xmlParser.getAttributeValue(null, "gname");
							final String docdate = xmlParser.getAttributeValue(null, "dat");
							final ContentValues values = new ContentValues();
							values.put("nn", nn);
							values.put("codekl", codekl);
							values.put("kol", kol);
							values.put("grup", grup);
							values.put("docdate", docdate);
							MyDB.insert("sku_info", null, values);
							i++;
							// Every 10000 rows the transaction is committed and reopened; with
							// 25000 rows, commits happen at 10000 and 20000 and the final block
							// commits the rest.
							if (i % 10000 == 0) {
								MyDB.setTransactionSuccessful();
								MyDB.endTransaction();
								Log.i("sku", i.toString());
								MyDB.beginTransaction();
							}
						}
					}
					xmlParser.next();
				}
			} catch (XmlPullParserException e) {
				Log.i("sku", "E1 = " + e.getMessage());
			} catch (FileNotFoundException e) {
				Log.i("sku", "E2 = " + e.getMessage());
			} catch (IOException e) {
				Log.i("sku", "E3 = " + e.getMessage());
			} catch (Exception e) {
				Log.i("sku", "E4 = " + e.getMessage());
			}
			MyDB.setTransactionSuccessful();
			MyDB.endTransaction();
			Log.i("abc", "End sku");
		}
		return true;
	}

	// ---- Чтение информации о пакете данных ---------------------------------
	public void parseInfo() {
		// Вычитываем файл
		final File fName = new File(ComMod.getDirIn() + "/info.txt");
		// Does nothing when info.txt is absent. Each line containing the marker phrase stores the
		// text from that phrase's last occurrence to the end of the line, so a later matching line
		// overwrites an earlier one.
		if (fName.exists()) {
			try {
				// Scanner reads the file with the platform's default charset.
				final Scanner scanner = new Scanner(fName);
				String paketInfo;
				while (scanner.hasNext()) {
					final String line = scanner.nextLine();
					// Формат строки: Пакет данных от <дата> <время>
					final int pos = line.lastIndexOf("Пакет данных от");
					if (pos >= 0) {
						// Example: for the line "x Пакет данных от A B" the stored value is "Пакет
						// данных от A B", saved in comMod and in the options preferences.
						paketInfo = line.substring(pos);
						comMod.setPaketInfo(paketInfo);
						ComMod.setOptionsEditor.putString("paketinfo", comMod.getPaketInfo());
						ComMod.setOptionsEditor.commit();
					}
				}
				scanner.close();
			} catch (FileNotFoundException e) {
			}
		}
	}

}
