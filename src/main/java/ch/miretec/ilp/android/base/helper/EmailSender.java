/*
 * Hands an HTML report to a mail app that the user picks from a chooser, using an Android send
 * intent. The two shorter send methods build default recipient arrays and call the full method.
 */
package ch.miretec.ilp.android.base.helper;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;

import ch.miretec.ilp.base.text.AbstractRequestHandler;
import ch.miretec.ilp.base.text.ServiceException;

import org.apache.log4j.Logger;

public class EmailSender extends AbstractRequestHandler {

	private static Logger logger = Logger.getLogger(EmailSender.class);

	private Activity activity;

	public EmailSender(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void sendReportWithFilesTo(String report, String subject, String[] recipients, String[] ccs, String receiptContentId) throws ServiceException {
		Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);

	    // The text/html type decides which apps the chooser offers. The body is passed through
	    // Html.fromHtml, so it arrives as styled text rather than raw markup.
	    mailIntent.setType("text/html");

	    // fill fields
	    mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
	    mailIntent.putExtra(android.content.Intent.EXTRA_CC, ccs);
		mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(report.toString()));

	    // The chooser titled "E-Mail" is shown on every send, so no default app is used. The
	    // activity from the constructor must not be null.
	    activity.startActivity(Intent.createChooser(mailIntent, "E-Mail"));
	}

	@Override
	public void sendReportTo(String report, String subject, String recipient) throws ServiceException {
		// The single recipient becomes a one-element array, the CC list is empty and the receipt
		// id is null.
		sendReportWithFilesTo(report, subject, new String[] {recipient}, new String[0], null);
	}

	@Override
	public void sendReport(String report, String subject) throws ServiceException {
		// An empty string is passed as the only recipient entry.
		sendReportTo(report, subject, "");
	}

}
