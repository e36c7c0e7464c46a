/*
 * Tests for the annotation list fragment: which rows it shows and what they display. Each test
 * opens a fresh database through BookFixture, installs the host helpers, builds course, issue,
 * topics and side notes, sets the session catalog and course, then adds the fragment with
 * commitNow and idles the main looper before reading the list adapter. The rows expected are each
 * annotated topic followed by a row for its notes. The last test adds the issue only after the
 * fragment is shown and announces it with a loadIssue event on the activity's bus.
 */
package ch.miretec.ilp.android.exercise.toc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.miretec.ilp.android.exercise.R;
import ch.miretec.ilp.android.ui.AppResources;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTransientAggregatedNote;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AnnotationFragmentTest {

    @Test
    public void listsEachAnnotatedTopicFollowedByItsNotes() throws Exception {
        Activity activity = Robolectric.buildActivity(BookFixture.BusActivity.class).setup().get();
        BookFixture.open(activity);
        BookFixture.host(activity);
        ILPCourseDef course = BookFixture.course("C1", "R1");
        ILPIssueDef issue = BookFixture.issue(course, "1", 1, "First");
        // This topic has no note, so it should not be listed.
        BookFixture.topic(issue, 1, "Basics");
        ILPTopic annotated = BookFixture.topic(issue, 2, "Vectors");
        BookFixture.sidenote(annotated, "Remember the axioms");
        BookSession.getInstance().setCatalog(LicenseManager.createDefault());
        BookSession.getInstance().setCourse(course);

        AnnotationFragment fragment = new AnnotationFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();

        ListView list = (ListView) fragment.getView().findViewById(AppResources.ViewIds.list_view);
        ListAdapter adapter = list.getAdapter();
        // Two rows: the annotated topic and one row for its note, with the unannotated topic left
        // out.
        assertEquals(2, adapter.getCount());
        assertEquals("Vectors", ((ILPTopic) adapter.getItem(0)).getTitle());
        // The note row is an aggregated note object, not the ILPNote itself.
        assertTrue(adapter.getItem(1) instanceof ILPTransientAggregatedNote);
        // A null convert view makes the adapter build a fresh row view.
        TextView noteRow = (TextView) adapter.getView(1, null, list).findViewById(R.id.tocTitle);
        assertEquals("Remember the axioms", noteRow.getText().toString());
    }

    @Test
    public void aSideNoteWithoutColourIndexIsListedWithItsTitle() throws Exception {
        Activity activity = Robolectric.buildActivity(BookFixture.BusActivity.class).setup().get();
        BookFixture.open(activity);
        BookFixture.host(activity);
        ILPCourseDef course = BookFixture.course("C1", "R1");
        // sidenote gives the note the same title and text, "Imported note".
        ILPNote note = BookFixture.sidenote(BookFixture.topic(BookFixture.issue(course, "1", 1, "First"), 1, "Vectors"), "Imported note");
        // a note imported with neither colorIndex nor color keeps no colour index
        note.setColorIndex(null);
        // Stores the cleared colour index so the fragment reads the note without one.
        PersistenceManager.getInstance().getNoteDao().update(note);
        BookSession.getInstance().setCatalog(LicenseManager.createDefault());
        BookSession.getInstance().setCourse(course);

        AnnotationFragment fragment = new AnnotationFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();

        ListView list = (ListView) fragment.getView().findViewById(AppResources.ViewIds.list_view);
        // Row 1 is the note row following its topic at row 0.
        TextView noteRow = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tocTitle);
        assertEquals("Imported note", noteRow.getText().toString());
    }

    @Test
    public void theFilterButtonStartsOffWhileTheFilterDrawerIsClosed() throws Exception {
        Activity activity = Robolectric.buildActivity(BookFixture.BusActivity.class).setup().get();
        BookFixture.open(activity);
        BookFixture.host(activity);
        ILPCourseDef course = BookFixture.course("C1", "R1");
        BookFixture.topic(BookFixture.issue(course, "1", 1, "First"), 1, "Basics");
        BookSession.getInstance().setCatalog(LicenseManager.createDefault());
        BookSession.getInstance().setCourse(course);

        AnnotationFragment fragment = new AnnotationFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();

        // The filter button is not selected when the fragment first shows.
        assertFalse(fragment.getView().findViewById(AppResources.ViewIds.filter_button).isSelected());
    }

    @Test
    public void anIssueLoadedBeforeAnyIssueWasShownIsListed() throws Exception {
        // Typed as BusActivity so the test can publish on its event bus below.
        BookFixture.BusActivity activity = Robolectric.buildActivity(BookFixture.BusActivity.class).setup().get();
        BookFixture.open(activity);
        BookFixture.host(activity);
        ILPCourseDef course = BookFixture.course("C1", "R1");
        BookSession.getInstance().setCatalog(LicenseManager.createDefault());
        BookSession.getInstance().setCourse(course);
        AnnotationFragment fragment = new AnnotationFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // At this point the course has no issue, so the list starts without rows.
        ShadowLooper.idleMainLooper();

        // The issue, topic and note are created only after the fragment is already showing.
        ILPIssueDef issue = BookFixture.issue(course, "1", 1, "First");
        BookFixture.sidenote(BookFixture.topic(issue, 1, "Vectors"), "Remember the axioms");
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("issue", issue);
        // The loadIssue event carries the new issue under the key "issue".
        activity.getEventBus().publish("loadIssue", data);
        ShadowLooper.idleMainLooper();

        ListAdapter adapter = ((ListView) fragment.getView().findViewById(AppResources.ViewIds.list_view)).getAdapter();
        // Two rows show that the event made the fragment load the issue that did not exist when it
        // started.
        assertEquals(2, adapter.getCount());
        assertEquals("Vectors", ((ILPTopic) adapter.getItem(0)).getTitle());
    }
}
