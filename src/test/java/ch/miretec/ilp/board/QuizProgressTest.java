/*
 * Checks QuizProgress through the session of the ExerciseView it reports to: series moves,
 * completed and total counts, answer percentages and the average score.
 */
package ch.miretec.ilp.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.miretec.ilp.base.text.PropertyMap;

import java.util.Arrays;

import org.junit.Test;

/**
 * How a quiz series advances and what it reports to the exercise view's session.
 */
public class QuizProgressTest {

    private final ExerciseView view = new ExerciseView();
    /**
     * The progress object comes from a QuizSession built on this view, so what it writes lands in
     * view.getSession().
     */
    private final QuizProgress progress = new QuizSession(view, false).progress;

    @Test
    public void seriesStopsAtItsLastExerciseAndCountsTheCompletedOnes() {
        progress.setExercisePks(Arrays.asList(11, 12, 13));
        assertTrue(progress.moveToNext());
        assertTrue(progress.moveToNext());
        assertEquals(2, view.getSession().getInt("session.quiz.completed.exercises"));
        assertEquals(3, view.getSession().getInt("session.quiz.total.exercises"));
        // At index 2, the last of three, the move fails and the index stays put, but the completed
        // count still rises to 3.
        assertFalse(progress.moveToNext());
        assertEquals(2, progress.getCurrentIndex());
        assertEquals(3, view.getSession().getInt("session.quiz.completed.exercises"));
    }

    @Test
    public void emptySeriesDoesNotMove() {
        assertFalse(progress.moveToNext());
        assertEquals(0.0f, progress.getAverageScore(), 0.0f);
    }

    @Test
    public void ratingsUpdateTheSessionPercentagesAndTheAverage() {
        progress.recordCorrect();
        progress.recordFailed();
        progress.recordFailed();
        progress.recordUnsure();
        PropertyMap session = view.getSession();
        // One correct, two failed and one unsure answer out of four give 25, 25 and 50 percent.
        assertEquals(25, session.getInt("session.quiz.percent.correct"));
        assertEquals(25, session.getInt("session.quiz.percent.unsure"));
        assertEquals(50, session.getInt("session.quiz.percent.failed"));

        progress.addScore(1.0f);
        progress.addScore(0.5f);
        progress.addScore(0.0f);
        // (1.0 + 0.5 + 0.0) / 3 = 0.5.
        assertEquals(0.5f, progress.getAverageScore(), 1e-6f);
    }
}
