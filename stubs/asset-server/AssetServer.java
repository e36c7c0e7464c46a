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
 * Amazon S3 (the cloud's storage) is replaced for real, its objects kept in memory while it runs; Amazon Cognito
 * (a sign-in service) is a plain stand-in: an identity a client, session credentials for any identity.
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
	final Properties integrationUsers = new Properties();
	final Map<String, List<String>> integrationResults = new ConcurrentHashMap<String, List<String>>();

	AssetServer(File root, File secretsFile) throws IOException {
		this.root = root.getCanonicalFile();
		try (InputStream in = new FileInputStream(secretsFile)) {
			secrets.load(in);
		}
		try (java.io.Reader in = Files.newBufferedReader(new File(this.root, "integration/users.properties").toPath())) {
			integrationUsers.load(in);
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
			if (exchange.getRequestHeaders().containsKey("X-Amz-Target") || String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("AWS4")) {
				handleAws(exchange, path);
				return;
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println(exchange.getRequestMethod() + " " + path);
			if (path.startsWith("/asset/v2/")) {
				handleAsset(exchange, path.substring("/asset/v2".length()), body);
			} else if (path.startsWith("/lms/")) {
				handleLms(exchange, path, body);
			} else if (path.equals("/otrs/ticket")) {
				handleTicket(exchange, body);
			} else if (path.startsWith("/integration/")) {
				handleIntegration(exchange, path.substring("/integration".length()).split("/"), body);
			} else if (path.equals("/idp/v1/token")) {
				handleToken(exchange, body);
			} else if (path.matches("/(ecadia|community|explainit)/.*")) {
				handleOnlineService(exchange, path, body);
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

	/**
	 * The integration server: POSTs of JSON to /integration/check and /integration/OPERATION/MANDANT
	 * (login, retrieveETest, transmitETest). Users and their e-tests come from files/integration/users.properties
	 * ("MANDANT/USER = PASSWORD | ORIGIN | COURSE,REFERENCE,ISSUE,EXERCISEGROUP,EVENT ; ..."); a wrong login gets
	 * HTTP 401; transmitted results are kept in memory, per user, and logged.
	 */
	void handleIntegration(HttpExchange exchange, String[] path, String body) throws IOException {
		String user = (path.length > 2 ? path[2] : "") + "/" + first(body, "username");
		String[] record = integrationUsers.getProperty(user, "").split("\\|");
		if (path[1].equals("check")) {
			sendJson(exchange, 200, "{}");
		} else if (record.length < 3 || !record[0].trim().equals(first(body, "password"))) {
			exchange.sendResponseHeaders(UNAUTHORIZED, -1);
		} else if (path[1].equals("login")) {
			sendJson(exchange, 200, "{\"origin\":" + quote(record[1].trim()) + "}");
		} else if (path[1].equals("retrieveETest")) {
			StringBuilder out = new StringBuilder("{\"eTests\":[");
			for (String eTest : record[2].trim().split("\\s*;\\s*")) {
				String[] v = eTest.split("\\s*,\\s*");
				out.append(out.charAt(out.length() - 1) == '}' ? "," : "").append("{\"courseId\":").append(quote(v[0])).append(",\"courseReference\":")
						.append(quote(v[1])).append(",\"issueId\":").append(quote(v[2])).append(",\"exerciseGroup\":").append(quote(v[3]))
						.append(",\"event\":").append(quote(v[4])).append('}');
			}
			sendJson(exchange, 200, out.append("]}").toString());
		} else if (path[1].equals("transmitETest")) {
			integrationResults.computeIfAbsent(user, u -> new ArrayList<String>()).add(body);
			System.out.println("Kept e-test result " + integrationResults.get(user).size() + " of " + user + ": event " + first(body, "event")
					+ ", points " + first(body, "achievedPoints") + ", mark " + first(body, "achievedMark"));
			sendJson(exchange, 200, "{}");
		} else {
			exchange.sendResponseHeaders(NOT_FOUND, -1);
		}
	}

	static String first(String json, String key) {
		List<String> values = stringsOf(json, key);
		return values.isEmpty() ? "" : values.get(0);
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
			// ({standInHost}: without the scheme)
			byte[] bytes = Files.readAllBytes(file.toPath());
			String text = new String(bytes, StandardCharsets.UTF_8);
			if (text.contains("{standIn")) {
				bytes = text.replace("{standIn}", "http://" + exchange.getRequestHeaders().getFirst("Host"))
						.replace("{standInHost}", exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().add("Last-Modified", httpDate(file.lastModified()));
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	final Map<String, String> communityUsers = new ConcurrentHashMap<String, String>();

	/**
	 * The diginale online services, sign-in and tracking services, as plain stand-ins: the booking
	 * service's download tracking (SOAP), the seminar registration and the explain-it sign-in (pages),
	 * the community's user creation (its REST web service) and single sign-on (a redirect to the page asked for).
	 */
	void handleOnlineService(HttpExchange exchange, String path, String body) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = parseForm(query != null ? query : "");
		if (path.startsWith("/ecadia/ws")) {
			Matcher product = Pattern.compile("<dig:ProductId>([^<]+)</dig:ProductId>").matcher(body);
			boolean booked = product.find() && body.contains("<wsse:Password") && body.matches("(?s).*<dig:EMailAddress>[^<]+</dig:EMailAddress>.*");
			String message = booked ? "Download of " + product.group(1) + " recorded" : "E-mail address, product or credentials missing";
			send(exchange, 200, "text/xml", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
					+ "xmlns:dig=\"http://ws.booking.example/acme/diginale/\"><soapenv:Body><dig:createBookingResponse><dig:Status>"
					+ (booked ? "SUCCESS" : "ERROR") + "</dig:Status><dig:Message>" + message + "</dig:Message></dig:createBookingResponse></soapenv:Body></soapenv:Envelope>");
		} else if (path.startsWith("/community/webservice/")) {
			Map<String, String> user = parseForm(body);
			String name = user.get("users[0][username]");
			if (!"core_user_create_users".equals(params.get("wsfunction")) || params.get("wstoken") == null || name == null) {
				sendJson(exchange, 200, "{\"exception\":\"moodle_exception\",\"errorcode\":\"invalidparameter\",\"message\":\"Invalid parameter value detected\"}");
			} else if (communityUsers.putIfAbsent(name, user.get("users[0][email]")) != null) {
				sendJson(exchange, 200, "{\"exception\":\"invalid_parameter_exception\",\"errorcode\":\"invalidparameter\",\"message\":\"Invalid parameter value detected\",\"debuginfo\":\"Username already exists: " + name + "\"}");
			} else {
				sendJson(exchange, 200, "[{\"id\":" + communityUsers.size() + ",\"username\":" + quote(name) + "}]");
			}
		} else if (path.startsWith("/community/") && params.containsKey("target_page")) {
			exchange.getResponseHeaders().add("Location", params.get("target_page"));
			exchange.sendResponseHeaders(302, -1);
		} else if (path.startsWith("/explainit/") && exchange.getRequestHeaders().getFirst("Authorization") == null) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"explainit\"");
			send(exchange, 401, "text/html", "<html><body><p>Please sign in.</p></body></html>");
		} else {
			String what = "registerDiginale".equals(params.get("action")) ? "Registered " + params.get("email") + " for " + params.get("sku")
					: "Signed in at " + path;
			send(exchange, 200, "text/html", "<html><body><p>" + what.replace("<", "&lt;") + "</p></body></html>");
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

	/** An object stored in the S3 replacement; its time has whole seconds, as HTTP dates carry them. */
	record S3Object(byte[] data, long modified, String etag) {}

	/** The S3 replacement's objects by "bucket/key", in key order, kept while the stand-in runs. */
	final java.util.NavigableMap<String, S3Object> s3 = new java.util.concurrent.ConcurrentSkipListMap<String, S3Object>();

	/** Amazon's services of the cloud: Cognito (Target header) and S3 (path-style requests, signed). */
	void handleAws(HttpExchange exchange, String path) throws Exception {
		String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
		byte[] body = exchange.getRequestBody().readAllBytes();
		System.out.println(exchange.getRequestMethod() + " " + path + (target != null ? " " + target : ""));
		if (target != null) {
			handleCognito(exchange, target, new String(body, StandardCharsets.UTF_8));
		} else {
			handleS3(exchange, URLDecoder.decode(exchange.getRequestURI().getRawPath().replace("+", "%2B"), "UTF-8"), body);
		}
	}

	/**
	 * Cognito, a sign-in service: a plain stand-in. A client (its User-Agent, which names the app's user) has one
	 * identity, with a token; any identity gets session credentials for an hour.
	 */
	void handleCognito(HttpExchange exchange, String target, String body) throws IOException {
		List<String> ids = stringsOf(body, "IdentityId");
		String client = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent"));
		String id = ids.isEmpty() ? "eu-central-1:" + UUID.nameUUIDFromBytes(client.getBytes(StandardCharsets.UTF_8)) : ids.get(0);
		String key = UUID.randomUUID().toString().replace("-", "");
		if (target.endsWith(".GetOpenIdToken")) {
			sendJson(exchange, 200, "{\"IdentityId\":" + quote(id) + ",\"Token\":\"" + key + "\"}");
		} else if (target.endsWith(".GetCredentialsForIdentity") && !ids.isEmpty()) {
			sendJson(exchange, 200, "{\"IdentityId\":" + quote(id) + ",\"Credentials\":{\"AccessKeyId\":\"ASIA" + key.substring(0, 16)
					+ "\",\"SecretKey\":\"" + key + "\",\"SessionToken\":\"" + UUID.randomUUID() + "\",\"Expiration\":"
					+ (System.currentTimeMillis() / 1000 + 3600) + "}}");
		} else {
			sendJson(exchange, 400, "{\"__type\":\"ValidationException\",\"message\":\"Not answered here: " + target + "\"}");
		}
	}

	/** S3: objects put, read, their metadata, deleted one by one or many at once, and listed by prefix and delimiter. */
	void handleS3(HttpExchange exchange, String path, byte[] body) throws Exception {
		String method = exchange.getRequestMethod();
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = parseForm(query != null ? query : "");
		int slash = path.indexOf('/', 1);
		String bucket = slash > 0 ? path.substring(1, slash) : path.substring(1);
		String key = slash > 0 ? path.substring(slash + 1) : "";
		S3Object object = s3.get(bucket + "/" + key);
		if (method.equals("PUT") && !key.isEmpty()) {
			byte[] data = "STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(exchange.getRequestHeaders().getFirst("X-Amz-Content-Sha256")) ? unchunk(body) : body;
			StringBuilder etag = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
				etag.append(String.format("%02x", b));
			}
			s3.put(bucket + "/" + key, new S3Object(data, System.currentTimeMillis() / 1000 * 1000, etag.toString()));
			exchange.getResponseHeaders().add("ETag", "\"" + etag + "\"");
			exchange.sendResponseHeaders(200, -1);
		} else if (method.equals("POST") && query != null && query.startsWith("delete")) {
			StringBuilder out = new StringBuilder("<DeleteResult>");
			Matcher keys = Pattern.compile("<Key>(.*?)</Key>").matcher(new String(body, StandardCharsets.UTF_8));
			while (keys.find()) {
				String deleted = keys.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
				s3.remove(bucket + "/" + deleted);
				out.append("<Deleted><Key>").append(xml(deleted)).append("</Key></Deleted>");
			}
			sendXml(exchange, 200, out.append("</DeleteResult>").toString());
		} else if (method.equals("DELETE") && !key.isEmpty()) {
			s3.remove(bucket + "/" + key);
			exchange.sendResponseHeaders(204, -1);
		} else if (method.equals("GET") && key.isEmpty()) {
			sendXml(exchange, 200, listObjects(bucket, params.getOrDefault("prefix", ""), params.get("delimiter")));
		} else if ((method.equals("GET") || method.equals("HEAD")) && object != null) {
			exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
			exchange.getResponseHeaders().add("ETag", "\"" + object.etag() + "\"");
			exchange.getResponseHeaders().add("Last-Modified", httpDate(object.modified()));
			exchange.sendResponseHeaders(200, method.equals("HEAD") ? -1 : object.data().length);
			if (method.equals("GET")) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(object.data());
				}
			}
		} else if (method.equals("HEAD")) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			sendXml(exchange, 404, "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message><Key>" + xml(key) + "</Key></Error>");
		}
	}

	/** The keys of a bucket below the prefix; with a delimiter, those in deeper folders are folded into common prefixes. */
	String listObjects(String bucket, String prefix, String delimiter) {
		StringBuilder contents = new StringBuilder();
		java.util.Set<String> folders = new java.util.TreeSet<String>();
		for (Map.Entry<String, S3Object> entry : s3.tailMap(bucket + "/" + prefix).entrySet()) {
			String key = entry.getKey().substring(bucket.length() + 1);
			if (!entry.getKey().startsWith(bucket + "/") || !key.startsWith(prefix)) {
				break;
			}
			int folderEnd = delimiter != null && !delimiter.isEmpty() ? key.indexOf(delimiter, prefix.length()) : -1;
			if (folderEnd >= 0) {
				folders.add(key.substring(0, folderEnd + delimiter.length()));
			} else {
				S3Object object = entry.getValue();
				contents.append("<Contents><Key>").append(xml(key)).append("</Key><LastModified>").append(isoDate(object.modified()))
						.append("</LastModified><ETag>&quot;").append(object.etag()).append("&quot;</ETag><Size>").append(object.data().length)
						.append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
			}
		}
		StringBuilder out = new StringBuilder("<ListBucketResult><Name>").append(xml(bucket)).append("</Name><Prefix>").append(xml(prefix))
				.append("</Prefix><Marker></Marker><MaxKeys>1000</MaxKeys>").append(delimiter != null ? "<Delimiter>" + xml(delimiter) + "</Delimiter>" : "")
				.append("<IsTruncated>false</IsTruncated>").append(contents);
		for (String folder : folders) {
			out.append("<CommonPrefixes><Prefix>").append(xml(folder)).append("</Prefix></CommonPrefixes>");
		}
		return out.append("</ListBucketResult>").toString();
	}

	/** The data of an aws-chunked body: chunks of "hex size;chunk-signature=...\r\n", the bytes, "\r\n", up to the empty one. */
	static byte[] unchunk(byte[] body) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int at = 0;
		while (at < body.length) {
			int lineEnd = at;
			while (body[lineEnd] != '\r') {
				lineEnd++;
			}
			int size = Integer.parseInt(new String(body, at, lineEnd - at, StandardCharsets.US_ASCII).split(";")[0].trim(), 16);
			if (size == 0) {
				break;
			}
			data.write(body, lineEnd + 2, size);
			at = lineEnd + 2 + size + 2;
		}
		return data.toByteArray();
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void sendXml(HttpExchange exchange, int code, String xml) throws IOException {
		send(exchange, code, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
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
		send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>LMS</title></head><body>" + page + "</body></html>");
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
		send(exchange, code, "application/json", json);
	}

	static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
