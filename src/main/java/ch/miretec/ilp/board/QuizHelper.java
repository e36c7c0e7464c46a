/*
 * Gathers the configured quiz courses and issues from ApplicationSettings and BookRepository. From
 * them it works out which exercises to repeat in three modes: by due date (supermemo), by learning
 * box, or by a user-chosen box. Course and issue lists feed selectSubGroup, which counts exercises
 * per quiz box and picks the box to practise, and getExercisesByMode, which fetches the matching
 * exercises. The status text and hasExercisesToRepeat follow the same path and branch on the
 * configured repetition mode. Statistics helpers turn user answers and ratings into a minimum
 * answer time and three rounded percentages, and small mappers convert between box numbers,
 * levels, labels and the cyclic previous box. Every method is static, and most repository failures
 * skip one course or issue without stopping the rest.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.AppUtils.TargetType;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.board.QuizSession.QuizRepetitionMode;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseSubGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class QuizHelper {

    // Static members

    public static Logger log = Logger.getLogger(QuizHelper.class);

    // Static methods

    /**
     * Collects all configured CourseDefs from settings in a list.
     *
     * @return List of ILPCourseDefs
     */
    public static List<ILPCourseDef> getCourseDefs()
    {
        List<ILPCourseDef> result = new ArrayList<>();
        String[] quizCourses = ApplicationSettings.getInstance().getQuizCourses();

        // An empty setting returns an empty, mutable list at once, so callers downstream simply
        // iterate nothing.
        if (quizCourses.length == 0) {
            return result;
        }

        for (String courseId: quizCourses) {
            // Each setting entry must look like id:reference; the part before the first colon is
            // the course id and the next part the reference. An entry without a colon makes the
            // index 1 access throw ArrayIndexOutOfBoundsException, and text after a second colon
            // is ignored.
            String l_id = courseId.split(":")[0];
            String l_ref = courseId.split(":")[1];
            try {
                // A course whose lookup throws SchemaException is left out without logging, so the
                // result can hold fewer entries than the setting.
                ILPCourseDef courseDef = BookRepository.getInstance().findCourseByIdAndReference(l_id, l_ref);
                result.add(courseDef);
            } catch (SchemaException e) {
            }
        }
        return result;
    }

    /**
     * Collects all IssueDefs of all available CourseDefs in a list.
     *
     * @return List of IssueDefs from all CourseDefs
     */
    public static List<ILPIssueDef> getAllIssueDefs()
    {
        List<ILPIssueDef> result = new ArrayList<>();
        // Settings and repository are read again on every call with nothing cached, so each caller
        // such as getCurrentSubGroup or getDueExercises repeats the full lookup. The result keeps
        // the configured course order, with each course's issues grouped together.
        List<ILPCourseDef> l_courseDefs = getCourseDefs();

        for (ILPCourseDef courseDef: l_courseDefs) {
            result.addAll(getIssueDefs(courseDef));
        }
        return result;
    }

    /**
     * Collects all IssueDefs of the given CourseDef in a list.
     *
     * @param courseDef CourseDef for filtering
     * @return List of IssueDefs from given CourseDef
     */
    public static List<ILPIssueDef> getIssueDefs(ILPCourseDef courseDef)
    {
        // Issue keys come from the settings for this course and are resolved together with its
        // course id and reference; a key that fails with SchemaException is dropped.
        String[] l_issues = ApplicationSettings.getInstance().getQuizIssues(courseDef);
        List<ILPIssueDef> result = new ArrayList<>();

        for (String l_issuePk:l_issues) {
            try {
                ILPIssueDef issueDef = BookRepository.getInstance().findIssueByIds(l_issuePk, courseDef.getCourseId(), courseDef.getReference());
                result.add(issueDef);
            } catch (SchemaException e) {
            }
        }
        return result;
    }

    /**
     * Determines current SubGroup to work on.
     *
     * @return current SubGroup
     */ 
    public static ExerciseSubGroup getCurrentSubGroup()
    {
        // Considers every configured issue, so the chosen box depends only on the learning box
        // setting and on what the boxes currently hold.
        return selectSubGroup(getAllIssueDefs());
    }

    /**
     * Determines next SubGroup with exercises to process.
     *
     * @param issues List of IssueDefs to consider
     * @return currentSubGroup
     */ 
    public static ExerciseSubGroup selectSubGroup(List<ILPIssueDef> issues)
    {
        BookRepository repository = BookRepository.getInstance();
        List<ILPExercise> exercises = new ArrayList<>();

        // Ends as the highest box that holds any exercise; it starts at BOX0, so empty input
        // leaves level 0.
        ExerciseSubGroup currentSubGroup = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0;
        Map<ExerciseSubGroup, Integer> numberOfExercisesOfSubGroups = new HashMap<>();

        // Seeding all four boxes with 0 lets the increment and the later lookups unbox without
        // null checks; no other subgroup ever gets an entry.
        numberOfExercisesOfSubGroups.put(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0, 0);
        numberOfExercisesOfSubGroups.put(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1, 0);
        numberOfExercisesOfSubGroups.put(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX2, 0);
        numberOfExercisesOfSubGroups.put(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX3, 0);

        for (ILPIssueDef issueDef: issues) {
            try {
                // An issue whose exercises cannot be read is skipped and adds nothing to the
                // counts.
                exercises = repository.findExercisesForIssue(issueDef);
            } catch (SchemaException e) {
                continue;
            }
            for (ILPExercise exercise: exercises) {
                ExerciseSubGroup subGroup = exercise.getSubGroup();
                // Exercises with no box are counted as box 0; done exercises and any other
                // subgroup fail the check below and are not counted at all.
                if (subGroup == ExerciseSubGroup.EXERCISE_SUBGROUP_ANY) {
                    subGroup = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0;
                }
                if ((subGroup == ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0) ||
                    (subGroup == ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1) ||
                    (subGroup == ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX2) ||
                    (subGroup == ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX3)) {
                    numberOfExercisesOfSubGroups.put(subGroup, numberOfExercisesOfSubGroups.get(subGroup) + 1);
                    // Example: exercises seen in BOX0, BOX2 and BOX1 in that order raise
                    // currentSubGroup to BOX2 and keep it there.
                    if (getBoxLevel(subGroup) > getBoxLevel(currentSubGroup)) {
                        currentSubGroup = subGroup;
                    }
                }
            }
        }
        // With a concrete box configured, the search starts one box before it and walks backward
        // cyclically until a box holds exercises or the walk returns to the configured box.
        // Example: setting BOX2 with BOX0=3 and BOX1=0 skips the empty BOX1 and picks BOX0.
        // Setting BOX0 with BOX3 empty and BOX2 holding 5 picks BOX2.
        ExerciseSubGroup setting = ApplicationSettings.getInstance().getLearningBoxSubGroup();
        ExerciseSubGroup result;
        if (setting != ExerciseSubGroup.EXERCISE_SUBGROUP_ANY) {
            result = getPreviousSubGroup(setting);
            while ((numberOfExercisesOfSubGroups.get(result) == 0) && (result != setting)) {
                result = getPreviousSubGroup(result);
            }
            // Caps the choice at the highest filled box. Example: setting BOX1 with all boxes
            // empty cycles BOX0, BOX3, BOX2 back to BOX1, but currentSubGroup is still BOX0, so
            // BOX0 is returned.
            if (getBoxLevel(result) > getBoxLevel(currentSubGroup)) {
                result = currentSubGroup;
            }
        } else if (numberOfExercisesOfSubGroups.get(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX3) > 0) {
            result = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX3;
        } else if (numberOfExercisesOfSubGroups.get(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX2) > 0) {
            result = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX2;
        } else if (numberOfExercisesOfSubGroups.get(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1) > 0) {
            result = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1;
        } else if (numberOfExercisesOfSubGroups.get(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0) > 0) {
            result = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0;
        } else {
            result = ExerciseSubGroup.EXERCISE_SUBGROUP_ANY;
        }
        return result;
    }

    /**
     * Determines next due date.
     *
     * @param daysFromToday number of days from today
     * @return date and time of next due
     */
    public static DateTime getNextDueTime(int daysFromToday)
    {
        try {
            // Passes the day offset and all configured issues to the repository; a SchemaException
            // turns into null, which getStatusText shows as an empty date.
            return BookRepository.getInstance().findDueDate(daysFromToday, getAllIssueDefs());
        } catch (SchemaException e) {
            return null;
        }
    }

    /**
     * Fetches list of exercises to repeat related to selected IssueDefs and mode.
     *
     * @param issues List of IssueDefs to consider
     * @param mode Repeat mode, e.g. supermemo or learning box
     * @param repetitionQuizBox Current quiz box
     * @return exercises
     */ 
    public static List<ILPExercise> getExercisesByMode(List<ILPIssueDef> issues, 
            QuizRepetitionMode mode, ExerciseSubGroup repetitionQuizBox)
    {
        BookRepository repository = BookRepository.getInstance();
        List<ILPExercise> exercises = new ArrayList<>();
        List<ILPExercise> localExercises;

        // Modes are compared by identity, so null or an unlisted mode reaches the last branch,
        // logs an error and returns an empty list.
        if (mode == QuizRepetitionMode.QUIZ_REPETITION_MODE_TYPE_SUPERMEMO) {
            for (ILPIssueDef issueDef: issues) {
                // Use supermemo due date
                try {
                    // Supermemo mode ignores boxes (ANY) and passes the current time, the only
                    // branch that gives the filter a date; an issue that fails is skipped.
                    localExercises = repository.findExercisesFiltered(
                            issueDef, null, "", null, null, ExerciseSubGroup.EXERCISE_SUBGROUP_ANY, new DateTime());
                    exercises.addAll(localExercises);
                } catch (SchemaException e) {
                }
            }
        } else if (mode == QuizRepetitionMode.QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX) {
            // Use first Box with exercises
            ExerciseSubGroup currentSubGroup = selectSubGroup(issues);
            // The box is chosen once from the same issue list, so every issue is filtered by one
            // box, which is ANY when all boxes are empty.
            for (ILPIssueDef issueDef: issues) {
                try {
                    localExercises = repository.findExercisesFiltered(
                            issueDef, null, "", null, null, currentSubGroup, null);
                    exercises.addAll(localExercises);
                } catch (SchemaException e) {
                }
            }
        } else if (mode == QuizRepetitionMode.QUIZ_REPETITION_MODE_TYPE_USER) {
            // Iterate over all selected issues and perform filtered repeat
            // with configured repetitionQuizBox
            for (ILPIssueDef issueDef: issues) {
                try {
                    // User mode uses the caller's box as given; neither box mode passes a date.
                    localExercises = repository.findExercisesFiltered(
                            issueDef, null, "", null, null, repetitionQuizBox, null);
                    exercises.addAll(localExercises);
                } catch (SchemaException e) {
                }
            }
        } else {
            // This branch logs through QuizSession.logger rather than the class's own log field.
            QuizSession.logger.error(String.format(Locale.ENGLISH, "Undefined repetitionType: %s", mode));
        }
        return exercises;

    }

    /**
     * Fetches list of exercise IDs according to issues and groups.
     * 
     * @param exerciseGroups Groups relevant for query
     *
     * @return list of exercise IDs
     */
    public static List<Integer> fetchExercisePks(List<ILPIssueDef> issues, List<ExerciseGroup> exerciseGroups)
    {
        BookRepository repository = BookRepository.getInstance();
        List<Integer> exercisePks = new ArrayList<>();

        // Ids are appended in issue order with no deduplication; a failing issue is logged as a
        // warning with its title, then skipped.
        for (ILPIssueDef issueDef: issues) {
            try {
                List<Integer> localPks = repository.findExerciseIds(issueDef, null, exerciseGroups, null);
                exercisePks.addAll(localPks);
            } catch (SchemaException e) {
                log.warn("Could not fetch exercise pks from issue: " + issueDef.getTitle(), e); 
            }
        }
        return exercisePks;
    }
    
    /**
     * Fetches the exercises of all configured issues that lie in the given box, with no date
     * filter; a SchemaException drops only that issue.
     */
    public static List<ILPExercise> getExercisesInSubGroup(ExerciseSubGroup subGroup)
    {
        BookRepository repository = BookRepository.getInstance();
        List<ILPExercise> exercises = new ArrayList<>();
        List<ILPExercise> localExercises;

            for (ILPIssueDef issueDef: getAllIssueDefs()) {
                try {
                    localExercises = repository.findExercisesFiltered(
                            issueDef, null, "", null, null, subGroup, null);
                    exercises.addAll(localExercises);
                } catch (SchemaException e) {
                }
            }
        return exercises;
    }

    /**
     * Runs the supermemo fetch over all configured issues; the box argument is not read in that
     * mode.
     */
    public static List<ILPExercise> getDueExercises()
    {
        return getExercisesByMode(getAllIssueDefs(), 
                                            QuizRepetitionMode.QUIZ_REPETITION_MODE_TYPE_SUPERMEMO, 
                                            ExerciseSubGroup.EXERCISE_SUBGROUP_ANY);
    }

    /**
     * Builds a mode label, followed for the time and box modes by a line break and a detail line.
     * html selects "<br />", otherwise "\n\r" is used. Null or an unlisted mode yields an empty
     * string.
     */
    public static String getStatusText(boolean html)
    {
        StringBuilder result = new StringBuilder(200);
        String lineBreak;
        String description = "";

        if (html) {
            lineBreak = "<br />";
        } else {
            lineBreak = "\n\r";
        }

        QuizRepetitionMode mode = ApplicationSettings.getInstance().getQuizRepetitionMode();
        if (mode == QuizRepetitionMode.QUIZ_REPETITION_MODE_TYPE_SUPERMEMO) {
            List<ILPExercise> exercises = getDueExercises();
            if (exercises.size() > 0) {
                // Example: 4 due exercises give the localized label, a colon and 4.
                description = String.format("%s: %d", 
                        Localizer.getText("quiz.label.readyToProcessNow"), exercises.size());
            } else {
                // With nothing due, 3 is passed as the day offset to getNextDueTime, and a null
                // result is shown as an empty date.
                DateTime nextDueTime = getNextDueTime(3);
                String formattedDate = (nextDueTime != null) ? NumberParser.formatDate(nextDueTime.toDate()) : "";
                description = String.format("%s: %s", Localizer.getText("quiz.label.nextExercisesDue"), formattedDate);
            }
            result.append(Localizer.getText("quiz.label.mode.time"));
            result.append(lineBreak);
            result.append(description);
        } else if (mode == QuizRepetitionMode.QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX) {
            // The box is counted once by getCurrentSubGroup and its exercises are fetched again,
            // so the repository is queried twice. Example detail: the planned-series label, the
            // box label and the count in brackets, such as (12).
            ExerciseSubGroup currentSubGroup = getCurrentSubGroup();
            List<ILPExercise> exercises = getExercisesInSubGroup(currentSubGroup);

            description = String.format("%s: %s (%d)", Localizer.getText("quiz.label.plannedSeries"),
                    getSubGroupLabel(currentSubGroup), exercises.size());
            result.append(Localizer.getText("quiz.label.mode.repeat"));
            result.append(lineBreak);
            result.append(description);
        } else if (mode == QuizRepetitionMode.QUIZ_REPETITION_MODE_TYPE_USER) {
            // Custom mode shows only its label, with no line break or detail.
            result.append(Localizer.getText("quiz.label.mode.custom"));
        }
        return result.toString();
    }

    /**
     * User mode always gives true and any other unlisted mode false. The two automatic modes give
     * true only when the same queries as getStatusText find exercises, so the initial true is
     * always overwritten.
     */
    public static boolean hasExercisesToRepeat()
    {
        boolean result = true;
        QuizRepetitionMode mode = ApplicationSettings.getInstance().getQuizRepetitionMode();
        if (mode == QuizRepetitionMode.QUIZ_REPETITION_MODE_TYPE_SUPERMEMO) {
            result = (getDueExercises().size() > 0);
        } else if (mode == QuizRepetitionMode.QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX) {
            ExerciseSubGroup subGroup = getCurrentSubGroup();
            List<ILPExercise> exercises = getExercisesInSubGroup(subGroup);
            result = exercises.size() > 0;
        } else {
            result = (mode == QuizRepetitionMode.QUIZ_REPETITION_MODE_TYPE_USER);
        }
        return result;
    }
    
    /**
     * Scans the user answers of all given exercises and returns the smallest positive answer time
     * in seconds; 0 means no timed answer was found. Example: times null, 0, 4.5 and 2.0 give 2.0.
     * An exercise whose answers cannot be read adds nothing.
     */
    public static float getMinAnswerTimeSecs(List<ILPExercise> exercises)
    {
        float result = 0f;
        float time;
        List<ILPAnswer> answers;
        for (ILPExercise exercise: exercises) {
            try {
                answers = BookRepository.getInstance().findExerciseAnswers(ILPAnswer.AnswerType.ANSWER_TYPE_USER, exercise);
            } catch (SchemaException e) {
                answers = new ArrayList<>();
            }
            for (ILPAnswer answer: answers) {
                time = (answer.getAnswerTimeSecs() != null ? answer.getAnswerTimeSecs() : 0f);
                // While result is still 0 no time has been taken yet, so the first positive time
                // is accepted without comparison.
                if ((time > 0f) && ((result == 0f) || (result > time))) {
                    result = time;
                }
            }
        }
        return result;
    }

    /**
     * Ratings within 0.001 of 1 count as correct, within 0.001 of 0 or missing as failed, and
     * anything else as unsure. Example: ratings 1.0, 0.5 and null give one of each.
     */
    public static List<Integer> getRatingPercentages(List<ILPExercise> exercises)
    {
        int correct = 0;
        int unsure = 0;
        int failed = 0;
        for (ILPExercise exercise: exercises) {
            float rating = (exercise.getRating() != null ? exercise.getRating() : 0f);
            if (Math.abs(1f - rating) < 0.001) {
                correct++;
            } else if (Math.abs(rating) < 0.001) {
                failed++;
            } else {
                unsure++;
            }
        }
        return computePercentages(correct, unsure, failed);
    }

    /**
     * Returns three percentages in the order correct, unsure, failed; all counts zero logs a
     * warning and returns 0, 0, 0 without dividing.
     */
    public static List<Integer> computePercentages(int correct, int unsure, int failed)
    {
        List<Integer> result = new ArrayList<>();
        int total = correct + unsure + failed;
        if (total != 0) {
            // Float division keeps the fractions for rounding; counts 1, 1, 4 give 16.67, 16.67,
            // 66.67.
            float a_correct = 100f * correct / total;
            float a_unsure = 100f * unsure / total;
            float a_failed = 100f * failed / total;
            result.addAll(roundPercentages(a_correct, a_unsure, a_failed));
        } else { 
            QuizSession.logger.warn("Total of given correct, unsure and failed exercises is 0.");
            result.add(0); result.add(0); result.add(0);
        }
        return result;
    }

    /**
     * Rounds the given float percent values according to mathematical rules and 
     * returns list of rounded values in order [correct, unsure, failed].
     * Unless all three rounded values are equal, they are adjusted so that
     * their sum is 100.
     *
     * @param correct part of the total in percent
     * @param unsure part of the total in percent
     * @param failed part of the total in percent
     * @return list of rounded percent values
     */
    public static List<Integer> roundPercentages(float correct, float unsure, float failed)
    {
        List<Integer> result = new ArrayList<>();
        // Math.round rounds halves upward, so 12.5 becomes 13.
        int iCorrect = Math.round(correct);
        int iUnsure = Math.round(unsure);
        int iFailed = Math.round(failed);
        // Three equal values, such as 33, 33, 33 from counts 1, 1, 1, are returned unchanged even
        // though they sum to 99.
        if ((iCorrect != iUnsure) || (iUnsure != iFailed)) {
            // When exactly two values agree, the odd one takes the rounding error: 17, 17, 67
            // becomes 17, 17, 66.
            if ((iCorrect == iUnsure) && (iUnsure != iFailed)) {
                iFailed = 100 - iCorrect - iUnsure;
            } else if ((iCorrect == iFailed) && (iCorrect != iUnsure)) {
                iUnsure = 100 - iCorrect - iFailed;
            } else if ((iUnsure == iFailed) && (iCorrect != iUnsure)) {
                iCorrect = 100 - iUnsure - iFailed;
            } else {
                // When all three differ, a nonzero unsure value takes the difference. Otherwise
                // correct takes a positive difference and failed a negative one, each falling back
                // to the other, and a difference of 0 changes nothing. Example: counts 1, 3, 4
                // give 12.5, 37.5, 50, rounded to 13, 38, 50; the difference -1 makes unsure 37.
                int diff = 100 - (iCorrect + iUnsure + iFailed);
                if ((iUnsure != 0) && (diff != 0)) {
                    iUnsure += diff;
                } else if ((diff > 0) && (iCorrect < 100)) {
                    iCorrect += diff;
                } else if ((diff < 0) && (iFailed > 0)) {
                    iFailed += diff;
                } else if ((diff > 0) && (iFailed < 100)) {
                    iFailed += diff;
                } else if ((diff < 0) && (iCorrect > 0)) {
                    iCorrect += diff;
                }
            }
        }
        result.add(iCorrect); 
        result.add(iUnsure); 
        result.add(iFailed);
        return result;
    }

    /**
     * Transforms integer value into ExerciseSubGroup.
     *
     * @param n quiz box number
     *
     * @return ExerciseSubGroup
     */
    public static ExerciseSubGroup toSubGroup(int n)
    {
        // Maps 0 to 3 to the boxes and -1 to done, and every other number falls back to ANY;
        // getBoxLevel reverses this except that ANY and BOX0 both have level 0.
        ExerciseSubGroup result; 
        switch (n) {
            case 0:
                result = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0;
                break;
            case 1:
                result = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1;
                break;
            case 2:
                result = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX2;
                break;
            case 3:
                result = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX3;
                break;
            case -1:
                result = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_DONE;
                break;
            default:
                result = ExerciseSubGroup.EXERCISE_SUBGROUP_ANY;
        }
        return result;
    }

    public static String getSubGroupLabel(ExerciseSubGroup subGroup)
    {
        String result = "";
        // An enum value without a case keeps the empty string.
        switch (subGroup) {
            case EXERCISE_SUBGROUP_ANY:
                result = Localizer.getText("quiz.label.repetition.quizBox.any");
                break;
            case EXERCISE_SUBGROUP_QUIZ_BOX0:
                result = Localizer.getText("quiz.label.repetition.quizBox.0");
                break;
            case EXERCISE_SUBGROUP_QUIZ_BOX1:
                result = Localizer.getText("quiz.label.repetition.quizBox.1");
                break;
            case EXERCISE_SUBGROUP_QUIZ_BOX2:
                result = Localizer.getText("quiz.label.repetition.quizBox.2");
                break;
            case EXERCISE_SUBGROUP_QUIZ_BOX3:
                result = Localizer.getText("quiz.label.repetition.quizBox.3");
                break;
            case EXERCISE_SUBGROUP_QUIZ_DONE:
                result = Localizer.getText("quiz.label.repetition.quizBox.done");
                break;
        }
        return result;
    }

    /**
     * BOX0 and ANY both yield 0 and done yields -1, so done ranks below every box in
     * selectSubGroup's level comparisons.
     */
    public static int getBoxLevel(ExerciseSubGroup subGroup)
    {
        int result = 0;
        switch (subGroup) {
            case EXERCISE_SUBGROUP_QUIZ_BOX1:
                result = 1;
                break;
            case EXERCISE_SUBGROUP_QUIZ_BOX2:
                result = 2;
                break;
            case EXERCISE_SUBGROUP_QUIZ_BOX3:
                result = 3;
                break;
            case EXERCISE_SUBGROUP_QUIZ_DONE:
                result = -1;
                break;
        }
        return result;
    }

    /**
     * Steps one box back cyclically, BOX3 to BOX2 to BOX1 to BOX0 and back to BOX3; every other
     * value maps to itself.
     */
    public static ExerciseSubGroup getPreviousSubGroup(ExerciseSubGroup subGroup)
    {
        ExerciseSubGroup result;
        switch (subGroup) {
            case EXERCISE_SUBGROUP_QUIZ_BOX0:
                result = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX3;
                break;
            case EXERCISE_SUBGROUP_QUIZ_BOX1:
                result = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0;
                break;
            case EXERCISE_SUBGROUP_QUIZ_BOX2:
                result = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1;
                break;
            case EXERCISE_SUBGROUP_QUIZ_BOX3:
                result = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX2;
                break;
            default:
                result = subGroup;
        }
        return result;
    }

    /**
     * Collects configured exercise group ids into list for the given courseDef.
     * @param courseDef the course the groups are involved in 
     * @return list of exercise groups
     */
    public static List<ExerciseGroup> getExerciseGroupsForQuiz(ILPCourseDef courseDef)
    {
        ApplicationSettings.getInstance().getDashboardWidgets(courseDef);
        // Reads the exerciseGroupsForQuiz course property as a comma-separated id list, empty by
        // default. Each entry is parsed with -1 as the fallback, and negative values are dropped,
        // so "3,-2,5" yields groups 3 and 5.
        String groupIds = courseDef.propertyStringForTarget_name_defaultValue(
                TargetType.TARGET_TYPE_ALL, "exerciseGroupsForQuiz", "");
        List<ExerciseGroup> result = new ArrayList<>();
        String[] groupIdsArray = groupIds.split(",");
        int groupId;
        for (String groupIdString: groupIdsArray) {
            groupId = NumberParser.parseInt(groupIdString, -1);
            if (groupId >= 0) {
                // Groups keep the order of the property text, and a repeated id is added again.
                result.add(ExerciseGroup.get(groupId));
            }
        }
        return result;
    }

    /**
     * Compares all exercise groups of issues with the given list of exercise groups 
     * and returns first issue with an exercise equal to one in the list.
     *
     * @param courseDef current course
     * @param groups list of groups for comparison
     * @return first issue with an exercise having group id equal to one in the list.
     */
    public static ILPIssueDef findIssueInGroups(ILPCourseDef courseDef, List<ExerciseGroup> groups)
    {
        BookRepository repository = BookRepository.getInstance();
        // Issues come in the order the repository returns for the ZTOUCHDATE key and the false
        // flag. The first one there with a matching exercise wins, and null means no issue matched
        // or the course has none.
        List<ILPIssueDef> issues = repository.findIssues(courseDef, "ZTOUCHDATE", false, null);

        for (ILPIssueDef issueDef: issues) {
            if (hasExerciseInGroups(issueDef, groups)) {
                return issueDef;
            }
        }
        return null;
    }

    /**
     * Compares all exercise groups of given issue with the given list of exercise groups 
     * and returns true if any one of them matches.
     *
     * @param issueDef issue to investigate
     * @param groups list of groups for comparison
     * @return true if any exercise in issuedef is equal to one in the list and false otherwise
     */
    public static boolean hasExerciseInGroups(ILPIssueDef issueDef, List<ExerciseGroup> groups)
    {
        // Matching relies on List.contains, that is equals on ExerciseGroup, over the issue's own
        // exercise list; an empty group list always gives false.
        for (ILPExercise exercise: issueDef.getExercises()) {
            if (groups.contains(exercise.getExerciseGroup())) {
                return true;
            }
        }
        return false;
    }
}
