/*
 * Access policy that grants every check: isAllowed and both access methods return true for any
 * argument, including a null topic or exercise, whatever the usage.
 */
package ch.miretec.ilp.book.authorization;

import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPTopic;

import org.apache.log4j.Logger;

public class UnrestrictedFilter implements LicenseManager.AccessPolicy {
	private static Logger logger=Logger.getLogger(UnrestrictedFilter.class);
	private LicenseManager rule;

	public static UnrestrictedFilter create(LicenseManager rule) {
		UnrestrictedFilter filter=new UnrestrictedFilter();
		filter.setRule(rule);
		return filter;
	}

	public UnrestrictedFilter() {
	}

	public void setRule(LicenseManager rule) {
		this.rule=rule;
	}

	@Override
	public boolean isAllowed() {
		return true;
	}

	@Override
	public boolean canAccessExercise(ILPExercise exercise, String usage) {
		return true;
	}

	@Override
	public boolean canAccessTopic(ILPTopic topic, String usage) {
		return true;
	}
}
