/*
 * TopicView's position tracker is tested by checking that it returns to a previously read topic
 * and then moves forward again. The page and the host are proxies that both record the title of
 * every topic passed to selectTopic. The course carries the unrestricted access policy property,
 * and the policies are configured before the presenter shows any topic.
 */
package ch.miretec.ilp.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.book.course.BookDbSetup;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The topic reader's undo and redo buttons walk back and forth through the topics left before.
 */
public class TopicHistoryTest extends BookDbSetup {

    /**
     * Titles in the order selectTopic received them, shared by both proxies.
     */
    private final List<String> selected = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getName().equals("selectTopic")) {
                selected.add(((ILPTopic) args[0]).getTitle());
            }
            Class<?> r = method.getReturnType();
            // Primitive boolean, int and float results get false, 0 and 0f; every other return
            // type gets null.
            return r == boolean.class ? (Object) Boolean.FALSE : r == int.class ? (Object) 0 : r == float.class ? (Object) 0f : null;
        });
    }

    @Test
    public void undoReturnsToTheTopicLeftAndRedoComesBack() throws Exception {
        ILPCourseDef course = loadCatalog("<catalog mandantId='m1' name='c' version='1'><course courseId='C1' reference='R1'>"
                + "<identifier><sku>SKU-1</sku></identifier><properties><property key='AuthorizationAccessPolicy' value='ILPUnrestrictedAccessPolicy'/></properties>"
                + "<issues><issue issueId='I1'><title>Book</title></issue></issues></course></catalog>", "C1", "R1");
        // Policies are read from the course properties before any topic is opened.
        ILPInitializer.getInstance().configureAuthorizationPolicies(Collections.singletonList(course));
        ILPIssueDef issue = issue(course, "I1");
        ILPTopic cells = topic(issue, 1, "Cells");
        ILPTopic organs = topic(issue, 2, "Organs");
        WebPlayer page = recorder(WebPlayer.class);
        TopicView.TopicViewHost host = recorder(TopicView.TopicViewHost.class);
        TopicView presenter = new TopicView();

        // "Cells" was read before "Organs"
        presenter.initWithTopic(page, organs, host);
        // Pushing Cells at position 0 while Organs is shown puts Cells into the back history.
        // reloadTopicAndPosition then selects Cells and leaves Organs ahead.
        presenter.getPositionTracker().push(cells, 0);
        presenter.reloadTopicAndPosition();
        assertEquals(Arrays.asList("Cells"), selected);
        assertTrue(presenter.getPositionTracker().canGoForward());

        // The presenter is set to Cells, matching what it now shows, before going forward.
        presenter.initWithTopic(page, cells, host);
        // Going forward selects Organs, so the history is at its newest end: back is possible,
        // forward is not.
        presenter.reloadTopicAndFinish();
        assertEquals(Arrays.asList("Cells", "Organs"), selected);
        assertTrue(presenter.getPositionTracker().canGoBack());
        assertFalse(presenter.getPositionTracker().canGoForward());
    }
}
