/*
 * Turns system connectivity-change broadcasts into a "cloudSyncStateChanged" event on an event
 * bus, posted on the UI thread of the most recently registered activity. register builds the
 * single receiver and attaches it to the application context, and the constructor takes the bus
 * from the activity when it provides one. onReceive ignores the broadcast's contents and reads the
 * state from the shared app context's folders, publishing only when a bus exists and the weakly
 * held activity is still alive and not finishing.
 */
package ch.miretec.ilp.android.base.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.cloud.CloudSync;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ConnectivityReceiver extends BroadcastReceiver {
    private EventBus listener;

    private static ConnectivityReceiver instance;

    private static Activity activity;

    private static WeakReference<Activity> activityRef;

    /**
     * Only one receiver instance exists. Its listener comes from the first activity passed in.
     * It is registered once, on the application context. Every call replaces the weakly held
     * activity used for UI-thread posting.
     */
    public static void register(Activity activity) {
        if (instance == null) {
            instance = new ConnectivityReceiver(activity);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registering on the application context keeps the receiver independent of any single
            // activity's lifecycle.
            activity.getApplicationContext().registerReceiver(instance, intentFilter);
        }
        ConnectivityReceiver.activityRef = new WeakReference<Activity>(activity);
    }

    public ConnectivityReceiver(Activity activity) {
        // If the first activity is not an EventBusProvider the listener stays null, and onReceive
        // never publishes.
        if (activity instanceof EventBusProvider) {
            this.listener = ((EventBusProvider) activity).getEventBus();
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (AppContext.getInstance() != null && AppContext.getInstance().getFolders() != null) {
            final Map<String, Object> params = new HashMap<String, Object>();
            // The value is one of two ConnectionState constants, chosen by the folders'
            // isConnected flag rather than by the intent extras.
            params.put("state",
                    AppContext.getInstance().getFolders().isConnected() ? ch.miretec.ilp.base.cloud.CloudServiceType.ConnectionState.CLOUD_STATE_CONNECTED
                            : ch.miretec.ilp.base.cloud.CloudServiceType.ConnectionState.CLOUD_STATE_DISCONNECTED);

            // A cleared weak reference yields null here and the event is dropped for that
            // broadcast.
            final Activity activity = activityRef != null ? activityRef.get() : null;
            if (listener != null && activity != null && !activity.isFinishing()) {
				// Publishing is posted to the activity's UI thread so bus subscribers run there.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.publish("cloudSyncStateChanged", params);
					}
				});
            }
        }
    }

}
