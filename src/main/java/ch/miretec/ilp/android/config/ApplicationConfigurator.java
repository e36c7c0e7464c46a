/*
 * Boots the Android app: a singleton, once given an Activity, puts Android-backed helpers into the
 * shared AppContext, AppState and BookSession singletons. It then loads properties, logging,
 * strings, database, catalog, permissions, UI mode, cloud link and the current course. initialize
 * drives every step in sequence. Display setup and status text changes are posted to the UI thread
 * through the activity, while SharingService setup runs on an AsyncTask. setActivity must be
 * called before initialize, since almost every step reads the activity field. Later steps rely on
 * state set by earlier ones, such as the loaded properties that supply the database file name.
 */
package ch.miretec.ilp.android.config;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import ch.miretec.ilp.android.base.AppUtils;
import ch.miretec.ilp.android.base.cloud.CloudSyncManager;
import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.android.base.helper.ConnectivityReceiver;
import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.android.base.helper.PerspectiveManager;
import ch.miretec.ilp.android.base.helper.PrintHandler;
import ch.miretec.ilp.android.base.helper.UpdateChecker;
import ch.miretec.ilp.android.base.provider.DatabaseConnectionProvider;
import ch.miretec.ilp.android.base.security.AndroidKeychain;
import ch.miretec.ilp.base.cloud.CloudServiceType.CloudServiceKind;
import ch.miretec.ilp.base.cloud.SharingService;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.base.browser.ResourceDescriptor;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.exceptions.BaseException;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.book.authorization.LicenseManager.FeatureAccess;
import ch.miretec.ilp.book.course.BookConstants;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.settings.AppBootstrap;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.settings.ComponentFactory;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ApplicationConfigurator extends AppBootstrap {

    /**
     * Static logger named after AppBootstrap, used for most startup messages; configureLogger also
     * logs once through a logger named after this class.
     */
    private static Logger log = Logger.getLogger(AppBootstrap.class);

    /**
     * Created eagerly and returned by getInstance, so the activity stored in it is shared by every
     * caller.
     */
    private static ApplicationConfigurator instance = new ApplicationConfigurator();
    private Activity activity;

    public static ApplicationConfigurator getInstance() {
        return instance;
    }


    /**
     * @return the activity
     */
    public Activity getActivity() {
        return activity;
    }


    /**
     * @param activity the activity to set
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    /**
     * Runs the whole startup in a fixed order. Most steps have their own try block, so a failing
     * step is only logged and later steps still run. The steps without one (keychain and helper
     * setup, registerListener, configureEnvironment, fixLegacyResources, permissions, configureUi,
     * selectCourse) abort startup if they throw an unchecked exception.
     */
    public void initialize(Class rootClass) throws ConfigurationException, BaseException, ILPException {
        // The application context serves package, database-path and system-service lookups; the
        // activity itself goes to helpers that need a window or UI thread.
        Context context = activity.getApplicationContext();
        AppContext appContext = AppContext.getInstance();


        // Lifts StrictMode thread checks so the file, database and network work below raises no
        // policy violations on the calling thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        AndroidKeychain keychain = new AndroidKeychain(context, activity);
        AppContext.getInstance().setPrimaryView(keychain);
        AppContext.getInstance().setResourceHelper(new AndroidResourceHelper(appContext.getAppCode(), activity));
        AppContext.getInstance().setDatabaseProvider(new DatabaseConnectionProvider(context, activity));
        AppState.getInstance().setPrintHandler(new PrintHandler(activity));

        File currentDir = new File("");

        URL bundleDir = null;
        try {
            // Points at the assets packed in the APK; it is passed to configureLogger and
            // applyLocations as the bundle location.
            bundleDir = new URL("file:///android_asset/");
        } catch (MalformedURLException e) {
            throw new ConfigurationException("Could not get resources dir", e);
        }
        File dataDir;

        PackageManager pm = context.getPackageManager();
        try {
            // sourceDir is the path of the installed APK, so dataDir names that file; its absolute
            // path is then stored through setThemeName.
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            dataDir = new File(appInfo.sourceDir);
        } catch (PackageManager.NameNotFoundException e) {
            throw new ConfigurationException("Could not get application dir", e);
        }


        AppContext.getInstance().setThemeName(dataDir.getAbsolutePath());

        appContext.setAppClassLoader(ComponentFactory.class.getClassLoader());
        File resourcesDir = initializeSyncState();

        File configDir;

        String workingDir = AppContext.getInstance().getWorkingDir();
        // Asks for the path of a database named Dummy only to take its parent, the app's databases
        // directory; no file is created.
        configDir = context.getDatabasePath("Dummy").getParentFile();

        AppUtils.loadVersion(context);
        // The version comparison result is stored in BookSession and also picks the migrating
        // status text and the needsUpdate argument of configureDatabase.
        boolean needsUpdate = AppUtils.needsVersionUpdate();
        BookSession.getInstance().setInitialized(needsUpdate);


        try {
            File propFile = new File(currentDir, "application.properties");
            // Read through the resource helper set above, so that helper must exist first; on
            // failure only a fatal log is written and later AppProperties reads run without these
            // values.
            InputStream propStream = AppContext.getInstance().getResourceHelper().getResourceStream(propFile.toString());
            loadConfiguration(propStream);
        } catch (Exception e) {
            log.fatal("Could not configure application properties.", e);
        }


        try {
            configureLogger(dataDir, configDir, bundleDir, resourcesDir, workingDir);
        } catch (Exception e) {
            log.fatal("Could not configure logger: " + e.getMessage(), e);
        }

        try {
            // The try only catches errors while posting; configureDisplay runs on the UI thread,
            // at once if the caller is already on it, so its own exceptions escape this block.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    configureDisplay(activity);
                }
            });
        } catch (Exception e) {
            log.fatal("Could not configure views: ", e);

        }
        try {
            applyLocations(bundleDir, currentDir, configDir);
        } catch (Exception e) {
            log.fatal("Could not configure configuration files.", e);
        }
        try {
            // Keychains get the working directory and the relative path of the configuration
            // folder.
            initKeychains(workingDir, resourcesDir.toString());
        } catch (Exception e) {
            log.error("Could not configure keychain", e);
        }

        try {
            configureStrings(rootClass);
        } catch (Exception e) {
            log.fatal("Could not configure strings: " + e.getMessage(), e);
        }
        // Looked up once and captured by the runnables here and near the end, which set and later
        // clear the status text.
        final TextView statusView = (TextView) activity.findViewById(ConfigResources.ViewIds.statusText);
        if (needsUpdate) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    statusView.setText(ProgramInfo.getApplicationName() + " " + Localizer.getCommon().get("label.migrating.data"));
                }
            });
            // Logs the version ProgramInfo currently reports.
            log.info(String.format(Locale.ENGLISH, "Fresh installation. Previous version: %s", ProgramInfo.getProgramVersion()));
        } else {
            log.info("Existing installation");
        }
        registerListener();

        // Sets a default CloudSyncManager so getFolders is non-null at the readiness check below
        // even when configureCloud does not run; configureCloud replaces it.
        AppContext.getInstance().setFolders(new CloudSyncManager(activity));
        try {
            String databaseFilename = AppProperties.getInstance().getString(BookConstants.DATABASE_FILE_PROPERTY);

            ResourceDescriptor databaseRd = new ResourceDescriptor(null, "databases", databaseFilename);
            // Initialize the session
            BookSession.getInstance().setStore(databaseRd);
            BookSession.getInstance().setWorkDir(configDir);

            // now configure the database
            ILPInitializer.getInstance().configureDatabase(databaseRd, configDir, needsUpdate);
            BookRepository.getInstance().removeEmptyRecords();
        } catch (Exception e) {
            log.error("Could not initialize app: " + e.getMessage(), e);
        }

        configureEnvironment();


        try {
            // Catches Throwable, so even errors here do not stop startup; only the stripped
            // message is logged, without a stack trace.
            ILPInitializer.getInstance().initCatalogFiles();
        } catch (Throwable e) {
            log.error("Could not update course catalog: " + TextUtils.stripQuery(e.getMessage()));
        }

        fixLegacyResources();


        // Permissions are configured before configureUi, which queries CourseAccess feature flags.
        ILPInitializer.getInstance().configureAppPermissions();
        configureUi(context);

        ConnectivityReceiver.register(activity);

        try {
            // Only logs whether the catalog has cloud settings; nothing is changed here.
            if (BookSession.getInstance().getCatalog().isCloudConfigured()) {
                log.info("CloudEncryption defined");
            } else {
                log.warn("No cloudEncryption defined");
            }

        } catch (Exception e) {
            log.error("Could not configure cloud encryption key, reason: " + e);
        }

        try {
            // Cloud linking is attempted only when SystemInfo allows external access; otherwise
            // the default folder manager from above stays in place.
            if (SystemInfo.getInstance().isExternalAccessAllowed()) {
                configureCloud();
            }
        } catch (Exception e) {
            log.warn("Could not initialize cloud service", e);
        }

        // Version flags are pushed after database migration and catalog updates have had their
        // chance to run.
        AppUtils.pushVersionChangeFlag();
        AppUtils.pushVersion();

        // Runs after database setup and catalog update, so findAllCourses sees the loaded data.
        selectCourse();

        try {
            syncBooksIfOnline();
        } catch (Exception e) {
            log.error("Could not synchronize with cloud", e);
        }

        // SharingService is initialized off the UI thread, and only when the current folder
        // manager reports ready.
        AsyncTask<Void, Void, Void> folderSync = new AsyncTask<Void, Void, Void>() {

            protected Void doInBackground(Void... params) {
                SharingService.getInstance().initialize();
                return null;
            }
        };
        if (AppContext.getInstance().getFolders().isReady()) {
            folderSync.execute();
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setText("");
            }
        });
        // Startup time is measured from BaseActivity.startTime, not from the start of this method.
        log.info("Application initialized in " + (System.currentTimeMillis() - BaseActivity.startTime) + "ms");

    }

    /**
     * The relative path configuration is resolved against the process working directory for the
     * stored local folder, while the returned File stays relative.
     */
    protected File initializeSyncState() {
        File resourcesDir = new File("configuration");
        AppContext.getInstance().setLocalFolder(resourcesDir.getAbsolutePath());
        return resourcesDir;
    }

    /**
     * Chooses the session course. If a saved course exists and is accessible it is kept. Otherwise
     * the first course with an accessible issue wins. Only when the saved course was null do the
     * later fallbacks apply: first course with an excerpt issue, then the first course, else null.
     * E.g. saved null, courses [A, B], none accessible, only B has an excerpt issue: B is chosen.
     * A saved but inaccessible course with no accessible alternative is kept as is.
     */
    private void selectCourse() {

        try {
            ILPCourseDef currentCourse = CourseSettings.getInstance().getCurrentCourse();
            log.info("Current course from settings: " + ((currentCourse != null) ? currentCourse.getCourseId() : "null"));


            if (currentCourse == null || !CourseAccess.canAccessCourse(currentCourse)) {
                // try to see if we have at least one course that is accessible
                // we're looking for accessible issues
                List<ILPCourseDef> courses = BookRepository.getInstance().findAllCourses();
                for (ILPCourseDef course : courses) {
                    if (CourseAccess.hasAccessibleIssue(course)) {
                        currentCourse = course;
                        break;

                    }
                }

                if (currentCourse == null) {
                    // if we do not find an accessible course, check for excerpts
                    for (ILPCourseDef course : courses) {
                        if (CourseAccess.hasExcerptIssue(course)) {
                            currentCourse = course;
                            break;
                        }
                    }
                }

                if (currentCourse == null && courses.size() > 0) {
                    // ok, just resort to the first course
                    currentCourse = courses.get(0);
                }
            }
            BookSession.getInstance().setCourse(currentCourse);
            log.info("Using current course: " + ((currentCourse != null) ? currentCourse.getCourseId() : "null"));
        } catch (SchemaException e) {
            log.error("Could not fetch courses for issue browser");
        }

    }


    /**
     * Logs go to <workingDir>/.logs/<appCode>.log, at most 1024*1024*5 = 5,242,880 bytes, with
     * buffered writes. Only workingDir shapes the file; the other directory arguments are just
     * written into the startup message.
     */
    protected void configureLogger(File applicationDir, File dataDir, URL resourcesDir, File configurationDir, String workingDir) {

        String appCode = AppContext.getInstance().getAppCode();
        String logName = appCode + ".log";
        String logFile = new File(workingDir, ".logs/" + logName).getAbsolutePath();

        LogConfigurator configurator = new LogConfigurator();
        configurator.setFileName(logFile);

        configurator.setRootLevel(Level.DEBUG);
        configurator.setFilePattern("%d %-5p %c{1} - %m%n");
        configurator.setMaxFileSize(1024 * 1024 * 5);
        configurator.setImmediateFlush(false);

        configurator.setLevel("org.apache", Level.ERROR);
        configurator.setLevel("com.j256.ormlite.table.TableUtils", Level.ERROR);

        // The more specific category wins, so org.apache.http logs at INFO although org.apache is
        // set to ERROR.
        configurator.setLevel("org.apache.http", Level.INFO);

        configurator.configure();
        ProgramInfo.logAppStart();
        AppUtils.logSystemInfo();
        Logger.getLogger(ApplicationConfigurator.class).info("Configured app using applicationDir: " + applicationDir + ", dataDir: " + dataDir + ", resourcesDir: " + resourcesDir + ", configurationDir: " + configurationDir + ", workspaceDir: " + workingDir);


        // The root level is lowered to INFO unless the app runs full screen, so DEBUG output
        // appears only in that mode.
        if (!AppContext.getInstance().isFullScreen()) {
            Logger.getRootLogger().setLevel(Level.INFO);
        }
    }


    /**
     * Runs on the UI thread: registers the activity-bound navigation, menu and reload helpers,
     * stores the screen densityDpi, and sets the offline flag for high-density screens. The
     * perspective is set last because it goes through the environment set here.
     */
    private void configureDisplay(Activity activity) {

        Context context = activity.getApplicationContext();
        AppState.getInstance().setBootstrap(new PerspectiveManager());
        AppState.getInstance().setEnvironment(new ActivityNavigator(activity));
        AppContext.getInstance().setMenu(new DialogHelper(activity));
        AppContext.getInstance().setIssueReloadHandler(new IssueReloadHandler(activity));
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int density = metrics.densityDpi;
        AppContext.getInstance().setWindowState(density);
        double screenSizeInches = AppUtils.getScreenSizeInches(context);
        log.info("Device metrics is: width = " + metrics.widthPixels + "px, height = " + metrics.heightPixels + "px, density = " + density + ", size = " + screenSizeInches + "\"");

        // DENSITY_HIGH is 240 dpi: a 320 dpi device sets the offline flag, a 160 dpi device does
        // not.
        if (density >= DisplayMetrics.DENSITY_HIGH) {
            log.info("Using double res images");
            AppContext.getInstance().setOffline(true);
        }
        AppState.getInstance().getEnvironment().setPerspective(new SidebarTabs(activity));
    }

    /**
     * Replaces the folder manager, clears a link to the unsupported legacy service with a notice,
     * then configures and links whichever manager is current.
     */
    private void configureCloud() {
        CloudSyncManager folders = new CloudSyncManager(activity);
        AppContext.getInstance().setFolders(
                folders
                );

        if (AuthSettings.getInstance().getLinkedCloudService().equals(CloudServiceKind.CLOUD_SERVICE_DROPBOX)) {
            log.warn("User was using Dropbox, which is no more supported. Unlinking dropbox.");
            AuthSettings.getInstance().setLinkedCloudService(CloudServiceKind.CLOUD_SERVICE_NONE);
            AppContext.getInstance().getMenu().showNotice("message.cloud.dropbox.disconnect", new Object[]{
                    "label.ok"
            });
        }

        try {
            // Any remaining linked service is turned off with a message unless the session is a
            // demo, so only demo sessions keep a cloud link past this point.
            if ((AuthSettings.getInstance().getLinkedCloudService() != CloudServiceKind.CLOUD_SERVICE_NONE) && !BookSession.getInstance().isDemo()) {
                AppContext.getInstance().getMenu().showFormatted("message.cloud.user.notAllowed", new Object[0]);
                log.warn("User may not use the cloud due to a restriction on a user property. Disabeling");
                AuthSettings.getInstance().setLinkedCloudService(CloudServiceKind.CLOUD_SERVICE_NONE);
            }
        } catch (Exception e) {
            log.error("Could not check for cloud.disallowed", e);
        }
        // setConfig runs before link on the same manager instance.
        AppContext.getInstance().getFolders().setConfig(activity);
        AppContext.getInstance().getFolders().link();
    }

    /**
     * Empty hook; nothing happens when startup completes.
     */
    @Override
    public void onStartupComplete() {
    }


    /**
     * initialize reads the working directory, so this must run first for the log file and
     * keychains to use the app's files directory; UserDefaults gets the same path.
     */
    public void setDataDir(Context context) {
        String dataDir = context.getFilesDir().getAbsolutePath();
        AppContext.getInstance().setWorkingDir(dataDir);
        UserDefaults.setDirectory(dataDir);
    }

    /**
     * Loads base, book and view strings from their own class loaders, then the root and bundle
     * files when rootClass is given. The LicenseManager strings go into a separate localizer.
     */
    public void configureStrings(Class rootClass) {


        // Read even when rootClass is null, though only the root branch uses it.
        String bundleFile = AppProperties.getInstance().getString("ILPBase.application.localizedBundle");
        Localizer.getCommon().loadFile("ilpbaseLocalizable.strings", true, AuthSettings.class.getClassLoader(), null);
        Localizer.getCommon().loadFile("ilpbookLocalizable.strings", true, CourseSettings.class.getClassLoader(), null);
        Localizer.getCommon().loadFile("ilpviewLocalizable.strings", true, ApplicationSettings.class.getClassLoader(), null);

        // finally do override all with our own config
        if (rootClass != null) {
            Localizer.getCommon().loadFile("Root.strings", true, rootClass.getClassLoader(), ch.miretec.ilp.base.app.AppUtils.getAppConfigPackage());
            Localizer.getCommon().loadFile(bundleFile, true, rootClass.getClassLoader(), ch.miretec.ilp.base.app.AppUtils.getAppConfigPackage());
        }

        Localizer.getInstance("LicenseManager").loadFile("LicenseManager.strings", true, AuthSettings.class.getClassLoader(), null);
    }

    public void attachActivity(Activity activity) {
    	// Only triggers an update check; the stored activity field is not changed.
    	UpdateChecker.getInstance().checkForUpdates(activity, false);
    }
    
    /**
     * Stores the density every time, then picks the UI mode. A forcing property plus the simple-UI
     * feature sets simple UI. With no stored choice, the screen decides: small screen and feature
     * enabled gives simple, anything else gives extended. E.g. small screen with the feature
     * disabled stores false. A stored choice is only logged.
     */
    private void configureUi(Context context){
    	
        // always set the ui density
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int density = metrics.densityDpi;
        AppContext.getInstance().setWindowState(density);

    	if (AppProperties.getInstance().getBoolean("ILPView.force.use.simpleUi", false) && CourseAccess.isFeatureEnabled(FeatureAccess.FEATURE_ACCESS_SIMPLE_UI)) {
    		ApplicationSettings.getInstance().setSimpleUi(true);    		
        } else if (!ApplicationSettings.getInstance().hasSimpleUiSetting()) {
                        
            double screenSize = AppUtils.getScreenSizeInches(context);
            boolean isSmallScreen = AppUtils.isSmallScreen(context);
            log.info("No UI preferences stored, screen size is " + screenSize + ", use simple UI: " + isSmallScreen);
            if (isSmallScreen && CourseAccess.isFeatureEnabled(FeatureAccess.FEATURE_ACCESS_SIMPLE_UI)) {
                ApplicationSettings.getInstance().setSimpleUi(true);
            } else {
                ApplicationSettings.getInstance().setSimpleUi(false);
            }
        } else {
            // The simple label carries an emoji written as a UTF-16 surrogate pair.
            log.info(String.format(Locale.ENGLISH,"UI Type: %s", ApplicationSettings.getInstance().isSimpleUi() ?  "Simple \uD83D\uDCF1" : "Extended"));
        }
        
    }


}
