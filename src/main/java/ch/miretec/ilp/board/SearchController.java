package ch.miretec.ilp.board;

import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.g.TaskQueue;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPClassification.ClassificationType;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseDifficultyType;
import ch.miretec.ilp.book.mo.ILPExerciseSettingsFilter;
import ch.miretec.ilp.book.mo.ILPExerciseSettingsFilter.ShowExerciseProcessed;
import ch.miretec.ilp.book.mo.ILPExerciseSettingsFilter.ShowExerciseRating;
import ch.miretec.ilp.book.mo.ILPExerciseSettingsFilter.ShowExerciseShared;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPSearchItemAggregator;
import ch.miretec.ilp.book.search.SearchManager;
import ch.miretec.ilp.book.search.SearchHit.SearchTarget;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.client.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Controller of the board: handles the board urls of the view, filters and
 * searches exercises and injects the resulting html into the view.
 */
public class SearchController implements TaskQueue.Listener {

    /**
     * Logger.
     */
    private static Logger logger = Logger.getLogger(SearchController.class);

    /**
     * View sending the requests.
     */
    private WebPlayer view;

    /**
     * Search model to be used.
     */
    private SearchManager searchManager;

    /**
     * Aggregator model.
     */
    private ILPSearchItemAggregator aggregator;

    /**
     * Current or null.
     */
    private ILPIssueDef issue;

    /**
     * Type of aspect searched.
     */
    private ClassificationType classificationType;

    /**
     * Current view mode.
     */
    private ViewMode mode;

    /**
     * Cached selection model.
     */
    private ILPExerciseSettingsFilter settingsSnapshot;

    /**
     * Last handled url, the handler may be called more than once.
     */
    private String lastUrl;

    /**
     * Flag: display all categories
     */
    private boolean displayAllClassifications;

    /**
     * HTML builder.
     */
    BoardFilterRenderer htmlBuilder;

    /**
     * Constructor.
     */
    public SearchController() {
        classificationType = ClassificationType.CLASSIFICATION_TYPE_ASPECT;
        aggregator = new ILPSearchItemAggregator();
        mode = ViewMode.SEARCH;
        settingsSnapshot = new ILPExerciseSettingsFilter();
        lastUrl = "";
        displayAllClassifications = true;
        htmlBuilder = new BoardFilterRenderer(null);
        // initialize() passes getAggregator() to the search manager, so the aggregator must be
        // created before this call.
        initialize();
    }

    /**
     * Initialize
     */
    private void initialize() {
        searchManager = new SearchManager();
        searchManager.setSearchId("ZORDER");
        searchManager.setContextLength(Constants.SEARCH_CONTEXT_LENGTH);
        searchManager.setMaxResults(Constants.SEARCH_MAX_RESULTS);
        searchManager.setMaxSize(Constants.SEARCH_SPACING);
        searchManager.setIncludeSpaces(true);
        // Search progress is reported to onStart and onStop of this controller; onStart builds the
        // word list from the search hits.
        searchManager.setListener(this);
        // The search manager keeps its own aggregator reference. After setAggregator or
        // deactivateFilter replaces the aggregator, applySearch passes the new one again before
        // searching.
        searchManager.setAggregator(getAggregator());
        searchManager.setTarget(SearchTarget.SearchTargetExercise);
    }

    /**
     * @param view
     *            the view to set
     */
    public void setView(WebPlayer view) {
        this.view = view;
    }

    /**
     * @param issue
     *            sets the current issue.
     */
    public void setIssue(ILPIssueDef issue) {
        // A null issue is allowed: getIssue() then falls back to the session's issue for every
        // following step. The view must already be set through setView, because the rendered board
        // is injected into it.
        this.issue = issue;

        /*
         * Apply the current filter to the new issue.
         */
        applyFilter();

        /*
         * Categories have changed with issue. Refresh.
         */
        loadClassifications();

        /*
         * Render the board and inject it.
         */
        String html = new BoardFilterRenderer(null).renderBoard(getAggregator(), mode,
                getAggregator().searchWords(), getIssue());
        // The aggregator's search words are rendered as they stand; this method does not clear or
        // rebuild them.
        view.loadHtml(html);
    }

    /**
     * @return current issue or the issue of the session.
     */
    private ILPIssueDef getIssue() {
        return issue == null ? BookSession.getInstance().getIssue() : issue;
    }

    /**
     * Handles board only.
     *
     * @param player to be used.
     * @param request content request.
     * @param navType type.
     * @return toleration of the request
     */
    public boolean handleUrl(WebPlayer player, UrlRequest request, SearchUrls.NavigationType navType) {
        // The same url can arrive more than once. A repeat is answered with false and not
        // processed again. Only the preceding url is remembered, so the sequence A, B, A handles A
        // twice.
        if (lastUrl.equals(request.getUrl().toString())) {
            // already handled
            return false;
        }
        // Duplicates are detected on the raw url string, while the commands below are parsed from
        // the normalized, decoded form.
        lastUrl = request.getUrl().toString();
        String url = decodeUrl(request.getUrl().toExternalForm());

        // board urls only
        if (url.startsWith("http://board/")) {

            // cmd is the path segment after the board prefix, for example "filter" for a filter
            // url.
            String cmd = TextUtils.parseSegment(url, "http://board/");
            Map<String, String> parameters = TextUtils.parseQueryString(url);

            if (cmd.equals("loaded")) {
                /*
                 * Loaded HTML startup page.
                 */
                return false;
            }
            if (cmd.equals("filter")) {
                /*
                 * Filter the list (filter event issued). Fetch the board
                 * settings again.
                 */
                applyParameters(parameters);
                // applyParameters has already written the new values into the live filter. The
                // live filter is compared with the snapshot taken at the last save. If both and
                // the display-all flag are unchanged, nothing is reloaded.
                if (getSettingsFilter().equals(settingsSnapshot) &&
                        displayAllClassifications == parseBoolean(parameters.get(
                                "displayAllClassifications"))) {
                    /*
                     * The settings are equal anyway, we tolerate the filter
                     * action and require no refresh.
                     */
                    return false;
                }
                // The flag is updated only after the comparison above, because that comparison
                // needs the old value.
                displayAllClassifications = parseBoolean(parameters.get(
                        "displayAllClassifications"));
                // Switching between course scope and issue scope makes the earlier aspect
                // selection refer to the other scope's classifications, so the selection is
                // dropped.
                if (getSettingsFilter().isShowAllIssues() != settingsSnapshot.isShowAllIssues()) {
                    /*
                     * Show all issues has changed: reset the aspect selection.
                     */
                    getSettingsFilter().setSelectedAspectClassifications(new ArrayList<>());
                }
                /*
                 * Reload the aspect list.
                 */
                loadClassifications();

                // When filter text is present, the search path runs and the snapshot is saved
                // here. applyFilter is not called on this path.
                if (getSettingsFilter().hasFilterText()) {
                    /*
                     * Search action.
                     */
                    applySearch();
                    saveFilterSettings();
                    return false;
                }

                // No filter text is set, so the match list of an earlier search is cleared in the
                // view.
                clearMatchList();

                // Reset selected word.
                getSettingsFilter().setSelectedWord(null);

                // Filter categories.
                if (getSettingsFilter().hasCategorySearchText()
                        && !getSettingsFilter().getClassificationSearchText()
                                .equals(settingsSnapshot.getClassificationSearchText())) {
                    /*
                     * Nothing more to do here.
                     */
                    saveFilterSettings();
                    // loadClassifications above has already reloaded the aspect list. A change of
                    // the classification search text alone therefore leaves the exercise filter as
                    // it was.
                    return false;
                }
                // Filter exercises choice.
                applyFilter();
                return false;
            }
            if (cmd.equals("navigation")) {
                /*
                 * Search/bookmark list.
                 */
                String lastSegment = TextUtils.afterLastMatch(url, "/");
                // The mode comes from the last path segment. An unknown segment keeps the current
                // mode, but the board is still rendered again.
                switch (lastSegment) {
                case "search":
                    mode = ViewMode.SEARCH;
                    break;
                case "bookmarks":
                    mode = ViewMode.BOOKMARKS;
                    break;
                default:
                    break;
                }
                // This renders the whole board again in the new mode. If the issue field was null,
                // the session's issue is stored in it from now on.
                setIssue(getIssue());
                return false;
            }
            if (cmd.equals("classificationSelected")) {
                /*
                 * Category selected. This triggers the aspect and category list to
                 * refresh.
                 */
                String value = parameters.get("value");
                // An empty value stores null, meaning no selection, rather than an empty list.
                if (StringUtils.isNotEmpty(value)) {
                    getSettingsFilter().setSelectedAspectClassifications(parseClassifications(value));
                } else {
                    getSettingsFilter().setSelectedAspectClassifications(null);
                }
                // Selecting a classification drops the text search together with its selected word
                // and word list.
                getSettingsFilter().setSearchText("");
                getSettingsFilter().setSelectedWord("");
                getAggregator().resetWordList();
                applyFilter();
                return false;
            }

            if (cmd.equals("match")) {
                /*
                 * Match, set select word.
                 */
                String value = TextUtils.afterLastMatch(url, "value=");
                // The selected word is the text after the last "value=" in the decoded url.
                selectMatchingWord(value);
                return false;
            }

            if (cmd.equals("deactivateFilter")) {
                /*
                 * Reset filter.
                 */
                deactivateFilter();
                return false;
            }

        }
        // Non-board urls return true. Every board url returns false, including unknown commands.
        return true;
    }

    /**
     * Applies current settings to the current aggregator.
     */
    private void applyFilter() {
        /*
         * We store the snapshot to compare it with the current in case a new
         * url arrives and detect changes.
         */
        saveFilterSettings();
        /*
         * Now we issue a view render event.
         */
        AppState.getInstance().getEnvironment().changeExerciseFilter(getIssue(), getAggregator());
    }

    /**
     * Stores view settings.
     */
    private void saveFilterSettings() {
        // Each path that changes the filter must end here. Otherwise the next filter url is
        // compared with stale values and may be skipped as unchanged.
        settingsSnapshot.setClassificationSearchText(getSettingsFilter().getClassificationSearchText());
        settingsSnapshot.setExerciseDifficulty(getSettingsFilter().getExerciseDifficulty());
        settingsSnapshot.setExerciseGroup(getSettingsFilter().getExerciseGroup());
        settingsSnapshot.setExerciseRating(getSettingsFilter().getExerciseRating());
        settingsSnapshot.setMatchedAspectClassifications(getSettingsFilter()
                .getMatchedAspectClassifications());
        settingsSnapshot.setProcessed(getSettingsFilter().getProcessed());
        settingsSnapshot.setSearchText(getSettingsFilter().getSearchText());
        settingsSnapshot.setSelectedAspectClassifications(getSettingsFilter()
                .getSelectedFilterClassifications());
        settingsSnapshot.setSelectedWord(getSettingsFilter().getSelectedWord());
        settingsSnapshot.setShowAllIssues(getSettingsFilter().isShowAllIssues());
        settingsSnapshot.setShowColors(getSettingsFilter().getShowColors());
        settingsSnapshot.setShowFullToc(getSettingsFilter().isShowFullToc());
        settingsSnapshot.setBookmarked(getSettingsFilter().isBookmarkedSelected());
    }

    /**
     * Deactivate the current filter, resets the aggregator.
     */
    private void deactivateFilter() {
        // The new aggregator comes with a new settings filter. The search manager keeps the old
        // aggregator until applySearch passes the new one.
        setAggregator(new ILPSearchItemAggregator());
        AppState.getInstance().getEnvironment().resetExerciseFilter(getIssue());
    }

    /**
     * Loads the categories aspects, either course or issue based.
     */
    private void loadClassifications() {
        try {
            /*
             * Fetch the classifications of the course or of the issue.
             */
            List<ILPClassification> list = new ArrayList<ILPClassification>();
            if (getSettingsFilter().isShowAllIssues()) {
                // The scope follows showAllIssues: all classifications of the course, or only
                // those of the current issue.
                list.addAll(aggregator.getClassificationsOfCourse(getIssue().getCourse()));
            } else {
                list.addAll(aggregator.getClassificationsOfIssue(getIssue()));
            }
            /*
             * Filter on aspect and category filter.
             */
            Iterator<ILPClassification> i = list.iterator();
            while (i.hasNext()) {
                ILPClassification cl = i.next();
                // A classification is kept if its name starts with the classification search text,
                // ignoring case, or if it is currently selected. Example: with text "al",
                // "Algebra" is kept, a selected "Geometry" is kept, and an unselected "Geometry"
                // is removed.
                if (!cl.getName().toLowerCase().startsWith(
                        StringUtils.defaultString(getAggregator().getExerciseSettingsFilter()
                        .getClassificationSearchText()).toLowerCase())) {
                    if (getSettingsFilter().getSelectedFilterClassifications() == null) {
                        i.remove();
                    } else if (!getSettingsFilter().getSelectedFilterClassifications().contains(cl)) {
                        i.remove();
                    }
                }
            }
            // The matched list is stored in the filter before injection, because injectAspectList
            // reads it from there.
            getSettingsFilter().setMatchedAspectClassifications(list);
            injectAspectList();
        } catch (Exception e) {
            // Any failure while fetching or filtering is only logged, and the matched list is left
            // as it was.
            if (getAggregator().getExerciseSettingsFilter().isShowAllIssues()) {
                logger.error("Could not fetch categories from course or course: " + getIssue()
                        .getCourse(), e);
            } else {
                logger.error("Could not fetch categories from issue or course: " + getIssue(), e);
            }
        }
    }

    /**
     * Performs a search, if required again with the new current aggregator.
     */
    private void applySearch() {
        // The aggregator is passed again because deactivateFilter may have replaced it since the
        // last search.
        searchManager.setAggregator(getAggregator());
        if (getAggregator().getExerciseSettingsFilter().isShowAllIssues()) {
            searchManager.searchCourse(getAggregator().getExerciseSettingsFilter()
                    .getSearchText(), getIssue().getCourse());
        } else {
            searchManager.searchIssue(getAggregator().getExerciseSettingsFilter()
                    .getSearchText(), getIssue());
        }
    }

    /**
     * @param searchText the filter text.
     */
    public void setSearchText(String searchText) {
        // This only stores the text; no search is started here.
        aggregator.getExerciseSettingsFilter().setSearchText(searchText);
    }

    /**
     * Selects a word out of the list.
     * 
     * @param selectedWord word to be selected
     */
    public void setSelectedWord(String selectedWord) {
        aggregator.getExerciseSettingsFilter().setSelectedWord(selectedWord);
        // The word is stored first so that the search started here already sees it.
        applySearch();
    }

    /**
     * Select the matching word.
     * 
     * @param value to be selected.
     */
    private void selectMatchingWord(String value) {
        getAggregator().getExerciseSettingsFilter().setSelectedWord(value);
        // The selected word must be set before the results are built. applyFilter then saves the
        // snapshot and renders the view.
        getAggregator().buildSearchResultsByPk();
        applyFilter();
    }

    /**
     * Applies the parameters.
     * 
     * @param map map.
     */
    private void applyParameters(Map<String, String> map) {
        /*
         * Reset the selected word.
         */
        getAggregator().getExerciseSettingsFilter().setSelectedWord(null);

        /*
         * Board option allIssues.
         */
        boolean allIssues = parseBoolean(map.get("allIssues"));
        // A missing or non-"true" value, including "TRUE", turns off all-issues scope.
        getAggregator().getExerciseSettingsFilter().setShowAllIssues(allIssues);

        /*
         * Progress option.
         */
        ShowExerciseProcessed processed = parseProcessed(map.get("progress"));
        getAggregator().getExerciseSettingsFilter().setProcessed(processed);

        /*
         * Difficulty option.
         */
        List<ExerciseDifficultyType> difficulty = parseDifficulties(map.get("difficultyEasy"), map
                .get("difficultyModerate"), map.get("difficultyDifficult"));
        getAggregator().getExerciseSettingsFilter().setExerciseDifficulty(difficulty);

        /*
         * Rating option
         */
        ShowExerciseRating rating = parseRating(map.get("rating"));
        getAggregator().getExerciseSettingsFilter().setExerciseRating(rating);

        /*
         * Filter option
         */
        String searchText = map.get("searchText").trim();
        // The searchText parameter is required here: trim() on a missing value throws, whereas
        // classificationSearchText may be absent.
        getAggregator().getExerciseSettingsFilter().setSearchText(searchText);
        if (StringUtils.isEmpty(searchText)) {
            // An empty search text also clears the words found by the previous search.
            getAggregator().resetWordList();
        }

        /*
         * Filter aspects option. Trim as it is a search text.
         */
        String categorySearchText = map.get("classificationSearchText");
        if (categorySearchText != null) {
            categorySearchText = categorySearchText.trim();
        }
        // A missing classificationSearchText parameter stores null.
        getAggregator().getExerciseSettingsFilter().setClassificationSearchText(categorySearchText);

        /*
         * Sent/received filter:
         */
        ShowExerciseShared sent = parseShared(map.get("userTopicShared"));
        getAggregator().getExerciseSettingsFilter().setShowExerciseShared(sent);

        /*
         * Bookmarks filter.
         */
        boolean bookmarks = parseBoolean(map.get("bookmarked"));
        getAggregator().getExerciseSettingsFilter().setBookmarked(bookmarks);
    }

    /**
     * @param s shared option as string.
     * @return shared option.
     */
    private ShowExerciseShared parseShared(String s) {
        // Blank or unknown values both map to ALL.
        if (TextUtils.isBlankString(s)) {
            return ShowExerciseShared.SHOW_EXERCISE_SHARED_ALL;
        }

        if (s.equals("all")) {
            return ShowExerciseShared.SHOW_EXERCISE_SHARED_ALL;
        }
        if (s.equals("received")) {
            return ShowExerciseShared.SHOW_EXERCISE_SHARED_RECEIVED;
        }
        if (s.equals("sent")) {
            return ShowExerciseShared.SHOW_EXERCISE_SHARED_SENT;
        }

        return ShowExerciseShared.SHOW_EXERCISE_SHARED_ALL;
    }

    /**
     * 
     * @param value list of categories.
     * @return selected categories.
     */
    private List<ILPClassification> parseClassifications(String value) {
        List<ILPClassification> clf = new ArrayList<ILPClassification>();
        if (StringUtils.isEmpty(value)) {
            return clf;
        }
        // Names are separated by "$#$". Blank entries are skipped and the others are trimmed
        // before lookup.
        List<String> names = TextUtils.splitToList(value, "$#$");
        for (String s : names) {
            try {
                if (StringUtils.isBlank(s)) {
                    continue;
                }

                s = s.trim();

                ILPClassification cat = null;
                // The lookup scope follows showAllIssues, the same way loadClassifications chooses
                // its scope.
                if (getSettingsFilter().isShowAllIssues()) {
                    cat = BookRepository.getInstance().findCourseExerciseClassificationByName(classificationType, s, getIssue()
                            .getCourse(), getSettingsFilter().getExerciseGroup());
                } else {
                    cat = BookRepository.getInstance().findIssueClassificationByName(
                            classificationType, s, getIssue(), getAggregator()
                            .getExerciseSettingsFilter().getExerciseGroup());
                }
                if (cat != null) {
                    clf.add(cat);
                } else {
                    logger.warn("Could not fetch selected classification by classification name: "
                            + s);
                }
            } catch (SchemaException ex) {
                logger.error("Could not fetch classification by naame and course: " + s + ", "
                        + getIssue().getCourse(), ex);
            }
        }
        return clf;
    }

    /**
     * @param s boolean as string.
     * @return true or false.
     */
    private boolean parseBoolean(String s) {
        if (TextUtils.isBlankString(s)) {
            return false;
        }
        // Only the exact string "true" yields true. Unlike Boolean.valueOf in parseDifficulties,
        // "TRUE" yields false.
        return s.equals("true") ? true : false;
    }

    /**
     * @param s progress as string.
     * @return progess.
     */
    private ShowExerciseProcessed parseProcessed(String s) {
        // Blank input and "all" both map to ALL. Any other unknown value returns null.
        if (TextUtils.isBlankString(s) || s.equals("all")) {
            return ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_ALL;
        }
        if (s.equals("solved")) {
            return ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_SOLVED;
        }
        if (s.equals("unsolved")) {
            return ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_UNSOLVED;
        }
        return null;
    }

    /**
     * @param easy
     *            difficulty as string.
     * @param moderate
     *            difficulty as string.
     * @param difficult
     *            difficulty as string.
     * @return list of difficulties.
     */
    private List<ExerciseDifficultyType> parseDifficulties(String easy, String moderate,
            String difficult) {
        // The result keeps the order easy, moderate, heavy. With nothing checked it is empty.
        List<ExerciseDifficultyType> diff = new ArrayList<ILPExercise.ExerciseDifficultyType>();
        // Boolean.valueOf ignores case and treats null as false. Example: "TRUE", null and "false"
        // give only EASY.
        boolean e = Boolean.valueOf(easy);
        boolean m = Boolean.valueOf(moderate);
        boolean d = Boolean.valueOf(difficult);
        if (e) {
            diff.add(ExerciseDifficultyType.EXERCISE_DIFFICULTY_EASY);
        }
        if (m) {
            diff.add(ExerciseDifficultyType.EXERCISE_DIFFICULTY_MODERATE);
        }
        if (d) {
            diff.add(ExerciseDifficultyType.EXERCISE_DIFFICULTY_HEAVY);
        }
        return diff;
    }

    /**
     * @param s rating as string
     * @return rating
     */
    private ShowExerciseRating parseRating(String s) {
        // Blank input and "all" both map to ALL. Any other unknown value returns null.
        if (TextUtils.isBlankString(s) || s.equals("all")) {
            return ShowExerciseRating.SHOW_EXERCISE_RATING_ALL;
        }
        if (s.equals("wrong")) {
            return ShowExerciseRating.SHOW_EXERCISE_RATING_WRONG;
        }
        if (s.equals("almost")) {
            return ShowExerciseRating.SHOW_EXERCISE_RATING_ALMOST;
        }
        if (s.equals("correct")) {
            return ShowExerciseRating.SHOW_EXERCISE_RATING_CORRECT;
        }
        return null;
    }

    @Override
    public <T> void onStart(TaskQueue<T> stack) {
        // Inject search words.
        getAggregator().buildSearchWords(searchManager.getItems());
        injectItems();

        String selectedWord = aggregator.getExerciseSettingsFilter().getSelectedWord();
        // A word selected before the new hits arrived is selected again, so its results are
        // rebuilt against the new word list.
        if (StringUtils.isNotEmpty(selectedWord)) {
            selectMatchingWord(selectedWord);
        }
        notifyTocEnabled();
    }

    @Override
    public <T> void onStop(TaskQueue<T> stack) {
        // nothing to do...
    }

    /**
     * Inject the user interface list.
     */
    public void injectItems() {
        // The html is rendered now and injected later: after 100 ms on other platforms, otherwise
        // with a delay of 0.
        int timeout = ProgramInfo.isOtherPlatform() ? 100 : 0;
        final String html = new BoardFilterRenderer(null).renderSingleMatchList(getAggregator().searchWords(),
                getAggregator().getExerciseSettingsFilter().getSelectedWord());
        // The view is captured now; if it is replaced before the delayed run, the html still goes
        // to the old one.
        final WebPlayer player = view;
        AppState.getInstance().getEnvironment().runInViewAfter(new Runnable() {
            @Override
            public void run() {
                player.setHtml(html, ".pjsInjectListItems");
            }
        }, timeout);
    }

    /**
     * Clear match list.
     */
    public void clearMatchList() {
        final WebPlayer player = view;
        AppState.getInstance().getEnvironment().runInView(new Runnable() {
            @Override
            public void run() {
                // Injecting empty html empties the match list container.
                player.setHtml("", ".pjsMatchListItem");
            }
        });
    }

    /**
     * Inject aspect list.
     */
    public void injectAspectList() {
        // With no matched list the view keeps the aspect list it already shows.
        if (getAggregator().getExerciseSettingsFilter().getMatchedAspectClassifications() == null) {
            // no categories
            return;
        }
        List<ILPClassification> list = getAggregator().getExerciseSettingsFilter()
                .getMatchedAspectClassifications();
        List<ILPClassification> sel = getAggregator().getExerciseSettingsFilter()
                .getSelectedFilterClassifications();
        List<String> matchedCategoryNames = new ArrayList<String>();
        for (ILPClassification cl : list) {
            matchedCategoryNames.add(cl.getName());
        }
        List<String> selectedCategoryNames = new ArrayList<String>();
        if (sel != null && !sel.isEmpty()) {
            for (ILPClassification cl : sel) {
                selectedCategoryNames.add(cl.getName());
            }
        }

        // With many classifications only the selected ones are listed, unless filtered or all are requested.
        String html = aggregator.getAmountOfClassifications(getIssue()) < 20 || getSettingsFilter()
                .hasCategorySearchText() || displayAllClassifications
                ? htmlBuilder.renderMultiMatchList(matchedCategoryNames, selectedCategoryNames)
                : htmlBuilder.renderMultiMatchList(selectedCategoryNames, selectedCategoryNames);
        final WebPlayer player = view;
        final String injected = html;
        AppState.getInstance().getEnvironment().runInView(new Runnable() {
            @Override
            public void run() {
                player.setHtml(injected, ".pjsInjectListItemsMultiSelection");
            }
        });
    }

    /**
     * Decodes an url.
     * 
     * @param url
     *            to be decoded
     * @return decoded string
     */
    private String decodeUrl(String url) {
        // The url is normalized first and decoded afterwards.
        return TextUtils.urlDecode(AppUtils.normalizeUrl(url));
    }

    /**
     * @return settings filter of the aggregator.
     */
    public ILPExerciseSettingsFilter getSettingsFilter() {
        // The settings filter belongs to the aggregator and is replaced along with it by
        // setAggregator.
        return getAggregator().getExerciseSettingsFilter();
    }

    /**
     * Refresh user interface by view mode.
     */
    public void refresh() {
        injectItems();
        // && binds tighter than ||: the list is injected when there are fewer than 20
        // classifications, or when the selection is non-null and not empty.
        if (aggregator.getAmountOfClassifications(getIssue()) < 20
                || getSettingsFilter().getSelectedFilterClassifications() != null && !getSettingsFilter()
                .getSelectedFilterClassifications().isEmpty()) {
            injectAspectList();
        }
        notifyTocEnabled();
    }

    /**
     * @return aggregator
     */
    public ILPSearchItemAggregator getAggregator() {
        return aggregator;
    }

    /**
     * @param aggregator to be set
     */
    public void setAggregator(ILPSearchItemAggregator aggregator) {
        // The search manager is not updated here; only applySearch passes the new aggregator on.
        this.aggregator = aggregator;
    }

    /**
     * Requests the TOC to be enabled for the current issue.
     */
    public void notifyTocEnabled() {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("issue", getIssue());
        AppState.getInstance().getEnvironment().sendEvent("enableToc", p);
    }

    /**
     * View mode of the board.
     */
    public static enum ViewMode {
        /**
         * Search mode.
         */
        SEARCH,
        /**
         * Bookmark mode.
         */
        BOOKMARKS
    }

}
