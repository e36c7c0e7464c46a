package ch.miretec.ilp.android.exercise.toc.view.adapter;

import android.view.View;
import android.widget.TextView;

import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.base.browser.UIColor;
import ch.miretec.ilp.base.browser.UIFont;
import ch.miretec.ilp.book.mo.AbstractSharingModel;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.settings.ApplicationSettings;

/**
 * Sets title and path style programatically
 * 
 */
public class TextStyler {

	/**
	 * Apply the current style settings to title, path and background
	 * @param topic Topic for which the style is applied
	 * @param tocTitleView Title view
	 * @param tocPathView Path view
	 * @param background Background view
	 */
	public static void applyTopicStyle(ILPTopic topic, TextView tocTitleView, TextView tocPathView, View background) {
		// The course is looked up once and reused for both the foreground and the background color
		// lookups below.
		ILPCourseDef course = topic.getIssue().getCourse();

		String formatKey = ApplicationSettings.getInstance().getTopicFormatKey(topic);
		UIFont font = ApplicationSettings.getInstance().getTopicFont(topic);
		tocTitleView.setTypeface(AndroidResourceHelper.createTypeface(font));
		tocPathView.setTypeface(AndroidResourceHelper.createTypeface(font));
		// Size is only set for a positive point size; otherwise both views keep the size from
		// their layout.
		if (font.getPointSize() > 0) {
			tocTitleView.setTextSize(font.getPointSize());
			tocPathView.setTextSize(font.getPointSize());
		}
		
		UIColor foregroundColor = null;
		// isUserTopic() is a Boolean, and null counts as not a user topic. User topics get a fixed
		// color instead of the configured one.
		if (topic.isUserTopic() != null && topic.isUserTopic()) {
			// A null sharing type uses the second fixed color, the same as any user topic that was
			// not received.
			if (topic.getSharingType() != null && topic.getSharingType() == AbstractSharingModel.SharingType.SHARING_TYPE_RECEIVED.getCode()) {
				foregroundColor = new UIColor(0.7f, 0.3f, 1f, 1f);
			} else {
				foregroundColor = new UIColor(0.2f, 0.3f, 1f, 1f);
			}			
		} else {
			foregroundColor = ApplicationSettings.getInstance().getColorFromProperty(formatKey, course, UIColor.black());			
		}
		tocPathView.setTextColor(AndroidResourceHelper.toAndroidColor(foregroundColor));
		tocTitleView.setTextColor(AndroidResourceHelper.toAndroidColor(foregroundColor));

		// With no background configured (null default) the background view is left unchanged.
		UIColor backgroundColor = ApplicationSettings.getInstance().getBackgroundColorFromProperty(formatKey, course, null);
		if (backgroundColor != null) {
			background.setBackgroundColor(AndroidResourceHelper.toAndroidColor(backgroundColor));
		}
	}

	/**
	 * Apply the current style settings to title, path and background
	 * @param exercise Exercise for which the style is applied
	 * @param tocTitleView Title view
	 * @param tocPathView Path view
	 * @param background Background view
	 */
	public static void applyExerciseStyle(ILPExercise exercise, TextView tocTitleView, TextView tocPathView, View background) {
		// Same steps as applyTopicStyle, but the color always comes from the settings because
		// there is no user-exercise override.
		ILPCourseDef course = exercise.getIssue().getCourse();

		String formatKey = ApplicationSettings.getInstance().getExerciseFormatKey(exercise);
		UIFont font = ApplicationSettings.getInstance().getExerciseFont(exercise);
		tocTitleView.setTypeface(AndroidResourceHelper.createTypeface(font));
		tocPathView.setTypeface(AndroidResourceHelper.createTypeface(font));
		if (font.getPointSize() > 0) {
			tocTitleView.setTextSize(font.getPointSize());
			tocPathView.setTextSize(font.getPointSize());
		}
		UIColor foregroundColor  = ApplicationSettings.getInstance().getColorFromProperty(formatKey, course, UIColor.black());		
		tocPathView.setTextColor(AndroidResourceHelper.toAndroidColor(foregroundColor));
		tocTitleView.setTextColor(AndroidResourceHelper.toAndroidColor(foregroundColor));

		UIColor backgroundColor = ApplicationSettings.getInstance().getBackgroundColorFromProperty(formatKey, course, null);
		if (backgroundColor != null) {
			background.setBackgroundColor(AndroidResourceHelper.toAndroidColor(backgroundColor));
		}
	}	
}
