/*
 * Tests for the issue list view: issue order, section rows and taps. setUp opens a fresh database
 * with course C1, whose two issues are created out of order, a section property for issue "2", and
 * a second course C2 with an issue of its own. show builds the view without attributes, asks it
 * for C1's issues and returns the inner list. Section rows come from the "issueSections" property
 * as id=title entries ending in a semicolon and are inserted before the issue they name.
 */
package ch.miretec.ilp.android.exercise.toc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.miretec.ilp.android.base.ResourceIds;
import ch.miretec.ilp.android.ui.AppResources;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTransientIssueDef;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IssueListViewTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // A plain activity is enough here, because the view is built directly and needs no event
        // bus.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BookFixture.open(activity);
        ILPCourseDef course = BookFixture.course("C1", "R1");
        BookFixture.issue(course, "2", 2, "Second");
        BookFixture.issue(course, "1", 1, "First");
        // "2=Part B;" places a section titled "Part B" before the issue with id "2".
        BookFixture.property(course, "issueSections", "2=Part B;");
        // An issue of another course, which must not appear in C1's list.
        BookFixture.issue(BookFixture.course("C2", "R2"), "9", 1, "Other course");
    }

    private ListView show() {
        IssueListView view = new IssueListView(activity, null);
        view.showIssues("C1", "R1");
        return (ListView) view.findViewById(ResourceIds.ItemIds.issue_list);
    }

    @Test
    public void listsTheIssuesOfTheCourseInOrderWithTheirSectionsBeforeThem() {
        ListView list = show();
        ListAdapter adapter = list.getAdapter();

        // Three rows: "First", the section row and "Second", with the other course's issue left
        // out.
        assertEquals(3, adapter.getCount());
        assertEquals("First", ((ILPIssueDef) adapter.getItem(0)).getTitle());
        // The section row is a transient issue object placed between the two issues.
        assertTrue(adapter.getItem(1) instanceof ILPTransientIssueDef);
        assertEquals("Part B", ((ILPIssueDef) adapter.getItem(1)).getTitle());
        assertEquals("Second", ((ILPIssueDef) adapter.getItem(2)).getTitle());
        TextView row = (TextView) adapter.getView(2, null, list).findViewById(AppResources.ViewIds.issue_title);
        assertEquals("Second", row.getText().toString());
    }

    @Test
    public void tappingAnIssueTheUserMayNotOpenChangesNothing() {
        ListView list = show();
        // Clears the session issue so a null afterwards shows that the tap set none.
        BookSession.getInstance().setIssue(null);

        // Taps row 0, the issue "First".
        list.performItemClick(null, 0, 0);

        assertNull(BookSession.getInstance().getIssue());
    }

    @Test
    public void anIssueWhoseIdEndsAnotherIssuesIdGetsNoSectionOfThatIssue() throws Exception {
        ILPCourseDef course = BookFixture.course("C3", "R3");
        // Issue id "13" ends with "3", so the section for 13 must not be matched to issue "3".
        BookFixture.issue(course, "3", 1, "Third");
        BookFixture.issue(course, "13", 2, "Thirteenth");
        BookFixture.property(course, "issueSections", "13=Part M;");
        IssueListView view = new IssueListView(activity, null);
        view.showIssues("C3", "R3");
        ListAdapter adapter = ((ListView) view.findViewById(ResourceIds.ItemIds.issue_list)).getAdapter();

        // Three rows: "Third", the section and "Thirteenth", so the section appears once.
        assertEquals(3, adapter.getCount());
        assertEquals("Third", ((ILPIssueDef) adapter.getItem(0)).getTitle());
        // The section sits before "Thirteenth" at row 1, not before "Third" at row 0.
        assertEquals("Part M", ((ILPIssueDef) adapter.getItem(1)).getTitle());
    }
}
