/*
 * Robolectric tests of loading the demo data from the stub server and of sending saved documents
 * back. Loading is checked through the filled tables (price, klient, dolg) and through the
 * server's package folders. A successful load removes those folders; a missing package, a
 * truncated zip or a truncated file leaves them and ends in the error text. Sending is checked by
 * the local file, the server's received copy and log, and the app's own post log. One test swaps
 * the demo server for a bare HttpServer.
 */
package ru.dorvevio.mobilsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.dorvevio.mobilsa.Demo.count;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class LoadSendTest {
	/**
	 * Gives tests the stub server's work folder, where packages, received files and the server log
	 * live.
	 */
	private DemoServer server;
	private MobilSA main;

	@Before
	public void setUp() throws Exception {
		server = Demo.server(true);
		main = Demo.start();
	}

	@Test
	public void loadFillsPricesClientsAndDebtsAndTakesThePackages() {
		final LoadOfServer l = Demo.load(main);
		assertTrue(Demo.text(l, R.id.textInfo2), Demo.text(l, R.id.textInfo2).startsWith("Загрузка успешно завершена"));
		// timeInt takes milliseconds, so 74 becomes 0.074 s with zero hours and minutes.
		assertEquals(" 0 ч.  0 мин.  0.074 сек.", new ComMod().timeInt(74));
		// Seven 'price' rows have a group name with a dot, that is a group with a subgroup.
		assertEquals(7, count("price", "pricename = ? AND grup LIKE '%.%'", "price"));
		assertEquals(1, count("price", "pricename = ? AND boxcontrol > 1", "price"));
		assertEquals(7, count("price", "pricename = ?", "main_baza"));
		assertEquals(7, count("price", "pricename = ?", "opt.zz"));
		assertEquals(3, count("klient", null));
		assertEquals(2, count("dolg", "trustflag = 'TRUE'"));
		// A successful load deletes both package folders on the server.
		assertFalse(Files.exists(server.work().resolve("demo/paket")));
		assertFalse(Files.exists(server.work().resolve("demo/doppaket")));
	}

	@Test
	public void loadWithNoPackageShowsTheError() throws Exception {
		try (Stream<Path> s = Files.walk(server.work().resolve("demo/paket"))) {
			// Deleting in reverse path order removes the files before their folders, so each
			// folder is empty when it is deleted.
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		final LoadOfServer l = Demo.load(main);
		assertTrue(Demo.text(l, R.id.textInfo2), Demo.text(l, R.id.textInfo2).startsWith("Ошибка при загрузке"));
		assertEquals(0, count("price", null));
		// After the failed load nothing is written, and the extra package stays on the server.
		assertTrue(Files.exists(server.work().resolve("demo/doppaket")));
	}

	@Test
	public void loadOfATruncatedPackageShowsTheErrorAndLeavesItOnTheServer() throws Exception {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("price.zz"));
			z.write(Files.readAllBytes(server.work().resolve("demo/paket/price.zz")));
		}
		// Keeps only the first half of the zip, so the archive is cut mid-stream.
		final byte[] cut = Arrays.copyOf(b.toByteArray(), b.size() / 2);
		final List<String> asked = new CopyOnWriteArrayList<>();
		Demo.stopServer();
		// The bare server answers every /index.php request with the cut bytes and records each
		// query string.
		final HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		h.createContext("/index.php", ex -> {
			asked.add(ex.getRequestURI().getQuery());
			ex.sendResponseHeaders(200, cut.length);
			ex.getResponseBody().write(cut);
			ex.close();
		});
		h.start();
		try {
			final LoadOfServer l = Demo.load(main);
			assertTrue(Demo.text(l, R.id.textInfo2), Demo.text(l, R.id.textInfo2).startsWith("Ошибка при загрузке"));
			// No delete action was requested, so the package stays on the server for the next try.
			assertFalse(asked.toString(), asked.toString().contains("action=delete"));
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			h.stop(0);
		}
	}

	@Test
	public void loadOfATruncatedFileShowsTheErrorAndKeepsTheOldRows() throws Exception {
		final LoadOfServer l = Demo.load(main);
		assertEquals(3, count("klient", null));
		// A fresh server setup puts the packages back, since the first load removed them.
		server = Demo.server(true);
		final Path kl = server.work().resolve("demo/paket/klient_in.zz");
		// Halves klient_in.zz so its data ends mid-file.
		Files.write(kl, Arrays.copyOf(Files.readAllBytes(kl), (int) Files.size(kl) / 2));
		l.findViewById(R.id.butStartLoad).performClick();
		// The 'Время загрузки' line appears when the load ends, whether it failed or not.
		Demo.waitFor(() -> Demo.text(l, R.id.textInfo2).contains("Время загрузки"), 30000);
		assertTrue(Demo.text(l, R.id.textInfo2), Demo.text(l, R.id.textInfo2).startsWith("Ошибка при загрузке"));
		// The failed reload keeps the three clients from the first load.
		assertEquals(3, count("klient", null));
	}

	private File savedDocument() throws Exception {
		// A minimal, empty NewDataSet document named like a saved one, placed in the out folder
		// for sending.
		final File f = new File(ComMod.getDirOut(), "10_30_20240115103000.zz");
		Files.write(f.toPath(), "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\r\n<NewDataSet>\r\n</NewDataSet>\r\n"
				.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private SendToServer send() {
		final SendToServer s = Demo.open(main, R.id.butSendData, SendToServer.class).get();
		s.findViewById(R.id.butStartSend).performClick();
		// Waits up to 30 s for either final message, so a success and a failure both end the wait.
		Demo.waitFor(() -> Demo.text(s, R.id.textInfoSend).contains("Отправка успешно завершена")
				|| Demo.text(s, R.id.textInfoSend).contains("Ошибка при отправке"), 30000);
		return s;
	}

	@Test
	public void sendLeavesTheDocumentOnTheServerAndRemovesItLocally() throws Exception {
		final File f = savedDocument();
		final byte[] bytes = Files.readAllBytes(f.toPath());
		final SendToServer s = send();
		assertTrue(Demo.text(s, R.id.textInfoSend), Demo.text(s, R.id.textInfoSend).startsWith("Отправка успешно завершена"));
		assertFalse(f.exists());
		// The server keeps a byte-for-byte copy under the same name in its received folder.
		assertArrayEquals(bytes, Files.readAllBytes(server.work().resolve("demo/received/" + f.getName())));
		final Path log = server.work().resolve("and_ind.log");
		// The server log may be written after the reply, hence the wait.
		assertTrue(Demo.waitFor(() -> Files.exists(log), 10000));
		assertTrue(Files.readString(log).contains("dir=demo"));
	}

	@Test
	public void postLogLeavesOutThePasswordAndKeepsCyrillic() throws Exception {
		final File f = savedDocument();
		send();
		final Path log = Path.of(ComMod.getDirLog(), "postlog.txt");
		String s = Files.readString(log);
		// In the multipart log, the value of the pas part is shown as *** while the dir part and
		// the file name appear as sent.
		assertTrue(s, s.contains("name=\"pas\"\n\n***\n--") && s.contains("name=\"dir\"\n\ndemo\n") && s.contains(f.getName()));
		// A direct post with a Cyrillic value checks that the log keeps the text unchanged.
		new SendPost().sentPostToServer1("http://m3.vendor.example/index.php", new String[] {"name"}, new String[] {"Иванов И.И."});
		s = Files.readString(log);
		assertTrue(s, s.contains("name=\"name\"\n\nИванов И.И.\n"));
	}

	@Test
	public void sendWithTheServerDownShowsTheErrorAndKeepsTheFile() throws Exception {
		Demo.stopServer();
		final File f = savedDocument();
		final SendToServer s = send();
		assertTrue(Demo.text(s, R.id.textInfoSend), Demo.text(s, R.id.textInfoSend).startsWith("Ошибка при отправке"));
		// A failed send leaves the document in the out folder.
		assertTrue(f.exists());
	}
}
