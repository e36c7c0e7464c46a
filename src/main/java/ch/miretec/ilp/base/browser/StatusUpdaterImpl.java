package ch.miretec.ilp.base.browser;

import java.util.Locale;

import org.apache.log4j.Logger;

import ch.miretec.ilp.base.text.TextUtils;

/**
 * Each method builds one script call and sends it through runScript, ignoring the result. Exceptions
 * are logged and never rethrown.
 */
public class StatusUpdaterImpl extends JsUiBridge implements StatusUpdater
{
	static Logger logger=Logger.getLogger(StatusUpdaterImpl.class);

	public StatusUpdaterImpl(ResourceStore store) { super(store);}

	public void setCourseStatus(String courseId,String barTitle,String status,String message)
	{
		try
		{  	       
		   // All four arguments are escaped for single quotes before being inserted into their
		   // quoted arguments.
		   message=TextUtils.escapeSingleQuote(message);
		   runScript(String.format(Locale.ENGLISH,"ILP_SetCourseStatus('%s', '%s', '%s', '%s')",TextUtils.escapeSingleQuote(courseId),TextUtils.escapeSingleQuote(barTitle),TextUtils.escapeSingleQuote(status),message));
		}
		catch(Exception e)
		{
			// The log shows message after escaping, because the variable was reassigned above.
			logger.error(String.format(Locale.ENGLISH,"Exception in setCourseStatus for course %s, %s with cssClass %s and label %s",courseId,barTitle,status,message),e);
		}
	}

	public void setIssueStatus(int issueId,String statusValue, String message)
	{
		try
		{
			message=TextUtils.escapeSingleQuote(message);
			// issueId is inserted unquoted as a number with %d. Only message is escaped.
			runScript(String.format(Locale.ENGLISH,"ILP_SetIssueStatus(%d, '%s', '%s')",issueId,statusValue,message));
		}
		catch(Exception e)
		{
			logger.error(String.format(Locale.ENGLISH,"Exception in setIssueStatus for issue %d, with cssClass %s and label %s",issueId,statusValue,message),e);
		}
	}

	public void updateCourseActionButtonStates(String lblActivate,
	                                           String lblDownload,
	                                           String lblCancelDownload,
	                                           String lblAddToShelf, 
	                                           String lblRemoveFromShelf, 
	                                           String lblDelete, 
	                                           String lblPause, 
	                                           String lblResume)
	{
		try
		{
			// Each of the eight labels is escaped. Their order must match the parameter order of
			// the script function, because the arguments are purely positional.
			runScript(String.format(Locale.ENGLISH,"ILP_UpdateCourseActionButtonStates('%s','%s','%s','%s','%s','%s','%s','%s');",
			                     TextUtils.escapeSingleQuote(lblActivate),
			                     TextUtils.escapeSingleQuote(lblDownload),
			                     TextUtils.escapeSingleQuote(lblCancelDownload),
			                     TextUtils.escapeSingleQuote(lblAddToShelf), 
			                     TextUtils.escapeSingleQuote(lblRemoveFromShelf),
			                     TextUtils.escapeSingleQuote(lblDelete), 
			                     TextUtils.escapeSingleQuote(lblPause),
			                     TextUtils.escapeSingleQuote(lblResume)));
		}
		catch(Exception e)
		{
			logger.error("Exception in updateCourseActionButtonStates",e);
		}
	}

	
	
}
