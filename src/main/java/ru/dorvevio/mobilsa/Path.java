/*
 * Shows the visit plan for a single day, read from the plan table, and lets the user change the
 * day through a date dialog. A row's context menu can open the order, debt or client-info screens
 * for that row's client. On resume the date comes from ComMod, or from today when no year is
 * stored. Every date change updates the button label, copies the date into ComMod and its editor,
 * and queries the list again. onCreateContextMenu records the pressed row in selPos, and
 * onContextItemSelected later moves curPath to that row.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.Calendar;

public final class Path extends Activity {
    private Cursor curPath; //Курсор на план визитов
    private ListView listPath;
    /**
     * mMonth is zero-based, as in Calendar.MONTH. Together these three fields choose which plan
     * rows are listed.
     */
    private int mYear;  //Текущий год для фильтра
    private int mMonth; //Месяц
    private int mDay;   //День
    private Button butPathDat;
    /**
     * Stays at -1 until a context menu has been opened on a row.
     */
    private int selPos = -1; //Позиция выбранной строки
    static final int DATE_DIALOG_ID = 0;
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
	private final ComMod comMod = new ComMod();
    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ComMod.flagBlack) setTheme(android.R.style.Theme);
        setContentView(R.layout.path);
        butPathDat = (Button) findViewById(R.id.butPathDat);
        listPath = (ListView) findViewById(R.id.listPath);
        registerForContextMenu(listPath);
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getReadableDatabase();
    }
    
    
    /** Actions onResume*/
    @Override
    protected void onResume() {
  	    super.onResume();
  	    final Calendar c;
  	        
  	    // The last chosen date is kept in ComMod, so coming back to the screen shows the same day.
  	    mYear = comMod.getYearPath();
  	    mMonth = comMod.getMonthPath();
  	    mDay = comMod.getDayPath();
        
        // A year of 0 means no date is stored yet, so today's date is used instead.
        if (mYear==0) {
        	c = Calendar.getInstance();
        	mYear = c.get(Calendar.YEAR);
        	mMonth = c.get(Calendar.MONTH);
        	mDay = c.get(Calendar.DAY_OF_MONTH);
        }
        // The button label and the stored date are refreshed on every resume, then the list is
        // queried again for that day.
        displayPathD();
        loadPath(); //Перезагружае записи
    }
    
    
    
 // Обработчик для выбора даты
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(final DatePicker view, final int year,
                                  final int monthOfYear, final int dayOfMonth) {
                // Picking a date repeats the resume sequence: the date is shown and stored, then
                // the list is queried again.
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                
                displayPathD();
                loadPath();
            }
        };
    
    
    
    /** Контекстное меню*/
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	getMenuInflater().inflate(R.menu.path_menu, menu);
    	final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	// Saved for onContextItemSelected, which moves curPath to this row before reading it.
    	selPos = info.position;
    }
    
    
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
   	  switch (item.getItemId()) {	  	
   	  case R.id.goto_zakaz: /** Переход в заказ */
   		// Client code and name are taken from the pressed row and committed under "klcode" and
   		// "klname" before Zakaz is started.
   		curPath.moveToPosition(selPos);
   		comMod.setKlCode(curPath.getString(curPath.getColumnIndexOrThrow("codekl")));
   		comMod.setKlName(curPath.getString(curPath.getColumnIndexOrThrow("name")));
   		
   		ComMod.setZakazEditor.putString("klcode", comMod.getKlCode());
		ComMod.setZakazEditor.putString("klname", comMod.getKlName());
		ComMod.setZakazEditor.commit();
		
       	Intent intent = new Intent();
   	    intent.setClass(Path.this, Zakaz.class);
   	    startActivity(intent);
 	    return true;
 	    
   	  // Makes the same client selection as the order item, then starts Dolg.
   	  case R.id.goto_dolg: /** Переход в задолженность */
   		curPath.moveToPosition(selPos);
   		comMod.setKlCode(curPath.getString(curPath.getColumnIndexOrThrow("codekl")));
   		comMod.setKlName(curPath.getString(curPath.getColumnIndexOrThrow("name")));
   		
   		ComMod.setZakazEditor.putString("klcode", comMod.getKlCode());
		ComMod.setZakazEditor.putString("klname", comMod.getKlName());
		ComMod.setZakazEditor.commit();

 	    Intent intent0 = new Intent();
 	    intent0.setClass(Path.this, Dolg.class);
 	    startActivity(intent0);
 	    return true;
 	    
   	  case R.id.kl_info_path:  
   		  curPath.moveToPosition(selPos);
   		  // Only the static ComMod.codeKlPath is set here; nothing is written through the editor
   		  // before KlInfoTabPath starts.
   		  ComMod.codeKlPath = curPath.getString(curPath.getColumnIndexOrThrow("codekl"));
   		  startActivity(new Intent().setClass(Path.this, KlInfoTabPath.class));
   		  return true;

   	  default:
   		return super.onContextItemSelected(item);
      }
    }

    
    
    /** Отобразить выбранную дату
     *  
     */
    public void displayPathD() {
        // The label reads "Дата " followed by day, month and year, with the month shifted up from
        // zero-based: mDay 5 and mMonth 2 give "Дата 05.03." followed by the year. The date is
        // also copied into ComMod and committed as "daypath", "monthpath" and "yearpath", and
        // onResume reads it back through ComMod's getters.
        butPathDat.setText("Дата "
        				+new StringBuilder().append(String.format("%02d", mDay)).append(".")
                		.append(String.format("%02d",mMonth+1)).append(".")
                		.append(String.format("%02d",mYear)));
        comMod.setDayPath(mDay);
        comMod.setMonthPath(mMonth);
        comMod.setYearPath(mYear);
        
        ComMod.setZakazEditor.putInt("daypath", comMod.getDayPath());
        ComMod.setZakazEditor.putInt("monthpath", comMod.getMonthPath());
        ComMod.setZakazEditor.putInt("yearpath", comMod.getYearPath());
        
        ComMod.setZakazEditor.commit();

    }
    
    
    /** Create DateDialog
     * 
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
        case DATE_DIALOG_ID:
        	// showDialog builds this dialog on the first request for the id and reuses it
        	// afterwards, so these fields set only its first starting date.
        	return new DatePickerDialog(this,
                        mDateSetListener,
                        mYear, mMonth, mDay);
        }
        // Any other id yields no dialog.
        return null;
    }
    
    
    /** Обработка нажатия кнопки даты
     * 
     */
    public void butOnClick(final View v) {
	  // Public and taking a View, so a layout can bind it as a click handler; only butPathDat
	  // opens the date dialog.
	  switch (v.getId()) {
	  case R.id.butPathDat:
	     showDialog(DATE_DIALOG_ID);
	  break;
	  }
	}
    
    /** ListView
     * 
     */
    private void loadPath() {
        // Создаем адаптер ListView из Cursor заполнение происходит в
        // соответствии с разметкой path_row
        curPath = getPath();
        // The columns visitdate, name and status fill the three text views of each path_row, in
        // that order.
        final String[] from = new String[] {
        		"visitdate",
        		"name",
        		"status"
        		};
        final int[] to = new int[] { 
        		R.id.textVisitDate,
        		R.id.textVisitKl,
        		R.id.textStatus
        		};
        final SimpleCursorAdapter adpPath = new SimpleCursorAdapter(this, R.layout.path_row, curPath, from, to);
        
        // Each call builds a new cursor and adapter for the current date, and curPath then refers
        // to the rows shown, which the context-menu handler reads.
        listPath.setAdapter(adpPath);

    }
    
  //Запросить план визитов на выбранную дату
    private Cursor getPath() {
    	// Builds the text key matched against visitdate as day.month.year with two digits each.
    	// The month is shifted up from zero-based, and 2000 is taken off the year, which leaves
    	// two digits for years 2000 to 2099.
    	final String PathStr = new StringBuilder().append(String.format("%02d", mDay)).append(".")
                .append(String.format("%02d",mMonth+1)).append(".")
                .append(String.format("%02d",mYear-2000)).toString();
  	    
  	    //Упорядочиваем по дате
        final String orderBy = "visitdate" + " COLLATE LOCALIZED ASC";
      //Выбираем только те строки, которые нужны
        final String selection = "visitdate" + " = ?"; //Период
        // The date is passed as a bound argument for the "?" placeholder rather than spliced into
        // the SQL.
        final String[] selectionArgs = new String[]{PathStr}; //Меняем переменные на фактические
        //Запрос в базу возвращает курсор на требуемые данные
        if ( MyDB.isOpen() ) {
            // All columns are returned because the menu handler also reads codekl; when the
            // database is closed, getPath returns null instead.
            return MyDB.query("plan", null, selection, selectionArgs, null, null, orderBy);
        } else return null;
    }


}
