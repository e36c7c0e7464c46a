/*
 * Copies per-topic user state (bookmark and its colour index, selection, processed flag,
 * user-topic flag, last access) from an XML document onto topics already stored for an issue. It
 * follows the same frame as note import: load the document, read its header, check force or
 * needsSync, map the issue, apply every element in one transaction, then save the mapped issue.
 * Each element is matched to a stored topic through a chain of lookups, mapped to the course, and
 * written only when isTopicModified accepts its lastUpdate. No topic is created here.
 */
package ch.miretec.ilp.book.importer2;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.xml.XmlDocument;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.book.course.CourseMappingManager;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;

import com.j256.ormlite.misc.TransactionManager;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TopicAttributeImporter extends IssueSyncBase {

	private static Logger log = Logger.getLogger(TopicAttributeImporter.class);

	/**
	 * Unlike note import, an unloadable document or unreadable header ends the call silently, with
	 * nothing logged.
	 */
	public void importTopicAttributes(final ILPIssueDef issue, final String path, boolean save, ILPCourseDef courseDef, boolean force)
			throws CheckedException {
		setCourseDef(courseDef);
		final XmlDocument doc = loadDocument(path, AuthSettings.getInstance().createCloudEncrypter());
		if (doc == null) {
			return;
		}
		if (!readHeader(doc)) {
			return;
		}
		if (force || needsSync(issue)) {
			log.info(String.format(Locale.ENGLISH, "Importing topicAttributes for issue: %s", issue.getIssueId()));
			final ILPIssueDef mappedIssue = CourseMappingManager.getInstance().mapIssue(getCourseDef(), issue);
			try {
				TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(),
						new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								BookRepository repository = BookRepository.getInstance();
								// count includes elements for which no topic was found, because
								// they fall through to the increment, but excludes unmapped
								// topics, which leave via continue.
								int count = 0;
								for (XmlElement topicElement : getTopics(doc, issue)) {
									String title = topicElement.getTextValue("title", (String) null);
									// Whitespace is normalized so the title comparison with the
									// normalized stored title below ignores spacing differences.
									if (title != null) {
										title = TextUtils.normalizeWhitespace(title);
									}
									String accessPath = topicElement.getTextValue("accessPath", (String) null);
									String topicReference = topicElement.getTextValue("topicReference", (String) null);
									String tag = topicElement.getTextValue("tag", (String) null);
									Boolean userTopic = topicElement.getBoolean("userTopic", (Boolean) null);
									Integer order = topicElement.getInteger("order", (Integer) null);
									Integer subOrder = topicElement.getInteger("subOrder", (Integer) null);
									Date lastUpdate = lastUpdateOf(topicElement);
									ILPTopic topic = null;
									if (StringUtils.isNotBlank(topicReference)) {
										topic = repository.getTopicByReference(topicReference, issue);
									}
									// Lookup chain, each step tried only if the previous one found
									// nothing: reference, then order with subOrder and access
									// path, then order alone, then fuzzy search, then a title
									// match that is unique in the issue.
									if (topic == null && order != null && StringUtils.isNotBlank(accessPath)) {
										topic = repository.getTopicByOrderSubOrderAccessPath(order, subOrder, accessPath, issue);
									}
									if (topic == null && order != null) { // try only order in case this topic is
																												// renamed
										// keep only if exactly the same title or userTopic
										ILPTopic mightBeTopic = repository.getTopicByOrderAndSubOrder(order, subOrder, issue,
												true);
										if (mightBeTopic != null) {
											// An order-only match is accepted for user topics
											// regardless of title, and otherwise only when the
											// normalized titles are equal, e.g. "Intro" matches
											// "Intro" but not a renamed "Introduction".
											if ((userTopic != null && userTopic)
													|| (mightBeTopic.getTitle() != null && TextUtils.normalizeWhitespace(
															mightBeTopic.getTitle()).equals(title)))
												topic = mightBeTopic;
										}
									}
									if (topic == null) { // try fuzzy topic search
										topic = repository.findTopic(title, accessPath, tag, userTopic, issue);
									}
									if (topic == null) {
										List<ILPTopic> topics = repository.getTopicsByTitleInIssue(title, issue);
										// A title-only lookup is accepted only when exactly one
										// topic carries that title, since several hits give no
										// basis for choosing.
										if (topics.size() == 1) {
											topic = topics.get(0);
										}
									}
									if (topic == null) {
										log.warn("No topic found with title: " + title + ", accessPath: " + accessPath
												+ ", order: " + order);
									} else {
										ILPTopic mappedTopic = CourseMappingManager.getInstance().mapTopic(getCourseDef(), topic);
										if (mappedTopic != null) {
											// Every attribute is overwritten from the element, so
											// an attribute absent from the element is stored as
											// null rather than keeping its previous value.
											if (isTopicModified(mappedTopic, lastUpdate)) {

												mappedTopic.setBookmarked(topicElement.getBoolean("bookmarked", (Boolean) null));
												mappedTopic.setBookmarkColorIndex(topicElement.getInteger("bookmarkColorIndex",
														(Integer) null));
												mappedTopic.setSelected(topicElement.getBoolean("selected", (Boolean) null));
												mappedTopic.setProcessed(topicElement.getBoolean("processed", (Boolean) null));
												mappedTopic.setUserTopic(userTopic);
												mappedTopic.setLastAccess(topicElement.getDate("lastAccess", (Date) null));
												mappedTopic.setLastUpdate(lastUpdate);
												PersistenceManager.getInstance().getTopicDao().update(mappedTopic);
												log.debug(String.format(Locale.ENGLISH, "Updated topic: %s", title));
											}
										} else {
											log.warn("Could not find a mapping for topic: " + topic);
											continue;
										}
									}
									count++;
								}
								log.debug(String.format(Locale.ENGLISH, "Imported %d topic attributes of issue: %s",
										count, issue.getIssueId()));
								return null;
							}
						});
			} catch (Exception ex) {
				// Any failure rolls back the transaction and is rethrown, so saveIssue is not
				// reached for a partly applied document.
				String message = ExceptionFormatter.formatWithCauseLines(
						"Could not parse topic attributes of issue " + issue.getIssueId() + ": " + ex.getMessage(), ex);
				log.error(message, ex);
				throw new CheckedException("Error parsing topic attributes", ex);
			} finally {
			}
			saveIssue(mappedIssue, save);
		}
	}

}
