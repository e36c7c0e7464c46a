package ch.miretec.ilp.book.dao;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.book.course.CourseContent.ContentState;
import ch.miretec.ilp.book.course.CourseMappingManager;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.mo.AbstractSharingModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAttribute;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopicSettingsFilter;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class BookRepository
{
	static Logger log = Logger.getLogger(BookRepository.class);
	
	private static BookRepository instance = new BookRepository();
	public PersistenceManager database = PersistenceManager.getInstance();
	
	public List<String> getLanguageCodes(String mandantId) 
	{
		List<String> result = new ArrayList<String>();
		try 
		{
			// the mandant id is bound as a query argument
			String sql = String.format(Locale.ENGLISH, "SELECT DISTINCT %s FROM %s where %s = ?", "ZLANGUAGECODE", "ZILPCOURSEDEF", "ZMANDANTID");
			for (String[] row : database.getCourseDefDao().queryRaw(sql, String.valueOf(mandantId)))
			{
				result.add(row[0]);
			}
			// The codes are sorted in natural String order.
			Collections.sort(result);
		} catch (SQLException e) 
		{
			// On a query failure the error is logged and an empty list is returned rather than an
			// exception.
			String msg = ExceptionFormatter.formatWithCauseLines("Could not select distinct languageCodes on courses with mandantId: " + mandantId, e);
	  		log.error(msg, e);
		}
		return result;
	}
	
	private QueryBuilder<ILPCourseDef, Integer> buildCourseQuery(String courseId, String courseReference) throws SchemaException
	{
		QueryBuilder<ILPCourseDef, Integer> qCourses = database.getCourseDefDao().queryBuilder();
		// Only the primary key is selected so this builder can serve as an IN subquery on ZCOURSE.
		qCourses.selectColumns("Z_PK");
		try
		{
			qCourses.where().eq("ZCOURSEID", courseId).and().eq("ZREFERENCE", courseReference);
		} catch (SQLException e) 
		{
			throw new SchemaException(e);
		}
		return qCourses;
	}
		
	private QueryBuilder<ILPIssueDef, Integer> buildIssueQuery(ILPCourseDef course) throws SchemaException
	{
		QueryBuilder<ILPIssueDef, Integer> qIssues = database.getIssueDefDao().queryBuilder();
		// Only the primary key is selected so the rows can be used in IN on ZISSUE, ordered by
		// issue id.
		qIssues.selectColumns("Z_PK");
		try
		{
			qIssues.orderBy("ZISSUEID", true).where().eq("ZCOURSE", course.getPk());
		} catch (SQLException e) 
		{
			throw new SchemaException("Could not query issues in course", e);
		}
		return qIssues;
	}

	private ILPIssueDef createIssue(String issueId, String courseId) throws SchemaException
	{
  		ILPIssueDef newIssue = new ILPIssueDef(issueId, courseId);
		try 
		{
			database.getIssueDefDao().create(newIssue);
		} catch (SQLException e) 
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not create issue with id: " + issueId, e);
	  		log.error(msg, e);
	  		throw new SchemaException(msg, e);
		}
		return newIssue;
	}
		
	public ILPIssueDef findOrCreateIssue(String issueId, String issueReference, String courseId, String courseReference) throws SchemaException 
	{
		ILPIssueDef issue = findIssueByIdAndReference(issueId, issueReference, courseId, courseReference);
		if (issue == null)
		{
			issue = createIssue(issueId, issueReference);
			issue.setReference(issueReference);
			ILPCourseDef course = getOrCreateCourse(courseId, courseReference);
			issue.setCourse(course);
		}
		return issue;
	}

	public List<ILPIssueDef> getIssuesByAttribute(String attrName, String attrValue) throws SchemaException, SQLException
	{
		List<ILPIssueDef> resultList = new ArrayList<ILPIssueDef>();
		List<ILPAttribute> attributes = findAttributes(attrName, attrValue);
		for (ILPAttribute attribute : attributes)
		{
			resultList.add(attribute.getIssueDef());
		}
		return resultList;
	}
	
	public List<ILPIssueDef> getIssuesByTag(String issueTag, String courseId, String courseReference) throws SchemaException
	{
		try
		{
			QueryBuilder<ILPCourseDef, Integer> qCourses = buildCourseQuery(courseId, courseReference);
			QueryBuilder<ILPIssueDef, Integer> qIssueDefs = database.getIssueDefDao().queryBuilder();
			// Newest version comes first because of the descending ZVERSION order.
			qIssueDefs.orderBy("ZVERSION", false).where().eq("ZTAG", issueTag).and().in("ZCOURSE", qCourses);
			return qIssueDefs.query();
		} catch (SQLException ex)
		{
	  		String msg = ExceptionFormatter.formatWithCauseLines("Could not get issues with tag: " + issueTag + ", courseId: " + courseId + ", courseReference: " + courseReference, ex);
	  		log.error(msg, ex);
	  		throw new SchemaException(msg, ex);
		}
	}

	public List<ILPIssueDef> getIssuesByIssueId(String issueId, String courseId, String courseReference) throws SchemaException
	{
		try
		{
			QueryBuilder<ILPCourseDef, Integer> qCourses = buildCourseQuery(courseId, courseReference);
			QueryBuilder<ILPIssueDef, Integer> qIssueDefs = database.getIssueDefDao().queryBuilder();
			qIssueDefs.orderBy("ZVERSION", false).where().eq("ZISSUEID", issueId).and().in("ZCOURSE", qCourses);
			return qIssueDefs.query();
		} catch (SQLException ex)
		{
	  		String msg = ExceptionFormatter.formatWithCauseLines("Could not get issues with issueId: " + issueId + ", courseId: " + courseId + ", courseReference: " + courseReference, ex);
	  		log.error(msg, ex);
	  		throw new SchemaException(msg, ex);
		}
	}
	
	public ILPIssueDef findIssueByIds(String issueId, String courseId, String courseReference) throws SchemaException
	{
		// Blank arguments return null without querying, instead of throwing.
		if (StringUtils.isBlank(issueId) || StringUtils.isBlank(courseId) || StringUtils.isBlank(courseReference))
		{
			log.error("Invalid input for fetchIssueWithId_courseId_courseReference. May not contain empty or null values.");
			return null;
		}

		// The candidates come newest version first.
		List<ILPIssueDef> issues = getIssuesByIssueId(issueId, courseId, courseReference);
		ILPIssueDef issue = uniqueOrFirst(issues);
		if (issue == null) 
		{
			log.warn("No issue found with issueId: " + issueId + ", courseId: " + courseId + ", courseReference: " + courseReference);
		}
		return issue;
	}

	public ILPIssueDef findIssueByIdAndReference(String issueId, String issueReference, String courseId, String courseReference)
			throws SchemaException
	{
		// A null or empty issue reference falls back to the lookup by ids alone, which returns
		// null for any blank id.
		if (StringUtils.isEmpty(issueReference))
		{
			return findIssueByIds(issueId, courseId, courseReference);
		}
		
		try
		{
			QueryBuilder<ILPCourseDef, Integer> qCourses = buildCourseQuery(courseId, courseReference);

			QueryBuilder<ILPIssueDef, Integer> qIssueDefs = database.getIssueDefDao().queryBuilder();
			qIssueDefs.orderBy("ZVERSION", false).where().eq("ZISSUEID", issueId).and().eq("ZREFERENCE", issueReference).and()
					.in("ZCOURSE", qCourses);
			List<ILPIssueDef> qq = qIssueDefs.query();
			ILPIssueDef issue = uniqueOrFirst(qq);
			return issue;
		} catch (SQLException ex)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get issue with issueId: " + issueId + ", issueReference: " + issueReference + ", courseId: " + courseId + ", courseReference: " + courseReference, ex);
	  		log.error(msg, ex);
	  		throw new SchemaException(msg, ex);
	  	}
	}

	public ILPIssueDef getIssueByPk(int issuePk) throws SchemaException
	{
		ILPIssueDef issue;
		try
		{
			issue = database.getIssueDefDao().queryForId(issuePk);
		} catch (SQLException ex)
		{
	  		String msg = ExceptionFormatter.formatWithCauseLines("Could not get issue with pk: " + issuePk, ex);
	  		log.error(msg, ex);
	  		throw new SchemaException(msg, ex);
		}
		return issue;
	}

	public ILPIssueDef getDefaultIssue(String courseId, String courseReference) throws SchemaException
	{
		try
		{
			QueryBuilder<ILPCourseDef, Integer> qCourses = buildCourseQuery(courseId, courseReference);

			QueryBuilder<ILPIssueDef, Integer> q = database.getIssueDefDao().queryBuilder();
			// qCourses.query() runs the course lookup first and passes the resulting rows into IN.
			// Sorting by issue id descending makes the highest-numbered default issue come first.
			q.orderBy("ZISSUEID", false).where().eq("ZDEFAULTISSUE", true).and().in("ZCOURSE", qCourses.query());
			List<ILPIssueDef> qq = q.query();
			ILPIssueDef issue = (ILPIssueDef) firstOf(qq);
			return issue;
		} catch (SQLException ex)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get issue with courseId: " + courseId + ", courseReference: " + courseReference + ", courseId: " + courseId + ", courseReference: " + courseReference, ex);
	  		log.error(msg, ex);
	  		throw new SchemaException(msg, ex);
	  	}
	}

	public ILPIssueDef getFirstIssueOfCourse(String courseId, String courseReference) throws SchemaException
	{
		ILPCourseDef course = findCourseByIdAndReference(courseId, courseReference);
		return getFirstIssue(course);
	}
	
	public ILPIssueDef getFirstIssue(ILPCourseDef course) throws SchemaException
	{
		// The iterator holds a database cursor, so it is closed in finally even when an issue is
		// returned early.
		CloseableIterator<ILPIssueDef> items = course.getIssues().closeableIterator();
		try
		{
			if (items.hasNext())
			{
				return items.next();
			}
			return null;
		} finally
		{
			if (items != null)
			{
				try
				{
					items.close();
				} catch (IOException e)
				{
					log.warn("Could not close issues: " + e.getMessage());
				}
			}
		}
	}

	public ILPIssueDef getFirstNonEmptyIssue(ILPCourseDef course) throws SchemaException
	{
		CloseableIterator<ILPIssueDef> items = course.getIssues().closeableIterator();
		try
		{
			// loop through all issues until we find one with more than 0 topics
			while (items.hasNext())
			{
				ILPIssueDef issue = items.next();
				if (countTopicsOfIssue(issue) > 0)
				{
					return issue;
				}
			}
		} finally
		{
			if (items != null)
			{
				try
				{
					items.close();
				} catch (Exception e)
				{
					log.warn("Could not close issues iterator: " + e.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * Fetches the issue which follows after the given issue in the course.
	 * 
	 * @param issue The issue preceeding the one to fetch.
	 * @return The issue following the one passed in as parameter. Returns the parameter if there is no next issue.
	 * @throws SQLException
	 */
	public ILPIssueDef getNextIssue(ILPIssueDef issue) throws SQLException, SchemaException
	{
		CloseableIterator<ILPIssueDef> iterator = null;
		try
		{
			ILPCourseDef nextCourse = (issue != null) ? issue.getCourse() : null;
			iterator = (nextCourse != null ? nextCourse.getIssues().closeableIterator() : null);
			while (iterator.hasNext())
			{
				ILPIssueDef cIssue = iterator.next();
				// Issues are matched with equals, and the argument itself is returned when it is
				// the last issue or is not found.
				if (cIssue.equals(issue))
				{
					// if issue to be updated found, and if another issue follows
					// this one, return the next issue
					if (iterator.hasNext())
					{
						return iterator.next();
					}
				}
			}
		} finally
		{
			if (iterator != null)
			{
				try
				{
					iterator.close();
				} catch (IOException e)
				{
					log.warn("Could not close iterator of items: " + e.getMessage());
				}
			}
		}
		return issue;
	}

	public List<ILPIssueDef> getIssuesOfCourse(String courseId, String courseReference) throws SchemaException
	{
		try
		{
			QueryBuilder<ILPCourseDef, Integer> qCourses = buildCourseQuery(courseId, courseReference);
			QueryBuilder<ILPIssueDef, Integer> qIssues = database.getIssueDefDao().queryBuilder();
			// Issues come back in ZORDER ascending order.
			qIssues.orderBy("ZORDER", true).where().in("ZCOURSE", qCourses);
			return qIssues.query();
		} catch (SQLException ex)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get issues with courseId: " + courseId + ", courseReference: " + courseReference, ex);
	  		log.error(msg, ex);
	  		throw new SchemaException(msg, ex);
	  	}
	}

	public List<ILPIssueDef> getDeferredSyncIssues() throws SchemaException
	{
		try
		{
			QueryBuilder<ILPIssueDef, Integer> q = database.getIssueDefDao().queryBuilder();
			// The filter covers deferred-sync issues across all courses.
			List<ILPIssueDef> issues = q.where().eq("ZDEFERREDSYNC", true).query();
			return issues;
		} catch (SQLException ex)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get deferredSync issues", ex);
	  		log.error(msg, ex);
	  		throw new SchemaException(msg, ex);
	  	}
	}

	public void updateTouchDate(ILPIssueDef issue) throws SchemaException
	{
		// The new date is set on the object before the update, so it stays on the object even if
		// the update fails.
		issue.setTouchDate(new org.joda.time.b_2());
		try
		{
			database.getIssueDefDao().update(issue);
		} catch (SQLException ex)
		{
			String msg = "Could not update touchDate of issue: " + issue;
			log.error(msg, ex);
			throw new SchemaException(msg, ex);
		}
	}
	
	public void deinstallAllCourses(UiListener progressListener) throws SchemaException 
	{
		for (ILPCourseDef course : findAllCourses())
		{
			deinstallCourse(course, progressListener);
		}
	}
	
	public void deinstallCourse(final ILPCourseDef course, UiListener progressListener) throws SchemaException
	{
		CloseableIterator<ILPIssueDef> issues = course.getIssues().closeableIterator();
		try
		{
			log.info(String.format(Locale.ENGLISH, "Deinstalling course: %s, %s, %s", course.getCourseId(), course.getReference(), course.getLanguageCode()));
			// reset all issues
			int totalCount = course.getIssues().size(), count = 0;
			while (issues.hasNext())
			{
				final ILPIssueDef issue = issues.next();
				try
				{
					deinstallIssue(issue);
				} catch (Exception e)
				{
					// A single failing issue is logged and skipped, so the remaining issues are
					// still deinstalled.
					log.error("Could not deinstall issue: " + issue);
				}
				if (progressListener != null)
				{
					// The progress is computed before count is incremented, so with 4 issues it
					// reports 0, 0.25, 0.5 and 0.75. With no issues the loop never runs and
					// nothing is divided.
					progressListener.setProgress(count++ * (1.0f / totalCount));
				}
			}
			log.info("Cleaning tmp folder");
			// The temporary folder is named after the course id under the program temp directory.
			FileHelper.deleteFile(ProgramInfo.getTempDir() + "/" + course.getCourseId());
			log.info("Cleaning resourceSynch folder");
			FileHelper.deleteFile(CourseSettings.getInstance().getCourseDirectory(course));

			CourseMappingManager.getInstance().unloadMappings(course);
			// The course is marked not loaded only after every issue and both folders were
			// processed.
			course.setContentState(ContentState.CONTENT_STATE_NOT_LOADED);
			database.getCourseDefDao().update(course);
		} catch (Exception e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not deinstall course: " + course.getCourseId(), e);
	  		log.error(msg, e);
	  		throw new SchemaException(msg, e);
		} finally
		{
			if (issues != null)
			{
				try
				{
					issues.close();
				} catch (Exception e)
				{
					log.error("Could not close iterator: " + e.getMessage());
				}
			}
		}
	}
	
	public void deinstallIssue(final ILPIssueDef issue) throws SchemaException
	{
		try
		{
			// Each step runs in its own transaction, so a failure in a later step leaves the
			// deletions of earlier steps committed.
			TransactionManager.callInTransaction(database.getConnectionSource(), 
					new Callable<Void>() 
					{
						public Void call() throws Exception
						{
							long nof = deleteIssueNotes(issue);
							if (nof > 0)
							{
								log.info("Deleted " + nof + " notes of issue: " + issue.getIssueId());
							}
							return null;
						}
					});
			
			TransactionManager.callInTransaction(database.getConnectionSource(), 
					new Callable<Void>() 
					{
						public Void call() throws Exception
						{
							countAllTopicsOfIssue(issue);
							return null;
						}
					});
			
			TransactionManager.callInTransaction(database.getConnectionSource(), 
					new Callable<Void>() 
					{
						public Void call() throws Exception
						{
							deleteResourcesOfIssue(issue);
							return null;
						}
					});

			TransactionManager.callInTransaction(database.getConnectionSource(), 
					new Callable<Void>() 
					{
						public Void call() throws Exception
						{
							deleteAnswers(issue, ILPAnswer.AnswerType.ANSWER_TYPE_ANY, ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY);
							deleteExercises(issue);
							return null;
						}
					});
			// reset issue metadata
			issue.setLastUpdate((org.joda.time.b_2)null);
			issue.setLastSync((org.joda.time.b_2)null);
			issue.setContentState((ContentState.CONTENT_STATE_NOT_LOADED));
			database.getIssueDefDao().update(issue);
			// delete all files
			try
			{
				FileHelper.deleteFile(CourseSettings.getInstance().getIssueDirectory(issue));
			} catch (Exception e)
			{
				// A failure to delete the issue directory is only logged, so the database reset
				// above still stands.
				log.warn("Could not remove blob resources of issue: " + issue, e);
			}
		} catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not deinstall issue: " + issue.getIssueId(), e);
			log.error(msg, e);
	  		throw new SchemaException(msg, e);
		} finally
		{
			try
			{
				// The issue is reloaded from the database whether or not the steps succeeded, so
				// the caller's object matches the stored row. Any failure of this reload is
				// ignored.
				database.getIssueDefDao().refresh(issue);
			} catch (SQLException e2)
			{
				// ignore 
			}
		}
	}

	public void deinstallUserContents() throws SchemaException 
	{
		// User contents are removed course by course before the global tables, while the courses
		// themselves stay installed.
		for (ILPCourseDef course : findAllCourses())
		{
			deinstallUserContentsOfCourse(course);
		}
		deleteAllUsers();
		// Group encryption keys are cleared before the group rows are deleted, because
		// unregisterAllGroups finds the groups by reading those rows.
		unregisterAllGroups();
		deleteAllGroups();
		deleteAllSharingTransactions();
	}
	
	private void deinstallUserContentsOfCourse(ILPCourseDef course) throws SchemaException
	{
		log.info(String.format(Locale.ENGLISH, "Deinstalling user contents of course: %s, %s, %s", course.getCourseId(), course.getReference(), course.getLanguageCode()));
		for (ILPIssueDef issue : getIssuesOfCourse(course.getCourseId(), course.getReference()))
		{
			deinstallUserContentsOfIssue(issue);
		}
	}
	
	private void deinstallUserContentsOfIssue(final ILPIssueDef issue)
	{
		log.debug("Deinstalling user contents of issue: " + issue.getIssueId());
		try
		{
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), 
					new Callable<Void>() 
					{
						public Void call() throws Exception
						{
							// Exceptions are caught inside the callable, so the transaction
							// commits whatever steps finished before the failure rather than
							// rolling them back.
							try
							{
								deleteIssueNotes(issue);
								countEditableAndLinkTopicsOfIssue(issue);
								clearTopicAttributes(issue);
								// Only user answers are removed here, while the full deinstall
								// removes every answer type.
								deleteAnswers(issue, ILPAnswer.AnswerType.ANSWER_TYPE_USER, ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY);
								
								issue.setLastSync((org.joda.time.b_2) null);
								database.getIssueDefDao().update(issue);
								
								log.debug(String.format(Locale.ENGLISH, "Deinstalled userContent of issue: %s", issue.getIssueId()));
							} catch (Exception e)
							{
								ErrorLog.logException("Could not deinstall issue: " + issue.getIssueId(), e);
							}
							return null;
						}
					});
		} catch (SQLException e)
		{
			log.error("Could not deinstall issue: " + issue.getIssueId(), e);
		}
	}

	private void deleteAllSharingTransactions()
	{
		try
		{
			// Failures in these bulk deletes are logged, not thrown, so the remaining cleanup
			// steps in deinstallUserContents still run.
			database.getSharingTransactionDao().deleteBuilder().delete();
		} catch (SQLException e)
		{
			log.error("Could not delete all sharing transactions", e);
		}
	}

	private void deleteAllGroups()
	{
		try
		{
			database.getGroupDao().deleteBuilder().delete();
		} catch (SQLException e)
		{
			log.error("Could not delete all groups", e);
		}
	}
	
	private void unregisterAllGroups()
	{
		for (ILPGroup group : findAllGroups())
		{
			AuthSettings.getInstance().clearGroupEncryptionKey(group.getGroupID());
		}
	}
	
	private void deleteAllUsers()
	{
		try
		{
			database.getUserDao().deleteBuilder().delete();
		} catch (SQLException e)
		{
			log.error("Could not delete all users", e);
		}
	}
	
	public float getCompletionRatio(ILPIssueDef issue) throws SchemaException
	{
		// Returns a ratio from the counts, for example 3 processed of 12 gives 0.25. An issue with
		// no topics returns 0 instead of dividing by zero.
		float nAllTopics = countTopicsOfIssue(issue);
		float nProcessedTopics = countProcessedTopicsOfIssue(issue);
		if (nAllTopics > 0)
		{
			return nProcessedTopics / nAllTopics;
		}
		return 0.0f;
	}
	
	private QueryBuilder<ILPTopic, Integer> buildIssueTopicQuery(ILPIssueDef issue, ILPTopic.TopicType topicType) throws SchemaException
	{
		QueryBuilder<ILPTopic, Integer> qTopics = database.getTopicDao().queryBuilder();
		// Only the primary key is selected for use in IN. A null topicType matches topics of every
		// type.
		qTopics.selectColumns("Z_PK");
		try
		{
			Where<ILPTopic, Integer> where = qTopics.where().eq("ZISSUE", issue.getPk());
			if (topicType != null)
			{
				where.and().eq("ZTYPE", topicType.getCode());
			}
		} catch (SQLException e)
		{
			log.error("Could not query for topics of issue: " + issue, e);
			throw new SchemaException(e);
		}
		return qTopics;
	}
		
	private QueryBuilder<ILPTopic, Integer> buildCourseTopicQuery(ILPCourseDef course, ILPTopic.TopicType topicType) throws SchemaException
	{
		QueryBuilder<ILPIssueDef, Integer> qIssues = buildIssueQuery(course);
		QueryBuilder<ILPTopic, Integer> qTopics = database.getTopicDao().queryBuilder();
		qTopics.selectColumns("Z_PK");
		try
		{
			// The issue query is executed here, and its rows become the IN list.
			Where<ILPTopic, Integer> where = qTopics.where().in("ZISSUE", qIssues.query());
			if (topicType != null)
			{
				where.and().eq("ZTYPE", topicType.getCode());
			}
		} catch (SQLException e)
		{
			log.error("Could not query for topics of course: " + course, e);
			throw new SchemaException(e);
		}
		return qTopics;
	}
	
	public List<ILPTopic> getTopicsOfIssue(ILPIssueDef issue) throws SchemaException
	{
		try
		{
			return database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk()).query();
		} catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get topics of issue: " + issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	public List<ILPTopic> getVisibleTopics(ILPIssueDef issue) throws SchemaException
	{
		try
		{
			// Each or(2) merges its two preceding checks into one clause, so a null deleted or
			// hidden flag counts the same as false.
			return database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().
						isNull("ZTOPICDELETED").eq("ZTOPICDELETED", false).
					or(2).and().
					isNull("ZHIDDEN").eq("ZHIDDEN", false).
					or(2).and().
					eq("ZISSUE", issue.getPk()).and().
					isNotNull("ZTITLE").query();			
		} catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get topics of issue: " + issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}
	
	public List<ILPTopic> getFilteredTopics(ILPIssueDef issue, ILPTopicSettingsFilter topicSettingsFilter) throws SchemaException
	{
		try
		{
			Where<ILPTopic, Integer> qWhere = database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where();
			
			int nofClauses = 0;
			// The issue and title clauses are always present, so the counter starts at 2 before
			// the optional filters.
			qWhere.eq("ZISSUE", issue.getPk());
			nofClauses++;
			qWhere.isNotNull("ZTITLE");
			nofClauses++;
			
			if (topicSettingsFilter.getProcessed() != ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_ALL)
			{
				if (topicSettingsFilter.getProcessed() == ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_READ)
				{
					qWhere.eq("ZPROCESSED", true);
					nofClauses++;
				} else if (topicSettingsFilter.getProcessed() == ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_UNREAD)
				{
					qWhere.eq("ZPROCESSED", false);
					// or() joins the preceding false-check with the null-check into one clause, so
					// unread covers rows whose flag is unset, and the counter goes up by only one.
					qWhere.or().isNull("ZPROCESSED");
					nofClauses++;
				} 
			}
			
			if(topicSettingsFilter.getUserTopicShared() != ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_ALL)
			{
				if (topicSettingsFilter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_OWN)
				{
					qWhere.eq("ZUSERTOPIC", true);
					nofClauses ++;
				} else if (topicSettingsFilter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_RECEIVED)
				{
					qWhere.eq("ZSHARINGTYPE", AbstractSharingModel.SharingType.SHARING_TYPE_RECEIVED.getCode());
					nofClauses++;
				} else if (topicSettingsFilter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_SENT)
				{
					qWhere.eq("ZSHARINGTYPE", AbstractSharingModel.SharingType.SHARING_TYPE_SENT.getCode());
					nofClauses++;
				}
			}
			
			if (topicSettingsFilter.isBookmarkedSelected())
			{
				qWhere.eq("ZBOOKMARKED", true);
				nofClauses++;
			}
			
			// and(n) folds the last n clauses on the where stack into one AND group, so nofClauses
			// must count every clause added above. For example, issue and title alone give 2, and
			// adding the read filter and bookmarks gives and(4).
			qWhere.and(nofClauses);
			
			return qWhere.query();
		} catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get unprocessed topics of issue: " + issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	public List<ILPTopic> getBookmarkedTopics(ILPIssueDef issue) throws SchemaException
	{
		try
		{
			return database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk()).and().
					isNotNull("ZTITLE").and().eq("ZBOOKMARKED", true).query();
		} catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get bookmarked topics of issue: " + issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}
}
