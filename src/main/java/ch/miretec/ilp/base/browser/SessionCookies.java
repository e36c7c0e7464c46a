/*
 * Keeps one process-wide in-memory cookie jar built on java.net.CookieManager with its default
 * policy. Login code stores response headers for a base URL, then reads the cookies back for that
 * URL to attach them to requests or hand them to a page.
 */
package ch.miretec.ilp.base.browser;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SessionCookies {
	
	private static Logger log = Logger.getLogger(SessionCookies.class);
	
	private static SessionCookies instance = new SessionCookies();
	
	private CookieManager cookieManager;

	public static SessionCookies getInstance() {
		return SessionCookies.instance;
	}
	
	private SessionCookies() {
		this.cookieManager = new CookieManager();
	}
	
	public void storeHeaders(Map<String, List<String>> responseHeaderFields, URL baseUrl) {
		try {
			// CookieManager.put picks the Set-Cookie headers out of the map; a null URL or one
			// that is not a valid URI is only logged.
			this.cookieManager.put(baseUrl.toURI(), responseHeaderFields);
		} catch (Exception e) {
			log.error("Could not set responseHeaders for URL: " + baseUrl);
		}
	}
	
	public List<HttpCookie> getCookies(URL url) throws URISyntaxException {
		return cookieManager.getCookieStore().get(url.toURI());
	}	
	
	public void clearCookies(URL url) {
		try {
			URI uri = url.toURI();
			List<HttpCookie> cookies = this.cookieManager.getCookieStore().get(uri);
			for (HttpCookie cookie : cookies) {
				this.cookieManager.getCookieStore().remove(uri, cookie);
			}
		} catch (Exception e) {
			log.warn("Could not remove cookies for url " + url + ", reason: " + e);		
		}
	}	
}
