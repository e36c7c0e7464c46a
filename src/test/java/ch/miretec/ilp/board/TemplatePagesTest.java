/*
 * Renders the board, filter, global search and media pages through their controllers for a freshly
 * imported one-issue course. The HTML that controllers hand to the view is captured by a recording
 * proxy of the view interface and read back with last. The media test instead calls the renderer
 * directly. Every test checks for the links, script calls and form inputs the controllers depend
 * on, and checks that no ${ placeholder is left in the output. Setup installs a navigator, the
 * class loader, an app code and a localized text layer; teardown removes the layer and restores
 * the mandant registry that the global search test replaces.
 */
package ch.miretec.ilp.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.app.MandantManager;
import ch.miretec.ilp.base.browser.ResourceUpdater;
import ch.miretec.ilp.base.browser.ScriptApi;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.base.text.SearchUrls.NavigationType;
import ch.miretec.ilp.board.render.GlobalSearchController;
import ch.miretec.ilp.book.course.BookConstants.ContentState;
import ch.miretec.ilp.book.course.BookDbSetup;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPResource.ResourceGroup;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.book.search.TopicSearcher;
import ch.miretec.ilp.portal.PortalPresenter.PresentationType;
import ch.miretec.ilp.settings.AppState;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The board, global search and media pages rendered from their class-path templates, with the
 * command links and script hooks the controllers rely on.
 */
public class TemplatePagesTest extends BookDbSetup {

    /**
     * Installed as the AppState environment before each test.
     */
    private final RecordingNavigator navigator = new RecordingNavigator();
    /** Calls the Java side made on the page: method name followed by its arguments. */
    private final List<List<Object>> calls = new ArrayList<>();
    private ILPCourseDef course;
    private ILPIssueDef issue;
    /**
     * The mandant registry in place before the test, kept so teardown can put it back after the
     * global search test swaps in its own.
     */
    private MandantManager mandants;

    @Before
    public void course() throws Exception {
        // Imports one course C1/R1 holding one issue I1; every page here is rendered for that
        // issue.
        course = loadCatalog("<catalog mandantId='m1' name='c' version='1'><course courseId='C1' reference='R1'><issues>"
                + "<issue issueId='I1'><title>Cells</title></issue></issues></course></catalog>", "C1", "R1");
        issue = issue(course, "I1");
        AppState.getInstance().setEnvironment(navigator);
        // The lib class loader becomes the test's own loader, the same one the media test uses to
        // find the cover icon on the class path.
        AppContext.getInstance().setLibClassLoader(getClass().getClassLoader());
        AppProperties.getInstance().getConfig().setProperty("ILPView.app.code", "test");
        Properties texts = new Properties();
        // The label the media list must show as aria-label. It is added as a named layer so
        // teardown can remove exactly this layer.
        texts.setProperty("portalV2.aria.label.selectResource", "Pick");
        Localizer.getCommon().addLayer(texts, "templatePagesTest");
        mandants = AppContext.getInstance().getMandantRegistry();
    }

    @After
    public void texts() {
        // Drops the layer by the name it was added under, so texts of this test don't reach later
        // ones.
        Localizer.getCommon().removeLayer("templatePagesTest");
        AppContext.getInstance().setMandantRegistry(mandants);
    }

    @SuppressWarnings("unchecked")
    private <T> T page(Class<T> type) {
        // Each call on the proxy is appended to calls as [method name, arg0, arg1, ...], so any
        // view interface can be recorded without an implementation.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            List<Object> call = new ArrayList<>();
            call.add(method.getName());
            if (args != null) {
                call.addAll(Arrays.asList(args));
            }
            calls.add(call);
            Class<?> r = method.getReturnType();
            // Primitive boolean, int and float results can't be null, so they get false, 0 and 0f.
            // Every other return type gets null.
            return r == boolean.class ? (Object) Boolean.FALSE : r == int.class ? (Object) 0 : r == float.class ? (Object) 0f : null;
        });
    }

    /** The html argument of the last call of that name (with that target, when given). */
    private String last(String method, String target) {
        String html = null;
        for (List<Object> call : calls) {
            // call.get(2) is the second argument, for example the selector in setHtml(html,
            // ".pjsInjectListItems"). All calls are scanned so the latest match wins, and the
            // result is null if none matched.
            if (call.get(0).equals(method) && (target == null || target.equals(call.get(2)))) {
                html = (String) call.get(1);
            }
        }
        return html;
    }

    /**
     * Stores one resource of the given group and media type on the test issue, with a fixed size
     * of 2048 bytes.
     */
    private ILPResource resource(ResourceGroup group, String href, String mediaType, String title) throws Exception {
        ILPResource r = new ILPResource();
        r.setIssue(issue);
        r.setResourceGroup(group);
        r.setHref(href);
        r.setMediaType(mediaType);
        r.setTitle(title);
        r.setSizeBytes(2048L);
        PersistenceManager.getInstance().getResourceDao().create(r);
        return r;
    }

    @Test
    public void boardPagesCarryTheirFilterInputsAndCommands() throws Exception {
        resource(ResourceGroup.RESOURCE_GROUP_VIDEO, "media/v.mp4", "video/mp4", "Film");
        // Showing the issue makes the controller load the board page into the recording
        // ResourceUpdater.
        new ResourceDetailViewController(page(ResourceUpdater.class), null).showIssue(issue);
        String board = last("loadHtml", null);
        // The board's command links are built on this host prefix.
        assertTrue(board.contains("window.ILP_host='http://board/'"));
        assertTrue(board.contains("ILP_resources('showVideos')"));
        assertTrue(board.contains("id=\"allIssues\""));
        assertTrue(board.contains("+'acknowledgedExplanation/resourceSettings'"));
        // A remaining ${ would mean a template placeholder went unfilled.
        assertFalse(board.contains("${"));

        // The filter controller gets a view and then the issue. The last loadHtml call after this
        // is the filter page, not the board.
        SearchController filter = new SearchController();
        filter.setView(page(WebPlayer.class));
        filter.setIssue(issue);
        String page = last("loadHtml", null);
        assertTrue(page.contains("href=\"http://board/navigation/bookmarks\""));
        assertTrue(page.contains("+'deactivateFilter'"));
        assertTrue(page.contains("<input type=\"search\" name=\"searchText\""));
        assertTrue(page.contains("name=\"progress\" value=\"all\" checked"));
        assertTrue(page.contains("name=\"rating\" value=\"wrong\""));
        assertTrue(page.contains("class=\"pjsInjectListItems\"><ul class=\"pMatchList pjsMatchListItem\">"));
        assertFalse(page.contains("${"));
        // the filter url the page builds from these inputs
        assertFalse(filter.handleUrl(null, new UrlRequest("http://board/filter?searchText=&allIssues=true&bookmarked=&progress=solved&rating=all"),
                NavigationType.UIWebViewNavigationTypeLinkClicked));
        // The allIssues=true parameter of the handled url turns on showing all issues in the
        // settings filter.
        assertTrue(filter.getSettingsFilter().isShowAllIssues());

        // With no matches, injectItems puts an empty list with the page's own list classes into
        // the .pjsInjectListItems container.
        filter.injectItems();
        assertEquals("<ul class=\"pMatchList pjsMatchListItem\"></ul>", last("setHtml", ".pjsInjectListItems").trim());
    }

    @Test
    public void globalSearchPageSelectsCoursesAndListsHits() throws Exception {
        // One enabled mandant named m1, the same mandantId as the imported catalog, replaces the
        // app's registry for this test.
        MandantManager registry = new MandantManager();
        MandantConfig mandant = new MandantConfig();
        mandant.setName("m1");
        mandant.setEnabled(true);
        registry.getMandants().put("m1", mandant);
        AppContext.getInstance().setMandantRegistry(registry);
        // The course is marked fully loaded and saved before the controller reads the courses.
        course.setContentState(ContentState.CONTENT_STATE_FULLY_LOADED);
        PersistenceManager.getInstance().getCourseDefDao().update(course);
        GlobalSearchController search = new GlobalSearchController(page(ScriptApi.class), null);
        // reload loads the search page into the recording ScriptApi.
        search.reload();
        String page = last("loadHtml", null);
        assertTrue(page.contains("href=\"ilp://globalSearch/detail/courseForSearchSelection\""));
        assertTrue(page.contains("<div class=\"pjsEbookSelectionGroup\">"));
        assertTrue(page.contains("<span class=\"pjsDropdownCriteria\">"));
        assertTrue(page.contains("id=\"searchResults\""));
        // Each form field the page must carry; the field name is the failure message.
        for (String name : new String[] { "searchText", "searchDataType", "selection", "display", "classification" }) {
            assertTrue(name, page.contains("name=\"" + name + "\""));
        }
        assertFalse(page.contains("${"));

        // The loaded callback comes first. The selection link then opens the course popup, which
        // the controller delivers through scrollToAnchor.
        open(search, "http://globalSearch/loaded");
        open(search, "http://globalSearch/detail/courseForSearchSelection");
        String popup = last("scrollToAnchor", null);
        assertTrue(popup.contains("name=\"course\" value=\"" + course.getPk() + "\""));
        assertTrue(popup.contains("onchange=\"ILP_courses()\""));
        // Selecting by primary key stores that key as the courses string. It also rewrites the
        // selection group, which must still link to the popup.
        open(search, "http://globalSearch/selectCoursesForSearch?courses=" + course.getPk());
        assertEquals("" + course.getPk(), search.getCourses());
        assertTrue(last("setHtml", ".pjsEbookSelectionGroup").contains("ilp://globalSearch/detail/courseForSearchSelection"));

        ILPTopic topic = topic(issue, 1, "Cell walls");
        TopicSearcher hits = new TopicSearcher();
        // One hit pointing at the topic's key; as the first item it gets searchItemIndex=0 in its
        // jump link.
        hits.getItems().add(new SearchHit("cell", 0, "Cell walls", 0, 1, topic.getPk(), null, null));
        search.setSearchResult(hits);
        // onStop is where the results reach the searchResults list through injectListItems.
        search.onStop(hits);
        String results = last("injectListItems", "searchResults");
        assertTrue(results.contains("href=\"ilp://globalSearch/jumpToSearchItem?searchItemIndex=0\""));
        assertTrue(results.contains("Cell walls"));
        assertFalse(results.contains("${"));
    }

    /**
     * Each command link in these tests must make handleUrl return false.
     */
    private void open(GlobalSearchController search, String url) throws Exception {
        assertFalse(search.handleUrl(null, new UrlRequest(url), NavigationType.UIWebViewNavigationTypeLinkClicked));
    }

    @Test
    public void mediaPagesOfferDownloadPlayAndOpen() throws Exception {
        ILPResource doc = resource(ResourceGroup.RESOURCE_GROUP_DOCUMENT, "media/d.pdf", "application/pdf", "Paper");
        ILPResource audio = resource(ResourceGroup.RESOURCE_GROUP_AUDIO, "media/a.mp3", "audio/mpeg", "Song");
        // A single detail controller supplies the renderer; its pages are not loaded here, the
        // renderer is called directly.
        ResourceDetailViewController detail = new ResourceDetailViewController(page(ResourceUpdater.class), null);
        MediaOverviewRenderer renderer = detail.getResourceRenderer();

        // List view: install and delete act on the selected rows, a link switches to the cover
        // view, and each title opens its resource.
        String list = renderer.renderMediaOverview(Arrays.asList(doc, audio), PresentationType.PORTAL_PRESENTATION_LIST_VIEW);
        assertTrue(list.contains("window.ILP_host='ilp://resourceDetail/'"));
        assertTrue(list.contains("ILP_selected('install')"));
        assertTrue(list.contains("ILP_selected('delete')"));
        assertTrue(list.contains("href=\"ilp://resourceDetail/navigationPresentation?presentationType=cover\""));
        assertTrue(list.contains("href=\"ilp://resourceDetail/openResource?resource=" + doc.getPk() + "\">Paper</a>"));
        // The audio row's checkbox carries the resource key and the localized Pick label.
        assertTrue(list.contains("value=\"" + audio.getPk() + "\" aria-label=\"Pick\""));
        // Progress is tied to the resource's unique key, not its primary key.
        assertTrue(list.contains("data-progress=\"" + audio.getUniqueKey() + "\""));
        assertFalse(list.contains("${"));

        // Cover view: audio gets an inject link and a player container named after its key, and
        // the document gets the bundled cover image and a detail link.
        String covers = renderer.renderMediaOverview(Arrays.asList(audio, doc), PresentationType.PORTAL_PRESENTATION_COVER_VIEW);
        assertTrue(covers.contains("href=\"ilp://resourceDetail/injectAudio?resource=" + audio.getPk() + "\""));
        assertTrue(covers.contains("<div id=\"player" + audio.getPk() + "\">"));
        assertTrue(covers.contains("bundle/icons/portalV2/document_cover.png"));
        assertTrue(covers.contains("href=\"ilp://resourceDetail/detail?resource=" + doc.getPk() + "\">Paper</a>"));
        assertFalse(covers.contains("${"));
        // The referenced cover icon must exist on the class path.
        assertTrue(getClass().getClassLoader().getResource("icons/portalV2/document_cover.png") != null);

        // the player goes into a quoted script argument: no apostrophe may end it early
        String player = renderer.renderAudioPlayer(audio);
        // The player is an audio element with controls.
        assertTrue(player.startsWith("<audio controls"));
        assertFalse(player.contains("'"));
    }
}
