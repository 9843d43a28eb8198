/*
 * Runs on each broadcast and switches GPS on or off through FalconService.controlHandler,
 * depending on how long ago the last switch happened. It does nothing while controlHandler is
 * null.
 */
package ru.dorvevio.mobilsa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;

public class FAlarm extends BroadcastReceiver {

    @Override
	public void onReceive(Context context, Intent intent) {
        Integer mHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (FalconService.controlHandler != null) {
			try {
				Log.e("gps", "Час " + mHour);
				Log.e("gps", "Состояние GPS " + FalconService.isGpsOn);
				Log.e("gps", "Текущее время " + (SystemClock.elapsedRealtime()));
				Log.e("gps", "Время GPS     " + FalconService.lastGpsTime);
				Log.e("gps", "Интервал      " + (SystemClock.elapsedRealtime() - FalconService.lastGpsTime));

				if (!FalconService.isGpsOn) {
					Log.e("gps", "Попытка включить GPS");
					// The interval values are in seconds and are scaled to compare with
					// milliseconds. Example: gpsOnTimeValue 60 sends message 1003 only after more
					// than 60000 ms since lastGpsTime.
					if ((SystemClock.elapsedRealtime() - FalconService.lastGpsTime)>(FalconService.gpsOnTimeValue*1000)) {
						// lastGpsTime is reset in both branches, so the next interval is measured
						// from this request.
						FalconService.lastGpsTime = SystemClock.elapsedRealtime();
						FalconService.controlHandler.sendEmptyMessage(1003);
						Log.e("gps", "Запрос на включение GPS");
					}
				} else {
					Log.e("gps", "Попытка отключить GPS");
					if ((SystemClock.elapsedRealtime() - FalconService.lastGpsTime)>(FalconService.gpsOffTimeValue*1000)) {
						FalconService.controlHandler.sendEmptyMessage(1004);
						FalconService.lastGpsTime = SystemClock.elapsedRealtime();
						Log.e("gps", "Запрос на отключение GPS");
					}
				}
			} catch (Exception e) {
				// Any exception is logged and swallowed, so a failed request never propagates out
				// of onReceive.
				Log.e("gps", "Произошла ошибка");
				e.printStackTrace();
			}
		}
	}

}
