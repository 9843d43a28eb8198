/*
 * Shows a daily report page in a WebView and controls when the user may leave it. onCreate copies
 * server, user, password and dir from the shared preferences ComMod.setOptions into comMod. It
 * then loads either a fixed site or, when isOrg2() is true, a report URL on the configured server.
 * The credentials and device IDs go in that URL as query parameters. The Back key walks the web
 * history first. After that, the screen can only be left while the checkbox is ticked, and leaving
 * stores today's date as "workdate".
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class DayReport extends Activity {

    private WebView mWebView;
    private CheckBox cBoxDayRep ;
    private final ComMod comMod = new ComMod();

   @SuppressWarnings("deprecation")
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The theme must be set before setContentView, or it does not apply to the inflated views.
      if (ComMod.flagBlack)
          setTheme(android.R.style.Theme);
       setContentView(R.layout.day_rep);

       comMod.setServer(ComMod.setOptions.getString("server", ""));
       comMod.setUser(ComMod.setOptions.getString("user", ""));
       comMod.setPassword(ComMod.setOptions.getString("password", ""));
       // dir falls back to "demo" when unset, while the other settings fall back to an empty
       // string.
       comMod.setDir(ComMod.setOptions.getString("dir", "demo"));

      cBoxDayRep = findViewById(R.id.cBoxDayRep) ;
       
    mWebView = findViewById(R.id.webview) ;
	mWebView.getSettings().setBuiltInZoomControls(true); 

    // These file-URL access setters exist only from API 16, hence the version guard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
      mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    }

    WebSettings webSettings = mWebView.getSettings();
    webSettings.setJavaScriptEnabled(true); 
    mWebView.setWebViewClient(new MyWebViewClient());
     
    // Uri.encode escapes user, password and dir, so characters such as & or spaces cannot split
    // the query; for example, "a b" becomes "a%20b". The device ID, IMEI and Android ID are
    // appended as they are.
    String url = ! comMod.isOrg2() ?  "http://sklad-prog.ru" :
            "http://"+comMod.getServer(false)+"?login="
           + Uri.encode(comMod.getUser())+"&pw="+Uri.encode(comMod.getPassword())+"&dir="+Uri.encode(comMod.getDir())+"&action=dayrep"
           + "&did=" + comMod.getDevID()+"&imei="+comMod.getDevIMEI()+"&aid=" + comMod.getAndroidID();

    mWebView.loadUrl(url);
     
   }


   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when the page has history to return to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            // This branch runs for every key other than Back with history. When the box is
            // unticked, every such key is swallowed. When it is ticked, the date is saved before
            // default handling.
            if (cBoxDayRep.isChecked()) {
                // The pattern yields eight digits: year, month, then day.
                SimpleDateFormat dtfmt = new SimpleDateFormat("yyyyMMdd");
                String workDate = dtfmt.format(Calendar.getInstance().getTime());
                ComMod.setOptionsEditor.putString("workdate", workDate);
                ComMod.setOptionsEditor.commit();
                return super.onKeyDown(keyCode, event);
              } else  return true;
        }
   }

    /**
     * Loading the URL here and returning true keeps link clicks inside this WebView instead of
     * handing them to another app.
     */
    private  class MyWebViewClient extends WebViewClient {
        
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
      }

    }

}
