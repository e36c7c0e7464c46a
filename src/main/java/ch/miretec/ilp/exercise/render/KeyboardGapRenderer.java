/*
 * Renders gap-fill questions in which the learner types into editable spans. Each correct answer's
 * "{n}" token in the question text becomes an empty span whose id carries the question reference,
 * the answer number, the gap index and a running number. Once every span exists, the stored user
 * answers are appended inside their matching span, optionally followed by a rating. The ids built
 * in renderQuestion must therefore stay in step with the pattern that fillAnswerSlot searches for.
 */
package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPQuestion;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class KeyboardGapRenderer extends MatchExerciseRenderer {

	private static Logger logger = Logger.getLogger(KeyboardGapRenderer.class);

	/**
	 * Setting keyboardMode makes the shared renderExercise pick the gap-text classes and editable
	 * fields, and makes createAnswers take its typed-text branch.
	 */
	KeyboardGapRenderer(boolean reusable) {
		super(reusable);
		keyboardMode = true;
	}

	@Override
	public void renderQuestion(ILPQuestion question, List<ILPAnswer> correctAnswers, StringBuffer questionHtml,
			StringBuffer answersHtml, String ansCls, String phCls, String position, String editable,
			boolean randomAnswers, boolean hasDuplicateAnswers, boolean corrected, boolean includeNumbers)
			throws SchemaException {
		BookRepository dao = BookRepository.getInstance();

		String renderedText = question.getText();
		if (renderedText == null)
			renderedText = "";

		List<ILPAnswer> userAnswers = dao.findAnswers(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);
		// The gap index is the text before "=", so an answer "3=Haus" turns every "{3}" into a
		// span. A second answer with the same index finds no token left, because replace has
		// already consumed all of them.
		for (ILPAnswer answer : correctAnswers) {
			String firstIndex = TextUtils.substringBefore(answer.getText(), "=");
			String secondIndex = TextUtils.afterFirstMatch(answer.getText(), "=");
			int numInQuestion = answer.getNumber();

			// the trailing marker is replaced by running numbers below
			String id = String.format("%s#%d#%s#%s", question.getReference(), numInQuestion, firstIndex,
					"\u00c2\u00a3\u00c2\u00a3\u00c2\u00a3\u00c2\u00a3");
			// contenteditable receives the editable string unchanged, while the editableField
			// class is added only when parseBoolean reads it as true; text it cannot parse counts
			// as false.
			String placeholder = String.format(
					"<span id='%s' class='%s noAnnotationInside %s' contenteditable='%s' autocomplete='off' autocorrect='off' autocapitalize='off' spellcheck='false'></span>",
					id, phCls, NumberParser.parseBoolean(editable, false) ? "editableField" : "", editable);
			renderedText = renderedText.replace(String.format("{%s}", firstIndex), placeholder);
		}

		// Each marker is replaced left to right with 0, 1, 2 and so on, so every id ends with the
		// span's position in the question. fillAnswerSlot matches that suffix against the user
		// answer's number.
		renderedText = numberPlaceholders(renderedText, "\u00c2\u00a3\u00c2\u00a3\u00c2\u00a3\u00c2\u00a3", 0);

		// fillAnswerSlot returns the html unchanged when no correct answer or span matches, so
		// user answers that cannot be placed are skipped.
		for (ILPAnswer userAnswer : userAnswers) {
			renderedText = fillAnswerSlot(userAnswer, phCls, ansCls, renderedText, corrected);
		}
		questionHtml.append(renderedText);
	}

	/**
	 * Looks up the correct answer by the gap index in the user text; a non-numeric index parses as
	 * 0 and a missing correct answer leaves the html untouched. It then rebuilds the span id
	 * prefix, for example "q7#2#2#1" for user text "2=Haus" with number 1 on question q7.
	 */
	private String fillAnswerSlot(ILPAnswer userAnswer, String phCls, String ansCls, String html, boolean corrected)
			throws SchemaException {
		BookRepository dao = BookRepository.getInstance();
		ILPQuestion question = userAnswer.getQuestion();
		String userFirstIndexString = TextUtils.substringBefore(userAnswer.getText(), "=");
		String userSecondIndexValue = TextUtils
				.afterFirstMatch(userAnswer.getText() != null ? userAnswer.getText() : "", "=");

		int firstIndex = TextUtils.parseIntOrZero(userFirstIndexString);
		ILPAnswer correctAnswer = dao.findAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT,
				Integer.valueOf(firstIndex), (AbstractCoreDataModel) question);
		if (correctAnswer == null)
			return html;

		String correctFirstIndex = TextUtils.substringBefore(correctAnswer.getText(), "=");
		String correctSecondIndex = TextUtils.afterFirstMatch(correctAnswer.getText(), "=");
		int positionInAnswer = userAnswer.getNumber();

		String matchId = String.format("%s#%s#%s#%s", question.getReference(), firstIndex, correctFirstIndex,
				positionInAnswer);

		String ratingString = "";
		if (corrected) {
			ratingString = renderRating(userAnswer);
		}

		// The lazy [^']*? lets the id continue past matchId, and group 1 captures the span's
		// current content up to the first "</span>" on the same line.
		Pattern ptn = Pattern.compile(String.format(
				"<span id='%s[^']*?' class='%s noAnnotationInside [^']*?'[^>]*?>([^\n]*?)</span>", matchId, phCls));
		Matcher mtc = ptn.matcher(html);
		if (mtc.find()) {
			// Only the first matching span is filled. Its existing content is kept, and the typed
			// value and rating are appended after it.
			int spanGroupStart = mtc.start(1);
			int spanGroupEnd = mtc.end(1);
			html = TextUtils.replaceRange(html, spanGroupStart, spanGroupEnd,
					TextUtils.safeSubstring(html, spanGroupStart, spanGroupEnd).concat(userSecondIndexValue)
							.concat(ratingString));
		}
		return html;
	}

	/**
	 * Writes each question into an answerBlock div followed by hr. On a SchemaException the error
	 * is logged, and the block is still closed and emitted with whatever had been appended.
	 */
	@Override
	protected void appendQuestionAnswers(ILPExercise exercise, StringBuffer result) {
		for (ILPQuestion question : exercise.getQuestions()) {
			StringBuffer questionText;
			questionText = new StringBuffer();
			questionText.append("<div class='answerBlock'>");
			String answerBlock;
			try {
				BookRepository dao = BookRepository.getInstance();
				renderQuestion(question, dao.findAnswers(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, question),
						questionText, new StringBuffer(), "answer-keyboard", "answer-keyboard", "answer-keyboard", "",
						false, false, false, true);
			} catch (SchemaException e) {
				logger.error("Could not format questions as html", e);
			}
			answerBlock = questionText.append("</div>").toString();
			answerBlock = answerBlock.replace("${answerBlock}", "");
			result.append(String.format(Locale.ENGLISH, " %s<hr/>", answerBlock));
		}
	}
}
