/*
 * Tests for the course table of contents fragment, which lists topics and toggles their processed
 * state. setUp builds issue "First" with three topics, created out of order and one of them
 * hidden, plus a second issue holding another topic, and sets the course in the session. showToc
 * adds the fragment, idles the main looper and returns the topic list. The check-icon tests
 * re-read topics from the database by primary key, so they assert what was stored rather than the
 * in-memory objects.
 */
package ch.miretec.ilp.android.exercise.toc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.miretec.ilp.android.ui.AppResources;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CourseTocFragmentTest {

    private Activity activity;
    private ILPIssueDef issue;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(BookFixture.BusActivity.class).setup().get();
        BookFixture.open(activity);
        BookFixture.host(activity);
        ILPCourseDef course = BookFixture.course("C1", "R1");
        issue = BookFixture.issue(course, "1", 1, "First");
        // Order 2 is created before order 1, so a correct order must come from the order field and
        // not from insertion.
        BookFixture.topic(issue, 2, "Vectors");
        BookFixture.topic(issue, 1, "Basics");
        ILPTopic hidden = BookFixture.topic(issue, 3, "Hidden");
        hidden.setHidden(true);
        // Stores the hidden flag so the fragment reads this topic as hidden.
        PersistenceManager.getInstance().getTopicDao().update(hidden);
        // A topic in the course's second issue, which the list is expected to leave out.
        BookFixture.topic(BookFixture.issue(course, "2", 2, "Second"), 1, "Elsewhere");
        BookSession.getInstance().setCourse(course);
    }

    private ListView showToc() {
        CourseTocFragment fragment = new CourseTocFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        return (ListView) fragment.getView().findViewById(AppResources.ViewIds.TOPIC_LIST);
    }

    @Test
    public void listsTheVisibleTopicsOfTheCurrentIssueInOrder() {
        ListView list = showToc();
        ListAdapter adapter = list.getAdapter();
        // Only "Basics" and "Vectors" are listed, leaving out the hidden topic and the topic of
        // the other issue.
        assertEquals(2, adapter.getCount());
        assertEquals("Basics", ((ILPTopic) adapter.getItem(0)).getTitle());
        // Row 1 shows the topic of order 2, so the rows follow the order field.
        TextView title = (TextView) adapter.getView(1, null, list).findViewById(AppResources.ViewIds.title);
        assertEquals("Vectors", title.getText().toString());
    }

    @Test
    public void theCheckIconMarksTheTopicProcessedAndASecondTapClearsIt() throws Exception {
        ListView list = showToc();
        ILPTopic topic = (ILPTopic) list.getAdapter().getItem(0);
        // The icon comes from a freshly built view for row 0.
        View check = list.getAdapter().getView(0, null, list).findViewById(AppResources.ViewIds.check_icon);

        check.performClick();
        // Read back from the database by primary key, so this checks the stored flag.
        assertTrue(PersistenceManager.getInstance().getTopicDao().queryForId(topic.getPk()).isProcessed());

        // A second click on the same icon clears the flag again.
        check.performClick();
        assertFalse(PersistenceManager.getInstance().getTopicDao().queryForId(topic.getPk()).isProcessed());
    }

    @Test
    public void aCourseWithoutIssuesShowsAnEmptyToc() throws Exception {
        // Replaces the course from setUp with one that has no issues.
        BookSession.getInstance().setCourse(BookFixture.course("C2", "R2"));
        ListView list = showToc();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aTopicAlreadyProcessedIsClearedByTheFirstTap() throws Exception {
        ListView list = showToc();
        ILPTopic topic = (ILPTopic) list.getAdapter().getItem(0);
        // Marks the topic processed after the list is built and before its row view is made.
        BookRepository.getInstance().setTopicProcessed(topic, true);
        View check = list.getAdapter().getView(0, null, list).findViewById(AppResources.ViewIds.check_icon);

        check.performClick();
        // The first click clears a flag that was already set instead of setting it.
        assertFalse(PersistenceManager.getInstance().getTopicDao().queryForId(topic.getPk()).isProcessed());
    }
}
