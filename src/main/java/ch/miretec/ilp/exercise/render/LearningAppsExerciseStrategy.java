/*
 * Opens a LearningApps exercise by loading the first question's text as a URL in the web view. On
 * first use the user must confirm, and the answer is recorded in AuthSettings so later renders
 * skip the prompt. Declining returns without loading anything. A login under a fixed session key
 * is tried, but a failure is only logged and the page still loads.
 */
package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.LoginSession;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPQuestion;

import org.apache.log4j.Logger;

public class LearningAppsExerciseStrategy extends ExerciseRenderer {

	private static Logger logger = Logger.getLogger(LearningAppsExerciseStrategy.class);

	@Override
	public void renderExercise(ILPExercise exercise, ExerciseAnswerMode answerMode) {
		this.answerMode = answerMode;
		AuthSettings settings = AuthSettings.getInstance();

		if (!settings.hasUsedLearningApps()) {
			if (AppContext.getInstance().getMenu().askQuestion("message.exerciseLearningApps.firstUsage") == false) {
				return;
			}
			settings.setUsedLearningApps(true);
		}

		ILPQuestion question = exercise.getFirstQuestion();
		if (question != null) {
			String url = question.getText();
			LoginSession session = BookSession.getInstance().getContentByKey("HttpAuthenticationFacade.Learningapps.org");
			if (session != null) {
				if (session.ensureLoggedIn() == false) {
					logger.warn("Could not login to learning apps. Continuing anyway");
				}
			}

			webView.loadUrl(url);
		} else {
			// Without a first question nothing is loaded, only this warning.
			logger.warn("Empty question for LearningAppsExerciseStrategy: " + exercise.getExerciseId());
		}

	}
}
