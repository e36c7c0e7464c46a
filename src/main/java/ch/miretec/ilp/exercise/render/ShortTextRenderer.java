/*
 * Renders short free-text exercises as HTML and judges user answers by comparing normalized text.
 * Fields are rich contenteditable divs, or textareas holding plain text when plainText is set.
 * renderExercise picks one answer per question according to the answer mode. It wraps that answer
 * in an entry field with reset and copy-solution links and collects the question blocks in qbuf,
 * then hands everything to renderPage with the template matching plainText. isAnswerCorrect
 * compares a user answer with the question's first correct answer after stripping markup and
 * spaces. setPlainText must be called before renderExercise for the choice to take effect.
 */
package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPQuestion;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ShortTextRenderer extends ExerciseRenderer {
    /**
     * Created once in the static block below and used only to report failed lookups in
     * isAnswerCorrect.
     */
    private static Logger log;
    /**
     * Switches the field type, the page template and the form of the answer text; it stays false
     * unless setPlainText is called.
     */
    private boolean plainText;

    static {
        ShortTextRenderer.log = Logger.getLogger(ShortTextRenderer.class);
    }

    public ShortTextRenderer() {
        // Sets the inherited autoEvaluated flag; isAnswerCorrect below supplies the actual check.
        this.autoEvaluated = true;
    }

    @Override
    public void renderExercise(final ILPExercise exercise, final ExerciseAnswerMode answerMode) throws SchemaException {
        String label;
        this.answerMode = answerMode;
        final BookRepository repo = BookRepository.getInstance();
        String template = this.plainText ? "exercisePlainAnswerTemplate.html" : "exerciseShortAnswerTemplate.html";
        // CSS class for the solution paragraph, which is only used when solution mode wraps the
        // answer text in a p element.
        String solutionClass = (this.answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_USER) ? "" : ("Loesung");
        final StringBuffer buf = new StringBuffer(400);
        final StringBuffer qbuf = new StringBuffer(400);
        // Exercise text is skipped when it is null or empty, so no empty div is emitted.
        if (exercise.getText() != null && exercise.getText().length() > 0) {
            label = String.format(Locale.ENGLISH, "<div class='frage exerciseText'>%s</div>", exercise.getText());
            buf.append(label);
        }
        for (final ILPQuestion question : exercise.getQuestions()) {
            ILPAnswer answer = null;
            // User mode shows the user's own answer and falls back to the template answer, so a
            // fresh question starts from the provided text. Corrected mode shows only the user
            // answer and leaves answer null when there is none.
            if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_USER) {
                answer = repo.findFirstAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_USER, (AbstractCoreDataModel) question);
                if (answer == null) {
                    answer = repo.findFirstAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE, (AbstractCoreDataModel) question);
                }
            } else if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION) {
                answer = this.getSharedOrCorrectAnswer(question);
            } else if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_CORRECTED) {
                final ILPAnswer solution = repo.findFirstAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_USER, (AbstractCoreDataModel) question);
                if (solution != null) {
                    answer = solution;
                }
            }
            if (question.getText() != null) {
                label = String.format(Locale.ENGLISH, "<div class='questionText'>%s</div>", question.getText());
                qbuf.append(label);
            }
            final StringBuffer abuf = new StringBuffer(400);
            String answerText = "";
            // A missing answer or empty text leaves answerText empty. Plain mode strips markup
            // because a textarea would show it literally.
            if (answer != null && StringUtils.isNotEmpty(answer.getText())) {
                if (this.plainText) {
                    answerText = HtmlText.toPlainText(answer.getText());
                } else {
                    answerText = answer.getText();
                }
            }
            // The rating follows the field: a textarea shows markup as text.
            String rating = "";
            if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_CORRECTED) {
                rating = this.renderRating(answer);
            } else if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION && !this.plainText) {
                answerText = String.format("<p class='%s'>%s</p>", solutionClass, answerText);
            }
            if (answer != null && answer.hasLinks()) {
                session.appendLinks(answer.getLinks(), abuf);
            }
            abuf.append("<div>");
            // A field is editable only when the question's ContentEditable property (default true)
            // allows it and the mode is user mode, so solution and corrected views are read-only.
            boolean canEdit = question.propertyBoolean_defaultValue("ContentEditable", true);
            canEdit &= (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_USER);
            String editable = "";
            if (canEdit) {
                editable = "editableField";
            }
            // Both variants carry the ${question.reference} placeholder in their id, which is
            // resolved at the end of this iteration.
            if (this.plainText) {
                final String text = String.format("<textarea id='content-${question.reference}' contenteditable='%s'%s autocomplete='off' autocorrect='off' autocapitalize='off' spellcheck='false' class='shortTextEntry noAnnotationInside %s'>%s</textarea>%s", NumberParser.toText(canEdit), canEdit ? "" : " readonly='readonly'", editable, answerText, rating);
                abuf.append(text);
            } else {
                final String text = String.format("<div id='content-${question.reference}' contenteditable='%s' class='shortTextEntry noAnnotationInside %s'>%s</div>%s", NumberParser.toText(canEdit), editable, answerText, rating);
                abuf.append(text);
            }
            abuf.append("<div class='right'>");
            this.appendResetQuestionLink(abuf);
            this.appendCopySolutionLink(abuf, exercise);
            // The replacement runs over the whole qbuf, but earlier questions' placeholders are
            // already resolved, so only this question's field receives its reference. Moving it
            // after the loop would give every field the last reference.
            this.replaceAnswerBlock(qbuf, abuf.append("</div>").append("<div>").toString());
            final String mobileHtml = qbuf.toString().replace("${question.reference}", question.getReference());
            qbuf.setLength(0);
            qbuf.append(mobileHtml);
        }
        // The collected question blocks are merged into buf, which may already hold the exercise
        // text, before the page is rendered.
        this.replaceAnswerBlock(buf, qbuf.toString());
        this.renderPage(exercise, template, buf, answerMode);
    }

    @Override
    public Boolean isAnswerCorrect(final ILPAnswer userAnswer) {
        final BookRepository repo = BookRepository.getInstance();
        final ILPQuestion question = userAnswer.getQuestion();
        ILPAnswer correctAnswer = null;
        try {
            correctAnswer = repo.findFirstAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, (AbstractCoreDataModel) question);
        } catch (SchemaException ex) {
            ShortTextRenderer.log.error("Could not fetch solution answer from question: " + question, ex);
        }
        // null rather than false means no correct answer exists or it could not be loaded, so the
        // answer cannot be judged.
        if (correctAnswer == null) {
            return null;
        }
        // Both texts go through the same steps (trimming, markup removal, space removal) and then
        // an exact, case-sensitive equals, so only differences those steps remove are tolerated.
        String userText = TextUtils.trimNull(userAnswer.getText());
        String solutionText = TextUtils.trimNull(correctAnswer.getText());
        userText = HtmlText.toPlainText(userText);
        solutionText = HtmlText.toPlainText(solutionText);
        userText = TextUtils.removeSpaces(userText);
        solutionText = TextUtils.removeSpaces(solutionText);
        boolean same = userText.equals(solutionText);
        return same;
    }

    public void setPlainText(final boolean plainText) {
        this.plainText = plainText;
    }

    /**
     * Returns the whole text whatever the prefix, treating the entire answer as its line.
     */
    @Override
    protected String findAnswerLine(final String text, final String prefix) {
        return text;
    }

    /**
     * Sharing is enabled for every short-text exercise.
     */
    @Override
    protected boolean isShareEnabled() {
        return true;
    }
}
