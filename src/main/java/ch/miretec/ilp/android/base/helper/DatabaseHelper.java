/*
 * Opens the app's SQLite database through SQLiteOpenHelper and exposes it to ORMLite via an
 * AndroidConnectionSource built on this helper. While the platform runs onCreate or onUpgrade, the
 * SQLiteDatabase it passes in is registered as the connection source's special connection, so
 * ORMLite work in that window runs on that same handle. The registration is removed afterwards if
 * this helper made it.
 */
package ch.miretec.ilp.android.base.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.io.File;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {

  private static Logger log = Logger.getLogger(DatabaseHelper.class);
  /**
   * Static, so each new helper overwrites it with its own database path; it is read only by the
   * log line in the constructor.
   */
  private static File databaseFile;

  /**
   * Initialised before the constructor body runs; it wraps this helper, so the connections it
   * hands out come from the database this helper opens.
   */
  private AndroidConnectionSource connectionSource = new AndroidConnectionSource(this);
  private Context context;

  public DatabaseHelper(Context context, String database, int version) {
		super(context, database, null, version);
		this.context = context;
		databaseFile = context.getDatabasePath(database);
		log.info("Database location at: " + databaseFile.getAbsolutePath());
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    ConnectionSource cs = getConnectionSource();
    DatabaseConnection connection = cs.getSpecialConnection(getDatabaseName());
    boolean clearSpecial = false;
    // A special connection already saved for this database is reused and left in place;
    // clearSpecial marks one created here so that only that one is cleared again.
    if (connection == null) {
      clearSpecial = true;
      // Wraps the handle the platform passed in as a read-write connection.
      connection = new AndroidDatabaseConnection(db, true);
      try {
        cs.saveSpecialConnection(connection);
      } catch (SQLException e) {
        throw new IllegalStateException("Could not save special connection", e);
      }
    }
    try {
      migrate(oldVersion, newVersion);
    } finally {
      if (clearSpecial) {
        cs.clearSpecialConnection(connection);
      }
    }
  }

  private void migrate(int oldVersion, int newVersion) {
  }

  @Override
  public void close() {
	super.close();
  }

  public AndroidConnectionSource getConnectionSource() {
    return connectionSource;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    ConnectionSource cs = getConnectionSource();
    DatabaseConnection connection = cs.getSpecialConnection(getDatabaseName());
    boolean clearSpecial = false;
    // Same registration as in onUpgrade, with nothing run between saving and clearing.
    if (connection == null) {
      clearSpecial = true;
      connection = new AndroidDatabaseConnection(db, true);
      try {
        cs.saveSpecialConnection(connection);
      } catch (SQLException e) {
        throw new IllegalStateException("Could not save special connection", e);
      }
    }
    if (clearSpecial) {
      cs.clearSpecialConnection(connection);
    }
  }
}
