/*
 * Android database provider that opens connections through a DatabaseHelper bound to the given
 * context and checks database files in the app's database folder. It also creates the e-mail
 * report sender and the S3 storage for the given activity. Only one helper is held at a time.
 */
package ch.miretec.ilp.android.base.provider;

import android.app.Activity;
import android.content.Context;

import ch.miretec.ilp.android.base.cloud.S3CloudStorage;
import ch.miretec.ilp.android.base.helper.DatabaseHelper;
import ch.miretec.ilp.android.base.helper.EmailSender;
import ch.miretec.ilp.base.app.DatabaseProvider;
import ch.miretec.ilp.base.cloud.AmazonS3Sync;
import ch.miretec.ilp.base.text.ReportSender;

import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DatabaseConnectionProvider extends DatabaseProvider{
 
	private static Logger log = Logger.getLogger(DatabaseConnectionProvider.class);
	
    private DatabaseHelper helper;
    private Context context;
    private Activity activity;
    
    public DatabaseConnectionProvider(Context context, Activity activity) {
    	this.context = context;
    	this.activity = activity;
    }
    
    @Override
    public ConnectionSource openConnection(String driver, String url, int version)
            throws SQLException {
    	// The url argument serves as the database name passed on to the helper.
    	openHelper(url, version);
        return helper.getConnectionSource();
    }
 
    protected void openHelper(String databaseName, int version) {
        // The previous helper is closed first, so a ConnectionSource handed out earlier belongs to
        // a closed helper.
        if (helper != null) {
            helper.close();
            helper = null;
        }
        helper = new DatabaseHelper(context, databaseName, version);
    }

	@Override
	public boolean validate(File dbFile) {
		
		// Only the file name counts: a dbFile of /tmp/course.db is checked as course.db inside the
		// app's database folder.
		File f = context.getDatabasePath(dbFile.getName());
		return f.exists();
	}

	@Override
	public ReportSender createReportSender() {
		return new EmailSender(activity);
	}

	@Override
	public AmazonS3Sync createCloudStorage() {
		AmazonS3Sync s3db = new S3CloudStorage();
		// The storage is linked to the activity through markNoCloud before it is handed out.
		s3db.markNoCloud(activity);
		return s3db;
	}
}
