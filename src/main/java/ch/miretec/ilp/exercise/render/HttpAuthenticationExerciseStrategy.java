/*
 * Renders an exercise by reading the first question's text as a URL and opening it in the web view
 * through the login session stored under the "HttpAuthenticationFacade.Lms" key. Text that is not
 * a valid URL is logged and nothing is shown. If login fails, the setup page appears when the
 * username or password is empty, otherwise an invalid-user message. With no stored session nothing
 * is opened.
 */
package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.browser.LoginSession;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPQuestion;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public class HttpAuthenticationExerciseStrategy extends ExerciseRenderer {

	private static Logger logger = Logger.getLogger(HttpAuthenticationExerciseStrategy.class);

	@Override
	public void renderExercise(ILPExercise exercise, ExerciseAnswerMode answerMode) {
		this.answerMode = answerMode;

		ILPQuestion firstQuestion = exercise.getFirstQuestion();
		String text = firstQuestion.getText();

		URL url;
		try {
			url = new URL(text);
		} catch (MalformedURLException e) {
			logger.error("Could not convert question: " + firstQuestion.getReference() + " text: " + text + " to url, returning: " + e.getLocalizedMessage());
			// A malformed URL ends rendering here, before any session lookup, so the web view is
			// left unchanged.
			return;
		}

		LoginSession session = BookSession.getInstance().getContentByKey("HttpAuthenticationFacade.Lms");
		if (session != null) {
			session.setListener(webView);
			if (session.ensureLoggedIn() == false) {
				// Empty credentials mean login was never configured, so setup is offered instead
				// of an error.
				if (session.getUsername().length() == 0 || session.getPassword().length() == 0) {
					showSetupPage();
				} else {
					AppContext.getInstance().getMenu().showMessage("message.login.lms.invalidUser");
				}
				return;
			}
			session.openAuthenticatedUrl(url, webView, true);
		}
	}

	/**
	 * Reads the bundled page and passes it through AppUtils.resolveUrl before loading; an
	 * IOException is only logged.
	 */
	private void showSetupPage() {
		try {
			String url = AppUtils.resolveUrl(FileHelper.readBundleResource("setupOnlineTool.html"));
			webView.loadHtmlWithAssetBaseUrl(url, true);
		} catch (IOException e) {
			logger.error("Could not load url: " + "setupOnlineTool.html", e);
		}
	}

}
