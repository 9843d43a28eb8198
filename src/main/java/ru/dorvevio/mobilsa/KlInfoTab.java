/*
 * Builds a two-tab client screen in which the first tab hosts KlInfo and the second History2, each
 * started as its own activity inside the TabHost, with the first tab shown on open.
 */
package ru.dorvevio.mobilsa;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public final class KlInfoTab extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (ComMod.flagBlack) {
			setTheme(android.R.style.Theme);
		}

		setContentView(R.layout.kl_info_tab);

		TabHost tabHost = getTabHost();

		// Tab 1

		TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab1");

		tabSpec.setIndicator("Информация");
		tabSpec.setContent(new Intent(this, KlInfo.class));

		// Tab 2

		TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("tab2");
		tabSpec2.setIndicator("Последний заказ");
		tabSpec2.setContent(new Intent(this, History2.class));

		// Add tabs to Tab Host

		tabHost.addTab(tabSpec);
		tabHost.addTab(tabSpec2);

		tabHost.setCurrentTab(0);

	}
}
