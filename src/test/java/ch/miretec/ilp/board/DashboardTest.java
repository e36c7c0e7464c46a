/*
 * Checks the course dashboard without a browser. A proxy WebPlayer records each HTML page handed
 * to loadHtml, and a RecordingNavigator, as the app environment, records the commands that
 * dashboard links send. Setup loads a catalog of one course with two issues. One test renders the
 * dashboard through TopicView and inspects its HTML; the others feed command URLs to a
 * DashboardHandler and read back the parameters the navigator recorded.
 */
package ch.miretec.ilp.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.base.text.SearchUrls.NavigationType;
import ch.miretec.ilp.book.course.BookDbSetup;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.navigation.ItemInfo;
import ch.miretec.ilp.settings.AppState;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The dashboard page of a course and the commands its links send.
 */
public class DashboardTest extends BookDbSetup {

    /**
     * Keeps the parameters of each command it receives, keyed by command name, which the tests
     * read as navigator.params.get("search").get("searchText") and the like.
     */
    private final RecordingNavigator navigator = new RecordingNavigator();
    /**
     * Every HTML string the player was asked to load, in call order; the widget test expects
     * exactly one.
     */
    private final List<String> shownPages = new ArrayList<>();
    private WebPlayer player;
    private ILPIssueDef first;
    private ILPIssueDef second;

    @Before
    public void course() throws Exception {
        // Course C1 with reference R1 and two issues, I1 titled Cells and I2 titled Organs; their
        // primary keys go into the command URLs.
        ILPCourseDef course = loadCatalog("<catalog mandantId='m1' name='c' version='1'><course courseId='C1' reference='R1'><issues>"
                + "<issue issueId='I1'><title>Cells</title></issue><issue issueId='I2'><title>Organs</title></issue>"
                + "</issues></course></catalog>", "C1", "R1");
        first = issue(course, "I1");
        second = issue(course, "I2");
        // A holder for course C1 with reference R1; the navigator that lists it then becomes
        // AppState's environment, where the handled commands end up.
        ItemInfo holder = new ItemInfo();
        holder.setLabel("C1");
        holder.setDescription("R1");
        holder.setUrl("course-C1");
        navigator.getHolders().add(holder);
        AppState.getInstance().setEnvironment(navigator);
        AppContext.getInstance().setLibClassLoader(getClass().getClassLoader());
        AppProperties.getInstance().getConfig().setProperty("ILPView.app.code", "test");
        // Besides recording loadHtml's page, each call returns a default for its return type:
        // false, 0, 0f, or null for anything else. A proxy that returns null for a primitive
        // return type throws NullPointerException, so calls such as boolean queries need these
        // defaults.
        player = (WebPlayer) Proxy.newProxyInstance(WebPlayer.class.getClassLoader(), new Class<?>[] { WebPlayer.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("loadHtml")) {
                        shownPages.add((String) args[0]);
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) Boolean.FALSE : type == int.class ? (Object) 0 : type == float.class ? (Object) 0f : null;
                });
    }

    private boolean open(String url) throws Exception {
        return new DashboardHandler(player).handleUrl(player, new UrlRequest(url), NavigationType.UIWebViewNavigationTypeLinkClicked, first);
    }

    @Test
    public void dashboardShowsTheConfiguredWidgetsWithTheirCommands() {
        // The key is built from the course id and reference, here C1 and R1; the value names the
        // widgets the page must show.
        UserDefaults.getDefault().put("dashboard.widgets.course.C1.reference.R1", "toc,search");
        TopicView presenter = new TopicView();
        presenter.attachView(player, null);
        presenter.showDashboard(first);

        assertEquals(1, shownPages.size());
        String page = shownPages.get(0);
        assertTrue(page.contains("http://dashboard/gotoIssue?issue=" + first.getPk() + "\">Cells"));
        assertTrue(page.contains("http://dashboard/gotoIssue?issue=" + second.getPk() + "\">Organs"));
        assertTrue(page.contains("action=\"http://dashboard/search\""));
        assertTrue(page.contains("name=\"issue\" value=\"" + first.getPk() + "\""));
        // the explanation box with its "do not show again" command
        assertTrue(page.contains("+'acknowledgedExplanation/dashboard'"));
        assertFalse(page.contains("${"));
    }

    @Test
    public void issueAndSearchCommandsReachTheNavigator() throws Exception {
        assertFalse(open("http://dashboard/gotoIssue?issue=" + second.getPk()));
        assertEquals(second, navigator.params.get("loadIssue").get("issue"));

        assertFalse(open("http://dashboard/search?value=cell&issue=" + first.getPk()));
        assertEquals("cell", navigator.params.get("search").get("searchText"));
        assertEquals("C1", navigator.params.get("search").get("courseId"));

        assertTrue(open("http://topic/1"));
    }

    @Test
    public void searchKeepsTheChosenScope() throws Exception {
        // allIssues=false reaches the navigator as ebook=false, and allIssues=true as ebook=true.
        assertFalse(open("http://dashboard/search?value=cell&allIssues=false&issue=" + first.getPk()));
        assertEquals(false, navigator.params.get("search").get("ebook"));
        assertFalse(open("http://dashboard/search?value=cell&allIssues=true&issue=" + first.getPk()));
        assertEquals(true, navigator.params.get("search").get("ebook"));
    }

    @Test
    public void searchWithoutAnIssueIsIgnored() throws Exception {
        // Without an issue parameter the handler still answers false but sends no search command.
        assertFalse(open("http://dashboard/search?value=cell"));
        assertNull(navigator.params.get("search"));
    }
}
