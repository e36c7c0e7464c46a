package ch.miretec.ilp.board;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.text.SearchUrls.NavigationType;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.settings.UiConstants.DashboardWidget;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DashboardHandler {

	private static Logger log = Logger.getLogger(DashboardHandler.class);
	private WebPlayer session;

	public DashboardHandler(WebPlayer session) {
		this.session = session;
	}

	public boolean handleUrl(ResourceStore resources, UrlRequest urlRequest, NavigationType navigationType,
			ILPIssueDef issue) {
		// The raw form serves the about:blank test and the log message, while the cleaned form
		// drives the prefix checks and the query parsing in each action method.
		String test = urlRequest.getUrl().toExternalForm();
		String url = AppUtils.cleanUrl(test);
		if (test.startsWith("about:blank")) {
			return false;
		}
		if (url.startsWith("http://undefined")) {
			return false;
		}
		if (url.startsWith("http://dashboard")) {
			String action = TextUtils.parseSegment(url, "http://dashboard/");
			if (action.equals("loaded")) {
				return false;
			} else if (action.equals("search")) {
				runSearch(url);
				return false;
			} else if (action.equals("gotoTopic")) {
				gotoTopic(url);
				return false;
			} else if (action.equals("gotoLastTopic")) {
				gotoLastTopic(url);
				return false;
			} else if (action.equals("gotoIssue")) {
				gotoIssue(url);
				return false;
			} else if (action.equals("gotoExerciseGroup")) {
				gotoExerciseGroup(url);
				return false;
			} else if (action.equals("startQuiz")) {
				startQuiz(url);
				return false;
			} else if (action.equals("acknowledgedExplanation")
					&& TextUtils.substringBetween(url, "/acknowledgedExplanation/", "?").equals("dashboard")) {
				// Reached only when the text between "/acknowledgedExplanation/" and the next "?"
				// is exactly "dashboard"; any other target falls to the else branch, is logged and
				// returns true.
				ApplicationSettings.getInstance().setDashboardAcknowledged(true);
				return false;
			} else {
				log.error("DashboardHandler did not handle url: " + test + ". Check implementation.");
			}
		}
		return true;
	}

	/**
	 * Does nothing without an issue parameter, a non-numeric pk becomes 0 through parseIntOrZero,
	 * and a failed lookup ends with a warning. The group is shown at the first issue from
	 * findOptimalIssue that holds its exercises, and that result may be null.
	 */
	private void gotoExerciseGroup(String url) {
		DefaultValueMap<String, String> paramsMap = TextUtils.parseQueryString(url);
		String exerciseGroupStr = paramsMap.getOrElse("exerciseGroup", "");
		String issuePkStr = paramsMap.getOrElse("issue", "");
		if (!TextUtils.isEmpty(issuePkStr)) {
			ExerciseGroup exerciseGroup = ExerciseGroup.get(exerciseGroupStr);
			ILPIssueDef issue;
			try {
				issue = BookRepository.getInstance().getIssueByPk(TextUtils.parseIntOrZero(issuePkStr));
			} catch (SchemaException e) {
				log.warn("No issue found for goto issue with pk " + issuePkStr);
				return;
			}
			ILPIssueDef optimal = findOptimalIssue(issue, exerciseGroup);
			AppState.getInstance().getEnvironment().showExerciseGroup(optimal, exerciseGroup);
		}
	}

	// searches from the given issue to the end, then wraps around to the start
	private ILPIssueDef findOptimalIssue(ILPIssueDef issue, ExerciseGroup exerciseGroup) {
		if (issue == null) {
			log.error("No base issue received to find optimal issue with exercise group");
			return null;
		}
		try {
			// Example: with five issues and the given one at index 3, the order checked is 3, 4,
			// 0, 1, 2, because baseIndex stops the second loop before the start. The first issue
			// with a positive group count wins, and null means none qualified or the repository
			// threw.
			List<ILPIssueDef> allIssues = BookRepository.getInstance().getIssuesOfCourse(issue.getCourse().getCourseId(),
					issue.getCourse().getReference());
			int baseIndex;
			int index = baseIndex = allIssues.indexOf(issue);
			while (index < allIssues.size()) {
				if (BookRepository.getInstance().countExercisesInGroup(allIssues.get(index), exerciseGroup) > 0) {
					return allIssues.get(index);
				}
				index++;
			}
			index = 0;
			while (index < baseIndex) {
				if (BookRepository.getInstance().countExercisesInGroup(allIssues.get(index), exerciseGroup) > 0) {
					return allIssues.get(index);
				}
				index++;
			}
		} catch (SchemaException e) {
			log.error("Could not find optimal issue with exercise group", e);
		}
		return null;
	}

	private void gotoTopic(String url) {
		DefaultValueMap<String, String> paramsMap = TextUtils.parseQueryString(url);
		String topicPkStr = paramsMap.getOrElse("topic", "");
		if (!TextUtils.isEmpty(topicPkStr)) {
			ILPTopic topic = BookRepository.getInstance().getTopicByPk(TextUtils.parseIntOrZero(topicPkStr));
			AppState.getInstance().getEnvironment().navigateToTopic(topic, null);
		}

	}

	/**
	 * Takes no input from the URL: the target is the current topic of the course that
	 * CourseSettings holds, and nothing happens when no current course is set.
	 */
	private void gotoLastTopic(String url) {
		ILPCourseDef currentCourse = CourseSettings.getInstance().getCurrentCourse();
		if (currentCourse != null) {
			ILPTopic currentTopic = CourseSettings.getInstance().findCurrentTopic(currentCourse.getCourseId(),
					currentCourse.getReference(), false);
			AppState.getInstance().getEnvironment().navigateToTopic(currentTopic, null);
		}
	}

	private void gotoIssue(String url) {
		DefaultValueMap<String, String> paramsMap = TextUtils.parseQueryString(url);
		String issuePkStr = paramsMap.getOrElse("issue", "");
		if (!TextUtils.isEmpty(issuePkStr)) {
			ILPIssueDef issue;
			try {
				issue = BookRepository.getInstance().getIssueByPk(TextUtils.parseIntOrZero(issuePkStr));
			} catch (SchemaException e) {
				log.warn("No issue found for goto issue with pk " + issuePkStr);
				return;
			}
			AppState.getInstance().getEnvironment().navigateToIssue(issue);
		}
	}

	/**
	 * Checks in order that value is present and non-empty, then that an issue pk is given and
	 * resolves; each failure logs and returns without searching.
	 */
	private void runSearch(String url) {
		DefaultValueMap<String, String> paramsMap = TextUtils.parseQueryString(url);
		if (!paramsMap.containsKey("value")) {
			log.warn("No search value given for dashboard search.");
			return;
		}
		String value = paramsMap.get("value");
		if (TextUtils.isEmpty(value)) {
			log.warn("Empty search value given for dashboard search.");
			return;
		}
		String issuePkStr = paramsMap.getOrElse("issue", "");
		// The dashboard's search form sends no allIssues, and its search covers the whole course.
		boolean allIssues = NumberParser.parseBooleanOr(paramsMap.getOrElse("allIssues", "true"), true);
		if (TextUtils.isEmpty(issuePkStr)) {
			log.warn("No issue pk found in parameters for dashboard search.");
			return;
		}
		ILPIssueDef issue;
		try {
			issue = BookRepository.getInstance().getIssueByPk(TextUtils.parseIntOrZero(issuePkStr));
		} catch (SchemaException e) {
			log.error("Could not fetch issue with pk for dashboard search.", e);
			return;
		}
		navigateToSearchResult(value, issue, allIssues);
	}

	/**
	 * Page navigation needs toolbarGotoPage and a signed-integer value, and it wins when both
	 * flags are set; tag navigation needs toolbarGotoTag and an integer too. Every other value,
	 * including any non-integer, goes to searchTopicsInCourse.
	 */
	private void navigateToSearchResult(String value, ILPIssueDef issue, boolean searchAllIssues) {
		boolean gotoPage = issue.attributeOrPropertyBooleanForKey_defaultValue("toolbarGotoPage", false);
		boolean gotoTag = issue.attributeOrPropertyBooleanForKey_defaultValue("toolbarGotoTag",
				false);
		if (gotoPage && TextUtils.isSignedInteger(value)) {
			AppState.getInstance().getEnvironment().askAndNavigateToPage(issue, value);
			return;
		} else if (gotoTag && TextUtils.isSignedInteger(value)) {
			ILPTopic topic;
			try {
				topic = BookRepository.getInstance().getTopicByTagInIssue(value, issue);
				if (topic == null) {
					topic = BookRepository.getInstance().getTopicByTagInCourse(value, issue.getCourse());
				}
				if (topic != null) {
					// Switching to the topic's own issue first lets a match found elsewhere in the
					// course open in its issue. The anchor prefixes the value, so 42 targets
					// "topicTag-42". A failure is logged, with no fallback to search.
					AppState.getInstance().getEnvironment().switchIssue(topic.getIssue(), issue);
					String bookmarkName = "topicTag-" + value;
					AppState.getInstance().getEnvironment().navigateToTopicAt(topic, bookmarkName, 0, null);
				} else {
					AppContext.getInstance().getMenu().showMessage("message.no.topic.found", new Object[0]);
				}
			} catch (Exception e) {
				log.error("Could not navigate to tag with value " + value, e);
			}
			return;
		}
		AppState.getInstance().getEnvironment().searchTopicsInCourse(value, searchAllIssues, issue.getCourse().getCourseId(),
				issue.getCourse().getReference());
	}

	private void startQuiz(String url) {
		DefaultValueMap<String, String> paramsMap = TextUtils.parseQueryString(url);
		String issuePksStr = paramsMap.getOrElse("issues", "");
		// An absent or non-numeric exerciseGroup parameter yields code -1.
		int exerciseGroupCode = NumberParser.parseIntOr(paramsMap.getOrElse("exerciseGroup", ""), -1);

		List<ILPIssueDef> issues = BookRepository.getInstance().findIssuesByPks(issuePksStr);
		ExerciseGroup exerciseGroup = ILPExercise.ExerciseGroup.get(exerciseGroupCode);
		if (issues.isEmpty()) {
			log.warn("Could not start quiz, no issues found for given pks: " + issuePksStr);
			return;
		}
		// The course comes from the first issue, and if it is already open a message replaces a
		// second quiz. Registering it as open below, before the dialog, makes a repeated request
		// hit this check.
		ILPCourseDef course = issues.get(0).getCourse();
		if (AppState.getInstance().isOpenCourse(course)) {
			AppContext.getInstance().getMenu().showMessage("quiz.label.alreadyRunning", new Object[0]);
			return;
		}

		List<ExerciseGroup> exerciseGroups = new ArrayList<>();
		exerciseGroups.add(exerciseGroup);
		List<Integer> exercisePks = QuizHelper.fetchExercisePks(issues, exerciseGroups);
		float issueFontSize;
		if (issues.size() > 0) {
			issueFontSize = ApplicationSettings.getInstance().getIssueFontScale(issues.get(0));
			ApplicationSettings.getInstance().setQuizFontSize(issueFontSize);
		}
		AppState.getInstance().addOpenCourse(course);
		AppState.getInstance().getEnvironment().showQuizDialog(exercisePks, course);

	}

	/**
	 * True only when CourseAccess allows widgets, the list is non-empty and no entry is
	 * DASHBOARD_WIDGET_EMPTY.
	 */
	public static boolean hasDashboardWidgets(ILPCourseDef course) {
		if (!CourseAccess.hasDashboardWidgets(course)) {
			return false;
		}
		List<DashboardWidget> widgetTypes = getWidgetTypes(course);
		return (widgetTypes.size() > 0 && !widgetTypes.contains(DashboardWidget.DASHBOARD_WIDGET_EMPTY));
	}

	public static List<DashboardWidget> getWidgetTypes(ILPCourseDef course) {
		// A non-empty user setting wins; otherwise the course's dashboardWidgets property for the
		// current target type applies, defaulting to empty.
		String widgetPropertiesString = ApplicationSettings.getInstance().getDashboardWidgets(course);
		if (TextUtils.isEmpty(widgetPropertiesString)) {
			widgetPropertiesString = course.propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(),
					"dashboardWidgets", "");
		}
		TextUtils.isEmpty(widgetPropertiesString);
		List<DashboardWidget> result = new ArrayList<>();
		// Each comma-separated label maps through fromLabel in order with duplicates kept, so two
		// labels give two entries; an empty string still splits into one empty label.
		String[] widgetLabels = widgetPropertiesString.split(",");
		for (String label : widgetLabels) {
			result.add(DashboardWidget.fromLabel(label));
		}
		return result;
	}

}
