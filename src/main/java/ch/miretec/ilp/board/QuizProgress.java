/*
 * Keeps one quiz series' place in a list of exercise primary keys and its tallies, and publishes
 * progress and percentage figures into the detail view's session map. setExercisePks fills the
 * list before startSeries resets the counters, optionally shuffles, seeds the session keys and
 * loads the first exercise through QuizSession.loadExercise. QuizSession then drives the series:
 * moveToNext advances the index, loadCurrentExercise restarts the answer timer, and the record and
 * addScore calls update the tallies. getCurrentExercise queries BookRepository on every call
 * rather than keeping the exercise.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.board.QuizSession.QuizExerciseOrder;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPExercise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class QuizProgress {
    private static Logger logger = Logger.getLogger(QuizProgress.class);

    private int currentIndex;
    private boolean seriesEnded;
    private int streak;
    private int scoredCount;
    private int correctCount;
    private int unsureCount;
    private int failedCount;
    private float scoreSum;
    private DateTime startTime;
    private BookRepository dataAccess = BookRepository.getInstance();
    

    /**
     * The reference to this list is handed to the session in startSeries and returned by
     * getExercisePks, so callers see later changes to it.
     */
    private List<Integer> exercisePks = new ArrayList<>();

    private QuizSession quiz;

    public QuizProgress(QuizSession quiz) {
        this.quiz = quiz;
    }

    /**
     * Copies the elements into the list this object owns, so later changes to the caller's list do
     * not reach it; a null argument makes addAll throw.
     */
    public void setExercisePks(List<Integer> list) {
        exercisePks.clear();
        exercisePks.addAll(list);
    }

    /**
     * A random order shuffles the stored list in place. The sequence order keeps the order given
     * to setExercisePks.
     */
    public void startSeries(QuizExerciseOrder order) {
        currentIndex = 0;
        seriesEnded = false;
        streak = 0;
        scoredCount = 0;
        scoreSum = 0.0f;
        correctCount = 0;
        unsureCount = 0;
        failedCount = 0;

        if (order.equals(QuizExerciseOrder.QUIZ_EXERCISE_ORDER_TYPE_RANDOM)) {
            Collections.shuffle(exercisePks);
        }

        quiz.detailViewController.getSession().put("session.quiz.total.exercises", exercisePks.size());
        quiz.detailViewController.getSession().put("session.quiz.completed.exercises", 0);
        quiz.detailViewController.getSession().put("session.quiz.percent.correct", 0);
        quiz.detailViewController.getSession().put("session.quiz.percent.unsure", 0);
        quiz.detailViewController.getSession().put("session.quiz.percent.failed", 0);
        quiz.detailViewController.getSession().put("session.quiz.completed.exercises", 0);
        quiz.detailViewController.getSession().put("session.quiz.exercise.seriesPks", exercisePks);

        loadCurrentExercise();
    }

    /**
     * Returns null for an empty list or when the repository throws SchemaException, so callers
     * must handle null.
     */
    public ILPExercise getCurrentExercise() {
        ILPExercise exercise = null;
        if (exercisePks == null || exercisePks.size() == 0) {
            logger.error("Could not get current exercise. ExerciseSeriesPks array is null or empty.");
            return null;
        } else {
            int pk = exercisePks.get(currentIndex);
            try {
                exercise = dataAccess.getExerciseByPk(pk);
            } catch (SchemaException e) {
                logger.error(String.format("Could not fetch exercise with pk: %d", pk), e);
                exercise = null;
            }
        }
        return exercise;
    }

    public void loadCurrentExercise() {
        // The timer starts before the fetch, so elapsed time also covers the repository lookup and
        // the view load.
        startTime = new DateTime();
        ILPExercise exercise = getCurrentExercise();
        if (exercise != null) {
            quiz.loadExercise(exercise);
        } else {
            logger.error("Coulc not make current exercise load: no current exercise.");
        }
    }

    /**
     * loadCurrentExercise must have run first, or startTime is null. For example, 2500 ms since
     * loading gives 2.5 seconds.
     */
    public float getElapsedSeconds() {
        DateTime currentTime = new DateTime();
        return (currentTime.getMillis() - startTime.getMillis()) / 1000.0f;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Returns false at the last index, which ends the quiz. With 5 exercises at index 3, completed
     * becomes 4 and the index 4. A further call then returns false and counts all 5 completed.
     */
    public boolean moveToNext() {
        if (exercisePks == null || exercisePks.size() == 0) {
            return false;
        } else {
            // A negative index also returns false, but it does not mark the series as ended.
            if (currentIndex < 0 || currentIndex >= exercisePks.size() - 1) {
                // The last exercise is completed too; the index stays on it.
                if (currentIndex == exercisePks.size() - 1) {
                    seriesEnded = true;
                    quiz.detailViewController.getSession().put("session.quiz.completed.exercises", exercisePks.size());
                }
                return false;
            } else {
                int total = exercisePks.size();
                // Counts the exercise being left: moving from index 0 of 3 gives 1 completed.
                int completed = currentIndex + 1;
                quiz.detailViewController.getSession().put("session.quiz.total.exercises", total);
                quiz.detailViewController.getSession().put("session.quiz.completed.exercises", completed);
                currentIndex++;
                return true;
            }
        }
    }

    public List<Integer> getExercisePks() {
        return exercisePks;
    }

    /**
     * Excludes the current exercise until the series has ended past the last one: subList is a
     * view on the internal list.
     */
    public List<ILPExercise> getCompletedExercises() {
        // With 5 exercises at index 2 and not ended, 2 are completed: the ones at indices 0 and 1.
        int completed = seriesEnded ? exercisePks.size() : currentIndex;
        if (completed == 0) {
            return new ArrayList<>();
        }

        List<Integer> pks = exercisePks.subList(0, completed);
        return BookRepository.getInstance().findExercisesByIds(pks);
    }

    public void setStreak(int value) {
        streak = value;
    }

    public int incrementStreak() {
        return ++streak;
    }

    /**
     * Returns 0 before any score is added. Scores 1, 0.5 and 0 give 1.5 / 3 = 0.5.
     */
    public float getAverageScore() {
        if (scoredCount == 0) {
            return 0.0f;
        }
        return scoreSum/(float) scoredCount;
    }

    public void addScore(float score) {
        scoredCount++;
        scoreSum += score;
    }

    public void recordCorrect() {
        correctCount++;
        updateStatistics();
    }

    public void recordUnsure() {
        unsureCount++;
        updateStatistics();
    }

    public void recordFailed() {
        failedCount++;
        updateStatistics();
    }

    /**
     * The three results are read by position, in the same correct, unsure, failed order as the
     * arguments.
     */
    private void updateStatistics() {
        List<Integer> percents = QuizHelper.computePercentages(correctCount, unsureCount, failedCount);
        quiz.detailViewController.getSession().put("session.quiz.percent.correct", percents.get(0));
        quiz.detailViewController.getSession().put("session.quiz.percent.unsure", percents.get(1));
        quiz.detailViewController.getSession().put("session.quiz.percent.failed", percents.get(2));
    }
}
