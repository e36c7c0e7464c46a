/*
 * Holds application-wide settings and shared services in one instance reached through getInstance.
 * Most members are plain setters and getters that startup code fills in and other code reads back
 * later. The mandant and catalog methods keep no selection of their own. They read and write the
 * current mandant id and agent id through AuthSettings and resolve them against the MandantManager
 * held here, so getCurrentCatalog and getCurrentItem reflect whatever selectCatalog and saveItem
 * last stored. getLicenseManagerKey and the folder getters read scoped values from that same
 * registry.
 */
package ch.miretec.ilp.base.app;

import ch.miretec.ilp.base.app.AppUtils.EnvironmentType;
import ch.miretec.ilp.base.auth.AssetService;
import ch.miretec.ilp.base.auth.UserManager;
import ch.miretec.ilp.base.cloud.CloudService;
import ch.miretec.ilp.base.text.AbstractDocumentLoader;
import ch.miretec.ilp.base.text.AbstractNotifier;
import ch.miretec.ilp.base.text.Keychain;

import java.net.URL;

import org.apache.log4j.Logger;

public class AppContext {
    private static Logger log = Logger.getLogger(AppContext.class);

    /**
     * Created eagerly when the class loads and never reassigned in this class, so getInstance
     * needs no locking or null check.
     */
    private static AppContext instance = new AppContext();
    private String appCode;
    private String brand;

    private String version;

    private String themeName;

    private String baseUrl;
    private String updateUrl;
    private String serverRoot;
    private String installDir;

    private boolean started;

    private String releaseUrl;
    private String testUrl;
    private String debugUrl;
    private String assetUrl;

    private boolean fullScreen;

    private String remoteFolder;
    private String localFolder;
    /**
     * Defaults to the relative current directory until setWorkingDir replaces it.
     */
    private String workingDir = "./";
    private URL serverUrl;

    private CloudService folders;
    private boolean synchronizeEnabled;

    private AbstractNotifier menu;
    private ConfigEntryHandler issueReloadHandler;
    private Keychain primaryView;
    private Keychain secondaryView;

    /**
     * Starts as a fresh MandantManager, so the mandant lookups below work before
     * setMandantRegistry is called; a later call may still replace it with null.
     */
    private MandantManager mandantRegistry = new MandantManager();

    private AbstractDocumentLoader resourceHelper;

    private DatabaseProvider databaseProvider;
    private boolean offline;
    private int windowState;

    private String updateChannel;

    private ClassLoader appClassLoader;
    private ClassLoader libClassLoader;

    private UserManager colorScheme;
    private AssetService colorSchemeSet;

    private UserManager secondaryColorScheme;
    private AssetService secondaryColorSchemeSet;

    public static AppContext getInstance() {
        return instance;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getBrand() {
        return brand;
    }

    /**
     * The title comes from the common localized texts under label.appTitle, not from the brand
     * field.
     */
    public String getTitle() {
        return Localizer.getCommon().get("label.appTitle");
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public String getServerRoot() {
        return serverRoot;
    }

    public void setServerRoot(String serverRoot) {
        this.serverRoot = serverRoot;
    }

    public String getInstallDir() {
        return installDir;
    }

    public void setInstallDir(String installDir) {
        this.installDir = installDir;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public String getReleaseUrl() {
        return releaseUrl;
    }

    public void setReleaseUrl(String releaseUrl) {
        this.releaseUrl = releaseUrl;
    }

    public String getTestUrl() {
        return testUrl;
    }

    public void setTestUrl(String testUrl) {
        this.testUrl = testUrl;
    }

    public String getDebugUrl() {
        return debugUrl;
    }

    public void setDebugUrl(String debugUrl) {
        this.debugUrl = debugUrl;
    }

    /**
     * Picks one of the three stored URLs, e.g. ENVIRONMENT_TYPE_TEST returns whatever setTestUrl
     * stored, possibly null. ENVIRONMENT_TYPE_ALL reaches the default branch and throws
     * IllegalArgumentException, and a null argument fails in the switch with a
     * NullPointerException.
     */
    public String getUrlForEnvironment(EnvironmentType env) {
		String url;
		switch (env) {
        case ENVIRONMENT_TYPE_DEBUG:
            url = getDebugUrl();
            break;
        case ENVIRONMENT_TYPE_RELEASE:
            url = getReleaseUrl();
            break;
        case ENVIRONMENT_TYPE_TEST:
            url = getTestUrl();
            break;
        default:
            throw new IllegalArgumentException("Undefined environmentType: " + env);
        }
		return url;
    }


    public String getAssetUrl() {
        return assetUrl;
    }

    public void setAssetUrl(String assetUrl) {
        this.assetUrl = assetUrl;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }

    public void setLocalFolder(String localFolder) {
        this.localFolder = localFolder;
    }

    public void setRemoteFolder(String remoteFolder) {
        this.remoteFolder = remoteFolder;
    }

    public URL getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(URL serverUrl) {
        this.serverUrl = serverUrl;
    }

    public AbstractNotifier getMenu() {
        return menu;
    }

    public void setMenu(AbstractNotifier menu) {
        this.menu = menu;
    }

    public Keychain getPrimaryView() {
        return primaryView;
    }

    public void setPrimaryView(Keychain primaryView) {
        this.primaryView = primaryView;
    }

    public Keychain getSecondaryView() {
        return secondaryView;
    }

    public void setSecondaryView(Keychain secondaryView) {
        this.secondaryView = secondaryView;
    }

    /**
     * Logs at warn level for both values, then stores the flag.
     */
    public void setSynchronizeEnabled(boolean value) {
        if (value) {
            log.warn("Synchronize temporary disabled");
        } else {
            log.warn("Synchronize enabled");
        }
        synchronizeEnabled = value;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public AbstractDocumentLoader getResourceHelper() {
        return resourceHelper;
    }

    public void setResourceHelper(AbstractDocumentLoader resourceHelper) {
        this.resourceHelper = resourceHelper;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /** The license manager API key configured for the current mandant, environment and platform, or null. */
    public String getLicenseManagerKey() {
        // The registry can be null after setMandantRegistry(null); returning null here stops the
        // key lookup from failing on it.
        if (getMandantRegistry() == null) {
            return null;
        }
        return getMandantRegistry().getValue("LICENSE_MANAGER_API_KEY", AuthSettings.getInstance().getMandantId(),
                AuthSettings.getInstance().getEnvironmentType(), AppUtils.TargetType.detectCurrent(), null);
    }

    public MandantManager getMandantRegistry() {
        return mandantRegistry;
    }

    /**
     * AuthSettings resets its authentication services each time the mandant configuration is
     * swapped here.
     */
    public void setMandantRegistry(MandantManager mandantRegistry) {
        this.mandantRegistry = mandantRegistry;
        AuthSettings.getInstance().resetAuthenticationServices();
    }

    /**
     * True only when a registry exists and it reports a default mandant.
     */
    public boolean isMandantConfigured() {
        return (getMandantRegistry() != null && getMandantRegistry().getDefaultMandant() != null);
    }

    /**
     * Reads the field once into a local and resolves the mandant id currently stored in
     * AuthSettings; returns null when no registry is set.
     */
    public MandantConfig getCurrentCatalog() {
        MandantManager registry = mandantRegistry;
        return registry != null ? registry.getMandant(AuthSettings.getInstance().getMandantId()) : null;
    }

    /**
     * Stores only the mandant's name as the current mandant id, which getCurrentCatalog later
     * resolves back to a config; a null mandant throws NullPointerException.
     */
    public void selectCatalog(MandantConfig mandant) {
        AuthSettings.getInstance().setMandantId(mandant.getName());
    }

    /**
     * Resolves the agent id remembered for the current mandant and asks that mandant's config for
     * the matching item.
     */
    public CatalogItem getCurrentItem() {
        String mandantId = AuthSettings.getInstance().getMandantId();
        String agentId = AuthSettings.getInstance().getAgentId(mandantId);

        MandantConfig catalog = getCurrentCatalog();
        if (catalog != null) {
            return catalog.getEnvironment(agentId);
        }
        // With no mandant config the method logs and returns a new, unfilled CatalogItem instead
        // of null, so callers that chain calls on the result keep working.
        log.error("Could not find a mandant config for " + mandantId);
        return new CatalogItem();
    }

    /**
     * Records the item's name as the agent id under its catalog's name, which is what
     * getCurrentItem reads back when that catalog is current; the item must have its catalog set.
     */
    public void saveItem(CatalogItem catalogItem) {
        AuthSettings.getInstance().setAgentId(catalogItem.getName(), catalogItem.getCatalog().getName());
    }

    /**
     * Looks up by an explicit id, independent of the mandant id held in AuthSettings.
     */
    public MandantConfig findCatalog(String mandantId) {
        return mandantRegistry.getMandant(mandantId);
    }

    public DatabaseProvider getDatabaseProvider() {
        return databaseProvider;
    }

    public void setDatabaseProvider(DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    /**
     * Reads the mandant-level value through the shared instance's registry, passing def as the
     * fallback; the method returns books only when that lookup yields null.
     */
    public String getBooksFolder(String def) {
        String path = AppContext.getInstance().getMandantRegistry().getMandantValue("ASSET_SERVER_BOOKS_BASE_FOLDER",def);
        return path == null ? "books" : path;
    }

    /**
     * Same lookup as getBooksFolder, for the resources base folder, with resources as the last
     * default.
     */
    public String getResourcesFolder(String def) {
        String path = AppContext.getInstance().getMandantRegistry().getMandantValue("ASSET_SERVER_RESOURCES_BASE_FOLDER",def);
        return path == null ? "resources" : path;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setWindowState(int windowState) {
        this.windowState = windowState;
    }

    public void setUpdateChannel(String updateChannel) {
        this.updateChannel = updateChannel;
    }

    public ClassLoader getLibClassLoader() {
        return libClassLoader;
    }

    public void setLibClassLoader(ClassLoader libClassLoader) {
        this.libClassLoader = libClassLoader;
    }

    public ClassLoader getAppClassLoader() {
        return appClassLoader;
    }

    public void setAppClassLoader(ClassLoader appClassLoader) {
        this.appClassLoader = appClassLoader;
    }

    public CloudService getFolders() {
        return folders;
    }

    public void setFolders(CloudService folders) {
        this.folders = folders;
    }

    public UserManager getColorScheme() {
        return colorScheme;
    }

    public void setColorScheme(UserManager colorScheme) {
        this.colorScheme = colorScheme;
    }

    public AssetService getColorSchemeSet() {
        return colorSchemeSet;
    }

    public void setColorSchemeSet(AssetService colorSchemeSet) {
        this.colorSchemeSet = colorSchemeSet;
    }

    public UserManager getSecondaryColorScheme() {
        return secondaryColorScheme;
    }

    public void setSecondaryColorScheme(UserManager colorScheme) {
        this.secondaryColorScheme = colorScheme;
    }

    public AssetService getSecondaryColorSchemeSet() {
        return secondaryColorSchemeSet;
    }

    public void setSecondaryColorSchemeSet(AssetService colorSchemeSet) {
        this.secondaryColorSchemeSet = colorSchemeSet;
    }

    public ConfigEntryHandler getIssueReloadHandler() {
        return issueReloadHandler;
    }

    public void setIssueReloadHandler(ConfigEntryHandler issueReloadHandler) {
        this.issueReloadHandler = issueReloadHandler;
    }


}
