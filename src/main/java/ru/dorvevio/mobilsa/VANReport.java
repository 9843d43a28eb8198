/*
 * Builds an HTML stock report from the price table for the current price base and shows it in a
 * WebView. onCreate opens the database read-only and starts a LoadRepTask. Choosing a filter in
 * the dialog sets fMode and starts a new task. Each task shows a progress dialog, runs loadRep off
 * the UI thread, which queries getOst and writes van-rep.html, and then loads that file into the
 * WebView. The back key steps through the WebView's history before it leaves the activity.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.FileWriter;
import java.io.IOException;

// ****************************************************************************
// Отчет по всем товарам с учетом количестваа
// ****************************************************************************
final public class VANReport extends Activity {

    private final ComMod comMod = new ComMod();

    private Button butSelRepT;

    /**
     * Index into fModeName and selector in getOst: 0 means quantity > 0, 1 means >= 0, 2 means =
     * 0.
     */
    private Integer fMode = 0;

    final CharSequence[] fModeName = {"Остаток > 0", "Остаток >= 0", "Остаток = 0"};

    private WebView mWebView;

    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;

    private String url = ComMod.getDirReports()+"/"+ "van-rep.html";

    /**
     * Identifies the progress dialog to showDialog, onCreateDialog and removeDialog.
     */
    static final int PROGRESS_DIALOG_ID = 3;

    // ************************************************************************
    // Создание ****************************************************************
    // ************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ComMod.flagBlack) setTheme(android.R.style.Theme);
        setContentView(R.layout.van_rep);

        butSelRepT = findViewById(R.id.butSelRepT);
        butSelRepT.setText(fModeName[0]);

        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(false);
        // File access is needed because the report is a local file; JavaScript stays off since the
        // page is plain HTML.
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        MyDBHelper = new DBHelper(this,comMod.getVerDB());
        MyDB = MyDBHelper.getReadableDatabase();
        // The first report is built with fMode 0, matching the initial button text.
        new LoadRepTask().execute();
    }

    // ************************************************************************
    // Процедура обработки нажатия кнопок **************************************
    // ************************************************************************
    public void butOnClick(View view) {
        Integer id;
        id = view.getId();
        if (id == R.id.butSelRepT) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Фильтр по количеству");
            // setItems passes the index of the chosen entry to aDialListenerMode as which.
            builder.setItems(fModeName, aDialListenerMode);
            builder.show();
        }
    }

    // ************************************************************************
    // Загрузка остатков *******************************************************
    // ************************************************************************
    private Cursor getOst(){
        String tsql;
        String sort = "name" + " COLLATE LOCALIZED ASC";
        String cA[] =  new String[2];
        // The default branch covers mode 0 and any value other than 1 or 2.
        switch (this.fMode) {
            case 1:
                tsql = "("+"pricename"+" = ?)AND("+"ostkol"+" >= ?)";
                break;
            case 2:
                tsql = "("+"pricename"+" = ?)AND("+"ostkol"+" = ?)";
                break;
            default:
                tsql = "("+"pricename"+" = ?)AND("+"ostkol"+" > ?)";
        }
        // Only rows of the current price base are selected, compared against the bound threshold
        // "0".
        cA[0] = comMod.getBazaName();
        cA[1] = "0";
        String fCols[] = null;
        if(MyDB.isOpen()) {return MyDB.query("price",fCols,tsql,cA,null,null,sort);}
        else{ return null;}
    }

    // ****************************************************************************
    private void loadRep() {
        Cursor curRep = getOst();
        StringBuilder mOut = new StringBuilder(65536);
        if (curRep != null) {
            String sName;
            Double dOst, dCen;
            try{
                // Each product becomes one table row numbered from 1. For example, i = 0 with
                // quantity 5 and price 12.5 yields a row whose first cell is 1, followed by the
                // name and the values formatted by fCount and fCen.
                for (int i = 0; i < curRep.getCount(); i++) {
                    curRep.moveToPosition(i);
                    // Наименование, остаток и цена товара
                    sName = curRep.getString(curRep.getColumnIndexOrThrow("name"));
                    dOst = curRep.getDouble(curRep.getColumnIndexOrThrow("ostkol"));
                    dCen = curRep.getDouble(curRep.getColumnIndexOrThrow("cen"));
                    mOut.append("<tr><td>" +(i+1)+ "</td><td>" +sName+ "</td><td>"+comMod.fCount.format(dOst) + "</td><td>" + ComMod.fCen.format(dCen) + "</td></tr>");
                }
            }catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                // The cursor is closed whether the loop finishes or throws.
                curRep.close();
            }
        }
        // The file is rewritten on every run, even when the cursor is null, which leaves an empty
        // table.
        try (FileWriter writer = new FileWriter(url)) {
            writer.write("<html lang=\"ru-RU\"> <head> <meta charset=\"UTF-8\" /> </head> <body> <p> <table border=\"1\">");
            writer.write(mOut.toString());
            writer.write("</table>" +
                    " </p> </body>" +
                    "\t</html>");
            writer.flush();
        } catch (IOException e) {e.printStackTrace();}
    }

    // ****************************************************************************
    // Отрабатываем выбор режима фильтра в диалоге ********************************
    // ****************************************************************************
    private DialogInterface.OnClickListener aDialListenerMode = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // which is the index of the chosen item, so it indexes fModeName directly.
            fMode = which;
            // A fresh task is needed each time because an AsyncTask instance can be executed only
            // once.
            new LoadRepTask().execute();
            butSelRepT.setText("Фильтр по количеству " + fModeName[fMode]);
        }
    };

    // ************************************************************************
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PROGRESS_DIALOG_ID:
                // Created on the first showDialog; removeDialog in onPostExecute discards it, so
                // each run builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Загрузка отчета ...");
                return progressDialog;
            default:
                return null;
        }
    }

    // ************************************************************************
    private class LoadRepTask extends AsyncTask<String, Integer, Boolean> {
        protected Boolean doInBackground(String... urls) {
            // Runs on a background thread, so the query and the file write stay off the UI thread;
            // the views are touched only in onPreExecute and onPostExecute.
            loadRep();
            return null;
        }
        @Override
        public void onPreExecute() {
            showDialog(PROGRESS_DIALOG_ID);
        }
        @Override
        public void onProgressUpdate(Integer... progress) {}
        @Override
        public void onPostExecute(Boolean result) {
            // Runs after loadRep has finished writing the file, so the WebView reads the complete
            // report.
            mWebView.loadUrl("file://" + url);
            removeDialog(PROGRESS_DIALOG_ID);
        }
    }

    // ************************************************************************
    private class MyWebViewClient extends WebViewClient {
        /**
         * Loading the URL here and returning true keeps link navigation inside this WebView
         * instead of passing it to another app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    // ************************************************************************
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
