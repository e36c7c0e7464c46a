/*
 * Maps one row of table ZILPTOPIC to a topic through ORMLite, holding its title, its place in a
 * tree (parent, level, order, sub-order), per-user flags and links to an issue, a resource and an
 * alias target. Getters for foreign references detect rows that look only partly loaded (issue or
 * id still null, resource data null) and refresh them through the DAOs from PersistenceManager
 * before returning them. Collection getters ask the topic DAO to create an empty foreign
 * collection on first use. Classifications and referenced resources are kept in join rows created
 * through DAOs and read back through BookRepository. Title helpers build and compare display
 * titles from title and accessPath.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

@SuppressWarnings("serial")
@DatabaseTable(tableName = ILPTopic.TABLE_NAME)
public class ILPTopic extends AbstractSharingModel {

	private static Logger logger = Logger.getLogger(ILPTopic.class);

	/**
	 * These column names are public so that query code can use the same names as the field
	 * annotations below.
	 */
	public static final String TABLE_NAME = "ZILPTOPIC";
	public static final String TOPICDELETED_FIELD_NAME = "ZTOPICDELETED";
	public static final String BOOKMARKED_FIELD_NAME = "ZBOOKMARKED";
	public static final String BOOKMARK_COLOR_INDEX_FIELD_NAME = "ZBOOKMARKCOLORINDEX";
	public static final String PROCESSED_FIELD_NAME = "ZPROCESSED";
	public static final String SELECTED_FIELD_NAME = "ZSELECTED";
	public static final String USERTOPIC_FIELD_NAME = "ZUSERTOPIC";
	public static final String TITLE_FIELD_NAME = "ZTITLE";
	public static final String TITLEFIRSTLETTER_FIELD_NAME = "ZTITLEFIRSTLETTER";
	public static final String TAG_FIELD_NAME = "ZTAG";
	public static final String ACCESSPATH_FIELD_NAME = "ZACCESSPATH";
	public static final String LEVEL_FIELD_NAME = "ZLEVEL";
	public static final String ORDER_FIELD_NAME = "ZORDER";
	public static final String SUB_ORDER_FIELD_NAME = "ZSUBORDER";
	public static final String TYPE_FIELD_NAME = "ZTYPE";
	public static final String REFERENCE_FIELD_NAME = "ZREFERENCE";
	public static final String PAGENUMBER_FIELD_NAME = "ZPAGENUMBER";
	public static final String LASTACCESS_FIELD_NAME = "ZLASTACCESS";
	public static final String LASTUPDATE_FIELD_NAME = "ZLASTUPDATE";
	public static final String PARENT_FK_FIELD_NAME = "ZPARENT";
	public static final String RESOURCE_FK_FIELD_NAME = "ZRESOURCE";
	public static final String ISSUE_FK_FIELD_NAME = "ZISSUE";
	public static final String ALIASFOR_FIELD_NAME = "ZALIASFOR";
	public static final String AREF_FIELD_NAME = "ZAREF";
	public static final String HIDDEN_FIELD_NAME = "ZHIDDEN";

	/**
	 * The integer code of each constant is what gets stored in the ZTYPE column.
	 */
	public static enum TopicType {
		TOPIC_TYPE_STATIC_HTML(0), TOPIC_TYPE_EDITABLE_HTML(1), TOPIC_TYPE_LINK(2),

		@Deprecated
		TOPIC_TYPE_SHARED_STATIC_HTML(3),

		@Deprecated
		TOPIC_TYPE_SHARED_LINK(4);

		private int code;

		/**
		 * Filled once in the static block; both get methods return null for a code with no
		 * constant, e.g. 7.
		 */
		private static final Map<Integer, TopicType> lookup = new HashMap<Integer, TopicType>();
		static {
			for (TopicType s : EnumSet.allOf(TopicType.class))
				lookup.put(s.getCode(), s);
		}

		public int getCode() {
			return code;
		}

		private TopicType(int code) {
			this.code = code;
		}

		final public static TopicType get(int code) {
			return lookup.get(code);
		}

		/**
		 * Integer.parseInt throws NumberFormatException for non-numeric input; "2" resolves to
		 * TOPIC_TYPE_LINK.
		 */
		final public static TopicType get(String code) {
			final int iCode = Integer.parseInt(code);
			return lookup.get(iCode);
		}
	}

	@DatabaseField(columnName = TITLE_FIELD_NAME, canBeNull = true, index = true)
	private String title;

	/**
	 * Derived by setTitle from the title's first character, so writing it directly through its
	 * setter lets it drift from the title.
	 */
	@DatabaseField(columnName = TITLEFIRSTLETTER_FIELD_NAME, canBeNull = true, index = true)
	private String titleFirstLetter;

	@DatabaseField(columnName = TAG_FIELD_NAME, canBeNull = true, index = true)
	private String tag;

	@DatabaseField(columnName = ACCESSPATH_FIELD_NAME, canBeNull = true, index = true)
	private String accessPath;

	@DatabaseField(columnName = LEVEL_FIELD_NAME, index = true, canBeNull = true)
	private Integer level;

	@DatabaseField(columnName = ORDER_FIELD_NAME, index = true, canBeNull = true)
	private Integer order;

	@DatabaseField(columnName = REFERENCE_FIELD_NAME, canBeNull = true, index = true)
	private String reference;

	@DatabaseField(columnName = LASTACCESS_FIELD_NAME, canBeNull = true)
	private DateTime lastAccess;

	@DatabaseField(columnName = LASTUPDATE_FIELD_NAME, canBeNull = true)
	private DateTime lastUpdate;

	/**
	 * foreignAutoRefresh loads the parent when this row is read; getParent refreshes it again if
	 * its issue is still missing.
	 */
	@DatabaseField(columnName = PARENT_FK_FIELD_NAME, index = true, foreign = true, foreignAutoRefresh = true)
	private ILPTopic parent;

	@DatabaseField(columnName = ALIASFOR_FIELD_NAME, index = true, foreign = true, foreignAutoRefresh = true)
	private ILPTopic aliasFor;

	@ForeignCollectionField(orderColumnName = ORDER_FIELD_NAME)
	private ForeignCollection<ILPTopic> aliases;

	/**
	 * maxForeignAutoRefreshLevel = 3 allows the issue and the foreign objects it holds to be
	 * auto-loaded up to three levels deep.
	 */
	@DatabaseField(columnName = ISSUE_FK_FIELD_NAME, index = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPIssueDef issue;

	/**
	 * Not auto-refreshed; getResource loads the full row lazily when the data is still null.
	 */
	@DatabaseField(columnName = RESOURCE_FK_FIELD_NAME, index = true, foreign = true)
	private ILPResource resource;

	@DatabaseField(canBeNull = true, columnName = BOOKMARKED_FIELD_NAME, index = true)
	private Boolean bookmarked;

	@DatabaseField(canBeNull = true, columnName = BOOKMARK_COLOR_INDEX_FIELD_NAME, index = true)
	private Integer bookmarkColorIndex;

	@DatabaseField(canBeNull = true, columnName = PROCESSED_FIELD_NAME, index = true)
	private Boolean processed;

	@DatabaseField(canBeNull = true, columnName = SELECTED_FIELD_NAME, index = true)
	private Boolean selected;

	@DatabaseField(canBeNull = true, columnName = USERTOPIC_FIELD_NAME, index = true)
	private Boolean userTopic;

	@DatabaseField(canBeNull = true, columnName = SUB_ORDER_FIELD_NAME)
	private Integer subOrder;

	@DatabaseField(canBeNull = true, columnName = PAGENUMBER_FIELD_NAME, index = true)
	private String pageNumber;

	/**
	 * Must not be null in the database; getTopicType falls back to static HTML only for an unsaved
	 * null.
	 */
	@DatabaseField(canBeNull = false, columnName = TYPE_FIELD_NAME, index = true)
	private Integer type;

	@DatabaseField(canBeNull = true, columnName = TOPICDELETED_FIELD_NAME, index = true)
	private Boolean topicDeleted;

	@DatabaseField(canBeNull = true, columnName = AREF_FIELD_NAME, index = false)
	private String aref;

	@DatabaseField(canBeNull = true, columnName = HIDDEN_FIELD_NAME, index = true)
	private Boolean hidden;

	@ForeignCollectionField
	private ForeignCollection<ILPAttribute> attributes;

	@ForeignCollectionField(orderColumnName = ORDER_FIELD_NAME)
	private ForeignCollection<ILPTopic> children;

	@ForeignCollectionField(orderColumnName = "ZNODEINDEX")
	private ForeignCollection<ILPNote> notes;

	@ForeignCollectionField(orderColumnName = "ZCREATIONDATE")
	private ForeignCollection<ILPLink> links;

	/**
	 * The is-form treats a null column as false, while getBookmarked returns the raw value, which
	 * may be null; the other flags below follow the same pattern.
	 */
	public Boolean isBookmarked() {
		return bookmarked != null ? bookmarked : false;
	}

	public Boolean getBookmarked() {
		return bookmarked;
	}

	public void setBookmarked(Boolean bookmarked) {
		this.bookmarked = bookmarked;
	}

	public Integer getBookmarkColorIndex() {
		return bookmarkColorIndex;
	}

	public void setBookmarkColorIndex(Integer bookmarkColorIndex) {
		this.bookmarkColorIndex = bookmarkColorIndex;
	}

	public Boolean isProcessed() {
		return processed != null ? processed : false;
	}

	public Boolean getProcessed() {
		return processed;
	}

	public void setProcessed(Boolean processed) {
		this.processed = processed;
	}

	public Boolean isSelected() {
		return selected != null ? selected : false;
	}

	/**
	 * Unlike the other Boolean getters, this delegates to isSelected and so never returns null.
	 */
	public Boolean getSelected() {
		return isSelected();
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public Boolean isUserTopic() {
		return userTopic != null ? userTopic : false;
	}

	public Boolean getUserTopic() {
		return userTopic;
	}

	public void setUserTopic(Boolean userTopic) {
		this.userTopic = userTopic;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The first character is upper-cased and passed through TextUtils.normalizeLetter, so "apple"
	 * stores the normalized form of "A"; a null or empty title stores "" as the first letter.
	 */
	public void setTitle(String title) {
		if ((title != null) && (title.length() > 0))
			setTitleFirstLetter(TextUtils.normalizeLetter(title.substring(0, 1).toUpperCase()));
		else
			setTitleFirstLetter("");
		this.title = title;
	}

	public String getTitleFirstLetter() {
		return titleFirstLetter;
	}

	public void setTitleFirstLetter(String titleFirstLetter) {
		this.titleFirstLetter = titleFirstLetter;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getAccessPath() {
		return accessPath;
	}

	public void setAccessPath(String accessPath) {
		this.accessPath = accessPath;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public DateTime getLastAccess() {
		return lastAccess;
	}

	public void setLastAccess(DateTime lastAccess) {
		this.lastAccess = lastAccess;
	}

	/**
	 * Wraps a java.util.Date in a Joda DateTime; a null Date clears the field.
	 */
	public void setLastAccess(Date lastAccess) {
		this.lastAccess = lastAccess != null ? new DateTime(lastAccess) : null;
	}

	public DateTime getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(DateTime lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate != null ? new DateTime(lastUpdate) : null;
	}

	/**
	 * A parent without an issue is treated as partly loaded and is refreshed from the topic DAO;
	 * if that fails, the error is only logged and the same parent object is returned.
	 */
	public ILPTopic getParent() {
		if ((parent != null) && (parent.getIssue() == null)) {

			// Additional check to ensure parent has issue assigned
			try {
				PersistenceManager.getInstance().getTopicDao().refresh(parent);
			} catch (java.sql.SQLException e) {
				logger.error("Could not refresh parent topic on: " + this);
			}
		}

		return parent;
	}

	public void setParent(ILPTopic parent) {
		this.parent = parent;
	}

	/**
	 * Goes through getAliasFor, so this check can trigger a database refresh.
	 */
	public boolean isAliasTopic() {
		return getAliasFor() != null;
	}

	public ILPTopic getAliasFor() {
		if ((aliasFor != null) && (aliasFor.getIssue() == null)) {

			// Additional check to ensure aliasFor has issue assigned
			try {
				PersistenceManager.getInstance().getTopicDao().refresh(aliasFor);
			} catch (java.sql.SQLException e) {
				logger.error("Could not refresh aliasFor topic on: " + this);
			}
		}

		return aliasFor;
	}

	public void setAliasFor(ILPTopic aliasFor) {
		this.aliasFor = aliasFor;
	}

	/**
	 * A null collection is filled with an empty ORMLite foreign collection assigned by field name,
	 * so the string "aliases" must match the field name. On SQLException the error is logged, an
	 * internal-error message is shown and null is returned.
	 */
	public ForeignCollection<ILPTopic> getAliases() {
		if (aliases == null)
			try {
				PersistenceManager.getInstance().getTopicDao().assignEmptyForeignCollection(this, "aliases");
				aliases.refreshCollection();
			} catch (SQLException ex) {
				logger.error("Could not create empty foreign collection for topic.aliases", ex);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}
		return aliases;
	}

	public void setAliases(ForeignCollection<ILPTopic> aliases) {
		this.aliases = aliases;
	}

	/**
	 * A non-null issue with a null issueId is taken as unloaded and refreshed through the
	 * issue-def DAO. If the id is still null afterwards, a dangling-issue warning is logged; the
	 * object is returned either way.
	 */
	public ILPIssueDef getIssue() {
		if ((issue != null) && (issue.getIssueId() == null)) {

			// Additional check to ensure issue is properly referenced
			try {
				PersistenceManager.getInstance().getIssueDefDao().refresh(issue);
			} catch (java.sql.SQLException ex) {
				logger.error("Could not refresh issue: " + issue + " for topic: " + this);
			}

			if (issue.getIssueId() == null)
				logger.warn("Topic has a dangling issue: " + this);
			else
				logger.info("Refetched issue of topic: " + this);
		}

		return issue;
	}

	public void setIssue(ILPIssueDef issue) {
		this.issue = issue;
	}

	/**
	 * An alias topic returns the resource of the topic it points to, following aliasFor again if
	 * that topic is itself an alias. Otherwise a resource with null data is refreshed, and a
	 * refresh failure is logged while the unrefreshed resource is still returned.
	 */
	public ILPResource getResource() {

		if (isAliasTopic()) {
			return getAliasFor().getResource();
		}

		try {
			if ((resource != null) && (resource.getData() == null)) {
				PersistenceManager.getInstance().getResourceDao().refresh(resource);
			}

		} catch (SQLException e) {
			String err = String.format(Locale.ENGLISH, "Cannot refresh ILPTopic. Message: %s", e);
			logger.error(err);
		}

		return resource;
	}

	public void setResource(ILPResource resource) {
		this.resource = resource;
	}

	public ForeignCollection<ILPAttribute> getAttributes() {
		if (attributes == null)
			try {
				PersistenceManager.getInstance().getTopicDao().assignEmptyForeignCollection(this, "attributes");
				attributes.refreshCollection();
			} catch (SQLException ex) {
				logger.error("Could not create empty foreign collection for topic.attributes", ex);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}
		return attributes;
	}

	public void setAttributes(ForeignCollection<ILPAttribute> attributes) {
		this.attributes = attributes;
	}

	public ForeignCollection<ILPTopic> getChildren() {
		if (children == null)
			try {
				PersistenceManager.getInstance().getTopicDao().assignEmptyForeignCollection(this, "children");
				children.refreshCollection();
			} catch (SQLException ex) {
				logger.error("Could not create empty foreign collection for topic.children", ex);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}
		return children;
	}

	public void setChildren(ForeignCollection<ILPTopic> children) {
		this.children = children;
	}

	public ForeignCollection<ILPNote> getNotes() {
		if (notes == null)
			try {
				PersistenceManager.getInstance().getTopicDao().assignEmptyForeignCollection(this, "notes");
				notes.refreshCollection();
			} catch (SQLException ex) {
				logger.error("Could not create empty foreign collection for topic.notes", ex);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}
		return notes;
	}

	public void setNotes(ForeignCollection<ILPNote> notes) {
		this.notes = notes;
	}

	@Override
	public ForeignCollection<ILPSharing> getSharings() {
		if (sharings == null)
			try {
				PersistenceManager.getInstance().getTopicDao().assignEmptyForeignCollection(this, "sharings");
				sharings.refreshCollection();
			} catch (SQLException ex) {
				logger.error("Could not create empty foreign collection for sharings", ex);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}
		return sharings;
	}

	public ForeignCollection<ILPLink> getLinks() {
		if (this.links == null)
			try {
				PersistenceManager.getInstance().getTopicDao().assignEmptyForeignCollection(this, "links");
				links.refreshCollection();
			} catch (SQLException ex) {
				logger.error("Could not create empty foreign collection for topic.links", ex);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}
		return links;
	}

	public void setLinks(ForeignCollection<ILPLink> Links) {
		this.links = Links;
	}

	public void removeLinksObject(ILPLink lnk) {
		// Uses getLinks so that the collection exists; in ORMLite, removing from a foreign
		// collection also deletes the row from the database.
		this.getLinks().remove(lnk);
	}

	/**
	 * Writes a new join row every time, with no duplicate check; linkWithClassificationType_name
	 * checks for an existing link before calling this.
	 */
	public void addClassificationObject(ILPClassification classification) throws java.sql.SQLException {
		ILPTopic_Classification topic_Classification = new ILPTopic_Classification(this, classification);
		PersistenceManager.getInstance().getTopicClassificationDao().create(topic_Classification);
	}

	/**
	 * First checks whether this topic already has a classification of that type and name. If not,
	 * it looks one up within the mandant of the issue's course and creates it with that mandant
	 * and language when none exists, then adds the join row. Any exception, including a null issue
	 * or course, is logged as a warning and swallowed.
	 */
	public void linkWithClassificationType_name(ILPClassification.ClassificationType classificationType, String name) {
		try {
			if (BookRepository.getInstance().findTopicClassificationByName(classificationType, name, this) == null) {

				ILPClassification classification = BookRepository.getInstance().findClassificationByName(classificationType, name,
						getIssue().getCourse().getMandantId());

				if (classification == null) {
					// create classification
					classification = new ILPClassification();
					classification.setType(classificationType.getCode());
					classification.setName(name);
					classification.setMandantId(this.getIssue().getCourse().getMandantId());
					classification.setLanguageCode(this.getIssue().getCourse().getLanguageCode());
					PersistenceManager.getInstance().getClassificationDao().create(classification);
				}

				// Add classification if it does not exist
				addClassificationObject(classification);
			}
		} catch (Exception ex) {
			logger.warn("Could not link topic with classification: " + name, ex);
		}
	}

	/**
	 * Returns null rather than an empty list when the repository throws SchemaException.
	 */
	public List<ILPClassification> getClassifications() {
		try {
			return BookRepository.getInstance().findTopicClassifications(this);
		} catch (SchemaException f_) {
			logger.error("Could not get classifications of topic: " + this, f_);
		}
		return null;
	}

	public boolean hasClassification(ILPClassification classification) {
		try {
			// Matches by classification type and name, not by object identity or primary key.
			return BookRepository.getInstance().findTopicClassificationByName(classification.getClassificationType(), classification.getName(), this) != null;
		} catch (SchemaException f_) {
			logger.error("Could not get classifications of topic: " + this, f_);
		}
		return false;
	}

	/**
	 * Like addClassificationObject, this creates a join row without checking for an existing one.
	 */
	public void addReferencedResourceObject(ILPResource referencedResource) throws java.sql.SQLException {
		ILPTopic_Resource topic_Resource = new ILPTopic_Resource(this, referencedResource);
		PersistenceManager.getInstance().getTopicResourceDao().create(topic_Resource);
	}

	public List<ILPResource> getReferencedResources() {
		try {
			return BookRepository.getInstance().getReferencedResources(this);
		} catch (SchemaException f_) {
			logger.error("Could not get referenced resources of topic");
		}
		// Null on SchemaException, as in getClassifications.
		return null;
	}

	public boolean hasReferencedResource(ILPResource resource) {
		try {
			// Membership is decided by ILPResource.equals through List.contains.
			return BookRepository.getInstance().getReferencedResources(this).contains(resource);
		} catch (SchemaException f_) {
			logger.error("Could not get referenced resources of topic");
		}
		return false;
	}

	public Integer getSubOrder() {
		return subOrder;
	}

	public void setSubOrder(Integer subOrder) {
		this.subOrder = subOrder;
	}

	public String getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(String pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * topicType must be non-null, since its code is read without a check.
	 */
	public void setTopicType(TopicType topicType) {
		type = topicType.getCode();
	}

	/**
	 * A null type gives TOPIC_TYPE_STATIC_HTML, but a stored code with no constant gives null.
	 */
	public TopicType getTopicType() {
		if (type != null)
			return TopicType.get(type);
		else
			return TopicType.TOPIC_TYPE_STATIC_HTML;
	}

	public Boolean getTopicDeleted() {
		return topicDeleted;
	}

	public boolean isTopicDeleted() {
		return topicDeleted != null ? topicDeleted : false;
	}

	public void setTopicDeleted(Boolean topicDeleted) {
		this.topicDeleted = topicDeleted;
	}

	/**
	 * If the title starts with accessPath, every occurrence of accessPath is removed and the
	 * result trimmed: accessPath "1.2" and title "1.2 Intro" give "Intro". title must be non-null
	 * whenever accessPath is set.
	 */
	public String getPlainTitle() {
		String localTitle = title;

		if ((accessPath != null) && localTitle.startsWith(accessPath))
			localTitle = localTitle.replace(accessPath, "").trim();

		return localTitle;
	}

	/**
	 * Prefixes accessPath and a space unless the title already starts with it: accessPath "1.2"
	 * and title "Intro" give "1.2 Intro".
	 */
	public String getFullTitle() {
		String localTitle = title;

		if ((accessPath != null) && (!localTitle.startsWith(accessPath))) {
			localTitle = String.format("%s %s", accessPath, title);
		}
		return localTitle;
	}

	/**
	 * Title "Intro" with subOrder 3 gives "Intro - 3", the pattern isDerivedTopic recognizes.
	 */
	public String buildTitleForSibling(int subOrder) {
		return String.format("%s - %d", title, subOrder);
	}

	/**
	 * True when the other title equals this one, or starts with it and the rest yields non-blank
	 * digits after " - ". With this title "Intro": "Intro - 3" is true, "Intro - " is false
	 * because the captured group is empty, and "Introduction" is false. This topic's own title
	 * must be non-null.
	 */
	public boolean isDerivedTopic(ILPTopic topic) {
		if ((topic != null) && (topic.title != null)) {
			if (topic.title.startsWith(title)) {
				String remain = TextUtils.substringAfter(topic.title, title);
				if (StringUtils.isNotBlank(TextUtils.regexGroup1(remain, " - ([0-9]*)")) || topic.title.equals(title))
					return true;
				else
					return false;
			}
		}
		return false;
	}

	public String getAref() {
		return aref;
	}

	public void setAref(String aref) {
		this.aref = aref;
	}

	public Boolean getHidden() {
		return hidden;
	}

	public boolean isHidden() {
		return hidden != null ? hidden : false;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	@Override
	public String toString() {
		return "ILPTopic [" + accessPath + " " + title + ", reference=" + reference + ", pk=" + pk + ", issue=" + issue + "]";
	}
}
