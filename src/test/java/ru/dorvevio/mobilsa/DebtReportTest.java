/*
 * Robolectric tests that drive the debt, trust-list and report screens by clicks against the Demo
 * server, then check the database and the files written to the out folder. setUp restarts the
 * server from fresh data and the app from a clean state before each test, so no test sees
 * another's documents or payments. Most tests load demo data first; the van tests switch to van
 * mode instead, which does its own load. saveDoc saves an order or invoice and returns its uid,
 * and keys types labels on the NumKB keypad.
 */
package ru.dorvevio.mobilsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvevio.mobilsa.Demo.*;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: debts (Dolg, NumKB), trust list (Trust), reports (Reports, RepItems, DayReport) and van mode. */
@RunWith(RobolectricTestRunner.class)
public class DebtReportTest {
	/**
	 * Main screen, rebuilt by setUp for each test and replaced by the van tests.
	 */
	private MobilSA main;

	@Before
	public void setUp() throws Exception {
		Demo.server(true);
		main = Demo.start();
	}

	/** An order (butZakaz) or invoice (butNkl) for client kl with goods name/qty pairs, saved; returns its uid. */
	private String saveDoc(int button, Class<? extends Activity> cls, String kl, String... nameKol) {
		// Counted before opening so the save can wait for exactly one more file in out/.
		final int before = docs().length;
		final ActivityController<? extends Activity> dc = open(main, button, cls);
		final Activity d = dc.get();
		pickClient(d, R.id.butKl, kl);
		pickGoods(dc, nameKol);
		// the uid (and the file name) is the save's second: two saves in one second would be one document
		final String last = one("SELECT ifnull(max(uid), '') FROM status");
		// Holds until the current second, formatted like a uid, sorts after the newest uid: a
		// newest uid ending in second s keeps the wait until second s+1. With no rows last is ''
		// and the wait ends at once.
		Demo.waitFor(() -> new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()).compareTo(last) > 0, 2000);
		save(d, () -> docs().length == before + 1);
		// After that wait the newest uid is the one this save created.
		return one("SELECT max(uid) FROM status");
	}

	/** The NumKB keys, by label, in grid order. */
	private static void keys(NumKB k, String labels) {
		final GridView g = k.findViewById(R.id.gridKB);
		for (char c : labels.toCharArray()) {
			// The keypad's twelve cells in grid order, so a label's index is its cell: '1' is 0,
			// '.' is 9, '0' is 10 and 'C' is 11.
			final int p = "123456789.0C".indexOf(c);
			g.performItemClick(g.getAdapter().getView(p, null, g), p, p);
		}
	}

	@Test
	public void paymentsInFullAndInPartGoToDolgZz() throws Exception {
		Demo.load(main);
		final ActivityController<Dolg> dc = open(main, R.id.butMoney, Dolg.class);
		final Dolg d = dc.get();
		pickClient(d, R.id.butKlDolg, "Иванов");
		// Pause and resume put the screen through a resume with the client chosen before its
		// button and list are read.
		dc.pause().resume();
		assertEquals("Покупатель ИП Иванов И.И.", Demo.text(d, R.id.butKlDolg));
		assertEquals(2, list(d, R.id.listDolg).getCount());
		longPress(d, R.id.listDolg, "Н-101");
		choose(0); // Оплата полностью
		longPress(d, R.id.listDolg, "Н-107");
		choose(1); // Оплата частично → NumKB
		NumKB k = started(d, NumKB.class).get();
		// The assertion pins the keypad: 0,3,0,0,.,.,5,7,C must show 300.5, so the leading zero
		// and the second point add nothing and C drops the 7.
		keys(k, "0300..57C");
		assertEquals("300.5", Demo.text(k, R.id.textResKB));
		k.findViewById(R.id.butSaveKB).performClick();
		assertTrue(k.isFinishing());
		dc.pause().resume();
		// Two payments so far: Н-101 in full and Н-107 in part.
		assertTrue(Demo.text(d, R.id.textInfoM), Demo.text(d, R.id.textInfoM).startsWith("Всего оплат 2 "));
		// the keypad's exit keeps the sum
		longPress(d, R.id.listDolg, "Н-107");
		choose(1);
		k = started(d, NumKB.class).get();
		keys(k, "9");
		k.findViewById(R.id.butExitKB).performClick();
		assertTrue(k.isFinishing());
		// The 9 typed before exit is not stored; the saved sum is still 300.5.
		assertEquals("300.5", one("SELECT moneysum FROM dolg WHERE docnom='Н-107'"));
		d.findViewById(R.id.cBoxAll).performClick();
		assertEquals(2, list(d, R.id.listDolg).getCount());
		d.findViewById(R.id.butSendM).performClick();
		// dolg.zz holds one Dolg element per payment, laid out with CRLF and tabs, with MoneySum
		// at two decimals: 300.5 is written 300.50.
		final String x = read(new File(ComMod.getDirOut(), "dolg.zz"));
		for (String s : new String[] {"<CodeKl>K001</CodeKl>\r\n\t<DocDate>10.01.2024</DocDate>\r\n\t<DocNom>Н-101</DocNom>",
				"<DolgSum>4520</DolgSum>\r\n\t<MoneySum>4520.00</MoneySum>\r\n\t<CodeOrg>01</CodeOrg>",
				"<DocNom>Н-107</DocNom>", "<MoneySum>300.50</MoneySum>"})
			assertTrue(s + "\n" + x, x.contains(s));
		// split yields one piece more than the tag count, hence the -1: two payments, two
		// elements.
		assertEquals(2, x.split("<Dolg>").length - 1);
	}

	@Test
	public void markedDebtGoesToTrustZz() throws Exception {
		Demo.load(main);
		final Trust t = open(open(main, R.id.butMoney, Dolg.class).get(), R.id.butTrust, Trust.class).get();
		assertEquals(3, list(t, R.id.listTrust).getCount());
		longPress(t, R.id.listTrust, "Н-107"); // marked
		longPress(t, R.id.listTrust, "Н-104"); // unmarked
		// With cBoxSelectOnly only marked rows stay; two remain because the presses marked Н-107
		// and unmarked Н-104, and Н-101 was marked already.
		t.findViewById(R.id.cBoxSelectOnly).performClick();
		assertEquals(2, list(t, R.id.listTrust).getCount());
		assertTrue(Demo.text(t, R.id.textInfoTrust), Demo.text(t, R.id.textInfoTrust).startsWith("Выбрано всего 2\n"));
		t.findViewById(R.id.butSendTrustM).performClick();
		// trust.zz has one CRLF line per marked debt: date;number;sum;client code; for Н-101 and
		// Н-107 only.
		assertEquals("10.01.2024;Н-101;4520;K001;\r\n12.01.2024;Н-107;830.5;K001;\r\n",
				read(new File(ComMod.getDirOut(), "trust.zz")));
	}

	@Test
	public void aDebtWithNoTrustFlagIsListedUnmarkedAndCanBeMarked() throws Exception {
		Demo.load(main);
		// A NULL trustflag must show as an empty flag and count as unmarked, so one long press
		// sets it to TRUE.
		db().execSQL("UPDATE dolg SET trustflag=NULL WHERE docnom='Н-104'");
		final Trust t = open(open(main, R.id.butMoney, Dolg.class).get(), R.id.butTrust, Trust.class).get();
		final ListView lv = list(t, R.id.listTrust);
		assertEquals(3, lv.getCount());
		final int pos = shadowOf(lv).findIndexOfItemContainingText("Н-104");
		assertEquals("", ((TextView) lv.getChildAt(pos).findViewById(R.id.textTrustFlag)).getText().toString());
		longPress(t, R.id.listTrust, "Н-104");
		assertEquals("TRUE", one("SELECT trustflag FROM dolg WHERE docnom='Н-104'"));
	}

	@Test
	public void anExportThatCannotBeWrittenIsToldToTheUser() throws Exception {
		Demo.load(main);
		final ActivityController<Dolg> dc = open(main, R.id.butMoney, Dolg.class);
		final Dolg d = dc.get();
		pickClient(d, R.id.butKlDolg, "Иванов");
		dc.pause().resume();
		longPress(d, R.id.listDolg, "Н-101");
		choose(0); // Оплата полностью
		final File out = new File(ComMod.getDirOut());
		// Replaces the out folder with a plain file of the same name, so writing either export
		// fails.
		assertTrue(out.renameTo(new File(out.getPath() + ".old")) && out.createNewFile()); // out/ is a file now
		// Clearing toasts first means the assertion can only see the toast from this send.
		ShadowToast.reset();
		d.findViewById(R.id.butSendM).performClick();
		assertEquals("Ошибка при сохранении файла !", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		final Trust t = open(d, R.id.butTrust, Trust.class).get();
		t.findViewById(R.id.butSendTrustM).performClick();
		assertEquals("Ошибка при сохранении файла !", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedOrderShowsInReportsWithItsLines() throws Exception {
		Demo.load(main);
		// An order for Петрова with 2 of Гречка and 3 of Спагетти; the names only need to be part
		// of a row's text.
		final String uid = saveDoc(R.id.butZakaz, Zakaz.class, "Петрова", "Гречка", "2", "Спагетти", "3");
		final Reports r = open(main, R.id.butReport, Reports.class).get();
		// The info line counts today's orders; cBoxAllDoc switches it to all orders.
		assertTrue(Demo.text(r, R.id.textDayInfo), Demo.text(r, R.id.textDayInfo).startsWith("Сегодня заказов 1\n"));
		r.findViewById(R.id.cBoxAllDoc).performClick();
		assertTrue(Demo.text(r, R.id.textDayInfo).startsWith("Всего заказов 1\n"));
		assertEquals(1, list(r, R.id.listStatus).getCount());
		assertTrue(shadowOf(list(r, R.id.listStatus)).findIndexOfItemContainingText("СозданЗаказ") == 0);
		longPress(r, R.id.listStatus, "Петрова");
		final RepItems ri = started(r, RepItems.class).get();
		assertTrue(Demo.text(ri, R.id.textItemsInfo).startsWith("ИП Петрова А.С.\n"));
		final ListView items = list(ri, R.id.listRepItems);
		assertEquals(2, items.getCount());
		assertEquals(0, shadowOf(items).findIndexOfItemContainingText("Гречка ядрица 900 г"));
		assertEquals(1, shadowOf(items).findIndexOfItemContainingText("Спагетти 500 г"));
		// arhiv keeps one row per order line, keyed by the order uid in di08: two lines here.
		assertEquals("2", one("SELECT count(*) FROM arhiv WHERE di08=?", uid));
		assertNull(options(ri).findItem(R.id.runNotWork)); // no cancelling outside van mode
		menu(r, R.id.itDayRep);
		final DayReport day = started(r, DayReport.class).get();
		// Only that the day report's WebView loaded some URL is checked.
		assertNotNull(shadowOf((WebView) day.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void vanStockReportListsTheGoodsByTheChosenFilter() throws Exception {
		main = van(main);
		final VANReport v = open(open(main, R.id.butReport, SelReports.class).get(), R.id.butOstVAN, VANReport.class).get();
		final File f = new File(ComMod.getDirReports(), "van-rep.html");
		// The report file is polled: html() gives '' until the file ends with </html>, so a
		// half-written file never matches.
		assertTrue(Demo.waitFor(() -> html(f).contains("Гречка ядрица 900 г"), 20000));
		// Seven table rows with the default filter, and none for Чай.
		assertEquals(7, html(f).split("<tr>").length - 1);
		assertFalse(html(f).contains("Чай"));
		press(v, R.id.butSelRepT);
		choose(2); // Остаток = 0
		assertEquals("Фильтр по количеству Остаток = 0", Demo.text(v, R.id.butSelRepT));
		assertTrue(Demo.waitFor(() -> html(f).contains("<tr><td>1</td><td>Чай чёрный 100 г</td><td>0</td>"), 20000));
		// With Остаток = 0 only Чай, at stock 0, is listed.
		assertEquals(1, html(f).split("<tr>").length - 1);
	}

	private static String html(File f) {
		try {
			final String s = read(f);
			// Returns '' for an unfinished or unreadable file, so waitFor keeps polling instead of
			// failing.
			return s.endsWith("</html>") ? s : "";
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void cancelIsRefusedForAnOrderAndForAnInvoiceAlreadySent() throws Exception {
		main = van(main);
		final String order = saveDoc(R.id.butZakaz, Zakaz.class, "Петрова", "Гречка", "2");
		// Cancelling a saved order is refused: its status stays 101 and its file stays in out/.
		menu(vanDoc(main, order, "Петрова"), R.id.runNotWork);
		assertEquals("Операция запрещена !", ShadowToast.getTextOfLatestToast());
		assertEquals("101", one("SELECT codest FROM status WHERE uid=?", order));
		assertEquals(1, docs().length);

		final String inv = saveDoc(R.id.butNkl, Naklad.class, "Иванов", "Вода", "10");
		// A successful send takes the saved files out of out/, so docs() drops to 0.
		final SendToServer s = open(main, R.id.butSendData, SendToServer.class).get();
		s.findViewById(R.id.butStartSend).performClick();
		assertTrue(Demo.waitFor(() -> Demo.text(s, R.id.textInfoSend).contains("Отправка успешно завершена"), 30000));
		assertEquals(0, docs().length);
		ShadowToast.reset();
		menu(vanDoc(main, inv, "Иванов"), R.id.runNotWork);
		assertEquals("Операция запрещена !", ShadowToast.getTextOfLatestToast());
		// Checks that the refused cancel changed neither the invoice's status nor the stock
		// recorded for code 1007.
		assertEquals("201", one("SELECT codest FROM status WHERE uid=?", inv));
		assertEquals("140", one("SELECT ostkol FROM price WHERE pricename='main_baza' AND code='1007'"));
	}
}
