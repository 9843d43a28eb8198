/*
 * Shows rows of the dolg table in a list, lets the user record payments against them, and exports
 * the paid rows. onCreate opens a writable database through DBHelper. Each onResume or checkbox
 * click rebuilds the list: with cBoxAll checked it shows all rows whose moneysum is above zero,
 * otherwise every row of the customer whose code comMod.getKlCode() returns. The long-press menu
 * passes the chosen row to onContextItemSelected through the static fields ComMod.selPosDolg and
 * ComMod.curDolg, so the menu must be built before an item is handled. Export writes the rows with
 * moneysum above zero as XML to dolg.zz, and both payment actions call saveGPS, which may add a
 * gps_tab row.
 */
package ru.dorvevio.mobilsa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

@SuppressLint("UseCompatLoadingForDrawables")
public final class Dolg extends Activity {

    @SuppressWarnings("FieldCanBeLocal")
    private ListView listDolg;
    @SuppressWarnings("FieldCanBeLocal")
    private Button butKlDolg;
    @SuppressWarnings("FieldCanBeLocal")
    private CheckBox cBoxAll;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView infoM;

    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;

    private final ComMod comMod = new ComMod();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView, because views inflated earlier keep the
        // theme they were built with.
        if (ComMod.flagBlack) {
            setTheme(android.R.style.Theme);
        }
        setContentView(R.layout.dolg);
        butKlDolg = findViewById(R.id.butKlDolg);
        cBoxAll = findViewById(R.id.cBoxAll);
        listDolg = findViewById(R.id.listDolg);
        registerForContextMenu(listDolg);
        infoM = findViewById(R.id.textInfoM);
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // A writable handle is needed because the full-payment action updates dolg rows and
        // saveGPS inserts into gps_tab through this same connection.
        MyDB = MyDBHelper.getWritableDatabase();
    }

    protected void onResume() {
        super.onResume();
        // An empty customer name shows the bare placeholder label instead of a name.
        if (!comMod.getKlName().equalsIgnoreCase("")) {
            butKlDolg.setText("Покупатель " + comMod.getKlName());
        } else {
            butKlDolg.setText("Покупатель...");
        }
        // The list is rebuilt on every resume, so it follows any change to comMod's customer code,
        // or to the table, made while another screen was in front.
        loadDolg();
    }

    @SuppressWarnings("MagicConstant")
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.money_menu, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Only the position is kept here. onContextItemSelected moves ComMod.curDolg to it, which
        // relies on curDolg still being the cursor behind this list.
        ComMod.selPosDolg = info.position;
    }

    @SuppressLint({"NonConstantResourceId", "Range"})
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.money_all:
                ComMod.curDolg.moveToPosition(ComMod.selPosDolg);
                // Full payment copies the row's dolgsum into moneysum. For example, dolgsum 1500.0
                // becomes moneysum 1500.0, and in the all-customers view that row then meets the
                // moneysum > 0 filter.
                String mDocNom = ComMod.curDolg.getString(ComMod.curDolg.getColumnIndexOrThrow("docnom"));
                Double mDolgSum = ComMod.curDolg.getDouble(ComMod.curDolg.getColumnIndexOrThrow("dolgsum"));
                String mKlCode = ComMod.curDolg.getString(ComMod.curDolg.getColumnIndexOrThrow("codekl"));
                ContentValues values = new ContentValues();
                values.put("moneysum", mDolgSum);
                // The update matches on docnom rather than _id, so every row sharing this document
                // number gets its moneysum set to this row's dolgsum.
                String where = "(docnom = ?)";
                String[] whereArgs = {mDocNom};
                MyDB.update("dolg", values, where, whereArgs);
                // The cursor is re-run so the list shows the new moneysum, and getInfoSum then
                // recounts the totals from the table.
                ComMod.curDolg.requery();
                getInfoSum();
                // The customer code is read before requery, so the location record uses the row
                // that was chosen even if requery reorders the rows.
                saveGPS(MyLL.getLastLoc(), 2, mKlCode);
                return true;
            case R.id.money_part:
                // Partial payment writes nothing to dolg here. It only logs the location for the
                // row's customer and then opens NumKB.
                ComMod.curDolg.moveToPosition(ComMod.selPosDolg);
                String cCodeKl = ComMod.curDolg.getString(ComMod.curDolg.getColumnIndexOrThrow("codekl"));
                saveGPS(MyLL.getLastLoc(), 2, cCodeKl);
                startActivity(new Intent().setClass(this, NumKB.class));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dolg_menu, menu);
        return true;
    }

    @SuppressLint("NonConstantResourceId")
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemTrust:
                startActivity(new Intent().setClass(this, Trust.class));
                return true;
            case R.id.itemSendM:
                saveToFile();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @SuppressLint("NonConstantResourceId")
    public void butOnClick(View v) {
        switch (v.getId()) {
            case R.id.butSendM:
                saveToFile();
                break;
            // The checkbox is routed through this handler as well, because toggling it switches
            // both the query filter and the row layout in loadDolg.
            case R.id.cBoxAll:
                loadDolg();
                break;
            case R.id.butKlDolg:
                Intent intent = new Intent().setClass(this, Klients.class);
                intent.putExtra("mode", 1);
                startActivity(intent);
                break;
            case R.id.butTrust:
                startActivity(new Intent().setClass(this, Trust.class));
                break;
        }
    }

    /**
     * The cursor is also published in ComMod.curDolg, because the context-menu handlers read rows
     * from it. The result is null when the database is closed. The cursor of the list's previous
     * adapter is closed once the new adapter is set.
     */
    private void loadDolg() {
        // The old cursor is taken before the adapter is replaced and closed only after the new
        // adapter is set, so the list is never bound to a closed cursor.
        Cursor curOld = (listDolg.getAdapter() != null) ? ((SimpleCursorAdapter) listDolg.getAdapter()).getCursor() : null;
        ComMod.curDolg = getDolg();
        // The all-customers view shows only the customer name and paid sum. The single-customer
        // view shows date, number, dolgsum and moneysum for each document.
        if (cBoxAll.isChecked()) {
            String[] from = {"namekl", "moneysum"};
            int[] to = {R.id.textNameKl, R.id.textMoneySum};
            SimpleCursorAdapter adpMail = new SimpleCursorAdapter(this, R.layout.dolg_row_all, ComMod.curDolg, from, to);
            listDolg.setAdapter(adpMail);
            // The binder formats only the two sum views. Every other mapped column keeps the
            // adapter's default text binding.
            adpMail.setViewBinder(new InfoBinder());
        } else {
            String[] from = {"docdate", "docnom", "dolgsum", "moneysum"};
            int[] to = {R.id.textDocDate, R.id.textDocNom, R.id.textDolgSum, R.id.textMoneySum};
            SimpleCursorAdapter adpMail = new SimpleCursorAdapter(this, R.layout.dolg_row, ComMod.curDolg, from, to);
            listDolg.setAdapter(adpMail);
            adpMail.setViewBinder(new InfoBinder());
        }
        if (curOld != null) curOld.close();
        getInfoSum();
    }

    private Cursor getDolg() {
        // LOCALIZED is SQLite's locale-aware collation on Android, so document numbers are sorted
        // as text under the device locale.
        String orderBy = "docnom COLLATE LOCALIZED ASC";
        if (MyDB.isOpen()) {
            if (cBoxAll.isChecked()) {
                String select = "(moneysum > 0)";
                return MyDB.query("dolg", null, select, null, null, null, orderBy);
            } else {
                // Unlike the all-customers filter, this returns every row of the customer,
                // including rows with moneysum 0, so unpaid documents can be picked for payment.
                String select = "codekl = ?";
                String[] selectArgs = {comMod.getKlCode()};
                return MyDB.query("dolg", null, select, selectArgs, null, null, orderBy);
            }
        } else {
            return null;
        }
    }

    @SuppressLint("Range")
    public void getInfoSum() {
        Double dSumAll, dSumKl;
        int mCount, mCountKl;
        if (MyDB.isOpen()) {
            // The query has aggregates and no GROUP BY, so it always yields exactly one row. That
            // is why moveToPosition(0) is used without a check.
            String[] mProj = new String[]{
                    "_id",
                    "COUNT(moneysum) AS COUNT",
                    "SUM(moneysum) AS SUM"
            };
            // The customer code argument is built once but only bound by the second query.
            String[] selectArgs = {comMod.getKlCode()};

            // The first query totals paid rows of all customers, and the second adds the customer
            // filter. Example: moneysum 500 and 250 for customer A and 100 for customer B give "3,
            // 850" overall and "2, 750" for A.
            String select = "(moneysum > 0)";
            Cursor curSum = MyDB.query("dolg", mProj, select, null, null, null, null);
            curSum.moveToPosition(0);
            int columnCountIndex = curSum.getColumnIndexOrThrow("COUNT");
            int columnSumIndex = curSum.getColumnIndexOrThrow("SUM");
            mCount = curSum.getInt(columnCountIndex);
            dSumAll = curSum.getDouble(columnSumIndex);
            curSum.close();

            select = "(moneysum > 0)AND(codekl = ?)";
            curSum = MyDB.query("dolg", mProj, select, selectArgs, null, null, null);
            curSum.moveToPosition(0);
            columnCountIndex = curSum.getColumnIndexOrThrow("COUNT");
            columnSumIndex = curSum.getColumnIndexOrThrow("SUM");
            mCountKl = curSum.getInt(columnCountIndex);
            dSumKl = curSum.getDouble(columnSumIndex);
            curSum.close();
        } else {
            // When the database is closed, both lines of the summary show zero counts and zero
            // sums.
            dSumAll = 0.0;
            dSumKl = 0.0;
            mCount = 0;
            mCountKl = 0;
        }
        // Both sums go through ComMod.fSum, the same formatter InfoBinder uses for list cells, so
        // the totals match how the rows are shown.
        infoM.setText("Всего оплат " + mCount + " на сумму " + ComMod.fSum.format(dSumAll) + " руб.\nОплат от покупателя " + mCountKl + " на сумму " + ComMod.fSum.format(dSumKl) + " руб.");
    }

    /**
     * The file is overwritten on each export. When there are no paid rows writeXml returns null
     * and any earlier dolg.zz is left as it was. A failed write is told to the user.
     */
    public void saveToFile() {
        String sXML = writeXml();
        if (sXML != null) {
            try (FileWriter fw = new FileWriter(ComMod.getDirOut() + "/dolg.zz")) {
                fw.write(sXML);
                fw.flush();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Ошибка при сохранении файла !", Toast.LENGTH_LONG).show();
            }
        }
    }

    private Cursor getSendM() {
        // The filter is the same as the all-customers view, but no order is given, so rows are
        // exported in whatever order SQLite returns them.
        String select = "(moneysum > 0)";
        if (MyDB.isOpen()) {
            return MyDB.query("dolg", null, select, null, null, null, null);
        } else {
            return null;
        }
    }

    @SuppressLint("Range")
    private String writeXml() {
        Cursor cursor = getSendM();
        // An empty result also returns null, so saveToFile writes nothing when no row has been
        // paid.
        if (cursor != null && cursor.getCount() > 0) {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            try {
                serializer.setOutput(writer);
                // The serializer adds no indentation, so the CRLF and tab text calls below lay the
                // XML out by hand.
                serializer.startDocument("UTF-8", true);
                serializer.text("\r\n");
                serializer.startTag("", "NewDataSet");
                serializer.text("\r\n");
                // Each row becomes one Dolg element with children in a fixed order: CodeKl,
                // DocDate, DocNom, DocSum, DolgSum, MoneySum, CodeOrg, Prim01, Prim02. Prim01 and
                // Prim02 are always written empty.
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    serializer.startTag("", "Dolg");
                    serializer.text("\r\n\t");
                    serializer.startTag("", "CodeKl");
                    serializer.text(cursor.getString(cursor.getColumnIndexOrThrow("codekl")));
                    serializer.endTag("", "CodeKl");
                    serializer.text("\r\n\t");
                    serializer.startTag("", "DocDate");
                    serializer.text(cursor.getString(cursor.getColumnIndexOrThrow("docdate")));
                    serializer.endTag("", "DocDate");
                    serializer.text("\r\n\t");
                    serializer.startTag("", "DocNom");
                    serializer.text(cursor.getString(cursor.getColumnIndexOrThrow("docnom")));
                    serializer.endTag("", "DocNom");
                    serializer.text("\r\n\t");
                    serializer.startTag("", "DocSum");
                    serializer.text(cursor.getString(cursor.getColumnIndexOrThrow("docsum")));
                    serializer.endTag("", "DocSum");
                    serializer.text("\r\n\t");
                    serializer.startTag("", "DolgSum");
                    serializer.text(cursor.getString(cursor.getColumnIndexOrThrow("dolgsum")));
                    serializer.endTag("", "DolgSum");
                    serializer.text("\r\n\t");
                    serializer.startTag("", "MoneySum");
                    // Only moneysum is read as a number and formatted with ComMod.fCenXML. The
                    // other fields are copied as the stored text.
                    Double dSum = cursor.getDouble(cursor.getColumnIndexOrThrow("moneysum"));
                    serializer.text(ComMod.fCenXML.format(dSum));
                    serializer.endTag("", "MoneySum");
                    serializer.text("\r\n\t");
                    serializer.startTag("", "CodeOrg");
                    serializer.text(cursor.getString(cursor.getColumnIndexOrThrow("codeorg")));
                    serializer.endTag("", "CodeOrg");
                    serializer.text("\r\n\t");
                    serializer.startTag("", "Prim01");
                    serializer.text("");
                    serializer.endTag("", "Prim01");
                    serializer.text("\r\n\t");
                    serializer.startTag("", "Prim02");
                    serializer.text("");
                    serializer.endTag("", "Prim02");
                    serializer.text("\r\n");
                    serializer.endTag("", "Dolg");
                    serializer.text("\r\n");
                }
                serializer.endTag("", "NewDataSet");
                serializer.text("\r\n");
                serializer.endDocument();
                return writer.toString();
            } catch (Exception e) {
                // Any serializer failure is rethrown unchecked, so it passes through saveToFile,
                // whose catch covers only IOException.
                throw new RuntimeException(e);
            } finally {
                // The finally block closes the cursor whether serialization succeeds or throws.
                cursor.close();
            }
        } else {
            // A cursor with zero rows is still open and must be closed before returning null.
            if (cursor != null) cursor.close();
            return null;
        }
    }

    /**
     * Adds one gps_tab row only when the database is open and comMod.isOrg1() is true. The row
     * holds comMod.getDir(), the customer code, MyLL's GPS status and the given status.
     */
    private void saveGPS(Location location, Integer status, String clCode) {
        if (MyDB.isOpen()) {
            if (comMod.isOrg1()) {
                ContentValues cv = new ContentValues();
                cv.put("name", comMod.getDir());
                cv.put("code", clCode);
                cv.put("gps_status", MyLL.getStatus());
                cv.put("status", status);
                Long time = 0L;
                // With a fix, coordinates, accuracy and time come from MyLL. Without one, lat, lon
                // and accuracy are the string "0", and the time is the current moment formatted as
                // dd.MM.yyyy HH:mm:ss in GMT+03:00.
                if (location != null) {
                    cv.put("lat", MyLL.getLat(location));
                    cv.put("lon", MyLL.getLon(location));
                    cv.put("gps_ac", MyLL.getAc(location));
                    cv.put("gps_time", MyLL.getTimeStr(location, time));
                } else {
                    cv.put("lat", "0");
                    cv.put("lon", "0");
                    cv.put("gps_ac", "0");
                    SimpleDateFormat mFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                    mFormat.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
                    Calendar calendar = Calendar.getInstance();
                    if (time > 0) {
                        calendar.setTimeInMillis(time);
                    }
                    cv.put("gps_time", mFormat.format(calendar.getTime()));
                }
                MyDB.insert("gps_tab", null, cv);
            }
        }
    }

    /**
     * Returning false for views other than the two sum fields lets SimpleCursorAdapter bind them
     * itself. Returning true marks the view as already filled.
     */
    private static class InfoBinder implements SimpleCursorAdapter.ViewBinder {

        public boolean setViewValue(View view, Cursor cursor, int index) {
            boolean wasBound = false;
            switch (view.getId()) {
                // Both sum columns are read as doubles and shown through ComMod.fSum, so the list
                // shows formatted amounts instead of the raw stored value.
                case R.id.textDolgSum:
                    Double dSum = cursor.getDouble(index);
                    TextView tv = ((TextView) view);
                    tv.setText(ComMod.fSum.format(dSum));
                    wasBound = true;
                    break;
                case R.id.textMoneySum:
                    dSum = cursor.getDouble(index);
                    tv = ((TextView) view);
                    tv.setText(ComMod.fSum.format(dSum));
                    wasBound = true;
                    break;
            }
            return wasBound;
        }
    }

}
