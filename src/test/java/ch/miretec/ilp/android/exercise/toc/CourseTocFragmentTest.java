package ch.miretec.ilp.android.exercise.toc;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.miretec.ilp.android.ui.AppResources;
import ch.miretec.ilp.book.course.BookSession;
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
        activity = Robolectric.buildActivity(TestBook.BusActivity.class).setup().get();
        TestBook.open(activity);
        TestBook.host(activity);
        ILPCourseDef course = TestBook.course("C1", "R1");
        issue = TestBook.issue(course, "1", 1, "First");
        TestBook.topic(issue, 2, "Vectors");
        TestBook.topic(issue, 1, "Basics");
        ILPTopic hidden = TestBook.topic(issue, 3, "Hidden");
        hidden.setHidden(true);
        ch.miretec.ilp.book.dao.PersistenceManager.getInstance().getTopicDao().update(hidden);
        TestBook.topic(TestBook.issue(course, "2", 2, "Second"), 1, "Elsewhere");
        BookSession.getInstance().setCourse(course);
    }

    @Test
    public void listsTheVisibleTopicsOfTheCurrentIssueInOrder() {
        CourseTocFragment fragment = new CourseTocFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();

        ListView list = (ListView) fragment.getView().findViewById(AppResources.ViewIds.TOPIC_LIST);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("Basics", ((ILPTopic) adapter.getItem(0)).getTitle());
        TextView title = (TextView) adapter.getView(1, null, list).findViewById(AppResources.ViewIds.title);
        assertEquals("Vectors", title.getText().toString());
    }
}
