/*
 * Tracks the device location and posts it, together with the current client's code and name, to
 * the configured server. onCreate loads server settings into comMod and subscribes this activity
 * to location updates. Each fix updates the current* fields and redraws the info text. A button
 * press shows the stored values and starts a background send, and onDestroy unsubscribes.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class KlGPS extends Activity implements LocationListener {
	private LocationManager locManager;
	private ClientConnectionManager clientConnectionManager;
	private HttpParams params;
	private HttpPost postSendPosition;
	private TextView textKlName;
	private TextView textInfo;

	private final ComMod comMod = new ComMod();
	/**
	 * These stay 0 until the first fix arrives, and sendPosition treats a zero latitude or
	 * longitude as "no fix yet".
	 */
	private double currentLat = 0;
	private double currentLon = 0;
	private double currentAlt = 0;
	private double currentSpeed = 0;
	private double currentAccuracy = 0;
	private String klName = "";
	private String klCode = "";

	// Вызывается при создании activity
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (ComMod.flagBlack) {
			setTheme(android.R.style.Theme);
		}
		setContentView(R.layout.klgps);
		textKlName = (TextView) findViewById(R.id.textKlName);
		textInfo = (TextView) findViewById(R.id.textInfo);

		// The settings are copied into comMod here because sendPosition reads the server through
		// comMod.getServer.
		comMod.setServer(ComMod.setOptions.getString("server",""));
		comMod.setServer2(ComMod.setOptions.getString("server2",""));
		comMod.setUser(ComMod.setOptions.getString("user",""));
		comMod.setPassword(ComMod.setOptions.getString("password",""));
		comMod.setDir(ComMod.setOptions.getString("dir","demo"));

		// запуск определения координат
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// GPS is used when enabled, otherwise the network provider. The zero time and distance
			// limits ask for every available update.
			if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0F, this);
			} else {
				locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0F, this);
			}
		} catch (final Exception e) {
			Log.e("gps", "Ошибка при включении GPS");
		}
	}
	@Override
	protected void onResume() {	
		super.onResume();
		// The client is re-read on each resume, so the code and name sent always belong to the
		// current client.
		klCode = comMod.getKlCode();
		klName = comMod.getKlName();
		textKlName.setText(klName);
	}

	@Override
	protected void onDestroy() {
		// Stops updates so the location manager no longer calls back into this finished activity.
		locManager.removeUpdates(this);
		super.onDestroy();
	}

	public void butOnClick(final View v) {
		// Получить координаты
		if (v.getId() == R.id.butGetGPS) {
			// The values shown and sent are the last stored fix, not a new reading. The toast
			// appears even when sendPosition skips the send because of zero coordinates.
			getGPS();
			sendGPS();
			Toast.makeText(this, "Координаты отправлены lat: "+currentLat+" lon: "+currentLon, Toast.LENGTH_SHORT).show();
		}
	}

	private void sendGPS() {
		// The network call runs off the UI thread. Its boolean result is discarded, so a failed
		// send is never reported to the user.
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendPosition("", currentLat, currentLon, currentAlt, currentSpeed);
			}
		}).start();
	}
	
	private void getGPS() {
		textInfo.setText("Широта    " + currentLat + "\nДолгота   " + currentLon + "\nВысота    " + currentAlt + "\nСкорость  " + currentSpeed
				+ "\nТочность  " + currentAccuracy + "\nGPS       " + locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) + "\nСеть       "
				+ locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) + "\n");
	}

	@Override
	public void onLocationChanged(final Location location) {
		Log.e("gps", "Получение координат");
		currentLat = location.getLatitude();
		currentLon = location.getLongitude();
		currentAlt = location.getAltitude();
		currentSpeed = location.getSpeed();
		currentAccuracy = location.getAccuracy();
		Log.e("gps", "Location send packet");
		getGPS();
	}

	private boolean sendPosition(final String imei, final double lat, final double lon, final double alt, final double speed) {
		// Exact zero is the unset value of the fields, so a position is never sent before the
		// first fix.
		if (lat != 0 && lon != 0) {
			try {
				final HttpClient httpclient = new DefaultHttpClient(clientConnectionManager, params);
				Log.e("gps", "sendPosition on track.example");
				// The request goes to index.php on the host returned by getServer(false), over
				// plain HTTP.
				final String url = "http://" + comMod.getServer(false) + "/index.php";

				postSendPosition = new HttpPost(url);
				final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("action", "savepos"));
				nameValuePairs.add(new BasicNameValuePair("imei", imei));
				nameValuePairs.add(new BasicNameValuePair("lat", "" + lat));
				nameValuePairs.add(new BasicNameValuePair("lon", "" + lon));
				nameValuePairs.add(new BasicNameValuePair("user_id", "109"));
				nameValuePairs.add(new BasicNameValuePair("code", klCode));
				nameValuePairs.add(new BasicNameValuePair("name", klName));
				// The form is URL-encoded as UTF-8 so that non-ASCII client names arrive intact.
				final UrlEncodedFormEntity form1 = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
				postSendPosition.setEntity(form1);
				final HttpResponse response = httpclient.execute(postSendPosition);
				final String responseText = EntityUtils.toString(response.getEntity());
				// Success means the response body is exactly "OK". Any other text, or an
				// exception, gives false.
				return responseText.equals("OK");
			} catch (final Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e("gps", "sendPosition nulled coords");
		}

		return false;
	}

	@Override
	public void onProviderDisabled(final String provider) {
	}

	@Override
	public void onProviderEnabled(final String provider) {
	}

	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
	}
}
