package ch.miretec.ilp.book.dao;

import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.helper.StringHelper;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPQuestion;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.apache.log4j.Logger;

public class BookRepository {
	static Logger log = Logger.getLogger(BookRepository.class);
	private static BookRepository instance;
	static {
		instance = new BookRepository();
	}
	public PersistenceManager	database	= PersistenceManager.getInstance();

	/**
	 * Returns distinct non-null tags sorted by ZTAG. If issue is set it is used and course is
	 * ignored. Null for both gives null rather than an empty array.
	 */
	public String[] findTags(ILPIssueDef issue, ILPCourseDef course) throws SchemaException {
		if (issue == null && course == null)
			return null;
		List<String> tags = new ArrayList<String>();
		try {
			String stmt = null;
			if (issue != null)
				stmt = String.format(Locale.ENGLISH, "SELECT DISTINCT %s FROM %s where %s = %s ORDER BY %s",
						"ZTAG",
						"ZILPEXERCISE", "ZISSUE", issue.getPk(), "ZTAG");
			else if (course != null)
				stmt = String.format(Locale.ENGLISH,
						"SELECT DISTINCT %s.%s FROM %s INNER JOIN %s ON %s.%s = %s.%s INNER JOIN %s ON %s.%s = %s.%s where %s.%s = %s ORDER BY %s.%s",
						"ZILPEXERCISE", "ZTAG",
						"ZILPEXERCISE", "ZILPISSUEDEF",
						"ZILPEXERCISE", "ZISSUE", "ZILPISSUEDEF", "Z_PK",
						"ZILPCOURSEDEF", "ZILPISSUEDEF", "ZCOURSE", "ZILPCOURSEDEF", "Z_PK",
						"ZILPCOURSEDEF", "Z_PK", course.getPk(),
						"ZILPEXERCISE", "ZTAG");
			else
				throw new SchemaException("Either course or issue must be set to query exercises");
			GenericRawResults<String[]> res = database.getExerciseDao().queryRaw(stmt);
			for (String[] result : res) {
				// A NULL tag column is skipped, so exercises without a tag add nothing.
				if (result[0] != null)
					tags.add(result[0]);
			}
		} catch (java.sql.SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines(
					"Could not select distinct exerciseGroups from: " + (issue == null ? course : issue), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
		return tags.toArray(new String[tags.size()]);
	}

	/**
	 * Returns the due date of the exercise at position nextExercise in due-date order across all
	 * given issues. nextExercise counts from 1: 1 gives OFFSET 0, the earliest due date. An empty
	 * list returns null before any query is built.
	 */
	public org.joda.time.b_2 findDueDate(int nextExercise, List<ILPIssueDef> issues) throws SchemaException {
		if (issues.isEmpty())
			return null;
		int offset = nextExercise - 1;
		StringBuilder stmt = new StringBuilder(80);
		// Builds the WHERE clause as an OR list; issues with pk 3 and 7 give "iss.Z_PK = 3 OR
		// iss.Z_PK = 7 ".
		for (ILPIssueDef issue : issues) {
			String formatted = String.format(Locale.ENGLISH, "iss.%s = %d ", "Z_PK", issue.getPk());
			stmt.append(formatted);
			if (issues.lastIndexOf(issue) < issues.size() - 1)
				stmt.append("OR ");
		}
		String sql = String.format(Locale.ENGLISH,
				"SELECT exe.%s FROM %s AS exe JOIN %s AS iss ON iss.%s = exe.%s WHERE %s ORDER BY exe.%s LIMIT 1 OFFSET %d",
				"Z_PK", "ZILPEXERCISE", "ZILPISSUEDEF", "Z_PK", "ZISSUE", stmt, "ZDUEDATE", offset);
		try {
			org.joda.time.b_2 dueDate = null;
			// The query returns only the exercise pk, so the exercise is loaded again to read its
			// due date. LIMIT 1 means at most one row, and no row leaves dueDate null.
			GenericRawResults<String[]> res = database.getExerciseDao().queryRaw(sql);
			for (String[] result : res) {
				if (result[0] != null) {
					int pk = NumberParser.parseIntOr(result[0], 0);
					ILPExercise exercise = BookRepository.getInstance().findExerciseByPk(pk);
					dueDate = exercise.getDueDate();
				}
			}
			return dueDate;
		} catch (SQLException e) {
			String failure = ExceptionFormatter
					.formatWithCauseLines("Could not fetch due date of exercises from given issues.", e);
			log.error(failure, e);
			throw new SchemaException(failure, e);
		}
	}

	public void updateLastAccess(ILPExercise exercise) throws SchemaException {
		exercise.setLastAccess(new org.joda.time.b_2());
		try {
			database.getExerciseDao().update(exercise);
		} catch (SQLException e) {
			throw new SchemaException("Could not update exercise", e);
		}
	}

	public void deselectAll(ILPIssueDef issue, ExerciseGroup group) throws SchemaException {
		try {
			for (ILPExercise exercise : findSelectedExercises(issue, group)) {
				exercise.setSelected(false);
				database.getExerciseDao().update(exercise);
			}
		} catch (SQLException e) {
			throw new SchemaException("Could not mark all exercises as unselected", e);
		}
	}

	/**
	 * Deselecting first leaves at most one selected exercise per issue and group. If this exercise
	 * was already selected, deselectAll clears it, and the following lines set it again.
	 */
	public void select(ILPExercise exercise) throws SchemaException {
		try {
			deselectAll(exercise.getIssue(), exercise.getExerciseGroup());
			exercise.setSelected(true);
			database.getExerciseDao().update(exercise);
		} catch (SQLException e) {
			throw new SchemaException("Could not update exercise", e);
		}
	}

	public void updateProcessed(ILPExercise exercise, boolean processed) throws SchemaException {
		exercise.setProcessed(processed);
		try {
			database.getExerciseDao().update(exercise);
		} catch (SQLException e) {
			throw new SchemaException("Could not update exercise", e);
		}
	}

	/**
	 * Returns a fraction from 0 to 1; 3 processed of 12 gives 0.25.
	 */
	public float getProgress(ILPIssueDef issue, ExerciseGroup group) throws SchemaException {
		float total = countExercisesInGroup(issue, group);
		float processed = countProcessedExercises(issue, group);
		// An empty group returns 0 instead of the NaN that 0f / 0f would give.
		if (total > 0)
			return processed / total;
		return 0f;
	}

	public ILPQuestion findQuestionByReference(String ref, ILPExercise exercise) throws SchemaException {
		try {
			QueryBuilder<ILPQuestion, Integer> exerciseQueryBuilder = database.getQuestionDao().queryBuilder();
			List<ILPQuestion> foundQuestions = exerciseQueryBuilder.where()
					.eq("ZEXERCISE", exercise.getPk()).and().eq("ZREFERENCE", ref).query();
			return uniqueOrFirst(foundQuestions);
		} catch (java.sql.SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get question with reference: " + ref
					+ " for exercise: " + exercise, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * The LIKE pattern comes from the converted ref, while the error message shows the raw ref.
	 */
	public ILPQuestion findQuestionByReferenceLike(String ref, ILPExercise exercise) throws SchemaException {
		final String likeRef = StringHelper.toSafeIdentifier(ref);
		try {
			QueryBuilder<ILPQuestion, Integer> exerciseQueryBuilder = database.getQuestionDao().queryBuilder();
			List<ILPQuestion> foundQuestions = exerciseQueryBuilder.where()
					.eq("ZEXERCISE", exercise.getPk()).and().like("ZREFERENCE", likeRef).query();
			return uniqueOrFirst(foundQuestions);
		} catch (java.sql.SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get question with reference: " + ref
					+ " for exercise: " + exercise, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	public ILPQuestion findQuestionByNumber(int number, ILPExercise exercise) throws SchemaException {
		try {
			QueryBuilder<ILPQuestion, Integer> exerciseQueryBuilder = database.getQuestionDao().queryBuilder();
			List<ILPQuestion> foundQuestions = exerciseQueryBuilder.where()
					.eq("ZEXERCISE", exercise.getPk()).and().eq("ZNUMBER", number).query();
			return uniqueOrFirst(foundQuestions);
		} catch (java.sql.SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get question with number: " + number
					+ " for exercise: " + exercise, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * A null number falls back to the lowest-numbered answer of that type.
	 */
	public ILPAnswer findAnswer(AnswerType answerType, Integer number, AbstractCoreDataModel question)
			throws SchemaException {
		if (number == null)
			return findFirstAnswer(answerType, question);
		try {
			QueryBuilder<ILPAnswer, Integer> exerciseQueryBuilder = database.getAnswerDao().queryBuilder();
			List<ILPAnswer> foundAnswers = exerciseQueryBuilder.where().eq("ZQUESTION", question.getPk()).and()
					.eq("ZTYPE", answerType.getCode()).and().eq("ZNUMBER", number.intValue()).query();
			return uniqueOrFirst(foundAnswers);
		} catch (Exception e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get answer with type: " + answerType
					+ " for question: " + question, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * The ascending ZNUMBER order puts the lowest-numbered answer first in the list.
	 */
	public ILPAnswer findFirstAnswer(AnswerType answerType, AbstractCoreDataModel question) throws SchemaException {
		try {
			Where<ILPAnswer, Integer> exerciseQueryBuilder = database.getAnswerDao().queryBuilder()
					.orderBy("ZNUMBER", true).where().eq("ZQUESTION", question.getPk()).and()
					.eq("ZTYPE", answerType.getCode());
			List<ILPAnswer> foundAnswers = exerciseQueryBuilder.query();
			return uniqueOrFirst(foundAnswers);
		} catch (java.sql.SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get answer with type: " + answerType
					+ " for question: " + question, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Questions, answers and notes are removed before the exercise row. Failures are only logged
	 * and never thrown to the caller.
	 */
	public void deleteExercise(ILPExercise exercise) {
		deleteQuestions(exercise);
		try {
			database.getExerciseDao().delete(exercise);
		} catch (SQLException e) {
			log.warn("Could not delete exercise: " + (exercise != null ? exercise.getExerciseId() : "null"));
		}
	}

	/**
	 * Each question's answers are deleted before the question itself. A failure on one question is
	 * logged and the loop moves on to the next.
	 */
	public void deleteQuestions(ILPExercise exercise) {
		CloseableIterator<ILPQuestion> iterator = null;
		try {
			iterator = exercise.getQuestions().closeableIterator();
			while (iterator.hasNext()) {
				CloseableIterator<ILPAnswer> answerIterator = null;
				try {
					ILPQuestion question = iterator.next();
					if (question.getAnswers() != null) {
						answerIterator = question.getAnswers().closeableIterator();
						while (answerIterator.hasNext()) {
							ILPAnswer answer = answerIterator.next();
							if (answer != null)
								database.getAnswerDao().delete(answer);
						}
					}
					// Drops the in-memory answer collection whose rows were just deleted.
					question.setAnswers(null);
					database.getQuestionDao().delete(question);
				} catch (Exception e) {
					log.warn("Could not delete questions and answers of exercise: "
							+ (exercise != null ? exercise.getExerciseId() : "null") + " of issue "
							+ exercise.getIssue().getIssueId());
				} finally {
					// Closed in finally so a failed delete does not leave the answer iterator
					// open.
					if (answerIterator != null)
						answerIterator.close();
				}
			}
			// without questions the exercise's progress is reset
			exercise.setProcessed(null);
			exercise.setProcessedDate((org.joda.time.b_2) null);
			exercise.setLastAccess((org.joda.time.b_2) null);
			exercise.setRating(null);
			exercise.setDueDate((org.joda.time.b_2) null);
		} catch (Exception e) {
			log.warn("Could not delete questions and answers of exercise: "
					+ (exercise != null ? exercise.getExerciseId() : "null") + " of issue "
					+ exercise.getIssue().getIssueId());
		} finally {
			if (iterator != null)
				try {
					iterator.close();
				} catch (Exception e) {
				}
			// Runs even if iteration failed, so the exercise never keeps its old question
			// collection.
			exercise.setQuestions(null);
		}

		// Notes are deleted in a separate block, so a failure with questions does not stop note
		// deletion.
		CloseableIterator<ILPNote> noteIterator = null;
		try {
			if (exercise.getNotes() != null) {
				noteIterator = exercise.getNotes().closeableIterator();
				while (noteIterator.hasNext()) {
					ILPNote note = null;
					try {
						note = noteIterator.next();
						if (note != null)
							database.getNoteDao().delete(note);
					} catch (Exception e) {
						log.warn("Could not delete note: " + (note != null ? note.getTitle() : "null") + " of exercie "
								+ exercise.getTitle());
					}
				}
			}
		} catch (Exception e) {
			log.warn("Could not delete notes on exercise: "
					+ (exercise != null ? exercise.getTitle() : "null") + " of issue "
					+ exercise.getIssue().getIssueId());
		} finally {
			if (noteIterator != null)
				try {
					noteIterator.close();
				} catch (IOException e) {
				}
			exercise.setNotes(null);
		}
	}

	private QueryBuilder<ILPQuestion, Integer> questionQuery(ILPExercise exercise) throws SchemaException {
		QueryBuilder<ILPQuestion, Integer> questionQueryBuilder = database.getQuestionDao().queryBuilder();
		// Only Z_PK is selected so this builder can serve as an IN subquery, which must return a
		// single column.
		questionQueryBuilder.selectColumns("Z_PK");
		try {
			questionQueryBuilder.orderBy("ZNUMBER", true).where().eq("ZEXERCISE", exercise.getPk());
			return questionQueryBuilder;
		} catch (SQLException e) {
			throw new SchemaException("Could not query question of exercise: " + exercise, e);
		}
	}

	private QueryBuilder<ILPQuestion, Integer> issueQuestionQuery(final ILPIssueDef issue,
			final ExerciseGroup exerciseGroup) throws SchemaException {
		QueryBuilder<ILPQuestion, Integer> questionQueryBuilder = database.getQuestionDao().queryBuilder();
		questionQueryBuilder.selectColumns("Z_PK");
		try {
			// Questions are limited to the exercises of this issue and group through a nested IN
			// subquery.
			QueryBuilder<ILPExercise, Integer> exerciseQuery = buildExerciseQuery(issue, exerciseGroup);
			questionQueryBuilder.orderBy("ZNUMBER", true).where()
					.in("ZEXERCISE", exerciseQuery);
			return questionQueryBuilder;
		} catch (SQLException e) {
			throw new SchemaException("Could not query questions of issue: " + issue, e);
		}
	}

	private QueryBuilder<ILPAnswer, Integer> answerQuery(ILPQuestion question, final AnswerType answerType)
			throws SchemaException {
		QueryBuilder<ILPAnswer, Integer> questionQueryBuilder = database.getAnswerDao().queryBuilder();
		questionQueryBuilder.selectColumns("Z_PK");
		try {
			// ANSWER_TYPE_ANY drops the type filter and matches every answer of the question.
			if (answerType.equals(AnswerType.ANSWER_TYPE_ANY))
				questionQueryBuilder.where().eq("ZQUESTION", question.getPk());
			else
				questionQueryBuilder.where().eq("ZQUESTION", question.getPk()).and()
						.eq("ZTYPE", answerType.getCode());
			return questionQueryBuilder;
		} catch (SQLException e) {
			throw new SchemaException("Could not query answers of question: " + question, e);
		}
	}

	public List<ILPAnswer> findAnswers(AnswerType answerType, AbstractCoreDataModel question) throws SchemaException {
		try {
			Where<ILPAnswer, Integer> exerciseQueryBuilder = database.getAnswerDao().queryBuilder()
					.orderBy("ZNUMBER", true).where().eq("ZQUESTION", question.getPk()).and()
					.eq("ZTYPE", answerType.getCode());
			return exerciseQueryBuilder.query();
		} catch (java.sql.SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get answers with type: " + answerType
					+ " for question: " + question, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	public List<ILPAnswer> findExerciseAnswers(AnswerType answerType, ILPExercise exercise) throws SchemaException {
		try {
			QueryBuilder<ILPQuestion, Integer> questionQueryBuilder = questionQuery(exercise);
			Where<ILPAnswer, Integer> exerciseQueryBuilder = database.getAnswerDao()
					.queryBuilder().orderBy("ZNUMBER", true).where().eq("ZTYPE", answerType.getCode())
					.and().in("ZQUESTION", questionQueryBuilder);
			return exerciseQueryBuilder.query();
		} catch (java.sql.SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get answers with type: " + answerType
					+ " for exercise: " + exercise, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Counts user answers with non-null text that were updated strictly after since, across one
	 * issue and group. A null issue or since gives 0 without a query.
	 */
	public long countNewAnswers(ILPIssueDef issue, org.joda.time.b_2 since, ExerciseGroup exerciseGroup)
			throws SchemaException {
		if (issue == null || since == null)
			return 0;
		try {
			QueryBuilder<ILPQuestion, Integer> questionQueryBuilder = issueQuestionQuery(issue, exerciseGroup);
			PreparedQuery<ILPAnswer> preparedQuery = database.getAnswerDao().queryBuilder()
					.setCountOf(true).where().in("ZQUESTION", questionQueryBuilder).and()
					.gt("ZLASTUPDATE", since).and()
					.eq("ZTYPE", AnswerType.ANSWER_TYPE_USER.getCode()).and().isNotNull("ZTEXT")
					.prepare();
			return database.getAnswerDao().countOf(preparedQuery);
		} catch (java.sql.SQLException e) {
			String msg = ExceptionFormatter
					.formatWithCauseLines("Could not count answers of issue: " + issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * A new answer takes the question's reference. If number is null, the lookup falls back to the
	 * first answer and any new answer is stored with a null number.
	 */
	public ILPAnswer getOrCreateAnswer(AnswerType type, Integer number, ILPQuestion question) throws SchemaException {
		ILPAnswer answer = findAnswer(type, number, question);
		if (answer == null) {
			answer = new ILPAnswer();
			answer.setNumber(number);
			answer.setQuestion(question);
			answer.setType(type.getCode());
			answer.setReference(question.getReference());
			try {
				database.getAnswerDao().create(answer);
				// Only a new correct-type answer clears the question's answer collection. Other
				// types leave it unchanged.
				if (type.equals(AnswerType.ANSWER_TYPE_CORRECT))
					question.setAnswers(null);
			} catch (SQLException e) {
				throw new SchemaException("Could not create answer for question: " + question.getNumber());
			}
		}
		return answer;
	}

	/**
	 * A new answer here always gets number 0, and the question's answer collection is cleared
	 * whatever the type.
	 */
	public ILPAnswer getOrCreateAnswer(AnswerType type, ILPQuestion question) throws SchemaException {
		ILPAnswer answer = findFirstAnswer(type, question);
		if (answer == null) {
			answer = new ILPAnswer();
			answer.setNumber(0);
			answer.setQuestion(question);
			answer.setType(type.getCode());
			answer.setReference(question.getReference());
			try {
				database.getAnswerDao().create(answer);
				question.setAnswers(null);
			} catch (SQLException e) {
				throw new SchemaException("Could not create answer for question: " + question.getNumber());
			}
		}
		return answer;
	}

}
