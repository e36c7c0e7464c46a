/*
 * Access policy that lets authorized usages through and otherwise opens a limited number of new
 * topics or exercises, only in issues flagged as excerpts. Items already accessed stay open; a new
 * one is allowed while the count of accessed items, taken per issue or per course, is below the
 * limit.
 */
package ch.miretec.ilp.book.authorization;

import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPTopic;

import org.apache.log4j.Logger;

public class AccessLimitFilter implements LicenseManager.AccessPolicy {
	private static Logger logger=Logger.getLogger(AccessLimitFilter.class);
	private LicenseManager rule;
	private int limit;
	private boolean perIssue;

	/**
	 * perIssue picks whether the limit counts accessed items in the item's issue or across its
	 * whole course.
	 */
	public static AccessLimitFilter create(LicenseManager rule, int limit, boolean perIssue) {
		AccessLimitFilter filter=new AccessLimitFilter();
		filter.rule=rule;
		filter.limit=limit;
		filter.perIssue=perIssue;
		return filter;
	}

	public AccessLimitFilter() {
	}

	/**
	 * Checks run in order: authorized usage, null topic, already accessed, excerpt flag, then the
	 * count. With limit 3 and 2 accessed topics a new topic is allowed; at 3 it is refused. A
	 * failing count query refuses access.
	 */
	@Override
	public boolean canAccessTopic(ILPTopic topic, String usage) {
		if (rule.isAuthorized(usage))
			return true;

		if (topic==null)
			return false;

		if (topic.getLastAccess()!=null)
			return true;

		if (!topic.getIssue().attributeBooleanForKey_defaultValue("excerpt", false))
			return false;

		BookRepository ctrl=BookRepository.getInstance();
		long numAccesses;
		try {
			numAccesses=perIssue?ctrl.countAccessedTopicsOfIssue(topic.getIssue()):ctrl.countAccessedTopicsOfCourse(topic.getIssue().getCourse());
		} catch (SchemaException e) {
			logger.error("Cannot count accessed topics in issue: "+topic.getIssue().getIssueId(), e);
			return false;
		}
		return (numAccesses<limit);
	}

	/**
	 * Same sequence as canAccessTopic, counted over exercises.
	 */
	@Override
	public boolean canAccessExercise(ILPExercise exercise, String usage) {

		if (rule.isAuthorized(usage))
			return true;

		if (exercise==null)
			return false;

		if (exercise.getLastAccess()!=null)
			return true;

		if (!exercise.getIssue().attributeBooleanForKey_defaultValue("excerpt", false))
			return false;

		BookRepository ctrl=BookRepository.getInstance();
		long numAccesses;
		try {
			numAccesses=perIssue?ctrl.countAccessedExercises(exercise.getIssue()):ctrl.countAccessedExercisesInCourse(exercise.getIssue().getCourse());
		} catch (SchemaException e) {
			logger.error("Cannot count accessed exercises in issue: "+exercise.getIssue().getIssueId(), e);
			return false;
		}
		return (numAccesses<limit);
	}

	@Override
	public boolean isAllowed() {
		return false;
	}
}
