/*
 * Stand-in for the company's server, which can't be had here. It serves what the app's demo
 * version (unactivated, organisation -1) calls, and no more:
 *   GET  /index.php?...&dir=D&file=paket.zip&action=get     the package D/paket (or D/doppaket for
 *        doppaket.zip), zipped flat on request from that folder's .zz files; 404 when there is none
 *   GET  /index.php?...&dir=D&file=paket.zip&action=delete  the package is gone until the next start
 *   POST /index.php  multipart (LF-only lines, quoted boundary) with fields un, pas, dir, file,
 *        action=put, did, imei, aid and the file part "userfile": stored as D/received/<file>,
 *        answered "OK"; an unknown dir is an error
 *   GET  /and_ind.php?...  recorded in and_ind.log, answered 200
 * It works on a copy of its data folder (stubs/data: one folder per dir, e.g. demo, demo-van), so
 * runs repeat. Alone: java stubs/server/stub/DemoServer.java 80 stubs/data
 * The demo host names reach it through stubs/hosts (-Djdk.net.hosts.file=stubs/hosts).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DemoServer {
	private static final Charset L1 = StandardCharsets.ISO_8859_1; // bytes <-> chars one to one
	private final HttpServer http;
	private final Path work;

	private DemoServer(HttpServer http, Path work) {
		this.http = http;
		this.work = work;
	}

	/** Copies dataDir to a fresh working folder and serves it on 127.0.0.1:port. */
	public static DemoServer start(int port, Path dataDir) throws IOException {
		final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		final Path work = Files.createTempDirectory("demo-server");
		try (Stream<Path> s = Files.walk(dataDir)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				final Path t = work.resolve(dataDir.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(t);
				else Files.copy(p, t);
			}
		}
		final DemoServer s = new DemoServer(http, work);
		http.createContext("/index.php", s::index);
		http.createContext("/and_ind.php", s::andInd);
		http.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(work)));
		return s;
	}

	/** The working folder: <dir>/paket, <dir>/doppaket, <dir>/received, and_ind.log. */
	public Path work() {
		return work;
	}

	public void stop() {
		http.stop(0);
		delete(work);
	}

	public static void main(String[] args) throws IOException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		final DemoServer s = start(port, Path.of(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println("Stand-in server on 127.0.0.1:" + port + ", working folder " + s.work);
	}

	private void index(HttpExchange ex) throws IOException {
		try {
			if ("POST".equals(ex.getRequestMethod())) {
				put(ex);
				return;
			}
			final Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			final Path pak = dir(q.get("dir")) == null ? null : pack(dir(q.get("dir")), q.get("file"));
			if (pak == null || !Files.isDirectory(pak)) {
				answer(ex, 404, "no package");
			} else if ("get".equals(q.get("action"))) {
				final ByteArrayOutputStream b = new ByteArrayOutputStream();
				try (ZipOutputStream z = new ZipOutputStream(b); Stream<Path> s = Files.list(pak)) {
					for (Path p : (Iterable<Path>) s.sorted()::iterator) {
						if (!p.getFileName().toString().endsWith(".zz")) continue;
						z.putNextEntry(new ZipEntry(p.getFileName().toString()));
						z.write(Files.readAllBytes(p));
						z.closeEntry();
					}
				}
				answer(ex, 200, b.toByteArray());
			} else if ("delete".equals(q.get("action"))) {
				delete(pak);
				answer(ex, 200, "OK");
			} else {
				answer(ex, 400, "unknown action");
			}
		} catch (RuntimeException e) {
			answer(ex, 500, e.toString());
		}
	}

	// multipart as the app writes it: split on "\n--" + boundary, headers end at a blank line
	private void put(HttpExchange ex) throws IOException {
		final Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		if (!m.find()) {
			answer(ex, 400, "no boundary");
			return;
		}
		final String body = "\n" + new String(ex.getRequestBody().readAllBytes(), L1);
		final Map<String, String> f = new HashMap<>();
		String fileName = null;
		for (String part : body.split(Pattern.quote("\n--" + m.group(1)), -1)) {
			if (part.startsWith("--")) break;
			int h = part.indexOf("\n\n");
			int skip = 2;
			if (part.indexOf("\r\n\r\n") >= 0 && (h < 0 || part.indexOf("\r\n\r\n") < h)) {
				h = part.indexOf("\r\n\r\n");
				skip = 4;
			}
			if (h < 0) continue;
			final Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, h));
			if (!n.find()) continue;
			String value = part.substring(h + skip);
			if (skip == 4 && value.endsWith("\r")) value = value.substring(0, value.length() - 1);
			f.put(n.group(1), value);
			final Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
			if (n.group(1).equals("userfile") && fn.find()) fileName = fn.group(1);
		}
		final Path dir = dir(f.get("dir"));
		final String name = f.getOrDefault("file", fileName);
		if (!"put".equals(f.get("action")) || !f.containsKey("userfile") || name == null || !name.matches("[\\w.-]+") || name.startsWith(".")) {
			answer(ex, 400, "bad request");
		} else if (dir == null) {
			answer(ex, 404, "unknown dir");
		} else {
			Files.createDirectories(dir.resolve("received"));
			Files.write(dir.resolve("received").resolve(name), f.get("userfile").getBytes(L1));
			answer(ex, 200, "OK");
		}
	}

	private void andInd(HttpExchange ex) throws IOException {
		Files.writeString(work.resolve("and_ind.log"), ex.getRequestURI().getRawQuery() + "\n", StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		answer(ex, 200, "OK");
	}

	private static void delete(Path p) {
		if (!Files.exists(p)) return;
		try (Stream<Path> s = Files.walk(p)) {
			s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// the dir's folder in the working copy, or null when there is no such dir
	private Path dir(String d) {
		if (d == null || !d.matches("[\\w.-]+") || d.startsWith(".")) return null;
		final Path p = work.resolve(d);
		return Files.isDirectory(p) ? p : null;
	}

	// paket.zip -> <dir>/paket, doppaket.zip -> <dir>/doppaket
	private static Path pack(Path dir, String file) {
		return ("paket.zip".equals(file) || "doppaket.zip".equals(file)) ? dir.resolve(file.substring(0, file.length() - 4)) : null;
	}

	private static Map<String, String> query(String raw) {
		final Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				final int i = kv.indexOf('=');
				if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static void answer(HttpExchange ex, int code, String text) throws IOException {
		answer(ex, code, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}
}
