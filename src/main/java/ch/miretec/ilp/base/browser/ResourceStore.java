/*
 * Declares what a browser-like content view offers the rest of the program: loading HTML, URLs and
 * requests, setting cookies, running scripts, and reporting readiness, size, scroll and layout
 * metrics. Most loading calls report their outcome through a boolean return.
 */
package ch.miretec.ilp.base.browser;

import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.base.text.SearchUrls;

import java.net.URL;

public interface ResourceStore {

	public void scrollToY(int y);
	public boolean loadRequest(UrlRequest urlRequest);
	public boolean setCookie(String value, String url);
	public boolean loadHtmlWithBaseUrl(String html, URL baseUrl);
	public boolean loadHtmlWithAssetBaseUrl(String html, boolean withBaseUrl);
	public boolean loadUrl(String url, String[] additionalHeaders);
	public SearchUrls.NavigationType getNavigationType(UrlRequest urlRequest);
	public boolean runScript(String script);
	/**
	 * Unlike runScript, which only returns a boolean, this yields the script's result and signals
	 * failure by throwing ILPException.
	 */
	public Object evaluateScript(String script) throws ILPException;
	public boolean loadHtml(String html);
	public boolean loadUrl(String url);
	public void positionAtElementWithId(String id);

	public String getUrl();
	public boolean isReady();
	public CGSize getSize();
	public boolean isEmpty();
	public void destroy();
	public Object getRaw();
	public boolean isDocumentLoaded();
	public void clearPage();
	public int getInnerWidth();
	public int getInnerHeight();
	public int getScrollPosition();
	public int getScrollY();
	public int getScrollX();
	public int getBodyWidth();
	public int getFixedLayoutPageWidth();
	public int getScrollWidth();
	

}
