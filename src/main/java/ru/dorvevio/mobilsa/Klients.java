/*
 * Lists clients from the klient table, filtered live by the text in edFind, and lets the user open
 * a client's info or copy the client into one of two saved selections chosen by the intent's mode
 * extra. The list cursor lives in the shared ComMod.curKl. The long-pressed row is stored in
 * ComMod.selPosKl when the context menu opens, so onCreateContextMenu must run before
 * onContextItemSelected reads that position. Each text change rebuilds the cursor and adapter and
 * closes the previous cursor.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

public final class Klients extends Activity {

	private final ComMod comMod = new ComMod();
	private DBHelper MyDBHelper;
	private SQLiteDatabase MyDB;
	private Integer selectMode = 1;
	private EditText edFind;
	private ListView listKl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (ComMod.flagBlack) {
			setTheme(android.R.style.Theme);
		}

		setContentView(R.layout.klients);

		// Mode 2 writes the selection through the setNaklad setters and setNakladEditor, and any
		// other value writes it through the setZakaz ones; the starting intent must carry extras,
		// since getExtras is dereferenced directly.
		selectMode = getIntent().getExtras().getInt("mode");

		listKl = (ListView) findViewById(R.id.listKlients);
		edFind = (EditText) findViewById(R.id.edFind);

		registerForContextMenu(listKl);

		// устанавливаем обработчик ввода
		edFind.setOnKeyListener(myKeyListener);
		// устанавливаем обработчика события изменения текста
		edFind.addTextChangedListener(myTextWatcher);

		MyDBHelper = new DBHelper(this, comMod.getVerDB());
		MyDB = MyDBHelper.getReadableDatabase();
		// If building the first list fails, the error is only printed and the list opens with no
		// adapter.
		try {
			loadKlients();
		} catch (Exception e) {
			System.out.print(e.toString());
		}
	}

	private void loadKlients() {
		// The old cursor is held aside until setAdapter has moved the list onto the new one.
		Cursor oldKl = ComMod.curKl;
		// Создаем курсор
		ComMod.curKl = getKlients();

		// формируем столбцы сопоставления
		String[] from = { "name", "code", "adres" };
		int[] to = { R.id.textName, R.id.textInfo, R.id.textAdres };

		// создааем адаптер и настраиваем список
		SimpleCursorAdapter adpKl = new SimpleCursorAdapter(this,
				R.layout.klient_row, ComMod.curKl, from, to);
		listKl.setAdapter(adpKl);
		// The list no longer shows the cursor it replaced, so that one is closed.
		if (oldKl != null) oldKl.close();
	}

	@Override
	protected void onDestroy() {
		MyDBHelper.close();
		super.onDestroy();
	}

	// получаем данные из бд
	private Cursor getKlients() {

		String orderBy = "name" + " COLLATE LOCALIZED ASC";

		// SimpleCursorAdapter needs the _id column, and prcname is read when a client is selected.
		String columns[] = new String[] { "_id", "name",
				"code", "adres", "prcname" };

		// Three LIKE tests are run on name: the typed text as is, upper-cased and lower-cased,
		// because SQLite's LIKE folds case only for ASCII letters. For the input " Ab " the
		// arguments are %Ab%, %AB% and %ab%. Empty input gives % and matches every row with a
		// non-null name.
		String selection = "(" + "name" + " LIKE ?)" + "OR" + "("
				+ "name" + " LIKE ?)" + "OR" + "(" + "name"
				+ " LIKE ?)";

		String gr = edFind.getText().toString();
		gr = gr.trim();
		gr = "%" + gr + "%";
		String grVerh = gr.toUpperCase();
		String grNiz = gr.toLowerCase();

		String[] selectionArgs = new String[] { gr, grVerh, grNiz };

		// создадим объект курсор
		Cursor myCurs;

		// попытаемся получить данные
		if (MyDB.isOpen()) {
			myCurs = MyDB.query("klient", columns, selection,
					selectionArgs, null, null, orderBy);
		} else {
			myCurs = null;
		}
		return myCurs;
	}

	// обрабатываем ввод
	private View.OnKeyListener myKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Returning false leaves every key to the EditText's normal handling.
			return false;
		}
	};

	// обрабатываем изенение текста в edFind
	private TextWatcher myTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// Each edit runs a new query and rebinds the list, so typing one character costs one
			// query.
			loadKlients();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.kl_info:
			// Org ID 5 opens the expandable-tree info screen, and any other value opens the tabbed
			// one.
			ComMod.curKl.moveToPosition(ComMod.selPosKl);
			if(comMod.getOrgID() == 5) {
				startActivity(new Intent().setClass(this, KlInfoTree.class));
			} else {
				startActivity(new Intent().setClass(this, KlInfoTab.class));
			}	

			return true;

		case R.id.kl_select:
			if (selectMode == 2) {

				ComMod.curKl.moveToPosition(ComMod.selPosKl);
				comMod.setNakladKlCode(ComMod.curKl
						.getString(ComMod.curKl
								.getColumnIndexOrThrow("code")));
				comMod.setNakladKlName(ComMod.curKl
						.getString(ComMod.curKl
								.getColumnIndexOrThrow("name")));
				// The previous prcname is saved before it is overwritten so that the check below
				// can tell whether the new client's prcname differs.
				comMod.setNakladOldKlPrcName(comMod.getNakladKlPrcName());
				comMod.setNakladKlPrcName(ComMod.curKl
						.getString(ComMod.curKl
								.getColumnIndexOrThrow("prcname")));
				// All four values are committed together so they persist after this screen
				// finishes.
				ComMod.setNakladEditor.putString("klcode",
						comMod.getNakladKlCode());
				ComMod.setNakladEditor
						.putString("klname", comMod.getNakladKlName());
				ComMod.setNakladEditor.putString("klprcname",
						comMod.getNakladKlPrcName());
				ComMod.setNakladEditor.putString("oldklprcname",
						comMod.getNakladOldKlPrcName());
				ComMod.setNakladEditor.commit();
				// When the prcname changed, ignoring case, a toast is shown and oldprccode is
				// stored as "-10"; an unchanged prcname leaves oldprccode as it was.
				if (comMod.isOrg2()) {
					// если изменился контрагент проверь прайс из накладной и
					// заказа
					if (!comMod.getNakladKlPrcName().equalsIgnoreCase(
							comMod.getNakladOldKlPrcName())) {
						Toast.makeText(this,
								"Требуется очистка накладной.", Toast.LENGTH_SHORT)
								.show();
						comMod.setNakladOldPrcCode("-10");
						ComMod.setNakladEditor.putString("oldprccode",
								comMod.getNakladOldPrcCode());
						ComMod.setNakladEditor.commit();
					}
				}
			} else {

				// This branch takes the same steps as mode 2 on the setZakaz fields and editor,
				// but its prcname check runs when getOrgID() is 2 rather than when isOrg2() holds.
				ComMod.curKl.moveToPosition(ComMod.selPosKl);
				comMod.setKlCode(ComMod.curKl.getString(ComMod.curKl
						.getColumnIndexOrThrow("code")));
				comMod.setKlName(ComMod.curKl.getString(ComMod.curKl
						.getColumnIndexOrThrow("name")));
				comMod.setOldKlPrcName(comMod.getKlPrcName());
				comMod.setKlPrcName(ComMod.curKl.getString(ComMod.curKl
						.getColumnIndexOrThrow("prcname")));
				ComMod.setZakazEditor.putString("klcode", comMod.getKlCode());
				ComMod.setZakazEditor.putString("klname", comMod.getKlName());
				ComMod.setZakazEditor.putString("klprcname",
						comMod.getKlPrcName());
				ComMod.setZakazEditor.putString("oldklprcname",
						comMod.getOldKlPrcName());
				ComMod.setZakazEditor.commit();
				if (comMod.getOrgID() == 2) {
					// если изменился контрагент проверь прайс из заказа и
					// накладной
					if (!comMod.getKlPrcName().equalsIgnoreCase(
							comMod.getOldKlPrcName())) {
						Toast.makeText(this,
								"Требуется очистка заказа.", Toast.LENGTH_SHORT)
								.show();
						comMod.setOldPrcCode("-10");
						ComMod.setZakazEditor.putString("oldprccode",
								comMod.getOldPrcCode());
						ComMod.setZakazEditor.commit();
					}
				}
			}
			// The screen closes after either kind of selection.
			finish();

			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.kl_menu, menu);

		AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// This adapter position is also the row in ComMod.curKl, because the list is bound
		// directly to that cursor.
		ComMod.selPosKl = aMenuInfo.position;

	}

}
