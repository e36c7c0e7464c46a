/*
 * Inflates the font size tool panel and hands its decrease, increase and reset buttons and its
 * slider to a FontSizeControl, which drives them. getView returns the inflated view for the caller
 * to add to its own layout.
 */
package ch.miretec.ilp.android.base.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import ch.miretec.ilp.android.base.ResourceIds.ItemIds;
import ch.miretec.ilp.android.base.ResourceIds.LayoutIds;
import ch.miretec.ilp.android.base.helper.FontSizeControl;
import ch.miretec.ilp.settings.ApplicationSettings;

public class ToolPanel {
	private View view;

	public View getView() {
		return view;
	}

	public ToolPanel(FontSizeControl fsm, Activity activity) {
		LayoutInflater inflater = LayoutInflater.from(activity);

		// Inflated without a parent, so the view is not attached and the caller must add it.
		view = inflater.inflate(LayoutIds.tool_panel, null);

		bindControls(fsm);
	}

	private void bindControls(FontSizeControl fsm) {
		ImageView decrease = (ImageView) view.findViewById(ItemIds.font_dec);
		ImageView increase = (ImageView) view.findViewById(ItemIds.font_inc);
		ImageView reset = (ImageView) view.findViewById(ItemIds.font_reset);
		SeekBar seekBar = (SeekBar) view.findViewById(ItemIds.font_slider);

		fsm.bind(increase, decrease, reset, seekBar);

		// in simple ui the parent must not take over the slider's touch events
		if (ApplicationSettings.getInstance().isSimpleUi()) {
			seekBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// On press the parent is told not to intercept the gesture so a drag stays on
					// the slider, and it is allowed to intercept again on release.
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							view.getParent().requestDisallowInterceptTouchEvent(true);
							break;

						case MotionEvent.ACTION_UP:
							view.getParent().requestDisallowInterceptTouchEvent(false);
							break;
					}

					// The event is still passed to the slider so it moves, and returning true
					// consumes it.
					view.onTouchEvent(event);
					return true;
				}
			});
		}

	}

}
