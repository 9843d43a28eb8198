/*
 * Builds the current sales order from the rows of the local "price" table whose kol is above zero,
 * shows its totals, and lets the user set buyer, organisation, payment type, delivery date, notes,
 * discounts and document type. Order header state lives in a ComMod instance and is written
 * through ComMod.setZakazEditor as soon as a field changes, while the single SQLite handle opened
 * in onCreate serves every query and update. Saving runs SaveAndClearTask, which writes the order
 * as an XML file into ComMod.getDirOut(), copies it into the arhiv and status tables, then clears
 * quantities and header fields. The checks isOrg1, isOrg2 and getOrgID decide which controls are
 * visible, which validation runs before saving and which extra XML tags are written. Other buttons
 * export the price list for mailing, print a TORG-12 form, take a photo, log a GPS visit or park
 * the order as a draft.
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
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("deprecation")
public final class Zakaz extends Activity {
	private Button butKl, butDD, butOrg, butMT, butEvent, butPrice, butFoto;
	private EditText primZ1,primZ2, sumEvent, infoEvent;
	private TextView infoZ, textPaketInfo, labSumEvent, labInfoEvent;
	private CheckBox flagSV, flagDZ;
	/**
	 * The helper and the writable database are created once in onCreate; every later query,
	 * update, insert and transaction in this activity goes through db, and most readers test
	 * db.isOpen() first.
	 */
	private DBHelper dbHelper;
	private SQLiteDatabase db;
	/**
	 * Holds the header of the order being edited (buyer, organisation, payment type, notes, flags,
	 * delivery date, return code); the watchers, listeners and save code all read and write this
	 * one instance.
	 */
	private final ComMod comMod = new ComMod();
	/**
	 * dbDF parses the year-month-day strings stored in finish_dat for testFinishDat; localDF
	 * formats the allowed shelf-life range shown in the refusal message.
	 */
	private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
	private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);

	/**
	 * Dialog ids are passed to showDialog and matched in onCreateDialog; the REQUEST_ values below
	 * are request codes for startActivityForResult.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int SAVE_DIALOG_ID = 1;
	static final int CLEAR_DIALOG_ID = 2;
	static final int PROGRESS_DIALOG_ID = 3;
	static final int SAVE_NUL_DIALOG_ID = 4;
	static final int REQUEST_CODE_SEND = 10;
	static final int REQUEST_CODE_HTML = 11;
	static final int REQUEST_FOTO_ID = 20;
	static final int SALE_DIALOG_ID = 5;
	static final int SALE_PRICE_DIALOG_ID = 6;

	/**
	 * Static and shared by the save chain: saveToFile sets it to a second-resolution timestamp
	 * just before writeXml and writeArhiv read it, and resets it to "" when the save ends, so it
	 * is non-empty only while one save is in progress.
	 */
	static String docUID = "";

	/**
	 * Date picker state. mMonth is zero-based as in Calendar, which is why displayDD, writeXml and
	 * writeArhiv add 1 when they print it.
	 */
	private int mYear, mMonth, mDay;
	/**
	 * Captured in onCreate before anything recolours infoZ, so getInfoZSum can switch back from
	 * the red return colour.
	 */
	private ColorStateList defTextColor;
	/**
	 * Paths of the generated price reports, set by runRepHTML and read by copyFileExt and
	 * copyFileExtTab; repFileUserName is the base name of the exported copies and is also sent to
	 * SendMail as the report name.
	 */
	private String repFile = "";
	private String repFileTab = "";
	private String repFileUserName = "Прайс-лист";
	/**
	 * Absolute path of the last file created by createImageFile for the camera to write into.
	 */
	private String fotoFileName = "";

	/**
	 * Each edit of the first note is trimmed, stored in comMod and committed under "prim1" at
	 * once, so the note survives the activity being recreated. getInfoZ calls setText on this
	 * field, which fires the watcher again and rewrites the same value.
	 */
	private final TextWatcher myTextWatcher1 = new TextWatcher() {
		public void afterTextChanged(Editable arg0) {
			if(comMod != null){
				comMod.setPrim1(primZ1.getText().toString().trim());
				ComMod.setZakazEditor.putString("prim1", comMod.getPrim1());
				ComMod.setZakazEditor.commit();
			}
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * Same pattern as the first watcher, for the second note under the "prim2" key; writeXml sends
	 * this value as InSum for organisations other than isOrg1.
	 */
	private final TextWatcher myTextWatcher2 = new TextWatcher() {
		public void afterTextChanged(Editable arg0) {
			if(comMod != null){
				comMod.setPrim2(primZ2.getText().toString().trim());
				ComMod.setZakazEditor.putString("prim2", comMod.getPrim2());
				ComMod.setZakazEditor.commit();
			}
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * Attached only when isOrg1 holds (see onCreate); the event sum is stored under "sumEvent" and
	 * becomes the InSum tag in writeXml for those organisations.
	 */
	private final TextWatcher myTextWatcherSumEvent = new TextWatcher() {
		public void afterTextChanged(Editable arg0) {
			if(comMod != null){
				comMod.setSumEvent(sumEvent.getText().toString().trim());
				ComMod.setZakazEditor.putString("sumEvent", comMod.getSumEvent());
				ComMod.setZakazEditor.commit();
			}
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * Also attached only for isOrg1. The key is "InfoEvent" with a capital letter, so any reader
	 * of these preferences must use the same spelling.
	 */
	private final TextWatcher myTextWatcherInfoEvent = new TextWatcher() {
		public void afterTextChanged(Editable arg0) {
			if(comMod != null){
				comMod.setInfoEvent(infoEvent.getText().toString().trim());
				ComMod.setZakazEditor.putString("InfoEvent", comMod.getInfoEvent());
				ComMod.setZakazEditor.commit();
			}
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * The chosen list position itself is stored as the sale percentage on every ordered row (kol >
	 * 0) of the current price list. For organisation id 1 the position is capped by
	 * ComMod.maxSaleProc: with a cap of 10, picking position 15 only shows the toast and nothing
	 * is written. Totals are recomputed after each update.
	 */
	private final DialogInterface.OnClickListener aDialListenerSaleAll = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int item){
			ContentValues cv = new ContentValues();

			cv.put("sale", item); 
			if(comMod.getOrgID() == 1){
				if(item > ComMod.maxSaleProc){
					Toast.makeText(Zakaz.this, "Максимальный процент скидки - "+ComMod.maxSaleProc.toString(), Toast.LENGTH_LONG).show();
				} else {
				String whereClausePrice = "(kol > 0)AND(pricename = ?)";
				db.update("price", cv, whereClausePrice, new String[] {comMod.getPrcName(1,false)});
				getInfoZSum();
				}
			} else {
			String whereClausePrice = "(kol > 0)AND(pricename = ?)";
			db.update("price", cv, whereClausePrice, new String[] {comMod.getPrcName(1,false)});
			getInfoZSum();
			}
		}
	};

	/**
	 * A markup is stored as a negative sale: position 5 gives sale -5 on every ordered row, which
	 * getInfoZSum reports as a markup and printDoc turns into a higher unit price. No cap is
	 * applied here.
	 */
	private final DialogInterface.OnClickListener aDialListenerPlusAll = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int item){
			ContentValues cv = new ContentValues();

			cv.put("sale", -item); 

			String whereClausePrice = "(kol > 0)AND(pricename = ?)";
			db.update("price", cv, whereClausePrice, new String[] {comMod.getPrcName(1,false)});
			getInfoZSum();
		}
	};

	/**
	 * Sets the price-list-wide percentage rather than row values. A discount is kept as the
	 * negated position, so procPrice below zero means a discount; organisation id 1 gets the same
	 * maxSaleProc cap as the per-row discount.
	 */
	private final DialogInterface.OnClickListener aDialListenerSalePrice = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int item){
			if(comMod.getOrgID() == 1){
				if(item > ComMod.maxSaleProc){
					Toast.makeText(Zakaz.this, "Максимальный процент скидки - "+ComMod.maxSaleProc.toString(), Toast.LENGTH_LONG).show();
				} else {
				ComMod.procPrice = -item;
				getInfoZSum();
				}
			} else {
			ComMod.procPrice = -item;
			getInfoZSum();
			}
		}
	};

	/**
	 * A markup on the whole price list is stored as a positive procPrice; getInfoZSum shows it
	 * through comMod.getProcPrice() after the price list name.
	 */
	private final DialogInterface.OnClickListener aDialListenerPlusPrice = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int item){
			ComMod.procPrice = item;
			getInfoZSum();
		}
	};

	/**
	 * Position 0 marks a regular order and any other position marks a return whose code is that
	 * position. getInfoZSum later uses the code to index mDocTypeOrg2 and writeXml sends it as
	 * ReturnCode. Both branches persist the flag and code before refreshing, so a restart keeps
	 * the chosen document type.
	 */
	private DialogInterface.OnClickListener aDialListenerDocType = new DialogInterface.OnClickListener (){
		public void onClick(DialogInterface dialog, int item) {
			if(item > 0){
				comMod.setFlagReturn(true);
				comMod.setCodeReturn(item);
				ComMod.setZakazEditor.putBoolean("flagreturn", comMod.getFlagReturn());
				ComMod.setZakazEditor.putInt("codereturn", comMod.getCodeReturn());
				ComMod.setZakazEditor.commit();
				getInfoZ();
				getInfoZSum();
			} else {
				comMod.setFlagReturn(false);
				comMod.setCodeReturn(item);
				ComMod.setZakazEditor.putBoolean("flagreturn", comMod.getFlagReturn());
				ComMod.setZakazEditor.putInt("codereturn", comMod.getCodeReturn());
				ComMod.setZakazEditor.commit();
				getInfoZ();
				getInfoZSum();
			}
		}
	};

	/**
	 * Copies the picked date into the fields; displayDD then updates the button label and persists
	 * the date into comMod and the preferences.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year,
							  int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			displayDD();
		}
	};

	@Override
	public void onCreate(Bundle inst) {
		super.onCreate(inst);
		// The theme has to be set before setContentView, otherwise the inflated views keep the
		// default theme.
		if(ComMod.flagBlack) setTheme(android.R.style.Theme);
		setContentView(R.layout.zakaz);

		butKl = (Button) findViewById(R.id.butKl);
		butDD = (Button) findViewById(R.id.butDD);
		butOrg = (Button) findViewById(R.id.butOrg);
		butMT = (Button) findViewById(R.id.butMoneyType);
		butEvent = (Button) findViewById(R.id.butEventType);
		butPrice = (Button) findViewById(R.id.butPrice);
		butFoto = (Button) findViewById(R.id.butFoto);

		infoZ = (TextView) findViewById(R.id.textInfoZ);
		primZ1 = (EditText) findViewById(R.id.editPrimZ);
		primZ2 = (EditText) findViewById(R.id.editPrimZ2);
		flagSV = (CheckBox) findViewById(R.id.cBoxSV);
		flagDZ = (CheckBox) findViewById(R.id.cBoxDZ);
		textPaketInfo = (TextView) findViewById(R.id.textPaketInfo);

		sumEvent = (EditText) findViewById(R.id.editSumEvent);
		infoEvent = (EditText) findViewById(R.id.editInfoEvent);
		labSumEvent=(TextView) findViewById(R.id.textSumEvent);
		labInfoEvent=(TextView) findViewById(R.id.textInfoEvent);
		defTextColor = infoZ.getTextColors();

		Button butSave = (Button) findViewById(R.id.butSelectDocType);
		Button butSendPrice = (Button) findViewById(R.id.butSendPrice);
		Button butSaleProcPrice = (Button) findViewById(R.id.butSaleProcPrice);
		Button butSaveArh = (Button) findViewById(R.id.butSaveArh);
		// Control visibility depends on the organisation: price mailing only for id 7, the
		// price-list discount button only for id 12.
		if(comMod.getOrgID() == 7) butSendPrice.setVisibility(View.VISIBLE);
		else butSendPrice.setVisibility(View.GONE);
		// The document-type button follows the same isOrg1 / isOrg2 rule that butOnClick and
		// selectDocType apply.
		if(butSave != null) {
			if(comMod.isOrg1() || comMod.isOrg2()) butSave.setVisibility(View.VISIBLE);
			else butSave.setVisibility(View.GONE);
		}

		if(comMod.getOrgID() == 12) butSaleProcPrice.setVisibility(View.VISIBLE);
		else butSaleProcPrice.setVisibility(View.GONE);

		Button butVizit = (Button) findViewById(R.id.butVizit);
		Button butPrintDoc = (Button) findViewById(R.id.butPrint);
		// Organisations passing isOrg1 get the visit, print and draft buttons plus the event
		// fields; the event watchers are attached only in this branch, so other organisations
		// never persist those fields from here.
		if(comMod.isOrg1()){
			butVizit.setVisibility(View.VISIBLE);
			butPrintDoc.setVisibility(View.VISIBLE);
			sumEvent.setVisibility(View.VISIBLE);
			infoEvent.setVisibility(View.VISIBLE);
			labSumEvent.setVisibility(View.VISIBLE);
			labInfoEvent.setVisibility(View.VISIBLE);
			butSaveArh.setVisibility(View.VISIBLE);
			sumEvent.addTextChangedListener(myTextWatcherSumEvent);
			infoEvent.addTextChangedListener(myTextWatcherInfoEvent);
		} else {
			butVizit.setVisibility(View.GONE);
			butPrintDoc.setVisibility(View.GONE);
			sumEvent.setVisibility(View.GONE);
			infoEvent.setVisibility(View.GONE);
			labSumEvent.setVisibility(View.GONE);
			labInfoEvent.setVisibility(View.GONE);
			butSaveArh.setVisibility(View.GONE);
		}

		// The photo button and the DZ checkbox exist only for isOrg2; the DZ flag lets such a
		// client be saved despite a blocked limit (see the save case in butOnClick).
		if(comMod.isOrg2()){
			butFoto.setVisibility(View.VISIBLE);
			flagDZ.setVisibility(View.VISIBLE);
		} else {
			butFoto.setVisibility(View.GONE);
			flagDZ.setVisibility(View.GONE);
		}

		primZ1.addTextChangedListener(myTextWatcher1);
		primZ2.addTextChangedListener(myTextWatcher2);

		// The database version comes from comMod.getVerDB(), so the helper opens the schema
		// version the rest of the app expects.
		dbHelper = new DBHelper(this,comMod.getVerDB());
		db = dbHelper.getWritableDatabase();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume because the buyer, organisation, payment, event and price rows
		// are changed by other activities started from here while this one is paused.
		getInfoZ();
		getInfoZSum();
		if(comMod.isOrg2()){
			// Prices are reloaded only when the current price code differs from the one last
			// loaded; LoadCenTask.onPostExecute and selectPrice store the current code as the old
			// one, so each change triggers one reload.
			if(!comMod.isOldPrcCode()){
				new LoadCenTask().execute();
			}
		}
		if(comMod.isOrg2()){
			// Options are read first so that flagStopSV is current before the SV checkbox is
			// enabled or unchecked.
			loadFlags();
			flagSV.setEnabled(!ComMod.flagStopSV);
			if(ComMod.flagStopSV) flagSV.setChecked(false);
			flagDZ.setChecked(comMod.getFlagDZ());
		}
		// Organisation ids 1 and 12 need the discount cap; loadMaxSale sets 0 for id 12 without
		// reading the options table.
		if(comMod.getOrgID() == 1) loadMaxSale();
		if(comMod.getOrgID() == 12) loadMaxSale();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id and keeps the result; the progress dialog is dropped
		// with removeDialog by both tasks so it is built again on the next use.
		switch(id){
			case DATE_DIALOG_ID:
				DatePickerDialog dp = new DatePickerDialog(this,mDateSetListener,mYear, mMonth, mDay);
				dp.setTitle("Дата доставки");
				return dp;

			case SAVE_DIALOG_ID:
				AlertDialog.Builder adbs = new AlertDialog.Builder(this);
				adbs.setTitle("Сохранение заказа");
				adbs.setMessage("Текущий заказ будут сохранен для отправки на сервер. Изменения в заказе после сохранения невозможны !  \nПродолжить ?");
				adbs.setCancelable(false);
				adbs.setPositiveButton("Да", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// false means the order must contain at least one row; saveToFile
								// returns false for an empty order in that case.
								saveAndClearZ(false);
							}
						});
				adbs.setNegativeButton("Нет",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				return adbs.create();

			case CLEAR_DIALOG_ID:
				AlertDialog.Builder adbc = new AlertDialog.Builder(this);
				adbc.setTitle("Очистка заказа");
				adbc.setMessage("Все данные текущего заказа будут удалены ! \nПродолжить ?");
				adbc.setCancelable(false);
				adbc.setPositiveButton("Да", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// After clearing, the header and totals are redrawn and the price
								// selection is opened so a new order can start at once.
								clearZ();
								getInfoZ();
								getInfoZSum();
								selectPrice();
							}
						});
				adbc.setNegativeButton("Нет",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
	 			return adbc.create();

			case SAVE_NUL_DIALOG_ID:
				AlertDialog.Builder adbn = new AlertDialog.Builder(this);
				adbn.setTitle("Сохранение пустого заказа");
				adbn.setMessage("Текущий ПУСТОЙ заказ будут сохранен для отправки на сервер. Изменения в заказе после сохранения невозможны !  \nПродолжить ?");
				adbn.setCancelable(false);
				adbn.setPositiveButton("Да", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// true lets saveToFile write an order with no rows; only the
								// organisation id 2 path opens this dialog.
								saveAndClearZ(true);
							}
						});
				adbn.setNegativeButton("Нет",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				return adbn.create();

			case PROGRESS_DIALOG_ID:
				// One progress dialog id is shared by LoadCenTask and SaveAndClearTask; each
				// removes it in onPostExecute.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage("Загрузка прайс-листа ...");
				return dialog;

			case SALE_DIALOG_ID:
			AlertDialog.Builder adbsDial = new AlertDialog.Builder(this);
			String[] items = {"Скидка на все товары", "Наценка на все товары"};
			adbsDial.setTitle("Выбор операции");
			adbsDial.setCancelable(true);
			adbsDial.setItems(items,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int item){
					switch (item){
						case 0:
							// Organisation id 12 cannot start the per-row discount from this menu,
							// only the markup.
							if(comMod.getOrgID() != 12)	runSaleAll();
							break;
						case 1:
							runPlusAll();
							break;
					}
				}
			});
			return adbsDial.create();

			case SALE_PRICE_DIALOG_ID:
			AlertDialog.Builder adbsPrice = new AlertDialog.Builder(this);
			String[] itemsSales = {"Скидка на прайс-лист", "Наценка на прайс-лист"};
			adbsPrice.setTitle("Выбор операции");
			adbsPrice.setCancelable(true);
			adbsPrice.setItems(itemsSales,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int item){
					switch (item){
						case 0:
							break;
						case 1:
							// Only the markup entry starts a dialog here.
							runPlusPrice();
							break;
					}
				}
			});
			return adbsPrice.create();
		}
		return null;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.zakaz_menu, menu);
		return true;
	}

	/**
	 * itSelectDocType breaks out of the switch and reaches the final return true; the other
	 * handled items return true directly.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.itSelectDocType:
				selectDocType();
				break;

			case R.id.itZSaleAll:
				runSaleAll();
				return true;

			case R.id.itZPlusAll:
				runPlusAll();
				return true;

			case R.id.itSendMail:
				Integer	codeOrg = comMod.getOrgID();
				// Price mailing is not offered to organisation ids 5 and 8.
				if(codeOrg != 5 && codeOrg != 8 )
					sendMail();
				return true;

			case R.id.itGPS:
				Intent mapActivity = new Intent().setClass( this, KlGPS.class);
				startActivity(mapActivity);		
				return true;


			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	//=================== SALE ALL
	private void runSaleAll()
	{
		// The item list comes from ComMod.mSaleName35 and the listener receives the tapped
		// position, which it stores as the percentage.
		AlertDialog.Builder adbox = new AlertDialog.Builder(Zakaz.this);
		adbox.setTitle("Скидка на все товары"); // заголовок
		adbox.setItems(ComMod.mSaleName35, aDialListenerSaleAll);
		adbox.show(); 
	}

	//=================== PLUS ALL
	private void runPlusAll()
	{
		// Uses the markup list; aDialListenerPlusAll negates the position before storing it.
		AlertDialog.Builder adbox = new AlertDialog.Builder(Zakaz.this);
		adbox.setTitle("Наценка на все товары"); // заголовок
		adbox.setItems(ComMod.mPlusName35, aDialListenerPlusAll);
		adbox.show(); 
	}

	//=================== SALE PRICE
	private void runSalePrice()
	{
		// Works on ComMod.procPrice instead of the price rows, through aDialListenerSalePrice.
		AlertDialog.Builder adbox = new AlertDialog.Builder(Zakaz.this);
		adbox.setTitle("Скидка на прайс-лист"); // заголовок
		adbox.setItems(ComMod.mSaleName35, aDialListenerSalePrice);
		adbox.show(); 
	}

	//=================== PLUS PRICE
	private void runPlusPrice()
	{
		AlertDialog.Builder adbox = new AlertDialog.Builder(Zakaz.this);
		adbox.setTitle("Наценка на прайс-лист"); // заголовок
		adbox.setItems(ComMod.mPlusName35, aDialListenerPlusPrice);
		adbox.show(); 
	}


	/**
	 * Dispatches every button and checkbox of the screen by view id.
	 */
	public void butOnClick(View v) {
		switch (v.getId()){
			case R.id.butPrice:
				// Each child activity is started with mode 1 and edits comMod or the price rows;
				// onResume redraws this screen when it returns.
				Intent intentPrice = new Intent().setClass(this, Price.class);
				intentPrice.putExtra("mode", 1);
				startActivity(intentPrice);
				break;
			case R.id.butSelectDocType:
				Integer	codeOrg1 = comMod.getOrgID();
				// The organisation check repeats the visibility rule from onCreate, so the
				// document type dialog only opens where the button is shown.
				if(comMod.isOrg1() || comMod.isOrg2()) selectDocType();
				break;
			case R.id.butSendPrice:
				Integer	codeOrg2 = comMod.getOrgID();
				if(codeOrg2 != 5 && codeOrg2 != 8 ) sendMail();
				break;
			case R.id.butKl:
				Intent intentKl = new Intent().setClass(this, Klients.class);
				intentKl.putExtra("mode", 1);		
				startActivity(intentKl);		
				break;
			case R.id.butOrg:
				Intent intentO = new Intent().setClass(this, Org.class);
				intentO.putExtra("mode", 1);
				startActivity(intentO);		
				break;
			case R.id.butMoneyType:
				Intent intentMType = new Intent().setClass(this,MType.class);
				intentMType.putExtra("mode", 1);		
				startActivity(intentMType);		
				break;
			case R.id.butEventType:
				// Events can be chosen only for organisation id 2 and only when the organisation's
				// orglist row has event set to "1".
				if(comMod.getOrgID() == 2){
					Boolean flagEvent = testEvent();
					if(flagEvent) {
						Intent intentE = new Intent().setClass(this,Events.class);
						intentE.putExtra("mode", 1);		
						startActivity(intentE);
					} else {
						Toast.makeText(Zakaz.this, "Выбор недоступен !", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(Zakaz.this, "Выбор недоступен !", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.butDD:
				showDialog(DATE_DIALOG_ID);
				break;
			case R.id.butClear:
				// A non-empty order asks for confirmation before its quantities are wiped; an
				// empty one is cleared immediately with the same refresh steps.
				Cursor cursorC = getZakaz();
				if(cursorC != null && cursorC.getCount() > 0){
					cursorC.close();
					showDialog(CLEAR_DIALOG_ID);
				} else {
					clearZ();
					getInfoZ();
					getInfoZSum();
					selectPrice();
				}
				break;
			case R.id.butSave:
				if(comMod.isOrg2()) {
					// Organisation checks for isOrg2: a client whose maxsum is -1 can be saved
					// only with the DZ flag set, and a return must have valid shelf-life dates on
					// every row. Either failure stops the save before any dialog opens.
					if(getLimitSum() == -1 && !comMod.getFlagDZ() ){
						Toast.makeText(Zakaz.this, "Отгрузка этому клиенту запрещена !\nСохранение заказа запрещено !",
								Toast.LENGTH_LONG).show();
						break;
					}
					if(!testFinishDat()) {
						Toast.makeText(Zakaz.this, "На все позиции должен быть указан срок годности в интервале "
								+localDF.format(comMod.finishCalendaBegin().getTime())+" - "
								+localDF.format(comMod.finishCalendaEnd().getTime())
								+ " !\nСохранение заказа запрещено !", Toast.LENGTH_LONG).show();
						break;
					}
				}
				// For organisation id 1 the date dialog is opened after the save dialog so it
				// shows on top; the delivery date can still be changed before the save is
				// confirmed, since writeXml reads it only when the task runs.
				Cursor cursor = getZakaz();
				if(cursor != null && cursor.getCount() > 0){
					cursor.close();
					showDialog(SAVE_DIALOG_ID);
					if(comMod.getOrgID() == 1) showDialog(DATE_DIALOG_ID);
				} else {
					// Only organisation id 2 may send an empty order, through the dialog that
					// passes true to saveAndClearZ.
					if(comMod.getOrgID() == 2){
						showDialog(SAVE_NUL_DIALOG_ID);
					} else {
						Toast.makeText(Zakaz.this, "Не надо сохранять пустой заказ !", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.butSaleProc:
				showDialog(SALE_DIALOG_ID);
				break;
			case R.id.butSaleProcPrice:
				showDialog(SALE_PRICE_DIALOG_ID);
				break;
			case R.id.butSaveArh:
				// The draft copy must happen before clearZ, because clearZ zeroes kol and sale on
				// the same price rows the draft reads.
				saveToDraft();
				clearZ();
				getInfoZ();
				getInfoZSum();
				selectPrice();
				break;

			case R.id.cBoxDZ:
				// Checkbox taps arrive here, so the flags are persisted only on user clicks;
				// setChecked calls elsewhere do not pass through this handler.
				saveFlagDZ();
				break;
			case R.id.cBoxSV:
				saveFlagA();
				break;

			case R.id.butPrint:
				printDoc();
				break;

			case R.id.butVizit:
				// A visit is logged with status 4, while a save logs status 1 from
				// SaveAndClearTask.
				Location mLastLocation = MyLL.getLastLoc();
				saveGPS(mLastLocation, 4);
				break;

			case R.id.butFoto:
				{
					// The target file is created first so its content URI can be passed as
					// EXTRA_OUTPUT; if creation throws, photoFile stays null and the camera is not
					// started.
					File photoFile = null;
					try {
						photoFile = createImageFile();
					} catch (IOException ex) {
					}
					if (photoFile != null) {
						// FileProvider.getUriForFile requires this authority to match a declared
						// provider and the file to lie in one of its configured paths.
						Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "ru.dorvevio.mobilsa", photoFile);
						Log.i("foto 3",photoURI.toString());
						Intent intentFoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intentFoto.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
						Log.i("foto 4",photoURI.toString());
						startActivityForResult(intentFoto, REQUEST_FOTO_ID);
					}
				}
				break;
		}
	}

	/**
	 * Name example: time stamp "yyyyMMdd_HHmmss", then "_lat_lon" when a last location exists,
	 * then "_" + dirOptim + "_" + client code + "_"; createTempFile adds its own unique part and
	 * ".jpg", so two photos in the same second do not collide.
	 */
	private File createImageFile() throws IOException {
		String gpsSuffix = "";
		Location mLastLocation = MyLL.getLastLoc();
		Log.i("foto 0 ","000");
		if(mLastLocation != null) {
			gpsSuffix = "_"+MyLL.getLat(mLastLocation)+"_"+MyLL.getLon(mLastLocation);
		}
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = timeStamp + gpsSuffix
				+ "_"+comMod.getDirOptim()+"_"+comMod.getKlCode()+"_";
		// Photos go to a foto folder under the app's internal files directory, created on first
		// use.
		File storageDir = new File(getFilesDir()+"/foto/");
		{
			if (!storageDir.exists()) {
				storageDir.mkdirs();
			}
			Log.i("foto 1 ",storageDir.toString());
			File image = File.createTempFile(
					imageFileName,  /* prefix */
					".jpg",         /* suffix */
					storageDir      /* directory */
			);
			fotoFileName = image.getAbsolutePath();
			Log.i("foto 2 ",fotoFileName);
			return image;
		}
	}

	/**
	 * Returns the client's maxsum column, or 0.0 when the database is closed or the client has no
	 * row; the save check treats only -1 as a blocked client.
	 */
	private Double getLimitSum () {
		Double rez = 0.0;
		String[] from = new String[] {"_id", "maxsum"};
		String whereClauseKls = "(code = ?)";

		if(db.isOpen()){
			Cursor curse = db.query("klient", from, whereClauseKls, new String[] {comMod.getKlCode()}, null, null, null);
			if(curse != null && curse.getCount() > 0) {
				curse.moveToPosition(0);
				rez = curse.getDouble(curse.getColumnIndexOrThrow("maxsum"));
				curse.close();
			}
		}
		return rez;
	}

	/**
	 * Only returns are checked; a regular order passes at once. Every row needs a finish_dat
	 * inside [finishCalendaBegin, finishCalendaEnd]: a null date fails immediately, and an
	 * unparseable one is replaced by the current moment, so it passes only when today lies in the
	 * range. Example: with a range of one to six months ahead, a row dated two weeks ahead fails.
	 */
	private Boolean testFinishDat (){
		if(!comMod.getFlagReturn()) return true;
		Boolean rez = true;
		Cursor curse = getZakaz();
		if(curse != null){
			for(int i=0;i<curse.getCount();i++){
				curse.moveToPosition(i);
				if(curse.isNull(curse.getColumnIndexOrThrow("finish_dat"))) return false;
				String pricefinishdat = curse.getString(curse.getColumnIndexOrThrow("finish_dat"));
				Calendar clF = Calendar.getInstance();
				Calendar clFB = comMod.finishCalendaBegin();
				Calendar clFE = comMod.finishCalendaEnd();
				try {
					clF.setTime(dbDF.parse(pricefinishdat));
				} catch (ParseException e) {
					clF.setTime(Calendar.getInstance().getTime());
				}
				if(clF.after(clFE) || clF.before(clFB)){
					return false;
				}
			}
		}
		return rez;
	}

	/**
	 * Reads the orglist row of the current organisation code; the result is true only when its
	 * event column equals "1" ignoring case, and false when no row exists.
	 */
	private Boolean testEvent (){
		Boolean rez = false;
		String whereClause = "( codeorg = ? )";
		if(db.isOpen()){
			Cursor curse = db.query("orglist", null, whereClause, new String[] {comMod.getOrgCode()}, null, null, null);
			if(curse != null && curse.getCount() > 0) {
				curse.moveToPosition(0);
				rez = curse.getString(curse.getColumnIndexOrThrow("event")).equalsIgnoreCase("1");
				curse.close();
			}
		}
		return rez;
	}

	/**
	 * Stores the SV checkbox state and re-commits the current flaga value together with it.
	 */
	private void saveFlagA(){
		comMod.setFlagSV(flagSV.isChecked());
		ComMod.setZakazEditor.putBoolean("flaga", comMod.getFlagA());
		ComMod.setZakazEditor.putBoolean("flagsv", comMod.getFlagSV());
		ComMod.setZakazEditor.commit();
	}
	/**
	 * The DZ flag is persisted at once because the save check in butOnClick reads it from comMod.
	 */
	private void saveFlagDZ() {
		comMod.setFlagDZ(flagDZ.isChecked());
		ComMod.setZakazEditor.putBoolean("flagdz", comMod.getFlagDZ());
		ComMod.setZakazEditor.commit();
	}

	/**
	 * Month index 2 with day 5 is shown as "05.03." followed by the year; %02d pads only values
	 * below 10, so a four-digit year prints unchanged. The date is then copied into comMod and
	 * committed.
	 */
	private void displayDD() {
		butDD.setText("Дата доставки "
				+ String.format("%02d", mDay) + "." + 
				String.format("%02d", (mMonth + 1))  + "." +
				String.format("%02d", mYear));
		comMod.setDayDD(mDay);
		comMod.setMonthDD(mMonth);
		comMod.setYearDD(mYear);
		ComMod.setZakazEditor.putInt("daydd", comMod.getDayDD());
		ComMod.setZakazEditor.putInt("monthdd", comMod.getMonthDD());
		ComMod.setZakazEditor.putInt("yeardd", comMod.getYearDD());
		ComMod.setZakazEditor.commit();
	}

	/**
	 * isOrg1 uses ComMod.mDocType and isOrg2 uses ComMod.mDocTypeOrg2; the dialogs cannot be
	 * cancelled, so a type must be picked once one is open.
	 */
	private void selectDocType() {
		if(comMod.isOrg1()){
			AlertDialog.Builder adbox = new AlertDialog.Builder(Zakaz.this);
			adbox.setCancelable(false);
			adbox.setTitle("Выбор типа документа"); // заголовок
			adbox.setItems(ComMod.mDocType, aDialListenerDocType);
			adbox.show(); 
		}

		if(comMod.isOrg2()){
			AlertDialog.Builder adbox = new AlertDialog.Builder(Zakaz.this);
			adbox.setCancelable(false);
			adbox.setTitle("Выбор типа документа"); // заголовок
			adbox.setItems(ComMod.mDocTypeOrg2, aDialListenerDocType);
			adbox.show(); 
		}
	}

	/**
	 * The task runs in the background; for organisation id 1 this method then waits up to 300
	 * seconds for its result. An interrupt, a failure inside the task or the timeout each show the
	 * same error toast and cancel the task; other organisations rely only on onPostExecute for
	 * feedback.
	 */
	private void saveAndClearZ(Boolean flagNotControl) {
		SaveAndClearTask mSaveTask = new SaveAndClearTask();
		mSaveTask.execute(flagNotControl);
		if(comMod.getOrgID() == 1) {
			try{
				mSaveTask.get(300,TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Toast.makeText(Zakaz.this, "Ошибка сохранения заказа.", Toast.LENGTH_LONG).show();
				mSaveTask.cancel(true);
			} catch (ExecutionException e) {
				Toast.makeText(Zakaz.this, "Ошибка сохранения заказа.", Toast.LENGTH_LONG).show();
				mSaveTask.cancel(true);
			} catch (TimeoutException e) {
				Toast.makeText(Zakaz.this, "Ошибка сохранения заказа.", Toast.LENGTH_LONG).show();
				mSaveTask.cancel(true);
			}
		}
	}

	/**
	 * Wipes quantities, sale, newcen and finish_dat on every row of the current price list,
	 * empties the notes, event fields and flags, and moves the delivery date forward before
	 * committing it all.
	 */
	private void clearZ(){
		ContentValues cvp = new ContentValues();
		cvp.put("sale", 0);
		cvp.put("kol", 0);
		cvp.put("newcen", 0);
		cvp.putNull("finish_dat");

		String whereClausePrice = "(pricename = ?)";
		db.update("price", cvp, whereClausePrice, new String[] {comMod.getPrcName(1, false)});
		comMod.setPrim1("");
		comMod.setPrim2("");

		comMod.setSumEvent("");
		comMod.setInfoEvent("");

		comMod.setFlagA(false);
		comMod.setFlagSV(false);
		comMod.setFlagDZ(false);
		// ddcl is the stored delivery date and ddnow is the earliest allowed one: three days ahead
		// when today is Friday, otherwise one day. Example: today Friday and stored date Wednesday
		// gives the coming Monday; a stored date after that Monday is kept.
		Calendar ddcl = Calendar.getInstance();
		ddcl.set(Calendar.YEAR,comMod.getYearDD());
		ddcl.set(Calendar.MONTH,comMod.getMonthDD());
		ddcl.set(Calendar.DAY_OF_MONTH,comMod.getDayDD());
		Calendar ddnow = Calendar.getInstance();
		if(ddnow.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
		{
			ddnow.add(Calendar.DAY_OF_MONTH,3);
		} else {
			ddnow.add(Calendar.DAY_OF_MONTH,1);
		}
		// ddcl takes the current time of day with the stored date, so a stored date equal to
		// ddnow's day still picks ddnow, which gives the same calendar day.
		if(ddnow.compareTo(ddcl) > 0){
			mYear = ddnow.get(Calendar.YEAR);
			mMonth = ddnow.get(Calendar.MONTH);
			mDay = ddnow.get(Calendar.DAY_OF_MONTH);
		} else {
			mYear = ddcl.get(Calendar.YEAR);
			mMonth = ddcl.get(Calendar.MONTH);
			mDay = ddcl.get(Calendar.DAY_OF_MONTH);
		}
		comMod.setDayDD(mDay);
		comMod.setMonthDD(mMonth);
		comMod.setYearDD(mYear);

		ComMod.setZakazEditor.putString("prim1", comMod.getPrim1());
		ComMod.setZakazEditor.putString("prim2", comMod.getPrim2());
		ComMod.setZakazEditor.putBoolean("flaga", comMod.getFlagA());
		ComMod.setZakazEditor.putBoolean("flagsv", comMod.getFlagSV());
		ComMod.setZakazEditor.putBoolean("flagdz", comMod.getFlagDZ());
		ComMod.setZakazEditor.putInt("daydd", comMod.getDayDD());
		ComMod.setZakazEditor.putInt("monthdd", comMod.getMonthDD());
		ComMod.setZakazEditor.putInt("yeardd", comMod.getYearDD());

		ComMod.setZakazEditor.commit();
		// procPrice is reset in memory only; it is not written to the preferences.
		ComMod.procPrice = 0;
	}

	/**
	 * For isOrg2 the current price code is recorded as loaded before ListPrcA opens, so onResume
	 * will not start LoadCenTask for this same code.
	 */
	private void selectPrice() {
		if(comMod.isOrg2()){
			comMod.setOldPrcCode(comMod.getPrcCode());
			ComMod.setZakazEditor.putString("oldprccode", comMod.getOldPrcCode());
			ComMod.setZakazEditor.commit();
			Intent intentPrs = new Intent().setClass(this, ListPrcA.class);
			startActivity(intentPrs);		
		} else {
			Intent intent = new Intent().setClass(this, ListPrc.class);
			startActivity(intent);		
		}
	}

	/**
	 * Writes the order file and the archive copy. An empty order is saved only when flagNotControl
	 * is true; a null cursor returns false. Returns true only after the file is fully written.
	 */
	private Boolean saveToFile(Boolean flagNotControl, Location mLastLocation){
		Cursor c = getZakaz();
		Log.i("flagNotControl",flagNotControl.toString());
		if(c != null && (c.getCount() > 0 || flagNotControl)){
			Log.i("saveToFile","Ok!");
			// docUID must be set before writeXml and writeArhiv because both read the static
			// field.
			docUID = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime());
			String outString = writeXml(c, mLastLocation);
			SimpleDateFormat mSDFTimeD = new SimpleDateFormat("HH_mm", Locale.getDefault());
			// File name is the hour and minute as "HH_mm", then "_", the docUID timestamp and the
			// ".zz" extension.
			String fileName = mSDFTimeD.format(Calendar.getInstance().getTime()) + "_" + docUID +".zz";   
			try (FileWriter out= new FileWriter(ComMod.getDirOut()+"/"+fileName)) {
				out.write(outString);
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed write removes the partial file and resets docUID, and the archive rows
				// are not written.
				new File(ComMod.getDirOut()+"/"+fileName).delete();
				docUID ="";
				return false;
			}
			writeArhiv(c);
			docUID ="";
			return true;
		}
		return false;
	}

	/**
	 * Copies comMod into the labels, fields and checkboxes; empty names fall back to the
	 * placeholder button captions.
	 */
	private void getInfoZ(){
		if(!comMod.getKlName().equalsIgnoreCase("")){
			butKl.setText("Пок.: "+comMod.getKlName());
		} else {
			butKl.setText("Покупатель...");
		}
		mYear = comMod.getYearDD(); mMonth = comMod.getMonthDD(); mDay = comMod.getDayDD();
		// Year 0 means no delivery date has been stored yet, so tomorrow is used; unlike clearZ
		// this default does not skip the weekend.
		if(mYear == 0){
			Calendar ddnow1 = Calendar.getInstance();
			ddnow1.add(Calendar.DAY_OF_MONTH,1);
			mYear = ddnow1.get(Calendar.YEAR);
			mMonth = ddnow1.get(Calendar.MONTH);
			mDay = ddnow1.get(Calendar.DAY_OF_MONTH);
		}
		displayDD();
		primZ1.setText(comMod.getPrim1());
		primZ2.setText(comMod.getPrim2());
		sumEvent.setText(comMod.getSumEvent());
		infoEvent.setText(comMod.getInfoEvent());
		flagSV.setChecked(comMod.getFlagSV());
		flagDZ.setChecked(comMod.getFlagDZ());

		if(!comMod.getOrgName().equalsIgnoreCase("")){
			butOrg.setText("Орг.: "+comMod.getOrgName());
		} else {
			butOrg.setText("Организация...");
		}
		if(!comMod.getMTName().equalsIgnoreCase("")){
			butMT.setText("Сп.опл.: "+comMod.getMTName());
		} else {
			butMT.setText("Способ оплаты...");
		}
		if(!comMod.getEventName().equalsIgnoreCase("")){
			butEvent.setText(comMod.getEventName());
		} else {
			butEvent.setText("Акция...");
		}
		textPaketInfo.setText(comMod.getPaketInfo());
	}

	/**
	 * Sums kol*cen and the sale amount over the ordered rows. Example: kol 2, cen 100, sale 10
	 * gives sum 200, sale 20, "with discount" 180 at 10%. With sale -5 the sale amount is -10, so
	 * the markup branch shows 210 and 5%.
	 */
	private void getInfoZSum(){
		Double sumAll = 0.0, sumSale = 0.0;
		Cursor cf = getZakaz();
		if(cf != null){
			for(int i=0;i<cf.getCount();i++){
				cf.moveToPosition(i);
				int colKol = cf.getColumnIndexOrThrow("kol");
				int colCen = cf.getColumnIndexOrThrow("cen");
				int colSale = cf.getColumnIndexOrThrow("sale");
				Double kolZ = cf.getDouble(colKol);
				Double cenZ = cf.getDouble(colCen);
				Double saleZ = cf.getDouble(colSale);
				sumAll = sumAll + kolZ*cenZ;
				sumSale = sumSale + kolZ*(cenZ * saleZ/100);
			}
			String infoText = "";
			// Returns are shown in red; isOrg2 also names the return type by indexing mDocTypeOrg2
			// with the code chosen in aDialListenerDocType.
			if(comMod.getFlagReturn()){
				if(comMod.isOrg2()){
					infoText = "Информация о возврате / "+ComMod.mDocTypeOrg2[comMod.getCodeReturn()]+"\n";
				} else {
					infoText = "Информация о возврате\n";
				}
				infoZ.setTextColor(Color.RED);
			} else {
				infoZ.setTextColor(defTextColor);
				infoText = "Информация о заказе\n";
			}
			// A zero total skips the discount lines, which also avoids dividing by zero when the
			// percentage is computed.
			if(sumAll != 0){
				if(sumSale >= 0) {
					infoZ.setText(infoText
						+ "Кол-во позиций - " + cf.getCount()
						+ "\nСумма - "+ComMod.fSum.format(sumAll)
						+ "  с уч.ск. "+ComMod.fSum.format(sumAll-sumSale)
						+ "\nСкидка - "+ComMod.fSum.format(sumSale)
						+" ("+ComMod.fSum.format(sumSale*100/sumAll)
						+ "%)\nПрайс-лист - "+ comMod.getPrcInfoName(false)+comMod.getProcPrice()
					);
				} else {
					infoZ.setText(infoText
						+ "Кол-во позиций - " + cf.getCount()
						+ "\nСумма - "+ComMod.fSum.format(sumAll)
						+ "  с уч.нац. "+ComMod.fSum.format(sumAll-sumSale)
						+ "\nНаценка - "+ComMod.fSum.format(-sumSale)
						+" ("+ComMod.fSum.format(-sumSale*100/sumAll)
						+ "%)\nПрайс-лист - "+ comMod.getPrcInfoName(false)+comMod.getProcPrice()
					);
				}
			} else {
					infoZ.setText(infoText
						+ "Кол-во позиций - " + cf.getCount()
						+ "\nСумма - "+ComMod.fSum.format(sumAll)
						+ "\nПрайс-лист - "+ comMod.getPrcInfoName(false)+comMod.getProcPrice()
					);
			}
			cf.close();
		}
	}

	/**
	 * Returns the ordered rows (kol above zero) of the current price list sorted by name with the
	 * localized collation, or null when the database is closed. Callers close the cursor.
	 */
	private Cursor getZakaz() {
		String orderBy = "name COLLATE LOCALIZED ASC";
		String whereClauseZ = "(pricename = ?)AND(kol > ?)";
		Cursor cur = null;
		if (db.isOpen())
		{
			cur =	db.query("price", null, whereClauseZ, new String[] {comMod.getPrcName(1,false),"0"}, null, null, orderBy);
		}
		return cur;
	}

	/**
	 * Serialises the ordered rows and the header into one string: a NewDataSet root, one Baza
	 * element per row, then a single Info element. The text nodes "\r\n" and "\r\n\t" only lay the
	 * output out on separate indented lines. Returns null for a null cursor.
	 */
	private String writeXml(Cursor curse, Location mLastLocation) {
		if(curse != null){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.text("\r\n");

				serializer.startTag("", "NewDataSet");
				serializer.text("\r\n");

				for(int i=0;i<curse.getCount();i++){
					curse.moveToPosition(i);
					serializer.startTag("", "Baza");
					serializer.text("\r\n\t");

					serializer.startTag("", "Name");
					serializer.text(curse.getString(curse.getColumnIndexOrThrow("name")));
					serializer.endTag("", "Name");
					serializer.text("\r\n\t");

					serializer.startTag("", "OstKol");
					serializer.text(curse.getString(curse.getColumnIndexOrThrow("ostkol")));
					serializer.endTag("", "OstKol");
					serializer.text("\r\n\t");

					serializer.startTag("", "Cen");
					serializer.text(curse.getString(curse.getColumnIndexOrThrow("cen")));
					serializer.endTag("", "Cen");
					serializer.text("\r\n\t");

					serializer.startTag("", "Kol");
					serializer.text(curse.getString(curse.getColumnIndexOrThrow("kol")));
					serializer.endTag("", "Kol");
					serializer.text("\r\n\t");

					// For organisation id 1 with organisation code "17", a row whose country and
					// decl are both non-empty sends decl as its Code; in every other case the
					// row's code column is sent.
					if(comMod.getOrgID() == 1 && comMod.getOrgCode().equalsIgnoreCase("17")){
						if(!curse.getString(curse.getColumnIndexOrThrow("country")).equalsIgnoreCase("")){
							if(!curse.getString(curse.getColumnIndexOrThrow("decl")).equalsIgnoreCase("")){
								serializer.startTag("", "Code");
								serializer.text(curse.getString(curse.getColumnIndexOrThrow("decl")));
								serializer.endTag("", "Code");
							}else{
								serializer.startTag("", "Code");
								serializer.text(curse.getString(curse.getColumnIndexOrThrow("code")));
								serializer.endTag("", "Code");
							}
						} else {
						serializer.startTag("", "Code");
						serializer.text(curse.getString(curse.getColumnIndexOrThrow("code")));
						serializer.endTag("", "Code");
					}
					} else {
						serializer.startTag("", "Code");
						serializer.text(curse.getString(curse.getColumnIndexOrThrow("code")));
						serializer.endTag("", "Code");
					}
					serializer.text("\r\n\t");

					serializer.startTag("", "Sale");
					serializer.text(curse.getString(curse.getColumnIndexOrThrow("sale")));
					serializer.endTag("", "Sale");
					serializer.text("\r\n\t");

					serializer.startTag("", "Mip");
					serializer.text(curse.getString(curse.getColumnIndexOrThrow("mip")));
					serializer.endTag("", "Mip");
					serializer.text("\r\n\t");

					serializer.startTag("", "OnSet");
					serializer.text(curse.getString(curse.getColumnIndexOrThrow("onset")));
					serializer.endTag("", "OnSet");
					serializer.text("\r\n\t");

					// Mirrors the Code rule: under the same two conditions the country value is
					// sent as Grup instead of the grup column.
					if(comMod.getOrgID() == 1 && comMod.getOrgCode().equalsIgnoreCase("17")){
						if(!curse.getString(curse.getColumnIndexOrThrow("country")).equalsIgnoreCase("")){
							if(!curse.getString(curse.getColumnIndexOrThrow("decl")).equalsIgnoreCase("")){
								serializer.startTag("", "Grup");
								serializer.text(curse.getString(curse.getColumnIndexOrThrow("country")));
								serializer.endTag("", "Grup");
							}else{
								serializer.startTag("", "Grup");
								serializer.text(curse.getString(curse.getColumnIndexOrThrow("grup")));
								serializer.endTag("", "Grup");
							}
						} else {
						serializer.startTag("", "Grup");
						serializer.text(curse.getString(curse.getColumnIndexOrThrow("grup")));
						serializer.endTag("", "Grup");
					}
					} else {
						serializer.startTag("", "Grup");
						serializer.text(curse.getString(curse.getColumnIndexOrThrow("grup")));
						serializer.endTag("", "Grup");
					}
					serializer.text("\r\n\t");

					serializer.startTag("", "LongName");
					serializer.text(curse.getString(curse.getColumnIndexOrThrow("longname")));
					serializer.endTag("", "LongName");
					serializer.text("\r\n\t");

					serializer.startTag("", "OnSetCount");
					serializer.text(curse.getString(curse.getColumnIndexOrThrow("onsetcount")));
					serializer.endTag("", "OnSetCount");
					serializer.text("\r\n\t");

					serializer.startTag("", "ProcNDS");
					serializer.text(curse.getString(curse.getColumnIndexOrThrow("procnds")));
					serializer.endTag("", "ProcNDS");
					serializer.text("\r\n\t");

					serializer.startTag("", "LastKol");
					serializer.text(curse.getString(curse.getColumnIndexOrThrow("lastkol")));
					serializer.endTag("", "LastKol");
					serializer.text("\r\n\t");

					serializer.startTag("", "Factory");
					serializer.text(curse.getString(curse.getColumnIndexOrThrow("factory")));
					serializer.endTag("", "Factory");
					serializer.text("\r\n\t");

					serializer.startTag("", "Country");
					serializer.text(curse.getString(curse.getColumnIndexOrThrow("country")));
					serializer.endTag("", "Country");
					serializer.text("\r\n\t");

					serializer.startTag("", "Decl");
					serializer.text(curse.getString(curse.getColumnIndexOrThrow("decl")));
					serializer.endTag("", "Decl");
					serializer.text("\r\n\t");

					// FinishDat is written only for isOrg2 returns, with an empty string when the
					// row has no date.
					if(comMod.isOrg2() && comMod.getFlagReturn()){
						String FinishDat = "";
						if(!curse.isNull(curse.getColumnIndexOrThrow("finish_dat")))
							FinishDat = curse.getString(curse.getColumnIndexOrThrow("finish_dat"));
						serializer.startTag("", "FinishDat");
						serializer.text(FinishDat);
						serializer.endTag("", "FinishDat");
						serializer.text("\r\n\t");
					}

					serializer.startTag("", "SProc");
					serializer.text(curse.getString(curse.getColumnIndexOrThrow("sproc")));
					serializer.endTag("", "SProc");
					serializer.text("\r\n");

					serializer.endTag("", "Baza");
					serializer.text("\r\n");
				}

				serializer.startTag("", "Info");
				serializer.text("\r\n\t");

				// Delivery date as day.month.year with the zero-based month shifted by 1, the same
				// text displayDD shows.
				serializer.startTag("", "DateD");
				serializer.text(
						String.format("%02d", comMod.getDayDD()) + "." +
						String.format("%02d", (comMod.getMonthDD() + 1))  + "." +
						String.format("%02d", comMod.getYearDD()));
				serializer.endTag("", "DateD");
				serializer.text("\r\n\t");

				serializer.startTag("", "Prim");
				// The first note is prefixed with "_", so an empty note is sent as "_".
				serializer.text("_"+comMod.getPrim1());
				serializer.endTag("", "Prim");
				serializer.text("\r\n\t");

				serializer.startTag("", "DopInfo01");
				// The SV flag is encoded as "8" and its absence as "0"; writeArhiv stores the same
				// codes as di01.
				if(comMod.getFlagSV()) serializer.text("8");
				else serializer.text("0");
				serializer.endTag("", "DopInfo01");
				serializer.text("\r\n\t");
				
				serializer.startTag("", "DopInfo02");
				serializer.text(comMod.getKlCode());
				serializer.endTag("", "DopInfo02");
				serializer.text("\r\n\t");
				
				SimpleDateFormat mSDFDate1 = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
				serializer.startTag("", "DopInfo03");
				serializer.text(mSDFDate1.format(Calendar.getInstance().getTime()));
				serializer.endTag("", "DopInfo03");
				serializer.text("\r\n\t");
				
				serializer.startTag("", "DopInfo04");
				serializer.text(comMod.getOrgCode());
				serializer.endTag("", "DopInfo04");
				serializer.text("\r\n\t");
				
				// "5" marks a return and "0" a regular order; writeArhiv uses the same codes for
				// di05.
				serializer.startTag("", "DopInfo05");
				if(comMod.getFlagReturn()) serializer.text("5");
				else serializer.text("0");
				serializer.endTag("", "DopInfo05");
				serializer.text("\r\n\t");

				serializer.startTag("", "DopInfo06");
				serializer.text(comMod.getMTCode());
				serializer.endTag("", "DopInfo06");
				serializer.text("\r\n\t");
				
				serializer.startTag("", "DopInfo07");
				serializer.text(comMod.getPrcName(1,false));
				serializer.endTag("", "DopInfo07");
				serializer.text("\r\n\t");

				serializer.startTag("", "DopInfo08");
				// Carries the timestamp id set by saveToFile, which writeArhiv also stores as di08
				// and as the status row's uid.
				serializer.text(docUID);
				serializer.endTag("", "DopInfo08");
				serializer.text("\r\n\t");

				serializer.startTag("", "DopInfo09");
				serializer.text("0");
				serializer.endTag("", "DopInfo09");
				serializer.text("\r\n\t");

				serializer.startTag("", "DopInfo10");
				serializer.text(comMod.getDefSh());
				serializer.endTag("", "DopInfo10");
				serializer.text("\r\n\t");
				
				serializer.startTag("", "ZNom");
				serializer.text("0");
				serializer.endTag("", "ZNom");
				serializer.text("\r\n\t");

				// isOrg1 sends the event sum as InSum; every other organisation sends the second
				// note.
				if(comMod.isOrg1()){
					serializer.startTag("", "InSum");
					serializer.text(comMod.getSumEvent());
					serializer.endTag("", "InSum");
				} else {
					serializer.startTag("", "InSum");
					serializer.text(comMod.getPrim2());
					serializer.endTag("", "InSum");
				}
				serializer.text("\r\n\t");

				serializer.startTag("", "StartTime");
				serializer.text("");
				serializer.endTag("", "StartTime");
				serializer.text("\r\n\t");

				// Only isOrg2 with a known location fills GPSInfo as
				// "lat;lon;accuracy;time;status"; all other cases leave it empty.
				serializer.startTag("", "GPSInfo");
				if(mLastLocation != null){
					if(comMod.isOrg2()){
						serializer.text(MyLL.getLat(mLastLocation)+";"+MyLL.getLon(mLastLocation)+";"+MyLL.getAc(mLastLocation)
								+";"+MyLL.getTimeStr(mLastLocation,0L)+";"+MyLL.getStatus());
					} else {
						serializer.text("");
					}
				} else {
					serializer.text("");
				}
				serializer.endTag("", "GPSInfo");
				serializer.text("\r\n\t");

				serializer.startTag("", "ReturnCode");
				serializer.text(comMod.getCodeReturn().toString());
				serializer.endTag("", "ReturnCode");
				serializer.text("\r\n\t");

				// FlagDZ is written only for isOrg2, as "1" or "0".
				if(comMod.isOrg2()){
					serializer.startTag("", "FlagDZ");
					if(comMod.getFlagDZ()) serializer.text("1");
					else serializer.text("0");
					serializer.endTag("", "FlagDZ");
					serializer.text("\r\n\t");
				}

				// isOrg1 sends the free event text typed by the user; other organisations send the
				// code of the event picked in Events.
				if(comMod.isOrg1()){
					serializer.startTag("", "EventCode");
					serializer.text(comMod.getInfoEvent());
					serializer.endTag("", "EventCode");
				} else {
					serializer.startTag("", "EventCode");
					serializer.text(comMod.getEventCode());
					serializer.endTag("", "EventCode");
				}
				serializer.text("\r\n");

				serializer.endTag("", "Info");
				serializer.text("\r\n");

				serializer.endTag("", "NewDataSet");
				serializer.text("\r\n");

				serializer.endDocument();
				return writer.toString();
			} catch (Exception e) {
				throw new RuntimeException(e);
			} 
		}
		return null;
	}

	/**
	 * Copies each ordered row into the arhiv table with the same header fields as the XML Info
	 * block, then adds one status row with the order total.
	 */
	private void writeArhiv(Cursor curse) {
		SimpleDateFormat mSDFDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		String docDatin =  mSDFDate.format(Calendar.getInstance().getTime());
		SimpleDateFormat mSDFDateShort = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
		String docDat =  mSDFDateShort.format(Calendar.getInstance().getTime());
		// Every archive and status row of a save uses id 1; rows of one save are tied together by
		// di08 and uid, which hold docUID.
		Integer docID = 1;
		String datd =  String.format("%02d", comMod.getDayDD()) + "." +
				String.format("%02d", (comMod.getMonthDD() + 1))  + "." +
				String.format("%02d", comMod.getYearDD());

		SimpleDateFormat mSDFDate1 = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
		String sendTime = mSDFDate1.format(Calendar.getInstance().getTime());
		if(curse != null){
		try {
			{
				Double sumAll = 0.0, sumSale = 0.0;
				for(int i=0;i<curse.getCount();i++){
					curse.moveToPosition(i);

					//Запись заказа 
					ContentValues cvo = new ContentValues();
					cvo.put("id",docID);
					cvo.put("pricename",comMod.getPrcName(1,false));
					cvo.put("docdate",docDatin);
					cvo.put("datd",datd);
					cvo.put("prim",comMod.getPrim1());
					if(comMod.getFlagSV()){ cvo.put("di01","8");
					} else { cvo.put("di01","0"); }
					cvo.put("di02",comMod.getKlCode());
					cvo.put("di03",sendTime);  
					cvo.put("di04",comMod.getOrgCode());
					if(comMod.getFlagReturn()){ cvo.put("di05","5");
					} else { cvo.put("di05","0"); }
					cvo.put("di06",comMod.getMTCode());
					cvo.put("di07",comMod.getPrcName(1,false));
					cvo.put("di08",docUID);
					cvo.put("di09","0");
					cvo.put("di10",comMod.getDefSh());
					cvo.put("znom",0);
					// insum always stores the second note and gpsinfo is stored empty, whatever
					// the organisation, unlike the XML tags of the same names.
					cvo.put("insum",comMod.getPrim2());
					cvo.put("starttime","");
					cvo.put("gpsinfo",""); 

					cvo.put("name",curse.getString(curse.getColumnIndexOrThrow("name")));
					cvo.put("longname",curse.getString(curse.getColumnIndexOrThrow("longname")));
					cvo.put("ostkol",curse.getString(curse.getColumnIndexOrThrow("ostkol")));
					cvo.put("cen",curse.getString(curse.getColumnIndexOrThrow("cen")));
					cvo.put("kol",curse.getString(curse.getColumnIndexOrThrow("kol")));
					cvo.put("code",curse.getString(curse.getColumnIndexOrThrow("code")));
					cvo.put("sale",curse.getString(curse.getColumnIndexOrThrow("sale")));
					cvo.put("mip",curse.getString(curse.getColumnIndexOrThrow("mip")));
					cvo.put("grup",curse.getString(curse.getColumnIndexOrThrow("grup")));
					cvo.put("procnds",curse.getString(curse.getColumnIndexOrThrow("procnds")));
					cvo.put("lastkol",curse.getString(curse.getColumnIndexOrThrow("lastkol")));
					cvo.put("factory",curse.getString(curse.getColumnIndexOrThrow("factory")));
					cvo.put("country",curse.getString(curse.getColumnIndexOrThrow("country")));
					cvo.put("decl",curse.getString(curse.getColumnIndexOrThrow("decl")));
					cvo.put("sproc",curse.getString(curse.getColumnIndexOrThrow("sproc")));
					cvo.put("onset",curse.getString(curse.getColumnIndexOrThrow("onset")));
					cvo.put("onsetcount",curse.getString(curse.getColumnIndexOrThrow("onsetcount")));
					cvo.put("box",curse.getString(curse.getColumnIndexOrThrow("box")));
					cvo.put("gravity",curse.getString(curse.getColumnIndexOrThrow("gravity")));
					db.insert("arhiv", null, cvo);
					Double kolZ = curse.getDouble(curse.getColumnIndexOrThrow("kol"));
					Double cenZ = curse.getDouble(curse.getColumnIndexOrThrow("cen"));
					Double saleZ = curse.getDouble(curse.getColumnIndexOrThrow("sale"));
					sumAll = sumAll + kolZ*cenZ;
					// Totals use the same formula as getInfoZSum, so the stored sum matches the
					// screen.
					sumSale = sumSale + kolZ*(cenZ*saleZ/100);
				}
				// запись статуса отправки файла
				ContentValues cvs = new ContentValues();

				cvs.put("id",docID);
				cvs.put("uid",docUID);
				cvs.put("docdate",docDat);
				cvs.put("codekl",comMod.getKlCode());
				cvs.put("namekl",comMod.getKlName());

				// Status code 501 marks a created return and 101 a created order.
				if(comMod.getFlagReturn()){
					cvs.put("codest","501");
					cvs.put("namest","СозданВозврат");
				} else {
					cvs.put("codest","101");
					cvs.put("namest","СозданЗаказ");
				}

				cvs.put("prim","");
				// The net sum is stored: for kol 2, cen 100 and sale 10 it is 200 - 20 = 180.
				cvs.put("sum",sumAll-sumSale);
				db.insert("status", null, cvs);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
		}
	}

	/**
	 * Reads four rows of the options table by pname. Missing rows leave the previous static values
	 * in ComMod untouched; the flags become true only for a pval equal to "TRUE" ignoring case.
	 */
	private void loadFlags() {
		if (db.isOpen())
		{
			String whereClauseOptions = "(pname = ?)";
			Cursor cur1 = db.query("options", null, whereClauseOptions, new String[] {"FUseCountControl"}, null, null, null);
			if(cur1 != null){
				if(cur1.getCount() > 0) {
					cur1.moveToPosition(0);
					ComMod.flagCountControl = cur1.getString(cur1.getColumnIndexOrThrow("pval")).equalsIgnoreCase("TRUE");
				}
				cur1.close();
			}
//----SV
			whereClauseOptions = "(pname = ?)";
			cur1 = db.query("options", null, whereClauseOptions, new String[] {"FStopSV"}, null, null, null);
			if(cur1 != null){
				if(cur1.getCount() > 0) {
					cur1.moveToPosition(0);
					ComMod.flagStopSV = cur1.getString(cur1.getColumnIndexOrThrow("pval")).equalsIgnoreCase("TRUE");
				}
				cur1.close();
			}
//---Срок годн
			whereClauseOptions = "(pname = ?)";
			cur1 = db.query("options", null, whereClauseOptions, new String[] {"FinishDatBegin"}, null, null, null);
			if(cur1 != null){
				if(cur1.getCount() > 0) {
					cur1.moveToPosition(0);
					// The shelf-life bounds are read as integers and are used by
					// comMod.finishCalendaBegin and finishCalendaEnd in testFinishDat.
					ComMod.finishDatBegin = cur1.getInt(cur1.getColumnIndexOrThrow("pval"));
				}
				cur1.close();
			}
			whereClauseOptions = "(pname = ?)";
			cur1 = db.query("options", null, whereClauseOptions, new String[] {"FinishDatEnd"}, null, null, null);
			if(cur1 != null){
				if(cur1.getCount() > 0) {
					cur1.moveToPosition(0);
					ComMod.finishDatEnd = cur1.getInt(cur1.getColumnIndexOrThrow("pval"));
				}
				cur1.close();
			}
		}
	}

	/**
	 * Organisation id 12 always gets a cap of 0. Others read MaxSaleProc from options; if reading
	 * it throws, 100 is used, and a missing row leaves the previous cap.
	 */
	private void loadMaxSale() {
		if(comMod.getOrgID() == 12){
			ComMod.maxSaleProc = 0;
			return;
		}
		if (db.isOpen())
		{
			String whereClauseOptions = "(pname = ?)";
			Cursor cur1 = db.query("options", null, whereClauseOptions, new String[] {"MaxSaleProc"}, null, null, null);
			if(cur1 != null){
				if(cur1.getCount() > 0) {
					cur1.moveToPosition(0);
					try {
						ComMod.maxSaleProc = cur1.getInt(cur1.getColumnIndexOrThrow("pval"));
					} catch (Exception e) {
						ComMod.maxSaleProc = 100;
					}
				}
				cur1.close();
			}
		}
	}

	/**
	 * Writes the whole current price list, sorted by group and name, twice: as an HTML table and
	 * as a tab-separated text file with an .xls name encoded in Cp1251.
	 */
	private void runRepHTML() {
		repFile = ComMod.getDirReports() + "/" + "price.html";
		repFileTab = ComMod.getDirReports() + "/" + "price.xls";

		if (db.isOpen())
		{
			String whereClausePrice = "(pricename = ?)";
			Cursor cur =
					db.query("price", null, whereClausePrice, new String[] {comMod.getPrcName(1,false)}, null, null, "grup,name");
// Save price to HTML
			try {
				FileWriter out= new FileWriter(repFile);
				// The tab file is written through an explicit Cp1251 writer, while the HTML file
				// declares utf-8 in its meta tag.
				OutputStreamWriter otab = new OutputStreamWriter(new FileOutputStream(repFileTab), "Cp1251");
				out.write("<!DOCTYPE html>");
				out.write("<html>");
				out.write("<head><meta charset=\"utf-8\"></head>");
				out.write("<body>");

				out.write("<table border=\"1\" width=\"95%\" >");
				out.write("<thead>");
				out.write("<tr>");
				out.write("<td>Тов.группа</td>");
				out.write("<td>Наименование</td>");
				out.write("<td>Цена</td>");
				out.write("</tr>");
				out.write("</thead>");
// табл
				otab.write("Тов.группа"+"\t"+"Наименование"+"\t"+"Цена"+"\r\n");
				for(int i=0;i<cur.getCount();i++){
					cur.moveToPosition(i);
					String pricename = cur.getString(cur.getColumnIndexOrThrow("name"));
					String pricegrup = cur.getString(cur.getColumnIndexOrThrow("grup"));
					Double pricecen = cur.getDouble(cur.getColumnIndexOrThrow("cen"));
// html				
					out.write("<tr align=\"right\">");

					out.write("<td align=\"left\" width=\"10%\">"+pricegrup+"</td>");
					out.write("<td align=\"left\">"+pricename+"</td>");
					// Prices in both files are formatted with ComMod.fCen, so the two outputs show
					// identical values.
					out.write("<td width=\"10%\">"+ComMod.fCen.format(pricecen)+"</td>");
					out.write("</tr>");
// табл
					otab.write(pricegrup+"\t"+pricename+"\t"+ComMod.fCen.format(pricecen)+"\r\n");
				}
				out.write("</tr>");
				out.write("</table>");

				out.write("</body>");
				out.write("</html>");
				out.flush();
				out.close();
				otab.flush();
				otab.close();
			} catch (IOException e) {
			}

			if(cur != null) cur.close();
		}

	}

	/**
	 * SendMail starts only when the HTML copy succeeded.
	 */
	private void sendMail() {
		// The reports are regenerated on every call, so the mail always carries the current
		// prices.
		runRepHTML();
		String repFileExt = copyFileExt();
		String repFileExtTab = copyFileExtTab();
		// Only the HTML copy is checked; if the tab copy failed, SendMail still starts with an
		// empty repFileTab.
		if(!repFileExt.equalsIgnoreCase("")) {
			Intent intentSendMail1 = new Intent().setClass(this, SendMail.class);
			intentSendMail1.putExtra("repName", repFileUserName);
			intentSendMail1.putExtra("repFile", repFileExt);
			intentSendMail1.putExtra("repFileTab", repFileExtTab);
			startActivityForResult(intentSendMail1,REQUEST_CODE_SEND);
		}
	}

	/**
	 * Copies the HTML report into a Report folder of the app's external files directory under
	 * repFileUserName and returns the new path, or "" when external storage is not mounted or
	 * copying fails. Each outcome shows its own toast.
	 */
	private String copyFileExt() {	// скопировать во внешнюю память
		String dir = ""; 
		try {
			if( Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED) ){
				dir = getExternalFilesDir(null)+"/Report/";
				File fe = new File(dir);
				if(!fe.exists()){
					fe.mkdirs();
				}
				copyFile(repFile, dir+repFileUserName+".html");
				Toast.makeText(Zakaz.this, "Сохранение файла успешно завершено.", Toast.LENGTH_LONG).show();
				return dir+repFileUserName+".html";
			} else {
				Toast.makeText(Zakaz.this, "Карта памяти отсутствует !", Toast.LENGTH_LONG).show();
				return "";
			}
		} catch (IOException e) {
			Toast.makeText(Zakaz.this, "Ошибка при сохранении файла !", Toast.LENGTH_LONG).show();
			return "";
		}
	}

	/**
	 * Same as copyFileExt for the tab file with an .xls extension; a successful send therefore
	 * shows two success toasts.
	 */
	private String copyFileExtTab() {	// скопировать во внешнюю память
		String dir = ""; 
		try {
			if( Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED) ){
				dir = getExternalFilesDir(null)+"/Report/";
				File fe = new File(dir);
				if(!fe.exists()){
					fe.mkdirs();
				}
				copyFile(repFileTab, dir+repFileUserName+".xls");
				Toast.makeText(Zakaz.this, "Сохранение файла успешно завершено.", Toast.LENGTH_LONG).show();
				return dir+repFileUserName+".xls";
			} else {
				Toast.makeText(Zakaz.this, "Карта памяти отсутствует !", Toast.LENGTH_LONG).show();
				return "";
			}
		} catch (IOException e) {
			Toast.makeText(Zakaz.this, "Ошибка при сохранении файла !", Toast.LENGTH_LONG).show();
			return "";
		}
	}

	/**
	 * Copies in 8 KB chunks until read returns no more bytes, logging each chunk size; the target
	 * file is overwritten.
	 */
	private void copyFile(String inputPath, String outputPath) throws IOException {

		InputStream in = new FileInputStream(inputPath);
		OutputStream out = new FileOutputStream(outputPath);

		byte[] buffer = new byte[1024 * 8]; 
		int numRead = 0;
		while ((numRead = in.read(buffer)) > 0) {
			out.write(buffer, 0, numRead);
			Log.i("REP",Integer.toString(numRead));
		}
		out.flush();
		out.close();
		in.close();
	}

	/**
	 * Background refresh of client-specific prices: onPreExecute shows the progress dialog,
	 * doInBackground rewrites the cen column of the current price list, onProgressUpdate shows
	 * "done / total", and onPostExecute marks the price code as loaded.
	 */
	private class LoadCenTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... arg0) {
			loadCen();
			return null;
		}

		@Override	
		public void onProgressUpdate(Integer... progress){
			textPaketInfo.setText(progress[0].toString()+" / "+ progress[1].toString());
		}

		@Override
		public void onPostExecute(Boolean result){
			// Storing the current price code as old keeps onResume from starting this task again
			// until the code changes.
			butPrice.setText("Выбор товаров");
			comMod.setOldPrcCode(comMod.getPrcCode());
			ComMod.setZakazEditor.putString("oldprccode", comMod.getOldPrcCode());
			ComMod.setZakazEditor.commit(); 
			removeDialog(PROGRESS_DIALOG_ID);
		}

		@Override
		public void onPreExecute(){
			butPrice.setText("Идет загрузка прайс-листа");
			showDialog(PROGRESS_DIALOG_ID);
		}

		/**
		 * For each price row, looks up priceset by the key "priceCode:itemCode" and by the general
		 * key "-1:itemCode". Rows without any match keep their price.
		 */
		private void loadCen(){
			if (db.isOpen())
			{
				String whereClauseZ = "(pricename = ?)";
				Cursor cur =db.query("price", null, whereClauseZ, new String[] {comMod.getPrcName(1,false)}, null, null, null);

				String whereClausePriceSet = "(ucod = ?)OR("
						+"ucod = ?)";
				String pcod = comMod.getPrcCode();
				Double cen = null;
				String rowUcod = "-1:-1:";
				Integer cntRec = 0, cntUpd = 0;
				if (cur!=null){
					for(int i=0;i<cur.getCount();i++){
						cur.moveToPosition(i);
// получение кода товара
						String kod = cur.getString(cur.getColumnIndexOrThrow("code"));
// получение цены для данного покупателя и товара
						String ucod = pcod+":"+kod;
						String generalUcod = "-1:"+kod;
						// One query per price row, so the run time grows with the size of the
						// price list.
						Cursor curset = db.query("priceset", null, whereClausePriceSet, new String[] {ucod,generalUcod}, null, null, null);
						cntRec = cntRec + 1;
						if (curset!=null && curset.getCount() > 0){
							// With a single match, its price is used whether it is the specific or
							// the general entry.
							if(curset.getCount() == 1){
								curset.moveToPosition(0);
								cen = curset.getDouble(curset.getColumnIndexOrThrow("cen"));
							} else {
								// With both entries present the specific one wins: for price code
								// "A" and item "7", the row whose ucod is "A:7" overrides the
								// "-1:7" row found first.
								curset.moveToPosition(0);
								cen = curset.getDouble(curset.getColumnIndexOrThrow("cen"));
								for(int j=0;j<curset.getCount();j++){
									curset.moveToPosition(j);
									rowUcod = curset.getString(curset.getColumnIndexOrThrow("ucod"));
									if(rowUcod.equalsIgnoreCase(ucod)){
										cen = curset.getDouble(curset.getColumnIndexOrThrow("cen"));
									}
								}
							}
// обновление цены в прайсе !
							ContentValues cvt = new ContentValues();
							cvt.put("cen", cen);
							String whereClauseCod = "(code = ?)AND(pricename = ?)";
							// The update targets the item code within the current price list, so
							// the same code in other price lists is not changed.
							db.update("price", cvt, whereClauseCod, new String[] {kod,comMod.getPrcName(1,false)});
							cntUpd = cntUpd + 1;
							curset.close();
						} else if (curset!=null){
							curset.close();
						}
						// Reports the 1-based position and the total, shown as "3 / 120" in
						// textPaketInfo.
						publishProgress(i+1, cur.getCount());
					}
					cur.close();
				}
			}
		}
	}

	/**
	 * Saves the order off the UI thread: onPreExecute captures the location and logs the visit,
	 * doInBackground writes the file and clears the order, onPostExecute reports failure and
	 * redraws.
	 */
	private class SaveAndClearTask extends AsyncTask<Boolean, Integer, Boolean> {
		/**
		 * Captured in onPreExecute so the background thread uses the location read on the UI
		 * thread.
		 */
		Location mLastLocation;

		protected Boolean doInBackground(Boolean... flagNotControl) {
			Boolean flagFC = flagNotControl[0];
			// The order is cleared only after saveToFile succeeds, so a failed save keeps
			// quantities and notes for another try.
			if(saveToFile(flagFC,mLastLocation)){
				clearZ();
				return true;
			}
			return false;
		}

		@Override	
		public void onProgressUpdate(Integer... progress){
		}

		@Override
		public void onPostExecute(Boolean result){
			// A failed save shows the toast; the screen is redrawn in both cases, showing an empty
			// order after success.
			if(!result) Toast.makeText(Zakaz.this, "Ошибка сохранения заказа.", Toast.LENGTH_LONG).show();
			getInfoZ();
			getInfoZSum();
			removeDialog(PROGRESS_DIALOG_ID);
		}

		@Override
		public void onPreExecute(){
			// The GPS row is inserted with status 1 before any file is written, so it is logged
			// even when the save later fails.
			mLastLocation = MyLL.getLastLoc();
			saveGPS(mLastLocation,1);
			showDialog(PROGRESS_DIALOG_ID);
		}
	}

	/**
	 * Only isOrg1 organisations log locations, into gps_tab with the directory name, client code,
	 * GPS status and the given status code (1 for a save, 4 for a visit).
	 */
	private void saveGPS(Location mLastLocation, Integer status) {
		if (db.isOpen())
		{
			if(comMod.isOrg1()) {
				ContentValues cvl = new ContentValues();
				cvl.put("name", comMod.getDir());
				cvl.put("code", comMod.getKlCode());
				cvl.put("gps_status", MyLL.getStatus());
				cvl.put("status", status);
				if(mLastLocation != null)
				{
					cvl.put("lat", MyLL.getLat(mLastLocation));
					cvl.put("lon", MyLL.getLon(mLastLocation));
					cvl.put("gps_ac", MyLL.getAc(mLastLocation));
					cvl.put("gps_time", MyLL.getTimeStr(mLastLocation,0L));
				} else {
					cvl.put("lat", "0");
					cvl.put("lon", "0");
					cvl.put("gps_ac", "0");
					SimpleDateFormat sdfTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
					sdfTime.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
					Calendar cl = Calendar.getInstance();
					cvl.put("gps_time", sdfTime.format(cl.getTime()) );
				}
				db.insert("gps_tab", null, cvl);
			}
		}
	}

	/**
	 * Renders the order as a fixed-width TORG-12 waybill in a pre block of torg-12.html in the
	 * app's external files directory, filling sender and receiver from orglist and klient, then
	 * opens it in PrintDoc.
	 */
	private void printDoc() {
		Cursor curS = getZakaz();

		String kod = comMod.getKlCode();
		String kodOrg = comMod.getOrgCode();

		String datd = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime());

		String srcName = ""; 
		String whereClauseOrg = "( codeorg = ? )";
		if(db.isOpen()){
			Cursor curseOrg = db.query("orglist", null, whereClauseOrg, new String[] {kodOrg}, null, null, null);
			if(curseOrg != null && curseOrg.getCount() > 0) {
				curseOrg.moveToPosition(0);
				srcName = curseOrg.getString(curseOrg.getColumnIndexOrThrow("name"));
				curseOrg.close();
			}
		}
		String whereClauseKn = "( code = ? )";
		String preName = "";
		String klRek = "";
		if(db.isOpen()){
			Cursor curseKn = db.query("klient", null, whereClauseKn, new String[] {kod}, null, null, null);
			if(curseKn != null && curseKn.getCount() > 0) {
				curseKn.moveToPosition(0);
				preName = curseKn.getString(curseKn.getColumnIndexOrThrow("name"));
				klRek = curseKn.getString(curseKn.getColumnIndexOrThrow("adres"));
				curseKn.close();
			}
		}
// html torg 12
		if(curS != null) {
			String nd = comMod.getPrim1();
			// Without a first note, a document number "Н-" plus month, day, hour and minute is
			// generated and stored in comMod as the first note, without committing it to the
			// preferences.
			if(nd.equalsIgnoreCase("")) {
				SimpleDateFormat sdfDate = new SimpleDateFormat("MMdd/HHmm", Locale.getDefault() );
				nd = "Н-"+sdfDate.format(Calendar.getInstance().getTime());
				comMod.setPrim1(nd);
			}
// Save torg 12 to HTML
			File file = new File(getExternalFilesDir(null),"torg-12.html");
			try {
				FileWriter out= new FileWriter(file);
				out.write("<!DOCTYPE html>");
				out.write("<html>");
				out.write("<head><meta charset=\"utf-8\"></head>");
				out.write("<body>");
				out.write("<pre>");
				out.write("                                                                                              Унифицированная форма N ТОРГ-12<br>");
				out.write("                                                                                        Утверждена постановлением Госкомстата<br>");
				out.write("                                                                                                   России от 25/12/98г. N 132<br>");
				out.write("                                                                                                 |________Код_______________|<br>");
				out.write("                                                                                  Форма по ОКУД  |_______0330212____________|<br>");
				// String.format with "%-Ns" pads names on the right to a fixed width so the
				// columns on the right stay aligned in the pre block.
				out.write("Грузоотправитель "+String.format("%-69s",srcName)+"      ОКПО  |__________________________|<br>");
				out.write("                                                                                                                             <br>");
				out.write("                                                                                                 |                          |<br>");
				out.write("                                                                        Вид деятельности по ОКПД |__________________________|<br>");
				out.write("Грузополучатель "+String.format("%-70s",preName)+"  по ОКПО  |                          |<br>");
				out.write(String.format("%-86s",klRek)+"           |                          |<br>");
				out.write("                                                                                                 |                          |<br>");
				out.write("Поставщик  "+String.format("%-75s",srcName)+"  по ОКПО  |                          |<br>");
				out.write("                                                                                                 |                          |<br>");
				out.write("                                                                                                 |                          |<br>");
				out.write("Плательщик "+String.format("%-75s",preName)+"  по ОКПО  |                          |<br>");
				out.write(String.format("%-86s",klRek)+"           |                          |<br>");
				out.write("                                                                                                 |                          |<br>");
				out.write("                                                                                       __________|__________________________|<br>");
				out.write("Основание Основной договор                                                             |___номер |__________________________|<br>");
				out.write("                                                                                       |____дата |__________________________|<br>");
				out.write("                                                                Транспортная накладная |___номер |__________________________|<br>");
				out.write("                                                                                       |___ дата |__________________________|<br>");
				out.write("                              ________________________________________              Вид операции |__________________________|<br>");
				out.write("                              | Номер документа  | Дата cоставления  |<br>");
				out.write("                              |--------------------------------------|<br>");
				out.write("          ТОВАРНАЯ НАКЛАДНАЯ  | "+String.format("%-16s",nd)+" | "+String.format("%-17s",datd)+" |<br>");
				out.write("                              ----------------------------------------<br>");
				out.write("-------------------------------------------------------------------------------------------------------------------------------------<br>");
				out.write("|Ном|                     Товар                    |Ед.из| Вид| Кол-во  |Масса |Кол-во| Цена | Цена |Сумма без|   НДС      | Сумма с |<br>");
				out.write("|ер |----------------------------------------------|-----|упак|---------|брутто|массы | руб. | руб. |учета НДС|------------- учетом  |<br>");
				out.write("|п/п|                  Наименование      |   Код   |Наи|К|овки|в 1м|мест|      |нетто | коп. | коп. |руб.коп. |ст.| сумма  | НДС     |<br>");
				out.write("|   |                                    |         |мен|О|    |мест|штук|      |      |с НДС |безНДС|         | % |руб.коп.| руб.коп.|<br>");
				out.write("|------------------------------------------------------------------------------------------------------------------------------------|<br>");
				out.write("| 1 |                        2           |    3    | 4 |5|  6 | 7  |  8 |   9  |  10  |  11а |  11  |   12    | 13|   14   |   15    |<br>");
				out.write("|------------------------------------------------------------------------------------------------------------------------------------|<br>");

				Double sumDoc11 = 0.0, kolDoc11 = 0.0;
				Integer indx=0;
				while(indx < curS.getCount()) {
					curS.moveToPosition(indx);
					String pricename = curS.getString(curS.getColumnIndexOrThrow("name"));
					Double pricecen = curS.getDouble(curS.getColumnIndexOrThrow("cen"));
					Double pricekol = curS.getDouble(curS.getColumnIndexOrThrow("kol"));
					Double pricesale = curS.getDouble(curS.getColumnIndexOrThrow("sale"));
					// Unit price after the row's sale: cen 100 with sale 10 gives 90, and with kol
					// 3 the line sum is 270; a negative sale (markup) of -5 gives 105.
					Double ccen = pricecen*(1.0-pricesale/100.0);
					Double csum = pricekol*ccen;
					// Names longer than 36 characters are cut to their first 35, which "%-36s"
					// then pads back to the column width.
					if(pricename.length() > 36) pricename = pricename.substring(0,35);

					// The VAT rate and amount columns are printed as 0, so the sums with and
					// without VAT are the same value.
					out.write("|"+String.format(Locale.US,"%3d",indx+1)+"|"+String.format("%-36s",pricename)+
							"|         |   | |    |   1|"+String.format(Locale.US,"%4.0f",pricekol)+
							"|      |"+String.format(Locale.US,"%6.0f",pricekol)+"|"+String.format(Locale.US,"%6.2f",ccen)+
							"|"+String.format(Locale.US,"%6.2f",ccen)+"|"+String.format(Locale.US,"%9.2f",csum)+
							"| 0%|    0.00|"+String.format(Locale.US,"%9.2f",csum)+"|<br>");
					sumDoc11=sumDoc11+csum; kolDoc11=kolDoc11+pricekol; indx++;
				}

				out.write("|------------------------------------------------------------------------------------------------------------------------------------|<br>");
				// Totals carry the summed quantities and line sums of all rows.
				out.write("                                                          Итого    |"+String.format(Locale.US,"%4.0f",kolDoc11)+"|   0.0|      |      |      |"+String.format(Locale.US,"%9.2f",sumDoc11)+"|   |    0.00|"+String.format(Locale.US,"%9.2f",sumDoc11)+"|<br>");
				out.write("                                                                   |-----------------------------------------------------------------|<br>");
				out.write("");
				out.write("Товарная накладная имеет приложение на __________ листах                                                     <br>");
				out.write("и содержит ______________________________________ порядковых номеров записей.                                <br>");
				out.write("                                                                         __________________                  <br>");
				out.write("                                Масса груза (нетто)  __________________ |__________________|                 <br>");
				out.write("Всего мест ___________________  Масса груза (брутто) __________________ |__________________|                 <br>");
				out.write("<br>");
				out.write("Приложения(паспорта, сертификаты) на ____________листах  | По доверенности N ___ от '___' ___________ года    <br>");
				out.write("Всего отпущено на сумму _______________________________  | выданной ______________________________________    <br>");
				out.write("______________________________________________________   |                                                    <br>");
				out.write("                                                         | _______________________________________________    <br>");
				out.write("Отпуск разрешил ___________________ /                    |<br>");
				out.write("                                                         |<br>");
				out.write("Главный бухгалтер _________________ /                    | Груз принял          _______________ / ___________ /<br>");
				out.write("                                                         |<br>");
				out.write("Отпуск груза произвел ____________ / ________________ /  | Груз получил грузополучатель _______ / ___________ /<br>");
				out.write("                                                         |                                                     <br>");
				out.write("           М.П.  '___' ___________ года                  |          М.П.                                       <br>");
				out.write("</pre>");

				out.write("</body>");
				out.write("</html>");
				out.flush();
				out.close();

				Intent intent = new Intent().setClass(this, PrintDoc.class);
				intent.putExtra("urlName", "file://"+file.getAbsolutePath());
				Log.i("PrintDoc", "file://"+file.getAbsolutePath());
				startActivityForResult(intent, REQUEST_CODE_HTML);
			}
			catch (IOException e) {
				Log.i("PrintDoc", "Error writing " +file,  e);
			}
		}

	}

// Сохранение к сохраненным без отправки
	private void saveToDraft()
	{
		// Parks the order in the zakaz table by copying every row of the current price list, not
		// only ordered ones, under a composite pricename "clientCode;randomUUID;priceName" so each
		// draft's rows can be told apart.
		String kls = comMod.getKlCode();
		String curUID = UUID.randomUUID().toString();
		Long idS = 0L;
// Получение максимального ID из сохраненных
		String[] from = new String[] {"id",
				"MAX(id) AS MAX_ID"};
		// New ids continue after the highest id already in zakaz, one per copied row.
		Cursor curID = db.query("zakaz", from, null, null, null, null, null);
		if(curID!=null && curID.getCount()>0){
			curID.moveToPosition(0);
			idS = curID.getLong(curID.getColumnIndexOrThrow("MAX_ID"));
			curID.close();
		}

		String whereClausePrice = "(pricename = ?)";
		if(db.isOpen()){
		Cursor curz = db.query("price", null, whereClausePrice, new String[] {comMod.getPrcName(1,false)}, null, null, null);
		if(curz != null){
			//	Сохранение в локальной базе
			db.beginTransaction();
			try {
				for(int i=0;i<curz.getCount();i++){
					curz.moveToPosition(i);
					ContentValues cvs = new ContentValues();
					idS = idS + 1;
					cvs.put("id", idS);
					cvs.put("pricename",kls+";"+curUID+";"+
							curz.getString(curz.getColumnIndexOrThrow("pricename")));
					cvs.put("znom", 
							curz.getString(curz.getColumnIndexOrThrow("znom"))); 
					cvs.put("name",
							curz.getString(curz.getColumnIndexOrThrow("name")));
					cvs.put("longname",
							curz.getString(curz.getColumnIndexOrThrow("longname")));
					cvs.put("ostkol",
							curz.getString(curz.getColumnIndexOrThrow("ostkol")));
					cvs.put("cen",
							curz.getString(curz.getColumnIndexOrThrow("cen")));
					cvs.put("kol",
							curz.getString(curz.getColumnIndexOrThrow("kol")));
					cvs.put("code",
							curz.getString(curz.getColumnIndexOrThrow("code")));
					cvs.put("sale",
							curz.getString(curz.getColumnIndexOrThrow("sale")));
					cvs.put("mip",
							curz.getString(curz.getColumnIndexOrThrow("mip")));
					cvs.put("grup",
							curz.getString(curz.getColumnIndexOrThrow("grup")));
					cvs.put("procnds",
							curz.getString(curz.getColumnIndexOrThrow("procnds")));
					cvs.put("lastkol",
							curz.getString(curz.getColumnIndexOrThrow("lastkol")));
					cvs.put("factory",
							curz.getString(curz.getColumnIndexOrThrow("factory")));
					cvs.put("country",
							curz.getString(curz.getColumnIndexOrThrow("country")));
					cvs.put("decl",
							curz.getString(curz.getColumnIndexOrThrow("decl")));
					cvs.put("sproc",
							curz.getString(curz.getColumnIndexOrThrow("sproc")));
					cvs.put("onset",
							curz.getString(curz.getColumnIndexOrThrow("onset")));
					cvs.put("onsetcount",
							curz.getString(curz.getColumnIndexOrThrow("onsetcount")));
					cvs.put("box",
							curz.getString(curz.getColumnIndexOrThrow("box")));
					cvs.put("gravity",
							curz.getString(curz.getColumnIndexOrThrow("gravity")));
					cvs.put("boxcontrol",
							curz.getString(curz.getColumnIndexOrThrow("boxcontrol")));
					db.insert("zakaz", null, cvs);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			curz.close();
		}
		}
	}
}
