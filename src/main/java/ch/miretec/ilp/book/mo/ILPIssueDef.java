package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.auth.LicenseFactory.AuthorizationState;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.BookConstants.ContentState;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Course Issue.
 */
@DatabaseTable(tableName = ILPIssueDef.TABLE_NAME)
public class ILPIssueDef extends AbstractCoreDataModel {
    public static final String TABLE_NAME = "ZILPISSUEDEF";
    /**
     * The issue id column is non-null, so an issue built with the no-arg constructor needs
     * setIssueId before it is created.
     */
    public static final String ISSUEID_FIELD_NAME = "ZISSUEID";

    private static Logger logger = Logger.getLogger(ILPIssueDef.class);

    /**
     * Uniquely identifies the issue inside a course
     */
    @DatabaseField(columnName = ISSUEID_FIELD_NAME, canBeNull = false, index = true)
    private String issueId;

    /**
     * The reference code of the issue.
     */
    public static final String REFERENCE_FIELD_NAME = "ZREFERENCE";
    @DatabaseField(columnName = REFERENCE_FIELD_NAME, canBeNull = true, index = true)
    private String reference;

    public static final String AUTH_STATE_FIELD_NAME = "ZAUTHSTATE";
    @DatabaseField(columnName = AUTH_STATE_FIELD_NAME, canBeNull = true, index = true)
    private Integer authState;

    public static final String CONTENT_STATE_FIELD_NAME = "ZCONTENTSTATE";
    @DatabaseField(columnName = CONTENT_STATE_FIELD_NAME, canBeNull = true, index = true)
    private Integer contentState;

    /**
     * Abstract
     */
    public static final String ABSTRACT_FK_FIELD_NAME = "ZABSTRACT";
    /**
     * No auto refresh is set here, so only the id of the abstract is filled after a query.
     * getIlpAbstract loads the rest when needed.
     */
    @DatabaseField(columnName = ABSTRACT_FK_FIELD_NAME, foreign = true, index = true)
    private ILPAbstract ilpAbstract;

    /**
     * The course
     */
    public static final String COURSE_FK_FIELD_NAME = "ZCOURSE";
    /**
     * Loading an issue also loads its course, up to three levels deep. The course is used by
     * getIssueNumber, issuePostfix, buildMd5, isForceLoad, equals and hashCode.
     */
    @DatabaseField(columnName = COURSE_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
    private ILPCourseDef course;

    /**
     * List of resources
     */
    @ForeignCollectionField
    private ForeignCollection<ILPResource> resources;

    /**
     * List of topics
     */
    @ForeignCollectionField(orderColumnName = ORDER_FIELD_NAME)
    private ForeignCollection<ILPTopic> topics;

    /**
     * List of exercises
     */
    @ForeignCollectionField(orderColumnName = ORDER_FIELD_NAME)
    private ForeignCollection<ILPExercise> exercises;


    /**
     * List of common attributes
     */
    @ForeignCollectionField
    private ForeignCollection<ILPAttribute> attributes;


    /**
     * The title of the issue.
     */
    public static final String TITLE_FIELD_NAME = "ZTITLE";
    @DatabaseField(columnName = TITLE_FIELD_NAME, canBeNull = true, index = true)
    private String title;


    /**
     * The order of the issue.
     */
    public static final String ORDER_FIELD_NAME = "ZORDER";
    @DatabaseField(columnName = ORDER_FIELD_NAME, canBeNull = true, index = true)
    private Integer order;


    public static final String PRINTCODE_FIELD_NAME = "ZPRINTCODE";
    /**
     * The print code.
     */
    @DatabaseField(columnName = PRINTCODE_FIELD_NAME, canBeNull = true)
    private String printCode;


    public static final String AUTHOR_FIELD_NAME = "ZAUTHORS";
    /**
     * The Authors.
     */
    @DatabaseField(columnName = AUTHOR_FIELD_NAME, canBeNull = true)
    private String authors;


    public static final String AVAILABLEFORDOWNLOAD_FIELD_NAME = "ZAVAILABLEFORDOWNLOAD";
    /**
     * True if issue is available for download
     */
    @DatabaseField(columnName = AVAILABLEFORDOWNLOAD_FIELD_NAME, canBeNull = true)
    private Boolean availableForDownload;


    public static final String DOWNLOADURL_FIELD_NAME = "ZDOWNLOADURL";
    /**
     * The download URL if this ILPIssueDef can be downloaded.
     */
    @DatabaseField(columnName = DOWNLOADURL_FIELD_NAME, canBeNull = true)
    private String downloadUrl;


    public static final String VERSION_FIELD_NAME = "ZVERSION";
    /**
     * The version of this ebook as string.
     */
    @DatabaseField(columnName = VERSION_FIELD_NAME, canBeNull = true)
    private String version;


    public static final String PUBLISHDATE_FIELD_NAME = "ZPUBLISHDATE";
    /**
     * The date the issue was published.
     */
    @DatabaseField(columnName = PUBLISHDATE_FIELD_NAME, canBeNull = true)
    private DateTime publishDate;


    public static final String LASTUPDATE_FIELD_NAME = "ZLASTUPDATE";
    /**
     * The date the issue was last updated.
     */
    @DatabaseField(columnName = LASTUPDATE_FIELD_NAME, canBeNull = true)
    private DateTime lastUpdate;

    public static final String EBOOKDATE_FIELD_NAME = "ZEBOOKDATE";
    /**
     * The date of the ebook.
     */
    @DatabaseField(columnName = EBOOKDATE_FIELD_NAME, canBeNull = true)
    private DateTime ebookDate;


    public static final String TOUCHDATE_FIELD_NAME = "ZTOUCHDATE";
    /**
     * The date the issue was touched.
     */
    @DatabaseField(columnName = TOUCHDATE_FIELD_NAME, canBeNull = true, index = true)
    private DateTime touchDate;


    public static final String LASTSYNC_FIELD_NAME = "ZLASTSYNC";
    /**
     * The date of the last synchronization.
     */
    @DatabaseField(columnName = LASTSYNC_FIELD_NAME, canBeNull = true)
    private DateTime lastSync;


    public static final String DEFERRED_SYNC_FIELD_NAME = "ZDEFERREDSYNC";
    /**
     * True if this ILPIssueDef requires a synchronization.
     */
    @DatabaseField(columnName = DEFERRED_SYNC_FIELD_NAME, canBeNull = true, index = true)
    private Boolean deferredSync;


    public static final String TAG_FIELD_NAME = "ZTAG";
    /**
     * A tag (arbitrary string).
     */
    @DatabaseField(columnName = TAG_FIELD_NAME, canBeNull = true, index = true)
    private String tag;


    public static final String DEFAULTISSUE_FIELD_NAME = "ZDEFAULTISSUE";
    /**
     * True if this ILPIssueDef is the default issue (preferred).
     */
    @DatabaseField(columnName = DEFAULTISSUE_FIELD_NAME, canBeNull = true, index = true)
    private Boolean defaultIssue;


    public static final String MD5_FIELD_NAME = "ZMD5";
    /**
     * The md5 checksum of this ILPIssueDef.
     */
    @DatabaseField(columnName = MD5_FIELD_NAME, canBeNull = true)
    private String md5;

    /**
     * The (optional) properties of this book.
     */
    private Properties bookProperties;

    /**
     * //--------------------------------------------------
     * Regular constructors.
     * //--------------------------------------------------
     */

    /**
     * DO NOT USE. Required for ORMLite to construct an instance.
     */
    public ILPIssueDef() {
    }

    /**
     * The course stays null here. getIssueNumber, buildMd5 and isForceLoad need it set first.
     */
    public ILPIssueDef(String issueId) {
        this.issueId = issueId;
    }

    public ILPIssueDef(String issueId, String reference) {
        this.issueId = issueId;
        this.reference = reference;
    }

    /**
     * @return The number of this issue inside the course.
     * @see #issuePostfix
     */
    public int getIssueNumber() {
        // Extracts the part of the issue id after the course id and returns it as int.
        try {
            // Example: course id "ABC" and issue id "ABC12" leave "12", which gives 12. Any
            // failure, such as a null course or a non-numeric postfix like "12a", is logged and
            // returns 0. So 0 cannot be told apart from an issue actually numbered 0.
            String coursePrefix = this.getCourse().getCourseId();
            String issuePrefix = TextUtils.substringAfter(this.getIssueId(), coursePrefix);
            return Integer.parseInt(issuePrefix);
        } catch (Exception e) {
            logger.error("Could not extract issueNumber from: " + this.getIssueId());
            return 0;
        }
    }

    /**
     * @return The postfix for this issue, in short form.
     * <br>Usually, returns the same value as getIssueNumber, however might return other values
     * if the postfix cannot be interpreted as a number.
     * @see #getIssueNumber
     */
    public String issuePostfix() {
        // Extracts the part of the issue id after the course id and returns it as string.
        String issuePrefix = this.getIssueId();
        // The course is read outside the try, so a null course throws instead of falling back.
        // Only a failure inside substringAfter returns the full issue id.
        String coursePrefix = this.getCourse().getCourseId();
        try {
            return TextUtils.substringAfter(issuePrefix, coursePrefix);
        } catch (Exception e) {
            logger.error("Could not extract issuePostfix from: " + this.getIssueId());
            return issuePrefix;
        }
    }


    /**
     * //--------------------------------------------------
     * Default getters.
     * //--------------------------------------------------
     */
    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getPrintCode() {
        return printCode;
    }

    public void setPrintCode(String printCode) {
        this.printCode = printCode;
    }

    /**
     * //--------------------------------------------------
     * Helper functions.
     * //--------------------------------------------------
     */

    /**
     * Returns the ISBN attribute.
     *
     * @return The isbn code, if available, otherwise null.
     */
    public String getIsbn() {
        String defaultValue = null;
        // A blank "isbn" attribute counts as missing, so this returns null, not an empty string.
        return this.attributeStringForKey_defaultValue("isbn", defaultValue);
    }

    /**
     * The isbn or reference, whatever one is set.
     *
     * @return The isbn or reference, whatever one is set.
     */
    public String getIsbnOrReference() {
        // The ISBN takes precedence. A blank but non-null reference is still returned as is; only
        // null falls through to "-".
        if (StringUtils.isNotBlank(this.getIsbn())) {
            return this.getIsbn();
        }
        if (this.getReference() != null) {
            return this.getReference();
        }
        return "-";
    }

    /**
     * //--------------------------------------------------
     * Getters and setters for availability of this ILPIssueDefs ebook.
     * //--------------------------------------------------
     */


    /**
     * True if this ILPIssueDefs ebook is available for download.
     * @return Is this issue available for download?
     */
    public Boolean isAvailableForDownload() {
        // A null flag counts as false, so this never returns null.
        return (this.availableForDownload != null && this.availableForDownload);
    }

    public void setAvailableForDownload(Boolean availableForDownload) {
        this.availableForDownload = availableForDownload;
    }


    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public DateTime getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(DateTime publishDate) {
        this.publishDate = publishDate;
    }

    public void setPublishDate(Date date) {
        if (date == null) {
            this.publishDate = null;
        } else {
            this.publishDate = new DateTime(date);
        }
    }

    /**
     * //--------------------------------------------------
     * Last update
     * //--------------------------------------------------
     */

    public DateTime getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(DateTime lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setLastUpdate(Date date) {
        if (date == null) {
            this.lastUpdate = null;
        } else {
            this.lastUpdate = new DateTime(date);
        }
    }

    /**
     * //--------------------------------------------------
     * Ebook date
     * //--------------------------------------------------
     */

    public DateTime getEbookDate() {
        return ebookDate;
    }

    public void setEbookDate(DateTime ebookDate) {
        this.ebookDate = ebookDate;
    }

    public void setEbookDate(Date date) {
        if (date == null) {
            this.ebookDate = null;
        } else {
            this.setEbookDate(new DateTime(date));
        }
    }

    /**
     * //--------------------------------------------------
     * Update checks
     * //--------------------------------------------------
     */

    public boolean isUpdateAvailableOrDeleted() {
        // This differs from isUpdateAvailable only when lastUpdate is null: here that returns
        // true, there false. A missing ebookDate gives false in both.
        if (this.lastUpdate == null) {
            return true;
        } else {
            if (this.lastUpdate != null && this.ebookDate != null) {
                return lastUpdate.isBefore(ebookDate);
            } else {
                return false;
            }
        }
    }

    public boolean isUpdateAvailable() {
        // A never-updated issue reports no update, unlike isUpdateAvailableOrDeleted.
        if (this.lastUpdate == null) {
            return false;
        } else {
            if (this.lastUpdate != null && this.ebookDate != null) {
                return lastUpdate.isBefore(ebookDate);
            } else {
                return false;
            }
        }
    }

    /**
     * //--------------------------------------------------
     * Touch date
     * //--------------------------------------------------
     */

    public DateTime getTouchDate() {
        return touchDate;
    }

    public void setTouchDate(DateTime touchDate) {
        this.touchDate = touchDate;
    }

    public void setTouchDate(Date date) {
        if (date == null) {
            this.touchDate = null;
        } else {
            this.touchDate = new DateTime(date);
        }
    }

    /**
     * Returns true, if this ILPIssueDef was touched after the givenDate.
     *
     * @param date The date to compare to.
     * @return true if this ILPIssueDef was touched (touchDate) after the given date.
     */
    public boolean isTouchedAfter(Date date) {
        if (this.touchDate == null) {
            // A never-touched issue is never reported as touched after any date.
            return false;
        } else {
            return touchDate.isAfter(new DateTime(date));
        }
    }

    /**
     * //--------------------------------------------------
     * Last sync
     * //--------------------------------------------------
     */
    public DateTime getLastSync() {
        return lastSync;
    }

    public void setLastSync(DateTime lastSync) {
        this.lastSync = lastSync;
    }

    public void setLastSync(Date date) {
        if (date == null) {
            this.lastSync = null;
        } else {
            this.lastSync = new DateTime(date);
        }
    }

    /**
     * Returns true if this ILPIssueDef should be synced.
     *
     * @return True if this ILPIssueDef should be synced.
     */
    public boolean isSynchAvailable() {
        // An issue that was never synced always needs a sync. If lastSync is set but ebookDate is
        // missing, no sync is reported.
        if (this.lastSync == null) {
            return true;
        } else {
            if (this.lastSync != null && this.ebookDate != null) {
                return lastSync.isBefore(ebookDate);
            } else {
                return false;
            }
        }
    }

    public Boolean getDeferredSync() {
        return deferredSync;
    }

    public boolean isDeferredSync() {
        // A null flag counts as false. getDeferredSync returns the raw value, which may be null.
        return (deferredSync != null) ? deferredSync : false;
    }

    public void setDeferredSync(Boolean deferredSync) {
        this.deferredSync = deferredSync;
    }

    public ILPAbstract getIlpAbstract() {
        // Refreshes the abstract if its text has not been loaded yet.
        try {
            // The abstract is a foreign field without auto refresh, so after a query only its id
            // is filled. The refresh runs only while the text is still null, which means an
            // abstract whose text is really null is refreshed on every call. If the refresh fails,
            // it is logged and the unrefreshed object is returned, so callers can still see null
            // text.
            if (this.ilpAbstract != null) {
                if (this.ilpAbstract.getText() == null) {
                    PersistenceManager.getInstance().getAbstractDao().refresh(this.ilpAbstract);
                }
            }
        } catch (SQLException e) {
            String text = String.format(Locale.ENGLISH, "Cannot refresh ILPAbstract. Message: %s", e);
            logger.error(text);
        }
        return ilpAbstract;
    }

    public void setIlpAbstract(ILPAbstract ilpAbstract) {
        this.ilpAbstract = ilpAbstract;
    }

    public ILPCourseDef getCourse() {
        return course;
    }

    public void setCourse(ILPCourseDef course) {
        this.course = course;
    }

    // Lazy access
    // ////////////////////////////////////////////////////////////////

    public ForeignCollection<ILPResource> getResources() {
        if (resources == null) {
            try {
                // assignEmptyForeignCollection finds the field by this name, so the string must
                // match the field name. If the call fails, the field stays null and the getter
                // returns null, so callers must handle null.
                PersistenceManager.getInstance().getIssueDefDao().assignEmptyForeignCollection(this, "resources");
                resources.refreshCollection();
            } catch (SQLException e) {
                logger.error("Could not create empty foreign collection for issue.resources", e);
                AppContext.getInstance().getMenu().showMessage("message.internalError");
            }
        }
        return resources;
    }

    public void setResources(ForeignCollection<ILPResource> resources) {
        this.resources = resources;
    }

    public ForeignCollection<ILPTopic> getTopics() {
        if (topics == null) {
            try {
                PersistenceManager.getInstance().getIssueDefDao().assignEmptyForeignCollection(this, "topics");
                topics.refreshCollection();
            } catch (SQLException e) {
                logger.error("Could not create empty foreign collection for issue.topics", e);
                AppContext.getInstance().getMenu().showMessage("message.internalError");
            }
        }
        return topics;
    }

    public void setTopics(ForeignCollection<ILPTopic> topics) {
        this.topics = topics;
    }

    public ForeignCollection<ILPExercise> getExercises() {
        if (exercises == null) {
            try {
                PersistenceManager.getInstance().getIssueDefDao().assignEmptyForeignCollection(this, "exercises");
                exercises.refreshCollection();
            } catch (SQLException e) {
                logger.error("Could not create empty foreign collection for issue.exercises", e);
                AppContext.getInstance().getMenu().showMessage("message.internalError");
            }
        }
        return exercises;
    }

    public void setExercises(ForeignCollection<ILPExercise> exercises) {
        this.exercises = exercises;
    }

    public ForeignCollection<ILPAttribute> getAttributes() {
        if (attributes == null) {
            try {
                PersistenceManager.getInstance().getIssueDefDao().assignEmptyForeignCollection(this, "attributes");
                attributes.refreshCollection();
            } catch (SQLException e) {
                logger.error("Could not create empty foreign collection for issue.attributes", e);
                AppContext.getInstance().getMenu().showMessage("message.internalError");
            }
        }
        return attributes;
    }

    public void setAttributes(ForeignCollection<ILPAttribute> attributes) {
        this.attributes = attributes;
    }


    /**
     * //--------------------------------------------------
     * Tag (arbitrary string)
     * //--------------------------------------------------
     */

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * //--------------------------------------------------
     * Access methods
     * //--------------------------------------------------
     */

    /**
     * Returns the first topic, if available.
     *
     * @return The first topic.
     */
    public ILPTopic getFirstTopic() {
        // The first topic follows the ZORDER ordering. The iterator is closed in finally to
        // release its cursor, and a missing topic returns null.
        CloseableIterator<ILPTopic> it = this.getTopics().closeableIterator();
        try {
            if (it.hasNext() == false) {
                return null;
            }
            return it.next();
        } finally {
            if (it != null) {
                try {
                    it.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Returns the first exercise, if available
     *
     * @return The first exercise.
     */
    public ILPExercise getFirstExercise() {
        // The first exercise follows the ZORDER ordering. Closing happens in finally even on the
        // null return.
        CloseableIterator<ILPExercise> it = this.getExercises().closeableIterator();
        try {
            if (it.hasNext() == false) {
                return null;
            }
            return it.next();
        } finally {
            if (it != null) {
                try {
                    it.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Returns true if this is the default issue (preferred issue for this course).
     *
     * @return True if default issue.
     */
    public Boolean isDefaultIssue() {
        return this.defaultIssue;
    }

    /**
     * Sets the default issue of the course.
     *
     * @param defaultIssue The default issue true or false.
     */
    public void setDefaultIssue(Boolean defaultIssue) {
        this.defaultIssue = defaultIssue;
    }

    /**
     * Returns true if this issue should be force loaded.
     *
     * @return True if this issue should be force loaded.
     */
    public boolean isForceLoad() {
        // The id is looked up per platform target type in the course properties and must equal
        // issueId exactly. A null course throws NullPointerException.
        String forceLoadId = this.getCourse().propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), "forceLoadIssueId", null);
        if (forceLoadId != null) {
            return this.issueId.equals(forceLoadId);
        }
        return false;
    }


    /// Author management
    // ////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the authors.
     *
     * @return The authors.
     */
    public String getAuthors() {
        return this.authors;
    }

    /**
     * Returns the authors within the default <br> html tag representation.
     *
     * @return The authors in html format.
     */
    public String getAuthorsAsHtml() {
        // Only "\n" becomes a break, so "\r" characters remain. Example: "\nA\nB" becomes
        // "<br/>A<br/>B", and the loop then strips the leading break to give "A<br/>B". Trailing
        // breaks are kept.
        String authors = (this.getAuthors() != null) ? this.getAuthors() : "";
        authors = authors.replace("\n", "<br/>");
        authors = TextUtils.trimNull(authors);

        while (authors.trim().startsWith("<br/>")) {
            authors = TextUtils.afterFirstMatch(authors, "<br/>");
        }
        return authors;
    }


    public void setAuthors(String authors) {
        this.authors = authors;
    }


    /// Attribute management
    // ////////////////////////////////////////////////////////////////////////////////


    /**
     * Returns the ILPAttribute for the key or null if there is no such attribute.
     *
     * @param attrKey An attribute structural name
     * @return The ILPAttribute or null.
     */
    public ILPAttribute attributeForKey(String attrKey) {
        return this.attributeForKey_defaultAttribute(attrKey, null);
    }

    /**
     * Returns the ILPAttribute for the key or the default attribute if there is no such attribute.
     *
     * @param attrKey              An attribute structural name
     * @param defaultLearnerObject A default object
     * @return The ILPAttribute.
     */
    public ILPAttribute attributeForKey_defaultAttribute(String attrKey, ILPAttribute defaultLearnerObject) {
        // getAttributes returns null when the empty collection could not be created, and then the
        // default is returned.
        if (this.getAttributes() == null) {
            return defaultLearnerObject;
        }

        // The iterator holds a database cursor, and the finally block closes it even on the early
        // return. Errors while closing are ignored.
        CloseableIterator<ILPAttribute> it = this.getAttributes().closeableIterator();
        try {
            while (it.hasNext()) {
                ILPAttribute property = it.next();
                // Keys match exactly and case-sensitively. If several attributes share a key, the
                // first one the iterator returns wins.
                if (property.getKey().equals(attrKey)) {
                    return property;
                }
            }
        } finally {
            if (it != null) {
                try {
                    it.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return defaultLearnerObject;
    }


    /// Typed Attributes (persistent and transient).
    // ////////////////////////////////////////////////////////////////////////////////

    /**
     * The persistent attribute value for the specified key as boolean and the given default value.
     *
     * @param key          The key of the attribute.
     * @param defaultValue The default value.
     * @return The persistent attribute value for the specified key as boolean and the given default value.
     */
    public boolean attributeBooleanForKey_defaultValue(String key, boolean defaultValue) {
        // Default value:
        boolean result = defaultValue;
        ILPAttribute attr = this.attributeForKey_defaultAttribute(key, null);
        if (attr != null) {
            // A missing or blank value keeps defaultValue. The same rule holds for the float, int
            // and string variants below.
            if (StringUtils.isNotBlank(attr.getValue())) {
                result = attr.boolValue();
            }
        }
        return result;
    }

    public float attributeFloatForKey_defaultValue(String key, float defaultValue) {
        // Default value:
        float result = defaultValue;
        ILPAttribute attr = this.attributeForKey_defaultAttribute(key, null);
        if (attr != null) {
            if (StringUtils.isNotBlank(attr.getValue())) {
                result = attr.floatValue();
            }
        }
        return result;
    }

    public int attributeIntForKey_defaultValue(String key, int defaultValue) {
        // Default value:
        int result = defaultValue;
        ILPAttribute attr = this.attributeForKey_defaultAttribute(key, null);
        if (attr != null) {
            if (StringUtils.isNotBlank(attr.getValue())) {
                result = attr.intValue();
            }
        }
        return result;
    }


    public String attributeStringForKey_defaultValue(String key, String defaultValue) {
        // Default value:
        String result = defaultValue;
        ILPAttribute attr = this.attributeForKey_defaultAttribute(key, null);
        if (attr != null) {
            if (StringUtils.isNotBlank(attr.getValue())) {
                result = attr.stringValue();
            }
        }
        return result;
    }


    /// Property management using fallback to course properties
    // ////////////////////////////////////////////////////////////////

    public boolean attributeOrPropertyBooleanForKey_defaultValue(String key, boolean defaultValue) {
        // The presence check uses TextUtils.isEmpty, while the typed getters use isNotBlank. An
        // attribute holding only spaces therefore counts as present, the typed getter returns
        // defaultValue, and the course property is never consulted. A null course throws
        // NullPointerException.
        if (this.hasAttributeForKey(key)) {
            return this.attributeBooleanForKey_defaultValue(key, defaultValue);
        } else {
            // Fallback to course property access:
            ILPCourseDef course = this.getCourse();
            return course.propertyBooleanForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), key, defaultValue);
        }
    }

    public float attributeOrPropertyFloatForKey_defaultValue(String key, float defaultValue) {
        if (this.hasAttributeForKey(key)) {
            return this.attributeFloatForKey_defaultValue(key, defaultValue);
        } else {
            // Fallback to course property access:
            ILPCourseDef course = this.getCourse();
            return course.propertyFloatForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), key, defaultValue);
        }
    }

    public int attributeOrPropertyIntForKey_defaultValue(String key, int defaultValue) {
        if (this.hasAttributeForKey(key)) {
            return this.attributeIntForKey_defaultValue(key, defaultValue);
        } else {
            // Fallback to course property access:
            ILPCourseDef course = this.getCourse();
            return course.propertyIntForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), key, defaultValue);
        }
    }

    public String attributeOrPropertyStringForKey_defaultValue(String key, String defaultValue) {
        if (this.hasAttributeForKey(key)) {
            return this.attributeStringForKey_defaultValue(key, defaultValue);
        } else {
            // Fallback to course property access:
            ILPCourseDef course = this.getCourse();
            return course.propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), key, defaultValue);
        }
    }


    /**
     * True if this issue has the given attribute.
     *
     * @param attributeName The attribute.
     * @return True if this issue has the given attribute.
     */
    public boolean hasAttributeForKey(String attributeName) {
        // A value of only whitespace counts as present here, although the typed attribute getters
        // treat it as missing.
        ILPAttribute attribute = this.attributeForKey(attributeName);
        return ((attribute != null) && !TextUtils.isEmpty(attribute.getValue()));
    }


    /**
     * ////////////////////////////////////////////////////////////////
     * Transient book properties.
     * ////////////////////////////////////////////////////////////////
     */

    /**
     * Returns the stored transient property value for the given key.
     *
     * @param key          The key of the value.
     * @param defaultValue The default value.
     * @return The stored transient property value for the given key or the default value if there is no such property.
     */
    public Object bookPropertyForKey_defaultValue(String key, Object defaultValue) {
        // bookProperties has no column, so it lives only in memory. An issue read from the
        // database starts without it, and every lookup then returns the default until
        // setBookProperties or reloadBookProperties supplies one.
        if (this.bookProperties == null) {
            return defaultValue;
        } else {
            Object value = this.bookProperties.get(key);
            return (value == null) ? defaultValue : value;
        }
    }

    public boolean bookPropertyBooleanForKey_defaultValue(String key, boolean defaultValue) {
        Object object = this.bookPropertyForKey_defaultValue(key, null);
        // Only String values are used. Other objects and blank strings fall back to defaultValue.
        // Boolean.parseBoolean gives true only for "true" in any case, so "yes" yields false, not
        // the default.
        if ((object != null) && (object instanceof String)) {
            String s = (String) object;
            if (StringUtils.isNotBlank(s)) {
                return Boolean.parseBoolean(s);
            }
        }
        return defaultValue;
    }

    public float bookPropertyFloatForKey_defaultValue(String key, float defaultValue) {
        Object object = this.bookPropertyForKey_defaultValue(key, null);
        if ((object != null) && (object instanceof String)) {
            String s = (String) object;
            if (StringUtils.isNotBlank(s)) {
                // A non-numeric value throws NumberFormatException to the caller instead of
                // returning the default.
                return Float.parseFloat(s);
            }
        }
        return defaultValue;
    }

    public int bookPropertyIntForKey_defaultValue(String key, int defaultValue) {
        Object object = this.bookPropertyForKey_defaultValue(key, null);
        if ((object != null) && (object instanceof String)) {
            String s = (String) object;
            if (StringUtils.isNotBlank(s)) {
                // Example: "12" gives 12, while "abc" or "1.5" throws NumberFormatException.
                return Integer.parseInt(s);
            }
        }
        return defaultValue;
    }

    public String bookPropertyStringForKey_defaultValue(String key, String defaultValue) {
        Object object = this.bookPropertyForKey_defaultValue(key, null);
        // Unlike the typed variants, an empty or blank string is returned as stored, not replaced
        // by the default.
        if ((object != null) && (object instanceof String)) {
            return (String) object;
        } else {
            return defaultValue;
        }
    }


    /**
     * ////////////////////////////////////////////////////////////////
     * Util related attributes
     * ////////////////////////////////////////////////////////////////
     */
    public String getSku() {
        return this.attributeStringForKey_defaultValue("sku", null);
    }

    public String getProductId() {
        // The product id is stored under the attribute key "itunesProductId".
        return this.attributeStringForKey_defaultValue("itunesProductId", null);
    }

    public String getEdition() {
        return this.attributeStringForKey_defaultValue("edition", null);
    }

    /**
     * @return True if this issue provides a sku or a product id.
     */
    public boolean isIssueBasedLicensed() {
        // With a single argument, isNoneBlank behaves like isNotBlank, so either a non-blank "sku"
        // or a non-blank "itunesProductId" attribute is enough.
        return (StringUtils.isNoneBlank(this.getSku()) || StringUtils.isNotBlank(this.getProductId()));
    }

    /**
     * @return True if this issue is an excerpt.
     */
    public boolean isExcerpt() {
        return this.attributeBooleanForKey_defaultValue("excerpt", false);
    }

    /**
     * @return The authState from the db.
     */
    public Integer getAuthState() {
        return this.authState;
    }

    /**
     * @return The enum state of the authState property.
     */
    public AuthorizationState getAuthorizationState() {
        if (this.authState == null) {
            // A null column value maps to UNDEFINED instead of going through fromCode.
            return AuthorizationState.AUTHORIZATION_STATE_UNDEFINED;
        }
        return AuthorizationState.fromCode(this.authState);
    }

    /**
     * Do not use directly.
     *
     * @param authState See AuthorizationState for possible codes.
     */
    public void setAuthState(Integer authState) {
        this.authState = authState;
    }

    /**
     * Sets (persists) the authorization state for this issue.
     *
     * @param authState The authorization state.
     */
    public void setAuthorizationState(AuthorizationState authState) {
        // A null enum throws NullPointerException. Pass null to setAuthState to clear the column.
        this.authState = authState.getCode();
    }


    public Integer getContentState() {
        return this.contentState;
    }

    /**
     * Returns the content state as enum.
     *
     * @return The content state as enum.
     */
    public ContentState getContentStateEnum() {
        if (this.contentState == null) {
            return ContentState.CONTENT_STATE_UNDEFINED;
        }
        return ContentState.fromCode(this.contentState);
    }

    /**
     * Do not use directly.
     *
     * @param contentState Does not take a enum value.
     */
    public void setContentState(Integer contentState) {
        this.contentState = contentState;
    }

    /**
     * Sets the (persisted) content state for this issue.
     *
     * @param contentState The enum content state.
     */
    public void setContentState(ContentState contentState) {
        // A null enum throws NullPointerException. The Integer overload accepts null.
        this.contentState = contentState.getCode();
    }

    /**
     * Computes the content state to be persisted as opposed to
     * getContentState(), which returns the current state stored in
     * the db.
     */
    public void updateContentState() {
        // The state is derived from the topics as CourseAccess sees them. This only sets the
        // field; it does not store it.
        if (CourseAccess.hasTopicsLoaded(this)) {
            this.setContentState(ContentState.CONTENT_STATE_FULLY_LOADED);
        } else {
            this.setContentState(ContentState.CONTENT_STATE_NOT_LOADED);
        }
    }

    /**
     * ////////////////////////////////////////////////////////////////
     * MD5
     * ////////////////////////////////////////////////////////////////
     */
    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * Builds the md5 checksum from the identifying values of this issue.
     *
     * @return The MD5 of this ILPIssueDef.
     */
    public String buildMd5() {
        // The checksum input joins fixed literal fragments with issueId, reference, the course
        // reference, the sku and the excerpt flag. Changing any fragment, the order of the appends
        // or the format makes every stored md5 fail verifyMd5. A null reference is written as the
        // text "null" and a null sku adds nothing. Example: issueId "X1" with reference null adds
        // "X1KW0null" after the leading fragment. The course field is read directly, so an issue
        // without a course throws NullPointerException.
        StringBuffer hashBuffer = new StringBuffer("f[dops[s\u00e4").append(this.issueId);
        hashBuffer.append(String.format(Locale.ENGLISH, "KW0%s", this.reference));
        hashBuffer.append(this.course.getReference());
        hashBuffer.append((this.getSku() != null) ? this.getSku() : "");
        // Appends "true" or "false", so changing the "excerpt" attribute after updateMd5
        // invalidates the stored checksum.
        hashBuffer.append(this.isExcerpt());
        hashBuffer.append(")SDSDl");
        return TextUtils.md5Hex(hashBuffer.toString());
    }

    /**
     * Computes the md5 for the issue and persists it.
     */
    public void updateMd5() {
        // This only sets the field. The sku and excerpt attributes must already be in place,
        // because both go into the checksum.
        this.md5 = this.buildMd5();
    }

    /**
     * Verifies the md5 checksum of this ILPIssueDef.
     */
    public boolean verifyMd5() {
        // An issue without a stored checksum never verifies, so updateMd5 has to have run first.
        if (this.md5 == null) {
            return false;
        }
        String computedMd5 = this.buildMd5();
        // The comparison is exact and case-sensitive, so the stored value must come from the same
        // md5Hex output.
        boolean result = this.md5.equals(computedMd5);
        if (!result) {
            logger.debug(String.format("Verification failed on issue: %s", this.getIssueId()));
        }
        return result;
    }

    /**
     * ////////////////////////////////////////////////////////////////
     * Utility functions.
     * ////////////////////////////////////////////////////////////////
     */
    @Override
    public int hashCode() {
        // This must use the same fields as equals. Changing course, issueId or reference while the
        // issue sits in a hash-based collection makes it unreachable there.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((course == null) ? 0 : course.hashCode());
        result = prime * result + ((issueId == null) ? 0 : issueId.hashCode());
        result = prime * result + ((reference == null) ? 0 : reference.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // An exact class match is required, so a subclass instance is never equal to an
        // ILPIssueDef.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ILPIssueDef other = (ILPIssueDef) obj;
        if (course == null) {
            if (other.course != null) {
                return false;
            }
        } else if (!course.equals(other.course)) {
            return false;
        }
        if (issueId == null) {
            if (other.issueId != null) {
                return false;
            }
        } else if (!issueId.equals(other.issueId)) {
            return false;
        }
        if (reference == null) {
            if (other.reference != null) {
                return false;
            }
        } else if (!reference.equals(other.reference)) {
            return false;
        }
        return true;
    }


    @Override
    public String toString() {
        // This text appears in log messages such as the one in reloadBookProperties.
        return "ILPIssueDef [issueId=" + issueId + ", reference=" + reference + ", pk=" + pk + "]";
    }

    /**
     * //--------------------------------------------------
     * Transient book properties.
     * //--------------------------------------------------
     */
    /**
     * @return The book properties
     */
    public Properties getBookProperties() {
        return bookProperties;
    }

    /**
     * Takes the properties object (not a copy).
     *
     * @param bookProperties The book properties.
     */
    public void setBookProperties(Properties bookProperties) {
        this.bookProperties = bookProperties;
    }

    /**
     * Tries to reload the book properties for a book.
     */
    public void reloadBookProperties() {
        try {
            // A SchemaException is only logged, so callers cannot tell whether the properties were
            // reloaded.
            ILPInitializer.getInstance().loadBookProperties(ILPInitializer.propertiesPath, this);
        } catch (SchemaException e) {
            logger.error("Could not reload book properties for issue: " + this, e);
        }
    }
}
