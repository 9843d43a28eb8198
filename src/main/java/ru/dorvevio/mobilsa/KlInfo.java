/*
 * Shows details of the client at ComMod.selPosKl in the shared ComMod.curKl cursor, with that
 * client's history1 documents. Each onResume clears the text, fills it from the klient row through
 * videoInfo, and builds a new document list through loadHist1.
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

public final class KlInfo extends Activity {

	private DBHelper MyDBHelper;
	private SQLiteDatabase MyDB;
	private final ComMod comMod = new ComMod();
	private TextView textKlInfo;
	private ListView listHist1;

	// Вызывается при создании activity
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ComMod.flagBlack) {
			setTheme(android.R.style.Theme);
		}
		setContentView(R.layout.kl_info);
		// Доступ к БД
		MyDBHelper = new DBHelper(this, comMod.getVerDB());
		MyDB = MyDBHelper.getReadableDatabase();
		textKlInfo = (TextView) findViewById(R.id.textInfoKlItems);
		listHist1 = (ListView) findViewById(R.id.listHist1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The text is cleared first because videoInfo only appends. Without this, every resume
		// would add the client details again.
		textKlInfo.setText("");
		ComMod.curKl.moveToPosition(ComMod.selPosKl);
		final String codeKl = ComMod.curKl.getString(ComMod.curKl.getColumnIndexOrThrow("code"));
		videoInfo(codeKl);
		loadHist1(codeKl);
	}

	public void videoInfo(final String code) {
		final String sqlWhere = "(" + "code" + " = ?)";
		final String[] sqlArgs = new String[] { code };
		Cursor cur = null;
		if (MyDB.isOpen()) {
			cur = MyDB.query("klient", null, sqlWhere, sqlArgs, null, null, null);
			// Only the first matching klient row is shown. With no match the text stays empty.
			if (cur.getCount() > 0) {
				cur.moveToPosition(0);

				// Each field goes on its own line in the order code, name, adres, prim1, prim2.
				textKlInfo.append(cur.getString(cur.getColumnIndexOrThrow("code")) + "\n");

				textKlInfo.append(cur.getString(cur.getColumnIndexOrThrow("name")) + "\n");
				textKlInfo.append(cur.getString(cur.getColumnIndexOrThrow("adres")) + "\n");
				textKlInfo.append(cur.getString(cur.getColumnIndexOrThrow("prim1")) + "\n");
				textKlInfo.append(cur.getString(cur.getColumnIndexOrThrow("prim2")) + "\n");
			}
			cur.close();
		}
	}

	public void butOnClick(final View v) {
	}

	private void loadHist1(final String codeKl) {
		final Cursor hist1 = getHist1(codeKl);
		// формируем столбцы сопоставления
		final String[] from = new String[] { "docdate", "docnom", "docsum" };
		final int[] to = new int[] { R.id.textDocDate, R.id.textDocNom, R.id.textDocSum };

		// создааем адаптер и настраиваем список
		final SimpleCursorAdapter scAdapter = new SimpleCursorAdapter(this, R.layout.history1_row, hist1, from, to);
		// A new adapter and cursor are created on every resume.
		listHist1.setAdapter(scAdapter);
	}

	private Cursor getHist1(final String codeKl) {
		final String sqlOrderBy = "docnom" + " COLLATE LOCALIZED ASC";
		final String sqlWhere = "codekl" + " = ?";
		final String[] sqlArgs = new String[] { codeKl };
		Cursor cur = null;
		if (MyDB.isOpen()) {
			// Documents whose codekl equals the client code are sorted by docnom with the
			// localized collation. A null cursor, when the database is closed, gives an empty
			// list.
			cur = MyDB.query("history1", null, sqlWhere, sqlArgs, null, null, sqlOrderBy);
		}
		return cur;
	}

}
