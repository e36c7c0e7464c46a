/*
 * Writes new tab orders for courses, then makes sure the session points at a valid course and its
 * current issue. applyTabOrder updates each course named in the map inside one transaction,
 * logging and skipping entries whose course cannot be loaded or updated. Afterwards it reloads the
 * courses with a tab order. The session course is kept unless it is missing or has a negative tab
 * order; in that case the first loaded course is chosen, and with none the session course is
 * cleared.
 */
package ch.miretec.ilp.book.ui;

import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Orders the course list inside the course tab
 *
 */
public class CourseTabOrderer {
	private static Logger logger = Logger.getLogger(CourseTabOrderer.class);

	/**
	 * Updates the tab order in the database
	 * @param tabOrders, a map from tab order to the corresponding course ID and reference, joined by "$#$"
	 */
	public static void applyTabOrder(final DefaultValueMap<String, String> tabOrders) {
		try {
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Object>() {
				public Void updateTabOrders() throws Exception {
					Iterator<Map.Entry<String, String>> it = tabOrders.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> entry = it.next();
						// A key that is not a number gives tab order 0 instead of failing.
						int tabOrder = NumberParser.parseIntOrDefault(entry.getKey(), 0);
						// Following the documented format, a value such as "7$#$basic" yields
						// course ID "7" and reference "basic".
						String courseId = TextUtils.substringBefore(entry.getValue(), "$#$");
						String courseRef = TextUtils.afterFirstMatch(entry.getValue(), "$#$");
						// Errors are caught per entry, so a missing or failing course is logged
						// and the remaining entries are still applied.
						try {
							ILPCourseDef course = null;
							course = BookRepository.getInstance().findCourseByIdAndReference(courseId, courseRef);
							course.setTabOrder(tabOrder);
							PersistenceManager.getInstance().getCourseDefDao().update(course);
						} catch (Exception e) {
							logger.error(String.format("Course not found with id: %s and ref: %s for tabOrder: %s", courseId, courseRef, tabOrder), e);
						}
					} // while
					return null;
				} // method

				@Override
				public Object call() throws Exception {
					return updateTabOrders();
				}
			});
		} catch (SQLException e) {
			logger.error("Could not create transaction.", e);
		}

		ILPCourseDef course = BookSession.getInstance().getCourse();
		List<ILPCourseDef> courseDefs = new ArrayList<ILPCourseDef>();
		try {
			// If this lookup fails the list stays empty, which clears the session course.
			courseDefs = BookRepository.getInstance().findCoursesWithTabOrder();
		} catch (SchemaException ex) {
			logger.warn("Could not fetch slected courses, reason: " + ex);
		}
		if (courseDefs.isEmpty()) {
			BookSession.getInstance().setCourse(null);
		} else {
			if (course == null || course.getTabOrder() < 0) {
				course = courseDefs.get(0);
			}
			BookSession.getInstance().setCourse(course);
			// The current issue is looked up for whichever course ended up in the session.
			ILPIssueDef issue = CourseSettings.getInstance().findCurrentIssue(course.getCourseId(), course.getReference(), true);
			BookSession.getInstance().setIssue(issue);
		}
	} // method
	
}
