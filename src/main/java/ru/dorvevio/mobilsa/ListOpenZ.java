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

// Класс открытых заказов по всем покупателям на отдельном экране
public final class ListOpenZ extends Activity {
	private final ComMod comMod = new ComMod();
	private DBHelper MyDBHelper;					// Класс для использования БД
	private SQLiteDatabase MyDB;					// База данных
	private ListView listPrc;						// Список покупателей
	private Cursor curPrc;							// Курсор для списка
	private SimpleCursorAdapter adpPrc;				// Адаптер списка
	private TextView textItSumOpenZ;

	/**
	 * Вызывается при создании активити.
	 * Подготовка: инициализация списка покупателей ...
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);                                
		setContentView(R.layout.list_open_z);

		listPrc = (ListView) findViewById(R.id.listOpenZ);
        listPrc.		setOnItemClickListener(myItemClickListener);
        textItSumOpenZ = (TextView) findViewById(R.id.textItSumOpenZ);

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
			String[] strs = curPrc.getString(curPrc.getColumnIndexOrThrow("pricename")).split(";");

			comMod.setKlCode(strs[0]);
			comMod.setKlName(curPrc.getString(curPrc.getColumnIndexOrThrow("name")));
			comMod.setPrcNameArh(curPrc.getString(curPrc.getColumnIndexOrThrow("pricename")));

	        // Сохраняет данные в настройках о документе
		    ComMod.setZakazEditor.putString("klcode", comMod.getKlCode());                    
		    ComMod.setZakazEditor.putString("klname", comMod.getKlName());                      
		    ComMod.setZakazEditor.commit();  
			Intent intent = new Intent().setClass(ListOpenZ.this, ru.dorvevio.mobilsa.Zakaz2015.class);
			intent.putExtra("selMode", 1);  // Режим работы с данными в документе
			startActivity(intent);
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
		String[] from = new String[] { "name", "abscount" };
		// Поля из *.xml, куда пойдет отображение. Должны быть TextView либо ImageView
		int[] to = new int[] { R.id.textPrcName, R.id.textPrcInfo };

		// создаем адаптер
		adpPrc = new SimpleCursorAdapter(this, R.layout.list_open_z_row, curPrc, from, to);

		listPrc.setAdapter(adpPrc);
		adpPrc.setViewBinder(new InfoBinder());	// Для отображения суммы покупателей
		
		// Подсчитаем сумму заказов в ТП
		Double summ = 0.0;
		Integer cnt = 0;
		if(curPrc != null){
			cnt=curPrc.getCount(); 
			for(int x=0;x<cnt;x++){
				curPrc.moveToPosition(x);
				summ+= curPrc.getDouble(curPrc.getColumnIndexOrThrow("docsum"));
			}
		}
		textItSumOpenZ.setText("Всго "+cnt.toString()+" заказов на сумму "+ComMod.fSum.format(summ));
	}

	// Выборка открытых заказов, сгруппированных по прайсу покупателя
	private Cursor getPrc() {
	    String[] projection = {"p.[_id]","k.[name] AS name","p.[pricename]","COUNT(p.kol) AS abscount","SUM(p.[kol]*p.[cen]) AS docsum"};
	    Cursor crs=null;
	    if (MyDB.isOpen()) {
	    	crs = MyDB.query("zakaz p, klient k", projection, "(p.[kol] <> 0)AND(p.[pricename] like k.[code] || '%')", null, "p.[pricename]", null, "p.[pricename] COLLATE LOCALIZED ASC", null);
	    }
		return crs;
	}

	//+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Для отображения суммы покупателей
	private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
		
		public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
			if (aView.getId() != R.id.textPrcInfo)
				return false;
			Double summ=aCursor.getDouble(aCursor.getColumnIndexOrThrow("docsum"));

			((TextView) aView).setText("Кол-во позиций: " + aCursor.getString(aColumnIndex)+"\nСумма документа: "+ComMod.fSum.format(summ));
			return true;
		}
	}
	//+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

}
