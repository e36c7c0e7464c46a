/*
 * Holds process-wide session state behind an eagerly created singleton. It keeps the navigator,
 * print handler and component factory that other code reaches through getInstance. It also tracks
 * open courses, notes and per-exercise state, and caches controllers per course. Every membership
 * check relies on the equals and hashCode of the model objects.
 */
package ch.miretec.ilp.settings;

import ch.miretec.ilp.base.text.RequestHandler;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.ViewController;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.mo.AbstractSharingModel;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.navigation.AbstractNavigator;
import ch.miretec.ilp.settings.UiConstants.PresentationStyle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AppState {
	private AbstractNavigator environment;
	private RequestHandler printHandler;
	private static AppState instance = new AppState();
	/**
	 * Keys have the form <courseId>_<reference>#<controllerName>, built by courseCacheKey.
	 */
	private Map<String, ViewController> courseCache = new HashMap<String, ViewController>();
	private CourseKeys bootstrap;
	/**
	 * Starts as a plain ComponentFactory; setFactory can install a subclass, and every later
	 * getFactory caller then builds through it.
	 */
	private ComponentFactory factory = new ComponentFactory();
	private String environmentType;
	private boolean initialized;
	private Set<ILPNote> notes = new HashSet<ILPNote>();
	private Map<ILPTopic, Object> topicStates = new HashMap<ILPTopic, Object>();
	private Map<ILPExercise, Object> exerciseStates = new HashMap<ILPExercise, Object>();
	private Set<ILPCourseDef> openCourses = new HashSet<ILPCourseDef>();

	/**
	 * A null exercise is ignored, but a null state is stored, and hasExerciseState then reports
	 * true for that exercise.
	 */
	public void putExerciseState(ILPExercise exercise, Object state) {
		if (exercise != null)
			exerciseStates.put(exercise, state);
	}

	public void removeExerciseState(ILPExercise exercise) {
		exerciseStates.remove(exercise);
	}

	public boolean hasExerciseState(ILPExercise exercise) {
		return exerciseStates.containsKey(exercise);
	}

	public void addNote(ILPNote note) {
		notes.add(note);
	}

	/**
	 * Accepts any AbstractSharingModel, so removal and lookup match whatever the stored notes
	 * treat as equal.
	 */
	public void removeNote(AbstractSharingModel note) {
		notes.remove(note);
	}

	public boolean containsNote(AbstractSharingModel note) {
		return notes.contains(note);
	}

	public void addOpenCourse(ILPCourseDef course) {
		openCourses.add(course);
	}

	public void removeOpenCourse(ILPCourseDef course) {
		openCourses.remove(course);
	}

	public boolean isOpenCourse(ILPCourseDef course) {
		return openCourses.contains(course);
	}

	public static AppState getInstance() {
		return instance;
	}

	public AbstractNavigator getEnvironment() {
		return environment;
	}

	public void setEnvironment(AbstractNavigator env) {
		this.environment = env;
	}

	public RequestHandler getPrintHandler() {
		return printHandler;
	}

	public void setPrintHandler(RequestHandler printHandler) {
		this.printHandler = printHandler;
	}

	public ComponentFactory getFactory() {
		return factory;
	}

	public void setFactory(ComponentFactory factory) {
		this.factory = factory;
	}

	public String getEnvironmentType() {
		return environmentType;
	}

	public void setEnvironmentType(String environmentType) {
		this.environmentType = environmentType;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	/**
	 * A null course or controller is ignored. A later controller with the same course and
	 * controller name replaces the earlier one.
	 */
	public void cacheCourse(ViewController controller, ILPCourseDef course) {
		if (course == null || controller == null)
			return;
		String key = courseCacheKey(course, controller.getControllerName());
		courseCache.put(key, controller);
	}

	/**
	 * Returns null for a null course, an empty controller name or a cache miss.
	 */
	public ViewController getCachedCourse(ILPCourseDef course, String controllerName) {
		if (course == null || TextUtils.isEmpty(controllerName))
			return null;
		String key = courseCacheKey(course, controllerName);
		return courseCache.get(key);
	}

	/**
	 * A null issue returns the default directly. Otherwise the issue's presentationStyle,
	 * defaulting to tabbarMasterDetail, is compared with the current issue's. Example: issue popup
	 * with current detail gives POPUP, popup with current popup gives null, and an unknown value
	 * with no current issue gives TABBAR_MASTER_DETAIL.
	 */
	public PresentationStyle getPresentationStyleOverride(ILPIssueDef issue) {
		if (issue == null)
			return PresentationStyle.PRESENTATION_STYLE_TABBAR_MASTER_DETAIL;

		ILPIssueDef currentIssue = BookSession.getInstance().getIssue();
		String issueStyle = issue.attributeOrPropertyStringForKey_defaultValue("presentationStyle",
				PresentationStyle.PRESENTATION_STYLE_TABBAR_MASTER_DETAIL.getValue());
		if (currentIssue != null) {
			String currentIssueStyle = currentIssue.attributeOrPropertyStringForKey_defaultValue("presentationStyle",
					PresentationStyle.PRESENTATION_STYLE_TABBAR_MASTER_DETAIL.getValue());
			if (currentIssueStyle.equals(issueStyle))
				return null;
		}
		return PresentationStyle.fromValue(issueStyle);
	}

	private String courseCacheKey(ILPCourseDef course, String controllerName) {
		// A course with id 42 and reference A, with controller name toc, gives the key 42_A#toc.
		return CourseKeys.courseKey(course) + "#" + controllerName;
	}

	public CourseKeys getBootstrap() {
		return bootstrap;
	}

	public void setBootstrap(CourseKeys bootstrap) {
		this.bootstrap = bootstrap;
	}
}
