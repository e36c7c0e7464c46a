/*
 * Shows a popup listing the issues of one course. The content comes from the COURSE_INFO layout.
 * onViewCreated then builds an IssueListView, inserts it into the INFO_CONTAINER frame and fills
 * it from the "courseId" and "courseReference" arguments.
 */
package ch.miretec.ilp.android.actionmenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ch.miretec.ilp.android.app.AppResources;
import ch.miretec.ilp.android.exercise.toc.IssueListView;

public class CourseInfoDialog extends AbstractPopupDialog {

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(AppResources.LayoutIds.COURSE_INFO, container);
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Selecting an entry in the list closes the dialog
        IssueListView iv= new IssueListView(getActivity(), new android.view.View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		CourseInfoDialog.this.dismiss();
        	}
		});
        iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout fl= (FrameLayout)view.findViewById(AppResources.ViewIds.INFO_CONTAINER);
        // Index 0 places the list below any other children of the frame, which draws later
        // children on top.
        fl.addView(iv, 0);
		// Unlike the base class, this reads the arguments without a null check, so the dialog must
		// be created with a bundle.
		Bundle extras= getArguments();
		iv.showIssues(extras.getString("courseId"), extras.getString("courseReference"));
    }

}
