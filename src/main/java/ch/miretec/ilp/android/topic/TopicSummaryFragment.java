/*
 * Resource detail fragment that only swaps in the generic content layout.
 */
package ch.miretec.ilp.android.topic;

import ch.miretec.ilp.android.ui.R;
import ch.miretec.ilp.android.browser.ResourceDetailFragment;

public class TopicSummaryFragment extends ResourceDetailFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.content_fragment;
	}


}
