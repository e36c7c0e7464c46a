/*
 * Describes one request for HttpRequester: the target URL, method, read timeout in seconds (30 by
 * default), optional body, headers and a cache policy. A null method lets loadWithRedirects keep
 * the connection default, while loadWithMethod takes its method as a separate argument.
 */
package ch.miretec.ilp.base.browser;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UrlRequest {

	private URL url;
	private String method;
	private float timeout = 30f;
	private ByteData body;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Only stored here; loadWithRedirects turns caches off whatever its value.
	 */
	private CachePolicy cachePolicy;
	
	public static enum CachePolicy {
		NSURLRequestUseProtocolCachePolicy,
		NSURLRequestReloadIgnoringLocalCacheData,
		NSURLRequestReloadIgnoringLocalAndRemoteCacheData, 
		NSURLRequestReloadIgnoringCacheData, 
		NSURLRequestReturnCacheDataElseLoad,
		NSURLRequestReturnCacheDataDontLoad,
		NSURLRequestReloadRevalidatingCacheData
	
	};

	public UrlRequest() {
	};

	public UrlRequest(URL url) {
		setUrl(url);
	}

	/**
	 * Throws MalformedURLException for a string the URL constructor rejects.
	 */
	public UrlRequest(String urlString) throws MalformedURLException {
		this (new URL(urlString));
	}

	public static UrlRequest of(URL url) {
		return new UrlRequest(url);
	}
	public static UrlRequest create(URL url, CachePolicy policy, float timeout) {
		UrlRequest request = new UrlRequest(url);
		request.setCachePolicy(policy);
		request.setTimeout(timeout);
		return request;
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public String getUrlString() {
		if (url != null ) {
			return url.toExternalForm();
		} else {
			return "";
		}
	}

	@Override
	public String toString() {
		if (url != null ) {
			return url.toExternalForm();
		} else {
			return "URLRequest";
		}
	}

	/**
	 * URL.getFile keeps the query and percent escapes, so file:/tmp/a%20b.txt gives the path
	 * /tmp/a%20b.txt.
	 */
	public File getFile() throws URISyntaxException {
		return this.url != null ? new File(this.url.getFile()): null;
	}

	public void setTimeout(float timeout) {
		this.timeout = timeout;
	}

	public float getTimeout() {
		return timeout;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	/**
	 * One value per name; a repeated name replaces the earlier value.
	 */
	public void addHeader(String name, String value) {
		this.headers.put(name, value);
	}
	
	/**
	 * Takes the value before the name.
	 */
	public void addHeaderReversed(String value, String name) {
		this.addHeader(name, value);
	}
	
	/**
	 * Returns the live map, so changes made by the caller affect the request.
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setBody(ByteData body) {
		this.body = body;
	}

	public ByteData getBody() {
		return body;
	}

	public CachePolicy getCachePolicy() {
		return cachePolicy;
	}

	public void setCachePolicy(CachePolicy cachePolicy) {
		this.cachePolicy = cachePolicy;
	}

}
