/*
 * Turns resource status changes and video or audio markup into calls of page script functions,
 * each keyed by the integer resource id. Every method passes text through a TextUtils helper
 * before placing it in a single-quoted argument.
 */
package ch.miretec.ilp.base.browser;

import java.util.Locale;

import org.apache.log4j.Logger;

import ch.miretec.ilp.base.text.TextUtils;

/**
 * Same pattern as StatusUpdaterImpl: one runScript call per method, with failures logged rather than
 * thrown.
 */
public class ResourceUpdaterImpl extends JsUiBridge implements ResourceUpdater
{
	static Logger logger=Logger.getLogger(ResourceUpdaterImpl.class);

	public ResourceUpdaterImpl(ResourceStore store) 
	{ 
		super(store); 
	}

	public void setResourceStatus(int idNo,String cssClass,String message)  
	{
		try
		{ 
			// Reassigns the parameter, so the log message in the catch block shows the escaped
			// text once escaping has succeeded.
			message=TextUtils.escapeSingleQuote(message);        
			// Only message is escaped; cssClass is inserted unchanged.
			runScript(String.format(Locale.ENGLISH,"ILP_SetResourceStatus(%d, '%s', '%s')",idNo,cssClass,message));
		}
		catch(Exception e)
		{
			logger.error(String.format(Locale.ENGLISH,"Exception in setResourceStatus for resource %d, with cssClass %s and label %s",idNo,cssClass,message),e);
		}
	}
	

	public void injectVideo(int idNo, String html)
	{
		try
		{
			// The markup goes through flattenQuotes rather than escapeSingleQuote before it is
			// wrapped in single quotes.
			html=TextUtils.flattenQuotes(html);
			// The boolean from runScript is ignored, so a false return goes unlogged, unlike in
			// positionAtElementWithId.
			runScript(String.format(Locale.ENGLISH,"ILP_InjectVideo(%d, '%s')",idNo,html));			
		}
		catch(Exception e)
		{
			logger.error(String.format(Locale.ENGLISH,"Exception in injectVideo for resource %d and htmlInjection %s",idNo,html),e);
		}
	}

	@Override
	public void injectAudio(int idNo,String html)
	{
		try
		{
			html=TextUtils.flattenQuotes(html);
			runScript(String.format(Locale.ENGLISH,"ILP_InjectAudio(%d, '%s')",idNo,html));
		}
		catch(Exception e)
		{
			logger.error(String.format(Locale.ENGLISH,"Exception in injectAudio for resource %d and htmlInjection %s",idNo,html),e);
		}   	  
	}

}
