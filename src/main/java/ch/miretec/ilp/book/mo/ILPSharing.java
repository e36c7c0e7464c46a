/*
 * Maps one shared item to a database row with ORMLite: a topic, note or answer linked by foreign
 * key, plus a sharing ID, dates, a deleted flag and the sharing transaction it belongs to. Derived
 * accessors use whichever of the three references is set to find the issue, course, title and kind
 * of item. getIssue, getSharedModelType and getSharedModel check note, then topic, then answer,
 * while getTitle checks topic before note. Equality combines the superclass's equality with the
 * sharing ID.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.app.Localizer;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * This class maintains the sharing data of a shared object. One instance
 * represents a shared object (i.e. a shared topic, a shared note or a shared
 * exercise answer), determined by the topic, note or answer object. The
 * sharing ID identifies the shared object.
 */
@DatabaseTable(tableName = ILPSharing.TABLE_NAME)
public class ILPSharing extends AbstractCoreDataModel {

    private static Logger logger = Logger.getLogger(ILPSharing.class);

    public static final String SHARING_TRANSACTION_FK_FIELD_NAME = "ZSHARINGTRANSACTION"; //$NON-NLS-1$
    public static final String SHARING_ID_NAME                   = "ZSHARINGID";          //$NON-NLS-1$
    public static final String SHARING_DELETED_NAME              = "ZSHARINGDELETED";     //$NON-NLS-1$
    public static final String CREATION_DATE_FIELD_NAME          = "ZCREATIONDATE";       //$NON-NLS-1$
    public static final String LASTUPDATE_NAME                   = "ZLASTUPDATE";         //$NON-NLS-1$
    public static final String USER_FK_FIELD_NAME                = "ZUSER";               //$NON-NLS-1$
    public static final String GROUP_FK_FIELD_NAME               = "ZGROUP";              //$NON-NLS-1$
    public static final String TOPIC_FK_FIELD_NAME               = "ZTOPIC";              //$NON-NLS-1$
    public static final String ANSWER_FK_FIELD_NAME              = "ZANSWER";             //$NON-NLS-1$
    public static final String NOTE_FK_FIELD_NAME                = "ZNOTE";               //$NON-NLS-1$

    public static final String TABLE_NAME                        = "ZILPSHARING";         //$NON-NLS-1$

    /**
     * The creation date is required by the column definition, while the last update may be null.
     */
    @DatabaseField(columnName = CREATION_DATE_FIELD_NAME, canBeNull = false)
    private DateTime           creationDate;

    @DatabaseField(columnName = LASTUPDATE_NAME, canBeNull = true)
    private DateTime           lastUpdate;

    @DatabaseField(columnName = SHARING_DELETED_NAME, canBeNull = true)
    private boolean            sharingDeleted;

    /**
     * Foreign references are loaded automatically when a sharing is read, following further
     * references up to three levels deep.
     */
    @DatabaseField(columnName = SHARING_TRANSACTION_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true, maxForeignAutoRefreshLevel = 3)
    private ILPSharingTransaction sharingTransaction;

    @DatabaseField(columnName = TOPIC_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true, maxForeignAutoRefreshLevel = 3)
    private ILPTopic           topic;

    @DatabaseField(columnName = ANSWER_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true, maxForeignAutoRefreshLevel = 3)
    private ILPAnswer          answer;

    @DatabaseField(columnName = NOTE_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true, maxForeignAutoRefreshLevel = 3)
    private ILPNote            note;

    /**
     * Required and indexed; it is the only value that equals and hashCode compare beyond the
     * superclass.
     */
    @DatabaseField(columnName = SHARING_ID_NAME, canBeNull = false, index = true)
    private String             sharingID;

    public ILPSharing() {
        super();
    }

    public DateTime getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(DateTime creationDate) {
        this.creationDate = creationDate;
    }

    public DateTime getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(DateTime lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean getSharingDeleted() {
        return this.sharingDeleted;
    }

    public void setSharingDeleted(boolean sharingDeleted) {
        this.sharingDeleted = sharingDeleted;
    }

    public String getSharingID() {
        return sharingID;
    }

    public void setSharingID(String sharingID) {
        this.sharingID = sharingID;
    }

    public ILPAnswer getAnswer() {
        return answer;
    }

    public void setAnswer(ILPAnswer answer) {
        this.answer = answer;
    }

    public ILPNote getNote() {
        return note;
    }

    public void setNote(ILPNote note) {
        this.note = note;
    }

    public ILPTopic getTopic() {
        return topic;
    }

    public void setTopic(ILPTopic topic) {
        this.topic = topic;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Mixes the superclass hash with the sharing ID hash, where a null ID contributes 0, so
        // objects that are equal under equals also hash alike.
        result = prime * result + ((sharingID == null) ? 0 : sharingID.hashCode());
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
        // Requires an exact class match, so instances of a subclass never equal an ILPSharing.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ILPSharing other = (ILPSharing) obj;
        // Two null sharing IDs count as equal.
        if (sharingID == null) {
            if (other.sharingID != null) {
                return false;
            }
        } else if (!sharingID.equals(other.sharingID)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ILPSharing [sharingID=" + sharingID + "]";
    }

    public ILPSharingTransaction getSharingTransaction() {
        return sharingTransaction;
    }

    public void setSharingTransaction(ILPSharingTransaction sharingTransaction) {
        this.sharingTransaction = sharingTransaction;
    }

    /**
     * Helper to get the local title of the course this object is associated to.
     *
     * @return String the title of the local course
     */
    public String getCourseTitle() {
        // Returns an empty string, not null, when no item is set or the item yields no issue.
        if (this.getCourse() != null) {
            return this.getCourse().getTitle();
        }
        return "";
    }

    public ILPCourseDef getCourse() {
        ILPIssueDef issue = this.getIssue();
        if (issue != null) {
            return issue.getCourse();
        }
        return null;
    }

    /**
     * An answer reaches its issue through its question and exercise, so both must be set for
     * answer sharings.
     */
    public ILPIssueDef getIssue() {
        if (getNote() != null) {
            return getNote().getIssue();
        }
        if (getTopic() != null) {
            return getTopic().getIssue();
        }
        if (getAnswer() != null) {
            return getAnswer().getQuestion().getExercise().getIssue();
        }
        return null;
    }

    /**
     * For a topic this is the topic title. For an answer it is the localized
     * "sharing.label.answer" text, then ": ", then the exercise title.
     */
    public String getTitle() {
        if (getTopic() != null) {
            return getTopic().getTitle();
        }
        if (getNote() != null) {
            return getNote().getAnyTitle();
        }
        if (getAnswer() != null) {
            return Localizer.getCommon().get("sharing.label.answer") + ": " + answer.getQuestion().getExercise().getTitle();
        }
        return "";
    }

    /**
     * If more than one reference is set, the note wins, then the topic.
     */
    public SharedModelType getSharedModelType() {
        if (getNote() != null) {
            return SharedModelType.SHARED_MODEL_TYPE_NOTE;
        }
        if (getTopic() != null) {
            return SharedModelType.SHARED_MODEL_TYPE_USER_TOPIC;
        }
        if (getAnswer() != null) {
            return SharedModelType.SHARED_MODEL_TYPE_ANSWER;
        }
        return SharedModelType.SHARED_MODEL_TYPE_UNKNOWN;
    }

    public AbstractSharingModel getSharedModel() {
        if (getNote() != null) {
            return getNote();
        }
        if (getTopic() != null) {
            return getTopic();
        }
        if (getAnswer() != null) {
            return getAnswer();
        }
        return null;
    }

    /**
     * Sets only the matching reference and leaves the others, so passing a second kind of item
     * leaves both set, and the note-first getters decide. The argument must not be null: null
     * matches no branch, and the warning calls getClass on it.
     */
    public void setSharedModel(AbstractSharingModel shareableItem) {
        if (shareableItem instanceof ILPTopic) {
            setTopic((ILPTopic) shareableItem);
        } else if (shareableItem instanceof ILPAnswer) {
            setAnswer((ILPAnswer) shareableItem);
        } else if (shareableItem instanceof ILPNote) {
            setNote((ILPNote) shareableItem);
        } else {
            logger.warn("Unsupported sharing model class found: " + shareableItem.getClass().getSimpleName());
        }
    }

    /**
     * Each type carries a localization key, which is resolved on every getLocalizable call, and a
     * CSS class name; answers use the "exercise" class and the unknown type uses an empty one.
     */
    public enum SharedModelType {
        SHARED_MODEL_TYPE_UNKNOWN("unknown", ""),
        SHARED_MODEL_TYPE_USER_TOPIC("userTopic", "userTopic"),
        SHARED_MODEL_TYPE_NOTE("note", "note"),
        SHARED_MODEL_TYPE_ANSWER("answer", "exercise");

        private String localizable;
        private String cssClass;

        private SharedModelType(String localizable, String cssClass) {
            this.localizable = localizable;
            this.cssClass = cssClass;
        }

        public String getLocalizable() {
            return Localizer.getCommon().get(localizable);
        }

        public String getCssClass() {
            return cssClass;
        }

    }
}
