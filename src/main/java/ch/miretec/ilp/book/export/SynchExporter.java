/*
 * Wraps export payloads in the envelope shared by every synchronization file and writes them to
 * disk. exportIssue nests a payload under course and issue identifiers and delegates to
 * writeExportFile. writeExportFile adds a content root with timestamp, export type, format
 * version, device and application details, then saves it, encrypting and compressing when a cloud
 * encrypter is available. markIssueSynced then stores the sync time on the issue;
 * AnswerSynchExporter calls it only after a successful write.
 */
package ch.miretec.ilp.book.export;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.xml.XmlDocument;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.base.xml.XmlNavigator;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class SynchExporter {

	private static Logger logger = Logger.getLogger(SynchExporter.class);

	/**
	 * Format version written into every file's content element; as a public static, changing it
	 * affects all exports.
	 */
	public static String version = "1.1";

	/**
	 * Nests the payload as course > issue > content. The issue must have a course.
	 * Returns false when the export file could not be written.
	 */
	public boolean exportIssue(ILPIssueDef issue, XmlElement content, String exportType, String filename) {
		// Resulting layout: course (courseId, reference, issue (issueId, reference, payload)).
		XmlElement issueElement = XmlNavigator.createElement("issue");
		issueElement.addChild(XmlNavigator.createElement("issueId", issue.getIssueId()));
		issueElement.addChild(XmlNavigator.createElement("reference", issue.getReference()));
		issueElement.addChild(content);

		XmlElement courseElement = XmlNavigator.createElement("course");
		courseElement.addChild(XmlNavigator.createElement("courseId", issue.getCourse().getCourseId()));
		courseElement.addChild(XmlNavigator.createElement("reference", issue.getCourse().getReference()));
		courseElement.addChild(issueElement);
		return writeExportFile(courseElement, exportType, filename);
	}

	public boolean writeExportFile(XmlElement content, String exportType, String filename) {
		// Built fresh on every write, so each file carries the device and application details read
		// at save time.
		final XmlElement deviceElement = XmlNavigator.createElement("device");
		deviceElement.addChild(XmlNavigator.createElement("systemName", SystemInfo.getInstance().getOsName()));
		deviceElement.addChild(XmlNavigator.createElement("systemVersion", SystemInfo.getInstance().getOsVersion()));
		deviceElement.addChild(XmlNavigator.createElement("guid", AuthSettings.getInstance().getUniqueDeviceId()));
		deviceElement.addChild(XmlNavigator.createElement("platform", SystemInfo.getInstance().getOsArch()));
		deviceElement.addChild(XmlNavigator.createElement("model", SystemInfo.getInstance().getCoreDescription()));
		deviceElement.addChild(XmlNavigator.createElement("name", SystemInfo.getInstance().getUserName()));
		final XmlElement appElement = XmlNavigator.createElement("application");
		appElement.addChild(XmlNavigator.createElement("name", ProgramInfo.getApplicationName()));
		appElement.addChild(XmlNavigator.createElement("version", ProgramInfo.getProgramVersion()));
		appElement.addChild(XmlNavigator.createElement("installationDate", NumberParser.formatTimestamp(ProgramInfo.getLastInstallationDate())));
		// Formatted with Locale.ENGLISH so the digits of the start count do not depend on the
		// user's locale.
		appElement.addChild(XmlNavigator.createElement("starts", String.format(Locale.ENGLISH,"%d",ProgramInfo.getStartCount())));

		// Child order in the root: timestamp, type, version, device, application, then the
		// payload.
		final XmlElement contentElement = XmlNavigator.createElement("content");
		contentElement.addChild(XmlNavigator.createElement("timestamp", NumberParser.formatTimestamp(new Date())));
		contentElement.addChild(XmlNavigator.createElement("type", exportType));
		contentElement.addChild(XmlNavigator.createElement("version", version));
		contentElement.addChild(deviceElement);
		contentElement.addChild(appElement);
		contentElement.addChild(content);

		XmlDocument document = XmlDocument.fromRoot(contentElement);
		// When createCloudEncrypter returns null, neither a stream filter nor compression is set
		// on the document; otherwise the encrypter becomes the stream filter and compression is
		// switched on.
		DesEncrypter deEnc = AuthSettings.getInstance().createCloudEncrypter();
		if(deEnc != null) {
			document.setStreamFilter(deEnc);
			document.setCompressed(true);
		}
		// The debug line is only written in full-screen mode.
		if (AppContext.getInstance().isFullScreen()) {
			logger.debug(String.format(Locale.ENGLISH, "Saving %s to %s...", exportType, filename));
		}
		
		// A failed save is logged and returned as false.
		if(!document.save(new File(filename), true)) {
			logger.error(String.format(Locale.ENGLISH, "Could not write %s", exportType));
			return false;
		}
		return true;
	}

	/**
	 * The timestamp is set on the issue before the update, so if persisting fails the in-memory
	 * issue still carries it; the error is logged and shown as a message, not rethrown.
	 */
	public void markIssueSynced(ILPIssueDef issue, DateTime timestamp) {
		issue.setLastSync(timestamp);
		try {
			PersistenceManager.getInstance().getIssueDefDao().update(issue);
		} catch (Exception e) {
			ErrorLog.logException("Error saving issue for synched data", e);
			AppContext.getInstance().getMenu().showMessage("message.synchronize.error");
		}
	}
}
