/*
 * Exports an issue's flagged topics as a "topics" XML tree through the inherited exportIssue step,
 * then logs the count and marks the issue synced. Each topic becomes one "topic" element built
 * inline. order, subOrder and bookmarkColorIndex are always written; the other fields are written
 * only when the stored value is set. This export adds no timestamp element and no sharing data,
 * unlike the note and user-topic exports.
 */
package ch.miretec.ilp.book.export;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.base.xml.XmlNavigator;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class TopicExporter extends SynchExporter {

    private static Logger log = Logger.getLogger(TopicExporter.class);

    /**
     * issueDef must not be null, because it is passed straight to the repository and used in the
     * error message. An empty result returns without writing anything. A query failure is logged
     * and reported to the user as a synchronisation error.
     */
    public void exportTopics(ILPIssueDef issueDef, String logPrefix, String changesPath, long maxChanged) {
        BookRepository repository = BookRepository.getInstance();
        List<ILPTopic> topics;
        try {
            topics = repository.getFlaggedTopics(issueDef);
            if (topics.isEmpty()) {
                return;
            }
        } catch (SchemaException e) {
            log.error("Could not select topics of issue: " + issueDef.getIssueId() + " for exporting", e);
            AppContext.getInstance().getMenu().showMessage("message.synchronize.error");
            return;
        }
        XmlElement exportLayout = XmlNavigator.createElement("topics");
        int count = 0;
        for (ILPTopic topic : topics) {
            // The counter goes up before the element is built, so count equals the number of
            // flagged topics; five topics log 5.
            count++;
            XmlElement topicElement = XmlNavigator.createElement("topic");
            topicElement.addChild(XmlNavigator.createElement("order", NumberParser.formatOrDefault(topic.getOrder(), "")));
            topicElement.addChild(XmlNavigator.createElement("subOrder", NumberParser.formatOrDefault(topic.getSubOrder(), "0")));
            if (topic.getTitle() != null) {
                topicElement.addChild(XmlNavigator.createElement("title", topic.getTitle()));
            }
            if (topic.getAccessPath() != null) {
                topicElement.addChild(XmlNavigator.createElement("accessPath", topic.getAccessPath()));
            }
            if (topic.getReference() != null) {
                topicElement.addChild(XmlNavigator.createElement("topicReference", topic.getReference()));
            }
            // Each boolean getter is read only after the matching getter returns non-null, so an
            // unset flag produces no element at all rather than a false value.
            if (topic.getBookmarked() != null) {
                topicElement.addChild(XmlNavigator.createElement("bookmarked", NumberParser.formatBoolean(topic.isBookmarked())));
            }
            topicElement.addChild(XmlNavigator.createElement("bookmarkColorIndex", NumberParser.formatOrDefault(topic.getBookmarkColorIndex(), "")));
            if (topic.getSelected() != null) {
                topicElement.addChild(XmlNavigator.createElement("selected", NumberParser.formatBoolean(topic.isSelected())));
            }
            if (topic.getProcessed() != null) {
                topicElement.addChild(XmlNavigator.createElement("processed", NumberParser.formatBoolean(topic.isProcessed())));
            }
            if (topic.getUserTopic() != null) {
                topicElement.addChild(XmlNavigator.createElement("userTopic", NumberParser.formatBoolean(topic.isUserTopic())));
            }
            if (topic.getTag() != null) {
                topicElement.addChild(XmlNavigator.createElement("tag", topic.getTag()));
            }
            if (topic.getLastAccess() != null) {
                topicElement.addChild(XmlNavigator.createElement("lastAccess", NumberParser.formatDate(topic.getLastAccess())));
            }
            if (topic.getLastUpdate() != null) {
                topicElement.addChild(XmlNavigator.createElement("lastUpdate", NumberParser.formatDate(topic.getLastUpdate())));
            }
            exportLayout.addChild(topicElement);
        }
        // On a false result the method returns before the log line and before markIssueSynced.
        if (!exportIssue(issueDef, exportLayout, logPrefix, changesPath)) {
            return;
        }
        log.info(String.format(Locale.ENGLISH, "Exported %d (%d changed) %s of issue: %s", count, maxChanged, logPrefix, issueDef.getIssueId()));
        // Runs only after exportIssue has written the file.
        markIssueSynced(issueDef, new org.joda.time.DateTime());
    }
}
