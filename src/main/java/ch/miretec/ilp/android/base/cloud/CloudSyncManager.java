/*
 * Android-side cloud sync service. It picks the storage connector from the cloud service kind
 * linked in AuthSettings and reports link results through the app menu. It also decides from
 * network state whether sync may run and forwards connection state changes to the activity's event
 * bus. The constructor installs a NoCloudService connector, so the object works before setConfig
 * runs. The bus is fetched only when the activity implements EventBusProvider, in setConfig or
 * lazily in setState.
 */
package ch.miretec.ilp.android.base.cloud;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.cloud.CloudService;
import ch.miretec.ilp.base.cloud.CloudServiceType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CloudSyncManager extends CloudService {

    private static Logger log = Logger.getLogger(CloudSyncManager.class);

    /**
     * Event bus of the owning activity; while it is null, state changes are not published.
     */
    private EventBus tabHolder;
    private Activity activity;

    public CloudSyncManager(Activity activity) {
        this.activity = activity;
        this.connector = new NoCloudService();
    }

    @Override
    public void setConfig(Object config) {
        try {
            if (this.activity instanceof EventBusProvider) {
                tabHolder = ((EventBusProvider) this.activity).getEventBus();
            }

            final CloudServiceType.CloudServiceKind cloudService = AuthSettings.getInstance().getLinkedCloudService();
            String label = cloudService.name();
            switch (cloudService) {
            // Only CLOUD_SERVICE_AMAZONS3 gets a real connector. Every other kind gets
            // NoCloudService, and all of them except CLOUD_SERVICE_NONE show the unsupported
            // message with the kind's name and return before any link attempt.
            case CLOUD_SERVICE_AMAZONS3:
                connector = new S3CloudStorage();
                break;
            case CLOUD_SERVICE_ONEDRIVE:
                connector = new NoCloudService();
                AppContext.getInstance().getMenu().showMessage("message.cloud.service.unsupported", label);
                return;
            case CLOUD_SERVICE_GOOGLEDRIVE:
                connector = new NoCloudService();
                AppContext.getInstance().getMenu().showMessage("message.cloud.service.unsupported", label);
                return;
            case CLOUD_SERVICE_NONE:
                connector = new NoCloudService();
                break;
            default:
                connector = new NoCloudService();
                AppContext.getInstance().getMenu().showMessage("message.cloud.service.unsupported", label);
                return;
            }

            // Only CLOUD_SERVICE_AMAZONS3 and CLOUD_SERVICE_NONE reach this point, and NONE stops
            // here, so the link attempt below runs for the S3 connector alone.
            if (cloudService == CloudServiceType.CloudServiceKind.CLOUD_SERVICE_NONE || connector == null) {
                return;
            }
            // The boolean from markNoCloud decides whether the user sees the linked-successfully
            // or the linked-failed message.
            if (!connector.markNoCloud(this.activity)) {
                AppContext.getInstance().getMenu().showMessage("message.cloud.linked.failed");
            } else {
                AppContext.getInstance().getMenu().showMessage("message.cloud.linked.successfully");
            }
        } catch (Exception e) {
            // Any exception, including one from creating the connector, shows the failure message
            // and is logged rather than passed on.
            AppContext.getInstance().getMenu().showMessage("message.cloud.linked.failed");
            log.error("Could not initialize cloudService", e);
        }
    }

    @Override
    public boolean isUsable() {

        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // getNetworkInfo can return null where a network type is absent, hence the null checks;
        // Wi-Fi counts whenever it is available and connected, with no further setting.
        if (wifiInfo != null && wifiInfo.isAvailable() && wifiInfo.isConnected()) {
            return true;
        }

        // Mobile data only counts when syncing over 3G is enabled
        if (AuthSettings.getInstance().isCloudSync3g() && mobileInfo != null && mobileInfo.isAvailable()
                && mobileInfo.isConnected()) {
            return true;
        }

        return false;
    }

    @Override
    public void setState(final CloudServiceType.ConnectionState state) {

        if (tabHolder == null && this.activity instanceof EventBusProvider) {
            tabHolder = ((EventBusProvider) this.activity).getEventBus();
        }

        // The event is always posted from the UI thread, whatever thread calls setState; tabHolder
        // is read when the Runnable runs, not when it is queued.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Listeners of "cloudSyncStateChanged" get a map whose single key "state" holds
                // the new ConnectionState.
                Map<String, Object> data = new HashMap<>();
                data.put("state", state);

                if (tabHolder != null) {
                    tabHolder.publish("cloudSyncStateChanged", data);
                }
            }
        });
    }

    @Override
    public File getCloudRoot() {
        return new File(getLocalRoot(), "UserData");
    }

    @Override
    public File getSyncRoot() {
        return new File(getLocalRoot(), "sharedData");
    }
}
