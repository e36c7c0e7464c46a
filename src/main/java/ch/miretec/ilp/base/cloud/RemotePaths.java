package ch.miretec.ilp.base.cloud;

/**
 * Where the sharing files lie in the cloud bucket. Paths starting with "${bucket}/" are absolute
 * in the bucket; the back end (AmazonS3Sync.toRemotePath) strips that prefix. A user's own files
 * lie below "users/&lt;cloud id&gt;/", so a transaction path has the transaction id as its seventh
 * segment: users/&lt;admin&gt;/sharing/groups/&lt;group&gt;/transactions/&lt;transaction&gt;.
 */
public class RemotePaths {

	private static final String BUCKET = "${bucket}/";

	/** The key prefix of the signed-in user's own files. */
	public static String getUserPath() {
		return "users/" + SharingService.getInstance().getAccountId() + "/";
	}

	private static String sharingPath(String cloudId) {
		return BUCKET + "users/" + cloudId + "/sharing";
	}

	public static String getGroupPath(String adminCloudId, String groupId) {
		return sharingPath(adminCloudId) + "/groups/" + groupId;
	}

	public static String getTransactionsPath(String adminCloudId, String groupId) {
		return getGroupPath(adminCloudId, groupId) + "/transactions";
	}

	public static String getTransactionPath(String adminCloudId, String groupId, String transactionId) {
		return getTransactionsPath(adminCloudId, groupId) + "/" + transactionId;
	}

	/** Folder of the member files of a group, one "&lt;cloud id&gt;.xml" a member. */
	public static String getMembersPath(String groupId) {
		return BUCKET + "groupmembers/" + groupId;
	}

	/**
	 * The signed-in user's group information file ("&lt;group id&gt;.xml" in the user's groupinfo folder): the admin and
	 * each member keep a copy of their own, encrypted with their own key.
	 */
	public static String getGroupMetaFile(String groupId) {
		return getGroupMetaFolder() + "/" + groupId + ".xml";
	}

	static String getGroupMetaFolder() {
		return sharingPath(SharingService.getInstance().getAccountId()) + "/groupinfo";
	}

	static String getInvitationFile(String inviteCode) {
		return BUCKET + "invitations/" + inviteCode + ".xml";
	}

	/** The folder the join request of a user for an invite code is put in, below the admin's files. */
	public static String getJoinRequestFile(String adminCloudId, String inviteCode, String userCloudId) {
		return getJoinRequestsPath(adminCloudId, inviteCode) + "/" + userCloudId;
	}

	static String getJoinRequestsPath(String adminCloudId, String inviteCode) {
		return sharingPath(adminCloudId) + "/invites/" + inviteCode;
	}

	static String getInvitationGrantsPath(String cloudId) {
		return sharingPath(cloudId) + "/grants";
	}

	public static String getInvitationGrantPath(String cloudId, String groupId) {
		return getInvitationGrantsPath(cloudId) + "/" + groupId + "_invitation_grant.xml";
	}

	public static String getMyInvitationGrantPath(String groupId) {
		return getInvitationGrantPath(SharingService.getInstance().getAccountId(), groupId);
	}

	static String getUserRejectionsPath(String cloudId) {
		return sharingPath(cloudId) + "/rejections";
	}

	/** Rejection files are named "&lt;group id&gt;_" followed by this name. */
	public static String getUserRejectionFileName() {
		return "user_rejection.xml";
	}

	public static String getUserRejectionPath(String cloudId, String groupId) {
		return getUserRejectionsPath(cloudId) + "/" + groupId + "_" + getUserRejectionFileName();
	}
}
