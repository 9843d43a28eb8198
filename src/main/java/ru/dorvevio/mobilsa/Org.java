/*
 * Lists the organizations in the orglist table, sorted by short name, and closes as soon as one is
 * tapped. On a tap it stores the organization's code and name in ComMod and commits them through
 * one of ComMod's static editors. The "mode" extra chooses the target: 2 writes the invoice
 * fields, and any other value writes the order fields. The database is opened once in onCreate,
 * the list is queried again on every onResume, and onDestroy closes the cursor and the helper.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public final class Org extends Activity {

	private SimpleCursorAdapter adpOrg;
	private Cursor curOrg;
	private ListView listOrg;
	private DBHelper MyDBHelper;
	private SQLiteDatabase MyDB;
	/**
	 * Set from the "mode" extra; 2 means the pick goes to the invoice, and every other value goes
	 * to the order.
	 */
	private Integer selectMode = 1;
	private final ComMod comMod = new ComMod();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.org);


        final Bundle extras = getIntent().getExtras();
        // Bundle.getInt yields 0 when the key is absent, and that value falls into the order
        // branch of the click handler.
        selectMode = extras.getInt("mode");
        
        /*ListView*/ 
        listOrg = (ListView) findViewById(R.id.listOrg);
        listOrg.setOnItemClickListener(myItemClickListener);
        
        //Остальные операции с базой
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // Opened once here and reused by every query in getOrg until onDestroy closes the helper.
        MyDB = MyDBHelper.getReadableDatabase();
    }
    
    
  /** Actions onResume*/
  @Override
  protected void onResume() {
	    super.onResume();	    
	    loadOrg();  	
  }
  
  
  /**
   * 
   * onItemClick
   * Проверяет, какой Item выбрал пользователь, записывает результат в БД и закрывает активити
   */
  private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> a, final View v, final int position, final long id) {			
			if (selectMode == 2) { //Выбор организации в накладной
				// The list position indexes curOrg directly because the adapter shown in listOrg
				// was built on this same cursor.
				curOrg.moveToPosition(position);
				comMod.setNakladOrgCode(curOrg.getString(curOrg.getColumnIndexOrThrow("codeorg")));
				comMod.setNakladOrgName(curOrg.getString(curOrg.getColumnIndexOrThrow("shortname")));
				
				// Committing stores the choice under "orgcode" and "orgname", so it outlives this
				// activity.
				ComMod.setNakladEditor.putString("orgcode", comMod.getNakladOrgCode());
				ComMod.setNakladEditor.putString("orgname", comMod.getNakladOrgName());
				ComMod.setNakladEditor.commit();
				
				// Only when isOrg2 holds: an event value that is not null and not "1" (compared
				// ignoring case) resets the invoice event to code "0" and name "(нет)". A null
				// value or "1" keeps the current event.
				if (comMod.isOrg2()) {
					final String tmpEv = curOrg.getString(curOrg.getColumnIndexOrThrow("event"));
					if (tmpEv!=null) {
						if (!tmpEv.equalsIgnoreCase("1")) {
							comMod.setNakladEventCode("0");
							comMod.setNakladEventName("(нет)");
							ComMod.setNakladEditor.putString("eventcode", comMod.getNakladEventCode());
							ComMod.setNakladEditor.putString("eventname", comMod.getNakladEventName());
							ComMod.setNakladEditor.commit();
						}
					}
				}
				
			} else { //Выбор организации в заказе
				curOrg.moveToPosition(position);
				comMod.setOrgCode(curOrg.getString(curOrg.getColumnIndexOrThrow("codeorg")));
				comMod.setOrgName(curOrg.getString(curOrg.getColumnIndexOrThrow("shortname")));
				
				ComMod.setZakazEditor.putString("orgcode", comMod.getOrgCode());
				ComMod.setZakazEditor.putString("orgname", comMod.getOrgName());
				ComMod.setZakazEditor.commit();
				
				// Same event reset as in the invoice branch, but it runs only when getOrgID()
				// equals 2 and it writes the order fields.
				if (comMod.getOrgID()==2) {
					final String tmpEv = curOrg.getString(curOrg.getColumnIndexOrThrow("event"));
					if (tmpEv!=null) {
						if (!tmpEv.equalsIgnoreCase("1")) {
							comMod.setEventCode("0");
							comMod.setEventName("(нет)");
							ComMod.setZakazEditor.putString("eventcode", comMod.getEventCode());
							ComMod.setZakazEditor.putString("eventname", comMod.getEventName());
							ComMod.setZakazEditor.commit();
						}
					}
				}
			}
			// Runs after either branch, so any tap ends the activity.
			finish();
		}		
    };
  
  
  /**
   * 
   * loadOrg
   * Подготавливает и устанавливает в ListView данные из таблицы об организациях
   */
  private void loadOrg() {
	  // The previous cursor is closed only after setAdapter has switched the list to the new one,
	  // so the list never reads a closed cursor.
	  final Cursor oldOrg = curOrg;
	  curOrg = getOrg();
	  final String[] from = new String[] {"shortname"};
	  final int[] to = new int[] { R.id.textOrgName };
	  // Only "shortname" is bound, into textOrgName of each org_row item.
	  adpOrg = new SimpleCursorAdapter(this, R.layout.org_row, curOrg, from, to);
	  listOrg.setAdapter(adpOrg); 
	  if (oldOrg != null) oldOrg.close();
  }
  
    
  /**
   * 
   * getOrg
   * Подключается к БД и получает значения из таблицы об организациях
   */
  private Cursor getOrg() {
      final String orderBy = "shortname" + " COLLATE LOCALIZED ASC";
      
      // When the database is closed this returns null and the adapter gets no rows.
      if ( MyDB.isOpen() ) {
          // All columns are fetched because the click handler also reads codeorg and event.
          return MyDB.query("orglist", null, null, null, null, null, orderBy);
      } else return null;
  }

  @Override
  protected void onDestroy() {
	  // The cursor is closed before the helper that owns its database.
	  if (curOrg != null) curOrg.close();
	  MyDBHelper.close();
	  super.onDestroy();
  }

}
