package ch.miretec.ilp.book.dao;

import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.book.mo.AbstractSharingModel;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseSettingsFilter;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPSearchItemAggregator;
import ch.miretec.ilp.book.mo.ILPTopic;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import org.apache.log4j.Logger;

/**
 * Topic search, counting and exercise filtering over the ORMLite DAOs of persistenceManager.
 * Failed queries are logged and rethrown as SchemaException, except where a method returns 0 or
 * skips the item instead.
 */
public class BookRepository
{
	static Logger log = Logger.getLogger(BookRepository.class);
	/**
	 * hasMatchingExercise calls PersistenceManager.getInstance() directly, so replacing this field
	 * does not change which DAO refreshes exercises.
	 */
	public PersistenceManager persistenceManager = PersistenceManager.getInstance();

	/**
	 * search for topics matching text; words are shortened step by step until a match is found
	 */
	public List<ILPTopic> searchTopics(String text, int trim, boolean startsAtWordBoundary, ILPIssueDef currentIssue, ILPCourseDef currentCourse) throws SchemaException
	{
		// Empty or null text returns null rather than an empty list. Callers must handle both.
		if (text == null || text.length() == 0)
		{
			return null;
		}
		final String[] words;
		if (startsAtWordBoundary)
		{
			words = text.split(" ");
		}
		else
		{
			words = new String[1];
			words[0] = text;
		}

		// Number of shortening steps. With trim > 0 it is the shortest word length minus trim,
		// e.g. "cell division" with trim 2 gives 4 - 2 = 2, so 0, 1 and 2 characters are cut from
		// each word. With trim <= 0 it is -trim, e.g. trim -3 gives 3 steps.
		int currentMaxTrim;
		if (trim > 0)
		{
			// Start value only. Any real word length replaces it.
			int smallestWordLength = Short.MAX_VALUE;
			for (String word : words)
			{
				if (smallestWordLength > word.length())
				{
					smallestWordLength= word.length(); 
				}
			}	
			currentMaxTrim = smallestWordLength - trim;
		}
		else
		{
			currentMaxTrim = 0;
			currentMaxTrim -= trim;
		}
		// If the shortest word is shorter than trim, only one pass is made and prefix matching is
		// dropped. The words are then joined and matched by exact title.
		if (currentMaxTrim < 0)
		{
			currentMaxTrim = 0;
			startsAtWordBoundary = false;
		}

		List<ILPTopic> matchedTopics = null;
		// currentMaxTrim is at least 0 here, so the loop runs at least once. After the loop,
		// matchedTopics is the last (empty) result, never null.
		for (int i = 0; i <= currentMaxTrim; i++)
		{
			StringBuilder prefix = new StringBuilder(text.length());
			for (String word : words)
			{
				// A word no longer than the cut is dropped from the pattern, so later passes match
				// on fewer words. Empty words from repeated spaces are always dropped, which
				// collapses the spaces.
				if (word.length() > i)
				{
					prefix.append(word.substring(0, word.length()-i));
					if(startsAtWordBoundary)
					{
						// Each shortened word ends in a LIKE wildcard. For example "cell division"
						// at i = 1 becomes "cel% divisio%". The course query adds one more
						// trailing '%'.
						prefix.append("% ");
					}
					else
					{
						prefix.append(" ");
					}
				}
			}
			// Removes the separator after the last word, so the exact-title queries get no
			// trailing blank.
			if (prefix.length() > 0 && prefix.charAt(prefix.length()-1) == ' ')
			{
				prefix.deleteCharAt(prefix.length()-1);
			}

			if (startsAtWordBoundary)
			{
				// currentCourse is used only when there is no current issue.
				if (currentIssue != null)
				{
					matchedTopics = getTopicsByTitlePrefix(prefix.toString(), currentIssue);
				}
				else
				{
					matchedTopics = queryTopicsByTitlePrefixInCourse(prefix.toString(), currentCourse);
				}
			}
			else
			{
				if (currentIssue != null)
				{
					matchedTopics = getTopicsByTitleInIssue(prefix.toString(), currentIssue);
				}
				else
				{
					matchedTopics = queryTopicsByTitleInCourse(prefix.toString(), currentCourse);
				}
			}
			// The first pass that yields any topic wins, so less shortened patterns take priority.
			if (matchedTopics.size() >= 1)
			{
				return matchedTopics;
			}
		}			
		return matchedTopics;
	}

	/**
	 * Like searchTopics, but the number of passes is bounded by the longest word minus trim. If
	 * trim exceeds that, no query runs and null is returned. Only the first topic in title order
	 * is returned.
	 */
	private ILPTopic findTopicByTitle(String text, int trim, boolean startsAtWordBoundary, ILPIssueDef currentIssue) throws SchemaException
	{
		final String[] words;
		if (startsAtWordBoundary)
		{
			words = text.split(" ");
		}
		else
		{
			words = new String[1];
			words[0] = text;
		}
		int maxLength = 0;
		for (String word : words)
		{
			maxLength = Math.max(maxLength, word.length());
		}

		for (int i = 0; i <= maxLength - trim; i++)
		{
			StringBuffer prefix = new StringBuffer(text.length());
			for (String word : words)
			{
				if (word.length() > i)
				{
					prefix.append(word.substring(0, word.length()-i));
					if(startsAtWordBoundary)
					{
						prefix.append("% ");
					}
					else
					{
						prefix.append(" ");
					}
				}
			}
			if (prefix.length() > 0 && prefix.charAt(prefix.length()-1) == ' ')
			{
				prefix.delete(prefix.length()-1, prefix.length());
			}
			List<ILPTopic> matchedTopics;
			if (startsAtWordBoundary)
			{
				matchedTopics = getTopicsByTitlePrefix(prefix.toString(), currentIssue);
			}
			else
			{
				matchedTopics = getTopicsByTitleInIssue(prefix.toString(), currentIssue);
			}
			if (matchedTopics.size() > 0)
			{
				if (matchedTopics.size() > 1)
				{
					log.debug(String.format(Locale.ENGLISH, "Found %d matches on title: %s with searchString: %s, returning first: %s", matchedTopics.size(), text, prefix, matchedTopics.get(0).getTitle()));
				}
				return matchedTopics.get(0);
			}
		}			
		return null;
	}

	private List<ILPTopic> queryTopicsByTitleInCourse(String title, ILPCourseDef course) throws SchemaException
	{
		PersistenceManager database = this.persistenceManager;
		try
		{
			QueryBuilder<ILPIssueDef,Integer> issueQueryBuilder = buildIssueQuery(course);
			SelectArg selectTitleArg = new SelectArg();
			// The SelectArg is bound after the where clause is built and before query() runs. The
			// issues of the course are loaded first and used as the ZISSUE set.
			Where<ILPTopic, Integer> qb = database.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where().eq("ZTITLE", selectTitleArg).and().in("ZISSUE", issueQueryBuilder.query());
			selectTitleArg.setValue(title);
			return qb.query();
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get topics matching title: " + title + "of course: "+ course.getCourseId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	private List<ILPTopic> queryTopicsByTitlePrefixInCourse(String title, ILPCourseDef course) throws SchemaException
	{
		PersistenceManager database = this.persistenceManager;
		try
		{
			QueryBuilder<ILPIssueDef,Integer> issueQueryBuilder = buildIssueQuery(course);
			SelectArg selectTitleArg = new SelectArg();
			Where<ILPTopic, Integer> qb = database.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where().like("ZTITLE", selectTitleArg).and().in("ZISSUE", issueQueryBuilder.query());
			// The trailing '%' makes this a prefix match even when the pattern has no wildcard of
			// its own.
			selectTitleArg.setValue(title+"%");
			return qb.query();
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get topics having title prefix: " + title + "of course: "+ course.getCourseId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * get topics of the issue with the given title in ascending order of title
	 */
	public List<ILPTopic> getTopicsByTitleInIssue(String title, ILPIssueDef currentIssue) throws SchemaException
	{
		try
		{
			SelectArg selectTitleArg = new SelectArg();
			// Filtered to one issue by primary key. Exact title match, ordered by title.
			Where<ILPTopic, Integer> qb = persistenceManager.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where().eq("ZISSUE", currentIssue.getPk()).and().eq("ZTITLE", selectTitleArg);
			selectTitleArg.setValue(title);
			return qb.query();
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get topics of issue: "+currentIssue.getIssueId()+ " with title: " +title, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Keeps classifications that have at least one related exercise matching the search items, or
	 * a matching descendant.
	 */
	public List<ILPClassification> filterClassificationsWithMatches(Collection<ILPClassification> origClassifications,
																ILPSearchItemAggregator sia, ILPIssueDef currentIssue)
	{
		List<ILPClassification> filteredClassifications = new ArrayList<ILPClassification>();

		// Without search items nothing matches, so the result is empty rather than unfiltered.
		if (sia == null)
		{
			return filteredClassifications;
		}
		for (ILPClassification classification : origClassifications)
		{
			List<ILPExercise> exercises = classification.getRelatedExercises("ZSORTKEY", sia.getExerciseSettingsFilter().getExerciseGroup(),currentIssue);
			// A classification with no related exercises is skipped.
			if (exercises == null)
			{
				continue;
			}

			List<ILPExercise> filteredExercises = filterExercisesWithMatches(exercises, sia);
			if (filteredExercises.size() > 0)
			{
				filteredClassifications.add(classification);
			}
		}
		return filteredClassifications;
	}

	/**
	 * returns the issues having exercises that match the search items
	 */
	public List<ILPIssueDef> filterIssuesWithMatches(Collection<ILPIssueDef> origIssues, ILPSearchItemAggregator sia)
	{
		List<ILPIssueDef> filteredIssues = new ArrayList<ILPIssueDef>();
		for (ILPIssueDef issue : origIssues)
		{

			List<ILPExercise> filteredExercises;
			try
			{
				filteredExercises = filterExercisesWithMatches(findExercisesForIssue(issue), sia);
				if (filteredExercises.size() > 0)
				{
					filteredIssues.add(issue);
				}
			}
			catch (SchemaException e)
			{
				// A failing issue is logged and left out. The remaining issues are still checked.
				log.error("Could not fetch exercises from issue: " + issue, e);
			}
		}
		return filteredIssues;
	}


	/**
	 * returns the exercises that match the search items themselves or through one of their children
	 */
	public List<ILPExercise> filterExercisesWithMatches(Collection<ILPExercise> origExercises, ILPSearchItemAggregator sia)
	{
		List<ILPExercise> filteredExercises = new ArrayList<ILPExercise>();
		for (ILPExercise exercise : origExercises)
		{
			if (hasMatchingExercise(exercise, sia))
			{
				filteredExercises.add(exercise);
			}
		}
		return filteredExercises;
	}

	/**
	 * checks whether the exercise or one of its children matches the search items
	 */
	private boolean hasMatchingExercise(ILPExercise exercise, ILPSearchItemAggregator sia)
	{
		try 
		{
			// Reloads the exercise so the check sees its stored state. On failure the unrefreshed
			// object is still checked.
			PersistenceManager.getInstance().getExerciseDao().refresh(exercise);
		} 
		catch (SQLException e) 
		{
			log.error("Could not refresh exercise: " + exercise, e);
		}
		if (sia.hasSearchItems(exercise))
		{
			return true;
		}
		// The closeable iterator holds a database cursor. The finally block closes it even on
		// early return.
		CloseableIterator<ILPExercise> childIt = exercise.getChildren().closeableIterator();
		try
		{
			while (childIt.hasNext())
			{
				ILPExercise childExercise = childIt.next();
	
				if (hasMatchingExercise(childExercise, sia))
				{
					return true;
				}
			}
		}
		finally
		{
			try
			{
				childIt.close();
			}
			catch (IOException ignore) {}
		}
		return false;
	}


	/**
	 * returns a list of classifications that are related to exercises matching filter
	 */
	public List<ILPClassification> filterClassificationsByExercises(Collection<ILPClassification> origClassifications, ILPExerciseSettingsFilter filter, ILPExercise.ExerciseGroup exerciseGroup, ILPIssueDef currentIssue)
	{
		List<ILPClassification> filteredClassifications = new ArrayList<ILPClassification>();

		for (ILPClassification classification : origClassifications)
		{
			List<ILPExercise> exercises = classification.getRelatedExercises("ZSORTKEY", exerciseGroup,currentIssue);
			List<ILPExercise> filteredExercises = filterExercisesByFilter(exercises, filter);
			if (!filteredExercises.isEmpty())
			{
				filteredClassifications.add(classification);
			}
		}
		return filteredClassifications;
	}
	/**
	 * returns a list of issues having exercises matching filter
	 */
	public List<ILPIssueDef> filterIssuesByExercises(Collection<ILPIssueDef> origIssues, ILPExerciseSettingsFilter filter)
	{
		List<ILPIssueDef> filteredIssues = new ArrayList<ILPIssueDef>();

		for (ILPIssueDef issue : origIssues)
		{
			// The sort field depends on both the issue and the exercise group, so it is computed
			// per issue.
			String sortField = ILPExercise.sortFieldForIssue_exerciseGroup(issue, filter.getExerciseGroup());
			try
			{
				List<ILPExercise> filteredExercises = filterExercisesByFilter(findExercisesForIssue(issue, filter.getExerciseGroup(), sortField), filter);
				if (!filteredExercises.isEmpty())
				{
					filteredIssues.add(issue);
				}
			}
			catch (SchemaException e)
			{
				log.error("Could not fetch exercises from issue: " + issue, e);
			}
		}
		return filteredIssues;
	}

	/**
	 * returns a list of exercises that matches filter
	 */
	public List<ILPExercise> filterExercisesByFilter(Collection<ILPExercise> origExercises, ILPExerciseSettingsFilter filter)
	{
		List<ILPExercise> filteredExercises = new ArrayList<ILPExercise>();
		for (ILPExercise exercise : origExercises)
		{
			if (matchesFilter(exercise, filter))
			{
				filteredExercises.add(exercise);
			}
		}
		return filteredExercises;
	}

	/**
	 * checks whether the exercise or one of its children matches filter
	 */
	public boolean matchesFilter(ILPExercise exercise, ILPExerciseSettingsFilter filter)
	{
		boolean matches = true;
		// check for classifications
		if (filter.getSelectedFilterClassifications() != null && filter.getSelectedFilterClassifications().size() > 0)
		{
			// Only applies when classifications are selected. The exercise then needs at least one
			// of them.
			matches = false;
			for (ILPClassification classification : exercise.getClassifications())
			{
				if (filter.getSelectedFilterClassifications().contains(classification))
				{
					matches = true;
					break;
				}
			}
		}


		if (filter.getProcessed() != ILPExerciseSettingsFilter.ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_ALL)
		{
			if (filter.getProcessed() == ILPExerciseSettingsFilter.ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_SOLVED)
			{
				// SOLVED needs processed == TRUE. UNSOLVED accepts null or FALSE.
				if (exercise.getProcessed() == null || !exercise.getProcessed().booleanValue())
				{
					matches = false;
				}
			}
			else if (filter.getProcessed() == ILPExerciseSettingsFilter.ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_UNSOLVED)
			{
				if (exercise.getProcessed() != null && exercise.getProcessed().booleanValue())
				{
					matches = false;
				}
			}
		}
		// The float rating is compared with double literals. 0.45f is slightly below 0.45, so it
		// counts as WRONG and not ALMOST. Likewise 0.95f is ALMOST and not CORRECT.
		Float rating = exercise.getRating();
		if (filter.getExerciseRating() != ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_ALL)
		{
			// Any rating filter other than ALL rejects unrated exercises.
			if (rating == null)
			{
				matches = false;
			}

			if (filter.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_WRONG)
			{
				if (rating != null && rating.floatValue() > 0.45)
				{
					matches = false;
				}
			}
			if (filter.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_ALMOST)
			{
				// ALMOST keeps ratings from 0.45 to 0.95, both inclusive as doubles.
				if ((rating != null && rating.floatValue() > 0.95) || (rating != null && rating.floatValue() < 0.45))
				{
					matches = false;
				}
			}

			if (filter.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_CORRECT)
			{
				if (rating != null && rating.floatValue() < 0.95)
				{
					matches = false;
				}
			}
		}

		if (!filter.getExerciseDifficulty().isEmpty())
		{
			// A null or undefined difficulty passes any difficulty selection.
			if (exercise.getExerciseDifficultyType() != null && exercise.getExerciseDifficultyType() != ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED)
			{
				ILPExercise.ExerciseDifficultyType difficultyType = exercise.getExerciseDifficultyType();
				if (!filter.getExerciseDifficulty().contains(difficultyType))
				{
					matches = false;
				}
			}
		}

		if (filter.isBookmarkedSelected())
		{
			if (!exercise.isBookmarked()) 
			{
				matches = false;
			}
		}

		// Children are checked recursively, and the iterator is closed in finally as in
		// hasMatchingExercise.
		CloseableIterator<ILPExercise> childIt = exercise.getChildren().closeableIterator();
		try 
		{
			while (childIt.hasNext())
			{
				ILPExercise childExercise = childIt.next();

				if (matchesFilter(childExercise, filter))
				{
					matches = true;
					break;
				}
			}
		}
		finally 
		{
			try 
			{
				childIt.close();
			} catch (IOException ignore ) {}
		}

		return matches;
	}


	public List<ILPTopic> getTopicsOfIssueOrdered(ILPIssueDef currentIssue, String orderBy, long limit) throws SchemaException 
	{
		try
		{
			QueryBuilder<ILPTopic, Integer> topicsOfIssueQueryBuilder = persistenceManager.getTopicDao().queryBuilder();
			// A limit of 0 or less means no limit.
			if (limit > 0)
			{
				topicsOfIssueQueryBuilder.limit(limit);
			}
			// orderBy is used as a column name and sorted ascending.
			Where<ILPTopic, Integer> qb = topicsOfIssueQueryBuilder.orderBy(orderBy, true).where().eq("ZISSUE", currentIssue.getPk());
			return qb.query();
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get topics from issue: "+currentIssue, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	public List<ILPTopic> getTopicsOfCourseOrdered(ILPCourseDef currentCourse, String orderBy, long limit) throws SchemaException 
	{
		try
		{
			QueryBuilder<ILPIssueDef,Integer> issueQueryBuilder = buildIssueQuery(currentCourse);
			QueryBuilder<ILPTopic, Integer> topicsOfCourseQueryBuilder = persistenceManager.getTopicDao().queryBuilder();

			if (limit > 0)
			{
				topicsOfCourseQueryBuilder.limit(limit);
			}

			Where<ILPTopic, Integer> qb = topicsOfCourseQueryBuilder.orderBy(orderBy, true).where().in("ZISSUE", issueQueryBuilder.query());
			return qb.query();
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get topics from course: "+currentCourse, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	public List<ILPResource> getReferencedResources(ILPTopic currentTopic) throws SchemaException
	{
		try
		{
			return persistenceManager.findResourcesByTopic(currentTopic);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get referenced resources of topic: "+currentTopic, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}


	/**
	 * Counts the topics returned by getTopicsOfCourse. On failure it logs a warning and returns 0
	 * instead of throwing.
	 */
	public int countBookmarks(ILPCourseDef course) 
	{
		try
		{
			List<ILPTopic> topics = getTopicsOfCourse(course);
			return topics.size();
		} 
		catch (SchemaException e)
		{
			log.warn("Could not count bookmarks of course. Returning 0", e);
			return 0;
		}
	}

	public long countTopicsOfIssue(ILPIssueDef issue) throws SchemaException 
	{
		if (issue == null)
		{
			return 0;
		}
		PersistenceManager database = this.persistenceManager;
		try
		{
			// Only topics with a title are counted.
			PreparedQuery<ILPTopic> issueTopicQuery = database.getTopicDao().queryBuilder().setCountOf(true).where()
					.eq("ZISSUE", Integer.valueOf(issue.getPk())).and().isNotNull("ZTITLE").prepare();
			return database.getTopicDao().countOf(issueTopicQuery);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count topics of issue: "+issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	public long countNotUserTopicsOfIssue(ILPIssueDef issue) throws SchemaException 
	{
		if (issue == null)
		{
			return 0;
		}
		PersistenceManager database = this.persistenceManager;
		try
		{
			// or(2) combines the two preceding clauses, giving (ZUSERTOPIC IS NULL OR ZUSERTOPIC =
			// false). A null flag therefore counts as not a user topic.
			PreparedQuery<ILPTopic> issueTopicQuery = database.getTopicDao().queryBuilder().setCountOf(true).where()
					.isNull("ZUSERTOPIC").eq("ZUSERTOPIC", Boolean.valueOf(false)).or(2).and()
					.eq("ZISSUE", Integer.valueOf(issue.getPk())).and()
					.isNotNull("ZTITLE").prepare();
			return database.getTopicDao().countOf(issueTopicQuery);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count topics of issue: "+issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}
	
	public long countTopicsUpdatedSince(ILPIssueDef issue, org.joda.time.b_2 since) throws SchemaException 
	{
		if (issue == null || since == null)
		{
			return 0;
		}
		PersistenceManager database = this.persistenceManager;
		try
		{
			// Strictly after since. Untitled topics are included here, unlike countTopicsOfIssue.
			PreparedQuery<ILPTopic> issueTopicQuery = database.getTopicDao().queryBuilder().setCountOf(true).where()
																					.eq("ZISSUE", Integer.valueOf(issue.getPk())).and()
																					.gt("ZLASTUPDATE", since).prepare();

			return database.getTopicDao().countOf(issueTopicQuery);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count topics of issue: "+issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	public long countUserTopicsUpdatedSince(ILPIssueDef issue, org.joda.time.b_2 since) throws SchemaException 
	{
		if (issue == null || since == null)
		{
			return 0;
		}
		PersistenceManager database = this.persistenceManager;
		try
		{
			// Topics with sharing type RECEIVED are excluded. A null sharing type is kept, through
			// the same or(2) grouping.
			PreparedQuery<ILPTopic> issueTopicQuery = database.getTopicDao().queryBuilder().setCountOf(true).where()
					.isNull("ZSHARINGTYPE").ne("ZSHARINGTYPE", Integer.valueOf(AbstractSharingModel.SharingType.SHARING_TYPE_RECEIVED.getCode())).or(2).and()
					.eq("ZISSUE", Integer.valueOf(issue.getPk())).and()
					.eq("ZUSERTOPIC", Boolean.valueOf(true)).and()
					.gt("ZLASTUPDATE", since).prepare();

			return database.getTopicDao().countOf(issueTopicQuery);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count topics of issue: "+issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Unlike its siblings, any exception is logged and 0 is returned.
	 */
	public long countTopicsOfCourse(ILPCourseDef course)
	{
		if (course == null)
		{
			return 0;
		}
		try
		{
			QueryBuilder<ILPIssueDef,Integer> issueQueryBuilder = buildIssueQuery(course);
			PreparedQuery<ILPTopic> courseTopicQuery = persistenceManager.getTopicDao().queryBuilder().setCountOf(true).where().isNotNull("ZTITLE").and().in("ZISSUE", issueQueryBuilder.query()).prepare();
			return persistenceManager.getTopicDao().countOf(courseTopicQuery);
		}
		catch (Exception e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count topics of course: "+course.getCourseId(), e);
			log.error(msg, e);
			return 0L;
		}
	}

	public long countTopicsOfIssueAtOrder(int order, ILPIssueDef issue) throws SchemaException 
	{
		if (issue == null)
		{
			return 0;
		}
		PersistenceManager database = this.persistenceManager;
		try
		{
			PreparedQuery<ILPTopic> issueTopicQuery = database.getTopicDao().queryBuilder().setCountOf(true).where()
					.eq("ZISSUE", Integer.valueOf(issue.getPk())).and()
					.eq("ZORDER", Integer.valueOf(order)).and()
					.isNotNull("ZTITLE").prepare();
			return database.getTopicDao().countOf(issueTopicQuery);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count topics of issue: "+issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	private long countProcessedTopicsOfIssue(ILPIssueDef issue) throws SchemaException 
	{
		if (issue == null)
		{
			return 0;
		}
		PersistenceManager database = this.persistenceManager;
		try
		{
			// Untitled topics are counted too.
			PreparedQuery<ILPTopic> issueTopicQuery = database.getTopicDao().queryBuilder().setCountOf(true).where()
					.eq("ZISSUE", Integer.valueOf(issue.getPk())).and()
					.eq("ZPROCESSED", Boolean.valueOf(true)).prepare();
			return database.getTopicDao().countOf(issueTopicQuery);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count processed topics of issue: "+issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	public long countAccessedTopicsOfIssue(ILPIssueDef issue) throws SchemaException 
	{
		if (issue == null)
		{
			return 0;
		}
		PersistenceManager database = this.persistenceManager;
		try
		{
			// A topic counts as accessed once ZLASTACCESS is set.
			PreparedQuery<ILPTopic> issueTopicQuery = database.getTopicDao().queryBuilder().setCountOf(true).where()
					.eq("ZISSUE", Integer.valueOf(issue.getPk())).and()
					.isNotNull("ZLASTACCESS").prepare();
			return database.getTopicDao().countOf(issueTopicQuery);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count accessed topics of issue: "+issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	public long countAccessedTopicsOfCourse(ILPCourseDef course) throws SchemaException 
	{
		if (course == null)
		{
			return 0;
		}
		try
		{
			QueryBuilder<ILPIssueDef,Integer> issueQueryBuilder = buildIssueQuery(course);
			PreparedQuery<ILPTopic> courseTopicQuery = persistenceManager.getTopicDao().queryBuilder().setCountOf(true).where()
					.isNotNull("ZLASTACCESS").and()
					.in("ZISSUE", issueQueryBuilder.query()).prepare();

			return persistenceManager.getTopicDao().countOf(courseTopicQuery);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count accessed topics of course: "+course.getCourseId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	public long countUserTopicsOfCourse(ILPCourseDef currentCourse) throws SchemaException 
	{
		if (currentCourse == null)
		{
			return 0;
		}
		try
		{
			QueryBuilder<ILPIssueDef,Integer> issueQueryBuilder = buildIssueQuery(currentCourse);
			PreparedQuery<ILPTopic> courseTopicQuery = persistenceManager.getTopicDao().queryBuilder().setCountOf(true).where()
					.isNotNull("ZTITLE").and()
					.isNotNull("ZUSERTOPIC").and()
					.eq("ZUSERTOPIC", Boolean.valueOf(true)).and()
					.in("ZISSUE", issueQueryBuilder.query()).prepare();

			return persistenceManager.getTopicDao().countOf(courseTopicQuery);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count topics of course: "+currentCourse.getCourseId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	private long countAllTopicsOfIssue(ILPIssueDef issue)
	{
		return countTopicsOfIssueByType(issue, (ILPTopic.TopicType) null);
	}

	/**
	 * Sum of two separate count queries.
	 */
	private long countEditableAndLinkTopicsOfIssue(ILPIssueDef issue)
	{
		return countTopicsOfIssueByType(issue, ILPTopic.TopicType.TOPIC_TYPE_EDITABLE_HTML)+
				countTopicsOfIssueByType(issue, ILPTopic.TopicType.TOPIC_TYPE_LINK);
	}
}
