package ch.miretec.ilp.base.cloud;

/**
 * A change to a synchronised file that waits in the pending list of the cloud service until it
 * can be sent (see SyncFolders.actionSuffix and CloudService.processPendingList).
 */
public class PendingAction {

	public enum ActionKind {
		CLOUD_ACTION_UNDEFINED, CLOUD_ACTION_UPLOAD, CLOUD_ACTION_DELETE, CLOUD_ACTION_DOWNLOAD
	}
}
