package ch.miretec.ilp.base.browser;

import java.util.Locale;

import org.apache.log4j.Logger;

public class NoteContentProviderImpl extends JsUiBridge implements NoteContentProvider
{
	static Logger logger=Logger.getLogger(NoteContentProviderImpl.class);

	public NoteContentProviderImpl(ResourceStore store) { super(store);}


	/**
	 * Returns null when evaluateScript throws or yields null. A non-String result raises
	 * ClassCastException, which is caught and logged, so null is returned then too.
	 */
	public String getNoteContent()
	{
		String result=null;
		try
		{
			Object objRes=evaluateScript(String.format(Locale.ENGLISH,"return ILP_GetNoteContent()"));
			result=(String)objRes;

		}
		catch(Exception e)
		{
			logger.error(String.format(Locale.ENGLISH,"Exception in getNoteContent"),e);
		}
		return result;
	}

}
