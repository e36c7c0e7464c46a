/*
 * Shows a small floating panel below the header with font size controls for an issue. The full
 * constructor builds a FontSizeControl for the given issue, falling back to the session's current
 * issue when it is null, and onCreateView positions the window at the top right and adds a
 * ToolPanel bound to that control. When the system recreates the fragment through the empty
 * constructor the control is null, so the dialog closes itself instead of showing. onAttach takes
 * the event bus from the activity when the activity provides one.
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

import ch.miretec.ilp.android.base.ResourceIds.DimenIds;
import ch.miretec.ilp.android.base.ResourceIds.ItemIds;
import ch.miretec.ilp.android.base.ResourceIds.LayoutIds;
import ch.miretec.ilp.android.base.ResourceIds.StyleIds;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.helper.FontSizeControl;
import ch.miretec.ilp.android.base.helper.UpdateChecker;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import org.apache.log4j.Logger;

public class IssueDialog extends DialogFragment {
	private static Logger log = Logger.getLogger(IssueDialog.class);
	private FontSizeControl issueHelper;
	/**
	 * Stays null when the attached activity does not provide an event bus.
	 */
	protected EventBus callback;

	/** Used by the system to recreate the dialog (rotation, process restore), which closes it: the web view is gone. */
	public IssueDialog() {
	}

	public IssueDialog(ILPIssueDef currentIssue, WebPlayer osBookWebController, boolean animation) {
		super();

		if (currentIssue == null) {
			log.warn("CurrentIssue is null, getting from registry");
			currentIssue = BookSession.getInstance().getIssue();
		}

		issueHelper = new FontSizeControl(animation, currentIssue, osBookWebController);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof EventBusProvider == false) {
			return;
		}

		this.callback = ((EventBusProvider) activity).getEventBus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, StyleIds.dialogAnimation);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the empty constructor leaves this null; the fragment then neither shows a dialog
		// nor returns a view.
		if (issueHelper == null) {
			setShowsDialog(false);
			dismiss();
			return null;
		}
		View view = inflater.inflate(LayoutIds.issue, container);

		float density = getResources().getDisplayMetrics().density;

		Window window = getDialog().getWindow();

		window.setGravity(Gravity.TOP | Gravity.RIGHT);
		WindowManager.LayoutParams wmlp = window.getAttributes();
		wmlp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;

		int headerHeight = (int) getResources().getDimension(DimenIds.header_height);
		// Offsetting by the header height puts the panel just below the header.
		wmlp.y = headerHeight;
		// With right gravity this keeps the panel a tenth of the screen width away from the right
		// edge; at density 1.5 the panel is 600 by 225 px.
		wmlp.horizontalMargin = 0.1f;
		wmlp.width = (int) (400 * density);
		wmlp.height = (int) (150 * density);

		wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wmlp.dimAmount = UpdateChecker.SCALE_FACTOR;

		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setAttributes(wmlp);

		ToolPanel panel = new ToolPanel(issueHelper, getActivity());
		FrameLayout panelWrapper = (FrameLayout) view.findViewById(ItemIds.tool_panel_wrapper);
		// Index 0 makes the panel the first child of the FrameLayout, so other children are drawn
		// over it.
		panelWrapper.addView(panel.getView(), 0);

		return view;
	}
}
