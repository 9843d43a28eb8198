/*
 * Drives FalconService's duty cycle by hand: it creates the service, calls the alarm receiver
 * directly, and moves the main looper's clock past each interval, checking isGpsOn and whether
 * ComMod.myLL is registered with the shadow location manager. MyLL.locationManager is set before
 * any switch, since gpsOn and gpsOff use it. Destroying the service at the end must clear
 * controlHandler and the scheduled alarm.
 */
package ru.dorvevio.mobilsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GpsDutyCycleTest {

	@Test
	public void alarmSwitchesGpsOnAndOffAfterTheIntervals() {
		Application app = RuntimeEnvironment.getApplication();
		MyLL.locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager lm = shadowOf(MyLL.locationManager);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ServiceController<FalconService> service = Robolectric.buildService(FalconService.class).create();
		// The alarm scheduled by onCreate must carry an intent for FAlarm.
		assertEquals(FAlarm.class.getName(), shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

		FAlarm alarm = new FAlarm();
		alarm.onReceive(app, new Intent());
		// Runs the message the receiver sends to controlHandler; the switch happens only when the
		// looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		// An alarm right after creation leaves GPS off, as the off phase has not lasted
		// gpsOnTimeValue yet.
		assertFalse(FalconService.isGpsOn);

		// idleFor advances the clock SystemClock.elapsedRealtime reads under Robolectric;
		// gpsOnTimeValue+1 seconds, 61 with the defaults, ends the off phase.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(FalconService.gpsOnTimeValue + 1));
		alarm.onReceive(app, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(FalconService.isGpsOn);
		assertTrue(lm.getLocationUpdateListeners().contains(ComMod.myLL));

		// An alarm straight after switching on keeps GPS on, as the on phase has only just begun.
		alarm.onReceive(app, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(FalconService.isGpsOn);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(FalconService.gpsOffTimeValue + 1));
		alarm.onReceive(app, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(FalconService.isGpsOn);
		assertFalse(lm.getLocationUpdateListeners().contains(ComMod.myLL));

		// destroy must cancel the alarm and clear controlHandler.
		service.destroy();
		assertNull(FalconService.controlHandler);
		assertNull(shadowOf(am).getNextScheduledAlarm());
	}
}
