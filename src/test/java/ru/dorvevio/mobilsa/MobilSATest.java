/*
 * Robolectric tests of the main screen, the Options screen and the About screen. They cover the
 * buttons of an unactivated start and the order of the location permission requests. They also
 * check that the GPS screen removes its location request when destroyed and that a wrong
 * activation code leaves the demo in place. The dark theme and long-select options are checked
 * after the main screen is rebuilt. A further check shows that an older helper version opening the
 * database does not lower its version.
 */
package ru.dorvevio.mobilsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvevio.mobilsa.Demo.*;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/** The main screen, Options and About. */
@RunWith(RobolectricTestRunner.class)
public class MobilSATest {

	@Test
	public void startsUnactivatedWithMainButtons() {
		MobilSA main = Robolectric.buildActivity(MobilSA.class).setup().get();
		// Org id -1 is what a fresh, unactivated start reports.
		assertEquals(-1, new ComMod().getOrgID());
		assertEquals(View.VISIBLE, main.findViewById(R.id.butZakaz).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.butLoadData).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.butListZ).getVisibility());
		assertTrue(main.findViewById(R.id.butPath).getVisibility() == View.GONE);
	}

	@Test
	public void locationIsAskedBeforeBackgroundAndTheGpsScreenStopsItsUpdates() throws Exception {
		final String fine = Manifest.permission.ACCESS_FINE_LOCATION, coarse = Manifest.permission.ACCESS_COARSE_LOCATION;
		MobilSA main = Demo.start();
		// The first start asks only for fine and coarse location after the dialog.
		yes(); // Доступ к местоположению: Продолжить
		assertArrayEquals(new String[] {fine, coarse}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
		shadowOf(main.getApplication()).grantPermissions(fine, coarse);
		// After both are granted, a new main screen asks for background location on its own.
		main = Robolectric.buildActivity(MobilSA.class).setup().get();
		yes();
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
				shadowOf(main).getLastRequestedPermission().requestedPermissions);

		final ShadowLocationManager lm = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
		final int before = lm.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size();
		final ActivityController<KlGPS> gps = Robolectric.buildActivity(KlGPS.class).setup();
		// The GPS screen adds one GPS request while running and removes it when destroyed.
		assertEquals(before + 1, lm.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size());
		gps.pause().stop().destroy();
		assertEquals(before, lm.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void optionsKeepTheDemoOnAWrongCodeAndSaveDarkThemeAndLongSelect() throws Exception {
		Demo.server(true);
		MobilSA main = Demo.start();
		load(main);
		final Options o = open(main, R.id.butOptions, Options.class).get();
		type(o, R.id.editActivCode, "12345");
		press(o, R.id.butActiv);
		// A wrong code leaves the app unactivated: the demo folder stays and orgid stays -1.
		assertEquals("Програма не активирована", text(o, R.id.textLInfo));
		assertEquals("demo", text(o, R.id.editTextDir));
		assertEquals(-1, ComMod.setOptions.getInt("orgid", -1));
		((CheckBox) o.findViewById(R.id.cBoxBlack)).setChecked(true);
		((CheckBox) o.findViewById(R.id.cBoxLongSelect)).setChecked(true);
		press(o, R.id.butSave);
		assertTrue(o.isFinishing());

		// The dark flag is still off until a new main screen starts, which reads the saved option.
		assertFalse(ComMod.flagBlack);
		main = Robolectric.buildActivity(MobilSA.class).setup().get();
		assertTrue(ComMod.flagBlack);
		final Price p = open(open(main, R.id.butZakaz, Zakaz.class).get(), R.id.butPrice, Price.class).get();
		// Cleared so the null check below sees only what the tap started.
		shadowOf(p).clearNextStartedActivities();
		click(p, R.id.listPrice, "Гречка ядрица 900 г");
		// With long select on, a tap starts nothing and only a long press opens Select.
		assertNull(shadowOf(p).getNextStartedActivity());
		longPress(p, R.id.listPrice, "Гречка ядрица 900 г");
		started(p, Select.class);
	}

	@Test
	public void anOlderBuildOpeningTheDatabaseLeavesThisBuildsVersion() throws Exception {
		Demo.start();
		assertEquals(new ComMod().getVerDB(), db().getVersion());
		// Opening with helper version 23 must not lower the version this build set.
		new DBHelper(RuntimeEnvironment.getApplication(), 23).getWritableDatabase().close();
		assertEquals(new ComMod().getVerDB(), db().getVersion());
	}

	@Test
	public void aboutShowsTheVersionAndTheDemoStatus() throws Exception {
		final String about = text(open(Demo.start(), R.id.butAbout, About.class).get(), R.id.textAbout);
		assertTrue(about, about.startsWith("МобилСА версия (11.2.8)\n"));
		assertTrue(about, about.endsWith("Демонстрационная версия \n"));
	}
}
