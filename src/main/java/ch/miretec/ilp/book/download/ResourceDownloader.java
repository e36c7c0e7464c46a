/*
 * Builds download URLs and local file paths for course issues and their resources, and downloads
 * or synchronizes files from an asset server. URL building runs through resolveIssueUrl and
 * resolveCourseUrlWithPath. They replace the asset-server placeholder with a
 * server/folder/course/issue path and then fill in the id placeholders; the public getters pass
 * the result through the session settings' applyIssue or applyCourse. Local paths come from
 * getLocalPath, which prefers an existing href and otherwise derives a file in a
 * mandant/course/issue folder under the assets directory. syncIssueFiles turns an issue's remote
 * file listing into resource records, while syncFiles and downloadFile fetch outdated files into a
 * local directory and can unzip them. The asset service's error flag is shared state: each
 * download path clears it with setError(null) before working and reads hasError afterwards.
 */
package ch.miretec.ilp.book.download;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.auth.AssetService;
import ch.miretec.ilp.base.auth.AuthenticationService;
import ch.miretec.ilp.base.browser.FileInfo;
import ch.miretec.ilp.base.browser.FileUrls;
import ch.miretec.ilp.base.browser.ServerError;
import ch.miretec.ilp.base.browser.SettingsHolder;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.FileDownloader;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.text.ZipExtractor;
import ch.miretec.ilp.book.course.BookConstants;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Deals with online download of files (resources and issues)
 */
public class ResourceDownloader {
    private static Logger logger = Logger.getLogger(ResourceDownloader.class);

    static ResourceDownloader instance = null;

    /**
     * Lazily creates the shared instance on the first call and returns that same instance on every
     * later call.
     */
    public static ResourceDownloader getInstance() {
        if (instance == null) {
            instance = new ResourceDownloader();
        }
        return instance;
    }

    public boolean hasHref(ILPResource resource) {
        return StringUtils.isNotBlank(resource.getHref());
    }

    /**
     * A resource with no issue, or an issue with no course, may always be downloaded. Otherwise
     * the course's "allowDownloadResources" property for the current target type decides, with
     * true passed as the default.
     */
    public boolean isDownloadAllowed(ILPResource resource) {
        if (resource.getIssue() == null || resource.getIssue().getCourse() == null) {
            return true;
        }
        return resource.getIssue().getCourse().propertyBooleanForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), "allowDownloadResources", true);
    }

    /**
     * Joins server URL, asset folder and course id with slashes, e.g. server "srv", folder
     * "books", course "C1" gives "srv/books/C1"; Locale.ENGLISH keeps the formatting independent
     * of the device locale.
     */
    public String buildCoursePath(ILPCourseDef course, String overrideAssetFolder) {
        AssetService assetService = AppContext.getInstance().getSecondaryColorSchemeSet();
        return String.format(Locale.ENGLISH, "%s/%s/%s", assetService.getServerUrl(), overrideAssetFolder, course.getCourseId());
    }

    public String buildIssuePath(ILPIssueDef issue, String overrideAssetFolder, String relativePath) {
        AssetService assetService = AppContext.getInstance().getSecondaryColorSchemeSet();
        // Same layout as the course path plus the issue id, e.g. srv, books, C1, I7 gives
        // "srv/books/C1/I7"; a relative path "media" would then give "srv/books/C1/I7/media".
        String issuePath = String.format(Locale.ENGLISH, "%s/%s/%s/%s", assetService.getServerUrl(), overrideAssetFolder, issue.getCourse().getCourseId(),
                issue.getIssueId());
        // A null or empty relativePath adds no trailing segment, so the path never ends in a bare
        // slash from this step.
        if (relativePath != null && relativePath.length() > 0) {
            issuePath += "/" + relativePath;
        }
        return issuePath;
    }

    /**
     * @return The local directory used for an Asset-Folder
     * e.g. MandantId/CourseId/IssueId
     */
    public String buildIssueId(ILPIssueDef issue) {
        // String.format writes a null mandant id as the text "null", so such an issue maps to e.g.
        // "null/C1/I7".
        return String.format(Locale.ENGLISH, "%s/%s/%s", issue.getCourse().getMandantId(), issue.getCourse().getCourseId(), issue.getIssueId());
    }

    public URL getBaseResourceUrl(ILPResource resource) {
        // Resources resolve against the mandant's resources folder, while issue packages and
        // resolveUrl use the books folder. The resource must have an issue with a course, or the
        // chained getters throw NullPointerException.
        String assetFolder = AppContext.getInstance().getResourcesFolder(resource.getIssue().getCourse().getMandantId());
        return buildResourceUrl(resource, assetFolder);
    }

    public URL getResourceUrl(ILPResource resource) {
        URL url = getBaseResourceUrl(resource);
        // A URL that could not be built is returned as null directly, without passing it to
        // applyIssue.
        if (url == null) {
            return null;
        }
        return BookSession.getInstance().getSettings().applyIssue(url, resource.getIssue());
    }

    public URL buildResourceUrl(ILPResource resource, String overrideAssetFolder) {
        // downloadUrl takes precedence and href is only used when downloadUrl is null; an empty
        // downloadUrl is kept as it is.
        String downloadUrl = resource.getDownloadUrl();
        if (downloadUrl == null) {
            downloadUrl = resource.getHref();
        }
        return resolveIssueUrl(downloadUrl, resource.getIssue(), overrideAssetFolder);
    }

    public URL resolveUrl(String path, ILPIssueDef issue) {
        // Resolves against the mandant's books folder, then lets the session settings adjust the
        // URL for the issue.
        URL url = resolveIssueUrl(path, issue, AppContext.getInstance().getBooksFolder(issue.getCourse().getMandantId()));
        return BookSession.getInstance().getSettings().applyIssue(url, issue);
    }

    public URL resolveIssueUrl(String path, ILPIssueDef issue, String overrideAssetFolder) {
        return resolveIssueUrl(path, issue, overrideAssetFolder, null);
    }

    /**
     * Resolves the path against the resources folder of the issue's mandant
     */
    public URL resolveIssueUrlForMandant(String path, ILPIssueDef issue, String relativeFolder) {
        // relativeFolder becomes the extra segment after the issue id, so the placeholder expands
        // to server/resourcesFolder/courseId/issueId/relativeFolder.
        return resolveIssueUrl(path, issue, AppContext.getInstance().getResourcesFolder(issue.getCourse().getMandantId()), relativeFolder);
    }

    public URL resolveIssueUrl(String path, ILPIssueDef issue, String overrideAssetFolder, String relativeFolder) {
        // A null path yields null without logging.
        if (path == null) {
            return null;
        }
        try {
            // If the path contains the assetServer placeholder, replace it and the id placeholders
            if (path.contains(AppUtils.assetServerPlaceholder)) {
                // The id placeholders are only replaced when the asset-server placeholder is
                // present; a path without it is parsed exactly as given. Example:
                // "<placeholder>/a.pdf" with folder "res", course C1, issue I7 becomes
                // "srv/res/C1/I7/a.pdf".
                String assetPath = buildIssuePath(issue, overrideAssetFolder, relativeFolder);
                path = path.replace(AppUtils.assetServerPlaceholder, assetPath);
                path = path.replace(BookConstants.ISSUE_ID_PLACEHOLDER, issue.getIssueId());
                path = path.replace(BookConstants.ISSUE_REFERENCE_PLACEHOLDER, issue.getReference());
                path = path.replace(BookConstants.COURSE_ID_PLACEHOLDER, issue.getCourse().getCourseId());
                path = path.replace(BookConstants.COURSE_REFERENCE_PLACEHOLDER, issue.getCourse().getReference());
                // String.replace throws NullPointerException on a null replacement, so the mandant
                // placeholder is only replaced when a mandant id exists and otherwise stays in the
                // text.
                if (issue.getCourse().getMandantId() != null) {
                    path = path.replace(BookConstants.MANDANT_PLACEHOLDER, issue.getCourse().getMandantId());
                }
                path = TextUtils.normalizeUrl(path);
            }
            // new URL needs a recognizable protocol; on MalformedURLException the error is logged
            // and null is returned, so callers must handle null.
            return new URL(path);
        } catch (MalformedURLException murlE) {
            logger.error("Could not build the download url for the assetServer");
        }
        return null;
    }

    public URL resolveCourseUrl(String path, ILPCourseDef course) {
        // Course-level counterpart of resolveUrl: resolves against the mandant's books folder,
        // then applies the course settings.
        URL url = resolveCourseUrlWithPath(path, course, AppContext.getInstance().getBooksFolder(course.getMandantId()));
        return BookSession.getInstance().getSettings().applyCourse(url, course);
    }

    public URL resolveCourseUrlWithPath(String path, ILPCourseDef course, String assetFolder) {
        try {
            // path must be non-null here; only MalformedURLException is caught. The placeholder
            // expands to server/folder/courseId, and no issue placeholders are replaced.
            if (path.contains(AppUtils.assetServerPlaceholder)) {
                String assetPath = buildCoursePath(course, assetFolder);
                path = path.replace(AppUtils.assetServerPlaceholder, assetPath);
                path = path.replace(BookConstants.COURSE_ID_PLACEHOLDER, course.getCourseId());
                path = path.replace(BookConstants.COURSE_REFERENCE_PLACEHOLDER, course.getReference());
                if (course.getMandantId() != null) {
                    path = path.replace(BookConstants.MANDANT_PLACEHOLDER, course.getMandantId());
                }
                path = TextUtils.normalizeUrl(path);
            }
            return new URL(path);
        } catch (MalformedURLException e) {
            logger.error("Could not build the download url for the assetServer");
        }
        return null;
    }

    public URL getIssueUrl(ILPIssueDef issue) {
        // Returns the unadjusted epub URL; getIssueDownloadUrl adds the session's applyIssue step
        // on top.
        return buildEpubUrl(issue, AppContext.getInstance().getBooksFolder(issue.getCourse().getMandantId()));
    }

    public URL getIssueDownloadUrl(ILPIssueDef issue) {
        URL url = getIssueUrl(issue);
        return BookSession.getInstance().getSettings().applyIssue(url, issue);
    }

    public URL buildEpubUrl(ILPIssueDef issue, String overrideAssetFolder) {
        String downloadUrl = issue.getDownloadUrl();
        // Unlike buildResourceUrl, an empty downloadUrl also falls back to the default name.
        // Example: id I7, reference R, version 3 gives "<placeholder>/I7_R_3.epub", which resolves
        // to "srv/books/C1/I7/I7_R_3.epub".
        if (downloadUrl == null || downloadUrl.length() == 0) {
            downloadUrl = String.format(Locale.ENGLISH, "%s/%s_%s_%s.epub", AppUtils.assetServerPlaceholder, issue.getIssueId(), issue.getReference(),
                    issue.getVersion());
        }
        return resolveIssueUrl(downloadUrl, issue, overrideAssetFolder);
    }

    /**
     * Replaces the server address (assetServer placeholder)
     */
    public URL decodeUrl(String path, String serverAddress) {
        try {
            if (path.compareTo(AppUtils.assetServerPlaceholder) != 0) {
                // The placeholder is replaced by the given server address and the result
                // normalized before parsing.
                path = path.replace(AppUtils.assetServerPlaceholder, serverAddress);
                path = TextUtils.normalizeUrl(path);
            }
            return new URL(path);
        } catch (MalformedURLException e) {
            logger.error("Could not decode downloadUrl from: " + TextUtils.stripQuery(path));
        }
        return null;
    }

    public String getLocalPath(ILPResource resource) {
        // We have a local resource
        if (resource.getHref() != null && FileHelper.fileExists(resource.getHref())) {
            return resource.getHref();
        }
        // Locate the resource download path
        URL url = getBaseResourceUrl(resource);
        // The fallback path lives under the assets directory in a mandant/course/issue folder.
        // resolveLocalFile may move a file there as a side effect.
        String localDir = buildIssueId(resource.getIssue());
        return resolveLocalFile(url, AppUtils.getAssetsDir(), localDir);
    }

    public boolean isLocalFileMissing(ILPResource resource) {
        // A derived path that does not exist yet counts as missing, so resources that were never
        // downloaded report true.
        return !FileHelper.fileExists(getLocalPath(resource));
    }

    protected String resolveLocalFile(URL url, String baseDir, String localDir) {
        // Two candidates are computed: the file inside the localDir subfolder and the same file
        // directly under baseDir.
        String assetsPath = FileHelper.cachedFilePath(url, baseDir, localDir);
        String cacheFile = FileHelper.cachedFilePath(url, baseDir);
        // Only when the subfolder copy is absent and a flat copy exists is the flat copy moved
        // into the subfolder. The subfolder path is returned whether or not any file exists.
        if (!FileHelper.fileExists(assetsPath) && FileHelper.fileExists(cacheFile)) {
            // We are using the asset Folder - move the file
            FileHelper.moveFile(cacheFile, assetsPath);
        }
        return assetsPath;
    }

    public boolean isDownloadedExternally(ILPResource resource) {
        // Determine if an externally downloadable asset resource exists locally
        if (!StringUtils.isBlank(resource.getDownloadUrl()) && resource.isExternalDownloadable() && resource.isAssetResource()) {
            return FileHelper.fileExists(getLocalPath(resource));
        }
        return false;
    }


    /**
     * Reads out the base files from the book package on the assetServer with an optional sub-folder
     */
    public void syncIssueFiles(ILPIssueDef issue, String overrideAssetFolder, UiListener uiListener) {
        // Locate the issue folder on the assetServer
        AssetService assetService = AppContext.getInstance().getSecondaryColorSchemeSet();
        // Clears any earlier error so that a failure from a previous call does not affect this
        // sync.
        assetService.setError((ServerError) null);
        // Formatting "%s" with the placeholder yields the placeholder itself, so this is the issue
        // folder under the mandant's resources folder, with overrideAssetFolder as the relative
        // sub-folder.
        URL fileUrl = resolveIssueUrlForMandant(String.format(Locale.ENGLISH, "%s", AppUtils.assetServerPlaceholder), issue, overrideAssetFolder);
        // An unbuildable URL ends the sync silently, without a warning.
        if (fileUrl == null)
            return;
        // Retrieve the remote resources with this issue
        List<FileInfo> remoteResources = assetService.getFileInfo(assetService.buildRelativePath(fileUrl.toString()),
                AuthSettings.getInstance().getLocalService());
        BookRepository bookRepository = BookRepository.getInstance();
        // A null or empty listing logs a warning and changes no resource records.
        if (remoteResources == null || remoteResources.size() == 0) {
            logger.warn(String.format(Locale.ENGLISH, "No files for issue %s", issue.getIssueId()));
            return;
        }
        for (FileInfo fileInfo : remoteResources) {
            // An entry with size 0 and no modification time is treated as a folder. The recursion
            // passes its file path as overrideAssetFolder, so it becomes both the relative folder
            // of the listing and the prefix of the download URLs.
            if ((fileInfo.getSize() == 0) && (fileInfo.getModified() == null)) {
                // This is a folder, recursively synchronize it
                syncIssueFiles(issue, fileInfo.getFilePath(), uiListener);
            } else {
                // Find out if we have a local resource with the same issue and identifier
                ILPResource resource = null;
                try {
                    // A SchemaException leaves resource null, so the entry is handled as a new
                    // resource below.
                    resource = bookRepository.getResourceByIdentifier(fileInfo.getId(), issue);
                } catch (SchemaException e) {
                    // Treated as not found
                }
                // A known resource whose remote display name is "Delete" has its local file
                // removed and href cleared, and then its record is deleted. A failed delete is
                // ignored and the entry is skipped either way.
                if (resource != null && fileInfo.getDisplayName().equals("Delete")) {
                    // Got a remote delete flag - remove local copy/reference
                    removeLocalCopy(resource);
                    try {
                        PersistenceManager.getInstance().getResourceDao().delete(resource);
                    } catch (SQLException eS) {
                        // Ignore
                    }
                    continue;
                }
                if (resource == null) {
                    // Get a new resource
                    resource = new ILPResource();
                    // The identifier is trimmed before it is stored, while the lookup above used
                    // the untrimmed id.
                    resource.setIdentifier(StringUtils.trim(fileInfo.getId()));
                    resource.setIssue(issue);
                    // If the create fails, a warning is logged and the entry is skipped.
                    try {
                        // Get the id
                        PersistenceManager.getInstance().getResourceDao().create(resource);
                    } catch (SQLException eCreate) {
                        // A failed create skips this entry, so no update is attempted on an
                        // unsaved resource.
                        logger.warn("Could not create resource: " + TextUtils.stripQuery(fileInfo.getFilePath()));
                        continue;
                    }
                }
                // The placeholder is kept in the stored URL so that it resolves later through
                // getBaseResourceUrl. Example: folder "media" and file "a.mp4" give
                // "<placeholder>/media/a.mp4"; without a folder the result is
                // "<placeholder>/a.mp4".
                if (overrideAssetFolder != null && overrideAssetFolder.length() > 0) {
                    resource.setDownloadUrl(String.format(Locale.ENGLISH, "%s/%s/%s", AppUtils.assetServerPlaceholder, overrideAssetFolder, fileInfo.getFilePath()));
                } else {
                    resource.setDownloadUrl(String.format(Locale.ENGLISH, "%s/%s", AppUtils.assetServerPlaceholder, fileInfo.getFilePath()));
                }
                resource.setTitle(fileInfo.getDisplayName());
                resource.setSizeBytes(fileInfo.getSize());
                // The media type is derived from the remote MIME type together with the file path.
                String mimeType = ProgramInfo.resolveMimeType(fileInfo.getMimeType(), fileInfo.getFilePath());
                resource.setMediaType(mimeType);
                resource.setLastUpdate(fileInfo.getModified());
                resource.setResourceReference(ILPResource.ResourceReference.RESOURCE_REFERENCE_ISSUE);
                try {
                    // Every new or existing resource is updated with the remote metadata; a
                    // failure is only logged and the loop continues with the next entry.
                    PersistenceManager.getInstance().getResourceDao().update(resource);
                } catch (SQLException eS) {
                    logger.warn("Could not update resource: " + TextUtils.stripQuery(resource.getDownloadUrl()));
                }
            }
        }
    }

    /**
     * Retrieve the files available on the assetServer
     */
    public void syncCourseCatalog(ILPCourseDef course) {
        // Without external access the user only sees a message and nothing is synchronized.
        if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
            AppContext.getInstance().getMenu().showMessage("message.network.notAvailable");
            return;
        }
        // Synchronization runs only when the user answers yes.
        if (AppContext.getInstance().getMenu().askQuestion("message.ask.download.resourceCatalog")) {
            // SettingsHolder stays enabled for the whole sync and is disabled in finally, even
            // after an exception.
            SettingsHolder.getInstance().setEnabled(true);
            try {
                logger.info("Updating media catalog");
                // Any exception stops the remaining issues and is logged once; issues processed
                // before it keep their updates.
                for (ILPIssueDef issue : BookRepository.getInstance().getIssuesOfCourse(course.getCourseId(), course.getReference())) {
                    logger.debug(String.format(Locale.ENGLISH, "Updating resources from issue: %s", issue.getIssueId()));
                    // Each issue is synced from its root folder with no UI listener.
                    syncIssueFiles(issue, null, null);
                }
            } catch (Exception e) {
                ErrorLog.logException("Could not update resource catalog from AssetServer", e);
            } finally {
                SettingsHolder.getInstance().setEnabled(false);
            }
        }
    }

    public boolean downloadResource(ILPResource resource, UiListener uiListener) {
        // Set a higher timeout for space-demanding downloads
        int downloadTimeOut = 30;
        if (resource.getSizeBytes() > 0) {
            float incSizeFactor = resource.getSizeBytes().longValue() / 6000000f;
            if (incSizeFactor > 1) {
                downloadTimeOut = (int) (downloadTimeOut * incSizeFactor);
            }
        }
        return downloadResourceWithTimeout(resource, uiListener, downloadTimeOut);
    }

    public boolean downloadResourceWithTimeout(ILPResource resource, UiListener uiListener, int downloadTimeOut) {
        // Download the resource
        if (resource.isAssetResource()) {
            // Asset resources go through the asset service with the computed timeout.
            return downloadResourceFromAssets(resource, uiListener, downloadTimeOut, null);
        } else {
            // Server download, store with the id. Use a simple timeout
            FileDownloader downloader = new FileDownloader();
            String localFile = getLocalPath(resource);
            try {
                // Non-asset resources download their href directly with a fixed timeout of 30,
                // whatever downloadTimeOut was passed. Any exception, including a malformed href,
                // is logged and yields false.
                return downloader.download(new URL(resource.getHref()), localFile, uiListener, 30);
            } catch (Exception e) {
                logger.error("Could not download resource: " + resource.getHref(), e);
            }
        }
        return false;
    }

    public boolean downloadResourceFromAssets(ILPResource resource, UiListener uiListener, int downloadTimeOut, DesEncrypter filter) {
        AssetService assetService = AppContext.getInstance().getSecondaryColorSchemeSet();
        assetService.setError((ServerError) null);
        // The URL includes the session's applyIssue adjustment.
        URL url = getResourceUrl(resource);
        // A null URL logs, shows a notice and returns false without changing or saving the
        // resource.
        if (url == null) {
            logger.error("Could not download resource: " + resource + ". Check if asset properties are correct");
            AppContext.getInstance().getMenu().showNotice("message.asset.resourceNotFound", new Object[0]);
            return false;
        }
        // Store with the id
        String localFile = getLocalPath(resource);
        // Download the resource
        logger.debug(String.format(Locale.ENGLISH, "Downloading resource: %s", TextUtils.stripQuery(url.getPath())));
        assetService.downloadFile(url, localFile, uiListener, downloadTimeOut, filter);
        boolean isError = assetService.hasError();
        // On error the href is cleared so the resource no longer points at a possibly incomplete
        // file; on success the trimmed local path becomes the href.
        if (isError) {
            resource.setHref(null);
        } else {
            // Make sure the file name is trimmed. We cannot track files otherwise. Store local file
            resource.setHref(StringUtils.trim(localFile));
        }
        // The resource is saved on both outcomes. The error flag is then cleared, but the result
        // was captured beforehand.
        saveResource(resource);
        assetService.clearError();
        return !isError;
    }

    /**
     * Downloads files from an assetServer directory. Can also be used for synchronization of assetServer files
     */
    public void syncIssue(String assetFolderUri, ILPIssueDef issue, String assetLocalDir, boolean unzipDownloads, boolean keepOldFiles,
                          UiListener uiListener, DesEncrypter decrypter) {
        String sku = issue.getSku();
        // An issue without its own SKU uses its course's SKU.
        if (sku == null) {
            // Use course SKU for packages
            sku = issue.getCourse().getSku();
        }
        // The catalog's license code and license user id for the SKU are passed on as the service
        // URL and password arguments of syncFiles.
        String assetServiceUrl = BookSession.getInstance().getCatalog().getLicenseCode(sku);
        String assetServicePassword = BookSession.getInstance().getCatalog().getLicenseUserId(sku);
        syncFiles(AppContext.getInstance().getSecondaryColorSchemeSet(), assetFolderUri, assetServiceUrl, assetServicePassword, sku,
                assetLocalDir, unzipDownloads, keepOldFiles, uiListener, decrypter);
    }


    /**
     * Synchronises a course with an assetServer
     */
    public void syncCourse(String assetFolderUri, ILPCourseDef course, String assetLocalDir, boolean unzipDownloads, boolean keepOldFiles,
                           UiListener uiListener, DesEncrypter decrypter) {
        // Unlike syncIssue there is no fallback here; the course SKU is used as it is.
        String sku = course.getSku();
        String assetServiceUrl = BookSession.getInstance().getCatalog().getLicenseCode(sku);
        String assetServicePassword = BookSession.getInstance().getCatalog().getLicenseUserId(sku);
        syncFiles(AppContext.getInstance().getSecondaryColorSchemeSet(), assetFolderUri, assetServiceUrl, assetServicePassword, sku,
                assetLocalDir, unzipDownloads, keepOldFiles, uiListener, decrypter);
    }

    public void syncIssueWithSession(AssetService assetService, String assetFolderUri, String assetLocalDir, boolean unzipDownloads, boolean keepOldFiles,
                                     UiListener uiListener, DesEncrypter decrypter) {
        // Passes an empty service URL and an empty SKU together with the current password. The
        // empty SKU makes downloadFile skip the catalog and use the local authentication service.
        syncFiles(assetService, assetFolderUri, "", AuthSettings.getInstance().getCurrentPassword(), "", assetLocalDir, unzipDownloads, keepOldFiles, uiListener,
                decrypter);
    }


    public void syncFiles(AssetService assetService, String assetFolderUri, String assetServiceUrl, String assetServicePassword, String sku,
                          String assetLocalDirUri, boolean unzipDownloads, boolean keepOldFiles, UiListener uiListener, DesEncrypter decrypter) {
        try {
            /**
             * Download files from a remote directory
             * i) Get list of remote files with lastEditTime
             * ii) Download files if local file doesn't exist or is outdated
             * iii) Unzip downloaded files and set last edit time to .zip
             */
            if (assetServicePassword == null) {
                // A null password becomes empty so later string handling never sees null.
                assetServicePassword = "";
            }
            // Handle connection problems
            assetService.setError((ServerError) null);
            // Resolve the resource sync and library placeholders
            assetLocalDirUri = assetLocalDirUri.replace(BookConstants.RESOURCE_SYNCH_PLACEHOLDER, ProgramInfo.getResourceSyncDir());
            assetLocalDirUri = assetLocalDirUri.replace(BookConstants.LIBRARY_PLACEHOLDER, ProgramInfo.getDataDir());
            URL fileUrl = decodeUrl(assetFolderUri, assetService.getServerUrl());
            String remotePhysicalPath = assetService.buildRelativePath(assetFolderUri);
            // The local directory is created before the listing is fetched, so it exists even when
            // the listing fails.
            FileHelper.createDirectory(assetLocalDirUri);
            List<FileInfo> remoteResources = assetService.getFileInfo(remotePhysicalPath, AuthSettings.getInstance().getLocalService());
            // A null listing logs and returns; an empty listing simply downloads nothing.
            if (remoteResources == null) {
                logger.warn("No fileInfos retrieved from: " + TextUtils.stripQuery(remotePhysicalPath));
                return;
            }
            for (FileInfo fileInfo : remoteResources) {
                // Download
                String localFilePath = fileUrl.toString();
                // When the folder URI ends with "/", each entry's path is appended; otherwise the
                // URI names a single file and is used for every entry.
                if (localFilePath.endsWith("/")) {
                    localFilePath = TextUtils.joinPath(localFilePath, fileInfo.getFilePath());
                }
                // Resolve the local file in the target directory
                URL url = new URL(localFilePath);
                String downloadedFile = resolveLocalFile(url, assetLocalDirUri, null);
                // Download when the local copy is outdated
                if (fileInfo.isModifiedBefore(downloadedFile)) {
                    FileHelper.deleteFile(downloadedFile);
                    String remoteFileName = assetFolderUri;
                    if (remoteFileName.endsWith("/")) {
                        // For folders, append file name
                        remoteFileName = TextUtils.joinPath(assetFolderUri, fileInfo.getFilePath());
                    }
                    int downloadTimeOut = 30;
                    if (fileInfo.getSize() <= 0) {
                        // No size header - just use a simple timeout
                    } else {
                        // set a higher timeout for space-demanding downloads
                        float incSizeFactor = fileInfo.getSize() / 10000000f;
                        if (incSizeFactor > 1) {
                            downloadTimeOut = (int) (downloadTimeOut * incSizeFactor);
                        }
                    }
                    boolean isDownloaded = downloadFile(assetService, remoteFileName, assetServiceUrl, assetServicePassword, sku, assetLocalDirUri,
                            uiListener, downloadTimeOut, decrypter);
                    // A failed download deletes whatever partial file was written.
                    if (isDownloaded) {
                        logger.info("Downloaded: " + fileInfo.getFilePath());
                    } else {
                        // Remove files
                        FileHelper.deleteFile(downloadedFile);
                    }
                    // Unzipping only happens after a successful download and only when requested.
                    if (isDownloaded && unzipDownloads) {
                        // Unzip and remove the zip file after
                        try {
                            if (!keepOldFiles) {
                                // Remove old contents before unzipping
                                FileHelper.deleteFilesWithPrefix(new File(assetLocalDirUri), "", TextUtils.getFileName(downloadedFile));
                            }
                            try {
                                // Unzip, then replace the zip by an empty file carrying the remote modification time
                                ZipExtractor.unzip(new File(downloadedFile), new File(assetLocalDirUri));
                                FileHelper.deleteFile(downloadedFile);
                                FileHelper.createFile(downloadedFile);
                                FileHelper.setLastModified(downloadedFile, fileInfo.getModified());
                            } catch (Exception e) {
                                logger.error(String.format(Locale.ENGLISH, "Could not unzip synchronized resource into %s due to: %s", assetLocalDirUri,
                                        e.getMessage()));
                                FileHelper.deleteFile(downloadedFile);
                            }
                        } catch (Exception e) {
                            logger.error(String.format(Locale.ENGLISH, "Could not unzip synchronized resource into %s due to: %s", assetLocalDirUri,
                                    e.getMessage()));
                            FileHelper.deleteFile(downloadedFile);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a malformed URL, aborts the remaining entries and is logged
            // once.
            ErrorLog.logException("Could not synchronize resources with assetServer", e);
        }
    }

    public boolean downloadFile(AssetService assetService, String assetFolderUri, String assetServiceUrl, String assetServicePassword, String sku,
                                String assetLocalDirUri, UiListener uiListener, int downloadTimeOut, DesEncrypter decrypter) throws IOException {
        assetService.setError((ServerError) null);
        AuthenticationService assetServiceFromCatalog = null;
        // The catalog's authentication service is used only for a non-empty SKU. When the SKU is
        // empty or the catalog returns null, the local service is used.
        if (StringUtils.isNotEmpty(sku)) {
            assetServiceFromCatalog = BookSession.getInstance().getCatalog().getAuthenticationService(sku);
        }
        URL url = assetService.buildDownloadUrl(assetFolderUri, assetServiceUrl, assetServicePassword, sku,
                (assetServiceFromCatalog != null)? assetServiceFromCatalog: AuthSettings.getInstance().getLocalService());
        // No URL means no download and no file changes.
        if (url == null) {
            return false;
        }
        // Resolve the local file in the target directory
        String downloadedFile = resolveLocalFile(url, assetLocalDirUri, null);
        // forceMkdir throws IOException if the directory cannot be created, and that exception
        // propagates to the caller.
        FileUtils.forceMkdir(new File(assetLocalDirUri));
        logger.debug(String.format("Downloading resource: %s", TextUtils.stripQuery(url.getFile())));
        // Download the file
        assetService.downloadFile(url, downloadedFile, uiListener, downloadTimeOut, decrypter);
        // Success is judged only by the asset service's error flag after downloadFile.
        return !assetService.hasError();
    }

    public void removeLocalCopy(ILPResource resource) {
        // The local path is read before href is cleared, because getLocalPath returns the stored
        // href when it names an existing file.
        FileHelper.deleteFile(getLocalPath(resource));
        resource.setHref(null);
        saveResource(resource);
    }

    public void clearLocalResource(ILPResource resource) {
        removeLocalCopy(resource);
    }

    /**
     * Update failures are logged, not thrown, so callers continue after a failed save.
     */
    public void saveResource(ILPResource resource) {
        try {
            PersistenceManager.getInstance().getResourceDao().update(resource);
        } catch (SQLException eUpdate) {
            logger.error("Failed to save Resource: " + resource + " Exception: " + TextUtils.stripQuery(eUpdate.getMessage()));
        }

    }

    public URL getStreamUrl(ILPResource resource) throws MalformedURLException {
        // Use the remote url for asset media files
        if (resource.isAssetResource() && !isDownloadedExternally(resource)) {
            return getResourceUrl(resource);
        }
        return FileUrls.toFileUrl(getLocalPath(resource));
    }

    /**
     * @return the localized total size in MB of the resources whose download state differs from downloaded, or null if it is zero
     */
    public String calculateSizeMb(String bundleKey, List<ILPResource> resources, boolean downloaded) {
        // Sizes are converted to MB one by one, e.g. 1,048,576 bytes adds 1.0 and 2,097,152 bytes
        // adds 2.0.
        float totalSize = 0;
        for (ILPResource resource : resources) {
            // Resources whose isDownloadedExternally result equals downloaded are skipped. With
            // downloaded true, only resources without an external download count: the two above
            // give 3.0.
            if (ResourceDownloader.getInstance().isDownloadedExternally(resource) == downloaded) {
                continue;
            }
            totalSize += resource.getSizeBytes().longValue() / 1024.0 / 1024.0;
        }
        // A total of exactly zero, including an empty list, returns null instead of a phrase.
        if (totalSize == 0) {
            return null;
        } else {
            // The total is formatted with two decimals in the default locale, e.g. 3.0 becomes
            // "3.00", and inserted into the localized bundle text.
            String resultPhrase = Localizer.getCommon().getFormatted(bundleKey, String.format("%.2f", totalSize));
            if (totalSize < 0) {
                resultPhrase = TextUtils.beforeLast(resultPhrase, "?") + "?";
            }
            return resultPhrase;
        }
    }
}
