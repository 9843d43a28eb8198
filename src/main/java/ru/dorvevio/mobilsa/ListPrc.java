package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

// Класс радактирования таблицы цен на отдельном экране
public final class ListPrc extends Activity {
	private final ComMod comMod = new ComMod();
	private DBHelper MyDBHelper;					// Класс для использования БД
	private SQLiteDatabase MyDB;					// База данных
	private ListView listPrc;						// Таблица цен
	private Cursor curPrc;							// Курсор ТП
	private SimpleCursorAdapter adpPrc;				// Адаптер ТП

	/**
	 * Вызывается при создании активити.
	 * Подготовка: инициализация таблицы цен ...
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);                                
			
		setContentView(R.layout.listprc);

		listPrc = (ListView) findViewById(R.id.listPrc);
        listPrc.		setOnItemClickListener(myItemClickListener);

        // Класс для работы с базой (БД)
    	MyDBHelper = new DBHelper(this, comMod.getVerDB());

        // Получаем базы для работы
        MyDB = MyDBHelper.getReadableDatabase();
}

	// Дейстие при выборе радактируемой строки в списке
	private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View view,
				int position, long id) {

			curPrc.moveToPosition(position);
			comMod.setPrcName(curPrc.getString(curPrc.getColumnIndexOrThrow("pricename")));
			ComMod.setZakazEditor.putString("prcname", comMod.getPrcName(1,false));
	        ComMod.setZakazEditor.commit();  
			finish();
		}
	};

	/**
	 * Вызывается при отображении активити на экране.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadPrc();
	}

	/**
	 * Загрузка адаптера и курсора
	 */
	private void loadPrc() {
		curPrc = getPrc();

		// Поля из курсора, которые хотим отображать в списке
		String[] from = new String[] { "pricename" };
		// Поля из *.xml, куда пойдет отображение. Должны быть TextView либо ImageView
		int[] to = new int[] { R.id.textPrcName };

		// создаем адаптер
		adpPrc = new SimpleCursorAdapter(this, R.layout.listprc_row, curPrc, from, to);

		listPrc.setAdapter(adpPrc);
	}

	// Выборка различных названий прайсов
	private Cursor getPrc() {

		String srt = "pricename" +" COLLATE LOCALIZED ASC";

	    String[] projection = new String[] {"_id", "pricename"};
	    Cursor crs=null;
	    if (MyDB.isOpen()) {
	    	crs = MyDB.query(true, "price", projection, null, null, "pricename", null, srt, null);
	    }
		return crs;
	}
	
}
