/*
 * Provides a partial ResourceStore whose subclasses supply the page-loading and script-running
 * primitives: loadUrl with header strings, runScript, evaluateScript and loadHtml. Every other
 * method here is built on those primitives. loadRequest and clearPage funnel into loadUrl and
 * loadHtml. The numeric queries turn the script result into text and parse it with NumberParser.
 * isDocumentLoaded reads its result as a boolean. The class keeps no state of its own besides the
 * shared static logger.
 */
package ch.miretec.ilp.base.browser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.SearchUrls.NavigationType;

/**
 * Answers the geometry and navigation queries by sending script text to evaluateScript or runScript.
 * Numeric queries return 0 whenever the call throws.
 */
public abstract class AbstractBridge implements ResourceStore { 

  /**
   * Public and static, so every subclass and outside caller writes to this one logger; the query
   * methods below log their failures here instead of throwing.
   */
  public static Logger logger=Logger.getLogger(AbstractBridge.class);
  
  public AbstractBridge()  {}

  
  @Override
  public abstract boolean loadUrl(String url,String[] values);
 
  @Override
  public boolean loadRequest(UrlRequest request)
  {
	  // A null or empty header map leaves this list empty, so loadUrl receives a zero-length array
	  // rather than null.
	  List<String> secondValues=new ArrayList<>();
	  
	  if(request.getHeaders()!=null && !request.getHeaders().isEmpty())
	  {
		// Each header becomes key, colon and value with no space, in the map's iteration order; a
		// header Accept with value text/html yields Accept:text/html.
		for(String key:request.getHeaders().keySet()) secondValues.add(key+":"+request.getHeaders().get(key));
	  }
	  
	  String[] values=secondValues.toArray(new String[] {});
	  
	  // loadUrl receives the URL in its external form plus the header strings.
	  return loadUrl(request.getUrl().toExternalForm(),values);
  }
  
 
  @Override
  public abstract boolean runScript(String script);

  @Override
  public abstract Object evaluateScript(String script) throws ILPException;

  @Override
  public abstract boolean loadHtml(String html);


  @Override
	public void clearPage()
	{
      // Passes an empty key to loadHtml and ignores the result.
      loadHtml("");	
	}

	@Override
	public int getInnerWidth()
	{
		try
		{
			// String.format gets no arguments here and returns the script text unchanged.
			Object objRes=evaluateScript(String.format("return window.innerWidth"));
			// String concatenation turns a null result into the text null instead of throwing, and
			// accepts whatever Object type evaluateScript returns.
			String resIn=""+objRes;
			// The fallback handed to parseIntOr is 0, the same value the catch block returns.
			return NumberParser.parseIntOr(resIn,0);
		}
		catch(Exception e)
		{
			logger.error("Exception in window.innerWidth. Exception: ",e);
			return 0;
		}
	}
  
	@Override
	public int getInnerHeight()
	{
		try
		{
			Object objRes=evaluateScript(String.format("return window.innerHeight"));
			String resIn=""+objRes;
			return NumberParser.parseIntOr(resIn,0);
		}
		catch(Exception e)
		{
			logger.error("Exception in window.innerHeight. Exception: ",e);
			return 0;
		}
	}

	@Override
	public boolean isDocumentLoaded()
	{
	try
		{
		 Object objRes=evaluateScript("return document.body != null");
		 
		 String resIn=""+objRes;
		 
		 // Boolean.valueOf yields true only for the text true in any letter case, so a null result
		 // or any other value counts as not loaded.
		 boolean isReady=Boolean.valueOf(resIn);
		 
		 return isReady;
		}
		catch(Exception e)
		{
		 logger.error("Exception in isDocumentLodaded: "+e.getMessage());
		 return false;
		}
	}
	
	@Override
	public void positionAtElementWithId(String key) 
	{
		try
		{
			// A false return from runScript is only logged and, like an exception, never reaches
			// the caller; Locale.ENGLISH keeps the formatted text independent of the default
			// locale.
			if(!runScript(String.format(Locale.ENGLISH,"ILP_PositionAtElementWithId ('%s') ", key)))
			{
				logger.error(String.format(Locale.ENGLISH,"Could not position at element: %s",key));
			}
		}
		catch(Exception e)
		{
			logger.error("Exception in positionAtElementWithId",e);
		}
		
	}

	@Override
	public int getScrollPosition() 
	{
		// Reports the same vertical scroll offset as getScrollY.
		return getScrollY();
	}

	@Override
	public int getScrollY() 
	{
		try
		{
			Object objRes=evaluateScript("return window.pageYOffset");
			String resIn=""+objRes;
			return NumberParser.parseIntOr(resIn,0);
			
		}
		catch(Exception e)
		{
			logger.error("Exception in scrollPosition. Exception: ",e);
			return 0;
		}
	}

	@Override
	public int getScrollX() 
	{
		try
		{
		// Horizontal counterpart of getScrollY, reading pageXOffset with the same fallback of 0.
		Object objRes=evaluateScript("return window.pageXOffset");
		String res=""+objRes;
		return NumberParser.parseIntOr(res,0);
		}
		catch(Exception e)
		{
			logger.error("Exception in scrollPosition. Exception: ",e);
			return 0;
		}
	}

	@Override
	public void scrollToY(int y)
	{
		// Always scrolls to horizontal position 0. The result of runScript is ignored.
		String javascript=String.format("window.scrollTo(0, %d);",y);
		runScript(javascript);
	}

	@Override
	public NavigationType getNavigationType(UrlRequest request)
	{
	    String url=request.getUrl().toString();
      // Each test is a plain substring check on the whole URL text, so a listed host that appears
      // in a path or query also matches; the ad host is checked first.
      if(url.contains("ad.doubleclick.net"))
      {
   	   return NavigationType.UIWebViewNavigationTypeOther;
      } 
      else
      {
         // embedded videos and maps
         if(url.contains("youtube.com/embed") ||
            url.contains("youtu.be")          ||
            url.contains("maps.google.")      ||
            url.contains("google.com/maps/embed")
         )
         {
            // Embedded video and map addresses get the same Other type as the ad host; a URL whose
            // text contains one of the listed embed paths ends here.
            return NavigationType.UIWebViewNavigationTypeOther;
         } 
         else
         {
            // Any URL that matches none of the listed patterns, such as an ordinary article link,
            // is reported as a clicked link.
            return NavigationType.UIWebViewNavigationTypeLinkClicked;
         }
      }    
	}

	@Override
	public int getFixedLayoutPageWidth() 
	{
		try
		{
		// Calls a function that the page script must define; any exception from evaluateScript
		// makes this method return 0.
		Object objRes=evaluateScript("return ILP_GetFixedLayoutPageWidth();");
		String res=""+objRes;
		return NumberParser.parseIntOr(res,0);
		}
		catch(Exception e)
		{
			logger.error("Exception in getFixedLayoutPageWidth. Exception: ",e);
			return 0;
		}
	}

	@Override
	public int getScrollWidth() 
	{
		try
		{	
		// scrollWidth of the first body element is the full content width including overflow, not
		// just the visible width.
		Object objRes=evaluateScript("return document.getElementsByTagName('body')[0].scrollWidth");
		String res=""+objRes;
		return NumberParser.parseIntOr(res,0);
		}
		catch(Exception e)
		{
			logger.error("Exception in getScrolWidth. Exception: ",e);
			return 0;
		}
	}

	@Override
	public int getBodyWidth() 
	{
		try
		{
		// Depends on a $ function defined by the page, unlike the other queries, which read plain
		// DOM properties.
		Object objRes=evaluateScript("return $('body').width()");
		String res=""+objRes;
		return NumberParser.parseIntOr(res,0);
		}
		catch(Exception e)
		{
			logger.error("Exception in getBodyWidth. Exception: ",e);
			return 0;
		}
	}	
	
}
