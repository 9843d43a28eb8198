/*
 * Main menu activity of the app. On creation it picks a database and preference files for the
 * stored slot, loads saved order and invoice state into a ComMod instance and static ComMod
 * fields, chooses a layout from the organisation id, asks for permissions and starts location
 * updates plus FalconService. On each resume it refreshes status views, and for organisation 1 it
 * runs three background tasks: fetch server info, send the messaging token, and upload stored GPS
 * rows in batches. butOnClick sends menu buttons to other activities, with some gated by
 * testStartDay. Order matters in onCreate: selectDB must run before DBHelper is built, and the
 * options editor must exist before testServerName.
 */
package ru.dorvevio.mobilsa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Keeps its own ComMod for per-session values, while preference handles, flagVAN, flagBlack,
 * dirImg and the location listener live in static fields of ComMod and MyLL.
 */
public final class MobilSA extends Activity {

	/**
	 * Set in onResume only when the current layout has a textInfoServ view; GetInfoTask writes to
	 * it only when it is non-null.
	 */
	private TextView textInfoServ;
	private final ComMod comMod = new ComMod();
	/**
	 * Raw server reply shown as HTML. getInfoOfServer writes it on a worker thread and
	 * onPostExecute reads it on the UI thread.
	 */
	private String stInfoServ = "";
	private String stInfoGPS = "";
	/**
	 * Every requestPermissions call in this activity passes this same request code.
	 */
	private static Integer MY_PERMISSIONS_REQUEST_10=10;
	/**
	 * Filled in onCreate from the package info and sent as the vername parameter by
	 * getInfoOfServer; it is empty if the lookup failed.
	 */
	private String verName ="";
	/**
	 * Opened in onCreate after selectDB has set DBHelper.DB_NAME. loadFlags, videoStatusInfo and
	 * the GPS batch upload all use it, and the upload also deletes rows through it.
	 */
	private DBHelper	MyDBHelper;
	private SQLiteDatabase MyDB;

/**
 * Holds the last token from FirebaseMessaging; written only by sendRegistrationToServer on a
 * worker thread.
 */
private String refreshedToken="";

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The "db" file stores only the selected slot index. The default of 1 selects "mobils" in
	// selectDB.
	ComMod.setOptionsDB = getSharedPreferences("db", MODE_PRIVATE);
	ComMod.setOptionsDBEditor = ComMod.setOptionsDB.edit();
	Integer indDB = ComMod.setOptionsDB.getInt("indDB",1);
	comMod.setIndDB(indDB);
	
	// Sets the static DB_NAME that DBHelper uses, so it has to run before the helper is created on
	// the next line.
	selectDB();

	MyDBHelper = new DBHelper(this,comMod.getVerDB());
	MyDB = MyDBHelper.getReadableDatabase();
	
	// May set flagVAN from the options table. Further down, an orgid of 6 also forces flagVAN to
	// true.
	loadFlags();

	// The options file is kept per slot: its name is "options" plus getStrIndFile. initOptions
	// opens it again later, but it is needed here already for testServerName and the theme flag.
	ComMod.setOptions = getSharedPreferences("options"+comMod.getStrIndFile(), MODE_PRIVATE);
	ComMod.setOptionsEditor = ComMod.setOptions.edit();

	// Rewrites the stored server host before onResume reads "server". It depends on
	// setOptionsEditor, which is created just above.
	testServerName();

	// setTheme only has an effect when it runs before setContentView, which is why the theme is
	// applied here.
	ComMod.flagBlack= ComMod.setOptions.getBoolean("black",false);
	if (ComMod.flagBlack){
		setTheme(android.R.style.Theme); 
	}

	// A missing orgid gives -1, which matches none of the organisation checks, so that case ends
	// up with the plain main layout.
	comMod.setOrgID(ComMod.setOptions.getInt("orgid",-1 ));

	if (comMod.getOrgID()==6) ComMod.flagVAN=true;

	// The zakaz2015 check comes first, then org2 with VAN and non-VAN variants, then the default
	// pair. For example, orgid 6 with both checks false uses main_van, because flagVAN was set
	// just above.
	if (comMod.isZakaz2015()){
		setContentView(R.layout.main2015);
	} else if (comMod.isOrg2()){
		if (ComMod.flagVAN) {
			setContentView(R.layout.main_van_as);
			} else {
			setContentView(R.layout.main_as);
			}
	}else {
		if (ComMod.flagVAN) {
			setContentView(R.layout.main_van);
			} else {
			setContentView(R.layout.main);
			}
		}

	Button butListZ = findViewById(R.id.butListZ);
	if (comMod.isOrg1()) butListZ.setVisibility(View.VISIBLE);
	
	// Not every layout has the spinner, hence the null check. Spinner positions start at 0 and
	// slots start at 1, so slot 2 selects position 1.
	spinDB=findViewById(R.id.spinDB);
	if (spinDB != null) {
		spinDB.setSelection(indDB-1);
		spinDB.setOnItemSelectedListener(itemSelectedListener);
	}

	// Loads the zakaz, naklad and options files of the current slot into comMod; the spinner
	// listener calls it again when the slot changes.
	initOptions();

	// From API 29, background location is a separate permission. A dialog explains the need before
	// the system prompt, and the request is made only when the user presses the positive button.
	if (android.os.Build.VERSION.SDK_INT >= 29) {
		if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED)||
			(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)!= PackageManager.PERMISSION_GRANTED)){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Доступ к местоположению");
					builder.setMessage(getString(R.string.stInfoPlusGPS));

					builder.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String[] perms = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
									android.Manifest.permission.ACCESS_COARSE_LOCATION,
									android.Manifest.permission.ACCESS_BACKGROUND_LOCATION};
							// с Android 11 фоновый доступ запрашивается отдельно, после доступа к местоположению
							if (android.os.Build.VERSION.SDK_INT >= 30) {
								// Example on API 30 or higher: if fine location is already
								// granted, only background is requested; otherwise fine and coarse
								// are requested, and background is left for a later pass through
								// this dialog.
								perms = (ContextCompat.checkSelfPermission(MobilSA.this, android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) ?
									new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION} :
									new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
							}
							ActivityCompat.requestPermissions(MobilSA.this, perms, MY_PERMISSIONS_REQUEST_10);
						}
					});
					builder.show();
				}
	} else {

	// Below API 29, only fine location is requested, again after the explanatory dialog.
	if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){

		Log.i("requestPermissions","2");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Доступ к местоположению");
		builder.setMessage(getString(R.string.stInfoPlusGPS));

		builder.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActivityCompat.requestPermissions(MobilSA.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},MY_PERMISSIONS_REQUEST_10);
        	}
    	});

		builder.show();
		}
	}

	// Storage and phone-state permissions are requested directly, without a dialog, whenever
	// either of them is missing.
	if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) ||
		(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED)) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},MY_PERMISSIONS_REQUEST_10);
		}

	comMod.setDevID(getSerial());
	// ANDROID_ID is stored next to the serial from getSerial; both are later sent to the server as
	// did and aid.
	comMod.setAndoidID(Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID));

	verName=getVersionName();

	// The manager goes into a static MyLL field because onResume and runEndDay read providers and
	// last locations through it.
	MyLL.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED)||
		(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED)){

		// The GPS provider is preferred and the network provider is used only when GPS is off.
		// Updates are requested with zero minimum time and distance, so every fix reaches
		// ComMod.myLL.
		Boolean GPSOn = MyLL.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (GPSOn) {
			MyLL.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, ComMod.myLL);
		}
		else
			{
			Boolean NetOn = MyLL.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (NetOn){
				MyLL.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, ComMod.myLL);
			}
		}

		// FalconService starts only when fine or coarse location is already granted; on a first
		// launch it therefore waits until a later onCreate.
		startService(new Intent(this, FalconService.class));
	}
	// Null unless the organisation is 2 or 8 and external storage is mounted; see getDirImg.
	ComMod.dirImg=getDirImg();
	}

	
private void selectDB(){
	// Slot 1 maps to "mobils" and slot 2 to "mobils-2"; any other index falls back to "mobils".
	switch (comMod.getIndDB()) {
	case 1:
		DBHelper.DB_NAME = "mobils";
		break;
	case 2:
		DBHelper.DB_NAME = "mobils-2";
		break;
	default:
		DBHelper.DB_NAME = "mobils";
	}
}

private void initOptions(){
	// Three preference files exist per slot, options, zakaz and naklad, each with getStrIndFile
	// appended, so switching slots swaps every saved value read below.
	ComMod.setOptions = getSharedPreferences("options"+comMod.getStrIndFile(), MODE_PRIVATE);
	ComMod.setOptionsEditor = ComMod.setOptions.edit();

	ComMod.setZakaz = getSharedPreferences("zakaz"+comMod.getStrIndFile(), MODE_PRIVATE);
	ComMod.setZakazEditor = ComMod.setZakaz.edit();
	
	Log.i("indDB-2","zakaz"+comMod.getStrIndFile());

	
	comMod.setKlCode(ComMod.setZakaz.getString("klcode",""));
	comMod.setKlName(ComMod.setZakaz.getString("klname",""));
	comMod.setKlPrcName(ComMod.setZakaz.getString("klprcname",""));
	comMod.setOldKlPrcName(ComMod.setZakaz.getString("oldklprcname",""));

	// Months default to 0 and days to 1, matching the zero-based month numbering of Calendar.
	comMod.setDayDD(ComMod.setZakaz.getInt("daydd", 1));
	comMod.setMonthDD(ComMod.setZakaz.getInt("monthdd", 0));
	comMod.setYearDD(ComMod.setZakaz.getInt("yeardd", 0));

	comMod.setPrim1(ComMod.setZakaz.getString("prim1",""));
	comMod.setPrim2(ComMod.setZakaz.getString("prim2",""));

	comMod.setFlagA(ComMod.setZakaz.getBoolean("flaga", false));
	comMod.setFlagSV(ComMod.setZakaz.getBoolean("flagsv", false));

	comMod.setFlagReturn(ComMod.setZakaz.getBoolean("flagreturn", false));
	comMod.setCodeReturn(ComMod.setZakaz.getInt("codereturn", 0));

	comMod.setOrgCode(ComMod.setZakaz.getString("orgcode",""));
	comMod.setOrgName(ComMod.setZakaz.getString("orgname",""));
	comMod.setMTCode(ComMod.setZakaz.getString("mtcode",""));
	comMod.setMTName(ComMod.setZakaz.getString("mtname",""));
	comMod.setEventCode(ComMod.setZakaz.getString("eventcode",""));
	comMod.setEventName(ComMod.setZakaz.getString("eventname",""));
	// prccode defaults to "-1" and oldprccode to "-10", so on a fresh slot the current and old
	// price codes never compare equal.
	comMod.setPrcCode(ComMod.setZakaz.getString("prccode","-1"));
	comMod.setOldPrcCode(ComMod.setZakaz.getString("oldprccode","-10"));
	// When no price name is stored, the default comes from getMainPrcName.
	comMod.setPrcName(ComMod.setZakaz.getString("prcname",comMod.getMainPrcName()));
	comMod.setPrcInfoName(ComMod.setZakaz.getString("prcinfoname",""));

	comMod.setDayPath(ComMod.setZakaz.getInt("daypath", 1));
	comMod.setMonthPath(ComMod.setZakaz.getInt("monthpath", 0));
	comMod.setYearPath(ComMod.setZakaz.getInt("yearpath", 0));
	
	comMod.setIndFCount(ComMod.setZakaz.getInt("indfcount", 0));
	comMod.setFGrup(ComMod.setZakaz.getString("grup",""));
	comMod.setDefSh(ComMod.setZakaz.getString("defsh","0"));

	ComMod.setNaklad = getSharedPreferences("naklad"+comMod.getStrIndFile(), MODE_PRIVATE);
	ComMod.setNakladEditor = ComMod.setNaklad.edit();

	// The naklad file repeats most of the zakaz keys under the same names, so the same key reads
	// independent values for the invoice screen.
	comMod.setNakladKlCode(ComMod.setNaklad.getString("klcode", ""));
	comMod.setNakladKlName(ComMod.setNaklad.getString("klname", ""));
	comMod.setNakladKlPrcName(ComMod.setNaklad.getString("klprcname", ""));
	comMod.setNakladOldKlPrcName(ComMod.setNaklad.getString("oldklprcname", ""));

	comMod.setNakladPrim1(ComMod.setNaklad.getString("prim1", ""));
	comMod.setNakladPrim2(ComMod.setNaklad.getString("prim2", ""));

	comMod.setNakladFlagSV(ComMod.setNaklad.getBoolean("flagsv", false));
	comMod.setNakladFlagPrh(ComMod.setNaklad.getBoolean("flagprh", false));

	comMod.setNakladOrgCode(ComMod.setNaklad.getString("orgcode", ""));
	comMod.setNakladOrgName(ComMod.setNaklad.getString("orgname", ""));
	comMod.setNakladMTCode(ComMod.setNaklad.getString("mtcode", ""));
	comMod.setNakladMTName(ComMod.setNaklad.getString("mtname", ""));
	comMod.setNakladEventCode(ComMod.setNaklad.getString("eventcode", ""));
	comMod.setNakladEventName(ComMod.setNaklad.getString("eventname", ""));
	comMod.setNakladPrcCode(ComMod.setNaklad.getString("prccode", "-1"));
	comMod.setNakladOldPrcCode(ComMod.setNaklad.getString("oldprccode", "-10"));
	comMod.setNakladPrcName(ComMod.setNaklad.getString("prcname", comMod.getMainPrcName()));
	comMod.setNakladPrcInfoName(ComMod.setNaklad.getString("prcinfoname", ""));

	comMod.setNakladIndFCount(ComMod.setNaklad.getInt("indfcount", 0));
	comMod.setNakladFGrup(ComMod.setNaklad.getString("grup", ""));
	
	comMod.setPaketInfo(ComMod.setOptions.getString("paketinfo",""));

	// A missing dir gives "demo". The GPS upload replaces a row name of "demo" with the current
	// dir.
	comMod.setDir(ComMod.setOptions.getString("dir", "demo"));
	
}

private String getSerial(){
	// Stays "(not)" if any reflection step throws.
	String serial="(not)";
	try {
		// Reads the system property ro.serialno through the hidden android.os.SystemProperties
		// class, invoked by reflection.
		Class<?> c = Class.forName("android.os.SystemProperties");
		Method get = c.getMethod("get", String.class);
		serial = (String) get.invoke(c, "ro.serialno");
		} catch (Exception e) { }
		// An empty or null result is replaced by Build.MANUFACTURER, so a device that returns ""
		// reports its manufacturer name instead.
		return TextUtils.isEmpty(serial) ? Build.MANUFACTURER : serial;
	}

private Spinner spinDB;

/**
 * Stores the slot as position+1, using a synchronous commit, then reads it back and reapplies
 * selectDB and initOptions so that comMod and DB_NAME follow the new slot.
 */
private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
@Override
public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	ComMod.setOptionsDBEditor.putInt("indDB", position+1);
	ComMod.setOptionsDBEditor.commit();
	comMod.setIndDB(ComMod.setOptionsDB.getInt("indDB",1));
	selectDB();
	initOptions();
	}

@Override
public void onNothingSelected(AdapterView<?> parent) {}
};

@Override
protected void onResume() {
	// Everything below runs again on each return to the menu, so server info, token, GPS upload
	// and status lists are refreshed each time.
	super.onResume();
	
	if (comMod.getOrgID()==1) {

		// Server credentials are reloaded on resume so that changes made in Options take effect
		// without a restart.
		comMod.setServer(ComMod.setOptions.getString("server", "" ));
		comMod.setServer2(ComMod.setOptions.getString("server2", "" ));
		comMod.setUser(ComMod.setOptions.getString("user", "" ));
		comMod.setPassword(ComMod.setOptions.getString("password","" ));
		comMod.setDir(ComMod.setOptions.getString("dir","demo" ));
	
		stInfoServ="";
		if (findViewById(R.id.textInfoServ) != null) {
			textInfoServ = findViewById(R.id.textInfoServ);
			textInfoServ.setText(Html.fromHtml(stInfoServ));
			// GetInfoTask runs only when the layout has the server info view, because its result
			// is shown only there.
			try {
				new GetInfoTask().execute();
				}catch (Exception e) {
					stInfoServ="";
					textInfoServ.setText(Html.fromHtml(stInfoServ));
				}
			}
		try {
			new SendTokenTask().execute();

			} catch (Exception e) { }
		
		if (comMod.getOrgID()==1) {
			try {
				new SendGPSTask().execute();

				} catch (Exception e) { }
			}
		// Rebuilds the per-date document statistics list from vdocstat.
		videoStatusInfo();
		}else{
			// For organisations other than 1, the server report and return info buttons are hidden
			// whenever the layout has them.
			if (findViewById(R.id.butServerRep) != null) findViewById(R.id.butServerRep).setVisibility(View.GONE);
			if (findViewById(R.id.butRetInfo) != null) findViewById(R.id.butRetInfo).setVisibility(View.GONE);
			}

	
	if (comMod.isOrg2()) {
		Button butZakaz = findViewById(R.id.butZakaz);
		Button butAbout = findViewById(R.id.butAbout);

		// workdate is compared with today in yyyyMMdd form; any mismatch, including an empty
		// value, opens DayReport.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		Calendar cTodey = Calendar.getInstance();
		String stDateCarent = dateFormat.format(cTodey.getTime());
		if (!ComMod.setOptions.getString("workdate", "").equalsIgnoreCase(stDateCarent)) {
			startActivity(new Intent().setClass(this, DayReport.class));
			}

		// The order button turns red until the work day has started; otherwise it copies the text
		// colours of the About button.
		if (!testStartDay()) {
			butZakaz.setTextColor(getResources().getColor(R.color.red));
			} else{
			butZakaz.setTextColor(butAbout.getTextColors());
			}
		}

	// The status line prefers GPS; it falls back to the network provider only when GPS is
	// disabled, and it reports when neither has a last known location.
	if ((comMod.getOrgID()==1)||(comMod.getOrgID()==2)) {
// Состояние службы позиционирования
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED){
			Boolean GPSOn = MyLL.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (GPSOn) {
				Location location = MyLL.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location != null) {
					stInfoGPS="GPS по спутникам включен.\n"+MyLL.getInfo(location);
					} else { stInfoGPS="GPS по спутникам не может определить координаты."; }
				} else {
				Boolean NetOn = MyLL.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				if (NetOn) {
					Location location = MyLL.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (location != null) {
						stInfoGPS="GPS по сотовой сети включен.\n"+MyLL.getInfo(location);
						} else stInfoGPS="GPS по сотовой сети не может определить координаты.";
					} else stInfoGPS="GPS выключен.";
				}
		} else {
			stInfoGPS="GPS запрещен в настройках.";
			}

		TextView textInfoGPS = findViewById(R.id.textInfoGPS);
		// The text is prefixed with MyLL.getStatus() in parentheses.
		textInfoGPS.setText("("+MyLL.getStatus()+") "+stInfoGPS);
		Log.i("send",stInfoGPS);
		}


	if ((!comMod.isOrg2())&&(!comMod.isOrg1())){
		findViewById(R.id.butPath).setVisibility(View.GONE);
		}

	if (spinDB != null) {
		// The slot spinner is hidden on every resume, and onResume always follows onCreate.
		spinDB.setVisibility(View.GONE);
		}
	}

private Boolean getInfoOfServer(){
	// Builds a GET request with the user, password, dir and device identifiers placed in the query
	// string of the configured server.
	String site = "http://"+comMod.getServer(false)+"/index.php?un="+comMod.getUser()+
		"&pas="+comMod.getPassword()+
		"&dir="+comMod.getDir()+
		"&action=getinfo&did="+comMod.getDevID()+
		"&imei="+comMod.getDevIMEI()+
		"&aid="+comMod.getAndroidID()+
		"&vername="+verName;

	try {
		URL url = new URL(site);
		URLConnection conn = url.openConnection();
		conn.setRequestProperty("Connection", "close");
		InputStream is = conn.getInputStream();
		StringBuffer sb=new StringBuffer();
		int i;
		// The body is read in 1024-byte chunks, and each chunk is decoded as UTF-8 and appended
		// until read returns -1.
		byte[] buffer =new byte[1024];
		Log.i("send","loadFile *** ");

		while ((i=is.read(buffer))!=-1){
			sb.append(new String(buffer, 0, i, "UTF-8"));
			}

		Log.i("send","loadFile "+sb.toString());

		stInfoServ=sb.toString();

		} catch (Exception e) {
			// Any failure clears stInfoServ and returns false, so the info view ends up empty.
			Log.i("send",e.toString());
			stInfoServ = "";
			return false;
			}

	return true;
	}

public void butOnClick(View v) {
	switch (v.getId()) {
	// For organisations other than org2, testStartDay is always true, so this button then only
	// shows the "already started" toast.
	case R.id.butStart: // Старт рабочего дня
		if (testStartDay()) {
			Toast.makeText(this,"Рабочий день уже начался !",Toast.LENGTH_LONG).show();
		}else{
			//Загрузка данных из сервера
			Intent intent = (new Intent()).setClass(this, LoadOfServer.class);
			intent.putExtra("FlagAutoStart", true);
			startActivity(intent);
		}
		break;
	case R.id.butEnd: // Конец рабочего дня
		if (testStartDay()) {
			// runEndDayQ acts only for org2 and does nothing for other organisations.
			runEndDayQ();
		}else{
			Toast.makeText(this,"Рабочий день еще не начинался !",Toast.LENGTH_LONG).show();
		}
		break;
	case R.id.butZakaz: // Заказ
		if (testStartDay()) {
			if (comMod.isZakaz2015()) {
				Intent intent = (new Intent()).setClass(this, Zakaz2015.class);
				intent.putExtra("selMode", 0);
				startActivity(intent);
			}else{
				startActivity(new Intent().setClass(this, Zakaz.class));
				}
		}else{
			Toast.makeText(this,"Требуется начать рабочий день !",Toast.LENGTH_LONG).show();
		}
		break;
	case R.id.butNkl: // Накладная
		if (testStartDay()) {
			startActivity(new Intent().setClass(this, Naklad.class));
		}else{
			Toast.makeText(this,"Требуется начать рабочий день !",Toast.LENGTH_LONG).show();
		}
		break;
	case R.id.butLoadData: // Загрузка данных из сервера
		{
		Intent intent = (new Intent()).setClass(this, LoadOfServer.class);
		intent.putExtra("FlagAutoStart", false);
		startActivity(intent);
		break;
		}
	case R.id.butSendData: // Выгрузка данных на сервер
		startActivity(new Intent().setClass(this, SendToServer.class));
		break;
	case R.id.butReport: // Отчеты
		// flagVAN, set from the database or from orgid 6, picks between the two report screens.
		if (ComMod.flagVAN){
			startActivity(new Intent().setClass(this, SelReports.class));
		}else{
			startActivity(new Intent().setClass(this, Reports.class));
			}
		break;
	case R.id.butMoney: // Долги
		startActivity(new Intent().setClass(this, Dolg.class));
		break;
	case R.id.butPath: // Пути или отчеты сервера
		// For org1 this button opens server report 2 instead of the Path screen.
		if (comMod.isOrg1()) {
			Intent intent = (new Intent()).setClass(getApplicationContext(), ServerRep.class);
			intent.putExtra("repCode", 2);
			startActivity(intent);
		} else {
			startActivity(new Intent().setClass(this, Path.class));
			}
		break;
	case R.id.butRetInfo: //  Информация по возврату
		{
		Intent intent = (new Intent()).setClass(getApplicationContext(), ServerRep.class);
		intent.putExtra("repCode", 3);
		startActivity(intent);
		break;
		}
	case R.id.butListZ: // Незакрытые заказы
		startActivity(new Intent().setClass(this, ListOpenZ.class));
		break;
	case R.id.butOptions: // Настройки
		startActivity(new Intent().setClass(this, Options.class));
		break;
	case R.id.butServerRep: // Отчеты сервера
		{
		Intent intent = (new Intent()).setClass(getApplicationContext(), ServerRep.class);
		intent.putExtra("repCode", 1);
		startActivity(intent);
		break;
		}
	case R.id.butAbout: // О программе
		startActivity(new Intent().setClass(this, About.class));
		break;
	}
}

private void loadFlags() {
	// Returns quietly if the database is closed.
	if (!MyDB.isOpen()) return;
	// Looks up the options row whose pname is "FUseVAN" and reads only its first row.
	String strSel = "("+"pname"+" = ?)";
	String[] qParam= {"FUseVAN"};
	Cursor curTemp = MyDB.query("options", null, strSel, qParam, null, null, null);
	if (curTemp != null) {
		if (curTemp.getCount()>0) {
			curTemp.moveToPosition(0);
			try {
				// pval equal to "TRUE" in any letter case sets flagVAN; any other value clears it.
				// A missing pval column or a missing row leaves the flag as it was.
				ComMod.flagVAN = curTemp.getString(curTemp.getColumnIndexOrThrow("pval")).equalsIgnoreCase("TRUE");
			} catch (IllegalArgumentException e){
					
			}
		}			
		curTemp.close();
	}
}	

private boolean testStartDay() {
	// Only org2 tracks the work day. There the result is true only when workdateday equals today
	// in yyyyMMdd form; every other organisation always gets true.
	if (comMod.isOrg2()) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		Calendar cTodey = Calendar.getInstance(); 
		String stDateCarent = dateFormat.format(cTodey.getTime());
		if (ComMod.setOptions.getString("workdateday", "").equalsIgnoreCase(stDateCarent)) {
			return true;
			}
		}else{
		return true;
		}
	return false;
	}

private void runEndDayQ() {
	if (comMod.isOrg2()) {
		// Before 17:00 the dialog asks with different wording; either way, only the Yes button
		// ends the day.
		Integer hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Окончание рабочего дня");
		if (hour < 17) {
			builder.setMessage("Солнце еще высоко !\nЗакончить рабочий день ? ");
		} else {
			builder.setMessage("Закончить рабочий день ? ");
			}
		// The dialog cannot be cancelled with the back key, so the user has to choose Yes or No.
		builder.setCancelable(false);
		builder.setPositiveButton("Да",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				runEndDay();
				dialog.cancel();
				}
			});
		builder.setNegativeButton("Нет",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				}
			});
		builder.show();
	}
}

private void runEndDay() {
	// The day is marked ended first, so testStartDay returns false even if writing or uploading
	// end.zz fails below.
	ComMod.setOptionsEditor.putString("workdateday", "");
	ComMod.setOptionsEditor.commit();

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	Calendar cTodey = Calendar.getInstance(); 
	String stStatusDate = dateFormat.format(cTodey.getTime());
	try {

		Boolean GPSOn = MyLL.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Boolean NetOn = MyLL.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// MyLL.currentTime is a millisecond timestamp; the file gets both the raw value and a
		// formatted date-time.
		String	GPSTime = dateTimeFormat.format(new Date(MyLL.currentTime));
			
		// Writes key=value lines ending in CRLF into end.zz in the output directory, overwriting
		// any earlier file.
		FileWriter outFile = new FileWriter(ComMod.getDirOut()+"/end.zz");
		outFile.write("time="+stStatusDate+"\r\n");
		outFile.write("lat="+MyLL.currentLat+"\r\n");
		outFile.write("lon="+MyLL.currentLon+"\r\n");
		outFile.write("GPSTime1="+MyLL.currentTime+"\r\n");
		outFile.write("GPSTime2="+GPSTime+"\r\n");
		outFile.write("acuracy="+MyLL.currentAccuracy+"\r\n");
		outFile.write("GPS="+GPSOn.toString()+"\r\n");
		outFile.write("NETWORK="+NetOn.toString()+"\r\n");
		outFile.flush();
		outFile.close();

	} catch (IOException e) {e.printStackTrace(); }
	
	try {
	
	// The file is deleted only when the upload reports success; otherwise it stays on disk.
	if ( new MyUploadFile().uploadFile(ComMod.getDirOut()+"/end.zz") ) {
		File f = new File(ComMod.getDirOut()+"/end.zz");
		f.delete();
		}
	} catch(Exception e){}


}


private void videoStatusInfo(){
	try {
		ListView listView = findViewById(R.id.listInfo);
		findViewById(R.id.textColName).setVisibility(View.VISIBLE);

		// Groups vdocstat by docdate. For each date it gives the row count, the sums of docf1 and
		// docstatusd, the highest uid, and a subquery count of rows with docf1 = 0.
		// SimpleCursorAdapter needs the _id column.
		String[] qParam1= new String[] {"_id","docdate","count(*) as zcount","sum(docf1) as doccount",
			"sum(docstatusd) as rdoc","max(uid) as uid","(select count(*) from vdocstat v2 where (v2.docdate = v1.docdate)and(v2.docf1 = 0)) as bdoc"};
		if (MyDB.isOpen()){
			// Dates are ordered by the grouped max(uid), newest first.
			Cursor curTemp = MyDB.query("vdocstat v1", qParam1, null, null, "docdate",null, "uid COLLATE LOCALIZED DESC");
			String[] from = new String[] {"docdate","zcount","doccount","bdoc","rdoc"};
			// The from and to arrays pair by position, so the five columns fill the five status
			// text views in the same order.
			int[] to = new int[] { R.id.textDatSt,R.id.textStatus1,R.id.textStatus2,R.id.textStatus3,R.id.textStatus4};
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,R.layout.status_row_info, curTemp, from, to);
			listView.setAdapter(adapter);
			}
		} catch(Exception e){
}
}

public Boolean sendRegistrationToServer() {

	// задача отправки работает в фоне: ждем, пока токен будет получен
	try {
		// Tasks.await blocks and cannot be called on the main thread, which is why SendTokenTask
		// runs this method.
		refreshedToken = Tasks.await(FirebaseMessaging.getInstance().getToken());
		} catch (Exception e) {
			Log.w("FCM", "Fetching FCM registration token failed", e);
			return false;
			}

	// Only "empty" or "set" is logged, never the token itself.
	Log.d("MyFirebase", "Refreshed token: " + (TextUtils.isEmpty(refreshedToken) ? "empty" : "set"));
	ComMod comMod=new ComMod();
	List<NameValuePair> paramPost = new ArrayList<NameValuePair>();
	SendPost sendP=new SendPost();
	// Uses a freshly created ComMod for the server and dir instead of the activity's comMod field.
	String postReceiverUrl = "http://"+comMod.getServer(false)+"/monitor.php";
	// Posts the lower-cased dir and the token to monitor.php and returns the result of
	// sentPostToServer3.
	paramPost.add(new BasicNameValuePair("dir", comMod.getDir().toLowerCase()));
	paramPost.add(new BasicNameValuePair("token", refreshedToken));
	return sendP.sentPostToServer3(postReceiverUrl,paramPost);
	}

// Отправляет накопленные GPS-отметки пакетами по 50 записей и удаляет отправленные
private void sendGPSInfoToServerPaket() {
	String postReceiverUrl = "http://"+comMod.getServer(false)+"/confirm-vizit-paket.php";
	Boolean resSendP=false;
	Cursor curTemp;
	Integer lastID=0;
	if (!MyDB.isOpen()) return;
	// At most five rounds run per call, so at most 250 rows are sent each time.
	for (Integer i=0;i<5;i++){
		resSendP=false;
		// Each round takes the 50 rows with the lowest _id. After a successful send those rows are
		// deleted, so the next round reaches the following 50.
		curTemp = MyDB.query("gps_tab", null, null, null, null, null, "_id", "50");
		if ((curTemp != null) && (curTemp.getCount()>0)){
			List<NameValuePair> paramPost = new ArrayList<>();
			SendPost sendP=new SendPost();
				
			for (Integer n=0;n<curTemp.getCount();n++){
				curTemp.moveToPosition(n);
				String stVal="";
				String stAddParam="";
				try {
					stVal=curTemp.getString(curTemp.getColumnIndexOrThrow("name"));
					if (stVal.equalsIgnoreCase("demo")) {
						stVal=comMod.getDir();
						}
					// Every field of row n is posted as an indexed array parameter, such as lat[n]
					// or imei[n], so the server receives parallel arrays.
					stAddParam="name["+n+"]";
					paramPost.add(new BasicNameValuePair(stAddParam, stVal));

					stVal=curTemp.getString(curTemp.getColumnIndexOrThrow("code"));
					stAddParam="ccontr["+n+"]";
					paramPost.add(new BasicNameValuePair(stAddParam, stVal));

					stVal=curTemp.getString(curTemp.getColumnIndexOrThrow("lat"));
					stAddParam="lat["+n+"]";
					paramPost.add(new BasicNameValuePair(stAddParam, stVal));

					stVal=curTemp.getString(curTemp.getColumnIndexOrThrow("lon"));
					stAddParam="lon["+n+"]";
					paramPost.add(new BasicNameValuePair(stAddParam, stVal));

					stVal=curTemp.getString(curTemp.getColumnIndexOrThrow("gps_ac"));
					stAddParam="gps_ac["+n+"]";
					paramPost.add(new BasicNameValuePair(stAddParam, stVal));

					stVal=curTemp.getString(curTemp.getColumnIndexOrThrow("gps_time"));
					stAddParam="gps_time["+n+"]";
					paramPost.add(new BasicNameValuePair(stAddParam, stVal));

					stVal=curTemp.getString(curTemp.getColumnIndexOrThrow("gps_status"));
					stAddParam="gps_status["+n+"]";
					paramPost.add(new BasicNameValuePair(stAddParam, stVal));

					stVal=curTemp.getString(curTemp.getColumnIndexOrThrow("_id"));
					stAddParam="local_id["+n+"]";
					paramPost.add(new BasicNameValuePair(stAddParam, stVal));

					stVal=comMod.getDevIMEI();
					stAddParam="imei["+n+"]";
					paramPost.add(new BasicNameValuePair(stAddParam, stVal));

					// A null status is sent as "0".
					if (!curTemp.isNull(curTemp.getColumnIndexOrThrow("status"))) {
						stVal=curTemp.getString(curTemp.getColumnIndexOrThrow("status"));
						stAddParam="status["+n+"]";
						paramPost.add(new BasicNameValuePair(stAddParam, stVal));
						}else{
						stVal="0";
						stAddParam="status["+n+"]";
						paramPost.add(new BasicNameValuePair(stAddParam, stVal));
						}
					// lastID keeps the highest _id sent so far and is carried across rounds.
					lastID = Math.max(lastID,curTemp.getInt(curTemp.getColumnIndexOrThrow("_id")));

				} catch (IllegalArgumentException e){}
			}
			Log.i("send 5",resSendP.toString()+" "+lastID.toString());
			resSendP=sendP.sentPostToServer3(postReceiverUrl,paramPost);
			Log.i("send 5",resSendP.toString());
		}
		// Example: with rows 1 to 120, round 1 deletes _id <= 50, round 2 deletes up to 100 and
		// round 3 up to 120. If a send fails, nothing is deleted and the same rows are queried
		// again in the next round.
		if (resSendP){
			String[] qParam= {lastID.toString()};
			MyDB.delete("gps_tab", "_id <= ?", qParam);
			}
		}
	}

/**
 * Clears the text on the UI thread, fetches on a worker thread, and renders the result as HTML
 * afterwards. The boolean result is not used.
 */
private class GetInfoTask extends AsyncTask<String, Integer, Boolean> {

	@Override
	protected Boolean doInBackground(String... params) {
		return getInfoOfServer();
		}

	@Override
	public void onPreExecute() {
		stInfoServ="";
		}

	@Override
	public void onPostExecute(Boolean result) {
		if (textInfoServ != null) textInfoServ.setText(Html.fromHtml(stInfoServ));
		}
	@Override
	public void onProgressUpdate(Integer... values) { }
	}

/**
 * Runs sendRegistrationToServer off the main thread because Tasks.await blocks; the result is
 * ignored.
 */
private class SendTokenTask extends AsyncTask<String, Integer, Boolean> {

	@Override
	protected Boolean doInBackground(String... params) {
		return sendRegistrationToServer();
		}

	@Override
	public void onPreExecute() {}

	@Override
	public void onPostExecute(Boolean result) {}

	@Override
	public void onProgressUpdate(Integer... values) { }

	}

/**
 * Returns true whatever the upload outcome; success shows up only in which gps_tab rows remain.
 */
private class SendGPSTask extends AsyncTask<String, Integer, Boolean> {

	@Override
	protected Boolean doInBackground(String... params) {
		sendGPSInfoToServerPaket();
		return true;
		}

	@Override
	public void onPreExecute() {}

	@Override
	public void onPostExecute(Boolean result) {}

	@Override
	public void onProgressUpdate(Integer... values) { }

	}

   // Получить версию приложения


private String getVersionName() {
	// Any exception from the package lookup falls through to the empty string.
	try {
		PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		return pi.versionName;
		} catch (Exception e) { } 
	return "";
	}

private void testServerName(){
	// Five legacy host values, compared without regard to case, are rewritten to a path on a
	// shared hub for both server and server2. Any other value is left untouched.
	String stServer = ComMod.setOptions.getString("server","");
	if (stServer.equalsIgnoreCase("client1.vendor.example")){
		ComMod.setOptionsEditor.putString("server", "hub.vendor.example/client1/");
		ComMod.setOptionsEditor.putString("server2", "hub.vendor.example/client1/");
		ComMod.setOptionsEditor.commit();
	}
	if (stServer.equalsIgnoreCase("client2.vendor.example")){
		ComMod.setOptionsEditor.putString("server", "hub.vendor.example/client2/");
		ComMod.setOptionsEditor.putString("server2", "hub.vendor.example/client2/");
		ComMod.setOptionsEditor.commit();
		}
	if (stServer.equalsIgnoreCase("client3.vendor.example")){
		ComMod.setOptionsEditor.putString("server", "hub.vendor.example/client3/");
		ComMod.setOptionsEditor.putString("server2", "hub.vendor.example/client3/");
		ComMod.setOptionsEditor.commit();
		}
	if (stServer.equalsIgnoreCase("hub.client4.example")){
		ComMod.setOptionsEditor.putString("server", "hub.vendor.example/client4/");
		ComMod.setOptionsEditor.putString("server2", "hub.vendor.example/client4/");
		ComMod.setOptionsEditor.commit();

		}
	if (stServer.equalsIgnoreCase("client5.vendor.example")){
		ComMod.setOptionsEditor.putString("server", "hub.vendor.example/client5/");
		ComMod.setOptionsEditor.putString("server2", "hub.vendor.example/client5/");
		ComMod.setOptionsEditor.commit();

		}
	}

private String getDirImg() {
	// Only organisations 2 and 8 get an image directory; all others get null.
	if ((comMod.getOrgID()!=2)&&(comMod.getOrgID()!=8)) return null;
	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		// Uses the app-specific external files directory, creates the ImgMobilSA subfolder if it
		// is missing, and returns its path.
		File sdRoot = MobilSA.this.getExternalFilesDir(null);
		File dir = new File (sdRoot + "/ImgMobilSA");
		if (!dir.exists()) dir.mkdirs();
		return sdRoot + "/ImgMobilSA";
		}
	return null;
	}



}
