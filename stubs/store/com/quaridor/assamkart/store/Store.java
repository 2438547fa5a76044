package com.quaridor.assamkart.store;

/*
 * Stand-in for the store's servers, which cannot be had here: the catalogue host (http) and the
 * account, library and book hosts (https), all reached on this machine through stubs/hosts. It is
 * written from what the app sends and expects: it serves the catalogue files in stubs/store/data
 * and placeholder covers, keeps accounts, devices, stored libraries, ratings and loans in memory,
 * gives each book a key and builds each download (an EPUB from the catalogue entry, zipped and
 * encrypted under that key, sent only after the book's key request has been answered), and starts
 * with the catalogue and no accounts. Purchases, Elite memberships, blocked and admin accounts are set
 * only by its own methods, which only tests call; every account starts unpaid.
 */

import com.quaridor.assamkart.security.MCrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {

	static final Path DATA = Paths.get("stubs", "store", "data");

	static final class Account {
		final String password, email;
		final Set<String> devices = new LinkedHashSet<String>();
		final Set<Integer> bought = new LinkedHashSet<Integer>();
		final Set<Integer> freeTaken = new LinkedHashSet<Integer>();
		final Map<Integer, String> ratings = new HashMap<Integer, String>();
		Integer lent;
		long eliteUntil;
		boolean blocked, admin;
		String meta;

		Account(String password, String email) {
			this.password = password;
			this.email = email;
		}
	}

	private static Store running;

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, String> deviceOwners = new HashMap<String, String>();
	final Map<Integer, JSONObject> books = new LinkedHashMap<Integer, JSONObject>();
	final Set<Integer> free = new LinkedHashSet<Integer>(), unpublished = new LinkedHashSet<Integer>();
	final Map<Integer, String> bookKeys = new HashMap<Integer, String>();
	private final SecureRandom random = new SecureRandom();

	private Store() throws IOException, JSONException {
		loadCatalogue();
	}

	private void loadCatalogue() throws IOException, JSONException {
		books.clear();
		free.clear();
		unpublished.clear();
		for (String name : new String[] { "allbook", "freebook", "unpublishbook" }) {
			JSONObject file = new JSONObject(new String(Files.readAllBytes(DATA.resolve(name + ".txt")), StandardCharsets.UTF_8));
			JSONArray list = file.getJSONArray(file.keys().next());
			for (int i = 0; i < list.length(); i++) {
				int bid = list.getJSONObject(i).getInt("bid");
				books.put(bid, list.getJSONObject(i));
				if (name.equals("freebook"))
					free.add(bid);
				if (name.equals("unpublishbook"))
					unpublished.add(bid);
			}
		}
	}

	/** Starts the store once for this JVM: http on 127.0.0.1:80, https on 127.0.0.1:443. */
	public static synchronized Store start() throws Exception {
		if (running == null) {
			Store store = new Store();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			for (HttpServer server : new HttpServer[] { http, https }) {
				server.createContext("/", store::handle);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "store");
					t.setDaemon(true);
					return t;
				}));
				server.start();
			}
			running = store;
		}
		return running;
	}

	/** The certificate is the one the JVM trusts (the trust store made by the build). */
	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	// ---- what only tests set ----

	/** An account as registration makes it, tied to the given devices. */
	public synchronized void addAccount(String user, String password, String email, String... devices) {
		Account account = new Account(password, email);
		accounts.put(user, account);
		for (String device : devices) {
			account.devices.add(device);
			deviceOwners.put(device, user);
		}
	}

	public synchronized void grantPurchase(String user, int bid) {
		accounts.get(user).bought.add(bid);
	}

	/** An Elite membership that lasts until the given time (milliseconds); a past time is one that is over. */
	public synchronized void setElite(String user, long until) {
		accounts.get(user).eliteUntil = until;
	}

	/** A new edition of the book, published at the given time ("yyyy-MM-dd HH:mm:ss"). */
	public synchronized void publish(int bid, String lastup) throws JSONException {
		books.get(bid).put("lastup", lastup);
	}

	public synchronized void block(String user) {
		accounts.get(user).blocked = true;
	}

	public synchronized void makeAdmin(String user) {
		accounts.get(user).admin = true;
	}

	/** Forgets every account, device, stored library, new edition and download failure, as at the start. */
	public synchronized void clearAccounts() throws IOException, JSONException {
		accounts.clear();
		deviceOwners.clear();
		keysAnswered.clear();
		downloadError = null;
		loadCatalogue();
	}

	/** From now on, until clearAccounts, every book download fails with status 500 and this page. */
	public synchronized void failDownloads(String page) {
		downloadError = bytes(page);
	}

	private byte[] downloadError;

	/** For each book, when its last answered key request was made (milliseconds). */
	private final Map<Integer, Long> keysAnswered = new HashMap<Integer, Long>();

	private synchronized void keyAnswered(int bid, long asked) {
		keysAnswered.put(bid, asked);
		notifyAll();
	}

	/**
	 * A book's file goes out only once a key request for the book, made no earlier than a few seconds
	 * before the download was asked, has been answered (waiting ten seconds at most), and then takes
	 * half a second more, as a real book's transfer takes longer than its key.
	 */
	private void awaitKey(int bid, long asked) throws InterruptedException {
		synchronized (this) {
			while (keysAnswered.getOrDefault(bid, 0L) < asked - 5000 && System.currentTimeMillis() < asked + 10000)
				wait(100);
		}
		Thread.sleep(500);
	}

	// ---- requests ----

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		int status = 200;
		long asked = System.currentTimeMillis();
		String path = exchange.getRequestURI().getPath();
		boolean download = exchange.getRequestMethod().equals("GET") && path.matches("/(admin-)?download.*");
		Map<String, String> form = null;
		try {
			String query = exchange.getRequestURI().getRawQuery();
			form = form(query != null ? URLDecoder.decode(query, "UTF-8")
					: new String(readAll(exchange.getRequestBody()), StandardCharsets.US_ASCII));
			if (download)
				awaitKey(bookId(form.get("bid")), asked);
			synchronized (this) {
				body = download && downloadError != null ? downloadError : answer(path, form);
			}
			if (body == null) {
				status = 404;
				body = new byte[0];
			}
		} catch (Exception e) {
			status = 500;
			body = new byte[0];
		}
		if (body == REFUSED)
			status = 403;
		else if (body == downloadError)
			status = 500;
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		if (path.startsWith("/book-meta") && form != null)
			keyAnswered(bookId(form.get("bid")), asked);
	}

	byte[] answer(String path, Map<String, String> form) throws Exception {
		if (path.startsWith("/images/stories/usermeta/")) {
			Account account = accounts.get(path.substring(25).replaceFirst("\\.txt$", ""));
			return account == null || account.meta == null ? null : bytes(account.meta);
		}
		if (path.startsWith("/images/stories/")) {
			Path file = DATA.resolve(path.substring(16));
			return file.getParent().equals(DATA) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
		}
		if (path.startsWith("/images/covers/")) {
			Integer bid = Integer.valueOf(path.substring(15).replaceFirst("\\.png$", ""));
			return books.containsKey(bid) ? cover(bid) : null;
		}
		Account account = accounts.get(form.get("username"));
		int bid = bookId(form.get(form.containsKey("bookid") ? "bookid" : "bid"));
		switch (path) {
		case "/you-may-like":
			return bytes(recommended(bid));
		case "/buy-book":
			return bytes(isPublished(bid) ? "https://bookstore.example/book/" + bid : "");
		case "/book-meta":
			return bytes(isPublished(bid) ? wrappedKey(bid) : ":");
		case "/book-metaa":
			return bytes(unpublished.contains(bid) ? wrappedKey(bid) : ":");
		case "/download":
			if (account == null || !account.bought.contains(bid) && !free.contains(bid))
				return REFUSED;
			if (free.contains(bid))
				account.freeTaken.add(bid);
			return akr(bid, false);
		case "/download-lended":
			return account != null && account.lent != null && account.lent == bid ? akr(bid, false) : REFUSED;
		case "/download-previews":
			return account != null && isPublished(bid) ? akr(bid, true) : REFUSED;
		case "/admin-download":
		case "/download-admin-preview":
			return account != null && account.admin && unpublished.contains(bid) ? akr(bid, path.endsWith("preview")) : REFUSED;
		case "/app-rating":
			if (account == null || !account.bought.contains(bid))
				return bytes("false");
			account.ratings.put(bid, form.get("rating") + " " + form.get("comment"));
			return bytes("true");
		case "/lend-book":
			if (account == null || account.eliteUntil == 0)
				return bytes("3");
			if (account.eliteUntil < System.currentTimeMillis())
				return bytes("2");
			if (account.lent != null)
				return bytes("5");
			account.lent = bid;
			return bytes("4");
		case "/return-book":
			if (account == null || account.lent == null || account.lent != bid
					|| !form.get("username").equals(deviceOwners.get(form.get("did"))))
				return bytes("false");
			account.lent = null;
			return bytes("true");
		case "/register-app":
			return bytes(register(form));
		case "/login2":
			return bytes(login(form));
		case "/deregister-device":
			return bytes(deregister(form.get("username"), form.get("deviceid")));
		case "/usermeta":
			if (account == null || form.get("meta") == null)
				return bytes("false");
			account.meta = form.get("meta");
			return bytes("true");
		default:
			return null;
		}
	}

	private String register(Map<String, String> form) {
		String user = decrypt(form.get("uname"), form.get("skey"));
		String password = decrypt(form.get("pass"), form.get("skey"));
		String email = form.get("email"), name = form.get("name"), device = form.get("did");
		if (user == null || password == null || email == null || name == null || device == null
				|| user.isEmpty() || password.isEmpty())
			return "failure";
		if (accounts.containsKey(user))
			return "uname_error";
		for (Account a : accounts.values()) {
			if (a.email.equalsIgnoreCase(email))
				return "email_error";
		}
		if (deviceOwners.containsKey(device))
			return "device_error:" + deviceOwners.get(device);
		addAccount(user, password, email, device);
		return "success";
	}

	private String login(Map<String, String> form) throws JSONException {
		String user = decrypt(form.get("username"), form.get("skey"));
		String password = decrypt(form.get("password"), form.get("skey"));
		String device = form.get("deviceid");
		Account account = user == null ? null : accounts.get(user);
		if (account == null || !account.password.equals(password) || device == null)
			return "false";
		if (account.blocked)
			return "contact_admin";
		if (form.get("version") != null && Integer.parseInt(form.get("version")) < 2)
			return "upgrade";
		String owner = deviceOwners.get(device);
		if (owner != null && !owner.equals(user))
			return "device_error:" + owner;
		if (owner == null) {
			if (account.devices.size() >= 3)
				return "3_devices_exceeded";
			account.devices.add(device);
			deviceOwners.put(device, user);
		}
		if (account.admin)
			return "admin";
		JSONArray library = new JSONArray();
		for (int bid : account.bought)
			library.put(entry(account, bid, "P"));
		for (int bid : account.freeTaken)
			library.put(entry(account, bid, "F"));
		if (account.lent != null)
			library.put(entry(account, account.lent, "L"));
		return library.length() == 0 ? "login" : new JSONObject().put("library", library).toString();
	}

	private JSONObject entry(Account account, int bid, String type) throws JSONException {
		return new JSONObject().put("bid", bid).put("rate", String.valueOf(account.ratings.containsKey(bid)))
				.put("type", type).put("lastup", books.get(bid).getString("lastup"));
	}

	private String deregister(String user, String device) {
		Account account = user == null ? null : accounts.get(user);
		if (account == null || device == null || !account.devices.remove(device))
			return "false";
		deviceOwners.remove(device);
		return "true";
	}

	private String recommended(int bid) throws JSONException {
		JSONArray list = new JSONArray();
		if (isPublished(bid)) {
			Set<String> categories = categories(bid);
			for (int other : books.keySet()) {
				if (other != bid && isPublished(other) && !java.util.Collections.disjoint(categories, categories(other)))
					list.put(new JSONObject().put("bid", other));
			}
		}
		return new JSONObject().put("recomended", list).toString();
	}

	private Set<String> categories(int bid) throws JSONException {
		Set<String> set = new HashSet<String>();
		JSONArray cate = books.get(bid).getJSONArray("cate");
		for (int i = 0; i < cate.length(); i++)
			set.add(cate.getJSONObject(i).getString("categories"));
		return set;
	}

	private boolean isPublished(int bid) {
		return books.containsKey(bid) && !unpublished.contains(bid);
	}

	/** The book's key, wrapped for the app as DecryptUtility unwraps it: hex of MCrypt(salt), then the salt. */
	private String wrappedKey(int bid) throws Exception {
		String salt = randomKey();
		return MCrypt.bytesToHex(new MCrypt(salt).encrypt(bookKey(bid))) + ":" + salt;
	}

	private String bookKey(int bid) {
		if (!bookKeys.containsKey(bid))
			bookKeys.put(bid, randomKey());
		return bookKeys.get(bid);
	}

	private String randomKey() {
		String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < 24; i++)
			key.append(letters.charAt(random.nextInt(letters.length())));
		return key.toString();
	}

	/**
	 * A book file as the app stores it (.akr): an EPUB built from the catalogue entry, zipped as the
	 * single entry assamkart.epub and encrypted with DESede/CBC under the book's key, with the key bytes
	 * and IV that DecryptUtility.DecryptMyFile derives. A preview holds the first half of the description's words.
	 */
	private byte[] akr(int bid, boolean preview) throws Exception {
		JSONObject book = books.get(bid);
		String text = book.getString("dis");
		if (preview) {
			String[] words = text.split(" ");
			text = String.join(" ", java.util.Arrays.copyOf(words, words.length / 2)) + "…";
		}
		String title = escape(book.getString("btitle")), author = escape(book.getString("author"));
		ByteArrayOutputStream epub = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(epub)) {
			stored(zip, "mimetype", "application/epub+zip");
			stored(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>\n<container version=\"1.0\" "
					+ "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n<rootfiles><rootfile full-path=\"OEBPS/content.opf\" "
					+ "media-type=\"application/oebps-package+xml\"/></rootfiles>\n</container>\n");
			stored(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" "
					+ "version=\"2.0\" unique-identifier=\"bookid\">\n<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
					+ "<dc:identifier id=\"bookid\">assamkart-" + bid + "</dc:identifier>\n<dc:title>" + title + "</dc:title>\n"
					+ "<dc:creator>" + author + "</dc:creator>\n<dc:language>en</dc:language>\n</metadata>\n"
					+ "<manifest><item id=\"text\" href=\"text.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>\n"
					+ "<spine><itemref idref=\"text\"/></spine>\n</package>\n");
			stored(zip, "OEBPS/text.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
					+ "<head><title>" + title + "</title></head>\n<body>\n<h1>" + title + "</h1>\n<p>by " + author + "</p>\n"
					+ "<p>" + escape(text) + "</p>\n</body>\n</html>\n");
		}
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(packed)) {
			stored(zip, "assamkart.epub", epub.toByteArray());
		}
		byte[] given = bookKey(bid).getBytes(StandardCharsets.UTF_8), key = new byte[24];
		System.arraycopy(given, 0, key, 0, Math.min(24, given.length));
		for (int i = 0; i < 4; i++) {
			key[8 + i] = key[4 + i];
			key[12 + i] = key[i];
		}
		for (int i = 0; i < 8; i++)
			key[16 + i] = key[7 - i];
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec("g1r2e3a4".getBytes(StandardCharsets.UTF_8)));
		return cipher.doFinal(packed.toByteArray());
	}

	/** Entries are stored, not deflated, as an EPUB's mimetype must be. */
	private static void stored(ZipOutputStream zip, String name, Object content) throws IOException {
		byte[] data = content instanceof byte[] ? (byte[]) content : bytes((String) content);
		ZipEntry entry = new ZipEntry(name);
		CRC32 crc = new CRC32();
		crc.update(data);
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		zip.write(data);
		zip.closeEntry();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The answer to a download the account may not have: 403 with an empty body. */
	private static final byte[] REFUSED = new byte[0];

	private static int bookId(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	// ---- helpers ----

	/** The app's MCrypt, as the app encrypts user names and passwords with the key it sends. */
	static String decrypt(String hex, String key) {
		try {
			return new String(new MCrypt(key).decrypt(hex), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A form body or query. Values come URL-encoded as UTF-8.
	 */
	static Map<String, String> form(String body) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String value = pair.substring(eq + 1);
				values.put(pair.substring(0, eq), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return values;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** A plain cover: one colour per book, stored uncompressed so that it is well over 1 KB. */
	static byte[] cover(int bid) throws IOException {
		int w = 60, h = 80;
		byte[] raw = new byte[h * (1 + w * 3)];
		int rgb = 0x1A4E8A + bid * 0x2F3B17;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int at = y * (1 + w * 3) + 1 + x * 3;
				raw[at] = (byte) (rgb >> 16);
				raw[at + 1] = (byte) (rgb >> 8);
				raw[at + 2] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater(Deflater.NO_COMPRESSION);
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished())
			idat.write(buffer, 0, deflater.deflate(buffer));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", idat.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		png.write(int32(data.length));
		png.write(typeBytes);
		png.write(data);
		png.write(int32((int) crc.getValue()));
	}

	private static byte[] int32(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}
}
