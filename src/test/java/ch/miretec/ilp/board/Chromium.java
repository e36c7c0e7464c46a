package ch.miretec.ilp.board;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The browser engine the page scripts run in for the tests: Debian's headless Chromium, driven
 * through its DevTools protocol. The page itself comes from show(); every other URL the page
 * navigates to (a link of the app's own scheme, ilp:, too) is a call to the app, kept in calls() and
 * answered with no content, so the page stays as it is, as the app's web view client keeps it. The
 * page's other requests go to the page's client (client), as a web view asks its client; without
 * one, /bundle/... comes from the app's assets (target/assets, where the build puts src/main/assets
 * and the npm packages).
 */
public final class Chromium implements AutoCloseable {

	static final String PAGE_URL = "http://localhost/page.html";
	static final File ASSETS = new File("target/assets/resources");

	private final Process process;
	private final File profile;
	private final WebSocket socket;
	private final AtomicInteger ids = new AtomicInteger();
	private final Map<Integer, CompletableFuture<JSONObject>> answers = new ConcurrentHashMap<>();
	private final List<String> calls = new ArrayList<>();
	private final Map<String, Object[]> bindings = new ConcurrentHashMap<>();
	private volatile String page = "";
	/** The page's web view client, which answers the page's requests (a null answer: not found). */
	public volatile java.util.function.Function<String, android.webkit.WebResourceResponse> client;

	public Chromium() throws Exception {
		profile = Files.createTempDirectory("chromium").toFile();
		process = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
				"--no-first-run", "--disable-component-update", "--disable-sync", "--user-data-dir=" + profile,
				"--remote-debugging-port=0", "--remote-allow-origins=*", "--window-size=800,600", "about:blank")
				.redirectErrorStream(true).redirectOutput(new File(profile, "log")).start();
		File portFile = new File(profile, "DevToolsActivePort");
		for (int i = 0; i < 300 && !(portFile.exists() && Files.readAllLines(portFile.toPath()).size() > 1); i++) {
			Thread.sleep(100);
		}
		String port = Files.readAllLines(portFile.toPath()).get(0);
		HttpClient http = HttpClient.newHttpClient();
		JSONArray targets = new JSONArray(http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/json/list")).build(),
				HttpResponse.BodyHandlers.ofString()).body());
		String url = null;
		for (int i = 0; i < targets.length(); i++) {
			if ("page".equals(targets.getJSONObject(i).getString("type"))) {
				url = targets.getJSONObject(i).getString("webSocketDebuggerUrl");
			}
		}
		socket = http.newWebSocketBuilder().buildAsync(URI.create(url), new Listener()).get(20, TimeUnit.SECONDS);
		send("Fetch.enable", new JSONObject().put("patterns", new JSONArray().put(new JSONObject().put("urlPattern", "*"))));
		send("Page.enable", new JSONObject());
	}

	/** Loads the page at the app's base URL and waits until it and its scripts are in. */
	public void show(String html) throws Exception {
		// no data shows an empty page, as in a web view
		page = html == null ? "" : html;
		send("Page.navigate", new JSONObject().put("url", PAGE_URL));
		for (int i = 0; i < 200 && !"complete".equals(evaluate("document.readyState")); i++) {
			Thread.sleep(50);
		}
	}

	/** The page as it shows in the engine's window, as a PNG. */
	public byte[] screenshot() throws Exception {
		return Base64.getDecoder().decode(send("Page.captureScreenshot", new JSONObject()).getString("data"));
	}

	/** The value of the expression in the page, as a string (null for undefined or null). */
	public String evaluate(String expression) throws Exception {
		JSONObject result = send("Runtime.evaluate", new JSONObject().put("expression", expression).put("returnByValue", true));
		if (result.has("exceptionDetails")) {
			throw new IllegalStateException("script failed: " + result.getJSONObject("exceptionDetails"));
		}
		Object value = result.getJSONObject("result").opt("value");
		return value == null || value == JSONObject.NULL ? null : String.valueOf(value);
	}

	/**
	 * Gives every page the object's @JavascriptInterface methods (one string argument each) under
	 * the name, as WebView.addJavascriptInterface does: a call reaches the object on another thread
	 * than the page's, as a device's bridge thread.
	 */
	public void bind(Object target, String name) throws Exception {
		send("Runtime.enable", new JSONObject());
		StringBuilder script = new StringBuilder("window." + name + " = {");
		for (java.lang.reflect.Method method : target.getClass().getMethods()) {
			if (method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
				String binding = "ilpBridge_" + name + "_" + method.getName();
				bindings.put(binding, new Object[] { target, method });
				send("Runtime.addBinding", new JSONObject().put("name", binding));
				script.append(method.getName()).append(": function (v) { ").append(binding).append("(String(v)); },");
			}
		}
		beforeEachPage(script.append("};").toString());
	}

	/** Adds a script that runs in every page before the page's own. */
	void beforeEachPage(String script) throws Exception {
		send("Page.addScriptToEvaluateOnNewDocument", new JSONObject().put("source", script));
	}

	/** The URLs the page called the app with, oldest first; taken out of the list. */
	public synchronized List<String> calls() {
		List<String> taken = new ArrayList<>(calls);
		calls.clear();
		return taken;
	}

	private JSONObject send(String method, JSONObject params) throws Exception {
		int id = ids.incrementAndGet();
		CompletableFuture<JSONObject> answer = new CompletableFuture<>();
		answers.put(id, answer);
		synchronized (socket) {
			socket.sendText(new JSONObject().put("id", id).put("method", method).put("params", params).toString(), true).get();
		}
		JSONObject message = answer.get(30, TimeUnit.SECONDS);
		if (message.has("error")) {
			throw new IllegalStateException(method + ": " + message.get("error"));
		}
		return message.getJSONObject("result");
	}

	private void answerRequest(JSONObject paused) throws Exception {
		String url = paused.getJSONObject("request").getString("url");
		String path = URI.create(url).getPath();
		int status = 200;
		byte[] body;
		String type = "text/html; charset=utf-8";
		android.webkit.WebResourceResponse answer = null;
		if (url.startsWith(PAGE_URL)) {
			body = page.getBytes(StandardCharsets.UTF_8);
		} else if (client == null && path.startsWith("/bundle/") && new File(ASSETS, path.substring(8)).isFile()) {
			body = Files.readAllBytes(new File(ASSETS, path.substring(8)).toPath());
			type = path.endsWith(".js") ? "text/javascript" : path.endsWith(".css") ? "text/css" : "application/octet-stream";
		} else if ("Document".equals(paused.optString("resourceType"))) {
			synchronized (this) {
				calls.add(url);
			}
			status = 204;
			body = new byte[0];
		} else if (client != null && (answer = client.apply(url)) != null) {
			body = answer.getData().readAllBytes();
			type = answer.getMimeType() + (answer.getEncoding() != null ? "; charset=" + answer.getEncoding() : "");
			// a response made without a status is a success, as a web view takes it
			status = answer.getStatusCode() != 0 ? answer.getStatusCode() : 200;
		} else {
			status = 404;
			body = new byte[0];
		}
		JSONObject params = new JSONObject().put("requestId", paused.getString("requestId")).put("responseCode", status)
				.put("responseHeaders", new JSONArray().put(new JSONObject().put("name", "Content-Type").put("value", type)))
				.put("body", Base64.getEncoder().encodeToString(body));
		synchronized (socket) {
			socket.sendText(new JSONObject().put("id", ids.incrementAndGet()).put("method", "Fetch.fulfillRequest").put("params", params).toString(), true);
		}
	}

	private class Listener implements WebSocket.Listener {
		private final StringBuilder text = new StringBuilder();

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				try {
					JSONObject message = new JSONObject(text.toString());
					text.setLength(0);
					if (message.has("id") && answers.containsKey(message.getInt("id"))) {
						answers.remove(message.getInt("id")).complete(message);
					} else if ("Fetch.requestPaused".equals(message.optString("method"))) {
						// the client answers on another thread than the page's, as a device's
						JSONObject paused = message.getJSONObject("params");
						new Thread(() -> {
							try {
								answerRequest(paused);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}).start();
					} else if ("Page.frameRequestedNavigation".equals(message.optString("method"))
							&& !message.getJSONObject("params").getString("url").matches("(https?|about|javascript|data|blob):.*")) {
						// a link of a scheme the engine doesn't load (ilp:, mailto:), which a web view hands its client too
						synchronized (Chromium.this) {
							calls.add(message.getJSONObject("params").getString("url"));
						}
					} else if ("Runtime.bindingCalled".equals(message.optString("method"))) {
						Object[] bound = bindings.get(message.getJSONObject("params").getString("name"));
						String payload = message.getJSONObject("params").getString("payload");
						new Thread(() -> invoke(bound, payload)).start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			webSocket.request(1);
			return null;
		}
	}

	private static void invoke(Object[] bound, String argument) {
		try {
			((java.lang.reflect.Method) bound[1]).invoke(bound[0], argument);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() throws Exception {
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
		process.waitFor(10, TimeUnit.SECONDS);
		org.apache.commons.io.FileUtils.deleteQuietly(profile);
	}
}
