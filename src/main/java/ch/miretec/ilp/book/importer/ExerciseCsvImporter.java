/*
 * Turns one spreadsheet row into an exercise with a single question, creating or updating records
 * through the repository and DAOs. hasContent reads columns A to K and derives the exercise id. It
 * then finds the course, the issue within that course and the exercise within the issue and group,
 * and creates any exercise or question that is missing. The question text comes from a localized
 * HTML template filled with column J, or from column K. Rows that cannot be placed return null;
 * any exception is logged and rethrown as a CheckedException.
 */
package ch.miretec.ilp.book.importer;

import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.h.ImportException;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPQuestion;

import java.net.URL;
import java.util.Locale;

import org.apache.log4j.Logger;

public class ExerciseCsvImporter extends AbstractCsvImporter {

    private static Logger log = Logger.getLogger(ExerciseCsvImporter.class);

    @Override
    public Object readObject() throws CheckedException {
        return hasContent();
    }

    public AbstractCoreDataModel hasContent() throws CheckedException {
        try {
            int colcount = this.getCsvReader().getColumnCount();
            // Rows with fewer than ten columns return null instead of failing, so short lines are
            // passed over.
            if (colcount < 10) {
                log.info("Not enough columns in ILPExercisesCSVGrabber. Skipping");
                return null;
            }

            BookRepository repo = BookRepository.getInstance();

            String a = getValueOrNull("A");
            String b = getValueOrNull("B");
            String c = getValueOrNull("C");
            String d = getValueOrNull("D");
            String f = getValueOrNull("F");
            Integer g = getInteger("G");
            Integer h = getInteger("H");
            String i = getValueOrNull("I");
            String j = getValueOrNull("J");
            String k = getValueOrNull("K");

            // When F is empty but J is filled, the id is built from C, G and J, e.g. C "3", G 2
            // and J "x7" give "3-2-x7".
            if (j != null && j.length() > 0) {
                if (f == null || f.length() == 0) {
                    f = String.format(Locale.ENGLISH, "%s-%s-%s", c, g, j);
                }
            }
            if (f != null && i != null && i.startsWith(f)) {
                i = TextUtils.afterFirstMatch(i, f);
            }

            if (f == null || f.length() == 0) {
                log.warn("No exerciseId, skipping");
                return null;
            }
            ILPCourseDef course;
            // With a course reference in B, the course is found by id and reference; otherwise the
            // repository picks the most appropriate course for id A.
            if (b != null && b.length() > 0) {
                course = repo.findCourseByIdAndReference(a, b);
            } else {
                course = repo.findMostAppropriateCourse(a);
            }
            if (null == course) {
                log.warn(String.format(Locale.ENGLISH, "No course found with courseId: %s, courseReference: %s", a, b));
                return null;
            }

            ILPIssueDef issue;
            // C and D may be null here.
            if (c != null && d != null && c.length() > 0 && d.length() > 0) {
                issue = repo.findIssueByIdAndReference(c, d, course.getCourseId(), course.getReference());
            } else {
                issue = repo.findIssueByIds(c, course.getCourseId(), course.getReference());
            }
            if (issue == null) {
                log.warn(String.format(Locale.ENGLISH, "No issue found with issueId: %s, issueReference: %s", c, d));
                return null;
            }

            // Column H is both the stored group and, through ExerciseGroup.get, the group that the
            // lookup searches in.
            ILPExercise ian = repo.findExercise(f, issue, ILPExercise.ExerciseGroup.get(h));
            int order = -1;
            if (null == ian) {
                ian = new ILPExercise();

                ian.setExerciseId(f);
                ian.setGroup(h);
                ian.setIssue(issue);
                ian.setReferenceNormalized(f);
                ian.setType(g);
                ian.setTitle(i);
                // A new exercise goes to the end of its group: with 4 exercises already in the
                // group, its order is 5.
                order = (int) (repo.countExercisesInGroup(issue, ILPExercise.ExerciseGroup.get(h)) + 0 + 1);
                ian.setOrder(order);

                PersistenceManager.getInstance().getExerciseDao().create(ian);
            } else {
                // An existing exercise keeps its id, group and order; only type and title are
                // refreshed from the row.
                ian.setType(g);
                ian.setTitle(i);
            }

            ILPQuestion iaq = null;

            // Only the first question of the exercise is reused; any others are left untouched.
            if (null != ian.getQuestions()) {
                Object[] testR = ian.getQuestions().toArray();
                if (testR.length > 0) {
                    iaq = (ILPQuestion) testR[0];
                } else {
                    iaq = null;
                }
            }

            if (iaq == null) {
                iaq = new ILPQuestion();

                iaq.setExercise(ian);
                // A created question is numbered 0, and its reference is the exercise reference
                // followed by "-0".
                iaq.setReferenceNormalized(String.format(Locale.ENGLISH, "%s-%d", ian.getReference(), 0));
                iaq.setNumber(0);

                PersistenceManager.getInstance().getQuestionDao().create(iaq);
            }
            // Type G selects the question text: the two template types format their template with
            // J, and every other type stores K as it is.
            if (g.intValue() == ILPExercise.ExerciseType.EXERCISE_TYPE_LEARNINGAPPS.getCode()) {
                String template = Localizer.getCommon().get("html.learningapps.template");
                if (null != template) {
                    iaq.setText(String.format(Locale.ENGLISH, template, j));
                } else {
                    log.error("Template not found: " + template);
                }
            } else if (g.intValue() == ILPExercise.ExerciseType.EXERCISE_TYPE_LMS.getCode()) {
                String template = Localizer.getCommon().get("html.lms.template");
                if (null != template) {
                    iaq.setText(String.format(Locale.ENGLISH, template, j));
                } else {
                    log.error("Template not found: " + template);
                }
            } else if (g.intValue() == ILPExercise.ExerciseType.EXERCISE_TYPE_WEBPAGE.getCode() ||
                    g.intValue() == ILPExercise.ExerciseType.EXERCISE_TYPE_EXTERNAL_WEBPAGE.getCode()) {
                iaq.setText(k);

            } else {
                iaq.setText(k);
            }

            // Both records are updated even when they were just created, so the text and the
            // refreshed fields are written in every case.
            PersistenceManager.getInstance().getQuestionDao().update(iaq);
            PersistenceManager.getInstance().getExerciseDao().update(ian);

            return iaq;
        } catch (Exception e) {
            log.error("Could not build object of line " + this.getLineNumber() + ": " + e);
            throw new CheckedException(e);
        }
    }

    public void importFromUrl(URL anURL) throws ImportException {
        super.importFromUrl(anURL, 300, false);
    }
}
