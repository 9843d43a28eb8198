/*
 * Shows a full-size product photo. onCreate binds the image view and opens a DBHelper with
 * ComMod's database version. Each onResume checks whether isOrg2() is true or the organisation ID
 * is 8. If so, it reads the "code" column of the current row of the shared cursor ComMod.curPrice
 * and loads the JPEG of that name.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;

public final class BigImg extends Activity {

    private ImageView imgBig ;
    private DBHelper MyDBHelper;
    private ComMod comMod = new ComMod();
    /**
     * Read once when the activity is constructed. Null means there is no image directory.
     */
    private String dirImg = ComMod.getDirImg();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.big_img);

        imgBig = findViewById(R.id.imgBig);
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // The cursor must already sit on a row here. Otherwise the image view keeps whatever the
        // layout set.
        if (comMod.isOrg2()  ||  comMod.getOrgID() == 8) {
            videoImg(ComMod.curPrice.getString(ComMod.curPrice.getColumnIndexOrThrow("code")));
        }
        
    }

    /**
     * Looks for artikul plus ".jpg" inside dirImg, so code A12 maps to A12.jpg. A missing file or
     * a null directory shows the nofoto drawable.
     */
    public void videoImg(String artikul) {
        if (dirImg != null) {
            File fImg = new File(dirImg, artikul + ".jpg");
            if (fImg.exists()) 
                imgBig.setImageDrawable(Drawable.createFromPath(fImg.getAbsolutePath()));
            else
                imgBig.setImageDrawable(getResources().getDrawable(R.drawable.nofoto));
        } else imgBig.setImageDrawable(getResources().getDrawable(R.drawable.nofoto)); 
    }

}
