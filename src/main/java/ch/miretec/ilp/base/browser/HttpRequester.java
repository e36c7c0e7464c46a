/*
 * Fetches a URL into a ByteData and reports through two out-parameters: the ResponseHolder
 * receives an HttpResponse with headers and status, and the ErrorHolder receives a ServerError on
 * failure, when null is returned. loadWithMethod handles HTTP GET and form POST. loadWithRedirects
 * also opens non-HTTP URLs, sends a raw body, stores session cookies and maps failures to status
 * codes. Both add a proxy auth header and HTTPS settings, and call skipSslValidation when the
 * skipSSLValidation setting is true.
 */
package ch.miretec.ilp.base.browser;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.SSLHandshakeException;

import org.apache.log4j.Logger;

import ch.miretec.ilp.base.app.Settings;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.text.HttpsUtils;
import ch.miretec.ilp.base.text.ProxyConfigurator;
import ch.miretec.ilp.base.text.TextUtils;

public class HttpRequester {
	private static Logger log = Logger.getLogger(HttpRequester.class);

	/**
	 * Plain GET with no form parameters, using the request's own timeout.
	 */
	public static ByteData load(UrlRequest request, ResponseHolder responseHolder, ErrorHolder errorHolder) {
		return loadWithMethod(request, "GET", null,request.getTimeout(), responseHolder, errorHolder);
	}

	/**
	 * The cast needs an HTTP or HTTPS URL; other schemes throw ClassCastException, which the
	 * generic catch below reports as status 500.
	 */
	public static ByteData loadWithMethod(UrlRequest request, String method, Map<String, Object> parameters, float timeout,
			ResponseHolder responseHolder, ErrorHolder errorHolder) {
		ByteData result = null;
		URL url =request.getUrl();
		InputStream inputStream = null;
		HttpURLConnection httpConnection = null;
		try {
			httpConnection = (HttpURLConnection)url.openConnection();
			new ProxyConfigurator().addProxyAuthHeader(httpConnection);
			HttpsUtils.applyHttpsSettings(httpConnection);

			if (Settings.getInstance().getBoolean("skipSSLValidation", false)) {
				HttpsUtils.skipSslValidation(httpConnection);
			}
			//seconds to milliseconds
			httpConnection.setReadTimeout((int)(timeout  * 1000));
			httpConnection.setRequestMethod(method);
			// Request headers are set first, so for a form POST the Content-Type and
			// Content-Length set below replace any the caller gave.
			for (Entry<String, String> header : request.getHeaders().entrySet()) {
				httpConnection.setRequestProperty(header.getKey(), header.getValue());
			}
			// Parameters are sent only with POST and are ignored for other methods.
			if (method.equals("POST") && parameters != null) {
				httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				byte[] bytes = encodeForm(parameters);
				httpConnection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
				httpConnection.setDoOutput(true);
				OutputStream os = httpConnection.getOutputStream();
				os.write(bytes);
			}
			int statusCode = httpConnection.getResponseCode();
			HttpResponse response = new HttpResponse();			
			response.setHeaders(httpConnection.getHeaderFields());
			response.setStatusCode(statusCode);
			// Only exactly 200 keeps the body; any other code returns null after a warning, with
			// the headers and status still stored.
			if (statusCode == 200) {
				inputStream = httpConnection.getInputStream();
				result = new ByteData(inputStream);				
			} else {
				log.warn("Server replied HTTP code: " + statusCode + " with url: " + TextUtils.urlWithoutQuery(url));
			}
			// Reached only after a status was read; the catch blocks instead change the status on
			// whatever response the holder already has.
			responseHolder.setResponse(response);
		} catch (IOException e) {
			// I/O failures, timeouts included, report 511 and log the stack trace; any other
			// exception reports 500.
			Map<String, String> userInfo = new HashMap<String, String>();
			String description = ExceptionFormatter.formatWithDot("Could not invoke url: " + TextUtils.urlWithoutQuery(url),e);
			log.error(description,e);
			userInfo.put("localizedDescription",description);
			errorHolder.error = new ServerError("NSURLConnection", 1, userInfo);
			responseHolder.getResponse().setStatusCode(511);
		} catch (Exception x) {
			Map<String, String> userInfo = new HashMap<String, String>();
			String description = ExceptionFormatter.formatWithDot("Could not invoke url: " + TextUtils.urlWithoutQuery(url), x);
			log.error(description);
			userInfo.put("localizedDescription", description);			
			errorHolder.error = new ServerError("NSURLConnection", 1, userInfo);
			responseHolder.getResponse().setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			// The ByteData constructor has already closed the stream, so an error on this second
			// close is ignored.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {

				}
			}
		}
		return result;
	}

	/**
	 * Joins UTF-8 URL-encoded key=value pairs with & in map iteration order: {a: "x y", b: 1}
	 * gives a=x+y&b=1, and a null value becomes the text null.
	 */
	protected static byte[] encodeForm(Map<String, Object> parameters) throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder();
		for (Entry<String, Object> entry : parameters.entrySet()) {
			if (builder.length() != 0) {
				builder.append('&');
			}
			builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			builder.append('=');
			builder.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		return builder.toString().getBytes("UTF-8");
	}

	/**
	 * Same as loadWithRedirects with redirects followed.
	 */
	public static ByteData loadLogged(UrlRequest request, ResponseHolder response, ErrorHolder error, boolean logErrors) {
		return loadWithRedirects(request, response, error, logErrors, true);
	}

	/**
	 * Only IOExceptions are caught, so other runtime exceptions reach the caller; logErrors
	 * controls logging only, and the ErrorHolder is filled either way.
	 */
	public static ByteData loadWithRedirects(UrlRequest request, ResponseHolder responseHolder, ErrorHolder errorHolder,
			boolean logErrors, boolean followRedirects) {
		ByteData result = null;
		URL url = request.getUrl();
		HttpURLConnection httpURLConnection = null;
		int statusCodeFromException = 0;
		try {
			URLConnection urlConnection = url.openConnection();
			// The HTTP settings apply only to an HttpURLConnection; file and jar URLs skip them.
			if (urlConnection instanceof HttpURLConnection) {
				httpURLConnection = (HttpURLConnection) urlConnection;
				httpURLConnection.setInstanceFollowRedirects(followRedirects);
			}
			// seconds to milliseconds
			urlConnection.setReadTimeout((int) (request.getTimeout() * 1000));

			if (httpURLConnection != null) {
				new ProxyConfigurator().addProxyAuthHeader(httpURLConnection);
				HttpsUtils.applyHttpsSettings(httpURLConnection);
				if (Settings.getInstance().getBoolean("skipSSLValidation", false)) {				
					HttpsUtils.skipSslValidation(httpURLConnection);
				}
			}

			for (Entry<String, String> entry : request.getHeaders().entrySet()) {
				urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
			}

			// A null method leaves the connection's default, GET, and enables no output.
			if (request.getMethod() != null && !request.getMethod().equals("GET")) {
				urlConnection.setDoOutput(true);
			}
			urlConnection.setDoInput(true);

			if (urlConnection instanceof HttpURLConnection) {

				if (null != request.getMethod()) {
					((HttpURLConnection) urlConnection).setRequestMethod(request.getMethod());
				}
				((HttpURLConnection) urlConnection).setUseCaches(false);
				// The body is sent only over HTTP, with Content-Length taken from its raw byte
				// count.
				if (request.getBody() != null && request.getBody().getData() != null) {
					urlConnection.setRequestProperty("Content-Length",
							"" + Integer.toString(request.getBody().getData().length));
					DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
					wr.writeBytes(request.getBody().toString());
					wr.flush();
					wr.close();
				}
			}

			// For HTTP, error statuses make getInputStream throw, so they end in the catches
			// below; on success the body is read before the status is recorded.
			InputStream inputStream = urlConnection.getInputStream();
			result = new ByteData(inputStream);
			if (urlConnection instanceof HttpURLConnection) {
				HttpResponse response = new HttpResponse();				
				response.setHeaders(urlConnection.getHeaderFields());
				response.setStatusCode(((HttpURLConnection)urlConnection).getResponseCode());				
				responseHolder.setResponse(response);				
				// Cookies are stored only on this success path.
				SessionCookies.getInstance().storeHeaders(response.getHeaders(), url);
			} else {
				responseHolder.setResponse(new HttpResponse());
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException and SocketTimeoutException are IOExceptions, so they must be
			// caught before IOException. errorCode stays -1 without an HTTP connection or when the
			// code can't be read; 401 is reported as Unauthorized and every other value, -1
			// included, as 404.
			int errorCode = -1;
			String message = "";
			try {
				if (httpURLConnection != null) {
					errorCode = httpURLConnection.getResponseCode();
					message = httpURLConnection.getResponseMessage();
				}
			} catch (IOException x) {
				log.debug("Could not read response code");
			}
			String displayUrl = TextUtils.stripQuery(url.toString());
			if (logErrors) {
				log.warn("File not found at url: " + displayUrl + ". Response: " + errorCode + " " + message);
			}
			Map<String, String> userInfo = new HashMap<String, String>();

			if (errorCode == 401) {
				userInfo.put("localizedDescription", "Unauthorized");
				errorHolder.error = new ServerError("NSURLConnection", 1, userInfo);
				responseHolder.getResponse().setStatusCode(401);
			} else {
				userInfo.put("localizedDescription", "File not found");
				errorHolder.error = new ServerError("NSURLConnection", 1, userInfo);
				responseHolder.getResponse().setStatusCode(404);
			}

		} catch (SocketTimeoutException e) {
			// Timeouts report 408; the detailed message with class and cause goes only to the log.
			String userMessage = "Timout calling url: " + TextUtils.stripQuery(url.toString()) + ". Reason: " + e.getClass() + " "
					+ TextUtils.stripQuery(e.getLocalizedMessage());
			if (e.getCause() != null) {
				userMessage +=", Cause: " + e.getCause().getClass()+ " "+ TextUtils.stripQuery(e.getCause().getLocalizedMessage());
			}
			if (logErrors) {
				log.warn(userMessage);
			}
			Map<String, String> userInfo = new HashMap<String, String>();
			userInfo.put("localizedDescription", "Request timeout");
			errorHolder.error = new ServerError("NSURLConnection", 1, userInfo);
			responseHolder.getResponse().setStatusCode(408);
		} catch (IOException e) {
			String userMessage = "Error calling url: " + TextUtils.stripQuery(url.toString()) + ". Reason: " + e.getClass() + " "
					+ TextUtils.stripQuery(e.getLocalizedMessage());
			if (e.getCause() != null) {
				userMessage += ", Cause: " + e.getCause().getClass()+ " " + TextUtils.stripQuery(e.getCause().getLocalizedMessage());
			}
			if (logErrors) {
				log.warn(userMessage);
			}
			Map<String, String> userInfo = new HashMap<String, String>();
			userInfo.put("localizedDescription", userMessage);
			errorHolder.error = new ServerError("NSURLConnection", 1, userInfo);
			// Only HTTP connections get a status here; otherwise the holder's status stays as it
			// was.
			if (httpURLConnection != null && httpURLConnection instanceof HttpURLConnection) {
				try {
					statusCodeFromException = httpURLConnection.getResponseCode();
				} catch (IOException x) {

				}
				// 0 is the starting value, so it means the code could not be read: a handshake
				// failure or disallowed external access then reports 511, and anything else
				// reports 401. A -1 from getResponseCode is kept.
				if (statusCodeFromException == 0) {
					if (e instanceof SSLHandshakeException || !SystemInfo.getInstance().isExternalAccessAllowed()) {
						statusCodeFromException = 511;
					} else {
						statusCodeFromException = 401;
					}
				}
				responseHolder.getResponse().setStatusCode(statusCodeFromException);
			}
		}
		return result;
	}
}
