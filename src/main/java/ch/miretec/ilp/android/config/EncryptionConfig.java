/*
 * Base for holders of secret strings kept in one static map shared by all subclasses. A subclass's
 * configure fills it, and the getters read named entries; an absent key yields null.
 */
package ch.miretec.ilp.android.config;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.AppUtils;

import java.util.Map;

public abstract class EncryptionConfig {

    /**
     * Static, so every subclass instance sees the same map; it must be assigned before any getter
     * runs.
     */
    protected static Map<Object, Object> values;

    public abstract void configure(ApplicationConfigurator appConfigurator);


    public String getAssetServerSecret() {
        // The production key is chosen only for the release environment type; every other type
        // gets the debug key.
        if (AuthSettings.getInstance().getEnvironmentType().equals(AppUtils.EnvironmentType.ENVIRONMENT_TYPE_RELEASE)) {
            return (String) values.get("ENVIRONMENT_ASSET_SERVER_API_SECRET_PROD");
        } else {
            return (String) values.get("ENVIRONMENT_ASSET_SERVER_API_SECRET_DEBUG");
        }
    }

    public String getCatalogEncryptionKey() {
        return (String) values.get("GLOBAL_CATALOG_ENCRYPTION_KEY");

    }

    public String getSharingEncryptionKey() {
        return (String) values.get("GLOBAL_SHARING_ENCRYPTION_KEY");
    }

    public String getCloudEncryptionIv() {
        return (String) values.get("GLOBAL_CLOUD_ENCTRYPTION_IV");
    }

    public String getSharingEncryptionIv() {
        return (String) values.get("GLOBAL_SHARING_ENCRYPTION_IV");
    }

}
