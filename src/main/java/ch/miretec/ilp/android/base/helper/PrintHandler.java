/*
 * Opens a printable item through ImageSaver rather than sending it anywhere. An ImageResource or
 * FileContent is passed either as raw bytes or as a URL, with the MIME type looked up from the
 * file name's extension. Other item types are only logged. Any failure is logged and rethrown as
 * ILPException naming the job type.
 */
package ch.miretec.ilp.android.base.helper;

import android.app.Activity;

import ch.miretec.ilp.base.browser.FileContent;
import ch.miretec.ilp.base.browser.FileUrls;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.RequestHandler;
import ch.miretec.ilp.base.text.TextUtils;

import java.io.File;

import org.apache.log4j.Logger;

public class PrintHandler extends RequestHandler {

	private static Logger logger = Logger.getLogger(PrintHandler.class);

	private Activity activity;

	public PrintHandler(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void process(Object item, String jobType, int numberOfCopies, int receiptContentId) throws ILPException {
		try {
			if (item instanceof ImageResource) {
				ImageResource imageResource = (ImageResource) item;
				String name = imageResource.getName();
				byte[] bytes = imageResource.getBytes();
				ImageSaver imageSaver = new ImageSaver(activity);
				// Bytes take precedence. Without them, the name goes through FileUrls.toFileUrl
				// and the content is opened from that URL.
				if (bytes != null) {
					imageSaver.openBytes(bytes, name, NumberParser.getMimeType(TextUtils.getExtension(name)));
				} else {
					imageSaver.openUrl(FileUrls.toFileUrl(name), NumberParser.getMimeType(TextUtils.getExtension(name)));
				}
			} else if (item instanceof FileContent) {
				FileContent fileContent = (FileContent) item;
				ImageSaver imageSaver = new ImageSaver(activity);
				byte[] bytes = fileContent.getData();
				File file = fileContent.getFile();
				if (bytes != null) {
					// The absolute path serves as the name for the bytes and as the source of the
					// extension, so getFile must return a file in both branches.
					String name = file.getAbsolutePath();
					imageSaver.openBytes(bytes, name, NumberParser.getMimeType(TextUtils.getExtension(name)));
				} else {
					imageSaver.openUrl(fileContent.getFile().toURL(), NumberParser.getMimeType(TextUtils.getExtension(file.getAbsolutePath())));
				}
			} else {
				logger.error("Unrecognized item to print: " + item + " for job: " + jobType);
			}
		
		} catch (Exception e) {
			logger.error("Could not print job: " + jobType, e);
			throw new ILPException("Unable to print job: " + jobType, e);
		}
	}
}
