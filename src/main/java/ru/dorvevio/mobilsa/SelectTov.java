/*
 * Shows one row of a price or order table and lets the user set its quantity, a discount or markup
 * percentage and, in one case, a note, then writes them back to the database. The row is the one
 * at comMod.selPosPrice in the cursor comMod.curPrice. videoPos loads that row into the fields and
 * the screen, and saveCount writes the fields back with an update and requeries the cursor. Row
 * moves, menu actions, the group button and the OK button all call saveCount first, so edits on
 * the current row are stored before the cursor is repositioned or refreshed. The price and
 * percentage editors are kept in step through the shared field sale. Bulk discounts and markups go
 * through list dialogs whose chosen item index is the percentage.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class SelectTov extends Activity {

    /**
     * The helper and the writable database are opened in onCreate and closed through the helper in
     * onDestroy. All updates and the last-purchase lookup go through MyDB.
     */
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    private EditText editKol;
    private EditText editCen;
    private EditText editProc;
    private EditText editPrimRet;
    private TextView textInfoT;

    /**
     * selectMode comes from the "mode" extra and selMode from the optional "selMode" extra, which
     * defaults to 0. Together they pick the price name that comMod.getPrcName gives to every WHERE
     * clause.
     */
    private Integer selectMode, selMode = 0;

    /**
     * The table every update targets: "zakaz" when selMode is 1, otherwise "price".
     */
    private String selTab = "";

    private final ComMod comMod = new ComMod();


    /**
     * These are the values of the current row, loaded by videoPos: stored quantity, package size,
     * discount percent (negative for a markup), base price and purchase price. sale is also
     * rewritten by the price and percentage editors, and it is the value saveCount stores.
     */
    private Double sCount = 0.0;
    private Double mip = 1.0;
    private Double sale = 0.0;
    private Double cen = 0.0;
    private Double zCen = 0.0;

    /**
     * Wires the buttons and editors, opens the database, reads the extras and shows the current
     * row. This must happen before any listener can fire, since they all use MyDB, selTab and the
     * editors set up here.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_tov);

        Button butYes = (Button) findViewById(R.id.butYes);
        Button butNo = (Button) findViewById(R.id.butNo);
        butYes.setOnClickListener(listYes);
        butNo.setOnClickListener(listNo);

        Button butPlusMP = (Button) this.findViewById(R.id.butPlusMP);
        Button butMinusMP = (Button) this.findViewById(R.id.butMinusMP);
        Button butPlus1 = (Button) this.findViewById(R.id.butPlus1);
        Button butMinus1 = (Button) this.findViewById(R.id.butMinus1);
        Button butSaleGr = (Button) this.findViewById(R.id.butSaleGr);
        ImageButton imButPrev = (ImageButton) this.findViewById(R.id.imButPrev);
        ImageButton imButNext = (ImageButton) this.findViewById(R.id.imButNext);
        butPlusMP.setOnClickListener(listPlusMP);
        butMinusMP.setOnClickListener(listMinusMP);
        butPlus1.setOnClickListener(listPlus1);
        butMinus1.setOnClickListener(listMinus1);
        butSaleGr.setOnClickListener(listSaleGr);
        imButPrev.setOnClickListener(listPrev);
        imButNext.setOnClickListener(listNext);

        textInfoT = (TextView) findViewById(R.id.textInfoSelectTov);
        editKol = (EditText) findViewById(R.id.editKol);
        editCen = (EditText) findViewById(R.id.editCen);
        editProc = (EditText) findViewById(R.id.editProc);
        editPrimRet = (EditText) findViewById(R.id.editPrimRet);

        editCen.setOnEditorActionListener(listCenA);
        editProc.setOnEditorActionListener(listProcA);
        editCen.setOnFocusChangeListener(listFocusCen);
        editProc.setOnFocusChangeListener(listFocusProc);

        // The note field and its label appear only when comMod.getFlagReturn() and comMod.isOrg1()
        // both hold. The same test decides whether videoPos fills the field and saveCount writes
        // the country column.
        if (comMod.getFlagReturn() && comMod.isOrg1()) {
            editPrimRet.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textPrimRet)).setVisibility(View.VISIBLE);
        } else {
            editPrimRet.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textPrimRet)).setVisibility(View.GONE);
        }

        butSaleGr.setEnabled(!comMod.isOrg1());

        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getWritableDatabase();

        Intent intent = getIntent();

        Bundle bnd = intent.getExtras();

        // getExtras is used without a null check, so the activity expects to be started with
        // extras. A missing "mode" key reads as 0.
        selectMode = bnd.getInt("mode");

        selMode = intent.getExtras().getInt("selMode", 0);
        if (selMode == 1) {
            selTab = "zakaz";
        } else selTab = "price";

        // Must come after MyDB and selTab are set, because it reads the cursor and queries the
        // last purchase through MyDB.
        videoPos();

    }

    @Override
    protected void onDestroy() {
        // Closing the helper closes MyDB, which getLastCen checks with isOpen.
        MyDBHelper.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.select_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu action first saves the typed quantity and discount, so a positive quantity on
        // the current row is caught by the kol > 0 filter of the bulk updates. The result of
        // saveCount is not checked. The run methods only show a dialog and return at once, so
        // videoPos here redraws the unchanged row, and the dialog listener redraws again after its
        // update.
        switch (item.getItemId()) {
            case R.id.itPlusGrup:
                saveCount();
                runPlusGrup();
                videoPos();
                return true;
            case R.id.itPlusAll:
                saveCount();
                runPlusAll();
                videoPos();
                return true;
            case R.id.itSaleGrup:
                saveCount();
                runSaleGrup();
                videoPos();
                return true;
            case R.id.itSaleAll:
                saveCount();
                runSaleAll();
                videoPos();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Closes with RESULT_OK only when saveCount stored the row. On a parse or database error the
     * screen stays open with a toast, so the input can be corrected.
     */
    private View.OnClickListener listYes = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            if (saveCount()) {
                setResult(RESULT_OK, intent);
                finish();
            } else Toast.makeText(SelectTov.this, "Ошибка при вводе данных !",
                    Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Closes with RESULT_CANCELED without saving the fields on screen. Rows already saved by
     * navigation or menu actions stay written.
     */
    private View.OnClickListener listNo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };

    // The quantity typed in editKol. A decimal comma is turned into a point so that both "1,5" and
    // "1.5" parse; text that still does not parse, such as a lone ".", is reported and gives null,
    // so the step buttons leave the field as it is.
    private Double typedKol() {
        try {
            return Double.parseDouble(editKol.getText().toString().trim().replace(",", "."));
        } catch (NumberFormatException e) {
            Toast.makeText(SelectTov.this, "Ошибка при вводе данных !", Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * Adds one package to the quantity, with an empty field counting as 0. For example, with mip
     * 12 an empty field becomes 12.
     */
    private View.OnClickListener listPlusMP = new View.OnClickListener() {
        public void onClick(View v) {

            if (editKol.getText().toString().trim().equalsIgnoreCase("")) editKol.setText("0");
            Double vk = typedKol();
            if (vk == null) return;

            vk = vk + mip;
            editKol.setText(comMod.fEdit.format(vk));
            editKol.setSelection(editKol.getText().toString().length());

        }
    };

    /**
     * Subtracts one package but keeps the old text when the result would be negative. With mip 12
     * and 5 typed, 5 - 12 = -7, so 5 stays.
     */
    private View.OnClickListener listMinusMP = new View.OnClickListener() {
        public void onClick(View v) {

            if (editKol.getText().toString().trim().equalsIgnoreCase("")) editKol.setText("0");
            Double vk = typedKol();
            if (vk == null) return;

            vk = vk - mip;
            if (vk >= 0) editKol.setText(comMod.fEdit.format(vk));
            editKol.setSelection(editKol.getText().toString().length());
        }
    };

    /**
     * Adds one unit after the comma is converted. For example, "2,5" becomes 3.5, formatted with
     * comMod.fEdit.
     */
    private View.OnClickListener listPlus1 = new View.OnClickListener() {
        public void onClick(View v) {

            if (editKol.getText().toString().trim().equalsIgnoreCase("")) editKol.setText("0");
            Double vk = typedKol();
            if (vk == null) return;

            vk = vk + 1;
            editKol.setText(comMod.fEdit.format(vk));
            editKol.setSelection(editKol.getText().toString().length());

        }
    };

    /**
     * Subtracts one unit, leaving the text unchanged when the result would drop below zero. For
     * example, 0.5 stays 0.5.
     */
    private View.OnClickListener listMinus1 = new View.OnClickListener() {
        public void onClick(View v) {

            if (editKol.getText().toString().trim().equalsIgnoreCase("")) editKol.setText("0");
            Double vk = typedKol();
            if (vk == null) return;

            vk = vk - 1;
            if (vk >= 0) editKol.setText(comMod.fEdit.format(vk));
            editKol.setSelection(editKol.getText().toString().length());
        }
    };


    /**
     * Saves the current row, then steps back one position. At position 0 the save still happens
     * but the display stays. A failed save leaves the cursor and the typed values where they are.
     */
    private View.OnClickListener listPrev = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (saveCount()) {
                if (comMod.selPosPrice > 0) {
                    comMod.selPosPrice--;
                    comMod.curPrice.moveToPosition(comMod.selPosPrice);
                    videoPos();
                }
            } else Toast.makeText(SelectTov.this, "Ошибка при вводе данных !",
                    Toast.LENGTH_LONG).show();

        }
    };
    /**
     * Mirrors listPrev in the other direction. The last index, getCount() - 1, is read after the
     * requery done by saveCount.
     */
    private View.OnClickListener listNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (saveCount()) {
                if (comMod.selPosPrice < comMod.curPrice.getCount() - 1) {
                    comMod.selPosPrice++;
                    comMod.curPrice.moveToPosition(comMod.selPosPrice);
                    videoPos();
                }
            } else Toast.makeText(SelectTov.this, "Ошибка при вводе данных !",
                    Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Applies the percentage typed in editProc to the whole group of the current row.
     */
    private View.OnClickListener listSaleGr = new View.OnClickListener() {


        public void onClick(View v) {


            // Saving first stores this row's quantity, so the kol > 0 filter below includes it
            // when it is positive.
            if (!saveCount()) return;

            try {
                // An empty or unparsable percentage throws here. The catch then shows a toast and
                // nothing is updated.
                Double proc = Double.parseDouble(editProc.getText().toString().replace(",", "."));

                comMod.curPrice.moveToPosition(comMod.selPosPrice);
                int grupPos = comMod.curPrice.getColumnIndexOrThrow("grup");
                String grup = comMod.curPrice.getString(grupPos);

                ContentValues cv = new ContentValues();

                cv.put("sale", proc);
                // When comMod.getOrgID() is 1, a percentage above the integer value of
                // comMod.maxSaleProc is refused with a toast and nothing is written. The same
                // check guards each discount path in this class.
                if (comMod.getOrgID()==1&&proc > comMod.maxSaleProc.intValue()) {
                    Toast.makeText(SelectTov.this, "Максимальный процент скидки - " +
                            comMod.maxSaleProc.toString(), Toast.LENGTH_LONG).show();
                } else {
                    // Sets the discount on every row of this group and price name that has a
                    // positive quantity. Rows with kol 0 keep their own sale.
                    String whereClaus =
                            "(" + "kol" + " > 0)AND(" + "grup" + " = ?)AND(" +
                                    "pricename" + " = ?)";
                    String[] whereArgs = new String[]{grup, comMod.getPrcName(selectMode, selMode == 1)};
                    MyDB.update(selTab, cv, whereClaus, whereArgs);
                    // Refreshes the shared cursor so that videoPos shows the new discount.
                    comMod.curPrice.requery();
                }

                videoPos();

            } catch (Exception e) {
                Toast.makeText(SelectTov.this, "Ошибка при установке скидки !",
                        Toast.LENGTH_LONG).show();
                Log.i("saleGr", e.toString());
            }

        }
    };

    /**
     * On Done, turns a typed price into a discount percent of the base price. For example, cen 200
     * and a typed 150 give (200 - 150) * 100 / 200 = 25. A price above cen gives a negative value,
     * the form in which a markup is stored.
     */
    private TextView.OnEditorActionListener listCenA = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                try {
                    Double typedCen = Double.parseDouble(((EditText) v).getText().toString().replace(",", "."));
                    sale = (cen - typedCen) * 100 / cen;
                    // A discount over the limit resets sale to 0 and clears both fields, so the
                    // row is saved without a discount unless a new value is entered.
                    if (comMod.getOrgID()==1&&sale > comMod.maxSaleProc.intValue()) {
                        sale = 0.0;
                        editProc.setText("");
                        editCen.setText("");
                        Toast.makeText(SelectTov.this, "Максимальный процент скидки - " +
                                comMod.maxSaleProc.toString(), Toast.LENGTH_LONG).show();
                    } else {
                        editProc.setText(comMod.fEdit.format(sale));
                        editProc.setSelection(editProc.getText().toString().length());
                    }
                } catch (Exception e) {
                    sale = 0.0;
                    editProc.setText("");
                    editCen.setText("");
                }

            }
            // Returning false leaves the Done action unconsumed, so the editor's default handling
            // still runs.
            return false;
        }
    };

    /**
     * On Done, takes the typed percentage as sale and shows the resulting price. For example, cen
     * 200 and 10 give 200 * (1 - 10 / 100) = 180.
     */
    private TextView.OnEditorActionListener listProcA = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                try {

                    Double typedProc = Double.parseDouble(((EditText) v).getText().toString().replace(",", "."));
                    sale = typedProc;

                    if (comMod.getOrgID()==1&&sale > comMod.maxSaleProc.intValue()) {
                        sale = 0.0;
                        editProc.setText("");
                        editCen.setText("");
                        Toast.makeText(SelectTov.this, "Максимальный процент скидки - " +
                                comMod.maxSaleProc.toString(), Toast.LENGTH_LONG).show();
                    } else {

                        Double newCen = cen * (1 - typedProc / 100);
                        editCen.setText(comMod.fEdit.format(newCen));
                        editCen.setSelection(editCen.getText().toString().length());

                    }
                } catch (Exception e) {
                    sale = 0.0;
                    editProc.setText("");
                    editCen.setText("");
                }

            }
            return false;
        }
    };

    /**
     * Performs the same price-to-percent conversion as listCenA, but when the price field loses
     * focus. saveCount also calls it directly.
     */
    private View.OnFocusChangeListener listFocusCen = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                try {


                    Double typedCen = Double.parseDouble(editCen.getText().toString().replace(",", "."));
                    sale = (cen - typedCen) * 100 / cen;
                    if (comMod.getOrgID()==1&&sale > comMod.maxSaleProc.intValue()) {
                        sale = 0.0;
                        editProc.setText("");
                        editCen.setText("");
                        Toast.makeText(SelectTov.this, "Максимальный процент скидки - " +
                                comMod.maxSaleProc.toString(), Toast.LENGTH_LONG).show();
                    } else {
                        editProc.setText(comMod.fEdit.format(sale));
                        editProc.setSelection(editProc.getText().toString().length());
                    }
                } catch (Exception e) {
                    sale = 0.0;
                    editProc.setText("");
                    editCen.setText("");
                }
            }
        }
    };

    /**
     * Performs the same percent-to-price conversion as listProcA, but on focus loss. saveCount
     * also calls it directly, and an empty field resets sale to 0 there.
     */
    private View.OnFocusChangeListener listFocusProc = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                try {
                    sale = Double.parseDouble(editProc.getText().toString().replace(",", "."));
                    if (comMod.getOrgID()==1&&sale > comMod.maxSaleProc.intValue()) {
                        sale = 0.0;
                        editProc.setText("");
                        editCen.setText("");
                        Toast.makeText(SelectTov.this, "Максимальный процент скидки - " +
                                comMod.maxSaleProc.toString(), Toast.LENGTH_LONG).show();
                    } else {
                        Double newCen = cen * (1 - sale / 100);

                        editCen.setText(comMod.fEdit.format(newCen));
                        editCen.setSelection(editCen.getText().toString().length());
                    }

                } catch (Exception e) {
                    sale = 0.0;
                    editProc.setText("");
                    editCen.setText("");
                }
            }
        }
    };

    /**
     * Moves the shared cursor to comMod.selPosPrice, copies its columns into the row fields, and
     * fills the info text and editors. It overwrites sale, so a percentage typed but not yet saved
     * is dropped whenever this runs.
     */
    private void videoPos() {
        comMod.curPrice.moveToPosition(comMod.selPosPrice);

        int codePos = comMod.curPrice.getColumnIndexOrThrow("code");
        String code = comMod.curPrice.getString(codePos);

        int kolPos = comMod.curPrice.getColumnIndexOrThrow("kol");
        sCount = comMod.curPrice.getDouble(kolPos);

        int mipPos = comMod.curPrice.getColumnIndexOrThrow("mip");
        mip = comMod.curPrice.getDouble(mipPos);

        int salePos = comMod.curPrice.getColumnIndexOrThrow("sale");
        sale = comMod.curPrice.getDouble(salePos);

        int cenPos = comMod.curPrice.getColumnIndexOrThrow("cen");
        cen = comMod.curPrice.getDouble(cenPos);

        int zCenPos = comMod.curPrice.getColumnIndexOrThrow("zcen");
        zCen = comMod.curPrice.getDouble(zCenPos);


        int declPos = comMod.curPrice.getColumnIndexOrThrow("decl");
        String decl = comMod.curPrice.getString(declPos).trim();

        // A non-empty description gets a line break so that the stock line starts below it.
        if (!decl.equalsIgnoreCase("")) decl = decl + "\n";

        int ostKPos = comMod.curPrice.getColumnIndexOrThrow("ostkol");
        Double dkol = comMod.curPrice.getDouble(ostKPos);
        String skOst = "";
        // Splits stock into whole packages and a remainder only when the package size is non-zero.
        // For example, 25 in stock with mip 12 gives 25 / 12 = 2.08, floored to 2 packages, and 25
        // % 12 = 1 piece.
        if (mip != 0) {
            Double okol = dkol % mip;
            Double zok = dkol / mip;
            skOst = "  ( " + comMod.fCount.format(Math.floor(zok)) + " уп." +
                    " + " + comMod.fCount.format(okol) + " шт. )";
        }

        int namePos = comMod.curPrice.getColumnIndexOrThrow("name");
        String info = code + "   " + comMod.curPrice.getString(namePos) + " " + decl +
                "\nОст. " + comMod.fCount.format(dkol) + skOst +
                "   Упак. " + comMod.fCount.format(mip) +
                "\nБаз.цена " + comMod.fSum.format(cen) +
                "   Закуп.цена " + comMod.fSum.format(zCen) +
                getLastCen(code) + "";
        textInfoT.setText(info);

        // A zero quantity shows an empty field rather than 0. saveCount turns an empty field back
        // into 0.
        if (sCount == 0) editKol.setText("");
        else {
            editKol.setText(comMod.fEdit.format(sCount));
            editKol.setSelection(editKol.getText().toString().length());
        }

        // A zero discount leaves both the percentage and price fields empty. Otherwise the price
        // is derived from the stored percent; for example, cen 200 and sale -10 show 220.
        if (sale == 0) {
            editProc.setText("");
            editCen.setText("");
        } else {
            editProc.setText(comMod.fEdit.format(sale));
            editCen.setText(comMod.fEdit.format(cen * (1 - sale / 100)));
        }

        if (comMod.getFlagReturn() && comMod.isOrg1()) {
            editPrimRet.setText(comMod.curPrice.getString(
                    comMod.curPrice.getColumnIndexOrThrow("country")));
        }

    }

    /**
     * Writes the typed quantity, the current sale and, when the note field is shown, its text into
     * the row whose code, id and price name match the cursor row, then requeries the cursor. Any
     * exception, such as an unparsable quantity, makes it return false, and the callers then leave
     * the screen as it is.
     */
    private Boolean saveCount() {
        try {

            // A price or percentage typed without Done is converted as on focus loss, because the
            // buttons that save do not take the focus in touch mode.
            if (editCen.hasFocus()) listFocusCen.onFocusChange(editCen, false);
            if (editProc.hasFocus()) listFocusProc.onFocusChange(editProc, false);

            // An empty quantity is stored as 0 and also drops the discount, so clearing the
            // quantity removes the row's sale as well.
            if (editKol.getText().toString().trim().equalsIgnoreCase("")) {
                editKol.setText("0");
                sale=0.0;
            }

            Double kol = Double.parseDouble(editKol.getText().toString().trim().replace(",", "."));

            // Repositions the cursor before reading the key columns, since other listeners may
            // have moved or requeried it.
            comMod.curPrice.moveToPosition(comMod.selPosPrice);
            int codePos = comMod.curPrice.getColumnIndexOrThrow("code");
            String code = comMod.curPrice.getString(codePos);

            int idPos = comMod.curPrice.getColumnIndexOrThrow("id");
            Long iid = comMod.curPrice.getLong(idPos);


            ContentValues cv = new ContentValues();
            cv.put("kol", kol);
            cv.put("sale", sale);
            if (comMod.getFlagReturn() && comMod.isOrg1())
                cv.put("country", editPrimRet.getText().toString().trim());
            String whereClaus =
                    "(" + "code" + " = ?)AND(" + "id" + " = ?)AND(" +
                            "pricename" + " = ?)";
            String[] whereArgs = new String[]{code, Long.toString(iid), comMod.getPrcName(selectMode, selMode == 1)};
            MyDB.update(selTab, cv, whereClaus, whereArgs);
            // Refreshes the shared cursor so that later reads, including the next videoPos, see
            // the stored values.
            comMod.curPrice.requery();

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Finds the client's last purchase of this product in tablastcen by product code and
     * comMod.getKlCode(), and returns a line of quantity x price from the first matching row. It
     * returns an empty string when the database is closed, the query gives null or no row matches.
     */
    private String getLastCen(String code) {
        String kodk = comMod.getKlCode();
        String whereClaus =
                "(" + "code" + " = ?)AND(" + "codekl" + " = ?)";
        String[] whereArgs = new String[]{code, kodk};


        String msg = "";
        if (MyDB.isOpen()) {
            Cursor curL = MyDB.query("tablastcen", null, whereClaus, whereArgs, null, null, null);
            if (curL != null) {
                if (curL.moveToFirst()) {
                    int ip = curL.getColumnIndexOrThrow("cen");
                    Double dcen = curL.getDouble(ip);
                    ip = curL.getColumnIndexOrThrow("kol");
                    Double dkol = curL.getDouble(ip);
                    msg = "\nПоследняя покупка " + comMod.fCount.format(dkol) + " x " +
                            comMod.fCen.format(dcen);
                }
                curL.close();
            }
        }

        return msg;
    }


    /**
     * Offers the choices from comMod.mSaleName35. The position picked becomes the discount percent
     * that aDialListenerSale applies to the current product.
     */
    public void runSaleOne() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Скидка на один товар");
        builder.setItems(comMod.mSaleName35, aDialListenerSale);
        builder.show();
    }

    /**
     * Offers the same choices, applied by aDialListenerSaleAll to every row with a positive
     * quantity in the price name.
     */
    public void runSaleAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Скидка на все товары");
        builder.setItems(comMod.mSaleName35, aDialListenerSaleAll);
        builder.show();
    }

    /**
     * Offers the same choices, applied by aDialListenerSaleGrup to the current row's group.
     */
    public void runSaleGrup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Скидка на группу товаров");
        builder.setItems(comMod.mSaleName35, aDialListenerSaleGrup);
        builder.show();
    }

    /**
     * Offers the choices from comMod.mPlusName35, applied as a markup to the current product by
     * aDialListenerPlus.
     */
    public void runPlusOne() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Наценка на один товар");
        builder.setItems(comMod.mPlusName35, aDialListenerPlus);
        builder.show();
    }

    /**
     * Offers the markup choices, applied by aDialListenerPlusAll to every row with a positive
     * quantity in the price name.
     */
    public void runPlusAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Наценка на все товары");
        builder.setItems(comMod.mPlusName35, aDialListenerPlusAll);
        builder.show();
    }

    /**
     * Offers the markup choices, applied by aDialListenerPlusGrup to the current row's group.
     */
    public void runPlusGrup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Наценка на группу товаров");
        builder.setItems(comMod.mPlusName35, aDialListenerPlusGrup);
        builder.show();
    }


    /**
     * Puts the chosen item index as sale on every row with this product code and price name.
     * Unlike the group and all variants there is no kol > 0 filter, so the discount applies even
     * at quantity 0. For example, item 3 gives a 3 percent discount.
     */
    private DialogInterface.OnClickListener aDialListenerSale = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            comMod.curPrice.moveToPosition(comMod.selPosPrice);
            int codePos = comMod.curPrice.getColumnIndexOrThrow("code");
            String code = comMod.curPrice.getString(codePos);

            ContentValues cv = new ContentValues();

            cv.put("sale", which);
            // The index is compared to the limit as a percentage, so for getOrgID() 1 only
            // positions up to the limit can be applied.
            if (comMod.getOrgID()==1&&which > comMod.maxSaleProc.intValue()) {
                Toast.makeText(SelectTov.this, "Максимальный процент скидки - " +
                        comMod.maxSaleProc.toString(), Toast.LENGTH_LONG).show();
            } else {
                String whereClaus = "(" + "code" + " = ?)AND(" + "pricename" + " = ?)";
                String[] whereArgs = new String[]{code, comMod.getPrcName(selectMode, selMode == 1)};
                MyDB.update(selTab, cv, whereClaus, whereArgs);
                comMod.curPrice.requery();
            }

            videoPos();


        }

    };

    /**
     * Applies the chosen index as sale to every row in the price name with a positive quantity,
     * whatever its group.
     */
    private DialogInterface.OnClickListener aDialListenerSaleAll = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

            ContentValues cv = new ContentValues();

            cv.put("sale", which);
            if (comMod.getOrgID()==1&&which > comMod.maxSaleProc.intValue()) {
                Toast.makeText(SelectTov.this, "Максимальный процент скидки - " +
                        comMod.maxSaleProc.toString(), Toast.LENGTH_LONG).show();
            } else {

                String whereClaus =
                        "(" + "kol" + " > 0)AND(" +
                                "pricename" + " = ?)";
                String[] whereArgs = new String[]{comMod.getPrcName(selectMode, selMode == 1)};
                MyDB.update(selTab, cv, whereClaus, whereArgs);
                comMod.curPrice.requery();
            }

            videoPos();

        }
    };

    /**
     * Works like listSaleGr, but the percentage is the dialog item index instead of the typed
     * value.
     */
    private DialogInterface.OnClickListener aDialListenerSaleGrup = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            comMod.curPrice.moveToPosition(comMod.selPosPrice);
            int grupPos = comMod.curPrice.getColumnIndexOrThrow("grup");
            String grup = comMod.curPrice.getString(grupPos);

            ContentValues cv = new ContentValues();

            cv.put("sale", which);
            if (comMod.getOrgID()==1&&which > comMod.maxSaleProc.intValue()) {
                Toast.makeText(SelectTov.this, "Максимальный процент скидки - " +
                        comMod.maxSaleProc.toString(), Toast.LENGTH_LONG).show();
            } else {
                String whereClaus =
                        "(" + "kol" + " > 0)AND(" + "grup" + " = ?)AND(" +
                                "pricename" + " = ?)";
                String[] whereArgs = new String[]{grup, comMod.getPrcName(selectMode, selMode == 1)};
                MyDB.update(selTab, cv, whereClaus, whereArgs);
                comMod.curPrice.requery();
            }

            videoPos();

        }
    };

    /**
     * Sets the negated index on every row with this code and price name, with no maximum check.
     * For example, item 5 gives sale -5, which videoPos shows as cen * 1.05.
     */
    private DialogInterface.OnClickListener aDialListenerPlus = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            comMod.curPrice.moveToPosition(comMod.selPosPrice);
            int codePos = comMod.curPrice.getColumnIndexOrThrow("code");
            String code = comMod.curPrice.getString(codePos);

            ContentValues cv = new ContentValues();

            // a markup is stored as a negative discount
            cv.put("sale", -which);
            String whereClaus = "(" + "code" + " = ?)AND(" + "pricename" + " = ?)";
            String[] whereArgs = new String[]{code, comMod.getPrcName(selectMode, selMode == 1)};
            MyDB.update(selTab, cv, whereClaus, whereArgs);
            comMod.curPrice.requery();

            videoPos();

        }
    };

    /**
     * Sets the negated index on every row in the price name with a positive quantity, with no
     * maximum check.
     */
    private DialogInterface.OnClickListener aDialListenerPlusAll = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

            ContentValues cv = new ContentValues();

            cv.put("sale", -which);
            String whereClaus =
                    "(" + "kol" + " > 0)AND(" + "pricename" + " = ?)";
            String[] whereArgs = new String[]{comMod.getPrcName(selectMode, selMode == 1)};
            MyDB.update(selTab, cv, whereClaus, whereArgs);
            comMod.curPrice.requery();

            videoPos();

        }
    };

    /**
     * Sets the negated index on rows of the current group with a positive quantity. The group is
     * read from the cursor row at comMod.selPosPrice.
     */
    private DialogInterface.OnClickListener aDialListenerPlusGrup = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

            comMod.curPrice.moveToPosition(comMod.selPosPrice);
            int grupPos = comMod.curPrice.getColumnIndexOrThrow("grup");
            String grup = comMod.curPrice.getString(grupPos);

            ContentValues cv = new ContentValues();

            cv.put("sale", -which);
            String whereClaus =
                    "(" + "kol" + " > 0)AND(" + "grup" + " = ?)AND(" +
                            "pricename" + " = ?)";
            String[] whereArgs = new String[]{grup, comMod.getPrcName(selectMode, selMode == 1)};
            MyDB.update(selTab, cv, whereClaus, whereArgs);
            comMod.curPrice.requery();

            videoPos();

        }
    };

}
