/*
 * Shows the document whose URL arrives in the "urlName" extra in a WebView and sends that page to
 * the system print service. The print button and the options-menu item both call StartPrint.
 * StartPrint builds a print adapter from the WebView and submits an A4 colour job. Links followed
 * inside the page load in the same WebView through MyWebViewClient.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * 
 * Печать накладной на принтере.
 * Передается ссылка на документ.
 * Печать доступна начиная с Android 5
 */
public class PrintDoc extends Activity {
	private WebView mWebView;
	/**
	 * Package-private; set from the "urlName" extra in onCreate.
	 */
	String urlName="";
			
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.print_doc);
            mWebView =(WebView)findViewById(R.id.webview);
            mWebView.getSettings().setBuiltInZoomControls(true);
            // Scripts stay off while file access is on, so file URLs can be displayed.
            mWebView.getSettings().setJavaScriptEnabled(false);
            mWebView.getSettings().setAllowFileAccess(true);
            // MyWebViewClient keeps followed links inside this WebView.
            mWebView.setWebViewClient(new MyWebViewClient());
           
            final Button butPrintToPrinter =  (Button) findViewById(R.id.butPrintToPrinter);
            butPrintToPrinter.setOnClickListener(listPrint); //Кнопка печать
            
            final Bundle extras = getIntent().getExtras();
            urlName = extras.getString("urlName");
            Log.i("PrintDoc", urlName);
            mWebView.loadUrl(urlName);
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.print_menu, menu);            
            return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
            switch (item.getItemId()) {
            case R.id.itemPrintDoc:
            	StartPrint();
                    return true;
            }
            return super.onOptionsItemSelected(item);
    }
    
    private View.OnClickListener listPrint = new View.OnClickListener() {
		@Override
        public void onClick(final View v) {
        	StartPrint();
		}
	};
    
    /**
     * On API levels below 21 (Lollipop) this does nothing, because PrintManager and the WebView
     * print adapter are used only inside the version check.
     */
    public void StartPrint() {
    	//Android 5.0 Lollipop
   	 	if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
   		 	PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
   		 	String jobName = "Накладная";
   		 	// The adapter renders whatever page the WebView holds at the moment of the call;
   		 	// "Накладная.pdf" names the document it produces.
   		 	PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter(jobName+".pdf");
   		 	// The job title is the app name, a space and "Накладная". The attributes request A4,
   		 	// 300 by 300 dpi, colour and no margins as the job's starting settings.
   		 	printManager.print(getString(R.string.app_name)+" "+jobName, printAdapter, new PrintAttributes.Builder()
   		 			.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
   		 			.setResolution(new PrintAttributes.Resolution("id", "print", 300, 300))
   		 			.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
   		 			.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
   		 			.build());
   	 	}//Android 5
    }
    
    
    private class MyWebViewClient extends WebViewClient {
    	
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    // Loading the URL here and returning true keeps navigation in this view
                    // instead of handing it to another app.
                    view.loadUrl(url);
                    return true;
            }

    }

}
