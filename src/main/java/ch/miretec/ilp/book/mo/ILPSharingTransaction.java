/*
 * Maps one sharing transaction to an ORM-managed row holding its id, creation date, title, text,
 * owner and an integer state code. Its ILPSharing rows come in as a foreign collection ordered by
 * creation date. Links to users and groups are separate join rows, written at once by
 * addUserObject and addGroupObject. Groups and granted courses are read back through
 * BookRepository. Direction is worked out by comparing the session's current user with the owner,
 * and the stored state code is turned back into a TransactionState through that enum's lookup
 * table.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Used for Mapping the database table <code>ZILPSHARINGTRANSACTION</code> to the object
 *         <code>ILPSharingTransaction</code>. </br>
 * </br>
 * This object represents a sharing transaction which is shared with users and groups and is
 * either incoming or outgoing, depending on whether the current user is its owner.
 */
@DatabaseTable(tableName = ILPSharingTransaction.TABLE_NAME)
public class ILPSharingTransaction extends AbstractCoreDataModel {

  /**
   * Column names are constants so that the field annotations below and other code can refer to the
   * same strings.
   */
  public static final String TABLE_NAME = "ZILPSHARINGTRANSACTION";
  public static final String TRANSACTION_ID_NAME = "ZTRANSACTIONID";
  public static final String OWNER_FK_FIELD_NAME = "ZOWNER";
  public static final String CREATION_DATE_NAME = "ZCREATIONDATE";
  public static final String TITLE_NAME = "ZTITLE";
  public static final String TEXT_NAME = "ZTEXT";
  public static final String TRANSACTION_STATE_NAME = "ZTRANSACTIONSTATE";

  private static Logger logger = Logger.getLogger(ILPSharingTransaction.class);

  /**
   * Filled by the ORM when a row is loaded, ordered by the creation date column; it stays null on
   * objects built with a constructor until getSharings attaches one.
   */
  @ForeignCollectionField(orderColumnName = CREATION_DATE_NAME)
  private ForeignCollection<ILPSharing> sharings;

  /**
   * Required and indexed; equals and hashCode depend only on this value beyond the superclass, and
   * both the constructor and the setter reject ":" in it.
   */
  @DatabaseField(columnName = TRANSACTION_ID_NAME, canBeNull = false, index = true)
  private String transactionID;

  @DatabaseField(columnName = CREATION_DATE_NAME, canBeNull = false)
  private DateTime creationDate;

  @DatabaseField(columnName = TITLE_NAME, canBeNull = true)
  private String title;

  @DatabaseField(columnName = TEXT_NAME, canBeNull = true)
  private String text;

  /**
   * Loaded together with the transaction, following nested foreign references up to three levels
   * deep.
   */
  @DatabaseField(columnName = OWNER_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true,
      maxForeignAutoRefreshLevel = 3, index = true)
  private ILPUser owner;

  /**
   * Holds TransactionState.getCode(), or null when no state has been set; getTransactionState
   * converts it back.
   */
  @DatabaseField(columnName = TRANSACTION_STATE_NAME, canBeNull = true)
  private Integer transactionStateType;

  /**
   * The label key is resolved through the common Localizer on every call, so the text follows the
   * current locale; UNKNOWN has an empty CSS class.
   */
  public enum TransactionDirectionType {
    TRANSACTION_DIRECTION_UNKNOWN("unknown", ""), TRANSACTION_DIRECTION_IN("in",
        "transactionIn"), TRANSACTION_DIRECTION_OUT("out", "transactionOut");

    private String localizable;
    private String cssClass;

    private TransactionDirectionType(String localizable, String cssClass) {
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

  public enum TransactionState {
    TRANSACTION_STATE_UNKNOWN(0, "sharing.label.transaction.state.unknown",
        "statusSharingUnknown"), TRANSACTION_STATE_UNSENT(1,
            "sharing.label.transaction.state.unsent",
            "statusSharingUnknown"), TRANSACTION_STATE_SENT(2,
                "sharing.label.transaction.state.sent",
                "statusSharingAccepted"), TRANSACTION_STATE_DENIED(3,
                    "sharing.label.transaction.state.denied",
                    "statusSharingRejected"), TRANSACTION_STATE_IMPORTED(4,
                        "sharing.label.transaction.state.imported",
                        "statusSharingAccepted"), TRANSACTION_STATE_MISSING_ACCEPT(5,
                            "sharing.label.transaction.state.missingAccept",
                            "statusSharingPartiallyAccepted"), TRANSACTION_STATE_MISSING_COURSE(6,
                                "sharing.label.transaction.state.missingCourse",
                                "statusSharingPartiallyAccepted"), TRANSACTION_STATE_DELETED(7,
                                    "sharing.label.transaction.state.deleted",
                                    "statusSharingUnknown");

    /**
     * Built once from every constant; the codes 0 to 7 are distinct, so each code maps to one
     * constant and any other code returns null.
     */
    private static final Map<Integer, TransactionState> lookup =
        new HashMap<Integer, TransactionState>();
    static {
      for (TransactionState s : EnumSet.allOf(TransactionState.class)) {
        lookup.put(s.getCode(), s);
      }
    }

    private int code;
    private String localizable;
    private String cssClass;

    private TransactionState(int code, String localization, String cssClass) {
      this.code = code;
      this.localizable = localization;
      this.cssClass = cssClass;
    }

    public String getLocalizable() {
      return Localizer.getCommon().get(localizable);
    }

    public String getCssClass() {
      return cssClass;
    }

    public int getCode() {
      return code;
    }

    public static TransactionState get(int code) {
      return lookup.get(code);
    }

    /**
     * Parses the text first, so "4" gives TRANSACTION_STATE_IMPORTED, "9" gives null and "abc"
     * throws NumberFormatException.
     */
    public static TransactionState get(String code) {
      return lookup.get(Integer.parseInt(code));
    }
  }

  public ILPSharingTransaction() {
  }

  /**
   * The id must not be null, since contains is called on it; an id such as "abc:1" is rejected
   * with IllegalArgumentException.
   */
  public ILPSharingTransaction(String transactionID, DateTime creationDate)
      throws IllegalArgumentException {
    if (transactionID.contains(":")) {
      throw new IllegalArgumentException(
          "Invalid character \":\" in transaction id: " + transactionID);
    }
    this.transactionID = transactionID;
    this.creationDate = creationDate;
  }

  public ForeignCollection<ILPSharing> getSharings() {
    // An object that was not loaded by the ORM has no collection yet. An empty one is attached and
    // refreshed on first access. If that fails, the error is logged, an internal-error message is
    // shown, and the field is returned as it stands, possibly null.
    if (sharings == null) {
      try {
        PersistenceManager.getInstance().getSharingTransactionDao()
            .assignEmptyForeignCollection(this, "sharings");
        sharings.refreshCollection();
      } catch (SQLException e) {
        logger.error("Could not create empty foreign collection for sharings", e);
        AppContext.getInstance().getMenu().showMessage("message.internalError");
      }
    }
    return sharings;
  }

  public void setSharings(ForeignCollection<ILPSharing> sharings) {
    this.sharings = sharings;
  }

  /**
   * Goes through getSharings so that a collection exists; adding to an ORMLite foreign collection
   * also inserts the sharing into the database.
   */
  public void addSharingsObject(ILPSharing sharing) {
    this.getSharings().add(sharing);
  }

  public void removeSharingsObject(ILPSharing sharing) {
    this.getSharings().remove(sharing);
  }

  /**
   * Inserts a new join row on every call and does not check for an existing link to the same user;
   * nothing is stored on this object.
   */
  public void addUserObject(ILPUser user) throws SQLException {
    ILPSharingTransaction_User sharingTransactionUser = new ILPSharingTransaction_User(this, user);
    PersistenceManager.getInstance().getSharingTransactionUserDao().create(sharingTransactionUser);
  }

  /**
   * The link lives only in the join table; getGroups reads it back through BookRepository.
   */
  public void addGroupObject(ILPGroup group) throws SQLException {
    ILPSharingTransaction_Group sharingTransactionGroup =
        new ILPSharingTransaction_Group(this, group);
    PersistenceManager.getInstance().getSharingTransactionGroupDao()
        .createIfNotExists(sharingTransactionGroup);
  }

  /**
   * @return The ID of the sharing transaction
   */
  public String getTransactionID() {
    return transactionID;
  }

  /**
   * @param transactionID A new ID for the sharing transaction, must not contain ":"
   */
  public void setTransactionID(String transactionID) {
    if (transactionID.contains(":")) {
      throw new IllegalArgumentException(
          "Invalid character \":\" in transaction id: " + transactionID);
    }
    this.transactionID = transactionID;
  }

  /**
   * @return Creation date of the sharing transaction
   */
  public DateTime getCreationDate() {
    return creationDate;
  }

  public void setCreationDate(DateTime creationDate) {
    this.creationDate = creationDate;
  }

  /**
   * @return Title of the sharing transaction
   */
  public String getTitle() {
    return title;
  }

  /**
   * @param title New title of the sharing transaction
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * @return Text of the sharing transaction
   */
  public String getText() {
    return text;
  }

  /**
   * @param text New text of the sharing transaction
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * @return Owner of this sharing transaction
   */
  public ILPUser getOwner() {
    return owner;
  }

  /**
   * @param owner New owner of this sharing transaction
   */
  public void setOwner(ILPUser owner) {
    this.owner = owner;
  }

  /**
   * @return All groups of the sharing transaction
   */
  public List<ILPGroup> getGroups() {
    return BookRepository.getInstance().findTransactionGroups(this);
  }

  public List<ILPCourseDef> getGrantedCourses() {
    return BookRepository.getInstance().findGrantedCoursesForTransaction(this);
  }

  /**
   * @return Number of user-defined topics of the sharing transaction
   */
  public Integer getNumberOfUserTopics() {
    // Reads the sharings field directly rather than through getSharings, so the collection must
    // already be loaded by the ORM or by an earlier getSharings call; for example, three sharings
    // with two topics give 2.
    int n = 0;
    for (ILPSharing sharing : sharings) {
      if (sharing.getTopic() != null) {
        n++;
      }
    }
    return n;
  }

  /**
   * @return Number of notes of the sharing transaction
   */
  public Integer getNumberOfNotes() {
    // Counts in the same way, over sharings that have a note.
    int n = 0;
    for (ILPSharing sharing : sharings) {
      if (sharing.getNote() != null) {
        n++;
      }
    }
    return n;
  }

  /**
   * @return Number of answers of the sharing transaction
   */
  public Integer getNumberOfAnswers() {
    // Counts in the same way, over sharings that have an answer.
    int n = 0;
    for (ILPSharing sharing : sharings) {
      if (sharing.getAnswer() != null) {
        n++;
      }
    }
    return n;
  }

  /**
   * @return Always -1, the data size is not calculated
   */
  public Integer getDataSize() {
    return -1;
  }

  /**
   * @return OUT if the current user owns this transaction, IN otherwise, UNKNOWN without a current
   *         user
   */
  public TransactionDirectionType getTransactionType() {
    // With a logged-in user, a null owner never equals that user, so such a transaction is
    // reported as IN.
    ILPUser user = BookSession.getInstance().getCurrentUser();
    if (user == null) {
      return TransactionDirectionType.TRANSACTION_DIRECTION_UNKNOWN;
    }
    if (user.equals(owner)) {
      return TransactionDirectionType.TRANSACTION_DIRECTION_OUT;
    }
    return TransactionDirectionType.TRANSACTION_DIRECTION_IN;
  }

  public TransactionState getTransactionState() {
    // Returns null both when no state is stored and when the stored code has no matching constant.
    return transactionStateType == null ? null : TransactionState.get(transactionStateType);
  }

  public Integer getTransactionStateType() {
    return transactionStateType;
  }

  public void setTransactionState(TransactionState transactionState) {
    // The argument must not be null because getCode is called on it, so this setter cannot clear
    // the state back to null.
    this.transactionStateType = transactionState.getCode();
  }

  /**
   * Walks all sharings and keeps answers whose question belongs to the given exercise; answers
   * without a question are skipped, and the result follows the collection's creation-date order.
   */
  public List<ILPAnswer> getSharedAnswers(ILPExercise exercise) {
    List<ILPAnswer> sharedAnswers = new ArrayList<ILPAnswer>();

    for (ILPSharing s : sharings) {
      ILPAnswer answer = s.getAnswer();
      if (answer != null) {
        if (answer.getQuestion() != null) {
          if (exercise.equals(answer.getQuestion().getExercise())) {
            sharedAnswers.add(answer);
          }
        }
      }
    }

    return sharedAnswers;
  }

  public ILPAnswer getSharedAnswerForQuestion(ILPQuestion question) {
    // An explicit closeable iterator is used because the loop can return early, and the finally
    // block then closes the iterator that would otherwise stay open.
    CloseableIterator<ILPSharing> iterator = sharings.closeableIterator();
    try {
      while (iterator.hasNext()) {
        ILPSharing s = iterator.next();
        ILPAnswer answer = s.getAnswer();
        if (answer != null) {
          // Only answers of type ANSWER_TYPE_SHARED count, and the first match in creation-date
          // order is returned; the method returns null if nothing matches.
          if (answer.getAnswerType() == ILPAnswer.AnswerType.ANSWER_TYPE_SHARED) {
            if (question.equals(answer.getQuestion())) {
              return answer;
            }
          }
        }
      }
    } finally {
      iterator.closeQuietly();
    }

    return null;
  }

  /**
   * @return A display name of this object
   */
  public String displayName() {
    // A title "Week 3" gives "Week 3 | " followed by the formatted date; a null title appears as
    // "null", and creationDate must be set.
    return title + " | " + NumberParser.formatDate(creationDate.toDate());
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Starts from the superclass hash and mixes in the id, so that objects equal under equals hash
    // alike.
    int result = super.hashCode();
    result = prime * result + ((getTransactionID() == null) ? 0 : getTransactionID().hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // The superclass check comes first, then an exact class match, so subclass instances never
    // compare equal; two null ids count as equal.
    if (!super.equals(obj)) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    ILPSharingTransaction other = (ILPSharingTransaction) obj;
    if (getTransactionID() == null) {
      if (other.getTransactionID() != null) {
        return false;
      }
    } else if (!getTransactionID().equals(other.getTransactionID())) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "ILPSharingTransaction [title=" + getTitle() + ", transactionID=" + getTransactionID()
        + "]";
  }

}
