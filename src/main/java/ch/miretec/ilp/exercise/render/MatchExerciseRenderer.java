/*
 * Base class for match-style exercises, which run in three modes set by subclass flags: typed gap
 * text, position ordering, or drag matching when neither flag is set. renderExercise derives the
 * CSS classes from the mode and the answer mode. For each question it then calls the subclass's
 * renderQuestion (user or corrected view) or appendSolutionText, wraps the result in a div and
 * hands any answer pool to replaceAnswerBlock. createAnswers parses the client's answer string,
 * replaces the stored user answers for the question, rates each entry against the correct answers,
 * and marks the question and the exercise as processed. Answer texts throughout have the form
 * "index=value".
 */
package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPQuestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class MatchExerciseRenderer extends ExerciseRenderer {

	private static Logger logger = Logger.getLogger(MatchExerciseRenderer.class);

	private static String templateName = "exerciseMatchTemplate.html";

	/**
	 * These flags are set by subclasses, and both rendering and createAnswers branch on them. In
	 * class selection keyboardMode takes precedence over positionMode.
	 */
	protected boolean keyboardMode;
	protected boolean reusable;
	protected boolean positionMode;

	static private String disabledAttribute = "disabled='disabled'";

	public MatchExerciseRenderer(boolean reusable) {
		this.reusable = reusable;
		this.autoEvaluated = true;
	}

	@Override
	public void renderExercise(ILPExercise exercise, ExerciseAnswerMode answerMode) throws SchemaException {
		this.answerMode = answerMode;
		// In keyboard mode this gives "uebung lueckentext", placeholder class "answer-keyboard"
		// and editable "true". The solution and corrected modes below append a suffix to the
		// classes and force editable to "false"; in keyboard mode ansCls is empty, so it becomes
		// just "-solution" or "-correction".
		String uebungCls = keyboardMode ? "uebung lueckentext" : positionMode ? "uebung" : "uebung zuordnen";
		String phCls = keyboardMode ? "answer-keyboard" : "placeholder";
		String ansCls = keyboardMode ? "" : reusable ? "answer-reusable" : "answer-singleuse";
		String answerpoolCls = keyboardMode ? "" : "answerpool";
		String editable = keyboardMode ? "true" : "false";
		String position = positionMode ? "position" : "";

		if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION) {
			ansCls += "-solution";
			position += "-solution";
			editable = "false";
		} else if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_CORRECTED) {
			ansCls += "-correction";
			position += "-correction";
			editable = "false";
		}

		// A null randomized flag counts as false.
		boolean randomAnswers = exercise.isRandomized() != null ? exercise.isRandomized().booleanValue() : false;

		StringBuffer overallHtml = new StringBuffer(400);
		StringBuffer questionsHtml = new StringBuffer(400);

		overallHtml.append("<div class='right'>");

		appendResetAllLink(overallHtml);

		overallHtml.append("</div>");

		if ((exercise.getText() != null) && (exercise.getText().length() > 0))
			overallHtml.append(String.format(Locale.ENGLISH, "<div class='frage exerciseText'>%s</div>",
					exercise.getText()));

		List<ILPAnswer> correctAnswers;

		for (ILPQuestion question : exercise.getQuestions()) {
			// Position exercises use the correct answers in their stored order, while the other
			// types may receive them shuffled.
			if (exercise.getExerciseType().equals(ILPExercise.ExerciseType.EXERCISE_TYPE_MATCH_POSITION))
				correctAnswers = question.getCorrectAnswers();
			else
				correctAnswers = question.getCorrectAnswersPossiblyRandomized();

			boolean hasDuplicateAnswers = hasDuplicateAnswers(correctAnswers);

			// Outside keyboard mode the placeholder class is recomputed for each question and
			// becomes "placeholder-multi" when two correct answers share a gap index.
			if (!keyboardMode)
				phCls = hasDuplicateAnswers ? "placeholder-multi" : "placeholder";

			questionsHtml.append(String.format(Locale.ENGLISH, "<div class='%s' id='%s'>", uebungCls,
					question.getReference()));
			StringBuffer questionHtml = new StringBuffer();
			StringBuffer answersHtml = new StringBuffer();
			StringBuffer answerPool = new StringBuffer();

			// In user mode renderQuestion runs uncorrected, and only matching mode (neither
			// keyboard nor position) gets an answer pool div. Solution mode bypasses
			// renderQuestion, and corrected mode passes corrected=true inside a non-editable
			// wrapper.
			if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_USER) {
				renderQuestion(question, correctAnswers, questionHtml, answersHtml, ansCls, phCls, position, editable,
						randomAnswers, hasDuplicateAnswers, false, false);
				questionsHtml.append(String.format(Locale.ENGLISH, "<div class='aufgabentext'>%s</div>", questionHtml));
				if (!keyboardMode && !positionMode)
					answerPool.append(String.format(Locale.ENGLISH, "<div class='%s noAnnotationInside'>%s</div>",
							answerpoolCls, answersHtml));
			} else if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION) {
				appendSolutionText(question, correctAnswers, phCls, position, questionHtml);
				questionsHtml.append(String.format(Locale.ENGLISH, "<div class='aufgabentext'>%s</div>", questionHtml));
			} else if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_CORRECTED) {
				renderQuestion(question, correctAnswers, questionHtml, answersHtml, ansCls, phCls, position, editable,
						randomAnswers, hasDuplicateAnswers, true, false);
				questionsHtml.append(String.format(Locale.ENGLISH,
						"<div class='aufgabentext' contenteditable='false'>%s</div>", questionHtml));
			}

			// answerPool is empty except in matching-mode user rendering.
			replaceAnswerBlock(questionsHtml, answerPool.toString());

			questionsHtml.append("</div>");
		}

		replaceAnswerBlock(overallHtml, questionsHtml.toString());
		renderPage(exercise, templateName, overallHtml, answerMode);
	}

	/**
	 * Returns true when some answer's value after "=" is numeric and equals answerIndex; for
	 * example "2=5" matches 5.
	 */
	boolean hasAnswerWithIndex(List<ILPAnswer> answers, int answerIndex) {
		for (ILPAnswer correctAnswer : answers) {
			String secondIndex = TextUtils.afterFirstMatch(correctAnswer.getText(), "=");
			if (TextUtils.isNumeric(secondIndex) && TextUtils.parseIntOrZero(secondIndex) == answerIndex)
				return true;
		}
		return false;
	}

	/**
	 * Groups the correct answers by gap token before replacing, so answers "1=a" and "1=b" both
	 * become disabled solution spans inside "{1}". When the question text is null, nothing is
	 * appended.
	 */
	public void appendSolutionText(ILPQuestion question, List<ILPAnswer> correctAnswers, String phCls, String position,
			StringBuffer questionText) {
		String result = question.getText();

		if (result == null)
			return;
		Map<String, String> map = new HashMap<String, String>();

		for (ILPAnswer answer : correctAnswers) {
			String substringBefore = TextUtils.substringBefore(answer.getText(), "=");
			String substringAfter = TextUtils.afterFirstMatch(answer.getText(), "=");

			String placeholder = String.format("{%s}", substringBefore);
			String solution = String.format("<span class='%s solution' %s>%s</span>", phCls, disabledAttribute,
					substringAfter);

			String existing = map.get(placeholder);
			if (existing == null)
				existing = "";
			map.put(placeholder, existing.concat(solution));
		}
		for (String placeholder : map.keySet()) {
			result = result.replace(placeholder, map.get(placeholder));
		}

		questionText.append(result);
	}

	@Override
	public List<ILPAnswer> createAnswers(String answerText, ILPQuestion question, ILPExerciseAnswerRating rating,
			float totalRating) throws NumberFormatException, SchemaException, CheckedException {
		List<ILPAnswer> answers = new ArrayList<ILPAnswer>();

		// answerText: <questionReference>:<entry>&<entry>..., optionally terminated by ';'

		String questionReference = TextUtils.substringBefore(answerText, ":");
		if (!question.getReference().equals(questionReference)) {
			logger.error(String.format(Locale.ENGLISH,
					"MatchExercise: answerText: %s does not match questionReference: %s", answerText,
					question.getReference()));
			throw new CheckedException(
					"Could not update match answers for question: " + question + " with answerText: " + answerText);
		}

		// The previous user answers are deleted first, so each submission fully replaces the last.
		deleteAnswers(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question.getReference(), question.getExercise());

		String answerTextWithoutReference = TextUtils.afterFirstMatch(answerText, ":");
		if (answerTextWithoutReference.endsWith(";"))
			answerTextWithoutReference = answerTextWithoutReference.substring(0,
					answerTextWithoutReference.length() - 1);

		// Each "&" entry has a key before "=". With the first '#' field dropped, the key
		// "q1#3#2#0" yields secondIndex "3" and matchText "2".
		String[] firstLevelAnswers = answerTextWithoutReference.split("&");
		boolean processed = false;
		int i = 0;
		for (String answer : firstLevelAnswers) {
			String firstIndexString = TextUtils.substringBefore(answer, "=");
			String firstIndex = TextUtils.afterFirstMatch(firstIndexString, "#");
			String secondIndex = TextUtils.substringBefore(firstIndex, "#");
			String matchText = TextUtils.substringBetween(firstIndex, "#", "#");

			// When no correct answer exists for secondIndex, correctSecondIndex stays "".
			ILPAnswer correctAnswer = createNumberedAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT,
					TextUtils.parseIntOrZero(secondIndex), question.getReference(), question.getExercise());
			String correctSecondIndex = "";
			if (correctAnswer != null)
				correctSecondIndex = TextUtils.afterFirstMatch(correctAnswer.getText(), "=");

			String userString = TextUtils.afterFirstMatch(answer, "=");

			// In matching mode a slot may hold several dropped items separated by "$". The total
			// is raised by the number of correct values for the gap, and by at least 1, so empty
			// gaps still count.
			if (!positionMode && !keyboardMode) {
				String[] secondSecondUserIndices = userString.split("\\$");
				List<String> correctSecondIndices = getAnswerValues(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT,
						matchText, question.getReference(), question.getExercise());
				rating.incrementNumTotalAnswers(Math.max(1, correctSecondIndices.size()));
				for (String secondIndexValue : secondSecondUserIndices) {
					// A value of "undefined" or blank marks an empty slot, which counts as correct
					// only when the gap's correct value is empty.
					boolean isSelectAnswer = secondIndexValue.equals("undefined")
							|| StringUtils.isBlank(secondIndexValue);

					// The dropped item's id between '#' signs is resolved to a correct answer's
					// value, which is then checked against every correct value for this gap.
					String correctThirdIndex = TextUtils.afterFirstMatch(secondIndexValue, "#");
					correctThirdIndex = TextUtils.substringBefore(correctThirdIndex, "#");

					ILPAnswer correctThirdAnswer = null;
					if (StringUtils.isNotBlank(correctThirdIndex))
						correctThirdAnswer = createNumberedAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT,
								TextUtils.parseIntOrZero(correctThirdIndex), question.getReference(),
								question.getExercise());

					String thirdIndex = "";
					if (correctThirdAnswer != null)
						thirdIndex = TextUtils.afterFirstMatch(correctThirdAnswer.getText(), "=");

					processed = processed || (correctThirdAnswer != null);

					// i runs across all entries and values, so each user answer gets its own
					// index.
					ILPAnswer userAnswer = createIndexedAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_USER, i,
							question.getReference(), question.getExercise());
					answers.add(userAnswer);

					boolean correct = correctSecondIndices.contains(thirdIndex);
					correct = correct || (isSelectAnswer && StringUtils.isEmpty(correctSecondIndex));

					userAnswer.setCorrect(correct);
					userAnswer.setText(String.format("%s=%s", matchText, correctThirdIndex));
					if (correct)
						rating.incrementNumCorrectAnswers();
					else
						rating.incrementNumWrongAnswers();

					i++;
				}
			} else {
				ILPAnswer userAnswer = createIndexedAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_USER, i,
						question.getReference(), question.getExercise());
				// The decoded text is stored as typed, but it is compared only after the HTML is
				// stripped and the text trimmed. When the trimmed text is null, correctness stays
				// null.
				if (keyboardMode) {
					userString = TextUtils.urlDecode(userString);

					String trimmedAnswer = TextUtils.trimNull(HtmlText.toPlainText(userString));
					if ((userString == null) || userString.equals("undefined"))
						userString = "";
					Boolean correct = (trimmedAnswer != null) ? Boolean.valueOf(correctSecondIndex.equals(trimmedAnswer))
							: null;
					userAnswer.setCorrect(correct);
					userAnswer.setText(String.format("%s=%s", secondIndex, userString));
					countAnswer(userAnswer, rating);
					processed = processed || (userString.length() > 0);
				} else if (positionMode) {
					boolean correct = (TextUtils.parseIntOrZero(secondIndex) == i);
					userAnswer.setCorrect(correct);
					userAnswer.setText(String.format("%s=%d", secondIndex, i));
					countAnswer(userAnswer, rating);
					processed = true;
				}
				i++;
				answers.add(userAnswer);
			}
		}
		// In position mode each answer's number becomes the submitted position after "=", or null
		// when that part is empty.
		if (positionMode)
			for (ILPAnswer answer : answers) {
				String text = TextUtils.afterFirstMatch(answer.getText(), "=");
				if (text.length() > 0)
					answer.setNumber(TextUtils.parseIntOrZero(text));
				else
					answer.setNumber(null);
			}

		// The exercise's processed flag is only ever switched on here, while the question's
		// answered flag reflects this submission alone.
		boolean isProcessed = question.getExercise().isProcessed();
		question.getExercise().setProcessed(isProcessed || processed);
		question.setAnswered(processed);

		return answers;
	}

	@Override
	public Boolean isAnswerCorrect(ILPAnswer answer) {
		return answer.isCorrect();
	}

	/**
	 * Collects the values after "=" from the answers whose text starts with answerIndex followed
	 * by "=".
	 */
	private List<String> getAnswerValues(ILPAnswer.AnswerType answerType, String answerIndex,
			String questionReference, ILPExercise exercise) throws SchemaException {
		List<ILPAnswer> answers = findAnswersByPrefix(answerType, answerIndex, questionReference, exercise);
		List<String> result = new ArrayList<String>();
		for (ILPAnswer answer : answers)
			result.add(TextUtils.substringAfter(answer.getText(), "="));
		return result;
	}

	private List<ILPAnswer> findAnswersByPrefix(ILPAnswer.AnswerType answerType, String answerIndex,
			String questionReference, ILPExercise exercise) throws SchemaException {
		BookRepository dao = BookRepository.getInstance();
		List<ILPAnswer> answers = dao.findAnswers(answerType, dao.findQuestionByReference(questionReference, exercise));
		List<ILPAnswer> result = new ArrayList<ILPAnswer>();
		for (ILPAnswer answer : answers) {
			// Because the prefix includes "=", index "1" does not match "10=...".
			if ((answer.getText() != null) && answer.getText().startsWith(answerIndex + "="))
				result.add(answer);
		}
		return result;
	}

	/**
	 * Returns true when two answers share the part before "=", such as "1=a" and "1=b". Answers
	 * without that part are skipped.
	 */
	boolean hasDuplicateAnswers(List<ILPAnswer> correctAnswers) {
		Map<String, String> lookup = new HashMap<String, String>(correctAnswers.size());
		for (ILPAnswer answer : correctAnswers) {
			String substringBefore = TextUtils.substringBefore(answer.getText(), "=");
			if (substringBefore == null)
				continue;
			String existing = lookup.get(substringBefore);
			if (existing != null)
				return true;
			else
				lookup.put(substringBefore, substringBefore);
		}
		return false;
	}

	/**
	 * regex is used as a pattern, and each match is replaced with the next number counting up from
	 * i. The input is rescanned from the start after each replacement, because a replacement can
	 * change the string's length and shift later offsets; three matches with i=0 become 0, 1 and
	 * 2.
	 */
	String numberPlaceholders(String input, String regex, int i) {
		Pattern ptnUndefined = Pattern.compile(String.format("(%s)", regex));
		Matcher mtcUndefined = ptnUndefined.matcher(input);
		if (!mtcUndefined.find())
			return input;

		while (true) {
			int start = mtcUndefined.start();
			int end = mtcUndefined.end();
			input = TextUtils.replaceRange(input, start, end, String.format("%d", i++));

			mtcUndefined = ptnUndefined.matcher(input);
			if (!mtcUndefined.find())
				break;
		}
		return input;
	}

	/**
	 * Subclasses fill questionHtml, and answersHtml when there is a pool. With corrected set they
	 * append ratings.
	 */
	public abstract void renderQuestion(ILPQuestion question, List<ILPAnswer> correctAnswers, StringBuffer questionHtml,
			StringBuffer answersHtml, String ansCls, String phCls, String position, String editable,
			boolean randomAnswers, boolean hasDuplicateAnswers, boolean corrected, boolean includeNumbers)
			throws SchemaException;
}
