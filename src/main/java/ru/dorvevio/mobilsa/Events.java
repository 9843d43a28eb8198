/*
 * Lists the rows of the eventlist table by name and stores the tapped row's code and name as a
 * choice, then closes. The mode extra read in onCreate decides where the choice goes: mode 2
 * writes it to comMod's naklad fields and ComMod.setNakladEditor, and any other value writes it to
 * the zakaz fields and ComMod.setZakazEditor. The cursor is rebuilt on each resume and closed,
 * with the helper, in onDestroy.
 */
package ru.dorvevio.mobilsa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public final class Events extends Activity {

	@SuppressWarnings("FieldCanBeLocal")
	private ListView listEvent;
	private Integer selectMode;

	private DBHelper MyDBHelper;
	private SQLiteDatabase MyDB;

	private Cursor curEvent;
	@SuppressWarnings("FieldCanBeLocal")
	private SimpleCursorAdapter adpEvent;

	private final ComMod comMod = new ComMod();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.events);
		Bundle extras = getIntent().getExtras();
		// getInt returns 0 when the key is absent, and 0 takes the else branch in the click
		// handler.
		selectMode = extras.getInt("mode");
		listEvent = findViewById(R.id.listEvent);
		listEvent.setOnItemClickListener(myItemClickListener);
		MyDBHelper = new DBHelper(this, comMod.getVerDB());
		MyDB = MyDBHelper.getReadableDatabase();
	}

	protected void onResume() {
		super.onResume();
		loadEvent();
	}

	private void loadEvent() {
		Cursor oldEvent = curEvent;
		curEvent = getEvent();
		String[] from = { "name" };
		int[] to = { R.id.textEventName };
		adpEvent = new SimpleCursorAdapter(this, R.layout.events_row, curEvent,
				from, to);
		listEvent.setAdapter(adpEvent);
		// The previous cursor is closed only after the new adapter is attached, so the list never
		// shows a closed cursor.
		if (oldEvent != null) oldEvent.close();
	}

	private Cursor getEvent() {
		String orderBy = "name COLLATE LOCALIZED ASC";
		if (MyDB.isOpen()) {
			return MyDB.query("eventlist", null, null, null, null, null, orderBy);
		} else {
			return null;
		}
	}

	@SuppressLint("Range")
	private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (selectMode == 2) {
				// The list position matches the cursor row because the adapter was built directly
				// on curEvent.
				curEvent.moveToPosition(position);
				comMod.setNakladEventCode(curEvent.getString(curEvent.getColumnIndexOrThrow("code")));
				comMod.setNakladEventName(curEvent.getString(curEvent.getColumnIndexOrThrow("name")));
				ComMod.setNakladEditor.putString("eventcode", comMod.getNakladEventCode());
				ComMod.setNakladEditor.putString("eventname", comMod.getNakladEventName());
				// commit writes synchronously, so both values are stored before finish closes the
				// screen.
				ComMod.setNakladEditor.commit();
			} else {
				curEvent.moveToPosition(position);
				comMod.setEventCode(curEvent.getString(curEvent.getColumnIndexOrThrow("code")));
				comMod.setEventName(curEvent.getString(curEvent.getColumnIndexOrThrow("name")));
				ComMod.setZakazEditor.putString("eventcode", comMod.getEventCode());
				ComMod.setZakazEditor.putString("eventname", comMod.getEventName());
				ComMod.setZakazEditor.commit();
			}
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		if (curEvent != null) curEvent.close();
		MyDBHelper.close();
		super.onDestroy();
	}

}
