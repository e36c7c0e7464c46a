/*
 * Shows a flip card and records whether the learner knew it. `renderExercise` puts the first
 * question's text on the front of the card and its first correct answer on the back, and then
 * embeds the card in the page template. `createAnswers` turns the reported `progressFactor` into a
 * user answer with empty text marked correct or incorrect. It counts that answer and updates the
 * processed and answered flags.
 */
package ch.miretec.ilp.exercise.render;

import static ch.miretec.ilp.book.mo.ILPAnswer.AnswerType.ANSWER_TYPE_USER;

import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPQuestion;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FlashcardExerciseHandler extends ExerciseRenderer
{

	private static Logger log = Logger.getLogger(FlashcardExerciseHandler.class);

	public FlashcardExerciseHandler()
	{
	}

	@Override
	public void renderExercise(ILPExercise exercise, ExerciseAnswerMode answerMode) throws SchemaException
	{
		this.answerMode = answerMode;
		String flashcardTemplate = localizeUrls("exerciseFlashcardFlipCardTemplate.html");

		final ILPQuestion question = exercise.getFirstQuestion();
		String cardFront = question.getText();
		// The first question needs at least one correct answer; its text becomes the back of the
		// card.
		String cardBack = question.getCorrectAnswers().get(0).getText();
		flashcardTemplate = flashcardTemplate.replace("${cardFront}", cardFront);
		flashcardTemplate = flashcardTemplate.replace("${cardBack}", cardBack);

		StringBuffer buffer = new StringBuffer(flashcardTemplate);
		renderPage(exercise, "exerciseFlashcardTemplate.html", buffer, answerMode);
	}

	/**
	 * @param progressFactor 1 if the entered answer was correct, 0 if it was not correct,
	 * a negative value if no answer was entered
	 */
	@Override
	public List<ILPAnswer> createAnswers(String inputValue, ILPQuestion question, ILPExerciseAnswerRating answerRating, float progressFactor)
	{
		final List<ILPAnswer> answers = new ArrayList<>();

		// The small tolerance means a factor of -0.00005 still counts as answered and 0.99995
		// counts as correct.
		boolean isAnswered = (progressFactor >= 0 - 0.0001f);

		// Add the answer entered by the user
		if (isAnswered)
		{
			try
			{
				final ILPAnswer userAnswer = createAnswer(ANSWER_TYPE_USER, question.getReference(), question.getExercise());
				// The result is kept in the correct flag, not in the text.
				userAnswer.setText("");
				boolean isCorrectAnswer = progressFactor >= 1 - 0.0001f;
				userAnswer.setCorrect(isCorrectAnswer);
				countAnswer(userAnswer, answerRating);
				answers.add(userAnswer);
			}
			catch (SchemaException e)
			{
				log.error("Could not fetch or create answer for question reference: " + question.getReference(), e);
			}
		}

		// set isProcessed and isAnswered
		// Eine bereits bearbeitete Uebung bleibt bearbeitet
		boolean isProcessed = question.getExercise().isProcessed() || isAnswered;
		question.getExercise().setProcessed(isProcessed);
		question.setAnswered(isAnswered);
		return answers;
	}

	// Correct when the stored value is 1
	@Override
	protected Boolean isAnswerCorrect(ILPAnswer answer)
	{
		// Text that cannot be parsed, including empty text, becomes -1 and so counts as incorrect.
		float value = NumberParser.parseFloatOr(answer.getText(), -1f);
		return value >= 1 - 0.0001f;
	}

	@Override
	public boolean isReviewMode()
	{
		// Always true, so this handler always runs in review mode.
		return true;
	}
}
