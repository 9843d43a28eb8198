/*
 * A product detail screen that edits one row of the order or price table with a calculator keypad.
 * It shows the row's price, stock and last order, and writes quantity, discount, markup and
 * shelf-life date back to SQLite. The current row is the shared cursor ComMod.curPrice at
 * ComMod.selPosPrice. videoPos copies that row into the fields and widgets, the keypad methods
 * edit the sCount text, and saveCount writes it to the table chosen in onCreate, requeries the
 * cursor and checks order-sum limits. The list, row navigation, menu and discount or markup
 * buttons call saveCount before they act, because videoPos later reloads sCount from the stored
 * kol.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class Select extends Activity {
     /**
      * Opened writable in onCreate and used by every query and update here; the read helpers check
      * isOpen and return 0.0 when it is closed.
      */
     private SQLiteDatabase MyDB;
     private DBHelper MyDBHelper;
     /**
      * Target table for all updates and sums: "zakaz" when the selMode extra is 1, otherwise
      * "price".
      */
     private String selTab="";
     /**
      * Dialog id that LoadLastCountTask shows before it runs and removes when it finishes.
      */
     static final int PROGRESS_DIALOG_ID =3;
     /**
      * Quantity as typed text; the keypad methods edit it, videoPos reloads it from column kol,
      * and saveCount parses it with Double.parseDouble.
      */
     private String  sCount="0";
     /**
      * Step used by the plus-MP and minus-MP buttons, read from column mip; it stays 1.0 only
      * until the first videoPos.
      */
     private Double  mip=1.0;
     /**
      * Percentage of the current row: a positive value lowers the shown price and a negative one
      * raises it, as computed for ocen in videoPos.
      */
     private Double  sale=0.0;
     /**
      * Passed with selMode==1 to getPrcName, whose result fills the pricename filter of every
      * query and update here.
      */
     private Integer selectMode;
     /**
      * Shelf-life date of the current row; videoPos sets it from finish_dat or to 2000-01-01
      * 00:01:01 when that column is null or unparsable, and showDocDat treats that day as unset.
      */
     private Calendar finishDat=Calendar.getInstance();
     private Button  butFinishDat;
     private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
     /**
      * Used only for the log lines in showDocDat.
      */
     private final SimpleDateFormat localDF2= new SimpleDateFormat("yyyy-MM-dd H:M:S");
     /**
      * Single format for column finish_dat, used both to parse it in videoPos and to write it in
      * saveCount and saveFinishDat.
      */
     private final SimpleDateFormat  dbDF= new SimpleDateFormat("yyyy-MM-dd");

     // инфа по последнему заказу
     private Double lastCount=0.0;
     /**
      * Price of the last order for the current product, shown after lastCount in the info text.
      */
     private Double lastCen=0.0;
     private String lastCode="";
     /**
      * Code of the current row, set by videoPos; the loadLast methods query only when it differs
      * from lastCode and otherwise return the held value.
      */
     private String selCode="";

     /**
      * Compared with getOrgID to choose the image layout and enable the image features.
      */
     static final int orgNP=8;

     // загрузка истории последнего заказа
     private class LoadLastCountTask extends AsyncTask<String, Integer, Boolean> {
      @Override
      protected Boolean doInBackground(String... params) {
        // Runs off the UI thread and writes both fields directly; the Boolean result is not used
        // by onPostExecute.
        lastCount = loadLastCount();
        lastCen = loadLastCen();
        return null;
      }


      @Override
      public void onProgressUpdate(Integer... progress) {}

      @Override
      public void onPostExecute(Boolean result) {
        // Pairs with showDialog in onPreExecute so the progress dialog covers the whole load.
        removeDialog(PROGRESS_DIALOG_ID);
      }

      @Override
      public void onPreExecute() {showDialog(PROGRESS_DIALOG_ID);
      }
    }

     // текущие настройки
     private final ComMod comMod 	= new ComMod();
     /**
      * Folder searched for product images; when it is null videoImg always shows the nofoto
      * drawable.
      */
     private String dirImg = ComMod.getDirImg();


     /**
      * 1 selects table zakaz in onCreate and makes getPrcName get true as its second argument.
      */
     private Integer selMode =0;

     //виджеты сцены
     private ImageView imgSV;
     private TextView textCountT;
     private TextView textInfoT1;
     private TextView textInfoT;

     public Select() {}

     //large img
     private void bigVideo() {
         // Starts BigImg with no extras.
         Intent intent = new Intent().setClass(this, BigImg.class);
         startActivity(intent);
     }


     private View.OnLongClickListener myLongClickListener = new View.OnLongClickListener() {
       // Returning false reports the long click as not consumed.
       public boolean onLongClick(View v) {
         bigVideo();
         return false;
       }
     };

     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // The theme is applied before setContentView so the inflated layout uses it.
         if (ComMod.flagBlack) setTheme(android.R.style.Theme);
         MyDBHelper =new DBHelper(this, comMod.getVerDB());
         // The same writable handle is used for the activity's whole life.
         MyDB = MyDBHelper.getWritableDatabase();


         // режим (сразу из Price)
         Bundle b = getIntent().getExtras();
         // getInt returns 0 when a key is absent, so a missing "selMode" extra selects table
         // price.
         selectMode = b.getInt("mode");
         selMode=b.getInt("selMode",0);
         if (selMode ==1)
              {Log.i("z2015 sel", selMode.toString());
          selTab ="zakaz"; }
         else
              { Log.i("z2015 sel", selMode.toString());
                selTab ="price";}

         // select_plus, the layout with the thumbnail, is used when isOrg2 is true and images are
         // enabled, or when the organization is orgNP; the same test guards the long click and
         // videoImg.
         if ((comMod.isOrg2())&&(ComMod.flagUseImg))  setContentView(R.layout.select_plus);
         else if (comMod.getOrgID()==orgNP) setContentView(R.layout.select_plus);
         else  setContentView(R.layout.select);

           // дата обработки возврата
           butFinishDat=(Button)findViewById(R.id.butFinishDat);
           // The shelf-life date button is shown only for isOrg2 in return mode; elsewhere it is
           // GONE and has no listener.
           if (comMod.isOrg2()  &&  comMod.getFlagReturn()) {
               butFinishDat.setVisibility(View.VISIBLE);
               butFinishDat.setOnClickListener(listFinishDat);

           } else   butFinishDat.setVisibility(View.GONE);

           // textNameT1 receives the product name and textNameT the multi-line info built in
           // videoPos.
           textInfoT1 = (TextView)findViewById(R.id.textNameT1);
           textInfoT = (TextView)findViewById(R.id.textNameT);

           textCountT = (TextView)findViewById(R.id.textCountT);



           imgSV=(ImageView) findViewById(R.id.imgSV);

         if  ((comMod.isOrg2()&&(ComMod.flagUseImg))||(comMod.getOrgID()==orgNP)) {
             imgSV.setLongClickable(true);
             imgSV.setOnLongClickListener(myLongClickListener);
         };


         // Fills the screen from the row at ComMod.selPosPrice, so the shared cursor and position
         // must be valid before this activity starts.
         videoPos();
     }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.select_menu, menu);
            return true;
  }

  // обработка нажатий меню
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item saves first: the dialog handlers end in videoPos, which reloads sCount from
        // kol, so digits not yet saved would be lost.
        switch (item.getItemId()) {
          case R.id.itPlusAll:
               saveCount();
               runPlusAll();
               return true;

            case R.id.itPlusGrup:
                saveCount();
                runPlusGrup();
                return true;

            case R.id.itSaleAll:
                saveCount();
                runSaleAll();
                return true;

            case R.id.itSaleGrup:
                saveCount();
                runSaleGrup();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


// ------------------------------- функции -------------------------------------------------
 public void videoCount()
       {
         textCountT.setText("Кол-во = "+sCount);
       }


  public void videoPos()
        {
          Log.i("z2015 sel",  "001");
	  // Repositions the shared cursor, since other code, including requery calls here, may have
	  // moved it.
	  ComMod.curPrice.moveToPosition(ComMod.selPosPrice);
          Log.i("z2015 sel",  "002");
          // Reads kol as text so the keypad can keep appending digits to it.
          sCount=ComMod.curPrice.getString(ComMod.curPrice.getColumnIndexOrThrow("kol"));
          mip=ComMod.curPrice.getDouble(ComMod.curPrice.getColumnIndexOrThrow("mip"));
          sale=ComMod.curPrice.getDouble(ComMod.curPrice.getColumnIndexOrThrow("sale"));
 	  selCode=ComMod.curPrice.getString(ComMod.curPrice.getColumnIndexOrThrow("code"));
          // последний заказ
          lastCount = loadLastCount();
          lastCen = loadLastCen();
	  // набираем и выодим инфу по текущему товару
          Double bc=ComMod.curPrice.getDouble(ComMod.curPrice.getColumnIndexOrThrow("boxcontrol"));  // кратность МП
           String bcs="";
           if (bc>1) bcs="   МП "+ComMod.fCount.format(bc);
                else bcs="";
          // A non-empty declaration gets two newlines so the stock line that follows stands apart.
          String decl=ComMod.curPrice.getString(ComMod.curPrice.getColumnIndexOrThrow("decl")).trim();
          if (!decl.equalsIgnoreCase("")) {decl+="\n\n";  };

          // дата окончания годности
          try {if (!ComMod.curPrice.isNull(ComMod.curPrice.getColumnIndexOrThrow("finish_dat")))
                    {finishDat.setTime(dbDF.parse(ComMod.curPrice.getString(ComMod.curPrice.getColumnIndexOrThrow("finish_dat"))));}
               else { Calendar c=Calendar.getInstance(); c.set(2000, Calendar.JANUARY, 1, 0, 1, 1); finishDat.setTime(c.getTime()); };
          }
          catch (ParseException e) { Calendar c=Calendar.getInstance(); c.set(2000, Calendar.JANUARY, 1, 0, 1, 1); finishDat.setTime(c.getTime()); };


          textInfoT1.setText(ComMod.curPrice.getString(ComMod.curPrice.getColumnIndexOrThrow("name")));

           // Info text: group, declaration, stock, pack size, optional batch multiple, and the
           // last order as count x price.
           String sinfo=ComMod.curPrice.getString(ComMod.curPrice.getColumnIndexOrThrow("grup"))+"\n"+decl
                  +"Ост. "+ComMod.fCount.format(ComMod.curPrice.getDouble(ComMod.curPrice.getColumnIndexOrThrow("ostkol")))
                  +"   Упак. "+ComMod.fCount.format(mip)+bcs
                  +"   ПП "+ComMod.fCount.format(lastCount)+" x "+ComMod.fSum.format(lastCen)+"\n";

           Double cen=ComMod.curPrice.getDouble(ComMod.curPrice.getColumnIndexOrThrow("cen"));
           // Discounted price from the raw price: cen 200 with sale 10 gives 180, and with sale -5
           // gives 210.
           Double ocen=cen*((100.0-sale)/100.0);
           String scen="";
           // Displayed base price with the global percentage ComMod.procPrice: cen 200 with
           // procPrice 5 gives 210; ocen is still computed from cen, not newcen.
           Double newcen=cen*((100+ComMod.procPrice)/100.0);
           // Organization 7 formats the price with fCen3 instead of fSum.
           if  (comMod.getOrgID()==7)  scen=ComMod.fCen3.format(newcen);
              else   scen=ComMod.fSum.format(newcen);
           // The three sign cases of sale cover every value, so exactly one price line is
           // appended.
           if (sale>0.0) sinfo=sinfo+"Цена "+scen +" - "+ComMod.fCount.format(sale)+"% = "+ComMod.fSum.format(ocen);
           if (sale<0.0) sinfo=sinfo+"Цена "+scen +" + "+ComMod.fCount.format(-sale)+"% = "+ComMod.fSum.format(ocen);
           if (sale==0.0) sinfo=sinfo+"Цена "+scen;
          if  (comMod.getOrgID()==7)
           {
               // For organization 7 a purchase price line is added, but only when zcen is not
               // zero.
               Double zcen=ComMod.curPrice.getDouble(ComMod.curPrice.getColumnIndexOrThrow("zcen"));  // показываем закупку
              if (zcen.compareTo(Double.valueOf(0))!=0) sinfo+="\nЗакуп.цена "+ComMod.fCen3.format(zcen);
           };

           textInfoT.setText(sinfo);

           if  ((comMod.isOrg2()&&(ComMod.flagUseImg))||(comMod.getOrgID()==orgNP))
              {String scode=ComMod.curPrice.getString(ComMod.curPrice.getColumnIndexOrThrow("code"));
               videoImg(scode);
               };
           // Keeps the date button label in step with finishDat for each row shown.
           if (comMod.isOrg2()  &&  comMod.getFlagReturn()) butFinishDat.setText(getString(R.string.stFinishDat)+": "+localDF.format(finishDat.getTime()));
           Log.i("z2015 sel",  "003");
           videoCount();
        }


 // получение последнего заказа
 public void getLastCount()
       {
        // Fills lastCount and lastCen in the background behind the progress dialog.
        new LoadLastCountTask().execute();
       }

  /**
   * Returns the ostkol column of the first history2 row, sorted by name, whose mip column equals
   * the client code and whose code column equals selCode; it returns 0.0 when no row matches or
   * the database is closed.
   */
  public Double loadLastCount()
  	{       if (!selCode.equalsIgnoreCase(lastCode))
                 {
                  String sortOrder="name"+" COLLATE LOCALIZED ASC";
                  String sel="("+"mip"+" = ?) AND ("+"code"+" = ?)";
         	  String[] args=new String[] {comMod.getKlCode(),selCode};
                  Double rez=0.0;
                  if (MyDB.isOpen())
		  {
		   // The null projection fetches every column; only ostkol is read.
		   Cursor c=MyDB.query("history2", null, sel, args, null, null, sortOrder);
                   if (c!=null)
		     {
                   if (c.moveToFirst())
                       {
                        rez=c.getDouble(c.getColumnIndexOrThrow("ostkol"));
                       }
                   c.close();
                      };
                    }
               return(rez);
		 }
             else
              {return(lastCount);}
        }

   /**
    * Same query as loadLastCount, but it returns the cen column of the first matching row.
    */
   public Double loadLastCen()
  	{       if (!selCode.equalsIgnoreCase(lastCode))
                   {String sortOrder="name"+" COLLATE LOCALIZED ASC";
                  String sel="("+"mip"+" = ?) AND ("+"code"+" = ?)";
         	  String[] args=new String[] {comMod.getKlCode(),selCode};
                  Double rez=0.0;
                  if (MyDB.isOpen())
		  {
		   Cursor c=MyDB.query("history2", null, sel, args, null, null, sortOrder);
                   if (c!=null)
		     {
                   if (c.moveToFirst())
                       {
                        rez=c.getDouble(c.getColumnIndexOrThrow("cen"));
                       }
                   c.close();
                      }
                    }
               return(rez);
                }
             else
              {return(lastCen);}
        }



  // видеть эскиз текущего товара
  public void videoImg(String scode)
           {if (dirImg!=null)
               {
               // The image is looked up as <code>.jpg in dirImg; a missing file or folder shows
               // the nofoto drawable.
               File fil=new File(dirImg,scode+".jpg");
               if (fil.exists())
                  {
                    Drawable dr= Drawable.createFromPath(fil.getAbsolutePath());
                    imgSV.setImageDrawable(dr);}
                   else
                       {imgSV.setImageDrawable(getResources().getDrawable(R.drawable.nofoto));}
               }
           else
                    {imgSV.setImageDrawable(getResources().getDrawable(R.drawable.nofoto));};
           }
   // кнопки калькулятора
   public void pBut(String key)
        {
	  // A lone "0" is replaced rather than extended: "0" then 5 gives "5", then 7 gives "57".
	  if (sCount.equalsIgnoreCase("0")) sCount=key;
                else sCount+=key;
           videoCount();
        }

   /**
    * Adds a dot only if none is present, so the text never has two.
    */
   public void pButDot()
        {if (!sCount.contains("."))
	  {
           sCount+=".";
           videoCount();
          }
        };

  public void pButDel()
        {
	// Removes the last character, and also a trailing dot left behind: "12.5" becomes "12." and
	// then "12"; a single character resets to "0".
	if (sCount.length()>1) {
           sCount=sCount.substring(0,sCount.length()-1);
           if ((sCount.endsWith("."))&&(sCount.length()>1)) {
               sCount=sCount.substring(0,sCount.length()-1);
           };
           videoCount();
        } else { sCount="0";
                 videoCount();
                } ;
        }

   public void pButClear()
        {
         sCount="0";
         videoCount();
        }


   public void pButPlusMP()
        {
         // Double.toString always leaves a fractional part: "3" with mip 6.0 becomes "9.0".
         Double dCount=Double.parseDouble(sCount);
         dCount+=mip;
         sCount=Double.toString(dCount);
         videoCount();

        }

    public void pButMinusMP()
        {
         // Applied only if the result stays above zero: "6" with mip 6 would give 0, so the count
         // is left unchanged.
         Double dCount=Double.parseDouble(sCount)-mip;
         if (dCount > 0) {sCount=Double.toString(dCount);      videoCount(); };
        }

  public void pButPlus1()
        {
         Double dCount=Double.parseDouble(sCount);
         dCount+=1;
         sCount=Double.toString(dCount);
         videoCount();
        }

    public void pButMinus1()
        {
         // Same floor as pButMinusMP with a step of 1: "1" stays "1".
         Double dCount=Double.parseDouble(sCount)-1;
         if (dCount > 0) {sCount=Double.toString(dCount);      videoCount(); };
        }

   // сохр кол-во в базе
   public void saveCount()
   { Double kol=Double.parseDouble(sCount);

     if (!kol.isNaN())
	{
  	 // Moves back to the current row, because an earlier requery may have left the shared cursor
  	 // elsewhere.
  	 ComMod.curPrice.moveToPosition(ComMod.selPosPrice);

           String sid=ComMod.curPrice.getString(ComMod.curPrice.getColumnIndexOrThrow("code"));
           String factory=ComMod.curPrice.getString(ComMod.curPrice.getColumnIndexOrThrow("factory"));
          // ограничение по кратности  МП
          Double bc=ComMod.curPrice.getDouble(ComMod.curPrice.getColumnIndexOrThrow("boxcontrol"));
            // ограничение по остаткам
           Double ost=ComMod.curPrice.getDouble(ComMod.curPrice.getColumnIndexOrThrow("ostkol"));
           Long idCurPrice;
           // Primary key of the row; with code and pricename it restricts the update to this one
           // row.
           idCurPrice=ComMod.curPrice.getLong(ComMod.curPrice.getColumnIndexOrThrow("id"));

         // Stock and batch checks apply only outside return mode.
         if (! comMod.getFlagReturn() )
             {   // только для заказов
                 // The stock clamp runs first and the batch rounding second, so the rounded value
                 // is the one stored: with stock 7 and batch 5, 9 becomes 7 and then 10.
                 kol=controlOstCount(kol,ost);
	         kol=controlBox(kol,bc);

              };

         // db update
         ContentValues cv = new ContentValues();
         cv.put("kol", kol);
         // In return mode the current finishDat is written with the quantity, so a row saved
         // without using the picker still gets a date.
         if (comMod.isOrg2() && comMod.getFlagReturn())  // дата окончания годности по умолчанию
            cv.put("finish_dat", dbDF.format(finishDat.getTime()));
         // A nonzero global percentage is stored as negative sale, the same convention the markup
         // dialogs use; getZSum then adds it to the sum.
         if (ComMod.procPrice!=0)   // спец.цена
			cv.put("sale", -ComMod.procPrice);

          String sel="("+"code"+" = ?)AND("+"id"+" = ?)AND("+"pricename"+" = ?)";
         //сравниваем по коду товара + id в прайсе
          String[] par=new String[] {sid,Long.toString(idCurPrice),comMod.getPrcName(selectMode,selMode==1)};
          // Updates only selTab, the table chosen in onCreate, on the key built above.
          MyDB.update(selTab, cv, sel, par);
          // Refreshes the shared cursor so videoPos and the list read the new kol.
          ComMod.curPrice.requery();
          // control sum
          controlSum(factory);
	}
   }

    /**
     * Writes only finish_dat for the current row, right after the picker confirms a date; it keys
     * on selCode from videoPos rather than rereading code.
     */
    public void saveFinishDat()
   {
           // первичный ключ записи для которой вводится дата
           // A requery by an earlier save leaves the cursor off the row, so it is moved back first.
           ComMod.curPrice.moveToPosition(ComMod.selPosPrice);
           Long idCurPrice;
           idCurPrice=ComMod.curPrice.getLong(ComMod.curPrice.getColumnIndexOrThrow("id"));
           // db update
         ContentValues cv = new ContentValues();
         cv.put("finish_dat", dbDF.format(finishDat.getTime()));
          String sel="("+"code"+" = ?)AND("+"id"+" = ?)AND("+"pricename"+" = ?)";
         //сравниваем по коду товара + id в прайсе
          String[] par=new String[] {selCode,Long.toString(idCurPrice),comMod.getPrcName(selectMode,selMode==1)};
          MyDB.update(selTab, cv, sel, par);
          ComMod.curPrice.requery();
    }

// рассчет суммы заказа
  public Double getZSum()
  {

    // Only rows of this price name with a positive kol count toward the order sum.
    String sel       =      "("+"pricename"+" = ?)AND("+"kol"+" > ?)";
    String[] args =new String[] {comMod.getPrcName(selectMode,selMode==1),"0"};
    Cursor c;

     if (MyDB.isOpen())
		{c=MyDB.query(selTab, null, sel, args, null, null, null);}
         else
          return 0.0;
     Double summ=0.0;
     Double sicena=0.0;
     Double sisale=0.0;
     // Each row adds kol*cen less kol*cen*sale/100: kol 3, cen 100, sale 10 adds 270, and sale -5
     // adds 315.
     for (int i = 0; i<c.getCount(); i++)
		     {
			c.moveToPosition(i);
			int ikol=c.getColumnIndexOrThrow("kol");
			int icen=c.getColumnIndexOrThrow("cen");
                        int isale=c.getColumnIndexOrThrow("sale");

			Double kol=c.getDouble(ikol);
			sicena=c.getDouble(icen);
                        sisale=c.getDouble(isale);

                        summ+=kol*sicena;
                        // предоставленная скидка
                        summ-= kol*((sicena*sisale)/100.0);
		     }
      // The result is 0.0 when the database is closed or no row matches.
      c.close();
      return summ;
  }

    // рассичтать сумму заказа по конкретному производителю
    public Double getZSumFactory(String factory)
    {
        // Same formula as getZSum, limited to rows whose factory column matches the argument.
        String sel       =      "("+"factory"+" = ?)AND("+"pricename"+" = ?)AND("+"kol"+" > ?)";
        String[] args =new String[] {factory,comMod.getPrcName(selectMode,selMode==1),"0"};
        Cursor c;

        if (MyDB.isOpen())
        {c=MyDB.query(selTab, null, sel, args, null, null, null);}
        else
            return 0.0;
        Double summ=0.0;
        for (int i = 0; i<c.getCount(); i++)
        {
            c.moveToPosition(i);
            Double vkol=c.getDouble(c.getColumnIndexOrThrow("kol"));
            Double vcen=c.getDouble(c.getColumnIndexOrThrow("cen"));
            Double vsale=c.getDouble(c.getColumnIndexOrThrow("sale"));
            // учет предоставленной скидки
            summ+=vkol*vcen;
            summ-=vkol*((vcen*vsale)/100.0);
        }
        c.close();
        return  summ;
    }
   // узнать сумму ограничений по клиенту
  public Double getLimitSum()
  {
       Cursor c;
       if (MyDB.isOpen())
         {
          // Reads maxsum for the current client code from table klient; only the first row is
          // used.
          c = MyDB.query("klient", new String[]{"_id","maxsum"}, "("+"code"+" = ?)", new String[] {comMod.getKlCode()}, null, null, null) ;
          // выбрать единственную запись
          Double rez=0.0;
          if (c != null) {if (c.getCount()>0) {c.moveToPosition(0);
                          rez=c.getDouble(c.getColumnIndexOrThrow("maxsum"));};
                          c.close();};
         // 0.0 when the client has no row; controlSum treats 0 as no client limit.
         return rez;
         } else return 0.0;
  }
    // узнать сумму ограничений по клиенту+производитель
    public Double getLimitSumFactory(String factory)
    {
        Double rez=0.0;
        Cursor c;
        // Limit for this client and manufacturer from table factlimit; 0.0 when no row exists.
        String sel="("+"klcode"+" = ?)AND("+"factory"+" = ?)";
        if (MyDB.isOpen())
        {
            c=MyDB.query("factlimit", null, sel, new String[]{comMod.getKlCode(),factory}, null, null, null);
            // выбрать единственную запись
            if (c != null) {if (c.getCount()>0) {c.moveToPosition(0);
                rez=c.getDouble(c.getColumnIndexOrThrow("limitsum"));};
                c.close();};
        }

        //---------------- возврат результата ----------------
        return  rez;
    }
    // контроль лимитов отгрузки
   public void controlSum(String factory)
   { if  (comMod.isOrg2())
     {  // контроль лимитов
        Double zsum=getZSum(); // сумма заказа
        Double zsumF=getZSumFactory(factory); // сумма заказа конкретно по этому производителю
        Double maxsum=getLimitSum(); // предельная сумма по клиенту
        Double maxsumf= getLimitSumFactory(factory); // предельная сумма по производителю
        Toast toast = null;
        // When the order exceeds a positive limit, a limit above 10 gives the amount warning, and
        // a limit of 10 or less gives the shipment-forbidden message.
        if  ((maxsum>0.0)&&(zsum>0.0))
        if  (zsum>maxsum)
          { if (maxsum>10.0)
              {toast= Toast.makeText(this,"Превышена максимальная сумма отгрузки "+ComMod.fSum.format(maxsum)+" руб. ", Toast.LENGTH_SHORT);
               toast.setGravity(Gravity.CENTER, 0, 0); toast.show();}
              else
              {toast= Toast.makeText(this,"Отгрузка этому клиенту запрещена !", Toast.LENGTH_SHORT);
               toast.setGravity(Gravity.CENTER, 0, 0); toast.show();}
          }
        // A limit of -1 means shipping is forbidden whatever the order sum; this check does not
        // depend on zsum.
        if (maxsum==-1.0)
           {toast= Toast.makeText(this,"Отгрузка этому клиенту запрещена !", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0); toast.show();}
         // по конкретному производителю
         if (!factory.equalsIgnoreCase(""))
        {
            // The manufacturer checks run only when factory is not empty; an over-limit warning
            // needs a limit above 10, and -1 means forbidden.
            if  ((maxsumf>10.0)&&(zsumF>maxsumf))
              {toast= Toast.makeText(this,"Превышена максимальная сумма отгрузки "+ComMod.fSum.format(maxsumf)+" руб. "+" товаров производства "+factory, Toast.LENGTH_SHORT);
               toast.setGravity(Gravity.CENTER, 0, 0); toast.show();}
            if (maxsumf==-1.0)
               {toast= Toast.makeText(this,"Отгрузка этому клиенту товаров производства "+factory+" запрещена !", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0); toast.show();}
        };
     };
   }

  // контроль кратности
  public double controlBox(Double kol,Double bc)
    { if  (bc>1)
         if  (kol % bc > 0){Toast toast= Toast.makeText(this,"Количество товара должно быть кратно минимальной партии ! ("+ComMod.fCount.format(bc)+","+ComMod.fCount.format(bc*2)+","+ComMod.fCount.format(bc*3)+")" , Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0); toast.show();
                            // Rounds up to the next multiple of bc: kol 7, bc 5 gives
                            // floor(1.4)+1=2, so 10; an exact multiple such as 10 skips this
                            // branch.
                            kol=((((new BigDecimal(kol/bc)).setScale(0,RoundingMode.DOWN).doubleValue())+1))*bc;
                            };
    return kol;};

   // control remains
  public double controlOstCount(Double kol,Double ost)
    { if (ComMod.flagCountControl)
        { if  (kol > ost)
            {Toast toast = Toast.makeText(this, "Остаток товара меньше чем выбранное количество.", Toast.LENGTH_LONG);
             toast.setGravity(Gravity.CENTER, 0, 0);
             toast.show();
             // Only when ComMod.flagCountControl is set: a quantity above stock is cut down to
             // stock, with a toast.
             kol=ost;
             };
        }
    return kol;};


   //---------------------------меню для перехода по строкам ---------------------------------------------
   // строка вверх
   public void runPrev()
    {
      // Stops at the first row; saveCount has already stored the quantity of the row being left.
      if (ComMod.selPosPrice>0)
       {
	ComMod.selPosPrice-=1;
        ComMod.curPrice.moveToPosition(ComMod.selPosPrice);
        videoPos();
       }
    }
   // строка вниз
   public void runNext()
    {
      // Stops at the last cursor row, getCount()-1.
      if (ComMod.selPosPrice<ComMod.curPrice.getCount()-1)
        {
	 ComMod.selPosPrice+=1;
         ComMod.curPrice.moveToPosition(ComMod.selPosPrice);
         videoPos();
        }
    }
   //--------------------------- обработка скидок --------------------------------------------------
   // ------------------обработчики---------------------
   private DialogInterface.OnClickListener aDialListenerSale= new DialogInterface.OnClickListener()
            {
      // Handler for the single-product discount list: the index of the chosen item is stored as
      // the sale percentage.
      public void onClick(DialogInterface dialog, int which) {

          // For organizations 1 and 12, a choice above ComMod.maxSaleProc only shows a toast, and
          // nothing is written.
          ComMod.curPrice.moveToPosition(ComMod.selPosPrice);
          String sid=ComMod.curPrice.getString(ComMod.curPrice.getColumnIndexOrThrow("code"));

              ContentValues cv = new ContentValues();
              cv.put("sale", which);
               // org==1, org==12 - ограничение максимальной скидки
	       if  ((comMod.getOrgID()==1)||(comMod.getOrgID()==12))
                  {
			if  (which>ComMod.maxSaleProc) Toast.makeText(Select.this, "Максимальный процент скидки - "+ComMod.maxSaleProc.toString(), Toast.LENGTH_LONG).show();
                           else { String sel="("+"code"+" = ?)AND("+"pricename"+" = ?)";
                                  String[] par=new String[] {sid,comMod.getPrcName(selectMode,selMode==1)};
                                  MyDB.update(selTab, cv, sel, par);
                                  ComMod.curPrice.requery();
				};
                  }
	          else { String sel="("+"code"+" = ?)AND("+"pricename"+" = ?)";
                         String[] par=new String[] {sid,comMod.getPrcName(selectMode,selMode==1)};
                         MyDB.update(selTab, cv, sel, par);
                         ComMod.curPrice.requery();
                        };

	   videoPos();

	  }};

   /**
    * The same as the single-product handler, but it updates every row of this price name with kol
    * above 0.
    */
   private DialogInterface.OnClickListener aDialListenerSaleAll= new DialogInterface.OnClickListener()
            {
      public void onClick(DialogInterface dialog, int which) {
  	      ContentValues cv = new ContentValues();
              cv.put("sale", which);
               // org==1, org==12 - ограничение максимальной скидки
	       if  ((comMod.getOrgID()==1)||(comMod.getOrgID()==12))
                  {
			if  (which>ComMod.maxSaleProc) Toast.makeText(Select.this, "Максимальный процент скидки - "+ComMod.maxSaleProc.toString(), Toast.LENGTH_LONG).show();
                           else { String sel="("+"kol"+" > 0)AND("+"pricename"+" = ?)";
                                  String[] args=new String[] {comMod.getPrcName(selectMode,selMode==1)};
                                  MyDB.update(selTab, cv, sel, args );
                                  ComMod.curPrice.requery();
				};
                  }
	          else { String sel="("+"kol"+" > 0)AND("+"pricename"+" = ?)";
                         String[] args=new String[] {comMod.getPrcName(selectMode,selMode==1)};
                         MyDB.update(selTab, cv, sel, args);
                         ComMod.curPrice.requery();
                        };

	   videoPos();

	  }};


      /**
       * Limits the update to rows with kol above 0 in the group of the current row, under the same
       * cap on the discount.
       */
      private DialogInterface.OnClickListener aDialListenerSaleGrup= new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {

                    ComMod.curPrice.moveToPosition(ComMod.selPosPrice);
                    String grup=ComMod.curPrice.getString(ComMod.curPrice.getColumnIndexOrThrow("grup"));

                    ContentValues cv = new ContentValues();
                    cv.put("sale", which);
                    // org==1, org==12 - ограничение максимальной скидки
                    if  ((comMod.getOrgID()==1)||(comMod.getOrgID()==12))
                    {
                        if  (which>ComMod.maxSaleProc) Toast.makeText(Select.this, "Максимальный процент скидки - "+ComMod.maxSaleProc.toString(), Toast.LENGTH_LONG).show();
                        else { String sel="("+"kol"+" > 0)AND("+"grup"+" = ?)AND("+"pricename"+" = ?)";
                            String[] args=new String[] {grup,comMod.getPrcName(selectMode,selMode==1)};
                            MyDB.update(selTab, cv, sel, args );
                            ComMod.curPrice.requery();
                        };
                    }
                    else { String sel="("+"kol"+" > 0)AND("+"grup"+" = ?)AND("+"pricename"+" = ?)";
                        String[] args=new String[] {grup,comMod.getPrcName(selectMode,selMode==1)};
                        MyDB.update(selTab, cv, sel, args);
                        ComMod.curPrice.requery();
                    };

                    videoPos();

                }};





  // выдать диалог по скидке
  public void runSaleOne()
     {
        // The three discount dialogs share the list ComMod.mSaleName35 and differ only in their
        // handler.
        AlertDialog.Builder ab=new AlertDialog.Builder(this);
        ab.setTitle("Скидка на один товар");
         ab.setItems(ComMod.mSaleName35, aDialListenerSale);

        ab.show();
     }

  public void runSaleAll()
     {
        AlertDialog.Builder ab=new AlertDialog.Builder(this);
        ab.setTitle("Скидка на все товары");
        ab.setItems(ComMod.mSaleName35, aDialListenerSaleAll);
        ab.show();
     }


   public void runSaleGrup()
     {
        AlertDialog.Builder ab=new AlertDialog.Builder(this);
        ab.setTitle("Скидка на группу товаров");
        ab.setItems(ComMod.mSaleName35, aDialListenerSaleGrup);
        ab.show();
     }

   /**
    * Markups are written as negative sale, with the index of the chosen item as the percentage, so
    * ocen and getZSum raise the price; no cap applies here.
    */
   private DialogInterface.OnClickListener aDialListenerPlus= new DialogInterface.OnClickListener()
            {
      public void onClick(DialogInterface dialog, int which) {

          ComMod.curPrice.moveToPosition(ComMod.selPosPrice);
          String sid=ComMod.curPrice.getString(ComMod.curPrice.getColumnIndexOrThrow("code"));

              ContentValues cv = new ContentValues();
              cv.put("sale", -which);
	      String sel="("+"code"+" = ?)AND("+"pricename"+" = ?)";
              String[] args=new String[] {sid,comMod.getPrcName(selectMode,selMode==1)};
              MyDB.update(selTab, cv, sel, args);
              ComMod.curPrice.requery();
	   videoPos();

	  }};



   // --- наценка на все ---
   private DialogInterface.OnClickListener aDialListenerPlusAll = new DialogInterface.OnClickListener()
            {
      // Markup on every row of this price name with kol above 0.
      public void onClick(DialogInterface dialog, int which) {
          ContentValues cv = new ContentValues();
          cv.put("sale", -which);
          String sel="("+"kol"+" > 0)AND("+"pricename"+" = ?)";
          String[] args=new String[] {comMod.getPrcName(selectMode,selMode==1)};
          MyDB.update(selTab, cv, sel, args );
          ComMod.curPrice.requery();
	   videoPos();
	  }};

  /**
   * Markup on rows with kol above 0 in the group of the current row.
   */
  private DialogInterface.OnClickListener aDialListenerPlusGrup= new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {

                    ComMod.curPrice.moveToPosition(ComMod.selPosPrice);
                    String grup=ComMod.curPrice.getString(ComMod.curPrice.getColumnIndexOrThrow("grup"));
                    ContentValues cv = new ContentValues();
                    cv.put("sale", -which);

                    String sel="("+"kol"+" > 0)AND("+"grup"+" = ?)AND("+"pricename"+" = ?)";
                    String []args=new String[] {grup,comMod.getPrcName(selectMode,selMode==1)};
                    MyDB.update(selTab, cv, sel, args);
                    ComMod.curPrice.requery();
                    videoPos();

                }};


  // выдать диалог по наценке
  public void runPlusOne()
     {
        // The three markup dialogs share ComMod.mPlusName35 and differ only in their handler.
        AlertDialog.Builder ab=new AlertDialog.Builder(this);
        ab.setTitle("Наценка на один товар");
        ab.setItems(ComMod.mPlusName35, aDialListenerPlus);
        ab.show();
     }

public void runPlusAll()
     {
        AlertDialog.Builder ab=new AlertDialog.Builder(this);
        ab.setTitle("Наценка на все товары");
        ab.setItems(ComMod.mPlusName35, aDialListenerPlusAll);
        ab.show();
     }


  public void runPlusGrup()
     {
        AlertDialog.Builder ab=new AlertDialog.Builder(this);
        ab.setTitle("Наценка на группу товаров");
        ab.setItems(ComMod.mPlusName35, aDialListenerPlusGrup);
        ab.show();
     }


  // ---------------------------------------- Обработка нажатий кнопок -----------------

   public void butOnClick(View v)
      {
	// Handler for the keypad and navigation buttons, dispatched by view id; digit keys go through
	// pBut.
	switch (v.getId())
           {
   	     // кнопки цифры
             case R.id.but0: pBut("0");
			     break;
             case R.id.but1: pBut("1");
			     break;
	     case R.id.but2: pBut("2");
			     break;
             case R.id.but3: pBut("3");
			     break;
             case R.id.but4: pBut("4");
			     break;
             case R.id.but5: pBut("5");
			     break;
             case R.id.but6: pBut("6");
			     break;

             case R.id.but7: pBut("7");
			     break;
             case R.id.but8: pBut("8");
			     break;
             case R.id.but9: pBut("9");
			     break;
             case R.id.butDel: pButDel();
			     break;
                //  другие кнопки
             case R.id.butClear:  pButClear();
			     break;
             case R.id.butDot:  pButDot();
			     break;
             case R.id.butPlusMP:  pButPlusMP();
			     break;
             case R.id.butMinusMP:  pButMinusMP();
			     break;
              case R.id.butPlus1:  pButPlus1();
			     break;
             case R.id.butMinus1:  pButMinus1();
			     break;

	     // Saves before finishing so the list sees the new quantity.
	     case R.id.imButList: saveCount(); // выйти на главный список
                                 finish();
			     break;
	     // Saves before moving, because runPrev and runNext call videoPos, which replaces sCount
	     // with the next row's kol.
	     case R.id.imButPrev: saveCount(); // строка вверх
                                 runPrev();
			     break;

             case R.id.imButNext: saveCount(); // строка вниз
                                 runNext();
			     break;

	     // Saves before the dialog, because its handler ends in videoPos.
	     case R.id.butSalePlus: saveCount(); // наценка на текущий товар
                                 runPlusOne();
			     break;
             case R.id.butSale: saveCount(); // скидка на текущий товар
                                 runSaleOne();
			     break;


	     // Closes without saveCount, so a quantity typed but not yet saved is not stored.
	     case R.id.butExitT:  finish();
			     break;
            }
        }

   // ----------------------------- обработчики для дат возвратов
   // дата обработки возврата
     private View.OnClickListener listFinishDat= new View.OnClickListener()
                {
               @Override
               public void onClick(View arg0) {
                   // Opens the date picker for the shelf-life date.
                   showDocDat();}};


// цикл ввода даты
private void showDocDat() {

       DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                  // Built from the picked year, month and day on top of the current time of day.
                  Calendar wdat=Calendar.getInstance();
                  wdat.set(Calendar.YEAR, year );
                  wdat.set(Calendar.MONTH, month);
                  wdat.set(Calendar.DAY_OF_MONTH, day );
                        // контроль допустимых интервалов выбора даты
               if ((comMod.isOrg2())&&((wdat.after(comMod.finishCalendaEnd()) )||(wdat.before(comMod.finishCalendaBegin()))))
                    {
                        // When isOrg2 is true, a date outside finishCalendaBegin to
                        // finishCalendaEnd is rejected with a toast, and finishDat keeps its
                        // previous value.
                        Toast.makeText(Select.this, "Срок годности должен быть в интервале "+localDF.format(comMod.finishCalendaBegin().getTime())+" - "+localDF.format(comMod.finishCalendaEnd().getTime())+" !\n", Toast.LENGTH_LONG).show();
                    } else {
                             // An accepted date is stored at once through saveFinishDat, and the
                             // button label is refreshed without redrawing the rest of the screen.
                             finishDat.set(Calendar.YEAR, year );
                             finishDat.set(Calendar.MONTH, month);
                             finishDat.set(Calendar.DAY_OF_MONTH, day );
                             saveFinishDat();
                             butFinishDat.setText(getString(R.string.stFinishDat)+": "+localDF.format(finishDat.getTime()));
                            };
                     }
            };

        // значение даты по умолчанию
        Calendar firstDat=Calendar.getInstance(); firstDat.set(2000, Calendar.JANUARY, 1, 0, 1, 1);
        // Logs the current and the default dates and how they compare.
        Log.i("firstDat", localDF2.format(finishDat.getTime()));
        Log.i("firstDat c", localDF2.format(firstDat.getTime()));
        Log.i("firstDat a", Boolean.toString(finishDat.after(firstDat)));
        Log.i("firstDat b", Boolean.toString(finishDat.before(firstDat)));
        // Compares only year, month and day with the unset marker that videoPos uses; a match
        // replaces finishDat with today, so the picker opens on the current date.
        if ((finishDat.get(Calendar.YEAR)==firstDat.get(Calendar.YEAR))&&
            (finishDat.get(Calendar.MONTH)==firstDat.get(Calendar.MONTH))&&
            (finishDat.get(Calendar.DAY_OF_MONTH)==firstDat.get(Calendar.DAY_OF_MONTH)))
             {
               finishDat=Calendar.getInstance();
               Log.i("firstDat new", localDF.format(finishDat.getTime()));
             };

        // The picker starts from finishDat and uses Calendar's zero-based month, like the month it
        // hands back to onDateSet.
        DatePickerDialog dialog = new DatePickerDialog(this, dateSetListener, finishDat.get(Calendar.YEAR), finishDat.get(Calendar.MONTH), finishDat.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(getString(R.string.stFinishDat));
        dialog.show();
     };
}
