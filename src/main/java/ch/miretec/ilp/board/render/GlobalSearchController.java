package ch.miretec.ilp.board.render;

import ch.miretec.ilp.base.browser.ScriptApi;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.g.TaskQueue;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.book.search.SearchSettings;
import ch.miretec.ilp.book.search.TopicSearcher;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.UiConstants;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implements TaskQueue.Listener so that the TopicSearcher configured in applySearch can report
 * back through onStart and onStop.
 */
public class GlobalSearchController extends WebPage implements TaskQueue.Listener
{
    private static Logger logger = Logger.getLogger(GlobalSearchController.class);
    /**
     * Comma-separated course pks from the side popup; null or empty means no selection, which
     * getCourseCount reports as 0 and the page renders as all courses.
     */
    private String courses;
    /**
     * Null until the first accepted search, after which applySearch reuses the same instance for
     * every later search.
     */
    private TopicSearcher searchResult;

    /**
     * The renderer is built with this controller, so GlobalSearchPage can reach getCourses,
     * getCourseCount and getSearchResult through its getController cast.
     */
    public GlobalSearchController(final ScriptApi browser, BaseBookPresenter.NoteView host)
    {
        super(browser, host);
        GlobalSearchPage renderer = new GlobalSearchPage(this);
        super.setRenderer(renderer);
    }

    @Override
    public PageRenderer getRenderer()
    {
        return getSearchPage();
    }

    public GlobalSearchPage getSearchPage()
    {
        return (GlobalSearchPage) super.getRenderer();
    }

    /**
     * Returns true only for URLs outside the globalSearch prefix that are not fragment or logger
     * URLs; every handled or failing globalSearch request returns false.
     */
    public boolean handleUrl(ResourceStore store, UrlRequest request, SearchUrls.NavigationType navigationType)
    {
        final String rawUrl = request.getUrl().toExternalForm();
        String url = AppUtils.cleanUrl(rawUrl);
        String test1 = "http://#";
        String test2 = "http://bundle/#";
        String test3 = "http://bundle/webResources/#";
        // URLs that start with any of the three fragment prefixes are left alone without logging.
        if (url.startsWith(test1) || url.startsWith(test2) || url.startsWith(test3))
            return false;

        if (url.startsWith("http://logger"))
        {
            logJavaScriptMessage(rawUrl);
            return false;
        }

        // The bare bundle root is accepted silently; any other foreign URL is logged at debug
        // level before returning true.
        if (!url.startsWith("http://globalSearch/"))
        {
            if (!url.equals("http://bundle/"))
                logger.debug("Completely unhandled request: " + url);
            return true;
        }

        final String base = "http://globalSearch/";
        // entry is the path part after the globalSearch base and selects the handler below, e.g.
        // "search" or "jumpToSearchItem".
        final String entry = TextUtils.parseSegment(url, base);

        try
        {
            if (entry.equals("loaded"))
            {
                pageLoaded = true;
                return false;
            }

            if (entry.equals("search"))
            {
                // The busy indicator shown here is hidden either by runSearch when the text is
                // rejected or by onStop once the search has finished.
                showBusy(AuthSettings.getText("globalSearch.label.processing.search"));
                runSearch(url);
                return false;
            }
            if (entry.equals("detail"))
            {
                // Takes the text between "/detail/" and "?"; only the courseForSearchSelection
                // detail is handled, any other value falls through to the warning.
                String openDetailSegment = TextUtils.substringBetween(url, "/detail/", "?");
                if (openDetailSegment.equals("courseForSearchSelection"))
                {
                    showSearchViewFromDetail();
                    return false;
                }
            }
            if (entry.equals("selectCoursesForSearch"))
            {
                updateCourseSelection(url);
                return false;
            }
            if (entry.equals("jumpToSearchItem"))
            {
                final String finalUrl = url;
                // The lookup and navigation run off the calling thread; the navigation itself is
                // handed back to the view through runInView.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        jumpToSearchItem(finalUrl);
                    }
                }).start();
                return false;
            }
            logger.warn(String.format(Locale.ENGLISH, "Unable to handle %s", url));

        } catch (Exception e)
        {
            // The query string is stripped before logging, so search text and other parameters
            // stay out of the error log.
            String text = String.format(Locale.ENGLISH, "Could not handle url: %s", TextUtils.stripQuery(url));
            ErrorLog.logException(text, e);
        }
        return false;
    }

    private void showSearchViewFromDetail()
    {
        showSearchView();
    }

    /**
     * Stores the courses parameter first, because both fragments rebuilt below read the new
     * selection through getCourses and getCourseCount.
     */
    private void updateCourseSelection(String url)
    {
        final Map map = TextUtils.parseQueryString(url);
        String courses = (String) map.get("courses");
        setCourses(courses);
        // reDraw the dropdown box.
        String text1 = getSearchPage().insertCriteriaDropdowns("");
        getBrowser().setHtml(text1, ".pjsDropdownCriteria");

        String text2 = getSearchPage().insertEbookSelection("");
        getBrowser().setHtml(text2, ".pjsEbookSelectionGroup");
    }

    /**
     * Rejects free-text searches shorter than three characters unless a classification is chosen,
     * e.g. "ab" with no classification clears old results and shows a warning, while an empty
     * filter with a classification still searches.
     */
    private void runSearch(String url)
    {
        clearMessageHistory();
        try
        {
            SearchSettings criteria = parseSearchCriteria(url);
            if (criteria.getClassification() == null)
            {
                String pattern = criteria.getFilter();
                if (pattern.length() < 3)
                {
                    // Previous results are cleared so a rejected search does not leave the last
                    // hits visible.
                    if (searchResult != null)
                        searchResult.clear();
                    hideBusy();
                    showLocalizedMessageAt(null,
                            "message.searchText.tooShort",
                            MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                            MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);

                    return;
                }
            }
            applySearch(criteria);
        } catch (Exception e)
        {
            ErrorLog.logException("Could not handleRequestGlobalSearch", e);
        }
    }

    /**
     * searchItemIndex is the index written into each result item by
     * GlobalSearchPage.buildResultList; it selects the hit from the current searcher's item list.
     */
    private void jumpToSearchItem(String url)
    {
        final Map map = TextUtils.parseQueryString(url);
        final int index = Integer.parseInt((String) map.get("searchItemIndex"));
        final SearchHit searchHit = searchResult.getItems()
                .get(index);
        try
        {
            final ILPTopic topic = searchHit.getTopic();
            if (topic != null)
            {
                // Navigation to the topic is posted to the view environment because this method
                // runs on the thread started in handleUrl.
                AppState.getInstance()
                        .getEnvironment()
                        .runInView(new Runnable()
                        {
                            public void run()
                            {
                                AppState.getInstance()
                                        .getEnvironment()
                                        .navigateToTopic(topic, searchHit);
                            }
                        });
            }
        } catch (Exception e)
        {
            logger.error("Could not navigate to searchItem", e);
        }
    }

    public void reload()
    {
       pushPage();
    }

    /**
     * Rebuilds the whole board from the templates and loads it as the full browser content, unlike
     * the partial setHtml and injectListItems updates.
     */
    private void pushPage()
    {
        String wholePage = getSearchPage().buildPage();
        // push content to visible board;
        getBrowser().loadHtml(wholePage);
    }


    private void showSearchView()
    {
        String text = getSearchPage().buildSidePopup();
        showDetailPage(text);
    }

    /**
     * Empty selection, display and searchDataType parameters fall back to OR, text display and
     * full-text search; a missing searchText becomes an empty filter.
     */
    private SearchSettings parseSearchCriteria(String url)
    {
        final Map map = TextUtils.parseQueryString(url);
        // The first SearchSettings argument is the current date formatted by NumberParser at the
        // moment of the request.
        String lastTicket = NumberParser.formatDate(new Date());
        String courses = getCourses();
        final String filter = (String) map.get("searchText");
        String validFilter = filter == null ? "" : filter;
        String selection = (String) map.get("selection");
        String display = (String) map.get("display");
        final String classificationPk = (String) map.get("classification");
        String searchDataType = (String) map.get("searchDataType");

        SearchSettings.SelectionType selectionType = selection.length() > 0
                ? SearchSettings.SelectionType.fromValue(selection)
                : SearchSettings.SelectionType.GLOBAL_SEARCH_SELECTION_TYPE_OR;

        SearchSettings.DisplayType displayType = display.length() > 0
                ? SearchSettings.DisplayType.fromValue(display)
                : SearchSettings.DisplayType.GLOBAL_SEARCH_DISPLAY_TYPE_TEXT;

        SearchSettings.DataType dataType = searchDataType.length() > 0
                ? SearchSettings.DataType.fromValue(searchDataType)
                : SearchSettings.DataType.GLOBAL_SEARCH_DATA_TYPE_TEXT;

        // A blank classification parameter leaves the classification null, which is the case
        // runSearch checks before enforcing the minimum text length.
        final ILPClassification classification = StringUtils.isNotBlank(classificationPk)
                ? BookRepository.getInstance()
                        .findClassificationByPkText(classificationPk)
                : null;

        return new SearchSettings(lastTicket, courses, validFilter, classification, selectionType, dataType, displayType);
    }

    public TopicSearcher getSearchResult()
    {
        return searchResult;
    }

    public void setSearchResult(TopicSearcher searchResult)
    {
        this.searchResult = searchResult;
    }

    /**
     * An existing searcher is shut down and cleared before reconfiguring, so a search still
     * running cannot keep adding items to the new result list.
     */
    private void applySearch(SearchSettings searchSettings)
    {
        TopicSearcher result = getSearchResult();
        if (result != null)
        {
            result.shutdown();
            result.clear();
        } else
        {
            result = new TopicSearcher();
            setSearchResult(result);
        }
        // Limits and context length come from UiConstants; every search, new or reused, gets the
        // same fixed configuration before the per-search settings.
        result.setAccessPath("ZORDER");
        result.setContextLength(UiConstants.thumbnailSize);
        result.setMaxResults(UiConstants.maxWidth);
        result.setMaxSize(UiConstants.smallSpacing);
        result.setIncludeSpaces(true);
        result.setDataType(searchSettings.getDataType());
        result.setSelectionType(searchSettings.getSelectionType());
        result.setDisplayType(searchSettings.getDisplayType());
        result.setClassification(searchSettings.getClassification());
        // Registering this controller is what routes completion to onStop, which renders results
        // and hides the busy indicator.
        result.setListener(this);
        final List<ILPCourseDef> selection = searchSettings.getCourses();
        result.searchCourses(searchSettings.getFilter(), selection);

    }

    /**
     * Nothing happens when the queue starts; the busy indicator was already shown in handleUrl.
     */
    @Override
    public <ILPSearchItem> void onStart(TaskQueue<ILPSearchItem> queue)
    {
    }

    /**
     * Called when the searcher's queue stops; zero hits show a not-found warning and empty the
     * list, otherwise a too-many warning is added when the hit count reaches getMaxResults before
     * the results are pushed.
     */
    @Override
    public <ILPSearchItem> void onStop(TaskQueue<ILPSearchItem> queue)
    {
        int size = searchResult.getItems()
                .size();
        logger.info(String.format(Locale.ENGLISH, "Search finished with %d results", size));
        if (size == 0)
        {
            AppState.getInstance()
                    .getEnvironment()
                    .runInView(new Runnable()
                    {
                        public void run()
                        {
                            showLocalizedMessageAt("",
                                    "globalSearch.message.nothing.found",
                                    MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                                    MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
                            getBrowser().injectListItems("", "searchResults");
                        }
                    });

        } else
        {
            if (size >= searchResult.getMaxResults())
                showLocalizedMessageAt("",
                        "globalSearch.message.tooMany.found",
                        MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                        MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);

            pushSearchResults();
        }
        // Runs on both branches, ending the busy state begun in handleUrl.
        hideBusy();
    }

    /**
     * Renders the result list from the current searcher and injects it into the searchResults list
     * inside the view.
     */
    private void pushSearchResults()
    {
        AppState.getInstance()
                .getEnvironment()
                .runInView(new Runnable()
                {
                    public void run()
                    {
                        String text = getSearchPage().buildResults();
                        getBrowser().injectListItems(text, "searchResults");
                    }
                });
    }

    /**
     * Counts entries of the comma-separated courses string, e.g. "12,15,40" gives 3 and null or ""
     * gives 0; this count chooses the all, one or many wording on the page.
     */
    int getCourseCount()
    {
        String text = courses;
        if (text == null || text.length() == 0)
            return 0;
// we expect a list of numericPks in the string of courses;
        String[] ids = courses.split(",");
        return ids.length;
    }

    public String getCourses()
    {
        return courses;
    }

    public void setCourses(String courses)
    {
        this.courses = courses;
    }

}
