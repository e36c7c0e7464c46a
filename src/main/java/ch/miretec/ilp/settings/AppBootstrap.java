/*
 * Drives application startup. loadConfiguration fills the shared property set, and initKeychains
 * opens the product and user keychains. applyLocations and configureEnvironment set up the folders
 * and the license service, and store a LicenseManager as the BookSession catalog. finishStartup
 * then shows alerts, checks for updates, calls the subclass hook and logs in automatically. Most
 * steps log their failures and carry on. verifyLicenses reads the catalog that
 * configureEnvironment stored, so configureEnvironment has to run first.
 */
package ch.miretec.ilp.settings;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.auth.LoginResult;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.cloud.CloudServiceType;
import ch.miretec.ilp.base.exceptions.UncheckedException;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.Keychain;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.download.ExtendedDownloadUrlResolver;
import ch.miretec.ilp.book.sync.CourseSynchronizer;
import ch.miretec.ilp.login.LoginController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Subclasses supply onStartupComplete, which finishStartup calls after the update check and before
 * the automatic login.
 */
public abstract class AppBootstrap {
	private static Logger logger = Logger.getLogger(AppBootstrap.class);

	public abstract void onStartupComplete();

	public void registerListener() {
		BookSession.getInstance().setSettings(new ExtendedDownloadUrlResolver());
	}

	/**
	 * The two try blocks are independent, so resource sync, course policies and the LicenseManager
	 * catalog are set up even when configuring the license service failed.
	 */
	public void configureEnvironment() {
		try {
			AppContext app = AppContext.getInstance();
			String environmentUrl = app.getUrlForEnvironment(AuthSettings.getInstance().getEnvironmentType());
			logger.info("EnvironmentType is: " + AuthSettings.getInstance().getEnvironmentType());
			// updateChannel is <baseDir>/Catalog, and catalogDir adds the environment URL string
			// to it as one more path segment.
			String updateChannel = TextUtils.joinPath(ProgramInfo.getBaseDir(), "Catalog");
			String catalogDir = TextUtils.joinPath(updateChannel, environmentUrl);

			// The user is asked only when the local catalog is missing and external access is not
			// allowed. Index 0 (retry) reruns the whole method and returns, so this call does not
			// repeat the setup. Cancel falls through and configures the license service anyway.
			if (!new File(catalogDir).exists() && !SystemInfo.getInstance().isExternalAccessAllowed()) {
				if (app.getMenu()
						.askSelection("", "message.environmentConfig.retry", new String[] { "label.retry", "label.cancel" }) == 0) {
					configureEnvironment();
					return;
				}
			}

			ILPInitializer.getInstance().configureLicenseService(app.getUpdateUrl(), app.getServerRoot(), app.getInstallDir(),
					app.getBaseUrl(), app.getVersion(), AppUtils.environmentsBaseUrl, updateChannel, environmentUrl,
					AuthSettings.getInstance().getEnvironmentType());
		} catch (Exception e) {
			logger.error("Could not configure environmentConfig from assetServer: " + TextUtils.stripQuery(e.getMessage()));

			// The error dialog appears only when a menu exists, so a failure before the UI is
			// ready is only logged.
			if (AppContext.getInstance().getMenu() != null)
				AppContext.getInstance().getMenu().askSelection("", "message.environmentConfig.error", new String[] { "label.ok" });
		}

		try {
			ILPInitializer.getInstance().syncEnvironmentResources(null);

			ILPInitializer.getInstance().configureCoursePolicies();

			LicenseManager licenseManager = LicenseManager.createDefault();
			BookSession.getInstance().setCatalog(licenseManager);
		} catch (Exception e) {
			logger.error("Could not synchronize resources of environment config: " + TextUtils.stripQuery(e.getMessage()));
		}
	}

	/**
	 * Seeds the catalog files on an empty repository, then tries an automatic login for the
	 * services with stored passwords. Only a successful login leads on to the license check, and
	 * either outcome only logs its problems.
	 */
	private void verifyLicenses() {
		initializeSyncState();

		BookSession.getInstance().getCatalog()
				.autoLogin(AuthSettings.getInstance().getServicesWithPasswords(), new LoginResult.LoginCallback() {
					@Override
					public void onSuccess(LoginResult result) {
						try {
							new LoginController(null).checkLoginAndLicenses();
						} catch (Exception e) {
							logger.error("Could not verify licenses and autoRegister", e);
						}
					}

					@Override
					public void onFailure(LoginResult result) {
						logger.warn("Could not verify licenses do to error on autoLogin: " + result.getMessage());
					}
				});
	}

	/**
	 * The order is: alert message, update notice, subclass hook, license check. An exception in
	 * any step skips the steps after it and is only logged.
	 */
	public void finishStartup() {
		try {
			runStartupHook();

			checkForUpdates(false);

			onStartupComplete();

			verifyLicenses();
		} catch (Exception e) {
			logger.error("Could not finalize application after startup, reason: " + e);
		}
	}

	/**
	 * Shows the configured alert through the navigator held by AppState, so setEnvironment must
	 * have been called beforehand. A null or blank message shows nothing.
	 */
	private void runStartupHook() {
		String message = AuthSettings.getInstance().getAppAlertMessage();
		if (StringUtils.isNotBlank(message))
			AppState.getInstance().getEnvironment().runInView(new Runnable() {
				@Override
				public void run() {
					AppContext.getInstance().getMenu().showInfo(message);
				}
			});
	}

	/**
	 * Returns silently when no cloud service is linked, when external access is off, or when no
	 * network time is available.
	 */
	public void checkClockSkew() {
		if (AuthSettings.getInstance().getLinkedCloudService().equals(CloudServiceType.CloudServiceKind.CLOUD_SERVICE_NONE))
			return;

		if (!SystemInfo.getInstance().isExternalAccessAllowed())
			return;

		Date net = ProgramInfo.fetchNetworkTime();
		Date local = new Date();
		if (net != null) {
			long localMillis = local.getTime();
			long netMillis = net.getTime();
			// This is the absolute difference in whole seconds, truncated. A clock 90,500 ms off
			// gives 90 and a warning; 60,999 ms gives 60 and no warning.
			long diff = Math.abs(localMillis - netMillis) / 1000;
			if (diff > 60)
				AppContext.getInstance().getMenu().showWarning("message.network.time.difference", diff);
		}
	}

	/**
	 * Only whether the built HTML is non-blank matters; the user sees a fixed message, not the
	 * HTML.
	 */
	private void checkForUpdates(boolean showIfNone) {
		String html = ILPInitializer.getInstance().buildCourseUpdateHtml(showIfNone);
		if (StringUtils.isNotBlank(html))
			AppContext.getInstance().getMenu().showMessage("message.updates.available");
	}

	/**
	 * initCatalogFiles is skipped as soon as the repository holds any course.
	 */
	private void initializeSyncState() {
		if (BookRepository.getInstance().countCourses() == 0)
			ILPInitializer.getInstance().initCatalogFiles();
	}

	/**
	 * Each migration runs only when isMigrationNeeded reports its version. A failure in the first
	 * migration is not caught and reaches the caller; failures in the second and third are logged
	 * as warnings.
	 */
	protected void fixLegacyResources() {
		if (ProgramInfo.isMigrationNeeded("4.0.4"))
			BookRepository.getInstance().migratePercentEncodingOnNoteAnnotations();

		if (ProgramInfo.isMigrationNeeded("5.2.3"))
			try {
				ILPInitializer.getInstance().embedResources(false);
			} catch (Exception e) {
				logger.warn("Could not fix embed resources", e);
			}

		if (ProgramInfo.isMigrationNeeded("5.2.10"))
			try {
				BookRepository.getInstance().migrateExercisePlainText();
			} catch (Exception e) {
				logger.warn("Could not fix exercisePlainText", e);
			}
	}

	/**
	 * The AppContext locations are set first, and migrateCaches runs last, after the sync and
	 * image folders have been created.
	 */
	protected void applyLocations(URL serverRoot, File assetDirectory, File catalogDirectory) {
		AppContext.getInstance().setRemoteFolder(assetDirectory.getAbsolutePath());
		AppContext.getInstance().setServerUrl(serverRoot);
		AppContext.getInstance().setUpdateChannel(catalogDirectory.getAbsolutePath());
		FileHelper.createDirectories(new File(ProgramInfo.getResourceSyncDir()));
		FileHelper.createDirectories(new File(ProgramInfo.getImageResourcesDir()));
		ILPInitializer.getInstance().migrateCaches();
	}

	protected void loadConfiguration(InputStream propertyFileStream) {
		// SystemConfiguration is added before the file. A CompositeConfiguration answers from the
		// first configuration that holds a key, so JVM system properties override file properties
		// with the same name.
		CompositeConfiguration config = AppProperties.getInstance().getConfig();
		config.addConfiguration(new SystemConfiguration());
		try {
			PropertiesConfiguration propertiesConfig = new PropertiesConfiguration();
			propertiesConfig.load(propertyFileStream);
			config.addConfiguration(propertiesConfig);
		} catch (Exception e) {
			logger.error("Could not read application properties from stream", e);
			// A failed load becomes an UncheckedException carrying a message key. The finally
			// block closes the stream in every case, and a failure to close is only logged.
			throw new UncheckedException("message.invalid.system.configuration");
		} finally {
			try {
				propertyFileStream.close();
			} catch (IOException e) {
				logger.error("Could not close stream", e);
			}
		}
	}

	/**
	 * The product keychain is <folder>/.store/<bundle identifier>, where folder is productStorage
	 * when machineLicense is true and personalStorage otherwise. The user keychain always sits
	 * under personalStorage, named by the user bundle identifier. Both are opened with the secret
	 * prefix chars.
	 */
	protected void initKeychains(String personalStorage, String productStorage) {
		char[] secret = AuthSettings.getInstance().getSecretPrefix().toCharArray();

		boolean machineLicense = AppProperties.getInstance().getBoolean("machineLicense", false);
		String expandedMachineStorage = AppProperties.getInstance().getTrimmedString("machineLicenseDir", null);
		// A non-blank machineLicenseDir replaces productStorage after path expansion, but it only
		// takes effect when machineLicense is true.
		if (expandedMachineStorage != null && expandedMachineStorage.trim().length() > 0) {
			productStorage = ProgramInfo.expandPath(expandedMachineStorage);
			logger.info("Configured machineLicenseDir: " + productStorage);
		}

		String productFolder = machineLicense ? productStorage : personalStorage;

		logger.info("Using " + (machineLicense ? " machine " : " personal ") + "licence");

		File productKeystoreDirectory = new File(productFolder, ".store");
		File productKeystoreFile = new File(productKeystoreDirectory, AuthSettings.getInstance().getBundleIdentifier());

		try {
			Keychain keychain = new Keychain(secret, productKeystoreFile);
			AppContext.getInstance().setPrimaryView(keychain);
		} catch (IOException e) {
			logger.warn("Could not write product keychain: " + e.getMessage());
			try {
				logger.info("Reinit of product KeyStore");
				productKeystoreFile.delete();
				Keychain keychain = new Keychain(secret, productKeystoreFile);
				AppContext.getInstance().setPrimaryView(keychain);
			} catch (IOException e1) {
				logger.error("Could not reinit product keychain: " + e.getMessage(), e1);
				AppContext.getInstance().getMenu().showWarning("message.internalError");
			}
		}

		File userKeyStoreDirectory = new File(personalStorage, ".store");
		File userKeyStoreFile = new File(userKeyStoreDirectory, AuthSettings.getInstance().getUserBundleIdentifier());

		try {
			Keychain keychain = new Keychain(secret, userKeyStoreFile);
			AppContext.getInstance().setSecondaryView(keychain);
		} catch (IOException e) {
			logger.warn("Could not write user keychain: " + e.getMessage());
			try {
				logger.info("Reinit of user KeyStore");
				userKeyStoreFile.delete();
				Keychain keychain = new Keychain(secret, userKeyStoreFile);
				AppContext.getInstance().setSecondaryView(keychain);
			} catch (IOException e1) {
				logger.error("Could not reinit user keychain: " + e.getMessage(), e1);
				AppContext.getInstance().getMenu().showWarning("message.internalError");
			}
		}
	}

	/**
	 * Syncs all courses with both flags false, and only when the folders report being online.
	 */
	public void syncBooksIfOnline() {
		if (AppContext.getInstance().getFolders().isOnline()) {
			CourseSynchronizer.getInstance().synchronizeAll(false, false);
		}
	}
}
