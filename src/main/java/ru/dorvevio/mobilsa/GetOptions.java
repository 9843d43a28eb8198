/*
 * Downloads a settings file from the currently configured server on a background task, saves it as
 * options.txt in the inopt folder, and copies recognised key=value lines into the shared options.
 * onCreate builds the request from the current options and device identifiers, GetOptionsTask
 * fetches, saves and parses, and onPostExecute shows a success or error toast and closes the
 * activity.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

/**
 * Gets the connection settings from the server: options.txt (key=value lines) is downloaded into
 * the inopt folder, and its server, server2, user, password and dir go into the options.
 */
public final class GetOptions extends Activity {

	/**
	 * Lookup ignores case, but the key stored is the spelling here, so a line "Server=x" is saved
	 * under server.
	 */
	private static final String[] KEYS = {"server", "server2", "user", "password", "dir"};
	private final ComMod comMod = new ComMod();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fetch uses the current server and credentials, so new settings arrive through the
		// old ones; dir falls back to demo.
		String getUrl = "http://" + ComMod.setOptions.getString("server", "") + "?login=" + ComMod.setOptions.getString("user", "")
				+ "&pw=" + ComMod.setOptions.getString("password", "") + "&dir=" + ComMod.setOptions.getString("dir", "demo")
				+ "&file=options.txt&action=get&did=" + comMod.getDevID() + "&imei=" + comMod.getDevIMEI() + "&aid=" + comMod.getAndroidID();
		new GetOptionsTask().execute(getUrl, ComMod.getDirInOpt() + "/options.txt");
	}

	private class GetOptionsTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// params[0] is the URL, params[1] the local path of the saved copy.
			File file = new File(params[1]);
			try {
				URLConnection ucon = new URL(params[0]).openConnection();
				ucon.setRequestProperty("Connection", "close");
				ucon.setConnectTimeout(30000);
				ucon.setReadTimeout(30000);
				InputStream is = ucon.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[256];
				int count;
				while ((count = is.read(buf)) != -1) out.write(buf, 0, count);
				out.close();
				is.close();

				int found = 0;
				Scanner scanner = new Scanner(file, "UTF-8");
				while (scanner.hasNextLine()) {
					String line = scanner.nextLine();
					int eq = line.indexOf('=');
					// Lines without '=' are skipped; only the first '=' splits, so "password=a=b"
					// stores "a=b".
					if (eq < 0) continue;
					String key = line.substring(0, eq).trim();
					for (String k : KEYS) {
						if (k.equalsIgnoreCase(key)) {
							ComMod.setOptionsEditor.putString(k, line.substring(eq + 1).trim());
							found++;
						}
					}
				}
				scanner.close();
				// Commits even when nothing matched; found counts matching lines, so a key
				// repeated twice counts twice, and the result only says whether any known key
				// appeared.
				ComMod.setOptionsEditor.commit();
				return found > 0;
			} catch (Exception e) {
				Log.i("options", e.toString());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Toast.makeText(GetOptions.this, "Настройки получены с сервера.", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(GetOptions.this, "Ошибка при получении настроек с сервера.", Toast.LENGTH_LONG).show();
			}
			// The activity closes after either outcome.
			finish();
		}
	}
}
