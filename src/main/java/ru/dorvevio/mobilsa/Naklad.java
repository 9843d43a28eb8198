/*
 * Edits the current order as the rows of the "price" table that have kol > 0 under the current
 * base name (comMod.getBazaName()), with header fields held in ComMod and persisted through
 * ComMod.setNakladEditor. onResume refreshes the labels and the totals after each return from the
 * child picker screens, and for some organizations reloads prices or option flags. Saving runs on
 * SaveAndClearTask in this order: saveToFile writes an XML file, archive rows and a status row,
 * and stock changes. Then clearZ zeroes the quantities. The static docUID carries the document id
 * between those steps. A document can also be reloaded from the archive: the quantities come back
 * by its di08 id and replace the current order.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public final class Naklad extends Activity {
    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog. Each must be distinct,
     * because the Activity caches one managed dialog per id.
     */
    static final int DATE_DIALOG_ID = 0;
    static final int SAVE_DIALOG_ID = 1;
    static final int CLEAR_DIALOG_ID = 2;
    static final int PROGRESS_DIALOG_ID = 3;
    static final int SAVE_NUL_DIALOG_ID = 4;
    /**
     * Set only inside saveToFile, to a yyyyMMddHHmmss timestamp, and reset to "" afterwards.
     * writeXml and writeArhiv read it during that window. It is static, so every instance of this
     * activity shares it.
     */
    static String  docUID ="";
    /**
     * Every order header value (client, organization, payment type, notes, dates, flags) is read
     * and written through this object. Some of its state, such as setNakladEditor and maxSaleProc,
     * is static on ComMod.
     */
    private final ComMod comMod = new ComMod();

    private DBHelper MyDBHelper;
    /**
     * Opened writable in onCreate and used by every query, update and insert below. Most helpers
     * check isOpen before querying and return null or a default when it is closed.
     */
    private SQLiteDatabase MyDB;

    private Button butKl,butOrg,butMT,butEvent,butPrice;

    private TextView infoZ;
    private EditText primZ1,primZ2;    // поля ввода примечаний по заказу
    /**
     * mMonth is zero-based, as Calendar.MONTH and DatePickerDialog use it. Display and XML code
     * add 1 when formatting.
     */
    private int mYear,mMonth,mDay;     // переменные для работы  с датой
    private CheckBox flagSV;        // флаг "с возвратом"
    private TextView textPaketInfo;     // инфа о полученных пакетах

//////////////////////////////////////////////////////////////////////////
    final int REQUEST_CODE_SD = 1;

/**
 * Called when the activity is first created.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The theme is set before setContentView so that the views inflated from the layout use it.
    if(ComMod.flagBlack) setTheme(android.R.style.Theme);  // это включает черную тему
    setContentView(R.layout.naklad);

    butKl = (Button) findViewById(R.id.butKl);
    butOrg = (Button) findViewById(R.id.butOrg);
    butMT = (Button) findViewById(R.id.butMoneyType);
    butEvent = (Button) findViewById(R.id.butEventType);
    butPrice = (Button) findViewById(R.id.butPrice);
    infoZ = (TextView) findViewById(R.id.textInfoZ);
    primZ1 = (EditText) findViewById(R.id.editPrimZ);
    primZ2 = (EditText) findViewById(R.id.editPrimZ2);
    flagSV = (CheckBox) findViewById(R.id.cBoxSV);
    textPaketInfo = (TextView) findViewById(R.id.textPaketInfo);

        // назначение слушателей для полей примечаний
    primZ1.addTextChangedListener(myTextWatcher1);
    // The watchers are attached before any setText call. Because of that, each later setText from
    // getInfoZ also triggers afterTextChanged, which stores the trimmed text in ComMod and commits
    // the preferences.
    primZ2.addTextChangedListener(myTextWatcher2);

    // The schema version comes from comMod.getVerDB(). A writable database is needed because this
    // screen updates price and inserts into arhiv and status.
    MyDBHelper = new DBHelper(this, comMod.getVerDB());
    MyDB = MyDBHelper.getWritableDatabase();

} // onCreate

/* Выполняется после выполнения  OnCreate()
 */
@Override
protected void onResume() {
    super.onResume();
    // Runs on every resume, not only the first. The child screens opened from butOnClick change
    // ComMod values, and the labels and totals have to be rebuilt when they return.
    getInfoZ();
    getInfoZSum();

    // Starts a price reload from priceset on a background task when comMod.isOrg2() is true and
    // isNakladOldPrcCode() is false. LoadCenTask then stores the current price code as the old
    // one.
    if(comMod.isOrg2()&& !comMod.isNakladOldPrcCode())   {
        new LoadCenTask().execute(); // загрузка цен -  смена прайслиста
    }
    // Organization 2 reads FUseCountControl into ComMod.flagCountControl, and organization 1 reads
    // the discount cap used by the sale-all dialog. Any other organization loads neither.
    if(comMod.getOrgID() == 2 ) {
        loadFlags();
    }
    if(comMod.getOrgID() == 1 ) {
        loadMaxSale();
    }
}

@Override
protected Dialog onCreateDialog(int id) {

    // Called only the first time each id is shown. Later showDialog calls reuse the cached dialog
    // until removeDialog is called for that id. So the date picker opens on whatever mYear, mMonth
    // and mDay held when it was first built.
    DatePickerDialog dateDialog;
    ProgressDialog mProgressDialog;
    AlertDialog.Builder adb;

    switch (id) {
        case DATE_DIALOG_ID:
            dateDialog = new DatePickerDialog(this,
                    mDateSetListener,
                    mYear, mMonth, mDay);
            dateDialog.setTitle("Дата доставки");
            return dateDialog;
        // Confirmation for a non-empty order. "Да" starts the background save, which clears the
        // order only when the save succeeds.
        case SAVE_DIALOG_ID: // Сохранение заказа
            adb = new AlertDialog.Builder(this);
            adb.setTitle("Сохранение заказа");
            adb.setMessage("Текущая накладная будеи сохранена для отправки на сервер. Изменения в накладной после сохранения невозможны !  \nПродолжить ?");
            adb.setCancelable(false);
            adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveAndClearZ();    // сохраняем накладную и чистим
                    dialog.cancel();
                }
            });
            adb.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {dialog.cancel();}});
            return adb.create();
        // Confirmation before wiping a non-empty order. After clearZ, the labels and the sum are
        // rebuilt, and selectPrice opens a price-list picker for the new order.
        case CLEAR_DIALOG_ID:        // Очистка заказа
            adb = new AlertDialog.Builder(this);
            adb.setTitle("Очистка заказа");
            adb.setMessage("Все данные текущей накладной будут удалены ! \nПродолжить ?");
            adb.setCancelable(false);
            adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    clearZ();
                    getInfoZ();
                    getInfoZSum();
                    selectPrice();
                    dialog.cancel();
                }
            });
            adb.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {dialog.cancel();}});
            return adb.create();

        // Shown by both background tasks. Each task calls removeDialog on it afterwards so that a
        // fresh instance is built next time.
        case PROGRESS_DIALOG_ID:
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Загрузка прайс-листа ...");
            return mProgressDialog;
        // Same action as SAVE_DIALOG_ID. butOnClick reaches it only for organization 2 with an
        // empty order, so the saved document has no Baza items.
        case SAVE_NUL_DIALOG_ID: // Дилог сохранения пустой накладной
            adb = new AlertDialog.Builder(this);
            adb.setTitle("Сохранение пустой накладной");
            adb.setMessage("Текущая ПУСТАЯ накладная будет сохранена для отправки на сервер. Изменения в накладной после сохранения невозможны !  \nПродолжить ?");
            adb.setCancelable(false);
            adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveAndClearZ();    // сохраняем накладную и чистим
                    dialog.cancel();
                }
            });
            adb.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {dialog.cancel();}});
            return adb.create();
    }
    return null;
}

/**
 * Shows the delivery date as dd.mm.yyyy, with the zero-based month shifted by 1 (mMonth 0 prints
 * "01"). It also writes the three parts back to ComMod, where writeXml and writeArhiv read them.
 */
private void displayDD() {
    ((Button) findViewById(R.id.butDD)).setText("Дата доставки "
            + String.format("%02d", mDay) + "." +
            String.format("%02d", (mMonth + 1)) + "." +
            String.format("%02d", mYear));
    comMod.setDayDD(mDay);
    comMod.setMonthDD(mMonth);
    comMod.setYearDD(mYear);
}

// соответствие обработчика событий и идентификатора диалога DatePickerDialog
private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
    // The picker reports the month zero-based, matching mMonth, so the values are stored unchanged
    // and displayDD adds the 1.
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;
        displayDD();
    }};

// =====================================================================================
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.zakaz_menu, menu);
    return true;
}
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
        // Each case returns true to mark the item handled. Unknown ids fall through to the
        // superclass.
        case R.id.itZSaleAll:
            runSaleAll();
            return true;
        case R.id.itGPS :
            Intent gpsIntent = new Intent().setClass(Naklad.this, KlGPS.class);
            startActivity(gpsIntent);
            return true;
        case R.id.itLoadOfArh :
            Intent arhIntent = new Intent().setClass(Naklad.this, SelectArhDoc.class);
                // mode 2 is passed to SelectArhDoc. It is started for a result so that the chosen
                // document id comes back in onActivityResult.
                arhIntent.putExtra("mode",2);
            startActivityForResult(arhIntent,REQUEST_CODE_SD);
            return true;
        case R.id.itSelectDocType:
            selectDocType();
            return true;
        default: return super.onOptionsItemSelected(item);
    }

}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data){
    // Cancelled or failed results are ignored. A missing "selUID" extra is also ignored, so the
    // current order stays untouched.
    if (resultCode == RESULT_OK) {
        switch (requestCode) {
            case REQUEST_CODE_SD : // selUID
                String selUID = data.getStringExtra("selUID");
                if (selUID != null) loadOfArh(selUID);
                break;
        }
    }
}

// ===========================     ДОПОЛНИТЕЛЬНЫЕ РАБОЧИЕ МОДУЛИ ===================================================

private void runSaleAll() {         // скидка на все товары
    // Lists the entries of ComMod.mSaleName35. The index the user taps becomes the discount
    // percent in aDialListenerSaleAll.
    AlertDialog.Builder ad;
    ad = new AlertDialog.Builder(this);
    ad.setTitle("Скидка на все товары");
    ad.setItems(ComMod.mSaleName35, aDialListenerSaleAll);
    ad.show();
}
/**
 * The tapped position "which" is stored directly as the sale value. getInfoZSum divides it by 100,
 * so position 15 means 15 percent.
 */
private DialogInterface.OnClickListener aDialListenerSaleAll = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
        ContentValues cv = new ContentValues();
        cv.put("sale", which);
        // Only organization 1 checks the cap from loadMaxSale. For example, with maxSaleProc 10
        // and which 15, only a toast is shown and no row changes.
        if((comMod.getOrgID() == 1) && (which > ComMod.maxSaleProc)) {
            Toast.makeText(Naklad.this,"Максимальный процент скидки - " + ComMod.maxSaleProc.toString() , Toast.LENGTH_LONG).show();
        } else {
        // The update touches only rows of the current base that have kol > 0. Items added to the
        // order later keep their own sale value.
        String whereS = "(" + "kol" + " > 0)AND(" + "pricename" + " = ?)";
        String[] whereArgs = new String[]{comMod.getBazaName()};
        MyDB.update("price", cv, whereS, whereArgs);
        // Recomputed here because the sale change affects the discounted sum shown in infoZ.
        getInfoZSum();
        }
    }
};
// ---------------  обработчик OnClick для кнопок ------------------
public void butOnClick(View v) {
    // A single handler for the screen's buttons and the return checkbox, switched on the view id.
    // Most cases open a picker with mode 2, and the picked values come back through ComMod, shown
    // again by onResume.
    Cursor cursorZakaz;
    Intent intent;
    switch (v.getId()) {

        case R.id.butDD:           //  Button: Дата доставки
            showDialog(DATE_DIALOG_ID);
            break;
        case R.id.butPrice:           //  Button: Прайс
            intent = new Intent().setClass(this, Price.class);
            intent.putExtra("mode", 2);
            startActivity(intent);
            break;
        case R.id.butKl:         // Button: Покупатель
            intent = new Intent().setClass(this, Klients.class);
            intent.putExtra("mode", 2);
            startActivity(intent);

            break;
        case R.id.butOrg:        // Button: Организация 2
            intent = new Intent().setClass(this, Org.class);
            intent.putExtra("mode", 2);
            startActivity(intent);
            break;
        case R.id.butMoneyType:        // Button: Cп.оплаты 2
            intent = new Intent().setClass(this, MType.class);
            intent.putExtra("mode", 2);
            startActivity(intent);
            break;
        case R.id.butEventType:        // Button: Акция (начало)
            // Promotions can be chosen only for organization 2, and only when testEvent finds
            // event = "1" for the current organization. In every other case only a toast is shown.
            if(comMod.getOrgID()== 2 ) {
                Boolean flagAct = testEvent();
                if(flagAct) {
                    intent = new Intent().setClass(this, Events.class);
                    intent.putExtra("mode", 2);
                    startActivity(intent);
                }else {
                    Toast.makeText(this, "Выбор недоступен !", Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(this, "Выбор недоступен !", Toast.LENGTH_SHORT).show();
            }

            break;
        case R.id.butClear://  BUTTON: Clear  Очистка заказа
            // A null cursor (database closed) and an empty order both clear without asking. Only
            // an order with at least one item needs CLEAR_DIALOG_ID.
            cursorZakaz = getZakaz();
            if(cursorZakaz == null ) {
                clearZ();
                getInfoZ();
                getInfoZSum();
                selectPrice();

            } else if(cursorZakaz.getCount() < 1) {
                clearZ();
                getInfoZ();
                getInfoZSum();
                selectPrice();
            } else {
                showDialog(CLEAR_DIALOG_ID);
            }
            break;
        case R.id.butSave:         //  кнопочка  "Сохр./Печ." --------------------------------------------------
            if(comMod.isOrg2()) {
                // For organization 2, a client limit of exactly -1 blocks saving. getLimitSum
                // returns 0 when the client row is missing, so a missing client does not block.
                if (getLimitSum() == -1) {   // если лимит = -1   -   не можем отгружать
                    Toast.makeText(this, "Отгрузка этому клиенту запрещена !\n Сохранение накладной запрещено !", Toast.LENGTH_LONG).show();
                    break;
                }
            }
            cursorZakaz = getZakaz();
            if(cursorZakaz != null) {
                if (cursorZakaz.getCount() > 0) {
                    // For organization 1, the date picker is shown right after the save
                    // confirmation. The picker appears on top, so the delivery date can be changed
                    // before the save is confirmed.
                    showDialog(SAVE_DIALOG_ID); // Disp Dialog
                    if(comMod.getOrgID() == 1) {
                        showDialog(DATE_DIALOG_ID);
                    }
                }else{
                    // Empty orders can be saved only for organization 2. Other organizations just
                    // see a toast.
                    if(comMod.getOrgID() == 2) showDialog(SAVE_NUL_DIALOG_ID); // Disp Dialog пустой накладной
                    else Toast.makeText(this, "Не надо сохранять пустую накладную !", Toast.LENGTH_SHORT).show();
                }
            } else  {
                if(comMod.getOrgID() == 2) showDialog(SAVE_NUL_DIALOG_ID);  // Disp Dialog пустой накладной
                else Toast.makeText(this, "Не надо сохранять пустую накладную !", Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.cBoxSV:       //  проверка состояния чек-бокса возврата
            // The checkbox shares this click handler. Its new state is stored in ComMod and
            // committed at once.
            saveFlagA();
            break;
        default:
            break;
    }
}
// ==============================================
// Возвращает значение поля "Максимальная сумма" для клиента
// клиент - текущий, берется из настроек.
public double getLimitSum() {
    // Looks up the current client's maxsum in the klient table by code and reads only the first
    // matching row. It returns 0 when there is no such client or the database is closed.
    double res=0d;

    String[] columns = new String[] { "_id", "maxsum" };
    String whereS = "(" + "code" + " = ?)";
    String[] whereArgs = new String[] { comMod.getNakladKlCode() };
    if(MyDB.isOpen()) {
        Cursor cursor = MyDB.query("klient", columns, whereS, whereArgs, null, null, null);
        if(cursor.getCount() > 0) {
            cursor.moveToPosition(0);
            res = cursor.getDouble(cursor.getColumnIndexOrThrow("maxsum"));
        }
        cursor.close();
    }
    return res;
}

/**
 * Reads the first orglist row for the current organization code. It returns true only when its
 * event column equals "1", ignoring case, and false when there is no row.
 */
private Boolean testEvent() { // проверка наличия действующих акций
    Boolean res = false;
    String whereS = "( " + "codeorg" + " = ? )";
    String[] whereArgs = new String[]{comMod.getNakladOrgCode()};
    if(MyDB.isOpen()) {
        Cursor cursor = MyDB.query("orglist", null, whereS, whereArgs, null, null, null);
        if(cursor!= null) {
            if(cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                res =  (cursor.getString(cursor.getColumnIndexOrThrow("event")).equalsIgnoreCase("1"));
            }
            cursor.close();
        }
    }

    return res;
}

// обработчик чек бокса "с возвратом"
private void saveFlagA() {
    // Stores the checkbox state in ComMod and in preferences under "flagsv". writeXml, writeArhiv
    // and clearZ read it from there.
    comMod.setNakladFlagSV(flagSV.isChecked());
    ComMod.setNakladEditor.putBoolean("flagsv", comMod.getNakladFlagSV());
    ComMod.setNakladEditor.commit();
}

private void selectDocType() {
    // The picker is shown only when comMod.isOrg2() is true. In every other case this menu item
    // does nothing.
    if(comMod.isOrg2()) {
        AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(this);
        ad.setCancelable(false);
        ad.setTitle("Выбор типа документа");
        ad.setItems(ComMod.mNakladDocType, aDialListenerDocType);
        ad.show();
    }
}

/**
 * The save writes a file and database rows, so it runs off the UI thread. SaveAndClearTask shows
 * the progress dialog and refreshes the screen when it ends.
 */
private void saveAndClearZ() { // запуск в отдельном потоке

        new SaveAndClearTask().execute();

}

private void clearZ() {

    // Zeroes sale, kol and newcen for every row of the current base. Because getZakaz needs kol >
    // 0, the order is empty afterwards. Client, organization, payment type and event choices are
    // not reset here.
    ContentValues cv = new ContentValues();
    cv.put("sale", 0);
    cv.put("kol", 0);
    cv.put("newcen", 0);
    String whereS = "(" + "pricename" + " = ?)";
    String[] whereArgs = new String[]{comMod.getBazaName()};
    MyDB.update("price", cv, whereS, whereArgs);


    comMod.setNakladPrim1("");
    comMod.setNakladPrim2("");
    comMod.setNakladFlagSV(false);
    // Инициализация значений из текущей даты (с пятницы - на понедельник)
    Calendar cal = Calendar.getInstance();
    // Sets the next delivery date: Friday moves three days ahead to Monday, and any other day
    // moves one day ahead, so Saturday gives Sunday.
    if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
        cal.add(Calendar.DAY_OF_MONTH, 3);
    } else {
        cal.add(Calendar.DAY_OF_MONTH, 1);
    }
    mYear = cal.get(Calendar.YEAR);
    mMonth = cal.get(Calendar.MONTH);
    mDay = cal.get(Calendar.DAY_OF_MONTH);
    comMod.setDayDD(mDay);
    comMod.setMonthDD(mMonth);
    comMod.setYearDD(mYear);

    // Only the notes and the return flag go to preferences here. The new date is handed to ComMod
    // through its setters. This method can run on the save task's background thread, so it touches
    // no views.
    ComMod.setNakladEditor.putString("prim1", comMod.getNakladPrim1());
    ComMod.setNakladEditor.putString("prim2", comMod.getNakladPrim2());
    ComMod.setNakladEditor.putBoolean("flagsv",comMod.getNakladFlagSV());
    ComMod.setNakladEditor.commit();

}

private void selectPrice(){
    if (comMod.isOrg2()) { // при выборе - запоминаем текущий прайс-лист
        // The current price code is saved as the old one before the picker opens. For organization
        // 2, ListPrcA is used, and any other organization gets ListPrc.
        comMod.setNakladOldPrcCode(comMod.getNakladPrcCode());
        ComMod.setNakladEditor.putString("oldprccode", comMod.getNakladOldPrcCode());
        ComMod.setNakladEditor.commit();
        Intent i = new Intent().setClass(this, ListPrcA.class);
        startActivity(i);
    } else {
        Intent i = new Intent().setClass(this, ListPrc.class);
        startActivity(i);
    }
}

/**
 * Builds and files the current order, then updates stock. The order is fixed: docUID must be set
 * before writeXml and writeArhiv, because both write it into the document (DopInfo08, di08, status
 * uid). runWork must come after both, because they record ostkol as it was before this order. The
 * caller runs clearZ only after this returns true, since every step re-reads the order through
 * getZakaz, which needs kol > 0. False means the file could not be written, and nothing else ran.
 */
private Boolean saveToFile(){
    // One-second resolution, so two saves within the same second get the same docUID.
    docUID = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime());
    String xmlZakaz = writeXml();  // возвращает строку с данными заказа в формате xml

    // запись содержимого накладной в файл
    SimpleDateFormat sdf = new SimpleDateFormat("HH_mm", Locale.getDefault());
    final String currentDateandTime = sdf.format(Calendar.getInstance().getTime());

    // The file is named "HH_mm_" + docUID + ".zz". It is written even when writeXml returns null,
    // and then it is empty. On an IOException the archive and stock steps don't run.
    final String fileName = sdf.format(Calendar.getInstance().getTime())
            + "_" + docUID + ".zz";
    FileWriter fw1 = null;

    try {
        // The target directory comes from ComMod.getDirOut(). A FileWriter replaces any existing
        // file with the same name.
        fw1 = new FileWriter(ComMod.getDirOut()+"/" + fileName);
        if(xmlZakaz != null) fw1.write(xmlZakaz);
        fw1.flush();
        fw1.close();
    }
    catch (IOException e) { e.printStackTrace(); docUID = ""; return false; }
    // запись данных заказа в архив
    writeArhiv();
    // изменение остатков по заказу
    runWork();                  // меняем остатки
    // Cleared after the archive and stock steps, which both read it through writeXml and
    // writeArhiv.
    docUID = "";
    return true;
}   // save to File

// ==========================    ИНФО о накладной и заказе        =================================================
private void getInfoZ(){
    // An empty name from ComMod shows the placeholder text instead. The same pattern applies to
    // organization, payment type and promotion below.
    if(!comMod.getNakladKlName().equalsIgnoreCase("")) {
        butKl.setText("Пок.: " + comMod.getNakladKlName());
    } else butKl.setText("Покупатель...");
    // date d
    mYear = comMod.getYearDD();
    mMonth = comMod.getMonthDD();
    mDay = comMod.getDayDD();

    // A stored year of 0 means no delivery date has been set yet. The date then defaults to
    // tomorrow, without the Friday rule that clearZ applies.
    if(mYear == 0) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mDay = cal.get(Calendar.DAY_OF_MONTH);
    }
    // displayDD writes the (possibly defaulted) date back to ComMod as well, so the XML and the
    // archive use what is shown.
    displayDD();
    // These setText calls fire the text watchers, which store the trimmed text back into ComMod
    // and preferences.
    primZ1.setText(comMod.getNakladPrim1());
    primZ2.setText(comMod.getNakladPrim2());
    flagSV.setChecked(comMod.getNakladFlagSV());
    if(!comMod.getNakladOrgName().equalsIgnoreCase("")) {
        butOrg.setText("Орг.: " + comMod.getNakladOrgName());
    } else butOrg.setText("Организация...");

    if(!comMod.getNakladMTName().equalsIgnoreCase("")) {
        butMT.setText("Сп.опл.: " + comMod.getNakladMTName());
    } else butMT.setText("Способ оплаты...");

    if(!comMod.getNakladEventName().equalsIgnoreCase("")) {
        butEvent.setText(comMod.getNakladEventName());
    } else butEvent.setText("Акция...");

    // Shows the packet information from comMod.getPaketInfo().
    textPaketInfo.setText(comMod.getPaketInfo());

}
private void loadCen() {
/*
 правила:
    для каждой позиции прайса ищем цену в priceset по ucod "<код прайса>:<код>" или "-1:<код>"
    цена с кодом текущего прайса имеет приоритет
    если цены нет то не трогаем
 */
    if(MyDB.isOpen()) {
        String whereS = "(" + "pricename" + " = ?)";
        String[] whereArgs = new String[]{comMod.getBazaName()};
        Cursor cursor = MyDB.query("price", null, whereS, whereArgs, null, null, null);
        // The selection and whereArgs2 are reused across the loop. Only the two argument values
        // are overwritten for each price row.
        whereS = "(" + "ucod" + " = ?)OR(" + "ucod" + " = ?)";
        String[] whereArgs2 = new String[]{"-1:", "-1:"};
        Double dCen;
        Cursor cursor2;
        Integer kObr = 0;
        Integer kObrYes = 0;
        String prcCode = comMod.getNakladPrcCode();
        if(cursor != null) {
            // Runs on LoadCenTask's background thread and walks every row of the current base, not
            // only ordered ones.
            for(int i=0;i<cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String mCode = cursor.getString(cursor.getColumnIndexOrThrow("code"));
                // For example, price code "7" and item code "123" search for "7:123" and "-1:123".
                whereArgs2[0] = prcCode + ":" + mCode;
                whereArgs2[1] = "-1:" + mCode;
                cursor2 = MyDB.query("priceset", null, whereS , whereArgs2, null, null, null);
                kObr++;
                if( cursor2 != null) {
                    if (cursor2.getCount() > 0) {
                        // With one match, that row's price is used whether it is the specific row
                        // or the "-1" row.
                        if (cursor2.getCount() == 1) {
                            cursor2.moveToPosition(0);
                            dCen = cursor2.getDouble(cursor2.getColumnIndexOrThrow("cen"));
                        } else {
                            cursor2.moveToPosition(0);
                            dCen = cursor2.getDouble(cursor2.getColumnIndexOrThrow("cen"));
                            for (int j = 0; j < cursor2.getCount(); j++) {
                                cursor2.moveToPosition(j);
                                if (cursor2.getString(cursor2.getColumnIndexOrThrow("ucod")).equalsIgnoreCase(whereArgs2[0])) {
                                    dCen = cursor2.getDouble(cursor2.getColumnIndexOrThrow("cen"));
                                }
                            }
                        }
                        // The update targets the row by item code and base name. Rows with no
                        // match in priceset keep their old cen.
                        ContentValues cv = new ContentValues();
                        cv.put("cen", dCen);
                        String whereS1 = "(" + "code" + " = ?)AND(" + "pricename" + " = ?)";
                        String[] whereArgs1 = new String[]{mCode, comMod.getBazaName()};
                        MyDB.update("price", cv, whereS1, whereArgs1);
                        kObrYes++;
                        cursor2.close();
                    }
                }

            }   // for text
            cursor.close();
        } // cursor != null
    }
}   // loadCen


/**
 * Totals kol * cen and the discount kol * cen * sale / 100 over the order rows. For example, kol
 * 2, cen 50 and sale 10 give a sum of 100, a discount of 10, a net amount of 90 and 10%.
 */
private void getInfoZSum(){     // инфо о заказе
    Cursor cursor = getZakaz();
    if(cursor != null) {
        double sum = 0;          // значение заказа
        double sumSale = 0;      // скидка по заказу
        for(int i =0;i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            int ikol = cursor.getColumnIndexOrThrow("kol");
            int icen = cursor.getColumnIndexOrThrow("cen");
            int isale = cursor.getColumnIndexOrThrow("sale");
            double dkol = cursor.getDouble(ikol);
            double dcen = cursor.getDouble(icen);
            double dsale = cursor.getDouble(isale);
            sum = sum + dkol * dcen;
            sumSale = sumSale + dkol * (dcen * dsale / 100);
        }
        String header;
        // The header says receipt or invoice, depending on the document type flag set by
        // aDialListenerDocType.
        if(comMod.getNakladFlagPrh()) {
            header = "Информация о приходе\n";
        } else {
            header = "Информация о накладной\n";
        }
        // The percentage is computed only when sum is nonzero, so an empty or zero-priced order
        // never divides by zero.
        if(sum != 0) {
            infoZ.setText(header + "Кол-во позиций - " + cursor.getCount()
                    + "\nСумма - " + ComMod.fSum.format(sum) + "  с уч.ск. " + ComMod.fSum.format(sum - sumSale)
                    + "\nСкидка - " + ComMod.fSum.format(sumSale) + " (" + ComMod.fSum.format((sumSale*100/sum))
                    + "%)\nПрайс-лист - " + comMod.getPrcInfoName(false));
        }else {
            infoZ.setText(header + "Кол-во позиций - " + cursor.getCount()
                    + "\nСумма - " + ComMod.fSum.format(sum) +
                    "\nПрайс-лист - " + comMod.getPrcInfoName(false));

        }
    }
}

/**
 * The current order is every price row of the current base with kol above 0, sorted by name using
 * Android's LOCALIZED collation. It returns null when the database is closed, so every caller
 * checks for null.
 */
private Cursor getZakaz() {
    Cursor cursor = null;
    String orderBy = "name" + " COLLATE LOCALIZED ASC";
    String whereS =
            "(" + "pricename" + " = ?)AND(" +
                    "kol" + " > ?)";
    String[] whereArgs = new String[]{comMod.getBazaName(),"0"};
    if(MyDB.isOpen()) cursor = MyDB.query("price", null, whereS, whereArgs, null, null, orderBy);
    return cursor;
}
// ==========================    XML                  =====================================================
private String writeXml() {
    Cursor cursorZakaz = getZakaz();
    if(cursorZakaz != null) {
        XmlSerializer xmlSer;
        xmlSer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            xmlSer.setOutput(writer);
            xmlSer.startDocument("UTF-8", true);  // writing body
            xmlSer.text("\r\n");
            xmlSer.startTag("", "NewDataSet");
            xmlSer.text("\r\n");
            for (int i = 0; i < cursorZakaz.getCount(); i++) {        // записываем позиции заказа
                cursorZakaz.moveToPosition(i);
                xmlSer.startTag("", "Baza");
                xmlSer.text("\r\n\t");
                xmlSer.startTag("", "Name");
                int j = cursorZakaz.getColumnIndexOrThrow("name");
                xmlSer.text(cursorZakaz.getString(j));
                xmlSer.endTag("", "Name");
                xmlSer.text("\r\n\t");
                xmlSer.startTag("", "OstKol");
                j = cursorZakaz.getColumnIndexOrThrow("ostkol");
                xmlSer.text(cursorZakaz.getString(j));
                xmlSer.endTag("", "OstKol");
                xmlSer.text("\r\n\t");
                xmlSer.startTag("", "Cen");
                j = cursorZakaz.getColumnIndexOrThrow("cen");
                xmlSer.text(cursorZakaz.getString(j));
                xmlSer.endTag("", "Cen");
                xmlSer.text("\r\n\t");
                xmlSer.startTag("", "Kol");
                j = cursorZakaz.getColumnIndexOrThrow("kol");
                xmlSer.text(cursorZakaz.getString(j));
                xmlSer.endTag("", "Kol");
                xmlSer.text("\r\n\t");
                xmlSer.startTag("", "Code");
                j = cursorZakaz.getColumnIndexOrThrow("code");
                xmlSer.text(cursorZakaz.getString(j));
                xmlSer.endTag("", "Code");
                xmlSer.text("\r\n\t");
                xmlSer.startTag("", "Sale");
                j = cursorZakaz.getColumnIndexOrThrow("sale");
                xmlSer.text(cursorZakaz.getString(j));
                xmlSer.endTag("", "Sale");
                xmlSer.text("\r\n\t");
                xmlSer.startTag("", "Mip");
                j = cursorZakaz.getColumnIndexOrThrow("mip");
                xmlSer.text(cursorZakaz.getString(j));
                xmlSer.endTag("", "Mip");
                xmlSer.text("\r\n\t");
                xmlSer.startTag("", "OnSet");
                j = cursorZakaz.getColumnIndexOrThrow("onset");
                xmlSer.text(cursorZakaz.getString(j));
                xmlSer.endTag("", "OnSet");
                xmlSer.text("\r\n\t");
                xmlSer.startTag("", "Grup");
                j = cursorZakaz.getColumnIndexOrThrow("grup");
                xmlSer.text(cursorZakaz.getString(j));
                xmlSer.endTag("", "Grup");
                xmlSer.text("\r\n\t");
                xmlSer.startTag("", "LongName");
                j = cursorZakaz.getColumnIndexOrThrow("longname");
                xmlSer.text(cursorZakaz.getString(j));
                xmlSer.endTag("", "LongName");
                xmlSer.text("\r\n\t");
                xmlSer.startTag("", "OnSetCount");
                j = cursorZakaz.getColumnIndexOrThrow("onsetcount");
                xmlSer.text(cursorZakaz.getString(j));
                xmlSer.endTag("", "OnSetCount");
                xmlSer.text("\r\n\t");
                xmlSer.startTag("", "ProcNDS");
                j = cursorZakaz.getColumnIndexOrThrow("procnds");
                xmlSer.text(cursorZakaz.getString(j));
                xmlSer.endTag("", "ProcNDS");
                xmlSer.text("\r\n\t");
                xmlSer.startTag("", "LastKol");
                j = cursorZakaz.getColumnIndexOrThrow("lastkol");
                xmlSer.text(cursorZakaz.getString(j));
                xmlSer.endTag("", "LastKol");
                // factory   country   decl  sproc
                xmlSer.text("\r\n\t");
                xmlSer.startTag("", "Factory");
                j = cursorZakaz.getColumnIndexOrThrow("factory");
                xmlSer.text(cursorZakaz.getString(j));
                xmlSer.endTag("", "Factory");
                xmlSer.text("\r\n\t");
                xmlSer.startTag("", "Country");
                j = cursorZakaz.getColumnIndexOrThrow("country");
                xmlSer.text(cursorZakaz.getString(j));
                xmlSer.endTag("", "Country");
                xmlSer.text("\r\n\t");
                xmlSer.startTag("", "Decl");
                j = cursorZakaz.getColumnIndexOrThrow("decl");
                xmlSer.text(cursorZakaz.getString(j));
                xmlSer.endTag("", "Decl");
                xmlSer.text("\r\n\t");
                xmlSer.startTag("", "SProc");
                j = cursorZakaz.getColumnIndexOrThrow("sproc");
                xmlSer.text(cursorZakaz.getString(j));
                xmlSer.endTag("", "SProc");
                xmlSer.text("\r\n");
                xmlSer.endTag("", "Baza");
                xmlSer.text("\r\n");
            }
            xmlSer.startTag("", "Info");
            xmlSer.text("\r\n\t");  // writing Info
            xmlSer.startTag("", "DateD");
            // The delivery date is formatted as dd.mm.yyyy, with the stored zero-based month
            // shifted by 1.
            final String dateDD = String.format("%02d", (comMod.getDayDD())) +
                    "." + String.format("%02d", (comMod.getMonthDD() + 1)) +
                    "." + String.format("%02d", (comMod.getYearDD()));
            xmlSer.text(dateDD);
            xmlSer.endTag("", "DateD");
            xmlSer.text("\r\n\t");                                                      // примечание
            xmlSer.startTag("", "Prim");
            // The first note is always prefixed with "_", so the element is never empty.
            xmlSer.text("_" + comMod.getNakladPrim1());
            xmlSer.endTag("", "Prim");

            xmlSer.text("\r\n\t");					// состояние по "с возвратом"
            xmlSer.startTag("", "DopInfo01");
            // The return flag is written as "8" when set and "0" otherwise. writeArhiv uses the
            // same codes for di01.
            if (comMod.getNakladFlagSV()) xmlSer.text("8");
            else xmlSer.text("0");
            xmlSer.endTag("", "DopInfo01");
            xmlSer.text("\r\n\t");
            // dopInfo02  код клиента
            xmlSer.startTag("", "DopInfo02");
            xmlSer.text(comMod.getNakladKlCode());
            xmlSer.endTag("", "DopInfo02");
            xmlSer.text("\r\n\t");
            // dopInfo03  доп инфо  "12.12.2012 12:12"
            xmlSer.startTag("", "DopInfo03");
            final String d3 = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Calendar.getInstance().getTime());
            xmlSer.text(d3);
            xmlSer.endTag("", "DopInfo03");
            xmlSer.text("\r\n\t");
            // dopInfo04 - код организации
            xmlSer.startTag("", "DopInfo04");
            xmlSer.text(comMod.getNakladOrgCode());
            xmlSer.endTag("", "DopInfo04");
            xmlSer.text("\r\n\t");
            // dopInfo05
            xmlSer.startTag("", "DopInfo05");
            // "4" marks a receipt document and "2" an expense. The same codes go to di05 in the
            // archive.
            if(comMod.getNakladFlagPrh()) xmlSer.text("4");
            else xmlSer.text("2");
            xmlSer.endTag("", "DopInfo05");
            xmlSer.text("\r\n\t");
            // dopInfo06  код способа оплаты
            xmlSer.startTag("", "DopInfo06");
            xmlSer.text(comMod.getNakladMTCode());
            xmlSer.endTag("", "DopInfo06");
            xmlSer.text("\r\n\t");
            // dopInfo07  имя базы
            xmlSer.startTag("", "DopInfo07");
            xmlSer.text(comMod.getBazaName());
            xmlSer.endTag("", "DopInfo07");
            xmlSer.text("\r\n\t");
            // dopInfo08 - docUID документа
            xmlSer.startTag("", "DopInfo08");
            // Empty unless this is called from saveToFile after docUID has been set.
            xmlSer.text(docUID);
            xmlSer.endTag("", "DopInfo08");
            xmlSer.text("\r\n\t");
            // dopInfo09
            xmlSer.startTag("", "DopInfo09");
            xmlSer.text("0");
            xmlSer.endTag("", "DopInfo09");
            xmlSer.text("\r\n\t");
            // dopInfo10
            xmlSer.startTag("", "DopInfo10");
            xmlSer.text(comMod.getDefSh());
            xmlSer.endTag("", "DopInfo10");
            xmlSer.text("\r\n\t");
            // char * ZNom;
            xmlSer.startTag("", "ZNom");
            xmlSer.text("0");
            xmlSer.endTag("", "ZNom");
            xmlSer.text("\r\n\t");
            // char *InSum;  сумма к внесению
            xmlSer.startTag("", "InSum");
            // The second note field is written as InSum.
            xmlSer.text(comMod.getNakladPrim2());
            xmlSer.endTag("", "InSum");
            xmlSer.text("\r\n\t");
            // StartTime - пусто
            xmlSer.startTag("", "StartTime");
            xmlSer.text("");
            xmlSer.endTag("", "StartTime");
            xmlSer.text("\r\n\t");
            // char * GPSInfo;  // GPS codes
            xmlSer.startTag("", "GPSInfo");
            xmlSer.text("");
            xmlSer.endTag("", "GPSInfo");
            xmlSer.text("\r\n\t");
            //      char *EventCode;  // код акции
            xmlSer.startTag("", "EventCode");
            xmlSer.text(comMod.getNakladEventCode());
            xmlSer.endTag("", "EventCode");
            xmlSer.text("\r\n");
            // end writing Info  XML
            xmlSer.endTag("", "Info");
            xmlSer.text("\r\n");
            xmlSer.endTag("", "NewDataSet");
            xmlSer.text("\r\n");
            xmlSer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            // Any serializer or cursor error becomes unchecked and propagates out of saveToFile
            // into the save task.
            throw new RuntimeException(e);
        }
    }
    return null;
}
// ==========================    Запись в архив       =================================================
private void writeArhiv() {
    // прочитаем заказ
    Cursor cursorZakaz = getZakaz();
    // Running totals for the status row. They are computed the same way as in getInfoZSum.
    double sum = 0.0;
    double sSale = 0.0;
    double  dKol,dCen,dSale;
    ContentValues cv;
    // Two formats of today's date: yyyyMMdd for the item rows and dd.MM.yy for the status row.
    final String dd2 = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Calendar.getInstance().getTime()); // 20130616
    final String dd1 = new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(Calendar.getInstance().getTime()); // 16.06.13
        final String dateDD = String.format("%02d", (comMod.getDayDD())) +
            "." + String.format("%02d", (comMod.getMonthDD() + 1))+ "." + String.format("%02d", (comMod.getYearDD()));
    final String d3 = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Calendar.getInstance().getTime());
    if(cursorZakaz != null) {
        try{
            for (int i = 0; i < cursorZakaz.getCount(); i++) {        // цикл записи позиций заказа
                cursorZakaz.moveToPosition(i);
                cv = new ContentValues();
                // Each archive row repeats the full document header. di08 = docUID is what
                // getRepItems later uses to gather a document's rows.
                cv.put("id", 1);
                cv.put("pricename",comMod.getBazaName());
                cv.put("docdate", dd2);
                cv.put("datd", dateDD);
                cv.put("prim", comMod.getNakladPrim1());       // примечание
                if (comMod.getNakladFlagSV()) {
                    cv.put("di01","8");
                } else {
                    cv.put("di01","0");
                }
                cv.put("di02",comMod.getNakladKlCode());             //dopInfo02  код клиента
                cv.put("di03",d3);        // доп инфо  "12.12.2012 12:12"
                cv.put("di04",comMod.getNakladOrgCode());            // код организации
                if(comMod.getNakladFlagPrh()) cv.put("di05","4");
                else cv.put("di05","2");
                cv.put("di06",comMod.getNakladMTCode());        // код способа оплаты
                cv.put("di07",comMod.getBazaName());            // имя текущей базы
                cv.put("di08",docUID);                // UID документа
                cv.put("di09","0");
                cv.put("di10",comMod.getDefSh());
                cv.put("znom", 0);            // dopInfo  Номер заказа
                cv.put("insum", comMod.getNakladPrim2());   // сумма к внесению
                cv.put("starttime", "");   // dTime  ( время старта заказа )
                cv.put("gpsinfo", "");      // char * GPSInfo;
// поля позиции заказа
                cv.put("name", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("name")));
                cv.put("longname", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("longname")));
                cv.put("ostkol", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("ostkol")));
                cv.put("cen", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("cen")));
                cv.put("kol", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("kol")));
                cv.put("code", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("code")));
                cv.put("sale", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("sale")));
                cv.put("mip", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("mip")));
                cv.put("grup", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("grup")));
                cv.put("procnds", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("procnds")));
                cv.put("lastkol", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("lastkol")));
                cv.put("factory", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("factory")));
                cv.put("country", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("country")));
                cv.put("decl", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("decl")));
                cv.put("sproc", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("sproc")));
                cv.put("onset", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("onset")));
                cv.put("onsetcount", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("onsetcount")));
                // box and gravity are archived, although writeXml does not export them.
                cv.put("box", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("box")));
                cv.put("gravity", cursorZakaz.getString(cursorZakaz.getColumnIndexOrThrow("gravity")));
                MyDB.insert("arhiv", null, cv);

                // сумма заказа
                dKol = cursorZakaz.getDouble(cursorZakaz.getColumnIndexOrThrow("kol"));
                dCen = cursorZakaz.getDouble(cursorZakaz.getColumnIndexOrThrow("cen"));
                dSale = cursorZakaz.getDouble(cursorZakaz.getColumnIndexOrThrow("sale"));
                sum = sum + dKol * dCen;
                sSale = sSale + dKol * (dCen * dSale /100);
            }
            // One status row per saved document, keyed by uid = docUID. Its sum is net of
            // discount, for example 100 - 10 = 90.
            cv = new ContentValues();                                       // Status
            cv.put("id", 1);
            cv.put("uid", docUID);
            cv.put("docdate", dd1); // 16.06.13
            cv.put("codekl", comMod.getNakladKlCode());       // foреign key  1
            cv.put("namekl", comMod.getNakladKlName());      // denormalization
            if(comMod.getNakladFlagPrh()) {
                // A receipt gets code 401 and an expense gets 201, following the same flag that
                // gives DopInfo05 "4" or "2".
                cv.put("codest", "401");      // создан приход ( возврат ) 401
                cv.put("namest", "СозданПриход");      // приход
            }else {
                cv.put("codest", "201");      // создан_заказ_СозданРасход
                cv.put("namest", "СозданРасход");      // СозданРасход
            }
            cv.put("prim", "");			// примечание
            cv.put("sum", sum- sSale);         // сумма с учетом скидки
            MyDB.insert("status", null, cv);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
} // writeArh
// ================ Изменение остатков в Price
private void runWork(){
    // Adjusts stock for each order row by its id within the current base. A receipt adds kol and
    // an expense subtracts it; for example, ostkol 10 with kol 3 becomes 13 or 7.
    Cursor cursorZakaz = getZakaz();
    Long prodId;    // id продукта
    Double OstKol,dKol,dNewOst;   // остаток до и после
    if(cursorZakaz != null) {
        try {
            for (int i = 0; i < cursorZakaz.getCount(); i++) {        // записываем позиции заказа
            cursorZakaz.moveToPosition(i);
            // Matches on the price row's id column rather than on code, so only that exact row
            // changes.
            prodId = cursorZakaz.getLong(cursorZakaz.getColumnIndexOrThrow("id"));
            OstKol = cursorZakaz.getDouble(cursorZakaz.getColumnIndexOrThrow("ostkol"));
            dKol = cursorZakaz.getDouble(cursorZakaz.getColumnIndexOrThrow("kol"));
            if(comMod.getNakladFlagPrh()) dNewOst = OstKol + dKol;
            else dNewOst = OstKol - dKol;
            ContentValues cv = new ContentValues();
            cv.put("ostkol", dNewOst);
            String whereS = "(" + "id" + " = ?)AND(" +
                    "pricename" + " = ?)";
            String[] whereArgs = new String[]{Long.toString(prodId), comMod.getBazaName()};
            MyDB.update("price", cv, whereS, whereArgs);
        }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
} // runWork


// ============================================================================================================================================
private class SaveAndClearTask extends AsyncTask<String, Integer, Boolean> {
    @Override
    protected Boolean doInBackground(String... params) {
        // Runs off the UI thread. clearZ runs only after a successful save, so a failed file write
        // keeps the order for another try.
        if(!saveToFile()) return false;
        clearZ();
        return true;
    }
    @Override
    public void onPreExecute() {
        // Runs on the UI thread before the background work starts.
        showDialog(PROGRESS_DIALOG_ID);
    }
    @Override
    public void onProgressUpdate(Integer... progress) {
    }
    @Override
    public void onPostExecute(Boolean result) {
        // Runs on the UI thread. The screen is refreshed in both cases, so after success it shows
        // the cleared order and the new date.
        if(!result) Toast.makeText(Naklad.this, "Ошибка сохранения накладной !", Toast.LENGTH_LONG).show();
        getInfoZ();
        getInfoZSum();
//чтобы второй раз небыло на этом же
        removeDialog(PROGRESS_DIALOG_ID);
    }
}

// =============================================================================================================================================
private class LoadCenTask extends AsyncTask<String, Integer, Boolean> {
    @Override
    protected Boolean doInBackground(String... params) {
        // The result is unused, and onPostExecute does not read it.
        loadCen();
        return null;
    }
    @Override
    public void onPreExecute() {
        // The button label is a visible sign of the reload while it runs, and it is reset in
        // onPostExecute.
        butPrice.setText("Идет загрузка прайс-листа");
        showDialog(PROGRESS_DIALOG_ID);
    }
    @Override
    public void onProgressUpdate(Integer... progress) {
    }
    @Override
    public void onPostExecute(Boolean result) {
        butPrice.setText("Выбор товаров");
        // After the reload, the current price code is recorded as the old one and committed to
        // preferences under "oldprccode".
        comMod.setNakladOldPrcCode(comMod.getNakladPrcCode());
        ComMod.setNakladEditor.putString("oldprccode", comMod.getNakladOldPrcCode());
        ComMod.setNakladEditor.commit();
//чтобы второй раз небыло на этом же
        removeDialog(PROGRESS_DIALOG_ID);
    }
}
// ============================================================================================================================================
// ============================================================================================================================================
private void loadFlags() {   // заполняем переменные-флаги
    // Reads the FUseCountControl row from options. The flag becomes true only for "TRUE" in any
    // case, and stays unchanged when there is no row.
    if (MyDB.isOpen()) {
        String whereS = "(" + "pname" + " = ?)" ; // ищем  только FUseCountControl
        String[] whereArgs = new String[]{"FUseCountControl"};
        Cursor cursor = MyDB.query("options", null, whereS, whereArgs, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                ComMod.flagCountControl = cursor.getString(cursor.getColumnIndexOrThrow("pval")).equalsIgnoreCase("TRUE");
            }
            cursor.close();
        }
    }
}
// ============================================================================================================================================
private void loadMaxSale() {   // max % sale per document
    // Reads MaxSaleProc from options into the static cap used by the sale-all dialog. Any
    // exception while reading falls back to 100, and the value stays unchanged when there is no
    // row.
    if (MyDB.isOpen()) {
        String whereS = "(" + "pname" + " = ?)" ; // ищем  только MaxSaleProc
        String[] whereArgs = new String[]{"MaxSaleProc"};
        Cursor cursor = MyDB.query("options", null, whereS, whereArgs, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                try {
                    ComMod.maxSaleProc =  cursor.getInt(cursor.getColumnIndexOrThrow("pval"));
                }catch (Exception e) {
                    ComMod.maxSaleProc = 100;  // значение по умолчанию
                }
            }
            cursor.close();
        }
    }
}
// ============================================================================================================================================


private DialogInterface.OnClickListener aDialListenerDocType = new DialogInterface.OnClickListener() {
    // Index 1 selects a receipt and any other index an expense. The flag is persisted, and it
    // changes the info header, DopInfo05/di05, the status code and the direction of the stock
    // change in runWork.
    public void onClick(DialogInterface dialog, int which) {
        if(which ==1) { // приходная
            comMod.setNakladFlagPrh(true);
            ComMod.setNakladEditor.putBoolean("flagprh", comMod.getNakladFlagPrh());
            ComMod.setNakladEditor.commit();
            getInfoZ();
            getInfoZSum();
        } else {  // расходная
            comMod.setNakladFlagPrh(false);
            ComMod.setNakladEditor.putBoolean("flagprh", comMod.getNakladFlagPrh());
            ComMod.setNakladEditor.commit();
            getInfoZ();
            getInfoZSum();
        }
    }
};


    // обработчик изменения текста в поле примечания 1 EditText
    private TextWatcher myTextWatcher1 = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void afterTextChanged(Editable s) {
            // Stores the trimmed text and commits on every edit. The text in the field itself is
            // left as typed.
            comMod.setNakladPrim1(primZ1.getText().toString().trim());
            ComMod.setNakladEditor.putString("prim1", comMod.getNakladPrim1());
            ComMod.setNakladEditor.commit();
        }
    };

    // обработчик изменения текста в поле примечания 2 EditText
    private TextWatcher myTextWatcher2 = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void afterTextChanged(Editable s) {
            // Same as the first watcher, for the second note, which is exported as InSum.
            comMod.setNakladPrim2(primZ2.getText().toString().trim());
            ComMod.setNakladEditor.putString("prim2", comMod.getNakladPrim2());
            ComMod.setNakladEditor.commit();
        }
    };




/* алгоритм LoadOfArh

    1.  обнуляем скидку и количество по текущей базе
    2.  загружаем из архива по DI08 все позиции и их количество,
        находим эти позиции по коду и проставляем количество в PRICE
 */

private void loadOfArh(String UID){
    // Runs on the UI thread. Quantities and discounts of the whole current base are zeroed first,
    // so the loaded document replaces the order instead of merging with it.
    ContentValues cv = new ContentValues();
    cv.put("sale", 0);
        // сначала нулим всё , потом по количеству обновляем позиции
    cv.put("kol",0);
    String whereS = "(" + "pricename" + " = ?)";
    String[] whereArgs = new String[]{comMod.getBazaName()};
    MyDB.update("price", cv, whereS, whereArgs);
    Cursor cursor = getRepItems(UID);
    if (cursor != null) {
        try {
            for(int i=0;i<cursor.getCount();i++) {
                cursor.moveToPosition(i);
                String code = cursor.getString(cursor.getColumnIndexOrThrow("code"));
                Double dKol = cursor.getDouble(cursor.getColumnIndexOrThrow("kol"));
                cv = new ContentValues();
                // Only kol is restored, matched by item code within the current base. Archived
                // codes missing from this base update no row, and sale stays 0.
                cv.put("kol",dKol);
                whereS = "(" + "code"+ " = ?)AND(" + "pricename" + " = ?)";
                whereArgs = new String[]{code,comMod.getBazaName()};
                if(MyDB.isOpen()) MyDB.update("price", cv, whereS, whereArgs);
            }
            // Shown once the loop ends, even when no archived row matched an item.
            Toast.makeText(this, "Документ загружен !", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

/**
 * Returns every archived item row of one document, sorted by name, or null when the database is
 * closed.
 */
private Cursor getRepItems(String UID) {  // позиции архива по UID документа
    String orderBy = "name" + " COLLATE LOCALIZED ASC";
        String whereS = "di08" + " = ?" ;
        String[] whereArgs = new String[]{UID};
        Cursor cursor = null;
        if (MyDB.isOpen()) {
            cursor = MyDB.query("arhiv", null, whereS, whereArgs, null, null, orderBy);
        }
    return cursor;
}

}   // Naklad
