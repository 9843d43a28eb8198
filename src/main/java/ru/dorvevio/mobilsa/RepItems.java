/*
 * Shows the lines of the document chosen in the Reports list and lets the user cancel that
 * document. The document is read from the shared ComMod.curStatus cursor at ComMod.selPosStatus,
 * both of which Reports sets before starting this screen. onCreate opens the database through
 * DBHelper. onResume fills the header with the uid, name and sum and lists the arhiv rows whose
 * di08 equals that uid. The cancel command appears only when ComMod.flagVAN is set. runNotWork
 * needs status 201 or 401 and a matching file in the output directory. It then moves ostkol in
 * price back for each line, rewrites the status row and deletes the file.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public final class RepItems extends Activity {
	// получение текущих данных
	private final ComMod comMod = new ComMod();
	//
	private TextView itemsInfo;
	private ListView listRepItems;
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
		setContentView(R.layout.report_items);
		// - - - - - - - - - - - - - - - - - - - - -
		itemsInfo = findViewById(R.id.textItemsInfo);
		listRepItems = findViewById(R.id.listRepItems);
		// - - - - - - - - - - - - - - - - - - - - -
		MyDBHelper = new DBHelper(this,comMod.getVerDB());
		// The same connection serves both the queries and the updates made by runNotWork, and it
		// stays open until onDestroy closes the helper.
		MyDB = MyDBHelper.getReadableDatabase();
	}
	//====================================================================
	// меню Старт
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// включим меню в окно приложения
		if (ComMod.flagVAN){
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.van_menu, menu);}
		return true;
	}
	//====================================================================
	// обработчик команд меню
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.runNotWork:
				runNotWork();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}	
	//====================================================================
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume rereads the selected row, so the header and lines follow
		// whatever Reports selected last.
		loadRepItems();
	}
	//====================================================================
	@Override
	protected void onDestroy() {
		MyDBHelper.close();
		super.onDestroy();
	}
	//====================================================================
	// загрузка содержимого документа
	private void loadRepItems() {
		// - - - - - - - - - - - - - - - - - - - - -
		ComMod.curStatus.moveToPosition(ComMod.selPosStatus);
		// The uid of the selected status row is the key that getRepItems matches against
		// arhiv.di08.
		final String dockey = ComMod.curStatus.getString(ComMod.curStatus.getColumnIndexOrThrow("uid"));
		final String namekl = ComMod.curStatus.getString(ComMod.curStatus.getColumnIndexOrThrow("namekl"));
		final Double sum = ComMod.curStatus.getDouble(ComMod.curStatus.getColumnIndexOrThrow("sum"));
		itemsInfo.setText(namekl + "\n" + ComMod.fSum.format(sum));
		// - - - - - - - - - - - - - - - - - - - - -
		// the cursor of the previous adapter is closed once the new one is set
		final Cursor curOld = (listRepItems.getAdapter() != null) ? ((SimpleCursorAdapter) listRepItems.getAdapter()).getCursor() : null;
        final SimpleCursorAdapter itemsAdapter = new SimpleCursorAdapter(this,
                R.layout.rep_items_row, getRepItems(dockey), new String[] {
                        "name", "kol", "cen", "sale"},
                new int[] {
                        R.id.textName, R.id.textKol , R.id.textCen, R.id.textSale });
        // The new adapter is attached before the old cursor is closed, so the list never binds
        // rows from a closed cursor.
        listRepItems.setAdapter(itemsAdapter);
        itemsAdapter.setViewBinder(new InfoBinder());
		if (curOld != null) curOld.close();
	}
	//====================================================================
	// форматирование количества, цены и скидки в строках списка
	private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
		/**
		 * Returning true for the three numeric views stops the adapter's default text binding. kol
		 * and sale are formatted with fCount and cen with fSum. textName gets false and keeps the
		 * plain string.
		 */
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			if(view.getId() == R.id.textKol) {
				((TextView) view).setText(ComMod.fCount.
						format(cursor.getDouble(columnIndex)));
				return true;
			}
			if(view.getId() == R.id.textCen) {
				((TextView) view).setText(ComMod.fSum.
						format(cursor.getDouble(columnIndex)));
				return true;
			}
			if(view.getId() == R.id.textSale) {
				((TextView) view).setText(ComMod.fCount.
						format(cursor.getDouble(columnIndex)));
				return true;
			}
			return false;
		}
	}
	//====================================================================
	// получить содержимое документа
	private Cursor getRepItems(String dokey) {
		// LOCALIZED collation orders the names by the device locale rather than by raw byte order.
		final String sOrderBy = "name" + " COLLATE LOCALIZED ASC";
		final String sWhere = "di08" + " = ?";
		final String[] selectionArgs = {dokey};
		Cursor curDocs = null;
		// When the database is closed the result is null. loadRepItems then gets an empty list,
		// and runNotWork skips the cancel entirely, showing no message.
		if (MyDB.isOpen()) {
			curDocs = MyDB.query("arhiv", null, sWhere,
					selectionArgs, null, null, sOrderBy);
		}
		return curDocs;
	}
	//====================================================================
	// отмена накладной: возврат остатков по строкам документа и смена статуса
	private void runNotWork() {
		// - - - - - - - - - - - - - - - - - - - - -
		ComMod.curStatus.moveToPosition(ComMod.selPosStatus);
		final String dockey = ComMod.curStatus.getString(ComMod.curStatus.getColumnIndexOrThrow("uid"));
		final String codest = ComMod.curStatus.getString(ComMod.curStatus.getColumnIndexOrThrow("codest"));
		// - - - - - - - - - - - - - - - - - - - - -
		File docWorkFile = null;
		File OutPut = new File(ComMod.getDirOut());
	    if (OutPut.isDirectory()) {
	    	// Only the first file that MaskEndFilter accepts for the suffix "_" + uid + ".zz" is
	    	// used. A missing directory or no match leaves docWorkFile null, which blocks the
	    	// cancel below.
	    	final File[] files = OutPut.listFiles(new MaskEndFilter("_" + dockey + ".zz"));
	    	if ((files != null) && (files.length > 0)) {docWorkFile = files[0];}
	    }
	    // - - - - - - - - - - - - - - - - - - - - -
	    if (!((codest.equalsIgnoreCase("201") || codest.equalsIgnoreCase("401")) 
	    		&& docWorkFile != null)) {
	    	Toast.makeText(RepItems.this,
	    			"Операция запрещена !", Toast.LENGTH_LONG).show();
		} else {
			// Выбираем содержимое документа и изменяем остатки
			final Cursor curDocs = getRepItems(dockey);
			if (curDocs != null) {
				try {
					for (int i = 0; i < curDocs.getCount(); i++) {
						// Читаем данные из базы
						curDocs.moveToPosition(i);
						final String code = curDocs.getString(curDocs.getColumnIndexOrThrow("code"));
						final Double kol = curDocs.getDouble(curDocs.getColumnIndexOrThrow("kol"));
						// если расход то плюсуем остаток
						Double ost = getOst(code);
						// Status 201 has its quantity added back and 401 has it taken off. For
						// example, with ostkol 10 and kol 3, a 201 document sets 13 and a 401
						// document sets 7.
						if (codest.equalsIgnoreCase("201")) {
							ost += kol;
						} else {
							ost -= kol;
						}
						// Options for the data update
						final ContentValues args01 = new ContentValues();
						args01.put("ostkol", ost);
						String sWhere = "(" + "code" + " = ?)AND(" +
								"pricename" + " = ?)";
						// The price row is picked by item code together with the current base name
						// from comMod.getBazaName(), which is the same key getOst reads with.
						String[] selectionArgs = {code, comMod.getBazaName()};
						// ОБНОВЛЕНИЕ ДАННЫХ
						if (MyDB.isOpen()) {
							MyDB.update("price", args01, sWhere, selectionArgs);
						}
					}
					//
					// меняем статус в таблице status
					final ContentValues args03 = new ContentValues();
					// The status row moves to 202 or 402, so a second cancel of the same document
					// fails the 201/401 check.
					if (codest.equalsIgnoreCase("201")) {
						args03.put("codest","202");
						args03.put("namest","ОтмененРасход");
					} else {
						args03.put("codest","402");
						args03.put("namest","ОтмененПриход");
					}
					final String sWhere03 = "(" + "uid" + " = ?)";
					String[] selectionArgs03 = {dockey};
					//  - - - - - - - - - - - - - - - - 
					// обновляем статус в БД
					if (MyDB.isOpen()) {
						MyDB.update("status", args03, sWhere03, selectionArgs03);
					}
					// удаляем документ в OUT
					docWorkFile.delete();
					Toast.makeText(RepItems.this,
							"Накладная отменена !", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					// Any failure is rethrown unchecked, and the finally block still closes the
					// lines cursor.
					throw new RuntimeException(e);
				} finally {
					curDocs.close();
				}
			}
		}
	}
	//====================================================================
	// получение остатков
	 private Double getOst(String code) {
		final String sWhere = "(" + "code" + " = ?)AND(" +
				"pricename" + " = ?)";
		final String[] selectionArgs = {code, comMod.getBazaName()};
		// If there is no matching price row or the database is closed, 0.0 is returned, so the new
		// stock becomes just plus or minus kol. When several rows match, only the first one is
		// read.
		Double ost = 0.0;
		// Выбор данных для обновления
		if (MyDB.isOpen()) {
			final Cursor curOst = MyDB.query("price", null, sWhere,
					selectionArgs, null, null, null);
			if (curOst != null) {
				if (curOst.moveToFirst()) {
					ost = curOst.getDouble(curOst.getColumnIndexOrThrow("ostkol"));
				}
				curOst.close();
			}
        }
		return ost;
	}
}
