/*
 * Forwards every ResourceStore call to the store given at construction and returns its result
 * unchanged. Every method first checks whether that store is null. When it is, the method returns
 * a neutral value instead of failing: null for objects, false for booleans and 0 for numbers.
 * isEmpty returns true, and the void methods do nothing. Exceptions thrown by the delegate, such
 * as the ILPException from evaluateScript, pass through without being caught.
 */
package ch.miretec.ilp.base.browser;

import java.net.URL;

import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.base.text.SearchUrls.NavigationType;

public class DelegatingBridge implements ResourceStore 
{
 /**
  * Final, so the target cannot change after construction; it may be null, and subclasses read it
  * directly.
  */
 protected final ResourceStore delegate;

 public DelegatingBridge(ResourceStore s) 
 {
	this.delegate=s;
 }
 
@Override
public Object evaluateScript(String script) throws ILPException 
{
	// Unlike AbstractBridge, nothing is caught here, so a caller still has to handle the checked
	// exception from the delegate.
	return delegate!=null?delegate.evaluateScript(script):null;
}

@Override
public boolean runScript(String script) 
{
	return delegate!=null?delegate.runScript(script):false;
}

@Override
public String getUrl() 
{
	return delegate!=null?delegate.getUrl():null;
}

@Override
public boolean loadHtml(String html)
{
	return delegate!=null?delegate.loadHtml(html):false;  
}

@Override
public boolean loadHtmlWithAssetBaseUrl(String html,boolean withBaseUrl)
{
	return delegate!=null?delegate.loadHtmlWithAssetBaseUrl(html,withBaseUrl):false;
}

/**
 * Single-argument form, forwarded as is and not turned into the header-array overload.
 */
public boolean loadUrl(String url)
{
	return delegate!=null?delegate.loadUrl(url):false;  
}

@Override
public boolean loadUrl(String url,String[] values)
{
	return delegate!=null?delegate.loadUrl(url, values):false;
}

@Override
public boolean loadHtmlWithBaseUrl(String html,URL baseUrl) 
{
   return delegate!=null?delegate.loadHtmlWithBaseUrl(html, baseUrl):false;
}

@Override
public boolean loadRequest(UrlRequest request)
{
	return delegate!=null?delegate.loadRequest(request):false;
}

@Override
public boolean isReady() 
{
	return delegate!=null?delegate.isReady():false;
}

@Override
public boolean setCookie(String value, String url) 
{
	return delegate!=null?delegate.setCookie(value, url):false;
}

@Override
public CGSize getSize()
{
	return delegate!=null?delegate.getSize():null;
}

public Object getRaw()
{
	return delegate!=null?delegate.getRaw():null;
}

/**
 * The only method whose null-delegate answer is true: a missing store counts as empty.
 */
public boolean isEmpty()
{
	return delegate!=null?delegate.isEmpty():true;
}

@Override
public void destroy()
{
	if(delegate!=null) delegate.destroy();
}

@Override
public void clearPage() 
{
	if(delegate!=null) delegate.clearPage();  
}

@Override
public int getInnerWidth() 
{
	return delegate!=null?delegate.getInnerWidth():0;
}

@Override
public int getInnerHeight()
{
	return delegate!=null?delegate.getInnerHeight():0;
}

@Override
public boolean isDocumentLoaded()
{
	return delegate!=null?delegate.isDocumentLoaded():false;
}

@Override
public NavigationType getNavigationType(UrlRequest request)
{
	// With no delegate this returns null instead of a navigation type, so callers must handle
	// null.
	return delegate!=null?delegate.getNavigationType(request):null;
}

@Override
public void positionAtElementWithId(String id)
{
	if(delegate!=null) delegate.positionAtElementWithId(id);
}

@Override
public int getScrollPosition() 
{
	return delegate!=null?delegate.getScrollPosition():0;
}

@Override
public int getScrollY()
{
	return delegate!=null?delegate.getScrollY():0;
}

@Override
public int getScrollX() 
{
	return delegate!=null?delegate.getScrollX():0;
}

@Override
public void scrollToY(int y) 
{
	if(delegate!=null) delegate.scrollToY(y);
}

@Override
public int getBodyWidth()
{
	return delegate!=null?delegate.getBodyWidth():0;
}

@Override
public int getFixedLayoutPageWidth() 
{
	return delegate!=null?delegate.getFixedLayoutPageWidth():0;
}

@Override
public int getScrollWidth()
{
	return delegate!=null?delegate.getScrollWidth():0;
}

}
