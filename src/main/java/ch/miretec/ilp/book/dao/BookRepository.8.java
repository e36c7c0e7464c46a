package ch.miretec.ilp.book.dao;

import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPClassification.ClassificationType;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseSubGroup;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseType;
import ch.miretec.ilp.book.mo.ILPExerciseSettingsFilter;
import ch.miretec.ilp.book.mo.ILPExerciseSettingsFilter.ShowExerciseRating;
import ch.miretec.ilp.book.mo.ILPExercise_Classification;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPResource.ResourceReference;
import ch.miretec.ilp.book.mo.ILPTopic_Classification;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.b_2;

public class BookRepository {

	static Logger	log			= Logger.getLogger(BookRepository.class);

	/**
	 * Single shared instance, created eagerly when the class loads.
	 */
	private static BookRepository	instance	= new BookRepository();

	public AppContext		database	= AppContext.getInstance();

/**
   * Finds an exercise with given exerciseId and exerciseGroup for the given
   * issue.
   *
   * @param exerciseId
   * the id of the exercise
   * @param issue
   * the issue
   * @param exerciseGroup
   * the ExerciseGroup in which the exercise is found
   * @return the ILPExercise found with given exerciseId and exerciseGroup for the
   * given issue; or {@code null} if {@code exerciseId} is {@code null}
   * @throws SchemaException
   * thrown if an error occured during fetching exercises
   */
  public ILPExercise findExercise(String exerciseId, ILPIssueDef issue, ExerciseGroup exerciseGroup) throws SchemaException {
  	if (exerciseId == null) return null;
  	try {
  		// Ordering by ZORDER puts the lowest order first when several rows match the issue, group
  		// and id.
  		return uniqueOrFirst(database.getExerciseDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk()).and().eq("ZGROUP",
  					exerciseGroup.getCode()).and().eq("ZEXERCISEID", exerciseId).query());
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get exercise with exerciseGroup: " + exerciseGroup + ", exerciseId: " + exerciseId + " for issue: " + issue, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

  public List<ILPExercise> findExercisesByTopic(String topicReference, ILPIssueDef issue, ExerciseGroup exerciseGroup) throws SchemaException {
  	try {
  		return database.getExerciseDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk()).and().eq("ZTOPICREFERENCE", topicReference).and().eq(
  					"ZGROUP", exerciseGroup.getCode()).query();
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get exercises with topicReference: " + topicReference + ", exerciseGroup: " + exerciseGroup + " for issue: " + issue, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }
  /**
   * Find the selected exercises for the given issue and exerciseGroup sorted by
   * order.
   *
   * @param issue
   * the issue to find the selected exercises of
   * @param exerciseGroup
   * the ExerciseGroup in which the exercises are found
   * @return the selected exercises of the given issue and ExerciseGroup sorted by
   * order
   * @throws SchemaException
   * thrown if an error occured during fetching the exercises
   */
  private List<ILPExercise> findSelectedExercises(ILPIssueDef issue, ExerciseGroup exerciseGroup) throws SchemaException {
  	try {
  		return database.getExerciseDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk()).and().eq("ZSELECTED", true).and().eq(
  					"ZGROUP", exerciseGroup.getCode()).query();
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get selected exercises with exerciseGroup: " + exerciseGroup + " for issue: " + issue, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

  /**
   * Find the processed exercises for the given issue and exerciseGroup sorted by
   * the sort field of the issue and group.
   * 
   * @param issue
   * the issue to find the processed exercises of
   * @param exerciseGroup
   * the ExerciseGroup in which the exercises are found
   * @return the processed exercises of the given issue and ExerciseGroup
   * @throws SchemaException
   * thrown if an error occured during fetching the exercises
   */
  public List<ILPExercise> findProcessedExercises(ILPIssueDef issue, ExerciseGroup exerciseGroup) throws SchemaException {
  	try {
  		// The sort column depends on the issue and group, so the order can differ from the ZORDER
  		// used by findSelectedExercises.
  		String sortField = ILPExercise.sqlFieldForName(ILPExercise.sortFieldForIssue_exerciseGroup(issue, exerciseGroup));
  		return database.getExerciseDao().queryBuilder().orderBy(sortField, true).where().eq("ZISSUE", issue.getPk()).and().eq("ZPROCESSED", true).and().eq(
  					"ZGROUP", exerciseGroup.getCode()).query();
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get processed exercises with exerciseGroup: " + exerciseGroup + " for issue: " + issue, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

  public List<ILPExercise> findExercisesFiltered(ILPIssueDef issue, ClassificationType type, String refNameFilter,
  		ExerciseType exerciseTypeFilter, ExerciseGroup exerciseGroup, ExerciseSubGroup subGroup, b_2 _dueDate) throws SchemaException {
  	ArrayList<ILPExercise> result = new ArrayList<ILPExercise>();
  	// A null issue yields an empty list, not null.
  	if (issue == null) return result;
  	try {
  		// Newest ZLASTACCESS first.
  		Where<ILPExercise, Integer> where = database.getExerciseDao().queryBuilder().orderBy("ZLASTACCESS", false).where();
  		where.eq("ZISSUE", issue.getPk());
  		// number of clauses that are combined with AND at the end
  		int max = 1;
  		if (exerciseGroup != null && exerciseGroup != ExerciseGroup.EXERCISE_GROUP_ANY) {
  			where.eq("ZGROUP", exerciseGroup);
  			max++;
  		}
  		if (exerciseTypeFilter != null && exerciseTypeFilter != ExerciseType.EXERCISE_TYPE_UNDEFINED) {
  			where.eq("ZTYPE", exerciseTypeFilter.getCode());
  			max++;
  		}
  		if (subGroup != null && subGroup != ExerciseSubGroup.EXERCISE_SUBGROUP_ANY) {
  			// Box 0 also takes exercises whose subgroup is the ANY code or unset, so exercises
  			// never sorted into a box show up as box 0.
  			if (subGroup == ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0) {
  				where.or(where.eq("ZSUBGROUP", subGroup.getCode()),
  						where.eq("ZSUBGROUP", ExerciseSubGroup.EXERCISE_SUBGROUP_ANY.getCode()), where.isNull("ZSUBGROUP"));
  			} else {
  				where.eq("ZSUBGROUP", subGroup.getCode());
  			}
  			max++;
  		}
  		// Exercises without a due date always pass the due-date filter; the others must be due
  		// strictly before _dueDate.
  		if (_dueDate != null) {
  			where.or(where.lt("ZDUEDATE", _dueDate), where.isNull("ZDUEDATE"));
  			max++;
  		}
  		// An exercise matches the classification type either through its own classifications or
  		// through the classifications of its topic. The or() turns the two IN subqueries into a
  		// single clause for max.
  		if (type != null && type != ClassificationType.CLASSIFICATION_TYPE_NONE) {
  			QueryBuilder<ILPClassification, Integer> classQB = typedClassificationQuery(type);
  			QueryBuilder<ILPExercise_Classification, Integer> exerQB = database.getExerciseClassificationDao().queryBuilder();
  			exerQB.selectColumns("Z_EXERCISES");
  			exerQB.where().in("Z_CLASSIFICATIONS", classQB);

  			QueryBuilder<ILPTopic_Classification, Integer> topicQB = database.getTopicClassificationDao().queryBuilder();
  			topicQB.selectColumns("Z_13TOPICS");
  			topicQB.where().in("Z_4CLASSIFICATIONS", classQB);

  			where = where.or(where.in("Z_PK", exerQB), where.in("ZTOPIC", topicQB));
  			max++;
  		}
  		// Same two-way match as the type filter, but on classifications selected by reference
  		// name. If both filters are set, the exercise must pass each one on its own.
  		if (!TextUtils.isEmpty(refNameFilter)) {
  			QueryBuilder<ILPClassification, Integer> classQB = classificationNameQuery(refNameFilter);
  			QueryBuilder<ILPExercise_Classification, Integer> exerQB = database.getExerciseClassificationDao().queryBuilder();
  			exerQB.selectColumns("Z_EXERCISES");
  			exerQB.where().in("Z_CLASSIFICATIONS", classQB);

  			QueryBuilder<ILPTopic_Classification, Integer> topicQB = database.getTopicClassificationDao().queryBuilder();
  			topicQB.selectColumns("Z_13TOPICS");
  			topicQB.where().in("Z_4CLASSIFICATIONS", classQB);

  			where = where.or(where.in("Z_PK", exerQB), where.in("ZTOPIC", topicQB));
  			max++;
  		}
  		where.and(max);
  		return where.query();
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not fetchExercises from issue: " + issue, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

  /**
   * Finds the exercises of the given issue and exerciseGroup filtered by
   * comparing the exercise against the criteria stored in the given filter.
   *
   * @param issue
   * the issue to find the exercises of
   * @param exerciseSettingsFilter
   * the exerciseSettings filter with the search criteria of the
   * exercises to find
   * @return a filtered list of exercises of the issue matching the given
   * exerciseSettings filter criteria; or an empty list if the query fails
   */
  public List<ILPExercise> findExercisesByFilter(ILPIssueDef issue, ILPExerciseSettingsFilter exerciseSettingsFilter) {

  	// Score bounds by rating. WRONG has no lower bound and an upper bound of 0.45. ALMOST runs
  	// from 0.45 to 0.95. CORRECT has a lower bound of 0.95 and no upper bound. ALL, or any other
  	// rating, leaves both bounds null.
  	Float minimumScore = null;
  	Float maximumScore = null;
  	if (exerciseSettingsFilter.getExerciseRating() != ShowExerciseRating.SHOW_EXERCISE_RATING_ALL) {
  		if (exerciseSettingsFilter.getExerciseRating() == ShowExerciseRating.SHOW_EXERCISE_RATING_WRONG) {
  			minimumScore = null;
  			maximumScore = 0.45f;
  		} else if (exerciseSettingsFilter.getExerciseRating() == ShowExerciseRating.SHOW_EXERCISE_RATING_ALMOST) {
  			minimumScore = 0.45f;
  			maximumScore = 0.95f;
  		} else if (exerciseSettingsFilter.getExerciseRating() == ShowExerciseRating.SHOW_EXERCISE_RATING_CORRECT) {
  			minimumScore = 0.95f;
  			maximumScore = null;
  		}
  	}

  	// The sort field comes from the course property for the current target, defaulting to "order".
  	// This runs outside the try, so a null issue or course fails here instead of yielding an empty
  	// list.
  	String sortField = issue.getCourse().propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), "exerciseSortField", "order").trim();

  	try {
  		return BookRepository.getInstance().findExercisesWithSettings(issue, null, exerciseSettingsFilter.getExerciseGroup(), sortField, exerciseSettingsFilter.getExerciseDifficulty(),
  				exerciseSettingsFilter.getSelectedFilterClassifications(), exerciseSettingsFilter.isShowExericseProcessed(), minimumScore, maximumScore, exerciseSettingsFilter.isBookmarkedSelected());
  	} catch (Exception e) {
  		log.error("Could not get query exercises for issue: " + issue, e);
  		return new ArrayList<ILPExercise>();
  	}
  }
  /**
   * Finds the first selected exercise of the given issue and ExerciseGroup sorted
   * by the sort field of the issue and group.
   *
   * @param issue
   * the issue to find the selected exercise of
   * @param _exerciseGroup
   * the ExerciseGroup in which the exercise is found; {@code null} for the
   * comprehension group
   * @return the first selected exercise for the given issue and ExerciseGroup;
   * the first exercise of the group if none is selected; {@code null} if
   * the issue is {@code null} or there is no exercise
   * @throws SchemaException
   * thrown if an error occured during fetching the selected
   * exercise
   */
  public ILPExercise findFirstSelectedExercise(ILPIssueDef issue, ExerciseGroup _exerciseGroup) throws SchemaException {
  	if (issue == null) return null;
  	ExerciseGroup exerciseGroup = _exerciseGroup;
  	// A null group means the comprehension group.
  	if (_exerciseGroup == null) {
  		exerciseGroup = ExerciseGroup.EXERCISE_GROUP_COMPREHENSION;
  	}
  	try {
  		String sortField = ILPExercise.sqlFieldForName(ILPExercise.sortFieldForIssue_exerciseGroup(issue, exerciseGroup));
  		ILPExercise firstSelected = firstOrNull(database.getExerciseDao().queryBuilder().orderBy(sortField, true).where().eq("ZISSUE", issue.getPk()).and().eq("ZGROUP",
  					exerciseGroup.getCode()).and().eq("ZSELECTED", true).query());
  		// When nothing is selected, fall back to the first exercise of the group in the same sort
  		// order; null only if the group is empty.
  		if (firstSelected == null) {
  			firstSelected = firstOrNull(database.getExerciseDao().queryBuilder().orderBy(sortField, true).where().eq("ZISSUE", issue.getPk()).and().eq("ZGROUP",
  					exerciseGroup.getCode()).query());
  		}
  		return firstSelected;
  	} catch (Exception e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get selected exercise with exerciseGroup: " + exerciseGroup + " for issue: " + issue, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

  public List<ILPExercise> findExercisesForIssue(ILPIssueDef def) throws SchemaException {
  	List<ILPExercise> exercisesInCourse = new ArrayList<ILPExercise>();
  	// A null issue yields an empty list.
  	if (def == null) return exercisesInCourse;
  	try {
  		exercisesInCourse = database.getExerciseDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", def.getPk()).query();
  	} catch (Exception e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get exercises for issue: " + def, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  	return exercisesInCourse;
  }

  /**
   * Find and return all exercises for the given issue and exercise group sorted
   * by the sort field of the issue and group.
   *
   * @param issue
   * the issue to find the exercises of
   * @param _exerciseGroup
   * the group in which the exercises are found; {@code null} for the
   * comprehension group
   * @return a list of exercises for the issue in the group; {@code null} if the
   * issue is {@code null}
   * @throws SchemaException
   * if the database fetch query fails
   */
  public List<ILPExercise> findExercisesInGroup(ILPIssueDef issue, ExerciseGroup _exerciseGroup) throws SchemaException {
  	// A null issue returns null here, unlike findExercisesForIssue, which returns an empty list.
  	if (issue == null) return null;
  	ExerciseGroup exerciseGroup = _exerciseGroup;
  	// A null group means the comprehension group, as in findFirstSelectedExercise.
  	if (_exerciseGroup == null) {
  		exerciseGroup = ExerciseGroup.EXERCISE_GROUP_COMPREHENSION;
  	}
  	try {
  		String sortField = ILPExercise.sqlFieldForName(ILPExercise.sortFieldForIssue_exerciseGroup(issue, exerciseGroup));
  		List<ILPExercise> query = database.getExerciseDao().queryBuilder().orderBy(sortField, true).where().eq("ZISSUE", issue.getPk()).and().eq("ZGROUP",
  					exerciseGroup.getCode()).query();
  		return query;
  	} catch (Exception e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get exercises with exerciseGroup: " + exerciseGroup + " for issue: " + issue, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

  /**
   * Finds the exercise PKs of the given issue filtered by the given exerciseTypes,
   * exerciseGroups and exerciseSubGroups.
   *
   * @param issue
   * the issue to find the exercises of
   * @param _exerciseTypes
   * the exerciseTypes which find exercises of or
   * {@code null} or empty for any
   * @param _exerciseGroups
   * the exercise groups which find exercises of or
   * an empty list for any
   * @param _exerciseSubGroups
   * the exercise subgroups which find exercises of or
   * {@code null} or empty for any
   * @return the filtered exercise pks of the given issue
   * @throws SchemaException
   * thrown if an error occured during fetching the exercises
   */
  public List<Integer> findExerciseIds(ILPIssueDef issue, List<ExerciseType> _exerciseTypes, List<ExerciseGroup> _exerciseGroups, List<ExerciseSubGroup> _exerciseSubGroups) throws SchemaException {
  	List<ILPExercise> exercisesInGroups = new ArrayList<ILPExercise>();

  	// An empty group list takes every exercise of the issue; _exerciseGroups itself must not be
  	// null. A group listed twice adds its exercises twice, and their pks then appear twice in the
  	// result.
  	if (_exerciseGroups.isEmpty()) {
  		exercisesInGroups.addAll(issue.getExercises());
  	} else {
  		for (ExerciseGroup exerciseGroup : _exerciseGroups) {
  			exercisesInGroups.addAll(findExercisesInGroup(issue, exerciseGroup));
  		}
  	}
  	List<Integer> exercisePks = new ArrayList<Integer>();
  	for (ILPExercise ex : exercisesInGroups) {
  		boolean typeCrit = false;

  		// With a type filter set, an exercise without a type is excluded, as is one whose type is
  		// not in the list.
  		if (_exerciseTypes != null && !_exerciseTypes.isEmpty()) {
  			ExerciseType type = ex.getExerciseType();
  			if (type == null || !_exerciseTypes.contains(type)) typeCrit = true;
  		}

  		boolean subGroupCrit = false;
  		if (_exerciseSubGroups != null && !_exerciseSubGroups.isEmpty()) {
  			ExerciseSubGroup subGroup = ex.getSubGroup();
  			if (subGroup == null || !_exerciseSubGroups.contains(subGroup)) subGroupCrit = true;
  		}
  		// An exercise is kept only if it passes both filters; a null or empty filter list lets
  		// every exercise pass that filter.
  		if (typeCrit || subGroupCrit) continue;
  		exercisePks.add(ex.getPk());
  	}
  	return exercisePks;
  }

	/**
	 * Keeps the order of _exercisePks. A pk whose lookup throws SchemaException is skipped without
	 * logging, so the result can be shorter than the input.
	 */
	public List<ILPExercise> findExercisesByIds(List<Integer> _exercisePks) {
		List<ILPExercise> exercises = new ArrayList<ILPExercise>();
		for (Integer pk : _exercisePks) {
			try {
				exercises.add(findExerciseByPk(pk));
			} catch (SchemaException e) {
				continue;
			}
		}
		return exercises;
	}

	/**
	 * Selects exercises that have text but no plain text yet.
	 */
	private List<ILPExercise> findExercisesWithoutPlainText(ILPIssueDef issue) throws SchemaException {
  	try {
  		return database.getExerciseDao().queryBuilder().where().eq("ZISSUE", issue.getPk()).and().isNotNull("ZTEXT").and().isNull("ZPLAINTEXT").query();
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get exercises with empty plainText for issue: " + issue, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }
  /**
   * Returns the referenced resources of given type only of the given exercise.
   *
   * @param exercise
   * the exercise to get the referenced resources of
   * @param references
   * an array of resourceReference to find only referenced resources of given
   * types; can be null fo any type
   * @return a list of references of given types or all resources if
   * {@code references} is {@code null}
   * @throws SchemaException
   * in case of any exception, eg. failing database operation
   */
  public List<ILPResource> findReferencedResources(ILPExercise exercise, ResourceReference[] references) throws SchemaException {
  	try {
  		List _resources = database.findResourcesByExercise(exercise);
  		// filter non referenced resources
  		List _result = new ArrayList();
			// A null array returns every resource of the exercise; an empty array returns none.
			// Each resource is added at most once, in the original order, even if several entries
			// of references match it.
			if (references != null) {
	  		for (Iterator iterator = _resources.iterator(); iterator.hasNext();) {
	  			ILPResource resource = (ILPResource) iterator.next();
	  			for (int i = 0; i < references.length; i++) {
	  				ResourceReference reference = references[i];
	  				if (reference.equals(resource.getResourceReference())) {
	  					_result.add(resource);
	  					break;
	  				}
	  			}
	  		}
	  		_resources = _result;
	  	}
  		return _resources;
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get referenced resources of exercise: " + exercise, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

  /**
   * Builds a query for exercise's pk matching given criteria.
   *
   * @param issue
   * the issue the exercises belong to
   * @param group
   * the exercise group or ANY or {@code null} to ignore
   * @return a QueryBuilder selecting the pks of the exercises of given issue and group
   * @throws SchemaException in case of any exception, eg. failing database operation
   */
  private QueryBuilder<ILPExercise, Integer> buildExerciseQuery(ILPIssueDef issue, ExerciseGroup group) throws SchemaException {
  	// Only Z_PK is selected so the builder can serve as an IN subquery on exercise pks, as
  	// deleteExercises uses it.
  	QueryBuilder<ILPExercise, Integer> exerQB = database.getExerciseDao().queryBuilder();
  	exerQB.selectColumns("Z_PK");
  	try {
  		Where<ILPExercise, Integer> where = exerQB.orderBy("ZEXERCISEID", true).where();
  		where.eq("ZISSUE", issue.getPk());
  		if (group != null && !group.equals(ExerciseGroup.EXERCISE_GROUP_ANY)) {
  			where.and().eq("ZGROUP", group.getCode());
  		}
  		return exerQB;
  	} catch (SQLException e) {
  		// Unlike the other methods, this failure is not logged here.
  		throw new SchemaException("Could not query exercise", e);
  	}
  }

  /**
   * Counts the exercises of the given course by counting the exercises related to
   * the issues of the course.
   *
   * @param course the course to count the exercises of
   * @return number of exercises of the given course; {@code 0} if the course is
   * {@code null} or counting fails
   */
  public long countExercisesInCourse(ILPCourseDef course) {
  	// Returns 0 both for a null course and on any failure, so a 0 does not prove the course has no
  	// exercises.
  	if (course == null) return 0;
  	try {
  		QueryBuilder<ILPIssueDef, Integer> issueQB = buildIssueQuery(course);
  		return database.getExerciseDao()
  				.countOf(database.getExerciseDao().queryBuilder().setCountOf(true).where().in("ZISSUE", issueQB.query()).prepare());
  	} catch (Exception e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not count exercises of course: " + course.getCourseId(), e);
  		log.error(errorMessage, e);
  		return 0;
  	}
  }

  /**
   * Counts the number of exercises for a given issue def and exerciseGroup.
   *
   * @param issue
   * the issue to count the exercises of
   * @param exerciseGroup
   * the exerciseGroup of the exercises; {@code null} or ANY for any group
   * @return the count of exercises in given issue and exerciseGroup; or {@code 0}
   * if the issue is {@code null}
   * @throws SchemaException
   * thrown if an error occured during counting exercises
   */
  public long countExercisesInGroup(ILPIssueDef issue, ExerciseGroup exerciseGroup) throws SchemaException {
  	// Here a null group counts all groups of the issue, the same as ANY.
  	if (issue == null) return 0;
  	try {
  		Where<ILPExercise, Integer> where = database.getExerciseDao().queryBuilder().setCountOf(true).where().eq("ZISSUE", issue.getPk());
  		if (exerciseGroup != null && !exerciseGroup.equals(ExerciseGroup.EXERCISE_GROUP_ANY)) {
  			where.and().eq("ZGROUP", exerciseGroup.getCode());
  		}
  		return database.getExerciseDao().countOf(where.prepare());
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not count exercises with group: " + exerciseGroup + " of issue: " + issue.getIssueId(), e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

  /**
   * Count the number of processed exercises of the given issue for a given
   * exerciseGroup.
   *
   * @param issue
   * the issue to count the exercises of
   * @param exerciseGroup
   * the group the exercises are in
   * @return the number of processed exercises of the given issue and exerciseGroup
   * @throws SchemaException
   * thrown if something fails during counting exercises
   */
  public long countProcessedExercises(ILPIssueDef issue, ExerciseGroup exerciseGroup) throws SchemaException {
  	// Here a null group yields 0, unlike countExercisesInGroup, where null means any group.
  	if (issue == null || exerciseGroup == null) return 0;
  	try {
  		return database.getExerciseDao().countOf(database.getExerciseDao().queryBuilder().setCountOf(true).where().eq("ZISSUE", issue.getPk()).and().eq("ZGROUP",
  																										exerciseGroup.getCode()).and().eq("ZPROCESSED", true).prepare());
  	} catch (SQLException e1) {
  		// The message says topics although exercises are counted.
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not count processed topics of issue: " + issue.getIssueId(), e1);
  		log.error(errorMessage, e1);
  		throw new SchemaException(errorMessage, e1);
  	}
  }

  /**
   * Simple count of exercises in the given issue having the LastAccess field.
   *
   * @param _issue the issue to count the accessed exercises of
   * @return the number of exercises with LastAccess in the given issue
   * @throws SchemaException thrown if an error occured during counting the exercises
   */
  public long countAccessedExercises(ILPIssueDef _issue) throws SchemaException {
  	if (_issue == null) return 0;
  	try {
  		return database.getExerciseDao().countOf(database.getExerciseDao().queryBuilder().setCountOf(true).where().eq("ZISSUE", _issue.getPk()).and().isNotNull("ZLASTACCESS").prepare());
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not count accessed exercises of issue: " + _issue.getIssueId(), e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }
  /**
   * Simple count of exercises in the given course having the LastAccess field.
   *
   * @param _course
   * the course to count the accessed exercises of
   * @return the number of exercises with LastAccess in the given course
   * @throws SchemaException
   * thrown if an error occured during counting the exercises
   */
  public long countAccessedExercisesInCourse(ILPCourseDef _course) throws SchemaException {
  	// A null course yields 0. Query failures are rethrown, not swallowed as in
  	// countExercisesInCourse.
  	if (_course == null) return 0;
  	try {
  		QueryBuilder<ILPIssueDef, Integer> issueQB = buildIssueQuery(_course);
  		return database.getExerciseDao().countOf(database.getExerciseDao().queryBuilder().setCountOf(true).where().isNotNull("ZLASTACCESS").and().in("ZISSUE",
  														issueQB.query()).prepare());
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not count accessed exercises of course: " + _course.getCourseId(), e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

	/**
	 * Order matters. Answers go first. Questions and exercise classifications are then removed
	 * through a subquery on the exercises of the issue, so the exercises themselves must be
	 * deleted last, or the subqueries would find no rows.
	 */
	private long deleteExercises(ILPIssueDef previousIssueDef) {
		deleteAnswers(previousIssueDef, ILPAnswer.AnswerType.ANSWER_TYPE_ANY, ExerciseGroup.EXERCISE_GROUP_ANY);
		QueryBuilder<ILPExercise, Integer> exerQB;
		DeleteBuilder<ILPQuestion, Integer> deleteQuestions;
		int deleted = 0;
		try {
			exerQB = buildExerciseQuery(previousIssueDef, null);

			// delete questions by exerciseQuery
			deleteQuestions = database.getQuestionDao().deleteBuilder();
			deleteQuestions.where().in("ZEXERCISE", exerQB).prepare();
			deleteQuestions.delete();

			// delete exercise classifications by exerciseQuery
			DeleteBuilder<ILPExercise_Classification, Integer> deleteExerClassifications = database.getExerciseClassificationDao().deleteBuilder();
			deleteExerClassifications.where().in("Z_EXERCISES", exerQB).prepare();
			deleteExerClassifications.delete();

			// delete exercises by given issue
			DeleteBuilder<ILPExercise, Integer> deleteExercises = database.getExerciseDao().deleteBuilder();
			deleteExercises.where().eq("ZISSUE", previousIssueDef.getPk()).prepare();
			deleted = deleteExercises.delete();
		} catch (Exception e) {
			log.warn("Could not delete all exercises of issue: " + previousIssueDef, e);
		}
		// Counts only the exercise rows; deleted questions and classifications are not included.
		return deleted;
	}

  /**
   * Finds all used exercise groups in the given issue. The groups are filtered if
   * there is at least one {@link ILPExercise} with the group in the given issue.
   *
   * @param _issue
   * the issue where to find used groups in
   * @return a list of all used groups; or an empty list when there are no
   * exercises
   * @throws SchemaException in case of any exception, eg. failing database operation
   */
  public List<ExerciseGroup> findExerciseGroups(ILPIssueDef _issue) throws SchemaException {
  	List<ExerciseGroup> exerciseGroups = new ArrayList<ExerciseGroup>();
  	try {
  		// The issue pk is formatted straight into the raw SQL; _issue must not be null.
  		String query = String.format(Locale.ENGLISH, "SELECT DISTINCT %s FROM %s WHERE %s = %s ORDER BY %s", "ZGROUP", "ZILPEXERCISE", "ZISSUE", _issue.getPk(), "ZGROUP");

  		GenericRawResults<String[]> exerRawResults = database.getExerciseDao().queryRaw(query);
  		for (String[] exerStringArray : exerRawResults) {
  			String exerGroupString = exerStringArray[0];
  			// Rows with a blank or NULL group are skipped. A value that is not an integer throws
  			// NumberFormatException, which the SQLException handler does not catch.
  			if (StringUtils.isNotBlank(exerGroupString)) {
  				int parseInt = Integer.parseInt(exerGroupString);
  				// Groups come back ordered by their stored code, once each because of DISTINCT.
  				ExerciseGroup group = ExerciseGroup.get(parseInt);
  				exerciseGroups.add(group);
  			}
  		}
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not select distinct exerciseGroups from issue: " + _issue.getIssueId(), e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  	return exerciseGroups;
  }

  /**
   * Get exerciseGroups used in given course.
   * 
   * @param course
   * The course to scan for
   * @return
   * a list of exerciseGroups used in the given course
   * @throws SchemaException
   * in case of any exception, eg. failing database operation
   */
  public List<ExerciseGroup> findExerciseGroupsInCourse(ILPCourseDef course) throws SchemaException {
  	List<ExerciseGroup> exerciseGroups = new ArrayList<ExerciseGroup>();
  	try {
  		// Same as findExerciseGroups, but across all issues of the course via the join on ZISSUE;
  		// course must not be null.
  		String query = String.format(Locale.ENGLISH, "SELECT DISTINCT %s FROM %s AS ex JOIN %s AS iss ON iss.%s = ex.%s WHERE iss.%s = %s ORDER BY %s", "ZGROUP", "ZILPEXERCISE", "ZILPISSUEDEF", "Z_PK", "ZISSUE", "ZCOURSE", course.getPk(), "ZGROUP");

  		GenericRawResults<String[]> exerRawResults = database.getExerciseDao().queryRaw(query);
  		for (String[] exerStringArray : exerRawResults) {
  			String exerGroupString = exerStringArray[0];
  			// Blank or NULL groups are skipped, and a non-numeric value throws
  			// NumberFormatException, which is not caught here.
  			if (StringUtils.isNotBlank(exerGroupString)) {
  				int parseInt = Integer.parseInt(exerGroupString);
  				ExerciseGroup group = ExerciseGroup.get(parseInt);
  				exerciseGroups.add(group);
  			}
  		}
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not select distinct exerciseGroups from course: " + course.getCourseId() + " ref: " + course.getReference(), e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  	return exerciseGroups;
  }
}
