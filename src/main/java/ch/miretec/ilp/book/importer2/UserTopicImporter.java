/*
 * Imports user topics from an exported issue file into the issue that the current course maps the
 * source issue to. When forced, or when needsSync reports a change, importUserTopics runs
 * importTopic on each topic element of the source issue inside one database transaction, then
 * saves the target issue. importTopic finds or creates the matching topic in the target issue. It
 * rewrites that topic's state, content and links only when isTopicModified accepts the element's
 * last update. importedCount is shared by both methods for the log line.
 */
package ch.miretec.ilp.book.importer2;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.ByteData;
import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.xml.XmlDocument;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.book.course.CourseMappingManager;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Importer of user topics of the current course and issue.
 * 
 */
public class UserTopicImporter extends IssueSyncBase {
	private static Logger logger = Logger.getLogger(UserTopicImporter.class);
	/**
	 * Reset at the start of each transaction and raised once per handled topic element, whether
	 * the element changed anything or not.
	 */
	private int importedCount;
	

	public void importUserTopics(final ILPIssueDef sourceIssue, String filename, boolean setAttachedAsPrimary, final ILPCourseDef courseDef, boolean forceSync) throws CheckedException {
		setCourseDef(courseDef);
		// A null document or a rejected header ends the import quietly, without syncing or saving
		// the issue.
		final XmlDocument doc = super.loadDocument(filename, AuthSettings.getInstance().createCloudEncrypter());
		if (doc == null) {
			return;
		}

		if (!readHeader(doc)) {
			return;
		}
		
		// forceSync bypasses needsSync, so the file is imported even when the issue counts as up
		// to date.
		if (forceSync || needsSync(sourceIssue)) {
		
			logger.info(String.format(Locale.ENGLISH, "Importing userTopics for issue: %s", sourceIssue.getIssueId()));

			
			// Topics are looked up in the source issue but created and written in this mapped
			// issue. The two may be the same issue, which changes how importTopic picks topics and
			// parents.
			final ILPIssueDef targetIssue = CourseMappingManager.getInstance().mapIssue(getCourseDef(), sourceIssue);
			
			try {
				/*
				 * Create transaction and call method
				 */
				try {
					// Because all topics share one ORMLite transaction, an exception in any topic
					// rolls back the topics already written in this run.
					TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Object>() {
						public Void importAll() throws Exception {
							importedCount = 0;
							for (XmlElement elementTopic : getTopics(doc, sourceIssue)) {
								importTopic(elementTopic, sourceIssue, targetIssue);
							}
							logger.info(String.format(Locale.ENGLISH, "Imported %d user topics of issue: %s / %s into %s / %s", importedCount, sourceIssue.getIssueId(), sourceIssue.getReference(), targetIssue.getIssueId(), targetIssue.getReference()));
							return null;
						} // method
						@Override
						public Object call() throws Exception {
							return importAll();
						}
					});
				} catch (Exception e) {
					// Rethrowing means saveIssue below runs only after every topic was imported.
					String errMsg = ExceptionFormatter.formatWithCauseLines("Could not parse user topics of issue " + sourceIssue.getIssueId() + ": " + e.getMessage(), e);
					logger.error(errMsg);
					throw new CheckedException("Error parsing user topics", e);
				} 
			} finally {
				
			}

			saveIssue(targetIssue, setAttachedAsPrimary);
		}
	} // method


	/**
	 * Lookup and persistence errors are thrown unchanged so the caller's transaction can roll
	 * back.
	 */
	public ILPTopic importTopic(XmlElement elementTopic, ILPIssueDef sourceIssue, ILPIssueDef targetIssue) throws SchemaException, SQLException, IOException {
		
		BookRepository br = BookRepository.getInstance();
		
		/*
		 * Read (optional) values of element
		 */
		String title = elementTopic.getTextValue("title", null);
		String accessPath = elementTopic.getTextValue("accessPath", null);
		String reference = elementTopic.getTextValue("topicReference", null);
		String tag = elementTopic.getTextValue("tag", null);
		String mediaType = elementTopic.getTextValue("mediaType", null);
		Boolean userTopic = elementTopic.getBoolean("userTopic", null);
		

		ILPClassification.ClassificationType type;
		// For header versions above 1.005 a missing classificationType falls back to the type of
		// code 0, and for older files to the aspect type.
		if (version.floatValue() > 1.005) {
			type = ILPClassification.ClassificationType.get(elementTopic.getInteger("classificationType", ILPClassification.ClassificationType.get(0).getCode()));			
		} else {
			type = ILPClassification.ClassificationType.get(elementTopic.getInteger("classificationType", ILPClassification.ClassificationType.get(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_ASPECT.getCode()).getCode()));			
		}
		Integer order = elementTopic.getInteger("order", null);
		Integer subOrder = elementTopic.getInteger("subOrder", new Integer(0));
		Integer tabType = elementTopic.getInteger("type", ILPTopic.TopicType.TOPIC_TYPE_EDITABLE_HTML.getCode());
		Integer levelAttr = elementTopic.getInteger("level", null);
		Date lastUpdate = lastUpdateOf(elementTopic);		
		Boolean deleted = elementTopic.getBoolean("deleted", null);
		
		/*
		 * Find existing topic or create new one
		 */
		ILPTopic targetTopic = null, sourceTopic = null;

		// A reference wins over all other keys. Without one, the topic at the same order and
		// subOrder is tried, but for a non-user topic it is kept only if its title equals the
		// element's title. Otherwise the search uses title, access path, tag and user flag.
		if (StringUtils.isNotBlank(reference)) {
			targetTopic = br.getTopicByReference(reference, sourceIssue);
		} else {
			if (order != null) {
				targetTopic = br.getTopicByOrderAndSubOrder(order, subOrder, sourceIssue, true);
				if (targetTopic != null && !Boolean.TRUE.equals(userTopic) && !targetTopic.getTitle().equals(title)) {
					targetTopic = null;
				}
			}
			if (targetTopic == null) {
				targetTopic = br.findTopic(title, accessPath, tag, userTopic, sourceIssue);
			}
		}
		
		ILPTopic mappedTargetTopic = CourseMappingManager.getInstance().mapTopic(getCourseDef(), targetTopic);
		// A new topic is created when nothing was found or mapped. It is also created when the
		// issues differ and the mapping returned the found topic itself, so a source topic is
		// never reused for the target issue.
		if (mappedTargetTopic == null || (sourceIssue.equals(targetIssue) == false && targetTopic.equals(mappedTargetTopic))) {

			mappedTargetTopic = new ILPTopic();

			mappedTargetTopic.setTitle(title);
			mappedTargetTopic.setAccessPath(accessPath);
			mappedTargetTopic.setTag(tag);
			mappedTargetTopic.setReference(reference);
			mappedTargetTopic.setType(tabType);
		
			// The topic at the same order decides the parent. When the issues differ and it has no
			// mapping to a topic outside the source issue, the topic at that order in the target
			// issue is used instead.
			sourceTopic = br.getTopicByOrder(order, sourceIssue);
			ILPTopic mappedSourceTopic = CourseMappingManager.getInstance().mapTopic(getCourseDef(), sourceTopic);
			if (sourceIssue.equals(targetIssue) == false && (sourceTopic == null || mappedSourceTopic == null || sourceTopic.equals(mappedSourceTopic) || mappedSourceTopic.getIssue().equals(sourceIssue))) {
				mappedSourceTopic = br.getTopicByOrder(order, targetIssue);
			} 
			
			// Same level means a sibling, so its parent is shared. For example, an element at
			// level 2 beside a level 2 topic gets that topic's parent, while beside a level 1
			// topic it becomes that topic's child. With no topic at that order, the parent stays
			// null.
			if (mappedSourceTopic != null && mappedSourceTopic.getLevel().equals(levelAttr)) {
				mappedTargetTopic.setParent(mappedSourceTopic.getParent());
			} else {
				mappedTargetTopic.setParent(mappedSourceTopic);
			}
			
			mappedTargetTopic.setOrder(order);
			if (targetIssue.equals(sourceIssue) == false) {
				mappedTargetTopic.setSubOrder(subOrder);
			} else {
				mappedTargetTopic.setSubOrder(subOrder);
			}


			/*
			 * Import classification
			 */
			if (tag != null && tag.length() > 0 && type != null && type.getCode() > 0) {
				ILPClassification classification = br.findClassificationByName(type, tag, targetIssue.getCourse().getMandantId());
				if (classification != null) {
					mappedTargetTopic.addClassificationObject(classification);
				}
			}
		
			if (deleted != null && deleted.booleanValue() == true) {
				/* topic is deleted, no resource must be created */
			} else {
				/*
				 * Create the resource
				 */
				ILPResource resource = new ILPResource();
				resource.setIssue(targetIssue);
				resource.setMediaType(mediaType);				
				PersistenceManager.getInstance().getResourceDao().create(resource);
				mappedTargetTopic.setResource(resource);
			}

			mappedTargetTopic.setIssue(targetIssue);
			
			PersistenceManager.getInstance().getTopicDao().create(mappedTargetTopic);
		}

		// Content, flags and links are written only when isTopicModified accepts the element's
		// date, so an unchanged element is just counted.
		if (isTopicModified(mappedTargetTopic, lastUpdate)) {
			
			String content = elementTopic.getText();
			
			mappedTargetTopic.setLastAccess(elementTopic.getDate("lastAccess", null));
			mappedTargetTopic.setLastUpdate(lastUpdate);
			mappedTargetTopic.setType(tabType);
			mappedTargetTopic.setLevel(levelAttr);
			mappedTargetTopic.setTitle(title);				
			mappedTargetTopic.setBookmarked(elementTopic.getBoolean("bookmarked", null));
			mappedTargetTopic.setSelected(elementTopic.getBoolean("selected", null));
			mappedTargetTopic.setProcessed(elementTopic.getBoolean("processed", null));				
			mappedTargetTopic.setTopicDeleted(deleted);
			mappedTargetTopic.setUserTopic(userTopic);
			
			
			// A topic deleted here and not in the file (a restored backup) gets its resource again.
			if (mappedTargetTopic.getResource() == null && !Boolean.TRUE.equals(deleted)) {
				ILPResource resource = new ILPResource();
				resource.setIssue(targetIssue);
				resource.setMediaType(mediaType);
				PersistenceManager.getInstance().getResourceDao().create(resource);
				mappedTargetTopic.setResource(resource);
			}
			// A live topic gets the element's text as resource data in the resource's own media
			// type, plus the topic's update date. A topic marked deleted loses its resource row
			// instead.
			if (mappedTargetTopic.getResource() != null && !Boolean.TRUE.equals(mappedTargetTopic.getTopicDeleted())) {
				ByteData data = new ByteData(content);					
				mappedTargetTopic.getResource().fillData_mediaType(data, mappedTargetTopic.getResource().getMediaType(), null);				
				mappedTargetTopic.getResource().setLastUpdate(mappedTargetTopic.getLastUpdate());
			} else if  (mappedTargetTopic.getResource() != null && mappedTargetTopic.getTopicDeleted() != null && mappedTargetTopic.getTopicDeleted() == true) {
				PersistenceManager.getInstance().getResourceDao().delete(mappedTargetTopic.getResource());
				mappedTargetTopic.setResource(null);
			}

			
			
			/*
			 * Import (optional) links
			 */
			List<XmlElement> elementLinks = getLinkElements(elementTopic);
			
			/* delete any existing links first */
			if (mappedTargetTopic.getLinks() != null) {
				// The ORMLite iterator holds an open database cursor, so it is closed in finally
				// even when removing a link fails.
				CloseableIterator<ILPLink> linkIterator = mappedTargetTopic.getLinks().closeableIterator();
				try {
					while (linkIterator.hasNext()) {
						ILPLink link = linkIterator.next();
						mappedTargetTopic.removeLinksObject(link);
						PersistenceManager.getInstance().getTopicDao().update(mappedTargetTopic);
					}
				} finally {
					if (linkIterator != null) {
						linkIterator.close();
					}
				}
			}


			/* now create new links */	
			for (XmlElement elementLink : elementLinks) {
				ILPLink link = new ILPLink();
				
				// Missing attributes fall back to an empty name and URL and to the local image
				// link type.
				link.setName(elementLink.getTextValue("name", ""));
				Integer typeAttr = elementLink.getInteger("type", ILPLink.LinkType.LINK_TYPE_IMAGE_LOCAL.getCode());
				link.setLinkType(ILPLink.LinkType.get(typeAttr));
				link.setUrl(elementLink.getTextValue("url", ""));
				link.setCreationDate(elementLink.getDate("creationDate", null));
				
				link.setTopic(mappedTargetTopic);

				PersistenceManager.getInstance().getLinkDao().create(link);
			}
			
			// The resource is updated before the topic, so both carry the new content when the
			// transaction commits.
			if (mappedTargetTopic.getResource() != null) {
				PersistenceManager.getInstance().getResourceDao().update(mappedTargetTopic.getResource());
			}
			PersistenceManager.getInstance().getTopicDao().update(mappedTargetTopic);
			logger.debug(String.format(Locale.ENGLISH, "Updated user topic: %s", title));
		} 

		importedCount++;
		return mappedTargetTopic;
	} // method
	
	
}
