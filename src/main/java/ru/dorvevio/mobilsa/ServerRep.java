/*
 * Shows server-side reports in a WebView, choosing the page from the "repCode" extra: 2 loads a
 * per-date page for the current directory, 3 a returns list, and anything else a monitoring list,
 * each built from comMod.getServer(false) and the lower-cased comMod.getDir(). For code 2 the Prev
 * and Next buttons shift the shared selDat by one day and reload; for other codes they step
 * through the WebView's history. MyWebViewClient keeps every navigation inside the WebView and,
 * for code 2, appends location fields, comMod.getDevIMEI() and a time to links to the two confirm
 * pages on the report server.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * отчеты с сервера
 */

public final class ServerRep extends Activity {

	private WebView mWebView;

	private final ComMod comMod = new ComMod();

	// код отчета
	private Integer repCode = 1;
	
	/**
	 * Formats the day sent as dat; onCreate sets it to GMT+03:00, so the date follows that zone
	 * rather than the device's.
	 */
	private final SimpleDateFormat videoDF = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Starts at the current moment; Prev and Next move it a day at a time, and it is not reset
	 * while the activity lives.
	 */
	private final Calendar selDat = Calendar.getInstance();


	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_rep);

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setBuiltInZoomControls(true);
		// These two setters exist only from API 16, so older releases skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		// JavaScript stays off, so the report pages render as static HTML.
		mWebView.getSettings().setJavaScriptEnabled(false);
		mWebView.getSettings().setAllowFileAccess(true);

		mWebView.setWebViewClient(new MyWebViewClient());

		Button butPrev = (Button) findViewById(R.id.butPrev);
		Button butNext = (Button) findViewById(R.id.butNext);

		butPrev.setOnClickListener(listPrev);
		butNext.setOnClickListener(listNext);

		Bundle b = getIntent().getExtras();

		// Falls back to 1, the monitoring page, when the key is absent; getExtras() itself must be
		// non-null.
		repCode = b.getInt("repCode", 1);
		
		
		// Set before the first format call below so the initial date already uses this zone.
		videoDF.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));

		String path;

		switch (repCode) {
		case 2: // видео

			path = "http://" + comMod.getServer(false) + "/path.php?"
					+ "dir=" + comMod.getDir().toLowerCase() + "&dat="
					+ videoDF.format(selDat.getTime());

			Log.i("path 1", " " + path);
			mWebView.loadUrl(path);
			
			break;

		case 3: // Возвраты

			path = "http://" + comMod.getServer(false) + "/ret-info.php?"
					+ "dir_ret_list=" + comMod.getDir().toLowerCase();
			Log.i("path 1", " " + path);

			mWebView.loadUrl(path);

			break;

		default: // мониторинг

			path = "http://"
					+ comMod.getServer(false) + "/monitor.php?"
					+ "dir_mes_list=" + comMod.getDir().toLowerCase();

			mWebView.loadUrl(path);
		}

	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Location lastLoc;

			// для видео добавляем в строку ссылки на запроса геопозицию при
			// подтверждении визита и статуса визита
			if (repCode == 2)
				if (isServerUrl(url) && (url.contains("/confirm-vizit-one.php?")||url.contains("/confirm-status-tt.php?"))) {

					lastLoc = MyLL.getLastLoc();
					// Passed to MyLL.getTimeStr as 0.
					Long chanelTime=0L;
					

					// Without a last known location, lat, lon and gps_ac are sent as 0 and
					// gps_time is the current time as day.month.year hours:minutes:seconds in
					// GMT+03:00.
					if (lastLoc != null) {
						url = url + "&lat=" + MyLL.getLat(lastLoc) + "&lon="
								+ MyLL.getLon(lastLoc) + "&gps_ac="
								+ MyLL.getAc(lastLoc) + "&gps_time="
								+ MyLL.getTimeStr(lastLoc,chanelTime) + "&gps_status="
								+ MyLL.getStatus() + "&local_id=0&imei="
								+ comMod.getDevIMEI();
					} else {
						SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
						 df.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
						url = url + "&lat=" + 0 + "&lon=" + 0 + "&gps_ac=" + 0
								+ "&gps_time="
								+ df.format(Calendar.getInstance().getTime()) + "&gps_status="
								+ MyLL.getStatus() + "&local_id=0&imei="
								+ comMod.getDevIMEI();
					}

				}

			// Loading the URL here and returning true keeps every link, changed or not, inside
			// this WebView instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}

		/**
		 * Requires http or https, then the server name and a slash; the slash stops a longer host
		 * name that merely starts with the server name from matching.
		 */
		private boolean isServerUrl(String url) {
			String server = comMod.getServer(false) + "/";
			return url.startsWith("http://" + server)
					|| url.startsWith("https://" + server);
		}
	}

	// Prev
	private View.OnClickListener listPrev = new View.OnClickListener() {
		public void onClick(View v) {

			String path;

			switch (repCode) {
			case 2: // видео

				
				// Moves the shared date back a day; the change persists for later Prev or Next
				// presses.
				selDat.add(Calendar.DAY_OF_MONTH, -1);

				path = "http://"
						+ comMod.getServer(false) + "/path.php?" + "dir="
						+ comMod.getDir().toLowerCase() + "&dat="
						+ videoDF.format(selDat.getTime());

				mWebView.loadUrl(path);

				break;

			default:
				// Outside video mode, Prev steps back in the WebView's history and does nothing
				// when there is none.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}

			}

		}
	};

	// Next
	private View.OnClickListener listNext = new View.OnClickListener() {
		public void onClick(View v) {

			String path;
			switch (repCode) {
			case 2: // видео

				selDat.add(Calendar.DAY_OF_MONTH, +1);

				path = "http://"
						+ comMod.getServer(false) + "/path.php?" + "dir="
						+ comMod.getDir().toLowerCase() + "&dat="
						+ videoDF.format(selDat.getTime());

				mWebView.loadUrl(path);

				break;

			default:
				// Outside video mode, Next steps forward in history and does nothing when there is
				// no forward entry.
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				}

			}

		}
	};

}
