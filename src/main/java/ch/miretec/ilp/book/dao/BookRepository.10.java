package ch.miretec.ilp.book.dao;

import ch.miretec.ilp.base.config.AppConfig.TargetType;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPAttribute;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPClassification.ClassificationType;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseDifficultyType;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPExercise_Classification;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPSharingTransaction_Group;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopic_Classification;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Queries and deletes over the book tables through the PersistenceManager DAOs. On failure some
 * methods log and return null or an empty list, while others log and wrap the error in a
 * SchemaException.
 */
public class BookRepository {

	static Logger log = Logger.getLogger(BookRepository.class);	
	
	private static BookRepository instance = new BookRepository();

	public PersistenceManager database = PersistenceManager.getInstance();
	
	public void deleteAnswers(final ILPIssueDef def,
			final AnswerType answerType, final ExerciseGroup group) {
		try {
			TransactionManager.callInTransaction(database.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// The held exercise list is reset before it is read, so the loop works
							// on what getExercises() supplies now rather than on an earlier
							// assignment.
							def.setExercises(null);
							for (ILPExercise ex : def.getExercises()) {

								// group must not be null. For any group other than
								// EXERCISE_GROUP_ANY, each exercise must also have a non-null
								// group.
								if (group.equals(ExerciseGroup.EXERCISE_GROUP_ANY)
										|| ex.getExerciseGroup().equals(group)) {

									ex.setQuestions(null);
									for (ILPQuestion q : ex.getQuestions()) {
										try {
											// This subquery selects the answers being removed.
											// Links and sharings are matched through ZANSWER
											// against it, so they must be deleted before the
											// answers. Otherwise the subquery comes back empty and
											// those rows stay behind.
											QueryBuilder<ILPAnswer, Integer> aqb = answerQuery(
													q, answerType);

											DeleteBuilder<ILPLink, Integer> dlb = database
													.getLinkDao()
													.deleteBuilder();
											dlb.where().in("ZANSWER", aqb).prepare();
											dlb.delete();

											DeleteBuilder<ILPSharing, Integer> db = database
													.getSharingDao()
													.deleteBuilder();
											db.where().in("ZANSWER", aqb).prepare();
											db.delete();

											DeleteBuilder<ILPAnswer, Integer> dab = database
													.getAnswerDao()
													.deleteBuilder();
											// ANSWER_TYPE_ANY removes every answer of the
											// question. Any other type removes only the answers
											// whose ZTYPE equals that type's code.
											if (answerType
													.equals(AnswerType.ANSWER_TYPE_ANY)) {
												dab.where().eq(
														"ZQUESTION",
														q.getPk()).prepare();
											} else {
												dab.where()
														.eq("ZQUESTION",
																q.getPk())
														.and()
														.eq("ZTYPE",
																answerType
																		.getCode())
														.prepare();
											}
											dab.delete();
										} catch (Exception e) {
											log.warn("Could not delete all answers of issue: "
													+ def, e);
										}

										// The question row is updated even when the deletes above
										// failed.
										q.setAnswers(null);
										// Only removing user answers resets the answered flag.
										// Other answer types leave it as it is.
										if (answerType == AnswerType.ANSWER_TYPE_USER) {
											q.setAnswered(false);
										}
										try {
											database.getQuestionDao().update(q);
										} catch (java.sql.SQLException e) {
											log.error(
													"Could not prune answers of question with number: "
															+ q.getNumber(),
													e);
										}
									}
									// The question list is dropped again, since the answers behind
									// it were just changed.
									ex.setQuestions(null);

									// Processing state, access time and rating are cleared only
									// for user answers.
									if (answerType == AnswerType.ANSWER_TYPE_USER) {
										ex.setProcessed(null);
										ex.setProcessedDate((org.joda.time.b_2) null);
										ex.setLastAccess((org.joda.time.b_2) null);
										ex.setRating(null);

									}
									try {
										database.getExerciseDao().update(ex);
									} catch (java.sql.SQLException e) {
										log.error(
												"Could not prune answers of exercise: "
														+ ex, e);
									}
								}
							}
							return null;
						}
					});
		} catch (java.sql.SQLException e1) {
			log.error("Could not prune answers of exercises in issue: "
					+ def.getIssueId(), e1);
		}
	}

	/**
	 * Soft delete: the answer rows are kept but flagged deleted, their text is emptied and the
	 * update time is stamped. Every user answer of each matching question is affected whatever
	 * answerType is. answerType only decides whether the exercise state is reset.
	 */
	public void markAnswersDeleted(final ILPIssueDef def,
			final AnswerType answerType, final ExerciseGroup group) {
		try {
			TransactionManager.callInTransaction(database.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							def.setExercises(null);
							for (ILPExercise ex : def.getExercises()) {
								if (group.equals(ExerciseGroup.EXERCISE_GROUP_ANY)
										|| ex.getExerciseGroup().equals(group)) {
									ex.setQuestions(null);
									for (ILPQuestion q : ex.getQuestions()) {
										// Unlike deleteAnswers, the answered flag is reset here
										// for every answer type.
										q.setAnswered(false);
										q.setAnswers(null);
										for (ILPAnswer a : q.getUserAnswers()) {
											a.setAnswerDeleted(true);
											a.setText(null);
											a.setLastUpdate(new Date());
											// One answer failing to update is logged and does not
											// stop the rest.
											try {
												database.getAnswerDao().update(
														a);
											} catch (java.sql.SQLException e) {
												log.error(
														"Could not set answers deleted: "
																+ a, e);
											}
										}
										try {
											database.getQuestionDao().update(q);
										} catch (java.sql.SQLException e) {
											log.error(
													"Could not prune answers of question with number: "
															+ q.getNumber(),
													e);
										}
									}
									ex.setQuestions(null);

									if (answerType == AnswerType.ANSWER_TYPE_USER) {
										ex.setProcessed(null);
										ex.setProcessedDate((org.joda.time.b_2) null);
										ex.setLastAccess((org.joda.time.b_2) null);
										ex.setRating(null);

									}
									try {
										database.getExerciseDao().update(ex);
									} catch (java.sql.SQLException e) {
										log.error(
												"Could not prune answers of exercise: "
														+ ex, e);
									}
								}
							}
							return null;
						}
					});
		} catch (java.sql.SQLException e1) {
			log.error("Could not prune answers of exercises in issue: "
					+ def.getIssueId(), e1);
		}
	}

	private List<ILPAttribute> findAttributes(String key, String value) throws SchemaException {
		List<ILPAttribute> attributes = null;
		try {
			attributes = database.getAttributeDao()
					.queryBuilder()
					.where()
					.eq("ZKEY", key)
					.and().eq("ZVALUE", value).query();
		} catch (SQLException e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get attributes with key: "
					+ key + " and value: " + value, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		}
		return attributes;
	}

	
	
	public List<ILPProperty> findProperties(String key, ILPCourseDef course) throws SchemaException {
		List<ILPProperty> properties = null;
		try {
			properties = database.getPropertyDao().queryBuilder().where()
					.eq("ZKEY", key).and()
					.eq("ZCOURSE", course.getPk()).query();
		} catch (SQLException e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get properties with key: " + key
					+ " of course: "						
					+ course, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		}
		return properties;
	}

	/**
	 * Key, course and target must all match. When several rows match, uniqueOrFirst reduces them
	 * to one.
	 */
	public ILPProperty findProperty(String key, ILPCourseDef course,
			TargetType targetType) throws SchemaException {
		ILPProperty property = null;
		try {
			List<ILPProperty> properties = database.getPropertyDao()
					.queryBuilder().where().eq("ZKEY", key).and()
					.eq("ZCOURSE", course.getPk())
					.and().eq("ZTARGET", targetType.getCode()).query();
			property = uniqueOrFirst(properties);
		}  catch (SQLException e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get property with key: " + key
					+ " of course: "						
					+ course+", targetType: " + targetType.name(), e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		}
		return property;
	}

	/**
	 * The topic subquery runs first, and its rows are passed as the IN values of the
	 * topic/classification join. Because the query comes from typedClassificationQuery, only Z_PK
	 * is selected.
	 */
	private List<ILPClassification> findCourseTopicClassifications(
			ILPClassification.ClassificationType type, ILPCourseDef course, String lang) throws SchemaException {		
		List<ILPClassification> list = null;
		try {
			QueryBuilder<ILPClassification, Integer> qbClassification = typedClassificationQuery(type);
			if (StringUtils.isNoneBlank(lang)) {
				qbClassification.where().eq("ZLANGUAGECODE", lang).and();
			}
		
			QueryBuilder<ILPTopic, Integer> qbTopics = buildCourseTopicQuery(course, (ILPTopic.TopicType) null);
								
			QueryBuilder<ILPTopic_Classification, Integer> qbTopicClassification = database.getTopicClassificationDao().queryBuilder();
			qbTopicClassification.where().in("Z_13TOPICS", qbTopics.query());
			qbClassification.leftJoin(qbTopicClassification);
			list = qbClassification.distinct().query();		
		} catch (Exception e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get topic classifications with type: "						
					+ type
					+ " and course: " + course, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		}
		return list;
	}
	
	/**
	 * Results from all courses are merged in a set, so a classification shared by two courses
	 * appears once. An empty course list gives an empty list.
	 */
	public List<ILPClassification> findClassificationsForCourses(
			ILPClassification.ClassificationType type, List<ILPCourseDef> courses, String lang) throws SchemaException {
		List<ILPClassification> list = null;
		try {
			Set<ILPClassification> classificationSet = new HashSet<ILPClassification>(10);
			for (ILPCourseDef course : courses) {
				List<ILPClassification> tmpList = findCourseTopicClassifications(type, course, lang);
				classificationSet.addAll(tmpList);
			}
			
	        // Convert Set to List.
	        list = new ArrayList<ILPClassification>(classificationSet);
	        
	        // Sorted by name in memory, because the merged set has no order.
	        Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByName((ILPClassification) o1, (ILPClassification) o2);
                }

                public int compareByName(ILPClassification cls1, ILPClassification cls2) {
                    // A null element or null name compares as equal to anything. Such entries
                    // therefore stay wherever the sort leaves them.
                    return (cls1 != null && cls1.getName() != null && cls2 != null && cls2.getName() != null) ? cls1
                            .getName().compareTo(cls2.getName()) : 0;
                }
            });
		} catch (Exception e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get topic classifications with type: "						
					+ type, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		} 
		return list;
	}
	
	
	/**
	 * Distinct classifications of the given type attached to the exercises of the issue, ordered
	 * by name ascending. The exercise subquery is run eagerly and its rows are used as IN values.
	 */
	public List<ILPClassification> findIssueExerciseClassifications(
			ILPClassification.ClassificationType type, ILPIssueDef issue, ExerciseGroup group) throws SchemaException {		
		List<ILPClassification> list = null;		
		try {			
			QueryBuilder<ILPClassification, Integer> qbClassification = typedClassificationQuery(type);
			qbClassification.orderBy("ZNAME", true);
					
			QueryBuilder<ILPExercise, Integer> qbExercises = buildIssueExerciseQuery(issue, group); 
								
			QueryBuilder<ILPExercise_Classification, Integer> qbExerciseClassification = database.getExerciseClassificationDao().queryBuilder();
			qbExerciseClassification.where().in("Z_EXERCISES", qbExercises.query());
			qbClassification.leftJoin(qbExerciseClassification);
			list = qbClassification.distinct().query();
		}  catch (Exception e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get exercise classifications with type: "						
					+ type
					+ " and issue: " + issue, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		} 
		return list;
	}
	
	/**
	 * Same as findIssueExerciseClassifications, but over the exercises of a whole course.
	 */
	public List<ILPClassification> findCourseExerciseClassifications(
			ILPClassification.ClassificationType type, ILPCourseDef course, ExerciseGroup group) throws SchemaException {		
		List<ILPClassification> list = null;		
		try {			
			QueryBuilder<ILPClassification, Integer> qbClassification = typedClassificationQuery(type);
			qbClassification.orderBy("ZNAME", true);
					
			QueryBuilder<ILPExercise, Integer> qbExercises = buildCourseExerciseQuery(course, group); 
								
			QueryBuilder<ILPExercise_Classification, Integer> qbExerciseClassification = database.getExerciseClassificationDao().queryBuilder();
			qbExerciseClassification.where().in("Z_EXERCISES", qbExercises.query());
			qbClassification.leftJoin(qbExerciseClassification);
			list = qbClassification.distinct().query();
		}  catch (Exception e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get exercise classifications with type: "						
					+ type
					+ " and issue: " + course, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		} 
		return list;
	}
	
	/**
	 * With firstOnly the query is limited to one row, so at most one exercise is returned. Errors
	 * are logged and an empty list is returned, which cannot be told apart from no matches.
	 */
	public List<ILPExercise> findExercises(ILPCourseDef course, boolean firstOnly) {
		List<ILPExercise> list = new ArrayList<ILPExercise>();
		try {
			Where<ILPExercise, Integer> where;
			if (firstOnly) {
				where = buildCourseExerciseQuery(course, (ExerciseGroup) null).limit(1L).where();
			} else {
				where = buildCourseExerciseQuery(course, (ExerciseGroup) null).where();
			}
			where.in("ZISSUE", buildIssueQuery(course).query());
			
			// only exercises with a defined difficulty
			where.ne("ZDIFFICULTY",  ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED.getCode());
			where.and().isNotNull("ZDIFFICULTY");			
			
			// join the issue filter with the difficulty conditions
			where.and(2);
			// Exercises are kept only when they belong to an issue of the course and have a
			// difficulty that is neither null nor EXERCISE_DIFFICULTY_UNDEFINED.
			list = where.query();
		} catch (Exception e1) {
			log.warn("Could not fetch exercises for course: " + course, e1);
		}
		return list;
	}
	
	/**
	 * A null name returns null without querying. A blank mandantId drops that filter, so a name
	 * found under any mandant can match.
	 */
	public ILPClassification findClassificationByName(ClassificationType type, String name, String mandantId) throws SchemaException {		
		if (name == null) {
			return null;
		}
		ILPClassification classification = null;
		try {
			// The name is bound as a SelectArg parameter rather than written into the SQL. Its
			// value only has to be set before query() runs.
			SelectArg nameArg = new SelectArg();
			Where<ILPClassification, Integer> where = database
					.getClassificationDao().queryBuilder()
					.where().eq("ZTYPE", type.getCode()).and()
					.eq("ZNAME", nameArg);			
			nameArg.setValue(name);
			if (StringUtils.isNotBlank(mandantId)) {
				where.and().eq("ZMANDANTID", mandantId);
			}
			classification = uniqueOrFirst(where.query());
		} catch (SQLException e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with type: "						
					+ type
					+ " and tag: " + name, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		}
		return classification;
	}
	
	/**
	 * Unfiltered by mandant and language. listClassifications never throws, so errors surface as
	 * an empty list, not as the declared exception.
	 */
	public List<ILPClassification> findClassifications(ClassificationType type) throws SchemaException {
		return listClassifications(type, null, null);
	}
	
	/**
	 * A blank mandantId or lang leaves out that condition. On error the message is logged and an
	 * empty list is returned.
	 */
	public List<ILPClassification> listClassifications(ClassificationType type, String mandantId, String lang) {
		List<ILPClassification> list = new ArrayList<ILPClassification>();
		try {
			Where<ILPClassification, Integer> where = database
					.getClassificationDao().queryBuilder().where()
					.eq("ZTYPE", type.getCode());
			if (StringUtils.isNotBlank(mandantId)) {
				where.and().eq("ZMANDANTID", mandantId);
			}
			if (StringUtils.isNotBlank(lang)) {
				where.and().eq("ZLANGUAGECODE", lang);
			}
			list = where.query();
		} catch (SQLException e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with type: "						
					+ type
					+ " and mandantId: " + mandantId, e1);
			log.error(msg, e1);
		}
		return list;
	}
		
	/**
	 * Loads all classifications of the topic and filters them in memory. The first one matching
	 * both type code and name is returned, or null when none does.
	 */
	public ILPClassification findTopicClassificationByName(ClassificationType type, String name, ILPTopic topic) throws SchemaException {		
		try {
			List<ILPClassification> list = database.findClassificationsByTopic(topic);
			for (ILPClassification cl : list) {
				if (cl.getType() == type.getCode() && cl.getName().equals(name)) {
					return cl;
				}
			}
			return null;
		}  catch (SQLException e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with type: "						
					+ type
					+ ", name: " + name, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		} 
	}
	
	public List<ILPClassification> findTopicClassifications(ILPTopic topic) throws SchemaException {		
		try {
			List<ILPClassification> list = database.findClassificationsByTopic(topic);			
			return list;
		}  catch (SQLException e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classifications of topic: " + topic, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		} 
	}
	
	/**
	 * Same in-memory match as the topic variant, over the classifications of the exercise.
	 */
	public ILPClassification findExerciseClassificationByName(ClassificationType type, String name, ILPExercise exercise) throws SchemaException {
		try {
			List<ILPClassification> list = database.findClassificationsByExercise(exercise);			
			for (ILPClassification cl : list) {
				if (cl.getType() == type.getCode() && cl.getName().equals(name)) {
					return cl;
				}
			}
			return null;
		}  catch (SQLException e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with type: "						
					+ type
					+ ", name: " + name, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		} 
	}
	
	/**
	 * Returns the first classification of the type in the order the exercise lookup returns them,
	 * or null.
	 */
	public ILPClassification findExerciseClassificationOfType(ClassificationType type, ILPExercise exercise) throws SchemaException {
		try {
			List<ILPClassification> list = database.findClassificationsByExercise(exercise);			
			for (ILPClassification cl : list) {
				if (cl.getType() == type.getCode()) {
					return cl;
				}
			}
			return null;
		}  catch (SQLException e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with type: "						
					+ type, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		} 
	}
	
	
	public List<ILPClassification> findExerciseClassifications(ILPExercise exercise) throws SchemaException {
		try {
			List<ILPClassification> list = database.findClassificationsByExercise(exercise);						
			return list;
		}  catch (SQLException e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classifications of exercise: "						
					+ exercise, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		} 
	}
	
	public ILPClassification findCourseClassificationByName(ClassificationType type, String name, ILPCourseDef course) throws SchemaException {		
		try {
			List<ILPClassification> list = database.findClassificationsByCourse(course);			
			for (ILPClassification cl : list) {
				if (cl.getType() == type.getCode() && cl.getName().equals(name)) {
					return cl;
				}
			}
			return null;
		}  catch (SQLException e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with type: "						
					+ type
					+ ", name: " + name
					+ " for course: " + course, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		} 
	}
	
	/**
	 * Matching runs over the classification list built for the issue and group, so the same group
	 * rules apply.
	 */
	public ILPClassification findIssueClassificationByName(ClassificationType type, String name, ILPIssueDef issue, ExerciseGroup group) throws SchemaException {		
		try {
			List<ILPClassification> list = findIssueExerciseClassifications(type, issue, group);			
			for (ILPClassification cl : list) {
				if (cl.getType() == type.getCode() && cl.getName().equals(name)) {
					return cl;
				}
			}
			return null;
		}  catch (Exception e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with type: "						
					+ type
					+ ", name: " + name
					+ " for issue: " + issue, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		} 
	}
	
	public ILPClassification findCourseExerciseClassificationByName(ClassificationType type, String name, ILPCourseDef course, ExerciseGroup group) throws SchemaException {		
		try {
			List<ILPClassification> list = findCourseExerciseClassifications(type, course, group);			
			for (ILPClassification cl : list) {
				if (cl.getType() == type.getCode() && cl.getName().equals(name)) {
					return cl;
				}
			}
			return null;
		}  catch (Exception e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with type: "						
					+ type
					+ ", name: " + name
					+ " for course: " + course, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		} 
	}
	
	/**
	 * Returns a filtered copy that keeps the lookup's order. An empty list means the course has no
	 * classification of that type.
	 */
	public List<ILPClassification> findCourseClassificationsOfType(ClassificationType type, ILPCourseDef course) throws SchemaException {
		List<ILPClassification> list = null;
		try {
			list = database.findClassificationsByCourse(course);

			List<ILPClassification> newList = new ArrayList<ILPClassification>();
			for (ILPClassification cl : list) {
				if (cl.getType() == type.getCode()) {
					newList.add(cl);
				}
			}
			list = newList;
		}  catch (SQLException e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with type: "						
					+ type
					+ " for course: " + course, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		} 
		return list;
	}
	
	/**
	 * At most one row can match a pk, so the ordering has no effect here. Returns the first row or
	 * null.
	 */
	public ILPClassification findClassificationByPk(String pk) throws SchemaException {		
		try {
			List<ILPClassification> list = database.getClassificationDao().queryBuilder().orderBy("ZNAME",true).where().eq("Z_PK", pk).query();
			return firstOrNull(list);
		} catch (SQLException e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with pk: " + pk, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		}
	}

	/**
	 * Only Z_PK is selected, so entities read through this builder carry just their key.
	 */
	private QueryBuilder<ILPClassification, Integer> typedClassificationQuery(ClassificationType type) throws SchemaException {
		QueryBuilder<ILPClassification, Integer> qb = database.getClassificationDao().queryBuilder();
		qb.selectColumns("Z_PK");
		try {
			qb.where().eq("ZTYPE", type.getCode());
		} catch (java.sql.SQLException e) {
			throw new SchemaException("Could not query classification", e);
		}
		return qb;
	}

	private QueryBuilder<ILPClassification, Integer> classificationNameQuery(String name) throws SchemaException {
		QueryBuilder<ILPClassification, Integer> qb = database.getClassificationDao().queryBuilder();
		qb.selectColumns("Z_PK");
		try {
			qb.where().eq("ZNAME", name);
		} catch (java.sql.SQLException e) {
			throw new SchemaException("Could not query classification", e);
		}
		return qb;
	}
	
	/**
	 * First removes the link between this classification and course. The classification itself is
	 * deleted only when no course link remains afterwards. The count has to run after the unlink,
	 * or the last link would always be found. Errors are logged, not rethrown.
	 */
	public void unlinkClassification(ILPClassification classification,
			ILPCourseDef course) {
		try {
			DeleteBuilder<?, ?> unlinkBuilder = database.getCourseDefClassificationDao().deleteBuilder();
			unlinkBuilder.where()
					.eq("Z_4CLASSIFICATIONS2", classification.getPk()).and()
					.eq("Z_5COURSES", course.getPk()).prepare();
			unlinkBuilder.delete();

			if (database.getCourseDefClassificationDao().queryBuilder().where()
					.eq("Z_4CLASSIFICATIONS2", classification.getPk()).query()
					.size() == 0) {
				database.getClassificationDao().delete(classification);
			}
		} catch (java.sql.SQLException e1) {
			log.error(
					"Could not unlink/delete classification classification: "
							+ classification + " from course: " + course, e1);
		}
	}
	
	/**
	 * Returns null both for text that is not an integer (for example "12a") and for a pk with no
	 * row.
	 */
	public ILPClassification findClassificationByPkText(String pk) {
		try {
			Integer nPk = Integer.valueOf(pk);
			ILPClassification classification = database.getClassificationDao()
					.queryForId(nPk);
			return classification;
		} catch (java.lang.NumberFormatException e1) {
			log.error(
					"Could not fetch classification by pk, pk is not a valid integer: "
							+ pk, e1);
		} catch (java.sql.SQLException e2) {
			log.error("Could not fetch classification by pk: " + pk, e2);
		}
		return null;
	}
	
	public ILPGroup findGroupByName(String name) throws SchemaException {
		if (name == null) {
			return null;
		}
		ILPGroup group = null;
		try {
			List<ILPGroup> groups = database.getGroupDao()
					.queryBuilder()
					.where()
					.eq("ZNAME", name)
					.query();
			group = uniqueOrFirst(groups);
		}  catch (Exception e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get groups with name: "						
					+ name, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		} 
		return group;
	}
	
	/**
	 * The id is encoded through CourseSettings before the lookup, because ZGROUPID is matched
	 * against the encoded form. A raw id never matches directly. A null id returns null.
	 */
	public ILPGroup findGroupByGroupId(String groupId) throws SchemaException {
		if (groupId == null) {
			return null;
		}
		String groupIdEnc = CourseSettings.getInstance().encodeGroupId(groupId, (ILPGroup) null);
		ILPGroup group = null;
		try {
			List<ILPGroup> groups = database.getGroupDao()
					.queryBuilder()
					.where()
					.eq("ZGROUPID", groupIdEnc)
					.query();
			group = uniqueOrFirst(groups);
		}  catch (Exception e1) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get groups with name: "						
					+ groupId, e1);
			log.error(msg, e1);
			throw new SchemaException(msg, e1);
		} 
		return group;
	}
	
	/**
	 * Groups are de-duplicated by list membership, and links without a group are skipped. For
	 * example, three links naming the same group yield one entry. On error the list is returned as
	 * far as it was filled.
	 */
	public List<ILPGroup> findTransactionGroups(ILPSharingTransaction transaction) {
		List<ILPGroup> list = new ArrayList<ILPGroup>();
		try {
			List<ILPSharingTransaction_Group> groupTransactions = database
					.getSharingTransactionGroupDao()
					.queryBuilder()
					.where()
					.eq("Z_SHARINGTRANSACTIONS",
							transaction.getPk()).query();
			if (groupTransactions != null) {
				for (ILPSharingTransaction_Group sourceGroup : groupTransactions) {
					if (!list.contains(sourceGroup.getILPGroup())) {
						ILPGroup group = sourceGroup
								.getILPGroup();
						if (group != null) {
							list.add(group);
						}
					}
				}
			}
		} catch (SQLException e1) {
			log.error("Could not fetch groups for transaction", e1);
		}

		return list;
	}
}
