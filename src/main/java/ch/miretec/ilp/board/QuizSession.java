/*
 * Runs one quiz over a set of exercises. start prepares the global settings and hands off to
 * QuizProgress.startSeries, which calls back loadExercise to show each exercise in the
 * ExerciseView. When the user rates an exercise, submitScore updates the series and global
 * statistics and reschedules the exercise. It does this either by an easiness and interval
 * calculation or by moving the exercise between learning boxes, and then persists the answer and
 * the exercise. continueQuiz advances to the next exercise or calls finishQuiz, which sends a
 * quizFinished event. The two enums map stored integers to a repetition mode and an exercise
 * order.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.annotation.cards.CardsAnnotationStrategy;
import ch.miretec.ilp.board.render.MessageBox;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseSubGroup;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.sql.SQLException;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class QuizSession {
    static Logger logger = Logger.getLogger(QuizSession.class);

    /**
     * Holds the learning-box subgroup that start saved when the setting was ANY; finishQuiz
     * restores it. Null means there is nothing to restore.
     */
    private ExerciseSubGroup subGroup = null;

    /**
     * When true, the first start only shows the warning and clears the flag, so a second start
     * runs the quiz.
     */
    private boolean resetPending = false;

    /**
     * Progress reaches detailViewController through this object; the constructor sets that field
     * before any progress method runs.
     */
    QuizProgress progress = new QuizProgress(this);

    ExerciseView detailViewController;

    public QuizSession(ExerciseView detailViewController, boolean mustBeReset) {
        this.detailViewController = detailViewController;
        this.resetPending = mustBeReset;
    }


    public void setExercisePks(List<Integer> list) {
        progress.setExercisePks(list);
    }

    public void start() {
        if (resetPending) {
            showResetWarning();
            logger.info("Showing reset warning before quiz launch");
            return;
        }

        // While the quiz runs, an ANY setting is replaced by QUIZ_BOX1, and the original value is
        // kept in subGroup.
        if (ApplicationSettings.getInstance().getLearningBoxSubGroup().equals(ExerciseSubGroup.EXERCISE_SUBGROUP_ANY)) {
            subGroup = ApplicationSettings.getInstance().getLearningBoxSubGroup();
            ApplicationSettings.getInstance().setLearningBoxSubGroup(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1);
        }

        QuizExerciseOrder order = ApplicationSettings.getInstance().getQuizExerciseOrder();

        // A negative current average is not carried over. Otherwise, for example, 0.75 becomes the
        // last-series average before the current one is reset to 0.
        float lastAverage = ApplicationSettings.getInstance().getAverageScoreCurrentSeries();
        if (lastAverage >= 0.0f) {
            ApplicationSettings.getInstance().setAverageScoreLastSeries(lastAverage);
        }
        ApplicationSettings.getInstance().setAverageScoreCurrentSeries(0.0f);

        detailViewController.getSession().put("session.quiz.mode", true);
        progress.startSeries(order);
    }

    public void continueQuiz() {
        // The state is removed before moving on, because getCurrentExercise still reads the old
        // index here.
        AppState.getInstance().removeExerciseState(progress.getCurrentExercise());

        if (progress.moveToNext()) {
            progress.loadCurrentExercise();
        } else {
            logger.info("Continue quiz: no exercise left, quiz has finished.");
            finishQuiz();
        }
    }

    public void finishQuiz() {
        detailViewController.webView.runScript("");
        // The saved subgroup goes back only in learning-box mode and only if start saved one.
        if (ApplicationSettings.getInstance().getQuizRepetitionMode().equals(QuizRepetitionMode.QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX) && subGroup != null) {
            ApplicationSettings.getInstance().setLearningBoxSubGroup(subGroup);
        }

        Map<String, Object> map = new HashMap<>();
        map.put("exercisePks", progress.getExercisePks());
        map.put("detailViewController", detailViewController);
        AppState.getInstance().getEnvironment().sendEvent("quizFinished", map);
    }

    public void submitScore(float score) {
        // Elapsed time is taken first, before the statistics and repository work add to it.
        float answerTime = progress.getElapsedSeconds();
        updateStatistics(score);

        // A current exercise is required here. getCurrentExercise is called again further down,
        // and each call queries the repository.
        ILPQuestion question = progress.getCurrentExercise().getFirstQuestion();
        ILPAnswer previousAnswer;
        ILPAnswer currentAnswer;
        try {
            // The existing answer is looked up before getOrCreateAnswer. On the first answer,
            // previousAnswer is null, and the update methods then fall back to their defaults.
            previousAnswer = BookRepository.getInstance().findAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_USER, 0, question);
            currentAnswer = BookRepository.getInstance().getOrCreateAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_USER, 0, question);
        } catch (SchemaException e) {
            logger.error("Could not fetch or create answer for question with pk: " + question.getPk() + ". Will not set rating for current exercise.", e);
            return;
        }

        // Any other mode, such as UNDEFINED, skips rescheduling, but the answer and the exercise
        // are still saved.
        if (ApplicationSettings.getInstance().getQuizRepetitionMode() == QuizRepetitionMode.QUIZ_REPETITION_MODE_TYPE_SUPERMEMO) {
            updateSuperMemo(score, answerTime, previousAnswer, currentAnswer);
        } else if (ApplicationSettings.getInstance().getQuizRepetitionMode() == QuizRepetitionMode.QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX || ApplicationSettings.getInstance().getQuizRepetitionMode() == QuizRepetitionMode.QUIZ_REPETITION_MODE_TYPE_USER) {
            updateLearningBoxWithScore(score, answerTime, previousAnswer, currentAnswer);
        }
        try {
            PersistenceManager.getInstance().getAnswerDao().update(currentAnswer);
        } catch (SQLException e) {
            logger.error("Could not update answer with pk: " + currentAnswer.getPk(), e);
        }

        progress.getCurrentExercise().setLastAccess(new Date());
        progress.getCurrentExercise().setRating(score);

        try {
            PersistenceManager.getInstance().getExerciseDao().update(progress.getCurrentExercise());
        } catch (Exception ex) {
            logger.error("Could not store exercise: " + progress.getCurrentExercise().getExerciseId(), ex);
        }
    }

    private void updateMaxCompleted() {
        // The current index is the number of exercises before the current one, so at index 4 the
        // record can become 4.
        int completed = progress.getCurrentIndex();
        if (completed > ApplicationSettings.getInstance().getLongestExerciseSeries()) {
            ApplicationSettings.getInstance().setLongestExerciseSeries(completed);
        }
    }

    private void updateStatistics(float score) {
        updateCounters(score);
        updateStreak(score);
        updateMaxCompleted();
        updateAverageScore(score);
    }

    private void updateCounters(float score) {
        // A score within 0.001 of 1 counts as correct and one within 0.001 of 0 as failed;
        // anything else, such as 0.5, counts as unsure.
        if (Math.abs(1.0f - score) < 0.001) {
            progress.recordCorrect();
            ApplicationSettings.getInstance().incrementCorrectExercises();
        } else if (Math.abs(score) < 0.001) {
            progress.recordFailed();
            ApplicationSettings.getInstance().incrementFailedExercises();
        } else {
            progress.recordUnsure();
            ApplicationSettings.getInstance().incrementUnsureExercises();
        }
    }

    private void updateStreak(float score) {
        // A correct answer extends the streak and may raise the stored highest streak; any other
        // score resets it to 0.
        if (Math.abs(1.0f - score) < 0.001) {
            int streak = progress.incrementStreak();
            if (streak > ApplicationSettings.getInstance().getHighestSuccessiveCorrect()) {
                ApplicationSettings.getInstance().setHighestSuccessiveCorrect(streak);
            }
        } else {
            progress.setStreak(0);
        }
    }

    private void updateAverageScore(float score) {
        progress.addScore(score);
        float average = progress.getAverageScore();
        ApplicationSettings.getInstance().setAverageScoreCurrentSeries(average);
    }

    /**
     * Shows a localized info box, then loads the reset-warning HTML rendered by the cards
     * strategy. Clearing the flag lets the next start proceed.
     */
    private void showResetWarning() {
        CardsAnnotationStrategy cards = new CardsAnnotationStrategy(null, detailViewController);
        String text;
        String title;
        title = Localizer.getText("quiz.message.resetWarning.title");
        text = Localizer.getText("quiz.message.resetWarning.text");
        MessageBox box = new MessageBox(title, text, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_INFO, false);
        detailViewController.showMessage(box);
        String js = cards.renderResetWarning();
        detailViewController.webView.loadHtml(js);
        resetPending = false;
    }

    protected void loadExercise(ILPExercise exercise) {
        // A null exercise ends the quiz through the same event as finishQuiz, but the event
        // carries no exercisePks entry.
        if (exercise == null) {
            logger.error("Loading exercise not possible. Exercise is null. Finish Quiz.");
            Map<String, Object> envData = new HashMap<>();
            envData.put("detailViewController", detailViewController);
            AppState.getInstance().getEnvironment().sendEvent("quizFinished", envData);
            return;
        }

        BookSession.getInstance().setIssue(exercise.getIssue());
        AppState.getInstance().putExerciseState(exercise, null);
        detailViewController.loadExercise(exercise, true);
    }


    /**
     * The box comes from the previous answer's exercise, or box 0 when there is none. From box 2 a
     * score of 1 moves to box 3, and from box 3 to done. A score of 0 at box 0 stays at 0.
     */
    public void updateLearningBoxWithScore(float score, float answerTime, ILPAnswer previousAnswer, ILPAnswer currentAnswer) {
        currentAnswer.setScore(score);
        currentAnswer.setAnswerTimeSecs(answerTime);
        // Only an exact 1.0 is marked correct, while box movement uses a 0.0001 tolerance.
        currentAnswer.setCorrect(score == 1.0);

        ILPExercise exercise = currentAnswer.getQuestion().getExercise();
        ExerciseSubGroup currentSubGroup;

        if (previousAnswer != null && previousAnswer.getQuestion().getExercise().getSubGroup() != null) {
            currentSubGroup = previousAnswer.getQuestion().getExercise().getSubGroup();
        } else {
            currentSubGroup = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0;
        }

        // failed moves one box back, unsure stays, correct moves one box forward until done
        final int box = QuizHelper.getBoxLevel(currentSubGroup);
        if (Math.abs(score) <= 0.0001) {
            int newValue = Math.max(0, box - 1);
            exercise.setSubGroup(QuizHelper.toSubGroup(newValue));
            logger.debug(String.format(Locale.ENGLISH, "Moving exercise %s back to box: %d", exercise.getTitle(), newValue));
        } else if (score > 0.0001 && score < 0.9999) {
            // An unsure score writes back the same subgroup code, so the box does not change.
            exercise.setSubGroupCode(currentSubGroup.getCode());
            logger.debug(String.format(Locale.ENGLISH, "Exercise %s remaining at box: %d", exercise.getTitle(), box));
        } else if (Math.abs(score - 1.0f) <= 0.0001) {
            int newIndex = box + 1;

            if (newIndex <= 3) {
                exercise.setSubGroup(QuizHelper.toSubGroup(newIndex));
                logger.debug(String.format(Locale.ENGLISH, "Moving exercise %s forward to box: %d", exercise.getTitle(), newIndex));
            } else {
                exercise.setProcessed(true);
                currentAnswer.getQuestion().setAnswered(true);
                exercise.setSubGroup(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_DONE);
                logger.debug(String.format("Exercise %s finished", exercise.getTitle()));
            }
        } else {
            // Scores outside these bands, such as 1.5 or -0.5, only log a warning and leave the
            // box unchanged.
            logger.warn(String.format(Locale.ENGLISH, "Invalid score for updateExerciseLearningBoxWithScore: %f", score));
        }
    }

    public void updateSuperMemo(float score, float answerTime, ILPAnswer previousAnswer, ILPAnswer currentAnswer) {
        // Without earlier values, easiness defaults to 2.5 and the interval to 1 day.
        int quality = determineQuality(score, answerTime);

        float easyness;
        float previousRepetition;
        float newEasyness;
        float newRepetition;

        if (previousAnswer != null && previousAnswer.getEasyness() != null) {
            easyness = previousAnswer.getEasyness();
        } else {
            easyness = 2.5f;
        }

        if (previousAnswer != null && previousAnswer.getRepetitionInDays() != null) {
            previousRepetition = previousAnswer.getRepetitionInDays();
        } else {
            previousRepetition = 1.0f;
        }

        // SuperMemo easiness factor update, bounded below by 1.3
        newEasyness = easyness + (0.1f - (5.0f - quality) * (0.08f + (5.0f - quality) * 0.02f));

        if (newEasyness < 1.3) {
            newEasyness = 1.3f;
        }

        // Quality below 3 resets the interval to 1 day. Otherwise the previous interval is
        // multiplied by the old easiness, not the new one, so 1 day times 2.5 gives 2.5 days.
        if (quality < 3) {
            newRepetition = 1.0f;
        } else {
            newRepetition = previousRepetition * easyness;
        }

        currentAnswer.setEasyness(newEasyness);
        currentAnswer.setRepetitionInDays(newRepetition);
        currentAnswer.setScore(score);
        currentAnswer.setAnswerTimeSecs(answerTime);
        currentAnswer.setCorrect(score == 1.0);

        DateTime dueDate = new DateTime();
        // Converts days to milliseconds, so 2.5 days adds 216,000,000 ms to now.
        dueDate = dueDate.withDurationAdded((long) (3600.0f * newRepetition * 24.0f * 1000.0f), 1);
        currentAnswer.getQuestion().getExercise().setDueDate(dueDate);

        logger.debug(String.format(Locale.ENGLISH, "Updating exercise with score: %s, from easyness: %f to easyness: %f, from repetition: %f days to repetition: %f days, dueDate: %s, with quality: %d. Score: %f, answerTime: %fs",
                currentAnswer.getQuestion().getExercise().getTitle(), easyness, newEasyness, previousRepetition, newRepetition, currentAnswer.getQuestion().getExercise().getDueDate(), quality, score, answerTime));
    }

    /**
     * Exact scores 1 and 0.5 are split by answer time; for example, 1 in 4 s gives 4 and 0.5 in 3
     * s gives 2. Any other score except 0, such as 0.25, is logged and gets 3.
     */
    public int determineQuality(float score, float answerTime) {
        if (score == 1.0f && answerTime <= 2.0f) {
            return 5;
        } else if (score == 1.0f && answerTime <= 6.0f) {
            return 4;
        } else if (score == 1.0f && answerTime > 6.0f) {
            return 3;
        } else if (score == 0.5f && answerTime < 5.0f) {
            return 2;
        } else if (score == 0.5f && answerTime >= 5.0f) {
            return 1;
        } else if (score == 0.0f) {
            return 0;
        } else {
            logger.debug(String.format(Locale.ENGLISH, "Invalid values to determine quality. Score=%f, answerTime=%f", score, answerTime));
        }
        return 3;

    }

    public enum QuizRepetitionMode{
        QUIZ_REPETITION_MODE_TYPE_UNDEFINED(0),
        QUIZ_REPETITION_MODE_TYPE_SUPERMEMO(1),
        QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX(2),
        QUIZ_REPETITION_MODE_TYPE_USER(3);

        private int value;
        private static final Map<Integer, QuizRepetitionMode> valueMap = new HashMap<>();

        static {
            for (QuizRepetitionMode mode : EnumSet.allOf(QuizRepetitionMode.class)) {
                valueMap.put(mode.getValue(), mode);
            }
        }

        QuizRepetitionMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Unknown stored values, such as 7, fall back to SUPERMEMO.
         */
        public static QuizRepetitionMode fromValue(int value) {
            QuizRepetitionMode result = valueMap.get(value);
            if (result == null) {
                return QUIZ_REPETITION_MODE_TYPE_SUPERMEMO;
            }
            return result;
        }
    }

    public enum QuizExerciseOrder {
        QUIZ_EXERCISE_ORDER_TYPE_RANDOM(0),
        QUIZ_EXERCISE_ORDER_TYPE_SEQUENCE(1);

        private static final Map<Integer, QuizExerciseOrder> valueMap = new HashMap<>();
        private int value;

        static {
            for (QuizExerciseOrder mode : EnumSet.allOf(QuizExerciseOrder.class)) {
                valueMap.put(mode.getValue(), mode);
            }
        }

        QuizExerciseOrder(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Unknown stored values fall back to RANDOM.
         */
        public static QuizExerciseOrder fromValue(int value){
            QuizExerciseOrder result = valueMap.get(value);
            if (result == null) {
                return QUIZ_EXERCISE_ORDER_TYPE_RANDOM;
            }
            return result;
        }
    }
}
