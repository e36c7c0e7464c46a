/*
 * Sync connector that never reports an identity, used as the fallback when no supported cloud
 * service is linked.
 */
package ch.miretec.ilp.android.base.cloud;

import ch.miretec.ilp.base.cloud.NoCloudSync;

public class NoCloudService extends NoCloudSync {

    @Override
    public boolean hasIdentity() {
        return false;
    }
}
