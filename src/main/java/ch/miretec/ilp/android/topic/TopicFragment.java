/*
 * Shows a course's current topic, or its dashboard first. onCreateView inflates the topic layout
 * and hands its toolbar view to the app menu. initContent then looks up the current topic for this
 * fragment's course id and reference. It opens the dashboard when the course has widgets and has
 * not shown it yet; otherwise it loads the topic.
 */
package ch.miretec.ilp.android.topic;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.miretec.ilp.android.ui.R;
import ch.miretec.ilp.android.browser.TopicView;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.board.DashboardHandler;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.settings.AppState;

import org.apache.log4j.Logger;

public class TopicFragment extends TopicView {
	private static Logger LOG = Logger.getLogger(TopicFragment.class);

	public TopicFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.topic_fragment, container, false);
        // The menu takes its toolbar from this layout, so topic_fragment must contain a view with
        // the toolbar id.
        AppContext.getInstance().getMenu().setContentView(contentView.findViewById(R.id.toolbar));
		return contentView;
	}

	@Override
	protected void initContent() {
		final ILPTopic topic = CourseSettings.getInstance().findCurrentTopic(courseId, courseReference, false);
		// Without a topic the content stays empty and only an error is logged.
		if (topic == null) {
			LOG.error("could not configure for current model, topic is null for course id " + courseId + " and course reference " + courseReference);
			return;
		}

		final ILPCourseDef course = topic.getIssue().getCourse();
		final ILPCourseDef _course = topic.getIssue().getCourse();
		// show the dashboard first if the course has one that was not yet shown
		if (!ApplicationSettings.getInstance().isDashboardShown(_course) && DashboardHandler.hasDashboardWidgets(_course)) {
			// loadTopic is skipped on this path, so the topic and the presenter are set here
			// before the dashboard is shown.
			this.topic = topic;
            topicPresenter.initWithTopic(getTopicModel(), topic, this);
			AppState.getInstance().getEnvironment().showDashboard(course, false);
		} else {
			loadTopic(topic, false);
		}
	}

	/**
	 * Left empty, so nothing is attached to the given container.
	 */
	@Override
	public void attachToView(ViewGroup container, LinearLayout.LayoutParams layoutParams, int configuration, int orientation, Activity currentActivity) {
	}

}
