/*
 * Lists archived status rows for the caller to pick from and returns the picked row's uid.
 * onCreate reads the "mode" extra and opens a readable database through DBHelper. Each onResume
 * rereads the mode and calls loadStatus, which queries the status table through getStatus and
 * binds the rows with a SimpleCursorAdapter whose InfoBinder formats the sum column. A long press
 * puts the row's uid into the result as "selUID" with RESULT_OK and finishes, and onDestroy closes
 * the helper.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public final class SelectArhDoc extends Activity {

	private ListView listStatus;
	private SimpleCursorAdapter adpStatus;
	/**
	 * Cursor behind adpStatus; kept in a field so the long-press handler can read the uid of the
	 * pressed row, and replaced on each reload.
	 */
	private Cursor curArhStatus;

	private DBHelper MyDBHelper;
	private SQLiteDatabase MyDB;

	private final ComMod comMod = new ComMod();

	/**
	 * Only the value 2 yields rows in getStatus; any other value gives a null cursor and an empty
	 * list.
	 */
	private Integer selectMode;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_arh_doc);

		Bundle b = getIntent().getExtras();
		// The activity expects to be started with extras; getInt returns 0 when the "mode" key is
		// absent.
		selectMode = b.getInt("mode");

		// запоминаем список элементов
		listStatus = (ListView) findViewById(R.id.listStatus);
		listStatus.setLongClickable(true);

		listStatus.setOnItemLongClickListener(myItemLongClickListener);

		// открываем или создаем базу
		MyDBHelper = new DBHelper(this,comMod.getVerDB());
		// The database stays open for the activity's lifetime and is released when onDestroy
		// closes the helper.
		MyDB = MyDBHelper.getReadableDatabase();

	}

	protected void onResume() {
		super.onResume();

		Bundle b = getIntent().getExtras();
		selectMode = b.getInt("mode");

		loadStatus();
	}

	@Override
	protected void onDestroy() {
		MyDBHelper.close();
		super.onDestroy();
	}

	/**
	 * Rebuilds the adapter on a fresh cursor and maps the columns namekl, docdate, namest and sum
	 * to the four row views in that order.
	 */
	private void loadStatus() {
		// the replaced cursor is closed once the new adapter is set
		Cursor curOld = curArhStatus;
		curArhStatus = getStatus();

		SimpleCursorAdapter.ViewBinder binder = new InfoBinder();

		String[] from = new String[] { "namekl",
				"docdate", "namest",
				"sum"

		};

		int[] to = new int[] { R.id.textStatusNameKl, R.id.textDatSt,
				R.id.textStatusSt, R.id.textStatusSum };
		// создаем адаптер
		adpStatus = new SimpleCursorAdapter(this, R.layout.status_row,
				curArhStatus, from, to);

		listStatus.setAdapter(adpStatus);
		if (curOld != null) curOld.close();

		// Rows are bound through this binder as they are drawn, so sum values show through
		// ComMod.fSum.
		adpStatus.setViewBinder(binder);
	}

	private class InfoBinder implements SimpleCursorAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Returning false for every view but the sum lets the adapter bind name, date and
			// status as plain text.
			boolean bind = false;
			switch (view.getId()) {
			case R.id.textStatusSum:
				((TextView) view).setText(ComMod.fSum.format(cursor
						.getDouble(columnIndex)));
				bind = true;
				break;

			}
			return bind;
		}

	}

	private AdapterView.OnItemLongClickListener myItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			Intent mIntent = new Intent();
			String selUID;

			// When the mode was not 2 the cursor is null and the caller receives an empty selUID.
			if (curArhStatus != null) {
				// The list position equals the cursor row because the adapter is built directly on
				// this cursor.
				curArhStatus.moveToPosition(position);

				selUID = curArhStatus.getString(curArhStatus
						.getColumnIndexOrThrow("uid"));

				mIntent.putExtra("selUID", selUID);
				setResult(RESULT_OK, mIntent);
			} else {
				mIntent.putExtra("selUID", "");
				setResult(RESULT_OK, mIntent);
			}

			finish();
			return false;
		}
	};

	private Cursor getStatus() {
		Cursor mCur = null;

		// Rows come back sorted by uid with locale-aware collation.
		String ordStatus = "uid" + " COLLATE LOCALIZED ASC";

		// Matches rows whose codest equals either of the two bound arguments.
		String whStatus = "(" + "codest" + " = ?)OR("
				+ "codest" + " = ?)";

		// A closed database also yields null, the same as a mode other than 2.
		if (MyDB.isOpen()) {
			if (selectMode == 2) {

				String[] args = new String[] { "202", "402" };

				mCur = MyDB.query("status", null, whStatus, args,
						null, null, ordStatus);
			} else
				mCur = null;
		}

		return mCur;
	}

}
