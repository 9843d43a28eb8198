package ru.dorvevio.mobilsa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;

import stub.DemoServer;

/** Shared test support: the stand-in server, a clean unactivated app, the main screen, a demo load. */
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

	/** Clicks cls's button on the main screen and builds the screen it starts. */
	public static <T extends Activity> T open(MobilSA main, int button, Class<T> cls) {
		main.findViewById(button).performClick();
		final Intent i = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Загрузка данных from the main screen; returns the load screen once the load has ended (or timed out). */
	public static LoadOfServer load(MobilSA main) {
		final LoadOfServer l = open(main, R.id.butLoadData, LoadOfServer.class);
		l.findViewById(R.id.butStartLoad).performClick();
		waitFor(() -> text(l, R.id.textInfo2).contains("Время загрузки"), 30000);
		return l;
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
