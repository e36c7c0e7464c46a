/*
 * Sends the exercise board's URLs to SearchController and checks what it posts through the
 * RecordingNavigator set as the app environment. A return of false means the controller handled
 * the URL, true means it is left to the view.
 */
package ch.miretec.ilp.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.SearchUrls.NavigationType;
import ch.miretec.ilp.book.mo.ILPSearchItemAggregator;
import ch.miretec.ilp.settings.AppState;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The board's filter commands, as the exercise board page sends them.
 */
public class SearchControllerTest {

    /**
     * JUnit makes a new instance per test, so each test starts with an empty navigator and a fresh
     * controller.
     */
    private final RecordingNavigator navigator = new RecordingNavigator();
    private final SearchController controller = new SearchController();

    @Before
    public void environment() {
        // AppState is shared across tests, so the environment is replaced before each one to
        // receive this test's events.
        AppState.getInstance().setEnvironment(navigator);
    }

    private boolean open(String url) throws Exception {
        // No web view is passed; every URL is treated as a link click.
        return controller.handleUrl(null, new UrlRequest(url), NavigationType.UIWebViewNavigationTypeLinkClicked);
    }

    @Test
    public void deactivatingTheFilterStartsAFreshAggregator() throws Exception {
        ILPSearchItemAggregator before = controller.getAggregator();
        assertFalse(open("http://board/deactivateFilter"));
        // The aggregator is replaced by a new object, not reset in place.
        assertNotSame(before, controller.getAggregator());
        assertEquals(Arrays.asList("exerciseFilterReset"), navigator.events);
        // the page may send the same url again; it is handled once
        assertFalse(open("http://board/deactivateFilter"));
        assertEquals(1, navigator.events.size());
    }

    @Test
    public void selectingAClassificationDropsTheTextSearchAndAppliesTheFilter() throws Exception {
        controller.getSettingsFilter().setSearchText("cell");
        // Any selected classification, here an empty value, clears the text search.
        assertFalse(open("http://board/classificationSelected?value="));
        assertEquals("", controller.getSettingsFilter().getSearchText());
        assertEquals(Arrays.asList("exerciseFilterChanged"), navigator.events);
        // The event carries the controller's current aggregator itself, not a copy.
        assertSame(controller.getAggregator(), navigator.params.get("exerciseFilterChanged").get("searchItemAggregator"));
    }

    @Test
    public void otherUrlsAreLeftToTheView() throws Exception {
        // A URL that is not a board command is left to the view and sends no event.
        assertTrue(open("http://topic/1"));
        assertTrue(navigator.events.isEmpty());
    }
}
