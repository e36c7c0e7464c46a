/*
 * Base for navigators, holding the current issue and an all-issues flag and offering the shared
 * jump and copy actions. gotoPageNumber hands an issue and a page string to the environment, and
 * gotoTag resolves a tag to a topic before switching issue and navigating. The four copy methods
 * put a topic or exercise URL or link from CourseSettings on the clipboard and then show the same
 * confirmation message. Subclasses read and set the protected issue field.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class NavigatorBase {

	private static Logger logger = Logger.getLogger(NavigatorBase.class);

	protected ILPIssueDef issue;

	/**
	 * Starts from the app property, false when unset, and can later be changed through the setter.
	 */
	protected boolean allIssuesSelected = AppProperties.getInstance().getBoolean("ILPView.toc.allIssues.selected", false);

	public void gotoPageNumber(ILPIssueDef issue) {
		// The string returned for this key is passed on unchecked as the page number.
		String pageNumber = AppContext.getInstance().getMenu().translateMessage("label.toolitem.goto.pageNumber", "");
		AppState.getInstance().getEnvironment().askAndNavigateToPage(issue, pageNumber);
	}

	public void gotoTag(ILPIssueDef issue) {
		try {
			String tag = AppContext.getInstance().getMenu().translateMessage("label.toolitem.goto.tag", "");
			// A blank tag ends the method with no lookup and no message.
			if (StringUtils.isNotBlank(tag)) {
				ILPTopic topic = BookRepository.getInstance().getTopicByTagInIssue(tag, issue);
				// Falls back to a course-wide search when the tag isn't found in the given issue.
				if (topic == null) {
					topic = BookRepository.getInstance().getTopicByTagInCourse(tag, issue.getCourse());
				}
				if (topic != null) {
					// Switches to the found topic's issue, with the passed issue as second
					// argument, before navigating, since a course-wide match may lie in another
					// issue.
					AppState.getInstance().getEnvironment().switchIssue(topic.getIssue(), issue);
					String path = "topicTag-" + tag;
					AppState.getInstance().getEnvironment().navigateToTopicAt(topic, path, 0, null);
				} else {
					AppContext.getInstance().getMenu().showMessage("message.no.topic.found", new Object[0]);
				}
			}
		} catch (Exception e) {
			logger.error("Could not ask and navigate to tag", e);
		}
	}

	public void copyTopicUrl(ILPTopic topic) {
		// A null topic does nothing, with no message shown.
		if (topic == null) {
			return;
		}
		String topicUrl = CourseSettings.getInstance().getTopicUrl(topic);
		AppContext.getInstance().getResourceHelper().copyToClipboard(topicUrl);
		AppContext.getInstance().getMenu().showMessage("message.application.url.copied", new Object[0]);
	}

	public void copyTopicLink(ILPTopic topic) {
		if (topic == null) {
			return;
		}
		String topicLink = CourseSettings.getInstance().getTopicLink(topic);
		AppContext.getInstance().getResourceHelper().copyToClipboard(topicLink);
		AppContext.getInstance().getMenu().showMessage("message.application.url.copied", new Object[0]);
	}

	public void copyExerciseUrl(ILPExercise exercise) {
		if (exercise == null) {
			return;
		}
		String url = CourseSettings.getInstance().getExerciseUrl(exercise);
		AppContext.getInstance().getResourceHelper().copyToClipboard(url);
		AppContext.getInstance().getMenu().showMessage("message.application.url.copied", new Object[0]);
	}

	public void copyExerciseLink(ILPExercise exercise) {
		if (exercise == null) {
			return;
		}
		String url = CourseSettings.getInstance().getExerciseLink(exercise);
		AppContext.getInstance().getResourceHelper().copyToClipboard(url);
		AppContext.getInstance().getMenu().showMessage("message.application.url.copied", new Object[0]);
	}

	public boolean getAllIssuesSelected() {
		return allIssuesSelected;
	}

	public void setAllIssuesSelected(boolean allIssuesSelected) {
		this.allIssuesSelected = allIssuesSelected;
	}

	public ILPIssueDef getIssue() {
		return issue;
	}

	public void setIssue(ILPIssueDef issue) {
		this.issue = issue;
	}
}
