/*
 * Shows a numeric keypad grid for typing an amount and saves that amount into the local "dolg"
 * table. Taps build the string sResult, and the save button parses it and updates the row selected
 * elsewhere through ComMod's shared cursor and position. The database is opened in onCreate and
 * closed in onDestroy.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public final class NumKB extends Activity {

    private static final String KEY = "KEY";
    /**
     * "0" marks an empty entry: the next key replaces it instead of being appended.
     */
    private String sResult = "0";
    private ArrayList<HashMap<String, Object>> myNum;
    private SimpleAdapter adpKB;

    private GridView listKB;
    private TextView resKB;

    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;

    final private ComMod comMod = new ComMod();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.numkb_2);

        listKB = (GridView) findViewById(R.id.gridKB);
        listKB.setOnItemClickListener(myItemClickListener);

        resKB = (TextView) findViewById(R.id.textResKB);
        resKB.setText(sResult);

        // Grid order sets the positions the click listener relies on: 0–8 are digits 1–9, 9 is
        // ".", 10 is "0" and 11 is "C". Reordering here breaks the switch below.
        myNum = new ArrayList<>();

        HashMap<String, Object> hm;
        hm = new HashMap<>();
        hm.put(KEY, "1");
        myNum.add(hm);
        hm = new HashMap<>();
        hm.put(KEY, "2");
        myNum.add(hm);
        hm = new HashMap<>();
        hm.put(KEY, "3");
        myNum.add(hm);
        hm = new HashMap<>();
        hm.put(KEY, "4");
        myNum.add(hm);
        hm = new HashMap<>();
        hm.put(KEY, "5");
        myNum.add(hm);
        hm = new HashMap<>();
        hm.put(KEY, "6");
        myNum.add(hm);
        hm = new HashMap<>();
        hm.put(KEY, "7");
        myNum.add(hm);
        hm = new HashMap<>();
        hm.put(KEY, "8");
        myNum.add(hm);
        hm = new HashMap<>();
        hm.put(KEY, "9");
        myNum.add(hm);
        hm = new HashMap<>();
        hm.put(KEY, ".");
        myNum.add(hm);
        hm = new HashMap<>();
        hm.put(KEY, "0");
        myNum.add(hm);
        hm = new HashMap<>();
        hm.put(KEY, "C");
        myNum.add(hm);

        adpKB = new SimpleAdapter(this, myNum, R.layout.numkb_but,
                new String[]{KEY},
                new int[]{R.id.textButNum});

        listKB.setAdapter(adpKB);

        // Kept writable for the lifetime of the activity, so saveMoney can update without
        // reopening.
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getWritableDatabase();
    }


    private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Stays empty for positions 9 and 11, so appending it changes nothing for those keys.
            String sDop = "";
            switch (position) {
                case 0:
                    sDop = "1";
                    break;
                case 1:
                    sDop = "2";
                    break;
                case 2:
                    sDop = "3";
                    break;
                case 3:
                    sDop = "4";
                    break;
                case 4:
                    sDop = "5";
                    break;
                case 5:
                    sDop = "6";
                    break;
                case 6:
                    sDop = "7";
                    break;
                case 7:
                    sDop = "8";
                    break;
                case 8:
                    sDop = "9";
                    break;
                case 10:
                    sDop = "0";
                    break;
            }

            // Example: "0" then 5 gives "5", and 0 on "0" stays "0". Pressing "." on "0" first
            // clears the entry to "" and then gives ".", which saveMoney cannot parse.
            if (sResult.equalsIgnoreCase("0"))
                sResult = sDop;
            else sResult = sResult + sDop;
            // position 9 is the decimal point, position 11 is delete
            if (position == 9) {
                if (!sResult.contains("."))
                    sResult = sResult + ".";
            }
            // Delete also drops a trailing point: "12.5" becomes "12." and then "12". A single
            // character resets to "0".
            if (position == 11)
                if (sResult.length() > 1) {
                    sResult = sResult.substring(0, sResult.length() - 1);
                    if (sResult.endsWith(".") && (sResult.length() > 1))
                        sResult = sResult.substring(0, sResult.length() - 1);
                } else sResult = "0";
            resKB.setText(sResult);
        }
    };

    /**
     * Handler for the layout's buttons. Save writes first, then closes the activity.
     */
    public void butOnClick(View v) {
        int id = v.getId();
        if (id == R.id.butExitKB) {
            finish();
        } else if (id == R.id.butSaveKB) {
            saveMoney();
            finish();
        }
    }

    /**
     * If the text cannot be parsed, it returns without writing anything. Otherwise it requires
     * ComMod.curDolg and ComMod.selPosDolg to be set by the caller, and it matches the row by its
     * docnom value.
     */
    private void saveMoney() {
        Double moneySum;
        try {
            moneySum = Double.parseDouble(sResult);
        } catch (NumberFormatException e) {
            return;
        }

        // parseDouble accepts "NaN", so this check keeps such a value out of moneysum.
        if (!Double.isNaN(moneySum)) {
            ComMod.curDolg.moveToPosition(ComMod.selPosDolg);
            // меняем строку, которую поймали
            int docnumColIndex = ComMod.curDolg.getColumnIndexOrThrow("docnom");

            String docnum = ComMod.curDolg.getString(docnumColIndex);

            ContentValues cv = new ContentValues();
            cv.put("moneysum", moneySum);
            String where = "(docnom = ?)";
            String[] whereArgs = new String[]{docnum};
            MyDB.update("dolg", cv, where, whereArgs);
            // перечитываем
            ComMod.curDolg.requery();
        }

    }

    @Override
    protected void onDestroy() {
        // Closes the helper opened in onCreate before the activity is torn down.
        MyDBHelper.close();
        super.onDestroy();
    }


}
