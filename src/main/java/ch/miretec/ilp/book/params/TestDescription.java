/*
 * Holds what defines one test: course, issue, exercise group and label, set at construction, plus
 * weight, score limits, attempt count and time limit set afterwards. describe builds the display
 * text that toString also uses.
 */
package ch.miretec.ilp.book.params;

import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;

public class TestDescription {

    private ILPCourseDef course;
    private ILPIssueDef issue;
    private ILPExercise.ExerciseGroup group;
    private String label;
    /**
     * The scoring and limit fields start at 0 and change only through their setters.
     */
    private float weight;
    private float minScore;
    private float maxScore;
    private int attempts;
    private int timeLimit;

    /**
     * Only the four identifying values are taken here, and no check is made for null arguments.
     */
    public TestDescription(
            ILPCourseDef aCourse,
            ILPIssueDef anIssue,
            ILPExercise.ExerciseGroup aGroup,
            String aLabel) {
        this.setCourse(aCourse);
        this.setIssue(anIssue);
        this.setGroup(aGroup);
        this.setLabel(aLabel);
    }

    /**
     * Reads "issue title (group plural name) - label"; issue and group must be non-null, as both
     * are dereferenced.
     */
    public String describe() {
        return issue.getTitle() + " (" + group.localizedPluralName() + ") - " + label;
    }

    public ILPCourseDef getCourse() {
        return course;
    }

    public void setCourse(ILPCourseDef course) {
        this.course = course;
    }

    public ILPIssueDef getIssue() {
        return issue;
    }

    public void setIssue(ILPIssueDef issue) {
        this.issue = issue;
    }

    public ILPExercise.ExerciseGroup getGroup() {
        return group;
    }

    public void setGroup(ILPExercise.ExerciseGroup group) {
        this.group = group;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public float getMinScore() {
        return minScore;
    }

    public void setMinScore(float minScore) {
        this.minScore = minScore;
    }

    public float getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(float maxScore) {
        this.maxScore = maxScore;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    @Override
    public String toString() {
        // The text is the fixed prefix followed by describe, so it needs the same non-null issue
        // and group.
        return "ILPETestDescription: " + describe();
    }

}
