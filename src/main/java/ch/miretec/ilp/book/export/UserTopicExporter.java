/*
 * Exports an issue's user topics as a "topics" XML tree for synchronisation, and builds topic
 * elements for group sharing. exportUserTopics loads the topics and converts them with
 * toUserTopicsElement, which prepends a timestamp and wraps each toTopicElement result. It then
 * passes the tree to exportIssue and marks the issue synced on success. The count field links the
 * two calls: toUserTopicsElement sets it and exportUserTopics logs it. With a sharing transaction,
 * per-user state is left out, a sharing id is added, and local link targets are rewritten and
 * copied through GroupXmlExport.
 */
package ch.miretec.ilp.book.export;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.base.xml.XmlNavigator;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.sharing.GroupXmlExport;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class UserTopicExporter extends SynchExporter {

    private static Logger log = Logger.getLogger(UserTopicExporter.class);

    /**
     * Number of topic elements appended by the latest toUserTopicsElement call.
     */
    private int count = 0;

    /**
     * A null issue or an empty topic list returns without exporting. A query failure is logged and
     * shown to the user as a synchronisation error.
     */
    public void exportUserTopics(ILPIssueDef issueDef, String logPrefix, String changesPath, long maxChanged) {
        if (issueDef == null) {
            return;
        }
        BookRepository repository = BookRepository.getInstance();
        List<ILPTopic> topics;
        try {
            topics = repository.getUserTopics(issueDef);
            if (topics.isEmpty()) {
                return;
            }
        } catch (SchemaException e) {
            log.error("Could not select user topics of issue: " + issueDef.getIssueId() + " for exporting", e);
            AppContext.getInstance().getMenu().showMessage("message.synchronize.error");
            return;
        }
        // With no group and no transaction, toTopicElement includes the per-user fields and skips
        // every sharing step.
        XmlElement exportLayout = toUserTopicsElement(topics, null, null);
        if (!exportIssue(issueDef, exportLayout, logPrefix, changesPath)) {
            return;
        }
        log.info(String.format(Locale.ENGLISH, "Exported %d (%d changed) %s of issue: %s", count, maxChanged, logPrefix, issueDef.getIssueId()));
        // Reached only when exportIssue returned true.
        markIssueSynced(issueDef, new org.joda.time.DateTime());
    }

    public XmlElement toUserTopicsElement(List<ILPTopic> topics, ILPGroup shareGroup, ILPSharingTransaction tran) {
        XmlElement layoutElement = XmlNavigator.createElement("topics");
        Date tstamp = new Date();
        layoutElement.addChild(XmlNavigator.createElement("timestamp", NumberParser.formatTimestamp(tstamp)));
        // Reset on each call so count covers just this batch; the single timestamp above is shared
        // by all topics in it.
        count = 0;
        for (ILPTopic topic : topics) {
            XmlElement topicElement = toTopicElement(topic, shareGroup, tran);
            if (topicElement != null) {
                layoutElement.addChild(topicElement);
                count++;
            }
        }
        return layoutElement;
    }

    public XmlElement toTopicElement(ILPTopic topic, ILPGroup shareGroup, ILPSharingTransaction tran) {
        XmlElement topicElement = XmlNavigator.createElement("topic");
        topicElement.addChild(XmlNavigator.createElement("order", NumberParser.formatOrDefault(topic.getOrder(), "")));
        topicElement.addChild(XmlNavigator.createElement("subOrder", NumberParser.formatOrDefault(topic.getSubOrder(), "0")));
        // The null default is never used for level or type, because both are written only when
        // non-null.
        if (topic.getLevel() != null) {
            topicElement.addChild(XmlNavigator.createElement("level", NumberParser.formatOrDefault(topic.getLevel(), null)));
        }
        if (topic.getType() != null) {
            topicElement.addChild(XmlNavigator.createElement("type", NumberParser.formatOrDefault(topic.getType(), null)));
        }
        if (topic.getTitle() != null) {
            topicElement.addChild(XmlNavigator.createElement("title", topic.getTitle()));
        }
        if (topic.getAccessPath() != null) {
            topicElement.addChild(XmlNavigator.createElement("accessPath", topic.getAccessPath()));
        }
        if (topic.getReference() != null) {
            topicElement.addChild(XmlNavigator.createElement("topicReference", topic.getReference()));
        }
        if (topic.getUserTopic() != null) {
            topicElement.addChild(XmlNavigator.createElement("userTopic", NumberParser.formatBoolean(topic.isUserTopic())));
        }
        if (topic.getTag() != null) {
            topicElement.addChild(XmlNavigator.createElement("tag", topic.getTag()));
        }
        // Access times and the bookmarked, selected and processed flags are written only when no
        // transaction is given, so shared topics carry no per-user reading state.
        if (tran == null) {
            if (topic.getLastAccess() != null) {
                topicElement.addChild(XmlNavigator.createElement("lastAccess", NumberParser.formatDate(topic.getLastAccess())));
            }
            if (topic.getLastUpdate() != null) {
                topicElement.addChild(XmlNavigator.createElement("lastUpdate", NumberParser.formatDate(topic.getLastUpdate())));
            }
            if (topic.getBookmarked() != null) {
                topicElement.addChild(XmlNavigator.createElement("bookmarked", NumberParser.formatBoolean(topic.isBookmarked())));
            }
            if (topic.getSelected() != null) {
                topicElement.addChild(XmlNavigator.createElement("selected", NumberParser.formatBoolean(topic.isSelected())));
            }
            if (topic.getProcessed() != null) {
                topicElement.addChild(XmlNavigator.createElement("processed", NumberParser.formatBoolean(topic.isProcessed())));
            }
        }
        // deleted is written whenever the flag is set, so a false value is exported too.
        if (topic.getTopicDeleted() != null) {
            topicElement.addChild(XmlNavigator.createElement("deleted", NumberParser.formatBoolean(topic.getTopicDeleted())));
        }
        if (topic.getResource() != null && topic.getResource().getMediaType() != null) {
            topicElement.addChild(XmlNavigator.createElement("mediaType", topic.getResource().getMediaType()));
        }
        if (topic.getResource() != null && topic.getResource().getData() != null) {
            // Resource data is added as raw text content of the topic element itself, next to its
            // child elements, rather than wrapped in a child element.
            topicElement.getDomElement().addContent(topic.getResource().getDataString());
        }
        // Unlike the note export, links are not guarded one by one, so an exception here
        // propagates out of toTopicElement.
        for (ILPLink link : topic.getLinks()) {
            XmlElement linkElement = XmlNavigator.createElement("link");
            if (link.getName() != null) {
                linkElement.addChild(XmlNavigator.createElement("name", link.getName()));
            }
            if (link.getUrl() != null) {
                linkElement.addChild(XmlNavigator.createElement("url", link.getUrl()));
            }
            linkElement.addChild(XmlNavigator.createElement("type", NumberParser.formatOrDefault(link.getType(), "")));
            linkElement.addChild(XmlNavigator.createElement("creationDate", NumberParser.formatDate(link.getCreationDate())));
            topicElement.addChild(linkElement);
        }
        if (tran != null) {
            ILPSharing sharing = topic.sharingInTransaction(tran);
            if (sharing != null) {
                topicElement.addChild(XmlNavigator.createElement("sharingId", sharing.getSharingID()));
            } else {
                log.warn("Could not find any sharings for topic " + topic);
            }
            if (topic.getTopicType() == ILPTopic.TopicType.TOPIC_TYPE_LINK) {
                String linkPath = topic.getResource().getDataString();
                if (linkPath != null && !linkPath.startsWith("http")
                        && !linkPath.startsWith(AuthSettings.getInstance().getUrlPrefix())) {
                    try {
                        GroupXmlExport.rewriteLink(topicElement, shareGroup, tran);
                        GroupXmlExport.copyMediaFile(linkPath, shareGroup, tran);
                    } catch (Exception e) {
                        log.error("Could not copy topic link file: " + linkPath + " to sharing data directory", e);
                    }
                }
            }
            // Runs for every topic in a transaction, after the link-topic handling and after all
            // link children have been added.
            GroupXmlExport.rewriteLinks(topicElement, shareGroup, tran);
        }
        return topicElement;
    }
}
