/*
 * Keeps GPS updates running in bursts while the service exists. onCreate installs a main-thread
 * handler and a repeating wakeup alarm, and the alarm receiver sends message codes to that
 * handler, which registers or removes ComMod.myLL with MyLL.locationManager. The public statics
 * are shared with the receiver: isGpsOn and lastGpsTime hold the current phase and when it began,
 * and the two time values are the phase lengths in seconds. onDestroy cancels the alarm, stops
 * updates and clears controlHandler.
 */
package ru.dorvevio.mobilsa;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

/**
 * GPS duty cycle. While the service runs, AlarmManager sends FAlarm its broadcast every minute;
 * FAlarm decides and asks controlHandler to switch GPS updates into ComMod.myLL on (1003) or
 * off (1004).
 */
public class FalconService extends Service {

	/**
	 * Null until onCreate and again after onDestroy, so messages can reach it only while a service
	 * instance exists.
	 */
	public static Handler controlHandler = null;
	public static boolean isGpsOn = false;
	public static long lastGpsTime = 0;
	public static int gpsOnTimeValue = 60;// секунд без GPS до включения
	public static int gpsOffTimeValue = 60;// секунд работы GPS до выключения

	private static final long ALARM_INTERVAL = 60000;
	private PendingIntent alarmIntent;

	@Override
	public void onCreate() {
		super.onCreate();
		controlHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1003:
					gpsOn();
					break;
				case 1004:
					gpsOff();
					break;
				}
			}
		};
		isGpsOn = false;
		// Starts the first off phase at creation, on the same monotonic clock the alarm is
		// scheduled on.
		lastGpsTime = SystemClock.elapsedRealtime();
		alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, FAlarm.class), PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// First alarm one interval after creation, then every 60000 ms; an elapsed-realtime wakeup
		// alarm fires during device sleep and ignores wall-clock changes.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ALARM_INTERVAL, ALARM_INTERVAL, alarmIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
		gpsOff();
		controlHandler = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void gpsOn() {
		try {
			MyLL.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, ComMod.myLL);
			isGpsOn = true;
		} catch (Exception e) {
			Log.e("gps", "GPS не включен: " + e);
		}
		// Stamped even when the request throws, so a failed switch-on still starts a new phase
		// with isGpsOn left false.
		lastGpsTime = SystemClock.elapsedRealtime();
	}

	private void gpsOff() {
		// The null check lets onDestroy run when no location manager was ever set.
		if (MyLL.locationManager != null) MyLL.locationManager.removeUpdates(ComMod.myLL);
		isGpsOn = false;
		lastGpsTime = SystemClock.elapsedRealtime();
	}
}
