/*
 * Backend for running without a cloud. Every transfer, delete and copy reports success without
 * doing anything, identity queries report none, listings and remote paths come back null, and
 * remote dates are null while getModifiedDate reports the current time. Local paths resolve under
 * the application working directory, cached on first use.
 */
package ch.miretec.ilp.base.cloud;

import ch.miretec.ilp.base.app.AppContext;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Base class which acts like cloud service but doesn't do anything
 *
 *
 */
public class NoCloudSync extends CloudSync {
	protected File localRoot;

	/**
	 * Ignores preferred and caches the working dir on the first call, so later changes to the
	 * working dir are not seen by this instance.
	 */
	public File getLocalRoot(File preferred) {
		if (localRoot == null) {
			String path = AppContext.getInstance().getWorkingDir();
			this.localRoot = new File(path);
		}
		return localRoot;
	}

	@Override
	public File getLocalRoot() {
		// Appends getRootName, so subclasses can place the root in a named subfolder of the
		// working directory.
		return new File(getLocalRoot(null), getRootName());
	}

	@Override
	public boolean markNoCloud(Object cause) {
		// Switches the shared folders service to the no-cloud state; cause is not used.
		AppContext.getInstance().getFolders().setState(CloudServiceType.ConnectionState.CLOUD_STATE_NOCLOUD);
		return true;
	}

	@Override
	public Date getModifiedDate(List<String> paths) {
		// Reports the current time whatever paths are given.
		return new Date();
	}

	@Override
	public String toLocalPath(String remotePath) {
		// Joins onto the local root with '/', e.g. "a/b.txt" becomes "<localRoot>/a/b.txt"; no
		// remote prefix is stripped.
		return String.format("%s/%s", getLocalRoot(), remotePath);
	}

	@Override
	public List<String> listFiles(String path, boolean includeFolders, org.joda.time.DateTime filter) {
		return null;
	}

	@Override
	public boolean hasIdentity() {
		return false;
	}

	@Override
	public boolean uploadFile(String remotePath) {
		return true;
	}

	@Override
	public boolean copyFile(String from, String to) {
		return true;
	}

	@Override
	public boolean uploadFiles(List<String> remotePaths) {
		return true;
	}

	public String getRootName() {
		return "";
	}

	@Override
	public boolean isRemoteNewer(String localPath) {
		// Fixed to false, bypassing the base class file comparison; isLocalNewer does the same.
		return false;
	}

	@Override
	public void clearIdentity() {}

	@Override
	public boolean removeRemote(String remotePath) {
		return true;
	}

	@Override
	public List<String> listFileNames(String path) {
		return null;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public long getTotalSize(String path) {
		return 0;
	}

	@Override
	public void init() {}

	@Override
	public boolean deleteFile(String remotePath) {
		return true;
	}

	@Override
	public boolean isIdentified() {
		return false;
	}

	@Override
	public boolean deleteFolder(String path) {
		return true;
	}

	@Override
	public Date getRemoteDate(String remotePath) {
		return null;
	}

	@Override
	public void refresh() {}

	@Override
	public String getIdentityId() {
		return null;
	}

	@Override
	public void setIdentityId(String id) {}

	@Override
	public String toRemotePath(String localPath) {
		// Returns null, so no caller can rely on a remote path from this backend.
		return null;
	}

	@Override
	public String getProvider() {
		// Overrides the base S3 provider path with null.
		return null;
	}

	@Override
	public boolean isLocalNewer(String localPath) {
		return false;
	}

}
