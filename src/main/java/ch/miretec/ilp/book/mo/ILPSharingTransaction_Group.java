/*
 * Maps one join row that links a sharing transaction to a group, keyed by a generated primary key.
 * Foreign fields here are not auto-refreshed, so a loaded row holds stub objects carrying only
 * their ids. Each getter detects a stub by a null business field and refreshes it through its DAO
 * before returning. If the refresh fails, the error is logged and the stub is returned.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.book.dao.PersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Locale;

import org.apache.log4j.Logger;

@DatabaseTable(tableName = ILPSharingTransaction_Group.TABLE_NAME)
public class ILPSharingTransaction_Group {

  public static final String TABLE_NAME = "Z_SHARINGTRANSACTION_GROUP";
  public static final String PK_FIELD_NAME = "Z_PK";
  public static final String SHARINGTRANSACTION_FK_FIELD_NAME = "Z_SHARINGTRANSACTIONS";
  public static final String GROUP_FK_FIELD_NAME = "Z_GROUPS";

  private static Logger logger = Logger.getLogger(ILPSharingTransaction_Group.class);

  /**
   * Generated by the database when the row is created, so objects built with the constructor leave
   * it null.
   */
  @DatabaseField(columnName = PK_FIELD_NAME, generatedId = true, index = true)
  private Integer pk;

  @DatabaseField(columnName = GROUP_FK_FIELD_NAME, foreign = true, index = true)
  private ILPGroup group;

  @DatabaseField(columnName = SHARINGTRANSACTION_FK_FIELD_NAME, foreign = true, index = true)
  private ILPSharingTransaction sharingTransaction;

  public ILPSharingTransaction_Group() {
  }

  public ILPSharingTransaction_Group(ILPSharingTransaction sharingTransaction, ILPGroup group) {
    this.group = group;
    this.sharingTransaction = sharingTransaction;
  }

  public ILPSharingTransaction getSharingTransaction() {
    if (sharingTransaction != null) {
      // A null transactionID marks an unrefreshed stub; a real transaction always has one, because
      // the column cannot be null.
      if (sharingTransaction.getTransactionID() == null) {
        try {
          PersistenceManager.getInstance().getSharingTransactionDao().refresh(sharingTransaction);
        } catch (SQLException e) {
          // Only the exception text is logged, without its stack trace, and the caller still
          // receives the unrefreshed stub.
          String msg =
              String.format(Locale.ENGLISH, "Cannot refresh ILPSharingTransaction: %s", e);
          logger.error(msg);
        }
      }
    }
    return sharingTransaction;
  }

  public void setSharingTransaction(ILPSharingTransaction sharingTransaction) {
    this.sharingTransaction = sharingTransaction;
  }

  /**
   * Uses a null group name as the stub marker, and refreshes the object in place so that later
   * calls skip the DAO.
   */
  public ILPGroup getILPGroup() {
    if (group != null) {
      if (group.getName() == null) {
        try {
          PersistenceManager.getInstance().getGroupDao().refresh(group);
        } catch (SQLException e) {
          String msg = String.format(Locale.ENGLISH, "Cannot refresh ILPGroup: %s", e);
          logger.error(msg);
        }
      }
    }
    return group;
  }

  public void setGroup(ILPGroup group) {
    this.group = group;
  }

}
