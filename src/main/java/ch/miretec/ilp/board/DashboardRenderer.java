/*
 * Produces the dashboard page HTML for one issue by loading HTML templates and filling their
 * ${...} placeholders. render starts from the structure layout, inserts the issue pk and places a
 * titled content grid in ${content]. The grid's ${gridItems} then gets one card per requested
 * widget, and finishPage completes the page. Each widget method receives the shared card template
 * and builds its own content from widget-specific templates and from course data read through
 * BookRepository and QuizHelper. It returns that card with ${widgetContent} filled.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.board.render.PageRenderer;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.settings.UiConstants.DashboardWidget;

import java.util.ArrayList;
import java.util.List;

public class DashboardRenderer extends PageRenderer {

	private BaseBookPresenter context;
	private ILPIssueDef issue;

	public DashboardRenderer(BaseBookPresenter context, ILPIssueDef issue) {
		super(null, context);
		this.context = context;
		this.issue = issue;
	}

	/**
	 * Order matters: the issue pk goes in before the grid, so only ${issuePk} markers in the
	 * layout itself are filled here, while widget templates fill their own.
	 */
	public String render(List<DashboardWidget> widgets) {
		String result = getLayoutTemplate();
		result = replaceText("${issuePk}", "" + issue.getPk(), result);
		result = renderContentGrid(result, widgets);
		return finishPage(result);
	}

	private String renderContentGrid(String result, List<DashboardWidget> widgets) {
		// The grid's ${title} is localized before the widgets are inserted into it.
		String grid = loadTemplate("templates/dashboard/dashboardContentGridTemplate.html");
		grid = replaceText("${title}", getLocalizedText("label.dashboard"), grid);
		result = replaceOrDefault(result, "${content}", renderWidgets(grid, widgets));
		return result;
	}

	/**
	 * The card template is loaded once, and each widget method returns a filled copy that then
	 * receives the title and CSS class. Widgets appear in list order and a duplicate is rendered
	 * twice. A type without a case, and the quiz when the course has no quiz exercise groups, is
	 * skipped by continue, so nothing is appended for it.
	 */
	private String renderWidgets(String result, List<DashboardWidget> widgets) {
		StringBuilder widgetHtml = new StringBuilder(1000);
		String template = loadTemplate("templates/dashboard/dashboardWidgetTemplate.html");
		String widgetContent;
		String widgetTitle;
		String widgetTypeCss;
		for (DashboardWidget widget : widgets) {
			switch (widget) {
			case DASHBOARD_WIDGET_TOC:
				widgetContent = renderTocWidget(template);
				widgetTitle = getLocalizedText("dashboard.label.toc");
				widgetTypeCss = DashboardWidget.DASHBOARD_WIDGET_TOC.getLabel();
				break;
			case DASHBOARD_WIDGET_EXERCISE_GROUPS:
				widgetContent = renderExerciseGroupsWidget(template);
				widgetTitle = getLocalizedText("dashboard.label.exerciseGroups");
				widgetTypeCss = DashboardWidget.DASHBOARD_WIDGET_EXERCISE_GROUPS.getLabel();
				break;
			case DASHBOARD_WIDGET_SEARCH:
				widgetContent = renderSearchWidget(template);
				widgetTitle = getLocalizedText("dashboard.label.search");
				widgetTypeCss = DashboardWidget.DASHBOARD_WIDGET_SEARCH.getLabel();
				break;
			case DASHBOARD_WIDGET_BOOKMARKS:
				widgetContent = renderBookmarksWidget(template);
				widgetTitle = getLocalizedText("dashboard.label.bookmarks");
				widgetTypeCss = DashboardWidget.DASHBOARD_WIDGET_BOOKMARKS.getLabel();
				break;
			case DASHBOARD_WIDGET_QUIZ:
				if (QuizHelper.getExerciseGroupsForQuiz(issue.getCourse()).size() < 1) {
					continue;
				}
				widgetContent = renderQuizWidget(template);
				widgetTitle = getLocalizedText("label.quiz");
				widgetTypeCss = DashboardWidget.DASHBOARD_WIDGET_QUIZ.getLabel();
				break;
			default:
				continue;
			}

			String widgetItem = replaceText("${widgetTitle}", widgetTitle, widgetContent);
			widgetItem = replaceText("${widgetTypeCss}", widgetTypeCss, widgetItem);
			widgetHtml.append(widgetItem);
		}
		result = replaceOrDefault(result, "${gridItems}", widgetHtml.toString());
		return result;
	}

	/**
	 * The last-topic and all-issues labels are filled through replacePlaceholder before the issue
	 * items are added.
	 */
	private String renderTocWidget(String result) {
		String content = loadTemplate("templates/dashboard/dashboardWidgetTocTemplate.html");

		content = replacePlaceholder("dashboard.label.toc.gotoLastTopic", content);
		content = replacePlaceholder("dashboard.label.toc.allIssues", content);
		content = renderTocItems(content);

		result = replaceOrDefault(result, "${widgetContent}", content);
		return result;
	}

	private String renderTocItems(String result) {
		String template = loadTemplate("templates/dashboard/dashboardWidgetTocItemTemplate.html");
		StringBuilder tocItems = new StringBuilder(200);
		// The loop variable shadows the issue field. The field supplies the course once, and
		// inside the loop each course issue provides its own title and pk, giving one item per
		// issue in getIssues order.
		for (ILPIssueDef issue : issue.getCourse().getIssues()) {

			String itemHtmlContent = replaceText("${title}", issue.getTitle(), template);
			itemHtmlContent = replaceText("${issuePk}", "" + issue.getPk(), itemHtmlContent);

			tocItems.append(itemHtmlContent);
		}
		result = replaceOrDefault(result, "${widgetTocItems}", tocItems.toString());
		return result;
	}

	private String renderExerciseGroupsWidget(String result) {
		String content = loadTemplate("templates/dashboard/dashboardWidgetExerciseGroupTemplate.html");
		content = renderExerciseGroupItems(content);
		result = replaceOrDefault(result, "${widgetContent}", content);
		return result;
	}

	/**
	 * Lists every exercise group found in the course, and a SchemaException leaves the list empty
	 * so the placeholder gets no items. Each item carries the group code and this dashboard's own
	 * issue pk, not a pk per group.
	 */
	private String renderExerciseGroupItems(String result) {
		String template = loadTemplate("templates/dashboard/dashboardWidgetExerciseGroupItemTemplate.html");
		List<ExerciseGroup> groups = new ArrayList<>();
		StringBuilder finalGroups = new StringBuilder(200);
		try {
			groups = BookRepository.getInstance().findExerciseGroupsInCourse(issue.getCourse());
		} catch (SchemaException e) {
			// no groups are listed when the lookup fails
		}
		for (ExerciseGroup group : groups) {
			String itemHmlContent = replaceText("${label}", group.localizedPluralName(), template);
			itemHmlContent = replaceText("${exerciseGroupCode}", "" + group.getCode(), itemHmlContent);

			itemHmlContent = replaceText("${issuePk}", "" + issue.getPk(), itemHmlContent);
			finalGroups.append(itemHmlContent);
		}
		result = replaceOrDefault(result, "${exerciseGroupItems}", finalGroups.toString());
		return result;
	}

	private String renderSearchWidget(String result) {
		String content = loadTemplate("templates/dashboard/dashboardWidgetSearchTemplate.html");
		content = replacePlaceholder("dashboard.label.placeholder.search", content);
		result = replaceOrDefault(result, "${widgetContent}", content);
		return result;
	}

	private String renderBookmarksWidget(String result) {
		String content = loadTemplate("templates/dashboard/dashboardWidgetBookmarksTemplate.html");
		content = replacePlaceholder("dashboard.label.actualBookmarks", content);
		content = renderBookmarkItems(content);
		result = replaceOrDefault(result, "${widgetContent}", content);
		return result;
	}

	/**
	 * Shows at most five bookmarked topics of the course, in the order the repository returns for
	 * the ZLASTACCESS key. Eight bookmarks yield the first five, three yield all three, and a
	 * failed lookup yields none.
	 */
	private String renderBookmarkItems(String result) {
		String bookmarkTemplate = loadTemplate("templates/dashboard/dashboardWidgetBookmarkItemTemplate.html");
		StringBuilder itemHtml = new StringBuilder(200);
		List<ILPTopic> bookmarks = new ArrayList<>();
		try {
			bookmarks = BookRepository.getInstance().getBookmarkedTopicsOfCourse(issue.getCourse(), "ZLASTACCESS",
					false);
		} catch (SchemaException e) {
			// no bookmarks are listed when the lookup fails
		}
		List<ILPTopic> subList = bookmarks.isEmpty() ? bookmarks
				: bookmarks.subList(0, bookmarks.size() <= 5 ? bookmarks.size() : 5);
		for (ILPTopic bookmark : subList) {
			String item = replaceText("${label}", bookmark.getTitle(), bookmarkTemplate);
			item = replaceText("${topic}", "" + bookmark.getPk(), item);
			itemHtml.append(item);
		}
		result = replaceOrDefault(result, "${bookmarkItems}", itemHtml.toString());
		return result;
	}

	private String renderQuizWidget(String result) {
		String template = loadTemplate("templates/dashboard/dashboardWidgetQuizTemplate.html");
		StringBuilder builder = new StringBuilder(200);
		// Builds the comma list of all issue pks by appending a comma after each pk and dropping
		// the last character, so pks 3, 7 and 9 give "3,7,9". Here too the loop variable shadows
		// the issue field only inside the loop.
		for (ILPIssueDef issue : issue.getCourse().getIssues()) {
			builder.append(issue.getPk());
			builder.append(",");
		}
		String allIssuePks = builder.toString().substring(0, builder.length() - 1);
		template = replacePlaceholder("dashboard.label.startQuiz", template);
		template = replacePlaceholder("label.settings", template);
		template = replacePlaceholder("label.chapter", template);
		template = replacePlaceholder("label.all", template);
		String fittingIssueLabel = "";
		String fittingIssueTitle = "";
		String fittingIssuePk = "";
		// Picks the preselected issue row. It is the dashboard's issue when that issue has
		// exercises in the quiz groups. Otherwise it is the issue from
		// QuizHelper.findIssueInGroups under the last-touched label. When that is null, the row is
		// hidden and the all-issues option is checked.
		List<ILPExercise.ExerciseGroup> exerciseGroups = QuizHelper.getExerciseGroupsForQuiz(issue.getCourse());
		if (QuizHelper.hasExerciseInGroups(issue, exerciseGroups)) {
			fittingIssueLabel = Localizer.getText("label.currentIssue");
			fittingIssueTitle = issue.getTitle();
			fittingIssuePk = "" + issue.getPk();
			template = replaceText("${checkedFittingIssue}", "checked", template);
		} else {
			ILPIssueDef fittingIssue = QuizHelper.findIssueInGroups(issue.getCourse(), exerciseGroups);
			if (fittingIssue != null) {
				fittingIssueLabel = Localizer.getText("quiz.label.lastTouchedIssueWithExercise");
				fittingIssueTitle = fittingIssue.getTitle();
				fittingIssuePk = "" + fittingIssue.getPk();
				template = replaceText("${checkedFittingIssue}", "checked", template);
			} else { // no fitting issue found
				template = replaceText("${hideRowFittingIssue}", "gHidden", template);
				template = replaceText("${checkedAllIssues}", "checked", template);
			}
		}

		// The label, title and pk stay empty strings when no fitting issue exists, so these
		// placeholders are still replaced.
		template = replaceLiteral("${fittingIssue}", fittingIssueLabel, template);
		template = replaceLiteral("${fittingIssueTitle}", fittingIssueTitle, template);
		template = replaceLiteral("${fittingIssuePk}", fittingIssuePk, template);
		template = replaceLiteral("${allIssuePks}", allIssuePks, template);
		template = passThrough(template);
		// The exercise group section is inserted last, into a template whose other placeholders
		// are already filled.
		template = renderQuizExerciseGroupSection(template);

		result = replaceOrDefault(result, "${widgetContent}", template);
		return result;
	}

	private String renderQuizExerciseGroupSection(String result) {
		String template = loadTemplate("templates/dashboard/dashboardWidgetQuizExerciseGroupSectionTemplate.html");
		template = replacePlaceholder("dashboard.label.exerciseGroups", template);

		template = renderQuizExerciseGroupItems(template);

		result = replaceOrDefault(result, "${exerciseGroupSection}", template);

		return result;
	}

	/**
	 * Lists the course's quiz exercise groups with only the first one pre-checked; with groups A
	 * and B, A gets "checked" and B an empty string.
	 */
	private String renderQuizExerciseGroupItems(String result) {
		String itemTemplate = loadTemplate("templates/dashboard/dashboardWidgetQuizExerciseGroupItemTemplate.html");
		StringBuilder groupsContent = new StringBuilder(200);

		List<ExerciseGroup> groups = new ArrayList<>();
		groups = QuizHelper.getExerciseGroupsForQuiz(issue.getCourse());
		for (ExerciseGroup group : groups) {
			String item = replaceText("${checked}", groups.get(0).equals(group) ? "checked" : "",
					itemTemplate);
			item = replaceLiteral("${label}", group.localizedPluralName(), item);
			item = replaceLiteral("${exerciseGroupCode}", "" + group.getCode(), item);
			groupsContent.append(item);
		}
		result = replaceOrDefault(result, "${exerciseGroupItems}", groupsContent.toString());
		return result;
	}

	@Override
	protected String getLayoutTemplate() {
		return loadTemplate("templates/dashboard/dashboardStructureTemplate.html");
	}

	// returns the content unchanged
	private String passThrough(String result) {
		return result;
	}

}
