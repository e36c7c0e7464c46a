/*
 * Keeps the app's content and storage ready. It syncs encrypted catalog and environment-config
 * files from the asset server into the base directory, falling back to bundled copies and backups,
 * parses them, and reconciles course and issue authorization states with the license manager. It
 * also mounts, migrates or recreates the local database through PersistenceManager, running column
 * additions and bundled SQL scripts before mounting and data repairs after it. During an EPUB
 * issue download it acts as both parse and progress listener, forwarding callbacks to listeners
 * held only for that call, and it offers steps that reshape imported topics: markers, levels,
 * hidden entries, part splits and page navigation. Static methods marked @ExecutionStrategy read
 * their parameters from an ExecutionContext to import glossaries, exercises and resource archives.
 */
package ch.miretec.ilp.book.course;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AppUtils.EnvironmentType;
import ch.miretec.ilp.base.app.AppUtils.TargetType;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.ConfigEntry;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.app.MandantManager;
import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.base.browser.ByteData;
import ch.miretec.ilp.base.browser.FileInfo;
import ch.miretec.ilp.base.browser.ResourceDescriptor;
import ch.miretec.ilp.base.browser.ServerError;
import ch.miretec.ilp.base.browser.SettingsHolder;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.FileDownloader;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.auth.AssetService;
import ch.miretec.ilp.base.auth.AuthenticationService;
import ch.miretec.ilp.base.auth.LicenseInfo;
import ch.miretec.ilp.base.auth.UserManager;
import ch.miretec.ilp.base.license.FileDownload;
import ch.miretec.ilp.base.license.FileList;
import ch.miretec.ilp.base.auth.LicenseFactory.AuthorizationState;
import ch.miretec.ilp.base.h.EnvironmentConfigParser;
import ch.miretec.ilp.base.h.ImportException;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.authorization.LicenseManager.AccessPolicy;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.dao.SchemaReader;
import ch.miretec.ilp.book.dao.TableSchema;
import ch.miretec.ilp.book.download.ResourceDownloader;
import ch.miretec.ilp.book.epub.CatalogParseListener;
import ch.miretec.ilp.book.epub.CourseCatalogParser;
import ch.miretec.ilp.book.epub.EpubImporter;
import ch.miretec.ilp.book.epub.ExecutionContext;
import ch.miretec.ilp.book.importer.ExerciseCsvImporter;
import ch.miretec.ilp.book.importer.TopicCsvImporter;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseDef_Group;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise_Classification;
import ch.miretec.ilp.book.mo.ILPExercise_Resource;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPGroup_User;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPSharingTransaction_Group;
import ch.miretec.ilp.book.mo.ILPSharingTransaction_User;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopic_Resource;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.sync.CourseSynchronizer;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Initializes all content files which are necessary to run the application
 */
@ExecutionStrategy
public class ILPInitializer implements UiListener, CatalogParseListener {

	private static Logger logger = Logger.getLogger(ILPInitializer.class);

	/**
	 * Eagerly created single instance. The listener fields and the downloading flag below live on
	 * it, so every caller reaching the class through getInstance shares them, including the static
	 * execution-strategy methods.
	 */
	private static ILPInitializer instance = new ILPInitializer();

	/**
	 * Href of the issue resource that is loaded as a Localizer layer. The same string is the layer
	 * key, which lets loadCourseStrings remove the layer before it loads the next course's
	 * strings.
	 */
	public static String stringsPath = "assets/ILPBookAdditions.strings";
	/**
	 * Identifier of the issue resource that loadBookProperties reads into the issue's book
	 * properties.
	 */
	public static String propertiesPath = "assets/ILPBookAdditions.properties";

	/**
	 * Parse listener of the caller of downloadIssue. It is set just before the import and reset to
	 * null in that method's finally block, so onCatalogStart forwards only while an import runs.
	 */
	private CatalogParseListener completionListener;
	/**
	 * Progress sink used by the UiListener callbacks and passed to catalog and config downloads,
	 * embedding and linking. It is non-null only while downloadIssue runs, so those steps report
	 * nothing when called at other times.
	 */
	private UiListener progressListener;

	/**
	 * Guard against overlapping downloadIssue calls. It is set before importEpub and cleared by
	 * onIssueParsed, onParseError and the finally block; while it is set, a second call returns
	 * false at once.
	 */
	private boolean downloading;

	public static ILPInitializer getInstance() {
		return instance;
	}

	/**
	 * Brings the local catalog files up to date and loads them into the database. For each mandant
	 * asset it chooses between downloading, reimporting the local copy or doing nothing. It then
	 * downloads the queued files, stamps the sync date, reconciles authorization states, migrates
	 * license info and preloads catalogs, and finally registers the authorization policies of all
	 * courses. Network steps are skipped when external access is not allowed, which leaves the
	 * local and bundled copies in use.
	 */
	public void initCatalogFiles() {

		logger.info("Initializing catalog files");

		AssetService currentService = AppContext.getInstance().getColorSchemeSet();
		List<FileInfo> availableCatalogs;
		int timeout;
		List<String> fileIds;
		Map<String, MandantConfig> mandants;
		String catalogBaseUrl;
		Collection<MandantConfig> mandantValues;
		// The catalog folder is tested before createDirectory runs further down, so catalogExists
		// shows whether earlier runs left files there.
		String catalogDir = TextUtils.joinPath(ProgramInfo.getBaseDir(), "Catalog");
		boolean catalogExists = FileHelper.isNonEmptyDirectory(catalogDir);

		// A short download timeout is enough when local catalogs already exist to fall back on,
		// while a first install waits longer. updateEnvironmentConfig logs the same 4 and 30
		// values as seconds.
		timeout = (catalogExists) ? 4 : 30;

		// The listing URL is forced to end with a slash and the asset server placeholder is
		// removed. The asset URLs built inside the loop start from the unmodified
		// AppUtils.catalogBaseUrl instead.
		catalogBaseUrl = AppUtils.catalogBaseUrl;
		if (!catalogBaseUrl.endsWith("/")) {
			catalogBaseUrl = TextUtils.joinPath(catalogBaseUrl, "/");
		}
		catalogBaseUrl = catalogBaseUrl.replace(AppUtils.assetServerPlaceholder, "");

		availableCatalogs = new ArrayList<FileInfo>();
		AuthenticationService service = AuthSettings.getInstance().getLocalService();

		// Without network access the remote list stays empty. No existing local file then counts
		// as outdated, and catalogsListed ends false, which leaves the last sync date unchanged.
		if (SystemInfo.getInstance().isExternalAccessAllowed()) {
			logger.info("Getting assetServer catalog dir with " + catalogBaseUrl);

			availableCatalogs = currentService.getFileInfo(catalogBaseUrl, service);
		} else {
			logger.info("Not checking for new catalog files due to no network");
		}

		FileHelper.createDirectory(catalogDir);
		// Taken before the loop below removes matched entries from availableCatalogs.
		boolean catalogsListed = availableCatalogs.size() > 0;

		currentService.setError((ServerError) null);
		mandantValues = AppContext.getInstance().getMandantRegistry().getMandants().values();
		fileIds = new ArrayList<String>();
		mandants = new HashMap<String, MandantConfig>();

		logger.info("Checking database consistency");

		// In this loop, found means the asset must be downloaded. It is true when the local file
		// is missing, or when the server lists the same path and isModifiedBefore reports the
		// local copy as older. A local file that the server does not list stays as it is.
		for (MandantConfig config : mandantValues) {
			for (String assetId : config.getNames()) {
				String path = TextUtils.joinPath(catalogDir, assetId);
				boolean found = false;
				if (!FileHelper.fileExists(path)) {
					found = true;
				} else {
					for (FileInfo info : availableCatalogs) {
						if (info.getFilePath().equals(assetId)) {
							found = info.isModifiedBefore(path);
							// Removing from the list inside the for-each works only because the
							// break leaves the loop right after, before the iterator is used
							// again.
							availableCatalogs.remove(info);
							break;
						}
					}
				}

				String assetUrl = TextUtils.joinPath(AppUtils.catalogBaseUrl, assetId);
				if (found) {
					fileIds.add(assetUrl);
					mandants.put(assetId, config);
				} else if (!isMandantConsistent(config)) {

					logger.warn("Reimporting course catalog for mandant: " + config.getName());
					try {
						loadCatalog(assetId, "Catalog", config.getName(), false);
					} catch (Exception ex) {
						// The asset is queued for download instead only when loading threw and no
						// local file remains afterwards.
						if (!FileHelper.fileExists(path)) {

							logger.info(String.format(Locale.ENGLISH, "Refetching catalog file due to error: %s", assetId));
							fileIds.add(assetUrl);
							mandants.put(assetId, config);

						}
					}
					// Runs after the possible reimport, so courses and issues that came back
					// without an md5 get one before the next consistency check.
					updateMissingMd5(config);
				}
			}
		}

		boolean importOK = true;
		// Downloads run only when at least one asset was queued and network access is still
		// allowed.
		if ((fileIds.size() > 0) && SystemInfo.getInstance().isExternalAccessAllowed()) {

			logger.info("Downloading new catalog files");

			// The service turns the queued asset URLs into a list of downloadable files. The file
			// name of each download path becomes the local file name under the catalog folder.
			FileList fileList = currentService.getFileAccessTokens(fileIds, "", "", null, null, service);
			if ((fileList != null) && (fileList.getFiles() != null)) {
				importOK = true;
				for (FileDownload download : fileList.getFiles()) {
					String catalogPath = download.getFile();
					String assetId = TextUtils.getFileName(catalogPath);

					// The &= keeps importOK false once any single download fails, while the
					// remaining files are still tried.
					importOK &= downloadCatalog(catalogPath, "Catalog", assetId, timeout);
				}
			} else {
				// A missing file list is logged but leaves importOK true.
				importOK = true;
				logger.warn("Could not update catalogFiles: " + fileIds);
			}

		}

		// The sync date is stamped only when the server listed catalogs and no download failed.
		if (importOK && catalogsListed) {
			logger.info("All catalogs successfully updated");
			AuthSettings.getInstance().setLastCatalogSyncDate(new Date());
		}
		// When the repository reports that states need reconciling, reconciliation is forced, and
		// the current mandant's catalogs are preloaded regardless of course access.
		boolean courseDefinitionsEmpty = BookRepository.getInstance().needsStateReconciliation();
		reconcileContentStates(courseDefinitionsEmpty);

		// License migration needs an initialized session, because it reads the LicenseManager from
		// BookSession. It runs after the states were reconciled.
		if (BookSession.getInstance().isInitialized()) {
			migrateLicenseInfo();
		}

		if (courseDefinitionsEmpty) {
			preloadMandantCatalogs(AppContext.getInstance().getCurrentCatalog(), true);
		}

		// The default catalogs of every active mandant are parsed again on each call. The active
		// flag is tested per name, so an inactive mandant loads none of them.
		for (MandantConfig config : mandantValues) {
			for (String catalog : config.getDefaultNames()) {
				if (config.getActive()) {
					logger.info("Preloading catalog: " + catalog);
					loadCatalog(catalog, "Catalog", config.getName(), false);
				}
			}
		}

		// Policies are registered last, so they cover courses created or changed by all the loads
		// above.
		configureAppPermissionsForAll();
	}

	/**
	 * Migrates the licenseInfo of all courses and issues in the keychain
	 */
	private void migrateLicenseInfo() {
		logger.info("Performing migration of licenseInfo in keychain");
		try {
			BookRepository repository = BookRepository.getInstance();
			LicenseManager licenseManager = BookSession.getInstance().getCatalog();

			final List<ILPCourseDef> courses = repository.findAllCourses();
			// Courses licensed as a whole migrate their own SKU, and all other courses migrate the
			// SKU of each issue. The keychain is written once after the loop, so an exception in
			// any migration skips storeKeychain and shows the internal error message instead.
			for (ILPCourseDef course : courses) {
				if (course.isCourseBasedLicensed()) {
					licenseManager.migrateLegacyLicense(course.getSku(), false);
				} else {
					for (ILPIssueDef issue : course.getIssues()) {
						licenseManager.migrateLegacyLicense(issue.getSku(), false);
					}
				}
			}

			licenseManager.storeKeychain();
			logger.info("Finished migration of licenseInfo in keychain");
		} catch (Exception ex) {
			logger.error("Could not migrate licenseInfo in keychain");
			AppContext.getInstance().getMenu().showMessage("message.internalError", new Object[0]);
		}
	}

	/**
	 * Recomputes the content and authorization state of every course and issue inside one database
	 * transaction. Any exception rolls it back and is only logged. Without force, nothing happens
	 * as soon as one course has license info or is loaded.
	 */
	public void reconcileContentStates(final boolean force) {
		try {
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {

					BookRepository repository = BookRepository.getInstance();
					LicenseManager licenseManager = BookSession.getInstance().getCatalog();

					int available = repository.findLicensedOrLoadedCourses().size();
					if ((available > 0) && !force) {

						logger.info(String.format(Locale.ENGLISH, "ContentState migration not needed as %d courses have licenseInfo", available));
					} else {
						logger.info("Starting to reconcile database with states");

						final List<ILPCourseDef> courses = repository.findAllCourses();
						for (ILPCourseDef course : courses) {
							// Course state: the license manager's state for the SKU if it has one,
							// otherwise unrestricted when CourseAccess treats the course as
							// licensed, otherwise undefined.
							course.updateContentState();
							LicenseInfo info = licenseManager.getLicenseInfo(course.getSku());
							if (info != null) {
								course.setAuthorizationState(info.getAuthorizationState());
							} else {

								if (CourseAccess.isCourseLicensed(course)) {
									course.setAuthorizationState(AuthorizationState.AUTHORIZATION_STATE_UNRESTRICTED);
								} else {
									course.setAuthorizationState(AuthorizationState.AUTHORIZATION_STATE_UNDEFINED);
								}
							}

							for (ILPIssueDef issue : course.getIssues()) {
								issue.updateContentState();
								// Issues without a SKU keep their authorization state and leave
								// the course state untouched, but they are still saved with the
								// refreshed content state.
								if (StringUtils.isNotBlank(issue.getSku())) {
									info = licenseManager.getLicenseInfo(issue.getSku());
									if (info != null) {
										issue.setAuthorizationState(info.getAuthorizationState());
									} else {

										// Without license info and without course licensing, the
										// issue keeps its previous state.
										if (CourseAccess.isCourseLicensed(course)) {
											issue.setAuthorizationState(AuthorizationState.AUTHORIZATION_STATE_UNRESTRICTED);
										}
									}
									// The course state is rewritten for each issue that has a SKU,
									// so it follows the last such issue in getIssues order. For
									// example, with issue A unrestricted and then issue B
									// undefined, the course ends undefined.
									if (AuthorizationState.AUTHORIZATION_STATE_UNDEFINED != issue.getAuthorizationState()) {

										course.setAuthorizationState(AuthorizationState.AUTHORIZATION_STATE_ISSUE_BASED);
									} else {
										course.setAuthorizationState(AuthorizationState.AUTHORIZATION_STATE_UNDEFINED);
									}
								}

								PersistenceManager.getInstance().getIssueDefDao().update(issue);
							}
							PersistenceManager.getInstance().getCourseDefDao().update(course);
						}
						logger.info("Finished reconciliation");
					}
					return null;
				}
			});

		} catch (Exception ex) {
			logger.error("Reconciliation failed", ex);
		}
	}

	/**
	 * Download catalog file from asset server
	 */
	public boolean downloadCatalog(String catalogFile, String folder, String mandantId, int timeout) {
		// Downloads one encrypted catalog file into the folder under the base directory and
		// reports success. The local name comes from mandantId, which initCatalogFiles fills with
		// the file name of the download. An empty name is only logged, and the download still
		// runs.
		boolean ok = true;

		if ((mandantId == null) || (mandantId.length() == 0)) {
			logger.error("No catalog file found. Environment config is wrong");
		}
		File bookFile;
		String catalogPath;

		String baseDir = ProgramInfo.getBaseDir();
		baseDir = TextUtils.joinPath(baseDir, folder);
		catalogPath = TextUtils.joinPath(baseDir, mandantId);
		FileHelper.createDirectory(baseDir);
		bookFile = new File(catalogPath);
		// An existing copy is backed up first, so loadCatalog can restore it with restoreFile if
		// the new file does not parse.
		if (bookFile.exists()) {
			FileHelper.backupFile(bookFile);
		}

		try {
			// The URL comes from the primary asset service installed by configureLicenseService. A
			// null URL or lost network access ends the method with false, as does any Throwable
			// thrown while downloading.
			URL downloadURL = AppContext.getInstance().getColorSchemeSet().buildDownloadUrl(catalogFile, "", "", "", AuthSettings.getInstance().getLocalService());
			if ((downloadURL != null) && SystemInfo.getInstance().isExternalAccessAllowed()) {
				logger.info("Updating catalog " + mandantId + " from assetServer");

				// SettingsHolder stays enabled only for the download; the finally block switches
				// it off on every path.
				SettingsHolder.getInstance().setEnabled(true);
				// The downloader gets the catalog encrypter, the same kind parseCatalog uses to
				// read the file. The progress listener is null unless a downloadIssue call is
				// running.
				DesEncrypter encrypter = AuthSettings.getInstance().createCatalogEncrypter();
				FileDownloader downloader = new FileDownloader(encrypter);
				ok = downloader.download(downloadURL, catalogPath, progressListener, timeout);
				if (ok) {
					logger.info(String.format("Catalog %s updated", mandantId));
				} else {
					ok = false;
					logger.warn("Could not update catalog");
				}
			} else {
				ok = false;
			}
		} catch (Throwable t) {
			logger.warn("Could not download catalog from assetServer. Using local cache. " + TextUtils.stripQuery(t.getMessage()));
			ok = false;
		} finally {
			SettingsHolder.getInstance().setEnabled(false);
		}
		return ok;
	}

	/**
	 * Copies the catalog from the bundle if it is missing or forced, then parses it
	 */
	private boolean loadCatalog(String catalogFile, String folder, String mandantId, boolean forceLoadFromBundle) {
		// ok stays false when no file can be found, even after copying from the bundle.
		String filePath;
		boolean ok = false;

		String baseDir = ProgramInfo.getBaseDir();
		baseDir = TextUtils.joinPath(baseDir, folder);
		filePath = TextUtils.joinPath(baseDir, catalogFile);
		// The bundled copy is used when no local file exists or the caller forces it, so a failed
		// download still leaves the bundle as a fallback.
		if (!FileHelper.fileExists(filePath) || forceLoadFromBundle) {
			logger.info("Updating catalog from bundle");
			FileHelper.copyBundleFile(catalogFile, catalogFile, forceLoadFromBundle);
		}
		if (!FileHelper.fileExists(filePath)) {
			logger.warn("Could not fetch or reuse catalog: " + catalogFile);
		} else {

			// Other versions of the same catalog are cleared before parsing. The trailing number
			// is cut from the base name to get the prefix; for catalog12.xml, when trailingNumber
			// returns 12, the prefix is catalog. deleteFilesWithPrefix is then called with that
			// prefix and the current file name.
			final String baseName = FilenameUtils.getBaseName(catalogFile);
			final String prefix = TextUtils.removeSuffix(baseName, TextUtils.trailingNumber(baseName));
			File destDir = new File(baseDir);
			FileHelper.deleteFilesWithPrefix(destDir, prefix, catalogFile);

			try {
				// ok is set before parsing, so it stays true only when parseCatalog returns
				// normally.
				ok = true;
				parseCatalog(filePath);
			} catch (Exception ex) {
				// parseCatalog has already deleted the broken file at this point, so restoreFile
				// can only succeed when a download left a backup.
				logger.warn("Could not parse catalog config: " + catalogFile, ex);

				// restore the file
				if (FileHelper.restoreFile(new File(filePath))) {

					// succeeded to restore a file, try again
					logger.warn("Trying with restored backup file");
					try {
						ok = true;
						parseCatalog(filePath);
						logger.info("Successfully restored and parsed backup catalog config.");
					} catch (Exception nex) {
						logger.warn("Could not parse the restored course catalog, giving up");
						ok = false;
					}
				} else {
					ok = false;
				}
			}

			// The last import date is the file's modification time. It is recorded per catalog
			// file and mandant, and only after a successful parse.
			if (ok) {
				Date date = FileHelper.getLastModified(filePath);
				AuthSettings.getInstance().setLastImportDate(date, catalogFile, mandantId);
			}
		}
		return ok;
	}

	/**
	 * Imports the catalog.
	 */
	public void parseCatalog(String filePath) throws ILPException {

		// Any Throwable, including errors from the decrypting parser, is logged. The file is then
		// deleted, so the next load falls back to the bundle or a backup, and the failure is
		// rethrown as ILPException.
		try {
			DesEncrypter encrypter = AuthSettings.getInstance().createCatalogEncrypter();
			CourseCatalogParser importer = new CourseCatalogParser(encrypter);
			importer.load(new File(filePath));
		} catch (Throwable ex) {
			ErrorLog.logException("Could not parse catalog file.", ex);
			FileHelper.deleteFile(filePath);
			throw new ILPException(ex);
		} finally {
			SettingsHolder.getInstance().setEnabled(false);
		}
	}

	/**
	 * Only courses that the session does not report as enabled are reloaded. A course without a
	 * catalog name reloads every catalog of its mandant; otherwise only its own catalog file is
	 * reloaded.
	 */
	public void refreshCourseCatalog(ILPCourseDef course) {

		if (!BookSession.getInstance().isCourseEnabled(course)) {
			if (course.getCatalogName() == null) {
				reloadMandantCatalog(AppContext.getInstance().getMandantRegistry().getMandant(course.getMandantId()));
			} else {
				loadCourseCatalog(course);
			}
		}
	}

	/**
	 * Reimport the whole course catalog
	 */
	public void reloadMandantCatalog(MandantConfig config) {

		// The catalogs of the mandant are loaded in turn. loadCatalog reports failure through its
		// result, which is ignored here, so the loop stops only on an exception.
		try {
			logger.info(String.format(Locale.ENGLISH, "Reloading course catalog for mandant: %s", config.getName()));
			for (String assetId : config.getNames()) {
				loadCatalog(assetId, "Catalog", config.getName(), false);
			}
		} catch (Exception ex) {
			logger.error("Could not reload course catalog of mandant: " + config, ex);
		}
	}

	/**
	 * Reimport the course catalog of the specified courseDef
	 */
	public void loadCourseCatalog(ILPCourseDef courseDef) {
		// loadCatalog records the import date under the course's mandant id.
		loadCatalog(courseDef.getCatalogName(), "Catalog", courseDef.getMandantId(), false);
	}

	/**
	 * Reimports the active catalogs of the mandant if forced or if one of its courses can be accessed or loaded
	 */
	public void preloadMandantCatalogs(MandantConfig catalog, boolean force) {

		// Without force, the catalogs are preloaded only when at least one course of the mandant
		// can be accessed or loaded. A repository failure leaves the list empty, so nothing is
		// preloaded in that case.
		boolean preload = force;
		if (!preload) {
			List<ILPCourseDef> loadedCourses = new ArrayList<ILPCourseDef>();

			try {
				loadedCourses = BookRepository.getInstance().findCoursesForMandant(catalog.getName());
			} catch (SchemaException ex) {
				logger.error("Could not fetch courses with mandantId: " + catalog, ex);
			}

			preload = false;
			for (ILPCourseDef courseDef : loadedCourses) {
				if (CourseAccess.canAccessCourse(courseDef)) {
					preload = true;
					break;
				}
				if (CourseAccess.canLoadCourse(courseDef)) {
					preload = true;
					break;
				}
			}
		}

		if (preload) {

			for (String assetId : catalog.getNames()) {
				// Checked per name, so an inactive mandant loads nothing even when force is set.
				if (catalog.getActive()) {
					loadCatalog(assetId, "Catalog", catalog.getName(), false);
				}
			}
		}
	}

	/**
	 * Rebuilds the secondary asset and user services for the current environment and target
	 * platform. It then checks that the registry holds a license manager key for them.
	 */
	public void configureCoursePolicies() {

		AppContext appContext = AppContext.getInstance();
		EnvironmentType environmentType = AuthSettings.getInstance().getEnvironmentType();
		TargetType targetType = AppUtils.TargetType.detectCurrent();

		// The same client key, secret, sign-in, asset and service URLs as configureLicenseService
		configureAssetClient(environmentType, appContext.getUpdateUrl(), appContext.getServerRoot(), appContext.getInstallDir(), appContext.getVersion(),
				appContext.getBaseUrl());

		// The key is looked up only to verify the environment config. A null result is logged as
		// fatal, and the method still returns normally.
		String key = AppContext.getInstance().getMandantRegistry().getValue("LICENSE_MANAGER_API_KEY", AuthSettings.getInstance().getMandantId(), environmentType,
				targetType, null);
		if (key == null) {
			logger.fatal("!!!!! No licenseMangerKey found for environmentType: " + environmentType + ". Verify environmentConfig file");
		}
	}

	public void configureLicenseService(String serverUrl, String appCode, String brand, String versionName, String assetServerUrl, String installDir,
			String path, String mandantId, EnvironmentType environmentType) throws ILPException {

		// Installs the primary user manager and asset service, both identified by the md5 hex of
		// the unique device id. It then downloads, falls back to the bundle for, and parses the
		// environment config.
		AppContext appContext = AppContext.getInstance();
		String licenseCode = TextUtils.md5Hex(AuthSettings.getInstance().getUniqueDeviceId());
		String userAgent = ProgramInfo.getUserAgent();

		logger.info("Setting licenseService");

		UserManager userManager = new UserManager(serverUrl, appCode, brand, versionName, licenseCode);
		appContext.setColorScheme(userManager);

		logger.info("Setting assetClient");
		AssetService service = new AssetService();
		service.configure(serverUrl, appCode, brand, assetServerUrl, licenseCode, userAgent);

		appContext.setColorSchemeSet(service);

		// Plain concatenation without a separator, so installDir has to end with whatever
		// separator the remote path needs. The three arguments become the remote location, the
		// local folder and the file name of updateEnvironmentConfig, whose ILPException propagates
		// to the caller.
		String catalog = installDir + mandantId;
		updateEnvironmentConfig(catalog, path, mandantId);
	}

	public void configureAssetClient(EnvironmentType environmentType, String serverUrl, String appCode, String brand, String assetServerUrl, String licenseMangerKey) {

		// Builds the secondary asset service and user manager for the current mandant and target
		// platform. The asset service's key is read from the mandant registry rather than taken
		// from the arguments.
		AppContext appContext = AppContext.getInstance();
		String licenseCode = TextUtils.md5Hex(AuthSettings.getInstance().getUniqueDeviceId());

		String mandantId = AuthSettings.getInstance().getMandantId();

		// configure assetService
		String assetServerKey = AppContext.getInstance().getMandantRegistry().getValue("ASSET_SERVER_API_KEY", mandantId, environmentType, AppUtils.TargetType.detectCurrent(),
				serverUrl);
		String userAgent = ProgramInfo.getUserAgent();
		AssetService service = new AssetService();
		service.configure(assetServerKey, appCode, brand, assetServerUrl, licenseCode, userAgent);

		// Stored as secondary services; the primary ones from configureLicenseService stay in
		// place.
		appContext.setSecondaryColorSchemeSet(service);

		// configure userManager
		UserManager userManager = new UserManager(serverUrl, appCode, brand, licenseMangerKey, licenseCode);
		appContext.setSecondaryColorScheme(userManager);

	}

	/**
	 * Configures the authorization policies of all courses of the mandant
	 */
	public void reloadMandantCatalogs(MandantConfig catalog) {

		// Loads no catalog. It only registers authorization policies for the mandant's courses and
		// logs a failed course lookup.
		try {
			configureAuthorizationPolicies(BookRepository.getInstance().findCoursesForMandant(catalog.getName()));
		} catch (Exception ex) {
			logger.error("Could not fetch all courses of mandant for configuring authorization policies", ex);
		}
	}

	public void configureAppPermissionsForAll() {

		try {
			List<ILPCourseDef> loadedCourses = BookRepository.getInstance().findAllCourses();
			configureAuthorizationPolicies(loadedCourses);
		} catch (Exception ex) {
			logger.error("Could not fetch courses for configuring authorization policies", ex);
		}
	}

	public void configureAuthorizationPolicies(List<ILPCourseDef> courses) {

		// Each course gets one policy from the session's license manager, and every issue of that
		// course is registered with the same policy. With no license manager nothing is
		// registered. An exception stops the remaining courses and is only logged.
		BookSession session = BookSession.getInstance();
		try {

			for (ILPCourseDef course : courses) {

				if (session.getCatalog() != null) {
					AccessPolicy policy = session.getCatalog().createPolicy(course);
					session.getCatalog().registerCoursePolicy(policy, course);
					for (ILPIssueDef issue : course.getIssues()) {

						session.getCatalog().registerIssuePolicy(policy, issue);
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Could not configure authorization policies", ex);
		}
	}

	public void parseEnvironmentConfig(String filePath) throws ILPException {

		// Same contract as parseCatalog: on any failure the local file is deleted and an
		// ILPException is thrown, which lets updateEnvironmentConfig try the backup.
		try {
			DesEncrypter encrypter = AuthSettings.getInstance().createCatalogEncrypter();
			EnvironmentConfigParser importer = new EnvironmentConfigParser(encrypter);
			importer.load(new File(filePath));
		} catch (Throwable ex) {
			logger.warn("Could not download environmentConfig from assetServer. Using local cache. " + TextUtils.stripQuery(ex.toString()));
			FileHelper.deleteFile(filePath);
			throw new ILPException("Could not parse environmentConfig: " + ex);
		} finally {
			SettingsHolder.getInstance().setEnabled(false);
		}
	}

	/**
	 * Retrieve the environment config and place it in to a folder in the app
	 */
	public void updateEnvironmentConfig(String baseUrl, String appBaseUrl, String folder) throws ILPException {

		// The local target is the file named folder inside appBaseUrl. Other files whose names
		// share folder's prefix without its trailing number are pruned first, as in loadCatalog.
		String filePath = TextUtils.joinPath(appBaseUrl, folder);
		FileHelper.createDirectory(appBaseUrl);

		final String baseName = FilenameUtils.getBaseName(folder);
		final String prefix = TextUtils.removeSuffix(baseName, TextUtils.trailingNumber(baseName));
		File destDir = new File(appBaseUrl);
		FileHelper.deleteFilesWithPrefix(destDir, prefix, folder);

		if (SystemInfo.getInstance().isExternalAccessAllowed()) {
			try {
				logger.info("EnvironmentType is: " + AuthSettings.getInstance().getEnvironmentType());
				logger.info("Checking for environment config update");
				SettingsHolder.getInstance().setEnabled(true);

				AssetService service = AppContext.getInstance().getColorSchemeSet();
				// found means a download is needed. It starts true whenever the server lists any
				// file and is then replaced by the timestamp comparison for the entry named
				// folder. A listed entry with that name and an up-to-date local copy gives false,
				// while a non-empty listing without such an entry still downloads.
				boolean found = false;

				AuthenticationService authService = AuthSettings.getInstance().getLocalService();
				List<FileInfo> availableFiles = service.getFileInfo(baseUrl.replace(AppUtils.assetServerPlaceholder, ""), authService);
				if (availableFiles.size() > 0) {
					found = true;
				}

				for (FileInfo info : availableFiles) {
					if (info.getFilePath().equals(folder)) {

						found = info.isModifiedBefore(filePath);
						break;
					}
				}

				// The timeout is 30 seconds for a first download and 4 when a local copy exists.
				// That copy is backed up first, so a broken download can be rolled back.
				if (found) {
					int timeout = 30;
					if (FileHelper.fileExists(filePath)) {
						timeout = 4;

						File bookFile = new File(filePath);
						if (bookFile.exists()) {
							FileHelper.backupFile(bookFile);
						}
					}

					ResourceDownloader.getInstance().decodeUrl(baseUrl, service.getServerUrl());
					URL downloadUrl = service.buildDownloadUrl(baseUrl, "", "", "", authService);
					logger.info("Updating environmentConfig " + folder + " from assetServer, timeout: " + timeout + "s");

					DesEncrypter encrypter = AuthSettings.getInstance().createCatalogEncrypter();
					FileDownloader downloader = new FileDownloader(encrypter);
					// On success the sync date is set to now. A failed download is only logged,
					// and the existing or bundled file is parsed below.
					boolean ok = downloader.download(downloadUrl, filePath, progressListener, timeout);
					if (ok) {
						AuthSettings.getInstance().setLastEnvironmentConfigSyncDate(new Date());
						logger.info("EnvironmentConfig updated");
					} else {

						logger.warn("Could not update environmentConfig");
					}
				} else {
					// With nothing to download, an empty listing is reported as a network problem
					// and a non-empty one as up to date.
					if (availableFiles.size() > 0) {
						logger.info("Environment config is up to date");
					} else {
						logger.warn("Cannot check for updates of Environment config due to network problem");
					}
				}
			} catch (Throwable ex) {
				// Any failure during the remote check or the download is only logged, so parsing
				// below still runs on the local file.
				logger.warn("Could not download environmentConfig from assetServer. Using local cache. " + TextUtils.stripQuery(ex.getMessage()));
			} finally {
				SettingsHolder.getInstance().setEnabled(false);
			}
		} else {
			logger.info("Not checking for new environment config file due to no network");
		}

		// Falls back to the bundled file only when no local copy exists at all.
		if (!FileHelper.fileExists(filePath)) {
			logger.info("Updating environmentConfig from bundle");
			FileHelper.copyBundleFile(folder, appBaseUrl, null, true);
		}
		// A parse failure deletes the file, and restoreFile brings back the backup made before the
		// download. A successful second parse returns normally; otherwise the first exception is
		// thrown, which configureLicenseService passes on.
		try {
			parseEnvironmentConfig(filePath);
		} catch (Exception ex) {
			logger.warn("Could not parse environment config: ", ex);

			// restore the file
			if (FileHelper.restoreFile(new File(filePath))) {

				// succeeded to restore a file, try again
				logger.warn("Trying with restored backup file");
				try {
					parseEnvironmentConfig(filePath);
					logger.info("Successfully restored and parsed backup environment config.");
					return;
				} catch (Exception nex) {
					logger.warn("Could not parse the restored environment config, giving up");
				}
			}

			throw new ILPException(ex);
		}
	}

	/**
	 * Downloads the resources of the environment config in a background thread
	 */
	public void syncEnvironmentResources(final UiListener listener) {
		// Returns at once without network access. Otherwise a daemon thread, which does not keep
		// the JVM alive, downloads in the background, and the method returns immediately.
		if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					logger.info("Synchronizing resources of environment config");
					ResourceDownloader downloader = ResourceDownloader.getInstance();
					if (listener != null) {
						listener.showMessage(Localizer.getCommon().get("label.progress.loading.resources"));
					}
					AssetService service = AppContext.getInstance().getColorSchemeSet();
					// A failed ping skips all entries instead of letting each download time out.
					if (!service.ping(AuthSettings.getInstance().getLocalService())) {
						logger.warn("Cannot reach assetServer, not synching resources of environmentConfig");
						return;
					}
					// Each registry entry whose target type is the current platform is synced from
					// its name to its value. Only overridable entries get the catalog encrypter;
					// the others get null.
					for (ConfigEntry entry : AppContext.getInstance().getMandantRegistry().getEntries()) {
						if (entry.getTargetType().isCurrentPlatform()) {
							DesEncrypter encrypter = entry.isOverridable() ? AuthSettings.getInstance().createCatalogEncrypter() : null;
							downloader.syncIssueWithSession(service, entry.getName(), entry.getValue(), entry.isReadOnly(), entry.isHidden(), listener,
									encrypter);
						}
					}
					logger.info("Finished synching resources");
				} catch (Exception ex) {
					logger.error("Could not sync resources of environment config, reason: ", ex);
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public void syncCourseResources(ILPCourseDef course, UiListener listener, boolean requiredOnly) {
		// Syncs each resource annotation of the course for the current platform; with
		// requiredOnly, entries whose isLoaded flag is false are skipped. Course id and reference
		// placeholders are replaced in both source and destination, and overridable entries get
		// the catalog encrypter.
		if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
			logger.info("No network to synch resources of course: " + course.getCourseId());
			return;
		}
		ResourceDownloader downloader = ResourceDownloader.getInstance();
		for (ConfigEntry entry : BookSession.getInstance().getCourseAnnotations(course, TargetType.detectCurrent())) {
			if (requiredOnly && !entry.isLoaded()) {
				continue;
			}
			if (listener != null) {
				listener.showMessage(Localizer.getCommon().get("label.progress.loading.resources"));
			}
			String source = entry.getName().replace(BookConstants.COURSE_ID_PLACEHOLDER, course.getCourseId())
					.replace(BookConstants.COURSE_REFERENCE_PLACEHOLDER, course.getReference());
			String destination = entry.getValue().replace(BookConstants.COURSE_ID_PLACEHOLDER, course.getCourseId())
					.replace(BookConstants.COURSE_REFERENCE_PLACEHOLDER, course.getReference());
			DesEncrypter encrypter = entry.isOverridable() ? AuthSettings.getInstance().createCatalogEncrypter() : null;
			downloader.syncCourse(source, course, destination, entry.isReadOnly(), entry.isHidden(), listener, encrypter);
		}
	}

	public void syncIssueResources(ILPIssueDef issue, UiListener listener, boolean requiredOnly) {
		// Works like syncCourseResources for an issue's annotations. The issue id and reference
		// placeholders are replaced after the course ones, and every entry is synced with a null
		// encrypter.
		if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
			return;
		}
		ResourceDownloader downloader = ResourceDownloader.getInstance();
		for (ConfigEntry entry : BookSession.getInstance().getIssueAnnotations(issue, TargetType.detectCurrent())) {
			if (requiredOnly && !entry.isLoaded()) {
				continue;
			}
			if (listener != null) {
				listener.showMessage(Localizer.getCommon().get("label.progress.loading.resources"));
			}
			downloader.syncIssue(
					entry.getName().replace(BookConstants.COURSE_ID_PLACEHOLDER, issue.getCourse().getCourseId())
							.replace(BookConstants.COURSE_REFERENCE_PLACEHOLDER, issue.getCourse().getReference())
							.replace(BookConstants.ISSUE_ID_PLACEHOLDER, issue.getIssueId())
							.replace(BookConstants.ISSUE_REFERENCE_PLACEHOLDER, issue.getReference()),
					issue,
					entry.getValue().replace(BookConstants.COURSE_ID_PLACEHOLDER, issue.getCourse().getCourseId())
							.replace(BookConstants.COURSE_REFERENCE_PLACEHOLDER, issue.getCourse().getReference())
							.replace(BookConstants.ISSUE_ID_PLACEHOLDER, issue.getIssueId())
							.replace(BookConstants.ISSUE_REFERENCE_PLACEHOLDER, issue.getReference()),
					entry.isReadOnly(), entry.isHidden(), listener, null);
		}
	}

	public void configureAppPermissions() {
		// Every FeatureAccess value is explicitly enabled or disabled, so features of a previously
		// selected mandant do not carry over. A missing registry disables all of them, and a null
		// current mandant is passed to isEnabled as a null name. Without a license manager in the
		// session, nothing changes.
		try {
			MandantConfig mandant = AppContext.getInstance().getCurrentCatalog();
			MandantManager registry = AppContext.getInstance().getMandantRegistry();
			BookSession session = BookSession.getInstance();
			for (LicenseManager.FeatureAccess permission : new ArrayList<LicenseManager.FeatureAccess>(EnumSet.allOf(LicenseManager.FeatureAccess.class))) {
				boolean enabled = registry != null ? registry.isEnabled(permission.name(), mandant != null ? mandant.getName() : null) : false;
				if (session.getCatalog() != null) {
					if (enabled) {
						session.getCatalog().enableFeature(permission);
					} else {
						session.getCatalog().disableFeature(permission);
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Could not configure application permissions: " + ex);
		}
	}

	public void setMandant(MandantConfig mandant, boolean force) {
		// Reselecting the current mandant only refreshes authorization policies, with a preload
		// first when force is set. Any other mandant goes through the full reloadMandantConfig.
		if (mandant == null) {
			logger.warn("Cannot set null mandant");
			return;
		}
		if (AppContext.getInstance().getCurrentCatalog() != null && mandant.equals(AppContext.getInstance().getCurrentCatalog())) {
			if (force) {
				preloadMandantCatalogs(mandant, force);
				reloadMandantCatalogs(mandant);
			} else {
				reloadMandantCatalogs(mandant);
			}
		} else {
			reloadMandantConfig(mandant, force);
		}
	}

	public void reloadMandantConfig(MandantConfig mandant, boolean force) {
		// The order matters. selectCatalog comes first because configureAppPermissions reads the
		// current catalog, and catalogs are preloaded before policies are built so new courses are
		// covered. An exception is logged and stops the remaining steps.
		try {
			if (mandant == null) {
				logger.warn("Cannot set null mandant");
				return;
			}
			AppContext.getInstance().selectCatalog(mandant);
			preloadMandantCatalogs(mandant, force);
			configureCoursePolicies();
			reloadMandantCatalogs(mandant);
			configureAppPermissions();
		} catch (Exception ex) {
			logger.error("Could not reloadMandatConfig: " + mandant, ex);
		}
	}

	/**
	 * Mounts, migrates or recreates the database in the given directory
	 */
	public void configureDatabase(ResourceDescriptor preloadedDatabase, File dir, boolean forceMigration) {
		// Produces a mounted database in dir in three stages. First, an existing valid file is
		// mounted directly when it is writable and no migration is forced; otherwise it is
		// migrated and health-checked, and a file that fails the check is deleted. Second, a
		// previous database is exported, old files are removed, and the preloaded copy or a new
		// empty file is installed. Last, the database is mounted, a forced or new database is
		// migrated, synchronized data is offered and the settings are persisted.
		String dbName = AppProperties.getInstance().getString(BookConstants.DATABASE_FILE_PROPERTY);
		AppProperties properties = AppProperties.getInstance();
		boolean checkSynchronizedData = true;
		// The schema version defaults to 1 when the property is missing.
		int version = properties.getInt(BookConstants.DATABASE_VERSION_PROPERTY, 1);
		String prefix = AppProperties.getInstance().getString(BookConstants.DATABASE_FILES_PREFIX_PROPERTY);
		boolean created = false;
		Exception failure = null;

		try {
			File dbFile = new File(dir, dbName);
			FileUtils.forceMkdir(dir);
			FileHelper.createParentDirectories(dbFile);
			// A file that does not exist or fails validation goes straight to the recovery stage.
			if (isDatabaseValid(dbFile)) {
				// canMountDatabase opens and closes the file on its own, so the mount here starts
				// from a closed connection.
				if (canMountDatabase(dir, dbName, version) && !forceMigration) {
					mountDatabase(dir, dbName, version);
					if (PersistenceManager.getInstance().isConnected()) {
						return;
					}
				}
				// Migration runs on the natively opened database. The finally block closes it, so
				// the regular mount below starts clean even when premigration failed.
				try {
					mountNativeDatabase(dir, dbName, version);
					PersistenceManager.getInstance().initialize();
					preMigrate(version);
				} catch (Exception ex) {
					logger.error("Could not preMigrate database: " + dbName, ex);
				} finally {
					closeDatabase();
				}
				mountDatabase(dir, dbName, version);
				createIndices();
				postMigrate();
				// A passing health check with a live connection ends the method. Otherwise the
				// file is closed, a corruption notice is shown when the file still validates and
				// the app is not headless, and the file is deleted.
				if (BookRepository.getInstance().database.healthCheck() && PersistenceManager.getInstance().isConnected()) {
					return;
				}
				closeDatabase();
				if (isDatabaseValid(dbFile) && !ProgramInfo.isHeadless()) {
					AppContext.getInstance().getMenu().showNotice("message.database.corrupt");
				}
				logger.info("Deleting corrupt database: " + dbFile);
				dbFile.delete();
			}
			logger.info("DB did not exist or had to be deleted, trying to recover");
		} catch (Exception ex) {
			// An exception in this stage skips the recovery stage and the later import of
			// synchronized data, but the final mount below is still attempted.
			failure = ex;
			checkSynchronizedData = false;
		}

		if (failure == null) {
			try {
				try {
					// A leftover database with the same prefix but another name is mounted and
					// migrated, and its courses are exported. Afterwards every file with the
					// prefix is deleted, including dbName itself when it starts with the prefix.
					if (assignExistingDatabase(dbName, prefix, dir, version)) {
						logger.info("Found a previous database, exporting using that one");
						preMigrate(version);
						postMigrate();
						CourseSynchronizer.getInstance().exportAllCourses();
					}
				} catch (Exception ex) {
					logger.error("Could not export data from previous database", ex);
				} finally {
					closeDatabase();
				}
				logger.info("Deleting old database files");
				deletePreviousDatabases(dir, prefix);
				preloadedDatabase.setFilename(dbName);
				// copyInto reports whether the preloaded database could be placed in dir. A copied
				// file is premigrated natively and closed; otherwise an empty database is created.
				// Both cases set created, which triggers migration and indices below.
				created = AppContext.getInstance().getResourceHelper().copyInto(preloadedDatabase, dir);
				if (created) {
					mountNativeDatabase(dir, dbName, version);
					PersistenceManager.getInstance().initialize();
					preMigrate(version);
					closeDatabase();
					logger.info("Copied preloaded database: " + preloadedDatabase);
				} else {
					logger.info("Creating a new, empty database");
					PersistenceManager.getInstance().createDatabase(dir.getAbsolutePath(), dbName, version);
					created = true;
				}
			} catch (Exception ex) {
				failure = ex;
			}
		}

		if (failure != null) {
			logger.error("Could not configure db: " + failure.getMessage(), failure);
			AppContext.getInstance().getMenu().showNotice("message.database.copy.failed", dir);
		}

		// Runs even after a failure above, so the app keeps whatever database can still be
		// mounted.
		try {
			mountDatabase(dir, dbName, version);
			if (forceMigration || created) {
				preMigrate(version);
				postMigrate();
				createIndices();
			}
			// Synchronized data is offered only when the first stage did not throw.
			if (checkSynchronizedData) {
				getInstance().importSynchronizedData();
			}
			AuthSettings.getInstance().persist();
		} catch (Exception ex) {
			logger.error("Could not configure db: " + ex.getMessage(), ex);
			AppContext.getInstance().getMenu().showNotice("message.database.configure.failed");
		}
	}

	public void deleteDatabase(File dir, String dbName) {
		File dbFile = new File(dir, dbName);
		// deleteQuietly ignores a missing file and swallows errors, so the log line is written
		// either way.
		FileUtils.deleteQuietly(dbFile);
		logger.info("Database deleted: " + dbFile);
	}

	private boolean canMountDatabase(File dir, String dbName, int version) {
		// Opens natively and probes write access. The finally block always closes the connection,
		// and any exception or missing write access yields false.
		File dbFile = new File(dir, dbName);
		try {
			if (!isDatabaseValid(dbFile)) {
				return false;
			}
			mountNativeDatabase(dir, dbName, version);
			if (!BookRepository.getInstance().database.checkWriteAccess()) {
				return false;
			}
		} catch (Exception ex) {
			logger.error("Could not mount possibly corrupt or unreadable database file " + dbFile, ex);
			return false;
		} finally {
			closeDatabase();
		}
		return true;
	}

	public boolean isMandantConsistent(MandantConfig mandant) {
		// Only the mandant's license-registered courses are checked, each together with its
		// issues, via md5. No such course counts as consistent. A repository failure counts as
		// inconsistent, which makes initCatalogFiles reimport the catalog.
		try {
			List<ILPCourseDef> courses = BookRepository.getInstance().findCoursesByAuthState(AuthorizationState.AUTHORIZATION_STATE_LICENSE_REGISTERED,
					mandant.getName());
			if (courses.size() == 0) {
				return true;
			}
			for (ILPCourseDef course : courses) {
				if (!isCourseConsistent(course)) {
					return false;
				}
			}
			return true;
		} catch (Exception ex) {
			logger.error("Could not check if database is consistent for mandant: " + mandant, ex);
		}
		return false;
	}

	public boolean isCourseConsistent(ILPCourseDef course) {
		// Checks the course md5 first and then the issues in order, returning at the first
		// mismatch.
		if (!course.verifyMd5()) {
			return false;
		}
		for (ILPIssueDef issue : course.getIssues()) {
			if (!issue.verifyMd5()) {
				return false;
			}
		}
		return true;
	}

	public void updateMissingMd5(final MandantConfig mandant) {
		// Fills only md5 values that are still null, for every course of the mandant, inside one
		// transaction. The counter includes the course itself: a course without an md5 that has
		// three issues without one reports 4.
		try {
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (ILPCourseDef course : BookRepository.getInstance().findCoursesForMandant(mandant.getName())) {
						int updated = 0;
						for (ILPIssueDef issue : course.getIssues()) {
							if (issue.getMd5() == null) {
								issue.updateMd5();
								PersistenceManager.getInstance().getIssueDefDao().update(issue);
								updated++;
							}
						}
						if (course.getMd5() == null) {
							course.updateMd5();
							PersistenceManager.getInstance().getCourseDefDao().update(course);
							updated++;
						}
						if (updated > 0) {
							logger.info(String.format(Locale.ENGLISH, "Updated %d issues after previous import of: %s", Integer.valueOf(updated),
									course.getCourseId()));
						}
					}
					return null;
				}
			});
		} catch (Exception ex) {
			logger.error("Could not update missing md5 values of mandant: " + mandant, ex);
		}
	}

	protected boolean isDatabaseValid(File file) {
		// Delegates the file check to the platform's database provider.
		return AppContext.getInstance().getDatabaseProvider().validate(file);
	}

	public void mountNativeDatabase(File dir, String dbName, int version) {
		// Opens the database at the native level. Failures are only logged, so callers detect them
		// through later checks such as isConnected or checkWriteAccess.
		File dbFile = new File(dir, dbName);
		try {
			PersistenceManager.getInstance().open(dir.getAbsolutePath(), dbName, version);
		} catch (Exception ex) {
			logger.error("Could not mount native sqlite database, possibly corrupt or unreadable database file " + dbFile + ": " + ex);
		}
	}

	public void mountDatabase(File dir, String dbName, int version) {
		// Sets up the ORM-level connection. Like mountNativeDatabase it logs failures instead of
		// throwing, so configureDatabase checks isConnected and healthCheck afterwards.
		File dbFile = new File(dir, dbName);
		try {
			PersistenceManager.getInstance().configure(dir.getAbsolutePath(), dbName, version);
		} catch (Exception ex) {
			logger.error("Could not mount possibly corrupt or unreadable database file " + dbFile, ex);
		}
	}

	public void closeDatabase() {
		PersistenceManager.getInstance().close();
	}

	public void createIndices() {
		logger.info("Creating database indices");
		// The index script is split at newlines, so each statement has to fit on one line.
		executeScript("database_indexes.sql", "\n");
	}

	private void premigrateSharing() {
		// The script runs only when the sharing table exists and ZSHARINGDELETED is not yet an
		// INTEGER column, so a converted table is left alone. A null schema, meaning no table was
		// read, skips it as well.
		try {
			ConnectionSource source = PersistenceManager.getInstance().getConnectionSource();
			TableSchema schema = new SchemaReader<ILPSharing>().readSchema(source, ILPSharing.class, "ZILPSHARING");
			if (schema == null || schema.hasColumnType("ZSHARINGDELETED", DataType.INTEGER)) {
				return;
			}
			executeScript("migrateILPSharing41.sql", ";");
		} catch (Exception ex) {
			logger.error("Could not premigrate ILPSharing for version 4.5. Might not yet exist: " + ex);
		}
	}

	private void premigrateSharingTransaction() {
		// Same check as premigrateSharing, here for the transaction state column of the sharing
		// transaction table.
		try {
			ConnectionSource source = PersistenceManager.getInstance().getConnectionSource();
			TableSchema schema = new SchemaReader<ILPSharingTransaction>().readSchema(source, ILPSharingTransaction.class, "ZILPSHARINGTRANSACTION");
			if (schema == null || schema.hasColumnType("ZTRANSACTIONSTATE", DataType.INTEGER)) {
				return;
			}
			executeScript("migrateILPSharingTransaction41.sql", ";");
		} catch (Exception ex) {
			logger.error("Could not premigrate ILPSharingTransaction for version 4.5. Might not yet exist: " + ex);
		}
	}

	private void premigrateGroup() {
		// Runs before premigrateSchema, so an existing group table is converted before
		// createTableIfNotExists looks at it. A missing table is skipped here and created by
		// premigrateSchema.
		try {
			ConnectionSource source = PersistenceManager.getInstance().getConnectionSource();
			TableSchema schema = new SchemaReader<ILPGroup>().readSchema(source, ILPGroup.class, "ZILPGROUP");
			if (schema == null || schema.hasColumnType("ZGROUPADMINSTATE", DataType.INTEGER)) {
				return;
			}
			executeScript("migrateILPGroup45.sql", ";");
		} catch (Exception ex) {
			logger.error("Could not premigrate ILPGroup for version 4.5. Might not yet exist: " + ex);
		}
	}

	/**
	 * Executes the statements of a bundled database script, separated by the delimiter
	 */
	private boolean executeScript(String scriptName, String delimiter) {
		// Statements are executed one by one, and a failing one is logged and skipped. The result
		// is false whenever at least one statement failed, and also when the script cannot be
		// loaded or no connection is available.
		BufferedReader reader = null;
		try {
			String script = AppContext.getInstance().getResourceHelper().lookupValue("dbscripts/" + scriptName, "ch.miretec.ilp.book");
			logger.info("Performing script " + scriptName);
			reader = new BufferedReader(new StringReader(script));
			DatabaseConnection connection = PersistenceManager.getInstance().getConnectionSource().getReadWriteConnection(null);
			// StringUtils.split treats every character of delimiter as a separator and drops empty
			// pieces, so blank lines or doubled semicolons produce no empty statements.
			String[] statements = StringUtils.split(script, delimiter);
			boolean ok = true;
			int executed = 0;
			for (int i = 0; i < statements.length; i++) {
				String statement = statements[i];
				try {
					if (statement != null && statement.length() > 0) {
						executeStatement(connection, statement);
						executed++;
					}
				} catch (Exception ex) {
					logger.info("Could not perform statement " + i + " in dbScript: " + scriptName + ", reason: " + ex);
					ok = false;
				}
			}
			// For a script of 10 statements with 2 failures this logs: Partially successful
			// executed 8 database statements. 2 failed.
			logger.info(new StringBuilder().append(ok ? "Successfully" : "Partially successful").append(" executed ").append(executed)
					.append(" database statements. ").append(ok ? "" : statements.length - executed + " failed").toString());
			return ok;
		} catch (Exception ex) {
			logger.warn("Could not perform dbScript: " + scriptName + ", reason: " + ex);
			return false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					logger.warn("Could not close buffered stream");
				}
			}
		}
	}

	private void preMigrate(int version) throws SQLException {
		// The group script runs first, then the column additions and table creations, then the
		// sharing and sharing transaction scripts on tables that now exist.
		premigrateGroup();
		premigrateSchema();
		premigrateSharing();
		premigrateSharingTransaction();
	}

	private void premigrateSchema() {
		// Brings older schemas up to the current columns with plain ALTER TABLE statements, which
		// can run on any version. executeStatement treats a duplicate column as success and logs
		// other failures, so each statement is tried regardless of earlier ones. Only an
		// SQLException while getting the connection or creating tables ends the method early.
		logger.info("Pre Migrating pre version 4.0.0");
		try {
			DatabaseConnection connection = PersistenceManager.getInstance().getConnectionSource().getReadWriteConnection(null);
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPLINK", "ZANSWER"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPCOURSEDEF", "ZEDITION"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPCOURSEDEF", "ZSKU"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPCOURSEDEF", "ZTABORDER"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s STRING", "ZILPCOURSEDEF", "ZPRODUCTID"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPISSUEDEF", "ZDEFAULTISSUE"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPRESOURCE", "ZDOWNLOADURL"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPRESOURCE", "ZTITLE"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPRESOURCE", "ZSIZEBYTES"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPCOURSEDEF", "ZEDITION"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPEXERCISE", "ZDIFFICULTY"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s FLOAT", "ZILPEXERCISE", "ZRATING"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPEXERCISE", "ZHINTTEXT"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPCOURSEDEF", "ZMANDANTID"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPCOURSEDEF", "ZLANGUAGECODE"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPEXERCISE", "ZRANDOMIZED"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPEXERCISE", "ZPRESENTATIONPROPERTIES"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPQUESTION", "ZPRESENTATIONPROPERTIES"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPEXERCISE", "ZTOPICREFERENCE"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPEXERCISE", "ZSORTKEY"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPCLASSIFICATION", "ZMANDANTID"));
			// The join tables are checked between the column additions; see recreateJoinTables.
			recreateJoinTables(connection);
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPCOURSEDEF", "ZISBN"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPTOPIC", "ZTOPICDELETED"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPANSWER", "ZANSWERDELETED"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPNOTE", "ZNOTEDELETED"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s BIGINT", "ZILPISSUEDEF", "ZTOUCHDATE"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPISSUEDEF", "ZMD5"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPCOURSEDEF", "ZMD5"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPTOPIC", "ZALIASFOR"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s FLOAT", "ZILPEXERCISE", "ZMAXPOINTS"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPEXERCISE", "ZEXPLANATIONTEXT"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPNOTE", "ZEXERCISE2"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPEXERCISE", "ZRANDOMID"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPTOPIC", "ZPAGENUMBER"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPTOPIC", "ZAREF"));
			// Tables for users, groups and sharing are created only when absent, which keeps
			// existing rows.
			ConnectionSource source = PersistenceManager.getInstance().getConnectionSource();
			TableUtils.createTableIfNotExists(source, ILPUser.class);
			TableUtils.createTableIfNotExists(source, ILPGroup.class);
			TableUtils.createTableIfNotExists(source, ILPGroup_User.class);
			TableUtils.createTableIfNotExists(source, ILPCourseDef_Group.class);
			TableUtils.createTableIfNotExists(source, ILPSharingTransaction.class);
			TableUtils.createTableIfNotExists(source, ILPSharing.class);
			TableUtils.createTableIfNotExists(source, ILPSharingTransaction_Group.class);
			TableUtils.createTableIfNotExists(source, ILPSharingTransaction_User.class);
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s BIGINT", "ZILPLINK", "ZCREATIONDATE"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPCLASSIFICATION", "ZLANGUAGECODE"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPCOURSEDEF", "ZAUTHSTATE"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPCOURSEDEF", "ZCONTENTSTATE"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPISSUEDEF", "ZAUTHSTATE"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPISSUEDEF", "ZCONTENTSTATE"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPISSUEDEF", "ZDEFERREDSYNC"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPTOPIC", "ZSHARINGTYPE"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPNOTE", "ZSHARINGTYPE"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPANSWER", "ZSHARINGTYPE"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPTOPIC", "ZHIDDEN"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPNOTE", "ZCONTENTTYPE"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPNOTE", "ZPRESENTATIONSTYLE"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPLINK", "ZNOTE"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPRESOURCE", "ZGROUP"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPRESOURCE", "ZREFERENCETYPE"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPRESOURCE", "ZORDER"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPEXERCISE", "ZPARENT"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPEXERCISE", "ZLEVEL"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPCOURSEDEF", "ZCATALOGNAME"));
			TableUtils.createTableIfNotExists(source, ILPTopic_Resource.class);
			TableUtils.createTableIfNotExists(source, ILPExercise_Resource.class);
			TableUtils.createTableIfNotExists(source, ILPExercise_Classification.class);
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPNOTE", "ZCOLORINDEX"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s FLOAT", "ZILPNOTE", "ZALPHA"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPTOPIC", "ZREFERENCE"));
			logger.info("Finished premigrating to version 5.2.0");
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPEXERCISE", "ZPLAINTEXT"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPEXERCISE", "ZBOOKMARKCOLORINDEX"));
			executeStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPTOPIC", "ZBOOKMARKCOLORINDEX"));
			logger.info("Finished premigrating to version 5.3.0");
		} catch (SQLException ex) {
			logger.error("Could not premigrate database schema: " + ex.getMessage());
		}
	}

	/**
	 * Recreates the classification join tables with a primary key if they have none
	 */
	protected void recreateJoinTables(DatabaseConnection connection) {
		// Each join table is probed by selecting Z_PK. If that fails, the table lacks the key or
		// does not exist, so it is dropped (ignoring errors) and created again with an
		// autoincrement key. Rows of a dropped table are not copied over.
		try {
			connection.executeStatement(String.format("Select %s from %s", "Z_PK", "Z_4ISSUES"), -1);
		} catch (SQLException ex) {
			logger.info("Dropping previous ILPIssueDef_Classification table to add pk");
			String drop = String.format("Drop table %s", "Z_4ISSUES");
			try {
				connection.executeStatement(drop, -1);
			} catch (SQLException nex) {
				// the table may not exist
			}
			executeStatement(connection, String.format(Locale.ENGLISH,
					"CREATE TABLE IF NOT EXISTS %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT,  %s INTEGER, %s INTEGER) ", "Z_4ISSUES", "Z_PK",
					"Z_4CLASSIFICATIONS1", "Z_7ISSUES"));
		}
		try {
			connection.executeStatement(String.format("Select %s from %s", "Z_PK", "Z_4COURSES"), -1);
		} catch (SQLException ex) {
			logger.info("Dropping previous ILPCourseDef_Classification table to add pk");
			String drop = String.format("Drop table %s", "Z_4COURSES");
			try {
				connection.executeStatement(drop, -1);
			} catch (SQLException nex) {
				// the table may not exist
			}
			executeStatement(connection, String.format(Locale.ENGLISH,
					"CREATE TABLE IF NOT EXISTS %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT,  %s INTEGER, %s INTEGER) ", "Z_4COURSES", "Z_PK",
					"Z_4CLASSIFICATIONS2", "Z_5COURSES"));
		}
		try {
			connection.executeStatement(String.format("Select %s from %s", "Z_PK", "Z_4TOPICS"), -1);
		} catch (SQLException ex) {
			logger.info("Dropping previous ILPTopic_Classification table to add pk");
			String drop = String.format("Drop table %s", "Z_4TOPICS");
			try {
				connection.executeStatement(drop, -1);
			} catch (SQLException nex) {
				// the table may not exist
			}
			executeStatement(connection, String.format(Locale.ENGLISH,
					"CREATE TABLE IF NOT EXISTS %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT,  %s INTEGER, %s INTEGER) ", "Z_4TOPICS", "Z_PK",
					"Z_4CLASSIFICATIONS", "Z_13TOPICS"));
		}
	}

	/**
	 * Executes a statement; an already existing column counts as success
	 */
	private boolean executeStatement(DatabaseConnection connection, String statement) {
		// Blank statements count as done without touching the database.
		if (StringUtils.isBlank(statement)) {
			return true;
		}
		try {
			connection.executeStatement(statement, -1);
			return true;
		} catch (SQLException ex) {
			// An already existing column shows up as a duplicate column name message, either in
			// the exception itself or in its cause. Both places are checked, and such a statement
			// counts as done.
			boolean duplicateColumn = (ex.getMessage() != null && ex.getMessage().contains("duplicate column name"))
					| (ex.getCause() != null && ex.getCause().getMessage() != null && ex.getCause().getMessage().contains("duplicate column name"));
			if (!duplicateColumn) {
				logger.warn("Could not execute statement: " + statement + ", reason: ", ex);
				return false;
			}
			return true;
		}
	}

	private void postMigrate() {
		// Each step is guarded on its own, so a failure in one does not prevent the next.
		logger.info("Performing post migration steps");
		fixGroupMembers();
		try {
			migrateNoteColors();
		} catch (Exception ex) {
			logger.warn("Could not fix migrate note colors", ex);
		}
		try {
			BookRepository.getInstance().fixNoteColorIndexes();
			BookRepository.getInstance().fixNoteContentTypes();
		} catch (Exception ex) {
			logger.warn("Could not fix note color index and content type", ex);
		}
	}

	public void embedResources(boolean force) {
		try {
			// Runs once: a flag persisted in AuthSettings stops later calls unless force is set.
			// The flag is written only after every course was embedded without a SchemaException.
			// Progress goes to progressListener, which is null outside downloadIssue.
			if (AuthSettings.getInstance().isResourceEmbedderDone() && !force) {
				return;
			}
			logger.info("Start resource embedding.");
			ResourceEmbedder embedder = new ResourceEmbedder();
			for (ILPCourseDef course : BookRepository.getInstance().findAllCourses()) {
				embedder.embedCourseResources(course, progressListener);
			}
			logger.info("Resource embedding done for all courses.");
			AuthSettings.getInstance().setResourceEmbedderDone(true);
		} catch (SchemaException ex) {
			logger.error("Could not embed resource links", ex);
		}
	}

	private void fixGroupMembers() {
		try {
			// Groups that have an admin but no members get the current user as a member. The user
			// id comes from user defaults, falling back to the internal user name; an empty id
			// skips the step.
			List<ILPGroup> groups = BookRepository.getInstance().findAllGroups();
			String userId = UserDefaults.getDefault().getString("Authorization.user", AuthSettings.getInstance().getInternalUsername());
			if (StringUtils.isEmpty(userId)) {
				return;
			}
			ILPUser user = BookRepository.getInstance().findUserByUserId(userId);
			for (ILPGroup group : groups) {
				ILPUser admin = group.getAdmin();
				boolean hasAdmin = admin != null;
				boolean hasMembers = group.getMembers() != null && group.getMembers().size() > 0;
				if (hasAdmin && !hasMembers) {
					logger.info("Fixed group: " + group.getName() + " with relationship to current user");
					group.addUserObject(user);
				}
			}
		} catch (Exception ex) {
			logger.error("Could not fix missing members of groups", ex);
		}
	}

	private void migrateNoteColors() {
		try {
			BookRepository.getInstance().migrateNoteAndMarkerColors();
		} catch (Exception ex) {
			logger.error("Could not migrate note colors", ex);
		}
	}

	private boolean assignExistingDatabase(String dbName, String prefix, File dir, int version) {
		try {
			return findAndMountExistingDatabase(dbName, prefix, dir, version);
		} catch (Exception ex) {
			logger.error("Could not connect to an existing database file", ex);
			return false;
		}
	}

	private boolean findAndMountExistingDatabase(String dbName, String prefix, File dir, int version) throws Exception {
		// Looks only in dir itself, not in subfolders, for files that start with prefix and are
		// not dbName (compared ignoring case). When several match, the last one returned by the
		// iteration is mounted, and the iteration order depends on the file system.
		PrefixFileFilter filter = new PrefixFileFilter(prefix);
		File existing = null;
		Iterator<File> iterator = FileUtils.iterateFiles(dir, filter, null);
		while (iterator.hasNext()) {
			File file = iterator.next();
			if (file.getName().equalsIgnoreCase(dbName)) {
				continue;
			}
			existing = file;
		}
		if (existing != null) {
			PersistenceManager.getInstance().configure(dir.getAbsolutePath(), existing.getName(), version);
			logger.info("Assigned existing database: " + existing.getName());
			return true;
		}
		logger.info("No existing database found to assign");
		return false;
	}

	private boolean deletePreviousDatabases(File dir, String prefix) {
		// Deletes every file in dir that starts with prefix, including the current database if its
		// name shares the prefix, and reports whether any was found.
		Iterator<File> iterator = FileUtils.iterateFiles(dir, new PrefixFileFilter(prefix), null);
		boolean deleted = false;
		while (iterator.hasNext()) {
			File file = iterator.next();
			FileUtils.deleteQuietly(file);
			logger.info("Removing previous database: " + file);
			deleted = true;
		}
		return deleted;
	}

	public void migrateCaches() {
		try {
			// The icon cache is moved only when the legacy folder exists and the new one does not,
			// so an already migrated cache is never overwritten.
			if (FileHelper.fileExists(ProgramInfo.getLegacyCacheDir().concat("/icons")) && !FileHelper.fileExists(ProgramInfo.getCacheDir().concat("/icons"))) {
				logger.info("Migrating caches");
				FileHelper.moveDirectory(ProgramInfo.getLegacyCacheDir().concat("/icons"), ProgramInfo.getCacheDir().concat("/icons"));
				FileHelper.deleteDirectory(ProgramInfo.getLegacyCacheDir().concat("/icons"));
			}
			// Two known template folders are moved into the course data directory under the same
			// relative path. The whole legacy template folder is deleted afterwards, together with
			// anything else left in it.
			String templatesDir = ProgramInfo.getLegacyDataDir().concat("/topicTemplates");
			if (FileHelper.fileExists(templatesDir)) {
				String source = templatesDir.concat("/HBK/978-3-03905-989-8");
				String target = ProgramInfo.getCourseDataDir() + "/HBK/978-3-03905-989-8/topicTemplates";
				if (FileHelper.fileExists(source)) {
					FileHelper.createDirectory(TextUtils.getParentPath(target));
					FileHelper.moveDirectory(source, target);
				}
				String otherSource = templatesDir.concat("/BEO/beook-001-D");
				String otherTarget = ProgramInfo.getCourseDataDir() + "/BEO/beook-001-D/topicTemplates";
				if (FileHelper.fileExists(otherSource)) {
					FileHelper.createDirectory(TextUtils.getParentPath(otherTarget));
					FileHelper.moveDirectory(otherSource, otherTarget);
				}
				FileHelper.deleteDirectory(templatesDir);
			}
		} catch (Exception ex) {
			ErrorLog.logException("Could not migrate caches directories for version > 3.5", ex);
		}
	}

	public void importSynchronizedData() {
		// For each course with synchronized data and sync enabled, asks the user whether to import
		// or delete that data. The third choice, or any other answer, leaves the data untouched.
		// One dialog is shown per such course.
		BookRepository repository = BookRepository.getInstance();
		List<ILPCourseDef> courses;
		try {
			courses = repository.findAllCourses();
		} catch (SchemaException ex) {
			String message = String.format(Locale.ENGLISH, "Can't fetch all courses! Exception: %s", ex.getMessage());
			logger.error(message);
			return;
		}
		for (ILPCourseDef course : courses) {
			boolean hasData = CourseSynchronizer.getInstance().hasCourseSynchronizedData(course);
			boolean syncEnabled = CourseAccess.isSyncEnabled(course);
			if (hasData && syncEnabled) {
				String message = Localizer.format("message.import.synchronizedData.course", new Object[] { course.getTitle() });
				switch (AppContext.getInstance().getMenu().askOption(course.getTitle(), message,
						new String[] { "label.synchronizedData.import", "label.synchronizedData.delete", "label.cancel" })) {
				case 0:
					CourseSynchronizer.getInstance().importCourseData(course, false);
					break;
				case 1:
					CourseSynchronizer.getInstance().removeCourseSynchData(course);
					break;
				default:
					break;
				}
			}
		}
	}

	public boolean downloadIssue(ILPIssueDef issue, URL url, int timeout, boolean force, EpubImporter.AccessPathStrategy mode, int flags,
			CatalogParseListener listener, UiListener uiListener) {
		// Runs one EPUB import at a time, with this object as both parse and UI listener, and
		// routes callbacks to the given listeners only during this call. Exceptions are logged and
		// return false. In every case the finally block clears both listeners and the guard.
		if (downloading) {
			logger.warn("Already downloading an issue, ignoring");
			return false;
		}
		logger.debug(String.format(Locale.ENGLISH, "Downloading issue %s", issue.getIssueId()));
		EpubImporter importer = new EpubImporter();
		importer.configure(issue, this, this, force, mode, flags);
		completionListener = listener;
		progressListener = uiListener;
		importer.setDownloadProgress(timeout);
		boolean failed;
		try {
			downloading = true;
			importer.importEpub(url);
			failed = importer.isLoaded();
		} catch (Exception ex) {
			logger.error("Could not download epub of issue: " + issue.getIssueId(), ex);
			return false;
		} finally {
			completionListener = null;
			progressListener = null;
			downloading = false;
		}
		return !failed;
	}

	@Override
	public void onIssueParsed(EpubImporter importer, ILPIssueDef issue) {
		// Clearing the guard here means a download started from within this callback is not
		// rejected.
		downloading = false;
	}

	@Override
	public void onParseError(EpubImporter importer) {
		downloading = false;
	}

	@Override
	public void onCatalogStart(EpubImporter importer) {
		// The field is read once into a local, so the null check and the call use the same
		// listener even if downloadIssue clears the field in between.
		CatalogParseListener listener = completionListener;
		if (listener != null) {
			listener.onCatalogStart(importer);
		}
	}

	@Override
	public void setProgress(float progress) {
		// Forwards to the listener of the running downloadIssue call, if there is one.
		// showMessage, reset and onDone below follow the same pattern.
		UiListener listener = progressListener;
		if (listener != null) {
			listener.setProgress(progress);
		}
	}

	@Override
	public void showMessage(String message) {
		UiListener listener = progressListener;
		if (listener != null) {
			listener.showMessage(message);
		}
	}

	@Override
	public void reset() {
		UiListener listener = progressListener;
		if (listener != null) {
			listener.reset();
		}
	}

	@Override
	public void onDone() {
		UiListener listener = progressListener;
		if (listener != null) {
			listener.onDone();
		}
	}

	public List<ILPTopic> selectTopicsHavingMarker(String marker, ILPIssueDef issue) throws SchemaException {
		// Finds the topics of the issue whose title contains the marker.
		return BookRepository.getInstance().getTopicsByTitleContaining(marker, issue);
	}

	/**
	 * Removes the marker from the title and content of the topic and saves it
	 */
	public void removeMarker(String marker, ILPTopic topic) throws SQLException {
		// Strips the marker from the trimmed title, from the resource's HTML decoded as UTF-8, and
		// from its plain text if present. The resource is saved before the topic. The topic update
		// here also persists other topic changes made before the call.
		ILPResource resource = topic.getResource();
		topic.setTitle(TextUtils.trimWhitespace(topic.getTitle().replace(marker, "")));
		resource.setDataString(new String(resource.getData(), Charset.forName("UTF-8")).replace(marker, ""));
		String plainDataString = resource.getPlainDataString();
		if (plainDataString != null) {
			resource.setPlainDataString(plainDataString.replace(marker, ""));
		}
		PersistenceManager.getInstance().getResourceDao().update(resource);
		PersistenceManager.getInstance().getTopicDao().update(topic);
	}

	public void fixFirstTopicTitle(EpubImporter importer) {
		try {
			// The topic with order 1 gets the issue title and level 1 only when it has no title.
			// It is saved in both cases.
			ILPTopic topic = BookRepository.getInstance().getTopicByOrder(new Integer(1), importer.getIssue());
			if (topic == null) {
				return;
			}
			if (topic.getTitle() == null) {
				topic.setTitle(topic.getIssue().getTitle());
				topic.setLevel(1);
			}
			PersistenceManager.getInstance().getTopicDao().update(topic);
		} catch (SchemaException ex) {
			logger.error("Could not fetch Issue: " + importer.getIssue().getIssueId() + " Exception: " + ex);
		} catch (SQLException ex) {
			logger.warn("Could not fix first topic title: " + ex, ex);
		}
	}

	/**
	 * Gives topics without level and title the level and a title derived from the preceding titled topic
	 */
	public void fixLevelOfEmptyTitle(final EpubImporter importer) {
		try {
			// Walks the issue's topics in stored order. A topic with a non-zero level or a
			// non-blank title becomes the current parent and resets the sibling counter; any other
			// topic becomes its child. Example: a level 2 topic followed by two empty topics gives
			// both of them level 3, this parent, its access path, and titles from
			// buildTitleForSibling(1) and buildTitleForSibling(2).
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					ILPTopic parent = null;
					int updated = 0;
					int sibling = 1;
					for (ILPTopic topic : importer.getIssue().getTopics()) {
						try {
							if (topic.getLevel() != null && topic.getLevel().intValue() != 0 || !StringUtils.isBlank(topic.getTitle())) {
								parent = topic;
								sibling = 1;
							} else {
								updated++;
								topic.setLevel(parent.getLevel().intValue() + 1);
								topic.setParent(parent);
								topic.setTitle(parent.buildTitleForSibling(sibling++));
								topic.setAccessPath(parent.getAccessPath());
								PersistenceManager.getInstance().getTopicDao().update(topic);
							}
						} catch (SQLException ex) {
							logger.error("Could not update level on topic: " + topic.getTitle() + ". " + ex.getLocalizedMessage());
						}
					}
					logger.debug(String.format(Locale.ENGLISH, "Updated %d empty topics for issue %s", Integer.valueOf(updated),
							importer.getIssue().getIssueId()));
					return null;
				}
			});
		} catch (SQLException ex) {
			logger.error("Could not fixLevelOfEmptyTitle: " + ex, ex);
		}
	}

	public void organizePrefaceTopics(final EpubImporter importer) {
		try {
			// Tags each topic whose title contains the preface marker as introduction and removes
			// the marker, all in one transaction.
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					List<ILPTopic> topics;
					try {
						topics = ILPInitializer.this.selectTopicsHavingMarker(BookConstants.PREFACE_MARKER, importer.getIssue());
					} catch (SchemaException ex) {
						logger.error(String.format(Locale.ENGLISH, "Can't selectTopicsHavingMarker ILPBookType: %s , Issue: %s, Exception: %s",
								BookConstants.PREFACE_MARKER, importer.getIssue().getIssueId(), ex));
						topics = null;
					}
					int updated = 0;
					for (ILPTopic topic : topics) {
						updated++;
						try {
							topic.setTag(BookConstants.INTRODUCTION_TITLE);
							ILPInitializer.this.removeMarker(BookConstants.PREFACE_MARKER, topic);
							PersistenceManager.getInstance().getTopicDao().update(topic);
						} catch (SQLException ex) {
							logger.error("Could not update level on topic: " + topic.getTitle() + ". " + ex.getLocalizedMessage());
						}
					}
					logger.debug(String.format(Locale.ENGLISH, "Updated %d topics from topics having marker for issue %s", Integer.valueOf(updated),
							importer.getIssue().getIssueId()));
					return null;
				}
			});
		} catch (SQLException ex) {
			logger.error("Cannot do the Transaction while organizePrefaceTopics: " + ex, ex);
		}
	}

	public void organizeAccessPath(final EpubImporter importer) {
		try {
			// Clears the access path of each topic that carries the no-access-path marker, removes
			// the marker, and saves everything in one transaction.
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					List<ILPTopic> topics;
					try {
						topics = ILPInitializer.this.selectTopicsHavingMarker(BookConstants.NO_ACCESSPATH_MARKER, importer.getIssue());
					} catch (SchemaException ex) {
						String message = String.format(Locale.ENGLISH, "Can't selectTopicsHavingMarker, Marker: %s , Issue: %s , Exception: %s",
								BookConstants.NO_ACCESSPATH_MARKER, importer.getIssue().getIssueId(), ex.getMessage());
						logger.error(message);
						topics = null;
					}
					for (ILPTopic topic : topics) {
						try {
							topic.setAccessPath("");
							ILPInitializer.this.removeMarker(BookConstants.NO_ACCESSPATH_MARKER, topic);
							PersistenceManager.getInstance().getTopicDao().update(topic);
						} catch (SQLException ex) {
							logger.error("Could not update level on topic: " + topic.getTitle() + ". " + ex.getLocalizedMessage());
						}
					}
					return null;
				}
			});
		} catch (Exception ex) {
			logger.error("Could not organizeAccesspath: " + ex, ex);
		}
	}

	public void organizeLevelTopics(final EpubImporter importer) {
		try {
			// Sets level 4 on each topic that carries the level-4 marker. There is no separate
			// topic update here; the topic update inside removeMarker saves the level change.
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					List<ILPTopic> topics;
					try {
						topics = ILPInitializer.this.selectTopicsHavingMarker(BookConstants.LEVEL_4_MARKER, importer.getIssue());
					} catch (SchemaException ex) {
						String message = String.format(Locale.ENGLISH, "Can't selectTopicsHavingMarker, Marker: %s , Issue: %s, Exception: %s",
								BookConstants.LEVEL_4_MARKER, importer.getIssue().getIssueId(), ex.getMessage());
						logger.error(message);
						topics = null;
					}
					int updated = 0;
					for (ILPTopic topic : topics) {
						updated++;
						try {
							topic.setLevel(4);
							ILPInitializer.this.removeMarker(BookConstants.LEVEL_4_MARKER, topic);
						} catch (SQLException ex) {
							logger.error("Could not update level on topic: " + topic.getTitle() + ". " + ex, ex);
						}
					}
					logger.debug(String.format(Locale.ENGLISH, "Updated %d topic levels of Issue %s", Integer.valueOf(updated),
							importer.getIssue().getIssueId()));
					return null;
				}
			});
		} catch (Exception ex) {
			logger.error(String.format(Locale.ENGLISH, "Could not OrganizeLevelTopics in Issue %s . Error: ", importer.getIssue().getIssueId(), ex), ex);
		}
	}

	public void organizeHiddenTopics(final EpubImporter importer) {
		// Nothing is done unless the issue sets either hiding property. The defaults, false and
		// Integer.MAX_VALUE, mean no option is set.
		boolean hideDuplicates = importer.getIssue().attributeOrPropertyBooleanForKey_defaultValue("tocHideDuplicateTopicNames", false);
		final int hideBelowLevel = importer.getIssue().attributeOrPropertyIntForKey_defaultValue("tocHideTopicsBelowLevel", Integer.MAX_VALUE);
		if (!hideDuplicates && hideBelowLevel == Integer.MAX_VALUE) {
			return;
		}
		try {
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// For each issue of the import, topics deeper than hideBelowLevel are hidden,
					// and a topic counted as derived from the last visible one is hidden too.
					// previous only moves on visible topics, so a run of derived topics is
					// compared with the same visible topic. Example: with hideBelowLevel 2, a
					// level 3 topic is hidden.
					for (ILPIssueDef issue : importer.getIssues()) {
						ILPTopic previous = null;
						int hidden = 0;
						for (ILPTopic topic : BookRepository.getInstance().getTopicsOfIssue(issue)) {
							if (topic.getLevel().intValue() > hideBelowLevel) {
								topic.setHidden(true);
								PersistenceManager.getInstance().getTopicDao().update(topic);
								hidden++;
								continue;
							}
							if (previous != null && previous.isDerivedTopic(topic)) {
								topic.setHidden(true);
								PersistenceManager.getInstance().getTopicDao().update(topic);
								hidden++;
								continue;
							}
							previous = topic;
						}
						logger.debug(String.format(Locale.ENGLISH, "Made %d topics hidden in toc for issue %s", Integer.valueOf(hidden),
								issue.getIssueId()));
					}
					return null;
				}
			});
		} catch (Exception ex) {
			logger.error(String.format(Locale.ENGLISH, "Could not organizeHiddenTopics in issue %s . Error: ", importer.getIssue().getIssueId(), ex), ex);
		} finally {
			// The DAO cache is cleared in every case, so later reads see the hidden flags.
			PersistenceManager.getInstance().getTopicDao().clearObjectCache();
		}
	}

	/**
	 * Splits the issue into several issues at the topics that start a new part
	 */
	public void organizeNewPart(final EpubImporter importer) {
		try {
			// The cache is cleared first, so the refreshes below read current rows from the
			// database.
			PersistenceManager.getInstance().getTopicDao().clearObjectCache();
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					ILPIssueDef issue = importer.getIssue();
					ILPCourseDef course = issue.getCourse();
					// Course properties for the current platform: the level a part's first topic
					// must have (default 1), an optional regular expression on full titles, and an
					// optional level that always starts a part (0 means off).
					int topLevel = issue.getCourse().propertyIntForTarget_name_defaultValue(TargetType.detectCurrent(), "tocContentProviderTopLevel", 1);
					String splitExpression = course.propertyStringForTarget_name_defaultValue(TargetType.detectCurrent(), "issueSplitExpression", null);
					Pattern pattern = StringUtils.isNotBlank(splitExpression) ? Pattern.compile(splitExpression) : null;
					int splitLevel = course.propertyIntForTarget_name_defaultValue(TargetType.detectCurrent(), "issueSplitLevel", 0);
					try {
						List<ILPTopic> topics = BookRepository.getInstance().getTopicsOfIssueOrdered(issue, "ZORDER", 0L);
						issue.setTopics(null);
						issue.setResources(null);
						ILPIssueDef currentIssue = issue;
						boolean split = false;
						for (ILPTopic topic : topics) {
							PersistenceManager.getInstance().getTopicDao().refresh(topic);
							PersistenceManager.getInstance().getResourceDao().refresh(topic.getResource());
							ILPResource resource = topic.getResource();
							// A part starts at a topic whose title begins with the part marker.
							// With issueAutoSplit, a part also starts where the issue numbered
							// after the current one already exists and its title is similar to the
							// topic's full title.
							boolean newPart = topic.getTitle() != null && topic.getTitle().startsWith(BookConstants.PART_MARKER);
							if (course.propertyBooleanForTarget_name_defaultValue(TargetType.detectCurrent(), "issueAutoSplit", false)) {
								String nextIssueId = ILPInitializer.this.nextIssueId(currentIssue);
								ILPIssueDef nextIssue = BookRepository.getInstance().findIssueByIdAndReference(nextIssueId, issue.getReference(), course.getCourseId(),
										course.getReference());
								if (nextIssue != null && TextUtils.similar(nextIssue.getTitle(), topic.getFullTitle())) {
									newPart = true;
								}
							}
							// When a split expression is set, it replaces the marker test for
							// titles that are not already a new part and must match the whole full
							// title. A topic at splitLevel starts a part in any case.
							boolean startsPart = StringUtils.isNotBlank(splitExpression) && topic.getTitle() != null && !newPart
									? pattern.matcher(topic.getFullTitle()).matches() : newPart;
							if (splitLevel > 0 && topic.getLevel() != null && topic.getLevel().intValue() == splitLevel) {
								startsPart = true;
							}
							if (startsPart) {
								ILPInitializer.this.removeMarker(BookConstants.PART_MARKER, topic);
								// The first topic of the issue never moves, since it starts the
								// original issue. Every later start switches currentIssue to the
								// next id, found or created, with an order one above the previous
								// part. Example: issue ABC01 with order 1 and topics 1 to 10, with
								// the marker on topic 5, moves topics 5 to 10 to ABC02 with order
								// 2.
								if (topic.getOrder().intValue() != 1) {
									String nextIssueId = ILPInitializer.this.nextIssueId(currentIssue);
									int order = currentIssue.getOrder().intValue() + 1;
									currentIssue = BookRepository.getInstance().findIssueByIdAndReference(nextIssueId, issue.getReference(), course.getCourseId(),
											course.getReference());
									if (currentIssue == null) {
										currentIssue = new ILPIssueDef();
										currentIssue.setIssueId(nextIssueId);
										currentIssue.setReference(issue.getReference());
										currentIssue.setTitle(topic.getFullTitle());
										currentIssue.setCourse(issue.getCourse());
										PersistenceManager.getInstance().getIssueDefDao().create(currentIssue);
									}
									importer.getIssues().add(currentIssue);
									if (StringUtils.isBlank(currentIssue.getTitle())) {
										currentIssue.setTitle(topic.getFullTitle());
									}
									// Metadata is copied from the original issue. The part is
									// marked as not downloadable and gets a fresh md5, and its
									// first topic becomes a root at topLevel.
									currentIssue.setLastUpdate(issue.getLastUpdate());
									currentIssue.setLastSync((org.joda.time.DateTime) null);
									currentIssue.setOrder(order);
									currentIssue.setPublishDate(issue.getPublishDate());
									currentIssue.setPrintCode(issue.getPrintCode());
									currentIssue.setVersion(issue.getVersion());
									currentIssue.setEbookDate(issue.getEbookDate());
									currentIssue.setAvailableForDownload(false);
									currentIssue.updateMd5();
									PersistenceManager.getInstance().getIssueDefDao().update(currentIssue);
									topic.setParent(null);
									if (topic.getLevel().intValue() != topLevel) {
										logger.warn("Topic: " + topic.getTitle() + " for new issue: " + topic.getIssue().getTitle()
												+ " does not have a correct topLevel. Is: " + topic.getLevel() + ", should be: " + topLevel + ". Adjusted");
										topic.setLevel(topLevel);
									}
								}
								split = true;
							}
							// Every topic from the first switch onward is moved, together with its
							// resource, to the current part.
							if (currentIssue != issue) {
								topic.setIssue(currentIssue);
								PersistenceManager.getInstance().getTopicDao().update(topic);
								resource.setIssue(currentIssue);
								resource.setTopic(topic);
								PersistenceManager.getInstance().getResourceDao().update(resource);
							}
						}
						// The cached collections of course and issue are cleared or refreshed so
						// they reflect the moved topics. Duplicate resources are removed per part
						// only when a split happened.
						course.setIssues(null);
						issue.getTopics().refreshCollection();
						issue.getResources().refreshCollection();
						issue.setTopics(null);
						issue.setResources(null);
						if (split) {
							logger.info("Fixing duplicate resources");
							for (ILPIssueDef part : importer.getIssues()) {
								BookRepository.getInstance().removeDuplicateResources(part);
							}
							logger.info("Finished organizePart");
						}
					} catch (Exception ex) {
						// Exceptions are caught inside the callable, so the transaction commits
						// whatever was changed before the failure.
						String message = String.format(Locale.ENGLISH, "Could not organizeNewPart with Issue: %s , Exception: %s", issue, ex.getMessage());
						logger.error(message, ex);
					}
					return null;
				}
			});
		} catch (Exception ex) {
			logger.error("Could not Organize new Part. Message: " + ex, ex);
		} finally {
			PersistenceManager.getInstance().getTopicDao().clearObjectCache();
		}
	}

	/**
	 * Returns the id of the issue following the given one, built from the course id and a two digit number
	 */
	public String nextIssueId(ILPIssueDef issue) {
		// The id is the course id followed by the number after it plus one, padded to at least two
		// digits. For course ABC, ABC03 gives ABC04 and ABC99 gives ABC100. A suffix that is not a
		// number throws NumberFormatException.
		String courseId = issue.getCourse().getCourseId();
		int number = Integer.parseInt(TextUtils.removePrefix(issue.getIssueId(), courseId)) + 1;
		return String.format(Locale.ENGLISH, "%s%02d", courseId, Integer.valueOf(number));
	}

	public void organizePageNavigation(final EpubImporter importer) {
		try {
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// Only in update mode, each non-alias topic of each imported issue gets its
					// HTML rebuilt by buildPageNavigation, and a failing topic is logged while the
					// rest continue. When buildPageNavigation returns null, the resource is saved
					// unchanged.
					logger.debug("Organizing pageNavigation");
					int organized = 0;
					if (importer.isUpdateMode()) {
						for (ILPIssueDef issue : importer.getIssues()) {
							organized++;
							if (issue.getTopics() != null) {
								for (ILPTopic topic : issue.getTopics()) {
									if (topic.isAliasTopic()) {
										continue;
									}
									try {
										String html = ILPInitializer.this.buildPageNavigation(topic, importer);
										ILPResource resource = topic.getResource();
										if (resource != null && html != null) {
											resource.setDataString(html);
										}
										PersistenceManager.getInstance().getResourceDao().update(resource);
									} catch (Throwable t) {
										logger.error("Could not organizePageNavigation on topic: " + topic.getTitle() + ". " + t, t);
									}
								}
							}
						}
					}
					logger.debug(String.format(Locale.ENGLISH, "Organized %d topics for pageNavigation", Integer.valueOf(organized)));
					return null;
				}
			});
		} catch (SQLException ex) {
			logger.error("Could not save the organized pages! ", ex);
		}
	}

	/**
	 * Adds the mini toc and the links to the previous and next topic to the content of the topic
	 */
	public String buildPageNavigation(ILPTopic topic, EpubImporter importer) {
		// Rebuilds a topic's HTML with navigation. The closing body and html tags are cut off, the
		// extras are appended or put into placeholders, and the tags are added back at the end.
		// Returns null when the resource has no data.
		BookRepository repository = BookRepository.getInstance();
		ResourceEmbedder embedder = new ResourceEmbedder();
		boolean fixedLayout = topic.getIssue().getCourse().isFixedLayout();
		ILPResource resource = topic.getResource();
		byte[] data = resource.getData();
		ILPTopic next = null;
		if (data == null) {
			logger.warn("topic has no data: " + topic);
			return null;
		}
		String html = new String(resource.getData(), Charset.forName("UTF-8"));
		String plainDataString = resource.getPlainDataString();
		String body = html.replace("</body>", "").replace("</html>", "");
		StringBuffer buffer = new StringBuffer(body.length() + 200);
		buffer.append(body);
		// Title and plain text are compared normalized and with all spaces removed.
		String plainText = TextUtils.normalize(plainDataString).replace(" ", "");
		String title = TextUtils.normalize(topic.getTitle() != null ? topic.getTitle() : "").replace(" ", "");
		boolean showAccessPath = topic.getIssue().getCourse().propertyBooleanForTarget_name_defaultValue(TargetType.TARGET_TYPE_RCP,
				"tocShowLabelAccessPath", false);
		String accessPath = topic.getAccessPath() != null && showAccessPath ? topic.getAccessPath() : "";
		String fullTitle = String.format(Locale.ENGLISH, "%s%s", accessPath, title);
		// A mini TOC is added for topics of level 1 or 2 whose page text is little more than the
		// heading. The text must start with the title and be under 10 characters longer, be a
		// prefix of access path plus title, or end with the title and be under 40 characters
		// longer. Example: title Intro with the text Intro page becomes Intropage, only 4
		// characters longer, so it qualifies.
		if (topic.getLevel() != null && topic.getLevel().intValue() <= 2
				&& (plainText.startsWith(title) && plainText.length() < title.length() + 10
						|| fullTitle.startsWith(plainText) && plainText.length() < fullTitle.length() + 10
						|| plainText.endsWith(title) && plainText.length() < title.length() + 40)) {
			String miniToc = buildMiniToc(topic, showAccessPath);
			// Fixed-layout pages carry an empty navigationMiniToc div that is replaced; reflowable
			// pages get the TOC appended.
			if (fixedLayout) {
				String replaced = buffer.toString().replace("<div class=\"navigationMiniToc\"></div>", miniToc);
				buffer.setLength(0);
				buffer.append(replaced);
			} else {
				buffer.append(miniToc);
			}
		}
		int order = topic.getOrder();
		ILPTopic previous = null;
		try {
			// The neighbours are the topics with order one below and one above. When no topic has
			// that order, the matching link is rendered hidden.
			previous = repository.getTopicByOrder(new Integer(order - 1), topic.getIssue());
			next = repository.getTopicByOrder(new Integer(order + 1), topic.getIssue());
		} catch (SchemaException ex) {
			String message = String.format(Locale.ENGLISH, "Can't fetchTopicWithOrder. Exception: %s", ex.getMessage());
			logger.error(message);
		}
		String template = Localizer.getCommon().get("html.pageNavigation");
		String previousLink;
		String previousTitle;
		if (previous != null) {
			// A neighbour loaded without its resource is refreshed before its URL is built.
			if (previous.getResource() == null) {
				try {
					PersistenceManager.getInstance().getTopicDao().refresh(previous);
				} catch (SQLException ex) {
					logger.warn("Could not refresh resource of topic: " + previous, ex);
				}
			}
			previousLink = String.format("href='%s'", embedder.buildResourceUrl(previous.getResource()));
			previousTitle = TextUtils.encodeHtml(String.format(Locale.ENGLISH, "%s %s",
					previous != null && previous.getAccessPath() != null && showAccessPath ? previous.getAccessPath() : "",
					previous != null && previous.getTitle() != null ? previous.getTitle() : ""));
		} else {
			previousTitle = "";
			previousLink = "style='visibility: hidden;'";
		}
		String nextTitle = "";
		String nextLink;
		if (next != null) {
			nextLink = String.format("href='%s'", next != null ? embedder.buildResourceUrl(next.getResource()) : "");
			nextTitle = TextUtils.encodeHtml(String.format(Locale.ENGLISH, "%s %s",
					next != null && next.getAccessPath() != null && showAccessPath ? next.getAccessPath() : "",
					next != null && next.getTitle() != null ? next.getTitle() : ""));
		} else {
			nextLink = "style='visibility: hidden;'";
		}
		// The pageNavigation template takes previous link, previous title, next link and next
		// title, in that order.
		String navigation = String.format(Locale.ENGLISH, template, previousLink, previousTitle, nextLink, nextTitle);
		// In fixed layout, the navigation replaces the navigationLink placeholder when the body
		// has one; otherwise it is appended.
		if (fixedLayout && body.contains("<div class=\"navigationLink\"></div>")) {
			try {
				String replaced = buffer.toString().replace("<div class=\"navigationLink\"></div>", navigation);
				buffer.setLength(0);
				buffer.append(replaced);
			} catch (Throwable t) {
				logger.error("Could not replace navigationLink of topic " + topic, t);
			}
		} else {
			buffer.append(navigation);
		}
		return buffer.append("</body>\n</html>").toString();
	}

	/**
	 * Builds the links to the direct child topics of the topic
	 */
	public String buildMiniToc(ILPTopic topic, boolean showAccessPath) {
		// Collects links to the direct children of the topic by walking the following topics in
		// order until one is not deeper. Example: a level 1 topic with order 5, followed by orders
		// 6 (level 2), 7 (level 3), 8 (level 2) and 9 (level 1), lists 6 and 8 and stops at 9.
		// Each step costs one repository lookup.
		ResourceEmbedder embedder = new ResourceEmbedder();
		StringBuffer buffer = new StringBuffer(100);
		StringBuffer entries = new StringBuffer(100);
		buffer.append("<div class='pageNavigation-toc-container'>");
		String template = Localizer.getCommon().get("html.tocNavigation");
		try {
			// When the lookup returns the key itself, the template counts as absent and only the
			// empty container is returned.
			if (!template.equals("html.tocNavigation")) {
				for (ILPTopic child = BookRepository.getInstance().getTopicByOrder(new Integer(topic.getOrder().intValue() + 1), topic.getIssue());
						child != null && child.getLevel() != null && child.getLevel().intValue() > topic.getLevel().intValue();
						child = BookRepository.getInstance().getTopicByOrder(new Integer(child.getOrder().intValue() + 1), topic.getIssue())) {
					if (child.getLevel().intValue() == topic.getLevel().intValue() + 1) {
						StringBuffer label = new StringBuffer(6);
						// Labels are indented with three spaces per level of the child.
						for (int i = 0; i < child.getLevel().intValue(); i++) {
							label.append("   ");
						}
						label.append((child.getAccessPath() != null && showAccessPath ? child.getAccessPath() : "") + " " + child.getTitle());
						entries.append(String.format(Locale.ENGLISH, template, embedder.buildResourceUrl(child.getResource()),
								TextUtils.encodeHtml(label.toString())));
					}
				}
				buffer.append(entries);
				buffer.append("<br/>");
			}
		} catch (Exception ex) {
			logger.error("Could not build miniToc for topic: " + topic, ex);
		}
		return buffer.append("</div>").toString();
	}

	public String buildExerciseNavigation(ILPExercise exercise, ILPExercise previous, ILPExercise next) {
		// Builds previous and next links between exercises with the pageNavigation template,
		// wrapped in an exerciseNavigation div. Links point to a local exercise URL built from
		// group and reference. On the other platform they are wrapped in a SynchJS call that posts
		// a navigateExercise event instead.
		String template = String.format("<div class='exerciseNavigation noAnnotationInside'>%s</div>",
				Localizer.getCommon().get("html.pageNavigation"));
		String previousTitle = "";
		String previousLink;
		if (previous != null) {
			String url = String.format(Locale.ENGLISH, "http://localhost/exercises/type/%s/exerciseReferences/%s", previous.getGroup(),
					previous.getReference());
			previousLink = ProgramInfo.isOtherPlatform()
					? "href=\"" + javascriptCall("postEvent('navigateExercise', 'exerciseUrl', '" + url + "')") + "\""
					: "href='" + url + "'";
			// A navigation label set in the issue's book properties is unescaped and used as the
			// link text. Without one, the exercise id and title are used.
			String label = StringEscapeUtils.unescapeHtml4(
					exercise.getIssue().bookPropertyStringForKey_defaultValue("ILPView.exercise.pageNavigation.previous", null));
			previousTitle = TextUtils.encodeHtml(label == null
					? String.format(Locale.ENGLISH, "%s %s", previous != null && previous.getExerciseId() != null ? previous.getExerciseId() : "",
							previous != null && previous.getTitle() != null ? previous.getTitle() : "")
					: label);
		} else {
			previousLink = "style='visibility: hidden;'";
		}
		String nextTitle = "";
		String nextLink;
		if (next != null) {
			String url = String.format(Locale.ENGLISH, "http://localhost/exercises/type/%s/exerciseReferences/%s", next.getGroup(),
					next.getReference());
			nextLink = ProgramInfo.isOtherPlatform()
					? "href=\"" + javascriptCall("postEvent('navigateExercise', 'exerciseUrl', '" + url + "')") + "\""
					: "href='" + url + "'";
			String label = StringEscapeUtils.unescapeHtml4(
					exercise.getIssue().bookPropertyStringForKey_defaultValue("ILPView.exercise.pageNavigation.next", null));
			nextTitle = TextUtils.encodeHtml(label == null
					? String.format(Locale.ENGLISH, "%s %s", next != null && next.getExerciseId() != null ? next.getExerciseId() : "",
							next != null && next.getTitle() != null ? next.getTitle() : "")
					: label);
		} else {
			nextLink = "style='visibility: hidden;'";
		}
		return String.format(Locale.ENGLISH, template, previousLink, previousTitle, nextLink, nextTitle);
	}

	public void randomizeExercises(final ILPIssueDef issue, final ILPExercise.ExerciseGroup group) {
		try {
			// Only groups whose sort field is randomId are shuffled. The shuffled order is stored
			// as randomId 0 to n-1 in one transaction.
			if (!"randomId".equals(ILPExercise.sortFieldForIssue_exerciseGroup(issue, group))) {
				return;
			}
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					List<ILPExercise> exercises = BookRepository.getInstance().findExercisesInGroup(issue, group);
					Collections.shuffle(exercises);
					int index = 0;
					for (ILPExercise exercise : exercises) {
						exercise.setRandomId(index);
						PersistenceManager.getInstance().getExerciseDao().update(exercise);
						index++;
					}
					return null;
				}
			});
		} catch (Exception ex) {
			logger.error("Could not randomize exercises of issue: " + issue, ex);
		}
	}

	public String javascriptCall(String call) {
		// For example, f() becomes javascript:window.SynchJS.f();
		return "javascript:window.SynchJS." + call + ";";
	}

	public void migrateResourceGroups(ILPCourseDef course) {
		try {
			// Each issue is handled in its own transaction, so a failure rolls back only that
			// issue. Asset resources with a missing or undefined reference get the issue reference
			// after fixResourceGroup runs.
			logger.info("Migrating resourceGroups of course: " + course.getCourseId());
			for (final ILPIssueDef issue : course.getIssues()) {
				try {
					TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							for (ILPResource resource : BookRepository.getInstance().findResourcesOfIssue(issue, (ILPResource.ResourceGroup[]) null)) {
								resource.fixResourceGroup();
								if ((resource.getResourceReference() == null
										|| resource.getResourceReference().equals(ILPResource.ResourceReference.RESOURCE_REFERENCE_UNDEFINED))
										&& resource.isAssetResource()) {
									resource.setResourceReference(ILPResource.ResourceReference.RESOURCE_REFERENCE_ISSUE);
								}
								PersistenceManager.getInstance().getResourceDao().update(resource);
							}
							return null;
						}
					});
				} catch (SQLException ex) {
					logger.error("Error fixing resourceGroups of issue: " + issue, ex);
				}
			}
		} catch (Exception ex) {
			logger.error("Could not migrate resourceGroups", ex);
		}
	}

	public void linkCourseResources(ILPCourseDef course, UiListener listener) {
		// Links the course's audio, document, image and video resources to topics after showing a
		// progress message.
		if (listener != null) {
			listener.showMessage(Localizer.getCommon().get("label.progress.linking.resources"));
		}
		new ResourceTopicLinker().linkCourse(course, listener,
				new ILPResource.ResourceGroup[] { ILPResource.ResourceGroup.RESOURCE_GROUP_AUDIO, ILPResource.ResourceGroup.RESOURCE_GROUP_DOCUMENT,
						ILPResource.ResourceGroup.RESOURCE_GROUP_IMAGE, ILPResource.ResourceGroup.RESOURCE_GROUP_VIDEO });
	}

	public void linkIssueResources(ILPIssueDef issue) {
		// Same for one issue, using progressListener, which is only set during downloadIssue.
		UiListener listener = progressListener;
		if (listener != null) {
			listener.showMessage(Localizer.getCommon().get("label.progress.linking.resources"));
		}
		new ResourceTopicLinker().linkIssue(issue,
				new ILPResource.ResourceGroup[] { ILPResource.ResourceGroup.RESOURCE_GROUP_AUDIO, ILPResource.ResourceGroup.RESOURCE_GROUP_DOCUMENT,
						ILPResource.ResourceGroup.RESOURCE_GROUP_IMAGE, ILPResource.ResourceGroup.RESOURCE_GROUP_VIDEO });
	}

	public void embedCourseResources(ILPCourseDef course, UiListener listener) {
		if (listener != null) {
			listener.showMessage(Localizer.getCommon().get("label.progress.embeding.resources"));
		}
		new ResourceEmbedder().embedCourseResources(course, listener);
	}

	public void embedIssueResources(ILPIssueDef issue) {
		// Reports through progressListener, like linkIssueResources.
		UiListener listener = progressListener;
		if (listener != null) {
			listener.showMessage(Localizer.getCommon().get("label.progress.embeding.resources"));
		}
		new ResourceEmbedder().embedIssueResources(issue);
	}

	@ExecutionStrategy
	public static void importFormattedDefinitionsUsingExecutionStrategy(ExecutionContext context) throws CheckedException {
		// Imports a glossary for a course from the context's url, courseId, courseReference and
		// defaultIssueId. A missing glossary issue is created with order 99 and marked not
		// downloadable, using the course reference as its issue reference. Any exception,
		// including a course that cannot be found, is rethrown as CheckedException; failures
		// inside importGlossary are only logged.
		try {
			String url = context.getString("url", null);
			String courseId = context.getString("courseId", null);
			String courseReference = context.getString("courseReference", null);
			String defaultIssueId = context.getString("defaultIssueId", null);
			Boolean crosslink = context.getBoolean("crosslinkAndAddHTMLBody", false);
			BookRepository repository = BookRepository.getInstance();
			ILPCourseDef course = repository.findCourseByIdAndReference(courseId, courseReference);
			ILPIssueDef issue = repository.findIssueByIds(defaultIssueId, course.getCourseId(), course.getReference());
			if (issue == null) {
				issue = repository.findOrCreateIssue(defaultIssueId, course.getReference(), course.getCourseId(), course.getReference());
				issue.setAvailableForDownload(false);
				issue.setTitle("Glossar");
				issue.setOrder(99);
				PersistenceManager.getInstance().getIssueDefDao().update(issue);
			}
			URL resolvedUrl = ResourceDownloader.getInstance().resolveCourseUrl(url, course);
			if (resolvedUrl != null) {
				getInstance().importGlossary(resolvedUrl, course, issue, crosslink.booleanValue());
			}
		} catch (Exception ex) {
			logger.error("Could not import definitions: " + ex.getMessage(), ex);
			throw new CheckedException(ex.getLocalizedMessage());
		}
	}

	public void importGlossary(URL url, ILPCourseDef course, ILPIssueDef issue, boolean crosslink) {
		logger.debug(String.format(Locale.ENGLISH, "Importing glossary for course %s ...", course.getCourseId()));
		// Failures are reported by type: import and read errors as warnings, anything else to the
		// error log. None of them reaches the caller.
		try {
			new TopicCsvImporter().importFromUrl(url, course, issue, crosslink);
		} catch (ImportException ex) {
			logger.warn(ExceptionFormatter.formatWithCauseLines(String.format(Locale.ENGLISH, "Could not grab : %s with course: %s, and Issue: %s",
					TextUtils.urlToString(url), course.getCourseId(), issue.getIssueId()), ex));
		} catch (IOException ex) {
			logger.warn("Could not read glossary: " + TextUtils.urlToString(url), ex);
		} catch (Exception ex) {
			ErrorLog.logException("Error importing glossary", ex);
		}
		logger.debug("Done");
	}

	@ExecutionStrategy
	public static void parseExternalCSVExercisesQuestionsUsingExecutionStrategy(ExecutionContext context) throws ImportException {
		// Imports CSV exercises for an issue when issueId and issueReference are both given, and
		// for the course otherwise. A failed lookup is logged and ends the method. An unresolved
		// URL skips both the exercises and the image archive, which is imported only after the
		// exercises.
		String url = context.getString("url", null);
		String courseId = context.getString("courseId", null);
		String courseReference = context.getString("courseReference", null);
		String issueId = context.getString("issueId", null);
		String issueReference = context.getString("issueReference", null);
		String imageArchiveUrl = context.getString("imageArchiveUrl", null);
		if (issueId != null && issueReference != null) {
			ILPIssueDef issue;
			try {
				issue = BookRepository.getInstance().findIssueByIdAndReference(issueId, issueReference, courseId, courseReference);
			} catch (SchemaException ex) {
				String message = String.format(Locale.ENGLISH,
						"Could not fetch issue: courseId: %s, courseReference: %s, issueId: %s, issueReference: %s, Exception: %s ", courseId,
						courseReference, issueId, issueReference, ex.getMessage());
				logger.error(message);
				return;
			}
			URL resolvedUrl = ResourceDownloader.getInstance().resolveUrl(url, issue);
			if (resolvedUrl != null) {
				getInstance().parseExternalExercises(resolvedUrl);
				if (imageArchiveUrl != null) {
					importIssueResources(ResourceDownloader.getInstance().resolveUrl(imageArchiveUrl, issue), issue, context.getProgress());
				}
			}
		} else {
			ILPCourseDef course;
			try {
				course = BookRepository.getInstance().findCourseByIdAndReference(courseId, courseReference);
			} catch (SchemaException ex) {
				String message = String.format(Locale.ENGLISH, "Could not fetch course: courseId: %s, courseReference: %s, Exception: %s ", courseId,
						courseReference, ex.getMessage());
				logger.error(message);
				return;
			}
			URL resolvedUrl = ResourceDownloader.getInstance().resolveCourseUrl(url, course);
			if (resolvedUrl != null) {
				getInstance().parseExternalExercises(resolvedUrl);
				if (imageArchiveUrl != null) {
					importCourseResources(ResourceDownloader.getInstance().resolveCourseUrl(imageArchiveUrl, course), course,
							context.getProgress());
				}
			}
		}
	}

	public void parseExternalExercises(URL url) throws ImportException {
		logger.info("Parsing External exercises ...");
		// Failures are sent to the error log and are not rethrown.
		try {
			new ExerciseCsvImporter().importFromUrl(url);
			logger.debug("Done");
		} catch (Exception ex) {
			ErrorLog.logException("Error importing External exercises: ", ex);
		}
	}

	@ExecutionStrategy
	public static void parseXMLExercisesQuestionsUsingExecutionStrategy(final ExecutionContext context) {
		// Imports XML exercises in one transaction, either for one issue or for a course.
		// Exercises are imported only for issues that CourseAccess grants access to.
		final String url = context.getString("url", null);
		final String courseId = context.getString("courseId", null);
		final String courseReference = context.getString("courseReference", null);
		final String issueId = context.getString("issueId", null);
		final String issueReference = context.getString("issueReference", null);
		final String imageArchiveUrl = context.getString("imageArchiveUrl", null);
		try {
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// The exercise group comes from the exerciseGroup integer, which defaults to
					// 0.
					ILPExercise.ExerciseGroup group = ILPExercise.ExerciseGroup.get(context.getInt("exerciseGroup", 0));
					context.updateStatus(context.getName());
					if (issueId != null && issueReference != null) {
						ILPIssueDef issue;
						try {
							issue = BookRepository.getInstance().findIssueByIdAndReference(issueId, issueReference, courseId, courseReference);
						} catch (SchemaException ex) {
							String message = String.format(Locale.ENGLISH,
									"Could not fetch issue: courseId: %s, courseReference: %s, issueId: %s, issueReference: %s, Exception: %s ",
									courseId, courseReference, issueId, issueReference, ex.getMessage());
							logger.error(message);
							return null;
						}
						if (CourseAccess.canAccessIssue(issue)) {
							URL resolvedUrl = ResourceDownloader.getInstance().resolveUrl(url, issue);
							if (resolvedUrl != null) {
								if (context.getProgress() != null) {
									context.getProgress().setProgress(0.5F);
								}
								ILPInitializer.getInstance().parseIssueExercises(resolvedUrl, issue, group);
								if (context.getProgress() != null) {
									context.getProgress().setProgress(1.0F);
								}
								if (imageArchiveUrl != null) {
									ILPInitializer.importIssueResources(ResourceDownloader.getInstance().resolveUrl(imageArchiveUrl, issue), issue,
											context.getProgress());
								}
							}
						}
					} else {
						ILPCourseDef course;
						try {
							course = BookRepository.getInstance().findCourseByIdAndReference(courseId, courseReference);
						} catch (SchemaException ex) {
							String message = String.format(Locale.ENGLISH,
									"Could not fetch course: courseId: %s, courseReference: %s, Exception: %s ", courseId, courseReference,
									ex.getMessage());
							logger.error(message);
							return null;
						}
						// A URL without issue placeholders is imported once for the whole course;
						// otherwise it is resolved per issue.
						if (!url.contains("${issueId}") && !url.contains("${issueReference}")) {
							URL resolvedUrl = ResourceDownloader.getInstance().resolveCourseUrl(url, course);
							if (resolvedUrl != null) {
								ILPInitializer.getInstance().parseCourseExercises(resolvedUrl, course, group, context.getProgress());
								if (imageArchiveUrl != null) {
									URL imagesUrl = ResourceDownloader.getInstance().resolveCourseUrl(imageArchiveUrl, course);
									if (imagesUrl != null) {
										ILPInitializer.importCourseResources(imagesUrl, course, context.getProgress());
									} else {
										logger.error("Could not find downloadURL for images: " + imageArchiveUrl + ". Fix on server !!!");
									}
								}
							}
						} else {
							// Progress is step divided by the issue count, where step starts at 1
							// and is raised before each issue. It is reported only for issues that
							// are accessible and whose URL resolves.
							float issueCount = course.getIssues().size();
							float step = 1.0F;
							for (ILPIssueDef issue : course.getIssues()) {
								step += 1.0F;
								if (CourseAccess.canAccessIssue(issue)) {
									URL resolvedUrl = ResourceDownloader.getInstance().resolveUrl(url, issue);
									if (resolvedUrl != null) {
										if (context.getProgress() != null) {
											context.getProgress().setProgress(1.0F / issueCount * step);
										}
										ILPInitializer.getInstance().parseIssueExercises(resolvedUrl, issue, group);
										if (imageArchiveUrl != null) {
											URL imagesUrl = ResourceDownloader.getInstance().resolveUrl(imageArchiveUrl, issue);
											if (imagesUrl != null) {
												ILPInitializer.importIssueResources(imagesUrl, issue, context.getProgress());
											}
										}
									}
								}
							}
						}
					}
					return null;
				}
			});
		} catch (SQLException ex) {
			logger.error("Could not parse XML Exercise questions " + ex.getMessage());
		}
	}

	@ExecutionStrategy
	public static void importResourcesUsingExecutionStrategy(ExecutionContext context) {
		// Imports a resource archive for one issue, for the whole course, or for each issue,
		// depending on the given ids and on whether the URL holds issue placeholders. A missing
		// archive URL ends the method with a warning.
		String courseId = context.getString("courseId", null);
		String courseReference = context.getString("courseReference", null);
		String issueId = context.getString("issueId", null);
		String issueReference = context.getString("issueReference", null);
		String resourceArchiveUrl = context.getString("resourceArchiveUrl", null);
		if (StringUtils.isEmpty(resourceArchiveUrl)) {
			logger.warn("Configuration error: No resourceArchiveUrl defined to import resources with exexcutionStrategy: " + context.getName());
			return;
		}
		context.updateStatus(context.getName());
		ILPCourseDef course;
		try {
			course = BookRepository.getInstance().findCourseByIdAndReference(courseId, courseReference);
		} catch (SchemaException ex) {
			String message = String.format(Locale.ENGLISH, "Could not fetch course with courseId: %s, courseReference: %s, Exception: %s ", courseId,
					courseReference, ex.getMessage());
			logger.error(message);
			return;
		}
		if (issueId != null && issueReference != null) {
			ILPIssueDef issue;
			try {
				issue = BookRepository.getInstance().findIssueByIdAndReference(issueId, issueReference, courseId, courseReference);
			} catch (SchemaException ex) {
				String message = String.format(Locale.ENGLISH,
						"Could not fetch issue: courseId: %s, courseReference: %s, issueId: %s, issueReference: %s, Exception: %s ", courseId,
						courseReference, issueId, issueReference, ex.getMessage());
				logger.error(message);
				return;
			}
			URL resolvedUrl = ResourceDownloader.getInstance().resolveUrl(resourceArchiveUrl, issue);
			if (resolvedUrl != null) {
				if (context.getProgress() != null) {
					context.getProgress().setProgress(0.5F);
				}
				importIssueResources(resolvedUrl, issue, context.getProgress());
			}
		} else if (!resourceArchiveUrl.contains("${issueId}") && !resourceArchiveUrl.contains("${issueReference}")) {
			if (context.getProgress() != null) {
				context.getProgress().setProgress(0.5F);
			}
			URL resolvedUrl = ResourceDownloader.getInstance().resolveCourseUrl(resourceArchiveUrl, course);
			if (resolvedUrl != null) {
				importCourseResources(resolvedUrl, course, context.getProgress());
				if (context.getProgress() != null) {
					context.getProgress().setProgress(1.0F);
				}
			}
		} else {
			// The divisor counts the course's issues, while the loop runs over the result of
			// getIssuesOfCourse. Progress is reported before every issue.
			float issueCount = course.getIssues().size();
			List<ILPIssueDef> issues;
			try {
				issues = BookRepository.getInstance().getIssuesOfCourse(courseId, courseReference);
			} catch (SchemaException ex) {
				String message = String.format(Locale.ENGLISH, "Could not fetch issues of courseId: %s, courseReference: %s, Exception: %s ", courseId,
						courseReference, ex.getMessage());
				logger.error(message);
				return;
			}
			float step = 1.0F;
			for (ILPIssueDef issue : issues) {
				step += 1.0F;
				if (context.getProgress() != null) {
					context.getProgress().setProgress(1.0F / issueCount * step);
				}
				URL resolvedUrl = ResourceDownloader.getInstance().resolveUrl(resourceArchiveUrl, issue);
				if (resolvedUrl != null) {
					importIssueResources(resolvedUrl, issue, context.getProgress());
				}
			}
		}
	}

	/**
	 * Downloads the archive and imports its folders into the matching issues, loose files into the default issue
	 */
	public static void importCourseResources(URL url, ILPCourseDef course, UiListener listener) {
		// Downloads the archive into a temporary folder named after the course. Each subfolder is
		// imported into the issue with that id, or into the default issue when none matches, and
		// loose files go to the default issue. Mac metadata entries are skipped, and the folder is
		// deleted afterwards.
		ResourceDownloader downloader = ResourceDownloader.getInstance();
		String source = url.toString();
		File dir = new File(TextUtils.joinPath(ProgramInfo.getTempDir(), course.getCourseId()));
		downloader.syncCourse(source, course, dir.toString(), true, false, listener, null);
		File[] files = dir.listFiles();
		boolean hasLooseFiles = false;
		if (files != null) {
			for (File file : files) {
				try {
					if (!file.getName().equals(".DS_Store") && !file.getName().equals("__MACOSX")) {
						String path = TextUtils.joinPath(dir.getAbsolutePath(), file.getName());
						if (FileHelper.isDirectory(path)) {
							String name = file.getName();
							ILPIssueDef issue = BookRepository.getInstance().findIssueByIds(name, course.getCourseId(), course.getReference());
							if (issue == null) {
								issue = BookRepository.getInstance().getDefaultIssue(course.getCourseId(), course.getReference());
							}
							if (issue != null) {
								importResourceFiles(new File(path), issue);
							} else {
								logger.error("Could not find issue with issueId: " + name + " for file: " + file.getAbsolutePath());
							}
						} else {
							hasLooseFiles = true;
						}
					}
				} catch (Exception ex) {
					logger.error("Could not import file: " + file, ex);
				}
			}
		}
		if (hasLooseFiles) {
			try {
				importResourceFiles(dir, BookRepository.getInstance().getDefaultIssue(course.getCourseId(), course.getReference()));
			} catch (Exception ex) {
				logger.error("Could not import files at: " + dir, ex);
			}
		}
		FileHelper.deleteDirectory(dir);
	}

	public static void importIssueResources(URL url, ILPIssueDef issue, UiListener listener) {
		// Downloads into a temporary folder named after the issue id and imports its top-level
		// files.
		ResourceDownloader downloader = ResourceDownloader.getInstance();
		String source = url.toString();
		File dir = new File(TextUtils.joinPath(ProgramInfo.getTempDir(), issue.getIssueId()));
		downloader.syncIssue(source, issue, dir.getAbsolutePath(), true, false, listener, null);
		importResourceFiles(dir, issue);
	}

	/**
	 * Stores the files of the directory as resources of the issue
	 */
	public static void importResourceFiles(File dir, ILPIssueDef issue) {
		// Only top-level files are imported. Each is matched to a resource whose href equals its
		// file name, or a new resource is created first; then identifier, mime type and data are
		// set and saved. Per-file failures are logged and the rest continue.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				try {
					String path = TextUtils.joinPath(dir.getAbsolutePath(), file.getName());
					if (!FileHelper.isDirectory(path) && !file.getName().equals(".DS_Store") && !file.getName().equals("__MACOSX")) {
						String name = file.getName();
						ILPResource resource = BookRepository.getInstance().getResourceByHref(name, issue);
						if (resource == null) {
							resource = new ILPResource();
							resource.setIssue(issue);
							resource.setHref(name);
							PersistenceManager.getInstance().getResourceDao().create(resource);
						}
						resource.setIdentifier(name);
						resource.setMediaType(NumberParser.getMimeType(file.getAbsolutePath()));
						resource.setData(ByteData.fromPath(path));
						PersistenceManager.getInstance().getResourceDao().update(resource);
					}
				} catch (Exception ex) {
					logger.error("Could not import file: " + file, ex);
				}
			}
		}
	}

	public void parseIssueExercises(URL url, ILPIssueDef issue, ILPExercise.ExerciseGroup group) {
		logger.debug("Parsing XML exercises and questions ...");
		try {
			CourseSynchronizer.getInstance().importExercises(issue, group, url, null);
			logger.debug("Done");
		} catch (Exception ex) {
			ErrorLog.logException("Error parsing XML exercises and questions", ex);
		}
	}

	public void parseCourseExercises(URL url, ILPCourseDef course, ILPExercise.ExerciseGroup group, UiListener listener) {
		logger.debug("Parsing XML exercises and questions ...");
		try {
			CourseSynchronizer.getInstance().importCourseExercises(course, group, url, listener, null);
			logger.debug("Done");
		} catch (Exception ex) {
			ErrorLog.logException("Error parsing XML exercises and questions", ex);
		}
	}

	@ExecutionStrategy
	public static void loadResourceListFromAssetServerUsingExecutionStrategy(ExecutionContext context) {
		// The synchAlways setting becomes the force flag of loadResourceList.
		boolean synchAlways = context.getBoolean("synchAlways", false);
		getInstance().loadResourceList(context, synchAlways);
	}

	public void loadResourceList(ExecutionContext context, boolean force) {
		try {
			// Syncs the resource files of accessible issues that have no downloadable resources
			// yet, or of all accessible issues when force is set. Without both issue id and
			// reference, every issue of the course is considered, with progress as step divided by
			// issue count. Any exception ends the method and is logged with its query string
			// removed.
			String courseId = context.getString("courseId", null);
			String courseReference = context.getString("courseReference", null);
			String issueId = context.getString("issueId", null);
			String issueReference = context.getString("issueReference", null);
			String subFolder = context.getString("subFolder", null);
			if (issueId != null && issueReference != null) {
				ILPIssueDef issue = BookRepository.getInstance().findIssueByIdAndReference(issueId, issueReference, courseId, courseReference);
				if (CourseAccess.canAccessIssue(issue) && (BookRepository.getInstance().countDownloadableResources(issue) == 0L || force)) {
					logger.info(String.format("Updating resources from issue: %s", issue.getIssueId()));
					ResourceDownloader.getInstance().syncIssueFiles(issue, subFolder, context.getProgress());
				}
			} else {
				List<ILPIssueDef> issues = BookRepository.getInstance().getIssuesOfCourse(courseId, courseReference);
				float issueCount = issues.size();
				float step = 1.0F;
				for (ILPIssueDef issue : issues) {
					step += 1.0F;
					if (CourseAccess.canAccessIssue(issue) && (BookRepository.getInstance().countDownloadableResources(issue) == 0L || force)) {
						logger.debug(String.format(Locale.ENGLISH, "Updating resources from issue: %s", issue.getIssueId()));
						context.updateProgress(1.0F / issueCount * step);
						ResourceDownloader.getInstance().syncIssueFiles(issue, subFolder, context.getProgress());
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Could not download resource catalog: " + TextUtils.stripQuery(ex.getMessage()));
		}
	}

	public String buildCourseUpdateHtml(boolean showUpToDate) {
		// Returns null when there is nothing to show. Otherwise the text is put into the update
		// template together with the app and language codes, and resolveUrl is applied to the
		// result.
		String text = getInstance().buildCourseUpdateText(showUpToDate);
		if (text == null) {
			return null;
		}
		return AppUtils.resolveUrl(AuthSettings.getInstance().loadTemplate("courseUpdateResultTemplate.html").replace("${text}", text)
				.replace("${app.code}", AppProperties.getInstance().getString("ILPView.app.code"))
				.replace("${language.code}", AuthSettings.getInstance().getLanguage()));
	}

	public String buildCourseUpdateText(boolean showUpToDate) {
		// The non-short-circuit |= makes appendMandantUpdates run, and append a section, for every
		// mandant. The full text is returned only when some mandant has updates; otherwise the
		// up-to-date paragraph is returned if requested, else null.
		StringBuffer buffer = new StringBuffer(200);
		buffer.append(String.format("<h2  class='updateInfo'>%s</h2>", Localizer.getCommon().get("label.updates")));
		buffer.append(String.format("<p  class='updateInfo'>%s</p>", Localizer.getCommon().get("message.course.update.intro")));
		boolean updatesAvailable = false;
		for (MandantConfig mandant : AppContext.getInstance().getMandantRegistry().getMandants().values()) {
			updatesAvailable |= appendMandantUpdates(mandant, buffer);
		}
		buffer.append(String.format("<p  class='updateInfo'>%s</p>", Localizer.getCommon().get("message.course.update.howTo")));
		if (updatesAvailable) {
			return buffer.toString();
		}
		if (showUpToDate) {
			return String.format("<p  class='updateInfo'>%s</p>", Localizer.getCommon().get("message.course.update.upToDate"));
		}
		return null;
	}

	public boolean appendMandantUpdates(MandantConfig mandant, StringBuffer buffer) {
		// A course counts when it has an update and can be loaded. A repository failure leaves the
		// list empty, so the mandant is shown as up to date.
		BookRepository repository = BookRepository.getInstance();
		List<ILPCourseDef> courses = new ArrayList<ILPCourseDef>();
		try {
			for (ILPCourseDef course : repository.findCoursesForMandant(mandant.getName())) {
				if (course.isUpdateAvailable() && CourseAccess.canLoadCourse(course)) {
					courses.add(course);
				}
			}
		} catch (SchemaException ex) {
			logger.error("Could not fetch courses", ex);
		}
		appendCourseUpdates(courses, mandant, buffer);
		return courses.size() > 0;
	}

	public void appendCourseUpdates(List<ILPCourseDef> courses, MandantConfig mandant, StringBuffer buffer) {
		// For each course, a single all-issues line is shown when every downloadable issue has an
		// update; otherwise the accessible issues with updates are listed. Example: three
		// downloadable issues, two of them with updates, lists those two. allIssues stays true
		// when there are no downloadable issues or the lookup fails.
		BookRepository repository = BookRepository.getInstance();
		buffer.append(String.format("<p class='description'><em>%s</em></p>", mandant.getName()));
		if (courses.isEmpty()) {
			buffer.append(String.format("<p class='description'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\u2713&nbsp;&nbsp;%s</p>",
					Localizer.getCommon().get("message.course.update.mandant.upToDate")));
		} else {
			buffer.append("<ol style='list-style-type:square;'>");
			for (ILPCourseDef course : courses) {
				buffer.append(String.format("<li class='description' ><b>%s, %s</b></li>", course.getTitle(), course.getPrintCode()));
				buffer.append("<ul>");
				List<ILPIssueDef> issues = null;
				boolean allIssues = true;
				try {
					issues = repository.getIssuesOfCourse(course.getCourseId(), course.getReference());
					allIssues = true;
					for (ILPIssueDef issue : issues) {
						if (issue.isAvailableForDownload()) {
							allIssues &= issue.isUpdateAvailable();
						}
					}
				} catch (SchemaException ex) {
					logger.error("Could not fetch issues of course: " + course.getCourseId() + ", " + course.getReference(), ex);
				}
				if (allIssues) {
					buffer.append(String.format("<li class='description'>%s</li>", Localizer.getCommon().get("message.course.update.allIssues")));
				} else {
					for (ILPIssueDef issue : issues) {
						if (issue.isUpdateAvailable() && CourseAccess.canAccessIssue(issue)) {
							buffer.append(String.format("<li class='description'>%s</li>", issue.getTitle()));
						}
					}
				}
				buffer.append("</ul>");
			}
			buffer.append("</ol>");
		}
	}

	public void loadCourseStrings(ILPCourseDef course) {
		// The previous layer is removed first, so strings of the last course do not remain when
		// this course has none.
		Localizer.getCommon().removeLayer(stringsPath);
		try {
			ILPIssueDef issue = BookRepository.getInstance().getDefaultIssue(course.getCourseId(), course.getReference());
			if (issue != null) {
				loadStrings(stringsPath, issue);
			}
		} catch (SchemaException ex) {
			logger.error("Could not load resource strings " + stringsPath + " from course: " + course.getCourseId(), ex);
		}
	}

	public void configureBookAdditions(ILPIssueDef issue) {
		try {
			loadStrings(stringsPath, issue);
			loadBookProperties(propertiesPath, issue);
			PersistenceManager.getInstance().clearCaches();
		} catch (SchemaException ex) {
			logger.error("Could not configure book additions for issue: " + issue.getIssueId(), ex);
		}
	}

	public void loadStrings(String path, ILPIssueDef issue) throws SchemaException {
		// A null issue does nothing. The resource is looked up by href in the issue, then in the
		// course's default issue. Properties.load with a Reader reads the text as it is.
		if (issue == null) {
			return;
		}
		try {
			ILPResource resource = BookRepository.getInstance().getResourceByHref(path, issue);
			if (resource == null) {
				ILPIssueDef defaultIssue = BookRepository.getInstance().getDefaultIssue(issue.getCourse().getCourseId(),
						issue.getCourse().getReference());
				resource = BookRepository.getInstance().getResourceByHref(path, defaultIssue);
			}
			if (resource != null) {
				Properties properties = new Properties();
				properties.load(new StringReader(resource.getDataString()));
				Localizer.getCommon().addLayer(properties, path);
			}
		} catch (IOException ex) {
			logger.error("Could not load resource strings " + path + " from issue: " + issue.getIssueId(), ex);
		}
	}

	public void loadBookProperties(String path, ILPIssueDef issue) throws SchemaException {
		try {
			// Looked up by identifier, with no fallback to the default issue. The text is turned
			// into ISO-8859-1 bytes, the encoding Properties.load expects from a stream, so other
			// characters need unicode escapes in the resource.
			ILPResource resource = BookRepository.getInstance().getResourceByIdentifier(path, issue);
			if (resource != null) {
				Properties properties = new Properties();
				properties.load(IOUtils.toInputStream(resource.getDataString(), Charset.forName("ISO-8859-1")));
				issue.setBookProperties(properties);
			}
		} catch (IOException ex) {
			logger.error("Could not load book properties " + path + " from issue: " + issue.getIssueId(), ex);
		}
	}

	public void logoutBeforeEnvironmentChange() {
		// A failed logout is only logged. The settings are persisted, and the session and
		// credentials are cleared, in every case.
		try {
			CourseAccess.processLogout(AuthSettings.getInstance().getInternalUsername(), false, true, true, true, true, true, false, false, false, false, null);
		} catch (Exception ex) {
			logger.warn("Could not logout user before environment change", ex);
		}
		AuthSettings.getInstance().persist();
		AuthSettings.getInstance().clearSession();
		AuthSettings.getInstance().clearCredentials();
	}

	public void dumpHtml(String html, String fileName) {
		// Writes into a dump folder under the data directory; write failures are logged.
		File file = new File(ProgramInfo.getDataDir(), "dump/" + fileName);
		try {
			FileHelper.writeText(file, html);
		} catch (IOException ex) {
			logger.warn("Could not dump html into: " + fileName, ex);
		}
	}

	/**
	 * Nothing happens at catalog end; the download guard is cleared by onIssueParsed and
	 * onParseError.
	 */
	@Override
	public void onCatalogEnd(EpubImporter importer) {
	}
}
