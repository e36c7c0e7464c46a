package ch.miretec.ilp.base.cloud;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Exchanges the files of sharing groups (invitations, join requests, grants, rejections, group
 * information, members and transactions) through the linked S3 back end, at the places that
 * RemotePaths names. Sharing needs the S3 cloud service; without it nothing is sent.
 */
public class SharingService {

	private static Logger logger = Logger.getLogger(SharingService.class);

	private static SharingService instance;

	private AmazonS3Sync service;

	public static SharingService getInstance() {
		if (instance == null) {
			instance = new SharingService();
		}
		return instance;
	}

	/** Takes the back end of the linked cloud service and prepares the local outbox. */
	public void initialize() {
		CloudService folders = AppContext.getInstance().getFolders();
		service = folders != null && folders.connector instanceof AmazonS3Sync ? (AmazonS3Sync) folders.connector : null;
		if (service == null) {
			logger.warn("Sharing is not available, no S3 cloud service is linked");
		}
		new File(getOutboxPath()).mkdirs();
	}

	/** Forgets the back end and removes the files waiting in the outbox. */
	public void reset() {
		service = null;
		FileHelper.deleteDirectory(getOutboxPath());
	}

	public AmazonS3Sync getService() {
		return service;
	}

	private boolean isAvailable() {
		if (service == null) {
			initialize();
		}
		return service != null;
	}

	/** The cloud id of the signed-in user, or null. */
	public String getAccountId() {
		return isAvailable() ? service.getIdentityId() : null;
	}

	// --- local folders

	public String getOutboxPath() {
		return TextUtils.joinPath(ProgramInfo.getTempDir(), "outbox");
	}

	/** Where the files of an outgoing transaction are put together before the upload. */
	public String getGroupTransactionsPath(String groupId, String transactionId) {
		return TextUtils.joinPath(getOutboxPath(), groupId + "/" + transactionId);
	}

	/** Where the files of a received transaction lie, below the shared data. */
	public String getLocalGroupTransactionsPath(String groupId, String transactionId) {
		return new File(AppContext.getInstance().getFolders().getSharedDataRoot(), groupId + "/" + transactionId).getAbsolutePath();
	}

	// --- generic operations

	private String key(String path) {
		return service.toRemotePath(path);
	}

	/** Uploads one file to the remote file path. */
	public boolean uploadFile(File file, String remotePath) {
		if (file == null || !isAvailable()) {
			return false;
		}
		List<File> files = new ArrayList<File>();
		files.add(file);
		List<String> keys = new ArrayList<String>();
		keys.add(key(remotePath));
		return service.uploadFiles(files, keys);
	}

	public boolean removeFile(String remotePath) {
		return isAvailable() && service.deleteFile(remotePath);
	}

	/** The keys below the folder; with recursive also those in sub folders. */
	public List<String> listFiles(String remoteFolder, boolean recursive) {
		return listFilesSince(remoteFolder, recursive, null);
	}

	private List<String> listFilesSince(String remoteFolder, boolean recursive, Date since) {
		if (!isAvailable()) {
			return new ArrayList<String>();
		}
		return service.listFiles(remoteFolder, recursive, since != null ? new DateTime(since) : null);
	}

	/** Deletes every file below the folder. */
	public boolean deleteFolderFiles(String remoteFolder) {
		if (!isAvailable()) {
			return false;
		}
		List<String> keys = listFiles(remoteFolder, true);
		List<String> paths = new ArrayList<String>();
		for (String k : keys) {
			paths.add("${bucket}/" + k);
		}
		return service.deleteFiles(paths);
	}

	public boolean deleteFolder(String remoteFolder) {
		return deleteFolderFiles(remoteFolder);
	}

	/** Downloads the files into temporary files named "…_&lt;last path segment&gt;". */
	public List<File> downloadFiles(List<String> keys) {
		if (!isAvailable() || keys.isEmpty()) {
			return new ArrayList<File>();
		}
		return service.downloadFiles(keys);
	}

	/**
	 * Downloads transaction files into the received transactions folder of their group and
	 * transaction (taken from the key, see RemotePaths).
	 */
	public List<File> downloadTransactionFiles(List<String> keys) {
		List<File> localFiles = new ArrayList<File>();
		if (!isAvailable() || keys.isEmpty()) {
			return localFiles;
		}
		for (String k : keys) {
			String[] parts = FileHelper.splitPath(k);
			File folder = new File(getLocalGroupTransactionsPath(parts[4], parts[6]));
			folder.mkdirs();
			localFiles.add(new File(folder, parts[parts.length - 1]));
		}
		return service.fetchFiles(keys, localFiles);
	}

	/** Uploads all files of an outgoing transaction into the group's transaction folder. */
	public boolean uploadTransactionDir(String adminCloudId, String groupId, String transactionId) {
		if (!isAvailable()) {
			return false;
		}
		File dir = new File(getGroupTransactionsPath(groupId, transactionId));
		if (!dir.isDirectory()) {
			logger.warn("No files to upload for transaction " + transactionId);
			return false;
		}
		String remote = RemotePaths.getTransactionPath(adminCloudId, groupId, transactionId);
		List<File> files = new ArrayList<File>();
		List<String> keys = new ArrayList<String>();
		Collection<File> all = FileUtils.listFiles(dir, null, true);
		for (File f : all) {
			String relative = dir.toURI().relativize(f.toURI()).getPath();
			files.add(f);
			keys.add(key(remote + "/" + relative));
		}
		return service.uploadFiles(files, keys);
	}

	// --- groups

	public boolean uploadGroupInfo(File file, String groupId) {
		return uploadFile(file, RemotePaths.getGroupMetaFile(groupId));
	}

	public List<String> listGroupMetaFiles() {
		return listFiles(RemotePaths.getGroupMetaFolder(), false);
	}

	public boolean uploadMemberFile(String groupId, String cloudId, File memberFile) {
		return uploadFile(memberFile, RemotePaths.getMembersPath(groupId) + "/" + cloudId + ".xml");
	}

	// --- invitations

	/** Uploads a group invite, a file named "&lt;invite code&gt;.xml". */
	public boolean uploadInvitation(File invitation) {
		if (invitation == null) {
			return false;
		}
		String inviteCode = invitation.getName().replaceFirst("\\.xml$", "");
		return uploadFile(invitation, RemotePaths.getInvitationFile(inviteCode));
	}

	public File downloadInvitation(String inviteCode) {
		if (!isAvailable() || !inviteExists(inviteCode)) {
			return null;
		}
		return service.downloadFile(key(RemotePaths.getInvitationFile(inviteCode)));
	}

	public boolean inviteExists(String inviteCode) {
		if (!isAvailable()) {
			return false;
		}
		String wanted = key(RemotePaths.getInvitationFile(inviteCode));
		return listFiles("${bucket}/invitations", false).contains(wanted);
	}

	public boolean deleteInvitation(String inviteCode) {
		return removeFile(RemotePaths.getInvitationFile(inviteCode));
	}

	/** Sends a join request for the invite code into the admin's invites folder. */
	public boolean uploadJoinRequest(File joinRequest, String inviteCode, String adminCloudId) {
		if (joinRequest == null || !isAvailable()) {
			return false;
		}
		String folder = RemotePaths.getJoinRequestFile(adminCloudId, inviteCode, getAccountId());
		return uploadFile(joinRequest, folder + "/" + joinRequest.getName());
	}

	/** Downloads the join requests for one of the user's invite codes, changed since the date (all for null). */
	public List<File> downloadInvitations(String inviteCode, Date since) {
		if (!isAvailable()) {
			return new ArrayList<File>();
		}
		return downloadFiles(listFilesSince(RemotePaths.getJoinRequestsPath(getAccountId(), inviteCode), true, since));
	}

	public List<File> downloadInvitationGrants() {
		if (!isAvailable()) {
			return new ArrayList<File>();
		}
		return downloadFiles(listFiles(RemotePaths.getInvitationGrantsPath(getAccountId()), false));
	}

	public List<File> downloadRejections() {
		if (!isAvailable()) {
			return new ArrayList<File>();
		}
		return downloadFiles(listFiles(RemotePaths.getUserRejectionsPath(getAccountId()), false));
	}
}
