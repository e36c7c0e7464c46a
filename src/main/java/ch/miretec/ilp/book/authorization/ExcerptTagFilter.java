/*
 * Access policy that, without an authorized usage, opens topics of excerpt issues except those
 * carrying the configured tag, and never opens exercises.
 */
package ch.miretec.ilp.book.authorization;

import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPTopic;

import org.apache.log4j.Logger;

public class ExcerptTagFilter implements LicenseManager.AccessPolicy {
	private static Logger logger=Logger.getLogger(ExcerptTagFilter.class);
	private LicenseManager rule;
	private String tag;

	public static ExcerptTagFilter create(LicenseManager rule, String tag) {
		ExcerptTagFilter filter=new ExcerptTagFilter();
		filter.rule=rule;
		filter.tag=tag;
		return filter;
	}

	public ExcerptTagFilter() {
	}

	@Override
	public boolean canAccessTopic(ILPTopic topic, String usage) {

		if (rule.isAuthorized(usage))
			return true;

		// A missing excerpt attribute counts as false; the tag comparison throws if the topic has
		// no tag.
		if (!topic.getIssue().attributeBooleanForKey_defaultValue("excerpt", false))
			return false;

		return !topic.getTag().equals(tag);
	}

	@Override
	public boolean canAccessExercise(ILPExercise exercise, String usage) {

		if (rule.isAuthorized(usage))
			return true;

		return false;
	}

	@Override
	public boolean isAllowed() {
		return false;
	}
}
