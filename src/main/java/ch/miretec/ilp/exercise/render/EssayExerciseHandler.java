/*
 * Builds the HTML page for an essay exercise and stores the edited essay text. `renderExercise`
 * appends the exercise text, then adds each question's text, a toolbar and a form with an editable
 * text area. It fills that question's placeholders before moving on to the next question. The
 * finished block goes into `exerciseEssayTemplate.html` through `renderPage`. `applyAnswerText`
 * saves new text only when it differs from the stored text. It does not save text that is just the
 * unchanged template answer on a first edit.
 */
package ch.miretec.ilp.exercise.render;

import static ch.miretec.ilp.book.mo.ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE;
import static ch.miretec.ilp.book.mo.ILPAnswer.AnswerType.ANSWER_TYPE_USER;

import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPQuestion;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EssayExerciseHandler extends ExerciseRenderer
{

	private static Logger log = Logger.getLogger(EssayExerciseHandler.class);
	private final boolean autoRate = false;

	@Override
	public void renderExercise(final ILPExercise exercise, ExerciseAnswerMode answerMode) throws SchemaException
	{
		this.answerMode = answerMode;
		final BookRepository bookRepository = BookRepository.getInstance();

		// Hole evt. schon eine existierende Loesung vom Schueler
		boolean userAnswer = (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_USER);
		// In solution mode the answer paragraph gets the `Loesung` CSS class; in user mode it gets
		// no class.
		String cssExerciseAnswer = userAnswer ? "" : "Loesung";

		final StringBuffer exerciseText = new StringBuffer(400);
		final StringBuffer questions = new StringBuffer(400);

		if (exercise.getText() != null && exercise.getText().length() > 0)
		{
			exerciseText.append(String.format(Locale.ENGLISH, "<br/><div class='frage exerciseText'>%s</div>", exercise.getText()));
		}

		for (final ILPQuestion question : exercise.getQuestions())
		{
			ILPAnswer answer;

			// Benutzer will einen eigenen Text schreiben
			if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_USER)
			{
				answer = bookRepository.findFirstAnswer(ANSWER_TYPE_USER, (AbstractCoreDataModel) question);
				// An empty user answer falls back to the template answer only when it has no
				// links. An empty answer that has links is kept, so its links still appear in the
				// toolbar.
				if (answer == null || answer.getText() == null || StringUtils.isEmpty(answer.getText()))
				{
					if (answer == null || !answer.hasLinks())
					{
						answer = bookRepository.findFirstAnswer(ANSWER_TYPE_TEMPLATE, (AbstractCoreDataModel) question);
					}
				}
			}
			// Musterlosung muss auf dem Bildschirm angezeigt werden
			else
			{
				answer = getSharedOrCorrectAnswer(question);
			}

			if (question.getText() != null)
			{
				questions.append(String.format(Locale.ENGLISH, "<div class='questionText'>%s</div>", question.getText()));
			}

			// Default content, so the editable area still shows one line when there is no answer
			// text.
			String answerText = "<br/>";

			final StringBuffer toolbar = new StringBuffer(400);
			if (answer != null && StringUtils.isNotEmpty(answer.getText()))
			{
				answerText = answer.getText();
			}

			toolbar.append("<div class='toolbar noAnnotationInside'>");
			toolbar.append(String.format("<a href=\"javascript:setupEditor('${question.reference}') \"><img src='http://bundle/%s' class='icon48'/></a>", AppProperties.getInstance().getString("icons/exercises/text_editor@2x.png", "icons/exercises/text_editor@2x.png")));
			if (!session.isQuizMode())
			{
				session.appendPickPictureButton(toolbar);
				session.appendTakePictureButton(toolbar);
			}

			toolbar.append("<div class='right'>");
			appendResetQuestionLink(toolbar);
			appendCopySolutionLink(toolbar, exercise);
			toolbar.append("</div>");
			toolbar.append("</div>");
			if (answer != null && answer.hasLinks())
			{
				session.appendLinks(answer.getLinks(), toolbar);
			}

			// Editing is allowed only in user mode and only when the question's `ContentEditable`
			// property is true or not set.
			boolean editable = true & question.propertyBoolean_defaultValue("ContentEditable", true) & (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_USER);

			// The form markup still holds the `${borderStyle}`, `${question.reference}` and
			// `${answer.text}` placeholders, which are filled in just below.
			replaceAnswerBlock(questions, toolbar.append(String.format("<form id='form-${question.reference}' ${borderStyle} class='exercise noAnnotationInside' method='post' action=''  >  <div id='content-${question.reference}' contenteditable='%s' class='textEntry'><p class='%s'>${answer.text}</p></div><br/>  </form><script>CKEDITOR.disableAutoInline = true; CKEDITOR.config.language='%s';</script>", NumberParser.booleanToString(editable), cssExerciseAnswer, exercise.getIssue().getCourse().getLanguageCode())).toString());

			// Placeholders are replaced across the whole buffer. Earlier questions were already
			// filled in, so only the markup just added changes. The reference is replaced before
			// the answer text, so a literal `${question.reference}` written inside an answer stays
			// as it is.
			String renderedQuestion = questions.toString();
			renderedQuestion = renderedQuestion.replace("${borderStyle}", "");
			renderedQuestion = renderedQuestion.replace("${question.reference}", question.getReference());
			renderedQuestion = renderedQuestion.replace("${answer.text}", answerText);

			// The buffer is replaced by the filled version, so the next question appends to
			// finished HTML.
			questions.setLength(0);
			questions.append(renderedQuestion);
		}

		replaceAnswerBlock(exerciseText, questions.toString());
		renderPage(exercise, "exerciseEssayTemplate.html", exerciseText, answerMode);
	}

	@Override
	protected String findAnswerLine(String solution, String answer)
	{
		// The whole solution counts as the answer line; it is not searched for a matching line.
		return solution;
	}

	@Override
	public boolean applyAnswerText(ILPAnswer answer, String text, ILPExerciseAnswerRating rating)
	{
		// URLs are fixed before comparing, so the same content with fixed URLs does not count as a
		// change.
		text = fixProtocolRelativeUrls(text);

		boolean changed = false;
		// Empty text leaves the stored answer as it is; the answer may still be counted below.
		if (text.length() > 0)
		{
			String old = answer.getText();
			// Eine Aenderung vorgenommen
			if (!text.equals(old))
			{
				// Es gab vorher keinen User-Answer -> pruefen, ob die Musterloesung uebernommen wird
				if (StringUtils.isEmpty(old))
				{
					// On a first edit, text equal to the template answer is not saved. This early
					// return also skips `countAnswer`. If the template lookup fails, the error is
					// logged and the text is saved anyway.
					try
					{
						ILPAnswer modelAnswer = createModelAnswer(ANSWER_TYPE_TEMPLATE, answer.getQuestion().getReference(), answer.getQuestion().getExercise());

						if (modelAnswer != null && text.equals(modelAnswer.getText()))
						{
							return false;
						}

					}
					catch (SchemaException e)
					{
						log.error("Could not get templateAnswer for answer: " + answer, e);
					}
				}
				answer.setText(text);
				changed = true;
			}
		}
		if (isAutoEvaluated())
		{
			countAnswer(answer, rating);
		}
		return changed;
	}

	@Override
	public boolean isAutoEvaluated()
	{
		return autoEvaluated;
	}

	@Override
	public Boolean isAnswerCorrect(ILPAnswer answer)
	{
		// Essays have no automatic correct or incorrect result, so this returns null.
		return null;
	}

	@Override
	protected boolean isShareEnabled()
	{
		return true;
	}
}
