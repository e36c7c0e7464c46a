/*
 * Static helpers for the local sync layout and pending-action keys. They build folder paths under
 * the program default directory, encode and decode action suffixes on path keys, make dated
 * backups of the synch folder, reduce paths to their sync-relative form, and read which cloud
 * services the mandant registry lists. The suffixes pair with AmazonS3Sync.flushPendingChanges,
 * which strips them when forwarding actions.
 */
package ch.miretec.ilp.base.cloud;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class SyncFolders {
	private static Logger logger = Logger.getLogger(SyncFolders.class);

	protected static String prefix = "";

	public static void resetSync() {
		CloudService folders = AppContext.getInstance().getFolders();
		// Unplugging and status notification happen only when the folders service is ready, but
		// the pending list file is deleted in every case.
		if (folders.isReady()) {
			folders.unplug();
			notifyCloudStatus(CloudServiceType.ConnectionState.CLOUD_STATE_NOCLOUD);
		}
		FileHelper.deleteFile(folders.getPendingListPath());
	}

	public static void notifyCloudStatus(CloudServiceType.ConnectionState status) {
		logger.warn("Method 'notifyCloudStatus' is not yet implemented");
	}

	public static String markForUpload(String path) {
		// For example "synch/a.txt" becomes "synch/a.txt {#upload}".
		return path.concat(SyncFolders.actionSuffix(PendingAction.ActionKind.CLOUD_ACTION_UPLOAD));
	}

	/**
	 * Returns the key suffix used for the specified action
	 */
	public static String actionSuffix(PendingAction.ActionKind kind) {
		// Each suffix starts with a space; the upload and delete ones are both 10 characters long,
		// which flushPendingChanges relies on when stripping them. Kinds without a suffix give
		// null.
		switch (kind) {
		case CLOUD_ACTION_DELETE:
			return " {#delete}";
		case CLOUD_ACTION_UPLOAD:
			return " {#upload}";
		case CLOUD_ACTION_DOWNLOAD:
			return " {#download}";
		default:
			return null;
		}
	}

	/**
	 * Returns the action whose suffix ends the specified key
	 */
	public static PendingAction.ActionKind actionFromSuffix(String suffix) {
		// Matches on the ending, so a whole key can be passed; a key with no known suffix gives
		// CLOUD_ACTION_UNDEFINED.
		if (suffix.endsWith(" {#delete}")) {
			return PendingAction.ActionKind.CLOUD_ACTION_DELETE;
		}
		if (suffix.endsWith(" {#upload}")) {
			return PendingAction.ActionKind.CLOUD_ACTION_UPLOAD;
		}
		if (suffix.endsWith(" {#download}")) {
			return PendingAction.ActionKind.CLOUD_ACTION_DOWNLOAD;
		}
		return PendingAction.ActionKind.CLOUD_ACTION_UNDEFINED;
	}

	public static void createSynchFolder() {
		// Deletes the existing synch directory through FileHelper.deleteDirectory; nothing is
		// created here.
		FileHelper.deleteDirectory(getSynchFolder());
	}

	public static void createSharedDataFolder() {
		// Likewise removes the sharedData directory.
		FileHelper.deleteDirectory(getSharedDataFolder());
	}

	public static void createUserDataFolder() {
		// Likewise removes the UserData directory.
		FileHelper.deleteDirectory(getUserDataFolder());
	}

	public static String getSynchFolder() {
		return String.format("%s/%s", ProgramInfo.getDefaultDir(), "synch");
	}

	public static String getSharedDataFolder() {
		return String.format("%s/%s", ProgramInfo.getDefaultDir(), "sharedData");
	}

	public static String getSynchBackupFolder() {
		return String.format("%s/%s", ProgramInfo.getDefaultDir(), "synch.backup");
	}

	public static String getUserDataFolder() {
		return String.format("%s/%s", ProgramInfo.getDefaultDir(), "UserData");
	}

	/**
	 * Creates a backup of the complete local synch folder if it exists
	 */
	public static void backupFullSynch(Date backupDate) {
		// Copies synch into "synch.backup/synch" with file dates preserved, then renames that copy
		// to the dated backup folder. A missing synch folder ends the call quietly, and any
		// failure is only logged.
		try {
			File src = new File(getSynchFolder());
			File dst = new File(getSynchBackupFolder(), "synch");
			File backupFolder = getBackupFolder(backupDate);
			if (!src.exists())
				return;
			logger.info("Backup of complete local synch folder into: " + backupFolder);
			FileUtils.forceMkdir(new File(getSynchBackupFolder()));
			FileUtils.copyDirectory(src, dst, true);
			dst.renameTo(backupFolder);
		} catch (Exception e) {
			logger.error("Could not perform a full backup of the local synch folder", e);
		}
	}

	/**
	 * Creates a backup of the specified folder in local synch folder if it exists
	 */
	public static void backupIssueFolder(String folderName, Date backupDate) {
		try {
			// Copies only "synch/<folderName>" into the dated backup folder, then calls
			// FileHelper.deleteEmptyFolders on the parent of the copy; failures are only logged.
			File src = new File(getSynchFolder(), folderName);
			if (!src.exists())
				return;
			File dst = getBackupFolder(backupDate);
			File issueFolder = new File(dst, folderName);
			FileUtils.copyDirectory(src, issueFolder, true);
			FileHelper.deleteEmptyFolders(issueFolder.getParentFile());
		} catch (Exception e) {
			logger.error("Could not perform a backup of the issue folder: " + folderName + " in local synch folder", e);
		}
	}

	public static File getBackupFolder(Date backupDate) {
		// Named by NumberParser.formatDate, so two backup dates that format to the same string
		// share one folder.
		return new File(getSynchBackupFolder(), NumberParser.formatDate(backupDate));
	}

	public static String relativeSyncPath(String path) {
		path = path.replaceAll(Pattern.quote("\\"), "/");
		List<String> items = Arrays.asList(path.split("/"));
		String relPath = "/";
		String marker = null;
		// After backslashes become slashes, the path is cut at the first marker found in the order
		// synch, UserData, shared, outbox, inbox, whatever its position. Example:
		// "C:\data\synch\a\b.txt" becomes "synch/a/b.txt"; a path with no marker comes back only
		// slash-normalized.
		if (items.contains("synch")) {
			marker = "synch";
		} else if (items.contains("UserData")) {
			marker = "UserData";
		} else if (items.contains("shared")) {
			marker = "shared";
		} else if (items.contains("outbox")) {
			marker = "outbox";
		} else if (items.contains("inbox")) {
			marker = "inbox";
		} else {
			return path;
		}

		int ix = items.indexOf(marker);
		if (items.size() - ix > 0) {
			List<String> rel = items.subList(ix, items.size());
			StringBuffer sb = new StringBuffer();
			if (rel != null && rel.size() > 0) {
				// Segments are rejoined with a trailing '/', which removeEnd then drops.
				for (String seg : rel) {
					sb.append(seg);
					sb.append("/");
				}
				String pp = sb.toString();
				relPath = StringUtils.removeEnd(pp, "/");
			}
		}
		return relPath;
	}

	public static boolean isAmazonS3Available() {
		String servicesString = AppContext.getInstance().getMandantRegistry().getValue("CLOUD_AVAILABLE_SERVICES");
		// A plain substring test on the registry value, so any entry containing that text counts.
		if (StringUtils.contains(servicesString, "CLOUD_SERVICE_AMAZONS3")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isCloudAvailable() {
		String servicesString = AppContext.getInstance().getMandantRegistry().getValue("CLOUD_AVAILABLE_SERVICES");
		// Any non-blank value counts as a cloud being available, whichever services it names.
		return StringUtils.isBlank(servicesString) ? false : true;
	}
}
