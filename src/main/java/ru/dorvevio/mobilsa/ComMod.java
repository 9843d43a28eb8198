/*
 * Keeps the app's shared state in one place: preference handles, list cursors with their selected
 * rows, the organisation code and licence names, server login settings, and the fields chosen in
 * two document forms (the report document and the order/invoice document). Every field is static,
 * so the instance getters and setters below all read and write one shared copy, whatever ComMod
 * object calls them. The organisation code decides which price-list name the price helpers return.
 * Directory getters build the local folder tree on demand before returning a path. Shared number
 * formats and tolerant string-to-number parsers round it out.
 */
package ru.dorvevio.mobilsa;

import android.content.SharedPreferences;
import android.database.Cursor;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Any instance works as a view of the same static values: a setter called through one object is
 * seen by every other object and by the static members.
 */
public final class ComMod  {
    // список общих переменных

// доступы к настройкам (разным############################
    public static SharedPreferences setOptions=null;//Настройки: счетчики/подключения/параметры
    public static SharedPreferences.Editor setOptionsEditor=null;//Настройки: счетчики/подключения/параметры

    /**
     * Kept apart from setOptions so database-version keys live in their own preference store, with
     * its own editor on the next line.
     */
    public static SharedPreferences setOptionsDB=null;//Настройки: версии БД
    public static SharedPreferences.Editor setOptionsDBEditor=null;//Настройки: версии БД
    /**
     * The two document kinds each get their own preference store and editor, so the report and
     * order forms keep their settings apart.
     */
    public static SharedPreferences setNaklad=null;//Добавка: Доступ к настройке документа
    public static SharedPreferences.Editor setNakladEditor=null;//Добавка: Доступ к редактированю настройки документа
    public static SharedPreferences setZakaz=null;//Добавка: Доступ к настройке документа
    public static SharedPreferences.Editor setZakazEditor=null;//Добавка: Доступ к редактированю настройки документа
    /**
     * Each cursor pairs with the selPos field of the same suffix below; the cursor holds the rows
     * and the int holds the chosen row.
     */
    public static Cursor curKl=null;
    public static Cursor curDolg=null;
    public static Cursor curPrice=null;
    public static Cursor curStatus=null;
    public static String codeKlPath="";
    /**
     * -1 is below any valid zero-based cursor row, so it marks the state before a row has been
     * chosen.
     */
    public static int selPosKl=-1;
    public static int selPosDolg=-1;
    public static int selPosPrice=-1;
    public static int selPosStatus=-1;
    /**
     * getProcPrice turns this into a suffix: positive values get a plus sign, negative keep their
     * minus, zero gives nothing.
     */
    public static Integer procPrice=0;// скидка на текщий прайс
    public static String dirImg=null;
    public static MyLL myLL =new MyLL();// для выбора данных

//=======разные константы==============
    private static int verDB=26;//версия database
    /**
     * Starts at -1, which matches no branch: isOrg1, isOrg2 and isZakaz2015 are false and both
     * licence-name methods return their demo text until setOrgID runs.
     */
    private static int orgID=-1;//параметр отвечает за код организации
    /**
     * Must not be set to null: getStrIndDB calls toString on it and getStrIndFile unboxes it to
     * compare with 1, and both would throw NullPointerException.
     */
    private static Integer indDB=1;//индекс данных
    public static boolean flagUseImg=false;//использовать список картинок
 // разные параметры
    private static String defSh="0";// Основной расчетный счет
    private static String paketInfo="";//инфа о пакете
    private static int posPrice=0;//поле активной позиции в списке прайсов
    private static int posStatus=0;//поле активной позиции в списке статусов
    private static  int indFCount=0;  //Счетчик используемоего фильтра
    private static String filterGrup="";//Фильтр с названием группы
    private static  int indNakladFCount=0;  //Счетчик используемоего фильтра в документе расход
    private static String filterNakladGrup="";//Фильтр с названием группы в документе расход

// Настройки: счетчики/подключения/параметры
    private static String server="";
    private static String server2="";
    private static String user="";
    private static String password="";
    /**
     * getDirOptim and getDirGPS return only the last path element of this value, so the default
     * "demo" comes back unchanged.
     */
    private static String dir="demo";
    // Локальные папки датаФайлы
    private static String localDir="data/data/ru.dorvevio.mobilsa/files";
    /**
     * Public and not joined from localDir, so it sits beside the files tree rather than inside it.
     */
    public static String localDirDB="data/data/ru.dorvevio.mobilsa/databases";
    private static String localDirIn=localDir+"/in";
    private static String localDirInPrc=localDir+"/inprc";
    private static String localDirInList=localDir+"/list";
    private static String localDirOut=localDir+"/out";
    private static String localDirOutDB=localDir+"/outdb";
    private static String localDirLog=localDir+"/log";
    private static String localDirInOptions=localDir+"/inopt";
    private static String localDirReports=localDir+"/reports";
    private static String localDirFoto = localDir + "/foto";

    // Настройки части Накладной
    // Документ отчет
    private static String selKlCode="";
    private static String selKlName="";
    private static String selKlPrcName="";
    private static String oldKlPrcName="";
    private static int selDayDD=1;
    private static int selMonthDD=0;
    private static int selYearDD=0;
    private static String selPrim1="";
    private static String selPrim2="";
    private static String selSumEvent="";
    private static String selInfoEvent="";
    private static Boolean selFlagA=false;
    private static Boolean selFlagSV=false;
    private static Boolean selFlagReturn=false;
    private static Boolean selFlagDZ=false;
    private static Integer selCodeReturn=0;

    private static String selOrgCode="";
    private static String selOrgName="";
    private static String selMTCode="";
    private static String selMTName="";
    private static String selEventCode="";
    private static String selEventName="";
    private static String selPrcCode="";
    /**
     * Starts at "-10" so isOldPrcCode compares it with the current price code and stays false
     * until setOldPrcCode copies a real code in, unless selPrcCode itself is "-10".
     */
    private static String oldPrcCode="-10";
    private static String selPrcName="";
    private static String selPrcNameArh="";// название архивного прайса
    private static String selPrcInfoName="";//название с ценой

    // Документ заказ(накладная)
    private static String selNakladKlCode="";
    private static String selNakladKlName="";
    private static String selNakladKlPrcName="";
    private static String oldNakladKlPrcName="";
    private static Boolean selNakladFlagSV=false;
    private static String selNakladPrim1="";
    private static String selNakladPrim2="";
    private static Boolean selNakladFlagPrh=false;
    private static String selNakladOrgCode="";
    private static String selNakladOrgName="";
    private static String selNakladMTCode="";
    private static String selNakladMTName="";
    private static String selNakladEventCode="";
    private static String selNakladEventName="";
    private static String selNakladPrcCode="";
    /**
     * Same "-10" starting value as oldPrcCode, used by isNakladOldPrcCode for the order document.
     */
    private static String oldNakladPrcCode="-10";
    private static String selNakladPrcName="";
    private static String selNakladPrcInfoName="";//название прайса с ценой

    /**
     * The day starts at 1 while month and year start at 0, so callers must set all three before
     * the date means anything.
     */
    private static int selDayPath=1;//Настройка пути
    private static int selMonthPath=0;//
    private static int selYearPath=0;//

    // часть меню
    // Много дин. списков
    public static final CharSequence[] mSaleName10= new CharSequence[]{"Скидка 0%", "Скидка 1%","Скидка 2%","Скидка 3%","Скидка 4%",
            "Скидка 5%","Скидка 6%","Скидка 7%","Скидка 8%","Скидка 9%","Скидка 10%"};
    /**
     * 36 entries, 0 to 35 percent, with the same rule that the index equals the percentage.
     */
    public static final CharSequence[] mSaleName35= new CharSequence[]{"Скидка 0%", "Скидка 1%","Скидка 2%","Скидка 3%","Скидка 4%",
            "Скидка 5%","Скидка 6%","Скидка 7%","Скидка 8%","Скидка 9%","Скидка 10%","Скидка 11%","Скидка 12%","Скидка 13%",
            "Скидка 14%","Скидка 15%","Скидка 16%","Скидка 17%","Скидка 18%","Скидка 19%","Скидка 20%",
            "Скидка 21%","Скидка 22%","Скидка 23%","Скидка 24%","Скидка 25%","Скидка 26%","Скидка 27%","Скидка 28%","Скидка 29%",
            "Скидка 30%","Скидка 31%","Скидка 32%","Скидка 33%","Скидка 34%","Скидка 35%"};

    /**
     * Markup counterpart of mSaleName35: 36 entries, and index i again means i percent.
     */
    public static final CharSequence[] mPlusName35= new CharSequence[]{"Наценка 0%", "Наценка 1%","Наценка 2%","Наценка 3%","Наценка 4%",
            "Наценка 5%","Наценка 6%","Наценка 7%","Наценка 8%","Наценка 9%","Наценка 10%","Наценка 11%","Наценка 12%","Наценка 13%",
            "Наценка 14%","Наценка 15%","Наценка 16%","Наценка 17%","Наценка 18%","Наценка 19%","Наценка 20%",
            "Наценка 21%","Наценка 22%","Наценка 23%","Наценка 24%","Наценка 25%","Наценка 26%","Наценка 27%","Наценка 28%","Наценка 29%",
            "Наценка 30%","Наценка 31%","Наценка 32%","Наценка 33%","Наценка 34%","Наценка 35%"};

    /**
     * The two-entry list holds an order and a return; mDocTypeOrg2 on the next line splits the
     * return into two warehouse choices, giving three entries.
     */
    public static final CharSequence[] mDocType= new CharSequence[]{"Заказ", "Возврат "};
    public static final CharSequence[] mDocTypeOrg2= new CharSequence[]{"Заказ","Возврат (cклад Неликвиды)","Возврат (cклад Набор)"};
    public static final CharSequence[] mNakladDocType= new CharSequence[]{"Расход","Приход"};

    /**
     * Four menu actions: discount or markup, each applied either to all goods or to one group.
     */
    public static final CharSequence[] mMenuPrice=new CharSequence[]{"Скидка на все товары", "Скидка на группу товаров",
            "Наценка на все товары","Наценка на группу товаров"};
    private static String localDevID="";// ID устройства
    private static String localDevIMEI="";// IMEI устройства
    private static String localAndoidID="";// androidID устройства
    /**
     * Set to true when the app was started from the help screen, false for a normal start.
     */
    public static boolean FlagManual=false;//Флаг запуска из справки //true-запуск после справки         false-нормальный запуск
    // доступы к формату
    public static DecimalFormat fCount=new DecimalFormat("##,##0.##");
    /**
     * Always two decimals and no grouping; fCen3 gives three decimals with grouping.
     */
    public static DecimalFormat fCen=new DecimalFormat("####0.00");
    public static DecimalFormat fCen3=new DecimalFormat("##,##0.000");
    public static DecimalFormat fSum=new DecimalFormat("##,##0.00");
    public static DecimalFormat fEdit=new DecimalFormat("####0.##");
    /**
     * Fixed US symbols give a dot as the decimal sign in any locale: 1234.5 becomes "1234.50".
     */
    public static DecimalFormat fCenXML = new DecimalFormat("####0.00",new DecimalFormatSymbols(Locale.US));// десятичная точка независимо от локали

    public static boolean flagCountControl=false;// контролировать кратность товара
    public static boolean flagStopSV=false;// контролировать СВ у сайта
    public static boolean flagVAN=false;//использовать типо сканнер
    /**
     * Starts at 100, so no discount limit applies below a full discount until it is lowered.
     */
    public static Integer maxSaleProc=100;//Максимальная скидка
    public static boolean flagBlack=false;//для текствью

    /**
     * A day offset from today: finishCalendaBegin adds it, so the default -5000 goes back 5000
     * days, and finishDatEnd's 5000 goes 5000 days ahead.
     */
    public static Integer finishDatBegin=-5000;//начальная дата отчета
    public static Integer finishDatEnd=5000;//конечная дата отчета

    /**
     * Created with room for 2048 entries so a typical price map fills without early rehashing.
     */
    public static HashMap<String, String> priceNetMap=new HashMap<String, String>(2048);

public int getVerDB() { return  verDB;}
    // для работы с orgID
    public int getOrgID() {
        return orgID;
    }
    public void setOrgID(int val) {orgID=val;}

    public Integer getIndDB() {
        return indDB;
    }
    public String getStrIndDB() {
        return indDB.toString();
    }
    /**
     * Returns a file-name suffix: for index 1 it is empty, so names stay plain; for index 3 it is
     * "-3".
     */
    public String getStrIndFile() {
        if (indDB==1) return "";
        return "-"+indDB.toString();
    }
    public void setIndDB(Integer val) {indDB=val;}

    /**
     * These tests compare orgID with one code each: 1, 2 and 8. Any other code, including the
     * default -1, gives false for all three.
     */
    public Boolean isOrg1() {
       return orgID==1;
    }
    public Boolean isOrg2() {
        return orgID==2;
    }
    public Boolean isZakaz2015() {
        return orgID==8;
    }
    /**
     * The switch covers codes 1 to 12 and 14 to 17, and two later ifs catch 101 and 102. Code 13,
     * the default -1 and any other value fall through to the demo name.
     */
    public String getLicName() {
        switch (orgID) {
            case 1:
                return "ООО Альфа";
            case 2:
                return "ООО Бета";
            case 3:
                return "ООО ТД Гамма";
            case 4:
                return "ТК Дельта";
            case 5:
                return "ООО Эпсилон";
            case 6:
                return "Zeta Group";
            case 7:
                return "Эта";
            case 8:
                return "Тета";
            case 9:
                return "ИП Иванов И.И.";
            case 10:
                return "kappa.example";
            case 11:
                return "lambda.example";
            case 12:
                return "ТД Мю";
            case 14:
                return "ООО Ню";
            case 15:
                return "Xi Inc.";
            case 16:
                return "ИП Петров П.П.";
            case 17:
                return "Сидор Сидоров";
        }
        if (orgID==101) return "ООО ОМИКРОН";
        if (orgID==102) return "Семенов Семен Семенович";
        return "демо-версия";
    }
    /**
     * Latin-letter counterpart of getLicName with the same code set, so the two stay in step;
     * unmatched codes return "Demo".
     */
    public String getLicNameE() {
        switch (orgID) {
            case 1:
                return "Alfa";
            case 2:
                return "Beta";
            case 3:
                return "Gamma";
            case 4:
                return "Delta";
            case 5:
                return "Epsilon";
            case 6:
                return "Zeta";
            case 7:
                return "Eta";
            case 8:
                return "Theta";
            case 9:
                return "Ivanov";
            case 10:
                return "Kappa";
            case 11:
                return "Lambda";
            case 12:
                return "Mu";
            case 14:
                return "Nu";
            case 15:
                return "Xi";
            case 16:
                return "Petrov";
            case 17:
                return "Sidorov";
        }
        if (orgID==101) return "Omicron";
        if (orgID==102) return "Semenov";
        return "Demo";
    }

    public String getDefSh() {
        return defSh;
    }
    public void setDefSh(String val) {
        defSh=val;
    }

    public String getPaketInfo() {
        return paketInfo;
    }
    public void setPaketInfo(String val) {
        paketInfo=val;
    }

    public int getPosPrice() {
        return posPrice;
    }
    public void setPosPrice(int val) {
        posPrice=val;
    }

    public int getPosStatus() {
        return posStatus;
    }
    public void setPosStatus(int val) {
        posStatus=val;
    }

    public int getIndFCount() {
        return indFCount;
    }
    public void setIndFCount(int val) {
        indFCount=val;
    }

    public String getFGrup() {
        return filterGrup;
    }
    public void setFGrup(String val) {
        filterGrup=val;
    }

    public int getNakladIndFCount() {
        return indNakladFCount;
    }
    public void setNakladIndFCount(int val) {
        indNakladFCount=val;
    }

    public String getNakladFGrup() {
        return filterNakladGrup;
    }
    public void setNakladFGrup(String val) {
        filterNakladGrup=val;
    }

    /**
     * use2 picks the second server; it must not be null, since unboxing a null Boolean throws
     * NullPointerException.
     */
    public String getServer(Boolean use2) {
        if (use2) return server2;
        else return server;
    }
    public String getUser() {
        return user;
    }
    public String getPassword() {
        return password;
    }
    public String getDir() {
        return dir;
    }
/**
 * File.getName keeps only the text after the last separator: "files/shop/demo" gives "demo".
 */
public String getDirOptim() {
        return new File(dir).getName();
    }
/**
 * Same result as getDirOptim: the last path element of dir.
 */
public String getDirGPS() {	return new File(dir).getName();}
    public void setServer(String val) {
        server=val;
    }
    public void setServer2(String val) {
        server2=val;
    }
    public void setUser(String val) {
        user=val;
    }
    public void setPassword(String val) {
        password=val;
    }
    public void setDir(String val) {
        dir=val;
    }


// процедура проверки папок во внутренней памяти/////////////////////////////////////////////////////////////////
    private static void testDir(){
        //==============//проверим наличие папки (Внутренняя память)
        File sa = new File(localDir);
        if(!sa.exists()){
            sa.mkdirs();
        }
        //==============проверим наличие папки in (Внутренняя память)
        sa = new File(localDirIn);
        if(!sa.exists()){
            sa.mkdirs();
        }
        //==============проверим наличие папки inprc (Внутренняя память)
        sa = new File(localDirInPrc);
        if(!sa.exists()){
            sa.mkdirs();
        }
        // список
        sa = new File(localDirInList);
        if(!sa.exists()){
            sa.mkdirs();
        }
        //==============проверим наличие папки out (Внутренняя память)
        sa = new File(localDirOut);
        if(!sa.exists()){
            sa.mkdirs();
        }
        //==============проверим наличие папки log (Внутренняя память)
        sa = new File(localDirLog);
        if(!sa.exists()){
            sa.mkdirs();
        }
        //==============проверим наличие папки inopt (Внутренняя память)
        sa = new File(localDirInOptions);
        if(!sa.exists()){
            sa.mkdirs();
        }
        //==============проверим наличие папки reports (Внутренняя память)
        sa = new File(localDirReports);
        if(!sa.exists()){
            sa.mkdirs();
        }
        //==============проверим наличие папки outdb (Внутренняя память)
        sa = new File(localDirOutDB);
        if(!sa.exists()){
            sa.mkdirs();
        }
        //==============проверим наличие папки foto (Внутренняя память)
        sa = new File(localDirFoto);
        if(!sa.exists()){
            sa.mkdirs();
        }
    }

    // процедура проверки  папок
    public static String getDirIn(){
        testDir();
        return localDirIn;
    }

    public static String getDirInPrc() {
        testDir();
        return localDirInPrc;
    }

    public static String getDirInList() {
        testDir();
        return localDirInList;
    }

    public static String getDirOut() {
        testDir();
        return localDirOut;
    }

    public static String getDirOutDB() {
        testDir();
        return localDirOutDB;
    }

    public static String getDirLog() {
        testDir();
        return localDirLog;
    }

    public static String getDirInOpt() {
        testDir();
        return localDirInOptions;
    }
    // Изображения дирректория
    public static String getDirImg() {
        return dirImg;
    }


    public static String getDirReports() {
        testDir();
        return localDirReports;
    }
    // Фото дирректория
    public static String getDirFoto() {
        testDir();
        return localDirFoto;
    }

    // Документ Отчет
    public void setKlCode(String val) {
        selKlCode=val;
    }
    public String getKlCode() {
        return selKlCode;
    }
    public void setKlName(String val) {
        selKlName=val;
    }
    public String getKlName() {
        return selKlName;
    }
    public void setKlPrcName(String val) {
        selKlPrcName=val;
    }
    public String getKlPrcName() {
        return selKlPrcName;
    }
    public void setOldKlPrcName(String val) {
        oldKlPrcName=val;
    }
    public String getOldKlPrcName() {
        return oldKlPrcName;
    }
    public void setDayDD(int val) {
        selDayDD=val;
    }
    public int getDayDD() {
        return selDayDD;
    }
    public void setMonthDD(int val) {
        selMonthDD=val;
    }
    public int getMonthDD() {
        return selMonthDD;
    }
    public void setYearDD(int val) {
        selYearDD=val;
    }
    public int getYearDD() {
        return selYearDD;
    }
    public void setPrim1(String val) {
        selPrim1=val;
    }
    public String getPrim1() {
        return selPrim1;
    }
    public void setPrim2(String val) {
        selPrim2=val;
    }
    public String getPrim2() {
        return selPrim2;
    }
    public void setSumEvent(String val) {
        selSumEvent=val;
    }
    public String getSumEvent() {
        return selSumEvent;
    }
    public void setInfoEvent(String val) {
        selInfoEvent=val;
    }
    public String getInfoEvent() {
        return selInfoEvent;
    }

    public void setFlagA(Boolean val) {
        selFlagA=val;
    }
    public Boolean getFlagA() {
        return selFlagA;
    }
    public void setFlagSV(Boolean val) {
        selFlagSV=val;
    }
    public Boolean getFlagSV() {
        return selFlagSV;
    }
    public void setFlagReturn(Boolean val) {
        selFlagReturn=val;
    }
    public Boolean getFlagReturn() {
        return selFlagReturn;
    }
    public void setFlagDZ(Boolean val) {
        selFlagDZ=val;
    }
    public Boolean getFlagDZ() {
        return selFlagDZ;
    }
    public void setCodeReturn(Integer val) {
        selCodeReturn=val;
    }
    public Integer getCodeReturn() {
        return selCodeReturn;
    }

    public void setOrgCode(String val) {
        selOrgCode=val;
    }
    public String getOrgCode() {
        return selOrgCode;
    }
    public void setOrgName(String val) {
        selOrgName=val;
    }
    public String getOrgName() {
        return selOrgName;
    }

    public void setMTCode(String val) {
        selMTCode=val;
    }
    public String getMTCode() {
        return selMTCode;
    }
    public void setMTName(String val) {
        selMTName=val;
    }
    public String getMTName() {
        return selMTName;
    }

    public void setEventCode(String val) {
        selEventCode=val;
    }
    public String getEventCode() {
        return selEventCode;
    }
    public void setEventName(String val) {
        selEventName=val;
    }
    public String getEventName() {
        return selEventName;
    }
    public void setPrcCode(String val) {
        selPrcCode=val;
    }
    public String getPrcCode() {
        return selPrcCode;
    }
    public void setOldPrcCode(String val) {
        oldPrcCode=val;
    }
    public String getOldPrcCode() {
        return oldPrcCode;
    }
    /**
     * The comparison ignores case, so a code "ab" matches a stored "AB".
     */
    public boolean isOldPrcCode() {
        return oldPrcCode.equalsIgnoreCase(selPrcCode);
    }
    public void setPrcName(String val) {
        selPrcName=val;
    }
    public void setPrcNameArh(String val) {
        selPrcNameArh=val;
    }
// одна функ выбора названия прайса
    public String getPrcName(Integer typeDoc, Boolean flagArh) {
        if (flagArh) // Если смотрим архив то все равно откуда смотри разницы нет
            return selPrcNameArh;
        if (typeDoc==2) return  getBazaName();//Для основной базы
        if (orgID==2) return getMainPrcName();//Для остальных если такой прайс есть
        return selPrcName;
    }
    public void setPrcInfoName(String val) {
        selPrcInfoName=val;
    }
    // информационная обертка
    public String getPrcInfoName(Boolean flagArh) {
        if (flagArh) // Если смотрим архив то все равно откуда смотри разницы нет
            return selPrcNameArh;
        if (orgID==2) return selPrcInfoName;
        return selPrcName;
    }
    /**
     * For organisation 2 it uses the client price name from getKlPrcName: an empty name gives
     * "price", otherwise every ".zz" is removed, so "b.zz" becomes "b". Every other organisation
     * gets "price".
     */
    public String getMainPrcName(){
        if (orgID==2) {// если есть доп прайс проверить код
            String ret= getKlPrcName();
            if (ret.equalsIgnoreCase("")) return "price";//если неизвестно какую брать-возьмем базу
            else return ret.replace(".zz","");
        }
        return "price";
    }
    /**
     * Starts with a space so it can be added straight after a name: 5 gives " (+5%)", -3 gives "
     * (-3%)", 0 gives "".
     */
    public  String getProcPrice() {
        if (procPrice>0) return  " (+"+procPrice.toString()+"%)";
        if (procPrice<0) return  " ("+procPrice.toString()+"%)";
        return "";
    }

// Документ заказ
    public void setNakladKlCode(String val) {
        selNakladKlCode=val;
    }
    public String getNakladKlCode() {
        return selNakladKlCode;
    }
    public void setNakladKlName(String val) {
        selNakladKlName=val;
    }
    public String getNakladKlName() {
        return selNakladKlName;
    }
    public void setNakladKlPrcName(String val) {
        selNakladKlPrcName=val;
    }
    public String getNakladKlPrcName() {
        return selNakladKlPrcName;
    }
    public void setNakladOldKlPrcName(String val) {
        oldNakladKlPrcName=val;
    }
    public String getNakladOldKlPrcName() {
        return oldNakladKlPrcName;
    }
    public void setNakladFlagSV(Boolean val) {
        selNakladFlagSV=val;
    }
    public Boolean getNakladFlagSV() {
        return selNakladFlagSV;
    }
    public void setNakladPrim1(String val) {
        selNakladPrim1=val;
    }
    public String getNakladPrim1() {
        return selNakladPrim1;
    }
    public void setNakladPrim2(String val) {
        selNakladPrim2=val;
    }
    public String getNakladPrim2() {
        return selNakladPrim2;
    }
    public void setNakladFlagPrh(Boolean val) {
        selNakladFlagPrh=val;
    }
    public Boolean getNakladFlagPrh() {
        return selNakladFlagPrh;
    }
    public void setNakladOrgCode(String val) {
        selNakladOrgCode=val;
    }
    public String getNakladOrgCode() {
        return selNakladOrgCode;
    }
    public void setNakladOrgName(String val) {
        selNakladOrgName=val;
    }
    public String getNakladOrgName() {
        return selNakladOrgName;
    }

    public void setNakladMTCode(String val) {
        selNakladMTCode=val;
    }
    public String getNakladMTCode() {
        return selNakladMTCode;
    }
    public void setNakladMTName(String val) {
        selNakladMTName=val;
    }
    public String getNakladMTName() {
        return selNakladMTName;
    }

    public void setNakladEventCode(String val) {
        selNakladEventCode=val;
    }
    public String getNakladEventCode() {
        return selNakladEventCode;
    }
    public void setNakladEventName(String val) {
        selNakladEventName=val;
    }
    public String getNakladEventName() {
        return selNakladEventName;
    }
    public void setNakladPrcCode(String val) {
        selNakladPrcCode=val;
    }
    public String getNakladPrcCode() {
        return selNakladPrcCode;
    }
    public void setNakladOldPrcCode(String val) {
        oldNakladPrcCode=val;
    }
    public String getNakladOldPrcCode() {
        return oldNakladPrcCode;
    }
    public boolean isNakladOldPrcCode() {
        return oldNakladPrcCode.equalsIgnoreCase(selNakladPrcCode);
    }
    public void setNakladPrcName(String val) {
        selNakladPrcName=val;
    }
    /**
     * For organisation 2 the name comes from getNakladMainPrcName, and for the rest from the
     * stored selNakladPrcName.
     */
    public String getNakladPrcName() {
        if (orgID==2) return getNakladMainPrcName();
        return selNakladPrcName;
    }
    public void setNakladPrcInfoName(String val) {
        selNakladPrcInfoName=val;
    }
    /**
     * Like getPrcInfoName but with no archive case: only organisation 2 gets the name with price.
     */
    public String getNakladPrcInfoName() {
        if (orgID==2) return selNakladPrcInfoName;
        else return selNakladPrcName;
    }
    /**
     * Works like getMainPrcName, reading getKlPrcName, but falls back to "main_baza" instead of
     * "price". With "b.zz" it returns "b", and with an empty name "main_baza".
     */
    public String getNakladMainPrcName(){
        if (orgID==2) {// если есть доп прайс проверить код
            String ret= getKlPrcName();
            if (ret.equalsIgnoreCase("")) return "main_baza";//если неизвестно какую брать-возьмем базу
            else return ret.replace(".zz","");
        }
        return "main_baza";
    }
    // параметры пути
    public void setDayPath(int val) {
        selDayPath=val;
    }
    public int getDayPath() {
        return selDayPath;
    }
    public void setMonthPath(int val) {
        selMonthPath=val;
    }
    public int getMonthPath() {
        return selMonthPath;
    }
    public void setYearPath(int val) {
        selYearPath=val;
    }
    public int getYearPath() {
        return selYearPath;
    }
    /**
     * A null argument is ignored and the old value stays, so the getters never return null; they
     * return an empty string until a real value arrives.
     */
    public void setDevID(String val){
        if(val!=null) localDevID=val;
    }
    public void setDevIMEI(String val){
        if(val!=null) localDevIMEI=val;
    }
    public void setAndoidID(String val){
        if(val!=null) localAndoidID=val;
    }
    public String getDevID(){
        return localDevID;
    }
    public String getDevIMEI(){
        return localDevIMEI;
    }
    public String getAndroidID(){ return localAndoidID; }

    /**
     * Splits a millisecond count into parts for display. Hours wrap at 24 and the day count is not
     * printed, so 90061001 ms (one day plus 1 h 1 min 1 s 1 ms) shows as 1 h 1 min 1.001 s.
     */
    public String timeInt(long tLong) {
        long мс,сек,мин,час,дни;

        мс = tLong % 1000;
        tLong = tLong / 1000;
        сек = tLong % 60;
        tLong /= 60;
        мин = tLong % 60;
        tLong /= 60;
        час = tLong % 24;
        tLong /= 24;
        дни = tLong; // "Чистые" дни

        // %2d pads hours, minutes and seconds with a leading space to width two, and %03d pads
        // milliseconds with zeros, so 5 ms prints as ".005".
        return String.format("%2d ч. %2d мин. %2d.%03d сек.", час, мин, сек, мс);
    }

    /**
     * Removes ordinary spaces and turns a comma into a dot before parsing: "1 234,5" gives 1234.5.
     * Any failure returns def, whether a null string, text such as "abc", or "1,234.5", which
     * becomes "1.234.5".
     */
    public static Double strToDouble(String getStr, Double def){
        try{
            getStr=getStr.replaceAll(" ","");
            return Double.parseDouble(getStr.replace(',', '.'));//замена возможной запятой на точку
        }catch (Exception e){
        }
        return def;
    }
    /**
     * Spaces are removed but commas are not, so "1 000" gives 1000 while "12,5" returns def.
     * Values outside the int range, such as "3000000000", also throw inside the try and return
     * def.
     */
    public static Integer strToInt(String getStr, Integer def) {
        try{
            getStr=getStr.replaceAll(" ","");
            return Integer.parseInt(getStr);
        }catch (Exception e){
        }
        return def;
    }

    /**
     * Starts from the current date and time and moves only the day, so the time of day is kept;
     * with the default offset the result is 5000 days back.
     */
    public Calendar finishCalendaBegin() {
        Calendar cal=Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, finishDatBegin);
        return cal;
        }
    /**
     * Same as finishCalendaBegin but with finishDatEnd, 5000 days ahead by default.
     */
    public Calendar finishCalendaEnd() {
        Calendar cal=Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, finishDatEnd);
        return cal;
    }

    //Вернуть название базы базы
    public String getBazaName() {
        return "main_baza";
    }
}
