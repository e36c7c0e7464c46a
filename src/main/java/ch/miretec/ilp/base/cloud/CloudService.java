package ch.miretec.ilp.base.cloud;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * The cloud folders of the app as AppContext.getFolders() hands them out: the local roots of the
 * synchronised user and shared data, and the linked cloud back end (the connector) that files are
 * listed, fetched and sent through. Changes that cannot be sent at once wait in a pending list
 * file, one "path {#action}" entry a line.
 */
public abstract class CloudService {

	private static Logger logger = Logger.getLogger(CloudService.class);

	protected CloudSync connector;

	/** Chooses and links the back end for the linked cloud service. */
	public abstract void setConfig(Object config);

	/** True when the network may be used for synchronisation. */
	public abstract boolean isUsable();

	public abstract void setState(CloudServiceType.ConnectionState state);

	/** Local root of the user data. */
	public abstract File getCloudRoot();

	/** Local root of the shared data. */
	public abstract File getSyncRoot();

	public void start(Object config) {
		setConfig(config);
		link();
	}

	/** Prepares the back end and publishes whether it is connected. */
	public void link() {
		if (connector == null) {
			setState(CloudServiceType.ConnectionState.CLOUD_STATE_NOCLOUD);
			return;
		}
		connector.init();
		setState(isConnected() ? CloudServiceType.ConnectionState.CLOUD_STATE_CONNECTED
				: CloudServiceType.ConnectionState.CLOUD_STATE_DISCONNECTED);
	}

	/** Drops the back end's identity, so nothing is sent until it is linked again. */
	public void unplug() {
		if (connector != null) {
			connector.clearIdentity();
		}
	}

	public boolean isReady() {
		return connector != null && connector.isEnabled();
	}

	public boolean isLinked() {
		return isReady() && connector.isIdentified();
	}

	public boolean isSignedIn() {
		return connector != null && connector.hasIdentity();
	}

	public boolean isTokenValid() {
		return connector != null && connector.isIdentified();
	}

	public void clearToken(Object cause) {
		unplug();
	}

	public boolean isConnected() {
		return isLinked() && isUsable();
	}

	public boolean isOnline() {
		return isConnected();
	}

	public boolean isNetworkAvailable() {
		return isUsable();
	}

	/** True when a cloud service is linked and its back end works. */
	public boolean isSyncEnabled() {
		return isReady() && AuthSettings.getInstance().getLinkedCloudService() != CloudServiceType.CloudServiceKind.CLOUD_SERVICE_NONE;
	}

	public boolean isActive() {
		return isSyncEnabled();
	}

	public boolean isSyncPossible() {
		return isSyncEnabled() && isConnected();
	}

	/** The licensed cloud storage (S3) has a quota; other back ends have none. */
	public boolean hasSizeLimit() {
		return connector instanceof AmazonS3Sync;
	}

	/** The space the user's files take in the cloud, formatted. */
	public String getUsedSpace() {
		if (!isLinked()) {
			return NumberParser.formatStorageSize(0);
		}
		return NumberParser.formatStorageSize(connector.getTotalSize("~/"));
	}

	public String getCloudId() {
		return connector != null ? connector.getIdentityId() : null;
	}

	public String getRootPath() {
		return getCloudId();
	}

	public File getLocalRoot() {
		return connector.getLocalRoot();
	}

	public File getBaseDir() {
		return getLocalRoot();
	}

	public File getUserDataDir() {
		return getCloudRoot();
	}

	public File getUserDataRoot() {
		return getCloudRoot();
	}

	public File getUserDataFolder() {
		return getCloudRoot();
	}

	public File getSharedDataRoot() {
		return getSyncRoot();
	}

	public File getTempFolder() {
		File temp = new File(ProgramInfo.getTempDir());
		temp.mkdirs();
		return temp;
	}

	/** The local file for a synchronised path. */
	public String fullPath(String path) {
		return connector.toLocalPath(path);
	}

	public List<String> listFolder(String path) {
		return connector.listFileNames(path);
	}

	public List<String> listFiles(String path, boolean includeFolders, DateTime changedSince) {
		return connector.listFiles(path, includeFolders, changedSince);
	}

	/** Makes sure the local folder for a synchronised path exists. */
	public boolean createFolder(String path) {
		File folder = new File(fullPath(path));
		return folder.isDirectory() || folder.mkdirs();
	}

	/** Fetches the files from the cloud into their local places. */
	public boolean download(List<String> paths, boolean overwrite) {
		return connector.uploadFiles(paths);
	}

	/** Sends the local files; returns the modification date the cloud gave them, or null. */
	public Date upload(List<String> paths, boolean overwrite) {
		return connector.getModifiedDate(paths);
	}

	public void refresh() {
		if (connector != null) {
			connector.refresh();
		}
	}

	public boolean deleteRemoteSynchFiles() {
		return connector.deleteFolder("synch");
	}

	public boolean deleteRemoteUserDataFiles() {
		return connector.deleteFolder("UserData");
	}

	/** A local file was removed: its cloud copy is deleted with the next pending list run. */
	public void removeFileRecord(String relativePath) {
		List<String> paths = new ArrayList<String>();
		paths.add(relativePath);
		addPendingActions(paths, PendingAction.ActionKind.CLOUD_ACTION_DELETE);
	}

	public String getPendingListPath() {
		return new File(getLocalRoot(), "pendingList.txt").getAbsolutePath();
	}

	/** A full synchronisation makes the pending list obsolete; this is the file to drop then. */
	public String getSecondaryView() {
		return getPendingListPath();
	}

	private List<String> readPendingList() {
		File file = new File(getPendingListPath());
		try {
			return file.exists() ? FileUtils.readLines(file, StandardCharsets.UTF_8) : new ArrayList<String>();
		} catch (IOException e) {
			logger.error("Could not read pending list: " + file, e);
			return new ArrayList<String>();
		}
	}

	private void writePendingList(Iterable<String> entries) {
		File file = new File(getPendingListPath());
		try {
			List<String> lines = new ArrayList<String>();
			for (String entry : entries) {
				lines.add(entry);
			}
			FileUtils.writeLines(file, "UTF-8", lines);
		} catch (IOException e) {
			logger.error("Could not write pending list: " + file, e);
		}
	}

	/** Adds the paths with the action to the pending list; an entry already there is kept once. */
	public void addPendingActions(List<String> paths, PendingAction.ActionKind kind) {
		Set<String> entries = new LinkedHashSet<String>(readPendingList());
		for (String path : paths) {
			entries.add(path + SyncFolders.actionSuffix(kind));
		}
		writePendingList(entries);
	}

	/**
	 * Sends the pending uploads and deletions. Entries that fail stay in the list for the next
	 * run.
	 */
	public void processPendingList() {
		if (!isConnected()) {
			return;
		}
		List<String> left = new ArrayList<String>();
		List<String> uploads = new ArrayList<String>();
		List<String> uploadEntries = new ArrayList<String>();
		for (String entry : readPendingList()) {
			PendingAction.ActionKind kind = SyncFolders.actionFromSuffix(entry);
			String suffix = SyncFolders.actionSuffix(kind);
			String path = suffix != null ? entry.substring(0, entry.length() - suffix.length()) : entry;
			if (kind == PendingAction.ActionKind.CLOUD_ACTION_UPLOAD) {
				uploads.add(path);
				uploadEntries.add(entry);
			} else if (kind == PendingAction.ActionKind.CLOUD_ACTION_DELETE) {
				if (!connector.deleteFile(path)) {
					left.add(entry);
				}
			} else if (kind == PendingAction.ActionKind.CLOUD_ACTION_DOWNLOAD) {
				List<String> one = new ArrayList<String>();
				one.add(path);
				if (!connector.uploadFiles(one)) {
					left.add(entry);
				}
			}
		}
		if (uploads.size() > 0 && connector.getModifiedDate(uploads) == null) {
			left.addAll(uploadEntries);
		}
		writePendingList(left);
	}
}
