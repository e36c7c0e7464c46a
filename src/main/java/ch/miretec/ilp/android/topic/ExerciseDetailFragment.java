/*
 * Shows one exercise and reacts to event-bus messages once its content is ready. A single listener
 * handles three events: toggling corrections, toggling solutions and loading a new exercise for
 * this fragment's course. Each toggle is gated by a course-access permission check. The listener
 * is subscribed to all three event names and kept in the inherited listeners list.
 */
package ch.miretec.ilp.android.topic;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.ui.R;
import ch.miretec.ilp.android.browser.ExerciseFragment;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.mo.ILPExercise;

import java.util.List;

public class ExerciseDetailFragment extends ExerciseFragment {

	private EventListener actionListener;

	@Override
	protected int getLayoutResId() {
		return R.layout.exercise_fragment;
	}

	@Override
	protected void onContentReady() {
		super.onContentReady();
		actionListener = new EventListener() {
			@Override
			public void onEvent(Event event) {
				if (event.getName().equals("exerciseToggleCorrections")) {
					// When the check fails, a no-permission message is shown and the exercise is
					// left unchanged.
					if (CourseAccess.canCorrectExercise(currentExercise)) {
						toggleCorrected();
					} else {
						AppContext.getInstance().getMenu().showMessage("message.no.permission");
					}
				} else if (event.getName().equals("exerciseToggleSolutions")) {
					if (CourseAccess.canAccessExercise(currentExercise)) {
						toggleSolution();
					} else {
						AppContext.getInstance().getMenu().showMessage("message.no.permission");
					}
				} else if (event.getName().equals("loadExerciseDetailview")) {
					// The event values are cast without checks, so a value of the wrong type
					// throws ClassCastException.
					final List<ILPExercise> exercises = (List<ILPExercise>) event.getValue("exercises");
					final String courseId = (String) event.getValue("courseId");
					// equals is called on this fragment's own values, so a null courseId or
					// courseReference in the event never matches.
					final String courseReference = (String) event.getValue("courseReference");
					// ignore events meant for another course
					if (!ExerciseDetailFragment.this.courseId.equals(courseId) || !ExerciseDetailFragment.this
							.courseReference.equals(courseReference)) {
						return;
					}
					// A missing force value counts as false; a value that is present must be a
					// Boolean.
					final boolean force = event.getValue("force") != null ? ((Boolean) event.getValue("force")).booleanValue() : false;

					// Only the first exercise is shown, so an empty list throws
					// IndexOutOfBoundsException.
					setExercise(exercises.get(0), false, force);
				}
			}
		};
		eventBus.subscribe("exerciseToggleCorrections", actionListener);
		eventBus.subscribe("exerciseToggleSolutions", actionListener);
		eventBus.subscribe("loadExerciseDetailview", actionListener);

		listeners.add(actionListener);
	}

	/**
	 * Left empty, so this fragment adds no toolbar items.
	 */
	@Override
	public void buildToolbar(ViewGroup container, LinearLayout.LayoutParams layoutParams, int configuration, int orientation, Activity currentActivity) {
	}
}
