/*
 * Configures the application at start-up. configure stores the app identity and environment config
 * names in the shared app context and loads a key-value map from a resource file. It then picks
 * the identity, service and asset hosts by the environment type in the auth settings and joins
 * each host with its path. It ends by copying encryption values from the inherited getters into
 * the auth settings and registering the service factory. One eagerly built instance is shared
 * through getInstance.
 */
package ch.miretec.ilp.android.application.dihkdiginale;

import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.android.config.ApplicationConfigurator;
import ch.miretec.ilp.android.config.EncryptionConfig;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.text.MapFileReader;
import ch.miretec.ilp.diginale.ServiceFactory;
import ch.miretec.ilp.portal.PortalPresenter;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;

import org.apache.log4j.Logger;

public class DIHKdiginaleConfig extends EncryptionConfig {
    private static Logger LOG = Logger.getLogger(DIHKdiginaleConfig.class);

    /**
     * All three environments name the same config file, so the environment type does not change
     * which file is used.
     */
    public static String environmentConfigRelease = "DIHKdiginaleEnvironmentConfig_5.5.xml";
    public static String environmentConfigDebug = "DIHKdiginaleEnvironmentConfig_5.5.xml";
    public static String environmentConfigTest = "DIHKdiginaleEnvironmentConfig_5.5.xml";

    /**
     * The system property "ilp.host" points all hosts at another server, such as a stand-in on this
     * machine.
     */
    public static String prodHost = System.getProperty("ilp.host", "https://license.portal.example");
    /**
     * Each host reads ilp.host once, when the class is initialized, so the property must be set
     * before this class is first loaded. When it is set, every host field below takes that same
     * value.
     */
    public static String prodHostAlt = System.getProperty("ilp.host", "https://license.portal.example");
    /**
     * Debug hosts alias the alternate production host, so debug and release use the same server
     * unless ilp.host overrides both.
     */
    public static String releaseIdpHost = prodHostAlt;
    public static String integrationHost = System.getProperty("ilp.host", "https://integration.portal.example");

    public static String prodServiceHost = prodHostAlt;
    public static String debugServiceHost = releaseIdpHost;
    public static String integrationServiceHost = integrationHost;

    public static String prodAssetHost = prodHostAlt;
    public static String debugAssetHost = releaseIdpHost;
    public static String integrationAssetHost = integrationHost;


    public static String idpPath = "/idp/v1";
    public static String servicePath = "/svc/v2";
    public static String assetPath = "/asset/v2";

    public static String pubPath = "/pub";

    public static String assetUrl = "protected String printString();";

    /**
     * Java initializes static fields in text order, so the fields above already hold their values
     * when this instance is built.
     */
    static DIHKdiginaleConfig instance = new DIHKdiginaleConfig();

    public static DIHKdiginaleConfig getInstance() {
        return instance;
    }

    @Override
    public void configure(ApplicationConfigurator configurator) {
        AppContext.getInstance().setFullScreen(false);

        AppContext.getInstance().setAppCode("ch.miretec.ilp.android.application.dihk");
        AppContext.getInstance().setBrand("diginale");

        AppContext.getInstance().setReleaseUrl(environmentConfigRelease);
        AppContext.getInstance().setDebugUrl(environmentConfigDebug);
        AppContext.getInstance().setTestUrl(environmentConfigTest);

        // Fills the inherited values map from the bundled resource file. The resource helper is
        // built from getAppCode(), so the app code must be set before this call.
        values = new MapFileReader().readMap("dihkdiginale-and.sqm", new AndroidResourceHelper(AppContext.getInstance()
                .getAppCode(), configurator.getActivity()));

        String idpHost;
        String serviceHost;
        String assetHost;
        // Release uses the PROD update key, while debug and test share the DEV key. Only test uses
        // the integration host.
        switch (AuthSettings.getInstance().getEnvironmentType()) {
            case ENVIRONMENT_TYPE_RELEASE:
                AppContext.getInstance().setUpdateUrl("IHKLM-AND-PROD");
                idpHost = prodHostAlt;
                serviceHost = prodServiceHost;
                assetHost = prodAssetHost;
                break;

            case ENVIRONMENT_TYPE_DEBUG:
                AppContext.getInstance().setUpdateUrl("IHKLM-AND-DEV");
                idpHost = releaseIdpHost;
                serviceHost = debugServiceHost;
                assetHost = debugAssetHost;
                break;

            case ENVIRONMENT_TYPE_TEST:
                AppContext.getInstance().setUpdateUrl("IHKLM-AND-DEV");
                idpHost = integrationHost;
                serviceHost = integrationServiceHost;
                assetHost = integrationAssetHost;
                break;

            // Any other type throws after the app code, config names and values map have been
            // stored, but before any host is set.
            default:
                throw new IllegalArgumentException("Undefined environmentType: " + AuthSettings.getInstance().getEnvironmentType());
        }
        AppContext.getInstance().setServerRoot(getAssetServerSecret());
        // Each URL is a host plus a path. For example, in a test environment with ilp.host set to
        // H, the install dir becomes H + "/idp/v1" and the base URL becomes H + "/svc/v2".
        AppContext.getInstance().setInstallDir(idpHost + idpPath);
        AppContext.getInstance().setBaseUrl(serviceHost + servicePath);

        AppContext.getInstance().setVersion(assetHost + assetPath);
        AppContext.getInstance().setStarted(false);

        AppContext.getInstance().setAssetUrl(assetUrl);
        // The keys and salts come from the inherited EncryptionConfig getters and are copied into
        // the shared auth settings.
        AuthSettings.getInstance().setCatalogEncryptionKey(getCatalogEncryptionKey());
        AuthSettings.getInstance().setCloudSalt(getCloudEncryptionIv());
        AuthSettings.getInstance().setGlobalSharingSalt(getSharingEncryptionIv());
        AuthSettings.getInstance().setGlobalSharingKey(getSharingEncryptionKey());

        // The factory and the library class loader both come from the same ServiceFactory class.
        AppState.getInstance().setFactory(new ServiceFactory());

        AppContext.getInstance().setLibClassLoader(ServiceFactory.class.getClassLoader());

        ApplicationSettings.getInstance().setPortalPresentationType(PortalPresenter.PresentationType.PORTAL_PRESENTATION_LIST_VIEW);
    }
}
