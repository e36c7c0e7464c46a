/*
 * Imports exercises, their questions and their answers from an XML document into the course
 * database, updating rows it can match and creating the rest. importCourse and importIssueFromUrl
 * load the document with the inherited loadDocument and pass it to importIssue, which checks the
 * header and then writes every exercise element, its question children and their answer children
 * inside one transaction. Exercise groups touched during the walk are re-randomized before the
 * transaction commits, and the issue is saved only after a successful commit. Sort keys are built
 * from exercise ids by zero-padding their numeric segments.
 */
package ch.miretec.ilp.book.importer2;

import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.xml.XmlDocument;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPClassification.ClassificationType;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPQuestion;

import com.j256.ormlite.misc.TransactionManager;

import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ExerciseImporter extends IssueSyncBase {

	private static Logger log = Logger.getLogger(ExerciseImporter.class);

	public void importCourse(ILPCourseDef course, ILPExercise.ExerciseGroup group, URL source, UiListener ui) throws CheckedException {
		log.info(String.format(Locale.ENGLISH, "Importing questions for course: %s", course.getCourseId()));
		XmlDocument document = super.loadDocument(source);
		int count = course.getIssues().size();
		int countIssue = 0;
		for (ILPIssueDef def : course.getIssues()) {
			if (ui != null) {
				// Progress is the share of issues finished before the current one, so with 4
				// issues the listener sees 0, 0.25, 0.5 and 0.75, never 1. Issues rejected by
				// canViewIssue below still count toward progress.
				ui.setProgress(countIssue * (1f/count));
				countIssue++;
			}
			if (CourseAccess.canViewIssue(def)) {
				importIssue(document, def, group);
			}
		}
	}

	public void importIssueFromUrl(ILPIssueDef def, ILPExercise.ExerciseGroup group, URL source) throws CheckedException {
		XmlDocument document = super.loadDocument(source);
		importIssue(document, def, group);
	}

	/**
	 * Returns without error when the document is null or readHeader rejects it. Any exception
	 * inside the transaction rolls back every exercise of this issue, is logged with its cause
	 * lines and is rethrown as CheckedException, so saveIssue is skipped.
	 */
	public void importIssue(final XmlDocument document, final ILPIssueDef issue, final ILPExercise.ExerciseGroup group) throws CheckedException {

		if (document == null)
			return;

		if (!readHeader(document))
			return;

		// Collected across all exercises so each group is randomized once, after all its exercises
		// are written.
		final Set<ExerciseGroup> groups = new HashSet<ExerciseGroup>();

		log.debug(String.format(Locale.ENGLISH, "Importing %s for issue: %s", type, issue.getIssueId()));

		try {
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					int count = 0;
					for (XmlElement exerciseElement : getExercises(document, issue)) {
						final ILPExercise exercycse = findExercise(exerciseElement, issue);
						// Remembers whether this is an update, which decides below whether the
						// stored order is kept.
						boolean exerciseExisted = exercycse != null;
						final Integer type = exerciseElement.getInteger("type", (Integer)null);
						final String exerciseId = exerciseElement.getTextValue("exerciseId", (String)null);
						final Integer group = exerciseElement.getInteger("group", (Integer)null);
						ILPExercise exercise = exercycse;
						if (exercise == null) {
							exercise = new ILPExercise();
							exercise.setExerciseId(exerciseId);
							exercise.setIssue(issue);
							exercise.setType(type);
							exercise.setGroup(group);
							// Stored at once so the questions and answers created below refer to a
							// persisted exercise.
							PersistenceManager.getInstance().getExerciseDao().create(exercise);
						} else {
							// Keep answers if answers available
							List<ILPAnswer> answrs = BookRepository.getInstance().findExerciseAnswers(AnswerType.ANSWER_TYPE_USER, exercise);
							// Answers are kept when both the stored and the imported type are
							// essay or short answer, or when the stored type equals the imported
							// one. Questions are deleted when the type changes otherwise, or when
							// no user answers exist, so an exercise switching from another type to
							// essay loses its old questions.
							boolean keepAnswers =
									((exercise.getExerciseType() == ILPExercise.ExerciseType.EXERCISE_TYPE_ESSAY || exercise.getExerciseType() == ILPExercise.ExerciseType.EXERCISE_TYPE_SHORTANSWER)
											&&
											(type == ILPExercise.ExerciseType.EXERCISE_TYPE_ESSAY.getCode() || type == ILPExercise.ExerciseType.EXERCISE_TYPE_SHORTANSWER.getCode()))
											|| (exercise.getType() == type);
							if (!keepAnswers || answrs.isEmpty()) {
								BookRepository.getInstance().deleteQuestions(exercise);
							}
						}
						exercise.setExerciseId(exerciseId);
						exercise.setReferenceNormalized(exerciseElement.getTextValue("reference", (String)null));
						exercise.setType(type);
						exercise.setGroup(group);
						// Only exercises with a group take part in the later randomization.
						if (exercise.getGroup() != null)
							groups.add(exercise.getExerciseGroup());
						exercise.setTitle(exerciseElement.getTextValue("title", (String)null));
						// An order already stored on an existing exercise survives re-import; only
						// new exercises or ones without an order take it from the XML.
						if (!exerciseExisted || exercise.getOrder() == null) {
							exercise.setOrder(exerciseElement.getInteger("order", (Integer)null));
						}
						String parentReference = exerciseElement.getTextValue("parentReference", (String)null);
						if (parentReference != null) {
							exercise.setParent(BookRepository.getInstance().findExerciseByReference(parentReference, issue, exercise.getExerciseGroup()));
						}
						// Level defaults to 1 when the element gives none.
						exercise.setLevel(exerciseElement.getInteger("level", Integer.valueOf(1)));
						exercise.setText(exerciseElement.getTextValue("text", (String)null));
						exercise.setHintText(exerciseElement.getTextValue("hintText", (String)null));
						exercise.setExplanationText(exerciseElement.getTextValue("explanationText", (String)null));
						exercise.setDifficulty(exerciseElement.getInteger("difficulty", (Integer)null));
						exercise.setMaxPoints(exerciseElement.getFloat("maxPoints", (Float)null));
						exercise.setTopicReference(exerciseElement.getTextValue("topicReference", (String)null));
						exercise.setRandomized(exerciseElement.getBoolean("randomized", (Boolean)null));
						exercise.setPresentationProperties(exerciseElement.getTextValue("presentationProperties",(String)null));
						applyClassifications(exercise, exerciseElement);
						// The tag comes from the XML, else from getTagRecursively. It is stored
						// only if the exercise has no tag yet, so a tag set earlier or by a
						// category classification wins, while the sort key still uses this local
						// tag.
						String tag = exerciseElement.getTextValue("tag", (String)null);
						if (tag == null) {
							tag = exercise.getTagRecursively();
						}
						if (exercise.getTag() == null) {
							exercise.setTag(tag);
						}
						exercise.setSortKey(formatSortKey(exercise.getExerciseId(), tag));
						for (XmlElement questionElement : exerciseElement.selectChildren("question")) {
							// Questions are matched by reference; a new one is created with number
							// and reference, then every question gets the XML fields and is
							// updated.
							ILPQuestion question = findQuestion(questionElement, exercise, issue);
							Integer questionNumber = questionElement.getInteger("number", (Integer)null);
							if (question == null) {
								question = new ILPQuestion();
								question.setExercise(exercise);
								question.setNumber(questionNumber);
								question.setReferenceNormalized(questionElement.getTextValue("reference", (String)null));
								PersistenceManager.getInstance().getQuestionDao().create(question);
							}
							question.setNumber(questionNumber);
							question.setText(questionElement.getTextValue("text", (String)null));
							question.setAnswerFormat(questionElement.getInteger("answerFormat", (Integer)null));
							question.setPresentationProperties(questionElement.getTextValue("presentationProperties",(String)null));
							// Question type defaults to 0.
							question.setType(questionElement.getInteger("type", new Integer(0)));
							PersistenceManager.getInstance().getQuestionDao().update(question);
							for (XmlElement answerElement : questionElement.selectChildren("answer")) {
								// Answer type defaults to the template type, and answers are
								// matched by type and number within this question.
								ILPAnswer.AnswerType answerType = ILPAnswer.AnswerType.get(answerElement.getInteger("answerType", ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE.getCode()));
								Integer answerNumber = answerElement.getInteger("number", (Integer)null);
								ILPAnswer answer = BookRepository.getInstance().findAnswer(answerType, answerNumber, (AbstractCoreDataModel) question);
								if (answer == null) {
									answer = new ILPAnswer();
									answer.setQuestion(question);
									answer.setNumber(answerNumber);
									answer.setAnswerType(answerType);
									PersistenceManager.getInstance().getAnswerDao().create(answer);
								}
								answer.setReference(answerElement.getTextValue("reference", (String)null));
								answer.setText(answerElement.getTextValue("text", (String)null));
								PersistenceManager.getInstance().getAnswerDao().update(answer);
							}
							question.setAnswers(null);
						}
						// Plain text is rebuilt before the final update so the stored row includes
						// it.
						exercise.buildPlainText();
						PersistenceManager.getInstance().getExerciseDao().update(exercise);
						exercise.setQuestions(null);
						count++;
					}
					// Randomization runs inside the transaction, so it is rolled back together
					// with the exercises on failure.
					for (ExerciseGroup g : groups) {
						ILPInitializer.getInstance().randomizeExercises(issue, g);
					}
					log.info(String.format(Locale.ENGLISH, "Imported %d exercises for issue: %s", count, issue.getIssueId()));
					return null;
				}
			});
		} catch (Exception e) {
			// The message names the issue; the thrown exception keeps the original as its cause.
			String msg = "Could not parse exercises and questions of issue " + issue.getIssueId() + ": " + e.getMessage();
			msg = ExceptionFormatter.formatWithCauseLines(msg, e);
			log.error(msg);
			throw new CheckedException("Error parsing exercises and questions", e);
		}
		// Runs only after the transaction committed.
		saveIssue(issue, false);
	}

	/**
	 * For each classification type, reads the attribute named classificationType_ followed by the
	 * type code; absent or empty values are ignored.
	 */
	private void applyClassifications(ILPExercise exercise, XmlElement exerciseElement) {
		for (ClassificationType type : ClassificationType.values()) {
			String s = exerciseElement.getTextValue("classificationType_" + type.getCode(), (String)null);
			if (StringUtils.isNotEmpty(s)) {
				applyClassification(exercise, type, s);
			}
		}
	}

	/**
	 * Splits on semicolons, trims each item and skips blanks, so " Algebra; ;Geometry" links
	 * Algebra and Geometry. The first exercise-category item becomes the tag only while the
	 * exercise has no tag.
	 */
	private void applyClassification(ILPExercise exercise, ClassificationType type, String text) {
		String[] items = text.split(";");
		for (String s : items) {
			s = s.trim();
			if (s.length() > 0) {
				exercise.linkWithClassificationType_name(type, s);
				if (StringUtils.isEmpty(exercise.getTag()) && type == ClassificationType.CLASSIFICATION_TYPE_EXERCISE_CATEGORY) {
					exercise.setTag(s);
				}
			}
		}
	}

	/**
	 * Splits the id on any of the characters . - : _ and rewrites each segment as its leading
	 * number left-padded with zeros to three characters plus its remaining suffix, or "0" when
	 * there is none, each followed by a dot. For "2.10a", "2" gives "0020." and "10a" gives
	 * "010a.", so the key is "0020.010a."; with tag T it becomes "T-0020.010a.". A null id returns
	 * null, and any exception logs and returns the id unchanged.
	 */
	protected String formatSortKey(String exerciseId, String exerciseTag) {
		if (exerciseId == null)
			return exerciseId;
		StringBuffer sb = new StringBuffer(exerciseId.length() * 4);
		try {
			for (String s : StringUtils.split(exerciseId, ".-:_")) {
				String number = TextUtils.leadingNumber(s);
				String rest = s.substring(number.length());
				if (rest.length() == 0)
					rest = "0"; // segments without a suffix get "0"
				String formatted = TextUtils.leftPad(number, 3).replace(" ", "0");
				sb.append(formatted + rest);
				sb.append(".");
			}
		} catch (Exception e) {
			log.error("Could not format sortkey using exerciseId: " + exerciseId, e);
			return exerciseId;
		}
		String s = sb.toString();
		if (StringUtils.isNotEmpty(exerciseTag)) {
			s = exerciseTag + "-" + s;
		}
		return s;
	}

	/**
	 * Looks up by reference within the issue and the group, which defaults to 0. Falls back to
	 * exerciseId unless the issue sets exerciseReferenceStrict to true, in which case an unmatched
	 * reference yields null and a new exercise is created.
	 */
	protected ILPExercise findExercise(XmlElement element, ILPIssueDef def) throws SchemaException {
		BookRepository repo = BookRepository.getInstance();
		String reference = element.getTextValue("reference", (String)null);
		String exerciseId = element.getTextValue("exerciseId", (String)null);
		ILPExercise.ExerciseGroup group = ILPExercise.ExerciseGroup.get(element.getInteger("group", Integer.valueOf(0)).intValue());
		ILPExercise exercise = repo.findExerciseByReference(reference, def, group);
		boolean strict = def.attributeOrPropertyBooleanForKey_defaultValue("exerciseReferenceStrict", false);
		if (exercise == null && !strict) {
			exercise = repo.findExercise(exerciseId, def, group);
		}
		return exercise;
	}

	/**
	 * Tries the exact reference first, then findQuestionByReferenceLike with the same reference;
	 * null from both makes the caller create a new question.
	 */
	protected ILPQuestion findQuestion(XmlElement element, ILPExercise exercise, ILPIssueDef issue) throws SchemaException {
		BookRepository repo = BookRepository.getInstance();
		String reference = element.getTextValue("reference", (String)null);
		ILPQuestion question = repo.findQuestionByReference(reference, exercise);
		if (question == null) {
			question = repo.findQuestionByReferenceLike(reference, exercise);
		}
		return question;
	}
}
