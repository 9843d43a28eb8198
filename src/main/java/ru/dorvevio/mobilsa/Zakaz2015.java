/*
 * Runs the screen for the current order or price-list selection: the header fields (customer,
 * organisation, payment type, event, delivery date, two notes, a checkbox) are drawn from comMod
 * and written back to the ComMod.setZakazEditor preferences on every change. Item rows live in
 * SQLite, in table "zakaz" when the intent's selMode is 1 and in "price" otherwise; onCreate
 * records that table in selTab. getZakaz supplies the rows with kol > 0 to the summary, the XML
 * writer and the archive writer. Saving goes through a confirmation dialog to SaveAndClearTask,
 * which writes the XML file, archive and status rows, then clears the order. onResume redraws and
 * may start LoadCenTask to refresh prices from table priceset.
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

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public final class Zakaz2015 extends Activity {

	/**
	 * Save identifier shared by saveToFile, writeXml and writeArhiv: saveToFile fills it with a
	 * yyyyMMddHHmmss timestamp before either writer runs and resets it to "" afterwards, so both
	 * writers see the same value only inside that window.
	 */
	static String docUID = "";

	/**
	 * Opened once in onCreate; the same writable database is used by the UI thread and by both
	 * AsyncTask subclasses.
	 */
	private DBHelper MyDBHelper;
	private SQLiteDatabase MyDB;
	
	private TextView infoZ;
	private EditText primZ1;
	private EditText primZ2;
	private CheckBox flagSV;
	private Button butKl;
	private Button butDD;
	private Button butOrg;
	private Button butMT;
	private Button butEvent;
	private Button butPrice;
	private TextView textPaketInfo;
	
	private final ComMod comMod = new ComMod();
	
	/**
	 * 1 selects table "zakaz" and the send-only mode; any other value selects table "price"; also
	 * passed on as the second argument of getPrcName.
	 */
	private Integer selMode = 0;
	/**
	 * Table name given to getZakaz and the bulk sale updates, fixed in onCreate from selMode.
	 */
	private String selTab = "";
	
	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int SAVE_DIALOG_ID = 1;
	static final int CLEAR_DIALOG_ID = 2;
	static final int PROGRESS_DIALOG_ID = 3;
	static final int SAVE_NUL_DIALOG_ID = 4;

	/**
	 * Delivery date being edited; mMonth is zero-based as in Calendar, so displayDD and writeXml
	 * add 1 when printing it.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme has to be set before setContentView inflates the layout, otherwise it would
		// not apply to these views.
		if (ComMod.flagBlack) {
			setTheme(android.R.style.Theme);
		}
		
		setContentView(R.layout.zakaz2015);

		butKl = (Button) findViewById(R.id.butKl);
		butDD = (Button) findViewById(R.id.butDD);
		butOrg = (Button) findViewById(R.id.butOrg);
		butMT = (Button) findViewById(R.id.butMoneyType);
		butEvent = (Button) findViewById(R.id.butEventType);
		butPrice = (Button) findViewById(R.id.butPrice);
		Button butArh = (Button) findViewById(R.id.butSaveArh);
		Button butSave = (Button) findViewById(R.id.butSave);
		Button butClear = (Button) findViewById(R.id.butClear);
		infoZ = (TextView) findViewById(R.id.textInfoZ);
		primZ1 = (EditText) findViewById(R.id.editPrimZ);
		primZ2 = (EditText) findViewById(R.id.editPrimZ2);
		flagSV = (CheckBox) findViewById(R.id.cBoxSV);
		textPaketInfo = (TextView) findViewById(R.id.textPaketInfo);

		// The watchers are attached here, so the setText calls in getInfoZ also fire them and
		// recommit the same note values.
		primZ1.addTextChangedListener(myTextWatcher1);
		primZ2.addTextChangedListener(myTextWatcher2);
		
		MyDBHelper = new DBHelper(this,comMod.getVerDB());
		MyDB = MyDBHelper.getWritableDatabase();
		
		// Missing extra gives 0, so an intent without selMode opens the price-list mode with the
		// archive button enabled.
		selMode = getIntent().getIntExtra("selMode", 0);
		if (selMode==1) {
			Log.i("z2015",selMode.toString());
			selTab = "zakaz";
			butArh.setEnabled(false);
			butSave.setText("Сохранить для отправки");
			butClear.setText("Очистить");
		} else {
			Log.i("z2015",selMode.toString());
			selTab = "price";
			butArh.setEnabled(true);
			butSave.setText("Сохранить и создать новый заказ");
			butClear.setText("Очистить и создать новый заказ");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the header and the totals from comMod each time the screen returns to the front,
		// after any other activity started from here.
		getInfoZ();
		getInfoZSum();
		
		// LoadCenTask runs only when isOrg2 holds and isOldPrcCode is false; its onPostExecute
		// stores the current price code as the old one.
		if (comMod.isOrg2() && !comMod.isOldPrcCode()) {
			new LoadCenTask().execute();
		}
		
		if (comMod.isOrg2()) {
			loadFlags();
		}
		
		// The limit loaded here into ComMod.maxSaleProc is what aDialListenerSaleAll checks for
		// organisation id 1.
		if (comMod.getOrgID()==1) {
			loadMaxSale();
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			// The picker starts from the mYear, mMonth and mDay values current when this dialog is
			// first built.
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			dialog.setTitle("Дата доставки");
			 break;
		 // Reached from the save button when the order has no rows and the organisation id is 2;
		 // Yes still runs the full save-and-clear path.
		 case SAVE_NUL_DIALOG_ID : {
			 // Создает диалоговый AlertDialog
			 final AlertDialog.Builder ad = new AlertDialog.Builder(this);
			 ad.setTitle("Сохранение пустого заказа");
			 ad.setMessage("Текущий ПУСТОЙ заказ будут сохранен для отправки на сервер. Изменения в заказе после сохранения невозможны !  \nПродолжить ?");
			 // Not cancelable, so only the two buttons close it.
			 ad.setCancelable(false); 
			 ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int arg1) {
						saveAndClearZ();
						dialog.cancel();
					}
				});
			 ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int arg1) {
						dialog.cancel();
					}
				});
			 dialog = ad.create();
			 break;
		 }
		// Save confirmation for a non-empty order; Yes hands the work to SaveAndClearTask in the
		// background.
		case SAVE_DIALOG_ID: {
				// Создает диалоговый AlertDialog
				final AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle("Сохранение заказа");
				ad.setMessage("Текущий заказ будут сохранен для отправки на сервер. Изменения в заказе после сохранения невозможны !  \nПродолжить ?");
				ad.setCancelable(false); 
				ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int arg1) {
						saveAndClearZ();
						dialog.cancel();
					}
				});
				ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int arg1) {
						dialog.cancel();
					}
				});
				dialog = ad.create();
			}
			break;
		// Clear confirmation: Yes empties the order, redraws it, and in price-list mode reopens
		// price selection so a new order can be started.
		case CLEAR_DIALOG_ID: {
				// Создает диалоговый AlertDialog
				final AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle("Очистка заказа");
				ad.setMessage("Все данные текущего заказа будут удалены ! \nПродолжить ?");
				ad.setCancelable(false); 
				ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int arg1) {
						clearZ();
						// перечитаем и покажем что получилось
						getInfoZ();
						getInfoZSum();
						if (selMode==0) {
							selectPrice();
						}
						dialog.cancel();
					}
				});
				ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int arg1) {
						dialog.cancel();
					}
				});
				dialog = ad.create();
			}
			break;
		// Shared by LoadCenTask and SaveAndClearTask; both drop it with removeDialog when done, so
		// the next showDialog builds a fresh one.
		case PROGRESS_DIALOG_ID: {
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage("Загрузка прайс-листа ...");
			}
			break;
		}
		return dialog;
	}

	/**
	 * Слушатель изменений дат поставки
	 */
	private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			displayDD();
		}
	};
	/**
	 * Слушатель изменения примечания1
	 */
	private final TextWatcher myTextWatcher1 = new TextWatcher() {
		@Override
		public void beforeTextChanged(final CharSequence s, final int i, final int j, final int k) {
		}

		@Override
		public void onTextChanged(final CharSequence s, final int i, final int j, final int k) {
		}

		@Override
		public void afterTextChanged(final Editable s) {
			// Each edit trims the text, stores it in comMod and commits it under key prim1, so the
			// note outlives this screen.
			if (comMod != null) {
				comMod.setPrim1(primZ1.getText().toString().trim());
				ComMod.setZakazEditor.putString("prim1", comMod.getPrim1());
				ComMod.setZakazEditor.commit();
			}
		}
	};
	/**
	 * Слушатель изменения примечания2
	 */
	private final TextWatcher myTextWatcher2 = new TextWatcher() {
		@Override
		public void beforeTextChanged(final CharSequence s, final int i, final int j, final int k) {
		}

		@Override
		public void onTextChanged(final CharSequence s, final int i, final int j, final int k) {
		}

		@Override
		public void afterTextChanged(final Editable s) {
			// Same as the first watcher, for the second note under key prim2.
			if (comMod != null) {
				comMod.setPrim2(primZ2.getText().toString().trim());
				ComMod.setZakazEditor.putString("prim2", comMod.getPrim2());
				ComMod.setZakazEditor.commit();
			}
		}
	};

	/* *********************************************
	 * МЕНЮ МЕНЮ МЕНЮ МЕНЮ МЕНЮ МЕНЮ МЕНЮ МЕНЮ МЕНЮ
	 ***********************************************/
	/*
	 * Создание меню
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.zakaz_menu, menu);
		return true;
	}

	/*
	 * Клики в меню
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Each handled item returns true; unknown ids go to the superclass.
		switch (item.getItemId()) {
		case R.id.itZSaleAll:
			runSaleAll();
			return true;
		case R.id.itZPlusAll:
			runPlusAll();
			return true;
		case R.id.itSelectDocType:
			selectDocType();
			return true;
		case R.id.itGPS:
			final Intent klGPS = new Intent().setClass(this, KlGPS.class);
			startActivity(klGPS);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Общая скидка на все товары
	 */
	private void runSaleAll() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Скидка на все товары");
		// The listener uses the index of the chosen item as the percentage, so item order in
		// ComMod.mSaleName35 decides the value.
		builder.setItems(ComMod.mSaleName35, aDialListenerSaleAll );
		builder.show();
	}

	/**
	 * Общая Наценка на все товары
	 */
	private void runPlusAll() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Наценка на все товары");
		// As with the discount list, the index chosen in ComMod.mPlusName35 becomes the markup
		// percentage.
		builder.setItems(ComMod.mPlusName35, aDialListenerPlusAll );
		builder.show();
	}

	/*
	 * Скидка на все товары - выбор
	 */
	private DialogInterface.OnClickListener aDialListenerSaleAll = new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, final int which) {
			ContentValues ZSale = new ContentValues();
			// The item index is stored as the sale percentage, e.g. the fourth item (index 3) sets
			// sale to 3.
			ZSale.put("sale",which);
			boolean flagEventError = false;
			// For organisation id 1 a choice above ComMod.maxSaleProc is refused: with a limit of
			// 10, index 15 shows the toast and no row changes.
			if (comMod.getOrgID()== 1) {
				if (which > ComMod.maxSaleProc) {
					flagEventError = true;
				}
			}

			if (flagEventError) { 
				Toast.makeText(Zakaz2015.this, "Максимальный процент скидки - "+ComMod.maxSaleProc.toString() , Toast.LENGTH_LONG).show();
			} else {
				// Only rows with a quantity and the current price name are touched, the same set
				// getZakaz returns.
				String strShablonW = "(kol > 0)AND(pricename = ?)";
				String[] mWhereArgs =  {comMod.getPrcName(1,(selMode==1) ) };
				MyDB.update(selTab, ZSale, strShablonW, mWhereArgs);
				// информация о заказе
				getInfoZSum();
			}
		}
	};

	/*
	 * Наценка на все товары - выбор
	 */
	private DialogInterface.OnClickListener aDialListenerPlusAll = new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, final int which) {
			ContentValues ZSale = new ContentValues();
			// A markup is stored as a negative sale. Example: index 5 gives sale -5; a row with
			// kol 2 and cen 100 then adds 2*(100*-5/100) = -10 to the discount sum, so getInfoZSum
			// shows 210 with markup.
			ZSale.put("sale",-which);
			String strShablonW = "(kol > 0)AND(pricename = ?)";
			String[] mWhereArgs =  {comMod.getPrcName(1,(selMode==1) )};
			MyDB.update(selTab, ZSale, strShablonW, mWhereArgs);
			// информация о заказе
			getInfoZSum();
		}
	};

	/**
	 * One click handler for all buttons and the checkbox, dispatching on the view id.
	 */
	public void butOnClick(final View v) {
		switch (v.getId()) {
		case R.id.butDD:
			showDialog(DATE_DIALOG_ID);
			break;
		case R.id.butOrg:
			final Intent org = new Intent().setClass(this, Org.class);
			org.putExtra("mode", 1);
			startActivity(org);
			break;
		case R.id.butKl:
			final Intent klients = new Intent().setClass(this, Klients.class);
			klients.putExtra("mode", 1);
			startActivity(klients);
			break;
		case R.id.butMoneyType:
			final Intent mType = new Intent().setClass(this, MType.class);
			mType.putExtra("mode", 1);
			startActivity(mType);
			break;
		case R.id.butEventType:
			// Event choice opens only for organisation id 2 whose orglist row allows events; every
			// other case shows the same refusal toast.
			if (comMod.getOrgID() == 2) {
				if (testEvent()) {
					final Intent events = new Intent().setClass(this, Events.class);
					events.putExtra("mode", 1);
					startActivity(events);
				} else {
					Toast.makeText(Zakaz2015.this, "Выбор недоступен !" , Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(Zakaz2015.this, "Выбор недоступен !" , Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.butPrice:
			final Intent price = new Intent().setClass(this, Price.class);
			price.putExtra("mode", 1);
			// Price is told which mode this screen is in, so it works on the same table.
			price.putExtra("selMode", selMode );
			startActivity(price);
			break;
		case R.id.cBoxSV:
			saveFlagA();
			break;
		// Enabled only outside selMode 1, so here the price table is copied into zakaz as a draft,
		// then zeroed and price selection reopens.
		case R.id.butSaveArh:
			// закачали в архив и очистим и обновим текущий заказ
			saveToDraft();
			clearZ();
			// перечитаем и покажем что получилось
			getInfoZ();
			getInfoZSum();
			selectPrice();
			break;
		case R.id.butSave: {
			// если запрет отгрузки то и заказ нельзя сохранить
			if (comMod.isOrg2() && getLimitSum() == -1.0) {
				Toast.makeText(Zakaz2015.this, "Отгрузка этому клиенту запрещена !\n Сохранение заказа запрещено !", Toast.LENGTH_LONG).show();
			} else {
				// сохраним заказ в файл для подмены
				// если информация по заказу отсуствует, сообщение на этот счет .
				final Cursor cc = getZakaz();
				// Non-empty order: the save confirmation is shown, and for organisation id 1 the
				// date picker is opened after it.
				if ((cc != null) && (cc.getCount() > 0)) {
					showDialog(SAVE_DIALOG_ID);
					if (comMod.getOrgID() == 1) {
						showDialog(DATE_DIALOG_ID);
					}
				} else {
					// An empty order can be saved only for organisation id 2, through its own
					// confirmation.
					if (comMod.getOrgID() == 2) {
						showDialog(SAVE_NUL_DIALOG_ID);
					} else {
						Toast.makeText(Zakaz2015.this, "Не надо сохранять пустой заказ !", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
			break;
		}
		case R.id.butClear:
			// Просто очистим и обновим заказ, чтобы получить пустой.
			// перепрочитаем информация о заказе и установим дату доставки
			final Cursor cc = getZakaz();
			if ((cc != null) && (cc.getCount() > 0)) {
				showDialog(CLEAR_DIALOG_ID);
			} else {
				clearZ();
				getInfoZ();
				getInfoZSum();
				selectPrice();
			}
			break;
		}
	}
	/**
	 *  Получить ограничения отгрузки по сумме для клиента (ограничения только при оптовой торговле)
	 *  return maxsum
	 *  если maxsum=-1 то отгрузка запрещена
	 */
	public Double getLimitSum() {
		// Returns 0.0 when the database is closed or the customer code matches no klient row; with
		// several rows, the first one's maxsum is used.
		Double xsum=0.0;
		String[] mFrom = {"_id", "maxsum"};
		String mWhere = "(code = ?)";
		String[] mWhereArgs = {comMod.getKlCode()};
		if (MyDB.isOpen()) {
			// получить 
			Cursor cc = MyDB.query("klient", mFrom, mWhere, mWhereArgs, null, null, null);
			if ((cc != null)&&(cc.getCount() > 0)) {
				cc.moveToPosition(0);
				xsum = cc.getDouble(cc.getColumnIndexOrThrow("maxsum"));
				cc.close();
			}
		}
		return xsum;
	}
	/**
	 * проверяем событие по данной организации
	 * true -  возможность выбора акции со скидкой 
	 * false -  нет выбора акции со скидкой
	 */
	private Boolean testEvent() {
		// True only when the first orglist row for the organisation code has event "1", compared
		// ignoring case; false when no row is found or the database is closed.
		boolean rValue = false;
		if (MyDB.isOpen()) {
			String event = "";
			// получить код акции по коду организации
			String mWhere = "( codeorg = ? )";
			String[] mWhereArgs = { comMod.getOrgCode() };
			// получить запись из таблицы
			Cursor cTemp = MyDB.query("orglist", null, mWhere, mWhereArgs, null, null, null);
			if ((cTemp != null)&&(cTemp.getCount() > 0)) {
				cTemp.moveToPosition(0);
				event = cTemp.getString(cTemp.getColumnIndexOrThrow("event"));
				rValue = event.equalsIgnoreCase("1");
				cTemp.close();
			}
		}
		return rValue;
	}

	private void saveFlagA(){
		// Both flags are committed together; flaga is written from comMod unchanged and only
		// flagsv takes the checkbox state.
		comMod.setFlagSV(flagSV.isChecked());
		ComMod.setZakazEditor.putBoolean("flaga", comMod.getFlagA());
		ComMod.setZakazEditor.putBoolean("flagsv", comMod.getFlagSV());
		ComMod.setZakazEditor.commit();
	}
	/**
	 * Отыобразить данные о доставке.
	 */
	private void displayDD() {
		// Day 5 with month index 0 prints as 05.01. followed by the year; %02d leaves a four-digit
		// year as it is.
		butDD.setText("Дата доставки " + new StringBuilder()
				.append(String.format("%02d", mDay)).append(".")
				.append(String.format("%02d", (mMonth + 1))).append(".")
				.append(String.format("%02d", mYear)));
		// Besides the label, the date goes into comMod and preferences, so every date change is
		// persisted here.
		comMod.setDayDD(mDay);
		comMod.setMonthDD(mMonth);
		comMod.setYearDD(mYear);
		ComMod.setZakazEditor.putInt("daydd", comMod.getDayDD());
		ComMod.setZakazEditor.putInt("monthdd", comMod.getMonthDD());
		ComMod.setZakazEditor.putInt("yeardd", comMod.getYearDD());
		ComMod.setZakazEditor.commit();
	}

	/******************** 
	 * ВЫБОР ВРИДА ПЕЧАТНОГО ДОКУМЕНТА ПРИ ЗАКАЗЕ
	 ******************/
	/*
	 * Выбор вида печатных документов с возвратом
	 */
	private DialogInterface.OnClickListener aDialListenerDocType = new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, final int which) {
			// Index 1 of ComMod.mDocType marks a return; any other index marks a sale. The redraw
			// updates the summary heading, which depends on this flag.
			if (which==1) {
				// возврат  - перезапишем в память
				comMod.setFlagReturn(true);
				ComMod.setZakazEditor.putBoolean("flagreturn", comMod.getFlagReturn());
				ComMod.setZakazEditor.commit();
				// инфу нейдо обновить
				getInfoZ();
				getInfoZSum();

			} else {
				// продажа - перезапишем в память
				comMod.setFlagReturn(false);
				ComMod.setZakazEditor.putBoolean("flagreturn", comMod.getFlagReturn());
				ComMod.setZakazEditor.commit();
				// инфу нейдо обновить
				getInfoZ();
				getInfoZSum();
			}
		}
	};

	/**
	 * Выбор типа печатного документа
	 */
	private void selectDocType() {
		// Only for isOrg2; the list cannot be cancelled, so the user has to pick a type.
		if (comMod.isOrg2()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle("Выбор типа документа");
			builder.setItems(ComMod.mDocType, aDialListenerDocType);
			builder.show();
		}
	}


	/******************** 
	 * СОХРАНЕНИЕ ЗАКАЗА И ОЧИСТКА
	 ******************/

	private void saveAndClearZ() {
		// async
		new SaveAndClearTask().execute();
	}

	/**
	 * Обнуление данных заказа.
	 */
	private void clearZ() {
		// Rewrites only the database and comMod state, not the views, so callers follow it with
		// getInfoZ and getInfoZSum; it also runs on the background thread of SaveAndClearTask.
		String strShablonUp = "";

		// In send mode the rows of the current price name are deleted from zakaz; in price-list
		// mode the rows stay and only sale, kol and newcen are reset to 0.
		if (selMode == 1) {
			// отчистка заказа - удаление строк по типу цен в заказе
			strShablonUp = "(pricename = ?)";
			String[] mUpdArgs2 = { comMod.getPrcName(1,(selMode==1)) };
			MyDB.delete("zakaz", strShablonUp, mUpdArgs2);
		} else {
			// Таблица остатков.
			ContentValues Cv = new ContentValues();
			Cv.put("sale",0);
			Cv.put("kol",0);
			Cv.put("newcen", 0);
			strShablonUp = "(pricename = ?)";
			String[] mUpdArgs = { comMod.getPrcName(1, (selMode==1)) };
			MyDB.update("price", Cv, strShablonUp, mUpdArgs);
		}
		// наведем порядок в памяти
		comMod.setPrim1("");
		comMod.setPrim2("");
		comMod.setFlagA(false);
		comMod.setFlagSV(false);

		// дата доставки
		Calendar c1 = Calendar.getInstance();
		// The new delivery date is the next day, or three days later when today is Friday, which
		// lands on Monday.
		if (c1.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
			c1.add(Calendar.DAY_OF_MONTH, 3);
		} else {
			c1.add(Calendar.DAY_OF_MONTH, 1);
		}
		 mYear = c1.get(Calendar.YEAR);
		 mMonth = c1.get(Calendar.MONTH);
		 mDay = c1.get(Calendar.DAY_OF_MONTH);
		 comMod.setDayDD(mDay);
		 comMod.setMonthDD(mMonth);
		 comMod.setYearDD(mYear);
		
		// Сохраним требования в настройках.
		
		ComMod.setZakazEditor.putString("prim1", comMod.getPrim1());
		ComMod.setZakazEditor.putString("prim2", comMod.getPrim2());
		ComMod.setZakazEditor.putBoolean("flaga", comMod.getFlagA());
		ComMod.setZakazEditor.putBoolean("flagsv", comMod.getFlagSV());
		ComMod.setZakazEditor.putInt("daydd", comMod.getDayDD());
		ComMod.setZakazEditor.putInt("monthdd", comMod.getMonthDD());
		ComMod.setZakazEditor.putInt("yeardd", comMod.getYearDD());
		ComMod.setZakazEditor.commit();
	}

	/******************** 
	 * ДРУГИЕ МЕТОДЫ
	 ******************/

	/**
	 * Выбор прайс-листа и генерация заказа. 
	 */
	private void selectPrice() {
		// For isOrg2 the current price code is first stored as the old one in comMod and
		// preferences, then ListPrcA opens; otherwise ListPrc opens.
		if (comMod.isOrg2()) {
			comMod.setOldPrcCode(comMod.getPrcCode());
			ComMod.setZakazEditor.putString("oldprccode", comMod.getOldPrcCode());
			ComMod.setZakazEditor.commit();
			// соберем прайс-лист
			final Intent prc = new Intent().setClass(this, ListPrcA.class);
			startActivity(prc);
		} else {
			// вызываем активити.
			final Intent prc = new Intent().setClass(this, ListPrc.class);
			startActivity(prc);
		}
	}

	/** 
	 * Вывести заказ в XML-файл.
	 * Формат имени такой - ЧЧ_ММ_UID.zz
	 */
	private Boolean saveToFile() {
		// UID сохраненния
		SimpleDateFormat sdf_uid = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		Calendar filedate = Calendar.getInstance();
		// Set before writeXml, which embeds it in DopInfo08, and before writeArhiv, which stores
		// it in each archive row and the status row.
		docUID = sdf_uid.format(filedate.getTime());

		String xml = writeXml();
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("HH_mm",Locale.getDefault());
		// время записи
		sdf.format(c.getTime());
		// At 14:05 the name is 14_05_ followed by docUID and ".zz", inside ComMod.getDirOut().
		String fileName = sdf.format(c.getTime())+"_"+docUID+ ".zz";
		try (FileWriter writer = new FileWriter(ComMod.getDirOut()+"/"+ fileName)) {
			if (xml != null) {
				writer.write(xml);
			}
			writer.flush();

		} catch (IOException e) {
			// A failed write leaves no file, no archive and no status rows, and the order stays.
			e.printStackTrace();
			new File(ComMod.getDirOut()+"/"+ fileName).delete();
			docUID = "";
			return false;
		}
		// архив
		writeArhiv();
		docUID = "";
		return true;
	}

	/** Метод рисования информации на кнопках и лейбле. 
	 */
	private void getInfoZ() {
		// установим клиента
		if (!comMod.getKlName().equalsIgnoreCase("") ) {
			butKl.setText("Пок.: "+comMod.getKlName());
		} else {
			// клиент не загружен.
			butKl.setText("Покупатель...");
		}
		// установим дату доставки
		 mYear = comMod.getYearDD();
		 mMonth = comMod.getMonthDD();
		 mDay = comMod.getDayDD();
		 // Year 0 means no date was saved; the default is the next day, without the Friday rule
		 // used in clearZ.
		 if (mYear == 0) {
			 Calendar c1 = Calendar.getInstance();
			 c1.add(Calendar.DAY_OF_MONTH, 1);
			 mYear = c1.get(Calendar.YEAR);
			 mMonth = c1.get(Calendar.MONTH);
			 mDay = c1.get(Calendar.DAY_OF_MONTH);
		 }
		// displayDD also commits the date, so a defaulted date is persisted here.
		displayDD();
		primZ1.setText(comMod.getPrim1());
		primZ2.setText(comMod.getPrim2());
		flagSV.setChecked(comMod.getFlagSV());

		if (!comMod.getOrgName().equalsIgnoreCase("") ) {
			butOrg.setText("Орг.: "+comMod.getOrgName());
		} else {
			butOrg.setText("Организация...");
		}

		// спспособ оплаты
		if (!comMod.getMTName().equalsIgnoreCase("") ) {
			butMT.setText("Сп.опл.: "+comMod.getMTName());
		} else {
			butMT.setText("Способ оплаты...");
		}

		// акция
		if (!comMod.getEventName().equalsIgnoreCase("") ) {
			butEvent.setText(comMod.getEventName());
		} else {
			butEvent.setText("Акция...");
		}

		// информация о пакете.
		textPaketInfo.setText(comMod.getPaketInfo());
	}

	/** Метод рисования информации на лейбле информации о заказе. 
	 * 1 запрос в БД. 
	 **/
	private void getInfoZSum(){
		// Totals come from one getZakaz query: xVA sums kol*cen and xs sums kol*cen*sale/100.
		// Example: rows (2, 100, 10) and (1, 50, 0) give xVA 250 and xs 20, shown as 250, 230 with
		// discount, discount 20 (8%).
		String rs = "";
		double xs = 0;
		double xVA = 0;
		// получение курсора
		final Cursor cc = getZakaz();
		// A null cursor (database closed) leaves the label unchanged.
		if (cc != null) {
			for (int i = 0; i < cc.getCount(); i++) {
				cc.moveToPosition(i);
				// Расчет суммы и скидки
				double xk = cc.getDouble(cc.getColumnIndexOrThrow("kol"));
				double prce = cc.getDouble(cc.getColumnIndexOrThrow("cen"));
				double pres = cc.getDouble(cc.getColumnIndexOrThrow("sale"));
				xVA = xVA + xk * prce;
				xs = xs + xk * (prce * pres / 100);
			}
			if (comMod.getFlagReturn()) {
				rs = "Информация о возврате\n";
			} else {
				rs = "Информация о заказе\n";
			}
			// With a zero total there is no percentage line, which also keeps xs*100/xVA from
			// dividing by zero.
			if (xVA != 0) {
				// A negative xs means markups outweigh discounts; that branch shows the
				// sign-flipped amount and percentage as markup.
				if (xs >= 0) {
					rs = rs + "Кол-во позиций - " 	+ cc.getCount() + "\n" 
							+ "Сумма - " + ComMod.fSum.format(xVA)
							+ "  с уч.ск. "
							+ ComMod.fSum.format(xVA - xs) + "\n" 
							+ "Скидка - " + ComMod.fSum.format(xs)
							+ " ("
							+ ComMod.fSum.format(xs * 100 / xVA) + "%)\n"
							+ "Прайс-лист - " + comMod.getPrcInfoName((selMode==1))
							;
				} else {
					rs = rs + "Кол-во позиций - " + cc.getCount() + "\n"
							+ "Сумма - " + ComMod.fSum.format(xVA)
							+ "  с уч.нац. "
							+ ComMod.fSum.format(xVA - xs) + "\n" 
							+ "Наценка - " + ComMod.fSum.format(-xs)
							+ " ("
							+ ComMod.fSum.format(xs * -100 / xVA) + "%)\n"
							+ "Прайс-лист - " + comMod.getPrcInfoName((selMode==1));
				}
			} else {
					rs = rs + "Кол-во позиций - " 	+ cc.getCount() + "\n" 
							+ "Сумма - " + ComMod.fSum.format(xVA)
							+ "\nПрайс-лист - " + comMod.getPrcInfoName((selMode==1))
							;
			}
			infoZ.setText(rs);
			cc.close();
		}
	}

	/**
	 * Возвращает курсор на заказ определенного типа цен. 
	 */
	private Cursor getZakaz() {
		// Callers own the returned cursor; null means the database is closed.
		String mOrderBy = "name COLLATE LOCALIZED ASC";

		String[] mFrom = null;
		// The price name and the quantity are bound; rows with no quantity are left out of totals,
		// XML and archive.
		String mWhere = "(pricename = ?)AND(kol > ?)";
		String[] mWhereArgs =  {comMod.getPrcName(1, (selMode==1)), "0"};
		if (MyDB.isOpen()) {
			return MyDB.query(selTab, mFrom, mWhere, mWhereArgs, null, null, mOrderBy);
		} 
		return null;
	}

	/**
	 * Формирование XML для заказа
	 * 
	 * @return строка, содержащая описание ordera.
	 */
	private String writeXml() {
		// получение заказа
		final Cursor cc = getZakaz();
		if (cc != null) {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.text("\r\n");
				serializer.startTag("", "NewDataSet");
				serializer.text("\r\n");
				for (int i = 0; i < cc.getCount(); i++) {
					cc.moveToPosition(i);
					serializer.startTag("", "Baza");
					serializer.text("\r\n\t");

					serializer.startTag("", "Name");
					serializer.text(cc.getString(cc.getColumnIndexOrThrow("name")));
					serializer.endTag("", "Name");
					serializer.text("\r\n\t");

					serializer.startTag("", "OstKol");
					serializer.text(cc.getString(cc.getColumnIndexOrThrow("ostkol")));
					serializer.endTag("", "OstKol");
					serializer.text("\r\n\t");

					serializer.startTag("", "Cen");
					serializer.text(cc.getString(cc.getColumnIndexOrThrow("cen")));
					serializer.endTag("", "Cen");
					serializer.text("\r\n\t");

					serializer.startTag("", "Kol");
					serializer.text(cc.getString(cc.getColumnIndexOrThrow("kol")));
					serializer.endTag("", "Kol");
					serializer.text("\r\n\t");

					serializer.startTag("", "Code");
					serializer.text(cc.getString(cc.getColumnIndexOrThrow("code")));
					serializer.endTag("", "Code");
					serializer.text("\r\n\t");

					serializer.startTag("", "Sale");
					serializer.text(cc.getString(cc.getColumnIndexOrThrow("sale")));
					serializer.endTag("", "Sale");
					serializer.text("\r\n\t");

					serializer.startTag("", "Mip");
					serializer.text(cc.getString(cc.getColumnIndexOrThrow("mip")));
					serializer.endTag("", "Mip");
					serializer.text("\r\n\t");

					serializer.startTag("", "OnSet");
					serializer.text(cc.getString(cc.getColumnIndexOrThrow("onset")));
					serializer.endTag("", "OnSet");
					serializer.text("\r\n\t");

					serializer.startTag("", "Grup");
					serializer.text(cc.getString(cc.getColumnIndexOrThrow("grup")));
					serializer.endTag("", "Grup");
					serializer.text("\r\n\t");

					serializer.startTag("", "LongName");
					serializer.text(cc.getString(cc.getColumnIndexOrThrow("longname")));
					serializer.endTag("", "LongName");
					serializer.text("\r\n\t");

					serializer.startTag("", "OnSetCount");
					serializer.text(cc.getString(cc.getColumnIndexOrThrow("onsetcount")));
					serializer.endTag("", "OnSetCount");
					serializer.text("\r\n\t");

					serializer.startTag("", "ProcNDS");
					serializer.text(cc.getString(cc.getColumnIndexOrThrow("procnds")));
					serializer.endTag("", "ProcNDS");
					serializer.text("\r\n\t");

					serializer.startTag("", "LastKol");
					serializer.text(cc.getString(cc.getColumnIndexOrThrow("lastkol")));
					serializer.endTag("", "LastKol");
					serializer.text("\r\n\t");

					serializer.startTag("", "Factory");
					serializer.text(cc.getString(cc.getColumnIndexOrThrow("factory")));
					serializer.endTag("", "Factory");
					serializer.text("\r\n\t");

					serializer.startTag("", "Country");
					serializer.text(cc.getString(cc.getColumnIndexOrThrow("country")));
					serializer.endTag("", "Country");
					serializer.text("\r\n\t");

					serializer.startTag("", "Decl");
					serializer.text(cc.getString(cc.getColumnIndexOrThrow("decl")));
					serializer.endTag("", "Decl");
					serializer.text("\r\n\t");

					serializer.startTag("", "SProc");
					serializer.text(cc.getString(cc.getColumnIndexOrThrow("sproc")));
					serializer.endTag("", "SProc");
					serializer.text("\r\n");

					serializer.endTag("", "Baza");
					serializer.text("\r\n");
				}

				/*
				 * Информация о заказе.
				 */
				serializer.startTag("", "Info");
				serializer.text("\r\n\t");
				serializer.startTag("", "DateD");
				// Same dd.MM.year layout as the delivery date button, with the month shifted from
				// zero-based.
				serializer.text(String.format("%02d", comMod.getDayDD()) + "."
						+ String.format("%02d", (comMod.getMonthDD() + 1)) + "."
						+ String.format("%02d", comMod.getYearDD()));
				serializer.endTag("", "DateD");
				serializer.text("\r\n\t");
				serializer.startTag("", "Prim");
				// примечание с префиксом _
				serializer.text("_" + comMod.getPrim1());
				serializer.endTag("", "Prim");
				serializer.text("\r\n\t");
				serializer.startTag("", "DopInfo01"); // Еще дополнительная
														// инфа. (срочность)
				if (comMod.getFlagSV()) {
					serializer.text("8");
				} else {
					serializer.text("0");
				}
				serializer.endTag("", "DopInfo01");
				serializer.text("\r\n\t");
				serializer.startTag("", "DopInfo02");
				// добавим код клиента
				serializer.text(comMod.getKlCode());
				serializer.endTag("", "DopInfo02");
				serializer.text("\r\n\t");
				serializer.startTag("", "DopInfo03");
				SimpleDateFormat sdf_id = new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.getDefault());
				Calendar c = Calendar.getInstance();
				serializer.text(sdf_id.format(c.getTime()));
				serializer.endTag("", "DopInfo03");
				serializer.text("\r\n\t");
				serializer.startTag("", "DopInfo04");
				// код организации
				serializer.text(comMod.getOrgCode());
				serializer.endTag("", "DopInfo04");
				serializer.text("\r\n\t");
				serializer.startTag("", "DopInfo05");
				if (comMod.getFlagReturn()) {
					serializer.text("5");
				} else {
					serializer.text("0");
				}
				serializer.endTag("", "DopInfo05");
				serializer.text("\r\n\t");
				serializer.startTag("", "DopInfo06");
				// тип денег
				serializer.text(comMod.getMTCode());
				serializer.endTag("", "DopInfo06");
				serializer.text("\r\n\t");
				serializer.startTag("", "DopInfo07");
				// имя файла Прайс-листа в несколько экземпляров
				String prcName = comMod.getPrcName(1, (selMode==1));
				// With a name such as "a;b;c" the third part "c" is written; a name with fewer
				// than three parts is written whole.
				String prc[] = prcName.split(";");
				if (prc.length>=3) {
					serializer.text(prc[2]);
				} else {
					serializer.text(prcName);
				}
				serializer.endTag("", "DopInfo07");
				serializer.text("\r\n\t");
				serializer.startTag("", "DopInfo08");
				// Must run inside saveToFile, after docUID was set and before it is reset.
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
				// Номер заказа.
				serializer.text("0");
				serializer.endTag("", "ZNom");
				serializer.text("\r\n\t");
				serializer.startTag("", "InSum");
				// примечание 2
				serializer.text(comMod.getPrim2());
				serializer.endTag("", "InSum");
				serializer.text("\r\n\t");
				serializer.startTag("", "StartTime");
				serializer.text("");
				serializer.endTag("", "StartTime");
				serializer.text("\r\n\t");
				serializer.startTag("", "GPSInfo");
				serializer.text("");
				serializer.endTag("", "GPSInfo");
				serializer.text("\r\n\t");
				serializer.startTag("", "EventCode");
				serializer.text(comMod.getEventCode());
				serializer.endTag("", "EventCode");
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
	 * Запись заказа в архив. 
	 */
	private void writeArhiv() {
		// получение курсора
		final Cursor cc = getZakaz();
		SimpleDateFormat sdf_id = new SimpleDateFormat("yyyyMMdd",Locale.getDefault());

		Calendar cID = Calendar.getInstance();
		// yyyyMMdd date for the archive rows; the status row gets the dd.MM.yy form built next.
		String idTag = sdf_id.format(cID.getTime());

		sdf_id = new SimpleDateFormat("dd.MM.yy",Locale.getDefault());
		// время записи
		cID = Calendar.getInstance();
		String dateTag = sdf_id.format(cID.getTime());

		String xDatD = String.format("%02d", comMod.getDayDD()) + "."
		+ String.format("%02d", (comMod.getMonthDD() + 1)) + "."
		+ String.format("%02d", comMod.getYearDD());
		
		sdf_id = new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.getDefault());
		Calendar cdi03 = Calendar.getInstance();
		
		if (cc != null) {
			// спуск в таблицу статусов заказал и отправлен
			double xs = 0;
			double xVA = 0;
			double xk;
			double prce;
			double pres;
			
			ContentValues cvx = new ContentValues();
			
			try {
				for (int i = 0; i < cc.getCount(); i++) {
					cc.moveToPosition(i);
					cvx.clear();
					// cvx is reused: cleared for each row, so no value from the previous row
					// carries over.
					cvx.put("id", 1);
					cvx.put("pricename", comMod.getPrcName(1, (selMode==1)) );

					// поля заказа базы и еще инфы.
					cvx.put("docdate",idTag);
					cvx.put("datd",xDatD);
					cvx.put("prim",comMod.getPrim1());
					
					// дополнительно - см. написание XML
					if (comMod.getFlagSV()) {
						cvx.put("di01","8");
					} else {
						cvx.put("di01","0");
					}
					cvx.put("di02",comMod.getKlCode());
					cvx.put("di03", sdf_id.format(cdi03.getTime()));
					cvx.put("di04",comMod.getOrgCode());
					if (comMod.getFlagReturn()) {
						cvx.put("di05","5");
					} else {
						cvx.put("di05","0");
					}
					cvx.put("di06",comMod.getMTCode());
					cvx.put("di07", comMod.getPrcName(1, (selMode==1)) );
					cvx.put("di08",docUID);
					cvx.put("di09","0");
					cvx.put("di10",comMod.getDefSh());
					cvx.put("znom",0);
					cvx.put("insum", comMod.getPrim2());
					cvx.put("starttime", "");
					cvx.put("gpsinfo", "");

					cvx.put("name",cc.getString(cc.getColumnIndexOrThrow("name")));
					cvx.put("longname",cc.getString(cc.getColumnIndexOrThrow("longname")));
					cvx.put("ostkol",cc.getString(cc.getColumnIndexOrThrow("ostkol")));
					cvx.put("cen",cc.getString(cc.getColumnIndexOrThrow("cen")));
					cvx.put("kol",cc.getString(cc.getColumnIndexOrThrow("kol")));
					cvx.put("code",cc.getString(cc.getColumnIndexOrThrow("code")));
					cvx.put("sale",cc.getString(cc.getColumnIndexOrThrow("sale")));
					cvx.put("mip",cc.getString(cc.getColumnIndexOrThrow("mip")));
					cvx.put("grup",cc.getString(cc.getColumnIndexOrThrow("grup")));
					cvx.put("procnds",cc.getString(cc.getColumnIndexOrThrow("procnds")));
					cvx.put("lastkol",cc.getString(cc.getColumnIndexOrThrow("lastkol")));
					cvx.put("factory",cc.getString(cc.getColumnIndexOrThrow("factory")));
					cvx.put("country",cc.getString(cc.getColumnIndexOrThrow("country")));
					cvx.put("decl",cc.getString(cc.getColumnIndexOrThrow("decl")));
					cvx.put("sproc",cc.getString(cc.getColumnIndexOrThrow("sproc")));
					cvx.put("onset",cc.getString(cc.getColumnIndexOrThrow("onset")));
					cvx.put("onsetcount",cc.getString(cc.getColumnIndexOrThrow("onsetcount")));
					cvx.put("box",cc.getString(cc.getColumnIndexOrThrow("box")));
					cvx.put("gravity",cc.getString(cc.getColumnIndexOrThrow("gravity")));

					MyDB.insert("arhiv", null, cvx);
					
					// Same sum formula as getInfoZSum, so the status sum matches the total with
					// discount shown on screen.
					xk = cc.getDouble(cc.getColumnIndexOrThrow("kol"));
					prce = cc.getDouble(cc.getColumnIndexOrThrow("cen"));
					pres = cc.getDouble(cc.getColumnIndexOrThrow("sale"));
					xs = xs + (xk * (prce * pres / 100));
					xVA = xVA + (xk * prce);
				}
				// теперь добработаем статусы
				cvx.clear();
				cvx.put("id", 1);
				cvx.put("uid", docUID);
				cvx.put("docdate", dateTag);
				cvx.put("codekl", comMod.getKlCode());
				cvx.put("namekl", comMod.getKlName());
				if (comMod.getFlagReturn()) {
					// The status code and name depend only on the return flag.
					cvx.put("codest", "501");
					cvx.put("namest", "СозданВозврат");
				} else {
					cvx.put("codest", "101");
					cvx.put("namest", "СозданЗаказ");
				}
				cvx.put("prim", "");
				// Net amount, e.g. xVA 250 and xs 20 store 230; a markup makes xs negative and the
				// sum larger.
				cvx.put("sum", xVA-xs);

				MyDB.insert("status", null, cvx);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Получить плоги пользователя
	 */
	private void loadFlags() {
		// ComMod.flagCountControl becomes true only when the FUseCountControl option has pval
		// "TRUE" in any case; with no such row the flag keeps its current value.
		if (MyDB.isOpen()) {
			String mWhere = "(pname = ?)";
			String[] mWhereArgs = {"FUseCountControl"};
			Cursor cc = MyDB.query("options", null, mWhere, mWhereArgs, null, null, null);
			if (cc != null) {
				if (cc.getCount() > 0) {
					cc.moveToPosition(0);
					String pval = cc.getString(cc.getColumnIndexOrThrow("pval"));
					ComMod.flagCountControl = pval.equalsIgnoreCase("TRUE");
				}
				cc.close();
			}
		}
	}

	/**
	 * Получить максимальный процент скидки
	 */
	private void loadMaxSale() {
		// Reads the MaxSaleProc option; a pval getInt cannot read sets the limit to 100, and a
		// missing row leaves the previous limit.
		if (MyDB.isOpen()) {
			String mWhere = "(pname = ?)";
			String[] mWhereArgs = {"MaxSaleProc"};
			Cursor cc = MyDB.query("options", null, mWhere, mWhereArgs, null, null, null);
			if (cc != null) {
				if (cc.getCount() > 0) {
					cc.moveToPosition(0);
					try {
						ComMod.maxSaleProc = cc.getInt(cc.getColumnIndexOrThrow("pval"));
					} catch (Exception e) {
						ComMod.maxSaleProc = 100;
					}
				}
				cc.close();
			}
		}
	}

	/**
	 * Закачиваем заказ в черновики.
	 */
	private void saveToDraft() {
		String[] mFromA = null;
		// MAX(id) over zakaz gives the starting point, so the copied rows get ids after every
		// existing one.
		String[] mFrom = {"id", "MAX(id) AS MAX_ID" };
		Long mID = 0L;
		Cursor cc =  MyDB.query("zakaz", mFrom, null, null, null, null, null);
		if ((cc != null)&&(cc.getCount() > 0)) {
			cc.moveToPosition(0);
			mID = cc.getLong(cc.getColumnIndexOrThrow("MAX_ID"));
			cc.close();
		}

		String mWhere = "(pricename = ?)";
		// Always the price-list name (false), since the draft is built from the price table.
		String[] mWhereArgs = { comMod.getPrcName(1,false) };
		if (MyDB.isOpen()) {
			cc = MyDB.query("price", mFromA, mWhere, mWhereArgs, null, null, null);
			if (cc != null) {
				// ЗАкачка данных в таблицу ЗАКАЗА
				MyDB.beginTransaction();
				try {
					for (int i = 0; i < cc.getCount(); i++) {
						cc.moveToPosition(i);
						ContentValues Cv = new ContentValues();
						// Ids continue from the maximum: with a maximum of 40 and three rows the
						// new ids are 41, 42 and 43.
						mID ++;
						Cv.put("id", mID);
						// The draft rows are keyed by the customer code in the pricename column.
						Cv.put("pricename", comMod.getKlCode());
						// поля заказа базы
						Cv.put("znom", cc.getString(cc.getColumnIndexOrThrow("znom")));
						Cv.put("name",cc.getString(cc.getColumnIndexOrThrow("name")));
						Cv.put("longname",cc.getString(cc.getColumnIndexOrThrow("longname")));
						Cv.put("ostkol",cc.getString(cc.getColumnIndexOrThrow("ostkol")));
						Cv.put("cen",cc.getString(cc.getColumnIndexOrThrow("cen")));
						Cv.put("kol",cc.getString(cc.getColumnIndexOrThrow("kol")));
						Cv.put("code",cc.getString(cc.getColumnIndexOrThrow("code")));
						Cv.put("sale",cc.getString(cc.getColumnIndexOrThrow("sale")));
						Cv.put("mip",cc.getString(cc.getColumnIndexOrThrow("mip")));
						Cv.put("grup",cc.getString(cc.getColumnIndexOrThrow("grup")));
						Cv.put("procnds",cc.getString(cc.getColumnIndexOrThrow("procnds")));
						Cv.put("lastkol",cc.getString(cc.getColumnIndexOrThrow("lastkol")));
						Cv.put("factory",cc.getString(cc.getColumnIndexOrThrow("factory")));
						Cv.put("country",cc.getString(cc.getColumnIndexOrThrow("country")));
						Cv.put("decl",cc.getString(cc.getColumnIndexOrThrow("decl")));
						Cv.put("sproc",cc.getString(cc.getColumnIndexOrThrow("sproc")));
						Cv.put("onset",cc.getString(cc.getColumnIndexOrThrow("onset")));
						Cv.put("onsetcount",cc.getString(cc.getColumnIndexOrThrow("onsetcount")));
						Cv.put("box",cc.getString(cc.getColumnIndexOrThrow("box")));
						Cv.put("gravity",cc.getString(cc.getColumnIndexOrThrow("gravity")));
						Cv.put("boxcontrol",cc.getString(cc.getColumnIndexOrThrow("boxcontrol")));
						MyDB.insert("zakaz", null, Cv);
					}
					MyDB.setTransactionSuccessful();
				} finally {
					MyDB.endTransaction();
				}
				cc.close();
			}
		}
	}
	/**
	 *  Загрузка цен по клиенту из ЦС
	 */
	private class LoadCenTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			loadCen();
			return null;
		}
		/**
		 * Загрузка цен, согласно иерархии
		 */
		private void loadCen() {
			// For every price row, priceset is searched for ucod "<price code>:<item code>" and
			// "-1:<item code>"; a match sets the row's cen. Example: price code P2 and item A7
			// search for "P2:A7" and "-1:A7".
			if (MyDB.isOpen()) {
				String prcWhere = "(pricename = ?)";
				String[] prcWhereArgs = { comMod.getPrcName(1,(selMode==1) ) };
				Cursor cp = MyDB.query("price", null, prcWhere, prcWhereArgs, null, null, null);
				String psWhere = "(ucod = ?)OR(ucod = ?)";
				String[] psWhereArgs = {"-1:","-1:"};
				String code="";
				String xprcCode=comMod.getPrcCode();
				Integer k=0;
				Integer d=0;
				Double xCen;
				if (cp != null) {
					for (int i=0; i<cp.getCount();i++) {
						cp.moveToPosition(i);
						code = cp.getString(cp.getColumnIndexOrThrow("code"));
						psWhereArgs[0] = xprcCode + ":" + code;
						psWhereArgs[1] = "-1:" + code; 
						Cursor cx = MyDB.query("priceset", null, psWhere, psWhereArgs, null, null, null);
						k++;
						if ((cx != null)&&(cx.getCount() > 0)) {
							// не будем запариваться сразу придет 
							if (cx.getCount() == 1) {
								cx.moveToPosition(0);
								xCen = cx.getDouble(cx.getColumnIndexOrThrow("cen"));
							} else {
								cx.moveToPosition(0);
								xCen = cx.getDouble(cx.getColumnIndexOrThrow("cen"));
								for (int j=0; j<cx.getCount();j++) {
									cx.moveToPosition(j);
									String ucod=cx.getString(cx.getColumnIndexOrThrow("ucod"));
									// With several matches the first row's price is the fallback
									// and the row with the price-code key overrides it.
									if (ucod.equalsIgnoreCase(psWhereArgs[0])) {
										xCen = cx.getDouble(cx.getColumnIndexOrThrow("cen"));
									}
								}
							}
							ContentValues cv = new ContentValues();
							cv.put("cen", xCen);
							String strShablonUp = "(code = ?)AND(pricename = ?)";
							String[] mUpdArgs = { code, comMod.getPrcName(1,(selMode==1) ) };
							// Only the row with this item code and the current price name gets the
							// new price; rows with no priceset match keep theirs.
							MyDB.update("price", cv, strShablonUp, mUpdArgs);
							d++;
							cx.close();
						} else if (cx != null) {
							cx.close();
						}
						// Reports rows done and total, shown by onProgressUpdate as "done /
						// total".
						publishProgress(i+1, cp.getCount());
					}
					cp.close();
				}
			}
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			// Runs on the UI thread, so the label can be set here.
			textPaketInfo.setText(values[0].toString()+" / "+values[1].toString());
		}

		@Override
		public void onPostExecute(Boolean result) {
			// After every row is processed, the current price code is stored as the old one in
			// comMod and preferences and the progress dialog is dropped.
			butPrice.setText("Выбор товаров");
			// Установим, что прайс-лист выбран.
			comMod.setOldPrcCode(comMod.getPrcCode());
			ComMod.setZakazEditor.putString("oldprccode", comMod.getOldPrcCode());
			ComMod.setZakazEditor.commit();
			removeDialog(PROGRESS_DIALOG_ID);
		}

		@Override
		public void onPreExecute() {
			// Runs on the UI thread before doInBackground starts.
			butPrice.setText("Идет загрузка прайс-листа");
			showDialog(PROGRESS_DIALOG_ID);
		}
	}
	/**
	 *  Сохранение заказа в файл и очистка в фоне
	 */
	private class SaveAndClearTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// The order is written to the file and the archive before clearZ empties it. Swapping
			// these two calls would save an empty order. If writeXml or writeArhiv throws its
			// RuntimeException, or the file cannot be written, clearZ does not run, so the order
			// stays in place.
			if (!saveToFile()) {
				return false;
			}
			clearZ();
			return true;
		}

		@Override
		public void onProgressUpdate(Integer... values) {
		}

		@Override
		public void onPreExecute() {
			showDialog(PROGRESS_DIALOG_ID);
		}

		@Override
		public void onPostExecute(Boolean result) {
			// Only an explicit false from a failed file write shows the error toast; the views are
			// redrawn in both cases so a cleared order shows empty.
			if (!result) {
				Toast.makeText(Zakaz2015.this, "Ошибка сохранения заказа.", Toast.LENGTH_LONG).show();
			}
			getInfoZ();
			getInfoZSum();
			removeDialog(PROGRESS_DIALOG_ID);
		}
	}
}
