/*
 * Abstract factory that a subclass implements to open an ORMLite connection for an alias and
 * directory, check a file, and create report-sending and cloud-storage objects.
 */
package ch.miretec.ilp.base.app;

import ch.miretec.ilp.base.text.ReportSender;

import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.sql.SQLException;

public abstract class DatabaseProvider {

	public abstract ConnectionSource openConnection(String alias, String sqliteRootDir, int testVersion) throws SQLException;

	public abstract boolean validate(File f);

	public abstract ReportSender createReportSender();

	public abstract ch.miretec.ilp.base.cloud.AmazonS3Sync createCloudStorage();

}
