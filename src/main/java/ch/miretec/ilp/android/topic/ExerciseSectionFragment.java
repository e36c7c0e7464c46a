/*
 * Sharing browser fragment that uses the generic content layout and, with initButtons empty, sets
 * up no buttons.
 */
package ch.miretec.ilp.android.topic;

import ch.miretec.ilp.android.ui.R;
import ch.miretec.ilp.android.browser.SharingBrowserFragment;

public class ExerciseSectionFragment extends SharingBrowserFragment {

	public ExerciseSectionFragment() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.content_fragment;
	}

	@Override
	protected void initButtons() {
	}
}
