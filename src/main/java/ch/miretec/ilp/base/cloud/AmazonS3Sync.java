/*
 * Shared base for an Amazon S3 backed CloudSync: it reads the S3 and Cognito settings from the
 * mandant registry once at construction, maps local paths to bucket keys and back, and turns
 * single-item requests into list calls. Subclasses supply the transfer primitives (listFiles,
 * fetchFiles, uploadFiles, fetchMetadata, fetchDate, deleteRemoteFiles, isConnected), and this
 * class composes them. Deletes map each path through toRemotePath before deleteRemoteFiles,
 * downloads create temp files and hand them to fetchFiles, and sizes and name lists come from
 * fetchMetadata. Identity state lives in identityId and identified, which clearIdentity resets and
 * toRemotePath reads.
 */
package ch.miretec.ilp.base.cloud;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.ProgramInfo;

import com.amazonaws.regions.Regions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base class for cloud sync service using amazon s3
 *
 */
public abstract class AmazonS3Sync extends CloudSync {
	public static Logger logger = Logger.getLogger(AmazonS3Sync.class);

	protected String userFolder;
	protected String developerProvider;
	protected String identityPoolId, cognitoRole;
	protected String bucketName;
	/**
	 * Embedded by toRemotePath in every user-scoped key; cleared together with identified by
	 * clearIdentity.
	 */
	protected String identityId;
	protected boolean identified;
	/**
	 * Keys are paths with an action suffix appended (see SyncFolders.actionSuffix);
	 * flushPendingChanges only forwards entries whose value is non-null.
	 */
	protected Map<String, Object> pendingActions;

	public AmazonS3Sync() {
		userFolder = AuthSettings.getInstance().getCurrentPassword();
		if (userFolder != null) {
			userFolder = userFolder.replace("@", "_");
		}
		// Each setting is read only here, so later registry changes are not seen by an existing
		// instance.
		developerProvider = AppContext.getInstance().getMandantRegistry().getValue("AMAZONS3_DEVELOPER_PROVIDER");
		identityPoolId = AppContext.getInstance().getMandantRegistry().getValue("AWS_COGNITO_IDENTITY_POOL_ID");
		cognitoRole = AppContext.getInstance().getMandantRegistry().getValue("AMAZON_COGNITO_ROLE");
		bucketName = AppContext.getInstance().getMandantRegistry().getValue("AMAZONS3_BUCKET_NAME");
	}

	protected boolean isUserDataPath(String path) {
		// Case-sensitive and requires the trailing slash, so a bare "UserData" does not match.
		return path.startsWith("UserData/");
	}

	/**
	 * Replaces the local path with a cloud path to store a file on Cloud
	 */
	@Override
	public String toRemotePath(String localPath) {
		// User-scoped paths go under the identity folder, e.g. "~/notes/a.txt" becomes
		// "users/<identityId>/notes/a.txt" and "synch/x" becomes "users/<identityId>/synch/x".
		if (localPath.startsWith("~") || localPath.startsWith("synch") || localPath.startsWith("UserData")) {
			String rel = StringUtils.removeStart(localPath, "~/");
			localPath = String.format("users/%s/%s", getIdentityId(), rel);
		} else if (localPath.startsWith("${bucket}")) {
			// "${bucket}/shared/a.txt" becomes "shared/a.txt"; String.replace removes every
			// occurrence of "${bucket}/", not only the leading one.
			localPath = localPath.replace(String.format("%s/", "${bucket}"), "");
		} else if (!localPath.startsWith("synch") && !localPath.startsWith("UserData") && !localPath.startsWith("users/eu-")) {
			logger.warn("Received unknown path: " + localPath);
		}
		return localPath;
	}

	/**
	 * Replaces the cloud path with a local path to access the file
	 */
	@Override
	public String toLocalPath(String remotePath) {
		String path = remotePath;
		// For example "~/synch/a.txt" becomes "<defaultDir>/synch/a.txt".
		if (remotePath.startsWith("~") || remotePath.startsWith("synch") || remotePath.startsWith("UserData")) {
			remotePath = StringUtils.removeStart(remotePath, "~/");
			path = String.format("%s/%s", getLocalRoot(), remotePath);
		} else if (remotePath.startsWith("${fullPath}")) {
			// "${fullPath}/tmp/a.txt" becomes "tmp/a.txt".
			path = remotePath.replace(String.format("%s/", "${fullPath}"), "");
		} else {
			path = remotePath;
		}

		// Tested on remotePath after "~/" was stripped, so "~/UserData/x" also skips sanitizing;
		// UserData paths keep their colons, while all others go through sanitizeLastSegment.
		if (remotePath.startsWith("UserData")) {
			return path;
		}
		return sanitizeLastSegment(path);
	}

	/**
	 * Replaces every ':' in the last segment with '_' and rejoins the segments with '/', e.g.
	 * "synch/log/12:30.txt" becomes "synch/log/12_30.txt"; earlier segments are left as they are.
	 */
	private String sanitizeLastSegment(String path) {
		String[] parts = FileHelper.splitPath(path);
		if (parts[parts.length - 1].contains(":")) {
			parts[parts.length - 1] = parts[parts.length - 1].replace(":", "_");
			return StringUtils.join(parts, "/");
		} else {
			return path;
		}
	}

	/**
	 * Accepts only the exact names EU_WEST_1 and EU_CENTRAL_1. Any other value, including null or
	 * lowercase, yields null plus an error log, so callers must handle a null region.
	 */
	protected final Regions parseRegion(String region) {
		Regions ret;
		if (region != null && region.equals("EU_WEST_1")) {
			ret = Regions.EU_WEST_1;
		} else if (region != null && region.equals("EU_CENTRAL_1")) {
			ret = Regions.EU_CENTRAL_1;
		} else {
			ret = null;
			logger.error("No region defined in environmentConfig with property AMAZON_COGNITO_REGION: " + region);
		}
		return ret;
	}

	public List<String> listFilesAll(String path, boolean recursive) {
		// Delegates with a null DateTime filter; how null is treated is up to the subclass's
		// listFiles.
		return listFiles(path, recursive, null);
	}

	public abstract List<String> listFiles(String path, boolean recursive, org.joda.time.DateTime filter);

	@Override
	public boolean isIdentified() {
		return identified;
	}

	@Override
	public boolean hasIdentity() {
		// Having an identity means the same as the identified flag here.
		return isIdentified();
	}

	@Override
	public void clearIdentity() {
		logger.info("Set identity id to null");
		identified = false;
		identityId = null;
	}

	/**
	 * Removes the specified remotePath
	 */
	@Override
	public boolean deleteFile(String remotePath) {
		List<String> paths = new ArrayList<String>();
		paths.add(remotePath);
		return deleteFiles(paths);
	}

	/**
	 * Removes the specified remotePaths
	 */
	public boolean deleteFiles(List<String> remotePaths) {
		// An empty list succeeds without contacting the remote service.
		if (remotePaths.size() == 0)
			return true;
		List<String> paths = new ArrayList<String>();
		for (String path : remotePaths) {
			// Each local-style path is mapped to its bucket key first, so callers pass paths such
			// as "synch/..." rather than keys.
			paths.add(toRemotePath(path));
		}
		return deleteRemoteFiles(paths);
	}

	@Override
	public boolean deleteFolder(String remotePath) {
		// Lists the folder through cached metadata and deletes every returned key; those keys pass
		// through deleteFiles and are therefore mapped again by toRemotePath.
		Map<String, Object> paths = fetchMetadata(remotePath, true);
		List<String> list = new ArrayList<String>();
		list.addAll(paths.keySet());
		return deleteFiles(list);
	}

	public abstract boolean isConnected();

	public File downloadFile(String remotePath) {
		List<String> paths = Arrays.asList(remotePath);
		List<File> downloadedFiles = downloadFiles(paths);
		// Returns the first element of fetchFiles' result, or null when that list is empty.
		if (downloadedFiles.size() > 0) {
			return downloadedFiles.get(0);
		} else {
			return null;
		}
	}

	public List<File> downloadFiles(List<String> paths) {
		List<File> downloadedFiles = new ArrayList<File>();
		List<String> fetchPaths = new ArrayList<String>();
		String name;
		File tmpFile = null;
		// A temp file is added in step with each fetch path so both lists stay index-aligned for
		// fetchFiles. A path whose temp file cannot be created is skipped in both lists. For
		// "synch/a/report.pdf" the file is named like "tmpshr<random>_report.pdf".
		for (int i = 0; i < paths.size(); i++) {
			try {
				name = paths.get(i);
				tmpFile = File.createTempFile("tmpshr", "_" + StringUtils.substringAfterLast(name, "/"));
				downloadedFiles.add(tmpFile);
				fetchPaths.add(name);
			} catch (Exception e) {
				logger.error("Could not download files, reason: " + e);
			}
		}
		return fetchFiles(fetchPaths, downloadedFiles);
	}

	/**
	 * Sends all pending changes to the pending list of the cloud service
	 */
	protected void flushPendingChanges() {
		// cloudAction changes are not uploaded directly but added to
		// the pending list of the cloud service
		Set<String> cloudActionKeys = pendingActions.keySet();
		if (cloudActionKeys.size() == 0)
			return;

		List<String> uploads = new ArrayList<String>();
		List<String> deletions = new ArrayList<String>();

		for (String p : cloudActionKeys) {
			if (p.endsWith(SyncFolders.actionSuffix(PendingAction.ActionKind.CLOUD_ACTION_UPLOAD)) && pendingActions.get(p) != null) {
				// The upload and delete suffixes are both 10 characters, so substring strips
				// exactly the suffix: "synch/a.txt {#upload}" becomes "synch/a.txt".
				uploads.add(p.substring(0, p.length() - 10));
			}
			if (p.endsWith(SyncFolders.actionSuffix(PendingAction.ActionKind.CLOUD_ACTION_DELETE)) && pendingActions.get(p) != null) {
				deletions.add(p.substring(0, p.length() - 10));
			}
		}

		// Each kind is forwarded as one batch and only when non-empty; pendingActions itself is
		// not cleared here.
		if (uploads.size() > 0)
			AppContext.getInstance().getFolders().addPendingActions(uploads, PendingAction.ActionKind.CLOUD_ACTION_UPLOAD);
		if (deletions.size() > 0)
			AppContext.getInstance().getFolders().addPendingActions(deletions, PendingAction.ActionKind.CLOUD_ACTION_DELETE);
	}

	public abstract boolean uploadFiles(List<File> localFiles, List<String> remotePaths);

	public abstract List<File> fetchFiles(List<String> remotePaths, List<File> localFiles);

	@Override
	public boolean copyFile(String from, String to) {
		// TODO NOT IMPLEMENTED YET
		return true;
	}

	@Override
	public Date getRemoteDate(String remotePath) {
		// Uses the cached date lookup.
		return fetchDate(remotePath, true);
	}
	
	protected abstract Date fetchDate(String remotePath, boolean useCache);

	/**
	 * Returns the S3 metadata for each path that is in the root path
	 */
	public Map<String, Object> listMetadata(String remotePath) {
		// Cached variant; listEntries makes the same call with useCache false.
		return fetchMetadata(remotePath, true);
	}

	/**
	 * Returns the S3 metadata for each path that is in the root path
	 */
	public Map<String, Object> listEntries(String remotePath) {
		// Passes useCache=false, unlike listMetadata.
		return fetchMetadata(remotePath, false);
	}

	@Override
	public List<String> listFileNames(String remoteRoot) {
		Map<String, Object> fileMap = listEntries(remoteRoot);
		List<String> fileNames = new ArrayList<String>();
		for (String path : fileMap.keySet()) {
			// Each key is cut down to the part starting at its sync marker, e.g.
			// "users/x/synch/a.txt" becomes "synch/a.txt".
			fileNames.add(SyncFolders.relativeSyncPath(path));
		}
		return fileNames;
	}

	@Override
	/**
	 * Sums the size of all files that are in the specified remote folder
	 */
	public long getTotalSize(String remotePath) {
		Map<String, Object> fileMap = listMetadata(remotePath);
		long size = 0;
		for (String fileName : fileMap.keySet()) {
			// Each metadata value must be a Map holding a Long under "size"; the cast and unboxing
			// require that shape.
			Map<String, Object> props = (Map<String, Object>) fileMap.get(fileName);
			size += (Long) props.get("size");
		}
		return size;
	}

	public abstract Map<String, Object> fetchMetadata(String remoteRoot, boolean useCache);

	public boolean deleteRemoteFile(String remotePath) {
		// Unlike deleteFile, the path is used as given, with no toRemotePath mapping.
		List<String> remotePaths = Arrays.asList(remotePath);
		return deleteRemoteFiles(remotePaths);
	}

	public abstract boolean deleteRemoteFiles(List<String> remotePaths);

	public boolean uploadLocalFile(File localFile, String remotePath) {
		// The path goes to uploadFiles as given; no toRemotePath mapping happens here.
		List<File> localFiles = Arrays.asList(localFile);
		List<String> remotePaths = Arrays.asList(remotePath);
		return uploadFiles(localFiles, remotePaths);
	}

	@Override
	public void refresh() {}

	/**
	 * Returns the local default directory
	 */
	@Override
	public File getLocalRoot() {
		return new File(ProgramInfo.getDefaultDir());
	}

	@Override
	public String getProvider() {
		// Overrides CloudSync's S3 base-dir provider with the absolute path of "sharing/tmp" under
		// the default directory.
		return new File(this.getLocalRoot(), "sharing/tmp/").getAbsolutePath();
	}

	@Override
	public String getIdentityId() {
		return identityId;
	}

	@Override
	public void setIdentityId(String id) {
	}
}
