/*
 * Robolectric tests of the invoice screen (Naklad) on the demo data, loaded from the stub server
 * before each test. Each test opens Naklad from the main screen and fills it through the pickers.
 * It then saves, clears or cancels the invoice and checks the document file in the out folder, the
 * rows of the base price list ('main_baza'), and the status and arhiv tables. The shared fields
 * hold the screens, and the controller is paused and resumed so Naklad redraws after a picker
 * finishes. openNaklad must run before pickHeader or pickGoods, since both use ctl and nkl.
 */
package ru.dorvevio.mobilsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvevio.mobilsa.Demo.*;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;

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
	/**
	 * Kept so tests can pause and resume the invoice after a picker or a result returns, which
	 * makes the screen show the new state.
	 */
	private ActivityController<Naklad> ctl;
	private Naklad nkl;

	@Before
	public void setUp() throws Exception {
		// Started before the app so Demo.load in each test has packages to fetch.
		Demo.server(true);
		main = Demo.start();
	}

	/**
	 * Sets ctl and nkl, which every helper and test below reads.
	 */
	private void openNaklad() {
		ctl = open(main, R.id.butNkl, Naklad.class);
		nkl = ctl.get();
	}

	/** Покупатель, организация, способ оплаты through the invoice's pickers. */
	private void pickHeader(String kl, String org) {
		pickClient(nkl, R.id.butKl, kl);
		// Org and MType are opened from the invoice, so the picked values go to the invoice and
		// not to an order.
		final Org o = open(nkl, R.id.butOrg, Org.class).get();
		click(o, R.id.listOrg, org);
		final MType m = open(nkl, R.id.butMoneyType, MType.class).get();
		click(m, R.id.listMT, "Наличные");
		// Picking a row must close each picker, otherwise the invoice would never get the choice.
		assertTrue(o.isFinishing() && m.isFinishing());
		// Without this cycle the client button would not yet show the picked client, as the first
		// test's check of its text relies on.
		ctl.pause().resume();
	}

	/** The base's stock of 1007 (Вода) and 1002 (Рис). */
	private static String stock() {
		// ORDER BY code DESC puts 1007 before 1002, so the result reads "water|rice", e.g.
		// "150|40" before the cancelled invoice is saved and "140|36" after 10 and 4 are taken.
		return one("SELECT group_concat(ostkol, '|') FROM (SELECT ostkol FROM price WHERE pricename='main_baza' AND code IN ('1007','1002') ORDER BY code DESC)");
	}

	@Test
	public void invoiceOfTwoGoodsWithPickedDateIsSavedAndLowersStock() throws Exception {
		// Demo data must be loaded before the goods can be found in the price lists.
		Demo.load(main);
		openNaklad();
		pickHeader("Петрова", "Ромашка");
		assertEquals("Пок.: ИП Петрова А.С.", Demo.text(nkl, R.id.butKl));
		pickGoods(ctl, "Гречка", "5", "Спагетти", "3");
		assertTrue(Demo.text(nkl, R.id.textInfoZ), Demo.text(nkl, R.id.textInfoZ).contains("Кол-во позиций - 2"));
		press(nkl, R.id.butDD);
		final DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, so 4 means May, which the button then shows as 17.05.2030.
		dd.updateDate(2030, 4, 17);
		dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the date callback update the button before its text is read.
		idle();
		assertEquals("Дата доставки 17.05.2030", Demo.text(nkl, R.id.butDD));
		type(nkl, R.id.editPrimZ, "звонить заранее");
		type(nkl, R.id.editPrimZ2, "1000");
		nkl.findViewById(R.id.cBoxSV).performClick();
		// The 5% discount for all lines shows up as <Sale>5</Sale> on both goods in the file.
		menu(nkl, R.id.itZSaleAll);
		choose(5); // Скидка 5%
		// Waits until exactly one document file exists in the out folder.
		save(nkl, () -> docs().length == 1);

		final File[] out = docs();
		assertEquals(1, out.length);
		// The uid is the 14 characters after the 6-character file-name prefix. It must match
		// DopInfo08 and the uid of the status and arhiv rows.
		final String uid = out[0].getName().substring(6, 20);
		final String x = read(out[0]);
		// Prim is written with a leading underscore. Kol, Code and Sale follow each other with
		// CRLF and a tab, so the file layout is checked as well as the values.
		for (String s : new String[] {"<DateD>17.05.2030</DateD>", "<DopInfo02>K003</DopInfo02>", "<DopInfo04>01</DopInfo04>",
				"<DopInfo06>1</DopInfo06>", "<DopInfo01>8</DopInfo01>", "<DopInfo05>2</DopInfo05>", "<DopInfo07>main_baza</DopInfo07>",
				"<DopInfo08>" + uid + "</DopInfo08>", "<Prim>_звонить заранее</Prim>", "<InSum>1000</InSum>",
				"<Name>Гречка ядрица 900 г</Name>", "<Kol>5</Kol>\r\n\t<Code>1001</Code>\r\n\t<Sale>5</Sale>",
				"<Name>Спагетти 500 г</Name>", "<Kol>3</Kol>\r\n\t<Code>1004</Code>\r\n\t<Sale>5</Sale>"})
			assertTrue(s + "\n" + x, x.contains(s));
		// Splitting on <Baza> gives one more piece than there are tags, so 2 means exactly one
		// block per good.
		assertEquals(2, x.split("<Baza>").length - 1);
		// the base's stock went down; the invoice is cleared
		assertEquals("55", one("SELECT ostkol FROM price WHERE pricename='main_baza' AND code='1001'"));
		assertEquals("27", one("SELECT ostkol FROM price WHERE pricename='main_baza' AND code='1004'"));
		// Only the base rows lose stock; the same code in the 'price' list keeps its 120.
		assertEquals("120", one("SELECT ostkol FROM price WHERE pricename='price' AND code='1001'"));
		// No base row keeps a quantity after saving, so the next invoice starts empty.
		assertEquals("0", one("SELECT count(*) FROM price WHERE pricename='main_baza' AND kol>0"));
		assertEquals("", Demo.text(nkl, R.id.editPrimZ));
		// status and archive rows
		assertEquals("201|СозданРасход|K003|ИП Петрова А.С.", one("SELECT codest||'|'||namest||'|'||codekl||'|'||namekl FROM status WHERE uid=?", uid));
		// Worked number: 5 × 85.5 = 427.5 and 3 × 78.4 = 235.2, which sum to 662.7; with the 5%
		// discount this gives 629.565.
		assertEquals((5 * 85.5 + 3 * 78.4) * 0.95, Double.parseDouble(one("SELECT sum FROM status WHERE uid=?", uid)), 0.001);
		// One arhiv row per good, both carrying the notes, delivery date and client code of the
		// invoice.
		assertEquals("2|звонить заранее|17.05.2030|K003", one("SELECT count(*)||'|'||min(prim)||'|'||min(datd)||'|'||min(di02) FROM arhiv WHERE di08=?", uid));
	}

	@Test
	public void invoiceWhoseFileCannotBeWrittenIsKeptAndNotFiled() throws Exception {
		Demo.load(main);
		openNaklad();
		pickGoods(ctl, "Вода", "10", "Рис", "4");
		// Taken after the goods are picked, so any change seen later comes from the failed save.
		final String before = stock();
		// the out folder is a plain file now: the invoice file can't be written
		final File out = new File(ComMod.getDirOut());
		// The real folder is moved aside and a plain file takes its name, so writing the invoice
		// into it fails.
		assertTrue(out.renameTo(new File(out.getPath() + ".old")) && out.createNewFile());
		press(nkl, R.id.butSave);
		yes();
		// The wait also ends if a status row appears, so a save that wrongly succeeds fails on the
		// next assertion instead of waiting 20 s.
		assertTrue(waitFor(() -> "Ошибка сохранения накладной !".equals(ShadowToast.getTextOfLatestToast())
				|| !"0".equals(one("SELECT count(*) FROM status")), 20000));
		// Nothing is filed: no status or arhiv rows, the stock is unchanged and both quantities
		// stay on the invoice.
		assertEquals("0|0", one("SELECT (SELECT count(*) FROM status)||'|'||(SELECT count(*) FROM arhiv)"));
		assertEquals(before, stock());
		assertEquals("2", one("SELECT count(*) FROM price WHERE pricename='main_baza' AND kol>0"));
		assertTrue(Demo.text(nkl, R.id.textInfoZ).contains("Кол-во позиций - 2"));
	}

	@Test
	public void clearEmptiesTheInvoice() throws Exception {
		Demo.load(main);
		openNaklad();
		pickGoods(ctl, "Рис", "4");
		type(nkl, R.id.editPrimZ, "примечание");
		press(nkl, R.id.butClear);
		// Clearing asks for confirmation first; the Yes answer below does the work.
		assertEquals("Очистка заказа", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		yes();
		assertEquals("0", one("SELECT count(*) FROM price WHERE pricename='main_baza' AND kol>0"));
		// Code 1002 keeps 40, the same stock the cancel test starts from, so clearing the unsaved
		// invoice leaves the stock as it was.
		assertEquals("40", one("SELECT ostkol FROM price WHERE pricename='main_baza' AND code='1002'"));
		assertEquals("", Demo.text(nkl, R.id.editPrimZ));
		assertTrue(Demo.text(nkl, R.id.textInfoZ).contains("Кол-во позиций - 0"));
		// Clearing writes no document.
		assertEquals(0, docs().length);
	}

	@Test
	public void cancelledInvoiceGetsItsStockBackAndLoadsBackFromTheArchive() throws Exception {
		main = van(main);
		openNaklad();
		pickHeader("Иванов", "Ромашка");
		pickGoods(ctl, "Вода", "10", "Рис", "4");
		save(nkl, () -> docs().length == 1);
		final String uid = docs()[0].getName().substring(6, 20);
		// 150 − 10 = 140 for code 1007 and 40 − 4 = 36 for code 1002: saving lowers the base
		// stock.
		assertEquals("140|36", stock());
		// Отчёты → Список документов → the invoice → Отменить накладную
		menu(vanDoc(main, uid, "Иванов"), R.id.runNotWork);
		assertEquals("Накладная отменена !", ShadowToast.getTextOfLatestToast());
		assertEquals("202|ОтмененРасход", one("SELECT codest||'|'||namest FROM status WHERE uid=?", uid));
		// Cancelling puts the 10 and 4 back and removes the unsent file from the out folder.
		assertEquals("150|40", stock());
		assertEquals(0, docs().length);

		// Накладная → Загрузить из архива → long press on the cancelled document
		pickGoods(ctl, "Гречка", "1");
		menu(nkl, R.id.itLoadOfArh);
		// The started intent is replayed by hand: SelectArhDoc is built from it, and its result is
		// fed back to Naklad.
		final Intent i = shadowOf(nkl).getNextStartedActivity();
		final SelectArhDoc sel = Robolectric.buildActivity(SelectArhDoc.class, i).setup().get();
		// Only the cancelled document is listed.
		assertEquals(1, list(sel, R.id.listStatus).getCount());
		assertEquals(0, shadowOf(list(sel, R.id.listStatus)).findIndexOfItemContainingText("ОтмененРасход"));
		longPress(sel, R.id.listStatus, "Иванов");
		assertTrue(sel.isFinishing());
		shadowOf(nkl).receiveResult(i, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		// The resume makes the invoice apply the returned document and show its toast.
		ctl.pause().resume();
		assertEquals("Документ загружен !", ShadowToast.getTextOfLatestToast());
		final Cursor c = db().rawQuery("SELECT code||':'||kol FROM price WHERE pricename='main_baza' AND kol>0 ORDER BY code", null);
		final StringBuilder got = new StringBuilder();
		while (c.moveToNext()) got.append(c.getString(0)).append(' ');
		// Only the archived lines remain (1002:4, 1007:10); the good picked before loading is
		// gone.
		assertEquals("1002:4 1007:10 ", got.toString());
		assertTrue(Demo.text(nkl, R.id.textInfoZ).contains("Кол-во позиций - 2"));
	}

	@Test
	public void emptyInvoiceIsNotSavedAndEventsAreRefusedInTheDemo() throws Exception {
		Demo.load(main);
		openNaklad();
		pickHeader("Иванов", "Сидоров"); // its organisation has event 1, the demo refuses anyway
		// Kept so the check after pressing Save can show that no confirmation dialog was opened.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		press(nkl, R.id.butSave);
		assertEquals("Не надо сохранять пустую накладную !", ShadowToast.getTextOfLatestToast());
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, docs().length);
		assertEquals("0", one("SELECT count(*) FROM status"));
		while (shadowOf(nkl).getNextStartedActivity() != null) continue;
		nkl.findViewById(R.id.butEventType).performClick();
		assertEquals("Выбор недоступен !", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(nkl).getNextStartedActivity());
	}
}
