/*
 * Shows a course topic with its own layout and no toolbar. attachToView adds nothing, and
 * initContent uses the inherited loadTopic to load, without forcing, the topic that the course
 * settings report as current for this view's course id and reference. If there is no such topic,
 * the page stays empty.
 */
package ch.miretec.ilp.android.browser;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.miretec.ilp.android.app.R;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.mo.ILPTopic;

import org.apache.log4j.Logger;

public class CourseTopicView extends TopicView {

	private static Logger logger = Logger.getLogger(CourseTopicView.class);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.course_topic_view, container, false);
		return contentView;
	}

	@Override
	protected void initContent() {
		final ILPTopic topic = CourseSettings.getInstance().findCurrentTopic(courseId, courseReference, false);
		if (topic != null) {
			loadTopic(topic, false);
		}
	}

	@Override
	public void attachToView(ViewGroup container, LinearLayout.LayoutParams arrowButtonParams,
	                         int toolbarHeight, int imageButtonWidth, Activity owner) {
		// empty: no navigation bar here
	}
}
