/*
 * Lists history2 rows for the client at ComMod.selPosKl in the shared ComMod.curKl cursor. The
 * list is reloaded on every onResume, so it follows the selection made elsewhere, and each reload
 * replaces the adapter and closes the previous cursor.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public final class History2 extends Activity {

	private DBHelper MyDBHelper;
	private SQLiteDatabase MyDB;
	private final ComMod comMod = new ComMod();
	private ListView listRepItems;
	private SimpleCursorAdapter adpRepItems;

	// Вызывается при создании activity
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme must be applied before setContentView so the inflated views use it.
		if (ComMod.flagBlack) {
			setTheme(android.R.style.Theme);
		}
		setContentView(R.layout.history2);
		// получаем элемент ListView
		listRepItems = (ListView) findViewById(R.id.listRepItems);
		// Доступ к БД
		MyDBHelper = new DBHelper(this, comMod.getVerDB());
		MyDB = MyDBHelper.getReadableDatabase();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// curKl and selPosKl must already be set before this screen resumes. The client code is
		// trimmed before it is matched against the mip column.
		ComMod.curKl.moveToPosition(ComMod.selPosKl);
		loadDocItems(ComMod.curKl.getString(ComMod.curKl.getColumnIndexOrThrow("code")).trim());
	}

	private void loadDocItems(final String codeKl) {
		// the cursor of the previous adapter is closed once the new one is set
		final Cursor curOld = (adpRepItems != null) ? adpRepItems.getCursor() : null;
		final Cursor curItems = getRepItems(codeKl);
		// формируем столбцы сопоставления
		final String[] from = new String[] { "name", "ostkol", "cen" };
		final int[] to = new int[] { R.id.textName, R.id.textKol, R.id.textCen };
		// создааем адаптер и настраиваем список
		adpRepItems = new SimpleCursorAdapter(this, R.layout.history2_row, curItems, from, to);
		listRepItems.setAdapter(adpRepItems);
		if (curOld != null) curOld.close();
	}

	@Override
	protected void onDestroy() {
		// Closing the helper closes the database that MyDB points to, so nothing may query after
		// this.
		MyDBHelper.close();
		super.onDestroy();
	}

	private Cursor getRepItems(final String codeKl) {
		final String sqlOrderBy = "name" + " COLLATE LOCALIZED ASC";
		final String sqlWhere = "mip" + " = ?";
		final String[] sqlArgs = new String[] { codeKl };
		Cursor cur = null;
		if (MyDB.isOpen()) {
			// Passing null for columns returns every column. The adapter then needs at least _id,
			// name, ostkol and cen.
			cur = MyDB.query("history2", null, sqlWhere, sqlArgs, null, null, sqlOrderBy);
		}
		return cur;
	}

}
