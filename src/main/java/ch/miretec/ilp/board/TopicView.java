/*
 * Shows a book topic in an embedded web view and keeps the reader's own input on it saved.
 * loadTopic is the entry point: it saves pending edits of the topic being left, checks the
 * license, and then works by topic type. Course pages are decorated by embedHtmlPage and passed
 * through the controller. The user's own or shared pages are filled into templates. Link topics
 * are handed to the navigator. When the web view reports the page loaded, onPageLoaded installs
 * handlers and restores note references, anchors, zoom and annotation sizes. handleUrlLoading
 * intercepts the pseudo URLs the page issues, such as save, picture, delete-link, share and
 * dashboard commands. The field topic is the state nearly every method reads, and clearAndReload
 * nulls it to force a full re-render.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.base.browser.ByteData;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.imageannotation.ImageAnnotationStrategy;
import ch.miretec.ilp.imageannotation.SvgAnnotations;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.course.ResourceEmbedder;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.ui.WebNavigationHandler;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.AbstractSharingModel;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.book.sharing.SharingManager;
import ch.miretec.ilp.navigation.AbstractNavigator;
import ch.miretec.ilp.navigation.LayoutBounds;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.settings.UiConstants;

import com.j256.ormlite.misc.TransactionManager;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * A presenter for displaying book topics in a web view.
 */
public class TopicView extends BaseBookPresenter {

    /**
     * One logger shared by all instances of this presenter.
     */
    static Logger log = Logger.getLogger(TopicView.class);

    /**
     * The topic currently shown. It is null before the first load and while clearAndReload runs,
     * and most methods below return early when it is null.
     */
    protected ILPTopic topic;

    /**
     * When true, scrollToNodeIndex does not jump to the topic's anchor. openTopicInPopup and
     * setSkipAnchor set it, and onPageLoaded resets it to false right after its own
     * scrollToNodeIndex call, so a requested skip applies to one load.
     */
    private boolean skipAnchor;
    
    /**
     * Stack of topic and scroll-position pairs. restoreScrollPosition pushes onto it, and
     * reloadTopicAndPosition and reloadTopicAndFinish move through it.
     */
    private HistoryNavigator positionTracker = HistoryNavigator.create(UiConstants.mediumSpacing, this);

    
    @Override
    public BookView getBookView() {
        // Returns the same object as getViewHost, typed as BookView.
        return getViewHost();
    }

    /**
     * Stores the topic as current without rendering it. A following loadTopic of that same topic
     * with reload false therefore only restores the position and does not load the page.
     */
    public void initWithTopic(WebPlayer webPlayer, ILPTopic topic, BookView bookView) {
        super.attachView(webPlayer, bookView);
        this.topic = topic;
    }

    @Override
    public ILPIssueDef getIssue() {
        // Null while no topic is set, so callers of getIssue must handle null.
        return topic != null ? topic.getIssue() : null;
    }

    public ILPTopic getTopic() {
        return topic;
    }

    @Override
    protected AbstractCoreDataModel getModel() {
        // Gives the base presenter the current topic as its model, which may be null.
        return topic;
    }

    public TopicViewHost getViewHost() {
        // The view must implement TopicViewHost; otherwise this cast throws ClassCastException.
        return (TopicViewHost) view;
    }

    @Override
    protected void reloadBook() {
        // A reload of the book re-renders the current topic through the full load path.
        clearAndReload();
    }

    private void clearAndReload() {
        // Nulling topic before loadTopic makes the selection look like a different topic, so both
        // the same-page and the same-resource shortcuts are skipped. Because topic is null, saving
        // the old edits and pushing the old scroll position are skipped as well.
        ILPTopic selectedTopic = topic;
        topic = null;
        loadTopic(selectedTopic, true);
    }

    /**
     * Saves pending edits of the current topic and loads the given topic into
     * the web view. Links are opened outside of the web view.
     *
     * @param selectedTopic
     *            the currently selected ILP topic
     * @param reload
     *            true when forced to reload the topic
     */

    public void loadTopic(ILPTopic selectedTopic, boolean reload) {
        // Any exception from the steps below is logged and the table of contents is re-enabled, so
        // a failed load does not leave it disabled.
        try {
            // saveEditableFields reads the field topic, not selectedTopic, so this stores the
            // values typed on the page still shown. The course of the new topic only decides
            // whether the save is attempted.
            if (selectedTopic != null && selectedTopic.getIssue().getCourse().hasEditableFields()) {
                saveEditableFields();

            }

            // The license manager comes from the session catalog. A missing manager is treated
            // like denied access.
            LicenseManager licManager = BookSession.getInstance().getCatalog();

            if (licManager == null || !licManager.canAccessTopic(selectedTopic)) {

                showUnauthorized();
                return;
            }

            // Remains false. It only serves as the fallback when noteChecked is null.
            boolean enterFrozenMode = false;

            // The topic shown is selected again without a reload, so nothing is rendered. The
            // position is restored and the table of contents enabled after a delay of 200 on the
            // other platform and 0 elsewhere.
            if (!reload && topic != null && topic.equals(selectedTopic)) {

                // Same page is already open: restore the position and enable
                // the table of contents
                int delay = ProgramInfo.isOtherPlatform() ? 200 : 0;
                // Copied into a final local so the Runnable can read it. noteChecked wins when it
                // is set.
                final boolean finalEnterFrozenMode = noteChecked != null ? noteChecked : enterFrozenMode;
                AppState.getInstance().getEnvironment().runLater(new Runnable() {
                    @Override
                    public void run() {
                        restorePosition(finalEnterFrozenMode);
                        enableToc();
                    }
                }, delay);
                return;
            }

            // The user page and the fields of the topic being left are saved unless the view is in
            // editing mode. On the first load topic is null and nothing is saved.
            if (!view.isEditing() && topic != null) {

                saveEdits();
            }

            // selectedTopic is dereferenced without a check from here on. A null topic ends in the
            // outer catch, which logs and re-enables the table of contents.
            log.info("Loading topic: " + selectedTopic.getIssue().getIssueId() + ", " + selectedTopic.getTitle());

            // Store the last position of the topic being left
            if (!selectedTopic.equals(topic)) {
                // Pushes the scroll position of the topic being left onto positionTracker. It is
                // called with the field topic, not selectedTopic, and does nothing when that is
                // null.
                restoreScrollPosition(topic);
            }

            getViewHost().reset();

            // The session's current issue becomes the new topic's issue before anything is
            // rendered.
            BookSession.getInstance().setIssue(selectedTopic.getIssue());

            // When both topics point to the same resource, the loaded page is kept. For example,
            // two table-of-contents entries share one page but have different anchors: no reload
            // happens, and scrollToNodeIndex jumps to the new topic's aref.
            if (!reload && topic != null && selectedTopic.getResource() != null
                    && selectedTopic.getResource().equals(topic.getResource())) {
                // Same resource: refresh the note references and enable the
                // table of contents
                topic = selectedTopic;
                scrollToNodeIndex();
                enableToc();

            } else {

                // The field is switched before rendering because embedHtmlPage, loadUserTopic,
                // loadSharedTopic and isFixedLayout all read it.
                topic = selectedTopic;

                // Runs before the resource check, so it also happens for topics without a
                // resource.
                loadAdditionalController();

                ILPResource resource = selectedTopic.getResource();
                // A topic without a resource ends here. The host has been reset, but nothing is
                // loaded and the access is not recorded.
                if (resource == null) {
                    return;
                }

                // Only the three groups below render anything. Other types fall through to
                // clearing the selection and recording the access.
                switch (selectedTopic.getTopicType()) {

                    case TOPIC_TYPE_STATIC_HTML:

                        // Course pages are rendered only when a web view is attached.
                        if (webView != null) {

                            String htmlPage = renderResource(resource);
                            // optionally dump the generated html to a file
                            boolean storeHtmlBundleFiles = UserDefaults.getDefault().getBoolean("dumpHtml", false);
                            if (storeHtmlBundleFiles) {
                                ILPInitializer.getInstance().dumpHtml(htmlPage,
                                        "ebook-" + selectedTopic.getIssue().getIssueId() + ".html");
                            }
                            // The page is loaded from a string, so the app base URL is what
                            // relative references resolve against.
                            webView.loadHtmlWithBaseUrl(htmlPage, AppUtils.getBaseUrl());
                        }

                        break;

                    case TOPIC_TYPE_SHARED_STATIC_HTML:
                    case TOPIC_TYPE_EDITABLE_HTML:

                        // A null sharing type, or the code for none or sent, means the page is the
                        // user's own, and it gets the editable template. Any other code is shown
                        // with the shared template, which carries the sender's data.
                        if (selectedTopic.getSharingType() == null
                        || selectedTopic.getSharingType().equals(AbstractSharingModel.SharingType.SHARING_TYPE_NONE.getCode())
                        || selectedTopic.getSharingType().equals(AbstractSharingModel.SharingType.SHARING_TYPE_SENT.getCode())) {

                        // wraps user pages with header
                        loadUserTopic(selectedTopic, "userTopicTemplate.html");
                    } else {
                        loadSharedTopic(selectedTopic, "sharedTopicTemplate.html");
                    }

                    break;

                case TOPIC_TYPE_SHARED_LINK:
                case TOPIC_TYPE_LINK:

                    // Open an external resource link
                    String urlString = AppUtils.fromSharedDataUri(AppUtils.fromUserDataUri(resource.getDataString()));

                    // URLs under the auth URL prefix belong to the application and are opened by
                    // it, not by an outside program.
                    if (urlString.startsWith(AuthSettings.getInstance().getUrlPrefix())) {
                        // urlStrings must be loaded locally
                        AppState.getInstance().getEnvironment().openApplicationUrl(urlString, true);

                    } else {

                        if (urlString.contains("://") && !urlString.startsWith("http://") && !urlString.startsWith("https://")
                                && !urlString.startsWith("file:/")) {

                            try {
                                urlString = TextUtils.urlEncode(urlString);
                                AppContext.getInstance().getResourceHelper().openUri(new URI(urlString));
                            } catch (Exception e) {
                                log.error("Could not open uri externally: " + urlString, e);
                                AppState.getInstance().getEnvironment().openTopicResource(urlString, selectedTopic, webView);
                            }
                        } else {
                            // open a file or url
                            if (StringUtils.isNotEmpty(urlString)) {
                                AppState.getInstance().getEnvironment().openTopicResource(urlString, selectedTopic, webView);

                            } else {
                                log.warn("Invalid url to open: " + urlString);
                            }
                        }
                    }

                    // enable to be able to click on TOC
                    enableToc();
                    break;

                default:
                    break;
                }

                // Reached by every type that did not return early, link topics included.
                getViewHost().clearSelection();

                // Mark topic accessed
                try {
                    // Recording the access is best effort. A failure is logged and the load
                    // stands.
                    BookRepository.getInstance().recordTopicAccess(selectedTopic);
                                    
                } catch (Exception e) {
                    log.error("Could not mark topic as accessed: " + selectedTopic.getTitle(), e);
                }

            }

        } catch (Exception e) {
            log.error("Could not load topic: " + selectedTopic, e);
            enableToc();
        }

    }

    /**
     * Generates the html to render the provided resource
     *
     * @param resource
     *            page content in html format
     * @return a string of html
     */
    private String renderResource(ILPResource resource) {

        // The stored HTML is decorated by embedHtmlPage first. The controller's processRequest
        // output, with this presenter passed in, is what gets loaded.
        String htmlFrame = embedHtmlPage(resource.getDataString());
        return getController().processRequest(htmlFrame, this);

    }

    /**
     * Decorates the page by injecting the scripts and style sheets needed by
     * the controls of the page.
     */
    protected String embedHtmlPage(String html) {

        // Both stay empty on systems other than Mac and Windows, so no base tag or meta tags are
        // added there.
        String baseTag = "";
        String browserCss = "";

        String localhostUrl = String.format("http://localhost:%d/", AuthSettings.getInstance().getJettyPort());

        // injected only for Mac and Windows
        if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_WINDOWS) {

            // The base url is set absolute so that relative links are
            // loaded from the jetty server
            if(!isFixedLayout()) {
                // Fixed-layout pages get no base tag. Their relative href and src values are made
                // absolute by the regex at the end instead.
                baseTag = String.format("<base href='%s'/>", localhostUrl);
            }

            if (ApplicationSettings.getInstance().isBrowserCacheDisabled()) {
                // Meta tags that ask the browser not to cache, added only when the cache is
                // disabled in the settings.
                browserCss = "<meta http-equiv='Cache-Control' content='no-cache, no-store, must-revalidate'/><meta http-equiv='Expires' content='-1'/><meta http-equiv='Pragma' content='no-cache'/><meta http-equiv='expires' content='Thu, 01 Dec 1994 16:00:00 GMT'/>";
            }

            // UTF-8 is added as content type since the HTML is loaded as a
            // String
            browserCss = browserCss
                    + "<meta http-equiv='Content-Type' content='application/xhtml+xml; charset=UTF-8' />";
        }

        // Adds the language of the course in the html tag
        if (ProgramInfo.isOtherPlatform() || SystemUtils.IS_OS_WINDOWS) {

            CourseSettings.getInstance().getCurrentCourse().getLanguageCode();

            // The course language is added as lang on the first "<html " only. A plain "<html>"
            // has no trailing space and is left unchanged.
            html = StringUtils.replaceOnce(html, "<html ", "<html lang='"
                    + topic.getIssue().getCourse().getLanguageCode() + "' ");

        }

        // MathJax goes in before the head scripts are assembled, so its own changes are part of
        // the HTML searched for the head tag.
        html = injectMathJax(html);

        ResourceEmbedder embedder = new ResourceEmbedder();
        // The embedder computes the issue-specific URL of the book additions script. The fixed
        // localhost form is kept in data-original.
        String relativePathJsAdditions = embedder.resourceUrlForLink("http://localhost/assets/ILPBookAdditions.js", false,
                getIssue());

        // Captures the opening head tag with its attributes. Without one, no base tag, scripts or
        // page-number style are inserted, and only the additions stylesheet below can still go in
        // before a closing head tag.
        String head = TextUtils.regexGroup1(html, "(<head[^>]*?>)");

        if (head != null) {

            // jQuery is listed before jQuery UI and the touch plugin, which build on it. The
            // ${app.code} placeholder in the last stylesheet is filled further down.
            String headScripts = browserCss
                    // load jQuery from jetty server
                    + "<script type='text/javascript' src='http://localhost/bundle/webBase/jquery-2.2.4.min.js'></script> "
                    + "<script type='text/javascript' src='http://localhost/bundle/webBase/jquery-ui.min.js'></script> "

                    + "<script type='text/javascript' src='http://localhost/bundle/webBase/ui-touch-punch.js'></script> "

                    + "<script type='text/javascript' src='http://localhost/bundle/webBase/ILPWebBase.min.js'></script> "
                    + "<script type='text/javascript' src='http://localhost/bundle/webV2/ILPWebV2Private.min.js'></script> "
                    + "<script type='text/javascript' src='http://localhost/bundle/search/ILPSearchWeb.min.js'></script> "
                    + "<script type='text/javascript' src='http://localhost/bundle/search/ILPWebAdditions.min.js'></script> "
                    + "<script type='text/javascript' src='" + relativePathJsAdditions + "' data-original='http://localhost/assets/ILPBookAdditions.js'></script>"

                    // annotation scripts
                    + "<script type='text/javascript' src='http://localhost/bundle/userContent/ILPAnnotationInline.min.js'></script>"

                    + "<link rel='stylesheet' type='text/css' href='http://bundle/webResources/webV2-default.css'/>"

                    // add css files to enable search highlight
                    + "<link type='text/css' href='http://localhost/bundle/webResources/StyleAdditions.css' rel='stylesheet' /> "
                    + "<link type='text/css' href='http://localhost/bundle/webResources/annotationInline-default.css' rel='stylesheet'/> "
                    // add jquery css files
                    + "<link type='text/css' href='http://localhost/bundle/webBase/jquery-ui.min.css' rel='stylesheet'/>"

                    // Add application specific stylesheets
                    + "<link type='text/css' href='http://bundle/webResources/${app.code}.css' rel='stylesheet'/> ";

            // Field scripts are added only for course pages of courses with editable fields. User
            // pages bring their own editor.
            if (hasEditableFields() && !topic.isUserTopic()) {

                headScripts = addEditableScripts(headScripts);

            }

            if (getTopicVisible()) {
                headScripts = addReadonlyStyle(headScripts);

            }

            // Generate html depending on page number and global showPageNumbers
            // setting
            Integer pageNumber = NumberParser.parseInteger(topic.getPageNumber(), null);
            // Page numbers show only when the setting is on and the parsed page number is null or
            // positive. For example, "12" shows; "0" and "-1" hide; "abc" parses to null and
            // shows.
            if (ApplicationSettings.getInstance().isPageNumbersShown()
                    && (pageNumber == null || pageNumber > 0)) {
                // show page number

                headScripts = headScripts + "<style type='text/css'> span.pageInfo{display: inline;} </style>";
            } else {
                // hide page number
                headScripts = headScripts + "<style type='text/css'> span.pageInfo{display: none;} </style>";
            }

            // Every ${app.code} in the head block is replaced by the required app code property,
            // so the application stylesheet path names that code.
            headScripts = StringUtils.replace(headScripts, "${app.code}",
                        AppProperties.getInstance().getRequiredString("ILPView.app.code"));

            // insert base tag and scripts after the head tag
            html = StringUtils.replaceOnce(html, head, head + baseTag + headScripts);
        }

        // Add CSS annotations inline for both mac and others
        String annotationsCSSAbsolutePath = embedder.resourceUrlForLink("http://localhost/assets/ILPBookAdditions.css",
                false, getIssue());

        // Inserted before the first closing head tag on every platform, so this stylesheet comes
        // after the other head styles.
        html = StringUtils.replaceOnce(html, "</head>",
                String.format(Locale.ENGLISH,
                        "<link  type='text/css' href='%s"
                        + "' rel='stylesheet' data-original='http://localhost/assets/ILPBookAdditions.css'/></head>",
                        annotationsCSSAbsolutePath));

        // wrap html
        html = wrapBodyHtml(html);

        // replace localhost entries with the jetty server url
        if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_WINDOWS) {

            html = html.replace("http://localhost/", localhostUrl);

            if(isFixedLayout()) {                
                html = html.replaceAll("(href|src)=([\"'])([^:\"']+)[\"']", "$1=$2" + localhostUrl + "$3$2");
            }
        }

        // Workaround for self-closed <a>, <div> and <iframe> tags.
        html = html.replaceAll("<(a|div|iframe)([^>]*?)/>", "<$1$2></$1>");

        return AppUtils.resolveUrl(html);

    }

    /**
     * Surrounds the text of a user topic with a simple html frame so that it
     * can be edited in a WYSIWYG style.
     *
     * @param selectedTopic
     * @param templateName
     */
    private void loadUserTopic(ILPTopic selectedTopic, String templateName) {
        // A missing template ends the method quietly. Any exception shows the invalid-page warning
        // and re-enables the table of contents.
        try {
            // The returned string is used as the template text itself, and its placeholders are
            // replaced below.
            String template = ApplicationSettings.getInstance().getFileUrl(templateName);

            if (template == null) {
                return;
            }
            // Collects the toolbar, the link list and the editor form, which are then inserted at
            // ${text}.
            StringBuffer textBuffer = new StringBuffer(400);

            String topicText = selectedTopic.getResource().getDataString();

            // Create html tool bar
            textBuffer.append("<div class='toolbar'>");
            // The editor icon runs setupEditor('topic') in the page. The icon path comes from the
            // app properties, with the same path as its default.
            textBuffer.append(String.format("<a href=\"javascript:setupEditor('topic')\""
 
                    + "><img src='http://bundle/%s' alt='%s' class='icon48'/></a>",
                    AppProperties.getInstance().getTrimmedString("icons/exercises/text_editor@2x.png","icons/exercises/text_editor@2x.png"),
                    Localizer.getCommon().get("label.tooltip.editor")));

            appendPickPictureButton(textBuffer);
            appendTakePictureButton(textBuffer);
            appendShareButton(textBuffer);
            textBuffer.append("</div>");

            // Reads the field topic, which loadTopic has already set to selectedTopic. Attached
            // links are listed above the editor only when there is at least one.
            if (topic != null) {
                List<ILPLink> imageLinks = new ArrayList<ILPLink>(topic.getLinks());
                if (imageLinks.size() > 0) {
                    appendLinks(topic.getLinks(), textBuffer);
                }
            }

            // The stored HTML is inserted unescaped into the contenteditable div with id
            // content-topic. disableAutoInline stops CKEditor from attaching to that div on its
            // own, so the editor starts through setupEditor. The editor language is the user's
            // language.
            textBuffer.append(
                    String.format("<form id='form-topic' class='topic' "
                            + "method='post' "
                            + "action='http://localhost/saveTopic'>"
                            + " <div id='content-topic' contenteditable='true' class='textEntry userTopicContentArea reset all'>"
                            + "%s"
                            + "</div><br/></form>"

                            + "<script>"
                            + "CKEDITOR.disableAutoInline = true; "
                            + "CKEDITOR.config.autoGrow_onStartup = true; "
                            + "CKEDITOR.config.contentsCss = 'http://bundle/webResources/annotationCKEditorContents-"+ "default" +".css';"
                            + " CKEDITOR.config.language='%s';"
                            + "</script>"
                    ,

                            topicText, AuthSettings.getInstance().getLanguage()));

            // String.replace fills every occurrence of each placeholder. The title and the
            // assembled text are inserted as they are.
            String filledHtml = template                            
                            .replace("${topic.title}", topic.getTitle())
                            .replace("${app.code}", AppProperties.getInstance().getRequiredString("ILPView.app.code"))
                            .replace("${text}", textBuffer)
                            // the picture buttons name the page's editor, as an exercise's name its question
                            .replace("${question.reference}", "topic");

            // Goes through the same decoration and controller pass as course pages, so a user page
            // also gets the scripts, styles and localhost rewriting.
            filledHtml = embedHtmlPage(filledHtml);
            String editableHTML = getController().processRequest(filledHtml, this);

            boolean storeHtmlBundleFiles = UserDefaults.getDefault().getBoolean("dumpHtml", false);
            if (storeHtmlBundleFiles) {
                ILPInitializer.getInstance().dumpHtml(editableHTML,
                        "ebook-userpage-" + topic.getIssue().getIssueId() + ".html");
            }
            // setting custom base url so that it can read button images
           
            URL baseUrl = new URL("http://bundle/");
            webView.loadHtmlWithBaseUrl(editableHTML, baseUrl);

        } catch (Exception e) {
            ErrorLog.logException("Could not load user topic: " + topic.getTitle(), e);
            AppContext.getInstance().getMenu().showWarning("message.userTopic.invalid", new Object[0]);
            enableToc();
        }
    }

    /**
     * @param selectedTopic
     * @param templateName
     */
    private void loadSharedTopic(ILPTopic selectedTopic, String templateName) {

        // Errors are handled as in loadUserTopic: a warning is shown and the table of contents is
        // re-enabled.
        try {

            // Read base HTML template
            String template = ApplicationSettings.getInstance().getFileUrl(templateName);

            if (template == null) {
                return;
            }

            String topicText = selectedTopic.getResource().getDataString();
            // Uses getString for the app code, unlike loadUserTopic, which uses getRequiredString.
            template = template
                    .replace("${app.code}", AppProperties.getInstance().getString("ILPView.app.code"))
                    .replace("${topic.title}", selectedTopic.getTitle())
                    .replace("${topic.content}", topicText)

                    .replace("${sharing.label.sentFrom}",
                            Localizer.getCommon().get("sharing.label.sentFrom"));

            // Select the sharing that was sent by another user
            ILPSharingTransaction transaction = null;
            // The first sharing whose transaction owner is another user wins. If every owner is
            // the current user, the last transaction with an owner is used. For example, owners
            // [own, other, own] select the second, and [own, own] also selects the second.
            // Sharings without a transaction or owner are logged and passed over.
            ILPUser currentUser = BookSession.getInstance().getCurrentUser();
            ILPSharingTransaction found = null;
            for (ILPSharing sharing : selectedTopic.getSharings()) {

                transaction = sharing.getSharingTransaction();
                if (transaction == null) {

                    log.warn("Sharing " + sharing + " does not contain a transaction");
                } else {

                    ILPUser transactionOwner = transaction.getOwner();
                    if (transactionOwner == null) {
                        log.warn("Transaction " + transaction + " does not contain a owner");
                    } else {
                        found = transaction;
                        if (!transactionOwner.equals(currentUser)) {
                            break;
                        }
                    }
                }
            }

            if (found == null) {
                // Without any usable sharing, the catch below shows the invalid-page warning
                // instead of a half-filled page.
                throw new IllegalStateException("No sharing with an owner found for topic: " + selectedTopic.getTitle());
            }
            transaction = found;
            ILPUser owner = transaction.getOwner();
            owner.getEmailOrUserID();
            // The sender's full name and user id, and the transaction title, fill the header
            // placeholders.
            template = template.replace("${userFullName}", owner.getFullname()).replace("${username}", owner.getUserID())
                    .replace("${transaction.title}", transaction.getTitle());

            // Starts as German and takes the default locale, keeping German only if reading the
            // default throws.
            Locale locale = Locale.GERMAN;
            try {
                locale = Locale.getDefault();
            } catch (Exception e) {
                log.warn("Could not set Locale, reason: " + e);
            }

            // The creation date is written with the pattern "EEE, dd MMM. yyyy - HH:mm" in the
            // chosen locale.
            template = template.replace("${transaction.date}",
                    transaction.getCreationDate().toString("EEE, dd MMM. yyyy - HH:mm", locale));

            String avatarColor = owner.getAvatar();
            // A missing avatar colour becomes empty text, and the ${copy} placeholder is emptied
            // in every case.
            template = template.replace("${avatarColor}", avatarColor == null ? "" : avatarColor).replace(
                    "${userInitials}", owner.userInitials()).replace("${copy}", "");

            String linkText = "";
            // The topic's attached media are listed by appendLinksWithDelete with its flag false.
            // Without links the placeholder is emptied.
            if (topic != null && topic.getLinks().size() > 0) {
                StringBuffer textBuffer = new StringBuffer();
                appendLinksWithDelete(topic.getLinks(), textBuffer, false);

                linkText = textBuffer.toString();
                template = template.replace("${sharedMedia}", linkText);

            } else {
                template = template.replace("${sharedMedia}", linkText);
            }

            // Decorated and passed through the controller like every other rendered page.
            String result = embedHtmlPage(template);
            result = getController().processRequest(result, this);

            boolean storeHtmlBundleFiles = UserDefaults.getDefault().getBoolean("dumpHtml", false);
            if (storeHtmlBundleFiles) {
                ILPInitializer.getInstance().dumpHtml(result,
                        "ebook-userpage-shared-" + topic.getIssue().getIssueId() + ".html");
            }

            // setting custom base url so that it can read button images
            URL baseUrl = new URL("http://bundle/");
            webView.loadHtmlWithBaseUrl(result, baseUrl);

        } catch (Exception e) {
            ErrorLog.logException("Could not load shared user topic: " + topic.getTitle(), e);
            AppContext.getInstance().getMenu().showWarning("message.userTopic.invalid", new Object[0]);
            enableToc();
        }

    }

    /**
     * Leaves the current topic as loading another topic leaves it (its editable fields and own
     * page saved from the page still shown), then shows the issue's dashboard.
     */
    public void openDashboard(ILPIssueDef issue) {
        // The fields are saved first. The user page is saved only outside editing mode, the same
        // condition loadTopic uses when leaving a topic.
        saveEditableFields();
        if (!view.isEditing()) {
            saveUserTopic();
        }
        showDashboard(issue);
    }

    /**
     * Saves the edited user topic and the editable fields of the current topic.
     */
    public void saveEdits() {
        // The user page is saved first, then the fields. Each method returns on its own when it
        // does not apply.
        if (topic == null) {
            return;
        }
        saveUserTopic();
        saveEditableFields();
    }

    /**
     * Saves the text of the user topic edited in the "content" editor.
     */
    public void saveUserTopic() {

        if (topic == null) {
            return;
        }

        // Only the user's own, non-deleted pages are written.
        if (topic == null || !topic.isUserTopic() || (topic.getTopicDeleted() != null && topic.getTopicDeleted())) {
            return;
        }

        // Pages received from others are shown read-only and never saved back.
        if (topic.getSharingTypeEnum() == AbstractSharingModel.SharingType.SHARING_TYPE_RECEIVED) {
            return;
        }

        if (!ILPTopic.TopicType.TOPIC_TYPE_EDITABLE_HTML.equals(topic.getTopicType())) {
            return;
        }

        // The save takes two script calls. saveEditor('topic') pushes the editor content into the
        // page, then getContent('topic') reads it back. If either call throws, a store-error
        // warning is shown and nothing is written.
        try {
            // Trigger saving the html text in the editor
            webView.runScript("saveEditor('topic');");
        } catch (Exception e) {
            ErrorLog.logException("Could not save user topic: " + topic.getTitle(), e);
            AppContext.getInstance().getMenu().showWarning("message.store.error", new Object[0]);
            return;
        }

        String text;
        try {
            // Read the edited html text from the web view
            text = (String) webView.evaluateScript("return getContent('topic')");
        } catch (Exception e) {
            ErrorLog.logException("Could not read user topic: " + topic.getTitle(), e);
            AppContext.getInstance().getMenu().showWarning("message.store.error", new Object[0]);
            return;
        }

        try {
            // Writes only when the text is non-empty and differs from the stored data. An empty
            // result leaves the stored text as it is, and unchanged content causes no database
            // writes.
            if (text != null && text.length() > 0 && !topic.getResource().getDataString().equals(text)) {

                // Only process if content is changed
                ByteData resourceData = ByteData.wrap(text.getBytes(StandardCharsets.UTF_8));

                topic.getResource().fillData_mediaType(resourceData, topic.getResource().getMediaType(), null);

                // The update date is set, then the topic row, the resource row and the issue's
                // touch date are written, in that order.
                topic.setLastUpdate(new Date());

                // Write changes to db
                PersistenceManager.getInstance().getTopicDao().update(topic);

                PersistenceManager.getInstance().getResourceDao().update(topic.getResource());
                BookRepository.getInstance().updateTouchDate(topic.getIssue());
            }

        } catch (Exception e) {
            ErrorLog.logException("Could not save user topic: " + topic.getTitle(), e);
            AppContext.getInstance().getMenu().showWarning("message.store.error", new Object[0]);
        }

    }

    @Override
    public void updateNoteAnnotation(ILPNote note) {

        if (topic == null) {
            return;
        }

        // Notes of an alias topic belong to the topic it points to
        ILPTopic mainTopic = topic.isAliasTopic() ? topic.getAliasFor() : topic;

        // Notes of any other topic, and a null note, are ignored, so changes made elsewhere do not
        // enter this page.
        if (note != null
                && note.getTopic() != null
                && mainTopic.equals(note.getTopic())) {
            super.updateNoteAnnotation(note);
        }
    }

    @Override
    public void updateNotePresentation(ILPNote note) {

        if (topic == null) {
            return;
        }

        // Notes of an alias topic belong to the topic it points to
        ILPTopic mainTopic = topic.isAliasTopic() ? topic.getAliasFor() : topic;

        // Only side notes and highlights of this page are redrawn. Other note types, such as
        // editable fields, are ignored here.
        if (note != null
                && (note.getNoteType().equals(ILPNote.NoteType.NOTE_TYPE_SIDENOTE)
                || note.getNoteType().equals(ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT))
                && note.getTopic() != null
                && mainTopic.equals(note.getTopic())) {

            super.updateNotePresentation(note);

        }
    }
    
    public void openIssue(ILPIssueDef issue) {        
    	// The issue is shown first and the host reset afterwards.
    	showIssue(issue);
        getViewHost().reset();
    }

    /**
     * Checks run in a fixed order and the first match decides. Handled pseudo URLs return false, a
     * failed external open returns true, and every other URL returns what the application's
     * navigation handler reports.
     */
    public boolean handleUrlLoading(ResourceStore browser, UrlRequest request,
            SearchUrls.NavigationType navigationType) {

        // The raw URL is tested for the blank page and for external opening. The cleaned URL is
        // tested for the pseudo commands.
        String urlString = request.getUrl().toExternalForm();
        String urlStringClean = AppUtils.cleanUrl(urlString);

        if (urlString.startsWith("about:blank")) {
            // Webview blank page
            return false;

        }

        // A failed external open returns true, unlike the successful branches, which return false.
        if (shouldOpenExternally(urlString)) {
            // Open website in default browser
            try {

                AppContext.getInstance().getResourceHelper().openUri(new URI(urlStringClean));

                return false;

            } catch (Exception e) {
                log.error("Could not open url in default browser: " + urlStringClean);
                return true;
            }
        }

        if (urlStringClean.startsWith("http://undefined")) {
            return false;
        }

        // The controller gets the first chance at every remaining URL. If it handles the URL, none
        // of the commands below run.
        if (getController().handleNavigation(request, browser, navigationType, this)) {
            return false;
        }
        if (urlStringClean.startsWith("http://saveTopic")) {
            saveUserTopic();
            return false;

        }

        // Picture commands carry a file name as the last path segment. The action runs later
        // through runInView, and this method returns at once.
        if (urlStringClean.startsWith("http://pickPicture")) {
            final String path = TextUtils.getFileName(urlStringClean);
            AppState.getInstance().getEnvironment().runInView(new Runnable() {

                @Override
                public void run() {
                    pickPicture(path);
                }

            });
            return false;

        }
        if (urlStringClean.startsWith("http://takePicture")) {
            final String path = TextUtils.getFileName(urlStringClean);
            AppState.getInstance().getEnvironment().runInView(new Runnable() {

                @Override
                public void run() {
                    takePicture(path);
                }

            });
            return false;
        }

        if (urlStringClean.startsWith("http://deleteLink")) {
            String linkKey = TextUtils.substringBetween(urlStringClean, "http://deleteLink/", "?");
            Map queryParams = TextUtils.parseQueryString(urlStringClean);

            try {
                ILPLink link = (ILPLink) PersistenceManager.getInstance().loadFromUrlString(linkKey);

                if (link != null) {
                    String url = link.getUrl();
                    // delete the user file only if no other link uses the
                    // same url
                    if (url.startsWith("userData://")
                            && BookRepository.getInstance().findLinksByUrl(url, topic.getIssue()).size() == 1) {
                        deleteUserFile(url);
                    }

                    PersistenceManager.getInstance().getLinkDao().delete(link);
                    // Clear the text of the corresponding image annotation
                    String annotationKey = (String) queryParams.get("deleteAnnotation");
                    if (!TextUtils.isEmpty(annotationKey)) {
                        ILPNote note = BookRepository.getInstance().findNoteByKey(annotationKey);
                        if (note != null) {
                            note.setText("");
                            BookRepository.getInstance().saveNote(note);
                        }
                    }

                }
            } catch (Exception e) {
                log.error("Could not query link with urlString: " + linkKey, e);
            }

            // The page is fully re-rendered even when the lookup failed, so the link list matches
            // the database.
            clearAndReload();
            return false;
        }

        // Adds the normalized image path to the query parameters before the navigator opens the
        // link. A failure is only logged.
        if (urlStringClean.startsWith("http://showResourceFromLink")) {

            String linkKey = TextUtils.substringBetween(urlStringClean, "http://showResourceFromLink/", "?");
            Map queryParams = TextUtils.parseQueryString(urlStringClean);
            try {
                ILPLink link = (ILPLink) PersistenceManager.getInstance().loadFromUrlString(linkKey);
                queryParams.put("imagePath", SvgAnnotations.normalizeImagePath(link.getUrl()));

                AppState.getInstance().getEnvironment()
                .navigateToLink(link, queryParams, webView);
            } catch (Exception e) {
                log.error("Could not query link with urlString: " + linkKey, e);
            }

            return false;
        }

        if (urlStringClean.startsWith("http://shareUserTopic")) {
            // Shares only the topic currently shown.
            SharingManager.getInstance().shareTopics(Arrays.asList(topic));
            return false;
        }

        // Only the Login target is handled here, by running the portal login request. Other
        // targets, and a failed login request, fall through to the application's general handler.
        if (urlStringClean.startsWith("http://navigation/")) {
            String navigateTo = urlStringClean.replace("http://navigation/", "");

            if (navigateTo != null && navigateTo.equals("Login")) {

                try {

                    UrlRequest urlRequest = new UrlRequest("http://portalV2/detail/loginView");

                    AppState.getInstance().getEnvironment().executeRequest(urlRequest);
                    return false;

                } catch (Exception e) {
                    log.warn("Could not navigate to login page, reason: ", e);
                }
            }

        } else if (urlStringClean.startsWith("http://dashboard")) {
            // A new DashboardHandler serves each dashboard URL, and its answer is returned
            // directly.
            DashboardHandler dashboardHandler = new DashboardHandler(webView);
            return dashboardHandler.handleUrl(webView, request, navigationType, getIssue());
        }

        // Other URLs are handled by the url handler of the application
        boolean handledCommand = AppState.getInstance().getFactory().createWebNavigationHandler(this)
                .handleUrlForTopic(webView, request, navigationType, topic);
        // After the general handler handles a command on a user page, the page is saved, but only
        // while the web view shows local content or the blank page.
        if (handledCommand && topic != null && topic.isUserTopic()) {

            String currentUrl = webView.getUrl();
            if (currentUrl != null && (currentUrl.startsWith("http://localhost") || currentUrl.equals("about:blank"))) {
                // Store user changes only if we have no foreign content
                saveUserTopic();
            }
        }

        return handledCommand;

    }

    private void takePicture(final String path) {
        view.showText(path);
    }

    private void pickPicture(String path) {
        view.openLink(this, path);
    }

    public void attachImage(final String filePath, final String annotation) {
        // A null path is ignored.
        if (filePath == null) {
            return;
        }

        // Add a link to the new image
        try {
            // Creates a local image link for the current topic. Its URL is the upload path that
            // resolveUploadPath gives for the file within the issue.
            ILPLink link = BookRepository.getInstance().createLink(ILPLink.LinkType.LINK_TYPE_IMAGE_LOCAL, "");
            link.setTopic(topic);

            // Set Image url
            link.setUrl(AppState.getInstance().getEnvironment().resolveUploadPath(filePath, getIssue()));
            // The topic, the link and the issue's touch date are written, then the page is
            // re-rendered so the new image appears. A failure is logged as a warning and nothing
            // is reloaded.
            topic.setLastUpdate(new Date());
            // Store the links to DB
            PersistenceManager.getInstance().getTopicDao().update(topic);
            PersistenceManager.getInstance().getLinkDao().update(link);
            BookRepository.getInstance().updateTouchDate(getIssue());
            
            clearAndReload();
        } catch (Exception e) {
            log.warn("Could not create link for topic: " + topic + ". " + e.getMessage() + ", cause: " + e.getCause());

        }
    }

    public void onPageLoaded(final ResourceStore resourceStore, final ILPTopic requestedTopic) throws ILPException {

        // The base presenter handles the load first. The finally block below runs on every path,
        // including the early returns, so the table of contents is enabled after each load
        // callback.
        super.onPageLoaded(resourceStore);
        try {
            if (topic == null) {
                return;
            }

            LicenseManager licManager = BookSession.getInstance().getCatalog();

            // Access is checked again for the requested topic. Without access no handlers are
            // installed, but the finally block still enables the table of contents.
            if (licManager == null || !licManager.canAccessTopic(requestedTopic)) {
                return;
            }

            // The double-click handler is installed only on course or editable pages, and only
            // when the course property imageActions for the current target is true; it defaults to
            // true.
            if ((topic.getTopicType() == ILPTopic.TopicType.TOPIC_TYPE_STATIC_HTML
                || topic.getTopicType() == ILPTopic.TopicType.TOPIC_TYPE_EDITABLE_HTML)
                && topic.getIssue().getCourse().propertyBooleanForTarget_name_defaultValue(
                        AppUtils.TargetType.detectCurrent(), "imageActions", true)) {

                webView.installDoubleClickHandler(isFixedLayout());
            }

            startMathJax();
            if (!ProgramInfo.isOtherPlatform()) {
                webView.setLoggerEnabled(true);
            }

            // The controller is bound to the loaded page before note references are applied and
            // the view scrolls.
            getController().bindView(resourceStore);

            // Get the latest note references into the web view content
            scrollToNodeIndex();

            // Reset after scrolling, so an anchor skip requested for this load is used once.
            skipAnchor = false;
            refreshView();

            // Compute the zoom level only if none is stored for the course
            boolean computeOptimalZoom = !ApplicationSettings.getInstance().hasZoomLevel(getIssue().getCourse());
            // The optimal zoom is computed only for fixed-layout courses with no stored zoom
            // level. The delay is 200 on the other platform and 0 elsewhere.
            if (isFixedLayout() && computeOptimalZoom) {

                final int delay = ProgramInfo.isOtherPlatform() ? 200 : 0;

                AppState.getInstance().getEnvironment().runLater(new Runnable() {

                    @Override
                    public void run() {
                        applyZoom();
                    }
                }, delay);

            }

            // For flowing layout, annotation element sizes are refreshed after a delay of 400 on
            // the other platform and 300 elsewhere. isFixedLayout is read again when the task
            // runs, because the topic may have changed by then.
            if (!isFixedLayout()) {

                if (ProgramInfo.isOtherPlatform()) {
                    final int delayUntilSelect = 400;
                    AppState.getInstance().getEnvironment().runLater(new Runnable() {

                        @Override
                        public void run() {

                            if (!isInline()) {
                                boolean flagPdf = isFixedLayout();
                                if (!flagPdf) {
                                    webView.refreshAllAnnotationElementSizes(flagPdf);
                                }
                            }
                        }
                    }, delayUntilSelect);
                } else {

                    final int delayUntilSelect = 300;
                    AppState.getInstance().getEnvironment().runLater(new Runnable() {

                        @Override
                        public void run() {
                            if (!isInline()) {
                                boolean flagPdf = isFixedLayout();
                                if (!flagPdf) {
                                    webView.refreshAllAnnotationElementSizes(flagPdf);

                                }
                            }
                        }
                    }, delayUntilSelect);

                }
            }
            
            // While highlights are visible, the progress indicator is hidden with the localized
            // already-open message.
            if(getHighlightsVisible()) {
                webView.hideProgressIndicator(Localizer.getCommon().get("message.freeze.topic.already.open"));
            }
        } catch(Exception e) {
            log.error("Could not finish load topic: " + requestedTopic, e);
        } finally {
            enableToc();
        }
    }

    private void applyZoom() {
        // Bounds are read from the web view when the delayed task runs. If isValid(true) fails,
        // the zoom stays unchanged and only a warning is logged.
        LayoutBounds layoutBounds = new LayoutBounds(webView);
        if (layoutBounds.isValid(true)) {
            // The zoom is computed per course from the view width, height, padding and margin.
            float optimalZoom = ApplicationSettings.getInstance().computeOptimalZoomLevel(getIssue().getCourse(),
                    layoutBounds.getWidth(), layoutBounds.getHeight(), layoutBounds.getPadding(),
                    layoutBounds.getMargin());

            webView.setZoom(optimalZoom);
        } else {
            log.warn("Could not set zoom, missing browsing size values.");
        }

    }

    @Override
    protected void populateEditableFields(boolean pageReady) {

        // Populate editable fields from data base
        if (getIssue().getCourse().propertyBooleanForTarget_name_defaultValue(
                AppUtils.TargetType.detectCurrent(), "editableFields", false)) {

            // Runs only when the course property editableFields for the current target is true; it
            // defaults to false. Each stored field note is written back into the page element with
            // the same key, and pageReady is passed through.
            try {
                List<ILPNote> editablesToUpdate = BookRepository.getInstance().findTopicNotesOfType(
                        topic, ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD);
                for (ILPNote note : editablesToUpdate) {
                    webView.fillEditableField(
                            note.getKey(),
                            note.getText(),
                            pageReady);
                }
                // On the other platform, with at least one field filled, the fields are hidden and
                // shown again.
                if (ProgramInfo.isOtherPlatform() && !editablesToUpdate.isEmpty()) {
                    webView.hideAndShowEditableFields();
                }
            } catch (Exception e) {
                // A failure is logged with its cause lines, and fields filled before the failure
                // stay filled.
                log.error(ExceptionFormatter.formatWithCauseLines("Could not populate editable fields", e));
            }

        }
    }

    @Override
    public void scrollToNodeIndex() {
        // The base scroll runs first, then the jump to the topic's aref unless skipAnchor is set.
        // topic must be non-null here, because getAref is called without a check.
        super.scrollToNodeIndex();

        // Scroll to the section referenced by the topic
        if (StringUtils.isNotEmpty(topic.getAref()) && !skipAnchor) {
            webView.jumpToAnchor(topic.getAref());
        }
    }

    /**
     * Saves the values of the editable fields of the current page as notes.
     */
    public void saveEditableFields() {
        // Captured before the checks, so the transaction writes notes for the topic current at
        // call time even if the field changes later.
        final ILPTopic currentTopic = topic;
        if (topic == null) {
            return;
        }

        // Only course pages of courses whose editableFields property is true for the current
        // target are saved. It defaults to false.
        if (topic == null || topic.getTopicType() != ILPTopic.TopicType.TOPIC_TYPE_STATIC_HTML
        || !topic.getIssue().getCourse().propertyBooleanForTarget_name_defaultValue(
                AppUtils.TargetType.detectCurrent(), "editableFields", false)) {
            return;
        }

        // Read from the page before the transaction, as a JSON object that maps each element key
        // to its content. Strings of three characters or fewer, such as "{}", count as no fields.
        final String fields = webView.getContentOfElementsWithClass("editableField");
        try {
            // All field notes are written inside one ORMLite transaction on the shared connection
            // source.
            TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    try {
                        BookRepository repository = BookRepository.getInstance();
                        if (fields != null && fields.length() > 3) {

                            org.json.JSONObject jsonObject = new org.json.JSONObject(fields);
                            for (Iterator iterator = jsonObject.keys(); iterator.hasNext();) {
                                String elementTag = (String) iterator.next();
                                String elementValue = jsonObject.getString(elementTag);

                                // Empty values and a lone "<br>" in any case, as a cleared
                                // editable div can leave behind, are stored as empty text.
                                if (TextUtils.isEmpty(elementValue)) {
                                    elementValue = "";
                                } else if (elementValue.equalsIgnoreCase("<br>")) {
                                    elementValue = "";

                                }

                                ILPNote.NoteType type = ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD;

                                // Notes are found by element key within the topic. The first save
                                // of a field creates its note and sets its creation date.
                                ILPNote note = repository.findTopicNoteByKey(currentTopic, elementTag);
                                if (note == null) {

                                    // Create editable field note
                                    note = repository.createTopicNote(currentTopic, null, type, elementTag);
                                    note.setDate(new Date());
                                }

                                note.setText(elementValue);
                                note.setLastUpdate(new Date());

                                // The content type follows the key. For example,
                                // "editableCheckbox2" becomes a checkbox, and "editableDiv_3"
                                // becomes a text entry. Other keys keep the content type the note
                                // already has.
                                if (elementTag.contains("editableCheckbox")) {
                                    note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_EDITABLE_CHECKBOX);
                                } else if (elementTag.contains("editableTextEntry")
                                || elementTag.contains("editableDiv")) {
                                    note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_EDITABLE_TEXT_ENTRY);
                                }

                                // Each note is written on its own, and its issue's touch date is
                                // updated.
                                PersistenceManager.getInstance().getNoteDao().update(note);
                                BookRepository.getInstance().updateTouchDate(note.getIssue());

                            }
                        }

                    } catch (Exception e) {
                        log.error("Could not store notes of topic: " + String.valueOf(currentTopic), e);
                    }

                    return null;

                }
            });
        } catch (SQLException e) {
            log.error("Could not store notes of topic: " + currentTopic, e);
        }

        return;

    }

    @Override
    public void openImageAt(WebNavigationHandler handler, ImageResource image, String filePath) {

        // Image actions come from the app property ILPView.image.annotation, which defaults to
        // false. The editor type is the direct default.
        boolean showImageActions = AppProperties.getInstance().getBoolean("ILPView.image.annotation", false);
        String type = ImageAnnotationStrategy.EditorType.IMAGE_ANNOTATION_DIRECT_DEFAULT.getValue();
        
        openImageEdit(handler, image, filePath, showImageActions, type);
    }

    @Override
    public void openImageEdit(WebNavigationHandler handler, ImageResource image, String filePath,
            boolean showImageActions, String type) {

        // Ignore annotation if it is suppressed for the issue
        if (topic.getIssue().attributeOrPropertyBooleanForKey_defaultValue("supressImageAnnotations", false)) {
            return;
        }

        // The caption combines the issue title and the topic title.
        String issueName = (topic.getIssue().getTitle()) + " \u00e2\u20ac\u201c "
                + topic.getTitle();

        // isInline returns false in this class, so the image goes to the editor with the type
        // parsed by fromValue.
        if (isInline()) {            
            AppState.getInstance().getEnvironment().showImage(image, issueName);
        } else {        
            // Choose the editor strategy for the annotation
            ImageAnnotationStrategy.EditorType editorType = ImageAnnotationStrategy.EditorType.fromValue(type);
            AppState.getInstance().getEnvironment().showImageEditorForTopic(image, issueName, filePath, topic,
                    showImageActions, editorType);
        }
    }

    @Override
    public void openExercises(WebNavigationHandler handler, List<ILPExercise> exercises) {
        AppState.getInstance().getEnvironment().showExercises(exercises, (ILPSharingTransaction) null);
    }

    @Override
    public void openTopic(WebNavigationHandler handler, ILPTopic noteTopic) {        
        // Same as openTopicAnchor with no reference type and no search hit.
        openTopicAnchor(handler, noteTopic, null, null);
    }

    @Override
    public void openTopicInPopup(WebNavigationHandler handler, ILPTopic noteTopic, boolean showAnnotation) {        
        // Navigates like openTopic. Passing showAnnotation as skipAnchor stops the anchor jump
        // after the load when an annotation is to be shown.
        skipAnchor = showAnnotation;
        openTopicAnchor(handler, noteTopic, null, null);
    }
    
    @Override
    public void openTopicAnchor(WebNavigationHandler handler, ILPTopic noteTopic, String refType, SearchHit hit) {

        AbstractNavigator navigator = AppState.getInstance().getEnvironment();

        // The topic may come without its issue, e.g. from an other issue
        if (noteTopic.getIssue() == null) {
            try {
                PersistenceManager.getInstance().getTopicDao().refresh(noteTopic);
            } catch (SQLException e) {
                // ignored, the topic is opened as it is
            }
        }

        // The navigator switches from the current topic to the requested one, passing the
        // reference type and hit along.
        navigator.switchTopicView(topic, noteTopic, refType, hit);
    }

    @Override
    public void openTopicPopup(WebNavigationHandler handler, ILPTopic topic) {
        // The parameter shadows the field. The host displays the given topic, not the current one.
        getViewHost().displayTopic(topic);
    }

    @Override
    public void openUserTopic(ILPTopic selectedTopic, String title) {
        // The issue, the parent topic and the title go to the addUserTopic event in one map.
        Map<String, Object> options = new HashMap<>();
        options.put("issue", getIssue());
        options.put("parentTopic", selectedTopic);
        options.put("title", title);

        AppState.getInstance().getEnvironment().sendEvent("addUserTopic", options);
    }

    /**
     * Stores the current scroll position of the given topic.
     *
     * @param currentTopic
     */
    private void restoreScrollPosition(final ILPTopic currentTopic) {

        // Nothing is recorded when the topic is null or not accessible, or when the web view is
        // missing or empty. Otherwise the current vertical scroll position is pushed together with
        // the topic.
        LicenseManager licManager = BookSession.getInstance().getCatalog();

        if (currentTopic == null || !licManager.canAccessTopic(currentTopic)) {
            return;
        }

        if (webView == null) {
            return;
        }

        Integer y = 0;

        if (!webView.isEmpty()) {
            y = webView.getScrollPosition();

            // Save the latest vertical position.
            positionTracker.push(currentTopic, y);
        }
    }

    public void reloadTopicAndPosition() {
        // Clears the tracker's suspension, records the current position, then moves forward.
        // reloadTopicAndFinish does the same but moves back.
        positionTracker.resetSuspended();
        restoreScrollPosition(topic);
        positionTracker.forward();
    }

    public void reloadTopicAndFinish() {
        positionTracker.resetSuspended();
        restoreScrollPosition(topic);
        positionTracker.back();
    }

    public HistoryNavigator getPositionTracker() {
        return positionTracker;
    }

    public void toggleAssociation() {

        // Two ways are tried. If the course has an associated course, the issue with the same
        // issue id in that course is searched. Otherwise the issue's associated issue is used.
        if (topic == null) {
            return;
        }

        try {
            // check for existing association.
            ILPCourseDef courseDef = CourseAccess.getAssociatedCourse(topic.getIssue().getCourse());
            // The topic is matched by title, access path and tag. If none matches, a not-found
            // message is shown, and the topic at the same order is tried; the message appears even
            // when that fallback succeeds.
            if (courseDef != null) {

                // Find the associated issue
                ILPIssueDef issue = BookRepository.getInstance().findIssueByIds(topic.getIssue().getIssueId(),
                        courseDef.getCourseId(), courseDef.getReference());

                // Load the corresponding topic in associated issue
                ILPTopic associatedTopic = BookRepository.getInstance().findTopic(topic.getTitle(),
                        topic.getAccessPath(), topic.getTag(), null, issue);

                if (associatedTopic == null) {
                    AppContext.getInstance().getMenu().showMessage("message.associate.topic.not.found", new Object[0]);

                    // Try to open same page
                    associatedTopic = BookRepository.getInstance().getTopicByOrder(topic.getOrder(), issue);
                }

                if (associatedTopic != null) {

                    // The current scroll position is carried over, so the associated page opens at
                    // the same height. Edits are saved before navigating.
                    int y = webView.getScrollPosition();

                    saveEdits();
                    AppState.getInstance().getEnvironment().navigateToTopicAt(associatedTopic, null, y, null);
                } else {
                    AppContext.getInstance().getMenu().showMessage("message.associate.topic.not.found", new Object[0]);

                }
            } else {

                // Open associated issue
                ILPIssueDef issue = CourseAccess.getAssociatedIssue(topic.getIssue());

                // This way has no fallback by order, and the associated topic opens at the top, at
                // position 0.
                if (issue != null) {
                    // Load the corresponding topic in associated issue
                    ILPTopic associatedTopic = BookRepository.getInstance().findTopic(topic.getTitle(),
                            topic.getAccessPath(), topic.getTag(), null, issue);
                    if (associatedTopic != null) {

                        saveEdits();
                        AppState.getInstance().getEnvironment().navigateToTopicAt(associatedTopic, null, 0, null);
                    } else {
                        AppContext.getInstance().getMenu().showMessage("message.associate.topic.not.found", new Object[0]);

                    }
                } else {
                    log.error("Wrong configuration of property associateIssueId. Issue not found");
                }
            }

        } catch (Exception e) {

            log.error("Could not toggle associate", e);
        }

    }

    public boolean hasEditableFields() {
        // False while no topic is set.
        return topic != null && topic.getIssue().getCourse().hasEditableFields();
    }

    @Override
    public boolean isFixedLayout() {
        // User pages never count as fixed layout, whatever the course says. This decides the base
        // tag, the rewriting of relative links, zoom handling and the annotation sizing flags.
        return topic != null && (topic.getIssue().getCourse().isFixedLayout())
                && !topic.isUserTopic();
    }

    /** Refreshes the zoom and the annotation element sizes of the web view. */
    public void refreshZoom() {

        // Does nothing without a web view or when the view is empty. For fixed layout with a
        // stored zoom, the zoom is recomputed for the current view width, stored and applied.
        if (webView != null && !webView.isEmpty()) {
            if (isFixedLayout()) {

                if (ApplicationSettings.getInstance().hasZoomLevel(getIssue().getCourse())) {
                    // Refresh current zoom level
                    int viewWidth = (int) webView.getSize().width;
                    float zoomLevel = ApplicationSettings.getInstance()
                    .getAdjustedZoomLevel(getIssue().getCourse(), viewWidth);
                    ApplicationSettings.getInstance().setZoomLevel(zoomLevel, getIssue().getCourse());
                    webView.setZoom(zoomLevel);
                }

            }

            // Annotation element sizes are refreshed whenever the view has content, using the
            // layout flag.
            webView.refreshAllAnnotationElementSizes(isFixedLayout());

        }
    }

    @Override
    protected String getModelName() {

        // topic must be set; getTitle is called without a check.
        return topic.getTitle();
    }

    public void setSkipAnchor(boolean skipAnchor) {
        this.skipAnchor = skipAnchor;
    }

    @Override
    protected List<ILPNote> getNotesOfType(ILPNote.NoteType type) {
        // Returns an empty list when the query fails.
        List<ILPNote> notes = new ArrayList<>();
        try {
            notes = BookRepository.getInstance().findTopicNotesOfType(topic, type);
        } catch (Exception e) {
            log.error("Could not fetch note from topic " + topic.getTitle() + ", reason: " + e);
        }
        return notes;
    }

    @Override
    protected ILPNote findNote(String id) {
        // Returns null when no note matches or the query fails.
        ILPNote note = null;
        try {            
            note = BookRepository.getInstance().findTopicNoteByKey(topic, id);
        } catch (Exception e) {
            log.error("Could not fetch note ");
        }
        return note;
    }

    @Override
    protected List<ILPNote> findNotesByPath(String pageNumber, ILPNote.NoteType noteType) {
        // Returns null on failure, unlike getNotesOfType, which returns an empty list.
        List<ILPNote> result = null;
        try {
            result = BookRepository.getInstance().findTopicNotes(topic, pageNumber, noteType);
            
        } catch (Exception e) {
            log.error("Could not fetch note ");            
        }
        return result;
    }

    @Override
    protected List<ILPNote> findNotesByType(ILPNote.NoteType noteType, String pageNumber) {
        // Returns null on failure, like findNotesByPath.
        List<ILPNote> result = null;
        try {
            result = BookRepository.getInstance().findTopicNotesSortedBy(topic, noteType, pageNumber);
            
        } catch (Exception e) {
            log.error("Could not fetch note ");            
        }
        return result;
    }

    @Override
    public void onPass(WebNavigationHandler handler) {
        // Passing on saves the navigator's current models.
        AppState.getInstance().getEnvironment().saveCurrentModels();
    }

    @Override
    public boolean isTopicView() {
        return true;

    }

    @Override
    public boolean isInline() {
        return false;

    }

    /**
     * The view must implement this for the cast in getViewHost to work. loadTopic calls
     * clearSelection on it, and openTopicPopup calls displayTopic.
     */
    public interface TopicViewHost extends BookView {

        public void hideLoading();

        public void selectTopic(ILPTopic topic);

        public void displayTopic(ILPTopic topic);

        @Override
        public void clearSelection();

    }
}
