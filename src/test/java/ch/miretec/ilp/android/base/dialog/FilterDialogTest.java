/*
 * Robolectric tests that drive the exercise list fragment and the filter dialog it opens, checking
 * which exercise titles the list shows. setUp builds a fresh book database holding one issue with
 * a solved and an open exercise, sets the session catalog and course, and adds the list fragment.
 * openFilter clicks the list's filter button and fetches the dialog by its tag, while shownTitles
 * reads the list adapter into a semicolon-joined string. Most tests change stored exercises first,
 * then work a dialog control, idle the main looper and compare the shown titles.
 */
package ch.miretec.ilp.android.base.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;

import ch.miretec.ilp.android.base.ResourceIds;
import ch.miretec.ilp.android.exercise.toc.ExerciseListFragment;
import ch.miretec.ilp.android.exercise.toc.BookFixture;
import ch.miretec.ilp.android.ui.AppResources;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise_Classification;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FilterDialogTest {

    /**
     * Kept so the last test can recreate the activity and reach the new instance.
     */
    private ActivityController<BookFixture.BusActivity> controller;
    private Activity activity;
    private ExerciseListFragment list;
    /**
     * Kept so tests can change and store these exercises after setUp.
     */
    private ILPExercise solved;
    private ILPExercise open;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume, so it can host fragments at
        // once.
        controller = Robolectric.buildActivity(BookFixture.BusActivity.class).setup();
        activity = controller.get();
        // Must come before any entity is created, since open closes the store and deletes the
        // previous database file.
        BookFixture.open(activity);
        BookFixture.host(activity);
        ILPCourseDef course = BookFixture.course("C1", "R1");
        ILPIssueDef issue = BookFixture.issue(course, "1", 1, "First");
        solved = BookFixture.exercise(issue, 1, "Solved one", true);
        open = BookFixture.exercise(issue, 2, "Open one", false);
        // Both are set before the fragment is added below.
        BookSession.getInstance().setCatalog(LicenseManager.createDefault());
        BookSession.getInstance().setCourse(course);

        list = new ExerciseListFragment();
        // commitNow adds the fragment at once, so getView() is not null on the next line.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        // Runs work posted to the main thread while the fragment starts, before any test reads the
        // list.
        ShadowLooper.idleMainLooper();
    }

    private FilterDialog openFilter() {
        list.getView().findViewById(AppResources.ViewIds.filter_button).performClick();
        // Runs the transaction that shows the dialog, without which the lookup below can come back
        // null.
        activity.getFragmentManager().executePendingTransactions();
        // The tag must match the one the dialog is shown with, or this returns null.
        return (FilterDialog) activity.getFragmentManager().findFragmentByTag("FilterDialog");
    }

    /**
     * Each title is followed by a semicolon, so two rows "Solved one" and "Open one" give "Solved
     * one;Open one;", and an empty adapter gives "".
     */
    private String shownTitles() {
        ListAdapter adapter = ((ListView) list.getView().findViewById(AppResources.ViewIds.exercise_list)).getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.append(((ILPExercise) adapter.getItem(i)).getTitle()).append(';');
        }
        return titles.toString();
    }

    @Test
    public void theSolvedChoiceNarrowsTheExerciseList() {
        // Both exercises are shown before filtering, in their order 1 then 2.
        assertEquals("Solved one;Open one;", shownTitles());
        FilterDialog dialog = openFilter();

        dialog.getView().findViewById(ResourceIds.ItemIds.solved_solved).performClick();
        // Lets the list update the click posts before the titles are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Solved one;", shownTitles());

        // The unsolved choice replaces the solved one rather than adding to it, since only the
        // open exercise is left.
        dialog.getView().findViewById(ResourceIds.ItemIds.solved_unsolved).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Open one;", shownTitles());
    }

    @Test
    public void aFilterThatMatchesNoExerciseEmptiesTheList() throws Exception {
        // With the open exercise stored as processed too, no exercise is left unsolved.
        open.setProcessed(true);
        PersistenceManager.getInstance().getExerciseDao().update(open);
        FilterDialog dialog = openFilter();

        dialog.getView().findViewById(ResourceIds.ItemIds.solved_unsolved).performClick();
        ShadowLooper.idleMainLooper();
        // An empty string means the adapter has no rows at all.
        assertEquals("", shownTitles());
    }

    @Test
    public void theCategoryFilterUsesTheTagShownInThePicker() throws Exception {
        // Each exercise gets its own tag, so the category filter can tell them apart.
        solved.setTag("Alpha");
        open.setTag("Beta");
        PersistenceManager.getInstance().getExerciseDao().update(solved);
        PersistenceManager.getInstance().getExerciseDao().update(open);
        FilterDialog dialog = openFilter();

        ((NumberPicker) dialog.getView().findViewById(ResourceIds.ItemIds.category_picker)).setValue(1);
        ((Switch) dialog.getView().findViewById(ResourceIds.ItemIds.categories_switch)).setChecked(true);
        // Picker value 1 is the second entry, and the switch turns the category filter on. With
        // tags Alpha and Beta the expected "Open one" means that entry is Beta.
        ShadowLooper.idleMainLooper();
        assertEquals("Open one;", shownTitles());
    }

    @Test
    public void theNextExerciseIsReachedOverAClassificationHeading() throws Exception {
        // A category heading linked to the open exercise gives a heading row in the list, so the
        // rows become 0 solved, 1 heading, 2 open.
        ILPClassification heading = new ILPClassification();
        heading.setName("Part X");
        heading.setClassificationType(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_EXERCISE_CATEGORY);
        PersistenceManager.getInstance().getClassificationDao().create(heading);
        PersistenceManager.getInstance().getExerciseClassificationDao().create(new ILPExercise_Classification(open, heading));
        // Reloads the list so the new heading row appears before the test reads row 0.
        list.refreshExercises();
        ShadowLooper.idleMainLooper();
        ListView rows = (ListView) list.getView().findViewById(AppResources.ViewIds.exercise_list);
        ILPExercise solved = (ILPExercise) rows.getAdapter().getItem(0);

        // The event carries the current exercise and a step of 1 under the keys "exercise" and
        // "offset".
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("exercise", solved);
        data.put("offset", 1);
        ((BookFixture.BusActivity) activity).getEventBus().publish("selectExercise", data);

        // Checked position 2 rather than 1 shows that stepping one exercise on passed over the
        // heading row.
        assertEquals(2, rows.getCheckedItemPosition());
    }

    @Test
    public void aFilterOpenWhileTheActivityIsRecreatedIsClosed() {
        openFilter();
        // recreate destroys the activity with the dialog open and builds a new one, which
        // controller.get() returns from then on.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // Looked up on the new activity's fragment manager, not on the field holding the old one.
        assertNull(controller.get().getFragmentManager().findFragmentByTag("FilterDialog"));
    }
}
