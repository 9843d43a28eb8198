/*
 * Shows an information screen with the app label, version, device serial number, Android ID and a
 * licence line. The licence line depends on the organisation ID held by ComMod. The version comes
 * from the package manager at run time. One button opens the app's store page and closes the
 * screen.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class About extends Activity {

    private final  ComMod comMod = new ComMod();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        TextView tView = findViewById(R.id.textAbout);
        // The text is built once in onCreate. If the version lookup fails, the parentheses stay
        // empty.
        String text = getString(R.string.app_label)
                + " " + getString(R.string.ver_string )+" (" + getVersionName() + ")\n" +
                "мобильная система сбора заказов\n" +
                "Copyright 2011,2022  Иван Петров\n" +
                "тел. +7(000)000-00-00\n" +
                "E-mail: info@author.example\n\n" +
                "Серийный номер " + comMod.getDevID() + "\n" +
                "Android ID " +comMod.getAndroidID()+"\n\n";

        // An organisation ID of -1 selects the demo notice. Any other value prints the licence
        // holder name from getLicName().
        if (comMod.getOrgID() == - 1) {
            text += "Демонстрационная версия \n";            
        } else {
            text += "Право использования данного экземпляра программы принадлежит " +
                comMod.getLicName() + "\n";
        }
        tView.setText(text);

        Button butNewVer = findViewById(R.id.butNewVer);
        butNewVer.setOnClickListener(listNew);

    }

    /**
     * Opens the store entry through an ACTION_VIEW intent. finish() then closes this screen, so
     * returning from the store goes back to the screen below it.
     */
    private View.OnClickListener listNew = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=ru.dorvevio.mobilsa"));
            startActivity(intent);
            finish();
        }
    };


    /**
     * Any exception from the package lookup is swallowed, and the initial empty string is
     * returned.
     */
    private String getVersionName() {
        String rezult = "";
        try {
            PackageInfo pi=getPackageManager().
                getPackageInfo(getPackageName(), 0);
            rezult=pi.versionName;
        } catch (Exception e) {

        }
        return rezult;
    }

}
