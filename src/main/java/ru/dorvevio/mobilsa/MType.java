package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

// Класс вида оплат на отдельном экране
public final class MType extends Activity {
	private final ComMod comMod = new ComMod();
	private DBHelper MyDBHelper;					// Класс для использования БД
	private SQLiteDatabase MyDB;					// База данных
	
	private Integer selectMode=1; 					// Режим выбора вида оплаты
	// 2 - для накладной
	// иначе - для заказа

	private ListView listMT;						// Список видов оплат
	private Cursor curMT;							// Курсор видов оплат
	private SimpleCursorAdapter adpMT;				// Адаптер видов оплат

	/**
	 * Вызывается при создании активити.
	 * Подготовка: инициализация списка видов оплат ...
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);                                
			
		setContentView(R.layout.mtype);

		selectMode = getIntent().getExtras().getInt("mode");

		listMT = (ListView) findViewById(R.id.listMT);
        listMT.		setOnItemClickListener(myItemClickListener);

        // Класс для работы с базой (БД)
    	MyDBHelper = new DBHelper(this, comMod.getVerDB());

        // Получаем базы для работы
        MyDB = MyDBHelper.getReadableDatabase();
}

	// Дейстие при выборе радактируемой строки в списке
	private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View view,
				int position, long id) {

				if(selectMode==2){
					//nakl
					curMT.moveToPosition(position);

					comMod.setNakladMTCode(curMT.getString(curMT.getColumnIndexOrThrow("codem")));
					comMod.setNakladMTName(curMT.getString(curMT.getColumnIndexOrThrow("shortname")));

					//Сохраняем данные
					ComMod.setNakladEditor.putString("mtcode", comMod.getNakladMTCode());
					ComMod.setNakladEditor.putString("mtname", comMod.getNakladMTName());
		            ComMod.setNakladEditor.commit();  
				} else {
					// ZAKAZ
					curMT.moveToPosition(position);
					comMod.setMTCode(curMT.getString(curMT.getColumnIndexOrThrow("codem")));
					comMod.setMTName(curMT.getString(curMT.getColumnIndexOrThrow("shortname")));

					//Сохраняем данные
					 ComMod.setZakazEditor.putString("mtcode", comMod.getMTCode());
					 ComMod.setZakazEditor.putString("mtname", comMod.getMTName());
		             ComMod.setZakazEditor.commit();  
				}
				finish();
		}
	};

	/**
	 * Вызывается при отображении активити на экране.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadMT();
	}

	/**
	 * Загрузка адаптера и курсора
	 */
	private void loadMT() {
		Cursor oldMT = curMT;
		curMT = getMT();

		// Поля из курсора, которые хотим отображать в списке
		String[] from = new String[] { "shortname" };
		// Поля из *.xml, куда пойдет отображение. Должны быть TextView либо ImageView
		int[] to = new int[] { R.id.textMTName };

		// создаем адаптер
		adpMT = new SimpleCursorAdapter(this, R.layout.mtype_row, curMT, from, to);

		listMT.setAdapter(adpMT);
		if (oldMT != null) oldMT.close();
	}

	// Выборка видов оплат
	private Cursor getMT() {

		String srt = "shortname" +" COLLATE LOCALIZED ASC";

	    Cursor crs=null;
	    if (MyDB.isOpen()) {
	    	crs = MyDB.query("moneylist", null, null, null, null, null, srt);
	    }
		return crs;
	}

	@Override
	protected void onDestroy() {
		if (curMT != null) curMT.close();
		MyDBHelper.close();
		super.onDestroy();
	}
	
}
