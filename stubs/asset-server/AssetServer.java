import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's servers, on loopback: the asset server (environment config, catalogs,
 * course files, their file info, access tokens and downloads) serves the files of a folder for real,
 * a folder named like a course package (*.epub) as its zip;
 * the licence and sign-in server refuses every user login, user info, device and licence request;
 * the ticket server (/otrs/ticket) keeps the support tickets it is sent; the LMS (/lms/) is a plain
 * login and logout page.
 * The app's own client credentials (client key and one of the API secrets in tools/sqm-values.properties)
 * get an access token for the asset server, as the app's start needs it.
 * Paths as DIHKdiginaleConfig builds them: /idp/v1 (sign-in and tokens), /svc/v2 (licences),
 * /asset/v2 (assets, files under the folder).
 * Run: java stubs/asset-server/AssetServer.java PORT stubs/asset-server/files tools/sqm-values.properties
 */
public class AssetServer {

	static final int SUCCESS = 10200;
	static final int UNAUTHORIZED = 401;
	static final int NOT_FOUND = 404;

	final File root;
	final Properties secrets = new Properties();
	final Map<String, Long> clientTokens = new ConcurrentHashMap<String, Long>();
	final Map<String, String> fileTokens = new ConcurrentHashMap<String, String>();
	final List<Map<String, String>> tickets = new java.util.concurrent.CopyOnWriteArrayList<Map<String, String>>();

	AssetServer(File root, File secretsFile) throws IOException {
		this.root = root.getCanonicalFile();
		try (InputStream in = new FileInputStream(secretsFile)) {
			secrets.load(in);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		AssetServer server = new AssetServer(new File(args[1]), new File(args[2]));
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", server::handle);
		http.start();
		System.out.println("Asset server stand-in on http://127.0.0.1:" + port + " serving " + server.root);
	}

	void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println(exchange.getRequestMethod() + " " + path);
			if (path.startsWith("/asset/v2/")) {
				handleAsset(exchange, path.substring("/asset/v2".length()), body);
			} else if (path.startsWith("/lms/")) {
				handleLms(exchange, path, body);
			} else if (path.equals("/otrs/ticket")) {
				handleTicket(exchange, body);
			} else if (path.equals("/idp/v1/token")) {
				handleToken(exchange, body);
			} else {
				// sign-in, user info, devices and licences: never granted here
				sendJson(exchange, 200, reply(UNAUTHORIZED, "The licence and sign-in server is not available"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendJson(exchange, 500, reply(500, String.valueOf(e)));
		} finally {
			exchange.close();
		}
	}

	/** The app's client credentials get a token; any user sign-in is refused. */
	void handleToken(HttpExchange exchange, String body) throws IOException {
		Map<String, String> form = parseForm(body);
		boolean userLogin = form.containsKey("user") || form.containsKey("id_token");
		if (userLogin || !secrets.containsValue(form.get("client_secret"))) {
			sendJson(exchange, 200, reply(UNAUTHORIZED, "Sign-in is not available"));
			return;
		}
		String token = UUID.randomUUID().toString();
		clientTokens.put(token, System.currentTimeMillis() + 3600 * 1000L);
		sendJson(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":3600,\"meta\":"
				+ meta(SUCCESS, "") + "}");
	}

	void handleAsset(HttpExchange exchange, String path, String body) throws IOException {
		if (path.equals("/ping")) {
			sendJson(exchange, 200, reply(SUCCESS, ""));
		} else if (path.equals("/fileinfo")) {
			if (!authorized(exchange)) {
				sendJson(exchange, 200, reply(UNAUTHORIZED, "No valid token"));
				return;
			}
			StringBuilder out = new StringBuilder("{\"FileInfo\":[");
			List<String> files = stringsOf(body, "Files");
			for (int i = 0; i < files.size(); i++) {
				out.append(i > 0 ? "," : "").append(fileInfo(files.get(i), true));
			}
			sendJson(exchange, 200, out.append("],\"meta\":").append(meta(SUCCESS, "")).append('}').toString());
		} else if (path.equals("/token")) {
			if (!authorized(exchange)) {
				sendJson(exchange, 200, reply(UNAUTHORIZED, "No valid token"));
				return;
			}
			List<String> files = body.trim().startsWith("{") ? stringsOf(body, "file") : new ArrayList<String>();
			if (!body.trim().startsWith("{") && parseForm(body).containsKey("file")) {
				files.add(parseForm(body).get("file"));
			}
			StringBuilder out = new StringBuilder("{\"Files\":[");
			for (int i = 0; i < files.size(); i++) {
				String file = normalize(files.get(i));
				boolean exists = resolve(file).isFile() || isPackage(resolve(file));
				out.append(i > 0 ? "," : "").append("{\"file\":").append(quote(file)).append(",\"status\":")
						.append(exists ? SUCCESS : NOT_FOUND);
				if (exists) {
					String token = UUID.randomUUID().toString();
					fileTokens.put(token, file);
					out.append(",\"access_token\":\"").append(token).append("\",\"expires_in\":600");
				}
				out.append('}');
			}
			sendJson(exchange, 200, out.append("],\"meta\":").append(meta(SUCCESS, "")).append('}').toString());
		} else {
			download(exchange, normalize(path));
		}
	}

	/**
	 * The ticket server (OTRS): keeps a ticket sent as a multipart form and answers in the words
	 * OtrsClient reads. A ticket needs the credentials of the environment config (or those of the
	 * system property ticket.credentials), an e-mail address and a description.
	 */
	void handleTicket(HttpExchange exchange, String body) throws IOException {
		Map<String, String> ticket = new LinkedHashMap<String, String>();
		String boundary = "--" + exchange.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
		for (String part : body.split(Pattern.quote(boundary))) {
			Matcher field = Pattern.compile("name=\"([^\"]*)\"[\\s\\S]*?\r\n\r\n([\\s\\S]*)\r\n$").matcher(part);
			if (field.find()) {
				ticket.put(field.group(1), field.group(2));
			}
		}
		String credentials = System.getProperty("ticket.credentials", configValue("SUPPORT_TICKET_CREDENTIALS"));
		String answer = !String.valueOf(credentials).equals(ticket.remove("credentials")) ? "Request Password was incorrect"
				: ticket.getOrDefault("customer_email", "").isBlank() || ticket.getOrDefault("description", "").isBlank()
						? "TICKET STATUS = FAIL" : "TICKET STATUS = OK, ticket " + (tickets.size() + 1);
		if (answer.contains("OK")) {
			tickets.add(ticket);
		}
		System.out.println("Ticket " + ticket + ": " + answer);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A value of the environment configs this stand-in serves. */
	String configValue(String key) throws IOException {
		for (File file : new File(root, "pub/environments").listFiles()) {
			Matcher value = Pattern.compile("<key>" + key + "</key>\\s*<value>([^<]*)<")
					.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			if (value.find()) {
				return value.group(1);
			}
		}
		return null;
	}

	/** A file is handed out for a token issued for it. */
	void download(HttpExchange exchange, String path) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String token = query != null && query.startsWith("t=") ? URLDecoder.decode(query.substring(2), "UTF-8") : null;
		File file = resolve(path);
		if (token == null || !path.equals(fileTokens.get(token))) {
			exchange.sendResponseHeaders(403, -1);
		} else if (isPackage(file)) {
			byte[] zip = zip(file);
			exchange.getResponseHeaders().add("Last-Modified", httpDate(lastModified(file)));
			exchange.sendResponseHeaders(200, zip.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(zip);
			}
		} else if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			// a file names this stand-in's own address, the one the app reached it at, where it says {standIn}
			byte[] bytes = Files.readAllBytes(file.toPath());
			String text = new String(bytes, StandardCharsets.UTF_8);
			if (text.contains("{standIn}")) {
				bytes = text.replace("{standIn}", "http://" + exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().add("Last-Modified", httpDate(file.lastModified()));
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	/** A folder named like a course package (*.epub) is served as its zip; its files stay readable here. */
	static boolean isPackage(File file) {
		return file.isDirectory() && file.getName().endsWith(".epub");
	}

	/** The package's files, "mimetype" first as EPUB readers expect. */
	static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(dir.toPath())) {
			List<Path> files = walk.filter(Files::isRegularFile).sorted(Comparator.comparing((Path p) -> !p.endsWith("mimetype"))
					.thenComparing(Path::toString)).collect(Collectors.toList());
			for (Path file : files) {
				zip.putNextEntry(new ZipEntry(dir.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	static long lastModified(File file) throws IOException {
		try (Stream<Path> walk = Files.walk(file.toPath())) {
			return walk.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
		}
	}

	String fileInfo(String requested, boolean expandDir) throws IOException {
		String path = normalize(requested);
		File file = resolve(path);
		if (!file.exists()) {
			return "{\"path\":" + quote(path) + ",\"status\":404}";
		}
		boolean dir = file.isDirectory() && !isPackage(file);
		StringBuilder out = new StringBuilder("{\"path\":").append(quote(path)).append(",\"status\":200,\"resourcetype\":\"")
				.append(dir ? "dir" : "file").append("\",\"displayname\":").append(quote(file.getName()))
				.append(",\"contentlength\":").append(dir ? 0 : isPackage(file) ? zip(file).length : file.length()).append(",\"lastmodified\":")
				.append(quote(isoDate(lastModified(file))));
		String type = file.isFile() ? Files.probeContentType(file.toPath()) : null;
		if (type != null) {
			out.append(",\"contenttype\":").append(quote(type));
		}
		if (dir && expandDir) {
			out.append(",\"files\":[");
			File[] children = file.listFiles();
			for (int i = 0; children != null && i < children.length; i++) {
				out.append(i > 0 ? "," : "").append(fileInfo(path.replaceAll("/$", "") + "/" + children[i].getName(), false));
			}
			out.append(']');
		}
		return out.append('}').toString();
	}

	boolean authorized(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("X-Authorization");
		if (header == null) {
			header = exchange.getRequestHeaders().getFirst("Authorization");
		}
		String token = header != null ? header.replaceFirst("(?i)^bearer ", "") : null;
		Long expiry = token != null ? clientTokens.get(token) : null;
		return expiry != null && expiry > System.currentTimeMillis();
	}

	final Map<String, String> lmsSessions = new ConcurrentHashMap<String, String>();

	/**
	 * The LMS, a sign-in service, as a plain page: a form login (username and password) starts a
	 * session, whose cookie goes on to the user's page; the logout page ends it.
	 */
	void handleLms(HttpExchange exchange, String path, String body) throws IOException {
		Matcher cookie = Pattern.compile("MoodleSessionmuenchen=([\\w-]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
		String session = cookie.find() ? cookie.group(1) : "";
		Map<String, String> form = parseForm(body);
		String page;
		if (path.equals("/lms/login/index.php") && !form.getOrDefault("username", "").isEmpty() && !form.getOrDefault("password", "").isEmpty()) {
			session = UUID.randomUUID().toString();
			lmsSessions.put(session, form.get("username"));
			System.out.println("LMS: " + form.get("username") + " signed in");
			exchange.getResponseHeaders().add("Set-Cookie", "MoodleSessionmuenchen=" + session + "; Path=/");
			exchange.getResponseHeaders().add("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/lms/my/");
			exchange.sendResponseHeaders(303, -1);
			return;
		} else if (path.equals("/lms/login/logout.php")) {
			System.out.println("LMS: " + lmsSessions.remove(session) + " signed out");
			page = "<p>Sie sind abgemeldet.</p>";
		} else if (lmsSessions.containsKey(session)) {
			page = "<p>Angemeldet als " + lmsSessions.get(session).replace("<", "&lt;") + "</p><p><a href=\"/lms/login/logout.php\">Abmelden</a></p>";
		} else {
			page = "<form method=\"post\" action=\"/lms/login/index.php\"><input name=\"username\"> <input name=\"password\" type=\"password\"> <button>Anmelden</button></form>";
		}
		byte[] bytes = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>LMS</title></head><body>" + page + "</body></html>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Strips the asset path and the query; a leading slash is always present. */
	static String normalize(String path) {
		String p = path.replace("{assetServer}", "").replaceFirst("^/asset/v2", "");
		int query = p.indexOf('?');
		if (query >= 0) {
			p = p.substring(0, query);
		}
		return p.startsWith("/") ? p : "/" + p;
	}

	File resolve(String path) throws IOException {
		File file = new File(root, path).getCanonicalFile();
		if (!file.getPath().startsWith(root.getPath())) {
			return new File(root, "does-not-exist");
		}
		return file;
	}

	static String meta(int status, String info) {
		return "{\"Status\":" + status + ",\"AdditionalInfo\":" + quote(info) + ",\"RequestID\":\"" + UUID.randomUUID() + "\"}";
	}

	/** A response holding only its meta object, the shape every response parser of the app reads. */
	static String reply(int status, String info) {
		return "{\"meta\":" + meta(status, info) + "}";
	}

	static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	/** The string values of a JSON array or member named key, wherever it stands in the body. */
	static List<String> stringsOf(String json, String key) {
		List<String> values = new ArrayList<String>();
		Matcher member = Pattern.compile("\"" + key + "\"\\s*:\\s*(\\[[^\\]]*\\]|\"(?:[^\"\\\\]|\\\\.)*\")").matcher(json);
		while (member.find()) {
			Matcher string = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(member.group(1));
			while (string.find()) {
				values.add(string.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\"));
			}
		}
		return values;
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String isoDate(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	static String httpDate(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}

	static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
