/*
 * Web content fragment that uses the generic content layout; its toolbar setup is empty, so it
 * adds no toolbar.
 */
package ch.miretec.ilp.android.topic;

import ch.miretec.ilp.android.ui.R;
import ch.miretec.ilp.android.browser.WebContentFragment;

public class TopicSectionFragment extends WebContentFragment {

	public TopicSectionFragment() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.content_fragment;
	}

	@Override
	protected void initToolbar() {
	}
}
