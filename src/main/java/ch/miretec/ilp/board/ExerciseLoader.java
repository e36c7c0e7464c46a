package ch.miretec.ilp.board;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.text.AbstractNotifier;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseDifficultyType;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Exercises loader and filter.
 *
 */
public class ExerciseLoader {

    /**
     * Logger.
     */
    private static Logger logger = Logger.getLogger(ExerciseLoader.class);
    
    /**
     * Current issue.
     */
    private ILPIssueDef issue;
    
    /**
     * Group.
     */
    private ExerciseGroup group;
    
    /**
     * Filter string.
     */
    private String searchText;
    
    /**
     * Provided tags.
     */
    private String[] tags;
    
    /**
     * Loaded exercises.
     */
    private List<ILPExercise> exercises;
    
    /**
     * Difficulty level selector.
     */
    private ExerciseDifficultyType difficulty;
    
    /**
     * First external flag.
     */
    private Boolean processed;

    /**
     * Second external flag.
     */
    private Boolean correct;

    /**
     * Attached listener.
     */
    private Listener listener;

    /**
     * Constructor.
     * 
     * @param issue current.
     * @param group current.
     * @param listener to be attached.
     */
    public ExerciseLoader(ILPIssueDef issue, ExerciseGroup group, Listener listener) {
        searchText = null;
        tags = null;
        exercises = new ArrayList<ILPExercise>();
        this.issue = issue;
        this.group = group;
        this.listener = listener;
        BookRepository dao = BookRepository.getInstance();
        try {
            // If tag lookup fails the error is logged and tags stay null, and the loader is still
            // usable.
            setTags(dao.findTags(this.issue, (ILPCourseDef) null));
        } catch (SchemaException ex) {
            logger.error("Could not get categories. " + ex.toString());
        }

    }

    /**
     * @return true or false.
     */
    public boolean isExclusive() {
        return isDifficultyExclusive();
    }

    /**
     * @return true or false.
     */
    public boolean isDifficultyExclusive() {
        // Reads a boolean course property for the current target, defaulting to false. The issue
        // must be non-null here.
        return issue.getCourse().propertyBooleanForTarget_name_defaultValue(
                AppUtils.TargetType.detectCurrent(), "exerciseFilterDifficultyExclusive", false);
    }

    /**
     * Load new set of exercises into listener.
     * 
     * @param allIssues
     *            flag
     */
    public void loadExercises(boolean allIssues) {
        // correct selects which threshold is set. true gives p1 = 0.95 and p2 = null; false
        // gives p1 = null and p2 = 0.95; null leaves both null.
        Float p1 = null, p2 = null;
        if (correct != null) {
            if (correct) {
                p1 = 0.95F;
            } else {
                p2 = 0.95F;
            }
        }

        /*
         * Sort field
         */
        String sortField = issue.getCourse().propertyStringForTarget_name_defaultValue(
                AppUtils.TargetType.detectCurrent(), "exerciseSortField", "order").trim();

        // Without a group nothing is queried, and the listener is not called.
        if (group != null) {
            try {
                // The course scope passes a null issue, and the issue scope passes a null course.
                if (allIssues) {
                    setExercises(BookRepository.getInstance().filterExercises(
                            null, issue.getCourse(), group, sortField, difficulty, isDifficultyExclusive(),
                            searchText, processed, p1, p2));
                } else {
                    setExercises(BookRepository.getInstance().filterExercises(
                            issue, null, group, sortField, difficulty, isDifficultyExclusive(), searchText,
                            processed, p1, p2));
                }
                // An empty result also replaces the stored exercises and goes to the listener.
                listener.onExercisesLoaded(exercises);
            } catch (Exception e) {
                logger.error("Could not get query exercises for issue: " + issue, e);
            }
        }
    }

    /**
     * Asks for confirmation, then deletes the user answers and randomizes the exercises.
     * 
     * @param allIssues all issues?
     */
    public void confirmResetAnswers(final boolean allIssues) {
        AppContext.getInstance().getMenu().showOptions(new AbstractNotifier.SelectionListener() {
            @Override
            public void onIndexSelected(int index) {
                // Index 0 is the "label.ok" option and index 1 is "label.cancel", in the order
                // passed to showOptions. Other indices are ignored.
                switch (index) {
                case 0:
                    // Delete the user answers.
                    BookRepository.getInstance().markAnswersDeleted(issue, AnswerType.ANSWER_TYPE_USER,
                            ExerciseGroup.EXERCISE_GROUP_ANY);

                    // Randomize exercises
                    ILPInitializer.getInstance().randomizeExercises(issue, group);

                    // Touch the issue.
                    try {
                        // A failed touch is only logged; the reload and onResetDone still follow.
                        BookRepository.getInstance().updateTouchDate(issue);
                    } catch (SchemaException e) {
                        logger.error("Could not touch issue " + issue, e);
                    }

                    // Reload the exercises.
                    loadExercises(allIssues);
                    // onResetDone is called only after the reload, so the listener already holds
                    // the new exercises.
                    listener.onResetDone();
                    return;
                case 1:
                    // do nothing
                    return;
                default:
                    break;
                }
            }
        }, "message.confirm.reset.answers", "title.confirmation", "label.ok", "label.cancel");
    }

    /**
     * Load the tags.
     * 
     * @param allIssues
     *            all or current
     */
    public void loadTags(boolean allIssues) {
        BookRepository dao = BookRepository.getInstance();
        try {
            if (allIssues) {
                setTags(dao.findTags((ILPIssueDef) null, issue.getCourse()));
            } else {
                setTags(dao.findTags(issue, (ILPCourseDef) null));
            }
        } catch (SchemaException ex) {
            // The issue may be null here, so the message uses an empty title in that case.
            logger.error("Could not fetch exercise tags of issue: " + (issue != null ? issue.getTitle() : ""), ex);
        }
    }

    /**
     * @param difficulty
     *            difficulty to set.
     */
    public void setDifficulty(ExerciseDifficultyType difficulty) {
        this.difficulty = difficulty;
    }

    /**
     * @param flag
     *            flag.
     */
    public void setProcessed(Boolean flag) {
        this.processed = flag;
    }

    /**
     * @param isCorrect
     *            flag.
     */
    public void setCorrect(Boolean isCorrect) {
        this.correct = isCorrect;
    }

    /**
     * @param searchText
     *            new text.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /**
     * @return tags from settings.
     */
    public String[] getTags() {
        return tags;
    }

    /**
     * @param tags
     *            to be set.
     */
    public void setTags(String[] tags) {
        this.tags = tags;
    }

    /**
     * @return list of exercises.
     */
    public List<ILPExercise> getExercises() {
        return exercises;
    }

    /**
     * @param exercises
     *            to be set.
     */
    public void setExercises(List<ILPExercise> exercises) {
        this.exercises = exercises;
    }

    /**
     * Exercise Loaded listener interface.
     */
    public interface Listener {

        /**
         * Callback when load exercises has finalized.
         * 
         * @param exercises
         *            exercises loaded.
         */
        void onExercisesLoaded(List<ILPExercise> exercises);

        /**
         * Called when the answers have been reset.
         */
        void onResetDone();
    }

}
