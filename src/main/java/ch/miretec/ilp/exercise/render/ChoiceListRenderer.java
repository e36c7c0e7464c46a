package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPQuestion;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Renders the question text followed by a list of choices. Item ids have the form
 * "reference#number#index".
 */
public class ChoiceListRenderer extends MatchExerciseRenderer {

	private static Logger logger = Logger
			.getLogger(ChoiceListRenderer.class);	
	
	ChoiceListRenderer(final boolean converterMode) {
		super(converterMode);
		this.positionMode = true;
	}

	@Override
	public void renderQuestion(final ILPQuestion que,
			final List<ILPAnswer> answers, final StringBuffer questionHtml,
			final StringBuffer solutionHtml, final String selectedClass,
			final String correctClass, final String listClass,
			final String noAnswerClass, final boolean showSolutions,
			final boolean singleMode, final boolean isInternal,
			final boolean converterMack) throws SchemaException {

		// first render question text, after that render the choice list
		final BookRepository bRep = BookRepository.getInstance();

		// first we render the question text
		questionHtml.append(que.getText());
		questionHtml.append(String.format(Locale.ENGLISH, "<ul class='%s noAnnotationInline'>", listClass));

		List<ILPAnswer> userAns = bRep.findAnswers(ILPAnswer.AnswerType.ANSWER_TYPE_USER, que);

		// With user answers, the list follows the user's order. The text before "=" is the number
		// of a correct answer, and the item text comes from that answer.
		if (userAns.size() > 0) {
			int idIndex = 0;
			// then render the choice list as we have found user answers:
			for (ILPAnswer ans : userAns) {
				int actNumber = TextUtils.parseIntOrZero(TextUtils.substringBefore(ans.getText(), "="));

				final ILPAnswer correctAnswer = createNumberedAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, actNumber,
						que.getReference(), que.getExercise());

				if (correctAnswer != null) {
					// that is the ID we have to use in order to reference a
					// choice
					// item in the choice list
					String idReference = String.format("%s#%d#%d", que.getReference(), actNumber,
							idIndex++);
					String answerText = TextUtils.afterFirstMatch(correctAnswer.getText(), "=");
					
					String hintMarkup = "";
					if (isInternal) {
						hintMarkup = renderRating(ans);
					}
					
					questionHtml.append(String.format(Locale.ENGLISH, "<li id='%s'>%s%s</li>", idReference,
							answerText, hintMarkup));
				} else {
					// The item is skipped and only a warning is logged.
					logger.warn("Exercise has no correct answer: "
							+ que.getExercise().getExerciseId());
				}
			}
		} else {
			// no user answers yet: render the correct answers in their
			// possibly randomized order
			int idIndex = 0;
			// Without user answers, the correct answers are listed with their own numbers.
			for (ILPAnswer ans : que.getCorrectAnswersPossiblyRandomized()) {
				int actNumber = ans.getNumber();

				// that is the ID we have to use in order to reference a
				// choice
				// item in the choice list
				String idReference = String.format("%s#%d#%d", que.getReference(), actNumber,
						idIndex++);
				String answerText = TextUtils.afterFirstMatch(ans.getText(), "=");
				questionHtml.append(String.format(Locale.ENGLISH, "<li id='%s'>%s</li>", idReference,
						answerText));
			}
		}
		
		// finally close the choice list
		questionHtml.append("</ul>");
	}

	@Override
	public void appendSolutionText(final ILPQuestion que,
			final List<ILPAnswer> answers, final String selectedClass,
			final String correctClass, final StringBuffer solutionHtml) {
		// The solution lists the answers in the given order, without ids.
		solutionHtml.append(que.getText());
		
		solutionHtml.append(String.format(Locale.ENGLISH, "<ul class='%s noAnnotationInline'>", correctClass));
		for (ILPAnswer answer : answers) {
			String answerText = TextUtils.afterFirstMatch(answer.getText(), "=");
			solutionHtml.append(String.format(Locale.ENGLISH, "<li>%s</li>",answerText));
		}
		solutionHtml.append("</ul>");
	}
	
	

	@Override
	public String formatAnswer(final ILPAnswer ans) throws SchemaException {
		// the answer as it can be parsed into an HTML
		final ILPQuestion question = ans.getQuestion();
		// value which was entered by the user
		int valueOfUser = TextUtils.parseIntOrZero(TextUtils.substringBefore(ans.getText(), "="));
		// find correct answer
		ILPAnswer correctAnswer = createNumberedAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, valueOfUser, question.getReference(), question.getExercise());
		if (correctAnswer == null) {
			logger.warn("Exercise has no correct answer: "
					+ question.getExercise().getExerciseId());
			return "";
		}
		String correctText = TextUtils.afterFirstMatch(correctAnswer.getText(), "=");
		return String.format("<p><u>%s</u></p>", correctText);
	}
	

}
