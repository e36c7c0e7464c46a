/*
 * Accumulates counts of correct, wrong and total answers and turns them into a rating: the
 * adjusted correct count divided by the total. The rating type, fixed at construction, decides
 * whether wrong answers reduce the correct count. Counters start at zero and grow only through the
 * increment methods or the setters. The correct and wrong increments never touch the total, so
 * callers must raise the total themselves.
 */
package ch.miretec.ilp.book.mo;

import org.apache.log4j.Logger;

public class ILPExerciseAnswerRating {

    private static Logger logger = Logger.getLogger(ILPExerciseAnswerRating.class);

    public enum ExerciseRatingType {
        ExerciseRatingTypeBonus,      // only correct answers count
        ExerciseRatingTypeMalus;       // wrong answers are subtracted from correct ones

        /**
         * Used by the string constructor whenever its argument cannot be parsed.
         */
        public static ExerciseRatingType kExerciseRatingTypeDefault =  ExerciseRatingTypeBonus;
    }

    private ExerciseRatingType ratingType;

    /**
     * Floats let incrementNumTotalAnswers(float) add partial amounts; all three counters start at
     * 0.
     */
    private float numCorrectAnswers;
    private float numTotalAnswers;
    private float numWrongAnswers;


    public ILPExerciseAnswerRating(ExerciseRatingType inRatingType)
    {
        ratingType = inRatingType;
    }

    public ILPExerciseAnswerRating(String inRatingTypeString)
    {
        try {
            // valueOf needs the exact constant name, such as "ExerciseRatingTypeMalus". Any other
            // text throws, and so does null, so both land in the catch and fall back to Bonus.
            ratingType = ExerciseRatingType.valueOf(inRatingTypeString);
        } catch (Exception exc) {
            logger.error("Undefined ExerciseRatingType: " + inRatingTypeString +
                                        ", defaulting to " + ExerciseRatingType.kExerciseRatingTypeDefault);
            ratingType = ExerciseRatingType.kExerciseRatingTypeDefault;
        }
    }

    public Float getRating()
    {
        float numCorrectAnswersAdjusted;

        // If the first constructor was given null, this switch throws NullPointerException.
        switch (this.ratingType)
        {
            case ExerciseRatingTypeBonus:
                numCorrectAnswersAdjusted = numCorrectAnswers;
                break;
            case ExerciseRatingTypeMalus:
                // Example: 7 correct, 2 wrong and 10 total give (7 - 2) / 10 = 0.5, where Bonus
                // would give 0.7.
                numCorrectAnswersAdjusted = numCorrectAnswers - numWrongAnswers;
                break;
            default:
                logger.error("Undefined rating type, using ExerciseRatingTypeBonus");
                numCorrectAnswersAdjusted = numCorrectAnswers;
        }

        // Keeps Malus from going negative. For example, 3 correct and 5 wrong give -2, which
        // becomes 0 and a rating of 0.
        if (numCorrectAnswersAdjusted < 0.0f) numCorrectAnswersAdjusted = 0.0f;
        // With a total of zero or less the method returns null instead of dividing, so callers
        // must handle a null rating.
        if (numTotalAnswers > 0)
        {
            return numCorrectAnswersAdjusted / numTotalAnswers;
        }
        else
        {
            return null;
        }
    }


    /**
     * Recording one answer takes two calls, for example this one plus incrementNumCorrectAnswers,
     * because that method does not update the total.
     */
    public void incrementNumTotalAnswers() {
        this.incrementNumTotalAnswers(1.0f);
    }

    public void incrementNumTotalAnswers(float incrementValue) {
        this.setNumTotalAnswers(getNumTotalAnswers() + incrementValue);
    }

    public void incrementNumCorrectAnswers() {
        this.incrementNumCorrectAnswers(1.0f);
    }

    private void incrementNumCorrectAnswers(float incrementValue) {
        this.setNumCorrectAnswers(this.getNumCorrectAnswers() + incrementValue);
    }

    public void incrementNumWrongAnswers() {
        this.incrementNumWrongAnswers(1.0f);
    }

    private void incrementNumWrongAnswers(float incrementValue) {
        this.setNumWrongAnswers(this.getNumWrongAnswers() + incrementValue);
    }

    public float getNumTotalAnswers() {
        return numTotalAnswers;
    }

    public void setNumTotalAnswers(float numTotalAnswers) {
        this.numTotalAnswers = numTotalAnswers;
    }

    public float getNumCorrectAnswers() {
        return numCorrectAnswers;
    }

    public void setNumCorrectAnswers(float numCorrectAnswers) {
        this.numCorrectAnswers = numCorrectAnswers;
    }

    @Override
    public String toString() {
        // Shows correct over total only; the wrong count shows up only through the computed
        // rating.
        return "ILPExerciseAnswerRating (" + numCorrectAnswers + "/" + numTotalAnswers + ") = " + getRating();
    }

    public float getNumWrongAnswers() {
        return numWrongAnswers;
    }

    public void setNumWrongAnswers(float numWrongAnswers) {
        this.numWrongAnswers = numWrongAnswers;
    }

}
