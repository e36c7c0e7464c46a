package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPQuestion;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class GapTextRenderer extends MatchExerciseRenderer {

	private static Logger logger = Logger.getLogger(GapTextRenderer.class);

	GapTextRenderer(final boolean converterMode) {
		super(converterMode);
	}

	@Override
	public void renderQuestion(final ILPQuestion que, final List<ILPAnswer> answers, final StringBuffer questionHtml,
			final StringBuffer solutionHtml, final String selectedClass, final String correctClass,
			final String unselectedClass, final String noAnswerClass, final boolean showSolutions,
			final boolean showSequential, final boolean isInternalTrainer, final boolean singleMode)
			throws SchemaException {
		// When showSequential is set, the last id part is a running index over all answers.
		// Otherwise it is a marker string that numberPlaceholders turns into numbers afterwards.
		if (showSequential) {
			renderMarkedAnswers(que, answers, questionHtml, solutionHtml, selectedClass, correctClass, unselectedClass,
					noAnswerClass, showSolutions, isInternalTrainer, singleMode);
		} else {
			renderSequentialAnswers(que, answers, questionHtml, solutionHtml, selectedClass, correctClass,
					unselectedClass, noAnswerClass, showSolutions, isInternalTrainer, singleMode);
		}
	}

	/**
	 * Renders matching exercise with sequence indexes like for instance
	 * {One}...{Two} ...
	 */
	private void renderMarkedAnswers(final ILPQuestion que, final List<ILPAnswer> answers, final StringBuffer sb,
			final StringBuffer solutionHtml, final String selectedClass, final String correctClass,
			final String unselectedClass, final String noAnswerClass, final boolean showSolutions,
			final boolean isInternalTrainer, final boolean singleMode) throws SchemaException {
		final BookRepository bRep = BookRepository.getInstance();

		String answerText = que.getText();
		if (answerText == null) {
			answerText = "";
		}

		List<ILPAnswer> userAns = bRep.findAnswers(ILPAnswer.AnswerType.ANSWER_TYPE_USER, que);

		// Counts the answers per key (the text before "="). For example "A=x", "A=y", "B=z" gives
		// A→2 and B→1, which becomes the data-max-answers value.
		Map<String, Integer> keysToMaxOccurencesMap = new HashMap<>();

		for (ILPAnswer a : answers) {
			String key = TextUtils.substringBefore(a.getText(), "=");
			if (keysToMaxOccurencesMap.containsKey(key)) {
				keysToMaxOccurencesMap.put(key, keysToMaxOccurencesMap.get(key) + 1);
			} else {
				keysToMaxOccurencesMap.put(key, 1);
			}
		}

		int repCount = 0;
		for (ILPAnswer a : answers) {
			String key = TextUtils.substringBefore(a.getText(), "=");

			String v = TextUtils.afterFirstMatch(a.getText(), "=");
			if (v == null) {
				v = "";
			}
			int val = a.getNumber();

			// render answer:
			// <span id="Auftrag#1#Service#0" class="answer-select"
			// contenteditable="true"></SPAN>

			final String idString = String.format("%s#%d#%s#%d", que.getReference(), val, key, repCount);

			// set the data-max-answers attribute with the number of gaps
			// sharing this key
			final String maxAnswersTag = reusable
					? String.format(Locale.ENGLISH, " data-max-answers='%d'", keysToMaxOccurencesMap.get(key))
					: "";
			final String replacement = String.format(
					"<span id='%s' class='%s noAnnotationInside' contenteditable='%s'%s></SPAN>", idString, correctClass,
					noAnswerClass, maxAnswersTag);

			// Each answer takes the next gap with its key, so gaps sharing a key get the ids of
			// their answers in order.
			answerText = StringUtils.replaceOnce(answerText, String.format("{%s}", key), replacement);

			// A solution is listed only outside keyboard mode, and only when answers are reusable
			// or the user has no answer with this number. An empty value adds nothing.
			boolean userAnswerAvail = hasAnswerWithIndex(userAns, val);

			if (!keyboardMode && (reusable || !userAnswerAvail)) {
				final String solutionIdString = String.format("%s#%d#%s#%d", que.getReference(), val, key, repCount);

				if (v.length() > 0) {
					String solutionHtmlTemp = String.format("<span id='%s' class='%s noAnnotationInside'>%s</span>",
							solutionIdString, selectedClass, v);
					solutionHtml.append(String.format(Locale.ENGLISH, "\n\t%s", solutionHtmlTemp));
				}
			}
			// This advances for every answer, not per distinct key, so the last id part is the
			// answer's position in the list.
			repCount++;
		}

		for (ILPAnswer a : userAns) {
			if (a.getText() != null) {
				String result = TextUtils.afterFirstMatch(a.getText(), "=");
				// if the user did not select the "please select" we show
				// some feedback to the user
				if ((isInternalTrainer && !a.isCorrect()) || (StringUtils.isNotBlank(result) && !"-1".equals(result))) {
					answerText = appendCorrectAnswer(a, correctClass, selectedClass, answerText, isInternalTrainer);
				}
			}
		}

		// Only gaps still ending in "'></SPAN>" are empty, because filled gaps hold an inner span
		// before "</SPAN>". Padding keeps empty gaps visible.
		if (singleMode) {
			answerText = answerText.replace("'></SPAN>", "'>&nbsp;&nbsp;&nbsp;&nbsp;</span>");
		}
		// The uppercase closing tag marks gap spans until here. Convert it only after all regex
		// matching and padding are done.
		sb.append(answerText.replace("</SPAN>", "</span>"));
	}

	private void renderSequentialAnswers(final ILPQuestion que, final List<ILPAnswer> answers,
			final StringBuffer questionHtml, final StringBuffer solutionHtml, final String spanClassSelected,
			final String selectedClass, final String unselectedClass, final String noAnswerClass,
			final boolean showSolutions, final boolean isInternal, final boolean smallLength) throws SchemaException {
		final BookRepository bRep = BookRepository.getInstance();

		String answerText = que.getText();
		if (answerText == null) {
			answerText = "";
		}

		String correctText = "";

		List<ILPAnswer> userAns = bRep.findAnswers(ILPAnswer.AnswerType.ANSWER_TYPE_USER, que);

		for (ILPAnswer a : answers) {
			String key = TextUtils.substringBefore(a.getText(), "=");
			String v = TextUtils.afterFirstMatch(a.getText(), "=");
			int val = a.getNumber();

			// The last id part is a marker string. It is replaced with numbers below, so the
			// marker must not occur elsewhere in the question text.
			final String idString = String.format("%s#%d#%s#%s", que.getReference(), val, key,
					"\u00c2\u00a3\u00c2\u00a3\u00c2\u00a3\u00c2\u00a3");
			final String replacement = String.format("<span id='%s' class='%s noAnnotationInside' contenteditable='%s'></SPAN>",
					idString, selectedClass, noAnswerClass);
			answerText = answerText.replace(String.format("{%s}", key), replacement);

			boolean userAnswerAvail = hasAnswerWithIndex(userAns, val);

			if (!keyboardMode && (reusable || !userAnswerAvail)) {
				final String solutionIdString = String.format("%s#%d#%s#%s", que.getReference(), val, key,
						"\u00c2\u00a3\u00c2\u00a3\u00c2\u00a3\u00c2\u00a3");
				if (v.length() > 0) {
					String solutionHtmlTemp = String.format("<span id='%s' class='%s noAnnotationInside'>%s</span>",
							solutionIdString, spanClassSelected, v);
					correctText = correctText + String.format("\n\t%s", solutionHtmlTemp);
				}
			}
		}

		// number the placeholders in the output
		String answerNumbered = numberPlaceholders(answerText, "\u00c2\u00a3\u00c2\u00a3\u00c2\u00a3\u00c2\u00a3", 0);

		// The solution text is numbered on its own, also starting at 0.
		correctText = numberPlaceholders(correctText, "\u00c2\u00a3\u00c2\u00a3\u00c2\u00a3\u00c2\u00a3", 0);
		for (ILPAnswer a : userAns) {
			String result = TextUtils.afterFirstMatch(a.getText(), "=");
			if ((isInternal && !a.isCorrect()) || (StringUtils.isNotBlank(result) && !"-1".equals(result))) {
				answerNumbered = appendNumberedAnswer(a, selectedClass, spanClassSelected, answerNumbered, isInternal);
			}
		}

		// append solutions into solution html
		solutionHtml.append(correctText);

		if (smallLength) {
			answerNumbered = answerNumbered.replace("'></SPAN>", "'>&nbsp;&nbsp;&nbsp;&nbsp;</span>");
		}
		questionHtml.append(answerNumbered.replace("</SPAN>", "</span>"));
	}

	/**
	 * Append the correct answer behind the gap of the user answer. Optionally
	 * the rating of the user answer is appended as well.
	 */
	private String appendCorrectAnswer(final ILPAnswer userAnswer, final String selectedClass,
			final String correctClass, final String html, final boolean userAnswerAvail) throws SchemaException {
		// Returns the html unchanged when no gap matches.
		String htmlToProcess = html;

		final BookRepository bRep = BookRepository.getInstance();
		final ILPQuestion que = userAnswer.getQuestion();

		final String key = TextUtils.substringBefore(userAnswer.getText(), "=");
		String valueString = TextUtils.afterFirstMatch(userAnswer.getText(), "=");
		// if we have no -1 as a number (which means another entry to the
		// answer dialog) we try to find the corresponding answer for it
		int val;
		// A blank value after "=" looks up answer number -1.
		if (StringUtils.isNotBlank(valueString)) {
			val = TextUtils.parseIntOrZero(valueString);
		} else {
			val = -1;
		}
		final ILPAnswer correctAnswer = bRep.findAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, val,
				(AbstractCoreDataModel) que);

		String realValue = "";
		String answer = "";
		// Without a matching correct answer, the key and value stay empty and an empty span is
		// still inserted.
		if (correctAnswer != null) {
			answer = TextUtils.substringBefore(correctAnswer.getText(), "=");
			realValue = TextUtils.afterFirstMatch(correctAnswer.getText(), "=");
		}

		String statusSign = "";
		// The rating is appended only when this flag is set. Callers pass the internal-trainer
		// flag.
		if (userAnswerAvail) {
			statusSign = renderRating(userAnswer);
		}

		// render answer:
		// <span id="Auftrag#1#Service#0" class="answer-select"
		// contenteditable="true"></SPAN>

		String regExString = "<span id='" + que.getReference() + "#[^#]+?#" + Pattern.quote(key) + "#[^']*?' class='"
				+ selectedClass + " noAnnotationInside'[^>]*?>(" + "[^\n]*?)</SPAN>";

		// The appended span's id always ends in 0 and uses the correct answer's key, not the
		// user's.
		String userAnswerIdString = String.format("%s#%s#%s#%d", que.getReference(), val, answer, 0);
		String userReplaceString = realValue;

		// use regex and extract start and end point of value to be replaced
		// within string

		// The first gap with the key that is still empty is extended, else the first gap with the
		// key, so answers to gaps sharing a key come back in their own gaps. Group 1 is the gap's
		// current content, and the correct value is inserted right after it, inside the gap span.
		Matcher matcher = Pattern.compile(regExString.replace("[^\n]*?)</SPAN>", ")</SPAN>")).matcher(html);
		boolean found = matcher.find();
		if (!found) {
			matcher = Pattern.compile(regExString).matcher(html);
			found = matcher.find();
		}
		if (found) {
			final int start = matcher.start(1);// check for group in regex, in
												// this case exactly one
			final int end = matcher.end(1);// end exactly one char after last
											// match found

			final String replacement = TextUtils.safeSubstring(html, start, end) + String
					.format("<span id='%s' class='%s noAnnotationInside'>%s%s</span>",
							userAnswerIdString, correctClass, userReplaceString, statusSign);

			htmlToProcess = TextUtils.replaceRange(html, start, end, replacement);
		}

		return htmlToProcess;
	}

	/**
	 * Append the correct answer behind the numbered gap of the user answer.
	 * Optionally the rating of the user answer is appended as well.
	 */
	private String appendNumberedAnswer(final ILPAnswer userAnswer, final String selectedClass,
			final String correctClass, final String html, final boolean showAnnotations) throws SchemaException {
		String htmlToProcess = html;

		final BookRepository bRep = BookRepository.getInstance();
		final ILPQuestion que = userAnswer.getQuestion();

		final String key = TextUtils.substringBefore(userAnswer.getText(), "=");
		// A blank value after "=" looks up answer number -1.
		String valueString = TextUtils.afterFirstMatch(userAnswer.getText(), "=");
		// if we have no -1 as a number (which means another entry to the
		// answer dialog) we try to find the corresponding answer for it
		int val;
		if (StringUtils.isNotBlank(valueString)) {
			val = TextUtils.parseIntOrZero(valueString);
		} else {
			val = -1;
		}

		final ILPAnswer correctAnswer = bRep.findAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, val,
				(AbstractCoreDataModel) que);

		String realValue = "";
		String answer = "";
		if (correctAnswer != null) {
			answer = TextUtils.substringBefore(correctAnswer.getText(), "=");
			realValue = TextUtils.afterFirstMatch(correctAnswer.getText(), "=");
		}

		final int answerCount = userAnswer.getNumber();

		String statusSign = "";
		if (showAnnotations) {
			statusSign = renderRating(userAnswer);
		}

		// <span id="Auftrag#1#Service#1" class="answer-select"
		// contenteditable="true"></SPAN>

		String regExString = "<span id='" + que.getReference() + "#[^#]+?#" + Pattern.quote(key) + "#" + answerCount
				+ "' class='" + selectedClass + " noAnnotationInside'[^>]*?>(" + "[^\n]*?)</SPAN>";
		String userAnswerIdString = String.format("%s#%s#%s#%d", que.getReference(), val, answer, 0);

		String userReplaceString = realValue;

		final Matcher matcher = Pattern.compile(regExString).matcher(html);
		if (matcher.find()) {
			final int start = matcher.start(1);// check for group in regex, in
												// this case exactly one
			final int end = matcher.end(1);// end exactly one char after last
											// match found

			final String replacement = TextUtils.safeSubstring(html, start, end) + String
					.format("<span id='%s' class='%s noAnnotationInside'>%s%s</span>",
							userAnswerIdString, correctClass, userReplaceString, statusSign);

			htmlToProcess = TextUtils.replaceRange(html, start, end, replacement);
		}

		return htmlToProcess;
	}

	/**
	 * Appends the questions and answers to the buffer.
	 */
	@Override
	protected void appendQuestionAnswers(final ILPExercise ex,
			final StringBuffer questionsHtml) {

		// Each question is wrapped in an answerBlock div and followed by <hr/>.
		for (final ILPQuestion que : ex.getQuestions()) {
			StringBuffer ansHtml = new StringBuffer();
			ansHtml.append("<div class='answerBlock'>");

			StringBuffer correct = new StringBuffer();

			try {
				List<ILPAnswer> answers = que
						.getCorrectAnswersPossiblyRandomized();

				// duplicate gap keys use the multi placeholder
				boolean showSequential = hasDuplicateAnswers(answers);
				// Duplicate gap keys select the running-index path and the multi placeholder
				// class.
				final String selectedClass = showSequential ? "placeholder-multi" : "placeholder";
				final String correctClass = "answer-place";
				final String incorrectClass = "answer-place";
				
				// Gaps get the placeholder class, contenteditable is left empty, no rating is
				// shown, and empty gaps are padded.
				renderQuestion(que, answers, ansHtml, correct, correctClass, selectedClass,
						incorrectClass, "", false, showSequential, false, true);
			} catch (SchemaException e) {
				// On failure the question still gets its div and separator, possibly without
				// content.
				logger.error("Could not format questions as html", e);
			}

			ansHtml.append("</div>");
			// The "${answerBlock}" token is removed from the output.
			String string = ansHtml.toString().replace("${answerBlock}", "");
			questionsHtml.append(String.format(Locale.ENGLISH, " %s<hr/>", string));
		}

	}

}
