package ru.dorvevio.mobilsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.DemoServer;

/**
 * Shared test support: the stand-in server, a clean unactivated app, the main screen, a demo load, van mode;
 * the screen steps the tests share (open a screen, its lists, dialogs, menus, pickers, a save) and the app's outputs.
 */
public final class Demo {
	private static DemoServer server;

	private Demo() {
	}

	/** The stand-in server on port 80 from stubs/data; fresh = restarted from a new copy (packages back). */
	public static DemoServer server(boolean fresh) throws Exception {
		if (server != null && fresh) stopServer();
		for (int i = 0; server == null; i++) {
			try {
				server = DemoServer.start(80, Path.of(System.getProperty("basedir", "../.."), "stubs", "data"));
			} catch (BindException e) { // another test run on this machine holds port 80 for now
				if (i == 300) throw e;
				Thread.sleep(200);
			}
		}
		return server;
	}

	public static void stopServer() {
		if (server != null) server.stop();
		server = null;
	}

	/** Deletes the app's files (working dir data/) and puts ComMod's static fields back to their initial values. */
	public static void reset() throws Exception {
		final Path data = Path.of("data");
		if (Files.exists(data)) {
			try (Stream<Path> s = Files.walk(data)) {
				s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		// a second copy of ComMod, loaded beside the first, gives the initial values
		final String name = ComMod.class.getName();
		final ClassLoader app = ComMod.class.getClassLoader();
		final byte[] b;
		try (InputStream in = app.getResourceAsStream(name.replace('.', '/') + ".class")) {
			b = in.readAllBytes();
		}
		final Class<?> fresh = new ClassLoader(app) {
			@Override
			protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
				if (!n.equals(name)) return super.loadClass(n, resolve);
				final Class<?> c = findLoadedClass(n);
				return c != null ? c : defineClass(n, b, 0, b.length);
			}
		}.loadClass(name);
		for (Field f : ComMod.class.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
			final Field g = fresh.getDeclaredField(f.getName());
			f.setAccessible(true);
			g.setAccessible(true);
			f.set(null, g.get(null));
		}
		DBHelper.DB_NAME = DBHelper.DB_NAME_1;
	}

	/** A clean unactivated app, started from its launcher activity. */
	public static MobilSA start() throws Exception {
		reset();
		return Robolectric.buildActivity(MobilSA.class).setup().get();
	}

	/** Clicks button on caller and builds the screen it starts (which must be cls). */
	public static <T extends Activity> ActivityController<T> open(Activity caller, int button, Class<T> cls) {
		caller.findViewById(button).performClick();
		idle();
		return started(caller, cls);
	}

	/** Builds the screen caller started last (which must be cls). */
	public static <T extends Activity> ActivityController<T> started(Activity caller, Class<T> cls) {
		final Intent i = shadowOf(caller).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup();
	}

	/** Загрузка данных from the main screen; returns the load screen once the load has ended (or timed out). */
	public static LoadOfServer load(MobilSA main) {
		final LoadOfServer l = open(main, R.id.butLoadData, LoadOfServer.class).get();
		l.findViewById(R.id.butStartLoad).performClick();
		waitFor(() -> text(l, R.id.textInfo2).contains("Время загрузки"), 30000);
		return l;
	}

	/** Van mode: "demo-van" typed into Options' activation field, loaded; returns the main screen started again. */
	public static MobilSA van(MobilSA main) {
		final Options o = open(main, R.id.butOptions, Options.class).get();
		type(o, R.id.editActivCode, "demo-van");
		o.findViewById(R.id.butActiv).performClick();
		assertEquals("Програма не активирована", text(o, R.id.textLInfo));
		load(Robolectric.buildActivity(MobilSA.class).setup().get());
		main = Robolectric.buildActivity(MobilSA.class).setup().get();
		assertTrue(ComMod.flagVAN);
		return main;
	}

	/** Reports, van mode: Отчеты → SelReports → Список документов; a long press on kl opens document uid's lines. */
	public static RepItems vanDoc(MobilSA main, String uid, String kl) {
		final Reports r = open(open(main, R.id.butReport, SelReports.class).get(), R.id.butListDoc, Reports.class).get();
		longPress(r, R.id.listStatus, kl);
		assertEquals(uid, ComMod.curStatus.getString(ComMod.curStatus.getColumnIndexOrThrow("uid")));
		return started(r, RepItems.class).get();
	}

	/** Klients from the document's button: a long press on kl, Выбрать. */
	public static void pickClient(Activity doc, int button, String kl) {
		final Klients k = open(doc, button, Klients.class).get();
		longPress(k, R.id.listKlients, kl);
		choose(1); // Выбрать клиента
		assertTrue(k.isFinishing());
	}

	/** Выбор товаров: Price from the document, per name/qty pair the row tapped and the qty keyed on Select; back. */
	public static void pickGoods(ActivityController<? extends Activity> doc, String... nameKol) {
		final Price p = open(doc.get(), R.id.butPrice, Price.class).get();
		for (int n = 0; n < nameKol.length; n += 2) {
			click(p, R.id.listPrice, nameKol[n]);
			final Select s = started(p, Select.class).get();
			for (char c : nameKol[n + 1].toCharArray()) s.findViewById(new int[] {R.id.but0, R.id.but1, R.id.but2, R.id.but3,
					R.id.but4, R.id.but5, R.id.but6, R.id.but7, R.id.but8, R.id.but9}[c - '0']).performClick();
			s.findViewById(R.id.imButList).performClick();
			assertTrue(s.isFinishing());
		}
		p.finish();
		doc.pause().resume();
	}

	/** Сохранить, answered yes; waits until saved holds and the document is cleared. */
	public static void save(Activity doc, BooleanSupplier saved) {
		press(doc, R.id.butSave);
		yes();
		assertTrue(waitFor(() -> saved.getAsBoolean() && text(doc, R.id.textInfoZ).contains("Кол-во позиций - 0"), 20000));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the views in turn, then idles. */
	public static void press(Activity a, int... ids) {
		for (int id : ids) a.findViewById(id).performClick();
		idle();
	}

	public static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
		idle();
	}

	/** The list with its rows laid out. */
	public static ListView list(Activity a, int id) {
		idle();
		final ListView lv = a.findViewById(id);
		if (lv.getChildCount() == 0) shadowOf(lv).populateItems();
		return lv;
	}

	/** A long press on the row showing text: the list's long-click listener, else its context menu. */
	public static void longPress(Activity a, int id, String text) {
		final ListView lv = list(a, id);
		final int pos = shadowOf(lv).findIndexOfItemContainingText(text);
		assertTrue(text, pos >= 0);
		lv.showContextMenuForChild(lv.getChildAt(pos - lv.getFirstVisiblePosition()));
		idle();
	}

	/** A tap on the row showing text. */
	public static void click(Activity a, int id, String text) {
		final ListView lv = list(a, id);
		final int pos = shadowOf(lv).findIndexOfItemContainingText(text);
		assertTrue(text, pos >= 0);
		shadowOf(lv).performItemClick(pos);
		idle();
	}

	/** Picks an item of the latest list dialog (context menu or chooser). */
	public static void choose(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/** The positive button of the latest AlertDialog. */
	public static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The screen's options menu, as the menu key builds it. */
	public static Menu options(Activity a) {
		final Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		return m;
	}

	/** Presses the item of the screen's options menu (which must offer it). */
	public static void menu(Activity a, int item) {
		assertNotNull(options(a).findItem(item));
		shadowOf(a).clickMenuItem(item);
		idle();
	}

	public static SQLiteDatabase db() {
		return new DBHelper(RuntimeEnvironment.getApplication(), new ComMod().getVerDB()).getReadableDatabase();
	}

	public static long count(String table, String where, String... args) {
		return DatabaseUtils.queryNumEntries(db(), table, where, args);
	}

	public static String one(String sql, String... args) {
		return DatabaseUtils.stringForQuery(db(), sql, args);
	}

	/** The documents saved in out/ (orders and invoices). */
	public static File[] docs() {
		final File[] f = new File(ComMod.getDirOut()).listFiles((d, n) -> n.matches("\\d\\d_\\d\\d_\\d{14}\\.zz"));
		return f == null ? new File[0] : f;
	}

	public static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Idles the main looper until cond holds or ms pass; returns cond. */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		final long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
}
