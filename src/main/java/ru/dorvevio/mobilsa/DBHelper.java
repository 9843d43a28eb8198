/*
 * Defines and maintains the SQLite schema of a local store through Android's SQLiteOpenHelper. The
 * constructor opens the file named by DB_NAME at a version the caller chooses. On a new file,
 * onCreate builds every table, index and the status view at the current schema. On an older file,
 * onUpgrade runs cumulative steps starting from the stored version, and rebuilds through onCreate
 * when no step matches that version. onDowngrade and onOpen share the newerVersion field, so a
 * file stamped by a newer build keeps its stamp. Table and column names are instance string fields
 * joined into DDL text, so onCreate and the upgrade steps must be kept identical by hand.
 */
package ru.dorvevio.mobilsa;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Being final, the class cannot be subclassed, so the lifecycle callbacks below are the only
 * schema logic. The framework runs onCreate, onUpgrade and onDowngrade inside one transaction, so
 * a failing statement rolls back the whole step and the exception reaches the caller that opened
 * the database.
 */
public final class DBHelper extends SQLiteOpenHelper {

    /**
     * Mutable static read by the constructor: whatever value it holds when a DBHelper is built
     * becomes the file name given to the framework. Changing it afterwards does not affect
     * instances that already exist. It starts equal to DB_NAME_1.
     */
    public static String DB_NAME = "mobils";
    public static final String DB_NAME_1 = "mobils";
    public static final String DB_NAME_2 = "mobils-2";

    /**
     * The names below are instance fields, not static ones, so code must hold a DBHelper to read
     * them. Options rows are name/value pairs stored as text.
     */
    public final String OPTIONS_TABLE = "options";
    public final String COL_PNAME = "pname";
    public final String COL_PVAL = "pval";

    /**
     * The price and zakaz tables are created with the same column list in the same order, so one
     * set of column names serves both.
     */
    public final String PRICE_TABLE = "price";
    public final String ZAKAZ_TABLE = "zakaz";
    public final String COL_ID = "id";
    public final String COL_PRICENAME = "pricename";   //TEXT
    public final String COL_ZNOM = "znom";          //NUMERIC
    public final String COL_NAME = "name";
    public final String COL_LONGNAME = "longname";
    public final String COL_OSTKOL = "ostkol";
    public final String COL_CEN = "cen";
    public final String COL_KOL = "kol";
    public final String COL_CODE = "code";
    public final String COL_SALE = "sale";
    public final String COL_MIP = "mip";
    public final String COL_GRUP = "grup";
    public final String COL_PROCNDS = "procnds";
    public final String COL_LASTKOL = "lastkol";
    public final String COL_FACTORY = "factory";
    public final String COL_COUNTRY = "country";
    public final String COL_DECL = "decl";
    public final String COL_SPROC = "sproc";
    public final String COL_ONSET = "onset";
    public final String COL_ONSETCOUNT = "onsetcount";
    public final String COL_BOX = "box";
    public final String COL_GRAVITY = "gravity";
    public final String COL_BOXCONTROL = "boxcontrol";
    public final String COL_NEWCEN = "newcen";
    /**
     * This column and newcen reach price, zakaz and arhiv in files older than 17 through the
     * upgrade step that starts at 16.
     */
    public final String COL_ZCEN="zcen";


    /**
     * Client table. Its prcname column is named by the same field as in the pricename table, and
     * files older than 16 receive it in the step that starts at 15.
     */
    public final String KLIENT_TABLE = "klient";
    public final String COL_PRIM1 = "prim1";
    public final String COL_PRIM2 = "prim2";
    public final String COL_ADRES = "adres";
    public final String COL_DAYOFKRED = "dayofkred";
    public final String COL_DEFPRICE = "defprice";
    public final String COL_MAXSUM = "maxsum";
    public final String COL_MAXSALE = "maxsale";
    public final String COL_FLAGB = "flagb";
    public final String COL_PRIMB = "primb";
    public final String COL_DAYOFDOLG="dayofdolg";

    /**
     * The dolg and history1 tables are built with identical column lists.
     */
    public final String DOLG_TABLE = "dolg";
    public final String COL_CODEKL = "codekl";
    public final String COL_DOCDATE = "docdate";   //TEXT
    public final String COL_DOCNOM = "docnom";     //TEXT
    public final String COL_DOCSUM = "docsum";     //NUMERIC
    public final String COL_DOLGSUM = "dolgsum";   //NUMERIC
    public final String COL_MONEYSUM = "moneysum"; //NUMERIC
    public final String COL_CODEORG = "codeorg";
    public final String COL_PRIM01 = "prim01";
    public final String COL_PRIM02 = "prim02";
    public final String COL_TRUSTFLAG = "trustflag";

    public final String PLAN_TABLE = "plan";
    public final String COL_STATUS = "status";
    public final String COL_NEWSTATUS = "newstatus";
    public final String COL_VISITDATE="visitdate";

    /**
     * The event column of orglist reaches files at version 12 through the first upgrade step.
     */
    public final String ORGLIST_TABLE = "orglist";
    public final String COL_SHORTNAME = "shortname";
    public final String COL_EVENT = "event";

    public final String MONEYLIST_TABLE = "moneylist";
    public final String COL_CODEM = "codem";

    public final String PRICENAME_TABLE = "pricename";
    public final String COL_PRCCODE = "prccode";
    public final String COL_PRCNAME = "prcname";

    /**
     * The ucod column is UNIQUE, so inserting a second row with an existing ucod fails with a
     * constraint error instead of adding a row.
     */
    public final String PRICESET_TABLE = "priceset";
    public final String COL_UCOD = "ucod";

    /**
     * The factlimit and factstop tables are both keyed by klcode and factory. factstop holds only
     * the pair, while factlimit adds a sum and a note.
     */
    public final String FACTLIMIT_TABLE = "factlimit";
    public final String COL_KLCODE = "klcode";
    public final String COL_LIMITSUM = "limitsum";
    public final String COL_PRIM = "prim";

    public final String FACTSTOP_TABLE = "factstop";

    /**
     * The arhiv table repeats the price columns except boxcontrol and adds document fields: dates,
     * a note, the di01 to di10 text columns, insum, start time and GPS text.
     */
    public final String ARHIV_TABLE = "arhiv";
    public final String COL_DATD = "datd";
    public final String COL_DI01= "di01";
    public final String COL_DI02= "di02";
    public final String COL_DI03= "di03";
    public final String COL_DI04= "di04";
    public final String COL_DI05= "di05";
    public final String COL_DI06= "di06";
    public final String COL_DI07= "di07";
    public final String COL_DI08= "di08";
    public final String COL_DI09= "di09";
    public final String COL_DI10= "di10";
    public final String COL_INSUM= "insum";
    public final String COL_STARTTIME="starttime";
    public final String COL_GPSINFO="gpsinfo";

    /**
     * Status rows are matched to tabdocstat rows on uid and codekl in the vdocstat view.
     */
    public final String STATUS_TABLE= "status";
    public final String COL_UID = "uid";       //TEXT
    public final String COL_NAMEKL = "namekl";
    public final String COL_CODEST = "codest";
    public final String COL_NAMEST = "namest";
    public final String COL_SUM = "sum";       //NUMERIC

    public final String HISTORY1_TABLE = "history1";

    /**
     * The history2 table holds price-style columns plus codekl and docnom. Here mip is TEXT, where
     * the price table declares it NUMERIC.
     */
    public final String HISTORY2_TABLE= "history2";

    public final String EVENT_TABLE = "eventlist" ;

    /**
     * Last quantity and price per code and codekl. Unlike most tables it has no id column, only
     * _id.
     */
    public final String LASTCEN_TABLE = "tablastcen" ;


    public final String PRICE_NET_TABLE = "price_net" ;

    /**
     * COL_CODE_KL holds the same string as COL_CODEKL, so both fields name one column. price_net
     * uses this field, and the other tables use COL_CODEKL.
     */
    public final String COL_CODE_TOV = "codetov";
    public final String COL_CODE_KL = "codekl";


    public final String DOC_STAT_TABLE = "tabdocstat" ;
    public final String DOC_STAT_VIEW  = "vdocstat" ;
    public final String COL_STATUS_D= "docstatusd";
    public final String COL_F1= "docf1";
    public final String COL_SUM_Z= "sumz";
    public final String COL_SUM_DOC= "sumdoc";
    /**
     * The view exposes tabdocstat.prim under this alias because s1.* already brings the status
     * table's own prim column. Without the alias the view would have two columns named prim.
     */
    public final String COL_INFO = "info";


    /**
     * GPS fixes are stored as text, coordinates included, so any numeric comparison needs a cast
     * in SQL or parsing in code.
     */
    public final String GPS_TABLE = "gps_tab" ;
    public final String COL_LAT = "lat";
    public final String COL_LON = "lon";
    public final String COL_GPS_AC = "gps_ac";
    public final String COL_GPS_TIME = "gps_time";
    public final String COL_GPS_STATUS = "gps_status";

    /**
     * The abc_tab, sku_info and act_tov tables use AUTOINCREMENT, so SQLite never reuses a deleted
     * _id in them. They are also left out of the rebuild in onUpgrade.
     */
    public final String ABC_TABLE = "abc_tab" ;
    public final String COL_NN = "nn";
    public final String COL_AVG_KOL = "avg_kol" ;
    public final String COL_CODE_ABC = "code_abc" ;
    /**
     * Added to price, zakaz and arhiv by the step that starts at 23.
     */
    public final String COL_FINISH_DAT = "finish_dat" ;


    public final String SKU_INFO_TABLE = "sku_info";
    public final String ACT_TOV_TABLE = "act_tov" ;


    /**
     * No database work happens here. The framework opens the file, and picks onCreate, onUpgrade
     * or onDowngrade, on the first getReadableDatabase or getWritableDatabase call. A version
     * below 1 makes SQLiteOpenHelper throw IllegalArgumentException, and the null factory selects
     * the default cursor.
     */
    public DBHelper(Context context, int version) {
        super(context, DB_NAME, null, version);
    }

    /**
     * Runs only when the file has no stored version. It must produce exactly the schema that the
     * chain of onUpgrade steps yields, so a column added here also needs an ALTER in a new upgrade
     * case. The reverse also holds: a column added by an upgrade step must appear here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // создаем таблицу с полями
        db.execSQL("CREATE TABLE "+ OPTIONS_TABLE +" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_PNAME + " TEXT, "
                + COL_PVAL + " TEXT );");

        // The column order here matches the zakaz table below, where newcen, finish_dat and zcen
        // come last. On upgraded files the order of those three depends on the ALTER steps
        // instead.
        db.execSQL("CREATE TABLE "+PRICE_TABLE+" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_PRICENAME + " TEXT, "
                + COL_ZNOM + " NUMERIC, "
                + COL_NAME + " TEXT, "
                + COL_LONGNAME + " TEXT, "
                + COL_OSTKOL + " NUMERIC, "
                + COL_CEN + " NUMERIC, "
                + COL_KOL + " NUMERIC, "
                + COL_CODE + " TEXT, "
                + COL_SALE + " NUMERIC, "
                + COL_MIP + " NUMERIC, "
                + COL_GRUP + " TEXT, "
                + COL_PROCNDS + " NUMERIC, "
                + COL_LASTKOL + " NUMERIC, "
                + COL_FACTORY + " TEXT, "
                + COL_COUNTRY + " TEXT, "
                + COL_DECL + " TEXT, "
                + COL_SPROC + " NUMERIC, "
                + COL_ONSET + " TEXT, "
                + COL_ONSETCOUNT + " NUMERIC, "
                + COL_BOX + " NUMERIC, "
                + COL_GRAVITY + " NUMERIC, "
                + COL_BOXCONTROL + " NUMERIC, "
                + COL_NEWCEN + " NUMERIC,"
                + COL_FINISH_DAT + " TEXT, "
                + COL_ZCEN + " NUMERIC );");

        db.execSQL("CREATE TABLE "+ ZAKAZ_TABLE +" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_PRICENAME + " TEXT, "
                + COL_ZNOM + " NUMERIC, "
                + COL_NAME + " TEXT, "
                + COL_LONGNAME + " TEXT, "
                + COL_OSTKOL + " NUMERIC, "
                + COL_CEN + " NUMERIC, "
                + COL_KOL + " NUMERIC, "
                + COL_CODE + " TEXT, "
                + COL_SALE + " NUMERIC, "
                + COL_MIP + " NUMERIC, "
                + COL_GRUP + " TEXT, "
                + COL_PROCNDS + " NUMERIC, "
                + COL_LASTKOL + " NUMERIC, "
                + COL_FACTORY + " TEXT, "
                + COL_COUNTRY + " TEXT, "
                + COL_DECL + " TEXT, "
                + COL_SPROC + " NUMERIC, "
                + COL_ONSET + " TEXT, "
                + COL_ONSETCOUNT + " NUMERIC, "
                + COL_BOX + " NUMERIC, "
                + COL_GRAVITY + " NUMERIC, "
                + COL_BOXCONTROL + " NUMERIC, "
                + COL_NEWCEN + " NUMERIC,"
                + COL_FINISH_DAT + " TEXT, "
                + COL_ZCEN + " NUMERIC );");

        // The dayofdolg column is declared only here, in the create path.
        db.execSQL("CREATE TABLE "+ KLIENT_TABLE + " ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_CODE + " TEXT, "
                + COL_NAME + " TEXT, "
                + COL_PRIM1 + " TEXT, "
                + COL_PRIM2 + " TEXT, "
                + COL_ADRES + " TEXT, "
                + COL_DAYOFKRED + " NUMERIC, "
                + COL_DEFPRICE + " TEXT, "
                + COL_MAXSUM + " NUMERIC, "
                + COL_MAXSALE + " NUMERIC, "
                + COL_FLAGB + " INTEGER, "
                + COL_PRIMB + " TEXT, "
                + COL_PRCNAME + " TEXT, "
                + COL_DAYOFDOLG + " INTEGER );");

        db.execSQL("CREATE TABLE "+ DOLG_TABLE +" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_CODEKL + " TEXT, "
                + COL_DOCDATE + " TEXT, "
                + COL_DOCNOM + " TEXT, "
                + COL_DOCSUM + " NUMERIC, "
                + COL_DOLGSUM + " NUMERIC, "
                + COL_MONEYSUM + " NUMERIC, "
                + COL_CODEORG + " TEXT, "
                + COL_PRIM01 + " TEXT, "
                + COL_PRIM02 + " TEXT, "
                + COL_NAMEKL + " TEXT, "
                + COL_TRUSTFLAG + " TEXT );");

        db.execSQL("CREATE TABLE "+ PLAN_TABLE +" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_CODEKL + " TEXT, "
                + COL_NAME + " TEXT, "
                + COL_VISITDATE + " TEXT, "
                + COL_STATUS + " TEXT, "
                + COL_NEWSTATUS + " TEXT );");

        db.execSQL("CREATE TABLE "+ ORGLIST_TABLE +" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_CODEORG + " TEXT, "
                + COL_SHORTNAME + " TEXT, "
                + COL_NAME + " TEXT ,"
                + COL_EVENT + " TEXT );");

        db.execSQL("CREATE TABLE "+ MONEYLIST_TABLE +" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_CODEM + " TEXT, "
                + COL_SHORTNAME + " TEXT );");

        db.execSQL("CREATE TABLE "+ PRICENAME_TABLE +" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_PRCCODE + " TEXT, "
                + COL_PRCNAME + " TEXT );");

        // The UNIQUE on ucod also creates an implicit index, which serves lookups by ucod.
        db.execSQL("CREATE TABLE "+ PRICESET_TABLE +" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_UCOD + " TEXT UNIQUE, "
                + COL_CEN + " NUMERIC );");

        db.execSQL("CREATE TABLE "+ FACTLIMIT_TABLE +" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_KLCODE + " TEXT, "
                + COL_FACTORY + " TEXT, "
                + COL_LIMITSUM + " NUMERIC, "
                + COL_PRIM + " TEXT );");

        db.execSQL("CREATE TABLE "+ FACTSTOP_TABLE +" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_KLCODE + " TEXT, "
                + COL_FACTORY + " TEXT );");

        // A wide table mixing document header and item columns. Most item columns are declared the
        // same way as in the price table.
        db.execSQL("CREATE TABLE "+ ARHIV_TABLE +" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_PRICENAME + " TEXT, "
                + COL_DOCDATE + " TEXT, "
                + COL_DATD + " TEXT, "
                + COL_PRIM + " TEXT, "
                + COL_DI01 + " TEXT, "
                + COL_DI02 + " TEXT, "
                + COL_DI03 + " TEXT, "
                + COL_DI04 + " TEXT, "
                + COL_DI05 + " TEXT, "
                + COL_DI06 + " TEXT, "
                + COL_DI07 + " TEXT, "
                + COL_DI08 + " TEXT, "
                + COL_DI09 + " TEXT, "
                + COL_DI10 + " TEXT, "
                + COL_ZNOM + " NUMERIC, "
                + COL_INSUM + " TEXT, "
                + COL_STARTTIME + " TEXT, "
                + COL_GPSINFO + " TEXT, "
                + COL_NAME + " TEXT, "
                + COL_LONGNAME + " TEXT, "
                + COL_OSTKOL + " NUMERIC, "
                + COL_CEN + " NUMERIC, "
                + COL_KOL + " NUMERIC, "
                + COL_CODE + " TEXT, "
                + COL_SALE + " NUMERIC, "
                + COL_MIP + " NUMERIC, "
                + COL_GRUP + " TEXT, "
                + COL_PROCNDS + " NUMERIC, "
                + COL_LASTKOL + " NUMERIC, "
                + COL_FACTORY + " TEXT, "
                + COL_COUNTRY + " TEXT, "
                + COL_DECL + " TEXT, "
                + COL_SPROC + " NUMERIC, "
                + COL_ONSET + " TEXT, "
                + COL_ONSETCOUNT + " NUMERIC, "
                + COL_BOX + " NUMERIC, "
                + COL_GRAVITY + " NUMERIC, "
                + COL_NEWCEN + " NUMERIC,"
                + COL_FINISH_DAT + " TEXT, "
                + COL_ZCEN + " NUMERIC );");

        // Each status row carries a uid and a codekl. The view pairs rows with tabdocstat on those
        // two columns.
        db.execSQL("CREATE TABLE "+ STATUS_TABLE +" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_UID + " TEXT, "
                + COL_DOCDATE + " TEXT, "
                + COL_CODEKL + " TEXT, "
                + COL_NAMEKL + " TEXT, "
                + COL_CODEST + " TEXT, "
                + COL_NAMEST + " TEXT, "
                + COL_PRIM + " TEXT, "
                + COL_SUM + " NUMERIC );");

        db.execSQL("CREATE TABLE "+ HISTORY1_TABLE +" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_CODEKL + " TEXT, "
                + COL_DOCDATE + " TEXT, "
                + COL_DOCNOM + " TEXT, "
                + COL_DOCSUM + " NUMERIC, "
                + COL_DOLGSUM + " NUMERIC, "
                + COL_MONEYSUM + " NUMERIC, "
                + COL_CODEORG + " TEXT, "
                + COL_PRIM01 + " TEXT, "
                + COL_PRIM02 + " TEXT, "
                + COL_NAMEKL + " TEXT, "
                + COL_TRUSTFLAG + " TEXT );");

        // Same column set as the result of upgrading from 16, where codekl and docnom are appended
        // at the end.
        db.execSQL("CREATE TABLE "+ HISTORY2_TABLE +" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_PRICENAME + " TEXT, "
                + COL_ZNOM + " NUMERIC, "
                + COL_NAME + " TEXT, "
                + COL_LONGNAME + " TEXT, "
                + COL_OSTKOL + " NUMERIC, "
                + COL_CEN + " NUMERIC, "
                + COL_KOL + " NUMERIC, "
                + COL_CODE + " TEXT, "
                + COL_SALE + " NUMERIC, "
                + COL_MIP + " TEXT, "
                + COL_GRUP + " TEXT, "
                + COL_PROCNDS + " NUMERIC, "
                + COL_LASTKOL + " NUMERIC, "
                + COL_FACTORY + " TEXT, "
                + COL_COUNTRY + " TEXT, "
                + COL_DECL + " TEXT, "
                + COL_SPROC + " NUMERIC, "
                + COL_ONSET + " TEXT, "
                + COL_ONSETCOUNT + " NUMERIC, "
                + COL_BOX + " NUMERIC, "
                + COL_GRAVITY + " NUMERIC, "
                + COL_CODEKL + " TEXT, "
                + COL_DOCNOM + " TEXT );");

        // The composite index serves filters on codekl alone and on codekl plus docnom, but not on
        // docnom alone.
        db.execSQL("CREATE INDEX ind_history2_01 ON "+HISTORY2_TABLE+" ("
                + COL_CODEKL + ", "
                + COL_DOCNOM + ") ;");

        db.execSQL("CREATE TABLE "+ EVENT_TABLE + " ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_CODE + " TEXT, "
                + COL_NAME + " TEXT );");

        // The index leads with code, so lookups by code, or by code plus codekl, use it.
        db.execSQL("CREATE TABLE "+ LASTCEN_TABLE +" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_CODE + " TEXT, "
                + COL_CODEKL + " TEXT, "
                + COL_KOL + " NUMERIC, "
                + COL_CEN + " NUMERIC );");

        db.execSQL("CREATE INDEX ind_tablastcen_01 ON "+LASTCEN_TABLE+" ("
                + COL_CODE + ", "
                + COL_CODEKL + ") ;");

        // Auxiliary order-document data. The view below left-joins it to the status table: each
        // status row appears once per tabdocstat row with the same uid and codekl. With no match
        // it appears once with NULLs, and if two matching rows share that pair, the status row
        // appears twice.
        db.execSQL("CREATE TABLE "+ DOC_STAT_TABLE+" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_UID + " TEXT, "
                + COL_CODEKL + " TEXT, "
                + COL_PRIM + " TEXT, "
                + COL_F1 + " INTEGER, "
                + COL_STATUS_D+ " INTEGER, "
                + COL_SUM_Z + " NUMERIC, "
                + COL_SUM_DOC + " NUMERIC );");

        //Вью для статусов: к статусу добавляются данные документа из tabdocstat
        db.execSQL("CREATE VIEW [" + DOC_STAT_VIEW + "] AS " +
                "SELECT [s1].*, " +
                "[s2].[" + COL_PRIM + "] AS [" + COL_INFO + "], " +
                "[s2].[" + COL_F1 + "], " +
                "[s2].[" + COL_STATUS_D + "], " +
                "[s2].[" + COL_SUM_Z + "], " +
                "[s2].[" + COL_SUM_DOC + "] " +
                "FROM   [" + STATUS_TABLE + "] [s1] " +
                "LEFT JOIN [" + DOC_STAT_TABLE + "] [s2] ON " +
                "([s1].[" + COL_UID + "] = [s2].[" + COL_UID + "]) AND " +
                "([s1].[" + COL_CODEKL + "] = [s2].[" + COL_CODEKL + "]) ;");

        // Square brackets quote identifiers in SQLite. The index covers (codekl, uid), the pair
        // the view joins on. IF NOT EXISTS makes this safe to run again, unlike the plain CREATE
        // INDEX statements above.
        db.execSQL("CREATE INDEX IF NOT EXISTS ["+DOC_STAT_TABLE+"_ind1] ON ["
                + DOC_STAT_TABLE + "](["
                +COL_CODEKL+"],["
                +COL_UID+"]) ;");

        // Pairs of product code and client code. The composite index serves lookups by product and
        // by product plus client.
        db.execSQL("CREATE TABLE "+PRICE_NET_TABLE+" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_CODE_TOV+ " TEXT, "
                + COL_CODE_KL + " TEXT );");

        db.execSQL("CREATE INDEX ind_price_net_01 ON "+PRICE_NET_TABLE+" ("
                + COL_CODE_TOV + ", "
                + COL_CODE_KL + ") ;");

        // This table, like abc_tab, sku_info and act_tov below, is created with IF NOT EXISTS, so
        // running this part of onCreate against a file that already has the table does not fail.
        db.execSQL("CREATE TABLE IF NOT EXISTS "+GPS_TABLE+" ( "
                + "_id INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_NAME + " TEXT, "
                + COL_CODE + " TEXT, "
                + COL_LAT + " TEXT, "
                + COL_LON + " TEXT, "
                + COL_GPS_AC + " TEXT, "
                + COL_GPS_TIME + " TEXT, "
                + COL_GPS_STATUS + " TEXT, "
                + COL_STATUS + " INTEGER );");


        // Created with IF NOT EXISTS. Because the rebuild path in onUpgrade does not drop this
        // table, it and its rows survive that path.
        db.execSQL("CREATE TABLE IF NOT EXISTS "+ABC_TABLE+" ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_NN + " TEXT, "
                + COL_CODEKL + " TEXT, "
                + COL_AVG_KOL + " NUMERIC, "
                + COL_CODE_ABC + " TEXT );");

        // Two separate single-column indexes, one for nn and one for codekl. A query filtering on
        // both columns can use only one of them.
        db.execSQL("CREATE INDEX IF NOT EXISTS ind_abc_01 ON "+ABC_TABLE+" ("
                + COL_NN + ") ;");
        db.execSQL("CREATE INDEX IF NOT EXISTS ind_abc_02 ON "+ABC_TABLE+" ("
                + COL_CODEKL + ") ;");

        // Also survives the rebuild in onUpgrade, for the same reason as abc_tab.
        db.execSQL("CREATE TABLE IF NOT EXISTS "+SKU_INFO_TABLE+" ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_NN + " TEXT, "
                + COL_CODEKL + " TEXT, "
                + COL_KOL + " NUMERIC, "
                + COL_DOCDATE + " TEXT, "
                + COL_GRUP + " TEXT );");

        // The first index serves lookups by nn or nn plus codekl, the second by grup or grup plus
        // codekl.
        db.execSQL("CREATE INDEX IF NOT EXISTS ind_sku_01 ON "+SKU_INFO_TABLE+" ("
                +COL_NN+","+COL_CODEKL+ ") ;");

        db.execSQL("CREATE INDEX IF NOT EXISTS ind_sku_02 ON "+SKU_INFO_TABLE+" ("
                +COL_GRUP+","+COL_CODEKL+ ") ;");


        // Holds only nn values. The index makes membership checks by nn cheap.
        db.execSQL("CREATE TABLE IF NOT EXISTS "+ACT_TOV_TABLE+" ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_NN + " TEXT );");

        db.execSQL("CREATE INDEX IF NOT EXISTS ind_act_tov ON "+ACT_TOV_TABLE+" ("
                + COL_NN + ") ;");
    }

    /**
     * The framework calls this when the stored version is below the requested one. The switch has
     * no breaks, so entering at the stored version runs that case and every later one. For
     * example, a file at 17 gets the tabdocstat table and view, then the index at 18, and so on
     * through 25. Stored versions without a case, such as 13, 14 or anything below 12, skip the
     * switch and take the rebuild below.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Set by any matched case, so it tells the rebuild below whether the cumulative steps
        // already ran.
        boolean up = false;

        //Пошаговое обновление: от старой версии выполняются все последующие шаги
        switch (oldVersion){
            // The event table is dropped before being created, so any earlier eventlist table is
            // replaced with this exact layout.
            case	12 :
                up=true;
                db.execSQL("DROP TABLE IF EXISTS "+EVENT_TABLE+" ;");
                db.execSQL("CREATE TABLE "+ EVENT_TABLE + " ( "
                        + "_id INTEGER PRIMARY KEY, "
                        + COL_ID + " INTEGER, "
                        + COL_CODE + " TEXT, "
                        + COL_NAME + " TEXT );");

                // SQLite's ALTER TABLE ADD fails if the column already exists. That error rolls
                // back the whole upgrade transaction, and the version stays unchanged.
                db.execSQL("ALTER TABLE "+ORGLIST_TABLE+" ADD "+COL_EVENT+" TEXT  ;");
            // Reached directly from 15 or by falling through from 12.
            case	15 :
                up=true;
                db.execSQL("ALTER TABLE "+KLIENT_TABLE+" ADD "+COL_PRCNAME+" TEXT  ;");
            // The codekl and docnom columns are added to history2 before the index that uses them
            // is created. Creating the index first would fail on the missing columns.
            case	16 :
                up=true;
                db.execSQL("ALTER TABLE "+PRICE_TABLE+" ADD "+COL_NEWCEN+" NUMERIC ;");
                db.execSQL("ALTER TABLE "+PRICE_TABLE+" ADD "+COL_ZCEN+" NUMERIC ;");
                db.execSQL("ALTER TABLE "+ZAKAZ_TABLE+" ADD "+COL_NEWCEN+" NUMERIC ;");
                db.execSQL("ALTER TABLE "+ZAKAZ_TABLE+" ADD "+COL_ZCEN+" NUMERIC ;");
                db.execSQL("ALTER TABLE "+ARHIV_TABLE+" ADD "+COL_NEWCEN+" NUMERIC ;");
                db.execSQL("ALTER TABLE "+ARHIV_TABLE+" ADD "+COL_ZCEN+" NUMERIC ;");
                db.execSQL("ALTER TABLE "+HISTORY2_TABLE+" ADD "+COL_CODEKL+" TEXT ;");
                db.execSQL("ALTER TABLE "+HISTORY2_TABLE+" ADD "+COL_DOCNOM+" TEXT ;");

                db.execSQL("CREATE INDEX ind_history2_01 ON "+HISTORY2_TABLE+" ("
                        + COL_CODEKL + ", "
                        + COL_DOCNOM + ") ;");

                // The last-price table and its index appear here for files older than 17, matching
                // the onCreate layout.
                db.execSQL("CREATE TABLE "+LASTCEN_TABLE+" ( "
                        + "_id INTEGER PRIMARY KEY, "
                        + COL_CODE + " TEXT, "
                        + COL_CODEKL + " TEXT, "
                        + COL_KOL + " NUMERIC, "
                        + COL_CEN + " NUMERIC );");

                db.execSQL("CREATE INDEX ind_tablastcen_01 ON "+LASTCEN_TABLE+" ("
                        + COL_CODE + ", "
                        + COL_CODEKL + ") ;");
            // The tabdocstat table is created before the view that reads from it, and with the
            // same columns and view text as onCreate, so new and upgraded files expose identical
            // vdocstat columns.
            case	17 :
                up=true;
                //Таблица вспомогалельных данных по документу (документ заказа)
                db.execSQL("CREATE TABLE "+DOC_STAT_TABLE+" ( "
                        + "_id INTEGER PRIMARY KEY, "
                        + COL_UID + " TEXT, "
                        + COL_CODEKL + " TEXT, "
                        + COL_PRIM + " TEXT, "
                        + COL_F1 + " INTEGER, "
                        + COL_STATUS_D+ " INTEGER, "
                        + COL_SUM_Z + " NUMERIC, "
                        + COL_SUM_DOC + " NUMERIC );");

                //Вью для статусов: к статусу добавляются данные документа из tabdocstat
                db.execSQL("CREATE VIEW ["+DOC_STAT_VIEW+"] AS " +
                        "SELECT [s1].*, " +
                        "[s2].["+COL_PRIM+"] AS ["+COL_INFO+"], " +
                        "[s2].["+COL_F1+"], " +
                        "[s2].["+COL_STATUS_D+"], " +
                        "[s2].["+COL_SUM_Z+"], " +
                        "[s2].["+COL_SUM_DOC+"] " +
                        "FROM   ["+STATUS_TABLE+"] [s1] " +
                        "LEFT JOIN ["+DOC_STAT_TABLE+"] [s2] ON " +
                        "([s1].["+COL_UID+"] = [s2].["+COL_UID+"]) AND " +
                        "([s1].["+COL_CODEKL+"] = [s2].["+COL_CODEKL+"]) ;");
            // The index uses IF NOT EXISTS, so it is harmless if present.
            case	18 :
                up=true;
                db.execSQL("CREATE INDEX IF NOT EXISTS ["+DOC_STAT_TABLE+"_ind1] ON ["
                        + DOC_STAT_TABLE + "](["
                        +COL_CODEKL+"],["
                        +COL_UID+"]) ;");

            // The price_net table and its index, with the same definitions as in onCreate.
            case	19 :
                up=true;
                //Таблица признаков товаров по клиентам
                db.execSQL("CREATE TABLE "+PRICE_NET_TABLE+" ( "
                        + "_id INTEGER PRIMARY KEY, "
                        + COL_CODE_TOV+ " TEXT, "
                        + COL_CODE_KL + " TEXT );");

                db.execSQL("CREATE INDEX ind_price_net_01 ON "+PRICE_NET_TABLE+" ("
                        + COL_CODE_TOV + ", "
                        + COL_CODE_KL + ") ;");
            // Cases 20 and 21 share one body, with 20 falling straight into 21. The drop discards
            // any GPS rows and recreates the table in the current layout.
            case	20 :
            case 21 :
                up=true;
                db.execSQL("DROP TABLE IF EXISTS "+GPS_TABLE+" ;");

                db.execSQL("CREATE TABLE IF NOT EXISTS "+GPS_TABLE+" ( "
                        + "_id INTEGER PRIMARY KEY, "
                        + COL_ID + " INTEGER, "
                        + COL_NAME + " TEXT, "
                        + COL_CODE + " TEXT, "
                        + COL_LAT + " TEXT, "
                        + COL_LON + " TEXT, "
                        + COL_GPS_AC + " TEXT, "
                        + COL_GPS_TIME + " TEXT, "
                        + COL_GPS_STATUS + " TEXT, "
                        + COL_STATUS + " INTEGER );");

            // All statements use IF NOT EXISTS, so a file that already has abc_tab and its indexes
            // passes this step unchanged.
            case	22 :
                up=true;
                db.execSQL("CREATE TABLE IF NOT EXISTS "+ABC_TABLE+" ( "
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COL_NN + " TEXT, "
                        + COL_CODEKL + " TEXT, "
                        + COL_AVG_KOL + " NUMERIC, "
                        + COL_CODE_ABC + " TEXT );");

                db.execSQL("CREATE INDEX IF NOT EXISTS ind_abc_01 ON "+ABC_TABLE+" ("
                        + COL_NN + ") ;");
                db.execSQL("CREATE INDEX IF NOT EXISTS ind_abc_02 ON "+ABC_TABLE+" ("
                        + COL_CODEKL + ") ;");

            // The finish_dat column is appended to three tables. The plain ALTER fails if the
            // column already exists.
            case	23 :
                up=true;
                db.execSQL("ALTER TABLE "+PRICE_TABLE+" ADD "+COL_FINISH_DAT+" TEXT ;");
                db.execSQL("ALTER TABLE "+ZAKAZ_TABLE+" ADD "+COL_FINISH_DAT+" TEXT ;");
                db.execSQL("ALTER TABLE "+ARHIV_TABLE+" ADD "+COL_FINISH_DAT+" TEXT ;");

            // The sku_info table and both indexes, matching onCreate and guarded by IF NOT EXISTS.
            case	24 :
                up=true;
                db.execSQL("CREATE TABLE IF NOT EXISTS "+SKU_INFO_TABLE+" ( "
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COL_NN + " TEXT, "
                        + COL_CODEKL + " TEXT, "
                        + COL_KOL + " NUMERIC, "
                        + COL_DOCDATE + " TEXT, "
                        + COL_GRUP + " TEXT );");

                db.execSQL("CREATE INDEX IF NOT EXISTS ind_sku_01 ON "+SKU_INFO_TABLE+" ("
                        +COL_NN+","+COL_CODEKL+ ") ;");

                db.execSQL("CREATE INDEX IF NOT EXISTS ind_sku_02 ON "+SKU_INFO_TABLE+" ("
                        +COL_GRUP+","+COL_CODEKL+ ") ;");
            // Last step in the chain: every matched entry point ends here, after which up is true
            // and the rebuild is skipped.
            case	25 :
                up=true;
                db.execSQL("CREATE TABLE IF NOT EXISTS "+ACT_TOV_TABLE+" ( "
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COL_NN + " TEXT );");

                db.execSQL("CREATE INDEX IF NOT EXISTS ind_act_tov ON "+ACT_TOV_TABLE+" ("
                        + COL_NN + ") ;");
        }

        // Rebuild path for stored versions that no case covers. It discards the data of every
        // table listed below and recreates the schema through onCreate.
        if (!up && oldVersion<newVersion) {

            // The view is dropped first because onCreate runs CREATE VIEW without IF NOT EXISTS,
            // which fails if vdocstat is still present.
            db.execSQL("DROP VIEW IF EXISTS "+DOC_STAT_VIEW+" ;");

            // Dropping a table also drops its indexes, so the plain CREATE INDEX statements in
            // onCreate do not collide. The tables abc_tab, sku_info and act_tov are not dropped
            // here, and onCreate's IF NOT EXISTS keeps them together with their rows.
            db.execSQL("DROP TABLE IF EXISTS "+OPTIONS_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+PRICE_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+ZAKAZ_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+KLIENT_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+DOLG_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+PLAN_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+ORGLIST_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+MONEYLIST_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+PRICENAME_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+PRICESET_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+FACTLIMIT_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+FACTSTOP_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+ARHIV_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+STATUS_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+HISTORY1_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+HISTORY2_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+EVENT_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+LASTCEN_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+DOC_STAT_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+PRICE_NET_TABLE+" ;");
            db.execSQL("DROP TABLE IF EXISTS "+GPS_TABLE+" ;");

            // Rebuilds every dropped table, index and the view in the current layout, inside the
            // same upgrade transaction.
            onCreate(db);
        }

    }

    // Версия, записанная в базу более новой сборкой (0 - база не новее этой сборки)
    private int newerVersion = 0;

    /**
     * Overriding keeps SQLiteOpenHelper from throwing when the stored version is newer than the
     * requested one. The schema is left unchanged. The framework records the lower version after
     * this call, so onOpen writes the newer one back: a newer build that opens the file again must
     * not repeat its upgrade steps over a schema that already has them.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Here oldVersion is the higher version stored in the file. For example, a file at 27
        // opened with version 25 sets this to 27. The value lives in this instance only, so a new
        // DBHelper starts again at 0.
        newerVersion = oldVersion;
    }

    /**
     * The framework calls this after any create, upgrade or downgrade step, once the version has
     * been recorded. That order lets the write below replace the lower version the framework just
     * stored.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // A value of 0 means no downgrade was seen by this instance, so the version the framework
        // stored is left alone.
        if (newerVersion > 0)
            db.setVersion(newerVersion);
    }

}
