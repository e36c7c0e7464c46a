/*
 * Searches topic texts in the background and collects SearchHit objects in the inherited
 * TaskQueue. Each public search entry point calls shutdown and clear, sets either one issue or a
 * list of courses, and schedules search through execute. search builds a text buffer per topic,
 * from title and plain data or from the title alone, and scans it case-insensitively. Depending on
 * selectionType it looks for the whole phrase or its space-separated words, and cuts a snippet
 * around each match through buildSnippet. A set running flag, a result size above maxResults or
 * thread interruption ends the scan. signalStart is called whenever the hit count reaches a
 * multiple of getMaxSize, and signalStop once the loop ends.
 */
package ch.miretec.ilp.book.search;

import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.browser.StringScanner;
import ch.miretec.ilp.base.g.TaskQueue;
import ch.miretec.ilp.book.course.BookConstants;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TopicSearcher extends TaskQueue<SearchHit> {
    private static Logger log = Logger.getLogger(TopicSearcher.class);

    public static String SEARCH_TYPE = "EBOOK_SEARCH";

    private String searchText;
    private String accessPath;
    private ILPIssueDef issue;
    /**
     * When true, the scan of a topic stops after its first hit.
     */
    private boolean firstOnly;
    private boolean includeSpaces; // includes spaces in words
    /**
     * When set, topics without this classification, or with no classifications at all, are
     * skipped.
     */
    private ILPClassification classification;
    private SearchSettings.DataType dataType = SearchSettings.DataType.GLOBAL_SEARCH_DATA_TYPE_TEXT;
    private SearchSettings.SelectionType selectionType = SearchSettings.SelectionType.GLOBAL_SEARCH_SELECTION_TYPE_EQUAL;
    private SearchSettings.DisplayType displayType = SearchSettings.DisplayType.GLOBAL_SEARCH_DISPLAY_TYPE_TEXT;
    /**
     * buildSnippet spends half of this on each side of the match. With 90, it walks back up to 45
     * characters and forward 45 characters plus up to 20 more.
     */
    private int contextLength = 90; // number of characters around searchText
    /**
     * Checked against size() before each topic, not before each hit. Hits from the topic being
     * scanned can therefore push the count past this limit.
     */
    private int maxResults = 200;
    /**
     * Set to null by searchIssue. search reads it only when issue is null.
     */
    private List<ILPCourseDef> courses = new ArrayList<ILPCourseDef>();

    public TopicSearcher() {
        super(1);
    }

    public void searchIssue(String searchText, ILPIssueDef issue) {
        // The previous run is shut down and its results cleared before the fields change, so the
        // new search starts with an empty queue.
        this.shutdown();
        this.clear();
        this.searchText = searchText;
        this.issue = issue;
        this.courses = null;
        startBackgroundSearch();
    }

    public void searchCourse(String searchText, ILPCourseDef course) {
        this.shutdown();
        this.clear();
        this.courses = new ArrayList<ILPCourseDef>();
        this.searchText = searchText;
        this.courses.add(course);
        this.issue = null;
        startBackgroundSearch();
    }

    /**
     * Keeps the caller's list reference as is, so later changes to that list are seen by the
     * running search.
     */
    public void searchCourses(String searchText, List<ILPCourseDef> courses) {
        this.shutdown();
        this.clear();
        this.searchText = searchText;
        this.courses = courses;
        this.issue = null;
        startBackgroundSearch();
    }

    protected void startBackgroundSearch() {
        // Any exception from search, including SchemaException, is logged inside the task instead
        // of escaping it.
        this.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    TopicSearcher.this.search();
                }
                catch (Exception e) {
                    log.error("Could not do BackgroundSearch", e);
                }
            }
        });
    }

    public void search() throws SchemaException {
        BookRepository rep = BookRepository.getInstance();
        // A working copy of the search text. In OR and AND modes it is replaced by the word that
        // was found, and that word then serves as the hit text and the pattern for matchCount.
        String searchTextOrg = searchText;
        // Splits on single spaces, so "red car" gives the words "red" and "car". These are used
        // only outside EQUAL mode.
        String[] searchTextOrgA = searchText.split(" ");
        if (this.isRunning() || Thread.currentThread().isInterrupted()) {
            return;
        }
        int hitCount = 0;
        int couIndex = 0;
        // Runs one pass per course, taking each course's issues in turn. In single-issue mode the
        // break at the end of the body limits it to one pass.
        while (!this.isRunning()) {
            Collection<ILPIssueDef> issues = new ArrayList<ILPIssueDef>();
            if (this.issue != null) {
                issues.add(issue);
            }
            else {
                if (courses.size() == couIndex) {
                    break;
                }
                ILPCourseDef course = courses.get(couIndex++);
                issues = course.getIssues();
            }
            for (ILPIssueDef issueI : issues) {
                List<ILPTopic> topics = rep.getTopicsOfIssueOrdered(issueI, this.getAccessPath(), 0L);
                if (topics == null) {
                    log.warn("No topics found in searchInEbook using issue: " + issueI);
                    continue;
                }
                for (ILPTopic topic : topics) {
                    StringBuffer buffer;
                    try {
                        // Topics that are aliases of another topic are skipped.
                        if (topic.getAliasFor() != null) {
                            continue;
                        }
                        // refresh reloads the topic's fields from the database when the issue
                        // reference is missing.
                        if (topic.getIssue() == null) {
                            PersistenceManager.getInstance().getTopicDao().refresh(topic);
                        }
                        // Setting running makes this and every later check fail at once, so the
                        // remaining issues and courses are passed over quickly.
                        if (this.isRunning() || this.size() > maxResults || Thread.currentThread().isInterrupted()) {
                            this.setRunning(true);
                            break;
                        }
                        if (classification != null) {
                            if (CollectionUtils.isEmpty(topic.getClassifications())) {
                                continue;
                            }
                            if (!topic.hasClassification(classification)) {
                                continue;
                            }
                        }
                        // A missing resource gets one refresh. Topics still without one are
                        // skipped.
                        ILPResource resource = topic.getResource();
                        if (resource == null) {
                            PersistenceManager.getInstance().getTopicDao().refresh(topic);
                            resource = topic.getResource();
                            if (resource == null) {
                                continue;
                            }
                        }
                        if (dataType == SearchSettings.DataType.GLOBAL_SEARCH_DATA_TYPE_TEXT) {
                            // If resource texts do not already hold the title, the title and a
                            // space come first. Titles then become searchable, and match positions
                            // shift by the title length plus one.
                            if (AppProperties.getInstance().getBoolean(BookConstants.TEXT_RESOURCES_CONTAIN_TITLE_PROPERTY,
                                    false) == false) {
                                int len = (resource.getPlainData() != null ? resource.getPlainData().length : 0)
                                        + topic.getTitle().length() + 2;
                                buffer = new StringBuffer(len);
                                buffer.append(topic.getTitle());
                                buffer.append(" ");
                            }
                            else {
                                // Only a capacity hint for the buffer. 100 is used when there is
                                // no plain data to size it.
                                int len = resource.getPlainData() != null ? resource.getPlainData().length : 100;
                                buffer = new StringBuffer(len);
                            }
                            buffer.append(resource.getPlainDataString()); // be sure it is plain data!
                        }
                        else if (dataType == SearchSettings.DataType.GLOBAL_SEARCH_DATA_TYPE_TITLE) {
                            buffer = new StringBuffer(topic.getTitle());
                        }
                        else {
                            buffer = null;
                        }
                        StringScanner scanner = new StringScanner(buffer.toString());
                        // Matching ignores case here. matchCount below likewise lowercases both
                        // sides.
                        scanner.setCaseSensitive(false);
                        int resultID = 0;
                        boolean ok;
                        while (!scanner.isAtEnd() && !this.isRunning()) {
                            ok = false;
                            // An empty search text counts as a match without moving the scanner.
                            // Snippets are then cut at successive positions, each starting where
                            // the previous one ended.
                            if (StringUtils.isEmpty(searchTextOrg)) {
                                ok = true;
                            }
                            else if (selectionType == SearchSettings.SelectionType.GLOBAL_SEARCH_SELECTION_TYPE_EQUAL) {
                                ok = scanner.scanString(searchTextOrg, null);
                                if (!ok) {
                                    boolean skipped = scanner.scanUpToString(searchTextOrg, null);
                                    if (skipped) {
                                        ok = scanner.scanString(searchTextOrg, null);
                                    }
                                }
                            }
                            else {
                                // Each word is scanned from the same starting position, and the
                                // position is restored after each try. The word whose scan leaves
                                // the lowest position wins. In AND mode one missing word discards
                                // all of them; in OR mode missing words are ignored.
                                int currPos = scanner.getPosition();
                                String foundText = null;
                                int lowestPos = Integer.MAX_VALUE;
                                for (String searchTextOrgI : searchTextOrgA) {
                                    ok = scanner.scanString(searchTextOrgI, null);
                                    if (!ok) {
                                        boolean skipped = scanner.scanUpToString(searchTextOrgI, null);
                                        if (skipped) {
                                            ok = scanner.scanString(searchTextOrgI, null);
                                        }
                                    }
                                    if (ok == false
                                            && (selectionType == SearchSettings.SelectionType.GLOBAL_SEARCH_SELECTION_TYPE_AND)) {
                                        foundText = null;
                                        break;
                                    }
                                    else if (ok) {
                                        int pos = scanner.getPosition();
                                        if (pos < lowestPos) {
                                            lowestPos = pos;
                                            foundText = searchTextOrgI;
                                        }
                                    }
                                    scanner.setPosition(currPos);
                                }
                                if (foundText != null) {
                                    scanner.setPosition(lowestPos);
                                    searchTextOrg = foundText;
                                    ok = true;
                                }
                            }
                            if (ok) {
                                // The scanner jumps to the end of the snippet, so further matches
                                // inside it are counted in matchCount rather than becoming
                                // separate hits.
                                int pos = scanner.getPosition();
                                Snippet snippet = this.buildSnippet(buffer, pos);
                                scanner.setPosition(snippet.getEnd());
                                String snippetText = snippet.getText();
                                // Works because every snippet ends with "...". For "cat and
                                // cat..." the split on "cat" gives "", " and " and "...", which is
                                // three pieces and a matchCount of two. The trailing piece is
                                // never empty, so split does not drop it.
                                int matchCount = snippetText.toLowerCase()
                                        .split(Pattern.quote(searchTextOrg.toLowerCase())).length - 1;
                                // Offset is the running total of matches found earlier in this
                                // topic. Location and lookup text are left null.
                                SearchHit hit = new SearchHit(searchTextOrg, pos, snippetText, resultID, matchCount,
                                        topic.getPk(), null, null);
                                resultID += matchCount;
                                if (!this.isRunning()) {
                                    this.add(hit);
                                    hitCount++;
                                }
                                // Hits are reported in batches whenever hitCount reaches a
                                // multiple of getMaxSize.
                                if (!this.isRunning() && (hitCount % this.getMaxSize() == 0)) {
                                    signalStart();
                                }
                                if (firstOnly) {
                                    break;
                                }
                            }
                            else {
                                break;
                            }
                        }
                        if (hitCount > 0 && hitCount % this.getMaxSize() == 0) {
                            signalStart();
                        }
                    }
                    catch (Exception ex) {
                        log.error("Could not search \"" + searchText + "\" in topic " + topic + ", reason: " + ex);
                        continue;
                    }
                }
            }
            if (this.issue != null) {
                break;
            }
        }
        log.debug("SearchManager found " + this.getItems().size() + " items with searchTest: " + searchText);
        // Reached after a normal end and after the limit break.
        this.signalStop();
    }

    /**
     * Cuts a snippet around pos. It walks back up to half the context length to a stop character,
     * then forward half the context length plus up to 20 characters to a word boundary. Returns
     * the text with "..." appended and its end index; the text is empty when start is at end.
     */
    public Snippet buildSnippet(StringBuffer buffer, int pos) {
        // Begins one character before the match, so a stop character right before it ends the
        // backward walk at once. Starting from that character, 1 is added so the snippet begins at
        // the match.
        int start = Math.max(0, pos - 1);
        // The backward walk never goes below index 1.
        int min = Math.max(1, start - contextLength / 2);
        String stopChars = ".:!;?)-";
        // Without includeSpaces, a space also stops the walk, so the snippet starts at the word
        // before the match instead of at a sentence boundary.
        if (!includeSpaces) {
            stopChars += " ";
        }
        while (start > min && !stopChars.contains("" + buffer.charAt(start))) {
            start--;
        }
        start = start + 1; // step past the stop character
        int end = Math.min(buffer.length(), pos + contextLength / 2);
        int max = Math.min(end + 20, buffer.length());
        // The post-increment moves end past the boundary character it tests. With end at 145 and a
        // space there, end becomes 146, so the space is included in the snippet.
        while (end < max && !" .,:!;?".contains("" + buffer.charAt(end++))) {
            ;
        }
        // When start ends up beyond end, nothing is cut and null is returned after a warning.
        if (start <= end) {
            String context = buffer.substring(start, end);
            context = context + "...";
            return new Snippet(context, end);
        }
        else {
            log.warn("invalid pos");
            return null;
        }
    }

    public String getAccessPath() {
        return accessPath;
    }

    /**
     * Passed to getTopicsOfIssueOrdered when loading each issue's topics.
     */
    public void setAccessPath(String accessPath) {
        this.accessPath = accessPath;
    }

    /**
     * Read by buildSnippet during the run, so setting it while a search runs changes the snippets
     * cut afterwards.
     */
    public void setContextLength(int contextLength) {
        this.contextLength = contextLength;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public void setClassification(ILPClassification classification) {
        this.classification = classification;
    }

    public void setIncludeSpaces(boolean includeSpaces) {
        this.includeSpaces = includeSpaces;
    }

    public void setDataType(SearchSettings.DataType dataType) {
        this.dataType = dataType;
    }

    public void setSelectionType(SearchSettings.SelectionType selectionType) {
        this.selectionType = selectionType;
    }

    /**
     * Only stored and returned here; the search itself does not read it.
     */
    public void setDisplayType(SearchSettings.DisplayType displayType) {
        this.displayType = displayType;
    }

    public SearchSettings.DisplayType getDisplayType() {
        return displayType;
    }

    public SearchSettings.DataType getDataType() {
        return dataType;
    }
}
