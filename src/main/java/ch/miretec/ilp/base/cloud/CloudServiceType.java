package ch.miretec.ilp.base.cloud;

/**
 * The cloud services a user can link for synchronisation, and the connection states the sync
 * layer reports for the linked one.
 */
public class CloudServiceType {

    public enum CloudServiceKind {
        CLOUD_SERVICE_NONE("None"), CLOUD_SERVICE_AMAZONS3("Amazon S3"), CLOUD_SERVICE_DROPBOX("Dropbox"),
        CLOUD_SERVICE_ICLOUD("iCloud"), CLOUD_SERVICE_GOOGLEDRIVE("Google Drive"), CLOUD_SERVICE_ONEDRIVE("OneDrive"),
        CLOUD_SERVICE_OTHER("Other");

        private final String displayName;

        CloudServiceKind(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public enum ConnectionState {
        CLOUD_STATE_CONNECTED, CLOUD_STATE_DISCONNECTED, CLOUD_STATE_NOCLOUD
    }

    public static String getServiceDisplayName(CloudServiceKind kind) {
        return kind != null ? kind.getDisplayName() : CloudServiceKind.CLOUD_SERVICE_NONE.getDisplayName();
    }
}
