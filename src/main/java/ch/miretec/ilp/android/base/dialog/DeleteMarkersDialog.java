/*
 * Shows the marker colour picker as a small frameless dialog near the top right and uses the
 * picker's delete row to clear every marker after a confirmation. onCreateView builds the picker
 * with a click listener that asks for confirmation through the application menu. Only a confirm
 * deletes the markers and closes the dialog; cancel leaves it open. The picker saves colour and
 * opacity changes to the settings itself, so the dialog keeps no result of its own.
 */
package ch.miretec.ilp.android.base.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import ch.miretec.ilp.android.base.ResourceIds.AnimStyleIds;
import ch.miretec.ilp.android.base.ResourceIds.DimenIds;
import ch.miretec.ilp.android.base.ResourceIds.ItemIds;
import ch.miretec.ilp.android.base.ResourceIds.LayoutIds;
import ch.miretec.ilp.android.base.helper.UpdateChecker;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.text.AbstractNotifier;

import org.apache.log4j.Logger;

public class DeleteMarkersDialog extends DialogFragment {
	private float density;
	private Logger log = Logger.getLogger(DeleteMarkersDialog.class);

	public DeleteMarkersDialog() {
		super();
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, AnimStyleIds.dialogAnimation);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View rootView = inflater.inflate(LayoutIds.deleteMarkersDialog,
				container, false);
		Window window = getDialog().getWindow();

		density = getResources().getDisplayMetrics().density;

		// Passing a listener makes the picker show its delete row; with none the row is hidden.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AbstractNotifier.Callback deleteCallback = new AbstractNotifier.Callback() {
					@Override
					public void onConfirm() {
						// Deletion happens only in the confirm branch, so dismissing the
						// confirmation keeps all markers.
						AppState.getInstance().getEnvironment().deleteAllMarkers();
						getDialog().dismiss();
					}

					@Override
					public void onCancel() {
					}
				};
				AppContext.getInstance().getMenu().showWithCallback(Localizer.getCommon().get("label.dialog.deleteAllMarkers"), deleteCallback);
			}
		};
		MarkerColorPicker colorPicker = new MarkerColorPicker(getActivity(), clickListener);
		FrameLayout frameLayout = (FrameLayout) rootView.findViewById(ItemIds.markerPickerContainer);
		// Index 0 puts the picker before any other children of the container.
		frameLayout.addView(colorPicker.getRootView(), 0);

		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
		wlp.y = (int) getResources().getDimension(DimenIds.dialogOffsetY);
		// horizontalMargin is a fraction of the screen width, so 0.1 keeps a tenth of the width
		// between the dialog and the right edge under right gravity.
		wlp.horizontalMargin = 0.1f;
		// Width is 250 density-independent pixels, for example 500 px at density 2; the height
		// follows the content.
		wlp.width = (int) (250 * density);
		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wlp.dimAmount = UpdateChecker.SCALE_FACTOR;

		// Top-right gravity makes wlp.y an offset down from the top edge.
		int gravity = Gravity.TOP | Gravity.RIGHT;
		window.setGravity(gravity);
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setAttributes(wlp);

		return rootView;
	}

}
