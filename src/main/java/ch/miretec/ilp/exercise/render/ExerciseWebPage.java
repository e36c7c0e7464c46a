/*
 * Shows an exercise whose first question's text is a web address. On first use the user must
 * confirm through a menu prompt, and the answer is remembered in AuthSettings. The address is then
 * filled in with the host URL and the course and issue identifiers. It is either opened outside
 * the app after a second confirmation or loaded into the inherited webView, depending on the flag
 * chosen at construction. No answer is ever collected.
 */
package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.BookConstants;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPQuestion;

import org.apache.log4j.Logger;

public class ExerciseWebPage extends ExerciseRenderer {
    private static Logger logger = Logger.getLogger(ExerciseWebPage.class);

    /**
     * When true, the finished link is handed to openUri instead of the embedded web view; the
     * public constructor always passes false.
     */
    private boolean callExternal;

    public ExerciseWebPage() {
        this(false);
    }
    ExerciseWebPage(boolean callExternal) {
        this.callExternal = callExternal;
    }

    @Override
    public void renderExercise(ILPExercise exercise, ExerciseAnswerMode answerMode) {
        this.answerMode = answerMode;

        // Declining returns without setting the flag, so the same prompt appears again on the next
        // render.
        if (!AuthSettings.getInstance().hasUsedWebPage()) {
            if (!AppContext.getInstance().getMenu().askQuestion("message.exerciseWebPage.firstUsage")) {
                return;
            } else {
                AuthSettings.getInstance().setUsedWebPage(true);
            }
        }

        ILPQuestion question = exercise.getFirstQuestion();
        if (question != null) {
            String text = question.getText();
            // Each replace changes every occurrence in the question text; a question without a
            // first question object renders nothing at all.
            String link = text.replace("http://localhost/", AppUtils.getHostUrl());
            link = link.replace(BookConstants.COURSE_ID_PLACEHOLDER, exercise.getIssue().getCourse().getCourseId());
            link = link.replace(BookConstants.COURSE_REFERENCE_PLACEHOLDER, exercise.getIssue().getCourse().getReference());
            link = link.replace(BookConstants.ISSUE_ID_PLACEHOLDER, exercise.getIssue().getIssueId());
            link = link.replace(BookConstants.ISSUE_REFERENCE_PLACEHOLDER, exercise.getIssue().getReference());

            if (callExternal) {
                if (AppContext.getInstance().getMenu().askQuestion("message.callExternal")) {
                    AppContext.getInstance().getResourceHelper().openUri(TextUtils.toUri(link));
                }
            } else {
                webView.loadUrl(link);
            }
        }
    }

    /**
     * Does not fetch an answer.
     *
     * @param applicationBundle ignored
     * @return empty string
     */
    @Override
    public String fetchAnswerText(String applicationBundle) {
        return "";
    }
}
