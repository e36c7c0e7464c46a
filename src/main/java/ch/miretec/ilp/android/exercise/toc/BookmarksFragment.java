package ch.miretec.ilp.android.exercise.toc;

import android.view.View;
import android.widget.ImageView;

import ch.miretec.ilp.android.exercise.R;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPTopic;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class BookmarksFragment extends CourseTocFragment {
	
	private static Logger log = Logger.getLogger(BookmarksFragment.class);
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	@Override
	protected void initViews(View rootView) {
		// With attachToRoot true, inflate returns toolItemContainer itself, so the icon lookup
		// searches the whole container.
		View allIssuesSwitch = getActivity().getLayoutInflater().inflate(R.layout.tool_item_all_issues, toolItemContainer, true);
		toolItemLabel.setText(Localizer.getCommon().get("label.toolitem.bookmarks"));
		allIssuesIcon = (ImageView) allIssuesSwitch.findViewById(R.id.all_issues_icon);	
		setupAllIssuesToggle();
	}

	@Override
	protected Collection<ILPTopic> loadTopics() {		
		try {
			// The filter's all-issues flag selects the bookmarked topics of every issue of the course
			// (getTopicsOfCourse keeps only bookmarked ones). Otherwise only the bookmarked topics of
			// the current issue are used. Errors yield an empty list.
			if ( filter.getAllIssuesSelected() ) {		
				return BookRepository.getInstance().getTopicsOfCourse(currentIssue.getCourse());
			} else {
				return BookRepository.getInstance().getBookmarkedTopics(currentIssue);
			}			
		} catch (SchemaException e) { 
			log.error("Could not fetch bookmarked topics from issue: " + currentIssue, e);
		}
		return new ArrayList<ILPTopic>();
	}

	/**
	 * Left empty so no stored topic is loaded and shown here.
	 */
	@Override
	protected void loadSelectedTopic() {
	}
	
}
