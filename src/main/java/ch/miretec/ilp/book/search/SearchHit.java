/*
 * Holds one search match: the searched text, its position, a context snippet, an offset, a match
 * count, a key, a result location and a lookup text. getModel looks up a stored entity with the
 * key, using the DAO that the location selects. getExercise goes from that entity to its exercise,
 * and getTopic always queries the topic DAO. getScore compares the lookup text with the search
 * text through StringDistance. getHighlightedText wraps each occurrence of the search text in the
 * context in a span inside a paragraph.
 */
package ch.miretec.ilp.book.search;

import ch.miretec.ilp.base.browser.StringScanner;
import ch.miretec.ilp.base.text.StringDistance;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPTopic;

import java.sql.SQLException;
import java.util.Locale;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public class SearchHit {
    private static Logger log = Logger.getLogger(SearchHit.class);

    public enum SearchTarget {
        SearchTargetTopic, SearchTargetExercise, SearchTargetNote
    }

    /**
     * Decides which DAO getModel queries. Undefined, or a null location, matches no branch, so the
     * result is null. Hits built by TopicSearcher carry a null location, so for them getModel and
     * getExercise return null while getTopic still works.
     */
    public enum SearchResultLocation {
        SearchResultLocationUndefined,
        SearchResultLocationTopicText,
        SearchResultLocationExerciseText,
        SearchResultLocationAnswerUserText,
        SearchResultLocationAnswerSharedText,
        SearchResultLocationNoteTitle,
        SearchResultLocationNoteText,
    }

    /**
     * Key handed to the DAO queryForId calls. It may be null only through set, because the
     * constructor takes an int and boxes it. When it is null, getTopic and getModel return null
     * without querying.
     */
    private Integer pk;
    private String searchText;
    private int position;
    private String context;
    private int offset;
    private int matchCount;
    private SearchResultLocation location;
    private String lookupText;

    /**
     * Delegates to set so that construction and later reuse assign the same fields in one place.
     */
    public SearchHit(String searchText, int position, String context, int offset, int matchCount, int pk,
            SearchResultLocation location, String a_lookupText) {
        this.set(searchText, position, context, offset, matchCount, pk, location, a_lookupText);
    }

    public void set(String searchText, int position, String context, int offset, int matchCount, Integer pk,
            SearchResultLocation location, String a_lookupText) {
        this.searchText = searchText;
        this.position = position;
        this.context = context;
        this.offset = offset;
        this.matchCount = matchCount;
        this.pk = pk;
        this.location = location;
        this.lookupText = a_lookupText;
    }

    /**
     * Ignores location and always asks the topic DAO. A SQLException is logged and turned into a
     * null result rather than thrown.
     */
    public ILPTopic getTopic() {
        if (pk != null) {
            try {
                return PersistenceManager.getInstance().getTopicDao().queryForId(pk);
            }
            catch (SQLException e) {
                log.error("Could not get topic with pk: " + pk, e);
            }
        }
        return null;
    }

    /**
     * Each call runs a fresh getModel query. An answer is resolved through its question to the
     * exercise. Topics and notes fall through to null.
     */
    public ILPExercise getExercise() {
        AbstractCoreDataModel model = this.getModel();
        if (model instanceof ILPExercise) {
            return (ILPExercise) model;
        }
        else if (model instanceof ILPAnswer) {
            ILPAnswer answer = (ILPAnswer) model;
            return answer.getQuestion().getExercise();
        }
        else if (model instanceof ILPQuestion) {
            ILPQuestion question = (ILPQuestion) model;
            return question.getExercise();
        }
        return null;
    }

    /**
     * Nothing is cached, so every call reaches the database. A SQLException is logged and yields
     * null, the same as an unmatched location.
     */
    public AbstractCoreDataModel getModel() {
        if (pk != null) {
            try {
                if (SearchResultLocation.SearchResultLocationTopicText == this.location) {
                    return PersistenceManager.getInstance().getTopicDao().queryForId(pk);
                }
                else if (SearchResultLocation.SearchResultLocationExerciseText == this.location) {
                    return PersistenceManager.getInstance().getExerciseDao().queryForId(pk);
                }
                else if (SearchResultLocation.SearchResultLocationAnswerUserText == this.location
                        || SearchResultLocation.SearchResultLocationAnswerSharedText == this.location) {
                    return PersistenceManager.getInstance().getAnswerDao().queryForId(pk);
                }
                else if (SearchResultLocation.SearchResultLocationNoteText == this.location
                        || SearchResultLocation.SearchResultLocationNoteTitle == this.location) {
                    return PersistenceManager.getInstance().getNoteDao().queryForId(pk);
                }
            }
            catch (SQLException e) {
                log.error("Could not fetch model with PK: " + pk, e);
            }
        }
        return null;
    }

    /**
     * A new StringDistance is built per call. The score depends on lookupText, which TopicSearcher
     * leaves null.
     */
    public float getScore() {
        StringDistance distance = new StringDistance();
        return distance.distance(lookupText, searchText);
    }

    /**
     * Each pass first tries the search text at the scanner position; failing that, it skips up to
     * the next occurrence and scans it there. Fresh StringResult objects per pass keep skipped
     * text from an earlier pass from being appended twice. When the scan fills the results as
     * their names suggest, context "a cat and cat" with search "cat" gives the paragraph a, span
     * cat, " and ", span cat.
     */
    public String getHighlightedText() {
        StringBuffer sb = new StringBuffer(150);
        sb.append(String.format(Locale.ENGLISH, "<p>"));
        StringScanner scanner = StringScanner.of(this.context);
        StringScanner.StringResult matchResult;
        StringScanner.StringResult skippedResult;
        // Starts as the whole context, so a context without any match is appended unchanged after
        // the loop.
        String rest = context;
        while (!scanner.isAtEnd()) {
            matchResult = new StringScanner.StringResult();
            skippedResult = new StringScanner.StringResult();
            boolean ok = scanner.scanString(this.getSearchText(), matchResult);
            if (!ok) {
                boolean skipped = scanner.scanUpToString(this.getSearchText(), skippedResult);
                if (skipped) {
                    ok = scanner.scanString(this.getSearchText(), matchResult);
                }
            }
            if (ok) {
                if (skippedResult.text != null) {
                    sb.append(skippedResult.text);
                }
                sb.append("<span class=\"pResultMatch\">");
                sb.append(matchResult.text);
                sb.append("</span>");
                // Holds only the tail after the latest match, so after the loop the text following
                // the last match is appended exactly once.
                rest = scanner.getString().substring(scanner.getPosition());
            }
        }
        if (rest != null) {
            sb.append(rest);
        }
        sb.append("</p>");
        return sb.toString();
    }

    public String getSearchText() {
        return searchText;
    }

    public String getContext() {
        return context;
    }

    public int getOffset() {
        return offset;
    }

    public int getMatchCount() {
        return matchCount;
    }

    public SearchResultLocation getLocation() {
        return location;
    }

    public String getLookupText() {
        return lookupText;
    }

    /**
     * Reports pk under the label topicID, whatever the location; the other fields are left out.
     */
    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this).append("searchText", this.searchText).append("topicID",
                pk);
        return builder.toString();
    }

    public Integer getPk() {
        return pk;
    }
}
