/*
 * Abstract contract for a cloud file sync backend, covering identity handling, mapping between
 * local and remote path forms, listing, upload, delete and date queries. Only getProvider and the
 * two freshness checks are concrete. Those checks map one local-style path through both
 * toLocalPath and toRemotePath, then compare the local file's modification time with
 * getRemoteDate.
 */
package ch.miretec.ilp.base.cloud;

import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class CloudSync {
	private static Logger logger = Logger.getLogger(CloudSync.class);

	public abstract void init();

	public abstract boolean hasIdentity();

	public abstract boolean isIdentified();

	public abstract String getIdentityId();

	public abstract void setIdentityId(String id);

	public abstract void clearIdentity();

	public abstract File getLocalRoot();

	public abstract boolean markNoCloud(Object cause);

	public abstract long getTotalSize(String path);

	public abstract boolean isEnabled();

	public abstract Date getModifiedDate(List<String> paths);

	public abstract Date getRemoteDate(String path);

	public abstract List<String> listFiles(String path, boolean includeFolders, org.joda.time.DateTime filter);

	public abstract List<String> listFileNames(String path);

	public abstract boolean uploadFile(String remotePath);

	public abstract boolean uploadFiles(List<String> remotePaths);

	public abstract boolean deleteFolder(String remotePath);

	public abstract boolean deleteFile(String remotePath);

	public abstract boolean removeRemote(String remotePath) throws Exception;

	public abstract void refresh();

	public abstract boolean copyFile(String from, String to);

	public abstract String toLocalPath(String remotePath);

	public abstract String toRemotePath(String localPath);

	public String getProvider() {
		// The default provider is the "S3" folder under the program base directory.
		return TextUtils.joinPath(ProgramInfo.getBaseDir(), "S3");
	}

	/**
	 * True only when the local file exists, a remote date is known and the local time is strictly
	 * later; a missing local file is logged as an error and gives false. Example: local 10:05,
	 * remote 10:00 gives true, and equal times give false.
	 */
	public boolean isLocalNewer(String localPath) {
		String localFile = toLocalPath(localPath);
		String remotePath = toRemotePath(localPath);
		File f = new File(localFile);
		if (!f.exists()) {
			logger.error("Local file " + localFile + " doesn't exists!");
			return false;
		} else {
			Date localDate = new Date(f.lastModified());
			Date remoteDate = getRemoteDate(remotePath);
			if (remoteDate != null) {
				return (localDate.equals(remoteDate)) ? false : localDate.after(remoteDate);
			} else {
				return false;
			}
		}
	}

	/**
	 * A missing local file counts as remote newer, and a missing remote date gives false;
	 * otherwise true when the local time is strictly before the remote one.
	 */
	public boolean isRemoteNewer(String localPath) {
		String localFile = toLocalPath(localPath);
		String remotePath = toRemotePath(localPath);
		File f = new File(localFile);
		if (!f.exists()) {
			return true;
		} else {
			Date localDate = new Date(f.lastModified());
			Date remoteDate = getRemoteDate(remotePath);
			if (remoteDate != null) {
				return (localDate.before(remoteDate));
			} else {
				return false;
			}
		}
	}
}
