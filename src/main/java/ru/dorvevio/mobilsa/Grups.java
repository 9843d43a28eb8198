/*
 * Shows a searchable list of distinct product groups and saves the tapped group as the current
 * group filter. onCreate reads the launch extras, which choose the source table and preference
 * set, and wires the list and search box. Every search edit calls loadGrups, which runs getGrups
 * and swaps in a new adapter. InfoBinder draws each row and can colour it through
 * getCountSKUGroup. A click or long press stores the group in one of two ComMod preference
 * editors, depending on selectMode, and then closes the activity.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Grups extends Activity {

	private DBHelper MyDBHelper;
	private SQLiteDatabase MyDB;
	private Cursor curGrup;
	private EditText edFind;
	private ListView listGrup;
	private final ComMod comMod = new ComMod();
	/**
	 * First day of the current month as "yyyy-MM-01". It is fixed when the activity is built and
	 * compared as text with docdate in getCountSKUGroup, so both must use the same year-month-day
	 * layout.
	 */
	private final String firstDay = new SimpleDateFormat("yyyy-MM").format(new Date()) + "-01";
	/**
	 * The "mode" extra. A value of 2 sends the chosen group to the naklad preferences, and any
	 * other value sends it to the zakaz preferences. It is also passed to getPrcName to choose the
	 * pricename.
	 */
	private Integer selectMode;
	private Integer selMode = 0;
	/**
	 * The table queried by getGrups: "zakaz" when selMode is 1, otherwise "price".
	 */
	private String selTab = "";// имя таблицы


	// Вызывается при создании activity
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grups);
		// Доступ к БД
		MyDBHelper = new DBHelper(this, comMod.getVerDB());
		MyDB = MyDBHelper.getReadableDatabase();

		// getInt returns 0 when the key is absent, so a missing "mode" falls into the zakaz branch
		// of the click handlers.
		selectMode = getIntent().getExtras().getInt("mode");
		selMode = getIntent().getExtras().getInt("selMode", 0);
		if (selMode == 1) {selTab = "zakaz";}
		else {selTab = "price";}

		// получаем элемент ListView
		listGrup = (ListView) findViewById(R.id.listGrups);
		// слушатель выбора в списке
		listGrup.setOnItemClickListener(myItemClickListener);
		listGrup.setLongClickable(false);
		listGrup.setOnItemLongClickListener(myItemLongClickListener);
		// Поисковая фраза (редактирование)
		edFind = (EditText) findViewById(R.id.edFindGrup);
		edFind.addTextChangedListener(myTextWatcher);

		// An exception during the first load is only printed, and the activity stays open with
		// whatever the list shows.
		try {
			loadGrups();
		} catch (final Exception e) {
			System.out.print(e.toString());
		}

	}

	private void loadGrups() {
		// The previous cursor is kept so it can be closed after the list has switched to the new
		// one.
		final Cursor oldGrup = curGrup;
		curGrup = getGrups();
		// формируем столбцы сопоставления
		final String[] from = new String[] { "grup" };
		final int[] to = new int[] { R.id.textName };

		// создааем адаптер и настраиваем список
		final SimpleCursorAdapter scAdapter = new SimpleCursorAdapter(this, R.layout.grup_row, curGrup, from, to);
		listGrup.setAdapter(scAdapter);
		// The list no longer shows the cursor it replaced, so that one is closed.
		if (oldGrup != null) oldGrup.close();
		scAdapter.setViewBinder(new InfoBinder());
	}

	@Override
	protected void onDestroy() {
		if (curGrup != null) curGrup.close();
		super.onDestroy();
	}

	// Вызывается при щелчке по элементу списка
	private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			// The position maps straight to a cursor row because the adapter was built on this
			// same curGrup.
			if (selectMode == 2) {
				curGrup.moveToPosition(position);
				comMod.setNakladFGrup(curGrup.getString(curGrup.getColumnIndexOrThrow("grup")));
				// The value is both set on comMod and committed to preferences, so it is available
				// to the next launch and not only in memory.
				ComMod.setNakladEditor.putString("grup", comMod.getNakladFGrup());
				ComMod.setNakladEditor.commit();
			} else {
				curGrup.moveToPosition(position);
				comMod.setFGrup(curGrup.getString(curGrup.getColumnIndexOrThrow("grup")));
				ComMod.setZakazEditor.putString("grup", comMod.getFGrup());
				ComMod.setZakazEditor.commit();
			}
			finish();
		}
	};

	private AdapterView.OnItemLongClickListener myItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			// A long press does exactly what a click does: it stores the group and closes the
			// activity.
			if (selectMode == 2) {
				curGrup.moveToPosition(position);
				comMod.setNakladFGrup(curGrup.getString(curGrup.getColumnIndexOrThrow("grup")));
				ComMod.setNakladEditor.putString("grup", comMod.getNakladFGrup());
				ComMod.setNakladEditor.commit();
			} else {
				curGrup.moveToPosition(position);
				comMod.setFGrup(curGrup.getString(curGrup.getColumnIndexOrThrow("grup")));
				ComMod.setZakazEditor.putString("grup", comMod.getFGrup());
				ComMod.setZakazEditor.commit();
			}
			finish();
			return false;
		}
	};

	private final TextWatcher myTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(final Editable s) {
			// Every edit re-runs the whole query, so typing "abc" causes three reloads.
			loadGrups();
		}

		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		}
	};

	private Cursor getGrups() {
		// The argument order must match the four placeholders: pricename, then the search text as
		// typed, in upper case and in lower case, each wrapped in % for a substring match.
		final String[] sqlArgs = new String[] { comMod.getPrcName(selectMode, (selMode == 1)), "%" + edFind.getText().toString().trim() + "%",
				"%" + edFind.getText().toString().trim().toUpperCase() + "%",
				"%" + edFind.getText().toString().trim().toLowerCase() + "%" };
		// SQLite LIKE ignores case only for ASCII letters, so the upper- and lower-case variants
		// let non-Latin text such as Cyrillic match either case.
		final String sqlWhere = "(" + "pricename" + " = ?)" + "AND((" + "grup" + " LIKE ?)OR("
				+ "grup" + " LIKE ?)" + "OR(" + "grup" + " LIKE ?))";

		final String sqlOrderBy = "grup" + " COLLATE LOCALIZED ASC";
		final String[] columns = new String[] { "_id", "grup" };
		Cursor cur = null;
		if (MyDB.isOpen()) {
			// The distinct flag plus grouping by grup yields one row per group name. When the
			// database is closed the result is null and the adapter shows an empty list.
			cur = MyDB.query(true, selTab, columns, sqlWhere, sqlArgs, "grup", null, sqlOrderBy, null);
		}
		return cur;
	}

	private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue(final View view, final Cursor cursor, final int index) {
			final int viewID = view.getId();
			switch (viewID) {
			case R.id.textName:
				final String grup = cursor.getString(cursor.getColumnIndexOrThrow("grup"));
				//modify text color
				if (comMod.isOrg1()) {
					if (getCountSKUGroup(grup) > 0) {
						((TextView) view).setTextColor(Color.GREEN);
					} else {
						((TextView) view).setTextColor(Color.WHITE);
					}
				}
				((TextView) view).setText(grup);
				// Returning true tells the adapter that this view is already bound. Returning
				// false leaves other views to the default binding.
				return true;
			default:
				return false;
			}
		}
	}

	protected Integer getCountSKUGroup(final String grup) {
		Integer kol = 0;
		String sqlWhere = "(" + "grup" + " = ?)AND("
				+ "codekl" + " = ?)AND("
				+ "docdate" + " >= ?)";
		String[] sqlArgs = new String[] { grup, comMod.getKlCode(), firstDay };
		Log.i("SQL firstDay ", firstDay);
		final String[] columns = new String[] { "COUNT(*) as sku_count" };
		// Grouping by nn makes the query return one row per distinct nn, so getCount counts those
		// rows. For example, five matching records spread over two nn values give kol = 2, not 5.
		Cursor cur = MyDB.query("sku_info", columns, sqlWhere, sqlArgs, "nn", null, null);
		if (cur != null) {
			kol=cur.getCount();
			cur.close(); 			
		}	
		return kol;
	}

}
