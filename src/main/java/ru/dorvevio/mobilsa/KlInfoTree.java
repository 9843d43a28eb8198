/*
 * Shows the selected client's details and an expandable history in which each group is one of the
 * client's history1 documents, and expanding a group lists that document's history2 lines. The
 * client comes from the shared ComMod.curKl cursor at ComMod.selPosKl, so that cursor must be open
 * and hold that position before this activity resumes. Each onResume refills the text and rebuilds
 * the tree adapter. MyAdapter queries child rows on demand through the same MyDB, and InfoBinder
 * formats the money columns.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;

public final class KlInfoTree extends Activity {

	private final ComMod comMod = new ComMod();
	private DBHelper MyDBHelper;
	private SQLiteDatabase MyDB;
	private TextView textKlInfo;
	private ExpandableListView listHist1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (ComMod.flagBlack) {
			setTheme(android.R.style.Theme);
		}

		setContentView(R.layout.kl_info_tree);

		MyDBHelper = new DBHelper(this, comMod.getVerDB());
		MyDB = MyDBHelper.getReadableDatabase();

		textKlInfo = (TextView) findViewById(R.id.textInfoKlItems);
		listHist1 = (ExpandableListView) findViewById(R.id.listHistTree);

	}

	@Override
	protected void onResume() { // при каждом переходе
		super.onResume();
		String codeKl;

		textKlInfo.setText("");
		// Uses the row that was long-pressed in the client list; the shared cursor must still be
		// open and the position valid, or getString fails.
		ComMod.curKl.moveToPosition(ComMod.selPosKl);
		codeKl = ComMod.curKl.getString(ComMod.curKl
				.getColumnIndexOrThrow("code"));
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

	private void loadHist1(String codeKl) {
		// the previous adapter gives up its cursors once the new one is set
		final SimpleCursorTreeAdapter adpOld = (SimpleCursorTreeAdapter) listHist1.getExpandableListAdapter();
		// Создаем курсор
		Cursor curHist1 = getHist1(codeKl);

		// формируем столбцы сопоставления
		String[] groupFrom = { "docdate", "docnom", "docsum" };
		int[] groupTo = { R.id.textDocDate, R.id.textDocNom, R.id.textDocSum };
		String[] childFrom = { "name", "ostkol", "cen" };
		int[] childTo = { R.id.textName, R.id.textKol, R.id.textCen };

		// создааем адаптер и настраиваем список
		SimpleCursorTreeAdapter myAdpHist1 = new MyAdapter(this, curHist1,
				R.layout.history1_tree_row, groupFrom, groupTo,
				R.layout.history2_tree_row, childFrom, childTo);
		listHist1.setAdapter(myAdpHist1);
		myAdpHist1.setViewBinder(new InfoBinder());
		if (adpOld != null) adpOld.changeCursor(null);
	}

	/**
	 * Builds the tree from the group cursor and asks getChildrenCursor for each group's rows when
	 * that group needs them.
	 */
	private class MyAdapter extends SimpleCursorTreeAdapter {
		public MyAdapter(Context context, Cursor cursor, int groupLayout,
				String[] groupFrom, int[] groupTo, int childLayout,
				String[] childFrom, int[] childTo) {
			super(context, cursor, groupLayout, groupFrom, groupTo,
					childLayout, childFrom, childTo);
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			String selection;
			String[] selectionArgs;
			String orderBy;

			String znGroup;

			// Child rows are linked to a group only by its docnom value.
			znGroup = groupCursor.getString(groupCursor
					.getColumnIndexOrThrow("docnom"));

			// Lines within a document are sorted by name using the locale-aware collation.
			orderBy = "name" + " COLLATE LOCALIZED ASC";

			selection = "docnom" + " = ?";
			selectionArgs = new String[] { znGroup };

			// создадим объект курсор
			Cursor myCurs;

			// попытаемся получить данные
			if (MyDB.isOpen()) {
				myCurs = MyDB.query("history2", null, selection,
						selectionArgs, null, null, orderBy);
			} else {
				// Null means the group has no child rows to show.
				myCurs = null;
			}

			return myCurs;

		}

	}

	/**
	 * Formats the document sum and the price column with at least one integer digit and exactly
	 * two decimals, using the default locale's separator: 5.5 becomes 5.50 and 0.126 becomes 0.13.
	 * Returning false for every other view lets the adapter bind plain text as usual.
	 */
	private class InfoBinder implements SimpleCursorTreeAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

			switch (view.getId()) {
			case R.id.textDocSum:
				((TextView) view).setText((new DecimalFormat("#0.00"))
						.format(cursor.getDouble(columnIndex)));
				return true;

			case R.id.textCen:
				((TextView) view).setText((new DecimalFormat("#0.00"))
						.format(cursor.getDouble(columnIndex)));
				return true;

			}

			return false;

		}
	}

	// получаем данные из бд
	private Cursor getHist1(String codeKl) {

		// Groups are the client's documents, ordered by docnom with the locale-aware collation.
		String orderBy = "docnom" + " COLLATE LOCALIZED ASC";

		String selection = "codekl" + " = ?";
		String[] selectionArgs = new String[] { codeKl };

		// создадим объект курсор
		Cursor myCurs;

		// попытаемся получить данные
		if (MyDB.isOpen()) {
			myCurs = MyDB.query("history1", null, selection,
					selectionArgs, null, null, orderBy);
		} else {
			// Returns null when the database is not open.
			myCurs = null;
		}

		return myCurs;
	}

}
