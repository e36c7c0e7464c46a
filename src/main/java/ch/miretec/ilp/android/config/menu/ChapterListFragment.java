/*
 * Shows the current course's table of contents as a submenu page of the side menu. onCreateView
 * inflates the shared menu layout and wires both header buttons through the setup overrides. It
 * then places an IssueListView into the content container, for the course returned by
 * loadCurrentIssue. Choosing an entry closes the right menu and pops this page, while the back
 * button only pops it.
 */
package ch.miretec.ilp.android.config.menu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.miretec.ilp.android.exercise.toc.IssueListView;
import ch.miretec.ilp.android.config.ConfigResources;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.book.mo.ILPCourseDef;

public class ChapterListFragment extends BaseMenuFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's own layout params are not applied here.
        // The view is kept in the inherited rootView for the lookups below.
        rootView = inflater.inflate(ConfigResources.Layouts.MENU, null);

        primaryButton = (ImageButton) rootView.findViewById(ConfigResources.ViewIds.PRIMARY_BUTTON);
        secondaryButton = (ImageButton) rootView.findViewById(ConfigResources.ViewIds.SECONDARY_BUTTON);
        // The button fields must be assigned before these calls, because both setup methods use
        // them directly.
        setupPrimaryButton();
        setupSecondaryButton();

        final IssueListView tocView = new IssueListView(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventBroker.publishEmpty("closeRightMenu");
                hideSubMenu(ChapterListFragment.this);
            }
        });
        // Expects a current issue with a course. The course id and reference decide which issues
        // the list shows.
        ILPCourseDef course = loadCurrentIssue().getCourse();
        tocView.showIssues(course.getCourseId(), course.getReference());

        final FrameLayout contentContainer = (FrameLayout) rootView.findViewById(ConfigResources.ViewIds.CONTAINER);
        contentContainer.addView(tocView);

        TextView title = (TextView) rootView.findViewById(ConfigResources.ViewIds.TITLE);
        title.setText(this.getTitle());

        return rootView;
    }

    /**
     * Left empty because this page shows the IssueListView, not the inherited menu item list.
     */
    @Override
    protected void createMenuItems() {
    }

    @Override
    protected void refreshMenuItems() {
    }

    @Override
    protected void setupPrimaryButton() {
        AppProperties appProperties = AppProperties.getInstance();
        Bitmap prevButton = (Bitmap) appProperties.getImage("icons/phone/navPrev_phone.png").getImage();

        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setImageBitmap(prevButton);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSubMenu(ChapterListFragment.this);
            }
        });
    }

    @Override
    protected void setupSecondaryButton() {
        // INVISIBLE rather than GONE keeps the button's space, so the header layout does not
        // shift.
        secondaryButton.setVisibility(View.INVISIBLE);
    }


    @Override
    protected String getTitle() {
        return Localizer.getCommon().get("label.tooltip.choose.chapter");
    }
}
