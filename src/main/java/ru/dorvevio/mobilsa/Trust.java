/*
 * Shows the debt records from the dolg table in a list, lets the user flag records for ordering,
 * and exports the flagged ones to a text file. loadTrust builds the list from getTrust, which
 * reads the cBoxOnly checkbox to show either all rows or only those whose trustflag is "TRUE". A
 * long click flips a row's flag in the database, refreshes the shared curTrust cursor and
 * recomputes the totals. getInfoSum always totals the flagged rows, whatever the checkbox state.
 * saveToFile writes those same flagged rows, via getSendM and writeTxt, as semicolon-separated
 * lines to trust.zz.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;

// ****************************************************************************
// Заказы (под заказ)
// ****************************************************************************
final public class Trust extends Activity {

    /**
     * Instance used here only for getVerDB when opening the database; the formatters and the theme
     * flag are read statically from ComMod.
     */
    private final ComMod comMod = new ComMod();

    private TextView infoTrust;
    private ListView listTrust;
    private CheckBox cBoxOnly;

    /**
     * Cursor behind the list, shared by loadTrust, which replaces it, and the long-click listener,
     * which moves and requeries it.
     */
    private Cursor curTrust;

    private DBHelper MyDBHelper;
    /**
     * Opened writable in onCreate because the long-click listener updates rows; each query method
     * checks isOpen before using it.
     */
    private SQLiteDatabase MyDB;

    // ************************************************************************
    // Создание ****************************************************************
    // ************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView, or the inflated views keep the default
        // theme.
        if (ComMod.flagBlack) setTheme(android.R.style.Theme);
        setContentView(R.layout.trust); // активити

        cBoxOnly = findViewById(R.id.cBoxSelectOnly);

        listTrust = findViewById(R.id.listTrust);
        // Long click is the only place in this screen where a row's flag is changed.
        listTrust.setLongClickable(true);
        listTrust.setOnItemLongClickListener(myItemLongClickListener);

        infoTrust = findViewById(R.id.textInfoTrust);
        MyDBHelper = new DBHelper(this,comMod.getVerDB());
        MyDB = MyDBHelper.getWritableDatabase();
    }

    // ************************************************************************
    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate rebuilds the list on first display and again on
        // each return to the screen.
        loadTrust();
    }

    // ************************************************************************
    // Создадим меню ***********************************************************
    // ************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trust_menu, menu);
        return true;
    }

    // ************************************************************************
    // Обработка нажатий на меню ***********************************************
    // ************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itemSendTrustM) {
            saveToFile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ************************************************************************
    // Процедура обработки нажатия кнопок **************************************
    // ************************************************************************
    public void butOnClick(View view) {
        Integer id;
        id = view.getId();
        // Clicking the checkbox re-runs loadTrust, which reads the new checked state inside
        // getTrust.
        if (id == R.id.butSendTrustM) {saveToFile();}
        else if (id == R.id.cBoxSelectOnly) {loadTrust();}
    }

    // ************************************************************************
    private void loadTrust() {
        // Runs on every resume and every checkbox click, so the list always reflects the current
        // checkbox state. The long-click handler moves this same cursor, so it must be the one
        // passed to the adapter. The cursor it replaces is closed once the new adapter is set.
        Cursor curOld = curTrust;
        curTrust = getTrust();
        // The from and to arrays pair up by index: column from[i] is displayed in view to[i], e.g.
        // dolgsum goes to textDolgSum.
        String from[] = new String[5];
        int[] to = new int[5];
        from[0] = ("docdate"); to[0] = R.id.textDocDate;
        from[1] = ("docnom"); to[1] = R.id.textDocNom;
        from[2] = ("dolgsum"); to[2] = R.id.textDolgSum;
        from[3] = ("namekl"); to[3] = R.id.textNameKl;
        from[4] = ("trustflag"); to[4] = R.id.textTrustFlag;
        SimpleCursorAdapter scAdapter = new SimpleCursorAdapter(this,R.layout.trust_row,curTrust,from,to
        );
        listTrust.setAdapter(scAdapter);
        if (curOld != null) curOld.close();
        // The binder takes over textDolgSum and textTrustFlag; the other three columns use the
        // adapter's default text binding.
        scAdapter.setViewBinder(new InfoBinder());
        // The totals are refreshed with every reload, but they count flagged rows regardless of
        // the checkbox.
        getInfoSum();
    }

    // ************************************************************************
    private Cursor getTrust() {
        Cursor returnCur = null;
        Boolean isCheck = cBoxOnly.isChecked();
        String tsql;
        String paramTrust[] = new String[1];
        // Sorts ascending by document number using Android's LOCALIZED collation.
        String fOrder = "docnom" + " COLLATE LOCALIZED ASC";
        // If the database is closed, null is returned and the adapter is given a null cursor.
        if(MyDB.isOpen()) {
            if(isCheck) {
                tsql = "("+"trustflag"+" = ?)";
                // Flags are stored as the text "TRUE" or "FALSE", so the filter binds a string
                // rather than a boolean.
                paramTrust[0] = "TRUE";
                returnCur = MyDB.query("dolg",null,tsql,paramTrust,null,null,fOrder);
            }
            else {
                returnCur = MyDB.query("dolg",null,null,null,null,null,fOrder);
            }
        }
        return returnCur;
    }

    // ************************************************************************
    // Итоги выборки ***********************************************************
    // ************************************************************************
    public void getInfoSum() {
        // These zero defaults remain when the database is closed or the query yields no row, so
        // the label then shows zero.
        Double Sum = 0.0;
        Integer cntInt = 0;
        if(MyDB.isOpen()) {
            Cursor infoCur;
            String cQ =  "(" + "trustflag" + " = ?)";
            String[] cC = new String[3];
            cC[0] = "_id";
            cC[1] = "COUNT(" + "dolgsum" + ") AS COUNT";
            cC[2] = "SUM(" + "dolgsum" + ") AS TOTALSUM";
            String[] cA = new String[1];
            cA[0] = "TRUE";
            // An aggregate query over the flagged rows: two flagged debts of 100 and 250.5 give
            // COUNT 2 and TOTALSUM 350.5, which are then formatted by fCount and fSum.
            infoCur = MyDB.query("dolg", cC, cQ, cA, null, null, null);
            if ((infoCur != null) && (infoCur.getCount() > 0)) {
                infoCur.moveToPosition(0);
                cntInt = infoCur.getInt(infoCur.getColumnIndexOrThrow("COUNT"));
                Sum = infoCur.getDouble(infoCur.getColumnIndexOrThrow("TOTALSUM"));
                infoCur.close();
            }
        }
        String ratTxt = "";
        String msgInfo;
        msgInfo = ratTxt+"Выбрано всего "+ComMod.fCount.format(cntInt)+"\n"+
                "на сумму "+ ComMod.fSum.format(Sum)+" руб.";
        infoTrust.setText(msgInfo);
    }


    // ************************************************************************
    // Сохранение в файл данных ************************************************
    // ************************************************************************
    public void saveToFile() {
        String fBuffer;

        fBuffer = writeTxt();
        // FileWriter truncates any existing trust.zz in ComMod's output directory.
        String fn = ComMod.getDirOut()+"/"+"trust.zz";
        try (FileWriter fwriter = new FileWriter(fn)) {
            // When writeTxt returns null (database closed or no flagged rows), the file is still
            // created and left empty.
            if(fBuffer != null) fwriter.write(fBuffer);
            fwriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // Only failure is reported to the user; a successful save shows no message.
            Toast.makeText(this, "Ошибка при сохранении файла !", Toast.LENGTH_LONG).show();
        }
    }

    // ************************************************************************
    private Cursor getSendM() {
        // Same flag filter as the checked branch of getTrust, but with no ORDER BY, so the export
        // order is whatever SQLite returns.
        String tsql = "("+"trustflag"+" = ?)";
        String[] paramTrust = new String[1];
        paramTrust[0] = "TRUE";
        if(MyDB.isOpen()) {
            return MyDB.query("dolg",null,tsql,paramTrust,null,null,null);
        } else {return null;}
    }

    private String writeTxt() {
        Cursor scurTrust;
        String docDate, docNom, dolgSum;
        String codeKl;
        String delimetr, e_odnstr;
        // Each field is followed by ';' and each record ends with ";\r\n". A row with number 15,
        // sum 1200 and client code 42 becomes its date followed by ";15;1200;42;\r\n".
        delimetr = ";"; e_odnstr = ";\r\n";
        scurTrust = getSendM();
        if (scurTrust == null) {return null;}
        // With no flagged rows the cursor is closed here, because the finally block below is never
        // reached.
        if (scurTrust.getCount()<1) {scurTrust.close(); return null;}
        StringWriter Swriter = new StringWriter();
        Integer tRow = scurTrust.getCount();
        try {
            for (int i = 0; i < tRow; i++) {
                scurTrust.moveToPosition(i);
                docDate = scurTrust.getString(scurTrust.getColumnIndexOrThrow("docdate"));
                docNom = scurTrust.getString(scurTrust.getColumnIndexOrThrow("docnom"));
                // The sum is read as a string, so the export keeps the stored value rather than
                // the fSum display format.
                dolgSum = scurTrust.getString(scurTrust.getColumnIndexOrThrow("dolgsum"));
                codeKl = scurTrust.getString(scurTrust.getColumnIndexOrThrow("codekl"));
                Swriter.write(docDate+delimetr+docNom+delimetr+dolgSum+delimetr+codeKl+e_odnstr);
            }
            return Swriter.toString();
        }
        catch (Exception e) {
            // Any read error is rethrown unchecked; the finally block closes the cursor on both
            // the success and the error path.
            throw new RuntimeException(e);
        }
        finally {scurTrust.close();}
    }

    // ************************************************************************
    // *****            Обработчики нажатий на кнопки               ***********
    // ************************************************************************
    // ************************************************************************
    // *****            Обработчик длинного нажатия                 ***********
    // ************************************************************************
    private ListView.OnItemLongClickListener myItemLongClickListener = new ListView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            // The list position equals the cursor position because the adapter is bound directly
            // to curTrust.
            curTrust.moveToPosition(position);
            // Rows are identified by the id column, not by the adapter's _id.
            String n_zk = Integer.toString( curTrust.getInt(curTrust.getColumnIndexOrThrow("id")));
            // parseBoolean ignores case and yields false for null or any other text, so every
            // value except "true" (in any case) is switched to "TRUE".
            Boolean fl =  Boolean.parseBoolean(curTrust.getString(curTrust.getColumnIndexOrThrow("trustflag")));
            ContentValues cVal;
            cVal = new ContentValues();
            if (fl) {cVal.put("trustflag","FALSE");}
            else {cVal.put("trustflag","TRUE");}
            String whereClause = "("+"id"+" = ?)";
            String[] whereArgs = new String[] {n_zk};
            MyDB.update("dolg", cVal, whereClause, whereArgs);
            // requery refreshes the cursor in place, so the adapter shows the new flag. With the
            // "only" checkbox set, a row that was just unflagged drops out of the list.
            curTrust.requery();
            getInfoSum();
            return false;
        }
    };


    // ************************************************************************
    // *****           Свой вложенный биндер                        ***********
    // ************************************************************************
    private static class InfoBinder implements SimpleCursorAdapter.ViewBinder {
        /**
         * Returning true tells the adapter this view has been filled; returning false lets it
         * apply its default binding.
         */
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // Форматирование суммы долга.
            if (view.getId() == R.id.textDolgSum) {
                ((TextView) view).setText(ComMod.fSum.format(cursor.getDouble(columnIndex)));
                return true;
            }
            if (view.getId() == R.id.textTrustFlag) {
                // Matches case-insensitively, so flagged rows show "Заказать" and all others show
                // blank.
                String s = cursor.getString(columnIndex);
                if ("TRUE".equalsIgnoreCase(s)) {
                    ((TextView) view).setText("Заказать");
                } else {
                    ((TextView) view).setText("");
                }
                return true;
            }
            return false;
        }
    }

}
