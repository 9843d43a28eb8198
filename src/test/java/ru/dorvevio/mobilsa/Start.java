package ru.dorvevio.mobilsa;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start (mvn -B -q test -Dtest=Start): the stand-in server, MobilSA, its visible buttons. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Demo.server(true);
		final MobilSA main = Demo.start();
		final StringBuilder b = new StringBuilder("Сервер-заменитель на 127.0.0.1:80. МобилСА, главный экран:\n");
		buttons(main.getWindow().getDecorView(), b);
		// surefire keeps test output in files and the fork's own stdout is its channel: the console gets stderr
		new PrintStream(new FileOutputStream(FileDescriptor.err), true, "UTF-8").print(b);
	}

	private static void buttons(View v, StringBuilder b) {
		if (v instanceof Button && v.isShown()) b.append("  [").append(((Button) v).getText()).append("]\n");
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) buttons(((ViewGroup) v).getChildAt(i), b);
		}
	}
}
