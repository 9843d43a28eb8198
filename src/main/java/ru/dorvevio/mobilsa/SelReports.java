/*
 * Report chooser screen. Its two buttons start either the document list in Reports or VANReport,
 * and nothing else is loaded or kept here.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public final class SelReports extends Activity {
	//====================================================================
	// Загрузка
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.sel_reports);
		// - - - - - - - - - - - - - - - - - - - - -
	}
	//- - - - - - - - - -
	@Override
	protected void onResume() {
		super.onResume();
	}
	//====================================================================
	// обработчики нажатий кнопок
	public void butOnClick(View v) {
		// The view's id picks the screen to start, and a click from any other id does nothing.
		switch (v.getId()) {
			case (R.id.butListDoc) : {
				startActivity(new Intent().setClass(this,Reports.class));
				break;
			}
			case (R.id.butOstVAN) : {
				startActivity(new Intent().setClass(this,VANReport.class));
				break;
			}
		}
	}
} // конец класса
