/*
 * Collects result statistics over a list of exercises. `calculate` resets all counters and then
 * goes through the list once. It counts processed and unprocessed exercises and passed or failed
 * ratings, and it adds up reached and maximum points for auto-rated exercises. From these it
 * derives percentages. The getters return the values from the last `calculate` call, so that call
 * has to come first after `setExercises`.
 */
package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ExerciseStatistics
{
	private static Logger log = Logger.getLogger(ExerciseStatistics.class);
	static String ISSUE_TITLE_PLACEHOLDER = "${issueTitle}";
	static String HINT_TEXT_PLACEHOLDER = "${hintText}";

	private int processedCount;
	private int unprocessedCount;
	private int passedCount;
	private int failedCount;
	private float reachedPoints;
	private float percentage;
	private float maxPoints;

	private float processedPercent;
	private float unprocessedPercent;
	private float passedPercent;
	private float failedPercent;
	private ILPIssueDef issueDef;

	private List<ILPExercise> exercises = new ArrayList<ILPExercise>();

	private void reset()
	{
		processedCount = 0;
		unprocessedCount = 0;
		passedCount = 0;
		failedCount = 0;

		maxPoints = 0;
		reachedPoints = 0;
		percentage = 0;

		processedPercent = 0f;
		unprocessedPercent = 0f;
		passedPercent = 0f;
		failedPercent = 0f;
	}

	/**
	 * A rating at or above `passedRating` counts as passed and one below `failedRating` counts as
	 * failed. A rating between the two thresholds counts as neither.
	 */
	public void calculate(float passedRating, float failedRating, float precision)
	{
		reset();

		for (ILPExercise exercise : exercises)
		{
			if (exercise.isProcessed())
			{
				processedCount++;
				if (exercise. isSupportAutoRating())
				{
					// Reached points werden nur summiert, falls
					// die Uebung automatisch bewertet werden kann
					reachedPoints += exercise.getReachedPointsWithPrecision(precision);
				}
			}
			else
			{
				unprocessedCount++;
			}
			// Exercise has a rating
			if (exercise.getRating() != null)
			{
				if (exercise.getRating() >= passedRating)
				{
					passedCount++;
				}
				else if (exercise.getRating() < failedRating)
				{
					failedCount++;
				}
			}
			if (exercise.isSupportAutoRating())
			{
				// An auto-rated exercise without max points counts as 1 point.
				maxPoints += exercise.getMaxPoints() != null ? exercise.getMaxPoints() : 1;
			}
		}

		// The divider turns counts into percentages. For 4 exercises it is 0.04, so 3 processed
		// gives 75. With an empty list it is 0 and all percentages stay 0.
		float divider = exercises.size() / 100f;
		if (divider > 0)
		{
			processedPercent = processedCount / divider;
			unprocessedPercent = unprocessedCount / divider;
			passedPercent = passedCount / divider;
			failedPercent = failedCount / divider;
		}
		// The fractional part of the points: 7.995 gives about 0.995 and rounds to 8, and 7.005
		// rounds to 7. A value such as 7.5 is kept.
		float factor = reachedPoints % 1;
		if (factor >= 0.9899 || factor <= 0.01)
		{
			// Fast ganzzahlige Punktezahlen auf die naechste Ganzzahl runden
			reachedPoints = Math.round(reachedPoints);
		}
		if (maxPoints > 0f)
		{
			percentage = reachedPoints * 100 / maxPoints;
		}
	}

	/**
	 * Maps points linearly onto a scale from 1 to 6: 8 of 10 points gives 8*5/10+1 = 5.0. The
	 * result is then rounded to `precision`.
	 */
	public float getGrade(float precision)
	{
		float grade = (reachedPoints * 5 / maxPoints) + 1;
		return NumberParser.roundTo(grade, precision);
	}

	public int getProcessedCount()
	{
		return processedCount;
	}

	public int getUnprocessedCount()
	{
		return unprocessedCount;
	}

	public int getPassedCount()
	{
		return passedCount;
	}

	public int getFailedCount()
	{
		return failedCount;
	}

	public float getReachedPoints()
	{
		return reachedPoints;
	}

	public float getMaxPoints()
	{
		return maxPoints;
	}

	public float getPercentage()
	{
		return percentage;
	}

	public float getProcessedPercent()
	{
		return processedPercent;
	}

	public float getUnprocessedPercent()
	{
		return unprocessedPercent;
	}

	public float getPassedPercent()
	{
		return passedPercent;
	}

	public float getFailedPercent()
	{
		return failedPercent;
	}

	public List<ILPExercise> getExercises()
	{
		return exercises;
	}

	public void setExercises(List<ILPExercise> exercises)
	{
		this.exercises = exercises;
	}

	public void setIssueDef(ILPIssueDef issueDef)
	{
		this.issueDef = issueDef;
	}
}
