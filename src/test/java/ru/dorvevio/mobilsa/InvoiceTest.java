package ru.dorvevio.mobilsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: the invoice (Naklad) from the main screen of the unactivated app, on the demo data. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceTest {
	private MobilSA main;
	private ActivityController<Naklad> ctl;
	private Naklad nkl;

	@Before
	public void setUp() throws Exception {
		Demo.server(true);
		main = Demo.start();
	}

	private void openNaklad() {
		main.findViewById(R.id.butNkl).performClick();
		ctl = Robolectric.buildActivity(Naklad.class, shadowOf(main).getNextStartedActivity()).setup();
		nkl = ctl.get();
	}

	/** Clicks button on caller and builds the screen it starts. */
	private static <T extends Activity> T open(Activity caller, int button, Class<T> cls) {
		caller.findViewById(button).performClick();
		final Intent i = shadowOf(caller).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private static ListView list(Activity a, int id) {
		final ListView lv = a.findViewById(id);
		shadowOf(Looper.getMainLooper()).idle();
		if (lv.getChildCount() == 0) shadowOf(lv).populateItems();
		return lv;
	}

	/** A long press on the list row holding text (item long-click listener, else the context menu). */
	private static void longPress(ListView lv, String text) {
		final int pos = shadowOf(lv).findIndexOfItemContainingText(text);
		assertTrue(text, pos >= 0);
		lv.showContextMenuForChild(lv.getChildAt(pos - lv.getFirstVisiblePosition()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(ListView lv, String text) {
		final int pos = shadowOf(lv).findIndexOfItemContainingText(text);
		assertTrue(text, pos >= 0);
		shadowOf(lv).performItemClick(pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Покупатель, организация, способ оплаты through the invoice's pickers. */
	private void pickHeader(String kl, String org) {
		final Klients k = open(nkl, R.id.butKl, Klients.class);
		longPress(list(k, R.id.listKlients), kl);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Выбрать клиента
		assertTrue(k.isFinishing());
		final Org o = open(nkl, R.id.butOrg, Org.class);
		click(list(o, R.id.listOrg), org);
		final MType m = open(nkl, R.id.butMoneyType, MType.class);
		click(list(m, R.id.listMT), "Наличные");
		assertTrue(o.isFinishing() && m.isFinishing());
		ctl.pause().resume();
	}

	/** Выбор товаров: Price mode 2, a row, its keypad (Select), digits, back to the list. */
	private void pickGoods(Object... nameKol) {
		final Price p = open(nkl, R.id.butPrice, Price.class);
		for (int n = 0; n < nameKol.length; n += 2) {
			click(list(p, R.id.listPrice), (String) nameKol[n]);
			final Select s = Robolectric.buildActivity(Select.class, shadowOf(p).getNextStartedActivity()).setup().get();
			for (char c : nameKol[n + 1].toString().toCharArray()) s.findViewById(new int[] {R.id.but0, R.id.but1, R.id.but2,
					R.id.but3, R.id.but4, R.id.but5, R.id.but6, R.id.but7, R.id.but8, R.id.but9}[c - '0']).performClick();
			s.findViewById(R.id.imButList).performClick();
			assertTrue(s.isFinishing());
		}
		p.finish();
		ctl.pause().resume();
	}

	private SQLiteDatabase db() {
		return new DBHelper(main, new ComMod().getVerDB()).getWritableDatabase();
	}

	private String one(String sql, String... args) {
		return DatabaseUtils.stringForQuery(db(), sql, args);
	}

	private static File[] outFiles() {
		final File[] f = new File(ComMod.getDirOut()).listFiles((d, n) -> n.matches("\\d\\d_\\d\\d_\\d{14}\\.zz"));
		return f == null ? new File[0] : f;
	}

	private void save() {
		nkl.findViewById(R.id.butSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		yes();
		assertTrue(Demo.waitFor(() -> Demo.text(nkl, R.id.textInfoZ).contains("Кол-во позиций - 0"), 20000));
	}

	@Test
	public void invoiceOfTwoGoodsWithPickedDateIsSavedAndLowersStock() throws Exception {
		Demo.load(main);
		openNaklad();
		pickHeader("Петрова", "Ромашка");
		assertEquals("Пок.: ИП Петрова А.С.", Demo.text(nkl, R.id.butKl));
		pickGoods("Гречка", 5, "Спагетти", 3);
		assertTrue(Demo.text(nkl, R.id.textInfoZ), Demo.text(nkl, R.id.textInfoZ).contains("Кол-во позиций - 2"));
		nkl.findViewById(R.id.butDD).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dd.updateDate(2030, 4, 17);
		dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Дата доставки 17.05.2030", Demo.text(nkl, R.id.butDD));
		((EditText) nkl.findViewById(R.id.editPrimZ)).setText("звонить заранее");
		((EditText) nkl.findViewById(R.id.editPrimZ2)).setText("1000");
		nkl.findViewById(R.id.cBoxSV).performClick();
		shadowOf(nkl).clickMenuItem(R.id.itZSaleAll);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5); // Скидка 5%
		save();

		final File[] out = outFiles();
		assertEquals(1, out.length);
		final String uid = out[0].getName().substring(6, 20);
		final String x = new String(Files.readAllBytes(out[0].toPath()), StandardCharsets.UTF_8);
		for (String s : new String[] {"<DateD>17.05.2030</DateD>", "<DopInfo02>K003</DopInfo02>", "<DopInfo04>01</DopInfo04>",
				"<DopInfo06>1</DopInfo06>", "<DopInfo01>8</DopInfo01>", "<DopInfo05>2</DopInfo05>", "<DopInfo07>main_baza</DopInfo07>",
				"<DopInfo08>" + uid + "</DopInfo08>", "<Prim>_звонить заранее</Prim>", "<InSum>1000</InSum>",
				"<Name>Гречка ядрица 900 г</Name>", "<Kol>5</Kol>\r\n\t<Code>1001</Code>\r\n\t<Sale>5</Sale>",
				"<Name>Спагетти 500 г</Name>", "<Kol>3</Kol>\r\n\t<Code>1004</Code>\r\n\t<Sale>5</Sale>"})
			assertTrue(s + "\n" + x, x.contains(s));
		assertEquals(2, x.split("<Baza>").length - 1);
		// the base's stock went down; the invoice is cleared
		assertEquals("55", one("SELECT ostkol FROM price WHERE pricename='main_baza' AND code='1001'"));
		assertEquals("27", one("SELECT ostkol FROM price WHERE pricename='main_baza' AND code='1004'"));
		assertEquals("120", one("SELECT ostkol FROM price WHERE pricename='price' AND code='1001'"));
		assertEquals("0", one("SELECT count(*) FROM price WHERE pricename='main_baza' AND kol>0"));
		assertEquals("", Demo.text(nkl, R.id.editPrimZ));
		// status and archive rows
		assertEquals("201|СозданРасход|K003|ИП Петрова А.С.", one("SELECT codest||'|'||namest||'|'||codekl||'|'||namekl FROM status WHERE uid=?", uid));
		assertEquals((5 * 85.5 + 3 * 78.4) * 0.95, Double.parseDouble(one("SELECT sum FROM status WHERE uid=?", uid)), 0.001);
		assertEquals("2|звонить заранее|17.05.2030|K003", one("SELECT count(*)||'|'||min(prim)||'|'||min(datd)||'|'||min(di02) FROM arhiv WHERE di08=?", uid));
	}

	@Test
	public void clearEmptiesTheInvoice() throws Exception {
		Demo.load(main);
		openNaklad();
		pickGoods("Рис", 4);
		((EditText) nkl.findViewById(R.id.editPrimZ)).setText("примечание");
		nkl.findViewById(R.id.butClear).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Очистка заказа", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		yes();
		assertEquals("0", one("SELECT count(*) FROM price WHERE pricename='main_baza' AND kol>0"));
		assertEquals("40", one("SELECT ostkol FROM price WHERE pricename='main_baza' AND code='1002'"));
		assertEquals("", Demo.text(nkl, R.id.editPrimZ));
		assertTrue(Demo.text(nkl, R.id.textInfoZ).contains("Кол-во позиций - 0"));
		assertEquals(0, outFiles().length);
	}

	@Test
	public void cancelledInvoiceLoadsBackFromTheArchive() throws Exception {
		// the van demo folder (Options: a text starting with "demo"), loaded, then the app restarted
		final Options opt = open(main, R.id.butOptions, Options.class);
		((EditText) opt.findViewById(R.id.editActivCode)).setText("demo-van");
		opt.findViewById(R.id.butActiv).performClick();
		main = Robolectric.buildActivity(MobilSA.class).setup().get();
		Demo.load(main);
		main = Robolectric.buildActivity(MobilSA.class).setup().get();
		assertTrue(ComMod.flagVAN);
		openNaklad();
		pickHeader("Иванов", "Ромашка");
		pickGoods("Вода", 10, "Сок томатный", 2);
		save();
		final String uid = outFiles()[0].getName().substring(6, 20);
		// Отчёты → Список документов → the invoice → Отменить накладную
		final Reports r = open(open(main, R.id.butReport, SelReports.class), R.id.butListDoc, Reports.class);
		longPress(list(r, R.id.listStatus), "Иванов");
		final RepItems ri = Robolectric.buildActivity(RepItems.class, shadowOf(r).getNextStartedActivity()).setup().get();
		shadowOf(ri).clickMenuItem(R.id.runNotWork);
		assertEquals("202", one("SELECT codest FROM status WHERE uid=?", uid));
		assertEquals(0, outFiles().length);

		// Накладная → Загрузить из архива → long press on the cancelled document
		pickGoods("Гречка", 1);
		shadowOf(nkl).clickMenuItem(R.id.itLoadOfArh);
		final Intent i = shadowOf(nkl).getNextStartedActivity();
		final SelectArhDoc sel = Robolectric.buildActivity(SelectArhDoc.class, i).setup().get();
		final ListView lv = list(sel, R.id.listStatus);
		assertEquals(1, lv.getCount());
		longPress(lv, "Иванов");
		assertTrue(sel.isFinishing());
		shadowOf(nkl).receiveResult(i, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		ctl.pause().resume();
		assertEquals("Документ загружен !", ShadowToast.getTextOfLatestToast());
		final Cursor c = db().rawQuery("SELECT code||':'||kol FROM price WHERE pricename='main_baza' AND kol>0 ORDER BY code", null);
		final StringBuilder got = new StringBuilder();
		while (c.moveToNext()) got.append(c.getString(0)).append(' ');
		assertEquals("1006:2 1007:10 ", got.toString());
		assertTrue(Demo.text(nkl, R.id.textInfoZ).contains("Кол-во позиций - 2"));
	}

	@Test
	public void emptyInvoiceIsNotSavedAndEventsAreRefusedInTheDemo() throws Exception {
		Demo.load(main);
		openNaklad();
		pickHeader("Иванов", "Сидоров"); // its organisation has event 1, the demo refuses anyway
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		nkl.findViewById(R.id.butSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Не надо сохранять пустую накладную !", ShadowToast.getTextOfLatestToast());
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, outFiles().length);
		assertEquals("0", one("SELECT count(*) FROM status"));
		while (shadowOf(nkl).getNextStartedActivity() != null) continue;
		nkl.findViewById(R.id.butEventType).performClick();
		assertEquals("Выбор недоступен !", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(nkl).getNextStartedActivity());
	}
}
