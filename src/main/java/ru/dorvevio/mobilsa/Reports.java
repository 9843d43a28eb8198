/*
 * Lists documents from the vdocstat view under a summary line with the order count and net sum
 * from arhiv. The cBoxAllDoc checkbox switches both parts between today only and everything kept.
 * onResume and a checkbox click each run loadDayInfo and then loadStatus. loadStatus stores its
 * cursor in the shared ComMod.curStatus, and a long click records the row position in
 * ComMod.selPosStatus before opening RepItems, which reads that same cursor. Both loaders first
 * delete records older than 15 days: arhiv by docdate and status by uid.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class Reports extends Activity {
	// получение текущих данных
	private final ComMod comMod = new ComMod();
	//
	private ListView listStatus;
    private CheckBox cBoxAllDoc;
    private TextView dayInfo;
	// база данных	
	private SQLiteDatabase MyDB;
	private DBHelper MyDBHelper;
	
	//====================================================================
	// Загрузка
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// смена цветовой темы
		if (ComMod.flagBlack) {setTheme(android.R.style.Theme);}
		setContentView(R.layout.reports);
		// - - - - - - - - - - - - - - - - - - - - -
		dayInfo = findViewById(R.id.textDayInfo);
		cBoxAllDoc = findViewById(R.id.cBoxAllDoc);
		listStatus = findViewById(R.id.listStatus);
		listStatus.setLongClickable(true);
		// A long press, not a tap, opens the selected document's lines.
		listStatus.setOnItemLongClickListener(myItemLongClickListener);
		// - - - - - - - - - - - - - - - - - - - - -
		MyDBHelper = new DBHelper(this,comMod.getVerDB());
		MyDB = MyDBHelper.getReadableDatabase();
	}
	
	//====================================================================
	@Override
	protected void onResume() {
		super.onResume();
		loadDayInfo();
		// loadStatus runs after loadDayInfo, and its cursor replaces ComMod.curStatus, which
		// RepItems reads on its next resume.
		loadStatus();
	}
	
	//====================================================================
	// меню Старт
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.rep_menu, menu);
		return true;
	}
	//====================================================================
	// обработчик команд меню
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.itDayRep:
				startActivity(new Intent().setClass(this,DayReport.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}	
	//====================================================================
	// обработчики нажатий кнопок
	public void butOnClick(View v) {
	// Only the checkbox is handled here. Reloading both parts applies its new state to the summary
	// line and to the list.
	switch (v.getId()) {
		case (R.id.cBoxAllDoc): {
			loadDayInfo();
			loadStatus();
			break;
		}
	}
}
	//====================================================================
	// длинное нажатие
	private final AdapterView.OnItemLongClickListener myItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
			// получение и сохранение данных
			ComMod.selPosStatus = pos;
			ComMod.curStatus.moveToPosition(ComMod.selPosStatus);
			// вывод документа
			videoItems(ComMod.selPosStatus);
		// Returning false leaves the long click unconsumed after the screen has been started.
		return false;
		}
	};
	//====================================================================
	// вывод содержимого документа
	 private void videoItems(final int docPos) {
		// вывод содержимого документа
		comMod.setPosStatus(docPos);
		startActivity(new Intent().setClass(this,RepItems.class));
	}
	//====================================================================
	// получение сколько заказов
	public void loadDayInfo(){
		//
		Integer kolVo = 0;
		double sum = 0.0;
		double sumSale = 0.0;
		//Формат даты
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// Текущая дата
		final String day = sdf.format(Calendar.getInstance().getTime());
		// Текущая дата минус 15 дней
		final Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -15);
		final String day15 = sdf.format(calendar.getTime());
		if (MyDB.isOpen()) {
			// удаляем записи старее 15 дней
			final String sDelete = "("+"docdate"+" < "+day15+")";
			MyDB.delete("arhiv", sDelete, null);
			String[] colDocs;
			String sWhere = null;
			// данные берем из таблицы arhiv
			final String sCol = "di08";
			// Splitting the single name gives a one-column projection, and the distinct query then
			// counts each di08 only once.
			colDocs = sCol.split(",");
			// When the box is checked, sWhere stays null and both queries cover all of arhiv.
			if (!cBoxAllDoc.isChecked()) {
				sWhere = "("+"docdate"+" = "+day+")";
			}
			// The count is taken over distinct di08 (document uid) values of arhiv within the filter.
			Cursor cursor = MyDB.query(true,"arhiv",colDocs,sWhere,
					null, null, null, null, null);
			kolVo = cursor.getCount();
			cursor.close();
			//
			String[] cols = {"_id", "kol", "cen",
					"sale"};
			cursor = MyDB.query("arhiv", cols, sWhere,
					null, null, null, null);
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				final int kolInx = cursor.getColumnIndexOrThrow("kol");
				final int cenInx = cursor.getColumnIndexOrThrow("cen");
				final int saleInx = cursor.getColumnIndexOrThrow("sale");
				final double kol = cursor.getDouble(kolInx);
				final double cen = cursor.getDouble(cenInx);
				final double sale = cursor.getDouble(saleInx);
				// The discount is sale percent of the line total. For example, kol 2, cen 100 and
				// sale 5 give 200 gross, 10 discount and 190 after the subtraction below.
				sum += (kol*cen);
				// сумма скидки
				sumSale += (kol*(cen*sale/100));
			}
			sum = sum - sumSale;
			cursor.close();
		}
		// вывод информации
		if (cBoxAllDoc.isChecked()) {
			// If the database was closed, both figures are still shown, with a count of 0 and a
			// sum of 0.
			dayInfo.setText("Всего заказов "+kolVo+"\nна сумму "+ComMod.fSum.format(sum)+" руб.");
		} else {
			dayInfo.setText("Сегодня заказов "+kolVo+"\nна сумму "+ComMod.fSum.format(sum)+" руб.");
		}
		
	}
	//====================================================================
	// загрузка статуса документе
	private void loadStatus() {
		//получим курсор и сохраним его; курсор прежнего адаптера закрываем после смены адаптера
		final Cursor curOld = (listStatus.getAdapter() != null) ? ((SimpleCursorAdapter) listStatus.getAdapter()).getCursor() : null;
		// The previous cursor is captured before this assignment, because afterwards
		// ComMod.curStatus already points to the new one.
		ComMod.curStatus  = getStatus();
		// настраиваем список
        final String[] from = new String[] {"namekl", "docdate", "namest",
        		"sum", "docf1", "info"};
        final int[] to = new int[] {R.id.textStatusNameKl, R.id.textDatSt, R.id.textStatusSt,
        		R.id.textStatusSum, R.id.textInfoStat, R.id.textInfo};
        final SimpleCursorAdapter docsAdapter = new SimpleCursorAdapter(this, R.layout.status_row,
        		ComMod.curStatus, from, to);
        listStatus.setAdapter(docsAdapter);
        docsAdapter.setViewBinder(new InfoBinder());
		if (curOld != null) curOld.close();
	}
	//====================================================================
	// прорисовка списка документов, заблокированные документы выделяются красным
	private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
		/**
		 * textStatusSum is shown as a money value. textInfoStat is built from docf1 and
		 * docstatusd. Every other column keeps the adapter's default text binding.
		 */
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			if(view.getId() == R.id.textStatusSum) {
				((TextView) view).setText(ComMod.fSum.
						format(cursor.getDouble(columnIndex)));
				return true;
			}
			if(view.getId() == R.id.textInfoStat) {
				// a reused row gets back its own colour, kept in the tag, before a blocked one is made red
				if (view.getTag() == null) {view.setTag(((TextView) view).getTextColors());}
				((TextView) view).setTextColor((ColorStateList) view.getTag());
				// получение состояние документа
				final String docstatusd = cursor.getInt(cursor.
						getColumnIndexOrThrow("docstatusd")) + "";
				String docf1;
				String statDocInfo = "";
				if (cursor.isNull(cursor.
						getColumnIndexOrThrow("docf1"))) {
					docf1 = null;
				} else {
					docf1 = cursor.getInt(cursor.
							getColumnIndexOrThrow("docf1")) + "";
				}
				// If docf1 is null, no posting text is set. For example, with docstatusd 1 the
				// text becomes ", развоз завершен", starting with the separator.
				if (docf1 != null) {
					final int docF1 = cursor.getInt(cursor.
							getColumnIndexOrThrow("docf1"));
					if (docF1 == 1) {
						statDocInfo = "документ проведен";
					} else {
						((TextView) view).setTextColor(Color.RED);
						statDocInfo = "документ заблокирован";
					}
				}
				if (Integer.valueOf(docstatusd) == 1) {
					statDocInfo = statDocInfo+", развоз завершен";
				}
				((TextView) view).setText(statDocInfo);
				return true;
			}
			return false;
		}
	}
	// получить информацию из базы из представления VDOCSTAT,
	// предварительно удалив из таблицы status записи старее 15 дней
	private Cursor getStatus(){
		String sWhere = null;
		// The view is filtered by docdate in dd.MM.yy form, unlike the yyyyMMdd numbers compared
		// in arhiv.
		final 	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
		final String thisDate = sdf.format(Calendar.getInstance().getTime());
		String sOrderBy = "uid" + " COLLATE LOCALIZED DESC";
		if (!cBoxAllDoc.isChecked()) {
			sWhere = "docdate" + " = ?";
		}
		final String[] selectionArgs = null;
        Cursor curDocs = null;
		if (MyDB.isOpen()) {
			// чистка БД от документов старее 15 дней
			sdf.applyPattern("yyyyMMddHHmmss");
			final Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, -15);
			final String day15 = sdf.format(calendar.getTime());
			// The uid values in status are compared against a yyyyMMddHHmmss value from 15 days
			// ago, and rows below it are deleted.
			final String sDelete = "("+"uid"+" < "+day15+")";
			MyDB.delete("status", sDelete, null);
			//
			if (cBoxAllDoc.isChecked()) {
				curDocs = MyDB.query("vdocstat", null, sWhere,
						selectionArgs, null, null, sOrderBy);
			} else {
				curDocs = MyDB.query("vdocstat", null, sWhere,
						new String[]{thisDate}, null, null, sOrderBy);
			}
		}
		return curDocs;
	}
} // конец класса
