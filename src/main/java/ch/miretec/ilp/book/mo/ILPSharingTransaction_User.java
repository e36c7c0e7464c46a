/*
 * Maps one join row that links a sharing transaction to a user, keyed by a generated primary key.
 * The foreign references are not auto-refreshed, so after loading they are stubs holding only ids.
 * The getters detect a stub by a null transactionID or userID and refresh it through the matching
 * DAO. On SQLException the error is logged and the stub is returned unchanged.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.book.dao.PersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Locale;

import org.apache.log4j.Logger;

@DatabaseTable(tableName = ILPSharingTransaction_User.TABLE_NAME)
public class ILPSharingTransaction_User {

  public static final String TABLE_NAME = "Z_SHARINGTRANSACTION_USER";
  public static final String PK_FIELD_NAME = "Z_PK";
  public static final String SHARINGTRANSACTION_FK_FIELD_NAME = "Z_SHARINGTRANSACTIONS";
  public static final String USER_FK_FIELD_NAME = "Z_USERS";

  private static Logger logger = Logger.getLogger(ILPSharingTransaction_User.class);

  @DatabaseField(columnName = PK_FIELD_NAME, generatedId = true, index = true)
  private Integer pk;

  @DatabaseField(columnName = SHARINGTRANSACTION_FK_FIELD_NAME, foreign = true, index = true)
  private ILPSharingTransaction sharingTransaction;

  @DatabaseField(columnName = USER_FK_FIELD_NAME, foreign = true, index = true)
  private ILPUser user;

  public ILPSharingTransaction_User() {
  }

  /**
   * addUserObject uses this constructor and then persists the row with the user join DAO.
   */
  public ILPSharingTransaction_User(ILPSharingTransaction sharingTransaction, ILPUser user) {
    this.sharingTransaction = sharingTransaction;
    this.user = user;
  }

  public ILPSharingTransaction getILPSharingTransaction() {
    if (this.sharingTransaction != null) {
      // A null transactionID means only the foreign id was loaded, because the column cannot be
      // null on a real row.
      if (this.sharingTransaction.getTransactionID() == null) {
        try {
          PersistenceManager.getInstance().getSharingTransactionDao()
              .refresh(this.sharingTransaction);
        } catch (SQLException e) {
          String msg =
              String.format(Locale.ENGLISH, "Cannot refresh ILPSharingTransaction: %s", e);
          logger.error(msg);
        }
      }
    }
    return this.sharingTransaction;
  }

  public void setSharingTransaction(ILPSharingTransaction sharingTransaction) {
    this.sharingTransaction = sharingTransaction;
  }

  /**
   * Refreshes the user in place when userID is null, so only the first call hits the database, and
   * a failed refresh returns the stub.
   */
  public ILPUser getUser() {
    if (this.user != null) {
      if (this.user.getUserID() == null) {
        try {
          PersistenceManager.getInstance().getUserDao().refresh(this.user);
        } catch (SQLException e) {
          String msg = String.format(Locale.ENGLISH, "Cannot refresh ILPUser: %s", e);
          logger.error(msg);
        }
      }
    }
    return this.user;
  }

  public void setUser(ILPUser user) {
    this.user = user;
  }

}
