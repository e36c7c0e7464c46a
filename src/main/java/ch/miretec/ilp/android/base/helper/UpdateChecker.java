/*
 * One shared instance asks the course initializer for update HTML. When that text is not blank, it
 * shows the updates-available message through the app menu.
 */
package ch.miretec.ilp.android.base.helper;

import android.app.Activity;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.book.course.ILPInitializer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class UpdateChecker {

	private static Logger logger = Logger.getLogger(UpdateChecker.class);
	
	private static UpdateChecker instance = new UpdateChecker();

	public static float SCALE_FACTOR = 0.35f;

	public static UpdateChecker getInstance() {
		return instance;
	}

	public void checkForUpdates(Activity activity, boolean auto) {
		String page = ILPInitializer.getInstance().buildCourseUpdateHtml(auto);
		// Only the presence of text matters. A null or blank page shows nothing, and the page
		// content itself is never displayed.
		if (page == null) {
			return;
		}
		if (StringUtils.isNotBlank(page)) {
			AppContext.getInstance().getMenu().showMessage("message.updates.available", new Object[0]);
		}
	}

}
