/*
 * Imports an EPUB from a URL into the book database for one ILPIssueDef. The archive is downloaded
 * to a temporary folder and unzipped, then its container, package (OPF) and table of contents are
 * parsed in turn, creating or updating ILPResource and ILPTopic rows. Each parsing stage runs in a
 * fresh EpubImporter set up with configureWithProgress, so the unpack folder (basePath), the
 * issue, the listeners, the progress value and the detected EPUB version carry from one stage to
 * the next. handleDocument chooses the stage from the name of the document's root element. The
 * manifest, the spine and the TOC tree are each written inside one ORMLite transaction, and
 * progress goes to the UiListener in fixed steps from 0.0 up to 0.9.
 */
package ch.miretec.ilp.book.epub;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.browser.ByteData;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.FileDownloader;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.text.ZipExtractor;
import ch.miretec.ilp.base.xml.XmlDocument;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.base.xml.XmlFileLoader;
import ch.miretec.ilp.base.xml.XmlLookup;
import ch.miretec.ilp.book.course.BookConstants;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;

import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jdom2.Namespace;
import org.joda.time.DateTime;

/**
 * Extends the XML file loader; the basePath and file fields used below are inherited from it.
 * basePath is the unpack folder shared by all stages, and file is the document the current stage
 * is loading.
 */
public class EpubImporter extends XmlFileLoader {

    /**
     * Namespace URIs that the XPath queries below register under short prefixes. An XPath query
     * needs a prefix even for a document's default namespace, so "_def_ns" is mapped to the
     * container, OPF or NCX namespace before each such query.
     */
    public static String NS_CONTAINER = "urn:oasis:names:tc:opendocument:xmlns:container";
    public static String NS_DC = "http://purl.org/dc/elements/1.1/";
    public static String NS_DCTERMS = "http://purl.org/dc/terms/";
    public static String NS_OPF = "http://www.idpf.org/2007/opf";
    public static String NS_NCX = "http://www.daisy.org/z3986/2005/ncx/";
    public static String NS_OPS = "http://www.idpf.org/2007/ops";
    public static String NS_XMLENC = "http://www.w3.org/2001/04/xmlenc#";
    public static String NS_CALIBRE = "http://calibre.kovidgoyal.net/2009/metadata";
    public static String NS_XHTML = "http://www.w3.org/1999/xhtml";
    /**
     * Extension namespace of the ilp: attributes read from TOC entries: pageNumber, tag,
     * topicReference and the aspect classification key.
     */
    public static String NS_ILP = "http://schemas.example/2016/ilp";

    /**
     * isNavItem compares manifest items against these media types to find the navigation document:
     * NCX for EPUB 2, and XHTML together with the nav property for EPUB 3.
     */
    public static String MEDIA_TYPE_NCX = "application/x-dtbncx+xml";
    public static String MEDIA_TYPE_XHTML = "application/xhtml+xml";

    public static String NAV_PROPERTY = "nav";

    /**
     * Name of the ilp: attribute whose value lists aspect classification names separated by
     * semicolons. The name is built from the aspect type's code, so it follows any change to that
     * code.
     */
    public static String ASPECT_CLASSIFICATION_KEY = "classificationType_" + ILPClassification.ClassificationType.CLASSIFICATION_TYPE_ASPECT.getCode();

    private static Logger LOG = Logger.getLogger(EpubImporter.class);

    /**
     * Most recent topic that parseNavPoints created in this importer. The GENERATE_NUMBERS
     * strategy derives the next access path from it, so it must be read before it is replaced by
     * the new topic.
     */
    private ILPTopic lastTopic;
    /**
     * Navigation document found in the manifest by parsePackage. It is copied into the TOC
     * importer so that parseToc can log which file it parses.
     */
    private File tocFile;
    /**
     * Map of encryption entries read lazily from META-INF/encryption.xml for the first EPUB 3
     * resource, then reused for every later resource that this importer reads.
     */
    private Map<String, String> encryptionKeys;
    /**
     * Text of the package's dc:identifier. parsePackage sets it before reading the manifest, and
     * decryptResource hands it to EPUBHelper for every resource, so the order of those two steps
     * matters.
     */
    private String uniqueIdentifier;
    /**
     * Package version taken from the OPF. It stays 0 until parsePackage reads it or
     * configureWithProgress copies it; at 0, isEpub2 and isEpub3 both return false and log a
     * warning.
     */
    private float epubVersion;

    private URL sourceUrl;
    /**
     * Folder created by unpackEpub. Only the importer that unzipped the archive sets it, so the
     * stage importers see null and skip deleteIfDirectory.
     */
    private File unpackDir;
    /**
     * Both prefixes embed this instance's construction time in milliseconds. Names from
     * createTempPath start with the prefix, so deleteTempFiles(prefix) finds the folders that were
     * created from it; every stage importer gets prefixes of its own.
     */
    public final String downloadDirName = "~download-" + (new Date()).getTime();
    public final String unpackDirName = "~unpack-" + (new Date()).getTime();
    private int downloadProgress;
    /**
     * Progress fraction last set. parsePackage adds its per-item steps to this field, and each
     * stage importer starts from the value copied into it by configureWithProgress.
     */
    private float progress;

    private AccessPathStrategy accessPathStrategy;
    private int maxDepth;
    private boolean updateMode;
    private UiListener progressListener;
    private CatalogParseListener listener;

    /**
     * Set to null by both configure methods; postProcess replaces it with a one-element list
     * holding the issue, and getIssues hands that list to callers.
     */
    private List<ILPIssueDef> issues = new ArrayList<ILPIssueDef>();
    private FileDownloader downloader = new FileDownloader();
    private ILPIssueDef issue;

    /**
     * Prepares the top-level importer. Unlike configureWithProgress it leaves basePath, progress
     * and epubVersion untouched, since those become known only after unzipping and reading the
     * OPF.
     */
    public void configure(
            ILPIssueDef issue, CatalogParseListener listener, UiListener progressListener, boolean updateMode,
            AccessPathStrategy accessPathStrategy, int maxDepth) {
        this.issue = issue;
        this.issues = null;
        this.listener = listener;
        this.progressListener = progressListener;
        this.updateMode = updateMode;
        this.accessPathStrategy = accessPathStrategy;
        this.maxDepth = maxDepth;
    }

    /**
     * Used for each stage importer, so that it resolves files in the same unpack folder, continues
     * progress from where the previous stage left it, and reads TOC markup according to the
     * version already taken from the OPF.
     */
    public void configureWithProgress(
            ILPIssueDef issue, final float progress, String basePath, CatalogParseListener listener,
            final UiListener progressListener, boolean updateMode, AccessPathStrategy accessPathStrategy, int maxDepth,
            float epubVersion) {

        this.issue = issue;
        this.progress = progress;
        this.basePath = basePath;
        this.issues = null;
        this.listener = listener;
        this.progressListener = progressListener;
        this.updateMode = updateMode;
        this.accessPathStrategy = accessPathStrategy;
        this.maxDepth = maxDepth;
        this.epubVersion = epubVersion;
    }

    /**
     * The value is stored before it is forwarded, because parsePackage reads the field back to add
     * its next step.
     */
    public void setProgress(float progress) {
        this.progress = progress;

        if (progressListener != null) {
            progressListener.setProgress(this.progress);
        }
    }

    private void reportMessage(String message) {
        if (progressListener != null) {
            progressListener.showMessage(message);
        }
    }

    /**
     * downloadFile calls unpackEpub itself, which loads the container and chains down through the
     * package and TOC stages. The cleanup in finally therefore runs only after those stages have
     * returned, whether they succeeded or threw.
     */
    public void importEpub(URL sourceUrl) {
        this.sourceUrl = sourceUrl;

        // create tempPath
        final String tempPath = createTempPath(downloadDirName);

        if (AppContext.getInstance().isFullScreen()) {
            LOG.debug(String.format(Locale.ENGLISH, "Downloading epub from %s into %s",
                TextUtils.urlWithoutQuery(sourceUrl), tempPath));
        }

        if (SystemInfo.getInstance().isExternalAccessAllowed() || sourceUrl.toString().startsWith("http://localhost")) {
            try {
                downloadFile(sourceUrl, tempPath, "continueWithUnzipEPub", tempPath);
            } catch (Throwable t) {
                LOG.fatal("Error grabbing epub: " + TextUtils.urlWithoutQuery(sourceUrl), t);
                AppContext.getInstance().getMenu().showMessage("message.epub.fileContentError");
            } finally {
                // delete directory (saved epub)
                deleteTempFiles(downloadDirName);
                // Download and unpack folders carry different prefixes, so both are cleared;
                // deleteIfDirectory then tries the unpack folder directly as well.
                deleteTempFiles(unpackDirName);

                if (unpackDir != null) {
                    deleteIfDirectory(unpackDir);
                }
            }
        } else {
            LOG.debug("Network not available, but debug mode continues.");
        }
    }

    /**
     * Builds a path in the temp dir named from the prefix, a dot, the current milliseconds times
     * 1000, and then ".0f" as plain text, because %d takes the number and the rest is literal in
     * the format. For example, prefix "~unpack-7" at time 5 gives "~unpack-7.5000.0f".
     */
    public String createTempPath(String nameSuffix) {
        long num = (new Date()).getTime() * 1000;
        return TextUtils.joinPath(getTempDir(), String.format(Locale.ENGLISH, "%s.%d.0f", nameSuffix, num));
    }

    private String getTempDir() {
        // On the platform that ProgramInfo reports as other, temp files go to /tmp/ under the
        // app's working dir; elsewhere ProgramInfo's temp dir is used.
        if (ProgramInfo.isOtherPlatform()) {
            return TextUtils.joinPath(AppContext.getInstance().getWorkingDir(), "/tmp/");
        } else {
            return ProgramInfo.getTempDir();
        }
    }

    /**
     * Removes each file and folder directly inside the temp dir whose name starts with the prefix.
     * listFiles returns null when the dir is missing or unreadable, and then there is nothing to
     * remove.
     */
    public void deleteTempFiles(final String filePrefix) {
        String tempDir = getTempDir();
        File dir = new File(tempDir);

        // search files and directories with the file prefix
        File[] tmpFiles = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String searchFileName) {
                return (searchFileName.startsWith(filePrefix));
            }
        });

        // delete them
        if (tmpFiles != null) {
            for (File file : tmpFiles) {
                if (file.isDirectory()) {
                    try {
                        // The recursive delete comes first; if it throws part way, deleteQuietly
                        // tries again and only a second failure is logged, so a failed cleanup
                        // never stops the import.
                        FileUtils.deleteDirectory(file);
                    } catch (IOException e) {
                        boolean deleted = FileUtils.deleteQuietly(file);

                        if (!deleted) {
                            LOG.error(String.format(Locale.ENGLISH, "Cannot remove directory: %s. Reason: %s",
                                file.getAbsoluteFile(), e.getMessage()));
                        }
                    }
                } else {
                    boolean deleted = file.delete();

                    if (!deleted) {
                        LOG.error(String.format(Locale.ENGLISH, "Cannot remove file: %s.", file.getAbsoluteFile()));
                    }
                }
            }
        }
    }

    /**
     * Unzips the downloaded archive into a new unpack folder and starts the container stage on it.
     * A missing file, or one smaller than 100 bytes, counts as a failed download and is only
     * logged.
     */
    public void unpackEpub(String filename) {
        reportMessage(Localizer.getCommon().get("label.progress.installing") + " " + issue.getTitle());

        // make sure we've downloaded a file of plausible size
        if (FileHelper.fileExists(filename) && FileUtils.sizeOf(new File(filename)) >= 100) {
            if (listener != null) {
                // The listener hears onCatalogEnd here, before unzipping; postProcess later fires
                // onCatalogStart.
                listener.onCatalogEnd(this);
            }

            setProgress(0.0f);

            // unzip it first
            String destPath = createTempPath(unpackDirName);
            unpackDir = new File(destPath);
            unpackDir.mkdir();

            if (AppContext.getInstance().isFullScreen()) {
                LOG.debug(String.format(Locale.ENGLISH, "Unzipping epub %s into %s", filename, destPath));
            }

            ZipExtractor extractor = new ZipExtractor();

            try {
                ZipExtractor.unzip(new File(filename), new File(destPath));
            } catch (IOException e) {
                // When unzipping fails, the file is read as text to tell a server reply starting
                // with "Unauthorized", saved in place of the archive, apart from a damaged zip.
                // Each of the three outcomes marks the loader as loaded and stops.
                String fileContent = "";
                try {
                    fileContent = FileHelper.readFileText(new File(filename));
                } catch (IOException e1) {
                    LOG.warn(String
                        .format(Locale.ENGLISH, "Could not read File: %s in Folder: %s. Exception: %s", filename, destPath,
                            e.getMessage()));
                    setLoaded(true);

                    return;
                }

                if (fileContent.startsWith("Unauthorized")) {
                    LOG.warn(String.format(Locale.ENGLISH, "Unauthorized while downloading file: %s", filename));
                    setLoaded(true);

                    return;
                }

                LOG.error(String.format(Locale.ENGLISH, "Could not unzip File: %s in Folder: %s. Exception: %s", filename,
                    destPath, e.getMessage()));
                setLoaded(true);

                return;
            } finally {
                // Runs on every path out of the try, including the early returns, so the
                // downloaded archive is gone once unzipping is over.
                deleteTempFiles(downloadDirName);
            }

            if (AppContext.getInstance().isFullScreen()) {
                LOG.debug(String.format(Locale.ENGLISH, "Parsing container at: %s", "META-INF/container.xml"));
            }

            // load container and parse it
            EpubImporter parser = new EpubImporter();
            // The container is parsed by a fresh importer that has the unpack folder as basePath;
            // the relative container path is what gets passed to its load.
            parser.configureWithProgress(getIssue(), progress, destPath, listener, progressListener, isUpdateMode(),
                accessPathStrategy, maxDepth, epubVersion);

            try {
                parser.load(new File("META-INF/container.xml"));
            } catch (Exception e) {
                String msg = String
                    .format(Locale.ENGLISH, "Can't readAndParse File: %s. Exception: %s", "META-INF/container.xml",
                        e.getMessage());
                LOG.error(msg);
            }
        } else {
            LOG.warn("Could not download file: " + TextUtils.urlWithoutQuery(sourceUrl));
        }
    }

    // parse container.xml to get path of OPF
    public void parseContainer(XmlDocument doc) {
        // Progress restarts at 0.1 for the container stage, after unpackEpub has set it to 0.
        setProgress(0.1f);

        HashMap namespaces = new HashMap();
        namespaces.put("_def_ns", NS_CONTAINER);
        List<XmlElement> rootfiles = (List<XmlElement>)doc.selectElements("//_def_ns:rootfile", namespaces);

        // we should find one
        if (rootfiles.size() == 0) {
            LOG.warn("No rootfile found in container.xml");
            return;
        }

        // build the file path
        String path = rootfiles.get(0).getAttribute("full-path").getValue();

        try {
            // Refuses a full-path whose canonical form lies outside the unpack folder: with
            // basePath /tmp/u, the path "../x.opf" resolves to /tmp/x.opf and nothing is read.
            if (!isInsideBaseDir(new File(basePath, path))) {
                LOG.error(String.format(Locale.ENGLISH, "OPF path outside of epub folder: %s", path));
                return;
            }
        } catch (IOException e) {
            LOG.error(String.format(Locale.ENGLISH, "Could not resolve OPF path: %s. Exception: %s", path,
                e.getMessage()));
            return;
        }

        if (AppContext.getInstance().isFullScreen()) {
            LOG.debug(String.format(Locale.ENGLISH, "Parsing OPF: %s", path));
        }

        // now parse the package file
        EpubImporter parser = new EpubImporter();
        // The package file is parsed by another fresh importer with the same basePath; it starts
        // from this importer's progress of 0.1.
        parser.configureWithProgress(getIssue(), progress, basePath, listener, progressListener, isUpdateMode(),
            accessPathStrategy, maxDepth, epubVersion);

        try {
            parser.load(new File(path));

        } catch (Exception e) {
            String msg = String
                .format(Locale.ENGLISH, "Can't readAndParse File: %s. Exception: %s", path, e.getMessage());
            LOG.error(msg);
        }
    }

    // parse OPF to get resources, then load TOC
    public void parsePackage(XmlDocument doc) {
        final BookRepository repository = BookRepository.getInstance();
        final HashMap namespaces = new HashMap();
        namespaces.put("_def_ns", NS_OPF);
        namespaces.put("dcterms", NS_DCTERMS);
        namespaces.put("calibre", NS_CALIBRE);
        namespaces.put("dc", NS_DC);
        // Directory of the OPF; manifest hrefs are resolved against it, not against basePath.
        final String parentPath = file.getParent();

        setProgress(0.2f);

        /**
         * detect version & set accordingly
         */
        epubVersion = doc.getRoot().getFloatAttribute("version", 2f);

        // Parse modified,
        List<XmlElement> metaElements =
            (List<XmlElement>)doc.selectElements("/_def_ns:package/_def_ns:metadata/_def_ns:meta["
                    + "@property = 'dcterms:modified']", namespaces);

        // Date sources are tried in a fixed priority, and each one counts only when exactly one
        // element matches: dcterms:modified meta, then calibre:timestamp meta, then dc:date. Two
        // dcterms:modified entries, for instance, fall through to the calibre timestamp.
        String lastModified = null;

        // parse <meta property="dcterms:modified">
        if (metaElements.size() == 1) {
            XmlElement element = metaElements.get(0);

            // get the property as datetime format:
            lastModified = element.getText();

        } else {
            // parse <meta name="calibre:timestamp" content="..." />
            metaElements =
                (List<XmlElement>)doc.selectElements("/_def_ns:package/_def_ns:metadata/_def_ns:meta["
                        + "@name = 'calibre:timestamp']", namespaces);
            if (metaElements.size() == 1) {
                XmlElement element = metaElements.get(0);

                // get the time from the attribute content:
                lastModified = element.getAttribute("content").getValue();
            } else {
                // parse <dc:date>
                metaElements =
                    (List<XmlElement>)doc.selectElements("/_def_ns:package/_def_ns:metadata/dc:date", namespaces);
                if (metaElements.size() == 1) {
                    XmlElement element = metaElements.get(0);

                    lastModified = element.getText();
                }
            }
        }
        DateTime d = null;

        // A date that cannot be parsed becomes the current time; when no source matched, d stays
        // null and the issue's ebook date is cleared.
        if (StringUtils.isNotBlank(lastModified)) {
            try {
                Date date = NumberParser.parseDate(lastModified);
                d = new DateTime(date);
            } catch (Exception e) {
                LOG.warn("Could not parse ebookDate from content opf: " + lastModified + ". Using date today. " + e);
                d = new DateTime();
            }
        }

        issue.setEbookDate(d);

        // parse metadata, then proceed with manifest
        String ident = null;

        // look for packageIdentifier
        List<XmlElement> elemIdentifier =
            (List<XmlElement>)doc.selectElements("/_def_ns:package", namespaces);
        if (elemIdentifier.size() == 1) {
            XmlElement packageElement = elemIdentifier.get(0);
            ident = packageElement.getAttributeValue("unique-identifier", (String)null);
        }

        // get the package's unique identifier
        String xpath = "/_def_ns:package/_def_ns:metadata/dc:identifier";

        // With a unique-identifier attribute, only the dc:identifier carrying that id is taken;
        // without one, any dc:identifier matches. In both cases uniqueIdentifier is set only when
        // exactly one element matches.
        if (ident != null) {
            xpath += "[@id ='" + ident + "']";
        }

        elemIdentifier = (List<XmlElement>)doc.selectElements(xpath, namespaces);
        if (elemIdentifier.size() == 1) {
            uniqueIdentifier = elemIdentifier.get(0).getText();
        }

        final List items = doc.selectElements("/_def_ns:package/_def_ns:manifest/_def_ns:item", namespaces);
        // Reset so that only a navigation item from this manifest leads to the TOC stage.
        this.tocFile = null;
        // Each manifest item adds 0.2 / count to progress, moving it from 0.2 to 0.4; with 4 items
        // the step is 0.05. With no items the division yields infinity, but the loop never runs,
        // so the step is never added.
        final float step = 0.2f / items.size();

        if (AppContext.getInstance().isFullScreen()) {
            LOG.debug("OPF: reading resources from OPF");
        }

        try {
            // One transaction covers all manifest items. Errors while looking up or storing a
            // single resource are caught inside the loop, so they do not roll back the other
            // items.
            TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable() {
                @Override
                public Object call() throws Exception {
                    // go through manifest items and create / update resources accordingly
                    for (Object object : items) {
                        XmlElement elem = (XmlElement)object;
                        // update progress
                        progress += step;
                        setProgress(progress);
                        // The href is HTML-unescaped and trimmed, and this same form is used for
                        // the containment check, the lookup key and the stored href.
                        String href =
                            StringEscapeUtils.unescapeHtml4(elem.getAttribute("href").getValue().trim());
                        String mediaType = elem.getAttribute("media-type").getValue();
                        String ident = elem.getAttribute("id").getValue().trim();

                        // Same containment rule as for the OPF path, here relative to the OPF's
                        // directory; an item that fails it is skipped and gets no resource row.
                        if (!isInsideBaseDir(new File(parentPath, href))) {
                            LOG.error("Resource from opf outside of epub folder: " + href);
                            continue;
                        }

                        // epub2: mediaType == 'application/x-dtbncx+xml'
                        // epub3: mediaType == 'application/xhtml+xml' && properties == 'nav'
                        if (isNavItem(elem)) {
                            // this is our toc file
                            tocFile = new File(parentPath, href);
                        } else {
                            // try to find resource by href
                            ILPResource res = null;

                            try {
                                // Existing resources are found by href within the issue, so
                                // importing the same book again updates rows in place. A lookup
                                // error leaves res null, and a new row is created.
                                res = repository.getResourceByIdentifier(href, getIssue());
                            } catch (Exception e) {
                                LOG.error("Could not read resource from opf: " + href + ". " + e);
                            }

                            try {
                                // write data in db
                                if (res == null) {
                                    res = new ILPResource();
                                    res.setIssue(getIssue());
                                    res.setHref(href);
                                    res.setIdentifier(ident);
                                    // The new row is inserted before its data is filled, and the
                                    // update after filling stores the media type and content.
                                    PersistenceManager.getInstance().getResourceDao().create(res);
                                }

                                res.setMediaType(mediaType);

                                // read file data, decrypting it if needed
                                String resPath = parentPath + "/" + href;
                                ByteData resourceData = openResource(resPath);

                                if (resourceData != null) {
                                    // plain text equivalent goes to plainText/<name>.txt next to the resource
                                    String filename = FilenameUtils.getBaseName(resPath) + ".txt";
                                    String plainTextPath = FilenameUtils.concat(
                                        FilenameUtils.getFullPath(resPath), "plainText");
                                    File plainTextFile = new File(plainTextPath, filename);

                                    res.fillData_mediaType(resourceData, mediaType, plainTextFile);
                                } else {
                                    LOG.error(String.format(Locale.ENGLISH, "Could not read resource %s", resPath));
                                }

                                PersistenceManager.getInstance().getResourceDao().update(res);

                            } catch (Exception e) {
                                LOG.error("Could not store resource from opf: " + href + ". " + e);
                            }
                        }
                    } // foreach

                    // release the loaded resources
                    getIssue().setResources(null);

                    return null;
                }

                /**
                 * epub2: mediaType == 'application/x-dtbncx+xml'
                 * epub3: mediaType == 'application/xhtml+xml' && properties == 'nav'
                 */
                private boolean isNavItem(XmlElement elem) {
                    // The properties value must be exactly "nav" after trimming, so a value
                    // listing other tokens as well does not qualify. The EPUB 2 test runs first,
                    // so a version between 2.99 and 3 is treated as EPUB 2 here.
                    String mediaType = elem.getAttribute("media-type").getValue();
                    String properties = elem.getAttributeValue("properties", "").trim();

                    if (isEpub2()) {
                        return MEDIA_TYPE_NCX.equals(mediaType);
                    } else {
                        // epub3 toc has nav property set
                        return MEDIA_TYPE_XHTML.equals(mediaType) && NAV_PROPERTY.equals(properties);
                    }
                }
            });
        } catch (SQLException e) {
            LOG.error("Error storing resources while processing OPF: " + e.getMessage());
        }

        // look up spine elements
        namespaces.put("_def_ns", NS_OPF);
        final List spineItems = doc.selectElements("/_def_ns:package/_def_ns:spine/_def_ns:itemref", namespaces);
        // Each spine item moves progress by 0.2 / count, for example from 0.4 to 0.6 over two
        // items at 0.1 each, because setProgress stores progress + spineStep back into the field.
        final float spineStep = (float)(0.2 / spineItems.size());

        if (AppContext.getInstance().isFullScreen()) {
            LOG.debug("OPF: reading resources from spine");
        }

        try {
            TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable() {
                @Override
                public Object call() throws Exception {
                    // Spine position starts at 1 and advances for every itemref, including one
                    // whose resource is missing, so topic orders follow the spine.
                    int order = 1;

                    for (Object object : spineItems) {
                        XmlElement spineItem = (XmlElement)object;
                        // Holds the idref, the manifest item's id, which is then used as the
                        // identifier for the resource lookup.
                        String href = spineItem.getAttribute("idref").getValue();

                        setProgress(progress + spineStep);

                        // fetch the resource of this spine item
                        ILPResource res = null;

                        try {
                            res = repository.getResourceByIdentifier(href, getIssue());
                        } catch (SchemaException e) {
                            String msg = String
                                .format(Locale.ENGLISH, "Can't fetchResourceWithIdentifiere, Identifier: %s, Issue: %s. Exception: %s",
                                    href, getIssue().getIssueId(), e.getMessage());
                            LOG.error(msg);
                        }

                        if (res == null) {
                            // A missing resource is only logged; a topic is still looked up or
                            // created for it, and is stored with a null resource.
                            LOG.error(String
                                .format(Locale.ENGLISH, "OPF file %s has invalid structure. No resource found for identifier: %s.",
                                    file.getAbsolutePath(), href));
                        }

                        ILPTopic topic = null;

                        try {
                            // One topic is kept per resource, and new topics have the static-HTML
                            // type. After this block the topic and its resource point at each
                            // other, and both rows are updated.
                            topic = repository.getTopicByResource(res, getIssue());
                            if (topic == null) {
                                topic = new ILPTopic();
                                topic.setIssue(getIssue());
                                topic.setType(ILPTopic.TopicType.TOPIC_TYPE_STATIC_HTML.getCode());
                                PersistenceManager.getInstance().getTopicDao().create(topic);
                            }

                            topic.setResource(res);
                            topic.setOrder(new Integer(order++));
                            PersistenceManager.getInstance().getTopicDao().update(topic);
                            if (res != null) {
                                res.setTopic(topic);
                                PersistenceManager.getInstance().getResourceDao().update(res);
                            }
                        } catch (SchemaException e) {
                            String msg =
                                ExceptionFormatter.formatWithCauseLines(String
                                        .format(Locale.ENGLISH, "Can't fetchTopicWithResource with CourseManager. Resource: %s, Issue: %s.",
                                            res, getIssue().getIssueId()), e);
                            LOG.error(msg);
                        } catch (SQLException e) {
                            String msg =
                                ExceptionFormatter.formatWithCauseLines(String
                                        .format(Locale.ENGLISH, "Can't update Topic in Database. Topic: %s.", topic), e);
                            LOG.error(msg);
                        }
                    } // foreach

                    // release the loaded topics
                    getIssue().setTopics(null);

                    // clear caches
                    PersistenceManager.getInstance().clearCaches();

                    return null;
                }
            });
        } catch (SQLException e) {
            LOG.error("Error storing model: " + e.getMessage());
        }

        // The issue is marked as updated now and its last sync time is cleared before saving,
        // whether or not the transactions above succeeded.
        getIssue().setLastUpdate(new DateTime());
        getIssue().setLastSync((DateTime) null);

        try {
            PersistenceManager.getInstance().getIssueDefDao().update(getIssue());
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines(String
                .format(Locale.ENGLISH, "Can't create issue in database. Issue: %s.", getIssue().getIssueId()), e);
            LOG.error(msg);
        }

        // load TOC file (if any)
        if (tocFile != null) {
            EpubImporter tocParser = new EpubImporter();
            // The TOC importer gets the detected version, which decides whether parseToc reads NCX
            // markup or XHTML nav markup.
            tocParser.configureWithProgress(getIssue(), progress, basePath, listener, progressListener, isUpdateMode(),
                accessPathStrategy, maxDepth, epubVersion);
            tocParser.tocFile = tocFile;

            try {
                tocParser.load(tocFile);
            } catch (Exception e) {
                String msg =
                    String.format(Locale.ENGLISH, "Can't readAndParse File: %s. Exception: %s", tocFile,
                        e.getMessage());
                LOG.error(msg);
            }
        } else {
            // no toc: finish with the spine order
            postProcess();

            LOG.debug("Finished parsing toc with spine");
        }
    }

    private boolean isInsideBaseDir(File target) throws IOException {
        // Compares canonical paths, which resolves ".." and symbolic links. The base gets a
        // trailing separator, so a sibling such as /tmp/u2 does not pass as inside /tmp/u; the
        // base itself counts as inside.
        String base = new File(basePath).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String path = target.getCanonicalPath();

        return path.equals(base) || path.startsWith(prefix);
    }

    protected ByteData openResource(String resPath) throws IOException {
        ByteData resourceData = ByteData.fromPath(resPath);

        if (isEpub3()) {
            // decrypt resource if it is obfuscated (IDPF)
            resourceData = decryptResource(resourceData, resPath);
        }

        return resourceData;
    }

    private ByteData decryptResource(ByteData resourceData, String resPath) {
        // decrypt resource if it is obfuscated (IDPF)
        try {
            // read the encryption map once
            if (encryptionKeys == null) {
                // Read once; if reading throws, encryptionKeys stays null and the read is tried
                // again for the next resource.
                encryptionKeys = EPUBHelper.readEncryptionMap(new File(basePath, "META-INF/encryption.xml"));
            }

            String tmpBasePath = basePath.replace("\\", "/"); // web-style
            tmpBasePath = tmpBasePath.endsWith("/") ? tmpBasePath : tmpBasePath + "/"; // ensure trailing '/'
            tmpBasePath = tmpBasePath.replace("//", "/");

            resourceData = EPUBHelper
                .obfuscateIfIdpf(resourceData, resPath.replace("\\", "/").replace(tmpBasePath, ""), encryptionKeys,
                    uniqueIdentifier);
        } catch (Exception e) {
            // error decrypting, return unchanged fileData
            LOG.error("Could not decrypt resource with resourcePath: " + resPath, e);
        }

        return resourceData;
    }

    // parse TOC, then set model to container issue
    public void parseToc(XmlDocument doc) throws CheckedException {
        // Finds one navigation root and builds the topic tree in a transaction, then finishes the
        // whole import: postProcess, saving the issue, temp cleanup, listener callbacks and the
        // final progress values.
        if (AppContext.getInstance().isFullScreen()) {
            LOG.debug("Parsing " + tocFile);
        }

        List<XmlElement> toc;

        HashMap<String, String> namespaces = new HashMap<String, String>();

        // EPUB 2 takes ncx/navMap. EPUB 3 takes the nav typed toc and falls back to the page-list
        // nav when the toc nav holds no links. If no toc nav exists, toc.get(0) throws, the error
        // is logged, and the size check below ends parsing.
        if (isEpub2()) {
            // find first navMap
            namespaces.put("_def_ns", NS_NCX);
            toc = doc.selectElements("/_def_ns:ncx/_def_ns:navMap", namespaces);
        } else {
            // epub3
            // prefer toc
            namespaces.put("epub", NS_OPS);
            namespaces.put("xhtml", NS_XHTML);
            toc = doc.selectElements("//xhtml:nav[@epub:type = 'toc']", namespaces);

            try {
                List<XmlElement> links = toc.get(0).selectChildren("//xhtml:a", namespaces);

                // fallback to pageList
                if (links.size() == 0) {
                    // find the page-list nav
                    toc = doc.selectElements("//xhtml:nav[@epub:type = 'page-list']", namespaces);
                    LOG.warn("No toc in epub, taking pageList");
                }
            } catch (Exception e) {
                // skip getting pageList
                LOG.error("No toc in epub, and could not get a pageList: " + e);
            }
        }

        // Exactly one root is required; none or several end parsing here, before any topic is
        // built or any listener is called.
        if (toc.size() != 1) {
            LOG.error(String.format(Locale.ENGLISH, "Toc file %s has invalid structure. No single navMap", file));
            return;
        }

        final XmlElement navRoot = toc.get(0);
        if (AppContext.getInstance().isFullScreen()) {
            LOG.debug("TOC: building toc");
        }

        try {
            TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable() {
                @Override
                public Object call() throws Exception {
                    // build the tree
                    parseNavPoints(navRoot, 0, maxDepth - 1, "", null);

                    if (isEpub3()) {
                        // Page numbers from the page-list are applied after the tree exists,
                        // because they are matched to topics found by resource.
                        parsePageList(doc);
                    }

                    return null;
                }
            });
        } catch (SQLException e) {
            LOG.error("Could not build toc: " + e.getMessage(), e);
            // A failed transaction marks the loader as loaded, but postProcess, saving and the
            // listener callbacks below still run.
            setLoaded(true);
        }

        setProgress(0.7f);
        LOG.debug("Postprocessing");
        postProcess();
        setProgress(0.8f);

        // write data to database
        LOG.debug("Storing");

        try {
            PersistenceManager.getInstance().getIssueDefDao().update(getIssue());
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines(String
                .format(Locale.ENGLISH, "Can't create Issue in Database. Issue: %s.", getIssue().getIssueId()), e);
            LOG.error(msg);
        }

        if (AppContext.getInstance().isFullScreen()) {
            LOG.debug("Finished parsing toc with toc.ncx");
        }

        // delete unzipped files in tmp directory
        deleteTempFiles(unpackDirName);

        // signal delegate for successful parsing (and error)
        if (listener != null) {
            listener.onIssueParsed(this, issue);
            listener.onParseError(this);
        }

        setProgress(0.9f);

        if (unpackDir != null) {
            deleteIfDirectory(unpackDir);
        }

        LOG.info(String.format(Locale.ENGLISH, "Successfully imported epub %s, version: %s", getIssue().getIssueId(),
            getIssue().getVersion()));
    }

    private void deleteIfDirectory(File unpackDir) {
        // File.delete removes a directory only if it is empty, and a failure here is not reported.
        if (unpackDir.isDirectory()) {
            unpackDir.delete();
        }
    }

    // walk the toc tree, creating or updating topics
    protected void parseNavPoints(XmlElement navPoint, int level, int order, String accessPath, ILPTopic parentTopic)
            throws CheckedException {
        // Walks the children of one TOC element, creating a topic for each link and recursing into
        // nested lists. level is the depth of topics made in this call, order the counter for the
        // next access-path segment, accessPath the path of this list, and parentTopic the parent
        // of topics made here. topic starts as parentTopic and becomes each new topic, so a nested
        // list that follows a link is placed under that link's topic.
        ILPTopic topic = parentTopic;
        BookRepository repository = BookRepository.getInstance();

        if (lastTopic == null) {
            lastTopic = parentTopic;
        }

        // define our extended namespace
        Namespace ns = Namespace.getNamespace("ilp", NS_ILP);

        // init attributes for (nested) topics
        String lastRef = null;
        String lastPageNo = null;

        String label = null;
        String tag = null;
        String aspect = null;

        // walk through navPoints on that level
        List<XmlElement> childPoints = navPoint.getChildren();

        // Child order matters. In EPUB 2 the navLabel must come before content so that the label
        // is set when the topic is made, and nested navPoints after content get that topic as
        // parent.
        for (XmlElement childPoint : childPoints) {
            String nodeName = childPoint.getName();

            // toc with <navPoint playorder><navLabel><text content
            // pagelist <pageTarget type="front" value="i" class="nonchapter" playorder=""><navLabel><text content

            // navRoot level is within '[nav >] navMap | pageList', so the children contain the first navPoint or pageTarget element
            // supports flattened lists (call parseNavPoints recursively again) and deep trees (call parseNavPoint with increased level)

            if ((isEpub2() && "navPoint".equals(nodeName)) || (isEpub3() && "ol".equals(nodeName))) { // ol identifies nested list
                String newAccessPath;

                // append playOrder to access path
                if (accessPath.length() > 0) {
                    // Under access path "2" with order 0, the first nested element gets "2.1" and
                    // the next one "2.2"; at the top, with an empty path, plain numbers are used.
                    newAccessPath = String.format(Locale.ENGLISH, "%s.%d", accessPath, ++order);
                } else {
                    newAccessPath = String.format(Locale.ENGLISH, "%d", ++order);
                }

                // recursive call, increasing level count, but ignoring new order attribute
                // this enables the 'tree' input to be either deep or flat
                parseNavPoints(childPoint, level + 1, 0, newAccessPath, topic);
            } else if (isEpub3() && "li".equals(nodeName)) {
                // parse nested content (but don't create a new level)
                parseNavPoints(childPoint, level, 0, accessPath, topic);
            } else if (isEpub2() && "navLabel".equals(nodeName)) {
                // EPUB 2 metadata sits on navLabel: the text child is the label, and ilp:
                // attributes give the page number, tag and aspects. These locals carry over to
                // later children in the same call.
                label = TextUtils.normalizeWhitespace(XmlLookup.lookupText("text", null, childPoint, null));
                lastPageNo = childPoint.getAttributeValue("pageNumber", ns, null);
                tag = childPoint.getAttributeValue("tag", ns, null);
                aspect = childPoint.getAttributeValue(ASPECT_CLASSIFICATION_KEY, ns, null);

            } else if ((isEpub2() && "content".equals(nodeName)) || (isEpub3() && "a".equals(nodeName))) {
                String href = childPoint.getAttribute(isEpub2() ? "src" : "href").getValue();

                // split href into fragments
                String[] fragments = href.split("#");
                String aLink = fragments[0];
                String aRef = fragments.length > 1 ? fragments[1] : null;

                if (isEpub3()) {
                    // EPUB 3 reads the label and ilp: attributes from the a element itself. The
                    // topic reference is read only here, so EPUB 2 entries are matched by resource
                    // alone.
                    label = TextUtils.normalizeWhitespace(childPoint.getText());
                    tag = childPoint.getAttributeValue("tag", ns, null);
                    aspect = childPoint.getAttributeValue(ASPECT_CLASSIFICATION_KEY, ns, null);
                    lastRef = childPoint.getAttributeValue("topicReference", ns, null);
                }

                // 1. import resource and create topic
                ILPTopic t = null;

                try {
                    // search topic by reference first, then by href
                    ILPTopic sourceTopic = null;

                    if (StringUtils.isNotBlank(lastRef)) {
                        sourceTopic = repository.getTopicByReference(lastRef, issue);
                    }

                    if (sourceTopic == null) {
                        sourceTopic = repository.getTopicOfResource(aLink, getIssue());
                    }

                    // A found topic that already has a title, for example from an earlier entry,
                    // gets an alias topic with the same order and a sub-order after its existing
                    // aliases: sub-order null and two aliases give 0 + 2 + 1 = 3. Otherwise the
                    // resource's own topic is looked up again by href and used.
                    if (sourceTopic != null && sourceTopic.getTitle() != null) {
                        // create an alias for the found topic without a resource
                        t = new ILPTopic();
                        t.setOrder(sourceTopic.getOrder());
                        long aliasSubOrder =
                            (sourceTopic.getSubOrder() != null ? sourceTopic.getSubOrder() : 0) + // source's suborder
                                    (sourceTopic.getAliases() != null ? sourceTopic.getAliases().size() : 0) +
                                    1; // count

                        t.setSubOrder((int)aliasSubOrder);

                        t.setType(sourceTopic.getType());
                        t.setIssue(sourceTopic.getIssue());
                        t.setAliasFor(sourceTopic);

                        PersistenceManager.getInstance().getTopicDao().create(t);
                    } else {
                        t = repository.getTopicOfResource(aLink, issue);
                    }
                } catch (Exception e) {
                    String msg = String
                        .format(Locale.ENGLISH, "Could not create alias topic for href: %s. Exception: %s", aLink,
                            e.getMessage());
                    LOG.error(msg);
                    // On a lookup or create failure, the entry is dropped and no other topic
                    // receives its metadata.
                    t = null;
                }

                // A null topic means nothing was found or creation failed; topic becomes null, so
                // a nested list after this entry gets no parent.
                if (t != null) {
                    // 2. add meta information to topic (parent, level, aref)
                    t.setParent(parentTopic);
                    t.setLevel(new Integer(level));
                    t.setAref(aRef);

                    // Markers are removed from the title and, for three strategies, gathered and
                    // put back at its front, so a marker anywhere in the label ends up as a
                    // prefix.
                    label = TextUtils.normalizeSpaces(HtmlText.unescapeHtml(label));
                    String title = stripAccessPathMarkers(label);
                    String markers = extractAccessPathMarkers(label);
                    String apLabel;

                    switch (accessPathStrategy) {
                        case ACCESSPATH_EXTRACTION_STRATEGY_NONE:
                            t.setTitle(TextUtils.normalizeWhitespace(title));
                            t.setAccessPath("");
                            break;
                        case ACCESSPATH_EXTRACTION_STRATEGY_GENERATE_NUMBERS:
                            t.setTitle(TextUtils.normalizeWhitespace(title));
                            // Derived from lastTopic before lastTopic is replaced by this topic
                            // further down.
                            t.setAccessPath(buildChildAccessPath(t, lastTopic));
                            break;
                        case ACCESSPATH_EXTRACTION_STRATEGY_AUTO_NUMBER:
                            // use the access path built from the toc position
                            t.setTitle(markers + TextUtils.normalizeWhitespace(
                                TextUtils.blankCommonChars(accessPath, title)));
                            t.setAccessPath(accessPath);
                            break;
                        case ACCESSPATH_EXTRACTION_STRATEGY_ORDERED_FROM_TITLE:
                            // resolve access path into number referencing
                            apLabel = resolveAccessPath(title, t);
                            // resolveAccessPath returns an empty string when the title's leading
                            // number does not fit the nearest numbered earlier topic.
                            t.setAccessPath(apLabel);
                            t.setTitle(
                                markers + TextUtils.normalizeWhitespace(TextUtils.afterFirstMatch(title, apLabel)));
                            break;
                        case ACCESSPATH_EXTRACTION_STRATEGY_ANY_FROM_TITLE:
                            // resolve access path into any string referencing
                            apLabel = TextUtils.leadingNumber(title);
                            t.setAccessPath(apLabel);
                            t.setTitle(
                                markers + TextUtils.normalizeWhitespace(TextUtils.afterFirstMatch(title, apLabel)));
                            break;
                        default:
                            LOG.error(
                                String.format(Locale.ENGLISH, "Undefined case in AccessPathStrategy: %d",
                                    accessPathStrategy));
                            break;
                    }

                    // These are written even when null, so a reused topic loses values from an
                    // earlier import. For EPUB 3 the page number is null here and may be set
                    // afterwards by parsePageList.
                    t.setPageNumber(lastPageNo);
                    t.setTag(tag);
                    t.setReference(lastRef);

                    if (StringUtils.isNotBlank(aspect)) {
                        linkClassifications(t, ILPClassification.ClassificationType.CLASSIFICATION_TYPE_ASPECT, aspect);
                    }

                    // use the topic's title as issue title if the issue has none
                    if (StringUtils.isBlank(issue.getTitle())) {
                        // Only the first titled topic sets the issue title, because after that the
                        // title is no longer blank.
                        issue.setTitle(t.getTitle());
                        try {
                            PersistenceManager.getInstance().getIssueDefDao().update(issue);
                        } catch (SQLException e) {
                            LOG.error("Can't update topic : " + t, e);
                        }
                    }

                    // update topic
                    try {
                        PersistenceManager.getInstance().getTopicDao().update(t);
                    } catch (SQLException e) {
                        LOG.error("Can't update topic : " + t, e);
                    }

                    // save for next iteration
                    lastTopic = t;
                    topic = t;
                } else {
                    LOG.warn(String.format(Locale.ENGLISH, "Could not import resource with href: %s", aLink));
                    topic = t;
                }
            }
        }
    }

    /**
     * Splits on ';', trims, and skips empty keys: "a; ;b" links the names a and b.
     */
    private void linkClassifications(ILPTopic t, ILPClassification.ClassificationType classificationType, String aspectKeys) {
        for (String key : aspectKeys.split(";")) {
            key = key.trim();

            if (key.length() > 0) {
                t.linkWithClassificationType_name(classificationType, key);
            }
        }
    }

    /**
     * Reads only the first page-list nav and its direct ol/li/a links. Each link's full href,
     * fragment included, is used to find a topic by resource, and the link text replaces the page
     * number taken from the TOC. Update errors are logged per link; any other exception stops the
     * remaining links and goes to ErrorLog.
     */
    private void parsePageList(XmlDocument doc) {
        try {
            BookRepository repository = BookRepository.getInstance();
            HashMap<String, String> namespaces = new HashMap<String, String>();

            namespaces.put("epub", NS_OPS);
            namespaces.put("xhtml", NS_XHTML);

            List<XmlElement> pageLists =
                doc.selectElements("//xhtml:nav[@epub:type = 'page-list']", namespaces);

            if (pageLists != null && pageLists.size() > 0) {
                List<XmlElement> pageLinks = pageLists.get(0).selectChildren("xhtml:ol/xhtml:li/xhtml:a", namespaces);

                for (XmlElement pageLink : pageLinks) {
                    String source = pageLink.getAttributeValue("href", (String)null);
                    String pageNumber = pageLink.getText();

                    ILPTopic t = repository.getTopicOfResource(source, getIssue());

                    if (t != null) {
                        t.setPageNumber(pageNumber); // override loaded page from toc
                    }

                    // update topic
                    try {
                        PersistenceManager.getInstance().getTopicDao().update(t);
                    } catch (Exception e) {
                        LOG.error("Can't update topic : " + t, e);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLog.logException("Could not process pageList on epub3 toc", e);
        }
    }

    /**
     * Ways of deriving a topic's access path and title from its TOC position or label; each
     * constant carries a label that fromLabel maps back to it.
     */
    public static enum AccessPathStrategy {
        ACCESSPATH_EXTRACTION_STRATEGY_NONE("none"),
        ACCESSPATH_EXTRACTION_STRATEGY_AUTO_NUMBER("autoNumber"),
        ACCESSPATH_EXTRACTION_STRATEGY_ORDERED_FROM_TITLE("orderedFromTitle"),
        ACCESSPATH_EXTRACTION_STRATEGY_ANY_FROM_TITLE("anyFromTitle"),
        ACCESSPATH_EXTRACTION_STRATEGY_GENERATE_NUMBERS("generateNumbers");

        private String label;
        private static final Map<String, AccessPathStrategy> strategiesByLabel;

        static {
            // Built once when the class loads; if two constants shared a label, the later one
            // would replace the earlier.
            strategiesByLabel = new HashMap<String, AccessPathStrategy>();

            for (AccessPathStrategy strategy : EnumSet.allOf(AccessPathStrategy.class))
                strategiesByLabel.put(strategy.getLabel(), strategy);
        }

        private AccessPathStrategy(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public static AccessPathStrategy fromLabel(String label) {
            // Blank or unknown labels fall back to NONE. The lookup is case-sensitive, so
            // "autoNumber" gives AUTO_NUMBER while "AutoNumber" gives NONE.
            if (StringUtils.isBlank(label)) {
                return ACCESSPATH_EXTRACTION_STRATEGY_NONE;
            }

            AccessPathStrategy strategy = strategiesByLabel.get(label);

            return strategy == null ? ACCESSPATH_EXTRACTION_STRATEGY_NONE : strategy;
        }
    }

    public String stripAccessPathMarkers(String title) {
        // Removes every occurrence of each of the three markers.
        title = title.replace(BookConstants.LEVEL_4_MARKER, "");
        title = title.replace(BookConstants.PART_MARKER, "");
        title = title.replace(BookConstants.PREFACE_MARKER, "");

        return title;
    }

    public String extractAccessPathMarkers(String title) {
        // Returns each marker that occurs, once, in the fixed order level-4, part, preface,
        // whatever its position or count; a title with two part markers yields one.
        StringBuffer markers = new StringBuffer();
        markers.append(title.contains(BookConstants.LEVEL_4_MARKER) ? BookConstants.LEVEL_4_MARKER : "");
        markers.append(title.contains(BookConstants.PART_MARKER) ? BookConstants.PART_MARKER : "");
        markers.append(title.contains(BookConstants.PREFACE_MARKER) ? BookConstants.PREFACE_MARKER : "");

        return markers.toString();
    }

    public String resolveAccessPath(String title, ILPTopic thisTopic) {
        // search from this topic's order down to 0 for the last topic with an access path;
        // keep the leading number of the title only if it fits that topic's numbering

        String apLabel = TextUtils.leadingNumber(title);

        // A title without a leading number returns the empty string at once.
        if (apLabel.length() > 0) {
            BookRepository repo = BookRepository.getInstance();

            for (int order = thisTopic.getOrder(); order >= 0; order--) {
                try {
                    // get all topics in same sortorder
                    List<ILPTopic> topics =
                        repo.getTopicsByOrder(order, thisTopic.getIssue());

                    // iterate them
                    for (int i = topics.size(); i > 0; i--) {
                        ILPTopic rt = topics.get(i - 1); // get from end

                        if (rt != null && rt.getAccessPath() != null && rt.getAccessPath().length() > 0) {
                            // compare with the numbering candidates of the found topic's access path
                            String rtap = rt.getAccessPath();
                            List<String> rtiApNumbers = TextUtils.numberingCandidates(rtap);

                            if (rtiApNumbers.size() == 0 || rtiApNumbers.contains(apLabel) ||
                                apLabel.equals(rtap)) {
                                return apLabel;
                            } else {
                                return ""; // apLabel does not fit the found topic's numbering
                            }
                        }
                    }
                } catch (SchemaException e) {
                    // continues with the next lower order
                    String msg = String
                        .format(Locale.ENGLISH, "Can't fetchTopicWithOrder with CourseManager. order: %d,  issue: %s",
                            order, thisTopic.getIssue(), e);
                    // A failed lookup for one order is logged, and the search goes on with the
                    // next lower order.
                    LOG.error(msg);
                }
            }
        }

        // When no earlier topic has an access path, the title's number is kept unchecked.
        return apLabel; // not found anything; or not tracking topics with ap numbers
    }

    public String buildChildAccessPath(ILPTopic topic, ILPTopic lastTopic) {
        // With no previous topic the result is "1". Otherwise the previous topic's path is passed
        // to TextUtils.incrementNumberedSuffix at this topic's level, and a blank result stays
        // blank unless the topic is at level 1 without a parent, which starts again at "1".
        String labelCandidate;
        if (lastTopic == null) {
            labelCandidate = "1";
        } else {
            // derive from lastTopic's access path at the topic's level
            labelCandidate = TextUtils
                .incrementNumberedSuffix(lastTopic.getAccessPath(), topic.getLevel(), ".");

            if (StringUtils.isBlank(labelCandidate) && topic.getLevel() == 1 && topic.getParent() == null) {
                // root topics without a derived label start at "1"
                labelCandidate = "1";
            }
        }

        return labelCandidate;
    }

    @Override
    public void handleDocument(XmlDocument doc) throws CheckedException {
        String tag = doc.getRoot().getName();

        if ("container".equals(tag)) {
            parseContainer(doc);
        } else if ("package".equals(tag)) {
            parsePackage(doc);
        } else if ("ncx".equals(tag)) {
            parseToc(doc);
        } else if ("html".equals(tag)) {
            parseToc(doc);
        } else {
            LOG.error(String.format(Locale.ENGLISH, "Undefined rootElement %s. Ignoring", doc.getRoot().getName()));
        }
    }

    /**
     * Publishes the result: issues becomes a one-element list with this importer's issue, and the
     * listener's onCatalogStart fires. It runs from parsePackage when there is no TOC, or from
     * parseToc.
     */
    public void postProcess() {
        LOG.debug("Post processing ebook");

        issues = new ArrayList<>();
        issues.add(getIssue());

        if (listener != null) {
            listener.onCatalogStart(this);
        }
    }

    /**
     * Download errors are logged rather than thrown, and unpackEpub runs anyway; it then finds the
     * file missing or under 100 bytes and logs the failed download.
     */
    public void downloadFile(URL sourceUrl, String destinationPath, String callback, Object callbackClient) {
        reportMessage(String.format(Locale.ENGLISH, "%s %s", Localizer.getCommon().get("label.progress.loading"),
            getIssue().getTitle()));
        setProgress(0.0f);

        try {
            // The downloadProgress value current at this moment is what the downloader receives.
            downloader.download(sourceUrl, destinationPath, progressListener, getDownloadProgress());
        } catch (IOException e) {
            LOG.error("Failed to download file: " + TextUtils.urlWithoutQuery(sourceUrl) + " Exception: " +
                    TextUtils.stripQuery(e.getMessage()));
        }

        setProgress(0.0f);

        unpackEpub(destinationPath);
    }


    public ILPIssueDef getIssue() {
        return issue;
    }

    public boolean isUpdateMode() {
        return updateMode;
    }

    public List<ILPIssueDef> getIssues() {
        return issues;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    private boolean isEpub2() {
        // warn if no version was read
        if (epubVersion == 0.0f) {
            LOG.warn("No epubVersion detected!!");
        }

        return isEpub2(epubVersion);
    }

    private boolean isEpub2(float version) {
        // Versions from 1.99 up to, but not including, 3 count as EPUB 2, so 2.0 does and 3.0 does
        // not. Values from 2.99 to below 3 pass both this test and the EPUB 3 test.
        return version >= 1.99 && version < 3;
    }

    private boolean isEpub3() {
        // warn if no version was read
        if (epubVersion == 0.0f) {
            LOG.warn("No epubVersion detected!!");
        }

        return isEpub3(epubVersion);
    }

    private boolean isEpub3(float version) {
        // Any version of 2.99 or more counts as EPUB 3, so 3.0 and 3.1 both do.
        return version >= 2.99;
    }

}
