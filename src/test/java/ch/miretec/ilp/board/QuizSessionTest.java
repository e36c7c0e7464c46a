/*
 * Checks QuizSession's answer quality from score and time, the SuperMemo interval and easiness
 * updates, and the learning-box moves, all on hand-built exercise, question and answer chains
 * without a view.
 */
package ch.miretec.ilp.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseSubGroup;
import ch.miretec.ilp.book.mo.ILPQuestion;

import org.junit.Test;

/**
 * The quiz's scoring and repetition rules: answer quality, the SuperMemo schedule and the
 * learning boxes.
 */
public class QuizSessionTest {

    /**
     * No view is given; these methods work only on the answers passed in.
     */
    private final QuizSession quiz = new QuizSession(null, false);

    @Test
    public void qualityFollowsScoreAndAnswerTime() {
        // With full score, quality falls from 5 at 2 s to 4 at 6 s and 3 at 6.5 s; with half score
        // it falls from 2 to 1 between 4.9 and 5.0 s; zero score gives 0.
        assertEquals(5, quiz.determineQuality(1.0f, 2.0f));
        assertEquals(4, quiz.determineQuality(1.0f, 6.0f));
        assertEquals(3, quiz.determineQuality(1.0f, 6.5f));
        assertEquals(2, quiz.determineQuality(0.5f, 4.9f));
        assertEquals(1, quiz.determineQuality(0.5f, 5.0f));
        assertEquals(0, quiz.determineQuality(0.0f, 1.0f));
        assertEquals(3, quiz.determineQuality(0.75f, 1.0f));
    }

    @Test
    public void firstQuickCorrectAnswerIsDueInTwoAndAHalfDays() {
        ILPAnswer answer = answer(null);
        long before = System.currentTimeMillis();
        // Score 1.0 in 1 s is quality 5, so a first answer gets easiness 2.6 and a 2.5-day
        // interval. 2.5 days is 216,000,000 ms, checked within one minute of the time taken before
        // the call.
        quiz.updateSuperMemo(1.0f, 1.0f, null, answer);
        assertEquals(2.6f, answer.getEasyness(), 1e-5f);
        assertEquals(2.5f, answer.getRepetitionInDays(), 1e-5f);
        long due = answer.getQuestion().getExercise().getDueDate().getMillis();
        assertEquals(before + 216000000L, due, 60000L);
        assertTrue(answer.isCorrect());
    }

    @Test
    public void intervalGrowsByThePreviousEasiness() {
        ILPAnswer previous = answer(null);
        previous.setEasyness(2.0f);
        previous.setRepetitionInDays(3.0f);
        ILPAnswer answer = answer(null);
        quiz.updateSuperMemo(1.0f, 4.0f, previous, answer);
        // quality 4 keeps the easiness, the interval is 3 days * 2.0
        assertEquals(2.0f, answer.getEasyness(), 1e-5f);
        assertEquals(6.0f, answer.getRepetitionInDays(), 1e-5f);
    }

    @Test
    public void failureRestartsTheIntervalAndEasinessStaysAtLeast13() {
        ILPAnswer previous = answer(null);
        previous.setEasyness(1.4f);
        previous.setRepetitionInDays(6.0f);
        ILPAnswer answer = answer(null);
        // A zero score would drop easiness 1.4 below 1.3, so it is held at 1.3, and the interval
        // goes back to one day.
        quiz.updateSuperMemo(0.0f, 3.0f, previous, answer);
        assertEquals(1.3f, answer.getEasyness(), 1e-5f);
        assertEquals(1.0f, answer.getRepetitionInDays(), 1e-5f);
    }

    @Test
    public void learningBoxMovesUpOnCorrectDownOnFailedAndStaysOnUnsure() {
        // With no earlier answer, a correct one starts in box 1; a failure in box 0 stays in box
        // 0, and a half score counts as unsure.
        assertEquals(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1, nextBox(null, 1.0f));
        assertEquals(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX2, nextBox(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1, 1.0f));
        assertEquals(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1, nextBox(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX2, 0.0f));
        assertEquals(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0, nextBox(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0, 0.0f));
        assertEquals(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX2, nextBox(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX2, 0.5f));
    }

    @Test
    public void correctAnswerInTheLastBoxFinishesTheExercise() {
        ILPAnswer previous = answer(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX3);
        ILPAnswer answer = answer(null);
        // A correct answer after box 3 marks the exercise done and processed, and the question
        // answered.
        quiz.updateLearningBoxWithScore(1.0f, 2.0f, previous, answer);
        ILPExercise exercise = answer.getQuestion().getExercise();
        assertEquals(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_DONE, exercise.getSubGroup());
        assertTrue(exercise.isProcessed());
        assertTrue(answer.getQuestion().isAnswered());
    }

    private ExerciseSubGroup nextBox(ExerciseSubGroup previousBox, float score) {
        ILPAnswer previous = previousBox == null ? null : answer(previousBox);
        ILPAnswer answer = answer(null);
        // The time is fixed at 3 s, so only the score decides the box.
        quiz.updateLearningBoxWithScore(score, 3.0f, previous, answer);
        return answer.getQuestion().getExercise().getSubGroup();
    }

    /**
     * The methods reach the exercise through answer.getQuestion().getExercise(), so the full chain
     * is built; without a box the exercise's sub-group keeps its default.
     */
    private static ILPAnswer answer(ExerciseSubGroup box) {
        ILPExercise exercise = new ILPExercise();
        exercise.setTitle("exercise");
        if (box != null) {
            exercise.setSubGroup(box);
        }
        ILPQuestion question = new ILPQuestion();
        question.setExercise(exercise);
        ILPAnswer answer = new ILPAnswer();
        answer.setQuestion(question);
        return answer;
    }
}
