/*
 * Robolectric tests of orders (Zakaz) on the loaded demo data. They cover the client,
 * organisation, payment and price-list pickers, the Select keypad and discounts, and the price
 * list sent by mail through a content URI. They also cover the client's GPS screen and card tabs.
 * Saving checks the XML file, the arhiv and status rows and the reset quantities, and a failed
 * save keeps the order. setUp leaves z open with its started-activity queue cleared. The helpers
 * drive ListViews backed by CursorAdapters by finding the row whose cursor column holds a value.
 */
package ru.dorvevio.mobilsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvevio.mobilsa.Demo.*;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Orders: Zakaz and its pickers, the price list by mail, the client's position and card (demo data). */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	/**
	 * The main screen, used when a test opens the invoice instead of the order.
	 */
	private MobilSA main;
	private ActivityController<Zakaz> zc;
	private Zakaz z;

	@Before
	public void setUp() throws Exception {
		Demo.server(true);
		main = Demo.start();
		Demo.load(main);
		zc = open(main, R.id.butZakaz, Zakaz.class);
		z = zc.get();
		// Cleared so the checks in each test see only activities started after this point.
		shadowOf(z).clearNextStartedActivities();
	}

	/** Taps the row of list whose column col holds val. */
	private static void pick(Activity a, int list, String col, String val) {
		final ListView lv = a.findViewById(list);
		// Reads the adapter's cursor rather than the views, so matching goes by the database
		// column, not by the shown text.
		final Cursor c = ((CursorAdapter) lv.getAdapter()).getCursor();
		for (int p = 0; p < lv.getCount(); p++) {
			c.moveToPosition(p);
			if (val.equals(c.getString(c.getColumnIndexOrThrow(col)))) {
				// Clicks through the adapter's view for that position, which fires the list's item
				// listener as a tap would.
				lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, lv.getItemIdAtPosition(p));
				idle();
				return;
			}
		}
		// Fails with the missing value when no row matches.
		fail(val);
	}

	private static int rows(Activity a, int list) {
		// Idles first so a pending query or filter finishes before the rows are counted.
		idle();
		return ((ListView) a.findViewById(list)).getCount();
	}

	/** Klients: search, long press the one row, then the context menu item (0 card, 1 select). */
	private ActivityController<Klients> client(String find, int menuItem) {
		final ActivityController<Klients> kc = open(z, R.id.butKl, Klients.class);
		type(kc.get(), R.id.edFind, find);
		final ListView lv = kc.get().findViewById(R.id.listKlients);
		// The search must leave exactly one client, because the context menu is opened on the
		// first child.
		assertEquals(1, rows(kc.get(), R.id.listKlients));
		lv.showContextMenuForChild(lv.getChildAt(0));
		idle();
		choose(menuItem);
		return kc;
	}

	/** Price from Zakaz, the item tapped, its Select screen. */
	private ActivityController<Select> item(String name) {
		final ActivityController<Price> pc = open(z, R.id.butPrice, Price.class);
		pick(pc.get(), R.id.listPrice, "name", name);
		// A tap on a good starts Select, which is returned for the keypad tests.
		return started(pc.get(), Select.class);
	}

	private void usePriceList(String name) {
		// Pressing clear on this order starts the price-list picker (ListPrc), which picks the
		// list whose goods the order uses.
		press(z, R.id.butClear);
		final ActivityController<ListPrc> lc = started(z, ListPrc.class);
		pick(lc.get(), R.id.listPrc, "pricename", name);
		// Picking a list finishes the picker.
		assertTrue(lc.get().isFinishing());
	}

	private static String tag(String xml, String tag) {
		// Non-greedy and DOTALL, so the first matching tag is returned even across lines; it
		// returns null when the tag is missing.
		final Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	private static File savedOrder() {
		final File[] f = docs();
		// Returns null while no document exists, which the save waits rely on.
		return f.length == 0 ? null : f[0];
	}

	@Test
	public void orderOfTwoGoodsWithDiscountIsSavedThenClearEmptiesTheNext() throws Exception {
		assertTrue(client("Петров", 1).get().isFinishing());
		pick(open(z, R.id.butOrg, Org.class).get(), R.id.listOrg, "shortname", "ООО «Ромашка»");
		pick(open(z, R.id.butMoneyType, MType.class).get(), R.id.listMT, "shortname", "Наличные");
		usePriceList("opt.zz");
		final Select s = item("Гречка ядрица 900 г").get();
		// Typing 1 then 5 sets 15 for the first good before moving to the next one.
		press(s, R.id.but1, R.id.but5, R.id.imButNext);
		assertEquals("Макароны рожки 450 г", Demo.text(s, R.id.textNameT1));
		// One pack on the second good gives Kol 20 in the file.
		press(s, R.id.butPlusMP, R.id.imButList);
		assertTrue(s.isFinishing());
		zc.pause().resume();
		assertEquals("Пок.: ИП Петрова А.С.", Demo.text(z, R.id.butKl));
		assertTrue(Demo.text(z, R.id.textInfoZ), Demo.text(z, R.id.textInfoZ).contains("Кол-во позиций - 2"));
		press(z, R.id.butSaleProc);
		// The two choices end with a 3% discount on each line, as the Sale tags and arhiv rows
		// show.
		choose(0);
		choose(3);
		type(z, R.id.editPrimZ, "Позвонить заранее");
		type(z, R.id.editPrimZ2, "1500");
		press(z, R.id.cBoxSV, R.id.butDD);
		final DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 4 is May, as the DateD tag 17.05.2030 shows.
		dd.updateDate(2030, 4, 17);
		dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		save(z, () -> savedOrder() != null);

		final String xml = read(savedOrder());
		final String info = tag(xml, "Info");
		assertEquals("K003", tag(info, "DopInfo02"));
		assertEquals("01", tag(info, "DopInfo04"));
		assertEquals("1", tag(info, "DopInfo06"));
		assertEquals("opt.zz", tag(info, "DopInfo07"));
		assertEquals("8", tag(info, "DopInfo01"));
		assertEquals("_Позвонить заранее", tag(info, "Prim"));
		assertEquals("1500", tag(info, "InSum"));
		assertEquals("17.05.2030", tag(info, "DateD"));
		final String uid = tag(info, "DopInfo08");
		assertTrue(savedOrder().getName().endsWith("_" + uid + ".zz"));
		// Two Baza blocks give three pieces, the last being the rest of the file.
		final String[] baza = xml.split("</Baza>");
		assertEquals(3, baza.length);
		assertEquals("1001 15 76.95 3", tag(baza[0], "Code") + " " + tag(baza[0], "Kol") + " " + tag(baza[0], "Cen") + " " + tag(baza[0], "Sale"));
		assertEquals("1003 20 49.41 3", tag(baza[1], "Code") + " " + tag(baza[1], "Kol") + " " + tag(baza[1], "Cen") + " " + tag(baza[1], "Sale"));
		assertEquals(2, count("arhiv", "di08 = ? AND di02 = 'K003' AND sale = 3", uid));
		// Worked number: 15 × 76.95 = 1154.25 and 20 × 49.41 = 988.2, which sum to 2142.45; minus
		// 3% this gives 2078.1765, rounded to 2078.18.
		assertEquals("101 ИП Петрова А.С. 2078.18", one("SELECT codest || ' ' || namekl || ' ' || round(sum, 2) FROM status WHERE uid = ?", uid));
		// Saving resets every quantity, so the next order starts empty.
		assertEquals(0, count("price", "kol > 0"));
		assertEquals("", Demo.text(z, R.id.editPrimZ));

		press(item("Спагетти 500 г").get(), R.id.but7, R.id.imButList);
		assertEquals(1, count("price", "kol > 0"));
		zc.pause().resume();
		press(z, R.id.butClear);
		yes();
		// Clear, once confirmed, removes the unsaved line and opens the price-list picker again.
		assertEquals(0, count("price", "kol > 0"));
		started(z, ListPrc.class);
		assertTrue(Demo.text(z, R.id.textInfoZ).contains("Кол-во позиций - 0"));
	}

	@Test
	public void goodsSearchStockAndGroupFilters() {
		usePriceList("opt.zz");
		final ActivityController<Price> pc = open(z, R.id.butPrice, Price.class);
		final Price p = pc.get();
		assertEquals(7, rows(p, R.id.listPrice));
		// The cursor behind the full list; the search must close it when it swaps in a new one.
		final Cursor all = ComMod.curPrice;
		type(p, R.id.edFindTov, "сок");
		assertEquals(2, rows(p, R.id.listPrice));
		assertTrue(all.isClosed());
		type(p, R.id.edFindTov, "");
		press(p, R.id.butFCount);
		// Choice 1 is the stock filter, which hides the one good without stock (7 to 6 rows).
		choose(1);
		assertEquals("Фильтр по количеству (Остаток)", Demo.text(p, R.id.butFCount));
		assertEquals(6, rows(p, R.id.listPrice));
		final ActivityController<Grups> gc = open(p, R.id.butFGrup, Grups.class);
		assertEquals(4, rows(gc.get(), R.id.listGrups));
		type(gc.get(), R.id.edFindGrup, "Соки");
		assertEquals(1, rows(gc.get(), R.id.listGrups));
		// Picking a subgroup finishes Grups; the resume makes Price apply it.
		pick(gc.get(), R.id.listGrups, "grup", "Напитки.Соки");
		assertTrue(gc.get().isFinishing());
		pc.pause().resume();
		assertEquals("(Напитки.Соки)", Demo.text(p, R.id.butFGrup));
		assertEquals(1, rows(p, R.id.listPrice));
		// Goes up one level, from the subgroup to its parent, which holds 2 goods in stock.
		press(p, R.id.butToRoot);
		assertEquals("(Напитки)", Demo.text(p, R.id.butFGrup));
		assertEquals(2, rows(p, R.id.listPrice));
		press(p, R.id.butToFullRoot);
		// Back to all groups, with the stock filter still on (6 rows).
		assertEquals(6, rows(p, R.id.listPrice));
	}

	@Test
	public void groupPickedFromTheInvoiceFiltersTheInvoiceNotTheOrder() {
		final ActivityController<Price> pc = open(open(main, R.id.butNkl, Naklad.class).get(), R.id.butPrice, Price.class);
		final ActivityController<Grups> gc = open(pc.get(), R.id.butFGrup, Grups.class);
		pick(gc.get(), R.id.listGrups, "grup", "Бакалея.Крупы");
		pc.pause().resume();
		assertEquals("(Бакалея.Крупы)", Demo.text(pc.get(), R.id.butFGrup));
		assertEquals(2, rows(pc.get(), R.id.listPrice));
		// The group picked from the invoice is stored in the invoice settings, and the order
		// settings stay empty.
		assertEquals("Бакалея.Крупы", ComMod.setNaklad.getString("grup", ""));
		assertEquals("", ComMod.setZakaz.getString("grup", ""));
	}

	@Test
	public void selectKeypadArithmeticPackRoundingAndItemSale() {
		final Select s = item("Сок яблочный 1 л").get();
		press(s, R.id.but1, R.id.butDot, R.id.but5, R.id.butDot);
		// The second dot has no effect.
		assertEquals("Кол-во = 1.5", Demo.text(s, R.id.textCountT));
		press(s, R.id.butDel, R.id.but2);
		assertEquals("Кол-во = 12", Demo.text(s, R.id.textCountT));
		press(s, R.id.butPlus1, R.id.butPlus1, R.id.butMinus1);
		// 12 + 1 + 1 − 1 = 13.
		assertEquals("Кол-во = 13.0", Demo.text(s, R.id.textCountT));
		press(s, R.id.butPlusMP);
		// One pack adds 12: 13 + 12 = 25.
		assertEquals("Кол-во = 25.0", Demo.text(s, R.id.textCountT));
		press(s, R.id.butMinusMP, R.id.butMinusMP, R.id.butMinusMP);
		// 25 − 12 = 13, 13 − 12 = 1; the third press is not applied, since it would go below zero.
		assertEquals("Кол-во = 1.0", Demo.text(s, R.id.textCountT));
		press(s, R.id.butClear, R.id.but7, R.id.imButPrev);
		assertEquals("Сок томатный 1 л", Demo.text(s, R.id.textNameT1));
		// Moving to another good stores the quantity in the price row.
		assertEquals("12", one("SELECT kol FROM price WHERE pricename = 'price' AND code = '1005'"));
		press(s, R.id.imButNext);
		// Coming back shows the stored quantity.
		assertEquals("Кол-во = 12", Demo.text(s, R.id.textCountT));
		press(s, R.id.butSale);
		choose(5);
		// Both results fit a price of 112: 112 × 0.95 = 106.40 and 112 × 1.02 = 114.24.
		assertTrue(Demo.text(s, R.id.textNameT), Demo.text(s, R.id.textNameT).contains("- 5% = 106.40"));
		press(s, R.id.butSalePlus);
		choose(2);
		assertTrue(Demo.text(s, R.id.textNameT), Demo.text(s, R.id.textNameT).contains("+ 2% = 114.24"));
		// A markup replaces the discount and is stored as a negative sale.
		assertEquals("-2", one("SELECT sale FROM price WHERE pricename = 'price' AND code = '1005'"));
	}

	@Test
	public void priceListByMailAttachesTheFile() throws Exception {
		menu(z, R.id.itSendMail);
		// Without mounted external storage, no mail screen starts, but the html and xls reports
		// are still written.
		assertEquals("Карта памяти отсутствует !", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(z).getNextStartedActivity());
		final String html = read(new File(ComMod.getDirReports(), "price.html"));
		assertTrue(html.contains("<td align=\"left\" width=\"10%\">Бакалея.Крупы</td><td align=\"left\">Гречка ядрица 900 г</td><td width=\"10%\">85.50</td>"));
		final String xls = new String(Files.readAllBytes(new File(ComMod.getDirReports(), "price.xls").toPath()), Charset.forName("Cp1251"));
		// The xls has a header line and one line per good, 8 lines in all, in Cp1251 with
		// tab-separated fields.
		assertEquals(8, xls.split("\r\n").length);
		assertTrue(xls.startsWith("Тов.группа\tНаименование\tЦена\r\nБакалея.Крупы\tГречка ядрица 900 г\t85.50\r\n"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each spinner choice sends a different file, and each file is read back through its URI
		// and compared byte for byte.
		for (int sp = 0; sp < 2; sp++) { // 0 the report (html), 1 the table (xls)
			menu(z, R.id.itSendMail);
			final SendMail m = started(z, SendMail.class).get();
			assertEquals("Прайс-лист", Demo.text(m, R.id.editMailSub));
			type(m, R.id.editMail, "shop@example.com");
			((Spinner) m.findViewById(R.id.spSub)).setSelection(sp);
			press(m, R.id.butRun);
			final Intent chooser = shadowOf(m).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertEquals("shop@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			// The read grant lets the mail app open the content URI.
			assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			final Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
			// The display name is URI-encoded after the report path of the app's provider.
			assertEquals("content://ru.dorvevio.mobilsa/report/" + Uri.encode(sp == 0 ? "Прайс-лист.html" : "Прайс-лист.xls"), file.toString());
			try (InputStream in = z.getContentResolver().openInputStream(file)) {
				assertEquals(sp == 0 ? html : xls, new String(in.readAllBytes(), sp == 0 ? StandardCharsets.UTF_8 : Charset.forName("Cp1251")));
			}
			// Sending finishes the mail screen.
			assertTrue(m.isFinishing());
		}
	}

	@Test
	public void clientPositionShowsTheProviderFixAndTheClient() {
		client("Петров", 1);
		final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		// The provider must be enabled, otherwise the simulated fix would not reach the GPS
		// screen.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		menu(z, R.id.itGPS);
		final KlGPS g = started(z, KlGPS.class).get();
		final Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(56.8587);
		l.setLongitude(35.9176);
		l.setAccuracy(12f);
		l.setTime(System.currentTimeMillis());
		// The fix goes to the listeners of the GPS screen; idle lets it update the text.
		shadowOf(lm).simulateLocation(l);
		idle();
		assertEquals("ИП Петрова А.С.", Demo.text(g, R.id.textKlName));
		assertTrue(Demo.text(g, R.id.textInfo), Demo.text(g, R.id.textInfo).startsWith("Широта    56.8587\nДолгота   35.9176\n"));
		assertTrue(Demo.text(g, R.id.textInfo).contains("Точность  12.0"));
	}

	@Test
	public void clientCardShowsDetailsPastDocumentsAndLastOrder() {
		final ActivityController<Klients> kc = client("Иванов", 0);
		// Opening the card leaves the client list open, unlike the select item.
		assertFalse(kc.get().isFinishing());
		final TabHost tabs = started(kc.get(), KlInfoTab.class).get().getTabHost();
		// Each tab's activity is built from the tab's content intent, so its views can be read.
		final KlInfo info = Robolectric.buildActivity(KlInfo.class, shadowOf(shadowOf(tabs).getSpecByTag("tab1")).getContentAsIntent()).setup().get();
		assertEquals("K001\nИП Иванов И.И.\nг. Тверь, ул. Советская, 12\nмагазин «Колосок»\nс 9 до 18\n", Demo.text(info, R.id.textInfoKlItems));
		assertEquals(1, rows(info, R.id.listHist1));
		final History2 h = Robolectric.buildActivity(History2.class, shadowOf(shadowOf(tabs).getSpecByTag("tab2")).getContentAsIntent()).setup().get();
		assertEquals(2, rows(h, R.id.listRepItems));
	}

	@Test
	public void emptyOrderIsNotSavedAndSaleForAllTouchesOnlyOrderedGoods() {
		// Saving an empty order only shows a toast and writes no file.
		press(z, R.id.butSave);
		assertEquals("Не надо сохранять пустой заказ !", ShadowToast.getTextOfLatestToast());
		assertNull(savedOrder());
		press(item("Рис круглозёрный 800 г").get(), R.id.but3, R.id.imButList);
		menu(z, R.id.itZSaleAll);
		choose(4);
		// The discount for all touches only the one good with a quantity.
		assertEquals(1, count("price", "sale <> 0"));
		assertEquals("4", one("SELECT sale FROM price WHERE pricename = 'price' AND code = '1002'"));
		menu(z, R.id.itZPlusAll);
		choose(2);
		assertEquals(1, count("price", "sale <> 0"));
		// The markup for all replaces it with −2 on that same good.
		assertEquals("-2", one("SELECT sale FROM price WHERE pricename = 'price' AND code = '1002'"));
	}

	@Test
	public void orderThatCannotBeWrittenIsReportedAndKept() throws Exception {
		press(item("Рис круглозёрный 800 г").get(), R.id.but3, R.id.imButList);
		zc.pause().resume();
		final File out = new File(ComMod.getDirOut());
		// The out folder is replaced by a plain file, so writing the order fails.
		assertTrue(out.delete() && out.createNewFile());
		press(z, R.id.butSave);
		yes();
		assertTrue(waitFor(() -> "Ошибка сохранения заказа.".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// The failed save keeps the order and files nothing.
		assertEquals(1, count("price", "kol > 0"));
		assertEquals(0, count("arhiv", null));
		assertEquals(0, count("status", null));
		// With the folder back, the same order saves normally.
		assertTrue(out.delete() && out.mkdir());
		save(z, () -> savedOrder() != null);
		assertEquals(1, count("arhiv", null));
	}
}
