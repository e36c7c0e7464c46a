/*
 * Adds a filter navigator and an active flag to the issue fragment. Overrides applyFilterState so
 * that showing the filter also switches the dashboard icon off.
 */
package ch.miretec.ilp.android.exercise.toc;

import ch.miretec.ilp.board.NavigatorBase;

public abstract class FilterableIssueFragment extends BaseIssueFragment {
	
	protected boolean filterActive;
	/**
	 * BookmarksFragment reads its all-issues flag to choose which topics to load.
	 */
	protected NavigatorBase filter = new NavigatorBase();
	
	protected abstract void updateContent();
	
	public boolean isFilterActive() {
		return filterActive;
	}

	public void setFilterActive(boolean filterActive) {
		this.filterActive = filterActive;
	}	
	
	@Override
	public void applyFilterState(ContentFilterState state, String query) {
		this.setFilterState(state);
		applySearch(query);
		if (state == ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED) {
			updateDashboardIcon(false);
		}
	}
	
}
