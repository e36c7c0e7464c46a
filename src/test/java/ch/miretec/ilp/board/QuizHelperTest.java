package ch.miretec.ilp.board;

import static org.junit.Assert.assertEquals;

import ch.miretec.ilp.book.mo.ILPExercise.ExerciseSubGroup;

import java.util.Arrays;

import org.junit.Test;

/**
 * The quiz statistics and the learning-box numbering the quiz screens rest on.
 */
public class QuizHelperTest {

    @Test
    public void percentagesAddUpToHundred() {
        assertEquals(Arrays.asList(25, 25, 50), QuizHelper.computePercentages(1, 1, 2));
        // 16.67, 16.67, 66.67: the odd one out absorbs the rounding error
        assertEquals(Arrays.asList(17, 17, 66), QuizHelper.computePercentages(1, 1, 4));
        // 12.5, 25, 62.5 round to 13, 25, 63: unsure takes the difference
        assertEquals(Arrays.asList(13, 24, 63), QuizHelper.computePercentages(1, 2, 5));
        // 37.5, 0, 62.5 round to 38, 0, 63: without unsure answers failed takes the difference
        assertEquals(Arrays.asList(38, 0, 62), QuizHelper.computePercentages(3, 0, 5));
    }

    @Test
    public void equalPartsAndNoAnswersAreNotAdjusted() {
        assertEquals(Arrays.asList(33, 33, 33), QuizHelper.computePercentages(1, 1, 1));
        assertEquals(Arrays.asList(0, 0, 0), QuizHelper.computePercentages(0, 0, 0));
    }

    @Test
    public void boxLevelsAndSubGroupsMatch() {
        for (int level = 0; level <= 3; level++) {
            assertEquals(level, QuizHelper.getBoxLevel(QuizHelper.toSubGroup(level)));
        }
        assertEquals(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_DONE, QuizHelper.toSubGroup(-1));
        assertEquals(-1, QuizHelper.getBoxLevel(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_DONE));
        assertEquals(ExerciseSubGroup.EXERCISE_SUBGROUP_ANY, QuizHelper.toSubGroup(4));
        assertEquals(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX3,
                QuizHelper.getPreviousSubGroup(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0));
    }
}
