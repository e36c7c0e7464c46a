package ch.miretec.ilp.base.text;

/**
 * Checked exception of the report and mail senders (ReportSender): sending a report or a mail
 * failed.
 */
public class ServiceException extends Exception {

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
