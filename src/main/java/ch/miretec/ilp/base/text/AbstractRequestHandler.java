package ch.miretec.ilp.base.text;

/**
 * Base of the platform report senders (the Android one is EmailSender). Sending with files but
 * without a target goes to the sender's default target.
 */
public abstract class AbstractRequestHandler implements ReportSender {

	@Override
	public void sendReportWithFiles(String mandant, String report, String[] names, String[] files) throws ServiceException {
		sendReportWithFilesTo(mandant, report, names, files, null);
	}
}
