/*
 * Hosts four child fragments in one area and shows exactly one of them at a time, creating each
 * lazily when it is first requested. It takes the event bus from the activity on attach and keeps
 * the listeners registered on it so release can unsubscribe them. The shows... methods decide,
 * from a license feature and course properties, which panels are offered. On destroy, release
 * unsubscribes the listeners and releases each child fragment that was created.
 */
package ch.miretec.ilp.android.browser;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.base.ui.BaseWebFragment;
import ch.miretec.ilp.android.base.helper.PerspectiveManager;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class TocHostFragment
        extends Fragment
        implements View.OnLayoutChangeListener, PerspectiveManager.PerspectiveFragment {

    private static final Logger LOG = Logger.getLogger(TocHostFragment.class);
    /**
     * Set on attach when the activity provides an event bus; otherwise it keeps its previous
     * value, which may be null.
     */
    protected EventBus bookHost;
    /**
     * Every listener here is unsubscribed from bookHost in release.
     */
    protected List<EventListener> listeners = new ArrayList<>();

    protected EventListener commandListener;

    /**
     * showOnly uses it without a null check, so it must be set before any show... method runs.
     */
    protected FragmentManager fragmentManager;
    protected ExerciseFragment bookmarkFragment;
    protected TopicView tocFragment;

    protected ResourceDetailFragment notesFragment;
    protected NoteAnnotationFragment searchFragment;

    /**
     * When null, getCurrentIssue falls back to the session's issue, and showsResources and
     * showsExercises return false.
     */
    protected ILPCourseDef course;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // refresh holder reference
        if (activity instanceof EventBusProvider) {
            bookHost = ((EventBusProvider)activity).getEventBus();
        }
    }

    public boolean showsResources() {

        return course!=null && CourseAccess.isFeatureEnabledForCourse(LicenseManager.FeatureAccess.FEATURE_ACCESS_TOC_SHOW_RESOURCES,course);
    }

    /**
     * A course must be set and must have "tocShowExercises" for the current target type, which
     * defaults to false.
     */
    public boolean showsExercises() {

        return this.course!=null && course.propertyBooleanForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(),"tocShowExercises",false);
    }

    /**
     * Requires both the application property and the course's target property, each defaulting to
     * true. The course is dereferenced without a null check, so a course must be set; showsSearch
     * has the same rule.
     */
    public boolean showsBookmarks() {

        return AppProperties.getInstance().getBoolean("ILPView.toc.show.bookmark", true) && course.propertyBooleanForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(),"tocShowBookmark", true);
    }

    public boolean showsSearch() {

        return AppProperties.getInstance().getBoolean("ILPView.toc.show.search", true) && course.propertyBooleanForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(),"tocShowSearch", true);
    }


    protected void showToc(boolean showsResources) {
        if (tocFragment == null) {
            tocFragment = new TopicView();
        }
        showOnly(tocFragment, showsResources);
    }

    protected void showBookmarks(boolean showsResources) {
        if (bookmarkFragment == null) {
            bookmarkFragment = new ExerciseFragment();
        }
        showOnly(bookmarkFragment, showsResources);
    }

    protected void showNotes(boolean showsResources) {

        if (notesFragment==null)
            notesFragment = new ResourceDetailFragment();
        showOnly(notesFragment, showsResources);
    }

    protected void showSearch(boolean showsResources) {

        if (searchFragment==null)
            searchFragment = new NoteAnnotationFragment();
        showOnly(searchFragment, showsResources);
    }

    /**
     * In one transaction, hides every child that exists, then shows the requested one. The
     * requested fragment is shown even if it is not among the four fields.
     */
    protected void showOnly(Fragment fragment, boolean show) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (bookmarkFragment != null) {
            ft.hide(bookmarkFragment);
        }
        if (tocFragment != null) {
            ft.hide(tocFragment);
        }
        if (notesFragment != null) {
            ft.hide(notesFragment);
        }
        if (searchFragment != null) {
            ft.hide(searchFragment);
        }

        ft.show(fragment);
        ft.commit();
    }

    /**
     * Checks the children in a fixed order and returns the first visible one. If none is visible,
     * it logs a warning and returns null.
     */
    public BaseWebFragment getVisibleFragment() {

        if (tocFragment!=null && tocFragment.isVisible()) {
            return tocFragment;
        }
        if (bookmarkFragment!=null && bookmarkFragment.isVisible()) {
            return bookmarkFragment;
        }

        if (notesFragment!=null && notesFragment.isVisible())
            return notesFragment;

        if (searchFragment!=null && searchFragment.isVisible())
            return searchFragment;

        LOG.warn("Could not find current visible detail fragment");
        return null;
    }

    /**
     * With a course set, looks the issue up by course id and reference; otherwise returns the
     * issue of the current book session.
     */
    public ILPIssueDef getCurrentIssue()    {

        return (course != null) ? CourseSettings.getInstance().findCurrentIssue(course.getCourseId(), course.getReference(), false) : BookSession.getInstance().getIssue();
    }

    public void setCourse(ILPCourseDef item) {
        this.course = item;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Only children that were actually created are released, so this can run before any panel was
     * shown, or with no bus attached.
     */
    public void release() {

        if (bookHost !=null)
            bookHost.unsubscribeAll(listeners);

        if (tocFragment !=null)
            tocFragment.release();
        if (bookmarkFragment !=null)
            bookmarkFragment.release();
        if (notesFragment !=null)
            notesFragment.release();
        if (searchFragment !=null)
            searchFragment.release();
    }

}
