package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPQuestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This renderer is used for marked exercises.
 * 
 * It provides the possibility to mark elements with colors.
 * 
 */
public class ExerciseMarkStrategy extends ExerciseRenderer {

	private static Logger logger = Logger.getLogger(ExerciseMarkStrategy.class);

	private String exerciseMarkTemplate = "exerciseMarkTemplate.html";

	@Override
	public void renderExercise(ILPExercise exercise, ExerciseAnswerMode answerMode) {

		this.answerMode = answerMode;

		BookRepository repository = BookRepository.getInstance();

		StringBuffer pageBuffer = new StringBuffer(400);
		StringBuffer answerBuffer = new StringBuffer(400);

		if (!StringUtils.isBlank(exercise.getText())) {
			pageBuffer.append(String.format(Locale.ENGLISH, "<div class='frage exerciseText'>%s</div>", exercise.getText()));
		}

		Collection<ILPQuestion> questions = exercise.getQuestions();
		for (ILPQuestion question : questions) {
			ILPAnswer answer = null;

			if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_USER) {

				// User answer
				try {
					answer = repository.findFirstAnswer(AnswerType.ANSWER_TYPE_USER, (AbstractCoreDataModel) question);
				} catch (SchemaException e) {
					logger.error("Could not fetch answer from question: " + question);
				}

				// Falls back to the template answer when there is no user answer, or when it has
				// blank text and no links.
				if (answer == null || (StringUtils.isBlank(answer.getText()) && answer.getLinks().isEmpty() == true)) {
					// Template answer
					try {
						answer = repository.findFirstAnswer(AnswerType.ANSWER_TYPE_TEMPLATE, (AbstractCoreDataModel) question);
					} catch (SchemaException e) {
						logger.error("Could not fetch answer from question: " + question);
					}
				}

			} else {

				// Model answer
				try {
					answer = repository.findFirstAnswer(AnswerType.ANSWER_TYPE_CORRECT, (AbstractCoreDataModel) question);
				} catch (SchemaException e) {
					logger.error("Could not fetch answer from question: " + question);
				}

			}

			if (question.getText() != null) {
				answerBuffer.append(String.format(Locale.ENGLISH, "<p class='questionText'>%s</p>", question.getText()));
			}

			StringBuffer toolbarBuffer = new StringBuffer();

			// Without answer text, the content div still gets a line break.
			String answerText = "<br/>";
			if (answer != null && StringUtils.isNotEmpty(answer.getText())) {
				answerText = answer.getText();
			}

			toolbarBuffer.append("<div class='toolbar noAnnotationInside'>");

			// Print view drops the edit and save tools, but the reset link is always added.
			if (!session.isQuizMode()) {
				// Edit Tools
				session.appendPickPictureButton(toolbarBuffer);

				// Save Tools
				session.appendTakePictureButton(toolbarBuffer);
			}

			// Extra Tools
			toolbarBuffer.append("<div class='right'>");
			appendResetQuestionLink(toolbarBuffer);
			toolbarBuffer.append("</div>");

			// Close Div
			toolbarBuffer.append("</div>");

			if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_USER) {
				appendMarkToolbar(question, toolbarBuffer);
			} else {
				toolbarBuffer.append("<div style='height: 30px;'></div>"); // takes the place of the mark toolbar, which is not shown in this mode
			}

			if (answer != null && answer.getLinks().size() > 0) {
				session.appendLinks(answer.getLinks(), toolbarBuffer);
			}

			String answerStyle = answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_USER ? "grammatic-zone ihave" : "";
			// Editing is off unless the question's "ContentEditable" property is true.
			boolean contentEditable = question.propertyBoolean_defaultValue("ContentEditable", false);

			// ${question.reference} and ${answer.text} stay literal here and are filled in after
			// the markup is merged into answerBuffer.
			toolbarBuffer.append(String.format(
					Locale.ENGLISH,
					"<form id='form-${question.reference}' class='exercise noAnnotationInside' method='post' action=''> <div id='content-${question.reference}' contenteditable='%s'  class='%s textEntry' >${answer.text}</div><br/></form> ",
					NumberParser.formatBoolean(contentEditable), answerStyle));

			replaceAnswerBlock(answerBuffer, toolbarBuffer.toString());

			// Every question uses the same placeholder names, so they must be replaced on each
			// pass before the next question's markup is appended.
			String s = answerBuffer.toString().replace("${question.reference}", question.getReference()).replace("${answer.text}", answerText);
			answerBuffer.setLength(0);
			answerBuffer.append(s);
		}

		// After the loop, the collected markup for all questions is merged into the page at once.
		replaceAnswerBlock(pageBuffer, answerBuffer.toString()); // our page now contains all question/answer fields

		renderPage(exercise, exerciseMarkTemplate, pageBuffer, answerMode);

	}

	/**
	 * Append our mark toolbar to the buffer
	 * 
	 * @param question
	 * @param buffer
	 */
	private void appendMarkToolbar(ILPQuestion question, StringBuffer buffer) {

		BookRepository repository = BookRepository.getInstance();
		ILPAnswer markAnswer = null;
		try {
			markAnswer = repository.findFirstAnswer(AnswerType.ANSWER_TYPE_CORRECT, (AbstractCoreDataModel) question);
		} catch (SchemaException e) {
			logger.error("Could not fetch answer from question: " + question);
		}

		List<String> colors = getColors(question);
		// When the "Colors" property gives no colors, the background colors used in the correct
		// answer's text become the palette.
		if ((colors == null || colors.size() == 0) && markAnswer != null) {
			colors = findBackgroundColors(markAnswer.getText());
		}

		buffer.append(String.format(Locale.ENGLISH, "<div class='toolbar selectUiToolbar' id='toolbar-%d' class='ui-widget-header ui-corner-all noAnnotationInside'>", question.getNumber()));

		buffer.append(String.format(Locale.ENGLISH, "<span id='mark-%s'>", question.getReference()));

		// Each radio id is mark-<question number>-<index>. For example, question 3's second color
		// is mark-3-1.
		for (int i = 0; i < colors.size(); i++) {
			String color = colors.get(i);
			buffer.append(String
					.format(Locale.ENGLISH,
							"<input type='radio' class='markSelection' id='mark-%d-%d' name='mark' %s onclick=\"javascript:ILP_SetPaintElementColor('%s')\"><label for='mark-%d-%d'><span style='background-color: %s;'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</span></label>",
							question.getNumber(), i, "", color, question.getNumber(), i, color));
		}

		// The erase button is in the same 'mark' radio group, so choosing it deselects any color.
		buffer.append(String
				.format(Locale.ENGLISH,
						"<input type='radio' class='markSelection' id='erase-%d' name='mark' onclick=\"javascript:ILP_SetPaintDelete()\"><label for='erase-%d' class='button-icon'><img src='http://bundle/exercises/images/erase@2x.png'/></label>",
						question.getNumber(), question.getNumber()));

		buffer.append("</span>");
		buffer.append("</div>");

	}

	/**
	 * Get a list of the background colors used in the given text
	 * 
	 * @param text
	 * @return the distinct colors found
	 */
	private List<String> findBackgroundColors(String text) {
		Set<String> colors = new HashSet<String>();
		// Captures the value after "background-color:" up to the first ';', space or quote. For
		// example, style="background-color: #ff0; color:red" gives "#ff0". A value with none of
		// these after it is not matched.
		String patternString = String.format("background-color:\\s*([^\"';]+?)[; \"']");
		Pattern pattern = Pattern.compile(patternString);
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			final String color = text.substring(matcher.start(1), matcher.end(1));
			colors.add(color);
		}
		// The set removes duplicate colors, but its order is unspecified, so the button order may
		// vary between renders.
		List<String> list = new ArrayList<String>(colors);
		return list;
	}

	/**
	 * Get a list of colors used for this exercise
	 * 
	 * @param question
	 * @return the colors configured in the question's "Colors" property
	 */
	private List<String> getColors(ILPQuestion question) {
		ArrayList<String> colors = new ArrayList<String>();
		String colorText = question.propertyString_defaultValue("Colors", "");
		colorText = TextUtils.stripBrackets(colorText);
		if (StringUtils.isNotBlank(colorText)) {
			// Entries are not trimmed, so "red, blue" yields "red" and " blue".
			String[] split = colorText.split(",");
			Collections.addAll(colors, split);
		}
		return colors;
	}

	@Override
	public void onExerciseChanged(ILPExercise exercise) {

		Collection<ILPQuestion> questions = exercise.getQuestions();
		for (ILPQuestion question : questions) {
			String elementReference = question.getReference();
			String script = String.format("setupEditor ('%s') ;", elementReference);
			webView.runScript(script);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.miretec.ilp.exercise.render.ExerciseRenderer#applyAnswerText(ch.miretec.ilp.book.mo.ILPAnswer, java.lang.String,
	 * ch.miretec.ilp.book.mo.ILPExerciseAnswerRating)
	 */
	@Override
	public boolean applyAnswerText(ILPAnswer answer, String text, ILPExerciseAnswerRating rating) {

		/*
		 * note: Links of the answer are not handled here.
		 * 
		 * Also note: If text does not differ from text in answer, we don't want to persist (update) the answer. However, we still have to count the answer (we do that at the end of
		 * this method). If a not yet answered question gets its template text, nothing is done at all.
		 */

		boolean persist = true;

		// text must not be null. Empty text is counted but never stored.
		int length = text.length();
		if (length > 0) {

			// Different than currently stored value? If yes, save changes
			String currentText = answer.getText();
			if (text.equals(currentText) == false) {

				// Not answered yet and still the template value? Then nothing is stored.
				if (currentText == null) {

					try {
						ILPAnswer templateAnswer = createModelAnswer(AnswerType.ANSWER_TYPE_TEMPLATE, answer.getQuestion().getReference(), answer.getQuestion().getExercise());
						if (templateAnswer != null) {
							if (text.equals(templateAnswer.getText())) {
								// Returning here skips the correctness update and the counting
								// below.
								return false;
							}
						}
					} catch (Exception e) {
						// If the template lookup fails, the text is stored anyway.
						logger.error(String.format(Locale.ENGLISH, "Could not get templateAnswer for answer: %s", e));
					}
				}

				answer.setText(text);

			} else {
				// Unchanged text, nothing to persist
				persist = false;
			}
		} else {
			// Empty text is not persisted
			persist = false;
		}

		// Update Correction & Rating Values
		Boolean isCorrect = isAnswerCorrect(answer);
		// Correctness is recomputed even when nothing is persisted. It is null when no correct
		// answer exists.
		answer.setCorrect(isCorrect);

		// Count the answer in the rating
		countAnswer(answer, rating);

		// True only when non-empty text differs from the stored text.
		return persist;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.miretec.ilp.exercise.render.ExerciseRenderer#isAnswerCorrect(ch.miretec.ilp.book.mo.ILPAnswer)
	 */
	@Override
	public Boolean isAnswerCorrect(ILPAnswer answer) {

		BookRepository repository = BookRepository.getInstance();

		ILPQuestion question = answer.getQuestion();

		ILPAnswer correctAnswer = null;
		try {
			// The correct answer is looked up by the same answer number as the user's answer.
			correctAnswer = repository.findAnswer(AnswerType.ANSWER_TYPE_CORRECT, answer.getNumber(), (AbstractCoreDataModel) question);
		} catch (SchemaException e) {
			logger.error("Could not fetch answer from question: " + question);
		}

		if (correctAnswer != null) {

			// Evaluation
			String evaluateText = TextUtils.trimNull(answer.getText());
			String solutionText = TextUtils.trimNull(correctAnswer.getText());

			// Both sides are trimmed and compared as plain text, not as HTML.
			String evaluateString = HtmlText.toPlainText(evaluateText);
			String solutionString = HtmlText.toPlainText(solutionText);

			return evaluateString.equals(solutionString);

		} else {

			// Missing solution? we cannot carry out the evaluation
			return null;
		}
	}

}
