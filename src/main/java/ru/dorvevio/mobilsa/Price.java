/*
 * Shows a searchable, filterable product list from the local SQLite database. From it the user can
 * open a product to set its quantity, or apply one sale or markup to every ordered item. onCreate
 * picks the table: "zakaz" when selMode is 1, otherwise "price". onResume then reloads, in this
 * order, the saved filters, the promo code set, the list and the balance warning. loadPrice builds
 * a query from the search text, the count filter and the group prefix, stores the cursor in
 * ComMod.curPrice and binds it through InfoBinder, which formats prices and colors rows per
 * organization. Choosing a row stores its position and opens an editing screen; an OK result from
 * that screen reruns the balance check.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public final class Price extends Activity {
    /**
     * Static and read once per class load. When it is null no image file is looked up and every
     * row gets the placeholder picture.
     */
    private static String dirImg = ComMod.getDirImg();    /* Папка с картинками товаров */
    /**
     * Read from the "selMode" extra in onCreate. It picks selTab and is passed as the flag to
     * getPrcName, so orders and the plain price list use different tables.
     */
    private Integer selMode = 0;                          /* 0 - прайс, 1 - заказ */
    /**
     * Read from the "mode" extra. The value 2 makes every filter read and write go to the Naklad
     * copies in ComMod and setNakladEditor. Any other value uses the order copies and
     * setZakazEditor.
     */
    private Integer selectMode;

    /**
     * Table name spliced directly into the SQL of getPrice and of both bulk updates. onCreate only
     * ever sets it to "zakaz" or "price".
     */
    private String selTab = "";
    private ListView listPrice;
    private EditText edFind;
    private SQLiteDatabase MyDB;
    private DBHelper MyDBHelper;
    /**
     * Taken from the "nocolor" option. When true, the SKU, ABC, average-order and balance texts
     * keep the default color or background instead of the warning colors.
     */
    private Boolean flagNoColor = false;
    /**
     * localDF formats dates for display, while dbDF below parses the stored docdate strings in
     * "yyyy-MM-dd" form.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The index into this array is indFCount: 0 adds no condition, 1 keeps rows with ostkol > 0,
     * and 2 keeps rows with kol > 0 (see getPrice).
     */
    final CharSequence[] mCountName = {"(Все)", "(Остаток)", "(Заказ)"};
    private Button butFCount;
    private Button butFGrup;
    private int indFCount;
    private String stFGrup = "";
    private final ComMod comMod = new ComMod();
    /**
     * Text color for rows that are not highlighted. onCreate switches it to white under the dark
     * theme so plain names stay readable.
     */
    private Integer defColor = Color.BLACK;
    /**
     * Built when the activity is created as "yyyy-MM-01". getCountSKUGroup compares it with
     * docdate as text, which orders like dates only while docdate uses the same "yyyy-MM-dd" form.
     */
    private final String firstDay = new SimpleDateFormat("yyyy-MM").format(new Date()) + "-01";    /* Первый день текущего месяца */
    /**
     * Request code for the editing screens. onActivityResult ignores results carrying any other
     * code.
     */
    final int RESULT_CODE_01 = 1;

    /**
     * Thresholds shared by InfoBinder and testGravCen. An item counts toward the balance only when
     * its price exceeds balansCen and its gravity exceeds balansGrav.
     */
    final double balansCen = 10.0;                              /* Константы баланса */
    final double balansGrav = 0.029;

    /**
     * Used as a set of promo product codes, with the same code as key and value. loadListActTov
     * refills it on each resume.
     */
    private TreeMap<String, String> actMap = new TreeMap<>();
    private TextView labInfoMes;

    /**
     * Replaced by a new adapter on every loadPrice. onResume only notifies it when one already
     * exists from an earlier pass.
     */
    private SimpleCursorAdapter adpPrice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Boolean longSelect;

        // The theme has to be set before setContentView, or the inflated views keep the default
        // theme.
        if (ComMod.flagBlack) setTheme(android.R.style.Theme);

        longSelect = ComMod.setOptions.getBoolean("long_select", false);
        flagNoColor = ComMod.setOptions.getBoolean("nocolor", false);
        setContentView(R.layout.price);

        // The launching Intent must carry extras. Without them getExtras() returns null and this
        // line throws.
        selectMode = getIntent().getExtras().getInt("mode");
        selMode = getIntent().getExtras().getInt("selMode");

        listPrice = findViewById(R.id.listPrice);
        edFind = findViewById(R.id.edFindTov);
        edFind.addTextChangedListener(myTextWatcher);

        if (ComMod.flagBlack) defColor = Color.WHITE;

        butFCount = findViewById(R.id.butFCount);
        butFGrup = findViewById(R.id.butFGrup);
        labInfoMes = findViewById(R.id.textLabInfoMes);
        labInfoMes.setVisibility(View.GONE);

        // With the long_select option on, only a long press opens a product; otherwise a single
        // tap does. Both listeners run the same steps.
        if (longSelect) {
            listPrice.setLongClickable(true);
            listPrice.setOnItemLongClickListener(myItemLongClickListener);
        } else listPrice.setOnItemClickListener(myItemClickListener);

        // The database stays open for the activity's lifetime and is shared by every query and
        // update below.
        MyDBHelper  = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getWritableDatabase();

        // Group and count filters are kept separately per mode: selectMode 2 reads the Naklad
        // copies and any other mode reads the order copies.
        if (selectMode == 2) {
            indFCount = comMod.getNakladIndFCount();
            stFGrup = comMod.getNakladFGrup();
        } else {
            indFCount = comMod.getIndFCount();
            stFGrup = comMod.getFGrup();
        }

        if (selMode == 1) {
            Log.i("z2015", selMode.toString());
            selTab = "zakaz";
        } else {
            Log.i("z2015", selMode.toString());
            selTab = "price";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Mode and filters are re-read on every resume, so values stored in ComMod while this
        // activity was paused are picked up.
        selectMode = getIntent().getExtras().getInt("mode");
        if (adpPrice != null) adpPrice.notifyDataSetChanged();

        if (selectMode == 2) {
            indFCount = comMod.getNakladIndFCount();
            stFGrup = comMod.getNakladFGrup();
        } else {
            indFCount = comMod.getIndFCount();
            stFGrup = comMod.getFGrup();
        }

        // Guards the array index. An out-of-range saved value leaves the button text unchanged.
        if ((indFCount >= 0) && (indFCount <= 2))
            butFCount.setText("Фильтр по количеству " + mCountName[indFCount]);

        if (!stFGrup.equalsIgnoreCase(""))
            butFGrup.setText("(" + stFGrup + ")");
        else butFGrup.setText("Фильтр по группе (Все)");

        // The order matters here. actMap must be filled before loadPrice binds rows, because
        // InfoBinder highlights promo items from it. testGravCen then shows or hides the balance
        // banner.
        loadListActTov();
        loadPrice();
        testGravCen();
        listPrice.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.price_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu entries open a dialog; any other item goes to the default handling.
        switch (item.getItemId()) {

            case R.id.itPSaleAll:                    /* Скидка на весь прайс */
                runSaleAll();
                return true;

            case R.id.itPPlusAll:                    /* Наценка на весь прайс */
                runPlusAll();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Lists the ComMod.mSaleName35 labels; the picked position is handed to aDialListenerSaleAll.
     */
    public void runSaleAll() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Скидка на все товары");
        builder.setItems(ComMod.mSaleName35, aDialListenerSaleAll);
        builder.show();
    }

    public void runPlusAll() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Наценка на все товары");
        builder.setItems(ComMod.mPlusName35, aDialListenerPlusAll);
        builder.show();
    }

    private DialogInterface.OnClickListener aDialListenerSaleAll = new DialogInterface.OnClickListener() {

        // item is the position picked in the dialog and is written straight into sale as a
        // percent. Picking the first entry therefore writes 0 and clears any discount.
        public void onClick(DialogInterface dialog, int item) {
            ContentValues cv = new ContentValues();
            String sql;

            cv.put("sale", item);

            // For organization 1, a pick above ComMod.maxSaleProc is refused with a toast and
            // nothing is written.
            if (comMod.getOrgID() == 1) {
                if (item > ComMod.maxSaleProc) {
                    Toast.makeText(Price.this, "Максимальный процент скидки - " + ComMod.maxSaleProc.toString(), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Only rows already ordered (kol > 0) in the current price list are changed. For
            // example, picking position 5 sets sale = 5 on every such row.
            sql = "(" + "kol" + " > 0)AND(" + "pricename" + " = ?)";

            MyDB.update(selTab, cv, sql, new String[]{comMod.getPrcName(selectMode, (selMode == 1) ? true : false)});
            // The shared cursor is requeried so the visible list shows the new sale values without
            // rebuilding the adapter.
            ComMod.curPrice.requery();
        }
    };

    private DialogInterface.OnClickListener aDialListenerPlusAll = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int item) {
            ContentValues cv = new ContentValues();
            String sql;

            // A markup is stored as a negative sale, so position 7 writes -7 and InfoBinder shows
            // the price "+ 7%". Unlike discounts, no upper limit is checked.
            cv.put("sale", -item);

            sql = "(" + "kol" + " > 0)AND(" + "pricename" + " = ?)";

            MyDB.update(selTab, cv, sql, new String[]{comMod.getPrcName(selectMode, (selMode == 1) ? true : false)});
            ComMod.curPrice.requery();
        }
    };

    private void toRoot() {                                   /* На одну группу выше */
        int dotPos;

        // Group paths are dot-separated, so dropping the last segment moves one level up. For
        // example, "A.B.C" becomes "A.B", and "A" becomes "", which means all groups.
        if (!stFGrup.contains(".")) stFGrup = "";
        else {
            dotPos = stFGrup.lastIndexOf(".");
            stFGrup = stFGrup.substring(0, dotPos);
        }

        // The new group is stored in ComMod and committed to the matching preferences, so onResume
        // and later sessions read the same value.
        if (selectMode == 2) {
            comMod.setNakladFGrup(stFGrup);
            ComMod.setNakladEditor.putString("grup", comMod.getNakladFGrup());
            ComMod.setNakladEditor.commit();
        } else {
            comMod.setFGrup(stFGrup);
            ComMod.setZakazEditor.putString("grup", comMod.getFGrup());
            ComMod.setZakazEditor.commit();
        }

        if (!stFGrup.equalsIgnoreCase(""))
            butFGrup.setText("(" + stFGrup + ")");
        else butFGrup.setText("Фильтр по группе (Все)");

        loadPrice();
    }

    private void toFullRoot() {                                   /* На все группы */
        // Clears the group filter in one step, whatever the depth, and persists the change the
        // same way toRoot does.
        stFGrup = "";

        if (selectMode == 2) {
            comMod.setNakladFGrup(stFGrup);
            ComMod.setNakladEditor.putString("grup", comMod.getNakladFGrup());
            ComMod.setNakladEditor.commit();
        } else {
            comMod.setFGrup(stFGrup);
            ComMod.setZakazEditor.putString("grup", comMod.getFGrup());
            ComMod.setZakazEditor.commit();
        }

        butFGrup.setText("Фильтр по группе (Все)");
        loadPrice();
    }

    /**
     * Shared click handler for the four filter buttons, dispatched on the view id. Any other id
     * does nothing.
     */
    public void butOnClick(View v) {
        switch (v.getId()) {
            case R.id.butToRoot: /* На одну группу вверх */
                toRoot();
                break;

            case R.id.butToFullRoot: /* На все группы */
                toFullRoot();
                break;

            case R.id.butFCount:
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(Price.this);
                builder.setTitle("Фильтр по количеству");
                builder.setItems(mCountName, aDialListenerCount);
                builder.show();
                break;

            case R.id.butFGrup:

                // Passes both modes on to Grups. The list is rebuilt in onResume when this
                // activity returns to the front.
                Intent i = new Intent().setClass(this, Grups.class);
                i.putExtra("mode", selectMode);
                i.putExtra("selMode", selMode);
                startActivity(i);

                break;
        }
    }

    private DialogInterface.OnClickListener aDialListenerCount = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int item) {

            // item is the dialog position, so it maps directly onto mCountName and onto the filter
            // codes tested in getPrice.
            indFCount = item;

            butFCount.setText("Фильтр по количеству " + mCountName[indFCount]);

            if (selectMode == 2) {
                comMod.setNakladIndFCount(indFCount);
                ComMod.setNakladEditor.putInt("indfcount", comMod.getNakladIndFCount());
                ComMod.setNakladEditor.commit();
            } else {
                comMod.setIndFCount(indFCount);
                ComMod.setZakazEditor.putInt("indfcount", comMod.getIndFCount());
                ComMod.setZakazEditor.commit();
            }

            loadPrice();
        }
    };


    /**
     * getPriceNet must run first so that priceNetMap is ready before rows are bound. The new
     * cursor replaces ComMod.curPrice, which the click listeners and the bulk updates also use.
     */
    private void loadPrice() {
        Cursor oldPrice = ComMod.curPrice;
        getPriceNet();
        ComMod.curPrice = getPrice();

        // The image layout is used only when isOrg2 and flagUseImg are both true. Here the "code"
        // column feeds the image file name and the two info fields whose text InfoBinder computes.
        if (comMod.isOrg2() && ComMod.flagUseImg) {
            String[] fromColumns = {"name", "code", "ostkol", "cen", "kol", "code", "code"};
            int[] toViews = {R.id.textName, R.id.imgSVR, R.id.textOstKol, R.id.textCen, R.id.textKol, R.id.textInfoPriceT, R.id.textInfoColorLab};

            adpPrice = new SimpleCursorAdapter(this, R.layout.price_row_plus, ComMod.curPrice, fromColumns, toViews);
        } else {  // Для организаций без картинок
            // Both "sale" and "cen" target textCen. InfoBinder fills textCen itself from both
            // columns by name and returns true, so the view ends up with one formatted text.
            String[] fromColumns = {"name", "ostkol", "cen", "kol", "sale", "code", "code", "code"};
            int[] toViews = {R.id.textName, R.id.textOstKol, R.id.textCen, R.id.textKol, R.id.textCen, R.id.textInfoPriceT, R.id.textInfoColorLab, R.id.textInfoSku};

            adpPrice = new SimpleCursorAdapter(this, R.layout.price_row, ComMod.curPrice, fromColumns, toViews);
        }
        listPrice.setAdapter(adpPrice);
        // The list no longer shows the cursor it replaced, so that one is closed.
        if (oldPrice != null) oldPrice.close();
        // From here on, InfoBinder replaces the default text binding for every view id it handles.
        adpPrice.setViewBinder(new InfoBinder());
        // Restores the row last opened through setCountA, so the list returns to where the user
        // left it.
        listPrice.setSelection(comMod.getPosPrice());
    }

    /*=== Перезагрузка прайса при изменении строки поиска ===*/
    private TextWatcher myTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            // Every edit of the search text rebuilds the cursor and the adapter.
            loadPrice();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /*=== Загрузка кодов товаров клиента-сетевика в кэш ===*/
    private void getPriceNet() {
        Cursor curPriceNet;
        int i;
        String codeTov;

        // The map is cleared for every organization, so only organization 4 ever has entries. For
        // the others InfoBinder's network coloring does not run.
        ComMod.priceNetMap.clear();

        if (comMod.getOrgID() != 4) return;
        if (!MyDB.isOpen()) return;

        String whereClause = "codekl" + " = ?";
        String selectionArgs[] = new String[]{
                comMod.getKlCode(),
        };
        // Reads all price_net rows for the current client. Each codetov is stored with the value
        // "1", because only the key's presence is tested.
        curPriceNet = MyDB.query("price_net", null, whereClause, selectionArgs, null, null, null);
        if (curPriceNet != null) {
            for (i = 0; i < curPriceNet.getCount(); i++) {
                curPriceNet.moveToPosition(i);

                codeTov = curPriceNet.getString(curPriceNet.getColumnIndexOrThrow("codetov"));
                ComMod.priceNetMap.put(codeTov, "1");
            }
            curPriceNet.close();
        }
    }

    private Cursor getPrice() {
        String wclause;
        String[] sel;
        String fWrd, fWrdLat;
        List<String> wordArgs = new ArrayList<>();

        // Organization 7 matches each search word separately and in any order. "RED TEA" becomes
        // longname LIKE '%RED%' AND longname LIKE '%TEA%', while the main pattern is only "%".
        // Empty text splits into one empty word, giving '%%', which matches every non-null name.
        if (comMod.getOrgID() == 7) {
            fWrd = edFind.getText().toString().trim().toUpperCase();
            String[] tWrd = fWrd.split("\\s+");
            fWrd = "%";

            fWrdLat = "";
            for (int i = 0; i < tWrd.length; i++) {   /* Каждое слово поиска - отдельное условие */
                fWrdLat += "AND(" + "longname" + " LIKE ?)";
                wordArgs.add("%" + tWrd[i] + "%");
            }
        } else {
            // Other organizations match the whole trimmed text as one substring, so "red tea"
            // finds only names containing "RED TEA".
            fWrd = edFind.getText().toString().trim().toUpperCase();
            fWrd = "%" + fWrd + "%";
            fWrdLat = "";
        }

        wclause = "(" + "pricename" + " = ?)AND(" + "longname" + " LIKE ?)" + fWrdLat;

        // indFCount 0 adds no condition, which shows all rows.
        if (indFCount == 1) wclause += "AND(" + "ostkol" + " > 0)";
        if (indFCount == 2) wclause += "AND(" + "kol" + " > 0)";
        // The group is matched by prefix. "" matches every group, and "A.B" matches "A.B", its
        // subgroups and any other group starting with "A.B", such as "A.BC".
        wclause += "AND(" + "grup" + " LIKE ?)";

        // Arguments must follow the placeholder order of the final SQL. The a2 join's codekl comes
        // first, then pricename, the main LIKE pattern, one pattern per search word and finally
        // the group prefix.
        List<String> selList = new ArrayList<>();
        selList.add(comMod.getKlCode());
        selList.add(comMod.getPrcName(selectMode, (selMode == 1)));
        selList.add(fWrd);
        selList.addAll(wordArgs);
        selList.add(stFGrup + "%");
        sel = selList.toArray(new String[0]);

        // a1 rows with codekl 0 supply code_abc, and a2 rows for the current client supply
        // avg_kol. LEFT JOIN keeps products that have no such row, leaving those columns null,
        // which InfoBinder checks.
        if (MyDB.isOpen())
            return MyDB.rawQuery("SELECT a1." + "code_abc" + " AS code_abc, a2." + "avg_kol" + " AS avg_kol, p.* FROM " + selTab + " p" +
                " LEFT JOIN " + "abc_tab" + " a1 on p." + "code" + " = a1." + "nn" + " and a1." + "codekl" + " = 0" +
                " LEFT JOIN " + "abc_tab" + " a2 on p." + "code" + " = a2." + "nn" + " and a2." + "codekl" + " = ?" +
                " WHERE " + wclause + " ORDER BY " + "name" + " COLLATE LOCALIZED ASC", sel);
        else return null;
    }

    /**
     * Returns true for views it fills completely. For the rest it returns false, so
     * SimpleCursorAdapter applies its default binding.
     */
    private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
        public boolean setViewValue(View aView, Cursor aCursor, int aIndex) {

            String result = "";
            DecimalFormat fCount = ComMod.fCount;
            Integer countSKU;
            String sDat;
            String sCode;

            /*----- Разукрашиваем названия для сетевиков -----*/

            if (aView.getId() == R.id.textName) {
                // For organization 4, names of products found in priceNetMap for this client are
                // shown red, or cyan on the dark theme; other names use defColor.
                if (comMod.getOrgID() == 4) {
                    final String codeTov = aCursor.getString(aCursor.getColumnIndexOrThrow("code"));
                    final String tovName = aCursor.getString(aCursor.getColumnIndexOrThrow("name"));

                    if (ComMod.priceNetMap.get(codeTov) != null) {
                        if (ComMod.flagBlack) ((TextView) aView).setTextColor(Color.parseColor("#00FFFF"));
                        else ((TextView) aView).setTextColor(Color.parseColor("#FF0000")); /* Цвет красный */
                    } else ((TextView) aView).setTextColor(defColor);

                    ((TextView) aView).setText(tovName);
                }
            }

            /*====== Выделяем акционные товары ======*/
            if (aView.getId() == R.id.textName) {
                // For organization 1, promo products found in actMap are shown red. The textName
                // branches fall through to return false, so the adapter then sets the name text
                // from the column itself while keeping the color chosen here.
                if (comMod.isOrg1()) {
                    if (testListActTov(aCursor.getString(aCursor.getColumnIndexOrThrow("code")))) ((TextView) aView).setTextColor(Color.RED); /* Цвет красный */
                    else ((TextView) aView).setTextColor(defColor);

                    ((TextView) aView).setText(aCursor.getString(aCursor.getColumnIndexOrThrow("name")));
                }
            }

            if (aView.getId() == R.id.textOstKol) {
                // For example, 12.5 shows as "Ост. 12.5" and 3.0 as "Ост. 3".
                result = "Ост. " + new DecimalFormat("####0.##").format(aCursor.getDouble(aIndex));
                ((TextView) aView).setText(result);
                return true;
            }

            if (aView.getId() == R.id.textKol) {
                result = new DecimalFormat("####0.##").format(aCursor.getDouble(aIndex)) + "  ";
                ((TextView) aView).setText(result);
                return true;
            }

            if (aView.getId() == R.id.textCen) {
                DecimalFormat fSum = ComMod.fSum;
                DecimalFormat fSum3 = ComMod.fCen3;
                Double sale = aCursor.getDouble(aCursor.getColumnIndexOrThrow("sale"));             /* Скидка (отрицательная - наценка) */
                Double cen = aCursor.getDouble(aCursor.getColumnIndexOrThrow("cen"));                /* Стоимость */
                // With cen 200, sale 10 gives 200 * 0.9 = 180, shown as "Цена 200 - 10% = 180";
                // sale -5 gives 210 with "+ 5%". The base figure shown is cen raised by
                // ComMod.procPrice percent, while cenSale is computed from cen alone.
                Double cenSale = cen * ((100 - sale) / 100);/* Стоимость со скидкой/наценкой */
                Double cenProc = cen * (((double) ComMod.procPrice + 100) / 100); /* Стоимость с надбавкой */
                // Organization 7 formats the base price with fCen3 and the others use fSum. The
                // discounted total always uses fSum.
                String myPrice = (comMod.getOrgID() == 7) ? fSum3.format(cenProc) : fSum.format(cenProc);

                if (sale > 0)
                    result = " Цена " + myPrice + " - " + fCount.format(sale) + "% = " + fSum.format(cenSale);
                if (sale < 0)
                    result = " Цена " + myPrice + " + " + fCount.format(-sale) + "% = " + fSum.format(cenSale);
                if (sale == 0) result = " Цена " + myPrice;

                ((TextView) aView).setText(result);

                return true;
            }

            /*=== Красим баланс ===*/
            String gName;

            if (aView.getId() == R.id.textInfoColorLab) {

                if (comMod.isOrg1()) {
                    double grav = aCursor.getDouble(aCursor.getColumnIndexOrThrow("gravity")); /* Гравитация */
                    double ocen = aCursor.getDouble(aCursor.getColumnIndexOrThrow("cen"));     /* Цена       */

                    ((TextView) aView).setText("");
                    // A star marks an item whose price-to-gravity ratio exceeds 130. For example,
                    // cen 50 and gravity 0.3 give about 166.7, so the star shows. The green
                    // background is set whether or not the star appears.
                    if ((ocen > balansCen) && (grav > balansGrav) && (ocen / grav > 130)) {
                        ((TextView) aView).setText("  *  ");
                    }

                    ((TextView) aView).setBackgroundColor(Color.parseColor("#3CB371"));

                } else ((TextView) aView).setText("");

                return true;
            }

            /*=== Выводим признак SKU ===*/
            Log.i("sku ", String.valueOf(aView.getId()) + "  " + String.valueOf(R.id.textInfoSku));

            if (aView.getId() == R.id.textInfoSku) {

                if (comMod.isOrg1()) {
                    gName = aCursor.getString(aCursor.getColumnIndexOrThrow("grup"));
                    // Each bound row of organization 1 runs two extra queries, one here and one in
                    // getDatSaleSKU.
                    countSKU = getCountSKUGroup(gName);

                    sCode = aCursor.getString(aCursor.getColumnIndexOrThrow("code"));
                    sDat = getDatSaleSKU(sCode);

                    ((TextView) aView).setTextColor(defColor);
                    // A positive count is shown as is. Zero shows "нет продаж" in red unless
                    // colors are off. When sale dates exist they are appended on a new line and
                    // turn the text green, replacing the red.
                    if (countSKU > 0) {
                        result = aCursor.getString(aCursor.getColumnIndexOrThrow("grup")) + " кол-во SKU = " + countSKU.toString();
                        ((TextView) aView).setTextColor(defColor);
                    } else {
                        result = aCursor.getString(aCursor.getColumnIndexOrThrow("grup")) + " нет продаж";
                        if (!flagNoColor) ((TextView) aView).setTextColor(Color.RED);
                    }

                    if (!sDat.trim().equalsIgnoreCase("")) {
                        result = result + "\n" + sDat;
                        if (!flagNoColor) ((TextView) aView).setTextColor(Color.parseColor("#2E8B57"));
                    }

                    ((TextView) aView).setText(result);

                } else aView.setVisibility(View.GONE);

                return true;
            }


            if (aView.getId() == R.id.textInfoPriceT) {

                if (comMod.isOrg1()) {
                    ((TextView) aView).setTextColor(defColor);

                    // code_abc "1" and "2" select the two hint texts. A non-null avg_kol is
                    // checked last, so its text and color replace either hint. When no case
                    // applies, the text stays empty.
                    if (!aCursor.isNull(aCursor.getColumnIndexOrThrow("code_abc"))
                        && aCursor.getString(aCursor.getColumnIndexOrThrow("code_abc")).equalsIgnoreCase("1")) {
                        if (!flagNoColor) ((TextView) aView).setTextColor(Color.RED);
                        result = "Хит продаж ! Обязательно предложить ! ";
                    }

                    if (!aCursor.isNull(aCursor.getColumnIndexOrThrow("code_abc"))
                        && aCursor.getString(aCursor.getColumnIndexOrThrow("code_abc")).equalsIgnoreCase("2")) {
                        if (!flagNoColor) ((TextView) aView).setTextColor(Color.MAGENTA);
                        result = "Популярный товар ! Желательно предложить ! ";
                    }

                    if (!aCursor.isNull(aCursor.getColumnIndexOrThrow("avg_kol"))){
                        result = "обычный заказ :  " + fCount.format(aCursor.getDouble(aCursor.getColumnIndexOrThrow("avg_kol")));
                        if (!flagNoColor) ((TextView) aView).setTextColor(Color.parseColor("#006400"));
                    }

                    ((TextView) aView).setText(result);

                } else aView.setVisibility(View.GONE);

                return true;
            }

            if (aView.getId() == R.id.imgSVR) {
                // aIndex points at the "code" column, so the product code is the base of the image
                // file name.
                final String imageName = aCursor.getString(aIndex);

                if (dirImg != null) {
                    // Tries code_001.jpg, then _002, then _003, and shows the first one that
                    // exists. When none is found, or dirImg is null, the nofoto drawable is shown.
                    File dirImgFile = new File(dirImg, imageName + "_001.jpg");

                    if (dirImgFile.exists()) {
                        Drawable imgDrawable = Drawable.createFromPath(dirImgFile.getAbsolutePath());
                        ((ImageView) aView).setImageDrawable(imgDrawable);
                        return true;
                    }

                    dirImgFile = new File(dirImg, imageName + "_002.jpg");
                    if (dirImgFile.exists()) {
                        Drawable imgDrawable = Drawable.createFromPath(dirImgFile.getAbsolutePath());
                        ((ImageView) aView).setImageDrawable(imgDrawable);
                        return true;
                    }

                    dirImgFile = new File(dirImg, imageName + "_003.jpg");
                    if (dirImgFile.exists()) {
                        Drawable imgDrawable = Drawable.createFromPath(dirImgFile.getAbsolutePath());
                        ((ImageView) aView).setImageDrawable(imgDrawable);
                        return true;
                    }
                }

                Drawable imgDrawable = getNoFoto();
                ((ImageView) aView).setImageDrawable(imgDrawable);
                return true;
            }

            return false;
        }
    }

    /**
     * Placeholder picture for rows without an image file.
     */
    private Drawable getNoFoto() {
        return getResources().getDrawable(R.drawable.nofoto);
    }

    /**
     * Uses the "price" table for getPrcName(1, false), whatever selTab and the list filters are.
     * Only ordered rows above both balance thresholds are counted.
     */
    protected void testGravCen() {
        int i;
        double grav = 0;
        double ocen = 0;
        double Cen = 0;

        if (comMod.isOrg1()) {
            String whereClause = "(" + "pricename" + " = ?)AND(" + "kol" + " > 0)";
            String selectionArgs[] = new String[]{
                comMod.getPrcName(1, false),
                };
            Cursor curPriceClone;

            if (MyDB.isOpen()) {
                curPriceClone = MyDB.query("price", null, whereClause, selectionArgs, null, null, null);

                if (curPriceClone != null) {
                    for (i = 0; i < curPriceClone.getCount(); i++) {
                        curPriceClone.moveToPosition(i);

                        double kol = curPriceClone.getDouble(curPriceClone.getColumnIndexOrThrow("kol"));
                        double grav2 = curPriceClone.getDouble(curPriceClone.getColumnIndexOrThrow("gravity"));
                        double ocen2 = curPriceClone.getDouble(curPriceClone.getColumnIndexOrThrow("cen"));

                        if ((ocen2 > balansCen) && (grav2 > balansGrav)) {
                            // Sums are weighted by quantity, so each ordered unit contributes its
                            // own gravity and price.
                            grav += kol * grav2;
                            ocen += kol * ocen2;
                        }

                    }
                    curPriceClone.close();
                }

                // For example, one row with kol 2, cen 50 and gravity 0.4 gives 100 / 0.8 = 125.
                // With no qualifying rows, Cen stays 0.
                if (grav > 0) Cen = ocen / grav;

                // The bands are: above 0 and below 105 shows red, 105 up to but not including 130
                // shows yellow, and above 130 hides the banner. Exactly 130, or Cen 0, leaves the
                // banner as it was.
                if ((Cen > 0) && (Cen < (100 + 5))) {
                    labInfoMes.setVisibility(View.VISIBLE);
                    if (!flagNoColor) labInfoMes.setBackgroundColor(Color.RED);
                    labInfoMes.setText("Заказ крайне плохо сбалансирован !!! Необходимо добавить товары с зеленой меткой !!!");
                }

                if ((Cen >= (100 + 5)) && (Cen < (100 + 30))) {
                    labInfoMes.setVisibility(View.VISIBLE);
                    if (!flagNoColor) labInfoMes.setBackgroundColor(Color.YELLOW);
                    labInfoMes.setText("Заказ плохо сбалансирован !!! Рекомендуется добавить товары с зеленой меткой !!!");
                }

                if (Cen > (100 + 30)) labInfoMes.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Grouping by nn yields one row per distinct nn sold in group Gr to the current client since
     * firstDay. The method therefore returns that row count, and the sku_count column is never
     * read. For example, five sale rows covering three items return 3.
     */
    protected Integer getCountSKUGroup(String Gr) {

        String whereClause = "(" + "grup" + " = ?)AND(" + "codekl"
            + " = ?)AND(" + "docdate" + " >= ?)";

        String selectionArgs[] = new String[]{
            Gr,
            comMod.getKlCode(),
            firstDay,
        };

        String colSel[] = new String[]{
            "COUNT(*) as sku_count",
        };

        Cursor curPriceSKU;

        Log.i("SQL firstDay ", String.valueOf(selectionArgs[2]));

        curPriceSKU = MyDB.query("sku_info", colSel, whereClause, selectionArgs, "nn", null, null);

        if (curPriceSKU != null) {
            Integer i = curPriceSKU.getCount();
            curPriceSKU.close();
            return i;
        } else return 0;
    }


    /**
     * Returns this client's distinct sale dates for the item, newest first, in the local medium
     * date format, each followed by " ; ". Dates that fail to parse are skipped, and "" is
     * returned when there are none.
     */
    protected String getDatSaleSKU(String cod) {
        String result = "";
        String dateS;

        Log.i("SQL", cod);

        String whereClause = "(" + "nn" + " = ?)AND(" + "codekl" + " = ?)";
        String selectionArgs[] = new String[]{
            cod,
            comMod.getKlCode(),
        };

        Cursor curPriceSKUDat;

        curPriceSKUDat = MyDB.query("sku_info", new String[]{"docdate"}, whereClause, selectionArgs, "docdate", null, "docdate" + " DESC");
        Log.i("SQL", "Ok !");
        if (curPriceSKUDat != null) {
            for (int i = 0; i < curPriceSKUDat.getCount(); i++) {
                curPriceSKUDat.moveToPosition(i);
                Calendar caDocDate = Calendar.getInstance();
                try {
                    caDocDate.setTime(dbDF.parse(curPriceSKUDat.getString(curPriceSKUDat.getColumnIndexOrThrow("docdate"))));
                    dateS = localDF.format(caDocDate.getTime());
                    result = result + dateS + " ; ";
                } catch (Exception ex) {
                    continue;
                }
            }
            curPriceSKUDat.close();
        }
        return result;
    }

    /*======= Список акционных товаров =======*/
    private void loadListActTov() {
        Cursor curActTov;
        Calendar caDocDate;

        String cell;

        // Reads the whole act_tov table, not filtered by client or date.
        curActTov = MyDB.query("act_tov", null, null, null, null, null, null);

        actMap.clear();

        if (curActTov != null) {
            for (int i = 0; i < curActTov.getCount(); i++) {
                curActTov.moveToPosition(i);
                caDocDate = Calendar.getInstance();
                try {
                    cell = curActTov.getString(curActTov.getColumnIndexOrThrow("nn"));
                    // Duplicate codes collapse into one key, and a row whose nn cannot be read is
                    // skipped.
                    if (!actMap.containsKey(cell)) actMap.put(cell, cell);

                } catch (Exception ex) {
                    continue;
                }
            }
            curActTov.close();
        }

        Log.i("actMap", "Count " + String.valueOf(actMap.size()));
    }

    /**
     * True only when the code was in act_tov at the last loadListActTov.
     */
    private Boolean testListActTov(String code) {
        if (actMap == null) return false;

        return actMap.containsKey(code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the editing screen rechecks the balance. The list itself is
        // rebuilt by onResume, which runs after this callback when the activity returns.
        if (requestCode == RESULT_CODE_01) {
            if (resultCode == Activity.RESULT_OK) {
                testGravCen();
            }
        }
    }

    private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
            // The position is stored in ComMod and the shared cursor is moved to it, so
            // ComMod.curPrice sits on the chosen row before the editing screen opens.
            ComMod.selPosPrice = position;
            ComMod.curPrice.moveToPosition(ComMod.selPosPrice);
            setCountA(ComMod.selPosPrice);
        }
    };

    private AdapterView.OnItemLongClickListener myItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
            ComMod.selPosPrice = position;
            ComMod.curPrice.moveToPosition(ComMod.selPosPrice);
            setCountA(ComMod.selPosPrice);
            // Returning false leaves the long press unconsumed.
            return false;
        }
    };

    /**
     * The position is saved through setPosPrice so that loadPrice can scroll back to it.
     * Organizations 5, 1 and 16 open SelectTov and the others open Select, both with the two modes
     * and RESULT_CODE_01.
     */
    private void setCountA(int pos) {
        comMod.setPosPrice(pos);

        if ((comMod.getOrgID() == 5) || (comMod.getOrgID() == 1) || (comMod.getOrgID() == 16)) {
            Intent i = new Intent().setClass(this, SelectTov.class);
            i.putExtra("mode", selectMode);
            i.putExtra("selMode", selMode);
            startActivityForResult(i, RESULT_CODE_01);
        } else {
            Intent i = new Intent().setClass(this, Select.class);
            i.putExtra("mode", selectMode);
            i.putExtra("selMode", selMode);
            startActivityForResult(i, RESULT_CODE_01);
        }
    }
}
