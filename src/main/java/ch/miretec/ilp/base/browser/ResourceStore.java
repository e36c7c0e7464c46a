package ch.miretec.ilp.base.browser;

import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.base.text.SearchUrls;

import java.net.URL;

public interface ResourceStore {

	public void scrollToY(int level);
	public boolean loadRequest(UrlRequest urlRequest);
	public boolean setCookie(String name, String value);
	public boolean loadHtmlWithBaseUrl(String name, URL value);
	public boolean loadHtmlWithAssetBaseUrl(String name, boolean flag);
	public boolean loadUrl(String name, String[] values);
	public SearchUrls.NavigationType getNavigationType(UrlRequest urlRequest);
	public boolean runScript(String string);
	public Object evaluateScript(String string) throws ILPException;
	public boolean loadHtml(String string);
	public boolean loadUrl(String string);
	public void positionAtElementWithId(String imageName);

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
