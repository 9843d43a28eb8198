/*
 * Shows one client's details and document history for the code held in ComMod.codeKlPath. onCreate
 * opens a readable database through DBHelper and looks up the views. Every onResume clears the
 * text, appends the fields of the matching klient row and rebinds the list to that client's
 * history1 rows, so the screen follows the shared code each time it comes to the front. The helper
 * is closed in onDestroy.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public final class KlInfoPath extends Activity {

	private final ComMod comMod = new ComMod();
	private DBHelper MyDBHelper;
	private SQLiteDatabase MyDB;
	private Cursor curHist1;
	private SimpleCursorAdapter adpHist1;
	private TextView textKlInfo;
	private ListView listHist1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before setContentView so the inflated layout picks it up.
		if (ComMod.flagBlack) {
			setTheme(android.R.style.Theme);
		}

		setContentView(R.layout.kl_info);

		MyDBHelper = new DBHelper(this, comMod.getVerDB());
		MyDB = MyDBHelper.getReadableDatabase();

		textKlInfo = (TextView) findViewById(R.id.textInfoKlItems);
		listHist1 = (ListView) findViewById(R.id.listHist1);
	}

	@Override
	protected void onResume() { // при каждом переходе
		super.onResume();
		String codeKl;

		// Clearing first is needed because videoInfo only appends; without it each resume would
		// add another copy of the client block.
		textKlInfo.setText("");
		codeKl = ComMod.codeKlPath;
		videoInfo(codeKl);
		loadHist1(codeKl);
	}

	@Override
	protected void onDestroy() {
		MyDBHelper.close();
		super.onDestroy();
	}

	public void butOnClick(View v) {

	}

	public void videoInfo(String code) {
		// Only the first matching row is shown, as code, name, adres, prim1 and prim2, each
		// followed by a newline; when no row matches, nothing is appended.
		String selection = "(" + "code" + " = ?)";
		String[] selectionArgs = new String[] { code };

		if (MyDB.isOpen()) {
			final Cursor curKlOne = MyDB.query("klient", null,
					selection, selectionArgs, null, null, null);
			int iCount = curKlOne.getCount();
			if (iCount > 0) {
				curKlOne.moveToPosition(0);
				textKlInfo.append(curKlOne.getString(curKlOne
						.getColumnIndexOrThrow("code"))
						+ "\n");
				textKlInfo.append(curKlOne.getString(curKlOne
						.getColumnIndexOrThrow("name"))
						+ "\n");
				textKlInfo.append(curKlOne.getString(curKlOne
						.getColumnIndexOrThrow("adres"))
						+ "\n");
				textKlInfo.append(curKlOne.getString(curKlOne
						.getColumnIndexOrThrow("prim1"))
						+ "\n");
				textKlInfo.append(curKlOne.getString(curKlOne
						.getColumnIndexOrThrow("prim2"))
						+ "\n");
			}
			curKlOne.close();
		}

	}

	/**
	 * A new cursor and adapter are built on each resume, replacing the previous ones. The previous
	 * cursor is closed once the new adapter is set.
	 */
	private void loadHist1(String codeKl) {
		Cursor curOld = curHist1;
		// Создаем курсор
		curHist1 = getHist1(codeKl);

		// формируем столбцы сопоставления
		String[] from = { "docdate", "docnom", "docsum" };
		int[] to = { R.id.textDocDate, R.id.textDocNom, R.id.textDocSum };

		// создааем адаптер и настраиваем список
		adpHist1 = new SimpleCursorAdapter(this, R.layout.history1_row,
				curHist1, from, to);
		listHist1.setAdapter(adpHist1);
		if (curOld != null) curOld.close();
	}

	// получаем данные из бд
	private Cursor getHist1(String codeKl) {

		// Documents are sorted by docnom using the locale-aware collation.
		String orderBy = "docnom" + " COLLATE LOCALIZED ASC";

		String selection = "codekl" + " = ?";
		String[] selectionArgs = new String[] { codeKl };

		// создадим объект курсор
		Cursor myCurs;

		// попытаемся получить данные
		if (MyDB.isOpen()) {
			// Returns null when the database is not open.
			myCurs = MyDB.query("history1", null, selection,
					selectionArgs, null, null, orderBy);
		} else {
			myCurs = null;
		}

		return myCurs;
	}

}
