/*
 * Builds course keys as <courseId>_<reference> and perspective keys as
 * <appCode>.perspective.<courseKey>; subclasses implement the start methods.
 */
package ch.miretec.ilp.settings;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.book.mo.ILPCourseDef;

public abstract class CourseKeys {
	/**
	 * A null course throws NullPointerException.
	 */
	public static String courseKey(ILPCourseDef course) {
		return course.getCourseId() + "_" + course.getReference();
	}

	public static String perspectiveKey(ILPCourseDef course) {
		return AppContext.getInstance().getAppCode() + ".perspective." + courseKey(course);
	}

	public abstract void startWith(String urlString);

	public abstract void start();
}
