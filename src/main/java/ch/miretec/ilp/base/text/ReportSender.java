/*
 * Declares four ways to send a text report for a mandant, with or without named files and with or
 * without an explicit service URL; failures raise ServiceException.
 */
package ch.miretec.ilp.base.text;

public interface ReportSender {
	
	public void sendReport(String mandant, String report) throws ServiceException ;
	
	public void sendReportWithFiles(String mandant, String report, String[] names, String[] files) throws ServiceException ;
	
	public void sendReportTo(String serviceUrl, String mandant, String report) throws ServiceException;
	
	public void sendReportWithFilesTo(String mandant, String report, String[] names, String[] files, String serviceUrl) throws ServiceException ;
	
}
